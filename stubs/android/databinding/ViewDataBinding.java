/*
 * Stand-in for the data-binding runtime's ViewDataBinding, which no registry here serves:
 * only what this app's hand-written bindings use, a holder of the item's root view.
 */
package android.databinding;

import android.view.View;

public abstract class ViewDataBinding {
	private final View root;

	/**
	 * The library's constructor also takes a binding component and a local field count; this one
	 * takes only the root.
	 */
	protected ViewDataBinding(View root) {
		this.root = root;
	}

	public View getRoot() {
		return root;
	}
}
