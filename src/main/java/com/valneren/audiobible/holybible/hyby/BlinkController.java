package com.valneren.audiobible.holybible.hyby;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a step on the main thread once a second from start() until stop(): the screens blink the
 * elapsed time with it while playback is paused.
 */
public class BlinkController {

    private static final long INTERVAL_MILLIS = 1000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable step;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            step.run();
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    public BlinkController(Runnable step) {
        this.step = step;
    }

    public void start() {
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, INTERVAL_MILLIS);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
