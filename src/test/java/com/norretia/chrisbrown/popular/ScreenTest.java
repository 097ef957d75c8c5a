/*
 * Checks the player screen under Robolectric. It covers toolbar title and colours, list rows, time
 * labels and their blinking, the share text, and what survives a rotation, plus unit checks of
 * TimeFormatter, BlinkScheduler and ColumnGridLayoutManager. open builds an activity and runs the
 * device so loading settles; row, text and tint then read views from it. The class-wide
 * ShadowManagedDialogs sends showDialog and removeDialog to Activity's real code through the
 * FrameworkDialogs reflector. This lets managed dialogs come back when the rotation test recreates
 * the activity.
 */
package com.norretia.chrisbrown.popular;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.HashSet;
import java.util.Set;

/** The player screens stand (AndromoActivity and the helpers under them). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScreenTest.ShadowManagedDialogs.class)
public class ScreenTest {

    private final Device device = new Device(75000);

    private <T extends Activity> ActivityController<T> open(Class<T> screen) {
        // setup() takes the activity through create, start, resume and visible; the run that
        // follows lets posted work finish.
        ActivityController<T> controller = Robolectric.buildActivity(screen).setup();
        device.run(200);
        return controller;
    }

    private static View row(Activity activity, int index) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // Rows are children of the recycler's first child, a ViewGroup, not of the RecyclerView
        // itself.
        return ((ViewGroup) list.getChildAt(0)).getChildAt(index);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static PorterDuffColorFilter tint(Activity activity, int id) {
        // The result is compared with expected SRC_IN filters built from the theme colours.
        return (PorterDuffColorFilter) ((ImageView) activity.findViewById(id)).getColorFilter();
    }

    @Test
    public void screenOpensWithTitleListAndControlsInTheToolbarColours() {
        Activity screen = open(Audioplayer_1584112125_806ef919bc.class).get();

        Toolbar toolbar = (Toolbar) screen.findViewById(R.id.toolbar);
        assertEquals("Packaged Tracks", toolbar.getTitle().toString());
        assertEquals("Packaged Tracks", screen.getActionBar().getTitle().toString());
        // No parent screen is named (activity_000_classes is empty): no Up arrow.
        assertEquals(0, screen.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        assertEquals("Track One", ((TextView) row(screen, 0).findViewById(R.id.title)).getText().toString());
        // Three rows share one parent: the packaged playlist holds three tracks.
        assertEquals(3, ((ViewGroup) row(screen, 0).getParent()).getChildCount());

        // Colours are resolved in the toolbar's own themed context, so the checks follow the theme
        // rather than fixed values.
        TypedArray theme = toolbar.getContext().obtainStyledAttributes(
                new int[]{android.R.attr.textColorPrimary, android.R.attr.textColorSecondary});
        int primary = theme.getColor(0, 0);
        int secondary = theme.getColor(1, 0);
        theme.recycle();
        for (int id : new int[]{R.id.play, R.id.pause, R.id.prev, R.id.next}) {
            // assertEquals relies on two filters with the same colour and mode comparing equal.
            assertEquals(new PorterDuffColorFilter(primary, PorterDuff.Mode.SRC_IN), tint(screen, id));
        }
        for (int id : new int[]{R.id.indicator_shuffle, R.id.indicator_repeat}) {
            assertEquals(new PorterDuffColorFilter(secondary, PorterDuff.Mode.SRC_IN), tint(screen, id));
        }
        for (int id : new int[]{R.id.track_title, R.id.time_current, R.id.time_total}) {
            assertEquals(primary, ((TextView) screen.findViewById(id)).getCurrentTextColor());
        }
        // The controls bar must carry exactly the toolbar's background colour.
        assertEquals(((ColorDrawable) toolbar.getBackground()).getColor(),
                ((ColorDrawable) screen.findViewById(R.id.music_controls).getBackground()).getColor());
        assertTrue(screen.findViewById(R.id.seekbar) instanceof SeekBar);
        // Nothing plays yet, so play shows and pause is gone.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());

        assertEquals("No track", text(screen, R.id.track_title));
        // With no track, both times start at zero and format as 0:00.
        assertEquals("0:00", text(screen, R.id.time_current));
        assertEquals("0:00", text(screen, R.id.time_total));
    }

    @Test
    public void timesShowAsMinutesAndSecondsAndTheElapsedTimeBlinksOnlyWhilePaused() {
        Activity screen = open(Audioplayer_1584112125_806ef919bc.class).get();
        // Clicking the first row plays it; 1500 of playing time shows whole seconds rounded down
        // as 0:01, and the 75000 total as 1:15.
        row(screen, 0).performClick();
        device.run(1500);
        assertEquals("0:01", text(screen, R.id.time_current));
        assertEquals("1:15", text(screen, R.id.time_total));

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Calls the listener directly as a user drag (fromUser true) to 65000, i.e. 65 seconds,
        // shown as 1:05.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 65000, true);
        assertEquals("1:05", text(screen, R.id.time_current));

        screen.findViewById(R.id.pause).performClick();
        // Paused, the label blinks, so two distinct visibilities are seen.
        assertEquals(2, timeVisibilities(screen).size());
        screen.findViewById(R.id.play).performClick();
        // Playing again, the label stays visible throughout.
        assertEquals(Set.of(View.VISIBLE), timeVisibilities(screen));

        screen.findViewById(R.id.pause).performClick();
        assertEquals(2, timeVisibilities(screen).size());
        // Stopping from pause ends the blink too and resets the elapsed time to 0:00.
        shadowOf(screen).clickMenuItem(R.id.stop);
        assertEquals(Set.of(View.VISIBLE), timeVisibilities(screen));
        assertEquals("0:00", text(screen, R.id.time_current));
    }

    /** The visibilities the elapsed time takes over two seconds. */
    private Set<Integer> timeVisibilities(Activity screen) {
        // The first wait lets the pause or play take effect before sampling starts.
        device.run(200);
        Set<Integer> seen = new HashSet<>();
        // Eight samples 250 apart; the Set keeps distinct values only, so its size is 1 when
        // steady and 2 when blinking.
        for (int i = 0; i < 8; i++) {
            device.run(250);
            seen.add(screen.findViewById(R.id.time_current).getVisibility());
        }
        return seen;
    }

    @Test
    public void volumeKeysDriveTheMusicStream() {
        // The screen must have directed the volume keys to STREAM_MUSIC.
        assertEquals(AudioManager.STREAM_MUSIC,
                open(Audioplayer_1584112125_806ef919bc.class).get().getVolumeControlStream());
    }

    @Test
    public void shareWithNothingPlayingNamesTheStation() {
        Activity screen = open(Audioplayer_1584112125_806ef919bc.class).get();
        // With no track playing, the shared text names just the station, with no URL.
        shadowOf(screen).clickMenuItem(R.id.share);
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        assertEquals("I'm listening to Audio Player", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    /**
     * Robolectric's ShadowActivity keeps showDialog's dialogs to itself, so a recreated activity
     * would never get them back: here the framework's own managed dialogs are used, as on a device.
     */
    @ForType(Activity.class)
    interface FrameworkDialogs {
        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void removeDialog(int id);
    }

    @Implements(Activity.class)
    public static class ShadowManagedDialogs extends ShadowActivity {
        @Implementation
        protected void showDialog(int id) {
            // The one-argument form goes through the Bundle form, so both paths reach the
            // framework.
            showDialog(id, null);
        }

        @Implementation
        protected boolean showDialog(int id, Bundle args) {
            // realActivity is the activity this shadow stands for; the framework keeps the dialog
            // in its managed set.
            return reflector(FrameworkDialogs.class, realActivity).showDialog(id, args);
        }

        @Implementation
        protected void removeDialog(int id) {
            reflector(FrameworkDialogs.class, realActivity).removeDialog(id);
        }
    }

    @Test
    @Config(qualifiers = "w160dp-h200dp-port")
    public void turningTheDeviceKeepsNowPlayingTrackInfoRefreshAndThePlayingRow() {
        ActivityController<Audioplayer_1593614248_49381ea532> controller =
                open(Audioplayer_1593614248_49381ea532.class);
        // Waits for the first row, since the feed can load after setup.
        device.runUntil(() -> row(controller.get(), 0) != null, 15000);
        row(controller.get(), 0).performClick();
        device.run(500);
        assertEquals("Episode 1", text(controller.get(), R.id.track_title));

        // The long press shows the context menu as an AlertDialog whose first item is Track info.
        row(controller.get(), 0).performLongClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Track info", menu.getListView().getAdapter().getItem(0).toString());
        shadowOf(menu).clickOnItem(0);
        // The info view appears only once the lookup ends, so its scroll view is polled for.
        assertTrue(device.runUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.scrollview) != null, 15000));
        ScrollView scroll = (ScrollView) ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        // The scroll offset 20 is set so its restoration can be checked after the turn.
        scroll.scrollTo(0, 20);
        assertEquals(20, scroll.getScrollY());

        // Refresh; the device turns while the manager is at work on it (its worker has recorded EXPANDING).
        shadowOf(controller.get()).clickMenuItem(R.id.refresh);
        // File name and STATUS key must match the manager's own; otherwise the recreated screen
        // would not know a refresh is under way.
        controller.get().getSharedPreferences(
                "com.norretia.chrisbrown.popular.Audioplayer_1593614248_49381ea532.PlaylistManager", 0)
                .edit().putString("STATUS", "EXPANDING").commit();
        // "+land" adds landscape to the current qualifiers; recreate() tears the activity down and
        // builds a new one from its saved state.
        RuntimeEnvironment.setQualifiers("+land");
        controller.recreate();
        Activity turned = controller.get();
        // A ProgressBar action view on refresh shows the expansion is seen as still running.
        assertTrue(shadowOf(turned).getOptionsMenu().findItem(R.id.refresh).getActionView() instanceof ProgressBar);
        Dialog info = ShadowDialog.getLatestDialog();
        // The info dialog is showing again and owned by the new activity, through the framework's
        // managed dialogs.
        assertTrue(info.isShowing() && info.getOwnerActivity() == turned);
        assertEquals("Episode 1", ((TextView) info.findViewById(R.id.title_text)).getText().toString());

        // The expansion ends: the progress stops, and the line shows what still plays.
        assertTrue(device.runUntil(() ->
                shadowOf(turned).getOptionsMenu().findItem(R.id.refresh).getActionView() == null, 15000));
        // The dialog's scroll offset survived the recreation.
        assertEquals(20, info.findViewById(R.id.scrollview).getScrollY());
        assertEquals("Episode 1", text(turned, R.id.track_title));
        // The reloaded playlist carries the playing track over: its row stays marked, and Next goes on from it.
        info.dismiss();
        // The playing row is marked by being activated.
        assertTrue(row(turned, 0).isActivated());
        // Next moving to Episode 2 shows the reloaded playlist still knows the current track is
        // the first one.
        turned.findViewById(R.id.next).performClick();
        device.run(500);
        assertEquals("Episode 2", text(turned, R.id.track_title));
    }

    @Test
    public void timeFormatterEdgeCases() {
        // Negative input clamps to 0:00; sub-second parts round down (999 gives 0:00, 9999 gives
        // 0:09); minutes never roll into hours, so 3600000 gives 60:00.
        assertEquals("0:00", TimeFormatter.format(0));
        assertEquals("0:00", TimeFormatter.format(-1));
        assertEquals("0:00", TimeFormatter.format(-5000));
        assertEquals("0:00", TimeFormatter.format(999));
        assertEquals("0:09", TimeFormatter.format(9999));
        assertEquals("0:59", TimeFormatter.format(59999));
        assertEquals("1:00", TimeFormatter.format(60000));
        assertEquals("59:59", TimeFormatter.format(3599999));
        assertEquals("60:00", TimeFormatter.format(3600000));
    }

    @Test
    public void blinkSchedulerDoesNotStackAndStops() {
        // A one-element array lets the lambda increment a count that a captured local could not
        // change.
        int[] ticks = new int[1];
        BlinkScheduler blink = new BlinkScheduler(() -> ticks[0]++);
        blink.start();
        // A second start must not add a second schedule: 1100 of time gives the same 2 ticks as
        // one start.
        blink.start();
        device.run(1100);
        assertEquals(2, ticks[0]);
        // After stop, further time brings no ticks.
        blink.stop();
        device.run(1100);
        assertEquals(2, ticks[0]);
        // Restarting works again: one tick within 600.
        blink.start();
        device.run(600);
        assertEquals(3, ticks[0]);
    }

    @Test
    public void gridColumnsFollowTheListWidthBothWays() {
        // A bare Activity hosts two lists, 1000 px and 600 px wide, to test the grid without the
        // player.
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        android.widget.LinearLayout root = new android.widget.LinearLayout(screen);
        root.setOrientation(android.widget.LinearLayout.VERTICAL);
        RecyclerView wide = new RecyclerView(screen);
        RecyclerView narrow = new RecyclerView(screen);
        root.addView(wide, new ViewGroup.LayoutParams(1000, 50));
        root.addView(narrow, new ViewGroup.LayoutParams(600, 50));
        screen.setContentView(root);
        // Layout runs first, so both lists have their widths before the manager is attached.
        device.run(100);

        // Base 2 columns for a 600 px base grid width: 300 px preferred, so 1000 px takes 3 columns.
        ColumnGridLayoutManager grid = new ColumnGridLayoutManager(screen, 2);
        wide.setLayoutManager(grid);
        // 1000 / 300 = 3.33, rounded down to 3 columns.
        assertEquals(3, grid.savedSpanCount);
        // The manager is detached, then attached to the 600 px list: 600 / 300 = 2 columns, so the
        // count goes back down.
        wide.setLayoutManager(null);
        narrow.setLayoutManager(grid);
        assertEquals(2, grid.savedSpanCount);
    }
}
