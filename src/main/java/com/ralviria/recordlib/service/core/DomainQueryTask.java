/*
 * Runnable that looks up the RTC domain for a callee with an HTTP GET, using 5-second connect and
 * read timeouts. DomainQueryResponseHandler keeps this task so that it can reach the uid and the
 * streamer later.
 */
package com.ralviria.recordlib.service.core;

import com.ralviria.recordlib.service.util.https.HttpRequest;

class DomainQueryTask implements Runnable {
    final KSYHardwareStreamer streamer;
    final String sipUid;

    DomainQueryTask(KSYHardwareStreamer streamer, String sipUid) {
        this.streamer = streamer;
        this.sipUid = sipUid;
    }

    @Override
    public void run() {
        DomainQueryResponseHandler responseHandler = new DomainQueryResponseHandler(this);
        HttpRequest request = new HttpRequest();
        request.setResponseListener(responseHandler);
        request.setConnectTimeout(5000);
        request.setReadTimeout(5000);
        // The query value is the uid followed directly by the unique name, so uid 1001 and name
        // abc send sipuid=1001abc; StartCallTask builds the callee id the same way.
        request.get("https://rtc.example:6001/querydomain?sipuid=" + sipUid + streamer.mConfig.getRTCUniqueName());
    }
}
