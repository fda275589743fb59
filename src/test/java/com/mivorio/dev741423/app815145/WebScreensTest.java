/*
 * Robolectric tests that drive the app's web screens through their WebView shadows. Each test
 * builds an activity with Robolectric.buildActivity(...).setup() and calls the view's installed
 * WebViewClient, WebChromeClient or DownloadListener directly. It then checks one of three
 * results: the intent the application recorded as started, the URL last loaded into the view, or
 * the latest toast. All helpers share one application, and nextStarted takes one intent off its
 * queue per call, so each opened link must be read once before the next check. Tests that turn on
 * checkActivities(true) make starts of unresolvable intents fail, which is how the failure toasts
 * and the browser fallback are reached.
 */
package com.mivorio.dev741423.app815145;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.GeolocationPermissions;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WebScreensTest {

	/**
	 * The same application the built activities run in, so its shadow sees every intent they
	 * start.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Every screen tested here must hold its WebView under the id webView1; the cast fails for any
	 * other view type.
	 */
	private static WebView webView(Activity activity) {
		return (WebView) activity.findViewById(R.id.webView1);
	}

	/**
	 * Asks the screen's own WebViewClient, as the view would before navigating, whether it takes
	 * the URL itself. True means the screen dealt with it (started an intent, showed a toast or
	 * reloaded); false leaves the WebView to load it in place.
	 */
	private static boolean open(Activity activity, String url) {
		WebViewClient client = shadowOf(webView(activity)).getWebViewClient();
		return client.shouldOverrideUrlLoading(webView(activity), url);
	}

	/**
	 * Pops the oldest intent not yet read from the application's started-activity queue, or null
	 * when none is left. So assertNull(nextStarted()) proves nothing was started since the last
	 * read.
	 */
	private Intent nextStarted() {
		return shadowOf(app).getNextStartedActivity();
	}

	/**
	 * The launch intent another screen would send to open a page. The page path, taken relative to
	 * the target screen's asset folder, travels in the IntentHelper.NAVIGATION_PAGE extra.
	 */
	private static Intent navigationIntent(Class<?> screen, String page) {
		return new Intent(RuntimeEnvironment.getApplication(), screen).putExtra(IntentHelper.NAVIGATION_PAGE, page);
	}

	@Test
	public void specialLinksOpenTheirApps() {
		Custompage669253 page = Robolectric.buildActivity(Custompage669253.class).setup().get();
		// Each pair is a link and the action its started intent must carry: tel: dials, and the
		// rest, market and YouTube links included, are viewed. In every case the data string must
		// come through unchanged.
		String[][] links = {{"tel:5550100", Intent.ACTION_DIAL}, {"mailto:info@example.com", Intent.ACTION_VIEW},
				{"geo:0,0?q=park", Intent.ACTION_VIEW}, {"market://details?id=a.b", Intent.ACTION_VIEW},
				{"vnd.youtube:abc", Intent.ACTION_VIEW}};
		for (String[] link : links) {
			assertTrue(open(page, link[0]));
			Intent intent = nextStarted();
			assertEquals(link[1], intent.getAction());
			assertEquals(link[0], intent.getDataString());
		}
	}

	@Test
	public void aCustomPageKeepsWebLinksAndHandsOtherSchemesOn() {
		Custompage669253 page = Robolectric.buildActivity(Custompage669253.class).setup().get();
		// Web and asset pages return false and start nothing, so the view keeps loading them
		// itself.
		assertFalse(open(page, "https://www.example.com/news"));
		assertFalse(open(page, "file:///android_asset/Custompage669253/index.html"));
		assertNull(nextStarted());

		// Any other scheme is handed, unchanged, to whatever app claims it.
		assertTrue(open(page, "whatsapp://send?text=hi"));
		assertEquals("whatsapp://send?text=hi", nextStarted().getDataString());
		// An intent: link goes out as the address it carries.
		assertTrue(open(page, "intent://scan/#Intent;scheme=zxing;end"));
		assertEquals("zxing://scan/", nextStarted().getDataString());
		// sms goes through the external branch in a page that opens links externally.
		assertTrue(open(page, "sms:5550100"));
		assertEquals(Intent.ACTION_VIEW, nextStarted().getAction());
	}

	@Test
	public void theWebsiteKeepsEveryLinkAndSendsSmsToAMessagingApp() {
		Website608607 website = Robolectric.buildActivity(Website608607.class).setup().get();
		assertFalse(open(website, "https://www.example.com/about"));
		// Unlike the custom page, this screen keeps even a whatsapp: link, so only the special
		// schemes below leave it.
		assertFalse(open(website, "whatsapp://send?text=hi"));
		assertNull(nextStarted());

		assertTrue(open(website, "smsto:5550100"));
		Intent sms = nextStarted();
		// smsto: must leave as ACTION_SENDTO, the action messaging apps answer, not as a plain
		// view.
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("smsto:5550100", sms.getDataString());

		// A blank page after a handed-on link repeats that link.
		assertTrue(open(website, "tel:5550100"));
		// Discards the dial intent, so the next read sees only what the blank page starts.
		nextStarted();
		assertTrue(open(website, "about:blank"));
		assertEquals("tel:5550100", nextStarted().getDataString());
		// After a web page, the blank page reloads it in the view.
		assertFalse(open(website, "https://www.example.com/contact"));
		// This time about:blank is consumed by loading the last web page again, which the shadow
		// records as its last loaded URL.
		assertTrue(open(website, "about:blank"));
		assertEquals("https://www.example.com/contact", shadowOf(webView(website)).getLastLoadedUrl());
	}

	@Test
	public void anAppLinkOpensTheScreenOnItsPage() {
		Custompage669253 page = Robolectric.buildActivity(Custompage669253.class).setup().get();
		assertTrue(open(page, "mivorio://Custompage669275/more/history.html"));
		Intent intent = nextStarted();
		assertEquals(Custompage669275.class.getName(), intent.getComponent().getClassName());
		Custompage669275 target = Robolectric.buildActivity(Custompage669275.class, intent).setup().get();
		assertEquals("file:///android_asset/Custompage669275/more/history.html", shadowOf(webView(target)).getLastLoadedUrl());
	}

	@Test
	public void aFailedLinkShowsItsToast() {
		Custompage669253 page = Robolectric.buildActivity(Custompage669253.class).setup().get();
		// From here, intents no app resolves fail to start, as on a device without a matching app,
		// so each link below must end in the toast for its kind rather than in an intent.
		shadowOf(app).checkActivities(true);

		assertTrue(open(page, "tel:5550100"));
		assertEquals(app.getString(R.string.dialer_not_available), ShadowToast.getTextOfLatestToast());
		assertTrue(open(page, "mailto:info@example.com"));
		assertEquals(app.getString(R.string.no_email_clients_configured), ShadowToast.getTextOfLatestToast());
		assertTrue(open(page, "whatsapp://send"));
		assertEquals(app.getString(R.string.no_app_found_to_open_url), ShadowToast.getTextOfLatestToast());
		// A link to a screen that does not exist, and an intent: link whose launchFlags is not a
		// number, both end in the generic message, formatted with the whole link.
		assertTrue(open(page, "mivorio://Nowhere/page.html"));
		assertEquals(app.getString(R.string.failed_to_open_url, "mivorio://Nowhere/page.html"), ShadowToast.getTextOfLatestToast());
		assertTrue(open(page, "intent://x#Intent;launchFlags=zz;end"));
		assertEquals(app.getString(R.string.failed_to_open_url, "intent://x#Intent;launchFlags=zz;end"), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aNavigationPageOutsideTheAssetFolderIsRefused() {
		Custompage669275 inside = Robolectric.buildActivity(Custompage669275.class, navigationIntent(Custompage669275.class, "/more/history.html")).setup().get();
		assertEquals("file:///android_asset/Custompage669275/more/history.html", shadowOf(webView(inside)).getLastLoadedUrl());

		// Paths that climb out of the folder are refused, and each screen loads its own default
		// content string instead. This covers a direct .., a descent then two climbs (/a/../../
		// ends one level above the folder), and a backslash separator.
		Custompage669275 custom = Robolectric.buildActivity(Custompage669275.class, navigationIntent(Custompage669275.class, "/../Custompage669253/index.html")).setup().get();
		assertEquals(custom.getString(R.string.Custompage669275_webview_content), shadowOf(webView(custom)).getLastLoadedUrl());
		Custompage669290 other = Robolectric.buildActivity(Custompage669290.class, navigationIntent(Custompage669290.class, "/a/../../x.html")).setup().get();
		assertEquals(other.getString(R.string.Custompage669290_webview_content), shadowOf(webView(other)).getLastLoadedUrl());
		Facebook65485 facebook = Robolectric.buildActivity(Facebook65485.class, navigationIntent(Facebook65485.class, "/..\\x.html")).setup().get();
		assertEquals(facebook.getString(R.string.Facebook65485_webview_content), shadowOf(webView(facebook)).getLastLoadedUrl());
	}

	@Test
	public void refreshReloadsAndSpinsWhileAPageLoads() {
		Custompage669290 page = Robolectric.buildActivity(Custompage669290.class).setup().get();
		// The refresh item comes from the options menu that Robolectric created during setup.
		MenuItem refresh = shadowOf(page).getOptionsMenu().findItem(R.id.refresh);
		// Calling the page callbacks by hand stands in for a real load. The item's action view
		// must be expanded between start and finish and collapsed afterwards.
		shadowOf(webView(page)).getWebViewClient().onPageStarted(webView(page), "file:///android_asset/Custompage669290/index.html", null);
		assertTrue(refresh.isActionViewExpanded());
		shadowOf(webView(page)).getWebViewClient().onPageFinished(webView(page), "file:///android_asset/Custompage669290/index.html");
		assertFalse(refresh.isActionViewExpanded());

		// clickMenuItem returns true only if the screen handled the item, and the screen must
		// reload the view exactly once.
		assertTrue(shadowOf(page).clickMenuItem(R.id.refresh));
		assertEquals(1, shadowOf(webView(page)).getReloadInvocations());
	}

	@Test
	public void backWalksTheHistoryBeforeLeaving() {
		Custompage669713 page = Robolectric.buildActivity(Custompage669713.class).setup().get();
		// With history to go back to, the back key must step the WebView back once and be consumed
		// without finishing the screen.
		shadowOf(webView(page)).setCanGoBack(true);
		assertTrue(page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(1, shadowOf(webView(page)).getGoBackInvocations());
		assertFalse(page.isFinishing());
	}

	@Test
	public void aDownloadGoesToAViewerElseToTheBrowser() throws Exception {
		Custompage671243 page = Robolectric.buildActivity(Custompage671243.class).setup().get();
		String url = "https://www.example.com/guide.pdf";
		// The arguments are URL, user agent, content disposition, MIME type and length. All starts
		// still succeed here, so the first intent shows the screen's first choice: a viewer typed
		// application/pdf.
		shadowOf(webView(page)).getDownloadListener().onDownloadStart(url, "agent", "", "application/pdf", 100);
		Intent viewer = nextStarted();
		assertEquals("application/pdf", viewer.getType());
		assertEquals(url, viewer.getDataString());

		// Now the only activity is a browser that claims untyped https views, so the typed viewer
		// intent cannot resolve. The screen must fall back to an untyped ACTION_VIEW of the same
		// URL.
		shadowOf(app).checkActivities(true);
		ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Browser");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
		IntentFilter webPages = new IntentFilter(Intent.ACTION_VIEW);
		webPages.addCategory(Intent.CATEGORY_DEFAULT);
		webPages.addDataScheme("https");
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, webPages);
		shadowOf(webView(page)).getDownloadListener().onDownloadStart(url, "agent", "", "application/pdf", 100);
		Intent opened = nextStarted();
		assertNull(opened.getType());
		assertEquals(url, opened.getDataString());
	}

	@Test
	public void thePageSurvivesRotation() {
		ActivityController<Facebook65485> controller = Robolectric.buildActivity(Facebook65485.class).setup();
		// The entry pushed to the shadow's history must survive recreate(), which destroys the
		// activity and builds a new one from its saved state; the new WebView must report it as
		// its URL.
		shadowOf(webView(controller.get())).pushEntryToHistory("https://m.facebook.com/mivorio/photos");
		controller.recreate();
		assertEquals("https://m.facebook.com/mivorio/photos", webView(controller.get()).getUrl());
	}

	@Test
	public void geolocationPromptsAreRefused() {
		Custompage669662 page = Robolectric.buildActivity(Custompage669662.class).setup().get();
		// answer[0] holds the allow flag and starts true, so a refusal shows. answer[1] records
		// that the callback ran at all, so the test fails on silence as well as on consent.
		final boolean[] answer = {true, false};
		shadowOf(webView(page)).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://www.example.com", new GeolocationPermissions.Callback() {
			public void invoke(String origin, boolean allow, boolean retain) {
				answer[0] = allow;
				answer[1] = true;
			}
		});
		assertTrue(answer[1]);
		assertFalse(answer[0]);
	}
}
