/*
 * Tests the PDF tiles of the dashboard. A bundled PDF is copied into the files folder and offered
 * through FileProvider to a viewer that handles its MIME type. Without such a viewer, the intent
 * is aimed at a reader package directly. When activity checking is on and nothing handles that
 * intent, a dialog offers the store app, or the store web page when no store app is installed.
 * install registers fake apps whose intent filters decide which of these paths the screen takes.
 */
package com.mivorio.dev741423.app815145;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PdfTest {

	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * FileProvider keeps the files folder of the first test in a static cache; each test has
	 * its own folder.
	 */
	@Before
	public void forgetEarlierFilesFolders() throws Exception {
		// The field is private and static, so reflection is needed to reach it and clear it.
		Field cache = FileProvider.class.getDeclaredField("sCache");
		cache.setAccessible(true);
		((Map<?, ?>) cache.get(null)).clear();
	}

	/**
	 * Registers an activity named packageName.Main with an ACTION_VIEW filter in the default
	 * category. A null type or scheme leaves that part out of the filter.
	 */
	private void install(String packageName, String type, String scheme) throws Exception {
		ComponentName component = new ComponentName(packageName, packageName + ".Main");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(component);
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		if (type != null)
			filter.addDataType(type);
		if (scheme != null)
			filter.addDataScheme(scheme);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, filter);
	}

	private static Intent clickPdfTile(Class<?> pdf) {
		Dashboard_000 dashboard = DashboardTest.startDashboard();
		return DashboardTest.clickTile(dashboard, DashboardTest.tileOf(dashboard, pdf));
	}

	@Test
	public void aPdfTileOpensItsPdfInAViewer() throws Exception {
		// This viewer only handles the application/pdf MIME type, so the tile's intent resolves to
		// it.
		install("com.example.viewer", "application/pdf", null);
		Intent intent = clickPdfTile(Pdf52099.class);
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("application/pdf", intent.getType());
		// The content URI's authority is the app package, and its path maps to Pdf52099/prices.pdf
		// under getFilesDir, which the last assert checks is non-empty.
		assertEquals("content://com.mivorio.dev741423.app815145/files/Pdf52099/prices.pdf", intent.getDataString());
		// The read grant lets the viewer open a file that lies in this app's private folder.
		assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		assertTrue(new File(app.getFilesDir(), "Pdf52099/prices.pdf").length() > 0);
	}

	@Test
	public void withoutAViewerAdobeReaderGetsThePdf() {
		// With no viewer installed, the intent names the reader package directly and still carries
		// the type and the read grant.
		Intent intent = clickPdfTile(Pdf52100.class);
		assertEquals("com.adobe.reader", intent.getPackage());
		assertEquals("application/pdf", intent.getType());
		assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
	}

	@Test
	public void withoutAdobeReaderYesOpensItInTheStore() throws Exception {
		// With checkActivities on, startActivity fails when nothing resolves the intent. That
		// failure makes the screen show its dialog, so clickPdfTile returns null.
		shadowOf(app).checkActivities(true);
		// The only installed app handles the market scheme, standing for a store app.
		install("com.android.vending", null, "market");
		assertEquals(null, clickPdfTile(Pdf52137.class));
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Adobe Reader", ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling runs the positive button's handler, which starts the store intent.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("market://details?id=com.adobe.reader", shadowOf(app).getNextStartedActivity().getDataString());
	}

	@Test
	public void withoutAStoreAppTheStoreWebPageOpens() throws Exception {
		shadowOf(app).checkActivities(true);
		// Only an https handler exists, so the market intent cannot resolve and the screen falls
		// back to the web page.
		install("com.example.browser", null, "https");
		clickPdfTile(Pdf52098.class);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("https://play.google.com/store/apps/details?id=com.adobe.reader", shadowOf(app).getNextStartedActivity().getDataString());
	}
}
