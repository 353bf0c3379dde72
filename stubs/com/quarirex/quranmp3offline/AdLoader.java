package com.quarirex.quranmp3offline;

import android.app.Activity;

/**
 * Stand-in for the ad network, which is not rebuilt here: it shows no ad, and where a caller asks
 * for an interstitial before a screen, it opens that screen at once.
 */
public final class AdLoader {

    private AdLoader() {}

    public static void onActivityStop(Activity activity) {}
}
