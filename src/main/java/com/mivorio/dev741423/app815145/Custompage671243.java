/*
 * Shows one web page in a WebView and sends links it cannot or should not load to other apps.
 * onCreate configures the WebView, attaches both clients and picks what to load: an asset page
 * named by an intent extra, then the saved WebView state, then a URL from resources. PageWebClient
 * decides, scheme by scheme, whether a navigation stays in the WebView or becomes an Intent, and
 * keeps the last handled URL for recovery. ChromeWebClient answers storage quota and geolocation
 * prompts; a pending geolocation callback is held in fields until onRequestPermissionsResult
 * answers it. The refresh menu item's expanded action view marks a page load in progress.
 */
package com.mivorio.dev741423.app815145;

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
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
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

public class Custompage671243 extends MivorioActivity {
    /**
     * Both location permissions are requested together under request code 1, which is the code
     * onRequestPermissionsResult waits for.
     */
    private static String[] locationPermissions = {"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};
    WebView webView;
    /**
     * Static, so every instance of this activity shares one reachability object; isParentReachable
     * queries it with the key "material".
     */
    private static MivorioActivity.ParentReachability parentReachability = new MivorioActivity.ParentReachability();
    /**
     * Stays null until onCreateOptionsMenu runs, so every use of it checks for null first.
     */
    MenuItem refreshItem = null;
    /**
     * -1 means unset; onCreate replaces it with the theme's colorPrimary.
     */
    int toolbarColor = -1;
    private int defaultIndex = -1;
    /**
     * When true, handleUri opens non-WebView links in other apps; when false, sms and smsto links
     * go to sendMessage and other links load in the WebView.
     */
    private boolean openLinksExternally = true;
    /**
     * True from onPageStarted to onPageFinished, so a menu built during a load can still show the
     * refresh animation.
     */
    private boolean isLoading = false;
    /**
     * Gates both the WebView geolocation setting and ChromeWebClient's prompt handling; while
     * false, every geolocation prompt is denied.
     */
    private boolean geolocationEnabled = false;
    private boolean zoomEnabled = true;
    /**
     * Pending geolocation request, with geolocationOrigin, kept while the rationale dialog or
     * system permission request is open; cleared after onRequestPermissionsResult answers it.
     */
    private GeolocationPermissions.Callback geolocationCallback = null;
    private String geolocationOrigin = null;

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentReachability.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Custompage671243_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Custom Page";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Only set when nothing assigned a color before onCreate.
        if (this.toolbarColor == -1) {
            this.toolbarColor = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
        }
        setToolbarTitle(R.string.Custompage671243_activity_title);
        // The sync manager must exist before onResume, onPause and onPageFinished call
        // CookieSyncManager.getInstance().
        CookieSyncManager.createInstance(this);
        this.webView = (WebView) findViewById(R.id.webView1);
        // Both clients are attached before any load starts, so the first page's navigations and
        // prompts already go through them.
        this.webView.setWebChromeClient(new ChromeWebClient());
        if (this.geolocationEnabled) {
            this.webView.getSettings().setGeolocationEnabled(true);
        }
        this.webView.setWebViewClient(new PageWebClient());
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        this.webView.getSettings().setLightTouchEnabled(true);
        this.webView.getSettings().setDatabaseEnabled(true);
        // Web databases are stored under the app's private data directory, named by package.
        this.webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        this.webView.getSettings().setDomStorageEnabled(true);
        if (Build.VERSION.SDK_INT >= 21) {
            // Third-party cookies are accepted only from API 21, where this setting exists.
            this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
        }
        if (Build.VERSION.SDK_INT > 7) {
            this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        // One flag drives all zoom and viewport settings; on-screen zoom buttons stay hidden
        // either way, so zooming is by gesture only.
        this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
        this.webView.getSettings().setDisplayZoomControls(false);
        this.webView.getSettings().setSupportZoom(this.zoomEnabled);
        this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
        this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);
        // A download is offered to another app as ACTION_VIEW with the reported MIME type; if no
        // app accepts that pair, the bare URL goes to IntentHelper.openUrl.
        this.webView.setDownloadListener(new DownloadListener() {
            @Override
            public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                Intent intent = new Intent("android.intent.action.VIEW");
                intent.setDataAndType(Uri.parse(url), mimeType);
                try {
                    Custompage671243.this.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    IntentHelper.openUrl(Custompage671243.this.webView.getContext(), url);
                }
            }
        });
        // Load order is intent extra, then saved state, then the resource URL. A null extra and an
        // empty one both count as absent.
        String page = "";
        Intent intent = getIntent();
        if (intent != null) {
            page = intent.getStringExtra("com.mivorio.dev741423.app815145.NAVIGATION_PAGE");
        }
        if (page != null && !page.equals("")) {
            String pageUrl = "file:///android_asset/Custompage671243" + page;
            this.webView.loadUrl(pageUrl);
        } else if (bundle != null) {
            // Reached only without an extra page, so a page named in the intent takes priority
            // over restored history when the activity is recreated.
            this.webView.restoreState(bundle);
        } else {
            String url = getString(R.string.Custompage671243_webview_content);
            this.webView.loadUrl(url);
        }
        findViewById(R.id.contentAdLayout);
        int adMode = AdConfig.Settings.mode;
        AdManager.loadAds();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Saves the WebView's history into the same bundle that onCreate passes to restoreState.
        this.webView.saveState(bundle);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        findViewById(R.id.contentAdLayout);
        int adMode = AdConfig.Settings.mode;
        AdManager.loadAds();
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
    protected void onResume() {
        super.onResume();
        // The WebView is resumed and paused by method name, so a device without these methods
        // skips the call instead of crashing; cookie syncing starts and stops with it.
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
    }

    @Override
    protected void onPause() {
        super.onPause();
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        // The Back key steps back through WebView history first and reaches the default handling
        // only when there is no history left.
        if (keyCode != KeyEvent.KEYCODE_BACK || !this.webView.canGoBack()) {
            return super.onKeyDown(keyCode, keyEvent);
        }
        this.webView.goBack();
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // If a load began before the menu existed, onPageStarted found refreshItem null, so the
        // animation is started here instead.
        this.refreshItem = menu.findItem(R.id.refresh);
        if (this.isLoading) {
            startRefreshAnimation();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean granted = true;
        // Results for other request codes, or with no pending geolocation request, go to the
        // default handling.
        if (requestCode != 1 || this.geolocationCallback == null || this.geolocationOrigin == null) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        // Location is granted only if every result is PERMISSION_GRANTED. An empty result array,
        // as from an interrupted request, counts as a denial.
        if (grantResults.length > 0) {
            int length = grantResults.length;
            int index = 0;
            while (true) {
                if (index >= length) {
                    break;
                } else if (grantResults[index] != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                    break;
                } else {
                    index++;
                }
            }
        } else {
            granted = false;
        }
        // The third argument false means WebView does not remember this answer for the origin. The
        // fields are cleared afterwards, so a later result cannot answer the same callback twice.
        this.geolocationCallback.invoke(this.geolocationOrigin, granted, false);
        this.geolocationCallback = null;
        this.geolocationOrigin = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.refresh:
                // The menu can be used before the WebView exists, hence the null check.
                if (this.webView != null) {
                    this.webView.reload();
                }
                return true;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }

    // Calls a no-argument WebView method by reflection; ignored when it is not available.
    private void invokeWebViewMethod(String methodName) {
        if (this.webView != null) {
            try {
                // Reflection failures are ignored, and so is any exception thrown by the invoked
                // method itself, since it arrives wrapped in InvocationTargetException.
                WebView.class.getMethod(methodName).invoke(this.webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }

    /**
     * Decides for each navigation whether the WebView loads it (false) or the client handles it
     * (true). lastUrl holds the most recent URL it handled and is used to replace about:blank.
     */
    private final class PageWebClient extends WebViewClient {
        String lastUrl;

        private PageWebClient() {
            this.lastUrl = "";
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView webView, String url) {
            // A null or empty URL is blocked, and lastUrl takes that value.
            if (url != null && !url.equals("")) {
                return handleUri(webView, Uri.parse(url));
            }
            this.lastUrl = url;
            return true;
        }

        /**
         * From API 24 the request overload is called with a parsed Uri; both overloads end in
         * handleUri.
         */
        @TargetApi(24)
        @Override
        public final boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest webResourceRequest) {
            return handleUri(webView, webResourceRequest.getUrl());
        }

        private boolean handleUri(WebView webView, Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();
            if (UrlChecks.isAppLink(uri)) {
                // A failed app link still consumes the navigation; the toast names the URL as
                // UrlChecks displays it.
                if (!IntentHelper.openAppLink(Custompage671243.this, uri)) {
                    Toast.makeText(Custompage671243.this.getApplicationContext(), Custompage671243.this.getString(R.string.failed_to_open_url, UrlChecks.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                }
                this.lastUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                String phoneNumber = UrlChecks.getPhoneNumber(uri);
                // The number is extracted and rebuilt into a tel Uri; ACTION_DIAL opens the dialer
                // with it and does not place the call.
                startIntent("android.intent.action.DIAL", UriIntents.fromString(phoneNumber, 5432), R.string.dialer_not_available);
                return true;
            } else if (!Custompage671243.this.openLinksExternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                sendMessage(UriIntents.adjust(uri, 5432), scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                startIntent("android.intent.action.VIEW", UriIntents.adjust(uri, 5418), R.string.no_email_clients_configured);
                return true;
            } else {
                if ("geo".equals(scheme)) {
                    startIntent("android.intent.action.VIEW", UriIntents.adjust(uri, 5418), R.string.no_app_found_to_open_map_location);
                    return true;
                }
                if ("market".equals(scheme)) {
                    startIntent("android.intent.action.VIEW", UriIntents.adjust(uri, 5432), R.string.no_app_found_to_open_market_link);
                    return true;
                }
                if ("vnd.youtube".equals(scheme)) {
                    startIntent("android.intent.action.VIEW", UriIntents.adjust(uri, 5383), R.string.no_app_found_to_open_url);
                    return true;
                }
                // URLs that UrlChecks.opensInWebView accepts still load in the WebView. All others
                // are converted with toExternalUri and opened outside. An exception in the check
                // or the conversion leaves resolved false and leads to the toast fallback.
                if (Custompage671243.this.openLinksExternally) {
                    String redirectedUrl = null;
                    Uri redirectedUri = null;
                    boolean resolved = false;
                    try {
                        if (UrlChecks.opensInWebView(uri)) {
                            this.lastUrl = url;
                            return false;
                        }
                        redirectedUri = UriIntents.toExternalUri(uri);
                        redirectedUrl = redirectedUri.toString();
                        resolved = true;
                    } catch (Exception e) {
                    }
                    // ActivityNotFoundException shows a toast but still counts as handled, with
                    // lastUrl set to the converted URL; any other exception falls through to the
                    // fallback messages.
                    if (resolved) {
                        try {
                            try {
                                IntentHelper.openUrl(webView.getContext(), redirectedUrl);
                            } catch (ActivityNotFoundException e) {
                                Toast.makeText(Custompage671243.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                            }
                            this.lastUrl = redirectedUrl;
                            return true;
                        } catch (Exception e) {
                        }
                    }
                    // Opening externally failed: tell the user which URL could not be opened.
                    if (UrlChecks.opensInWebView(uri)) {
                        Toast.makeText(Custompage671243.this.getApplicationContext(), Custompage671243.this.getString(R.string.failed_to_open_url, UrlChecks.shortenForDisplay(UrlChecks.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
                    } else if (redirectedUri != null) {
                        Toast.makeText(Custompage671243.this.getApplicationContext(), Custompage671243.this.getString(R.string.failed_to_open_url, UrlChecks.getDisplayUrl(redirectedUri)), Toast.LENGTH_SHORT).show();
                        this.lastUrl = redirectedUrl;
                        return true;
                    } else {
                        Toast.makeText(Custompage671243.this.getApplicationContext(), Custompage671243.this.getString(R.string.failed_to_open_url, UrlChecks.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                    }
                    this.lastUrl = url;
                    return true;
                } else if ("file:///android_asset/webkit/".equals(url)) {
                    return false;
                } else if ("about:blank".equalsIgnoreCase(url)) {
                    // about:blank is not shown; go back to the last URL instead.
                    Uri lastUri = Uri.parse(this.lastUrl);
                    // If lastUrl used a scheme that handleUri sends to an Intent, that Intent is
                    // fired again; any other lastUrl is loaded in the WebView. For example,
                    // lastUrl "tel:123" followed by about:blank reopens the dialer.
                    boolean knownScheme = false;
                    if (lastUri != null) {
                        String lastScheme = lastUri.getScheme();
                        knownScheme = "mivorio".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme);
                    }
                    if (knownScheme) {
                        handleUri(webView, lastUri);
                    } else {
                        webView.loadUrl(this.lastUrl);
                    }
                    return true;
                } else {
                    // Any other URL loads normally in the WebView and is remembered.
                    this.lastUrl = url;
                    return false;
                }
            }
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView webView, String url) {
            return super.shouldInterceptRequest(webView, url);
        }

        @Override
        public final void onLoadResource(WebView webView, String url) {
        }

        @Override
        public final void onPageStarted(WebView webView, String url, Bitmap favicon) {
            // The expanded refresh item is the loading indicator; onPageFinished collapses it
            // again.
            Custompage671243.this.isLoading = true;
            Custompage671243.this.startRefreshAnimation();
        }

        @Override
        public final void onPageFinished(WebView webView, String url) {
            Custompage671243.this.isLoading = false;
            if (Custompage671243.this.refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(Custompage671243.this.refreshItem);
            }
            // Flushes cookies set by the finished page to persistent storage.
            CookieSyncManager.getInstance().sync();
        }

        @Override
        public final void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
        }

        /**
         * lastUrl is set before launching so about:blank recovery can replay this Uri. Any
         * exception shows the toast unless errorMessageId is 0, and returns false; handleUri
         * returns true either way.
         */
        private boolean startIntent(String action, Uri uri, int errorMessageId) {
            this.lastUrl = uri.toString();
            try {
                Custompage671243.this.startActivity(new Intent(action, uri));
                return true;
            } catch (Exception e) {
                if (errorMessageId != 0) {
                    Toast.makeText(Custompage671243.this.getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT).show();
                    return false;
                }
                return false;
            }
        }

        /**
         * Same pattern as startIntent, but IntentHelper builds the Intent from the Uri and scheme,
         * and the failure toast is fixed.
         */
        private boolean sendMessage(Uri uri, String scheme) {
            this.lastUrl = uri.toString();
            try {
                Intent intent = IntentHelper.createIntent(uri, scheme);
                Custompage671243.this.startActivity(intent);
                return true;
            } catch (Exception e) {
                Toast.makeText(Custompage671243.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }
    }

    /**
     * Handles the WebView's browser-level callbacks: database quota and geolocation permission
     * prompts.
     */
    private final class ChromeWebClient extends WebChromeClient {
        private ChromeWebClient() {
        }

        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size; an estimate of 5 MB yields a 10 MB quota.
            quotaUpdater.updateQuota(2 * estimatedDatabaseSize);
        }

        /**
         * With geolocation on, holding both permissions allows the origin at once. Otherwise the
         * callback is stored and the answer comes later from onRequestPermissionsResult or the
         * dialog. With geolocation off, the prompt is denied.
         */
        @Override
        public final void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            if (Custompage671243.this.geolocationEnabled) {
                if (android.support.v4.content.ContextCompat.checkSelfPermission(Custompage671243.this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED && android.support.v4.content.ContextCompat.checkSelfPermission(Custompage671243.this, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                    return;
                }
                Custompage671243.this.geolocationCallback = callback;
                Custompage671243.this.geolocationOrigin = origin;
                // When neither permission calls for a rationale, the system request is shown
                // straight away with no dialog first.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(Custompage671243.this, "android.permission.ACCESS_FINE_LOCATION") && !ActivityCompat.shouldShowRequestPermissionRationale(Custompage671243.this, "android.permission.ACCESS_COARSE_LOCATION")) {
                    ActivityCompat.requestPermissions(Custompage671243.this, Custompage671243.locationPermissions, 1);
                    return;
                }
                String message = Custompage671243.this.getString(R.string.location_permission_request);
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            // The negative button denies location. The positive button goes on to
                            // the system permission request.
                            case DialogInterface.BUTTON_NEGATIVE:
                                Custompage671243.this.geolocationCallback.invoke(Custompage671243.this.geolocationOrigin, false, false);
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Custompage671243.this, Custompage671243.locationPermissions, 1);
                                return;
                            default:
                                return;
                        }
                    }
                };
                // Dismissing the dialog with Back or an outside tap denies location, the same as
                // the negative button.
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Custompage671243.this.geolocationCallback.invoke(Custompage671243.this.geolocationOrigin, false, false);
                    }
                };
                // Both buttons share one listener that branches on which button was pressed.
                new AlertDialog.Builder(Custompage671243.this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
                return;
            }
            callback.invoke(origin, false, false);
        }
    }

    /**
     * Does nothing before the menu exists; onCreateOptionsMenu starts it later by checking
     * isLoading.
     */
    protected final void startRefreshAnimation() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
        }
    }
}
