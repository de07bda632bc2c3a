/*
 * Stand-in for MPAndroidChart's PieData (MPAndroidChart is served only by JitPack, not by Maven
 * Central): what a PieChart shows, one data set and the colour of the slice values.
 */
package com.github.mikephil.charting.data;

import android.graphics.Color;

public class PieData {

    private final PieDataSet dataSet;
    private int valueTextColor = Color.BLACK;

    public PieData(PieDataSet dataSet) {
        this.dataSet = dataSet;
    }

    public PieDataSet getDataSet() {
        return dataSet;
    }

    public int getValueTextColor() {
        return valueTextColor;
    }

    /**
     * The colour is only stored here, while the library passes it on to its data sets.
     */
    public void setValueTextColor(int color) {
        valueTextColor = color;
    }
}
