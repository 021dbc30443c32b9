/*
 * Static access to player settings in the default shared preferences; the only setting read is the
 * player type.
 */
package com.prirovio.mustafaraadalazzawiquranaudio;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's player settings, kept in the app's default shared preferences.
 */
final class PodcastPreferences {
    private static final String PREF_PLAYER_TYPE = "PLAYER_TYPE";

    private PodcastPreferences() {
    }

    /**
     * The stored player type, STREAM when none is stored.
     */
    static PlayerType getPlayerType(Context context) {
        // A stored name that matches no PlayerType constant makes valueOf throw
        // IllegalArgumentException.
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PREF_PLAYER_TYPE, PlayerType.STREAM.name()));
    }
}
