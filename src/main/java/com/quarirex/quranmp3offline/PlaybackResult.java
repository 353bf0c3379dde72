/*
 * An immutable holder of one status reading: its fields are public and final and are set once in
 * the constructor. One shared all-zero instance, returned by empty(), marks that no reading is
 * available.
 */
package com.quarirex.quranmp3offline;

/** A live stream server's status: whether it is on the air, its listeners, bitrate and the song it plays. */
public class PlaybackResult {

    // stands for "no status": the screens compare with it by identity
    private static final PlaybackResult EMPTY = new PlaybackResult(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    // 0 when the server has no source on the air
    public final int status;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    // in kbit/s
    public final int bitrate;
    private final String songTitle;

    public PlaybackResult(int currentListeners, int status, int peakListeners, int maxListeners, int uniqueListeners,
            int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /**
     * Always returns the same object, so a caller can test result == PlaybackResult.empty(). A new
     * result built with the same zeros is a different object and fails that test.
     */
    public static PlaybackResult empty() {
        return EMPTY;
    }

    // "" when the server names none
    public String getSongTitle() {
        return songTitle;
    }
}
