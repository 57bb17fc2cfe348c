package com.mivorio.dev746621.app1059582;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The audio settings read by the screens, from the app's default preferences.
 */
public class PodcastPreferences {
    private static final String PLAYER_TYPE = "PLAYER_TYPE";

    /** The stored player type, STREAM when none is stored. */
    public static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PLAYER_TYPE, PlayerType.STREAM.name());
        return PlayerType.valueOf(name);
    }
}
