/*
 * Runs a music screen: it shows a track list, binds a playback service and a cache service, and
 * turns taps, menu picks and row context menus into intents for those services. The playlist is
 * either built straight from resource arrays in onCreate or loaded and expanded by
 * Audio617190_PlaylistManager, whose local broadcasts PlaylistManagerReceiver takes in; it is then
 * synced into the audio service and shown through TrackListAdapter. onStart binds both services
 * and registers three local receivers, and onStop saves the playlist, unbinds and unregisters
 * them, so the pair must stay balanced. Playback broadcasts drive the seek bar, time labels and
 * play/pause buttons. Setting a row as a ringtone, notification or alarm sound passes through a
 * write-settings check and then a storage-permission request, with pendingType and pendingIndex
 * carrying the request across those screens.
 */
package com.mivorio.dev746621.app1059582;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The adapter built in refreshList gets this activity as its context and as both of its listener
 * arguments, so row selection and row context menus come back to methods here.
 */
public class Audio617190 extends MivorioActivity implements View.OnClickListener, TrackListAdapter.TrackAdapterSelectListener, TrackListAdapter.TrackAdapterClickListener {
  
  /**
   * A negative position, such as RecyclerView.NO_POSITION (-1), is ignored. Any other value goes
   * to playTrackAt, which also moves the playlist's current index.
   */
  @Override public final void onTrackSelected(int position) {
    if (position >= 0) {
      playTrackAt(position);
    }
    else {
      return;
    }
  }
  
  /**
   * Static, so every instance of this screen asks the same policy object; shouldShowAds passes it
   * the key "none".
   */
  private static MivorioActivity.AdPolicy adPolicy = new MivorioActivity.AdPolicy();
  
  /**
   * Holds the last controls colour that was not white; onControlColorsChanged paints it as the
   * background of the music_controls bar.
   */
  private int controlsColor;
  
  /**
   * Mirrors the last text given to setTrackTitleText, even when the label view was not found. It
   * is saved as "StatusText" and compared with the no_track string to decide whether newer text
   * may overwrite it.
   */
  private String statusText;
  
  static private boolean firstRun = true;
  
  /**
   * Set and cleared by cacheConnection; onStart binds the cache service only while it is false.
   */
  private boolean cacheBound;
        
  /**
   * Passed to TrackTitles.titleFor when a share text has to be built without any track details.
   */
  int currentIndex = -1;
  
  /**
   * Sound kind waiting on a permission: 1 ringtone, 2 notification, 3 alarm, -1 none. It survives
   * the trip to the system settings screen and back through onActivityResult, and is cleared after
   * onRequestPermissionsResult.
   */
  private int pendingType = -1;
  
  /**
   * Row position paired with pendingType; -1 when no request is waiting.
   */
  private int pendingIndex = -1;
  
  /**
   * Reloaded from PodcastPreferences on each onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;
  
  /**
   * This field and the track fields below hold the text of the track-info dialog. showTrackInfo
   * fills them, onPrepareDialog reads them, and they are saved in the instance state so a
   * recreated dialog shows the same content.
   */
  String trackTitle;
      
  private Toast statusToast = null;
  
  String trackAlbum;
    
  String trackArtist;
  
  String trackYear;
      
  String trackShoutcast;
  
  String trackDescription;
  
  /**
   * Colour for play, pause, prev, next and the text labels. The default 0xdfffffff is white with
   * alpha 0xdf; applyThemeColors replaces it.
   */
  private int accentColor = 0xdfffffff;
  
  /**
   * Colour for the shuffle and repeat icons when their mode is off; derived from accentColor in
   * applyThemeColors.
   */
  private int tintColor = 0xdfffffff;
  
  /**
   * True between onServiceConnected and an unbind or disconnect of the audio service.
   */
  private boolean serviceBound = false;
  
  /**
   * True after bindService is called and before the connection arrives. Along with serviceBound it
   * stops onStart from binding twice and tells onStop that an unbind is owed.
   */
  private boolean bindPending = false;
  
  /**
   * Item whose info is being fetched for dialog 3. It is saved as "GettingTrackInfo", and finding
   * it on restore marks the creation as resuming.
   */
  AudioItem pendingItem;
  
  /**
   * Running metadata loader. It is cancelled when the progress dialog is cancelled and in
   * onDestroy, and set to null when a result arrives.
   */
  TrackInfoTask infoTask;

  /**
   * A live item whose uri equals this value skips the stream metadata fetch and gets empty
   * metadata. Being volatile, a write made on another thread is visible to the main thread.
   */
  volatile String lastBadHtml;
  
  /**
   * This flag and the two below decide whether the ringtone, notification and alarm entries appear
   * in the row context menu. All three start false.
   */
  private boolean ringtoneEnabled = false;
  
  private boolean notificationEnabled = false;
  
  private boolean alarmEnabled = false;
  
  /**
   * Controls the share entry of the row context menu; shareOptionEnabled controls the toolbar
   * share action.
   */
  private boolean shareEnabled = true;

  private boolean shareOptionEnabled = true;
  
  /**
   * True when the track resources contain expandable tracks. In that case the playlist comes from
   * the playlist manager service and is saved again in onStop.
   */
  private boolean playlistExpandable;

  /**
   * When set, refreshList or the service connection plays track 0, then clears it; onCreate resets
   * it.
   */
  private boolean autoPlayPending;

  /**
   * Set in onRetainCustomNonConfigurationInstance and cleared on the next onPause.
   */
  private boolean retaining;

  protected RecyclerView recyclerView;  
  
  protected LinearLayoutManager layoutManager;
  
  /**
   * The refresh menu item. It is null before the menu is built or when the menu has no refresh
   * action, and showRefreshProgress needs it.
   */
  private MenuItem refreshItem;
  
  /**
   * Records a request to show refresh progress made before the menu existed; onCreateOptionsMenu
   * acts on it once refreshItem is found.
   */
  private boolean startProgressWhenReady;
  
  /**
   * Keeps the refresh action in the options menu; otherwise onCreateOptionsMenu removes it.
   */
  private boolean needRefreshAction;

  /**
   * True while the track-info dialog (id 2) is open. It is set in showTrackInfo and cleared by the
   * dialog's OK button and cancel listener.
   */
  boolean showingTrackInfo;
  
  /**
   * The list this screen shows. It can be swapped for the service's own instance when the two are
   * isSameAs, so both then work on one object.
   */
  private Playlist playlist;
  
  private AudioService audioService;
  
  private AudioServiceReceiver audioReceiver;
  
  private SetRingtoneReceiver ringtoneReceiver;
  
  private PlaylistManagerReceiver playlistReceiver;
  
  private LocalBroadcastManager broadcastManager;
  
  private AudioCacheService cacheService;
  
  /**
   * Cleared when the cache service disconnects.
   */
  private CacheCallback serviceHandle;
  
  /**
   * Background reconciliation started on each cache-service connection and cancelled in onStop.
   */
  private CacheSyncTask cacheTask;

  private ImageButton playButton;

  private ImageButton pauseButton;  
  
  private SeekBar seekBar;
  
  private TextView currentTimeView;
  
  private TextView totalTimeView;
  
  private TextView trackTitleView;
  
  /**
   * The visibility the next blink tick applies; each tick flips it.
   */
  private boolean blinkVisible = false;
  
  /**
   * Each tick flips the current-time label, making it blink; stopBlinking leaves it visible.
   */
  private ProgressBlinker progressBlinker = new ProgressBlinker(new Runnable() {
    @Override public final void run() {
      if (currentTimeView != null) {
        currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
        blinkVisible = !blinkVisible;
      }
    }
  });
  
  /**
   * Created on the main thread with the activity, so runnables posted to it run on the UI thread;
   * showTrackInfo relies on this to leave loader callbacks.
   */
  private final Handler handler = new Handler();
  
  /**
   * Polls the service once a second while it plays. It reposts itself only when isPlaying is true,
   * so a pause ends the chain until refreshPlaybackUi posts it again.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override public final void run() {
      // onStop sets seekBar to null, so a tick already queued after the screen stops does nothing.
      if (audioService == null || seekBar == null) {
        return;
      }
      int seekPos = audioService.getPosition();
      // A position of -1 means the service has none, and the label shows "0:00".
      if (seekPos != -1) {
        seekBar.setProgress(seekPos);
        setCurrentTimeText(TimeFormatter.format(seekPos));
      }
      else {
        seekBar.setProgress(seekPos);
        setCurrentTimeText("0:00");
      }
      if (audioService.isPlaying()) {
        seekBar.postDelayed(progressUpdater, 1000);
      }
    }
  };
     
  /**
   * Display rotation read once in onCreate.
   */
  private int lastRotation = -1;

  /**
   * Track index taken from the launching intent's "AutoPlayTrack" extra, -1 when absent.
   * refreshList or the service connection uses it once and then resets it to -1.
   */
  private int autoPlayTrack = -1;

  /**
   * Builds the shared text. For example, title "Song", artist "A", no album, year "2001" gives
   * "Song (A, 2001)"; with album "B" and no artist it gives "Song (B)". With no title, the uri
   * alone is used; with neither, the text is empty.
   */
  private String describeTrack(AudioItem item) {
    String title = "";
    if (item != null) {
      String pageTitle = item.title;
      String uri = item.uri;
      if (pageTitle != null && pageTitle.length() > 0) {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean haveArtist = artist != null && artist.length() > 0;
        boolean haveAlbum = album != null && album.length() > 0;
        boolean haveYear = year != null && year.length() > 0;
        if (haveArtist || haveAlbum || haveYear) {
          title = pageTitle + " (";
          if (haveArtist) {
            title = title + artist;
            if (haveAlbum) {
              title = title + ", " + album;
            }
            if (haveYear) {
              title = title + ", " + year;
            }
          }
          else {
            if (haveAlbum) {
              title = title + album;
              if (haveYear) {
                title = title + ", " + year;
              }
            }
            else if (haveYear) {
              title = title + year;
            }
          }
          title = title + ")";
        }
        else {
          title = pageTitle;
        }
        // A sharable item has a space and its uri added after the descriptive text, as in "Song
        // (A)" followed by " " and the uri.
        if (item.isSharable()) {
          if (title.length() > 0) {
            title = title + " ";
          }
          title = title + uri;
        }
      }
      else if (uri != null && uri.length() > 0) {
        title = item.uri;
      }
    }
    // The text is wrapped by the listening_to format string. An empty result stays empty so
    // callers can switch to TrackTitles.titleFor.
    return title.length() > 0 ? getString(R.string.listening_to, title) : "";
  }
  
  /**
   * Each entry's group id names the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 info)
   * and its item id is the row position; onContextItemSelected reads both back. Invalid rows get
   * no menu.
   */
  @Override public final void onCreateTrackContextMenu (ContextMenu menu, int position) {
    if (playlist == null || !playlist.isValidIndex(position)) {
      return;
    }
    AudioItem item = playlist.getItem(position);
    if (item != null) {
      menu.setHeaderTitle(item.title);
      menu.add(6, position, 0, R.string.audio_context_menu_track_info); 
    }
    else {
      menu.setHeaderTitle(R.string.audio_context_menu_title);
    }
    // Ringtone needs a phone radio as well as the flag; hasPhoneService returns false only on
    // PHONE_TYPE_NONE devices.
    if (ringtoneEnabled && hasPhoneService()) {
      menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
    }
    if (notificationEnabled) {
      menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
    }
    if (alarmEnabled) {
      menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
    }
    if (shareEnabled) {
      menu.add(4, position, 0, R.string.audio_context_menu_share);
    }
  }
  
  @Override public final String[] getActivityClasses() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }
  
  @Override protected final String getActivityTitle() {
    return getString(R.string.Audio617190_activity_title);
  }
  
  @Override protected final String getActivityTypeName() {
    return "Audio";
  }
  
  /**
   * Ads depend only on the shared static policy queried with the key "none".
   */
  @Override protected final boolean shouldShowAds() {
    return adPolicy.isAllowed(this, "none");
  }
  
  @Override public void onClick(View v) {
    if (v == null) {
      return;
    }
    int clickId = v.getId();
    
    // Play hands this screen's playlist to the service and starts it at the playlist's current
    // index, or at 0 when there is no playlist, with player type 0.
    if (clickId == R.id.play) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        int trackIndex = 0;
        if (playlist != null) {
          trackIndex = playlist.getCurrentIndex();
        }
        intent.putExtra("com.mivorio.dev746621.app1059582.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.mivorio.dev746621.app1059582.extra.PLAYER_TYPE", 0);
        startService(intent);
      }
    }
    else if (clickId == R.id.pause) {
      if (audioService != null) {
        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
        startService(intent);
      }
    }
    else if (clickId == R.id.stop) {
      if (audioService != null) {
        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        startService(intent);
      }
    }
    else if (clickId == R.id.prev) {
      // When the service is playing this list, the service moves to the previous track. Otherwise
      // only the local current index moves and the rows redraw; nothing starts playing.
      if (isPlayingThisPlaylist()) {
        Intent intent = new Intent(audioService.getPreviousAction(), 
                                   null, 
                                   this, 
                                   audioService.getClass());
        startService(intent);
      }
      else {
        if (playlist != null) {
          playlist.playPrevious();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
    }
    else if (clickId == R.id.next) {
      // Next mirrors prev: the service advances when it holds this list, and otherwise the local
      // list advances with reason MANUAL.
      if (isPlayingThisPlaylist()) {
        Intent intent = new Intent(audioService.getNextAction(), 
                                   null, 
                                   this, 
                                   audioService.getClass());
        startService(intent);
      }
      else {
        if (playlist != null) {
          playlist.advance(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
    }
    else if (clickId == R.id.indicator_shuffle) {
      // The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new
      // state.
      Playlist.ShuffleMode shuffleMode = getShuffleMode();
      if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      }
      else {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
    }
    else if (clickId == R.id.indicator_repeat) {
      // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, one step per tap.
      Playlist.RepeatMode mode = getRepeatMode();
      switch (mode) {
      case OFF:
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
        break;
      case ONE_TRACK:
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
        break;
      case ALL_TRACKS:
        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
        break;
      }
    }
  }
	
  /**
   * White counts as "no controls colour", so it leaves the bar's background as it was. The theme
   * colour goes to applyThemeColors, where white means the toolbar theme supplies the accent.
   */
  @Override protected final void onControlColorsChanged(int controls, int theme) {
    if (controls != Color.WHITE) {
      controlsColor = controls;
      LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
      if (controlsLayout != null) {
        controlsLayout.setBackgroundColor(controlsColor);
      }
    }
    applyThemeColors(theme);
  }
	
  @Override protected final void setContentLayout() {
    setContentView(R.layout.audio_main);
  }
  
  @Override public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Row entries carry the row position as their item id and the action as their group id. An item
   * id of -1 is not a row entry and goes to the superclass.
   */
  @Override public boolean onContextItemSelected(MenuItem item) {
    int position = item.getItemId();
    if (position == -1) {
      return super.onContextItemSelected(item);
    }
    switch (item.getGroupId()) {
    default:
      return super.onContextItemSelected(item);
    // For sound entries 1 to 3: with write-settings access, storage permission is checked next;
    // without it, the system settings screen is opened first. Both paths record the type and
    // position.
    case 1: //Set ringtone
      if (ringtoneEnabled) {
        if (canWriteSettings()) {
          requestRingtonePermission(1, position);
        }
        else {
          requestWriteSettingsPermission(1, position);
        }
      }
      return true;
    case 2: //Set notification sound
      if (notificationEnabled) {
        if (canWriteSettings()) {
          requestRingtonePermission(2, position);
        }
        else {
          requestWriteSettingsPermission(2, position);
        }
      }
      return true;
    case 3:  //Set alarm sound
      if (alarmEnabled) {
        if (canWriteSettings()) {
          requestRingtonePermission(3, position);
        }
        else {
          requestWriteSettingsPermission(3, position);
        }
      }
      return true;
    case 4:  //Share
      if (shareEnabled) {
        Intent intent = null;
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null) {
            String title = describeTrack(audioItem);
            // When describeTrack yields nothing, the text falls back to TrackTitles.titleFor
            // applied to currentIndex.
            if (title.length() == 0) {
              title = getString(R.string.listening_to, TrackTitles.titleFor(this, currentIndex));
            }            
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, title);
          }
          else {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
          }
        } 
        else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        // With no intent, a toast has already explained why, and the entry still counts as
        // handled.
        if (intent != null) {
          startActivity(intent);
          return true;
        }
      }
      return true;
    // Info stores the item and opens progress dialog 3; onPrepareDialog then starts the matching
    // loader.
    case 6: //View track info
      if (playlist != null) {
        AudioItem audioItem = playlist.getItem(position);
        if (audioItem != null) {
          pendingItem = audioItem;
          showDialog(3);
        }
      }
      return true;
    // Downloadable, non-live items only. A PLAY intent for the service, carrying this row's index,
    // the playlist id, the manager's action prefix and the title, is wrapped in a PendingIntent
    // and passed with the download as its autoplay action.
    case 11: //Download in background
      if (playlist != null) {
        AudioItem audioItem = playlist.getItem(position);
        if (audioItem != null && 
            audioItem.isDownloadable() &&
            !audioItem.type.isLive()) {

          // PendingIntent matching ignores extras, so with flags 0 a reused request code would
          // return an existing intent carrying old extras; fresh ids from IdGenerator keep each
          // one distinct.
          int pendingIntentReqId = IdGenerator.next();
          PendingIntent autoplayIntent = null;
          final Playlist currentPlaylist = playlist;
          final String title = audioItem.title;
          final Intent downloadIntent = new Intent("com.mivorio.dev746621.app1059582.audio.action.PLAY", 
                   null, 
                   this, 
                   AudioService.class);
          downloadIntent.putExtra("com.mivorio.dev746621.app1059582.extra.TRACK_INDEX", position);
          downloadIntent.putExtra("com.mivorio.dev746621.app1059582.extra.PLAYER_TYPE", 0);
          if (currentPlaylist != null) {
            downloadIntent.putExtra("com.mivorio.dev746621.app1059582.extra.PLAYLIST_ID", currentPlaylist.id);
          }
          downloadIntent.putExtra("com.mivorio.dev746621.app1059582.extra.PLAYLIST_MANAGER_PREFIX", 
                                  Audio617190_PlaylistManager.getActionPrefix());
          if (title != null && !title.isEmpty()) {
            downloadIntent.putExtra("com.mivorio.dev746621.app1059582.extra.TITLE", title);
          }
          // A LOAD intent for the saved playlist file is wrapped too and carried inside the PLAY
          // intent as an extra.
          Intent loadIntent = Audio617190_PlaylistManager.createLoadIntent(this, 
                                                                           "Audio617190_playlist.json");
          int loadIntentRequestId = IdGenerator.next();
          PendingIntent loadPendingIntent = PendingIntent.getService(this, loadIntentRequestId, loadIntent, 0);
          downloadIntent.putExtra("com.mivorio.dev746621.app1059582.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent); 
          autoplayIntent = PendingIntent.getService(this, pendingIntentReqId, downloadIntent, 0);
          if (autoplayIntent != null) {
            // When the cache service is bound it is called directly; otherwise it is started with
            // a DOWNLOAD intent carrying the same uri and autoplay action.
            if (cacheService != null) {
              cacheService.download(audioItem.uri, false, true, autoplayIntent);
            }
            else {
              Intent downIntent = new Intent("com.mivorio.dev746621.app1059582.AudioCache.action.DOWNLOAD",
                                             null,
                                             getApplicationContext(),
                                             AudioCacheService.class);
              downIntent.putExtra("com.mivorio.dev746621.app1059582.extra.FROM_URI", audioItem.uri);
              downIntent.putExtra("com.mivorio.dev746621.app1059582.extra.AUTOPLAY", true);
              downIntent.putExtra("com.mivorio.dev746621.app1059582.extra.AUTOPLAY_INTENT", autoplayIntent);
              startService(downIntent);
            }
          }
          else {
            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
          }
        }
      }
      return true;
    // Same checks as entry 11, but without an autoplay action, so the file is only fetched.
    case 12: //Download for later
      if (playlist != null) {
        AudioItem audioItem = playlist.getItem(position);
        if (audioItem != null && 
            audioItem.isDownloadable() &&
            !audioItem.type.isLive()) {
          if (cacheService != null) {
            cacheService.downloadFile(audioItem.uri);
          }
          else {
            Intent downIntent = new Intent("com.mivorio.dev746621.app1059582.AudioCache.action.DOWNLOAD",
                                           null,
                                           getApplicationContext(),
                                           AudioCacheService.class);
            downIntent.putExtra("com.mivorio.dev746621.app1059582.extra.FROM_URI", audioItem.uri);
            downIntent.putExtra("com.mivorio.dev746621.app1059582.extra.AUTOPLAY", false);
            startService(downIntent);
          }
        }
      }
      return true;
    // Cancelling needs the bound cache service; there is no intent fallback.
    case 13: //Cancel download
      if (playlist != null && cacheService != null) {
        AudioItem audioItem = playlist.getItem(position);
        if (audioItem != null) {
          String uri = audioItem.uri;
          cacheService.cancelDownload(uri);
        }
      }
      return true;
    // Both entries play the row the same way.
    case 14: //Play only
    case 15: //Play next
      playTrackAt(position);
      return true;
    // Pause acts only when the service holds this playlist and the row is its current track.
    // startIndex and autoplay are reset before the pause intent is sent.
    case 16: //Pause
      if (audioService != null && playlist != null) {
        boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
        if (isCurrent) {
          isCurrent = playlist.isCurrentIndex(position);
        }
        if (isCurrent) {
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
          Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(intent);
          return true;
        }
      }
      return true;
    case 17: //Stop
      if (audioService != null && playlist != null) {
        boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
        if (isCurrent) {
          isCurrent = playlist.isCurrentIndex(position);
        }
        if (isCurrent) {
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
          return true;
        }
      }
      return true;
    // On the service's current track the playback rewinds to 0 and the cached progress is cleared.
    // For any other row only the cached progress is cleared, which needs the cache service. The
    // rows redraw only when something was reset.
    case 18: //Mark as unheard
      if (audioService != null && playlist != null) {
        boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
        if (isCurrent) {
          isCurrent = playlist.isCurrentIndex(position);
        }
        boolean didReset = false;
        if (isCurrent) {
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
          audioService.seekTo(0);
          if (cacheService != null) {
            cacheService.setProgress(playlist.getUri(position), 0);
          }
          didReset = true;
        }
        else {
          if (cacheService != null) {
            cacheService.setProgress(playlist.getUri(position), 0);
            didReset = true;
          }
        }
        if (didReset) {
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
      return true;
    // Deletes the row's cached file directly or through a DELETE intent when the cache service is
    // not bound.
    case 19: //Delete pinned file
      if (playlist != null) {
        AudioItem audioItem = playlist.getItem(position);
        if (audioItem != null) {
          if (cacheService != null) {
            cacheService.deleteCached(audioItem.uri);
          }
          else {
            Intent delIntent = new Intent("com.mivorio.dev746621.app1059582.AudioCache.action.DELETE",
                                          null,
                                          getApplicationContext(),
                                          AudioCacheService.class);
            delIntent.putExtra("com.mivorio.dev746621.app1059582.extra.FROM_URI", audioItem.uri);
            startService(delIntent);
          }
        }
      }
      return true;
    }
  }
  
  /**
   * Request code 50 comes from requestWriteSettingsPermission. The result code is not used because
   * canWriteSettings reads the actual permission after returning from the settings screen; if
   * access is still missing, the pending request is dropped.
   */
  @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
    case 50:
      boolean settingsGranted = canWriteSettings();
      if (settingsGranted){
        if (pendingType != -1 && pendingIndex != -1) {
          requestRingtonePermission(pendingType, pendingIndex);
        }
      }
      else { 
        pendingType = -1;
        pendingIndex = -1;
      }
      break;
    }
    super.onActivityResult(requestCode, resultCode, data);
  }
  
  /**
   * The controls are inflated and wired first, then the list view, then saved state is read before
   * the playlist is chosen, because the expiry of a playlist load depends on the restored dialog
   * state.
   */
  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
 
    broadcastManager = LocalBroadcastManager.getInstance(this); 
    setActivityTitle(R.string.Audio617190_activity_title);

    ViewStub controlStub = (ViewStub)findViewById(R.id.music_controls);
    if (controlStub != null) {
      controlStub.setLayoutResource(R.layout.music_controls);
      // With NO_ID the inflated root keeps the id from its own layout, which onControlColorsChanged
      // looks up as R.id.music_controls.
      controlStub.setInflatedId(View.NO_ID);
      
      // If inflation returns no view, the stub is hidden.
      if (controlStub.inflate() == null) {
        controlStub.setVisibility(View.GONE);
      }
    }
    
    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    
    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }

    ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setOnClickListener(this);
    }
    
    ImageButton nextButton = (ImageButton)findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setOnClickListener(this);
    }
    
    ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      shuffleButton.setOnClickListener(this);
    }
    ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
    if (repeatButton != null) {
      repeatButton.setOnClickListener(this);
    }
           
    recyclerView = (RecyclerView)findViewById(R.id.recycler);
    // Row changes do not resize the list, so the RecyclerView can skip a layout pass on adapter
    // updates.
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    
    // A restored pendingItem means a track-info fetch was under way, which changes the playlist
    // load expiry below.
    boolean resuming = false;
    if (savedInstanceState != null) { 
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
      resuming = pendingItem != null;
      trackTitle = savedInstanceState.getString("TrackInfoTitle");
      trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackArtist = savedInstanceState.getString("TrackInfoArtist");
      trackYear = savedInstanceState.getString("TrackInfoYear");
      trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);      
      statusText = savedInstanceState.getString("StatusText");
      // Restored text goes back into the title label before any service state arrives.
      if (statusText != null) {
        setTrackTitleText(statusText);
      }
      startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    Intent intent = getIntent();
    if (intent != null) {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
    }
    autoPlayPending = false;
    
    // When the manager is idle this creation decides how the playlist is built; when it is busy
    // loading or expanding, its broadcast will deliver the list.
    if (!Audio617190_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = 
          Playlist.hasExpandableTracks(this, 
                                R.array.Audio617190_track_types,
                                R.array.Audio617190_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        // A normal load passes DateUtils.DAY_IN_MILLIS (86,400,000 ms) as the maximum age; a
        // restored info dialog or fetch passes 0 instead.
        long expiry = DateUtils.DAY_IN_MILLIS;
        if (showingTrackInfo || resuming) {
          expiry = 0;
        }
        requestPlaylistLoad(expiry);
      }
      else {
        // Without expandable tracks the list is built synchronously from the four resource arrays,
        // with the stored shuffle and repeat modes, and shown at once.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.cacheKey = "Audio617190/playlist_1059582_746621_617190";
        Playlist.PlaylistExpander resourceExpander =
            expander.withResources(this, 
                                   R.array.Audio617190_track_files, 
                                   R.array.Audio617190_track_titles, 
                                   R.array.Audio617190_track_descriptions, 
                                   R.array.Audio617190_track_types);
        resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        resourceExpander.shuffleMode = getShuffleMode();
        resourceExpander.repeatMode = getRepeatMode();
        resourceExpander.playlistId = this.getClass().getName();
        playlist = resourceExpander.build();
        refreshList();
      }
    }
    else {
      // Only a fresh creation recomputes expandability here; a recreated screen keeps the values
      // it saved.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.hasExpandableTracks(this, 
            R.array.Audio617190_track_types,
            R.array.Audio617190_track_files);
        needRefreshAction = playlistExpandable;
      }
      // If the manager is expanding, the refresh spinner starts, or waits for the menu through
      // startProgressWhenReady.
      if (Audio617190_PlaylistManager.isExpanding(this)) {
        showRefreshProgress();
      }
    }
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    
    //Configure ad banner
    AdBanner.load(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdSettings.AdSize.DEFAULT);
    
    Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      lastRotation = display.getRotation();
    }
    // Passing white makes applyThemeColors take the accent from the toolbar theme.
    applyThemeColors(Color.WHITE);
  }
	
  /**
   * Dialogs made through showDialog are created once per id and reused; onPrepareDialog fills them
   * on every show. Id 2 is the info view and id 3 the fetch progress.
   */
  @Override protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;
    switch (id) {
    case 2: //Track Info
      trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      dialog = new android.support.v7.app.AlertDialog.Builder(this)
        .setCancelable(true)
        .setView(trackInfoView)
        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          @Override public void onClick(DialogInterface dialogInterface, int i) {
            showingTrackInfo = false;
          }
        })
        .setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override public void onCancel(DialogInterface dialogInterface) {
            showingTrackInfo = false;
          }
        })
        .create();
      break;
    case 3: //Track Info Progress
      ProgressDialog pd = new ProgressDialog(this);
      pd.setMessage(getString(R.string.getting_track_info));
      pd.setIndeterminate(true);
      // Cancelling the progress dialog stops the loader and removes the dialog, so the next
      // showDialog(3) builds a fresh one. With no task running, the cancel leaves things
      // unchanged.
      pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
        @Override public void onCancel(DialogInterface dialogInterface) {
          if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
            pendingItem = null;
            removeDialog(3);
          }
        }
      });
      dialog = pd;
      break;
    default:
      dialog = super.onCreateDialog(id);
      break;
    }
    return dialog;
  }
  
  @Override public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    
    // When enabled, the share item is always shown in the bar with the share icon; otherwise it is
    // removed.
    if (shareOptionEnabled) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null) {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else {
      menu.removeItem(R.id.share);
    }
    // With a refresh action, a progress request made earlier starts now that refreshItem exists.
    if (needRefreshAction) {
      refreshItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady) {
        showRefreshProgress();
      }
    }
    else {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateCommonOptionsMenu(inflater, menu);
  }
  
  /**
   * Cancelling the loader and dropping pendingItem and audioService means no late result refers to
   * a destroyed screen.
   */
  @Override protected void onDestroy() {
    if (infoTask != null) {
      infoTask.cancel(true);
      infoTask = null;
    }
    pendingItem = null;
    audioService = null;
    super.onDestroy();
  }
     
  /**
   * The same listener handles both buttons, so it has to switch on the button id; a back-press
   * cancel reaches the cancel listener.
   */
  private void showConfirmDialog(String message, 
                                 DialogInterface.OnClickListener clickListener,
                                 DialogInterface.OnCancelListener cancelListener) {
    new android.support.v7.app.AlertDialog.Builder(this)
      .setMessage(message)
      .setPositiveButton(android.R.string.ok, clickListener)
      .setNegativeButton(android.R.string.cancel, clickListener)
      .setOnCancelListener(cancelListener)
      .create()
      .show();
  }
    
  /**
   * Items that leave selected false, including the two shuffle picks and any unknown id, are also
   * offered to the superclass.
   */
  @Override public boolean onOptionsItemSelected(MenuItem item) {
    boolean selected = false;
    switch (item.getItemId()) {
    case R.id.goto_current_track:
      selected = true;
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      break;
    case R.id.shuffle_mode_on:
      setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
      break;
    case R.id.shuffle_mode_off:
      setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
      break;
    case R.id.repeat_mode_off:
      // The repeat picks apply only when a playlist exists.
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
        selected = true;
      }
      break;
    case R.id.repeat_mode_single:
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        selected = true;
      }
      break;
    case R.id.repeat_mode_all:
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        selected = true;
      }
      break;
    case R.id.refresh:
      selected = true;
      // The scroll position is saved before expanding, so refreshList can restore it when the
      // expanded list arrives.
      saveListIndex();
      expandPlaylist();
      break;
    case R.id.stop:
      if (audioService != null) {
        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        startService(intent);
      }
      selected = true;
      break;
    // Preference goes to the service's now-playing title, skipped when it equals the no_track
    // text, followed by the uri of a sharable current item. Without a service track, the local
    // list's current item is described instead.
    case R.id.share:
      //Build the title string
      String title = "";
      if (audioService != null && audioService.hasTrack()) {
        String trackTitle = audioService.getTrackTitle();
        if (trackTitle != null && trackTitle.length() > 0 &&
            !trackTitle.equals(getString(R.string.no_track))) {
          title = getString(R.string.listening_to, trackTitle);
        }
        AudioItem currentItem = audioService.getCurrentItem();
        if (currentItem != null && currentItem.isSharable()) {
          if (title.length() > 0) {
            title = title + " ";
          }
          title = title + currentItem.uri;
        }
      } 
      else if (playlist != null && playlist.getCurrentIndex() != -1) {
        AudioItem currentItem = playlist.getCurrentItem();
        title = describeTrack(currentItem);
      }
      
      // When neither source gives text, TrackTitles supplies a title for currentIndex.
      if (title.length() == 0) {
        title = getString(R.string.listening_to, TrackTitles.titleFor(this, currentIndex));
      }            
      Intent intent = new Intent(Intent.ACTION_SEND);
      intent.setType("text/plain");
      intent.putExtra(Intent.EXTRA_TEXT, title);
      startActivity(intent);
      selected = true;
      break;
    default:
      break;
    }
    if (!selected) {
      if (super.onOptionsItemSelected(item)) {
        return true;
      }
      else {
        return false;
      }
    }
     else {
      return true;
    }
  }
	
  @Override protected void onPause() {
    super.onPause();
    // The scroll position and current track are written each time the screen loses focus.
    saveListIndex();
    retaining = false;
  }
  
  /**
   * Inflated in onCreateDialog for id 2 and reused for every later show of that dialog.
   */
  View trackInfoView;
  
  /**
   * Scroll offset of the info dialog. It is captured on save and restored in onPrepareDialog, and
   * reset to 0 for each new lookup.
   */
  int trackInfoScrollY;
  
  /**
   * Loader callbacks can call this off the UI thread, so the dialog work is posted to handler.
   * Fields are set before showDialog(2) because onPrepareDialog reads them.
   */
  void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
    infoTask = null;
    pendingItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override public final void run() {
          removeDialog(3);
          String shoutcast = "";
          if (metadata != null && metadata != StreamMetadata.empty()) {
            String crlf = System.getProperty("line.separator");
            // A stream title is appended after two line separators, so "Live" with stream title
            // "Set 1" becomes "Live", a blank line, then "Set 1". An empty stream title leaves the
            // item title alone.
            trackTitle = metadata.getTitle().length() > 0 ? 
                         item.title + crlf + crlf + metadata.getTitle() :
                         item.title;
            // A non-zero online flag picks the online status string. Listener counts, peak,
            // maximum and bitrate follow, one per line.
            shoutcast = getString(metadata.online != 0 ?
                               R.string.metadata_status_online : 
                                 R.string.metadata_status_offline);
            shoutcast = shoutcast + crlf + 
                        getString(R.string.metadata_current_listeners, 
                                  metadata.currentListeners, 
                                  metadata.uniqueListeners) + crlf +
                        getString(R.string.metadata_peak_listeners, 
                                  metadata.peakListeners) + crlf +
                        getString(R.string.metadata_max_listeners, 
                                  metadata.maxListeners) + crlf +
                        getString(R.string.metadata_bitrate, 
                                  metadata.bitrate);

          }
          else {
            trackTitle = item.title;
          }
          trackShoutcast = shoutcast;
          // Album, artist and year are cleared, so those sections are hidden for this path.
          trackAlbum = "";
          trackArtist = "";
          trackYear = "";
          trackDescription = item.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
        }
      } );
    }
  }
      
  /**
   * For id 3 this starts the right metadata loader for pendingItem; for id 2 it fills and shows or
   * hides each section of the info view.
   */
  @Override protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    if (id != 2) {
      if (id != 3) {
      }
      else if (pendingItem == null) {
        if (handler != null) {
          handler.post(new Audio617190_NoPendingItemRunnable(this));
        }
      }
      else {
        final AudioItem item = pendingItem;
        // Live items fetch stream metadata unless the uri equals lastBadHtml; in that case the
        // dialog opens at once with empty metadata.
        if (item.type.isLive()) {
          if (isNewHtml(item.uri)) {
            pendingItem = item;
            final Audio617190_StreamInfoCallback callBack = new Audio617190_StreamInfoCallback(this, item);
            MetadataLoader loader = new MetadataLoader(callBack);
            infoTask = loader;
            loader.execute(new String[] {item.uri});
          }
          else {
            showTrackInfo(item, StreamMetadata.empty());
          }
        }
        else {
          pendingItem = item;
          Audio617190_FileInfoCallback callback = new Audio617190_FileInfoCallback(this, item);
          // Asset items are opened through the asset manager, with the playlist folder prefixed
          // when set, so uri "a.mp3" in folder "tracks" opens "tracks/a.mp3".
          if (item.isAsset()) {
            AssetMetadataLoader assetLoader = new AssetMetadataLoader(callback);
            infoTask = assetLoader;
            try {
              String assetName = item.uri;
              String folder = playlist != null ? playlist.folder : null;
              if (folder != null && !"".equals(folder) ) {
                assetName = folder + "/" + assetName;
              }
              assetLoader.execute(new AssetFileDescriptor[] {getAssets().openFd(assetName)});
            }
            catch (IOException ex) {
              ex.printStackTrace();
              infoTask = null;
              pendingItem = null;
              if (handler != null) {
                handler.post(new Audio617190_NoAssetRunnable(this, item));
              }
            }
          }
          else {
            // Any other non-live item is read from its uri by RemoteMetadataLoader.
            RemoteMetadataLoader remoteLoader = new RemoteMetadataLoader(callback);
            infoTask = remoteLoader;
            remoteLoader.execute(new String[] {item.uri});
          }
        }
      }
    }
    else if (showingTrackInfo && trackInfoView != null) {
      TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
      if (titleText != null) {
        // An empty title shows the track_has_no_title string.
        titleText.setText(trackTitle != null && trackTitle.length() > 0 ? 
                          trackTitle 
                          : getString(R.string.track_has_no_title));
      }
      View lineView;
      View headerView;
      View descriptionView;
      TextView lineTextView;
      headerView = trackInfoView.findViewById(R.id.artist_heading);
      lineView = trackInfoView.findViewById(R.id.artist_line);
      descriptionView = trackInfoView.findViewById(R.id.artist_text);
      lineTextView = (TextView)descriptionView;
      // Each section (artist, album, year, stream status, description) shows its heading, divider
      // and text only when its text is non-empty; otherwise all three views are GONE.
      if (trackArtist != null && trackArtist.length() > 0) {
        if (headerView != null) {
          headerView.setVisibility(View.VISIBLE);
        }
        if (lineView != null) {
          lineView.setVisibility(View.VISIBLE);
        }
        if (descriptionView != null) {
          lineTextView.setText(trackArtist);
          descriptionView.setVisibility(View.VISIBLE);
        }
      }
      else {
        if (headerView != null) {
          headerView.setVisibility(View.GONE);
        }
        if (lineView != null) {
          lineView.setVisibility(View.GONE);
        }
        if (descriptionView != null) {
          descriptionView.setVisibility(View.GONE);
        }
      }
      headerView = trackInfoView.findViewById(R.id.album_heading);
      lineView = trackInfoView.findViewById(R.id.album_line);
      descriptionView = trackInfoView.findViewById(R.id.album_text);
      lineTextView = (TextView)descriptionView;
      if (trackAlbum != null && trackAlbum.length() > 0) {
        if (headerView != null) {
          headerView.setVisibility(View.VISIBLE);
        }
        if (lineView != null) {
          lineView.setVisibility(View.VISIBLE);
        }
        if (descriptionView != null) {
          lineTextView.setText(trackAlbum);
          descriptionView.setVisibility(View.VISIBLE);
        }
      }
      else {
        if (headerView != null) {
          headerView.setVisibility(View.GONE);
        }
        if (lineView != null) {
          lineView.setVisibility(View.GONE);
        }
        if (descriptionView != null) {
          descriptionView.setVisibility(View.GONE);
        }
      }
      headerView = trackInfoView.findViewById(R.id.year_heading);
      lineView = trackInfoView.findViewById(R.id.year_line);
      descriptionView = trackInfoView.findViewById(R.id.year_text);
      lineTextView = (TextView)descriptionView;
      if (trackYear != null && trackYear.length() > 0) {
        if (headerView != null) {
          headerView.setVisibility(View.VISIBLE);
        }
        if (lineView != null) {
          lineView.setVisibility(View.VISIBLE);
        }
        if (descriptionView != null) {
          lineTextView.setText(trackYear);
          descriptionView.setVisibility(View.VISIBLE);
        }
      }
      else {
        if (headerView != null) {
          headerView.setVisibility(View.GONE);
        }
        if (lineView != null) {
          lineView.setVisibility(View.GONE);
        }
        if (descriptionView != null) {
          descriptionView.setVisibility(View.GONE);
        }
      }
      headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
      lineView = trackInfoView.findViewById(R.id.shoutcast_line);
      descriptionView = trackInfoView.findViewById(R.id.shoutcast_text);
      lineTextView = (TextView)descriptionView;
      if (trackShoutcast != null && trackShoutcast.length() > 0) {
        if (headerView != null) {
          headerView.setVisibility(View.VISIBLE);
        }
        if (lineView != null) {
          lineView.setVisibility(View.VISIBLE);
        }
        if (descriptionView != null) {
          lineTextView.setText(trackShoutcast);
          descriptionView.setVisibility(View.VISIBLE);
        }
      }
      else {
        if (headerView != null) {
          headerView.setVisibility(View.GONE);
        }
        if (lineView != null) {
          lineView.setVisibility(View.GONE);
        }
        if (descriptionView != null) {
          descriptionView.setVisibility(View.GONE);
        }
      }
      headerView = trackInfoView.findViewById(R.id.description_heading);
      lineView = trackInfoView.findViewById(R.id.description_line);
      descriptionView = trackInfoView.findViewById(R.id.description_text);
      lineTextView = (TextView)descriptionView;
      if (trackDescription != null && trackDescription.length() > 0) {
        if (headerView != null) {
          headerView.setVisibility(View.VISIBLE);
        }
        if (lineView != null) {
          lineView.setVisibility(View.VISIBLE);
        }
        if (descriptionView != null) {
          lineTextView.setText(trackDescription);
          descriptionView.setVisibility(View.VISIBLE);
          final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
          if (scroll != null) {
            // The scroll is posted so it runs after the text has been laid out; scrolling before
            // layout would be clamped to the old content height.
            scroll.post(new Runnable() {
              @Override public void run() {
                scroll.scrollTo(0, trackInfoScrollY);
              }
            });
          }
        }
      }
      else {
        if (headerView != null) {
          headerView.setVisibility(View.GONE);
        }
        if (lineView != null) {
          lineView.setVisibility(View.GONE);
        }
        if (descriptionView != null) {
          descriptionView.setVisibility(View.GONE);
        }
      }
    }
  }

  /**
   * The shuffle and repeat submenus get a checked item that matches the stored modes each time the
   * menu opens.
   */
  @Override public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleItem != null) {
      SubMenu shuffleMenu = shuffleItem.getSubMenu();
      if (shuffleMenu != null) {
        Playlist.ShuffleMode mode = getShuffleMode();
        int selectedItem = mode == Playlist.ShuffleMode.SEQUENTIAL ? 
                           R.id.shuffle_mode_off : R.id.shuffle_mode_on;
        MenuItem item = shuffleMenu.findItem(selectedItem);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }    
    MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    if (repeatItem != null) {
      SubMenu repeatMenu = repeatItem.getSubMenu();
      if (repeatMenu != null) {
        Playlist.RepeatMode mode = getRepeatMode();
        int selectedItem = R.id.repeat_mode_off; 
        switch (mode) {
        default:
        case OFF:
          selectedItem = R.id.repeat_mode_off;
          break;
        case ONE_TRACK:
          selectedItem = R.id.repeat_mode_single;
          break;
        case ALL_TRACKS:
          selectedItem = R.id.repeat_mode_all;
          break;
        }
        MenuItem item = repeatMenu.findItem(selectedItem);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }          
    return super.onPrepareOptionsMenu(menu);
  }
  
  /**
   * Request codes 1 to 3 are the sound types that requestRingtonePermission uses as request codes.
   * An empty grant array, as when the request is interrupted, counts as denied. The pending
   * request is cleared in every case.
   */
  @Override public void onRequestPermissionsResult(int requestCode, 
                                                   String permissions[],
                                                   int[] grantResults) {
    switch ( requestCode ) {
    case 1:
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
        setAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
      }
      break;
    case 2:
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
        setAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
      }
      break;
    case 3:
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
        setAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);
      }
      break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    pendingType = -1;
    pendingIndex = -1;
  }

  /**
   * The adapter is built on the first call and only receives the new playlist afterwards. The
   * scroll position saved under "listIndex" in the activity's preferences is restored each time.
   */
  private void refreshList() {
    if (recyclerView == null) {
      return;
    }
    if (recyclerView.getAdapter() == null) {
      TrackListAdapter adapter =
          new TrackListAdapter(this, 
                               this, 
                               this, 
                               playlist, 
                               R.layout.audio_list_row_audio617190);
      recyclerView.setAdapter(adapter);
    }
    else {
      TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      int index = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(index);
      }
    }

    if (playlist == null || audioService == null) {
      return;
    }
    
    // A requested track plays only while the service is preparing, or is paused on a different
    // list, so a track already playing here is not restarted. The request is used up either way.
    if (autoPlayTrack >= 0) {
      boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
      if (audioService.isPreparing() || (audioService.isPaused() && !isCurrentPlaylist)) {
        playTrackAt(autoPlayTrack);
      }
      autoPlayTrack = -1;
    }
    else if (autoPlayPending) {
      boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
      if (audioService.isPreparing() || (audioService.isPaused() && !isCurrentPlaylist)) {
        playTrackAt(0);
      }
    }
    else {
      return;
    }
    autoPlayPending = false;
  }
  
  // Hands the loaded playlist to the service, keeping the service's current track where possible.
  private void syncWithService(Playlist loadedPlaylist) {
    if (audioService == null || loadedPlaylist == null) {
      return;
    }
    Playlist servicePlaylist = audioService.getPlaylist();
    if (servicePlaylist != null) {
      Playlist.ensureInitialized();
      // isIdenticalTo compares against the list this screen held before the load, not against
      // loadedPlaylist.
      if (!servicePlaylist.isIdenticalTo(playlist)) {
        // A service list that differs from the old local list and is not the same playlist as the
        // loaded one is left alone.
        if (!servicePlaylist.isSameAs(loadedPlaylist)) {
          return;
        }
        // The service's own index is kept when its item matches the service's current item.
        // Otherwise the current item is looked up in the loaded list, first as an item and then by
        // uri; for example, a match at position 5 moves the loaded list's index to 5.
        int index = servicePlaylist.getCurrentIndex();
        if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
          AudioItem current = audioService.getCurrentItem();
          if (current != null) {
            index = loadedPlaylist.indexOf(current);
            if (index == -1) {
              index = loadedPlaylist.indexOfUri(current.uri);
            }
          }
          else {
            index = -1;
          }
        }
        if (loadedPlaylist.isValidIndex(index)) {
          loadedPlaylist.setCurrentIndex(index);
        }
      }
      // The loaded list takes the service's playback state before the service switches to it.
      loadedPlaylist.playerState = audioService.getState();
    }
    audioService.setPlaylist(loadedPlaylist);
    audioService.startIndex = 0;
  }
  
  /**
   * Forgets the finished track-info lookup, as showTrackInfo does, so a cancel from the progress
   * dialog finds no task and a later save doesn't store the item as still being fetched.
   */
  void clearTrackInfoTask() {
    infoTask = null;
    pendingItem = null;
  }
  
  /**
   * A new track-info dialog starts at the top.
   */
  void resetTrackInfoScroll() {
    trackInfoScrollY = 0;
  }
  
  /**
   * Removes the progress dialog so that a later showDialog(3) creates it again.
   */
  void dismissPreparingDialog() {
    removeDialog(3);
  }
  
  /**
   * A null uri never counts as new, so it skips the stream metadata fetch.
   */
  private boolean isNewHtml(String html) {
    return html != null && !html.equals(lastBadHtml);
  }
  
  private boolean isPlayingThisPlaylist() {
    return audioService != null &&
           playlist != null &&
           playlist.isSameAs(audioService.getPlaylist());
  }
  
  /**
   * Before API 23 there is no runtime write-settings permission, so access is assumed.
   */
  private boolean canWriteSettings() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    }
    return true;
  }
  
  @Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }
  
  @Override protected void onRestart() {
    super.onRestart();
    // On return to the screen an expanded list is expanded again, and a saved one is reloaded with
    // a one-day maximum age.
    if (playlistExpandable) {
      AdBanner.refresh();
      PlaylistStatus status = Audio617190_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
        return;
      }
      else if (status == PlaylistStatus.SAVED) {
        long expiry = DateUtils.DAY_IN_MILLIS;
        requestPlaylistLoad(expiry);
      }
    }
  }  
  
  @Override protected void onResume() {
    super.onResume();
  }
  
  @Override public Object onRetainCustomNonConfigurationInstance() {
    // Set when the activity is destroyed for a configuration change and keeps state for the new
    // instance.
    retaining = true;
    return super.onRetainCustomNonConfigurationInstance();
  }
  
  /**
   * The info dialog's scroll position is read from the live view at save time, since
   * trackInfoScrollY is not updated while the user scrolls.
   */
  @Override public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (pendingItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingItem);
    }
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null) {
      View view = trackInfoView.findViewById(R.id.scrollview);
      if (view != null) {
        trackInfoScrollY = view.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", trackTitle);
    outState.putString("TrackInfoAlbum", trackAlbum);
    outState.putString("TrackInfoArtist", trackArtist);
    outState.putString("TrackInfoYear", trackYear);
    outState.putString("TrackInfoShoutcast", trackShoutcast);
    outState.putString("TrackInfoDescription", trackDescription);
    outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }
  
  @Override protected void onStart() {
    super.onStart();
    
    // The preference may have changed while the screen was stopped.
    playerType = PodcastPreferences.getPlayerType(this);
        
    // The audio service is bound with a START intent and player type 0. bindPending covers the
    // time until onServiceConnected.
    if (!serviceBound) { 
      if (!bindPending) {
        bindPending = true;
        Intent intent = new Intent("com.mivorio.dev746621.app1059582.audio.action.START", 
                                   null, 
                                   this, 
                                   AudioService.class);
        intent.putExtra("com.mivorio.dev746621.app1059582.extra.PLAYER_TYPE", 0);
        bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
      }
    }
    if (!cacheBound) {
      bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }
    // The receivers use LocalBroadcastManager, so they only see broadcasts sent within this
    // process. Each one is registered once and dropped again in onStop.
    if (audioReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev746621.app1059582.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev746621.app1059582.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev746621.app1059582.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev746621.app1059582.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev746621.app1059582.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null) {
        broadcastManager.registerReceiver(audioReceiver, filter);
      }
    }
    if (ringtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev746621.app1059582.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev746621.app1059582.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        broadcastManager.registerReceiver(ringtoneReceiver, filter);
      }
    }
    if (playlistReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev746621.app1059582.Audio617190.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev746621.app1059582.Audio617190.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev746621.app1059582.Audio617190.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev746621.app1059582.Audio617190.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev746621.app1059582.Audio617190.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        broadcastManager.registerReceiver(playlistReceiver, filter);
      }
    }
    // Without a connected service this shows the stopped, "no track" state until
    // onServiceConnected refreshes it.
    refreshPlaybackUi();
  }
 
  @Override protected void onStop() {
    super.onStop();
    
    // An expandable list is saved on stop unless the manager is already saving or expanding.
    if (playlistExpandable && !Audio617190_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }
    
    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }
    // Unbinding also covers a bind still pending, because bindService was called for it.
    if (serviceBound || bindPending) {
      unbindService(audioConnection);
      serviceBound = false;
      bindPending = false;
    }
    // onStart bound the cache service, connected or not.
    unbindService(cacheConnection);
    cacheBound = false;
    if (audioReceiver != null) {
      broadcastManager.unregisterReceiver(audioReceiver);
      audioReceiver = null;
    }
    if (ringtoneReceiver != null) {
      broadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistReceiver != null) {
      broadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }
    // Dropping the cached views makes the next start look them up again; a null seekBar also stops
    // any queued progress tick.
    trackTitleView = null;
    seekBar = null;
    hideRefreshProgress();
  }
          
  @Override protected void onUserLeaveHint() {
  }
  
  @Override public void attachAds() {
    super.attachAds();
    AdBanner.load(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdSettings.AdSize.DEFAULT);
  }
  
  /**
   * White asks for the toolbar theme's base colour as the accent. The indicator tint is the
   * toolbar's inactive variant of that accent, or the accent itself when there is no toolbar
   * theme.
   */
  private void applyThemeColors(int themeColor) {
    if (themeColor == Color.WHITE) {
      int toolbarTheme = ThemeUtils.getToolbarThemeRes(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
        Context toolbarContext = 
            ThemeUtils.getThemedContext(this, toolbarTheme);
        accentColor = ThemeUtils.getBaseColor(toolbarContext);
      }
    }
    else {
      accentColor = themeColor;
    }
    
    tintColor = accentColor;
    int toolbarTheme = ThemeUtils.getToolbarThemeRes(this, R.attr.toolbar_theme);    
    if (toolbarTheme != 0) {
      Context toolbarContext = 
          ThemeUtils.getThemedContext(this, toolbarTheme);
      tintColor = ThemeUtils.getInactiveColor(toolbarContext, accentColor);
    }
    
    ImageView imageView = (ImageView)findViewById(R.id.play);
    if (imageView != null) {
      imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView)findViewById(R.id.pause);
    if (imageView != null) {
      imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    TextView textView = (TextView)findViewById(R.id.track_title);
    if (textView != null) {
      textView.setTextColor(accentColor);
    }
    textView = (TextView)findViewById(R.id.time_current);
    if (textView != null) {
      textView.setTextColor(accentColor);
    }
    imageView = (ImageView)findViewById(R.id.prev);
    if (imageView != null) {
      imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView)findViewById(R.id.next);
    if (imageView != null) {
      imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView)findViewById(R.id.indicator_shuffle);
    if (imageView != null) {
      imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView)findViewById(R.id.indicator_repeat);
    if (imageView != null) {
      imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    }
    textView = (TextView)findViewById(R.id.time_total);
    if (textView != null) {
      textView.setTextColor(accentColor);
    }
  }
  
  /**
   * Maps a RingtoneManager type to its label. Any other value throws, and every call here passes
   * one of the three types.
   */
  private String soundTypeName(int type) {
    int resId = R.string.ringtone;
    switch (type) {
      default:
        throw new IllegalArgumentException("Invalid type: " + type);
      case RingtoneManager.TYPE_RINGTONE:
        resId = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        resId = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_ALARM:
        resId = R.string.alarm_sound;
        break;
    }
    return getString(resId);
  }
  
  /**
   * The checks run in this order: external storage mounted, playlist present, valid row, not a
   * live stream, and for ringtones a phone radio. Only then does SetRingtoneService get the item,
   * folder and type.
   */
  private void setAsSound(int position, int type) {
    if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      Toast.makeText(this, 
                     getString(R.string.unable_to_set_no_external_storage, soundTypeName(type)),
                     Toast.LENGTH_LONG).show();
      return;
    }
    
    AudioItem item = null;
    if (playlist != null) {
      if (playlist.isValidIndex(position)) {
        item = playlist.getItem(position);
      }
      if (item != null) {
        if (!item.type.isLive()) {
          if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, 
                           R.string.unable_to_set_ringtone_on_wifi, 
                           Toast.LENGTH_LONG).show();
            return;
          }
          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("com.mivorio.dev746621.app1059582.SetRingtoneService.AUDIO_ITEM", item);
          intent.putExtra("com.mivorio.dev746621.app1059582.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
          intent.putExtra("com.mivorio.dev746621.app1059582.SetRingtoneService.RINGTONE_TYPE", type);
          startService(intent);
        }
        else {
          Toast.makeText(this, 
                         getString(R.string.unable_to_set_live_stream, soundTypeName(type)),
                         Toast.LENGTH_LONG).show();
        }
      }
      else {
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      }
    }
    else {
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }
  }
  
  /**
   * The type (1 to 3) is stored and also used as the permission request code, so
   * onRequestPermissionsResult can map the answer back to a sound kind. With permission already
   * held, the sound is set at once and the pending state is cleared.
   */
  private void requestRingtonePermission(int type, int position) {
    pendingType = type;
    pendingIndex = position;
    boolean hasPermission = true;
    if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      hasPermission = false;
    }
    if (!hasPermission) {
      // When the system asks for a rationale, a confirm dialog comes first. OK launches the
      // request; Cancel or back clears the pending request.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showConfirmDialog(getString(R.string.file_save_permission_request), 
                          new DialogInterface.OnClickListener() {
          @Override public void onClick(DialogInterface dialog , int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                String permissions[] = {android.Manifest.permission.WRITE_EXTERNAL_STORAGE};
                ActivityCompat.requestPermissions(Audio617190.this, permissions, pendingType);
                break;
              case DialogInterface.BUTTON_NEGATIVE:
              default:
                pendingType = -1;
                pendingIndex = -1;
                break;
              }
            }
          }, new DialogInterface.OnCancelListener() {
            @Override public void onCancel(DialogInterface dialog) {
              pendingType = -1;
              pendingIndex = -1;
            }
        });
      }
      else {
        String permissions[] = {android.Manifest.permission.WRITE_EXTERNAL_STORAGE};
        ActivityCompat.requestPermissions(this, permissions, type);
      }
    }
    else {
      switch (type) {
      default:
        break;
      case 1: 
        setAsSound(position, RingtoneManager.TYPE_RINGTONE);
        break;
      case 2: 
        setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case 3: 
        setAsSound(position, RingtoneManager.TYPE_ALARM);
        break;
      }      
      pendingType = -1;
      pendingIndex = -1;
    }    
  }
  
  /**
   * OK opens the system write-settings screen for this package with request code 50. The answer
   * arrives in onActivityResult, which goes on to requestRingtonePermission.
   */
  private void requestWriteSettingsPermission(int type, int position) {
    pendingType = type;
    pendingIndex = position;
    showConfirmDialog(getString(R.string.write_settings_permission_request), 
                      new DialogInterface.OnClickListener() {
      @Override public void onClick(DialogInterface dialog , int which) {
        switch (which) {
          case DialogInterface.BUTTON_POSITIVE:
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:com.mivorio.dev746621.app1059582"));
            startActivityForResult(intent, 50);
            break;
          case DialogInterface.BUTTON_NEGATIVE:
          default:
            pendingType = -1;
            pendingIndex = -1;
            break;
          }
        }
      }, new DialogInterface.OnCancelListener() {
        @Override public void onCancel(DialogInterface dialog) {
          pendingType = -1;
          pendingIndex = -1;
        }
    });
  }
           
  /**
   * The playlist index moves before the adapter is asked for the row, so even an invalid row
   * leaves the index set. Nothing is sent unless the adapter has an item there and the service is
   * bound.
   */
  private void playTrackAt(int position) {
    if (playlist != null) {
      playlist.setCurrentIndex(position);
    }
    TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
    AudioItem item = adapter != null ? adapter.getItem(position) : null;
    if (item == null) {
      return;
    }
    if (audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.startIndex = 0;
      audioService.setAutoPlay(false);
      Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      serviceIntent.putExtra("com.mivorio.dev746621.app1059582.extra.TRACK_INDEX", position);
      startService(serviceIntent);
      // The title label is looked up again on the next setTrackTitleText.
      trackTitleView = null;
      // While the connection is not yet up, the same play intent is used to bind, and the UI
      // refresh waits for onServiceConnected.
      if (!serviceBound) {
        bindPending = true;
        bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
      }
      else {
        refreshPlaybackUi();
      }
    }
  }
  
  /**
   * statusText is updated even when the label is missing, so the text survives until the view
   * exists.
   */
  private void setTrackTitleText(String title) {
    statusText = title;
    if (trackTitleView == null) {
      trackTitleView = (TextView)findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(title);
    }
  }
  
  private void requestPlaylistLoad(long maxAge) {
    Intent intent = new Intent("com.mivorio.dev746621.app1059582.Audio617190.PlaylistManager.action.LOAD",
                               null,
                               this,
                               Audio617190_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev746621.app1059582.PlaylistManager.extra.FILENAME", "Audio617190_playlist.json");
    intent.putExtra("com.mivorio.dev746621.app1059582.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(intent);
  }
  
  private void savePlaylist() {
    Intent intent = new Intent("com.mivorio.dev746621.app1059582.Audio617190.PlaylistManager.action.SAVE",
                               null,
                               this,
                               Audio617190_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev746621.app1059582.PlaylistManager.extra.FILENAME", "Audio617190_playlist.json");
    // The manager serialises the list handed to it here, so it must be set before the SAVE intent
    // starts.
    Audio617190_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }
  
  /**
   * findFirstCompletelyVisibleItemPosition returns NO_POSITION when no row is fully visible, for
   * example when one tall row fills the screen; that is stored as 0. commit() writes synchronously.
   */
  private void saveListIndex() {
    if (layoutManager == null) {
      return;
    }
    int position = layoutManager.findFirstCompletelyVisibleItemPosition();
    if (position == RecyclerView.NO_POSITION) {
      position = 0;
    }
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putInt("listIndex", position);
        if (playlist != null) {
          // The player state name and current track index are stored next to the scroll position.
          editor.putString("playerState", playlist.playerState.name());
          editor.putInt("currentTrack", playlist.getCurrentIndex());
        }
        editor.commit();
      }
    }
  }
  
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // Broadcasts are ignored while the service plays a different playlist.
      if (!isPlayingThisPlaylist()) {
        return;
      }
      if ("com.mivorio.dev746621.app1059582.broadcast.STATE_CHANGED".equals(action)) {
        String extra =
            intent.getStringExtra("com.mivorio.dev746621.app1059582.extra.STATE"); 
        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(extra);
        switch (state) {
        default:
          break;
        // Stopped resets the progress, shows Play, stops the blink and clears the title unless it
        // already reads no_track.
        case Stopped:
          resetProgressDisplay();
          setPlayPauseVisiblity(false);
          stopBlinking();
          if (statusText != null && 
              !statusText.equals(getString(R.string.no_track))) {
            setTrackTitleText("");
          }
          break;
        case Paused: {
          setPlayPauseVisiblity(false);
          if (progressBlinker != null) {
            progressBlinker.reset();
          }
          break;
        }
        // Preparing shows the service's title, shows Pause and zeroes the progress before any
        // position arrives.
        case Preparing: 
          if (audioService != null) {
            setTrackTitleText(audioService.getTrackTitle());
          }
          setPlayPauseVisiblity(true);
          stopBlinking();
          if (seekBar != null) {
            seekBar.setProgress(0);
          }
          setCurrentTimeText("0:00");
          break;
        case Playing: 
          // Playing calls refreshPlaybackUi, which sets the duration and starts the one-second
          // progress poll.
          refreshPlaybackUi();
          setPlayPauseVisiblity(true);
          stopBlinking();
          break;
        }
        // Every state change redraws the rows so their status marks follow the service.
        RecyclerView.Adapter adapter =
            recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else if ("com.mivorio.dev746621.app1059582.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          int seekPos =
              intent.getIntExtra("com.mivorio.dev746621.app1059582.extra.SEEK_POSITION", 0);
          seekBar.setProgress(seekPos);
          setCurrentTimeText(TimeFormatter.format(seekPos));
        }
      }
      else if ("com.mivorio.dev746621.app1059582.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String currentText = null;
        String extra = 
            intent.getStringExtra("com.mivorio.dev746621.app1059582.extra.NOW_PLAYING_TEXT");
        // Empty text shows no_track. Non-empty text is blanked when the service has stopped and
        // the label shows something other than no_track.
        if (extra != null && extra.length() != 0) {
          currentText = extra;
          if (audioService != null && 
              audioService.getState() == AudioService.PlaybackState.Stopped && 
              statusText != null && 
              !statusText.equals(getString(R.string.no_track))) {
            currentText = "";
          }
        }
        else {
          currentText = getString(R.string.no_track);
        }
        setTrackTitleText(currentText);
      }
      else if ("com.mivorio.dev746621.app1059582.broadcast.TRACK_CHANGED".equals(action)) {
      }
      else if ("com.mivorio.dev746621.app1059582.broadcast.ERROR".equals(action)) {
        String errorMessage = 
            intent.getStringExtra("com.mivorio.dev746621.app1059582.extra.ERROR_MESSAGE");
        // A non-null error message replaces the title text.
        if (errorMessage != null) {
          setTrackTitleText(errorMessage);
        }
      }
    }
  }
  
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
    }
  }
  
  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!"com.mivorio.dev746621.app1059582.SetRingtoneService.RINGTONE_SET".equals(action)) {
      }
    }
  }
  
  /**
   * LOADED and EXPANDED both adopt the manager's current playlist, reapply the stored shuffle and
   * repeat modes, sync it into the service and redraw. Only LOADED saves it again, and only
   * EXPANDED hides the refresh progress.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
      boolean isCurrent = false;
      String action = intent.getAction();
      if ("com.mivorio.dev746621.app1059582.Audio617190.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed before the local playlist is replaced, so the comparison is with the old list:
        // the service counts as current when it has no list or holds the same playlist.
        isCurrent = audioService != null && 
                    (audioService.getPlaylist() == null || 
                     audioService.getPlaylist().isSameAs(playlist));
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist loadedPlaylist = Audio617190_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncWithService(playlist);
          refreshList();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
          savePlaylist();
          if (isCurrent) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
          refreshPlaybackUi();
          if (audioService != null &&
              isPlayingThisPlaylist() &&
              audioService.getState() == AudioService.PlaybackState.Paused) {
            if (progressBlinker != null) {
              progressBlinker.reset();
            }
          }   
        }
      }
      else if ("com.mivorio.dev746621.app1059582.Audio617190.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // When no saved playlist could be loaded, it is built again by expansion.
        expandPlaylist();
      }
      else if ("com.mivorio.dev746621.app1059582.Audio617190.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        isCurrent = audioService != null && 
                    (audioService.getPlaylist() == null || 
                     audioService.getPlaylist().isSameAs(playlist));
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist loadedPlaylist = Audio617190_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncWithService(playlist);
          refreshList();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
          if (isCurrent) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
        }
        hideRefreshProgress();
      }
      else if ("com.mivorio.dev746621.app1059582.Audio617190.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      }
      else if ("com.mivorio.dev746621.app1059582.Audio617190.PlaylistManager.broadcast.ERROR".equals(action)) {
        String statusString = intent.getStringExtra("com.mivorio.dev746621.app1059582.PlaylistManager.extra.STATUS");
        if (statusString != null) {
          // ERROR_EXPANDING also ends the refresh progress; the other statuses change nothing
          // here.
          PlaylistStatus status = PlaylistStatus.valueOf(statusString);
          switch (status) {
          default:
            return;
          case ERROR_SAVING:
          case ERROR_LOADING:
            break;
          case ERROR_EXPANDING:
            hideRefreshProgress();
            return;
          }
        }
      }
    }
  }
  
  /**
   * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE, as on a device
   * without a radio, returns false.
   */
  private boolean hasPhoneService() {
    TelephonyManager tm = 
        (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }
  
  /**
   * Expands the refresh item's action view when the menu exists; otherwise the request is stored
   * for onCreateOptionsMenu.
   */
  private void showRefreshProgress() {
    if (refreshItem != null) {
      MenuItemCompat.expandActionView(refreshItem);
      startProgressWhenReady = false;
    }
    else {
      startProgressWhenReady = true;
    }
  }
  
  private void hideRefreshProgress() {
    if (refreshItem != null) {
      MenuItemCompat.collapseActionView(refreshItem);
    }
    startProgressWhenReady = false;
  }
  
  /**
   * The seek bar is looked up again on every call. While the service plays this list it gets the
   * duration, position, time labels and seek listener; otherwise every control goes back to the
   * disabled "no track" state and the rows redraw.
   */
  private void refreshPlaybackUi() {
    seekBar = (SeekBar)findViewById(R.id.seekbar);
    if (seekBar == null) {
      return;
    }
    if (audioService != null && isPlayingThisPlaylist()) { 
      seekBar.setEnabled(true);
      if (audioService.hasTrack()) {
        seekBar.setMax(audioService.getDuration());
        // The title is only filled from the service when the label is not cached, no text is set,
        // or the text is no_track, so an error or stream text stays.
        if (trackTitleView == null || statusText == null ||
            statusText.equals(getString(R.string.no_track))) {
          setTrackTitleText(audioService.getTrackTitle());
        }
        int seekPos = audioService.getPosition();
        String seekText = "0:00";
        // A position of -1 gives progress 0 and "0:00"; for example 83,000 ms is formatted by
        // TimeFormatter.
        if (seekPos != -1) {
          seekBar.setProgress(seekPos);
          seekText = TimeFormatter.format(seekPos);
        }
        else {
          seekBar.setProgress(0);
        }
        setCurrentTimeText(seekText);
        int dur = audioService.getDuration();
        String durText = "0:00";
        if (dur != -1) {
          durText = TimeFormatter.format(dur);
        }
        setTotalTimeText(durText);
        if (audioService.isPlaying()) {
          seekBar.postDelayed(progressUpdater, 1000);
        }
      }
      else {
        seekBar.setProgress(0);
      }
      seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        @Override public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
          // Only drags by the user seek, and the service is only told while it plays this list;
          // the label follows the thumb either way.
          if (fromUser && audioService != null) {
            if (isPlayingThisPlaylist()) {
              audioService.seekTo(progress);
            }
            setCurrentTimeText(TimeFormatter.format(progress));
          }
        }
        @Override public final void onStartTrackingTouch(SeekBar seekBar) {
        }
        @Override public final void onStopTrackingTouch(SeekBar seekBar) {
        } 
      });
      setPlayPauseVisiblity(audioService.isPlaying());
    }
    else {
      seekBar.setEnabled(false);
      seekBar.setProgress(0);
      setPlayPauseVisiblity(false);
      setCurrentTimeText("0:00");
      setTotalTimeText("0:00");
      setTrackTitleText(getString(R.string.no_track));
      stopBlinking();
      RecyclerView.Adapter adapter =
          recyclerView.getAdapter();
      if (adapter != null) {
        adapter.notifyDataSetChanged();
      }
    }    
  }
  
  /**
   * A named preferences file for the shuffle and repeat modes, separate from the activity
   * preferences that hold the list scroll.
   */
  private SharedPreferences getPrefs() {
    return getSharedPreferences("com.mivorio.dev746621.app1059582.AudioActivity", 
                                Context.MODE_PRIVATE);
  }
  
  /**
   * The local list is shuffled when SHUFFLE is chosen. The service's list is shuffled as well
   * unless hasSameItems reports it matches the local list, or always when there is no local list.
   * The mode is then stored and any message shown.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
    if (playlist != null) {
      playlist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    Playlist servicePlaylist = 
      audioService != null ? audioService.getPlaylist() : null;
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        if (playlist != null ? !servicePlaylist.hasSameItems(playlist) : true) {
          servicePlaylist.shuffle();
        }
      }
    }
    updateShuffleIndicator(mode);
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }
  
  /**
   * SHUFFLE is tinted with the accent colour and SEQUENTIAL with the inactive tint, which also
   * resets the icon.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
    ImageButton shuffleIcon = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffleIcon == null) {
      return;
    }
    int tint = tintColor;
    switch (mode) {
    default:
    case SEQUENTIAL:
      shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
      tint = tintColor;
      break;
    case SHUFFLE:
      tint = accentColor;
      break;
    }
    shuffleIcon.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
  }

  /**
   * The service, the local list and the preferences all get the new mode, so a later load reads it
   * back through getRepeatMode.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String message) {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
    updateRepeatIndicator(mode);
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * ONE_TRACK shows the repeat-one icon; OFF and ALL_TRACKS share the plain icon and differ only
   * in tint.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
    ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
    if (repeatIcon == null) {
      return;
    }
    int tint = tintColor;
    switch (repeatMode) {
      default:
      case OFF:
        repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        tint = tintColor;
        break;
      case ONE_TRACK:
        repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
        tint = accentColor;
        break;
      case ALL_TRACKS: 
        repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        repeatIcon.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
        tint = accentColor;
        break;
      }
      repeatIcon.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
  }
  
  /**
   * The stored value decides, with SEQUENTIAL when the key is missing. The playlist, service and
   * SEQUENTIAL fallbacks are reached only if the preferences are unavailable.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode mode = null;
    SharedPreferences prefs = getPrefs(); 
    if (prefs != null) {
      String value = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
      mode = Playlist.ShuffleMode.valueOf(value);
    }
    if (mode == null) {
      if (playlist != null) {
        mode = playlist.shuffleMode;
      }
      else if (audioService != null) {
        mode = audioService.getShuffleMode();
      }
      else {
        mode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return mode;
  }

  /**
   * Same order as getShuffleMode, with OFF as the default.
   */
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode mode = null;
    SharedPreferences prefs = getPrefs(); 
    if (prefs != null) {
      String value = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
      mode = Playlist.RepeatMode.valueOf(value);
    }
    if (mode == null) {
      if (playlist != null) {
        mode = playlist.repeatMode;
      }
      else if (audioService != null) {
        mode = audioService.getRepeatMode();
      }
      else {
        mode = Playlist.RepeatMode.OFF;
      }
    }
    return mode;
  }
  
  /**
   * The manager gets a newly built playlist as its current one, plus the four resource array ids
   * and the file name, and saves after expanding. The result comes back as PLAYLIST_EXPANDED.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("com.mivorio.dev746621.app1059582.Audio617190.PlaylistManager.action.EXPAND", 
                               null,
                               getApplicationContext(),
                               Audio617190_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.cacheKey = "Audio617190/playlist_1059582_746621_617190";
    expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.playlistId = this.getClass().getName();
    Audio617190_PlaylistManager.setCurrentPlaylist(expander.build());
    intent.putExtra("com.mivorio.dev746621.app1059582.PlaylistManager.extra.FILES_RES_ID", 
                    R.array.Audio617190_track_files);
    intent.putExtra("com.mivorio.dev746621.app1059582.PlaylistManager.extra.TITLES_RES_ID", 
                    R.array.Audio617190_track_titles);
    intent.putExtra("com.mivorio.dev746621.app1059582.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
                    R.array.Audio617190_track_descriptions);
    intent.putExtra("com.mivorio.dev746621.app1059582.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
                    R.array.Audio617190_track_types);    
    intent.putExtra("com.mivorio.dev746621.app1059582.PlaylistManager.extra.FILENAME", 
                    "Audio617190_playlist.json");
    intent.putExtra("com.mivorio.dev746621.app1059582.PlaylistManager.extra.SAVE_AFTER_EXPANDING", 
                    true);
    startService(intent);
    showRefreshProgress();
  }
   
  /**
   * Pause shows only when the service is playing this list, and Play otherwise, so exactly one of
   * the two is visible.
   */
  private void setPlayPauseVisiblity(boolean playing) {
    playing = playing && isPlayingThisPlaylist();    
    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      if (playing) {
        playButton.setVisibility(View.GONE);
      }
      else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (playing) {
        pauseButton.setVisibility(View.VISIBLE);
      }
      else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }
  
  private void setTotalTimeText(String time) {
    // Views are looked up on first use and cached in the field.
    if (totalTimeView == null) {
      totalTimeView = (TextView)findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(time);
    }
  }
  
  private void setCurrentTimeText(String time) {
    if (currentTimeView == null) {
      currentTimeView = (TextView)findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(time);
    }
  }
    
  /**
   * One Toast is reused, so quick repeated taps replace its text instead of queueing toasts.
   */
  private void showToast(String msg) {
    if (msg != null && msg.length() > 0) { 
      if (statusToast == null) {
        statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (statusToast != null) {
        statusToast.setText(msg);
        statusToast.show();
      }
    }
  }
  
  /**
   * Nothing happens until the current-time label exists; afterwards the label is left visible.
   */
  private void stopBlinking() {
    if (progressBlinker != null && currentTimeView != null) {
      progressBlinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }
       
  private void resetProgressDisplay() {
    if (seekBar == null) {
      seekBar = (SeekBar)findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setCurrentTimeText("0:00");
  }
  
  /**
   * Brings the cache service's records in line with the playlist off the UI thread. activity must
   * be set before execute. The pass stops early when cancelled.
   */
  final class CacheSyncTask extends AsyncTask<Object, Void, Boolean>
  {     
    Audio617190       activity;
   
    @Override protected Boolean doInBackground(Object... params) {
      boolean didWork = false;
      if (activity.playlist != null && activity.cacheService != null) {
        // Both cache preferences are read once for the whole pass.
        boolean keepAfterPlay = CachePreferences.keepDownloads();
        boolean prefetch = CachePreferences.prefetchEnabled();
        if (activity.audioService == null) {
          for (int position = 0, n = activity.playlist.size(); position < n; position++) {
            if (isCancelled()) {
              break;
            }
            AudioItem item = activity.playlist.getItem(position);
            if (item != null) {
              String uri = item.uri;
              if (activity.cacheService.isTracked(uri)) {
                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                // A pinned item stays pinned only when downloads are kept and its cached file
                // exists. With keepDownloads false, existing stays false and every pinned item is
                // unpinned.
                if (cacheItem.pinned) {
                  boolean existing = false;
                  if (keepAfterPlay) {
                    existing = activity.cacheService != null && cacheItem.path != null &&
                               cacheItem.path.length() > 0 &&
                               new File(activity.cacheService.getCachedPath(cacheItem.path)).exists();
                  }
                  if (!existing) {
                    activity.cacheService.setPinned(uri, false);
                    didWork = true;
                  }
                }
                else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                  boolean existing = false;
                  if (keepAfterPlay) {
                    existing = activity.cacheService != null && cacheItem.path != null &&
                               cacheItem.path.length() > 0 &&
                               new File(activity.cacheService.getCachedPath(cacheItem.path)).exists();
                  }
                  if (existing) {
                    activity.cacheService.setPinned(uri, true);
                  }
                  else {
                    activity.cacheService.setStatus(uri, CacheItem.Status.NONE);
                  }
                  didWork = true;
                }
              }
            }
          }
        }
        else {
          boolean currentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
          // When the service plays another list, rows are matched against AudioItem.empty()
          // instead of a playing item.
          AudioItem playing = currentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
          for (int position = 0, n = activity.playlist.size(); position < n; position++) {
            if (isCancelled()) {
              break;
            }
            AudioItem item = activity.playlist.getItem(position);
            if (item != null) {
              String uri = item.uri;
              boolean isCurrentTrack = item.matches(playing);
              if (activity.cacheService.isTracked(uri)) {
                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                if (cacheItem.pinned) {
                  boolean existing = false;
                  if (keepAfterPlay) {
                    existing = activity.cacheService != null && cacheItem.path != null &&
                               cacheItem.path.length() > 0 &&
                               new File(activity.cacheService.getCachedPath(cacheItem.path)).exists();
                  }
                  if (!existing) {
                    activity.cacheService.setPinned(uri, false);
                    didWork = true;
                  }
                }
                else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                  boolean existing = false;
                  if (keepAfterPlay) {
                    existing = activity.cacheService != null && cacheItem.path != null &&
                               cacheItem.path.length() > 0 &&
                               new File(activity.cacheService.getCachedPath(cacheItem.path)).exists();
                  }
                  if (existing) {
                    activity.cacheService.setPinned(uri, true);
                  }
                  else {
                    activity.cacheService.setStatus(uri, CacheItem.Status.NONE);
                  }
                  didWork = true;
                }
                CacheItem.Status status = cacheItem.status;
                // With prefetch on, queued, downloadable, non-live rows start downloading.
                if (prefetch && status == CacheItem.Status.QUEUED) {
                  if (item.isDownloadable() && !item.type.isLive()) {
                    activity.cacheService.downloadFile(item.uri);
                  }
                }
                else if (status == CacheItem.Status.PLAYING || 
                          status == CacheItem.Status.STREAMING) {
                  if (!currentPlaylist || !isCurrentTrack) {
                    activity.cacheService.setStatus(uri, CacheItem.Status.STOPPED);
                    didWork = true;
                  }
                }
              }
              // The current track gets STREAMING or PLAYING while playing, or PAUSED while paused.
              if (currentPlaylist && isCurrentTrack) {
                if (activity.audioService.isPlaying()) {
                  CacheItem.Status playingStatus = activity.audioService.isStreaming() ? 
                                                   CacheItem.Status.STREAMING : CacheItem.Status.PLAYING;
                  activity.cacheService.setStatus(uri, playingStatus);
                  didWork = true;
                }
                else if (activity.audioService.isPaused()) {
                  activity.cacheService.setStatus(uri, CacheItem.Status.PAUSED);
                  didWork = true;
                }
              }
            }
          }
        }
      }
      else if (activity.playlist != null) {
        AudioCacheService service = activity.cacheService;
      }
      return didWork;
    }
    
    @Override protected void onPostExecute(Boolean didWork) {
      // The rows redraw only after a pass that changed something and was not cancelled.
      if (!isCancelled() && didWork && activity.recyclerView != null) {
        RecyclerView.Adapter adapter =
            activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
           
    @Override protected void onCancelled() {
    }
  }
  
  /**
   * The service object comes from the binder's serviceRef. After the UI refresh, the playlists are
   * reconciled: an empty service list takes this one, and a service list that isSameAs this one
   * replaces the local list and the adapter's. Pending autoplay runs after that.
   */
  private ServiceConnection audioConnection = new ServiceConnection() {
    @Override public final void onServiceConnected(ComponentName className, IBinder service) {
      ServiceBinder binder = (ServiceBinder)service;
      audioService = (AudioService)binder.serviceRef.get();
      serviceBound = true;
      refreshPlaybackUi();
      if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
        if (progressBlinker != null) {
          progressBlinker.reset();
        }
      }
      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist == null || servicePlaylist.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
        }
        else if (playlist.isSameAs(servicePlaylist)) {
          playlist = servicePlaylist;
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
          TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
          if (adapter != null) {
            adapter.setPlaylist(servicePlaylist);
          }
        }
        // The requested track, or track 0 for autoPlayPending, plays once and the request is
        // cleared.
        if (autoPlayTrack >= 0) {
          playTrackAt(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayPending = false;
        }
        else if (autoPlayPending) {
          playTrackAt(0);
          autoPlayPending = false;
        }
      }
      updateShuffleIndicator(getShuffleMode());
      updateRepeatIndicator(getRepeatMode());
    }

    @Override public final void onServiceDisconnected(ComponentName className) {
      // Only serviceBound is cleared; audioService keeps its last value.
      serviceBound = false;
    }
  };
  
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override public final void onServiceConnected(ComponentName className, IBinder service) {
      ServiceBinder binder = (ServiceBinder)service;
      cacheService = (AudioCacheService)binder.serviceRef.get();
      cacheBound = true;
      // The cache service gets its file names before the sync task reads its records.
      cacheService.setCurrentFile("audio_cache.dat");
      cacheService.preloadCache("Audio617190_cache.dat");
      cacheTask = new CacheSyncTask();
      cacheTask.activity = Audio617190.this;
      cacheTask.execute();
    }

    @Override public final void onServiceDisconnected(ComponentName className) {
      cacheBound = false;
      serviceHandle = null;
    }
  };
  
}
