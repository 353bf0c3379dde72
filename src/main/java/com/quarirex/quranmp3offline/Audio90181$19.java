package com.quarirex.quranmp3offline;

import android.widget.Toast;

final class Audio90181$19 implements Runnable {
    final Audio90181 outer;

    Audio90181$19(Audio90181 audio90181)
    {
        outer = audio90181;
    }

    @Override
    public final void run()
    {
        // close the "loading track info" dialog
        outer.removeDialog(3);
        // Closes the loading dialog; 1 is Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
