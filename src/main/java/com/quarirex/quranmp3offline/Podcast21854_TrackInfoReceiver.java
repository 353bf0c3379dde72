/*
 * Completes one track-info request of a Podcast21854 screen for the AudioItem it was made for.
 * onTrackInfo fills the screen's trackInfo fields from the tags, takes the title and description
 * from the item, and then opens the track info dialog, which finds everything already set.
 */
package com.quarirex.quranmp3offline;

final class Podcast21854_TrackInfoReceiver implements TrackInfoCallback {

    Podcast21854_TrackInfoReceiver(Podcast21854 activity, AudioItem audioitem)
    {
        this.activity = activity;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // The "getting track info" dialog is removed before the track info dialog is shown.
        activity.removeDialog(Podcast21854.DIALOG_GETTING_TRACKINFO);
        // The request is finished, so the screen no longer holds a task to cancel.
        activity.trackInfoTask = null;
        activity.trackInfoTitle = item.title;
        // With no track info, the fields are set to empty strings and not left null.
        if (trackinfo != null)
        {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // Always cleared here, whether or not track info came back.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // The new dialog content starts scrolled to the top.
        activity.trackInfoScrollY = 0;
        // Set before showDialog, so the dialog's setup sees the flag.
        activity.showingTrackInfo = true;
        activity.pendingTrackItem = null;
        activity.showDialog(Podcast21854.DIALOG_TRACKINFO);
    }

    final Podcast21854 activity;
    final AudioItem item;
}
