// Stand-in for the outside audio content server that the app's track data names
// (http://localhost:8000/), for local runs and tests. It is not part of the app.
// Run: java stubs/audiohost/AudioHost.java [folder] [port]   (defaults: stubs/audiohost/audio-host, 8000)

package stubs;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.*;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.*;
import java.util.stream.*;

public class AudioHost {
    static final int MAX_LISTENERS = 32;
    static final int SAMPLE_RATE = 8000;              // 8-bit mono: one byte per sample
    static final int BITRATE_KBPS = SAMPLE_RATE * 8 / 1000;
    static final String STREAM_TITLE = "Live Recitation";
    static final Pattern RANGE = Pattern.compile("bytes=(\\d{1,18})-");

    private final Path root;
    private final int requestedPort;
    private final AtomicInteger listeners = new AtomicInteger();
    private final AtomicInteger peak = new AtomicInteger();
    private final Set<String> uniqueListeners = ConcurrentHashMap.newKeySet();
    private HttpServer server;
    private ExecutorService pool;

    public AudioHost(File folder, int port) {
        this.root = folder.toPath().toAbsolutePath().normalize();
        this.requestedPort = port;
    }

    public synchronized void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort), 0);
        pool = Executors.newFixedThreadPool(MAX_LISTENERS + 16); // streams hold a thread each
        server.setExecutor(pool);
        server.createContext("/", this::handle);
        server.start();
    }

    public synchronized void stop() {
        if (server == null) return;
        server.stop(0);
        pool.shutdownNow(); // interrupts the stream loops
        server = null;
    }

    public synchronized int port() {
        return server != null ? server.getAddress().getPort() : requestedPort;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            boolean head = method.equals("HEAD");
            if (!head && !method.equals("GET")) {
                ex.getResponseHeaders().set("Allow", "GET, HEAD");
                sendText(ex, 405, "text/plain", "Method not allowed\n", false);
                return;
            }
            String path = ex.getRequestURI().getPath();
            switch (path) {
                case "/stream": stream(ex, head); break;
                case "/7.html": sendText(ex, 200, "text/html", status(), head); break;
                case "/playlist.m3u": sendText(ex, 200, "audio/x-mpegurl", playlist(ex), head); break;
                default: file(ex, path, head);
            }
        } finally {
            ex.close();
        }
    }

    private void file(HttpExchange ex, String path, boolean head) throws IOException {
        Path file;
        try {
            file = root.resolve(path.substring(1)).normalize();
        } catch (InvalidPathException e) {
            file = null;
        }
        if (file == null || !file.startsWith(root) || !Files.isRegularFile(file)) {
            sendText(ex, 404, "text/plain", "Not found: " + path + "\n", head);
            return;
        }
        long size = Files.size(file);
        long start = 0;
        int code = 200;
        Headers h = ex.getResponseHeaders();
        h.set("Content-Type", contentType(file));
        h.set("Accept-Ranges", "bytes");
        String range = ex.getRequestHeaders().getFirst("Range");
        Matcher m = range == null ? null : RANGE.matcher(range.trim());
        if (m != null && m.matches()) { // only "bytes=N-"; other forms get the whole file
            start = Long.parseLong(m.group(1));
            if (start >= size) {
                h.set("Content-Range", "bytes */" + size);
                begin(ex, 416, 0, head);
                return;
            }
            code = 206;
            h.set("Content-Range", "bytes " + start + "-" + (size - 1) + "/" + size);
        }
        begin(ex, code, size - start, head);
        if (head) return;
        try (InputStream in = Files.newInputStream(file)) {
            in.skipNBytes(start);
            in.transferTo(ex.getResponseBody());
        }
    }

    private String playlist(HttpExchange ex) throws IOException {
        String host = ex.getRequestHeaders().getFirst("Host");
        if (host == null || host.isBlank()) host = "localhost:" + port();
        StringBuilder m3u = new StringBuilder("#EXTM3U\n");
        Path dir = root.resolve("playlist");
        if (!Files.isDirectory(dir)) return m3u.toString();
        List<Path> files;
        try (Stream<Path> list = Files.list(dir)) {
            files = list.filter(Files::isRegularFile).filter(p -> contentType(p).matches("audio/(wav|mpeg)"))
                    .sorted().collect(Collectors.toList());
        }
        for (Path f : files) {
            String name = f.getFileName().toString();
            String title = name.substring(0, name.lastIndexOf('.'));
            m3u.append("#EXTINF:").append(wavSeconds(f)).append(',').append(title).append('\n');
            m3u.append("http://").append(host).append(encodePath("/playlist/" + name)).append('\n');
        }
        return m3u.toString();
    }

    private String status() {
        // The second field is always 1 and the title always STREAM_TITLE, whereas a live server's
        // status page reports whether a source is connected and the title now on air.
        return "<html><body>" + listeners.get() + ",1," + peak.get() + "," + MAX_LISTENERS + ","
                + uniqueListeners.size() + "," + BITRATE_KBPS + "," + STREAM_TITLE.replace(",", "")
                + "</body></html>";
    }

    private void stream(HttpExchange ex, boolean head) throws IOException {
        int now = head ? 0 : listeners.incrementAndGet();
        if (now > MAX_LISTENERS) {
            listeners.decrementAndGet();
            sendText(ex, 503, "text/plain", "Stream is full\n", false);
            return;
        }
        Headers h = ex.getResponseHeaders();
        h.set("Content-Type", "audio/wav");
        h.set("Cache-Control", "no-cache");
        h.set("icy-name", STREAM_TITLE);
        h.set("icy-br", Integer.toString(BITRATE_KBPS));
        if (head) {
            ex.sendResponseHeaders(200, -1);
            return;
        }
        try {
            peak.accumulateAndGet(now, Math::max);
            uniqueListeners.add(ex.getRemoteAddress().getAddress().getHostAddress());
            ex.sendResponseHeaders(200, 0); // chunked, no Content-Length
            OutputStream out = ex.getResponseBody();
            out.write(wavHeader(0xFFFFFFFFL - 36)); // the largest data size a WAV header can hold
            byte[] chunk = new byte[SAMPLE_RATE / 10];
            Arrays.fill(chunk, (byte) 0x80);
            long next = System.nanoTime();
            // Sends only silence (0x80 is the midpoint of unsigned 8-bit PCM), whereas a live
            // stream carries its source's audio.
            while (true) { // 1/10 s of silence every 1/10 s, until the client goes away
                out.write(chunk);
                out.flush();
                next += 100_000_000L;
                long wait = next - System.nanoTime();
                if (wait > 0) Thread.sleep(wait / 1_000_000, (int) (wait % 1_000_000));
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt(); // server stopping
        } catch (IOException e) {
            // client disconnected
        } finally {
            listeners.decrementAndGet();
        }
    }

    static byte[] wavHeader(long dataSize) {
        ByteBuffer b = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        b.put(ascii("RIFF")).putInt((int) (36 + dataSize)).put(ascii("WAVE"));
        b.put(ascii("fmt ")).putInt(16).putShort((short) 1).putShort((short) 1) // PCM, mono
                .putInt(SAMPLE_RATE).putInt(SAMPLE_RATE).putShort((short) 1).putShort((short) 8);
        b.put(ascii("data")).putInt((int) dataSize);
        return b.array();
    }

    /** Whole seconds of a WAV file from its header (data size / byte rate), -1 if unknown. */
    static long wavSeconds(Path file) {
        try (InputStream in = Files.newInputStream(file)) {
            byte[] bytes = in.readNBytes(4096);
            ByteBuffer b = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
            if (bytes.length < 12 || !chunkId(bytes, 0).equals("RIFF") || !chunkId(bytes, 8).equals("WAVE")) return -1;
            long byteRate = 0;
            for (long pos = 12; pos + 8 <= bytes.length; ) {
                String id = chunkId(bytes, (int) pos);
                long size = b.getInt((int) pos + 4) & 0xFFFFFFFFL;
                if (id.equals("fmt ") && pos + 20 <= bytes.length) byteRate = b.getInt((int) pos + 16) & 0xFFFFFFFFL;
                if (id.equals("data")) return byteRate > 0 ? Math.round((double) size / byteRate) : -1;
                pos += 8 + size + (size & 1);
            }
        } catch (IOException e) {
            // unreadable: unknown length
        }
        return -1;
    }

    static String contentType(Path file) {
        String name = file.getFileName().toString().toLowerCase(Locale.ROOT);
        if (name.endsWith(".wav")) return "audio/wav";
        if (name.endsWith(".mp3")) return "audio/mpeg";
        if (name.endsWith(".m3u")) return "audio/x-mpegurl";
        return "application/octet-stream";
    }

    private static void sendText(HttpExchange ex, int code, String type, String body, boolean head) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        begin(ex, code, bytes.length, head);
        if (!head) ex.getResponseBody().write(bytes);
    }

    /** Sends the status line and headers; HEAD replies carry the length but no body. */
    private static void begin(HttpExchange ex, int code, long length, boolean head) throws IOException {
        if (head) {
            ex.getResponseHeaders().set("Content-Length", Long.toString(length));
            ex.sendResponseHeaders(code, -1);
        } else {
            ex.sendResponseHeaders(code, length == 0 ? -1 : length); // 0 would mean chunked
        }
    }

    private static String encodePath(String path) {
        try {
            return new URI(null, null, path, null).toASCIIString();
        } catch (URISyntaxException e) {
            return path;
        }
    }

    private static String chunkId(byte[] bytes, int pos) {
        return new String(bytes, pos, 4, StandardCharsets.US_ASCII);
    }

    private static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }

    public static void main(String[] args) throws Exception {
        File folder = new File(args.length > 0 ? args[0] : "stubs/audiohost/audio-host");
        if (args.length == 0 && !folder.isDirectory()) { // not run from the repo root: look beside this file
            Path self = Path.of(AudioHost.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            folder = (Files.isDirectory(self) ? self : self.getParent()).resolve("audio-host").toFile();
        }
        if (!folder.isDirectory()) {
            System.err.println("AudioHost: no such folder: " + folder.getAbsolutePath());
            System.exit(2);
        }
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8000;
        AudioHost host = new AudioHost(folder, port);
        host.start();
        System.out.println("AudioHost serving " + host.root + " at http://localhost:" + host.port()
                + "/ (loopback only), until killed");
    }
}
