/*
 * Orders log entries ascending by timestamp in milliseconds, then by event id. For example, two
 * entries at the same instant with ids 3 and 7 compare as -1, and entries equal in both give 0.
 */
package com.renraro.cookerguard.sensor.log;

import java.util.Comparator;

public class SensorLogEntryComparator implements Comparator<ISensorLogEntry> {
	@Override
	public int compare(ISensorLogEntry lhs, ISensorLogEntry rhs) {
		if(lhs.getTimestampUTC().getTime() == rhs.getTimestampUTC().getTime()) {
			if(lhs.getLogEventId() == rhs.getLogEventId()) {
				return 0;
			}
			else {
				return (lhs.getLogEventId() >= rhs.getLogEventId()) ? 1 : -1;
			}
		}
		else {
			return (lhs.getTimestampUTC().getTime() >= rhs.getTimestampUTC().getTime()) ? 1 : -1;
		}
	}
}
