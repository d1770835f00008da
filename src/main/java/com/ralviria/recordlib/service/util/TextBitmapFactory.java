/*
 * Measures the text with an anti-aliased Paint and sizes an ARGB_8888 bitmap to the rounded-up
 * text width and the ascent-to-descent height.
 */
package com.ralviria.recordlib.service.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * Draws a line of text into a transparent bitmap just large enough for it.
 */
public class TextBitmapFactory {

    public static Bitmap createTextBitmap(String text, int color, float size) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setTextSize(size);
        Paint.FontMetricsInt metrics = paint.getFontMetricsInt();
        Bitmap bitmap = Bitmap.createBitmap((int) Math.ceil(paint.measureText(text)),
                metrics.descent - metrics.ascent, Bitmap.Config.ARGB_8888);
        // Ascent is negative, so a baseline at -ascent puts the tops of the glyphs at row 0.
        new Canvas(bitmap).drawText(text, 0, -metrics.ascent, paint);
        return bitmap;
    }
}
