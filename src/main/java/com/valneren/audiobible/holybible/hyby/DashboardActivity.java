/*
 * Sets the base activity's hooks for a top-level screen: a toolbar, not a detail screen, no
 * reachable parent and an empty parent list, and no custom window colour. Analytics record it as
 * type Dashboard, titled with the app name.
 */
package com.valneren.audiobible.holybible.hyby;

/**
 * A top-level screen that lists the app's sections: it has the action bar but no parent.
 */
public abstract class DashboardActivity extends AndromoActivity {

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Dashboard";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.app_name);
    }
}
