/*
 * The order of use is: build with a config, set the streamer reference, call setDisplayPreview to
 * create the SurfaceTexture and schedule the camera, then start and stop for each push, pause and
 * resume around the lifecycle, and release at the end. Three threads meet here. The camera thread
 * sends throttled frames, the capture thread sends PCM through rtcVoice and putAudioData, and the
 * GL thread draws, while the main-looper handler measures the upload rate. Listener and counter
 * fields are volatile for that reason. While a call runs, each voice block is also copied to the
 * native RTC engine.
 */
package com.ralviria.recordlib.service.hardware;

import android.graphics.SurfaceTexture;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.ralviria.recordlib.service.core.KSYStreamer;
import com.ralviria.recordlib.service.core.KSYStreamerConfig;
import com.ralviria.recordlib.service.hardware.ksyfilter.KSYImageFilter;
import com.ralviria.recordlib.service.rtc.NativeRTC;
import com.ralviria.recordlib.service.rtc.RTCEngineEventListener;
import com.ralviria.recordlib.service.stats.StreamStatusEventHandler;
import com.ralviria.recordlib.service.streamer.BaseStreamer;
import com.ralviria.recordlib.service.streamer.FrameListener;
import com.ralviria.recordlib.service.streamer.OnPreviewFrameListener;
import com.ralviria.recordlib.service.streamer.StreamerCore;
import com.ralviria.recordlib.service.streamer.camera.CameraSharedData;
import com.ralviria.recordlib.service.streamer.preview.BaseSurfaceRenderer;
import com.ralviria.recordlib.service.util.CameraProxy;
import com.ralviria.recordlib.service.util.audio.OnAudioRawDataListener;
import com.ralviria.recordlib.service.util.audio.OnBgmMixerListener;
import com.ralviria.recordlib.service.util.audio.OnPipMixerListener;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import stub.engine.StreamEngine;

/**
 * The recorder behind KSYHardwareStreamer. The camera previews into the recorder's own
 * SurfaceTexture, which the preview view's GL thread draws through the beauty filter and the
 * overlays; camera frames, drawn through the same on the CPU, and the StreamerCore's processed
 * microphone PCM go to the streaming engine while it is connected. Status reaches StreamStatusEventHandler.
 */
public class HardwareRecorder extends BaseSurfaceRenderer implements RTCEngineEventListener,
        StreamerCore.AudioSink, StreamEngine.Listener, OnPreviewFrameListener,
        SurfaceTexture.OnFrameAvailableListener {

    private final StreamerCore audio;
    private final CameraProxy camera;
    /**
     * Created with the recorder and reused for every start and stop, with this object as its
     * listener.
     */
    private final StreamEngine engine = new StreamEngine(this);
    /**
     * Weak, so the recorder does not keep the streamer alive; it may be unset or cleared, which
     * setDisplayPreview checks.
     */
    private WeakReference<? extends BaseStreamer> streamerRef;
    private GLSurfaceView glView;
    /**
     * Assigned in setDisplayPreview before setRenderer, so onSurfaceCreated and onDrawFrame find
     * it set.
     */
    private SurfaceTexture surfaceTexture;
    private volatile boolean initDoneEnabled = true;
    private volatile OnPreviewFrameListener previewFrameListener;
    /**
     * Starts at the config's starting bitrate; setVideoBitrate changes it, and the next start
     * opens the engine with it.
     */
    private volatile int videoBitrate;
    private volatile long startTimeMs;
    /**
     * Pts of the last frame sent. start sets it to -1000, so a first frame at pts 0 shows a 1000
     * ms gap and passes.
     */
    private long lastFramePts;
    /**
     * Frames skipped by the rate check since the last start.
     */
    private volatile int droppedBeforeEngine;
    /**
     * Captured at start, so it stays the size the engine was opened with until the next start.
     */
    private int actualWidth;
    private int actualHeight;
    /**
     * Least time in ms between bandwidth measurements.
     */
    private volatile int logInterval = 5000;
    /**
     * Time and uploaded total at the last measurement; start resets both to the stream's
     * beginning.
     */
    private long bandwidthTime;
    private int bandwidthKBytes;
    /**
     * Last measured upload rate in kbit/s, 0 until the first interval has passed.
     */
    private volatile int estimatedBandwidth;
    /**
     * The caller's mixer, run after the voice is copied; when it is null the block passes through
     * unmixed.
     */
    private volatile OnPipMixerListener pipMixer;
    /** While a call runs, the voice goes to the RTC engine before the peer's audio is mixed in. */
    private volatile boolean callCapture;
    /**
     * The audio core's only pip mixer, installed in the constructor. setPipMixerListener swaps the
     * inner listener, so this wrapper stays in place.
     */
    private final OnPipMixerListener rtcVoice = new OnPipMixerListener() {
        @Override
        public short[] onPipMixer(short[] in, int len) {
            if (callCapture) {
                // Direct, so native code can read it in place. For example, len 1024 shorts gives
                // 2048 little-endian bytes, and the call gets that byte count and the ms since
                // start.
                ByteBuffer voice = ByteBuffer.allocateDirect(len * 2).order(ByteOrder.LITTLE_ENDIAN);
                voice.asShortBuffer().put(in, 0, len);
                NativeRTC.putVoiceData(voice, len * 2, (int) (System.currentTimeMillis() - startTimeMs));
            }
            // Read once, so a concurrent setPipMixerListener cannot change it between the check
            // and the call.
            OnPipMixerListener listener = pipMixer;
            return listener != null ? listener.onPipMixer(in, len) : in;
        }
    };

    /**
     * Message 1 comes from the capture thread after each block it sends; once per log interval
     * it measures the upload rate.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                estimateBandwidth();
            }
        }
    };

    public HardwareRecorder(KSYStreamerConfig config) throws IOException {
        initialize(config);
        videoBitrate = config.getInitAverageVideoBitrate();
        audio = new StreamerCore(config.getSampleAudioRateInHz());
        audio.setAudioSink(this);
        audio.setHandler(handler);
        audio.setPipMixerListener(rtcVoice);
        // The camera is only built here; startPreview opens it later.
        camera = new CameraProxy(config);
        camera.setOnPreviewFrameListener(this);
    }

    public void setStreamerReference(WeakReference<? extends BaseStreamer> streamer) {
        streamerRef = streamer;
    }

    public void updateConfig(KSYStreamerConfig config) {
        // Only the field changes. The next start reads the URL and frame rate from it, but the
        // audio core keeps the rate it was built with.
        this.config = config;
    }

    /**
     * Takes the config again for the next start (the URL may have changed).
     */
    public void prepare(KSYStreamerConfig config) throws IOException {
        updateConfig(config);
    }

    /**
     * The view draws the recorder's SurfaceTexture, which exists from here on; the camera opens
     * on the main thread's next turn, so the INIT_DONE it brings reaches the listeners the caller
     * adds after this call.
     */
    public void setDisplayPreview(GLSurfaceView view) {
        // Moved to the view's GL context and texture when its surface is created.
        surfaceTexture = new SurfaceTexture(0);
        // Each camera frame asks the view to render, since the view draws only on request.
        surfaceTexture.setOnFrameAvailableListener(this);
        glView = view;
        view.setEGLContextClientVersion(2);
        // Asks the view to keep its GL context across onPause, so pausing need not rebuild the
        // texture.
        view.setPreserveEGLContextOnPause(true);
        view.setRenderer(this);
        view.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        // When the streamer is unset or gone, its notice is skipped.
        BaseStreamer streamer = streamerRef != null ? streamerRef.get() : null;
        if (streamer != null) {
            streamer.onDummySurfaceCreated();
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                // INIT_DONE is sent only after the camera opened and previews into the texture; on
                // failure startPreview has already sent OPEN_CAMERA_FAIL.
                if (startPreview() && initDoneEnabled) {
                    StreamStatusEventHandler.getInstance().emitEvent(KSYStreamer.KSYVIDEO_INIT_DONE, 0, 0, null);
                }
            }
        });
    }

    /**
     * Used by setDisplayPreview and resume; returns false, after reporting, when either step
     * fails.
     */
    private boolean startPreview() {
        if (camera.open() && camera.startPreview(surfaceTexture)) {
            return true;
        }
        StreamStatusEventHandler.getInstance().emitEvent(KSYStreamer.KSYVIDEO_OPEN_CAMERA_FAIL, 0, 0, null);
        return false;
    }

    public void start() {
        // Each start resets timing, counters and the recorded size, so stats and timestamps cover
        // this push only.
        startTimeMs = System.currentTimeMillis();
        lastFramePts = -1000;
        droppedBeforeEngine = 0;
        bandwidthTime = startTimeMs;
        bandwidthKBytes = 0;
        estimatedBandwidth = 0;
        actualWidth = CameraSharedData.previewWidth;
        actualHeight = CameraSharedData.previewHeight;
        audio.setVideoPts(0);
        // Opened with the size just recorded and the current videoBitrate, and the audio starts
        // only after this open call.
        engine.open(config.getUrl(), audio.getSampleRate(), 1, actualWidth, actualHeight,
                config.getFrameRate(), videoBitrate);
        audio.start(startTimeMs);
    }

    public void stop() {
        audio.stop();
        engine.close();
    }

    /**
     * The camera is let go while paused; the stream goes on with sound only, so the sound is not
     * held against the last frame's time.
     */
    public void pause() {
        setPaused(true);
        camera.release();
        audio.setVideoPts(0);
        if (glView != null) {
            glView.onPause();
        }
    }

    public void resume() {
        // Without a prior pause this returns at once, so repeated resumes do not reopen the
        // camera.
        if (!isPaused()) {
            return;
        }
        setPaused(false);
        if (glView != null) {
            glView.onResume();
        }
        // Reopens into the same SurfaceTexture; INIT_DONE is not sent again.
        startPreview();
    }

    @Override
    public void release() {
        // The push stops first, then the camera, audio core and texture are released on this
        // thread. The base renderer's GL resources are freed on the GL thread, and only when a
        // view exists.
        stop();
        camera.release();
        audio.release();
        if (surfaceTexture != null) {
            surfaceTexture.release();
        }
        if (glView != null) {
            glView.queueEvent(new Runnable() {
                @Override
                public void run() {
                    HardwareRecorder.super.release();
                }
            });
        }
    }

    @Override
    public void onEvent(int what, int arg1, int arg2, String extra) {
        StreamStatusEventHandler.getInstance().emitEvent(what, arg1, arg2, extra);
    }

    @Override
    public void putAudioData(short[] data, int len, long timestamp) {
        engine.putAudio(data, len, timestamp);
    }

    /**
     * Camera frames at most at the config's frame rate go to the engine, as drawFrame draws them.
     */
    @Override
    public void onPreviewFrame(byte[] data, int width, int height) {
        OnPreviewFrameListener listener = previewFrameListener;
        if (listener != null) {
            listener.onPreviewFrame(data, width, height);
        }
        // The listener sees every frame, while the spacing and drop count apply only to frames
        // bound for a connected engine.
        if (!engine.isConnected()) {
            return;
        }
        long pts = System.currentTimeMillis() - startTimeMs;
        // At 15 fps the gap is 1000 / 15 = 66 ms: after a frame at pts 0, one at 40 is dropped and
        // one at 70 passes. Math.max turns a 0 rate into 1 fps instead of a division by zero.
        if (pts - lastFramePts < 1000 / Math.max(config.getFrameRate(), 1)) {
            droppedBeforeEngine++;
            return;
        }
        lastFramePts = pts;
        engine.putVideo(drawFrame(data, width, height), width, height, pts);
        // Only frames that are sent move the audio core's video time.
        audio.setVideoPts(pts);
    }

    private void estimateBandwidth() {
        long now = System.currentTimeMillis();
        // Runs on the main looper after each audio block, and measures only while connected and
        // once logInterval ms have passed.
        if (engine.isConnected() && now - bandwidthTime >= logInterval) {
            int kBytes = engine.getUploadedKBytes();
            // For example, 600 more kB over 5000 ms gives 600 * 8000 / 5000 = 960 kbit/s; the
            // 8000L keeps the product in long arithmetic.
            estimatedBandwidth = (int) ((kBytes - bandwidthKBytes) * 8000L / (now - bandwidthTime));
            bandwidthKBytes = kBytes;
            bandwidthTime = now;
        }
    }

    @Override
    public void onFrameAvailable(SurfaceTexture st) {
        if (glView != null) {
            glView.requestRender();
        }
    }

    @Override
    public void onSurfaceCreated(GL10 unused, EGLConfig eglConfig) {
        // After the base has created inputTextureId, the SurfaceTexture is moved onto it in this
        // context, so camera frames land in the texture the filter reads.
        super.onSurfaceCreated(unused, eglConfig);
        surfaceTexture.detachFromGLContext();
        surfaceTexture.attachToGLContext(inputTextureId);
    }

    @Override
    public void onDrawFrame(GL10 unused) {
        super.onDrawFrame(unused);
        // updateTexImage must run on this GL thread with the context current; it latches the
        // newest camera frame before drawing.
        surfaceTexture.updateTexImage();
        surfaceTexture.getTransformMatrix(transformMatrix);
        // Draws outputTextureId once the base reports ready, and otherwise draws straight from the
        // camera's input texture.
        imageFilter.draw(isReady() ? outputTextureId : inputTextureId,
                transformHelper.transform(transformMatrix));
        filterChain.draw();
    }

    /**
     * The built-in filter is chosen by the beauty level.
     */
    @Override
    protected KSYImageFilter getNewFilter(KSYImageFilter current, int type) {
        return super.getNewFilter(current, beautyLevel);
    }

    public void setFrameListener(FrameListener listener) {
        setListener(listener);
    }

    public void setPreviewFrameListener(OnPreviewFrameListener listener) {
        previewFrameListener = listener;
    }

    public void setInitDoneCallbackEnabled(boolean enabled) {
        initDoneEnabled = enabled;
    }

    public void setAudioRawDataListener(OnAudioRawDataListener listener) {
        audio.setAudioRawDataListener(listener);
    }

    public void setBgmMixerListener(OnBgmMixerListener listener) {
        audio.setBgmMixerListener(listener);
    }

    public void setPipMixerListener(OnPipMixerListener listener) {
        // Not passed to the audio core: rtcVoice stays installed and calls this listener after
        // copying the voice.
        pipMixer = listener;
    }

    public void setMuteAudio(boolean mute) {
        audio.setMuteAudio(mute);
    }

    public void setEarMirror(boolean enable) {
        audio.setEarMirror(enable);
    }

    public void setAudioEffectEnabled(boolean enable) {
        audio.setAudioEffectEnabled(enable);
    }

    public void setReverbEnabled(boolean enable) {
        audio.setReverbEnabled(enable);
    }

    public void setReverbLevel(int level) {
        audio.setReverbLevel(level);
    }

    public void setPitch(float pitch) {
        audio.setPitch(pitch);
    }

    public void setSpeed(float speed) {
        audio.setSpeed(speed);
    }

    public void setTempo(float tempo) {
        audio.setTempo(tempo);
    }

    public void setVoiceVolume(float volume) {
        audio.setVoiceVolume(volume);
    }

    public void setCameraMirror(boolean mirror) {
        setMirrored(mirror);
    }

    public void switchCamera() {
        camera.switchCamera();
    }

    public boolean toggleTorch(boolean on) {
        return camera.toggleTorch(on);
    }

    public boolean isTorchSupported() {
        return camera.isTorchSupported();
    }

    public CameraProxy getCameraProxy() {
        return camera;
    }

    public void setVideoBitrate(int kbps) {
        // Kept for the next start and also given to the engine for the current one.
        videoBitrate = kbps;
        engine.setVideoBitrate(kbps);
    }

    public int getAudioSampleSize() {
        return audio.getBufferSize();
    }

    public int getAudioSampleRate() {
        return audio.getSampleRate();
    }

    /**
     * The player's video is drawn from its raw frames (onVideoRawDataAvailable), not from a
     * texture of the player's.
     */
    public void onVideoTextureAvailable(SurfaceTexture surfaceTexture, int texId, int width, int height) {
    }

    public void setLogInterval(int ms) {
        logInterval = ms;
    }

    public void setStreamerConnected(boolean connected) {
    }

    public void setRtcMode(int mode) {
        // Any nonzero mode turns on copying the voice to the RTC engine, and 0 turns it off.
        callCapture = mode != 0;
    }

    public void stopCallCapture() {
        callCapture = false;
    }

    @Override
    public void onRegister(int code) {
    }

    @Override
    public void onIncomingCall(String peer) {
    }

    @Override
    public void onCallStart(int code) {
        // An answered call too; a call that failed ends the RTC mode.
        setRtcMode(code == 200 ? 1 : 0);
    }

    @Override
    public void onCallStop(int code) {
        stopCallCapture();
    }

    @Override
    public void onAuthFailed() {
    }

    @Override
    public void onUnregister(int code) {
    }

    @Override
    public void onDataChannelConnectChange(int status) {
    }

    @Override
    public void onServiceError() {
    }

    public int getDroppedFrameCount() {
        // The sum of both counts below; for example, 3 dropped by the engine and 12 over the frame
        // rate give 15.
        return getDroppedFrameCountAM() + getDroppedFrameCountBM();
    }

    /**
     * Frames the engine dropped (over the bitrate budget or while busy).
     */
    public int getDroppedFrameCountAM() {
        return engine.getDroppedFrameCount();
    }

    /**
     * Frames dropped before the engine, over the frame rate.
     */
    public int getDroppedFrameCountBM() {
        return droppedBeforeEngine;
    }

    public long getCurrentUnixTime() {
        return System.currentTimeMillis() / 1000;
    }

    public String getRtmpHostIP() {
        return engine.getRtmpHostIP();
    }

    public int getDnsParseTime() {
        return engine.getDnsParseTime();
    }

    public int getConnectTime() {
        return engine.getConnectTime();
    }

    public float getCurrentBitrate() {
        return engine.getCurrentBitrate();
    }

    public long getEncodedFrames() {
        return engine.getEncodedFrames();
    }

    public int getActualWidth() {
        return actualWidth;
    }

    public int getActualHeight() {
        return actualHeight;
    }

    public int getEstimateBandWidth() {
        // Returns the last measurement from estimateBandwidth rather than asking the engine.
        return estimatedBandwidth;
    }

    public int getUploadedKBytes() {
        return engine.getUploadedKBytes();
    }
}
