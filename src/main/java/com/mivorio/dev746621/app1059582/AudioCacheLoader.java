package com.mivorio.dev746621.app1059582;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.AtomicFile;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache map file (extra FILENAME, in the app's files) into a new map, enters it in
 * AudioCacheService's table under that name and broadcasts LOADED. A missing file gives
 * FILE_NOT_FOUND, an unreadable one ERROR. Every broadcast carries FILENAME and MERGE_AND_DELETE.
 * Requests run one at a time, in order.
 */
public class AudioCacheLoader extends IntentService {
    private volatile boolean stopped;

    public AudioCacheLoader() {
        super(AudioCacheLoader.class.getSimpleName());
    }

    static AudioCacheMap readFile(Context context, String filename) throws IOException {
        AtomicFile file = new AtomicFile(context.getFileStreamPath(filename));
        DataInputStream in = new DataInputStream(new BufferedInputStream(file.openRead()));
        try {
            return AudioCacheMap.readFrom(in);
        } finally {
            in.close();
        }
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev746621.app1059582.extra.FILENAME");
        boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev746621.app1059582.extra.MERGE_AND_DELETE", false);
        String result;
        try {
            AudioCacheMap map = readFile(this, filename);
            if (stopped) {
                result = "CANCELLED";
            } else {
                AudioCacheService.putCache(filename, map);
                result = "LOADED";
            }
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }

        Intent i = new Intent();
        i.setAction("com.mivorio.dev746621.app1059582.AudioCacheLoader.broadcast." + result);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev746621.app1059582.extra.FILENAME", filename);
        i.putExtra("com.mivorio.dev746621.app1059582.extra.MERGE_AND_DELETE", mergeAndDelete);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }
}
