/*
 * Reads three tags once, at construction, from a retriever whose data source is already set, so
 * the retriever can be released afterwards.
 */
package com.quarirex.quranmp3offline;

import android.media.MediaMetadataRetriever;

/** A file's tags; each is null where the file has none. */
public class TrackInfo {

    public final String artist;
    public final String album;
    public final String year;

    // the tags of the source retriever reads
    TrackInfo(MediaMetadataRetriever retriever) {
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    }
}
