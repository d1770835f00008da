package com.welvivel.ilvb.msg.socket.entity;

import com.google.gson.JsonObject;

/**
 * A private message from uid to recv: id is the server's; lid, the sender's own id, comes back
 * only in the acknowledgement to the sender. data holds the content (a text's "msg").
 */
public class SocketPrivEntity extends BaseSocketEntity {
    private String id;
    private String lid;
    private int uid;
    private int recv;
    private int msg_type;
    private JsonObject data;
    private long time;
    private String face;
    private String nickname;

    public String getId() {
        return id;
    }

    public String getLid() {
        return lid;
    }

    public int getUid() {
        return uid;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    public int getRecv() {
        return recv;
    }

    public int getMsg_type() {
        return msg_type;
    }

    public JsonObject getData() {
        return data;
    }

    public long getTime() {
        return time;
    }

    public String getFace() {
        return face;
    }

    public String getNickname() {
        return nickname;
    }
}
