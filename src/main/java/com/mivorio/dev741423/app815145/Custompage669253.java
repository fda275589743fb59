/*
 * Shows a web page inside a WebView under the app's toolbar, and sends taps on links to other apps
 * according to their URI scheme. onCreate sets up the WebView, attaches PageWebViewClient and
 * PageChromeClient, and then loads one of three things: an asset page named by an intent extra,
 * the saved WebView state, or a default URL from resources. PageWebViewClient decides for each
 * navigation whether the WebView loads the URL itself or an intent is launched, and it remembers
 * the last URL in lastUrl. PageChromeClient holds a page's geolocation callback in
 * pendingGeoCallback and pendingGeoOrigin while runtime location permissions are requested, and
 * onRequestPermissionsResult answers that callback and clears both fields.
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

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Custompage669253 extends MivorioActivity {

	/**
	 * -1 means the theme has not been resolved yet; onCreate fills it from ThemeResolver only
	 * while it is still -1.
	 */
	int colorTheme = -1;

	WebView webView;
	private int savedIndex = -1;
	/**
	 * When true, sms and smsto links skip their own branch in handleUrlLoading and reach the
	 * external-open branch with other unmatched URLs.
	 */
	private boolean openExternally = true;
	MenuItem refreshItem;
	/**
	 * Set in onPageStarted and cleared in onPageFinished; onCreateOptionsMenu reads it so a menu
	 * created during a load still shows the expanded refresh view.
	 */
	private boolean isLoading = false;
	/**
	 * With this false, onCreate leaves geolocation off and PageChromeClient denies every prompt at
	 * once.
	 */
	private boolean geolocationEnabled = false;

	/**
	 * Controls all the zoom and wide-viewport settings applied in onCreate together.
	 */
	private boolean zoomEnabled = true;

	/**
	 * Keeps the WebView's callback while the permission request runs asynchronously;
	 * onRequestPermissionsResult needs both fields non-null to answer it.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;

	// Calls a public no-argument WebView method by name, ignoring failures
	private void invokeWebViewMethod(String methodName) {
		// The method is looked up at run time, so a missing method or a call that throws is
		// silently skipped rather than crashing the activity.
		if (webView != null) {
			try {
				Method invoke = WebView.class.getMethod(methodName);
				invoke.invoke(webView);
			} catch (NoSuchMethodException e) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			}
		}
	}

	protected final void updateRefreshItem() {
		if (refreshItem == null)
			return;

		// Expanding the action view marks a load in progress, and onPageFinished collapses it; a
		// null item, before the menu exists, is skipped.
		MenuItemCompat.expandActionView(refreshItem);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Custompage669253_activity_title);
	}


	@Override
	protected String getActivityTypeForAnalytics() {
		return "Custom Page";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}


	/**
	 * Both permissions are requested together under request code 1, which
	 * onRequestPermissionsResult matches.
	 */
	private static String[] locationPermissions = new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};


	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}


	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	private static ParentReachability reachabilityChecker = new ParentReachability();

	@Override
	protected boolean isParentReachable() {
		return reachabilityChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Returning true from the override callbacks stops the WebView from loading the URL; returning
	 * false lets it load.
	 */
	private final class PageWebViewClient extends WebViewClient {

		/**
		 * Starts empty; when a navigation reaches about:blank, this value is either dispatched
		 * again or reloaded.
		 */
		String lastUrl = "";

		private boolean launchUriIntent(Uri uri, String scheme) {
			// Recorded before the attempt, so a later about:blank can retry this URI even if
			// launching fails.
			lastUrl = uri.toString();

			try {
				Intent intent = IntentHelper.createIntent(uri, scheme);
				startActivity(intent);
				return true;
			} catch (Exception ex) {

				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
			}
			return false;
		}

		/**
		 * An errorMessageId of 0 suppresses the failure toast; callers ignore the returned
		 * boolean.
		 */
		private boolean launchActionIntent(String action, Uri uri, int errorMessageId) {
			lastUrl = uri.toString();

			try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true;
			} catch (Exception ex) {
				if (errorMessageId != 0)
					Toast.makeText(getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT).show();
			}
			return false;
		}

		/**
		 * The checks run in order and the first match wins, so app links and tel links are handled
		 * before the openExternally test. For example, "tel:555" always opens the dialer and
		 * returns true, whatever openExternally is set to.
		 */
		private boolean handleUrlLoading(WebView view, Uri uri) {

			String scheme = uri.getScheme();
			String uriString = uri.toString();

			if (UrlChecks.isAppLink(uri)) {
				boolean handled = IntentHelper.openAppLink(Custompage669253.this, uri);

				if (!handled) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecks.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = uri.toString();
				return true;
			} else if ("tel".equals(scheme)) {
				launchActionIntent(Intent.ACTION_DIAL, UriIntents.adjust(UrlChecks.getTelUri(uri), 5432), R.string.dialer_not_available);
				return true;
			} else if (!openExternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				launchUriIntent(UriIntents.adjust(uri, 5432), scheme);
				return true;
			} else if ("mailto".equals(scheme)) {
				launchActionIntent(Intent.ACTION_VIEW, UriIntents.adjust(uri, 5418), R.string.no_email_clients_configured);
				return true;
			}
			else if ("geo".equals(scheme)) {
				launchActionIntent(Intent.ACTION_VIEW, UriIntents.adjust(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			}
			else if ("market".equals(scheme)) {
				launchActionIntent(Intent.ACTION_VIEW, UriIntents.adjust(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			}
			else if ("vnd.youtube".equals(scheme)) {
				launchActionIntent(Intent.ACTION_VIEW, UriIntents.adjust(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			}
			else if (openExternally) {
				// Declared outside the try block so the catch can tell whether the conversion to
				// an external URI succeeded before the failure.
				Uri intentUri = null;

				try {
					// URLs that UrlChecks keeps in the WebView return false here, so the WebView
					// loads them itself.
					if (UrlChecks.opensInWebView(uri)) {
						lastUrl = uriString;
						return false;
					}

					intentUri = UriIntents.toExternalUri(uri);
					String url = intentUri.toString();
					try {
						// A missing handler app only shows a toast; the method still returns true,
						// so the WebView does not load the URL either.
						IntentHelper.openUrl(view.getContext(), url);
					} catch (ActivityNotFoundException activityNotFoundException) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}

					lastUrl = url;
					return true;
				} catch (Exception exception) {

					// Which message the toast shows depends on how far the try block got; every
					// failure path still blocks the WebView load.
					if (UrlChecks.opensInWebView(uri))
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecks.shortenForDisplay(UrlChecks.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
					else if (intentUri != null) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecks.getDisplayUrl(intentUri)), Toast.LENGTH_SHORT).show();
						lastUrl = intentUri.toString();
						return true;
					} else
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecks.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
					lastUrl = uriString;
					return true;
				}
			} else if ("file:///android_asset/webkit/".equals(uriString)) {
				return false;
			}
			else if ("about:blank".equalsIgnoreCase(uriString)) {
				// Instead of showing a blank page, the last URL is used again. For example, if
				// lastUrl was "mailto:x@y", the email intent is sent again; if it was an http URL,
				// the WebView reloads it.
				Uri last = Uri.parse(lastUrl);
				if (last != null) {
					String lastScheme = last.getScheme();
					boolean loadLast = "mivorio".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme) || "market".equals(lastScheme);
					loadLast = loadLast || "vnd.youtube".equals(lastScheme);
					loadLast = loadLast || "sms".equals(lastScheme) || "smsto".equals(lastScheme);
					if (loadLast) {
						handleUrlLoading(view, last);
						return true;
					}
				}

				view.loadUrl(lastUrl);
				return true;
			}

			// Any other URL is recorded and loaded normally by the WebView.
			lastUrl = uriString;

			return false;
		}

		@Override
		@TargetApi(Build.VERSION_CODES.N)
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			// The API 24+ overload passes the request's already-parsed Uri to the same routing
			// logic.
			return handleUrlLoading(view, request.getUrl());
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			// A null or empty URL is blocked from loading, and lastUrl takes that value.
			if (url == null || url.equals("")) {
				lastUrl = url;
				return true;
			}

			return handleUrlLoading(view, Uri.parse(url));
		}

		@Override
		public void onLoadResource(WebView view, String url) {
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView webView, String url) {
			return super.shouldInterceptRequest(webView, url);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, final String failingUrl) {
		}

		@Override
		public void onPageStarted(WebView view, final String page, Bitmap favicon) {
			isLoading = true;
			updateRefreshItem();
		}

		@Override
		public void onPageFinished(WebView view, String page) {
			isLoading = false;
			if (refreshItem != null)
				MenuItemCompat.collapseActionView(refreshItem);

			// Writes cookies to persistent storage after each page finishes loading.
			CookieSyncManager.getInstance().sync();
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	private final class PageChromeClient extends WebChromeClient {
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the estimated size each time the quota is exceeded; an estimate of 5 MB
			// yields a 10 MB quota.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			if (!geolocationEnabled) {
				callback.invoke(origin, false, false);
				return;
			}

			// If both permissions are already granted, the origin is allowed; retain is false, so
			// the WebView asks again next time.
			if (ContextCompat.checkSelfPermission(Custompage669253.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
					&& ContextCompat.checkSelfPermission(Custompage669253.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
				callback.invoke(origin, true, false);
				return;
			}

			// Stored before any dialog or request so the asynchronous answer can reach this
			// callback later.
			pendingGeoCallback = callback;
			pendingGeoOrigin = origin;

			// If the system says a rationale is due, the explanation dialog is shown first and the
			// permissions are requested only after OK.
			if (ActivityCompat.shouldShowRequestPermissionRationale(Custompage669253.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
					ActivityCompat.shouldShowRequestPermissionRationale(Custompage669253.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {

				String message = getString(R.string.location_permission_request);

				DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								// Cancel denies the origin, but the pending fields keep their
								// values here.
								pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
								break;

							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Custompage669253.this, locationPermissions, 1);
								break;
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Dismissing the dialog without pressing a button denies the origin as
						// well.
						pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
					}
				};

				AlertDialog dialog = new AlertDialog.Builder(Custompage669253.this)
						.setMessage(message)
						.setPositiveButton(android.R.string.ok, clickListener)
						.setNegativeButton(android.R.string.cancel, clickListener)
						.setOnCancelListener(cancelListener)
						.create();

				dialog.show();
			} else {
				ActivityCompat.requestPermissions(Custompage669253.this, locationPermissions, 1);
			}
		}


	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		// Other request codes, or a result with no pending geolocation prompt, go to the
		// superclass.
		if (requestCode != 1 || pendingGeoCallback == null || pendingGeoOrigin == null) {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			return;
		}

		boolean granted = true;
		// An empty result array, which happens when the request is interrupted, counts as denied,
		// and any single denial denies the origin; [GRANTED, DENIED] gives false.
		if (grantResults.length > 0) {
			// check all responses
			for (int res : grantResults)
				if (res != PackageManager.PERMISSION_GRANTED) {
					granted = false;
					break;
				}
		} else
			granted = false;

		pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);
		// Clearing both fields makes a repeated result fall through to the superclass.
		pendingGeoCallback = null;
		pendingGeoOrigin = null;
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (colorTheme == -1)
			colorTheme = ThemeResolver.resolve(this);

		setToolbarTitle(R.string.Custompage669253_activity_title);

		// Must exist before CookieSyncManager.getInstance() is called in onPageFinished, onResume
		// and onPause.
		CookieSyncManager.createInstance(this);
		webView = (WebView) findViewById(R.id.webView1);

		webView.setWebChromeClient(new PageChromeClient());

		if (geolocationEnabled)
			webView.getSettings().setGeolocationEnabled(true);

		webView.setWebViewClient(new PageWebViewClient());

		// JavaScript, popup windows, and database and DOM storage are enabled so web pages run
		// with full script and storage support.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");

		webView.getSettings().setDomStorageEnabled(true);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// On Lollipop and later, mixed HTTP and HTTPS content loads in compatibility mode and
			// third-party cookies are accepted for this WebView.
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			android.webkit.CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.setAcceptThirdPartyCookies(webView, true);
		}

		if (Build.VERSION.SDK_INT > 7) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		// Downloads are offered to any app that can view that MIME type; if no app can, the URL is
		// opened through IntentHelper instead.
		webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(intent);
				} catch (android.content.ActivityNotFoundException ex) {
					IntentHelper.openUrl(webView.getContext(), url);
				}
			}});

		String url = "";
		Intent intent = getIntent();
		if (intent != null) {
			url = intent.getStringExtra("com.mivorio.dev741423.app815145.NAVIGATION_PAGE");
		}

		if (url != null && !url.equals("")) {
			url = "file:///android_asset/Custompage669253" + url;
			webView.loadUrl(url);
		} else if (savedInstanceState != null)
			webView.restoreState(savedInstanceState);
		else
			webView.loadUrl(getString(R.string.Custompage669253_webview_content));

		// The same ad setup steps run again in onDelayedAdLoad.
		findViewById(R.id.contentAdLayout);
		int adType = AdConfig.Settings.mode;
		AdManager.loadAds();
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);
		// The item is kept so the page callbacks can expand and collapse its action view.
		refreshItem = menu.findItem(R.id.refresh);
		if (isLoading)
			updateRefreshItem();

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId ();
		// Refresh reloads the current page and consumes the event even when there is no WebView.
		if (id == R.id.refresh) {
			if (webView != null) {
				webView.reload();
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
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
		// Resumes the WebView and cookie syncing together; onPause stops both.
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
	public void onSaveInstanceState(Bundle outState) {
		// Stores the WebView's history in the bundle; onCreate restores it only when no page extra
		// is given.
		webView.saveState(outState);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back first steps through the WebView's history and leaves the activity only when no
		// earlier page remains.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onDelayedAdLoad() {
		// Repeats the ad loading done at the end of onCreate once a delayed load is triggered.
		super.onDelayedAdLoad();

		findViewById(R.id.contentAdLayout);
		int adType = AdConfig.Settings.mode;
		AdManager.loadAds();
	}
}
