/*
 * Checks Schedule's day encoding and next-start computation. The application context is used only
 * for localized day labels. A day value is 100 plus a seven-bit week mask with bit 0 for Monday.
 * setDay and setDayIndex add or remove bits by day code, and setDay with a long stores a date
 * instead. The stored text forms round-trip to an equal Schedule, and getNextAlarm returns the
 * first marked start after the current minute, or −1.
 */
package com.fenvalix.ddc.schedules;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class ScheduleTest {

    /** Local time on January 2024 days; the 15th is a Monday. */
    private static long at(int day, int hour, int minute, int second) {
        Calendar c = Calendar.getInstance();
        c.clear();
        // Calendar months are zero-based, and clear() leaves seconds and milliseconds at zero.
        c.set(2024, Calendar.JANUARY, day, hour, minute, second);
        return c.getTimeInMillis();
    }

    @Test
    public void dayCodesAddToTheWeekMaskAndSurviveTheStoredForms() {
        Context context = RuntimeEnvironment.getApplication();
        Schedule schedule = new Schedule(8, 0, 0, 30);
        schedule.setDay(2);
        // 105 = 100 + 0b101: bit 0 from the constructor's code 0 (Monday) and bit 2 from code 2
        // (Wednesday).
        assertEquals(105, schedule.getDay());
        assertEquals("MO-WE", schedule.getDaysShort());
        schedule.setDay(7);
        schedule.setDay(5);
        // Code 7 adds bits 0–4 and code 5 adds bit 5: 100 + 63 = 163.
        assertEquals(100 + 0b0111111, schedule.getDay());
        assertEquals("Weekdays Sat ", schedule.getDayPresentation(context));
        schedule.setDay(9);
        assertEquals("Every day", schedule.getDayPresentation(context));
        // Index 8 set to false removes bits 5 and 6 from every day, leaving Monday to Friday.
        schedule.setDayIndex(8, false);
        assertEquals("MO-TU-WE-TH-FR", schedule.getDaysShort());
        schedule.setDayIndex(10, false);
        // Index 10 set to false clears the rest; 100 is the empty mask.
        assertEquals(100, schedule.getDay());
        assertEquals("NONE", schedule.getDaysShort());
        assertEquals("Never", schedule.getDayPresentation(context).trim());

        // The day field may carry a label, with the mask value in parentheses. toString appends
        // state 1 and the default whitelist.
        Schedule wednesday = new Schedule("8@@@0@@@MO-WE(105)@@@30");
        assertTrue(wednesday.isDaySet(0) && wednesday.isDaySet(2) && !wednesday.isDaySet(1));
        assertEquals("8@@@0@@@MO-WE(105)@@@30@@@1@@@settings_app_list", wednesday.toString());
        Schedule again = new Schedule(wednesday.toString());
        assertEquals(wednesday, again);
        assertEquals(wednesday.hashCode(), again.hashCode());

        // Six fields with a bare code 7 in the day field: the code becomes mask 31 (131).
        // toStorageString writes 131 back, while toStringLegacy3 writes 7.
        Schedule legacy = new Schedule("21@@@30@@@7@@@45@@@0@@@work");
        assertEquals(131, legacy.getDay());
        assertEquals("21@@@30@@@131@@@45@@@0@@@work", legacy.toStorageString());
        assertEquals("21@@@30@@@7@@@45@@@0@@@work", legacy.toStringLegacy3());
        assertEquals(0, legacy.getState());
        assertEquals("work", legacy.getWhitelist());

        Schedule date = new Schedule(8, 0, 0, 30);
        // A date replaces the mask; 19 January 2024 is a Friday, shown as "FR-1/19".
        date.setDay(at(19, 0, 0, 0));
        assertEquals("FR-1/19", date.getDaysShort());
        assertEquals(date, new Schedule(date.toString()));
        try {
            // Fewer than four fields are rejected.
            new Schedule("8@@@0@@@105");
            fail("three fields");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void nextStartIsTheNextMarkedDayAfterTheCurrentMinute() {
        // Monday the 15th at 09:00:30.
        long monday9 = at(15, 9, 0, 30);
        Schedule monday = new Schedule(8, 0, 0, 30);
        // 08:00 has already passed this Monday, so the next start is the following Monday, the
        // 22nd.
        assertEquals(at(22, 8, 0, 0), monday.getNextAlarm(monday9));
        monday.setHour(10);
        assertEquals(at(15, 10, 0, 0), monday.getNextAlarm(monday9));
        monday.setHour(9);
        // A start in the current minute counts as passed, so 09:00 also moves to the 22nd.
        assertEquals(at(22, 9, 0, 0), monday.getNextAlarm(monday9));

        // Code 2 gives Wednesday the 17th, code 6 Sunday the 21st, and code 8 the weekend's first
        // day, Saturday the 20th.
        assertEquals(at(17, 8, 0, 0), new Schedule(8, 0, 2, 30).getNextAlarm(monday9));
        assertEquals(at(21, 8, 0, 0), new Schedule(8, 0, 6, 30).getNextAlarm(monday9));
        Schedule weekend = new Schedule(8, 0, 8, 30);
        assertEquals(at(20, 8, 0, 0), weekend.getNextAlarm(monday9));

        Schedule date = new Schedule(8, 0, 0, 30);
        date.setDay(at(20, 23, 0, 0));
        // Only the date's day is used: a date at 23:00 on the 20th still starts at 08:00 that day.
        assertEquals(at(20, 8, 0, 0), date.getNextAlarm(monday9));
        date.setDay(at(15, 0, 0, 0));
        // A date whose start has passed yields −1, but the date itself stays stored.
        assertEquals(-1L, date.getNextAlarm(monday9));
        assertFalse(date.getDate() == null);
    }
}
