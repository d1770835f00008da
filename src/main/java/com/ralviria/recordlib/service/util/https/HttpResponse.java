package com.ralviria.recordlib.service.util.https;

/**
 * Status and body of an HTTP reply. A connection that failed has status -1 and no body.
 */
public class HttpResponse {
    private final int statusCode;
    private final String body;

    public HttpResponse(int statusCode, String body) {
        this.statusCode = statusCode;
        this.body = body;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getBody() {
        return body;
    }
}
