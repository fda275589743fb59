/*
 * Hosts a WebView screen that loads a bundled asset page, a saved state or a default resource URL,
 * and routes each navigation through UrlWebViewClient. That client hands special schemes to other
 * apps through intents and, when openExternally is set, sends most URLs out of the WebView.
 * WebChromeHandler answers page location requests, asking for runtime permission when needed and
 * keeping the pending callback in geoCallback and geoOrigin until onRequestPermissionsResult
 * replies. pageLoading and refreshItem are shared by the client callbacks and the options menu, so
 * the refresh indicator shows while a page loads whether the menu or the page starts first.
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

public class Website608607 extends MivorioActivity {
	private final class UrlWebViewClient extends WebViewClient {
		/**
		 * Last URL handled or handed off; the about:blank branch of handleUrl replays it.
		 */
		String lastUrl = "";

		/**
		 * Sets lastUrl before trying, so a later about:blank replay sees this URI even if no app
		 * could take it. Any exception from building or starting the intent becomes a toast and a
		 * false result.
		 */
		private boolean launchIntentForUri(Uri uri, String logMessage) {
			lastUrl = uri.toString();
			try {
				Intent intent = IntentHelper.createIntent(uri, logMessage);
				startActivity(intent);
				return true;
			} catch (Exception ex) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
		}

		/**
		 * Same pattern with a plain Intent(action, uri); an errorMessageId of 0 fails without a
		 * toast.
		 */
		private boolean launchIntentWithFallback(String action, Uri uri, int errorMessageId) {
			lastUrl = uri.toString();
			try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true;
			} catch (Exception ex) {
				if (errorMessageId != 0) {
					Toast.makeText(getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT).show();
				}
				return false;
			}
		}

		@Override
		public void onLoadResource(WebView view, String url) {
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// Clearing pageLoading keeps onCreateOptionsMenu from restarting the animation for a
			// page that has already finished.
			pageLoading = false;
			if (refreshItem != null) {
				android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
			}
			// Needs CookieSyncManager.createInstance from onCreate, or getInstance throws.
			CookieSyncManager.getInstance().sync();
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Set before the animation call so that, if the menu does not exist yet,
			// onCreateOptionsMenu can start the animation later.
			pageLoading = true;
			startRefreshAnimation();
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		/**
		 * API 24+ entry point; it skips the null/empty guard of the older overload below.
		 */
		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			return handleUrl(view, request.getUrl());
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String urlString) {
			// A null or empty URL is cancelled outright (true) and recorded as lastUrl.
			if (urlString == null || urlString.equals("")) {
				lastUrl = urlString;
				return true;
			}
			return handleUrl(view, Uri.parse(urlString));
		}

		/**
		 * Returns true when the WebView must not load the URI (handed off or dropped) and false to
		 * let it load. The checks run in a fixed order: app links, tel, sms, mailto, geo, market,
		 * the remaining app scheme, external mode, then the asset and about:blank cases. For
		 * example, "tel:123" always returns true, even when no dialer exists.
		 */
		private boolean handleUrl(WebView view, Uri uri) {
			String protocol = uri.getScheme();
			String urlString = uri.toString();
			if (UrlChecks.isAppLink(uri)) {
				if (!IntentHelper.openAppLink(Website608607.this, uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecks.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = uri.toString();
				return true;
			}
			// The phone number is rebuilt into a dial URI; a failure shows only a toast and the
			// load is still cancelled.
			if ("tel".equals(protocol)) {
				String phoneNumber = UrlChecks.getPhoneNumber(uri);
				launchIntentWithFallback(
						Intent.ACTION_DIAL,
						UriIntents.fromString(phoneNumber, 5432),
						R.string.dialer_not_available
				);
				return true;
			}
			// In external mode, sms links skip this branch and go through the external block
			// below.
			if (!openExternally && ("sms".equals(protocol) || "smsto".equals(protocol))) {
				Uri smsUri = UriIntents.adjust(uri, 5432);
				launchIntentForUri(smsUri, protocol);
				return true;
			}
			if ("mailto".equals(protocol)) {
				launchIntentWithFallback(
						Intent.ACTION_VIEW,
						UriIntents.adjust(uri, 5418),
						R.string.no_email_clients_configured
				);
				return true;
			}
			if ("geo".equals(protocol)) {
				launchIntentWithFallback(
						Intent.ACTION_VIEW,
						UriIntents.adjust(uri, 5418),
						R.string.no_app_found_to_open_map_location
				);
				return true;
			}
			if ("market".equals(protocol)) {
				launchIntentWithFallback(
						Intent.ACTION_VIEW,
						UriIntents.adjust(uri, 5432),
						R.string.no_app_found_to_open_market_link
				);
				return true;
			}
			if ("vnd.youtube".equals(protocol)) {
				launchIntentWithFallback(
						Intent.ACTION_VIEW,
						UriIntents.adjust(uri, 5383),
						R.string.no_app_found_to_open_url
				);
				return true;
			}
			// URLs that UrlChecks.opensInWebView accepts stay in the WebView; others are converted
			// by UriIntents.toExternalUri and opened through IntentHelper.openUrl. A missing
			// handler only shows a toast and the load is still cancelled.
			if (openExternally) {
				String intentUri = null;
				Uri fallbackUri = null;
				try {
					if (UrlChecks.opensInWebView(uri)) {
						lastUrl = urlString;
						return false;
					}
					fallbackUri = UriIntents.toExternalUri(uri);
					intentUri = fallbackUri.toString();
					try {
						IntentHelper.openUrl(view.getContext(), intentUri);
					}
					catch (ActivityNotFoundException ex) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					lastUrl = intentUri;
					return true;
				} catch (Exception ignored) {
				}
				// Any other exception from the try lands here. The branch picks which URL the
				// failure toast shows: the shortened original, the converted one when conversion
				// succeeded, or the original in full.
				if (UrlChecks.opensInWebView(uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecks.shortenForDisplay(UrlChecks.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
				} else if (fallbackUri != null) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecks.getDisplayUrl(fallbackUri)), Toast.LENGTH_SHORT).show();
					lastUrl = intentUri;
					return true;
				} else {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecks.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = urlString;
				return true;
			}
			// The bundled webkit asset directory always loads inside the WebView.
			if ("file:///android_asset/webkit/".equals(urlString)) {
				return false;
			}
			// A jump to about:blank replays lastUrl. If that URL used one of the hand-off schemes,
			// it is dispatched again through handleUrl; otherwise it is reloaded in the WebView.
			if ("about:blank".equalsIgnoreCase(urlString)) {
				Uri lastParsed = Uri.parse(lastUrl);
				if (lastParsed != null) {
					String lastProtocol = lastParsed.getScheme();
					if ("mivorio".equals(lastProtocol) || "tel".equals(lastProtocol) || "mailto".equals(lastProtocol) || "geo".equals(lastProtocol) || "market".equals(lastProtocol) || "vnd.youtube".equals(lastProtocol) || "sms".equals(lastProtocol) || "smsto".equals(lastProtocol)) {
						handleUrl(view, lastParsed);
						return true;
					}
				}
				view.loadUrl(lastUrl);
				return true;
			}
			// Plain URLs are recorded and left to the WebView.
			lastUrl = urlString;
			return false;
		}
	}

	private final class WebChromeHandler extends WebChromeClient {
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// The current quota is ignored and the estimate doubled; an estimate of 5 MB grants 10
			// MB.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			// The final false in each invoke tells WebView not to remember the answer, so the
			// origin is asked again next time.
			if (!geolocationEnabled) {
				callback.invoke(origin, false, false);
				return;
			}
			// Both location permissions must already be granted for an immediate allow.
			if (
					android.support.v4.content.ContextCompat.checkSelfPermission(Website608607.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
							android.support.v4.content.ContextCompat.checkSelfPermission(Website608607.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
					) {
				callback.invoke(origin, true, false);
				return;
			}

			// Kept so the dialog listeners or onRequestPermissionsResult can answer later; a
			// second prompt before the reply replaces this pair.
			geoCallback = callback;
			geoOrigin = origin;
			if (ActivityCompat.shouldShowRequestPermissionRationale(Website608607.this, Manifest.permission.ACCESS_FINE_LOCATION)
					|| ActivityCompat.shouldShowRequestPermissionRationale(Website608607.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
				// Show an explanation to the user
				String message = getString(R.string.location_permission_request);

				// OK starts the system permission request; Cancel denies the page at once.
				DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Website608607.this, locationPermissions, REQUEST_LOCATION);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
								geoCallback.invoke(geoOrigin, false, false);
								break;
						}
					}
				};
				// Dismissing the dialog without a button also denies, so the page gets an answer.
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						geoCallback.invoke(geoOrigin, false, false);
					}
				};
				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Website608607.this);
				builder.setMessage(message)
						.setPositiveButton(android.R.string.ok, buttonListener)
						.setNegativeButton(android.R.string.cancel, buttonListener)
						.setOnCancelListener(cancelListener);
				builder.create().show();
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(Website608607.this, locationPermissions, REQUEST_LOCATION);
			}
		}
	}

	/**
	 * Request code that onRequestPermissionsResult matches against.
	 */
	private static final int REQUEST_LOCATION = 1;
	private static String[] locationPermissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
	/**
	 * -1 means not yet resolved; onCreate fills it from ThemeResolver.
	 */
	int parentIndex = -1;
	WebView webView;
	MenuItem refreshItem;
	/**
	 * Static, so one instance is shared by every Website608607 activity.
	 */
	private static MivorioActivity.ParentReachability parentHelper = new MivorioActivity.ParentReachability();
	private int pendingState = -1;
	/**
	 * When true, handleUrl sends URLs that the WebView should not open to other apps and skips its
	 * own sms branch.
	 */
	private boolean openExternally = false;
	private boolean pageLoading = false;
	private boolean geolocationEnabled = false;
	/**
	 * Drives the zoom and wide viewport settings applied in onCreate.
	 */
	private boolean zoomEnabled = true;
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;

	/**
	 * Looks up a public no-argument WebView method by name and calls it on webView. A missing or
	 * failing method is ignored, and the call does nothing before onCreate has set webView.
	 */
	private void invokeWebViewMethod(String methodName) {
		if (webView == null) {
			return;
		}
		try {
			Method method = android.webkit.WebView.class.getMethod(methodName);
			method.invoke(webView);
		} catch (NoSuchMethodException ignored) {
		} catch (IllegalAccessException ignored) {
		} catch (InvocationTargetException ignored) {
		}
	}

	/**
	 * Expands the refresh item's action view as a loading indicator; does nothing until the menu
	 * exists.
	 */
	protected final void startRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Website608607_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Website";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentHelper.isReachable(this, "material");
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
		// Resolves the theme index only while it is still unset.
		if (parentIndex == -1) {
			parentIndex = ThemeResolver.resolve(this);
		}
		setToolbarTitle(R.string.Website608607_activity_title);

		// Must run before any CookieSyncManager.getInstance call in the client, onPause or
		// onResume.
		CookieSyncManager.createInstance(this);
		webView = (WebView) findViewById(R.id.webView1);
		// Both clients are attached before any loadUrl below, so the first navigation already goes
		// through them.
		webView.setWebChromeClient(new WebChromeHandler());
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new UrlWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		// API 21+ only: allow mixed content in compatibility mode and accept third-party cookies.
		if (Build.VERSION.SDK_INT >= 21) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		if (Build.VERSION.SDK_INT > 7) {
			webView.getSettings().setPluginState(android.webkit.WebSettings.PluginState.ON);
		}
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		// A download is offered to any app that can view its MIME type; if none exists, the URL
		// goes to IntentHelper.openUrl.
		webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent,
										String contentDisposition, String mimetype,
										long contentLength) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException ex) {
					IntentHelper.openUrl(webView.getContext(), url);
				}
			}
		});

		String pageName = "";
		Intent intent = this.getIntent();
		if (intent != null) {
			pageName = intent.getStringExtra("com.mivorio.dev741423.app815145.NAVIGATION_PAGE");
		}

		if (pageName != null && !pageName.equals("")) {
			String fullPath = "file:///android_asset/Website608607" + pageName;
			webView.loadUrl(fullPath);
		} else if (savedInstanceState != null) {
			webView.restoreState(savedInstanceState);
		} else {
			webView.loadUrl(this.getString(R.string.Website608607_webview_content));
		}
		findViewById(R.id.contentAdLayout);
		int adMode = AdConfig.Settings.mode;
		AdManager.loadAds();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		this.getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		// Captured so the client callbacks can drive the indicator; a page already loading starts
		// it now.
		refreshItem = menu.findItem(R.id.refresh);
		if (pageLoading) {
			startRefreshAnimation();
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		findViewById(R.id.contentAdLayout);
		int adMode = AdConfig.Settings.mode;
		AdManager.loadAds();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back walks the WebView history first; default back handling runs only once there is no
		// page to return to.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the refresh item is handled here; reload keeps the current URL.
		if (item.getItemId() != R.id.refresh) {
			return super.onOptionsItemSelected(item);
		}
		if (webView != null) {
			webView.reload();
		}
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pauses the WebView and stops cookie syncing; onResume reverses both.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Answers only while a geolocation prompt is pending; otherwise the result goes to the
		// superclass. An empty result array counts as denial, and [GRANTED, DENIED] gives false.
		// The pair is then cleared so a later result is not applied twice.
		if (requestCode == REQUEST_LOCATION && geoCallback != null && geoOrigin != null) {
			boolean allAllowed = true;
			if (grantResults.length > 0) {
				for (int granted : grantResults) {
					if (granted != PackageManager.PERMISSION_GRANTED) {
						allAllowed = false;
						break;
					}
				}
			} else {
				allAllowed = false;
			}
			geoCallback.invoke(geoOrigin, allAllowed, false);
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
		// Stores WebView history in the bundle that onCreate restores when no page extra is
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

	@Override
	protected void setContentView() {
		// This layout must contain R.id.webView1, which onCreate casts to WebView.
		setContentView(R.layout.webview_main);
	}
}
