/*
 * Keeps one line-based JSON connection to the chat server per process. startSocket closes any
 * earlier socket; a new thread then connects, writes the login line and reads lines until the
 * stream ends or fails. Each line is parsed twice, first for its type and then into that type's
 * entity, and is posted to the main thread. sendMsg queues lines on one writer thread against the
 * current socket, and shutdown clears the socket so that later sends are dropped.
 */
package com.welvivel.ilvb.msg.socket;

import android.content.Context;
import android.os.Handler;

import com.google.gson.Gson;
import com.jack.utils.Trace;
import com.welvivel.ilvb.msg.socket.entity.BaseSocketEntity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The connection to the chat server: one JSON object per line each way. The first line sent is
 * the login; each line received is read into the entity of its "type" and handed to the listener
 * on the main thread.
 */
public class SocketManager {
    private static SocketManager instance;
    private final Handler handler;
    private final Gson gson = new Gson();
    /** Writes go out one after another, off the main thread. */
    private final ExecutorService writer = Executors.newSingleThreadExecutor();
    private Socket socket;

    private SocketManager(Context context) {
        handler = new Handler(context.getMainLooper());
    }

    /**
     * Synchronized so that concurrent first calls make one instance; later calls ignore their
     * context.
     */
    public static synchronized SocketManager getInstance(Context context) {
        if (instance == null) {
            instance = new SocketManager(context);
        }
        return instance;
    }

    /** Connects (dropping any earlier connection), logs in and reads until the line closes. */
    public synchronized void startSocket(final OnMsgReceiveListener listener, final String host,
                                         final int port, final String loginJson) {
        // Closing the old socket makes its reader thread's blocked readLine throw, so that thread
        // logs and ends instead of delivering to the old listener.
        shutdown();
        final Socket socket = new Socket();
        this.socket = socket;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    socket.connect(new InetSocketAddress(host, port));
                    write(socket, loginJson);
                    BufferedReader in = new BufferedReader(new InputStreamReader(
                            socket.getInputStream(), StandardCharsets.UTF_8));
                    // readLine returns null when the server closes the connection, which ends the
                    // loop without an exception.
                    for (String line; (line = in.readLine()) != null; ) {
                        deliver(listener, line);
                    }
                } catch (IOException e) {
                    Trace.d("socket closed: " + e);
                }
            }
        }, "chat-socket").start();
    }

    private void deliver(final OnMsgReceiveListener listener, final String line) {
        // A blank line reads as null, and a "type" that no constant names reads as a null type;
        // both are logged and dropped.
        BaseSocketEntity base = gson.fromJson(line, BaseSocketEntity.class);
        if (base == null || base.getType() == null) {
            Trace.d("socket unknown message: " + line);
            return;
        }
        final BaseSocketEntity entity = gson.fromJson(line, base.getType().entityClass);
        // One reader thread posting to one Handler keeps delivery on the main thread and in
        // arrival order.
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onMsgReceived(entity, line);
            }
        });
    }

    public synchronized void sendMsg(final String msg) {
        final Socket socket = this.socket;
        if (socket == null) {
            Trace.d("socket not started, dropped: " + msg);
            return;
        }
        // The single-thread executor keeps sends in call order; a failed write is only logged, not
        // retried.
        writer.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    write(socket, msg);
                } catch (IOException e) {
                    Trace.d("socket send failed: " + e);
                }
            }
        });
    }

    private static void write(Socket socket, String line) throws IOException {
        OutputStream out = socket.getOutputStream();
        // Locking the socket keeps the login line from the reader thread and the queued sends from
        // interleaving their bytes.
        synchronized (socket) {
            out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
        }
    }

    public synchronized void shutdown() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                Trace.d("socket close failed: " + e);
            }
            socket = null;
        }
    }
}
