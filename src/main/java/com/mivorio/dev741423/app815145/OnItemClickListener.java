/*
 * Receives a clicked list item's view and the holder it belongs to.
 */
package com.mivorio.dev741423.app815145;

import android.view.View;

public interface OnItemClickListener {
	void onItemClick(View view, BindingViewHolder holder);
}
