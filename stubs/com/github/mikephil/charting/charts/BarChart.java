/*
 * Stand-in for MPAndroidChart's BarChart (MPAndroidChart is served only by JitPack, not by Maven
 * Central), with only the members the app calls. It draws its bars as plain rectangles, the axes as
 * their settings ask, and pans sideways when dragged while zoomed in. Pinch and double-tap zoom are
 * only kept as settings.
 */
package com.github.mikephil.charting.charts;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;

import java.util.List;

public class BarChart extends View {

    /** Share of one x step that a bar covers. */
    private static final float BAR_WIDTH = 0.85f;
    private static final int Y_LABEL_COUNT = 4;

    private final AxisBase xAxis = new AxisBase();
    private final AxisBase axisLeft = new AxisBase();
    private final AxisBase axisRight = new AxisBase();
    private final Description description = new Description();
    private final Legend legend = new Legend();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF content = new RectF();
    private final float density;

    private BarData data;
    private float zoomX = 1f;
    /** Left edge of the visible part, in x units; clamped to the data when drawn. */
    private float viewLeft = -Float.MAX_VALUE;
    private float phaseY = 1f;
    private float lastTouchX;
    private boolean drawGridBackground;
    private boolean drawBorders;
    private boolean scaleXEnabled = true;
    private boolean scaleYEnabled = true;
    private boolean pinchZoom;
    private boolean doubleTapToZoomEnabled = true;

    public BarChart(Context context) {
        super(context);
        density = context.getResources().getDisplayMetrics().density;
        textPaint.setTextSize(10 * density);
    }

    public AxisBase getXAxis() {
        return xAxis;
    }

    public AxisBase getAxisLeft() {
        return axisLeft;
    }

    public AxisBase getAxisRight() {
        return axisRight;
    }

    public Description getDescription() {
        return description;
    }

    public Legend getLegend() {
        return legend;
    }

    public BarData getData() {
        return data;
    }

    public void setData(BarData data) {
        this.data = data;
        invalidate();
    }

    /**
     * Multiplies the horizontal scale, so that 1/scaleX of the data is visible. Bars always use the
     * full height, so the vertical scale and the centre point are not used.
     */
    public void zoom(float scaleX, float scaleY, float x, float y) {
        zoomX = Math.max(1f, zoomX * scaleX);
        invalidate();
    }

    /** Moves the visible part so that it starts at x, as far as the data reaches. */
    public void moveViewToX(float x) {
        viewLeft = x;
        invalidate();
    }

    /** Grows the bars from the bottom over the given time. */
    public void animateY(int durationMillis) {
        // The animator keeps Android's default accelerate-decelerate curve, unlike MPAndroidChart,
        // whose animateY without an easing grows the bars at an even pace.
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(durationMillis);
        animator.addUpdateListener(animation -> {
            phaseY = (float) animation.getAnimatedValue();
            invalidate();
        });
        animator.start();
    }

    public void setDrawGridBackground(boolean enabled) {
        drawGridBackground = enabled;
    }

    public void setDrawBorders(boolean enabled) {
        drawBorders = enabled;
    }

    public boolean isScaleXEnabled() {
        return scaleXEnabled;
    }

    public void setScaleXEnabled(boolean enabled) {
        scaleXEnabled = enabled;
    }

    public boolean isScaleYEnabled() {
        return scaleYEnabled;
    }

    public void setScaleYEnabled(boolean enabled) {
        scaleYEnabled = enabled;
    }

    public void setPinchZoom(boolean enabled) {
        pinchZoom = enabled;
    }

    public boolean isDoubleTapToZoomEnabled() {
        return doubleTapToZoomEnabled;
    }

    public void setDoubleTapToZoomEnabled(boolean enabled) {
        doubleTapToZoomEnabled = enabled;
    }

    private List<BarEntry> entries() {
        return data == null ? null : data.getDataSet().getEntries();
    }

    private float xMin() {
        float min = Float.MAX_VALUE;
        for (BarEntry e : entries()) {
            min = Math.min(min, e.getX());
        }
        return min - 0.5f;
    }

    private float xMax() {
        float max = -Float.MAX_VALUE;
        for (BarEntry e : entries()) {
            max = Math.max(max, e.getX());
        }
        return max + 0.5f;
    }

    private float visibleWidth() {
        return (xMax() - xMin()) / zoomX;
    }

    /** The left edge of the visible part, kept inside the data. */
    private float left() {
        return Math.max(xMin(), Math.min(viewLeft, xMax() - visibleWidth()));
    }

    /**
     * Only sideways panning is handled here and a tap highlights no bar, unlike MPAndroidChart,
     * which highlights the tapped bar by default.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        List<BarEntry> entries = entries();
        if (entries == null || entries.isEmpty() || zoomX <= 1f || content.width() <= 0) {
            return super.onTouchEvent(event);
        }
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            viewLeft = left() - (event.getX() - lastTouchX) * visibleWidth() / content.width();
            invalidate();
        }
        lastTouchX = event.getX();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float textHeight = textPaint.getTextSize();
        float margin = 4 * density;
        content.set(margin, margin, getWidth() - margin, getHeight() - margin);
        if (xAxis.isEnabled() && xAxis.isDrawLabelsEnabled()) {
            content.bottom -= textHeight + margin;
        }
        if (axisLeft.isEnabled() && axisLeft.isDrawLabelsEnabled()) {
            content.left += textPaint.measureText("00000");
        }
        if (axisRight.isEnabled() && axisRight.isDrawLabelsEnabled()) {
            content.right -= textPaint.measureText("00000");
        }
        if (drawGridBackground) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.rgb(240, 240, 240));
            canvas.drawRect(content, paint);
        }

        List<BarEntry> entries = entries();
        if (entries != null && !entries.isEmpty() && content.width() > 0 && content.height() > 0) {
            drawBars(canvas, data.getDataSet(), entries);
        }

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(density);
        paint.setColor(Color.GRAY);
        if (drawBorders) {
            canvas.drawRect(content, paint);
        }
        if (xAxis.isEnabled() && xAxis.isDrawAxisLineEnabled()) {
            canvas.drawLine(content.left, content.bottom, content.right, content.bottom, paint);
        }
        if (axisLeft.isEnabled() && axisLeft.isDrawAxisLineEnabled()) {
            canvas.drawLine(content.left, content.top, content.left, content.bottom, paint);
        }
        if (axisRight.isEnabled() && axisRight.isDrawAxisLineEnabled()) {
            canvas.drawLine(content.right, content.top, content.right, content.bottom, paint);
        }
    }

    private void drawBars(Canvas canvas, BarDataSet set, List<BarEntry> entries) {
        float yMin = 0f;
        float yMax = 0f;
        for (BarEntry e : entries) {
            yMin = Math.min(yMin, e.getY());
            yMax = Math.max(yMax, e.getY());
        }
        if (yMax == yMin) {
            yMax = yMin + 1f;
        }
        float left = left();
        float unit = content.width() / visibleWidth();
        float yUnit = content.height() / (yMax - yMin);
        float zeroY = content.bottom + yMin * yUnit;

        drawYAxis(canvas, axisLeft, yMin, yMax, content.left - textPaint.measureText("0"), Paint.Align.RIGHT);
        drawYAxis(canvas, axisRight, yMin, yMax, content.right + textPaint.measureText("0"), Paint.Align.LEFT);

        canvas.save();
        canvas.clipRect(content.left, 0, content.right, getHeight());
        paint.setStyle(Paint.Style.FILL);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(xAxis.getTextColor());
        for (int i = 0; i < entries.size(); i++) {
            BarEntry e = entries.get(i);
            float centre = content.left + (e.getX() - left) * unit;
            float top = zeroY - e.getY() * phaseY * yUnit;
            paint.setColor(set.getColor(i));
            canvas.drawRect(centre - unit * BAR_WIDTH / 2, Math.min(top, zeroY),
                    centre + unit * BAR_WIDTH / 2, Math.max(top, zeroY), paint);
            String label = set.getValueFormatter().getBarLabel(e);
            if (label != null && !label.isEmpty()) {
                canvas.drawText(label, centre, Math.min(top, zeroY) - textPaint.descent(), textPaint);
            }
        }
        if (xAxis.isEnabled()) {
            drawXAxis(canvas, left, unit);
        }
        canvas.restore();
    }

    private void drawXAxis(Canvas canvas, float left, float unit) {
        String sample = xAxis.getValueFormatter().getAxisLabel((float) Math.ceil(left), xAxis);
        // Labels sit on whole x steps, far enough apart not to overlap.
        int step = Math.max(1, (int) Math.ceil((textPaint.measureText(sample) + 8 * density) / unit));
        float first = (float) Math.ceil(left / step) * step;
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.LTGRAY);
        for (float x = first; x <= left + visibleWidth(); x += step) {
            float px = content.left + (x - left) * unit;
            if (xAxis.isDrawGridLinesEnabled()) {
                canvas.drawLine(px, content.top, px, content.bottom, paint);
            }
            if (xAxis.isDrawLabelsEnabled()) {
                canvas.drawText(xAxis.getValueFormatter().getAxisLabel(x, xAxis), px,
                        content.bottom + 4 * density + textPaint.getTextSize(), textPaint);
            }
        }
    }

    private void drawYAxis(Canvas canvas, AxisBase axis, float yMin, float yMax, float textX, Paint.Align align) {
        if (!axis.isEnabled()) {
            return;
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.LTGRAY);
        textPaint.setTextAlign(align);
        textPaint.setColor(axis.getTextColor());
        for (int i = 0; i <= Y_LABEL_COUNT; i++) {
            float value = yMin + (yMax - yMin) * i / Y_LABEL_COUNT;
            float y = content.bottom - content.height() * i / Y_LABEL_COUNT;
            if (axis.isDrawGridLinesEnabled()) {
                canvas.drawLine(content.left, y, content.right, y, paint);
            }
            if (axis.isDrawLabelsEnabled()) {
                canvas.drawText(axis.getValueFormatter().getAxisLabel(value, axis), textX,
                        y + textPaint.getTextSize() / 3, textPaint);
            }
        }
    }
}
