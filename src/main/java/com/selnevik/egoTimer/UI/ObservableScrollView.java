/*
 * Extends the platform scroll view with two optional listeners: onScrollChanged reports arriving
 * at the top and scrolling at the bottom, and dispatchTouchEvent sorts each touch sequence into a
 * tap or a drag before passing it on. The start, last and moved fields hold the state of one touch
 * sequence and are reset on each ACTION_DOWN.
 */
package com.selnevik.egoTimer.UI;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ScrollView;

import scroll.HorizontalScrollListener;
import scroll.ScrollViewListener;

/**
 * A scroll view that tells when it reaches its top or bottom, and reports the touches on it (tap,
 * press, drag and its end) while it scrolls as usual.
 */
public class ObservableScrollView extends ScrollView {

    ScrollViewListener scrollViewListener;
    HorizontalScrollListener gestureListener;
    /**
     * Platform distance in pixels a finger may move before the touch counts as a drag.
     */
    final int touchSlop;
    float startX, startY, lastX, lastY;
    boolean moved;

    public ObservableScrollView(Context context) {
        super(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setScrollViewListener(ScrollViewListener listener) {
        this.scrollViewListener = listener;
    }

    public void setHorizontalScrollListener(HorizontalScrollListener listener) {
        this.gestureListener = listener;
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldx, int oldy) {
        super.onScrollChanged(x, y, oldx, oldy);
        if (scrollViewListener == null) {
            return;
        }
        // Top fires once, when y reaches 0 from above; bottom fires on each downward step once the
        // visible bottom reaches the child's height, e.g. child 2000, view 800, y 1200.
        if (y <= 0 && oldy > 0) {
            scrollViewListener.onScrolledToTop();
        } else if (getChildCount() > 0 && y + getHeight() >= getChildAt(0).getHeight() && y > oldy) {
            scrollViewListener.onScrolledToBottom(this, x, y, oldx, oldy);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (gestureListener != null) {
            float x = ev.getX();
            float y = ev.getY();
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    startX = lastX = x;
                    startY = lastY = y;
                    moved = false;
                    gestureListener.onTouchDown(x, y);
                    break;
                case MotionEvent.ACTION_MOVE:
                    // The first move past the slop on either axis marks a drag and dismisses the
                    // touch, once per sequence.
                    if (!moved && (Math.abs(x - startX) > touchSlop || Math.abs(y - startY) > touchSlop)) {
                        moved = true;
                        gestureListener.onTouchDismissed();
                    }
                    if (moved) {
                        // Drag reports the start point, the total offset start minus current
                        // (positive when the finger moves up or left) and the step since the last
                        // event, e.g. start y 500, last 470, now 460 gives 40 and 10.
                        gestureListener.onDrag(startX, startY, startX - x, startY - y, (int) (lastX - x), (int) (lastY - y));
                    }
                    lastX = x;
                    lastY = y;
                    break;
                case MotionEvent.ACTION_UP:
                    if (moved) {
                        gestureListener.onMoveEnd(x, y);
                    } else {
                        gestureListener.onTap(x, y);
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                    gestureListener.onCancel();
                    break;
                default:
                    break;
            }
        }
        // The event always reaches the scroll view, so the listener calls never stop scrolling.
        return super.dispatchTouchEvent(ev);
    }
}
