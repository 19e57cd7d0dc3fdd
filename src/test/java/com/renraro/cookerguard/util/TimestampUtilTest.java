package com.renraro.cookerguard.util;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/** Sensor times are seconds since 2000-01-01 00:00 UTC. */
public class TimestampUtilTest {
    private final TimeZone zone = TimeZone.getDefault();

    @Before
    public void utc() {
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
    }

    @After
    public void restore() {
        TimeZone.setDefault(zone);
    }

    private static String utc(int sensorSeconds) {
        long millis = TimestampUtil.convertFrom2000SecondTimestampTo1970MillisecondTimestamp(sensorSeconds);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    @Test
    public void zeroIsTheStartOf2000AndAKnownTimeMapsToItsDate() {
        assertEquals("2000-01-01 00:00:00", utc(0));
        assertEquals("2020-02-29 12:34:56", utc(636294896));
        assertEquals(946684800000L, TimestampUtil.convertFrom2000SecondTimestampTo1970MillisecondTimestamp(0));
    }
}
