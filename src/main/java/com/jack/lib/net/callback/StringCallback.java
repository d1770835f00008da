package com.jack.lib.net.callback;

/** Hands on the reply's body as it came. */
public abstract class StringCallback extends AbstractCallback<String> {
    @Override
    public String parse(String body) {
        return body;
    }
}
