/*
 * Checks how DataParser turns date and time text into epoch milliseconds, with GMT+2 as the zone
 * for text that has no offset.
 */
package com.lanmeza.utils.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.TimeZone;

import org.junit.Test;

public class DataParserTest {

    private final DataParser parser = new DataParser(TimeZone.getTimeZone("GMT+2"));

    @Test
    public void fullTimestampsWithAndWithoutOffsets() {
        assertEquals(1588748889250L, parser.dateTimeFrom("2020-05-06T07:08:09.25Z"));
        // 10:08:09 at +3 is 07:08:09 UTC, the same instant as the line above less its 250 ms.
        assertEquals(1588748889000L, parser.timestampFrom("2020/5/6 10:08:09 +3", false));
        // With no offset GMT+2 applies, so 09:08 becomes 07:08 UTC, 9 s before the line above.
        assertEquals(1588748880000L, parser.timestampFrom("2020-05-06 09:08", false));
        // dateFrom keeps only the day: 25,680,000 ms (7 h 8 min) before the instant above, which
        // is that day's UTC midnight.
        assertEquals(1588723200000L, parser.dateFrom("2020-05-06 07:08"));
    }

    @Test
    public void shortDatesMeanTheFirstMonthAndDay() {
        assertEquals(1577836800000L, parser.dateFrom("2020"));
        // Five days (432,000,000 ms) before the May 6 midnight above.
        assertEquals(1588291200000L, parser.dateFrom("2020-05"));
    }

    @Test
    public void timeOfDayWrapsAroundTheOffset() {
        // 01:00 at +3 is 22:00 UTC of the day before, so the result wraps to 79,200,000 ms; with
        // true, 15:15:15.222 is taken as written, giving 54,915,222 ms.
        assertEquals(79200000, parser.timeFrom("01:00:00 +3", false));
        assertEquals(54915222, parser.timeFrom("15:15:15.222", true));
    }

    @Test
    public void zMeansUtc() {
        assertEquals(parser.timestampFrom("2026-04-10 08:00:00+0", false), parser.timestampFrom("2026-04-10 08:00:00Z", false));
        assertEquals(36000000, parser.timeFrom("10:00:00Z", false));
    }

    @Test
    public void malformedOrOutOfRangeTextIsRejected() {
        for (String s : new String[] {"x2020", "2020-13-01", "2020-05-06 24:00", "2020:05"}) {
            try {
                parser.dateTimeFrom(s);
                fail(s);
            } catch (IllegalArgumentException expected) { }
        }
    }
}
