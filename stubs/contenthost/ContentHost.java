// ContentHost: a stand-in for the podcast host, the Shoutcast-style radio server and the web site that the app's
// sample content points at (http://localhost:8000/), which can't be had here. A small HTTP server (JDK only) serving:
//   /<path>             static files under the root folder (www/audio/*.mp3, www/site/*.html, www/podcast/cover.png)
//   /podcast/feed.xml   an RSS 2.0 feed, generated: one item per www/audio/*.mp3, URLs built from the request's Host
//   /stream             a live stream: an endless loop of the playing file (the first www/audio/*.mp3) at its bitrate
//   /7.html             the Shoutcast v1 status line of that stream, computed from its state
// Run: java stubs/contenthost/ContentHost.java [port] [rootDir]   (defaults 8000 and stubs/contenthost/www)
// In-process: ContentHost host = ContentHost.start(0, new File("stubs/contenthost/www")); host.port(); host.stop();
package contenthost;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ContentHost {
    /** Capacity of the stream: listeners beyond it are refused with 503. */
    public static final int MAX_LISTENERS = 32;

    static final String CHANNEL_TITLE = "Mivorio Sample Podcast";
    static final String CHANNEL_AUTHOR = "Mivorio Sample Band";
    static final String CHANNEL_DESCRIPTION = "Short generated tones, one per episode, from the local content host.";
    static final String CHANNEL_CATEGORY = "Music";
    static final String CHANNEL_COPYRIGHT = "Copyright 2021 Mivorio Sample Band";
    static final String STREAM_NAME = "Mivorio Sample Radio";
    private static final DateTimeFormatter PUB_DATE =
            DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);

    private final File root;
    private final HttpServer server;
    private final ExecutorService executor;
    private final Track playing;
    private volatile boolean running = true;
    private int currentListeners;
    private int peakListeners;
    private final Map<String, Integer> listenersByAddress = new HashMap<>();

    private ContentHost(int port, File root) throws IOException {
        this.root = root.getCanonicalFile();
        List<File> audio = audioFiles();
        playing = audio.isEmpty() ? null : new Track(audio.get(0));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "ContentHost");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
    }

    /** Starts a server on localhost; port 0 picks a free port. */
    public static ContentHost start(int port, File root) throws IOException {
        ContentHost host = new ContentHost(port, root);
        host.server.start();
        return host;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** Stops the server and ends every open stream. */
    public void stop() {
        running = false;
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8000;
        File root = new File(args.length > 1 ? args[1] : "stubs/contenthost/www");
        ContentHost host = start(port, root);
        System.out.println("ContentHost: http://localhost:" + host.port() + "/ serving " + host.root
                + (host.playing == null ? "" : ", stream plays " + host.playing.file.getName()));
        Thread.currentThread().join();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath();
            if (!method.equals("GET") && !method.equals("HEAD")) {
                send(ex, 405, "text/plain", "Method not allowed\n");
            } else if (path.equals("/podcast/feed.xml")) {
                send(ex, 200, "application/rss+xml; charset=utf-8", feed(ex));
            } else if (path.equals("/stream")) {
                stream(ex);
            } else if (path.equals("/7.html")) {
                send(ex, 200, "text/html", "<html><body>" + statusLine() + "</body></html>");
            } else {
                serveFile(ex, path);
            }
        } finally {
            ex.close();
        }
    }

    // ---- static files ----

    private void serveFile(HttpExchange ex, String path) throws IOException {
        File file = new File(root, path).getCanonicalFile();
        if (!file.equals(root) && !file.getPath().startsWith(root.getPath() + File.separator)) {
            file = new File(root, "no such file"); // outside the root
        }
        if (file.isDirectory() && !path.endsWith("/")) { // so that relative links resolve in the folder
            ex.getResponseHeaders().set("Location", path + "/");
            send(ex, 301, "text/plain", "Moved\n");
            return;
        }
        if (file.isDirectory()) {
            file = new File(file, "index.html");
        }
        if (!file.isFile()) {
            send(ex, 404, "text/plain", "Not found: " + path + "\n");
            return;
        }
        ex.getResponseHeaders().set("Content-Type", contentType(file.getName()));
        sendHeaders(ex, 200, file.length());
        if (!ex.getRequestMethod().equals("HEAD")) {
            try (OutputStream out = ex.getResponseBody()) {
                Files.copy(file.toPath(), out);
            }
        }
    }

    static String contentType(String name) {
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        switch (ext) {
            case "mp3": return "audio/mpeg";
            case "html": case "htm": return "text/html; charset=utf-8";
            case "xml": case "rss": return "application/rss+xml; charset=utf-8";
            case "txt": return "text/plain; charset=utf-8";
            case "png": return "image/png";
            default: return "application/octet-stream";
        }
    }

    private List<File> audioFiles() {
        File[] files = new File(root, "audio").listFiles((dir, name) -> name.toLowerCase(Locale.ROOT).endsWith(".mp3"));
        List<File> list = files == null ? new ArrayList<File>() : new ArrayList<>(Arrays.asList(files));
        list.sort(null);
        return list;
    }

    // ---- podcast feed ----

    private String feed(HttpExchange ex) throws IOException {
        String host = ex.getRequestHeaders().getFirst("Host");
        String base = "http://" + (host != null ? host : "localhost:" + port());
        String cover = base + "/podcast/cover.png";
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
                .append("<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\">\n")
                .append("<channel>\n");
        element(sb, "  ", "title", CHANNEL_TITLE);
        element(sb, "  ", "link", base + "/site/index.html");
        element(sb, "  ", "description", CHANNEL_DESCRIPTION);
        element(sb, "  ", "language", "en");
        element(sb, "  ", "copyright", CHANNEL_COPYRIGHT);
        element(sb, "  ", "category", CHANNEL_CATEGORY);
        element(sb, "  ", "itunes:author", CHANNEL_AUTHOR);
        sb.append("  <itunes:category text=\"").append(xml(CHANNEL_CATEGORY)).append("\"/>\n");
        sb.append("  <itunes:image href=\"").append(xml(cover)).append("\"/>\n");
        sb.append("  <image>\n");
        element(sb, "    ", "url", cover);
        element(sb, "    ", "title", CHANNEL_TITLE);
        element(sb, "    ", "link", base + "/site/index.html");
        sb.append("  </image>\n");
        for (File file : audioFiles()) {
            Track t = new Track(file);
            String url = base + "/audio/" + URLEncoder.encode(file.getName(), "UTF-8").replace("+", "%20");
            sb.append("  <item>\n");
            element(sb, "    ", "title", t.title);
            element(sb, "    ", "description", t.title + ", a short generated sample by "
                    + t.tag("TPE1", CHANNEL_AUTHOR) + " from the album " + t.tag("TALB", CHANNEL_TITLE) + ".");
            if (t.year() > 0) {
                element(sb, "    ", "pubDate", PUB_DATE.format(LocalDateTime.of(t.year(), 1, 1, 12, 0)));
            }
            element(sb, "    ", "guid", url);
            element(sb, "    ", "itunes:duration", t.durationSeconds() / 60 + ":"
                    + String.format(Locale.ROOT, "%02d", t.durationSeconds() % 60));
            sb.append("    <enclosure url=\"").append(xml(url)).append("\" type=\"audio/mpeg\" length=\"")
                    .append(file.length()).append("\"/>\n");
            sb.append("  </item>\n");
        }
        return sb.append("</channel>\n</rss>\n").toString();
    }

    private static void element(StringBuilder sb, String indent, String name, String text) {
        sb.append(indent).append('<').append(name).append('>').append(xml(text))
                .append("</").append(name).append(">\n");
    }

    private static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // ---- live stream and its status ----

    private void stream(HttpExchange ex) throws IOException {
        if (playing == null || playing.bitrate == 0) {
            send(ex, 404, "text/plain", "No stream\n");
            return;
        }
        boolean head = ex.getRequestMethod().equals("HEAD");
        String address = ex.getRemoteAddress().getAddress().getHostAddress();
        if (!head && !join(address)) {
            send(ex, 503, "text/plain", "Server full\n");
            return;
        }
        try {
            ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
            ex.getResponseHeaders().set("Cache-Control", "no-cache");
            ex.getResponseHeaders().set("icy-name", STREAM_NAME);
            ex.getResponseHeaders().set("icy-genre", CHANNEL_CATEGORY);
            ex.getResponseHeaders().set("icy-br", String.valueOf(playing.bitrate));
            ex.getResponseHeaders().set("icy-pub", "0");
            if (head) {
                ex.sendResponseHeaders(200, -1);
                return;
            }
            // Unlike a Shoutcast server, this stub ignores an Icy-MetaData request header: it
            // sends no icy-metaint header and puts no title metadata between the audio bytes, so
            // the song title is only available from /7.html.
            ex.sendResponseHeaders(200, 0);
            byte[] data = playing.data;
            int bytesPerSecond = playing.bitrate * 125;
            int chunk = Math.max(256, bytesPerSecond / 8);
            long started = System.nanoTime();
            long sent = 0;
            // Each listener starts at the first audio frame of the file and loops it on their own,
            // unlike a radio server, where every listener is fed the same live broadcast.
            int pos = playing.audioStart;
            try (OutputStream out = ex.getResponseBody()) {
                while (running) {
                    int n = Math.min(chunk, data.length - pos);
                    out.write(data, pos, n);
                    out.flush();
                    sent += n;
                    pos = pos + n < data.length ? pos + n : playing.audioStart;
                    // one second is sent at once, then the rest at the file's bitrate
                    long due = started + (sent - bytesPerSecond) * 1_000_000_000L / bytesPerSecond;
                    long waitMs = (due - System.nanoTime()) / 1_000_000;
                    if (waitMs > 0) {
                        Thread.sleep(waitMs);
                    }
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        } catch (IOException e) {
            // the listener went away
        } finally {
            if (!head) {
                leave(address);
            }
        }
    }

    private synchronized boolean join(String address) {
        if (!running || currentListeners >= MAX_LISTENERS) {
            return false;
        }
        currentListeners++;
        peakListeners = Math.max(peakListeners, currentListeners);
        listenersByAddress.merge(address, 1, Integer::sum);
        return true;
    }

    private synchronized void leave(String address) {
        currentListeners--;
        listenersByAddress.computeIfPresent(address, (a, n) -> n > 1 ? n - 1 : null);
    }

    /**
     * The Shoutcast v1 line:
     * currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle.
     * Unique listeners are the distinct client addresses among the current listeners, as in the DNAS.
     */
    synchronized String statusLine() {
        boolean up = running && playing != null && playing.bitrate > 0;
        return currentListeners + "," + (up ? 1 : 0) + "," + peakListeners + "," + MAX_LISTENERS + ","
                + listenersByAddress.size() + "," + (playing == null ? 0 : playing.bitrate) + ","
                + (playing == null ? "" : playing.title);
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        sendHeaders(ex, code, bytes.length);
        if (!ex.getRequestMethod().equals("HEAD")) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    /** Sends the status line and headers with a Content-Length, also for HEAD (whose body is left out). */
    private static void sendHeaders(HttpExchange ex, int code, long length) throws IOException {
        if (ex.getRequestMethod().equals("HEAD")) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(length));
            ex.sendResponseHeaders(code, -1);
        } else {
            ex.sendResponseHeaders(code, length == 0 ? -1 : length);
        }
    }

    // ---- MP3 file: ID3v2 text frames and the first MPEG audio frame header ----

    static final class Track {
        private static final int[] MPEG1_LAYER3 = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
        private static final int[] MPEG2_LAYER3 = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};

        final File file;
        final byte[] data;
        final Map<String, String> tags = new HashMap<>();
        final String title;
        int audioStart;
        int bitrate; // kbps, 0 when no MPEG Layer III frame was found

        Track(File file) throws IOException {
            this.file = file;
            data = Files.readAllBytes(file.toPath());
            readId3();
            findFirstFrame();
            title = tag("TIT2", file.getName());
        }

        String tag(String id, String fallback) {
            String value = tags.get(id);
            return value == null || value.isEmpty() ? fallback : value;
        }

        /** The year of TYER (ID3v2.3) or TDRC (v2.4), 0 when there is none. */
        int year() {
            String y = tag("TYER", tag("TDRC", ""));
            return y.length() >= 4 && y.substring(0, 4).matches("\\d{4}") ? Integer.parseInt(y.substring(0, 4)) : 0;
        }

        int durationSeconds() {
            return bitrate == 0 ? 0 : (int) ((data.length - audioStart) * 8L / (bitrate * 1000L));
        }

        private void readId3() {
            if (data.length < 10 || data[0] != 'I' || data[1] != 'D' || data[2] != '3') {
                return;
            }
            int version = data[3];
            int end = Math.min(data.length, 10 + syncsafe(6));
            audioStart = Math.min(data.length, end + ((data[5] & 0x10) != 0 ? 10 : 0)); // after an optional footer
            int p = 10;
            if ((version != 3 && version != 4) || (data[5] & 0x40) != 0) { // no v2.2, no extended header
                return;
            }
            while (p + 10 <= end && data[p] != 0) {
                String id = new String(data, p, 4, StandardCharsets.ISO_8859_1);
                int size = version == 4 ? syncsafe(p + 4) : bigEndian(p + 4);
                if (size < 0 || p + 10 + size > end) {
                    break;
                }
                if (id.charAt(0) == 'T' && size > 1) {
                    tags.put(id, text(p + 10, size));
                }
                p += 10 + size;
            }
        }

        private String text(int offset, int size) {
            Charset[] charsets = {StandardCharsets.ISO_8859_1, StandardCharsets.UTF_16, StandardCharsets.UTF_16BE,
                    StandardCharsets.UTF_8};
            int encoding = data[offset];
            Charset charset = encoding >= 0 && encoding < 4 ? charsets[encoding] : StandardCharsets.ISO_8859_1;
            String s = new String(data, offset + 1, size - 1, charset);
            int nul = s.indexOf('\0');
            return (nul >= 0 ? s.substring(0, nul) : s).trim();
        }

        private void findFirstFrame() {
            for (int i = audioStart; i + 3 < data.length; i++) {
                int b1 = data[i + 1] & 0xFF;
                int version = (b1 >> 3) & 3; // 3 = MPEG 1, 2 = MPEG 2, 0 = MPEG 2.5
                int layer = (b1 >> 1) & 3; // 1 = Layer III
                int index = (data[i + 2] >> 4) & 0xF;
                if ((data[i] & 0xFF) == 0xFF && (b1 & 0xE0) == 0xE0 && version != 1 && layer == 1
                        && index != 0 && index != 15) {
                    audioStart = i;
                    bitrate = (version == 3 ? MPEG1_LAYER3 : MPEG2_LAYER3)[index];
                    return;
                }
            }
        }

        private int syncsafe(int p) {
            return (data[p] & 0x7F) << 21 | (data[p + 1] & 0x7F) << 14 | (data[p + 2] & 0x7F) << 7
                    | (data[p + 3] & 0x7F);
        }

        private int bigEndian(int p) {
            return (data[p] & 0xFF) << 24 | (data[p + 1] & 0xFF) << 16 | (data[p + 2] & 0xFF) << 8
                    | (data[p + 3] & 0xFF);
        }
    }
}
