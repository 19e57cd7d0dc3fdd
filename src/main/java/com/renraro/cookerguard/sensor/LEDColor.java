/*
 * Byte codes 1 to 7 for the LED colours, with a name formatter and a validity check. Both methods
 * switch over the same seven constants, so a new colour has to be added to each switch.
 */
package com.renraro.cookerguard.sensor;

public class LEDColor {

    public static final byte RED = 1;
    public static final byte GREEN = 2;
    public static final byte YELLOW = 3;
    public static final byte BLUE = 4;
    public static final byte PURPLE = 5;
    public static final byte TURQUOISE = 6;
    public static final byte WHITE = 7;

    /**
     * Always appends the raw code. For example, 3 gives "YELLOW(3)", and 0 or any code outside 1
     * to 7 gives "UNKNOWN(0)" and the like.
     */
    public static String getToStringValue(byte colorId) {
        switch (colorId) {
            case RED: return "RED(" + colorId + ")";
            case GREEN: return "GREEN(" + colorId + ")";
            case YELLOW: return "YELLOW(" + colorId + ")";
            case BLUE: return "BLUE(" + colorId + ")";
            case PURPLE: return "PURPLE(" + colorId + ")";
            case TURQUOISE: return "TURQUOISE(" + colorId + ")";
            case WHITE: return "WHITE(" + colorId + ")";
            default: return "UNKNOWN(" + colorId + ")";
        }
    }

    /**
     * True only for the seven codes 1 to 7. Zero, negative bytes and 8 and above return false.
     */
    public static boolean isValidValue(byte colorId) {
        switch (colorId) {
            case RED:
            case GREEN:
            case YELLOW:
            case BLUE:
            case PURPLE:
            case TURQUOISE:
            case WHITE:
                return true;
            default:
                return false;
        }
    }

}
