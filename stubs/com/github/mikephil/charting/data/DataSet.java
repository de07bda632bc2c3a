/*
 * Stand-in for the common part of MPAndroidChart's data sets (MPAndroidChart is served only by
 * JitPack, not by Maven Central). It keeps the list it is given, not a copy, so entries added later
 * are drawn too. Colours are used in turn, one per entry.
 */
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.formatter.ValueFormatter;

import java.util.List;

public class DataSet<T extends Entry> {

    private final List<T> entries;
    private final String label;
    private int[] colors = {Color.rgb(140, 160, 180)};
    private ValueFormatter valueFormatter = new ValueFormatter();

    public DataSet(List<T> entries, String label) {
        this.entries = entries;
        this.label = label;
    }

    public List<T> getEntries() {
        return entries;
    }

    /**
     * Returns the array itself, while the library's getColors returns a List<Integer>.
     */
    public int[] getColors() {
        return colors;
    }

    public void setColors(int[] colors) {
        this.colors = colors;
    }

    public void setColors(int color, int... more) {
        int[] all = new int[more.length + 1];
        all[0] = color;
        System.arraycopy(more, 0, all, 1, more.length);
        this.colors = all;
    }

    /**
     * The colour of the entry at the given index; the colours repeat when there are fewer of them.
     */
    public int getColor(int index) {
        return colors[index % colors.length];
    }

    public ValueFormatter getValueFormatter() {
        return valueFormatter;
    }

    /**
     * A null formatter is stored here and later returned by getValueFormatter, while the library
     * ignores null and falls back to a default formatter.
     */
    public void setValueFormatter(ValueFormatter valueFormatter) {
        this.valueFormatter = valueFormatter;
    }
}
