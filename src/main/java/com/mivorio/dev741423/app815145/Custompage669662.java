/*
 * Hosts a WebView screen that loads a bundled asset page named by an intent extra, restores saved
 * WebView state, or falls back to a default URL from resources, and routes link taps by scheme.
 * UrlViewClient decides for each URL whether the WebView loads it or an Intent is started instead,
 * and records the last URL so an about:blank load can retry it. ChromeClient answers geolocation
 * prompts by checking runtime permissions. When it must wait, it keeps the WebView callback and
 * origin in fields until a dialog choice or onRequestPermissionsResult completes them. The loading
 * flag links the page callbacks to the refresh menu item, and the lifecycle hooks pause and resume
 * the WebView and cookie syncing.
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

import com.mivorio.dev741423.app815145.AdConfig;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Custompage669662 extends MivorioActivity {

	/**
	 * Both request sites send this array with request code 1, and onRequestPermissionsResult
	 * matches that code to route the reply back to the waiting geolocation callback.
	 */
	private static String[] LOCATION_PERMISSIONS = new String[] {
        "android.permission.ACCESS_FINE_LOCATION",
        "android.permission.ACCESS_COARSE_LOCATION"
    };

    /**
     * Set together with geoOrigin when a location prompt has to wait for a permission answer; both
     * are cleared after onRequestPermissionsResult answers, and a later prompt arriving before
     * then replaces them.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    WebView webView;
    MenuItem refreshItem;
    /**
     * A value of -1 means not yet resolved; onCreate fills it from ThemeResolver.resolve only
     * while it is still -1.
     */
    int themeResId = -1;
    private int pendingIndex = -1;
    
	@Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        if (themeResId == -1) {
            themeResId = ThemeResolver.resolve(this);
        }
        setToolbarTitle(R.string.Custompage669662_activity_title);
        
        // Initialize cookie sync manager
    	CookieSyncManager.createInstance(this);

    	webView = (WebView) this.findViewById(R.id.webView1);
    	
    	webView.setWebChromeClient(new ChromeClient());
    	// The field is initialised false at its declaration, so the WebView setting is switched on
    	// only if that value is true here.
    	if (geolocationEnabled) {
    		webView.getSettings().setGeolocationEnabled(true);
    	}
        webView.setWebViewClient(new UrlViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // The path is built from the package name; for example, a package a.b gives
        // /data/data/a.b/databases/.
        webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        // Mixed-content mode and third-party cookie acceptance are Lollipop APIs, so the version
        // check keeps older devices from calling them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        	webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        // All four zoom-related settings follow zoomEnabled (true by default), while the on-screen
        // zoom buttons stay hidden, so zooming is by gesture only.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        
    	// A download is offered to any app that can view the URL with its MIME type; if no such
    	// app exists, the URL is passed to IntentHelper.openUrl instead.
    	webView.setDownloadListener(new DownloadListener() {
    		@Override
    		public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
    				long contentLength) {
    			Intent i = new Intent(Intent.ACTION_VIEW);
    			i.setDataAndType(Uri.parse(url), mimetype);
    			try {
    				startActivity(i);
    			} catch (ActivityNotFoundException e) {
    				IntentHelper.openUrl(webView.getContext(), url);
    			}
    		}
    	});
    	
    	String page = "";
    	
    	Intent intent = getIntent();
    	if (intent != null) {
    		page = intent.getStringExtra("com.mivorio.dev741423.app815145.NAVIGATION_PAGE");
    	}
    	if (page != null && !page.equals("")) {
    		page = "file:///android_asset/" + "Custompage669662" + page;
    		webView.loadUrl(page);
    	} else if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
    	} else {
    		// Used only when there is neither a page extra nor saved state.
    		webView.loadUrl(getString(R.string.Custompage669662_webview_content));
    	}
		
		// Set up ads
		this.findViewById(R.id.contentAdLayout);
		int adType = AdConfig.Settings.mode;
		// Ads are requested here at creation and again in onDelayedAdLoad.
		AdManager.loadAds();
    }

	@Override
	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.webview_options_menu, menu);
    	// Kept so the page callbacks can expand or collapse it. A page that started before the
    	// menu existed is caught up here through the loading flag.
    	refreshItem = (MenuItem)menu.findItem(R.id.refresh);
    	if (loading) {
    		showLoadingIndicator();
    	}
        return super.onCreateOptionsMenu(menu);
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returns true even when webView is null, so the refresh item always counts as consumed.
		if (item.getItemId() == R.id.refresh) {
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
    	// Writes WebView history into the bundle that onCreate restores from when no page extra is
    	// present.
    	webView.saveState(outState);
	}

	/**
	 * Set true in onPageStarted and false in onPageFinished; read when the options menu is
	 * created.
	 */
	private boolean loading = false;

    @SuppressWarnings("deprecation")
	private final class UrlViewClient extends WebViewClient {

        /**
         * Last URL dispatched or loaded, starting empty; about:blank handling reuses it to retry.
         */
        String lastUrl = "";
        
    	/**
    	 * Builds the intent through IntentHelper.createIntent and returns false with a toast if
    	 * building or starting it throws anything. lastUrl is updated before the attempt, so it
    	 * holds the URI even when nothing opens it.
    	 */
    	private boolean launchExternalIntent(Uri uri, String scheme) {
    		boolean ok = true;
    		lastUrl = uri.toString();
    		try {
    			Intent intent = IntentHelper.createIntent(uri, scheme);
    			startActivity(intent);
    		} catch (Exception e) {
    			ok = false;
    			Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
    		}
    		return ok;
    	}

		/**
		 * Starts a plain intent for the given action; a fallbackMessage of 0 suppresses the toast
		 * on failure. As in launchExternalIntent, lastUrl is set before the attempt.
		 */
		private boolean launchIntentWithFallback(String action, Uri uri, int fallbackMessage) {
    		boolean ok = true;
    		lastUrl = uri.toString();
    		try {
    			Intent intent = new Intent(action, uri);
    			startActivity(intent);
    		} catch (Exception e) {
    			ok = false;
    			if (fallbackMessage != 0) {
    				Toast.makeText(getApplicationContext(), fallbackMessage, Toast.LENGTH_SHORT).show();
    			}
    		}
    		return ok;
    	}

    	/**
    	 * Returns true when the link was dispatched or consumed here, and false when the WebView
    	 * should load it itself. Checks run in this order: app links, tel, sms/smsto (only when
    	 * links are not handled internally), mailto, geo, market, vnd.youtube, then either the
    	 * internal-handling branch or the about:blank retry logic.
    	 */
    	private boolean handleUrl(WebView view, Uri uri) {
    		boolean handled = false;
    		
            String scheme = uri.getScheme();
            String url = uri.toString();
           
            // Open links with a custom scheme in the android system
            if (UrlChecks.isAppLink(uri)) {
            	boolean success = IntentHelper.openAppLink(Custompage669662.this, uri);
            	if (!success) {
            		Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecks.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show(); 
            	}
            	lastUrl = uri.toString();
            	return true;
            }
            
            // Check for tel links
            if ("tel".equals(scheme)) {
            	// Each scheme's URI passes through UriIntents.adjust with its own integer argument
            	// before launch. The launch result is ignored, and the link counts as handled
            	// either way.
            	Uri callUri = UriIntents.adjust(UrlChecks.getTelUri(uri), 5432);
            	launchIntentWithFallback(Intent.ACTION_DIAL, callUri, R.string.dialer_not_available);
            	return true;
            } else if (!handleLinksInternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {
            	Uri textUri = UriIntents.adjust(uri, 5432);
            	launchExternalIntent(textUri, scheme);
            	return true;
            } else if ("mailto".equals(scheme)) {
            	Uri emailUri = UriIntents.adjust(uri, 5418);
            	launchIntentWithFallback(Intent.ACTION_VIEW, emailUri, R.string.no_email_clients_configured);
            	return true;
            } else if ("geo".equals(scheme)) {
            	Uri geoUri = UriIntents.adjust(uri, 5418);
            	launchIntentWithFallback(Intent.ACTION_VIEW, geoUri, R.string.no_app_found_to_open_map_location);
            	return true;
            } else if ("market".equals(scheme)) {
            	Uri marketUri = UriIntents.adjust(uri, 5432);
            	launchIntentWithFallback(Intent.ACTION_VIEW, marketUri, R.string.no_app_found_to_open_market_link);
            	return true;
            } else if ("vnd.youtube".equals(scheme)) {
            	Uri youtubeUri = UriIntents.adjust(uri, 5383);
            	launchIntentWithFallback(Intent.ACTION_VIEW, youtubeUri, R.string.no_app_found_to_open_url);
            	return true;
            // Open all other links if handleLinksInternally is true
            } else if (handleLinksInternally) {
            	Uri externalUri = null;
            	String externalUrl = null;
            	try {
            		// Web links are loaded by the WebView itself
            		if (UrlChecks.opensInWebView(uri)) {
            			lastUrl = url;
            			return false;
            		}
            		externalUri = UriIntents.toExternalUri(uri);
            		externalUrl = externalUri.toString();

            		try {
	            		IntentHelper.openUrl(view.getContext(), externalUrl);
	            		
	            	} catch (ActivityNotFoundException e) {
	            		Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
	            	}
            		
            		lastUrl = externalUrl;
            		return true;
            	} catch (Exception e) {
            		if (UrlChecks.opensInWebView(uri)) {
            			Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecks.shortenForDisplay(UrlChecks.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show(); 
            		} else {
            			if (externalUri != null) {
            				Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecks.getDisplayUrl(externalUri)), Toast.LENGTH_SHORT).show(); 
                			lastUrl = externalUrl;
                			return true;
            			} else {
                			Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecks.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show(); 
            			}
            		}
            		lastUrl = url;
            		return true;
            	}
            } else {
                // Reached only when links are not handled internally; the webkit asset URL is left
                // to the WebView without updating lastUrl.
                if ("file:///android_asset/webkit/".equals(url)) {
                    handled = false;
                } else if ("about:blank".equalsIgnoreCase(url)) {
	            	// On about:blank, retry the previous URL
	                Uri olduri = Uri.parse(lastUrl);
	                String oldurischeme = olduri != null ? olduri.getScheme() : null;
	                // These are the schemes handled above plus "mivorio". They are dispatched
	                // again through handleUrl rather than loaded into the WebView.
	                if ("mivorio".equals(oldurischeme) || "tel".equals(oldurischeme) || "mailto".equals(oldurischeme) || "geo".equals(oldurischeme) || "market".equals(oldurischeme) || "vnd.youtube".equals(oldurischeme) || "sms".equals(oldurischeme) || "smsto".equals(oldurischeme)) {
	                	handleUrl(view, olduri);
                		handled = true;
	                } else {
	                	view.loadUrl(lastUrl);
	                	handled = true;
	                }
	            } else {
            		lastUrl = url;
            		handled = false;
	            }
            }
            
    		return handled;
    	}
 
        @TargetApi(Build.VERSION_CODES.N)
		@Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			// API 24 and later variant; it shares handleUrl with the string overload, so both
			// paths behave the same.
			Uri uri = request.getUrl();
			return handleUrl(view, uri);
        }
        
    	@Override
        public boolean shouldOverrideUrlLoading(WebView view, String urlString) {
            boolean shouldOverride;
            // A null or empty URL is consumed (true) so the WebView does not navigate, and lastUrl
            // takes that value.
            if (urlString != null && !urlString.equals("")) {
				Uri uri = Uri.parse(urlString);
				shouldOverride = handleUrl(view, uri);
            } else {
        		lastUrl = urlString;
        		shouldOverride = true;
            }
    		return shouldOverride;
        }

        @Override
        public WebResourceResponse shouldInterceptRequest (WebView view, String url){
           return super.shouldInterceptRequest(view, url);
        }
        
        @Override
        public void onLoadResource(WebView view, String url) {
        }
        
        @Override
        public void onPageFinished(WebView view, String url) {
        	// After each page, clears loading, collapses the refresh action view and flushes
        	// cookies through CookieSyncManager.
        	loading = false;
        	if (refreshItem != null) {
        		android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        	}
        	CookieSyncManager.getInstance().sync();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
        	// showLoadingIndicator does nothing until the menu exists; onCreateOptionsMenu later
        	// catches up by reading loading.
        	loading = true;
        	showLoadingIndicator();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }
    }

	/**
	 * Expanding the refresh item's action view marks a load in progress; onPageFinished collapses
	 * it again.
	 */
	protected final void showLoadingIndicator() {
		// Put the refresh item into its loading state
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Cookie syncing stops while paused and restarts in onResume, which also resumes the
		// WebView the same way.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
	}

	/**
	 * Looks up a public no-argument WebView method by name and calls it on webView. Lookup and
	 * invocation failures are caught and ignored so the lifecycle call continues, and nothing
	 * happens while webView is null.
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
	
	@Override
	protected void onResume() {
		super.onResume();

		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Initialised false; it gates both the WebView geolocation setting in onCreate and the prompt
	 * handling in ChromeClient.
	 */
	private boolean geolocationEnabled = false;

    private final class ChromeClient extends WebChromeClient {

		/**
		 * Grants twice the estimate; for example, an estimatedSize of 1,048,576 bytes yields a
		 * quota of 2,097,152, computed in long.
		 */
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota,
				WebStorage.QuotaUpdater quotaUpdater) {
			// Allow double the estimated size
            quotaUpdater.updateQuota(estimatedSize * 2);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            // An answer is given at once only when both fine and coarse permission are already
            // granted. Otherwise the callback waits in fields until a dialog button, a cancel or
            // the permission result answers it.
            if (geolocationEnabled) {
                if (ContextCompat.checkSelfPermission(Custompage669662.this, Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED
                        && ContextCompat.checkSelfPermission(Custompage669662.this, Manifest.permission.ACCESS_COARSE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED) {
                    // Use location
                    callback.invoke(origin, true, false);
                    return;
                }
                // Request location permission
                geoCallback = callback;
                geoOrigin = origin;
                // The rationale dialog appears if either permission warrants an explanation. OK
                // requests both permissions, while Cancel or dismissing denies the origin without
                // retaining that answer.
                if (ActivityCompat.shouldShowRequestPermissionRationale(Custompage669662.this, Manifest.permission.ACCESS_FINE_LOCATION)
                		|| ActivityCompat.shouldShowRequestPermissionRationale(Custompage669662.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    String message = getString(R.string.location_permission_request);

                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Custompage669662.this, LOCATION_PERMISSIONS, 1);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                // Reads the fields at click time rather than the callback passed
                                // to this prompt, so the latest stored callback is answered.
                                geoCallback.invoke(geoOrigin, false, false);
                                break;
                            }
                        }
                    };
                    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            geoCallback.invoke(geoOrigin, false, false);
                        }
                    };
                    new android.support.v7.app.AlertDialog.Builder(Custompage669662.this)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, listener)
                    .setNegativeButton(android.R.string.cancel, listener)
                    .setOnCancelListener(cancelListener)
                    .create()
                    .show();
                } else {
                    // Location permission has not been granted yet. Request it directly.
                    ActivityCompat.requestPermissions(Custompage669662.this, LOCATION_PERMISSIONS, 1);
                }
            } else {
                // With geolocation off, every origin is denied, and the final false means the
                // answer is not retained.
                callback.invoke(origin, false, false);
            }
		}
		
    }
    
    @Override
    protected boolean isParentReachable() {
    	return sharedHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
    	// The parent class names come from the activity_000_classes string array resource.
    	return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onBackPressed() {
    	super.onBackPressed();
    }

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Custompage669662_activity_title);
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
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		
		// Set up ads
		this.findViewById(R.id.contentAdLayout);
		int adType = AdConfig.Settings.mode;
		AdManager.loadAds();
	}

    /**
     * Starts true, which sends sms links and other non-web schemes through the internal branch of
     * handleUrl instead of the about:blank retry branch.
     */
    private boolean handleLinksInternally = true;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Check if the key event was the Back button and if there's history
		if (keyCode ==  KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
		    webView.goBack();
		    return true;
		}
		// If it wasn't the Back key or there's no web page history, bubble up to the default
		// system behavior (probably exit the activity)
		return super.onKeyDown(keyCode, event);
	}

    /**
     * Read once in onCreate to set the WebView zoom and viewport options.
     */
    private boolean zoomEnabled = true;
    
    /**
     * Static, so every instance of this activity shares one helper for isParentReachable.
     */
    private static MivorioActivity.ParentReachability sharedHelper = new MivorioActivity.ParentReachability();
    
	@Override
	public void onRequestPermissionsResult(int requestCode,
	        String permissions[], int[] grantResults) {
	    // Only request code 1 with a pending geolocation callback and origin is handled here; any
	    // other result goes to the superclass.
	    if (requestCode != 1 || geoCallback == null || geoOrigin == null) {
	    	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	    } else {
		    // Handle permission result for geo location request
		    boolean locationPermitted = false;
		    // Location counts as permitted only if at least one result arrived and every entry is
		    // granted; an empty array, as the system delivers when a request is interrupted, means
		    // denied.
		    if (grantResults.length > 0) {
		    	locationPermitted = true;
		    	for (int i : grantResults) {
		    		if (i != PackageManager.PERMISSION_GRANTED) {
		    			locationPermitted = false;
		    			break;
		    		}
		    	}
		    }
	        geoCallback.invoke(geoOrigin, locationPermitted, false);
	        // Clearing both fields means a repeated result for code 1 falls through to the
	        // superclass instead of invoking a used callback.
	        geoCallback = null;
	        geoOrigin = null;
	    }
	}
}
