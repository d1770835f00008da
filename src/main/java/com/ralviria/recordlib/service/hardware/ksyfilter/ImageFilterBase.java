package com.ralviria.recordlib.service.hardware.ksyfilter;

import android.graphics.Bitmap;

import com.ksyun.media.player.IMediaPlayer;
import com.ksyun.media.player.KSYMediaPlayer;
import com.ralviria.recordlib.service.streamer.camera.CameraSharedData;

import java.nio.ByteBuffer;

/**
 * Base of the renderers: the overlay chain drawn over the picture and the choice of the filter
 * the camera picture is drawn with. The GL thread draws them for the preview; drawFrame applies
 * the same to each camera frame the recorders push.
 */
public abstract class ImageFilterBase implements KSYMediaPlayer.OnVideoRawDataListener {
    protected DefaultFilterChain filterChain;
    /**
     * Set when the filter must be chosen again; the renderer does so on its next frame.
     */
    protected volatile boolean needsRebuild;
    /**
     * The built-in filter's type: 0 shows the camera as it is.
     */
    protected volatile int beautyLevel;
    private volatile KSYImageFilter beautyFilter;
    /**
     * The filter of the pushed frames; null until the next frame chooses it.
     */
    private volatile KSYImageFilter frameFilter;

    /**
     * The caller's filter replaces the built-in one from the next frame; null brings that back.
     */
    public void setBeautyFilter(KSYImageFilter filter) {
        beautyFilter = filter;
        needsRebuild = true;
        frameFilter = null;
    }

    public void setBeautyFilter(KSYImageFilter filter, int level) {
        beautyLevel = level;
        setBeautyFilter(filter);
    }

    public void setBeautyLevel(int level) {
        beautyLevel = level;
        needsRebuild = true;
        frameFilter = null;
    }

    public abstract boolean isMirrored();

    /**
     * GL thread. Releases the current filter (its program goes with the old choice or GL
     * context) and returns the caller's filter, or else a CameraFilter of the type.
     */
    protected KSYImageFilter getNewFilter(KSYImageFilter current, int type) {
        needsRebuild = false;
        if (current != null) {
            current.release();
        }
        KSYImageFilter filter = beautyFilter;
        return filter != null ? filter : new CameraFilter(type);
    }

    /**
     * Camera thread: the frame as it is pushed, a new one. It is mirrored when the front camera's
     * mirror is on, then drawn through the filter (the caller's, or the built-in one of the beauty
     * level) and the shown overlays, as the preview draws them.
     */
    public byte[] drawFrame(byte[] nv21, int width, int height) {
        byte[] frame = isMirrored() && CameraSharedData.isFrontCamera ? mirror(nv21, width, height) : nv21.clone();
        KSYImageFilter filter = frameFilter;
        if (filter == null) {
            filter = beautyFilter != null ? beautyFilter : new CameraFilter(beautyLevel);
            frameFilter = filter;
        }
        filter.draw(frame, width, height);
        filterChain.draw(frame, width, height);
        return frame;
    }

    private static byte[] mirror(byte[] nv21, int w, int h) {
        byte[] out = new byte[w * h * 3 / 2];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                out[y * w + x] = nv21[y * w + w - 1 - x];
            }
        }
        // VU pairs stay in order.
        for (int row = w * h; row < out.length; row += w) {
            for (int x = 0; x < w; x += 2) {
                out[row + x] = nv21[row + w - 2 - x];
                out[row + x + 1] = nv21[row + w - 1 - x];
            }
        }
        return out;
    }

    // The overlays copy the bitmaps they are given.
    public void setWaterMarkLogo(Bitmap bitmap, float x, float y, float w, float h, float alpha) {
        filterChain.setWaterMarkLogo(bitmap, x, y, w, h, alpha);
    }

    public void setWaterMarkTime(Bitmap bitmap, float x, float y, float w, float alpha) {
        filterChain.setWaterMarkTime(bitmap, x, y, w, alpha);
    }

    public void showBitmap(Bitmap bitmap) {
        filterChain.showBitmap(bitmap);
    }

    public void hideBitmap() {
        filterChain.hideBitmap();
    }

    public void showPipBitmap(Bitmap bitmap, float x, float y, float w, float h) {
        filterChain.getPipFilter().set(bitmap, x, y, w, h, 1f);
    }

    public void hidePipBitmap() {
        filterChain.getPipFilter().setBitmap(null);
    }

    public void setPipTopLeftX(float x) {
        filterChain.getPipFilter().setTopLeftX(x);
    }

    public void setPipTopLeftY(float y) {
        filterChain.getPipFilter().setTopLeftY(y);
    }

    public void setPipWidth(float w) {
        filterChain.getPipFilter().setWidth(w);
    }

    public void setPipHeight(float h) {
        filterChain.getPipFilter().setHeight(h);
    }

    /**
     * A player video frame (RV32) becomes the picture-in-picture bitmap; the buffer goes back to
     * the player.
     */
    @Override
    public void onVideoRawDataAvailable(IMediaPlayer mp, byte[] buf, int size, int width, int height,
                                        int format, long pts) {
        Bitmap frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        frame.copyPixelsFromBuffer(ByteBuffer.wrap(buf, 0, size));
        filterChain.getPipFilter().setBitmap(frame);
        frame.recycle();
        ((KSYMediaPlayer) mp).addVideoRawBuffer(buf);
    }

    public void stopPlayer() {
        filterChain.getPipFilter().setBitmap(null);
    }
}
