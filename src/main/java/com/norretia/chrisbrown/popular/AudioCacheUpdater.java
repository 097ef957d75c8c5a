/*
 * Records a finished audio download in the saved audio cache map on a background worker and
 * reports the outcome through local broadcasts. onStartCommand runs first for each start, on the
 * main thread. It shows a low-priority saving notification on Android O and later, and it cancels
 * the current token when a cancel action arrives. The intent is then queued to onHandleIntent,
 * which loads the map, marks the key as downloaded with its path, saves the map, and broadcasts
 * saved, cancelled or error. The cacheTask token and the foreground flag are shared between the
 * main thread and the worker.
 */
package com.norretia.chrisbrown.popular;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheUpdater extends IntentService {

    /**
     * The action and extra strings are the ones AudioCacheService sends and listens for; senders
     * must use these exact values.
     */
    private static final String ACTION_SET_DOWNLOADED = "com.norretia.chrisbrown.popular.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String ACTION_CANCEL = "com.norretia.chrisbrown.popular.AudioCacheUpdater.action.CANCEL";

    /**
     * Each of these result broadcasts carries a copy of the request's extras, so a receiver can
     * match a result to the key and path it sent.
     */
    private static final String BROADCAST_SAVED = "com.norretia.chrisbrown.popular.AudioCacheUpdater.broadcast.SAVED";
    private static final String BROADCAST_CANCELLED = "com.norretia.chrisbrown.popular.AudioCacheUpdater.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = "com.norretia.chrisbrown.popular.AudioCacheUpdater.broadcast.ERROR";

    private static final String EXTRA_KEY = "com.norretia.chrisbrown.popular.extra.KEY";
    private static final String EXTRA_PATH = "com.norretia.chrisbrown.popular.extra.PATH";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.norretia.chrisbrown.popular.extra.AUDIO_CACHE_FILENAME";

    /**
     * Token for the load or save now running. It is volatile because the worker thread sets it
     * while onStartCommand and onDestroy read it on the main thread.
     */
    private volatile Cancellable cacheTask;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set after startForeground, so onHandleIntent and onDestroy skip stopForeground when the
     * service was never promoted, as on versions before O.
     */
    private boolean foreground;

    private static String channelId = "audio_cache";
    private static int notificationId = R.id.audio_cache_save_notification;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Create notification channel (Android O)
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Channels exist only from Android O. Low importance with no lights, vibration, badge or
        // lock-screen content keeps the saving notice quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            nm.createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        // Cancelling the token lets a load or save still running on the worker stop early when the
        // service is torn down.
        if (cacheTask != null) {
            cacheTask.cancel();
            cacheTask = null;
        }

        if (foreground) {
            stopForeground(true);
            foreground = false;
        }
        super.onDestroy();
    }

    private void sendCancelledBroadcast(final Intent intent) {
        Intent i = new Intent();
        i.setAction(BROADCAST_CANCELLED);
        i.addCategory(Intent.CATEGORY_DEFAULT);

        // Copy extras from intent
        if (intent != null) {
            i.putExtras(intent.getExtras());
        }

        broadcastManager.sendBroadcast(i);
    }

    private void sendErrorBroadcast(final Intent intent) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);

        // Copy extras from intent
        if (intent != null) {
            i.putExtras(intent.getExtras());
        }

        broadcastManager.sendBroadcast(i);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // The labeled block lets every early exit, success included, jump past the closing error
        // broadcast straight to the shared foreground cleanup.
        handle:
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_SET_DOWNLOADED.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
                // Filename, key and path must all be non-empty. If any is null or empty, for
                // example a path of "", control drops out of the nested ifs to the error
                // broadcast.
                if (filename != null && filename.length() > 0) {
                    String key = intent.getStringExtra(EXTRA_KEY);
                    if (key != null && key.length() > 0) {
                        String path = intent.getStringExtra(EXTRA_PATH);
                        if (path != null && path.length() > 0) {
                            AudioCacheMap map = new AudioCacheMap();
                            // A fresh token per step lets onStartCommand cancel whichever load or
                            // save is running. The worker keeps its own reference, because
                            // onDestroy clears the field after cancelling the token.
                            Cancellable task = cacheTask = new CancellationToken();
                            try {
                                // The token is passed to load so it can stop partway. A cancelled
                                // load leaves the map unsaved and reports cancellation instead.
                                map.load(this, filename, task);
                                if (!task.isCancelled()) {
                                    cacheTask = null;
                                } else {
                                    sendCancelledBroadcast(intent);
                                    cacheTask = null;
                                    break handle;
                                }
                            } catch (final FileNotFoundException ignored) {
                                // a missing cache file is not an error
                            } catch (final IOException e) {
                                e.printStackTrace();

                                sendErrorBroadcast(intent);
                                cacheTask = null;
                                break handle;
                            }

                            // Reached after a successful load or after a missing file. In the
                            // second case the entry goes into the freshly constructed map, which
                            // is then saved under filename.
                            map.setFilePath(key, path);

                            map.setEnabled(key, true);
                            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);

                            // A new token replaces the load's token, so a cancel that arrives
                            // during the save targets the save.
                            task = cacheTask = new CancellationToken();
                            try {
                                map.save(this, filename, task);
                                if (task.isCancelled()) {
                                    sendCancelledBroadcast(intent);
                                    break handle;
                                }
                                cacheTask = null;
                                Intent i = new Intent();
                                i.setAction(BROADCAST_SAVED);
                                i.addCategory(Intent.CATEGORY_DEFAULT);

                                // Copy extras from intent
                                i.putExtras(intent.getExtras());

                                broadcastManager.sendBroadcast(i);
                                break handle;
                            } catch (final IOException e) {
                                // A failed save falls out of the try and reaches the error
                                // broadcast below.
                                e.printStackTrace();
                            }
                        }
                    }
                }
                // Reached when an extra is missing or empty or when the save threw. A failed or
                // cancelled load has already broken out of the block.
                sendErrorBroadcast(intent);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
        // Runs after every queued intent, cancel intents included, because super.onStartCommand
        // queues those too.
        if (foreground) {
            stopForeground(true);
            foreground = false;
        }
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        if (intent != null) {
            // Promoting the service to the foreground on each arriving intent keeps it running
            // under Android O's background limits while the worker saves.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Notification notification = new NotificationCompat.Builder(getApplicationContext(), channelId)
                        .setContentTitle(getString(R.string.audio_notification_saving))
                        .setContentText("")
                        .setCategory(Notification.CATEGORY_SERVICE)
                        .setSmallIcon(R.drawable.ic_save_white_24dp)
                        .setShowWhen(false)
                        .build();

                foreground = true;
                startForeground(notificationId, notification);
            }

            String action = intent.getAction();
            // A cancel acts here on the main thread instead of waiting in the worker's queue
            // behind the job it is meant to stop.
            if (action != null && action.equals(ACTION_CANCEL)) {

                if (cacheTask != null) {
                    cacheTask.cancel();
                }

                stopForeground(true);
                foreground = false;
                // stopSelf leads to onDestroy, which also cancels and clears the token.
                stopSelf();

            }
        }
        // The superclass queues the intent for onHandleIntent on the worker thread.
        return super.onStartCommand(intent, flags, startId);
    }
}
