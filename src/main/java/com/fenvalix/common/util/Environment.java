/*
 * Reports whether the device runs API 19 or newer.
 */
package com.fenvalix.common.util;

import android.os.Build;

public class Environment {

    public static boolean isKitKatOrGreater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }
}
