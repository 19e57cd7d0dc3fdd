/*
 * Read-only, parcelable view of one sensor log event, identified by its key of timestamp and event
 * id.
 */
package com.renraro.cookerguard.sensor.log;

import android.os.Parcelable;

import com.renraro.cookerguard.sensor.UserIdentifier;

import java.util.Date;

public interface ISensorLogEntry extends Parcelable {
	Date getTimestampUTC();
	int getLogEventId();
	String getLogTitle();
	UserIdentifier getUserIdentifier();
	boolean isUserIdentifierSet();
	SensorLogEntryKey getKey();
}
