package com.norretia.chrisbrown.popular;

/**
 * What a {@link TrackInfoTask} found out about a track's source. {@link #empty()} is one shared
 * instance, compared by identity: "nothing found".
 */
public class DownloadResult {

    /**
     * The empty message means getMessage never returns null, even here; every count stays 0.
     */
    private static final DownloadResult EMPTY = new DownloadResult("");

    public int status;              // non-zero while the source is online
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;             // kbit/s

    private final String message;   // the current song title, or ""

    DownloadResult(String message) {
        this.message = message;
    }

    /**
     * Test with ==; a parsed result whose title is empty is a different object.
     */
    public static DownloadResult empty() {
        return EMPTY;
    }

    public String getMessage() {
        return message;
    }
}
