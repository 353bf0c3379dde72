package com.quarirex.quranmp3offline;

final class Podcast21854$16 implements TrackInfoCallback {

    Podcast21854$16(Podcast21854 podcast21854, AudioItem audioitem)
    {
        this$0 = podcast21854;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        this$0.removeDialog(3);
        this$0.trackInfoTask = null;
        this$0.trackInfoTitle = item.title;
        // With no track info, the fields are set to empty strings and not left null.
        if (trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // Always cleared here, whether or not track info came back.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.trackInfoScrollY = 0;
        // Set before showDialog(2), so the dialog's setup sees the flag.
        this$0.showingTrackInfo = true;
        this$0.pendingTrackItem = null;
        this$0.showDialog(2);
    }

    final Podcast21854 this$0;
    final AudioItem item;
}
