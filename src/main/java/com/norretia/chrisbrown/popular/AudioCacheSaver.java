package com.norretia.chrisbrown.popular;

import android.app.IntentService;
import android.app.Notification;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under EXTRA_FILENAME (putCacheMap) to that
 * cache file and reports SAVED, CANCELLED or ERROR by local broadcast, carrying the request's
 * extras. It is started as a foreground service, so on Android O and later it posts the "saving"
 * notification at once.
 */
public class AudioCacheSaver extends IntentService {

    private static final String BROADCAST_SAVED = "com.norretia.chrisbrown.popular.AudioCacheSaver.broadcast.SAVED";
    private static final String BROADCAST_CANCELLED = "com.norretia.chrisbrown.popular.AudioCacheSaver.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = "com.norretia.chrisbrown.popular.AudioCacheSaver.broadcast.ERROR";

    /**
     * Volatile: the worker thread writes it and onDestroy reads it on the main thread.
     */
    private volatile Cancellable cacheTask;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onDestroy() {
        // A save not yet written when the service is torn down is skipped and reports CANCELLED.
        Cancellable task = cacheTask;
        if (task != null)
            task.cancel();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A service started as a foreground service must call startForeground soon after it
        // starts. So it is done here, on the main thread, for every intent, not when the worker
        // gets to the intent.
        if (intent != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification notification = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.audio_notification_saving))
                    .setContentText("")
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(R.drawable.ic_save_white_24dp)
                    .setShowWhen(false)
                    .build();
            // "audio_cache" is the channel that AudioService.onCreate creates.
            startForeground(R.id.audio_cache_save_notification, notification);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        String result = BROADCAST_ERROR;
        // With no map registered under the name, ERROR is reported.
        if (map != null) {
            Cancellable task = new CancellationToken();
            cacheTask = task;
            try {
                map.save(this, fileName, task);
                // save checks for cancellation only before it writes, so CANCELLED means the file
                // was left untouched.
                result = task.isCancelled() ? BROADCAST_CANCELLED : BROADCAST_SAVED;
            } catch (IOException e) {
                e.printStackTrace();
            }
            cacheTask = null;
        }
        Intent i = new Intent(result);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
        // The notification goes after every intent. IntentService stops itself once its queue is
        // empty.
        stopForeground(true);
    }
}
