package com.mivorio.dev746621.app1059582;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a live stream's status from its Shoutcast v1 page, scheme://host:port/7.html, whose text is
 * "currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle".
 * On failure the callback gets onError(the stream uri, code) and then the empty metadata, so the
 * screen still shows the track: -1 the page is not a status line, -2 a network error (worth
 * retrying), -3 no status url can be made from the uri or the server refused it.
 */
final class MetadataLoader extends TrackInfoTask<String, StreamMetadata> {
    private static final int ERROR_NOT_STATUS = -1;
    private static final int ERROR_NETWORK = -2;
    private static final int ERROR_BAD_SOURCE = -3;

    // A v1 server answers a browser with the page, any other client with the audio itself.
    private static final String USER_AGENT = "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 (KHTML, like Gecko)";
    private static final int MAX_PAGE_BYTES = 16384;
    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)(</body>|$)",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    interface ListenerCallback {
        void onMetadata(StreamMetadata metadata);

        void onError(String uri, int code);
    }

    private final ListenerCallback callback;
    private String uri;
    private int error;

    MetadataLoader(ListenerCallback callback) {
        this.callback = callback;
    }

    @Override
    protected StreamMetadata doInBackground(String... uris) {
        uri = uris[0];
        URL status;
        try {
            URL stream = new URL(uri);
            String scheme = stream.getProtocol();
            if (!"http".equals(scheme) && !"https".equals(scheme) || stream.getHost().length() == 0) {
                error = ERROR_BAD_SOURCE;
                return null;
            }
            status = new URL(scheme, stream.getHost(), stream.getPort(), "/7.html");
        }
        catch (IOException e) {
            error = ERROR_BAD_SOURCE;
            return null;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection)status.openConnection();
            connection.setRequestProperty("User-Agent", USER_AGENT);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                error = ERROR_BAD_SOURCE;
                return null;
            }
            StreamMetadata metadata = parse(read(connection.getInputStream()));
            if (metadata == null) {
                error = ERROR_NOT_STATUS;
            }
            return metadata;
        }
        catch (IOException e) {
            error = ERROR_NETWORK;
            return null;
        }
        finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(StreamMetadata metadata) {
        if (metadata == null) {
            callback.onError(uri, error);
            metadata = StreamMetadata.empty();
        }
        callback.onMetadata(metadata);
    }

    /** The page's text, up to MAX_PAGE_BYTES: a status page is short, an audio stream endless. */
    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[2048];
            int n;
            while (out.size() < MAX_PAGE_BYTES && (n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toString("ISO-8859-1");
        }
        finally {
            in.close();
        }
    }

    /** The seven fields of the page's body text, or null when it holds no status line. */
    private static StreamMetadata parse(String page) {
        Matcher body = BODY.matcher(page);
        String text = body.find() ? body.group(1) : page;
        text = text.replaceAll("<[^>]*>", "").replace("&lt;", "<").replace("&gt;", ">")
                .replace("&quot;", "\"").replace("&#39;", "'").replace("&amp;", "&").trim();
        String[] fields = text.split(",", 7);
        if (fields.length != 7) {
            return null;
        }
        StreamMetadata metadata = new StreamMetadata();
        try {
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.online = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
        }
        catch (NumberFormatException e) {
            return null;
        }
        metadata.title = fields[6].trim();
        return metadata;
    }
}
