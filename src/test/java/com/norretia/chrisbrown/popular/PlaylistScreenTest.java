/*
 * Drives the three screens with Robolectric and checks what their lists, menus, toasts and saved
 * files show as the managers load, expand and save. The A2 and A3 managers' broadcasts are
 * recorded in heard by listen, which PlaylistManagerTest also uses. open waits until a screen's
 * list shows rows, and close takes a screen down through its lifecycle and lets pending work run.
 * FeedProxy becomes the default ProxySelector, so HTTP requests reach it, and it holds each
 * request until release, keeping an expansion running while the test acts on the screen.
 */
package com.norretia.chrisbrown.popular;

import static com.norretia.chrisbrown.popular.Audioplayer_1593614248_49381ea532_PlaylistManager.isExpanding;
import static com.norretia.chrisbrown.popular.Audioplayer_1593614248_49381ea532_PlaylistManager.readStatus;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

/** The playlist jobs through the three screens, with the media server of stubs/media. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistScreenTest {

    static final String PKG = "com.norretia.chrisbrown.popular.";
    /**
     * Prefix for extra keys; the listener also reads STATUS with it.
     */
    static final String EXTRA = PKG + "PlaylistManager.extra.";
    /**
     * The file the A2 screen saves its expanded playlist to, read back from the files directory.
     */
    private static final String A2_FILE = "Audioplayer_1593614248_49381ea532_playlist.json";
    /**
     * The file the A3 screen saves to; one test back-dates it.
     */
    private static final String A3_FILE = "Audioplayer_1593684998_64d7fd9364_playlist.json";
    private static final List<Class<? extends Activity>> SCREENS = asList(Audioplayer_1584112125_806ef919bc.class,
            Audioplayer_1593614248_49381ea532.class, Audioplayer_1593684998_64d7fd9364.class);
    /**
     * Written in the "title|description" form that rows() gives.
     */
    private static final List<String> EPISODES = asList("Episode 1|The first episode.", "Episode 2|The second episode.");

    private Device device;
    private final List<String> heard = new CopyOnWriteArrayList<>();

    @Before
    public void start() {
        device = new Device(30000);
        // Only the A2 and A3 managers are heard; A1's list needs no manager.
        listen(device, heard, "Audioplayer_1593614248_49381ea532");
        listen(device, heard, "Audioplayer_1593684998_64d7fd9364");
    }

    @Test
    public void aListThatNothingExpandsShowsItsArraysAtOnceAndHasNoRefresh() {
        // Rows are read right after setup, with no waiting, so A1 shows its arrays at once.
        Activity a1 = Robolectric.buildActivity(SCREENS.get(0)).setup().get();
        assertEquals(asList("Track One|The first packaged track.", "Track Two|The second packaged track.",
                "Track Three|The third packaged track."), rows(a1));
        assertNull(shadowOf(a1).getOptionsMenu().findItem(R.id.refresh));
    }

    @Test
    public void aFeedIsExpandedAndSavedAndTheSavedFileReusedAtTheNextStart() throws Exception {
        var first = open(SCREENS.get(1));
        assertEquals(EPISODES, rows(first.get()));
        // The save may come after the rows appear, so the test waits for it.
        await("PLAYLIST_SAVED", 1);
        assertEquals("Episode 2", saved(A2_FILE).getJSONArray("tracks").getJSONObject(1).getString("title"));
        close(first);
        heard.clear();
        // The second start loads the saved file instead of expanding again.
        assertEquals(EPISODES, rows(open(SCREENS.get(1)).get()));
        assertTrue(heard.contains("PLAYLIST_LOADED"));
        assertFalse(heard.contains("PLAYLIST_EXPANDED"));
    }

    @Test
    public void otherEntriesPassThroughAndAFileOverADayOldIsExpandedAgain() throws Exception {
        var first = open(SCREENS.get(2));
        List<String> expanded = asList("Local Live|A live stream.", "Remote Track|A remote audio file.",
                EPISODES.get(0), EPISODES.get(1));
        assertEquals(expanded, rows(first.get()));
        close(first);
        // One save follows the expansion and one comes when the screen stops.
        await("PLAYLIST_SAVED", 2); // after expanding, and on stop
        // 25 hours old, past the one-day limit, so the next start reports STALE and expands again.
        JSONObject old = saved(A3_FILE).put("timestamp", System.currentTimeMillis() - 25 * 3600 * 1000L);
        Files.write(new File(device.app.getFilesDir(), A3_FILE).toPath(), old.toString().getBytes("UTF-8"));
        heard.clear();
        assertEquals(expanded, rows(open(SCREENS.get(2)).get()));
        // containsAll checks both broadcasts without fixing their order.
        assertTrue(heard.containsAll(asList("PLAYLIST_NOT_LOADED STALE", "PLAYLIST_EXPANDED")));
    }

    @Test
    public void refreshExpandsAgainWithProgressOnTheActionUntilExpanded() {
        Activity a2 = open(SCREENS.get(1)).get();
        heard.clear();
        // Clicking refresh swaps the action's view for a ProgressBar until PLAYLIST_EXPANDED.
        shadowOf(a2).clickMenuItem(R.id.refresh);
        assertTrue(refreshProgress(a2));
        await("PLAYLIST_EXPANDED", 1);
        assertFalse(refreshProgress(a2));
        assertEquals(EPISODES, rows(a2));
    }

    @Test
    public void aFeedThatCannotBeFetchedEndsInErrorExpandingAndStopsTheProgress() throws Exception {
        var screen = open(SCREENS.get(1));
        // The 503 is held until release, so the refresh stays in its fetch while the screen is
        // recreated.
        try (FeedProxy feed = new FeedProxy("HTTP/1.0 503 Unavailable\r\n\r\n")) {
            heard.clear();
            shadowOf(screen.get()).clickMenuItem(R.id.refresh);
            assertTrue(device.runUntil(() -> isExpanding(device.app), 30000));
            // Turned while the manager expands: the new screen starts no load of its own and shows the progress.
            int before = shadowOf(device.app).getAllStartedServices().size();
            // Recreating the activity stands for turning the device.
            Activity turned = screen.recreate().get();
            device.run(200);
            assertTrue(refreshProgress(turned));
            List<Intent> started = shadowOf(device.app).getAllStartedServices();
            for (Intent intent : started.subList(before, started.size())) {
                // No intent started after the recreate has a manager action.
                assertFalse(intent.getAction().contains("PlaylistManager"));
            }
            feed.release();
            // Once released, the 503 ends the expansion in ERROR_EXPANDING and the progress goes
            // away.
            await("ERROR ERROR_EXPANDING", 1);
            assertFalse(refreshProgress(turned));
            assertEquals(PlaylistStatus.ERROR_EXPANDING, readStatus(device.app));
        }
    }

    @Test
    public void shuffleAndRepeatFollowButtonsAndSubmenusAndAreUsedAgainAtTheNextStart() {
        for (Class<? extends Activity> screen : SCREENS) {
            // Clearing the AudioActivity preferences makes each screen start from the same modes.
            device.app.getSharedPreferences(PKG + "AudioActivity", 0).edit().clear().commit();
            var controller = open(screen);
            Activity a = controller.get();
            // Each tap checks the toast and the checked submenu item; the order shows the cycles
            // shuffle on, off and repeat single, all, off.
            tap(a, R.id.indicator_shuffle, R.string.audio_shuffle_is_on, R.id.shuffle_mode_on);
            tap(a, R.id.indicator_shuffle, R.string.audio_shuffle_is_off, R.id.shuffle_mode_off);
            tap(a, R.id.indicator_repeat, R.string.repeating_current_song, R.id.repeat_mode_single);
            tap(a, R.id.indicator_repeat, R.string.repeating_all_songs, R.id.repeat_mode_all);
            tap(a, R.id.indicator_repeat, R.string.repeat_is_off, R.id.repeat_mode_off);
            // The submenus set the modes too, and leave shuffle on and repeat all for the next
            // start.
            shadowOf(a).clickMenuItem(R.id.shuffle_mode_on);
            assertChecked(a, R.id.shuffle_mode_on);
            shadowOf(a).clickMenuItem(R.id.repeat_mode_all);
            assertChecked(a, R.id.repeat_mode_all);
            close(controller);

            // A fresh Device stands for the next start; the saved modes must come back.
            device = new Device(30000); // the next start
            Activity next = open(screen).get();
            assertChecked(next, R.id.shuffle_mode_on);
            assertChecked(next, R.id.repeat_mode_all);
            AudioService service = device.service(AudioService.class);
            // Waits until the service has a playlist before reading its modes.
            assertTrue(screen.getSimpleName(), device.runUntil(() -> service.getPlaylist() != null, 30000));
            assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
            assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        }
    }

    @Test
    @Config(qualifiers = "w320dp-h360dp")
    public void theListPositionIsKeptAcrossStarts() {
        for (Class<? extends Activity> screen : SCREENS) {
            var controller = open(screen);
            RecyclerView list = (RecyclerView) controller.get().findViewById(R.id.recycler);
            // Scrolls by the top of the second row, so row 1 becomes the first fully visible row.
            list.scrollTo(0, ((ViewGroup) list.getChildAt(0)).getChildAt(1).getTop());
            close(controller);
            RecyclerView again = (RecyclerView) open(screen).get().findViewById(R.id.recycler);
            assertEquals(screen.getSimpleName(), 1,
                    ((LinearLayoutManager) again.getLayoutManager()).findFirstCompletelyVisibleItemPosition());
        }
    }

    private ActivityController<? extends Activity> open(Class<? extends Activity> screen) {
        var controller = Robolectric.buildActivity(screen).setup();
        // Waits until the list shows rows, then runs 100 more so that follow-up work settles.
        assertTrue(device.runUntil(() -> !rows(controller.get()).isEmpty(), 30000));
        device.run(100);
        return controller;
    }

    private void close(ActivityController<? extends Activity> controller) {
        // Pause, stop and destroy run in lifecycle order.
        controller.pause().stop().destroy();
        device.run(100);
    }

    private void await(String broadcast, int times) {
        // Counts equal entries, so times counts repeats of the same broadcast.
        boolean heardAll = device.runUntil(() -> heard.stream().filter(broadcast::equals).count() >= times, 30000);
        assertTrue(broadcast + " in " + heard, heardAll);
    }

    private JSONObject saved(String file) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(new File(device.app.getFilesDir(), file).toPath()), "UTF-8"));
    }

    private static List<String> rows(Activity activity) {
        // The recycler's first child holds one view per row.
        ViewGroup rows = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.recycler)).getChildAt(0);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            // Joins title and description with "|", matching EPISODES.
            shown.add(((TextView) row.findViewById(R.id.title)).getText() + "|"
                    + ((TextView) row.findViewById(R.id.description)).getText());
        }
        return shown;
    }

    private static boolean refreshProgress(Activity activity) {
        return shadowOf(activity).getOptionsMenu().findItem(R.id.refresh).getActionView() instanceof ProgressBar;
    }

    private static void tap(Activity activity, int button, int toast, int checked) {
        activity.findViewById(button).performClick();
        assertEquals(activity.getString(toast), ShadowToast.getTextOfLatestToast());
        assertChecked(activity, checked);
    }

    private static void assertChecked(Activity activity, int item) {
        Menu menu = shadowOf(activity).getOptionsMenu();
        // Preparing the menu first makes the checked states reflect the current modes.
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(item).isChecked());
    }

    /** Records a manager's broadcasts as "NAME" or "NAME STATUS". */
    static void listen(Device device, List<String> heard, String screen) {
        IntentFilter filter = new IntentFilter();
        // Covers all five broadcast names of the given screen's manager.
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(PKG + screen + ".PlaylistManager.broadcast." + name);
        }
        // An intent that carries the default category matches only a filter that lists it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(device.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(EXTRA + "STATUS");
                // Keeps the action after its last dot and adds " STATUS" when one is set, giving,
                // for example, "PLAYLIST_NOT_LOADED STALE".
                heard.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1)
                        + (status != null ? " " + status : ""));
            }
        }, filter);
    }

    /** A proxy for the app's HTTP: holds each request until released, then gives its answer (a 503: a feed that can't be fetched). */
    static final class FeedProxy implements AutoCloseable {
        /**
         * Port 0 takes any free port.
         */
        private final ServerSocket server = new ServerSocket(0);
        private final CountDownLatch released = new CountDownLatch(1);
        final CountDownLatch asked = new CountDownLatch(1);
        /**
         * Saved so close() can put the previous selector back.
         */
        private final ProxySelector before = ProxySelector.getDefault();

        FeedProxy(String answer) throws IOException {
            Thread thread = new Thread(() -> {
                try {
                    while (true) {
                        try (Socket socket = server.accept()) {
                            BufferedReader request = new BufferedReader(new InputStreamReader(socket.getInputStream(), "US-ASCII"));
                            // Reads header lines up to the blank line; the latch reaches zero at
                            // the first line.
                            for (String line = request.readLine(); line != null && !line.isEmpty(); line = request.readLine()) {
                                asked.countDown();
                            }
                            // Every connection waits here; after one release, later requests are
                            // answered at once.
                            released.await();
                            // The answer is written raw; closing the socket at the end of the try
                            // ends the HTTP/1.0 response.
                            socket.getOutputStream().write(answer.getBytes("UTF-8"));
                        }
                    }
                } catch (IOException | InterruptedException closed) {
                    // the proxy is closed
                }
            });
            // A daemon thread does not keep the JVM alive if a test leaves it waiting.
            thread.setDaemon(true);
            thread.start();
            // Every HTTP request that uses the default selector now comes to this socket, whatever
            // its host.
            ProxySelector.setDefault(ProxySelector.of(new InetSocketAddress("localhost", server.getLocalPort())));
        }

        void release() {
            released.countDown();
        }

        @Override
        public void close() throws IOException {
            // Restores the selector, frees any waiting handler, then closes the socket to end the
            // thread's loop.
            ProxySelector.setDefault(before);
            release();
            server.close();
        }
    }
}
