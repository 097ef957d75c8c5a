package com.norretia.chrisbrown.popular;

/**
 * One entry of an AudioCacheMap: the state of a track's cached file. AudioCacheMap hands out
 * copies, so a caller's item does not change under it.
 */
public class CacheItem {

    public enum CacheState {
        /**
         * These states cover both download and playback.
         */
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /**
     * Every caller gets this same instance, so it must not be modified.
     */
    private static final CacheItem EMPTY = new CacheItem();

    /** True while the downloaded file may be played instead of the remote track. */
    public boolean enabled;
    /** Name of the file inside the cache directory; null before a path is set. */
    public String fileName;
    public CacheState state = CacheState.NONE;
    /** The value of AudioCacheMap.setIntValue (the playback position). */
    int intValue;
    /** The code of AudioCacheMap.setStatusWithCode. */
    int code;

    /** The item given for a key that has no entry; always the same instance. */
    public static CacheItem empty() {
        return EMPTY;
    }

    /**
     * This copies field by field; a new field must be added here, or copies will lose it.
     */
    final CacheItem copy() {
        CacheItem item = new CacheItem();
        item.enabled = enabled;
        item.fileName = fileName;
        item.state = state;
        item.intValue = intValue;
        item.code = code;
        return item;
    }
}
