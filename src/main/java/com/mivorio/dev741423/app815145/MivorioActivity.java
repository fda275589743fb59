/*
 * Every screen's onCreate runs the same steps in order. It first calls the content-view hook, then
 * installs the toolbar, then colours the status bar on Lollipop and later. Finally it schedules a
 * one-second delayed ad hook. After creation the theme's primary colour is passed to
 * onToolbarSwatchReady. Up, preferences and share are handled here: Up either finishes with the
 * exit transition or returns to the root dashboard.
 */
package com.mivorio.dev741423.app815145;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Arrays;

/**
 * Base of every screen: sets the content view through the subclass's setContentView() hook,
 * makes the toolbar the action bar, shows Up when a parent dashboard lists the screen and offers
 * the share action when the subclass enables it.
 */
public abstract class MivorioActivity extends AppCompatActivity {

	/**
	 * The wait between creation and the call to onDelayedAdLoad.
	 */
	private static final long AD_LOAD_DELAY_MILLIS = 1000;

	protected Toolbar toolbar;
	protected boolean transitionsEnabled;

	/**
	 * Created with the activity on the main thread, so the delayed runnable also runs there.
	 */
	private final Handler adHandler = new Handler();
	private final Runnable delayedAdLoad = new Runnable() {
		public void run() {
			onDelayedAdLoad();
		}
	};

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean getHandleCustomWindowColor();

	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();

	protected abstract void setContentView();

	protected boolean isShareActionEnabled() {
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Shared element transitions need API 21; subclasses read this flag before using them.
		transitionsEnabled = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
		// Must come before every findViewById below, since those lookups need the layout in place.
		setContentView();

		if (isToolbarEnabled()) {
			toolbar = (Toolbar) findViewById(R.id.toolbar);
			setSupportActionBar(toolbar);
			ActionBar actionBar = getSupportActionBar();
			// Up appears only when there is an action bar and the subclass reports its parent as
			// reachable.
			if (actionBar != null && isParentReachable())
				actionBar.setDisplayHomeAsUpEnabled(true);
		}

		// setStatusBarColor exists only from API 21, hence the version check.
		if (getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			getWindow().setStatusBarColor(ThemeUtils.getAttrColor(this, R.attr.colorPrimaryDark));

		// Posted once per creation. onDestroy removes it, so it does not run after the screen is
		// gone.
		adHandler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MILLIS);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// The subclass has built its views by now, so it can colour them like the toolbar.
		onToolbarSwatchReady(ThemeUtils.getAttrColor(this, R.attr.colorPrimary), -1);
	}

	@Override
	protected void onDestroy() {
		// Removed before super.onDestroy, so a pending load cannot fire while the screen is torn
		// down.
		adHandler.removeCallbacks(delayedAdLoad);
		super.onDestroy();
	}

	/**
	 * Called once, a moment after the screen is created.
	 */
	public void onDelayedAdLoad() {
	}

	/**
	 * Tells the screen the toolbar colour and its foreground colour; -1 means no colour.
	 */
	protected void onToolbarSwatchReady(int toolbarColor, int foregroundColor) {
	}

	public void setToolbarTitle(int resId) {
		// Falls back in order: collapsing toolbar, then action bar, then the window title.
		CollapsingToolbarLayout collapsingToolbar = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar);
		if (collapsingToolbar != null)
			collapsingToolbar.setTitle(getString(resId));
		else if (getSupportActionBar() != null)
			getSupportActionBar().setTitle(resId);
		else
			setTitle(resId);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Goes through the three-argument overload, so subclasses can call it with their own
		// inflater and choice.
		return onCreateOptionsMenu(getMenuInflater(), menu, isShareActionEnabled());
	}

	/**
	 * Adds the share action when asked to, then lets AppCompat finish the menu.
	 */
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addShareAction) {
		// The findItem check stops a second share item from being added when the menu is built
		// again.
		if (addShareAction && menu.findItem(R.id.share) == null) {
			MenuItem shareItem = menu.add(Menu.NONE, R.id.share, Menu.NONE, R.string.share);
			shareItem.setIcon(R.drawable.ic_share_black_24dp);
			shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}
		// Returns true whatever the super call gives, so the menu is always shown.
		super.onCreateOptionsMenu(menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == android.R.id.home) {
			// Detail screens go back with their exit transition. Other screens start the root
			// dashboard and finish themselves.
			if (isDetailActivity()) {
				supportFinishAfterTransition();
			} else {
				startActivity(Dashboard_000.createIntent(this));
				finish();
			}
			return true;
		}
		if (id == R.id.preferences) {
			startActivity(new Intent(this, PodcastPreferences.class));
			return true;
		}
		// Matching the id is not enough: share is handled only when the subclass enables it, and
		// otherwise the item falls through to super.
		if (id == R.id.share && isShareActionEnabled()) {
			Intent share = new Intent(Intent.ACTION_SEND);
			share.setType("text/plain");
			share.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_app_text, getString(R.string.app_name)));
			startActivity(Intent.createChooser(share, getString(R.string.share)));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Tells whether a parent dashboard lists a screen, which then gets the Up arrow.
	 */
	public static class ParentReachability {

		/**
		 * The style names the dashboard layout; the only one is "material".
		 */
		public boolean isReachable(Activity activity, String style) {
			// Reachable when the activity is a MivorioActivity whose parent class names include
			// its own fully qualified class name.
			return activity instanceof MivorioActivity
					&& Arrays.asList(((MivorioActivity) activity).getParentClassNamesArray()).contains(activity.getClass().getName());
		}
	}
}
