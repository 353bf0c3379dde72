/*
 * Each method works on the Uri's scheme or scheme-specific part alone; none of them opens or
 * resolves the link.
 */
package com.quarirex.quranmp3offline;

import android.net.Uri;

/** Tells the kinds of links apart, and how to show one in a message. */
public final class UriHelper {

    private static final int MAX_DISPLAY_LENGTH = 40;

    private UriHelper() {}

    // a link to one of this app's screens
    public static boolean isAppLink(Uri uri) {
        return "andromo".equals(uri.getScheme());
    }

    // a link that the web view shows itself
    public static boolean isWebViewLink(Uri uri) {
        String scheme = uri.getScheme();
        return "http".equals(scheme) || "https".equals(scheme) || "file".equals(scheme);
    }

    public static String getDisplayText(Uri uri) {
        String text = uri.getSchemeSpecificPart();
        return text == null ? uri.toString() : text.replaceFirst("^//", "");
    }

    // shortens a long text for a message
    public static String formatDisplayText(String text) {
        // Example: a 50-character text becomes its first 39 characters plus an ellipsis, 40 in
        // all; texts of 40 or fewer pass unchanged.
        return text.length() <= MAX_DISPLAY_LENGTH ? text : text.substring(0, MAX_DISPLAY_LENGTH - 1) + "\u2026";
    }

    // tel://123 and tel:123 both become tel:123
    public static Uri toTelUri(Uri uri) {
        return Uri.fromParts("tel", uri.getSchemeSpecificPart().replaceFirst("^//", ""), null);
    }
}
