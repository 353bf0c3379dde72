/*
 * Saves a shared audio cache map to its file on the service's worker thread and reports the
 * outcome by local broadcast. onCreate puts the service in the foreground before any intent is
 * handled. onHandleIntent then looks up the map AudioCacheService holds under the FILENAME extra,
 * saves it, and broadcasts the result action with FILENAME so that listeners can tell which file
 * it was.
 */
package com.quarirex.quranmp3offline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under FILENAME to that file, then broadcasts
 * SAVED or ERROR with FILENAME. It is started as a foreground service, so it shows a notification
 * (on AudioCacheService's channel) while it works.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The notification id comes from resources, and AudioCacheUpdater inherits this onCreate,
        // so both services show this same notification.
        startForeground(R.id.audio_cache_save_notification,
                new NotificationCompat.Builder(this, "audio_cache")
                        .setContentTitle(getString(R.string.audio_manager_notification_channel))
                        .setSmallIcon(android.R.drawable.stat_notify_sync)
                        .build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.quarirex.quranmp3offline.extra.FILENAME");
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        // ERROR stands unless save returns normally, so a missing map and an IOException both end
        // in the ERROR broadcast.
        String result = "ERROR";
        if (cache != null) {
            try {
                cache.save(this, filename);
                result = "SAVED";
            } catch (IOException e) {
                // reported as ERROR
            }
        }
        Intent broadcast = new Intent("com.quarirex.quranmp3offline.AudioCacheSaver.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.quarirex.quranmp3offline.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
