/*
 * Lets adapters reach a screen's item inflater and the class names that make up its list; the
 * class names set the item count.
 */
package com.mivorio.dev741423.app815145;

import android.content.Context;

/**
 * A screen whose list items are built through an {@link ItemBindingUtils}.
 */
public interface ItemBindingHost {
	ItemBindingUtils getItemBindingUtils();

	String[] getClassNamesArray(Context context);
}
