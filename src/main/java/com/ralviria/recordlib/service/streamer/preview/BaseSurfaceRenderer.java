/*
 * Base GLSurfaceView renderer for camera preview. When the surface is created it sets up the GL
 * helpers, builds the image filter and creates the input texture. On a size change it records the
 * surface size in CameraSharedData and resizes the filter. On each frame it clears, rebuilds the
 * filter when needed and lets the frame listener produce an output texture. Subclasses supply the
 * texture source and draw after calling the base onDrawFrame. initialize must run before
 * onSurfaceCreated, which uses transformHelper.
 */
package com.ralviria.recordlib.service.streamer.preview;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.Log;

import com.ralviria.recordlib.service.core.KSYStreamerConfig;
import com.ralviria.recordlib.service.hardware.ksyfilter.CameraFilter;
import com.ralviria.recordlib.service.hardware.ksyfilter.DefaultFilterChain;
import com.ralviria.recordlib.service.hardware.ksyfilter.FilterStage;
import com.ralviria.recordlib.service.hardware.ksyfilter.ImageFilterBase;
import com.ralviria.recordlib.service.hardware.ksyfilter.KSYImageFilter;
import com.ralviria.recordlib.service.hardware.ksyfilter.PipFilter;
import com.ralviria.recordlib.service.hardware.filter.GLFilterUtils;
import com.ralviria.recordlib.service.hardware.transform.TransformHelper;
import com.ralviria.recordlib.service.streamer.FrameListener;
import com.ralviria.recordlib.service.streamer.camera.CameraSharedData;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public abstract class BaseSurfaceRenderer extends ImageFilterBase implements GLSurfaceView.Renderer {
    /**
     * Texture id returned by the listener's onDrawFrame; -10 means none has been returned for the
     * current context.
     */
    public int outputTextureId;

    protected CameraFilter cameraFilter;
    protected int targetWidth;
    protected int targetHeight;
    protected int inputTextureId;
    protected FrameListener listener;
    protected FilterStage rightFilter;
    protected FilterStage leftFilter;
    protected PipFilter pipFilter;
    protected final float[] transformMatrix;

    protected TransformHelper transformHelper;

    protected volatile boolean paused;
    protected volatile boolean mirrored;

    protected boolean initialized;
    protected KSYImageFilter imageFilter;
    protected KSYStreamerConfig config;

    protected int frameCount;
    protected volatile boolean flipped;

    public BaseSurfaceRenderer() {
        transformMatrix = new float[16];
        outputTextureId = -10;
        this.filterChain = new DefaultFilterChain();
    }

    protected void initialize(KSYStreamerConfig config) {
        // Stays -1 until onSurfaceCreated creates the real texture.
        this.inputTextureId = -1;
        this.config = config;
        this.targetWidth = CameraSharedData.targetWidth;
        this.targetHeight = CameraSharedData.targetHeight;
        this.initialized = false;
        this.transformHelper = new TransformHelper();
    }

    public void setListener(FrameListener listener) {
        this.listener = listener;
    }

    public void setPaused(boolean on) {
        paused = on;
    }

    /**
     * True when a listener exists and its output id differs from the input id; subclasses then
     * draw outputTextureId instead of the raw input.
     */
    public boolean isReady() {
        return (listener != null && this.inputTextureId != this.outputTextureId);
    }

    /**
     * imageFilter and filterChain are released but keep their references; the other four stages
     * are also set to null.
     */
    public void release(){
        if (imageFilter != null) {
            imageFilter.release();
        }
        if (filterChain != null) {
            filterChain.release();
        }
        if (cameraFilter != null) {
            cameraFilter.release();
            cameraFilter = null;
        }
        if (pipFilter != null) {
            pipFilter.release();
            pipFilter = null;
        }


        if (leftFilter != null) {
            leftFilter.release();
            leftFilter = null;
        }
        if (rightFilter != null) {
            rightFilter.release();
            rightFilter = null;
        }
    }

    public void setMirrored(boolean on) {
        mirrored = on;
    }

    public CameraFilter getCameraFilter() {
        return cameraFilter;
    }

    public void setFlipped(boolean isFlipped){
        this.flipped = isFlipped;
    }
    public PipFilter getPipFilter() {
        return pipFilter;
    }

    public boolean isPaused() {
        return paused;
    }

    public boolean isMirrored() {
        return mirrored;
    }

    public boolean isFlipped() {
        return flipped;
    }

    @Override
    public void onDrawFrame(GL10 unused) {
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

        // A rebuilt filter gets the current display size, since onSurfaceChanged only resizes a
        // filter that already exists.
        if (this.needsRebuild || imageFilter == null) {
            imageFilter = getNewFilter(imageFilter, 0);
            imageFilter.setOutputSize(CameraSharedData.displayWidth, CameraSharedData.displayHeight);
        }

        // Counts frames since the last onSurfaceCreated, which resets it to 0.
        this.frameCount++;


        if (this.listener != null) {
            // The listener gets the raw input texture and the display size and returns the texture
            // that subclasses draw when isReady holds.
            outputTextureId = this.listener.onDrawFrame(inputTextureId, CameraSharedData.displayWidth, CameraSharedData.displayHeight);
        }

    }

    @Override
    public void onSurfaceChanged(GL10 unused, int width, int height) {
        Log.d("BaseSurfaceRenderer", "onSurfaceChanged " + width + "x" + height);
        GLES20.glViewport(0, 0, width, height);
        // Stored before the listener and filter are told, so both see the new size through
        // CameraSharedData.
        CameraSharedData.displayHeight = height;
        CameraSharedData.displayWidth = width;
        if (listener != null) {
            listener.onSizeChanged(width, height);
        }
        if (imageFilter != null) {
            imageFilter.setOutputSize(CameraSharedData.displayWidth, CameraSharedData.displayHeight);
        }
    }

    @Override
    public void onSurfaceCreated(GL10 unused, EGLConfig config) {
        // Runs on the GL thread with a fresh context, so the GL helpers, filter and input texture
        // are all created anew and the old input id is overwritten.
        GLFilterUtils.init();
        transformHelper.init();

        imageFilter = getNewFilter(imageFilter, 0);
        inputTextureId = TextureUtils.createTexture();
        frameCount = 0;
        // Reset because a texture id from the previous context is no longer valid.
        outputTextureId = -10;
        
        if (listener != null) {
            // The listener is first sized to the camera preview, not the surface; onSurfaceChanged
            // later reports the surface size.
            listener.onSizeChanged(CameraSharedData.previewWidth, CameraSharedData.previewHeight);
        }
        if (filterChain != null) {
            filterChain.init();
        }

    }

}
