/*
 * Draws one rectangle over its bounds with a paint whose BitmapShader tiles the source bitmap.
 * Alpha and colour filter changes go to that paint and trigger a redraw.
 */
package com.fenvalix.ddc.ui;

import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/**
 * Fills its bounds with the source bitmap drawable repeated (or stretched at the edges, by the
 * tile mode) at its own size.
 */
public class TileDrawable extends Drawable {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public TileDrawable(Drawable drawable, Shader.TileMode tileMode) {
        // The cast requires a BitmapDrawable, and the same tile mode applies on both axes.
        paint.setShader(new BitmapShader(((BitmapDrawable) drawable).getBitmap(), tileMode, tileMode));
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawRect(getBounds(), paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Always reported as translucent, whatever the bitmap's pixels are.
        return PixelFormat.TRANSLUCENT;
    }
}
