/*
 * Holds a sensor setting whose value is one byte naming an LED colour. It writes that byte to the
 * stream, reports a length of one, prints the value through LEDColor, and parcels the id and then
 * the value as single bytes.
 */
package com.renraro.cookerguard.sensor;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.DataOutputStream;
import java.io.IOException;

public class SensorSettingLEDColor extends SensorSetting<Byte> {

    public SensorSettingLEDColor(byte id, Byte value) {
        super(id, value);
    }

    public SensorSettingLEDColor(SensorSettingDef definitionForId, Byte value) {
        super(definitionForId, value);
    }

    @Override
    protected void writeValueToStream(DataOutputStream dos) throws IOException {
        // The value is unboxed here, so a null value throws NullPointerException.
        dos.writeByte(getValue().byteValue());
    }

    @Override
    protected SensorSetting<Byte> copy() {
        // Builds a fresh instance from the id and value; the Byte value can be shared because Byte
        // is immutable.
        return new SensorSettingLEDColor(getId(), getValue());
    }

    @Override
    protected byte getLength() {
        // Matches the single byte that writeValueToStream emits.
        return 1;
    }

    @Override
    protected String valueToString() {
        return LEDColor.getToStringValue(getValue().byteValue());
    }

    @Override
    protected int getRequiredValueType() {
        return SensorSettingDef.ValueType.LED_COLOR;
    }

    //----------------------
    //-     Parcelable     -
    //----------------------
    public static final Parcelable.Creator<SensorSettingLEDColor> CREATOR = new Parcelable.Creator<SensorSettingLEDColor>() {
        public SensorSettingLEDColor createFromParcel(Parcel in) {
            return SensorSettingLEDColor.fromParcel(in);
        }

        public SensorSettingLEDColor[] newArray(int size) {
            return new SensorSettingLEDColor[size];
        }
    };

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        out.writeByte(getId());
        // Written after the id because fromParcel reads the two bytes back in that order.
        out.writeByte(getValue());
    }

    private static SensorSettingLEDColor fromParcel(Parcel in) {
        byte id = in.readByte();
        byte value = in.readByte();
        return new SensorSettingLEDColor(id, value);
    }
}
