/*
 * Drives a playlist manager service by sending it intents with startService and reading back the
 * local broadcasts it answers with, then checks the Playlist rules that the managers and the
 * player share. Listeners on all three managers add each broadcast to the shared heard list. Each
 * send clears heard before it starts a service, so a test reads only the broadcasts of its latest
 * intent. Save and expand act on the playlist that setCurrentPlaylist hands over, so a test sets
 * it first. The rule tests build Playlist objects directly and need no service.
 */
package com.norretia.chrisbrown.popular;

import static com.norretia.chrisbrown.popular.Audioplayer_1584112125_806ef919bc_PlaylistManager.getCurrentPlaylist;
import static com.norretia.chrisbrown.popular.Audioplayer_1584112125_806ef919bc_PlaylistManager.readStatus;
import static com.norretia.chrisbrown.popular.Audioplayer_1584112125_806ef919bc_PlaylistManager.setCurrentPlaylist;
import static com.norretia.chrisbrown.popular.PlaylistScreenTest.EXTRA;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Parcel;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A PlaylistManager's own jobs by intent (A1's; the other two share its logic and do theirs through
 * their screens in PlaylistScreenTest), then the playlist rules they and the player rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Ends in a dot and is joined directly to a screen prefix to form action strings, manager
     * class names and preference names.
     */
    private static final String PKG = PlaylistScreenTest.PKG;
    /**
     * Each prefix plus "_PlaylistManager" names one manager class; index 0 is the manager that
     * most tests use.
     */
    private static final String[] SCREENS = {"Audioplayer_1584112125_806ef919bc", "Audioplayer_1593614248_49381ea532",
            "Audioplayer_1593684998_64d7fd9364"};
    /**
     * Every intent from intent() carries this name as FILENAME, and saved() and write() work on
     * the same file in the app's files directory.
     */
    private static final String FILE = "list.json";
    /**
     * 86,400,000 ms, given to LOAD as its maximum age.
     */
    private static final long DAY = 24 * 3600 * 1000L;

    private Device device;
    /**
     * Receivers add to this list while the test reads it; await returns the live list, so a caller
     * reads it before the next send clears it.
     */
    private final List<String> heard = new CopyOnWriteArrayList<>();

    @Before
    public void start() {
        device = new Device(30000);
        // Listening on every manager lets the cancel test hear whichever one it drives.
        for (String screen : SCREENS) {
            PlaylistScreenTest.listen(device, heard, screen);
        }
    }

    @Test
    public void expandFetchesTheFeedPassesOtherEntriesThroughAndSaves() throws Exception {
        // Without a handed-over playlist, EXPAND ends in ERROR_EXPANDING, as
        // saveAndExpandWithNoPlaylistHandedOverEndInErrors shows.
        setCurrentPlaylist(handedOver());
        // SAVE_AFTER_EXPANDING makes the manager send two broadcasts in this order, so send waits
        // for two.
        assertEquals(asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), send(expand(SCREENS[0]).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true), 2));
        Playlist expanded = getCurrentPlaylist();
        assertEquals("A1", expanded.id);
        // The tracks come from the arrays that expand() names, while the id stays that of the
        // handed-over playlist; the feed entry becomes two episodes and the other two entries pass
        // through.
        assertEquals(asList("Local Live", "Remote Track", "Episode 1", "Episode 2"), titles(expanded));
        assertEquals("http://localhost:8765/episode2.mp3", expanded.getItem(3).uri);
        assertEquals(AudioItem.TrackType.REMOTE, expanded.getItem(3).type);
        // The saved file already holds all four tracks, so saving happened after the expansion.
        assertEquals(4, saved().getJSONArray("tracks").length());
        assertEquals(PlaylistStatus.SAVED, readStatus(device.app));
    }

    @Test
    public void loadReusesAFileUnderADayOldAndSaysWhyItDoesNot() throws Exception {
        // With no file yet, the status that comes with PLAYLIST_NOT_LOADED is NOT_FOUND.
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", send(load(DAY)));
        Playlist packaged = handedOver();
        setCurrentPlaylist(packaged);
        assertEquals("PLAYLIST_SAVED", send(intent("SAVE")));
        // Clearing the current playlist means a successful load must come from the file.
        setCurrentPlaylist(null);
        assertEquals("PLAYLIST_LOADED", send(load(DAY)));
        assertEquals(PlaylistStatus.FRESH, readStatus(device.app));
        Playlist loaded = getCurrentPlaylist();
        assertEquals(titles(packaged), titles(loaded));
        assertEquals("A1", loaded.id);
        assertEquals(packaged.folder, loaded.folder);

        // Stamps the file one day plus 60,000 ms old, just past the DAY limit, so LOAD gives
        // STALE.
        write(saved().put("timestamp", System.currentTimeMillis() - DAY - 60000).toString());
        assertEquals("PLAYLIST_NOT_LOADED STALE", send(load(DAY)));
        // The download-and-play path loads whatever the age.
        assertEquals("PLAYLIST_LOADED", send(Audioplayer_1584112125_806ef919bc_PlaylistManager.createLoadIntent(device.app, FILE)));

        // Appending a track of type VIDEO makes the whole file fail to load with ERROR_LOADING.
        write(saved().put("tracks", saved().getJSONArray("tracks").put(new JSONObject().put("uri", "x").put("type", "VIDEO"))).toString());
        assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING", send(load(DAY)));
        write("{\"id\":");
        assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING", send(load(DAY)));
        // An empty file name gives an ERROR broadcast instead of PLAYLIST_NOT_LOADED.
        assertEquals("ERROR ERROR_LOADING", send(load(DAY).putExtra(EXTRA + "FILENAME", "")));
    }

    @Test
    public void saveAndExpandWithNoPlaylistHandedOverEndInErrors() {
        setCurrentPlaylist(null);
        assertEquals("ERROR ERROR_SAVING", send(intent("SAVE")));
        assertEquals("ERROR ERROR_EXPANDING", send(expand(SCREENS[0])));
        // A failed save leaves no file behind.
        assertFalse(new File(device.app.getFilesDir(), FILE).exists());
    }

    @Test
    public void cancelStopsARunningExpansionAndOneQueuedBehindIt() throws Exception {
        for (String screen : SCREENS) {
            // Each manager is its own class with the same static methods, so they are reached by
            // reflection.
            Class<?> manager = Class.forName(PKG + screen + "_PlaylistManager");
            manager.getDeclaredMethod("setCurrentPlaylist", Playlist.class).invoke(null, handedOver());
            // The 503 is held until release(), so the first expansion stays in its fetch while the
            // rest of the test runs.
            try (PlaylistScreenTest.FeedProxy feed = new PlaylistScreenTest.FeedProxy("HTTP/1.0 503 Unavailable\r\n\r\n")) {
                heard.clear();
                device.app.startService(expand(screen));
                // The latch reaches zero when the proxy reads the first request line, so the
                // expansion is known to be mid-fetch.
                assertTrue(device.runUntil(() -> feed.asked.getCount() == 0, 30000));
                // Expanding counts as loading and as saving too, so the screens neither load nor save meanwhile.
                for (Method query : manager.getDeclaredMethods()) {
                    // Every declared method whose name starts with "is" is called with the app and
                    // must return true, so a new query of this kind is covered too.
                    if (query.getName().startsWith("is")) {
                        assertTrue(query.getName(), (Boolean) query.invoke(null, device.app));
                    }
                }
                device.app.startService(expand(screen));
                // A second expansion is queued behind the running one before the cancel arrives.
                device.app.startService(intent(screen, "CANCEL"));
                device.run(100);
                feed.release();
                // The running expansion and the queued one each report CANCELLED_EXPANDING.
                assertEquals(screen, asList("ERROR CANCELLED_EXPANDING", "ERROR CANCELLED_EXPANDING"), await(2));
                // The manager keeps its status as a name under STATUS in preferences called PKG
                // plus screen plus ".PlaylistManager".
                assertEquals(PlaylistStatus.CANCELLED_EXPANDING.name(),
                        device.app.getSharedPreferences(PKG + screen + ".PlaylistManager", 0).getString("STATUS", null));
            }
        }
    }

    // The rules under them

    @Test
    public void advanceAndPreviousFollowTheRepeatMode() {
        Playlist list = handedOver();
        // Index 2 is the last entry of the handed-over list, which has three tracks.
        list.setCurrentIndex(2);
        // At the last track, under the repeat mode the list starts with, neither reason moves on
        // and the index stays 2.
        assertFalse(list.advance(Playlist.AdvanceReason.COMPLETED));
        assertFalse(list.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, list.getCurrentIndex());
        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // With ONE_TRACK, a completed track plays again (true, still 2), but a manual advance
        // still stops at the end; previous goes from 2 to 1.
        assertTrue(list.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, list.getCurrentIndex());
        assertFalse(list.advance(Playlist.AdvanceReason.MANUAL));
        assertTrue(list.previous());
        assertEquals(1, list.getCurrentIndex());
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // With ALL_TRACKS, a manual advance goes 1 to 2, a completed one wraps 2 to 0, and
        // previous wraps 0 to 2.
        assertTrue(list.advance(Playlist.AdvanceReason.MANUAL));
        assertTrue(list.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, list.getCurrentIndex());
        assertTrue(list.previous());
        assertEquals(2, list.getCurrentIndex());
        list.repeatMode = Playlist.RepeatMode.OFF;
        list.setCurrentIndex(0);
        // With OFF at index 0, previous returns false and stays put.
        assertFalse(list.previous());
        assertEquals(0, list.getCurrentIndex());
    }

    @Test
    public void shufflePlaysEachTrackOnceFromTheCurrentOneThenStopsOrWraps() {
        String[] six = {"1", "2", "3", "4", "5", "6"};
        // The same six strings serve as files, titles and descriptions.
        Playlist list = new Playlist.PlaylistBuilder("id", "six").addTracks(six, six, six, "remote,remote,remote,remote,remote,remote".split(",")).build();
        list.setCurrentIndex(3);
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Shuffles with index 3 current, so the shuffled order starts from track 3.
        list.shuffle();
        // Seeded with 3 because advance reports only the moves after it.
        List<Integer> played = new ArrayList<>(asList(3));
        while (list.advance(Playlist.AdvanceReason.MANUAL)) {
            played.add(list.getCurrentIndex());
        }
        assertEquals(6, new HashSet<>(played).size());
        // Six entries and six distinct values mean each track played exactly once before advance
        // returned false.
        assertEquals(6, played.size());
        // previous steps back through the shuffled order, from played[5] to played[4].
        assertTrue(list.previous());
        assertEquals(played.get(4), (Integer) list.getCurrentIndex());
        list.setCurrentIndex(played.get(5));
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // From the last track in shuffled order, ALL_TRACKS wraps to the first, which is 3.
        assertTrue(list.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(3, list.getCurrentIndex());
    }

    @Test
    public void aFeedGivesATrackForEachItemWithAnEnclosureAndAMissingFeedFailsTheExpansion() throws Exception {
        // When a feed entry yields nothing, build gives null instead of a list without that entry.
        assertNull(feed("http://localhost:8765/missing.xml"));
        try (PlaylistScreenTest.FeedProxy proxy = new PlaylistScreenTest.FeedProxy("HTTP/1.0 200 OK\r\n\r\n"
                + "<rss xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel><item><title>Text only</title></item>"
                + "<item><title>Audio</title><itunes:title>Other</itunes:title><description>Has sound.</description>"
                + "<enclosure url=\"http://localhost:8765/episode1.mp3\"/></item></channel></rss>")) {
            // Released at once, so the answer goes out as soon as the request arrives.
            proxy.release();
            Playlist expanded = feed("http://localhost:8765/feed.xml");
            // The live entry passes through, the item without an enclosure is dropped, and the
            // title comes from the plain title element.
            assertEquals(asList("Live", "Audio"), titles(expanded));
            assertEquals("Has sound.", expanded.getItem(1).description);
            assertEquals("http://localhost:8765/episode1.mp3", expanded.getItem(1).uri);
        }
    }

    @Test
    public void aTrackKeepsAllItsFieldsThroughAParcel() {
        AudioItem item = handedOver().getItem(1);
        // Sets the three optional fields so that all seven fields are compared.
        item.artist = "Artist";
        item.album = "Album";
        item.year = "2020";
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // Rewinds to the start before reading back what was written.
        parcel.setDataPosition(0);
        AudioItem back = AudioItem.CREATOR.createFromParcel(parcel); // as in an intent or saved state
        // Lists are compared so that one failing assert shows every field.
        assertEquals(asList(item.uri, item.title, item.description, "Artist", "Album", "2020", item.type),
                asList(back.uri, back.title, back.description, back.artist, back.album, back.year, back.type));
    }

    /** A1's playlist as its screen builds it and hands it to the manager. */
    private Playlist handedOver() {
        // Builds from A1's four resource arrays: files, titles, descriptions and types.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(device.app).withResources(device.app,
                R.array.Audioplayer_1584112125_806ef919bc_track_files, R.array.Audioplayer_1584112125_806ef919bc_track_titles,
                R.array.Audioplayer_1584112125_806ef919bc_track_descriptions, R.array.Audioplayer_1584112125_806ef919bc_track_types);
        builder.fileKey = "Audioplayer_1584112125_806ef919bc/playlist_0";
        builder.ownerClass = "A1";
        return builder.build();
    }

    /** Expands a live stream and the feed at the URL. */
    private static Playlist feed(String url) {
        // Two entries typed live and podcast; only the podcast entry is expanded from its URL.
        return new Playlist.PlaylistBuilder("id", "t").addTracks(new String[] {"http://localhost:8765/stream.mp3", url},
                new String[] {"Live", "Feed"}, new String[] {"", ""}, new String[] {"live", "podcast"}).build();
    }

    private Intent intent(String action) {
        return intent(SCREENS[0], action);
    }

    private Intent intent(String screen, String action) {
        // The explicit class name sends the intent to that screen's manager; FILENAME is always
        // set, and a test overrides it to test an empty name.
        return new Intent(PKG + screen + ".PlaylistManager.action." + action)
                .setClassName(device.app, PKG + screen + "_PlaylistManager").putExtra(EXTRA + "FILENAME", FILE);
    }

    private Intent load(long maxAge) {
        return intent("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    /** An expansion of A3's entries: a live stream, a remote file and the feed. */
    private Intent expand(String screen) {
        // Uses A3's arrays whichever manager it targets.
        return intent(screen, "EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.Audioplayer_1593684998_64d7fd9364_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audioplayer_1593684998_64d7fd9364_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audioplayer_1593684998_64d7fd9364_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audioplayer_1593684998_64d7fd9364_track_types);
    }

    private List<String> send(Intent intent, int broadcasts) {
        // Clearing before the start counts only this intent's broadcasts.
        heard.clear();
        device.app.startService(intent);
        return await(broadcasts);
    }

    /** Sends the intent and gives the one broadcast it brings. */
    private String send(Intent intent) {
        List<String> broadcasts = send(intent, 1);
        // Fails if the intent brought more than one broadcast.
        assertEquals(1, broadcasts.size());
        return broadcasts.get(0);
    }

    private List<String> await(int broadcasts) {
        // Waits, with a limit of 30000, for at least the given number of broadcasts and fails with
        // what was heard.
        boolean heardAll = device.runUntil(() -> heard.size() >= broadcasts, 30000);
        assertTrue(heard.toString(), heardAll);
        // The extra run lets any surplus broadcast arrive, so callers comparing the whole list
        // catch extras.
        device.run(100);
        return heard;
    }

    private JSONObject saved() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(new File(device.app.getFilesDir(), FILE).toPath()), "UTF-8"));
    }

    private void write(String text) throws Exception {
        // Overwrites the file so LOAD meets old or broken contents.
        Files.write(new File(device.app.getFilesDir(), FILE).toPath(), text.getBytes("UTF-8"));
    }

    private static List<String> titles(Playlist playlist) {
        List<String> titles = new ArrayList<>();
        // Titles in index order, so comparisons check the order as well.
        for (int i = 0; i < playlist.getSize(); i++) {
            titles.add(playlist.getItem(i).title);
        }
        return titles;
    }
}
