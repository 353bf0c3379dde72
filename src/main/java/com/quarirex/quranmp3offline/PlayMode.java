/*
 * A plain enum of two constants with no state; callers pick a mode by comparing constants.
 */
package com.quarirex.quranmp3offline;

/** How a remote track is played: streamed, or downloaded into the cache first. */
public enum PlayMode {
    STREAM,
    DOWNLOAD
}
