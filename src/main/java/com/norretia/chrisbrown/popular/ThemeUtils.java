package com.norretia.chrisbrown.popular;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Reads colours and resources from the current theme. */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** @return the resource id the theme attribute refers to, or 0 if the theme has none */
    public static int getAttributeResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With true, attribute references are followed to the final resource.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** @return the context with the theme themeRes applied over its own */
    public static Context getThemedContext(Context context, int themeRes) {
        // The original context and its theme are left unchanged.
        return new ContextThemeWrapper(context, themeRes);
    }

    public static int getPrimaryTextColor(Context context) {
        // Black when the theme defines no primary text colour.
        return getColor(context, android.R.attr.textColorPrimary, Color.BLACK);
    }

    /** @return the theme's secondary text colour, or fallbackColor if it has none */
    public static int getSecondaryTextColor(Context context, int fallbackColor) {
        return getColor(context, android.R.attr.textColorSecondary, fallbackColor);
    }

    public static int getAttributeColor(Context context, int attr) {
        return getColor(context, attr, Color.BLACK);
    }

    /** @return whether grids adapt their column count to their width */
    public static boolean isAdaptiveGrid(Context context) {
        return context.getResources().getBoolean(R.bool.adaptive_grid);
    }

    /** @return the width, in pixels, that a grid's base column count is laid out for */
    public static int getBaseGridWidth(Context context) {
        // Rounded to whole pixels; a size that isn't zero gives at least 1.
        return context.getResources().getDimensionPixelSize(R.dimen.base_grid_width);
    }

    private static int getColor(Context context, int attr, int fallbackColor) {
        // A one-attribute array, so the colour is at index 0.
        TypedArray array = context.obtainStyledAttributes(new int[]{attr});
        try {
            // A colour state list gives its default colour.
            return array.getColor(0, fallbackColor);
        } finally {
            // Returns the array to the pool. It must not be used after this.
            array.recycle();
        }
    }
}
