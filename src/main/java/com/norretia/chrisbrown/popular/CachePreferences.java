package com.norretia.chrisbrown.popular;

/**
 * The audio cache settings. Callers read them without a Context, so they are held for the whole
 * process; code in this package may change them.
 */
public final class CachePreferences {
    /** With the cache off, nothing is downloaded and cached files count as missing. */
    static volatile boolean cacheEnabled = true;
    /** Queued downloads are started only when this is on. */
    static volatile boolean wifiOnly = false;

    public static boolean isCacheEnabled() {
        return cacheEnabled;
    }

    public static boolean isWifiOnly() {
        return wifiOnly;
    }
}
