package com.ralviria.recordlib.service.hardware.ksyfilter;

/**
 * Base of the renderers: the overlay chain drawn over the picture and the choice of the filter
 * the camera picture is drawn with.
 */
public abstract class ImageFilterBase {
    protected DefaultFilterChain filterChain;
    /**
     * Set when the filter must be chosen again; the renderer does so on its next frame.
     */
    protected volatile boolean needsRebuild;
    private volatile KSYImageFilter beautyFilter;

    /**
     * The caller's filter replaces the built-in one from the next frame; null brings that back.
     */
    public void setBeautyFilter(KSYImageFilter filter) {
        beautyFilter = filter;
        needsRebuild = true;
    }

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
}
