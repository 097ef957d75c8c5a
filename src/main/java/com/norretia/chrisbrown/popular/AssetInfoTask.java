/*
 * Points a MediaMetadataRetriever at one asset's slice of the package file and lets
 * TrackInfoTask's readMetadata build the DownloadResult from it.
 */
package com.norretia.chrisbrown.popular;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the bitrate and title of a packaged audio file; closes the descriptor it is given. */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    public AssetInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected DownloadResult doInBackground(AssetFileDescriptor... files) {
        // Only files[0] is read, so callers must pass at least one descriptor; any extra are
        // ignored.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length keep the read inside this asset's bytes of the shared package
            // file.
            retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(),
                    files[0].getLength());
            return readMetadata(retriever);
        } catch (RuntimeException e) {
            // A RuntimeException from the retriever, such as unreadable data, yields an empty
            // result instead of failing the task.
            return DownloadResult.empty();
        } finally {
            // This runs on every path, including the empty result.
            release(retriever);
            try {
                files[0].close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
