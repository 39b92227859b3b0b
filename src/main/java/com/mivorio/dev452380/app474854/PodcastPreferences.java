/*
 * Answers which player type to use; every context gets STREAM.
 */
package com.mivorio.dev452380.app474854;

import android.content.Context;

public class PodcastPreferences {

    /**
     * Only streaming playback exists.
     */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
