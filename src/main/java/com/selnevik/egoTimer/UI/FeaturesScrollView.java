/*
 * ScrollView that reports touch activity and scroll changes to an optional listener and logs each
 * one, always leaving the actual handling to the superclass. Intercepted events and scroll changes
 * are forwarded, and onTouchEvent also passes the finger-release event to onIntercept.
 */
package com.selnevik.egoTimer.UI;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.ScrollView;

import listeners.ScrollListener;

public class FeaturesScrollView extends ScrollView {

	ScrollListener scrollListener;

	public FeaturesScrollView(Context context) {
		super(context);
	}

	public FeaturesScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FeaturesScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {

		Log.e("FeaturesScrollView", "ON INTERCEPT TOUCH EVENT " + ev.getAction());
		if (scrollListener != null) {
			scrollListener.onIntercept(ev);
		}

		return super.onInterceptTouchEvent(ev);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);

		Log.e("", "onScrollChanged");
		if (scrollListener != null) {
			// The listener gets null, so it receives no scroll offsets.
			scrollListener.onScrolled(null);
		}

	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		Log.e("FeaturesScrollView", "FEATURES SCROLL VIEW onTouchEvent " + ev.getAction());
		// Once the view has taken over a drag, later events reach onTouchEvent instead of
		// onInterceptTouchEvent, so the release is forwarded here to let the listener still see
		// the gesture end.
		if ((ev.getAction() == MotionEvent.ACTION_UP)) {
			if (scrollListener != null) {
				scrollListener.onIntercept(ev);
			}
		}
		return super.onTouchEvent(ev);
	}

	public void setOnScrollChangedListener(ScrollListener scrollList) {
		this.scrollListener = scrollList;

	}

}
