package com.cydevia.lagulinkinpark;

import android.content.Context;

final class PodcastPreferences {
    private PodcastPreferences() {}

    /** This app plays every track as a stream through MediaPlayer. */
    static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
