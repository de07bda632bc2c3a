/*
 * Reads the status bar height once from the platform dimension status_bar_height, pads a given
 * root by it at construction, and on first enable adds a view of that height at the top of the
 * decor view. setTintColor colours that view and, when asked, the window's navigation bar. Later
 * enables only show or hide the same view.
 */
package com.fenvalix.ddc.view;

import android.app.Activity;
import android.content.res.Resources;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Colours the status bar of a window with a translucent status bar by placing a view of the status
 * bar's height at the top of the decor view, and, if asked, colours the navigation bar too. A
 * given layout root is moved down below the status bar.
 */
public class SystemBarTintManager {

    private final Activity activity;

    private final boolean tintNavigation;

    private final int statusBarHeight;

    private View statusBarTintView;

    public SystemBarTintManager(Activity activity, ViewGroup layoutRoot, boolean tintNavigation) {
        this.activity = activity;
        this.tintNavigation = tintNavigation;

        Resources resources = activity.getResources();
        int id = resources.getIdentifier("status_bar_height", "dimen", "android");
        // The height is 0 when the platform resource is missing, so no padding is added and the
        // tint view has no height.
        statusBarHeight = id > 0 ? resources.getDimensionPixelSize(id) : 0;

        if (layoutRoot != null) {
            // The height is added to the root's current padding each time a manager is built for
            // it, so a second manager pads the root twice.
            layoutRoot.setPadding(layoutRoot.getPaddingLeft(), layoutRoot.getPaddingTop() + statusBarHeight,
                    layoutRoot.getPaddingRight(), layoutRoot.getPaddingBottom());
        }
    }

    public void setStatusBarTintEnabled(boolean enabled) {
        if (enabled && statusBarTintView == null) {
            ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
            statusBarTintView = new View(activity);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, statusBarHeight);
            params.gravity = Gravity.TOP;
            statusBarTintView.setLayoutParams(params);
            // The view is added last, so it draws above the content at the top of the decor view.
            decorView.addView(statusBarTintView);
        }
        if (statusBarTintView != null) {
            statusBarTintView.setVisibility(enabled ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Colours the status bar tint and, with navigation tinting, the navigation bar.
     */
    public void setTintColor(int color) {
        // Before the tint view is first enabled, only the navigation bar takes the colour, and
        // only if it is tinted.
        if (statusBarTintView != null) {
            statusBarTintView.setBackgroundColor(color);
        }
        if (tintNavigation) {
            activity.getWindow().setNavigationBarColor(color);
        }
    }
}
