/*
 * Places calendar entries into the cells of a month grid and hands each placement to a renderer.
 * Each cell is a {year, day-of-year} pair in cellDates, and the first and last cells bound the
 * date range that is queried. show() calls refresh(), which reads either device calendar instances
 * or local database rows, depending on host.useParentDisplay. Every event that lands in a cell
 * goes to emit() as title, cell index, color and a flag. emit() forwards it to the in-app
 * MonthLoadTask or to the widget callback, depending on which constructor built the object.
 */
package app.agenda;

import android.database.Cursor;
import android.graphics.Color;
import android.widget.LinearLayout;
import android.widget.RemoteViews;

import calendar.EventColumns;
import app.model.ScheduledTask;
import app.util.DateTimeUtils;
import app.widget.WidgetCallback;

import com.selnevik.egoTimer.Cal.AppointmentListBuilder;
import com.selnevik.egoTimer.Cal.CalendarController;
import com.selnevik.egoTimer.Cal.CalendarRenderer;
import com.selnevik.egoTimer.Cal.MonthView;
import com.selnevik.egoTimer.Settings;
import com.selnevik.egoTimerPlus.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MonthGrid {
	public CalendarRenderer host;
	/**
	 * True between show() and hide(); while it is set, updateIcon() picks the loading icon
	 * resource.
	 */
	boolean dark;

	MonthTarget target = MonthTarget.MonthApp;

	/**
	 * Maps a raw color string to its computed int color; init() creates it fresh, so each instance
	 * starts with an empty cache.
	 */
	Map<String, Integer> colorCache;

	enum MonthTarget {
		MonthApp, MonthWidget
	}

	List<Integer> widgetCells;
	WidgetCallback widgetHost;

	/**
	 * One {year, dayOfYear} pair per grid cell. The range helpers read entries 0 and 41, so at
	 * least 42 cells are expected. A cell's index here is the index sent with every emitted event.
	 */
	int[][] cellDates;
	public MonthView calView;
	MonthLoadTask appRenderer;

	RemoteViews widgetViews;
	int defaultColor;
	boolean colorsEnabled;

	StringBuffer textBuffer = new StringBuffer();

	LinearLayout.LayoutParams appParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
			LinearLayout.LayoutParams.WRAP_CONTENT);
	LinearLayout.LayoutParams fullParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
			LinearLayout.LayoutParams.WRAP_CONTENT);

	/**
	 * Midnight at the start of the first cell's day, in the default time zone, used as the lower
	 * bound of the query range.
	 */
	private long firstCellMillis(int[][] cellDates2) {
		int millEndYear = cellDates2[0][0];
		int millEndDay = cellDates2[0][1];

		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.YEAR, millEndYear);
		cal.set(Calendar.DAY_OF_YEAR, millEndDay);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);

		return cal.getTimeInMillis();
	}

	/**
	 * Same instant as firstCellMillis, formatted as text for the database queries that take date
	 * strings.
	 */
	private String firstCellDateText(int[][] cellDates2) {
		String end;

		int millEndYear = cellDates2[0][0];
		int millEndDay = cellDates2[0][1];

		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.YEAR, millEndYear);
		cal.set(Calendar.DAY_OF_YEAR, millEndDay);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);

		end = DateTimeUtils.formatCalendarPattern(cal, "yyyy-MM-dd HH:mm:ss");

		return end;
	}

	/**
	 * Last millisecond (23:59:59.999) of the final cell's day, so events anywhere on that day fall
	 * inside the range.
	 */
	private long lastCellMillis(int[][] cellDates2) {
		int millStartYear = cellDates2[41][0];
		int millStartDay = cellDates2[41][1];

		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.YEAR, millStartYear);
		cal.set(Calendar.DAY_OF_YEAR, millStartDay);
		cal.set(Calendar.HOUR_OF_DAY, 23);
		cal.set(Calendar.MINUTE, 59);
		cal.set(Calendar.SECOND, 59);
		cal.set(Calendar.MILLISECOND, 999);

		return cal.getTimeInMillis();
	}

	private String lastCellDateText(int[][] cellDates) {
		String start;

		int millStartYear = cellDates[41][0];
		int millStartDay = cellDates[41][1];

		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.YEAR, millStartYear);
		cal.set(Calendar.DAY_OF_YEAR, millStartDay);
		cal.set(Calendar.HOUR_OF_DAY, 23);
		cal.set(Calendar.MINUTE, 59);
		cal.set(Calendar.SECOND, 59);
		cal.set(Calendar.MILLISECOND, 999);

		start = DateTimeUtils.formatCalendarPattern(cal, "yyyy-MM-dd HH:mm:ss");

		return start;
	}

	/**
	 * In-app mode: colors follow the monthly-color preference and the default color comes from
	 * Settings. Existing day views are removed before the grid is filled, and the cell dates are
	 * shared with the view.
	 */
	public MonthGrid(MonthView calView, CalendarRenderer paintHelper2, MonthLoadTask appRenderer) {
		this.calView = calView;
		this.host = paintHelper2;
		this.target = MonthTarget.MonthApp;
		this.appRenderer = appRenderer;
		defaultColor = Settings.getHighlightColor3();
		colorsEnabled = paintHelper2.prefs.isUseColorForMonthly();
		calView.removeDayViews();
		cellDates = calView.cellDates;
		init();
	}

	/**
	 * Widget mode: calendar colors are switched off, so the default is white, and the caller
	 * supplies the cell dates instead of a MonthView.
	 */
	public MonthGrid(CalendarRenderer paintHelper2, RemoteViews rv, List<Integer> widgetCells2, int[][] cellDates,
			WidgetCallback widgetCallback) {
		this.host = paintHelper2;
		this.target = MonthTarget.MonthWidget;
		this.widgetHost = widgetCallback;
		this.widgetViews = rv;
		this.widgetCells = widgetCells2;
		defaultColor = Color.WHITE;
		colorsEnabled = false;
		this.cellDates = cellDates;
		init();
	}

	/**
	 * Needs rangeStart and rangeEnd, which refresh() sets before calling this. Each record's year,
	 * 1-based month and day of month become a day of year; for example interval 2023, count 3,
	 * offset 1 gives March 1, day 60, which is then looked up among the cells. Records outside the
	 * grid are dropped, and all records share one fixed color.
	 */
	private void paintEvents() {
		List<ScheduledTask> events2 = AppointmentListBuilder.loadEventRecords(host.dbAdapter, rangeStart, rangeEnd);

		int eventColor = Color.rgb(0xef, 0x60, 0x59);

		Calendar cal = Calendar.getInstance();

		for (ScheduledTask dar : events2) {
			if (cal == null)
				cal = Calendar.getInstance();

			cal.set(Calendar.YEAR, dar.interval);
			cal.set(Calendar.MONTH, dar.count - 1);
			cal.set(Calendar.DAY_OF_MONTH, dar.offset);

			int dayOfYear = cal.get(Calendar.DAY_OF_YEAR);

			int idx = findCell(calView, dar.interval, dayOfYear);

			if (idx != -1)
				emit(dar.title, idx, eventColor, true);
		}
	}

	long rangeStart, rangeEnd;

	/**
	 * Linear scan that returns the first cell whose year and day of year both match, or -1 when
	 * the date is outside the grid.
	 */
	private int findCell(MonthView calView2, int year, int dayOfYear) {
		int s = cellDates.length;
		int r = -1;
		for (int ix = 0; ix < s; ix++) {
			if (cellDates[ix][0] == year && cellDates[ix][1] == dayOfYear) {
				r = ix;
				break;
			}
		}
		return r;
	}

	/**
	 * One event row reduced to an inclusive day span. repeating holds the all-day flag, color
	 * holds the scaled color and colorText holds the raw color string.
	 */
	class EventSpan {
		int startYear, endYear;
		int startDay, endDay;
		boolean repeating = false;
		int color;
		String title;
		String colorText;
		String calendarId;
	}

	/**
	 * Shows the loading icon while dark is set and the normal calendar icon otherwise; both are
	 * chosen for task or calendar mode.
	 */
	public void updateIcon() {
		if (dark) {
			host.dayImageView.setImageResource(Settings.getCalendarLoadingRes(host.isTaskMode));
		} else
			host.dayImageView.setImageResource(Settings.getCalendarIcon(host.isTaskMode));
	}

	/**
	 * Converts both bounds to Julian day numbers, each using the time-zone offset in force at that
	 * instant, so a daylight-saving change inside the month does not shift the end day. It then
	 * reads the matching instances as spans. A null cursor emits nothing.
	 */
	public void loadRange(long rangeStart, long rangeEnd) {
		Cursor events;

		int tzOffsetSeconds = DateTimeUtils.getTimeZoneOffsetSeconds(rangeStart);
		int startDay = DateTimeUtils.toJulianDay(rangeStart, tzOffsetSeconds);
		tzOffsetSeconds = DateTimeUtils.getTimeZoneOffsetSeconds(rangeEnd);
		int endDay = DateTimeUtils.toJulianDay(rangeEnd, tzOffsetSeconds);

		boolean currentView = true;

		boolean getHiddenEvents = host.prefs.isHideRepeatingAppointments();

		events = host.paintHelper.queryInstances(startDay, endDay, EventColumns.PROJECTION, currentView,
				getHiddenEvents);

		if (events != null) {
			readSpanEvents(events, false);
			events.close();
		}

	}

	/**
	 * Order matters: the range fields must be set before paintEvents reads them. The
	 * device-calendar path and the local-database path never both run; only the local path also
	 * emits hidden counts.
	 */
	public void refresh() {
		rangeStart = firstCellMillis(cellDates);
		rangeEnd = lastCellMillis(cellDates);
		if (host.showAttachments) {
			paintEvents();
		}

		if (host.useParentDisplay) {
			loadRange(rangeStart, rangeEnd);
		} else {
			loadEvents(firstCellDateText(cellDates), lastCellDateText(cellDates));
			loadAndCountHidden();
		}
	}

	private void init() {
		colorCache = new HashMap<String, Integer>();
		appParams.topMargin = host.px3Min * -1;
	}

	/**
	 * Reads rows from the cursor's current position into EventSpans, then emits them in three
	 * passes: multi-day spans, then single-day all-day events, then single-day timed events.
	 * Within a cell, emits therefore arrive in that order. With countOnly nothing is emitted;
	 * instead it returns the cell index of every placement, including -1 for days outside the
	 * grid.
	 */
	private List<Integer> readSpanEvents(Cursor events, boolean countOnly) {
		List<Integer> todayCells = new ArrayList<Integer>();

		List<EventSpan> longRepeatings = new ArrayList<EventSpan>();

		while (!events.isAfterLast()) {
			// Columns are read by position (EventColumns.PROJECTION): 0 title, 1 all-day flag,
			// 2 calendar color, 4 event id, 5 start, 6 end, 7 dtstart, 12 color override.
			String startDate = events.getString(5);
			String dateGT = events.getString(6);

			String calendarId = events.getString(4);

			int color = defaultColor;
			String calendarColorString = events.getString(2);
			String colorOverride = events.getString(12);
			// A non-empty per-event color override replaces the calendar color; with colors off or
			// no color string, the default color stays.
			if (DateTimeUtils.isNotEmpty(colorOverride))
				calendarColorString = colorOverride;

			if (colorsEnabled && DateTimeUtils.isNotEmpty(calendarColorString)) {

				if (colorCache.containsKey(calendarColorString)) {
					color = colorCache.get(calendarColorString);
				} else {
					color = DateTimeUtils.parseColorWithoutAlpha(calendarColorString);
					color = DateTimeUtils.scaleColorBrightness(color, cellSize);
				}
			}

			// Rows that the local database marks as excluded for this calendar and time range are
			// skipped entirely.
			if (!host.dbAdapter.isExcluded(calendarId, startDate, dateGT)) {

				String mTitle = events.getString(0);

				int alldayV = events.getInt(1);

				boolean allday = DateTimeUtils.isValueOne(alldayV);

				String rrule = events.getString(7);
				DateTimeUtils.logMessage("mTitle " + mTitle + "  RRULE: " + rrule);

				String dateFormat = "yyyy-MM-dd HH:mm:ss";
				// All-day times are read in UTC and the stored end is exclusive, so one day is
				// subtracted. An event on 2024-03-05 that ends at 2024-03-06 becomes a single-day
				// span from 05 to 05. Timed events are formatted in local time.
				if (allday) {
					dateFormat = "yyyy-MM-dd";
					startDate = DateTimeUtils.formatEpochStringUtc(startDate, "yyyy-MM-dd");
					dateGT = DateTimeUtils.addDaysToDate(-1,
							DateTimeUtils.formatEpochStringUtc(dateGT, "yyyy-MM-dd"),
							"yyyy-MM-dd");
				} else {
					startDate = DateTimeUtils.formatEpochString(startDate, "yyyy-MM-dd HH:mm:ss");
					dateGT = DateTimeUtils.formatEpochString(dateGT, "yyyy-MM-dd HH:mm:ss");
				}

				Calendar cal = DateTimeUtils.parseCalendar(startDate, dateFormat, false);
				int startYear = cal.get(Calendar.YEAR);
				int startDay = cal.get(Calendar.DAY_OF_YEAR);

				cal = DateTimeUtils.parseCalendar(dateGT, dateFormat, false);
				int endYear = cal.get(Calendar.YEAR);
				int endDay = cal.get(Calendar.DAY_OF_YEAR);

				EventSpan es = new EventSpan();
				es.title = mTitle;
				es.endDay = endDay;
				es.endYear = endYear;
				es.startDay = startDay;
				es.startYear = startYear;
				// repeating carries the all-day flag; the later passes use it to separate all-day
				// events from timed single-day events.
				es.repeating = allday;
				es.color = color;
				es.calendarId = calendarId;
				es.colorText = calendarColorString;
				longRepeatings.add(es);
			}

			events.moveToNext();
		}

		// Pass 1: spans covering more than one day, walked one day at a time.
		for (EventSpan span : longRepeatings) {
			if (span.startYear == span.endYear && span.startDay == span.endDay)
				continue;

			Calendar cal = Calendar.getInstance();
			cal.set(Calendar.YEAR, span.startYear);
			cal.set(Calendar.DAY_OF_YEAR, span.startDay);

			// push sequentially
			int failsafe = 0;
			// Walks inclusively across year boundaries. A span from 2023 day 364 to 2024 day 2
			// visits 364, 365, 1 and 2, then breaks when day 3 exceeds the end. The counter caps
			// the walk at 1000 days. span.startYear and span.startDay are overwritten as the walk
			// advances.
			while (span.startYear <= span.endYear && failsafe < 1000) {
				failsafe++;
				span.startYear = cal.get(Calendar.YEAR);
				span.startDay = cal.get(Calendar.DAY_OF_YEAR);
				if (span.startYear > span.endYear || (span.startYear == span.endYear && span.startDay > span.endDay))
					break;

				int idx = findCell(calView, span.startYear, span.startDay);
				if (countOnly == false) {
					if (idx != -1) {
						// Events whose calendar id containsHighlightedDay reports are not emitted.
						if (CalendarController.containsHighlightedDay(span.calendarId, host.useParentDisplay) == false) {

							// Span and all-day emits use the raw colorText raised to a minimum
							// brightness of 65, not the row's computed color; an empty color
							// string gives 0.
							int c = 0;
							if (DateTimeUtils.isNotEmpty(span.colorText)) {
								c = DateTimeUtils.parseColorWithoutAlpha(span.colorText);
								c = DateTimeUtils.ensureMinimumBrightness(c, 65f);
							}
							emit(span.title, idx, c, true);
						}
					}
				} else
					todayCells.add(idx);

				cal.add(Calendar.DAY_OF_YEAR, 1);
			}
		}

		// single-day all-day events
		for (EventSpan span : longRepeatings) {
			if (span.startYear != span.endYear || span.startDay != span.endDay)
				continue;
			if (span.repeating == false)
				continue;

			int idx = findCell(calView, span.startYear, span.startDay);
			if (countOnly == false) {
				if (idx != -1) {
					if (CalendarController.containsHighlightedDay(span.calendarId, host.useParentDisplay) == false) {

						int c = 0;
						if (DateTimeUtils.isNotEmpty(span.colorText)) {
							c = DateTimeUtils.parseColorWithoutAlpha(span.colorText);
							c = DateTimeUtils.ensureMinimumBrightness(c, 65f);
						}
						emit(span.title, idx, c, true);
					}
				}
			} else
				todayCells.add(idx);
		}

		// single-day timed events
		for (EventSpan span : longRepeatings) {
			// Pass 3: single-day timed events, which keep the per-row color and send false as the
			// last value.
			if (span.startYear != span.endYear || span.startDay != span.endDay)
				continue;
			if (span.repeating == true)
				continue;

			int idx = findCell(calView, span.startYear, span.startDay);
			if (countOnly == false) {
				if (idx != -1) {
					if (CalendarController.containsHighlightedDay(span.calendarId, host.useParentDisplay) == false)
						emit(span.title, idx, span.color, false);
				}
			} else
				todayCells.add(idx);
		}

		return todayCells;
	}

	/**
	 * The payload is title, cell index, color and a boolean, passed unchanged to whichever
	 * receiver target selects.
	 */
	private void emit(Object... objects) {
		if (target == MonthTarget.MonthApp)
			appRenderer.publishUpdate(objects);
		else if (target == MonthTarget.MonthWidget)
			widgetHost.onUpdate(objects);
	}

	/**
	 * Brightness factor passed to scaleColorBrightness. show() raises it from 40 to 80 under the
	 * dark theme; colors already cached keep their earlier scaling.
	 */
	float cellSize = 40f;

	/**
	 * Reads appointments between the two date strings, starting from the first row, and emits each
	 * one without counting.
	 */
	public void loadEvents(String start, String end) {
		Cursor monthCursor = host.dbAdapter.queryAppointmentsBetween(start, end);

		monthCursor.moveToFirst();
		readEvents(monthCursor, false);
		monthCursor.close();
	}

	/**
	 * Queries entries in the grid's range. When the hide-repeating preference is on, readEvents
	 * only collects cell indices. Each of the first seven cells then gets one label: the count, a
	 * space and the Hidden string resource. For example, indices [2, 2, 5, -1] give 2 for cell 2
	 * and 1 for cell 5; -1 and cells past 6 get no label.
	 */
	public void loadAndCountHidden() {

		int[][] cellDates2 = cellDates;

		String start = firstCellDateText(cellDates2);
		String end = lastCellDateText(cellDates2);

		Cursor monthCursor = host.dbAdapter.queryEntriesBetween(start, end);
		monthCursor.moveToFirst();
		boolean countOnly = host.prefs.isHideRepeatingAppointments();

		List<Integer> todayAll = readEvents(monthCursor, countOnly);

		if (countOnly) {

			for (int idx = 0; idx < 7; idx++) {

				int cnt = 0;
				for (Integer i : todayAll) {
					if (idx == i)
						cnt++;
				}
				if (cnt > 0) {
					textBuffer.setLength(0);
					textBuffer.append(Integer.toString(cnt));
					textBuffer.append(" ");
					textBuffer.append(host.activity.getString(R.string.Hidden));

					emit(textBuffer.toString(), idx, defaultColor, false);
				}
			}
		}

		readEvents(monthCursor, countOnly);
		monthCursor.close();
	}

	/**
	 * Local-database counterpart of readSpanEvents that reads columns by name. It takes the start
	 * from the dateGT column and the end from enddate, and emits each covered day directly,
	 * without separate passes. With countOnly it returns cell indices, -1 included, instead of
	 * emitting.
	 */
	private List<Integer> readEvents(Cursor events, boolean countOnly) {
		List<Integer> todayCells = new ArrayList<Integer>();

		while (!events.isAfterLast()) {
			String mTitle = events.getString(events.getColumnIndex("title"));

			String startDate = events.getString(events.getColumnIndex("dateGT"));

			String calendarColorString = events.getString(events.getColumnIndex("color"));

			int color = defaultColor;
			if (colorsEnabled) {
				// Only one-character color strings are mapped: parsed as an integer, turned into
				// an accent color, then scaled. A -1 from getAccentColor falls back to the default
				// color, and only successful results are cached.
				if (calendarColorString.length() == 1) {
					if (colorCache.containsKey(calendarColorString)) {
						color = colorCache.get(calendarColorString);
					} else {
						color = DateTimeUtils.parseIntOrZero(calendarColorString);
						color = DateTimeUtils.getAccentColor(color);
						if (color != -1) {
							color = DateTimeUtils.scaleColorBrightness(color, cellSize);
							colorCache.put(calendarColorString, color);
						} else
							color = defaultColor;

					}
				}
			}

			// A 10-character start is a bare date, so the end is read in the same date-only form
			// without conversion. Longer values are converted from UTC to local time before
			// parsing.
			boolean dateFormatIsShort = startDate.length() == 10;
			String dateFormat = "yyyy-MM-dd HH:mm:ss";
			if (dateFormatIsShort) {
				dateFormat = "yyyy-MM-dd";
			} else {
				startDate = DateTimeUtils.convertUtcDateToPattern(startDate, "yyyy-MM-dd HH:mm:ss");
			}

			String dateGT = events.getString(events.getColumnIndex("enddate"));
			if (!dateFormatIsShort) {
				dateGT = DateTimeUtils.convertUtcDateToPattern(dateGT, "yyyy-MM-dd HH:mm:ss");
			}

			Calendar cal = DateTimeUtils.parseCalendar(startDate, dateFormat, false);

			int startYear = cal.get(Calendar.YEAR);
			int startDay = cal.get(Calendar.DAY_OF_YEAR);

			Calendar endCal = DateTimeUtils.parseCalendar(dateGT, dateFormat, false);
			int endYear = endCal.get(Calendar.YEAR);
			int endDay = endCal.get(Calendar.DAY_OF_YEAR);

			// Same-day entries emit once. Longer ones walk each day up to and including the end
			// day, and an end before the start emits nothing.
			if (startYear == endYear && startDay == endDay) {

				int todayCellIndex = findCell(calView, startYear, startDay);
				if (countOnly == false) {
					if (todayCellIndex != -1)
						emit(mTitle, todayCellIndex, color, false);
				} else
					todayCells.add(todayCellIndex);

			} else {
				while (startYear <= endYear) {
					startYear = cal.get(Calendar.YEAR);
					startDay = cal.get(Calendar.DAY_OF_YEAR);
					if (startYear > endYear || (startYear == endYear && startDay > endDay))
						break;

					int todayCellIndex = findCell(calView, startYear, startDay);

					if (countOnly == false) {
						if (todayCellIndex != -1)
							emit(mTitle, todayCellIndex, color, false);
					} else
						todayCells.add(todayCellIndex);

					cal.add(Calendar.DAY_OF_YEAR, 1);
				}
			}
			events.moveToNext();
		}
		return todayCells;
	}

	/**
	 * Clears dark; in app mode it also restores the normal icon and clears the view's reload flag,
	 * while in widget mode only dark changes.
	 */
	public void hide() {
		this.dark = false;

		if (this.target == MonthTarget.MonthApp) {
			updateIcon();
			calView.setNeedsReload(false);
		}

	}

	public void setWidgetHost(WidgetCallback h) {
		widgetHost = h;
	}

	/**
	 * Sets dark before refreshing, so an updateIcon call made during loading shows the loading
	 * icon. In app mode nothing loads without a calView; widget mode always refreshes.
	 */
	public void show() {
		if (Settings.isDarkTheme()) {
			cellSize = 80f;
		}

		this.dark = true;

		if (this.target == MonthTarget.MonthApp) {
			if (calView != null)
				refresh();
		} else if (this.target == MonthTarget.MonthWidget) {
			refresh();
		}
	}

}
