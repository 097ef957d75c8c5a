package com.norretia.chrisbrown.popular;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache map file named by EXTRA_FILENAME into a new AudioCacheMap, registers it with
 * AudioCacheService.putCacheMap under that name and reports LOADED, FILE_NOT_FOUND, CANCELLED or
 * ERROR by local broadcast, carrying the request's extras (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {

    private static final String BROADCAST_LOADED = "com.norretia.chrisbrown.popular.AudioCacheLoader.broadcast.LOADED";
    private static final String BROADCAST_FILE_NOT_FOUND = "com.norretia.chrisbrown.popular.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private static final String BROADCAST_CANCELLED = "com.norretia.chrisbrown.popular.AudioCacheLoader.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = "com.norretia.chrisbrown.popular.AudioCacheLoader.broadcast.ERROR";

    /**
     * Volatile: the worker thread writes it and onDestroy reads it on the main thread.
     */
    private volatile Cancellable cacheTask;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        // A load still running when the service is torn down stops early and reports CANCELLED.
        Cancellable task = cacheTask;
        if (task != null)
            task.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String result = BROADCAST_ERROR;
        // A missing or empty name skips the load and reports ERROR.
        if (fileName != null && fileName.length() > 0) {
            AudioCacheMap map = new AudioCacheMap();
            Cancellable task = new CancellationToken();
            cacheTask = task;
            try {
                map.load(this, fileName, task);
                // A cancelled load holds only part of the file, so it is not registered.
                if (task.isCancelled()) {
                    result = BROADCAST_CANCELLED;
                } else {
                    // Registered before LOADED goes out: AudioCacheService takes the map from there.
                    AudioCacheService.putCacheMap(fileName, map);
                    result = BROADCAST_LOADED;
                }
            } catch (FileNotFoundException e) {
                result = BROADCAST_FILE_NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Cleared so that onDestroy cancels only a load still in progress.
            cacheTask = null;
        }
        Intent i = new Intent(result);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // The reply carries the request's extras so receivers can match it to its file name.
        i.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }
}
