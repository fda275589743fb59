/*
 * Draws the theme's list divider before chosen RecyclerView items and adds edge padding at both
 * ends of a linear list. getItemOffsets reserves room for the divider and paddings, and onDraw
 * paints the divider at each chosen child's leading edge. Both use shouldDrawDivider, so the
 * reserved room and the drawing agree. Position 0 never gets a divider, and because hasHeader is
 * set, position 1 counts as the first item for padding.
 */
package com.mivorio.dev741423.app815145;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {

	public interface DividerAware {
		boolean isDividerEnabled();
	}

	private Drawable divider;
	private int orientation;
	/**
	 * Never assigned here, so holders that do not implement DividerAware get no divider.
	 */
	private boolean showAllDividers;
	private boolean hasHeader;
	/**
	 * Padding before and after the divider
	 */
	private int dividerPadding;
	/**
	 * Padding from start and end
	 */
	private int edgePadding;

	public SelectiveDividerItemDecoration(Context context, AttributeSet attrs, int orientation) {
		TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.listDivider});
		divider = a.getDrawable(0);
		a.recycle();

		// Only the two LinearLayoutManager orientation constants are accepted.
		if (orientation != LinearLayoutManager.HORIZONTAL && orientation != LinearLayoutManager.VERTICAL) {
			throw new IllegalArgumentException("invalid orientation");
		} else {
			this.orientation = orientation;
		}
		hasHeader = true;
		dividerPadding = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
		// Both paddings come from material_padding.
		edgePadding = dividerPadding;
	}

	private boolean shouldDrawDivider(View view, RecyclerView parent) {
		RecyclerView.ViewHolder viewHolder = parent.getChildViewHolder(view);
		if (viewHolder instanceof SelectiveDividerItemDecoration.DividerAware)
			return ((SelectiveDividerItemDecoration.DividerAware) viewHolder).isDividerEnabled();
		else
			return showAllDividers;
	}

	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
		int position = 0;
		int firstPadding = 0;
		int lastPadding = 0;
		position = parent.getChildLayoutPosition(view);
		parent.getAdapter().getItemCount();
		// The first content item gets edgePadding before it and the last item gets it after.
		// Because of the else-if, an item that is both, such as position 1 of two items, gets only
		// the leading padding.
		if (position == (hasHeader ? 1 : 0)) {
			firstPadding = edgePadding;
		} else if (position == (parent.getAdapter().getItemCount() - 1)) {
			lastPadding = edgePadding;
		}
		if (position > 0 && shouldDrawDivider(view, parent)) {
			// Vertical example with dividers enabled, a 1 px divider and both paddings 16:
			// position 1 gets top 33, a middle item gets top 17, and the last item gets top 17 and
			// bottom 16.
			int p = firstPadding + dividerPadding;
			if (orientation == LinearLayoutManager.VERTICAL) {
				outRect.set(0, divider.getIntrinsicHeight(), 0, 0);
				outRect.set(0, divider.getIntrinsicHeight() + p, 0, lastPadding);
			} else {
				outRect.set(divider.getIntrinsicWidth(), 0, 0, 0);
				outRect.set(divider.getIntrinsicWidth() + p, 0, lastPadding, 0);
			}
		} else {
			// Without a divider only the edge paddings apply, and these are zero for middle items.
			if (orientation == LinearLayoutManager.VERTICAL)
				outRect.set(0, firstPadding, 0, lastPadding);
			else
				outRect.set(firstPadding, 0, lastPadding, 0);
		}
	}

	@Override
	public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
		int position;
		if (orientation == LinearLayoutManager.VERTICAL) {
			int left = parent.getPaddingLeft();
			int right = parent.getWidth() - parent.getPaddingRight();

			int childCount = parent.getChildCount();
			int height = divider.getIntrinsicHeight();
			for (int i = 0; i < childCount; i++) {
				View child = parent.getChildAt(i);
				if (parent.getChildLayoutPosition(child) > 0 && shouldDrawDivider(child, parent)) {
					RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
					// Adding the rounded translation makes the divider follow items that are being
					// animated.
					int translation = (int) (child.getTranslationY() + 0.5f);
					// The divider starts at the child's top less its top margin and runs down for
					// the divider's intrinsic height.
					position = child.getTop() - params.topMargin + translation;
					divider.setBounds(left, position, right, position + height);
					divider.draw(c);
				}
			}
		} else {
			int top = parent.getPaddingTop();
			int bottom = parent.getHeight() - parent.getPaddingBottom();

			int childCount = parent.getChildCount();
			int width = divider.getIntrinsicWidth();
			for (int i = 0; i < childCount; i++) {
				View child = parent.getChildAt(i);
				if (parent.getChildLayoutPosition(child) > 0 && shouldDrawDivider(child, parent)) {
					RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
					int translation = (int) (child.getTranslationX() + 0.5f);
					position = child.getLeft() - params.leftMargin + translation;
					divider.setBounds(position, top, position + width, bottom);
					divider.draw(c);
				}
			}
		}
	}
}
