package com.norretia.chrisbrown.popular;

import android.content.Context;

/** The player's preferences. */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /** @return the player mode; streaming is the only one this app has */
    public static PlayerMode getPlayerMode(Context context) {
        // The context is unused; every call returns STREAM.
        return PlayerMode.STREAM;
    }
}
