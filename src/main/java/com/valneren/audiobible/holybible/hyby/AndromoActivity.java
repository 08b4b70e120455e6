package com.valneren.audiobible.holybible.hyby;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen: the screen sets its own content, and its title shows in the action bar
 * above it. The up button leads to the first of the screen's parent classes.
 */
public abstract class AndromoActivity extends Activity {

    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    /**
     * Called once the content is up, with the toolbar's colour and -1 for the second swatch, which
     * tells the screen to take its colours from the toolbar theme.
     */
    protected void onToolbarSwatchReady(int swatchColor, int sameSwatchColor) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
            } else {
                actionBar.hide();
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        TypedArray a = obtainStyledAttributes(new int[] {R.attr.colorPrimary});
        int toolbarColor = a.getColor(0, -1);
        a.recycle();
        if (!getHandleCustomWindowColor() && toolbarColor != -1) {
            getWindow().setStatusBarColor(toolbarColor);
        }
        onToolbarSwatchReady(toolbarColor, -1);
    }

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    /**
     * Ends a screen's onCreateOptionsMenu once it has inflated its own items: the menu shows
     * unless the screen asks for none.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean noMenu) {
        return !noMenu && super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // A detail screen goes back to whoever opened it; others go up to their parent.
            if (!isDetailActivity()) {
                String[] parents = getParentClassNamesArray();
                if (parents != null && parents.length > 0) {
                    Intent intent = new Intent().setClassName(this, parents[0]);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
            }
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The object kept across a configuration change; null when the screen keeps nothing.
     */
    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    // The framework asks here on a configuration change; the screens answer in the method above.
    @Override
    public final Object onRetainNonConfigurationInstance() {
        return onRetainCustomNonConfigurationInstance();
    }

    /**
     * Tells whether a screen's parent can be reached: one of its parent classes is an activity of
     * this app.
     */
    public static class ActivityHelper {

        public boolean isReachable(Context context, String style) {
            if (!(context instanceof AndromoActivity)) {
                return false;
            }
            String[] parents = ((AndromoActivity) context).getParentClassNamesArray();
            if (parents != null) {
                PackageManager pm = context.getPackageManager();
                for (String parent : parents) {
                    try {
                        pm.getActivityInfo(new ComponentName(context, parent), 0);
                        return true;
                    } catch (PackageManager.NameNotFoundException e) {
                        // not an activity of this app; try the next one
                    }
                }
            }
            return false;
        }
    }
}
