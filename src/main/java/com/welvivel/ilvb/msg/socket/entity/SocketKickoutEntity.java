package com.welvivel.ilvb.msg.socket.entity;

/** The server signed this client out; msg says why. */
public class SocketKickoutEntity extends BaseSocketEntity {
    private String msg;

    public String getMsg() {
        return msg;
    }
}
