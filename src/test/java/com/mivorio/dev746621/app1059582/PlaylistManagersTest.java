/*
 * Tests the playlist manager services, the Playlist model and HttpTransfer under Robolectric. Each
 * manager is driven by calling onHandleIntent directly, and the test reads the local broadcasts it
 * sends. setUp starts a local content host that serves the stub files and saves the default
 * ProxySelector. tearDown restores that selector, unregisters the shared receiver and stops the
 * host, so any test can reroute port 8000 and call listen. The receiver records each broadcast as
 * a short "NAME" or "NAME:STATUS" string and keeps the intent too; sent() runs the main looper
 * idle so queued local broadcasts arrive, then returns and clears that record.
 */
package com.mivorio.dev746621.app1059582;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import contenthost.ContentHost;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagersTest {
    /**
     * Prefix for every extra key, so a key is written as E + suffix, for example E + "STATUS" or E
     * + "FILENAME".
     */
    private static final String E = "com.mivorio.dev746621.app1059582.PlaylistManager.extra.";
    /**
     * The playlist id that seed() sets; the managers must echo it back in the PLAYLIST_ID extra,
     * both after a successful expand and after a cancelled one.
     */
    private static final String SCREEN = "com.mivorio.dev746621.app1059582.Audio617194";

    private Application app;
    private ContentHost host;
    private ProxySelector defaultProxySelector;
    /**
     * Filled only by the receiver and emptied only by sent(), which lets each test check one batch
     * of broadcasts at a time.
     */
    private final List<String> broadcasts = new ArrayList<>();
    private final List<Intent> intents = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String status = intent.getStringExtra(E + "STATUS");
            // The greedy ".*broadcast\\." strips everything up to the last "broadcast.", so prefix
            // + "broadcast.ERROR" with STATUS "ERROR_EXPANDING" is recorded as
            // "ERROR:ERROR_EXPANDING", and an intent with no STATUS is recorded as its bare name.
            broadcasts.add(intent.getAction().replaceAll(".*broadcast\\.", "") + (status != null ? ":" + status : ""));
            intents.add(intent);
        }
    };

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        // Port 0 lets the host take any free port; tests read it back with host.port().
        host = ContentHost.start(0, new File("stubs/contenthost/www"));
        // Kept so tearDown can put it back, because routePort8000To replaces the JVM-wide default
        // and would otherwise leak into later tests.
        defaultProxySelector = ProxySelector.getDefault();
    }

    @After
    public void tearDown() {
        ProxySelector.setDefault(defaultProxySelector);
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        host.stop();
    }

    /** The sample arrays point at http://localhost:8000/: send that port to the given one. */
    private void routePort8000To(final int port) {
        // HttpURLConnection asks the default selector for each URI, so requests to port 8000 go as
        // HTTP proxy requests to localhost on the given port while every other port connects
        // directly; the URLs in the resource arrays stay unchanged.
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return Collections.singletonList(uri.getPort() == 8000
                        ? new Proxy(Proxy.Type.HTTP, new InetSocketAddress("localhost", port)) : Proxy.NO_PROXY);
            }

            // Left empty: a failed connection still reaches the caller as the connection's own
            // IOException.
            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException e) {
            }
        });
    }

    /**
     * Registers the shared receiver for the five broadcast names under one manager's prefix; a
     * prefix ending in "." yields actions of the form prefix + "broadcast." + NAME, which is the
     * shape the regex in onReceive expects.
     */
    private void listen(String prefix) {
        IntentFilter filter = new IntentFilter();
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + b);
        }
        // An intent matches only if each of its categories is in the filter, so this keeps
        // broadcasts that carry the default category from being dropped.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    /** The broadcasts sent since the last call, as "NAME" or "NAME:STATUS"; intents holds them. */
    private List<String> sent() {
        // Cleared before idling, so after the call intents.get(0) is the first broadcast of this
        // batch, matching the first string returned.
        intents.clear();
        ShadowLooper.idleMainLooper();
        List<String> result = new ArrayList<>(broadcasts);
        broadcasts.clear();
        return result;
    }

    /**
     * Builds an explicit intent to the manager class with the action prefix + "action." + action;
     * a null filename leaves the FILENAME extra out entirely, which the save test uses as its
     * missing-filename case.
     */
    private Intent job(String prefix, Class<?> manager, String action, String filename) {
        Intent intent = new Intent(prefix + "action." + action, null, app, manager);
        if (filename != null) {
            intent.putExtra(E + "FILENAME", filename);
        }
        return intent;
    }

    /** An EXPAND of the podcast screen's arrays, as Audio617194.expandPlaylist sends it. */
    private Intent expandJob(String prefix, Class<?> manager) {
        // SAVE_AFTER_EXPANDING is why a successful expand is followed by a PLAYLIST_SAVED
        // broadcast and a file on disk.
        return job(prefix, manager, "EXPAND", "Audio617194_playlist.json")
                .putExtra(E + "FILES_RES_ID", R.array.Audio617194_track_files)
                .putExtra(E + "TITLES_RES_ID", R.array.Audio617194_track_titles)
                .putExtra(E + "DESCRIPTIONS_RES_ID", R.array.Audio617194_track_descriptions)
                .putExtra(E + "TRACK_TYPES_RES_ID", R.array.Audio617194_track_types)
                .putExtra(E + "SAVE_AFTER_EXPANDING", true);
    }

    /** The empty playlist a screen hands the manager before an EXPAND. */
    private Playlist seed() {
        // No expand call is made, so the playlist built here has no tracks; it carries only a
        // cache key and SCREEN as its id.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.cacheKey = "Audio617194/playlist_1059582_746621_617194";
        expander.playlistId = SCREEN;
        return expander.build();
    }

    private static Playlist plainPlaylist(String... files) {
        String[] types = new String[files.length];
        Arrays.fill(types, "asset");
        // Each file name serves as URI, title and description, every type is "asset", and the
        // expander gets the id "plain" and a null second argument, so any two plain playlists
        // share an id.
        return new Playlist.PlaylistExpander("plain", null).expand(files, files, files, types).build();
    }

    private static List<String> uris(Playlist p) {
        List<String> uris = new ArrayList<>();
        for (int i = 0; i < p.size(); i++) {
            uris.add(p.getUri(i));
        }
        return uris;
    }

    @Test
    public void expandJobFetchesTheFeedSavesItAndLoadsItBack() throws Exception {
        String prefix = Audio617194_PlaylistManager.getActionPrefix();
        listen(prefix);
        routePort8000To(host.port());
        Audio617194_PlaylistManager manager = Robolectric.buildService(Audio617194_PlaylistManager.class).create().get();

        // With no loaded playlist the expand has nothing to fill in, and the manager reports
        // ERROR:ERROR_EXPANDING instead of fetching.
        Audio617194_PlaylistManager.setLoadedPlaylist(null);
        manager.onHandleIntent(expandJob(prefix, Audio617194_PlaylistManager.class));
        assertEquals(Arrays.asList("ERROR:ERROR_EXPANDING"), sent());

        Audio617194_PlaylistManager.setLoadedPlaylist(seed());
        manager.onHandleIntent(expandJob(prefix, Audio617194_PlaylistManager.class));
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), sent());
        // intents.get(0) is the PLAYLIST_EXPANDED broadcast; it carries the id taken from seed().
        assertEquals(SCREEN, intents.get(0).getStringExtra(E + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.SAVED, Audio617194_PlaylistManager.readStatus(manager));
        assertTrue(new File(app.getFilesDir(), "Audio617194_playlist.json").isFile());
        Playlist expanded = Audio617194_PlaylistManager.getLoadedPlaylist();
        // The track URIs keep port 8000 as written in the feed, even though the bytes came through
        // the proxy on host.port().
        assertEquals(Arrays.asList("http://localhost:8000/audio/tone1.mp3", "http://localhost:8000/audio/tone2.mp3",
                "http://localhost:8000/audio/tone3.mp3"), uris(expanded));
        AudioItem first = expanded.getItem(0);
        assertEquals("Sine Tone, A 440", first.title);
        assertEquals("2019", first.year);
        assertEquals("Mivorio Sample Band", first.artist);
        assertTrue(first.description.startsWith("Sine Tone, A 440, a short generated sample"));
        assertTrue(first.isDownloadable() && !first.type.isLive());
        assertEquals("Mivorio Sample Podcast", expanded.title);
        assertEquals("http://localhost:8000/podcast/cover.png", expanded.imageUrl);
        assertEquals("Copyright 2021 Mivorio Sample Band", expanded.copyright);

        // The screen applies its modes and saves on leaving; LOAD gives the same list back
        expanded.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        expanded.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        expanded.setCurrentIndex(1);
        // SAVE writes the loaded playlist, including the modes and index just set; clearing it
        // before LOAD forces the values checked below to come from the file.
        manager.onHandleIntent(job(prefix, Audio617194_PlaylistManager.class, "SAVE", "Audio617194_playlist.json"));
        Audio617194_PlaylistManager.setLoadedPlaylist(null);
        manager.onHandleIntent(job(prefix, Audio617194_PlaylistManager.class, "LOAD", "Audio617194_playlist.json"));
        assertEquals(Arrays.asList("PLAYLIST_SAVED", "PLAYLIST_LOADED"), sent());
        Playlist loaded = Audio617194_PlaylistManager.getLoadedPlaylist();
        // After a successful LOAD the status is FRESH, whereas after the expand-and-save above it
        // was SAVED.
        assertEquals(PlaylistStatus.FRESH, Audio617194_PlaylistManager.readStatus(manager));
        assertEquals(uris(expanded), uris(loaded));
        // The reloaded copy must pass isSameAs and hasSameItems against the expanded one, but not
        // isIdenticalTo.
        assertTrue(loaded.isSameAs(expanded) && !loaded.isIdenticalTo(expanded) && loaded.hasSameItems(expanded));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
        assertEquals(1, loaded.getCurrentIndex());
        assertEquals("2019", loaded.getItem(0).year);
        // A loaded playlist starts in the Stopped player state.
        assertEquals(AudioService.PlaybackState.Stopped, loaded.playerState);
    }

    @Test
    public void loadJobReportsStaleMissingAndUnreadableFiles() throws Exception {
        // Every load outcome below is reported through PLAYLIST_NOT_LOADED with a status, except
        // the empty filename, which comes as an ERROR broadcast.
        String prefix = Audio617190_PlaylistManager.getActionPrefix();
        listen(prefix);
        Audio617190_PlaylistManager manager = Robolectric.buildService(Audio617190_PlaylistManager.class).create().get();
        long now = System.currentTimeMillis();
        // 25 * 3600 * 1000 is 90,000,000 ms, 25 hours in the past; the file one hour in the future
        // is also reported STALE, so both directions count as out of range.
        saveStamped("old.json", now - 25 * 3600 * 1000L);
        saveStamped("future.json", now + 3600 * 1000L);
        // Written raw rather than through PlaylistLoader, so the file cannot be parsed and the
        // load ends in PLAYLIST_NOT_LOADED:ERROR_LOADING.
        Files.write(new File(app.getFilesDir(), "bad.json").toPath(), "not a playlist\n".getBytes(StandardCharsets.UTF_8));

        for (String name : new String[] {"old.json", "future.json", "missing.json", "bad.json", ""}) {
            manager.onHandleIntent(job(prefix, Audio617190_PlaylistManager.class, "LOAD", name));
        }
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:STALE", "PLAYLIST_NOT_LOADED:STALE", "PLAYLIST_NOT_LOADED:NOT_FOUND",
                "PLAYLIST_NOT_LOADED:ERROR_LOADING", "ERROR:ERROR_LOADING"), sent());
        // The status reflects the last job only, the empty filename, and no job leaves the loading
        // flag set.
        assertEquals(PlaylistStatus.ERROR_LOADING, Audio617190_PlaylistManager.getStatus(manager));
        assertFalse(Audio617190_PlaylistManager.isLoadingOrExpanding(manager));

        // The service's load intent accepts a file of any age
        manager.onHandleIntent(Audio617190_PlaylistManager.createLoadIntent(app, "old.json"));
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), sent());
        assertEquals(Arrays.asList("a.mp3", "b.mp3"), uris(Audio617190_PlaylistManager.getCurrentPlaylist()));
    }

    private void saveStamped(String name, long timestamp) throws IOException {
        // Writes a real two-track playlist, then replaces only the first line, relying on the
        // loader putting its header object there; the track data after it stays as written.
        new Playlist.PlaylistLoader(plainPlaylist("a.mp3", "b.mp3")).write(app, name);
        File file = new File(app.getFilesDir(), name);
        List<String> lines = Files.readAllLines(file.toPath());
        lines.set(0, "{\"version\":1,\"timestamp\":" + timestamp + "}");
        Files.write(file.toPath(), lines);
    }

    @Test
    public void saveJobFailsWithoutPlaylistFilenameOrTracks() {
        String prefix = Audio617193_PlaylistManager.getActionPrefix();
        listen(prefix);
        Audio617193_PlaylistManager manager = Robolectric.buildService(Audio617193_PlaylistManager.class).create().get();

        // Three saves that must each fail: one with no current playlist, one without a filename,
        // and one whose playlist has no tracks.
        Audio617193_PlaylistManager.setCurrentPlaylist(null);
        manager.onHandleIntent(job(prefix, Audio617193_PlaylistManager.class, "SAVE", "Audio617193_playlist.json"));
        Audio617193_PlaylistManager.setCurrentPlaylist(plainPlaylist("a.mp3"));
        manager.onHandleIntent(job(prefix, Audio617193_PlaylistManager.class, "SAVE", null));
        // An empty seed never replaces a saved expansion
        Audio617193_PlaylistManager.setCurrentPlaylist(seed());
        manager.onHandleIntent(job(prefix, Audio617193_PlaylistManager.class, "SAVE", "Audio617193_playlist.json"));
        assertEquals(Arrays.asList("ERROR:ERROR_SAVING", "ERROR:ERROR_SAVING", "ERROR:ERROR_SAVING"), sent());
        // The error broadcast echoes the job's FILENAME, here from the first save, where the
        // playlist was null.
        assertEquals("Audio617193_playlist.json", intents.get(0).getStringExtra(E + "FILENAME"));
        assertEquals(PlaylistStatus.ERROR_SAVING, Audio617193_PlaylistManager.readStatus(manager));
        // None of the three saves created the file, including the one with the empty seed.
        assertFalse(new File(app.getFilesDir(), "Audio617193_playlist.json").exists());
        assertFalse(Audio617193_PlaylistManager.isSavingOrExpanding(manager));
    }

    @Test
    public void cancelEndsARunningExpansionAndLaterLoads() throws Exception {
        // Written out rather than taken from getActionPrefix; it must match what
        // Audio617192_PlaylistManager sends, or no broadcast is recorded.
        String prefix = "com.mivorio.dev746621.app1059582.Audio617192.PlaylistManager.";
        listen(prefix);
        final CountDownLatch answered = new CountDownLatch(1);
        // A feed host that sends the start of the feed, then stalls until the client hangs up
        final ServerSocket stalling = new ServerSocket(0);
        Thread server = new Thread(() -> {
            try (Socket s = stalling.accept()) {
                InputStream in = s.getInputStream();
                // Reads one chunk of the request and ignores its content; all that matters is that
                // a request arrived.
                in.read(new byte[4096]);
                OutputStream out = s.getOutputStream();
                // No Content-Length, and the feed stops inside an open channel element, so the
                // client keeps waiting for the rest.
                out.write(("HTTP/1.1 200 OK\r\nContent-Type: application/rss+xml\r\n\r\n"
                        + "<?xml version=\"1.0\"?><rss><channel><title>Stalled</title>").getBytes(StandardCharsets.UTF_8));
                out.flush();
                // Released only after the partial feed is flushed, so the test checks the flags
                // while the expansion is blocked mid-read.
                answered.countDown();
                // read returns -1 once the client closes, which is how cancellation lets this
                // thread end; closing the sockets instead ends it through the caught IOException.
                while (in.read() != -1) {
                    // wait for the client to go
                }
            } catch (IOException e) {
                // the test ends it
            }
        });
        server.start();
        routePort8000To(stalling.getLocalPort());
        final Audio617192_PlaylistManager manager = Robolectric.buildService(Audio617192_PlaylistManager.class).create().get();
        Audio617192_PlaylistManager.setCurrentPlaylist(seed());
        // onHandleIntent blocks on the stalled read, so it runs on its own thread while the test
        // thread sends CANCEL.
        Thread worker = new Thread(() -> manager.onHandleIntent(expandJob(prefix, Audio617192_PlaylistManager.class)));
        worker.start();
        try {
            assertTrue(answered.await(10, TimeUnit.SECONDS));
            assertTrue(Audio617192_PlaylistManager.isExpanding(manager));
            assertTrue(Audio617192_PlaylistManager.isLoadingOrExpanding(manager));
            assertTrue(Audio617192_PlaylistManager.isSavingOrExpanding(manager));
            // CANCEL is delivered through onStartCommand on the test thread rather than
            // onHandleIntent; the blocked worker must then return within 10 seconds.
            manager.onStartCommand(job(prefix, Audio617192_PlaylistManager.class, "CANCEL", null), 0, 1);
            worker.join(10000);
            assertFalse(worker.isAlive());
        } finally {
            // Closing in finally also ends the server thread if the client never connected,
            // because the pending accept then fails.
            stalling.close();
        }
        assertEquals(Arrays.asList("ERROR:CANCELLED_EXPANDING"), sent());
        assertEquals(SCREEN, intents.get(0).getStringExtra(E + "PLAYLIST_ID"));
        // The cancelled expansion leaves the seed empty and writes nothing under the expand job's
        // filename.
        assertEquals(0, Audio617192_PlaylistManager.getCurrentPlaylist().size());
        assertFalse(new File(app.getFilesDir(), "Audio617194_playlist.json").exists());

        // A valid file is in place, so the CANCELLED_LOADING result below can only come from the
        // earlier cancel still being in effect.
        new Playlist.PlaylistLoader(plainPlaylist("a.mp3")).write(app, "Audio617192_playlist.json");
        manager.onHandleIntent(job(prefix, Audio617192_PlaylistManager.class, "LOAD", "Audio617192_playlist.json"));
        assertEquals(Arrays.asList("ERROR:CANCELLED_LOADING"), sent());
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio617192_PlaylistManager.readStatus(manager));
    }

    @Test
    public void expandKeepsPlainTracksInOrderAndSkipsFeedsThatFail() {
        String base = "http://localhost:" + host.port();
        // Five entries in order: an asset, a working feed, a missing feed, an HTML page and a
        // stream; the working feed is replaced in place by its three tones, the next two produce
        // nothing, and the stream is kept.
        Playlist p = new Playlist.PlaylistExpander("id", null).expand(
                new String[] {"chime.mp3", base + "/podcast/feed.xml", base + "/podcast/missing.xml", base + "/site/index.html", base + "/stream"},
                new String[] {"Chime", "", "", "", "Radio"},
                new String[] {"", "", "", "", ""},
                new String[] {"asset", "podcast", "podcast", "podcast", "stream"}).build();
        assertEquals(Arrays.asList("chime.mp3", base + "/audio/tone1.mp3", base + "/audio/tone2.mp3", base + "/audio/tone3.mp3",
                base + "/stream"), uris(p));
        assertTrue(p.getItem(0).isAsset());
        assertEquals("Rising Sweep", p.getItem(2).title);
        assertEquals("2020", p.getItem(2).year);
        assertTrue(p.getItem(4).type.isLive());
        // The category comes from the expanded feed, since none of the plain entries supplies one.
        assertEquals("Music", p.category);

        // An expansion that keeps no tracks builds null, whereas seed(), which never expands,
        // builds an empty playlist.
        assertNull(new Playlist.PlaylistExpander("id", null).expand(new String[] {base + "/podcast/missing.xml"},
                new String[] {""}, new String[] {""}, new String[] {"podcast"}).build());
        // True for the podcast screen because its track types include an expandable entry.
        assertTrue(Playlist.hasExpandableTracks(app, R.array.Audio617194_track_types, R.array.Audio617194_track_files));
    }

    @Test
    public void cursorFollowsRepeatAndShuffleModes() {
        // Four rows with the cursor on the last one, d, at index 3; repeat starts OFF.
        Playlist p = plainPlaylist("a", "b", "c", "d");
        p.setCurrentIndex(3);
        // With repeat OFF a manual advance at the end fails and leaves the index at 3.
        assertFalse(p.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(3, p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps from 3 to 0, and playPrevious wraps from 0 back to 3.
        assertTrue(p.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, p.getCurrentIndex());
        assertTrue(p.playPrevious());
        assertEquals(3, p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK keeps the index at 3 when a track completes, but a MANUAL advance still moves
        // on, wrapping from 3 to 0.
        assertTrue(p.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(3, p.getCurrentIndex());
        p.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.OFF;
        // With repeat OFF, playPrevious at index 0 fails.
        assertFalse(p.playPrevious());

        // Shuffling changes the play order, not the rows: from the current track, each plays once
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.setCurrentIndex(2);
        p.shuffle();
        assertEquals(Arrays.asList("a", "b", "c", "d"), uris(p));
        // Marks the starting track, c at index 2, as already played; the three advances must then
        // visit the other three indexes once each.
        boolean[] played = new boolean[4];
        played[2] = true;
        for (int i = 0; i < 3; i++) {
            assertTrue(p.advance(Playlist.AdvanceReason.MANUAL));
            assertFalse(played[p.getCurrentIndex()]);
            played[p.getCurrentIndex()] = true;
        }
        // All four have played with repeat OFF, so a fourth advance fails.
        assertFalse(p.advance(Playlist.AdvanceReason.MANUAL));
        // Row 2 still holds c after shuffling.
        assertEquals("c", p.getItem(2).uri);

        Playlist other = plainPlaylist("x");
        // isSameAs goes by id: both playlists were built with "plain", although their items
        // differ.
        assertTrue(p.isSameAs(other));
        other.id = "other";
        // Once the ids differ, isSameAs fails, isSameAs(null) is false, and hasSameItems fails
        // because the items differ too.
        assertFalse(p.isSameAs(other) || p.isSameAs(null) || p.hasSameItems(other));
        assertEquals(2, p.indexOfUri("c"));
        // An index past the end, 4 with four rows, gives null rather than an exception.
        assertNull(p.getItem(4));
    }

    @Test
    public void downloadNeverLeavesAPartialFile() throws Exception {
        String base = "http://localhost:" + host.port();
        File dest = new File(app.getCacheDir(), "dl/tone1.mp3");
        final List<Long> progress = new ArrayList<>();
        // A one-element array so the anonymous listener can read a value the test flips between
        // the two downloads.
        final boolean[] abort = {true};
        HttpTransfer.TransferListener listener = new HttpTransfer.TransferListener() {
            public int getChunkSize() { return 4096; }
            public void setTotalBytes(long total) { progress.add(total); }
            // Records the total and every progress value; on the first download it returns true
            // and the test expects no file, no .part file, and no exception.
            public boolean onProgress(long bytes) { progress.add(bytes); return abort[0]; }
        };
        HttpTransfer.download(HttpTransfer.connect(base + "/audio/tone1.mp3", "audio/*", null, 5000, 5000), dest, listener);
        assertFalse(dest.exists() || new File(dest.getPath() + ".part").exists());

        abort[0] = false;
        progress.clear();
        HttpURLConnection c = HttpTransfer.connect(base + "/audio/tone1.mp3", "audio/*", null, 5000, 5000);
        // An audio response is not rejected by a set holding only text/html, while the /site page
        // below is.
        assertFalse(HttpTransfer.hasUnacceptableType(c, Collections.singleton("text/html")));
        // The return value, and the first (total) and last progress values, must all be 12461, and
        // the file bytes must equal the stub's.
        assertEquals(12461L, HttpTransfer.download(c, dest, listener));
        assertArrayEquals(Files.readAllBytes(new File("stubs/contenthost/www/audio/tone1.mp3").toPath()), Files.readAllBytes(dest.toPath()));
        assertEquals(Long.valueOf(12461), progress.get(0));
        assertEquals(Long.valueOf(12461), progress.get(progress.size() - 1));

        assertTrue(HttpTransfer.hasUnacceptableType(HttpTransfer.connect(base + "/site", null, null, 5000, 5000),
                Collections.singleton("text/html")));
        try {
            // A missing path fails at connect time with an IOException whose message starts with
            // "HTTP 404", before any download begins.
            HttpTransfer.connect(base + "/audio/none.mp3", null, null, 5000, 5000);
            fail();
        } catch (IOException e) {
            assertTrue(e.getMessage().startsWith("HTTP 404"));
        }
        // A body shorter than its Content-Length
        final ServerSocket shortBody = new ServerSocket(0);
        new Thread(() -> {
            try (Socket s = shortBody.accept()) {
                s.getInputStream().read(new byte[4096]);
                // Promises 100 bytes but sends 3, then the try-with-resources closes the socket;
                // the download must throw IOException and remove both the target file and its
                // .part file.
                s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 100\r\n\r\nabc".getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                // the test ends it
            }
        }).start();
        File partial = new File(app.getCacheDir(), "dl/short.mp3");
        try {
            HttpTransfer.download(HttpTransfer.connect("http://localhost:" + shortBody.getLocalPort() + "/", null, null, 5000, 5000),
                    partial, listener);
            fail();
        } catch (IOException e) {
            assertFalse(partial.exists() || new File(partial.getPath() + ".part").exists());
        } finally {
            shortBody.close();
        }
    }
}
