package com.mivorio.dev746621.app1059582;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of one Playlist with a MediaPlayer. The audio screens start it with the
 * action intents below, and bind it (action START) to hand over their playlist and read its
 * state; it reports every change through local broadcasts, and stays in the foreground while a
 * track plays.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnSeekCompleteListener {
    public enum PlaybackState { Stopped, Paused, Preparing, Playing }

    private static final String PREFIX = "com.mivorio.dev746621.app1059582.";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PREFIX + "extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    private static final String CHANNEL_ID = "audio_playback";

    /** The running instance, for the static hooks the playlist managers call. */
    private static AudioService running;

    /**
     * Where a pending play request starts, once its playlist has been loaded. The screens reset
     * it to 0 when they hand their playlist over.
     */
    public int startIndex;

    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    private boolean streaming;
    private int playerType = PlayerType.STREAM.ordinal();
    private LocalBroadcastManager broadcastManager;
    private AudioCacheService cacheService;

    // A play request (the download-then-play PendingIntent) that waits for its playlist to load.
    private String pendingPlaylistId;
    private boolean autoPlay;
    private BroadcastReceiver managerReceiver;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    public static void playlistLoaded(final Playlist loaded) {
        // Called on the manager's worker thread, for every fresh load; a cancelled load gives null.
        if (loaded == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (running != null) {
                    running.onPlaylistLoaded(loaded);
                }
            }
        });
    }

    /**
     * Called with the playlist as it was before the manager expanded it. Nothing to do: the
     * screens hand the expanded list to the service themselves.
     */
    public static void playlistExpanded(Playlist original) {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        if (ACTION_PLAY.equals(action)) {
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                waitForPlaylist(playlistId, intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX),
                        Math.max(index, 0), intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT));
            } else {
                play(Math.max(index, 0));
            }
        } else if (ACTION_PAUSE.equals(action)) {
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                playNextOrStop(Playlist.AdvanceReason.MANUAL);
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null) {
                playlist.playPrevious();
                playTrack(playlist.getCurrentIndex());
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        endWait();
        releasePlayer();
        unbindService(cacheConnection);
        running = null;
        super.onDestroy();
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** False drops a play request that still waits for its playlist. */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isPreparing() {
        return state == PlaybackState.Preparing;
    }

    /** True while the track plays from the network rather than from an asset or a cached file. */
    public boolean isStreaming() {
        return streaming;
    }

    public boolean hasTrack() {
        return state != PlaybackState.Stopped;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getTrackTitle() {
        return hasTrack() ? titleOf(currentItem) : getString(R.string.no_track);
    }

    /** Milliseconds, or -1 while no track is ready. */
    public int getPosition() {
        return isReady() ? player.getCurrentPosition() : -1;
    }

    /** Milliseconds, or -1 while no track is ready or the track is a live stream. */
    public int getDuration() {
        return isReady() ? player.getDuration() : -1;
    }

    public void seekTo(int ms) {
        if (isReady()) {
            player.seekTo(ms);
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        playNextOrStop(Playlist.AdvanceReason.COMPLETED);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        failTrack();
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        Intent intent = broadcast("POSITION_CHANGED");
        intent.putExtra(PREFIX + "extra.SEEK_POSITION", mp.getCurrentPosition());
        broadcastManager.sendBroadcast(intent);
    }

    /** Resumes the paused track when it is the one asked for; otherwise plays that track. */
    private void play(int index) {
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        if (hasTrack() && item != null && AudioItem.isSame(item, currentItem)) {
            if (state == PlaybackState.Paused) {
                player.start();
                setState(PlaybackState.Playing);
            }
            return;
        }
        playTrack(index);
    }

    private void playTrack(int index) {
        releasePlayer();
        currentItem = playlist != null ? playlist.getItem(index) : null;
        if (currentItem == null) {
            fail(getString(R.string.audio_service_nothing_to_play));
            return;
        }
        playlist.setCurrentIndex(index);
        MediaPlayer mp = new MediaPlayer();
        mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mp.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        mp.setOnPreparedListener(this);
        mp.setOnCompletionListener(this);
        mp.setOnErrorListener(this);
        mp.setOnSeekCompleteListener(this);
        player = mp;
        streaming = false;
        setState(PlaybackState.Preparing);
        Intent text = broadcast("NOW_PLAYING_TEXT_CHANGED");
        text.putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", titleOf(currentItem));
        broadcastManager.sendBroadcast(text);
        broadcastManager.sendBroadcast(broadcast("TRACK_CHANGED"));
        try {
            if (currentItem.isAsset()) {
                AssetFileDescriptor afd = getAssets().openFd(assetName(playlist.folder, currentItem.uri));
                try {
                    mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    afd.close();
                }
            } else {
                String cached = cachedPath(currentItem.uri);
                streaming = cached == null;
                mp.setDataSource(streaming ? currentItem.uri : cached);
            }
            mp.prepareAsync();
        } catch (IOException | RuntimeException e) {
            failTrack();
        }
    }

    /** The file of a track the cache service holds, or null. */
    private String cachedPath(String uri) {
        if (cacheService == null || !cacheService.isCached(uri)) {
            return null;
        }
        File file = new File(cacheService.getCachedPath(uri));
        return file.exists() ? file.getAbsolutePath() : null;
    }

    /** At a track's end, or on NEXT: the next track in play order, or stop after the last. */
    private void playNextOrStop(Playlist.AdvanceReason reason) {
        if (playlist.advance(reason)) {
            playTrack(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    private void failTrack() {
        fail(getString(R.string.audio_service_unable_to_play, titleOf(currentItem)));
    }

    /** Stops first, so that the screens' Stopped handling doesn't clear the message. */
    private void fail(String message) {
        stop();
        Intent intent = broadcast("ERROR");
        intent.putExtra(PREFIX + "extra.ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(intent);
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        stopIfIdle();
    }

    /** Neither a track nor a play request that waits for its playlist keeps the service. */
    private void stopIfIdle() {
        if (state == PlaybackState.Stopped && pendingPlaylistId == null) {
            stopSelf();
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private boolean isReady() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        Intent intent = broadcast("STATE_CHANGED");
        intent.putExtra(PREFIX + "extra.STATE", newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcastManager.sendBroadcast(intent);
        // The foreground notification lasts while a track prepares or plays; a paused track
        // leaves it in place, a stop removes it.
        if (newState == PlaybackState.Preparing || newState == PlaybackState.Playing) {
            startForeground(R.id.audio_playback_notification, buildNotification());
        } else {
            stopForeground(newState == PlaybackState.Stopped);
        }
    }

    /** The notification opens the screen whose playlist plays: the playlist id is its class name. */
    private android.app.Notification buildNotification() {
        Intent open = new Intent();
        open.setClassName(this, playlist.id);
        open.putExtra("fromNotification", true);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT);
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.audio_playback_now_playing))
                .setContentText(titleOf(currentItem))
                .setContentIntent(contentIntent)
                .setOngoing(true)
                .build();
    }

    private Intent broadcast(String name) {
        Intent intent = new Intent(PREFIX + "broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    /** An asset track's name under assets/: its playlist folder, if any, and its uri. */
    static String assetName(String folder, String uri) {
        return folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
    }

    private static String titleOf(AudioItem item) {
        return item.title != null && item.title.length() > 0 ? item.title : item.uri;
    }

    /**
     * The service holds another playlist than the request's: the manager loads it, and
     * playlistLoaded then plays the track, unless a screen hands over its own list first.
     * The manager's PLAYLIST_NOT_LOADED or ERROR ends the wait.
     */
    private void waitForPlaylist(String playlistId, String managerPrefix, int index, PendingIntent loadIntent) {
        endWait();
        pendingPlaylistId = playlistId;
        startIndex = index;
        autoPlay = true;
        IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(managerPrefix + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        managerReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                endWait();
                stopIfIdle();
            }
        };
        broadcastManager.registerReceiver(managerReceiver, filter);
        try {
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            endWait();
            stopIfIdle();
        }
    }

    private void onPlaylistLoaded(Playlist loaded) {
        if (pendingPlaylistId == null || !pendingPlaylistId.equals(loaded.id)) {
            return;
        }
        boolean play = autoPlay;
        int index = startIndex;
        endWait();
        if (play) {
            setPlaylist(loaded);
            playTrack(index);
        } else {
            stopIfIdle();
        }
    }

    private void endWait() {
        if (managerReceiver != null) {
            broadcastManager.unregisterReceiver(managerReceiver);
            managerReceiver = null;
        }
        pendingPlaylistId = null;
        autoPlay = false;
    }
}
