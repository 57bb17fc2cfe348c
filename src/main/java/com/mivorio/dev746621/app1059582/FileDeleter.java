package com.mivorio.dev746621.app1059582;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports on the main thread whether all of them are gone.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onDeleted(boolean deleted);
    }

    private final DeleteCallback callback;

    public FileDeleter(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean allGone = true;
        for (String path : paths) {
            File file = new File(path);
            if (file.exists() && !file.delete() && file.exists()) {
                allGone = false;
            }
        }
        return allGone;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        if (callback != null) {
            callback.onDeleted(deleted);
        }
    }
}
