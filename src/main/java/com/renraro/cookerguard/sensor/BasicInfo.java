/*
 * Immutable record of a sensor's identity data: its software, Gazell address, sensor and switch
 * MAC addresses, and battery voltage. The voltage is stored with a decimal point inserted after
 * its first character. The Parcel round trip strips that point and the constructor puts it back.
 * Static helpers test addresses against fixed placeholder strings.
 */
package com.renraro.cookerguard.sensor;

import android.os.Parcel;
import android.os.Parcelable;

public class BasicInfo implements Parcelable {

    private final SensorSoftware sensorSoftware;
    private final String gazellAddress;
    private final String sensorMACAddress;
    private final String switchMACAddress;
    private final String batteryVoltage;

    public String getGazellAddress() {
        return gazellAddress;
    }

    public BasicInfo(SensorSoftware sensorSoftware, String gazellAddress,
              String sensorMACAddress, String switchMACAddress, String batteryVoltage) {

        this.sensorSoftware = sensorSoftware;
        this.gazellAddress = gazellAddress;
        this.sensorMACAddress = sensorMACAddress;
        this.switchMACAddress = switchMACAddress;
        // Every instance holds the formatted voltage, including those rebuilt from a Parcel.
        this.batteryVoltage = BasicInfo.formatBatteryVoltage(batteryVoltage);
    }

    /**
     * Inserts '.' at index 1, so "330" becomes "3.30". The input must have at least one character:
     * an empty string makes insert throw StringIndexOutOfBoundsException, and null makes the
     * StringBuilder constructor throw.
     */
    private static String formatBatteryVoltage(String rawValue) {
        StringBuilder buf = new StringBuilder(rawValue);
        int decimalPointIndex = 1;
        buf.insert(decimalPointIndex, '.');
        return buf.toString();
    }

    private static final String EMPTY_GAZELL_ADDRESS = "00:00:00:00";
    private static final String EMPTY_MAC_ADDRESS = "00:00:00:00:00:00:00:00";

    public static boolean isEmptyGazellAddress(String gazellAddress) {
        // Exact, case-sensitive match, while the MAC check ignores case. Both return false for
        // null.
        return EMPTY_GAZELL_ADDRESS.equals(gazellAddress);
    }

    public static boolean isEmptyMACAddress(String macAddress) {
        return EMPTY_MAC_ADDRESS.equalsIgnoreCase(macAddress);
    }

    public String getSwitchMACAddress() {
        return switchMACAddress;
    }

    public String getSensorMACAddress() {
        return sensorMACAddress;
    }

    public SensorSoftware getSensorSoftware() {
        return sensorSoftware;
    }

    public String getBatteryVoltage() {
        return batteryVoltage;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order is software, Gazell address, sensor MAC, switch MAC, voltage, and
        // fromParcel reads in the same order.
        dest.writeParcelable(getSensorSoftware(), flags);
        dest.writeString(getGazellAddress());
        dest.writeString(getSensorMACAddress());
        dest.writeString(getSwitchMACAddress());
        dest.writeString(getBatteryVoltage());
    }

    public static final Creator<BasicInfo> CREATOR = new Creator<BasicInfo>() {
        @Override
        public BasicInfo createFromParcel(Parcel in) {
            return BasicInfo.fromParcel(in);
        }

        @Override
        public BasicInfo[] newArray(int size) {
            return new BasicInfo[size];
        }
    };

    private static BasicInfo fromParcel(Parcel in) {
        SensorSoftware sensorSoftware = in.readParcelable(SensorSoftware.class.getClassLoader());
        String gazellAddress = in.readString();
        String sensorMACAddress = in.readString();
        String switchMACAddress = in.readString();
        // The parcel holds the formatted voltage; remove its decimal point since the constructor adds it again
        String batteryVoltage = new StringBuilder(in.readString()).deleteCharAt(1).toString();

        // A parcelled "3.30" becomes "330" above and "3.30" again in the constructor, so the value
        // stays the same over any number of round trips.
        return new BasicInfo(
                sensorSoftware,
                gazellAddress, sensorMACAddress, switchMACAddress, batteryVoltage);
    }

}
