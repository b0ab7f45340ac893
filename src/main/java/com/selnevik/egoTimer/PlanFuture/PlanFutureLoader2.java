/*
 * Background loader that reads goal deadlines and goal spans from screen.dataStore for one range
 * (every month in screen.planData, a single MonthRange or a YearRange), works out pixel positions
 * for them and builds their views. Views are built in doInBackground and handed through
 * publishProgress to onProgressUpdate, which adds them to screen.container and fades them in.
 * Deadlines are placed before spans because placeTask reads screen.getMaxCount(), which placeEntry
 * raises for each deadline row. The loader shares screen.labels and screen.rows with the screen:
 * they drive the row and lane search and stop a span from being placed twice.
 */
package com.selnevik.egoTimer.PlanFuture;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.ui.AnimationUtils2;
import app.util.DateTimeUtils;
import app.util.ErrorReporter;

import com.selnevik.egoTimer.myGoals;
import com.selnevik.egoTimerPlus.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class PlanFutureLoader2 extends AsyncTask<Void, Object, Boolean> {

	FuturePlanLayout screen;

	PlanFutureListener holder;
	/**
	 * Passed to placeTask as the span index and used by placeEntries as each deadline's size; the
	 * range-less constructor leaves it at 0.
	 */
	int span;

	MonthRange monthRange;
	YearRange yearRange;

	/**
	 * Chooses which load doInBackground runs; only the range-less constructor keeps All and clears
	 * the screen first.
	 */
	RangeMode mode = RangeMode.All;

	/**
	 * Created once per load in placeEntries and shared by every deadline dot.
	 */
	Paint paint;

	enum RangeMode {
		All, Month, Year
	}

	public PlanFutureLoader2(FuturePlanLayout screen, PlanFutureListener holder) {
		this.screen = screen;
		this.holder = holder;
		screen.clearAll();
	}

	public PlanFutureLoader2(MonthRange monthRange, int span,
			FuturePlanLayout screen, PlanFutureListener holder) {
		this.screen = screen;
		this.holder = holder;
		this.monthRange = monthRange;
		this.span = span;
		this.mode = RangeMode.Month;
	}

	public PlanFutureLoader2(YearRange yearRange, int span,
			FuturePlanLayout screen, PlanFutureListener holder) {
		this.screen = screen;
		this.holder = holder;
		this.yearRange = yearRange;
		this.span = span;
		this.mode = RangeMode.Year;
	}

	/**
	 * Draws a filled circle centred at (radius, radius), so it fits the 2 * radius square that
	 * createDot gives it; the red default paint is replaced by setPaint.
	 */
	class DotView extends View {

		Paint paint;
		int radius = 10;

		public DotView(Context context) {
			super(context);
			this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setColor(Color.RED);
			paint.setStyle(Paint.Style.FILL);
		}

		public void setPaint(Paint paint) {
			this.paint = paint;
		}

		public void setRadius(int radius) {
			this.radius = radius;
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			canvas.drawCircle(radius, radius, radius, paint);
		}

	}

	/**
	 * The dot's radius here is screen.getGap(), which placeEntry subtracts from the x position so
	 * the dot's centre lands on the day.
	 */
	private View createDot(int radius) {
		DotView view = new DotView(screen.context);
		view.setPaint(paint);
		view.setRadius(radius);
		view.setLayoutParams(new LinearLayout.LayoutParams(radius * 2, radius * 2));
		return view;
	}

	/**
	 * The margins place the row inside its parent as RelativeLayout params. Touching it marks the
	 * label as screen.activeMarker and highlights it; any later event restores screen.startOffset
	 * as the background. Returning false leaves the event unconsumed.
	 */
	private LinearLayout createEntryRow(final PlanFutureLabel label,
			int paddingLeft, int paddingTop) {
		LinearLayout layout = new LinearLayout(screen.context);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		layout.setGravity(Gravity.CENTER_VERTICAL);

		RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		relativeParams.leftMargin = paddingLeft;
		relativeParams.topMargin = paddingTop;
		layout.setLayoutParams(relativeParams);

		View line = createDot(screen.getGap());
		layout.addView(line);
		TextView labelView = createEntryLabel(label);
		layout.addView(labelView);

		layout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					screen.activeMarker = label;
					label.getView().setBackgroundResource(screen.drawableRes);
				} else {
					label.getView().setBackgroundResource(screen.startOffset);
				}
				return false;
			}
		});

		return layout;
	}

	/**
	 * Builds spacer, bar and spacer in a line. The bar width is the group id minus two spacer
	 * widths, at least 2: group id 40 with smallest size 8 gives 24, and group id 10 gives -6,
	 * which becomes 2.
	 */
	private LinearLayout createTaskRow(final PlanFutureEntry entry) {
		LinearLayout layout = new LinearLayout(screen.context);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		layout.setGravity(Gravity.CENTER_VERTICAL);

		View spacerA = createSpacer();
		layout.addView(spacerA);

		int diff = entry.getGroupId() - (screen.getSmallestSize() * 2);
		if (diff < 2)
			diff = 2;
		View line = createDivider(diff);
		layout.addView(line);

		View spacerB = createSpacer();
		layout.addView(spacerB);

		// Runs after createTaskTitle and createTaskSubtitle have passed their widths, so
		// getMaxValue, read later in placeTask, has seen all three values.
		entry.updateMaxValue(entry.getGroupId());
		return layout;
	}

	private View createDivider(int size) {
		View line = new View(screen.context);
		line.setLayoutParams(new LinearLayout.LayoutParams(size, screen.getQuarterHeight()));
		// The span's bar, whose width the mover reads and sets (PlanFutureEntry.measureWidth).
		line.setId(R.id.planHourHolder);
		line.setBackgroundResource(screen.blackRes);
		return line;
	}

	/**
	 * A spacer is getSmallestSize() wide, and createTaskRow subtracts two of them from the bar.
	 */
	private View createSpacer() {
		View line = new View(screen.context);

		line.setLayoutParams(new LinearLayout.LayoutParams(screen.getSmallestSize(),
				screen.getThirdWidth()));
		line.setBackgroundResource(screen.redRes);
		return line;
	}

	/**
	 * Picks the lowest free deadline row, records it with the screen and the label, and stacks
	 * rows getRowPadding() apart from getBarOffset(), so row 1 sits at getBarOffset() itself.
	 */
	private void placeEntry(final PlanFutureLabel label, int start, int size) {

		int index = findFreeRow(label, start);
		screen.updateMaxCount(index);
		label.setHeight(index);

		int offset = start;
		// The dot is 2 * gap wide, so shifting left by gap centres it on start: start 300 with gap
		// 10 gives left 290 and a dot over 290 to 310.
		int paddingLeft = offset - screen.getGap();
		int paddingTop = screen.getBarOffset()
				+ screen.getRowPadding() * (index - 1);

		label.setWidth(size + paddingLeft);
		label.setPosition(paddingLeft);
		LinearLayout layout = createEntryRow(label, paddingLeft, paddingTop);
		publishProgress(layout);
		label.setView(layout);

	}

	/**
	 * Rows held by other labels near the position are blocked, and the lowest unblocked row from 1
	 * to getMinRows() wins. If all are blocked the result stays 1. Example: labels at index 100 in
	 * row 1 and 600 in row 2, new position 450: both lie within 400, so row 3 is returned when
	 * getMinRows() is at least 3.
	 */
	private int findFreeRow(PlanFutureLabel label, int position) {
		int result = 1;
		List<Integer> blocked = new ArrayList<Integer>();

		for (PlanFutureLabel l : screen.labels) {
			if (!l.equals(label) && overlapsRow(l, position)) {
				int height = l.getHeight();
				blocked.add(height);
			}
		}

		for (int i = 1; i <= screen.getMinRows(); i++) {
			if (!blocked.contains(i)) {
				result = i;
				break;
			}
		}

		return result;

	}

	/**
	 * Padding each side by 200 means two points count as overlapping when they are at most 400
	 * apart, either way.
	 */
	private boolean overlapsRow(PlanFutureLabel label, int position) {
		int offset = 200;
		int index = label.index;

		if ((position - offset) > (index + offset)) {
			return false;
		}

		if ((position + offset) < (index - offset)) {
			return false;
		}
		return true;
	}

	/**
	 * Same search as findFreeRow, over placed spans and their depths, with lanes from 1 to
	 * getLimit(); when every lane is blocked the result stays 1.
	 */
	private int findFreeLane(PlanFutureEntry entry, int start, int end) {
		int result = 1;
		List<Integer> blocked = new ArrayList<Integer>();

		for (PlanFutureEntry l : screen.rows) {
			if (!l.equals(entry) && overlapsLane(l, start, end)) {
				int height = l.getDepth();
				blocked.add(height);
			}
		}

		for (int i = 1; i <= screen.getLimit(); i++) {
			if (!blocked.contains(i)) {
				result = i;
				break;
			}
		}

		return result;

	}

	/**
	 * Both spans are widened by 50 on each side before a strict overlap test, so spans less than
	 * 100 apart collide. Example: an existing span 0 to 200 becomes -50 to 250, and a new start of
	 * 290 becomes 240, which is below 250, so they overlap.
	 */
	private boolean overlapsLane(PlanFutureEntry entry, int start, int end) {
		int offset = 50;
		int startOffsetNow = start - offset;
		int endOffsetNow = end + offset;

		int startOffsetTest = entry.spanStart - offset;
		int endOffsetTest = entry.spanEnd + offset;

		boolean b = startOffsetNow < endOffsetTest
				&& endOffsetNow > startOffsetTest;
		return b;
	}

	/**
	 * Stacks three views for one span from the top down: the title, the subtitle under it, then
	 * the bar row. Each step's top comes from a height that the previous create call stored on the
	 * entry, so the calls must stay in this order.
	 */
	private void placeTask(final PlanFutureEntry entry, int startPoint,
			int endPoint, int spanIndex) {

		int index = findFreeLane(entry, startPoint, endPoint);

		// abs keeps the width positive even if end lies left of start.
		int maxWidth = Math.abs(endPoint - startPoint);
		// Lane 1 starts below the deadline rows that placeEntry used (getMaxCount()). Each further
		// lane adds one getColumnWidth().
		int entryHeight = screen.getColumnWidth() * (index - 1)
				+ screen.getRowPadding() * screen.getMaxCount();
		int offset = screen.getBarOffset();
		int paddingTop = offset + entryHeight;
		entry.setTop(paddingTop);

		entry.setBounds(startPoint, maxWidth, index, spanIndex);

		TextView labelView = createTaskTitle(entry);
		RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		relativeParams.setMargins(entry.getStart(), paddingTop, 0, 0);
		labelView.setLayoutParams(relativeParams);

		publishProgress(labelView);

		// getMaxHeight is the title's line height, set inside createTaskTitle just above.
		paddingTop = paddingTop + entry.getMaxHeight();
		entry.setIndent(paddingTop);
		TextView checkView = createTaskSubtitle(entry);
		RelativeLayout.LayoutParams relativeParamsB = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		relativeParamsB.setMargins(entry.getStart(), paddingTop, 0, 0);
		checkView.setLayoutParams(relativeParamsB);
		publishProgress(checkView);

		// getMinHeight is the subtitle's line height from createTaskSubtitle; tinyGap separates
		// the text from the bar.
		paddingTop = paddingTop + entry.getMinHeight() + screen.tinyGap;
		entry.setBottom(paddingTop);
		View rowView = createTaskRow(entry);
		RelativeLayout.LayoutParams rowParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, screen.getThirdWidth());

		rowParams.leftMargin = entry.getStart();
		rowParams.topMargin = paddingTop;
		rowView.setLayoutParams(rowParams);

		publishProgress(rowView);

		entry.setLabelView(labelView);
		entry.setCheckView(checkView);
		entry.setRowView(rowView);
		// The recorded span runs from the start to the widest value passed to updateMaxValue;
		// findFreeLane compares it against later spans through spanStart and spanEnd.
		entry.setSpan(startPoint, startPoint + entry.getMaxValue());

		// The title, subtitle and bar each make the entry screen.firstRow and highlight its bar on
		// ACTION_DOWN, restoring screen.startOffset as the background on any other action.
		labelView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					screen.firstRow = entry;
					entry.getRowView()
							.setBackgroundResource(screen.drawableRes);
				} else {
					entry.getRowView().setBackgroundResource(
							screen.startOffset);

				}
				return false;
			}
		});

		checkView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					screen.firstRow = entry;
					entry.getRowView()
							.setBackgroundResource(screen.drawableRes);
				} else {
					entry.getRowView().setBackgroundResource(
							screen.startOffset);

				}
				return false;
			}
		});

		rowView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					screen.firstRow = entry;
					entry.getRowView()
							.setBackgroundResource(screen.drawableRes);
				} else {
					entry.getRowView().setBackgroundResource(
							screen.startOffset);

				}
				return false;
			}
		});
	}

	private TextView createEntryLabel(final PlanFutureLabel label) {
		TextView view = new TextView(screen.context);
		view.setText(DateTimeUtils.ellipsize(label.label, 20));

		view.setTextSize(TypedValue.COMPLEX_UNIT_SP, screen.getSmallIconSize());
		view.setTextColor(screen.labelColor);
		view.setSingleLine();
		view.setPadding(screen.tinyGap, 0, 0, 0);
		return view;
	}

	/**
	 * Measures the ellipsized title to set the entry's priority and feed updateMaxValue, and
	 * stores its line height for placeTask. Completed goals are struck through and inactive ones
	 * greyed.
	 */
	private TextView createTaskTitle(final PlanFutureEntry entry) {
		TextView checkView = new TextView(screen.context);
		String text = DateTimeUtils.ellipsize(entry.endText, 40);
		checkView.setText(text);
		// Ids 66 and 67 tell the title and the subtitle apart.
		checkView.setId(66);
		checkView.setTextSize(TypedValue.COMPLEX_UNIT_SP,
				screen.smallTextSize());
		checkView.setTextColor(screen.labelColor);
		checkView.setSingleLine();

		int height = checkView.getLineHeight();

		entry.setMaxHeight(height);

		Paint checkViewPaint = checkView.getPaint();
		float measureText = checkViewPaint.measureText(text);

		int width = (int) measureText;

		entry.setPriority(width);
		entry.updateMaxValue(width);

		String tag = entry.tag;

		if (tag.equals(myGoals.STATUS_COMPLETED)) {
			checkView.setPaintFlags(checkView.getPaintFlags()
					| Paint.STRIKE_THRU_TEXT_FLAG);
		} else if (tag.equals(myGoals.STATUS_INACTIVE)) {
			checkView.setTextColor(Color.DKGRAY);
		}
		return checkView;
	}

	/**
	 * Like createTaskTitle, but the line height goes to setMinHeight and the measured width to
	 * setSideWidth.
	 */
	private TextView createTaskSubtitle(final PlanFutureEntry entry) {
		TextView labelView = new TextView(screen.context);
		String text = DateTimeUtils.ellipsize(entry.startText, 30);
		labelView.setText(text);
		labelView.setTextColor(screen.labelColor);
		labelView.setTextSize(TypedValue.COMPLEX_UNIT_SP,
				screen.mediumTextSize());
		labelView.setId(67);

		Paint labelViewPaint = labelView.getPaint();
		float measureText = labelViewPaint.measureText(text);

		int width = (int) measureText;
		int height = labelView.getLineHeight();

		entry.setMinHeight(height);
		entry.setSideWidth(width);
		entry.updateMaxValue(width);

		labelView.setSingleLine();

		String tag = entry.tag;

		if (tag.equals(myGoals.STATUS_COMPLETED)) {
			labelView.setPaintFlags(labelView.getPaintFlags()
					| Paint.STRIKE_THRU_TEXT_FLAG);
		} else if (tag.equals(myGoals.STATUS_INACTIVE)) {
			labelView.setTextColor(Color.DKGRAY);
		}
		return labelView;
	}

	/**
	 * Marks the screen ready before loading starts, then runs the load that the constructor chose.
	 */
	@Override
	protected Boolean doInBackground(Void... params) {
		screen.ready = true;

		if (mode == RangeMode.Month) {
			return loadMonth(monthRange, span);
		} else if (mode == RangeMode.Year) {
			return loadYear(yearRange, span);
		} else {
			return loadAll();
		}

	}

	/**
	 * Runs on the UI thread, so every view produced during the load is attached to the container
	 * here, one view per publishProgress call.
	 */
	@Override
	protected void onProgressUpdate(Object... result) {
		View view = (View) result[0];
		screen.container.addView(view);
		AnimationUtils2.fadeInVisible(view, 300);
	}

	/**
	 * Places deadlines, then spans with span index 0 over the whole month list; returns false only
	 * when there are no months.
	 */
	public boolean loadAll() {
		loadEntriesForRange();
		boolean b;
		List<PlanFutureEntry> tasks = loadTasksForRange();
		if (tasks != null) {
			b = placeTasks(tasks, 0);
		} else {
			b = false;
		}
		return b;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		// screen.loaded belongs to the timeline's load (PlanFutureLoader); a span load left from
		// an earlier range must not clear it while a new range loads.
	}

	/**
	 * The range runs from the first month's start to the last month's end, so it relies on
	 * planData's months being in order; with no months nothing is loaded.
	 */
	private boolean loadEntriesForRange() {
		boolean b;
		if (screen.planData.getMonths().size() > 0) {
			String start = ((MonthRange) screen.planData.getMonths().get(0)).startText();
			String end = ((MonthRange) screen.planData
					.getMonths()
					.get(screen.planData.getMonths().size() - 1))
					.endText();
			List<PlanFutureLabel> entries = loadEntries(start, end);
			placeEntries(entries);
			b = true;
		} else {
			b = false;
		}
		return b;
	}

	/**
	 * Uses the same range as loadEntriesForRange, and returns null when there are no months so
	 * that loadAll can report false.
	 */
	private List<PlanFutureEntry> loadTasksForRange() {

		if (screen.planData.getMonths().size() > 0) {
			String start = ((MonthRange) screen.planData.getMonths().get(0)).startText();
			String end = ((MonthRange) screen.planData
					.getMonths()
					.get(screen.planData.getMonths().size() - 1))
					.endText();
			List<PlanFutureEntry> tasks = loadTasks(start, end);
			return tasks;
		} else {
			return null;
		}
	}

	private boolean loadMonth(MonthRange range, int span) {
		String start = range.startText();
		String end = range.endText();

		List<PlanFutureLabel> entries = loadEntries(start, end);
		placeEntries(entries);

		List<PlanFutureEntry> tasks = loadTasks(start, end);
		if (tasks != null) {
			return placeTasks(tasks, span);
		} else {
			return false;
		}
	}

	private boolean loadYear(YearRange range, int span) {
		String start = range.startText();
		String end = range.endText();

		List<PlanFutureLabel> entries = loadEntries(start, end);
		placeEntries(entries);

		List<PlanFutureEntry> tasks = loadTasks(start, end);
		if (tasks != null) {
			return placeTasks(tasks, span);
		} else {
			return false;
		}
	}

	/**
	 * Deadlines are placed only when their name passes isDateAtOrAfterNoon and the screen has a
	 * slot for that year and month. The x position is the slot's column plus pixelsPerUnit per
	 * day: column 1000, 10 pixels per unit and day 5 give 1050.
	 */
	private void placeEntries(List<PlanFutureLabel> entries) {
		paint = screen.createRedPaint();

		for (PlanFutureLabel entry : entries) {

			if (DateTimeUtils.isDateAtOrAfterNoon(entry.name,
					"yyyy-MM-dd HH:mm:ss", false)) {
				Calendar cal = DateTimeUtils.parseCalendar(entry.name,
						"yyyy-MM-dd HH:mm:ss", false);
				int day = cal.get(Calendar.DAY_OF_MONTH);
				int month = cal.get(Calendar.MONTH);
				int year = cal.get(Calendar.YEAR);
				PlanSlot item = screen.findItem(year, month);
				if (item != null) {
					int column = item.getColumn();
					column = column + (screen.pixelsPerUnit() * day);
					placeEntry(entry, column, span);
					// Added only after placement, so each later label's row search takes this one
					// into account.
					screen.labels.add(entry);
				}
			}
		}
	}

	/**
	 * Spans already in screen.rows are skipped. A span with status "deadline" gets the goal's
	 * deadline as its end time when isDateStringNotBefore(entry.date, deadline) holds. Each span
	 * starts one unit before its day's position and covers one unit plus one per day of
	 * difference: column 1000, 10 pixels per unit, day 5 and diff 2 give start 1040 and end 1080.
	 * The method returns true whether or not anything was placed.
	 */
	private boolean placeTasks(List<PlanFutureEntry> tasks, int span) {
		for (PlanFutureEntry entry : tasks) {
			if (!isPlaced(entry)) {
				String note = screen.cloudSync.getBreadcrumb(entry.description, false);
				entry.setRange(entry.note, note);

				Calendar startCal = DateTimeUtils.parseCalendar(entry.date,
						"yyyy-MM-dd HH:mm:ss", false);
				int day = startCal.get(Calendar.DAY_OF_MONTH);
				int month = startCal.get(Calendar.MONTH);
				int year = startCal.get(Calendar.YEAR);

				String status = entry.status;

				if (status != null && status.equals("deadline")) {
					// if deadline show it at Deadline
					String deadline = screen.dataStore.getGoalDeadline(entry.description);
					if (DateTimeUtils.isDateStringNotBefore(entry.date,
							deadline, "yyyy-MM-dd HH:mm:ss")) {
						entry.timeText = deadline;
					}
				}

				Calendar endCal = DateTimeUtils.parseCalendar(entry.timeText,
						"yyyy-MM-dd HH:mm:ss", false);

				int diff = DateTimeUtils.getDaysDifferenceCalendars(startCal, endCal);
				PlanSlot item = screen.findItem(year, month);
				if (item != null) {
					int column = item.getColumn();
					column = column + (screen.pixelsPerUnit() * day);
					int start = column - screen.pixelsPerUnit();
					int end = (start + screen.pixelsPerUnit())
							+ (screen.pixelsPerUnit() * diff);
					placeTask(entry, start, end, span);
					screen.rows.add(entry);
				}

			}

		}

		return true;
	}

	/**
	 * Builds one entry per cursor row, reading from the cursor's current position to the end, with
	 * start and end converted from UTC to the shared pattern. Tag and note default to empty and
	 * are filled from the category when the parent is a category key, or else from the goal.
	 */
	private List<PlanFutureEntry> loadTasks(String start, String end) {
		List<PlanFutureEntry> entries = new ArrayList<PlanFutureEntry>();

		Cursor cursor = screen.dataStore.getGoalSpansBetween(start, end);

		if (cursor != null) {
			while (!cursor.isAfterLast()) {
				String row_id = cursor
						.getString(cursor.getColumnIndex("_id"));
				String parent_rowId = cursor.getString(cursor
						.getColumnIndex("parent"));
				String dateGT = cursor.getString(cursor
						.getColumnIndex("dateGT"));
				String dateLT = cursor.getString(cursor
						.getColumnIndex("enddate"));
				String status = cursor.getString(cursor
						.getColumnIndex("status"));

				String timeStart = DateTimeUtils.convertUtcDateToPattern(dateGT, "yyyy-MM-dd HH:mm:ss");
				String timeEnd = DateTimeUtils.convertUtcDateToPattern(dateLT, "yyyy-MM-dd HH:mm:ss");

				PlanFutureEntry entry = new PlanFutureEntry(row_id,
						parent_rowId, timeStart, timeEnd);
				entry.status = status;
				entry.tag = "";
				entry.note = "";
				
				ErrorReporter.logMessage("LOAD parent_rowId " + parent_rowId);

				if (PlanFuture.isCategoryKey(parent_rowId)) {
					String catKey = PlanFuture.stripCategoryPrefix(parent_rowId);
					
					ErrorReporter.logMessage("LOAD parent_rowId stripped " + catKey);

					Cursor categoryCursor = screen.dataStore
							.queryCategoryById(catKey);
					// The category's status and title are read only when the cursor has rows;
					// otherwise the entry keeps its empty tag and note.
					if (categoryCursor != null
							&& categoryCursor.getCount() > 0) {
						String tag = categoryCursor
								.getString(categoryCursor
										.getColumnIndex("status"));

						String title = categoryCursor
								.getString(categoryCursor
										.getColumnIndex("title"));

						entry.tag = tag;
						entry.note = title;
						ErrorReporter.logMessage("LOAD TITLE " + title);
					}
					if (categoryCursor != null) {
						categoryCursor.close();
					}

				} else {
					String tag = screen.dataStore.getGoalStatus(entry.description);
					String title = screen.dataStore.getGoalTitle(entry.description);
					entry.tag = tag;
					entry.note = title;
				}

				entries.add(entry);
				cursor.moveToNext();
			}
			cursor.close();
		}

		return entries;
	}

	/**
	 * Reads goals due in the range from the cursor's current position to the end, converting each
	 * deadline from UTC before building its label.
	 */
	private List<PlanFutureLabel> loadEntries(String start, String end) {
		List<PlanFutureLabel> entries = new ArrayList<PlanFutureLabel>();

		Cursor cursor = screen.dataStore.getGoalsDueBetween(start, end);

		if (cursor != null) {
			while (!cursor.isAfterLast()) {
				String row_id = cursor
						.getString(cursor.getColumnIndex("_id"));
				String label = cursor.getString(cursor
						.getColumnIndex("title"));
				String deadline = cursor.getString(cursor
						.getColumnIndex("deadline"));
				deadline = DateTimeUtils.convertUtcDateToPattern(deadline,
						"yyyy-MM-dd HH:mm:ss");

				PlanFutureLabel entry = new PlanFutureLabel(label, row_id,
						deadline);
				entries.add(entry);

				cursor.moveToNext();
			}
			cursor.close();
		}

		return entries;
	}

	/**
	 * A linear scan using PlanFutureEntry.equals, so the equality rule sets what counts as already
	 * placed.
	 */
	private boolean isPlaced(PlanFutureEntry entry) {
		List<PlanFutureEntry> rows = screen.rows;
		if (rows != null) {
			for (PlanFutureEntry e : rows) {
				if (e.equals(entry)) {
					return true;
				}
			}
		}
		return false;
	}
}
