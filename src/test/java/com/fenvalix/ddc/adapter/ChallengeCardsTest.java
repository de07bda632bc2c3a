/*
 * Robolectric tests of the home screen's challenge cards, built on helpers from ChallengeRun such
 * as settings, current, nextService, opens, create and idle. card builds MainActivity once, lays
 * out the list and returns a view from the row at the type's ordinal. dialog, choose and start
 * drain the looper and then work the latest AlertDialog, so each tap's posted work has run before
 * the next step. Between them, the tests cover starting a preset, picking preset and custom
 * lengths, resuming a stored challenge, choosing an app list, and asking for the overlay
 * permission.
 */
package com.fenvalix.ddc.adapter;

import android.content.Intent;
import android.os.Handler;
import android.provider.Settings;
import android.view.*;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fenvalix.ddc.R;
import com.fenvalix.ddc.activity.*;
import com.fenvalix.ddc.model.Challenge;
import com.fenvalix.ddc.service.*;
import com.google.android.material.datepicker.*;
import com.google.android.material.slider.Slider;
import com.google.android.material.timepicker.MaterialTimePicker;

import org.junit.*;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import java.time.*;

import static com.fenvalix.ddc.model.Challenge.ChallengeType.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The home screen's challenge cards: start, durations, app list, resume, overlay prompt.
 */
public class ChallengeCardsTest extends ChallengeRun {

    /**
     * Built lazily by card. A test sets it to null to get a fresh home screen after the old one
     * has finished.
     */
    private MainActivity main;

    @Before
    public void setUp() {
        // Overlay drawing is allowed by default, so starts go ahead.
        // withoutOverlayPermissionTheStartAsksForIt revokes it.
        ShadowSettings.setCanDrawOverlays(true);
    }

    /** A view on the card of a type, as the home screen shows it. */
    private View card(Challenge.ChallengeType type, int id) {
        if (main == null) {
            main = Robolectric.buildActivity(MainActivity.class).setup().get();
        }
        RecyclerView list = main.findViewById(R.id.list);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), 0);
        list.layout(0, 0, 1080, 8000);
        // The row position equals the type's ordinal, so the card order must follow the enum
        // order. The layout runs on every call, so rows are rebound after changes.
        return list.getLayoutManager().findViewByPosition(type.ordinal()).findViewById(id);
    }

    private static AlertDialog dialog() {
        idle(0);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void choose(int item) {
        // Clicks the list item at that index in the latest dialog, then drains the looper so its
        // handler has run.
        dialog().getListView().performItemClick(null, item, item);
        idle(0);
    }

    private void start(Challenge.ChallengeType type) {
        card(type, R.id.start_button).performClick();
        // The start button opens a confirmation dialog, and the challenge starts only on its
        // positive button.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
    }

    @Test
    public void presetStartLocksAndClosesHomeOnce() {
        start(E);

        assertEquals(E.getDefaultTime(), current().getDuration());
        assertTrue(main.isFinishing());
        opens(ClearTopAndFinishActivity.class, shadowOf(main).getNextStartedActivity());
        // The start reaches ChallengeService as a started-service intent. create runs it, which
        // shows the foreground notification and the lock view checked below.
        Intent intent = nextService();
        opens(ChallengeService.class, intent);
        create(intent);
        assertEquals(ChallengeService.NOTIFICATION_CHANNEL_FOREGROUND, shadowOf(service).getLastForegroundNotification().getChannelId());
        assertTrue(lockShown());
        // The end alarm is set 1000 ms past the challenge's end time.
        assertEquals(current().getEndTime() + 1000, endAlarm().triggerAtTime);

        main = null;
        card(M, R.id.start_button).performClick();
        // A second start while a challenge is stored only shows the active_challenge message.
        assertEquals(app.getString(R.string.active_challenge), ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void presetDurationFromCardIsUsedByTheNextStart() {
        card(M, R.id.desc).performClick();
        // Above E's 2 h: 135, 150, ... 240 min is the eighth.
        choose(7);
        // The chosen length is stored per type in minutes, and the next start of that type reads
        // it.
        assertEquals(240 * MIN, settings().getChallengeDuration(M));

        start(M);
        assertEquals(240 * MIN, current().getDuration());
    }

    private static void slide(Slider slider, int action, float x) {
        slider.dispatchTouchEvent(MotionEvent.obtain(0, action, action, x, 10, 0));
    }

    @Test
    public void customLengthBySliderListAndEndTime() {
        // The slider values are indices into ChallengeAdapter.customTimes, and the stored custom
        // time is the minute value at that index.
        Slider slider = (Slider) card(C, R.id.time);
        float x = slider.getWidth() / 2f;
        slide(slider, MotionEvent.ACTION_DOWN, x / 2);
        slide(slider, MotionEvent.ACTION_MOVE, x);
        int index = (int) slider.getValue();
        slide(slider, MotionEvent.ACTION_UP, x);
        // The value reached while dragging stays the same on release, so the up event does not
        // move it.
        assertEquals(index, (int) slider.getValue());
        assertEquals(ChallengeAdapter.customTimes[index], settings().getCustomTimeValue());

        card(C, R.id.desc).performClick();
        choose(ChallengeAdapter.customTimes.length - 1);
        // The list on the desc row and the slider share indices: choosing the last item moves the
        // slider to its last position.
        assertEquals(ChallengeAdapter.customTimes.length - 1, (int) slider.getValue());

        // Tomorrow, at the pickers' time of day (now plus 60 days): a day from now.
        card(C, R.id.desc2).performClick();
        idle(0);
        FragmentManager fragments = main.getSupportFragmentManager();
        MaterialDatePicker<?> date = (MaterialDatePicker<?>) fragments.getFragments().get(0);
        // The date picker's selections are UTC midnights, so tomorrow is built at UTC start of
        // day.
        long tomorrow = LocalDate.now().plusDays(1).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
        ((DateSelector<Long>) ReflectionHelpers.getField(date, "dateSelector")).select(tomorrow);
        date.getDialog().findViewById(com.google.android.material.R.id.confirm_button).performClick();
        idle(0);
        MaterialTimePicker time = (MaterialTimePicker) fragments.findFragmentByTag("fromPicker");
        // Confirming the date opens the time picker tagged "fromPicker". Its OK keeps the preset
        // time of day.
        time.getDialog().findViewById(com.google.android.material.R.id.material_timepicker_ok_button).performClick();
        // A day ahead is 1440 minutes. The delta of 1 accepts 1440 to 1442, which covers the
        // rounding to whole minutes.
        assertEquals(1441, settings().getCustomTimeValue(), 1);

        start(C);
        assertEquals(settings().getCustomTimeValue() * MIN, current().getDuration());
    }

    @Test
    public void customCardEndTimeRefreshStopsWhenHomeIsDestroyed() {
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        main = home.get();
        card(C, R.id.desc2);
        // The adapter's handler is read by reflection because the test needs its message queue
        // after the activity is gone.
        Handler refresh = ReflectionHelpers.getField(ReflectionHelpers.getField(main, "challengeAdapter"), "handler");
        home.pause().stop().destroy();
        idle(31000);
        // After destroy and 31 s of idle time, no message with code 666 is left queued on that
        // handler, so the refresh no longer reschedules itself.
        assertFalse(refresh.hasMessages(666));
    }

    @Test
    public void storedChallengeResumesFromStartButtonAndTour() {
        // A stored challenge with result IP, one hour long, is what both entry points below pick
        // up.
        settings().setCurrentChallenge(new Challenge(now(), now() + 60 * MIN, E, Challenge.ChallengeResult.IP, 0));

        card(H, R.id.start_button).performClick();
        // With a challenge stored, the start button shows no dialog. It finishes home and starts
        // the service again.
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(main.isFinishing());
        opens(ChallengeService.class, nextService());

        // The tour screen also starts ChallengeService on setup when a challenge is stored.
        Robolectric.buildActivity(TourActivity.class).setup();
        opens(ChallengeService.class, nextService());
    }

    @Test
    public void appListChosenOnFirstCardGoesWithTheNextStart() {
        card(C, R.id.whitelist_button).performClick();
        // Item 2 of the app-list dialog is stored as the current whitelist "whitelist_family".
        choose(2);

        assertEquals("whitelist_family", settings().getCurrentWhitelist());
        start(E);
        // The current whitelist is copied into the challenge when it starts.
        assertEquals("whitelist_family", current().getWhitelist());
    }

    @Test
    public void withoutOverlayPermissionTheStartAsksForIt() {
        ShadowSettings.setCanDrawOverlays(false);
        start(E);

        // Without the permission, the start opens the system's overlay permission screen in place
        // of starting anything.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(main).getNextStartedActivity().getAction());
        assertNull(current());
        // No challenge is stored and no service is started.
        assertNull(nextService());
    }
}
