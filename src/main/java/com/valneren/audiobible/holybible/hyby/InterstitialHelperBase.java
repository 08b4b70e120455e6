/*
 * Base for interstitial ad helpers that runs a caller's action at a point chosen by the subclass's
 * getState() value, compared against ActionTiming constants. show() stores the action, may run it
 * before the ad, asks the subclass to show the ad, and may run it afterwards. onDismissed and
 * onFailed run it later for the dismiss-based timings. Every one of these paths also notifies
 * AdManager. A single static receiver, shared by all instances, listens for audio state broadcasts
 * and captures the current item on a requested pause.
 */
package com.valneren.audiobible.holybible.hyby;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {

    static Context appContext;
    static boolean flagClosed;
    /**
     * While true, the next Paused broadcast stores its item in currentItem and clears this flag,
     * so only the first pause after a request is captured.
     */
    static boolean awaitingCurrentItem;
    static AudioItem currentItem;
    boolean enabled = true;
    private static AudioServiceReceiver audioReceiver;


    /**
     * Creates and registers at most one receiver for the whole process. Calls made while one is
     * already held do nothing.
     */
    static void registerReceiver(Context context) {
        if (audioReceiver == null) {
            IntentFilter ifilter = new IntentFilter("com.valneren.audiobible.holybible.hyby.broadcast.STATE_CHANGED");
            ifilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            context.registerReceiver(audioReceiver, ifilter);
        }
    }

    static void unregisterReceiver(Context context) {
        if (audioReceiver != null) {
            try {
                context.unregisterReceiver(audioReceiver);
            }
            catch (IllegalArgumentException e) {
                new StringBuilder("IllegalArgumentException calling unRegisterReceiver: ").append(e.getMessage());
                e.printStackTrace();
            }
            // The reference is cleared even when unregistering threw, so a later registerReceiver
            // builds and registers a fresh receiver.
            audioReceiver = null;
        }
    }

    public static class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                if ("com.valneren.audiobible.holybible.hyby.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.valneren.audiobible.holybible.hyby.extra.STATE");
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch (state) {
                        case Paused:
                            // Remember the item that was playing when playback paused
                            if (InterstitialHelperBase.awaitingCurrentItem) {
                                InterstitialHelperBase.currentItem = intent.getParcelableExtra("com.valneren.audiobible.holybible.hyby.extra.CURRENT_ITEM");
                                InterstitialHelperBase.awaitingCurrentItem = false;
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }


    /**
     * Clearing the field after running makes the action run at most once, even if show and a later
     * callback both reach here.
     */
    private void runPendingAction() {
        if (pendingAction != null) {
            pendingAction.run();
            pendingAction = null;
        }
    }

    protected abstract int getState();

    protected abstract boolean canShowAd(Activity activity);

    private Runnable pendingAction;

    /**
     * Under BEFORE_SHOW the action runs before the ad attempt. Under AFTER_SHOW it runs once
     * tryShowAd returns. Under the dismiss timings it waits for onDismissed or onFailed, unless
     * the ad was not shown.
     */
    public final boolean show(Activity activity, Runnable action) {
        boolean shown;

        pendingAction = action;
        if (getState() == ActionTiming.BEFORE_SHOW) {
            runPendingAction();
            AdManager.onInterstitialFinished();
        }

        shown = tryShowAd(activity);

        // when the ad isn't shown, run the pending action and notify the manager
        if (!shown || getState() == ActionTiming.AFTER_SHOW) {
            runPendingAction();
            AdManager.onInterstitialFinished();
        }

        return shown;
    }
    protected abstract boolean isAdLoaded();

    protected abstract boolean tryShowAd(Activity activity);

    /**
     * The manager is notified on every dismissal. The action runs here only for the two
     * dismiss-based timings.
     */
    protected final void onDismissed() {
        if (getState() == ActionTiming.ON_DISMISS || getState() == ActionTiming.ON_DISMISS_OR_FAILURE)
            runPendingAction();
        AdManager.onInterstitialFinished();
    }

    protected void onPrepared(Activity activity) {
    }

    /**
     * Only ON_DISMISS_OR_FAILURE runs the action on failure. Under plain ON_DISMISS the action
     * stays pending until the next show call replaces it.
     */
    protected final void onFailed() {
        if (getState() == ActionTiming.ON_DISMISS_OR_FAILURE)
            runPendingAction();
        AdManager.onInterstitialFinished();
    }
}
