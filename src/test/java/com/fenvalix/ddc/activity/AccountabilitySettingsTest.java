/*
 * Robolectric tests of the accountability settings. They cover the fee list, the mentor screen,
 * and the unlock dialog that guards settings and schedules once the mentor restriction is on. Each
 * test starts from TestApp.fresh and reads results back through the Settings object it returns.
 * The helpers drive the framework preference screen as a user would: click taps a row by its
 * adapter position, and enterMentorsCode types into an EditTextPreference and dismisses the dialog
 * that follows. Unlock codes are computed with StopJobsTest's md5 and utcHour helpers.
 */
package com.fenvalix.ddc.activity;

import android.app.*;
import android.content.Intent;
import android.os.Looper;
import android.preference.*;
import android.widget.*;


import com.fenvalix.ddc.R;
import com.fenvalix.ddc.TestApp;
import com.fenvalix.ddc.context.Settings;
import com.fenvalix.ddc.schedules.ScheduleActivity;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.time.Duration;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static com.fenvalix.ddc.TestApp.*;
import static com.fenvalix.ddc.activity.StopJobsTest.md5;
import static com.fenvalix.ddc.activity.StopJobsTest.utcHour;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The accountability settings: the fee for stopping early (billing is the real library, unavailable here), the mentor
 * set-up and the restriction it puts on settings and schedules.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountabilitySettingsTest {

    /**
     * The mentor code the restriction test stores, and the one the mentor test expects to be
     * accepted.
     */
    private static final String MENTORS_CODE = "1015500000";

    private Settings settings;

    @Before
    public void setUp() {
        settings = TestApp.fresh().getSettings();
    }

    @Test
    public void choosingTheFeeStoresItAndShowsTheDefaultPriceWithoutBilling() {
        androidx.preference.ListPreference fee = accountabilityScreen().findPreference(Settings.KEY_MOTIVATION_FEE);
        assertEquals("$1.99", fee.getSummary().toString());
        assertTrue(fee.getEntries()[3].toString().endsWith("(70% charity donation)"));
        fee.performClick();
        // Picks the fourth entry by position, the one whose label ends with the charity note
        // checked above.
        dialog().getListView().performItemClick(null, 3, 3);
        // Advances the main looper's clock by 600 ms instead of just idling, so work posted with a
        // delay after the choice also runs before the SKU is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals("fee4_charity", settings.getCurrentInappSku());
        assertEquals(fee.getEntries()[3].toString(), fee.getSummary().toString());
        // A newly built screen shows the price for the stored SKU, so this differs from the
        // default shown before the choice.
        assertEquals("$19.99", accountabilityScreen().findPreference(Settings.KEY_MOTIVATION_FEE).getSummary().toString());
    }

    @Test
    public void mentorSetUp() throws Exception {
        SettingsActivity.PrefsFragment accountability = accountabilityScreen();
        accountability.findPreference("settings_mentor_code").performClick();
        Intent open = shadowOf(accountability.getActivity()).getNextStartedActivity();
        Activity mentor = Robolectric.buildActivity(MentorSettingsActivity.class, open).setup().get();
        // The first opening of the mentor screen starts the mentor tour; once the tour has run,
        // opening it again starts nothing.
        Intent tour = shadowOf(mentor).getNextStartedActivity();
        assertEquals(TourMentorActivity.class.getName(), tour.getComponent().getClassName());
        Robolectric.buildActivity(TourMentorActivity.class, tour).setup();
        mentor = Robolectric.buildActivity(MentorSettingsActivity.class, open).setup().get();
        assertNull("the tour shows once", shadowOf(mentor).getNextStartedActivity());

        click(mentor, "settings_mentor_show_code");
        String own = settings.getYouAreMentorCode();
        assertTrue(message().startsWith(own));

        click(mentor, "settings_mentor_generate_unlock");
        // The unlock code offered must match md5 of this phone's code followed by utcHour(0).
        String unlockCode = md5(own + utcHour(0));
        assertTrue(message().startsWith(unlockCode));
        press(dialog(), BUTTON_POSITIVE);
        // OK starts a chooser, and the share intent it wraps in EXTRA_INTENT carries the unlock
        // code as its text.
        Intent share = shadowOf(mentor).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(unlockCode, share.getStringExtra(Intent.EXTRA_TEXT));

        click(mentor, "mentor_settings_restriction");
        press(dialog(), BUTTON_POSITIVE);
        // Switching the restriction on is refused while no mentor's code is stored, so the switch
        // stays off.
        assertFalse("refused without a mentor's code", ((SwitchPreference) pref(mentor, "mentor_settings_restriction")).isChecked());
        assertEquals("the refusal's OK keeps this phone's code", own, settings.getYouAreMentorCode());

        enterMentorsCode(mentor, own);
        // After this phone's own code and this other code have been entered, no mentor's code is
        // stored.
        enterMentorsCode(mentor, "1015500001");
        assertFalse(settings.hasMentorsCode());
        enterMentorsCode(mentor, MENTORS_CODE);
        assertEquals(MENTORS_CODE, settings.getYourMentorsCode());
        assertEquals(mentor.getString(R.string.settings_mentor_active), pref(mentor, "settings_mentor_your_mentors_code").getSummary());
        click(mentor, "mentor_settings_restriction");
        assertTrue(settings.isMentorSettingsRestriction());

        // Emptying the field clears the mentor's code, and with it the restriction.
        enterMentorsCode(mentor, "");
        assertFalse(settings.hasMentorsCode());
        assertFalse(settings.isMentorSettingsRestriction());

        click(mentor, "settings_mentor_clear_code");
        press(dialog(), BUTTON_POSITIVE);
        assertFalse(settings.hasYouAreMentorCode());
    }

    @Test
    public void restrictionAsksForTheUnlockCodeBeforeSettingsAndSchedules() throws Exception {
        settings.setYourMentorsCode(MENTORS_CODE);
        androidx.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean(Settings.KEY_MENTOR_SETTINGS_RESTRICTION, true).commit();

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        clickDrawerRow(main, R.string.settings);
        assertNull(unlock(main, "x"));
        assertEquals(main.getString(R.string.settings_mentor_validate_error), ShadowToast.getTextOfLatestToast());
        SettingsActivity.start(main);
        // Spaces are added around the code by unlock, so acceptance shows the input is trimmed;
        // md5 of the mentor's code plus utcHour(0) then opens settings.
        assertEquals(SettingsMainActivity.class.getName(), unlock(main, md5(MENTORS_CODE + utcHour(0))).getComponent().getClassName());

        ScheduleActivity.start(main);
        // The code for utcHour(-1) is accepted too, so a code from the previous hour still
        // unlocks.
        assertEquals(ScheduleActivity.class.getName(), unlock(main, md5(MENTORS_CODE + utcHour(-1))).getComponent().getClassName());
    }

    /** Types the code into the dialog that asks for it and presses OK: what opens, if anything. */
    private static Intent unlock(Activity from, String code) {
        // Nothing may have started yet: the guarded screen must wait for the code.
        assertNull(shadowOf(from).getNextStartedActivity());
        ((EditText) dialog().findViewById(R.id.edit)).setText(" " + code + " ");
        press(dialog(), BUTTON_POSITIVE);
        return shadowOf(from).getNextStartedActivity();
    }

    private static SettingsActivity.PrefsFragment accountabilityScreen() {
        return (SettingsActivity.PrefsFragment) Robolectric.buildActivity(SettingsAccountabilityActivity.class).setup().get().getSupportFragmentManager().findFragmentById(R.id.fragment);
    }

    private static Preference pref(Activity mentor, String key) {
        return ((MentorSettingsActivity.PrefsFragment) mentor.getFragmentManager().findFragmentById(R.id.fragment)).findPreference(key);
    }

    /** Taps the preference's row, as a user does. */
    private static void click(Activity mentor, String key) {
        ListView list = mentor.findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are matched by identity against the preference, and the click is sent at that
            // adapter position.
            if (list.getAdapter().getItem(i) == pref(mentor, key)) list.performItemClick(null, i, i);
        }
        ShadowLooper.idleMainLooper();
    }

    /** Types into the mentor's code field, presses OK, dismisses a refusal. */
    private static void enterMentorsCode(Activity mentor, String code) {
        EditTextPreference field = (EditTextPreference) pref(mentor, "settings_mentor_your_mentors_code");
        click(mentor, field.getKey());
        // Read before OK is pressed; the refusal dismissed afterwards is fetched as the latest
        // dialog, which is a different one.
        Dialog dialog = field.getDialog();
        field.getEditText().setText(code);
        ((android.app.AlertDialog) dialog).getButton(BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The latest dialog is dismissed whether or not the code was refused, so each call leaves
        // no dialog open.
        ShadowDialog.getLatestDialog().dismiss();
    }
}
