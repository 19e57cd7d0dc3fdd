/*
 * A setting whose value is a Boolean, encoded as a single byte (1 for true, 0 for false) both in
 * the sensor frame and in a Parcel. The Parcel holds the id byte and then the value byte. The base
 * constructor rejects any id whose definition is not of BOOL type.
 */
package com.renraro.cookerguard.sensor;

import android.os.Parcel;

import java.io.DataOutputStream;
import java.io.IOException;

public class SensorSettingBool extends SensorSetting<Boolean> {

    public SensorSettingBool(byte id, Boolean value) {
        super(id, value);
    }

    public SensorSettingBool(SensorSettingDef def, Boolean value) {
        super(def, value);
    }

    @Override
    protected int getRequiredValueType() {
        return SensorSettingDef.ValueType.BOOL;
    }

    @Override
    protected byte getLength() {
        return 1;
    }

    @Override
    protected void writeValueToStream(DataOutputStream dos) throws IOException {
        byte val = getByteValue();
        dos.writeByte(val);
    }

    /**
     * Built from the id, so the copy looks up its definition again instead of sharing this
     * instance's cached one.
     */
    @Override
    protected SensorSetting<Boolean> copy() {
        return new SensorSettingBool(this.getId(), this.getValue());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte(this.getId());

        byte value = getByteValue();
        dest.writeByte(value);
    }

    public static final Creator<SensorSettingBool> CREATOR = new Creator<SensorSettingBool>() {
        @Override
        public SensorSettingBool createFromParcel(Parcel in) {
            return SensorSettingBool.fromParcel(in);
        }

        @Override
        public SensorSettingBool[] newArray(int size) {
            return new SensorSettingBool[size];
        }
    };

    private static SensorSettingBool fromParcel(Parcel in) {
        byte id = in.readByte();

        // Any non-zero byte reads as true, although writeToParcel only ever writes 0 or 1.
        Boolean value = in.readByte() != 0x00;

        return new SensorSettingBool(id, value);
    }

    /**
     * Unboxes the value, so a null value throws NullPointerException both when building a frame
     * and when writing to a Parcel.
     */
    private byte getByteValue() {
        return getValue() ? (byte)0x01 : (byte)0x00;
    }

}
