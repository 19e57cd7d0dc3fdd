/*
 * Optional start and end bounds of a time range, where a null bound leaves that side open. The
 * constructor rejects an end before the start, and fromParcel goes back through the constructor,
 * so the rule also holds for parcelled windows. equals, hashCode and the parcel form all treat an
 * unset bound as state of its own, distinct from any date.
 */
package com.renraro.cookerguard.sensor.log;

import android.os.Parcel;
import android.os.Parcelable;

import com.renraro.cookerguard.util.ParcelableUtil;

import java.util.Date;

public final class TimeWindow implements Parcelable {
	private Date startCutoff;
	public Date getStartCutoff() {
		return startCutoff;
	}
	public boolean getStartCutoffSet() {
		return null != getStartCutoff();
	}
	private Date endCutoff;
	public Date getEndCutoff() {
		return endCutoff;
	}
	public boolean getEndCutoffSet() {
		return null != getEndCutoff();
	}
	
	/**
	 * Either bound may be null, and an equal start and end is allowed. For example, start 10:00
	 * with end 09:59 throws IllegalArgumentException, while end 10:00 passes.
	 */
	public TimeWindow(Date startCutoff, Date endCutoff)
	throws  IllegalArgumentException {
		if(null != startCutoff && null != endCutoff) {
			if(endCutoff.before(startCutoff))
				throw new IllegalArgumentException("Specified endCutoff is before specified startCutoff!");
		}
		this.startCutoff = startCutoff;
		this.endCutoff = endCutoff;
	}
	
	@Override
	public boolean equals(Object obj) {
		if(this == obj)
			return true;
		if(!(obj instanceof TimeWindow))
			return false;

		TimeWindow other = (TimeWindow)obj;
		return hasEqualState(other);
	}
	private boolean hasEqualState(TimeWindow other) {
		// An unset bound matches only an unset bound, so a window open at the start never equals
		// one that has a start date.
		return (this.getStartCutoffSet() ?
			this.getStartCutoff().equals(other.getStartCutoff()) : !other.getStartCutoffSet())
		&& (this.getEndCutoffSet() ? this.getEndCutoff().equals(other.getEndCutoff()) : !other.getEndCutoffSet());
	}
	@Override
	public int hashCode() {
		// Unset bounds add nothing to the hash, and a window whose start and end are the same date
		// hashes to 0, since x ^ x is 0.
		int hash = 0;
		if(this.getStartCutoffSet())
			hash ^= this.getStartCutoff().hashCode();
		if(this.getEndCutoffSet())
			hash ^= this.getEndCutoff().hashCode();
		return hash;
	}
	// parcelable
	@Override
	public void writeToParcel(Parcel p, int flags) {
		// Both flags are written before any long, so the reader knows how many longs follow, from
		// zero to two.
		p.writeByte(ParcelableUtil.BoolToByte(getStartCutoffSet()));
		p.writeByte(ParcelableUtil.BoolToByte(getEndCutoffSet()));
		
		if(getStartCutoffSet())
			p.writeLong(getStartCutoff().getTime());
		if(getEndCutoffSet())
			p.writeLong(getEndCutoff().getTime());
	}

	// must be public for CREATOR
  	@SuppressWarnings("hiding")
	public static final Parcelable.Creator<TimeWindow> CREATOR
										= new Parcelable.Creator<TimeWindow>() {
        public TimeWindow createFromParcel(Parcel source) {
        	return fromParcel(source);
        }

        public TimeWindow[] newArray(int size) {
            return new TimeWindow[size];
        }
    };
    private static TimeWindow fromParcel(Parcel p) {
    	boolean startCutoffSet = ParcelableUtil.ByteToBool(p.readByte());
    	boolean endCutoffSet = ParcelableUtil.ByteToBool(p.readByte());
    	
    	// Start must be read before end, because writeToParcel wrote them in that order.
    	Date startCutoff = startCutoffSet ? new Date(p.readLong()) : null;
    	Date endCutoff = endCutoffSet ? new Date(p.readLong()) : null;
    	return new TimeWindow(startCutoff, endCutoff);
    }
	@Override
	public int describeContents() {
		return 0;
	}
}
