package com.norretia.chrisbrown.popular;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.SystemClock;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.HashMap;
import java.util.Map;

/**
 * The device's part under Robolectric, for the runner and the tests: it binds AudioService (the one service the
 * screens bind), hands every intent the app starts to one instance per service, and says what MediaPlayer plays.
 */
final class Device {

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by class name: one instance per service class for the whole test, created on first
     * use.
     */
    private final Map<String, Service> services = new HashMap<>();
    /**
     * The start id rises across all services, one per delivered intent.
     */
    private int startId;

    Device(int durationMs) {
        // Every source MediaPlayer opens reports this duration and prepares in 50 ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(durationMs, 50));
        AudioService audio = service(AudioService.class);
        // Binding to AudioService hands out this instance's binder, so screens and tests share one
        // service.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), audio.onBind(new Intent(app, AudioService.class)));
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        return (T) services.computeIfAbsent(type.getName(),
                name -> Robolectric.buildService(type).create().get());
    }

    /** Starts what was asked and runs the main looper, for about the given time of the device's clock. */
    void run(long millis) {
        // The device clock moves only as the main looper is idled forward, not with real time.
        long end = SystemClock.uptimeMillis() + millis;
        do {
            deliverStartedServices();
            // Each round moves the clock 50 ms, so even run(0) makes one round.
            ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
            pause();
        } while (SystemClock.uptimeMillis() < end);
        // Handles intents started during the last round before returning.
        deliverStartedServices();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Runs until the condition holds or the device's clock has gone on for the given time. */
    boolean runUntil(java.util.function.BooleanSupplier condition, long millis) {
        long end = SystemClock.uptimeMillis() + millis;
        // The condition is checked before any time passes, so a true one returns at once.
        while (!condition.getAsBoolean()) {
            if (SystemClock.uptimeMillis() >= end) {
                return false;
            }
            run(50);
        }
        return true;
    }

    private void deliverStartedServices() {
        Intent intent;
        // Drains the queue, including intents started by services while handling earlier ones.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            try {
                Class<? extends Service> type =
                        Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                // Called directly; the service's returned restart mode plays no part.
                service(type).onStartCommand(intent, 0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    // Worker threads (IntentService, AsyncTask) run on real time: give them a moment.
    private static void pause() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
