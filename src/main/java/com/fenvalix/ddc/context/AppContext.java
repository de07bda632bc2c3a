package com.fenvalix.ddc.context;

import android.content.Context;
import android.os.Build;
import android.os.Handler;

import androidx.appcompat.app.AppCompatDelegate;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.fenvalix.common.error.DefaultConfigurationBuilder;
import com.fenvalix.common.error.ErrorReporter;
import com.fenvalix.common.logging.Logger;
import com.fenvalix.ddc.util.CustomCrashInfoProvider;
import com.fenvalix.ddc.util.LocationUtils;

import java.util.concurrent.TimeUnit;

import static com.fenvalix.common.logging.Logger.logInfo;

/**
 * Process-wide singleton that holds the application context and lazily created Settings.
 */
public class AppContext {

    private Context context;

    private Settings settings;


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

    public boolean isInitialized() {
        return context != null;
    }

    private AppContext() {
    }

    /**
     * Built on the first call with whatever context is set at that moment, then reused.
     */
    public synchronized Settings getSettings() {
        if (settings == null) {
            settings = new Settings(context);
        }
        return settings;
    }

    private static long initTs = -1;

    /**
     * True if initAll has not run in this process, or ran less than five minutes ago.
     */
    public static boolean isInitRecently() {
        if (initTs == -1) {
            return true;
        }
        return System.currentTimeMillis() - initTs < TimeUnit.MINUTES.toMillis(5);
    }

    public static synchronized void initAll(Context context) {
        // Only the first call does any work. Once a context is set, even by init() alone, later
        // calls return straight away.
        if (!getInstance().isInitialized()) {
            initTs = System.currentTimeMillis();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
            }

            // Must come before getSettings(), so Settings is built with the application context
            // rather than the passed one.
            getInstance().init(context.getApplicationContext());

            Settings settings = getInstance().getSettings();

            Logger.initialize(context, "DDC", 300);
            ErrorReporter.initialize(context, new DefaultConfigurationBuilder.Builder(context, new Handler(), "Digital Detox Challenge", new String[] { "crash-reports@mail.example" }).
                    withLockupDatection(false).
                    withAdditionalDataProvider(new CustomCrashInfoProvider(context)).build());

            if (settings == null) {
                settings = new Settings(context.getApplicationContext());
                getInstance().setSettings(settings);
            }

            LocationUtils.updateCountryAsync(context);

            logInfo("AppContext: analytics " + settings.isAnalyticsEnabled());

            // Analytics collection follows the user's setting every time the app initialises.
            FirebaseAnalytics.getInstance(context).setAnalyticsCollectionEnabled(settings.isAnalyticsEnabled());
        }
    }

    public synchronized void setSettings(Settings settings) {
        this.settings = settings;
    }


    public Context getContext() {
        return context;
    }
}
