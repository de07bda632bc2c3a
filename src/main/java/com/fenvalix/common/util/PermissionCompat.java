/*
 * Wraps the androidx permission calls. isPermissionGranted checks one permission without asking;
 * requestPermission shows the system prompt for one permission.
 */
package com.fenvalix.common.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class PermissionCompat {

    public static boolean isPermissionGranted(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The answer comes back to the activity's onRequestPermissionsResult with requestCode.
     */
    public static void requestPermission(Activity activity, String permission, int requestCode) {
        // The single permission is wrapped in a one-element array, as requestPermissions takes a
        // list.
        ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
    }
}
