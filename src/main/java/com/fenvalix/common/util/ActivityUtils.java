/*
 * Converts dp to pixels by screen density; 10 dp at density 2.625 gives 26.25 + 0.5, truncated to
 * 26.
 */
package com.fenvalix.common.util;

import android.content.Context;

public class ActivityUtils {

    /**
     * Converts dp to pixels, rounded to the nearest pixel.
     */
    public static int getDip(Context context, int d) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (d * scale + 0.5f);
    }
}
