package com.norretia.chrisbrown.popular;

/**
 * Implemented by AudioCacheService; holds the listener through which an AudioCacheMap reports
 * item status changes.
 */
public interface PendingLoad {

    interface StatusListener {
        /**
         * Receives the new state of the item stored under key.
         */
        void onStatusChanged(String key, CacheItem.CacheState state);
    }
}
