/*
 * Keeps an in-memory map of cached audio items for one "current" cache file, starts downloads of
 * items into that map through FileDownloader, and persists or restores maps through the
 * AudioCacheSaver and AudioCacheLoader services. Those helpers and FileDownloader report back as
 * local broadcasts, which four inner receivers turn into map updates, bookkeeping and outgoing
 * broadcasts for other components. Maps travel between the service and the helpers through a
 * static table keyed by cache filename, filled before a helper is started. Every status change in
 * the current map advances lastUpdateTime, and a save is due whenever that is newer than
 * lastSaveTime. While activeDownloads is above zero the service runs in the foreground with a
 * progress notification; when it returns to zero the service saves if needed and leaves the
 * foreground.
 */
package com.mivorio.dev746621.app1059582;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A service used for background downloading and caching of audio files.
 */
public class AudioCacheService extends Service
                implements CacheCallback {

    /**
     * Created in onCreate; every broadcast this service sends or listens for goes through this
     * local manager, so none of them leave the app's process.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * URIs whose download this service started or saw reported as DOWNLOADING. Created lazily and
     * set back to null once emptied, so null simply means nothing is pending.
     */
    private Set<String> pendingDownloads;
    /**
     * Raised once for each download started by download(), lowered as downloads finish, are
     * cancelled or fail. When it reaches zero or below it is clamped to zero, the map is saved if
     * changed and the foreground notification is removed.
     */
    private int activeDownloads;
    /**
     * Time of the last SAVED result for savingFile; compared with lastUpdateTime by
     * hasUnsavedChanges.
     */
    private long lastSaveTime;
    /**
     * Time of the most recent status change or completed load; a value newer than lastSaveTime
     * marks the map as unsaved.
     */
    private long lastUpdateTime;
    /**
     * Built once by getNotificationBuilder and reused, so progress updates rebuild the same
     * notification instead of a new one.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    /**
     * Each receiver is created and registered in onCreate, then unregistered and set to null in
     * onDestroy; the null checks in onCreate keep any receiver from being registered twice.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Name of the cache file that the map in cache belongs to. Empty means none has been chosen
     * yet, which makes setCurrentFile adopt the existing map rather than save it under an empty
     * name.
     */
    private String currentFile = "";
    /**
     * Name of the file whose save is in flight. While it matches, startSaver ignores new saves of
     * that file; the saver receiver resets it to empty on SAVED, CANCELLED or ERROR for that name.
     */
    private String savingFile;
    /**
     * Name of the file whose load was started by loadFile. While it matches, repeat loads of the
     * same file are ignored; the loader receiver resets it once that load ends.
     */
    private String loadingFile;
    /**
     * When not empty, the saver receiver loads this file as soon as the save in flight ends,
     * whatever its outcome; loadFile clears it when it loads the same file.
     */
    private String nextFile = "";

    /**
     * Handed to each map this service uses, so deletions a map performs itself are reported as a
     * DELETED broadcast, or as an ERROR broadcast with a localized message that names the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener()
    {
        @Override
        public void onDeleted(String key, String path, boolean deleted)
        {
            if (deleted)
                sendDeletedBroadcast(key, path);
            else
                sendErrorMessage(key, getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * The map for currentFile. switchCurrent and merge-and-delete loads replace it, and onDestroy
     * sets it to null, which is why most public methods check it before use.
     */
    AudioCacheMap cache = new AudioCacheMap(deleteListener);
    /**
     * Static, so it outlives service instances and can be read by other components through
     * getCache. It is created on the first putCache with a usable name, and a concurrent map
     * allows reads and writes from several threads without extra locking.
     */
    private static Map<String,AudioCacheMap> caches;

    /**
     * A null or empty name is ignored. A null map removes the entry instead of storing it, so
     * putCache("a", null) forgets the map for "a".
     */
    public static void putCache(String file, AudioCacheMap fileCache)
    {
        if (file != null && file.length() > 0)
        {
            if (caches == null)
            {
                caches = new ConcurrentHashMap<>();
            }
            if (caches != null)
            {
                if (fileCache != null)
                    caches.put(file, fileCache);
                else
                    caches.remove(file);
            }
        }
    }

    /**
     * Returns null for a null or empty name, before anything has been stored, or when the name has
     * no entry.
     */
    public static AudioCacheMap getCache(String file)
    {
        if (file != null && file.length() > 0 && caches != null)
            return caches.get(file);

        return null;
    }

    /**
     * Saves the current map under currentFile only when a status change is newer than the last
     * confirmed save; after the first save of a period of changes it does nothing until another
     * change arrives.
     */
    private void saveIfChanged()
    {
        if (!hasUnsavedChanges()) return;

        startSaver(currentFile, cache);
    }

    /**
     * Stores "notfound_" plus the file name as true in the service's private preferences;
     * preloadCache reads this flag to skip files that were already merged or could not be found.
     * apply() writes to disk asynchronously.
     */
    private static void markNotFound(Context context, String file)
    {
        if (file != null && file.length() > 0)
        {
            SharedPreferences settings = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (settings != null)
            {
                SharedPreferences.Editor edit = settings.edit();
                if (edit != null)
                {
                    edit.putBoolean("notfound_" + file, true);
                    edit.apply();
                }
            }
        }
    }

    /**
     * The map is placed in the static table under the same name that goes into the intent, before
     * the saver starts. savingFile is set so that a second save of this file is dropped until the
     * saver reports back. ContextCompat starts it as a foreground service on Android O and later
     * and as a plain service earlier.
     */
    private void startSaver(String file, AudioCacheMap fileCache)
    {
        if (file == null || file.length() <= 0) return;
        if (fileCache == null) return;
        if (file.equals(savingFile)) return;

        Intent intent = new Intent(this, AudioCacheSaver.class);
        putCache(file, fileCache);
        intent.putExtra("com.mivorio.dev746621.app1059582.extra.FILENAME", file);
        savingFile = file;
        ContextCompat.startForegroundService(this, intent);
    }

    private void switchCurrent(String file, boolean load)
    {
        // A file with no map in the static table gets a new empty map (with load=true, the
        // current map, so its items are kept) that becomes current at once, and its contents are
        // requested from disk. The LOADED handler later calls this again with load=true.
        AudioCacheMap fileCache = getCache(file);
        if (fileCache == null)
        {
            if (!load || cache == null) cache = new AudioCacheMap(deleteListener);
            cache.statusListener = cacheStatusListener;
            putCache(file, cache);
            loadFile(file);
        }
        else
        {
            // The stored map gets this service's listeners so its deletions and status changes are
            // reported here. When loading, any items gathered in the current map meanwhile are
            // merged into it before it replaces the current map.
            fileCache.deleteListener = deleteListener;
            fileCache.statusListener = cacheStatusListener;
            if (load && cache != null && fileCache != cache)
            {
                // Merge the old cache to the new cache,
                // because it might have some new items.
                fileCache.merge(cache);
            }
            cache = fileCache;
        }

        // Updated after the map is switched, so downloads started from now on are tagged with the
        // new name and the receivers compare results against it.
        currentFile = file;
    }

    /**
     * Determines if there are any changes not yet
     * persisted to file.
     *
     * @return True if there is data not yet
     * written to file.
     */
    private boolean hasUnsavedChanges()
    {
        // Example: both times start at zero, so nothing is unsaved; a status change at 1000 ms
        // makes this true until a SAVED result sets lastSaveTime to 1000 ms or later.
        return lastUpdateTime > lastSaveTime;
    }

    /**
     * Handle intents. Download files either immediately
     * or on a one-by-one basis.
     *
     * @param intent The intent received.
     * @param flags Flags indicating what kind of request this is.
     * @param startId The id of this request.
     *
     * @return The behaviour: Stop this service or
     * set a pending restart.
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId)
    {
        // Dispatches on the action; unknown actions fall through and only the return value
        // applies.
        final String action = intent.getAction();
        // START and SET_ITEM only make sure the service is running, which creates it and runs
        // onCreate if needed.
        if (action.equals("com.mivorio.dev746621.app1059582.AudioCache.action.START"))
        {
            // Nothing to do.
        }

        else if (action.equals("com.mivorio.dev746621.app1059582.AudioCache.action.SAVE_CACHE"))
        {
            // A missing or empty FILENAME falls back to currentFile; if both are empty, startSaver
            // returns without saving.
            String filename = intent.getStringExtra("com.mivorio.dev746621.app1059582.extra.FILENAME");
            if ((filename == null || filename.length() == 0) &&
                    (currentFile != null && currentFile.length() > 0))
            {
                filename = currentFile;
            }

            // Save any changes to file.
            boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev746621.app1059582.extra.ONLY_IF_CHANGED", false);
            // ONLY_IF_CHANGED defaults to false, so a plain SAVE_CACHE saves even when nothing has
            // changed since the last save.
            if (!onlyIfChanged || hasUnsavedChanges())
            {
                saveCache(filename);
            }
        }

        else if (action.equals("com.mivorio.dev746621.app1059582.AudioCache.action.LOAD_CACHE"))
        {
            // The same fallback as for saving: no FILENAME means the current file, and an empty
            // result makes loadFile return.
            String filename = intent.getStringExtra("com.mivorio.dev746621.app1059582.extra.FILENAME");
            if ((filename == null || filename.length() == 0) &&
                    (currentFile != null && currentFile.length() > 0))
            {
                filename = currentFile;
            }

            loadFile(filename);
        }

        else if (action.equals("com.mivorio.dev746621.app1059582.AudioCache.action.SET_ITEM"))
        {
            // Nothing to do.
        }

        else if (action.equals("com.mivorio.dev746621.app1059582.AudioCache.action.DOWNLOAD"))
        {
            // Download a single file and add it to the cache.
            // Determine which file to cache to based on
            // which file is set as current.
            final String uri = intent.getStringExtra("com.mivorio.dev746621.app1059582.extra.FROM_URI");
            // OVERWRITE only decides whether an item already in the cache is downloaded again; the
            // downloader itself is always told not to overwrite.
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev746621.app1059582.extra.OVERWRITE", false);
            boolean play = intent.getBooleanExtra("com.mivorio.dev746621.app1059582.extra.AUTOPLAY", false);
            // Sent when a finished download asked for autoplay; passed on untouched to the
            // downloader.
            PendingIntent intentAutoplay = intent.getParcelableExtra("com.mivorio.dev746621.app1059582.extra.AUTOPLAY_INTENT");

            download(uri, overwrite, play, intentAutoplay);
        }

        else if (action.equals("com.mivorio.dev746621.app1059582.AudioCache.action.DELETE"))
        {
            // Delete a single item from the cache.
            final String from = intent.getStringExtra("com.mivorio.dev746621.app1059582.extra.FROM_URI");
            // Deletion runs only for items the current map marks as cached; see deleteCached for
            // the cases that return early.
            deleteCached(from);
        }

        // With START_NOT_STICKY the system does not recreate the service after killing it unless
        // new start intents are waiting.
        return Service.START_NOT_STICKY;
    }

    /**
     * Handle binding requests.
     *
     * @param intent The intent received.
     *
     * @return A service binder.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        // A new binder is created for each bind request and wraps this service instance.
        return new ServiceBinder<>(this);
    }

    /**
     * Handle unbinding requests.
     *
     * @param intent The intent received.
     *
     * @return Always returns true.
     */
    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true asks the system to call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    /**
     * Allow download requests to be cancelled.
     *
     * @param uri The item to cancel
     *            downloading for.
     */
    public final void cancelDownload(final String uri)
    {
        // Without a map or a key there is no status to check, so nothing is cancelled.
        if (cache == null) return;
        if (uri == null || uri.length() <= 0) return;

        final CacheItem.Status status = cache.getStatus(uri);
        // Only queued or downloading items are cancelled; the result returns as a FileDownloader
        // CANCELLED broadcast that FileDownloaderReceiver handles.
        if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING)
        {
            Intent i = new Intent("com.mivorio.dev746621.app1059582.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
            i.putExtra("com.mivorio.dev746621.app1059582.extra.FROM_URI", uri);
            i.putExtra("com.mivorio.dev746621.app1059582.extra.TIMESTAMP", System.currentTimeMillis());
            // Tagging the request with currentFile lets the receiver match the reply against the
            // file that is current when it arrives.
            i.putExtra("com.mivorio.dev746621.app1059582.extra.AUDIO_CACHE_FILENAME", currentFile);
            startService(i);
        }
    }

    /**
     * Sets whether an item is marked as cached.
     *
     * @param uri The key of the item.
     * @param pin True to mark it as cached, false otherwise.
     */
    public final void setPinned(String uri, boolean pin)
    {
        // Does nothing after onDestroy has cleared the map.
        if (cache == null) return;
        cache.setCached(uri, pin);
    }

    final void loadFile(String filename)
    {
        // Null or empty names are ignored, as is a repeat of the load already in flight.
        if (filename == null || filename.length() <= 0) return;
        if (filename.equals(loadingFile)) return;
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.mivorio.dev746621.app1059582.extra.FILENAME", filename);
        // Set before the loader starts, so a second call for this file, even from a quick LOADED
        // handler, is recognised as a duplicate.
        loadingFile = filename;
        startService(intent);
        // The load now in flight covers any queued request for the same file, so that request is
        // dropped.
        if (filename.equals(nextFile))
            nextFile = "";
    }

    /**
     * Loads another cache file so its items can be merged into the current map and the file then
     * deleted. It neither sets nor checks loadingFile, so it can run alongside a normal load.
     */
    public final void preloadCache(final String filename)
    {
        if (filename.length() <= 0) return;
        if (filename.length() > 0)
        {
            // A file marked not found by an earlier merge or a failed preload is skipped, which
            // keeps a merged and deleted file from being requested again.
            boolean isNotFound = false;
            SharedPreferences settings = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (settings != null)
                isNotFound = settings.getBoolean("notfound_" + filename, false);

            if (!isNotFound && !filename.equals(currentFile))
            {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.mivorio.dev746621.app1059582.extra.FILENAME", filename);
                // The loader receiver reads this flag from the result broadcast to pick the
                // merge-and-delete handling over the normal switch to a new current file.
                intent.putExtra("com.mivorio.dev746621.app1059582.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    private void saveCache(String filename)
    {
        // Always saves the current map, whatever name is given, so the map is stored under that
        // name.
        startSaver(filename, cache);
    }

    /**
     * Example: with "a" current, setCurrentFile("b") stores and saves the map under "a", then
     * makes the stored map for "b" current; if "b" has none, an empty map becomes current and "b"
     * is loaded from disk.
     */
    public final void setCurrentFile(String value)
    {
        if (value.length() <= 0) return;
        if (cache != null)
        {
            if (value.equals(currentFile)) return;
            // On the first call nothing has been named yet, so the existing map, with any items
            // gathered so far, is kept and stored under the new name instead of being saved under
            // an empty name.
            if (currentFile == null || currentFile.length() <= 0)
            {
                switchCurrent(value, true);
                return;
            }
            else
            {
                // The outgoing map is stored under its name before the saver starts, so the saver
                // and a later switch back can find it.
                putCache(currentFile, cache);
                saveCache(currentFile);
            }
        }

        // Switch the current file.
        switchCurrent(value, false);
    }

    /**
     * Changing the status goes through the map, which reports it to cacheStatusListener and so
     * marks the map as unsaved.
     */
    public final void setStatus(String key, CacheItem.Status status)
    {
        if (cache != null)
        {
            cache.setStatus(key, status);
        }
    }

    /**
     * Forwards the progress to the current map; does nothing after onDestroy.
     */
    public final void setProgress(String key, int progress)
    {
        if (cache != null)
        {
            cache.setProgress(key, progress);
        }
    }

    private void trackPending(String uri)
    {
        // Creates the set lazily because the receivers reset it to null once it empties; a URI
        // already in the set is not added twice.
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(uri);
    }

    /**
     * Determines if an item is currently being downloaded.
     *
     * @param uri The key of the item.
     * @return True if a download of the item is pending.
     */
    final boolean isPending(String uri)
    {
        // Null-safe: a missing set or a null key both count as not pending.
        return pendingDownloads != null && uri != null && pendingDownloads.contains(uri);
    }

    /**
     * Starts a download with no overwrite, no autoplay and no autoplay intent; returns what
     * download returns.
     */
    public final boolean downloadFile(String uri)
    {
        return download(uri, false, false, null);
    }

    /**
     * Returns true when the item is already pending, already cached with its file on disk, or a
     * download was started; returns false when there is no map, the key is empty or caching is
     * disabled.
     */
    public final boolean download(final String uri, boolean overwrite, boolean play, PendingIntent intentAutoplay)
    {
        // Determine if we are currently downloading.
        // If so, don't restart the same thing.
        if (isPending(uri)) return true;

        // Add the file to the current cache.
        if (cache != null && uri != null && uri.length() > 0)
        {
            // Skip files that are already cached.
            if (!overwrite && cache.isCached(uri))
            {
                // An item marked cached but whose file is missing is treated as not cached and
                // downloaded again.
                String toPath = cache.getCachedPath(uri);
                File f = new File(toPath);
                if (f.exists())
                {
                    // Do not re-download this file.
                    // It is already cached.
                    cache.setStatus(uri, CacheItem.Status.READY);
                    Intent i = new Intent();
                    i.setAction("com.mivorio.dev746621.app1059582.AudioCache.broadcast.ALREADY_IN_CACHE");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.mivorio.dev746621.app1059582.extra.FROM_URI", uri);
                    i.putExtra("com.mivorio.dev746621.app1059582.extra.TO_PATH", toPath);
                    // Listeners receive the existing path instead of a DOWNLOADED result, since no
                    // download takes place.
                    broadcastManager.sendBroadcast(i);
                    return true;
                }
            }

            // The disabled case falls through and returns false without changing the item.
            if (CachePreferences.isCacheEnabled())
            {
                // Marking the item QUEUED before the downloader starts lets cancelDownload act on
                // it right away.
                cache.setStatus(uri, CacheItem.Status.QUEUED);

                // Start downloading the file in the background.
                File f = new File(cache.getCacheDirectory());
                // The cache directory is created if it is missing so the downloader can write the
                // target file into it.
                if (!f.exists())
                    f.mkdirs();

                // The filename is recorded in the map before its path is read for TO_PATH.
                String filename = cache.getCacheFilename(uri);
                cache.setCachedFile(uri, filename);

                // Download directly to a file.
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.mivorio.dev746621.app1059582.extra.FROM_URI", uri);
                intent.putExtra("com.mivorio.dev746621.app1059582.extra.TO_PATH", cache.getCachedPath(uri));
                intent.putExtra("com.mivorio.dev746621.app1059582.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.mivorio.dev746621.app1059582.extra.AUTOPLAY", play);
                // Records which cache file was current when the download started;
                // FileDownloaderReceiver compares it with currentFile to decide whether the result
                // belongs to the current map or must be sent to AudioCacheUpdater for the file it
                // was started for.
                intent.putExtra("com.mivorio.dev746621.app1059582.extra.AUDIO_CACHE_FILENAME", currentFile);
                final long now = System.currentTimeMillis();
                // The start time goes with the request; cancelDownload sends a timestamp in the
                // same way.
                intent.putExtra("com.mivorio.dev746621.app1059582.extra.TIMESTAMP", now);
                if (intentAutoplay != null)
                {
                    intent.putExtra("com.mivorio.dev746621.app1059582.extra.AUTOPLAY_INTENT", intentAutoplay);
                }

                // Don't overwrite existing files.
                intent.putExtra("com.mivorio.dev746621.app1059582.extra.OVERWRITE", false);

                // Special case for files we really don't want to keep.
                ArrayList<String> bad = new ArrayList<String>();
                bad.add("text/html");
                intent.putStringArrayListExtra("com.mivorio.dev746621.app1059582.extra.UNACCEPTABLE_MIME_TYPES", bad);

                // Show download progress.
                Notification n = getNotificationBuilder().setContentText("").build();
                // Incremented before entering the foreground, matching the single decrement each
                // finish, cancel or error broadcast triggers for this download.
                activeDownloads++;
                // Each download calls startForeground with the same id, so one notification serves
                // all concurrent downloads.
                startForeground(R.id.audio_download_notification, n);

                startService(intent);
                // Tracked after the downloader is started; a second request for the same URI now
                // returns early through isPending.
                trackPending(uri);
                return true;
            }
        }

        return false;
    }

    /**
     * Gets a particular item exists in the cache.
     *
     * @param uri The key of the item in the cache.
     * @return True if the cache file exists and is ready to be used.
     */
    public final boolean isCached(String uri)
    {
        // False when no map exists, such as after onDestroy.
        return cache != null && cache.isCached(uri);
    }

    public final String getCachedPath(String uri)
    {
        // Without a map an empty string is returned rather than null, so callers can test the
        // length safely.
        if (cache != null)
            return cache.getCachedPath(uri);

        return "";
    }

    /**
     * Determines if an item is currently
     * being tracked by this manager.
     *
     * @param uri The key of the item to check the status for.
     * @return True if the item is being tracked.
     */
    public final boolean isTracked(String uri)
    {
        // False when there is no map.
        return cache != null && cache.isTracked(uri);
    }

    /**
     * Getter for the item information.
     * @param uri The key of the item to get.
     * @return A reference to the cache item
     * that this manager manages. No copy will be returned.
     * Be careful not to change the status of the
     * object here. You should use setStatus() instead.
     */
    public final CacheItem getCacheItem(String uri)
    {
        // Falls back to CacheItem.empty() when there is no map, so callers never receive null from
        // this method.
        return cache != null ? cache.getItem(uri) : CacheItem.empty();
    }

    /**
     * Handles deleting a file from the cache.
     * This simply removes it from the cache and
     * deletes the cached data if it hasn't been deleted
     * already.
     *
     * @param from The key of the item to delete.
     * @return True if the item has been scheduled for deletion.
     */
    public final boolean deleteCached(final String from)
    {
        // Each early return reports that nothing was scheduled: no map, empty key, caching
        // disabled or the item not marked cached.
        if (cache == null) return false;
        if (from == null || from.length() <= 0) return false;
        if (!CachePreferences.isCacheEnabled()) return false;
        if (!cache.isCached(from)) return false;
        final String path = cache.getCachedPath(from);
        // A cached item with no recorded path has nothing to delete and still counts as handled.
        if (path == null || path.length() <= 0) return true;
        File f = new File(path);
        // A file that has already gone is only marked uncached here; no DELETED broadcast is sent
        // for it.
        if (!f.exists())
        {
            // Mark this as cached but not available.
            cache.setCached(from, false);
            cache.setStatus(from, CacheItem.Status.READY);
            return true;
        }
        // The map is updated only after the deleter reports success, so a failed delete leaves the
        // item marked cached and produces an ERROR broadcast with the path instead.
        FileDeleter fileDeleter = new FileDeleter(new FileDeleter.DeleteCallback()
        {
            @Override
            public void onDeleted(boolean deleted)
            {
                if (deleted)
                {
                    // Mark this as cached but not available.
                    cache.setCached(from, false);
                    cache.setStatus(from, CacheItem.Status.READY);
                    sendDeletedBroadcast(from, path);
                }
                else
                {
                    sendErrorMessage(from, getString(R.string.unable_to_delete_file, path));
                }
            }
        });
        // The callback receives the result after the deleter has run, while this method has
        // already returned true.
        fileDeleter.execute(path);
        return true;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Must be set before any receiver or broadcast helper uses it, which is why it comes
        // first.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only on Android O and later; the id "audio_cache" must match
        // the one getNotificationBuilder uses.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            String channelId = "audio_cache";
            String channelName = getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel mChannel = new NotificationChannel(channelId, channelName, importance);
            // Low importance, hidden on the lock screen, and no badge, lights or vibration keep
            // download progress unobtrusive.
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            mChannel.setShowBadge(false);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);
            notificationManager.createNotificationChannel(mChannel);
        }

        // Replaces a missing map, or the shared EMPTY instance, so that status changes are never
        // written into a shared placeholder.
        if (cache == null || cache == AudioCacheMap.EMPTY)
        {
            cache = new AudioCacheMap(deleteListener);
        }

        // From here on every status change in the map advances lastUpdateTime and is broadcast.
        cache.statusListener = cacheStatusListener;

        if (downloaderReceiver == null)
        {
            // Subscribe to the file downloader broadcasts
            // so that we know when files have been downloaded.
            IntentFilter filter = new IntentFilter("com.mivorio.dev746621.app1059582.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev746621.app1059582.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev746621.app1059582.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev746621.app1059582.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev746621.app1059582.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
            {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null)
        {
            // Listen for the results of saving the cache to disk.
            IntentFilter filter = new IntentFilter("com.mivorio.dev746621.app1059582.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev746621.app1059582.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev746621.app1059582.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null)
            {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Cleared when the receiver is registered so that a stale name cannot block a save
                // of that file.
                savingFile = "";
            }
        }

        if (loaderReceiver == null)
        {
            // Listen for the results of loading the cache from disk.
            IntentFilter filter = new IntentFilter("com.mivorio.dev746621.app1059582.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev746621.app1059582.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev746621.app1059582.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev746621.app1059582.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null)
            {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                // Cleared for the same reason, so a stale name cannot block a load of that file.
                loadingFile = "";
            }
        }

        if (updaterReceiver == null)
        {
            // Listen for the results of updating the cache with a recently downloaded file.
            IntentFilter filter = new IntentFilter("com.mivorio.dev746621.app1059582.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev746621.app1059582.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev746621.app1059582.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Receives the outcome of downloads that AudioCacheUpdater applies to a cache file
            // other than the current one.
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
            {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    @Override
    public void onDestroy()
    {
        // Receivers are removed before the final save, so they stop touching the map that is about
        // to be released.
        if (downloaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null)
        {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Reset along with the receiver, as it cannot hear the result of the save in flight
            // any more.
            savingFile = "";
        }

        if (loaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }

        if (updaterReceiver != null)
        {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // If there were any unsaved changes, get them saved to disk!
        saveIfChanged();

        // The map may still be held in the static table after the service is gone, so its
        // listeners are detached to stop it calling back into this instance.
        if (cache != null)
        {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        // Cleared after the save has been started, because saveIfChanged hands this map to the
        // saver.
        cache = null;

        super.onDestroy();
    }

    /**
     * Gets a notification builder with which to post
     * download progress to the user.
     *
     * @return A notification builder with which to post
     * download progress to the user.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        // Uses the "audio_cache" channel created in onCreate; the title stays fixed, while the
        // text and progress are set for each use.
        if (notificationBuilder == null)
        {
            final String channelId = "audio_cache";
            notificationBuilder =
                    new NotificationCompat.Builder(
                            getApplicationContext(), channelId)
                            .setContentTitle(getString(R.string.status_downloading))
                            .setCategory(NotificationCompat.CATEGORY_SERVICE)
                            .setSmallIcon(android.R.drawable.stat_sys_download) // Show download icon
                            .setTicker("") // Hide the ticker text.
                            .setOnlyAlertOnce(true)
                            .setOngoing(true)
                            .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /*****************************************************************
     * RECEIVERS
     *****************************************************************/

    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev746621.app1059582.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String file = intent.getStringExtra("com.mivorio.dev746621.app1059582.extra.FILENAME");
                if (file != null && file.equals(savingFile))
                {
                    // Set when the result arrives, so every status change recorded before this
                    // moment now counts as saved.
                    lastSaveTime = System.currentTimeMillis();

                    // Notify the broadcast subscribers that the file was saved.
                    Intent i = new Intent();
                    i.setAction("com.mivorio.dev746621.app1059582.AudioCache.broadcast.SAVED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.mivorio.dev746621.app1059582.extra.FILENAME", file);
                    broadcastManager.sendBroadcast(i);

                    // Cleared before a queued load starts, so new saves of this file are accepted
                    // again.
                    savingFile = "";
                    // A load queued behind this save runs now; the CANCELLED and ERROR branches
                    // below do the same, so the queue moves on whatever the outcome.
                    if (nextFile != null && nextFile.length() > 0)
                    {
                        loadFile(nextFile);
                        nextFile = "";
                    }
                }
            }
            else if ("com.mivorio.dev746621.app1059582.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String file = intent.getStringExtra("com.mivorio.dev746621.app1059582.extra.FILENAME");
                if (file != null && file.equals(savingFile))
                {
                    sendCancelledBroadcast(file);
                    savingFile = "";
                    if (nextFile != null && nextFile.length() > 0)
                    {
                        loadFile(nextFile);
                        nextFile = "";
                    }
                }
                return;
            }
            else if ("com.mivorio.dev746621.app1059582.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String file = intent.getStringExtra("com.mivorio.dev746621.app1059582.extra.FILENAME");
                if (file != null && file.equals(savingFile))
                {
                    // The generic error carries an empty FILE rather than the name of the file
                    // that failed to save.
                    sendErrorBroadcast();
                    savingFile = "";
                    if (nextFile != null && nextFile.length() > 0)
                    {
                        loadFile(nextFile);
                        nextFile = "";
                    }
                }
                return;
            }
        }
    }

    /**
     * Handles loader results in two modes chosen by MERGE_AND_DELETE: preloaded files are merged
     * into the current map and then deleted, while normal loads replace the map of the current
     * file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev746621.app1059582.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String file = intent.getStringExtra("com.mivorio.dev746621.app1059582.extra.FILENAME");
                if (file != null && file.length() > 0)
                {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev746621.app1059582.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete)
                    {
                        // A preload of the file that is current now is ignored, since merging it
                        // into itself and deleting it would lose its data.
                        if (file != null && file.length() > 0 && !file.equals(currentFile))
                        {
                            // The loaded map is looked up in the static table under the loaded
                            // file's name; if it has no entry there, nothing is merged, deleted or
                            // marked.
                            AudioCacheMap fileCache = getCache(file);
                            if (fileCache != null)
                            {
                                if (fileCache != null)
                                {
                                    fileCache.deleteListener = deleteListener;
                                    fileCache.statusListener = cacheStatusListener;
                                    if (fileCache != cache && cache != null)
                                    {
                                        // Items in the current map are merged into the loaded map,
                                        // which then becomes current and is stored under the
                                        // current file's name.
                                        fileCache.merge(cache);
                                    }
                                    cache = fileCache;
                                    putCache(currentFile, cache);
                                }
                                // The loaded file has been merged, so delete it.
                                File loadedFile = getFileStreamPath(file);
                                String loadedPath = loadedFile.getAbsolutePath();
                                if (loadedFile.exists()) {
                                    FileDeleter fileDeleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                                        @Override
                                        public void onDeleted(boolean deleted) {
                                        }
                                    });
                                    fileDeleter.execute(loadedPath);
                                }
                                // Marked not found and removed from the table so preloadCache
                                // never merges this file again.
                                markNotFound(AudioCacheService.this, file);
                                if (file != null && file.length() > 0 && caches != null)
                                {
                                    caches.remove(file);
                                }
                                // Marks the merged map as unsaved so it is written under the
                                // current file's name at the next save.
                                lastUpdateTime = System.currentTimeMillis();
                                sendLoadedBroadcast(file);
                            }
                        }
                    }
                    else if (file.equals(currentFile))
                    {
                        // With load=true, if the table now holds a different map for this file,
                        // the items gathered meanwhile are merged into it and it becomes current;
                        // if the entry is still the current map, nothing changes.
                        switchCurrent(file, true);
                        if (file.equals(nextFile))
                            nextFile = "";

                        // Counts the load as a change so the merged result is saved later.
                        lastUpdateTime = System.currentTimeMillis();
                        sendLoadedBroadcast(file);
                        loadingFile = "";
                    }
                }
                return;
            }
            else if ("com.mivorio.dev746621.app1059582.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String file = intent.getStringExtra("com.mivorio.dev746621.app1059582.extra.FILENAME");
                // Only the load in flight is reported; cancellations for other names are ignored.
                if (file != null && file.equals(loadingFile))
                {
                    sendCancelledBroadcast(file);
                    loadingFile = "";
                }
                return;
            }
            else if ("com.mivorio.dev746621.app1059582.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                String file = intent.getStringExtra("com.mivorio.dev746621.app1059582.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev746621.app1059582.extra.MERGE_AND_DELETE", false);
                // A preload that found no file is marked so it is not tried again, and it raises
                // no error.
                if (mergeAndDelete)
                {
                    markNotFound(AudioCacheService.this, file);
                }
                else
                {
                    // A missing file for a normal load is reported as a generic error and frees
                    // loadingFile.
                    if (file != null && file.equals(loadingFile))
                    {
                        sendErrorBroadcast();
                        loadingFile = "";
                    }
                }
                return;
            }
            else if ("com.mivorio.dev746621.app1059582.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String file = intent.getStringExtra("com.mivorio.dev746621.app1059582.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev746621.app1059582.extra.MERGE_AND_DELETE", false);
                // Errors from preloads are ignored entirely, so a failed preload can be tried
                // again later.
                if (!mergeAndDelete)
                {
                    if (file != null && file.equals(loadingFile))
                    {
                        sendErrorBroadcast();
                        loadingFile = "";
                    }
                }
                return;
            }
        }
    }

    /**
     * Handles results from AudioCacheUpdater, which applies downloads that finished after their
     * cache file stopped being current to that file's own data.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev746621.app1059582.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String key = intent.getStringExtra("com.mivorio.dev746621.app1059582.extra.KEY");
                // Results without a key cannot be matched to a download and are dropped.
                if (key == null || key.length() <= 0) return; // No 'from' value specified.

                String path = intent.getStringExtra("com.mivorio.dev746621.app1059582.extra.PATH");

                boolean autoplay = intent.getBooleanExtra("com.mivorio.dev746621.app1059582.extra.AUTOPLAY", false);
                // Autoplay runs before the bookkeeping below, as soon as the file is known to be
                // stored.
                if (autoplay)
                {
                    PendingIntent intentAutoPlay = intent.getParcelableExtra("com.mivorio.dev746621.app1059582.extra.AUTOPLAY_INTENT");
                    if (intentAutoPlay != null)
                    {
                        try
                        {
                            intentAutoPlay.send();
                        }
                        catch (PendingIntent.CanceledException e)
                        {
                        }
                    }
                }

                // The count is lowered only if this instance still tracks the key; a download
                // already counted off when its DOWNLOADED broadcast arrived is only broadcast
                // again.
                if (isPending(key))
                {
                    // Keep track of which files
                    // are actively being downloaded.
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    sendDownloadedBroadcast(key, path);

                    // Count the active downloads.
                    activeDownloads--;

                    // The last download to finish saves the map and removes the progress
                    // notification.
                    if (activeDownloads <= 0)
                    {
                        activeDownloads = 0;
                        saveIfChanged();

                        // Leave the foreground state.
                        stopForeground(true);
                    }
                }
                else
                    sendDownloadedBroadcast(key, path);
            }
            else if ("com.mivorio.dev746621.app1059582.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                String key = intent.getStringExtra("com.mivorio.dev746621.app1059582.extra.KEY");
                if (key == null || key.length() <= 0) return; // No 'from' value specified.

                // A cancelled update lowers the count only if the key is still pending, and it
                // sends no broadcast of its own.
                if (isPending(key))
                {
                    // Keep track of which files
                    // are actively being downloaded.
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    // Count the active downloads.
                    activeDownloads--;

                    if (activeDownloads <= 0)
                    {
                        activeDownloads = 0;
                        saveIfChanged();

                        // Leave the foreground state.
                        stopForeground(true);
                    }
                }
            }
            else if ("com.mivorio.dev746621.app1059582.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                String key = intent.getStringExtra("com.mivorio.dev746621.app1059582.extra.KEY");
                if (key == null || key.length() <= 0) return; // No 'from' value specified.

                // Errors are handled like cancellations: the bookkeeping is cleared and no
                // broadcast is sent from this branch.
                if (isPending(key))
                {
                    // Keep track of which files
                    // are actively being downloaded.
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    // Count the active downloads.
                    activeDownloads--;

                    if (activeDownloads <= 0)
                    {
                        activeDownloads = 0;
                        saveIfChanged();

                        // Leave the foreground state.
                        stopForeground(true);
                    }
                }
            }
            return;
        }
    }

    /**
     * Handles FileDownloader results. Each event is applied to the current map only when the
     * download was started under the current file or the map already tracks the URI; other events
     * are ignored, apart from the forwarding of finished downloads.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            String filenameAtStart = intent.getStringExtra("com.mivorio.dev746621.app1059582.extra.AUDIO_CACHE_FILENAME");
            // True only when the cache file that was current when the download started is still
            // current.
            boolean downloadingAtStart = filenameAtStart != null && filenameAtStart.equals(currentFile);

            if ("com.mivorio.dev746621.app1059582.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String uri = intent.getStringExtra("com.mivorio.dev746621.app1059582.extra.FROM_URI");
                if (uri == null || uri.length() <= 0) return;
                // Events for downloads started under another file are ignored unless the current
                // map tracks the URI.
                if (!downloadingAtStart && !cache.isTracked(uri)) return;

                String file = intent.getStringExtra("com.mivorio.dev746621.app1059582.extra.TO_PATH");

                cache.setStatus(uri, CacheItem.Status.DOWNLOADING);
                // The URI is tracked even when this instance did not start the download; the set
                // ignores duplicates.
                trackPending(uri);

                Intent i = new Intent();
                i.setAction("com.mivorio.dev746621.app1059582.AudioCache.broadcast.DOWNLOADING");
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra("com.mivorio.dev746621.app1059582.extra.FROM_URI", uri);
                i.putExtra("com.mivorio.dev746621.app1059582.extra.TO_PATH", file);
                broadcastManager.sendBroadcast(i);
            }

            // This is a separate if rather than else-if, so a DOWNLOADING broadcast also reaches
            // the else-if checks below; none of them match its action.
            if ("com.mivorio.dev746621.app1059582.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String from = intent.getStringExtra("com.mivorio.dev746621.app1059582.extra.FROM_URI");
                if (from == null || from.length() <= 0) return; // No 'from' value specified.
                // The current map is updated when the download belongs to it or when it tracks the
                // same URI.
                if (downloadingAtStart || cache.isTracked(from))
                {
                    String to = intent.getStringExtra("com.mivorio.dev746621.app1059582.extra.TO_PATH");

                    cache.setCached(from, true);
                    cache.setStatus(from, CacheItem.Status.DOWNLOADED);

                    boolean play = intent.getBooleanExtra("com.mivorio.dev746621.app1059582.extra.AUTOPLAY", false);
                    if (play)
                    {
                        PendingIntent intentAutoPlay = intent.getParcelableExtra("com.mivorio.dev746621.app1059582.extra.AUTOPLAY_INTENT");
                        if (intentAutoPlay != null)
                        {
                            try
                            {
                                intentAutoPlay.send();
                            } catch (PendingIntent.CanceledException e)
                            {
                            }
                        }
                    }

                    // Computed before the URI leaves the pending set, because afterwards isPending
                    // would always report false and the count would never drop.
                    boolean countDownload = downloadingAtStart || isPending(from);

                    // Keep track of which files
                    // are actively being downloaded.
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(from);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    sendDownloadedBroadcast(from, to);

                    // Only downloads counted in at start are counted off, so the counter does not
                    // drop for downloads this instance never counted.
                    if (countDownload)
                    {
                        // Count the active downloads.
                        activeDownloads--;

                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();

                            // Leave the foreground state.
                            stopForeground(true);
                        }
                    }
                }
                // A download started under another file is also sent to AudioCacheUpdater, which
                // records it in that file's cache, even when the current map was updated above.
                if (!downloadingAtStart)
                {
                    String to = intent.getStringExtra("com.mivorio.dev746621.app1059582.extra.TO_PATH");
                    // Forwarding needs the originating file name, the key and the target path; if
                    // any is empty, nothing is forwarded.
                    if (filenameAtStart != null && !filenameAtStart.isEmpty() &&
                            from != null && !from.isEmpty() &&
                            to != null && !to.isEmpty()) {
                        // Update the cache file the download was started for.
                        Intent i = new Intent("com.mivorio.dev746621.app1059582.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                        if (intent != null) {
                            // All of the downloader's extras are copied, so autoplay settings and
                            // the like reach the updater and come back in its results.
                            i.putExtras(intent.getExtras());
                        }
                        i.putExtra("com.mivorio.dev746621.app1059582.extra.AUDIO_CACHE_FILENAME", filenameAtStart);
                        i.putExtra("com.mivorio.dev746621.app1059582.extra.KEY", from);
                        i.putExtra("com.mivorio.dev746621.app1059582.extra.PATH", to);
                        ContextCompat.startForegroundService(AudioCacheService.this, i);
                    }
                }
            }
            else if ("com.mivorio.dev746621.app1059582.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                // Progress only updates the shared notification; the map's status is not changed
                // here.
                String from = intent.getStringExtra("com.mivorio.dev746621.app1059582.extra.FROM_URI");
                if (from == null || from.length() <= 0) return; // No 'from' value specified.
                if (!downloadingAtStart && !cache.isTracked(from)) return;

                // Update the progress bar based on the progress.
                // Calculate the progress based on:
                // 1) The progress so far and
                // 2) The total number of bytes to download.
                long downloaded = intent.getLongExtra("com.mivorio.dev746621.app1059582.extra.PROGRESS_BYTES", 0);
                long total = intent.getLongExtra("com.mivorio.dev746621.app1059582.extra.TOTAL_BYTES", 0);
                String path = intent.getStringExtra("com.mivorio.dev746621.app1059582.extra.TO_PATH");
                CharSequence text = path;
                if (text == null)
                    text = "";
                else
                {
                    // Example: "/data/cache/a1.mp3" shows as "a1.mp3"; a path with only
                    // backslashes is split at the last backslash; a path with neither separator is
                    // shown whole.
                    int separatorIndex = path.lastIndexOf('/');
                    if (separatorIndex < 0)
                        separatorIndex = path.lastIndexOf('\\');
                    if (separatorIndex >= 0)
                    {
                        ++separatorIndex; /* Start after the delimiter. */
                        text = path.substring(separatorIndex);
                    }
                }
                Notification n =
                        getNotificationBuilder()
                        .setContentText(text)
                        .setProgress((int)total, (int)downloaded, false)
                        .build();

                // Reusing the startForeground id replaces the foreground notification instead of
                // posting a second one.
                notificationManager.notify(R.id.audio_download_notification, n);
            }
            else if ("com.mivorio.dev746621.app1059582.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String from = intent.getStringExtra("com.mivorio.dev746621.app1059582.extra.FROM_URI");
                if (from == null || from.length() <= 0) return; // No 'from' value specified.
                if (!downloadingAtStart && !cache.isTracked(from)) return;

                // The status is updated before the bookkeeping, so listeners see CANCELLED even
                // when the count is left unchanged.
                cache.setStatus(from, CacheItem.Status.CANCELLED);
                // Counted off only for downloads counted in when started, the same rule as for
                // DOWNLOADED.
                if (downloadingAtStart || isPending(from)) {

                    // Keep track of which files
                    // are actively being downloaded.
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(from);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    // Count the active downloads.
                    activeDownloads--;

                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();

                        // Leave the foreground state.
                        stopForeground(true);
                    }
                }
            }
            else if ("com.mivorio.dev746621.app1059582.FileDownloader.broadcast.ERROR".equals(action))
            {
                String from = intent.getStringExtra("com.mivorio.dev746621.app1059582.extra.FROM_URI");
                if (from == null || from.length() <= 0) return; // No 'from' value specified.
                if (!downloadingAtStart && !cache.isTracked(from)) return;

                // The map records the error whether or not the downloader supplied a message.
                cache.setStatus(from, CacheItem.Status.ERROR);
                String message = intent.getStringExtra("com.mivorio.dev746621.app1059582.extra.ERROR_MESSAGE");
                // A downloader message is passed on with the key in FILE; without one, the generic
                // error with an empty FILE is sent.
                if (message != null && message.length() > 0)
                {
                    Intent i = new Intent();
                    i.setAction("com.mivorio.dev746621.app1059582.AudioCache.broadcast.ERROR");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    // As in sendErrorMessage: the downloader's message and the key.
                    i.putExtra("com.mivorio.dev746621.app1059582.extra.ERROR_MESSAGE", message);
                    i.putExtra("com.mivorio.dev746621.app1059582.extra.FILE", from);
                    broadcastManager.sendBroadcast(i);
                }
                else
                    sendErrorBroadcast();

                // As for cancellations, the count drops only for downloads that were counted in.
                if (downloadingAtStart || isPending(from)) {

                    // Keep track of which files
                    // are actively being downloaded.
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(from);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    // Count the active downloads.
                    activeDownloads--;

                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();

                        // Leave the foreground state.
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /*****************************************************************
     * BROADCASTS
     *****************************************************************/

    final void sendLoadedBroadcast(String filename)
    {
        Intent i = new Intent();
        i.setAction("com.mivorio.dev746621.app1059582.AudioCache.broadcast.LOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev746621.app1059582.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(i);
    }

    final void sendCancelledBroadcast(String filename)
    {
        Intent i = new Intent();
        i.setAction("com.mivorio.dev746621.app1059582.AudioCache.broadcast.CANCELLED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev746621.app1059582.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(i);
    }

    final void sendErrorBroadcast()
    {
        Intent i = new Intent();
        i.setAction("com.mivorio.dev746621.app1059582.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev746621.app1059582.extra.FILE", "");
        broadcastManager.sendBroadcast(i);
    }

    final void sendErrorMessage(String file, String message)
    {
        Intent i = new Intent();
        i.setAction("com.mivorio.dev746621.app1059582.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev746621.app1059582.extra.ERROR_MESSAGE", message);
        i.putExtra("com.mivorio.dev746621.app1059582.extra.FILE", file);
        broadcastManager.sendBroadcast(i);
    }

    final void sendDeletedBroadcast(String key, String path)
    {
        Intent i = new Intent();
        i.setAction("com.mivorio.dev746621.app1059582.AudioCache.broadcast.DELETED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev746621.app1059582.extra.FROM_URI", key);
        i.putExtra("com.mivorio.dev746621.app1059582.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(i);
    }

    final void sendDownloadedBroadcast(String key, String path)
    {
        Intent i = new Intent();
        i.setAction("com.mivorio.dev746621.app1059582.AudioCache.broadcast.DOWNLOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev746621.app1059582.extra.FROM_URI", key);
        i.putExtra("com.mivorio.dev746621.app1059582.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * A listener that will be notified of status changes as well.
     */
    private CacheCallback.StatusListener externalListener;

    /**
     * The callback for the cache implementation.
     */
    private CacheCallback.StatusListener cacheStatusListener = new CacheCallback.StatusListener()
    {
        @Override
        public void onStatusChanged(final String key, final CacheItem.Status status)
        {
            lastUpdateTime = System.currentTimeMillis();

            // Post a broadcast of all status changes.
            Intent i = new Intent();
            i.setAction("com.mivorio.dev746621.app1059582.AudioCache.broadcast.STATUS_CHANGE");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.putExtra("com.mivorio.dev746621.app1059582.extra.STATUS", status.name());
            i.putExtra("com.mivorio.dev746621.app1059582.extra.FILE", key);
            broadcastManager.sendBroadcast(i);

            if (externalListener != null)
                externalListener.onStatusChanged(key, status);
        }
    };

}
