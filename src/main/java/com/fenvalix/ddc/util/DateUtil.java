/*
 * Static helpers that turn minute counts and epoch-millisecond timestamps into display text and
 * compare calendar days. Each time formatter reads the device's 24-hour setting from the given
 * Context, picks a matching pattern and formats with Android's DateFormat; the Short variants
 * leave out the AM/PM marker.
 */
package com.fenvalix.ddc.util;

import android.content.Context;
import android.text.format.DateFormat;

import java.util.Calendar;
import java.util.Date;

public class DateUtil {

    /**
     * Splits into whole hours and a zero-padded remainder: 135 gives 2:15, 59 gives 0:59, and
     * hours are not wrapped, so 1500 gives 25:00.
     */
    public static String formatMinutesPositive(int minutes) {
        int h = minutes / 60;
        int m = minutes % 60;
        return String.format("%d:%02d", h, m);
    }

    public static String formatTime(Context context, long datetime) {
        boolean is24 = DateFormat.is24HourFormat(context);
        // In 12-hour mode the aa pattern letters add the AM/PM marker.
        String format = is24 ? "k:mm" : "h:mm aa";
        return DateFormat.format(format, new Date(datetime)).toString();
    }

    public static String formatTimeShort(Context context, long datetime) {
        boolean is24 = DateFormat.is24HourFormat(context);
        String format = is24 ? "k:mm" : "h:mm";
        return DateFormat.format(format, new Date(datetime)).toString();
    }

    public static String formatTimeDay(Context context, long datetime) {
        boolean is24 = DateFormat.is24HourFormat(context);
        // E puts the abbreviated weekday name before the time.
        String format = is24 ? "E k:mm" : "E h:mm aa";
        return DateFormat.format(format, new Date(datetime)).toString();
    }


    public static String formatTimeDate(Context context, long datetime) {
        boolean is24 = DateFormat.is24HourFormat(context);
        // Day of month and abbreviated month name come before the time.
        String format = is24 ? "dd MMM k:mm" : "dd MMM h:mm aa";
        return DateFormat.format(format, new Date(datetime)).toString();
    }

    public static String formatTimeDayShort(Context context, long datetime) {
        boolean is24 = DateFormat.is24HourFormat(context);
        String format = is24 ? "E k:mm" : "E h:mm";
        return DateFormat.format(format, new Date(datetime)).toString();
    }


    /**
     * Uses the locale's medium date style, so only the date part is shown.
     */
    public static String formatDate(Context context, long datetime) {
        java.text.DateFormat df = DateFormat.getMediumDateFormat(context);
        return df.format(datetime);
    }

    /**
     * Reuses one Calendar in the default time zone for both dates and compares only year, month
     * and day, so any two times on the same local day match.
     */
    public static boolean isSameDate(Date datetime, Date datetime2) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(datetime);
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        calendar.setTime(datetime2);
        int year2 = calendar.get(Calendar.YEAR);
        int month2 = calendar.get(Calendar.MONTH);
        int day2 = calendar.get(Calendar.DAY_OF_MONTH);

        return year == year2 && month == month2 && day == day2;
    }
}
