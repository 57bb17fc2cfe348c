package com.mivorio.dev746621.app1059582;

import android.app.Activity;
import android.content.Context;

/** The words for a track when nothing better is known, e.g. in the share text. */
final class TrackTitles {
    private TrackTitles() {
    }

    /** "Track n" for a track index; for -1 (no track) the screen's title, or the app's name. */
    static String titleFor(Context context, int index) {
        if (index >= 0) {
            return context.getString(R.string.track_number, index + 1);
        }
        if (context instanceof Activity && ((Activity)context).getTitle() != null) {
            return ((Activity)context).getTitle().toString();
        }
        return context.getString(R.string.app_name);
    }
}
