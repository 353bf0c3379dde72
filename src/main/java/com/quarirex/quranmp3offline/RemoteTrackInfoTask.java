/*
 * Reads the tags on a background thread through AsyncTask, then hands the TrackInfo, or null on
 * failure, to the callback on the main thread in onPostExecute. Only the first uri passed to
 * execute is read.
 */
package com.quarirex.quranmp3offline;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

/** Reads the tags of a track at a web address, or in a file, for its callback. */
public class RemoteTrackInfoTask extends AsyncTask<String, Void, TrackInfo> implements TrackInfoTask {

    private final TrackInfoCallback callback;

    public RemoteTrackInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Sent with an empty header map; any RuntimeException, such as a source that cannot be
            // opened, gives null.
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                // nothing is held any more
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
