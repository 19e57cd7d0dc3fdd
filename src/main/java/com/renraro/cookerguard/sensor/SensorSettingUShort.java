/*
 * Holds a sensor setting whose value is an unsigned 16-bit number kept as an Integer. Two bytes go
 * to the stream, while the parcel keeps the full int.
 */
package com.renraro.cookerguard.sensor;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.DataOutputStream;
import java.io.IOException;

public class SensorSettingUShort extends SensorSetting<Integer> {

    public SensorSettingUShort(byte id, Integer value) {
        super(id, value);
    }

    public SensorSettingUShort(SensorSettingDef definitionForId, Integer value) {
        super(definitionForId, value);
    }

    @Override
    protected void writeValueToStream(DataOutputStream dos) throws IOException {
        // writeShort sends the low 16 bits, high byte first, so 600 becomes 0x02 0x58 and 65536
        // becomes 0x00 0x00.
        dos.writeShort(getValue().intValue());
    }

    @Override
    protected SensorSetting<Integer> copy() {
        return new SensorSettingUShort(getId(), getValue());
    }

    @Override
    protected byte getLength() {
        // Must agree with the two bytes that writeShort emits in writeValueToStream.
        return 2;
    }

    @Override
    protected int getRequiredValueType() {
        return SensorSettingDef.ValueType.USHORT;
    }

    //----------------------
    //-     Parcelable     -
    //----------------------
    public static final Parcelable.Creator<SensorSettingUShort> CREATOR = new Parcelable.Creator<SensorSettingUShort>() {
        public SensorSettingUShort createFromParcel(Parcel in) {
            return SensorSettingUShort.fromParcel(in);
        }

        public SensorSettingUShort[] newArray(int size) {
            return new SensorSettingUShort[size];
        }
    };

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        out.writeByte(getId());
        // The id goes first and the value follows as a full int, the order fromParcel reads back.
        out.writeInt(getValue().intValue());
    }

    private static SensorSettingUShort fromParcel(Parcel in) {
        byte id = in.readByte();
        int value = in.readInt();
        return new SensorSettingUShort(id, value);
    }
}
