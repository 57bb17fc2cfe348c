package com.mivorio.dev746621.app1059582;

import android.content.Context;
import android.content.res.Resources;
import android.support.v4.util.AtomicFile;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A list of tracks with a cursor (the current row), a repeat mode and a shuffle mode. Under
 * SHUFFLE the cursor follows a shuffled play order; the rows themselves keep their order.
 * Methods that move the cursor or the play order lock the playlist, as does the loader's snapshot.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** Why the cursor moves: a user's Next, or the end of the current track. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    /** How the playlist came to be. */
    public enum ExpandMode { AUTOMATIC, MANUAL }

    private static final Random RANDOM = new Random();

    public String id;
    public String title;
    public String author;
    public String description;
    public String category;
    public String imageUrl;
    public String copyright;
    public String source;
    /** The assets sub-folder of asset tracks; null or "" for the root of assets/. */
    public String folder;
    public String defaultArtist;
    public String defaultAlbum;
    public String defaultTrackType;
    public String cacheKey;
    public ExpandMode expandMode = ExpandMode.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /** What the player does with this list; runtime only, never saved. */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items = new ArrayList<>();
    /** Play order under SHUFFLE: rows by turn. Null until shuffled. */
    private int[] order;
    private int currentIndex = -1;

    Playlist() {
    }

    /** Nothing needs setting up before playlists are compared; kept for the screens' call. */
    static void ensureInitialized() {
    }

    /**
     * True when an entry of the track types array (with its file, for entries that leave the type
     * blank) is a type the playlist manager must expand, that is a podcast feed.
     */
    static boolean hasExpandableTracks(Context context, int trackTypesResId, int trackFilesResId) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(trackTypesResId);
        String[] files = res.getStringArray(trackFilesResId);
        for (int i = 0; i < files.length; i++) {
            if (AudioItem.Type.of(entry(types, i), null, files[i]) == AudioItem.Type.PODCAST) {
                return true;
            }
        }
        return false;
    }

    private static String entry(String[] array, int i) {
        return (array != null && i < array.length) ? array[i] : null;
    }

    public synchronized int size() {
        return items.size();
    }

    public synchronized boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** The item at row index, or null when there is none. */
    public synchronized AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public synchronized String getUri(int index) {
        AudioItem item = getItem(index);
        return (item != null) ? item.uri : null;
    }

    /** The current row, or -1 for none. */
    public synchronized int getCurrentIndex() {
        return currentIndex;
    }

    public synchronized void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public synchronized AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public synchronized boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    /** The first row whose item matches item, or -1. */
    public synchronized int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    public synchronized int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The same playlist: the same id, whichever object holds it. */
    public boolean isSameAs(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    public boolean isIdenticalTo(Object other) {
        return this == other;
    }

    /** The same tracks in the same rows. */
    public boolean hasSameItems(Playlist other) {
        if (other == null) {
            return false;
        }
        if (other == this) {
            return true;
        }
        List<AudioItem> mine;
        synchronized (this) {
            mine = new ArrayList<>(items);
        }
        synchronized (other) {
            if (mine.size() != other.items.size()) {
                return false;
            }
            for (int i = 0; i < mine.size(); i++) {
                if (!mine.get(i).matches(other.items.get(i))) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Makes a new random play order. The current track, if any, comes first, so every other
     * track follows it once before the order wraps. The rows keep their order.
     */
    public synchronized void shuffle() {
        List<Integer> rows = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            rows.add(i);
        }
        Collections.shuffle(rows, RANDOM);
        if (currentIndex >= 0) {
            rows.remove(Integer.valueOf(currentIndex));
            rows.add(0, currentIndex);
        }
        order = new int[rows.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = rows.get(i);
        }
    }

    /**
     * Moves the cursor to the next track in play order. At the end of a track, ONE_TRACK stays on
     * it; a MANUAL advance moves on whatever the repeat mode. Past the last track the cursor wraps
     * to the first when a repeat mode is on, and otherwise stays.
     *
     * @return true if there is a track to play at the cursor
     */
    public synchronized boolean advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        if (currentIndex < 0) {
            currentIndex = rowAt(0);
            return true;
        }
        if (reason != AdvanceReason.MANUAL && repeatMode == RepeatMode.ONE_TRACK) {
            return true;
        }
        int turn = turnOf(currentIndex) + 1;
        if (turn >= items.size()) {
            if (repeatMode == null || repeatMode == RepeatMode.OFF) {
                return false;
            }
            turn = 0;
        }
        currentIndex = rowAt(turn);
        return true;
    }

    /**
     * Moves the cursor back one track in play order, wrapping to the last when a repeat mode is on.
     *
     * @return true if the cursor moved
     */
    public synchronized boolean playPrevious() {
        if (items.isEmpty()) {
            return false;
        }
        if (currentIndex < 0) {
            currentIndex = rowAt(0);
            return true;
        }
        int turn = turnOf(currentIndex) - 1;
        if (turn < 0) {
            if (repeatMode == null || repeatMode == RepeatMode.OFF) {
                return false;
            }
            turn = items.size() - 1;
        }
        currentIndex = rowAt(turn);
        return true;
    }

    private boolean isShuffled() {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return false;
        }
        // A playlist given SHUFFLE without being shuffled (a loaded one, or one whose mode the
        // screen set from its preferences) gets its play order now.
        if (order == null || order.length != items.size()) {
            shuffle();
        }
        return true;
    }

    private int rowAt(int turn) {
        return isShuffled() ? order[turn] : turn;
    }

    private int turnOf(int row) {
        if (isShuffled()) {
            for (int turn = 0; turn < order.length; turn++) {
                if (order[turn] == row) {
                    return turn;
                }
            }
        }
        return row;
    }

    /**
     * Reads, and writes, a playlist file in the app's private files: a header line (a JSON
     * object with the version and the time of writing) and a body line (the playlist as JSON).
     * Reading is in two steps so that a stale file's body is never parsed. Another thread may set
     * state to CANCELLED; the loader then stops reading, and never overwrites that state.
     */
    static class PlaylistLoader {
        enum LoaderState { PENDING, READING, WRITING, DONE, FAILED, CANCELLED }

        private static final int VERSION = 1;
        private static final Charset UTF_8 = Charset.forName("UTF-8");

        volatile LoaderState state = LoaderState.PENDING;
        /** The header time: when the file was written, in ms since the epoch. */
        long timestamp;

        private final Playlist playlist;
        private String filename;

        /** A loader for reading. */
        PlaylistLoader() {
            this(null);
        }

        /** A loader for writing playlist. */
        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        boolean isPending() {
            return state == LoaderState.PENDING;
        }

        boolean isRunning() {
            return state == LoaderState.READING || state == LoaderState.WRITING;
        }

        private void setState(LoaderState newState) {
            if (state != LoaderState.CANCELLED) {
                state = newState;
            }
        }

        private IOException fail(String message, Throwable cause) {
            setState(LoaderState.FAILED);
            return new IOException(message, cause);
        }

        private static AtomicFile file(Context context, String filename) {
            return new AtomicFile(new File(context.getFilesDir(), filename));
        }

        /**
         * Reads the header of the file and sets timestamp.
         *
         * @throws java.io.FileNotFoundException if there is no such file
         * @throws IOException if the header can't be read
         */
        void read(Context context, String filename) throws IOException {
            setState(LoaderState.READING);
            this.filename = filename;
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    file(context, filename).openRead(), UTF_8));
            try {
                String line = reader.readLine();
                if (line == null) {
                    throw fail("Empty playlist file " + filename, null);
                }
                JSONObject header = new JSONObject(line);
                if (header.getInt("version") != VERSION) {
                    throw fail("Unknown playlist file version in " + filename, null);
                }
                timestamp = header.getLong("timestamp");
            } catch (JSONException e) {
                throw fail("Bad playlist header in " + filename, e);
            } finally {
                reader.close();
            }
        }

        /**
         * Builds the playlist from the body of the file that read() opened.
         *
         * @return the playlist, or null once cancelled
         */
        Playlist createPlaylist(Context context) throws IOException {
            if (isCancelled()) {
                return null;
            }
            String line;
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    file(context, filename).openRead(), UTF_8));
            try {
                reader.readLine();
                line = reader.readLine();
            } finally {
                reader.close();
            }
            if (line == null) {
                throw fail("No playlist in " + filename, null);
            }
            try {
                Playlist p = fromJson(new JSONObject(line));
                if (p == null) {
                    return null;
                }
                setState(LoaderState.DONE);
                return p;
            } catch (JSONException e) {
                throw fail("Bad playlist in " + filename, e);
            }
        }

        /**
         * Writes the playlist, stamped with the current time, replacing the file only once it is
         * complete. A save is not cancellable. A playlist without tracks is refused, so an empty
         * seed never replaces a saved expansion.
         */
        void write(Context context, String filename) throws IOException {
            setState(LoaderState.WRITING);
            this.filename = filename;
            String body;
            synchronized (playlist) {
                if (playlist.items.isEmpty()) {
                    throw fail("Nothing to save in " + filename, null);
                }
                try {
                    body = toJson(playlist).toString();
                } catch (JSONException e) {
                    throw fail("Cannot save playlist to " + filename, e);
                }
            }
            timestamp = System.currentTimeMillis();
            String header;
            try {
                header = new JSONObject().put("version", VERSION).put("timestamp", timestamp).toString();
            } catch (JSONException e) {
                throw fail("Cannot save playlist to " + filename, e);
            }
            AtomicFile file = file(context, filename);
            FileOutputStream out = null;
            try {
                out = file.startWrite();
                out.write((header + "\n" + body + "\n").getBytes(UTF_8));
                file.finishWrite(out);
            } catch (IOException e) {
                if (out != null) {
                    file.failWrite(out);
                }
                throw fail("Cannot save playlist to " + filename, e);
            }
            setState(LoaderState.DONE);
        }

        private static JSONObject toJson(Playlist p) throws JSONException {
            JSONObject json = new JSONObject();
            // put() drops a key whose value is null, so absent fields read back as null.
            json.put("id", p.id);
            json.put("cacheKey", p.cacheKey);
            json.put("expandMode", p.expandMode != null ? p.expandMode.name() : null);
            json.put("shuffleMode", p.shuffleMode != null ? p.shuffleMode.name() : null);
            json.put("repeatMode", p.repeatMode != null ? p.repeatMode.name() : null);
            json.put("currentIndex", p.currentIndex);
            json.put("title", p.title);
            json.put("author", p.author);
            json.put("description", p.description);
            json.put("category", p.category);
            json.put("imageUrl", p.imageUrl);
            json.put("copyright", p.copyright);
            json.put("source", p.source);
            json.put("folder", p.folder);
            json.put("defaultArtist", p.defaultArtist);
            json.put("defaultAlbum", p.defaultAlbum);
            json.put("defaultTrackType", p.defaultTrackType);
            JSONArray items = new JSONArray();
            for (AudioItem item : p.items) {
                JSONObject o = new JSONObject();
                o.put("uri", item.uri);
                o.put("type", item.type != null ? item.type.name() : null);
                o.put("title", item.title);
                o.put("description", item.description);
                o.put("artist", item.artist);
                o.put("album", item.album);
                o.put("year", item.year);
                items.put(o);
            }
            json.put("items", items);
            if (p.order != null && p.order.length == p.items.size()) {
                JSONArray order = new JSONArray();
                for (int row : p.order) {
                    order.put(row);
                }
                json.put("order", order);
            }
            return json;
        }

        private Playlist fromJson(JSONObject json) throws JSONException {
            Playlist p = new Playlist();
            p.id = json.optString("id", null);
            p.cacheKey = json.optString("cacheKey", null);
            p.expandMode = named(ExpandMode.class, json.optString("expandMode", null), ExpandMode.AUTOMATIC);
            p.shuffleMode = named(ShuffleMode.class, json.optString("shuffleMode", null), ShuffleMode.SEQUENTIAL);
            p.repeatMode = named(RepeatMode.class, json.optString("repeatMode", null), RepeatMode.OFF);
            p.title = json.optString("title", null);
            p.author = json.optString("author", null);
            p.description = json.optString("description", null);
            p.category = json.optString("category", null);
            p.imageUrl = json.optString("imageUrl", null);
            p.copyright = json.optString("copyright", null);
            p.source = json.optString("source", null);
            p.folder = json.optString("folder", null);
            p.defaultArtist = json.optString("defaultArtist", null);
            p.defaultAlbum = json.optString("defaultAlbum", null);
            p.defaultTrackType = json.optString("defaultTrackType", null);
            JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                if (isCancelled()) {
                    return null;
                }
                JSONObject o = items.getJSONObject(i);
                String uri = o.optString("uri", null);
                if (uri == null) {
                    continue;
                }
                AudioItem item = new AudioItem(uri, o.optString("title", null),
                        o.optString("description", null),
                        AudioItem.Type.of(o.optString("type", null), null, uri));
                item.artist = o.optString("artist", null);
                item.album = o.optString("album", null);
                item.year = o.optString("year", null);
                p.items.add(item);
            }
            p.setCurrentIndex(json.optInt("currentIndex", -1));
            JSONArray order = json.optJSONArray("order");
            if (order != null && order.length() == p.items.size()) {
                p.order = new int[order.length()];
                for (int i = 0; i < p.order.length; i++) {
                    p.order[i] = order.getInt(i);
                }
            }
            return p;
        }

        private static <E extends Enum<E>> E named(Class<E> type, String name, E fallback) {
            if (name != null) {
                try {
                    return Enum.valueOf(type, name);
                } catch (IllegalArgumentException e) {
                    // fall back
                }
            }
            return fallback;
        }
    }

    /**
     * Builds a playlist from the four parallel *_track_* arrays (files, titles, descriptions,
     * types). withResources adds the tracks as they are; expand also fetches each podcast feed
     * and puts its episodes in the feed's place, which blocks on the network.
     */
    static class PlaylistExpander {
        private enum State { PENDING, RUNNING, DONE }

        private static final Pattern YEAR = Pattern.compile("\\b(\\d{4})\\b");
        private static final String ITUNES = "http://www.itunes.com/dtds/podcast-1.0.dtd";

        /** Becomes the playlist's id; the screens set their class name. */
        String playlistId;
        String cacheKey;
        Playlist.ExpandMode expandMode = ExpandMode.AUTOMATIC;
        Playlist.ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        Playlist.RepeatMode repeatMode = RepeatMode.OFF;
        String title;
        String author;
        String description;
        String category;
        String imageUrl;
        String copyright;
        String source;
        String folder;
        String defaultArtist;
        String defaultAlbum;
        String defaultTrackType;

        private final List<AudioItem> items = new ArrayList<>();
        private volatile State state = State.PENDING;
        private volatile boolean cancelled;
        private volatile HttpURLConnection connection;
        private boolean expanded;

        /** An expander for context, a screen, whose class name is the default playlist id. */
        PlaylistExpander(Context context) {
            this.playlistId = context.getClass().getName();
        }

        PlaylistExpander(String playlistId, String title) {
            this.playlistId = playlistId;
            this.title = title;
        }

        /** Adds one track per entry of the arrays, without fetching anything. Feeds are left out. */
        PlaylistExpander withResources(Context context, int filesResId, int titlesResId,
                                       int descriptionsResId, int trackTypesResId) {
            Resources res = context.getResources();
            addTracks(res.getStringArray(filesResId), res.getStringArray(titlesResId),
                    res.getStringArray(descriptionsResId), res.getStringArray(trackTypesResId), false);
            return this;
        }

        /**
         * Adds the tracks of the arrays in order, replacing each podcast entry by one FILE track
         * per enclosure of its feed. A feed that can't be fetched or parsed is skipped. Stops
         * when cancelled.
         */
        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            state = State.RUNNING;
            try {
                addTracks(files, titles, descriptions, trackTypes, true);
            } finally {
                expanded = true;
                state = State.DONE;
            }
            return this;
        }

        /**
         * The playlist built so far, or null when expand was cancelled or produced no track.
         */
        Playlist build() {
            if (cancelled || (expanded && items.isEmpty())) {
                return null;
            }
            Playlist p = new Playlist();
            p.id = playlistId;
            p.cacheKey = cacheKey;
            p.expandMode = (expandMode != null) ? expandMode : ExpandMode.AUTOMATIC;
            p.shuffleMode = (shuffleMode != null) ? shuffleMode : ShuffleMode.SEQUENTIAL;
            p.repeatMode = (repeatMode != null) ? repeatMode : RepeatMode.OFF;
            p.title = title;
            p.author = author;
            p.description = description;
            p.category = category;
            p.imageUrl = imageUrl;
            p.copyright = copyright;
            p.source = source;
            p.folder = folder;
            p.defaultArtist = defaultArtist;
            p.defaultAlbum = defaultAlbum;
            p.defaultTrackType = defaultTrackType;
            p.items.addAll(items);
            return p;
        }

        /** Stops expand, also while it waits for the network. Called from another thread. */
        void cancel() {
            cancelled = true;
            HttpURLConnection c = connection;
            if (c != null) {
                c.disconnect();
            }
        }

        boolean isCancelled() {
            return cancelled;
        }

        boolean isPending() {
            return state == State.PENDING;
        }

        boolean isRunning() {
            return state == State.RUNNING;
        }

        private void addTracks(String[] files, String[] titles, String[] descriptions,
                               String[] trackTypes, boolean fetchFeeds) {
            for (int i = 0; i < files.length && !cancelled; i++) {
                String file = files[i];
                AudioItem.Type type = AudioItem.Type.of(entry(trackTypes, i), defaultTrackType, file);
                if (type == AudioItem.Type.PODCAST) {
                    if (fetchFeeds) {
                        addFeed(file);
                    }
                    continue;
                }
                AudioItem item = new AudioItem(file, entry(titles, i), entry(descriptions, i), type);
                item.artist = defaultArtist;
                item.album = defaultAlbum;
                items.add(item);
            }
        }

        private void addFeed(String url) {
            HttpURLConnection c = null;
            try {
                c = HttpTransfer.connect(url,
                        "application/rss+xml, application/xml;q=0.9, text/xml;q=0.9, */*;q=0.1",
                        null, 30000, 60000);
                connection = c;
                if (cancelled) {
                    return;
                }
                InputStream in = c.getInputStream();
                try {
                    items.addAll(parseFeed(in));
                } finally {
                    in.close();
                }
            } catch (IOException | XmlPullParserException | RuntimeException e) {
                // The feed is skipped; after a cancel this is the aborted read.
                if (!cancelled) {
                    e.printStackTrace();
                }
            } finally {
                connection = null;
                if (c != null) {
                    c.disconnect();
                }
            }
        }

        /**
         * Reads an RSS 2.0 feed: one FILE track per enclosure, with the title, description and
         * year (of pubDate) of its item, and the channel's author and title as artist and album.
         * The channel's title, author, description, category, image and copyright fill the
         * playlist fields that are still empty.
         */
        private List<AudioItem> parseFeed(InputStream in) throws XmlPullParserException, IOException {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, null);
            List<AudioItem> tracks = new ArrayList<>();
            String channelTitle = null, channelAuthor = null, channelDescription = null;
            String channelCategory = null, channelImage = null, channelCopyright = null;
            // The open elements, outermost first
            List<String> path = new ArrayList<>();
            String itemTitle = null, itemDescription = null, itemYear = null;
            List<String> enclosures = new ArrayList<>();
            int event;
            while ((event = parser.next()) != XmlPullParser.END_DOCUMENT) {
                if (cancelled) {
                    return tracks;
                }
                if (event == XmlPullParser.START_TAG) {
                    String name = nameOf(parser);
                    path.add(name);
                    String parent = path.size() >= 2 ? path.get(path.size() - 2) : "";
                    if ("item".equals(name)) {
                        itemTitle = itemDescription = itemYear = null;
                        enclosures.clear();
                    } else if ("item".equals(parent) && "enclosure".equals(name)) {
                        String enclosure = parser.getAttributeValue(null, "url");
                        if (enclosure != null && enclosure.length() > 0) {
                            enclosures.add(enclosure);
                        }
                    } else if ("channel".equals(parent) && "itunes:image".equals(name)) {
                        if (channelImage == null) {
                            channelImage = parser.getAttributeValue(null, "href");
                        }
                    } else if (isTextElement(parent, name)) {
                        String text = readText(parser);
                        path.remove(path.size() - 1);
                        if ("item".equals(parent)) {
                            if ("title".equals(name)) {
                                itemTitle = text;
                            } else if ("description".equals(name)) {
                                itemDescription = text;
                            } else {
                                Matcher m = YEAR.matcher(text);
                                itemYear = m.find() ? m.group(1) : null;
                            }
                        } else if ("image".equals(parent)) {
                            channelImage = text;
                        } else if ("title".equals(name)) {
                            channelTitle = text;
                        } else if ("itunes:author".equals(name)) {
                            channelAuthor = text;
                        } else if ("description".equals(name)) {
                            channelDescription = text;
                        } else if ("category".equals(name)) {
                            if (channelCategory == null) {
                                channelCategory = text;
                            }
                        } else {
                            channelCopyright = text;
                        }
                    }
                } else if (event == XmlPullParser.END_TAG) {
                    if ("item".equals(nameOf(parser))) {
                        for (String enclosure : enclosures) {
                            AudioItem item = new AudioItem(enclosure, itemTitle, itemDescription,
                                    AudioItem.Type.FILE);
                            item.year = itemYear;
                            tracks.add(item);
                        }
                    }
                    path.remove(path.size() - 1);
                }
            }
            for (AudioItem item : tracks) {
                item.artist = (channelAuthor != null) ? channelAuthor : defaultArtist;
                item.album = (channelTitle != null) ? channelTitle : defaultAlbum;
            }
            if (!tracks.isEmpty()) {
                title = fill(title, channelTitle);
                author = fill(author, channelAuthor);
                description = fill(description, channelDescription);
                category = fill(category, channelCategory);
                imageUrl = fill(imageUrl, channelImage);
                copyright = fill(copyright, channelCopyright);
            }
            return tracks;
        }

        /** An element's name: "itunes:" and the local name in the iTunes namespace, else the local name. */
        private static String nameOf(XmlPullParser parser) {
            String namespace = parser.getNamespace();
            if (namespace == null || namespace.length() == 0) {
                return parser.getName();
            }
            return (ITUNES.equals(namespace) ? "itunes" : namespace) + ":" + parser.getName();
        }

        /** The elements whose text parseFeed reads, by the name of their parent. */
        private static boolean isTextElement(String parent, String name) {
            switch (parent) {
                case "item":
                    return "title".equals(name) || "description".equals(name) || "pubDate".equals(name);
                case "channel":
                    return "title".equals(name) || "itunes:author".equals(name) || "description".equals(name) ||
                            "category".equals(name) || "copyright".equals(name);
                case "image":
                    return "url".equals(name);
                default:
                    return false;
            }
        }

        /** The text of the current element, whose end tag is consumed; nested markup is skipped. */
        private static String readText(XmlPullParser parser) throws XmlPullParserException, IOException {
            StringBuilder text = new StringBuilder();
            int depth = 1;
            while (depth > 0) {
                int event = parser.next();
                if (event == XmlPullParser.START_TAG) {
                    depth++;
                } else if (event == XmlPullParser.END_TAG) {
                    depth--;
                } else if (event == XmlPullParser.TEXT) {
                    text.append(parser.getText());
                } else if (event == XmlPullParser.END_DOCUMENT) {
                    break;
                }
            }
            return text.toString().trim();
        }

        private static String fill(String value, String channelValue) {
            return (value == null || value.length() == 0) ? channelValue : value;
        }
    }
}
