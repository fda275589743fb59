/*
 * Shows one web page in a WebView with a toolbar, a refresh menu item and ads, and decides for
 * each link whether the WebView loads it or another app opens it. onCreate sets up the WebView and
 * installs ChromeClient, which handles geolocation prompts and database quota, and
 * UrlNavigationClient, which routes navigation. It then loads a page from the launching intent's
 * extra, the saved state or a string resource. UrlNavigationClient keeps lastUrl so that a later
 * about:blank load can replay or reload the last link. A geolocation request is held in
 * pendingGeoCallback and pendingGeoOrigin from the prompt until onRequestPermissionsResult answers
 * it and clears both. pageLoading and refreshItem together keep the refresh item's expanded state
 * right, whether the menu or the page load comes first.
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
import android.support.v4.view.MenuItemCompat;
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

public class Custompage669712 extends MivorioActivity {

  /**
   * A value of -1 means the theme is not yet resolved; onCreate resolves it only while it is still
   * -1.
   */
  int themeStyle = -1;

  private int lastErrorCode = -1;

  /**
   * Chooses between the two final branches of handleUrlOverride: true sends any link the WebView
   * should not load to another app, false lets the WebView load it and turns on the about:blank
   * replay. It also decides whether sms links take their own path.
   */
  private boolean externalSchemesEnabled = true;
  /**
   * Set by onPageStarted and cleared by onPageFinished; onCreateOptionsMenu reads it to show the
   * loading state again when the menu is built during a load.
   */
  private boolean pageLoading = false;

  /**
   * While false, the WebView geolocation setting is never turned on and every prompt is denied at
   * once.
   */
  private boolean geolocationEnabled = false;
  /**
   * One flag drives built-in zoom, zoom support, overview mode and wide viewport together.
   */
  private boolean zoomEnabled = true;

  /**
   * Holds the WebView's geolocation answer until the permission flow ends; a second prompt before
   * then replaces both this and pendingGeoOrigin.
   */
  private GeolocationPermissions.Callback pendingGeoCallback = null;
  private String pendingGeoOrigin = null;
  /**
   * Requested together under request code 1; the result counts as granted only if every entry is
   * granted.
   */
  private static final String[] LOCATION_PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  /**
   * Answers WebView requests for more database storage and for geolocation access.
   */
  private final class ChromeClient extends WebChromeClient {
    @Override
    public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize,
                                        long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
      // Grants twice the estimated size whatever the current quota, e.g. an estimate of 5 MB gives
      // a quota of 10 MB.
      quotaUpdater.updateQuota(estimatedSize * 2);
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(final String origin,
                                                   final GeolocationPermissions.Callback callback) {
      if (geolocationEnabled) {
        // With both permissions already held, the origin is allowed at once; retain is false, so
        // the WebView asks again on its next prompt.
        if (ContextCompat.checkSelfPermission(Custompage669712.this,
            Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
            && ContextCompat.checkSelfPermission(Custompage669712.this,
            Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
          // Permissions already granted
          callback.invoke(origin, true, false);
        } else {
          // Stored before any request so the dialog buttons or onRequestPermissionsResult can
          // answer the WebView later.
          pendingGeoCallback = callback;
          pendingGeoOrigin = origin;
          // When neither permission needs a rationale, the system request is made directly;
          // otherwise a dialog explains it first and only OK leads on to the system request.
          if (!ActivityCompat.shouldShowRequestPermissionRationale(Custompage669712.this,
              Manifest.permission.ACCESS_FINE_LOCATION) && !ActivityCompat.shouldShowRequestPermissionRationale(Custompage669712.this,
              Manifest.permission.ACCESS_COARSE_LOCATION)) {
            ActivityCompat.requestPermissions(Custompage669712.this, LOCATION_PERMISSIONS, 1);
          } else {
            String message = getString(R.string.location_permission_request);
            DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {

              public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                    // Display the actual location permission dialog
                    ActivityCompat.requestPermissions(Custompage669712.this, LOCATION_PERMISSIONS, 1);
                    break;
                  case DialogInterface.BUTTON_NEGATIVE:
                    // Cancel denies the origin without asking the system.
                    pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                    break;

                }
              }
            };

            // Dismissing the dialog by back or by touching outside also denies, so the WebView
            // callback gets an answer on every path.
            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
              }
            };

            new AlertDialog.Builder(Custompage669712.this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
          }
        }
      } else {
        // Feature off: deny without retaining the choice.
        callback.invoke(origin, false, false);
      }
    }
  }

  /**
   * Decides for each navigation whether the WebView loads it, and sends the rest to other apps.
   */
  private final class UrlNavigationClient extends WebViewClient {
    /**
     * Starts empty; each branch of handleUrlOverride that takes a link records it here, and the
     * about:blank branch reads it back.
     */
    String lastUrl = "";

    /**
     * Returns true when the app has dealt with the link and the WebView must not load it, false
     * when the WebView should load it. Checks run in a fixed order: app links, tel, sms, mailto,
     * geo, market, vnd.youtube, then the externalSchemesEnabled branch; so a tel link opens the
     * dialer whatever that flag says.
     */
    private boolean handleUrlOverride(WebView view, Uri uri) {
      String scheme = uri.getScheme();
      String urlString = uri.toString();

      if (UrlChecks.isAppLink(uri)) {
        // A failed app link only shows a toast; the link still counts as handled.
        if (!IntentHelper.openAppLink(Custompage669712.this, uri)) {
          Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecks.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
        }
        lastUrl = uri.toString();
        return true;
      }

      // Handle tel: uris
      if ("tel".equals(scheme)) {
        // ACTION_DIAL opens the dialer with the number filled in but does not place the call.
        startActionForUrl(Intent.ACTION_DIAL, UriIntents.adjust(UrlChecks.getTelUri(uri), 5432), R.string.dialer_not_available);
        return true;
      }

      // Handle sms: and smsto: uris with an intent instead of directly loading this uri into the device
      if (!externalSchemesEnabled && ("sms".equals(scheme) || "smsto".equals(scheme))) {
        startIntentForUri(UriIntents.adjust(uri, 5432), scheme);
        return true;
      }

      // Handle mailto: uris
      if ("mailto".equals(scheme)) {
        startActionForUrl(Intent.ACTION_VIEW, UriIntents.adjust(uri, 5418), R.string.no_email_clients_configured);
        return true;
      }

      // Handle geo: uris
      if ("geo".equals(scheme)) {
        startActionForUrl(Intent.ACTION_VIEW, UriIntents.adjust(uri, 5418), R.string.no_app_found_to_open_map_location);
        return true;
      }

      // Handle market: uris
      if ("market".equals(scheme)) {
        startActionForUrl(Intent.ACTION_VIEW, UriIntents.adjust(uri, 5432), R.string.no_app_found_to_open_market_link);
        return true;
      }

      // Handle vnd.youtube: uris
      if ("vnd.youtube".equals(scheme)) {
        startActionForUrl(Intent.ACTION_VIEW, UriIntents.adjust(uri, 5383), R.string.no_app_found_to_open_url);
        return true;
      }

      // Open links outside the app unless the web view should load them
      if (externalSchemesEnabled) {
        // Declared outside the try so the catch can tell how far the conversion got.
        Uri intentUri = null;
        String intentUrlString = null;
        try {
          // Links the WebView can show are recorded and returned as false so they load in place.
          if (UrlChecks.opensInWebView(uri)) {
            lastUrl = urlString;
            return false;
          }
          intentUri = UriIntents.toExternalUri(uri);
          intentUrlString = intentUri.toString();
          try {
            IntentHelper.openUrl(view.getContext(), intentUrlString);
          } catch (ActivityNotFoundException e) {
            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
          }
          lastUrl = intentUrlString;
          return true;
        }
        catch (Exception e) {
          // Chooses the toast text by how far the work got: the shortened original for WebView
          // links, the converted URI if conversion succeeded, else the original. Every case
          // returns true.
          if (UrlChecks.opensInWebView(uri)) {
            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecks.shortenForDisplay(UrlChecks.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
            lastUrl = urlString;
            return true;
          } else if (intentUri != null) {
            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecks.getDisplayUrl(intentUri)), Toast.LENGTH_SHORT).show();
            lastUrl = intentUrlString;
            return true;
          } else {
            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecks.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
            lastUrl = urlString;
            return true;
          }
        }
      } else {
        // Let the web view load the webkit asset folder itself
        if ("file:///android_asset/webkit/".equals(urlString)) {
          return false;
        }

        // On "about:blank", handle the last url again or reload it
        if ("about:blank".equalsIgnoreCase(urlString)) {
          Uri lastUri = Uri.parse(lastUrl);
          if (lastUri != null) {
            String lastUriScheme = lastUri.getScheme();
            boolean isExternalScheme = ("mivorio".equals(lastUriScheme)
                || "tel".equals(lastUriScheme)
                || "mailto".equals(lastUriScheme)
                || "geo".equals(lastUriScheme)
                || "market".equals(lastUriScheme)
                || "vnd.youtube".equals(lastUriScheme)
                || "sms".equals(lastUriScheme)
                || "smsto".equals(lastUriScheme));
            if (isExternalScheme) {
              handleUrlOverride(view, lastUri);
              return true;
            }
          }
          view.loadUrl(lastUrl);
          return true;
        } else {
          // Any other URL is recorded and left for the WebView to load.
          lastUrl = urlString;
        }

        return false;
      }
    }

    /**
     * Records lastUrl before starting, so it is set even when no app can take the intent. Any
     * exception shows the given message, unless the id is 0, and returns false.
     */
    private boolean startActionForUrl(String action, Uri uri, int resourceIdForError) {
      lastUrl = uri.toString();
      try {
        Intent intent = new Intent(action, uri);
        startActivity(intent);
      } catch (Exception e) {
        if (resourceIdForError != 0) {
          Toast.makeText(getApplicationContext(), resourceIdForError, Toast.LENGTH_SHORT).show();
        }
        return false;
      }
      return true;
    }

    /**
     * Same pattern as startActionForUrl, but the intent comes from IntentHelper.createIntent with
     * the scheme, and failures always show the generic message.
     */
    private boolean startIntentForUri(Uri uri, String scheme) {
      lastUrl = uri.toString();
      try {
        Intent intent = IntentHelper.createIntent(uri, scheme);
        startActivity(intent);
      } catch (Exception e) {
        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
        return false;
      }
      return true;
    }

    /**
     * Used from API 24 on; older releases call the String overload below.
     */
    @TargetApi(Build.VERSION_CODES.N)
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
      // Get url from WebResourceRequest
      Uri uri = request.getUrl();
      return handleUrlOverride(view, uri);
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
      // A null or empty URL is consumed so nothing loads, and lastUrl takes that value.
      if (url == null || url.equals("")) {
        lastUrl = url;
        return true;
      }
      return handleUrlOverride(view, Uri.parse(url));
    }

    @SuppressWarnings("deprecation")
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
      return super.shouldInterceptRequest(view, url);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
      pageLoading = true;
      // Expands the refresh item as a loading indicator; this does nothing until the menu exists.
      updateRefreshIcon();
    }

    @Override
    public void onPageFinished(WebView view, String url) {
      pageLoading = false;
      if (refreshItem != null) {
        MenuItemCompat.collapseActionView(refreshItem);
      }
      // Writes cookies to storage after each finished page.
      CookieSyncManager.getInstance().sync();
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
    }

    @Override
    public void onLoadResource(WebView view, String url) {
    }
  }

  /**
   * Static, so every instance of this activity shares one checker.
   */
  static private MivorioActivity.ParentReachability parentChecker = new MivorioActivity.ParentReachability();

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isParentReachable() {
    return parentChecker.isReachable(this, "material");
  }

  WebView webView;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    if (themeStyle == -1) {
      themeStyle = ThemeResolver.resolve(this);
    }

    setToolbarTitle(R.string.Custompage669712_activity_title);
    // Must run before the clients and lifecycle methods call CookieSyncManager.getInstance, which
    // throws if no instance was created.
    CookieSyncManager.createInstance(this);

    webView = (WebView) findViewById(R.id.webView1);
    // The clients are installed before any load below, so the first navigation already goes
    // through them.
    webView.setWebChromeClient(this.new ChromeClient());

    if (geolocationEnabled) {
      webView.getSettings().setGeolocationEnabled(true);
    }

    webView.setWebViewClient(this.new UrlNavigationClient());

    webView.getSettings().setJavaScriptEnabled(true);
    webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
    webView.getSettings().setLightTouchEnabled(true);

    webView.getSettings().setDatabaseEnabled(true);
    // Database files go under the app's own data folder, built from the package name.
    webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");

    webView.getSettings().setDomStorageEnabled(true);

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      //noinspection NewApi
      WebSettings webSettings = webView.getSettings();

      //Allow mixed content https asset to http asset loading
      webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

      // Allowing third party cookies
      CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
    }

    // Plugin state is set only on releases above ECLAIR_MR1.
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
      webView.getSettings().setPluginState(WebSettings.PluginState.ON);
    }

    // Configure the zoom on the web browser
    webView.getSettings().setBuiltInZoomControls(zoomEnabled);
    // On-screen zoom buttons stay hidden even when zoom is on, so zooming is by gesture only.
    webView.getSettings().setDisplayZoomControls(false);
    webView.getSettings().setSupportZoom(zoomEnabled);
    webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
    webView.getSettings().setUseWideViewPort(zoomEnabled);

    // Enable download support in starting the download action
    webView.setDownloadListener(new DownloadListener() {
      // First tries an app that can view the URL with its MIME type; if none exists, falls back to
      // IntentHelper.openUrl.
      public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(url), mimetype);
        try {
          // Prefer intent-based navigation
          startActivity(intent);
        } catch (ActivityNotFoundException e) {
          // Fallback to our internal mechanism
          IntentHelper.openUrl(webView.getContext(), url);
        }
      }
    });

    String launchedUrlLocal = "";

    Intent startIntent = getIntent();
    if (startIntent != null) {
      // getStringExtra gives null when the extra is absent; the next check covers that.
      launchedUrlLocal = startIntent.getStringExtra("com.mivorio.dev741423.app815145.NAVIGATION_PAGE");
    }
    if (launchedUrlLocal != null && !launchedUrlLocal.equals("")) {
      // Navigate to the page given in the launching intent

      String assetPath = "file:///android_asset/Custompage669712" + launchedUrlLocal;
      webView.loadUrl(assetPath);

    } else {
      // Load the saved state or webview content template if valid
      if (savedInstanceState != null) {
        // Saved state is used only when no extra is given; a fresh start loads the page from the
        // string resource.
        webView.restoreState(savedInstanceState);
      } else {
        webView.loadUrl(getString(R.string.Custompage669712_webview_content));
      }
    }

    findViewById(R.id.contentAdLayout);
    int adProvider = AdConfig.Settings.mode;
    // onDelayedAdLoad repeats these same ad steps.
    AdManager.loadAds();
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    findViewById(R.id.contentAdLayout);
    int adProvider = AdConfig.Settings.mode;
    AdManager.loadAds();
  }

  /**
   * Stores the WebView history so that onCreate can restore it when no launch extra is given.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    // Save the state of the webview
    webView.saveState(outState);
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.webview_main);
  }

  /**
   * Null until onCreateOptionsMenu runs; the page callbacks check it before use.
   */
  MenuItem refreshItem;

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.webview_options_menu, menu);

    refreshItem = menu.findItem(R.id.refresh);
    // If a page started before the menu existed, updateRefreshIcon did nothing then, so it is
    // applied now.
    if (pageLoading) {
      updateRefreshIcon();
    }

    return super.onCreateOptionsMenu(menu);
  }

  protected final void updateRefreshIcon() {
    if (refreshItem != null) {
      MenuItemCompat.expandActionView(refreshItem);
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // The refresh item is consumed even when no WebView exists yet.
    if (item.getItemId() == R.id.refresh) {
      if (webView != null) {
        webView.reload();
      }
      return true;
    }

    return super.onOptionsItemSelected(item);
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Back moves through the WebView history first and leaves the activity only when there is no
    // history.
    if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
      webView.goBack();
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }

  @Override
  protected void onStart() {
    super.onStart();

  }

  /**
   * Calls a no-argument WebView method by reflection, ignoring failures.
   */
  private void invokeWebViewMethod(String name) {
    if (webView != null) {
      Method m = null;
      try {
        // getMethod finds only public methods; any of the three failures is swallowed, so a
        // missing method does nothing.
        m = WebView.class.getMethod(name);
        m.invoke(webView);
      } catch (NoSuchMethodException e) {
      } catch (IllegalAccessException e) {
      } catch (InvocationTargetException e) {
      }
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    invokeWebViewMethod("onResume");
    // Cookie sync runs only while the activity is in the foreground; onPause stops it again.
    CookieSyncManager.getInstance().startSync();
  }

  @Override
  protected void onPause() {
    super.onPause();
    invokeWebViewMethod("onPause");
    CookieSyncManager.getInstance().stopSync();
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
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Custompage669712_activity_title);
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
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // Only request code 1 with a pending callback is handled here; any other result, including
    // code 1 with nothing pending, goes to the superclass.
    if (requestCode == 1 && pendingGeoCallback != null && pendingGeoOrigin != null) {
      // An empty result array, as from an interrupted request, counts as a denial.
      if (grantResults.length > 0) {
        // Granted only if every result is granted
        boolean permissionIsGranted = true;
        for (int i = 0; i < grantResults.length; i++) {
          int result = grantResults[i];
          if (result != PackageManager.PERMISSION_GRANTED) {
            permissionIsGranted = false;
            break;
          }
        }
        pendingGeoCallback.invoke(pendingGeoOrigin, permissionIsGranted, false);
      } else {
        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
      }
      // Cleared so a later result cannot answer the same WebView callback twice.
      pendingGeoCallback = null;
      pendingGeoOrigin = null;
    } else {
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
  }
}
