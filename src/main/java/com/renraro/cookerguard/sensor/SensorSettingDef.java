/*
 * Defines the catalogue of sensor settings. Each definition records a setting's value type and
 * kind, the command bytes that read and write it, the minimum user levels for reading and writing,
 * the software version range in which the sensor supports it, and a default value. The private
 * factory methods build the definitions once into a static list, which serves as a registry.
 * Lookups scan that list by id, where a definition's id is its get command byte, and
 * getGetSettingsDefs filters it by sensor version and read permission. A definition can also
 * produce the four-byte frame that asks the sensor for the setting's current value.
 */
package com.renraro.cookerguard.sensor;

import com.renraro.cookerguard.sensor.comm.CommUtil;
import com.renraro.cookerguard.sensor.comm.Definitions;
import com.renraro.cookerguard.sensor.comm.Definitions.TransmitCommand;
import com.renraro.cookerguard.sensor.comm.job.TransmitTask;
import com.renraro.cookerguard.util.UserLevel;

import java.util.ArrayList;
import java.util.List;

/**
 * There are no setters and the constructor is private, so instances come only from the factories
 * below and keep the values given there. T is the boxed type of the default value, such as Integer
 * for USHORT and UBYTE, Byte for LED_COLOR and Boolean for BOOL.
 */
public class SensorSettingDef<T> {
    /**
     * Holds one of the ValueType constants, which the SensorSetting subclasses also return from
     * getRequiredValueType.
     */
    private int type;
    private int kind;
    /**
     * Doubles as the definition's id, so it must be unique across the registry for
     * getDefinitionForId to find the right entry.
     */
    private byte getCmd;
    /**
     * Zero means the setting has no write command, and then setAllowed returns false for every
     * level.
     */
    private byte setCmd;
    /**
     * These minimums are compared with >=, so a caller at a numerically higher level passes every
     * check that a lower one passes.
     */
    private byte getUserLevel;
    private byte setUserLevel;
    /**
     * Inclusive lower bound of the supported range; isInVersion passes it to compareTo, so it must
     * not be null.
     */
    private SensorSoftware versionIntroduced;
    /**
     * Exclusive upper bound; null means no version has withdrawn the setting.
     */
    private SensorSoftware versionDeprecated;
    private T defaultValue;

    /**
     * The id is the get command byte, which is why getDefinitionForGetCmd and getDefinitionForId
     * give the same result.
     */
    public byte getId() {
        return getGetCmd();
    }

    public int getType() {
        return type;
    }

    public int getKind() {
        return kind;
    }

    protected byte getGetCmd() {
        return getCmd;
    }

    protected byte getSetCmd() {
        return setCmd;
    }

    /**
     * A set command byte of zero is taken to mean that no write command exists.
     */
    protected boolean hasSetCmd() {
        return getSetCmd() != 0;
    }

    public byte getGetUserLevel() {
        return getUserLevel;
    }

    public byte getSetUserLevel() {
        return setUserLevel;
    }

    /**
     * Reading is allowed when the caller's level is at least the definition's read minimum; equal
     * levels pass.
     */
    public boolean getAllowed(byte userLevel) {
        return userLevel >= getGetUserLevel();
    }

    /**
     * Writing needs both a set command and a level at least the write minimum, so a read-only
     * definition refuses every level.
     */
    public boolean setAllowed(byte userLevel) {
        return hasSetCmd() && userLevel >= getSetUserLevel();
    }

    public SensorSoftware getVersionIntroduced() {
        return versionIntroduced;
    }

    public SensorSoftware getVersionDeprecated() {
        return versionDeprecated;
    }

    public boolean hasBeenDeprecated() {
        return getVersionDeprecated() != null;
    }

    /**
     * Accepts the half-open range from versionIntroduced up to but excluding versionDeprecated,
     * with no upper bound when there is no deprecated version. Versions compare by major, then
     * minor, as integers. For a setting introduced at 1.22, version 1.4 is rejected because 4 <
     * 22, and 2.0 is accepted. versionToCheck must not be null because compareTo is called on it.
     */
    public boolean isInVersion(SensorSoftware versionToCheck) {
        return ((versionToCheck.compareTo(getVersionIntroduced()) >= 0) && (!hasBeenDeprecated() || versionToCheck.compareTo(getVersionDeprecated()) < 0));
    }

    public T getDefaultValue() {
        return hasDefaultValue() ? defaultValue : null;
    }

    public boolean hasDefaultValue() {
        return defaultValue != null;
    }

    private SensorSettingDef(int type, int kind, byte getCmd, byte setCmd, byte getUserLevel, byte setUserLevel, SensorSoftware versionIntroduced, SensorSoftware versionDeprecated, T defaultValue) {
        this.type = type;
        this.kind = kind;
        this.getCmd = getCmd;
        this.setCmd = setCmd;
        this.getUserLevel = getUserLevel;
        this.setUserLevel = setUserLevel;
        this.versionIntroduced = versionIntroduced;
        this.versionDeprecated = versionDeprecated;
        this.defaultValue = defaultValue;
    }

    /**
     * Integer codes for how a setting's value is encoded. getToStringValue turns a code into its
     * name, and any unlisted code such as 7 becomes "UNKNOWN(7)".
     */
    public static class ValueType {
        public static final int BOOL = 1;
        public static final int UBYTE = 2;
        public static final int USHORT = 3;
        public static final int LED_COLOR = 4;
        public static String getToStringValue(int type) {
            switch (type) {
                case BOOL:
                    return "BOOL";
                case UBYTE:
                    return "UBYTE";
                case USHORT:
                    return "USHORT";
                case LED_COLOR:
                    return "LED_COLOR";
                default:
                    return "UNKNOWN(" + type + ")";
            }
        }
    }
    /**
     * Integer codes for the group a setting belongs to, named the same way, with unlisted codes
     * shown as "UNKNOWN(n)".
     */
    public static class SettingKind {
        public static final int SYSTEM = 1;
        public static final int INSTALLATION = 2;
        public static String getToStringValue(int kind) {
            switch (kind) {
                case SYSTEM:
                    return "SYSTEM";
                case INSTALLATION:
                    return "INSTALLATION";
                default:
                    return "UNKNOWN(" + kind + ")";
            }
        }
    }
    @Override
    public String toString() {
        // Builds a one-line summary of the id in hex, the type and kind names and the default,
        // printing N/A when there is no default. getDefaultValue is dereferenced only after
        // hasDefaultValue confirms it is non-null.
        return "[id: " + CommUtil.toHexString(getId()) + "; type: " + ValueType.getToStringValue(getType()) +  "; kind: " + SettingKind.getToStringValue(getKind()) + "; default value: " + (hasDefaultValue() ? getDefaultValue().toString() : "N/A") + "]";
    }

    /**
     * Builds a request that reads this setting from the sensor. Every definition uses the same
     * frame layout, differing only in the command byte.
     */
    public TransmitTask toGetTransmitTask() {
        byte getCmd = getGetCmd();
        // Frame: header, zero byte, command, trailing checksum byte
        byte[] command = new byte[4];
        // Index 3 stays zero here until the checksum helper fills it.
        command[0] = Definitions.PackageType.NORMAL;
        command[1] = 0;
        command[2] = getCmd;
        // Must run after bytes 0 to 2 are set, so that the checksum covers the final frame
        // contents.
        CommUtil.calculateAndAppendCheckSum(command);
        return new TransmitTask(command);
    }

    //----------------------
    //-  Static-Interface  -
    //----------------------
    private static final List<SensorSettingDef> allSettingsList = initAllSettingList();

    /**
     * The list is built once when the class is initialised and is shared by every lookup; the
     * methods in this class iterate it but never change it.
     */
    private static List<SensorSettingDef> getAllSettingsDefs() {
        return allSettingsList;
    }

    /**
     * Same as getDefinitionForId, since a definition's id is its get command.
     */
    public static SensorSettingDef getDefinitionForGetCmd(byte getCmd) {
        return getDefinitionForId(getCmd);
    }

    /**
     * Linear scan in registry order that returns the first match, or null when no definition has
     * that id, so callers must handle null. If two definitions shared a get command, only the
     * earlier one would ever be found.
     */
    public static SensorSettingDef getDefinitionForId(byte id) {
        List<SensorSettingDef> definitions = getAllSettingsDefs();
        for (SensorSettingDef definition : definitions) {
            if (definition.getId() == id)
                return definition;
        }
        return null;
    }

    /**
     * Returns a new list holding, in registry order, only the definitions present in toVersion and
     * readable at userLevel; callers can change it without touching the registry. For example,
     * with toVersion 2.0 the entries introduced at 2.1 and 2.53 are left out.
     */
    public static List<SensorSettingDef> getGetSettingsDefs(byte userLevel, SensorSoftware toVersion) {
        List<SensorSettingDef> allSettings = getAllSettingsDefs();
        // Sized for the whole registry, so adding never needs to grow the backing array.
        List<SensorSettingDef> usableSettings = new ArrayList<>(allSettings.size());

        for(SensorSettingDef def : allSettings) {
            if (def.isInVersion(toVersion) && def.getAllowed(userLevel)) {
                usableSettings.add(def);
            }
        }

        return usableSettings;
    }

    /**
     * Runs once, from the initialiser of allSettingsList. The order of the adds sets the order of
     * getGetSettingsDefs results and decides which entry wins in id lookups. The list is not
     * sorted by version: the PIR timeout, added second, needs 2.53, while the hold time after it
     * needs only 1.22.
     */
    private static List<SensorSettingDef> initAllSettingList() {
        List<SensorSettingDef> list = new ArrayList<>();
        list.add(createStoveUseTimeDef());
        list.add(createPirSensorTimeout());
        list.add(createStoveHoldTimeDef());
        list.add(createExtendTimeDef());
        list.add(createTimeoutAlarmDef());
        list.add(createSecurityAlarmModuleDef());
        list.add(createAlarmConfiguration());

        list.add(createLEDIdleTimeOn());
        list.add(createLEDIdleTimeOff());
        list.add(createLEDActiveTimeOn());
        list.add(createLEDActiveTimeOff());
        list.add(createLEDIdleColorDef());
        list.add(createLEDActiveColorDef());

        list.add(createTempForOverheatWarningDef());
        list.add(createTempForOverheatAlarmDef());
        list.add(createCurrentOnTimeDef());
        list.add(createCurrentOffTimeDef());
        list.add(createLEDOverheatWarningColorDef());
        list.add(createLEDOverheatAlarmColorDef());

        list.add(createPingIntervalIdleDef());
        list.add(createPingIntervalActiveDef());

        list.add(createSensorHeightOverStoveDef());
        list.add(createForcedStoveOnTimeDef());

        list.add(createAllowLowBatSwitchWithoutRealignDef());
        list.add(createAlignmentStatusRequirement());

        return list;
    }
    /**
     * Shorthand for a definition with no deprecation version; it passes null, so isInVersion
     * places no upper bound on it.
     */
    private static <T> SensorSettingDef<T> createSettingDef(int type,
                                                      int kind,
                                                      byte getCmd,
                                                      byte setCmd,
                                                      byte getUserLevel,
                                                      byte setUserLevel,
                                                      SensorSoftware versionIntroduced,
                                                      T defaultValue) {
        return createSettingDef(type, kind, getCmd, setCmd, getUserLevel, setUserLevel, versionIntroduced, null, defaultValue);
    }
    /**
     * The only route to the private constructor; it passes every argument through unchanged.
     */
    private static <T> SensorSettingDef<T> createSettingDef(int type,
                                                      int kind,
                                                      byte getCmd,
                                                      byte setCmd,
                                                      byte getUserLevel,
                                                      byte setUserLevel,
                                                      SensorSoftware versionIntroduced,
                                                      SensorSoftware versionDeprecated,
                                                      T defaultValue) {
        return new SensorSettingDef<T>(
                type,
                kind,
                getCmd,
                setCmd,
                getUserLevel,
                setUserLevel,
                versionIntroduced,
                versionDeprecated,
                defaultValue
        );
    }

    /**
     * In each definition the first level is the minimum user level for reading and the second the
     * minimum for writing.
     */
    private static SensorSettingDef<Integer> createStoveUseTimeDef() {
        // The earliest setting in the registry, supported from 1.4, with a default of 0.
        return createSettingDef(
                ValueType.USHORT,
                SettingKind.SYSTEM,
                TransmitCommand.GET_STOVE_USE_TIME,
                TransmitCommand.SET_STOVE_USE_TIME,
                UserLevel.TECHNICIAN,
                UserLevel.TECHNICIAN,
                SensorSoftware.VERSION_CODE.V1_4,
                Integer.valueOf(0)
        );
    }
    /**
     * From 1.22, readable and writable at TECHNICIAN level. The default of 60 must fit in the 0 to
     * 65535 range that a two-byte USHORT value can hold.
     */
    private static SensorSettingDef createStoveHoldTimeDef() {
        return createSettingDef(
                ValueType.USHORT,
                SettingKind.SYSTEM,
                TransmitCommand.GET_STOVE_HOLD_TIME,
                TransmitCommand.SET_STOVE_HOLD_TIME,
                UserLevel.TECHNICIAN,
                UserLevel.TECHNICIAN,
                SensorSoftware.VERSION_CODE.V1_22,
                Integer.valueOf(60)
        );
    }
    /**
     * Readable and writable only at SYSTEM level, from 1.22, with a default of 3600.
     */
    private static SensorSettingDef createExtendTimeDef() {
        return createSettingDef(
                ValueType.USHORT,
                SettingKind.SYSTEM,
                TransmitCommand.GET_EXTEND_TIME,
                TransmitCommand.SET_EXTEND_TIME,
                UserLevel.SYSTEM,
                UserLevel.SYSTEM,
                SensorSoftware.VERSION_CODE.V1_22,
                Integer.valueOf(3600)
        );
    }
    /**
     * Exists only on sensors running 2.53 or later, so getGetSettingsDefs omits it for any older
     * version.
     */
    private static SensorSettingDef createPirSensorTimeout() {
        return createSettingDef(
                ValueType.USHORT,
                SettingKind.SYSTEM,
                TransmitCommand.GET_PIR_SENSOR_TIMEOUT,
                TransmitCommand.SET_PIR_SENSOR_TIMEOUT,
                UserLevel.TECHNICIAN,
                UserLevel.TECHNICIAN,
                SensorSoftware.VERSION_CODE.V2_53,
                Integer.valueOf(0)
        );
    }
    /**
     * Same version and levels as the extend time, with a default of 60.
     */
    private static SensorSettingDef createTimeoutAlarmDef() {
        return createSettingDef(
                ValueType.USHORT,
                SettingKind.SYSTEM,
                TransmitCommand.GET_TIMEOUT_ALARM,
                TransmitCommand.SET_TIMEOUT_ALARM,
                UserLevel.SYSTEM,
                UserLevel.SYSTEM,
                SensorSoftware.VERSION_CODE.V1_22,
                Integer.valueOf(60)
        );
    }
    /**
     * A BOOL setting whose default is stored as a Boolean rather than a number.
     */
    private static SensorSettingDef createSecurityAlarmModuleDef() {
        return createSettingDef(
                ValueType.BOOL,
                SettingKind.SYSTEM,
                TransmitCommand.GET_SECURITY_ALARM,
                TransmitCommand.SET_SECURITY_ALARM,
                UserLevel.TECHNICIAN,
                UserLevel.TECHNICIAN,
                SensorSoftware.VERSION_CODE.V1_22,
                Boolean.valueOf(true)
        );
    }
    /**
     * A UBYTE value held as an Integer; the default of 1 must stay within 0 to 255 because only
     * one byte is sent.
     */
    private static SensorSettingDef createAlarmConfiguration() {
        return createSettingDef(
                ValueType.UBYTE,
                SettingKind.SYSTEM,
                TransmitCommand.GET_ALARM_CONFIGURATION,
                TransmitCommand.SET_ALARM_CONFIGURATION,
                UserLevel.TECHNICIAN,
                UserLevel.TECHNICIAN,
                SensorSoftware.VERSION_CODE.V2_53,
                Integer.valueOf(1)
        );
    }
    /**
     * The four LED timing entries share the USHORT type, SYSTEM levels and 1.22 as their first
     * version.
     */
    private static SensorSettingDef createLEDIdleTimeOn() {
        return createSettingDef(
                ValueType.USHORT,
                SettingKind.SYSTEM,
                TransmitCommand.GET_LED_IDLE_TIME_ON,
                TransmitCommand.SET_LED_IDLE_TIME_ON,
                UserLevel.SYSTEM,
                UserLevel.SYSTEM,
                SensorSoftware.VERSION_CODE.V1_22,
                Integer.valueOf(20)
        );
    }
    /**
     * The default of 10000 lies within the two-byte USHORT range.
     */
    private static SensorSettingDef createLEDIdleTimeOff() {
        return createSettingDef(
                ValueType.USHORT,
                SettingKind.SYSTEM,
                TransmitCommand.GET_LED_IDLE_TIME_OFF,
                TransmitCommand.SET_LED_IDLE_TIME_OFF,
                UserLevel.SYSTEM,
                UserLevel.SYSTEM,
                SensorSoftware.VERSION_CODE.V1_22,
                Integer.valueOf(10000)
        );
    }
    private static SensorSettingDef createLEDActiveTimeOn() {
        return createSettingDef(
                ValueType.USHORT,
                SettingKind.SYSTEM,
                TransmitCommand.GET_LED_ACTIVE_TIME_ON,
                TransmitCommand.SET_LED_ACTIVE_TIME_ON,
                UserLevel.SYSTEM,
                UserLevel.SYSTEM,
                SensorSoftware.VERSION_CODE.V1_22,
                Integer.valueOf(20)
        );
    }
    private static SensorSettingDef createLEDActiveTimeOff() {
        return createSettingDef(
                ValueType.USHORT,
                SettingKind.SYSTEM,
                TransmitCommand.GET_LED_ACTIVE_TIME_OFF,
                TransmitCommand.SET_LED_ACTIVE_TIME_OFF,
                UserLevel.SYSTEM,
                UserLevel.SYSTEM,
                SensorSoftware.VERSION_CODE.V1_22,
                Integer.valueOf(10000)
        );
    }
    /**
     * The LED_COLOR default is kept as a Byte, matching the Byte value held by
     * SensorSettingLEDColor.
     */
    private static SensorSettingDef createLEDIdleColorDef() {
        return createSettingDef(
                ValueType.LED_COLOR,
                SettingKind.SYSTEM,
                TransmitCommand.GET_LED_IDLE_COLOR,
                TransmitCommand.SET_LED_IDLE_COLOR,
                UserLevel.SYSTEM,
                UserLevel.SYSTEM,
                SensorSoftware.VERSION_CODE.V1_22,
                Byte.valueOf(LEDColor.GREEN)
        );
    }
    private static SensorSettingDef createLEDActiveColorDef() {
        return createSettingDef(
                ValueType.LED_COLOR,
                SettingKind.SYSTEM,
                TransmitCommand.GET_LED_ACTIVE_COLOR,
                TransmitCommand.SET_LED_ACTIVE_COLOR,
                UserLevel.SYSTEM,
                UserLevel.SYSTEM,
                SensorSoftware.VERSION_CODE.V1_22,
                Byte.valueOf(LEDColor.GREEN)
        );
    }
    /**
     * The warning default of 280 sits below the alarm default of 300 defined next.
     */
    private static SensorSettingDef createTempForOverheatWarningDef() {
        return createSettingDef(
                ValueType.USHORT,
                SettingKind.SYSTEM,
                TransmitCommand.GET_TEMP_FOR_OVERHEAT_WARNING,
                TransmitCommand.SET_TEMP_FOR_OVERHEAT_WARNING,
                UserLevel.SYSTEM,
                UserLevel.SYSTEM,
                SensorSoftware.VERSION_CODE.V1_22,
                Integer.valueOf(280)
        );
    }
    private static SensorSettingDef createTempForOverheatAlarmDef() {
        return createSettingDef(
                ValueType.USHORT,
                SettingKind.SYSTEM,
                TransmitCommand.GET_TEMP_FOR_OVERHEAT_ALARM,
                TransmitCommand.SET_TEMP_FOR_OVERHEAT_ALARM,
                UserLevel.SYSTEM,
                UserLevel.SYSTEM,
                SensorSoftware.VERSION_CODE.V1_22,
                Integer.valueOf(300)
        );
    }
    /**
     * The current on and off times default to 10 and 60 respectively.
     */
    private static SensorSettingDef createCurrentOnTimeDef() {
        return createSettingDef(
                ValueType.USHORT,
                SettingKind.SYSTEM,
                TransmitCommand.GET_CURRENT_ON_TIME,
                TransmitCommand.SET_CURRENT_ON_TIME,
                UserLevel.SYSTEM,
                UserLevel.SYSTEM,
                SensorSoftware.VERSION_CODE.V1_22,
                Integer.valueOf(10)
        );
    }
    private static SensorSettingDef createCurrentOffTimeDef() {
        return createSettingDef(
                ValueType.USHORT,
                SettingKind.SYSTEM,
                TransmitCommand.GET_CURRENT_OFF_TIME,
                TransmitCommand.SET_CURRENT_OFF_TIME,
                UserLevel.SYSTEM,
                UserLevel.SYSTEM,
                SensorSoftware.VERSION_CODE.V1_22,
                Integer.valueOf(60)
        );
    }
    /**
     * Defaults to YELLOW, where the idle and active colours default to GREEN.
     */
    private static SensorSettingDef createLEDOverheatWarningColorDef() {
        return createSettingDef(
                ValueType.LED_COLOR,
                SettingKind.SYSTEM,
                TransmitCommand.GET_LED_OVERHEAT_WARNING_COLOR,
                TransmitCommand.SET_LED_OVERHEAT_WARNING_COLOR,
                UserLevel.SYSTEM,
                UserLevel.SYSTEM,
                SensorSoftware.VERSION_CODE.V1_22,
                Byte.valueOf(LEDColor.YELLOW)
        );
    }
    /**
     * Defaults to RED.
     */
    private static SensorSettingDef createLEDOverheatAlarmColorDef() {
        return createSettingDef(
                ValueType.LED_COLOR,
                SettingKind.SYSTEM,
                TransmitCommand.GET_LED_OVERHEAT_ALARM_COLOR,
                TransmitCommand.SET_LED_OVERHEAT_ALARM_COLOR,
                UserLevel.SYSTEM,
                UserLevel.SYSTEM,
                SensorSoftware.VERSION_CODE.V1_22,
                Byte.valueOf(LEDColor.RED)
        );
    }
    /**
     * The idle and active ping intervals both default to 10.
     */
    private static SensorSettingDef createPingIntervalIdleDef() {
        return createSettingDef(
                ValueType.USHORT,
                SettingKind.SYSTEM,
                TransmitCommand.GET_PING_INTERVAL_IDLE,
                TransmitCommand.SET_PING_INTERVAL_IDLE,
                UserLevel.SYSTEM,
                UserLevel.SYSTEM,
                SensorSoftware.VERSION_CODE.V1_22,
                Integer.valueOf(10)
        );
    }
    private static SensorSettingDef createPingIntervalActiveDef() {
        return createSettingDef(
                ValueType.USHORT,
                SettingKind.SYSTEM,
                TransmitCommand.GET_PING_INTERVAL_ACTIVE,
                TransmitCommand.SET_PING_INTERVAL_ACTIVE,
                UserLevel.SYSTEM,
                UserLevel.SYSTEM,
                SensorSoftware.VERSION_CODE.V1_22,
                Integer.valueOf(10)
        );
    }
    /**
     * The only INSTALLATION kind. Its read and write minimums differ, CONSUMER for reading and
     * TECHNICIAN for writing. It is available from 2.0, and its default of 55 lies within the
     * UBYTE range.
     */
    private static SensorSettingDef createSensorHeightOverStoveDef() {
        return createSettingDef(
                ValueType.UBYTE,
                SettingKind.INSTALLATION,
                TransmitCommand.GET_SENSOR_HEIGHT_OVER_STOVE,
                TransmitCommand.SET_SENSOR_HEIGHT_OVER_STOVE,
                UserLevel.CONSUMER,
                UserLevel.TECHNICIAN,
                SensorSoftware.VERSION_CODE.V2_0,
                Integer.valueOf(55)
        );
    }
    /**
     * Available from 2.0 at SYSTEM level only, with a default of 600.
     */
    private static SensorSettingDef createForcedStoveOnTimeDef() {
        return createSettingDef(
                ValueType.USHORT,
                SettingKind.SYSTEM,
                TransmitCommand.GET_FORCED_STOVE_ON_TIME,
                TransmitCommand.SET_FORCED_STOVE_ON_TIME,
                UserLevel.SYSTEM,
                UserLevel.SYSTEM,
                SensorSoftware.VERSION_CODE.V2_0,
                Integer.valueOf(600)
        );
    }
    /**
     * Like the sensor height, this is readable at CONSUMER level and writable at TECHNICIAN level;
     * it is available from 2.1.
     */
    private static SensorSettingDef createAllowLowBatSwitchWithoutRealignDef() {
        return createSettingDef(
                ValueType.BOOL,
                SettingKind.SYSTEM,
                TransmitCommand.GET_ALLOW_LOW_BAT_SWITCH_WITHOUT_REALIGN,
                TransmitCommand.SET_ALLOW_LOW_BAT_SWITCH_WITHOUT_REALIGN,
                UserLevel.CONSUMER,
                UserLevel.TECHNICIAN,
                SensorSoftware.VERSION_CODE.V2_1,
                Boolean.valueOf(true)
        );
    }
    /**
     * Available from 2.53 at TECHNICIAN level, with a default of true.
     */
    private static SensorSettingDef createAlignmentStatusRequirement() {
        return createSettingDef(
                ValueType.BOOL,
                SettingKind.SYSTEM,
                TransmitCommand.GET_ALIGNMENT_REQUIREMENT,
                TransmitCommand.SET_ALIGNMENT_REQUIREMENT,
                UserLevel.TECHNICIAN,
                UserLevel.TECHNICIAN,
                SensorSoftware.VERSION_CODE.V2_53,
                Boolean.valueOf(true)
        );
    }
}
