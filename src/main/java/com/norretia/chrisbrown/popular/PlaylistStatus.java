package com.norretia.chrisbrown.popular;

/**
 * The state of a PlaylistManager's latest operation; stored in preferences by name and sent in
 * its broadcasts.
 */
public enum PlaylistStatus {
    /**
     * Stored by name, so renaming a constant breaks statuses already saved.
     */
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
