package com.valneren.audiobible.holybible.hyby;

/**
 * When an interstitial's pending action runs, as InterstitialHelperBase.getState() gives it.
 */
final class ActionTiming {

    /** Before the ad is shown. */
    static final int BEFORE_SHOW = 0;
    /** Right after the ad is shown. */
    static final int AFTER_SHOW = 1;
    /** When the shown ad is dismissed. */
    static final int ON_DISMISS = 2;
    /** When the ad is dismissed, or fails to show. */
    static final int ON_DISMISS_OR_FAILURE = 3;

    private ActionTiming() {
    }
}
