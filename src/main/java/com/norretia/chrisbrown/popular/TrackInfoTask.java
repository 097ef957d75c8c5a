package com.norretia.chrisbrown.popular;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Looks up a track's source in the background and hands the result to its {@link Listener} on
 * the main thread; a cancelled task never calls it.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, DownloadResult> {

    /**
     * Called on the main thread.
     */
    public interface Listener {
        void onTrackInfoReady(DownloadResult result);
    }

    private final Listener listener;

    protected TrackInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(DownloadResult result) {
        // AsyncTask calls onCancelled instead of this for a cancelled task, so the listener isn't
        // told.
        listener.onTrackInfoReady(result);
    }

    /**
     * @return the bitrate and title of the retriever's source, or {@link DownloadResult#empty()}
     *         when it gives neither
     */
    static DownloadResult readMetadata(MediaMetadataRetriever retriever) {
        String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        if (bitrate == null && title == null) {
            return DownloadResult.empty();
        }
        // A missing title becomes "", so the result always has one.
        DownloadResult result = new DownloadResult(title != null ? title : "");
        // Callers read status 1 as a readable source.
        result.status = 1; // the source could be read
        if (bitrate != null) {
            // The retriever reports bits per second, so "128000" gives 128. A value that isn't a
            // number throws NumberFormatException.
            result.bitrate = Integer.parseInt(bitrate) / 1000;
        }
        return result;
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            // The exception is only logged, so a failed release never replaces the task's result.
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
