/*
 * Holds process-wide state: a single AppContext with the application Context and a lazily built
 * Settings. initAll runs one-time setup while no Context is stored. That setup covers night mode,
 * the Context, settings, logging, crash reporting, notification channels, a country update and the
 * analytics switch. Later calls to initAll do nothing. Callers reach settings through the static
 * settings(), which builds Settings from the stored Context on first use, so init must run before
 * the first read.
 */
package com.fenvalix.ddc.context;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.os.Handler;

import androidx.appcompat.app.AppCompatDelegate;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.fenvalix.common.error.DefaultConfigurationBuilder;
import com.fenvalix.common.error.ErrorReporter;
import com.fenvalix.common.logging.Logger;
import com.fenvalix.ddc.R;
import com.fenvalix.ddc.service.ChallengeService;
import com.fenvalix.ddc.util.CustomCrashInfoProvider;
import com.fenvalix.ddc.util.LocationUtils;

import java.util.concurrent.TimeUnit;

import static com.fenvalix.common.logging.Logger.logInfo;

public class AppContext {

    private Context context;

    private Settings settings;


    /**
     * Created eagerly when the class loads, and the private constructor keeps it the only
     * instance.
     */
    private static AppContext ourInstance = new AppContext();

    public static AppContext getInstance() {
        return ourInstance;
    }


    public static Settings settings() {
        return getInstance().getSettings();
    }

    public void init(Context context) {
        this.context = context;
    }

    /**
     * Initialisation is judged only by a stored Context, so both the initAll guard and
     * PreferenceBackupHelper's check depend on init having been called.
     */
    public boolean isInitialized() {
        return context != null;
    }

    private AppContext() {
    }

    /**
     * Synchronized so that two threads reading settings for the first time at once build only one
     * Settings.
     */
    public synchronized Settings getSettings() {
        if (settings == null) {
            settings = new Settings(context);
        }
        return settings;
    }

    /**
     * Wall-clock time in ms of the first initAll run; -1 until then.
     */
    private static long initTs = -1;

    /**
     * True before any initAll and for five minutes after it. With initTs at 0, the result is true
     * up to 299,999 ms and false from 300,000 ms.
     */
    public static boolean isInitRecently() {
        if (initTs == -1) {
            return true;
        }
        return System.currentTimeMillis() - initTs < TimeUnit.MINUTES.toMillis(5);
    }

    /**
     * The synchronized guard on isInitialized makes concurrent callers run the setup only once.
     */
    public static synchronized void initAll(Context context) {
        if (!getInstance().isInitialized()) {
            initTs = System.currentTimeMillis();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
            }

            // Stores the application Context rather than the caller's, so an Activity passed in is
            // not held.
            getInstance().init(context.getApplicationContext());

            // getSettings builds Settings here from the Context just stored, if none exists yet.
            Settings settings = getInstance().getSettings();

            Logger.initialize(context, "DDC", 300);
            ErrorReporter.initialize(context, new DefaultConfigurationBuilder.Builder(context, new Handler(), "Digital Detox Challenge", new String[] { "crash-reports@mail.example" }).
                    withLockupDatection(false).
                    withAdditionalDataProvider(new CustomCrashInfoProvider(context)).build());

            if (settings == null) {
                settings = new Settings(context.getApplicationContext());
                getInstance().setSettings(settings);
            }

            createNotificationChannels(context);

            LocationUtils.updateCountryAsync(context);

            logInfo("AppContext: analytics " + settings.isAnalyticsEnabled());

            // Applies the stored analytics choice to Firebase each time the process initialises.
            FirebaseAnalytics.getInstance(context).setAnalyticsCollectionEnabled(settings.isAnalyticsEnabled());
        }
    }

    /**
     * The channels ChallengeService and the reminder post to; creating an existing one changes nothing.
     */
    private static void createNotificationChannels(Context context) {
        // Notification channels exist only from API 26. Creating a channel that already exists
        // changes nothing, so repeated runs are harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = context.getSystemService(NotificationManager.class);
            manager.createNotificationChannel(new NotificationChannel(ChallengeService.NOTIFICATION_CHANNEL_FOREGROUND, context.getString(R.string.channel_foreground), NotificationManager.IMPORTANCE_LOW));
            manager.createNotificationChannel(new NotificationChannel(ChallengeService.NOTIFICATION_CHANNEL_SUCCESS, context.getString(R.string.channel_success), NotificationManager.IMPORTANCE_DEFAULT));
            manager.createNotificationChannel(new NotificationChannel(ChallengeService.NOTIFICATION_CHANNEL_REMINDER, context.getString(R.string.channel_reminder), NotificationManager.IMPORTANCE_DEFAULT));
            manager.createNotificationChannel(new NotificationChannel(ChallengeService.NOTIFICATION_CHANNEL_WARNING, context.getString(R.string.channel_warning), NotificationManager.IMPORTANCE_HIGH));
        }
    }

    /**
     * Replaces the shared Settings for every later settings() caller.
     */
    public synchronized void setSettings(Settings settings) {
        this.settings = settings;
    }


    public Context getContext() {
        return context;
    }
}
