/*
 * Feeds the dashboard grid with one tile per class name the host lists, titled from a string array
 * and drawn by the host's ItemBindingUtils. A click is passed to the given listener together with
 * the tile's holder.
 */
package com.mivorio.dev741423.app815145;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * One tile per screen that the host lists, titled from R.array.activity_000_titles.
 */
public class DashboardAdapter extends RecyclerView.Adapter<BindingViewHolder> {

	private final ItemBindingHost host;
	private final OnItemClickListener listener;
	private final String aspectRatio;
	private final String[] titles;
	private final int itemCount;

	public DashboardAdapter(DashboardActivity activity, OnItemClickListener listener, String aspectRatio) {
		this.host = activity;
		this.listener = listener;
		this.aspectRatio = aspectRatio;
		// There may be fewer titles than tiles; onBindViewHolder then shows an empty title.
		titles = activity.getResources().getStringArray(R.array.activity_000_titles);
		// The tile count comes from the host's class names, not from the titles.
		itemCount = activity.getClassNamesArray(activity).length;
		// Item ids go into shared-element transition names, so they must be stable.
		setHasStableIds(true);
	}

	@Override
	public BindingViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		final BindingViewHolder holder = new BindingViewHolder(host.getItemBindingUtils().inflate(LayoutInflater.from(parent.getContext()), parent));
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				listener.onItemClick(view, holder);
			}
		});
		// The parent must be a RecyclerView with a GridLayoutManager. The tile width is the parent
		// width split evenly, e.g. 1080 px over 3 spans gives 360. Before the first layout the
		// width is 0, so the tag is 0 and bind leaves the image height alone.
		int spans = ((GridLayoutManager) ((RecyclerView) parent).getLayoutManager()).getSpanCount();
		holder.itemView.setTag(parent.getWidth() / spans);
		return holder;
	}

	@Override
	public void onBindViewHolder(BindingViewHolder holder, int position) {
		// Reads back the width stored as the view's tag in onCreateViewHolder.
		host.getItemBindingUtils().bind(holder.binding, position < titles.length ? titles[position] : "", (Integer) holder.itemView.getTag(), aspectRatio);
	}

	@Override
	public long getItemId(int position) {
		// Positions double as ids, which stay stable as long as the host's list of tiles does not
		// change.
		return position;
	}

	@Override
	public int getItemCount() {
		return itemCount;
	}
}
