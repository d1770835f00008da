/*
 * Stand-in for the IM SDK's text message (io.rong, not served; the IM service is a server that
 * can't be had): the text, the sender's user info and an extra string.
 */
package io.rong.message;

import io.rong.imlib.model.UserInfo;

public class TextMessage {
    private final String content;
    private UserInfo userInfo;
    private String extra;

    private TextMessage(String content) {
        this.content = content;
    }

    public static TextMessage obtain(String text) {
        return new TextMessage(text);
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }
}
