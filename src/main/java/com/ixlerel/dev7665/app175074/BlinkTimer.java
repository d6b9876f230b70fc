/*
 * Runs a given Runnable repeatedly on the main thread. start() posts a tick one interval later,
 * and each tick runs the Runnable and posts itself again while running is set. stop() clears the
 * flag and removes any pending tick.
 */
package com.ixlerel.dev7665.app175074;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs its Runnable on the main thread about every half second, from start() until stop().
 */
public class BlinkTimer {
    private static final long INTERVAL_MILLIS = 500L;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    public BlinkTimer(final Runnable runnable) {
        this.tick = new Runnable() {
            @Override
            public void run() {
                if (running) {
                    runnable.run();
                    // The next delay counts from the end of this run, so a slow Runnable stretches
                    // the gap between calls.
                    handler.postDelayed(this, INTERVAL_MILLIS);
                }
            }
        };
    }

    public void start() {
        // This guard keeps a second start() from posting a second chain of ticks.
        if (!running) {
            running = true;
            handler.postDelayed(tick, INTERVAL_MILLIS);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
