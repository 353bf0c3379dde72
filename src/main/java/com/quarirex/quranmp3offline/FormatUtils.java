package com.quarirex.quranmp3offline;

import java.util.Locale;

/** How the screens show a play position or duration. */
public final class FormatUtils {

    private FormatUtils() {}

    /** ms as minutes and seconds, such as 1:05 for 65000. */
    public static String formatTime(int ms) {
        int seconds = Math.max(ms, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
