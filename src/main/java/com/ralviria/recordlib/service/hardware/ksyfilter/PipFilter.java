package com.ralviria.recordlib.service.hardware.ksyfilter;

/**
 * The picture-in-picture overlay, whose rectangle can also be moved one value at a time.
 */
public class PipFilter extends FilterStage {

    public synchronized void setTopLeftX(float x) {
        left = x;
    }

    public synchronized void setTopLeftY(float y) {
        top = y;
    }

    public synchronized void setWidth(float w) {
        width = w;
    }

    public synchronized void setHeight(float h) {
        height = h;
    }
}
