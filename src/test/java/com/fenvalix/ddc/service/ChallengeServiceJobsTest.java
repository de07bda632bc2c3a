/*
 * Drives ChallengeService end to end through the base harness. Usage events, foreground reports
 * and accessibility events decide whether the lock shows. The end alarm, added time, clock
 * changes, and boot and update broadcasts move the stored challenge through its results. Each test
 * edits shadow system services and asserts what the service left in settings, alarms,
 * notifications and broadcasts. Two nested shadows record snoozes and refuse the lock's window.
 */
package com.fenvalix.ddc.service;

import android.app.*;
import android.app.backup.BackupManager;
import android.app.usage.UsageStatsManager;
import android.content.Intent;
import android.media.AudioManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.service.notification.*;
import android.view.*;

import com.fenvalix.ddc.activity.*;
import com.fenvalix.ddc.model.Challenge;
import com.fenvalix.ddc.view.LockView;

import org.junit.*;
import org.robolectric.*;
import org.robolectric.annotation.*;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;
import org.robolectric.shadows.ShadowUsageStatsManager.EventBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.time.*;
import java.util.*;

import static android.app.usage.UsageEvents.Event.*;
import static com.fenvalix.ddc.model.Challenge.ChallengeResult.*;
import static android.app.NotificationManager.*;
import static android.media.AudioManager.STREAM_MUSIC;
import static com.fenvalix.ddc.service.ChallengeService.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * ChallengeService's jobs as the system runs it.
 */
public class ChallengeServiceJobsTest extends ChallengeRun {

    /**
     * Captured before any test changes the default zone and restored in tearDown, so later tests
     * run in the host's zone.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @Before
    public void setUp() {
        allow("com.allowed");
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    private static Challenge.ChallengeResult result() {
        // Reads the first achievement and throws if the service recorded none.
        return settings().getAchievements().get(0).getChallengeResult();
    }

    private void usage(long ts, int type) {
        shadowOf(app.getSystemService(UsageStatsManager.class)).addEvent(EventBuilder.buildEvent()
                .setPackage("com.allowed").setClass("A").setTimeStamp(ts).setEventType(type).build());
    }

    private void endAlarmGoesOff() {
        // Sets the clock one second past the end, then hands the alarm's saved intent to
        // onStartCommand as if the alarm had fired. endAlarm() must not be null here.
        SystemClock.setCurrentTimeMillis(current().getEndTime() + 1000);
        deliver(saved(endAlarm().operation));
    }

    private Notification notification(int id) {
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(id);
    }

    @Test
    public void appInFrontDecidesTheLock() {
        DdcAccessibilityService access = accessibility();
        start(60 * MIN);

        // Usage poll: the newest move to the front wins; a move to the back alone is the home screen.
        idle(1000);
        usage(now(), MOVE_TO_FOREGROUND);
        idle(1000);
        assertFalse(lockShown());
        usage(now(), MOVE_TO_BACKGROUND);
        idle(1000);
        assertTrue(lockShown());

        // The settings panel (named by accessibility) is let be; other settings send home.
        idle(1000);
        // The panel window starts no activity. The same package reported with activity S produces
        // an intent with the home category.
        access.onAccessibilityEvent(windowEvent("com.android.settings", "com.android.settings.panel.SettingsPanelActivity"));
        idle(0);
        assertNull(nextActivity());
        foreground("com.android.settings", "S");
        assertTrue(nextActivity().hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void appPastDailyLimitFromMidnightLeavesTheList() {
        // A clock showing 15:xx; 59 min of use the evening before, 30 min this morning.
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours((24 - Instant.now().atZone(ZoneOffset.UTC).getHour()) % 24 - 9)));
        // The zone set above puts local time at 15:xx. At UTC hour 10 the offset is (24 - 10) % 24
        // - 9 = +5; at UTC hour 0 it is -9, which is 15:xx on the previous day. Offsets stay
        // between -9 and +14. The events cover 59 min before local midnight and 09:00 to 09:30
        // today.
        long midnight = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
        usage(midnight - 60 * MIN, MOVE_TO_FOREGROUND);
        usage(midnight - MIN, MOVE_TO_BACKGROUND);
        usage(midnight + 540 * MIN, MOVE_TO_FOREGROUND);
        usage(midnight + 570 * MIN, MOVE_TO_BACKGROUND);
        // A 40 min limit passes because only today's 30 min count. With yesterday's 59 added, the
        // total of 89 would already exceed it.
        settings().setWhitelistTimeLimit(LIST, "com.allowed", 40);
        start(120 * MIN);
        foreground("com.allowed", "A");
        assertFalse(lockShown());

        // The new limit is below today's 30 min. idle(61000) runs whatever is queued in the next
        // 61 s before the app is reported again.
        settings().setWhitelistTimeLimit(LIST, "com.allowed", 20);
        idle(61000);
        foreground("com.allowed", "A");
        assertTrue(lockShown());
    }

    @Test
    public void endAlarmRecordsSuccessAndTellsAll() {
        start(5 * MIN);
        long end = current().getEndTime();
        endAlarmGoesOff();

        assertNull(current());
        assertEquals(S, result());
        opens(FinishActivity.class, saved(notification(665).contentIntent));
        String sent = shadowOf(app).getBroadcastIntents().toString();
        assertTrue(sent.contains(ACTION_DETOX_SUCCESS) && sent.contains(".ACTION_WIDGET_UPDATE"));
        assertTrue(shadowOf(new BackupManager(app)).isDataChanged());
        // The service ran at end + 1000, and the reminder falls strictly after end +
        // REMINDER_TIME.
        assertTrue(alarm(ACTION_START_DETOX_REMINDER).triggerAtTime > end + REMINDER_TIME);
    }

    @Test
    public void addedTimeMovesEndTypeAlarmAndCheckEndsIt() {
        start(5 * MIN);
        long start = current().getStartTime();
        assertEquals(start + 5 * MIN, current().getEndTime());

        // Adding 480 min to a 5 min challenge moves the end from start + 5 min to start + 485 min
        // and switches the type to M. The end alarm moves to one second past the new end.
        ChallengeService.startAddTime(app, 480 * MIN);
        deliverNext();
        assertEquals(start + 485 * MIN, current().getEndTime());
        assertEquals(Challenge.ChallengeType.M, current().getChallengeType());
        assertEquals(start + 485 * MIN + 1000, endAlarm().triggerAtTime);

        // The end alarm is never delivered here. The clock is set exactly at the end, and some
        // task run within the next 15 s finishes the challenge with S.
        SystemClock.setCurrentTimeMillis(start + 485 * MIN);
        idle(15000);
        assertNull(current());
        assertEquals(S, result());
    }

    @Test
    public void clockOffByHalfAnHourFailsAndNoEscapeGoesOn() {
        on("no_escape");
        start(60 * MIN);

        // Real time runs on while the clock stands: the clock was set back.
        ShadowSystemClock.simulateDeepSleep(Duration.ofMinutes(29));
        broadcast(Intent.ACTION_TIME_CHANGED);
        assertEquals(IP, current().getChallengeResult());
        ShadowSystemClock.simulateDeepSleep(Duration.ofMinutes(1));
        broadcast(Intent.ACTION_TIME_CHANGED);
        assertNull(current());
        assertEquals(F, result());

        // With no_escape on, a new challenge is current within 2 s, and it is 30 min long to
        // within 2000 ms.
        idle(2000);
        assertEquals(30 * MIN, current().getDuration(), 2000);
    }

    @Test
    public void endAlarmAfterTheClockWasSetBackHalfAnHourFailsAndGivesTheVolumeBack() {
        on("volume_down");
        AudioManager audio = app.getSystemService(AudioManager.class);
        // The failed end restores the volume set before start, even though the end alarm came
        // after 30 min of deep sleep.
        audio.setStreamVolume(STREAM_MUSIC, 7, 0);
        start(5 * MIN);
        SystemClock.setCurrentTimeMillis(current().getEndTime() + 1000);
        ShadowSystemClock.simulateDeepSleep(Duration.ofMinutes(30));
        deliver(saved(endAlarm().operation));
        assertEquals(F, result());
        assertEquals(7, audio.getStreamVolume(STREAM_MUSIC));
    }

    @Test
    public void silenceAndVolumeRestoredAfterSecondSetupAndRestart() {
        on("silent_mode");
        on("volume_down");
        AudioManager audio = app.getSystemService(AudioManager.class);
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        shadowOf(nm).setNotificationPolicyAccessGranted(true);
        nm.setInterruptionFilter(INTERRUPTION_FILTER_ALL);
        audio.setStreamVolume(STREAM_MUSIC, 7, 0);
        start(5 * MIN);
        assertEquals(INTERRUPTION_FILTER_PRIORITY, nm.getCurrentInterruptionFilter());
        audio.setStreamVolume(STREAM_MUSIC, 5, 0);
        // The user's raise to 5 is announced on the music-volume setting's URI, and the service's
        // observer puts the stream back to 0.
        app.getContentResolver().notifyChange(Settings.System.getUriFor("volume_music_speaker"), null);
        idle(0);
        assertEquals(0, audio.getStreamVolume(STREAM_MUSIC));

        // A second setup pass: the start button's resume.
        ChallengeService.start(app);
        deliverNext();
        // The process dies, its observer with it, and the boot broadcast brings the service back.
        app.getContentResolver().unregisterContentObserver(ReflectionHelpers.getField(service, "volumeObserver"));
        newProcess();
        broadcast(Intent.ACTION_BOOT_COMPLETED);
        create(nextService());
        assertEquals(0, audio.getStreamVolume(STREAM_MUSIC));
        endAlarmGoesOff();
        // This is 7, the volume from before the first setup, not the 0 held through the second
        // pass or the 5 the user set.
        assertEquals(7, audio.getStreamVolume(STREAM_MUSIC));
        assertEquals(INTERRUPTION_FILTER_ALL, nm.getCurrentInterruptionFilter());
        assertTrue(shadowOf(app.getContentResolver()).getContentObservers(Settings.System.CONTENT_URI).isEmpty());
    }

    /** Records snoozes, which the framework makes only when bound. */
    @Implements(NotificationListenerService.class)
    public static class SnoozeRecorder extends ShadowNotificationListenerService {
        /**
         * Static and never cleared, so entries outlive a test. Keys are notification keys and
         * values are snooze lengths in ms.
         */
        static final Map<String, Long> SNOOZED = new HashMap<>();

        @Implementation
        protected void snoozeNotification(String key, long durationMs) {
            SNOOZED.put(key, durationMs);
        }
    }

    @Test
    @Config(shadows = SnoozeRecorder.class)
    public void notificationsOfOtherAppsWaitTillTheEnd() {
        on("hide_notifications");
        start(60 * MIN);
        DdcNotificationListener listener = Robolectric.buildService(DdcNotificationListener.class).create().get();
        // Extracts as SnoozeRecorder because the test's Config swaps it in. addActiveNotification
        // returns the key that the snooze later receives.
        SnoozeRecorder shadow = Shadow.extract(listener);
        String other = shadow.addActiveNotification("com.other", 1, new Notification());
        shadow.addActiveNotification("com.allowed", 2, new Notification());

        for (StatusBarNotification sbn : listener.getActiveNotifications()) {
            listener.onNotificationPosted(sbn);
        }
        // Only com.other is snoozed, for exactly end minus now, so it returns when the challenge
        // ends. The clock does not move between the two reads.
        assertEquals(Collections.singletonMap(other, current().getEndTime() - now()), SnoozeRecorder.SNOOZED);
    }

    @Test
    public void bootAndUpdateRestartItAndReminderPosts() throws Exception {
        long end = now() + 60 * MIN;
        // Stored directly with no service running, as if the process had died during a challenge.
        settings().setCurrentChallenge(new Challenge(now(), end, Challenge.ChallengeType.E, IP, 0, LIST));
        Intent restart = null;
        // Each broadcast queues an explicit ChallengeService start. Both are checked, but only the
        // last one is created.
        for (String action : new String[]{Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED}) {
            broadcast(action);
            restart = nextService();
            opens(ChallengeService.class, restart);
        }
        create(restart);
        assertEquals(end + 1000, endAlarm().triggerAtTime);

        ChallengeService.scheduleReminder(app);
        alarm(ACTION_START_DETOX_REMINDER).operation.send();
        idle(0);
        Notification posted = notification(2323);
        assertEquals(NOTIFICATION_CHANNEL_REMINDER, posted.getChannelId());
        opens(MainActivity.class, saved(posted.contentIntent));
    }

    /** No permission to draw over other apps. */
    @Implements(className = "android.view.WindowManagerImpl")
    public static class NoOverlay extends ShadowWindowManagerImpl {
        @Implementation
        public void addView(View view, ViewGroup.LayoutParams params) {
            // Only the lock view is refused, with a BadTokenException; other views are added as
            // usual.
            if (view instanceof LockView) {
                throw new WindowManager.BadTokenException("permission denied for window type");
            }
            super.addView(view, params);
        }
    }

    @Test
    @Config(shadows = NoOverlay.class)
    public void withoutOverlayPermissionServiceAsksAndStops() {
        start(60 * MIN);

        Notification ask = notification(DRAW_OVERLAY_PERMISSION_REQUEST);
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, saved(ask.contentIntent).getAction());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void longestCustomLengthIsNotCutShort() {
        // 86400 min is 5,184,000,000 ms, which is beyond Integer.MAX_VALUE, so any int step
        // between the setting and the duration would fail this check.
        settings().setCustomTimeValue(86400);
        broadcast(ACTION_START_DETOX);
        assertEquals(86400 * MIN, current().getDuration());
    }
}
