/*
 * Stand-in for the IM SDK's conversation model (io.rong, not served; the IM service is a server
 * that can't be had): only the conversation type that the app sends to.
 */
package io.rong.imlib.model;

public class Conversation {
    public enum ConversationType {
        PRIVATE
    }
}
