package com.quarirex.quranmp3offline;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** Plays the playlist the audio screens hand it, track by track. */
public class AudioService extends Service {

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private final ServiceBinder<AudioService> binder = new ServiceBinder<>(this);

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
