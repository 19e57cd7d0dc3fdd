/*
 * Plain int constants that identify help topics, plus a name lookup for log text. HelpTopicDef
 * keys its catalog on these values, and NONE has no catalog entry.
 */
package com.renraro.cookerguard.help;

public class HelpTopicId {

    public static final int NONE = 0;
    public static final int LED_DESCRIPTION = 1;
    public static final int POWER_ON_SENSOR = 2;
    public static final int CONNECT_APP = 3;
    public static final int DISCONNECT_APP = 4;
    public static final int ALIGNMENT = 5;
    public static final int INSTALLATION = 6;
    public static final int SETTINGS = 7;

    /**
     * Turns an id into its constant name. NONE and any unlisted value fall to the default branch,
     * so 0 gives "UNKNOWN (0)" and 42 gives "UNKNOWN (42)".
     */
    public static String toString(int id) {
        switch (id) {
            case LED_DESCRIPTION:
                return "LED_DESCRIPTION";
            case POWER_ON_SENSOR:
                return "POWER_ON_SENSOR";
            case CONNECT_APP:
                return "CONNECT_APP";
            case DISCONNECT_APP:
                return "DISCONNECT_APP";
            case ALIGNMENT:
                return "ALIGNMENT";
            case INSTALLATION:
                return "INSTALLATION";
            case SETTINGS:
                return "SETTINGS";
            default:
                return "UNKNOWN (" + id + ")";
        }
    }

}
