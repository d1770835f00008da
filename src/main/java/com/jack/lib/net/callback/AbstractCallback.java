package com.jack.lib.net.callback;

import com.jack.lib.AppException;

/** What RequestInformation hands the reply to, on the main thread. */
public abstract class AbstractCallback<T> {
    public abstract void onCallback(T object);

    public abstract void onFailure(AppException exception);

    /** Turns the reply's body into what onCallback takes. */
    public abstract T parse(String body) throws Exception;
}
