package eu.selvoza.passkeep.utils;

import android.annotation.SuppressLint;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public class DateFormatter {

    /**
     * Gets the current date and time to add to file name
     *
     * @return the current date between timestamps as dd-MM-yy_HHmmss
     */
    @SuppressLint("SimpleDateFormat")
    public static String getFileTimestamp() {
        // Unlike getTimestamp, this has no slashes or colons, so it can be used in a file name.
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yy_HHmmss", Locale.ENGLISH);
        return sdf.format(new Date());
    }

    /**
     * Compares two dates by year, then month, then day of month
     *
     * @param d1 The first date
     * @param d2 The second date
     * @return the first non-zero difference of year, month or day of month, otherwise 0
     */
    private static int dayDifference(Date d1, Date d2) {
        // Returns the first differing field's difference, not a count of days. Only its zero or
        // non-zero value is meaningful.
        GregorianCalendar g1 = new GregorianCalendar();
        GregorianCalendar g2 = new GregorianCalendar();
        g1.setTime(d1);
        g2.setTime(d2);
        if (g1.get(Calendar.YEAR) != g2.get(Calendar.YEAR)) {
            return g1.get(Calendar.YEAR) - g2.get(Calendar.YEAR);
        } else if (g1.get(Calendar.MONTH) != g2.get(Calendar.MONTH)) {
            return g1.get(Calendar.MONTH) - g2.get(Calendar.MONTH);
        } else {
            return g1.get(Calendar.DATE) - g2.get(Calendar.DATE);
        }
    }

    /**
     * Gets the year value out of the given date
     *
     * @param d the date to get the year out of
     * @return the year value of the given date
     */
    private static int getYear(Date d) {
        GregorianCalendar gc = new GregorianCalendar();
        gc.setTime(d);
        return gc.get(Calendar.YEAR);
    }

    /**
     * Gets the months abbreviation from given date; Jan, Feb etc.
     *
     * @param d the date to get the month from
     * @return the months abbreviation from the given date
     */
    private static String getMonthAbbrev(Date d) {
        GregorianCalendar gc = new GregorianCalendar();
        gc.setTime(d);
        SimpleDateFormat sdf = new SimpleDateFormat("MMM", Locale.ENGLISH);
        return sdf.format(gc.getTime());
    }

    /**
     * Gets the value of the day in the date
     *
     * @param d the date to get the day of month from
     * @return int value of day of month
     */
    private static int getDayOfMonth(Date d) {
        GregorianCalendar gc = new GregorianCalendar();
        gc.setTime(d);
        return gc.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Formats the time from given date
     *
     * @param d the date to format time from
     * @return the formatted time from date e.g. HH:mm
     */
    private static String formatTime(Date d) {
        GregorianCalendar gc = new GregorianCalendar();
        gc.setTime(d);
        int hr = gc.get(Calendar.HOUR_OF_DAY);
        int min = gc.get(Calendar.MINUTE);

        return padTwoDigits(hr) + ":" + padTwoDigits(min);
    }

    /**
     * Adds a 0 to a one digit value
     *
     * @param val the value to pad
     * @return the padded number in String form
     */
    private static String padTwoDigits(int val) {
        String s = String.valueOf(val);
        // Meant for hours and minutes. For example, 7 gives "07" and 12 gives "12".
        return (val < 10 ? "0" + s : s);
    }

    /**
     * Formats the given date for showing running list of when passwords where updated
     *
     * @param dateString the date to format as a string
     * @return the formatted data as a string
     * @throws ParseException if the date string is not parsable
     */
    public static String formatRelativeDate(String dateString) throws ParseException {
        // A null input returns "".
        String formatted = "";

        if (dateString != null) {
            dateString = dateString.trim();
            // Parsed in the default time zone. An unparsable string throws ParseException.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
            Date d = sdf.parse(dateString);

            // add an hour if daylight saving time is in effect at that date
            GregorianCalendar gc = new GregorianCalendar();
            gc.setTime(d);

            // Adds an hour when DST is in effect at the parsed date. For example, 23:30 becomes
            // 00:30 the next day and is then shown as a day and month.
            if (TimeZone.getDefault().inDaylightTime(d)) {
                gc.add(Calendar.HOUR_OF_DAY, 1);
            }

            d = gc.getTime();
            Date cd = new Date();

            // Same day gives "HH:mm", such as "09:05". Same year gives day and English month, such
            // as "5 Mar". Otherwise it gives month and year.
            if (dayDifference(d, cd) == 0) {
                formatted = formatTime(d);

            } else {
                int cdYear = getYear(cd);
                int dYear = getYear(d);
                if (dYear != cdYear) {
                    formatted = getMonthAbbrev(d) + " " + dYear;

                } else {
                    formatted = "" + getDayOfMonth(d) + " " + getMonthAbbrev(d);
                }
            }
        }
        return formatted;
    }
}
