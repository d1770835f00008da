/*
 * Plain mutable record of one stored chat message: private fields, each with a getter and setter
 * and no logic, and Serializable so instances can go through Java object serialization. Unset
 * fields keep Java defaults, null strings and zero numbers, so a fresh instance has sendState 0,
 * which is neither of the two documented states.
 */
package com.welvivel.ilvb.msg.entity;

import java.io.Serializable;

/** One stored chat message; sendState 1 is sending, 2 sent. */
public class DBChatMsgEntity implements Serializable {
    private String lid;
    private int type;
    private String send_uid;
    private long add_time;
    /**
     * Nothing checks the value, so any int other than 1 or 2 is stored and returned as given.
     */
    private int sendState;
    private String msg;
    private String send_face;
    private String send_nickname;

    public String getLid() {
        return lid;
    }

    public void setLid(String lid) {
        this.lid = lid;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getSend_uid() {
        return send_uid;
    }

    public void setSend_uid(String send_uid) {
        this.send_uid = send_uid;
    }

    public long getAdd_time() {
        return add_time;
    }

    public void setAdd_time(long add_time) {
        this.add_time = add_time;
    }

    public int getSendState() {
        return sendState;
    }

    public void setSendState(int sendState) {
        this.sendState = sendState;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getSend_face() {
        return send_face;
    }

    public void setSend_face(String send_face) {
        this.send_face = send_face;
    }

    public String getSend_nickname() {
        return send_nickname;
    }

    public void setSend_nickname(String send_nickname) {
        this.send_nickname = send_nickname;
    }
}
