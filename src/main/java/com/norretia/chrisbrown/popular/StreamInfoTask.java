/*
 * Only urls[0] is read. A RuntimeException from the retriever yields DownloadResult.empty(), and
 * the retriever is released in every case before the listener gets the result.
 */
package com.norretia.chrisbrown.popular;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the bitrate and title of a remote audio file. */
public class StreamInfoTask extends TrackInfoTask<String> {

    public StreamInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected DownloadResult doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The headers overload treats the string as a network URL; the empty map adds no
            // request headers.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return readMetadata(retriever);
        } catch (RuntimeException e) {
            return DownloadResult.empty();
        } finally {
            release(retriever);
        }
    }
}
