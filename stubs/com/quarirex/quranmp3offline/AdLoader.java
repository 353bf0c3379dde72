package com.quarirex.quranmp3offline;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network, which is not rebuilt here: it shows no ad, and where a caller asks
 * for an interstitial before a screen, it opens that screen at once.
 */
public final class AdLoader {

    private AdLoader() {}

    public static void onActivityStop(Activity activity) {}

    // the banner would go into layout
    public static void loadBanner(Activity activity, LinearLayout layout) {}

    public static void startWithInterstitial(Activity activity, IntentStarter starter) {
        starter.run();
    }

    // a screen that shows ads has come back into view
    public static void onActivityRestart() {}
}
