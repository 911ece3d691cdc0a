/*
 * Date helpers built on Calendar and SimpleDateFormat: dates relative to today, formatting with a
 * default "yyyyMMdd" pattern, comparisons by calendar day, and turning an "HH:mm"-style string or
 * a formatted date string into a timestamp. Formatting and parsing go through the default locale
 * and time zone.
 */
package org.braviria.nice.util;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateUtils {

    private static final String TAG = "DateUtils";
    private static final String DEFAULT_DATE_FORMAT = "yyyyMMdd";

    /**
     * Day offsets from today; getDate and getDateString add the value directly as a number of
     * days.
     */
    public static final int TODAY = 0;
    public static final int TOMORROW = 1;
    public static final int AFTER_TOMORROW = 2;

    @IntDef(value = {TODAY, TOMORROW, AFTER_TOMORROW})
    @Retention(RetentionPolicy.SOURCE)
    public @interface Day {

    }

    /**
     * The current time of day is kept, so TOMORROW is exactly one calendar day from now, not
     * tomorrow at midnight.
     */
    public static Date getDate(@Day int day) {
        Calendar cal = Calendar.getInstance();

        if (day != TODAY)
            cal.add(Calendar.DATE, day);

        return cal.getTime();
    }

    public static String getDateString(@Day int day) {
        // A new formatter on each call sidesteps sharing a SimpleDateFormat, which is not
        // thread-safe.
        DateFormat df = new SimpleDateFormat(DEFAULT_DATE_FORMAT);
        Calendar cal = Calendar.getInstance();

        if (day != TODAY)
            cal.add(Calendar.DATE, day);

        return df.format(cal.getTime());
    }

    public static String getStringFromDate(Date date, String dateFormat) {
        if (dateFormat == null)
            dateFormat = DEFAULT_DATE_FORMAT;

        if (date == null)
            date = new Date();

        SimpleDateFormat df = new SimpleDateFormat(dateFormat);
        return df.format(date);
    }

    public static String getTimestampString(long timestamp, String timeFormat) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timestamp);
        DateFormat dateFormat = new SimpleDateFormat(timeFormat);
        return dateFormat.format(calendar.getTime());
    }

    /**
     * timeFormat is a DateFormat style such as DateFormat.SHORT, and getDateInstance formats only
     * the date part.
     */
    public static String getTimestampString(long timestamp, int timeFormat) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timestamp);
        DateFormat dateFormat = DateFormat.getDateInstance(timeFormat);
        return dateFormat.format(calendar.getTime());
    }

    /**
     * Equal era, year and day of year means the same calendar day, whatever the times; a null
     * argument gives false.
     */
    public static boolean isSameDay(Calendar cal1, Calendar cal2) {
        return  cal1 != null && cal2 != null &&
                cal1.get(Calendar.ERA) == cal2.get(Calendar.ERA) &&
                cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) &&
                cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Orders by era, then year, then day of year, returning only -1, 0 or 1 and ignoring time of
     * day.
     */
    public static int compareCalendarDay(@NonNull Calendar cal1, @NonNull Calendar cal2) {
        if (cal1.get(Calendar.ERA) == cal2.get(Calendar.ERA)) {
            if (cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR)) {
                if (cal1.get(Calendar.DAY_OF_YEAR) < cal2.get(Calendar.DAY_OF_YEAR)) {
                    return -1;
                } else if (cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR)) {
                    return 0;
                } else {
                    return 1;
                }
            } else if (cal1.get(Calendar.YEAR) < cal2.get(Calendar.YEAR)) {
                return -1;
            } else {
                return 1;
            }
        } else if (cal1.get(Calendar.ERA) < cal2.get(Calendar.ERA)) {
            return -1;
        } else {
            return 1;
        }
    }

    public static long getTimestampFromDateAndTime(Date dateRef, String time, String separator) {
        if (dateRef == null)
            dateRef = new Date();

        if (time == null || time.isEmpty())
            return dateRef.getTime();

        Calendar cal = Calendar.getInstance();
        cal.setTime(dateRef);

        if (separator == null)
            separator = ":";

        // split treats separator as a regular expression; "14:30" with ":" gives hour 14 and
        // minute 30 on dateRef's date, and seconds and milliseconds are left from dateRef.
        String[] hm = time.split(separator);

        // Anything other than exactly two parts falls back to dateRef unchanged; a non-numeric
        // part makes Integer.valueOf throw NumberFormatException.
        if (hm.length != 2)
            return dateRef.getTime();

        cal.set(Calendar.HOUR_OF_DAY, Integer.valueOf(hm[0]));
        cal.set(Calendar.MINUTE, Integer.valueOf(hm[1]));

        return cal.getTimeInMillis();
    }

    public static Date getDateFromString(String date, String format) {
        if (format == null)
            format = DEFAULT_DATE_FORMAT;
        SimpleDateFormat dateFormat = new SimpleDateFormat(format, Locale.getDefault());
        try {
            // Returns null when the text cannot be parsed in the given format.
            return dateFormat.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static long getTimeStampFromString(String date, String format) {
        Date d = getDateFromString(date, format);
        if (d == null)
            return -1;
        return d.getTime();
    }

}
