/*
 * key names the track whose status was set, and status is its new value.
 */
package com.quarirex.quranmp3offline;

/** Told by an AudioCacheMap each time a track's cache status is set. */
public interface StatusListener {

    void onStatusChanged(String key, CacheItem.CacheStatus status);
}
