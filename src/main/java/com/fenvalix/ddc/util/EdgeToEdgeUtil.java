/*
 * Installs window-insets listeners that turn the system bars' size into top padding or a bottom
 * margin. Each listener starts from the value the view had when it was installed. The methods then
 * ask for insets, waiting for the view to be attached when needed.
 */
package com.fenvalix.ddc.util;

import android.view.View;
import android.view.ViewGroup;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

/**
 * Keeps views clear of the system bars when the window draws behind them. A null view is
 * ignored, so optional views of a layout can be passed as they are looked up.
 */
public class EdgeToEdgeUtil {

    /**
     * Adds the status bar height to the view's top padding.
     */
    public static void insetsTop(View view) {
        if (view == null) {
            return;
        }
        // Captured once, so each insets pass sets the original value plus the bar instead of
        // adding up: padding 8 with a 24 px bar stays at 32.
        final int paddingTop = view.getPaddingTop();
        // A view holds one such listener, so a later call, or insetsBottom on the same view,
        // replaces this one.
        ViewCompat.setOnApplyWindowInsetsListener(view, (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(v.getPaddingLeft(), paddingTop + bars.top, v.getPaddingRight(), v.getPaddingBottom());
            // The insets are returned unconsumed, so children still receive them.
            return insets;
        });
        requestApplyInsets(view);
    }

    public static void insetsBottom(View view) {
        insetsBottom(view, 0);
    }

    /**
     * Raises the view's bottom margin by the navigation bar height plus extraPx.
     */
    public static void insetsBottom(View view, final int extraPx) {
        if (view == null) {
            return;
        }
        // The view's own margin, read now so repeated insets do not add up.
        final int marginBottom = ((ViewGroup.MarginLayoutParams) view.getLayoutParams()).bottomMargin;
        ViewCompat.setOnApplyWindowInsetsListener(view, (v, insets) -> {
            // The layout params must be MarginLayoutParams, as in the read above, or the cast
            // throws.
            ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            // For example, a margin of 16, a bar bottom of 48 and extraPx 8 give 72.
            margins.bottomMargin = marginBottom + insets.getInsets(WindowInsetsCompat.Type.systemBars()).bottom + extraPx;
            v.setLayoutParams(margins);
            return insets;
        });
        requestApplyInsets(view);
    }

    /**
     * A view that is not attached yet gets its insets once it is.
     */
    private static void requestApplyInsets(View view) {
        if (view.isAttachedToWindow()) {
            ViewCompat.requestApplyInsets(view);
        } else {
            view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    // The listener removes itself first, so only the first attachment requests
                    // insets.
                    v.removeOnAttachStateChangeListener(this);
                    ViewCompat.requestApplyInsets(v);
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                }
            });
        }
    }
}
