/*
 * ScrollView that forwards every intercepted touch event and every scroll change to an optional
 * listener, while the superclass still does the scrolling. With no listener set, it behaves like a
 * plain ScrollView apart from logging.
 */
package com.selnevik.egoTimer.UI;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.ScrollView;

import listeners.ScrollListener;

public class ExpScrollView extends ScrollView {

	ScrollListener scrollListener;

	public ExpScrollView(Context context) {
		super(context);
	}

	public ExpScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ExpScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public boolean onInterceptTouchEvent(MotionEvent ev) {

		if (scrollListener != null) {
			scrollListener.onIntercept(ev);
		}

		return super.onInterceptTouchEvent(ev);
	}

	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);

		Log.e("", "onScrollChanged");
		if (scrollListener != null) {
			// The listener gets null rather than offsets, so it learns only that a scroll
			// happened.
			scrollListener.onScrolled(null);
		}

	}

	public void setOnScrollChangedListener(ScrollListener scrollList) {
		this.scrollListener = scrollList;

	}

}
