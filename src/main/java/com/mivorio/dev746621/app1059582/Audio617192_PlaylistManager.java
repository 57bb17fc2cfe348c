/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread and
 * reports each outcome through local broadcasts. Every status change goes through setStatus, which
 * also writes the status name to private preferences, so the static helpers can read it from other
 * components. The static currentPlaylist links the jobs: LOAD sets it, EXPAND reads and replaces
 * it, and SAVE writes it to a file. A CANCEL intent is caught in onStartCommand on the main
 * thread, so it can flag the running loader or expander while the worker is busy.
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

public class Audio617192_PlaylistManager extends IntentService
{
  /**
   * Static, so it is shared by every job and instance and keeps a playlist from an earlier LOAD
   * for later EXPAND and SAVE jobs.
   */
  private static Playlist currentPlaylist;
  private LocalBroadcastManager broadcaster;
  /**
   * Set only by CANCEL and never cleared, so every later LOAD or EXPAND handled by this instance
   * ends as cancelled.
   */
  private volatile boolean cancelled;
  /**
   * Volatile because the main thread reads these in onStartCommand and onDestroy while the worker
   * thread replaces them.
   */
  private volatile Playlist.PlaylistExpander expander;
  private volatile Playlist.PlaylistLoader loader;
  /**
   * broadcastError and the not-loaded broadcast read this field, so setStatus must run before
   * either.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Audio617192_PlaylistManager()
  {
    super("Audio617192_PlaylistManager");
  }

  /**
   * A maximum age of 0 makes loadPlaylist accept a saved playlist of any age, so the one-day
   * default in onHandleIntent never applies to these intents.
   */
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent("com.mivorio.dev746621.app1059582.Audio617192.PlaylistManager.action.LOAD", null, context, Audio617192_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev746621.app1059582.PlaylistManager.extra.FILENAME", filename);
    intent.putExtra("com.mivorio.dev746621.app1059582.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  /**
   * Returns the saved playlist, or null with the reason left in the status; a cancelled read
   * returns null without changing the status, so the caller can report the cancellation.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis)
  {
    this.loader = new Playlist.PlaylistLoader();
    if (this.loader == null)
      return null;
    try
    {
      // The clock is read before the file, so time spent reading does not count toward the age.
      long now = System.currentTimeMillis();
      this.loader.read(this, filename);
      if (this.loader.hasFailed())
        setStatus(PlaylistStatus.ERROR_LOADING);
      if ((this.loader.isCancelled()) || (this.loader.hasFailed()))
        return null;
      // With the one-day default of 86,400,000 ms, a playlist stamped two days ago gives an age of
      // 172,800,000, which is over the limit, so it is STALE; a future timestamp gives a negative
      // age and is STALE too.
      long age = now - this.loader.timestamp;
      // A non-positive maximum age accepts any saved playlist
      if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
      {
        setStatus(PlaylistStatus.STALE);
        return null;
      }
      // AudioService is told about a fresh playlist before the caller publishes it as
      // currentPlaylist.
      Playlist playlist = this.loader.createPlaylist(this);
      setStatus(PlaylistStatus.FRESH);
      AudioService.playlistLoaded(playlist);
      return playlist;
    }
    catch (FileNotFoundException notFound)
    {
      // FileNotFoundException is a subclass of IOException, so this catch must stay first to
      // report NOT_FOUND rather than ERROR_LOADING.
      setStatus(PlaylistStatus.NOT_FOUND);
    }
    catch (IOException ioException)
    {
      ioException.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }
    return null;
  }

  /**
   * Gives UNKNOWN when nothing is stored yet; because the value lives in preferences, it works
   * from any context even when the service is not running.
   */
  static PlaylistStatus readStatus(ContextWrapper contextWrapper)
  {
    PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences = contextWrapper.getSharedPreferences("com.mivorio.dev746621.app1059582.Audio617192.PlaylistManager", Context.MODE_PRIVATE);
    // A stored string that matches no constant makes valueOf throw IllegalArgumentException.
    if ((preferences != null) && (preferences.contains("STATUS")))
      playlistStatus = PlaylistStatus.valueOf(preferences.getString("STATUS", playlistStatus.name()));
    return playlistStatus;
  }

  public static String getActionPrefix()
  {
    return "com.mivorio.dev746621.app1059582.Audio617192.PlaylistManager.";
  }

  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  /**
   * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING and an
   * error broadcast; only a completed write sends PLAYLIST_SAVED.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    if ((playlist != null) && (filename != null) && (!"".equals(filename)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.loader = new Playlist.PlaylistLoader(playlist);
      if (this.loader == null)
        return;
      try
      {
        this.loader.write(this, filename);
        setStatus(PlaylistStatus.SAVED);
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev746621.app1059582.Audio617192.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev746621.app1059582.PlaylistManager.extra.FILENAME", filename);
        this.broadcaster.sendBroadcast(intent);
        // Returning here keeps a successful save from reaching the error lines after the block.
        return;
      }
      catch (IOException ioException)
      {
        ioException.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * commit writes synchronously, so readStatus elsewhere sees the new value as soon as this
   * returns.
   */
  private void setStatus(PlaylistStatus playlistStatus)
  {
    this.status = playlistStatus;
    SharedPreferences preferences = getSharedPreferences("com.mivorio.dev746621.app1059582.Audio617192.PlaylistManager", Context.MODE_PRIVATE);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor == null)
        return;
      editor.putString("STATUS", playlistStatus.name());
      editor.commit();
    }
  }

  private void broadcastError(String filename, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("com.mivorio.dev746621.app1059582.Audio617192.PlaylistManager.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.mivorio.dev746621.app1059582.PlaylistManager.extra.STATUS", this.status.name());
    if (filename != null)
      intent.putExtra("com.mivorio.dev746621.app1059582.PlaylistManager.extra.FILENAME", filename);
    if (playlistId != null)
      intent.putExtra("com.mivorio.dev746621.app1059582.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    this.broadcaster.sendBroadcast(intent);
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  static boolean isExpanding(ContextWrapper contextWrapper)
  {
    return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus playlistStatus = readStatus(contextWrapper);
    return (playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus playlistStatus = readStatus(contextWrapper);
    return (playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    this.broadcaster = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // A running load is cancelled unless the status is SAVING, which leaves a save in progress
    // alone; a pending or running expansion is always cancelled.
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isPending()) || (this.loader.isRunning())))
      this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning())))
      this.expander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent == null)
      return;
    String action = intent.getAction();
    if ("com.mivorio.dev746621.app1059582.Audio617192.PlaylistManager.action.LOAD".equals(action))
    {
      setStatus(PlaylistStatus.LOADING);
      String filename = intent.getStringExtra("com.mivorio.dev746621.app1059582.PlaylistManager.extra.FILENAME");
      // One day. It applies only when the extra is absent.
      long maxAgeMillis = intent.getLongExtra("com.mivorio.dev746621.app1059582.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
      if ((filename == null) || ("".equals(filename)))
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
        return;
      }
      Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
      // Cancellation from the flag, the loader, or an expander left from an earlier job outranks
      // the result, even a playlist that loaded fine.
      if ((this.cancelled == true) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
      {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(filename, null);
        return;
      }
      if (loadedPlaylist != null)
      {
        Intent loadedIntent = null;
        if (loadedPlaylist != null)
        {
          loadedIntent = new Intent();
          loadedIntent.setAction("com.mivorio.dev746621.app1059582.Audio617192.PlaylistManager.broadcast.PLAYLIST_LOADED");
          loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // The status stays FRESH from loadPlaylist, and currentPlaylist is replaced before the
          // broadcast goes out.
          currentPlaylist = loadedPlaylist;
          loadedIntent.putExtra("com.mivorio.dev746621.app1059582.PlaylistManager.extra.FILENAME", filename);
          loadedIntent.putExtra("com.mivorio.dev746621.app1059582.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
          this.broadcaster.sendBroadcast(loadedIntent);
        }
        return;
      }
      // Reached when loadPlaylist returned null without a cancellation; the STATUS extra tells
      // receivers whether the cause was STALE, NOT_FOUND or ERROR_LOADING.
      Intent notLoadedIntent = new Intent();
      notLoadedIntent.setAction("com.mivorio.dev746621.app1059582.Audio617192.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
      notLoadedIntent.putExtra("com.mivorio.dev746621.app1059582.PlaylistManager.extra.STATUS", this.status.name());
      notLoadedIntent.putExtra("com.mivorio.dev746621.app1059582.PlaylistManager.extra.FILENAME", filename);
      this.broadcaster.sendBroadcast(notLoadedIntent);
      return;
    }
    if ("com.mivorio.dev746621.app1059582.Audio617192.PlaylistManager.action.EXPAND".equals(action))
    {
      setStatus(PlaylistStatus.EXPANDING);
      Playlist originalPlaylist = currentPlaylist;
      // There is nothing to expand without a current playlist, so the job fails before reading any
      // extras.
      if (originalPlaylist == null)
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      // Kept before expanding so that cancel and error broadcasts name the original playlist.
      String playlistId = originalPlaylist.id;
      // A missing extra gives 0, which is not a resource id, so callers must supply all four ids
      // for getStringArray to succeed.
      int filesResId = intent.getIntExtra("com.mivorio.dev746621.app1059582.PlaylistManager.extra.FILES_RES_ID", 0);
      int titlesResId = intent.getIntExtra("com.mivorio.dev746621.app1059582.PlaylistManager.extra.TITLES_RES_ID", 0);
      int descriptionsResId = intent.getIntExtra("com.mivorio.dev746621.app1059582.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
      int trackTypesResId = intent.getIntExtra("com.mivorio.dev746621.app1059582.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
      String filename = intent.getStringExtra("com.mivorio.dev746621.app1059582.PlaylistManager.extra.FILENAME");
      boolean saveAfterExpanding = false;
      // A null filename passes the empty check, so a save can be requested without one;
      // savePlaylist then ends in ERROR_SAVING.
      if ((!"".equals(filename)) && (intent.getBooleanExtra("com.mivorio.dev746621.app1059582.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)))
        saveAfterExpanding = true;
      Playlist expandedPlaylist = null;
      if (this.cancelled == true)
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, originalPlaylist.id);
        return;
      }
      else
      {
        Resources resources = getResources();
        if (resources != null)
        {
          this.expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.title);
          if (this.expander != null)
          {
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] trackTypes = resources.getStringArray(trackTypesResId);
            Playlist.PlaylistExpander playlistExpander = this.expander;
            playlistExpander.folder = originalPlaylist.folder;
            playlistExpander.defaultArtist = originalPlaylist.defaultArtist;
            playlistExpander.defaultTrackType = originalPlaylist.defaultTrackType;
            playlistExpander.defaultAlbum = originalPlaylist.defaultAlbum;
            expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
          }
        }
      }
      // The expander may have been cancelled from the main thread while expand ran, and that
      // outranks a built result.
      if ((this.expander != null) && (this.expander.isCancelled()))
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlistId);
        return;
      }
      if (expandedPlaylist != null)
      {
        setStatus(PlaylistStatus.EXPANDED);
        // AudioService receives the original playlist; currentPlaylist switches to the expanded
        // one only afterwards.
        AudioService.playlistExpanded(originalPlaylist);
        if (expandedPlaylist != null)
        {
          Intent expandedIntent = new Intent();
          expandedIntent.setAction("com.mivorio.dev746621.app1059582.Audio617192.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
          expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
          currentPlaylist = expandedPlaylist;
          expandedIntent.putExtra("com.mivorio.dev746621.app1059582.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
          this.broadcaster.sendBroadcast(expandedIntent);
        }
        // The optional save runs after PLAYLIST_EXPANDED is sent and moves the status on to SAVED
        // or ERROR_SAVING.
        if (saveAfterExpanding)
          savePlaylist(expandedPlaylist, filename);
        return;
      }
      setStatus(PlaylistStatus.ERROR_EXPANDING);
      broadcastError(null, playlistId);
      return;
    }
    if ("com.mivorio.dev746621.app1059582.Audio617192.PlaylistManager.action.SAVE".equals(action))
    {
      // savePlaylist sets SAVING again and rejects a null currentPlaylist with ERROR_SAVING.
      setStatus(PlaylistStatus.SAVING);
      savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev746621.app1059582.PlaylistManager.extra.FILENAME"));
      return;
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // CANCEL is handled here because this runs on the main thread at once, while queued intents
    // wait for the current job to finish.
    if ((intent != null) && ("com.mivorio.dev746621.app1059582.Audio617192.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.loader != null)
        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      if (this.expander != null)
        this.expander.cancel();
      stopSelf();
    }
    // The superclass still queues the CANCEL intent, but onHandleIntent matches no branch for it
    // and does nothing.
    return super.onStartCommand(intent, flags, startId);
  }
}
