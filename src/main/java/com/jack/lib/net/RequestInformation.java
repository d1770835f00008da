/*
 * Sends one HTTP request on a shared thread pool and hands the outcome to a callback on the main
 * thread. The caller sets the callback and then calls execute(). The worker opens the connection
 * and reads the whole body into memory. The callback parses the body as UTF-8 text, and then
 * either onCallback gets the result or onFailure gets whatever was thrown, parse errors included,
 * wrapped in AppException.
 */
package com.jack.lib.net;

import android.os.Handler;
import android.os.Looper;

import com.jack.lib.AppException;
import com.jack.lib.net.callback.AbstractCallback;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** One HTTP request; execute() sends it off the main thread and answers the callback on it. */
public class RequestInformation {
    /**
     * A cached pool reuses an idle thread or starts a new one for each execute(), so several
     * requests can run at once.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();
    private final String url;
    private final String method;
    private AbstractCallback<?> callback;

    public RequestInformation(String url, String method) {
        this.url = url;
        this.method = method;
    }

    public void setCallback(AbstractCallback<?> callback) {
        this.callback = callback;
    }

    public void execute() {
        // The callback is captured here, so a later setCallback does not change which callback
        // this request answers.
        final AbstractCallback<?> callback = this.callback;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                request(callback);
            }
        });
    }

    private <T> void request(final AbstractCallback<T> callback) {
        final Handler handler = new Handler(Looper.getMainLooper());
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method);
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            // For an error status getInputStream throws, and the catch below reports it as a
            // failure.
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                // read returns -1 at the end of the stream and never 0 for a non-empty buffer, so
                // the loop stops there.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    body.write(buffer, 0, n);
                }
            }
            // Parsing runs on the worker thread, and only the delivery is posted to the main
            // thread.
            final T result = callback.parse(body.toString("UTF-8"));
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onCallback(result);
                }
            });
        } catch (final Exception e) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onFailure(new AppException(e));
                }
            });
        }
    }
}
