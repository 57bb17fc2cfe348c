package com.mivorio.dev746621.app1059582;

import android.os.AsyncTask;

/** A lookup of a track's details for the track-info dialog; the screens hold it to cancel it. */
abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
}
