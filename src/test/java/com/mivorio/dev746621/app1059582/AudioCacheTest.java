/*
 * Exercises the audio cache service under Robolectric, with a local content host serving the audio
 * files. The service is only created, and each test calls its methods or onStartCommand directly.
 * The requests it hands to its IntentService workers (downloader, loader, saver, updater) are
 * picked from the started-service queue by run() and handled on the test thread. One receiver
 * collects every local broadcast the service sends, in order, so actions() and sent() can check
 * what was reported. Cache maps stay in a static table keyed by file name, so tearDown clears
 * every map file name the tests use before the next test builds a new service.
 */
package com.mivorio.dev746621.app1059582;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import contenthost.ContentHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * X prefixes every extra key and ACS every action and broadcast name; tests append a suffix
     * such as "FROM_URI" or "broadcast.ERROR".
     */
    private static final String X = "com.mivorio.dev746621.app1059582.extra.";
    private static final String ACS = "com.mivorio.dev746621.app1059582.AudioCache.";

    /**
     * Filled by the receiver in arrival order; a test clears it to check only what a later step
     * sends.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private Application app;
    private ContentHost host;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        CachePreferences.init(app); // as the screens' base activity does
        // AsyncTask background work runs on the calling thread, so only the results posted to the
        // main looper still need an idle.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Port 0 lets the host take any free port; url() reads it back, so no test depends on a
        // fixed port.
        host = ContentHost.start(0, new File("stubs/contenthost/www"));
        IntentFilter filter = new IntentFilter();
        for (String a : new String[] {"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "LOADED", "SAVED"}) {
            filter.addAction(ACS + "broadcast." + a);
        }
        // An IntentFilter matches only if it lists every category the intent carries, so
        // broadcasts sent with the default category would be missed without this line.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // Created but not started; the service sees a start only when a test calls onStartCommand
        // itself.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() {
        // LocalBroadcastManager is a process-wide singleton that outlives the test.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        controller.destroy();
        host.stop();
        // Clearing the static map entries means the next test's service finds nothing in memory
        // for these files.
        for (String name : new String[] {"audio_cache.dat", "other.dat", "Audio617190_cache.dat"}) {
            AudioCacheService.putCache(name, null);
        }
    }

    private String url(String path) {
        return "http://localhost:" + host.port() + path;
    }

    /** The next service started with the given class, skipping others. */
    private Intent started(Class<?> c) {
        // getNextStartedService removes each intent it returns, so intents for other classes that
        // are skipped here are gone for later calls; null means the queue is empty, which tests
        // use to assert that nothing was started.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (i.getComponent().getClassName().equals(c.getName())) {
                return i;
            }
        }
        return null;
    }

    /** Runs the next request started for the IntentService c on this thread, then delivers its broadcasts. */
    private <T extends IntentService> void run(Class<T> c) {
        Intent request = started(c);
        ServiceController<T> worker = Robolectric.buildService(c, request).create();
        // onHandleIntent is protected and would normally run on the IntentService's own worker
        // thread; calling it by reflection keeps the work on the test thread, so its result is
        // there when the call returns.
        ReflectionHelpers.callInstanceMethod(worker.get(), "onHandleIntent", ClassParameter.from(Intent.class, request));
        worker.destroy();
        // LocalBroadcastManager delivers through a main-looper handler, so the worker's broadcasts
        // reach the receiver only after this idle.
        ShadowLooper.idleMainLooper();
    }

    private List<Intent> sent(String broadcast) {
        List<Intent> list = new ArrayList<>();
        for (Intent i : broadcasts) {
            if (i.getAction().equals(ACS + "broadcast." + broadcast)) {
                list.add(i);
            }
        }
        return list;
    }

    /** The service's broadcasts in order; STATUS_CHANGE as "status:X", only when X differs from the last one. */
    private List<String> actions() {
        List<String> list = new ArrayList<>();
        String status = null;
        for (Intent i : broadcasts) {
            String a = i.getAction().substring((ACS + "broadcast.").length());
            if (!a.equals("STATUS_CHANGE")) {
                list.add(a);
            } else if (!i.getStringExtra(X + "STATUS").equals(status)) {
                status = i.getStringExtra(X + "STATUS");
                list.add("status:" + status);
            }
        }
        return list;
    }

    @Test
    public void downloadIntentCachesTheFileAndPlaysIt() throws Exception {
        String uri = url("/audio/tone1.mp3");
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        service.onStartCommand(new Intent(ACS + "action.DOWNLOAD").putExtra(X + "FROM_URI", uri)
                .putExtra(X + "AUTOPLAY", true).putExtra(X + "AUTOPLAY_INTENT", play), 0, 1);
        assertEquals(R.id.audio_download_notification, shadowOf(service).getLastForegroundNotificationId());
        run(FileDownloader.class);

        assertEquals(List.of("status:QUEUED", "status:DOWNLOADING", "DOWNLOADING", "status:DOWNLOADED", "DOWNLOADED"), actions());
        CacheItem item = service.getCacheItem(uri);
        assertTrue(item.pinned);
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
        File file = new File(service.getCachedPath(uri));
        // The last broadcast is DOWNLOADED, and its TO_PATH is the same file that getCachedPath
        // gives for the uri.
        assertEquals(file.getPath(), broadcasts.get(broadcasts.size() - 1).getStringExtra(X + "TO_PATH"));
        assertArrayEquals(Files.readAllBytes(new File("stubs/contenthost/www/audio/tone1.mp3").toPath()), Files.readAllBytes(file.toPath()));
        // Looking up the cached path by the item's own path gives the same file as looking it up
        // by the uri.
        assertEquals(file.getPath(), service.getCachedPath(item.path));
        // The PendingIntent goes out as an ordinary platform broadcast, not a local one, so it
        // shows in the application's broadcast list.
        assertEquals("test.PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertTrue(shadowOf(service).isForegroundStopped());

        // A second request finds the file: no download, ALREADY_IN_CACHE, no download notification.
        broadcasts.clear();
        assertTrue(service.download(uri, false, false, null));
        ShadowLooper.idleMainLooper();
        assertNull(started(FileDownloader.class));
        assertEquals(List.of("status:READY", "ALREADY_IN_CACHE"), actions());
        assertEquals(file.getPath(), broadcasts.get(1).getStringExtra(X + "TO_PATH"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void rejectedOrFailedFetchEndsInErrorWithoutFile() {
        String page = url("/site/index.html");
        String missing = url("/audio/none.mp3");
        for (String uri : new String[] {page, missing}) {
            // true only means the request was taken; the failure is reported later, through an
            // ERROR broadcast and the ERROR status.
            assertTrue(service.downloadFile(uri));
            run(FileDownloader.class);
            assertEquals(CacheItem.Status.ERROR, service.getCacheItem(uri).status);
            assertFalse(service.isCached(uri));
            assertFalse(new File(service.getCachedPath(uri)).exists());
        }
        List<Intent> errors = sent("ERROR");
        assertEquals("Unacceptable content-type.", errors.get(0).getStringExtra(X + "ERROR_MESSAGE"));
        assertEquals("HTTP 404 Not Found", errors.get(1).getStringExtra(X + "ERROR_MESSAGE"));
        // No partial file is left in the cache folder after either failure.
        assertEquals(0, new File(service.getCachedPath(page)).getParentFile().list().length);
    }

    @Test
    public void downloadIntoAFolderTakesTheNameFromTheAddress() {
        File folder = app.getCacheDir();
        // TO_PATH names a folder here, so the downloader takes the file name from the last segment
        // of the address, "tone3.mp3".
        app.startService(new Intent(app, FileDownloader.class)
                .putExtra(X + "FROM_URI", url("/audio/tone3.mp3")).putExtra(X + "TO_PATH", folder.getPath()));
        run(FileDownloader.class);
        assertTrue(new File(folder, "tone3.mp3").exists());
    }

    @Test
    public void deleteRemovesTheFileAndCancelStopsTheDownload() throws Exception {
        String tone = url("/audio/tone2.mp3");
        service.downloadFile(tone);
        run(FileDownloader.class);
        File file = new File(service.getCachedPath(tone));
        assertTrue(file.exists());
        assertTrue(service.deleteCached(tone));
        ShadowLooper.idleMainLooper();
        assertFalse(file.exists());
        assertFalse(service.isCached(tone));
        // After the delete the uri is still tracked, now as READY, and the DELETED broadcast
        // carries the removed file's path.
        assertEquals(CacheItem.Status.READY, service.getCacheItem(tone).status);
        assertEquals(file.getPath(), sent("DELETED").get(0).getStringExtra(X + "TO_PATH"));

        // The live stream never ends by itself; the downloader fetches it on its own worker, and a
        // download from a second host waits behind it.
        String stream = url("/stream");
        ContentHost second = ContentHost.start(0, new File("stubs/contenthost/www"));
        String queued = "http://localhost:" + second.port() + "/audio/tone1.mp3";
        service.downloadFile(stream);
        service.downloadFile(queued);
        ServiceController<FileDownloader> downloader =
                Robolectric.buildService(FileDownloader.class, started(FileDownloader.class)).create().startCommand(0, 1);
        FileDownloader fd = downloader.get();
        fd.onStartCommand(started(FileDownloader.class), 0, 2);
        // Waits up to 500 × 10 ms = 5 s for the stream to report DOWNLOADING, idling the main
        // looper so that status broadcasts are applied.
        for (int i = 0; i < 500 && service.getCacheItem(stream).status != CacheItem.Status.DOWNLOADING; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        service.cancelDownload(stream);
        // The cancel request that cancelDownload started is delivered as start id 3, the last one.
        fd.onStartCommand(started(FileDownloader.class), 0, 3);
        // On a device a service that stops itself is ended, and its queue with it.
        assertFalse(shadowOf(fd).isStoppedBySelf());
        // The worker thread of the IntentService's looper, kept so the test can check that it
        // really ends.
        Thread worker = ((Looper) ReflectionHelpers.getField(fd, "mServiceLooper")).getThread();
        host.stop(); // the stream's connection ends, so the worker comes back from it
        // IntentService calls stopSelf with the id of the request it just handled, so id 3 means
        // the whole queue is done; the wait is up to 10 s.
        for (int i = 0; i < 1000 && shadowOf(fd).getStopSelfId() != 3; i++) {
            Thread.sleep(10); // until the worker is through the queue
        }
        ShadowLooper.idleMainLooper();
        downloader.destroy();
        second.stop();
        worker.join(10000);
        assertFalse(worker.isAlive());
        assertEquals(CacheItem.Status.CANCELLED, service.getCacheItem(stream).status);
        assertEquals(CacheItem.Status.DOWNLOADED, service.getCacheItem(queued).status);
        // Only the queued download is left in the cache folder: tone2 was deleted and the
        // cancelled stream left no file.
        assertArrayEquals(new String[] {new File(service.getCachedPath(queued)).getName()}, file.getParentFile().list());

        // A cancel with no extras is meant for whatever is active; here nothing is.
        ServiceController<FileDownloader> idle = Robolectric.buildService(FileDownloader.class).create();
        // The test passes if this start with no extras returns without throwing.
        idle.get().onStartCommand(new Intent("com.mivorio.dev746621.app1059582.FileDownloader.action.CANCEL"), 0, 1);
        idle.destroy();
    }

    @Test
    public void mapSurvivesSaveAndLoadAndTakesInAnOldScreenFileOnce() throws Exception {
        String tone = url("/audio/tone3.mp3");
        String other = url("/audio/tone1.mp3");
        // Chooses the map file before any loading; the first loader run finds no such file.
        service.setCurrentFile("audio_cache.dat");
        run(AudioCacheLoader.class); // no file yet
        service.downloadFile(tone);
        run(FileDownloader.class);
        run(AudioCacheSaver.class); // the end of the downloads saves the map
        Thread.sleep(5); // a change stamped in the millisecond of the save counts as saved
        service.setProgress(tone, 40);
        // ONLY_IF_CHANGED still saves here because the progress change came after the first save,
        // so two SAVED broadcasts arrive.
        service.onStartCommand(new Intent(ACS + "action.SAVE_CACHE").putExtra(X + "ONLY_IF_CHANGED", true), 0, 2);
        run(AudioCacheSaver.class);
        assertEquals(2, sent("SAVED").size());

        // A map in the launcher screen's own file, with a status for each track, to be merged once
        // by preloadCache.
        AudioCacheMap old = new AudioCacheMap(null);
        old.setStatus(tone, CacheItem.Status.STOPPED);
        old.setStatus(other, CacheItem.Status.QUEUED);
        AudioCacheSaver.writeFile(app, "Audio617190_cache.dat", old);

        // A new process: nothing in memory.
        controller.destroy();
        AudioCacheService.putCache("audio_cache.dat", null);
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
        service.setCurrentFile("audio_cache.dat");
        run(AudioCacheLoader.class);
        CacheItem item = service.getCacheItem(tone);
        assertTrue(item.pinned);
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
        // Progress is written to the map file and read back by the new service.
        assertEquals(40, item.progress);
        assertTrue(new File(service.getCachedPath(tone)).exists());

        service.preloadCache("Audio617190_cache.dat");
        run(AudioCacheLoader.class);
        // The old screen file is deleted once it has been read into the current map.
        assertFalse(app.getFileStreamPath("Audio617190_cache.dat").exists());
        assertEquals(CacheItem.Status.QUEUED, service.getCacheItem(other).status);
        // Where both maps hold a track, the current map's DOWNLOADED stays, not the old file's
        // STOPPED, while a track only in the old file comes in as QUEUED.
        assertEquals(CacheItem.Status.DOWNLOADED, service.getCacheItem(tone).status);
        service.preloadCache("Audio617190_cache.dat");
        // With the old file gone, a second preloadCache starts no loader.
        assertNull(started(AudioCacheLoader.class));
        service.onStartCommand(new Intent(ACS + "action.SAVE_CACHE").putExtra(X + "ONLY_IF_CHANGED", true), 0, 3);
        run(AudioCacheSaver.class);
        // The merged entry reaches the current map's file on the next save.
        assertEquals(CacheItem.Status.QUEUED, AudioCacheLoader.readFile(app, "audio_cache.dat").getStatus(other));
    }

    @Test
    public void downloadBeforeTheMapFileIsChosenJoinsThatFile() throws Exception {
        String tone = url("/audio/tone1.mp3");
        String other = url("/audio/tone2.mp3");
        AudioCacheMap old = new AudioCacheMap(null);
        old.setStatus(other, CacheItem.Status.STOPPED);
        AudioCacheSaver.writeFile(app, "audio_cache.dat", old);
        // The download is recorded before any map file is chosen; loading the file afterwards must
        // keep it and add the file's entries.
        service.downloadFile(tone); // as a DOWNLOAD intent does before a screen binds
        service.setCurrentFile("audio_cache.dat");
        run(FileDownloader.class);
        run(AudioCacheLoader.class);
        assertTrue(service.isCached(tone));
        assertEquals(CacheItem.Status.STOPPED, service.getCacheItem(other).status);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void downloadForAnotherMapFileIsRecordedThere() throws Exception {
        String tone = url("/audio/tone2.mp3");
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        service.setCurrentFile("audio_cache.dat");
        run(AudioCacheLoader.class);
        service.download(tone, false, true, play);
        // The download was asked for while audio_cache.dat was current, so its result must be
        // written to that file, not to other.dat.
        service.setCurrentFile("other.dat"); // the map changed while the file downloads
        run(FileDownloader.class);
        run(AudioCacheUpdater.class);

        // The autoplay PendingIntent still fires exactly once.
        assertEquals(1, shadowOf(app).getBroadcastIntents().size());
        assertEquals(tone, sent("DOWNLOADED").get(0).getStringExtra(X + "FROM_URI"));
        // The map now current does not track the file; only the saved audio_cache.dat holds it as
        // DOWNLOADED and cached.
        assertFalse(service.isTracked(tone));
        AudioCacheMap saved = AudioCacheLoader.readFile(app, "audio_cache.dat");
        assertEquals(CacheItem.Status.DOWNLOADED, saved.getStatus(tone));
        assertTrue(saved.isCached(tone));
        assertTrue(new File(saved.getCachedPath(tone)).exists());
    }
}
