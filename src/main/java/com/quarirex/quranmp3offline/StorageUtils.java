/*
 * Only MEDIA_MOUNTED counts; read-only, removed and shared states all report the storage as
 * unavailable.
 */
package com.quarirex.quranmp3offline;

import android.os.Environment;

/** Where downloads go: the shared (external) storage. */
public final class StorageUtils {

    private StorageUtils() {}

    /** Whether the shared storage is mounted and writable, so that tracks can be downloaded. */
    public static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
