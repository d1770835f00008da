package com.ralviria.recordlib.service.hardware.ksyfilter;

import android.graphics.Bitmap;
import android.opengl.GLES20;

/**
 * The overlays drawn over the picture, bottom to top: the shown bitmap (whole output), the
 * picture-in-picture bitmap, the logo and the time watermark. Setters run on any thread; init,
 * draw and release on the GL thread.
 */
public class DefaultFilterChain {
    private final FilterStage picture = new FilterStage();
    private final PipFilter pip = new PipFilter();
    private final FilterStage logo = new FilterStage();
    private final FilterStage time = new FilterStage();
    private final FilterStage[] stages = {picture, pip, logo, time};

    public void init() {
        for (FilterStage stage : stages) {
            stage.init();
        }
    }

    public void draw() {
        GLES20.glEnable(GLES20.GL_BLEND);
        // Bitmaps are uploaded with premultiplied alpha.
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        for (FilterStage stage : stages) {
            stage.draw();
        }
        GLES20.glDisable(GLES20.GL_BLEND);
    }

    /**
     * What draw does, on the CPU, for the pushed stream: each shown overlay, bottom to top,
     * blended into an NV21 frame.
     */
    public void draw(byte[] nv21, int width, int height) {
        for (FilterStage stage : stages) {
            stage.draw(nv21, width, height);
        }
    }

    public void release() {
        for (FilterStage stage : stages) {
            stage.release();
        }
    }

    /**
     * A null bitmap removes the logo.
     */
    public void setWaterMarkLogo(Bitmap bitmap, float x, float y, float w, float h, float alpha) {
        logo.set(bitmap, x, y, w, h, alpha);
    }

    /**
     * The height follows the bitmap's aspect; a null bitmap removes the time.
     */
    public void setWaterMarkTime(Bitmap bitmap, float x, float y, float w, float alpha) {
        time.set(bitmap, x, y, w, 0f, alpha);
    }

    public void showBitmap(Bitmap bitmap) {
        picture.set(bitmap, 0f, 0f, 1f, 1f, 1f);
    }

    public void hideBitmap() {
        picture.setBitmap(null);
    }

    /**
     * The recorder shows and hides the PIP bitmap with set / setBitmap(null) and moves it with
     * the setters of PipFilter.
     */
    public PipFilter getPipFilter() {
        return pip;
    }
}
