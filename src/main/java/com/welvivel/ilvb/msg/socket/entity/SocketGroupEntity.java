package com.welvivel.ilvb.msg.socket.entity;

/** A message to the group mid, with the sender's and the group's name and face. */
public class SocketGroupEntity extends SocketPrivEntity {
    private String mid;
    private String send_nickname;
    private String send_face;
    private String group_name;
    private String group_face;

    public String getMid() {
        return mid;
    }

    public String getSend_nickname() {
        return send_nickname;
    }

    public String getSend_face() {
        return send_face;
    }

    public String getGroup_name() {
        return group_name;
    }

    public String getGroup_face() {
        return group_face;
    }
}
