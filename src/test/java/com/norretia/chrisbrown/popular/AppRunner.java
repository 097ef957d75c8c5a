/*
 * Opens the three player screens in turn on one Device, whose shadow MediaPlayer reports the same
 * length for every track, so all three bind the same AudioService instance. For each screen,
 * show() builds the activity and runs the device clock until the list has items. It then taps the
 * first row and prints the rows, with the activated one marked, followed by the now-playing line.
 * Finally it draws the decor view into a PNG and tears the activity down before the next screen.
 */
package com.norretia.chrisbrown.popular;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start: opens each of the three screens under Robolectric, with the media server of stubs/media running
 * (see README), taps the first track, prints what the screen shows and saves a picture of it under target/.
 * Left out of the default test run; run it with: mvn test -Dtest=AppRunner
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRunner {

    @Test
    public void run() throws Exception {
        // 30000 ms is the length every prepared track reports, so the total time printed is that
        // of a 30-second track.
        Device device = new Device(30000);
        show(device, Audioplayer_1584112125_806ef919bc.class);
        show(device, Audioplayer_1593614248_49381ea532.class);
        show(device, Audioplayer_1593684998_64d7fd9364.class);
    }

    private static void show(Device device, Class<? extends Activity> screen) throws Exception {
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen).setup();
        Activity activity = controller.get();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // The adapter may be set or filled after setup() returns, so this polls for up to 15000 ms
        // of device clock until it holds at least one item.
        device.runUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0, 15000);
        // The recycler's first child is taken as the group holding the rows; if the list is still
        // empty, rows is null and the tap and row listing are skipped.
        ViewGroup rows = (ViewGroup) list.getChildAt(0);
        if (rows != null && rows.getChildCount() > 0) {
            rows.getChildAt(0).performClick();
            // Gives the tap 1500 ms to reach the service and the player to prepare before the
            // screen is read.
            device.run(1500);
        }
        System.out.println("== " + screen.getSimpleName() + ": " + activity.getTitle());
        for (int i = 0; rows != null && i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            System.out.println("  " + (row.isActivated() ? "> " : "  ") + text(row, R.id.title)
                    + " | " + text(row, R.id.description));
        }
        System.out.println("  now playing: " + text(activity.getWindow().getDecorView(), R.id.track_title)
                + "  " + text(activity.getWindow().getDecorView(), R.id.time_current)
                + " / " + text(activity.getWindow().getDecorView(), R.id.time_total)
                + (activity.findViewById(R.id.pause).getVisibility() == View.VISIBLE ? "  [pause]" : "  [play]")
                + "  [prev] [next] [shuffle] [repeat]");
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, and draw() renders real pixels under
        // the native graphics mode the class annotation selects.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Written into target/ relative to the working directory, one file per screen class name,
        // replacing the file from an earlier run.
        File png = new File("target", screen.getSimpleName() + ".png");
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  picture: " + png.getAbsolutePath());
        // Ends the screen's lifecycle, then runs 500 ms so unbinding and any queued work settle
        // before the next screen.
        controller.pause().stop().destroy();
        device.run(500);
    }

    /**
     * Yields "" when the id is absent or not a TextView; a null text becomes "null" through
     * String.valueOf.
     */
    private static String text(View parent, int id) {
        View view = parent.findViewById(id);
        return view instanceof TextView ? String.valueOf(((TextView) view).getText()) : "";
    }
}
