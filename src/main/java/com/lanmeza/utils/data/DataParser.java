package com.lanmeza.utils.data;

import java.util.TimeZone;

public class DataParser {

    /**
     * 86,400,000 fits in an int.
     */
    private static final int DAY_IN_MILLI = 1000 * 60 * 60 * 24;

    /**
     * The index equals the spelling's length, for example YEAR[4] is "year". Null marks lengths
     * with no spelling.
     */
    private static final char[][] YEAR = new char[][] {null, {'y'}, {'y','r'}, null, {'y','e','a','r'}, {'y','e','a','r','s'}};
    private static final char[][] MONTH = new char[][] {null, null, null, {'m', 'o', 'n'}, null, {'m', 'o', 'n', 't', 'h'}, {'m', 'o', 'n', 't', 'h', 's'}};
    private static final char[][] DAY = new char[][] {null, {'d'}, {'d','y'}, {'d','a','y'}, {'d','a','y','s'}};
    private static final char[][] HOUR = new char[][] {null, {'h'}, {'h','r'}, null, {'h','o','u','r'}, {'h','o','u','r','s'}};
    private static final char[][] MINUTE = new char[][] {null, {'m'}, null, {'m', 'i', 'n'}, null, null, {'m', 'i', 'n', 'u', 't', 'e'}, {'m', 'i', 'n', 'u', 't', 'e', 's'}};
    private static final char[][] SECOND = new char[][] {null, {'s'}, null, {'s', 'e', 'c'}, null, null, {'s', 'e', 'c', 'o', 'n', 'd'}, null, {'s', 'e', 'c', 'o', 'n', 'd', 's'}};
    private static final char[][] MILLISECOND = new char[][] {null, null, {'m', 's'}, null, null, {'m', 'i', 'l', 'l', 'i'}, null, null, {'m', 'i', 'l', 'l', 'i', 's', 'e', 'c'}, null, null, {'m', 'i', 'l', 'l', 'i', 's', 'e', 'c', 'o', 'n', 'd'}, {'m', 'i', 'l', 'l', 'i', 's', 'e', 'c', 'o', 'n', 'd', 's'}};
    private final TimeZone parsingTimezone;
    private final int timeZoneRawOffset;
    private final int timeZoneDaylightSavingOffset;

    public DataParser() {
        this(TimeZone.getDefault());
    }

    public DataParser(TimeZone parsingTimezone) {
        this.parsingTimezone = parsingTimezone;
        this.timeZoneRawOffset = parsingTimezone.getRawOffset();
        this.timeZoneDaylightSavingOffset = parsingTimezone.getDSTSavings();
    }

    public TimeZone getParsingTimezone() {
        return parsingTimezone;
    }

    /**
     Converts a time stamp String to java's long timestamp (Unix time stamp + milliseconds).
     The time stamp String can be one of those formats:
        "yyyy-M-d H:M:s"
        "yyyy-M-d H:M:s.S"
        "yyyy-M-d H:M:s.S [Timezone]"
            I.e. Z, or +3 / -5 as an offset in hours
        "yyyy-M-d H:M:s [Timezone]"
        "yyyy-M-d H:M"
        "yyyy-M-d"
        "yyyy-M"
        "yyyy"
        And a few variations of those.

     @param timeStamp The time stamp string to be parsed.
     @param timeOnlyAsDate Whether to ignore the time of the day and return the date only.
     @param isUtc The given time stamp is Universal Time
     @return The timestamp as java's long millisecond timestamp.

     @throws IllegalArgumentException If the parsed values are out of bounds.
     @throws  IllegalArgumentException If the argument could not be recognized as a valid timestamp.
     */
    public long timestampFrom(final String timeStamp, final boolean timeOnlyAsDate, final boolean isUtc) throws IllegalArgumentException {
        int value;
        double partialSecond = 0d;
        // A null timeStamp throws NullPointerException here.
        int strLen = timeStamp.length();
        int year = 0, month = 0, day = 0, hours = 0, minutes = 0, seconds = 0, timezoneOffsetHours = 0;
        boolean hasTimezoneOffset = false;
        int timeZoneSign = 1;
        double digitMultiplier = 10d;
        // subString is the parser state: 0 to 4 cover the date, 5 is the date/time separator, 6 to
        // 12 cover the time, and 13 to 15 cover the zone offset.
        int i = -1, subString = 0;

        while (++i < strLen) {
            value = timeStamp.charAt(i);

            switch (subString) {
                case 0:
                    value -= 48;
                    if (value < 0 || value > 9) {
                        if (year == 0) {
                            //The value is char.
                            throw new IllegalArgumentException("Could not recognize \"" + timeStamp + "\" as a valid date time.");
                        } else {//It has been reached the end of the year substring
                            // A non-digit after at least one year digit is stepped back over, so
                            // the separator state reads it again.
                            i--;
                            subString++;
                        }
                    } else {
                        year = year * 10 + value;
                    }
                    break;
                case 1://Month separator
                    if (value != '-' && value != '/') {
                        //Non digit character encountered. Illegal year, month separator
                        throw new IllegalArgumentException("Could not recognize \"" + timeStamp + "\" as a valid date time.");
                    }
                    subString++;
                    break;
                case 2://Month
                    value -= 48;
                    if (value < 0 || value > 9) {
                        if (month == 0) {
                            //The value is char.
                            throw new IllegalArgumentException("Could not recognize \"" + timeStamp + "\" as a valid date time.");
                        } else {//It has been reached the end of the month substring
                            i--;
                            subString++;
                        }
                    } else {
                        month = month * 10 + value;
                    }
                    break;
                case 3://Month day separator
                    if (value != '-' && value != '/') {
                        //Non digit character encountered. Illegal month, day separator
                        throw new IllegalArgumentException("Could not recognize \"" + timeStamp + "\" as a valid date time.");
                    }
                    subString++;
                    break;
                case 4://Day
                    value -= 48;
                    if (value < 0 || value > 9) {
                        if (day == 0) {
                            //The value is char.
                            throw new IllegalArgumentException("Could not recognize \"" + timeStamp + "\" as a valid date time.");
                        } else {//It has been reached the end of the day substring
                            i--;
                            subString++;
                        }
                    } else {
                        day = day * 10 + value;
                    }
                    break;
                case 5://Expect date time separator
                    // After 'T' or spaces, parsing moves on to the hours. Any other character is
                    // skipped and the state is kept.
                    if (value == 'T' || value == 't') {
                        //It is allowed to be 't' or 'T'. Switch to the next state.
                    } else if (value == ' ') {//Skip all continuous white spaces before time
                        // Stops on the first non-space; i-- makes that character the next one
                        // read.
                        while (++i < strLen && timeStamp.charAt(i) == ' ') {
                        }
                        i--;
                    } else {
                        //Non acceptable character encountered. Missing date time "T" filler.
                        continue;
                    }
                    subString++;
                    break;
                case 6:
                    value -= 48;
                    if (value < 0 || value > 9) {
                        // A non-digit ends the hours. A string ending right after the date leaves
                        // every time field at 0.
                        i--;
                        subString++;
                    } else {
                        hours = hours * 10 + value;
                    }
                    break;
                case 7:
                    if (value != ':') {
                        //No minutes, continue with the time zone
                        subString = 13;
                        i--;
                        continue;
                    }
                    subString++;
                    break;
                case 8:
                    value -= 48;
                    if (value < 0 || value > 9) {
                        i--;
                        subString++;
                    } else {
                        minutes = minutes * 10 + value;
                    }
                    break;
                case 9:
                    if (value != ':') {
                        //No seconds, continue with the time zone
                        subString = 13;
                        i--;
                        continue;
                    }
                    subString++;
                    break;
                case 10:
                    value -= 48;
                    if (value < 0 || value > 9) {
                        i--;
                        subString++;
                    } else {
                        seconds = seconds * 10 + value;
                    }
                    break;
                case 11:
                    if (value != '.') {
                        //No partial seconds, continue with the time zone
                        subString = 13;
                        i--;
                        continue;
                    }
                    subString++;
                    break;
                case 12:
                    value -= 48;
                    if (value < 0 || value > 9) {
                        i--;
                        subString++;
                    } else {
                        // Digits after the point add decreasing tenths: ".25" gives 0.2 + 0.05 =
                        // 0.25, which later becomes 250 ms.
                        partialSecond += value / digitMultiplier;
                        digitMultiplier *= 10;
                    }
                    break;
                case 13:
                    if (value == '+' || value == '-') {
                        //The sign is read again by the next state
                    } else if (value == 'z' || value == 'Z' || value == ' ') {
                        // Z is UTC, an offset of 0.
                        hasTimezoneOffset |= value != ' ';
                        // After 'Z' or spaces, i-- below hands the next non-space character to
                        // state 14. Only a sign is accepted there, or the end of the string.
                        while (++i < strLen && timeStamp.charAt(i) == ' ') {
                        }
                    } else {
                        continue;
                    }
                    i--;
                    subString++;
                    break;
                case 14:
                    if (value == '-') {
                        timeZoneSign = -1;
                    } else if (value == '+') {
                    } else {
                        throw new IllegalArgumentException("Could not recognize \"" + timeStamp + "\" as a valid date time.");
                    }
                    subString++;
                    break;
                case 15:
                    value -= 48;
                    if (value < 0 || value > 9) {
                        // Any character after the offset digits falls into the default case and
                        // throws.
                        i--;
                        subString++;
                    } else {
                        timezoneOffsetHours = timezoneOffsetHours * 10 + value;
                        hasTimezoneOffset = true;
                    }
                    break;
                default:
                    //Invalid character
                    throw new IllegalArgumentException("Could not recognize \"" + timeStamp + "\" as a valid date time.");
            }
        }

        // A missing month or day ("yyyy", "yyyy-M") means the first one.
        if (month == 0) month = 1;
        if (day == 0) day = 1;
        if (month > 12 || day > 31 || hours > 23 || minutes > 59 || seconds > 59 || timezoneOffsetHours > 15) {
            throw new IllegalArgumentException("Date value is out of bounds");
        }

        {//Convert to java's long timestamp.
            // Converts year, month and day to days since 1970-01-01 using 400-year eras with March
            // as the first month. For 1970-01-01: z = 1969, era = 4, yoe = 369, doy = 306, doe =
            // 135080, giving 4 * 146097 + 135080 - 719468 = 0.
            long z, era, doe, yoe, doy, mp;
            z = year - (month <= 2 ? 1 : 0);
            // Subtracting 399 first makes the division round down for negative years.
            era = (z >= 0 ? z : z - 399) / 400;
            yoe = z - era * 400;                                                 // [0, 399]
            mp = (month + (month > 2 ? -3 : 9)) * 153 + 2;
            doy = mp / 5 + day - 1;                                               // [0, 365]
            doe = yoe * 365 + yoe / 4 - yoe / 100 + doy;                // [0, 146096]
            z = era * 146097 + doe - 719468;

            // z is a long, so the multiplication cannot overflow the way int arithmetic would.
            z = z * DAY_IN_MILLI;

            if (!timeOnlyAsDate) {
                // The time part is at most 86,399,000 ms, which fits in an int. Fractions below a
                // millisecond are truncated.
                z = z + ((hours * 60 + minutes) * 60 + seconds) * 1000 + (int) (1000 * partialSecond);
            }

            if (!isUtc) {
                // An explicit offset wins over the parser's zone; "+3" subtracts 10,800,000 ms.
                // Otherwise the local time minus the raw and DST offsets estimates the instant,
                // and the zone's real offset at that instant is used.
                z = z - (hasTimezoneOffset ? (timezoneOffsetHours * 60 * 60 * 1000) * timeZoneSign :  parsingTimezone.getOffset(z - timeZoneRawOffset - timeZoneDaylightSavingOffset));
            }

            return z;
        }
    }

    /**
     Converts a time string to the milliseconds of the day.
     If the time is not Universal Time, the time zone offset is removed and the result is wrapped to the same day.
     *
     * @param timeStamp The time string to be parsed.
     * @param isUtc The given time is Universal Time
     * @return The time as java's int millisecond timestamp. I.e., 15:15:15.222 as UTC -> 15*3600000 + 15*60000 + 15*1000 + 222 = 54915222
     *
     * @throws IllegalArgumentException If the parsed values are out of bounds.
     * @throws  IllegalArgumentException If the argument could not be recognized as a valid time.
     */
    public int timeFrom(final String timeStamp, final boolean isUtc) throws IllegalArgumentException {
        int value;
        double partialSecond = 0d;
        int strLen = timeStamp.length();
        int hours = 0, minutes = 0, seconds = 0, timezoneOffsetHours = 0;
        boolean hasTimezoneOffset = false;
        int timeZoneSign = 1;
        double digitMultiplier = 10d;
        // State -1 only checks that the first character is a digit and then re-reads it as hours.
        int i = -1, subString = -1;

        while (++i < strLen) {
            value = timeStamp.charAt(i);

            switch (subString) {
                case -1:
                    if (value < 48 || value > 57) {//Non digit character encountered. Illegal start
                        throw new IllegalArgumentException("Could not recognize \"" + timeStamp + "\" as a valid time.");
                    } else {
                        subString++;
                        i--;
                    }
                    break;
                case 0:
                    value -= 48;
                    if (value < 0 || value > 9) {
                        i--;
                        subString++;
                    } else {
                        hours = hours * 10 + value;
                    }
                    break;
                case 1:
                    // Characters other than ':' are skipped without leaving this state.
                    if (value != ':') {
                        //Non acceptable character encountered. Missing time filler.
                        continue;
                    }
                    subString++;
                    break;
                case 2:
                    value -= 48;
                    if (value < 0 || value > 9) {
                        i--;
                        subString++;
                    } else {
                        minutes = minutes * 10 + value;
                    }
                    break;
                case 3:
                    if (value != ':') {
                        //Non acceptable character encountered. Missing time filler.
                        continue;
                    }
                    subString++;
                    break;
                case 4:
                    value -= 48;
                    if (value < 0 || value > 9) {
                        i--;
                        subString++;
                    } else {
                        seconds = seconds * 10 + value;
                    }
                    break;
                case 5:
                    if (value != '.') {
                        //No partial seconds, continue with the time zone
                        subString = 7;
                        i--;
                        continue;
                    }
                    subString++;
                    break;
                case 6:
                    value -= 48;
                    if (value < 0 || value > 9) {
                        i--;
                        subString++;
                    } else {
                        partialSecond += value / digitMultiplier;
                        digitMultiplier *= 10;
                    }
                    break;
                case 7:
                    if (value == '+' || value == '-') {
                        //The sign is read again by the next state
                    } else if (value == 'z' || value == 'Z' || value == ' ') {
                        hasTimezoneOffset |= value != ' ';
                        while (++i < strLen && timeStamp.charAt(i) == ' ') {//Skip all continuous white spaces before the time zone
                        }
                    } else {
                        continue;
                    }
                    i--;
                    subString++;
                    break;
                case 8:
                    if (value == '-') {
                        timeZoneSign = -1;
                    } else if (value == '+') {
                    } else {
                        throw new IllegalArgumentException("Could not recognize \"" + timeStamp + "\" as a valid time.");
                    }
                    subString++;
                    break;
                case 9:
                    value -= 48;
                    if (value < 0 || value > 9) {
                        i--;
                        subString++;
                    } else {
                        timezoneOffsetHours = timezoneOffsetHours * 10 + value;
                        hasTimezoneOffset = true;
                    }
                    break;
                default:
                    //Invalid character
                    throw new IllegalArgumentException("Could not recognize \"" + timeStamp + "\" as a valid time.");
            }
        }

        // The offset limit here is 12 hours.
        if (hours > 23 || minutes > 59 || seconds > 59 || timezoneOffsetHours > 12) {
            throw new IllegalArgumentException("Time value is out of bounds");
        }

        int result;
        {//Convert to java's int timestamp.
            result = (hours * 60 + minutes) * 60 + seconds;
            // The cast truncates, so ".9999" adds 999 ms.
            result = result * 1000 + (int)(partialSecond * 1000);
            if(!isUtc){//Keep the time of the day, trashing the date
                if(hasTimezoneOffset){
                    result -= (timezoneOffsetHours * 60 * 60 * 1000) * timeZoneSign;
                    // Wraps the result into [0, DAY_IN_MILLI). For "01:00:00 +3": 3,600,000 -
                    // 10,800,000 + 86,400,000 = 79,200,000, which is 22:00.
                    if(result < 0) {
                        result += DAY_IN_MILLI;
                    } else {
                        result = result % DAY_IN_MILLI;
                    }
                }else{
                    // No date is known, so the zone's offset at the current moment is used,
                    // including any DST in effect now.
                    result -= parsingTimezone.getOffset(System.currentTimeMillis());
                    if(result < 0) {
                        result += DAY_IN_MILLI;
                    } else {
                        result = result % DAY_IN_MILLI;
                    }
                }
            }
        }

        return result;
    }

    /**
      Calls timestampFrom(timeStamp, false, isUtc)
      @see DataParser#timestampFrom(String, boolean, boolean)
     */
    public long timestampFrom(final String timeStamp, final boolean isUtc) throws IllegalArgumentException {
        return timestampFrom(timeStamp, false, isUtc);
    }

    /**
      Calls timestampFrom(timeStamp, true, true)
      @see DataParser#timestampFrom(String, boolean, boolean)
     */
    public long dateFrom(final String timeStamp) throws IllegalArgumentException {
        // Time fields are dropped and no zone offset is applied.
        return timestampFrom(timeStamp, true, true);
    }

    /**
      Calls timestampFrom(timeStamp, false, true)
      @see DataParser#timestampFrom(String, boolean, boolean)
     */
    public long dateTimeFrom(final String timeStamp) throws IllegalArgumentException {
        return timestampFrom(timeStamp, false, true);
    }

}
