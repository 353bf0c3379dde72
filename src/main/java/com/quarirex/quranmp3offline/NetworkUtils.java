/*
 * Answers whether the device's active network is a connected Wi-Fi network. It reaches the system
 * connectivity service through the running application, found by reflection, so callers need no
 * Context.
 */
package com.quarirex.quranmp3offline;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** What the device's network allows: whether it is on Wi-Fi. */
public final class NetworkUtils {

    private NetworkUtils() {}

    public static boolean isWiFi() {
        ConnectivityManager manager = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager != null ? manager.getActiveNetworkInfo() : null;
        // False when there is no connectivity service or no active network, and when the active
        // network is mobile or still connecting.
        return network != null && network.isConnected() && network.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /** Queued downloads wait for Wi-Fi: whether they may run now. */
    public static boolean isDownloadOnWiFi() {
        return isWiFi();
    }

    // the running app, for these calls that name no context
    private static Context app() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            // A reflection failure reaches every caller as an unchecked exception.
            throw new IllegalStateException(e);
        }
    }
}
