/*
 * Stand-in for the streaming engine that the product ships as native code (video and audio
 * encoders, muxer, RTMP sender). It takes the PCM and NV21 frames that the recorders hand it,
 * resolves and connects to the push URL's host and port (rtmp://host[:port]/app/stream, port 1935
 * when absent) on its own thread, and writes an FLV stream over that TCP connection: an
 * onMetaData script tag, audio as linear PCM little-endian 16-bit (SoundFormat 3, resampled to the
 * nearest FLV rate at or above the input rate) and video as Screen Video (codec 3: 64x64 blocks of
 * BGR24, each zlib-compressed, every frame a key frame). Video frames over the bitrate budget, or
 * arriving while one is still being encoded, are dropped. Results reach the listener with the
 * library's status codes.
 */
package stub.engine;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.Deflater;

public class StreamEngine {
    public interface Listener {
        void onEvent(int what, int arg1, int arg2, String extra);
    }

    // The library's status codes (KSYStreamer.KSYVIDEO_*).
    public static final int OPEN_STREAM_SUCC = 0;
    public static final int CONNECT_FAILED = -1006;
    public static final int CONNECT_BREAK = -1007;
    public static final int DNS_PARSE_FAILED = -1009;

    private static final int BLOCK = 64;
    private static final int[] FLV_RATES = {5512, 11025, 22050, 44100};

    private static class Item {
        int type;
        long ts;
        byte[] data;
        int width, height;
    }

    private final Listener listener;
    private volatile LinkedBlockingQueue<Item> queue = new LinkedBlockingQueue<>(500);
    private final AtomicInteger pendingVideo = new AtomicInteger();

    private volatile Thread thread;
    private volatile Socket socket;
    private volatile boolean connected;
    private volatile int videoBitrateKbps;
    private int sampleRate, channels, flvRate, width, height, fps;

    private volatile int dnsParseTime, connectTime;
    private volatile String hostIP = "";
    private volatile long uploadedBytes, videoBytes, encodedFrames, connectedAt;
    private final AtomicInteger droppedFrames = new AtomicInteger();
    private long basePts = Long.MIN_VALUE, rateTime, rateBytes;
    private float bitrate;

    private double resamplePos;
    private short[] lastFrame;

    public StreamEngine(Listener listener) {
        this.listener = listener;
    }

    /** Starts resolving and connecting on the engine's own thread; events report the outcome. */
    public synchronized void open(final String url, int sampleRate, int channels, int width, int height,
                                  int fps, int videoBitrateKbps) {
        close();
        this.sampleRate = sampleRate;
        this.channels = channels;
        this.width = width;
        this.height = height;
        this.fps = fps;
        this.videoBitrateKbps = videoBitrateKbps;
        flvRate = FLV_RATES[FLV_RATES.length - 1];
        for (int i = FLV_RATES.length - 1; i >= 0 && FLV_RATES[i] >= sampleRate; i--) flvRate = FLV_RATES[i];
        lastFrame = new short[channels];
        resamplePos = 0;
        dnsParseTime = connectTime = 0;
        hostIP = "";
        uploadedBytes = videoBytes = encodedFrames = rateBytes = 0;
        droppedFrames.set(0);
        pendingVideo.set(0);
        basePts = Long.MIN_VALUE;
        bitrate = 0;
        final LinkedBlockingQueue<Item> q = queue = new LinkedBlockingQueue<>(500);
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                StreamEngine.this.run(url, q);
            }
        }, "StreamEngine");
        thread.start();
    }

    public synchronized void close() {
        connected = false;
        Thread t = thread;
        thread = null;
        if (socket != null) close(socket);
        socket = null;
        if (t != null) t.interrupt();
    }

    public void putAudio(short[] pcm, int len, long ptsMs) {
        if (!connected || len <= 0) return;
        Item item = new Item();
        item.type = 8;
        item.ts = timestamp(ptsMs);
        item.data = audioTag(pcm, len);
        queue.offer(item);
    }

    public void putVideo(byte[] nv21, int width, int height, long ptsMs) {
        if (!connected || nv21 == null || nv21.length < width * height * 3 / 2) return;
        long elapsed = System.currentTimeMillis() - connectedAt;
        if (pendingVideo.get() > 0 || (videoBitrateKbps > 0 && videoBytes * 8 > (long) videoBitrateKbps * elapsed)) {
            droppedFrames.incrementAndGet();
            return;
        }
        Item item = new Item();
        item.type = 9;
        item.ts = timestamp(ptsMs);
        item.data = nv21.clone();
        item.width = width;
        item.height = height;
        pendingVideo.incrementAndGet();
        if (!queue.offer(item)) {
            pendingVideo.decrementAndGet();
            droppedFrames.incrementAndGet();
        }
    }

    public void setVideoBitrate(int kbps) {
        videoBitrateKbps = kbps;
    }

    private synchronized long timestamp(long ptsMs) {
        if (basePts == Long.MIN_VALUE) basePts = ptsMs;
        return Math.max(0, ptsMs - basePts);
    }

    private void run(String url, LinkedBlockingQueue<Item> queue) {
        String rest = url.startsWith("rtmp://") ? url.substring(7) : "";
        int slash = rest.indexOf('/');
        String hostPort = slash < 0 ? rest : rest.substring(0, slash);
        int colon = hostPort.lastIndexOf(':');
        String host = colon < 0 ? hostPort : hostPort.substring(0, colon);
        int port = 1935;
        InetAddress address;
        long t0 = System.currentTimeMillis();
        try {
            if (colon >= 0) port = Integer.parseInt(hostPort.substring(colon + 1));
            if (host.isEmpty()) throw new UnknownHostException(url);
            address = InetAddress.getByName(host);
        } catch (UnknownHostException | NumberFormatException e) {
            dnsParseTime = (int) (System.currentTimeMillis() - t0);
            event(DNS_PARSE_FAILED, "DNS parse failed: " + url);
            return;
        }
        dnsParseTime = (int) (System.currentTimeMillis() - t0);
        hostIP = address.getHostAddress();
        Socket s = new Socket();
        OutputStream out;
        long t1 = System.currentTimeMillis();
        synchronized (this) {
            if (!current()) return;
            socket = s;
        }
        try {
            s.connect(new InetSocketAddress(address, port), 5000);
            connectTime = (int) (System.currentTimeMillis() - t1);
            out = s.getOutputStream();
            // An RTMP publisher first performs the RTMP handshake and then sends connect and
            // publish commands in chunked messages. This stub does neither: it writes a bare FLV
            // file header and tags straight onto the TCP socket, so only a reader of raw FLV can
            // take the stream.
            write(out, new byte[]{'F', 'L', 'V', 1, 5, 0, 0, 0, 9, 0, 0, 0, 0});
            writeTag(out, 18, 0, metaData());
        } catch (IOException e) {
            connectTime = (int) (System.currentTimeMillis() - t1);
            close(s);
            event(CONNECT_FAILED, "connect failed: " + e.getMessage());
            return;
        }
        synchronized (this) {
            if (!current()) return;
            connectedAt = rateTime = System.currentTimeMillis();
            connected = true;
        }
        event(OPEN_STREAM_SUCC, hostIP);
        Deflater deflater = new Deflater(Deflater.BEST_SPEED);
        try {
            while (current()) {
                Item item = queue.take();
                if (item.type == 9) {
                    byte[] tag = screenVideo(deflater, item.data, item.width, item.height);
                    pendingVideo.decrementAndGet();
                    writeTag(out, 9, item.ts, tag);
                    videoBytes += tag.length + 15;
                    encodedFrames++;
                } else {
                    writeTag(out, item.type, item.ts, item.data);
                }
            }
        } catch (IOException e) {
            close(s);
            if (current()) connected = false;
            event(CONNECT_BREAK, "write failed: " + e.getMessage());
        } catch (InterruptedException ignored) {
        }
        deflater.end();
    }

    private boolean current() {
        return Thread.currentThread() == thread;
    }

    private void event(int what, String extra) {
        if (listener != null && current()) listener.onEvent(what, 0, 0, extra);
    }

    private static void close(Socket s) {
        try {
            s.close();
        } catch (IOException ignored) {
        }
    }

    private void write(OutputStream out, byte[] b) throws IOException {
        out.write(b);
        uploadedBytes += b.length;
    }

    private void writeTag(OutputStream out, int type, long ts, byte[] data) throws IOException {
        int n = data.length;
        byte[] head = {(byte) type, (byte) (n >> 16), (byte) (n >> 8), (byte) n,
                (byte) (ts >> 16), (byte) (ts >> 8), (byte) ts, (byte) (ts >> 24), 0, 0, 0};
        int prev = n + 11;
        write(out, head);
        write(out, data);
        write(out, new byte[]{(byte) (prev >> 24), (byte) (prev >> 16), (byte) (prev >> 8), (byte) prev});
        out.flush();
    }

    private byte[] metaData() {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        amfString(o, "onMetaData", true);
        o.write(8);
        o.write(0);
        o.write(0);
        o.write(0);
        o.write(9);
        amfNumber(o, "width", width);
        amfNumber(o, "height", height);
        amfNumber(o, "framerate", fps);
        amfNumber(o, "videocodecid", 3);
        amfNumber(o, "videodatarate", videoBitrateKbps);
        amfNumber(o, "audiocodecid", 3);
        amfNumber(o, "audiosamplerate", flvRate);
        amfNumber(o, "audiosamplesize", 16);
        amfString(o, "stereo", false);
        o.write(1);
        o.write(channels == 2 ? 1 : 0);
        o.write(0);
        o.write(0);
        o.write(9);
        return o.toByteArray();
    }

    /** An AMF0 string value (with its type marker) or an object key (without). */
    private static void amfString(ByteArrayOutputStream o, String s, boolean value) {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        if (value) o.write(2);
        o.write(b.length >> 8);
        o.write(b.length);
        o.write(b, 0, b.length);
    }

    private static void amfNumber(ByteArrayOutputStream o, String key, double v) {
        amfString(o, key, false);
        o.write(0);
        long bits = Double.doubleToLongBits(v);
        for (int i = 56; i >= 0; i -= 8) o.write((int) (bits >> i));
    }

    /** One FLV audio tag body: the format byte, then the samples resampled to flvRate, LE. */
    private byte[] audioTag(short[] pcm, int len) {
        int ch = channels, frames = len / ch;
        double step = (double) sampleRate / flvRate;
        ByteArrayOutputStream o = new ByteArrayOutputStream(len * 4 + 1);
        int rateIndex = 0;
        while (FLV_RATES[rateIndex] != flvRate) rateIndex++;
        o.write(0x30 | rateIndex << 2 | 0x02 | (ch == 2 ? 1 : 0));
        for (; resamplePos <= frames - 1; resamplePos += step) {
            int i = (int) Math.floor(resamplePos);
            double f = resamplePos - i;
            for (int c = 0; c < ch; c++) {
                int a = i < 0 ? lastFrame[c] : pcm[i * ch + c];
                int b = i + 1 < frames ? pcm[(i + 1) * ch + c] : a;
                int v = (int) Math.round(a + (b - a) * f);
                o.write(v);
                o.write(v >> 8);
            }
        }
        resamplePos -= frames;
        if (frames > 0) System.arraycopy(pcm, (frames - 1) * ch, lastFrame, 0, ch);
        return o.toByteArray();
    }

    /** One Screen Video key frame: blocks from the bottom left, rows bottom to top, BGR24. */
    private static byte[] screenVideo(Deflater deflater, byte[] nv21, int w, int h) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(0x13);
        o.write((BLOCK / 16 - 1) << 4 | w >> 8);
        o.write(w);
        o.write((BLOCK / 16 - 1) << 4 | h >> 8);
        o.write(h);
        byte[] block = new byte[BLOCK * BLOCK * 3];
        byte[] z = new byte[block.length + 1024];
        for (int y0 = 0; y0 < h; y0 += BLOCK) {
            for (int x0 = 0; x0 < w; x0 += BLOCK) {
                int n = 0;
                for (int y = y0; y < Math.min(y0 + BLOCK, h); y++) {
                    int row = h - 1 - y;
                    for (int x = x0; x < Math.min(x0 + BLOCK, w); x++) {
                        int lum = nv21[row * w + x] & 0xff;
                        int uv = w * h + (row >> 1) * w + (x & ~1);
                        int v = (nv21[uv] & 0xff) - 128, u = (nv21[uv + 1] & 0xff) - 128;
                        block[n++] = clamp(lum + (1814 * u >> 10));
                        block[n++] = clamp(lum - (352 * u + 731 * v >> 10));
                        block[n++] = clamp(lum + (1436 * v >> 10));
                    }
                }
                deflater.reset();
                deflater.setInput(block, 0, n);
                deflater.finish();
                int size = deflater.deflate(z);
                o.write(size >> 8);
                o.write(size);
                o.write(z, 0, size);
            }
        }
        return o.toByteArray();
    }

    private static byte clamp(int c) {
        return (byte) (c < 0 ? 0 : Math.min(c, 255));
    }

    public int getDnsParseTime() {
        return dnsParseTime;
    }

    public int getConnectTime() {
        return connectTime;
    }

    public String getRtmpHostIP() {
        return hostIP;
    }

    public int getUploadedKBytes() {
        return (int) (uploadedBytes / 1024);
    }

    /** Upload rate in kbit/s over the time since the previous reading (at least a second). */
    public synchronized float getCurrentBitrate() {
        long now = System.currentTimeMillis(), bytes = uploadedBytes;
        if (connected && now - rateTime >= 1000) {
            bitrate = (bytes - rateBytes) * 8f / (now - rateTime);
            rateBytes = bytes;
            rateTime = now;
        }
        return connected ? bitrate : 0;
    }

    public long getEncodedFrames() {
        return encodedFrames;
    }

    public int getDroppedFrameCount() {
        return droppedFrames.get();
    }

    public boolean isConnected() {
        return connected;
    }
}
