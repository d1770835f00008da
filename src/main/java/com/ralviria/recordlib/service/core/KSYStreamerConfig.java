/*
 * Holds the push settings as plain mutable fields with defaults, and nothing here checks ranges or
 * consistency, so values reach the recorders exactly as set. Builder.build returns the very object
 * the Builder fills, so later Builder calls still change a config already handed out. A few stream
 * values also have setters on the config itself (URL, sample rate, front-camera mirror, callee
 * mode), so they can be changed after building. The recorders read the URL, frame rate, starting
 * bitrate and sample rate when they open the engine and audio core.
 */
package com.ralviria.recordlib.service.core;

/**
 * Settings of one push: the stream, the camera, and the RTC call. The Builder sets the stream
 * values; the RTC setters chain on the config itself. Bitrates are in kbps, rates in Hz.
 */
public class KSYStreamerConfig {

    /**
     * The encoder a push uses; SOFTWARE is the default below.
     */
    public enum ENCODE_METHOD {
        SOFTWARE, HARDWARE
    }

    /**
     * Null until set; both recorders read it each time they open the engine.
     */
    private String mUrl;
    /**
     * HardwareRecorder spaces frames at 1000 / rate ms, so 15 lets at most one frame through in
     * each 66 ms.
     */
    private int mFrameRate = 15;
    /**
     * Floor, starting value and ceiling of the average video bitrate; only the starting value has
     * a getter, and it is what the engine is opened with.
     */
    private int mMinAverageVideoBitrate = 600;
    private int mInitAverageVideoBitrate = 800;
    private int mMaxAverageVideoBitrate = 1200;
    private boolean mAutoAdjustBitrate;
    private int mVideoResolution = 1;
    private int mAudioBitrate = 32;
    /**
     * Both recorders build their StreamerCore with this rate, and the engine is opened with the
     * core's rate.
     */
    private int mSampleAudioRateInHz = 44100;
    private ENCODE_METHOD mEncodeMethod = ENCODE_METHOD.SOFTWARE;
    /**
     * These flags start false until a setter turns them on.
     */
    private boolean mEnableStreamStatModule;
    private boolean mDefaultLandscape;
    private boolean mDefaultFront;
    private boolean mFrontCameraMirror;
    /**
     * Settable both from the Builder and on the built config.
     */
    private boolean mCalleeMode;

    /**
     * Identity and credentials for the RTC service, all null until their setters run.
     */
    private String mRTCAuthURI;
    private String mRTCAuthString;
    private String mRTCUID;
    private String mRTCUniqueName;
    // Small window of the peer, as ratios of the picture.
    private float mRTCPipLeft;
    /**
     * The window fields start at 0, so the window has no size until width and height are set.
     */
    private float mRTCPipTop;
    private float mRTCPipWidth;
    private float mRTCPipHeight;
    /**
     * Frame rate and bitrate (kbps) of the call's video, kept apart from the push's own values.
     */
    private int mRTCFps = 15;
    private int mRTCVideoBitrate = 256;
    // The call's audio runs at 16000 Hz, the rate the hardware streamer and the RTC mixer use.
    private int mRTCAudioSampleRate = 16000;
    private boolean mEnableTLS;

    /**
     * Fills one config in place, and each setter returns the Builder so calls chain. A field whose
     * setter is never called keeps its default above.
     */
    public static class Builder {
        /**
         * Created along with the Builder, so one Builder yields one config however often build()
         * is called.
         */
        private final KSYStreamerConfig mConfig = new KSYStreamerConfig();

        public Builder setmUrl(String url) {
            mConfig.mUrl = url;
            return this;
        }

        public Builder setAutoAdjustBitrate(boolean autoAdjust) {
            mConfig.mAutoAdjustBitrate = autoAdjust;
            return this;
        }

        public Builder setFrameRate(int frameRate) {
            mConfig.mFrameRate = frameRate;
            return this;
        }

        public Builder setMinAverageVideoBitrate(int kbps) {
            mConfig.mMinAverageVideoBitrate = kbps;
            return this;
        }

        public Builder setInitAverageVideoBitrate(int kbps) {
            mConfig.mInitAverageVideoBitrate = kbps;
            return this;
        }

        public Builder setMaxAverageVideoBitrate(int kbps) {
            mConfig.mMaxAverageVideoBitrate = kbps;
            return this;
        }

        public Builder setVideoResolution(int resolution) {
            mConfig.mVideoResolution = resolution;
            return this;
        }

        public Builder setAudioBitrate(int kbps) {
            mConfig.mAudioBitrate = kbps;
            return this;
        }

        public Builder setEncodeMethod(ENCODE_METHOD method) {
            mConfig.mEncodeMethod = method;
            return this;
        }

        public Builder setSampleAudioRateInHz(int rate) {
            mConfig.mSampleAudioRateInHz = rate;
            return this;
        }

        public Builder setEnableStreamStatModule(boolean enable) {
            mConfig.mEnableStreamStatModule = enable;
            return this;
        }

        public Builder setDefaultLandscape(boolean landscape) {
            mConfig.mDefaultLandscape = landscape;
            return this;
        }

        public Builder setDefaultFront(boolean front) {
            mConfig.mDefaultFront = front;
            return this;
        }

        public Builder setCalleeMode(boolean calleeMode) {
            mConfig.mCalleeMode = calleeMode;
            return this;
        }

        /**
         * Returns the same instance on every call, not a copy.
         */
        public KSYStreamerConfig build() {
            return mConfig;
        }
    }

    public String getUrl() {
        return mUrl;
    }

    /**
     * Lets the URL change after building; RecordClient.updateUrl goes through here, and the next
     * engine open reads it.
     */
    public void setUrl(String url) {
        mUrl = url;
    }

    public int getFrameRate() {
        return mFrameRate;
    }

    public int getInitAverageVideoBitrate() {
        return mInitAverageVideoBitrate;
    }

    public int getVideoResolution() {
        return mVideoResolution;
    }

    public int getSampleAudioRateInHz() {
        return mSampleAudioRateInHz;
    }

    public void setSampleAudioRateInHz(int rate) {
        mSampleAudioRateInHz = rate;
    }

    public ENCODE_METHOD getEncodeMethod() {
        return mEncodeMethod;
    }

    public boolean isEnableStreamStatModule() {
        return mEnableStreamStatModule;
    }

    public boolean getDefaultFront() {
        return mDefaultFront;
    }

    /**
     * Only stores the flag, so RecordClient also tells its renderer directly.
     */
    public void setFrontCameraMirror(boolean mirror) {
        mFrontCameraMirror = mirror;
    }

    /**
     * Returns the config so it chains like the RTC setters, unlike the other plain setters.
     */
    public KSYStreamerConfig setCalleeMode(boolean calleeMode) {
        mCalleeMode = calleeMode;
        return this;
    }

    public String getRTCAuthURI() {
        return mRTCAuthURI;
    }

    public KSYStreamerConfig setRTCAuthURI(String uri) {
        mRTCAuthURI = uri;
        return this;
    }

    public String getRTCAuthString() {
        return mRTCAuthString;
    }

    public KSYStreamerConfig setRTCAuthString(String authString) {
        mRTCAuthString = authString;
        return this;
    }

    public String getRTCUID() {
        return mRTCUID;
    }

    public KSYStreamerConfig setRTCUID(String uid) {
        mRTCUID = uid;
        return this;
    }

    public String getRTCUniqueName() {
        return mRTCUniqueName;
    }

    public KSYStreamerConfig setRTCUniqueName(String uniqueName) {
        mRTCUniqueName = uniqueName;
        return this;
    }

    public KSYStreamerConfig setRTCPipLeft(float left) {
        mRTCPipLeft = left;
        return this;
    }

    public KSYStreamerConfig setRTCPipTop(float top) {
        mRTCPipTop = top;
        return this;
    }

    public KSYStreamerConfig setRTCPipWidth(float width) {
        mRTCPipWidth = width;
        return this;
    }

    public KSYStreamerConfig setRTCPipHeight(float height) {
        mRTCPipHeight = height;
        return this;
    }

    public int getRTCFps() {
        return mRTCFps;
    }

    public KSYStreamerConfig setRTCFps(int fps) {
        mRTCFps = fps;
        return this;
    }

    public int getRTCVideoBitrate() {
        return mRTCVideoBitrate;
    }

    public KSYStreamerConfig setRTCVideoBitrate(int kbps) {
        mRTCVideoBitrate = kbps;
        return this;
    }

    /**
     * There is no setter, so every config keeps the rate set above.
     */
    public int getRTCAudioSampleRate() {
        return mRTCAudioSampleRate;
    }

    public boolean isEnableTLS() {
        return mEnableTLS;
    }

    public KSYStreamerConfig setEnableTLS(boolean enable) {
        mEnableTLS = enable;
        return this;
    }
}
