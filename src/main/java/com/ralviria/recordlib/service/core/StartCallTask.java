/*
 * Runnable that starts a native RTC call and then sets mRTCState to 4. The callee id is the SIP
 * uid plus the configured unique name, the same value DomainQueryTask sent in its lookup.
 */
package com.ralviria.recordlib.service.core;

import com.ralviria.recordlib.service.rtc.NativeRTC;

class StartCallTask implements Runnable {
    final DomainQueryResponseHandler parent;
    final String domain;

    StartCallTask(DomainQueryResponseHandler parent, String domain) {
        this.parent = parent;
        this.domain = domain;
    }

    @Override
    public void run() {
        NativeRTC.startCall(parent.parent.sipUid + parent.parent.streamer.mConfig.getRTCUniqueName(), domain);
        parent.parent.streamer.mRTCState.set(4);
    }
}
