package com.fenvalix.ddc.util;

import android.view.View;
import android.view.ViewGroup;

import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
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
        final int paddingTop = view.getPaddingTop();
        ViewCompat.setOnApplyWindowInsetsListener(view, (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(v.getPaddingLeft(), paddingTop + bars.top, v.getPaddingRight(), v.getPaddingBottom());
            return insets;
        });
        requestApplyInsets(view);
    }

    public static void insetsBottom(View view) {
        insetsBottom(view, 0);
    }

    /**
     * Raises the view's bottom margin (its bottom padding if it has no margins) by the navigation
     * bar height plus extraPx.
     */
    public static void insetsBottom(View view, final int extraPx) {
        if (view == null) {
            return;
        }
        ViewCompat.setOnApplyWindowInsetsListener(view, new OnApplyWindowInsetsListener() {
            // The view's own value, read on the first call so repeated insets do not add up.
            private Integer base;

            @Override
            public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
                int bottom = insets.getInsets(WindowInsetsCompat.Type.systemBars()).bottom + extraPx;
                ViewGroup.LayoutParams params = v.getLayoutParams();
                if (params instanceof ViewGroup.MarginLayoutParams) {
                    ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) params;
                    if (base == null) {
                        base = margins.bottomMargin;
                    }
                    margins.bottomMargin = base + bottom;
                    v.setLayoutParams(margins);
                } else {
                    if (base == null) {
                        base = v.getPaddingBottom();
                    }
                    v.setPadding(v.getPaddingLeft(), v.getPaddingTop(), v.getPaddingRight(), base + bottom);
                }
                return insets;
            }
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
