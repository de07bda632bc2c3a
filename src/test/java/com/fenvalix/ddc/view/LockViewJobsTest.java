/*
 * Drives the lock view the service shows: app search and launch, the network tile, removing an app
 * by holding its tile, and adding time. It also covers hiding and showing through the service,
 * emergency pauses, the tip overlay, and reactions to calls, screen state, recents and unlock.
 * Results are checked through the stored challenge, started intents, and whether the lock view is
 * in the window manager.
 */
package com.fenvalix.ddc.view;

import android.Manifest;
import android.app.KeyguardManager;
import android.app.StatusBarManager;
import android.content.*;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.*;
import android.view.accessibility.AccessibilityWindowInfo;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.fenvalix.ddc.R;
import com.fenvalix.ddc.activity.*;
import com.fenvalix.ddc.context.Settings;
import com.fenvalix.ddc.service.*;

import org.junit.*;
import org.robolectric.annotation.*;
import org.robolectric.shadows.ShadowStatusBarManager;

import java.util.*;

import static com.fenvalix.ddc.service.ChallengeService.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * What a user does on the lock screen, and what the lock does on its own.
 */
public class LockViewJobsTest extends ChallengeRun {

    @Before
    public void setUp() {
        allow("com.allowed", "com.second");
    }

    private ViewGroup apps() {
        return lock().findViewById(R.id.apps);
    }

    /**
     * Returns the parent of the first view whose text matches the label, treated as the whole
     * tile. Throws when no view matches.
     */
    private View tile(String label) {
        ArrayList<View> found = new ArrayList<>();
        apps().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        return (View) found.get(0).getParent();
    }

    private static void touch(View view, int... actions) {
        for (int action : actions) {
            // Every event has down and event time 0 at (0, 0); only the action changes.
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
        }
    }

    @Test
    public void searchTilesNetworkAndRemoval() {
        String[] packages = new String[LockView.SEARCH_LIMIT + 1];
        // Builds SEARCH_LIMIT + 1 packages, one more than the search limit: the two labelled apps
        // first, then com.app2 onward. allow replaces the list from setUp.
        Arrays.setAll(packages, i -> i == 0 ? "com.allowed" : i == 1 ? "com.second" : "com.app" + i);
        allow(packages);
        // Installs a settings activity for the internet-connectivity panel action before start.
        // The network tile tapped later opens PhoneSettingsActivity.
        install("com.android.settings", "android.settings.panel.action.INTERNET_CONNECTIVITY", Intent.CATEGORY_DEFAULT);
        on("whitelist_remove");
        start(60 * MIN);

        EditText search = lock().findViewById(R.id.search);
        search.setText("allow");
        // After 600 ms the query "allow" leaves one tile. Done launches it through
        // LauncherActivity, with the app's own intent as the "intent" extra.
        idle(600);
        assertEquals(1, apps().getChildCount());
        search.onEditorAction(EditorInfo.IME_ACTION_DONE);
        Intent launcher = nextActivity();
        opens(LauncherActivity.class, launcher);
        assertEquals("com.allowed", ((Intent) launcher.getParcelableExtra("intent")).getComponent().getPackageName());
        idle(600);

        touch(tile(app.getString(R.string.network)), MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP);
        opens(PhoneSettingsActivity.class, nextActivity());

        // Hold, lift, tap: the app leaves the stored list, the grid and the service's list.
        View second = tile("Second");
        touch(second, MotionEvent.ACTION_DOWN);
        idle(1600);
        touch(second, MotionEvent.ACTION_UP, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP);
        assertFalse(settings().getAppList(LIST).contains("com.second"));
        assertEquals(packages.length, apps().getChildCount());
        foreground("com.allowed", "A");
        foreground("com.second", "B");
        assertTrue(lockShown());
    }

    private boolean passesInput() {
        // FLAG_NOT_TOUCHABLE being set means touches pass through the lock to whatever lies below
        // it.
        return (((WindowManager.LayoutParams) lock().getLayoutParams()).flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) != 0;
    }

    @Test
    public void addTimeNotificationHideShowPauseAndDone() throws Exception {
        start(60 * MIN);
        long end = current().getEndTime();
        lock().findViewById(R.id.plus).performClick();
        lock().findViewById(R.id.plus2).performClick();
        // The two buttons together add 30 min but only queue a service start. deliverNext applies
        // it, and the end alarm moves to one second past the new end.
        deliverNext();
        assertEquals(end + 30 * MIN, current().getEndTime());
        assertEquals(end + 30 * MIN + 1000, endAlarm().triggerAtTime);

        foreground("com.allowed", "A");
        assertFalse(lockShown());
        // Sending the foreground notification's content intent brings the lock back while an
        // allowed app is in front.
        shadowOf(service).getLastForegroundNotification().contentIntent.send();
        idle(0);
        assertTrue(lockShown());
        ChallengeService.hide(app);
        deliverNext();
        assertFalse(lockShown());
        ChallengeService.show(app);
        deliverNext();
        assertTrue(lockShown());

        View pause = lock().findViewById(R.id.pause);
        pause.performLongClick();
        // A long press pauses the lock, lets input through and counts one emergency use. After the
        // emergency duration plus one second, both are undone.
        assertTrue(lock().isPaused() && passesInput());
        assertEquals(1, current().getEmergencyUse());
        idle(settings().getEmergencyDuration() + 1000);
        assertFalse(lock().isPaused() || passesInput());

        // A second pause and settings use up the three allowed.
        pause.performLongClick();
        foreground("com.android.settings", "S");
        assertFalse(lock().isPaused());
        // The second pause counts 2, and settings in front counts 3, which ends the pause and
        // hides the button.
        assertEquals(3, current().getEmergencyUse());
        assertEquals(View.GONE, pause.getVisibility());

        lock().findViewById(R.id.stop).performClick();
        opens(StopActivity.class, nextActivity());
    }

    /** The tip overlay: a tip every 20 s, back to the first after the last; a single tip stays. */
    @Test
    public void tipOverlayRotatesItsTips() {
        start(60 * MIN);
        assertEquals("two", tipAfter("one\ntwo", 25000));
        assertEquals("one", tipAfter("one\ntwo", 45000));
        assertEquals("one", tipAfter("one", 45000));
    }

    private String tipAfter(String tips, long millis) {
        // Tips are separated by newlines, and commit() stores them before the view reads them.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(Settings.KEY_MY_TODO_TIPS, tips).commit();
        TipView view = new TipView(app);
        view.show();
        // 25000 ms crosses the 20 s mark once, giving the second tip. 45000 ms crosses it twice
        // and wraps back to the first.
        idle(millis);
        view.hide();
        return ((TextView) view.findViewById(R.id.tip)).getText().toString();
    }

    /** Counts status-bar collapses. */
    @Implements(StatusBarManager.class)
    public static class Collapses extends ShadowStatusBarManager {
        /**
         * Static and never reset, so the test only checks that it is above zero.
         */
        static int count;

        @Implementation
        protected void collapsePanels() {
            count++;
        }
    }

    @Test
    @Config(shadows = Collapses.class)
    public void escapesCallsScreenOffAndUnlock() {
        on("hide_status");
        on("hide_in_phone_call2");
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        DdcAccessibilityService access = accessibility();
        start(60 * MIN);

        // Status bar kept shut; recents and split screen send the user home.
        idle(600);
        assertTrue(Collapses.count > 0);
        // Starting from this baseline, the launcher event and then a window of type 5 in the
        // window list each add one global action. The service also receives a start carrying
        // EXTRA_SHOW.
        int home = shadowOf(access).getGlobalActionsPerformed().size();
        access.onAccessibilityEvent(windowEvent("com.google.android.apps.nexuslauncher", "Launcher"));
        AccessibilityWindowInfo split = AccessibilityWindowInfo.obtain();
        split.setType(5);
        shadowOf(access).setWindows(Collections.singletonList(split));
        access.onAccessibilityEvent(windowEvent("com.allowed", "A"));
        assertEquals(home + 2, shadowOf(access).getGlobalActionsPerformed().size());
        assertTrue(nextService().hasExtra(EXTRA_SHOW));

        TelephonyManager phone = access.getSystemService(TelephonyManager.class);
        // A ringing call removes the lock within 600 ms, and the idle state brings it back.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        idle(600);
        assertFalse(lockShown());
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        idle(600);
        assertTrue(lockShown());
        broadcast(Intent.ACTION_SCREEN_OFF);
        assertFalse(lockShown());
        broadcast(Intent.ACTION_SCREEN_ON);
        assertTrue(lockShown());

        KeyguardManager keyguard = access.getSystemService(KeyguardManager.class);
        shadowOf(keyguard).setIsDeviceLocked(true);
        // With the device locked, tapping a tile hides the lock. Clearing the started activities
        // ensures the LauncherActivity checked after ACTION_USER_PRESENT comes from the unlock.
        tile("Allowed").performClick();
        assertFalse(lockShown());
        shadowOf(app).clearNextStartedActivities();
        shadowOf(keyguard).setIsDeviceLocked(false);
        broadcast(Intent.ACTION_USER_PRESENT);
        opens(LauncherActivity.class, nextActivity());
    }
}
