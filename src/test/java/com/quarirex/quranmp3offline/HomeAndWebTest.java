/*
 * Checks that the home screen's list starts the web page screen. It also checks that the web page
 * screen's WebViewClient keeps bundled pages in the view, hands mailto links to another app, shows
 * an error dialog on a failed load, and still lets Back finish the screen once its renderer is
 * gone. Both tests build real activities with Robolectric and read results from their shadows.
 */
package com.quarirex.quranmp3offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class HomeAndWebTest {

    @Test
    public void homeScreenOpensTheWebPageSection() {
        MainActivity home = Robolectric.setupActivity(MainActivity.class);
        ListView sections = home.findViewById(R.id.sections);
        // The loop compares each adapter item with the section's title string and keeps the last
        // match. position stays -1 if no item equals it.
        int position = -1;
        for (int i = 0; i < sections.getCount(); i++) {
            if (home.getString(R.string.Html159010_activity_title).equals(sections.getItemAtPosition(i))) position = i;
        }
        shadowOf(sections).performItemClick(position);
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(Html159010.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void webPageLoadsBundledPagesHandsOnMailAndShowsLoadErrors() {
        Html159010 screen = Robolectric.setupActivity(Html159010.class);
        WebView webView = screen.findViewById(R.id.webView1);
        String start = "file:///android_asset/Html159010/index.html";
        // setupActivity runs the lifecycle through onCreate and onResume, so by now the bundled
        // index page must be the last URL loaded.
        assertEquals(start, shadowOf(webView).getLastLoadedUrl());
        WebViewClient client = shadowOf(webView).getWebViewClient();

        // a link to another bundled page stays in the web view
        assertFalse(client.shouldOverrideUrlLoading(webView, "file:///android_asset/Html159010/about.html"));

        // a mailto link goes to another app
        assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:info@example.org"));
        Intent mail = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, mail.getAction());
        assertEquals("mailto:info@example.org", mail.getDataString());

        // a page that fails to load shows the error dialog
        client.onPageStarted(webView, start, null);
        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "failed", start);
        // Idling the main looper runs pending main-thread work before the latest dialog is looked
        // up.
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        assertEquals("about:blank", shadowOf(webView).getLastLoadedUrl());
        TextView message = dialog.findViewById(android.R.id.message);
        assertEquals("Please check your connection and try again.", message.getText().toString());

        // once the page's renderer is gone, Back still leaves the screen
        assertTrue(client.onRenderProcessGone(webView, null));
        // Back is sent as a down event and then an up event, the way a key press arrives.
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(screen.isFinishing());
    }
}
