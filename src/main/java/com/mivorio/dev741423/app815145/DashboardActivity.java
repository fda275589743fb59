/*
 * Builds a dashboard screen as a RecyclerView grid of tiles from the subclass's adapter. The
 * column count follows the screen width and orientation, and every tile gets the same spacing on
 * all sides. The subclass answers the layout questions through the abstract getters, which
 * onCreate reads once. Across a configuration change the first visible tile is carried through the
 * static NavigationState: onPause records it, and the rebuilt screen's onCreate scrolls back to it
 * and clears the flag.
 */
package com.mivorio.dev741423.app815145;

import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * A screen showing a grid of tiles, one per screen it lists; a tile opens its screen.
 */
public abstract class DashboardActivity extends MivorioActivity implements ItemBindingHost {

	/**
	 * Kept as a field so that onPause can read the first visible position.
	 */
	private GridLayoutManager layoutManager;

	protected abstract DashboardAdapter createAdapter();

	protected abstract int getBackgroundImageDrawableId();

	protected abstract boolean getBackgroundImageEnabled();

	/**
	 * Space around each tile, in dp.
	 */
	protected abstract float getDecorationSize();

	protected abstract int getDecorationType();

	protected abstract int getLayoutColumns();

	protected abstract boolean getLayoutMatchNaturalSpanSize();

	protected abstract float getLayoutMaxSpanSize();

	protected abstract int getLayoutMaxSpansLandscape();

	protected abstract int getLayoutMaxSpansPortrait();

	/**
	 * Smallest tile width, in dp.
	 */
	protected abstract float getLayoutMinSpanSize();

	protected abstract int getLayoutMinSpans();

	protected abstract int getLayoutStyle();

	protected abstract boolean getShowAdsOnDashboard();

	protected abstract boolean isHiddenActivity();

	protected abstract boolean isRootDashboard();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Must run first, because the base onCreate sets the content view; without it
		// R.id.recycler below is not found.
		super.onCreate(savedInstanceState);

		Configuration configuration = getResources().getConfiguration();
		int maxSpans = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE ? getLayoutMaxSpansLandscape() : getLayoutMaxSpansPortrait();
		// Columns are the width divided by the smallest tile width, capped by the orientation's
		// maximum and raised to the minimum. For example, 400 dp / 120 dp gives 3, a cap of 4
		// leaves 3, and a minimum of 2 still leaves 3.
		int spans = Math.max(getLayoutMinSpans(), Math.min(maxSpans, (int) (configuration.screenWidthDp / getLayoutMinSpanSize())));
		layoutManager = new GridLayoutManager(this, spans);

		// Converts dp to pixels, e.g. 4 dp at density 2.75 rounds 11.0 to 11 px. It is applied on
		// all four sides, so neighbouring tiles end up 2 × spacing apart.
		final int spacing = Math.round(getDecorationSize() * getResources().getDisplayMetrics().density);
		RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
			@Override
			public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
				outRect.set(spacing, spacing, spacing, spacing);
			}
		});
		recyclerView.setAdapter(createAdapter());
		if (getBackgroundImageEnabled())
			recyclerView.setBackgroundResource(getBackgroundImageDrawableId());

		// Set only by onPause during a configuration change; clearing it stops a later dashboard
		// from jumping to a stale position.
		if (NavigationState.restoring) {
			layoutManager.scrollToPosition(NavigationState.restorePosition);
			NavigationState.restoring = false;
		}

		if (getShowAdsOnDashboard()) {
			findViewById(R.id.contentAdLayout);
			AdManager.loadAds();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (isChangingConfigurations()) {
			NavigationState.restoring = true;
			// Read here because the layout manager still holds the old screen's scroll state.
			NavigationState.restorePosition = layoutManager.findFirstVisibleItemPosition();
		}
	}
}
