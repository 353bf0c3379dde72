/*
 * Read-only view of the audio cache, keyed by track: play position and status.
 */
package com.quarirex.quranmp3offline;

/** What the track lists read of the audio cache: each track's play position and cache status. */
public interface CacheManager {

    int getProgress(String key);

    CacheItem.CacheStatus getStatus(String key);
}
