package com.mivorio.dev746621.app1059582;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.AtomicFile;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the map that AudioCacheService entered in its table under extra FILENAME to the file of
 * that name in the app's files, and broadcasts SAVED (ERROR when there is no such map or the write
 * fails). The file is replaced atomically, so a crash cannot leave half of it. Started as a
 * foreground service.
 */
public class AudioCacheSaver extends IntentService {
    private volatile boolean stopped;

    public AudioCacheSaver() {
        super(AudioCacheSaver.class.getSimpleName());
    }

    static void writeFile(Context context, String filename, AudioCacheMap map) throws IOException {
        AtomicFile file = new AtomicFile(context.getFileStreamPath(filename));
        FileOutputStream out = file.startWrite();
        try {
            DataOutputStream data = new DataOutputStream(new BufferedOutputStream(out));
            map.writeTo(data);
            data.flush();
            file.finishWrite(out);
        } catch (IOException e) {
            file.failWrite(out);
            throw e;
        }
    }

    /** The notification of the cache's foreground helpers, on AudioCacheService's channel. */
    static Notification buildNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_saving_cache))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_saver_notification, buildNotification(this));
    }

    @Override
    public void onDestroy() {
        stopped = true;
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev746621.app1059582.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCache(filename);
        String result;
        if (map == null) {
            result = "ERROR";
        } else if (stopped) {
            result = "CANCELLED";
        } else {
            try {
                writeFile(this, filename, map);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }

        Intent i = new Intent();
        i.setAction("com.mivorio.dev746621.app1059582.AudioCacheSaver.broadcast." + result);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev746621.app1059582.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }
}
