/*
 * Constants are grouped by step, each group opening with its in-progress value; since name() is
 * stored and broadcast, renaming one changes what listeners and saved preferences see.
 */
package com.quarirex.quranmp3offline;

/**
 * Where a playlist manager is: the step it is on, or how its last step ended. The managers keep it
 * in their preferences (readStatus) and send its name with their broadcasts.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
