/*
 * Drives AudioCacheService and FileDownloader only through their intents, and AudioCacheMap,
 * UrlDownloader and an AudioCacheUpdater subclass directly, against the local media server and an
 * in-test SlowServer. setUp builds one Device per test, takes its AudioCacheService instance and
 * registers one local receiver. That receiver turns each listed cache, downloader, loader and
 * updater broadcast into a short string in heard. Tests send requests, run the device clock until
 * a wanted string appears, then compare the whole of heard or a filtered part of it. tearDown
 * resets the static CachePreferences.cacheEnabled flag and deletes every file listed in made.
 */
package com.norretia.chrisbrown.popular;

import static com.norretia.chrisbrown.popular.AudioCacheService.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

/** The cache and download services by their intents, against the media server on localhost:8765. */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {

    private static final String MEDIA = "http://localhost:8765/";
    /**
     * Package prefix carried by the service actions and broadcast names; stripped off again when a
     * broadcast is recorded in heard.
     */
    private static final String P = "com.norretia.chrisbrown.popular.";

    private Device device;
    private AudioCacheService cache;
    private NotificationManager notifications;
    /** What the broadcasts said: "AudioCache.DOWNLOADED <uri>", "AudioCache.STATUS_CHANGE <uri> QUEUED", ... */
    private final List<String> heard = Collections.synchronizedList(new ArrayList<>());
    /**
     * The notification with the download notification id as found at the last PROGRESS broadcast;
     * null until one arrives, and kept if a later scan does not find it.
     */
    private StatusBarNotification progress;
    /**
     * Files a test created or the cache wrote, deleted in list order in tearDown.
     */
    private final List<File> made = new ArrayList<>();

    @Before
    public void setUp() {
        // The 1000 ms track length only concerns AudioService, which the Device binds; these tests
        // use the Device's service instances and clock.
        device = new Device(1000);
        // The same instance the Device hands started intents to, so direct calls and startService
        // intents act on one service.
        cache = device.service(AudioCacheService.class);
        notifications = (NotificationManager) device.app.getSystemService(Context.NOTIFICATION_SERVICE);
        IntentFilter filter = new IntentFilter();
        // One space-separated string split into names, each prefixed with P; a broadcast whose
        // action is not in this list is never recorded.
        for (String action : ("AudioCache.broadcast.STATUS_CHANGE AudioCache.broadcast.LOADED AudioCache.broadcast.SAVED "
                + "AudioCache.broadcast.DOWNLOADING AudioCache.broadcast.DOWNLOADED AudioCache.broadcast.ALREADY_IN_CACHE "
                + "AudioCache.broadcast.DELETED AudioCache.broadcast.CANCELLED AudioCache.broadcast.ERROR "
                + "FileDownloader.broadcast.DOWNLOADING FileDownloader.broadcast.PROGRESS FileDownloader.broadcast.DOWNLOADED "
                + "FileDownloader.broadcast.CANCELLED FileDownloader.broadcast.ERROR AudioCacheLoader.broadcast.FILE_NOT_FOUND "
                + "AudioCacheUpdater.broadcast.SAVED AudioCacheUpdater.broadcast.CANCELLED").split(" ")) {
            filter.addAction(P + action);
        }
        // A filter's categories must include every category an intent carries, so this lets
        // broadcasts that carry the default category match; intents with no category match either
        // way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered after the cache service's receivers, so a PROGRESS reaches this one after the service's.
        LocalBroadcastManager.getInstance(device.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent i) {
                // On each PROGRESS the active notifications are scanned and the one with the
                // download notification id is kept for the assertions on its extras.
                if (i.getAction().endsWith("PROGRESS")) {
                    for (StatusBarNotification posted : notifications.getActiveNotifications()) {
                        progress = posted.getId() == R.id.audio_download_notification ? posted : progress;
                    }
                }
                // For example, P + "AudioCache.broadcast.STATUS_CHANGE" with from-uri u and status
                // QUEUED is recorded as "AudioCache.STATUS_CHANGE u QUEUED".
                String said = i.getAction().replace(P, "").replace("broadcast.", "");
                // Extras are appended in this fixed order and skipped when absent, so expected
                // strings must follow the same order.
                for (String extra : new String[] {EXTRA_FROM_URI, EXTRA_FILENAME, EXTRA_FILE, EXTRA_STATUS, EXTRA_ERROR_MESSAGE}) {
                    if (i.getStringExtra(extra) != null) {
                        said += " " + i.getStringExtra(extra);
                    }
                }
                heard.add(said);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // The flag is static and outlives the test, so one test turning the cache off would
        // otherwise leak into the next.
        CachePreferences.cacheEnabled = true;
        for (File file : made) {
            file.delete();
        }
    }

    // --- the jobs, by intent ---

    @Test
    public void downloadFetchesTheTrackIntoTheCacheOnceAndAutoplays() {
        String url = MEDIA + "episode1.mp3";
        // The autoplay target: once fired it is recorded among the app's broadcast intents, which
        // is checked below by its action.
        PendingIntent play = PendingIntent.getBroadcast(device.app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        // Device-clock time of the request; the progress notification must have been posted after
        // it.
        long asked = SystemClock.uptimeMillis();
        // startService only queues the intent; runUntil hands it to the service instance through
        // the Device.
        device.app.startService(request("DOWNLOAD", url).putExtra(EXTRA_AUTOPLAY, true).putExtra(EXTRA_AUTOPLAY_INTENT, play));
        assertTrue(device.runUntil(() -> heard.contains("AudioCache.DOWNLOADED " + url), 10000));
        File file = cached(url);

        // The exact AudioCache sequence for a fresh download: queued, downloading as status and
        // event, then downloaded as status and event; any extra or reordered broadcast fails it.
        assertEquals(Arrays.asList("AudioCache.STATUS_CHANGE " + url + " QUEUED", "AudioCache.STATUS_CHANGE " + url + " DOWNLOADING",
                "AudioCache.DOWNLOADING " + url, "AudioCache.STATUS_CHANGE " + url + " DOWNLOADED", "AudioCache.DOWNLOADED " + url),
                heard("AudioCache."));
        assertTrue(cache.getItem(url).enabled);
        // 31692 is the byte size the local server sends for episode1.mp3; the UrlDownloader test
        // expects the same count.
        assertEquals(31692, file.length());
        assertEquals(new File(cache.getCacheDirectory()), file.getParentFile());
        // Posted again with the progress, after the foreground start.
        assertTrue(progress.getPostTime() > asked);
        Bundle shown = progress.getNotification().extras;
        // Title, file name and a full bar: both the maximum and the progress equal the 31692-byte
        // file size.
        assertEquals(Arrays.asList("Downloading", file.getName(), 31692, 31692), Arrays.asList(shown.getString(Notification.EXTRA_TITLE),
                shown.getString(Notification.EXTRA_TEXT), shown.getInt(Notification.EXTRA_PROGRESS_MAX), shown.getInt(Notification.EXTRA_PROGRESS)));
        // Local broadcasts do not go through the context, so the first broadcast recorded is the
        // autoplay one.
        assertEquals("test.PLAY", shadowOf(device.app).getBroadcastIntents().get(0).getAction());
        assertEquals(0, shadowOf(notifications).size());

        // Asked again: already in the cache, nothing fetched, no "Downloading" left behind.
        heard.clear();
        // No autoplay extras this time; the item is already cached.
        device.app.startService(request("DOWNLOAD", url));
        assertTrue(device.runUntil(() -> heard.contains("AudioCache.ALREADY_IN_CACHE " + url), 2000));
        assertEquals(0, shadowOf(notifications).size());

        // The cache off: nothing fetched.
        CachePreferences.cacheEnabled = false;
        device.app.startService(request("DOWNLOAD", MEDIA + "episode2.mp3"));
        device.run(300);
        assertFalse(cache.hasItem(MEDIA + "episode2.mp3"));
        // After the clear, the repeat request for episode1 yields READY then ALREADY_IN_CACHE, and
        // the episode2 request made with the cache off adds nothing at all.
        assertEquals(Arrays.asList("AudioCache.STATUS_CHANGE " + url + " READY", "AudioCache.ALREADY_IN_CACHE " + url), heard);
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void cancellingARunningAndAQueuedDownloadEndsBothCancelledWithNoError() throws Exception {
        // Try-with-resources closes the server and releases its held thread even when an assertion
        // fails.
        try (SlowServer server = new SlowServer()) {
            String queued = MEDIA + "episode2.mp3";
            // The held download goes first, and the episode2 request is made while it waits on the
            // slow server.
            device.app.startService(request("DOWNLOAD", server.url));
            device.app.startService(request("DOWNLOAD", queued));
            // Waits until the held download has begun, so the first cancel hits a running
            // download.
            assertTrue(device.runUntil(() -> heard.contains("AudioCache.DOWNLOADING " + server.url), 5000));
            cache.cancelDownload(server.url);
            cache.cancelDownload(queued);
            // Both cancels are delivered before the server answers; release() then lets the held
            // transfer go on.
            device.run(100);
            server.release();
            assertTrue(device.runUntil(() -> heard.contains("FileDownloader.CANCELLED " + server.url)
                    && heard.contains("FileDownloader.CANCELLED " + queued), 10000));
            // Extra time so a late ERROR or DOWNLOADED would be recorded before the checks.
            device.run(500);

            // The raw header text the server captured.
            assertTrue(server.request.contains("Accept: audio/*"));
            assertEquals(CacheItem.CacheState.CANCELLED, cache.getItem(server.url).state);
            assertEquals(CacheItem.CacheState.CANCELLED, cache.getItem(queued).state);
            // Neither URL produced any ERROR or DOWNLOADED entry, from the cache service or the
            // downloader.
            assertEquals("[]", heard.stream().filter(s -> s.contains("ERROR") || s.contains("DOWNLOADED")).collect(Collectors.toList()).toString());
            // The partial file of the held download is not left on disk.
            assertFalse(new File(cache.getFilePath(server.url)).exists());
            assertEquals(0, shadowOf(notifications).size());

            // The cancel does not carry over to the next request.
            device.app.startService(request("DOWNLOAD", MEDIA + "remote.mp3"));
            assertTrue(device.runUntil(() -> heard.contains("AudioCache.DOWNLOADED " + MEDIA + "remote.mp3"), 10000));
            cached(MEDIA + "remote.mp3");
        }
    }

    @Test
    public void fileDownloaderKeepsARequestWhoseCancelIsOlder() throws Exception {
        try (SlowServer server = new SlowServer()) {
            String queued = MEDIA + "episode1.mp3";
            // One wall-clock stamp for both requests; the cancels below carry now - 1, one
            // millisecond older.
            long now = System.currentTimeMillis();
            for (String url : new String[] {server.url, queued}) {
                // A fresh temporary target per request, removed in tearDown through made.
                File to = File.createTempFile("t7_", ".mp3");
                made.add(to);
                // Sent straight to FileDownloader, past the cache service, with source, target
                // path and timestamp extras.
                device.app.startService(new Intent(device.app, FileDownloader.class).putExtra(EXTRA_FROM_URI, url)
                        .putExtra(EXTRA_TO_PATH, to.getPath()).putExtra(EXTRA_TIMESTAMP, now));
            }
            assertTrue(device.runUntil(() -> heard.contains("FileDownloader.DOWNLOADING " + server.url), 5000));
            for (String url : new String[] {server.url, queued}) {
                // Cancels stamped before the requests; the test expects the downloader to ignore
                // them and finish both downloads.
                device.app.startService(new Intent(P + "FileDownloader.action.CANCEL", null, device.app, FileDownloader.class)
                        .putExtra(EXTRA_FROM_URI, url).putExtra(EXTRA_TIMESTAMP, now - 1));
            }
            device.run(100);
            server.release();
            assertTrue(device.runUntil(() -> heard.contains("FileDownloader.DOWNLOADED " + server.url)
                    && heard.contains("FileDownloader.DOWNLOADED " + queued), 10000));
            // No CANCELLED broadcast of any kind was recorded.
            assertFalse(heard.toString().contains("CANCELLED"));
        }
    }

    @Test
    public void deleteRemovesTheCachedFileOrAnswersErrorWithItsName() throws Exception {
        // gone is deleted normally; stuck has its cached file replaced by a non-empty folder at
        // the same path.
        String gone = MEDIA + "episode1.mp3", stuck = MEDIA + "remote.mp3";
        device.app.startService(request("DOWNLOAD", gone));
        device.app.startService(request("DOWNLOAD", stuck));
        assertTrue(device.runUntil(() -> heard.contains("AudioCache.DOWNLOADED " + gone)
                && heard.contains("AudioCache.DOWNLOADED " + stuck), 10000));
        File goneFile = cached(gone);
        // A folder with a file in it: File.delete() cannot remove it, even as root.
        File stuckFile = cached(stuck);
        stuckFile.delete();
        stuckFile.mkdir();
        File inside = new File(stuckFile, "x");
        inside.createNewFile();
        // Put at index 0 so tearDown deletes it before the folder, which cached() already added,
        // since a folder only deletes once empty.
        made.add(0, inside);

        device.app.startService(request("DELETE", gone));
        device.app.startService(request("DELETE", stuck));
        // The error names the path the service tried to delete.
        assertTrue(device.runUntil(() -> heard.contains("AudioCache.DELETED " + gone)
                && heard.contains("AudioCache.ERROR " + stuck + " Unable to delete " + stuckFile.getPath()), 5000));
        assertFalse(goneFile.exists());
        // After deletion the item is disabled and back in the READY state, while the failed delete
        // leaves stuck enabled.
        assertFalse(cache.getItem(gone).enabled);
        assertEquals(CacheItem.CacheState.READY, cache.getItem(gone).state);
        assertTrue(cache.getItem(stuck).enabled);

        // A delete that ends after the service is gone still reports it.
        heard.clear();
        device.app.startService(request("DOWNLOAD", gone));
        assertTrue(device.runUntil(() -> heard.contains("AudioCache.DOWNLOADED " + gone), 10000));
        File again = cached(gone);
        // Called directly, not queued through startService, so the delete is underway before
        // onDestroy on the next line.
        cache.onStartCommand(request("DELETE", gone), 0, 1);
        cache.onDestroy();
        // The DELETED broadcast still arrives after the service has been destroyed.
        assertTrue(device.runUntil(() -> heard.contains("AudioCache.DELETED " + gone), 5000));
        assertFalse(again.exists());
    }

    @Test
    public void cacheFilesAreSavedLoadedMergedAndUpdatedWhenNoLongerCurrent() {
        String url = MEDIA + "episode2.mp3";
        // As a bound screen would: its own cache file, missing so far.
        cache.setCurrentFile("t7_first.dat");
        // Both the loader's FILE_NOT_FOUND for the missing file and an AudioCache ERROR must be
        // recorded.
        assertTrue(device.runUntil(() -> heard.contains("AudioCacheLoader.FILE_NOT_FOUND t7_first.dat")
                && heard.contains("AudioCache.ERROR "), 5000));
        // A download for the first file, which stops being current before the download ends.
        PendingIntent play = PendingIntent.getBroadcast(device.app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        // Called directly so the request reaches the service while t7_first.dat is still current;
        // a startService intent would only arrive on the next run.
        cache.onStartCommand(request("DOWNLOAD", url).putExtra(EXTRA_AUTOPLAY, true).putExtra(EXTRA_AUTOPLAY_INTENT, play), 0, 1);
        cache.setCurrentFile("t7_second.dat");
        assertTrue(device.runUntil(() -> heard.contains("AudioCache.DOWNLOADED " + url), 10000));
        // The updater saved the finished item into the file that is no longer current, and the
        // current map has no entry for it.
        assertTrue(heard.contains("AudioCacheUpdater.SAVED " + url));
        assertFalse(cache.hasItem(url));
        assertEquals("test.PLAY", shadowOf(device.app).getBroadcastIntents().get(0).getAction());
        // The download notification is gone within 2000 ms.
        assertTrue(device.runUntil(() -> shadowOf(notifications).size() == 0, 2000));

        // Merge-and-delete folds the first file, where the updater recorded the download, into the current one.
        heard.clear();
        cache.mergeCacheFile("t7_first.dat");
        // LOADED carries the merged file's name, and that file is removed from app storage.
        assertTrue(device.runUntil(() -> heard.contains("AudioCache.LOADED t7_first.dat")
                && !device.app.getFileStreamPath("t7_first.dat").exists(), 5000));
        CacheItem item = cache.getItem(url);
        assertTrue(item.enabled);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        // 47538 is the byte size the local server sends for episode2.mp3.
        assertEquals(47538, cached(url).length());

        heard.clear();
        // No URI extra; SAVE_CACHE writes the current file, here t7_second.dat.
        device.app.startService(request("SAVE_CACHE", null));
        assertTrue(device.runUntil(() -> heard.contains("AudioCache.SAVED t7_second.dat"), 5000));
        assertTrue(device.app.getFileStreamPath("t7_second.dat").length() > 0);
        // Reading the current file back keeps the merged item cached.
        device.app.startService(request("LOAD_CACHE", null));
        assertTrue(device.runUntil(() -> heard.contains("AudioCache.LOADED t7_second.dat"), 5000));
        assertTrue(cache.isCached(url));
    }

    @Test
    public void anUpdaterDestroyedWhileItLoadsOrSavesEndsCancelled() throws Exception {
        // A map with no items is saved first, so the updater's load finds a file.
        new AudioCacheMap().save(device.app, "t7_held.dat", new CancellationToken());
        // false holds the updater while it loads, true while it saves.
        for (boolean whileSaving : new boolean[] {false, true}) {
            HeldUpdater.whileSaving = whileSaving;
            // New latches each round, since a counted-down latch cannot be reset.
            HeldUpdater.reached = new CountDownLatch(1);
            HeldUpdater.released = new CountDownLatch(1);
            heard.clear();
            // Created through Robolectric but started by a direct onStartCommand, not through the
            // Device.
            ServiceController<HeldUpdater> updater = Robolectric.buildService(HeldUpdater.class).create();
            // Asks the updater to record key u1 as downloaded at /a.mp3 in t7_held.dat.
            updater.get().onStartCommand(new Intent(P + "AudioCacheUpdater.action.SET_DOWNLOADED")
                    .putExtra(EXTRA_AUDIO_CACHE_FILENAME, "t7_held.dat").putExtra(EXTRA_KEY, "u1").putExtra(EXTRA_PATH, "/a.mp3"), 0, 1);
            // Returns once the held file open has begun, so the destroy below lands inside the
            // load or the save.
            assertTrue(HeldUpdater.reached.await(5, TimeUnit.SECONDS));
            // Destroyed while held, then released so the held open can go on.
            updater.destroy();
            HeldUpdater.released.countDown();
            assertTrue(heard.toString(), device.runUntil(() -> heard.contains("AudioCacheUpdater.CANCELLED"), 5000));
            device.run(100);
            // Exactly one broadcast per round, CANCELLED, and no SAVED.
            assertEquals(Collections.singletonList("AudioCacheUpdater.CANCELLED"), heard);
            AudioCacheMap saved = new AudioCacheMap();
            saved.load(device.app, "t7_held.dat", new CancellationToken());
            // Stopped after its load, it saves nothing; the save it was in when stopped had already begun.
            assertEquals(whileSaving, saved.hasItem("u1"));
        }
    }

    @Test
    public void aServerErrorOrARefusedTypeEndsInErrorWithItsMessage() {
        // missing.mp3 draws a 404 from the server, and 7.html comes back as text/html, a type the
        // service refuses.
        String missing = MEDIA + "missing.mp3", page = MEDIA + "7.html";
        device.app.startService(request("DOWNLOAD", missing));
        device.app.startService(request("DOWNLOAD", page));
        assertTrue(device.runUntil(() -> cache.getItem(missing).state == CacheItem.CacheState.ERROR
                && cache.getItem(page).state == CacheItem.CacheState.ERROR, 10000));
        // Both errors are expected in the order the requests were made.
        assertEquals(Arrays.asList("AudioCache.ERROR HTTP 404 File not found: " + missing,
                "AudioCache.ERROR Refused MIME type text/html: " + page),
                heard("AudioCache.ERROR"));
        assertEquals(0, shadowOf(notifications).size());
    }

    // --- the rules these rest on ---

    @Test
    public void cacheMapRoundTripsItsFileAndMergesTheNewerMapOnTop() throws IOException {
        AudioCacheMap map = new AudioCacheMap();
        // The item keeps only the name a.mp3; getFilePath rebuilds the full path inside the cache
        // directory, as checked below.
        map.setFilePath("u1", map.getCacheDirectory() + "/a.mp3");
        map.setEnabled("u1", true);
        map.setIntValue("u1", 42);
        // Stores code 7 together with the DOWNLOADED state.
        map.setStatusWithCode("u1", 7, CacheItem.CacheState.DOWNLOADED);
        map.setStatus("u2", CacheItem.CacheState.ERROR);
        map.save(device.app, "t7_map.dat", new CancellationToken());

        AudioCacheMap back = new AudioCacheMap();
        back.load(device.app, "t7_map.dat", new CancellationToken());
        CacheItem u1 = back.getItem("u1"), u2 = back.getItem("u2");
        assertEquals(Arrays.asList(true, "a.mp3", CacheItem.CacheState.DOWNLOADED, 42, 7),
                Arrays.asList(u1.enabled, u1.fileName, u1.state, u1.intValue, u1.code));
        // u2 was given only a status, so it loads disabled and with no file name.
        assertEquals(Arrays.asList(false, null, CacheItem.CacheState.ERROR),
                Arrays.asList(u2.enabled, u2.fileName, u2.state));
        assertEquals(new File(map.getCacheDirectory(), "a.mp3").getPath(), back.getFilePath("u1"));

        AudioCacheMap newer = new AudioCacheMap();
        newer.setStatus("u1", CacheItem.CacheState.READY);
        newer.setStatus("u3", CacheItem.CacheState.QUEUED);
        // The newer map wins for u1, u2 exists only here and stays as it was, and u3 is added from
        // the newer map.
        back.mergeFrom(newer);
        assertEquals(Arrays.asList(CacheItem.CacheState.READY, CacheItem.CacheState.ERROR, CacheItem.CacheState.QUEUED),
                Arrays.asList(back.getStatus("u1"), back.getStatus("u2"), back.getStatus("u3")));
    }

    @Test
    public void cacheMapNeverNamesAFileThatExists() throws IOException {
        AudioCacheMap map = new AudioCacheMap();
        // createFilePath only names a path; the file is created below so the second call has to
        // name another.
        File first = new File(map.createFilePath(MEDIA + "episode1.mp3"));
        // The cache directory may not exist yet, and createNewFile needs it.
        new File(map.getCacheDirectory()).mkdirs();
        assertTrue(first.createNewFile());
        made.add(first);
        assertNotEquals(first.getPath(), map.createFilePath(MEDIA + "episode1.mp3"));
    }

    @Test
    public void urlDownloaderReportsEveryStepAndStopsWhenCancelled() throws IOException {
        File to = File.createTempFile("t7_", ".mp3");
        made.add(to);
        List<Long> steps = new ArrayList<>();
        // Single-element arrays let the anonymous listener write the total and read the cancel
        // flag.
        long[] total = new long[1];
        boolean[] cancel = {false};
        UrlDownloader.ProgressListener listener = new UrlDownloader.ProgressListener() {
            @Override
            public void setTotalBytes(long totalBytes) {
                total[0] = totalBytes;
            }

            @Override
            public boolean onProgress(long bytesDownloaded) {
                steps.add(bytesDownloaded);
                // Returning true asks the download to stop.
                return cancel[0];
            }

            @Override
            public int getProgressStep() {
                // With 31692 bytes and an 8192-byte step there is room for three full steps before
                // the end, so at least three reports are expected, the last equal to the total.
                return 8192;
            }
        };
        // Accepts audio types and refuses text/html; episode1 comes back as audio, so it passes.
        UrlDownloader.download(MEDIA + "episode1.mp3", to, "audio/*", Collections.singletonList("text/html"), listener);
        assertEquals(31692, total[0]);
        assertEquals(31692, to.length());
        assertTrue(steps.toString(), steps.size() >= 3 && steps.get(steps.size() - 1) == 31692);
        // Only the gaps between reports before the last are checked, so the final report may
        // follow closer than a full step.
        for (int i = 1; i < steps.size() - 1; i++) {
            assertTrue(steps.toString(), steps.get(i) - steps.get(i - 1) >= 8192);
        }

        steps.clear();
        cancel[0] = true;
        // With cancel set, the first onProgress stops the download: one report and no file left.
        UrlDownloader.download(MEDIA + "episode1.mp3", to, "audio/*", null, listener);
        assertEquals(1, steps.size());
        assertFalse(to.exists());
    }

    // --- helpers ---

    private Intent request(String action, String uri) {
        // An explicit component, so the Device routes the intent to its AudioCacheService instance
        // by class name.
        Intent intent = new Intent(P + "AudioCache.action." + action, null, device.app, AudioCacheService.class);
        // A null uri leaves the extra out, as SAVE_CACHE and LOAD_CACHE do.
        return uri != null ? intent.putExtra(EXTRA_FROM_URI, uri) : intent;
    }

    /**
     * Asserts the cached file for url exists and queues it for deletion in tearDown.
     */
    private File cached(String url) {
        File file = new File(cache.getFilePath(url));
        made.add(file);
        assertTrue(file.getPath(), file.exists());
        return file;
    }

    private List<String> heard(String prefix) {
        // Streaming over a synchronized list needs its lock held, or a broadcast recorded
        // meanwhile could break the iteration.
        synchronized (heard) {
            return heard.stream().filter(s -> s.startsWith(prefix)).collect(Collectors.toList());
        }
    }

    /** An updater whose cache file load, or save, waits for the test once it has begun. */
    public static final class HeldUpdater extends AudioCacheUpdater {
        /**
         * Static because Robolectric builds the instance; each round sets these before building
         * it.
         */
        static volatile boolean whileSaving;
        static volatile CountDownLatch reached, released;

        @Override
        public FileInputStream openFileInput(String name) throws FileNotFoundException {
            // Loading opens the cache file for input, so a load is held here.
            if (!whileSaving) {
                hold();
            }
            return super.openFileInput(name);
        }

        @Override
        public FileOutputStream openFileOutput(String name, int mode) throws FileNotFoundException {
            if (whileSaving) {
                hold();
            }
            return super.openFileOutput(name, mode);
        }

        /**
         * Signals that the hold began, then waits at most 5 s, so an unreleased hold ends on its
         * own.
         */
        private static void hold() {
            reached.countDown();
            try {
                released.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Keeps the interrupt status for the caller.
                Thread.currentThread().interrupt();
            }
        }
    }

    /** A server on localhost that holds its one answer (a small audio file) until released. */
    private static final class SlowServer implements AutoCloseable {
        /**
         * Port 0 picks a free port; backlog 1 on localhost, as the server accepts one connection.
         */
        final ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("localhost"));
        final String url = "http://localhost:" + socket.getLocalPort() + "/slow.mp3";
        final CountDownLatch released = new CountDownLatch(1);
        /**
         * Written by the server thread and read by the test thread.
         */
        volatile String request = "";

        SlowServer() throws IOException {
            new Thread(() -> {
                try (Socket client = socket.accept()) {
                    InputStream in = client.getInputStream();
                    byte[] buffer = new byte[4096];
                    int count;
                    // Reads until the blank line that ends the headers or until the stream closes;
                    // any body is not read.
                    while (!request.endsWith("\r\n\r\n") && (count = in.read(buffer)) > 0) {
                        request += new String(buffer, 0, count, "ISO-8859-1");
                    }
                    // Holds the answer until released or 10 s have passed, then answers anyway.
                    released.await(10, TimeUnit.SECONDS);
                    OutputStream out = client.getOutputStream();
                    // HTTP/1.0 with a 1000-byte length, followed by 1000 zero bytes sent as audio.
                    out.write(("HTTP/1.0 200 OK\r\nContent-Type: audio/mpeg\r\nContent-Length: 1000\r\n\r\n").getBytes("ISO-8859-1"));
                    out.write(new byte[1000]);
                    out.flush();
                } catch (IOException | InterruptedException ignored) {
                }
            }).start();
        }

        void release() {
            released.countDown();
        }

        @Override
        public void close() throws IOException {
            // Releases a held thread first, then closes the socket, which also ends an accept
            // still waiting.
            released.countDown();
            socket.close();
        }
    }
}
