/*
 * Carries one chat_list row between DBChatLstManager and its callers. Each field maps one to one
 * to a column of the table, and being Serializable lets the object travel in Intent extras or
 * Bundles.
 */
package com.welvivel.ilvb.msg.entity;

import java.io.Serializable;

/** One row of the conversation list: a private chat (chatType 0) or a group (chatType 1) of ownerUid. */
public class DBChatLstEntity implements Serializable {
    /**
     * The conversation id, the same mid under which its messages are stored in chat_msg or
     * group_msg.
     */
    private String mid;
    /**
     * Together with mid, this identifies the row; it is stored as INTEGER.
     */
    private int ownerUid;
    private int chatType;
    private String nickname;
    private String userName;
    private String face;
    private String msg;
    private int msgType;
    /**
     * The unread count; DBChatLstManager sums it per owner and resets it to 0.
     */
    private int newMsgTotal;
    /**
     * 2 means the last sent message reached the server; it is the value that
     * updateSendingChangeSuccState writes.
     */
    private int sendState;
    private int sendUid;
    /**
     * Set to 1 once the other side has read the conversation.
     */
    private int is_read;
    private long lstTime;
    /**
     * The server time of the last sync; getChatServerTime returns the owner's largest value.
     */
    private long syncNetTime;

    public String getMid() {
        return mid;
    }

    public void setMid(String mid) {
        this.mid = mid;
    }

    public int getOwnerUid() {
        return ownerUid;
    }

    public void setOwnerUid(int ownerUid) {
        this.ownerUid = ownerUid;
    }

    public int getChatType() {
        return chatType;
    }

    public void setChatType(int chatType) {
        this.chatType = chatType;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getFace() {
        return face;
    }

    public void setFace(String face) {
        this.face = face;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public int getMsgType() {
        return msgType;
    }

    public void setMsgType(int msgType) {
        this.msgType = msgType;
    }

    public int getNewMsgTotal() {
        return newMsgTotal;
    }

    public void setNewMsgTotal(int newMsgTotal) {
        this.newMsgTotal = newMsgTotal;
    }

    public int getSendState() {
        return sendState;
    }

    public void setSendState(int sendState) {
        this.sendState = sendState;
    }

    public int getSendUid() {
        return sendUid;
    }

    public void setSendUid(int sendUid) {
        this.sendUid = sendUid;
    }

    public int getIs_read() {
        return is_read;
    }

    public void setIs_read(int is_read) {
        this.is_read = is_read;
    }

    public long getLstTime() {
        return lstTime;
    }

    public void setLstTime(long lstTime) {
        this.lstTime = lstTime;
    }

    public long getSyncNetTime() {
        return syncNetTime;
    }

    public void setSyncNetTime(long syncNetTime) {
        this.syncNetTime = syncNetTime;
    }
}
