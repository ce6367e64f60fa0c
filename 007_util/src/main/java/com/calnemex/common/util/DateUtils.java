package com.calnemex.common.util;

import java.sql.Time;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * A bunch of date manipulation methods.
 */
public class DateUtils {
    /**
     * This calendar is read only here. Its zone and DST offsets come from the default time zone
     * once, when the class loads, and later changes to the zone or the season do not update them.
     */
    private static final Calendar cal = new GregorianCalendar();
    private static final int dstOffset = cal.get(Calendar.DST_OFFSET);

    // in milliseconds
    private static final List<Long> times = Arrays.asList(
            TimeUnit.DAYS.toMillis(365),
            TimeUnit.DAYS.toMillis(30),
            TimeUnit.DAYS.toMillis(1),
            TimeUnit.HOURS.toMillis(1),
            TimeUnit.MINUTES.toMillis(1),
            TimeUnit.SECONDS.toMillis(1)
    );

    /**
     * Names are matched to the times list by index, so both lists must keep the same length and
     * order.
     */
    private static final List<String> timesString = Arrays.asList(
            "year", "month", "day", "hour", "minute", "second"
    );
    private static final int tzOffset = cal.get(Calendar.ZONE_OFFSET);
    /**
     * Combined offset in milliseconds. For example, a zone of +1 hour in daylight saving time
     * gives 3600000 + 3600000 = 7200000.
     */
    private static final int tzCorrection = tzOffset + dstOffset;

    /**
     * Converts a century date (CYYMMDD) to a calendar. Not lenient.
     *
     * @param pDate century date
     */
    public static Calendar centuryDateToCalendar(String pDate) throws Exception {
        Validate.isNotNull(pDate);
        if (pDate.trim().length() == 0) {
            return null;
        }
        try {
            int date = Integer.parseInt(pDate);
            // Numeric
            if (date == 0) {
                return null;
            }
        } catch (NumberFormatException e) {
            throw new Exception("Invalid century date ("
                    + pDate
                    + "), reason = value could not be parsed (NumberFormatException)", e);
        }

        ArrayList<String> centuryDateElem = new ArrayList<>();
        if (pDate.length() == 7) {
            String century = pDate.substring(0, 1);
            String year = pDate.substring(1, 3);
            String month = pDate.substring(3, 5);
            String day = pDate.substring(5, 7);

            centuryDateElem.add(century);
            centuryDateElem.add(year);
            centuryDateElem.add(month);
            centuryDateElem.add(day);
        } else {
            throw new Exception("Invalid century date ("
                    + pDate
                    + "), reason = length is not equal to 7");
        }

        int e = Integer.parseInt(centuryDateElem.get(0));
        int y = Integer.parseInt(centuryDateElem.get(1));
        // Calendar months are zero-based, so "03" becomes 2.
        int m = Integer.parseInt(centuryDateElem.get(2)) - 1;
        int d = Integer.parseInt(centuryDateElem.get(3));

        // Because the calendar is strict, an impossible month or day, such as "1240231", is only
        // rejected when a field or the time is later read from the returned calendar.
        Calendar calendar = Calendar.getInstance();
        // Clearing the calendar leaves the time of day at midnight instead of the current time.
        calendar.clear(); // reset all fields
        calendar.setLenient(false); // turn off leniency
        if (e == 1) {
            calendar.set(y + 2000, m, d);
        } else if (e == 0) {
            calendar.set(y + 1900, m, d);
        } else {
            throw new Exception("Invalid century digit ("
                    + e
                    + "), reason = century must be \""
                    + 0
                    + "\" ("
                    + 1900
                    + ") or \""
                    + 1
                    + "\" ("
                    + 2000
                    + ")");
        }
        return calendar;
    }

    /**
     * Converts a century date field into a locale date.
     *
     * <pre>
     * &lt;p&gt;
     * The following are valid century dates:
     * &lt;/p&gt;
     * &lt;/br&gt;
     * &lt;ul&gt;
     * &lt;li&gt;
     * 1000101 == January 1, 2000
     * &lt;li&gt;
     * 0591231 == December 31, 1959
     * &lt;li&gt;
     * 0751231 == December 31, 1975
     * &lt;/ul&gt;
     * &lt;p&gt;
     * See &lt;code&gt;centuryDateToCalendar&lt;/code&gt; for complete discription of correctly formatted century date
     * strings.
     * &lt;/p&gt;
     * </pre>
     *
     * @param cd century date string
     * @return locale date
     */
    public static String centuryDateToLocaleDate(String cd) throws Exception {
        Validate.isNotNull(cd);

        if (cd.trim().length() == 0) {
            return "";
        }
        try {
            int date = Integer.parseInt(cd);
            // Numeric
            if (date == 0) {
                return "";
            }
        } catch (NumberFormatException e) {
            throw new Exception("Invalid century date ("
                    + cd
                    + "), reason value could not be parsed", e);
        }
        // The blank and zero checks above return "" here instead of passing a null calendar to the
        // formatter. getTime() runs the strict check, so an impossible date throws
        // IllegalArgumentException.
        Calendar cal = centuryDateToCalendar(cd);
        // now that we know that the valid date was created, we can format it into
        // a locale date (not lenient, see method above)
        return DateFormat.getDateInstance().format(cal.getTime());
    }

    /**
     * Converts date to unix UTC timestamp.
     *
     * @param date date in yyyyMMddHHmmss format
     * @return zero if date is null, otherwise a timestamp as the number of milliseconds since January 1, 1970, 00:00:00
     * GMT.
     */
    public static long dateToUnixUTCTimestamp(String date) throws Exception {
        if (date == null) {
            return 0;
        }

        // Date.UTC takes the year minus 1900 and a zero-based month, and it reads the fields as
        // UTC whatever the default zone is. For example, "20240315123000" gives year 124 and month
        // 2. Only the first 14 characters are read.
        int year = Integer.parseInt(date.substring(0, 4)) - 1900;
        int month = Integer.parseInt(date.substring(4, 6)) - 1;
        int day = Integer.parseInt(date.substring(6, 8));
        int hour = Integer.parseInt(date.substring(8, 10));
        int minute = Integer.parseInt(date.substring(10, 12));
        int second = Integer.parseInt(date.substring(12, 14));

        return Date.UTC(year, month, day, hour, minute, second);
    }

    /**
     * Converts file timestamp to unix UTC timestamp, rounded down to whole seconds.
     *
     * @param timestamp timestamp to convert
     * @return UTC timestamp -or- zero if timestamp is negative
     * @see #fileTimestampToUnixUTCZonedTimestamp(long)
     */
    public static long fileTimestampToUnixUTCTimestamp(long timestamp) {
        if (timestamp < 0) {
            return 0;
        }
        // Integer division drops the milliseconds, so 1234567 becomes 1234000. Timestamps are
        // non-negative here, so this always rounds down.
        return (timestamp / 1000L) * 1000L;
    }

    /**
     * Converts file timestamp to unix UTC timestamp and modifies the timestamp to its zoned counterpart. Zoned timestamp
     * is timestamp adjusted for timezone.
     *
     * @param timestamp timestamp to convert
     * @return UTC zoned timestamp -or- zero if timestamp is negative
     */
    public static long fileTimestampToUnixUTCZonedTimestamp(long timestamp) {
        if (timestamp < 0) {
            return 0;
        }
        long rndTimestamp = (timestamp / 1000L) * 1000L;
        // This subtracts the combined zone and DST offset taken at class load. For example, with
        // an offset of +1 hour, 7201500 rounds to 7201000 and becomes 3601000.
        return rndTimestamp + getUTCTimezoneCorrection();
    }

    /**
     * Converts a date to a century date.
     * <p/>
     * <p> <code> See parseDate for a description on century dates </code> <table border='1'>
     * <tr><td>Input</td><td>Output</td></tr> <tr><td>January 6, 1959</td><td>0590106</td></tr> <tr><td>December 3,
     * 2024</td><td>1241203</td></tr> <tr><td>February 6,
     * 1945</td><td>0450206</td></tr> </table></code>
     *
     * @param date date
     * @return century date
     */
    public static String formatAsCenturyDate(Date date) {
        Validate.isNotNull(date);

        String year;
        String month;
        String century;
        String day;
        Calendar cal = Calendar.getInstance(Locale.getDefault());
        cal.setTime(date);
        year = Integer.toString((cal.get(Calendar.YEAR))).substring(2, 4);
        month = Integer.toString(cal.get(Calendar.MONTH) + 1);
        // The century digit is the first two year digits minus 19, giving 2024 -> 1 and 1959 -> 0.
        // This and substring(2, 4) assume a four-digit year.
        int newCenturyValue = Integer.parseInt(Integer.toString(cal.get(Calendar.YEAR)).substring(0, 2)) - 19;
        century = Integer.toString(newCenturyValue);
        day = Integer.toString(cal.get(Calendar.DAY_OF_MONTH));

        if (month.length() == 2) {
            month = month + "";
        }
        if (month.length() == 1) {
            month = "0" + month;
        }
        if (day.length() == 2) {
            day = day + "";
        }
        if (day.length() == 1) {
            day = "0" + day;
        }

        return century + year + month + day;
    }

    /**
     * Formats a date into a time string.
     *
     * @param date time
     * @return String of time (HHMMSS format)
     */
    public static String formatAsHHMMSS(Date date) {
        Validate.isNotNull(date);

        Calendar cal = Calendar.getInstance(Locale.getDefault());
        cal.setTime(date);
        String hour = Integer.toString(cal.get(Calendar.HOUR_OF_DAY));

        if (hour.length() == 1) {
            hour = "0" + hour;
        }
        String minute = Integer.toString(cal.get(Calendar.MINUTE));

        if (minute.length() == 1) {
            minute = "0" + minute;
        }
        String second = Integer.toString(cal.get(Calendar.SECOND));

        if (second.length() == 1) {
            second = "0" + second;
        }
        return hour + minute + second;
    }

    public static String formatAsDateTime(Date date) {
        if (date == null) {
            return "";
        }
        // Uses a short date and a medium time in the default locale. Null gives "".
        DateFormat fullTime = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM);
        return fullTime.format(date);
    }

    /**
     * Gives the time in database format: "HHmmss"
     *
     * @param date
     * @return The time in string format.
     */
    public static String formatAsDBTime(Date date) {

        Validate.isNotNull(date);

        // HH is the 24-hour clock, so 2 pm becomes "140000".
        DateFormat df = new SimpleDateFormat("HHmmss");
        df.setLenient(false);

        return df.format(date);
    }

    public static String formatAsTime(Date date) {
        if (date == null) {
            return "";
        }
        DateFormat mediumTime = DateFormat.getTimeInstance(DateFormat.MEDIUM);
        return mediumTime.format(date);
    }

    public static String formatAsTimeShort(Date time) {
        if (time == null) {
            return "";
        }
        DateFormat shortTime = DateFormat.getTimeInstance(DateFormat.SHORT);
        return shortTime.format(time);
    }

    /**
     * Get the number of days between two dates.
     *
     * @param dateFrom starting date
     * @param dateTo   ending date
     * @return number of days between each date
     */
    public static long getDifferenceInDays(Calendar dateFrom, Calendar dateTo) {

        if (dateFrom == null || dateTo == null) {
            return 0;
        }

        int year = dateFrom.get(Calendar.YEAR);
        int month = dateFrom.get(Calendar.MONTH);
        int day = dateFrom.get(Calendar.DAY_OF_MONTH);
        long from = new GregorianCalendar(year, month, day).getTime().getTime();

        year = dateTo.get(Calendar.YEAR);
        month = dateTo.get(Calendar.MONTH);
        day = dateTo.get(Calendar.DAY_OF_MONTH);
        long to = new GregorianCalendar(year, month, day).getTime().getTime();

        // Both dates were rebuilt at local midnight, so the time of day never adds a partial day.
        // The difference is rounded rather than truncated because a day that crosses a daylight
        // saving change is 23 or 25 hours long. For example, a 23-hour spring day gives 0.958
        // days, which rounds to 1. The result is negative when dateTo is before dateFrom.
        double difference = to - from;

        // 1000*60*60*24 = 1 Day ( milliseconds ).
        return Math.round(difference / 86400000.0);
    }

    /**
     * Returns the UTC timezone correction.
     *
     * @return UTC offset
     * @see #fileTimestampToUnixUTCZonedTimestamp(long)
     */
    public static int getUTCTimezoneCorrection() {
        // Returns the negated combined offset. For example, 3600000 becomes -3600000, and zero
        // stays zero.
        if (tzCorrection != 0) {
            return tzCorrection * -1;
        } else {
            return 0;
        }
    }

    /**
     * Convert time in a String in HHMMSS format to a locale time, returns "" if time is null or "0".
     *
     * @param time String in HHMMSS format
     * @return locale time
     */
    public static String HHMMSSToLocaleTime(String time) {
        // Null or "0" gives "". Any length other than 6 throws IllegalArgumentException, and
        // non-digits throw NumberFormatException.
        if (time == null || time.equals("0")) {
            return "";
        }
        Calendar cal = Calendar.getInstance(Locale.getDefault());
        String formatedTime = "";
        ArrayList<String> timeElem = new ArrayList<>();

        String h;
        String m;
        String s;

        int hours;
        int minutes;
        int seconds;

        // HHMMSS
        if (time.length() == 6) {
            h = time.substring(0, 2);
            m = time.substring(2, 4);
            s = time.substring(4, 6);
            timeElem.add(h);
            timeElem.add(m);
            timeElem.add(s);
        } else {
            throw new IllegalArgumentException("Invalid time (" + time + "), reason = time must be in \"HHMMSS\" format");
        }

        hours = Integer.parseInt(timeElem.get(0));
        minutes = Integer.parseInt(timeElem.get(1));
        seconds = Integer.parseInt(timeElem.get(2));

        // Convert something like 140000 (2 pm in military time) to the locale time format.
        cal.clear();
        cal.setLenient(false);
        cal.set(Calendar.HOUR_OF_DAY, hours);
        cal.set(Calendar.MINUTE, minutes);
        cal.set(Calendar.SECOND, seconds);

        formatedTime = DateFormat.getTimeInstance().format(cal.getTime());

        return formatedTime;
    }

    /**
     * Use StringUtils.isDigits instead.
     *
     * @param val
     * @return
     */
    @Deprecated
    public static boolean isLong(String val) {
        return StringUtils.isDigits(val);
    }

    public static boolean isValidYYYYMMDDOrLocaleDate(String st) throws Exception {
        Validate.isNotNull(st);
        Calendar cal = Calendar.getInstance(Locale.getDefault());

        // The digit path needs exactly 8 digits, or parseDateYYYYMMDD throws. An impossible date
        // throws IllegalArgumentException from getTime() instead of returning false.
        if (StringUtils.isDigits(st)) {
            ArrayList<String> dateElem = parseDateYYYYMMDD(st);
            int year = Integer.parseInt(dateElem.get(0));
            int month = Integer.parseInt(dateElem.get(1));
            int day = Integer.parseInt(dateElem.get(2));
            cal.clear(); // reset all fields
            cal.setLenient(false); // turn off leniency
            cal.set(year, month - 1, day);
            // If the date is invalid then an exception will be raised when getTime() is called on Calendar.
            cal.getTime();
            return true;
        } else {
            // Unparseable text throws ParseException. Only a form that parses but does not match
            // the canonical form returns false.
            if (localeDateStrictToYYYYMMDD(st) != null) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * This method is useful for converting a locale date into a java.sql.Date object with setDate setDate(date,
     * localeDateStrictToYYYYMMDD(date));
     *
     * @param date date in locale date format
     * @return yyyyMMdd
     */
    public static String localeDateStrictToYYYYMMDD(String date) throws ParseException {

        Validate.isNotNull(date);
        Calendar cal = Calendar.getInstance(Locale.getDefault());
        DateFormat.getDateInstance().setLenient(false);

        Date dt = DateFormat.getDateInstance().parse(date);
        // The parser can accept trailing text and looser spellings. Requiring format(parse(x)) to
        // equal x, ignoring case, admits only the exact default-locale form. Any other form
        // returns null instead of throwing.
        if (!date.equalsIgnoreCase(DateFormat.getDateInstance().format(dt))) {
            return null;
        }

        String year;
        String month;
        String day;

        cal.clear(); // reset all fields
        cal.setLenient(false); // turn off leniency
        cal.setTime(dt);
        cal.getTime();

        year = Integer.toString((cal.get(Calendar.YEAR)));
        month = Integer.toString(cal.get(Calendar.MONTH) + 1);
        day = Integer.toString(cal.get(Calendar.DAY_OF_MONTH));

        if (month.length() == 2) {
            month = month + "";
        }
        if (month.length() == 1) {
            month = "0" + month;
        }
        if (day.length() == 2) {
            day = day + "";
        }
        if (day.length() == 1) {
            day = "0" + day;
        }
        return year + month + day;
    }

    /**
     * Output is yyyyMMdd. substring(0, 4) requires a year of at least four digits.
     */
    public static String localeDateTOCCYYMMDD(String localDate) throws ParseException {

        Validate.isNotNull(localDate);
        DateFormat df = DateFormat.getDateInstance();
        Calendar cal = Calendar.getInstance(Locale.getDefault());
        df.setLenient(false);
        Date date = df.parse(localDate);

        // This is the same round-trip check as in localeDateStrictToYYYYMMDD. A non-canonical form
        // returns null.
        if (!localDate.equalsIgnoreCase(df.format(date))) {
            return null;
        }
        String year = "";
        String month = "";
        String day = "";

        cal.setTime(date);
        year = Integer.toString((cal.get(Calendar.YEAR))).substring(0, 4);
        month = Integer.toString(cal.get(Calendar.MONTH) + 1);
        day = Integer.toString(cal.get(Calendar.DAY_OF_MONTH));

        if (month.length() == 2) {
            month = month + "";
        }
        if (month.length() == 1) {
            month = "0" + month;
        }
        if (day.length() == 2) {
            day = day + "";
        }
        if (day.length() == 1) {
            day = "0" + day;
        }

        return year + month + day;
    }

    /**
     * Converts a date to a century date.
     * <p/>
     * <p> <code> See parseDate for a description on century dates </code> <table border='1'>
     * <tr><td>Input</td><td>Output</td></tr> <tr><td>January 6, 1959</td><td>0590106</td></tr> <tr><td>December 3,
     * 2024</td><td>1241203</td></tr> <tr><td>February 6,
     * 1945</td><td>0450206</td></tr> </table></code>
     *
     * @param date date
     * @return century date
     */
    public static String localeDateToCenturyDate(Date date) {
        Validate.isNotNull(date);
        String year;
        String month;
        String century;
        String day;
        Calendar calendar = Calendar.getInstance(Locale.getDefault());
        calendar.setTime(date);
        year = Integer.toString((calendar.get(Calendar.YEAR))).substring(2, 4);
        month = Integer.toString(calendar.get(Calendar.MONTH) + 1);
        int newCenturyValue = Integer.parseInt(Integer.toString(calendar.get(Calendar.YEAR)).substring(0, 2)) - 19;
        century = Integer.toString(newCenturyValue);
        day = Integer.toString(calendar.get(Calendar.DAY_OF_MONTH));

        if (month.length() == 2) {
            month = month + "";
        }
        if (month.length() == 1) {
            month = "0" + month;
        }
        if (day.length() == 2) {
            day = day + "";
        }
        if (day.length() == 1) {
            day = "0" + day;
        }

        return century + year + month + day;
    }

    public static String localeDateTOCenturyDate(String localDate) throws ParseException {
        Validate.isNotNull(localDate);
        DateFormat df = DateFormat.getDateInstance();
        Calendar cal = Calendar.getInstance(Locale.getDefault());
        df.setLenient(false);

        Date date = df.parse(localDate);

        // This is the same round-trip check, and the century digit below follows the rule in
        // formatAsCenturyDate.
        if (!localDate.equalsIgnoreCase(df.format(date))) {
            return null;
        }
        String century = "";
        String year = "";
        String month = "";
        String day = "";
        cal.setTime(date);
        year = Integer.toString((cal.get(Calendar.YEAR))).substring(2, 4);
        month = Integer.toString(cal.get(Calendar.MONTH) + 1);
        century = Integer.toString((Integer.parseInt(Integer.toString(cal.get(Calendar.YEAR)).substring(0, 2))) - 19);
        day = Integer.toString(cal.get(Calendar.DAY_OF_MONTH));

        if (month.length() == 2) {
            month = month + "";
        }
        if (month.length() == 1) {
            month = "0" + month;
        }
        if (day.length() == 2) {
            day = day + "";
        }
        if (day.length() == 1) {
            day = "0" + day;
        }
        return century + year + month + day;
    }

    /**
     * Converts a locale date/time to a timestamp stored in an integer field in OS400.
     *
     * @param localDateFormat local date string
     * @return OS400 timestamp "CYYMMDDHHMMSS"
     * @throws java.text.ParseException thrown when date cannot be parsed.
     */
    public static String localeDateTOOS400Timestamp(String localDateFormat) throws ParseException {

        DateFormat dtf = DateFormat.getDateTimeInstance();
        dtf.setLenient(false);
        Date date = null;

        date = dtf.parse(localDateFormat);

        if (!localDateFormat.equalsIgnoreCase(dtf.format(date))) {
            return null;
        }

        // The formatter's calendar holds the date set by the parse and format calls above. These
        // fields therefore describe that same date.
        int year = dtf.getCalendar().get(Calendar.YEAR);
        int hour = dtf.getCalendar().get(Calendar.HOUR_OF_DAY);
        int minute = dtf.getCalendar().get(Calendar.MINUTE);
        int second = dtf.getCalendar().get(Calendar.SECOND);
        // The first two digits of the year are subtracted from 20, giving 2024 -> 0 and 1999 -> 1.
        // The swap below turns this into the century digit: 1 for 2000s and 0 for 1900s. Any other
        // value passes through unchanged.
        int century = 20 - Integer.parseInt(Integer.toString(year).substring(0, 2));

        if (century == 1) {
            century = 0;
        } else if (century == 0) {
            century = 1;
        }

        DateFormat sdf = new SimpleDateFormat("yyMMdd");

        // Example output: "1240315143005" for March 15, 2024 at 14:30:05.
        return century + sdf.format(date) + String.format("%02d%02d%02d", hour, minute, second);
    }

    /**
     * Converts a locale date to a timestamp value.
     *
     * @param date locale date
     * @return UTC timestamp
     */
    public static long localeDateToTimestamp(Date date) {

        if (date == null) {
            return 0;
        }
        return date.getTime();
    }

    /**
     * Converts a date to yyyyMMdd
     *
     * @param date Date
     * @return yyyyMMdd
     */
    public static String localeDateToYYYYMMDD(Date date) {
        Validate.isNotNull(date);

        String year;
        String month;
        String day;
        Calendar calendar = Calendar.getInstance(Locale.getDefault());
        calendar.setTime(date);
        year = Integer.toString(calendar.get(Calendar.YEAR));
        month = Integer.toString(calendar.get(Calendar.MONTH) + 1);
        day = Integer.toString(calendar.get(Calendar.DAY_OF_MONTH));

        if (month.length() == 2) {
            month = month + "";
        }
        if (month.length() == 1) {
            month = "0" + month;
        }
        if (day.length() == 2) {
            day = day + "";
        }
        if (day.length() == 1) {
            day = "0" + day;
        }
        return year + month + day;
    }

    /**
     * Convert locale time (HH:MM:SS) to HHMMSS format
     *
     * @param localTime locale time
     */
    public static String localeTimeToHHMMSS(String localTime) throws ParseException {
        // An empty separator gives the compact HHMMSS form.
        return (localeTimeToHHMMSS(localTime, ""));
    }

    /**
     * Convert locale time (HH:MM:SS) to HHMMSS format
     *
     * @param localTime  locale time
     * @param pSeparator a separator string to insert between the hours, minutes and seconds
     */
    public static String localeTimeToHHMMSS(String localTime, String pSeparator) throws ParseException {

        Validate.isNotNull(localTime);
        Validate.isNotNull(pSeparator);

        Calendar cal = Calendar.getInstance(Locale.getDefault());
        DateFormat df = DateFormat.getTimeInstance();
        df.setLenient(false);

        Date dt = df.parse(localTime);

        String h = null;
        String m = null;
        String s = null;

        /* Reset all of the fields */
        cal.clear(); // reset all fields
        cal.setLenient(false); // turn off leniency
        cal.setTime(dt);

        /* Have the fields get re-calculated */
        cal.getTime();

        /* Get the components of the time */
        h = Integer.toString(cal.get(Calendar.HOUR_OF_DAY));
        m = Integer.toString(cal.get(Calendar.MINUTE));
        s = Integer.toString(cal.get(Calendar.SECOND));

        if (h.length() == 1) {
            h = "0" + h;
        }

        if (m.length() == 1) {
            m = "0" + m;
        }

        if (s.length() == 1) {
            s = "0" + s;
        }

        return h + pSeparator + m + pSeparator + s;
    }

    /**
     * Converts a java.sql.Time to HHMMSS format
     *
     * @param time time
     */
    public static String localeTimeToHHMMSS(Time time) throws ParseException {
        // The Time is formatted and then parsed back, so only the time of day reaches the result.
        DateFormat df = DateFormat.getTimeInstance();
        return (localeTimeToHHMMSS(df.format(time)));
    }

    /**
     * Prints sample durations, from under a second up to years.
     */
    public static void main(String[] args) {
        System.out.println(toDuration(123));
        System.out.println(toDuration(1230));
        System.out.println(toDuration(12300));
        System.out.println(toDuration(123000));
        System.out.println(toDuration(1230000));
        System.out.println(toDuration(12300000));
        System.out.println(toDuration(123000000));
        System.out.println(toDuration(1230000000));
        System.out.println(toDuration(12300000000l));
        System.out.println(toDuration(123000000000l));
    }

    /**
     * Converts a OS400 timestamp in the format CYYMMDDHHMMSS to a new locale date.
     *
     * @param timeStamp OS400 timestamp "CYYMMDDHHMMSS"
     * @return date in locale format
     */
    public static String OS400TimestampToLocaleDate(String timeStamp)
            throws Exception {

        // A null date, from all zeros or a non-digit timestamp, is reported as thirteen zeros
        // instead of a formatted date.
        Date date = OS400TimestampToDate(timeStamp);
        if (date == null) {
            return "0000000000000";
        }
        DateFormat dt = DateFormat.getDateTimeInstance();
        return dt.format(date);
    }

    /**
     * Converts a OS400 timestamp in the format CYYMMDDHHMMSS to a Date object. Leniency = false for this method
     *
     * @param timeStamp OS400 timestamp "CYYMMDDHHMMSS"
     * @return Date object
     */
    public static Date OS400TimestampToDate(String timeStamp)
            throws Exception {

        Validate.isNotNull(timeStamp);

        if (timeStamp.charAt(0) < 32) {
            throw new Exception(
                    "Invalid OS400 timestamp ("
                            + timeStamp
                            + "), reason = value must be a 13 digit string in the format CYYMMDDHHMMSS");
        }

        // Thirteen zeros stand for "no timestamp" and map to null. OS400TimestampToLocaleDate
        // turns that null back into the same thirteen zeros.
        if (timeStamp.equals("0000000000000")) {
            return null;
        }

        Calendar cal = Calendar.getInstance(Locale.getDefault());

        DateFormat df = DateFormat.getDateInstance();
        DateFormat tf = DateFormat.getTimeInstance();
        // A timestamp containing anything but digits returns null.
        if (StringUtils.isDigits(timeStamp)) { // then we are safe to move on
            if (timeStamp.length() != 13) {
                throw new Exception(
                        "Invalid OS400 timestamp ("
                                + timeStamp
                                + "), reason = value must be a 13 digit string in the format CYYMMDDHHMMSS");

            }
            df.setLenient(false);
            tf.setLenient(false);

            /* Reset all of the fields */
            cal.clear(); // reset all fields
            cal.setLenient(false); // turn off leniency

            // The first 7 characters are the century date and the last 6 are HHMMSS. Each part
            // goes through the default locale format and is parsed back, so the df and tf
            // calendars end up holding the date and time fields. A zero date part gives an empty
            // string, which the parse rejects with a ParseException.
            String centuryDate = centuryDateToLocaleDate(timeStamp.substring(0, 7));
            String time = HHMMSSToLocaleTime(timeStamp.substring(7, 13));
            df.parse(centuryDate);
            tf.parse(time);
            cal.set(df.getCalendar().get(Calendar.YEAR),
                    df.getCalendar().get(Calendar.MONTH),
                    df.getCalendar().get(Calendar.DAY_OF_MONTH),
                    tf.getCalendar().get(Calendar.HOUR_OF_DAY),
                    tf.getCalendar().get(Calendar.MINUTE),
                    tf.getCalendar().get(Calendar.SECOND));

            try {
                return cal.getTime();
            } catch (Exception e) {
                // The strict calendar rejected the values; fall back to lenient calculation.
                tf.setLenient(true);
                cal.setLenient(true);
                return cal.getTime();

            }
        } else {
            return null;
        }
    }

    /**
     * Takes a date input and parses it into an array list.
     *
     * @param date
     * @return ArrayList - year month day
     */
    public static ArrayList<String> parseDateYYYYMMDD(String date) {
        Validate.isNotNull(date);

        String y;
        String m;
        String d;
        // Only the length is checked here. The three parts are returned as strings, in year,
        // month, day order.
        if (date.length() == 8) {
            ArrayList<String> dateElem = new ArrayList<>();
            y = date.substring(0, 4);
            m = date.substring(4, 6);
            d = date.substring(6, 8);
            dateElem.add(y);
            dateElem.add(m);
            dateElem.add(d);
            return dateElem;
        } else {
            throw new IllegalArgumentException("failed to parse date (date=" + date + "), reason = date length is not equal to 8");
        }

    }

    public static Date timestampToDate(long timeStamp) {
        // Negative values map to null. Zero gives the epoch.
        if (timeStamp < 0) {
            return null;
        }
        return new Date(timeStamp);
    }

    public static Date timeToDate(String time, String format) throws ParseException {

        // A new formatter is created on each call because SimpleDateFormat instances are not
        // thread-safe.
        SimpleDateFormat formatter = new SimpleDateFormat(format);
        formatter.setLenient(false);
        return formatter.parse(time);
    }

    /**
     * Converts a String date in the format of yyyyMMddHHmmss to a timestamp.
     *
     * @param time yyyyMMddHHmmss date
     * @return timestamp
     */
    public static long timeToTimestamp(String time) throws ParseException {

        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
        formatter.setLenient(false);
        // Parsing starts at the beginning of the string and does not require the whole string to
        // be consumed.
        Date tempDate = formatter.parse(time);
        return tempDate.getTime();

    }

    public static long timeToTimestamp(String time, String format) throws ParseException {

        SimpleDateFormat formatter = new SimpleDateFormat(format);
        formatter.setLenient(false);
        Date tempDate = formatter.parse(time);
        return tempDate.getTime();

    }

    /**
     * The time of day is dropped. The date is rebuilt as yyyyMMdd and formatted in the default
     * locale.
     */
    public static String toDate(Date date) {

        Validate.isNotNull(date);

        Calendar cal = Calendar.getInstance();
        String year = "";
        String month = "";
        String day = "";

        cal.setTime(date);
        year = Integer.toString((cal.get(Calendar.YEAR)));
        month = Integer.toString(cal.get(Calendar.MONTH) + 1);
        day = Integer.toString(cal.get(Calendar.DAY_OF_MONTH));

        if (month.length() == 2) {
            month = month + "";
        }
        if (month.length() == 1) {
            month = "0" + month;
        }
        if (day.length() == 2) {
            day = day + "";
        }
        if (day.length() == 1) {
            day = "0" + day;
        }
        return YYMMDDToLocaleDate(year + month + day);
    }

    /**
     * The duration is in milliseconds, and the first unit with a whole count of at least 1 wins,
     * truncated. For example, 123000000 gives "1 day ago" and 12300000000 gives "4 months ago".
     * Values under 1000, including negative ones, give "0 second ago".
     */
    public static String toDuration(long duration) {
        StringBuffer res = new StringBuffer();
        for (int i = 0; i < times.size(); i++) {
            Long current = times.get(i);
            long temp = duration / current;
            if (temp > 0) {
                // The plural "s" is added only for counts above 1.
                res.append(temp).append(" ").append(timesString.get(i)).append(temp > 1 ? "s" : "").append(" ago");
                break;
            }
        }
        if ("".equals(res.toString())) {
            return "0 second ago";
        } else {
            return res.toString();
        }
    }

    /**
     * Converts YYYYMMDD To A LocaleDate
     *
     * @param date YYYYMMDD date
     * @return locale date
     */
    public static String YYMMDDToLocaleDate(String date) {

        Validate.isNotNull(date);

        Calendar cal = Calendar.getInstance(Locale.getDefault());
        ArrayList<String> dateElem = new ArrayList<>();
        String y;
        String m;
        String d;
        int day;
        int month;
        int year;
        // The input must be 8 characters in yyyyMMdd order. Any other length throws
        // IllegalArgumentException.
        if (date.length() == 8) {
            y = date.substring(0, 4);
            m = date.substring(4, 6);
            d = date.substring(6, 8);
            dateElem.add(y);
            dateElem.add(m);
            dateElem.add(d);
            year = Integer.parseInt(dateElem.get(0));
            month = Integer.parseInt(dateElem.get(1));
            day = Integer.parseInt(dateElem.get(2));

            // Convert 20000101 to January 1, 2000
            cal.clear(); // reset all fields
            cal.setLenient(false); // turn off leniency
            // The month is converted to zero-based. The strict calendar rejects impossible dates
            // when getTime() is called.
            cal.set(year, month - 1, day);
            return (DateFormat.getDateInstance().format(cal.getTime()));
        } else {
            throw new IllegalArgumentException("Invalid date (" + date + "), reason = length is not equal to 8");
        }
    }

    /**
     * Converts a String date in the format of yyyyMMddHHmmss to locale date.
     *
     * @param time yyyyMMddHHmmss date
     * @return converted date
     */
    public static Date YYYYMMDDHHMMSSToLocaleDate(String time) throws ParseException {

        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
        formatter.setLenient(false);
        return formatter.parse(time);
    }

    /**
     * Converts a date in yyyyMMdd to a locale date
     *
     * @param st yyyyMMdd
     * @return locale date
     */
    public static String YYYYMMDDToLocaleDate(String st) {

        Validate.isNotNull(st);

        DateFormat df = DateFormat.getDateInstance();
        Calendar cal = Calendar.getInstance(Locale.getDefault());
        int y;
        int m;
        int d;
        // Throws IllegalArgumentException unless the input is 8 characters long.
        ArrayList<String> dateElem = parseDateYYYYMMDD(st);

        // The whole point of this exercise is to convert 20000101 to January 1, 2000
        y = Integer.parseInt(dateElem.get(0));
        m = Integer.parseInt(dateElem.get(1));
        d = Integer.parseInt(dateElem.get(2));
        cal.clear(); // reset all fields
        cal.setLenient(false); // turn off leniency
        cal.set(y, m - 1, d);

        return df.format(cal.getTime());
    }

    /**
     * Converts a Calendar to Locale String Date format (MMM d, yyyy) ex: Sep 25, 2003
     */
    public static String calendarToLocaleStringDate(Calendar calendar) {
        // Null input gives "" instead of an exception. Output uses the short month name of the
        // default locale and an unpadded day, for example "Sep 25, 2003".
        try {
            Validate.isNotNull(calendar);
        } catch (ValidateFailException e) {
            return "";
        }

        int day = calendar.get(Calendar.DAY_OF_MONTH);
        String month = calendar.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault());
        int year = calendar.get(Calendar.YEAR);

        StringBuffer buf = new StringBuffer();
        buf.append(month + " " + day + ", " + year);

        return buf.toString();
    }

    /**
     * Converts a Date to String format May 1, 2006
     */
    public static String dateToLocaleStringDate(Date date) {
        try {
            Validate.isNotNull(date);
        } catch (ValidateFailException e) {
            return "";
        }
        int day;
        String month;
        int year;
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        day = calendar.get(Calendar.DAY_OF_MONTH);
        month = calendar.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault());
        year = calendar.get(Calendar.YEAR);

        StringBuffer buf = new StringBuffer();
        buf.append(month + " " + day + ", " + year);

        return buf.toString();
    }

    /**
     * Get todays date and return it in string format
     */

    public static String convertTodayToLocaleStringDate() {
        Calendar todaysDate = Calendar.getInstance();
        return convertToLocaleStringDate(
                todaysDate.get(Calendar.YEAR),
                todaysDate.get(Calendar.MONTH),
                todaysDate.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * Converts year, month, day integer info to a locale date format string
     *
     * @param pYear  year in full
     * @param pMonth month in int 0 = January, 1 = Feb, ... 11 = Dec.
     * @param pDay   day of the month as an int
     * @return locale date format string
     */
    public static String convertToLocaleStringDate(int pYear, int pMonth, int pDay) {
        DateFormat df = DateFormat.getDateInstance();
        // The calendar starts at the current instant, and only the date fields are replaced, so
        // the time of day is kept. The calendar is lenient by default, so an out-of-range day
        // rolls into the next month.
        Calendar c = Calendar.getInstance();
        // pMonth is zero-based, matching Calendar.MONTH.
        c.set(Calendar.YEAR, pYear);
        c.set(Calendar.MONTH, pMonth);
        c.set(Calendar.DAY_OF_MONTH, pDay);

        return df.format(c.getTime()).toString();
    }

    /**
     * @param pLocaleDateString A locale date string, like "Nov 9, 2011".
     * @return A three element integer array with the values for the year, month, and day of the date. In this array, the
     * day and year are the common numeric values, but the month is 1 less than the common numeric value. For example,
     * November is 10 in the returned array instead of being 11.
     * @throws Exception When the string date is invalid.
     */
    public static int[] getLocaleDateValues(
            String pLocaleDateString) throws Exception {
        // The input must be English "Mon d, yyyy" text at fixed positions. The returned month is
        // zero-based, and the array order is year, month, day.
        if (StringUtils.isEmpty(pLocaleDateString)) {
            throw new Exception("Failed to get the integer values of the "
                    + "locale date because null or an empty string is "
                    + "passed as input.");
        }

        int month;

        // Get the three letter month.
        String monthString = pLocaleDateString.substring(0, 3);

        if (monthString.equalsIgnoreCase("Jan")) {
            month = 0;
        } else if (monthString.equalsIgnoreCase("Feb")) {
            month = 1;
        } else if (monthString.equalsIgnoreCase("Mar")) {
            month = 2;
        } else if (monthString.equalsIgnoreCase("Apr")) {
            month = 3;
        } else if (monthString.equalsIgnoreCase("May")) {
            month = 4;
        } else if (monthString.equalsIgnoreCase("Jun")) {
            month = 5;
        } else if (monthString.equalsIgnoreCase("Jul")) {
            month = 6;
        } else if (monthString.equalsIgnoreCase("Aug")) {
            month = 7;
        } else if (monthString.equalsIgnoreCase("Sep")) {
            month = 8;
        } else if (monthString.equalsIgnoreCase("Oct")) {
            month = 9;
        } else if (monthString.equalsIgnoreCase("Nov")) {
            month = 10;
        } else if (monthString.equalsIgnoreCase("Dec")) {
            month = 11;
        } else {
            throw new Exception("The '"
                    + pLocaleDateString
                    + "' date is not a valid locale date: The month must "
                    + "be the first three letters of a month.");
        }

        // Validate that there is a comma after the day.
        int indexOfComma = pLocaleDateString.indexOf(",");
        // The comma sits at index 5 for a one-digit day ("Nov 9, 2011") and at index 6 for a
        // two-digit day ("Nov 19, 2011").
        if ((indexOfComma != 5) && (indexOfComma != 6)) {
            throw new Exception("The '"
                    + pLocaleDateString
                    + "' date is not a valid locale date: A comma must "
                    + "be after the day number.");
        }

        try {
            // Validate the day.
            int day = Integer.valueOf(pLocaleDateString.substring(4, indexOfComma));
            // The day is only checked against 1 to 31, not against the length of the month.
            if ((day < 1) || (day > 31)) {
                throw new Exception("The '"
                        + pLocaleDateString
                        + "' date is not a valid locale date: The day "
                        + "must be between 1 and 31.");
            }

            // Validate the year.
            int year = Integer.valueOf(pLocaleDateString.substring(indexOfComma + 2));
            // The year starts two characters after the comma, so exactly one space must follow the
            // comma.
            if ((year < 1752) || (year > 9999)) {
                throw new Exception("The '"
                        + pLocaleDateString
                        + "' date is not a valid locale date: The year "
                        + "must be between 1752 and 9999.");
            }

            return new int[] {year, month, day};
        } catch (NumberFormatException e) {
            throw new Exception("The '"
                    + pLocaleDateString
                    + "' date is not a valid locale date.",
                    e);
        }
    }
}
