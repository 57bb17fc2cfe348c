/*
 * Runs playlist load, expand and save requests one at a time on a worker thread, and reports each
 * outcome through local broadcasts. The playlist in use lives in a static field that outlives any
 * one service instance. LOAD sets it, EXPAND reads it and replaces it with the expanded result,
 * and SAVE writes it to a file, so EXPAND and SAVE depend on an earlier LOAD or
 * setCurrentPlaylist. Progress is stored in shared preferences, so other components can poll it
 * through the static query helpers. Cancel requests are handled on arrival in onStartCommand,
 * which marks the active loader or expander that the worker thread is using.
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

public class Audio617190_PlaylistManager extends IntentService {
    /**
     * Set by CANCEL and not cleared on this instance. From then on, a LOAD it handles ends as
     * CANCELLED_LOADING and an EXPAND ends as CANCELLED_EXPANDING.
     */
    private volatile boolean cancelled;

    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
     * them on the main thread. Load and save both reuse the loader field.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * In-memory copy of the persisted status. The broadcasts copy its name into their STATUS
     * extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;

    private static Playlist currentPlaylist;

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist. An intent without the extra
     * gets a one-day limit instead.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(
            getActionPrefix()+"action.LOAD",
            null,
            context,
            Audio617190_PlaylistManager.class
        );
        intent.putExtra(
            "com.mivorio.dev746621.app1059582.PlaylistManager.extra.FILENAME",
            filename
        );
        intent.putExtra(
        	"com.mivorio.dev746621.app1059582.PlaylistManager.extra.MAX_AGE_MILLISECS",
            (long)(0)
        );
        return intent;
    }

    /**
     * Returns null when the playlist is stale, missing, failed or cancelled, and the status left
     * behind says which. Age is measured from a time taken before the read: with a one-day limit
     * (86,400,000 ms), a file stamped two days earlier gives an age of 172,800,000 and is STALE. A
     * timestamp in the future (age < 0) is stale too.
     */
    private Playlist loadPlaylist(final String filename, final long maxLifetimeMillis) {
        Playlist playlist = null;
        
        loader = new Playlist.PlaylistLoader();
        if(loader != null) {
	        try {
	        	final long now = System.currentTimeMillis();
	        	loader.read(this, filename);
	            // Only the status is set here. The caller's null path then broadcasts
	            // PLAYLIST_NOT_LOADED with this status.
	            if (loader.hasFailed()) {
	            	setStatus(PlaylistStatus.ERROR_LOADING);
	            }
	            if (!loader.isCancelled() && !loader.hasFailed()) {
	            	// A saved playlist older than the allowed age is treated as stale.
	            	final long age = now - loader.timestamp;
	            	if(maxLifetimeMillis > 0 && (age < 0 || age > maxLifetimeMillis) ) {
	            		setStatus(PlaylistStatus.STALE);
	            		return playlist;
	            	}
	            	
	            	playlist = loader.createPlaylist(this);
	            	
	                setStatus(PlaylistStatus.FRESH);
	        		// AudioService hears of the new playlist before the caller broadcasts
	        		// PLAYLIST_LOADED.
	        		AudioService.playlistLoaded(playlist);
	            }
	        } catch (final FileNotFoundException e) {
	            setStatus(PlaylistStatus.NOT_FOUND);
	        } catch (final IOException ex) {
				ex.printStackTrace();
	            setStatus(PlaylistStatus.ERROR_LOADING);
	        }
        }
        return playlist;
    }
    
    /**
     * A missing key gives UNKNOWN. A stored string that is no constant name makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus getStatus(final ContextWrapper context) {
		final SharedPreferences sp = context.getSharedPreferences(getStatusPrefsFilename(), Context.MODE_PRIVATE);
		return (sp!=null && sp.contains("STATUS"))
			? PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()))
			: PlaylistStatus.UNKNOWN;
    }
    
    public static String getActionPrefix() {
    	return "com.mivorio.dev746621.app1059582.Audio617190.PlaylistManager"+".";
    }
    
    /**
     * Drops the trailing dot that getActionPrefix appends.
     */
    private static String getStatusPrefsFilename() {
        return getActionPrefix().substring(0, getActionPrefix().length()-1);
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        Audio617190_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Null or empty input is reported as ERROR_SAVING with an error broadcast, whose filename
     * extra is left out when null. Success ends in a PLAYLIST_SAVED broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if(playlist == null || filename==null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

    	// Replacing the shared loader means a CANCEL now targets this save, while onDestroy leaves
    	// it alone during SAVING.
    	loader = new Playlist.PlaylistLoader(playlist);
    	if(loader==null) {
    		return;
    	}

        try {
            loader.write(this, filename);
            setStatus(PlaylistStatus.SAVED);

            final Intent intent = new Intent();
            intent.setAction(getActionPrefix()+"broadcast.PLAYLIST_SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.mivorio.dev746621.app1059582.PlaylistManager.extra.FILENAME", filename);
            broadcastManager.sendBroadcast(intent);
        } catch (final IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    // The status is persisted so other components can query it while the service runs.
    private void setStatus(final PlaylistStatus status) {
        // commit writes synchronously, so getStatus sees the new value as soon as this returns.
        this.status = status;
        final SharedPreferences sp = getSharedPreferences(getStatusPrefsFilename(), Context.MODE_PRIVATE);
        if (sp != null) {
            final SharedPreferences.Editor ed = sp.edit();
            if (ed != null) {
                ed.putString("STATUS", status.name());
                ed.commit();
            }
        }
    }

    /**
     * STATUS comes from the field, and every caller sets it just before calling this.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(getActionPrefix()+"broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev746621.app1059582.PlaylistManager.extra.STATUS", status.name());
        if(filename!=null) {
            intent.putExtra("com.mivorio.dev746621.app1059582.PlaylistManager.extra.FILENAME", filename);
        }
        if(playlistId!=null) {
            intent.putExtra("com.mivorio.dev746621.app1059582.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return Audio617190_PlaylistManager.currentPlaylist;
    }

    /**
     * These helpers read the persisted status, so they work from any component without a service
     * instance.
     */
    static boolean isExpanding(final ContextWrapper c) {
    	return Audio617190_PlaylistManager.getStatus(c) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper c) {
    	final PlaylistStatus s = Audio617190_PlaylistManager.getStatus(c);
    	return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper c) {
    	final PlaylistStatus s = Audio617190_PlaylistManager.getStatus(c);
    	return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
    }

    public Audio617190_PlaylistManager() {
        super("Audio617190_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
		// Only a pending or running load gets marked cancelled; a save in progress is left to
		// finish.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if(expander!=null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if(intent==null) {
            return;
        }
        final String action = intent.getAction();

        if ((getActionPrefix()+"action.LOAD").equals(action)) {
            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(
                "com.mivorio.dev746621.app1059582.PlaylistManager.extra.FILENAME"
            );
            // The one-day default applies only when the extra is absent. createLoadIntent always
            // sends 0.
            final long maxAge = intent.getLongExtra(
            		"com.mivorio.dev746621.app1059582.PlaylistManager.extra.MAX_AGE_MILLISECS",
                DateUtils.DAY_IN_MILLIS
            );
            if(filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            final Playlist playlist = loadPlaylist(filename, maxAge);

            // A cancel that arrived during the load wins over its result, including a playlist
            // that was already built.
            if(cancelled || (loader!=null && loader.isCancelled()) || (expander!=null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            // The STATUS extra carries the reason, such as STALE, NOT_FOUND or ERROR_LOADING.
            if(playlist == null) {
                final Intent broadcast = new Intent();
                broadcast.setAction(getActionPrefix()+"broadcast.PLAYLIST_NOT_LOADED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("com.mivorio.dev746621.app1059582.PlaylistManager.extra.STATUS", status.name());
                broadcast.putExtra("com.mivorio.dev746621.app1059582.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(broadcast);
                return;
            }

            if (playlist != null) {
                final Intent broadcast = new Intent();
                broadcast.setAction(getActionPrefix()+"broadcast.PLAYLIST_LOADED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // The field is set before sending, so receivers can fetch the playlist through
                // getCurrentPlaylist.
                Audio617190_PlaylistManager.currentPlaylist = playlist;
                broadcast.putExtra("com.mivorio.dev746621.app1059582.PlaylistManager.extra.FILENAME", filename);
                broadcast.putExtra("com.mivorio.dev746621.app1059582.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                broadcastManager.sendBroadcast(broadcast);
            }
            return;
        } else if ((getActionPrefix()+"action.EXPAND").equals(action)) {

            setStatus(PlaylistStatus.EXPANDING);

            // Needs a playlist from an earlier LOAD or setCurrentPlaylist; otherwise the request
            // ends as ERROR_EXPANDING.
            final Playlist folderPlaylist = Audio617190_PlaylistManager.currentPlaylist;

            if(folderPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            final String playlistId = folderPlaylist.id;
            // Missing ids default to 0. getStringArray throws Resources.NotFoundException for an
            // id that does not exist, and nothing here catches it.
            final int filesResId = intent.getIntExtra("com.mivorio.dev746621.app1059582.PlaylistManager.extra.FILES_RES_ID", 0);
            final int titlesResId = intent.getIntExtra("com.mivorio.dev746621.app1059582.PlaylistManager.extra.TITLES_RES_ID", 0);
            final int descriptionsResId = intent.getIntExtra("com.mivorio.dev746621.app1059582.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            final int trackTypesResId = intent.getIntExtra("com.mivorio.dev746621.app1059582.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            final String filename = intent.getStringExtra("com.mivorio.dev746621.app1059582.PlaylistManager.extra.FILENAME");
            // A null filename with the flag set still passes this check, and savePlaylist then
            // reports ERROR_SAVING.
            final boolean saveAfterExpansion = !"".equals(filename) &&
                intent.getBooleanExtra("com.mivorio.dev746621.app1059582.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

            Playlist expandedPlaylist = null;
            
            
            if(cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, folderPlaylist.id);
                return;
            } else {
                if (folderPlaylist != null) {
                	final Resources res = getResources();
                	if(res != null) {
		                this.expander = new Playlist.PlaylistExpander(
		                    folderPlaylist.id,
		                    folderPlaylist.title
		                );
		                if(this.expander != null) {
		                	final String files[] = res.getStringArray(filesResId);
		                	final String titles[] = res.getStringArray(titlesResId);
		                	final String descriptions[] = res.getStringArray(descriptionsResId);
		                	final String trackTypes[] = res.getStringArray(trackTypesResId);
		                	this.expander.author = folderPlaylist.author;
		                	this.expander.imageUrl = folderPlaylist.imageUrl;
		                	this.expander.description = folderPlaylist.description;
		                	
		                	this.expander.category = folderPlaylist.category;
	                	
		                	// The four arrays are passed as parallel lists to the expander, and
		                	// build produces the resulting playlist.
		                	expandedPlaylist = this.expander.expand(files, titles, descriptions, trackTypes).build();
		                }
                	}
                }
            }

            // Checks again after expansion, since a CANCEL may have reached the expander while it
            // was running.
            if(expander!=null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            if(expandedPlaylist==null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            setStatus(PlaylistStatus.EXPANDED);

            // AudioService gets the pre-expansion playlist, before the field is replaced below.
            AudioService.playlistExpanded(folderPlaylist);
            
            if (expandedPlaylist != null) {
                final Intent broadcast = new Intent();
                broadcast.setAction(getActionPrefix()+"broadcast.PLAYLIST_EXPANDED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // From here, a later SAVE writes the expanded playlist rather than the folder one.
                Audio617190_PlaylistManager.currentPlaylist = expandedPlaylist;
                broadcast.putExtra("com.mivorio.dev746621.app1059582.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                broadcastManager.sendBroadcast(broadcast);
            }

            if(saveAfterExpansion) {
                savePlaylist(expandedPlaylist, filename);
            }
        } else if ((getActionPrefix()+"action.SAVE").equals(action)) {
            // savePlaylist sets SAVING again, or ERROR_SAVING when the filename is missing.
            setStatus(PlaylistStatus.SAVING);

            savePlaylist(Audio617190_PlaylistManager.currentPlaylist,
                intent.getStringExtra("com.mivorio.dev746621.app1059582.PlaylistManager.extra.FILENAME")
            );
        } else if ((getActionPrefix()+"action.CANCEL").equals(action)) {
            // Cancellation is handled in onStartCommand.
     	}
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Runs on the main thread as each intent arrives, ahead of the worker queue, so a CANCEL
        // takes effect while earlier requests are still running. The intent is still passed on to
        // super, which queues it; onHandleIntent then does nothing with CANCEL.
        if(intent != null) {
            final String action = intent.getAction();
            if((getActionPrefix()+"action.CANCEL").equals(action)) {
                cancelled = true;
                if (loader != null) {
                	loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if(expander!=null) {
                    expander.cancel();
                }
                this.stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
