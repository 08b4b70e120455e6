/*
 * Stand-in for the ad network's manager. Ads are not part of this build: no ad is ever loaded
 * or shown.
 */
package com.valneren.audiobible.holybible.hyby;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdManager {

    private AdManager() {
    }

    public static void initialize() {
    }

    /** A screen's ad space stays empty. */
    public static void loadAd(Activity activity, LinearLayout adLayout) {
    }

    public static void refresh() {
    }

    /** Nothing waits on an interstitial, as none is shown. */
    public static void onInterstitialFinished() {
    }
}
