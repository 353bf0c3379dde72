/*
 * Both methods return the given Uri unchanged, and code has no effect on the result.
 */
package com.quarirex.quranmp3offline;

import android.net.Uri;

/** Gives the link to open for a link the user follows: the app opens each link as it is given. */
public final class UriRewriter {

    private UriRewriter() {}

    public static Uri rewrite(Uri uri, int code) {
        return uri;
    }

    public static Uri rewriteExternal(Uri uri) {
        return uri;
    }
}
