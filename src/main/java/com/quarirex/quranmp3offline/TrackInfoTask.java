/*
 * RemoteTrackInfoTask and ShoutcastTask meet cancel through AsyncTask's own cancel, so the screen
 * can hold either of them under this type.
 */
package com.quarirex.quranmp3offline;

/** A running fetch of a track's information, which the screen cancels once it no longer waits for it. */
public interface TrackInfoTask {

    boolean cancel(boolean mayInterruptIfRunning);

    /** Receives a live stream's status: PlaybackResult.empty() or null where there is none. */
    interface Listener {
        void onTrackInfo(PlaybackResult result);
    }
}
