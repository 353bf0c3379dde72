/*
 * Repeats a task on the main looper every half second until stopped, which lets a caller toggle a
 * view on each run.
 */
package com.quarirex.quranmp3offline;

import android.os.Handler;
import android.os.Looper;

/** Makes a view blink, such as the time of a paused track: its task shows or hides the view in turn. */
public class BlinkTimer {

    // between two runs of the task, in ms
    private static final long INTERVAL = 500;

    private final Runnable task;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            task.run();
            // The tick reposts itself after each run, so the cycle goes on until stop removes the
            // pending post.
            handler.postDelayed(this, INTERVAL);
        }
    };

    public BlinkTimer(Runnable task) {
        this.task = task;
    }

    /** Runs the task on the main thread every INTERVAL ms until stop. */
    public void start() {
        // Any pending tick is removed first, so calling start twice never runs two cycles; the
        // first run comes one interval later.
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, INTERVAL);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
