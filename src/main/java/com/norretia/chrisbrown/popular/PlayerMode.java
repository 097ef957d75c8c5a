package com.norretia.chrisbrown.popular;

/** How the player gets its audio. */
public enum PlayerMode {
    /**
     * The only constant, so every player uses this mode.
     */
    STREAM
}
