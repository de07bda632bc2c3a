/*
 * Checks DateUtil's minute formatting, same-day test and clock-time formatting at their edges,
 * switching the system 12/24-hour setting between assertions.
 */
package com.fenvalix.ddc.util;

import android.content.Context;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DateUtilTest {

    /**
     * clear() zeroes every field first, so the result has exactly the given day and time in the
     * default zone, with no leftover milliseconds.
     */
    private static Date at(int day, int hour, int minute, int second, int millis) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(2024, Calendar.MARCH, day, hour, minute, second);
        c.set(Calendar.MILLISECOND, millis);
        return c.getTime();
    }

    @Test
    public void minutesDatesAndClockTimesAtTheirBoundaries() {
        assertEquals("0:00", DateUtil.formatMinutesPositive(0));
        assertEquals("0:59", DateUtil.formatMinutesPositive(59));
        assertEquals("1:00", DateUtil.formatMinutesPositive(60));
        assertEquals("2:15", DateUtil.formatMinutesPositive(135));

        assertTrue(DateUtil.isSameDate(at(14, 0, 0, 0, 0), at(14, 23, 59, 59, 999)));
        assertFalse(DateUtil.isSameDate(at(14, 23, 59, 59, 999), at(15, 0, 0, 0, 0)));
        // Adding 365 days keeps month, day and hour, since the leap day lies before March, so only
        // the year differs. The L keeps 31,536,000,000 ms from overflowing int.
        assertFalse(DateUtil.isSameDate(at(14, 12, 0, 0, 0), new Date(at(14, 12, 0, 0, 0).getTime() + 365L * 24 * 3600 * 1000)));

        Context context = RuntimeEnvironment.getApplication();
        Settings.System.putString(context.getContentResolver(), Settings.System.TIME_12_24, "24");
        // With "24" the hour has no leading zero, so 00:05 shows as 0:05.
        assertEquals("0:05", DateUtil.formatTime(context, at(14, 0, 5, 0, 0).getTime()));
        assertEquals("13:07", DateUtil.formatTimeShort(context, at(14, 13, 7, 0, 0).getTime()));
        Settings.System.putString(context.getContentResolver(), Settings.System.TIME_12_24, "12");
        // With "12" midnight shows as 12 AM and noon as 12 PM, while formatTimeShort leaves the
        // AM/PM marker off.
        assertEquals("12:05 AM", DateUtil.formatTime(context, at(14, 0, 5, 0, 0).getTime()));
        assertEquals("12:30 PM", DateUtil.formatTime(context, at(14, 12, 30, 0, 0).getTime()));
        assertEquals("1:07", DateUtil.formatTimeShort(context, at(14, 13, 7, 0, 0).getTime()));
    }
}
