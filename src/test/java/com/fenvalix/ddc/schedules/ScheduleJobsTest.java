/*
 * Exercises scheduled challenges end to end under Robolectric. The tests build the settings,
 * schedule, main and lock screens, drive their dialogs and lists by clicks, and read stored
 * schedules from AppContext settings and armed alarms from the AlarmManager shadow. Each test
 * starts from TestApp.fresh() with the overlay and exact-alarm permissions granted. Most schedules
 * are built relative to the current clock, so timings are compared with each Schedule's own
 * getNextAlarm; the midnight test passes a fixed instant instead. Dialog helpers idle the main
 * looper first, because dialogs and pickers appear through posted work.
 */
package com.fenvalix.ddc.schedules;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.fenvalix.ddc.R;
import com.fenvalix.ddc.TestApp;
import com.fenvalix.ddc.activity.SettingsActivity;
import com.fenvalix.ddc.activity.MainActivity;
import com.fenvalix.ddc.activity.SettingsScheduleActivity;
import com.fenvalix.ddc.context.AppContext;
import com.fenvalix.ddc.context.Settings;
import com.fenvalix.ddc.model.Challenge;
import com.fenvalix.ddc.service.ChallengeService;
import com.google.android.material.timepicker.MaterialTimePicker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Calendar;
import java.util.List;

import static com.fenvalix.ddc.TestApp.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Scheduled challenges as a user and the system reach them: the schedule screen and its editor, the alarm, its
 * re-arming, the schedule lock, and the Schedule rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class ScheduleJobsTest {

    /**
     * One minute in milliseconds.
     */
    private static final long MIN = 60 * 1000L;

    private Application app;

    @Before
    public void setUp() {
        TestApp.fresh();
        app = RuntimeEnvironment.getApplication();
        // The permissions a user grants from the screens' prompts.
        ShadowSettings.setCanDrawOverlays(true);
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
    }

    @Test
    public void settingsRowOpensTheScheduleListWhoseEditorStoresAndArmsANewSchedule() {
        // setup() runs the activity through create, start and resume, so the preference fragment
        // exists for prefs().
        SettingsScheduleActivity settings = Robolectric.buildActivity(SettingsScheduleActivity.class).setup().get();
        prefs(settings).findPreference("schedule_detox").performClick();
        Intent started = shadowOf(settings).getNextStartedActivity();
        assertEquals(ScheduleActivity.class.getName(), started.getComponent().getClassName());

        ScheduleActivity screen = Robolectric.buildActivity(ScheduleActivity.class, started).setup().get();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.no_data).getVisibility());
        screen.findViewById(R.id.fab).performClick();
        AlertDialog editor = shown(R.id.day);
        // Entry 7 is the day code that adds mask 31 (bits 0–4); ScheduleTest shows it as Monday to
        // Friday, stored as 100 + 31.
        pickDay(editor, 7);
        // The day field shows the picked entry's label followed by a space.
        assertEquals(days()[7] + " ", text(editor, R.id.day));
        // The end picker opens at the start plus 15 minutes; two hours earlier ends the next day.
        editor.findViewById(R.id.end_time).performClick();
        ShadowLooper.idleMainLooper();
        MaterialTimePicker picker = (MaterialTimePicker) screen.getSupportFragmentManager().findFragmentByTag("end_time");
        // (hour + 22) % 24 moves the end two hours earlier and wraps past midnight: a picker
        // opened at 08:15 for an 08:00 start goes to 06:15.
        picker.setHour((picker.getHour() + 22) % 24);
        picker.requireDialog().findViewById(R.id.material_timepicker_ok_button).performClick();
        ShadowLooper.idleMainLooper();
        press(editor, DialogInterface.BUTTON_POSITIVE);

        List<Schedule> stored = settings().getProfileSchedules();
        assertEquals(1, stored.size());
        assertEquals(100 + 31, stored.get(0).getDay());
        // The end sits before the start, so it falls on the next day: 1440 − 120 + 15 = 1335
        // minutes, which is 24 × 60 − 105.
        assertEquals(24 * 60 - 105, stored.get(0).getDuration());
        // Saving also arms the alarm at the new schedule's next start.
        assertEquals(stored.get(0).getNextAlarm(), alarms().peekNextScheduledAlarm().triggerAtTime);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.list).getVisibility());
    }

    @Test
    public void lockScreenPlusOpensTheEditorAtOnceAndTheScreenClosesAfterIt() {
        View lock = runningLockView();
        // Without the mentor restriction, the lock screen's plus button starts the schedule screen
        // at once, with the "add" extra.
        lock.findViewById(R.id.plus4).performClick();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertTrue(started.hasExtra("add"));

        ScheduleActivity screen = Robolectric.buildActivity(ScheduleActivity.class, started).setup().get();
        AlertDialog editor = shown(R.id.day);
        pickDay(editor, 9);
        press(editor, DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, settings().getProfileSchedules().size());
        // Opened with "add", the screen closes itself after the editor saves.
        assertTrue(screen.isFinishing());

        // Adding is allowed during the challenge, editing is not.
        screen = Robolectric.buildActivity(ScheduleActivity.class).setup().get();
        // A stored row clicked during a running challenge shows a toast instead of opening the
        // editor.
        clickRow(screen.findViewById(R.id.list), 0);
        assertEquals(app.getString(R.string.no_settings_in_detox), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withTheMentorRestrictionTheLockScreensPlusAsksTheCodeFirst() {
        Settings settings = settings();
        // The mentor code is generated and stored, and the restriction preference is committed
        // before the lock view is built.
        settings.setYourMentorsCode(settings.generateMentorCode());
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(Settings.KEY_MENTOR_SETTINGS_RESTRICTION, true).commit();
        View lock = runningLockView();

        lock.findViewById(R.id.plus4).performClick();
        AlertDialog ask = dialog();
        // With the restriction, plus opens a code dialog and starts nothing yet.
        assertNull(shadowOf(app).getNextStartedActivity());
        ((EditText) ask.findViewById(R.id.edit)).setText("0123456789abcdef0123456789abcdef");
        // This code is expected to be refused: no activity follows.
        press(ask, DialogInterface.BUTTON_POSITIVE);
        assertNull(shadowOf(app).getNextStartedActivity());

        lock.findViewById(R.id.plus4).performClick();
        ask = dialog();
        ((EditText) ask.findViewById(R.id.edit)).setText(" " + settings.generateUnlockCode(settings.getYourMentorsCode()) + " ");
        press(ask, DialogInterface.BUTTON_POSITIVE);
        assertTrue(shadowOf(app).getNextStartedActivity().hasExtra("add"));
    }

    @Test
    public void alarmClockIconOpensTheScheduleListInAFreshProcess() {
        // A daily schedule that starts 120 minutes from now and runs for 30 minutes.
        settings().addProfileSchedule(everyDay(120, 30));
        settings().scheduleDetox(app);
        // showIntent belongs to alarms set through setAlarmClock and is opened from the
        // alarm-clock icon, so it must lead to the schedule list.
        Intent show = shadowOf(alarms().peekNextScheduledAlarm().showIntent).getSavedIntent();
        assertEquals(ScheduleActivity.class.getName(), show.getComponent().getClassName());

        // A new process: nothing has set up AppContext yet.
        blankProcess();
        ScheduleActivity screen = Robolectric.buildActivity(ScheduleActivity.class, show).setup().get();
        // The list still shows the stored schedule, so the screen loads settings on its own when
        // AppContext is blank.
        assertEquals(1, ((ListView) screen.findViewById(R.id.list)).getAdapter().getCount());
    }

    @Test
    public void theAlarmStartsTheSchedulesChallengeOrExtendsTheRunningOneAndArmsTheNext() {
        // Starts in 60 minutes and runs for 90.
        Schedule schedule = everyDay(60, 90);
        schedule.setWhitelist("whitelist_work");
        settings().addProfileSchedule(schedule);
        // A time change makes the app re-arm its alarm, here at the schedule's next start.
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        ShadowLooper.idleMainLooper();
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        assertEquals(schedule.getNextAlarm(), alarm.triggerAtTime);

        // fireAlarm sends the alarm's PendingIntent; the service intent it started is then run by
        // hand through startCommand.
        alarms().fireAlarm(alarm);
        Intent fired = shadowOf(app).getNextStartedService();
        ServiceController<ChallengeService> service = Robolectric.buildService(ChallengeService.class, fired).create().startCommand(0, 1);
        Challenge challenge = settings().getCurrentChallenge();
        assertEquals(90 * MIN, challenge.getEndTime() - challenge.getStartTime());
        assertEquals("whitelist_work", challenge.getWhitelist());
        // Starting the challenge also arms the schedule's next occurrence.
        assertNotNull(alarms().peekNextScheduledAlarm());

        long now = System.currentTimeMillis();
        // A challenge that ends in 10 minutes replaces the stored one, so the second firing must
        // extend it rather than start a new one.
        settings().setCurrentChallenge(new Challenge(now - 60 * MIN, now + 10 * MIN, Challenge.ChallengeType.E, Challenge.ChallengeResult.IP, 0, Settings.KEY_WHITELIST_DEFAULT));
        service.withIntent(fired).startCommand(0, 2);
        challenge = settings().getCurrentChallenge();
        // The end moves to at least 90 minutes from now, and the running challenge takes the
        // schedule's whitelist.
        assertTrue(challenge.getEndTime() >= now + 90 * MIN);
        assertEquals("whitelist_work", challenge.getWhitelist());
    }

    @Test
    public void afterABootTheSessionInProgressIsArmedWithItsRemainingTime() {
        // Started 30 minutes ago and runs for 90, so 60 minutes remain.
        settings().addProfileSchedule(everyDay(-30, 90));
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        // The trigger is the session's own start, 30 minutes in the past.
        assertTrue(alarm.triggerAtTime < System.currentTimeMillis());
        // 60 minutes are left (give or take the minute the test may cross).
        assertEquals(60 * MIN, shadowOf(alarm.operation).getSavedIntent().getLongExtra(ChallengeService.EXTRA_TIME, 0), MIN);

        // A clock change looks forward only: tomorrow's start.
        app.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
        ShadowLooper.idleMainLooper();
        // After the time zone change, the running session is not armed again; the next trigger is
        // the same start one day later.
        assertEquals(alarm.triggerAtTime + 24 * 60 * MIN, alarms().peekNextScheduledAlarm().triggerAtTime);
    }

    @Test
    public void listRowsShowTheSchedulesAndEditDisableAndDeleteThem() {
        // Starts at 08:00 on every day (code 9) for 90 minutes; the second schedule, with day −1,
        // has no day and reads as "never".
        Schedule daily = new Schedule(8, 0, 9, 90);
        settings().addProfileSchedule(daily);
        settings().addProfileSchedule(new Schedule(9, 30, -1, 45));
        ScheduleActivity screen = Robolectric.buildActivity(ScheduleActivity.class).setup().get();
        ListView list = screen.findViewById(R.id.list);
        assertEquals(days()[9], rowText(list, 0, R.id.title));
        assertEquals(app.getString(R.string.never), rowText(list, 1, R.id.title));
        // Rows that can fire are drawn in the accent color; the never row is drawn in the tertiary
        // color.
        assertEquals(color(R.color.accent), rowColor(list, 0));
        assertEquals(color(R.color.tertiary), rowColor(list, 1));
        // Only the daily schedule can fire, so it is the one armed.
        settings().scheduleDetox(app);
        assertEquals(daily.getNextAlarm(), alarms().peekNextScheduledAlarm().triggerAtTime);

        clickRow(list, 0);
        AlertDialog editor = shown(R.id.day);
        // Toggling enabled and saving stores STATE_DISABLED, greys the row and clears the alarm,
        // since no schedule is left that can fire.
        editor.findViewById(R.id.enabled).performClick();
        press(editor, DialogInterface.BUTTON_POSITIVE);
        assertEquals(Schedule.STATE_DISABLED, settings().getProfileSchedules().get(0).getState());
        assertEquals(color(R.color.tertiary), rowColor(list, 0));
        assertNull(alarms().peekNextScheduledAlarm());

        clickRow(list, 0);
        // The row dialog's neutral button deletes the schedule from both the store and the list
        // adapter.
        press(dialog(), DialogInterface.BUTTON_NEUTRAL);
        assertEquals(1, settings().getProfileSchedules().size());
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void theScheduleLockRefusesAShorterLockAndChangesWhileAStartIsNear() {
        SettingsScheduleActivity settingsScreen = Robolectric.buildActivity(SettingsScheduleActivity.class).setup().get();
        ListPreference lockPref = prefs(settingsScreen).findPreference("schedule_lock");
        assertEquals("Off", lockPref.getSummary().toString());
        // callChangeListener reports whether a value would be accepted: raising the lock to 60 is
        // allowed, but once 60 is set, 15 is refused with a message.
        assertTrue(lockPref.callChangeListener("60"));
        lockPref.setValue("60");
        assertFalse(lockPref.callChangeListener("15"));
        assertEquals(app.getString(R.string.schedule_locked_cannot_change), message());

        // A start 30 minutes away falls inside the 60-minute lock, so the lock applies.
        settings().addProfileSchedule(everyDay(30, 60));
        ScheduleActivity screen = Robolectric.buildActivity(ScheduleActivity.class).setup().get();
        assertTrue(settings().isLockedBecauseDetoxScheduledSoon());
        RecyclerView cards = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.list);
        // RecyclerView creates its child views only on measure and layout; without these calls
        // getChildAt(0) would be null.
        cards.measure(0, 0);
        cards.layout(0, 0, 1080, 6000);
        // Both the first card's whitelist button and a schedule row are refused with the
        // schedule_locked message while the lock applies.
        cards.getChildAt(0).findViewById(R.id.whitelist_button).performClick();
        assertEquals(app.getString(R.string.schedule_locked), message());
        clickRow(screen.findViewById(R.id.list), 0);
        assertEquals(app.getString(R.string.schedule_locked), message());

        // A 15-minute lock leaves a start 30 minutes away editable.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(Settings.KEY_SCHEDULE_LOCK, "15").commit();
        assertFalse(settings().isLockedBecauseDetoxScheduledSoon());
        clickRow(screen.findViewById(R.id.list), 0);
        // shown() throws unless the editor actually opened.
        shown(R.id.day);
    }

    @Test
    public void okRefusesEndlessSchedulesAndUncheckingTheDateLeavesNoDay() {
        // Both rows leave no free minute: 1440 minutes every day covers all days. Code 8 (Saturday
        // and Sunday) for six days and one minute runs Saturday 10:00 to Friday 10:01, then Sunday
        // 10:00 to Saturday 10:01.
        settings().addProfileSchedule(new Schedule(8, 0, 9, 24 * 60));
        settings().addProfileSchedule(new Schedule(10, 0, 8, 6 * 24 * 60 + 1));
        Calendar date = Calendar.getInstance();
        date.add(Calendar.DAY_OF_YEAR, 3);
        // Stored form hour@@@minute@@@day@@@duration, with a millisecond date three days ahead in
        // the day field.
        settings().addProfileSchedule(new Schedule("12@@@0@@@" + date.getTimeInMillis() + "@@@30"));
        ScheduleActivity screen = Robolectric.buildActivity(ScheduleActivity.class).setup().get();
        ListView list = screen.findViewById(R.id.list);

        for (int row = 0; row < 2; row++) {
            clickRow(list, row);
            // OK shows the always-on caution instead of saving; its positive button only closes
            // the caution, leaving the editor in place.
            press(dialog(), DialogInterface.BUTTON_POSITIVE);
            assertEquals(app.getString(R.string.caution_schedule_always), message());
            press(dialog(), DialogInterface.BUTTON_POSITIVE);
        }

        clickRow(list, 2);
        AlertDialog editor = shown(R.id.day);
        // On a dated schedule, entry 10 unticks the date, leaving neither a weekday nor a date.
        pickDay(editor, 10);
        assertEquals(app.getString(R.string.never), text(editor, R.id.day));
        press(editor, DialogInterface.BUTTON_POSITIVE);
        Schedule undated = settings().getProfileSchedules().get(2);
        assertEquals(0, undated.countDaySet());
        assertNull(undated.getDate());
    }

    @Test
    public void nextStartCrossesMidnightAndTheWeek() {
        // Sunday 23:50 local time.
        Calendar now = Calendar.getInstance();
        // 2 June 2024 is a Sunday; the seconds show that they are not part of the computed start.
        now.set(2024, Calendar.JUNE, 2, 23, 50, 30);
        long sunday = now.getTimeInMillis();
        // Code 0 is Monday, so the next 00:10 is twenty minutes away, across midnight and into the
        // new week.
        assertEquals(at(2024, Calendar.JUNE, 3, 0, 10), new Schedule(0, 10, 0, 30).getNextAlarm(sunday));
        // Every day at 23:30 for 60 minutes ends after midnight.
        Schedule late = new Schedule(23, 30, 9, 60);
        // 23:30 plus 60 minutes wraps to 00:30.
        assertEquals(0, late.getEndHour());
        assertEquals(30, late.getEndMinute());
        // No day ticked: never.
        assertEquals(-1L, new Schedule(8, 0, -1, 30).getNextAlarm(sunday));
    }

    private View runningLockView() {
        long now = System.currentTimeMillis();
        // A two-hour easy challenge that is running now, so the service built below creates its
        // lock view.
        settings().setCurrentChallenge(new Challenge(now, now + 2 * 60 * MIN, Challenge.ChallengeType.E, Challenge.ChallengeResult.IP, 0, Settings.KEY_WHITELIST_DEFAULT));
        ChallengeService service = Robolectric.buildService(ChallengeService.class).create().get();
        // The lock view is a private field, read by reflection.
        return ReflectionHelpers.getField(service, "lockView");
    }

    private static Schedule everyDay(int minutesFromNow, long duration) {
        Calendar start = Calendar.getInstance();
        start.add(Calendar.MINUTE, minutesFromNow);
        // Day code 9 ticks every day; a negative offset gives a start that has already passed
        // today.
        return new Schedule(start.get(Calendar.HOUR_OF_DAY), start.get(Calendar.MINUTE), 9, duration);
    }

    private static long at(int year, int month, int day, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        // clear() zeroes seconds and milliseconds, so the computed instants compare exactly.
        c.clear();
        c.set(year, month, day, hour, minute);
        return c.getTimeInMillis();
    }

    /** Ticks one entry of the editor's day dialog. */
    private static void pickDay(AlertDialog editor, int entry) {
        editor.findViewById(R.id.day).performClick();
        ListView days = dialog().getListView();
        // Laid out, the list takes the ticks the dialog opens with.
        days.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        days.layout(0, 0, 1080, 5000);
        // The position and the id are both the entry index.
        days.performItemClick(days.getChildAt(entry), entry, entry);
        ShadowLooper.idleMainLooper();
    }

    private static void clickRow(ListView list, int row) {
        // A row view is built fresh from the adapter, since an unlaid-out ListView has no child to
        // click.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
    }

    private static String rowText(ListView list, int row, int id) {
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(id)).getText().toString();
    }

    private static int rowColor(ListView list, int row) {
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(R.id.title)).getCurrentTextColor();
    }

    private int color(int id) {
        return app.getResources().getColor(id);
    }

    private String[] days() {
        return app.getResources().getStringArray(R.array.day_schedule);
    }

    private static String text(AlertDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static PreferenceFragmentCompat prefs(SettingsActivity screen) {
        return (PreferenceFragmentCompat) screen.getSupportFragmentManager().findFragmentById(R.id.fragment);
    }

    private static Settings settings() {
        return AppContext.settings();
    }

    private ShadowAlarmManager alarms() {
        return shadowOf(app.getSystemService(AlarmManager.class));
    }

    /** The dialog shown last that holds the given view. */
    private static AlertDialog shown(int id) {
        // Idling first runs any posted show() calls.
        ShadowLooper.idleMainLooper();
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        // Searches from the newest dialog back and skips those already dismissed.
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i).isShowing() && dialogs.get(i).findViewById(id) != null) {
                return (AlertDialog) dialogs.get(i);
            }
        }
        throw new AssertionError("no dialog with " + id);
    }}
