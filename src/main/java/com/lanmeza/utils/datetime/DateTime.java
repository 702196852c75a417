/*
 * Truncates epoch-millisecond times to a unit boundary and adds whole units to them. Second to day
 * use fixed millisecond lengths in UTC. Month and year go through a GMT Calendar. The time-zone
 * overload shifts into local time, truncates, and shifts back.
 */
package com.lanmeza.utils.datetime;

import java.util.Calendar;
import java.util.TimeZone;

public class DateTime {

    static public final long SECOND_IN_MILLIS = 1000;
    static public final long MINUTE_IN_MILLIS = 60 * SECOND_IN_MILLIS;
    static public final long HOUR_IN_MILLIS = 60 * MINUTE_IN_MILLIS;
    static public final long DAY_IN_MILLIS = 24 * HOUR_IN_MILLIS;

    static public final TimeZone TIMEZONE_GMT = TimeZone.getTimeZone("GMT");
    static public final TimeZone TIMEZONE_LIBYA = TimeZone.getTimeZone("GMT+2:00");

    static public long truncate(long timeMillis, DateTimeUnit unit) {
        switch (unit) {
            case SECOND: {
                // floorMod rounds times before the epoch down too: -1500 becomes -2000, not -1000.
                return timeMillis - Math.floorMod(timeMillis, SECOND_IN_MILLIS);
            }
            case MINUTE: {
                return timeMillis - Math.floorMod(timeMillis, MINUTE_IN_MILLIS);
            }
            case HOUR: {
                return timeMillis - Math.floorMod(timeMillis, HOUR_IN_MILLIS);
            }
            case DAY: {
                return timeMillis - Math.floorMod(timeMillis, DAY_IN_MILLIS);
            }
            case MONTH:
            case YEAR: {
                Calendar calendar = Calendar.getInstance(TIMEZONE_GMT);
                // Clears the time of day first, then moves to day 1 and, for YEAR, to January.
                calendar.setTimeInMillis(truncate(timeMillis, DateTimeUnit.DAY));
                calendar.set(Calendar.DAY_OF_MONTH, 1);
                if (unit == DateTimeUnit.YEAR)
                    calendar.set(Calendar.MONTH, 0);
                return calendar.getTimeInMillis();
            }
        }
        // MILLISECOND reaches here and is left unchanged.
        return timeMillis;
    }

    static public long truncate(long timeMillis, DateTimeUnit unit, TimeZone withTimeZone) {
        long offset = withTimeZone.getOffset(timeMillis);
        // With a two-hour offset, 23:30 UTC becomes 01:30 the next day locally, truncates to that
        // local midnight, and returns as 22:00 UTC.
        return truncate(timeMillis + offset, unit) - offset;
    }

    static public long add(long originTime, DateTimeUnit unit, int times) {
        switch (unit) {
            case DAY:
                return originTime + (times * DAY_IN_MILLIS);
            case HOUR:
                return originTime + (times * HOUR_IN_MILLIS);
            case MINUTE:
                return originTime + (times * MINUTE_IN_MILLIS);
            case SECOND:
                return originTime + (times * SECOND_IN_MILLIS);
            case MONTH: {
                Calendar calendar = Calendar.getInstance(TIMEZONE_GMT);
                calendar.setTimeInMillis(originTime);
                // Calendar handles uneven month lengths by clamping the day, so January 31 plus
                // one month lands on the last day of February.
                calendar.add(Calendar.MONTH, times);
                return calendar.getTimeInMillis();
            }
            case YEAR: {
                Calendar calendar = Calendar.getInstance(TIMEZONE_GMT);
                calendar.setTimeInMillis(originTime);
                calendar.add(Calendar.YEAR, times);
                return calendar.getTimeInMillis();
            }
        }
        // MILLISECOND adds times directly.
        return originTime + times;
    }
}
