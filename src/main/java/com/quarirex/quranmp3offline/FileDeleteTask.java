/*
 * Runs File.delete on AsyncTask's background thread and hands the result to an optional listener
 * on the main thread.
 */
package com.quarirex.quranmp3offline;

import android.os.AsyncTask;

import java.io.File;

/** Deletes a file off the main thread, then tells its listener on the main thread whether it went. */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteListener {
        void onDeleteFinished(boolean success);
    }

    private final DeleteListener listener;

    public FileDeleteTask(DeleteListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used; false means nothing was deleted, including when the file
        // did not exist.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (listener != null)
            listener.onDeleteFinished(success);
    }
}
