/*
 * Stand-in for MPAndroidChart's PieEntry (MPAndroidChart is served only by JitPack, not by Maven
 * Central): one slice with its value, label and an optional icon.
 */
package com.github.mikephil.charting.data;

import android.graphics.drawable.Drawable;

/**
 * Has no getValue, so the slice value is read with getY.
 */
public class PieEntry extends Entry {

    private final String label;
    private final Drawable icon;

    public PieEntry(float value, String label, Drawable icon) {
        super(0f, value);
        this.label = label;
        this.icon = icon;
    }

    public String getLabel() {
        return label;
    }

    public Drawable getIcon() {
        return icon;
    }
}
