/*
 * Lists alarm kinds, each tied to a distinct single-bit value, so any set of alarms fits in one
 * int mask.
 */
package com.renraro.cookerguard.util;

public enum AlarmConfig {
    LOW_BATTERY (0x1),
    OVERHEAT(0x2),
    SENSOR_RELOCATION (0x4),
    LOST_COMMUNICATION(0x8),
    PIR_TIMEOUT(0x10),
    STOVE_USE_TIME_TIMEOUT(0x20);

    private final int value;

    private AlarmConfig (int value) {
        this.value = value;
    }

    public int getValue () {
        return value;
    }
}
