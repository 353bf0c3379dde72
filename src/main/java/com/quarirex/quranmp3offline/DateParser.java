/*
 * Tries a fixed list of date patterns in order and returns the first date that uses up the whole
 * trimmed text.
 */
package com.quarirex.quranmp3offline;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Reads the dates feeds and tracks carry: RSS (RFC 822) dates, ISO 8601 dates, or a bare year. */
public final class DateParser {

    private static final String[] PATTERNS = {
            "EEE, d MMM yyyy HH:mm:ss z", "d MMM yyyy HH:mm:ss z", "EEE, d MMM yyyy HH:mm z",
            "yyyy-MM-dd'T'HH:mm:ssZ", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd", "yyyy"
    };

    private DateParser() {
    }

    /** The date the whole of text gives, or null where it is none of the forms above. */
    public static Date parse(String text) {
        if (text == null) return null;
        // ISO's "Z" and "+01:00" zones, in the form SimpleDateFormat's Z reads
        String s = text.trim().replaceFirst("Z$", "+0000").replaceFirst("([+-]\\d\\d):(\\d\\d)$", "$1$2");
        for (String pattern : PATTERNS) {
            // A new format per pattern, as SimpleDateFormat is not thread-safe; Locale.US keeps
            // English day and month names.
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            // Non-lenient, so out-of-range fields such as month 13 fail instead of rolling over.
            format.setLenient(false);
            ParsePosition position = new ParsePosition(0);
            Date date = format.parse(s, position);
            // The whole string must be used: e.g. yyyy-MM-dd matches the start of a text with a
            // time but stops early, so it is rejected and the next pattern tried.
            if (date != null && position.getIndex() == s.length()) return date;
        }
        return null;
    }
}
