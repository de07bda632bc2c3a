/*
 * Tests No-Escape mode from end to end. It covers the path from the drawer switch through the
 * settings screens to the NoEscapeActivity wizard, and the dialog shown while a permission is
 * missing. It also covers removal of the device admin when the mode is turned off, and the
 * blocking done during a running challenge. The fields hold the application, the admin component
 * and, when a test starts one, the accessibility service controller. setUp clears the service's
 * static instance, resets the app and leaves usage access at its default mode, so each test begins
 * with nothing granted. grantAll sets the four permissions that NoEscapeManager checks: usage
 * stats, accessibility, device admin and notification listener.
 */
package com.fenvalix.ddc.activity;

import android.accessibilityservice.AccessibilityService;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Process;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.accessibility.AccessibilityEvent;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.fenvalix.ddc.R;
import com.fenvalix.ddc.TestApp;
import com.fenvalix.ddc.context.AppContext;
import com.fenvalix.ddc.model.Challenge;
import com.fenvalix.ddc.receiver.DetoxDeviceAdminReceiver;
import com.fenvalix.ddc.service.ChallengeService;
import com.fenvalix.ddc.service.DdcAccessibilityService;
import com.fenvalix.ddc.service.DdcNotificationListener;
import com.google.android.material.materialswitch.MaterialSwitch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * No-Escape: the drawer row and the settings that open the permission wizard, the device admin, and what it
 * changes during a challenge.
 */
@RunWith(RobolectricTestRunner.class)
public class NoEscapeTest {

    private Application app;
    private ComponentName admin;
    /**
     * Set only by startAccessibility. It stays null in tests that never start the service, which
     * is why tearDown checks it.
     */
    private ServiceController<DdcAccessibilityService> accessibility;

    @Before
    public void setUp() {
        // Clears the service's static instance field so a service created in an earlier test does
        // not carry over into this one.
        ReflectionHelpers.setStaticField(DdcAccessibilityService.class, "instance", null);
        TestApp.fresh();
        app = RuntimeEnvironment.getApplication();
        admin = new ComponentName(app, DetoxDeviceAdminReceiver.class);
        // Usage access starts at MODE_DEFAULT, so isAppStatEnabled reports false until a test
        // allows it.
        setUsageAccess(AppOpsManager.MODE_DEFAULT);
    }

    @After
    public void tearDown() {
        if (accessibility != null) {
            accessibility.destroy();
        }
    }

    private void setUsageAccess(int mode) {
        // Records the mode in the AppOpsManager shadow under the usage-stats op, for this
        // process's uid and this package.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), mode);
    }

    private void grantAll() {
        setUsageAccess(AppOpsManager.MODE_ALLOWED);
        startAccessibility();
        shadowOf(app.getSystemService(DevicePolicyManager.class)).setActiveAdmin(admin);
        // Writing the flattened listener component into this secure setting is what makes the
        // notification listener count as enabled here.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners", new ComponentName(app, DdcNotificationListener.class).flattenToString());
    }

    /** The system binds the service the user turned on; it has no system actions until connected. */
    private void startAccessibility() {
        accessibility = Robolectric.buildService(DdcAccessibilityService.class);
        // The system actions are set to an empty list before create, so the shadow has a defined
        // list when the service starts.
        shadowOf(accessibility.get()).setSystemActions(Collections.emptyList());
        accessibility.create();
    }

    private static PreferenceFragmentCompat prefs(AppCompatActivity activity) {
        return (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(R.id.fragment);
    }

    private SettingsNoEscapeActivity openNoEscapeSettings() {
        return Robolectric.buildActivity(SettingsNoEscapeActivity.class, new Intent(app, SettingsNoEscapeActivity.class)).setup().get();
    }

    private MaterialSwitch drawerSwitch(Activity main) {
        RecyclerView drawer = main.findViewById(R.id.drawer_list);
        // The RecyclerView creates no row views until it is measured and laid out. The tall
        // 6000-pixel layout makes sure the row holding the switch is bound.
        drawer.measure(0, 0);
        drawer.layout(0, 0, 1080, 6000);
        return drawer.findViewById(R.id.enable);
    }

    @Test
    public void drawerRowLeadsToTheWizardThatOpensEachSystemScreen() throws Exception {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        drawerSwitch(main).performClick();
        Intent highlighted = shadowOf(main).getNextStartedActivity();
        // The drawer switch opens settings with the No-Escape category passed as the row to
        // highlight.
        assertEquals("category_no_escape", highlighted.getStringExtra(SettingsActivity.EXTRA_HIGHLIGHT_KEY));
        SettingsMainActivity settings = Robolectric.buildActivity(SettingsMainActivity.class, highlighted).setup().get();
        prefs(settings).findPreference("category_no_escape").performClick();
        Intent noEscape = shadowOf(settings).getNextStartedActivity();
        assertEquals(SettingsNoEscapeActivity.class.getName(), noEscape.getComponent().getClassName());

        SettingsNoEscapeActivity screen = Robolectric.buildActivity(SettingsNoEscapeActivity.class, noEscape).setup().get();
        prefs(screen).findPreference("no_escape").performClick();
        Intent wizard = shadowOf(screen).getNextStartedActivity();
        assertEquals(NoEscapeActivity.class.getName(), wizard.getComponent().getClassName());
        NoEscapeActivity pages = Robolectric.buildActivity(NoEscapeActivity.class, wizard).setup().get();
        // Idling runs the work the wizard posted while starting, before any page is clicked.
        ShadowLooper.idleMainLooper();
        // The wizard asks for usage access, then accessibility, then device admin, then the
        // notification listener. Each agree click must start the next system screen in this order.
        String[] screens = {"android.settings.USAGE_ACCESS_SETTINGS", Settings.ACTION_ACCESSIBILITY_SETTINGS,
                DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, "android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"};
        for (String action : screens) {
            assertFalse(pages.isFinishing());
            pages.findViewById(R.id.agree).performClick();
            ShadowLooper.idleMainLooper();
            Intent system = shadowOf(pages).getNextStartedActivity();
            assertEquals(action, system.getAction());
            // Only the device admin request carries an admin component, and it must be this app's
            // receiver.
            if (system.hasExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN)) {
                assertEquals(admin, system.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
            }
        }
        // After the fourth page the wizard finishes with RESULT_OK.
        assertTrue(pages.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(pages).getResultCode());

        // The admin the system is asked for: a device admin receiver with its policies.
        ActivityInfo receiver = app.getPackageManager().getReceiverInfo(admin, PackageManager.GET_META_DATA);
        // The manifest entry must be a DeviceAdminReceiver subclass, guarded by BIND_DEVICE_ADMIN,
        // with its policies in R.xml.device_admin.
        assertTrue(DeviceAdminReceiver.class.isAssignableFrom(Class.forName(receiver.name)));
        assertEquals("android.permission.BIND_DEVICE_ADMIN", receiver.permission);
        assertEquals(R.xml.device_admin, receiver.metaData.getInt(DeviceAdminReceiver.DEVICE_ADMIN_META_DATA));

        // Settings locked by a mentor: the drawer's switch turns itself back off.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("mentor_settings_restriction", true)
                .putString("settings_mentor_your_mentors_code", "code").commit();
        // Both the restriction flag and a mentor code are set. The switch must turn itself off
        // again and start nothing.
        Activity lockedMain = Robolectric.buildActivity(MainActivity.class).setup().get();
        MaterialSwitch locked = drawerSwitch(lockedMain);
        locked.performClick();
        assertFalse(locked.isChecked());
        assertNull(shadowOf(lockedMain).getNextStartedActivity());
    }

    @Test
    public void withAPermissionMissingTheScreenOffersTheSetUpOrNeverAgain() {
        // No-Escape is turned on while no permission is granted, so opening the screen must show
        // the set-up dialog.
        AppContext.settings().setNoEscape();
        openNoEscapeSettings();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The wizard is started from the application context, so it is read from the application's
        // shadow rather than the activity's.
        Intent wizard = shadowOf(app).getNextStartedActivity();
        assertEquals(NoEscapeActivity.class.getName(), wizard.getComponent().getClassName());

        openNoEscapeSettings();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        ShadowDialog.reset();
        openNoEscapeSettings();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void turningTheSwitchOffRemovesTheDeviceAdmin() {
        // With every permission granted no dialog appears. One click on the switch deactivates the
        // admin and clears the stored flag.
        grantAll();
        AppContext.settings().setNoEscape();
        DevicePolicyManager dpm = app.getSystemService(DevicePolicyManager.class);
        SettingsNoEscapeActivity screen = openNoEscapeSettings();
        assertNull(ShadowDialog.getLatestDialog());
        prefs(screen).findPreference("no_escape").performClick();
        assertFalse(dpm.isAdminActive(admin));
        assertFalse(AppContext.settings().isNoEscape());
    }

    @Test
    public void duringAChallengeATamperedClockRestartsTheRealRemainingTimeAndHideStatusGuardsTheStatusBar() {
        AppContext.settings().setNoEscape();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("hide_status", true).commit();
        startAccessibility();
        // The broadcast is limited to this package and starts a hard challenge. Robolectric only
        // records started services, so the recorded ChallengeService is then created and given a
        // start command by hand.
        app.sendBroadcast(new Intent("com.fenvalix.ddc.START_DETOX_HARD").setPackage(app.getPackageName()));
        ShadowLooper.idleMainLooper();
        Challenge hard = AppContext.settings().getCurrentChallenge();
        Robolectric.buildService(ChallengeService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);

        // A window-state event from com.android.systemui with "Notifications" text is how the test
        // presents the status bar opening. With hide_status on, the service's first global action
        // must be HOME.
        AccessibilityEvent statusBar = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        statusBar.setPackageName("com.android.systemui");
        statusBar.getText().add("Notifications");
        accessibility.get().onAccessibilityEvent(statusBar);
        assertEquals(AccessibilityService.GLOBAL_ACTION_HOME, (int) shadowOf(accessibility.get()).getGlobalActionsPerformed().get(0));

        // The clock is set back 45 min: the challenge fails, and a new one runs for the time really left.
        ShadowSystemClock.simulateDeepSleep(Duration.ofMinutes(45));
        // ACTION_TIME_CHANGED is the system broadcast sent when the clock is changed. After it the
        // current challenge must be gone.
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        ShadowLooper.idleMainLooper();
        assertNull(AppContext.settings().getCurrentChallenge());
        // The replacement challenge appears only after looper time has advanced, so three seconds
        // are idled before it is read.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        Challenge restarted = AppContext.settings().getCurrentChallenge();
        // The new end is the old end minus 45 minutes, within one minute. For example, an old end
        // at 18:00 must give about 17:15.
        assertEquals(hard.getEndTime() - 45 * 60000L, restarted.getEndTime(), 60000L);
    }

    @Test
    public void managerChecksEachPermissionAndAFullyGrantedWizardClosesAtOnce() {
        // The manager is built on a bare activity and checks the state each time it is asked, so
        // the same instance sees the effects of grantAll.
        NoEscapeManager manager = new NoEscapeManager(Robolectric.buildActivity(Activity.class).get());
        assertFalse(manager.isAppStatEnabled() || manager.isAccessibilityEnabled() || manager.isDeviceAdminEnabled() || manager.isNotificationListenerEnabled());
        grantAll();
        assertTrue(manager.isAppStatEnabled() && manager.isAccessibilityEnabled() && manager.isDeviceAdminEnabled() && manager.isNotificationListenerEnabled());
        assertTrue(manager.isNoEscapeFullyConfigured());
        // Revoking usage access alone is enough to make the configuration incomplete.
        setUsageAccess(AppOpsManager.MODE_IGNORED);
        assertFalse(manager.isNoEscapeFullyConfigured());

        setUsageAccess(AppOpsManager.MODE_ALLOWED);
        // With all four permissions granted, the wizard finishes while it is being set up, without
        // showing any page.
        assertTrue(Robolectric.buildActivity(NoEscapeActivity.class).setup().get().isFinishing());
    }
}
