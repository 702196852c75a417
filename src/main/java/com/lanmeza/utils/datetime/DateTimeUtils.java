/*
 * Converts between epoch milliseconds and Gregorian calendar fields in one TimeZone, and formats,
 * shifts and truncates such values. Each public method takes a flag saying whether the long
 * already holds local wall-clock milliseconds; when it does not, the zone's offset at that instant
 * is added first, and methods that rebuild a value convert back through timestampFrom(long). Date
 * fields come from getDateComponents, which counts years from March 1st in 400-year eras, and time
 * fields from getTimeComponents. Both floor negative values, so instants before 1970 fall on the
 * earlier day. Component ids, or names parsed into them, select the field for extract, add and
 * truncate.
 */
package com.lanmeza.utils.datetime;

import java.util.TimeZone;

public class DateTimeUtils {

    private TimeZone timezone;
    /**
     * Raw offset and DST savings are read once here and used only for the first guess in
     * timestampFrom(long); the offset in force at each instant still comes from getOffset.
     */
    private final int timeZoneRawOffset;
    private final int timeZoneDaylightSavingOffset;

    /**
     * 86,400,000 ms, which fits in an int, so an int day count times this can overflow; that is
     * why callers cast the count to long first.
     */
    public static final int DAY_IN_MILLI = 1000 * 60 * 60 * 24;

    /**
     * The ids are distinct bits, but extract, add and truncate each match exactly one id, so an OR
     * of two ids falls to their default branch and throws.
     */
    public static final int COMPONENT_YEAR = 0x0001;
    public static final int COMPONENT_MONTH = 0x0002;
    public static final int COMPONENT_DAY = 0x0004;
    public static final int COMPONENT_HOUR = 0x0008;
    public static final int COMPONENT_MINUTE = 0x0010;
    public static final int COMPONENT_SECOND = 0x0020;
    public static final int COMPONENT_MILLISECOND = 0x0040;
    public static final int COMPONENT_DOW = 0x0080;
    public static final int COMPONENT_DOY = 0x0100;

    /**
     * A null zone fails here with NullPointerException, since its offsets are read at once.
     */
    public DateTimeUtils(TimeZone timezone) {
        this.timezone = timezone;
        this.timeZoneRawOffset = timezone.getRawOffset();
        this.timeZoneDaylightSavingOffset = timezone.getDSTSavings();
    }

    /**
     * Uses the JVM default zone as read at construction time.
     */
    public DateTimeUtils() {
        this(TimeZone.getDefault());
    }

    public TimeZone getTimezone() {
        return timezone;
    }

    // Returns {year, day of year counted from March 1st, month, day of month}
    // using the era-based civil-from-days conversion.
    private int[] getDateComponents(long datetime) {
        long timeOffset = datetime / DAY_IN_MILLI;
        // Integer division truncates toward zero, so negative instants off a day boundary step back
        // one day to reach the day before. The constant shifts the day count so the epoch lands on
        // 1970-01-01: 0 ms gives days 719468, era 4, day 135080, year 369, doy 306, mp 10, day 1,
        // month 1, year 1970.
        long days = (datetime % DAY_IN_MILLI < 0 ? (timeOffset - 1) : timeOffset) + 719468;

        // Floor division by the 146,097 days of a 400-year Gregorian cycle; subtracting 146096
        // first makes truncating division round down for negative counts, e.g. days -1 gives era
        // -1 rather than 0.
        long era = (days >= 0 ? days : days - 146096) / 146097;
        long day = days - era * 146097;
        // Year within the era (0..399), counted from March 1st: the quotients take out one day per
        // 4-year block, add one back per century and take one out on the era's last day, so
        // dividing by 365 lands on the right year.
        long year = (day - day / 1460 + day / 36524 - day / 146096) / 365;
        long doy = day - (365 * year + year / 4 - year / 100);
        // Month index with March as 0 and February as 11, e.g. doy 306 gives 1532 / 153 = 10,
        // which is January.
        long mp = (5 * doy + 2) / 153;
        day = doy - (153 * mp + 2) / 5 + 1;
        // Maps the March-based index back to calendar months: 0..9 become 3..12 and 10..11 become
        // 1..2.
        long month = mp + (mp < 10 ? 3 : -9);
        // January and February belong to the March-based year that began in the previous calendar
        // year, so they add one.
        year = year + era * 400 + (month > 2 ? 0 : 1);

        int[] result = new int[4];
        result[0] = (int) year;
        result[1] = (int) doy;
        result[2] = (int) month;
        result[3] = (int) day;
        return result;
    }

    // Returns {hour, minute, second, millisecond} of the day.
    private int[] getTimeComponents(long datetime) {
        // The remainder's magnitude is below one day, so the cast to int cannot overflow.
        int elapsedTime = (int) (datetime % DAY_IN_MILLI);
        // Pre-1970 values leave a negative remainder; adding a day gives the time within the
        // earlier day, e.g. -1 ms becomes 86,399,999, which is 23:59:59.999.
        if (elapsedTime < 0) {
            elapsedTime += DAY_IN_MILLI;
        }
        int[] result = new int[4];
        result[0] = elapsedTime / (3600 * 1000);
        result[1] = (elapsedTime % (3600 * 1000)) / (60 * 1000);
        result[2] = (elapsedTime % (60 * 1000)) / 1000;
        result[3] = (elapsedTime % (1000));
        return result;
    }

    /**
     * Inverse of getDateComponents. With islocaltime true the result is wall-clock milliseconds
     * with no zone applied; with false the fields are taken as local time in the zone and the
     * result is a UTC instant.
     */
    public long timestampFrom(int year, int month, int day, int hour, int minute, int second, int millisecond, boolean islocaltime) throws IllegalArgumentException {
        if (month > 12) {
            throw new IllegalArgumentException("Date value is out of bounds");
        }
        if (day > 31 || hour > 23 || minute > 59 || second > 59 || millisecond > 999) {
            throw new IllegalArgumentException("Date value is out of bounds");
        }

        // Years are counted from March 1st so the leap day falls at the end of a year; January and
        // February therefore belong to the previous year.
        year -= month <= 2 ? 1 : 0;
        long era = (year >= 0 ? year : year - 399) / 400;
        long yoe = year - era * 400;
        // The month is shifted so March is 0 and February 11, then (153*m+2)/5 gives the days
        // before that month, e.g. January: 1532 / 5 = 306.
        long doy = (153 * (month + (month > 2 ? -3 : 9)) + 2) / 5 + day - 1;
        long doe = yoe * 365 + yoe / 4 - yoe / 100 + doy;
        // Worked example, 2000-03-01: year 2000, era 5, yoe 0, doy 0, doe 0, so days = 730485 -
        // 719468 = 11017.
        long days = era * 146097 + doe - 719468;

        // The hour, minute and second products stay within int (at most 82,800,000 for hour 23);
        // only the days term needs long.
        long result = days * DAY_IN_MILLI + hour * 3600 * 1000 + minute * 60 * 1000 + second * 1000 + millisecond;
        // The value built so far is local wall clock; this shifts it to the UTC instant.
        if (!islocaltime) {
            result = timestampFrom(result);
        }
        return result;
    }

    /**
     * Each field getter below follows this pattern: shift a UTC instant to local wall clock when
     * islocaltime is false, then take one entry of a component array.
     */
    public int yearFrom(long datetime, boolean islocaltime) {
        if (!islocaltime) {
            datetime += timezone.getOffset(datetime);
        }
        return getDateComponents(datetime)[0];
    }

    public boolean isLeapYear(int year) {
        return year % 4 == 0 && (year % 100 != 0 || (year % 400 == 0));
    }

    public boolean isLeapYear(long datetime, boolean islocaltime) {
        if (!islocaltime) {
            datetime += timezone.getOffset(datetime);
        }
        return isLeapYear(getDateComponents(datetime)[0]);
    }

    public int dayOfYearFrom(long datetime, boolean islocaltime) {
        if (!islocaltime) {
            datetime += timezone.getOffset(datetime);
        }
        int[] components = getDateComponents(datetime);
        int year = components[0];
        int dayOfYear = components[1];
        // shift the March-based day of year to a January-based one
        if (isLeapYear(year)) {
            // The leap day ends the March-based year that ends in this calendar year, so the year
            // length matches: Jan 1 has doy 306, and (306+60)%366 = 0 gives day 1; leap-year March
            // 1, doy 0, gives 61.
            dayOfYear = (dayOfYear + 60) % 366;
        } else {
            dayOfYear = (dayOfYear + 59) % 365;
        }
        return dayOfYear + 1;
    }

    public int monthFrom(long datetime, boolean islocaltime) {
        if (!islocaltime) {
            datetime += timezone.getOffset(datetime);
        }
        return getDateComponents(datetime)[2];
    }

    public int dayFrom(long datetime, boolean islocaltime) {
        if (!islocaltime) {
            datetime += timezone.getOffset(datetime);
        }
        return getDateComponents(datetime)[3];
    }

    /**
     * Returns 0 for Sunday up to 6 for Saturday: day 0, 1970-01-01, was a Thursday and maps to 4.
     */
    public int dayOfWeekFrom(long datetime, boolean islocaltime) {
        if (!islocaltime) {
            datetime += timezone.getOffset(datetime);
        }
        // Floors the day count like getDateComponents, so times before 1970 belong to the earlier
        // day.
        long unixdays = datetime / DAY_IN_MILLI;
        if (datetime % DAY_IN_MILLI < 0) {
            unixdays -= 1;
        }
        int dow;
        // Java's % keeps the dividend's sign, so from -4 upward the plain remainder is already
        // 0..6 (-4, a Sunday, gives 0).
        if (unixdays >= -4) {
            dow = (int) (((unixdays + 4) % 7) + 0);
        } else {
            // Below -4 the remainder lies in -6..0 and adding 6 moves it to 0..6, e.g. -5, a
            // Saturday, gives 6, and -6 gives -1+6 = 5, a Friday.
            dow = (int) (((unixdays + 5) % 7) + 6);
        }
        return dow;
    }

    public int hourFrom(long datetime, boolean islocaltime) {
        if (!islocaltime) {
            datetime += timezone.getOffset(datetime);
        }
        return getTimeComponents(datetime)[0];
    }

    public int minuteFrom(long datetime, boolean islocaltime) {
        if (!islocaltime) {
            datetime += timezone.getOffset(datetime);
        }
        return getTimeComponents(datetime)[1];
    }

    public int secondFrom(long datetime, boolean islocaltime) {
        if (!islocaltime) {
            datetime += timezone.getOffset(datetime);
        }
        return getTimeComponents(datetime)[2];
    }

    public int millisecondFrom(long datetime, boolean islocaltime) {
        if (!islocaltime) {
            datetime += timezone.getOffset(datetime);
        }
        return getTimeComponents(datetime)[3];
    }

    /**
     * DOW and DOY are accepted here, while add and truncate reject both.
     */
    public int extract(long datetime, int component, boolean islocal) {
        switch (component) {
            case COMPONENT_YEAR:
                return yearFrom(datetime, islocal);
            case COMPONENT_MONTH:
                return monthFrom(datetime, islocal);
            case COMPONENT_DAY:
                return dayFrom(datetime, islocal);
            case COMPONENT_HOUR:
                return hourFrom(datetime, islocal);
            case COMPONENT_MINUTE:
                return minuteFrom(datetime, islocal);
            case COMPONENT_SECOND:
                return secondFrom(datetime, islocal);
            case COMPONENT_MILLISECOND:
                return millisecondFrom(datetime, islocal);
            case COMPONENT_DOW:
                return dayOfWeekFrom(datetime, islocal);
            case COMPONENT_DOY:
                return dayOfYearFrom(datetime, islocal);
            default:
                throw new IllegalArgumentException("Couldn't recognize datetime component id " + component + ".");
        }
    }

    public int extract(long datetime, String component, boolean islocal) {
        return extract(datetime, parseComponentName(component), islocal);
    }

    /**
     * Writes year-month-day, then HH:MM:SS and a fraction, and, for UTC input, the zone offset.
     * Only the year is left unpadded.
     */
    private String dateTimeStringFrom(long datetime, boolean islocal, boolean d_included, boolean t_included) {
        // Offset at the UTC instant, taken before the shift and kept for the suffix; it stays 0
        // for local input.
        int tz = 0;
        if (!islocal) {
            tz = timezone.getOffset(datetime);
            datetime += tz;
        }
        StringBuilder sb;
        if (d_included && t_included) {
            sb = new StringBuilder(25);
        } else if (t_included){
            sb = new StringBuilder(15);
        } else {
            sb = new StringBuilder(10);
        }
        if (d_included) {
            int[] components = getDateComponents(datetime);
            int month = components[2];
            int day = components[3];
            sb.append(components[0]);
            sb.append('-');
            if (month < 10) {
                sb.append('0');
            }
            sb.append(month);
            sb.append('-');
            if (day < 10) {
                sb.append('0');
            }
            sb.append(day);
        }
        if (t_included) {
            if (d_included) {
                sb.append(' ');
            }
            int[] components = getTimeComponents(datetime);
            int hour = components[0];
            int minute = components[1];
            int second = components[2];
            int millisecond = components[3];

            if (hour < 10) {
                sb.append('0');
            }
            sb.append(hour);
            sb.append(':');
            if (minute < 10) {
                sb.append('0');
            }
            sb.append(minute);
            sb.append(':');
            if (second < 10) {
                sb.append('0');
            }
            sb.append(second);

            sb.append('.');
            // A zero fraction prints as ".0"; any other is padded to three digits, then trailing
            // zeros are dropped: 7 gives ".007", 50 gives ".05", 500 gives ".5", 120 gives ".12".
            if (millisecond != 0) {
                if (millisecond < 100) {
                    sb.append('0');
                }
                if (millisecond < 10) {
                    sb.append('0');
                }
                if (millisecond % 100 == 0) {
                    millisecond /= 100;
                } else if (millisecond % 10 == 0) {
                    millisecond /= 10;
                }
            }
            sb.append(millisecond);
            // The suffix appears only when time is included and the input was a UTC instant;
            // date-only output never carries it.
            if (!islocal) {
                // Hours, and minutes for a zone off the hour: "+2", "-5", "+5:30", "-0:30".
                sb.append(tz < 0 ? '-' : '+').append(Math.abs(tz) / (3600 * 1000));
                int tzMinutes = Math.abs(tz) / (60 * 1000) % 60;
                if (tzMinutes != 0) sb.append(tzMinutes < 10 ? ":0" : ":").append(tzMinutes);
            }
        }
        return sb.toString();
    }

    public String dateStringFrom(long datetime, boolean islocal) {
        return dateTimeStringFrom(datetime, islocal, true, false);
    }

    public String timeStringFrom(long datetime, boolean islocal) {
        return dateTimeStringFrom(datetime, islocal, false, true);
    }

    public String datetimeStringFrom(long datetime, boolean islocal) {
        return dateTimeStringFrom(datetime, islocal, true, true);
    }

    /**
     * Converts local wall-clock milliseconds to a UTC instant. The guess subtracts raw offset plus
     * DST savings, then the offset at that guess is subtracted from the local value; e.g. a +1h
     * zone with 1h savings, local 12:00 in winter: guess 10:00 UTC, offset there +1h, result 11:00
     * UTC.
     */
    public long timestampFrom(long datetime) {
        long result = datetime - timeZoneRawOffset - timeZoneDaylightSavingOffset;
        // Near a DST change the guess may lie on the other side of it, and the offset found there
        // decides the result.
        result = datetime - timezone.getOffset(result);
        return result;
    }

    /**
     * Adds the zone's offset at the UTC instant to give local wall-clock milliseconds.
     */
    public long datetimeFrom(long datetime) {
        return datetime + timezone.getOffset(datetime);
    }

    /**
     * Works on the value as given, with no zone conversion, so it applies to either
     * representation.
     */
    public long add(long datetime, int years, int months, int days, int hours, int minutes, int seconds, int millisecond) {
        // days * 24L forces long arithmetic for the fixed-length part, so large day counts do not
        // overflow int.
        long result = (((days * 24L + hours) * 60L + minutes) * 60 + seconds) * 1000L + millisecond;
        if (years != 0 || months != 0) {
            int[] components = getDateComponents(datetime);
            int year = components[0];
            int month = components[2];

            year += years;
            month += months;
            // Normalizes the month into 1..12 and carries whole years: month 14 gives year + 1 and
            // month 2; month 0 gives year - 1 and month 12.
            if (month > 12 || month < 1) {
                year += Math.floorDiv(month - 1, 12);
                month = Math.floorMod(month - 1, 12) + 1;
            }
            // Rebuilds midnight of the shifted date and adds back the time of day. The day of
            // month is kept and timestampFrom counts it on from the month's start, e.g. January
            // 31, 2023 plus one month gives March 3.
            result += timestampFrom(year, month, components[3], 0, 0, 0, 0, true)
                    + Math.floorMod(datetime, DAY_IN_MILLI);
        } else {
            result += datetime;
        }
        return result;
    }

    /**
     * Years and months go through calendar fields as above; the other ids add fixed lengths, and
     * DOW or DOY throw.
     */
    public long add(long datetime, int component, int op) {
        int[] components;
        switch (component) {
            case COMPONENT_YEAR:
            case COMPONENT_MONTH:
                components = getDateComponents(datetime);
                int year = components[0];
                int month = components[2];
                year += (component == COMPONENT_YEAR ? op : 0);
                month += (component == COMPONENT_MONTH ? op : 0);
                if (month > 12 || month < 1) {
                    year += Math.floorDiv(month - 1, 12);
                    month = Math.floorMod(month - 1, 12) + 1;
                }
                return timestampFrom(year, month, components[3], 0, 0, 0, 0, true)
                        + Math.floorMod(datetime, DAY_IN_MILLI);
            case COMPONENT_DAY:
                // Casting before multiplying keeps a large op from overflowing int.
                return datetime + (((long)op) * DAY_IN_MILLI);
            case COMPONENT_HOUR:
                return datetime + (((long)op) * 3600 * 1000);
            case COMPONENT_MINUTE:
                return datetime + (((long)op) * 60 * 1000);
            case COMPONENT_SECOND:
                return datetime + (((long)op) * 1000);
            case COMPONENT_MILLISECOND:
                return datetime + op;
            default:
                throw new UnsupportedOperationException("Unsupported datetime component with value " + component);
        }
    }

    public long add(long datetime, String component, int op) {
        return add(datetime, parseComponentName(component), op);
    }

    /**
     * Rounds down to the start of the component. For year, month, day and hour with islocaltime
     * false, the instant is moved to local time, truncated there and converted back to UTC.
     */
    public long truncate(long datetime, int component, boolean islocaltime) {
        int[] components;
        switch (component) {
            case COMPONENT_YEAR:
                // timestampFrom with the same flag converts the start of the local year back to
                // UTC when the input was UTC.
                components = getDateComponents(islocaltime ? datetime : datetime + timezone.getOffset(datetime));
                return timestampFrom(components[0], 1, 1, 0, 0, 0, 0, islocaltime);
            case COMPONENT_MONTH:
                components = getDateComponents(islocaltime ? datetime : datetime + timezone.getOffset(datetime));
                return timestampFrom(components[0], components[2], 1, 0, 0, 0, 0, islocaltime);
            case COMPONENT_DAY:
                if (!islocaltime) {
                    datetime += timezone.getOffset(datetime);
                    return timestampFrom(datetime - Math.floorMod(datetime, DAY_IN_MILLI));
                }
                // floorMod rounds pre-1970 values down to the earlier midnight, e.g. -1 ms
                // truncates to -86,400,000.
                return datetime - Math.floorMod(datetime, DAY_IN_MILLI);
            case COMPONENT_HOUR:
                if (!islocaltime) {
                    datetime += timezone.getOffset(datetime);
                    return timestampFrom(datetime - Math.floorMod(datetime, 3600 * 1000));
                }
                return datetime - Math.floorMod(datetime, 3600 * 1000);
            case COMPONENT_MINUTE:
                // No zone shift here; the value is floored directly to whole minutes.
                return datetime - Math.floorMod(datetime, 60 * 1000);
            case COMPONENT_SECOND:
                return datetime - Math.floorMod(datetime, 1000);
            case COMPONENT_MILLISECOND:
                return datetime;
            default:
                throw new UnsupportedOperationException("Unsupported datetime component with value " + component);
        }
    }

    public long truncate(long datetime, String component, boolean islocaltime) {
        return truncate(datetime, parseComponentName(component), islocaltime);
    }

    /**
     * Names are case-sensitive; "m" means minute and "mon" means month. An unknown name throws
     * IllegalArgumentException, and a null name makes the String switch throw
     * NullPointerException.
     */
    public int parseComponentName(String componentName) {
        switch (componentName) {
            case "y":
            case "yr":
            case "year":
            case "years": {
                return COMPONENT_YEAR;
            }
            case "mon":
            case "month":
            case "months": {
                return COMPONENT_MONTH;
            }
            case "d":
            case "dy":
            case "day":
            case "days": {
                return COMPONENT_DAY;
            }
            case "h":
            case "hr":
            case "hour":
            case "hours": {
                return COMPONENT_HOUR;
            }
            case "m":
            case "min":
            case "minute":
            case "minutes": {
                return COMPONENT_MINUTE;
            }
            case "s":
            case "sec":
            case "second":
            case "seconds": {
                return COMPONENT_SECOND;
            }
            case "ms":
            case "milli":
            case "millisec":
            case "millisecond":
            case "milliseconds": {
                return COMPONENT_MILLISECOND;
            }
            case "dow": {
                return COMPONENT_DOW;
            }
            case "doy": {
                return COMPONENT_DOY;
            }
            default: {
                throw new IllegalArgumentException("Couldn't recognize component " + componentName + ". Component names are casesensitive.");
            }
        }
    }
}
