/*
 * Checks that TextBitmapFactory.createTextBitmap sizes its bitmap to the drawn text by comparing
 * it with a Paint set to the same 32-pixel text size.
 */
package com.ralviria.recordlib.service.util;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TextBitmapFactoryTest {
    @Test
    public void textBitmapIsSizedToItsText() {
        Paint paint = new Paint();
        paint.setTextSize(32f);
        Paint.FontMetricsInt fm = paint.getFontMetricsInt();
        String text = "2024-01-01 12:00:00";
        Bitmap bmp = TextBitmapFactory.createTextBitmap(text, Color.WHITE, 32f);
        // The width must be the measured text width rounded up, so a fractional advance still
        // fits, and the height must be descent minus ascent, which is the full line height because
        // ascent is negative.
        assertEquals((int) Math.ceil(paint.measureText(text)), bmp.getWidth());
        assertEquals(fm.descent - fm.ascent, bmp.getHeight());
        // A shorter string must give a narrower bitmap, so the width follows the text rather than
        // staying fixed.
        assertTrue(TextBitmapFactory.createTextBitmap("12:00", Color.WHITE, 32f).getWidth() < bmp.getWidth());
    }
}
