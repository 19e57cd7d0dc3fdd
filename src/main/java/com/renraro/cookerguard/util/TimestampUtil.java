/*
 * Turns a count of seconds into epoch milliseconds by adding the distance between midnight on 1
 * January 2000 and midnight on 1 January 1970, both as Calendar computes them in the default time
 * zone.
 */
package com.renraro.cookerguard.util;

import java.util.Calendar;

public class TimestampUtil {
    public static long convertFrom2000SecondTimestampTo1970MillisecondTimestamp(int timestamp)
    {
        // The 1000L literal makes the multiplication long; in int arithmetic any count above
        // 2,147,483 seconds, about 24.8 days, would overflow.
        return ((timestamp * 1000L) + (getYearInMillis(2000, 1, 0, 0 ,0) - getYearInMillis(1970, 1, 0, 0 ,0)));
    }

    /**
     * MONTH is always January.
     */
    private static long getYearInMillis(int year, int date, int hourOfDay, int minute, int second)
    {
        Calendar calendar = Calendar.getInstance();

        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, 0);
        calendar.set(Calendar.DATE, date);
        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, second);
        calendar.set(Calendar.MILLISECOND, 0);

        return calendar.getTimeInMillis();
    }
}
