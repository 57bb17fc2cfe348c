package com.mivorio.dev746621.app1059582;

/** Receives a file's tags on the main thread; null when they could not be read. */
interface DialogCallback {
    void onTrackInfoLoaded(TrackInfo trackInfo);
}
