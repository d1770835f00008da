package com.ralviria.recordlib.service.core;

import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;

import com.ralviria.recordlib.service.hardware.ksyfilter.KSYImageFilter;
import com.ralviria.recordlib.service.rtc.RTCEngineEventListener;
import com.ralviria.recordlib.service.streamer.OnPreviewFrameListener;
import com.ralviria.recordlib.service.util.CameraProxy;
import com.ralviria.recordlib.service.util.audio.OnAudioRawDataListener;
import com.ralviria.recordlib.service.util.audio.OnBgmMixerListener;
import com.ralviria.recordlib.service.util.audio.OnPipMixerListener;
import com.ksyun.media.player.KSYMediaPlayer;

/**
 * Public contract of a streamer. It covers preview display, bitmap and picture-in-picture
 * overlays, voice effects and mixing, background and PiP players, watermarks, starting and
 * stopping the stream, statistics, and RTC registration and calls. The RTC request methods
 * (registerRTC, startCall and the rest) return int codes, and the on-prefixed methods at the end
 * take events back in.
 */
public interface KSYStreamerApi {

    /**
     * 设置本地预览SurfaceView
     */
    void setDisplayPreview(GLSurfaceView preview);

    /**
     * 更新编码url
     */
    @Deprecated
    void updateUrl(String url);


    void setLogInterval(int msInterval);


    /**
     * showBitmap and hideBitmap form a pair, as showPipBitmap and hidePipBitmap do.
     */
    void showBitmap(Bitmap pic);

    /**
     * This takes screen size and crop offsets with the bitmap; the placement is set separately
     * through the four setPip setters below.
     */
    void showPipBitmap(Bitmap bmp, float screenWidth, float screenHeight, float xCropOffset, float yCropOffset);

    void hideBitmap();

    void hidePipBitmap();

    void setPipTopLeftX(float pipTopLeftX);

    void setPipTopLeftY(float pipTopLeftY);

    void setPipWidth(float pipWidth);

    void setPipHeight(float pipHeight);


    void setOnPreviewFrameListener(OnPreviewFrameListener l);

    /**
     * 设置音频原始pcm数据回调
     */
    void setOnAudioRawDataListener(OnAudioRawDataListener l);

    CameraProxy getCameraProxy();


    /**
     * updateConfig and setConfig both take a whole KSYStreamerConfig; getConfig returns the
     * current one.
     */
    void updateConfig(KSYStreamerConfig newConfig);

    /**
     * 获取视频实际预览size
     */
    int getActualWidth();

    int getActualHeight();


    String getRtmpHostIP();

    /**
     * 获取音频采样率
     */
    int getAudioSampleRate();

    /**
     * 使用rtc服务的时候需要初始化rtc
     */
    int registerRTC();

    /**
     * 如果不想使用rtc服务需要反初始化
     */
    int unregisterRTC();

    /**
     * Call control returns an int status, as registerRTC and unregisterRTC do; the meaning of the
     * values is left to the implementation.
     */
    int startCall(String domain);

    int stopCall();

    int answerCall();

    int rejectCall();

    /**
     * The statistics getters from here down to getEncodedFrames only read values and take no
     * arguments.
     */
    int getConnectTime();

    int getDnsParseTime();

    long getCurrentUnixTime();

    int getUploadedKBytes();

    float getCurrentBitrate();

    int getDroppedFrameCount();

    /**
     * The AM and BM counters are separate getters alongside the plain dropped-frame count.
     */
    int getDroppedFrameCountAM();

    int getDroppedFrameCountBM();

    long getEncodedFrames();

    void setVoiceVolume(float amount);

    /**
     * Set whether to enable reverb sound effects
     */
    void setEnableReverb(boolean enableReverb);

    /**
     * Set reverberation level
     */
    void setReverbLevel(int level);

    /**
     * Set pitch
     */
    void setPitch(float pitch);

    /**
     * Set tempo
     */
    void setTempo(float tempo);

    /**
     * Set playback speed
     */
    void setSpeed(float speed);

    /**
     * Enable the voice out of headphones
     */
    void setEnableEarMirror(boolean enable);

    void enableDebugLog(boolean debug);

    void onDestroy();

    void setConfig(KSYStreamerConfig config);

    KSYStreamerConfig getConfig();

    boolean startStream();

    boolean stopStream(boolean onServiceKilled);

    void startPlayer(String url);

    void stopPlayer();

    /**
     * 切换前后摄像头。
     */
    void switchCamera();

    /**
     * 是否为前置摄像头
     */
    boolean isFrontCamera();

    /**
     * 设置是否采集摄像头水平镜像
     */
    void setEnableCameraMirror(boolean enable);

    void setIsSlightBeauty(boolean isSlightBeauty);

    boolean isTorchSupported();

    /**
     * This returns a boolean result for the requested torch state; isTorchSupported can be checked
     * first.
     */
    boolean toggleTorch(boolean needTorch);

    void onPause();

    void onResume();

    void setMuteAudio(boolean muteAudio);

    /**
     * The three overloads choose a beauty filter by object, by object with a count, or by an int
     * type code.
     */
    void setBeautyFilter(KSYImageFilter filter);

    void setBeautyFilter(KSYImageFilter filter, int count);

    void setBeautyFilter(int filterType);

    void setOnBgmMixerListener(OnBgmMixerListener l);

    /**
     * The listener type is OnPipMixerListener, which both PipMixerListener and RtcMixerListener
     * implement.
     */
    void setOnPipMixerListener(OnPipMixerListener l);

    void setPipPlayer(KSYMediaPlayer pipPlayer);

    void setInitDoneCallbackEnable(boolean enable);

    /**
     * Position and size are given as ratio floats, and alpha is given separately.
     */
    void setWaterMarkLogo(String logoPath,
                          float regionLeftRatio,
                          float regionTopRatio,
                          float regionWidthRatio,
                          float regionHeightRatio,
                          float alpha);

    /**
     * Unlike the logo, this takes no height ratio; WatermarkTimeTask calls it on every timer tick
     * with a newly drawn bitmap.
     */
    void setWaterMarkTime(Bitmap bmp,
                          float regionLeftRatio,
                          float regionTopRatio,
                          float regionWidthRatio,
                          float alpha);

    void setEnableAudioEffect(boolean enable);

    int getEstimateBandWidth();

    int getAudioSampleSize();

    void onIncomingCall(String from);

    /**
     * Listeners can only be removed all at once; there is no call to remove a single one.
     */
    void registerRTCEventListener(RTCEngineEventListener listener);

    void unregisterAllRTCEventListeners();

    /**
     * These event methods carry no result back; all of them except onServiceError take a state
     * int.
     */
    void onServiceError();

    void onRegister(int state);

    void onUnregister(int state);

    void onCallStart(int state);

    void onCallStop(int state);
}
