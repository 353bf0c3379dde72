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
    public final void onTrackInfoReady(TrackInfo trackinfo)
    {
        // close the "loading track info" dialog
        outer.removeDialog(3);
        Audio90181.access$5300(outer);
        outer.infoTitle = item.title;
        // With null info the fields are blanked, so values from a previous track never show.
        if (trackinfo != null)
        {
            outer.infoArtist = trackinfo.artist;
            outer.infoAlbum = trackinfo.album;
            outer.infoDetails = trackinfo.details;
        } else
        {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoDetails = "";
        }
        // The comment is always cleared, whatever the info holds.
        outer.infoComment = "";
        outer.infoDescription = item.description;
        Audio90181.access$5100(outer);
        outer.trackInfoPending = true;
        Audio90181.access$5500(outer);
        // open the track info dialog
        outer.showDialog(2);
    }
}
