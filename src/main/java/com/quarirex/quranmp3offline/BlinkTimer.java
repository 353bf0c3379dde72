package com.quarirex.quranmp3offline;

/** Makes a view blink, such as the time of a paused track: its task shows or hides the view in turn. */
public class BlinkTimer {

    private final Runnable task;

    public BlinkTimer(Runnable task) {
        this.task = task;
    }
}
