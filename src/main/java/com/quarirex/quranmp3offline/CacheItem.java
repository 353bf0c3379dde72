/*
 * Holds what the audio cache records for one track, with a status whose display text is a string
 * resource.
 */
package com.quarirex.quranmp3offline;

import android.content.Context;

/** One track of the audio cache: its status, play position and downloaded file. */
public class CacheItem {

    public enum CacheStatus {
        NONE(R.string.status_none),
        READY(R.string.status_ready),
        QUEUED(R.string.status_queued),
        DOWNLOADING(R.string.status_downloading),
        DOWNLOADED(R.string.status_downloaded),
        STREAMING(R.string.status_streaming),
        PLAYING(R.string.status_playing),
        PAUSED(R.string.status_paused),
        STOPPED(R.string.status_stopped),
        CANCELLED(R.string.status_cancelled),
        ERROR(R.string.status_error);

        private final int labelId;

        /**
         * Each status keeps only a resource id and resolves text in getLabel, so the text follows
         * the given context's locale.
         */
        CacheStatus(int labelId) {
            this.labelId = labelId;
        }

        /** The status text that the episode screens show. */
        public String getLabel(Context context) {
            return context.getString(labelId);
        }
    }

    /**
     * A new item starts at NONE, with progress 0, not completed and no file names.
     */
    public CacheStatus status = CacheStatus.NONE;
    /** The play position, in ms. */
    public int progress;
    /** Whether the track is downloaded: its file is in the cache directory. */
    public boolean completed;
    /** The name of the track's file in the cache directory. */
    public String fileName;
    /** Where a download in progress is written. */
    public String downloadPath;

    /** An item for a track that the cache does not hold. */
    public static CacheItem empty() {
        // Each call returns a new instance, so a caller may change it without affecting any other.
        return new CacheItem();
    }
}
