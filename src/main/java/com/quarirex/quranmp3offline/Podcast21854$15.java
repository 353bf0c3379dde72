package com.quarirex.quranmp3offline;

/**
 * Load callback bound to one AudioItem. It forwards the result to its Podcast21854.
 */
final class Podcast21854$15 implements PlaybackLoader.LoadCallback {

    Podcast21854$15(Podcast21854 podcast21854, AudioItem audioitem)
    {
        this$0 = podcast21854;
        item = audioitem;
    }

    @Override
    public final void onResult(PlaybackResult playbackresult)
    {
        Podcast21854.access$2700(this$0, item, playbackresult);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Keeps the message only for codes -3 and -1. Other errors are ignored.
        if (i == -3 || i == -1)
            this$0.lastBadHtml = s;
    }

    final Podcast21854 this$0;
    final AudioItem item;
}
