package com.ralviria.recordlib.service.core;

/**
 * Minimal form (issue 5) with only what the camera pieces read; issue 3 writes the full config.
 */
public class KSYStreamerConfig {
    private int mVideoResolution = 1;
    private boolean mDefaultFront;

    public static class Builder {
        private final KSYStreamerConfig mConfig = new KSYStreamerConfig();

        public Builder setDefaultFront(boolean front) {
            mConfig.mDefaultFront = front;
            return this;
        }

        public KSYStreamerConfig build() {
            return mConfig;
        }
    }

    public int getVideoResolution() {
        return mVideoResolution;
    }

    public boolean getDefaultFront() {
        return mDefaultFront;
    }
}
