/*
 * Shows one web page inside the app's toolbar activity and routes the links it opens. onCreate
 * sets up the WebView, chooses the start page (a bundled asset named by an intent extra, else
 * saved state, else a URL from a string resource) and attaches the download, link-routing and
 * chrome clients. UrlLoadingClient decides for each navigation whether the WebView loads the URL
 * or another app gets it through an intent. It keeps the last URL in lastUrl so an about:blank
 * navigation can be replayed. pageLoading and refreshMenuItem link the page callbacks to the
 * options menu, and geoCallback/geoOrigin hold a location prompt until the runtime permission
 * result arrives.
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
import android.support.v4.view.MenuItemCompat;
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
import java.lang.reflect.Method;

public class Facebook65485 extends MivorioActivity {

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Facebook65485_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Website";
	}

	/**
	 * Static, so every instance of this activity shares one helper.
	 */
	private static MivorioActivity.ParentReachability activityHelper = new MivorioActivity.ParentReachability();

	@Override
	protected boolean isParentReachable() {
		return activityHelper.isReachable(Facebook65485.this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true; 
	}

	@Override
	protected boolean isDetailActivity() {
		return false; 
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	WebView webView;

	MenuItem refreshMenuItem;

	/**
	 * -1 means the theme has not been resolved yet; onCreate resolves it once.
	 */
	int themeResId = -1;

	/**
	 * All four zoom and viewport settings in onCreate follow this flag; pinch zoom works while the
	 * on-screen zoom buttons stay hidden.
	 */
	private boolean zoomEnabled = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (themeResId == -1) {
			themeResId = ThemeResolver.resolve(this);
		}

		setToolbarTitle(R.string.Facebook65485_activity_title);

		// CookieSyncManager.getInstance() throws IllegalStateException until createInstance has
		// run, and onResume, onPause and onPageFinished all call it.
		CookieSyncManager.createInstance(this);

		webView = (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(new ChromeClient());

		// Without this flag the WebView gets no geolocation, and ChromeClient denies every prompt.
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}

		webView.setWebViewClient(new UrlLoadingClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);

		webView.getSettings().setDatabaseEnabled(true);
		// Web SQL databases are kept under the app's own databases directory.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);

		// Mixed-content mode and third-party cookies are API 21 settings; compatibility mode lets
		// an HTTPS page load some HTTP subresources.
		if (Build.VERSION.SDK_INT >= 21) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}

		if (Build.VERSION.SDK_INT > 7) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		// A download is first offered to any app that views the URL with its MIME type; if none
		// exists, the bare URL goes to IntentHelper.openUrl.
		webView.setDownloadListener(new DownloadListener() {
			@Override
			public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimeType);
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					IntentHelper.openUrl(webView.getContext(), url);
				}
			}
		});

		String pageUrl = null;
		Intent intent = getIntent();
		if (intent != null) {
			pageUrl = intent.getStringExtra("com.mivorio.dev741423.app815145.NAVIGATION_PAGE");
		}
		if (pageUrl != null && !pageUrl.equals("")
				&& isInAssetFolder("file:///android_asset/Facebook65485" + pageUrl)) {
			pageUrl = "file:///android_asset/Facebook65485" + pageUrl;
			webView.loadUrl(pageUrl);
		} else if (savedInstanceState != null) {
			webView.restoreState(savedInstanceState);
		} else {
			webView.loadUrl(getString(R.string.Facebook65485_webview_content));
		}

		findViewById(R.id.contentAdLayout);
		int adPosition = AdConfig.Settings.mode;
		AdManager.loadAds();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);

		// The menu can be built after onPageStarted has run, so a page that is already loading
		// expands the refresh item at once.
		refreshMenuItem = menu.findItem(R.id.refresh);
		if (pageLoading) {
			updateRefreshItem();
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == R.id.refresh) {
			// The item counts as handled even when there is no WebView to reload.
			if (webView != null) {
				webView.reload();
			}
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// This WebView state is read back by the restoreState branch of onCreate.
		webView.saveState(outState);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back steps through the WebView history first; the activity handles it only when the
		// history is empty.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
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

		// WebView.onResume and onPause are called by name, so any failure to find or run them is
		// ignored. Cookie syncing runs only while the activity is in the foreground.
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
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		findViewById(R.id.contentAdLayout);
		int adPosition = AdConfig.Settings.mode;
		AdManager.loadAds();
	}

	// Returns true if the URL points to a file below the page's asset folder.
	private static boolean isInAssetFolder(String url) {
		Uri uri = Uri.parse(url);
		String path = uri.getPath();
		if (!"file".equals(uri.getScheme()) || path == null
				|| !path.startsWith("/android_asset/Facebook65485")) {
			return false;
		}
		for (String segment : path.split("[/\\\\]")) {
			if ("..".equals(segment)) {
				return false;
			}
		}
		return true;
	}

	// Calls a no-argument WebView method by name, ignoring it if unavailable.
	private void invokeWebViewMethod(String methodName) {
		if (webView != null) {
			try {
				// getMethod finds only public methods; an exception thrown inside the method is
				// also swallowed, as InvocationTargetException.
				Method method = WebView.class.getMethod(methodName);
				method.invoke(webView);
			} catch (NoSuchMethodException exc) {
				
			} catch (IllegalAccessException exc) {
				
			} catch (InvocationTargetException exc) {
				
			}
		}
	}

	private int lastState = -1;

	/**
	 * When true, sms/smsto links skip their own branch and, like every URL no scheme branch
	 * matches, go through the external-handler branch of shouldHandleUri.
	 */
	private boolean useExternalHandler = false;

	/**
	 * Set by onPageStarted and cleared by onPageFinished; onCreateOptionsMenu reads it to sync a
	 * menu built late.
	 */
	private boolean pageLoading = false;

	/**
	 * Expanding the refresh item's action view shows loading; onPageFinished collapses it. Nothing
	 * happens before the menu exists.
	 */
	protected final void updateRefreshItem() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
		}
	}

	private final class UrlLoadingClient extends WebViewClient {

		/**
		 * The last URL routed or loaded; the about:blank branch replays it.
		 */
		String lastUrl = "";

		/**
		 * Any failure to build or start the intent shows a toast and returns false;
		 * shouldHandleUri ignores this result and still returns true.
		 */
		private boolean launchUriIntent(Uri uri, String scheme) {
			lastUrl = uri.toString();

			try {
				Intent intent = IntentHelper.createIntent(uri, scheme);
				startActivity(intent);
				return true;
			} catch (Exception ex) { 
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url,
						Toast.LENGTH_SHORT).show();
				return false;
			}
		}

		/**
		 * An errorResourceId of 0 fails without a toast.
		 */
		private boolean launchActionIntent(String action, Uri uri, int errorResourceId) {
			lastUrl = uri.toString();

			try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true;
			} catch (Exception ex) { 
				if (errorResourceId != 0) {
					Toast.makeText(getApplicationContext(), errorResourceId,
							Toast.LENGTH_SHORT).show();
				}
				return false;
			}
		}

		/**
		 * Returns true when the WebView must not load the URI (it was sent elsewhere or dropped)
		 * and false to let it load. The checks run in order: app links, then fixed schemes, then
		 * external-handler mode, then the in-WebView default.
		 */
		private boolean shouldHandleUri(WebView view, Uri uri) {
			final String scheme = uri.getScheme();
			final String url = uri.toString();

			if (UrlChecks.isAppLink(uri)) {
				if (!IntentHelper.openAppLink(Facebook65485.this, uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecks.getDisplayUrl(uri)),
							Toast.LENGTH_SHORT).show();
				}
				lastUrl = uri.toString();
				return true;
			} else if ("tel".equals(scheme)) {
				int flags = 5432;

				// The phone number is pulled out and rebuilt as a URI; ACTION_DIAL opens the
				// dialer with the number filled in but does not place the call.
				String phone = UrlChecks.getPhoneNumber(uri);
				Uri telUri = UriIntents.fromString(phone, flags);
				launchActionIntent(Intent.ACTION_DIAL, telUri, R.string.dialer_not_available);
				return true;
			} else if (!useExternalHandler && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				int flags = 5432;

				Uri smsUri = UriIntents.adjust(uri, flags);
				launchUriIntent(smsUri, scheme);
				return true;
			} else if ("mailto".equals(scheme)) {
				int flags = 5418;

				Uri mailUri = UriIntents.adjust(uri, flags);
				launchActionIntent(Intent.ACTION_VIEW, mailUri, R.string.no_email_clients_configured);
				return true;
			} else if ("geo".equals(scheme)) {
				int flags = 5418;

				Uri geoUri = UriIntents.adjust(uri, flags);
				launchActionIntent(Intent.ACTION_VIEW, geoUri, R.string.no_app_found_to_open_map_location);
				return true;
			} else if ("market".equals(scheme)) {
				int flags = 5432;

				Uri marketUri = UriIntents.adjust(uri, flags);
				launchActionIntent(Intent.ACTION_VIEW, marketUri, R.string.no_app_found_to_open_market_link);
				return true;
			} else if ("vnd.youtube".equals(scheme)) {
				int flags = 5383;

				Uri youtubeUri = UriIntents.adjust(uri, flags);
				launchActionIntent(Intent.ACTION_VIEW, youtubeUri, R.string.no_app_found_to_open_url);
				return true;
			} else if (useExternalHandler) {
				String urlToLoad = null;
				Uri uriToLoad = null;

				try {
					if (UrlChecks.opensInWebView(uri)) {
						lastUrl = url;
						return false;
					}

					uriToLoad = UriIntents.toExternalUri(uri);

					urlToLoad = uriToLoad.toString();
					try {
						IntentHelper.openUrl(view.getContext(), urlToLoad);
					} catch (ActivityNotFoundException ex) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					lastUrl = urlToLoad;
					return true;
				} catch (Exception ex) { 
					if (UrlChecks.opensInWebView(uri)) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecks.shortenForDisplay(UrlChecks.getDisplayUrl(uri))),
								Toast.LENGTH_SHORT).show();
					} else if (uriToLoad != null) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecks.getDisplayUrl(uriToLoad)),
								Toast.LENGTH_SHORT).show();
						lastUrl = urlToLoad;
						return true;
					} else {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecks.getDisplayUrl(uri)),
								Toast.LENGTH_SHORT).show();
					}
					lastUrl = url;
					return true;
				}
			} else {
				// This asset URL loads normally but leaves lastUrl unchanged.
				if ("file:///android_asset/webkit/".equals(url)) {
				} else if ("about:blank".equalsIgnoreCase(url)) {
					Uri lastUri = Uri.parse(lastUrl);
					boolean knownScheme = false;
					if (lastUri != null) {
						String lastScheme = lastUri.getScheme();
						knownScheme = "mivorio".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme);
					}
					if (knownScheme) {
						shouldHandleUri(view, lastUri);
					} else {
						view.loadUrl(lastUrl);
					}
					return true;
				} else {
					lastUrl = url;
				}
				return false;
			}
		} 

		/**
		 * Both overloads go through shouldHandleUri; the request-based one is only called on API
		 * 24 and later.
		 */
		@TargetApi(24) 
		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			Uri uri = request.getUrl();
			return shouldHandleUri(view, uri);
		}

		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A null or empty URL is blocked and recorded as lastUrl.
			if (url == null || url.equals("")) {
				lastUrl = url;
				return true;
			}
			Uri uri = Uri.parse(url);
			return shouldHandleUri(view, uri);
		}

		@Override
		public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

		}

		@Override
		public final void onLoadResource(WebView view, String url) {

		}

		@Override
		public final void onPageFinished(WebView view, String url) {
			pageLoading = false;

			if (refreshMenuItem != null) {
				MenuItemCompat.collapseActionView(refreshMenuItem);
			}

			// Writes the page's cookies to storage once each load finishes.
			CookieSyncManager.getInstance().sync();
		}

		@Override
		public final void onPageStarted(WebView view, String url, Bitmap favicon) {
			pageLoading = true;
			updateRefreshItem();
		}

		@Override
		public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

	} 

	/**
	 * Both permissions are requested together under request code 1, which
	 * onRequestPermissionsResult matches.
	 */
	private static String[] locationPermissions = new String[] { 
		Manifest.permission.ACCESS_FINE_LOCATION,
		Manifest.permission.ACCESS_COARSE_LOCATION };

	private boolean geolocationEnabled = false;

	/**
	 * geoCallback and geoOrigin hold the pending location prompt while the rationale dialog or
	 * permission request is open; they are cleared once answered in onRequestPermissionsResult.
	 */
	private GeolocationPermissions.Callback geoCallback = null;

	private String geoOrigin = null;

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[],
			int[] grantResults) {
		// Location is granted only if the results are non-empty and every one is granted; for
		// example {GRANTED, DENIED} gives false, and an empty result counts as denied. The last
		// invoke argument false means the decision is not retained. With no pending prompt, the
		// result goes to super.
		switch (requestCode) {
		case 1: { // location permission request
			if (geoCallback != null && geoOrigin != null) {
				boolean allPermissionsGranted = false;
				if (grantResults.length > 0) {
					allPermissionsGranted = true;
					for (int permissionValue : grantResults) {
						if (permissionValue != PackageManager.PERMISSION_GRANTED) {
							allPermissionsGranted = false;
							break;
						}
					}
				}
				geoCallback.invoke(geoOrigin, allPermissionsGranted, false);
				geoCallback = null;
				geoOrigin = null;
			} else {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
			break;
		}
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	private final class ChromeClient extends WebChromeClient {

		@Override
		public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Each overflow grants twice the estimated size; an estimate of 5 MB yields a 10 MB
			// quota.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		@Override
		public final void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
			// If both permissions are already held, the origin is allowed at once. Otherwise the
			// prompt is stored and either the rationale dialog is shown (OK requests the
			// permissions; Cancel or dismissing denies) or the permissions are requested directly.
			if (geolocationEnabled) {
				if (android.support.v4.content.ContextCompat.checkSelfPermission(Facebook65485.this, Manifest.permission.ACCESS_FINE_LOCATION) ==
						PackageManager.PERMISSION_GRANTED
						&& android.support.v4.content.ContextCompat.checkSelfPermission(Facebook65485.this, Manifest.permission.ACCESS_COARSE_LOCATION) ==
						PackageManager.PERMISSION_GRANTED) {
					callback.invoke(origin, true, false);
				} else {
					geoCallback = callback;
					geoOrigin = origin;
					if (ActivityCompat.shouldShowRequestPermissionRationale(Facebook65485.this, android.Manifest.permission.ACCESS_FINE_LOCATION)
							|| ActivityCompat.shouldShowRequestPermissionRationale(Facebook65485.this, android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
						String message = getString(R.string.location_permission_request);
						DialogInterface.OnClickListener onOptionSelected = new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case DialogInterface.BUTTON_NEGATIVE: {
									geoCallback.invoke(geoOrigin, false, false);
									break;
								}
								case DialogInterface.BUTTON_POSITIVE: {
									ActivityCompat.requestPermissions(Facebook65485.this, locationPermissions,
											1);
									break;
								}
								}
							}
						};
						DialogInterface.OnCancelListener onDialogCancelled = new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								geoCallback.invoke(geoOrigin, false, false);
							}
						};
						new AlertDialog.Builder(Facebook65485.this).setMessage(message)
						.setPositiveButton(android.R.string.ok, onOptionSelected)
						.setNegativeButton(android.R.string.cancel, onOptionSelected)
						.setOnCancelListener(onDialogCancelled)
						.create()
						.show();
					} else {
						ActivityCompat.requestPermissions(Facebook65485.this, locationPermissions,
								1);
					}
				}
			} else {
				callback.invoke(origin, false, false);
			}
		}

	}

}
