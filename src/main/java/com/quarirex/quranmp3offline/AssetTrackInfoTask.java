/*
 * Opens the descriptor's slice in a MediaMetadataRetriever on a worker thread, then delivers the
 * resulting TrackInfo, or null on any failure, to the callback on the main thread.
 */
package com.quarirex.quranmp3offline;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/** Reads the tags of a bundled track, whose descriptor it closes, for its callback. */
public class AssetTrackInfoTask extends AsyncTask<AssetFileDescriptor, Void, TrackInfo> implements TrackInfoTask {

    private final TrackInfoCallback callback;

    public AssetTrackInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        // Only files[0] is read, and try-with-resources closes it on both paths.
        try (AssetFileDescriptor file = files[0]) {
            // Offset and length are passed because a bundled asset is a slice of a larger file,
            // not a file of its own.
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return new TrackInfo(retriever);
        } catch (IOException | RuntimeException e) {
            // A failure reaches the callback as null.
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
