/*
 * Holds the three views of dashboard_item. inflate builds the row and hands it to bind, which
 * looks the views up by id once, so callers reuse the fields instead of searching again.
 */
package com.mivorio.dev741423.app815145.databinding;

import android.databinding.ViewDataBinding;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivorio.dev741423.app815145.R;

/**
 * Binding of layout dashboard_item.xml (views item_root, item_image, item_title).
 */
public class DashboardItemBinding extends ViewDataBinding {
	public final View itemRoot;
	public final ImageView itemImage;
	public final TextView itemTitle;

	private DashboardItemBinding(View root) {
		super(root);
		// Kept as a plain View; no cast.
		itemRoot = root.findViewById(R.id.item_root);
		itemImage = (ImageView) root.findViewById(R.id.item_image);
		itemTitle = (TextView) root.findViewById(R.id.item_title);
	}

	public static DashboardItemBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
		// attachToRoot is passed through, so with true the row is already added to root.
		return bind(inflater.inflate(R.layout.dashboard_item, root, attachToRoot));
	}

	/**
	 * Each call builds a new binding; an id missing from the view leaves its field null.
	 */
	public static DashboardItemBinding bind(View view) {
		return new DashboardItemBinding(view);
	}
}
