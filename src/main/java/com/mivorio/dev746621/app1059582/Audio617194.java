/*
 * Shows a list of audio tracks and drives playback through a bound audio service, with a second
 * bound cache service that tracks downloaded copies of tracks. The playlist is built directly from
 * resource arrays or, when it has expandable tracks, loaded or expanded by a separate playlist
 * manager service whose results return as local broadcasts. The playlist field is shared with the
 * audio service: on connection, when the service's own non-empty list matches, the activity adopts
 * that instance, and when the service has no tracks the activity hands over its own. Playback
 * state, position and now-playing text come back as local broadcasts that update the seek bar,
 * time labels, title and play/pause buttons. Shuffle and repeat modes persist in shared
 * preferences, and setting a track as ringtone, notification or alarm sound passes through a
 * write-settings step and then a storage permission step.
 */
package com.mivorio.dev746621.app1059582;

import android.Manifest;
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
 * Serves as the click listener for the transport and mode buttons and as both track-adapter
 * listeners, which is why refreshList passes this activity to TrackListAdapter three times.
 */
public class Audio617194 extends MivorioActivity implements View.OnClickListener, TrackListAdapter.TrackAdapterClickListener, TrackListAdapter.TrackAdapterSelectListener {
	private static boolean sFirstRun = true;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private CacheCallback serviceHandle;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private boolean resumed;
	private LocalBroadcastManager localBroadcastManager;
	private SetRingtoneReceiver ringtoneReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private Playlist playlist;
	/**
	 * Both colours start at the same value and are overwritten by applyThemeColor, which derives
	 * the inactive colour from the active one.
	 */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;
	/**
	 * The pair holds a sound request (type 1, 2 or 3 and a track position) across the
	 * write-settings screen and the permission dialog; -1 in either means nothing is pending, and
	 * every outcome path resets both.
	 */
	private int pendingRingtoneType = -1;
	private int pendingPosition = -1;
	private AudioService audioService;
	private AudioCacheService cacheService;
	private MenuItem refreshMenuItem;
	private CacheSyncTask cacheSyncTask;
	private int backgroundColor;

	/**
	 * These ids go to showDialog and removeDialog; onCreateDialog builds the dialog for each and
	 * onPrepareDialog fills or starts work for it.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GETTING_TRACK_INFO = 3;

	private View trackInfoView;
	/**
	 * The trackInfo fields hold the text the info dialog shows, and onSaveInstanceState saves them
	 * so a recreated activity can show the same dialog again.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Non-null while the loading dialog is waiting for metadata; it is saved as GettingTrackInfo,
	 * and onCreate then treats track info as being restored.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * The running metadata loader, kept so that cancelling the loading dialog or destroying the
	 * activity can cancel it with interruption.
	 */
	TrackInfoTask trackInfoTask;
	boolean showingTrackInfo;
	/**
	 * Compared against a live item's uri in hasDifferentHtml; when they are equal the metadata
	 * fetch is skipped and empty metadata is shown instead. Saved and restored under the key
	 * LastBad7Html.
	 */
	volatile String lastBadHtml;
	/**
	 * Passed to TrackTitles.titleFor when a share text would otherwise be empty.
	 */
	int currentIndex = -1;

	/**
	 * The last text given to setTrackTitle; several paths overwrite the title only while this
	 * still equals the no_track text or is null.
	 */
	private String statusText;

	private PlayerType playerType = PlayerType.STREAM;
	private Toast statusToast = null;

	/**
	 * serviceBound is true from onServiceConnected until a disconnect or onStop; bindRequested
	 * marks a bindService call that has not been unbound yet, so onStart does not bind twice and
	 * onStop unbinds even before the connection arrives.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;

	private ServiceConnection audioConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder is cast to ServiceBinder and the service is read from its serviceRef; the
			// result can be null, which the later checks allow for.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;

			// Refreshes the controls first, then restarts the blinking time label when the service
			// is paused on this activity's playlist.
			updateServiceState();
			if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}

			// Make sure the service and audio tab have the same playlist
			if (playlist != null && audioService != null) {
				Playlist serviceList = audioService.getPlaylist();
				if (serviceList != null && serviceList.size() != 0) {
					// When the lists match, the activity takes the service's own instance so both
					// work on one Playlist object, and the adapter is pointed at it too.
					if (playlist.isSameAs(serviceList)) {
						playlist = serviceList;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(serviceList);
						}
					}
				}
				else {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				// A track requested through the AutoPlayTrack intent extra plays once, as soon as
				// the service is available, and is then cleared; expandPending instead plays the
				// first track.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					expandPending = false;
				}
				else if (expandPending) {
					playTrack(0);
					expandPending = false;
				}
			}
			updateModeIndicators();
		}
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	private boolean cacheBound;
	private ServiceConnection cacheConnection = new ServiceConnection() {
		// Every connection starts a fresh CacheSyncTask, and onStop cancels the current one.
		public void onServiceConnected(ComponentName className, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;

			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.preloadCache("Audio617194_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			// The task reads everything through its activity field, so that field must be set
			// before execute.
			cacheSyncTask.activity = Audio617194.this;
			cacheSyncTask.execute();
		}
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			serviceHandle = null;
		}
	};

	public class AudioServiceReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts are ignored unless the service is playing this activity's playlist, so
			// events about another list do not change this screen.
			if (!isPlayingPlaylist()) return;
			if ("com.mivorio.dev746621.app1059582.broadcast.STATE_CHANGED".equals(action)) {
				String name = intent.getStringExtra("com.mivorio.dev746621.app1059582.extra.STATE");
				switch(AudioService.PlaybackState.valueOf(name)) {
					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlinking();
						// On stop the title is blanked unless it already shows the no_track text;
						// the blanking also records the empty text in statusText.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;

					// Preparing shows the new track title, shows the pause button, stops blinking
					// and zeroes the bar and time before playback begins.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getTrackTitle());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;

					case Playing:
						updateServiceState();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;

					default:
						break;
				}
				// Every state change redraws the list so each row can show the new playback state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev746621.app1059582.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position extra falls back to 0 when missing and moves both the bar and
					// the current-time label.
					int position = intent.getIntExtra("com.mivorio.dev746621.app1059582.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			}
			else if ("com.mivorio.dev746621.app1059582.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.mivorio.dev746621.app1059582.extra.NOW_PLAYING_TEXT");
				// An empty or missing text becomes the no_track text. A non-empty text is blanked
				// when the service is stopped and the title already shows some other message, so a
				// stopped player does not show a stale track name.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				}
				else {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
							!(statusText == null || statusText.equals(getString(R.string.no_track)))) {
						text = "";
					}
				}
				setTrackTitle(text);
			}
			else if ("com.mivorio.dev746621.app1059582.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.mivorio.dev746621.app1059582.broadcast.ERROR".equals(action)) {
				// Error messages are only shown when present; a missing message leaves the title
				// as it is.
				String message = intent.getStringExtra("com.mivorio.dev746621.app1059582.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev746621.app1059582.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.mivorio.dev746621.app1059582.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Receives the results of loadPlaylist and expandPlaylist from the playlist manager service.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Playlist loadedPlaylist;
			Playlist.RepeatMode repeatMode;
			Playlist.ShuffleMode shuffleMode;
			boolean playlistWasPlaying;

			if ("com.mivorio.dev746621.app1059582.Audio617194.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist field is replaced: true when a service exists and
				// either has no playlist or plays the current one, so the new list should be
				// handed to it.
				playlistWasPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				// The modes come from preferences and are applied to the loaded list, so the
				// user's current choice wins over whatever the loaded playlist carried.
				repeatMode = getRepeatMode();
				shuffleMode = getShuffleMode();

				loadedPlaylist = Audio617194_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshList();
					updateModeIndicators();

					// Only the loaded branch saves here; expandPlaylist asks the manager to save
					// after expanding.
					savePlaylist();

					if (playlistWasPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					updateServiceState();
					// Same pause check as on service connection, so the time label blinks when the
					// loaded list is the paused one.
					if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			}
			else if ("com.mivorio.dev746621.app1059582.Audio617194.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist could be loaded, so the playlist is built again from the
				// resource arrays.
				expandPlaylist();
			}
			else if ("com.mivorio.dev746621.app1059582.Audio617194.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				playlistWasPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				repeatMode = getRepeatMode();
				shuffleMode = getShuffleMode();

				loadedPlaylist = Audio617194_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshList();
					updateModeIndicators();

					if (playlistWasPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				// Runs whether or not an expanded playlist was available, so the refresh progress
				// always ends.
				hideRefreshProgress();
			}
			else if ("com.mivorio.dev746621.app1059582.Audio617194.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.mivorio.dev746621.app1059582.Audio617194.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.mivorio.dev746621.app1059582.PlaylistManager.extra.STATUS");
				if (status != null) {
					// Only an expanding error needs handling here, because only expansion shows
					// the refresh progress.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;

						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Builds the share text as title (album, artist, year), leaving out empty parts. With title T,
	 * album A and year Y it gives "T (A, Y)"; with only artist B it gives "T (B)". A sharable item
	 * appends a space and its uri. Without a title the uri alone is used, and a null item or one
	 * with neither gives an empty string. Any other result is wrapped in the listening_to text.
	 */
	private String describeTrack(AudioItem item) {
		String result = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;

				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveYear = year != null && year.length() > 0;

				if (haveAlbum || haveArtist || haveYear) {
					title += " (";
					if (haveAlbum) {
						title += album;
						if (haveArtist) {
							title += ", " + artist;
						}
						if (haveYear) {
							title += ", " + year;
						}
					}
					else if (!haveArtist) {
						if (haveYear) {
							title += year;
						}
					}
					else {
						title += artist;
						if (haveYear) {
							title += ", " + year;
						}
					}
					title += ")";
				}
				if (item.isSharable()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.uri;
				}
				result = title;
			}
			else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					result = item.uri;
				}
			}
		}
		return result.length() > 0 ? getString(R.string.listening_to, result) : "";
	}

	private void loadPlaylist(long maxAgeMillis) {
		// Asks the playlist manager service to load the JSON playlist file, passing the maximum
		// age through as an extra; PlaylistManagerReceiver listens for this manager's
		// PLAYLIST_LOADED and PLAYLIST_NOT_LOADED broadcasts.
		Intent intent = new Intent("com.mivorio.dev746621.app1059582.Audio617194.PlaylistManager.action.LOAD", null, this, Audio617194_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev746621.app1059582.PlaylistManager.extra.FILENAME", "Audio617194_playlist.json");
		intent.putExtra("com.mivorio.dev746621.app1059582.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	private boolean expandPending;

	/**
	 * -1 means no track is waiting to play automatically.
	 */
	private int autoPlayTrack = -1;

	private static MivorioActivity.AdPolicy adPolicy = new MivorioActivity.AdPolicy();

	/**
	 * Created while the activity is constructed on the main thread, so posted runnables run on the
	 * UI thread.
	 */
	private final Handler handler = new Handler();

	private int displayRotation = -1;

	/**
	 * Decides whether the playlist comes from the manager service (load, expand, save in onStop,
	 * reload in onRestart) or is built directly; it is saved across recreation.
	 */
	private boolean playlistExpandable;

	private boolean progressVisible = false;

	// Blinks the current time while playback is paused
	private ProgressBlinker progressBlinker = new ProgressBlinker(new Runnable() {
		// Each run flips the time view's visibility; stopBlinking stops the blinker and leaves
		// the view visible.
		public void run() {
			// Each run flips visibility, so the label alternates between shown and hidden.
			if (currentTimeView != null) {
				currentTimeView.setVisibility(progressVisible ? View.VISIBLE : View.INVISIBLE);
				progressVisible = !progressVisible;
			}
		}
	});

	/**
	 * Receives fetched metadata and posts the dialog work to the handler, so it runs on the UI
	 * thread whatever thread calls it. The task and pending item are cleared first, so
	 * onSaveInstanceState stops saving the item and a late cancel finds nothing to cancel.
	 */
	void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				public void run() {
					String status;

					removeDialog(DIALOG_GETTING_TRACK_INFO);

					// Empty metadata is detected by reference to StreamMetadata.empty(); then only
					// the item title shows and the stream section is left empty.
					if (metadata == null || metadata == StreamMetadata.empty()) {
						trackInfoTitle = item.title;
						status = "";
					}
					else {
						String newline = System.getProperty("line.separator");
						String title = metadata.getTitle();
						// A stream title is appended under the item title after a blank line: item
						// "Radio" with stream title "Song" becomes "Radio", a blank line, then
						// "Song".
						if (title.length() > 0) {
							title = item.title + newline + newline + title;
						}
						else {
							title = item.title;
						}

						trackInfoTitle = title;

						// Builds five lines: online status, current and unique listeners, peak
						// listeners, maximum listeners and bitrate, joined by the platform line
						// separator.
						status =
								getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
								getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newline +
								getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newline +
								getString(R.string.metadata_max_listeners, metadata.maxListeners) + newline +
								getString(R.string.metadata_bitrate, metadata.bitrate);
					}

					trackInfoShoutcast = status;
					// Artist, album and year are blanked so onPrepareDialog hides those sections
					// for this kind of item.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear  = "";
					trackInfoDescription = item.description;

					trackInfoScrollY = 0;
					showingTrackInfo = true;

					showDialog(DIALOG_TRACK_INFO);
				}
			});
		}
	}

	private void updatePlayPauseButtons(boolean playing) {
		// The pause button shows only when playback is active on this activity's playlist;
		// otherwise the play button shows. Buttons are looked up lazily and reused.
		boolean isPlaying = playing && isPlayingPlaylist();

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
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
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private boolean startProgressWhenReady;

	private boolean needRefreshAction;

	private boolean hasDifferentHtml(String uri) {
		// False for a null uri and for the uri already recorded in lastBadHtml.
		return uri != null && !uri.equals(lastBadHtml);
	}

	/**
	 * Forgets the finished track-info load, as showTrackInfo does, so a cancel from the progress
	 * dialog finds no task and onSaveInstanceState no longer saves the item.
	 */
	void clearTrackInfoTask() {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
	}

	/**
	 * A new track-info dialog starts at the top.
	 */
	void resetTrackInfoScroll() {
		trackInfoScrollY = 0;
	}

	void dismissPreparingDialog() {
		removeDialog(DIALOG_GETTING_TRACK_INFO);
	}

	private boolean isCachedFileAvailable(String path) {
		// Needs the cache service to be bound and a non-empty path, then checks that the file
		// exists at the cached path the service maps it to.
		return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getCachedPath(path)).exists();
	}

	/**
	 * These flags decide which context menu entries appear and whether their handlers act;
	 * ringtone, notification and alarm start off and sharing starts on.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean showShareAction = true;

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Reconciles cache entries with the current settings and playback state: doInBackground runs
	 * off the UI thread and returns whether anything changed, and onPostExecute redraws the list
	 * on the UI thread. Each loop checks isCancelled so cancellation from onStop ends it early.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio617194 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist currentPlaylist = activity.playlist;
			boolean needAdapterUpdate = false;

			if (currentPlaylist != null && activity.cacheService != null) {
				boolean keepCached = CachePreferences.keepDownloads();
				boolean autoDownload = CachePreferences.prefetchEnabled();

				if (activity.audioService != null) {
					boolean playingThisList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service plays another list, the empty item is used as the current
					// item, so no track in this list counts as current.
					AudioItem currentItem = (playingThisList) ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int n = activity.playlist.size();
					for (int i = 0; i < n && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String uri = item.uri;
						boolean isCurrentItem = item.matches(currentItem);

						if (activity.cacheService.isTracked(uri)) {
							CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

							// A pinned entry stays pinned only when downloads are kept and its
							// file still exists.
							if (cacheItem.pinned) {
								if (!(keepCached && activity.isCachedFileAvailable(cacheItem.path))) {
									activity.cacheService.setPinned(uri, false);
									needAdapterUpdate = true;
								}
							}
							else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
								if (keepCached && activity.isCachedFileAvailable(cacheItem.path)) {
									activity.cacheService.setPinned(uri, true);
								}
								else {
									activity.cacheService.setStatus(uri, CacheItem.Status.NONE);
								}
								needAdapterUpdate = true;
							}

							// The status is read from the cacheItem fetched before the updates
							// above.
							CacheItem.Status status = cacheItem.status;
							// With prefetch on, queued entries start downloading, but only for
							// downloadable tracks that are not live streams.
							if (autoDownload && status == CacheItem.Status.QUEUED) {
								if (item.isDownloadable() && !item.type.isLive()) {
									activity.cacheService.downloadFile(item.uri);
								}
							}
							else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) && (!playingThisList || !isCurrentItem)) {
								activity.cacheService.setStatus(uri, CacheItem.Status.STOPPED);
								needAdapterUpdate = true;
							}
						}
						// The service's current track gets PLAYING, STREAMING or PAUSED to match
						// the service; other states leave it unchanged.
						if (playingThisList && isCurrentItem) {
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.cacheService.setStatus(uri, CacheItem.Status.STREAMING);
								}
								else {
									activity.cacheService.setStatus(uri, CacheItem.Status.PLAYING);
								}
								needAdapterUpdate = true;
							}
							else if (activity.audioService.isPaused()) {
								activity.cacheService.setStatus(uri, CacheItem.Status.PAUSED);
								needAdapterUpdate = true;
							}
						}
					}
				}
				else {
					// Without an audio service only the pin and downloaded reconciliation runs,
					// because the current track cannot be known.
					int n = activity.playlist.size();
					for (int i = 0; i < n && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String uri = item.uri;

						if (activity.cacheService.isTracked(uri)) {
							CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

							if (cacheItem.pinned) {
								if (!(keepCached && activity.isCachedFileAvailable(cacheItem.path))) {
									activity.cacheService.setPinned(uri, false);
									needAdapterUpdate = true;
								}
							}
							else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
								if (keepCached && activity.isCachedFileAvailable(cacheItem.path)) {
									activity.cacheService.setPinned(uri, true);
								}
								else {
									activity.cacheService.setStatus(uri, CacheItem.Status.NONE);
								}
								needAdapterUpdate = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}
			// The boolean is boxed into the Object result that onPostExecute casts back to
			// Boolean.
			return needAdapterUpdate;
		}

		@Override
		protected final void onPostExecute(Object o) {
			Boolean needUpdate = (Boolean)o;
			// The list is only redrawn when some entry changed and the activity still has its list
			// view.
			if (!isCancelled() && needUpdate && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case DIALOG_TRACK_INFO:
				// The inflated view is kept in a field because onPrepareDialog fills it and
				// onSaveInstanceState reads its scroll position.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).create();

			case DIALOG_GETTING_TRACK_INFO: {
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				// Cancelling the loading dialog cancels the loader and removes the dialog, so the
				// next showDialog builds a new one and onPrepareDialog starts a new load.
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				return dialog;
			}
		}
		return super.onCreateDialog(id);
	}

	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String text) {
		// The activity's list is updated first, then the service's list; both are shuffled at once
		// when shuffle is turned on.
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				// The service's list is shuffled only when hasSameItems reports it differs from
				// the activity's list, or when the activity has no list.
				if (!(playlist == null ? false : servicePlaylist.hasSameItems(playlist))) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences settings = getPrefs();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				// Stored under PLAYLIST_MODE, the key getShuffleMode reads, with commit so the
				// write finishes before the method returns.
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (text != null && text.length() > 0) {
			showToast(text);
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		// OFF and any other mode show the plain repeat icon in the inactive colour; ALL_TRACKS
		// shows it in the active colour; ONE_TRACK shows the repeat-one icon in the active colour.
		ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			switch (repeatMode) {
				case OFF: {
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ALL_TRACKS: {
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
					repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ONE_TRACK: {
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default: {
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String text) {
		// The mode goes to the service, the activity's playlist, the indicator and preferences
		// under REPEAT_MODE, the key getRepeatMode reads.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences settings = getPrefs();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (text != null && text.length() > 0) {
			showToast(text);
		}
	}

	@Override
	protected final void onControlColorsChanged(int listBackgroundColor, int foregroundColor) {
		// -1 means keep the current list background. The foreground colour is passed on, where -1
		// means use the theme colour.
		if (listBackgroundColor != -1) {
			backgroundColor = listBackgroundColor;
			LinearLayout group = (LinearLayout) findViewById(R.id.music_controls);
			if (group != null) {
				group.setBackgroundColor(backgroundColor);
			}
		}
		applyThemeColor(foregroundColor);
	}

	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
		// Each entry's item id is the track position and its group id selects the action: 6 info,
		// 1 ringtone, 2 notification sound, 3 alarm sound and 4 share. Nothing is added for an
		// invalid position.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// Setting a ringtone is offered only on a device that reports a phone type.
			if (ringtoneAllowed && hasPhoneService()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	public final void onTrackSelected(int position) {
		// Negative positions from the adapter are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Audio617194_activity_title);
	}

	@Override
	protected final boolean shouldShowAds() {
		return adPolicy.isAllowed(this, "none");
	}

	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		int id = view.getId();
		if (id == R.id.play) {
			// The service is given the activity's playlist and asked to play its current index, or
			// 0 when there is no playlist.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev746621.app1059582.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.mivorio.dev746621.app1059582.extra.PLAYER_TYPE", 0);
				startService(intent);
			}
		}
		else if (id == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.prev) {
			// When the service plays this list the previous action goes to the service; otherwise
			// only the activity's playlist position moves and the list is redrawn to show it.
			if (isPlayingPlaylist()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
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
		else if (id == R.id.next) {
			if (isPlayingPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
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
		else if (id == R.id.indicator_shuffle) {
			// The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast naming
			// the new state.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat) {
			// The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
			switch (getRepeatMode()) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();
		// Menus not built by onCreateTrackContextMenu can carry -1 as their item id, so those go
		// to the superclass.
		if (position == -1) {
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId()) {
			// Download and then play: a play intent for the service is wrapped in a PendingIntent
			// whose request code comes from IdGenerator, so separate requests get separate
			// PendingIntents. It also carries a PendingIntent that reloads the playlist, and the
			// cache service receives the play intent to fire once the download is ready.
			case 11: {
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
						int nonce = IdGenerator.next();

						String title = audioItem.title;

						Intent service = new Intent("com.mivorio.dev746621.app1059582.audio.action.PLAY", null, this, AudioService.class);
						service.putExtra("com.mivorio.dev746621.app1059582.extra.TRACK_INDEX", position);
						service.putExtra("com.mivorio.dev746621.app1059582.extra.PLAYER_TYPE", 0);
						if (playlist != null) {
							service.putExtra("com.mivorio.dev746621.app1059582.extra.PLAYLIST_ID", playlist.id);
						}
						service.putExtra("com.mivorio.dev746621.app1059582.extra.PLAYLIST_MANAGER_PREFIX", Audio617194_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							service.putExtra("com.mivorio.dev746621.app1059582.extra.TITLE", title);
						}
						Intent loadIntent = Audio617194_PlaylistManager.createLoadIntent(this, "Audio617194_playlist.json");
						service.putExtra("com.mivorio.dev746621.app1059582.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

						PendingIntent intent = PendingIntent.getService(this, nonce, service, 0);
						// A null PendingIntent ends the request with an error toast and no
						// download.
						if (intent == null) {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
						if (cacheService != null) {
							cacheService.download(audioItem.uri, false, true, intent);
						}
						else {
							service = new Intent("com.mivorio.dev746621.app1059582.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							service.putExtra("com.mivorio.dev746621.app1059582.extra.FROM_URI", audioItem.uri);
							service.putExtra("com.mivorio.dev746621.app1059582.extra.AUTOPLAY", true);
							service.putExtra("com.mivorio.dev746621.app1059582.extra.AUTOPLAY_INTENT", intent);
							startService(service);
						}
					}
				}
				return true;
			}
			// Download only: same checks as above but without autoplay and without a play intent.
			case 12: {
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
						if (cacheService != null) {
							cacheService.downloadFile(audioItem.uri);
						}
						else {
							Intent service = new Intent("com.mivorio.dev746621.app1059582.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							service.putExtra("com.mivorio.dev746621.app1059582.extra.FROM_URI", audioItem.uri);
							service.putExtra("com.mivorio.dev746621.app1059582.extra.AUTOPLAY", false);
							startService(service);
						}
					}
				}
				return true;
			}
			case 13: {
				// Cancelling only works through a bound cache service; otherwise nothing happens.
				if (playlist != null && cacheService != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.uri);
					}
				}
				return true;
			}

			case 19: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						if (cacheService != null) {
							cacheService.deleteCached(audioItem.uri);
						}
						else {
							Intent service = new Intent("com.mivorio.dev746621.app1059582.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							service.putExtra("com.mivorio.dev746621.app1059582.extra.FROM_URI", audioItem.uri);
							startService(service);
						}
					}
				}
				return true;
			}

			case 1: {
				// The ringtone path first needs permission to write system settings; after that
				// ensureStoragePermission checks storage. Groups 2 and 3 follow the same two
				// steps.
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						ensureStoragePermission(1, position);
					}
					else {
						requestWriteSettings(1, position);
					}
				}
				return true;
			}
			case 2: {
				if (notificationAllowed) {
					if (canWriteSettings()) {
						ensureStoragePermission(2, position);
					}
					else {
						requestWriteSettings(2, position);
					}
				}
				return true;
			}
			case 3: {
				if (alarmAllowed) {
					if (canWriteSettings()) {
						ensureStoragePermission(3, position);
					}
					else {
						requestWriteSettings(3, position);
					}
				}
				return true;
			}

			case 16: {
				// Acts only when the track belongs to the service's playlist and is its current
				// track; it then pauses the service as a whole.
				if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);

					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				return true;
			}
			case 17: {
				// Stop acts under the same conditions as pause: only on the service's current
				// track in this list.
				if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);

					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				return true;
			}
			case 18: {
				// Restart from the beginning: on the service's current track the service seeks to
				// 0 and the cached progress is reset; on any other track only the cached progress
				// resets, which needs the cache service.
				if (audioService != null && playlist != null) {
					boolean cacheReset = false;

					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(position), 0);
						}
						cacheReset = true;
					}
					else {
						if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(position), 0);
							cacheReset = true;
						}
					}
					if (cacheReset) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				return true;
			}

			case 14:
			case 15: {
				playTrack(position);
				return true;
			}

			case 4: {
				if (shareAllowed) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							// An item without title or uri gives an empty description, so the text
							// falls back to TrackTitles.titleFor.
							String shareText = describeTrack(audioItem);
							if (shareText.length() == 0) {
								shareText = getString(R.string.listening_to, TrackTitles.titleFor(this, currentIndex));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				return true;
			}

			case 6: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						// Only the item is stored here; showing the loading dialog runs
						// onPrepareDialog, which starts the metadata load.
						pendingTrackInfoItem = audioItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				return true;
			}

			default:
				return super.onContextItemSelected(item);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setActivityTitle(R.string.Audio617194_activity_title);

		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		// The stub is replaced by the music controls layout; NO_ID as the inflated id leaves the
		// inflated root with the id from its own layout. If inflation returns null the stub is
		// hidden.
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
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
		ImageButton button = (ImageButton)findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		// The list view is found directly and used without a null check, so the layout must
		// contain it.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean restoringTrackInfo;
		if (savedInstanceState != null) {
			// restoringTrackInfo is true when either the info dialog or the loading dialog was up
			// before recreation.
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null) {
				restoringTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				// The saved title is put back into the view and into statusText.
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else {
			restoringTrackInfo = false;
		}

		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
		}
		expandPending = false;

		// When the manager is idle, expandable playlists are loaded through it; otherwise the
		// playlist is built directly from four resource arrays with the saved modes and this class
		// name as its id.
		if (!Audio617194_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.hasExpandableTracks(this, R.array.Audio617194_track_types, R.array.Audio617194_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// A fresh start accepts a saved playlist up to one day old. While a track-info
				// dialog is being restored, the maximum age passed is 0.
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
			}
			else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.cacheKey = "Audio617194/playlist_1059582_746621_617194";
				Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Audio617194_track_files,
						R.array.Audio617194_track_titles, R.array.Audio617194_track_descriptions, R.array.Audio617194_track_types);
				resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.playlistId = getClass().getName();
				playlist = resourceExpander.build();
				refreshList();
			}
		}
		else {
			// While the manager is busy, a fresh start still works out whether the refresh action
			// is needed. If it is expanding, the progress is shown or deferred until the menu
			// exists.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.hasExpandableTracks(this, R.array.Audio617194_track_types, R.array.Audio617194_track_files);
			}
			if (Audio617194_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		// Volume keys then control the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdBanner.load(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdSettings.AdSize.DEFAULT);

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// -1 selects the theme's toolbar colour for the controls.
		applyThemeColor(-1);
	}

	private void playTrack(int position) {
		// The current index is set even when nothing is played afterwards.
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
		// Playback starts only when the adapter has an item at the position and the service is
		// known.
		if ((adapter != null ? adapter.getItem(position) : null) != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev746621.app1059582.extra.TRACK_INDEX", position);
			startService(intent);
			// Cleared so the next setTrackTitle looks the view up again.
			trackTitleView = null;
			if (!serviceBound) {
				bindRequested = true;
				// When not yet bound, the same play intent is used to bind and the connection
				// callback refreshes the state instead.
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updateServiceState();
		}
	}

	// Hands the new playlist to the service, keeping the service's current track where possible
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.ensureInitialized();
				// If the service's list is not identical to the activity's list and also not the
				// same list as the new one, the service is left unchanged. When it is the same
				// list, the current track is carried over: the service's index if it still points
				// at the service's current item, otherwise that item's position in the new list,
				// found by item and then by uri.
				if (!servicePlaylist.isIdenticalTo(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int restoredCurrentIndex = servicePlaylist.getCurrentIndex();
					// Worked case: the service's list has index 3 but its current item now sits at
					// 5 in the new list, so 5 is found and set; if the item is not found, -1 is
					// invalid and the new list keeps its own index.
					if (restoredCurrentIndex == -1 || !AudioItem.isSame(servicePlaylist.getItem(restoredCurrentIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							restoredCurrentIndex = newPlaylist.indexOf(currentItem);
							if (restoredCurrentIndex == -1) {
								restoredCurrentIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else {
							restoredCurrentIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(restoredCurrentIndex)) {
						newPlaylist.setCurrentIndex(restoredCurrentIndex);
					}
				}
				// The new list records the service's playback state before it is handed over.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	private void resetProgress() {
		// The seek bar is looked up lazily, and the time label resets even when no bar exists.
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	private void startBlinking() {
		if (progressBlinker != null) {
			// reset on the blinker is called only from here, which the paused and connection paths
			// use to restart the blinking.
			progressBlinker.reset();
		}
	}

	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	private void savePlaylist() {
		// The playlist is placed in the manager's static slot before the service starts, for the
		// SAVE action to write to the JSON file.
		Intent intent = new Intent("com.mivorio.dev746621.app1059582.Audio617194.PlaylistManager.action.SAVE", null, this, Audio617194_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev746621.app1059582.PlaylistManager.extra.FILENAME", "Audio617194_playlist.json");
		Audio617194_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	private SharedPreferences getPrefs() {
		// A named preferences file for the modes, separate from the activity-private preferences
		// that hold the list position.
		return getSharedPreferences("com.mivorio.dev746621.app1059582.AudioActivity", Context.MODE_PRIVATE);
	}

	private Playlist.RepeatMode getRepeatMode() {
		// The stored name defaults to OFF. The null fallback uses the playlist, then the service,
		// then OFF.
		Playlist.RepeatMode repeatMode;
		SharedPreferences settings = getPrefs();
		if (settings != null) {
			repeatMode = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		else {
			repeatMode = null;
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			}
			else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences settings = getPrefs();
		if (settings != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			}
			else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Creates the adapter once and later only swaps its playlist, then scrolls back to the saved
	 * list position.
	 */
	private void refreshList() {
		if (recyclerView == null) return;

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio617194));
		}
		else {
			TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		if (playlist != null) {
			if (audioService != null) {
				// A pending auto-play track plays only when the service is preparing, or is paused
				// on another list. Example: autoPlayTrack 2 with the service paused on another
				// list plays track 2; with the service playing, the request is dropped.
				if (autoPlayTrack >= 0) {
					boolean playlistWasPlaying = playlist.isSameAs(audioService.getPlaylist());
					if (audioService.isPreparing() || (audioService.isPaused() && !playlistWasPlaying)) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					expandPending = false;
				}
				else if (expandPending) {
					boolean playlistWasPlaying = playlist.isSameAs(audioService.getPlaylist());
					if (audioService.isPreparing() || (audioService.isPaused() && !playlistWasPlaying)) {
						playTrack(0);
					}
					expandPending = false;
				}
			}
		}
	}

	private void saveListIndex() {
		if (layoutManager != null) {
			// When no row is fully visible the position 0 is stored.
			int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (firstVisibleItem == RecyclerView.NO_POSITION) {
				firstVisibleItem = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisibleItem);
					if (playlist != null) {
						// The player state and current track are stored next to the list position.
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void expandPlaylist() {
		// Uses the application context for the intent. The manager's static slot gets a playlist
		// built from an expander without the resource arrays, while the array ids travel as extras
		// and the manager is asked to save after expanding.
		Intent intent = new Intent("com.mivorio.dev746621.app1059582.Audio617194.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio617194_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.cacheKey = "Audio617194/playlist_1059582_746621_617194";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.playlistId = getClass().getName();
		Audio617194_PlaylistManager.setLoadedPlaylist(expander.build());

		intent.putExtra("com.mivorio.dev746621.app1059582.PlaylistManager.extra.FILES_RES_ID", R.array.Audio617194_track_files);
		intent.putExtra("com.mivorio.dev746621.app1059582.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio617194_track_titles);
		intent.putExtra("com.mivorio.dev746621.app1059582.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio617194_track_descriptions);
		intent.putExtra("com.mivorio.dev746621.app1059582.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio617194_track_types);

		intent.putExtra("com.mivorio.dev746621.app1059582.PlaylistManager.extra.FILENAME", "Audio617194_playlist.json");
		intent.putExtra("com.mivorio.dev746621.app1059582.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		// Shows the progress now or defers it until the refresh menu item exists.
		showRefreshProgress();
	}

	private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// Only user drags matter: the service seeks only when it plays this list, but the time
			// label follows the drag either way.
			if (fromUser && audioService != null) {
				if (isPlayingPlaylist()) {
					audioService.seekTo(progress);
				}
				setCurrentTime(TimeFormatter.format(progress));
			}
		}
		public void onStartTrackingTouch(SeekBar seekBar) {}
		public void onStopTrackingTouch(SeekBar seekBar) {}
	};

	private void stopBlinking() {
		// Does nothing until the time label has been looked up, because the label must be left
		// visible after stopping.
		if (progressBlinker != null && currentTimeView != null) {
			progressBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private boolean isPlayingPlaylist() {
		// True only when a service exists and its playlist is the same list as the activity's.
		return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
	}

	private boolean canWriteSettings() {
		// System.canWrite exists from Android M; earlier versions grant settings writes at install
		// time, so they count as allowed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	private void ensureStoragePermission(int requestType, int itemIndex) {
		// The request is recorded first so the permission dialog callbacks can finish it later.
		pendingRingtoneType = requestType;
		pendingPosition = itemIndex;

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {

			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE: // OK button
										// The pending type (1, 2 or 3) becomes the permission
										// request code, which onRequestPermissionsResult maps back
										// to a sound type.
										ActivityCompat.requestPermissions(Audio617194.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRingtoneType);
										break;
									case DialogInterface.BUTTON_NEGATIVE: // Cancel button
									default:
										pendingRingtoneType = -1;
										pendingPosition = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRingtoneType = -1;
								pendingPosition = -1;
							}
						});
			}
			else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestType);
			}
		}
		else {
			// Request types 1, 2 and 3 map to sound types 1, 2 and 4
			switch(requestType) {
				case 1:
					setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
			}

			pendingRingtoneType = -1;
			pendingPosition = -1;
		}
	}

	private void showConfirmDialog(String message,
	                               DialogInterface.OnClickListener clickListener,
	                               DialogInterface.OnCancelListener cancelListener) {
		// One listener serves both buttons; its which argument tells OK from Cancel.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	private void requestWriteSettings(int requestType, int itemIndex) {
		pendingRingtoneType = requestType;
		pendingPosition = itemIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: // OK button
								// Opens the system screen that lets this package write settings,
								// with request code 50 for onActivityResult.
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.mivorio.dev746621.app1059582"));
								startActivityForResult(intent, 50);
								break;
							case DialogInterface.BUTTON_NEGATIVE: // Cancel button
							default:
								pendingRingtoneType = -1;
								pendingPosition = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRingtoneType = -1;
						pendingPosition = -1;
					}
				});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			// On return from the settings screen a granted write permission continues to the
			// storage step with the saved request; a refusal drops it.
			if (canWriteSettings()) {
				if (pendingRingtoneType != -1 && pendingPosition != -1) {
					ensureStoragePermission(pendingRingtoneType, pendingPosition);
				}
			}
			else {
				pendingRingtoneType = -1;
				pendingPosition = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
	                                       String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1: {
				// The stored position is used because the permission result carries only the
				// request code.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// The pending request is cleared after every result, including codes passed to the
		// superclass.
		pendingRingtoneType = -1;
		pendingPosition = -1;
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public final void attachAds() {
		super.attachAds();

		LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
		// Loads the banner into the same ad layout that onCreate loads into.
		AdBanner.load(this, layout, AdSettings.AdSize.DEFAULT);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		// When sharing is enabled the share item is always shown as an action with the share icon;
		// otherwise it is removed.
		if (showShareAction) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		// The refresh action exists only for expandable playlists. A progress deferred in
		// showRefreshProgress is started now that the item exists.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (startProgressWhenReady) {
				showRefreshProgress();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateCommonOptionsMenu(menuInflater, menu);
	}

	// Starts the refresh progress, or defers it until the menu item exists
	private void showRefreshProgress() {
		boolean deferred;
		if (refreshMenuItem != null) {
			// Expanding the item's action view shows the refresh progress.
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			deferred = false;
		}
		else {
			deferred = true;
		}
		// startProgressWhenReady ends up true only when the progress could not start because the
		// menu item does not exist yet. onCreateOptionsMenu checks it and calls this method again.
		// It is also saved across recreation as StartProgressWhenActionReady.
		startProgressWhenReady = deferred;
	}

	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		// Clearing the deferral here keeps a later menu creation from starting progress that has
		// already ended.
		startProgressWhenReady = false;
	}

	@Override
	protected void onDestroy() {
		// The loader is cancelled with interruption and the service reference dropped before the
		// superclass runs.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The list position is saved on every pause, so refreshList can scroll back.
		saveListIndex();

		resumed = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case DIALOG_TRACK_INFO: {
				// Nothing is filled unless the info dialog is meant to be visible and its view
				// exists.
				if (showingTrackInfo && trackInfoView != null) {
					TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						// An empty title falls back to the track_has_no_title text.
						textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
					}
					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					TextView trackInfoText = (TextView)trackInfoView.findViewById(R.id.artist_text);
					// Each section (artist, album, year, stream, description) shows its heading,
					// divider and text only when its value is non-empty and hides all three
					// otherwise.
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (trackInfoText != null) {
							trackInfoText.setText(trackInfoArtist);
							trackInfoText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (trackInfoText != null) trackInfoText.setVisibility(View.GONE);
					}
					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					trackInfoText = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (trackInfoText != null) {
							trackInfoText.setText(trackInfoAlbum);
							trackInfoText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (trackInfoText != null) trackInfoText.setVisibility(View.GONE);
					}
					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					trackInfoText = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (trackInfoText != null) {
							trackInfoText.setText(trackInfoYear);
							trackInfoText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (trackInfoText != null) trackInfoText.setVisibility(View.GONE);
					}
					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					trackInfoText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (trackInfoText != null) {
							trackInfoText.setText(trackInfoShoutcast);
							trackInfoText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (trackInfoText != null) trackInfoText.setVisibility(View.GONE);
					}
					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					trackInfoText = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (trackInfoText != null) {
							trackInfoText.setText(trackInfoDescription);
							trackInfoText.setVisibility(View.VISIBLE);
							final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scroll != null) {
								// Posted so the saved scroll offset is applied after the text has
								// been laid out.
								scroll.post(new Runnable() {
									public void run() {
										scroll.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else {
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (trackInfoText != null) trackInfoText.setVisibility(View.GONE);
					}
				}
				break;
			}

			case DIALOG_GETTING_TRACK_INFO: {
				final AudioItem item = pendingTrackInfoItem;
				if (item != null) {
					// Live items get a stream metadata load unless their uri matches lastBadHtml,
					// in which case empty metadata is shown at once.
					if (item.type.isLive()) {
						if (hasDifferentHtml(item.uri)) {
							pendingTrackInfoItem = item;
							Audio617194_StreamInfoCallback trackInfoCallback = new Audio617194_StreamInfoCallback(this, item);
							MetadataLoader metadataLoader = new MetadataLoader(trackInfoCallback);
							trackInfoTask = metadataLoader;
							metadataLoader.execute(new String[]{
									item.uri
							});
						}
						else {
							showTrackInfo(item, StreamMetadata.empty());
						}
					}
					else {
						pendingTrackInfoItem = item;
						Audio617194_FileInfoCallback trackInfoCallback = new Audio617194_FileInfoCallback(this, item);
						// Asset tracks are opened from the app's assets under the playlist folder:
						// folder "audio" with uri "a.mp3" opens "audio/a.mp3"; an empty or null
						// folder uses the uri alone.
						if (item.isAsset()) {
							AssetMetadataLoader assetMetadataLoader = new AssetMetadataLoader(trackInfoCallback);
							trackInfoTask = assetMetadataLoader;

							try {
								String trackFile = item.uri;
								String folder = playlist != null ? playlist.folder : null;
								if (folder != null && !"".equals(folder)) {
									trackFile = folder + "/" + trackFile;
								}
								AssetFileDescriptor afd = getAssets().openFd(trackFile);
								assetMetadataLoader.execute(new AssetFileDescriptor[]{
										afd
								});
							}
							catch (IOException e) {
								e.printStackTrace();
								trackInfoTask = null;
								pendingTrackInfoItem = null;
								if (handler != null) {
									handler.post(new Audio617194_NoAssetRunnable(this, item));
								}
							}
						}
						else {
							// Tracks that are neither live nor assets are read from their uri by
							// the remote loader.
							RemoteMetadataLoader remoteMetadataLoader = new RemoteMetadataLoader(trackInfoCallback);
							trackInfoTask = remoteMetadataLoader;
							remoteMetadataLoader.execute(new String[]{
									item.uri
							});
						}
					}
				}
				else {
					// With no pending item, for example after recreation once the load had
					// finished, both dialogs are removed in a posted runnable, after showDialog
					// has returned.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(DIALOG_TRACK_INFO);
								removeDialog(DIALOG_GETTING_TRACK_INFO);
							}
						});
					}
				}
				break;
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the shuffle and repeat submenu entries that match the stored modes each time the
		// menu is prepared.
		MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeItem != null) {
			SubMenu shuffleModeMenu = shuffleModeItem.getSubMenu();
			if (shuffleModeMenu != null) {
				MenuItem shuffleModeOption = shuffleModeMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (shuffleModeOption != null) {
					shuffleModeOption.setChecked(true);
				}
			}
		}
		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeItem != null) {
			SubMenu repeatModeMenu = repeatModeItem.getSubMenu();
			if (repeatModeMenu != null) {
				int repeatOptionId;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case ONE_TRACK: {
						repeatOptionId = R.id.repeat_mode_single;
						break;
					}
					case ALL_TRACKS: {
						repeatOptionId = R.id.repeat_mode_all;
						break;
					}
					default: {
						repeatOptionId = R.id.repeat_mode_off;
						break;
					}
				}
				MenuItem repeatModeOption = repeatModeMenu.findItem(repeatOptionId);
				if (repeatModeOption != null) {
					repeatModeOption.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		boolean handled = false;

		switch (itemId) {
			case R.id.stop: {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			}

			case R.id.refresh: {
				// Saving the list position first lets the refreshed list scroll back to it.
				saveListIndex();
				expandPlaylist();
				handled = true;
				break;
			}

			case R.id.share: {
				String shareText = "";
				// With a current track the text is listening_to plus the title, unless the title
				// is the no_track text, followed by the uri for sharable items. Without one, the
				// playlist's current item is described instead.
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getTrackTitle();
					if (title != null && title.length() > 0) {
						if (!title.equals(getString(R.string.no_track))) {
							shareText = getString(R.string.listening_to, title);
						}
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isSharable()) {
						if (shareText.length() > 0) {
							shareText += " ";
						}
						shareText += currentItem.uri;
					}
				}
				else {
					if (playlist != null && playlist.getCurrentIndex() != -1) {
						shareText = describeTrack(playlist.getCurrentItem());
					}
				}
				// An empty result falls back to TrackTitles.titleFor.
				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to, TrackTitles.titleFor(this, currentIndex));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);
				handled = true;
				break;
			}

			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}

			case R.id.repeat_mode_off: {
				// Repeat choices from the menu apply only while a playlist exists and show no
				// toast.
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}

			// The shuffle entries apply the mode without setting handled, so the superclass also
			// receives these items.
			case R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}
			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}
		}

		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
			return false;
		}
		return true;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists react: an EXPANDED status expands again and a SAVED status
		// reloads the file.
		if (playlistExpandable) {
			AdBanner.refresh();
			PlaylistStatus playlistStatus = Audio617194_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (playlistStatus == PlaylistStatus.SAVED) {
				// This is the same one-day limit as in onCreate.
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected final String getActivityTypeName() {
		return "Audio";
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		resumed = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The keys match those read in onCreate. The info dialog's scroll offset is read from its
		// view at save time, so the restored dialog opens at the same place.
		super.onSaveInstanceState(outState);

		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	private void setCurrentTime(String time) {
		// The label is looked up once and reused until the activity forgets it.
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private void setTrackTitle(String text) {
		// statusText is recorded even when the view is missing, so later checks and the saved
		// state still see the text.
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	private void showToast(String status) {
		// One Toast instance is reused with its text replaced on each call; empty or null text
		// shows nothing.
		if (status != null && status.length() > 0) {
			if (statusToast == null) {
				statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (statusToast != null) {
				statusToast.setText(status);
				statusToast.show();
			}
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			// SEQUENTIAL and any other mode show the shuffle icon in the inactive colour; SHUFFLE
			// only changes the colour filter to active.
			switch (shuffleMode) {
				case SEQUENTIAL: {
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case SHUFFLE: {
					shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default: {
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		// The player type is read from preferences on each start.
		playerType = PodcastPreferences.getPlayerType(this);
		// Binds the audio service with its START action unless a bind is already active or
		// pending.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.mivorio.dev746621.app1059582.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev746621.app1059582.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound again on each start because onStop always unbinds it.
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only if not already registered; onStop unregisters them and
		// nulls the fields so the next start registers again.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev746621.app1059582.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev746621.app1059582.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev746621.app1059582.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev746621.app1059582.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev746621.app1059582.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev746621.app1059582.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev746621.app1059582.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev746621.app1059582.Audio617194.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev746621.app1059582.Audio617194.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev746621.app1059582.Audio617194.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev746621.app1059582.Audio617194.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev746621.app1059582.Audio617194.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Brings the controls up to date with whatever the service state is at start.
		updateServiceState();
	}

	private void updateServiceState() {
		// The seek bar is looked up again on each call because onStop forgets it.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			// When the service is missing or plays another list, the controls reset to zero times,
			// the play button and the no_track title, and the list is redrawn.
			if (audioService == null || !isPlayingPlaylist()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			seekBar.setEnabled(true);

			// The bar's maximum is the track duration. The title is replaced only when no title is
			// shown yet or it reads no_track, so a message such as an error stays.
			if (audioService.hasTrack()) {
				seekBar.setMax(audioService.getDuration());
				if (trackTitleView == null || statusText == null ||
						statusText.equals(getString(R.string.no_track))) {
					setTrackTitle(audioService.getTrackTitle());
				}

				int position = audioService.getPosition();
				String timeText;
				// A position of -1 shows as 0 and "0:00"; a duration of -1 also shows as "0:00".
				if (position != -1) {
					seekBar.setProgress(position);
					timeText = TimeFormatter.format(position);
				}
				else {
					seekBar.setProgress(0);
					timeText = "0:00";
				}
				setCurrentTime(timeText);

				int maxDuration = audioService.getDuration();
				setTotalTime(maxDuration != -1 ? TimeFormatter.format(maxDuration) : "0:00");
				if (audioService.isPlaying()) {
					// While playing, progressUpdater is scheduled one second later and reschedules
					// itself.
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
			else {
				seekBar.setProgress(0);
			}
			seekBar.setOnSeekBarChangeListener(seekBarListener);
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		// An expandable playlist is saved on stop unless the manager is already saving or
		// expanding.
		if (playlistExpandable) {
			if (!Audio617194_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Unbinds when bound or a bind is pending; bindRequested is reset so the next onStart binds again.
		if (serviceBound || bindRequested) {
			// The audio service is unbound whenever a bind is active or pending, then both flags
			// reset.
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}
		// onStart bound the cache service, connected or not.
		unbindService(cacheConnection);
		cacheBound = false;

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// The cached view references are cleared, so the updater stops and later calls look the
		// views up again.
		trackTitleView = null;
		seekBar = null;

		hideRefreshProgress();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	private void applyThemeColor(int color) {
		// -1 selects the base colour of the toolbar theme; when no such theme resolves, the
		// previous active colour is kept.
		if (color == -1) {
			int styleResId = ThemeUtils.getToolbarThemeRes(this, R.attr.toolbar_theme);
			if (styleResId != 0) {
				activeColor = ThemeUtils.getBaseColor(ThemeUtils.getThemedContext(this, styleResId));
			}
		}
		else {
			activeColor = color;
		}

		// The inactive colour equals the active one unless a toolbar theme supplies a dimmed
		// version from getInactiveColor.
		inactiveColor = activeColor;

		int styleResId = ThemeUtils.getToolbarThemeRes(this, R.attr.toolbar_theme);
		if (styleResId != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, styleResId), activeColor);
		}

		// The transport buttons and time labels take the active colour; the shuffle and repeat
		// buttons start in the inactive colour until their indicators are updated.
		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}

		imageView = (ImageView)findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
	}

	private void setAsSound(int position, int soundType) {
		// If we have external storage
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			// Needs a playlist, a valid index and a non-live track, and for ringtones a
			// phone-capable device; the item, playlist folder and sound type then go to
			// SetRingtoneService.
			if (playlist != null) {
				AudioItem audioItem = null;
				if (playlist.isValidIndex(position)) {
					audioItem = playlist.getItem(position);
				}

				if (audioItem != null) {
					if (audioItem.type.isLive()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(soundType)), Toast.LENGTH_LONG).show();
					}
					else {
						if (hasPhoneService() || soundType != RingtoneManager.TYPE_RINGTONE) {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev746621.app1059582.SetRingtoneService.AUDIO_ITEM", audioItem);
							intent.putExtra("com.mivorio.dev746621.app1059582.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.mivorio.dev746621.app1059582.SetRingtoneService.RINGTONE_TYPE", soundType);
							startService(intent);
						}
						else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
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
		else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(soundType)), Toast.LENGTH_LONG).show();
		}
	}

	private String soundTypeName(int soundType) {
		int nameId;

		switch(soundType) {
			default:
				// Types other than ringtone, notification and alarm throw; the callers in this
				// class pass only these three.
				throw new IllegalArgumentException("Invalid type: " + soundType);

			case RingtoneManager.TYPE_RINGTONE:
				nameId = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				nameId = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
				nameId = R.string.alarm_sound;
				break;
		}

		return getString(nameId);
	}

	private Runnable progressUpdater = new Runnable() {
		public void run() {
			// Ends the update loop when the service is gone or onStop has cleared the seek bar.
			if (audioService == null || seekBar == null) return;
			int progress = audioService.getPosition();
			if (progress != -1) {
				seekBar.setProgress(progress);
				setCurrentTime(TimeFormatter.format(progress));
			}
			else {
				seekBar.setProgress(progress);
				setCurrentTime("0:00");
			}
			// The loop reschedules itself every second only while the service reports playing.
			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};

	private boolean hasPhoneService() {
		Object phoneServiceObject = getSystemService(Context.TELEPHONY_SERVICE);
		// Counts as a phone unless telephony reports PHONE_TYPE_NONE; a missing telephony service
		// also counts as a phone.
		boolean havePhoneService = true;

		if (phoneServiceObject != null) {
			TelephonyManager phoneService = (TelephonyManager)phoneServiceObject;
			int phoneType = phoneService.getPhoneType();
			if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
				havePhoneService = false;
			}
		}

		return havePhoneService;
	}
}
