/*
 * Paints a drawable over the system-window inset margins around the layout's content. The
 * constructors read the drawable from the insetForeground attribute and turn drawing off.
 * fitSystemWindows saves the insets, turns drawing back on if there is a drawable and schedules a
 * redraw; draw then paints the drawable as four strips. Attaching to a window sets the drawable's
 * callback to this view, and detaching clears it.
 */
package com.mivorio.dev741423.app815145;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ScrimInsetsFrameLayout extends FrameLayout {

	private Drawable scrimDrawable;
	/**
	 * The insets last received from {@link #fitSystemWindows(Rect)}; null until then.
	 */
	private Rect insets;

	/**
	 * The bounds for {@link #scrimDrawable}, reused on each draw.
	 */
	private Rect scrimBounds = new Rect();

	private OnInsetsCallback insetsCallback;

	public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		readAttributes(context, attrs, 0);
	}

	public ScrimInsetsFrameLayout(Context context, AttributeSet attrs,
								  int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		readAttributes(context, attrs, defStyleAttr);
	}

	/**
	 * Reads the scrim drawable for this layout from an attribute set.
	 */
	private void readAttributes(Context context, AttributeSet attrs,
							   int defStyleAttr) {
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.ScrimInsetsFrameLayout, defStyleAttr, 0);
		if (a == null) return;

		scrimDrawable = a.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
		a.recycle();

		// Drawing stays off until fitSystemWindows has insets to paint.
		setWillNotDraw(true);
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		int width = getWidth();
		int height = getHeight();
		if (insets != null && scrimDrawable != null) {
			int sc = canvas.save();
			// Translating by the scroll offset keeps the strips fixed at the visible edges when
			// content is scrolled; restoreToCount undoes the translation.
			canvas.translate(getScrollX(), getScrollY());
			// Top
			scrimBounds.set(0, 0, width, insets.top);
			scrimDrawable.setBounds(scrimBounds);
			scrimDrawable.draw(canvas);

			// Bottom
			scrimBounds.set(0, height - insets.bottom, width, height);
			scrimDrawable.setBounds(scrimBounds);
			scrimDrawable.draw(canvas);

			// Left
			scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
			scrimDrawable.setBounds(scrimBounds);
			scrimDrawable.draw(canvas);

			// Right
			scrimBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
			scrimDrawable.setBounds(scrimBounds);
			scrimDrawable.draw(canvas);

			canvas.restoreToCount(sc);
		}
	}

	@Override
	protected boolean fitSystemWindows(Rect insets) {
		this.insets = new Rect(insets);
		setWillNotDraw(scrimDrawable == null);
		android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
		// Returning true tells the framework the insets are consumed, so children do not receive
		// them.
		return true;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (scrimDrawable != null) {
			scrimDrawable.setCallback(this);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (scrimDrawable != null) {
			scrimDrawable.setCallback(null);
		}
	}

	/**
	 * Registers an {@link OnInsetsCallback}.
	 */
	public void setOnInsetsCallback(OnInsetsCallback callback) {
		this.insetsCallback = callback;
	}

	public interface OnInsetsCallback {

	}

}
