package com.quarirex.quranmp3offline;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

// class for handling web view
public class Html159010 extends AndromoActivity {

    // the web view
    WebView webView;
    // reference to the refresh menu item
    MenuItem refreshItem;

    // add variable to hold the current url
    private String currentUrl;

    // geolocation permission callback
    static private String[] locationPermissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    private GeolocationPermissions.Callback pendingCallback = null;
    private String pendingOrigin = null;

    // invoke a WebView method by name via reflection
    private void invokeWebViewMethod(String name) {
        // After the renderer is lost the WebView is null, and lifecycle calls are skipped.
        if (webView == null) return;
        try {
            // getMethod finds only public no-argument methods. A missing method or a failed call
            // is swallowed, so the lifecycle callback goes on.
            Method action = WebView.class.getMethod(name);
            action.invoke(webView);
        } catch (NoSuchMethodException e) {
        } catch (IllegalAccessException e) {
        } catch (InvocationTargetException e) {
        }
    }

    // the parent class names for parent checker
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    // static parent checker
    static private ParentChecker parentChecker = new ParentChecker();

    // check whether the parent activity can be reached
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    // handle creation
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // set the title
        setToolbarTitle(R.string.Html159010_activity_title);

        // prepare for cookie sync
        CookieSyncManager.createInstance(this);

        // get web view reference
        webView = (WebView) findViewById(R.id.webView1);

        // associate chrome client
        webView.setWebChromeClient(new WebChromeHandler());

        // set geolocation support
        if (geolocationEnabled) {
            // geolocationEnabled is (0 != 0), which is false, so this never runs.
            // onGeolocationPermissionsShowPrompt then always denies.
            webView.getSettings().setGeolocationEnabled(true);
        }

        // associate web page client
        webView.setWebViewClient(new WebPageClient());

        // enable javascript support
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);

        // enable local storage
        webView.getSettings().setDatabaseEnabled(true);
                                            // /data/data/[package_name]/databases/
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        // Android 5.0+ changes
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Both settings exist from API 21 on, hence the version guard. The WebView then allows
            // some insecure content on secure pages and accepts third-party cookies.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        // also support webkit draw plugins in SDK
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // set the zoom settings
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // zoomEnabled is (0 != 1), which is true. Pinch zoom works, and the on-screen zoom buttons
        // stay hidden.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // handle downloads
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {
                // The download is handed to an app that can view the URL with its MIME type. If
                // none exists, LinkLauncher is tried instead.
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    // fall back to the link launcher
                    LinkLauncher.openUrl(webView.getContext(), url);
                }
            }
        });

        // handle navigation page
        String pageName = "";
        Intent intent = getIntent();
        if (intent != null) {
            pageName = intent.getStringExtra("com.quarirex.quranmp3offline.NAVIGATION_PAGE");
        }
        if (pageName != null && !pageName.equals("")) {
            // navigate to the page
            String full = "file:///android_asset/Html159010" + pageName;
            webView.loadUrl(full);
        } else {
            // restore state or default from options
            if (savedInstanceState != null) {
                // restore state
                webView.restoreState(savedInstanceState);
            } else {
                // load the default content
                String start = getString(R.string.Html159010_webview_content);
                // Default content is used only on a fresh start with no navigation page. Otherwise
                // the saved WebView state is restored.
                webView.loadUrl(start);
            }
        }
    }

    // build the menu
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.webview_options_menu, menu);
        refreshItem = menu.findItem(R.id.refresh);
        // A page can start loading before the menu exists. The pageLoading flag starts the
        // indicator once the refresh item is found.
        if (pageLoading) {
            startRefreshAnimation();
        }
        return super.onCreateOptionsMenu(menu);
    }

    // handle menu actions
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.refresh) {
            if (webView != null) {
                // refresh
                if (currentUrl != null) {
                    // The stored URL is loaded instead of calling reload(). After an error the
                    // WebView shows about:blank, and reload() would only reload that blank page.
                    webView.loadUrl(currentUrl);
                } else {
                    // With no page started yet, there is no stored URL, so the WebView reloads
                    // whatever it holds.
                    webView.reload();
                }
            }
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    // handle delayed ad loading
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
    }

    // handle destroy
    public void onDestroy() {
        super.onDestroy();
    } // end onDestroy

    // load the layout xml when not in dialog mode
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    // extend the webview for page handling
    final class WebPageClient extends WebViewClient {

        // add tracker
        String lastUrl = "";

        // helper method for intent
        private boolean startIntentForUri(Uri uri, String addedIntentFlags) {
            String url = uri.toString();

            // start the activity
            lastUrl = url;
            try {
                final Intent intent = LinkLauncher.buildIntent(uri, addedIntentFlags);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }
            return false;
        }

        // helper method for intent
        private boolean startActionForUri(String action, Uri uri, int errorMsg) {
            String url = uri.toString();

            // start the activity
            lastUrl = url;
            try {
                final Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                if (errorMsg != 0) {
                    Toast.makeText(getApplicationContext(), errorMsg, Toast.LENGTH_SHORT).show();
                }
            }
            return false;
        }

        // handle loading errors
        private void handleLoadError(final WebView view, String failedUrl) {
            // Only a failure of the page being shown counts here. Errors for other URLs, such as
            // images or scripts the page pulls in, do not match currentUrl and are ignored. A null
            // currentUrl means no page has started yet, so nothing is retried.
            if (currentUrl == null || // no current url
                    !currentUrl.equals(failedUrl)) // no the current url
                return; // ignore this load error

            // Loading a blank page replaces the failed page. onPageStarted never records
            // about:blank as currentUrl, so currentUrl still holds the failed address for Retry
            // and for the refresh menu.
            view.loadUrl("about:blank");
            // The dialog is shown only while the activity is resumed and not finishing. An error
            // that arrives while paused still blanks the page but shows no prompt.
            if (resumed && !isFinishing()) {
                android.support.v7.app.AlertDialog.Builder alert = new android.support.v7.app.AlertDialog.Builder(Html159010.this);
                alert.setTitle("No Internet connection");
                alert.setMessage("Please check your connection and try again.");
                alert.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (currentUrl != null) {
                            view.loadUrl(currentUrl);
                        }
                    }
                });
                alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                alert.create().show();
            }
        } // end handleLoadError

        // handle loading errors on newer APIs
        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            error.getErrorCode();
            String failedUrl = request.getUrl().toString();
            handleLoadError(view, failedUrl);
        } // end onReceivedError

        // handle network connection errors
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failedUrl) {
            handleLoadError(view, failedUrl);
        }

        // page started loading
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {

            // track failed loads
            if (!url.equals("about:blank")) {
                // about:blank is skipped so the error page loaded by handleLoadError does not
                // overwrite the URL that Retry and refresh should load again.
                currentUrl = url;
            }

            // start animating refresh indicator
            pageLoading = true;
            startRefreshAnimation();
        } // end onPageStarted

        // page finished loading
        @Override
        public void onPageFinished(WebView view, String url) {

            // stop animating refresh indicator
            pageLoading = false;
            // The flag is cleared first so a menu built after this point does not restart the
            // indicator.
            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (android.view.View) null);
            }

            // sync cookies to data store
            CookieSyncManager.getInstance().sync();

            // clear the history after a blank page
            if (url.equals("about:blank")) {
                // Once the blank page is current, all earlier history is dropped. canGoBack in
                // onKeyDown then turns false, so Back leaves the activity instead of returning to
                // the failed page.
                view.clearHistory();
            }
        } // end onPageFinished

        // handle being asked to load a new url on newer APIs
        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            final Uri uri = request.getUrl();
            return handleUrlOverride(view, uri);
        }

        // page is about to load a resource
        public void onLoadResource(WebView view, String url) {

        } // end onLoadResource

        // handle being asked to load a new url on older APIs
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if ((url == null) || url.equals("")) {
                // keep track of last URL
                lastUrl = url;
                // A null or empty URL is consumed so the WebView loads nothing.
                return true;
            }

            // parse to uri
            final Uri uri = Uri.parse(url);
            return handleUrlOverride(view, uri);
        } // end shouldOverrideUrlLoading

        // the renderer process is gone; release the WebView
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // The WebView cannot be used after its renderer dies, so it is destroyed and the field
            // is nulled. invokeWebViewMethod, the refresh menu, Back and onSaveInstanceState check
            // for null.
            if (webView != null) {
                webView.destroy();
                webView = null;
            }
            // Returning true tells the WebView the loss was handled, so the app process is not
            // ended with the renderer.
            return true;
        }

        // common handler for url overriding
        private boolean handleUrlOverride(WebView view, Uri uri) {

            String scheme = uri.getScheme();
            String url = uri.toString();

            // handle app links
            if (UriHelper.isAppLink(uri)) {
                if (!LinkLauncher.openAppLink(Html159010.this, uri)) {
                    // display an error message
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriHelper.getDisplayText(uri)), Toast.LENGTH_SHORT).show();
                }
                // keep track of last URL
                lastUrl = uri.toString();
                // indicate we consumed the url
                return true;
            }

            // handle DIAL action natively
            if ("tel".equals(scheme)) {
                // start dialer
                startActionForUri(Intent.ACTION_DIAL, UriRewriter.rewrite(UriHelper.toTelUri(uri), 5432), R.string.dialer_not_available);
                // we consumed this action
                return true;
            }

            // handle SMS natively
            if (!externalHandling && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                // start the compose message activity
                startIntentForUri(UriRewriter.rewrite(uri, 5432), scheme);
                // SMS is handled here only while externalHandling is false. That field is never
                // set anywhere else, so it stays false and web links fall through to the WebView.
                return true;
            }

            // handle mail links natively
            if ("mailto".equals(scheme)) {
                // start the compose message activity
                startActionForUri(Intent.ACTION_VIEW, UriRewriter.rewrite(uri, 5418), R.string.no_email_clients_configured);
                // we consumed this action
                return true;
            }

            // handle MAP natively
            if ("geo".equals(scheme)) {
                // start the map activity
                startActionForUri(Intent.ACTION_VIEW, UriRewriter.rewrite(uri, 5418), R.string.no_app_found_to_open_map_location);
                // we consumed this action
                return true;
            }

            // handle market links
            if ("market".equals(scheme)) {
                // start the market activity
                startActionForUri(Intent.ACTION_VIEW, UriRewriter.rewrite(uri, 5432), R.string.no_app_found_to_open_market_link);
                // we consumed this action
                return true;
            }

            // handle youtube
            if ("vnd.youtube".equals(scheme)) {
                // start the youtube activity
                startActionForUri(Intent.ACTION_VIEW, UriRewriter.rewrite(uri, 5383), R.string.no_app_found_to_open_url);
                // we consumed this action
                return true;
            }

            // handle other web url's
            if (externalHandling) {
                Uri externalUri = null;
                try {
                    if (UriHelper.isWebViewLink(uri)) {
                        // let the web view load it
                        lastUrl = url;
                        // Links the WebView should show itself are left to it even when other
                        // links open outside.
                        return false;
                    }

                    // rewrite the uri for external opening
                    externalUri = UriRewriter.rewriteExternal(uri);
                    url = externalUri.toString();

                    // open externally
                    try {
                        LinkLauncher.openUrl(view.getContext(), url);
                    } catch (ActivityNotFoundException e) {
                        // notify the user if app cant be started
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }

                    // keep track of last URL
                    lastUrl = url;
                    // indicate we consumed the url
                    return true;

                } catch (Exception f) {
                    if (UriHelper.isWebViewLink(uri)) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriHelper.formatDisplayText(UriHelper.getDisplayText(uri))), Toast.LENGTH_SHORT).show();
                    } else {
                        // display an error message
                        if (externalUri != null) {
                            // Once the rewritten URI exists, the error shows its display text
                            // rather than the original's.
                            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriHelper.getDisplayText(externalUri)), Toast.LENGTH_SHORT).show();
                            // keep track of last URL
                            lastUrl = url;
                            // indicate we consumed the url
                            return true;
                        } else {
                            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriHelper.getDisplayText(uri)), Toast.LENGTH_SHORT).show();
                        }
                    }
                    // keep track of last URL
                    lastUrl = url;
                    // indicate we consumed the url
                    return true;
                }
            } else if ("file:///android_asset/webkit/".equals(url)) {
                // let internal file requests pass through
                return false;
            } else if ("about:blank".equalsIgnoreCase(url)) {

                // look for a url we can return to for this condition
                Uri previousUri = Uri.parse(lastUrl);
                // Through the about:blank branch, the page goes back to the last URL this client
                // saw. Action schemes are passed through handleUrlOverride again so they relaunch
                // their app. Loading them in the WebView would fail.
                if (previousUri != null) {

                    // check if this is one of our dummy url's
                    String previousScheme = previousUri.getScheme();
                    boolean isActionLink = ("andromo".equals(previousScheme) ||
                            "tel".equals(previousScheme) ||
                            "mailto".equals(previousScheme) ||
                            "geo".equals(previousScheme) ||
                            "market".equals(previousScheme) ||
                            "vnd.youtube".equals(previousScheme) ||
                            "sms".equals(previousScheme) ||
                            "smsto".equals(previousScheme));

                    // navigate back to last URL
                    if (isActionLink) {
                        // Every scheme listed above is one that handleUrlOverride consumes or
                        // fails on before reaching the about:blank branch, so this call does not
                        // come back here.
                        handleUrlOverride(view, previousUri);
                    } else {
                        view.loadUrl(lastUrl);
                    }
                } else {
                    // navigate back to last URL
                    view.loadUrl(lastUrl);
                }

                // indicate we consumed the url
                return true;
            }

            // keep track of last URL
            lastUrl = url;
            return false;
        } // end handleUrlOverride

        // pass resource requests through
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        } // end shouldInterceptRequest

    } // end WebPageClient

    // extend the WebChromeClient for storage and geolocation handling
    final class WebChromeHandler extends WebChromeClient {

        // custom handling for URL database storage issues
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // The quota is set to twice the estimated size: an estimate of 5 MB grants 10 MB. This
            // leaves room before the next quota request.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        // handle geolocation permission request
        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {

            if (!geolocationEnabled) {
                // notify no
                callback.invoke(origin, false, false);
                return;
            }

            // handle location permissions in M
            int fineLocation = android.support.v4.content.ContextCompat.checkSelfPermission(Html159010.this, Manifest.permission.ACCESS_FINE_LOCATION);
            int coarseLocation = android.support.v4.content.ContextCompat.checkSelfPermission(Html159010.this, Manifest.permission.ACCESS_COARSE_LOCATION);
            // Both fine and coarse location must be granted. The third argument false means
            // WebView does not remember the choice, so the page can prompt again later.
            if (fineLocation == PackageManager.PERMISSION_GRANTED &&
                    coarseLocation == PackageManager.PERMISSION_GRANTED) {
                // notify granted
                callback.invoke(origin, true, false);
                return;
            }

            // setup to handle permission request delayed
            pendingCallback = callback;
            // Only one pending request is kept. A newer prompt replaces the earlier one before it
            // is answered. onRequestPermissionsResult, the dialog buttons and cancel all answer
            // this stored pair.
            pendingOrigin = origin;

            if (ActivityCompat.shouldShowRequestPermissionRationale(Html159010.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                    ActivityCompat.shouldShowRequestPermissionRationale(Html159010.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {

                // display explanatory dialog
                String fmt = getString(R.string.location_permission_request);
                final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Request code 1 must match the check in
                                // onRequestPermissionsResult, which is where the pending callback
                                // is answered.
                                ActivityCompat.requestPermissions(Html159010.this, locationPermissions, 1);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                // Declining answers the page at once with a denial, and no system
                                // request is made.
                                pendingCallback.invoke(pendingOrigin, false, false);
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        // Dismissing the dialog counts as a denial, so the page is not left
                        // waiting for an answer.
                        pendingCallback.invoke(pendingOrigin, false, false);
                    }
                };

                // Display the dialog using the Support Library
                android.support.v7.app.AlertDialog.Builder builder;
                android.support.v7.app.AlertDialog dialog;
                builder = new android.support.v7.app.AlertDialog.Builder(Html159010.this);
                builder.setMessage(fmt);
                builder.setPositiveButton(android.R.string.ok, listener);
                builder.setNegativeButton(android.R.string.cancel, listener);
                builder.setOnCancelListener(cancel);
                dialog = builder.create();
                dialog.show();

            } else {
                // With no rationale to show, permission is asked for directly. The answer arrives
                // in onRequestPermissionsResult with code 1.
                ActivityCompat.requestPermissions(Html159010.this, locationPermissions, 1);
            }
        }

    } // end WebChromeClient

    // handle permission request responses
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // handle location permission response
        if (requestCode == 1 && pendingCallback != null && pendingOrigin != null) {
            // check results
            boolean granted = false;
            // An empty result array, as when the request is interrupted, stays a denial. Otherwise
            // every requested permission must be granted.
            if (grantResults.length > 0) {
                granted = true;
                for (int result : grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        granted = false;
                        break;
                    }
                }
            }

            // notify the request
            pendingCallback.invoke(pendingOrigin, granted, false);
            // The pending pair is cleared so a later code-1 result without a prompt goes to super.
            pendingCallback = null;
            pendingOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    // track pause
    private boolean resumed;

    // detect back button presses when not handled by another view
    public void onBackPressed() {
        // allow default handling
        super.onBackPressed();
    } // end onBackPressed

    // handle back button for view history
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    } // end onKeyDown

    // handle start
    @Override
    public void onStart() {
        super.onStart();
    }

    // handle stop
    @Override
    public void onStop() {
        super.onStop();
    }

    // start the refresh animation
    protected final void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
        }
    }

    // handle app resume
    public void onResume() {
        super.onResume();
        // WebView pause and resume are paired with cookie sync start and stop. The resumed flag
        // set after them gates the error dialog.
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }

    // provide activity title for analytics
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Html159010_activity_title);
    }

    // provide content type for analytics
    protected String getActivityTypeForAnalytics() {
        return "HTML Archive";
    }

    // catch paused state
    public void onPause() {
        super.onPause();
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }

    // not a detail activity
    protected boolean isDetailActivity() {
        return false;
    }

    // toolbar is enabled
    protected boolean isToolbarEnabled() {
        return true;
    }

    // allow custom maintenance of window colors
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    // state variables
    int unusedIndex = -1;
    private int savedIndex = -1;
    private boolean externalHandling = false; // open web links outside the web view
    private boolean pageLoading = false;

    // geolocation option
    private boolean geolocationEnabled = (0 != 0);

    // zoom option
    private boolean zoomEnabled = (0 != 1);

    // process state
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (webView != null) {
            webView.saveState(outState);
        }
    }

} // end Html159010
