/*
 * Opens the three player screens under Robolectric on a Device whose shadow MediaPlayer reports a
 * chosen track length. It checks that taps, buttons and menu items on a screen drive the shared
 * AudioService, and that each screen shows the service's state. Every test calls start() before
 * opening a screen, because device and service are unset until then; screen() then waits until the
 * list has rows. tap and click each run the device 300 ms so the service and views catch up.
 * playing() reads the service directly, while text, shows and marked read the screen, and some
 * tests swap the MediaInfo provider mid-test to slow preparation or schedule errors.
 */
package com.norretia.chrisbrown.popular;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

/** Playback: the screens drive AudioService and show what it plays. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    private static final Class<? extends Activity> A1 = Audioplayer_1584112125_806ef919bc.class;
    private static final Class<? extends Activity> A2 = Audioplayer_1593614248_49381ea532.class;
    private static final Class<? extends Activity> A3 = Audioplayer_1593684998_64d7fd9364.class;

    private Device device;
    private AudioService service;

    /**
     * Builds the Device, which binds AudioService, and keeps that same service instance for direct
     * checks.
     */
    private void start(int durationMs) {
        device = new Device(durationMs);
        service = device.service(AudioService.class);
    }

    private Activity open(Class<? extends Activity> screen, Intent intent) {
        return screen(screen, intent).get();
    }

    /**
     * setup() takes the activity through create, start and resume; the wait allows 15000 ms of
     * device clock for the first row, then 100 ms more.
     */
    private ActivityController<? extends Activity> screen(Class<? extends Activity> screen,
            Intent intent) {
        ActivityController<? extends Activity> controller =
                Robolectric.buildActivity(screen, intent).setup();
        assertTrue(device.runUntil(() -> rows(controller.get()).getChildCount() > 0, 15000));
        device.run(100);
        return controller;
    }

    /**
     * The recycler's first child is treated as the group holding the rows, so row indexes are
     * indexes into it.
     */
    private static ViewGroup rows(Activity activity) {
        return (ViewGroup) ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(0);
    }

    private void tap(Activity activity, int row) {
        rows(activity).getChildAt(row).performClick();
        device.run(300);
    }

    private void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        device.run(300);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static boolean shows(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Index of the first activated row, or -1 when no row is marked.
     */
    private static int marked(Activity activity) {
        ViewGroup rows = rows(activity);
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (rows.getChildAt(i).isActivated()) {
                return i;
            }
        }
        return -1;
    }

    /**
     * null whenever the service is not playing, including paused, preparing or stopped.
     */
    private String playing() {
        return service.isPlaying() ? service.getCurrentItem().title : null;
    }

    @Test
    public void tappingARowPlaysThatTrack() {
        start(30000);
        Activity a1 = open(A1, null);
        tap(a1, 1);
        // With the tap's 300 ms this is about 2500 ms of play, so the current time shows 0:02 and
        // the bar has passed 1000.
        device.run(2200);
        assertEquals("Track Two", playing());
        assertEquals("Track Two", text(a1, R.id.track_title));
        assertTrue(shows(a1, R.id.pause));
        assertFalse(shows(a1, R.id.play));
        SeekBar seekBar = (SeekBar) a1.findViewById(R.id.seekbar);
        assertEquals(30000, seekBar.getMax());
        assertTrue(seekBar.getProgress() >= 1000);
        // 30000 ms shown as 0:30.
        assertEquals("0:30", text(a1, R.id.time_total));
        assertEquals("0:02", text(a1, R.id.time_current));
        assertEquals(1, marked(a1));
    }

    @Test
    public void playPauseStopPreviousAndNext() {
        start(30000);
        Activity a1 = open(A1, null);
        tap(a1, 2);
        // From row 2, Track Three, prev moves back to row 1, Track Two.
        click(a1, R.id.prev);
        assertEquals("Track Two", playing());
        assertEquals("Track Two", text(a1, R.id.track_title));
        assertEquals(1, marked(a1));
        device.run(2000);
        click(a1, R.id.pause);
        assertTrue(service.isPaused());
        assertTrue(shows(a1, R.id.play));
        int pausedAt = service.getCurrentPosition();
        device.run(1000);
        // The position stays fixed across 1000 ms while paused.
        assertEquals(pausedAt, service.getCurrentPosition());
        click(a1, R.id.play);
        assertEquals("Track Two", playing());
        assertTrue(service.getCurrentPosition() >= pausedAt);
        assertTrue(shows(a1, R.id.pause));

        // Stop is an options-menu item, not a button.
        shadowOf(a1).clickMenuItem(R.id.stop);
        device.run(300);
        assertTrue(service.isStopped());
        // When stopped, the screen shows an empty title and the play button.
        assertEquals("", text(a1, R.id.track_title));
        assertTrue(shows(a1, R.id.play));
        click(a1, R.id.play);
        assertEquals("Track Two", playing());
        click(a1, R.id.next);
        assertEquals("Track Three", playing());
        assertEquals(2, marked(a1));

        // Paused while it prepares (slowly): it stays paused once prepared, and Play starts it.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(30000, 1000));
        // Preparation now takes 1000 ms, so 300 ms after the tap the player is still preparing.
        tap(a1, 0);
        assertTrue(service.isPreparing());
        click(a1, R.id.pause);
        // 1500 ms covers the rest of preparation.
        device.run(1500);
        assertTrue(service.isPaused());
        click(a1, R.id.play);
        assertEquals("Track One", playing());
    }

    @Test
    public void seekingWithTheBarMovesPlaybackAndTimes() {
        start(60000);
        Activity a1 = open(A1, null);
        tap(a1, 0);
        device.run(1000);
        SeekBar seekBar = (SeekBar) a1.findViewById(R.id.seekbar);
        // Calls the listener as a user drag to 42000 ms would; the current time changes to 0:42 at
        // once.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 42000, true);
        assertEquals("0:42", text(a1, R.id.time_current));
        // The time shown each second comes from the service, which went on from there.
        device.run(2000);
        String shown = text(a1, R.id.time_current);
        // After 2000 ms more the service has played on from 42000, so 0:43 or 0:44 depending on
        // timing.
        assertTrue(shown, shown.equals("0:43") || shown.equals("0:44"));
        assertEquals("1:00", text(a1, R.id.time_total));
    }

    @Test
    public void playbackErrorsReachTheNowPlayingLine() {
        start(30000);
        // Setting this source on the player throws; row 1 of A3 is the track played from it.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:8765/remote.mp3"),
                new IOException("unreachable"));
        Activity a3 = open(A3, null);
        tap(a3, 1);
        device.run(500);
        assertTrue(service.isStopped());
        assertEquals(a3.getString(R.string.error_playing_track, "Remote Track"),
                text(a3, R.id.track_title));
        assertTrue(shows(a3, R.id.play));

        // An error while playing is retried: the live stream fails once, then plays.
        int[] calls = {0};
        // The provider is asked once per prepare: the first play gets an error 100 ms in and the
        // second is clean, so calls ending at 2 means one retry.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(30000, 50);
            if (calls[0]++ == 0) {
                info.scheduleErrorAtOffset(100, 1, 0);
            }
            return info;
        });
        tap(a3, 0);
        device.run(1000);
        assertEquals(2, calls[0]);
        assertEquals("Local Live", playing());
        assertEquals("Local Live", text(a3, R.id.track_title));
    }

    @Test
    public void autoPlayTrackPlaysOnceListAndServiceAreReady() {
        start(30000);
        // A1's list is there before the service; A2's comes from its feed after it.
        Activity a1 = open(A1, new Intent().putExtra("AutoPlayTrack", 2));
        device.run(500);
        assertEquals("Track Three", playing());
        assertEquals("Track Three", text(a1, R.id.track_title));
        assertEquals(2, marked(a1));
        click(a1, R.id.pause);
        Activity a2 = open(A2, new Intent().putExtra("AutoPlayTrack", 1));
        device.run(500);
        assertEquals("Episode 2", playing());
        assertEquals("Episode 2", text(a2, R.id.track_title));
    }

    @Test
    public void aScreenShowsOnlyItsOwnPlaybackAndMovesOnlyItsCursor() {
        start(30000);
        Activity a1 = open(A1, null);
        tap(a1, 0);
        device.run(500);
        Activity a2 = open(A2, null);
        // A2, opened while A1's track plays, shows no track, 0:00, the play button and no marked
        // row.
        assertEquals(a2.getString(R.string.no_track), text(a2, R.id.track_title));
        assertEquals("0:00", text(a2, R.id.time_total));
        assertTrue(shows(a2, R.id.play));
        assertEquals(-1, marked(a2));
        // From -1, two nexts move A2's mark to 0 and then 1, while the service keeps playing A1's
        // Track One.
        click(a2, R.id.next);
        click(a2, R.id.next);
        assertEquals(1, marked(a2));
        click(a2, R.id.prev);
        assertEquals(0, marked(a2));
        assertEquals("Track One", playing());
        // A1, still on screen beside it, moves on and fails: A2 shows none of it.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(30000, 50);
            // Every prepare from here on fails 100 ms into playback.
            info.scheduleErrorAtOffset(100, 1, 0);
            return info;
        });
        // A1 moves to Track Two, which fails; A2's views stay as they were.
        click(a1, R.id.next);
        device.run(1000);
        assertEquals(a1.getString(R.string.error_playing_track, "Track Two"), text(a1, R.id.track_title));
        assertEquals(a2.getString(R.string.no_track), text(a2, R.id.track_title));
        assertEquals("0:00", text(a2, R.id.time_current));
        assertTrue(shows(a2, R.id.play));
        assertEquals(0, marked(a2));
    }

    @Test
    public void completionMovesOnAsRepeatAndShuffleSay() {
        // 1000 ms tracks, so each completion comes quickly.
        start(1000);
        Activity a1 = open(A1, null);
        tap(a1, 1);
        // Completion moves from Track Two to Track Three; with the modes as opened, the end of the
        // list leaves the service stopped.
        assertTrue(device.runUntil(() -> "Track Three".equals(playing()), 3000));
        assertTrue(device.runUntil(service::isStopped, 3000));
        assertEquals("", text(a1, R.id.track_title));

        // With repeat single, Track Three is still the one playing after 2500 ms, more than two
        // track lengths.
        shadowOf(a1).clickMenuItem(R.id.repeat_mode_single);
        tap(a1, 2);
        device.run(2500);
        assertEquals("Track Three", playing());

        // With repeat all, the next completion wraps from the last track to row 0.
        shadowOf(a1).clickMenuItem(R.id.repeat_mode_all);
        device.run(1200);
        assertEquals("Track One", playing());
        assertEquals(0, marked(a1));

        // Shuffled, every track plays once a round.
        shadowOf(a1).clickMenuItem(R.id.shuffle_mode_on);
        Set<String> played = new HashSet<>();
        // Three rounds, each waiting for a different track; three distinct titles mean each played
        // once.
        for (int i = 0; i < 3; i++) {
            String current = playing();
            played.add(current);
            assertTrue(device.runUntil(() -> playing() != null && !playing().equals(current), 3000));
        }
        assertEquals(3, played.size());
    }

    @Test
    public void downloadAndPlayLoadsTheScreensPlaylistFirst() {
        start(30000);
        // A2 stops, which saves its playlist; A1 then plays, so the service holds A1's playlist.
        screen(A2, null).pause().stop();
        // The saved file is named after A2's class.
        assertTrue(device.runUntil(() -> device.app.getFileStreamPath(
                "Audioplayer_1593614248_49381ea532_playlist.json").exists(), 5000));
        Activity a1 = open(A1, null);
        tap(a1, 0);
        Activity again = open(A2, null);
        // "Download and play" (group 11): the screens handle it but add no menu entry for it.
        RoboMenuItem downloadAndPlay = new RoboMenuItem(1);
        downloadAndPlay.setGroupId(11);
        // Item id 1 picks A2's second entry, Episode 2.
        again.onContextItemSelected(downloadAndPlay);
        assertTrue(device.runUntil(() -> "Episode 2".equals(playing()), 15000));
        // The service's playlist id is A2's class name, so the screen's playlist replaced A1's.
        assertEquals(A2.getName(), service.getPlaylist().id);
        device.run(300);
        assertEquals("Episode 2", text(again, R.id.track_title));

        // With no saved file the screen expands its feed again, and the service plays the expanded list.
        tap(a1, 0);
        assertTrue(device.app.getFileStreamPath("Audioplayer_1593614248_49381ea532_playlist.json").delete());
        downloadAndPlay = new RoboMenuItem(0);
        downloadAndPlay.setGroupId(11);
        again.onContextItemSelected(downloadAndPlay);
        assertTrue(device.runUntil(() -> "Episode 1".equals(playing()), 15000));
        // The expanded feed gives a two-track playlist.
        assertEquals(2, service.getPlaylist().getSize());
    }

    @Test
    public void theNotificationOpensThePlayingScreen() {
        start(30000);
        Activity a1 = open(A1, null);
        tap(a1, 1);
        device.run(300);
        // The last notification passed to startForeground; its content intent's saved Intent is
        // used to reopen A1.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        assertTrue(intent.getBooleanExtra("fromNotification", false));
        // Reopened from the notification, A1 shows the current track, the pause button and row 1
        // marked.
        Activity reopened = open(A1, intent);
        assertEquals("Track Two", text(reopened, R.id.track_title));
        assertTrue(shows(reopened, R.id.pause));
        assertEquals(1, marked(reopened));
    }
}
