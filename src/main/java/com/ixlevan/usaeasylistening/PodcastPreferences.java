package com.ixlevan.usaeasylistening;

import android.content.Context;

/**
 * The user's playback preferences.
 */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /** @return the preferred player type; streaming is the only one */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
