/*
 * Separates how one kind of list item is inflated and filled from the adapter that shows it. An
 * adapter can then work with any layout through two calls: inflate once per view, then bind for
 * each position.
 */
package com.mivorio.dev741423.app815145;

import android.databinding.ViewDataBinding;
import android.view.LayoutInflater;
import android.view.ViewGroup;

/**
 * Inflates and fills one kind of list item.
 */
public abstract class ItemBindingUtils {
	public abstract ViewDataBinding inflate(LayoutInflater inflater, ViewGroup parent);

	/**
	 * Shows the title; the image gets the given width and a height from the aspect ratio
	 * ("width:height").
	 */
	public abstract void bind(ViewDataBinding binding, String title, int imageWidth, String aspectRatio);
}
