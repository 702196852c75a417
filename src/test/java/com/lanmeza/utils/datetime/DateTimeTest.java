/*
 * JUnit 4 checks of DateTimeUtils and of the static DateTime helpers. DateTimeUtils turns epoch
 * milliseconds into calendar fields and strings in the zone it is built with, and turns fields
 * back into milliseconds. Each expected instant is built with the GMT instance, so every case
 * compares two millisecond values.
 */
package com.lanmeza.utils.datetime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.TimeZone;

import org.junit.Test;

public class DateTimeTest {

    private final DateTimeUtils gmt = new DateTimeUtils(TimeZone.getTimeZone("GMT"));
    private final DateTimeUtils plus2 = new DateTimeUtils(TimeZone.getTimeZone("GMT+2"));

    @Test
    public void fieldsAndStringsOfAnInstant() {
        long t = gmt.timestampFrom(2020, 2, 29, 13, 4, 5, 120, true);
        // 2020-01-01 is 1577836800 s; adding 59 days and 13:04:05 gives 1582981445 s, which is
        // then multiplied by 1000 and given 120 ms.
        assertEquals(1582981445120L, t);
        assertEquals(60, gmt.dayOfYearFrom(t, true));
        assertEquals(6, gmt.extract(t, "dow", true));
        // The millisecond part drops trailing zeros, so 120 prints as .12.
        assertEquals("2020-02-29 13:04:05.12", gmt.datetimeStringFrom(t, true));
        // With false, plus2 reads 15:04 as its own local time, two hours ahead, which is the same
        // instant as 13:04 GMT.
        assertEquals(t, plus2.timestampFrom(2020, 2, 29, 15, 4, 5, 120, false));
        assertEquals(gmt.timestampFrom(2020, 2, 1, 0, 0, 0, 0, true), gmt.truncate(t, "mon", true));
    }

    @Test
    public void zoneOffsetIsSignedAfterTheMilliseconds() {
        long t = gmt.timestampFrom(2020, 1, 1, 0, 0, 0, 500, true);
        // A whole-hour offset prints as +2 with no minutes, while GMT+5:30 below keeps its
        // minutes.
        assertEquals("2020-01-01 02:00:00.5+2", plus2.datetimeStringFrom(t, false));
        assertEquals("19:00:00.5-5", new DateTimeUtils(TimeZone.getTimeZone("GMT-5")).timeStringFrom(t, false));
        assertEquals("05:30:00.5+5:30", new DateTimeUtils(TimeZone.getTimeZone("GMT+5:30")).timeStringFrom(t, false));
    }

    @Test
    public void negativeWholeDayInstantsKeepTheirDate() {
        // Exactly one day before the epoch must land on 1969-12-31, and one millisecond earlier on
        // the day before that, so negative values need floor division rather than truncation
        // toward zero.
        assertEquals("1969-12-31", gmt.dateStringFrom(-86400000L, true));
        assertEquals(3, gmt.dayOfWeekFrom(-86400000L, true));
        assertEquals("1969-12-30 23:59:59.999", gmt.datetimeStringFrom(-86400001L, true));
    }

    @Test
    public void addingMonthsCarriesIntoTheRightYear() {
        long t = gmt.timestampFrom(2020, 12, 15, 10, 0, 0, 0, true);
        assertEquals(gmt.timestampFrom(2021, 12, 15, 10, 0, 0, 0, true), gmt.add(t, 0, 12, 0, 0, 0, 0, 0));
        // The expected value shows that the first four arguments are years, months, days and
        // hours: December plus one month carries into January 2022.
        assertEquals(gmt.timestampFrom(2022, 1, 16, 11, 0, 0, 0, true), gmt.add(t, 1, 1, 1, 1, 0, 0, 0));
        assertEquals(gmt.timestampFrom(2022, 12, 15, 10, 0, 0, 0, true), gmt.add(t, "month", 24));
        assertEquals(t + 3 * DateTimeUtils.DAY_IN_MILLI, gmt.add(t, "d", 3));
    }

    @Test
    public void subtractingMonthsBorrowsFromTheYear() {
        assertEquals(gmt.timestampFrom(2025, 1, 31, 10, 0, 0, 0, true),
            gmt.add(gmt.timestampFrom(2026, 3, 31, 10, 0, 0, 0, true), 0, -14, 0, 0, 0, 0, 0));
        assertEquals(gmt.timestampFrom(2025, 2, 15, 10, 0, 0, 0, true),
            gmt.add(gmt.timestampFrom(2026, 3, 15, 10, 0, 0, 0, true), "month", -13));
    }

    @Test
    public void addingMonthsBeforeTheEpochKeepsTheTimeOfDay() {
        long t = gmt.timestampFrom(1969, 6, 15, 10, 0, 0, 0, true);
        assertEquals(gmt.timestampFrom(1970, 7, 15, 10, 0, 0, 0, true), gmt.add(t, 1, 1, 0, 0, 0, 0, 0));
        assertEquals(gmt.timestampFrom(1969, 7, 15, 10, 0, 0, 0, true), gmt.add(t, "month", 1));
    }

    @Test
    public void unknownComponentsAreRejected() {
        try {
            gmt.extract(0L, "Month", true);
            fail();
        } catch (IllegalArgumentException expected) { }
        try {
            // Day of week can be extracted but not added, and this must raise a different
            // exception from the unknown name above.
            gmt.add(0L, DateTimeUtils.COMPONENT_DOW, 1);
            fail();
        } catch (UnsupportedOperationException expected) { }
    }

    @Test
    public void dateTimeTruncatesAndAddsCalendarUnits() {
        long jan31 = gmt.timestampFrom(2020, 1, 31, 23, 30, 0, 0, true);
        assertEquals(gmt.timestampFrom(2020, 2, 29, 23, 30, 0, 0, true), DateTime.add(jan31, DateTimeUnit.MONTH, 1));
        assertEquals(gmt.timestampFrom(2020, 1, 1, 0, 0, 0, 0, true), DateTime.truncate(jan31, DateTimeUnit.YEAR));
        // The expected 22:00 GMT means the zone is two hours ahead: 23:30 GMT is 01:30 on 1
        // February there, which truncates to local midnight.
        assertEquals(gmt.timestampFrom(2020, 1, 31, 22, 0, 0, 0, true),
            DateTime.truncate(jan31, DateTimeUnit.DAY, DateTime.TIMEZONE_LIBYA));
    }
}
