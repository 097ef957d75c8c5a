/*
 * Tests the track info dialog, sharing and go-to-current-track, and LiveStreamInfoTask's reading
 * of SHOUTcast status pages. open, menuEntry and item are static so RingtoneTest can reuse them.
 * trackInfo picks the Track info entry, then waits for the progress dialog to give way to the info
 * dialog. statusServer starts an HttpServer on a free localhost port whose handler counts hits and
 * records path and User-Agent. It holds each reply until gate is counted down. statusPage and
 * statusCode are volatile because the handler reads them on the server's own thread.
 */
package com.norretia.chrisbrown.popular;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** Track info, share and "go to current track", from the track's context menu and the options menu. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    private Device device;
    private HttpServer server;
    /**
     * Read on the test thread while the server thread increments it, hence atomic.
     */
    private final AtomicInteger statusPageHits = new AtomicInteger();
    /**
     * Counted down once: every request after that passes straight through.
     */
    private final CountDownLatch gate = new CountDownLatch(1);
    /**
     * The default body has no comma-separated figures, so a lookup against it finds no status.
     */
    private volatile String statusPage = "<html><body>not a status page</body></html>";
    private volatile int statusCode = 200;
    /**
     * Written by the handler for the latest request; the last test checks both values.
     */
    private volatile String askedPath;
    private volatile String askedAgent;

    @Before
    public void setUp() {
        device = new Device(30000);
    }

    @After
    public void tearDown() {
        // Opening the gate first lets a handler that is still waiting finish before the server
        // stops.
        gate.countDown();
        if (server != null) {
            // A delay of 0 stops the server without waiting for open exchanges.
            server.stop(0);
        }
    }

    /** Opens a screen and waits for its list (expanded from the media server where it has a feed). */
    static <T extends Activity> T open(Device device, Class<T> screen, int rows) {
        T activity = Robolectric.buildActivity(screen).setup().get();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // Polls for at least rows items, since a feed-backed list fills after setup.
        assertTrue(device.runUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() >= rows, 15000));
        return activity;
    }

    /** Long-presses a row and returns the context menu entry with the given title, or null. */
    static MenuItem menuEntry(Activity activity, int row, int title) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // The framework's internal menu class; createContextMenu fills it as a long press would,
        // without showing a dialog.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        ((ViewGroup) list.getChildAt(0)).getChildAt(row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            // contentEquals compares the resource string with the CharSequence title.
            if (activity.getString(title).contentEquals(menu.getItem(i).getTitle())) {
                return menu.getItem(i);
            }
        }
        // null lets callers assert that a row does not offer an entry.
        return null;
    }

    static AudioItem item(Activity activity, int row) {
        return ((PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).getItem(row);
    }

    private static String text(Dialog dialog, int id) {
        return String.valueOf(((TextView) dialog.findViewById(id)).getText());
    }

    private static boolean shown(Dialog dialog, int id) {
        return dialog.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private Dialog trackInfo(Activity activity, int row) {
        assertTrue(activity.onContextItemSelected(menuEntry(activity, row, R.string.audio_context_menu_track_info)));
        // Selecting the entry shows a ProgressDialog first; the info dialog later replaces it as
        // the latest dialog.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertTrue(device.runUntil(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null
                && ShadowDialog.getLatestDialog().isShowing(), 15000));
        return ShadowDialog.getLatestDialog();
    }

    /** A SHOUTcast-like server of our own on localhost: counts its status page requests and holds them at the gate. */
    private String statusServer() throws Exception {
        // Port 0 lets the system pick a free port; backlog 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // One context on "/" catches every path, so the handler sees whatever path the task asks
        // for.
        server.createContext("/", exchange -> {
            statusPageHits.incrementAndGet();
            askedPath = exchange.getRequestURI().toString();
            askedAgent = exchange.getRequestHeaders().getFirst("User-Agent");
            try {
                // Waits at most 10 seconds; the reply is sent even if the gate was never opened.
                gate.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag that catching InterruptedException cleared.
                Thread.currentThread().interrupt();
            }
            byte[] body = statusPage.getBytes("UTF-8");
            // The content length is the byte count, not the character count.
            exchange.sendResponseHeaders(statusCode, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // The URL ends in /live; the task asks for its status page at another path on the same
        // host and port.
        return "http://localhost:" + server.getAddress().getPort() + "/live";
    }

    @Test
    public void liveStreamInfoShowsTheStatusFiguresAndCurrentSong() {
        Audioplayer_1593684998_64d7fd9364 activity = open(device, Audioplayer_1593684998_64d7fd9364.class, 4);
        Dialog info = trackInfo(activity, 0);
        // Station title and current song, joined by a blank line.
        assertEquals("Local Live\n\nLocal Live Song", text(info, R.id.title_text));
        assertEquals("A live stream.", text(info, R.id.description_text));
        assertEquals("Online\nListeners: 3 (5 unique)\nPeak listeners: 7\nMaximum listeners: 50\nBitrate: 128 kbit/s",
                text(info, R.id.shoutcast_text));
        assertTrue(shown(info, R.id.shoutcast_heading));
        // A live stream hides the artist, album and year lines.
        assertFalse(shown(info, R.id.artist_heading) || shown(info, R.id.album_text) || shown(info, R.id.year_line));
    }

    @Test
    public void cancellingTheProgressDialogStopsTheLookup() throws Exception {
        Audioplayer_1593684998_64d7fd9364 activity = open(device, Audioplayer_1593684998_64d7fd9364.class, 4);
        // Row 0 now points at the local server, so its lookup blocks at the gate.
        item(activity, 0).uri = statusServer();
        statusPage = "<html><body>1,1,1,1,1,1,Song</body></html>";
        activity.onContextItemSelected(menuEntry(activity, 0, R.string.audio_context_menu_track_info));
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.getting_track_info), shadowOf(progress).getMessage().toString());
        // Waits until the request has reached the server, so the cancel lands mid-lookup.
        assertTrue(device.runUntil(() -> statusPageHits.get() == 1, 15000));
        TrackInfoTask task = activity.infoTask;
        progress.cancel();
        device.run(100);
        // The gate opens only after the cancel, so the reply arrives after the lookup was
        // cancelled.
        gate.countDown();
        assertTrue(device.runUntil(() -> task.getStatus() == android.os.AsyncTask.Status.FINISHED, 15000));
        device.run(200);
        // The progress dialog stays closed and no info dialog follows it.
        assertFalse(progress.isShowing());
        assertSame(progress, ShadowDialog.getLatestDialog());
    }

    @Test
    public void aLiveUrlWhosePageWasBadIsNotAskedAgain() throws Exception {
        String live = statusServer();
        // The gate is open from the start, so every request is answered at once with the default
        // page.
        gate.countDown();
        Class<?>[] screens = {Audioplayer_1584112125_806ef919bc.class, Audioplayer_1593614248_49381ea532.class,
                Audioplayer_1593684998_64d7fd9364.class};
        for (int i = 0; i < screens.length; i++) {
            Activity activity = open(device, screens[i].asSubclass(Activity.class), 2);
            AudioItem item = item(activity, 0);
            // Each screen's first row becomes a LIVE item at the local URL, whose page does not
            // parse.
            item.uri = live;
            item.type = AudioItem.TrackType.LIVE;
            Dialog info = trackInfo(activity, 0);
            assertEquals(item.title, text(info, R.id.title_text));
            // The bad page leaves the plain info: no status section, and the description shown.
            assertFalse(shown(info, R.id.shoutcast_heading) || shown(info, R.id.shoutcast_text));
            assertTrue(shown(info, R.id.description_text));
            info.cancel();
            device.run(100);
            // A repeat lookup on the same screen must not reach the server, so hits grow by
            // exactly one per screen: i + 1 after screen i.
            assertEquals(item.title, text(trackInfo(activity, 0), R.id.title_text));
            assertEquals(i + 1, statusPageHits.get());
        }
    }

    @Test
    public void shareATrackNamesItsUrlWhereItsKindSaysSo() {
        Audioplayer_1593684998_64d7fd9364 live = open(device, Audioplayer_1593684998_64d7fd9364.class, 4);
        assertTrue(live.onContextItemSelected(menuEntry(live, 0, R.string.audio_context_menu_share)));
        Intent sent = shadowOf(live).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // A live stream's share text carries its URL; the packaged track below gets its title
        // only.
        assertEquals("I'm listening to Local Live http://localhost:8765/stream.mp3", sent.getStringExtra(Intent.EXTRA_TEXT));
        Audioplayer_1584112125_806ef919bc asset = open(device, Audioplayer_1584112125_806ef919bc.class, 3);
        assertTrue(asset.onContextItemSelected(menuEntry(asset, 1, R.string.audio_context_menu_share)));
        assertEquals("I'm listening to Track Two", shadowOf(asset).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void shareWhatIsPlayingNamesTheRemoteUrl() {
        Audioplayer_1593614248_49381ea532 activity = open(device, Audioplayer_1593614248_49381ea532.class, 2);
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        ((ViewGroup) list.getChildAt(0)).getChildAt(1).performClick();
        AudioService service = device.service(AudioService.class);
        // Share is used only once the service reports a loaded track.
        assertTrue(device.runUntil(service::hasTrackLoaded, 15000));
        assertTrue(shadowOf(activity).clickMenuItem(R.id.share));
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("I'm listening to " + item(activity, 1).title + " http://localhost:8765/episode2.mp3",
                sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void goToCurrentTrackShowsItsToast() {
        Audioplayer_1584112125_806ef919bc activity = open(device, Audioplayer_1584112125_806ef919bc.class, 3);
        assertTrue(shadowOf(activity).clickMenuItem(R.id.goto_current_track));
        // With nothing playing, the entry answers with the no-current-track toast.
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    // The rules under the jobs.

    @Test
    public void liveStatusPageIsReadBesideTheStreamAndBadPagesGiveTheEmptyResult() throws Exception {
        // The stream URL has its own path and query, yet the request below must go to /7.html on
        // the same host.
        String stream = statusServer() + "/mount?x=1";
        gate.countDown();
        statusPage = "<html><body>4,0,9,60,6,64,Tom &amp; Jerry, live</body></html>";
        // doInBackground runs directly on the test thread, so the result can be checked at once.
        DownloadResult result = new LiveStreamInfoTask(null).doInBackground(stream);
        assertEquals("/7.html", askedPath);
        assertTrue(askedAgent.startsWith("Mozilla"));
        // The &amp; is decoded and commas past the sixth field stay in the song title; from
        // "4,0,9,60,6,64", the second field gives status 0 and the sixth bitrate 64.
        assertEquals("Tom & Jerry, live", result.getMessage());
        assertEquals(0, result.status);
        assertEquals(64, result.bitrate);
        statusPage = "<html><body>4,0,nine,60,6,64,Song</body></html>";
        // One non-numeric figure invalidates the page, which yields the shared empty result, the
        // same instance.
        assertSame(DownloadResult.empty(), new LiveStreamInfoTask(null).doInBackground(stream));
        statusPage = "4,1,9,60,6,64,Song";
        statusCode = 404;
        // A bare line answered with 404 also yields the empty result.
        assertSame(DownloadResult.empty(), new LiveStreamInfoTask(null).doInBackground(stream));
    }
}
