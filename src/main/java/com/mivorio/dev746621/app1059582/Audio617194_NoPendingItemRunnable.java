/*
 * Closes the getting-track-info dialog and shows a long toast with the unable_to_get_track_info
 * string; nothing else in the player is changed.
 */
package com.mivorio.dev746621.app1059582;

import android.widget.Toast;

final class Audio617194_NoPendingItemRunnable implements Runnable {
    final Audio617194 audio;

    Audio617194_NoPendingItemRunnable(Audio617194 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(Audio617194.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
