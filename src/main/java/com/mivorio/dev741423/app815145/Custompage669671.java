/*
 * Shows one page in a WebView and decides where every link tapped in it goes. onCreate configures
 * JavaScript, storage, cookies, zoom and downloads, then loads an asset page named by an intent
 * extra, restores saved history, or loads a default URL from a string resource. UrlHandlingClient
 * sends phone, mail, map, market, video and app links to other apps through intents; other URIs
 * either load in the WebView or are converted and opened elsewhere. Its lastUrl field lets an
 * about:blank navigation replay the previous handoff. ChromeClient turns WebView geolocation
 * prompts into runtime permission requests, parking the callback and origin in fields that
 * onRequestPermissionsResult or the rationale dialog later answer.
 */
package com.mivorio.dev741423.app815145;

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
import android.support.v4.content.ContextCompat;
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
import java.lang.reflect.Method;

public class Custompage669671 extends MivorioActivity {

    /**
     * Both permissions are requested together; the prompt is granted at once only when both are
     * already held, and a request result counts only if every entry is granted.
     */
    private static String[] locationPermissions = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    /**
     * Request code that onRequestPermissionsResult matches to hand the result to the pending
     * geolocation callback; results with any other code go to the superclass.
     */
    private final int LOCATION_PERMISSION_REQUEST = 1;

    /**
     * Assigned in onCreate; onKeyDown and onSaveInstanceState call it without a null check, so
     * they rely on onCreate having run.
     */
    WebView webView;

    /**
     * Null until onCreateOptionsMenu runs, which is why showRefreshing and onPageFinished check it
     * first.
     */
    MenuItem refreshItem;

    /**
     * Static, so every instance of this activity shares one helper for the parent-reachability
     * check.
     */
    private final static MivorioActivity.ParentReachability navHelper = new MivorioActivity.ParentReachability();

    /**
     * -1 marks the theme as not yet resolved; onCreate fills it in only while it still holds that
     * value.
     */
    int themeResId = -1;
    private int savedIndex = -1;
    /**
     * While true, sms and smsto links are not sent out directly, and unlisted schemes skip the
     * about:blank and load-in-place branch and go to the web-view and conversion checks instead.
     */
    private boolean handleUrlsInternally = true;
    /**
     * Set by onPageStarted and cleared by onPageFinished; onCreateOptionsMenu reads it so a menu
     * created mid-load still shows the loading state.
     */
    private boolean pageLoading = false;
    /**
     * While false, onCreate leaves geolocation off in the settings and every prompt is denied at
     * once.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives built-in zoom, zoom support, overview mode and wide viewport together in onCreate.
     */
    private boolean zoomEnabled = true;

    /**
     * Holds a geolocation prompt while a permission request or rationale dialog is open;
     * onRequestPermissionsResult answers it and then clears both fields.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    /**
     * Calls a public no-argument WebView method by name through reflection; a null webView, or a
     * name the running WebView lacks, is skipped silently instead of throwing.
     */
    private void invokeWebViewMethod(String methodName) {
        if(webView == null)
            return;
        try {
            // getMethod with no parameter types finds only a public method taking no arguments,
            // inherited ones included.
            Method method = WebView.class.getMethod(methodName);
            method.invoke(webView);
        } catch (NoSuchMethodException e) {
            // do nothing
        } catch (IllegalAccessException e) {
            // do nothing
        } catch (InvocationTargetException e) {
            // do nothing
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(themeResId == -1)
            themeResId = ThemeResolver.resolve(this);

        setToolbarTitle(R.string.Custompage669671_activity_title);

        // Must run before the CookieSyncManager.getInstance calls in onPause, onResume and
        // onPageFinished, which throw IllegalStateException if no instance was created.
        CookieSyncManager.createInstance(this);

        // get the webview
        webView = (WebView)findViewById(R.id.webView1);

        // ChromeClient answers the geolocation prompts and database quota requests that this page
        // triggers.
        webView.setWebChromeClient(new ChromeClient());
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        // Every navigation now goes through UrlHandlingClient.handleUrl, which decides whether the
        // WebView loads it.
        webView.setWebViewClient(new UrlHandlingClient());
        // enable javascript
        webView.getSettings().setJavaScriptEnabled(true);
        // Lets scripts call window.open without a user gesture.
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);

        // enable database and DOM storage
        webView.getSettings().setDatabaseEnabled(true);
        // Built from the package name, e.g.
        // "/data/data/com.mivorio.dev741423.app815145/databases/".
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        // Mixed-content mode and third-party cookie settings exist only from Lollipop, so older
        // versions skip both calls; compatibility mode lets some insecure subresources load on
        // secure pages.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView,true);
        }

        // PluginState was introduced in Froyo, so the call is guarded by that version.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);

        // setup zoom controls if requested
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // On-screen zoom buttons stay hidden even when built-in zoom is on, so pinch zoom works
        // without them.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Downloads are never saved by the WebView; they are handed to another app as a view
        // intent carrying the URL and the server's MIME type.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                // The type narrows which apps match: a link served as application/pdf only reaches
                // apps that declare that type, and with none the catch below opens the plain URL
                // instead.
                i.setDataAndType(Uri.parse(url), mimetype);

                try {
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    // no app installed to handle the content, open the URL instead
                    IntentHelper.openUrl(webView.getContext(), url);
                }
            }
        });

        // getStringExtra returns null when the extra is absent, so the check below tests for both
        // null and empty.
        String navigationPage = "";

        Intent navIntent = getIntent();
        if(navIntent != null)
            navigationPage = navIntent.getStringExtra("com.mivorio.dev741423.app815145.NAVIGATION_PAGE");

        if(navigationPage != null && !navigationPage.equals(""))
            webView.loadUrl("file:///android_asset/Custompage669671" + navigationPage);
        else
        {
            // restore any saved state
            if(savedInstanceState != null)
                webView.restoreState(savedInstanceState);
            else
                webView.loadUrl(getString(R.string.Custompage669671_webview_content));
        }

        //
        // initialize ads
        //

        findViewById(R.id.contentAdLayout);

        int adType = com.mivorio.dev741423.app815145.AdConfig.Settings.mode;

        // The same ad setup runs again in onDelayedAdLoad for ads that arrive later.
        AdManager.loadAds();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // If a page began loading before the menu existed, pageLoading is already true and the
        // loading state is shown on the new item at once.
        refreshItem = menu.findItem(R.id.refresh);
        if(pageLoading)
            showRefreshing();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void setContentView() {
        // The layout must provide the webView1 and contentAdLayout ids that onCreate looks up.
        setContentView(R.layout.webview_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
      return getString(R.string.Custompage669671_activity_title);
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {return false;}

    @Override
    protected boolean isParentReachable() {
        // Whether the parent is reachable is delegated to the shared helper, with the "material"
        // argument passed as is.
        return navHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from an array resource, not from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        // Repeats the ad setup from onCreate for ads that are enabled after a delay.
        super.onDelayedAdLoad();

        // support adding ads after a delay
        findViewById(R.id.contentAdLayout);

        int adType = com.mivorio.dev741423.app815145.AdConfig.Settings.mode;

        AdManager.loadAds();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key first walks the WebView's own history; the activity handles it only once
        // there is no earlier page.
        if(keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack())
        {
            webView.goBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Refresh reloads the current page, and the resulting onPageStarted shows the loading
        // state; every other item goes to the superclass.
        switch(item.getItemId()) {
            case R.id.refresh:
                if(webView != null)
                    webView.reload();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        // Returning true marks the refresh item as consumed.
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pauses the WebView and stops cookie syncing while the activity is in the background;
        // onResume undoes both in the same order.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {

        // Handled here only when the code matches and a prompt is still pending; otherwise the
        // superclass gets the result.
        if(requestCode == LOCATION_PERMISSION_REQUEST &&
                geoCallback != null &&
                geoOrigin != null) {

            boolean granted = false;
            // An empty result array, as from an interrupted request, counts as denied; otherwise
            // one denial is enough, so [GRANTED, DENIED] gives false.
            if(grantResults.length > 0) {
                granted = true;
                for (int permissionResult : grantResults) {
                    if (permissionResult != PackageManager.PERMISSION_GRANTED) {
                        granted = false;
                        break;
                    }
                }
            }

            // The false retain flag keeps the WebView from remembering the answer, so the origin
            // is prompted again next time.
            geoCallback.invoke(geoOrigin, granted, false);
            // Cleared so a later result with the same code cannot reach a stale callback.
            geoCallback = null;
            geoOrigin = null;

        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        }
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
        // Saves the back/forward list; onCreate restores it only when no navigation page extra is
        // present.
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

    /**
     * Expands the refresh item's action view as the loading indicator; onPageFinished collapses
     * it.
     */
    protected final void showRefreshing() {
        // show the loading state on the refresh item
        if(refreshItem != null)
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
    }

    /**
     * Decides per navigation whether the WebView loads a URI; lastUrl records the latest URI
     * loaded or handed off, and the about:blank branch reads it back.
     */
    private final class UrlHandlingClient extends WebViewClient {
        String lastUrl = "";

        /**
         * prepare then attempt to launch the passed URI
         *
         * @param originalUri URI to open
         * @param scheme scheme of the URI
         * @return true if the URL has been loaded; otherwise, false
         */
        private boolean startExternalIntent(Uri originalUri, String scheme) {
            // Recorded before launching, so an about:blank that follows can replay this handoff.
            lastUrl = originalUri.toString();

            try {

                // Any exception, whether from building the intent or from finding no matching app,
                // shows the toast and returns false.
                Intent fallbackIntent = IntentHelper.createIntent(originalUri,
                        scheme);

                startActivity(fallbackIntent);

                return true;

            } catch (Exception e) {
                Toast.makeText(getApplicationContext(),
                        R.string.no_app_found_to_open_url,
                        Toast.LENGTH_SHORT).show();
            }

            return false;
        }

        /**
         * attempt to launch the passed URI
         *
         * @param action intent action
         * @param originalUri URI to open
         * @param toastRes message shown on failure, or 0 for none
         * @return true if the URL has been loaded; otherwise, false
         */
        private boolean startActivityWithFallback(String action, Uri originalUri, int toastRes) {
            // Unlike startExternalIntent, the intent is built directly from the action and URI,
            // and a toastRes of 0 suppresses the failure message.
            lastUrl = originalUri.toString();

            try {

                Intent fallbackIntent = new Intent(action, originalUri);

                startActivity(fallbackIntent);

                return true;

            } catch (Exception e) {
                // app doesn't respond to this intent
                if(toastRes != 0)
                    Toast.makeText(getApplicationContext(),
                            toastRes,
                            Toast.LENGTH_SHORT).show();
            }

            return false;
        }

        private boolean handleUrl(WebView view, Uri originalUri) {

            // getScheme can return null; comparing with the literal on the left keeps each scheme
            // check null-safe.
            String scheme = originalUri.getScheme();
            String originalString = originalUri.toString();

            String parsedString = null;
            Uri fallbackUri = null;

            // App links go to the system first and always return true, so the WebView never loads
            // them; failure only shows a toast.
            if(UrlChecks.isAppLink(originalUri)){
                // let the system open this URI
                if(!IntentHelper.openAppLink(Custompage669671.this, originalUri)){
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.failed_to_open_url, UrlChecks.getDisplayUrl(originalUri)),
                            Toast.LENGTH_SHORT).show();
                }
                lastUrl = originalUri.toString();
                return true;
            }

            // ACTION_DIAL opens the dialer with the number filled in but does not place a call;
            // like each listed scheme, this branch returns true whatever the launch result.
            if("tel".equals(scheme)) {
                startActivityWithFallback(Intent.ACTION_DIAL,
                        UriIntents.fromString(UrlChecks.getPhoneNumber(originalUri), 5432), R.string.dialer_not_available);
                return true;
            } else if(!handleUrlsInternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                startExternalIntent(UriIntents.adjust(originalUri, 5432), scheme);
                return true;
            } else if("mailto".equals(scheme)) {
                startActivityWithFallback(Intent.ACTION_VIEW,
                        UriIntents.adjust(originalUri, 5418), R.string.no_email_clients_configured);
                return true;
            } else if("geo".equals(scheme)) {
                startActivityWithFallback(Intent.ACTION_VIEW,
                        UriIntents.adjust(originalUri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            } else if("market".equals(scheme)) {
                startActivityWithFallback(Intent.ACTION_VIEW,
                        UriIntents.adjust(originalUri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            } else if("vnd.youtube".equals(scheme)) {
                startActivityWithFallback(Intent.ACTION_VIEW,
                        UriIntents.adjust(originalUri, 5383), R.string.no_app_found_to_open_url);
                return true;
            } else {
                // any other URI
                if(!handleUrlsInternally){
                    // WebView HTML content is loaded with this special URL
                    if("file:///android_asset/webkit/".equals(originalString)) {
                        return false;
                    } else if("about:blank".equalsIgnoreCase(originalString)) {

                        // True when lastUrl had one of the schemes handed to other apps; after a
                        // mailto handoff, for example, about:blank reopens the mail app instead of
                        // loading the mailto text in the WebView.
                        boolean stealthLoad = false;

                        // if the last URL was one handed to another app,
                        // handle it again; otherwise reload it in the WebView
                        Uri lastUri = Uri.parse(lastUrl);
                        if(lastUri != null) {
                            String lastScheme = lastUri.getScheme();
                            if("mivorio".equals(lastScheme) || "tel".equals(lastScheme)
                                    || "mailto".equals(lastScheme) || "geo".equals(lastScheme)
                                    || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme)
                                    || "sms".equals(lastScheme) || "smsto".equals(lastScheme)) {
                                stealthLoad = true;
                            }
                        }

                        if(stealthLoad) {
                            handleUrl(view, lastUri);
                            return true;
                        } else {
                            view.loadUrl(lastUrl);
                            return true;
                        }
                    } else {
                        lastUrl = originalString;
                        return false;
                    }
                }
            }

            // URIs the WebView can open return false so it loads them; any other URI is converted
            // for an external app, and an exception leaves parsedString null for the checks below.
            try {
                if(UrlChecks.opensInWebView(originalUri)){
                    lastUrl = originalString;
                    return false;
                }
                fallbackUri = UriIntents.toExternalUri(originalUri);
                parsedString = fallbackUri.toString();
            } catch (Exception e1) {
                // we'll handle below
            }

            // A converted URI is opened in another app; a missing handler shows a toast but the
            // link still counts as handled and becomes lastUrl.
            if(parsedString != null){
                try {
                    // attempt to recover a usable URL that hopefully
                    // an existing app can handle
                    try {
                        IntentHelper.openUrl(view.getContext(), parsedString);
                    } catch (ActivityNotFoundException ae) {
                        // user doesn't have an app that handles the link
                        Toast.makeText(getApplicationContext(),
                                R.string.no_app_found_to_open_url,
                                Toast.LENGTH_SHORT).show();
                    }

                    lastUrl = parsedString;
                    return true;
                } catch (Exception e1) {
                    // we'll handle below
                }
            }

            // Reached when conversion failed or opening threw something other than
            // ActivityNotFoundException. The toast names the shortened original for web URIs, the
            // converted URI when one exists, and otherwise the original.
            if(UrlChecks.opensInWebView(originalUri)){
                Toast.makeText(getApplicationContext(),
                        getString(R.string.failed_to_open_url, UrlChecks.shortenForDisplay(UrlChecks.getDisplayUrl(originalUri))),
                        Toast.LENGTH_SHORT).show();
            } else {
                if(fallbackUri != null) {
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.failed_to_open_url, UrlChecks.getDisplayUrl(fallbackUri)),
                            Toast.LENGTH_SHORT).show();
                    lastUrl = parsedString;
                    return true;
                }

                Toast.makeText(getApplicationContext(),
                        getString(R.string.failed_to_open_url, UrlChecks.getDisplayUrl(originalUri)),
                        Toast.LENGTH_SHORT).show();
            }

            // Every path through here returns true, so a failed URI is never loaded by the
            // WebView.
            lastUrl = originalString;
            return true;

        }

        /**
         * Newer platforms call this overload; both overloads route through handleUrl, so links
         * behave the same on every version.
         */
        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public boolean shouldOverrideUrlLoading(WebView view,
                                                WebResourceRequest request) {

            Uri uri = request.getUrl();

            return handleUrl(view, uri);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String urlString) {

            // A null or empty URL is blocked by returning true, and is still stored in lastUrl.
            if(urlString == null || urlString.equals("")) {
                lastUrl = urlString;
                return true;
            }

            Uri uri = Uri.parse(urlString);

            return handleUrl(view, uri);

        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Clears the loading state and indicator, then sync writes cookies from memory to
            // storage so they survive the process ending.
            pageLoading = false;
            if(refreshItem != null)
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);

            CookieSyncManager.getInstance().sync();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // The flag is set before showRefreshing so a menu created later during this load still
            // shows the state.
            pageLoading = true;
            showRefreshing();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode,
                                    String description, String failingUrl) {
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view,
                                                          String url) {
            // Passes every request through unchanged; nothing is intercepted.
            return super.shouldInterceptRequest(view, url);
        }
    }

    /**
     * Answers the WebView's storage quota and geolocation prompts for the page.
     */
    private final class ChromeClient extends WebChromeClient {

        @Override
        public void onExceededDatabaseQuota(String url,
                                            String databaseIdentifier, long currentQuota,
                                            long estimatedSize, long totalUsedQuota,
                                            WebStorage.QuotaUpdater quotaUpdater) {

            // The new quota is twice the estimated size, ignoring currentQuota and totalUsedQuota;
            // an estimate of 5 MB gives 10 MB.
            long defaultSize = estimatedSize * 2;
            // allow bigger
            quotaUpdater.updateQuota(defaultSize);

        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin,
            final GeolocationPermissions.Callback callback) {

            // With geolocation disabled every origin is denied at once, and the answer is not
            // retained.
            if(!geolocationEnabled) {
                callback.invoke(origin, false, false);
                return;
            }

            // When both permissions are already held, the prompt is granted at once and nothing is
            // stored.
            if(ContextCompat.checkSelfPermission(Custompage669671.this,
                    Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(Custompage669671.this,
                            Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                callback.invoke(origin, true, false);
            } else {
                // Stored before asking, because the answer arrives later in
                // onRequestPermissionsResult or in a dialog listener.
                geoCallback = callback;
                geoOrigin = origin;

                // A rationale is shown only when the system reports the user refused before; OK
                // then requests, while Cancel or dismissing denies.
                if(ActivityCompat.shouldShowRequestPermissionRationale(Custompage669671.this,
                        Manifest.permission.ACCESS_FINE_LOCATION) ||
                        ActivityCompat.shouldShowRequestPermissionRationale(Custompage669671.this,
                                Manifest.permission.ACCESS_COARSE_LOCATION)) {

                    // explain why the permission is needed before asking again
                    String message = getString(R.string.location_permission_request);

                    DialogInterface.OnClickListener dialogClickListener =
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (which){
                                        case DialogInterface.BUTTON_POSITIVE:
                                            // The system permission result later arrives in
                                            // onRequestPermissionsResult with this request code.
                                            ActivityCompat.requestPermissions(Custompage669671.this,
                                                    locationPermissions,
                                                    LOCATION_PERMISSION_REQUEST);
                                            break;

                                        case DialogInterface.BUTTON_NEGATIVE:
                                            // Cancel denies the pending prompt using the stored
                                            // callback and origin.
                                            geoCallback.invoke(geoOrigin, false, false);
                                            break;
                                    }
                                }
                            };

                    DialogInterface.OnCancelListener cancelListener =
                            new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    // Dismissing the dialog with back or an outside tap also
                                    // denies the prompt.
                                    geoCallback.invoke(geoOrigin, false, false);
                                }
                            };

                    new android.support.v7.app.AlertDialog.Builder(Custompage669671.this)
                            .setMessage(message)
                            .setPositiveButton(android.R.string.ok, dialogClickListener)
                            .setNegativeButton(android.R.string.cancel, dialogClickListener)
                            .setOnCancelListener(cancelListener)
                            .create()
                            .show();

                } else {
                    // Without a rationale to show, the permissions are requested directly.
                    ActivityCompat.requestPermissions(Custompage669671.this,
                            locationPermissions,
                            LOCATION_PERMISSION_REQUEST);
                }
            }
        }
    }
}
