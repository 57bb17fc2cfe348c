/*
 * Drives AudioService under Robolectric by sending it action intents and advancing the main
 * looper, then checks the local broadcasts it sent and its getters. Before each test,
 * bindTheService makes every media source a 3000 ms track that is ready 10 ms after prepare, and
 * starts recording broadcasts into events. It then makes the cache service bindable, creates the
 * audio service with START and fetches the instance through its binder. send() delivers commands
 * and run() idles the looper, then returns and clears the events gathered so far, so each
 * assertion sees only what happened since the previous run(). destroyTheServices unregisters the
 * receiver, destroys both services and drops the test cache entry.
 */
package com.mivorio.dev746621.app1059582;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * P prefixes every action, extra and broadcast name. SCREEN is an activity class name, used
     * both as a playlist id and as the notification's target.
     */
    private static final String P = "com.mivorio.dev746621.app1059582.";
    private static final String SCREEN = P + "Audio617190";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Each broadcast becomes one string of its action suffix followed by the values of the extras
     * it carries; run() drains the list.
     */
    private final List<String> events = new ArrayList<>();
    private ServiceController<AudioService> controller;
    private AudioService service;
    private ServiceController<AudioCacheService> cacheController;
    private AudioCacheService cache;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Stripping the prefix leaves e.g. "STATE_CHANGED". Extras are appended in a fixed
            // order, giving strings such as "STATE_CHANGED Playing" or "POSITION_CHANGED 2500".
            String name = intent.getAction().substring((P + "broadcast.").length());
            for (String extra : new String[] {"STATE", "NOW_PLAYING_TEXT", "SEEK_POSITION", "ERROR_MESSAGE"}) {
                if (intent.hasExtra(P + "extra." + extra)) {
                    name += " " + intent.getExtras().get(P + "extra." + extra);
                }
            }
            events.add(name);
        }
    };

    @Before
    public void bindTheService() {
        // Every audio source decodes as a 3 s track, ready 10 ms after prepareAsync.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 10));
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(P + "broadcast." + name);
        }
        // A filter must hold every category an intent carries, so this lets broadcasts with the
        // default category match as well as those with none.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        CachePreferences.init(app);
        cacheController = Robolectric.buildService(AudioCacheService.class).create();
        cache = cacheController.get();
        // Robolectric's bindService only connects to a binder it has been handed, so this is what
        // lets the audio service reach the cache service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class), cache.onBind(null));
        Intent start = new Intent(P + "audio.action.START", null, app, AudioService.class);
        controller = Robolectric.buildService(AudioService.class, start).create();
        // Runs the work posted during creation and the start command, and discards its events, so
        // tests begin with an empty event list.
        run(0);
        ServiceBinder<?> binder = (ServiceBinder<?>) controller.get().onBind(start);
        // The binder keeps a reference to its service; the assertion confirms it is the instance
        // the controller built.
        service = (AudioService) binder.serviceRef.get();
        assertSame(controller.get(), service);
    }

    @After
    public void destroyTheServices() {
        // LocalBroadcastManager is a process-wide singleton that outlives the test.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        controller.destroy();
        cacheController.destroy();
        // Clears the cache entry written by playsTheCachedCopyOfARemoteTrack so that it cannot
        // leak into later tests.
        AudioCacheService.putCache("service_test_cache.dat", null);
    }

    private static Playlist chimes(String id, String... files) {
        String[] titles = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            // The title comes from the character at index 5, e.g. "chime2.mp3" gives '2' and so
            // "Chime 2". File names need at least six characters.
            titles[i] = "Chime " + files[i].charAt(5);
        }
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(id, null);
        expander.folder = "Audio617190";
        return expander.expand(files, titles, titles, null).build();
    }

    private void send(String action, int trackIndex) {
        Intent intent = new Intent(P + "audio.action." + action, null, app, AudioService.class);
        // A negative index leaves out the TRACK_INDEX extra; NEXT, PAUSE and STOP use -1.
        if (trackIndex >= 0) {
            intent.putExtra(P + "extra.TRACK_INDEX", trackIndex);
        }
        controller.withIntent(intent).startCommand(0, 1);
    }

    private List<String> run(long millis) {
        // Advancing the looper clock is what completes the 10 ms prepare and moves the playback
        // position.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        List<String> seen = new ArrayList<>(events);
        events.clear();
        return seen;
    }

    @Test
    public void playsAnAssetTrackOfThePlaylistInTheForeground() {
        Playlist playlist = chimes(SCREEN, "chime1.mp3", "chime2.mp3", "chime3.mp3");
        service.setPlaylist(playlist);
        send("PLAY", 1);
        // Within the 10 ms prepare window the order is Preparing, the new title, the track change
        // and then Playing.
        assertEquals(Arrays.asList("STATE_CHANGED Preparing", "NOW_PLAYING_TEXT_CHANGED Chime 2", "TRACK_CHANGED",
                "STATE_CHANGED Playing"), run(10));
        assertTrue(service.hasTrack());
        assertFalse(service.isStreaming());
        assertEquals("Chime 2", service.getTrackTitle());
        assertSame(playlist.getItem(1), service.getCurrentItem());
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playerState);
        assertEquals(3000, service.getDuration());
        // A further 1000 ms of playback puts the position at exactly 1000.
        run(1000);
        assertEquals(1000, service.getPosition());
        service.seekTo(2500);
        // The seek broadcast needs no clock time, so run(0) is enough to collect it.
        assertEquals(Arrays.asList("POSITION_CHANGED 2500"), run(0));

        Notification notification = shadowOf(service).getLastForegroundNotification();
        // The foreground notification's tap intent opens SCREEN and flags that it came from the
        // notification.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(SCREEN, open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));
    }

    @Test
    public void playsTheCachedCopyOfARemoteTrack() throws Exception {
        String tone1 = "http://localhost:8000/audio/tone1.mp3";
        String tone2 = "http://localhost:8000/audio/tone2.mp3";
        // Using tone1 as a data source fails, so playing it can only succeed through the local
        // cached copy. tone2 has no cached copy and is expected to stream.
        ShadowMediaPlayer.addException(DataSource.toDataSource(tone1), new IOException("offline"));
        cache.setCurrentFile("service_test_cache.dat");
        AudioCacheMap map = AudioCacheService.getCache("service_test_cache.dat");
        map.setCachedFile(tone1, map.getCacheFilename(tone1));
        map.setCached(tone1, true);
        File copy = new File(map.getCachedPath(tone1));
        copy.getParentFile().mkdirs();
        // Puts a real audio file at the path the cache map gives for tone1.
        Files.copy(new File("stubs/contenthost/www/audio/tone1.mp3").toPath(), copy.toPath());

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(SCREEN, null);
        service.setPlaylist(expander.expand(new String[] {tone1, tone2}, null, null, null).build());
        send("PLAY", 0);
        run(10);
        assertTrue(service.isPlaying());
        assertFalse(service.isStreaming());
        send("NEXT", -1);
        run(10);
        assertTrue(service.isPlaying());
        assertTrue(service.isStreaming());
    }

    @Test
    public void pauseResumesAndStopStops() {
        service.setPlaylist(chimes(SCREEN, "chime1.mp3", "chime2.mp3"));
        send("PLAY", 0);
        run(500);
        send("PAUSE", -1);
        assertEquals(Arrays.asList("STATE_CHANGED Paused"), run(1000));
        // 500 ms were idled, and the first 10 went to preparing, so the track paused at 490.
        assertEquals(490, service.getPosition());
        // The play button sends the list's current index: the paused track goes on.
        send("PLAY", 0);
        assertEquals(Arrays.asList("STATE_CHANGED Playing"), run(100));
        // 490 + 100 = 590 shows playback resumed where it paused. A fresh prepare would have given
        // 90.
        assertEquals(590, service.getPosition());
        send("STOP", -1);
        assertEquals(Arrays.asList("STATE_CHANGED Stopped"), run(0));
        assertFalse(service.hasTrack());
        // After STOP the position reads -1, the service leaves the foreground and stops itself.
        assertEquals(-1, service.getPosition());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void nextPreviousAndTrackEndsFollowThePlayOrderAndRepeatMode() {
        Playlist playlist = chimes(SCREEN, "chime1.mp3", "chime2.mp3", "chime3.mp3");
        service.setPlaylist(playlist);
        send("PLAY", 0);
        send("NEXT", -1);
        // NEXT and PREVIOUS change the title at once, without any looper time.
        assertEquals("Chime 2", service.getTrackTitle());
        send("PREVIOUS", -1);
        assertEquals("Chime 1", service.getTrackTitle());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // 10 ms of prepare plus the 3000 ms track reach its end; ONE_TRACK keeps index 0, and 10
        // more ms finish the replay's prepare.
        run(3010);
        assertEquals(0, playlist.getCurrentIndex());
        run(10);
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send("PLAY", 2);
        // 10 ms prepare, 3000 ms of track 3, and 10 ms to prepare the wrapped-around first track.
        run(3020);
        assertEquals("Chime 1", service.getTrackTitle());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        send("PLAY", 2);
        // With OFF, the end of the last track stops playback and leaves the index on that track.
        run(3010);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void aTrackThatCannotBePlayedStopsWithAnError() {
        service.setPlaylist(chimes(SCREEN, "chime9.mp3"));
        send("PLAY", 0);
        // The failure surfaces within the same 10 ms, right after the track change, as Stopped
        // followed by an ERROR that names the title.
        assertEquals(Arrays.asList("STATE_CHANGED Preparing", "NOW_PLAYING_TEXT_CHANGED Chime 9", "TRACK_CHANGED",
                "STATE_CHANGED Stopped", "ERROR Unable to play Chime 9"), run(10));
        assertFalse(service.hasTrack());
    }

    @Test
    public void downloadThenPlayLoadsItsPlaylistFirst() throws Exception {
        String id = P + "Audio617194";
        String file = "Audio617194_playlist.json";
        new Playlist.PlaylistLoader(chimes(id, "chime1.mp3", "chime2.mp3")).write(app, file);
        Intent load = Audio617194_PlaylistManager.createLoadIntent(app, file);
        // The PLAY intent names a playlist other than the current one and carries a pending intent
        // that asks the manager to load it.
        Intent play = new Intent(P + "audio.action.PLAY", null, app, AudioService.class)
                .putExtra(P + "extra.TRACK_INDEX", 1)
                .putExtra(P + "extra.PLAYLIST_ID", id)
                .putExtra(P + "extra.PLAYLIST_MANAGER_PREFIX", Audio617194_PlaylistManager.getActionPrefix())
                .putExtra(P + "extra.TITLE", "Chime 2")
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, 0));
        service.setPlaylist(chimes(SCREEN, "chime1.mp3"));
        controller.withIntent(play).startCommand(0, 1);
        AudioService.playlistLoaded(chimes(SCREEN, "chime1.mp3", "chime2.mp3"));
        // A list with the wrong id arriving before the manager has run is not taken up, so nothing
        // is broadcast.
        assertEquals(Arrays.asList(), run(10));
        runManager();
        run(10);
        // Once the manager has loaded the written file, the service switches to that list and
        // plays index 1.
        assertEquals(id, service.getPlaylist().id);
        assertEquals("Chime 2", service.getTrackTitle());
        assertTrue(service.isPlaying());

        // The manager can't load the list: the request is dropped.
        app.deleteFile(file);
        service.setPlaylist(null);
        controller.withIntent(play).startCommand(0, 2);
        runManager();
        run(0);
        // After the failed load, a matching list that arrives later no longer revives the request.
        AudioService.playlistLoaded(chimes(id, "chime1.mp3", "chime2.mp3"));
        run(10);
        assertNull(service.getPlaylist());
    }

    /** Runs the load the service fired, as the manager's worker thread would. */
    private void runManager() {
        // Skips other started services until the manager's LOAD intent; when the queue runs out,
        // fired is null and the test fails. onHandleIntent then runs on the test thread.
        Intent fired;
        do {
            fired = shadowOf(app).getNextStartedService();
        } while (!(Audio617194_PlaylistManager.getActionPrefix() + "action.LOAD").equals(fired.getAction()));
        Robolectric.buildService(Audio617194_PlaylistManager.class, fired).create().get().onHandleIntent(fired);
    }
}
