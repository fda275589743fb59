/*
 * An Android screen that shows one web page in a WebView with JavaScript, DOM storage, zoom and
 * cookies turned on, and routes each clicked link either into the view or out to another app.
 * onCreate configures the view and picks what to load: an asset path from an intent extra, a saved
 * WebView state, or a page named by a string resource. PageViewClient sets the pageLoading flag
 * and expands or collapses the refresh action view as pages start and finish, and sorts each URL
 * by scheme; its lastUrl field remembers the last link it handled. PageChromeClient answers
 * geolocation prompts by checking runtime location permissions, parking the pending callback and
 * origin in fields that onRequestPermissionsResult later consumes. The lifecycle methods pause and
 * resume the WebView and cookie syncing.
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

public class Custompage669713 extends MivorioActivity {

    /**
     * Static, so every instance of this screen shares one helper; only isParentReachable uses it.
     */
    private static MivorioActivity.ParentReachability navigationHelper = new MivorioActivity.ParentReachability();

	/**
	 * -1 means not resolved yet; onCreate resolves it only while the field still holds -1.
	 */
	int themeResId = -1;
	WebView webView;
	/**
	 * Assigned in onCreateOptionsMenu and null until the menu is inflated, so every user checks
	 * for null first.
	 */
	MenuItem refreshItem;
	private int savedIndex = -1;
	/**
	 * When true, handleUrl hands any URL that UrlChecks does not keep in the WebView to another
	 * app. When false, sms and smsto links go through launchUriIntent, and other URLs fall through
	 * to the asset and about:blank checks.
	 */
	private boolean handleExternalUrls = true;
	/**
	 * Set by onPageStarted and cleared by onPageFinished; onCreateOptionsMenu reads it so a menu
	 * created mid-load still shows the refresh animation.
	 */
	private boolean pageLoading = false;
	/**
	 * Only assigned here, so the settings call in onCreate is skipped and
	 * onGeolocationPermissionsShowPrompt denies every origin.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * One flag drives five zoom and viewport settings in onCreate.
	 */
	private boolean zoomEnabled = true;


    /**
     * Looks up a public no-argument WebView method by name and calls it through reflection. A
     * missing method, denied access or an exception thrown inside the call are all swallowed, so
     * the call quietly does nothing; onPause and onResume use it.
     */
    private void invokeWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                WebView.class.getMethod(methodName).invoke(webView);
            } catch (NoSuchMethodException e) { // No such method
			} catch (IllegalAccessException e) { // Illegal Access
			} catch (InvocationTargetException e) {}
        }
    }

	/**
	 * Expanding the action view is what shows the loading indicator; before the menu exists this
	 * does nothing.
	 */
	protected final void startRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Custompage669713_activity_title);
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
		return navigationHelper.isReachable(this, "material");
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

		// A value already set on this instance is kept.
		if (themeResId == -1) {
			themeResId = ThemeResolver.resolve(this);
		}

		setToolbarTitle(R.string.Custompage669713_activity_title);

		// The sync manager instance must exist before onPause, onResume and onPageFinished call
		// getInstance on it.
		CookieSyncManager.createInstance(this);
		
		webView = (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(new PageChromeClient());
		// Geolocation is switched on in the settings only when the flag allows it.
		if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
		webView.setWebViewClient(new PageViewClient());
		
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// Built from the package name, so package "a.b" gives "/data/data/a.b/databases/".
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName()
				+"/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		// Mixed content mode and third-party cookie settings exist only from API 21 on.
		if (android.os.Build.VERSION.SDK_INT >= 21) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
 			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		if (android.os.Build.VERSION.SDK_INT > 7) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		// With zoomEnabled true, pinch zoom is on, the on-screen buttons stay hidden, and the page
		// starts zoomed out to fit a wide viewport.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
				
		String navLink = "";
		Intent intent = getIntent();
		if (intent != null) {
		    // getStringExtra returns null when the extra is absent, and the check below treats
		    // that like an empty string.
		    navLink = intent.getStringExtra("com.mivorio.dev741423.app815145.NAVIGATION_PAGE");
		}

        // Each download is handed to an ACTION_VIEW intent with the server's MIME type; if no
        // activity accepts it, the bare URL goes to IntentHelper.openUrl instead.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                try {
                    final Intent downloadIntent = new Intent(Intent.ACTION_VIEW);
                    downloadIntent.setDataAndType(Uri.parse(url), mimetype);
                    startActivity(downloadIntent);
                } catch (ActivityNotFoundException e) {
                    IntentHelper.openUrl(webView.getContext(), url);
                }
            }
        });
		
		if(navLink!=null && !navLink.equals("")) {
			String page = "file:///android_asset/" + "Custompage669713" + navLink;
			webView.loadUrl(page);

		} else if (savedInstanceState != null) {
		    webView.restoreState(savedInstanceState);
		} else {
			webView.loadUrl(getString(R.string.Custompage669713_webview_content));
		}

		findViewById(R.id.contentAdLayout);
		int adMode = AdConfig.Settings.mode;
		AdManager.loadAds();

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);
		// Kept so the page callbacks can start and stop the refresh animation.
		refreshItem = menu.findItem(R.id.refresh);
		// A page may already be loading when the menu is created late.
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
		// Back first walks the WebView's history; only when there is none does the default back
		// handling run.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
			case R.id.refresh:
				if (webView != null) {
					// Reloading fires onPageStarted, which restarts the refresh animation.
					webView.reload();
				}
				return true;

            default:
            	return super.onOptionsItemSelected(item);
	    }
	}

	@Override
	protected void onPause() {
		super.onPause();
        invokeWebViewMethod("onPause");
		// Cookie syncing stops while paused and starts again in onResume.
		CookieSyncManager.getInstance().stopSync();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only a location request with a pending callback and origin is answered here; anything
        // else goes to the base class.
        if (requestCode == ANDROID_PERMISSION_REQUEST_LOCATION && geoCallback != null && geoOrigin != null) {
            // Granted only if every requested permission was granted
            boolean granted = grantResults.length > 0;
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                    break;
                }
            }
            // The false retain flag keeps the WebView from remembering the answer. The fields are
            // cleared afterwards so a later result cannot invoke the same callback twice.
            geoCallback.invoke(geoOrigin, granted, false);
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
        // The saved state feeds the restoreState branch in onCreate when no navigation extra is
        // given.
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

	private final class PageViewClient extends WebViewClient {		
		/**
		 * The last URL handled by this client; the about:blank branch of handleUrl replays it.
		 */
		String lastUrl = "";

		@Override
		public final void onLoadResource(WebView view, String url) {
			// nothing happens here
		}

		@Override
		public final void onPageFinished(WebView view, String url) {
			pageLoading = false;

			if (refreshItem != null) {
				android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
			}
			
			// Cookies are flushed to storage after each finished page.
			CookieSyncManager.getInstance().sync();
		}
		
		@Override
		public final void onPageStarted(WebView view, String url, Bitmap favicon) {
			pageLoading = true;

			startRefreshAnimation();
		}

		@Override
		public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		}

		@Override
		public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}
		
		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {			
			// The request-based overload is used from API 24 on; both overloads end in handleUrl.
			return handleUrl(view, request.getUrl());
		}
		
		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A null or empty URL is consumed, so the WebView loads nothing.
			if (url == null || url.equals("")) {
				lastUrl = url;
				return true;
			}

			return handleUrl(view, Uri.parse(url));
		}

		/**
		 * Returns true when startActivity succeeds. On any exception it shows the given message
		 * unless that message is 0, and returns false. The callers here ignore the result and
		 * report the URL as handled either way.
		 */
		private boolean launchIntent(String launchAction, Uri uri, int errorMessage) {
			lastUrl = uri.toString();
			try {
				Intent intent = new Intent(launchAction, uri);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				if (errorMessage != 0) { Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show(); }
			}

			return false;
		}

		/**
		 * The string passed on is the scheme from handleUrl; on failure a generic no-app message
		 * is shown whatever that string holds.
		 */
		private boolean launchUriIntent(Uri uri, String errorMessage) {
			lastUrl = uri.toString();
			try {
				Intent intent = IntentHelper.createIntent(uri, errorMessage);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
			}

			return false;
		}

		/**
		 * Returning true tells the WebView the link was dealt with elsewhere, and false lets it
		 * load the URL itself. App links, tel, sms when allowed, mailto, geo, market and
		 * vnd.youtube are checked in that order, and each one is consumed whether or not an app
		 * opened.
		 */
		private boolean handleUrl(WebView view, Uri uri) {
			String scheme = uri.getScheme();
			String url = uri.toString();

			// Intent URLs
			if (UrlChecks.isAppLink(uri)) {
				if (!IntentHelper.openAppLink(Custompage669713.this, uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecks.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = uri.toString();
				return true;
			}

			// Telephone URLs
			if ("tel".equals(scheme)) {
				// The number is taken out of the URI and rebuilt into a new URI for the dialer
				// intent.
				final Uri tUri = UriIntents.fromString(UrlChecks.getPhoneNumber(uri), 5432);
				launchIntent(Intent.ACTION_DIAL, tUri, R.string.dialer_not_available);
				return true;
			}

			if (!handleExternalUrls) {
				if ("sms".equals(scheme) || "smsto".equals(scheme)) {
					Uri sUri = UriIntents.adjust(uri, 5432);
					launchUriIntent(sUri, scheme);
					return true;
				}
			}

			// Email URLs
			if ("mailto".equals(scheme)) {
				final Uri mUri = UriIntents.adjust(uri, 5418);
				launchIntent(Intent.ACTION_VIEW, mUri, R.string.no_email_clients_configured);
				return true;
			}

			// Geo URLs
			if ("geo".equals(scheme)) {
				final Uri gUri = UriIntents.adjust(uri, 5418);
				launchIntent(Intent.ACTION_VIEW, gUri, R.string.no_app_found_to_open_map_location);
				return true;
			}

			// Market URLs
			if ("market".equals(scheme)) {
				final Uri mUri = UriIntents.adjust(uri, 5432);
				launchIntent(Intent.ACTION_VIEW, mUri, R.string.no_app_found_to_open_market_link);
				return true;
			}

			// YouTube URLs
			if ("vnd.youtube".equals(scheme)) {
				final Uri vUri = UriIntents.adjust(uri, 5383);
				launchIntent(Intent.ACTION_VIEW, vUri, R.string.no_app_found_to_open_url);
				return true;
			}

			// With external handling on, every URL left over is settled inside this block, so the
			// asset and about:blank checks below are never reached.
			if (handleExternalUrls) {
				Uri shouldOverrideUri = null;
				String overrideUrl = null;
				try {
					// A URL meant for the WebView returns false and loads in place.
					if (UrlChecks.opensInWebView(uri)) {
						lastUrl = url;
						return false;
					}
					// Any exception from the conversion skips to the messages below. An
					// ActivityNotFoundException from openUrl is caught by the inner handler, so
					// that case still ends with lastUrl set and true returned.
					shouldOverrideUri = UriIntents.toExternalUri(uri);
					overrideUrl = shouldOverrideUri.toString();
					try {
						IntentHelper.openUrl(view.getContext(), overrideUrl);
					} catch (ActivityNotFoundException e) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					lastUrl = overrideUrl;
					return true;
				} catch (Exception e) {
					// fall through to the failure message below
				}

				// The message shows the original URL (shortened) if it belongs in the WebView, the
				// converted URL if conversion got that far, and otherwise the original URL.
				if (UrlChecks.opensInWebView(uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecks.shortenForDisplay(UrlChecks.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
				} else if (shouldOverrideUri != null) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecks.getDisplayUrl(shouldOverrideUri)), Toast.LENGTH_SHORT).show();
					lastUrl = overrideUrl;
					return true;
				} else {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecks.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = url;
				return true;
			}

			// Reached only when handleExternalUrls is false; this asset directory URL loads in the
			// WebView.
			if ("file:///android_asset/webkit/".equals(url)) {
				return false;
			} else if ("about:blank".equalsIgnoreCase(url)) {
				Uri lastUri = Uri.parse(lastUrl);
				boolean isApp = false;
				if (lastUri != null) {
					String lastScheme = lastUri.getScheme();
					isApp = ("mivorio".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) ||
							"geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) ||
							"sms".equals(lastScheme) || "smsto".equals(lastScheme));
				}
				if (isApp) {
					handleUrl(view, lastUri);
				} else {
					view.loadUrl(lastUrl);
				}
				return true;
			}

			// Any other URL is recorded and loaded by the WebView itself.
			lastUrl = url;
			return false;
		}
		
	}

    /**
     * Request code that onRequestPermissionsResult matches to recognise this screen's location
     * request.
     */
    private static final int ANDROID_PERMISSION_REQUEST_LOCATION = 1;
    /**
     * Pending prompt state, set only while a permission request or rationale dialog is
     * outstanding.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;
    /**
     * Fine and coarse location are always requested together.
     */
    private static String[] locationPermissions = new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };


    private final class PageChromeClient extends WebChromeClient {

        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier,
            long currentQuota, long estimatedSize, long totalUsedQuota,
            WebStorage.QuotaUpdater quotaUpdater) {
            // Grant twice the estimated database size
            quotaUpdater.updateQuota( (long) (estimatedSize * 2));
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            // When disabled, the else branch denies the origin without asking the user.
            if (geolocationEnabled) {
                // Are the location permissions already granted? If not, request them
                if (android.support.v4.content.ContextCompat.checkSelfPermission(Custompage669713.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        && android.support.v4.content.ContextCompat.checkSelfPermission(Custompage669713.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    // Both permissions are already granted, so the origin is allowed at once
                    // without retaining the decision.
                    callback.invoke(origin, true, false);
                } else {
                    geoCallback = callback;
                    geoOrigin = origin;
                    // When the system says a rationale is due for either permission, a dialog
                    // explains it first. OK requests the permissions, while Cancel or dismissing
                    // the dialog denies the origin.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Custompage669713.this, Manifest.permission.ACCESS_FINE_LOCATION)
                            || ActivityCompat.shouldShowRequestPermissionRationale(Custompage669713.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        String message = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int button) {
                                switch (button) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Custompage669713.this, locationPermissions, ANDROID_PERMISSION_REQUEST_LOCATION);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        geoCallback.invoke(geoOrigin, false, false);
                                        break;
                                }
                            }
                        };
                        new android.support.v7.app.AlertDialog.Builder(Custompage669713.this)
                                .setMessage(message) 
                                .setPositiveButton(android.R.string.ok, listener)
                                .setNegativeButton(android.R.string.cancel, listener)
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public final void onCancel(DialogInterface dialog) {
                                        geoCallback.invoke(geoOrigin, false, false);
                                    }
                                })
                                .create()
                                .show();
                    } else {
                        // Without a rationale the request goes out directly, and the answer
                        // arrives in onRequestPermissionsResult.
                        ActivityCompat.requestPermissions(Custompage669713.this, locationPermissions, ANDROID_PERMISSION_REQUEST_LOCATION);
                    }
                }
            } else {
                callback.invoke(origin, false, false);
            }
        }

    }

}
