/*
 * Stand-in for MPAndroidChart's PieChart (MPAndroidChart is served only by JitPack, not by Maven
 * Central), with only the members the app calls. It draws its slices as plain arcs around a hole
 * that holds the centre text, each slice with its icon and value, and tells the listener which
 * slice a tap selects; a tap outside the pie or on the selected slice clears the selection.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import java.util.List;

public class PieChart extends View {

    /** Slices start at the top and run clockwise. */
    private static final float START_ANGLE = 270f;
    private static final float HOLE_SHARE = 0.5f;

    private final Description description = new Description();
    private final Legend legend = new Legend();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private final float density;

    private PieData data;
    private CharSequence centerText;
    private boolean drawCenterText = true;
    private int centerTextColor = Color.BLACK;
    private float centerTextSize;
    private int holeColor = Color.WHITE;
    private boolean drawEntryLabels = true;
    private boolean drawMarkers = true;
    private OnChartValueSelectedListener listener;
    /** Index of the selected slice, or -1. */
    private int selected = -1;

    public PieChart(Context context) {
        super(context);
        density = context.getResources().getDisplayMetrics().density;
        centerTextSize = 12 * density;
    }

    public PieData getData() {
        return data;
    }

    public void setData(PieData data) {
        this.data = data;
        selected = -1;
        invalidate();
    }

    public Description getDescription() {
        return description;
    }

    public Legend getLegend() {
        return legend;
    }

    public CharSequence getCenterText() {
        return centerText;
    }

    public void setCenterText(CharSequence text) {
        centerText = text;
        invalidate();
    }

    public void setDrawCenterText(boolean enabled) {
        drawCenterText = enabled;
    }

    public void setCenterTextColor(int color) {
        centerTextColor = color;
    }

    /** The size is in dp. */
    public void setCenterTextSize(float size) {
        centerTextSize = size * density;
    }

    public void setHoleColor(int color) {
        holeColor = color;
    }

    public void setDrawEntryLabels(boolean enabled) {
        drawEntryLabels = enabled;
    }

    /** Markers are never drawn; the setting is only kept. */
    public void setDrawMarkers(boolean enabled) {
        drawMarkers = enabled;
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {
        this.listener = listener;
    }

    private float radius() {
        return Math.min(getWidth(), getHeight()) / 2f - 12 * density;
    }

    private float total(List<PieEntry> entries) {
        float total = 0f;
        for (PieEntry e : entries) {
            total += e.getY();
        }
        return total;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            performClick();
            select(indexAt(event.getX(), event.getY()));
        }
        return true;
    }

    /** The slice under the point, or -1 when there is none. */
    private int indexAt(float x, float y) {
        if (data == null) {
            return -1;
        }
        List<PieEntry> entries = data.getDataSet().getEntries();
        float dx = x - getWidth() / 2f;
        float dy = y - getHeight() / 2f;
        float total = total(entries);
        if (total <= 0f || Math.hypot(dx, dy) > radius()) {
            return -1;
        }
        float angle = (float) Math.toDegrees(Math.atan2(dy, dx));
        float fromStart = ((angle - START_ANGLE) % 360f + 360f) % 360f;
        float end = 0f;
        for (int i = 0; i < entries.size(); i++) {
            end += entries.get(i).getY() / total * 360f;
            if (fromStart < end) {
                return i;
            }
        }
        return -1;
    }

    private void select(int index) {
        if (index == -1 || index == selected) {
            selected = -1;
            if (listener != null) {
                listener.onNothingSelected();
            }
        } else {
            selected = index;
            if (listener != null) {
                listener.onValueSelected(data.getDataSet().getEntries().get(index), new Highlight(index, 0));
            }
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float radius = radius();
        if (radius <= 0f) {
            return;
        }
        if (data != null) {
            drawSlices(canvas, data.getDataSet(), cx, cy, radius);
        }

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(holeColor);
        // Only the solid hole is drawn here, unlike MPAndroidChart, which by default also draws a
        // translucent ring just outside the hole.
        canvas.drawCircle(cx, cy, radius * HOLE_SHARE, paint);

        if (drawCenterText && centerText != null) {
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setColor(centerTextColor);
            textPaint.setTextSize(centerTextSize);
            drawLines(canvas, centerText.toString(), cx, cy);
        }
    }

    private void drawSlices(Canvas canvas, PieDataSet set, float cx, float cy, float radius) {
        List<PieEntry> entries = set.getEntries();
        float total = total(entries);
        if (total <= 0f) {
            return;
        }
        float ringMiddle = radius * (1f + HOLE_SHARE) / 2f;
        float iconSize = radius * (1f - HOLE_SHARE) * 0.4f;
        float angle = START_ANGLE;
        paint.setStyle(Paint.Style.FILL);
        for (int i = 0; i < entries.size(); i++) {
            PieEntry e = entries.get(i);
            float sweep = e.getY() / total * 360f;
            // The selected slice stands out a little.
            float r = i == selected ? radius + 8 * density : radius;
            oval.set(cx - r, cy - r, cx + r, cy + r);
            paint.setColor(set.getColor(i));
            canvas.drawArc(oval, angle, sweep, true, paint);

            double middle = Math.toRadians(angle + sweep / 2f);
            float x = cx + (float) Math.cos(middle) * ringMiddle;
            float y = cy + (float) Math.sin(middle) * ringMiddle;
            Drawable icon = e.getIcon();
            if (icon != null) {
                icon.setBounds((int) (x - iconSize / 2), (int) (y - iconSize), (int) (x + iconSize / 2), (int) y);
                icon.draw(canvas);
            }
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setTextSize(10 * density);
            textPaint.setColor(data.getValueTextColor());
            canvas.drawText(set.getValueFormatter().getFormattedValue(e.getY()), x, y + textPaint.getTextSize(), textPaint);
            if (drawEntryLabels && e.getLabel() != null) {
                drawLines(canvas, e.getLabel(), cx + (float) Math.cos(middle) * radius * 0.9f,
                        cy + (float) Math.sin(middle) * radius * 0.9f);
            }
            angle += sweep;
        }
    }

    /** Draws text of one or more lines centred on the point. */
    private void drawLines(Canvas canvas, String text, float x, float y) {
        String[] lines = text.split("\n");
        float lineHeight = textPaint.getFontSpacing();
        float top = y - lineHeight * lines.length / 2f - textPaint.ascent();
        for (int i = 0; i < lines.length; i++) {
            canvas.drawText(lines[i], x, top + i * lineHeight, textPaint);
        }
    }
}
