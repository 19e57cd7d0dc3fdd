/*
 * Sorted, parcelable batch of sensor log entries. Construction copies the given collection into a
 * new list and sorts it with SensorLogEntryComparator, so input order does not matter and later
 * changes to the source do not reach the segment. Duplicates are kept. Parcelling writes the list
 * through each entry's own writeToParcel and reads it back through SensorLogEntry.CREATOR, then
 * sorts again.
 */
package com.renraro.cookerguard.sensor.log;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class SensorLogSegment implements Parcelable {
	private List<ISensorLogEntry> sensorLogEntryList;
	/**
	 * Returns the internal list, so edits by the caller alter the segment and can break its sort
	 * order.
	 */
	public List<ISensorLogEntry> getSensorLogList() {
		return sensorLogEntryList;
	}

	protected SensorLogSegment(Collection<ISensorLogEntry> sensorLogEntryCollection)
	{
		ArrayList<ISensorLogEntry> sensorLogEntryList = new ArrayList<>(sensorLogEntryCollection);
		Collections.sort(sensorLogEntryList, new SensorLogEntryComparator());
		this.sensorLogEntryList = sensorLogEntryList;
	}
	public static SensorLogSegment Create(Collection<ISensorLogEntry> sensorLogEntryCollection) {
		return new SensorLogSegment(sensorLogEntryCollection);
	}

	// parcelable
	@Override
	public void writeToParcel(Parcel p, int flags) {
		p.writeTypedList(getSensorLogList());
	}
	
	// must be public for CREATOR
  	@SuppressWarnings("hiding")
	public static final Parcelable.Creator<SensorLogSegment> CREATOR
										= new Parcelable.Creator<SensorLogSegment>() {
        public SensorLogSegment createFromParcel(Parcel source) {
        	return fromParcel(source);
        }

        public SensorLogSegment[] newArray(int size) {
            return new SensorLogSegment[size];
        }
    };
    private static SensorLogSegment fromParcel(Parcel p) {
    	// Every entry read back is a SensorLogEntry, whatever implementation was written.
    	List<ISensorLogEntry> sensorLogList = p.createTypedArrayList(SensorLogEntry.CREATOR);
    	
    	return new SensorLogSegment(sensorLogList); 
    }
	@Override
	public int describeContents() {
		return 0;
	}

}
