/*
 * Runs playlist work on the IntentService worker thread: a LOAD intent reads a playlist file and
 * checks its age, an EXPAND intent builds a new playlist from the current one plus four
 * string-array resources and may save it, and a SAVE intent writes the current playlist to a file.
 * The loaded or expanded result is kept in a static field, so later EXPAND and SAVE intents and
 * the static accessors still see it after this instance is destroyed. Each step records a status
 * both in a volatile field and in private shared preferences, which the static query helpers read
 * back. Outcomes go out as local broadcasts, and an ERROR broadcast carries the status name. A
 * CANCEL intent is acted on in onStartCommand on the main thread by setting flags that the worker
 * checks after loading or expanding.
 */
package com.mivorio.dev746621.app1059582;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio617193_PlaylistManager extends IntentService {
    /** Create a PlaylistManager service intent to load the specified playlist file from local storage. */
    static Intent createLoadIntent(Context context, String fileName) {
        // Built with an explicit component class, so it starts this service; the action string
        // must equal the LOAD string tested in onHandleIntent exactly.
        Intent serviceIntent = new Intent(
                "com.mivorio.dev746621.app1059582.Audio617193.PlaylistManager.action.LOAD",
                null,
                context,
                Audio617193_PlaylistManager.class);

        serviceIntent.putExtra("com.mivorio.dev746621.app1059582.PlaylistManager.extra.FILENAME", fileName);
        serviceIntent.putExtra("com.mivorio.dev746621.app1059582.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);         // 0 accepts a file of any age

        return serviceIntent;
    }

    public Audio617193_PlaylistManager() {
        // The name given to IntentService is used for its worker thread.
        super("Audio617193_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Get a handle to the local broadcast manager.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // An unfinished load is cancelled on shutdown except while saving, because savePlaylist
        // puts its writing loader into the same loader field.
        if (this.status != PlaylistStatus.SAVING) {
            if (loader != null
            && (loader.isPending()
                || loader.isRunning())) {
                // Sets the loader state field directly, the same way the CANCEL handling in
                // onStartCommand does.
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        // An unfinished expansion is cancelled whatever the current status is.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent or an unrecognised action does nothing.
        if (intent != null) {
            final String action = intent.getAction();

            if ("com.mivorio.dev746621.app1059582.Audio617193.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is stored before the file name is checked, so readStatus reports a load
                // in progress as soon as the intent is handled.
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra("com.mivorio.dev746621.app1059582.PlaylistManager.extra.FILENAME");
                // The default of one day applies only when the extra is absent.
                final long maxAge = intent.getLongExtra("com.mivorio.dev746621.app1059582.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

                // A missing or empty file name ends the load with ERROR_LOADING and an ERROR
                // broadcast, which has no file name extra when the extra was absent.
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }

                // Load the playlist from storage
                Playlist playlist = loadPlaylistFile(fileName, maxAge);

                // Cancellation is checked after loading finishes and takes precedence over a
                // loaded playlist, which is then not stored in currentPlaylist. The expander field
                // may still hold the expander from an earlier EXPAND handled by this instance, so
                // its cancelled state also blocks this load.
                if (this.cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    // Some other process has requested that we stop what we are doing and *not* broadcast a success status
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                }
                else if (playlist != null) {
                    if (playlist != null) {
                        // Successfully loaded the playlist, so broadcast that fact to announce that it's available.
                        final Intent loadedIntent = new Intent();
                        loadedIntent.setAction("com.mivorio.dev746621.app1059582.Audio617193.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Update the playlist instance that is private to this class.
                        currentPlaylist = playlist;
                        // Then pass the file name and Playlist ID back through the broadcast.
                        loadedIntent.putExtra("com.mivorio.dev746621.app1059582.PlaylistManager.extra.FILENAME", fileName);
                        loadedIntent.putExtra("com.mivorio.dev746621.app1059582.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        this.broadcastManager.sendBroadcast(loadedIntent);      // Broadcast the Intent.
                    }
                }
                else {
                    // We were unable to load the playlist, so send a broadcast to that effect.
                    final Intent notLoadedIntent = new Intent();
                    // Reached when loadPlaylistFile returned null and nothing was cancelled.
                    notLoadedIntent.setAction("com.mivorio.dev746621.app1059582.Audio617193.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // The STATUS extra tells receivers why, for example STALE, NOT_FOUND or
                    // ERROR_LOADING as set inside loadPlaylistFile.
                    notLoadedIntent.putExtra("com.mivorio.dev746621.app1059582.PlaylistManager.extra.STATUS", this.status.name());
                    notLoadedIntent.putExtra("com.mivorio.dev746621.app1059582.PlaylistManager.extra.FILENAME", fileName);

                    this.broadcastManager.sendBroadcast(notLoadedIntent);      // Broadcast the Intent.
                }
            }
            else if ("com.mivorio.dev746621.app1059582.Audio617193.PlaylistManager.action.EXPAND".equals(action)) {
                // Expansion needs a playlist already in currentPlaylist; the intent supplies
                // resource IDs for four string arrays that feed the expander.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist;
                int filesResId;
                Playlist newPlaylist = null;

                String[] files = null;
                String[] titles = null;
                String[] descriptions = null;
                String[] trackTypes = null;

                String fileName = null;
                boolean saveAfterExpanding = false;

                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    // A missing resource ID extra defaults to 0, which is not a valid Android
                    // resource ID, so getStringArray would throw Resources.NotFoundException for
                    // it.
                    filesResId = intent.getIntExtra("com.mivorio.dev746621.app1059582.PlaylistManager.extra.FILES_RES_ID", 0);
                    String playlistID = playlist.id;
                    int titlesResId = intent.getIntExtra("com.mivorio.dev746621.app1059582.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.mivorio.dev746621.app1059582.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.mivorio.dev746621.app1059582.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    fileName = intent.getStringExtra("com.mivorio.dev746621.app1059582.PlaylistManager.extra.FILENAME");

                    // A null file name also passes this test, so saving can still be requested;
                    // savePlaylist then reports ERROR_SAVING because the name is null.
                    if (!"".equals(fileName)) {
                        saveAfterExpanding = intent.getBooleanExtra("com.mivorio.dev746621.app1059582.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }

                    // Only a CANCEL already received by this instance stops expansion here, before
                    // any resources are read.
                    if (this.cancelled) {
                        // Some other process has requested that we stop what we are doing and *not* broadcast a success status
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else if (playlist == null) {
                    }
                    else {
                        Resources resources = this.getResources();

                        if (resources == null) {
                        }
                        else {
                            // The new expander replaces any earlier one in the field, so onDestroy
                            // and a later CANCEL act on this expansion.
                            this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);

                            if (this.expander == null) {
                            }
                            else {
                                // The expander gets the current playlist's id and title when it is
                                // constructed, and its author, image URL, category and source
                                // here, before expand and build run.
                                files = resources.getStringArray(filesResId);
                                titles = resources.getStringArray(titlesResId);
                                descriptions = resources.getStringArray(descriptionsResId);
                                trackTypes = resources.getStringArray(trackTypesResId);
                                expander.author = playlist.author;
                                expander.imageUrl = playlist.imageUrl;
                                expander.category = playlist.category;
                                expander.source = playlist.source;

                                newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancel that reached the expander during expand discards newPlaylist, so
                    // currentPlaylist keeps the unexpanded playlist.
                    if (this.expander != null && this.expander.isCancelled()) {
                        // Some other process has requested that we stop what we are doing and *not* broadcast a success status
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                        return;
                    }

                    if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService.playlistExpanded receives the playlist that was current
                        // before expansion; currentPlaylist is switched to newPlaylist only below.
                        AudioService.playlistExpanded(playlist);

                        if (newPlaylist != null) {
                            // Successfully expanded the playlist, so broadcast that fact to announce that it's available.
                            final Intent expandedIntent = new Intent();
                            expandedIntent.setAction("com.mivorio.dev746621.app1059582.Audio617193.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Update the playlist instance that is private to this class.
                            currentPlaylist = newPlaylist;
                            // Then pass the Playlist ID back through the broadcast.
                            expandedIntent.putExtra("com.mivorio.dev746621.app1059582.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                            this.broadcastManager.sendBroadcast(expandedIntent);      // Broadcast the Intent.
                        }

                        // Saving runs after the EXPANDED broadcast, so receivers may see
                        // PLAYLIST_EXPANDED followed by PLAYLIST_SAVED or ERROR, and savePlaylist
                        // moves the status from EXPANDED to SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(newPlaylist, fileName);
                        }
                    }
                    else {
                        // Reached when no expanded playlist was built, for example when
                        // getResources returned null.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                }
                else {
                    // With no current playlist there is nothing to expand, so the ERROR broadcast
                    // carries neither a file name nor a playlist ID.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ("com.mivorio.dev746621.app1059582.Audio617193.PlaylistManager.action.SAVE".equals(action)) {
                // SAVE writes whatever currentPlaylist holds, which may come from an earlier LOAD
                // or EXPAND or from setCurrentPlaylist.
                setStatus(PlaylistStatus.SAVING);
                final String fileName = intent.getStringExtra("com.mivorio.dev746621.app1059582.PlaylistManager.extra.FILENAME");

                savePlaylist(currentPlaylist, fileName);
            }
            else if ("com.mivorio.dev746621.app1059582.Audio617193.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Reads the file through a new loader kept in the loader field, where CANCEL and onDestroy can
     * reach it, and returns the playlist or null. Null comes back on cancel, on a failed read, on
     * a file older than maxAge, and on a missing or unreadable file; each of these except cancel
     * first sets a status that the caller puts in its broadcast.
     */
    private Playlist loadPlaylistFile(String file, long maxAge) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();

        if (loader == null) {
            return null;
        }

        playlist = null;
        try {
            // now is taken before the read, so time spent reading does not count toward the file's
            // age.
            final long now = System.currentTimeMillis();

            // A failed read can show up either through hasFailed or as an exception caught below.
            loader.read(this, file);

            // Give up if loading was cancelled or failed
            if (loader.hasFailed()) {
                // A failed read sets ERROR_LOADING here; a cancelled read leaves the status at
                // LOADING, and onHandleIntent then reports it as CANCELLED_LOADING.
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
            if (loader.isCancelled() || loader.hasFailed()) {
                return null;
            }
            else {
                // Worked example: with a maxAge of one day (86,400,000 ms), a file stamped
                // 90,000,000 ms before now is STALE, and a timestamp later than now gives a
                // negative age that is also STALE. A maxAge of 0 or less skips the check.
                final long age = now - loader.timestamp;

                if (maxAge > 0 && (age < 0 || age > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
            }

            // createPlaylist runs only after the read succeeded and passed the age check.
            playlist = loader.createPlaylist(this);

            setStatus(PlaylistStatus.FRESH);

            // AudioService is notified before onHandleIntent checks for cancellation, so a cancel
            // arriving after this point still leaves AudioService notified.
            AudioService.playlistLoaded(playlist);
        }
        catch (FileNotFoundException fnfe) {
            // FileNotFoundException is a subclass of IOException, so catching it first is what
            // picks NOT_FOUND over ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException ioe) {
            setStatus(PlaylistStatus.ERROR_LOADING);
            ioe.printStackTrace();
        }

        return playlist;
    }

    /**
     * Writes the playlist to fileName through a PlaylistLoader built from it and broadcasts
     * PLAYLIST_SAVED; a null playlist, a null or empty name, or a write that throws gives
     * ERROR_SAVING and an ERROR broadcast instead.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }

        // Set again because this method is also reached from EXPAND, where the status is EXPANDED
        // at this point.
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);

        if (loader == null) {
            return;
        }

        try {
            loader.write(this, fileName);

            setStatus(PlaylistStatus.SAVED);
            // Successfully saved the playlist, so broadcast that fact.
            final Intent savedIntent = new Intent();
            savedIntent.setAction("com.mivorio.dev746621.app1059582.Audio617193.PlaylistManager.broadcast.PLAYLIST_SAVED");
            savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            savedIntent.putExtra("com.mivorio.dev746621.app1059582.PlaylistManager.extra.FILENAME", fileName);
            this.broadcastManager.sendBroadcast(savedIntent);      // Broadcast the Intent.
        }
        catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * Keeps the status in the field for this instance and in private preferences for readStatus.
     * commit writes synchronously on the worker thread, so a readStatus call made after this
     * returns sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        final SharedPreferences preferences = this.getSharedPreferences(
            "com.mivorio.dev746621.app1059582.Audio617193.PlaylistManager",
            Context.MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored. valueOf throws IllegalArgumentException if
     * the stored name matches no PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        String statusName = PlaylistStatus.UNKNOWN.name();
        final SharedPreferences preferences = contextWrapper.getSharedPreferences(
            "com.mivorio.dev746621.app1059582.Audio617193.PlaylistManager",
            Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            statusName = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
        }
        return PlaylistStatus.valueOf(statusName);
    }

    /**
     * The status comes from the field, so callers set it before calling; a null file name or
     * playlist ID is left out of the extras rather than sent.
     */
    private void broadcastError(String fileName, String playlistID) {
        final Intent errorIntent = new Intent();
        errorIntent.setAction("com.mivorio.dev746621.app1059582.Audio617193.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);

        errorIntent.putExtra("com.mivorio.dev746621.app1059582.PlaylistManager.extra.STATUS", this.status.name());

        if (fileName != null) {
            errorIntent.putExtra("com.mivorio.dev746621.app1059582.PlaylistManager.extra.FILENAME", fileName);
        }

        if (playlistID != null) {
            errorIntent.putExtra("com.mivorio.dev746621.app1059582.PlaylistManager.extra.PLAYLIST_ID", playlistID);
        }

        this.broadcastManager.sendBroadcast(errorIntent);      // Broadcast the Intent.
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            // CANCEL is handled here because onStartCommand runs on the main thread while
            // onHandleIntent may be busy on the worker thread with an earlier intent; queued
            // there, CANCEL would run only after that work ended.
            if ("com.mivorio.dev746621.app1059582.Audio617193.PlaylistManager.action.CANCEL".equals(action)) {
                this.cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // Stop the service.
                stopSelf();
            }
        }

        // The CANCEL intent is still passed to IntentService, which queues it for onHandleIntent,
        // where the CANCEL branch does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Static so the playlist survives between service instances, since an IntentService stops
     * itself once its queue is empty; EXPAND and SAVE depend on it.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and touch these fields
     * while onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Never cleared once CANCEL sets it, so LOAD and EXPAND intents handled later by this instance
     * report a cancelled or error status instead of success.
     */
    private volatile boolean cancelled;
    /**
     * Starts as UNKNOWN; broadcastError and the PLAYLIST_NOT_LOADED broadcast send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * These helpers read the stored status rather than the field, so they work without a service
     * instance; a status left as EXPANDING by a stopped service stays until the next setStatus.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading here and as saving in isSavingOrExpanding.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /** Prefix shared by this service's action names. */
    public static String getActionPrefix() {
        // The action strings for this service's intents and broadcasts begin with this prefix; the
        // extra keys use a different one.
        return "com.mivorio.dev746621.app1059582.Audio617193.PlaylistManager.";
    }
}
