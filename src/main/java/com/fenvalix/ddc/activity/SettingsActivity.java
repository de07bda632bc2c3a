/*
 * Hosts the app's preference screens: a static start gate decides whether a settings activity may
 * open, the activity shows the screen and can flash one preference, and the nested PrefsFragment
 * wires each preference to dialogs, system settings pages and other activities. The fragment reads
 * its XML from the hosting activity's getSettingsResource(), so subclasses reuse all the wiring
 * and only swap the layout. Permission steps form a chain: a dialog opens a system page with a
 * request code, and onActivityResult uses that code to pick the next dialog. Most values are
 * written through AppContext.settings() or a fresh Settings instance; the launch flag
 * enableAppWhitelist is the only state shared between activity and fragment.
 */
package com.fenvalix.ddc.activity;

import android.Manifest;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreference;
import androidx.preference.TwoStatePreference;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.fenvalix.common.logging.Logger;
import com.fenvalix.common.util.ColorUtil;
import com.fenvalix.common.util.InputStreamUtil;
import com.fenvalix.common.util.PermissionCompat;
import com.fenvalix.ddc.R;
import com.fenvalix.ddc.context.AppContext;
import com.fenvalix.ddc.context.Settings;
import com.fenvalix.ddc.receiver.DetoxDeviceAdminReceiver;
import com.fenvalix.ddc.schedules.ScheduleActivity;
import com.fenvalix.ddc.service.BillingService;
import com.fenvalix.ddc.service.ChallengeService;
import com.fenvalix.ddc.service.DdcAccessibilityService;
import com.fenvalix.ddc.service.DdcNotificationListener;
import com.fenvalix.ddc.ui.WhitelistListPreference;
import com.fenvalix.ddc.util.ViewIntent;
import com.fenvalix.ddc.view.ToolbarUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SettingsActivity extends AppCompatActivity implements RenameHandler {

    /**
     * Intent extra holding the preference key to flash after opening; its presence also makes
     * isHighlightMode() true.
     */
    public static final String EXTRA_HIGHLIGHT_KEY = "extra_highlight_key";
    public static final String EXTRA_WHITELIST = "whitelist";
    /**
     * Request codes for activities and system pages started from this screen;
     * PrefsFragment.onActivityResult branches on RQ_APP_STAT_APP_LIST, RQ_ADMIN_NO_ESCAPE and
     * RQ_NOTIFICATION_LISTENER to continue the permission chain.
     */
    public static final int RQ_ADMIN_NO_ESCAPE = 478;
    public static final int RQ_ACCESSIBILITY = 479;
    public static final int RQ_NO_ESCAPE_TOUR = 480;
    /**
     * RQ_APP_STAT_APP_LIST marks the usage-access request made while switching the app list on, so
     * its result can finish that switch.
     */
    public static final int RQ_APP_STAT_APP_LIST = 666;
    public static final int RQ_APP_STAT_NO_ESCAPE = 667;
    /**
     * Notification-listener codes: the plain one continues the no-escape chain in
     * onActivityResult, the one tagged for hiding notifications is used by the hide_notifications
     * switch.
     */
    public static final int RQ_NOTIFICATION_LISTENER = 294;
    public static final int RQ_NOTIFICATION_LISTENER_FROM_HIDE_NOTIFICATION = 123;
    public static final int RQ_ACCESSIBILITY_FROM_HIDE_STATUS = 124;

    /**
     * Set in onResume from the "enableWhitelist" intent extra and read by the fragment's onResume
     * to ask for usage access straight away.
     */
    private boolean enableAppWhitelist = false;

    /**
     * Also guards against a null intent, unlike onCreate, which reads the intent directly.
     */
    public boolean isHighlightMode() {
        return getIntent() != null && getIntent().hasExtra(EXTRA_HIGHLIGHT_KEY);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // While a challenge is running the screen refuses to open in split-screen and closes
        // before any layout is set.
        if (isInMultiWindowMode() && ChallengeService.isRunning()) {
            Logger.logInfo("SettingsActivity: isMultiWindow");
            finish();
            return;
        }

        // Initialises the shared app context before any preference code runs, since the fragment
        // reads AppContext.settings() during onCreatePreferences.
        AppContext.initAll(getApplicationContext());

        setContentView(R.layout.activity_settings);
        ToolbarUtil.apply(this);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        final Handler handler = new Handler();

        // The highlight waits one second so the preference list has been created and laid out; the
        // fragment is looked up again inside the callback because it may not exist yet when
        // onCreate runs.
        if (getIntent().hasExtra(EXTRA_HIGHLIGHT_KEY)) {
            final String key = getIntent().getStringExtra(EXTRA_HIGHLIGHT_KEY);
            handler.postDelayed(() -> {
                PrefsFragment prefsFragment = (PrefsFragment) getSupportFragmentManager().findFragmentById(R.id.fragment);
                if (prefsFragment != null)
                    highlightPref(prefsFragment.getPreferenceScreen(), key, prefsFragment.getListView(), 0);
            }, 1000);
        }
    
        // Hides the list's vertical scrollbar; skipped silently if the fragment or its list view
        // is not available yet.
        PrefsFragment prefsFragment = (PrefsFragment) getSupportFragmentManager().findFragmentById(R.id.fragment);
        if (prefsFragment != null) {
            RecyclerView rv = prefsFragment.getListView();
            if (rv != null) {
                rv.setVerticalScrollBarEnabled(false);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Re-read on every resume, so the flag follows the current intent; it stays true for as
        // long as that intent carries the extra.
        if (getIntent() != null) {
            enableAppWhitelist = getIntent().hasExtra("enableWhitelist");
        }

        // Shows a device-specific warning whenever Settings reports it applies; it is shown again
        // on every resume while that setting stays true.
        if(AppContext.settings().showXiaomiWarning()) {
            new MaterialAlertDialogBuilder(this)
                    .setTitle(R.string.important)
                    .setMessage(R.string.xiaomi_MIUI10_warning)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Opens the help page in a browser; if no activity can take the intent
                            // the same address is shown in a long toast instead.
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://support.example/ddc-fix-whitelisted-apps-on-xiaomi/"));
                            try {
                                startActivity(intent);
                            } catch (Exception e) {
                                Toast.makeText(SettingsActivity.this, "See https://support.example/ddc-fix-whitelisted-apps-on-xiaomi/", Toast.LENGTH_LONG).show();
                            }
                        }
                    })
                    .show();
        }
    }

    public boolean isEnableAppWhitelist() {
        return enableAppWhitelist;
    }

    /**
     * Looks for the visible row whose title text equals the preference's title and flashes it; if
     * the row isn't on screen yet, scrolls and retries every 200 ms with attempt increased by one.
     * Retrying stops after ten attempts, when the key is not found, when the preference has no
     * title, or once attempt reaches the adapter's item count.
     */
    protected void highlightPref(final PreferenceScreen preferenceScreen, final String key, final RecyclerView recyclerView, final int attempt) {
        if (preferenceScreen != null) {

            final Handler handler = new Handler();

            final Preference pref = preferenceScreen.findPreference(key);
            // attempt < 10 bounds the retries: with a 200 ms delay each, the search gives up about
            // two seconds after the first try.
            if (pref != null && attempt < 10) {
                recyclerView.invalidate();
                if (pref != null && pref.getTitle() != null) {
                    String title = pref.getTitle().toString();
                    // Only the first getChildCount() - 2 attached rows are checked; with 12 rows
                    // attached, indexes 0 to 9 are compared.
                    for (int i = 0; i < recyclerView.getChildCount() - 2; i++) {
                        View child = recyclerView.getChildAt(i);

                        if (child != null) {

                            View titleView = child.findViewById(android.R.id.title);
                            ViewGroup parent = child.findViewById(R.id.highlight_parent);

                            Logger.logSevere("Highlight '" + title + "' ? '" + ((TextView) titleView).getText() + "'");

                            // Rows tagged "category" are skipped, so a category header sharing a
                            // title with the preference is not flashed; matching is by exact title
                            // string, not by key.
                            if (titleView != null && titleView instanceof TextView && !"category".equals(titleView.getTag()) && ((TextView) titleView).getText() != null && title.equals(((TextView) titleView).getText().toString())) {
                                Logger.logSevere("Highlight YES");
                                ((TextView) titleView).setTextColor(getResources().getColor(R.color.tint));
                                try {
                                    // Prefers a view with id highlight_parent in the row,
                                    // otherwise uses the title's grandparent as the area whose
                                    // background pulses.
                                    final ViewGroup highlightParent = parent != null ? parent : (ViewGroup) titleView.getParent().getParent();
                                    // Alpha runs 32 to 0 over 300 ms, reversing each time; 14
                                    // repeats give 15 runs, about 4.5 seconds of pulsing, ending
                                    // at alpha 0 so the row returns to transparent.
                                    ValueAnimator anim = ValueAnimator.ofInt(32, 0);
                                    anim.setDuration(300);
                                    anim.setRepeatCount(14);
                                    anim.setRepeatMode(ValueAnimator.REVERSE);
                                    anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                        @Override
                                        public void onAnimationUpdate(final ValueAnimator animation) {
                                            Integer value = (Integer) animation.getAnimatedValue();
                                            // The pressed color supplies only RGB; alpha comes
                                            // from the animated value, so the tint never goes
                                            // above 32 of 255.
                                            int pressed = ColorUtil.getColor(SettingsActivity.this, R.color.pressed);
                                            highlightParent.setBackgroundColor(
                                                    Color.argb(
                                                            (int)value,
                                                            Color.red(pressed),
                                                            Color.green(pressed),
                                                            Color.blue(pressed)
                                                    )
                                            );
                                            highlightParent.invalidate();
                                        }
                                    });
                                    anim.start();
                                    titleView.startAnimation(AnimationUtils.loadAnimation(preferenceScreen.getContext(), R.anim.click_small));
                                } catch (Exception e) {
                                }
                                // Stops after the first matching row so no retry is scheduled once
                                // the preference has been found.
                                return;
                            }
                        }
                    }

                    // Scrolls to the larger of attempt + 5 and the last index: with 20 items and
                    // attempt 0 that is max(5, 19) = 19, so the list moves toward its end to bind
                    // more rows before the next try.
                    int itemCount = recyclerView.getAdapter().getItemCount();
                    recyclerView.smoothScrollToPosition(Math.max(attempt + 5, itemCount - 1));

                    // With 3 items, attempts 0 to 2 schedule a retry and attempt 3 does not, so
                    // short lists stop early.
                    if (itemCount > attempt) {
                        handler.postDelayed(() -> highlightPref(preferenceScreen, key, recyclerView, attempt + 1), 200);
                    }

                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow just closes this activity rather than navigating to a parent.
        if(item.getItemId()==android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only a first grant result counts; a denial leaves the switch off, since the change
        // listener refused the change when it asked.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            PrefsFragment prefsFragment = (PrefsFragment) getSupportFragmentManager().findFragmentById(R.id.fragment);
            // Code 0 comes from the hide_in_phone_call2 listener; once permission is granted the
            // switch is turned on here and the setting saved, because the listener returned false
            // to hold it off until then.
            if (requestCode == 0) {

                final SwitchPreference switchPreference = (SwitchPreference) prefsFragment.findPreference("hide_in_phone_call2");
                switchPreference.setChecked(true);
                (new Settings(this)).setHideInPhoneCall(true);

            } else if (requestCode == 1) {

                // Code 1 belongs to the wallpaper switch: on grant it is checked, saved, and the
                // Android 13 warning follows.
                final SwitchPreference switchPreference = (SwitchPreference) prefsFragment.findPreference("wallpaper");
                switchPreference.setChecked(true);
                (new Settings(this)).setWallpaper(true);
                showTiramisuWallpaperWarning(this);

            }
        }
    }

    public static void showTiramisuWallpaperWarning(Context context) {
        // Shown only on API 33 (TIRAMISU) and above; on older versions this does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            new MaterialAlertDialogBuilder(context, R.style.ThemeOverlay_MaterialComponents_MaterialAlertDialog_Background)
                    .setTitle(R.string.wallpaper_custom)
                    .setMessage(R.string.wallpaper_android13_justification)
                    .setNegativeButton(R.string.ok, null)
                    .show();
        }
    }

    /**
     * Builds one text field per whitelist value from resources, skipping the "whitelist_disabled"
     * sentinel; each field is tagged with its value key and prefilled with the current name, and
     * OK writes every field back under its tag.
     */
    public static void showWhitelistRenameDialog(final Activity activity) {
        final Settings settings = new Settings(activity);
        final List<EditText> edits = new ArrayList<>();
        final MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity, R.style.ThemeOverlay_MaterialComponents_MaterialAlertDialog_Background);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                for (EditText edit : edits) {
                    // Writes all fields, including unchanged ones, so each list name ends up equal
                    // to its field's text, even when empty.
                    settings.setWhitelistName(edit.getTag().toString(), edit.getText().toString());
                }

                // Lets the caller refresh after names change; the cancel button writes nothing and
                // calls nothing.
                if (activity instanceof RenameHandler) {
                    ((RenameHandler)activity).onRename();
                }

            }
        });
        builder.setNegativeButton(R.string.cancel_simple, null);
        LayoutInflater inflater = activity.getLayoutInflater();
        // Inflated without a parent because the dialog owns the view; fields are added to the
        // inner view with id parent.
        ViewGroup dialog = (ViewGroup) inflater.inflate(R.layout.dialog_rename_whitelist, null);
        ViewGroup parent = dialog.findViewById(R.id.parent);
        for (String value : activity.getResources().getStringArray(R.array.current_whitelist_values)) {
            if (!value.equals("whitelist_disabled")) {
                EditText edit = (EditText) inflater.inflate(R.layout.dialog_rename_whitelist_edit, null);
                edit.setTag(value);
                edit.setText(settings.getWhitelistName(value));
                parent.addView(edit);
                edits.add(edit);
            }
        }
        builder.setView(dialog);
        builder.show();
    }

    @Override
    public void onRename() {
        // Recreating rebuilds the fragment, so whitelist entries and summaries are read again with
        // the new names.
        recreate();
    }

    /**
     * Preference fragment shared by every SettingsActivity subclass; onCreatePreferences casts the
     * host to SettingsActivity, so it must not be placed in any other activity.
     */
    public static class PrefsFragment extends PreferenceFragmentCompat {

        /**
         * Keeps the offbox preference after it has been removed from the screen, so it can be
         * added again later.
         */
        private Preference offboxPreference = null;

        @Override
        public void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }

        /**
         * Registered as a field initializer because AndroidX requires activity-result launchers to
         * be registered before the fragment is started; launching later from the wallpaper switch
         * relies on this.
         */
        public ActivityResultLauncher<PickVisualMediaRequest> photoPicker = registerForActivityResult(new ActivityResultContracts.PickVisualMedia(), uri -> {
            Logger.logInfo("Wallpaper: " + uri);
            try {
                // Copies the picked image into the app's wallpaper file, creating it first if
                // needed; the output stream overwrites any earlier image. Any failure, including a
                // cancelled pick, is only logged, and the wallpaper setting stays as the switch
                // left it.
                File w = AppContext.settings().getPhotoWallpaperFile();
                Logger.logInfo("Wallpaper: file " + w);
                if (!w.exists()) {
                    Logger.logInfo("Wallpaper: creating " + w);
                    w.createNewFile();
                }
                // try-with-resources closes both streams even when the copy throws.
                try (InputStream in = getContext().getContentResolver().openInputStream(uri);
                     OutputStream out = new FileOutputStream(w)) {
                    Logger.logInfo("Wallpaper: in " + in);
                    Logger.logInfo("Wallpaper: out " + out);

                    InputStreamUtil.copy(in, out);

                    out.flush();
                }
            } catch (Exception e) {
                Logger.logSevere(e);
            }
        });

        @Override
        public void onCreatePreferences(final Bundle savedInstanceState, String rootKey) {

            final Activity activity = getActivity();
            final Context context = activity.getApplicationContext();
            final Handler handler = new Handler();
            Logger.logInfo("DDC: Settings fragment " + getActivity() + " " + getPreferenceScreen());
            // The XML comes from the host activity, so every findPreference below may return null
            // on a given screen; that is why each block is guarded.
            addPreferencesFromResource(((SettingsActivity) activity).getSettingsResource());

            final ListPreference motivationFeeList = (ListPreference) findPreference("motivation_fee");
            if (motivationFeeList != null) {

                // The summary comes from the current entry with each % doubled, because
                // ListPreference reads a summary as a format string and a single % in the entry
                // text would be taken as a format marker.
                final int index = motivationFeeList.findIndexOfValue(motivationFeeList.getValue());
                motivationFeeList.setSummary(motivationFeeList.getEntries()[index].toString().replace("%", "%%"));

                // A stored local price from billing replaces the generic entry text as the
                // summary.
                if(AppContext.settings().getLocalInappPrice() != null) {
                    motivationFeeList.setSummary(AppContext.settings().getLocalInappPrice());
                }
                CharSequence[] motivationFeeListEntries = motivationFeeList.getEntries();
                // Rewrites the fourth entry (index 3) with the default-price label plus a charity
                // share line; the list needs at least four entries for this to work.
                motivationFeeListEntries[3] = getString(R.string.inapp_price_default4) + "\n(70% " + getString(R.string.charity_donation).toLowerCase() + ")";
                motivationFeeList.setEntries(motivationFeeListEntries);
            }

            final Settings settings = new Settings(activity);

            Preference noEscapePref = findPreference("category_no_escape");
            if (noEscapePref != null) {
                // Each category row opens its own settings activity; returning false lets the
                // preference framework continue its default click handling.
                noEscapePref.setOnPreferenceClickListener(preference -> {
                    startActivity(new Intent(activity, SettingsNoEscapeActivity.class));
                    return false;
                });
            }

            Preference whitelistPref = findPreference("category_whitelist");
            if (whitelistPref != null) {
                whitelistPref.setOnPreferenceClickListener(preference -> {
                    startActivity(new Intent(activity, SettingsWhitelistActivity.class));
                    return false;
                });
            }

            Preference webPref = findPreference("category_web");
            if (webPref != null) {
                webPref.setOnPreferenceClickListener(preference -> {
                    startActivity(new Intent(activity, SettingsWebActivity.class));
                    return false;
                });
            }

            Preference accountabilityPref = findPreference("category_accountability");
            if (accountabilityPref != null) {
                accountabilityPref.setOnPreferenceClickListener(preference -> {
                    startActivity(new Intent(activity, SettingsAccountabilityActivity.class));
                    return false;
                });
            }

            Preference detoxPref = findPreference("category_detox");
            if (detoxPref != null) {
                detoxPref.setOnPreferenceClickListener(preference -> {
                    startActivity(new Intent(activity, SettingsDetoxActivity.class));
                    return false;
                });
            }

            Preference taskerPref = findPreference("tasker");
            if (taskerPref != null) {
                // Opens the automation app if it can be launched; if that throws, for example
                // because it isn't installed, it falls back to its store page, and failures there
                // are ignored.
                taskerPref.setOnPreferenceClickListener(preference -> {
                    try {
                        startActivity(context.getPackageManager().getLaunchIntentForPackage("net.dinglisch.android.taskerm"));
                    } catch (Exception e) {
                        try {
                            ViewIntent.market(context, "net.dinglisch.android.taskerm");
                        } catch (Exception e2) {

                        }
                    }
                    return false;
                });
            }

            Preference phoneNetworkPref = findPreference("phone_network");
            if (phoneNetworkPref != null) {
                // Opens the system connectivity panel as a new task; any failure, such as a
                // platform without settings panels, is logged and the click still returns false.
                phoneNetworkPref.setOnPreferenceClickListener(preference -> {
                    try {
                        Intent panelIntent = new Intent();
                        panelIntent.setAction(android.provider.Settings.Panel.ACTION_INTERNET_CONNECTIVITY);
                        panelIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        panelIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(panelIntent);
                    } catch(Exception e) {
                        Logger.logSevere(e);
                    }
                    return false;
                });
            }

            Preference offboxPref = findPreference(Settings.KEY_OFFBOX);
            if (offboxPref != null) {
                offboxPreference = offboxPref;
                // This entry stays on screen only when the stored country equals Locale.FRANCE's
                // country code; otherwise it is removed from the screen but kept in
                // offboxPreference.
                if (Locale.FRANCE.getCountry().equals(AppContext.settings().getCountry())) {
                    getPreferenceScreen().addPreference(offboxPreference);
                } else {
                    getPreferenceScreen().removePreference(offboxPreference);
                }
                // Opens an external web page; errors are logged and not shown to the user.
                offboxPref.setOnPreferenceClickListener(preference -> {
                    try {
                        ViewIntent.url(context, "https://offbox.fr/");
                    } catch (Exception e) {
                        Logger.logSevere(e);
                    }
                    return false;
                });
            }

            Preference phoneWifiPref = findPreference("phone_wifi");
            if (phoneWifiPref != null) {
                phoneWifiPref.setOnPreferenceClickListener(preference -> {
                    try {
                        Intent panelIntent = new Intent();
                        panelIntent.setAction(android.provider.Settings.Panel.ACTION_WIFI);
                        panelIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        panelIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(panelIntent);
                    } catch(Exception e) {
                        Logger.logSevere(e);
                    }
                    return false;
                });
            }

            Preference phoneNfcPref = findPreference("phone_nfc");
            if (phoneNfcPref != null) {
                phoneNfcPref.setOnPreferenceClickListener(preference -> {
                    try {
                        Intent panelIntent = new Intent();
                        panelIntent.setAction(android.provider.Settings.Panel.ACTION_NFC);
                        panelIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        panelIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(panelIntent);
                    } catch(Exception e) {
                        Logger.logSevere(e);
                    }
                    return false;
                });
            }

            Preference phoneBtPref = findPreference("phone_bt");
            if (phoneBtPref != null) {
                phoneBtPref.setOnPreferenceClickListener(preference -> {
                    try {
                        Intent panelIntent = new Intent();
                        // Unlike the other phone rows this opens the full Bluetooth settings page
                        // rather than a panel.
                        panelIntent.setAction(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
                        panelIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        panelIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(panelIntent);
                    } catch(Exception e) {
                        Logger.logSevere(e);
                    }
                    return false;
                });
            }

            Preference automatePref = findPreference("automate");
            if (automatePref != null) {
                automatePref.setOnPreferenceClickListener(preference -> {
                    try {
                        startActivity(context.getPackageManager().getLaunchIntentForPackage("com.llamalab.automate"));
                    } catch (Exception e) {
                        try {
                            ViewIntent.market(context, "com.llamalab.automate");
                        } catch (Exception e2) {

                        }
                    }
                    return false;
                });
            }

            Preference schedulePref = findPreference("category_schedule");
            if (schedulePref != null) {
                schedulePref.setOnPreferenceClickListener(preference -> {
                    startActivity(new Intent(activity, SettingsScheduleActivity.class));
                    return false;
                });
            }

            Preference integrationPref = findPreference("category_integration");
            if (integrationPref != null) {
                integrationPref.setOnPreferenceClickListener(preference -> {
                    startActivity(new Intent(activity, SettingsIntegrationActivity.class));
                    return false;
                });
            }

            Preference privacyPref = findPreference("category_privacy");
            if (privacyPref != null) {
                privacyPref.setOnPreferenceClickListener(preference -> {
                    startActivity(new Intent(activity, SettingsPrivacyActivity.class));
                    return false;
                });
            }

            Preference analyticsPref = findPreference("analytics_enabled");
            if (analyticsPref != null) {
                ((TwoStatePreference) analyticsPref).setChecked(AppContext.settings().isAnalyticsEnabled());
                analyticsPref.setOnPreferenceChangeListener((preference, newValue) -> {
                    // Turning analytics on also records consent via setAgree(); turning it off
                    // only clears the flag.
                    if ((Boolean) newValue) {
                        AppContext.settings().setAgree();
                        AppContext.settings().setAnalytics(true);
                    } else {
                        AppContext.settings().setAnalytics(false);
                    }
                    return true;
                });
            }

            final Preference whitelistRenamePref = findPreference("whitelist_rename");
            if (whitelistRenamePref != null) {
                whitelistRenamePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(final Preference preference) {
                        SettingsActivity.showWhitelistRenameDialog(activity);
                        return false;
                    }
                });
            }

            Preference motivationFeePref = findPreference("motivation_fee");
            if (motivationFeePref != null) {
                motivationFeePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(final Preference preference, final Object newValue) {
                        // A new fee clears the stored local price, shows the chosen entry at once,
                        // then asks billing to refresh; the refreshed summary is applied 500 ms
                        // later through the handler.
                        AppContext.settings().setLocalInappPrice(null);
                        int index = motivationFeeList.findIndexOfValue((String) newValue);
                        motivationFeeList.setSummary(motivationFeeList.getEntries()[index].toString().replace("%", "%%"));
                        // The fee is saved explicitly as well as by the preference itself, which
                        // persists because the listener returns true.
                        settings.setMotivationFee(newValue.toString());
                        new BillingService(context).setListener(summary -> {
                            Logger.logInfo("BUY summary " + summary);
                            handler.postDelayed(() -> motivationFeeList.setSummary(summary), 500);
                        }).refreshAccountabilityPrice();
                        return true;
                    }
                });
            }

            Preference appUsagePref = findPreference("app_usage");
            if (appUsagePref != null) {
                appUsagePref.setOnPreferenceClickListener(preference -> {
                    // Returns true to mark the click as handled, unlike the category rows above.
                    DashboardActivity.start(activity);
                    return true;
                });
            }

            Preference urlBlockedPref = findPreference("detox_browser_blocked_url");
            if (urlBlockedPref != null) {
                urlBlockedPref.setOnPreferenceClickListener(preference -> {
                    // The blocked and allowed URL rows open the same web permission screen.
                    WebPermissionActivity.start(activity);
                    return true;
                });
            }

            Preference urlAllowedPref = findPreference("detox_browser_allowed_url");
            if (urlAllowedPref != null) {
                urlAllowedPref.setOnPreferenceClickListener(preference -> {
                    WebPermissionActivity.start(activity);
                    return true;
                });
            }


            final ListPreference scheduleLockList = (ListPreference) findPreference("schedule_lock");
            if (scheduleLockList != null) {

                // Sets the summary to the entry for the stored value; the stored value must be one
                // of the list's entry values.
                final int index = scheduleLockList.findIndexOfValue(scheduleLockList.getValue());
                scheduleLockList.setSummary(scheduleLockList.getEntries()[index]);
            }

            Preference scheduleDetoxPref = findPreference("schedule_detox");
            if (scheduleDetoxPref != null) {
                scheduleDetoxPref.setOnPreferenceClickListener(preference -> {
                    ScheduleActivity.start(activity);
                    return true;
                });
            }

            Preference scheduleLockPref = findPreference("schedule_lock");
            if (scheduleLockPref != null) {
                scheduleLockPref.setOnPreferenceChangeListener((preference, newValue) -> {

                    // Values are minutes: "30" becomes 30 × 60,000 = 1,800,000 ms.
                    long newLockMillis = Long.parseLong(newValue.toString()) * DateUtils.MINUTE_IN_MILLIS;

                    // Only a decrease is checked: going from 60 to 30 minutes is refused while the
                    // last lock timestamp is set and less than 24 hours old, so a lock set 5 hours
                    // ago blocks it. If the timestamp is -1 or older, the decrease is allowed
                    // without re-stamping.
                    if (AppContext.settings().getScheduleLockMillis() > newLockMillis) {
                        if (AppContext.settings().getScheduleLockLastTimestamp() != -1 && System.currentTimeMillis() - AppContext.settings().getScheduleLockLastTimestamp() < DateUtils.DAY_IN_MILLIS) {
                            new MaterialAlertDialogBuilder(activity, R.style.ThemeOverlay_MaterialComponents_MaterialAlertDialog_Background)
                                    .setMessage(context.getString(R.string.schedule_locked_cannot_change))
                                    .setPositiveButton(R.string.ok, null)
                                    .show();
                            return false;
                        }
                    } else {
                        // Raising or keeping the lock duration marks the lock as set in Settings.
                        AppContext.settings().setScheduleLockSet();
                    }
                    int index = scheduleLockList.findIndexOfValue((String) newValue);
                    scheduleLockList.setSummary(scheduleLockList.getEntries()[index]);
                    return true;
                });
            }


            final SwitchPreference hideNotificationsPref = (SwitchPreference) findPreference("hide_notifications");
            if (hideNotificationsPref != null) {
                hideNotificationsPref.setOnPreferenceChangeListener((preference, newValue) -> {
                    if ((Boolean) newValue) {
                        // Turning on starts the listener permission dialog; the switch still flips
                        // at once, and the dialog's cancel button turns it back off.
                        showNotificationListenerDialog(true, activity, hideNotificationsPref, R.string.notification_service_justification_1, RQ_NOTIFICATION_LISTENER_FROM_HIDE_NOTIFICATION);
                    } else {
                        // Turning off sends the user to listener settings to revoke access, except
                        // in no-escape mode, where that page is not offered.
                        if (!AppContext.settings().isNoEscape()) {
                            Intent intent = new Intent(android.provider.Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivityForResult(intent, RQ_NOTIFICATION_LISTENER_FROM_HIDE_NOTIFICATION);
                        }
                    }
                    return true;
                });
            }

            // The same preference is held twice: as a SwitchPreference to set its state from the
            // dialog, and as a Preference to attach the listener.
            final SwitchPreference noEmergencyUsePref = (SwitchPreference) findPreference("no_emergency");
            final Preference noEmergencyPref = findPreference("no_emergency");
            if (noEmergencyPref != null) {
                noEmergencyPref.setOnPreferenceChangeListener((preference, newValue) -> {
                    // Turning on returns false so the switch stays off until the dialog is
                    // answered; Agree then checks it and saves true, No saves false. Dismissing
                    // the dialog any other way changes nothing.
                    if ((Boolean) newValue) {

                        new MaterialAlertDialogBuilder(getActivity(), R.style.ThemeOverlay_MaterialComponents_MaterialAlertDialog_Background)
                                .setTitle(getString(R.string.settings_no_emergency_use))
                                .setMessage(getString(R.string.settings_no_emergency_use_warning))
                                .setPositiveButton(R.string.agree, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        noEmergencyUsePref.setChecked(true);
                                        AppContext.settings().setNoEmergency(true);
                                    }
                                })
                                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        noEmergencyUsePref.setChecked(false);
                                        AppContext.settings().setNoEmergency(false);
                                    }
                                })
                                .show();

                        return false;
                    } else {
                        return true;
                    }
                });
            }

            final Preference mentorCodePref = findPreference("settings_mentor_code");
            if (mentorCodePref != null) {
                mentorCodePref.setOnPreferenceClickListener(preference -> {
                    startActivity(new Intent(activity, MentorSettingsActivity.class));
                    return false;
                });
            }

            final Preference detoxBrowserPref = findPreference("detox_browser_settings");
            if (detoxBrowserPref != null) {
                detoxBrowserPref.setOnPreferenceClickListener(preference -> {
                    startActivity(new Intent(activity, SettingsDetoxBrowserActivity.class));
                    return false;
                });
            }

            final Preference charityPref = findPreference("charity_donation");
            if (charityPref != null) {
                charityPref.setOnPreferenceClickListener(preference -> {
                    ViewIntent.url(activity, "https://support.example/digital-detox-accountability-fee-charity-donation/");
                    return false;
                });
            }

            final ListPreference emergencyInitialPref = (ListPreference) findPreference("emergency_initial");
            if (emergencyInitialPref != null) {
                // The summary is set from the stored value at creation and from the new value on
                // each change, through setListPrefSummary.
                setListPrefSummary(emergencyInitialPref, null);
                emergencyInitialPref.setOnPreferenceChangeListener((preference, newValue) -> {
                    setListPrefSummary((ListPreference) preference, newValue.toString());
                    return true;
                });
            }

            final ListPreference emergencyPref = (ListPreference) findPreference("emergency_use_duration");
            if (emergencyPref != null) {
                setListPrefSummary(emergencyPref, null);
                emergencyPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(final Preference preference, final Object newValue) {
                        setListPrefSummary((ListPreference) preference, newValue.toString());
                        return true;
                    }
                });
            }

            final ListPreference emergencyPerDayPref = (ListPreference) findPreference("emergency_per_day");
            if (emergencyPerDayPref != null) {
                setListPrefSummary(emergencyPerDayPref, null);
                emergencyPerDayPref.setOnPreferenceChangeListener((preference, newValue) -> {
                    setListPrefSummary((ListPreference) preference, newValue.toString());
                    return true;
                });
            }

            final Preference noEscapePreference = findPreference("no_escape");
            if (noEscapePreference != null) {
                noEscapePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(final Preference preference, final Object newValue) {
                        // Enabling starts the no-escape tour activity; disabling removes
                        // device-admin rights at once. Both return true, so the switch always
                        // takes the new value.
                        final boolean enabled = (Boolean) newValue;
                        if (enabled) {
                            startActivityForResult(new Intent(context, NoEscapeActivity.class), RQ_NO_ESCAPE_TOUR);
                            return true;
                        } else {
                            showDeviceAdminDialog(false, activity);
                            return true;
                        }
                    }
                });
            }

            final Preference hideInPhoneCallPref = findPreference("hide_in_phone_call2");
            if (hideInPhoneCallPref != null) {
                hideInPhoneCallPref.setOnPreferenceChangeListener((preference, newValue) -> {
                    boolean enabled = (Boolean) newValue;
                    // When phone-state permission is missing, the request is made with code 0 and
                    // the change is refused; onRequestPermissionsResult turns the switch on if
                    // permission is granted.
                    if (enabled && !PermissionCompat.isPermissionGranted(getActivity(), Manifest.permission.READ_PHONE_STATE)) {
                        PermissionCompat.requestPermission(getActivity(), Manifest.permission.READ_PHONE_STATE, 0);
                        return false;
                    } else {
                        return true;
                    }
                });
            }

            final Preference wallpaperPref = findPreference("wallpaper");
            if (wallpaperPref != null) {
                wallpaperPref.setOnPreferenceChangeListener((preference, newValue) -> {
                    boolean enabled = (Boolean) newValue;
                    // Enabling opens the image-only photo picker, but the switch is turned on
                    // straight away, before any image is chosen.
                    if (enabled) {
                        photoPicker.launch(new PickVisualMediaRequest.Builder()
                                .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE)
                                .build());
                    }
                    return true;
                });
            }

            final Preference hideStatusPref = findPreference("hide_status");
            if (hideStatusPref != null) {
                hideStatusPref.setOnPreferenceChangeListener((preference, newValue) -> {
                    boolean enabled = (Boolean) newValue;
                    if (enabled) {
                        // On API 31 (S) and above, turning this on asks for accessibility access;
                        // on older versions it just saves.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            showAccessibilityDialog(RQ_ACCESSIBILITY_FROM_HIDE_STATUS);
                        }
                    }
                    return true;
                });
            }

            final Preference silentModePref = findPreference("silent_mode");
            if (silentModePref != null) {
                silentModePref.setOnPreferenceChangeListener((preference, newValue) -> {
                    boolean enabled = (Boolean) newValue;
                    if (enabled) {
                        NotificationManager notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
                        // Do Not Disturb access is only checked when enabling; the switch turns on
                        // even if the user cancels the permission dialog.
                        if (!notificationManager.isNotificationPolicyAccessGranted()) {
                            new MaterialAlertDialogBuilder(getActivity(), R.style.ThemeOverlay_MaterialComponents_MaterialAlertDialog_Background)
                                    .setTitle(getString(R.string.permission))
                                    .setMessage(getString(R.string.permission_dnd))
                                    .setPositiveButton(R.string.agree, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            try {
                                                Intent intent = new Intent(android.provider.Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
                                                // Flags bring an existing settings task to the front
                                                // and clear its top so the policy access page
                                                // appears above it.
                                                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                getActivity().startActivity(intent);
                                            } catch (Exception e) {
                                                Logger.logSevere(e);
                                            }
                                        }
                                    })
                                    .setNegativeButton(R.string.cancel, null)
                                    .show();
                        }
                    }
                    return true;
                });
            }

            final WhitelistListPreference whitelistPreference = (WhitelistListPreference) findPreference("whitelist_current");
            if (whitelistPreference != null) {
                whitelistPreference.setActivity(activity);
                Logger.logInfo("Whitelist: " + AppContext.settings().getCurrentWhitelist() + " " + AppContext.settings().getCurrentWhitelistName());
                // Entries are rebuilt from the entry values so custom whitelist names appear; the
                // summary shows the current list's name.
                whitelistPreference.setEntries(settings.getWhitelistEntries(whitelistPreference.getEntryValues()));
                whitelistPreference.setSummary(AppContext.settings().getCurrentWhitelistName());
                whitelistPreference.setOnPreferenceChangeListener((preference, newValue) -> {
                    // Any real list first needs usage access: if the dialog is shown the change is
                    // refused and the RQ_APP_STAT_APP_LIST result completes it later; with access
                    // already granted, the list is stored, the summary updated and the app list
                    // editor opened.
                    if (!"whitelist_disabled".equals(newValue)) {
                        if (!showAppStatDialog(RQ_APP_STAT_APP_LIST)) {
                            Logger.logInfo("Whitelist new value " + newValue.toString());
                            AppContext.settings().setCurrentWhitelist(newValue.toString());
                            preference.setSummary(AppContext.settings().getCurrentWhitelistName());
                            Logger.logInfo("Whitelist new value " + AppContext.settings().getCurrentWhitelistName());
                            Intent intent = new Intent(getActivity(), AppListActivity.class);
                            getActivity().startActivity(intent);
                            return true;
                        } else
                            return false;
                    } else {
                        // Choosing the disabled sentinel only updates the summary; the preference
                        // itself persists the value.
                        preference.setSummary(R.string.disabled);
                        return true;
                    }
                });
            }

            final Preference configWhitelistPreference = findPreference("whitelist_config");
            if (configWhitelistPreference != null) {
                configWhitelistPreference.setOnPreferenceClickListener(preference -> {
                    // The editor opens only when a list is active; with the disabled sentinel
                    // selected a dialog explains that a list must be chosen first.
                    if (!"whitelist_disabled".equals(AppContext.settings().getCurrentWhitelist())) {
                        Intent intent = new Intent(getActivity(), AppListActivity.class);
                        getActivity().startActivity(intent);
                    } else {
                        new MaterialAlertDialogBuilder(activity, R.style.ThemeOverlay_MaterialComponents_MaterialAlertDialog_Background)
                                .setMessage(R.string.whitelist_config_no_list)
                                .setPositiveButton(R.string.ok, null)
                                .show();
                    }
                    return false;
                });
            }

        }

        /**
         * With inpValue null the stored value is used, so the same call serves first display and
         * change listeners; an unknown value gives index -1 and leaves the summary unchanged.
         */
        private void setListPrefSummary(ListPreference preference, String inpValue) {
            String value = inpValue != null ? inpValue: preference.getValue();
            int index = preference.findIndexOfValue(value);
            if (index >= 0) {
                preference.setSummary(preference.getEntries()[index]);
            }
        }

        private boolean isAppStatAllowed() {
            return ChallengeService.isAppStatGranted(getActivity());
        }

        /**
         * Returns true only when the device-admin dialog is shown, telling callers to wait for its
         * result. With firstTimeOnly false it removes admin rights instead, logging any failure.
         */
        private boolean showDeviceAdminDialog(final boolean firstTimeOnly, final Activity activity) {
            Logger.logInfo("DDC: showDeviceAdminDialog()");

            DevicePolicyManager mDPM = (DevicePolicyManager) getActivity().getSystemService(Activity.DEVICE_POLICY_SERVICE);
            ComponentName mAdminName = new ComponentName(getActivity(), DetoxDeviceAdminReceiver.class);

            if (firstTimeOnly) {
                Logger.logInfo("SHOW Ask for admin enabled");
                // Admin already active skips straight to the usage-access step of the chain.
                if (mDPM != null && (!mDPM.isAdminActive(mAdminName))) {
                    Logger.logInfo("SHOW Ask for admin not active");
                    new MaterialAlertDialogBuilder(activity)
                            .setTitle(R.string.no_escape)
                            .setMessage(R.string.no_escape_justification)
                            .setNegativeButton(R.string.no, null)
                            .setPositiveButton(R.string.agree, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
                                    intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, mAdminName);
                                    intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, getResources().getString(R.string.no_escape_justification));
                                    // Started through the hosting activity, not the fragment, with
                                    // RQ_ADMIN_NO_ESCAPE.
                                    activity.startActivityForResult(intent, RQ_ADMIN_NO_ESCAPE);
                                }
                            })
                            .show();
                    Logger.logInfo("DDC: showDeviceAdminDialog() TRUE");
                    return true;
                } else {

                    showAppStatDialog(RQ_ADMIN_NO_ESCAPE);

                    return false;
                }
            } else {
                try {
                    mDPM.removeActiveAdmin(mAdminName);
                } catch (Exception e) {
                    Logger.logSevere(e);
                }
                return false;
            }
        }

        /**
         * Returns true only when the listener permission dialog is shown, which happens only while
         * access is missing; the dialog can't be dismissed without choosing a button.
         */
        private boolean showNotificationListenerDialog(final boolean firstTimeOnly, final Activity activity, final Preference hideNotificationsPref, final int justification, final int rq) {
            Logger.logInfo("DDC: showNotificationListenerDialog() ");
            final Context context = activity.getApplicationContext();
            if (firstTimeOnly) {
                if ((!DdcNotificationListener.hasAccessGranted(context))) {
                    MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
                    builder.setTitle(R.string.permission);
                    builder.setMessage(justification);
                    builder.setCancelable(false);
                    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            ((SwitchPreference) hideNotificationsPref).setChecked(false);
                            AppContext.settings().setHideNotifications(false);
                        }
                    });
                    builder.setPositiveButton(R.string.agree, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(android.provider.Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivityForResult(intent, rq);
                        }
                    });
                    builder.show();
                    Logger.logInfo("DDC: showNotificationListenerDialog() TRUE");
                    return true;
                } else {
                    return false;
                }
            } else {
                // Without firstTimeOnly, only the hide-notifications code opens listener settings
                // directly, without a dialog or result tracking.
                if (rq == RQ_NOTIFICATION_LISTENER_FROM_HIDE_NOTIFICATION) {
                    Intent intent = new Intent(android.provider.Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
                return false;
            }
        }

        /**
         * Returns true when the usage-access dialog is shown because access is missing, false when
         * access is already granted; rq is carried to the settings page so the result comes back
         * to the branch that asked.
         */
        private boolean showAppStatDialog(final int rq) {
            Logger.logInfo("DDC: showAppStatDialog()");
            if (!isAppStatAllowed()) {
                new MaterialAlertDialogBuilder(getActivity(), R.style.ThemeOverlay_MaterialComponents_MaterialAlertDialog_Background)
                        .setTitle(R.string.permission)
                        .setMessage(R.string.appstat_service_justification)
                        .setNegativeButton(R.string.no, null)
                        .setPositiveButton(R.string.agree, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    Intent intent = new Intent(android.provider.Settings.ACTION_USAGE_ACCESS_SETTINGS);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivityForResult(intent, rq);
                                } catch (Exception e) {
                                    Logger.logSevere(e);
                                }
                            }
                        })
                        .show();
                Logger.logInfo("DDC: showAppStatDialog() TRUE");
                return true;
            } else {
                return false;
            }
        }

        @Override
        public void onResume() {
            super.onResume();
            // Opened to switch the app list on while usage access is missing: ask for it here.
            if (((SettingsActivity) getActivity()).isEnableAppWhitelist() && findPreference(Settings.KEY_WHITELIST_CURRENT) != null) {
                showAppStatDialog(RQ_APP_STAT_APP_LIST);
            }
        }

        @Override
        public void onViewCreated(final View view, final Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            // Removes the dividers between preference rows by making them transparent and zero
            // height.
            setDivider(new ColorDrawable(Color.TRANSPARENT));
            setDividerHeight(0);
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            Logger.logInfo("DDC: onActivityResult " + requestCode + " " + resultCode);
            // Returning from usage access with RQ_APP_STAT_APP_LIST finishes switching the app
            // list on; if access is still missing nothing happens.
            if (requestCode == RQ_APP_STAT_APP_LIST) {
                if (isAppStatAllowed()) {
                    // Switches the app list on: with no list chosen yet, the default list
                    // becomes the current one. Nothing happens on screens without the chooser.
                    final ListPreference whitelistPref = (ListPreference) findPreference(Settings.KEY_WHITELIST_CURRENT);
                    if (whitelistPref != null) {
                        if (!AppContext.settings().hasWhitelist()) whitelistPref.setValue(Settings.KEY_WHITELIST_DEFAULT);
                        whitelistPref.setSummary(AppContext.settings().getCurrentWhitelistName());
                        Intent intent = new Intent(getActivity(), AppListActivity.class);
                        getActivity().startActivity(intent);
                        return;
                    }
                }
            } else {
                // Returning from admin setup moves to usage access; only when that needs no dialog
                // does the chain go on to accessibility.
                if (requestCode == RQ_ADMIN_NO_ESCAPE) { // Came back from admin
                    if (!showAppStatDialog(RQ_ADMIN_NO_ESCAPE)) {
                        showAccessibilityDialog(RQ_ACCESSIBILITY);
                    }
                } else {
                    // The full chain after the notification listener: device admin first, then
                    // usage access, then accessibility, each step running only if the previous one
                    // needed no dialog.
                    if (requestCode == RQ_NOTIFICATION_LISTENER) { // Came back from notification listener
                        if (!showDeviceAdminDialog(true, getActivity())) {
                            if (!showAppStatDialog(RQ_ADMIN_NO_ESCAPE)) {
                                showAccessibilityDialog(RQ_ACCESSIBILITY);
                            }
                        }
                    }
                }
            }
        }

        /**
         * Returns true when the accessibility prompt is shown because the service is off; the
         * settings page is started with the caller's request code.
         */
        private boolean showAccessibilityDialog(final int requestCode) {
            Logger.logInfo("DDC: showAccessibilityDialog()");
            if (!DdcAccessibilityService.isAccessibilityEnabled(getActivity())) {
                new MaterialAlertDialogBuilder(getActivity(), R.style.ThemeOverlay_MaterialComponents_MaterialAlertDialog_Background)
                        .setMessage(R.string.accessibility_hide_power_off)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                                Intent intent = new Intent(android.provider.Settings.ACTION_ACCESSIBILITY_SETTINGS);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivityForResult(intent, requestCode);

                            }
                        })
                        .setNegativeButton(R.string.cancel_simple, null)
                        .show();
                Logger.logInfo("DDC: showAccessibilityDialog() TRUE");
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Opens the main settings screen through the same lock and mentor checks as start(Context,
     * Intent).
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, SettingsMainActivity.class);
        start(context, intent);
    }

    /**
     * Opens the given settings screen and asks it to flash the preference with this key; returns
     * whether it was started at once.
     */
    public static boolean startHighlight(Context context, Class<? extends SettingsActivity> clazz, String key) {
        Intent intent = new Intent(context, clazz);
        intent.putExtra(EXTRA_HIGHLIGHT_KEY, key);
        return start(context, intent);
    }

    /**
     * Returns true only when the intent is started straight away. A running challenge shows a
     * toast, a detox scheduled soon shows a lock message, and a mentor restriction asks for a code
     * first; in all three cases false is returned, even if a valid code later starts the intent.
     */
    public static boolean start(Context context, final Intent intent) {
        if (!ChallengeService.isRunning()) {
            if (AppContext.settings().isLockedBecauseDetoxScheduledSoon()) {
                new MaterialAlertDialogBuilder(context, R.style.ThemeOverlay_MaterialComponents_MaterialAlertDialog_Background)
                        .setMessage(R.string.schedule_locked)
                        .setPositiveButton(R.string.ok, null)
                        .show();
                return false;
            } else if (AppContext.settings().isMentorSettingsRestriction()) {
                LayoutInflater factory = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
                final ViewGroup view = (ViewGroup) factory.inflate(R.layout.dialog_edit, null);
                new MaterialAlertDialogBuilder(context, R.style.ThemeOverlay_MaterialComponents_MaterialAlertDialog_Background)
                        .setTitle(R.string.mentor_settings_restriction_title)
                        .setMessage(R.string.schedule_locked)
                        .setView(view)
                        .setNegativeButton(R.string.cancel_simple, null)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int which) {
                                Logger.logInfo("Mentor: code entered");
                                // The entered code is trimmed before checking; an invalid code
                                // only shows a toast and the screen stays closed.
                                if (AppContext.settings().isMentorQuitCodeValid(((EditText)view.findViewById(R.id.edit)).getText().toString().trim())) {
                                    context.startActivity(intent);
                                } else {
                                    Toast.makeText(context, R.string.settings_mentor_validate_error, Toast.LENGTH_LONG).show();
                                }
                            }
                        })
                        .show();
                return false;
            } else {
                context.startActivity(intent);
                return true;
            }
        } else {
            Toast.makeText(context,  R.string.no_settings_in_detox, Toast.LENGTH_LONG).show();
            return false;
        }
    }

    /**
     * Subclasses override this to give a different preference XML; the fragment loads whatever
     * this returns.
     */
    public int getSettingsResource() {
        return R.xml.settings;
    }
}
