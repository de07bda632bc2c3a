/*
 * Reads an app's icon and label from the package manager, with a fallback when the package is
 * missing. It also turns milliseconds into a whole-minute count for DateUtil to format.
 */
package com.fenvalix.ddc.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

/**
 * Label, icon and usage time of an app for the usage statistics. Never returns null.
 */
public class StatsUtil {

    /**
     * The app's icon, or the system's default icon if the package is not installed.
     */
    public static Drawable getAppIcon(Context context, String packageName) {
        PackageManager packageManager = context.getPackageManager();
        try {
            return packageManager.getApplicationIcon(packageName);
        } catch (PackageManager.NameNotFoundException e) {
            return packageManager.getDefaultActivityIcon();
        }
    }

    /**
     * The app's label, or the package name if the package is not installed.
     */
    public static String getAppName(Context context, String packageName) {
        PackageManager packageManager = context.getPackageManager();
        try {
            // The ApplicationInfo is fetched first. The label may be any CharSequence, so it is
            // turned into a String.
            return String.valueOf(packageManager.getApplicationLabel(packageManager.getApplicationInfo(packageName, 0)));
        } catch (PackageManager.NameNotFoundException e) {
            return packageName;
        }
    }

    /**
     * Milliseconds as h:mm, e.g. 8,100,000 gives 2:15.
     */
    public static String getDuration(long millis) {
        // The division truncates to whole minutes, so 119,999 ms gives 1 minute. The int cast
        // keeps only the low 32 bits of the minute count.
        return DateUtil.formatMinutesPositive((int) (millis / 60000));
    }
}
