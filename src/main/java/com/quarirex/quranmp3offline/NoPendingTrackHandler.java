/*
 * A Runnable bound to one Podcast21026 screen; when run, it removes that screen's dialog with id 3
 * and shows a long toast saying the track info could not be had.
 */
package com.quarirex.quranmp3offline;

import android.widget.Toast;

/** Where the "getting track info" dialog (3) has no track to fetch for, closes it and says so. */
final class NoPendingTrackHandler implements Runnable {

    private final Podcast21026 screen;

    NoPendingTrackHandler(Podcast21026 screen) {
        this.screen = screen;
    }

    @Override
    public void run() {
        screen.removeDialog(3);
        Toast.makeText(screen, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
