/*
 * Shows one web page in a WebView inside a toolbar activity. onCreate sets up JavaScript, storage,
 * zoom and download handling, then loads a bundled asset page named by a start-intent extra, the
 * saved history, or a URL from a string resource. The WebClient inner class checks each navigation
 * and sends app links and tel, sms, mailto, geo, market and vnd.youtube links out as intents. The
 * loading flag and refreshItem are shared by the page callbacks and the options menu to drive a
 * refresh indicator. ChromeClient stores a pending geolocation prompt in geoCallback and
 * geoOrigin, and onRequestPermissionsResult answers it and then clears both fields.
 */
package com.mivorio.dev741423.app815145;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Activity that hosts the web page and reports itself to analytics as a custom page. It also
 * answers the base activity's questions about the toolbar, window colour, detail mode and whether
 * the parent screen can be reached.
 */
public class Custompage669285 extends MivorioActivity {
    WebView webView;
    MenuItem refreshItem;
    /**
     * -1 is a sentinel meaning no theme has been resolved yet; onCreate resolves the theme only
     * while the value is still -1.
     */
    int themeId = -1;
    /**
     * Static, so every instance of this screen shares one checker; isParentReachable queries it
     * with the "material" key.
     */
    private static MivorioActivity.ParentReachability parentReachability = new MivorioActivity.ParentReachability();

    /**
     * When true, handleUrl skips the sms/smsto branch, so those links reach the external-opening
     * branch instead. There any link that UrlChecks.opensInWebView does not accept is opened
     * outside the app.
     */
    private boolean openExternally = true;
    /**
     * While false, onCreate leaves WebView geolocation off and every geolocation prompt that
     * reaches ChromeClient is denied at once.
     */
    private boolean geolocationEnabled = false;
    /**
     * One switch for built-in zoom, support zoom, overview mode and wide viewport, which onCreate
     * all set to this value.
     */
    private boolean zoomEnabled = true;

    @Override
    protected String getActivityTypeForAnalytics() {
        // Fixed category label sent to analytics; the title comes from the string resource below.
        return "Custom Page";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Custompage669285_activity_title);
    }

    /**
     * Request code that onRequestPermissionsResult matches to recognise the location request that
     * ChromeClient started.
     */
    private static final int REQUEST_CODE_LOCATION = 1;
    private static String[] locationPermissions = new String[]{
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };
    /**
     * Set by ChromeClient only when a permission request or a rationale dialog is needed, and
     * cleared in onRequestPermissionsResult. Together with geoOrigin it lets the asynchronous
     * permission result answer the page that asked.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    /**
     * Does nothing until onCreateOptionsMenu has stored refreshItem. If a page started loading
     * before then, onCreateOptionsMenu calls this again because loading is still true.
     */
    protected final void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    /**
     * Invokes the named method on the supplied web view, using reflection.
     *
     * @param methodName Name of the method to invoke on the supplied web view.
     */
    private void invokeWebViewMethod(final String methodName) {
        // With no WebView yet, the lifecycle call is skipped silently.
        if (webView == null) {
            return;
        }
        try {
            // getMethod with no parameter types finds only the public no-argument overload, so
            // "onPause" resolves to WebView.onPause(). Every reflection failure is swallowed, so
            // onPause and onResume never throw from here.
            Method method = WebView.class.getMethod(methodName);
            method.invoke(webView);
        } catch (NoSuchMethodException e) {
            // Ignored: the method is not available on this WebView.
        } catch (IllegalAccessException e) {
            // Ignored.
        } catch (InvocationTargetException e) {
            // Ignored.
        }
    }

    //==============================================================================================
    // Default Android callbacks
    //==============================================================================================
    @SuppressLint("SetJavaScriptEnabled")
    @SuppressWarnings({"deprecation", "TypeMayBeWeakened"})
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Resolved before the WebView is set up; a value already set is kept.
        if (themeId == -1) {
            themeId = ThemeResolver.resolve(this);
        }
        setToolbarTitle(R.string.Custompage669285_activity_title);

        // Enable cookies.
        CookieSyncManager.createInstance(this);

        // The view must exist in the webview_main layout that setContentView() inflates, because
        // the next lines use it without a null check.
        webView = (WebView) findViewById(R.id.webView1);
        WebChromeClient webChromeClient = new ChromeClient();
        webView.setWebChromeClient(webChromeClient);

        // Only with this setting on can pages trigger
        // ChromeClient.onGeolocationPermissionsShowPrompt.
        if (geolocationEnabled) {
            // Enable geolocation
            webView.getSettings().setGeolocationEnabled(true);
        }

        WebViewClient webViewClient = new WebClient();
        webView.setWebViewClient(webViewClient);

        //JavaScript
        webView.getSettings().setJavaScriptEnabled(true);
        // Lets scripts open windows without a user gesture.
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        webView.getSettings().setLightTouchEnabled(true);

        //Database storage
        webView.getSettings().setDatabaseEnabled(true);
        // The database path is built from the package name; for example, package "a.b" gives
        // "/data/data/a.b/databases/".
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");

        //DOM Storage
        webView.getSettings().setDomStorageEnabled(true);

        // If https and http resources are mixed, the mixed resources will not render.
        // So we enable mixed mode so both will render
        if (android.os.Build.VERSION.SDK_INT >= 21) {
            // MIXED_CONTENT_COMPATIBILITY_MODE and setAcceptThirdPartyCookies need API 21, so they
            // are set only from API 21 on.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            // And third party cookies are enabled
            android.webkit.CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        if (android.os.Build.VERSION.SDK_INT > 7) {
            // Plugins are switched on only above API 7.
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        //Zoom Controls
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Hides the on-screen zoom buttons while keeping pinch zoom wherever built-in zoom is
        // enabled.
        webView.getSettings().setDisplayZoomControls(false);

        //Old Zoom Capability
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Downloads are never saved by the WebView itself; each one goes out as an ACTION_VIEW
        // intent with the URL and MIME type.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {

                //intent to open browser for the download
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    // If no activity accepts that URL and MIME type pair, IntentHelper.openUrl
                    // gets a second try with the bare URL.
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // Fall back to opening the URL directly
                    IntentHelper.openUrl(webView.getContext(), url);
                }
            }
        });

        // Start page order: a non-empty navigation extra wins even over saved state, then restored
        // history, then the resource URL.
        String navPageName = "";
        Intent startIntent = getIntent();
        if (startIntent != null) {
            // getStringExtra returns null when the extra is missing, which is why the next check
            // tests for null before testing for empty.
            navPageName = startIntent.getStringExtra("com.mivorio.dev741423.app815145.NAVIGATION_PAGE");
        }

        if ((navPageName != null) && (!navPageName.equals(""))) {
            webView.loadUrl("file:///android_asset/Custompage669285" + navPageName);
        } else {
            if (savedInstanceState != null) {
                webView.restoreState(savedInstanceState);
            } else {
                //Load Page from String Resources
                webView.loadUrl(getString(R.string.Custompage669285_webview_content));
            }
        }

        // The same ad-loading steps run again in onDelayedAdLoad.
        findViewById(R.id.contentAdLayout);
        int adType = AdConfig.Settings.mode;
        AdManager.loadAds();
    }

    @Override
    public void onDelayedAdLoad() {
        // Repeats the ad loading from the end of onCreate when the base activity asks for a
        // delayed load.
        super.onDelayedAdLoad();
        findViewById(R.id.contentAdLayout);
        int adType = AdConfig.Settings.mode;
        AdManager.loadAds();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pause the WebView.
        invokeWebViewMethod("onPause");
        // Cookie syncing stops while paused and restarts in onResume; onPageFinished forces a sync
        // after each page load.
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resume the WebView.
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    @SuppressLint("NewApi")
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the WebView's back/forward history in the bundle; onCreate restores it only when
        // no navigation extra was supplied.
        webView.saveState(outState);
    }

    @Override
    public boolean onKeyDown(int keyCode, @NonNull KeyEvent event) {
        //go back on back button
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            // The back key steps through page history first; only when there is no history left
            // does the base activity handle the key.
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.webview_options_menu, menu);
        // Captured here because page callbacks can fire before the menu exists; the loading check
        // then starts the indicator late.
        refreshItem = menu.findItem(R.id.refresh);
        if (loading) {
            startRefreshAnimation();
        }
        return super.onCreateOptionsMenu(menu);

    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int itemId = item.getItemId();
        // Returns true even when there is no WebView, so the refresh event is consumed either way.
        if (itemId == R.id.refresh) {
            if (webView != null) {
                webView.reload();
            }
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Set true in onPageStarted and false in onPageFinished; onCreateOptionsMenu reads it.
     */
    private boolean loading = false;

    private final class WebClient extends WebViewClient {
        /**
         * Last URL that was handled, loaded or sent out. When an about:blank navigation arrives,
         * handleUrl uses it to replay that step.
         */
        String lastUrl = "";

        /**
         * Send off an intent for the specified URL.
         *
         * @param action  Intent action to use.
         * @param uri     Uri to pass to the intent.
         * @param warning String resource of the warning to display in case something goes wrong, or 0 for none.
         * @return Returns true if the URL was successfully sent via intent, else false.
         */
        private boolean launchIntentWithError(final String action, final Uri uri, final int warning) {
            Intent telIntent;
            boolean rc;
            // Recorded before the launch, so a later about:blank replays this link even if the
            // launch failed.
            lastUrl = uri.toString();
            try {
                telIntent = new Intent(action, uri);
                startActivity(telIntent);
                rc = true;
            } catch (Exception e) {
                // A warning of 0 suppresses the toast. On failure the method returns false, yet
                // each handleUrl branch that calls it still returns true.
                if (warning != 0) {
                    Toast.makeText(getApplicationContext(), warning, Toast.LENGTH_SHORT).show();
                }
                rc = false;
            }
            return rc;
        }

        private boolean launchIntentForUri(Uri uri, String originalScheme) {
            lastUrl = uri.toString();
            try {
                // The original scheme lets IntentHelper build the intent for the sms/smsto case;
                // any launch failure shows the generic no-app toast.
                Intent intent = IntentHelper.createIntent(uri, originalScheme);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }
            return false;
        }

        /**
         * Returns true when the WebView must not load the URL itself (it was sent elsewhere or
         * dropped) and false to let the WebView load it. App links are checked first, then the
         * fixed schemes, then the external policy, then in-WebView handling.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            String originalScheme = uri.getScheme();
            String originalUrl = uri.toString();

            // The following urls will always open the android browser activity.
            if (UrlChecks.isAppLink(uri)) {
                // App links are always consumed; a failed open only shows a toast naming the
                // display form of the URL.
                if (!IntentHelper.openAppLink(Custompage669285.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecks.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            }

            if ("tel".equals(originalScheme)) {
                // ACTION_DIAL opens the dialer with the number filled in rather than placing the
                // call.
                launchIntentWithError(Intent.ACTION_DIAL,
                        UriIntents.adjust(UrlChecks.getTelUri(uri), 5432),
                        R.string.dialer_not_available);
                return true;
            } else if (!openExternally && ("sms".equals(originalScheme) || ("smsto".equals(originalScheme)))) {
                // Reached only when openExternally is false.
                launchIntentForUri(UriIntents.adjust(uri, 5432), originalScheme);
                return true;
            } else if ("mailto".equals(originalScheme)) {
                launchIntentWithError(Intent.ACTION_VIEW,
                        UriIntents.adjust(uri, 5418),
                        R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(originalScheme)) {
                launchIntentWithError(Intent.ACTION_VIEW,
                        UriIntents.adjust(uri, 5418),
                        R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(originalScheme)) {
                launchIntentWithError(Intent.ACTION_VIEW,
                        UriIntents.adjust(uri, 5432),
                        R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(originalScheme)) {
                launchIntentWithError(Intent.ACTION_VIEW,
                        UriIntents.adjust(uri, 5383),
                        R.string.no_app_found_to_open_url);
                return true;
            } else if (openExternally) {
                Uri externalUri = null;
                String url = null;
                try {
                    if (UrlChecks.opensInWebView(uri)) {
                        lastUrl = originalUrl;
                        return false;
                    }
                    externalUri = UriIntents.toExternalUri(uri);
                    url = externalUri.toString();
                    try {
                        // A missing handler only shows a toast; the link is still consumed and
                        // recorded.
                        IntentHelper.openUrl(view.getContext(), url);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = url;
                    return true;
                } catch (Exception e) {
                    // Report the failure below.
                }
                // Reached only if something in the try block above threw. The toast then shows the
                // shortened original URL for in-WebView links, otherwise the converted URL if
                // conversion succeeded, or else the original URL.
                if (UrlChecks.opensInWebView(uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecks.shortenForDisplay(UrlChecks.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
                } else {
                    // externalUri is non-null only when the conversion succeeded and the failure
                    // came later, so the converted address is shown and recorded.
                    if (externalUri != null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecks.getDisplayUrl(externalUri)), Toast.LENGTH_SHORT).show();
                        lastUrl = url;
                        return true;
                    }
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecks.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                }

                lastUrl = originalUrl;
                return true;
            } else if ("file:///android_asset/webkit/".equals(originalUrl)) {
                return false;
            } else {
                // An about:blank navigation replays lastUrl: a link whose scheme is in the list
                // below is routed through handleUrl again, and any other is reloaded in the
                // WebView. For example, after "geo:0,0" launched a map, a following about:blank
                // launches it again.
                if ("about:blank".equalsIgnoreCase(originalUrl)) {
                    Uri last = Uri.parse(lastUrl);
                    boolean knownScheme = false;
                    if (last != null) {
                        String lastScheme = last.getScheme();
                        knownScheme = "mivorio".equals(lastScheme)
                                || "tel".equals(lastScheme)
                                || "mailto".equals(lastScheme)
                                || "geo".equals(lastScheme)
                                || "market".equals(lastScheme)
                                || "vnd.youtube".equals(lastScheme)
                                || "sms".equals(lastScheme)
                                || "smsto".equals(lastScheme)
                        ;
                    }
                    if (knownScheme) {
                        handleUrl(view, last);
                        return true;
                    } else {
                        view.loadUrl(lastUrl);
                        return true;
                    }
                }
                // Ordinary links are recorded and left for the WebView to load.
                lastUrl = originalUrl;
                return false;
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(@NonNull WebView view, String url) {
            // This API is deprecated in API 24, but we still require it to handle older versions of android.
            if ((url == null) || (url.equals(""))) {
                // A null or empty URL is consumed and stored as the last URL, so nothing loads.
                lastUrl = url;
                return true;
            } else {
                // Older path: the string is parsed here, while the API 24 overload passes the
                // request's Uri straight through; both share handleUrl.
                return handleUrl(view, Uri.parse(url));
            }
        }

        @Override
        @TargetApi(24)
        public boolean shouldOverrideUrlLoading(@NonNull WebView view, @NonNull WebResourceRequest request) {
            return handleUrl(view, request.getUrl());
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            // Pass-through; requests are not intercepted.
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // The flag is set before the animation so that a menu created mid-load still shows the
            // indicator.
            loading = true;
            //Show the Refresh Indicator
            startRefreshAnimation();
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Errors are left to the WebView's default handling.
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Clears the flag, collapses the indicator if the menu exists, and flushes cookies
            // once per finished page.
            loading = false;
            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }
            CookieSyncManager.getInstance().sync();
        }
    }

    private final class ChromeClient extends WebChromeClient {
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants double the page's estimate each time; an estimatedSize of 5 MB yields a 10 MB
            // quota.
            quotaUpdater.updateQuota(2 * estimatedSize);
        }

        @SuppressWarnings("deprecation")
        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // Disabled means an immediate denial. If both permissions are already granted the
            // origin is allowed at once. Otherwise the prompt is stored and either a rationale
            // dialog or the system request follows, and onRequestPermissionsResult answers it.
            if (geolocationEnabled) {

                // Check whether the location permissions have already been granted
                if (ContextCompat.checkSelfPermission(Custompage669285.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                        ContextCompat.checkSelfPermission(Custompage669285.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                    // Stored before any dialog so the dialog listeners and the permission result
                    // can answer the same page.
                    geoCallback = callback;
                    geoOrigin = origin;
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Custompage669285.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                            ActivityCompat.shouldShowRequestPermissionRationale(Custompage669285.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {

                        // NB: The dialog this starts will accept and invoke our geoCallback
                        // based on user input.

                        // Explain why the permission is needed before requesting it
                        String message = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK moves on to the system request; Cancel, like dismissing the
                                // dialog in onCancel, denies the page without asking the system.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Custompage669285.this,
                                                locationPermissions,
                                                REQUEST_CODE_LOCATION);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        geoCallback.invoke(geoOrigin, false, false);
                                        break;
                                }
                            }
                        };
                        DialogInterface.OnCancelListener dialogCancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                geoCallback.invoke(geoOrigin, false, false);
                            }
                        };
                        new AlertDialog.Builder(Custompage669285.this).setMessage(message)
                                .setPositiveButton(android.R.string.ok, dialogClickListener)
                                .setNegativeButton(android.R.string.cancel, dialogClickListener)
                                .setOnCancelListener(dialogCancelListener)
                                .create().show();
                    } else {
                        // No rationale needed, so request the permissions directly.
                        ActivityCompat.requestPermissions(Custompage669285.this,
                                locationPermissions,
                                REQUEST_CODE_LOCATION);

                    }
                } else {
                    // The final false tells the WebView not to retain the decision, so the origin
                    // is asked again on a later prompt.
                    callback.invoke(origin, true, false);
                }
            } else {
                callback.invoke(origin, false, false);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // Results for other request codes, or with no pending prompt, go to the base activity
        // unchanged.
        if (requestCode != REQUEST_CODE_LOCATION || geoCallback == null || geoOrigin == null) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        // If the permission was granted to our fine or coarse location details then inform
        // the web page. We always reset any state so we don't get stuck waiting for a bad
        // callback response.
        boolean locationPermitted = false;
        // Every entry must be granted: [GRANTED, DENIED] gives false, and an empty array, as
        // returned by a cancelled request, also counts as denied.
        if (grantResults.length > 0) {
            locationPermitted = true;
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    locationPermitted = false;
                    break;
                }
            }
        }
        geoCallback.invoke(geoOrigin, locationPermitted, false);
        // Cleared after answering, so a repeated result finds no pending prompt and falls through
        // to super.
        geoOrigin = null;
        geoCallback = null;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        // The screen leaves window colour handling to the base activity's defaults.
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from the activity_000_classes string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the "material" key.
        return parentReachability.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
}
