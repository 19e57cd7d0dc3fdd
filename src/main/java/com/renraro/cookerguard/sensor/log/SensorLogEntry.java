/*
 * Holds one sensor log event and ties its identity to SensorLogEntryKey: two entries are equal
 * when timestamp and event id match, whatever their title or user. Entries come from the sensor
 * through Create with an int timestamp, from app code with a Date or epoch milliseconds, or back
 * from a Parcel. The parcel form carries the timestamp, the event id and an optional user
 * identifier, so writeToParcel and fromParcel must keep the same field order.
 */
package com.renraro.cookerguard.sensor.log;

import android.os.Parcel;
import android.os.Parcelable;

import com.renraro.cookerguard.sensor.UserIdentifier;
import com.renraro.cookerguard.util.ParcelableUtil;
import com.renraro.cookerguard.util.TimestampUtil;

import java.util.Date;

public class SensorLogEntry implements ISensorLogEntry {
	private Date timestampUTC;
	public Date getTimestampUTC() {
		return timestampUTC;
	}
	private int logEventId;
	public int getLogEventId() {
		return logEventId;
	}
	private String logTitle;
	public String getLogTitle() {
		return logTitle;
	}
	private UserIdentifier userIdentifier;
	public UserIdentifier getUserIdentifier() {
		return userIdentifier;
	}
	public boolean isUserIdentifierSet() {
		return null != userIdentifier;
	}

	public SensorLogEntryKey getKey() {
		return SensorLogEntryKey.FromLogEntry(this);
	}

    /**
     * Only this constructor fills logTitle. It maps event ids 1 to 16 to text and any other id,
     * including 0, to "Unkown". Here userIdentifier stays null, while entries built by the other
     * constructor, including those read from a Parcel, have a null logTitle.
     */
    protected SensorLogEntry(int logId, Date sensorTimeStampInUtc, int sensorEvent) {
        timestampUTC = sensorTimeStampInUtc;
        logEventId = sensorEvent;
        String logTitle;
        switch (sensorEvent) {
            case 1:
                logTitle = "ERROR MOVED";
                break;
            case 2:
                logTitle = "ERROR NO CONNECT";
                break;
            case 3:
                logTitle = "LOW BATTERYWARNING";
                break;
            case 4:
                logTitle = "LOW BATTERYSHUTDOWN";
                break;
            case 5:
                logTitle = "NEW BATTERIES";
                break;
            case 6:
                logTitle = "NO ALIGN";
                break;
            case 7:
                logTitle = "OVER HEAT";
                break;
            case 8:
                logTitle = "HEAT WARNING";
                break;
            case 9:
                logTitle = "Config Menu Entered";
                break;
            case 10:
                logTitle = "Config Menu Left";
                break;
            case 11:
                logTitle = "BT TIMEOUT";
                break;
            case 12:
                logTitle = "HARD FAULT";
                break;
            case 13:
                logTitle = "ACCEPTED";
                break;
            case 14:
                logTitle = "NOT ACCEPTED";
                break;
            case 15:
                logTitle = "PIR TIMEOUT";
                break;
            case 16:
                logTitle = "STOVE TIMEOUT";
                break;
            default:
                logTitle = "Unkown";
                break;
        }
        this.logTitle = logTitle;
    }
	
	protected SensorLogEntry(Date timestampUTC, byte eventId, UserIdentifier userIdentifier) {
		this.timestampUTC = timestampUTC;
		this.logEventId = eventId;
		this.userIdentifier = userIdentifier;
	}
	/**
	 * The byte is sign-extended when widened to int, so a byte of 0x80 or above arrives as a
	 * negative id and gets the "Unkown" title.
	 */
	public static SensorLogEntry Create(int logId, int sensorTimestamp, byte eventId) {
        // The sensor's int timestamp is turned into epoch milliseconds by TimestampUtil before it
        // is wrapped in a Date.
        Date timestampDate = new Date(TimestampUtil.convertFrom2000SecondTimestampTo1970MillisecondTimestamp(sensorTimestamp));
        return new SensorLogEntry(logId, timestampDate, eventId);
	}
	public static SensorLogEntry Create(Date timestampUTC, byte eventId, UserIdentifier userIdentifier) {
		return new SensorLogEntry(timestampUTC, eventId, userIdentifier);
	}
	public static SensorLogEntry Create(long timestampMillisecondsSinceEpochUTC, byte eventId, UserIdentifier userIdentifier) {
		return Create(new Date(timestampMillisecondsSinceEpochUTC), eventId, userIdentifier);
	}
	
	@Override
	public boolean equals(Object obj) {
		if(this == obj)
			return true;
		
		// Accepts any ISensorLogEntry implementation, so the comparison goes through the key
		// rather than through this class's fields.
		if(!(obj instanceof ISensorLogEntry)) {
			return false;
		}
		
		ISensorLogEntry other = (ISensorLogEntry)obj;
		return hasEqualKey(other);
	}
	private boolean hasEqualKey(ISensorLogEntry other) {
		// Title and user identifier take no part, so two entries that differ only in those are
		// equal and hash alike.
		return this.getKey().equals(other.getKey());		
	}
	@Override
	public int hashCode() {
		return getKey().hashCode();
	}

    // parcelable
    @Override
    public void writeToParcel(Parcel p, int flags) {
        // Only the low byte of the event id is written, matching the byte it is read back as.
        p.writeLong(getTimestampUTC().getTime());
        p.writeByte((byte) getLogEventId());

        // A flag byte comes before the optional user identifier so the reader knows whether to
        // expect it.
        p.writeByte(ParcelableUtil.BoolToByte(isUserIdentifierSet()));
        if (isUserIdentifierSet())
            p.writeParcelable(getUserIdentifier(), flags);
    }

    // must be public for CREATOR
    @SuppressWarnings("hiding")
    public static final Parcelable.Creator<ISensorLogEntry> CREATOR
            = new Parcelable.Creator<ISensorLogEntry>() {
        // The creator is typed for the interface, so SensorLogSegment can read lists of
        // ISensorLogEntry with it, while every object it builds is a SensorLogEntry.
        @Override
        public SensorLogEntry createFromParcel(Parcel source) {
            return fromParcel(source);
        }

        @Override
        public SensorLogEntry[] newArray(int size) {
            return new SensorLogEntry[size];
        }
    };

    /**
     * Reads in exactly the order writeToParcel wrote; changing one side without the other misreads
     * every later field.
     */
    private static SensorLogEntry fromParcel(Parcel p) {
        Date timestampUTC = new Date(p.readLong());
        byte logEventId = p.readByte();

        boolean isUserIdentifierSet = ParcelableUtil.ByteToBool(p.readByte());
        UserIdentifier userIdentifier = null;
        if (isUserIdentifierSet) {
            userIdentifier = p.readParcelable(UserIdentifier.class.getClassLoader());
        }
        return new SensorLogEntry(timestampUTC, logEventId, userIdentifier);
    }

    @Override
    public int describeContents() {
        return 0;
    }

}
