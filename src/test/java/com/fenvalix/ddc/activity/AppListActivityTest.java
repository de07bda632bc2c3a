/*
 * Robolectric tests of the app lists: choosing the current list, ticking apps and setting per-app
 * limits, asking for usage access first, and renaming lists from three places. Setup resets the
 * process and installs two apps. The preference helpers open, pref, click, nextStarted, installApp
 * and grantUsageAccess come from SettingsActivityTest. choose and row drive a ListPreference
 * dialog and find a RecyclerView row by its title.
 */
package com.fenvalix.ddc.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.ListPreference;
import androidx.recyclerview.widget.RecyclerView;

import com.fenvalix.ddc.R;
import com.fenvalix.ddc.TestApp;
import com.fenvalix.ddc.context.AppContext;
import com.fenvalix.ddc.context.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;

import static com.fenvalix.ddc.TestApp.*;
import static com.fenvalix.ddc.activity.SettingsActivityTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app lists: chosen and edited from SettingsWhitelistActivity, filled in AppListActivity, renamed.
 */
@RunWith(RobolectricTestRunner.class)
public class AppListActivityTest {

    private Settings settings;

    @Before
    public void setUp() throws Exception {
        TestApp.fresh();
        settings = AppContext.settings();
        installApp("com.example.maps", "Maps");
        installApp("com.example.chat", "Chat");
    }

    private static void choose(ListPreference list, String value) {
        click(list);
        // The item position comes from findIndexOfValue, so the choice is made by stored value
        // rather than by label.
        dialog().getListView().performItemClick(null, list.findIndexOfValue(value), 0);
        ShadowLooper.idleMainLooper();
    }

    private static View row(RecyclerView list, String name) {
        // Lays the list out each time, so rows reflect the latest bind before a title is matched.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 6000);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (name.equals(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString())) {
                return list.getChildAt(i);
            }
        }
        // The missing title is the assertion message, so a failure names the row that was not
        // found.
        throw new AssertionError(name);
    }

    @Test
    public void chooseAListAndPickItsAppsAndLimits() {
        grantUsageAccess(true);
        // Chat is stored in the work list beforehand, so its box starts ticked and Maps' does not.
        settings.saveAppList(Collections.singleton("com.example.chat"), "whitelist_work");
        SettingsActivity screen = open(SettingsWhitelistActivity.class, null);
        ListPreference list = pref(screen, Settings.KEY_WHITELIST_CURRENT);
        assertEquals("None", list.getSummary().toString());
        click(pref(screen, "whitelist_config"));
        assertEquals(screen.getString(R.string.whitelist_config_no_list), message());

        choose(list, "whitelist_work");
        assertEquals("Work", list.getSummary().toString());
        assertEquals("whitelist_work", settings.getCurrentWhitelist());
        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals(AppListActivity.class.getName(), started.getComponent().getClassName());
        click(pref(screen, "whitelist_config"));
        // Once a list is current, the config row opens the app list instead of the no-list
        // message.
        assertEquals(".activity.AppListActivity", nextStarted(screen));

        AppListActivity apps = Robolectric.buildActivity(AppListActivity.class, started).setup().get();
        RecyclerView rows = apps.findViewById(R.id.list);
        assertEquals("Work", apps.getSupportActionBar().getTitle().toString());
        assertNotNull(((android.widget.ImageView) row(rows, "Maps").findViewById(R.id.icon)).getDrawable());
        assertTrue(((CheckBox) row(rows, "Chat").findViewById(R.id.enabled)).isChecked());
        assertFalse(((CheckBox) row(rows, "Maps").findViewById(R.id.enabled)).isChecked());
        row(rows, "Maps").performClick();
        row(rows, "Chat").performClick();
        // Clicking a row toggles it: Maps is added and Chat removed, leaving only Maps in the work
        // list.
        assertEquals(Collections.singleton("com.example.maps"), settings.getAppList("whitelist_work"));
        // Edits to one list leave the default list untouched.
        assertFalse(settings.getAppList(Settings.KEY_WHITELIST_DEFAULT).contains("com.example.maps"));

        row(rows, "Maps").performLongClick();
        ((EditText) dialog().findViewById(R.id.edit)).setText("30");
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        // A long click opens the limit dialog; the typed 30 is stored per list and app, and the
        // row's subtitle shows it at once.
        assertEquals(30, settings.getWhitelistTimeLimit("whitelist_work", "com.example.maps"));
        assertEquals(apps.getString(R.string.app_limit, 30), ((TextView) row(rows, "Maps").findViewById(R.id.subtitle)).getText().toString());
    }

    @Test
    public void cardWithoutUsageAccessAsksForItThenOpensTheAppList() {
        grantUsageAccess(false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView cards = main.findViewById(R.id.list);
        cards.measure(0, 0);
        cards.layout(0, 0, 1080, 6000);
        cards.getChildAt(0).findViewById(R.id.whitelist_button).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsWhitelistActivity.class.getName(), started.getComponent().getClassName());

        SettingsActivity screen = open(SettingsWhitelistActivity.class, started);
        assertEquals(screen.getString(R.string.appstat_service_justification), message());
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        // The justification dialog's OK asks for usage access through startActivityForResult.
        Intent usageAccess = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(android.provider.Settings.ACTION_USAGE_ACCESS_SETTINGS, usageAccess.getAction());
        grantUsageAccess(true);
        // Access is granted before the result is delivered, so the screen's result handling sees
        // it and goes on to the app list.
        shadowOf(screen).receiveResult(usageAccess, Activity.RESULT_OK, null);
        ShadowLooper.idleMainLooper();
        assertEquals(".activity.AppListActivity", nextStarted(screen));
        // Arriving from the card with no list chosen makes the default list current, shown as My
        // apps.
        assertEquals(Settings.KEY_WHITELIST_DEFAULT, settings.getCurrentWhitelist());
        assertEquals("My apps", pref(screen, Settings.KEY_WHITELIST_CURRENT).getSummary().toString());
    }

    @Test
    public void renamedListsAreShownByTheirNewNames() {
        grantUsageAccess(true);
        settings.setCurrentWhitelist("whitelist_work");
        SettingsActivity screen = open(SettingsWhitelistActivity.class, null);
        click(pref(screen, "whitelist_rename"));
        LinearLayout fields = dialog().findViewById(R.id.parent);
        // One field per list, each tagged with the list's key so the right one can be found by
        // findViewWithTag.
        assertEquals(5, fields.getChildCount());
        ((EditText) fields.findViewWithTag("whitelist_work")).setText("Office");
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals("Office", settings.getWhitelistName("whitelist_work"));

        // Rename in the list chooser.
        screen = open(SettingsWhitelistActivity.class, null);
        ListPreference list = pref(screen, Settings.KEY_WHITELIST_CURRENT);
        assertEquals("Office", list.getSummary().toString());
        assertEquals("Office", list.getEntries()[list.findIndexOfValue("whitelist_work")].toString());
        click(list);
        // The chooser's neutral button opens the same rename dialog as the rename row.
        press(dialog(), AlertDialog.BUTTON_NEUTRAL);
        ((EditText) ((LinearLayout) dialog().findViewById(R.id.parent)).findViewWithTag("whitelist_family")).setText("Home");
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals("Home", settings.getWhitelistName("whitelist_family"));
        // Built without an intent, AppListActivity shows the current list, still the work list,
        // under its new name.
        assertEquals("Office", Robolectric.buildActivity(AppListActivity.class).setup().get().getSupportActionBar().getTitle().toString());
    }

    @Test
    public void aRenameFromTheChallengeCardShowsOnTheCardAtOnce() {
        grantUsageAccess(true);
        settings.setCurrentWhitelist("whitelist_work");
        RecyclerView list = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.list);
        row(list, "Custom").findViewById(R.id.whitelist_button).performClick();
        ShadowLooper.idleMainLooper();
        // On the card's dialog the negative button leads to renaming.
        press(dialog(), AlertDialog.BUTTON_NEGATIVE);
        ((EditText) ((LinearLayout) dialog().findViewById(R.id.parent)).findViewWithTag("whitelist_work")).setText("Office");
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        // The card's button text changes without rebuilding the activity, so the rename reaches
        // the card immediately.
        assertEquals("Apps: Office", ((TextView) row(list, "Custom").findViewById(R.id.whitelist_button)).getText().toString());
    }
}
