/*
 * A small stand-in for the Android support library's menu item helper (MenuItemCompat, which the
 * library's obfuscation named g), written from the app's callers: it shows and hides the refresh
 * progress on a menu item, as an indeterminate ProgressBar in place of the item's icon.
 */
package android.support.v4.view;

import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

public final class g {

    /**
     * Stops the refresh progress: the item shows its icon again.
     */
    public static void a(MenuItem item) {
        item.setActionView((View) null);
    }

    /**
     * Starts the refresh progress: an indeterminate ProgressBar becomes the item's action view.
     */
    public static void b(MenuItem item) {
        // A MenuItem gives no Context. A view inflated as its action view is made with the menu's
        // context, which then makes the progress bar.
        item.setActionView(android.R.layout.simple_list_item_1);
        ProgressBar progress = new ProgressBar(item.getActionView().getContext());
        progress.setIndeterminate(true);
        item.setActionView(progress);
    }
}
