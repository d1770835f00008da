package com.welvivel.ilvb.msg.socket.entity;

/** Sent to the server: uid has its messages up to time. */
public class SocketSyncTimeEntity extends BaseSocketEntity {
    private long time;
    private int uid;

    public void setTime(long time) {
        this.time = time;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }
}
