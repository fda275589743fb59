/*
 * Shows a single page in a WebView. The page is an asset path taken from the launching intent
 * after a path check, else the saved WebView state, else a default URL from resources.
 * CustomWebViewClient.handleUrl routes every navigation: app links and tel, sms, mailto, geo,
 * market and vnd.youtube links go to other apps through intents, and the remaining links either
 * stay in the WebView or go to an external viewer, depending on handleExternalLinks. lastUrl
 * remembers the last routed address so that an about:blank load can replay it.
 * CustomWebChromeClient parks a geolocation callback in pendingGeoCallback and pendingGeoOrigin
 * until the runtime permission result or the rationale dialog answers it. Page start and finish
 * toggle pageLoading and the refresh item's action view, and the pause and resume callbacks pause
 * and resume the WebView and cookie syncing.
 */
package com.mivorio.dev741423.app815145;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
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

import com.mivorio.dev741423.app815145.AdConfig;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Custompage669275 extends MivorioActivity {
    /**
     * Requested together under request code 1, which is the only code onRequestPermissionsResult
     * treats as a geolocation answer.
     */
    private static String[] locationPermissions =
        {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    /**
     * Shared by all instances; isParentReachable asks it about the "material" parent.
     */
    private static MivorioActivity.ParentReachability reachabilityChecker = new MivorioActivity.ParentReachability();

    WebView webView;

    MenuItem refreshItem;
    /**
     * -1 marks the theme as unresolved, so onCreate resolves it at most once per instance.
     */
    int themeResId = -1;
    private int errorCode = -1;
    /**
     * When true, every link not caught by the earlier scheme checks is either kept in the WebView
     * or handed to an external app, and sms/smsto links also take that route instead of the
     * dedicated sms branch.
     */
    private boolean handleExternalLinks = true;
    /**
     * Set on page start and cleared on page finish; onCreateOptionsMenu reads it because the menu
     * can be created after a load has already started.
     */
    private boolean pageLoading = false;
    /**
     * While false, the WebView geolocation setting stays off and every page prompt is answered
     * with a denial.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives built-in zoom, zoom support, overview mode and wide viewport together, while the
     * on-screen zoom buttons stay hidden either way.
     */
    private boolean zoomEnabled = true;

    /**
     * Holds a page's pending geolocation request between the permission request and its result;
     * both fields must be non-null for onRequestPermissionsResult to answer it.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    /**
     * Appends the path to the asset base, parses it, and rejects it if any segment split on / or \
     * is "..". For example, "/../x" yields "/android_asset/Custompage669275/../x", which contains
     * "..", so it returns false. getPath returns the decoded path, so an encoded "%2e%2e" is also
     * seen as "..". A null path counts as outside.
     */
    private static boolean isWithinAssetFolder(String relativePath) {
        String path = Uri.parse("file:///android_asset/Custompage669275" + relativePath).getPath();
        if (path == null) {
            return false;
        }
        for (String segment : path.split("[/\\\\]")) {
            if (segment.equals("..")) {
                return false;
            }
        }
        return true;
    }

    /**
     * Looks up a public no-argument WebView method by name and calls it, so a missing method or
     * any exception it throws is silently ignored and the caller learns nothing. Does nothing
     * before webView is assigned.
     */
    private void invokeWebViewMethod(String methodName) {
        if (webView == null) {
            return;
        }
        try {
            Method method = WebView.class.getMethod(methodName);
            method.invoke(webView);
        } catch(NoSuchMethodException ignored) {
        } catch(IllegalAccessException ignored) {
        } catch(InvocationTargetException ignored) {
        }
    }

    /**
     * Does nothing until onCreateOptionsMenu has stored refreshItem, which is why that method
     * starts the animation itself when a load is already running.
     */
    protected final void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Custompage669275_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Custom Page";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return reachabilityChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only resolves when no theme has been set yet.
        if (themeResId == -1) {
            themeResId = ThemeResolver.resolve(this);
        }

        setToolbarTitle(R.string.Custompage669275_activity_title);

        // Must run before the CookieSyncManager.getInstance calls in onPause, onResume and
        // onPageFinished, which need an existing instance.
        CookieSyncManager.createInstance(this);

        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new CustomWebChromeClient());
        // The chrome client checks the same flag, so a prompt is denied even though the setting is
        // simply left at its default.
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new CustomWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // The database directory is built from the package name under the app's data folder.
        webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // Mixed-content mode and third-party cookies exist only from Lollipop onward.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        // Offers each download to any app that views its URL and MIME type; if none is installed,
        // it falls back to opening the plain URL through IntentHelper.
        webView.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException x) {
                    IntentHelper.openUrl(webView.getContext(), url);
                }
            }
        });

        // A missing extra leaves urlIn null, and the null check below treats that the same as an
        // empty string.
        String urlIn = "";
        Intent intent = this.getIntent();
        if (intent != null) {
            urlIn = intent.getStringExtra("com.mivorio.dev741423.app815145.NAVIGATION_PAGE");
        }
        // A path that fails the asset check is blanked, so it falls back to saved state or the
        // default page rather than being loaded.
        if ((urlIn != null) && !isWithinAssetFolder(urlIn)) {
            urlIn = "";
        }
        // A valid intent path wins over saved state, so on recreation with the same intent the
        // page reloads from the asset instead of restoring history.
        if ((urlIn == null) || urlIn.equals("")) {
            if (savedInstanceState != null) {
                webView.restoreState(savedInstanceState);
            } else {
                // Only a fresh start with no usable path loads the default URL from resources.
                String url = getString(R.string.Custompage669275_webview_content);
                webView.loadUrl(url);
            }
        } else {
            String url = "file:///android_asset/Custompage669275" + urlIn;
            webView.loadUrl(url);
        }

        //init ads
        findViewById(R.id.contentAdLayout);
        int adNetwork = AdConfig.Settings.mode;
        // The same ad loading is repeated from onDelayedAdLoad.
        AdManager.loadAds();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // success is never changed, so the result is whatever the superclass returns.
        boolean success = true;
        inflater.inflate(R.menu.webview_options_menu, menu);
        // Stored so that startRefreshAnimation and onPageFinished can expand and collapse this
        // item later.
        refreshItem = menu.findItem(R.id.refresh);
        if (pageLoading) {
            startRefreshAnimation();
        }
        return success && super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        findViewById(R.id.contentAdLayout);
        int adNetwork = AdConfig.Settings.mode;
        AdManager.loadAds();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first steps through the WebView history; only on the first page does it fall
        // through to the superclass and leave the activity.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean success = false;

        // Refresh reloads the page and consumes the event. Home and every other item are passed to
        // the superclass.
        switch (item.getItemId()) {
            case R.id.refresh:
                if (webView != null) {
                    webView.reload();
                }
                success = true;
                break;
            case android.R.id.home:
                return super.onOptionsItemSelected(item);
        }
        return success || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Pauses the WebView and then stops cookie syncing; onResume mirrors both steps in the
        // same order.
        invokeWebViewMethod("onPause");

        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Results for other request codes, or arriving when no page is waiting, go to the
        // superclass untouched.
        if ((requestCode != 1) || (pendingGeoCallback == null) || (pendingGeoOrigin == null)) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        boolean granted = false;
        // granted ends true only if the array is non-empty and every entry is granted. For
        // example, [GRANTED, DENIED] gives false, and an empty array from an interrupted request
        // also gives false.
        if (grantResults.length > 0) {
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                    break;
                }
                granted = true;
            }
        }
        // Answers the waiting page without telling the WebView to remember it, then clears both
        // fields so a later result is not applied twice.
        pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);
        pendingGeoCallback = null;
        pendingGeoOrigin = null;
    }

    @Override
    protected void onResume() {
        super.onResume();

        invokeWebViewMethod("onResume");

        CookieSyncManager.getInstance().startSync();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the WebView history in the bundle that onCreate restores only when no valid asset
        // path came with the intent.
        webView.saveState(outState);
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
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    private final class CustomWebChromeClient extends WebChromeClient {
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            long newQuota = estimatedSize * 2;
            quotaUpdater.updateQuota(newQuota);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                if ((ContextCompat.checkSelfPermission(Custompage669275.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) &&
                        (ContextCompat.checkSelfPermission(Custompage669275.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
                    callback.invoke(origin, true, false);
                    return;
                }
                pendingGeoCallback = callback;
                pendingGeoOrigin = origin;
                if (!ActivityCompat.shouldShowRequestPermissionRationale(Custompage669275.this, Manifest.permission.ACCESS_FINE_LOCATION) &&
                        !ActivityCompat.shouldShowRequestPermissionRationale(Custompage669275.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    ActivityCompat.requestPermissions(Custompage669275.this, locationPermissions, 1);
                    return;
                }
                String message = getString(R.string.location_permission_request);
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Custompage669275.this, locationPermissions, 1);
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                    }
                };
                AlertDialog.Builder builder =
                        new AlertDialog.Builder(Custompage669275.this)
                                .setMessage(message)
                                .setPositiveButton(android.R.string.ok, clickListener)
                                .setNegativeButton(android.R.string.cancel, clickListener)
                                .setOnCancelListener(cancelListener);
                builder.create().show();
            } else {
                callback.invoke(origin, false, false);
            }
        }
    }

    /**
     * Routes every URL through handleUrl from both shouldOverrideUrlLoading overloads and drives
     * the loading indicator.
     */
    private final class CustomWebViewClient extends WebViewClient {
        /**
         * Starts empty. It is updated before intents are launched and also for pages the WebView
         * keeps, so the about:blank branch can replay the most recent target.
         */
        String lastUrl = "";

        /**
         * Returns true when the WebView must not load the URL itself and false when it should. The
         * checks run in a fixed order: app links first, then the per-scheme intents, then the
         * external-link policy, and only then the asset and about:blank cases.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            boolean success = false;

            String scheme = uri.getScheme();
            String uriText = uri.toString();

            // App links are consumed even when opening them fails; the user sees a toast with the
            // display form of the URL.
            if (UrlChecks.isAppLink(uri)) {
                if (!IntentHelper.openAppLink(Custompage669275.this, uri)) {
                    Toast.makeText(
                        getApplicationContext(),
                        getString(R.string.failed_to_open_url, UrlChecks.getDisplayUrl(uri)),
                        Toast.LENGTH_SHORT).
                    show();
                }
                lastUrl = uri.toString();
                return true;
            }

            if ("tel".equals(scheme)) {
                String text = UrlChecks.getPhoneNumber(uri);
                launchIntent(Intent.ACTION_DIAL, UriIntents.fromString(text, 5432), R.string.dialer_not_available);
                return true;
            }

            // Reached only when handleExternalLinks is false; otherwise sms links fall through to
            // the external-link block below.
            if (!handleExternalLinks && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                Uri smsUri = UriIntents.adjust(uri, 5432);
                launchUri(smsUri, scheme);
                return true;
            }

            if ("mailto".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, UriIntents.adjust(uri, 5418), R.string.no_email_clients_configured);
                return true;
            }
            if ("geo".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, UriIntents.adjust(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            }
            if ("market".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, UriIntents.adjust(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            }
            if ("vnd.youtube".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, UriIntents.adjust(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            }

            Uri outUri = null;
            String outUriText = null;
            // Every path inside this block returns, so the asset and about:blank checks that
            // follow run only when handleExternalLinks is false. A URL the WebView should show is
            // recorded and left to it. Any other URL is converted and opened externally, and a
            // missing app produces a toast. An exception from the helpers skips to the fallback
            // toasts.
            if (handleExternalLinks) {
                try {
                    if (UrlChecks.opensInWebView(uri)) {
                        lastUrl = uriText;
                        return false;
                    }
                    outUri = UriIntents.toExternalUri(uri);
                    outUriText = outUri.toString();
                    try {
                        IntentHelper.openUrl(view.getContext(), outUriText);
                    } catch (ActivityNotFoundException ex) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = outUriText;
                    return true;
                } catch (Exception ex2) {
                }

                // The link could not be handed over, so report which address failed
                Context context = getApplicationContext();
                // The reported address depends on how far the attempt got. For a WebView-bound
                // URL, a shortened display URL is shown. After a successful conversion, the
                // converted URI is shown and recorded. Otherwise, the original URI is shown.
                if (UrlChecks.opensInWebView(uri)) {
                    Toast.makeText(
                            context,
                            getString(R.string.failed_to_open_url, UrlChecks.shortenForDisplay(UrlChecks.getDisplayUrl(uri))),
                            Toast.LENGTH_SHORT).
                            show();
                } else if (outUri != null) {
                    Toast.makeText(
                            context,
                            getString(R.string.failed_to_open_url, UrlChecks.getDisplayUrl(outUri)),
                            Toast.LENGTH_SHORT).
                            show();
                    lastUrl = outUriText;
                    return true;
                } else {
                    Toast.makeText(
                            context,
                            getString(R.string.failed_to_open_url, UrlChecks.getDisplayUrl(uri)),
                            Toast.LENGTH_SHORT).
                            show();
                }
                lastUrl = uriText;
                return true;
            }

            // The exact internal webkit asset address is always left for the WebView to load.
            if ("file:///android_asset/webkit/".equals(uriText)) {
                return false;
            }
            // Replays the previous target instead of showing a blank page. If lastUrl was
            // "geo:0,0", its scheme is in the list, so handleUrl relaunches the map intent. An
            // http lastUrl is reloaded in the WebView instead, and an empty lastUrl has no scheme
            // and is loaded as is.
            if ("about:blank".equalsIgnoreCase(uriText)) {
                Uri lastUri = Uri.parse(lastUrl);
                if (lastUri != null) {
                    String lastScheme = lastUri.getScheme();
                    success = ("mivorio".equals(lastScheme) || "tel".equals(lastScheme) ||
                            "mailto".equals(lastScheme) || "geo".equals(lastScheme) ||
                            "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) ||
                            "sms".equals(lastScheme) || "smsto".equals(lastScheme));
                }
                if (success) {
                    handleUrl(view, lastUri);
                    return true;
                }
                view.loadUrl(lastUrl);
                return true;
            }

            lastUrl = uriText;
            return false;
        }

        /**
         * Records the URI as lastUrl before trying, so a later about:blank replays this target.
         * Any failure shows the given message unless its id is 0, and the false result is ignored
         * by handleUrl, which still consumes the link.
         */
        private boolean launchIntent(String action, Uri uri, int errorMessageId) {
            lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch (Exception ignored) {
                if (errorMessageId != 0) {
                    Toast.makeText(getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        /**
         * Builds the intent through IntentHelper with the original scheme, records the URI first,
         * and shows a generic toast on any failure.
         */
        private boolean launchUri(Uri uri, String scheme) {
            lastUrl = uri.toString();
            try {
                Intent intent = IntentHelper.createIntent(uri, scheme);
                startActivity(intent);
                return true;
            } catch (Exception ex) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        public void onLoadResource(WebView view, String url) {
        }

        /**
         * Clears the loading flag, collapses the refresh indicator and flushes cookies to storage
         * once the page is done.
         */
        public void onPageFinished(WebView view, String url) {
            pageLoading = false;

            MenuItem menuItem = refreshItem;
            if (menuItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(menuItem);
            }
            CookieSyncManager.getInstance().sync();
        }

        /**
         * Also runs before the menu exists, in which case only pageLoading records the load for
         * onCreateOptionsMenu.
         */
        public void onPageStarted (WebView view, String url, Bitmap favicon) {
            pageLoading = true;
            startRefreshAnimation();
        }

        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }

        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        /**
         * Used from Android N onward; it passes the already parsed request URL to the same routing
         * as the string overload.
         */
        @TargetApi(Build.VERSION_CODES.N)
        public boolean shouldOverrideUrlLoading (WebView view, WebResourceRequest request) {
            Uri uri = request.getUrl();
            return handleUrl(view, uri);
        }

        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean success;
            // A null or empty URL is blocked, and that value is stored as lastUrl.
            if ((url == null) || url.equals("")) {
                lastUrl = url;
                return true;
            }
            Uri uri = Uri.parse(url);
            success = handleUrl(view, uri);
            return success;
        }
    }
}
