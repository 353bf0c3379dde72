/*
 * run fills the Podcast21026 screen's trackInfo fields: the tags and the stream status as empty
 * strings, the title and description from the item, and the scroll at the top. showingTrackInfo is
 * set before showDialog(2), so the dialog's setup sees it.
 */
package com.quarirex.quranmp3offline;

/**
 * Where a track's information cannot be read, closes the "getting track info" dialog (3) and shows
 * the track info dialog (2) with what the track itself tells: its title and description.
 */
final class TrackInfoErrorHandler implements Runnable {

    private final Podcast21026 screen;
    private final AudioItem item;

    TrackInfoErrorHandler(Podcast21026 screen, AudioItem item) {
        this.screen = screen;
        this.item = item;
    }

    @Override
    public void run() {
        screen.removeDialog(3);
        screen.trackInfoTitle = item.title;
        screen.trackInfoArtist = "";
        screen.trackInfoAlbum = "";
        screen.trackInfoYear = "";
        screen.trackInfoShoutcast = "";
        screen.trackInfoDescription = item.description;
        screen.trackInfoScrollY = 0;
        screen.showingTrackInfo = true;
        screen.showDialog(2);
    }
}
