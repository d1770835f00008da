/*
 * Wraps one streaming backend, built by setConfig as a RecordClient or a KSYHardwareStreamer, and
 * forwards camera, beauty, watermark, audio-effect and publishing calls to it. setConfig must come
 * first: most methods call checkEnvironment, which throws IllegalStateException while the config
 * or the backend is missing. startStream registers the status listener, creates fresh action and
 * UUID ids for log reporting, and starts the time-watermark timer; both stop paths undo this and
 * clear isStreaming. Background music, the picture-in-picture player and RTC call audio each push
 * PCM into an AudioMixerSync through the listener objects declared at the end, and mixer listeners
 * handed to the backend let it read those samples. As an RTC listener, this class forwards engine
 * events to the backend and sends remote call audio into the same pip mixer.
 */
package com.ralviria.recordlib.service.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.text.TextUtils;
import android.util.Log;

import com.ralviria.recordlib.service.hardware.ksyfilter.KSYImageFilter;
import com.ralviria.recordlib.service.rtc.AudioRawDataListener;
import com.ralviria.recordlib.service.rtc.NativeRTC;
import com.ralviria.recordlib.service.rtc.RTCEngineEventListener;
import com.ralviria.recordlib.service.stats.OnLogEventListener;
import com.ralviria.recordlib.service.stats.StreamStatusEventHandler;
import com.ralviria.recordlib.service.stats.LogReportManager;
import com.ralviria.recordlib.service.stats.util.ActionIdGenerator;
import com.ralviria.recordlib.service.streamer.FrameListener;
import com.ralviria.recordlib.service.streamer.OnPreviewFrameListener;
import com.ralviria.recordlib.service.streamer.OnStatusListener;
import com.ralviria.recordlib.service.streamer.camera.CameraConfigHelper;
import com.ralviria.recordlib.service.util.CameraProxy;
import com.ralviria.recordlib.service.util.audio.AudioMixerSync;
import com.ralviria.recordlib.service.util.audio.AudioResample;
import com.ralviria.recordlib.service.util.audio.AudioUtils;
import com.ralviria.recordlib.service.util.audio.KSYBgmPlayer;
import com.ralviria.recordlib.service.util.audio.OnAudioRawDataListener;
import com.ralviria.recordlib.service.util.audio.OnBgmMixerListener;
import com.ralviria.recordlib.service.util.audio.OnPipMixerListener;
import com.ralviria.recordlib.service.view.CameraGLSurfaceView;
import com.ksyun.media.player.KSYMediaPlayer;

import java.util.Timer;
import java.util.UUID;

/**
 * Implements RTCEngineEventListener so registerRTCEventListener can register this object beside
 * the caller's listener. Implements AudioRawDataListener so NativeRTC can deliver remote audio
 * while a call is active.
 */
public class KSYStreamer implements RTCEngineEventListener , AudioRawDataListener {
    private static final boolean DEBUG = false;
    private static final String TAG = "KSYStreamer";
    private static final String VERSION = "3.4.3.0";

    // Status codes of StreamStatusEventHandler's events: errors are negative.
    public static final int KSYVIDEO_OPEN_STREAM_SUCC = 0;
    public static final int KSYVIDEO_INIT_DONE = 1000;
    public static final int KSYVIDEO_NETWORK_NOT_GOOD = 3001;
    public static final int KSYVIDEO_PIP_EXCEPTION = 5001;
    public static final int KSYVIDEO_RENDER_EXCEPTION = 5002;
    public static final int KSYVIDEO_ENCODED_FRAMES_FAILED = -1003;
    public static final int KSYVIDEO_CODEC_OPEN_FAILED = -1004;
    public static final int KSYVIDEO_CONNECT_FAILED = -1006;
    public static final int KSYVIDEO_CONNECT_BREAK = -1007;
    public static final int KSYVIDEO_AUDIO_INIT_FAILED = -1008;
    public static final int KSYVIDEO_DNS_PARSE_FAILED = -1009;
    public static final int KSYVIDEO_RTMP_PUBLISH_FAILED = -1010;
    public static final int KSYVIDEO_AUDIO_COVERT_FAILED = -1011;
    public static final int KSYVIDEO_OPEN_CAMERA_FAIL = -2001;
    public static final int KSYVIDEO_CAMERA_PARAMS_ERROR = -2002;
    public static final int KSYVIDEO_AUDIO_START_FAILED = -2003;
    public static final int KSYVIDEO_AV_SYNC_ERROR = -2004;

    /**
     * Null until the first setConfig, and replaced by every later setConfig call; checkEnvironment
     * tests it.
     */
    KSYStreamerApi ksyStreamer;
    private KSYStreamerConfig mConfig;
    // Merge bgm into original audio
    AudioResample mBgmResample;
    /**
     * Supplied through setBgmPlayer; until it is set, startMixMusic and stopMixMusic return false
     * and do nothing.
     */
    KSYBgmPlayer mBgmPlayer;
    KSYMediaPlayer mPipPlayer;
    AudioResample mPipResample;
    /**
     * Created lazily in startMixMusic at the backend's sample rate, flushed by stopMixMusic and
     * kept for reuse.
     */
    AudioMixerSync mBgmMixerSync;
    /**
     * Shared by the pip player and RTC calls. Whichever path creates it first fixes its rate:
     * 16000 for answerCall or startCall, the backend sample rate for startPlayer or switchFile.
     * Later calls reuse it at that rate.
     */
    AudioMixerSync mPipMixerSync;

    /**
     * Both ids are regenerated on every startStream and passed to log reporting; volatile makes
     * the new values visible to other threads.
     */
    private volatile String mUUID;
    private volatile String mActionID;
    private LogReportManager mLogReportManager;
    /**
     * While false, the statistics getters return 0 or an empty string without asking the backend;
     * both stop paths clear it.
     */
    volatile boolean isStreaming = false;

    /**
     * Remembered so startStream can start the timer for a time watermark that was requested before
     * a backend existed.
     */
    boolean mWmiTimeEnable;
    float mWmiTimeX; // x of the time watermark
    float mWmiTimeY; // y of the time watermark
    float mWmiTimeW; // width of the time watermark
    float mWmiTimeAlpha; // alpha of the time watermark, for 1 totally opaque, 0 completely transparent
    int mWmiTimeFontColor;
    /**
     * Non-null exactly while a WatermarkTimeTask is scheduled; wmiShowTime and wmiHideTime keep
     * that pairing.
     */
    private Timer mWmiTimer;

    boolean mHeadsetPluged = false;

    /**
     * Held here so each backend that setConfig builds gets the last valid volume; the default 1.0
     * lies inside the accepted range [0, 2].
     */
    private float mVoiceVolume = 1.0f;
    /**
     * Stays null when the constructor receives null, and setConfig then throws.
     */
    private Context applicationContext;

    public OnLogEventListener mOnLogListener;

    /**
     * Keeps the application context, which outlives any single activity, for building backends and
     * the log manager.
     */
    public KSYStreamer(Context context) {
        if (context != null) {
            this.applicationContext = context.getApplicationContext();
        }
    }

    static {
        System.loadLibrary("ksystreamer");
        System.out.println("Library loaded");
    }

    /**
     * Guard used by most public methods; it fails fast instead of letting a call reach a null
     * backend.
     */
    private void checkEnvironment() {
        if (mConfig == null || ksyStreamer == null) {
            throw new IllegalStateException("method invoking failed " +
                    " consider init order,should set config first!");
        }
    }

    /**
     * Falls back to AudioUtils defaults when no backend exists yet.
     */
    private int getAudioSampleRate(){
        return ksyStreamer !=null? ksyStreamer.getAudioSampleRate(): AudioUtils.getDefaultSampleRate();
    }

    private int getAudioSampleSize(){
        return ksyStreamer != null? ksyStreamer.getAudioSampleSize() : AudioUtils.getDefaultBufferMinSize();
    }
    /**
     * 获取当前推流的streamID
     * @return
     */
    private String getCurrentStreamID() {
        return mActionID;
    }

    /**
     * A cancelled java.util.Timer cannot be scheduled again, so the reference is cleared and the
     * next wmiShowTime creates a new timer.
     */
    private void wmiHideTime() {
        if (mWmiTimer != null) {
            mWmiTimer.cancel();
            mWmiTimer = null;
        }
    }

    /**
     * First tick after 100 ms, then one every 1000 ms. When a timer already exists the call does
     * nothing, so repeated calls never stack tasks.
     */
    private void wmiShowTime() {
        if (mWmiTimer == null) {
            mWmiTimer = new Timer();
            mWmiTimer.schedule(new WatermarkTimeTask(this), 100, 1000);
        }
    }

    /**
     * Needs a backend from setConfig; this method does not call checkEnvironment.
     */
    public void setOnPreviewFrameListener(OnPreviewFrameListener listener) {
        ksyStreamer.setOnPreviewFrameListener(listener);
    }

    /**
     * Hands the view to the backend. A CameraGLSurfaceView also receives the backend as its
     * client, so the view can drive it.
     */
    public void setDisplayPreview(GLSurfaceView view) {
        checkEnvironment();
        ksyStreamer.setDisplayPreview(view);
        /**<利用setClient设置封装的GLSurfaceView的控制对象 */
        if (view instanceof CameraGLSurfaceView) {
            ((CameraGLSurfaceView) view).setClient(ksyStreamer);
        }
    }

    /**
     * Adds to the process-wide StreamStatusEventHandler instance, which also holds
     * mOnStatusListener while streaming. A null listener is ignored.
     */
    public void setOnStatusListener(OnStatusListener listener) {
        checkEnvironment();
        if (listener != null)
            StreamStatusEventHandler.getInstance().addOnStatusListener(listener);
    }

    public void setHeadsetPlugged(boolean pluged) {
        this.mHeadsetPluged = pluged;
    }

    /**调整混音的人声音量大小[0,2]*/
    public void setVoiceVolume(float volume) {

        if (isVolumeValid(volume)) {

            mVoiceVolume = volume;
            if (ksyStreamer != null) {
                ksyStreamer.setVoiceVolume(mVoiceVolume);
            }
        }
    }

    public void setSurfaceTextureListener(FrameListener frameListener) {
    }
    /**
     * Synchronizes on the class object, so concurrent starts from any instance run one at a time.
     * Reporting starts only when setConfig has created a log manager.
     */
    private void initStatModuleOnce() {
        synchronized (KSYStreamer.class) {
            if (mLogReportManager != null) {
                mLogReportManager.startReport(mConfig, mOnLogListener,
                        mActionID, mUUID);
            }
        }
    }

    /**
     * Prepares a 16000 Hz pip mixer if none exists and routes backend mixing through the RTC mixer
     * listener before answering. Returns 0 when there is no backend.
     */
    public int answerCall() {
        if (mPipMixerSync == null) {
            mPipMixerSync = new AudioMixerSync(16000);
        }
        ksyStreamer.setOnPipMixerListener(mOnRTCMixerListener);
        return ksyStreamer != null? ksyStreamer.answerCall() : 0;
    }

    /**
     * 获取编码帧数
     */
    public long getEncodedFrames() {
        checkEnvironment();
        return !isStreaming ? 0 : ksyStreamer.getEncodedFrames();
    }

    /**
     * 获取实际的编码宽度
     */
    public int getActualWidth() {
        return ksyStreamer != null? ksyStreamer.getActualWidth() : 0;
    }

    /**
     * 获取实际的编码高度
     */
    public int getActualHeight() {
        return ksyStreamer != null ?ksyStreamer.getActualHeight() : 0;
    }

    /**
     * Cancels the watermark timer before the environment check, so the timer stops even when the
     * check throws. Then it releases the backend and the log manager and tears down the shared
     * status handler.
     */
    public void onDestroy() {
        wmiHideTime();
        checkEnvironment();
        ksyStreamer.onDestroy();
        if (mLogReportManager != null) {
            mLogReportManager.release();
        }
        StreamStatusEventHandler.unInitInstance();
    }

    /**
     * Tells the log manager about the foreground change before pausing the backend; onResume
     * follows the same order.
     */
    public void onPause() {
        checkEnvironment();
        if (mLogReportManager != null) {
            mLogReportManager.setForeground(false);
        }
        ksyStreamer.onPause();
    }


    public void onResume() {
        checkEnvironment();
        if (mLogReportManager != null) {
            mLogReportManager.setForeground(true);
        }
        ksyStreamer.onResume();
    }

    /**
     * Needs a backend from setConfig; this method does not call checkEnvironment.
     */
    public CameraProxy getCameraProxy() {
        return ksyStreamer.getCameraProxy();
    }

    public boolean isFrontCamera() {
        return ksyStreamer != null && ksyStreamer.isFrontCamera();
    }

    public void switchCamera() {
        checkEnvironment();
        ksyStreamer.switchCamera();
    }

    public boolean toggleTorch(boolean torch) {
        checkEnvironment();
        return ksyStreamer.toggleTorch(torch);
    }

    public boolean isTorchSupported() {
        checkEnvironment();
        return ksyStreamer.isTorchSupported();
    }

    /**
     * The three overloads select a beauty filter by type id, by filter object, or by both, and all
     * are forwarded unchanged.
     */
    public void setBeautyFilter(final int type) {
        checkEnvironment();
        ksyStreamer.setBeautyFilter(type);
    }

    public void setBeautyFilter(final KSYImageFilter filter) {
        checkEnvironment();
        ksyStreamer.setBeautyFilter(filter);
    }

    public void setBeautyFilter(KSYImageFilter filter, int type) {
        checkEnvironment();
        ksyStreamer.setBeautyFilter(filter, type);
    }

    public void setIsSlightBeauty(boolean isSlightBeauty) {
        checkEnvironment();
        ksyStreamer.setIsSlightBeauty(isSlightBeauty);
    }

    public void enableDebugLog(boolean enable){
        checkEnvironment();
        ksyStreamer.enableDebugLog(enable);
    }

    /** 影响摄像头数据*/
    public void setEnableCameraMirror(boolean isEnableMirror) {
        checkEnvironment();
        ksyStreamer.setEnableCameraMirror(isEnableMirror);
    }

    /** 主要是针对耳返*/
    public void setEnableEarMirror(boolean isEnableEarMirror) {
        checkEnvironment();
        ksyStreamer.setEnableEarMirror(isEnableEarMirror);
    }

    /**
     * Needs setConfig first, because mConfig.getUrl() is read before checkEnvironment. Each call
     * registers the status listener again and creates new ids.
     */
    public boolean startStream() {
        StreamStatusEventHandler.getInstance().addOnStatusListener(mOnStatusListener);
        // The action id is derived from the stream URL; a null id leaves log collection off for
        // this stream only.
        mActionID = ActionIdGenerator.createActionId(mConfig.getUrl());
        mUUID = UUID.randomUUID().toString();
        if (mActionID != null) {
            initStatModuleOnce();
        } else {
            Log.e(TAG, "Log collection func will not start because of "
                    + "empty Unique Name or Action ID of KSYStreamerConfig");
        }
        checkEnvironment();
        // Starts the timer requested earlier through showWaterMarkTime, including the case where
        // no backend existed at that time.
        if (mWmiTimeEnable) {
            wmiShowTime();
        }
        return ksyStreamer.startStream();
    }

    /**
     * Stop path that reports an abnormal stop with the given code and passes true to the backend,
     * the flag stopStream(boolean) exposes as needResart. Unlike stopStream, it leaves the
     * watermark timer running.
     */
    final boolean stopStreamInternal(int code) {
        if (mLogReportManager != null) {
            mLogReportManager.reportStop(true, code);
            //直播结束，关闭日志上报
            mLogReportManager.setReportEnabled(false);
        }
        isStreaming = false;
        checkEnvironment();
        //移除直播状态监听
        StreamStatusEventHandler.getInstance().
                removeStatusListener(mOnStatusListener);
        return ksyStreamer.stopStream(true);
    }


    /**
     * Same as stopStream(false).
     */
    public boolean stopStream() {
        checkEnvironment();
        return stopStream(false);
    }

    /**
     * Cancels the timer, removes the status listener, reports a normal stop with code 9999 and
     * clears isStreaming, all before checkEnvironment. That cleanup therefore happens even when
     * the later check throws.
     */
    public boolean stopStream(boolean needResart) {
        wmiHideTime();
        //移除直播状态监听
        StreamStatusEventHandler.getInstance().
                removeStatusListener(mOnStatusListener);
        if (mLogReportManager != null) {
            mLogReportManager.reportStop(false, 9999);
            //直播结束，关闭日志上报
            mLogReportManager.setReportEnabled(false);
        }
        isStreaming = false;
        /**<预先去判断，SDK环境是否有问题*/
        checkEnvironment();
        return ksyStreamer.stopStream(needResart);
    }


    /**
     * Both bounds are inclusive, so 0 (silent) and 2 are accepted.
     */
    private boolean isVolumeValid(float volume) {
        return volume >= 0 && volume <= 2;
    }

    /**
     * 透传方法接口
     */
    public void setEnableAudioEffect(boolean enable) {
        checkEnvironment();
        ksyStreamer.setEnableAudioEffect(enable);
    }

    /**
     * 透传方法接口  设置reverb等级
     */
    public void setReverbLevel(int reverbLevel) {
        checkEnvironment();
        ksyStreamer.setReverbLevel(reverbLevel);
    }

    public void setEnableReverb(boolean enable) {
        checkEnvironment();
        ksyStreamer.setEnableReverb(enable);
    }

    public void setMuteAudio(boolean bMute) {
        checkEnvironment();
        ksyStreamer.setMuteAudio(bMute);
    }

    public void showWaterMarkLogo(String picPath, float logoX, float logoY,
                                  float logoW, float logoH, float logoAlpha) {
        checkEnvironment();
        // Clamps alpha into [0, 1]: 1.5 becomes 1.0 and -0.2 becomes 0.0.
        logoAlpha = Math.min(Math.max(0.0f, logoAlpha), 1.0f);
        if (ksyStreamer != null) {
            ksyStreamer.setWaterMarkLogo(picPath, logoX, logoY, logoW, logoH, logoAlpha);
        }
    }

    /**
     * @deprecated use {@link #showWaterMarkLogo(String, float, float, float, float, float)} instead
     */
    @Deprecated
    public void showWaterMarkLogo(String picPath, int logoX, int logoY, int logoW, int logoH, float logoAlpha) {
        Log.e(TAG, "showWaterMarkLogo interface has changed, ignore");
    }

    /**
     * A null path with zero geometry and zero alpha clears the logo.
     */
    public void hideWaterMarkLogo() {
        checkEnvironment();
        ksyStreamer.setWaterMarkLogo(null, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f);
    }

    /**
     * Clamps alpha and stores the settings for the timer task. The timer starts now only when a
     * backend exists; otherwise startStream starts it. A running timer keeps going and picks up
     * the new values.
     */
    public void showWaterMarkTime(float x, float y, float w, int fontColor, float a) {
        a = Math.min(Math.max(0.0f, a), 1.0f);
        mWmiTimeEnable = true;
        mWmiTimeX = x;
        mWmiTimeY = y;
        mWmiTimeW = w;
        mWmiTimeFontColor = fontColor;
        mWmiTimeAlpha = a;
        if (ksyStreamer != null) {
            wmiShowTime();
        }
    }

    /**
     * @deprecated use {@link #showWaterMarkTime(float, float, float, int, float)}  instead
     */
    @Deprecated
    public void showWaterMarkTime(int x, int y, int w, float a, float useless) {
        Log.e(TAG, "showWaterMarkTime interface has changed, ignore");
    }

    /**
     * Clears the flag so startStream will not restart the timer, cancels the timer, and clears the
     * drawn time with null text.
     */
    public void hideWaterMarkTime() {
        mWmiTimeEnable = false;
        wmiHideTime();
        if (ksyStreamer != null) {
            ksyStreamer.setWaterMarkTime(null, 0.0f, 0.0f, 0.0f, 0.0f);
        }
    }

    public KSYStreamerConfig getConfig() {
        checkEnvironment();
        return ksyStreamer.getConfig();
    }

    /**
     * Returns false without a bgm player. Otherwise the PCM listener feeds the mixer, the mixer
     * listener lets the backend read from it, and the result of the player's start is returned.
     */
    public boolean startMixMusic(String filePath,
                                 boolean loop) {
        //ktv implement
        if (mBgmPlayer == null) {
            return false;
        }

        if (mBgmMixerSync == null && ksyStreamer != null) {
            mBgmMixerSync = new AudioMixerSync(
                    getAudioSampleRate());
        }
        // Set listener
        mBgmPlayer.setOnBgmPcmListener(mOnBgmPcmListener);
        if (ksyStreamer != null) {
            ksyStreamer.setOnBgmMixerListener(mOnBgmMixerListener);
        }
        return mBgmPlayer.start(filePath, loop);
    }

    /**
     * Detaches both listeners before stopping, so no PCM arrives mid-teardown. It then flushes
     * leftover samples, keeps the mixer and releases the resampler.
     */
    public boolean stopMixMusic() {
        if (mBgmPlayer == null) {
            return false;
        }
        mBgmPlayer.setOnBgmPcmListener(null);
        if (ksyStreamer != null) {
            ksyStreamer.setOnBgmMixerListener(null);
        }
        mBgmPlayer.stop();

        if (mBgmMixerSync != null) {
            mBgmMixerSync.flush();
        }

        if (mBgmResample != null) {
            mBgmResample.release();
            mBgmResample = null;
        }

        return true;
    }

    public void setBgmPlayer(KSYBgmPlayer mBgmPlayer) {
        this.mBgmPlayer = mBgmPlayer;
    }


    /**
     * Also passes the player to the backend, which uses it in startPlayer.
     */
    public void setPipPlayer(KSYMediaPlayer mPipPlayer) {
        checkEnvironment();
        this.mPipPlayer = mPipPlayer;
        ksyStreamer.setPipPlayer(mPipPlayer);
    }

    /**
     * Returns quietly without a pip player. An existing mixer is flushed so samples from an
     * earlier file or call are not mixed into this one.
     */
    public void startPlayer(String fileName) {
        checkEnvironment();
        if (mPipPlayer == null) {
            return;
        }
        if (mPipMixerSync == null) {
            mPipMixerSync = new AudioMixerSync(getAudioSampleRate());
        } else {
            mPipMixerSync.flush();
        }
        mPipPlayer.setOnAudioPCMAvailableListener(mOnPipPcmListener);
        ksyStreamer.setOnPipMixerListener(mOnPipMixerListener);
        ksyStreamer.startPlayer(fileName);
    }

    /**
     * Detaches listeners and releases the resampler before reattaching and starting the new file.
     * Unlike startPlayer, it does not flush the mixer. Without a pip player it returns with the
     * backend's pip mixer listener cleared.
     */
    public void switchFile(String fileName) {
        checkEnvironment();
        if (mPipPlayer != null)
            mPipPlayer.setOnAudioPCMAvailableListener(null);
        ksyStreamer.setOnPipMixerListener(null);
        if (mPipResample != null) {
            mPipResample.release();
            mPipResample = null;
        }

        if (mPipPlayer == null) {
            return;
        }
        if (mPipMixerSync == null) {
            mPipMixerSync = new AudioMixerSync(getAudioSampleRate());
        }
        mPipPlayer.setOnAudioPCMAvailableListener(mOnPipPcmListener);
        ksyStreamer.setOnPipMixerListener(mOnPipMixerListener);
        ksyStreamer.startPlayer(fileName);
    }

    /**
     * Detaches audio first, stops, clears the player's video data listener and releases the
     * resampler; the mixer is kept.
     */
    public void stopPlayer() {
        checkEnvironment();
        if (mPipPlayer != null) {
            mPipPlayer.setOnAudioPCMAvailableListener(null);
        }
        ksyStreamer.setOnPipMixerListener(null);
        ksyStreamer.stopPlayer();
        if (mPipPlayer != null) {
            mPipPlayer.setVideoRawDataListener(null);
        }

        if (mPipResample != null) {
            mPipResample.release();
            mPipResample = null;
        }
    }

    /**
     * Silently ignored while there is no backend.
     */
    public void setPipLocation(float x, float y, float w, float h) {
        if (ksyStreamer != null
                ) {
            ksyStreamer.setPipTopLeftX(x);
            ksyStreamer.setPipTopLeftY(y);
            ksyStreamer.setPipWidth(w);
            ksyStreamer.setPipHeight(h);
        }
    }

    public void setOnAudioRawDataListener(OnAudioRawDataListener listener) {
        checkEnvironment();
        ksyStreamer.setOnAudioRawDataListener(listener);
    }

    /**
     * Pitch, tempo and speed are forwarded only when a backend exists, and are otherwise dropped.
     */
    public void setPitch(float pitch) {
        if (ksyStreamer != null) {
            ksyStreamer.setPitch(pitch);
        }
    }

    public void setTempo(float tempo) {
        if (ksyStreamer != null) {
            ksyStreamer.setTempo(tempo);
        }
    }

    public void setSpeed(float speedrate) {
        if (ksyStreamer != null) {
            ksyStreamer.setSpeed(speedrate);
        }
    }

    /**
     * Needs a backend from setConfig; this method does not call checkEnvironment.
     */
    public void setInitDoneCallbackEnable(boolean enable) {
        ksyStreamer.setInitDoneCallbackEnable(enable);
    }

    public void showBitmap(Bitmap bitmap) {
        checkEnvironment();
        if (ksyStreamer != null) {
            ksyStreamer.showBitmap(bitmap);
        }
    }

    public void hideBitmap() {
        checkEnvironment();
        if (ksyStreamer != null) {
            ksyStreamer.hideBitmap();
        }
    }

    public void showPipBitmap(Bitmap bitmap, float x, float y, float w, float h) {
        checkEnvironment();
        if (ksyStreamer != null) {
            ksyStreamer.showPipBitmap(bitmap, x, y, w, h);
        }
    }

    public void hidePipBitmap() {
        checkEnvironment();
        if (ksyStreamer != null) {
            ksyStreamer.hidePipBitmap();
        }
    }

    /**
     * Read by initStatModuleOnce, so it takes effect at the next startStream.
     */
    public void setOnLogListener(OnLogEventListener mOnLogListener) {
        checkEnvironment();
        this.mOnLogListener = mOnLogListener;
    }

    /**
     * Throws when the config is null or the constructor received a null context.
     */
    public void setConfig(KSYStreamerConfig config) {
        if (config == null || applicationContext == null) {
            throw new IllegalStateException("method invoking failed " +
                    "applicationContext==null or pConfig ==null !");
        }

        mConfig = config;

        // everything except hardware encoding uses the software streamer
        boolean isSoftWareEncode = true;
        // Only HARDWARE selects the hardware backend; every other encode method falls to the
        // default branch.
        switch (config.getEncodeMethod()) {
            case HARDWARE:
                isSoftWareEncode = false;
                break;
            default:
                break;
        }
        // Every call builds a new streamer and a new log manager, releasing the previous ones.
        if (ksyStreamer != null) {
            // The old backend and log manager are released before being replaced. Listeners,
            // mixers and players held here carry over unchanged.
            ksyStreamer.onDestroy();
        }
        if (mLogReportManager != null) {
            mLogReportManager.release();
        }
        if (isSoftWareEncode) {
            ksyStreamer = new RecordClient(applicationContext);
        } else {
            ksyStreamer = new KSYHardwareStreamer(applicationContext);
        }
        /**<使用隐藏接口将KSYStreamerConfig设置进去*/
        ksyStreamer.setConfig(mConfig);
        // Reapplies the stored volume, so a volume set before or between configs survives the
        // rebuild.
        ksyStreamer.setVoiceVolume(mVoiceVolume);
        CameraConfigHelper.setConfig(mConfig);

        //获取到日志模块
        mLogReportManager = new LogReportManager(applicationContext, ksyStreamer);
        mLogReportManager.setConfig(mConfig);
    }

    /**
     * Swaps the config without rebuilding the backend. The log manager and CameraConfigHelper keep
     * the config from the last setConfig.
     */
    public void updateConfig(KSYStreamerConfig config) {
        mConfig = config;
        if (ksyStreamer != null) {
            ksyStreamer.updateConfig(config);
        }
    }

    @Deprecated
    public void updateUrl(String url) {
        /**<预先去判断，SDK环境是否有问题*/
        checkEnvironment();
        ksyStreamer.updateUrl(url);
    }
    /**
     * 获取当前平均码率
     */
    public float getCurrentBitrate() {
        return !isStreaming ? 0.0f : ksyStreamer.getCurrentBitrate();
    }

    public String getVersion() {
        return VERSION;
    }

    public int getDroppedFrameCount() {
        checkEnvironment();
        return !isStreaming ? 0 : ksyStreamer.getDroppedFrameCount();
    }

    /**
     * Removes every RTC listener on the backend, including this object.
     */
    public void unregisterAllEventListeners() {
        if (ksyStreamer != null)
            ksyStreamer.unregisterAllRTCEventListeners();
    }

    /**
     * Registers this object first, so engine events reach it (and through it the backend) as well
     * as the caller's listener. This object is registered again on every call.
     */
    public void registerRTCEventListener(RTCEngineEventListener listener) {
        if (ksyStreamer != null) {
            ksyStreamer.registerRTCEventListener(this);
            ksyStreamer.registerRTCEventListener(listener);
        }
    }

    /**
     * The RTC wrappers below return 0 when there is no backend.
     */
    public int unregisterRTC() {
        return ksyStreamer !=null?ksyStreamer.unregisterRTC():0;
    }

    public int registerRTC() {
       return ksyStreamer != null?ksyStreamer.registerRTC():0;
    }

    public int rejectCall() {
        return ksyStreamer !=null? ksyStreamer.rejectCall() : 0;
    }

    /**
     * Returns -1 when the config has no RTC unique name, whether null or empty. Otherwise it sets
     * up a 16000 Hz pip mixer as answerCall does, then starts the call.
     */
    public int startCall(String peerName) {
        if (TextUtils.isEmpty(mConfig.getRTCUniqueName())) {
            return -1;
        }
        if (mPipMixerSync == null) {
            mPipMixerSync = new AudioMixerSync(16000);
        }
        ksyStreamer.setOnPipMixerListener(mOnRTCMixerListener);
        return ksyStreamer != null ? ksyStreamer.startCall(peerName) : 0;
    }

    public int stopCall() {
        return ksyStreamer != null ?ksyStreamer.stopCall() : 0;
    }

    /**
     * Authentication failures are not forwarded to the backend.
     */
    @Override
    public void onAuthFailed() {
    }

    /**
     * After forwarding, subscribes this object to NativeRTC remote audio so onRTCAudioRawData
     * fills the pip mixer; onCallStop removes the subscription.
     */
    @Override
    public void onCallStart(int status) {
        if (ksyStreamer != null) {
            ksyStreamer.onCallStart(status);
        }
        NativeRTC.setAudioRawDataListener(this);
    }

    @Override
    public void onCallStop(int status) {
        if (ksyStreamer != null) {
            ksyStreamer.onCallStop(status);
        }
        NativeRTC.setAudioRawDataListener(null);
    }

    @Override
    public void onDataChannelConnectChange(int status) {
    }

    @Override
    public void onIncomingCall(String remoteName) {
        if (ksyStreamer != null) {
            ksyStreamer.onIncomingCall(remoteName);
        }
    }

    /**
     * Converts little-endian 16-bit PCM bytes to samples using the array length: 640 bytes become
     * 320 shorts. Data is dropped while no pip mixer exists, and the timestamp is not used.
     */
    @Override
    public void onRTCAudioRawData(byte[] data, int size, long timestamp) {
        if (mPipMixerSync != null && data != null) {
            short[] samples = AudioUtils.byteToShortArray(data, data.length / 2);
            mPipMixerSync.put(samples);
        }
    }

    @Override
    public void onRegister(int status) {
        if (ksyStreamer != null) {
            ksyStreamer.onRegister(status);
        }
    }

    @Override
    public void onServiceError() {
        if (ksyStreamer != null) {
            ksyStreamer.onServiceError();
        }
    }

    @Override
    public void onUnregister(int status) {
        if (ksyStreamer != null) {
            ksyStreamer.onUnregister(status);
        }
    }

    /**
     * Like the other statistics getters, it returns 0 while not streaming and needs a backend.
     */
    public int getUploadedKBytes() {
        checkEnvironment();
        return !isStreaming ? 0 : ksyStreamer.getUploadedKBytes();
    }

    public int getDnsParseTime() {
        checkEnvironment();
        return !isStreaming ? 0 : ksyStreamer.getDnsParseTime();
    }

    public int getConnectTime() {
        checkEnvironment();
        return !isStreaming ? 0 : ksyStreamer.getConnectTime();
    }

    public String getRtmpHostIP() {
        checkEnvironment();
        // Returns an empty string rather than null while not streaming.
        return !isStreaming ? "" : ksyStreamer.getRtmpHostIP();
    }

    /**
     * These listeners are built at field initialization, each bound to this object. The RTC and
     * pip mixer listeners share setOnPipMixerListener, so only the most recently set one is
     * active.
     */
    private OnPipMixerListener mOnRTCMixerListener = new RtcMixerListener(this);

    private KSYMediaPlayer.OnAudioPCMListener mOnPipPcmListener = new PipPcmListener(this);

    private OnPipMixerListener mOnPipMixerListener = new PipMixerListener(this);

    private KSYBgmPlayer.OnBgmPcmListener mOnBgmPcmListener = new BgmPcmListener(this);
    private OnBgmMixerListener mOnBgmMixerListener = new StreamerBgmMixerListener(this);

    /**
     * Added to the status handler by startStream and removed by both stop paths.
     */
    public OnStatusListener mOnStatusListener = new StreamerStatusListener(this);
}
