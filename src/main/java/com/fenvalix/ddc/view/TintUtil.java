/*
 * Helpers that make an activity's status bar translucent and attach a SystemBarTintManager with a
 * tint colour. Every overload funnels into the four-argument form. The defaults are the
 * R.color.tint resource as the colour, a null layout root, and navigation tinting on. The manager
 * is returned so callers can adjust it further.
 */
package com.fenvalix.ddc.view;

import android.app.Activity;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.fenvalix.ddc.R;

public class TintUtil {

    public static SystemBarTintManager tint(Activity activity, int color) {
        return tint(activity, color, null);
    }

    public static SystemBarTintManager tint(Activity activity, int color, ViewGroup layoutRoot) {
        return tint(activity, color, layoutRoot, true);
    }

    public static SystemBarTintManager tint(Activity activity, int color, ViewGroup layoutRoot, boolean tintNavigation) {
        // Translucent status is set on the window before the manager is built, so the window's
        // content extends behind the status bar that gets the tint colour.
        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        SystemBarTintManager tintManager = new SystemBarTintManager(activity, layoutRoot, tintNavigation);
        tintManager.setStatusBarTintEnabled(true);
        tintManager.setTintColor(color);
        return tintManager;

    }

    public static SystemBarTintManager tint(Activity activity) {
        return tint(activity, activity.getResources().getColor(R.color.tint));
    }

    public static SystemBarTintManager tint(Activity activity, ViewGroup layoutRoot) {
        return tint(activity, activity.getResources().getColor(R.color.tint), layoutRoot);
    }
}
