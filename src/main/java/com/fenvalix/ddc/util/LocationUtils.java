/*
 * Starts a one-off background thread that asks ILocator implementations for a country and saves
 * the first answer in Settings.
 */
package com.fenvalix.ddc.util;

import android.content.Context;

import com.fenvalix.common.logging.Logger;
import com.fenvalix.ddc.context.AppContext;
import com.fenvalix.ddc.context.Settings;
import com.fenvalix.ddc.util.locators.ApiLocator;
import com.fenvalix.ddc.util.locators.ILocator;
import com.fenvalix.ddc.util.locators.LocationLocator;

public class LocationUtils {

    /**
     * When Settings says the country is due, asks the locators in turn on a background thread,
     * the device location first and then the IP lookup, and stores the first answer. With no
     * answer nothing is stored, so the next start tries again.
     */
    public static void updateCountryAsync(Context context) {
        // Settings is fetched on the calling thread and shared with the worker thread.
        final Settings settings = AppContext.settings();
        if (!settings.isTimeToUpdateCountry()) {
            return;
        }
        // The thread keeps only the application context, never the caller's activity.
        final Context appContext = context.getApplicationContext();
        new Thread(() -> {
            // The locators run one after another on this thread, so a slow first one delays the
            // second.
            for (ILocator locator : new ILocator[]{new LocationLocator(), new ApiLocator()}) {
                String country = locator.getCountry(appContext);
                if (country != null) {
                    Logger.logInfo("Country: " + country);
                    settings.setCountry(country);
                    return;
                }
            }
            Logger.logInfo("Country: not found");
        }, "LocationUtils").start();
    }
}
