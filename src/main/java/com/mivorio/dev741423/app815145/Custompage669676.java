/*
 * Shows one web page in a WebView screen and decides, link by link, whether the page loads in
 * place or is handed to another app. onCreate configures the WebView, picks the start page from an
 * intent extra, saved state or a string resource, and installs two inner clients. The chrome
 * client grants storage quota and handles location prompts, sharing geoCallback and geoOrigin with
 * onRequestPermissionsResult so a pending prompt is answered when the permission result arrives.
 * The view client routes URLs through handleUrl and sets the loading flag that drives the refresh
 * item's animation.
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

public class Custompage669676 extends MivorioActivity {
    WebView webView;
    MenuItem refreshItem;
    /**
     * Both location permissions are requested together under request code 1, and
     * onRequestPermissionsResult counts the request as granted only if every entry came back
     * granted.
     */
    private final static String[] locationPermissions = new String[]{ "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION" };
    /**
     * -1 means not yet resolved, and onCreate fills it from ThemeResolver only while it still
     * holds -1.
     */
    int sessionId = -1;
    private static ParentReachability checker;

    static {
        // The static initializer builds the checker once when the class loads, and every instance
        // shares it through isParentReachable.
        checker = new MivorioActivity.ParentReachability();
    }
    private int pendingState = -1;
    /**
     * While true, handleUrl sends URLs that UrlChecks does not keep in the WebView to other apps,
     * and sms and smsto links skip their own branch and take that external route instead.
     */
    private boolean externalLinks = true;
    /**
     * onPageStarted sets this and onPageFinished clears it, so a menu created in the middle of a
     * load can still start the refresh animation.
     */
    private boolean loading = false;
    /**
     * While false, onCreate leaves WebView geolocation off and the chrome client denies every
     * location prompt at once.
     */
    private boolean geolocationEnabled = false;
    /**
     * One switch controls built-in zoom, zoom support, overview mode and wide viewport together.
     */
    private boolean zoomEnabled = true;
    /**
     * Holds a location prompt that is waiting for the user's answer; onRequestPermissionsResult
     * answers it and then clears it along with geoOrigin.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Custompage669676_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Custom Page";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (sessionId == -1) {
            sessionId = ThemeResolver.resolve(this);
        }
        setToolbarTitle(R.string.Custompage669676_activity_title);

        // The sync manager must exist before onResume, onPause and onPageFinished call
        // CookieSyncManager.getInstance().
        CookieSyncManager.createInstance(this);

        webView = (WebView) findViewById(R.id.webView1);

        webView.setWebChromeClient(new PageChromeClient());

        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }

        webView.setWebViewClient(new PageWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Web databases go under the app's private data directory, and the path is built from the
        // package name.
        webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // Mixed-content mode and third-party cookie acceptance are set only on API 21 and later,
        // where these methods exist.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

            android.webkit.CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if (android.os.Build.VERSION.SDK_INT > 7) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Pinch zoom follows zoomEnabled, but the on-screen zoom buttons stay hidden in every
        // case.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        // A download is first offered to any app that can view the URL with its MIME type; if no
        // such app exists, IntentHelper.openUrl gets the URL alone.
        webView.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);

                try {
                    startActivity(i);
                } catch (ActivityNotFoundException exc) {
                    IntentHelper.openUrl(webView.getContext(), url);
                }
            }
        });
        String page = "";

        Intent intent = getIntent();
        if (intent != null) {
            page = intent.getStringExtra("com.mivorio.dev741423.app815145.NAVIGATION_PAGE");
        }
        // A missing extra (null) and an empty extra are treated the same and fall through to the
        // other sources.
        if ((page != null) && (!page.equals("")))
        {
            String url = "file:///android_asset/" + "Custompage669676" + page;
            webView.loadUrl(url);
        } else if (savedInstanceState != null) {
            // History is restored only when no page extra is given, so an explicit page always
            // wins over the saved state.
            webView.restoreState(savedInstanceState);
        }else {
            webView.loadUrl(getString(R.string.Custompage669676_webview_content));
        }

        findViewById(R.id.contentAdLayout);
        int adMode = com.mivorio.dev741423.app815145.AdConfig.Settings.mode;

        // Ads load only after the WebView is set up, and onDelayedAdLoad repeats the same steps
        // later.
        AdManager.loadAds();
    }

    @Override
    public void onDelayedAdLoad() {
        // Runs the base class's delayed-load step first, then the same ad steps as the end of
        // onCreate.
        super.onDelayedAdLoad();
        findViewById(R.id.contentAdLayout);
        int adMode = com.mivorio.dev741423.app815145.AdConfig.Settings.mode;
        AdManager.loadAds();
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView()
    {
        // The layout must supply the webView1 and contentAdLayout ids that onCreate looks up.
        setContentView(R.layout.webview_main);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // The refresh item is kept so page callbacks can expand and collapse it. A load that
        // started before the menu existed found the item null, so the animation is started here
        // instead.
        refreshItem = menu.findItem(R.id.refresh);
        if (loading){
            startRefreshAnimation();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Refresh reloads the current page and consumes the event, and every other item goes to
        // the base class.
        if (item.getItemId() == R.id.refresh){
            if (webView != null) {
                webView.reload();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent)
    {
        // Back first steps through WebView history, and it reaches the base class only when no
        // earlier page is left.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, keyEvent);
    }

    @Override
    public void onSaveInstanceState(Bundle savedState) {
        // The WebView's back/forward list is written into the bundle, and onCreate reads it back
        // when no page extra is given.
        webView.saveState(savedState);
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
    protected void onResume() {
        super.onResume();

        // The WebView is paused and resumed by name, so a WebView class without these methods
        // simply skips the call. Cookie syncing starts here and stops in onPause.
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
    public void onBackPressed() {
        super.onBackPressed();
    }

    // Calls a no-argument WebView method by name, ignoring it where unavailable.
    private void invokeWebViewMethod(String name)
    {
        // The null check covers any call made before onCreate assigns the WebView. Each of the
        // three reflection failures is swallowed, so in those cases the call does nothing.
        if (webView != null) {
            try {
                Method m = WebView.class.getMethod(name);
                m.invoke(webView);
            }
            catch (NoSuchMethodException e) {}
            catch (IllegalAccessException e) {}
            catch (InvocationTargetException e) {}
        }
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared checker whether the parent screen is reachable, passing the fixed key
        // "material".
        return checker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The candidate parent class names come from a string array resource, not from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    private final class PageChromeClient extends WebChromeClient
    {
        private PageChromeClient() {
        }

        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater)
        {
            // The new quota is double the page's estimated size, whatever the current quota is;
            // for example, an estimate of 5 MB grants 10 MB.
            long newQuota = estimatedSize * 2;
            quotaUpdater.updateQuota(newQuota);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (!geolocationEnabled){
                // The last argument is false, so the WebView does not remember the answer and will
                // ask again on the next request.
                callback.invoke(origin, false, false);
                return;
            }
            if (ContextCompat.checkSelfPermission(Custompage669676.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
             && ContextCompat.checkSelfPermission(Custompage669676.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED){
                // When both permissions are already held, the origin is allowed right away without
                // a prompt, and the answer is not retained.
                callback.invoke(origin, true, false);
                return;
            }
            // The prompt is stored before any request or dialog so a later answer can reach it. A
            // newer prompt replaces one that is still pending.
            geoCallback = callback;
            geoOrigin = origin;
            // When neither permission needs a rationale, as on a first request, the system request
            // is made directly; otherwise an explanation dialog comes first.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(Custompage669676.this, Manifest.permission.ACCESS_FINE_LOCATION)
                    && !ActivityCompat.shouldShowRequestPermissionRationale(Custompage669676.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                ActivityCompat.requestPermissions(Custompage669676.this, locationPermissions, 1);
                return;
            }

            String message = getString(R.string.location_permission_request);

            DialogInterface.OnClickListener onConfirm = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // OK goes on to the system permission request and Cancel denies the origin.
                    // Dismissing the dialog by back or an outside tap also denies it, through
                    // onCancel.
                    switch (which){
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Custompage669676.this, locationPermissions, 1);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            geoCallback.invoke(geoOrigin, false, false);
                            break;
                    }
                }
            };

            DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    geoCallback.invoke(geoOrigin, false, false);
                }
            };

            new android.support.v7.app.AlertDialog.Builder(Custompage669676.this)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, onConfirm)
                    .setNegativeButton(android.R.string.cancel, onConfirm)
                    .setOnCancelListener(onCancel)
                    .create()
                    .show();
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 1 with a stored prompt is handled here, and every other result goes to
        // the base class.
        if (requestCode == 1 && geoCallback != null && geoOrigin != null) {
            boolean granted = false;
            // An empty result array, as when the request is interrupted, counts as denied, and so
            // does any single denial; for example, [GRANTED, DENIED] gives false.
            if (grantResults.length > 0) {
                granted = true;
                for (int pr : grantResults) {
                    if (pr != PackageManager.PERMISSION_GRANTED) {
                        granted = false;
                        break;
                    }
                }
            }
            geoCallback.invoke(geoOrigin, granted, false);
            // The prompt is cleared so a later result with code 1 cannot answer it a second time.
            geoCallback = null;
            geoOrigin = null;
        }
        else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Expands the refresh item's action view to show progress, and does nothing before the options
     * menu has been created.
     */
    protected final void startRefreshAnimation(){
        if (refreshItem != null){
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    private final class PageWebViewClient extends WebViewClient
    {
        /**
         * The most recent URL the client dealt with. handleUrl uses it to recover when about:blank
         * is loaded.
         */
        String lastUrl = "";

        private PageWebViewClient() {
        }

        private boolean openIntentUrl(Uri uri, String scheme)
        {
            // lastUrl is recorded before the launch. Any exception during the launch shows a toast
            // and returns false, but handleUrl ignores that result.
            lastUrl = uri.toString();
            try {
                Intent intent = IntentHelper.createIntent(uri, scheme);
                startActivity(intent);
                return true;
            } catch (Exception exc) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }
            return false;
        }

        private boolean openIntent(String action, Uri uri, int errorMessage){
            lastUrl = uri.toString();
            try {
                Intent i = new Intent(action, uri);
                startActivity(i);
                return true;
            } catch (Exception e) {
                // A zero message id means the failure is silent.
                if (errorMessage != 0){
                    Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
                }
            }
            return false;
        }

        /**
         * Returns true when the URL is dealt with here and false when the WebView should load it
         * itself. The checks run in order: app links, tel, sms (only while externalLinks is off),
         * mailto, geo, market, vnd.youtube, external routing, then the asset and about:blank
         * cases.
         */
        private boolean handleUrl(WebView view, Uri uri){
            String scheme = uri.getScheme();
            String urlStr = uri.toString();
            // An app link is consumed even when opening it fails, and the user then sees a failure
            // toast.
            if (UrlChecks.isAppLink(uri)) {

                if (!IntentHelper.openAppLink(Custompage669676.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecks.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            }
            if ("tel".equals(scheme)) {
                // A phone link opens the dialer with the number filled in, and it never places the
                // call itself.
                openIntent(Intent.ACTION_DIAL, UriIntents.adjust(UrlChecks.getTelUri(uri), 5432), R.string.dialer_not_available);
                return true;
            }
            // With externalLinks on, "sms:123" skips this branch and is handled by the
            // external-link block below.
            if ((!externalLinks) && (("sms".equals(scheme)) || ("smsto".equals(scheme)))) {
                openIntentUrl(UriIntents.adjust(uri, 5432), scheme);
                return true;
            }
            if ("mailto".equals(scheme)) {
                openIntent(Intent.ACTION_VIEW, UriIntents.adjust(uri, 5418), R.string.no_email_clients_configured);
                return true;
            }
            if ("geo".equals(scheme)) {
                openIntent(Intent.ACTION_VIEW, UriIntents.adjust(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            }
            if ("market".equals(scheme)) {
                openIntent(Intent.ACTION_VIEW, UriIntents.adjust(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            }
            if ("vnd.youtube".equals(scheme)) {
                openIntent(Intent.ACTION_VIEW, UriIntents.adjust(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            }
            // URLs that UrlChecks keeps in the WebView load in place. Other URLs are converted to
            // an external form and passed to openUrl, where a missing handler only shows a toast
            // and any other error is rethrown to the outer catch.
            if (externalLinks) {
                String finalUrl = null;
                Uri finalUri = null;
                try {
                    if (UrlChecks.opensInWebView(uri)) {
                        lastUrl = urlStr;
                        return false;
                    }
                    finalUri = UriIntents.toExternalUri(uri);

                    finalUrl = finalUri.toString();
                    try {
                        IntentHelper.openUrl(view.getContext(), finalUrl);
                    } catch (android.content.ActivityNotFoundException ex) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    } catch (Exception exc) {
                        throw exc;
                    }
                    lastUrl = finalUrl;
                    return true;
                }catch (Exception e){
                    if (UrlChecks.opensInWebView(uri)){
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecks.shortenForDisplay(UrlChecks.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
                        lastUrl = urlStr;
                        return true;
                    }
                    if (finalUri != null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecks.getDisplayUrl(finalUri)), Toast.LENGTH_SHORT).show();
                        lastUrl = finalUrl;
                        return true;
                    }
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecks.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                    lastUrl = urlStr;
                    return true;
                }
            }
            // This and the later checks are reached only while externalLinks is off.
            if ("file:///android_asset/webkit/".equals(urlStr)) {
                return false;
            }
            // about:blank triggers a replay. If the last URL used one of the listed schemes it is
            // dispatched again, and otherwise it is reloaded in the WebView; for example, mailto:x
            // followed by about:blank reruns the mail handler.
            if ("about:blank".equalsIgnoreCase(urlStr)) {
                Uri lastUri = Uri.parse(lastUrl);
                if (lastUri != null) {
                    String lastScheme = lastUri.getScheme();
                    if (("mivorio".equals(lastScheme))
                            || ("tel".equals(lastScheme))
                            || ("mailto".equals(lastScheme))
                            || ("geo".equals(lastScheme))
                            || ("market".equals(lastScheme))
                            || ("vnd.youtube".equals(lastScheme))
                            || ("sms".equals(lastScheme))
                            || ("smsto".equals(lastScheme))) {
                        handleUrl(view, lastUri);
                        return true;
                    }
                }
                view.loadUrl(lastUrl);
                return true;
            }

            // Any remaining URL loads in the WebView and becomes the new lastUrl.
            lastUrl = urlStr;
            return false;
        }

        public final void onLoadResource(WebView webView, String url){

        }

        public final void onPageFinished(WebView webView, String url)
        {
            // When a page finishes, the refresh animation stops and cookies are flushed to
            // storage.
            loading = false;
            if (refreshItem != null){
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }
            CookieSyncManager.getInstance().sync();
        }

        public final void onPageStarted(WebView webView, String url, Bitmap favicon)
        {
            // The loading flag lets onCreateOptionsMenu restart the animation if the menu is
            // rebuilt during the load.
            loading = true;
            startRefreshAnimation();
        }

        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

        }

        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @SuppressWarnings("deprecation")
        public final boolean shouldOverrideUrlLoading(WebView view, String urlStr)
        {
            // A null or empty URL is blocked from loading, and it is still stored as lastUrl.
            if ((urlStr == null) || (urlStr.equals(""))) {
                lastUrl = urlStr;
                return true;
            }
            Uri uri = Uri.parse(urlStr);
            return handleUrl(view, uri);
        }

        /**
         * On API 24 and later the WebView calls this overload instead, and it passes the request's
         * URL to the same handleUrl logic.
         */
        @TargetApi(Build.VERSION_CODES.N)
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
        {
            Uri uri = request.getUrl();
            return handleUrl(view, uri);
        }
    }
}
