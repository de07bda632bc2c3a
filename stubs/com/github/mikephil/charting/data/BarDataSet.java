/*
 * Stand-in for MPAndroidChart's BarDataSet (MPAndroidChart is served only by JitPack, not by Maven
 * Central): the bars of one chart.
 */
package com.github.mikephil.charting.data;

import java.util.List;

/**
 * Lacks the stacking and shadow settings of the library class.
 */
public class BarDataSet extends DataSet<BarEntry> {

    public BarDataSet(List<BarEntry> entries, String label) {
        super(entries, label);
    }
}
