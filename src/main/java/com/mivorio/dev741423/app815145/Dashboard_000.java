/*
 * Activity for the root dashboard grid: most overrides return fixed settings that the base
 * activity reads for layout, analytics, toolbar and ads, and a tap on an item starts the activity
 * whose class name sits at the same index in a string-array resource. Clicks arrive through the
 * holder-based onItemClick, which forwards position, id and binding to the four-argument version.
 * When transitions are on, that version builds shared-element pairs from the item's views and the
 * target activity's app bar layout before launching. The static binding utils and reachability
 * checker are shared by every instance.
 */
package com.mivorio.dev741423.app815145;

import android.content.Context;
import android.content.Intent;
import android.databinding.ViewDataBinding;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.util.Pair;
import android.support.v4.view.ViewCompat;
import android.view.View;
import android.view.ViewGroup;

import com.mivorio.dev741423.app815145.databinding.DashboardItemBinding;

import java.util.ArrayList;
import java.util.List;

public class Dashboard_000 extends DashboardActivity implements ItemBindingHost, OnItemClickListener
{
	/**
	 * Because this is true, isParentReachable returns false without ever consulting
	 * reachabilityChecker.
	 */
	private static final boolean rootDashboard = true;

	/**
	 * With FLAG_ACTIVITY_CLEAR_TOP, an existing instance in the task is brought forward and the
	 * activities above it are finished, instead of a second dashboard being stacked.
	 */
	public static Intent createIntent(Context context)
	{
		Intent intent = new Intent(context, Dashboard_000.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		return intent;
	}

	private boolean firstPassPending = true;
	private boolean secondPassPending = true;
	private static DashboardItemBindingUtils itemBindingUtils;
	private static MivorioActivity.ParentReachability reachabilityChecker = new MivorioActivity.ParentReachability();

	/**
	 * Children are recursed into before removeAllViews, since removing them first would make
	 * getChildCount zero and skip their drawables; a null view is ignored.
	 */
	private void unbindDrawables(View view)
	{
		if(view != null)
		{
			if(view.getBackground() != null)
				view.getBackground().setCallback(null);
			if(view instanceof ViewGroup)
			{
				for(int i = 0; i < ((ViewGroup)view).getChildCount(); i++)
					unbindDrawables(((ViewGroup)view).getChildAt(i));
				((ViewGroup)view).removeAllViews();
			}
		}
	}

	@Override
	protected DashboardAdapter createAdapter()
	{
		// This activity is passed twice, as it serves both as ItemBindingHost and as
		// OnItemClickListener.
		return new DashboardAdapter(this, this, "16:9");
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Dashboard_000_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Dashboard";
	}

	@Override
	protected int getBackgroundImageDrawableId()
	{
		return 0;
	}

	@Override
	protected boolean getBackgroundImageEnabled()
	{
		return false;
	}

	@Override
	protected float getDecorationSize()
	{
		return 4;
	}

	@Override
	protected int getDecorationType()
	{
		return 1;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return true;
	}

	@Override
	protected int getLayoutColumns()
	{
		return 4;
	}

	@Override
	protected boolean getLayoutMatchNaturalSpanSize()
	{
		return true;
	}

	@Override
	protected float getLayoutMaxSpanSize()
	{
		return 0;
	}

	@Override
	protected int getLayoutMaxSpansLandscape()
	{
		return 5;
	}

	@Override
	protected int getLayoutMaxSpansPortrait()
	{
		return 4;
	}

	@Override
	protected float getLayoutMinSpanSize()
	{
		return 180;
	}

	@Override
	protected int getLayoutMinSpans()
	{
		return 4;
	}

	@Override
	protected int getLayoutStyle()
	{
		return 0;
	}

	@Override
	protected boolean getShowAdsOnDashboard()
	{
		return true;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isHiddenActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return !isRootDashboard() && reachabilityChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isRootDashboard()
	{
		return rootDashboard;
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.material_dashboard_vertical_main);
	}

	public DashboardItemBinding getBinding(ViewDataBinding viewDataBinding)
	{
		// Class.cast throws ClassCastException for any other binding type and passes null through.
		return DashboardItemBinding.class.cast(viewDataBinding);
	}

	@Override
	public String[] getClassNamesArray(Context context)
	{
		// Uses the given context's resources, while getParentClassNamesArray reads the same array
		// through this activity.
		return context.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isShareActionEnabled()
	{
		return true;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Dashboard_000_activity_title);
	}

	public void onItemClick(View view, int position, long id, ViewDataBinding binding)
	{
		getResources().getStringArray(R.array.activity_000_titles);
		String[] classList = getResources().getStringArray(R.array.activity_000_classes);
		// getAdapterPosition can return -1 while a layout change is pending, so this check turns
		// such clicks, and any index past the array, into no-ops.
		if(position >= 0 && position < classList.length)
		{
			Pair[] pairs;
			if(transitionsEnabled)
			{
				boolean fadeImage = false;
				boolean collapsingToolbar = false;
				// The target activity's theme decides its app bar layout, which selects the
				// transition names below.
				int layout = ThemeUtils.getResourceId(ThemeUtils.getActivityTheme(this, classList[position]), R.attr.app_bar_layout);
				// Fall-through: collapsing with no image sets both flags, collapsing with an image
				// sets only collapsingToolbar, standard with no image sets only fadeImage, and any
				// other layout leaves both false.
				switch(layout)
				{
					case R.layout.collapsing_app_bar_no_image:
						fadeImage = true;
						// fall
					case R.layout.collapsing_app_bar_with_image:
						collapsingToolbar = true;
						break;
					case R.layout.standard_app_bar_no_image:
						fadeImage = true;
						break;
				}
				DashboardItemBinding itemBinding = (DashboardItemBinding)binding;
				// The item id keeps names unique per row, e.g. id 7 gives "item_root_7".
				if(itemBinding.itemRoot != null)
					ViewCompat.setTransitionName(itemBinding.itemRoot, "item_root_" + id);
				if(itemBinding.itemImage != null)
					ViewCompat.setTransitionName(itemBinding.itemImage, "item_image_" + id);
				View statusBar = findViewById(android.R.id.statusBarBackground);
				View navBar = findViewById(android.R.id.navigationBarBackground);
				List<Pair<View, String>> pairList = new ArrayList<>(8);
				if(itemBinding.itemImage != null)
				{
					// A ColorDrawable counts as no picture, so the image maps to "activity_image"
					// only for a real picture without fadeImage, otherwise to "app_bar_layout".
					boolean hasPicture = !(itemBinding.itemImage.getDrawable() instanceof ColorDrawable);
					pairList.add(Pair.<View, String>create(itemBinding.itemImage, hasPicture && !fadeImage ? "activity_image" : "app_bar_layout"));
				}
				if(itemBinding.itemTitle != null)
				{
					ViewCompat.setTransitionName(itemBinding.itemTitle, "item_title_" + id);
					pairList.add(Pair.<View, String>create(itemBinding.itemTitle, collapsingToolbar ? "collapsing_toolbar" : "toolbar"));
				}
				// Both system bar backgrounds and the toolbar are added on every launch, giving at
				// most five pairs.
				pairList.add(Pair.<View, String>create(statusBar, "android:status:background"));
				pairList.add(Pair.<View, String>create(navBar, "android:navigation:background"));
				pairList.add(Pair.<View, String>create(toolbar, "toolbar"));
				pairs = pairList.toArray(new Pair[pairList.size()]);
			}
			else
			{
				// Without transitions an empty array is passed, so the launch has no shared
				// elements.
				pairs = new Pair[0];
			}
			ActivityLauncher.start(this, classList[position], pairs);
			// Navigation restore state is cleared only after a launch; ignored clicks leave it as
			// it was.
			NavigationState.restoring = false;
			NavigationState.restorePosition = 0;
		}
	}

	@Override
	public ItemBindingUtils getItemBindingUtils()
	{
		// Created on first call and then reused by every instance, since the field is static.
		if(itemBindingUtils == null)
		{
			itemBindingUtils = new DashboardItemBindingUtils();
		}
		return itemBindingUtils;
	}

	public Class<DashboardItemBinding> getItemBindingClass()
	{
		return DashboardItemBinding.class;
	}

	@Override
	public void onItemClick(View view, BindingViewHolder holder)
	{
		onItemClick(view, holder.getAdapterPosition(), holder.getItemId(), holder.binding);
	}
}
