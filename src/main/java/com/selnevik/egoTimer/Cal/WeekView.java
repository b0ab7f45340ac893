/*
 * Builds and refreshes a one-week calendar panel: a grid of four rows and two columns holding
 * seven day cells and, in the eighth slot, a compact month overview with a header and a
 * six-by-seven grid of day numbers. The constructor computes the week number first.
 * createWeekLayout then shifts a copy of the date back to the week start, creates every view with
 * a fixed id and records each day's year and day-of-year in dayDates. moveToDate later reuses
 * those views by looking them up by id, and rewrites text, colors, backgrounds and touch listeners
 * for a new date without rebuilding. Touch listeners store the last touched day in the public
 * selected fields, and getRangeStart and getRangeEnd report the span held in dayDates.
 */
package com.selnevik.egoTimer.Cal;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.util.DateTimeUtils;

import com.selnevik.egoTimer.Settings;
import com.selnevik.egoTimerPlus.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import com.selnevik.egoTimer.Cal.CalendarItem.PanelOrientation;
import com.selnevik.egoTimer.Cal.CalendarItem.PanelParent;
import com.selnevik.egoTimer.Cal.CalendarItem.PanelViewType;

public class WeekView implements CalendarPanel {

	/**
	 * View ids used for lookups in moveToDate, and the ranges must not overlap: day numbers
	 * 100-106, day cells 107-113, titles 200-206, week cells 300-306, month labels 1000-1041 and
	 * month rows 1500-1535 in steps of 7.
	 */
	private static int dayNumberIdBase = 100;
	private static int dayCellIdBase = 107;
	private static int dayTitleIdBase = 200;
	private static int weekCellIdBase = 300;
	private static int monthDayIdBase = 1000;
	private static int monthRowIdBase = 1500;
	private static int headerTextId = 44;
	private static int headerLayoutId = 45;

	public int year = 2015;
	public int month = 0;
	public int currentDayOfYear = 1;
	/**
	 * Set by computeWeekNumber and shown in the month header, so it must be computed before
	 * buildHeaderTitle runs.
	 */
	public int weekNumber;
	public int selectedYear = 2015;
	public int selectedDay = 1;
	public int selectedMonth = 0;

	public View selectedView;
	/**
	 * Uptime of the first ACTION_DOWN on a day cell. It is only written while it is zero, so later
	 * presses keep the first value until it is set back to zero.
	 */
	public long pressStartMillis = 0l;

	/**
	 * Day-of-year of the first shown day, after the shift back to the week start.
	 */
	public int firstDayOfYear;

	/**
	 * Seven rows of {year, dayOfYear}, one per day cell in display order, read by getRangeStart,
	 * getRangeEnd and refreshBackgrounds.
	 */
	public int[][] dayDates;
	/**
	 * Indexes 0-6 hold the seven day cells in display order and index 7 holds the month overview's
	 * inner layout, because createWeekLayout creates the cells before the month view.
	 * refreshBackgrounds relies on that order.
	 */
	public List<ViewGroup> weekRows;
	public AsyncTask<Void, Object, Void> task;

	CalendarRenderer config;

	LinearLayout.LayoutParams wrapParams = new LinearLayout.LayoutParams(
			ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	LinearLayout.LayoutParams matchWidthWrapHeightParams = new LinearLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	LinearLayout.LayoutParams weightedColumnParams = new LinearLayout.LayoutParams(0,
			ViewGroup.LayoutParams.MATCH_PARENT, 1);
	/**
	 * One instance is shared by all 42 month-grid labels, so the negative top margin set in the
	 * constructor applies to every label.
	 */
	LinearLayout.LayoutParams weightedMarginParams = new LinearLayout.LayoutParams(0,
			ViewGroup.LayoutParams.MATCH_PARENT, 1);
	/**
	 * Shared by the four day rows and the six month-grid rows, so each row takes an equal share of
	 * its parent's height.
	 */
	LinearLayout.LayoutParams weightedRowParams = new LinearLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT, 0, 1);
	LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT, 1);
	RelativeLayout.LayoutParams centeredParams = new RelativeLayout.LayoutParams(
			1, RelativeLayout.LayoutParams.MATCH_PARENT);
	RelativeLayout.LayoutParams fillParams = new RelativeLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

	public PanelParent parentMode = PanelParent.p1;

	/**
	 * Colors and backgrounds are read from Settings once, when the panel is created; only
	 * selectedBackground is read again, in moveToDate.
	 */
	int normalColor = Settings.getPrimaryColor();
	public int defaultBackground = Settings.getThemeBackgroundRes();
	public int selectedBackground = Settings.getTodayBackgroundRes();
	int sundayColor = Settings.getAccentOrangeColor();
	int otherColor = Settings.getBorderColor();
	int dividerColor = Settings.getTranslucentTextColor();
	private boolean shown = true;
	public View rootView;

	public WeekView(Calendar calendar, CalendarRenderer config) {
		this.config = config;
		Calendar tempCalendar = DateTimeUtils.copyCalendar(calendar);
		this.month = tempCalendar.get(2);
		this.year = tempCalendar.get(Calendar.YEAR);
		this.currentDayOfYear = tempCalendar.get(Calendar.DAY_OF_YEAR);

		// On tablets outside task mode the month-grid labels are pulled up by px2Min through the
		// shared weightedMarginParams.
		if (config.isTablet && !config.isTaskMode) {
			weightedMarginParams.setMargins(0, config.px2Min * -1, 0, 0);
		}

		// Must run before createWeekLayout: that method shifts tempCalendar to the week start, and
		// the header it builds already reads weekNumber.
		computeWeekNumber(tempCalendar);

		// Both must exist before createWeekLayout runs, because it fills them.
		this.dayDates = new int[7][2];
		this.weekRows = new ArrayList<ViewGroup>();
		this.rootView = createWeekLayout(tempCalendar);

		// The whole panel is sized from the renderer's base width and grid height.
		final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				config.baseHeight, config.gridHeight);
		layoutParams.setMargins(0, 0, 0, 0);
		this.rootView.setLayoutParams(layoutParams);
	}

	/**
	 * Selected days get selectedBackground and all other days get defaultBackground, as decided by
	 * config.isSelectedCell.
	 */
	private void applyBackground(View cellView, int year, int dayOfYear) {
		cellView.setBackgroundResource(config.isSelectedCell(year, dayOfYear) ? selectedBackground
				: defaultBackground);
	}

	private void computeWeekNumber(Calendar tempCalendar) {
		this.weekNumber = DateTimeUtils.getWeekOfYear(tempCalendar, config.highlighted);
	}

	/**
	 * Sets horizontal padding in dp on the month grid, but only on tablets; on phones it returns
	 * with the padding untouched. With the daily today background preference, task mode gives 25
	 * when all-day is shown and 50 otherwise, and other modes give 4 when compact and 5 otherwise.
	 * Without it, task mode gives 35 or 80; compact sets 10 left and 15 right and returns; other
	 * modes give 20. Every path that reaches the last line has replaced the -1.
	 */
	public static void applyPadding(View vInner, CalendarRenderer config) {
		if (vInner == null) {
			return;
		}

		int padding = -1;

		if (config.prefs.getThemeDailyTodayBackground()) {

			if (!config.isTablet) {
				return;
			} else {
				if (config.isTaskMode) {
					if (config.showAllDay) {
						padding = 25;
					} else {
						padding = 50;
					}
				} else {
					if (config.isCompact) {
						padding = 4;
					} else {
						padding = 5;
					}
				}
			}
		} else {
			if (!config.isTablet) {
				return;
			} else {

				if (config.isTaskMode) {
					if (config.showAllDay) {
						padding = 35;
					} else {
						padding = 80;
					}
				} else {
					if (config.isCompact) {
						vInner.setPadding(config.dpToPx(10), 0, config.dpToPx(15), 0);
						return;
					} else {
						padding = 20;
					}
				}
			}
		}
		vInner.setPadding(config.dpToPx(padding), 0, config.dpToPx(padding), 0);
	}

	/**
	 * The listener captures year, month and dayOfYear as final values, so moveToDate must install
	 * a new one after the date changes. It clears selectedView because the header is not a day
	 * cell, and it returns false so the touch is not consumed and other handlers still receive it.
	 */
	private void setHeaderTouchListener(View headerView, final int year, final int month,
			final int dayOfYear) {
		headerView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				DateTimeUtils.logMessage("ON TOUCH HEADER month " + month);
				DateTimeUtils.logMessage("ON TOUCH HEADER day_of_year " + dayOfYear);

				event.getAction();
				selectedView = null;
				selectedYear = year;
				selectedMonth = month;
				selectedDay = dayOfYear;

				return false;
			}
		});
	}

	/**
	 * On ACTION_DOWN (action 0) it paints the pressed cell with an orange gradient, using the dark
	 * variant in the dark theme; resetSelectedView later replaces it. The selection fields are
	 * updated for every action, not only the press. Like the header listener, it captures the day
	 * as final values and returns false.
	 */
	private void setCellTouchListener(View cellView, final int year, final int month, final int dayOfYear) {
		cellView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getAction();
				if (action == 0) {
					if (pressStartMillis == 0l) {
						pressStartMillis = SystemClock.uptimeMillis();
					}
					int gradientId = R.drawable.gradient_orange_week;

					if (Settings.isDarkTheme()) {
						gradientId = R.drawable.gradient_orange_week_dark;
					}

					v.setBackgroundResource(gradientId);
				}
				selectedView = v;
				selectedYear = year;
				selectedMonth = month;
				selectedDay = dayOfYear;
				return false;
			}
		});
	}

	/**
	 * Sundays use the accent color; in the profi theme a highlighted day is white, overriding that
	 * choice.
	 */
	private void setDayNumber(TextView dayNumber, int day, boolean isSunday, boolean highlight) {
		dayNumber.setText(Integer.toString(day));
		dayNumber.setTextColor(isSunday ? sundayColor : normalColor);
		if (highlight && Settings.isProfiTheme()) {
			dayNumber.setTextColor(Color.WHITE);
		}
	}

	/**
	 * Casts the first seven children to TextView, so the row must hold seven labels, as month-grid
	 * rows do. On a shorter row getChildAt returns null.
	 */
	private void setRowTextColor(ViewGroup row, int color) {
		for (int i = 0; i < 7; i++) {
			final View child = row.getChildAt(i);

			TextView tv = (TextView) child;
			tv.setTextColor(color);
		}
	}

	/**
	 * Shifts the passed calendar to the week start; the copy made first keeps the original date
	 * for the month overview.
	 */
	private View createWeekLayout(Calendar calendar) {

		Calendar tempCalendar = DateTimeUtils.copyCalendar(calendar);

		RelativeLayout topLayout = new RelativeLayout(config.activity);
		LinearLayout layout = new LinearLayout(config.activity);
		layout.setGravity(Gravity.CENTER);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setLayoutParams(fillParams);
		// Four day rows of equal weight; the dividers between them have a fixed 1px height and no
		// weight.
		layout.setWeightSum(4);

		topLayout.addView(layout);

		// One params instance is shared by all seven day cells and the month view, so each takes
		// half of its row.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1);

		if (config.isTaskMode && !config.isTablet) {
			lp.setMargins(config.px5Min, config.px5Min, config.px5Min, config.px5Min);
		}

		int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);

		// Days to step back to reach the week start. Without config.highlighted the week starts on
		// Sunday, so a Wednesday (DAY_OF_WEEK 4) steps back 3. With it the week starts on Monday:
		// Sunday is treated as 8 and steps back 6, and Wednesday steps back 2.
		int minusDays = dayOfWeek - 1;
		if (config.highlighted) {
			if (dayOfWeek == 1) {
				dayOfWeek = 8;
			}
			minusDays = dayOfWeek - 2;
		}

		minusDays *= -1;

		calendar.add(Calendar.DAY_OF_MONTH, minusDays);
		this.firstDayOfYear = calendar.get(Calendar.DAY_OF_YEAR);

		final LinearLayout firstHorizontalRow = createRow();
		layout.addView(firstHorizontalRow);

		layout.addView(createDivider());

		final LinearLayout secondHorizontalRow = createRow();
		layout.addView(secondHorizontalRow);

		layout.addView(createDivider());

		final LinearLayout thirdHorizontalRow = createRow();
		layout.addView(thirdHorizontalRow);

		layout.addView(createDivider());

		final LinearLayout fourthHorizontalRow = createRow();
		layout.addView(fourthHorizontalRow);

		// Eight slots fill the grid: i 0-1 go to the first row, 2-3 to the second, 4-5 to the
		// third, and 6 plus the month view (i 7) to the fourth. The loop breaks at 7 before
		// writing dayDates, which has only seven rows.
		for (int i = 0; i < 8; i++) {
			final int day = calendar.get(Calendar.DAY_OF_MONTH);
			final int year = calendar.get(Calendar.YEAR);
			final int dayOfYear = calendar.get(Calendar.DAY_OF_YEAR);
			final int month = calendar.get(Calendar.MONTH);
			final String title = config.settingsHolder.getWeekdayName(calendar, true);
			final boolean isSunday = calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY;

			final boolean isSelectedCell = config.isSelectedCell(year, dayOfYear);

			if (i == 0) {
				firstHorizontalRow.addView(createDayCell(day, year, dayOfYear, month, title,
						isSunday, isSelectedCell, lp, i));
			} else if (i == 1) {
				firstHorizontalRow.addView(createDayCell(day, year, dayOfYear, month, title,
						isSunday, isSelectedCell, lp, i));
			} else if (i == 2 || i == 3) {

				secondHorizontalRow.addView(createDayCell(day, year, dayOfYear, month, title,
						isSunday, isSelectedCell, lp, i));
			} else if (i == 4 || i == 5) {
				thirdHorizontalRow.addView(createDayCell(day, year, dayOfYear, month, title,
						isSunday, isSelectedCell, lp, i));
			} else if (i == 6) {
				fourthHorizontalRow.addView(createDayCell(day, year, dayOfYear, month, title,
						isSunday, isSelectedCell, lp, i));
			} else if (i == 7) {
				// The eighth cell holds the month overview of the unshifted date
				fourthHorizontalRow.addView(createMonthView(tempCalendar, lp));
				break;
			}
			// Record the day for range queries and background refreshes, then step one day ahead.
			dayDates[i][0] = year;
			dayDates[i][1] = dayOfYear;
			calendar.add(Calendar.DAY_OF_MONTH, 1);
		}

		// Added after the grid so the vertical center line is drawn on top of it.
		topLayout.addView(createBottomDivider());

		return topLayout;
	}

	/**
	 * fillMonthGrid changes the calendar it is given. createWeekLayout passes its unshifted copy,
	 * so the grid shows the month of the panel's date.
	 */
	private View createMonthView(Calendar calendar, ViewGroup.LayoutParams lp) {
		LinearLayout rootView = new LinearLayout(config.activity);
		rootView.setId(headerLayoutId);

		// When touched, the header reports the panel's own date rather than the date of a cell.
		setHeaderTouchListener(rootView, year, month, currentDayOfYear);

		rootView.setGravity(Gravity.CENTER);
		rootView.setOrientation(LinearLayout.VERTICAL);
		rootView.setLayoutParams(lp);
		rootView.setPadding(config.px1Min, config.px1Min, config.px1Min, config.px1Min);
		rootView.setBackgroundResource(defaultBackground);

		LinearLayout inner = new LinearLayout(config.activity);
		inner.setGravity(Gravity.TOP);
		inner.setPadding(dpToPx(3), 0, dpToPx(3), 0);
		inner.setOrientation(LinearLayout.VERTICAL);
		inner.setLayoutParams(lp);
		inner.setBackgroundResource(defaultBackground);
		// Appended after the seven day cells, so it sits at index 7 of weekRows.
		weekRows.add(inner);

		TextView header = new TextView(config.activity);
		header.setPadding(0, dpToPx(1), 0, dpToPx(1));
		header.setLayoutParams(wrapParams);
		// Needs month, year and weekNumber to be set already.
		header.setText(buildHeaderTitle());
		header.setTextColor(normalColor);
		header.setId(headerTextId);
		header.setTextSize(TypedValue.COMPLEX_UNIT_SP, config.isTaskMode ? 16 : 12);
		rootView.addView(header);

		LinearLayout monthLayout = new LinearLayout(config.activity);
		monthLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));
		monthLayout.setOrientation(LinearLayout.VERTICAL);
		// Six week rows of equal weight, filled by fillMonthGrid.
		monthLayout.setWeightSum(6);
		monthLayout.setId(318);
		applyPadding(monthLayout, config);

		rootView.addView(monthLayout);
		fillMonthGrid(calendar, monthLayout);
		return rootView;
	}

	/**
	 * Builds one day cell: a vertical layout whose first child is a RelativeLayout holding the
	 * bold day number, with the weekday name to its right on the same baseline. Each view gets an
	 * id offset by i, so moveToDate can find and rewrite it.
	 */
	private View createDayCell(int day, int year, int dayOfYear, int month, String title,
			boolean isSunday, boolean isSelectedCell, LinearLayout.LayoutParams lp, int i) {
		LinearLayout layout = new LinearLayout(config.activity);
		layout.setGravity(Gravity.TOP);
		layout.setPadding(dpToPx(1), 0, dpToPx(1), 0);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setLayoutParams(lp);
		layout.setId(weekCellIdBase + i);

		// Registering the cell in weekRows here gives the cells indexes 0-6 in slot order.
		applyBackground(layout, year, dayOfYear);
		weekRows.add(layout);

		RelativeLayout weekDayData = new RelativeLayout(config.activity);

		if (Settings.isProfiTheme()) {
			weekDayData
					.setPadding(config.px3Min, config.px1Min, config.px3Min, config.px1Min);
		} else {
			weekDayData.setPadding(config.px3Min, 0, config.px3Min, 0);
		}

		LinearLayout.LayoutParams profiParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		profiParams.bottomMargin = config.px1Min;
		weekDayData.setLayoutParams(profiParams);
		weekDayData.setId(dayCellIdBase + i);
		layout.addView(weekDayData);

		// The header strip is shaded according to whether the day is selected.
		final int backgroundResource = Settings.getHighlighterColorRes(isSelectedCell);
		weekDayData.setBackgroundResource(backgroundResource);

		TextView dayNumber = new TextView(config.activity);
		setDayNumber(dayNumber, day, isSunday, isSelectedCell);
		dayNumber.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
		dayNumber.setTextSize(TypedValue.COMPLEX_UNIT_SP, config.isTaskMode && !config.isTablet ? 26 : 20);
		dayNumber.setId(dayNumberIdBase + i);
		weekDayData.addView(dayNumber);

		TextView dayName = new TextView(config.activity);
		dayName.setId(dayTitleIdBase + i);
		dayName.setText(title);
		dayName.setSingleLine();
		dayName.setEllipsize(TextUtils.TruncateAt.END);
		dayName.setTextColor(normalColor);
		if (Settings.isProfiTheme() && isSelectedCell) {
			dayName.setTextColor(Color.WHITE);
		}
		dayName.setTypeface(config.typefaceLight);
		dayName.setTextSize(TypedValue.COMPLEX_UNIT_SP, config.isTaskMode && !config.isTablet ? 26 : 20);
		RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp2.addRule(RelativeLayout.ALIGN_BASELINE, dayNumber.getId());
		lp2.addRule(RelativeLayout.RIGHT_OF, dayNumber.getId());
		lp2.setMargins(dpToPx(3), 0, 0, 0);
		weekDayData.addView(dayName, lp2);

		setCellTouchListener(layout, year, month, dayOfYear);
		return layout;
	}

	/**
	 * Adds one month-grid label, with color and typeface style taken from computeDayColors. Text
	 * size is 12 sp on tablets in task mode, 16 sp on phones in task mode, and 11 sp otherwise.
	 */
	private TextView createDayLabel(LinearLayout horizontalRow, int index, int year, int dayOfYear,
			int dayOfWeek, int dayOfMonth, boolean isOtherMonth) {
		TextView day = new TextView(config.activity);
		day.setLayoutParams(weightedMarginParams);
		day.setGravity(Gravity.CENTER);
		day.setText(Integer.toString(dayOfMonth));
		day.setId(monthDayIdBase + index);
		int[] dayData = computeDayColors(index, isOtherMonth, dayOfWeek, year, dayOfYear);
		day.setTextColor(dayData[0]);
		day.setTypeface(Typeface.MONOSPACE, dayData[1]);
		day.setTextSize(TypedValue.COMPLEX_UNIT_SP, config.isTaskMode ? (config.isTablet ? 12 : 16 ) : 11 );
		horizontalRow.addView(day);
		return day;
	}

	/**
	 * Row ids step by 7 because index is the cell index at the start of a row (0, 7, ... 35).
	 */
	private LinearLayout createWeekRow(int index) {
		LinearLayout week = new LinearLayout(config.activity);
		week.setGravity(Gravity.CENTER);
		week.setOrientation(LinearLayout.HORIZONTAL);
		week.setLayoutParams(weightedRowParams);
		week.setBaselineAligned(false);
		week.setId(monthRowIdBase + index);
		week.setWeightSum(7);
		return week;
	}

	/**
	 * Two columns of equal weight for the day-cell grid.
	 */
	private LinearLayout createRow() {
		LinearLayout row = new LinearLayout(config.activity);
		row.setGravity(Gravity.CENTER);
		row.setOrientation(LinearLayout.HORIZONTAL);
		row.setLayoutParams(weightedRowParams);
		row.setBaselineAligned(false);
		row.setWeightSum(2);
		return row;
	}

	/**
	 * Rounds to the nearest pixel: at density 1.5, 3 dp gives 4.5 + 0.5 = 5 px.
	 */
	private int dpToPx(int dp) {
		return (int) (dp * config.density + 0.5f);
	}

	/**
	 * Changes and returns the calendar, moved to one day before the first grid cell, because
	 * callers add a day before reading each cell. Without highlighted, the 1st moves back by its
	 * DAY_OF_WEEK, so for a Wednesday 1st (4) the first cell is the Sunday 3 days earlier. With
	 * highlighted, a Sunday 1st moves back 7, giving the Monday 6 days earlier; any other 1st
	 * moves back DAY_OF_WEEK - 1, so a Wednesday 1st gives the Monday 2 days earlier.
	 */
	private static Calendar moveToWeekStart(Calendar calendar, boolean highlighted) {
		calendar.set(Calendar.DAY_OF_MONTH, 1);
		int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
		final int shiftMin;
		if (highlighted) {
			if (dayOfWeek == 1) {
				shiftMin = -7;
			} else {
				dayOfWeek -= 1;
				shiftMin = dayOfWeek * -1;
			}
		} else {
			shiftMin = dayOfWeek * -1;
		}
		calendar.add(Calendar.DAY_OF_MONTH, shiftMin);
		return calendar;
	}

	private View createDivider() {
		final View dividerAboveCell = new View(config.activity);
		dividerAboveCell.setBackgroundColor(dividerColor);
		dividerAboveCell.setLayoutParams(dividerParams);
		return dividerAboveCell;
	}

	/**
	 * Formats the month name, a space, the year, a spaced dash and the week number.
	 */
	private String buildHeaderTitle() {
		String monthName = config.settingsHolder.getMonthName(month, true);
		return new StringBuffer().append(monthName).append(" ").append(Integer.toString(year))
				.append("  -  ").append(Integer.toString(weekNumber)).toString();
	}

	/**
	 * Returns {text color, typeface style}. A cell whose year equals config.selectedDay and whose
	 * dayOfYear equals config.selectedMonth is bold and blue, or a fixed RGB color in the dark
	 * theme, and the method returns at once. Otherwise the style is normal. Other-month days use
	 * normalColor in the light theme and otherColor elsewhere. Sundays of the shown month use the
	 * accent color. Other days of the month use otherColor in the light theme and normalColor
	 * elsewhere.
	 */
	private int[] computeDayColors(int i, boolean isOtherMonth, int dayOfWeek, int year,
			int dayOfYear) {
		final int textColor;
		final int weight;
		int[] dayData = new int[2];

		if (year == config.selectedDay && dayOfYear == config.selectedMonth) {
			weight = Typeface.BOLD;
			dayData[1] = weight;

			if (!Settings.isDarkTheme()) {
				textColor = Color.BLUE;
			} else {
				textColor = Color.rgb(109, 109, 232);
			}

			dayData[0] = textColor;

			return dayData;
		} else {
			weight = Typeface.NORMAL;
		}

		dayData[1] = weight;

		if (isOtherMonth) {
			if (Settings.isLightTheme()) {
				textColor = normalColor;
			} else {
				textColor = otherColor;
			}
		} else {
			if (dayOfWeek == Calendar.SUNDAY) {
				textColor = sundayColor;
			} else {
				if (Settings.isLightTheme()) {
					textColor = otherColor;
				} else {
					textColor = normalColor;
				}
			}
		}
		dayData[0] = textColor;

		return dayData;
	}

	private View createBottomDivider() {
		final View dividerAboveCell = new View(config.activity);
		dividerAboveCell.setBackgroundColor(dividerColor);

		// Centers the full-height line so it separates the two columns.
		centeredParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		dividerAboveCell.setLayoutParams(centeredParams);
		return dividerAboveCell;
	}

	public void setParentMode(PanelParent parent) {
		parentMode = parent;
	}

	/**
	 * Fills monthLayout with six rows of seven labels, starting at the week start on or before the
	 * 1st of the calendar's month; cells from neighboring months are flagged as other-month. The
	 * row holding today, matched by day-of-year against currentDayOfYear, gets the cornered
	 * selector background and dark grey text on all seven labels.
	 */
	public void fillMonthGrid(Calendar calendar, LinearLayout monthLayout) {
		Calendar tempCalendar = moveToWeekStart(calendar, config.highlighted);

		LinearLayout horizontalRow = null;
		ViewGroup currentDayOfMonthView = null;
		for (int i = 0; i < 42; i++) {
			tempCalendar.add(Calendar.DAY_OF_MONTH, 1);
			final int month = tempCalendar.get(Calendar.MONTH);
			final int year = tempCalendar.get(Calendar.YEAR);
			final int dayOfWeek = tempCalendar.get(Calendar.DAY_OF_WEEK);
			final int dayOfYear = tempCalendar.get(Calendar.DAY_OF_YEAR);
			final int dayOfMonth = tempCalendar.get(Calendar.DAY_OF_MONTH);
			boolean isOtherMonth = month != this.month;

			// Despite its name this value is the column; a new row begins at every multiple of 7.
			final int rowIndex = i % 7;
			if (rowIndex == 0) {
				horizontalRow = createWeekRow(i);
				monthLayout.addView(horizontalRow);
			}

			if (dayOfYear == this.currentDayOfYear) {
				TextView todayView = createDayLabel(horizontalRow, i, year, dayOfYear, dayOfWeek,
						dayOfMonth, isOtherMonth);
				// The row is kept rather than the label, so the whole week containing today is
				// marked.
				currentDayOfMonthView = (ViewGroup) todayView.getParent();
			} else {
				createDayLabel(horizontalRow, i, year, dayOfYear, dayOfWeek,
						dayOfMonth, isOtherMonth);
			}
		}

		if (currentDayOfMonthView != null) {
			currentDayOfMonthView.setBackgroundResource(Settings.getCorneredSelectorRes());
			setRowTextColor(currentDayOfMonthView, Settings.getDarkGreyColor(config.activity));
		}
	}

	/**
	 * Stores the flag that isShown returns.
	 */
	@Override
	public void setNeedsReload(boolean shown) {
		this.shown = shown;
	}

	/**
	 * The day-of-year of the panel's date identifies the shown period.
	 */
	@Override
	public int getShownPeriod() {
		return this.currentDayOfYear;
	}

	@Override
	public void addToCache(CalendarViewRegistry registry) {
		registry.addView(this);
	}

	@Override
	public PanelOrientation getOrientation() {
		return PanelOrientation.Vertical;
	}

	@Override
	public PanelParent getParent() {
		return parentMode;
	}

	@Override
	public View getView() {
		return rootView;
	}

	@Override
	public PanelViewType getViewType() {
		return PanelViewType.Week;
	}

	@Override
	public String getKey() {
		return "weekly";
	}

	/**
	 * Builds the start of the first shown day from dayDates[0], which the constructor has already
	 * filled.
	 */
	@Override
	public Calendar getRangeStart() {
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.YEAR, dayDates[0][0]);
		calendar.set(Calendar.DAY_OF_YEAR, dayDates[0][1]);
		return DateTimeUtils.setStartOfDay(calendar);
	}

	/**
	 * Points the existing views at the week of the given date without rebuilding them. The ids and
	 * the week-start rule must match createWeekLayout and fillMonthGrid, or the lookups below
	 * return null or the wrong cells. The given calendar is copied and left unchanged.
	 */
	@Override
	public View moveToDate(Calendar calendar) {
		clearRows();

		// Read again so that a changed theme's today background is used by applyBackground and
		// refreshBackgrounds.
		selectedBackground = Settings.getTodayBackgroundRes();

		Calendar tempCalendar = DateTimeUtils.copyCalendar(calendar);
		this.month = tempCalendar.get(2);
		this.year = tempCalendar.get(Calendar.YEAR);
		this.currentDayOfYear = tempCalendar.get(Calendar.DAY_OF_YEAR);

		// Must run before the header title is rebuilt below.
		computeWeekNumber(tempCalendar);

		int dayOfWeek = tempCalendar.get(Calendar.DAY_OF_WEEK);

		// Same week-start shift as createWeekLayout: back to Sunday, or back to Monday when
		// config.highlighted is set.
		int minusDays = dayOfWeek - 1;
		if (config.highlighted) {
			if (dayOfWeek == 1) {
				dayOfWeek = 8;
			}
			minusDays = dayOfWeek - 2;
		}

		minusDays *= -1;

		tempCalendar.add(Calendar.DAY_OF_MONTH, minusDays);

		this.firstDayOfYear = tempCalendar.get(Calendar.DAY_OF_YEAR);

		// Replace the listener so that touches report the new date instead of the one captured
		// earlier.
		setHeaderTouchListener(rootView.findViewById(headerLayoutId), year, month, currentDayOfYear);

		for (int i = 0; i < 7; i++) {

			final int day = tempCalendar.get(Calendar.DAY_OF_MONTH);
			final int year = tempCalendar.get(Calendar.YEAR);
			final int dayOfYear = tempCalendar.get(Calendar.DAY_OF_YEAR);
			final int month = tempCalendar.get(Calendar.MONTH);
			final String title = config.settingsHolder.getWeekdayName(tempCalendar, true);
			final boolean isSunday = tempCalendar.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY;
			final boolean isSelectedCell = config.isSelectedCell(year, dayOfYear);

			// DayNumber
			TextView dayNumber = (TextView) rootView.findViewById(dayNumberIdBase + i);
			setDayNumber(dayNumber, day, isSunday, isSelectedCell);

			// RelativeLayout
			final View weekDayData = rootView.findViewById(dayCellIdBase + i);
			final int backgroundResource = Settings.getHighlighterColorRes(isSelectedCell);
			weekDayData.setBackgroundResource(backgroundResource);

			TextView dayName = (TextView) rootView.findViewById(dayTitleIdBase + i);
			dayName.setText(title);
			dayName.setTextColor(normalColor);
			if (Settings.isProfiTheme() && isSelectedCell) {
				dayName.setTextColor(Color.WHITE);
			}

			final View layout = rootView.findViewById(weekCellIdBase + i);
			applyBackground(layout, year, dayOfYear);

			// Bound again for the same reason as the header listener.
			setCellTouchListener(layout, year, month, dayOfYear);

			dayDates[i][0] = year;
			dayDates[i][1] = dayOfYear;
			tempCalendar.add(Calendar.DAY_OF_MONTH, 1);
		}

		TextView headerTitle = (TextView) rootView.findViewById(headerTextId);
		headerTitle.setText(buildHeaderTitle());

		// A fresh copy is needed because moveToWeekStart changes its argument and tempCalendar now
		// points past the week.
		Calendar tempCalendar1 = DateTimeUtils.copyCalendar(calendar);

		tempCalendar1 = moveToWeekStart(tempCalendar1, config.highlighted);

		ViewGroup currentDayOfMonthView = null;

		for (int i = 0; i < 42; i++) {
			tempCalendar1.add(Calendar.DAY_OF_MONTH, 1);
			final int month = tempCalendar1.get(Calendar.MONTH);
			final int year = tempCalendar1.get(Calendar.YEAR);
			dayOfWeek = tempCalendar1.get(Calendar.DAY_OF_WEEK);
			final int dayOfYear = tempCalendar1.get(Calendar.DAY_OF_YEAR);
			final int dayOfMonth = tempCalendar1.get(Calendar.DAY_OF_MONTH);
			boolean isOtherMonth = month != this.month;

			final TextView day = (TextView) rootView.findViewById(monthDayIdBase + i);
			day.setId(monthDayIdBase + i);

			int[] dayData = computeDayColors(i, isOtherMonth, dayOfWeek, year, dayOfYear);
			day.setTextColor(dayData[0]);
			day.setTypeface(Typeface.MONOSPACE, dayData[1]);
			day.setText(Integer.toString(dayOfMonth));

			// The parent is the week row. Rows that do not hold today lose any earlier highlight
			// through a zero background resource, and today's row is marked after the loop with
			// white text.
			if (dayOfYear == this.currentDayOfYear) {
				currentDayOfMonthView = (ViewGroup) day.getParent();
			} else {
				final ViewGroup parent = (ViewGroup) day.getParent();
				parent.setBackgroundResource(0);
			}
		}
		if (currentDayOfMonthView != null) {
			currentDayOfMonthView.setBackgroundResource(Settings.getCorneredSelectorRes());
			setRowTextColor(currentDayOfMonthView, Color.WHITE);
		}

		return rootView;
	}

	@Override
	public int getShownYear() {
		return this.year;
	}

	/**
	 * Puts the calendar background back on the last touched day cell, clearing the press gradient;
	 * selectedView itself is kept.
	 */
	public void resetSelectedView() {
		if (selectedView != null) {
			selectedView.setBackgroundResource(Settings.getCalendarBgRes());
		}
	}

	public boolean isShown() {
		return this.shown;
	}

	/**
	 * End of the last shown day, taken from dayDates[6].
	 */
	@Override
	public Calendar getRangeEnd() {
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.YEAR, dayDates[6][0]);
		calendar.set(Calendar.DAY_OF_YEAR, dayDates[6][1]);
		return DateTimeUtils.setEndOfDay(calendar);
	}

	/**
	 * Keeps the first child of each registered row (for day cells, the header strip) and removes
	 * any views added after it.
	 */
	public void clearRows() {
		for (ViewGroup row : weekRows) {
			while (row.getChildCount() > 1) {
				row.removeViewAt(1);
			}
		}
	}

	/**
	 * dayDates and weekRows share indexes 0-6, so each day cell is repainted from its own date;
	 * index 7 is not touched.
	 */
	public void refreshBackgrounds() {
		final int days = dayDates.length;
		for (int i = 0; i < days; i++) {
			final View layout = weekRows.get(i);
			final int year = dayDates[i][0];
			final int dayOfYear = dayDates[i][1];
			final int color = config.isSelectedCell(year, dayOfYear) ? selectedBackground
					: defaultBackground;
			layout.setBackgroundResource(color);
		}
	}
}
