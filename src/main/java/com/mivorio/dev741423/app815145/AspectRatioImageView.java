package com.mivorio.dev741423.app815145;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * An ImageView that fits the dimensions of the underlying bitmap (width or
 * height, or both) to the size of the View while retaining the aspect ratio of
 * the underlying bitmap.
 * 
 * The XML attributes define which dimensions of the view should be changed.
 */
public class AspectRatioImageView extends ImageView {

	/**
	 * Set from bit 1 of the adjust attribute.
	 */
	private final boolean adjustWidth;

	/**
	 * Set from bit 2 of the adjust attribute.
	 */
	private final boolean adjustHeight;

	private final int referenceViewId;
	
	private final double widthRatio;

	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs,
			int defStyle) {
		
		super(context, attrs, defStyle);
		
		// Both ratios default to 1.
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.AspectRatioImageView, defStyle, 0);
		// bit 1 of the adjust attribute adjusts the width, bit 2 the height
		adjustWidth = ((a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1);
		adjustHeight = ((a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2);
		referenceViewId = a.getResourceId(R.styleable.AspectRatioImageView_referenceView, -1);
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);
		a.recycle();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    	@SuppressWarnings("unused")
		int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
    	@SuppressWarnings("unused")
		int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
    	@SuppressWarnings("unused")
		int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
    	@SuppressWarnings("unused")
		int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);
		int paddingHor = (getPaddingLeft() + getPaddingRight());
		int paddingVer = (getPaddingTop() + getPaddingBottom());
		
		double maxWidth = (double) (MeasureSpec.getSize(widthMeasureSpec) -  paddingHor);
		double maxHeight = (double) (MeasureSpec.getSize(heightMeasureSpec) -  paddingVer);
		
		// The reference view is used only when an id is set and at least one ratio differs from
		// 1.0. With both ratios at 1.0 it is ignored.
		if (referenceViewId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
			// look for the reference view among the ancestors and limit the size to its scaled size
			ViewParent parent = getParent();
			// Walks up the ancestors and stops at the first one whose id matches. If none matches,
			// the bounds stay those of the measure specs.
			while (parent instanceof View) {
				View refView = ((View) parent);
				int id = refView.getId();
				if (id == referenceViewId) {
					ViewGroup.LayoutParams lp = refView.getLayoutParams();
					if (lp != null) {
						// A fixed layout size wins over the measured size. For example, a width of
						// 400 with ratio 0.5 and 20 px of padding gives 180.
						double referenceWidth = (lp.width > 0? lp.width : refView.getMeasuredWidth()) * widthRatio - paddingHor;
						double referenceHeight = (lp.height > 0 ? lp.height : refView.getMeasuredHeight()) * heightRatio - paddingVer;
						
						// Bounds are only ever narrowed, never widened. A non-positive reference
						// size is ignored.
						if (referenceWidth > 0 && maxWidth > referenceWidth) {
							maxWidth = referenceWidth;
						}
						if (referenceHeight > 0 && maxHeight > referenceHeight) {
							maxHeight = referenceHeight;
						}
					}
					break;
				}
				parent = refView.getParent();
			}
		}
		
		Drawable d = getDrawable();
		// Without a drawable, or without a positive intrinsic size (e.g. -1 for a plain color),
		// measuring falls back to the default.
		if (d != null) {
			if (adjustWidth && adjustHeight) {
				double intrinsicWidth = (double) d.getIntrinsicWidth();
				double intrinsicHeight = (double) d.getIntrinsicHeight();
				
				if (intrinsicWidth > 0 && intrinsicHeight > 0) {
					// Taking the smaller scale keeps both sides inside the bounds. For example,
					// bounds of 300x200 and an image of 600x300 give min(0.5, 0.667) = 0.5, so
					// 300x150 plus padding. Math.abs keeps the factor non-negative when padding
					// exceeds the spec size.
					double factor = Math.min(Math.abs(maxWidth/intrinsicWidth), Math.abs(maxHeight/intrinsicHeight));
					int width = (int) ((intrinsicWidth*factor) + .5) + paddingHor;
					int height = (int) ((intrinsicHeight*factor) + .5) + paddingVer;
					super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
				}
				else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else if (adjustWidth) {
				double intrinsicWidth = (double) d.getIntrinsicWidth();
				if (intrinsicWidth > 0) {
					// Keeps the width spec and fixes the height. For example, a max width of 200
					// and an image of 400x300 give 150 plus vertical padding.
					int newHeight = (int) ((maxWidth * (double) d.getIntrinsicHeight()) / intrinsicWidth + .5);
					newHeight += paddingVer;
					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(newHeight, MeasureSpec.EXACTLY));
				}
				else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else if (adjustHeight) {
				double intrinsicHeight = (double) d.getIntrinsicHeight();
				if (intrinsicHeight > 0) {
					// Keeps the height spec and fixes the width from the height.
					int newWidth = (int) ((maxHeight * (double) d.getIntrinsicWidth()) / intrinsicHeight + .5);
					newWidth += paddingHor;
					super.onMeasure(MeasureSpec.makeMeasureSpec(newWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
				}
				else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		}
		else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

}
