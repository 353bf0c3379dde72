/*
 * Static helpers that turn a play position in ms into m:ss text, put formatted byte sizes into a
 * screen's template, and scale byte counts down to the KiB units that the progress bars hold.
 */
package com.quarirex.quranmp3offline;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/** How the screens show a play position or duration, and a download's size and progress. */
public final class FormatUtils {

    private FormatUtils() {}

    /** ms as minutes and seconds, such as 1:05 for 65000. */
    public static String formatTime(int ms) {
        // Negative times show as 0:00 and ms are truncated, so 65999 gives 65 seconds, shown as
        // "1:05". Minutes never wrap into hours: 3723000 gives "62:03".
        int seconds = Math.max(ms, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    /** template with the downloaded and the total size put in, such as "Downloading 1.2 kB of 3.4 kB". */
    public static String formatProgress(Context context, long done, long total, String template) {
        return String.format(template, Formatter.formatShortFileSize(context, done), Formatter.formatShortFileSize(context, total));
    }

    /** template with the size of bytes put in. */
    public static String formatSize(Context context, long bytes, String template) {
        return String.format(template, Formatter.formatShortFileSize(context, bytes));
    }

    /** bytes in the progress bars' unit, KiB, so that large files stay within an int. */
    public static int toProgressUnits(long bytes) {
        return (int) (bytes / 1024);
    }
}
