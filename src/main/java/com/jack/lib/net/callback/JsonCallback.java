package com.jack.lib.net.callback;

import com.google.gson.Gson;

/** Hands on the reply's JSON body read into the return type. */
public abstract class JsonCallback<T> extends AbstractCallback<T> {
    private Class<T> returnType;

    public JsonCallback<T> setReturnType(Class<T> returnType) {
        this.returnType = returnType;
        return this;
    }

    @Override
    public T parse(String body) {
        return new Gson().fromJson(body, returnType);
    }
}
