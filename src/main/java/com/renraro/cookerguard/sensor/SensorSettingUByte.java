/*
 * Holds a sensor setting whose value is an unsigned byte kept as an Integer. Only one byte goes to
 * the stream, while the parcel keeps the full int.
 */
package com.renraro.cookerguard.sensor;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.DataOutputStream;
import java.io.IOException;

public class SensorSettingUByte extends SensorSetting<Integer> {

    public SensorSettingUByte(byte id, Integer value) {
        super(id, value);
    }

    public SensorSettingUByte(SensorSettingDef definitionForId, Integer value) {
        super(definitionForId, value);
    }

    @Override
    protected void writeValueToStream(DataOutputStream dos) throws IOException {
        // writeByte sends only the low eight bits, so 300 goes out as 44, and only values from 0
        // to 255 arrive intact.
        dos.writeByte(getValue().intValue());
    }

    @Override
    protected SensorSetting<Integer> copy() {
        return new SensorSettingUByte(getId(), getValue());
    }

    @Override
    protected byte getLength() {
        // Matches the single byte that writeValueToStream emits.
        return 1;
    }

    @Override
    protected int getRequiredValueType() {
        return SensorSettingDef.ValueType.UBYTE;
    }

    //----------------------
    //-     Parcelable     -
    //----------------------
    public static final Parcelable.Creator<SensorSettingUByte> CREATOR = new Parcelable.Creator<SensorSettingUByte>() {
        public SensorSettingUByte createFromParcel(Parcel in) {
            return SensorSettingUByte.fromParcel(in);
        }

        public SensorSettingUByte[] newArray(int size) {
            return new SensorSettingUByte[size];
        }
    };

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        out.writeByte(getId());
        // Parcelled as a whole int after the id byte, the order fromParcel reads back, so no bits
        // are lost here.
        out.writeInt(getValue());
    }

    private static SensorSettingUByte fromParcel(Parcel in) {
        byte id = in.readByte();
        int value = in.readInt();
        return new SensorSettingUByte(id, value);
    }
}
