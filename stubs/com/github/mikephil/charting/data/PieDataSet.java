/*
 * Stand-in for MPAndroidChart's PieDataSet (MPAndroidChart is served only by JitPack, not by Maven
 * Central): the slices of one chart.
 */
package com.github.mikephil.charting.data;

import java.util.List;

/**
 * Lacks the library's slice spacing and selection settings.
 */
public class PieDataSet extends DataSet<PieEntry> {

    public PieDataSet(List<PieEntry> entries, String label) {
        super(entries, label);
    }
}
