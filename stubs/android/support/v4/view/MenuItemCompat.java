/*
 * A small stand-in for the Android support library's MenuItemCompat, written from the app's callers:
 * it sets a menu item's action view, which the screens use to show and hide the refresh progress.
 */
package android.support.v4.view;

import android.view.MenuItem;
import android.view.View;

public final class MenuItemCompat {

    /**
     * Sets the item's action view; null shows the item's icon again.
     */
    public static MenuItem setActionView(MenuItem item, View view) {
        return item.setActionView(view);
    }

    /**
     * Sets the item's action view from a layout, inflated with the menu's context.
     */
    public static MenuItem setActionView(MenuItem item, int resId) {
        return item.setActionView(resId);
    }
}
