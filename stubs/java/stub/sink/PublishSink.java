/*
 * Stand-in for the live server that the push URLs name (the RTMP ingest): it accepts the
 * FLV-over-TCP streams that the streaming engine stand-in (stub.engine.StreamEngine) writes, on a
 * loopback port, and saves each connection as it arrives to its own file, stream-N.flv, in a
 * folder, so a run can read what arrived (ffprobe or a byte count).
 * Command line: java -cp target/classes stub.sink.PublishSink [port] [folder]
 */
package stub.sink;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class PublishSink {
    private final ServerSocket server;
    private final File dir;
    private final List<File> files = new ArrayList<>();
    private final Set<Socket> open = ConcurrentHashMap.newKeySet();
    private final AtomicLong bytes = new AtomicLong();

    private PublishSink(int port, File dir) throws IOException {
        this.dir = dir;
        dir.mkdirs();
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                accept();
            }
        }, "PublishSink");
        t.setDaemon(true);
        t.start();
    }

    /** Listens on 127.0.0.1 at the port (0: any free one), saving streams into dir. */
    public static PublishSink start(int port, File dir) throws IOException {
        return new PublishSink(port, dir);
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** The files of all connections so far, in the order they arrived. */
    public synchronized List<File> getFiles() {
        return new ArrayList<>(files);
    }

    public long getBytesReceived() {
        return bytes.get();
    }

    /** Connections still open (streams not yet ended by the sender). */
    public int getOpenConnections() {
        return open.size();
    }

    public void close() {
        try {
            server.close();
        } catch (IOException ignored) {
        }
        for (Socket s : open) {
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                File f;
                synchronized (this) {
                    f = new File(dir, "stream-" + (files.size() + 1) + ".flv");
                    files.add(f);
                }
                open.add(s);
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        receive(s, f);
                    }
                }, "PublishSink-" + f.getName());
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void receive(Socket s, File f) {
        try (InputStream in = s.getInputStream(); OutputStream out = new FileOutputStream(f)) {
            byte[] buf = new byte[65536];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
                out.flush();
                bytes.addAndGet(n);
            }
        } catch (IOException ignored) {
        } finally {
            open.remove(s);
            try {
                s.close();
            } catch (IOException ignored) {
            }
            System.out.println("PublishSink: " + f + " ended, " + f.length() + " bytes");
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 1935;
        File dir = new File(args.length > 1 ? args[1] : "/tmp/sink");
        PublishSink sink = start(port, dir);
        System.out.println("PublishSink: listening on 127.0.0.1:" + sink.getPort() + ", saving to " + dir);
        try {
            Thread.currentThread().join();
        } catch (InterruptedException ignored) {
        }
    }
}
