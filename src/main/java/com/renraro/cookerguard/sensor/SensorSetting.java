/*
 * Base type for one sensor setting: a byte id plus a typed value, checked against the
 * SensorSettingDef registered for that id. Subclasses supply the value type, the encoded length
 * and the value writer. The constructors reject a definition whose type differs from the
 * subclass's type. setToTransmitTask packs the setting into a frame of package type, length, set
 * command, value bytes and checksum. Static helpers copy lists and format collections for logs.
 */
package com.renraro.cookerguard.sensor;

import android.os.Parcelable;

import com.renraro.cookerguard.sensor.comm.CommUtil;
import com.renraro.cookerguard.sensor.comm.Definitions;
import com.renraro.cookerguard.sensor.comm.job.TransmitTask;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class SensorSetting<T> implements Parcelable {

    private byte id;
    public byte getId() { return id; }

    private T value;
    public T getValue() { return value; }
    public void setValue(T value) { this.value = value; }

    public String toString() {
        StringBuilder result = new StringBuilder();
        result.append("[id: ");
        result.append(CommUtil.toHexString(getId()));
        result.append("; value: ");
        result.append(valueToString());
        result.append("]");
        return result.toString();
    }

    /**
     * Throws NullPointerException when the value is null. Subclasses may override this for a
     * different format.
     */
    protected String valueToString() {
        return getValue().toString();
    }

    protected abstract byte getLength();

    public boolean setAllowed(byte value) {
        return getDefinition().setAllowed(value);
    }

    /**
     * Filled lazily by getDefinition, or directly by the constructor that takes a definition.
     */
    private SensorSettingDef cachedDefinition;

    public SensorSettingDef getDefinition() {
        if (cachedDefinition == null) cachedDefinition = SensorSettingDef.getDefinitionForId(getId());
        return cachedDefinition;
    }

    protected abstract int getRequiredValueType();

    protected abstract void writeValueToStream(DataOutputStream dos) throws IOException;

    /**
     * Calls the abstract getRequiredValueType before subclass fields are initialized, so overrides
     * must return a constant and not read their own fields.
     */
    protected SensorSetting(byte id, T value) {
        this.id = id;
        this.value = value;

        int valueType = getRequiredValueType();
        int defValueType = getDefinition().getType();
        // A mismatch throws IllegalArgumentException, so no instance can pair an id with a value
        // type its definition does not declare.
        if (defValueType != valueType) {
            throw new IllegalArgumentException(
                    "The id argument does not have a definition with the required value type. " +
                    "Required: " + SensorSettingDef.ValueType.getToStringValue(valueType) + ", " +
                    "found: " + SensorSettingDef.ValueType.getToStringValue(defValueType));
        }
    }

    protected SensorSetting(SensorSettingDef def, T value) {
        this.id = def.getId();
        this.value = value;
        this.cachedDefinition = def;

        int valueType = getRequiredValueType();
        int defValueType = def.getType();
        if (defValueType != valueType) {
            throw new IllegalArgumentException(
                    "def argument does not have required value type. " +
                    "Required: " + SensorSettingDef.ValueType.getToStringValue(valueType) + ", " +
                    "found: " + SensorSettingDef.ValueType.getToStringValue(defValueType));
        }
    }

    /**
     * Returns null when the definition has no set command, so callers must check for null before
     * queuing the task.
     */
    public TransmitTask setToTransmitTask() throws IOException {
        if (!(getDefinition().hasSetCmd()))
            return null;

        byte length = getLength();
        byte setCmd = getDefinition().getSetCmd();
        // The frame is 3 header bytes, then length value bytes, then 1 checksum byte. A boolean
        // setting (length 1) gives 5 bytes: NORMAL, 1, setCmd, value, checksum. The last slot is
        // left zero for calculateAndAppendCheckSum.
        byte[] taskBytes = new byte[3 + length + 1];
        taskBytes[0] = Definitions.PackageType.NORMAL;
        taskBytes[1] = length;
        taskBytes[2] = setCmd;

        if (length > 0) {
            byte[] valueBytes;
            try (ByteArrayOutputStream bos = new ByteArrayOutputStream(length);
                 DataOutputStream dos = new DataOutputStream(bos)) {
                writeValueToStream(dos);
                dos.flush();
                valueBytes = bos.toByteArray();
            }
            // Copies exactly length bytes. If the writer produced fewer, arraycopy throws
            // IndexOutOfBoundsException, and if it produced more, the extra bytes are dropped.
            System.arraycopy(valueBytes, 0, taskBytes, 3, length);
        }

        CommUtil.calculateAndAppendCheckSum(taskBytes);

        return new TransmitTask(taskBytes);
    }

    protected abstract SensorSetting<T> copy();

    /**
     * Each element is duplicated through its own copy(), so the new list does not share setting
     * objects with the old one.
     */
    public static ArrayList<SensorSetting> CopyList(List<SensorSetting> list) {
        ArrayList<SensorSetting> result = new ArrayList<>(list.size());
        for (SensorSetting ss : list) {
            result.add(ss.copy());
        }
        return result;
    }

    /**
     * Joins the entries with ';' and no trailing separator, for example "{[a];[b]}". An empty
     * collection gives "{}".
     */
    public static String collectionToString(Collection<SensorSetting> coll) {
        StringBuilder result = new StringBuilder();
        result.append("{");
        boolean first = true;
        for (SensorSetting ss : coll) {
            if (!first) result.append(";");
            else first = false;
            result.append(ss.toString());
        }
        result.append("}");
        return result.toString();
    }

}
