/*
 * Static helpers that turn a link into an intent and start it. A URL goes to whatever app views
 * it, an sms or smsto link becomes a message intent, and an app link's host is taken as the simple
 * name of an activity in this package.
 */
package com.quarirex.quranmp3offline;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/** Opens links outside the web view: in another app, or on one of this app's screens. */
public final class LinkLauncher {

    private LinkLauncher() {}

    // opens the url in an app that views it; throws ActivityNotFoundException where none does
    public static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Android refuses to start an activity from a context that isn't an Activity unless this
        // flag is set.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    // a message intent for an sms or smsto link
    public static Intent buildIntent(Uri uri, String scheme) {
        return new Intent("smsto".equals(scheme) ? Intent.ACTION_SENDTO : Intent.ACTION_VIEW, uri);
    }

    // opens the screen that an app link names by its host, as in andromo://Html159010
    public static boolean openAppLink(Activity activity, Uri uri) {
        try {
            Intent intent = new Intent().setClassName(activity, activity.getPackageName() + "." + uri.getHost());
            activity.startActivity(intent);
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }
}
