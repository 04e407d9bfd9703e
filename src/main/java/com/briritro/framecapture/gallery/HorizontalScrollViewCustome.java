/*
 * Logs each change of scroll offset, then passes the new and old offsets to one optional listener.
 */
package com.briritro.framecapture.gallery;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.HorizontalScrollView;

public class HorizontalScrollViewCustome extends HorizontalScrollView {

	/**
	 * Stays null until a listener is set, so scrolling only logs.
	 */
	private ScrollViewListener scrollViewListener = null;

	public HorizontalScrollViewCustome(Context context) {
		super(context);
	}

	public HorizontalScrollViewCustome(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public HorizontalScrollViewCustome(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Replaces any earlier listener; passing null stops the forwarding.
	 */
	public void setScrollViewListener(ScrollViewListener scrollViewListener) {
		this.scrollViewListener = scrollViewListener;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		Log.i("Scrolling", "X from [" + oldl + "] to [" + l + "]");
		super.onScrollChanged(l, t, oldl, oldt);
		// The listener is called after the base class has handled the change, and only when one is
		// set.
		if (scrollViewListener != null) {
			scrollViewListener.onScrollChanged(this, l, t, oldl, oldt);
		}
	}

	public static interface ScrollViewListener {

		void onScrollChanged(HorizontalScrollViewCustome scrollView, int x, int y, int oldx, int oldy);

	}
}
