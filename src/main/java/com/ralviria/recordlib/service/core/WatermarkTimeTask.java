/*
 * TimerTask that, while the time watermark is enabled, draws the current local date and time as
 * 32-point text into a bitmap. On each tick it gives that bitmap to the streamer using the stored
 * position, width and alpha.
 */
package com.ralviria.recordlib.service.core;

import android.graphics.Bitmap;

import com.ralviria.recordlib.service.util.TextBitmapFactory;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimerTask;

class WatermarkTimeTask extends TimerTask {

    final KSYStreamer streamer;

    WatermarkTimeTask(KSYStreamer streamer) {
        super();
        this.streamer = streamer;
    }

    @Override
    public void run() {
        if (streamer.mWmiTimeEnable) {
            String str = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());
            Bitmap bitmap = TextBitmapFactory.createTextBitmap(str, streamer.mWmiTimeFontColor, 32.0f);
            streamer.ksyStreamer.setWaterMarkTime(bitmap, streamer.mWmiTimeX, streamer.mWmiTimeY, streamer.mWmiTimeW, streamer.mWmiTimeAlpha);
            // The bitmap is recycled as soon as setWaterMarkTime returns, so that call must have
            // finished using its pixels by then.
            bitmap.recycle();
        }
    }
}
