package com.quarirex.quranmp3offline;

import android.widget.Toast;

final class Podcast21854$18 implements Runnable {

    Podcast21854$18(Podcast21854 podcast21854)
    {
        this$0 = podcast21854;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // The duration argument 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    final Podcast21854 this$0;
}
