/*
 * RemoteTrackInfoTask calls it from onPostExecute, on the main thread.
 */
package com.quarirex.quranmp3offline;

/** Receives a file's tags, or null where they cannot be read. */
public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo info);
}
