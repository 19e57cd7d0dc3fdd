/*
 * Builds and carries an identifier for the device owner: a user level byte, a type byte, and an id
 * string that holds a phone number, an IMEI, or nothing. getIdentifier creates it once through
 * generateIdentifier from TelephonyManager data and keeps it in a static cache, so later calls
 * return the same object. generateIdentifier tries the line-1 number first, falls back to the
 * device id, and cuts the result to at most 13 UTF-8 bytes. Instances move either as two header
 * bytes plus raw UTF-8 text through writeToStream/readFromStream, or through a Parcel that writes
 * and reads the fields in the same order.
 */
package com.renraro.cookerguard.sensor;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.renraro.cookerguard.util.IOUtil;
import com.renraro.cookerguard.util.UserLevel;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;

/**
 * Class to identify the user and/or the device.
 */
public class UserIdentifier implements Parcelable {

    private static final String TAG = UserIdentifier.class.getSimpleName();
    /**
     * UTF-8 serves both for the stream text and for measuring encoded length during truncation, so
     * the 13-unit limit counts UTF-8 bytes.
     */
    private static final Charset mEncoding = Charset.forName("UTF-8");
    /**
     * Set on the first getIdentifier call and assigned nowhere else, so the first Context's
     * telephony data decides the identifier for the rest of the process.
     */
    private static UserIdentifier cachedIdentifier;

    protected static Charset getEncoding() {
        return mEncoding;
    }

    public byte getUserLevel() {
        return userLevel;
    }

    public byte getType() {
        return type;
    }

    public String getIdString() {
        return idString;
    }

    public static class UserIdentifierType {
        public static final byte NONE = 0;
        public static final byte PHONE_NO = 1;
        public static final byte IMEI = 2;

        public static String getToStringValue(byte unencryptedDataType) {
            switch (unencryptedDataType) {
                case NONE:
                    return "NONE";
                case PHONE_NO:
                    return "PHONE_NO";
                case IMEI:
                    return "IMEI";
                default:
                    // Any other code lands here; a byte prints as signed decimal, so (byte) 0xFF
                    // gives "UNKNOWN(-1)".
                    return "UNKNOWN(" + unencryptedDataType + ")";
            }
        }
    }

    /**
     * Written and read as the first byte in both the stream format and the Parcel format.
     */
    private byte userLevel;
    /**
     * Second byte in both formats; readFromStream checks it against NONE to decide whether any
     * text follows.
     */
    private byte type;
    /**
     * Empty for NONE; generateIdentifier keeps it to at most 13 UTF-8 bytes, but readFromStream
     * and the Parcel path store whatever text they receive without truncating it.
     */
    private String idString;

    /**
     * Constructs the instance.
     *
     * @param userLevel User level.
     * @param type      Identifier type (IMEI or PhoneNo).
     * @param idString  The identification string (empty if none available).
     */
    private UserIdentifier(byte userLevel, byte type, String idString) {
        this.userLevel = userLevel;
        this.type = type;
        this.idString = idString;
    }

    /**
     * Returns a readable string representation of this instance.
     */
    public String toString() {
        return "[UserLevel: " + UserLevel.getToStringValue(getUserLevel()) +
                "; Type: " + UserIdentifierType.getToStringValue(getType()) +
                "; IdString: '" +
                getIdString() +
                "']";
    }

    /**
     * Write identifier to stream (in binary format).
     *
     * @param stream Data output stream.
     */
    public void writeToStream(DataOutputStream stream) throws IOException {
        // Write user level
        stream.writeByte(getUserLevel());

        // Write type
        stream.writeByte(getType());

        // Write idString (UTF-8 encoding)
        OutputStreamWriter writer = new OutputStreamWriter(stream, mEncoding);
        // The text goes out with no length prefix or terminator, so it runs straight into whatever
        // the caller writes next; for a NONE identifier the string is empty and nothing follows
        // the two header bytes.
        writer.write(getIdString());
        // Flushing pushes the writer's buffered, encoded bytes into the DataOutputStream; the
        // writer is not closed because closing it would also close the caller's stream.
        writer.flush();
    }

    /**
     * Reads identifier from stream.
     *
     * @param stream Data input stream.
     * @return The identifier read, null if no data in stream.
     */
    public static UserIdentifier readFromStream(DataInputStream stream) throws IOException {
        UserIdentifier identifier = null;

        // An empty stream, judged by available(), yields null instead of an exception; a stream
        // holding a single byte makes the second readByte throw EOFException.
        if (stream.available() > 0) {
            // Read user level.
            byte userLevel = stream.readByte();

            // Read type
            byte type = stream.readByte();

            // Read idString
            String idString = "";
            // Mirrors writeToStream, which emits no text bytes for a NONE identifier, so nothing
            // is read after the header in that case.
            if (type != UserIdentifierType.NONE) {
                idString = IOUtil.toString(stream, mEncoding.name());
            }
            identifier = new UserIdentifier(userLevel, type, idString);
        }

        return identifier;
    }

    /**
     * Returns the identifier object (generating it if necessary).
     */
    public static UserIdentifier getIdentifier(Context context) {
        // Only the context passed on the first call is used; later calls ignore their argument and
        // return the cached object.
        if (cachedIdentifier == null) {
            cachedIdentifier = generateIdentifier(context);
        }
        return cachedIdentifier;
    }

    /**
     * Generate the identifier object.
     */
    private static UserIdentifier generateIdentifier(Context context) {

        // The level is captured at generation time, and because the result is cached, later
        // changes to the current level do not reach this identifier.
        byte userLevel = UserLevel.GetCurrent();
        // Both locals are assigned on every branch below because Java needs them definitely
        // assigned at the final createIdentifier call, even though that call only runs when
        // dataValidated is true.
        byte parsedDataType;
        String parsedIdString;

        // Try to get phone no.
        boolean dataValidated = false;
        // getSystemService may return null; that case skips both lookups and ends in a NONE
        // identifier.
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            String phoneNo = telephonyManager.getLine1Number();
            // Null and empty numbers are logged separately, but both leave type NONE and an empty
            // string so the IMEI fallback can run.
            if (phoneNo != null) {
                if (!TextUtils.isEmpty(phoneNo)) {
                    parsedDataType = UserIdentifierType.PHONE_NO;
                    parsedIdString = phoneNo;
                    dataValidated = true;
                } else {
                    Log.d(TAG, "generateIdentifier - PhoneNo not available (empty string)");
                    parsedIdString = "";
                    parsedDataType = UserIdentifierType.NONE;
                }
            } else {
                Log.d(TAG, "generateIdentifier - PhoneNo not available (null)");
                parsedIdString = "";
                parsedDataType = UserIdentifierType.NONE;
            }

            // As fallback, try to get IMEI.
            if (!dataValidated) {
                // Only tried when no phone number was found; if it also fails, the NONE and empty
                // values set above stay in place.
                String IMEI = telephonyManager.getDeviceId();
                if (IMEI != null) {
                    if (!TextUtils.isEmpty(IMEI)) {
                        parsedDataType = UserIdentifierType.IMEI;
                        parsedIdString = IMEI;
                        dataValidated = true;
                    } else {
                        Log.d(TAG, "generateIdentifier - IMEI not available (empty string)");
                    }
                } else {
                    Log.d(TAG, "generateIdentifier - IMEI not available (null)");
                }
            }
        } else {
            parsedDataType = UserIdentifierType.NONE;
            parsedIdString = "";
        }

        // Data failed to validate.
        if (!dataValidated) {
            // Covers a missing TelephonyManager and the case where both lookups failed; the id
            // string is then empty.
            return createNoneIdentifier(userLevel);
        }

        // The IMEI is cut from the front so its last 13 characters remain, while a phone number
        // keeps its first 13; a 15-character IMEI therefore loses its first two characters.
        return createIdentifier(userLevel, parsedDataType, truncateToEncodedMaxLength(parsedIdString, mEncoding, parsedDataType == UserIdentifierType.IMEI));
    }

    // Constructs an identifier of the given type and identifier String.
    private static UserIdentifier createIdentifier(byte userLevel, byte type, String idString) {
        return new UserIdentifier(userLevel, type, idString);
    }

    // Constructs an empty identifier.
    private static UserIdentifier createNoneIdentifier(byte userLevel) {
        return new UserIdentifier(userLevel, UserIdentifierType.NONE, "");
    }

    // Truncates an idString that exceeds that maximum encoded string length.
    private static final int MAX_IDENTIFIER_STRING_LENGTH = 13;

    /**
     * Trims in two passes: first to 13 characters from the chosen end, then one character at a
     * time until the UTF-8 byte count is at most 13. Example: 13 characters including one two-byte
     * character encode to 14 bytes, so one more character is dropped; if that character is
     * single-byte, the result is 12 characters and 13 bytes.
     */
    private static String truncateToEncodedMaxLength(String idString, Charset encoding, boolean fromEnd) {
        String result;

        // Truncate unencoded Str length to max.
        if (idString.length() > MAX_IDENTIFIER_STRING_LENGTH) {
            if (fromEnd) {
                result = idString.substring(idString.length() - MAX_IDENTIFIER_STRING_LENGTH, idString.length());
            } else {
                result = idString.substring(0, MAX_IDENTIFIER_STRING_LENGTH);
            }
        } else {
            result = idString;
        }

        // Truncate encoded Str length to max.
        while (getEncodedLength(result, encoding) > MAX_IDENTIFIER_STRING_LENGTH) {
            if (fromEnd) {
                // Dropping from the front keeps the tail, matching how the first pass treats
                // IMEIs.
                result = result.substring(1, result.length());
            } else {
                result = result.substring(0, result.length() - 1);
            }
        }

        // Logs only when something was actually cut off.
        if (!result.equals(idString)) {
            Log.i(TAG, "Truncated identifier string from: '" + idString + "' to: '" + result + "'.");
        }

        return result;
    }

    private static int getEncodedLength(String idString, Charset encoding) {
        // Counts bytes, not chars, by encoding the whole string; the truncation loop calls it once
        // per pass.
        return idString.getBytes(encoding).length;
    }

    @Override
    public int describeContents() {
        // 0 means the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match fromParcel exactly: level byte, type byte, then id string.
        dest.writeByte(getUserLevel());
        dest.writeByte(getType());
        dest.writeString(getIdString());
    }

    /**
     * Parcelable needs this public static CREATOR field so the framework can rebuild instances
     * from a Parcel.
     */
    public static final Parcelable.Creator<UserIdentifier> CREATOR
            = new Parcelable.Creator<UserIdentifier>() {
        public UserIdentifier createFromParcel(Parcel in) {
            return fromParcel(in);
        }

        public UserIdentifier[] newArray(int size) {
            // Returns an array of nulls sized for the Parcel framework to fill.
            return new UserIdentifier[size];
        }
    };

    private static UserIdentifier fromParcel(Parcel input) {
        // Reads the three fields in the same order writeToParcel wrote them.
        byte userLevel = input.readByte();
        byte type = input.readByte();
        String idString = input.readString();
        return new UserIdentifier(userLevel, type, idString);
    }
}
