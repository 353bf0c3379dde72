package com.quarirex.quranmp3offline;

/**
 * Shows the info dialog with only the item's title and description; every other field is blank.
 */
final class Audio90181$18 implements Runnable {
    final Audio90181 outer;
    final AudioItem item;

    Audio90181$18(Audio90181 audio90181, AudioItem audioitem)
    {
        outer = audio90181;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        // close the "loading track info" dialog
        outer.removeDialog(3);
        outer.trackInfoTask = null;
        outer.pendingTrackItem = null;
        // Same field values as a null result in Audio90181$17.
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoDetails = "";
        outer.infoComment = "";
        outer.infoDescription = item.description;
        outer.infoScrollY = 0;
        outer.trackInfoPending = true;
        // open the track info dialog
        outer.showDialog(2);
    }
}
