/*
 * Byte codes for user access levels, with readable labels for logs or display, plus a lookup of
 * the current user's level.
 */
package com.renraro.cookerguard.util;

import android.content.Context;

public class UserLevelUtil {
    public static class UserLevel {
        public static final byte CONSUMER           = 10;
        public static final byte SYSTEM             = 64;
        public static final byte TECHNICIAN         = 30;
        /**
         * The combined levels add SYSTEM to a base level: 10 + 64 = 74 and 30 + 64 = 94.
         */
        public static final byte CONSUMER_SYSTEM    = 74;
        public static final byte TECHNICIAN_SYSTEM  = 94;
        
        public static final byte NO_ONE             = 127;
        
        public static String getToStringValue(byte userLevel) {
            switch (userLevel) {
            case UserLevel.NO_ONE:
                return "NO_ONE";
            case UserLevel.CONSUMER:
                return "CONSUMER";
            case UserLevel.TECHNICIAN:
                return "TECHNICIAN";
            case UserLevel.SYSTEM:
                return "SYSTEM";
            case UserLevel.CONSUMER_SYSTEM:
                return "SYSTEM (CONSUMER)";
            case UserLevel.TECHNICIAN_SYSTEM:
                return "SYSTEM (TECHNICIAN)";
            }
            
            // Any code not listed falls through to here; for example, 5 gives "UNKNOWN(5)", and
            // negative bytes keep their sign.
            return "UNKNOWN(" + userLevel + ")";
        }
    }
    
    /**
     * This returns TECHNICIAN for every context passed in.
     */
    public static byte GetCurrentUserLevel(Context context) {
        return UserLevel.TECHNICIAN;
    }
}
