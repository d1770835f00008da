/*
 * Stands in for the chat socket server that the app's SocketManager connects to (the signed-in
 * user's sip/sport). One JSON object per line each way, on 127.0.0.1. A client's first line is its
 * login (the user's JSON, "uid" read from it); the server answers {"type":"login"}. It records
 * every later line a client sends, relays "priv" and "read" to the client of "recv" and "group" to
 * every other client, stamping priv/group with a server "id" and "time" and acknowledging a
 * message that carried a "lid" to its sender with that lid. inject() sends any line to a client.
 * main(): serves the port given (default 8008), prints what clients send and injects each stdin
 * line "uid json".
 */
package stub.chat;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;

public class ChatServer implements Closeable {
    private final ServerSocket server;
    private final Map<String, PrintWriter> clients = new ConcurrentHashMap<>();
    private final BlockingQueue<String> received = new LinkedBlockingQueue<>();
    private final AtomicLong ids = new AtomicLong();
    private final Gson gson = new Gson();

    public ChatServer(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(new Runnable() {
            @Override
            public void run() {
                accept();
            }
        }, "chat-server");
        accept.setDaemon(true);
        accept.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** The oldest line a client sent that was not taken yet; null when there is none. */
    public String nextReceived() {
        return received.poll();
    }

    /** Sends the line to the client logged in as uid; false when there is none. */
    public boolean inject(String uid, String json) {
        PrintWriter out = clients.get(uid);
        if (out == null) {
            return false;
        }
        synchronized (out) {
            out.println(json);
        }
        return true;
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                final Socket socket = server.accept();
                Thread client = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        serve(socket);
                    }
                }, "chat-client");
                client.setDaemon(true);
                client.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        String uid = null;
        try (Socket s = socket;
             BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8))) {
            uid = gson.fromJson(in.readLine(), JsonObject.class).get("uid").getAsString();
            clients.put(uid, new PrintWriter(s.getOutputStream(), true, StandardCharsets.UTF_8));
            inject(uid, "{\"type\":\"login\",\"uid\":" + uid + "}");
            for (String line; (line = in.readLine()) != null; ) {
                received.add(line);
                relay(uid, gson.fromJson(line, JsonObject.class));
            }
        } catch (IOException | RuntimeException e) {
            System.err.println("chat client " + uid + " closed: " + e);
        } finally {
            if (uid != null) {
                clients.remove(uid);
            }
        }
    }

    private void relay(String from, JsonObject msg) {
        String type = msg.get("type").getAsString();
        if (type.equals("read")) {
            inject(msg.get("recv").getAsString(), msg.toString());
        }
        if (!type.equals("priv") && !type.equals("group")) {
            return;
        }
        msg.addProperty("id", "s" + ids.incrementAndGet());
        msg.addProperty("time", System.currentTimeMillis() / 1000);
        JsonElement lid = msg.remove("lid");
        if (type.equals("priv")) {
            inject(msg.get("recv").getAsString(), msg.toString());
        } else {
            for (String uid : clients.keySet()) {
                if (!uid.equals(from)) {
                    inject(uid, msg.toString());
                }
            }
        }
        if (lid != null) {
            msg.add("lid", lid);
            inject(from, msg.toString());
        }
    }

    @Override
    public void close() throws IOException {
        server.close();
        for (PrintWriter out : clients.values()) {
            out.close();
        }
    }

    public static void main(String[] args) throws Exception {
        final ChatServer server = new ChatServer(args.length > 0 ? Integer.parseInt(args[0]) : 8008);
        System.out.println("chat server on 127.0.0.1:" + server.getPort());
        Thread printer = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (true) {
                        System.out.println("client sent: " + server.received.take());
                    }
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        });
        printer.setDaemon(true);
        printer.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            int space = line.indexOf(' ');
            if (space > 0) {
                System.out.println(server.inject(line.substring(0, space), line.substring(space + 1))
                        ? "injected" : "no such client");
            }
        }
        server.close();
    }
}
