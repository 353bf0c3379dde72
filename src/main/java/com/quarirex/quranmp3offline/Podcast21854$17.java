package com.quarirex.quranmp3offline;

final class Podcast21854$17 implements Runnable {

    Podcast21854$17(Podcast21854 podcast21854, AudioItem audioitem)
    {
        this$0 = podcast21854;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        // Same dialog swap as the track info callback, but without track info. Artist, album and
        // year stay empty.
        this$0.removeDialog(3);
        Podcast21854.access$4700(this$0);
        Podcast21854.access$4900(this$0);
        // The title and description come only from the AudioItem.
        this$0.trackInfoTitle = item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        Podcast21854.access$4500(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    final Podcast21854 this$0;
    final AudioItem item;
}
