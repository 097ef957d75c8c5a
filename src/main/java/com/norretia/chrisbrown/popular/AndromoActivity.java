package com.norretia.chrisbrown.popular;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toolbar;

/**
 * Base of the player screens. onCreate calls the subclass's {@link #setContentView()} hook and, when
 * {@link #isToolbarEnabled()}, makes the layout's R.id.toolbar the action bar. Once the subclass's
 * onCreate is over, {@link #onToolbarSwatchReady(int, int)} hands it the toolbar's colours. Up goes
 * to the parent named by {@link #getParentClassNamesArray()} when {@link #isParentReachable()}.
 */
public abstract class AndromoActivity extends Activity {

    private Toolbar toolbar;

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    /** Sets the screen's layout; called from onCreate. */
    protected abstract void setContentView();

    /**
     * @param defaultRgbColor the toolbar's background colour, or -1 if none
     * @param swatchRgbColor the swatch's text colour, or -1 if none (the toolbar theme's is used)
     */
    protected abstract void onToolbarSwatchReady(int defaultRgbColor, int swatchRgbColor);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();

        // Looked up only after setContentView() has inflated the layout. A layout without
        // R.id.toolbar keeps the theme's action bar, and toolbar stays null.
        if (isToolbarEnabled()) {
            toolbar = findViewById(R.id.toolbar);
            if (toolbar != null) {
                setActionBar(toolbar);
            }
        }

        // Read after setActionBar, so Up goes on the toolbar when there is one. A theme with no
        // action bar gives null, and Up is then not shown.
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // No image gives a swatch here, so only the toolbar's own background colour is passed on.
        Drawable background = toolbar != null ? toolbar.getBackground() : null;
        // onPostCreate runs after the subclass's onCreate, so its views exist when the colours
        // arrive. With no toolbar, or a background that is not a plain ColorDrawable, -1 is
        // passed.
        onToolbarSwatchReady(background instanceof ColorDrawable
                ? ((ColorDrawable) background).getColor() : -1, -1);
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /**
     * Called when a delayed ad load is due. The ad service stand-in never delays a load, so
     * nothing here calls it; subclasses load their ads in onCreate.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Finishes the subclass's options menu. This base adds no items of its own, so
     * withBaseItems changes nothing.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean withBaseItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            // CLEAR_TOP goes back to a running instance of the parent instead of stacking a new
            // one, and finish() drops this screen.
            Intent intent = new Intent().setClassName(this, findParentClassName());
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** What the subclass keeps across a configuration change. */
    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    @Override
    public final Object onRetainNonConfigurationInstance() {
        // Final, so subclasses keep their state through onRetainCustomNonConfigurationInstance.
        return onRetainCustomNonConfigurationInstance();
    }

    /** @return the first name of getParentClassNamesArray() that is an activity of this app, or null */
    private String findParentClassName() {
        // The names are tried in order, so the first one declared in this app wins.
        for (String name : getParentClassNamesArray()) {
            try {
                // Throws NameNotFoundException for a class that is not declared as an activity of
                // this package. Flags 0 ask for no extra data.
                getPackageManager().getActivityInfo(new ComponentName(this, name), 0);
                return name;
            } catch (PackageManager.NameNotFoundException e) {
                // not in this app: try the next name
            }
        }
        return null;
    }

    /** Tells whether an activity has a parent screen to go Up to. */
    public static class ParentChecker {

        /**
         * @param key the navigation style asked for; every caller asks for "material" (the Up
         *            arrow), the only one this base has
         */
        public boolean isReachable(Activity activity, String key) {
            // This checks the declared activities, not isParentReachable().
            return activity instanceof AndromoActivity
                    && ((AndromoActivity) activity).findParentClassName() != null;
        }
    }
}
