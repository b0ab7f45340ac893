/*
 * Drag state lives in floatView, dragFrom and dragTo. A non-null floatView means a drag is in
 * progress, and while it is set the list takes every touch for itself. Both touch hooks refresh
 * lastY, so a startDrag made from outside during a gesture can measure where the finger sits
 * inside the lifted row. dispatchDraw paints the float over the children. The row underneath stays
 * in the list until the listener moves it.
 */
package com.selnevik.egoTimer.DragSortListView;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A ListView whose rows can be dragged to a new place. startDrag lifts a row as a float view made
 * by the FloatViewManager; the float follows the finger, each change of the hovered position is
 * reported through DragSortListener.onDrag, and on release moveItem(from, to) is called. An
 * adapter that implements DragSortListener is used as the listener.
 */
public class DragSortListView extends ListView {

    public interface DragSortListener {
        void onDrag(int from, int to);

        void moveItem(int from, int to);

        void remove(int position);
    }

    public interface FloatViewManager {
        View createFloatView(int position);

        void destroyFloatView(View floatView);
    }

    /**
     * Set in setAdapter when the adapter implements the interface, or by setDragSortListener.
     * While it is null, drags are not reported.
     */
    private DragSortListener dragSortListener;
    private FloatViewManager floatViewManager;
    private boolean dragEnabled = true;
    private View floatView;
    /**
     * Both fields are -1 outside a drag. startDrag sets both to the lifted position, and dragTo
     * then follows the hovered row.
     */
    private int dragFrom = -1;
    private int dragTo = -1;
    /**
     * The float's top edge in list coordinates, in pixels. dispatchDraw moves the canvas down by
     * this much.
     */
    private int floatTop;
    /**
     * Finger distance below the row's top at lift time, so the float does not jump. With lastY 130
     * and a row top of 100 it is 30, and a later move to y 200 puts the float's top at 170.
     */
    private int touchOffset;
    private int lastY;

    public DragSortListView(Context context) {
        super(context);
    }

    public DragSortListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);
        // An adapter that is not a listener leaves any listener set earlier in place.
        if (adapter instanceof DragSortListener) {
            dragSortListener = (DragSortListener) adapter;
        }
    }

    public void setDragSortListener(DragSortListener listener) {
        dragSortListener = listener;
    }

    public void setFloatViewManager(FloatViewManager manager) {
        floatViewManager = manager;
    }

    public void setDragEnabled(boolean enabled) {
        dragEnabled = enabled;
    }

    public boolean isDragEnabled() {
        return dragEnabled;
    }

    public boolean isDragging() {
        return floatView != null;
    }

    /** Lifts the row at position; returns false when drag is off or the row is not on screen. */
    public boolean startDrag(int position) {
        if (!dragEnabled || floatViewManager == null || floatView != null) return false;
        // getChildAt takes an index among the visible children, so the adapter position is shifted
        // by the first visible one. Off-screen positions give null.
        View row = getChildAt(position - getFirstVisiblePosition());
        if (row == null) return false;
        View v = floatViewManager.createFloatView(position);
        if (v == null) return false;
        // The float has no parent, so it is measured and laid out by hand at exactly the row's
        // size before it can be drawn.
        v.measure(MeasureSpec.makeMeasureSpec(row.getWidth(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(row.getHeight(), MeasureSpec.EXACTLY));
        v.layout(0, 0, row.getWidth(), row.getHeight());
        floatView = v;
        dragFrom = position;
        dragTo = position;
        floatTop = row.getTop();
        // Reads lastY from the most recent touch event, so the offset is meaningful only when
        // startDrag is called while a touch is in progress.
        touchOffset = lastY - row.getTop();
        invalidate();
        return true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        lastY = (int) ev.getY();
        // Returning true during a drag takes the rest of the gesture away from the child rows.
        return floatView != null || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        lastY = (int) ev.getY();
        if (floatView == null) return super.onTouchEvent(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                floatTop = lastY - touchOffset;
                // Over gaps or past the last row, pointToPosition gives INVALID_POSITION and
                // dragTo keeps its value. onDrag fires only when the hovered row really changes.
                int pos = pointToPosition((int) ev.getX(), lastY);
                if (pos != INVALID_POSITION && pos != dragTo) {
                    dragTo = pos;
                    if (dragSortListener != null) dragSortListener.onDrag(dragFrom, dragTo);
                }
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                stopDrag(false);
                break;
            case MotionEvent.ACTION_CANCEL:
                stopDrag(true);
                break;
        }
        // The event is consumed for every action, so the ListView neither scrolls nor clicks
        // during a drag.
        return true;
    }

    /** Drops the lifted row at the hovered position, or back in place when cancelled. */
    public void stopDrag(boolean cancel) {
        if (floatView == null) return;
        View v = floatView;
        // floatView is cleared before the manager and listener are called, so a nested stopDrag
        // returns at the first line.
        floatView = null;
        if (floatViewManager != null) floatViewManager.destroyFloatView(v);
        if (!cancel && dragSortListener != null && dragFrom != dragTo) {
            dragSortListener.moveItem(dragFrom, dragTo);
        }
        dragFrom = dragTo = -1;
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (floatView != null) {
            canvas.save();
            canvas.translate(0, floatTop);
            floatView.draw(canvas);
            canvas.restore();
        }
    }
}
