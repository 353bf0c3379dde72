package com.quarirex.quranmp3offline;

/**
 * Fills the outer activity's info fields from the fetched track info, then opens dialog 2.
 */
final class Audio90181$17 implements TrackInfoCallback {
    final Audio90181 outer;
    final AudioItem item;

    Audio90181$17(Audio90181 audio90181, AudioItem audioitem)
    {
        outer = audio90181;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // close the "loading track info" dialog
        outer.removeDialog(3);
        outer.trackInfoTask = null;
        outer.infoTitle = item.title;
        // With null info the fields are blanked, so values from a previous track never show.
        if (trackinfo != null)
        {
            outer.infoArtist = trackinfo.artist;
            outer.infoAlbum = trackinfo.album;
            outer.infoDetails = trackinfo.year;
        } else
        {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoDetails = "";
        }
        // The comment is always cleared, whatever the info holds.
        outer.infoComment = "";
        outer.infoDescription = item.description;
        outer.infoScrollY = 0;
        outer.trackInfoPending = true;
        outer.pendingTrackItem = null;
        // open the track info dialog
        outer.showDialog(2);
    }
}
