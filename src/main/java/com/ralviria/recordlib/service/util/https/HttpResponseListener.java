package com.ralviria.recordlib.service.util.https;

/**
 * Receives the reply of an {@link HttpRequest}.
 */
public interface HttpResponseListener {
    void onHttpResponse(HttpResponse response);
}
