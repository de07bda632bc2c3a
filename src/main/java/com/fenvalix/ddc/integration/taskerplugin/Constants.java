/*
 * Reads this app's own version code from the package manager so it can be stored in plug-in
 * settings bundles.
 */
package com.fenvalix.ddc.integration.taskerplugin;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.pm.PackageInfoCompat;

import com.fenvalix.common.logging.Logger;

/**
 * Values the plug-in stores in its settings bundle.
 */
public final class Constants {

    /**
     * @return the app's version code, stored with each plug-in bundle; 0 if it cannot be read.
     */
    public static int getVersionCode(final Context context) {
        try {
            // The cast keeps only the low 32 bits of the long version code.
            return (int) PackageInfoCompat.getLongVersionCode(
                    context.getPackageManager().getPackageInfo(context.getPackageName(), 0));
        } catch (final PackageManager.NameNotFoundException e) {
            Logger.logSevere(e);
            // Zero is returned after logging, so callers always get a number.
            return 0;
        }
    }

    private Constants() {
    }
}
