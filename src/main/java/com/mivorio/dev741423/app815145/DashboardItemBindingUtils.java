/*
 * Inflates dashboard tiles and fills them. The image is painted with the theme's primary colour,
 * and its height is sized from the tile width and a "width:height" ratio.
 */
package com.mivorio.dev741423.app815145;

import android.databinding.ViewDataBinding;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.mivorio.dev741423.app815145.databinding.DashboardItemBinding;

public class DashboardItemBindingUtils extends ItemBindingUtils {

	@Override
	public ViewDataBinding inflate(LayoutInflater inflater, ViewGroup parent) {
		// Passes false because the RecyclerView attaches the view itself.
		return DashboardItemBinding.inflate(inflater, parent, false);
	}

	@Override
	public void bind(ViewDataBinding binding, String title, int imageWidth, String aspectRatio) {
		DashboardItemBinding item = (DashboardItemBinding) binding;
		// A generated binding field is null when the inflated layout has no view with that id.
		if (item.itemTitle != null)
			item.itemTitle.setText(title);
		if (item.itemImage != null) {
			// No tile has a picture: a colour stands in for it.
			item.itemImage.setImageDrawable(new ColorDrawable(ThemeUtils.getAttrColor(item.itemImage.getContext(), R.attr.colorPrimary)));
			String[] ratio = aspectRatio.split(":");
			// The ratio must be two integers around a colon, and it is split even when the width
			// is 0. Height is width × height part ÷ width part in integer maths, e.g. 360 at
			// "16:9" gives 3240 / 16 = 202. A width of 0 keeps the layout's own height.
			if (imageWidth > 0)
				item.itemImage.getLayoutParams().height = imageWidth * Integer.parseInt(ratio[1]) / Integer.parseInt(ratio[0]);
		}
	}
}
