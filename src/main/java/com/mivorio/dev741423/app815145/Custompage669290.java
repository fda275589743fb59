/*
 * Hosts a WebView that shows a bundled asset page, a restored state or a URL from string
 * resources, with storage, zoom, cookies and downloads configured in onCreate. Link navigation
 * goes through PageWebViewClient.handleUrlOverride, which either lets the WebView load a URL or
 * hands it to another app by scheme, recording the last routed URL for later about:blank
 * navigations. Geolocation prompts from PageChromeClient may start a runtime permission request;
 * the WebView callback and origin wait in two fields until onRequestPermissionsResult or the
 * rationale dialog answers them. The loading flag, set on page start and cleared on page finish,
 * drives the refresh menu item's animation even when the menu is inflated mid-load.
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

public class Custompage669290 extends MivorioActivity {
	/**
	 * Assigned in onCreate; onKeyDown and onSaveInstanceState dereference it without a null check,
	 * so they rely on onCreate having run.
	 */
	WebView webView;
	/**
	 * Null until onCreateOptionsMenu runs, so the animation helpers check it before use.
	 */
	MenuItem refreshItem;
	private boolean handleExternalUrls;
	/**
	 * True between onPageStarted and onPageFinished, letting onCreateOptionsMenu start the
	 * animation for a page that began loading before the menu existed.
	 */
	private boolean loading;
	private boolean geolocationEnabled;

	/**
	 * Requested together under request code 1, the code onRequestPermissionsResult matches to find
	 * a pending geolocation prompt.
	 */
	private static String[] locationPermissions = new String[] {
			"android.permission.ACCESS_FINE_LOCATION",
			"android.permission.ACCESS_COARSE_LOCATION" };

	/**
	 * Holds the WebView's geolocation callback while a permission request or rationale dialog is
	 * open; paired with pendingGeoOrigin and cleared once onRequestPermissionsResult answers it.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback;
	private String pendingGeoOrigin;
	/**
	 * -1 means the id has not been fetched yet for this instance.
	 */
	int analyticsId = -1;
	private int pendingIndex = -1;
	private boolean zoomEnabled;

	public Custompage669290() {
		handleExternalUrls = true;
		loading = false;
		geolocationEnabled = false;
		zoomEnabled = true;
		pendingGeoCallback = null;
		pendingGeoOrigin = null;
	}

	private static MivorioActivity.ParentReachability helper = new MivorioActivity.ParentReachability();

	/**
	 * Looks up a public no-argument WebView method by name through reflection and calls it; lookup
	 * or invocation failures are swallowed, so a missing method makes the call a no-op.
	 */
	private void invokeWebViewMethod(final String name) {
		if (webView != null) {
			try {
				final Method method = WebView.class.getMethod(name);
				method.invoke(webView);
			} catch (NoSuchMethodException e) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException ex) {
			}
		}
	}

	/**
	 * Expands the refresh item's action view to show activity; does nothing before the menu is
	 * created.
	 */
	protected final void startRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Custompage669290_activity_title);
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
		return this.getResources().getStringArray(
				R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@SuppressWarnings("deprecation")
	@Override
	protected boolean isParentReachable() {
		return helper.isReachable(this, "material");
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
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Fetched once per instance; later onCreate calls on the same object keep the stored id.
		if (analyticsId == -1) {
			analyticsId = AnalyticsHelper.getActivityId(this);
		}

		setToolbarTitle(R.string.Custompage669290_activity_title);

		// Creates the sync manager that onPause, onResume and onPageFinished later reach through
		// getInstance.
		CookieSyncManager.createInstance(this);
		webView = (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(new PageChromeClient());
		if (this.geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new PageWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// Database files go under this app's own data directory, built from the package name.
		webView.getSettings().setDatabasePath(
				"/data/data/" + this.getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		if (Build.VERSION.SDK_INT >= 21) {
			// allow some http content to load within https pages
			webView.getSettings().setMixedContentMode(
					WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView,
					true);
		}
		if (Build.VERSION.SDK_INT > 7) {
			webView.getSettings().setPluginState(
					WebSettings.PluginState.ON);
		}
		// One flag drives all five zoom settings; on-screen zoom buttons stay hidden while pinch
		// zoom follows the flag.
		webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(this.zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled); // zoom out totally to fit site onscreen
		webView.getSettings().setUseWideViewPort(this.zoomEnabled);
		// Downloads are handed to any app that can VIEW the URL with its MIME type; if none
		// exists, the URL goes to IntentHelper.openUrl instead.
		webView.setDownloadListener(new DownloadListener() {
			@Override
			public final void onDownloadStart(final String url,
					final String userAgent, final String contentDisposition,
					final String mimetype, final long contentLength) {
				final Intent intent = new Intent("android.intent.action.VIEW");
				intent.setDataAndType(Uri.parse(url), mimetype);
				try {
					Custompage669290.this.startActivity(intent);
				} catch (ActivityNotFoundException e) {
					IntentHelper.openUrl(Custompage669290.this.webView.getContext(),
							url);
				}
			}
		});

		{
			String pageInnerUrl = "";
			final Intent intent = this.getIntent();
			if (intent != null) {
				pageInnerUrl = intent
						.getStringExtra("com.mivorio.dev741423.app815145.NAVIGATION_PAGE");
			}

			// A null or empty extra, or one whose path contains a ".." segment, falls through to
			// the saved-state or default branch.
			if (pageInnerUrl != null && !pageInnerUrl.equals("")
					&& isInnerPagePath(pageInnerUrl)) {
				String innerUrl = "file:///android_asset/Custompage669290";
				innerUrl += pageInnerUrl;
				webView.loadUrl(innerUrl);
			} else if (savedInstanceState != null) {
				webView.restoreState(savedInstanceState);
			} else {
				String url = getString(R.string.Custompage669290_webview_content);
				webView.loadUrl(url);
			}
		}

		this.findViewById(R.id.contentAdLayout);
		int adType = AdConfig.Settings.mode;
		AdManager.loadAds();
	}

	/**
	 * Builds the same asset URL onCreate would load, takes its path, turns backslashes into
	 * slashes and rejects any ".." segment. For "/a/../b" the path is
	 * /android_asset/Custompage669290/a/../b and the result is false. A null path also gives
	 * false.
	 */
	private static boolean isInnerPagePath(final String pageInnerUrl) {
		final String path = Uri.parse(
				"file:///android_asset/Custompage669290" + pageInnerUrl).getPath();
		if (path == null) {
			return false;
		}
		for (final String segment : path.replace('\\', '/').split("/")) {
			if (segment.equals("..")) {
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		// Captured here because onPageStarted may have fired before the menu existed; the loading
		// check below catches that case.
		this.refreshItem = menu.findItem(R.id.refresh);

		if (this.loading) {
			startRefreshAnimation();
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		this.findViewById(R.id.contentAdLayout);
		int adType = AdConfig.Settings.mode;
		AdManager.loadAds();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		// The back key walks WebView history before leaving the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK && this.webView.canGoBack()) {
			this.webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// The refresh item is consumed even when no WebView is present.
		if (item.getItemId() == R.id.refresh) {
			if (this.webView != null) {
				this.webView.reload();
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// The WebView is paused through reflection before cookie syncing stops; onResume mirrors
		// the order.
		invokeWebViewMethod("onPause");

		CookieSyncManager.getInstance().stopSync();
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode,
			final String[] permissions, final int[] grantResults) {
		boolean granted = true;
		// Only code 1 with a prompt still waiting is handled here; any other result goes to the
		// superclass. For grantResults {GRANTED, DENIED} the loop stops at index 1 and the origin
		// is denied. Passing false as the retain argument means the WebView will ask again on its
		// next request.
		if (requestCode == 1 && this.pendingGeoCallback != null
				&& this.pendingGeoOrigin != null) {
			// Access is granted only if every result is PERMISSION_GRANTED. An empty array, as from
			// an interrupted request, counts as denied.
			if (grantResults.length > 0) {
				final int length = grantResults.length;
				int i = 0;
				while (i < length) {
					if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
						granted = false;
						break;
					}
					++i;
				}
			} else {
				granted = false;
			}
			this.pendingGeoCallback.invoke(this.pendingGeoOrigin, granted,
					false);
			// Cleared so a later result cannot answer the same prompt a second time.
			this.pendingGeoCallback = null;
			this.pendingGeoOrigin = null;
		} else {
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		invokeWebViewMethod("onResume");

		CookieSyncManager.getInstance().startSync();
	}

	@Override
	public void onSaveInstanceState(final Bundle bundle) {
		super.onSaveInstanceState(bundle);
		// The bundle written here is what onCreate passes to restoreState when no inner-page extra
		// is given.
		this.webView.saveState(bundle);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {		
		super.onStop();
	}

	private final class PageChromeClient extends WebChromeClient {
		@Override
		public final void onExceededDatabaseQuota(final String url,
				final String databaseIdentifier, final long currentQuota,
				final long estimatedSize, final long totalUsedQuota,
				final WebStorage.QuotaUpdater quotaUpdater) {
			// Grants double the page's estimated need, for example 10 MB for an estimate of 5 MB,
			// ignoring the current and total quotas.
			quotaUpdater.updateQuota(estimatedSize * 2L);
		}

		@Override
		public final void onGeolocationPermissionsShowPrompt(
				final String origin, final GeolocationPermissions.Callback cb) {
			// When the flag is off every origin is denied. Otherwise both location permissions
			// already granted allow at once; if either is missing, the prompt is parked and
			// permission is requested either directly or after a rationale dialog.
			if (geolocationEnabled) {
				if (ContextCompat.checkSelfPermission(Custompage669290.this,
						"android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED
						&& ContextCompat
								.checkSelfPermission(
										Custompage669290.this,
										"android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
					cb.invoke(origin, true, false);
				} else {
					Custompage669290.this.pendingGeoCallback = cb;
					Custompage669290.this.pendingGeoOrigin = origin;
					// The rationale dialog is shown only when the system says a rationale is due
					// for at least one of the two permissions.
					if (!ActivityCompat.shouldShowRequestPermissionRationale(
							Custompage669290.this,
							"android.permission.ACCESS_FINE_LOCATION")
							&& !ActivityCompat.shouldShowRequestPermissionRationale(
									Custompage669290.this,
									"android.permission.ACCESS_COARSE_LOCATION")) {
						ActivityCompat.requestPermissions(Custompage669290.this,
								Custompage669290.locationPermissions, 1);
					} else {
						final String message = Custompage669290.this
								.getString(R.string.location_permission_request);
						final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(
									final DialogInterface dialogInterface,
									final int which) {
								switch (which) {
								// Both buttons share this listener.
								case DialogInterface.BUTTON_POSITIVE: {
									ActivityCompat
											.requestPermissions(Custompage669290.this,
													Custompage669290.locationPermissions,
													1);
									return;
								}
								// The negative button and the cancel listener both deny the origin
								// without asking the system again.
								case DialogInterface.BUTTON_NEGATIVE: {
									Custompage669290.this.pendingGeoCallback
											.invoke(Custompage669290.this.pendingGeoOrigin,
													false, false);
									return;
								}
								default:
									return;
								}
							}
						};
						final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
							public void onCancel(
									final DialogInterface dialogInterface) {
								Custompage669290.this.pendingGeoCallback
										.invoke(Custompage669290.this.pendingGeoOrigin,
												false, false);
							}
						};
						new android.support.v7.app.AlertDialog.Builder(Custompage669290.this)
								.setMessage(message)
								.setPositiveButton(android.R.string.ok, clickListener)
								.setNegativeButton(android.R.string.cancel, clickListener)
								.setOnCancelListener(cancelListener).create().show();
					}
				}
			} else {
				cb.invoke(origin, false, false);
			}
		}
	}

	private final class PageWebViewClient extends WebViewClient {
		/**
		 * The last URL routed by this client; handleUrlOverride uses it to decide what an
		 * about:blank navigation should do.
		 */
		String lastUrl;

		private PageWebViewClient() {
			this.lastUrl = "";
		}

		/**
		 * Records the URI before launching so about:blank replay sees it even if the launch fails;
		 * any launch exception shows a toast and returns false.
		 */
		private boolean launchUriIntent(final Uri uri, final String scheme) {
			this.lastUrl = uri.toString();
			try {
				final Intent intent = IntentHelper.createIntent(uri, scheme);
				Custompage669290.this.startActivity(intent);
				return true;
			} catch (Exception ex) {
				Toast.makeText(Custompage669290.this
						.getApplicationContext(), R.string.no_app_found_to_open_url,
						Toast.LENGTH_SHORT).show();
				return false;
			}
		}

		/**
		 * Returns true when the URL is handled here and the WebView must not load it, false to let
		 * the WebView load it. Checks run in a fixed order: app links, tel, sms (only with
		 * external handling off), mailto, geo, market, vnd.youtube, the external-handling branch,
		 * and only then the asset and about:blank rules.
		 */
		private boolean handleUrlOverride(final WebView webView,
				final Uri uri) {
			final String scheme = uri.getScheme();
			final String url = uri.toString();
			if (UrlChecks.isAppLink(uri)) {
				if (!IntentHelper.openAppLink(Custompage669290.this, uri)) {
					Toast.makeText(
							Custompage669290.this.getApplicationContext(),
							Custompage669290.this.getString(
									R.string.failed_to_open_url,
									UrlChecks.getDisplayUrl(uri)),
							Toast.LENGTH_SHORT).show();
				}
				this.lastUrl = uri.toString();
				return true;
			}
			// ACTION_DIAL opens the dialer with the number filled in rather than placing the call.
			if ("tel".equals(scheme)) {
				this.launchIntent(Intent.ACTION_DIAL,
						UriIntents.adjust(UrlChecks.getTelUri(uri), 5432),
						R.string.dialer_not_available);
				return true;
			}
			if (!Custompage669290.this.handleExternalUrls
					&& ("sms".equals(scheme) || "smsto".equals(scheme))) {
				this.launchUriIntent(UriIntents.adjust(uri, 5432), scheme);
				return true;
			}
			if ("mailto".equals(scheme)) {
				this.launchIntent(Intent.ACTION_VIEW,
						UriIntents.adjust(uri, 5418),
						R.string.no_email_clients_configured);
				return true;
			}
			if ("geo".equals(scheme)) {
				this.launchIntent(Intent.ACTION_VIEW,
						UriIntents.adjust(uri, 5418),
						R.string.no_app_found_to_open_map_location);
				return true;
			}
			if ("market".equals(scheme)) {
				this.launchIntent(Intent.ACTION_VIEW,
						UriIntents.adjust(uri, 5432),
						R.string.no_app_found_to_open_market_link);
				return true;
			}
			if ("vnd.youtube".equals(scheme)) {
				this.launchIntent(Intent.ACTION_VIEW,
						UriIntents.adjust(uri, 5383),
						R.string.no_app_found_to_open_url);
				return true;
			}
			// With external handling on, URLs that UrlChecks says open in the WebView load there
			// and all others go to another app. If a step throws, the toast names the shortened
			// original for WebView URLs, the converted URI if it was built, or else the original
			// URI.
			if (Custompage669290.this.handleExternalUrls) {
				String externalUrl = null;
				Uri externalUri = null;
				try {
					if (UrlChecks.opensInWebView(uri)) {					
							this.lastUrl = url;						
						return false;
					}
					externalUri = UriIntents.toExternalUri(uri);
					externalUrl = externalUri.toString();
					try {
						IntentHelper.openUrl(webView.getContext(), externalUrl);
					} catch (ActivityNotFoundException e) {
						Toast.makeText(
								Custompage669290.this.getApplicationContext(),
								R.string.no_app_found_to_open_url,
								Toast.LENGTH_SHORT).show();
					}
					this.lastUrl = externalUrl;
				} catch (Exception e) {
					if (UrlChecks.opensInWebView(uri)) {
						Toast.makeText(Custompage669290.this.getApplicationContext(),
								Custompage669290.this.getString(R.string.failed_to_open_url,
										UrlChecks.shortenForDisplay(UrlChecks.getDisplayUrl(uri))),
								Toast.LENGTH_SHORT).show();
						this.lastUrl = url;
						return true;
					}
					if (externalUri != null) {
						Toast.makeText(Custompage669290.this.getApplicationContext(),
								Custompage669290.this.getString(R.string.failed_to_open_url,
										UrlChecks.getDisplayUrl(externalUri)),
								Toast.LENGTH_SHORT).show();
						this.lastUrl = externalUrl;
						return true;
					}
					Toast.makeText(Custompage669290.this.getApplicationContext(),
							Custompage669290.this.getString(R.string.failed_to_open_url,
									UrlChecks.getDisplayUrl(uri)),
							Toast.LENGTH_SHORT).show();
					this.lastUrl = url;
				}
				return true;
			}
			// The WebView's own asset base URL is allowed to load without being recorded.
			if ("file:///android_asset/webkit/".equals(url)) {
				return false;
			}
			// Ordinary URLs load in the WebView and are remembered; only about:blank goes on to
			// the replay logic below.
			if (!"about:blank".equalsIgnoreCase(url)) {
				this.lastUrl = url;
				return false;
			}
			// On about:blank the blank page is never loaded. If the last URL used an app-handled
			// scheme, it is routed again, so after tel:123 the dialer reopens; otherwise the last
			// URL is reloaded in the WebView.
			final Uri lastUri = Uri.parse(this.lastUrl);
			boolean knownScheme = false;
			if (lastUri != null) {
				final String lastScheme = lastUri.getScheme();
				knownScheme = ("mivorio".equals(lastScheme) || "tel".equals(lastScheme)
						|| "mailto".equals(lastScheme) || "geo".equals(lastScheme)
						|| "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme)
						|| "sms".equals(lastScheme) || "smsto".equals(lastScheme));
			}
			if (knownScheme) {
				this.handleUrlOverride(webView, lastUri);
			} else {
				webView.loadUrl(this.lastUrl);
			}
			return true;
		}

		/**
		 * A message id of 0 suppresses the failure toast; the URI is recorded before launching, as
		 * in launchUriIntent.
		 */
		private boolean launchIntent(String action, Uri uri,
				int messageResourceId) {
			this.lastUrl = uri.toString();
			try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true;
			} catch (Exception ex) {
				if (messageResourceId != 0) {
					Toast.makeText(getApplicationContext(), messageResourceId,
							Toast.LENGTH_SHORT).show();
				}
				return false;
			}
		}

		@Override
		public final void onLoadResource(final WebView webView, final String url) {
		}

		@Override
		public final void onPageFinished(final WebView webView, final String url) {
			// Clears the flag that onCreateOptionsMenu checks, stops the refresh animation and
			// flushes cookies so the finished page's cookies are stored.
			Custompage669290.this.loading = false;
			if (Custompage669290.this.refreshItem != null) {
				android.support.v4.view.MenuItemCompat.collapseActionView(Custompage669290.this.refreshItem);
			}
			CookieSyncManager.getInstance().sync();
		}

		@Override
		public final void onPageStarted(final WebView webView, final String url,
				final Bitmap favicon) {
			Custompage669290.this.loading = true;
			Custompage669290.this.startRefreshAnimation();
		}

		@Override
		public final void onReceivedError(final WebView webView,
				final int errorCode, final String description, final String failingUrl) {
		}

		@Override
		public final WebResourceResponse shouldInterceptRequest(
				final WebView webView, final String url) {
			return super.shouldInterceptRequest(webView, url);
		}

		/**
		 * API 24 and later deliver a request object; its URL takes the same route as the string
		 * overload.
		 */
		@TargetApi(24)
		@Override
		public final boolean shouldOverrideUrlLoading(final WebView view,
				final WebResourceRequest request) {
			return this.handleUrlOverride(view, request.getUrl());
		}

		@Override
		public final boolean shouldOverrideUrlLoading(final WebView webView,
				final String url) {
			// A null or empty URL is consumed so the WebView loads nothing; lastUrl takes that
			// value.
			if (url == null || url.equals("")) {
				this.lastUrl = url;
				return true;
			}
			return this.handleUrlOverride(webView, Uri.parse(url));
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}
}
