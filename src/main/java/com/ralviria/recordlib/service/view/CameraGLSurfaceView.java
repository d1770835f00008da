/*
 * A GLSurfaceView whose two constructors, one for code and one for XML layouts, pass straight to
 * the superclass; setClient only stores the streamer in a field.
 */
package com.ralviria.recordlib.service.view;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

import com.ralviria.recordlib.service.core.KSYStreamerApi;

/**
 * The camera preview view; KSYStreamer.setDisplayPreview gives it the streamer that controls it.
 */
public class CameraGLSurfaceView extends GLSurfaceView {
    private KSYStreamerApi client;

    public CameraGLSurfaceView(Context context) {
        super(context);
    }

    public CameraGLSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setClient(KSYStreamerApi client) {
        this.client = client;
    }
}
