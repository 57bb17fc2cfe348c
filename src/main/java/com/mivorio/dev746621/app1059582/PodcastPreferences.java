package com.mivorio.dev746621.app1059582;

import android.content.Context;

/** The listener's playback settings, kept with the screens' audio preferences. */
final class PodcastPreferences {
    private static final String PREFS = "com.mivorio.dev746621.app1059582.AudioActivity";

    private PodcastPreferences() {
    }

    /** The stored player type, STREAM when none (or an unknown one) is stored. */
    static PlayerType getPlayerType(Context context) {
        String name = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString("PLAYER_TYPE", PlayerType.STREAM.name());
        try {
            return PlayerType.valueOf(name);
        }
        catch (IllegalArgumentException e) {
            return PlayerType.STREAM;
        }
    }
}
