/*
 * download makes one request and refuses non-2xx statuses and listed MIME types before reading any
 * body. It then copies the body to toFile in 8 KB reads while reporting progress to the listener.
 * A download that reaches the body calls setTotalBytes once, then onProgress, whose true return
 * stops the copy.
 */
package com.norretia.chrisbrown.popular;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Fetches a URL into a file over HttpURLConnection.
 */
public final class UrlDownloader {

    public interface ProgressListener {
        void setTotalBytes(long totalBytes);

        /** Called every getProgressStep() bytes and at the end; returns true to cancel. */
        boolean onProgress(long bytesDownloaded);

        int getProgressStep();
    }

    /**
     * An HTTP error status or a refused MIME type throws an IOException with its message. A
     * cancelled or failed download leaves no file behind.
     */
    public static void download(String url, File toFile, String acceptHeader, Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (acceptHeader != null)
                connection.setRequestProperty("Accept", acceptHeader);
            int status = connection.getResponseCode();
            // Only 2xx statuses pass; a 304 or 404 throws with the status and message in the text.
            if (status < 200 || status > 299)
                throw new IOException("HTTP " + status + " " + connection.getResponseMessage() + ": " + url);
            String mimeType = connection.getContentType();
            if (mimeType != null)
                mimeType = mimeType.split(";")[0].trim().toLowerCase(Locale.ROOT);
            if (mimeType != null && unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType))
                throw new IOException("Refused MIME type " + mimeType + ": " + url);
            // getContentLengthLong gives -1 when the length is unknown.
            listener.setTotalBytes(connection.getContentLengthLong());

            boolean cancelled = false;
            InputStream in = connection.getInputStream();
            try {
                OutputStream out = new FileOutputStream(toFile);
                try {
                    byte[] buffer = new byte[8192];
                    long done = 0;
                    long reported = 0;
                    int count;
                    while (!cancelled && (count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                        done += count;
                        // Reports once at least a step's worth of bytes has come since the last
                        // report: with a step of 100000 and full 8192-byte reads, the first report
                        // comes at 106496 bytes.
                        if (done - reported >= listener.getProgressStep()) {
                            reported = done;
                            cancelled = listener.onProgress(done);
                        }
                    }
                    // Reports the tail that fell short of a step, so unless the copy was cancelled
                    // the last onProgress sees the full byte count.
                    if (!cancelled && done != reported)
                        cancelled = listener.onProgress(done);
                } finally {
                    out.close();
                }
            } catch (IOException e) {
                // A failed read or write removes the partial file before the error goes up.
                toFile.delete();
                throw e;
            } finally {
                in.close();
            }
            if (cancelled)
                toFile.delete();
        } finally {
            connection.disconnect();
        }
    }
}
