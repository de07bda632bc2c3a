/*
 * Resolves a colour resource through ContextCompat, so callers get one call on every API level.
 */
package com.fenvalix.common.util;

import android.content.Context;

import androidx.annotation.ColorRes;
import androidx.core.content.ContextCompat;

public class ColorUtil {

    /**
     * The colour value of a colour resource, for the context's theme.
     */
    public static int getColor(Context context, @ColorRes int color) {
        return ContextCompat.getColor(context, color);
    }
}
