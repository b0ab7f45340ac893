/*
 * RelativeLayout that turns raw touch events into TouchHandler calls. A press records its start
 * point, and each move reports the offset from that start point with a flag that becomes true past
 * 15 pixels on either axis. A release returns whatever the handler decides. Every other event is
 * consumed, and setOnTouchHandler must be called before touches arrive.
 */
package com.selnevik.egoTimer.PlanFuture;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import callbacks.TouchHandler;

public class PlanFutureHolder extends RelativeLayout {

	public PlanFutureHolder(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PlanFutureHolder(Context context) {
		super(context);
	}

	protected MotionEvent lastEvent = null;

	boolean dragging = false;

	float currentX;
	float currentY;
	float startX;
	float startY;

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			startX = event.getX();
			startY = event.getY();

			touchHandler.onTouchDown(startX, startY);

			return true;
		case MotionEvent.ACTION_UP:

			return touchHandler.onTouchUp(event.getX(), event.getY());

		case MotionEvent.ACTION_MOVE:

			currentX = event.getX();
			currentY = event.getY();

			// Deltas are measured from the press point, not from the previous move, and are
			// positive when the finger moves left or up. For example, a start x of 100 and a
			// current x of 70 give deltaX 30.
			int deltaX = (int) (startX - currentX);
			int deltaY = (int) (startY - currentY);

			int absX = Math.abs(deltaX);
			int absY = Math.abs(deltaY);

			// a movement of more than 15px in either direction counts as a drag
			if (absX > 15 || absY > 15) {

				touchHandler.onDrag(deltaX, deltaY, true);
			} else {
				touchHandler.onDrag(deltaX, deltaY, false);

			}
			return true;
		}

		return true;
	}

	TouchHandler touchHandler;

	public void setOnTouchHandler(TouchHandler pHandler) {
		touchHandler = pHandler;
	}
}
