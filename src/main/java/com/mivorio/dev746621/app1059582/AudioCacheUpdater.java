package com.mivorio.dev746621.app1059582;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download (extras KEY and PATH) in a cache map file that is not the current
 * one (extra AUDIO_CACHE_FILENAME): the item becomes pinned and DOWNLOADED, and the file is saved.
 * The map is AudioCacheService's copy when it has one, else the file's contents, else a new map.
 * Broadcasts SAVED, or ERROR, with all the extras it was given. Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
    private volatile boolean stopped;

    public AudioCacheUpdater() {
        super(AudioCacheUpdater.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.buildNotification(this));
    }

    @Override
    public void onDestroy() {
        stopped = true;
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev746621.app1059582.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.mivorio.dev746621.app1059582.extra.KEY");
        String path = intent.getStringExtra("com.mivorio.dev746621.app1059582.extra.PATH");
        String result;
        try {
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null) {
                try {
                    map = AudioCacheLoader.readFile(this, filename);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(null);
                }
            }
            map.setCachedFile(key, new File(path).getName());
            map.setCached(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            if (stopped) {
                result = "CANCELLED";
            } else {
                AudioCacheSaver.writeFile(this, filename, map);
                result = "SAVED";
            }
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }

        Intent i = new Intent();
        i.setAction("com.mivorio.dev746621.app1059582.AudioCacheUpdater.broadcast." + result);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }
}
