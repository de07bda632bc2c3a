/*
 * Stand-in for MPAndroidChart's BarEntry (MPAndroidChart is served only by JitPack, not by Maven
 * Central): one bar at position x with height y.
 */
package com.github.mikephil.charting.data;

/**
 * Holds no stacked values, unlike the library's BarEntry.
 */
public class BarEntry extends Entry {

    public BarEntry(float x, float y) {
        super(x, y);
    }
}
