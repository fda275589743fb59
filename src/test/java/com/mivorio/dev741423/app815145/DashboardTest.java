/*
 * Checks the launcher Dashboard_000. Its tiles map to screens through the string array
 * activity_000_classes, and clicking a tile starts that screen. Web tiles open with their own
 * title and start page, out-of-range positions start nothing, and the up button returns to the
 * dashboard. The static helpers startDashboard, clickTile and tileOf are shared with PdfTest.
 */
package com.mivorio.dev741423.app815145;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

	static Dashboard_000 startDashboard() {
		return Robolectric.buildActivity(Dashboard_000.class).setup().get();
	}

	/**
	 * Clicks the tile of the given dashboard position and returns the intent it started.
	 */
	static Intent clickTile(Dashboard_000 dashboard, int position) {
		RecyclerView grid = (RecyclerView) dashboard.findViewById(R.id.recycler);
		grid.findViewHolderForAdapterPosition(position).itemView.performClick();
		return shadowOf(dashboard).getNextStartedActivity();
	}

	static int tileOf(Dashboard_000 dashboard, Class<?> screen) {
		// A tile's position is the index of the screen's full class name in activity_000_classes,
		// and indexOf gives -1 when the class is not listed.
		return java.util.Arrays.asList(dashboard.getResources().getStringArray(R.array.activity_000_classes)).indexOf(screen.getName());
	}

	@Test
	public void eachWebTileOpensItsScreenOnItsStartPage() {
		Dashboard_000 dashboard = startDashboard();
		// The screens whose tiles open web pages; each one must have its own tile in the class
		// array.
		List<Class<? extends MivorioActivity>> screens = java.util.Arrays.asList(Custompage669253.class, Custompage669275.class, Custompage669285.class, Custompage669290.class,
				Custompage669662.class, Custompage669666.class, Custompage669671.class, Custompage669676.class,
				Custompage669712.class, Custompage669713.class, Custompage671243.class, Website608607.class, Facebook65485.class);
		for (Class<? extends MivorioActivity> screen : screens) {
			Intent intent = clickTile(dashboard, tileOf(dashboard, screen));
			assertEquals(screen.getName(), intent.getComponent().getClassName());
			// Builds the screen from the tile's own intent, so any extras the dashboard put on it
			// reach the screen.
			MivorioActivity activity = Robolectric.buildActivity(screen, intent).setup().get();
			// Title resources follow the pattern of the simple class name plus "_activity_title",
			// for example Website608607_activity_title, and are resolved by name through
			// getIdentifier.
			String title = dashboard.getResources().getString(dashboard.getResources().getIdentifier(screen.getSimpleName() + "_activity_title", "string", dashboard.getPackageName()));
			assertEquals(title, activity.getSupportActionBar().getTitle());
			// The expected start page comes from the resource named with the suffix
			// "_webview_content", and the WebView shadow reports the last URL loaded.
			String start = dashboard.getResources().getString(dashboard.getResources().getIdentifier(screen.getSimpleName() + "_webview_content", "string", dashboard.getPackageName()));
			assertEquals(start, shadowOf((WebView) activity.findViewById(R.id.webView1)).getLastLoadedUrl());
		}
	}

	@Test
	public void aPositionWithNoTileIsIgnored() {
		Dashboard_000 dashboard = startDashboard();
		// Position -1 and position 19 both lie outside the 19 tiles (0 to 18), so neither may
		// start an activity.
		dashboard.onItemClick(null, -1, -1, null);
		dashboard.onItemClick(null, 19, 19, null);
		assertNull(shadowOf(dashboard).getNextStartedActivity());
	}

	@Test
	public void anImageWhoseReferenceViewIsNoAncestorMeasuresToItsSpec() {
		Dashboard_000 dashboard = startDashboard();
		// The reference view is the recycler, which is a sibling of the image under the content
		// view and not one of its ancestors.
		AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.referenceView, "@id/recycler")
				.addAttribute(R.attr.widthRatio, "0.5").build();
		AspectRatioImageView image = new AspectRatioImageView(dashboard, attrs);
		((ViewGroup) dashboard.findViewById(android.R.id.content)).addView(image);
		image.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
		// The measured width is the full 200 of the EXACTLY spec, so the 0.5 width ratio is not
		// applied when no ancestor matches the reference.
		assertEquals(200, image.getMeasuredWidth());
	}

	@Test
	public void upReturnsToTheDashboard() {
		Custompage669253 page = Robolectric.buildActivity(Custompage669253.class).setup().get();
		// The up affordance must be enabled in the action bar's display options.
		assertTrue((page.getSupportActionBar().getDisplayOptions() & android.support.v7.app.ActionBar.DISPLAY_HOME_AS_UP) != 0);
		MenuItem home = new RoboMenuItem(android.R.id.home);
		page.onOptionsItemSelected(home);
		Intent intent = shadowOf(page).getNextStartedActivity();
		assertEquals(Dashboard_000.class.getName(), intent.getComponent().getClassName());
		// FLAG_ACTIVITY_CLEAR_TOP brings back the existing dashboard, and the page itself
		// finishes.
		assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertTrue(page.isFinishing());
	}
}
