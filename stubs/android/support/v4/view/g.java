/*
 * Stand-in for the support library's MenuItemCompat (class g) under the names that the app
 * calls: b shows a menu item's action view (the refresh item's spinner), a collapses it again.
 */
package android.support.v4.view;

import android.view.MenuItem;

public final class g {

    private g() {
    }

    public static boolean b(MenuItem item) {
        return item.expandActionView();
    }

    public static boolean a(MenuItem item) {
        return item.collapseActionView();
    }
}
