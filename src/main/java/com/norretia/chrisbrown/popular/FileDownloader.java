/*
 * Downloads one URL to a file per queued request on the IntentService worker thread, using
 * UrlDownloader, and reports DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR as local
 * broadcasts that also carry the request's extras. Cancel requests are handled in onStartCommand
 * on the main thread. There they set the volatile cancelled flags of the running download, or they
 * leave an entry in the cancels map, so a request for that URI that is still queued is skipped
 * when its turn comes. ProgressReporter reads the same flag and hands it back to the downloader on
 * every progress call.
 */
package com.norretia.chrisbrown.popular;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FileDownloader extends IntentService {

    LocalBroadcastManager broadcastManager;
    /**
     * URI and timestamp of the request being handled now; onStartCommand reads them from another
     * thread to decide whether a cancel targets it.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    private volatile boolean cancelled;
    // Cancel timestamps by URI, so a request still queued when its cancel arrives is skipped.
    private final Map<String, Long> cancels = new ConcurrentHashMap<String, Long>();

    /**
     * Reporter of the latest download, replaced at each one; null until the first download starts,
     * so the cancel paths check it first.
     */
    volatile ProgressReporter progressReporter;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stopping the service cancels the transfer in progress through both flags.
        cancelled = true;

        if (progressReporter != null)
            progressReporter.cancelled = true;

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals("com.norretia.chrisbrown.popular.FileDownloader.action.CANCEL")) {
                String uri = intent.getStringExtra("com.norretia.chrisbrown.popular.extra.FROM_URI");
                long ts = intent.getLongExtra("com.norretia.chrisbrown.popular.extra.TIMESTAMP", 0);
                // A cancel applies only if it is not older than the running request; a zero on
                // either side counts as a match. Example: running timestamp 1000, cancel timestamp
                // 900 gives false, so a late cancel for an earlier request of the same URI does
                // not stop this one.
                boolean validTimestamp = ts == 0 || timestamp == 0 || ts >= timestamp;
                // Recorded for every cancel that names a URI, even one that also stops the running
                // download. The entry stays until onHandleIntent next handles that URI.
                if (uri != null)
                    cancels.put(uri, ts);

                // A cancel without a URI stops whatever is running. An empty URI never matches the
                // running download.
                if (uri == null || (uri.length() > 0 && uri.equals(fromUri) && validTimestamp)) {
                    cancelled = true;

                    if (progressReporter != null)
                        progressReporter.cancelled = true;
                }
            }
        }

        // The super call queues every intent, CANCEL ones included, which onHandleIntent then
        // ignores.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A CANCEL was handled in onStartCommand; the request it names reports CANCELLED itself.
        if ("com.norretia.chrisbrown.popular.FileDownloader.action.CANCEL".equals(intent.getAction()))
            return;
        // Reset for each request, because the shared flag may still be true from an earlier
        // cancel.
        cancelled = false;
        fromUri = intent.getStringExtra("com.norretia.chrisbrown.popular.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.norretia.chrisbrown.popular.extra.TIMESTAMP", 0);
        // Removing the entry means a recorded cancel is used at most once, with the same timestamp
        // rule as in onStartCommand.
        Long ts = fromUri != null ? cancels.remove(fromUri) : null;
        if (ts != null && (ts == 0 || timestamp == 0 || ts >= timestamp))
            cancelled = true;
        String toPath = intent.getStringExtra("com.norretia.chrisbrown.popular.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.norretia.chrisbrown.popular.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.norretia.chrisbrown.popular.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwriting is the default when the extra is absent.
        boolean overwrite = intent.getBooleanExtra("com.norretia.chrisbrown.popular.extra.OVERWRITE", true);

        if (fromUri != null && toPath != null) {

            // A request cancelled before it starts is not downloaded at all but still gets
            // CANCELLED. A cancel that arrives during the transfer also leads to CANCELLED instead
            // of DOWNLOADED, even if a file was returned.
            File toFile = cancelled ? null : downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

            if (cancelled) {
                sendCancelled(fromUri, intent);
            } else if (toFile != null) {
                sendDownloaded(fromUri, toFile.getAbsolutePath(), intent);
            }
        } else {
            // Sent when the URI or path is missing; FROM_URI may then be null in the broadcast.
            sendError(fromUri, getString(R.string.error_invalid_parameters), intent);
        }
    }

    /**
     * Listener handed to UrlDownloader for one download; onStartCommand and onDestroy set its
     * cancelled flag from the main thread.
     */
    final class ProgressReporter implements UrlDownloader.ProgressListener {
        private String url;
        private long totalBytes;
        private Intent requestIntent;

        volatile boolean cancelled;

        /**
         * Initializes a ProgressReporter instance.
         *
         * @param url     file url
         * @param request intent whose extras are copied into the progress broadcasts
         */
        ProgressReporter(String url, Intent request) {
            this.url = url;
            requestIntent = request;
        }

        @Override
        public void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public boolean onProgress(long bytesDownloaded) {
            if (!cancelled)
                sendProgress(url, bytesDownloaded, totalBytes, requestIntent);

            // Returns the cancel flag so the caller can tell that it should stop.
            return cancelled;
        }

        @Override
        public int getProgressStep() {
            // Five percent of the total, but never under 2 MiB. Example: 100 MiB gives 5 MiB, and
            // 10 MiB gives 0.5 MiB, so 2 MiB is used. A total of 0 also gives 2 MiB.
            return Math.max((int) (totalBytes * 0.05d), 2 * 1024 * 1024);
        }
    }

    // broadcast helpers:

    private void sendProgress(String fromUri, long processedBytes, long totalBytes, Intent request) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.norretia.chrisbrown.popular.FileDownloader.broadcast.PROGRESS");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // The request's extras are copied first, so the values put next replace any keys with the
        // same name.
        if (request != null)
            localIntent.putExtras(request.getExtras());

        localIntent.putExtra("com.norretia.chrisbrown.popular.extra.FROM_URI", fromUri);
        localIntent.putExtra("com.norretia.chrisbrown.popular.extra.PROGRESS_BYTES", processedBytes);
        localIntent.putExtra("com.norretia.chrisbrown.popular.extra.TOTAL_BYTES", totalBytes);

        // Broadcasts the Intent to receivers in this application.
        broadcastManager.sendBroadcast(localIntent);
    }

    private void sendCancelled(String fromUri, Intent request) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.norretia.chrisbrown.popular.FileDownloader.broadcast.CANCELLED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);

        if (request != null)
            localIntent.putExtras(request.getExtras());

        localIntent.putExtra("com.norretia.chrisbrown.popular.extra.FROM_URI", fromUri);

        // Broadcasts the Intent to receivers in this application.
        broadcastManager.sendBroadcast(localIntent);
    }

    private void sendDownloaded(String fromUri, String toPath, Intent request) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.norretia.chrisbrown.popular.FileDownloader.broadcast.DOWNLOADED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);

        if (request != null)
            localIntent.putExtras(request.getExtras());

        localIntent.putExtra("com.norretia.chrisbrown.popular.extra.FROM_URI", fromUri);
        localIntent.putExtra("com.norretia.chrisbrown.popular.extra.TO_PATH", toPath);

        // Broadcasts the Intent to receivers in this application.
        broadcastManager.sendBroadcast(localIntent);
    }

    private void sendError(String fromUri, String errorMessage, Intent request) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.norretia.chrisbrown.popular.FileDownloader.broadcast.ERROR");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);

        if (request != null)
            localIntent.putExtras(request.getExtras());

        localIntent.putExtra("com.norretia.chrisbrown.popular.extra.FROM_URI", fromUri);
        localIntent.putExtra("com.norretia.chrisbrown.popular.extra.ERROR_MESSAGE", errorMessage);

        // Broadcasts the Intent to receivers in this application.
        broadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Downloads a file from the web.
     *
     * @param fromUri               file url
     * @param toPath                destination path of the downloaded file
     * @param acceptHeader          value of the HTTP Accept header
     * @param unacceptableMimeTypes mime-types that are not accepted
     * @param overwrite             set to true to overwrite an existing file if any
     * @param request               intent whose extras are copied into the broadcasts
     * @return destination file if successful; null otherwise
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent request) {
        // validate arguments
        if (fromUri == null || toPath == null)
            return null;

        // check destination
        File toFile = new File(toPath);

        // if destination is a directory, guess filename from url
        if (toFile.isDirectory()) {
            // The name is taken from the URL alone, with no content-disposition or mime type.
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null)
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));

            toFile = new File(toFile, filename);
        }

        // skip file downloading if overwrite is set to false and the destination file already exists
        if (!overwrite && toFile.exists())
            return toFile;

        // Let's also lock the wifi
        WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
        if (null != wifiLock) {
            // Without reference counting, one release undoes the acquire. If acquire fails, the
            // download still goes ahead without the lock.
            wifiLock.setReferenceCounted(false);
            try {
                wifiLock.acquire();
            } catch (UnsupportedOperationException e) {
                e.printStackTrace();
            }
        }

        try {
            // Download!
            Intent localIntent = new Intent();
            localIntent.setAction("com.norretia.chrisbrown.popular.FileDownloader.broadcast.DOWNLOADING");
            localIntent.addCategory(Intent.CATEGORY_DEFAULT);

            if (request != null)
                localIntent.putExtras(request.getExtras());

            localIntent.putExtra("com.norretia.chrisbrown.popular.extra.FROM_URI", fromUri);
            localIntent.putExtra("com.norretia.chrisbrown.popular.extra.TO_PATH", toFile.getAbsolutePath());

            // Broadcasts the Intent to receivers in this application.
            broadcastManager.sendBroadcast(localIntent);

            // Each download gets a new reporter with its own copy of the request.
            progressReporter = new ProgressReporter(fromUri, new Intent(request));
            UrlDownloader.download(fromUri, toFile, acceptHeader, unacceptableMimeTypes, progressReporter);
        } catch (IOException ex) {
            ex.printStackTrace();

            // If a cancel also arrived, onHandleIntent broadcasts CANCELLED after this ERROR.
            sendError(fromUri, ex.getMessage(), request);

            return null;
        } finally {
            // Releases the lock on success and on failure; isHeld covers an acquire that failed.
            if (null != wifiLock && wifiLock.isHeld())
                wifiLock.release();
        }

        return toFile;
    }
}
