/*
 * Stand-in for MPAndroidChart's BarData (MPAndroidChart is served only by JitPack, not by Maven
 * Central): what a BarChart shows, one data set.
 */
package com.github.mikephil.charting.data;

/**
 * Holds one data set only, while the library's BarData accepts several.
 */
public class BarData {

    private final BarDataSet dataSet;

    public BarData(BarDataSet dataSet) {
        this.dataSet = dataSet;
    }

    public BarDataSet getDataSet() {
        return dataSet;
    }
}
