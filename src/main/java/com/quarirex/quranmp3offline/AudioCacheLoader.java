/*
 * Runs on the IntentService's worker thread, one request at a time. The map is built fresh and
 * registered only when load returns, so a failed read registers nothing.
 */
package com.quarirex.quranmp3offline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file named in FILENAME into a new map and registers it with AudioCacheService
 * under that name, then broadcasts LOADED, FILE_NOT_FOUND or ERROR with the request's extras
 * (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.quarirex.quranmp3offline.extra.FILENAME");
        String result = "LOADED";
        try {
            // With no delete callback, a file that lists more than defaultCacheSize items loses
            // its oldest ones during load, and their files are deleted without notice.
            AudioCacheMap cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
            cache.load(this, filename);
            AudioCacheService.registerCache(filename, cache);
        } catch (FileNotFoundException e) {
            // FileNotFoundException is an IOException, so it must be caught first to be told
            // apart.
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.quarirex.quranmp3offline.AudioCacheLoader.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
