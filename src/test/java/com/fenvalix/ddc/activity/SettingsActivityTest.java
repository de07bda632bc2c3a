/*
 * Tests the settings screens as the app opens them. It covers the main list and each sub-screen,
 * refusals by SettingsActivity.start, row highlighting, and preferences that ask for permissions
 * and store values Settings reads back. The static helpers have package visibility so other tests
 * can use them. open and click idle the main looper so posted dialogs and fragment work are done
 * before assertions run. settings is read again from AppContext after TestApp.fresh. dialog, press
 * and message come from the TestApp static import.
 */
package com.fenvalix.ddc.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Process;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceManager;
import androidx.preference.TwoStatePreference;
import androidx.recyclerview.widget.RecyclerView;

import com.fenvalix.ddc.R;
import com.fenvalix.ddc.TestApp;
import com.fenvalix.ddc.context.AppContext;
import com.fenvalix.ddc.context.Settings;
import com.fenvalix.ddc.schedules.Schedule;
import com.fenvalix.ddc.service.ChallengeService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Predicate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.fenvalix.ddc.TestApp.*;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;

/**
 * The settings screens as the app opens them: from MainActivity's drawer, the lock screen and the
 * challenge card.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private Settings settings;

    @Before
    public void setUp() {
        TestApp.fresh();
        settings = AppContext.settings();
    }

    static <T extends SettingsActivity> T open(Class<T> cls, Intent intent) {
        // A null intent means a plain explicit intent to the class being opened.
        T activity = Robolectric.buildActivity(cls, intent == null ? new Intent(getApplication(), cls) : intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private SharedPreferences.Editor prefs() {
        return PreferenceManager.getDefaultSharedPreferences(getApplication()).edit();
    }

    static <P extends Preference> P pref(SettingsActivity activity, String key) {
        // Every settings screen hosts its PrefsFragment in R.id.fragment, so one lookup works for
        // all of them.
        return ((SettingsActivity.PrefsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment)).findPreference(key);
    }

    static void click(Preference pref) {
        pref.performClick();
        ShadowLooper.idleMainLooper();
    }

    static String nextStarted(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        // Returns the short class name for an explicit intent, the action otherwise, and null when
        // nothing was started. This lets both kinds of intent be compared with one string.
        return next == null ? null : next.getComponent() != null ? next.getComponent().getShortClassName() : next.getAction();
    }

    static void grantUsageAccess(boolean granted) {
        // Denial uses MODE_IGNORED, an explicit refusal, rather than the default mode.
        shadowOf((AppOpsManager) getApplication().getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), getApplication().getPackageName(), granted ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_IGNORED);
    }

    static void installApp(String pkg, String label) throws Exception {
        ComponentName c = new ComponentName(pkg, pkg + ".Main");
        // Registers an activity named pkg + ".Main" with the given label and a MAIN/LAUNCHER
        // filter, so the package looks installed and launchable.
        shadowOf(getApplication().getPackageManager()).addActivityIfNotPresent(c).nonLocalizedLabel = label;
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(getApplication().getPackageManager()).addIntentFilterForActivity(c, filter);
    }

    @Test
    public void drawerOpensSettingsWhoseRowsOpenTheirScreens() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        clickDrawerRow(main, R.string.settings);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsMainActivity.class.getName(), started.getComponent().getClassName());
        SettingsActivity screen = open(SettingsMainActivity.class, started);
        // The array holds pairs of a category key suffix and a class name part. For example,
        // "schedule" means the category_schedule row must open .activity.SettingsScheduleActivity.
        String[] rows = {"schedule", "Schedule", "whitelist", "Whitelist", "detox", "Detox", "web", "Web",
                "accountability", "Accountability", "no_escape", "NoEscape", "integration", "Integration", "privacy", "Privacy"};
        for (int i = 0; i < rows.length; i += 2) {
            click(pref(screen, "category_" + rows[i]));
            Intent next = shadowOf(screen).getNextStartedActivity();
            assertEquals(".activity.Settings" + rows[i + 1] + "Activity", next.getComponent().getShortClassName());
            // Each screen opens with its own rows.
            assertNotNull(open(Class.forName(next.getComponent().getClassName()).asSubclass(SettingsActivity.class), next).findViewById(R.id.fragment));
        }
    }

    @Test
    public void startIsRefusedDuringAChallengeAndUnderTheScheduleLock() {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Replacing ChallengeService's static running flag makes a challenge appear to be running.
        // The flag is reset afterwards so it does not hide the schedule check that follows.
        ReflectionHelpers.setStaticField(ChallengeService.class, "running", new AtomicBoolean(true));
        SettingsActivity.start(main);
        assertEquals(main.getString(R.string.no_settings_in_detox), ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted(main));
        ReflectionHelpers.setStaticField(ChallengeService.class, "running", new AtomicBoolean(false));

        // A schedule in 10 minutes, settings locked 30 minutes before one.
        Calendar soon = Calendar.getInstance();
        soon.add(Calendar.MINUTE, 10);
        // The schedule starts 10 minutes from now and the lock covers 30 minutes before it, so now
        // falls inside the lock. For example, at 14:00 a 14:10 schedule is locked from 13:40.
        settings.addProfileSchedule(new Schedule(soon.get(Calendar.HOUR_OF_DAY), soon.get(Calendar.MINUTE), 9, 60));
        prefs().putString("schedule_lock", "30").commit();
        SettingsActivity.start(main);
        // The schedule lock is reported in a dialog, read through message(), while the challenge
        // refusal above uses a toast.
        assertEquals(main.getString(R.string.schedule_locked), message());
        assertNull(nextStarted(main));
        // The mentor's restriction: AccountabilitySettingsTest.
    }

    @Test
    public void startHighlightPulsesTheRow() {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(SettingsActivity.startHighlight(main, SettingsMainActivity.class, "category_whitelist"));
        SettingsActivity screen = open(SettingsMainActivity.class, shadowOf(main).getNextStartedActivity());
        // Advancing the looper 1.5 seconds lets the highlight run. Exactly one visible title may
        // then carry the tint colour, and it must be the whitelist category.
        ShadowLooper.idleMainLooper(1500, java.util.concurrent.TimeUnit.MILLISECONDS);
        RecyclerView list = ((SettingsActivity.PrefsFragment) screen.getSupportFragmentManager().findFragmentById(R.id.fragment)).getListView();
        int pulsed = 0;
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(android.R.id.title);
            if (title != null && title.getCurrentTextColor() == screen.getColor(R.color.tint)) {
                assertEquals(screen.getString(R.string.pref_category_whitelist), title.getText().toString());
                pulsed++;
            }
        }
        assertEquals(1, pulsed);
    }

    @Test
    public void detoxSettingsAskForTheirPermissionsAndStoreWhatSettingsReads() throws Exception {
        SettingsActivity detox = open(SettingsDetoxActivity.class, null);

        click(pref(detox, "silent_mode"));
        // Silent mode is stored as on straight away. The dialog asking for Do Not Disturb access
        // then leads to the notification policy access screen.
        assertTrue(settings.isSilentMode());
        assertEquals(detox.getString(R.string.permission_dnd), message());
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(android.provider.Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, nextStarted(detox));

        TwoStatePreference phoneCall = pref(detox, "hide_in_phone_call2");
        click(phoneCall);
        assertEquals(Manifest.permission.READ_PHONE_STATE, shadowOf(detox).getLastRequestedPermission().requestedPermissions[0]);
        // The phone-call row asks for READ_PHONE_STATE and stays unchecked until the permission
        // result arrives. The grant is given to the shadow application before the result is
        // delivered.
        assertFalse(phoneCall.isChecked());
        shadowOf(detox.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        detox.onRequestPermissionsResult(0, new String[]{Manifest.permission.READ_PHONE_STATE}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(phoneCall.isChecked());
        assertTrue(settings.isHideInPhoneCall());

        File picked = new File(detox.getCacheDir(), "picked.png");
        Files.write(picked.toPath(), new byte[]{1, 2, 3});
        click(pref(detox, "wallpaper"));
        assertTrue(settings.isWallpaper());
        // The picked file's Uri is returned as the result for the picker that was started, and its
        // bytes must be copied unchanged into the wallpaper file.
        shadowOf(detox).receiveResult(shadowOf(detox).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        ShadowLooper.idleMainLooper();
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(settings.getPhotoWallpaperFile().toPath()));

        ListPreference initial = pref(detox, "emergency_initial");
        // The default summary is "3". Choosing list item index 4 must show "5" and store 5, while
        // the summary of emergency_use_duration stays "2 minutes".
        assertEquals("3", initial.getSummary().toString());
        click(initial);
        dialog().getListView().performItemClick(null, 4, 0);
        ShadowLooper.idleMainLooper();
        assertEquals("5", initial.getSummary().toString());
        assertEquals(5, settings.getInitialEmergencyUse());
        assertEquals("2 minutes", pref(detox, "emergency_use_duration").getSummary().toString());

        TwoStatePreference noEmergency = pref(detox, "no_emergency");
        click(noEmergency);
        // Clicking no_emergency does not check it on its own. The row is checked only after the
        // warning is confirmed with the positive button.
        assertFalse(noEmergency.isChecked());
        assertEquals(detox.getString(R.string.settings_no_emergency_use_warning), message());
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(noEmergency.isChecked());
        assertTrue(settings.isNoEmergency());

        // Keys and getters are matched by index. Each toggle must first agree with the getter and
        // then flip it, which shows the row and Settings share one key and one default.
        String[] keys = {"detox_allow_extend_time", "volume_down", "show_tips", "show_congrats", "allow_network", "grayscale"};
        java.util.List<Predicate<Settings>> reads = java.util.Arrays.asList(Settings::isAllowExtendTime, Settings::isVolumeDown,
                Settings::isShowTips, Settings::isShowCongrats, Settings::isAllowNetworkSettings, Settings::isGrayscale);
        for (int i = 0; i < keys.length; i++) {
            boolean before = reads.get(i).test(settings);
            assertEquals(keys[i], before, ((TwoStatePreference) pref(detox, keys[i])).isChecked());
            click(pref(detox, keys[i]));
            assertEquals(keys[i], !before, reads.get(i).test(settings));
        }

        SettingsActivity noEscape = open(SettingsNoEscapeActivity.class, null);
        TwoStatePreference hide = pref(noEscape, "hide_notifications");
        click(hide);
        assertEquals(noEscape.getString(R.string.notification_service_justification_1), message());
        // The notification-hiding row explains why it needs the listener. Declining with the
        // negative button leaves the row and the setting off.
        press(dialog(), AlertDialog.BUTTON_NEGATIVE);
        assertFalse(hide.isChecked());
        assertFalse(settings.isHideNotifications());
    }

    @Test
    public void privacyAndIntegrationRows() throws Exception {
        SettingsActivity privacy = open(SettingsPrivacyActivity.class, null);
        TwoStatePreference analytics = pref(privacy, "analytics_enabled");
        assertEquals(settings.isAnalyticsEnabled(), analytics.isChecked());
        click(analytics);
        assertEquals(analytics.isChecked(), settings.isAnalyticsEnabled());

        installApp("com.llamalab.automate", "Automate");
        SettingsActivity integration = open(SettingsIntegrationActivity.class, null);
        click(pref(integration, "automate"));
        assertEquals("com.llamalab.automate", shadowOf(integration).getNextStartedActivity().getComponent().getPackageName());
        click(pref(integration, "tasker"));
        assertEquals("market://details?id=net.dinglisch.android.taskerm", shadowOf(getApplication()).getNextStartedActivity().getDataString());

        settings.setCountry("DE");
        // The offbox row is left out of the main list when the country is DE and shown when it is
        // FR.
        assertNull(pref(open(SettingsMainActivity.class, null), "offbox"));
        settings.setCountry("FR");
        assertNotNull(pref(open(SettingsMainActivity.class, null), "offbox"));
    }

    @Test
    public void lockScreenNetworkTileOpensPhoneSettingsWhoseRowsOpenTheSystemPanels() {
        // The screen is opened with NEW_TASK, CLEAR_TOP and SINGLE_TOP set on the intent.
        Intent networkIntent = new Intent(getApplication(), PhoneSettingsActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        SettingsActivity phone = open(PhoneSettingsActivity.class, networkIntent);
        // Each pair is a row key and the action it must start. Network, Wi-Fi and NFC open system
        // panels, while Bluetooth opens the Bluetooth settings screen.
        String[] rows = {"phone_network", android.provider.Settings.Panel.ACTION_INTERNET_CONNECTIVITY, "phone_wifi", android.provider.Settings.Panel.ACTION_WIFI,
                "phone_nfc", android.provider.Settings.Panel.ACTION_NFC, "phone_bt", android.provider.Settings.ACTION_BLUETOOTH_SETTINGS};
        for (int i = 0; i < rows.length; i += 2) {
            click(pref(phone, rows[i]));
            assertEquals(rows[i + 1], nextStarted(phone));
        }
    }
}
