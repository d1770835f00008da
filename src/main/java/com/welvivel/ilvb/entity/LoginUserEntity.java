package com.welvivel.ilvb.entity;

/**
 * The signed-in user as the login reply gives it; sip/sport name the user's chat server and
 * upLiveUrl the push address.
 */
public class LoginUserEntity {
    private String uid;
    private String nickname;
    private String face;
    private String upLiveUrl;
    private String sip;
    private String sport;

    public String getUid() {
        return uid;
    }

    public String getNickname() {
        return nickname;
    }

    public String getFace() {
        return face;
    }

    public String getUpLiveUrl() {
        return upLiveUrl;
    }

    public String getSip() {
        return sip;
    }

    public String getSport() {
        return sport;
    }
}
