/*
 * Runs playlist loading, expansion and saving as an IntentService, so each request is handled on
 * one worker thread, one after another. Results go out as local broadcasts, and a status is
 * written to private shared preferences so the static helpers can report progress without a
 * service instance. The current playlist is held in a static field: load fills it, expand reads
 * and replaces it, and save writes it out. A cancel request is caught in onStartCommand on the
 * main thread and sets volatile flags that the worker checks after loading or expanding.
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

public class Audio617194_PlaylistManager extends IntentService {

    // Prefix of the intent actions and broadcasts of this service
    private static String ACTION_PREFIX = "com.mivorio.dev746621.app1059582.Audio617194.PlaylistManager.";

    // Prefix of the intent extras (differs from the action prefix)
    private static final String EXTRA_PREFIX = "com.mivorio.dev746621.app1059582.PlaylistManager.";

    /**
     * One key in this file holds the last status name, and readStatus reads it back.
     */
    private static final String SHARED_PREFERENCES_NAME  =
            "com.mivorio.dev746621.app1059582.Audio617194.PlaylistManager";
    private static final String SHARED_PREFERENCE_STATUS = "STATUS";

    /**
     * LOAD, EXPAND and SAVE are handled in onHandleIntent, while CANCEL takes effect in
     * onStartCommand.
     */
    private static final String ACTION_CANCEL =
            ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_EXPAND =
            ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_LOAD   =
            ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE   =
            ACTION_PREFIX + "action.SAVE";

    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this app's process get
     * them.
     */
    private static final String BROADCAST_ERROR             =
            ACTION_PREFIX + "broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_LOADED   =
            ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED   =
            ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED    =
            ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    /**
     * These resource-id extras are package-visible, unlike the filename and flag extras, so other
     * classes in the package can reference them.
     */
    static final String EXTRA_DESCRIPTIONS_RES_ID            =
            EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILENAME               =
            EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID           =
            EXTRA_PREFIX + "extra.FILES_RES_ID";
    /**
     * Read as a long. When the extra is absent, the default is one day, and a value of zero or
     * less turns off the staleness check.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS      =
            EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID            =
            EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING   =
            EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS                 =
            EXTRA_PREFIX + "extra.STATUS";
    static final String EXTRA_TITLES_RES_ID                  =
            EXTRA_PREFIX + "extra.TITLES_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID             =
            EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

    /**
     * This field is static, so it outlives each service instance. It is shared with
     * setLoadedPlaylist and getLoadedPlaylist, and is the input to EXPAND and SAVE.
     */
    private static Playlist loadedPlaylist;

    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onStartCommand writes it on the main thread while onHandleIntent reads it
     * on the worker thread. Nothing in this class sets it back to false.
     */
    private volatile boolean cancelled;

    /**
     * Mirrors the persisted status. broadcastError and the not-loaded broadcast read this field
     * rather than preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Each load or save creates a new loader and each expand a new expander, and they are stored
     * here so that onStartCommand and onDestroy can cancel them from another thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /*****************
     * Static methods
     *****************/

    static Intent createLoadIntent(Context context, String filename) {
        // Builds an explicit intent for this service and sets a max age of 0, which loads the file
        // no matter how old it is.
        Intent i = new Intent(ACTION_LOAD, null, context,
                Audio617194_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    /**
     * Gives UNKNOWN when the key was never written. Enum valueOf throws IllegalArgumentException
     * if the stored name matches no PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
                SHARED_PREFERENCES_NAME, MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(SHARED_PREFERENCE_STATUS)) {
            String statusName = prefs.getString(SHARED_PREFERENCE_STATUS,
                    PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Lets other code supply the playlist that a later EXPAND or SAVE works on, without a LOAD.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /*****************
     * Instance methods
     *****************/

    public Audio617194_PlaylistManager() {
        super("Audio617194_PlaylistManager");
    }

    @SuppressWarnings("ResultOfMethodCallIgnored")
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, writes nothing. The status becomes
        // ERROR_SAVING and an error broadcast is sent, with the filename extra left out only when
        // it is null.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Stored in the shared field, but onDestroy does not cancel a loader while the status is
        // SAVING, so a save in progress runs to the end.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) return;

        // Save the playlist
        try {
            loader.write(this, filename);

            // The status is set before the broadcast, so a receiver that calls readStatus sees
            // SAVED.
            setStatus(PlaylistStatus.SAVED);

            // Notify GUI
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcastIntent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit() writes synchronously, so once this returns, readStatus in any component already
     * sees the new value. It runs on the worker thread, so the blocking write does not stall the
     * UI.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // Persist status in shared preferences
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFERENCES_NAME,
                MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(SHARED_PREFERENCE_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra is the current status name, so callers must set the status first. For
     * example, LOAD with an empty filename sets ERROR_LOADING, and the broadcast carries STATUS
     * "ERROR_LOADING" plus FILENAME "", since only null filenames are left out.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * These helpers read the persisted status, not the field, so they work from activities without
     * binding to the service.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING);
    }

    /**********************
     * Life cycle callbacks
     **********************/

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast path uses this manager, which the framework sets up here before any
        // intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel loading and/or expanding (if any)
        if (status != PlaylistStatus.SAVING && loader != null &&
                (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @SuppressWarnings("ResultOfMethodCallIgnored")
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        Intent broadcastIntent;
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // LOADING is persisted before the filename is validated, so isLoadingOrExpanding is
            // true from the start of the request.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    DateUtils.DAY_IN_MILLIS);

            // Both null and "" fail at once with ERROR_LOADING, before any file access.
            if ((filename == null) || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            // Load the playlist from file, ...
            Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

            // ... then notify UI thread (if the process was not cancelled).
            if (cancelled ||
                    (loader != null && loader.isCancelled()) ||
                    (expander != null && expander.isCancelled())) {
                // Checked before the null test, because a cancelled load also returns null. This
                // order reports it as CANCELLED_LOADING, not PLAYLIST_NOT_LOADED.
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            // loadPlaylist has already set the reason (STALE, NOT_FOUND or ERROR_LOADING), and the
            // STATUS extra passes it on so receivers can tell an old file from a missing one.
            if (playlist == null) {
                broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
                return;
            }

            // At this point the status is FRESH. This broadcast carries the filename and playlist
            // id but no STATUS extra.
            if (playlist != null) {
                broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                // Keep the loaded playlist
                loadedPlaylist = playlist;

                // Notify UI thread
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(broadcastIntent);
            }

        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            // The playlist to expand (should already be in memory)
            Playlist oldPlaylist = loadedPlaylist;
            // EXPAND needs a playlist already in the static field, from a prior LOAD or from
            // setLoadedPlaylist. Without one it ends with ERROR_EXPANDING and no ids.
            if (oldPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String oldPlaylistId = (oldPlaylist != null) ? oldPlaylist.id :
                    null;

            // Other parameters
            int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            // An absent extra gives 0, which is not a valid resource id, so getStringArray below
            // would throw Resources.NotFoundException. All four must name string arrays.
            int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descrsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypeResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
                    0);

            // If a filename for saving the expanded playlist is provided, and
            // this variable is set to true, then the expanded playlist will be
            // saved to that file.
            String expandedFilename =
                    intent.getStringExtra(EXTRA_FILENAME);
            // A missing filename extra is null, and "".equals(null) is false. So with the save
            // flag set, save is true and savePlaylist later ends in ERROR_SAVING, while an empty
            // filename turns saving off.
            boolean save = (!"".equals(expandedFilename)) &&
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            // Creates a new (expanded) playlist
            Playlist playlist = null;
            // A cancel that arrived before this point stops the expansion before any resources are
            // read.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, oldPlaylist != null ? oldPlaylist.id : null);
                return;
            } else if (oldPlaylist != null) {
                Resources res = getResources();
                if (res != null) {
                    // Create the expander
                    expander = new Playlist.PlaylistExpander(oldPlaylist.id,
                            oldPlaylist.title);

                    // (Re-)set the expander properties to be the same as in the
                    // old playlist
                    if (expander != null) {
                        // The four arrays are passed to expand together, in the order files,
                        // titles, descriptions, track types.
                        String[] files = res.getStringArray(filesResID);
                        String[] titles = res.getStringArray(titlesResID);
                        String[] descrs = res.getStringArray(descrsResID);
                        String[] trackTypes =
                                res.getStringArray(trackTypeResID);
                        // The expander gets only id and title from its constructor, so the
                        // remaining metadata is copied over from the old playlist.
                        expander.description = oldPlaylist.description;
                        expander.author = oldPlaylist.author;
                        expander.imageUrl = oldPlaylist.imageUrl;
                        expander.copyright = oldPlaylist.copyright;
                        playlist = expander.expand(
                                files, titles, descrs, trackTypes).build();
                    } else {
                        playlist = null;
                    }
                }
            }

            // Notify UI thread
            if ((expander != null && expander.isCancelled())) {
                // Tested before the null check, so an expansion cut short reports
                // CANCELLED_EXPANDING rather than ERROR_EXPANDING.
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, oldPlaylistId);
                return;
            }

            if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);

                // AudioService receives the old playlist, and the static field is replaced only
                // after this call.
                AudioService.playlistExpanded(oldPlaylist);

                // Broadcast extras
                broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                // Keep the expanded playlist
                loadedPlaylist = playlist;

                // Notify UI thread
                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(broadcastIntent);

                // Saving runs after the expanded broadcast, so the persisted status moves on from
                // EXPANDED to SAVING and then SAVED or ERROR_SAVING.
                if (save) {
                    savePlaylist(playlist, expandedFilename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, oldPlaylistId);
            }

        } else if (ACTION_SAVE.equals(action)) {
            // Saves whatever is in the static field. If it is null, savePlaylist replaces this
            // status with ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            Playlist playlist = loadedPlaylist;
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand
        }
    }

    /**
     * Runs on the main thread as soon as an intent arrives, while onHandleIntent may still be busy
     * with an earlier request, so cancellation takes effect during a long load or expand.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Intents are handled one at a time in onHandleIntent, so the
        // canceling action is handled here, so it works even while the
        // service is busy expanding
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            // Flag for canceling (necessary for expansion)
            cancelled = true;

            // Cancel loading and/or expanding (if currently in progress)
            if (loader != null) {
                // The same cancellation as in onDestroy, except that here a loader is cancelled
                // even during a save.
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }

            // Asks the service to stop, which leads to onDestroy and its own cancellation checks.
            stopSelf();
        }
        // The CANCEL intent is still queued by the superclass and later reaches onHandleIntent,
        // where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Loads a playlist from the specified filename. Sets the status to
     * [PlaylistStatus.STALE] if the file is too old. Assumes this method is
     * called from a synchronous / blocking method - such as [IntentService].
     *
     * @param filename the filename of the playlist
     * @param maxAgeMillisecs the maximum age (in milliseconds) of a playlist
     * file; no limit if not positive
     * @return the playlist, or null if it can't be loaded, is too old, or the
     * operation is cancelled
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        // A new loader per call, published in the field before reading so that a cancel on the
        // main thread can reach it.
        loader = new Playlist.PlaylistLoader();
        if (loader == null) return null;
        try {
            // The current time is taken before the file is read, so the time spent reading does
            // not add to the file's age.
            long now = System.currentTimeMillis();
            loader.read(this, filename);

            // Cancelled or failed
            if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
            // A cancelled load returns without changing the status. onHandleIntent then sets
            // CANCELLED_LOADING after seeing the loader's cancelled state.
            if (loader.isCancelled() || loader.hasFailed()) return null;

            // The save timestamp comes from the file contents read by the loader, not from the
            // file's modification time.
            long savedAt = loader.timestamp;
            long age = now - savedAt;
            // A max age of zero or less disables the check. With a max age of 86,400,000 ms, a
            // file stamped 90,000,000 ms before now is stale. A timestamp later than now gives a
            // negative age, which is also treated as stale.
            if (maxAgeMillisecs > 0) {
                // Only if age is positive, but less than or equal to max
                // age will the playlist be considered as fresh
                boolean fresh = (age >= 0) && (age <= maxAgeMillisecs);

                if (!fresh) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
            }

            playlist = loader.createPlaylist(this);
            // FRESH is also set when the age check is turned off by a max age of zero or less.
            setStatus(PlaylistStatus.FRESH);

            // AudioService is told about the new playlist before onHandleIntent stores it in the
            // static field and broadcasts.
            AudioService.playlistLoaded(playlist);

        } catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so it has to be caught first to
            // get NOT_FOUND. The method then returns null.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }
}
