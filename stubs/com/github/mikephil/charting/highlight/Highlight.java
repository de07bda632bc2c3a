/*
 * Stand-in for MPAndroidChart's Highlight (MPAndroidChart is served only by JitPack, not by Maven
 * Central): which entry of which data set was selected. For a pie, x is the slice's index.
 */
package com.github.mikephil.charting.highlight;

/**
 * Has no getX or getDataSetIndex, unlike the library.
 */
public class Highlight {

    private final float x;
    private final int dataSetIndex;

    public Highlight(float x, int dataSetIndex) {
        this.x = x;
        this.dataSetIndex = dataSetIndex;
    }
}
