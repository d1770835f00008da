/*
 * Stand-in for the IM SDK's user info (io.rong, not served; the IM service is a server that can't
 * be had): the sender carried with a message (only its id is read).
 */
package io.rong.imlib.model;

import android.net.Uri;

public class UserInfo {
    private final String userId;

    public UserInfo(String userId, String name, Uri portraitUri) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }
}
