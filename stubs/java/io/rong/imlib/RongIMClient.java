/*
 * Stand-in for the IM SDK's client (io.rong, not served; the IM service is a server that can't be
 * had). sendMessage hands the message on to the service side (a queue that a run or test reads
 * with pollSent) and reports success; receive is the service delivering a message to this app,
 * which reaches the listener the app registered.
 */
package io.rong.imlib;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.message.TextMessage;

public class RongIMClient {
    private static final RongIMClient instance = new RongIMClient();
    private final Queue<Message> sent = new ConcurrentLinkedQueue<>();
    private final AtomicInteger ids = new AtomicInteger();
    private volatile OnReceiveMessageListener listener;

    public enum ErrorCode {
    }

    public abstract static class SendMessageCallback {
        public abstract void onError(Integer messageId, ErrorCode errorCode);

        public abstract void onSuccess(Integer messageId);
    }

    public abstract static class ResultCallback<T> {
        public abstract void onSuccess(T t);

        public abstract void onError(ErrorCode errorCode);
    }

    public interface OnReceiveMessageListener {
        void onReceived(Message message);
    }

    public static RongIMClient getInstance() {
        return instance;
    }

    public void setOnReceiveMessageListener(OnReceiveMessageListener listener) {
        this.listener = listener;
    }

    public void sendMessage(Conversation.ConversationType type, String targetId, TextMessage content,
                            String pushContent, String pushData, SendMessageCallback callback,
                            ResultCallback<Message> resultCallback) {
        Message message = new Message(targetId,
                content.getUserInfo() == null ? null : content.getUserInfo().getUserId(), content);
        sent.add(message);
        callback.onSuccess(ids.incrementAndGet());
        resultCallback.onSuccess(message);
    }

    /** The oldest message this app sent that nobody has taken yet, or null. */
    public Message pollSent() {
        return sent.poll();
    }

    /** The service delivers a message to this app. */
    public void receive(Message message) {
        OnReceiveMessageListener l = listener;
        if (l != null) {
            l.onReceived(message);
        }
    }
}
