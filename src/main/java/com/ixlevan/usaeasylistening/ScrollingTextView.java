/*
 * A TextView that keeps its marquee scrolling by always reporting itself as focused and ignoring
 * any loss of focus.
 */
package com.ixlevan.usaeasylistening;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A customized text view that always has focus so the text scrolls 
 *
 */
public class ScrollingTextView extends TextView {

	public ScrollingTextView(final Context context) {
		super(context);
	}

	public ScrollingTextView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	public ScrollingTextView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean isFocused() {
		// TextView runs its marquee only while the view is focused, so always returning true lets
		// the text scroll without real focus.
		return true;
	}

	@Override
	protected void onFocusChanged(final boolean focused, final int direction, final Rect previouslyFocusedRect) {
		// A loss of focus is never passed on, so TextView never sees focus leave and does not stop
		// the marquee. Window focus below is treated the same way.
		if (focused) {
			super.onFocusChanged(focused, direction, previouslyFocusedRect);
		}
	}

	@Override
	public void onWindowFocusChanged(final boolean focused) {
		if (focused) {
			super.onWindowFocusChanged(focused);
		}
	}
}
