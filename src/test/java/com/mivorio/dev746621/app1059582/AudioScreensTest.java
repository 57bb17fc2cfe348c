/*
 * Drives the launcher screen Audio617190 and the podcast screens through Robolectric, using one
 * real AudioService, one real AudioCacheService and the local content host. Both services are
 * created per test and registered as the binders for the screens' bind intents, so every screen
 * and the audio service share those instances. Robolectric only queues the intents the screens
 * start; deliverOnce hands AudioService commands to the live service, runs
 * Audio617194_PlaylistManager requests on the test thread, and then moves the main looper 10 ms. A
 * proxy selector sends the bundled content's port 8000 to the host's real port. A test calls
 * deliver after each user action that asks a service for something, and closeEverything destroys
 * the screens and services, clears the static cache map and restores the proxy selector.
 */
package com.mivorio.dev746621.app1059582;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.ColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import contenthost.ContentHost;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The two audio screens driven as a user would, against the real services and the content host. */
@RunWith(RobolectricTestRunner.class)
public class AudioScreensTest {
    /**
     * Prefix of the app's class names, action names and preference file names.
     */
    private static final String P = "com.mivorio.dev746621.app1059582.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Read before the test replaces the JVM-wide default, so closeEverything can put it back.
     */
    private final ProxySelector defaultProxySelector = ProxySelector.getDefault();
    /**
     * Every screen a test starts, so closeEverything can destroy those still alive.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();
    private ContentHost host;
    private ServiceController<AudioService> audioController;
    private ServiceController<AudioCacheService> cacheController;
    private AudioService audio;
    private AudioCacheService cache;

    @Before
    public void startServicesAndHost() throws IOException {
        // Every track decodes as 3 s, ready 10 ms after prepareAsync.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 10));
        // Track-info loaders do their work at once; their results still arrive through the looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        host = ContentHost.start(0, new File("stubs/contenthost/www"));
        // The sample content is on http://localhost:8000/: send that port to the host.
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return Collections.singletonList(uri.getPort() == 8000
                        ? new Proxy(Proxy.Type.HTTP, new InetSocketAddress("localhost", host.port())) : Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException e) {
            }
        });
        // The screens (and the audio service, the cache) bind the real services.
        cacheController = Robolectric.buildService(AudioCacheService.class).create();
        cache = cacheController.get();
        // Every bind to the cache service gets this instance's binder, so what a test reads from
        // cache is what the screens changed.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
        audioController = Robolectric.buildService(AudioService.class).create();
        audio = audioController.get();
        // Robolectric matches the bind intent as a whole, so each action the screens bind with
        // needs its own entry.
        for (String action : new String[] {"START", "PLAY"}) {
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                    new Intent(P + "audio.action." + action, null, app, AudioService.class),
                    new ComponentName(app, AudioService.class), audio.onBind(null));
        }
    }

    @After
    public void closeEverything() {
        // Receivers stay in the process-wide LocalBroadcastManager, cache maps in a static table.
        for (ActivityController<?> screen : screens) {
            // A screen a test has already destroyed is skipped so it is not destroyed twice; after
            // recreate, get() returns the new activity.
            if (!screen.get().isDestroyed()) {
                screen.pause().stop().destroy();
            }
        }
        audioController.destroy();
        cacheController.destroy();
        AudioCacheService.putCache("audio_cache.dat", null);
        ProxySelector.setDefault(defaultProxySelector);
        host.stop();
    }

    /** Runs what the screens asked of the audio service and the playlist manager, then 10 ms pass. */
    private void deliverOnce() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String service = intent.getComponent().getClassName();
            // Intents whose action ends in ".START" are taken from the queue and dropped; all
            // other AudioService commands go to the live service with start id 1.
            if (service.equals(P + "AudioService") && !intent.getAction().endsWith(".START")) {
                audio.onStartCommand(intent, 0, 1);
            } else if (service.equals(P + "Audio617194_PlaylistManager")) {
                // The manager handles its request on the test thread; started intents for any
                // other service are dropped.
                Robolectric.buildService(Audio617194_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
            }
        }
        // 10 ms matches the prepare delay set in startServicesAndHost, so a track that was asked
        // to play in this round is prepared by the end of it.
        idle(10);
    }

    private static void idle(long millis) {
        // Advances the paused looper's clock and runs every task due in that span; idle(1000)
        // moves playback by one second, so the current time shows "0:01".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** deliverOnce until the screens ask nothing more. */
    private void deliver() {
        // Handling one round can make the screens start new services (for example after the
        // manager's broadcast), so rounds repeat until the queue is empty; peekNextStartedService
        // looks without removing.
        do {
            deliverOnce();
        } while (shadowOf(app).peekNextStartedService() != null);
    }

    private <T extends Activity> ActivityController<T> start(Class<T> screen, Intent intent) {
        // setup() takes the screen through create, start, resume and visible.
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        screens.add(controller);
        return controller;
    }

    private <T extends Activity> T open(Class<T> screen) {
        T activity = start(screen, null).get();
        deliver();
        return activity;
    }

    private static View row(Activity screen, int position) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Scrolling and one looper pass lay out the row first, so a view holder exists even for a
        // row that was off screen.
        list.scrollToPosition(position);
        idle(0);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static int rows(Activity screen) {
        return ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount();
    }

    private static AudioItem item(Activity screen, int position) {
        return ((TrackListAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(position);
    }

    private static String rowTitle(Activity screen, int position) {
        return text(row(screen, position), R.id.track_row_title);
    }

    /** "current " for the list's current row, then its mark: "Playing", "Paused" or none. */
    private static String rowState(Activity screen, int position) {
        View row = row(screen, position);
        View state = row.findViewById(R.id.track_row_state);
        // The current row has the track_current_background colour; for example a current row with
        // no visible mark gives "current ".
        boolean current = ((ColorDrawable) row.getBackground()).getColor()
                == ContextCompat.getColor(screen, R.color.track_current_background);
        return (current ? "current " : "") + (state.getVisibility() == View.VISIBLE ? state.getContentDescription() : "");
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static boolean shown(Activity screen, int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Long-presses a row and picks an entry of its context menu. */
    private static void contextMenu(Activity screen, int position, String entry) {
        assertTrue(row(screen, position).performLongClick());
        // The long press shows the context menu as the latest AlertDialog; the entry is matched by
        // its exact text.
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter entries = menu.getListView().getAdapter();
        for (int i = 0; i < entries.getCount(); i++) {
            if (entries.getItem(i).toString().equals(entry)) {
                shadowOf(menu).clickOnItem(i);
                return;
            }
        }
        throw new AssertionError(entry + " is not in the menu");
    }

    private static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
    }

    private String sharedText() {
        // getNextStartedActivity removes the intent, so each call reads the next share.
        Intent send = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void theLauncherListsItsTracksAndPlaysTheTappedOneThroughTheService() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity screen = start(Audio617190.class, launch).get();
        // The package's launch intent resolves to Audio617190.
        assertEquals(P + "Audio617190", launch.getComponent().getClassName());
        deliver();
        assertEquals("Chimes", screen.getTitle().toString());
        assertEquals(5, rows(screen));
        assertEquals("Chime One", rowTitle(screen, 0));
        assertEquals("Mivorio Sample Radio", rowTitle(screen, 4));
        assertEquals("No track playing", text(screen, R.id.track_title));

        row(screen, 1).performClick();
        deliver();
        assertEquals("Chime Two", text(screen, R.id.track_title));
        // The media info gives 3000 ms, shown as "0:03" and as the seek bar's maximum.
        assertEquals("0:03", text(screen, R.id.time_total));
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        assertEquals(3000, seekBar.getMax());
        assertTrue(shown(screen, R.id.pause));
        assertFalse(shown(screen, R.id.play));
        assertEquals("current Playing", rowState(screen, 1));
        idle(1000);
        assertEquals("0:01", text(screen, R.id.time_current));

        // fromUser true makes the screen seek the service; the range allows for the clock moving
        // on, and 2500 ms shows as "0:02".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2500, true);
        idle(0);
        assertTrue(audio.getPosition() >= 2500 && audio.getPosition() < 2600);
        assertEquals("0:02", text(screen, R.id.time_current));

        click(screen, R.id.pause);
        deliver();
        assertTrue(audio.isPaused());
        assertTrue(shown(screen, R.id.play));
        assertEquals("current Paused", rowState(screen, 1));

        click(screen, R.id.next);
        deliver();
        assertEquals("Low Hum", text(screen, R.id.track_title));
        // Going back to row 1 plays it again, although it was paused before next.
        click(screen, R.id.prev);
        deliver();
        assertEquals("current Playing", rowState(screen, 1));

        screen.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        deliver();
        assertEquals(AudioService.PlaybackState.Stopped, audio.getState());
        assertTrue(shown(screen, R.id.play));
        assertEquals("", text(screen, R.id.track_title));
    }

    @Test
    public void withoutThePlayingListPrevAndNextMoveTheCursorAndWithoutAListTheyToast() {
        // The service holds another screen's list.
        Playlist.PlaylistExpander other = new Playlist.PlaylistExpander(P + "Audio617194", null);
        // A one-track playlist built for the podcast screen's name, so the launcher's list is not
        // the one the service plays.
        audio.setPlaylist(other.expand(new String[] {"Audio617190/chime3.mp3"}, null, null, null).build());
        Activity screen = open(Audio617190.class);
        // From no current row, two nexts land on row 1 and one prev on row 0; the service plays
        // nothing, so getCurrentItem stays null.
        click(screen, R.id.next);
        click(screen, R.id.next);
        deliver();
        assertEquals("current ", rowState(screen, 1));
        click(screen, R.id.prev);
        assertEquals("current ", rowState(screen, 0));
        assertEquals("", rowState(screen, 1));
        assertEquals(null, audio.getCurrentItem());

        // The podcast screen has no list until its manager answers.
        Activity podcast = start(Audio617194.class, null).get();
        // No deliver here, so the podcast screen has no list yet and next only shows a toast.
        click(podcast, R.id.next);
        assertEquals("There is no playlist", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theShuffleAndRepeatIndicatorsAndMenusChangeTheModes() {
        Activity screen = open(Audio617190.class);
        ImageView repeat = screen.findViewById(R.id.indicator_repeat);
        ImageView shuffle = screen.findViewById(R.id.indicator_shuffle);
        // The play button's colour filter is the tint of an active indicator, used as the
        // reference.
        ColorFilter active = ((ImageView) screen.findViewById(R.id.play)).getColorFilter();
        SharedPreferences prefs = app.getSharedPreferences(P + "AudioActivity", 0);
        assertNotEquals(active, repeat.getColorFilter());

        String[] toasts = {"Repeating the current track", "Repeating all tracks", "Repeat is off"};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
        // Each click moves repeat on: ONE_TRACK, ALL_TRACKS, OFF. Each mode is shown in a toast,
        // set on the service and saved as REPEAT_MODE; the indicator is tinted for the first two,
        // and only ONE_TRACK uses the repeat-one icon.
        for (int i = 0; i < 3; i++) {
            repeat.performClick();
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], audio.getRepeatMode());
            assertEquals(modes[i].name(), prefs.getString("REPEAT_MODE", null));
            assertEquals(i < 2, active.equals(repeat.getColorFilter()));
            assertEquals(i == 0 ? R.drawable.ic_repeat_one_black_24dp : R.drawable.ic_repeat_black_24dp,
                    shadowOf(repeat.getDrawable()).getCreatedFromResId());
        }

        shuffle.performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(active, shuffle.getColorFilter());
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());

        screen.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_off));
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
        assertNotEquals(active, shuffle.getColorFilter());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());
        // A fresh menu that onPrepareOptionsMenu checks against the current modes.
        MenuBuilder menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
    }

    @Test
    public void trackInfoShowsTheStreamStatusAndTheBundledTags() throws IOException {
        Activity screen = open(Audio617190.class);
        contextMenu(screen, 4, "Track info");
        // A progress dialog is shown until the stream's status has been fetched.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog); // getting track info
        deliver();
        Dialog info = ShadowDialog.getLatestDialog();
        // The stream's row title first, then after a blank line the track the stream reports.
        assertEquals("Mivorio Sample Radio\n\nSine Tone, A 440", text(info, R.id.title_text));
        assertEquals("The stream is online\nListeners: 0 (0 unique)\nPeak listeners: 0\nMaximum listeners: 32\n"
                + "Bitrate: 32 kbps", text(info, R.id.shoutcast_text));
        // A stream shows the stream status section and hides the artist part.
        assertEquals(View.GONE, info.findViewById(R.id.artist_heading).getVisibility());
        assertEquals(View.VISIBLE, info.findViewById(R.id.description_text).getVisibility());
        info.cancel();
        // Robolectric prepares a managed dialog only when it creates it; the platform prepares it on every show.
        screen.removeDialog(2);

        // The tags of the bundled file, as the platform's retriever reads them.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
        DataSource chime;
        try (AssetFileDescriptor file = app.getAssets().openFd("Audio617190/chime1.mp3")) {
            chime = DataSource.toDataSource("asset at " + file.getStartOffset());
        }
        ShadowMediaMetadataRetriever.addMetadata(chime, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mivorio Sample Band");
        ShadowMediaMetadataRetriever.addMetadata(chime, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Sample Tones");
        ShadowMediaMetadataRetriever.addMetadata(chime, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        contextMenu(screen, 0, "Track info");
        deliver();
        info = ShadowDialog.getLatestDialog();
        assertEquals("Chime One", text(info, R.id.title_text));
        assertEquals("Mivorio Sample Band", text(info, R.id.artist_text));
        assertEquals("Sample Tones", text(info, R.id.album_text));
        assertEquals("2019", text(info, R.id.year_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_heading).getVisibility());
        DataSource.reset();
    }

    @Test
    public void aStreamWhoseStatusCannotBeReadIsNotAskedAgain() throws IOException {
        final int[] asked = {0};
        HttpServer notRadio = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        notRadio.createContext("/", exchange -> {
            asked[0]++;
            byte[] page = "<html><body>Not a radio</body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        notRadio.start();
        try {
            Activity screen = open(Audio617190.class);
            // Row 4's address is changed to a server that answers with an HTML page instead of a
            // stream status.
            item(screen, 4).uri = "http://localhost:" + notRadio.getAddress().getPort() + "/live";
            for (int i = 0; i < 2; i++) {
                contextMenu(screen, 4, "Track info");
                deliver();
                Dialog info = ShadowDialog.getLatestDialog();
                assertEquals("Mivorio Sample Radio", text(info, R.id.title_text));
                assertEquals(View.GONE, info.findViewById(R.id.shoutcast_heading).getVisibility());
                // The info still opens, with the title alone and no stream section.
                assertTrue(info.isShowing());
                info.cancel();
                screen.removeDialog(2);
            }
            // The second Track info made no request to the server.
            assertEquals(1, asked[0]);
        } finally {
            notRadio.stop(0);
        }
    }

    @Test
    public void shareSendsWhatIsListenedToStopStopsAndThereIsNoCurrentTrackToGoTo() {
        Activity screen = open(Audio617190.class);
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        // With nothing playing, the share text uses the screen's title.
        assertEquals("Listening to Chimes", sharedText());
        contextMenu(screen, 3, "Share");
        assertEquals("Listening to Sine Tone, A 440 http://localhost:8000/audio/tone1.mp3", sharedText());
        contextMenu(screen, 0, "Share");
        assertEquals("Listening to Chime One", sharedText());

        row(screen, 2).performClick();
        deliver();
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        assertEquals("Listening to Low Hum", sharedText());
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
        assertEquals("There is no current track to go to", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void thePodcastScreenExpandsItsFeedPlaysItAndKeepsItForADay() {
        ActivityController<Audio617194> controller = start(Audio617194.class, null);
        Activity screen = controller.get();
        deliverOnce(); // no saved playlist yet: the manager expands the feed
        // The first round runs the manager's feed expansion; the refresh indicator shows until the
        // manager has answered.
        assertTrue(screen.findViewById(R.id.refresh_progress).isShown());
        deliver();
        // Once the list has loaded, the refresh indicator is no longer in the layout.
        assertEquals(null, screen.findViewById(R.id.refresh_progress));
        assertEquals("Podcast", screen.getTitle().toString());
        assertEquals(3, rows(screen));
        assertEquals("Sine Tone, A 440", rowTitle(screen, 0));
        assertEquals("Soft Noise", rowTitle(screen, 2));
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        assertTrue(screen.findViewById(R.id.refresh_progress).isShown());
        deliver();
        assertEquals(null, screen.findViewById(R.id.refresh_progress));

        row(screen, 1).performClick();
        deliver();
        assertEquals("Rising Sweep", text(screen, R.id.track_title));
        assertEquals("current Playing", rowState(screen, 1));

        // Coming back: the cache statuses follow the service, and the saved playlist is reloaded.
        cache.setStatus("http://localhost:8000/audio/tone1.mp3", CacheItem.Status.PLAYING);
        controller.pause().stop();
        deliver();
        controller.restart().start().resume();
        deliver();
        // tone1 had been marked PLAYING without playing, so it becomes STOPPED; tone2, which is
        // playing from the network, shows STREAMING.
        assertEquals(CacheItem.Status.STOPPED, cache.getCacheItem("http://localhost:8000/audio/tone1.mp3").status);
        assertEquals(CacheItem.Status.STREAMING, cache.getCacheItem("http://localhost:8000/audio/tone2.mp3").status);
        controller.pause().stop().destroy();
        deliver();

        host.stop(); // the feed is gone: only the saved file can give the list
        Activity again = open(Audio617194.class);
        assertEquals(3, rows(again));
        assertEquals("Rising Sweep", rowTitle(again, 1));
    }

    @Test
    public void theLauncherReconcilesItsRowsCacheStatusesWithTheCacheServiceWhenItConnects() {
        ActivityController<Audio617190> controller = start(Audio617190.class, null);
        deliver();
        // Statuses left over from an earlier session: the screen's row that isn't playing, and a track of no row.
        cache.setStatus("http://localhost:8000/audio/tone1.mp3", CacheItem.Status.PLAYING);
        cache.setStatus("http://localhost:8000/audio/tone9.mp3", CacheItem.Status.PLAYING);
        // When the screen connects again it resets only its own row's status; tone9 has no row and
        // keeps PLAYING.
        controller.pause().stop().restart().start().resume();
        deliver();
        assertEquals(CacheItem.Status.STOPPED, cache.getCacheItem("http://localhost:8000/audio/tone1.mp3").status);
        assertEquals(CacheItem.Status.PLAYING, cache.getCacheItem("http://localhost:8000/audio/tone9.mp3").status);
    }

    @Test
    public void theOtherPodcastScreensHelpersDeliverTrackInfoToTheirScreen() {
        Audio617192 screen = start(Audio617192.class, null).get();
        AudioItem episode = new AudioItem("http://localhost:8000/audio/tone2.mp3", "Rising Sweep", "A sweep.",
                AudioItem.Type.FILE);
        TrackInfo tags = new TrackInfo();
        tags.artist = "Mivorio Sample Band";
        // The helpers are called directly with the screen, and each one shows its result as the
        // latest dialog.
        new Audio617192_FileInfoCallback(screen, episode).onTrackInfoLoaded(tags);
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Rising Sweep", text(info, R.id.title_text));
        assertEquals("Mivorio Sample Band", text(info, R.id.artist_text));
        assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
        screen.removeDialog(2);

        // Without tags the dialog hides the artist and shows the item's description.
        new Audio617192_NoAssetRunnable(screen, episode).run();
        info = ShadowDialog.getLatestDialog();
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
        assertEquals("A sweep.", text(info, R.id.description_text));
        screen.removeDialog(2);

        AudioItem radio = new AudioItem("http://localhost:8000/stream", "Radio", null, AudioItem.Type.STREAM);
        Audio617192_StreamInfoCallback status = new Audio617192_StreamInfoCallback(screen, radio);
        // Error code -2 leaves lastBadHtml unset; -3 sets it to the stream's address.
        status.onError(radio.uri, -2);
        assertEquals(null, screen.lastBadHtml);
        status.onError(radio.uri, -3);
        assertEquals(radio.uri, screen.lastBadHtml);
        StreamMetadata metadata = new StreamMetadata();
        metadata.online = 1;
        metadata.title = "Soft Noise";
        status.onMetadata(metadata);
        // The stream status reaches the dialog through the looper, hence the idle before reading
        // it.
        idle(0);
        info = ShadowDialog.getLatestDialog();
        assertEquals("Radio\n\nSoft Noise", text(info, R.id.title_text));
        assertTrue(text(info, R.id.shoutcast_text).startsWith("The stream is online\n"));

        new Audio617192_NoPendingItemRunnable(screen).run();
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());

        Audio617193 other = start(Audio617193.class, null).get();
        // Null tags still give a dialog with the episode title and hide the tag fields.
        new Audio617193_FileInfoCallback(other, episode).onTrackInfoLoaded(null);
        info = ShadowDialog.getLatestDialog();
        assertEquals("Rising Sweep", text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.year_text).getVisibility());
    }

    @Test
    public void rotationWhileABundledTracksInfoIsFetchedAndThePlaylistManagerLoadsShowsTheInfo() {
        ActivityController<Audio617190> controller = start(Audio617190.class, null);
        deliver();
        contextMenu(controller.get(), 0, "Track info"); // its tags arrive through the looper
        // The saved status tells the recreated screen that its playlist manager is still loading.
        app.getSharedPreferences(P + "Audio617190.PlaylistManager", 0).edit().putString("STATUS", "LOADING").commit();

        controller.recreate(); // the list waits for the manager's broadcast
        controller.get().showDialog(3); // the platform restores the showing dialog; Robolectric doesn't
        deliver();
        // The tags fetched before the rotation still reach the new screen's dialog.
        assertEquals("Chime One", text(ShadowDialog.getLatestDialog(), R.id.title_text));
    }

    @Test
    public void rotationKeepsTheTrackInfoDialogItsScrollAndTheListPosition() {
        ActivityController<Audio617190> controller = start(Audio617190.class, null);
        deliver();
        Activity screen = controller.get();
        // Scrolls the list so that its first fully visible row is past 0, giving the rotation a
        // position to restore.
        row(screen, 4);
        RecyclerView list = screen.findViewById(R.id.recycler);
        // 60 copies of one line make the description long enough for the dialog to scroll 300
        // pixels.
        item(screen, 3).description = new String(new char[60]).replace("\0", "A long description line.\n");
        contextMenu(screen, 3, "Track info");
        deliver();
        int first = ((LinearLayoutManager) list.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
        assertTrue(first > 0);
        ScrollView scroll = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        scroll.scrollTo(0, 300);
        assertEquals(300, scroll.getScrollY());

        controller.recreate(); // what a rotation does to the screen
        deliver();
        Activity rotated = controller.get();
        assertNotEquals(screen, rotated);
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Sine Tone, A 440", text(info, R.id.title_text));
        // The new screen keeps the dialog's scroll position and the list's first visible row.
        assertEquals(300, ((ScrollView) info.findViewById(R.id.scrollview)).getScrollY());
        list = rotated.findViewById(R.id.recycler);
        assertEquals(first, ((LinearLayoutManager) list.getLayoutManager()).findFirstCompletelyVisibleItemPosition());
    }
}

