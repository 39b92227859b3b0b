/*
 * Runs one self-posting Runnable on a Handler: each tick runs the action and posts itself again,
 * so the loop lasts until stop() removes the pending post. The first run comes one interval after
 * start(), not at once.
 */
package com.mivorio.dev452380.app474854;

import android.os.Handler;

/**
 * Runs an action every 500 ms from start() until stop(), for example to blink a view.
 */
public class BlinkController {
    private static final long INTERVAL_MILLIS = 500L;

    /**
     * Bound to the looper of the creating thread, so the action runs on that thread.
     */
    private final Handler handler = new Handler();
    private final Runnable tick;

    public BlinkController(final Runnable action) {
        tick = new Runnable() {
            @Override
            public void run() {
                action.run();
                // Posting after the action means the action's own run time adds to each interval.
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        };
    }

    /**
     * A second start() restarts the timer instead of running two.
     */
    public void start() {
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, INTERVAL_MILLIS);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
