/*
 * Lets the user shift a plan bar along the timeline, or stretch it from either end, using two
 * handle views placed beside the bar. initiate records the bar's left margin and width in the
 * entry and positions the handles. The handles' touch listeners choose which end a later
 * dragHandle call resizes, while moveSpan slides the whole bar and both handles. Offsets for
 * moving the bar and dragging its start are applied to the values recorded in initiate rather than
 * added up. onRelease turns the row's pixel position back into first and last dates, saves and
 * pushes them, then either keeps the handles shown for a resize or resets.
 */
package com.selnevik.egoTimer.PlanFuture;

import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import app.util.DateTimeUtils;
import com.selnevik.egoTimer.Cloud.CloudSync.SyncTable;

import java.util.Calendar;

public class TimeSpanMover {

	/**
	 * Entry being edited; null outside a session, and then moveSpan, dragHandle and the save in
	 * onRelease do nothing.
	 */
	PlanFutureEntry span;

	public boolean active = false;
	/**
	 * Set when the user lets go without sliding the bar, so the next release, after a resize,
	 * still saves.
	 */
	public boolean released = false;

	public boolean moved = false;
    public boolean spanMoved = false;

	public boolean draggingStart = false;
	public boolean draggingEnd = false;


	View startHandle;
	View endHandle;

	/**
	 * Handle chosen by the last ACTION_DOWN; while it is null, dragHandle ignores offsets.
	 */
	View dragTarget;

	/**
	 * Handle margins set in initiate; every drag offset is subtracted from these baselines.
	 */
	int startMargin;
	int endMargin;

	int handleWidth;

    TimelineTouchController controller;

	public TimeSpanMover(View vStart, View vEnd, TimelineTouchController timelineTouchController) {

		startHandle = vStart;
		endHandle = vEnd;

		handleWidth = timelineTouchController.state.dpToPx(70);
        controller = timelineTouchController;

	}

	/**
	 * Moves both handles by the same amount so they follow a sliding bar. A positive offset moves
	 * them left: startMargin 100 and offset 30 give 70.
	 */
	private void applyOffset(int offset) {

		RelativeLayout.LayoutParams lpStart = (RelativeLayout.LayoutParams) startHandle.getLayoutParams();
		RelativeLayout.LayoutParams lpEnd = (RelativeLayout.LayoutParams) endHandle.getLayoutParams();

		lpStart.leftMargin = startMargin - offset;
		lpEnd.leftMargin = endMargin - offset;

		startHandle.requestLayout();
		endHandle.requestLayout();

	}

	public void initiate(final PlanFutureEntry en) {
		Log.d("Mover", "initiateMover");

		active = true;
        released = false;

        moved = false;
        spanMoved = false;

		span = en;

		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)en.getLabelView().getLayoutParams();
		int spanStart = lp.leftMargin;
		int spanEnd = spanStart + en.getGroupId();
		int topM = lp.topMargin;
		
		// From here on, weight holds the bar's start x and sort index its width; later calls
		// compute from these, not from the live margins.
		en.setWeight(spanStart);
		en.setSortIndex(en.getGroupId());

		en.measureWidth();

		startHandle.setVisibility(View.VISIBLE);
		endHandle.setVisibility(View.VISIBLE);

		RelativeLayout.LayoutParams lpStart = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);

		// Keep the start handle from being pushed off the left edge
		startMargin = spanStart - handleWidth;
		// At a density of 1, handleWidth is 70: spanStart 5 gives -65, and -65 + 60 < 0, so the
		// margin becomes 0; spanStart 20 gives -50, which stays because -50 + 60 >= 0.
		if (startMargin + controller.state.dpToPx(60) < 0) startMargin = 0;

		lpStart.leftMargin = startMargin;
		lpStart.topMargin = topM;

		startHandle.setLayoutParams(lpStart);

		RelativeLayout.LayoutParams lpEnd = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);

		// Keep the end handle from being pushed off the right edge
		endMargin = spanEnd + controller.state.mediumGap;
		// The end handle sits mediumGap past the bar's end and is pulled back to 60dp short of the
		// full width.
		if (endMargin + controller.state.dpToPx(60) >= controller.state.getWidthPx()) endMargin = controller.state.getWidthPx() - controller.state.dpToPx(60);

		lpEnd.leftMargin = endMargin;
		lpEnd.topMargin = topM + controller.state.dpToPx(20);

		endHandle.setLayoutParams(lpEnd);

		startHandle.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View view, MotionEvent event) {
				
				// This only records which end was touched. Returning false leaves the gesture
				// unconsumed, so the actual drag offsets arrive through dragHandle.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					
					dragTarget = startHandle;
					
					draggingStart = true;
					draggingEnd = false;
					
					
				}
				
				return false;
			}
		});
		
		endHandle.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View view, MotionEvent event) {
				
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					
					dragTarget = endHandle;
					
					draggingStart = false;
					draggingEnd = true;
					
					
				}
				
				return false;
			}
		});

	}
	

	/**
	 * Reports a slide only while a session is active.
	 */
	public boolean hasSpanMoved() {

        if (isActive()) return spanMoved;
        return false;

    }

    public boolean isReleased() {
        return released;
    }

    public boolean isActive() {
        return active;
    }

	/**
	 * Label, check view and row share one left margin, all set from the recorded start: weight 200
	 * and offset 50 give 150, and the span becomes 150 to 150 + getMaxValue().
	 */
	public void moveSpan(int offset) {
		
		if (span != null) {

            spanMoved = true;
			
			View label = span.getLabelView();
			View vDel = span.getCheckView();
			View row = span.getRowView();

			RelativeLayout.LayoutParams lpL = (RelativeLayout.LayoutParams) label
					.getLayoutParams();
			RelativeLayout.LayoutParams lpD = (RelativeLayout.LayoutParams) vDel
					.getLayoutParams();
			RelativeLayout.LayoutParams lpR = (RelativeLayout.LayoutParams) row
					.getLayoutParams();

			int nweight = span.getWeight() - offset;
			lpL.leftMargin = nweight;
			lpD.leftMargin = nweight;
			lpR.leftMargin = nweight;

			row.requestLayout();

			label.requestLayout();
			vDel.requestLayout();

			span.setSpan(nweight, nweight + span.getMaxValue());
			applyOffset(offset);

			
		}
		
	}

	public void onRelease() {
		
		PlanFutureEntry spanEn = span;

		// Saves after a slide, or after a resize that follows an earlier tap-release.
		if ((isReleased() || hasSpanMoved()) && spanEn != null && spanEn.getRowView() != null) {
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) spanEn
					.getRowView().getLayoutParams();
			// The row's margin and its last pixel (margin plus width minus one) become the first and
			// last dates; a moved bar, a whole number of days wide but let go between day lines, is
			// read a day in from its end, so it keeps its days. Both are formatted locally and then
			// reformatted to UTC before saving.
			Calendar firstDate = controller.dateAtX(lp.leftMargin);
			Calendar lastDate = controller.dateAtX(lp.leftMargin
					+ spanEn.getGroupId() - (spanMoved ? controller.state.pixelsPerUnit() : 1));

			String strFirstDate = DateTimeUtils.formatCalendarPattern(
                    firstDate, "yyyy-MM-dd HH:mm:ss");
			String strLastDate = DateTimeUtils.formatCalendarPattern(lastDate,
					"yyyy-MM-dd HH:mm:ss");

            strFirstDate = DateTimeUtils.reformatDateStringUtc(strFirstDate, "yyyy-MM-dd HH:mm:ss");
            strLastDate = DateTimeUtils.reformatDateStringUtc(strLastDate, "yyyy-MM-dd HH:mm:ss");

			spanEn.setDate(strFirstDate);
			spanEn.setTimeText(strLastDate);

			// Stored locally first, then pushed to cloud sync for the same title, then the
			// timeline data is reloaded.
			controller.state.dataStore.updateGoalSpanDates(spanEn.title, strFirstDate, strLastDate,
					"new");
			controller.state.cloudSync.pushCloudChange(spanEn.title, SyncTable.GOALSPANS);

	        controller.reloadData();

		} else {
			Log.d("Voew", "YYYYYYYYYYYY GOALSPAN IS NULL");
		}

		// A first release with no slide keeps the handles up for resizing; any other release ends
		// the session.
		if (active && !spanMoved) {
            active = false;
            released = true;
			
			DateTimeUtils.logMessage("INITIATE MOVER ONUP");
			
			startHandle.setVisibility(View.VISIBLE);
			endHandle.setVisibility(View.VISIBLE);

		} else {
			reset();
		}
		
	}
	
	/**
	 * Clears every flag and reference and hides the handles, so onRelease saves nothing until
	 * initiate runs again.
	 */
	public void reset() {
		
		dragTarget = null;
		span = null;

        released = false;
		active = false;
        moved = false;
        spanMoved = false;
		
		startHandle.setVisibility(View.INVISIBLE);
		endHandle.setVisibility(View.INVISIBLE);

	}
	

	/**
	 * Resizes the bar from whichever end was touched and moves that handle with the finger.
	 */
	public void dragHandle(int xOffset) {

		if (dragTarget != null && span != null) {

			moved = true;
			
			View label = span.getLabelView();
			View vDel = span.getCheckView();
			View row = span.getRowView();
			
			
			RelativeLayout.LayoutParams lpL = (RelativeLayout.LayoutParams) label
					.getLayoutParams();
			RelativeLayout.LayoutParams lpD = (RelativeLayout.LayoutParams) vDel
					.getLayoutParams();
			RelativeLayout.LayoutParams lpR = (RelativeLayout.LayoutParams) row
					.getLayoutParams();
			
			if (draggingStart) {
				
				int nweight = span.getWeight() - xOffset;
				lpL.leftMargin = nweight;
				lpD.leftMargin = nweight;
				lpR.leftMargin = nweight;	
				
				int nwidth = span.getSortIndex() + xOffset;
                int innerWidth = span.getWidth() + xOffset;
				
				Log.d("ssef", "getInBetweenSpanWidthInitMover()  + " + span.getWidth());

				
				// Width never drops below one unit. With pixelsPerUnit 40, sort index 120 and
				// xOffset -100, nwidth is 20, so it becomes 40 and the start becomes weight + 80,
				// keeping the right edge fixed.
				if (nwidth < controller.state.pixelsPerUnit()) {
					nwidth = controller.state.pixelsPerUnit();
					innerWidth = nwidth - (2 * controller.state.getSmallestSize());
					nweight = span.getWeight() + span.getSortIndex() - nwidth;
					lpL.leftMargin = nweight;
					lpD.leftMargin = nweight;
					lpR.leftMargin = nweight;
				}
				
				span.applyLayout(nwidth, innerWidth);
				span.setSpan(nweight, nweight + span.getMaxValue());
				
				row.requestLayout();
				label.requestLayout();
				vDel.requestLayout();
				
			} else if (draggingEnd) {
				
				
				//Resize span
                int nwidth = span.getWidth() - xOffset;
				

				int padding = controller.state.getSmallestSize()*2;
				
				int mdiff = nwidth + padding;


				// mdiff is the outer width, inner width plus the smallest size on each side, and
				// it is held to at least one unit.
				if (mdiff < controller.state.pixelsPerUnit()) {
					mdiff = controller.state.pixelsPerUnit();
					nwidth = mdiff - (2 * controller.state.getSmallestSize());
					
					
				}
				
				span.applyLayout(mdiff, nwidth);
				
				// Only the end moves here; the start stays where it was.
				span.setSpan(span.getStart(), span.getStart() + span.getMaxValue());
				
				row.requestLayout();
				label.requestLayout();
				vDel.requestLayout();
				
			}

			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) dragTarget
					.getLayoutParams();
            // Each handle moves from its own baseline, so the handle under the finger moves by the
            // same offset as the bar edge.
            int adjust = draggingEnd ? endMargin : startMargin;
            lp.leftMargin = adjust - xOffset;
			
			dragTarget.requestLayout();


		}

	}

}
