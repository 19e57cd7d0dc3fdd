/*
 * Value pair of a timestamp and a byte event id, which SensorLogEntry uses for equals and
 * hashCode.
 */
package com.renraro.cookerguard.sensor.log;

import java.util.Date;

public final class SensorLogEntryKey {
	private Date timestampUTC;
	public Date getTimestampUTC() {
		return timestampUTC;
	}
	private byte logEventId;
	public byte getLogEventId() {
		return logEventId;
	}
		
	protected SensorLogEntryKey(Date timestampUTC, byte logEventId) {
		this.timestampUTC = timestampUTC;
		this.logEventId = logEventId;
	}
	
	public static SensorLogEntryKey FromLogEntry(ISensorLogEntry sle) {
		// The int event id is cast to byte here, so ids that differ by a multiple of 256 produce
		// equal keys.
		return new SensorLogEntryKey(sle.getTimestampUTC(), (byte)sle.getLogEventId());
	}
	
	@Override
	public boolean equals(Object obj) {
		if(this == obj)
			return true;
		
		if(!(obj instanceof SensorLogEntryKey)) {
			return false;
		}
		
		SensorLogEntryKey other = (SensorLogEntryKey)obj;
		return hasEqualState(other);
	}
	private boolean hasEqualState(SensorLogEntryKey other) {
		// A null timestamp would throw NullPointerException here and in hashCode.
		return this.getTimestampUTC().equals(other.getTimestampUTC())
		    && this.getLogEventId() == other.getLogEventId();
	}
	@Override
	public int hashCode() {
		// XORs the Date hash with the sign-extended event byte; equal keys have equal dates and
		// bytes, so their hashes match.
		return this.getTimestampUTC().hashCode() ^ this.getLogEventId();
	}
}
