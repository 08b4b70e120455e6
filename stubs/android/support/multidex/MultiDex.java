/*
 * Stand-in for the support library's MultiDex. Since API 21 the platform loads every dex file
 * of an app itself, so there is nothing left to install.
 */
package android.support.multidex;

import android.content.Context;

public final class MultiDex {

    private MultiDex() {
    }

    public static void install(Context context) {
    }
}
