/*
 * Handles the reply to the lookup sent by DomainQueryTask. On HTTP 200 it reads the domain field
 * and submits a StartCallTask to the streamer's RTC executor; any other status code is passed to
 * NativeRTC.onStartCall.
 */
package com.ralviria.recordlib.service.core;

import android.text.TextUtils;
import android.util.Log;

import com.ralviria.recordlib.service.rtc.NativeRTC;
import com.ralviria.recordlib.service.util.https.HttpResponse;
import com.ralviria.recordlib.service.util.https.HttpResponseListener;

import org.json.JSONException;
import org.json.JSONObject;

class DomainQueryResponseHandler implements HttpResponseListener {
    final DomainQueryTask parent;

    DomainQueryResponseHandler(DomainQueryTask parent) {
        this.parent = parent;
    }

    @Override
    public void onHttpResponse(HttpResponse response) {
        JSONObject jsonObject;
        if (response.getStatusCode() == 200) {
            try {
                jsonObject = new JSONObject(response.getBody());
                String domain = jsonObject.getString("domain");
                // An empty domain ends the attempt quietly: no call task is submitted and nothing
                // is reported.
                if (!TextUtils.isEmpty(domain)) {
                    parent.streamer.mRTCService.submit(new StartCallTask(this, domain));
                }
            } catch (JSONException e) {
                // A malformed body or a missing domain key is only logged; no failure reaches the
                // native layer.
                Log.e("KSYHardwareStreamer", "RTC init failed ");
                e.printStackTrace();
            }
        } else {
            NativeRTC.onStartCall(response.getStatusCode());
        }
    }

}
