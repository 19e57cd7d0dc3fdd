/*
 * A major.minor firmware version as an immutable value: versions sort by major number, then by
 * minor number, and equality and hashing use the same two fields. It can be sent through a Parcel
 * as two ints, and named constants give the known releases.
 */
package com.renraro.cookerguard.sensor;

import android.os.Parcel;
import android.os.Parcelable;

public class SoftwareVersion implements Comparable<SoftwareVersion>, Parcelable {
    
    public static class VERSION {
    	public static final SoftwareVersion V1_22    = new SoftwareVersion(1, 22);
    	public static final SoftwareVersion V2_0     = new SoftwareVersion(2, 0);
    	public static final SoftwareVersion V2_1     = new SoftwareVersion(2, 1);
    	/**
    	 * Both parts are Integer.MAX_VALUE, so UNKNOWN sorts above every real version.
    	 */
    	public static final SoftwareVersion UNKNOWN  = new SoftwareVersion(Integer.MAX_VALUE, Integer.MAX_VALUE);
    }
    

	public static final Creator<SoftwareVersion> CREATOR = new Creator<SoftwareVersion>() {
		public SoftwareVersion createFromParcel(Parcel source) {
			return SoftwareVersion.fromParcel(source);
		}

		public SoftwareVersion[] newArray(int size) {
			return new SoftwareVersion[size];
		}
	};
	
	public int getMajor() {
		return m_major;
	}

	public int getMinor() {
		return m_minor;
	}
	
	
	public SoftwareVersion(int major, int minor) {
		m_major = major;
		m_minor = minor;
	}
	
	@Override
	public String toString() {
		// The minor part is not zero-padded, so (1, 22) prints as "1.22" and (2, 0) as "2.0".
		return String.format("%d.%d", getMajor(), getMinor());
	}

	/**
	 * Majors decide first, so 1.22 is below 2.0 even though 22 > 0. The minor is only checked when
	 * the majors match. The result is always -1, 0 or +1.
	 */
	public int compareTo(SoftwareVersion another) {
		int compare;
		
		compare = compareInt(getMajor(), another.getMajor());
		if ( compare != 0 )
			return compare < 0 ? -1 : +1;
				
		compare = compareInt(getMinor(), another.getMinor());
		if ( compare != 0 )
			return compare < 0 ? -1 : +1;
		
		return 0;

	}
	
	@Override
    public boolean equals(Object o) {
		
		if (o == null)
			return false;				// Nothing to compare to
		
		// This compares exact classes, so an instance of a subclass never equals a plain
		// SoftwareVersion.
		if (o.getClass() != this.getClass())
			return false;
		
		// At this point, o cannot be null and must be a SoftwareVersion
		final SoftwareVersion that = (SoftwareVersion) o;
		
		if (this.getMajor() != that.getMajor())
			return false;
		
		if (this.getMinor() != that.getMinor())
			return false;
		
		return true;					// this must be equal to that
    }
	
	@Override
	public int hashCode() {
		
		int hashCode;
		
		// XOR keeps equal versions on equal hashes, but swapped parts collide: 2.1 and 1.2 both
		// hash to 3.
		hashCode = m_major;
		hashCode ^= m_minor;
		
		return hashCode;
	}
	
	private static int compareInt(int lhs, int rhs) {
		if (lhs < rhs)
			return -1;
		
		if (lhs == rhs)
			return 0;
		
		return +1;
	}
	
	
	private int m_major;
	private int m_minor;

	
	// Parcelable methods
	
	
	public int describeContents() {
		return 0;
	}
	
	/**
	 * Major is written before minor, and fromParcel reads them in that same order.
	 */
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.getMajor());
		dest.writeInt(this.getMinor());
	}
	
	private static SoftwareVersion fromParcel(Parcel source) {
		int major = source.readInt();
		int minor = source.readInt();
		
		return new SoftwareVersion(major, minor);
	}	
}
