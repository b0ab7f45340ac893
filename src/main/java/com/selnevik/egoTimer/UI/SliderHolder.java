/*
 * Side panel that watches rightward swipes over itself and its children and reports them to a
 * SliderListener. track keeps the down point and the dragging and crossed flags; interception
 * starts once a drag is recognised, so children receive touches until then.
 */
package com.selnevik.egoTimer.UI;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.RelativeLayout;

import app.callback.SliderListener;

/**
 * A side panel that reports a swipe to the right: onStart when a horizontal drag begins, onCross
 * once the drag has covered a third of the panel's width.
 */
public class SliderHolder extends RelativeLayout {
	private SliderListener listener;
	private float downX, downY;
	private boolean dragging, crossed;
	private final int touchSlop;

	public SliderHolder(Context context) {
		this(context, null);
	}

	public SliderHolder(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setOnCrossListener(SliderListener listener) {
		this.listener = listener;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		track(ev);
		return dragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		track(ev);
		return true;
	}

	private void track(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// Raw screen coordinates keep the distance right even if the panel moves during the
			// drag.
			downX = ev.getRawX();
			downY = ev.getRawY();
			dragging = false;
			crossed = false;
			break;
		case MotionEvent.ACTION_MOVE:
			float dx = ev.getRawX() - downX;
			// Only a rightward move beyond the slop that also exceeds the vertical distance starts
			// a drag.
			if (!dragging && dx > touchSlop && dx > Math.abs(ev.getRawY() - downY)) {
				dragging = true;
				if (listener != null) listener.onStart(this);
			}
			int width = getWidth();
			if (dragging && !crossed && width > 0 && dx > width / 3f) {
				crossed = true;
				if (listener != null) {
					int screenWidth = getResources().getDisplayMetrics().widthPixels;
					// Sends the distance as a percentage of the panel width, e.g. width 600 and dx
					// 240 give 40, once per gesture after dx passes 200.
					listener.onCross((int) (dx * 100 / width), screenWidth, width, false, this);
				}
			}
			break;
		default:
			// Any other action, up and cancel included, ends the drag; crossed resets on the next
			// down.
			dragging = false;
			break;
		}
	}
}
