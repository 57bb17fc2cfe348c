/*
 * Looks up tags off the main thread. doInBackground opens the first uri in a
 * MediaMetadataRetriever, hands it to AssetMetadataLoader.readTags and always releases it.
 * onPostExecute then passes the TrackInfo, or null, to the DialogCallback on the main thread.
 */
package com.mivorio.dev746621.app1059582;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads a remote (http or https) or local file's artist, album and year from its tags; the
 * callback gets null on failure.
 */
final class RemoteMetadataLoader extends TrackInfoTask<String, TrackInfo> {
    private final DialogCallback callback;

    RemoteMetadataLoader(DialogCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        String uri = uris[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Network uris use the header-map overload, here with no headers; any other string,
            // such as a file path, uses the plain overload.
            if (uri.startsWith("http://") || uri.startsWith("https://")) {
                retriever.setDataSource(uri, new HashMap<String, String>());
            }
            else {
                retriever.setDataSource(uri);
            }
            return AssetMetadataLoader.readTags(retriever);
        }
        catch (RuntimeException e) {
            return null;
        }
        finally {
            AssetMetadataLoader.release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        callback.onTrackInfoLoaded(trackInfo);
    }
}
