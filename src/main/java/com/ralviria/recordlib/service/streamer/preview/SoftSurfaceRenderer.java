/*
 * Preview renderer that takes camera frames through a SurfaceTexture bound to the base class's
 * input texture. onSurfaceCreated on the GL thread creates the texture id, then has the
 * SurfaceTexture created or re-attached through RenderHandler. A first creation runs on the
 * SurfaceRender thread and notifies the client. Each frame-available callback is posted to that
 * thread, which asks glView to render, and onDrawFrame then latches the frame with updateTexImage
 * and draws it through imageFilter and the filter chain. setGlView must be called before frames
 * arrive, and release stops the thread and frees the SurfaceTexture.
 */
package com.ralviria.recordlib.service.streamer.preview;

import android.annotation.TargetApi;
import android.graphics.SurfaceTexture;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.ralviria.recordlib.service.core.KSYStreamer;
import com.ralviria.recordlib.service.core.RecordClient;
import com.ralviria.recordlib.service.stats.StreamStatusEventHandler;

import java.io.IOException;
import java.lang.ref.WeakReference;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Camera frames arrive on a SurfaceTexture. Frame events and the first creation are passed to a
 * separate HandlerThread, which then asks glView to render.
 */
public class SoftSurfaceRenderer extends BaseSurfaceRenderer implements SurfaceTexture.OnFrameAvailableListener {

    private SurfaceTexture surfaceTexture;
    private GLSurfaceView glView;
    private RecordClient client;
    /**
     * Set only when a new SurfaceTexture is created; frames arriving earlier are dropped in
     * onFrameReady.
     */
    private boolean surfaceReady = false;

    /**
     * Started in the constructor so the handler can be built on its looper straight away.
     */
    private HandlerThread renderThread = new HandlerThread("SurfaceRender");
    private RenderHandler handler;

    public SoftSurfaceRenderer(RecordClient client) {
        super();
        super.initialize(client.getConfig());
        this.client = client;

        renderThread.start();
        handler = new RenderHandler(this, renderThread.getLooper());
    }



    private static class RenderHandler extends Handler {
        /**
         * Weak, so a queued message does not keep the renderer alive; messages that arrive after
         * it is collected are only logged.
         */
        private WeakReference<SoftSurfaceRenderer> ownerRef;

        public RenderHandler(SoftSurfaceRenderer renderer, Looper looper) {
            super(looper);
            ownerRef = new WeakReference<>(renderer);
        }
        @Override
        public void handleMessage(Message message) {
            int what = message.what;
            Object obj = message.obj;
            SoftSurfaceRenderer renderer = ownerRef.get();
            if(renderer == null) {
                Log.w("SoftSurfaceRenderer", "EncoderHandler.handleMessage: encoder is null");
            }else {
                try {
                    if (false) {
                        throw (IOException) null;
                    }
                    // Only the two MSG_ codes are handled; any other value throws.
                    switch(what) {
                        case 0:
                        case 1:
                        default:
                            throw new RuntimeException("Unexpected msg what=" + what);
                        case MSG_FRAME_AVAILABLE:
                            // Runs on the SurfaceRender thread, while the drawing itself happens
                            // on the GL thread after requestRender.
                            renderer.onFrameReady((SurfaceTexture)obj);
                            break;
                        case MSG_SURFACE_CREATED:
                            try {
                                // Failures here are printed and reported as a render exception,
                                // and the handler thread keeps running.
                                renderer.createSurfaceTexture();
                            } catch (RuntimeException ex) {
                                ex.printStackTrace();
                                StreamStatusEventHandler.getInstance().emitEvent(KSYStreamer.KSYVIDEO_RENDER_EXCEPTION, 0, 0, null);
                            }
                    }
                } catch (IOException ex) {
                    Log.e("SoftSurfaceRenderer", "Unable to reset! Could be trouble creating MediaCodec encoder");
                    ex.printStackTrace();
                }
            }
        }
    }

    private void onFrameReady(SurfaceTexture st){
        if(!surfaceReady){
            Log.i("SoftSurfaceRenderer", "Ignoring available frame, not ready");
            return;
        }

        // A mismatch is only logged, and the render is still requested.
        if(!st.equals(surfaceTexture)){
            Log.w("SoftSurfaceRenderer", "SurfaceTexture from OnFrameAvailable does not match saved SurfaceTexture!");
        }
        glView.requestRender();
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void createSurfaceTexture(){
        // On a later surface creation the existing SurfaceTexture keeps its listener and moves to
        // the new texture id, and the client is not notified again.
        if(surfaceTexture!=null){
            // reuse the existing SurfaceTexture with the current GL context, on the GL thread
            surfaceTexture.detachFromGLContext();
            surfaceTexture.attachToGLContext(inputTextureId);
            Log.i("SoftSurfaceRenderer", " SurfaceTexture created. pre mSurfaceTexture!=null");
            return;
        }
        // Bound to the inputTextureId that onSurfaceCreated has just created.
        surfaceTexture = new SurfaceTexture(inputTextureId);
        Log.i("SoftSurfaceRenderer", " SurfaceTexture created. pre setOnFrameAvailableListener");
        surfaceTexture.setOnFrameAvailableListener(this);
        // surfaceReady is set before the client is notified, so frames that arrive once the client
        // reacts are passed on.
        surfaceReady = true;
        client.onSurfaceTextureReady();
    }

    public SurfaceTexture getSurfaceTexture(){
        return surfaceTexture;
    }

    public SoftSurfaceRenderer setGlView(GLSurfaceView view) {
        glView = view;
        return this;
    }
    @Override
    public void release() {
        super.release();

        // Pending messages are dropped before the SurfaceTexture is freed, so no queued frame or
        // creation message is handled afterwards.
        renderThread.quit();
        handler.removeCallbacksAndMessages(null);

        // Assumes createSurfaceTexture has run; any pending frame is latched before the texture is
        // released.
        surfaceTexture.updateTexImage();
        surfaceTexture.release();
        surfaceTexture = null;

        Log.i("SoftSurfaceRenderer", "release... complete.");
        if (this.listener != null) {
            listener.onRelease();
        }
    }

    @Override
    public void onDrawFrame(GL10 unused) {
        super.onDrawFrame(unused);
        // Read once into a local, so the null check and the calls below use the same object.
        SurfaceTexture st = surfaceTexture;
        try {
            if (st != null) {
                st.updateTexImage();
                st.getTransformMatrix(transformMatrix);
                // When the listener has produced its own texture, that one is drawn; otherwise the
                // raw camera texture is drawn with the same transform.
                if(this.isReady()) {
                    imageFilter.draw(outputTextureId, transformHelper.transform(transformMatrix));
                } else {
                    imageFilter.draw(inputTextureId, transformHelper.transform(transformMatrix));
                }

                if (filterChain != null) {
                    filterChain.draw();
                }
            }
        }catch (Exception ex){
            Log.e("SoftSurfaceRenderer","updateTexImage failed", ex);
        }
    }

    @Override
    public void onFrameAvailable(SurfaceTexture st) {
        // The message carries the reporting SurfaceTexture so onFrameReady can compare it with the
        // saved one.
        handler.sendMessage(handler.obtainMessage(MSG_FRAME_AVAILABLE, st));
    }

    @Override
    public void onSurfaceCreated(GL10 unused, EGLConfig config) {
        // super creates inputTextureId first, so the texture creation next binds to the new id.
        super.onSurfaceCreated(unused, config);
        Message msg = handler.obtainMessage(MSG_SURFACE_CREATED);
        if (surfaceTexture != null) {
            // A re-attach needs the new GL context, which is current on this thread only.
            handler.dispatchMessage(msg);
        } else {
            // A first creation is queued, so onSurfaceCreated returns before the SurfaceTexture
            // exists.
            handler.sendMessage(msg);
        }

        // For a first creation the listener can be told before createSurfaceTexture has run on the
        // other thread.
        if (listener != null) {
            listener.onSurfaceCreated();
        }
    }

    private static final int MSG_FRAME_AVAILABLE = 2;
    private static final int MSG_SURFACE_CREATED = 3;
}
