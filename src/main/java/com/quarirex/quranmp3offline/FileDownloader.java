/*
 * Downloads one file per queued intent and reports progress and the outcome by local broadcast.
 * onStartCommand runs on the main thread as each intent arrives and records it in requests, so a
 * CANCEL takes effect at once even while an earlier download holds the worker thread.
 * onHandleIntent then runs the queued intents in turn on that thread, where download checks the
 * cancel flag between reads. Each run writes to a temporary file, renames it into place on
 * success, and always deletes the temporary file and its entry afterwards.
 */
package com.quarirex.quranmp3offline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads files over HTTP(S), one request at a time in the order they come. A request (no action)
 * names the address in FROM_URI and the file in TO_PATH; the file is written beside TO_PATH with a
 * ".tmp" suffix and takes its name once complete. The CANCEL action stops the request for FROM_URI,
 * running or queued. Each request ends in a DOWNLOADED (with all the request's extras), CANCELLED
 * or ERROR (with ERROR_MESSAGE) broadcast; DOWNLOADING and PROGRESS come before.
 */
public class FileDownloader extends IntentService {

    private static final String ACTION_CANCEL = "com.quarirex.quranmp3offline.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.quarirex.quranmp3offline.FileDownloader.broadcast.";
    private static final String EXTRA = "com.quarirex.quranmp3offline.extra.";
    private static final long PROGRESS_INTERVAL_MILLIS = 500;

    // the addresses queued or running, mapped to whether they are cancelled
    private final ConcurrentHashMap<String, Boolean> requests = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // An intent without FROM_URI is not tracked, and onHandleIntent ignores it.
        String from = intent.getStringExtra(EXTRA + "FROM_URI");
        if (from != null) {
            // replace only flags an address already queued or running; a CANCEL for any other
            // address changes nothing.
            if (ACTION_CANCEL.equals(intent.getAction()))
                requests.replace(from, true);
            else
                requests.putIfAbsent(from, false);
        }
        // a CANCEL is queued too, so that the service stops only after the last intent
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        String from = request.getStringExtra(EXTRA + "FROM_URI");
        // A CANCEL reaches here only to keep the queue's order; its work was done in
        // onStartCommand.
        if (ACTION_CANCEL.equals(request.getAction()) || from == null)
            return;
        // e.g. TO_PATH "/x/a.mp3" is written as "/x/a.mp3.tmp".
        File temp = new File(request.getStringExtra(EXTRA + "TO_PATH") + ".tmp");
        try {
            if (download(request, from, temp))
                send(new Intent(BROADCAST + "DOWNLOADED").putExtras(request));
            else
                send(broadcast("CANCELLED", request));
        } catch (IOException e) {
            // Some IOExceptions carry no message, so the exception's own text is sent instead.
            String message = e.getMessage() != null ? e.getMessage() : e.toString();
            send(broadcast("ERROR", request).putExtra(EXTRA + "ERROR_MESSAGE", message));
        } finally {
            // The temporary file is deleted in every case; after a successful rename it no longer
            // exists and delete simply returns false. Removing the entry ends tracking, so a later
            // CANCEL for this address does nothing.
            temp.delete();
            requests.remove(from);
        }
    }

    // true once the file is in place, false when cancelled
    private boolean download(Intent request, String from, File temp) throws IOException {
        // A request cancelled while queued ends before any connection or DOWNLOADING broadcast.
        if (isCancelled(from))
            return false;
        send(broadcast("DOWNLOADING", request));
        HttpURLConnection connection = (HttpURLConnection) new URL(from).openConnection();
        try {
            String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            // e.g. 200 and 206 give 2 and pass; 404 gives 4 and fails with the code in the
            // message.
            if (code / 100 != 2)
                throw new IOException(getString(R.string.error_server_response, code));
            String type = connection.getContentType();
            // Parameters are cut off and case is folded, so "Audio/MPEG; charset=x" is checked as
            // "audio/mpeg"; a missing type is checked as the empty string.
            type = type == null ? "" : type.split(";")[0].trim().toLowerCase(Locale.US);
            ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (unacceptable != null && unacceptable.contains(type))
                throw new IOException(getString(R.string.error_unacceptable_content_type, type));

            // An unknown length, -1, becomes 0, so done never equals total and progress goes out
            // only by time.
            long total = Math.max(connection.getContentLengthLong(), 0);
            long done = 0;
            long lastProgress = 0;
            File parent = temp.getParentFile();
            if (!parent.isDirectory()) {
                // from Android 11 only the system makes the app's folder in shared storage
                getExternalFilesDir(null);
                parent.mkdirs();
            }
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(temp);
            try {
                byte[] buffer = new byte[8192];
                // read returns -1 at the end of the stream, which ends the loop; the flag is
                // checked before each write, so a cancel stops within one buffer.
                for (int n; (n = in.read(buffer)) >= 0; ) {
                    if (isCancelled(from))
                        return false;
                    out.write(buffer, 0, n);
                    done += n;
                    long now = System.currentTimeMillis();
                    // e.g. total 1000 read quickly as 300, 300 and 400: the first read sends
                    // because lastProgress starts at 0, the second is skipped, and the last sends
                    // because done equals total.
                    if (now - lastProgress >= PROGRESS_INTERVAL_MILLIS || done == total) {
                        lastProgress = now;
                        send(broadcast("PROGRESS", request)
                                .putExtra(EXTRA + "PROGRESS_BYTES", done)
                                .putExtra(EXTRA + "TOTAL_BYTES", total));
                    }
                }
            } finally {
                // Both streams close on every exit, including a cancel return from inside the
                // loop.
                out.close();
                in.close();
            }
            // A cancel that arrives after the last read still wins, so the file is not moved into
            // place.
            if (isCancelled(from))
                return false;
            // renameTo reports failure as false rather than throwing, so it is turned into an
            // IOException and thus an ERROR broadcast.
            if (!temp.renameTo(new File(request.getStringExtra(EXTRA + "TO_PATH"))))
                throw new IOException("Unable to write " + request.getStringExtra(EXTRA + "TO_PATH"));
            return true;
        } finally {
            // The connection is disconnected on every path, after the streams are closed.
            connection.disconnect();
        }
    }

    private boolean isCancelled(String from) {
        // An address with no entry counts as not cancelled.
        return Boolean.TRUE.equals(requests.get(from));
    }

    private Intent broadcast(String name, Intent request) {
        // Status broadcasts copy just these three extras from the request, null where unset;
        // DOWNLOADED copies all of the request's extras instead.
        return new Intent(BROADCAST + name)
                .putExtra(EXTRA + "FROM_URI", request.getStringExtra(EXTRA + "FROM_URI"))
                .putExtra(EXTRA + "TO_PATH", request.getStringExtra(EXTRA + "TO_PATH"))
                .putExtra(EXTRA + "AUDIO_CACHE_FILENAME", request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
    }

    private void send(Intent intent) {
        // IntentFilter matching needs every category of the intent in the filter, so receivers
        // must list CATEGORY_DEFAULT.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
