/*
 * Stand-in for the IM SDK's message (io.rong, not served; the IM service is a server that can't be
 * had): a text message with its target and sender.
 */
package io.rong.imlib.model;

import io.rong.message.TextMessage;

public class Message {
    private final String targetId;
    private final String senderUserId;
    private final TextMessage content;

    public Message(String targetId, String senderUserId, TextMessage content) {
        this.targetId = targetId;
        this.senderUserId = senderUserId;
        this.content = content;
    }

    public String getTargetId() {
        return targetId;
    }

    public String getSenderUserId() {
        return senderUserId;
    }

    public TextMessage getContent() {
        return content;
    }
}
