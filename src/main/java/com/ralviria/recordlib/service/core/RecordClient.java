/*
 * setConfig must run first, because it creates the renderer, engine wrapper and audio core that
 * nearly every other method uses. setDisplayPreview comes next and schedules the camera, then
 * startStream. Each camera frame stamps the video time into the audio core and goes to the engine
 * only while it is connected. Processed audio blocks come back through putAudioData. Start and
 * stop requests become messages on a dedicated HandlerThread, and pause, resume, restart and
 * shutdown become tasks on a single-thread executor, so each kind runs in the order it was asked
 * for.
 */
package com.ralviria.recordlib.service.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.ralviria.recordlib.service.hardware.ksyfilter.KSYImageFilter;
import com.ralviria.recordlib.service.rtc.RTCEngineEventListener;
import com.ralviria.recordlib.service.stats.StreamStatusEventHandler;
import com.ralviria.recordlib.service.streamer.OnPreviewFrameListener;
import com.ralviria.recordlib.service.streamer.StreamerCore;
import com.ralviria.recordlib.service.streamer.camera.CameraConfigHelper;
import com.ralviria.recordlib.service.streamer.camera.CameraSharedData;
import com.ralviria.recordlib.service.streamer.preview.SoftSurfaceRenderer;
import com.ralviria.recordlib.service.util.CameraProxy;
import com.ralviria.recordlib.service.util.audio.OnAudioRawDataListener;
import com.ralviria.recordlib.service.util.audio.OnBgmMixerListener;
import com.ralviria.recordlib.service.util.audio.OnPipMixerListener;
import com.ksyun.media.player.KSYMediaPlayer;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import stub.engine.StreamEngine;

/**
 * The software push path: the camera's NV21 preview frames and the microphone's PCM go to the
 * streaming engine, and SoftSurfaceRenderer shows the preview. Start and stop run on the message
 * thread (MessageHandler), the other steps one at a time on the executor. The frames are drawn
 * through the renderer's filter and overlays, which the picture-in-picture player's video joins,
 * as on the hardware path. This path has no RTC (those calls answer -1).
 */
public class RecordClient implements KSYStreamerApi, OnPreviewFrameListener, StreamerCore.AudioSink,
        StreamEngine.Listener {

    private final Context context;
    /**
     * Null until setConfig. updateConfig replaces it without rebuilding the renderer or audio
     * core, so only the values read when the engine opens follow the new config.
     */
    private KSYStreamerConfig config;
    /**
     * Set once the camera previews; BindPreviewTextureTask waits for it.
     */
    volatile CameraProxy camera;
    /**
     * These three are created by setConfig, which must run before any call that uses them.
     */
    SoftSurfaceRenderer renderer;
    Publisher publisher;
    StreamerCore audioSource;
    /**
     * A single worker runs the bind, pause, resume, restart and shutdown tasks one at a time in
     * submission order.
     */
    ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Set by startRecording and cleared by stopRecording; onPause and updateConfig read it from
     * other threads, hence volatile.
     */
    volatile boolean streaming;
    /**
     * switchCamera clears it before it queues a new bind task.
     */
    volatile boolean surfaceTextureBound;
    GLSurfaceView glSurfaceView;

    /**
     * Its looper runs MessageHandler, and that handler is also the one given to the audio core.
     */
    private final HandlerThread messageThread = new HandlerThread("RecordClient");
    private final MessageHandler handler;
    private volatile OnPreviewFrameListener previewFrameListener;
    /**
     * True by default, so the preview start emits INIT_DONE unless a caller turns it off first.
     */
    private volatile boolean initDoneEnabled = true;
    /**
     * Records that onPause paused a running stream, so onResume acts only then; stopRecording
     * clears it, so a stop during a pause leaves nothing to resume.
     */
    private volatile boolean streamPaused;
    /**
     * Wall-clock start of the stream; frame timestamps are measured from it, and the audio core is
     * started from the same instant.
     */
    private volatile long startTimeMs;
    /**
     * Set by setPipPlayer, and startPlayer uses it, so setPipPlayer must come first.
     */
    private KSYMediaPlayer pipPlayer;

    /**
     * The thread is started first, because getLooper returns a looper only for a running thread.
     */
    public RecordClient(Context context) {
        this.context = context;
        messageThread.start();
        handler = new MessageHandler(this, messageThread.getLooper());
    }

    /**
     * The streaming engine with what the tasks ask of it: pause and resume hold back what is put
     * while the connection stays, restart connects again with the current config.
     */
    class Publisher extends StreamEngine {
        /**
         * Volatile because the control tasks set it while the camera and audio threads read it in
         * putVideo and putAudio.
         */
        private volatile boolean paused;

        Publisher() {
            super(RecordClient.this);
        }

        /**
         * A new connection starts unpaused.
         */
        void start() {
            // Cleared first, so a restart after a pause sends data again right away.
            paused = false;
            // Opens with the audio core's actual rate, one channel, and the preview size
            // CameraSharedData holds at this moment.
            open(config.getUrl(), audioSource.getSampleRate(), 1, CameraSharedData.previewWidth,
                    CameraSharedData.previewHeight, config.getFrameRate(), config.getInitAverageVideoBitrate());
        }

        /**
         * The connection stays open; only the puts are held back.
         */
        void pause() {
            paused = true;
        }

        void resume() {
            paused = false;
        }

        /**
         * Reopens through start(), so the URL, frame rate and starting bitrate come from the
         * config as it is now.
         */
        void restart() {
            start();
        }

        void release() {
            close();
        }

        @Override
        public void putAudio(short[] pcm, int len, long ptsMs) {
            // Blocks that arrive while paused are dropped, not queued, so the stream gets a gap
            // rather than a delay.
            if (!paused) {
                super.putAudio(pcm, len, ptsMs);
            }
        }

        @Override
        public void putVideo(byte[] nv21, int width, int height, long ptsMs) {
            if (!paused) {
                super.putVideo(nv21, width, height, ptsMs);
            }
        }
    }

    @Override
    public void setConfig(KSYStreamerConfig config) {
        // Builds the renderer, engine wrapper and audio core fresh, so a second call replaces all
        // three.
        this.config = config;
        renderer = new SoftSurfaceRenderer(this);
        publisher = new Publisher();
        // The core's rate comes from this config, and updateConfig does not change it.
        audioSource = new StreamerCore(config.getSampleAudioRateInHz());
        // Processed microphone blocks come back through putAudioData, and the core's messages go
        // to the message thread.
        audioSource.setAudioSink(this);
        audioSource.setHandler(handler);
    }

    @Override
    public KSYStreamerConfig getConfig() {
        return config;
    }

    @Override
    public void updateConfig(KSYStreamerConfig newConfig) {
        config = newConfig;
        // While streaming, the new config takes effect through a restart on the executor. When
        // idle, it is simply read at the next start.
        if (streaming) {
            executor.submit(new RestartTask(this));
        }
    }

    @Override
    public void updateUrl(String url) {
        // Changes the config in place, so an open stream keeps its URL until the next start or
        // restart.
        config.setUrl(url);
    }

    /**
     * Timestamps of the audio and the frames count from now.
     */
    void reset() {
        // For example, a frame arriving 2500 ms after this gets pts 2500.
        startTimeMs = System.currentTimeMillis();
        // Zeroed so the audio core does not start with a video time from a previous stream.
        audioSource.setVideoPts(0);
        audioSource.start(startTimeMs);
    }

    /**
     * The clocks reset before the engine opens, and streaming turns true only after open returns,
     * so an onPause in between does nothing.
     */
    void startRecording() {
        reset();
        publisher.start();
        streaming = true;
    }

    void stopRecording() {
        // Cleared first, so onPause and updateConfig stop queuing tasks for this stream.
        streaming = false;
        streamPaused = false;
        audioSource.stop();
        publisher.close();
    }

    @Override
    public boolean startStream() {
        // Only queues the start: true means the message was queued, not that the stream connected.
        return handler.sendEmptyMessage(100);
    }

    @Override
    public boolean stopStream(boolean onServiceKilled) {
        // onServiceKilled does not change the message sent.
        return handler.sendEmptyMessage(5);
    }

    @Override
    public void onPause() {
        // Only a running stream is paused, and only a paused one resumed.
        if (streaming) {
            // Set before the task is queued, so an onResume right after still finds it.
            streamPaused = true;
            executor.submit(new PauseStreamTask(this));
        }
    }

    @Override
    public void onResume() {
        if (streamPaused) {
            streamPaused = false;
            executor.submit(new ResumeStreamTask(this));
        }
    }

    @Override
    public void onDestroy() {
        // Behind the start and stop messages already queued, so none of them runs after it.
        handler.post(new Runnable() {
            @Override
            public void run() {
                executor.submit(new ShutdownTask(RecordClient.this));
            }
        });
        // quitSafely still runs the messages already due, including the post above, then ends the
        // thread; messages sent after this are not delivered.
        messageThread.quitSafely();
        // The camera is released at once on the calling thread, not on the executor.
        if (camera != null) {
            camera.release();
        }
    }

    @Override
    public void setDisplayPreview(GLSurfaceView preview) {
        glSurfaceView = preview;
        renderer.setGlView(preview);
        // setEGLContextClientVersion must come before setRenderer and setRenderMode after it, as
        // GLSurfaceView requires.
        preview.setEGLContextClientVersion(2);
        preview.setRenderer(renderer);
        // Frames are drawn only when a render is requested, not continuously.
        preview.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                startPreview();
            }
        });
    }

    /**
     * Opens the camera and starts its preview; its texture is bound once the renderer has one.
     * Runs on the main thread's next turn, so INIT_DONE reaches the listeners the caller adds
     * after setDisplayPreview.
     */
    private void startPreview() {
        CameraSharedData.activityOrientation = CameraConfigHelper.getActivityOrientation(context);
        CameraProxy proxy = new CameraProxy(config);
        // On failure only the event is sent and camera stays null, so the torch calls answer false
        // and switchCamera does nothing.
        if (!proxy.open()) {
            onEvent(KSYStreamer.KSYVIDEO_OPEN_CAMERA_FAIL, 0, 0, null);
            return;
        }
        // The listener is set before the preview starts, so the first frames already reach
        // onPreviewFrame.
        proxy.setOnPreviewFrameListener(this);
        // A preview started without a texture may be given one later, once.
        proxy.getCamera().startPreview();
        // Published only after the preview has started; the volatile write lets the bind task on
        // the executor see it.
        camera = proxy;
        camera.autoFocus(new AutoFocusListener(this));
        // A bind task is queued both here and from onSurfaceTextureReady, because either the
        // camera or the renderer's texture may be ready last.
        executor.submit(new BindPreviewTextureTask(this));
        // Reached only after the camera opened and started previewing.
        if (initDoneEnabled) {
            onEvent(KSYStreamer.KSYVIDEO_INIT_DONE, 0, 0, null);
        }
    }

    /**
     * Called by the renderer's thread once its SurfaceTexture exists.
     */
    public void onSurfaceTextureReady() {
        executor.submit(new BindPreviewTextureTask(this));
    }

    @Override
    public void onEvent(int what, int arg1, int arg2, String extra) {
        // Engine events and this class's own camera events all reach listeners through the one
        // StreamStatusEventHandler.
        StreamStatusEventHandler.getInstance().emitEvent(what, arg1, arg2, extra);
    }

    @Override
    public void onPreviewFrame(byte[] data, int width, int height) {
        // Read once into a local, so a concurrent setOnPreviewFrameListener(null) cannot clear it
        // between the check and the call.
        OnPreviewFrameListener listener = previewFrameListener;
        if (listener != null) {
            listener.onPreviewFrame(data, width, height);
        }
        // The video time goes to the audio core even when nothing is sent. For example, a frame 40
        // ms after reset gives pts 40.
        long pts = System.currentTimeMillis() - startTimeMs;
        audioSource.setVideoPts(pts);
        // A frame that arrives while the engine is not connected skips drawFrame entirely. Every
        // frame that arrives while connected is sent, with no frame-rate spacing as
        // HardwareRecorder applies.
        if (publisher.isConnected()) {
            publisher.putVideo(renderer.drawFrame(data, width, height), width, height, pts);
        }
    }

    @Override
    public void putAudioData(short[] data, int len, long timestamp) {
        // Goes through Publisher.putAudio, so audio that arrives while paused is dropped there.
        publisher.putAudio(data, len, timestamp);
    }

    @Override
    public void setOnPreviewFrameListener(OnPreviewFrameListener l) {
        previewFrameListener = l;
    }

    @Override
    public void setInitDoneCallbackEnable(boolean enable) {
        initDoneEnabled = enable;
    }

    @Override
    public CameraProxy getCameraProxy() {
        return camera;
    }

    @Override
    public void switchCamera() {
        CameraProxy proxy = camera;
        // The new camera's preview is started and rebound only when the switch succeeds.
        if (proxy != null && proxy.switchCamera()) {
            proxy.getCamera().startPreview();
            surfaceTextureBound = false;
            executor.submit(new BindPreviewTextureTask(this));
        }
    }

    @Override
    public boolean isFrontCamera() {
        return CameraSharedData.isFrontCamera;
    }

    @Override
    public boolean isTorchSupported() {
        // False before the camera has opened, or if it failed to open.
        return camera != null && camera.isTorchSupported();
    }

    @Override
    public boolean toggleTorch(boolean needTorch) {
        return camera != null && camera.toggleTorch(needTorch);
    }

    @Override
    public void setEnableCameraMirror(boolean enable) {
        // Stored in the config and applied to the renderer at once.
        config.setFrontCameraMirror(enable);
        renderer.setMirrored(enable);
    }

    @Override
    public void setBeautyFilter(KSYImageFilter filter) {
        renderer.setBeautyFilter(filter);
    }

    @Override
    public void setBeautyFilter(KSYImageFilter filter, int count) {
        renderer.setBeautyFilter(filter, count);
    }

    @Override
    public void setBeautyFilter(int filterType) {
        // This overload sets a level on the renderer rather than taking a filter.
        renderer.setBeautyLevel(filterType);
    }

    @Override
    public void setIsSlightBeauty(boolean isSlightBeauty) {
    }

    @Override
    public void enableDebugLog(boolean debug) {
    }

    @Override
    public void setLogInterval(int msInterval) {
    }

    @Override
    public int getAudioSampleRate() {
        return audioSource.getSampleRate();
    }

    @Override
    public int getAudioSampleSize() {
        return audioSource.getBufferSize();
    }

    @Override
    public void setVoiceVolume(float amount) {
        audioSource.setVoiceVolume(amount);
    }

    @Override
    public void setMuteAudio(boolean muteAudio) {
        audioSource.setMuteAudio(muteAudio);
    }

    @Override
    public void setEnableEarMirror(boolean enable) {
        audioSource.setEarMirror(enable);
    }

    @Override
    public void setEnableAudioEffect(boolean enable) {
        audioSource.setAudioEffectEnabled(enable);
    }

    @Override
    public void setEnableReverb(boolean enableReverb) {
        audioSource.setReverbEnabled(enableReverb);
    }

    @Override
    public void setReverbLevel(int level) {
        audioSource.setReverbLevel(level);
    }

    @Override
    public void setPitch(float pitch) {
        audioSource.setPitch(pitch);
    }

    @Override
    public void setTempo(float tempo) {
        audioSource.setTempo(tempo);
    }

    @Override
    public void setSpeed(float speed) {
        audioSource.setSpeed(speed);
    }

    @Override
    public void setOnAudioRawDataListener(OnAudioRawDataListener l) {
        audioSource.setAudioRawDataListener(l);
    }

    @Override
    public void setOnBgmMixerListener(OnBgmMixerListener l) {
        audioSource.setBgmMixerListener(l);
    }

    @Override
    public void setOnPipMixerListener(OnPipMixerListener l) {
        audioSource.setPipMixerListener(l);
    }

    @Override
    public int getActualWidth() {
        // The preview size from CameraSharedData, which is also what the engine is opened with.
        return CameraSharedData.previewWidth;
    }

    @Override
    public int getActualHeight() {
        return CameraSharedData.previewHeight;
    }

    @Override
    public String getRtmpHostIP() {
        return publisher.getRtmpHostIP();
    }

    @Override
    public int getConnectTime() {
        return publisher.getConnectTime();
    }

    @Override
    public int getDnsParseTime() {
        return publisher.getDnsParseTime();
    }

    @Override
    public long getCurrentUnixTime() {
        // Seconds since the epoch, truncated.
        return System.currentTimeMillis() / 1000;
    }

    @Override
    public int getUploadedKBytes() {
        return publisher.getUploadedKBytes();
    }

    @Override
    public float getCurrentBitrate() {
        return publisher.getCurrentBitrate();
    }

    @Override
    public int getEstimateBandWidth() {
        // Truncates the engine's current bitrate, so 812.7 becomes 812.
        return (int) publisher.getCurrentBitrate();
    }

    @Override
    public int getDroppedFrameCount() {
        return publisher.getDroppedFrameCount();
    }

    /**
     * Frames the engine dropped.
     */
    @Override
    public int getDroppedFrameCountAM() {
        return publisher.getDroppedFrameCount();
    }

    /**
     * This path drops no frames before the engine.
     */
    @Override
    public int getDroppedFrameCountBM() {
        return 0;
    }

    @Override
    public long getEncodedFrames() {
        return publisher.getEncodedFrames();
    }

    @Override
    public void showBitmap(Bitmap pic) {
        renderer.showBitmap(pic);
    }

    @Override
    public void showPipBitmap(Bitmap bmp, float x, float y, float w, float h) {
        renderer.showPipBitmap(bmp, x, y, w, h);
    }

    @Override
    public void hideBitmap() {
        renderer.hideBitmap();
    }

    @Override
    public void hidePipBitmap() {
        renderer.hidePipBitmap();
    }

    @Override
    public void setPipTopLeftX(float pipTopLeftX) {
        renderer.setPipTopLeftX(pipTopLeftX);
    }

    @Override
    public void setPipTopLeftY(float pipTopLeftY) {
        renderer.setPipTopLeftY(pipTopLeftY);
    }

    @Override
    public void setPipWidth(float pipWidth) {
        renderer.setPipWidth(pipWidth);
    }

    @Override
    public void setPipHeight(float pipHeight) {
        renderer.setPipHeight(pipHeight);
    }

    @Override
    public void setWaterMarkLogo(String logoPath, float regionLeftRatio, float regionTopRatio,
                                 float regionWidthRatio, float regionHeightRatio, float alpha) {
        // The logo is loaded from the path by the hardware streamer's helper, so both paths read
        // logos the same way.
        renderer.setWaterMarkLogo(KSYHardwareStreamer.loadBitmap(context, logoPath), regionLeftRatio,
                regionTopRatio, regionWidthRatio, regionHeightRatio, alpha);
    }

    @Override
    public void setWaterMarkTime(Bitmap bmp, float regionLeftRatio, float regionTopRatio,
                                 float regionWidthRatio, float alpha) {
        renderer.setWaterMarkTime(bmp, regionLeftRatio, regionTopRatio, regionWidthRatio, alpha);
    }

    @Override
    public void setPipPlayer(KSYMediaPlayer pipPlayer) {
        this.pipPlayer = pipPlayer;
        pipPlayer.setOnPreparedListener(new PlayerPreparedListener());
    }

    @Override
    public void startPlayer(String url) {
        // Shares the hardware path's start routine, handing it this renderer.
        KSYHardwareStreamer.startPlayer(pipPlayer, renderer, url);
    }

    @Override
    public void stopPlayer() {
        renderer.stopPlayer();
    }

    // No RTC on this path: the calls fail and the events are ignored.
    @Override
    public int registerRTC() {
        return -1;
    }

    @Override
    public int unregisterRTC() {
        return -1;
    }

    @Override
    public int startCall(String domain) {
        return -1;
    }

    @Override
    public int stopCall() {
        return -1;
    }

    @Override
    public int answerCall() {
        return -1;
    }

    @Override
    public int rejectCall() {
        return -1;
    }

    @Override
    public void registerRTCEventListener(RTCEngineEventListener listener) {
    }

    @Override
    public void unregisterAllRTCEventListeners() {
    }

    @Override
    public void onIncomingCall(String from) {
    }

    @Override
    public void onServiceError() {
    }

    @Override
    public void onRegister(int state) {
    }

    @Override
    public void onUnregister(int state) {
    }

    @Override
    public void onCallStart(int state) {
    }

    @Override
    public void onCallStop(int state) {
    }
}
