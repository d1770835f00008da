/*
 * get opens the connection with the stored timeouts, reads the input stream for statuses below 400
 * and the error stream otherwise, decodes the body as UTF-8 and disconnects in its finally block
 * before the listener is called. An IOException from opening, the status line or the read gives
 * status -1 and a null body. setUrl only stores the address, and get overwrites it with its
 * argument.
 */
package com.ralviria.recordlib.service.util.https;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * A GET on the calling thread through HttpURLConnection (so the JVM's proxy and TLS settings
 * apply); the status and body go to the listener, a failed connection as status -1.
 */
public class HttpRequest {
    private static final String TAG = "HttpRequest";

    private HttpResponseListener responseListener;
    /**
     * Milliseconds; 0, the default, means HttpURLConnection waits without limit.
     */
    private int connectTimeout;
    private int readTimeout;
    private String url;

    public void setResponseListener(HttpResponseListener listener) {
        responseListener = listener;
    }

    public void setConnectTimeout(int timeout) {
        connectTimeout = timeout;
    }

    public void setReadTimeout(int timeout) {
        readTimeout = timeout;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void get(String url) {
        this.url = url;
        HttpResponse response;
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(connectTimeout);
            conn.setReadTimeout(readTimeout);
            int status = conn.getResponseCode();
            // getErrorStream can be null when the server sent no body, hence the empty string
            // below.
            InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
            response = new HttpResponse(status, in == null ? "" : read(in));
        } catch (IOException e) {
            Log.e(TAG, "GET " + url + " failed: " + e);
            response = new HttpResponse(-1, null);
        } finally {
            if (conn != null) conn.disconnect();
        }
        if (responseListener != null) responseListener.onHttpResponse(response);
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        in.close();
        return out.toString("UTF-8");
    }
}
