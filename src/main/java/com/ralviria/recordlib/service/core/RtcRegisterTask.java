/*
 * Runnable that takes the credentials read by RtcAuthResponseHandler, initializes the native RTC
 * engine and registers the SIP account. The order is fixed: Android globals first, then engine
 * init, then mRTCState is set to 1, then register is sent with the uid, domain and token.
 */
package com.ralviria.recordlib.service.core;

import android.os.Build;

import com.ralviria.recordlib.service.rtc.NativeRTC;
import com.ralviria.recordlib.service.streamer.camera.CameraSharedData;

class RtcRegisterTask implements Runnable {
    final RtcAuthResponseHandler parent;
    final String domain;
    final String turnServer;
    final String turnUser;
    final String turnPassword;
    final String sipUid;
    final String token;

    RtcRegisterTask(RtcAuthResponseHandler parent, String domain, String turnServer, String turnUser, String turnPassword, String sipUid, String token) {
        this.parent = parent;
        this.domain = domain;
        this.turnServer = turnServer;
        this.turnUser = turnUser;
        this.turnPassword = turnPassword;
        this.sipUid = sipUid;
        this.token = token;
    }

    @Override
    public void run() {
        NativeRTC.initializeAndroidGlobals(parent.streamer.mActivity, true, true, false);
        // TLS is forced on when the manufacturer string contains Xiaomi and otherwise comes from
        // config. The configured video bitrate is multiplied by 1024, so 500 becomes 512000, and
        // the size comes from the camera's actual dimensions.
        NativeRTC.init("sip:" + domain, true, (Build.MANUFACTURER.contains("Xiaomi") || parent.streamer.mConfig.isEnableTLS()), CameraSharedData.actualWidth, CameraSharedData.actualHeight, parent.streamer.mConfig.getRTCFps(), parent.streamer.mConfig.getRTCVideoBitrate() * 1024, parent.streamer.mConfig.getRTCAudioSampleRate(), turnServer, turnUser, turnPassword);
        parent.streamer.mRTCState.set(1);
        NativeRTC.register(sipUid, domain, token);
    }
}
