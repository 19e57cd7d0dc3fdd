package com.renraro.cookerguard.sensor.comm;

import android.bluetooth.le.ScanFilter;
import android.os.Build;
import android.os.ParcelUuid;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

/**
 * Utility class.
 * <p/>
 */
public class CommUtil {

    private static final String TAG = CommUtil.class.getSimpleName();

    /**
     * Returned as is by getScanFilterServiceUUIDs, so a caller that changes an element changes the
     * filter for every later scan.
     */
    private static final UUID[] scanFilterServiceUUIDs = new UUID[]{
            NordicGATTServiceUUID.RX
    };

    public static UUID[] getScanFilterServiceUUIDs() {
        return scanFilterServiceUUIDs;
    }

    public static List<ScanFilter> getScanFilters() {
        // ScanFilter exists only from API 21. Callers on older versions get null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            List<ScanFilter> scanFilters = new ArrayList<>(scanFilterServiceUUIDs.length);
            // The builder is reused. Each setServiceUuid replaces the previous UUID, so every
            // filter holds exactly one UUID.
            ScanFilter.Builder builder = new ScanFilter.Builder();
            for (UUID uuid : scanFilterServiceUUIDs) {
                builder.setServiceUuid(new ParcelUuid(uuid));
                scanFilters.add(builder.build());
            }
            return scanFilters;
        } else {
            return null;
        }
    }

    /**
     * Walks advertising data as a run of fields: a length byte b, then a type byte and b-1 data
     * bytes. Scanning stops at a zero length, at a length running past the array, or when fewer
     * than three bytes remain.
     */
    public static List<UUID> parseUUIDs(final byte[] advertisedData) {
        List<UUID> uuids = new ArrayList<>();

        int offset = 0;
        int b;
        byte type;
        while (offset < (advertisedData.length - 2)) {
            b = advertisedData[offset++] & 0xFF;
            if (b == 0x00)
                break;

            // Stop if the field length exceeds the remaining data.
            if (b > advertisedData.length - offset)
                break;

            type = advertisedData[offset++];
            switch (type) {
                case 0x02: // Partial list of 16-bit UUIDs
                case 0x03: // Complete list of 16-bit UUIDs
                    // b still counts the type byte, so pairs are read while data bytes remain. The
                    // low byte comes first: 0x0D, 0x18 gives
                    // "0000180d-0000-1000-8000-00805f9b34fb".
                    while (b > 1) {
                        int uuid16 = advertisedData[offset++] & 0xFF;
                        uuid16 += ((advertisedData[offset++] & 0xFF) << 8);
                        b -= 2;
                        uuids.add(UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", uuid16)));
                    }
                    break;
                case 0x06:// Partial list of 128-bit UUIDs
                case 0x07:// Complete list of 128-bit UUIDs
                    // Loop through the advertised 128-bit UUID's.
                    while (b >= 16) {
                        // The offset++ plus 15 in finally advances 16 bytes per UUID. The finally
                        // block also runs after the caught exception, so the loop still ends.
                        try {
                            // Wrap the advertised bits and order them.
                            ByteBuffer buffer = ByteBuffer.wrap(advertisedData, offset++, 16).order(
                                    ByteOrder.LITTLE_ENDIAN);
                            long mostSignificantBit = buffer.getLong();
                            long leastSignificantBit = buffer.getLong();
                            uuids.add(new UUID(leastSignificantBit,
                                    mostSignificantBit));
                        } catch (IndexOutOfBoundsException e) {
                            // Defensive programming.
                            Log.e(TAG, "paseUUIDs: ", e);
                            continue;
                        } finally {
                            // Move the offset to read the next uuid.
                            offset += 15;
                            b -= 16;
                        }
                    }
                    break;
                default:
                    // Skips the data bytes of field types that are not parsed.
                    offset += (b - 1);
                    break;
            }
        }

        return uuids;
    }

    /**
     * Manually filter the advertised UUIDs list against the specified UUID list.
     */
    public static boolean filterManually(List<UUID> advertisedUUIDs, List<UUID> uuids) {

        // A null or empty required list matches any advertisement, even a null one.
        if (uuids != null && !uuids.isEmpty()) {
            if (advertisedUUIDs == null)
                return false;
            else if (advertisedUUIDs.isEmpty())
                return false;
            for (UUID uuid : uuids) {
                if (!advertisedUUIDs.contains(uuid)) {
                    return false;
                }
            }
        }
        // Advertised UUIDs list contains all the specified UUIDs
        return true;
    }

    /**
     * Converts the ParcelUuid list and applies filterManually. A null advertised list stays null.
     */
    public static boolean filterManuallyParcelUuid(List<ParcelUuid> advertisedUUIDs, List<UUID> uuids) {
        List<UUID> convertedAdvertisedUuids = null;
        if (advertisedUUIDs != null) {
            convertedAdvertisedUuids = new ArrayList<>(advertisedUUIDs.size());
            for (ParcelUuid uuid : advertisedUUIDs) {
                convertedAdvertisedUuids.add(uuid.getUuid());
            }
        }
        return filterManually(convertedAdvertisedUuids, uuids);
    }

    /**
     * Calculate check sum (placed at last index) using XOR of all bytes except first and last of the data.
     * Note: The last index of the data is where the check sum is stored.
     *
     * @param data Data where the last index is the check sum destination.
     */
    public static void calculateAndAppendCheckSum(byte[] data) {
        int checkSum = 0;
        // Byte 0 (STX) and the last byte (checksum slot) are left out. For example, {STX, 0x01,
        // 0x02, 0x05, ?} gets checksum 0x06. An empty array throws.
        for (int i = 1; i < data.length - 1; i++) {
            checkSum ^= data[i];
        }

        // Append check sum.
        data[data.length - 1] = (byte) checkSum;
    }

    /**
     * Returns a package byte array.
     *
     * @param stx         Start symbol.
     * @param packageType Type of package.
     * @param pkgData     Package data.
     */
    public static byte[] generatePackageData(byte stx, byte packageType, byte[] pkgData) {
        // The length passes through a byte. Payloads of 128 to 255 bytes give a negative size and
        // the allocation throws; longer payloads wrap around.
        byte len = (byte) pkgData.length;
        // A 2-byte payload gives a 6-byte package. The checksum covers LEN, type and data.
        byte[] data = new byte[3 + len + 1]; // STX, LEN, MSGTYPE, DATA(LEN), CHKS.
        data[0] = stx;
        data[1] = len;
        data[2] = packageType;

        // Append package.
        System.arraycopy(pkgData, 0, data, 3, len);

        // Calculate and append checksum.
        calculateAndAppendCheckSum(data);

        return data;
    }

    /**
     * Translate the single byte to a hexadecimal value, and return a String with a preceding "0x" value.
     *
     * @param b Byte to translate.
     * @return A String representation (preceding "0x" included).
     */
    public static String toHexString(byte b) {
        // Byte arguments are formatted as unsigned, so (byte) -1 prints "0xFF".
        return String.format("0x%02X", b);
    }

    /**
     * Translates the entire data byte array to hexadecimal values, each with a preceding "0x".
     *
     * @param data Byte array to translate.
     * @return A String representation of all the bytes in the byte array enclosed in '[' and ']', "[]" if byte array is empty.
     */
    public static String toHexString(byte[] data) {
        return toHexString(data, data.length);
    }

    /**
     * Translates the amount of data byte array to hexadecimal values, each with a preceding "0x".
     *
     * @param data    Byte array to translate.
     * @param maxSize Max number of bytes to translate.
     * @return A String representation of the translated bytes enclosed in '[' and ']', "[]" if byte array is empty.
     */
    public static String toHexString(byte[] data, int maxSize) {
        StringBuilder s = new StringBuilder();
        s.append("[");
        // A maxSize above the array length is clipped. Zero or a negative value gives "[]".
        int size = Math.min(data.length, maxSize);
        for (int i = 0; i < size; i++) {
            if (i > 0)
                s.append(";");
            s.append(toHexString(data[i]));
        }
        s.append("]");
        return s.toString();
    }

    /**
     * Returns a string with all the integer values and a preceding '[' and ending ']'
     *
     * @param numbers A list of integer values.
     * @return A String representation of all the integer values.
     */
    public static String toDecString(Collection<Integer> numbers) {
        StringBuilder s = new StringBuilder();
        s.append("[");
        boolean first = true;
        // Null elements print as "null".
        for (Integer i : numbers) {
            if (first)
                first = false;
            else
                s.append(";");
            s.append(i);
        }
        s.append("]");
        return s.toString();
    }


}
