/*
 * Picks the activity to launch, starts it through AppHost, walks its visible view tree for text,
 * prints that text and fails if the screen shows none. The host is closed in a finally block, so
 * its services are shut down even when the start or the assertion fails.
 */
package com.quarirex.quranmp3offline;

import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import org.robolectric.RuntimeEnvironment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as Android would: the manifest's launcher activity, or the screen named by the
 * system property "screen" (a class name, with or without the package), and prints its text. The
 * screen's services run as on a device (see AppHost).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        String screen = System.getProperty("screen", "");
        Intent intent;
        // An empty property means the launcher activity. The package manager is asked for
        // MAIN/LAUNCHER activities in this package and the first match is used, and get(0) throws
        // if there is none.
        if (screen.isEmpty()) {
            intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(RuntimeEnvironment.getApplication().getPackageName());
            ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager()
                    .queryIntentActivities(intent, 0).get(0);
            screen = launcher.activityInfo.name;
        } else if (!screen.contains(".")) {
            screen = getClass().getPackage().getName() + "." + screen;
        }
        // The cast is not checked at runtime, so a named class that is not an Activity still
        // passes this line.
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(screen);
        AppHost host = new AppHost();
        try {
            // The explicit intent names the same class that was loaded, so the activity receives a
            // component, as a system launch would give it.
            Activity activity = host.start(type, new Intent().setClassName(RuntimeEnvironment.getApplication(), screen));
            StringBuilder text = new StringBuilder();
            collectText(activity.getWindow().getDecorView(), text);
            System.out.println("Screen " + screen + ":\n" + text);
            assertFalse(text.toString().trim().isEmpty());
        } finally {
            host.close();
        }
    }

    /**
     * Walks the tree depth-first and appends the text of each non-empty TextView, Buttons
     * included, on its own line. A view that is not VISIBLE cuts off its whole subtree, because
     * its children are never visited.
     */
    private static void collectText(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collectText(group.getChildAt(i), text);
        }
    }
}
