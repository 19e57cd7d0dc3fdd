/*
 * Encodes booleans as bytes 1 and 0; any nonzero byte decodes as true.
 */
package com.renraro.cookerguard.util;

public class ParcelableUtil {
    public static byte BoolToByte (boolean b) {
        return (byte)(b ? 0x01 : 0x00);
    }

    public static boolean ByteToBool (byte b) {
        return (b != 0x00);
    }
}
