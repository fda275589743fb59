/*
 * Hosts one WebView and sets it up for JavaScript, storage, zoom, cookies and downloads. The first
 * page comes from a navigation extra, from saved state, or from a string resource. A chrome client
 * answers page location requests; when it must ask the user, it stores the WebView's callback in
 * two fields until onRequestPermissionsResult or a dialog answers it. A view client sends each
 * navigation to dial, mail, map, store, video or external-browser intents by scheme, and lets the
 * WebView load only the URLs it keeps. The loading flag and the refresh menu item are shared by
 * the client and the menu code to drive the refresh spinner.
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

public class Custompage669666 extends MivorioActivity {
    /**
     * Sent with both location permissions at once and matched in onRequestPermissionsResult, so
     * that only that request answers a pending page callback.
     */
    private static final int LOCATION_PERMISSION_REQUEST_CODE = 1;
    private static String[] locationPermissions = {"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};
	/**
	 * Static, so every instance shares it; isParentReachable queries it with the "material" key.
	 */
	private static MivorioActivity.ParentReachability reachability = new MivorioActivity.ParentReachability();
    WebView webView;
    MenuItem refreshMenuItem;
	/**
	 * -1 means not yet resolved; onCreate fills it once from the theme's homeAsUpIndicator
	 * attribute.
	 */
	int navIconResId = -1;
	private int unusedState = -1;
	/**
	 * While true, every URL not caught by an earlier scheme branch in handleUrl goes through the
	 * external-URL branch, including sms and smsto, whose own branch runs only when this is false.
	 */
	private boolean handleExternalUrls = true;
	/**
	 * Set in onPageStarted and cleared in onPageFinished; onCreateOptionsMenu reads it so a menu
	 * built during a load still shows the spinner.
	 */
	private boolean loading = false;
	/**
	 * While false, onCreate leaves WebView geolocation off and the chrome client denies every
	 * location prompt.
	 */
	private boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;
	/**
	 * Set together with pendingGeoOrigin only while a permission request or rationale dialog is
	 * open, and cleared once the system result has been passed to it.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;

    /**
     * Looks up a public no-argument WebView method by name and calls it through reflection; a
     * missing method or a failed call is silently ignored, and a null webView makes this a no-op.
     */
    private void invokeWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                Method method = WebView.class.getMethod(methodName);
                method.invoke(webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }

	/**
	 * The refresh item's expanded action view acts as the loading spinner; before the menu exists
	 * there is nothing to expand.
	 */
	protected final void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Custompage669666_activity_title);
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
		return reachability.isReachable(this, "material");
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

		if (navIconResId == -1) {
			navIconResId = ThemeUtils.getResourceId(getTheme(), R.attr.homeAsUpIndicator);
		}

		setToolbarTitle(R.string.Custompage669666_activity_title);

        // The sync manager must exist before onResume, onPause and onPageFinished call getInstance
        // on it.
        CookieSyncManager.createInstance(this);

		int webViewId = R.id.webView1;

		webView = (WebView)findViewById(webViewId);

        webView.setWebChromeClient(new ChromeClientImpl());

		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}

		webView.setWebViewClient(new WebViewClientImpl());

        webView.getSettings().setJavaScriptEnabled(true);

        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);

		// Storage goes under the app's own data directory, built from the package name.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);

        // On API 21 and above, mixed content runs in compatibility mode and this WebView accepts
        // third-party cookies; older versions keep the defaults.
        if (Build.VERSION.SDK_INT >= 21) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptThirdPartyCookies(webView, true);
        }

		if (Build.VERSION.SDK_INT > 7) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		// One flag drives zoom support, overview mode and wide viewport; the on-screen zoom
		// buttons stay hidden even when pinch zoom is on.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

        webView.setDownloadListener(new DownloadListener() {
            @Override
            public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // Any app that can VIEW the URL with its MIME type takes the download; if none
                // exists, IntentHelper.openUrl gets the bare URL instead.
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
					IntentHelper.openUrl(webView.getContext(), url);
                }
            }
        });

        String webViewNavPath = "";

        Intent intent = getIntent();
        if (intent != null) {
			// getStringExtra returns null when the extra is absent, hence the null check below.
			webViewNavPath = intent.getStringExtra("com.mivorio.dev741423.app815145.NAVIGATION_PAGE");
		}

        if (webViewNavPath != null && !webViewNavPath.equals("")) {
            String url = "file:///android_asset/Custompage669666" + webViewNavPath;
            webView.loadUrl(url);
		} else if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
		} else {
            webView.loadUrl(getString(R.string.Custompage669666_webview_content));
		}

		findViewById(R.id.contentAdLayout);
		int adConfig = AdConfig.Settings.mode;
		AdManager.loadAds();
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.webview_options_menu, menu);

		MenuItem item = menu.findItem(R.id.refresh);
		refreshMenuItem = item;

		// A page can start loading before the menu exists, so the spinner is started here for that
		// case.
		if (loading) {
			startRefreshAnimation();
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		findViewById(R.id.contentAdLayout);
		int adConfig = AdConfig.Settings.mode;
		// Repeats the ad setup from onCreate whenever this callback runs.
		AdManager.loadAds();
	}

	@Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back walks the WebView history first; only with no history left does the activity handle
        // the key.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// Returns true even when there is no WebView, so the refresh item is always consumed here.
		if (id == R.id.refresh) {
			if (webView != null) {
				webView.reload();
			}

			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
    protected void onPause() {
        super.onPause();
        // Pauses the WebView and stops cookie syncing; onResume reverses both in the same order.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Results for other request codes, or arriving with nothing pending, go to the base class
		// untouched.
		if (requestCode != LOCATION_PERMISSION_REQUEST_CODE || pendingGeoCallback == null || pendingGeoOrigin == null) {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			return;
		}

		boolean granted = false;

		// Grant needs at least one result and all granted: an empty array from a cancelled request
		// counts as denied, and [GRANTED, DENIED] also gives false.
		if (grantResults.length > 0) {
			granted = true;
			for (int result : grantResults) {
				if (result != PackageManager.PERMISSION_GRANTED) {
					granted = false;
					break;
				}
			}
		}

		// The third argument false asks the WebView not to retain the decision, so later prompts
		// come back here.
		pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);

		// Clearing stops a later unrelated result from reaching an already answered callback.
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
        // The WebView history is saved with the screen's state. onCreate restores it only when no
        // navigation extra is present.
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

	private final class ChromeClientImpl extends WebChromeClient {
        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // The new quota is twice the estimate whatever the current quota, for example an
            // estimate of 5 MB gives a 10 MB quota.
            long expandedQuota = estimatedSize * 2;
            quotaUpdater.updateQuota(expandedQuota);
        }

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			if (geolocationEnabled) {
				// If either permission is missing, the callback and origin are stored first,
				// because the answer arrives later from the dialog or onRequestPermissionsResult.
				if ((ContextCompat.checkSelfPermission(Custompage669666.this, "android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED) || (ContextCompat.checkSelfPermission(Custompage669666.this, "android.permission.ACCESS_COARSE_LOCATION") != PackageManager.PERMISSION_GRANTED)) {
					pendingGeoCallback = callback;
					pendingGeoOrigin = origin;

					// When a rationale is due, a dialog explains it: OK starts the system request,
					// while Cancel or dismissing denies at once. Either way this method returns
					// without answering the callback itself.
					if (ActivityCompat.shouldShowRequestPermissionRationale(Custompage669666.this, "android.permission.ACCESS_FINE_LOCATION") || ActivityCompat.shouldShowRequestPermissionRationale(Custompage669666.this, "android.permission.ACCESS_COARSE_LOCATION")) {
						String prompt = getString(R.string.location_permission_request);

						DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_NEGATIVE:
										pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
										break;
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Custompage669666.this,
												locationPermissions,
												LOCATION_PERMISSION_REQUEST_CODE);
										break;
								}
							}
						};

						DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
							}
						};

						new android.support.v7.app.AlertDialog.Builder(Custompage669666.this)
								.setMessage(prompt)
								.setPositiveButton(android.R.string.ok, listener)
								.setNegativeButton(android.R.string.cancel, listener)
								.setOnCancelListener(cancelListener)
								.create()
								.show();

						return;
					} else {
						ActivityCompat.requestPermissions(Custompage669666.this,
								locationPermissions,
								LOCATION_PERMISSION_REQUEST_CODE);
						return;
					}
				}

				// Both permissions are already held, so the page is allowed without asking.
				callback.invoke(origin, true, false);
			} else {
				callback.invoke(origin, false, false);
			}
		}
    }

	private final class WebViewClientImpl extends WebViewClient {
		/**
		 * Last URL handled, handed off or loaded; the about:blank branch returns to it.
		 */
		String lastUrl = "";

		/**
		 * Records the URI before trying, so lastUrl changes even on failure; any exception from
		 * building or starting the intent shows a toast and returns false.
		 */
		private boolean startExternalIntent(Uri uri, String scheme) {
			lastUrl = uri.toString();

			try {
				Intent intent = IntentHelper.createIntent(uri, scheme);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
			}

			return false;
		}

		@Override
		public final void onLoadResource(WebView view, String url) {
		}

		@Override
		public final void onPageFinished(WebView view, String url) {
			// Clears the loading state, collapses the spinner and flushes cookies to storage.
			loading = false;
			if (refreshMenuItem != null) {
				android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
			}

			CookieSyncManager.getInstance().sync();
		}

		@Override
		public final void onPageStarted(WebView view, String url, Bitmap myFavicon) {
			// Start the animation
			loading = true;

			startRefreshAnimation();
		}

		@Override
		public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		}

		/**
		 * Returns true when the URL was dealt with here and the WebView must not load it, false to
		 * let the WebView load it. Branch order matters: app links first, then fixed schemes, then
		 * the external branch when handleExternalUrls is true, which leaves the asset, about:blank
		 * and default branches reachable only when it is false.
		 */
		private boolean handleUrl(WebView view, Uri uri) {
			final String scheme = uri.getScheme();
			final String uriString = uri.toString();

			if (UrlChecks.isAppLink(uri)) {
				if (!IntentHelper.openAppLink(Custompage669666.this, uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecks.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = uri.toString();
				return true;
			} else if ("tel".equals(scheme)) {
				// ACTION_DIAL opens the dialer with the number filled in rather than placing the
				// call.
				startIntentWithFallback(Intent.ACTION_DIAL, UriIntents.adjust(UrlChecks.getTelUri(uri), 5432), R.string.dialer_not_available);
				return true;
			} else if (!handleExternalUrls && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				Uri parsedUri = UriIntents.adjust(uri, 5432);
				startExternalIntent(parsedUri, scheme);
				return true;
			} else if ("mailto".equals(scheme)) {
				startIntentWithFallback(Intent.ACTION_VIEW, UriIntents.adjust(uri, 5418), R.string.no_email_clients_configured);
				return true;
			} else if ("geo".equals(scheme)) {
				startIntentWithFallback(Intent.ACTION_VIEW, UriIntents.adjust(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			} else if ("market".equals(scheme)) {
				startIntentWithFallback(Intent.ACTION_VIEW, UriIntents.adjust(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			} else if ("vnd.youtube".equals(scheme)) {
				startIntentWithFallback(Intent.ACTION_VIEW, UriIntents.adjust(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			} else if (handleExternalUrls) {
				String newUrlString = null;
				Uri newUri = null;
				boolean failed = false;

				try {
					// URLs the check keeps inside the WebView are recorded and loaded there;
					// others are converted to an external URI. An exception from the check or the
					// conversion marks the attempt as failed.
					if (UrlChecks.opensInWebView(uri)) {
						lastUrl = uriString;
						return false;
					} else {
						newUri = UriIntents.toExternalUri(uri);
						newUrlString = newUri.toString();
					}
				} catch (Exception ex) {
					failed = true;
				}

				if (!failed) {
					try {
						try {
							// A missing app shows a toast but still counts as handled; any other
							// exception falls through to the failure report below.
							IntentHelper.openUrl(view.getContext(), newUrlString);
						} catch (ActivityNotFoundException e) {
							Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
						}

						lastUrl = newUrlString;
						return true;
					} catch (Exception e) {
					}
				}

				// Opening the URL failed: report it
				if (UrlChecks.opensInWebView(uri)) {
					// The message shows the shortened original if it belonged in the WebView, the
					// converted URI if conversion succeeded, or else the original; every path
					// returns true, so the failing URL is never loaded.
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecks.shortenForDisplay(UrlChecks.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
				} else if (newUri != null) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecks.getDisplayUrl(newUri)), Toast.LENGTH_SHORT).show();
					lastUrl = newUrlString;
					return true;
				} else {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecks.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = uriString;
				return true;
			} else if ("file:///android_asset/webkit/".equals(uriString)) {
				return false;
			} else if ("about:blank".equalsIgnoreCase(uriString)) {
				// Go back to the last URL instead of showing a blank page
				Uri lastUri = Uri.parse(lastUrl);
				// If the last URL had an intent-handled scheme, handleUrl runs again on it and
				// re-fires that intent; otherwise the last URL is loaded back into the WebView.
				boolean handled = lastUri != null &&
						("mivorio".equals(lastUri.getScheme()) ||
								"tel".equals(lastUri.getScheme()) ||
								"mailto".equals(lastUri.getScheme()) ||
								"geo".equals(lastUri.getScheme()) ||
								"market".equals(lastUri.getScheme()) ||
								"vnd.youtube".equals(lastUri.getScheme()) ||
								"sms".equals(lastUri.getScheme()) ||
								"smsto".equals(lastUri.getScheme()));

				if (handled) {
					handleUrl(view, lastUri);
				} else {
					view.loadUrl(lastUrl);
				}

				return true;
			} else {
				// Any other URL is recorded and loaded normally by the WebView.
				lastUrl = uriString;
				return false;
			}
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		/**
		 * On API 24 and above this request-based overload is used; both overloads end in
		 * handleUrl.
		 */
		@TargetApi(24)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			Uri uri = request.getUrl();

			return handleUrl(view, uri);
		}

		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A null or empty URL is consumed without loading, and lastUrl takes that value.
			if ((url == null) || url.equals("")) {
				lastUrl = url;
				return true;
			}

			Uri uri = Uri.parse(url);

			return handleUrl(view, uri);
		}

		/**
		 * Builds a plain intent from the action and URI after recording the URI; on any failure it
		 * shows the given message unless the id is 0, and returns false.
		 */
		private boolean startIntentWithFallback(String action, Uri uri, int failureMessageId) {
			lastUrl = uri.toString();

			try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				if (failureMessageId != 0) {
					Toast.makeText(getApplicationContext(), failureMessageId, Toast.LENGTH_SHORT).show();
				}
			}

			return false;
		}
	}
}
