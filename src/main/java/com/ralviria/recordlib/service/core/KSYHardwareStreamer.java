/*
 * Adapts a HardwareRecorder to the streamer API: most calls either forward to the recorder built
 * in setConfig or queue a task on one of two single-thread executors. Start, stop, pause, resume
 * and release run as tasks on the recorder executor in submission order. RTC registration, call
 * setup, answer, reject and teardown run on a separate RTC executor. Call state is an atomic
 * integer: the request methods check it before queueing work, and the onRegister, onCallStart,
 * onIncomingCall and onCallStop callbacks update it. setConfig must come first, since several
 * methods use the recorder without a null check.
 */
package com.ralviria.recordlib.service.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.opengl.GLSurfaceView;
import android.text.TextUtils;
import android.util.Log;

import com.ralviria.recordlib.service.hardware.HardwareRecorder;
import com.ralviria.recordlib.service.hardware.ksyfilter.KSYImageFilter;
import com.ralviria.recordlib.service.rtc.NativeRTC;
import com.ralviria.recordlib.service.rtc.RTCEngineEventListener;
import com.ralviria.recordlib.service.stats.StreamStatusEventHandler;
import com.ralviria.recordlib.service.streamer.BaseStreamer;
import com.ralviria.recordlib.service.streamer.FrameListener;
import com.ralviria.recordlib.service.streamer.OnPreviewFrameListener;
import com.ralviria.recordlib.service.streamer.camera.CameraConfigHelper;
import com.ralviria.recordlib.service.streamer.camera.CameraSharedData;
import com.ralviria.recordlib.service.util.CameraProxy;
import com.ralviria.recordlib.service.util.audio.AudioUtils;
import com.ralviria.recordlib.service.util.audio.OnAudioRawDataListener;
import com.ralviria.recordlib.service.util.audio.OnBgmMixerListener;
import com.ralviria.recordlib.service.util.audio.OnPipMixerListener;
import com.ralviria.recordlib.service.util.https.HttpRequest;
import com.ralviria.recordlib.service.util.https.HttpResponseListener;
import com.ksyun.media.player.IMediaPlayer;
import com.ksyun.media.player.KSYMediaPlayer;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Also implements the player's video-texture listener; its callbacks start the attached player and
 * hand each decoded texture to the recorder.
 */
public class KSYHardwareStreamer implements KSYStreamerApi, BaseStreamer,
        KSYMediaPlayer.OnVideoTextureListener {
    private static final String TAG = "KSYHardwareStreamer";

    /**
     * Left package-private, which lets the task and handler classes that are given this instance
     * reach these fields.
     */
    Context mActivity;
    KSYStreamerConfig mConfig;
    HardwareRecorder mRecorder;

    private GLSurfaceView mCameraPreview;
    private OnAudioRawDataListener mAudioRawDataListener;
    private OnBgmMixerListener mBgmMixerListener;
    private OnPipMixerListener mPipMixerListener;
    private boolean isOpenFlash = false;
    private boolean mDefaultFront = false;

    boolean mStartedBefore = false;
    private boolean mPaused;
    /**
     * A single-thread executor runs tasks one at a time in submission order, so a stop queued
     * after a start runs only after the start task has finished.
     */
    private ExecutorService mRecorderService = Executors.newSingleThreadExecutor();
    ExecutorService mRTCService = Executors.newSingleThreadExecutor();
    private long lastShootClickTime = 0;
    /**
     * Decides whether startStream begins a stream or turns into a stop; volatile makes writes from
     * other threads visible to the caller's thread at once.
     */
    volatile boolean mRecording = false;

    /**
     * Cached so values set before a recorder exists, or between streams, are pushed again in
     * startStream (mute and ear mirror).
     */
    private boolean mMuteAudio = false;
    private float mVoiceVolume = 1.0f;
    private boolean mEnableEarMirror = false;

    // RTC state: 0 unregistered, 2 registered, 5 incoming call, 6 call in progress
    AtomicInteger mRTCState = new AtomicInteger(0);

    KSYMediaPlayer mKsyMediaPlayer;
    /**
     * True only after onCallStart reports 200 and false again after onCallStop; stopStream uses it
     * to end a live call first.
     */
    private volatile boolean mRTCConnecting = false;

    /**
     * Only stores the context; the recorder is not built until setConfig.
     */
    public KSYHardwareStreamer(Context activity) {
        this.mActivity = activity;

        mStartedBefore = false;
    }

    @Override
    public void setConfig(KSYStreamerConfig config) {
        // Mirrors the config's front-camera choice, then builds a fresh recorder from this config.
        this.mConfig = config;
        if (config.getDefaultFront()) {
            mDefaultFront = true;
        } else {
            mDefaultFront = false;
        }
        try {
            // The sample rate is forced to 16000 Hz on the caller's config object before the
            // recorder reads it, overriding any earlier value.
            mConfig.setSampleAudioRateInHz(16000);
            mRecorder = new HardwareRecorder(mConfig);
            // A weak reference lets the recorder reach this streamer without keeping it reachable.
            mRecorder.setStreamerReference(new WeakReference<KSYHardwareStreamer>(this));
            CameraSharedData.isFrontCamera = config.getDefaultFront();
        } catch (IOException e) {
            // A failed construction propagates as an unchecked exception, and CameraSharedData is
            // left unchanged.
            throw new IllegalStateException("recorder init failed", e);
        }
    }

    @Override
    public void updateConfig(KSYStreamerConfig config) {
        mConfig = config;
        mRecorder.updateConfig(mConfig);
    }

    @Override
    public boolean startStream() {
        long time = System.currentTimeMillis();
        if (time - lastShootClickTime < 1000)
            return false;
        if (mRecording) {
            stopStream();
            return false;
        } else {
            lastShootClickTime = time;
            // Listeners and flags are pushed just before queueing, so ones set while no stream ran
            // take effect now.
            mRecorder.setAudioRawDataListener(mAudioRawDataListener);
            mRecorder.setBgmMixerListener(mBgmMixerListener);
            mRecorder.setPipMixerListener(mPipMixerListener);
            mRecorder.setMuteAudio(mMuteAudio);
            mRecorder.setEarMirror(mEnableEarMirror);
            try {
                // A rejected submission, such as after onDestroy shut the executor down, is
                // ignored and true is still returned.
                mRecorderService.submit(new StartRecordingTask(this));
            } catch (Exception e) {
            }
            return true;
        }
    }

    /**
     * The user-facing stop, subject to both the debounce and the not-recording check.
     */
    public boolean stopStream() {
        return stopStream(false);
    }

    @Override
    public boolean stopStream(boolean isEncodeThreadRestart) {
        long time = System.currentTimeMillis();
        if (time - lastShootClickTime < 1000 && !isEncodeThreadRestart) return false;
        if (!mRecording && !isEncodeThreadRestart) return false;

        // The call teardown goes to the RTC executor and the recording stop to the recorder
        // executor, so neither waits for the other.
        if (mRTCConnecting)
            stopCall();

        lastShootClickTime = time;

        try {
            mRecorderService.submit(new StopRecordingTask(this));
        } catch (Exception e) {
            Log.e(TAG, "Exception: " + Log.getStackTraceString(e));
        }

        return true;
    }

    @Override
    public void onPause() {
        try {
            mRecorderService.submit(new PauseRecorderTask(this));
        } catch (Exception e) {
            Log.e(TAG, "Exception: " + Log.getStackTraceString(e));
        }
    }

    @Override
    public void onResume() {
        if (mRecorder != null) {
            try {
                mRecorderService.submit(new ResumeRecorderTask(this));
            } catch (Exception e) {
                Log.e(TAG, "Exception: " + Log.getStackTraceString(e));
            }
        }

        if (mActivity != null) {
            // Re-read on each resume so the shared camera state reflects the activity's current
            // orientation.
            CameraSharedData.activityOrientation = CameraConfigHelper
                    .getActivityOrientation(mActivity);
        } else {
            Log.e(TAG, "mActivity=null may get incorrect preview image.");
        }
    }

    @Override
    public void onDestroy() {
        mStartedBefore = false;
        try {
            mRecorderService.submit(new ReleaseRecorderTask(this));
            mRecorderService.shutdown();
            mRTCService.shutdown();
        } catch (Exception e) {
            Log.e(TAG, "Exception: " + Log.getStackTraceString(e));
        }
    }

    @Override
    public KSYStreamerConfig getConfig() {
        return mConfig;
    }

    @Override
    public void setDisplayPreview(GLSurfaceView preview) {
        mCameraPreview = preview;
        mRecorder.setDisplayPreview(mCameraPreview);
    }

    @Override
    public void setEnableAudioEffect(boolean enable) {
        if (mRecorder != null) {
            mRecorder.setAudioEffectEnabled(enable);
        }
    }

    @Override
    public void setEnableEarMirror(boolean mirror) {
        mEnableEarMirror = mirror;
        if (mRecorder != null) {
            mRecorder.setEarMirror(mirror);
        }
    }

    @Override
    public void setEnableReverb(boolean enable) {
        if (mRecorder != null) {
            mRecorder.setReverbEnabled(enable);
        }
    }

    @Override
    public void setReverbLevel(int level) {
        if (mRecorder != null) {
            mRecorder.setReverbLevel(level);
        }
    }

    @Override
    public void setPitch(float pitch) {
        if (mRecorder != null) {
            mRecorder.setPitch(pitch);
        }
    }

    @Override
    public void setSpeed(float speed) {
        if (mRecorder != null) {
            mRecorder.setSpeed(speed);
        }
    }

    @Override
    public void setTempo(float tempo) {
        if (mRecorder != null) {
            mRecorder.setTempo(tempo);
        }
    }

    @Override
    public void setEnableCameraMirror(boolean show) {
        // Written to the config as well as to the live recorder; each part is skipped when its
        // target is null.
        if (mConfig != null) {
            mConfig.setFrontCameraMirror(show);
        }
        if (mRecorder != null) {
            mRecorder.setCameraMirror(show);
        }
    }

    @Override
    public void setVoiceVolume(float volume) {
        mVoiceVolume = volume;
        if (mRecorder != null) {
            mRecorder.setVoiceVolume(mVoiceVolume);
        }
    }

    @Override
    public void setMuteAudio(boolean mute) {
        mMuteAudio = mute;
        if (mRecorder != null) {
            mRecorder.setMuteAudio(mMuteAudio);
        }
    }

    @Override
    public void setInitDoneCallbackEnable(boolean isCallback) {
        if (mRecorder != null) {
            mRecorder.setInitDoneCallbackEnabled(isCallback);
        }
    }

    @Override
    public void setOnAudioRawDataListener(OnAudioRawDataListener listener) {
        mAudioRawDataListener = listener;
    }

    @Override
    public void setOnBgmMixerListener(OnBgmMixerListener listener) {
        mBgmMixerListener = listener;
        if (mRecorder != null) {
            mRecorder.setBgmMixerListener(mBgmMixerListener);
        }
    }

    @Override
    public void setOnPipMixerListener(OnPipMixerListener listener) {
        mPipMixerListener = listener;
        if (mRecorder != null) {
            mRecorder.setPipMixerListener(mPipMixerListener);
        }
    }

    @Override
    public void setOnPreviewFrameListener(OnPreviewFrameListener listener) {
        if (mRecorder != null) {
            mRecorder.setPreviewFrameListener(listener);
        }
    }

    @Override
    public void switchCamera() {
        mRecorder.switchCamera();
    }

    @Override
    public boolean toggleTorch(boolean enable) {
        boolean torch = false;
        if (mRecorder != null) {
            torch = mRecorder.toggleTorch(enable);
        }

        return torch;
    }

    @Override
    public boolean isTorchSupported() {
        boolean support = false;
        if (mRecorder != null) {
            support = mRecorder.isTorchSupported();
        }

        return support;
    }

    @Override
    public CameraProxy getCameraProxy() {
        return mRecorder.getCameraProxy();
    }

    @Override
    public boolean isFrontCamera() {
        return CameraSharedData.isFrontCamera;
    }

    /**
     * Unguarded; the bitrate goes straight to the recorder.
     */
    public void adjustVideoBitrate(int targetBitrate) {
        mRecorder.setVideoBitrate(targetBitrate);
    }

    @Override
    public int getAudioSampleSize() {
        return mRecorder != null ? mRecorder.getAudioSampleSize() : AudioUtils
                .getDefaultBufferMinSize();
    }

    @Override
    public int getAudioSampleRate() {
        return mRecorder != null ? mRecorder.getAudioSampleRate() : AudioUtils
                .getDefaultSampleRate();
    }

    @Override
    public void enableDebugLog(boolean enable) {

    }

    @Override
    public void setWaterMarkLogo(String filePath, float showX, float showY, float width, float height, float alpha) {
        Bitmap bitmap = loadBitmap(mActivity, filePath);

        if (mRecorder != null) {
            mRecorder.setWaterMarkLogo(bitmap, showX, showY, width, height, alpha);
        }
    }

    @Override
    public void setWaterMarkTime(Bitmap bmp, float showX, float showY, float width, float alpha) {
        if (mRecorder != null) {
            mRecorder.setWaterMarkTime(bmp, showX, showY, width, alpha);
        }
    }

    @Override
    public void setPipPlayer(KSYMediaPlayer ksyMediaPlayer) {
        this.mKsyMediaPlayer = ksyMediaPlayer;
        this.mKsyMediaPlayer.setOnPreparedListener(mOnPreparedListener);
    }

    private IMediaPlayer.OnPreparedListener mOnPreparedListener = new PlayerPreparedListener();

    @Override
    public int getDroppedFrameCountAM() {

        int cnt = 0;
        if (mRecorder != null) {
            cnt = mRecorder.getDroppedFrameCountAM();
        }
        return cnt;
    }


    @Override
    public int getDroppedFrameCountBM() {

        int cnt = 0;
        if (mRecorder != null) {
            cnt = mRecorder.getDroppedFrameCountBM();
        }
        return cnt;
    }

    @Override
    public void showPipBitmap(Bitmap bitmap, float showX, float showY, float width, float height) {
        if (mRecorder != null) {
            mRecorder.showPipBitmap(bitmap, showX, showY, width, height);
        }
    }

    @Override
    public void hidePipBitmap() {
        if (mRecorder != null) {
            mRecorder.hidePipBitmap();
        }
    }

    private boolean playerStarted = false;

    @Override
    public void onDummySurfaceCreated() {
        if (mKsyMediaPlayer != null) {
            mKsyMediaPlayer.start();
        }
    }

    @Override
    public void onVideoTextureAvailable(IMediaPlayer iMediaPlayer, SurfaceTexture surfaceTexture, int texId) {
        int videoWidth = iMediaPlayer.getVideoWidth();
        int videoHeight = iMediaPlayer.getVideoHeight();

        mRecorder.onVideoTextureAvailable(surfaceTexture, texId, videoWidth, videoHeight);
    }

    @Override
    public void startPlayer(String url) {
        startPlayer(mKsyMediaPlayer, mRecorder, url);
    }

    /**
     * Also the software path's: the player's raw video frames go to the renderer.
     */
    static void startPlayer(KSYMediaPlayer player, KSYMediaPlayer.OnVideoRawDataListener videoListener,
                            String url) {
        // A null player is a no-op, and the raw-data listener is optional.
        if (player != null) {
            try {
                player.setDataSource(url);
                if (videoListener != null) {
                    player.setVideoRawDataListener(videoListener);
                }

                // player option category, RV32 overlay format
                player.setOption(4, "overlay-format", 842225234L);
                // Preparation is asynchronous. An exception from setting the source or preparing
                // is reported as a PIP exception.
                player.prepareAsync();

            } catch (Exception e) {
                StreamStatusEventHandler.getInstance().emitEvent(KSYStreamer.KSYVIDEO_PIP_EXCEPTION, 0, 0, null);
            }

        }
    }

    @Override
    public void stopPlayer() {
        mRecorder.stopPlayer();
    }

    @Override
    public int getDroppedFrameCount() {
        int count = 0;

        if (mRecorder != null) {
            count = mRecorder.getDroppedFrameCount();
        }
        return count;
    }

    @Override
    public long getCurrentUnixTime() {
        long time = 0;

        if (mRecorder != null) {
            time = mRecorder.getCurrentUnixTime();
        }
        return time;
    }


    @Override
    public String getRtmpHostIP() {
        String ret = "";
        if (mRecorder != null) {
            ret = mRecorder.getRtmpHostIP();
        }
        return ret;
    }

    @Override
    public int getDnsParseTime() {
        int ret = 0;
        if (mRecorder != null) {
            ret = mRecorder.getDnsParseTime();
        }
        return ret;
    }


    @Override
    public int getConnectTime() {
        int ret = 0;
        if (mRecorder != null) {
            ret = mRecorder.getConnectTime();
        }
        return ret;
    }

    @Override
    public float getCurrentBitrate() {
        float ret = 0;

        if (mRecorder != null) {
            ret = mRecorder.getCurrentBitrate();
        }
        return ret;
    }

    @Override
    public long getEncodedFrames() {
        long ret = 0;

        if (mRecorder != null) {
            ret = mRecorder.getEncodedFrames();
        }
        return ret;
    }

    @Override
    public int getActualWidth() {
        int ret = 0;

        if (mRecorder != null) {
            ret = mRecorder.getActualWidth();
        }
        return ret;
    }

    @Override
    public int getActualHeight() {
        int ret = 0;

        if (mRecorder != null) {
            ret = mRecorder.getActualHeight();
        }
        return ret;
    }

    @Override
    public int getEstimateBandWidth() {
        int ret = 0;

        if (mRecorder != null) {
            ret = mRecorder.getEstimateBandWidth();
        }
        return ret;
    }

    @Override
    public int getUploadedKBytes() {
        int ret = 0;

        if (mRecorder != null) {
            ret = mRecorder.getUploadedKBytes();
        }
        return ret;
    }

    @Override
    public void setIsSlightBeauty(boolean isSlight) {

    }

    @Override
    public void setBeautyFilter(int level) {
        if(mRecorder != null) {
            mRecorder.setBeautyLevel(level);
        }
    }

    @Override
    public void setBeautyFilter(KSYImageFilter beautyFilter) {
        if(mRecorder != null) {
            mRecorder.setBeautyFilter(beautyFilter);
        }
    }

    @Override
    public void setBeautyFilter(KSYImageFilter beautyFilter, int level) {
        if(mRecorder != null) {
            mRecorder.setBeautyFilter(beautyFilter, level);
        }
    }

    @Override
    public void setPipHeight(float height) {
        if (mRecorder != null) {
            mRecorder.setPipHeight(height);
        }
    }

    @Override
    public void setPipWidth(float width) {
        if (mRecorder != null) {
            mRecorder.setPipWidth(width);
        }
    }

    @Override
    public void setPipTopLeftX(float x) {
        if (mRecorder != null) {
            mRecorder.setPipTopLeftX(x);
        }
    }

    @Override
    public void setPipTopLeftY(float y) {
        if (mRecorder != null) {
            mRecorder.setPipTopLeftY(y);
        }
    }

    /**
     * Passes the frame listener to the recorder; ignored before setConfig.
     */
    public void setSurfaceTextureListener(FrameListener frameListener) {
        if (mRecorder != null) {
            mRecorder.setFrameListener(frameListener);
        }
    }

    public void onStreamerConnected(boolean rtcMode) {
        // Unguarded; the rtcMode flag is forwarded as given.
        mRecorder.setStreamerConnected(rtcMode);
    }

    @Override
    public void setLogInterval(int msInterval) {
        // Unguarded; the interval is in milliseconds, per the parameter name.
        mRecorder.setLogInterval(msInterval);

    }


    private static final String GET_DOMAIN_URL = "https://rtc.media.example:6001/querydomain?sipuid=";
    /**
     * Kept as fields so the queued runnable can reach them; each registerRTC replaces both.
     */
    private HttpResponseListener ksyRTCTokenResponse;
    private HttpRequest ksyRTCTokenTask;

    // returns -1 on invalid state, -2 on missing auth parameters
    @Override
    public int registerRTC() {
        // Registration is allowed only from state 0; once onRegister has moved the state to 2 or
        // beyond, this returns -1.
        if( mRTCState.get() != 0 ) {
            return -1;
        }

        // TextUtils.isEmpty treats null as empty, so all three of auth URI, auth string and UID
        // must be set.
        if( TextUtils.isEmpty(mConfig.getRTCAuthURI()) ||
                TextUtils.isEmpty(mConfig.getRTCAuthString()) ||
                TextUtils.isEmpty(mConfig.getRTCUID()) ) {
            return -2;
        }

        // The auth string is appended raw as the query: URI "B" and string "k=v" give
        // "B/auth?k=v".
        String strUrl = mConfig.getRTCAuthURI() + "/auth?" +
                mConfig.getRTCAuthString();

        // Replies go to an RtcAuthResponseHandler holding this streamer; connect and read each
        // time out after 5000 ms.
        ksyRTCTokenResponse = new RtcAuthResponseHandler(this);
        ksyRTCTokenTask = new HttpRequest();
        ksyRTCTokenTask.setResponseListener(ksyRTCTokenResponse);
        ksyRTCTokenTask.setConnectTimeout(5000);
        ksyRTCTokenTask.setReadTimeout(5000);
        ksyRTCTokenTask.setUrl(strUrl);
        // The GET runs on the RTC executor, so the 0 returned means only that the request was
        // queued.
        mRTCService.submit(new Runnable() {
            @Override
            public void run() {
                ksyRTCTokenTask.get(strUrl);
            }
        });

        return 0;
    }

    @Override
    public void onRegister(int code) {
        // A 200 reply moves the state to 2 unless a call is in progress (6), so a late reply
        // cannot drop an active call back to registered. Other codes are only logged and the state
        // stays as it was.
        if (code == 200 && mRTCState.get() != 6) {
            mRTCState.set(2);
        } else {
            Log.d(TAG, "onRegister failed " + code + " or duplicate");
        }
    }

    @Override
    public int unregisterRTC() {
        // Allowed from registered, incoming, in-call or 7; the task is queued, and this method
        // itself never changes the state.
        if (mRTCState.get() != 2 && mRTCState.get() != 5 &&
                mRTCState.get() != 6 && mRTCState.get() != 7) {
            return -1;
        }

        mRTCService.submit(new RtcUnregisterTask(this));

        return 0;
    }

    @Override
    public void onUnregister(int code) {
    }

    @Override
    public void unregisterAllRTCEventListeners() {
        NativeRTC.unRegisterAllEventListeners();
    }

    @Override
    public void registerRTCEventListener(RTCEngineEventListener listener) {
        // The recorder is registered alongside each caller's listener, once per call to this
        // method.
        NativeRTC.registerEventListener(listener);
        if (mRecorder != null)
            NativeRTC.registerEventListener(mRecorder);
    }

    @Override
    public int startCall(String uid) {
        // Only from state 2; the state stays 2 until onCallStart reports the result.
        if (mRTCState.get() != 2 ) {
            return -1;
        }

        mRTCService.submit(new DomainQueryTask(this, uid));

        // Set to 1 right away, before the queued domain query has run.
        mRecorder.setRtcMode(1);

        return 0;
    }

    public void onAuthFailed() {
    }

    @Override
    public void onCallStart(int code) {
        if (code == 200 ) {
            mRTCState.set(6);
            mRTCConnecting = true;
        } else {
            mRTCState.set(2);
        }
    }

    @Override
    public int stopCall() {
        // Only from state 6, which onCallStart sets on success.
        if(mRTCState.get() != 6) {
            return -1;
        }
        // The native listener is detached before the stop is queued. The recorder stops call
        // capture on the caller's thread, while the state stays 6 until onCallStop.
        NativeRTC.setVideoRawDataListener(null);

        mRTCService.submit(new StopCallTask(this));
        mRecorder.stopCallCapture();

        return 0;
    }

    @Override
    public void onCallStop(int code) {
        // Whatever the code, the listener is cleared, the state returns to 2 and connecting drops
        // to false.
        NativeRTC.setVideoRawDataListener(null);

        mRTCState.set(2);
        mRTCConnecting = false;
    }

    @Override
    public void hideBitmap() {
        if (mRecorder != null) {
            mRecorder.hideBitmap();
        }
    }

    @Override
    public void showBitmap(Bitmap bitmap) {
        if (mRecorder != null) {
            mRecorder.showBitmap(bitmap);
        }
    }

    @Override
    public void updateUrl(String url) {
        mConfig.setUrl(url);
    }

    @Override
    public void onIncomingCall(String from) {
        mRTCState.set(5);
    }

    @Override
    public int answerCall() {
        int ret = 0;

        if(mRTCState.get() != 5) {
            ret = -1;
        } else {
            mRTCService.submit(new AnswerCallTask(this));
        }

        return ret;
    }

    @Override
    public int rejectCall() {
        int ret = 0;

        if(mRTCState.get() != 5) {
            ret = -1;
        } else {
            mRTCService.submit(new RejectCallTask(this));
        }

        return ret;
    }

    @Override
    public void onServiceError() {

    }

    /**
     * Tries the path as a file first, then as an asset name: "logo.png" missing on disk is opened
     * from the assets. It returns null when both decodes fail, when the context is null and the
     * file fails, or when opening throws. The stream is closed in finally, and errors on close are
     * ignored.
     */
    public static Bitmap loadBitmap(Context context, String path) {
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap == null && context != null) {
            InputStream inputStream = null;
            try {
                inputStream = context.getAssets().open(path);
                bitmap = BitmapFactory.decodeStream(inputStream);
            } catch (Exception exception) {
                return null;
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (Exception e) {
                    }
                }
            }
        }

        return bitmap;
    }
}
