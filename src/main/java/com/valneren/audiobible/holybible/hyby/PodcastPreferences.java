package com.valneren.audiobible.holybible.hyby;

import android.content.Context;

/**
 * The player settings of this build.
 */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    // Remote tracks are streamed: this build has no setting that downloads them first.
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
