/*
 * Holds only the message type, so parsing any chat line into it reads the type and skips every
 * other field.
 */
package com.welvivel.ilvb.msg.socket.entity;

import com.welvivel.ilvb.msg.socket.EnumMsgType;

public class BaseSocketEntity {
    private EnumMsgType type;

    public EnumMsgType getType() {
        return type;
    }

    public void setType(EnumMsgType type) {
        this.type = type;
    }
}
