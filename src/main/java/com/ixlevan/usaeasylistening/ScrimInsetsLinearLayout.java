/*
 * Paints a scrim drawable into the system-window inset areas of a LinearLayout. The drawable comes
 * from XML attributes at construction. fitSystemWindows records the insets, enables drawing when a
 * drawable is present and posts an invalidate. Each draw then fills the top, bottom, left and
 * right inset strips after the children are drawn, so the scrim sits above them.
 */
package com.ixlevan.usaeasylistening;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A layout that draws things in the insets.
 */
public class ScrimInsetsLinearLayout extends LinearLayout {

	/**
	 * Snapshot of the insets from fitSystemWindows. It is null before the first call, and in that
	 * case draw skips the scrim.
	 */
	private Rect insets;
	/**
	 * Shared scratch rectangle that is reset for each strip instead of allocating a new one.
	 */
	private Rect tempBounds = new Rect();
	private Drawable scrimDrawable;
	private InsetsCallback insetsCallback;

	public interface InsetsCallback {
	}

	public ScrimInsetsLinearLayout(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		initAttributes(context, attrs, 0);
	}

	public ScrimInsetsLinearLayout(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		initAttributes(context, attrs, defStyle);
	}

	private void initAttributes(final Context context, final AttributeSet attrs, final int defStyle) {
		final TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
		if (attributes == null) {
			return;
		}

		scrimDrawable = attributes.getDrawable(0);

		attributes.recycle();

		// Starts with drawing disabled. fitSystemWindows re-enables it only when a scrim drawable
		// exists.
		setWillNotDraw(true);
	}

	@Override
	public void draw(final Canvas canvas) {
		super.draw(canvas);
		final int width = getWidth();
		final int height = getHeight();
		if ((insets != null) && (scrimDrawable != null)) {
			final int sc = canvas.save();
			// The translation follows the scroll offset so the scrim stays pinned to the view's
			// visible edges. The saved count restores the canvas at the end.
			canvas.translate(getScrollX(), getScrollY());
			// Top
			tempBounds.set(0, 0, width, insets.top);
			scrimDrawable.setBounds(tempBounds);
			scrimDrawable.draw(canvas);
			// Bottom
			tempBounds.set(0, height - insets.bottom, width, height);
			scrimDrawable.setBounds(tempBounds);
			scrimDrawable.draw(canvas);
			// Left
			tempBounds.set(0, insets.top, insets.left, height - insets.bottom);
			scrimDrawable.setBounds(tempBounds);
			scrimDrawable.draw(canvas);
			// Right
			tempBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
			scrimDrawable.setBounds(tempBounds);
			scrimDrawable.draw(canvas);
			canvas.restoreToCount(sc);
		}
	}

	@Override
	protected boolean fitSystemWindows(final Rect insets) {
		this.insets = new Rect(insets);
		setWillNotDraw(scrimDrawable == null);
		android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
		// Returning true marks the insets as consumed, so children do not also apply them.
		return true;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (scrimDrawable != null) {
			// Registering as the drawable's callback lets its invalidations redraw this view.
			// onDetachedFromWindow unregisters it so the detached view is not kept referenced.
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

	public void setOnInsetsCallback(final InsetsCallback callback) {
		insetsCallback = callback;
	}
}
