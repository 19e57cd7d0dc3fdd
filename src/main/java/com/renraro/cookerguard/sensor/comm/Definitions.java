/*
 * Holds byte constants for the sensor's BLE packet protocol: framing field sizes, the package
 * type, command codes, response codes and log event ids. The sizes describe the frame that
 * CommUtil.generatePackageData builds: one STX byte, one length byte, one type byte, the payload,
 * then one XOR checksum byte. The constants are grouped in nested classes and are plain
 * compile-time values with no behaviour.
 */
package com.renraro.cookerguard.sensor.comm;

/**
 * Class describing various definitions needed for the CookerGuard BLE communication package.
 * <p/>
 */
public class Definitions {
    /**
     * A byte constant; 100 fits within the signed byte range, which tops out at 127.
     */
    public static final byte LOG_ENTRY_SIZE = 100;
    /**
     * Each framing field is one byte long, matching the single-byte slots filled in
     * CommUtil.generatePackageData.
     */
    public static final int PACKAGE_STX_LENGTH = 1;
    public static final int PACKAGE_LEN_LENGTH = 1;
    public static final int PACKAGE_CHECK_SUM_LENGTH = 1;
    public static final int PACKAGE_CMD_LENGTH = 1;
    /**
     * 1 + 1 + 1 + 1 = 4 bytes of overhead per package, so a payload of n bytes gives a frame of n
     * + 4 bytes.
     */
    public static final int PACKAGE_HEADER_AND_CHECKSUM_LENGTH = PACKAGE_STX_LENGTH + PACKAGE_LEN_LENGTH + PACKAGE_CMD_LENGTH + PACKAGE_CHECK_SUM_LENGTH;
    /**
     * 4 - 1 = 3, the index where payload data starts after STX, LEN and the type byte;
     * generatePackageData copies the payload to index 3.
     */
    public static final int PACKAGE_HEADER_LENGTH = PACKAGE_HEADER_AND_CHECKSUM_LENGTH - PACKAGE_CHECK_SUM_LENGTH;

    /**
     * Class representing different types of package.
     */
    public static class PackageType {
        /**
         * The only package type defined here.
         */
        public static final byte NORMAL = 0x02;
    }

    /**
     * Class representing different types of transmit commands.
     */
    public static class TransmitCommand {
        /**
         * Has the same value, 0x00, as Protocol.ACK.
         */
        public static final byte ACK_NACK = 0x00;
        /**
         * In this list most SET codes equal their GET code plus 0x60 (GET_STOVE_USE_TIME 0x22
         * pairs with SET_STOVE_USE_TIME 0x82), while the three GET codes from 0x42 to 0x44 pair
         * with SET codes 0x80 higher (0x43 pairs with 0xC3).
         */
        public static final byte GET_SW_VERSION = 0x20;
        public static final byte GET_GAZELL_ADDRESS = 0x21;
        public static final byte GET_STOVE_USE_TIME = 0x22;
        public static final byte GET_STOVE_HOLD_TIME = 0x23;
        public static final byte GET_EXTEND_TIME = 0x24;
        public static final byte GET_TIMEOUT_ALARM = 0x25;
        public static final byte GET_SECURITY_ALARM = 0x26;
        public static final byte GET_LED_IDLE_TIME_ON = 0x27;
        public static final byte GET_LED_IDLE_TIME_OFF = 0x28;
        public static final byte GET_LED_ACTIVE_TIME_ON = 0x29;
        public static final byte GET_LED_ACTIVE_TIME_OFF = 0x2A;
        public static final byte GET_LED_IDLE_COLOR = 0x2B;
        public static final byte GET_LED_ACTIVE_COLOR = 0x2C;
        public static final byte GET_TEMP_FOR_OVERHEAT_WARNING = 0x2D;
        public static final byte GET_TEMP_FOR_OVERHEAT_ALARM = 0x2E;
        public static final byte GET_LED_OVERHEAT_WARNING_COLOR = 0x31;
        public static final byte GET_LED_OVERHEAT_ALARM_COLOR = 0x32;
        public static final byte GET_PING_INTERVAL_IDLE = 0x33;
        public static final byte GET_PING_INTERVAL_ACTIVE = 0x34;
        public static final byte SET_SENSOR_TRANSMIT_TEMP_MEAS = 0x35;
        public static final byte TEMP_MEAS_CONCLUDED = 0x36;
        public static final byte GET_SENSOR_HEIGHT_OVER_STOVE = 0x38;
        public static final byte GET_FORCED_STOVE_ON_TIME = 0x39;
        /**
         * Declared out of numeric order; by value, 0x2F and 0x30 sit between 0x2E and 0x31.
         */
        public static final byte GET_CURRENT_ON_TIME = 0x2F;
        public static final byte GET_CURRENT_OFF_TIME = 0x30;
        public static final byte GET_ALLOW_LOW_BAT_SWITCH_WITHOUT_REALIGN = 0x3C;
        public static final byte GET_ALIGNMENT_STATE = 0x3D;
        public static final byte GET_SENSOR_MAC_ADDRESS = 0x3A;
        public static final byte GET_SWITCH_MAC_ADDRESS = 0x3B;
        public static final byte GET_LOG_COUNT = 0x40;
        public static final byte SET_SENSOR_TRANSMIT_LOG_ENTRIES = 0x3E;
        public static final byte ABORT_TRANSMIT_LOG_ENTRIES = 0x3F;
        public static final byte CLEAR_LOG = 0x41;
        public static final byte GET_ALARM_CONFIGURATION = 0x42;
        public static final byte GET_PIR_SENSOR_TIMEOUT = 0x43;
        public static final byte GET_ALIGNMENT_REQUIREMENT = 0x44;
        public static final byte GET_BATERY_VOTLAGE = 0x45;
        /**
         * Values of 0x80 and above need the (byte) cast because Java bytes are signed; 0xFE is
         * stored as -2 and 0xC3 as -61.
         */
        public static final byte SAVE_SETTINGS = (byte) 0xFE;
        public static final byte SET_PIR_SENSOR_TIMEOUT = (byte) 0xC3;
        public static final byte SET_ALARM_CONFIGURATION = (byte) 0xC2;
        public static final byte SET_ALIGNMENT_REQUIREMENT = (byte) 0xC4;
        public static final byte SET_SENSOR_HEIGHT_OVER_STOVE = (byte) 0x98;
        public static final byte SET_FORCED_STOVE_ON_TIME = (byte) 0x99;
        public static final byte SET_SECURITY_ALARM = (byte) 0x86;
        public static final byte SET_EXTEND_TIME = (byte) 0x84;
        public static final byte SET_STOVE_HOLD_TIME = (byte) 0x83;
        public static final byte SET_STOVE_USE_TIME = (byte) 0x82;
        public static final byte SET_TIMEOUT_ALARM = (byte) 0x85;
        public static final byte SET_TEMP_FOR_OVERHEAT_ALARM = (byte) 0x8E;
        public static final byte SET_TEMP_FOR_OVERHEAT_WARNING = (byte) 0x8D;
        public static final byte SET_LED_OVERHEAT_ALARM_COLOR = (byte) 0x92;
        public static final byte SET_LED_OVERHEAT_WARNING_COLOR = (byte) 0x91;
        public static final byte SET_LED_ACTIVE_TIME_OFF = (byte) 0x8A;
        public static final byte SET_LED_ACTIVE_TIME_ON = (byte) 0x89;
        public static final byte SET_LED_IDLE_TIME_OFF = (byte) 0x88;
        public static final byte SET_LED_IDLE_TIME_ON = (byte) 0x87;
        public static final byte SET_LED_IDLE_COLOR = (byte) 0x8B;
        public static final byte SET_LED_ACTIVE_COLOR = (byte) 0x8C;
        public static final byte SET_PING_INTERVAL_IDLE = (byte) 0x93;
        public static final byte SET_PING_INTERVAL_ACTIVE = (byte) 0x94;
        public static final byte SET_CURRENT_ON_TIME = (byte) 0x8F;
        public static final byte SET_CURRENT_OFF_TIME = (byte) 0x90;
        public static final byte SET_ALLOW_LOW_BAT_SWITCH_WITHOUT_REALIGN = (byte) 0x9C;
        public static final byte SET_ALIGNMENT_STATE = (byte) 0x9D;
    }

    /**
     * Class representing different types of protocol responses.
     */
    public static final class Protocol {
        /**
         * Three response codes with the consecutive values 0x00 to 0x02.
         */
        public static final byte ACK = 0x00;
        public static final byte NACK = 0x01;
        public static final byte NACK_NOT_SUPPORTED = 0x02;
    }

    public static class LogEventId {
        /**
         * Sixteen consecutive event ids from 0x01 to 0x10; none uses 0x00.
         */
        public static final byte LOG_ERROR_MOVED = 0x01;
        public static final byte LOG_ERROR_NO_CONNECT = 0x02;
        public static final byte LOG_LOW_BATTERY_WARNING = 0x03;
        public static final byte LOG_LOW_BATTERY_SHUTDOWN = 0x04;
        public static final byte LOG_NEW_BATTERIES = 0x05;
        public static final byte LOG_NO_ALIGN = 0x06;
        public static final byte LOG_OVER_HEAT = 0x07;
        public static final byte LOG_HEAT_WARNING = 0x08;
        public static final byte LOG_GO_TO_BLE = 0x09;
        public static final byte LOG_LEAVE_BLE = 0x0A;
        public static final byte LOG_BT_TIMEOUT = 0x0B;
        public static final byte LOG_HARDFAULT = 0x0C;
        public static final byte LOG_ACCEPTED = 0x0D;
        public static final byte LOG_NOT_ACCEPTED = 0x0E;
        public static final byte LOG_PIR_TIMEOUT = 0x0F;
        public static final byte LOG_STOVE_TIMEOUT = 0x10;
    }
}
