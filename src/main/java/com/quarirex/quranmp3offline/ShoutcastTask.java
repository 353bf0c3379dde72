/*
 * doInBackground fetches and parses the page on a background thread, and onPostExecute passes the
 * result to the listener on the main thread. A bad address, a non-200 answer, a short line and an
 * unparsable number all end in the empty result, so the listener gets that value rather than an
 * exception.
 */
package com.quarirex.quranmp3offline;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's status from its SHOUTcast server's status page, /7.html beside the
 * stream: a line "current listeners,status,peak,max,unique listeners,bitrate,song title". The
 * listener gets the status, or PlaybackResult.empty() where the page cannot be had or read.
 */
public class ShoutcastTask extends AsyncTask<String, Void, PlaybackResult> implements TrackInfoTask {

    private final Listener listener;

    public ShoutcastTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected PlaybackResult doInBackground(String... uris) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(uris[0]), "/7.html").openConnection();
            // the server sends the page to browsers, and the stream itself to players
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return PlaybackResult.empty();
                // Tags are stripped first, and the split limit of 7 keeps commas inside the song
                // title: 2,1,9,50,7,128,A, B gives the title A, B.
                String[] fields = read(connection.getInputStream()).replaceAll("<[^>]*>", "").trim().split(",", 7);
                if (fields.length < 7) return PlaybackResult.empty();
                int[] numbers = new int[6];
                // The first six fields must be integers; a NumberFormatException falls to the
                // catch below.
                for (int i = 0; i < numbers.length; i++) numbers[i] = Integer.parseInt(fields[i].trim());
                return new PlaybackResult(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4], numbers[5], fields[6].trim());
            } finally {
                connection.disconnect();
            }
        } catch (IOException | RuntimeException e) {
            return PlaybackResult.empty();
        }
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) >= 0; ) out.write(buffer, 0, n);
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    @Override
    protected void onPostExecute(PlaybackResult result) {
        listener.onTrackInfo(result);
    }
}
