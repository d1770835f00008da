package com.welvivel.ilvb.msg.socket.entity;

/** uid has read the messages of its conversation with recv. */
public class SocketReadEntity extends BaseSocketEntity {
    private int uid;
    private int recv;

    public int getUid() {
        return uid;
    }

    public int getRecv() {
        return recv;
    }
}
