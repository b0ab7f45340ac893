/*
 * AsyncTask that builds the timeline's month or year header views for a FuturePlanLayout. The
 * first constructor prepares a full rebuild of the layout state; the second attaches one month or
 * year cell at the left or right edge of existing cells. doInBackground creates the views and
 * records PlanSlot, TimelineItem and SpanItem entries in the layout's lists. Each view goes
 * through publishProgress to onProgressUpdate, which adds it to the container on the UI thread.
 * layoutState.loaded stays true from construction until onPostExecute.
 */
package com.selnevik.egoTimer.PlanFuture;

import android.os.AsyncTask;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.util.DateTimeUtils;

import timeline.SpanItem;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class PlanFutureLoader extends AsyncTask<Void, Object, Void> {

	/**
	 * All rebuilds everything; every other mode adds a single cell at one edge, as dispatched in
	 * doInBackground.
	 */
	enum AttachMode {
		All, AttachMonthLeft, AttachMonthRight, AttachYearLeft, AttachYearRight
	}

	PlanFutureListener listener;
	AttachMode mode = AttachMode.All;

	Calendar startDate;
	Calendar endDate;

	FuturePlanLayout layoutState;

	int lastIndex = -1;

	/**
	 * Resets the layout immediately, so the container is emptied and planData replaced before the
	 * task runs.
	 */
	public PlanFutureLoader(Calendar pStart, Calendar pEnd,
			FuturePlanLayout pRender, PlanFutureListener pListener) {
		startDate = pStart;
		endDate = pEnd;
		layoutState = pRender;
		listener = pListener;

		layoutState.loaded = true;
		resetLayout();
	}

	/**
	 * Pixel offset handed to the attach methods and reported to the listener.
	 */
	int attachIndex = 0;

	/**
	 * Does not reset state: it relies on planData and the slot and item lists from an earlier full
	 * load. With empty lists, the attach methods only refresh the selection.
	 */
	public PlanFutureLoader(FuturePlanLayout pRender,
			PlanFutureListener pListener, AttachMode pMode, int pPosition) {
		layoutState = pRender;
		listener = pListener;
		attachIndex = pPosition;
		mode = pMode;
		layoutState.loaded = true;
	}

	/**
	 * Replaces planData with a calendar for the new range and clears the container and all three
	 * lists, so cells from a previous load cannot linger or be found by the neighbour lookups.
	 */
	private void resetLayout() {

		layoutState.planData = new PlanFutureCalendar(startDate, endDate);
		layoutState.setDayCount(layoutState.planData.getRangeDays());

		layoutState.container.removeAllViews();
		layoutState.slots = new ArrayList<PlanSlot>();
		layoutState.items = new ArrayList<TimelineItem>();
		layoutState.entries = new ArrayList<SpanItem>();
	}

	/**
	 * Clears every slot and item, then marks only the first and last of each list, so both edges
	 * of the timeline are selected; empty lists are skipped.
	 */
	private void updateSelection() {
		for (PlanSlot cell : layoutState.slots) {
			cell.setSelected(false);
		}

		if (layoutState.slots.size() > 0) {
			layoutState.slots.get(0).setSelected(true);
			layoutState.slots.get(layoutState.slots.size() - 1).setSelected(
					true);
		}

		for (TimelineItem item : layoutState.items) {
			item.setSelected(false);
		}
		if (layoutState.items.size() > 0) {
			layoutState.items.get(0).setSelected(true);
			layoutState.items.get(layoutState.items.size() - 1)
					.setSelected(true);
		}
	}

	/**
	 * The new month ends where the current first slot starts: its x is that slot's column minus
	 * the month's pixel width. If prependMonth returns null, nothing is added.
	 */
	private void attachMonthLeft(int offset) {
		if (layoutState.slots.size() > 0) {
			PlanSlot first = layoutState.slots.get(0);
			MonthRange target = layoutState.planData.prependMonth();
			if (target != null) {
				int x = first.getColumn()
						- layoutState.daysToPixels(target.getOrder());
				PlanSlot slot = addMonthCell(target, x, layoutState.topOffset,
						false, offset);
				slot.setOffset(x + offset);
				listener.onMonthAttached(target, offset);
			}
		}
		updateSelection();
	}

	/**
	 * The new month starts at the last slot's right edge, its column plus its lane width.
	 */
	private void attachMonthRight(int offset) {
		if (layoutState.slots.size() > 0) {
			PlanSlot last = layoutState.slots
					.get(layoutState.slots.size() - 1);
			MonthRange target = layoutState.planData.appendMonth();
			if (target != null) {
				int x = last.getColumn() + last.getLane();
				PlanSlot slot = addMonthCell(target, x, layoutState.topOffset,
						true, offset);
				slot.setOffset(x + offset);
				listener.onMonthAttached(target, offset);
			}
		}
		updateSelection();
	}

	/**
	 * Year counterpart of attachMonthLeft: the new year's x is the first item's index minus the
	 * year's month width in pixels.
	 */
	private void attachYearLeft(int offset) {
		TimelineItem first = null;
		if (layoutState.items.size() > 0) {
			first = layoutState.items.get(0);
			YearRange target = layoutState.planData.prependYear();
			if (target != null) {
				int x = first.getIndex()
						- layoutState.monthsToPixels(target.getMonthCount());
				TimelineItem item = addYearCell(target, x, layoutState.topOffset,
						false, offset);
				item.setCount(x + offset);
				listener.onYearAttached(target, offset);
			}
		}
		updateSelection();
	}

	/**
	 * The new year starts at the last item's index plus its height, which is used here as its
	 * pixel width.
	 */
	private void attachYearRight(int offset) {
		if (layoutState.items.size() > 0) {
			TimelineItem last = layoutState.items.get(layoutState.items.size() - 1);
			YearRange target = layoutState.planData.appendYear();
			if (target != null) {
				int x = last.getIndex() + last.getHeight();
				TimelineItem item = addYearCell(target, x, layoutState.topOffset,
						true, offset);
				item.setCount(x + offset);
				listener.onYearAttached(target, offset);
			}
		}
		updateSelection();
	}

	// alternates between the two background resources
	private int resolveYearBackground(int position) {
		if (position == layoutState.dayWidth) {
			return layoutState.monthWidth;
		}
		return layoutState.dayWidth;
	}

	/**
	 * Same rule as the year variant: a value equal to dayWidth maps to monthWidth, and any other
	 * value maps to dayWidth.
	 */
	private int resolveMonthBackground(int position) {
		if (position == layoutState.dayWidth) {
			return layoutState.monthWidth;
		}
		return layoutState.dayWidth;
	}

	/**
	 * Starts left of zero by the pixel width of planData's leading days. Each following month
	 * begins where the previous slot's lane ends.
	 */
	private void loadMonthRows() {
		int x = 0;
		x -= layoutState.daysToPixels(layoutState.planData.getLeadingDays());
		int y = layoutState.topOffset;

		for (MonthRange target : layoutState.planData.getMonths()) {
			PlanSlot slot = addMonthCell(target, x, y, true, 0);
			x += slot.getLane();
		}
		updateSelection();
	}

	/**
	 * The slot width is daysToPixels(getOrder()), where getOrder() is the month's day count, as
	 * createWeekRow also shows.
	 */
	private PlanSlot addMonthCell(
			MonthRange target, int x, int y, boolean append, int offset) {
		int slotWidth = layoutState.daysToPixels(target.getOrder());
		LinearLayout slotView = createMonthBlock(target, true);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				slotWidth, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.setMargins(x, y, 0, 0);
		slotView.setLayoutParams(params);

		// The background is chosen before the slot is inserted, so only neighbours that already
		// exist influence it.
		int bg = monthBackground(target);
		slotView.setBackgroundResource(bg);
		// The order of publishProgress calls is the order views are added to the container, so the
		// markers published after this block draw on top of it.
		publishProgress(slotView);
		PlanSlot slot = new PlanSlot(target, slotView, x, y, slotWidth,
				bg);
		List<PlanSlot> list = layoutState.slots;
		if (append) {
			list.add(slot);
		} else {
			list.add(0, slot);
		}
		if (target.isCurrentMonth()) {
			View divider = createMonthDivider(slot);
			if (divider != null) {
				publishProgress(divider);
			}
		}
		// A divider always marks the slot's left edge, with its recorded position shifted by
		// offset.
		publishProgress(createDivider(slot.getColumn(), offset));
		return slot;
	}

	/**
	 * Calendar months are zero-based, so a start month of 2 shifts the first year left by
	 * monthsToPixels(3).
	 */
	private void loadYearRows() {
		int x = 0;
		x -= layoutState.monthsToPixels(layoutState.planData.getStartMonth()
				+ 1);
		int y = layoutState.topOffset;

		for (YearRange target : layoutState.planData.getYears()) {
			TimelineItem slot = addYearCell(target, x, y, true, 0);
			x += slot.getHeight();
		}
		updateSelection();
	}

	/**
	 * Mirrors addMonthCell for years: the width comes from the year's month count, and the current
	 * year also receives a highlight marker.
	 */
	private TimelineItem addYearCell(YearRange target,
			int x, int y, boolean append, int offset) {
		int width = layoutState.monthsToPixels(target.getMonthCount());
		LinearLayout view = createCell(target);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				width, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.setMargins(x, y, 0, 0);
		view.setLayoutParams(params);
		int bg = yearBackground(target);
		view.setBackgroundResource(bg);
		publishProgress(view);
		TimelineItem slot = new TimelineItem(target, view, x, y, width, bg);

		List<TimelineItem> list = layoutState.items;
		if (append) {
			list.add(slot);
		} else {
			list.add(0, slot);
		}
		if (target.isCurrentYear()) {
			View divider = createYearDivider(slot);
			if (divider != null) {
				publishProgress(divider);
			}
		}
		publishProgress(createDivider(slot.getIndex(), offset));
		return slot;
	}

	/**
	 * A one-pixel, full-height line at pixel. The SpanItem records pixel plus offset as its
	 * position.
	 */
	private View createDivider(int pixel, int offset) {
		View marker = new View(layoutState.context);
		marker.setBackgroundResource(layoutState.grey20Res);

		int width = 1;
		int height = RelativeLayout.LayoutParams.MATCH_PARENT;
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				width, height);
		int instanceLeft = pixel;
		params.leftMargin = instanceLeft;

		marker.setLayoutParams(params);
		SpanItem spanItem = new SpanItem(marker, instanceLeft,
				1);
		spanItem.setPosition(instanceLeft + offset);
		layoutState.entries.add(spanItem);

		return marker;
	}

	/**
	 * Today takes the highlight color first, then Sundays take the accent color, and every other
	 * day takes the tick color.
	 */
	private TextView createDayText(DayCell forDay) {
		TextView textView = new TextView(layoutState.context);
		textView.setText(Integer.toString(forDay.day));
		int color = forDay.isToday() ? layoutState.highlightColor
				: (forDay.isSunday() ? layoutState.accentColor
						: layoutState.tickColor);
		textView.setTextColor(color);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP,
				layoutState.getBaseTextSize());
		textView.setSingleLine();
		textView.setGravity(Gravity.CENTER);

		return textView;
	}

	/**
	 * One column per day from 1 to the month's day count.
	 */
	private LinearLayout createWeekRow(MonthRange forMonth) {
		LinearLayout appLinearLayout1 = new LinearLayout(layoutState.context);
		appLinearLayout1.setOrientation(LinearLayout.HORIZONTAL);
		RelativeLayout.LayoutParams appLayoutParams1 = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		appLinearLayout1.setLayoutParams(appLayoutParams1);

		int lastDay = forMonth.getOrder();
		for (int day = 1; day <= lastDay; day++) {
			DayCell cell = new DayCell(forMonth.getYear(),
					forMonth.getMonth(), day);
			appLinearLayout1.addView(createDayColumn(cell));
		}

		return appLinearLayout1;
	}

	/**
	 * Each column is one pixelsPerUnit wide, with the weekday label above the day number.
	 */
	private LinearLayout createDayColumn(DayCell forDay) {

		LinearLayout appLinearLayout1 = new LinearLayout(layoutState.context);
		appLinearLayout1.setOrientation(LinearLayout.VERTICAL);
		RelativeLayout.LayoutParams appLayoutParams1 = new RelativeLayout.LayoutParams(
				layoutState.pixelsPerUnit(),
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		appLinearLayout1.setLayoutParams(appLayoutParams1);
		appLinearLayout1.addView(createDayLabel(forDay));
		appLinearLayout1.addView(createDayText(forDay));
		appLinearLayout1.setPadding(layoutState.dpToPx(0), 0,
				layoutState.dpToPx(0), 0);
		appLinearLayout1.setGravity(Gravity.CENTER);

		return appLinearLayout1;
	}

	/**
	 * Linear scan; returns null when that month has no slot yet.
	 */
	private PlanSlot findMonthCell(int year, int month) {
		for (PlanSlot cell : layoutState.slots) {
			if (cell.getMonthRange().getYear() == year
					&& cell.getMonthRange().getMonth() == month) {
				return cell;
			}
		}
		return null;
	}

	/**
	 * Reused by every label, so createMonthLabel must clear it before appending.
	 */
	StringBuffer textBuffer = new StringBuffer();

	/**
	 * On a day scale of 180 or more days, the full month name and a plain space are used whatever
	 * abbreviated says; otherwise abbreviated decides the name form and " - " separates it from
	 * the year.
	 */
	private TextView createMonthLabel(MonthRange forMonth,
			boolean abbreviated) {
		TextView view = new TextView(layoutState.context);
		boolean isShort = layoutState.isDayScale()
				&& layoutState.getDayCount() >= 180 ? false : abbreviated;

		String monthName = layoutState.cloudSync.getMonthName(
				forMonth.getMonth(), isShort);
		String year = Integer.toString(forMonth.getYear());

		textBuffer.setLength(0);
		textBuffer.append(monthName);
		textBuffer.append(layoutState.isDayScale()
				&& layoutState.getDayCount() >= 180 ? " " : " - ");
		textBuffer.append(year);
		view.setText(textBuffer.toString());
		view.setTextColor(layoutState.textColor);
		view.setTextSize(TypedValue.COMPLEX_UNIT_SP,
				layoutState.largeTextSize());
		view.setPadding(layoutState.dpToPx(2), 0, 0, 0);
		view.setSingleLine();

		LinearLayout.LayoutParams appLayoutParams1 = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		// Shorter day-scale ranges, under 90 days, get an extra left margin.
		if (layoutState.isDayScale() && layoutState.getDayCount() < 90) {
			appLayoutParams1.leftMargin = layoutState.dpToPx(10);
		}
		view.setLayoutParams(appLayoutParams1);

		return view;
	}

	private LinearLayout createMonthRow(MonthRange forMonth,
			boolean abbreviated) {
		LinearLayout appLinearLayout1 = new LinearLayout(layoutState.context);
		appLinearLayout1.setOrientation(LinearLayout.HORIZONTAL);
		RelativeLayout.LayoutParams appLayoutParams1 = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		appLinearLayout1.setLayoutParams(appLayoutParams1);

		appLinearLayout1.addView(createMonthLabel(forMonth, abbreviated));
		appLinearLayout1.setGravity(Gravity.LEFT);

		return appLinearLayout1;
	}

	/**
	 * The row of days is added only on a day scale with a short range, so longer ranges show just
	 * the month label.
	 */
	private LinearLayout createMonthBlock(MonthRange forMonth,
			boolean abbreviated) {
		LinearLayout appLinearLayout1 = new LinearLayout(layoutState.context);
		appLinearLayout1.setOrientation(LinearLayout.VERTICAL);
		appLinearLayout1.addView(createMonthRow(forMonth, true));
		if (layoutState.isDayScale() && layoutState.isShortRange()) {
			appLinearLayout1.addView(createWeekRow(forMonth));
		}
		appLinearLayout1.setGravity(Gravity.LEFT);

		return appLinearLayout1;
	}

	/**
	 * Looks at the previous month's slot first, then the next month's, and derives the background
	 * from that slot's row. With no neighbour, it falls back to dayWidth.
	 */
	private int monthBackground(MonthRange forMonth) {
		int[] prev = forMonth.previousMonth();
		PlanSlot slot = findMonthCell(prev[0], prev[1]);
		if (slot != null) {
			return resolveMonthBackground(slot.getRow());
		}
		int[] next = forMonth.nextMonth();
		slot = findMonthCell(next[0], next[1]);
		if (slot != null) {
			return resolveMonthBackground(slot.getRow());
		}
		return layoutState.dayWidth;
	}

	private int yearBackground(YearRange forYear) {
		TimelineItem prev = findYearCell(forYear.getPreviousYear());
		if (prev != null) {
			return resolveYearBackground(prev.getPosition());
		}
		TimelineItem next = findYearCell(forYear.getNextYear());
		if (next != null) {
			return resolveYearBackground(next.getPosition());
		}
		return layoutState.dayWidth;
	}

	/**
	 * Covers the full width of the year's item, using the selector background.
	 */
	private View createYearDivider(
			TimelineItem forItem) {
		View marker = new View(layoutState.context);
		marker.setBackgroundResource(layoutState.selectorRes);

		if (forItem != null) {

			int width = forItem.getHeight();
			int height = RelativeLayout.LayoutParams.MATCH_PARENT;

			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					width, height);

			int x = forItem.getIndex();

			params.leftMargin = x;

			marker.setLayoutParams(params);
			SpanItem spanItem = new SpanItem(marker, x, width);
			layoutState.entries.add(spanItem);

			return marker;
		} else
			return null;
	}

	// marks the current day inside the current month
	private View createMonthDivider(PlanSlot forCell) {
		View marker = new View(layoutState.context);
		marker.setBackgroundResource(layoutState.selectorRes);
		int width = layoutState.pixelsPerUnit();
		int height = RelativeLayout.LayoutParams.MATCH_PARENT;
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				width, height);
		if (forCell != null) {

			// Offsets by whole days minus one. For example, with column 100, current day 10 and 20
			// pixels per day, the marker starts at 100 + 200 - 20 = 280.
			int position = forCell.getColumn()
					+ MonthRange.currentDay()
					* layoutState.pixelsPerUnit() - layoutState.pixelsPerUnit();
			// The marker starts below the icon row plus the gap and stops one gap above the
			// bottom.
			int top = layoutState.getIconWidth();

			int gap = layoutState.gap;

			params.leftMargin = position;
			params.topMargin = top + gap;
			params.bottomMargin = gap;

			marker.setLayoutParams(params);
			SpanItem spanItem = new SpanItem(marker, position,
					layoutState.pixelsPerUnit());
			layoutState.entries.add(spanItem);
			return marker;
		} else
			return null;
	}

	/**
	 * Keeps at most the first two characters of the weekday label. An empty label leaves the view
	 * blank and unstyled.
	 */
	private TextView createDayLabel(DayCell forDay) {
		TextView textView = new TextView(layoutState.context);
		String label = layoutState.cloudSync.getWeekdayLabel(
				forDay.getWeekday(), false);
		if (DateTimeUtils.isNotEmpty(label)) {
			if (label.length() >= 2) {
				label = label.substring(0, 2);
			}
			textView.setText(label);
			int color = forDay.isSunday() ? layoutState.accentColor
					: layoutState.tickColor;
			textView.setTextColor(color);
			textView.setTextSize(layoutState.getDefaultTextSize());
			textView.setSingleLine();
			textView.setGravity(Gravity.CENTER);
		}
		return textView;
	}

	/**
	 * Linear scan by year; returns null when that year has no item yet.
	 */
	private TimelineItem findYearCell(int forYear) {
		for (TimelineItem cell : layoutState.items) {
			if (cell.getYearRange().getYear() == forYear) {
				return cell;
			}
		}
		return null;
	}

	LinearLayout.LayoutParams dayParams = new LinearLayout.LayoutParams(
			1, LinearLayout.LayoutParams.MATCH_PARENT);

	private LinearLayout createCell(YearRange forYear) {

		LinearLayout appLinearLayout1 = new LinearLayout(layoutState.context);
		appLinearLayout1.setOrientation(LinearLayout.VERTICAL);
		appLinearLayout1.addView(createCellText(forYear));
		appLinearLayout1.setGravity(Gravity.CENTER);

		return appLinearLayout1;
	}

	private TextView createCellText(YearRange forYear) {
		TextView view = new TextView(layoutState.context);
		view.setText(Integer.toString(forYear.getYear()));
		view.setTextColor(layoutState.lineColor);
		view.setTextSize(TypedValue.COMPLEX_UNIT_SP,
				layoutState.captionTextSize());
		view.setSingleLine();

		return view;
	}

	/**
	 * Uses the bounds already held in planData. A long range gets year cells, and any other range
	 * gets month cells.
	 */
	public void loadAll(Calendar start, Calendar end) {

		layoutState.rows = new ArrayList<>();
		if (layoutState.isLongRange()) {
			loadYearRows();
		} else {
			loadMonthRows();
		}

	}

	/**
	 * Runs on the worker thread; views reach the screen only through publishProgress.
	 */
	@Override
	protected Void doInBackground(Void... params) {

		if (mode == AttachMode.All) {
			loadAll(startDate, endDate);
		} else if (mode == AttachMode.AttachMonthLeft) {
			attachMonthLeft(attachIndex);
		} else if (mode == AttachMode.AttachMonthRight) {
			attachMonthRight(attachIndex);
		} else if (mode == AttachMode.AttachYearLeft) {
			attachYearLeft(attachIndex);
		} else if (mode == AttachMode.AttachYearRight) {
			attachYearRight(attachIndex);
		}
		return null;
	}

	/**
	 * Each publishProgress call passes exactly one view, which is added to the container here in
	 * publish order.
	 */
	@Override
	protected void onProgressUpdate(Object... progress) {
		View view = (View) progress[0];
		layoutState.container.addView(view);
	}

	/**
	 * Clears the loading flag after re-applying the selection. Only a full load reports
	 * onLoadFinished; attach modes have already reported their cell through the attach callbacks.
	 */
	@Override
	protected void onPostExecute(Void result) {
		updateSelection();
		layoutState.loaded = false;
		if (mode == AttachMode.All) {
			listener.onLoadFinished();
		}
	}

}
