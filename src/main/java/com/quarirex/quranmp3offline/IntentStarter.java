/*
 * Holds a context and an intent and starts that intent when run, so the start waits until whoever
 * holds the Runnable chooses to run it.
 */
package com.quarirex.quranmp3offline;

import android.content.Context;
import android.content.Intent;

/** Opens a screen once run: what a screen hands AdLoader to do after an interstitial ad. */
public class IntentStarter implements Runnable {

    private final Context context;
    private final Intent intent;

    public IntentStarter(Context context, Intent intent) {
        this.context = context;
        this.intent = intent;
    }

    @Override
    public void run() {
        context.startActivity(intent);
    }
}
