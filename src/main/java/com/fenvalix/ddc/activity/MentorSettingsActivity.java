/*
 * Hosts the mentor settings screen and the dialogs that show, clear, validate and share mentor and
 * unlock codes. onCreate initialises the app context, sets up the layout and toolbar, and opens
 * the mentor tour on the first visit. The nested PrefsFragment inflates the preference XML and
 * attaches a listener to each keyed preference. The listeners read and write codes through
 * Settings, and showQuitCodeDialog is a static entry point other activities can call. Change
 * listeners return false to reject a new value, so it is not saved, and true to let the preference
 * store it.
 */
package com.fenvalix.ddc.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.fenvalix.ddc.R;
import com.fenvalix.ddc.context.AppContext;
import com.fenvalix.ddc.context.Settings;
import com.fenvalix.ddc.util.ViewIntent;
import com.fenvalix.ddc.view.ToolbarUtil;

public class MentorSettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before AppContext.settings() is used, both here and in showQuitCodeDialog and
        // the fragment's listeners.
        AppContext.initAll(getApplicationContext());

        setContentView(R.layout.activity_settings_mentor);
        ListView lv = (ListView) findViewById(android.R.id.list);
        // Lets the preference list take part in nested scrolling with its parent layout.
        lv.setNestedScrollingEnabled(true);

        ToolbarUtil.apply(this);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.settings_accontability_mentor);

        // The "tour_mentor" key gates the automatic tour; the same TourMentorActivity can be
        // reopened at any time from the "settings_how_it_works" preference.
        if (AppContext.settings().isShowOnce("tour_mentor")) {
            startActivity(new Intent(this, TourMentorActivity.class));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Shows the unlock code for the mentored device, or tells how to get a mentor code first.
     */
    public static void showQuitCodeDialog(final Activity activity) {
        final Settings settings = AppContext.settings();
        // The unlock code is derived from this device's own mentor code, so without one nothing
        // can be generated and the toast below tells the user where to get one.
        if (settings.hasYouAreMentorCode()) {
            final String unlockCode = settings.generateUnlockCode(settings.getYouAreMentorCode());
            new MaterialAlertDialogBuilder(activity)
                    .setTitle(R.string.settings_mentor_unlock_code)
                    .setMessage(unlockCode + "\n\n\n" + activity.getString(R.string.settings_mentor_unlock_expiry))
                    .setPositiveButton(R.string.share_simple, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Shares the code through ViewIntent.shareWith, labelled with the long
                            // app name followed by the unlock-code title.
                            ViewIntent.shareWith(activity, activity.getString(R.string.app_name_long) + " " + activity.getString(R.string.settings_mentor_unlock_code), unlockCode);
                        }
                    })
                    .setNegativeButton(R.string.cancel_simple, null).show();
        } else {
            // The message spells out the menu path to the show-code preference, built from the
            // same string resources the settings screens use as titles.
            Toast.makeText(activity, activity.getString(R.string.settings_mentor_validate_error) + ": " + activity.getString(R.string.settings) + " > " + activity.getString(R.string.settings_accontability_mentor) + " > " + activity.getString(R.string.settings_mentor_show_code), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up navigation simply closes this screen; the item is still passed on to the superclass.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Each findPreference call below expects its key to exist in R.xml.settings_mentor; a missing
     * key returns null and the listener call throws.
     */
    public static class PrefsFragment extends PreferenceFragment {

        @Override
        public void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            final Activity activity = getActivity();
            final Context context = activity.getApplicationContext();
            addPreferencesFromResource(R.xml.settings_mentor);

            // A separate Settings on the application context; the listeners use it, except where
            // AppContext.settings() is called directly.
            final Settings settings = new Settings(context);

            findPreference("settings_mentor_show_code").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference arg0) {
                    new MaterialAlertDialogBuilder(activity, R.style.ThemeOverlay_MaterialComponents_MaterialAlertDialog_Background)
                            .setTitle(R.string.settings_mentor_code)
                            .setMessage(settings.getYouAreMentorCode() + "\n\n\n" + getString(R.string.settings_mentor) + ": " + getString(R.string.settings_mentor_step3))
                            .setPositiveButton(R.string.ok, null).show();
                    // Returning false leaves the click unconsumed, so any default action of the
                    // preference still runs.
                    return false;
                }
            });

            findPreference("settings_how_it_works").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference arg0) {
                    startActivity(new Intent(activity, TourMentorActivity.class));
                    return false;
                }
            });

            findPreference("settings_mentor_clear_code").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    new MaterialAlertDialogBuilder(activity, R.style.ThemeOverlay_MaterialComponents_MaterialAlertDialog_Background)
                            .setTitle(R.string.settings_mentor_clear_code)
                            .setMessage(R.string.settings_mentor_clear_code_warn)
                            .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Clearing the own mentor code also removes the source for
                                    // unlock codes, so showQuitCodeDialog falls back to its toast
                                    // afterwards.
                                    settings.setYouAreMentorCode(null);
                                }

                            })
                            .setNegativeButton(R.string.cancel, null).show();
                    return false;
                }
            });

            // Any change to this preference is refused while no mentor's code is stored; the error
            // dialog's OK only sets that code to null again, so both buttons leave things as they
            // were.
            findPreference("mentor_settings_restriction").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    if (AppContext.settings().getYourMentorsCode() == null) {
                        new MaterialAlertDialogBuilder(activity, R.style.ThemeOverlay_MaterialComponents_MaterialAlertDialog_Background)
                                .setTitle(R.string.settings_mentor_validate_error)
                                .setMessage(R.string.settings_mentor_summary)
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        settings.setYourMentorsCode(null);
                                    }
                                })
                                .setNegativeButton(R.string.cancel_simple, null).show();
                        return false;
                    } else {
                        return true;
                    }
                }
            });


            findPreference("settings_mentor_generate_unlock").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    showQuitCodeDialog(activity);
                    return false;
                }
            });


            final Preference yourMentorsCode = findPreference("settings_mentor_your_mentors_code");
            // The summary reflects whether a mentor's code is stored when the screen is built; the
            // change listener below keeps it current.
            if (settings.getYourMentorsCode() != null) {
                yourMentorsCode.setSummary(R.string.settings_mentor_active);
            } else {
                yourMentorsCode.setSummary(R.string.settings_mentor_disabled);
            }

            yourMentorsCode.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object value) {
                    final String newcode = value.toString();
                    // Entering the same code this device hands out as mentor is rejected with an
                    // error and not saved.
                    if (settings.getYouAreMentorCode().equals(newcode)) {
                        new MaterialAlertDialogBuilder(activity, R.style.ThemeOverlay_MaterialComponents_MaterialAlertDialog_Background)
                                .setTitle(R.string.settings_mentor_same_device_error)
                                .setNegativeButton(R.string.ok, null).show();
                        return false;
                    } else if (newcode.isEmpty()) {
                        AppContext.settings().setYourMentorsCode(null);
                        preference.setSummary(R.string.settings_mentor_disabled);
                        return true;
                    } else if (settings.validateMentorCode(newcode)) {
                        preference.setSummary(R.string.settings_mentor_active);
                        return true;
                    } else {
                        new MaterialAlertDialogBuilder(activity, R.style.ThemeOverlay_MaterialComponents_MaterialAlertDialog_Background)
                                .setTitle(R.string.settings_mentor_validate_error)
                                .setNegativeButton(R.string.ok, null).show();
                        return false;
                    }
                }
            });

        }

    }


}
