/*
 * Drives StartDetoxReceiver with real broadcasts processed on Robolectric's main looper. Each
 * send() fires an intent and lets the receiver run, then reads the stored challenge from
 * AppContext settings. It checks that a service start happened exactly when a challenge was
 * stored, and then clears the challenge so the next broadcast begins from idle. The cases cover
 * how the duration and whitelist extras are read, the three difficulty actions, and an outside
 * bedtime alarm gated by a preference. They also cover STOP, and START while a challenge is
 * already running.
 */
package com.fenvalix.ddc.receiver;

import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.fenvalix.ddc.TestApp;
import com.fenvalix.ddc.context.AppContext;
import com.fenvalix.ddc.model.Challenge;
import com.fenvalix.ddc.service.ChallengeService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Start and stop from outside: other apps' broadcasts to StartDetoxReceiver.
 */
@RunWith(RobolectricTestRunner.class)
public class StartDetoxReceiverTest {

    private Application app;

    @Before
    public void setUp() {
        TestApp.fresh();
        app = RuntimeEnvironment.getApplication();
    }

    /** Broadcasts as another app does and returns the challenge it stored, clearing it for the next. */
    private Challenge send(Intent intent) {
        app.sendBroadcast(intent);
        // Broadcast delivery is posted to the main looper; without idling it, the receiver has not
        // run yet when the challenge is read.
        ShadowLooper.idleMainLooper();
        Challenge challenge = AppContext.settings().getCurrentChallenge();
        Intent service = shadowOf(app).getNextStartedService();
        // A stored challenge and a started service must come together: both or neither.
        assertEquals(challenge != null, service != null);
        // Clearing is needed because a running challenge makes the receiver ignore later starts,
        // as the end of the test shows.
        AppContext.settings().setCurrentChallenge(null);
        return challenge;
    }

    @Test
    public void broadcastsStartAndStopAChallengeAsTheReceiverSays() {
        // A long time_extra is taken as milliseconds as it stands: 3 × 3600000 = 10800000 ms,
        // three hours.
        Challenge timed = send(new Intent("com.fenvalix.ddc.START_DETOX").putExtra("time_extra", 3 * 3600000L).putExtra("whitelist", "work"));
        assertEquals(3 * 3600000L, timed.getDuration());
        assertEquals("work", timed.getWhitelist());
        // An int extra is read too: 600000 ms gives a ten-minute challenge.
        assertEquals(600000L, send(new Intent("com.fenvalix.ddc.START_DETOX").putExtra("time_extra", 600000)).getDuration());
        // A double extra is accepted as well, and 900000.4 comes out as 900000 ms.
        assertEquals(900000L, send(new Intent("com.fenvalix.ddc.START_DETOX").putExtra("time_extra", 900000.4)).getDuration());
        // Without time_extra, the duration falls back to the custom time setting in minutes ×
        // 60000, and the whitelist to the current one.
        Challenge custom = send(new Intent("com.fenvalix.ddc.START_DETOX"));
        assertEquals(AppContext.settings().getCustomTimeValue() * 60000L, custom.getDuration());
        assertEquals(AppContext.settings().getCurrentWhitelist(), custom.getWhitelist());

        assertEquals(Challenge.ChallengeType.E, send(new Intent("com.fenvalix.ddc.START_DETOX_EASY")).getChallengeType());
        assertEquals(Challenge.ChallengeType.M, send(new Intent("com.fenvalix.ddc.START_DETOX_MEDIUM")).getChallengeType());
        assertEquals(Challenge.ChallengeType.H, send(new Intent("com.fenvalix.ddc.START_DETOX_HARD")).getChallengeType());

        // This action belongs to another app's bedtime alarm; it starts nothing until the
        // integration_saa preference is on, and then it starts an easy challenge.
        Intent bedtime = new Intent("com.fenvalix.sleep.alarmclock.TIME_TO_BED_ALARM_ALERT");
        assertNull(send(bedtime));
        // commit() writes the preference synchronously, so the receiver sees it on the next
        // broadcast.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("integration_saa", true).commit();
        assertEquals(Challenge.ChallengeType.E, send(bedtime).getChallengeType());

        // STOP acts only while a challenge runs, and a running one ignores the starts.
        assertNull(send(new Intent("com.fenvalix.ddc.STOP_DETOX")));
        // A hard challenge is started and left running; its service start is cleared so that only
        // what follows is counted.
        app.sendBroadcast(new Intent("com.fenvalix.ddc.START_DETOX_HARD"));
        ShadowLooper.idleMainLooper();
        shadowOf(app).clearStartedServices();
        app.sendBroadcast(new Intent("com.fenvalix.ddc.START_DETOX_EASY"));
        // Both broadcasts are queued before the looper drains, so both reach the receiver while
        // the hard challenge runs.
        app.sendBroadcast(new Intent("com.fenvalix.ddc.STOP_DETOX"));
        ShadowLooper.idleMainLooper();
        // The stored challenge is still the hard one: EASY did not replace it, and STOP does not
        // clear it directly but starts the service with EXTRA_FINISH.
        assertEquals(Challenge.ChallengeType.H, AppContext.settings().getCurrentChallenge().getChallengeType());
        Intent stop = shadowOf(app).getNextStartedService();
        assertTrue(stop.hasExtra(ChallengeService.EXTRA_FINISH));
        // Only one service start happened, so the EASY broadcast started nothing.
        assertNull(shadowOf(app).getNextStartedService());
    }
}
