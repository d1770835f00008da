/*
 * Handles the RTC authorization reply. On HTTP 200 it reads the token, SIP uid, domain and TURN
 * details from the JSON body and submits an RtcRegisterTask with them to the streamer's RTC
 * executor. A non-200 status or a JSON error reports failure through NativeRTC.onAuthFailed.
 */
package com.ralviria.recordlib.service.core;

import android.text.TextUtils;
import android.util.Log;

import com.ralviria.recordlib.service.rtc.NativeRTC;
import com.ralviria.recordlib.service.util.https.HttpResponse;
import com.ralviria.recordlib.service.util.https.HttpResponseListener;

import org.json.JSONException;
import org.json.JSONObject;

class RtcAuthResponseHandler implements HttpResponseListener {
    final KSYHardwareStreamer streamer;

    RtcAuthResponseHandler(KSYHardwareStreamer streamer) {
        this.streamer = streamer;
    }

    @Override
    public void onHttpResponse(HttpResponse response) {
        JSONObject jsonObject;
        if (response.getStatusCode() == 200) {
            try {
                jsonObject = new JSONObject(response.getBody());
                // getString throws JSONException for a missing key, and reads a number as its
                // text. A missing key also reports an auth failure.
                String token = jsonObject.getString("token");
                String sip_uid = jsonObject.getString("sip_uid");
                String domain = jsonObject.getString("domain");
                String turn_server = jsonObject.getString("turn_server");
                String turn_port = jsonObject.getString("turn_port");
                String turn_user = jsonObject.getString("turn_user");
                String turn_password = jsonObject.getString("turn_password");
                // For example, turn_server relay.example and turn_port 3478 give
                // turn:relay.example:3478, which is passed on as the TURN server.
                String turn_uri = "turn:" + turn_server + ":" + turn_port;
                // Only the token, uid and domain are checked for emptiness. If any of them is
                // empty, nothing is submitted and no failure is reported; empty TURN fields still
                // go through.
                if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(sip_uid) && !TextUtils.isEmpty(domain)) {
                    streamer.mRTCService.submit(new RtcRegisterTask(this, domain, turn_uri, turn_user, turn_password, sip_uid, token));
                }
            } catch (JSONException e) {
                Log.e("KSYHardwareStreamer", "RTC init failed ");
                e.printStackTrace();
                NativeRTC.onAuthFailed();
            }
        } else {
            NativeRTC.onAuthFailed();
        }
    }
}
