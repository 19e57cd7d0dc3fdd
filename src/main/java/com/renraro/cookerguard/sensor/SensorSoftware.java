/*
 * Represents a sensor software version as a pair of major and minor integers, ordered by major and
 * then minor, and parcelled as two ints. The VERSION_CODE constants are the versions
 * SensorSettingDef uses to bound when each setting is available.
 */
package com.renraro.cookerguard.sensor;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

public class SensorSoftware implements Comparable<SensorSoftware>, Parcelable{
    /**
     * Shared instances. Compare them with compareTo or equals rather than ==, since a version read
     * from a parcel is a new object.
     */
    public static class VERSION_CODE {
        public static final SensorSoftware V1_4 = new SensorSoftware(1,4);
        public static final SensorSoftware V1_22 = new SensorSoftware(1,22);
        public static final SensorSoftware V2_0 = new SensorSoftware(2,0);
        public static final SensorSoftware V2_1 = new SensorSoftware(2,1);
        public static final SensorSoftware V2_53 = new SensorSoftware(2,53);
    }

    private int major;

    public int getMajor() {
        return major;
    }

    private int minor;

    public int getMinor() {
        return minor;
    }

    public SensorSoftware(int major, int minor) {
        this.major = major;
        this.minor = minor;
    }

    public String toString() {
        // Prints, for example, "1.22" or "2.0", with no padding on the minor.
        return String.format("%d.%d", getMajor(), getMinor());
    }

    @Override
    public int compareTo(@NonNull SensorSoftware other) {
        // Compares numerically, so 1.4 sorts before 1.22: the majors tie, and 4 < 22 gives -1.
        int firstCompareValue = compareInt(getMajor(), other.getMajor());
        if (firstCompareValue != 0) {
            return firstCompareValue;
        } else {
            return compareInt(getMinor(), other.getMinor());
        }
    }

    @Override
    public boolean equals(Object other) {
        if (other == null)
            return false;
        // Uses getClass rather than instanceof, so an instance of a subclass never equals a plain
        // SensorSoftware.
        if (other.getClass() != this.getClass())
            return false;
        SensorSoftware otherVersion = (SensorSoftware) other;
        return getMajor() == otherVersion.getMajor() && getMinor() == otherVersion.getMinor();
    }

    @Override
    public int hashCode() {
        // Equal versions always give equal hashes. 1.2 and 2.1 also share one (1^2 = 2^1 = 3),
        // which equals still tells apart.
        return getMajor() ^ getMinor();
    }

    private static int compareInt(int number1, int number2) {
        // Returns only -1, 0 or 1.
        return number1 < number2 ? -1 : number1 == number2 ? 0 : 1;
    }

    //----------------------
    //-     Parcelable     -
    //----------------------
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Major is written first, and fromParcel reads the two ints back in the same order.
        out.writeInt(getMajor());
        out.writeInt(getMinor());
    }

    public static final Creator<SensorSoftware> CREATOR = new Creator<SensorSoftware>() {
        @Override
        public SensorSoftware createFromParcel(Parcel in) {
            return SensorSoftware.fromParcel(in);
        }

        @Override
        public SensorSoftware[] newArray(int size) {
            return new SensorSoftware[size];
        }
    };

    private static SensorSoftware fromParcel(Parcel in) {
        int major = in.readInt();
        int minor = in.readInt();
        return new SensorSoftware(major, minor);
    }
}
