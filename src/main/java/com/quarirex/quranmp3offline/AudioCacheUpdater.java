/*
 * Records a finished download in an audio cache file and reports whether the file was saved. It
 * keeps the foreground notification that AudioCacheSaver's onCreate sets up. On the service's
 * worker thread, onHandleIntent takes the map AudioCacheService holds for the file, or builds one
 * from disk, marks the key and saves it.
 */
package com.quarirex.quranmp3offline;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY downloaded in the cache file AUDIO_CACHE_FILENAME (in its registered
 * map if there is one, else in the file's own) and saves that file, then broadcasts SAVED or ERROR
 * with the request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT). Started as a foreground
 * service, like the saver whose notification it shows.
 */
public class AudioCacheUpdater extends AudioCacheSaver {

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.quarirex.quranmp3offline.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.quarirex.quranmp3offline.extra.KEY");
        // An IOException from load or save skips the remaining steps and turns the result to
        // ERROR; a broadcast is sent either way.
        String result = "SAVED";
        try {
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if (cache == null) {
                // With no registered map, a private one of the default size is built and filled
                // from the file, so entries already saved there are written back with the new one;
                // a missing file leaves it empty.
                cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                try {
                    cache.load(this, filename);
                } catch (FileNotFoundException e) {
                    // a new file
                }
            }
            cache.setCompleted(key, true);
            cache.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            cache.save(this, filename);
        } catch (IOException e) {
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.quarirex.quranmp3offline.AudioCacheUpdater.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
