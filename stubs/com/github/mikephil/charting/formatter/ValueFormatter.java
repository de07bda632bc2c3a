/*
 * Stand-in for MPAndroidChart's ValueFormatter (MPAndroidChart is served only by JitPack, not by
 * Maven Central). Written from the app's callers: it turns bar values and axis positions into
 * label text, and the app overrides getBarLabel and getAxisLabel.
 */
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.data.BarEntry;

import java.text.DecimalFormat;

public class ValueFormatter {

    private final DecimalFormat format = new DecimalFormat("0.#");

    /**
     * Gives at most one decimal, writing 3.0 as "3", while the library's default returns
     * String.valueOf(value), "3.0".
     */
    public String getFormattedValue(float value) {
        return format.format(value);
    }

    public String getBarLabel(BarEntry barEntry) {
        return getFormattedValue(barEntry.getY());
    }

    public String getAxisLabel(float value, AxisBase axis) {
        return getFormattedValue(value);
    }
}
