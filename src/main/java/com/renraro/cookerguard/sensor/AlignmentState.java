/*
 * Records whether a sensor alignment was accepted, together with an optional user identifier. The
 * same state moves in three forms: as a payload on a byte stream, inside a SET_ALIGNMENT_STATE
 * transmit task built from that payload, and as an Android Parcel. In the stream form the
 * identifier has no presence flag, and the reader infers it from leftover bytes. In the Parcel
 * form a presence byte comes before the identifier.
 */
package com.renraro.cookerguard.sensor;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.renraro.cookerguard.sensor.comm.CommUtil;
import com.renraro.cookerguard.sensor.comm.Definitions;
import com.renraro.cookerguard.sensor.comm.job.TransmitTask;
import com.renraro.cookerguard.util.ParcelableUtil;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class AlignmentState implements Parcelable {

    private boolean isAlignmentAccepted;

    public boolean isAlignmentAccepted() {
        return isAlignmentAccepted;
    }

    private UserIdentifier mUserIdentifier;

    public UserIdentifier getUserIdentifier() {
        return mUserIdentifier;
    }

    /**
     * Both serializers branch on this value, so a null identifier is written as absent rather than
     * as an empty identifier.
     */
    public boolean getUserIdentifierSet() {
        return mUserIdentifier != null;
    }

    private AlignmentState(boolean isAlignmentAccepted, UserIdentifier mUserIdentifier) {
        this.isAlignmentAccepted = isAlignmentAccepted;
        this.mUserIdentifier = mUserIdentifier;
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        result.append("[Accepted: ");
        result.append(isAlignmentAccepted());
        result.append("; UserIdentifier: ");
        result.append(getUserIdentifier());
        result.append("]");
        return result.toString();
    }

    /**
     * Serializes the state into a payload, then wraps it as a NORMAL package carrying the
     * SET_ALIGNMENT_STATE command. The payload is one byte when there is no identifier, and longer
     * when there is one.
     */
    public TransmitTask toSetTransmitTask() throws IOException {
        final String TAG = "AlignmentState";

        byte[] taskPayloadBytes;
        try (ByteArrayOutputStream bos = new ByteArrayOutputStream();
             DataOutputStream dos = new DataOutputStream(bos)) {

            writeToStream(dos);

            // Read while the streams are still open. writeToStream has already flushed, so every
            // byte is in bos.
            taskPayloadBytes = bos.toByteArray();
        }
        Log.d(TAG, "Task payload bytes: " + CommUtil.toHexString(taskPayloadBytes));
        byte[] taskBytes = CommUtil.generatePackageData(Definitions.PackageType.NORMAL,
                Definitions.TransmitCommand.SET_ALIGNMENT_STATE, taskPayloadBytes);
        return new TransmitTask(taskBytes);
    }

    public void writeToStream(DataOutputStream dos) throws IOException {
        // writeBoolean emits a single byte, 1 for true and 0 for false.
        dos.writeBoolean(this.isAlignmentAccepted());
        // Nothing marks whether an identifier follows. readFromStream relies on there being no
        // bytes after this record.
        if (this.getUserIdentifierSet())
            this.getUserIdentifier().writeToStream(dos);
        dos.flush();
    }

    public static AlignmentState readFromStream(DataInputStream dis)
            throws IOException {
        boolean accepted = dis.readBoolean();
        // Presence is inferred from unread bytes, so dis must hold exactly one record. Any
        // trailing bytes would be parsed as a UserIdentifier.
        boolean userIdentifierSet = dis.available() > 0;
        UserIdentifier ui = null;
        if (userIdentifierSet)
            ui = UserIdentifier.readFromStream(dis);
        return new AlignmentState(accepted, ui);
    }

    public static AlignmentState Create(boolean isAlignmentAccepted, Context context) {
        UserIdentifier userIdentifier = UserIdentifier.getIdentifier(context);
        return new AlignmentState(isAlignmentAccepted, userIdentifier);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Parcel layout: accepted byte, presence byte, then the identifier only when the presence
        // byte is true. fromParcel must read in this exact order.
        dest.writeByte(ParcelableUtil.BoolToByte(isAlignmentAccepted()));
        boolean userIdentifierSet = getUserIdentifierSet();
        dest.writeByte(ParcelableUtil.BoolToByte(userIdentifierSet));
        if (userIdentifierSet)
            dest.writeParcelable(getUserIdentifier(), flags);
    }

    public static final Creator<AlignmentState> CREATOR = new Creator<AlignmentState>() {
        @Override
        public AlignmentState createFromParcel(Parcel in) {
            return AlignmentState.fromParcel(in);
        }

        @Override
        public AlignmentState[] newArray(int size) {
            return new AlignmentState[size];
        }
    };

    /**
     * Mirrors writeToParcel. The presence byte decides whether readParcelable is called at all, so
     * the state always has both fields after the read.
     */
    private static AlignmentState fromParcel(Parcel in) {
        boolean isAlignmentAccepted = ParcelableUtil.ByteToBool(in.readByte());
        UserIdentifier userIdentifier = null;
        boolean userIdentifierSet = ParcelableUtil.ByteToBool(in.readByte());
        if (userIdentifierSet)
            userIdentifier = in.readParcelable(UserIdentifier.class.getClassLoader());
        return new AlignmentState(isAlignmentAccepted, userIdentifier);
    }

}
