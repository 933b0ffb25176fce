package com.cyrevik.Adel_Ryyan;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: inflates the subclass's layout and sets up the action bar.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /**
     * Inflates the subclass's layout
     */
    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && isToolbarEnabled()) actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
    }

    /**
     * Once the subclass has built its views, hands it the action bar's colour. No secondary
     * swatch is known, so it gets -1.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), -1);
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /**
     * @param primaryColor   Background colour of the action bar, or -1
     * @param secondaryColor Colour for content drawn on it, or -1
     */
    protected void onToolbarSwatchReady(int primaryColor, int secondaryColor) {
    }

    /**
     * Called when ads may be loaded again
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Finishes the options menu that a subclass has inflated. The base adds no items of its own.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addItems) {
        return super.onCreateOptionsMenu(menu);
    }

    public static class ThemeHelper {
        /**
         * @return True if the name of the app's theme contains the given name, ignoring case
         */
        public boolean isTheme(Context c, String name) {
            int theme = c.getApplicationInfo().theme;
            return theme != 0 && c.getResources().getResourceEntryName(theme).toLowerCase().contains(name);
        }
    }
}
