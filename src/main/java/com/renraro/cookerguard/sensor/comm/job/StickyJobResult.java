/*
 * Holds a job's success flag and payload along with the time the result was created, so consumers
 * can judge how old a kept result is.
 */
package com.renraro.cookerguard.sensor.comm.job;

import android.os.SystemClock;

public class StickyJobResult<T> {

    private boolean success;
    private T data;
    private long timestampElapsedRealtime; // time since boot incl. sleepTime. See SystemClock

    public boolean getSuccess() {
        return success;
    }

    public T getData() {
        return data;
    }

    public long getTimestampElapsedRealtime() {
        return timestampElapsedRealtime;
    }

    public StickyJobResult(boolean success, T data) {
        this.success = success;
        this.data = data;
        // elapsedRealtime keeps counting through deep sleep and ignores wall-clock changes, so
        // subtracting it from a later reading gives the true age.
        this.timestampElapsedRealtime = SystemClock.elapsedRealtime();
    }
}
