/*
 * Renders home-screen widget content into RemoteViews for five view types: a list, an agenda, a
 * monthly grid, seven weekly columns and a daily bitmap. updateWidget is the entry point. It gates
 * each view type on a monetization check, loads data and then writes text, colours, visibility and
 * click PendingIntents. Data comes from the local EgoTimerDatabase or, when the setting is on,
 * from CalendarStore, and goes either into the items list or straight into per-day containers. The
 * row-id lists from initRowIds and the day keys from updateWeekView are shared state that later
 * steps index into, so initRowIds must run before rows are filled and updateWeekView before
 * loadWeekData.
 */
package com.selnevik.egoTimer.Widgets;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import app.agenda.AgendaBuilder;
import app.agenda.AgendaBuilder2;
import app.agenda.MonthGrid;
import app.model.Task2;
import app.recurrence.DayItem;
import app.recurrence.EventColor;
import app.ui.ViewUtils;
import app.util.AppSettings;
import app.util.DateTimeUtils;
import app.util.DeviceUtils;

import com.selnevik.egoTimer.AppController;
import com.selnevik.egoTimer.EgoTimerDatabase;
import com.selnevik.egoTimer.Freemium;
import com.selnevik.egoTimer.TimeManagerActivity1;
import com.selnevik.egoTimer.ToDoList;
import com.selnevik.egoTimer.Cal.AppointmentListBuilder;
import com.selnevik.egoTimer.Cal.CalendarRenderer;
import com.selnevik.egoTimer.Cal.DayView;
import com.selnevik.egoTimer.Cal._Calendar;
import com.selnevik.egoTimer.Widgets.Provider.WidgetProvider;
import com.selnevik.egoTimer.Widgets.Provider.WidgetProvider_Month;
import com.selnevik.egoTimerPlus.R;

import app.feature.FeatureFlag;

import app.widget.WidgetCallback;

import calendar.CalendarStore;
import calendar.EventColumns;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * One instance is bound to one widget id and the month and year it was built for; the rendering
 * constructor does all the work in a single pass.
 */
public class WidgetViewBuilder {

	/**
	 * Widget sizes named by grid cells; parseWidgetSize maps stored names back to these,
	 * initRowIds and formatDayNumber branch on them, and Resizable selects separate month-switch
	 * actions and receiver.
	 */
	public enum WidgetSize {

		x2y2, x2y3, x2y4, x3y2, x3y3, x4y1, x4y2, x4y3, Resizable

	}

	/**
	 * Selects the render path in updateWidget; parseViewType falls back to List for names it does
	 * not know.
	 */
	public enum ViewType {
		List, Monthly, Weekly, Agenda, Daily
	}

	/**
	 * Assigned time slot built by getAssignedTimes: startTime and endTime are HH:mm strings,
	 * dateString is the raw stored start value, and title stays null for types that have no
	 * lookup.
	 */
	class AssignedTime {
		String title;
		String startTime;
		String endTime;
		String dateString;
	}

	/**
	 * Appointment built by getEventsBetween or getEventsOnDate; color holds a decimal int string
	 * on the provider path and an empty string on the database path.
	 */
	class EventItem {
		String title;
		String startTime;
		String endTime;
		String date;
		String color;
	}

	/**
	 * Task row copied from a tasks cursor; loadTasks later moves priority into the list item's
	 * time field.
	 */
	class TaskItem {
		String title;
		String priority;
		String id;
		String status;
	}

	/**
	 * Target of every write; only the rendering constructor sets it, so after the other
	 * constructor it stays null.
	 */
	RemoteViews views;

	AppSettings prefs;

	/**
	 * Entries for the list and agenda views, rebuilt by loadListItems or loadAgendaItems and read
	 * in order by updateList and updateAgenda.
	 */
	public List<WidgetListItem> items;

	String nowString;
	AppController settings;
	long userId;

	EgoTimerDatabase database;
	boolean useCalendar;
	CalendarStore calendarProvider;

	/**
	 * True when the user prefers 12-hour times; start times then pass through formatTime12Hour
	 * before display.
	 */
	boolean useTimeFormat;
	/**
	 * Value read from settings in initFields and forwarded unchanged to the tasks query in
	 * getTasks.
	 */
	int eventLimit;
	/**
	 * Set by loadWeekStart; drives getWeekStart, the month grid alignment in fillMonthly and the
	 * header labels in setWeekdayHeaders.
	 */
	boolean weekStartsMonday = false;
	Context context;
	int appWidgetId;
	/**
	 * Parallel lists of view ids for list and agenda rows; index k in each list refers to the same
	 * row, and initRowIds fills all four to the same length.
	 */
	List<Integer> priorityIds;
	List<Integer> timeIds;
	List<Integer> titleIds;
	List<Integer> rowIds;
	/**
	 * Zero-based month (as Calendar.MONTH) shown by the monthly view; getMonthStart and the
	 * navigation intents step from this value and year.
	 */
	int month = 0;

	/**
	 * Date strings for the 42 month cells, rebuilt on each fillMonthly call in cell order.
	 */
	List<String> dateStrings;
	/**
	 * Package used to inflate nested RemoteViews for weekly appointments; set in initFields.
	 */
	String packageName = "";

	/**
	 * Parallel keys (year, day of year) for the seven weekly columns, filled by updateWeekView and
	 * searched by findDayViewId.
	 */
	List<Integer> years;
	List<Integer> dayOfYears;

	int year = 2012;
	/**
	 * Text colour for Sunday numbers of the displayed month in the grid; computed in initFields.
	 */
	int accentColor;

	final String plusOnlyText = "Plus Version ONLY";

	/**
	 * Rendering constructor: stores the ids, loads settings and opens the database through
	 * initFields, then renders the requested view into the given RemoteViews at once.
	 */
	public WidgetViewBuilder(Context context, RemoteViews views,
			WidgetSize widgetSize, ViewType viewType, int appWidgetId,
			int month, int year) {
		this.context = context;
		this.appWidgetId = appWidgetId;
		this.views = views;
		this.month = month;
		this.year = year;

		initFields(context);
		updateWidget(viewType, widgetSize, month, year);
	}

	/**
	 * Initialization-only constructor: it runs initFields but stores no RemoteViews and renders
	 * nothing, so views remains null.
	 */
	public WidgetViewBuilder(Context context, WidgetSize widgetSize,
			ViewType viewType, int appWidgetId, int month, int year) {
		this.context = context;
		this.appWidgetId = appWidgetId;
		this.month = month;
		this.year = year;

		initFields(context);
	}

	/**
	 * Appends cursor rows to items as future appointments. A 10-character dateGT is a date-only,
	 * all-day entry shown at 00:00 and later parsed with yyyy-MM-dd; longer values are converted
	 * from UTC and their HH:mm is kept. A null cursor adds nothing. The cursor is closed here, so
	 * callers must not read it afterwards.
	 */
	public void addCursorItems(Cursor c) {
		if (c == null) {
			return;
		}

		int counter = 0;
		// Positions on the first row; on an empty cursor isAfterLast is then true and the loop
		// adds nothing.
		c.moveToFirst();
		// at most 31 entries are read
		while (!c.isAfterLast() && counter <= 30) {
			counter++;
			String sTitle = c.getString(c.getColumnIndexOrThrow("title"));
			String dateGT = c.getString(c.getColumnIndexOrThrow("dateGT"));
			String timeString = "";
			String dateFormat = "yyyy-MM-dd HH:mm:ss";
			if (dateGT.length() == 10) {
				// allday
				timeString = "00:00";
				dateFormat = "yyyy-MM-dd";
			} else {
				dateGT = DateTimeUtils.convertUtcDateToPattern(dateGT,
						"yyyy-MM-dd HH:mm:ss");
				timeString = DateTimeUtils.reformatDate(dateGT,
						"yyyy-MM-dd HH:mm:ss", "HH:mm");
			}
			// Runs after the all-day default as well, so all-day entries show 00:00 converted to
			// the 12-hour form.
			if (this.useTimeFormat) {
				timeString = DateTimeUtils.formatTime12Hour(timeString);
			}

			WidgetListItem item = new WidgetListItem();
			item.title = sTitle;
			item.time = timeString;
			item.type = "Appointment_Future";
			item.dateGT = dateGT;
			item.dateFormat = dateFormat;
			items.add(item);

			c.moveToNext();
		}
		c.close();
	}

	/**
	 * Adding to both lists together keeps index i in each describing weekly column i.
	 */
	private void addDayKey(int year, int dayOfYear) {
		years.add(year);
		dayOfYears.add(dayOfYear);
	}

	/**
	 * Places one appointment into the weekly columns. Start and end are parsed with the given
	 * pattern. When the end is not later than the start by year and day of year, one view is
	 * added. Otherwise cStart advances a day at a time, re-reading its year each step so a year
	 * boundary is crossed, and a view is added per day until the end is passed. Example: start on
	 * day 100 and end on day 102 of one year gives three views, only the first marked as first.
	 */
	private void addEvent(String title, String dateTimeFrom, String dateTo,
			String startTime, String dateFormat, boolean isAllDay,
			int colorBackground, int colorFont) {
		Calendar cStart = DateTimeUtils.parseCalendar(dateTimeFrom, dateFormat, false);

		int yearStart = cStart.get(Calendar.YEAR);
		int dayStart = cStart.get(Calendar.DAY_OF_YEAR);

		Calendar cTo = DateTimeUtils.parseCalendar(dateTo, dateFormat, false);

		int yearTo = cTo.get(Calendar.YEAR);
		int dayTo = cTo.get(Calendar.DAY_OF_YEAR);

		String timeString = "";
		if (this.useTimeFormat) {
			timeString = DateTimeUtils.formatTime12Hour(startTime);
		} else {
			timeString = startTime;
		}
		if (yearStart >= yearTo && dayStart >= dayTo) {
			addEventView(title, timeString, yearStart, dayStart, isAllDay,
					true, colorBackground, colorFont);
		} else {
			// event spans multiple days
			boolean isFirst = true;
			while (yearStart <= yearTo) {

				yearStart = cStart.get(Calendar.YEAR);
				int dayCount = cStart.get(Calendar.DAY_OF_YEAR);
				// Stops as soon as the walked date passes the end date; the loop condition alone
				// would only stop after the end year.
				if (yearStart > yearTo || (yearStart == yearTo && dayCount > dayTo)) {
					break;
				}

				addEventView(title, timeString, yearStart, dayCount, isAllDay,
						isFirst, colorBackground, colorFont);
				if (isFirst) {
					isFirst = false;
				}
				cStart.add(Calendar.DAY_OF_YEAR, 1);
			}
		}

	}

	private void addEvents(List<Task2> events) {
		int count = events.size();
		for (int i = 0; i < count; i++) {
			Task2 event = events.get(i);
			String title = event.title;
			String dateTimeFrom = event.startDate;
			String startTimeStr = event.startTime;
			String dateFormat = event.dateFormat;

			String dateTo = event.endDate;
			boolean isAllDay = event.allDay;

			EventColor eventColor = event.reminder;
			int colorBackground = eventColor.backgroundColor;
			int colorFont = eventColor.fontColor;
			addEvent(title, dateTimeFrom, dateTo, startTimeStr, dateFormat,
					isAllDay, colorBackground, colorFont);

		}
	}

	/**
	 * Adds one appointment row into the weekly column for (year, day). Timed entries use the plain
	 * layout and show their start time only on the first day; later days of a multi-day entry show
	 * 0:00. All-day entries use the all-day layout with the event's background and font colours
	 * and hide the time field. Both get the week font size from prefs.
	 */
	private void addEventView(String title, String timeString, int year,
			int day, boolean isAllDay, boolean isFirst, int colorBackground,
			int colorFont) {
		RemoteViews rvAppointment = null;

		// Days outside the current week fall back to the first column, as findDayViewId starts
		// from that id.
		int viewId = findDayViewId(year, day);

		if (!isAllDay) {
			rvAppointment = new RemoteViews(packageName,
					R.layout.app_weekly_forwidgets);
			views.addView(viewId, rvAppointment);
		} else {
			rvAppointment = new RemoteViews(packageName,
					R.layout.app_weekly_forwidgets_allday);
			rvAppointment.setInt(R.id.txtAppointment, "setBackgroundColor",
					colorBackground);
			rvAppointment.setTextColor(R.id.txtAppointment, colorFont);
			views.addView(viewId, rvAppointment);
		}

		if (!isAllDay) {
			if (isFirst) {
				rvAppointment.setTextViewText(R.id.txtTime, timeString);
			} else {
				rvAppointment.setTextViewText(R.id.txtTime, "0:00");
			}
		} else {
			rvAppointment.setTextViewText(R.id.txtTime, "");
			rvAppointment.setViewVisibility(R.id.txtTime, View.GONE);
		}
		rvAppointment.setTextViewText(R.id.txtAppointment, title);

		rvAppointment.setTextViewTextSize(R.id.txtTime, TypedValue.COMPLEX_UNIT_SP, prefs.getWidgetFontSizeWeekAppointments());
		rvAppointment.setTextViewTextSize(R.id.txtAppointment, TypedValue.COMPLEX_UNIT_SP, prefs.getWidgetFontSizeWeekAppointments());
	}

	/**
	 * Binds a month cell or the grid wrapper to open the monthly calendar sheet at dateString. The
	 * view id is the request code, so each cell gets its own PendingIntent; with one shared code,
	 * intents differing only in extras would resolve to the same PendingIntent and
	 * FLAG_UPDATE_CURRENT would give every cell the last date.
	 */
	private void bindDayClick(int h, String dateString) {
		Intent intent = new Intent(context, _Calendar.class);
		Bundle b2 = new Bundle();
		b2.putString("fromWidget", "true");
		b2.putString("calendar_sheet", "monthly");
		b2.putString("currDateString", dateString);
		intent.putExtras(b2);
		PendingIntent pendingIntent = PendingIntent.getActivity(context, h,
				intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
		views.setOnClickPendingIntent(h, pendingIntent);
	}

	/**
	 * Same as bindDayClick but opens the weekly sheet; the seven day container ids serve as
	 * distinct request codes.
	 */
	private void bindWeekClick(int h, String dateString) {
		String currDateString = dateString;
		Intent intent = new Intent(context, _Calendar.class);
		Bundle b2 = new Bundle();
		b2.putString("fromWidget", "true");
		b2.putString("calendar_sheet", "weekly");
		b2.putString("currDateString", currDateString);
		intent.putExtras(b2);
		PendingIntent pendingIntent = PendingIntent.getActivity(context, h,
				intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
		views.setOnClickPendingIntent(h, pendingIntent);
	}

	/**
	 * Returns the weekly column id whose (year, day of year) key matches. The loop has no early
	 * exit, so with repeated keys the last match would win. It depends on updateWeekView having
	 * filled years and dayOfYears for the current week.
	 */
	private int findDayViewId(int year, int day) {
		List<Integer> ids = getAgendaDayIds();
		int resId = ids.get(0); // first day in week
		int count = years.size();
		for (int i = 0; i < count; i++) {
			int yearWeek = years.get(i);
			int dayWeek = dayOfYears.get(i);
			if (year == yearWeek && day == dayWeek) {
				resId = ids.get(i);
			}
		}
		return resId;
	}

	/**
	 * Pads single-digit days with a trailing space in the four 3- and 4-cell-wide sizes, so 5
	 * becomes "5 "; other sizes and two-digit days get the plain number.
	 */
	private String formatDayNumber(int day, WidgetSize widgetSize) {
		String s = "";
		if (day < 10) {
			if (widgetSize == WidgetSize.x4y3
					|| widgetSize == WidgetSize.x4y2
					|| widgetSize == WidgetSize.x3y3
					|| widgetSize == WidgetSize.x3y2) {
				s = Integer.toString(day) + " ";
			} else {
				s = Integer.toString(day);
			}
		} else {
			s = Integer.toString(day);
		}
		return s;
	}

	/**
	 * Containers for the seven weekly columns in week order; appointment rows are added into them
	 * and removeAllDayViews empties them.
	 */
	private List<Integer> getAgendaDayIds() {
		List<Integer> ids = new ArrayList<Integer>();
		ids.add(R.id.xDay1);
		ids.add(R.id.xDay2);
		ids.add(R.id.xDay3);
		ids.add(R.id.xDay4);
		ids.add(R.id.xDay5);
		ids.add(R.id.xDay6);
		ids.add(R.id.xDay7);
		return ids;
	}

	/**
	 * Background wrappers of the 42 month cells, six rows of seven in grid order; index i matches
	 * the same cell in getDayTextIds and getOverlayIds.
	 */
	private List<Integer> getCellWrapperIds() {
		List<Integer> ids = new ArrayList<Integer>();
		ids.add(R.id.llSu1);
		ids.add(R.id.llMo1);
		ids.add(R.id.llTu1);
		ids.add(R.id.llWe1);
		ids.add(R.id.llTh1);
		ids.add(R.id.llFr1);
		ids.add(R.id.llSa1);
		ids.add(R.id.llSu2);
		ids.add(R.id.llMo2);
		ids.add(R.id.llTu2);
		ids.add(R.id.llWe2);
		ids.add(R.id.llTh2);
		ids.add(R.id.llFr2);
		ids.add(R.id.llSa2);
		ids.add(R.id.llSu3);
		ids.add(R.id.llMo3);
		ids.add(R.id.llTu3);
		ids.add(R.id.llWe3);
		ids.add(R.id.llTh3);
		ids.add(R.id.llFr3);
		ids.add(R.id.llSa3);
		ids.add(R.id.llSu4);
		ids.add(R.id.llMo4);
		ids.add(R.id.llTu4);
		ids.add(R.id.llWe4);
		ids.add(R.id.llTh4);
		ids.add(R.id.llFr4);
		ids.add(R.id.llSa4);
		ids.add(R.id.llSu5);
		ids.add(R.id.llMo5);
		ids.add(R.id.llTu5);
		ids.add(R.id.llWe5);
		ids.add(R.id.llTh5);
		ids.add(R.id.llFr5);
		ids.add(R.id.llSa5);
		ids.add(R.id.llSu6);
		ids.add(R.id.llMo6);
		ids.add(R.id.llTu6);
		ids.add(R.id.llWe6);
		ids.add(R.id.llTh6);
		ids.add(R.id.llFr6);
		ids.add(R.id.llSa6);
		return ids;
	}

	/**
	 * Backgrounds of the seven weekly column headers, used for the today highlight and the click
	 * binding.
	 */
	private List<Integer> getDayContainerIds() {
		List<Integer> ids = new ArrayList<Integer>();
		ids.add(R.id.llDay1);
		ids.add(R.id.llDay2);
		ids.add(R.id.llDay3);
		ids.add(R.id.llDay4);
		ids.add(R.id.llDay5);
		ids.add(R.id.llDay6);
		ids.add(R.id.llDay7);
		return ids;
	}

	/**
	 * Day-number text views for the 42 month cells, in the same order as getCellWrapperIds.
	 */
	private List<Integer> getDayTextIds() {
		List<Integer> ids = new ArrayList<Integer>();
		ids.add(R.id.su1);
		ids.add(R.id.mo1);
		ids.add(R.id.tu1);
		ids.add(R.id.we1);
		ids.add(R.id.th1);
		ids.add(R.id.fr1);
		ids.add(R.id.sa1);
		ids.add(R.id.su2);
		ids.add(R.id.mo2);
		ids.add(R.id.tu2);
		ids.add(R.id.we2);
		ids.add(R.id.th2);
		ids.add(R.id.fr2);
		ids.add(R.id.sa2);
		ids.add(R.id.su3);
		ids.add(R.id.mo3);
		ids.add(R.id.tu3);
		ids.add(R.id.we3);
		ids.add(R.id.th3);
		ids.add(R.id.fr3);
		ids.add(R.id.sa3);
		ids.add(R.id.su4);
		ids.add(R.id.mo4);
		ids.add(R.id.tu4);
		ids.add(R.id.we4);
		ids.add(R.id.th4);
		ids.add(R.id.fr4);
		ids.add(R.id.sa4);
		ids.add(R.id.su5);
		ids.add(R.id.mo5);
		ids.add(R.id.tu5);
		ids.add(R.id.we5);
		ids.add(R.id.th5);
		ids.add(R.id.fr5);
		ids.add(R.id.sa5);
		ids.add(R.id.su6);
		ids.add(R.id.mo6);
		ids.add(R.id.tu6);
		ids.add(R.id.we6);
		ids.add(R.id.th6);
		ids.add(R.id.fr6);
		ids.add(R.id.sa6);
		return ids;
	}

	/**
	 * Day-number text views above the seven weekly columns, in week order.
	 */
	private List<Integer> getDayTextViewIds() {
		List<Integer> ids = new ArrayList<Integer>();
		ids.add(R.id.txtDay1);
		ids.add(R.id.txtDay2);
		ids.add(R.id.txtDay3);
		ids.add(R.id.txtDay4);
		ids.add(R.id.txtDay5);
		ids.add(R.id.txtDay6);
		ids.add(R.id.txtDay7);
		return ids;
	}

	/**
	 * Returns {background resource, text colour} for one month cell. Today gets the highlighter
	 * drawable and white text. Other cells get no background (0) and white text, except Sundays
	 * (DAY_OF_WEEK 1) inside the displayed month, which use accentColor.
	 */
	private int[] getDayStyle(int i, boolean isOtherMonth, int dayOfWeekNumber,
			int cYear, int cDay) {
		int[] resArr = new int[2];

		Calendar c = Calendar.getInstance();
		int nowYear = c.get(Calendar.YEAR);
		int nowDay = c.get(Calendar.DAY_OF_YEAR);
		if (cYear == nowYear && cDay == nowDay) {
			resArr[0] = R.drawable.bg_shape_widget_month_dayhighlighter;
			resArr[1] = Color.WHITE;
		} else {
			if (isOtherMonth) {
				resArr[1] = Color.WHITE;
			} else {
				if (dayOfWeekNumber == 1) {
					resArr[1] = accentColor;
				} else {
					resArr[1] = Color.WHITE;
				}
			}
			resArr[0] = 0;
		}
		return resArr;
	}

	/**
	 * Pixels per dp for this device, used to size the daily bitmap.
	 */
	private float getDensity(Context context) {
		return context.getResources().getDisplayMetrics().density;
	}

	/**
	 * Builds the back-arrow intent for the month before the displayed one; Calendar.add carries
	 * the year, so month 0 of a year yields month 11 of the year before.
	 */
	private PendingIntent getMonthBackIntent(WidgetSize widgetSize) {
		// set to first day of month
		Calendar c = getMonthStart();

		c.add(Calendar.MONTH, -1); // last month
		int mYear = c.get(Calendar.YEAR);
		int mMonth = c.get(Calendar.MONTH);
		// Resizable widgets use separate action strings, paired with the separate receiver class
		// picked in getMonthSwitchIntent.
		String action = widgetSize == WidgetSize.Resizable ? "action_switch_month_back_resizable"
				: "action_switch_month_back";
		return getMonthSwitchIntent(mMonth, mYear, widgetSize, action);
	}

	/**
	 * Builds the forward-arrow intent for the following month; month 11 rolls over to month 0 of
	 * the next year.
	 */
	private PendingIntent getMonthForwardIntent(WidgetSize widgetSize) {
		Calendar c = getMonthStart();
		c.add(Calendar.MONTH, 1); // next month
		int mYear = c.get(Calendar.YEAR);
		int mMonth = c.get(Calendar.MONTH);
		String action = widgetSize == WidgetSize.Resizable ? "action_switch_month_fwd_resizable"
				: "action_switch_month_fwd";
		return getMonthSwitchIntent(mMonth, mYear, widgetSize, action);
	}

	/**
	 * Broadcasts to the widget provider with the target month (zero-based, as in Calendar.MONTH),
	 * the year, the widget id and the size name. The widget id is the request code, with
	 * FLAG_UPDATE_CURRENT, so each widget keeps its own intents. The back and forward intents stay
	 * separate because their actions differ. Intents that are equal apart from extras would share one PendingIntent, and the
	 * latest extras would replace the others.
	 */
	private PendingIntent getMonthSwitchIntent(int mMonth, int mYear,
			WidgetSize widgetSize, String action) {
		Intent intent = new Intent(context, WidgetProvider.class);
		if (widgetSize == WidgetSize.Resizable) {
			intent = new Intent(context, WidgetProvider_Month.class);
		}
		intent.setAction(action);

		Bundle b2 = new Bundle();
		b2.putInt("setMonth", mMonth);
		b2.putInt("setYear", mYear);
		b2.putInt("AppWidgetId", appWidgetId);
		String sWidgetSize = widgetSize.toString();
		b2.putString("widget_size", sWidgetSize);

		intent.putExtras(b2);

		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, appWidgetId,
				intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);

		return pendingIntent;
	}

	/**
	 * Reads provider events for the inclusive Julian day range into EventItems. Column 0 is the
	 * title, 1 the all-day flag, 2 the calendar colour, 5 and 6 the begin and end epochs, 9 the
	 * duration and 12 the event colour. The colour is parsed without alpha, passed through
	 * ensureMinimumBrightness with 65, and stored as a decimal string. A null cursor gives an
	 * empty list.
	 */
	public List<EventItem> getEventsBetween(int startJulian, int endJulian) {
		List<EventItem> results = new ArrayList<EventItem>();

		Cursor c = calendarProvider.queryEvents(startJulian, endJulian,
				EventColumns.PROJECTION, true, false);
		if (c == null) {
			return results;
		}
		// Reading starts at the cursor's current position, because no moveToFirst is called here.
		while (!c.isAfterLast()) {

			Task2 ev = new Task2();

			ev.beginEpoch = c.getString(5);
			ev.endEpoch = c.getString(6);
			String color = c.getString(2);
			// A non-empty event colour (column 12) replaces the calendar colour.
			String cat_color = c.getString(12);
			if (DateTimeUtils.isNotEmpty(cat_color)) {
				color = cat_color;
			}
			int bgColor = DateTimeUtils.parseColorWithoutAlpha(color);

			int widgetBgColor = DateTimeUtils.ensureMinimumBrightness(bgColor,
					65f);

			ev.title = c.getString(0);

			ev.dateFormat = "yyyy-MM-dd HH:mm:ss";

			boolean isDurAllDay = DateTimeUtils
					.isValueOne(c.getInt(1));

			ev.allDay = isDurAllDay;

			String sDateFormat = "yyyy-MM-dd HH:mm:ss";
			// All-day boundaries are formatted in UTC and the end is moved back one day, so an
			// event whose end epoch falls at the start of the day after its last day ends on that
			// last day. Example: begin at day N 00:00 UTC and end at day N+1 00:00 UTC gives day N
			// as both start and end.
			if (isDurAllDay) {
				sDateFormat = "yyyy-MM-dd";
				ev.dateFormat = sDateFormat;
				ev.startDate = DateTimeUtils.formatEpochStringUtc(
						ev.beginEpoch, sDateFormat);
				ev.endDate = DateTimeUtils.formatEpochStringUtc(
						ev.endEpoch, sDateFormat);
				String todayString = DateTimeUtils.addDaysToDate(
						-1, ev.endDate, sDateFormat);
				ev.endDate = todayString;
			} else {
				ev.startDate = DateTimeUtils.formatEpochString(ev.beginEpoch,
						sDateFormat);
				// Events with no distinct end take begin plus the parsed duration; for example, a
				// begin epoch of 1000 ms and a one-hour duration give an end of 3601000.
				if (ev.endEpoch == null || ev.endEpoch.equals(ev.beginEpoch)) {
					String duration = c.getString(9);
					long durationMilliSecs = DateTimeUtils
							.parseDurationMillis(duration);
					ev.endEpoch = DateTimeUtils.addToNumericString(
							ev.beginEpoch, durationMilliSecs);
				}
				ev.endDate = DateTimeUtils.formatEpochString(ev.endEpoch,
						sDateFormat);
			}
			ev.startTime = DateTimeUtils.reformatDate(ev.startDate,
					sDateFormat, "HH:mm");
			ev.endTime = DateTimeUtils.reformatDate(ev.endDate, sDateFormat,
					"HH:mm");

			// All-day events carry empty times, which loadTimedEvents uses to skip them.
			if (ev.allDay) {
				ev.startTime = "";
				ev.endTime = "";
			}
			DateTimeUtils
					.logMessage("GET CAL ARRAY title " + ev.title);
			DateTimeUtils.logMessage("GET CAL ARRAY StartTime "
					+ ev.startTime);

			EventItem eventItem = new EventItem();
			eventItem.title = ev.title;
			eventItem.startTime = ev.startTime;
			eventItem.endTime = ev.endTime;
			eventItem.date = ev.startDate;

			// Only timed start dates are reformatted through reformatDateStringUtc; all-day dates
			// keep their yyyy-MM-dd form.
			if (!ev.allDay) {
				eventItem.date = DateTimeUtils.reformatDateStringUtc(
						eventItem.date, "yyyy-MM-dd HH:mm:ss");
			}

			DateTimeUtils.logMessage("GET CAL ARRAY ev.dateGT"
					+ eventItem.date);
			eventItem.color = Integer.toString(widgetBgColor);

			results.add(eventItem);

			c.moveToNext();
		}

		c.close();

		return results;
	}

	/**
	 * Database counterpart of getEventsBetween for one date. A 10-character dateGT marks an
	 * all-day entry and leaves both times empty; otherwise start and end are converted from UTC
	 * and cut to HH:mm. The colour stays empty. Reading starts at the cursor's current position
	 * and the cursor is closed at the end.
	 */
	public List<EventItem> getEventsOnDate(String date) {
		List<EventItem> eventList = new ArrayList<EventItem>();
		Cursor c = database.getAppointmentsOnDate(date);
		while (!c.isAfterLast()) {

			String dateGT = c.getString(c.getColumnIndexOrThrow("dateGT"));
			String endDate = c.getString(c.getColumnIndexOrThrow("enddate"));
			String startTime = "";
			String endTime = "";

			if (dateGT.length() == 10) {
				// allday
			} else {
				startTime = DateTimeUtils.convertUtcDateToPattern(dateGT,
						"yyyy-MM-dd HH:mm:ss");
				startTime = DateTimeUtils.reformatDate(startTime,
						"yyyy-MM-dd HH:mm:ss", "HH:mm");
				endTime = DateTimeUtils.convertUtcDateToPattern(endDate,
						"yyyy-MM-dd HH:mm:ss");
				endTime = DateTimeUtils.reformatDate(endTime,
						"yyyy-MM-dd HH:mm:ss", "HH:mm");
			}
			String sTitle = c.getString(c.getColumnIndexOrThrow("title"));
			EventItem eventItem = new EventItem();
			eventItem.title = sTitle;
			eventItem.startTime = startTime;
			eventItem.endTime = endTime;
			eventItem.date = dateGT;
			String textColor = "";
			eventItem.color = textColor;
			eventList.add(eventItem);
			c.moveToNext();
		}
		c.close();
		return eventList;
	}

	/**
	 * First day of the displayed month; the time of day keeps the current clock value, which month
	 * arithmetic does not use.
	 */
	private Calendar getMonthStart() {
		Calendar c = Calendar.getInstance();
		c.set(year, month, 1);
		return c;
	}

	/**
	 * Exact, case-sensitive match on enum names; any other string gives List.
	 */
	public static ViewType parseViewType(String s) {
		ViewType resView = ViewType.List;
		if (s.equals(ViewType.Agenda.toString())) {
			resView = ViewType.Agenda;
		} else if (s.equals(ViewType.List.toString())) {
			resView = ViewType.List;
		} else if (s.equals(ViewType.Monthly.toString())) {
			resView = ViewType.Monthly;
		} else if (s.equals(ViewType.Weekly.toString())) {
			resView = ViewType.Weekly;
		} else if (s.equals(ViewType.Daily.toString())) {
			resView = ViewType.Daily;
		}
		return resView;
	}

	/**
	 * A null or unknown name gives x2y3.
	 */
	public static WidgetSize parseWidgetSize(String s) {
		WidgetSize resSize = WidgetSize.x2y3;
		if (s != null) {
			if (s.equals(WidgetSize.x2y2.toString())) {
				resSize = WidgetSize.x2y2;
			} else if (s.equals(WidgetSize.x2y3.toString())) {
				resSize = WidgetSize.x2y3;
			} else if (s.equals(WidgetSize.x2y4.toString())) {
				resSize = WidgetSize.x2y4;
			} else if (s.equals(WidgetSize.x3y2.toString())) {
				resSize = WidgetSize.x3y2;
			} else if (s.equals(WidgetSize.x3y3.toString())) {
				resSize = WidgetSize.x3y3;
			} else if (s.equals(WidgetSize.x4y1.toString())) {
				resSize = WidgetSize.x4y1;
			} else if (s.equals(WidgetSize.x4y2.toString())) {
				resSize = WidgetSize.x4y2;
			} else if (s.equals(WidgetSize.x4y3.toString())) {
				resSize = WidgetSize.x4y3;
			} else if (s.equals(WidgetSize.Resizable.toString())) {
				resSize = WidgetSize.Resizable;
			}
		}
		return resSize;
	}

	/**
	 * Moves today back to the first day of the week. With a Monday start the offset is DAY_OF_WEEK
	 * minus 2, with Sunday counted as 6, so Wednesday (4) steps back 2. With a Sunday start the
	 * offset is DAY_OF_WEEK minus 1, so Wednesday steps back 3. The time of day is left as it is;
	 * callers set it.
	 */
	private Calendar getWeekStart(boolean weekStartsMonday) {
		Calendar result = Calendar.getInstance();
		int day = result.get(Calendar.DAY_OF_WEEK);

		int diff = 0;
		if (weekStartsMonday) {
			if (day == Calendar.SUNDAY) {
				day = 8 - 2;
			} else {
				day = day - 2;
			}
			diff = -1 * day;
		} else {
			diff = -1 * (day - 1);
		}

		result.add(Calendar.DAY_OF_MONTH, diff);
		return result;
	}

	/**
	 * End of the week: six days after the week start at 23:59:59.999 local time, as epoch millis.
	 */
	private long getWeekEndMillis(boolean weekStartsMonday2) {
		Calendar cal = getWeekStart(weekStartsMonday2);
		cal.add(Calendar.DATE, 6);
		cal.set(Calendar.HOUR_OF_DAY, 23);
		cal.set(Calendar.MINUTE, 59);
		cal.set(Calendar.SECOND, 59);
		cal.set(Calendar.MILLISECOND, 999);
		return cal.getTimeInMillis();
	}

	/**
	 * The same end instant as getWeekEndMillis, as a local yyyy-MM-dd HH:mm:ss string for database
	 * queries.
	 */
	private String getWeekEndString(boolean weekStartsMonday) {
		Calendar cal = getWeekStart(weekStartsMonday);
		cal.add(Calendar.DATE, 6);
		cal.set(Calendar.HOUR_OF_DAY, 23);
		cal.set(Calendar.MINUTE, 59);
		cal.set(Calendar.SECOND, 59);
		cal.set(Calendar.MILLISECOND, 999);
		return DateTimeUtils.formatCalendarPattern(cal,
				"yyyy-MM-dd HH:mm:ss");
	}

	/**
	 * Midnight at the start of the week in local time, as epoch millis.
	 */
	private long getWeekStartMillis(boolean weekStartsMonday2) {
		Calendar cal = getWeekStart(weekStartsMonday2);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTimeInMillis();
	}

	/**
	 * The same start instant as getWeekStartMillis, as a local yyyy-MM-dd HH:mm:ss string for
	 * database queries.
	 */
	private String getWeekStartString(boolean weekStartsMonday) {
		Calendar cal = getWeekStart(weekStartsMonday);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return DateTimeUtils.formatCalendarPattern(cal,
				"yyyy-MM-dd HH:mm:ss");
	}

	/**
	 * Header text for one agenda date group. dS may be date-only (10 characters) or a full
	 * date-time. The result is "  - " plus the Today string for the current day; for other days it
	 * is the weekday, day of month and month name, with the year added only when it differs from
	 * the current year. It ends with " -". updateAgenda compares these labels to decide when a new
	 * header row is needed, so entries on the same day share one header.
	 */
	public static String getDateLabel(Context context, AppController s,
			String dS) {
		String pat = dS.length() == 10 ? "yyyy-MM-dd"
				: "yyyy-MM-dd HH:mm:ss";
		Calendar c = DateTimeUtils.parseCalendar(dS, pat, false);
		int earlyYear, earlyMonth, earliestDay, earliestDayOfWeek;
		earlyYear = c.get(Calendar.YEAR);
		earlyMonth = c.get(Calendar.MONTH);
		earliestDay = c.get(Calendar.DAY_OF_MONTH);
		earliestDayOfWeek = c.get(Calendar.DAY_OF_WEEK);

		int nowYear, nowMonth, nowDay;
		Calendar nowCal = Calendar.getInstance();
		nowYear = nowCal.get(Calendar.YEAR);
		nowMonth = nowCal.get(Calendar.MONTH);
		nowDay = nowCal.get(Calendar.DAY_OF_MONTH);

		StringBuffer result = new StringBuffer();
		if (earlyYear == nowYear && earlyMonth == nowMonth
				&& earliestDay == nowDay) {

			String today = context.getString(R.string.Today);
			result.append("  - ").append(today);

		} else {
			String sYear = Integer.toString(earlyYear);
			String sMonth = s.getMonthName(earlyMonth, false);

			String sDayOfMonth = Integer.toString(earliestDay);
			String sWeekDay = s.getWeekdayLabel(earliestDayOfWeek, false);

			result.append("  - ").append(sWeekDay).append(" ")
					.append(sDayOfMonth).append(" ").append(sMonth);

			if (earlyYear != nowYear) {
				result.append(" ").append(sYear);
			}

		}
		result.append(" -");
		return result.toString();
	}

	/**
	 * Renders a detached view into an ARGB_8888 bitmap of exactly width by height. The software
	 * layer lets draw run on a plain bitmap Canvas. Measuring with EXACTLY specs and laying out at
	 * 0,0 gives the view its size before drawing; an unmeasured view has zero size. The rect
	 * starts at 0,0, so the translate moves by zero.
	 */
	private Bitmap viewToBitmap(View v, int width, int height) {
		v.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

		Rect r = new Rect();
		r.set(0, 0, width, height);

		Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);
		v.measure(
				View.MeasureSpec.makeMeasureSpec(r.width(),
						View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(r.height(),
						View.MeasureSpec.EXACTLY));
		v.layout(0, 0, r.width(), r.height());

		c.save();
		c.translate(r.left, r.top);
		v.draw(c);
		c.restore();

		return b;
	}

	/**
	 * Fills the four parallel row-id lists for a widget size. Rows 1 to 6 are added for every
	 * size, and rowCount then adds rows 7 up to 15. So x4y1 (count 3) still gets six rows, sizes
	 * mapped to 7 get seven, those mapped to 11 get eleven, x2y4 gets fifteen, and Resizable falls
	 * to the default of seven. Each call replaces the lists.
	 */
	public void initRowIds(WidgetSize widgetSize) {
		int rowCount = 7;
		if (widgetSize == WidgetSize.x2y2) {
			rowCount = 7;
		} else if (widgetSize == WidgetSize.x2y4) {
			rowCount = 15;
		} else if (widgetSize == WidgetSize.x3y2) {
			rowCount = 7;
		} else if (widgetSize == WidgetSize.x3y3) {
			rowCount = 11;
		} else if (widgetSize == WidgetSize.x4y1) {
			rowCount = 3;
		} else if (widgetSize == WidgetSize.x4y3) {
			rowCount = 11;
		} else if (widgetSize == WidgetSize.x2y3) {
			rowCount = 11;
		} else if (widgetSize == WidgetSize.x4y2) {
			rowCount = 7;
		}

		priorityIds = new ArrayList<Integer>();
		timeIds = new ArrayList<Integer>();
		titleIds = new ArrayList<Integer>();
		rowIds = new ArrayList<Integer>();

		priorityIds.add(R.id.priority1);
		priorityIds.add(R.id.priority2);
		priorityIds.add(R.id.priority3);
		priorityIds.add(R.id.priority4);
		priorityIds.add(R.id.priority5);
		priorityIds.add(R.id.priority6);

		timeIds.add(R.id.time1);
		timeIds.add(R.id.time2);
		timeIds.add(R.id.time3);
		timeIds.add(R.id.time4);
		timeIds.add(R.id.time5);
		timeIds.add(R.id.time6);

		titleIds.add(R.id.title1);
		titleIds.add(R.id.title2);
		titleIds.add(R.id.title3);
		titleIds.add(R.id.title4);
		titleIds.add(R.id.title5);
		titleIds.add(R.id.title6);

		rowIds.add(R.id.row1);
		rowIds.add(R.id.row2);
		rowIds.add(R.id.row3);
		rowIds.add(R.id.row4);
		rowIds.add(R.id.row5);
		rowIds.add(R.id.row6);
		if (rowCount >= 7) {
			priorityIds.add(R.id.priority7);
			timeIds.add(R.id.time7);
			titleIds.add(R.id.title7);
			rowIds.add(R.id.row7);
		}
		if (rowCount >= 8) {
			priorityIds.add(R.id.priority8);
			timeIds.add(R.id.time8);
			titleIds.add(R.id.title8);
			rowIds.add(R.id.row8);
		}
		if (rowCount >= 9) {
			priorityIds.add(R.id.priority9);
			timeIds.add(R.id.time9);
			titleIds.add(R.id.title9);
			rowIds.add(R.id.row9);
		}
		if (rowCount >= 10) {
			priorityIds.add(R.id.priority10);
			timeIds.add(R.id.time10);
			titleIds.add(R.id.title10);
			rowIds.add(R.id.row10);
		}
		if (rowCount >= 11) {
			priorityIds.add(R.id.priority11);
			timeIds.add(R.id.time11);
			titleIds.add(R.id.title11);
			rowIds.add(R.id.row11);
		}
		if (rowCount >= 12) {
			priorityIds.add(R.id.priority12);
			timeIds.add(R.id.time12);
			titleIds.add(R.id.title12);
			rowIds.add(R.id.row12);
		}
		if (rowCount >= 13) {
			priorityIds.add(R.id.priority13);
			timeIds.add(R.id.time13);
			titleIds.add(R.id.title13);
			rowIds.add(R.id.row13);
		}
		if (rowCount >= 14) {
			priorityIds.add(R.id.priority14);
			timeIds.add(R.id.time14);
			titleIds.add(R.id.title14);
			rowIds.add(R.id.row14);
		}
		if (rowCount >= 15) {
			priorityIds.add(R.id.priority15);
			timeIds.add(R.id.time15);
			titleIds.add(R.id.title15);
			rowIds.add(R.id.row15);
		}
	}

	/**
	 * Loads preferences and opens the database before any query runs. prefs must be set before
	 * loadWeekStart, which reads it, and database.open must precede addGoogleAccountColumns and
	 * every later query.
	 */
	private void initFields(Context context) {
		packageName = context.getPackageName();

		nowString = DateTimeUtils.formatCurrentDate(
				"yyyy-MM-dd HH:mm:ss", true);

		database = new EgoTimerDatabase(context);
		settings = new AppController(context);
		prefs = new AppSettings(context);
		userId = prefs.getCloudUserId();
		this.eventLimit = settings.getDayOfWeekValue(false);

		database.open();
		database.addGoogleAccountColumns();

		this.useTimeFormat = prefs.isAmPm();

		loadWeekStart();

		String orange = "f3b662";
		// opaque orange
		accentColor = Integer.parseInt(orange, 16) - 16777216;
		this.useCalendar = prefs.isUseCalendarProvider();
		calendarProvider = new CalendarStore(context);
	}

	/**
	 * Compares by year and day of year against the current date; used for the weekly highlight.
	 */
	private boolean isToday(int cYear, int cDay) {
		Calendar c = Calendar.getInstance();
		int nowYear = c.get(Calendar.YEAR);
		int nowDay = c.get(Calendar.DAY_OF_YEAR);
		return cYear == nowYear && cDay == nowDay;
	}

	/**
	 * With useCalendar, agenda data comes from CalendarStore. Otherwise it comes from the
	 * database: appointments for the next 30 days and repeats for the next 90 days are merged,
	 * then sorted by date. The provider path has no separate sort step here.
	 */
	public void loadAgendaItems() {
		items = new ArrayList<WidgetListItem>();
		if (this.useCalendar) {
			loadTodayAppointments();
		} else {
			loadEvents();
			loadUpcomingEvents();
			sortItemsByDate();
		}
	}

	/**
	 * Adds assigned time slots to items. A slot is Now when the current minute of day lies within
	 * start..end inclusive, and Future otherwise. Example: 09:30 to 11:00 is 570..660, so at 10:15
	 * (615) the slot is Now. Unparsable times fall back to 10:00 to 12:00.
	 */
	public void loadAssignedTimes() {

		List<AssignedTime> times = getAssignedTimes();

		int count = times.size();
		for (int i = 0; i < count; i++) {

			AssignedTime at = times.get(i);
			String title = at.title;
			String starttime = at.startTime;
			String endtime = at.endTime;
			String dateString = at.dateString;

			int sHr;
			int sMin;

			int eHr;
			// Initialised here because the catch block does not assign it, and Java requires a
			// definite assignment before use.
			int eMin = 0;

			try {
				sHr = Integer.parseInt(starttime.substring(0, 2));
				sMin = Integer.parseInt(starttime.substring(3, 5));

				eHr = Integer.parseInt(endtime.substring(0, 2));
				eMin = Integer.parseInt(endtime.substring(3, 5));
			} catch (NumberFormatException nfe) {
				sHr = 10;
				sMin = 0;
				eHr = 12;
			}

			int startInMin = sHr * 60 + sMin;
			int endInMin = eHr * 60 + eMin;

			Calendar cal;
			cal = Calendar.getInstance();
			int hh = cal.get(Calendar.HOUR_OF_DAY);
			int mm = cal.get(Calendar.MINUTE);

			int nowInMin = hh * 60 + mm;

			WidgetListItem assignedItem;

			// Converting to 12-hour form after parsing matters because the substring offsets above
			// expect the 24-hour HH:mm string.
			if (this.useTimeFormat) {
				starttime = DateTimeUtils.formatTime12Hour(starttime);
			}

			if (startInMin <= nowInMin && endInMin >= nowInMin) {
				// in the selected timeslot
				assignedItem = new WidgetListItem();
				assignedItem.title = title;
				assignedItem.time = starttime;
				assignedItem.type = "AssignedTime_Now";
			} else {
				assignedItem = new WidgetListItem();
				assignedItem.title = title;
				assignedItem.time = starttime;
				assignedItem.type = "AssignedTime_Future";
			}
			assignedItem.dateGT = dateString;

			items.add(assignedItem);
		}

	}

	/**
	 * Database appointments from now until 30 days ahead; addCursorItems keeps at most 31 of them.
	 */
	private void loadEvents() {
		String nowString = DateTimeUtils.formatCurrentDate(
				"yyyy-MM-dd HH:mm:ss", false);
		String end_day_str = DateTimeUtils.addDaysToDate(30, nowString,
				"yyyy-MM-dd HH:mm:ss");
		Cursor c = database.getAppointmentsBetween(nowString, end_day_str);
		addCursorItems(c);
	}

	/**
	 * Adds the week's appointments to the columns; the cursor is moved to its first row before
	 * readEventsCursor and closed after it.
	 */
	public void loadEventsRange(String sWeekStart, String sWeekEnd) {
		Cursor c = database.getAppointmentsBetween(sWeekStart, sWeekEnd);
		c.moveToFirst();
		readEventsCursor(c);
		c.close();
	}

	/**
	 * Same as loadEventsRange, but reads repeating entries through findRepeatsBetween.
	 */
	public void loadEventsRangeAlt(String sWeekStart, String sWeekEnd) {
		Cursor c = database.findRepeatsBetween(sWeekStart, sWeekEnd);
		c.moveToFirst();
		readEventsCursor(c);
		c.close();
	}

	/**
	 * Timed appointments and assigned slots are sorted together with ItemDateComparator; tasks are
	 * appended after the sort, so they stay below every time-based row.
	 */
	public void loadListItems() {
		items = new ArrayList<WidgetListItem>();

		loadTimedEvents();
		loadAssignedTimes();
		Collections.sort(items, new ItemDateComparator());

		loadTasks();

	}

	/**
	 * Provider path: week bounds in millis, each with its own zone offset in seconds, so a
	 * daylight-saving change inside the week still maps both ends to the right Julian day.
	 * Database path: local week strings, queried for appointments and then for repeats.
	 */
	public void loadWeekData() {

		if (this.useCalendar) {
			long l1 = getWeekStartMillis(this.weekStartsMonday);
			long l2 = getWeekEndMillis(this.weekStartsMonday);

			int dst1 = DateTimeUtils.getTimeZoneOffsetSeconds(l1);
			int dst2 = DateTimeUtils.getTimeZoneOffsetSeconds(l2);
			loadRange(l1, l2, dst1, dst2);
		} else {

			String sWeekStart = getWeekStartString(this.weekStartsMonday);
			String sWeekEnd = getWeekEndString(this.weekStartsMonday);
			loadEventsRange(sWeekStart, sWeekEnd);
			loadEventsRangeAlt(sWeekStart, sWeekEnd);

		}

	}

	/**
	 * Builds list rows from today's appointments. All-day entries have empty start times and are
	 * skipped. A timed entry is Now when start <= now <= end in minutes of day, Past when it ended
	 * earlier, and Future otherwise. Only Now and Future count toward the cap of 8; Past entries
	 * are still added. Example: at 14:30 (870), 14:00-15:00 (840..900) is Now.
	 */
	public void loadTimedEvents() {

		Calendar cal;
		cal = Calendar.getInstance();
		int hh = cal.get(Calendar.HOUR_OF_DAY);
		int mm = cal.get(Calendar.MINUTE);

		int nowInMin = hh * 60 + mm;

		List<EventItem> todayEvents = getTodayEvents();
		int iCount = 0;
		// at most 8 current or upcoming appointments
		for (int i = 0; i < todayEvents.size() && iCount < 8; i++) {
			EventItem todayEvent = todayEvents.get(i);

			String title = todayEvent.title;
			String starttime = todayEvent.startTime;
			String endtime = todayEvent.endTime;
			String colorString = todayEvent.color;

			DateTimeUtils
					.logMessage("++++++FOR title " + todayEvent.title);
			DateTimeUtils.logMessage("starttime " + todayEvent.startTime);
			DateTimeUtils.logMessage("endtime " + todayEvent.endTime);

			if (starttime.length() > 0) {
				int sHr;
				int sMin;

				int eHr;
				int eMin;

				try {
					sHr = Integer.parseInt(starttime.substring(0, 2));
					sMin = Integer.parseInt(starttime.substring(3, 5));

					eHr = Integer.parseInt(endtime.substring(0, 2));
					eMin = Integer.parseInt(endtime.substring(3, 5));
				} catch (Exception e) {
					e.printStackTrace();
					sHr = 10;
					eHr = 12;
					eMin = 0;
					sMin = 0;
				}

				int startInMin = sHr * 60 + sMin;
				int endInMin = eHr * 60 + eMin;

				if (this.useTimeFormat) {
					starttime = DateTimeUtils
							.formatTime12Hour(starttime);
				}
				WidgetListItem entry = new WidgetListItem();
				entry.title = title;
				entry.time = starttime;
				entry.colorCode = colorString;
				entry.dateGT = todayEvent.date;
				if (startInMin <= nowInMin && endInMin >= nowInMin) {
					// running appointments
					entry.type = "Appointment_Now";
					iCount++;
				} else if (endInMin < nowInMin) {
					// appointment in the past
					entry.type = "Appointment_Past";
				} else {
					// future appointments
					entry.type = "Appointment_Future";
					iCount++;
				}
				DateTimeUtils.logMessage("=======ADD LIST ITEM "
						+ entry.title);
				DateTimeUtils.logMessage("ADD LIST ITEM time "
						+ entry.time);
				DateTimeUtils.logMessage("ADD LIST ITEM dateGT "
						+ entry.dateGT);
				items.add(entry);
			}
		}

	}

	/**
	 * Provider appointments from today's Julian day to 30 days ahead, each added as a future entry
	 * with its colour and date format. The zone offset is taken at the current instant and used
	 * for both ends of the range.
	 */
	private void loadTodayAppointments() {

		Calendar c = Calendar.getInstance();

		int gmtOffset = 0;
		TimeZone timezone = c.getTimeZone();
		long nowMilliSecs = c.getTimeInMillis();
		int gmtOffsetInMillis = timezone.getOffset(new Date(nowMilliSecs)
				.getTime());
		gmtOffset = gmtOffsetInMillis / 1000;
		int jDay = DateTimeUtils.toJulianDay(nowMilliSecs, gmtOffset);

		Calendar cDayLater = Calendar.getInstance();
		cDayLater.add(Calendar.DATE, 30);
		long dayLaterInMillis = cDayLater.getTimeInMillis();
		int jDayLater = DateTimeUtils.toJulianDay(dayLaterInMillis, gmtOffset);

		Cursor pCur = calendarProvider.queryEvents(jDay, jDayLater,
				EventColumns.PROJECTION, true, false);
		if (pCur != null) {

			while (!pCur.isAfterLast()) {
				Task2 appOfDay = new Task2();
				appOfDay.beginEpoch = pCur.getString(5);
				appOfDay.endEpoch = pCur.getString(6);
				appOfDay.title = pCur.getString(0);
				appOfDay.dateFormat = "yyyy-MM-dd HH:mm:ss";
				String color = pCur.getString(2);
				String cat_color = pCur.getString(12);
				if (DateTimeUtils.isNotEmpty(cat_color)) {
					color = cat_color;
				}
				int bgColor = DateTimeUtils.parseColorWithoutAlpha(color);

				int widgetBgColorHex = DateTimeUtils
						.ensureMinimumBrightness(bgColor, 65f);

				boolean isDurAllDay = DateTimeUtils
						.isValueOne(pCur.getInt(1));
				appOfDay.allDay = isDurAllDay;

				String dateFromStringTidy = "";
				String sDateFormat = "yyyy-MM-dd HH:mm:ss";
				// All-day bounds are UTC dates with the end moved back one day, as in
				// getEventsBetween.
				if (isDurAllDay) {
					sDateFormat = "yyyy-MM-dd";
					appOfDay.dateFormat = sDateFormat;
					dateFromStringTidy = DateTimeUtils
							.formatEpochStringUtc(appOfDay.beginEpoch, sDateFormat);
					appOfDay.startDate = dateFromStringTidy;
					String days = DateTimeUtils
							.formatEpochStringUtc(appOfDay.endEpoch, sDateFormat);
					appOfDay.endDate = days;
					appOfDay.endDate = DateTimeUtils.addDaysToDate(-1,
							days, sDateFormat);
				} else {
					sDateFormat = "yyyy-MM-dd HH:mm:ss";
					appOfDay.dateFormat = sDateFormat;

					dateFromStringTidy = DateTimeUtils.formatEpochString(
							appOfDay.beginEpoch, sDateFormat);
					appOfDay.startDate = dateFromStringTidy;

					if (appOfDay.endEpoch == null || appOfDay.endEpoch.equals(appOfDay.beginEpoch)) {
						String duration = pCur.getString(9);
						long durationMilliSecs = DateTimeUtils
								.parseDurationMillis(duration);
						appOfDay.endDate = DateTimeUtils.addToNumericString(
								appOfDay.beginEpoch, durationMilliSecs);
					}
					appOfDay.endDate = DateTimeUtils.formatEpochString(
							appOfDay.endEpoch, sDateFormat);
				}

				appOfDay.startTime = DateTimeUtils.reformatDate(appOfDay.startDate,
						sDateFormat, "HH:mm");
				appOfDay.endTime = DateTimeUtils.reformatDate(appOfDay.endDate,
						sDateFormat, "HH:mm");

				if (appOfDay.allDay) {
					appOfDay.startTime = "";
					appOfDay.endTime = "";
				} else {
					// Only timed start times are converted to 12-hour form; all-day entries keep
					// empty times.
					if (useTimeFormat) {
						appOfDay.startTime = DateTimeUtils
								.formatTime12Hour(appOfDay.startTime);
					}
				}

				WidgetListItem item = new WidgetListItem();
				item.title = appOfDay.title;
				item.time = appOfDay.startTime;
				item.type = "Appointment_Future";
				// dateGT holds the formatted start, whose length (10 or 19) later tells sorting
				// and labelling which pattern to parse with.
				item.dateGT = dateFromStringTidy;
				item.colorCode = Integer.toString(widgetBgColorHex);
				item.dateFormat = appOfDay.dateFormat;
				items.add(item);

				pCur.moveToNext();
			}
			pCur.close();
		}
	}

	/**
	 * Collects open tasks using the user's sort setting and fixed arguments including
	 * "includeLater" and "200". When the preference is on, tasks completed on the current date are
	 * added as well. Both cursors go through addTasks, which appends to the same list, so
	 * completed tasks follow the open ones.
	 */
	public List<TaskItem> getTasks() {
		List<TaskItem> itemsR = new ArrayList<TaskItem>();
		String sortTasks = prefs.getSortTasksBy();
		String includeLater = "includeLater";
		boolean showCompleted = false;

		Cursor c = database.getTasks(sortTasks, includeLater, showCompleted,
				"", "200", false, "", this.eventLimit, false,
				prefs.getCloudUserId());

		itemsR = addTasks(c, itemsR);

		String todayString = DateTimeUtils.getCurrentDateTime();
		if (prefs.isShowCompletedTasksListWidget()) {
			Cursor c2 = database.getCompletedTasksForDate(todayString, userId);
			itemsR = addTasks(c2, itemsR);
		}
		return itemsR;

	}

	/**
	 * Appends one TaskItem per row to tasks and closes the cursor; a null cursor leaves the list
	 * unchanged. Reading starts at the cursor's current position.
	 */
	private List<TaskItem> addTasks(Cursor c, List<TaskItem> tasks) {
		if (c != null) {
			while (!c.isAfterLast()) {

				String sTitle = c.getString(c.getColumnIndexOrThrow("title"));
				String priority = c.getString(c
						.getColumnIndexOrThrow("priority"));
				String sKey = c.getString(c.getColumnIndexOrThrow("_id"));
				String sStatus = c.getString(c
						.getColumnIndexOrThrow("status"));

				TaskItem item = new TaskItem();
				item.title = sTitle;
				item.priority = priority;
				item.id = sKey;
				item.status = sStatus;

				tasks.add(item);

				c.moveToNext();
			}
			c.close();
		}
		return tasks;
	}

	/**
	 * Builds per-day agenda entries for the next 30 days through AgendaBuilder. Holidays are
	 * loaded only when enabled; otherwise null is passed. Without the provider, the range is
	 * passed as UTC strings; with it, events are fetched by millis and sorted by start.
	 */
	public List<DayItem> getCalendarEntries() {
		Calendar c = Calendar.getInstance();
		long startTime = c.getTimeInMillis();
		c.add(Calendar.DATE, 30);
		long endTime = c.getTimeInMillis();

		List<DayItem> resultList;
		List holidays = null;
		if (prefs.isShowHolidays()) {
			holidays = AppointmentListBuilder.loadEventRecords(database,
					startTime, endTime);
		}

		AgendaBuilder ab = new AgendaBuilder(database, settings, context,
				prefs, null);

		List<Task2> events = null;
		boolean useCalendarProvider = prefs.isUseCalendarProvider();
		if (!useCalendarProvider) {
			String sFrom = DateTimeUtils.formatMillisUtc(startTime,
					"yyyy-MM-dd HH:mm:ss");
			String sTo = DateTimeUtils.formatMillisUtc(endTime,
					"yyyy-MM-dd HH:mm:ss");
			events = ab.getEventsByDateStrings(sFrom, sTo);
		} else {
			List<Task2> eventRows = ab.getEventsBetween(startTime, endTime);
			events = ab.sortByStart(eventRows);
		}

		resultList = ab.getDaysWithEvents(startTime, endTime, events, holidays);

		return resultList;

	}

	/**
	 * Today's appointments: from the provider as the single Julian day of the current instant
	 * adjusted by the zone offset in seconds, or from the database by today's date string.
	 */
	public List<EventItem> getTodayEvents() {
		if (this.useCalendar) {
			Calendar c = Calendar.getInstance();

			int gmtOffset = 0;
			TimeZone timezone = c.getTimeZone();
			long nowMilliSecs = new Date().getTime();
			int gmtOffsetInMillis = timezone.getOffset(nowMilliSecs);
			gmtOffset = gmtOffsetInMillis / 1000;
			long nowMillis = c.getTimeInMillis();
			int jDay = DateTimeUtils.toJulianDay(nowMillis, gmtOffset);
			List<EventItem> results = getEventsBetween(jDay, jDay);
			return results;
		}
		String todayString = DateTimeUtils.formatCurrentDate(
				"yyyy-MM-dd HH:mm:ss", false);
		List<EventItem> results = getEventsOnDate(todayString);
		return results;
	}

	public RemoteViews getViews() {
		return views;
	}

	private List<Integer> getWeekdayTextIds() {
		List<Integer> ids = new ArrayList<Integer>();
		ids.add(R.id.txtWD1);
		ids.add(R.id.txtWD2);
		ids.add(R.id.txtWD3);
		ids.add(R.id.txtWD4);
		ids.add(R.id.txtWD5);
		ids.add(R.id.txtWD6);
		ids.add(R.id.txtWD7);
		return ids;
	}

	/**
	 * "Mo" and "Su" set the flag; any other stored value keeps the current value, which starts as
	 * false.
	 */
	public void loadWeekStart() {
		String prefWeekStart = prefs.getStartWeekWith();
		if (prefWeekStart.equals("Mo")) {
			this.weekStartsMonday = true;
		} else if (prefWeekStart.equals("Su")) {
			this.weekStartsMonday = false;
		}
	}

	/**
	 * Reads database appointments into the weekly columns. A one-character colour is a palette
	 * index passed to getAccentColor; any other value keeps opaque red. Font colour is white on
	 * dark colours and black otherwise. A 10-character dateGT is all-day with the yyyy-MM-dd
	 * pattern; longer start and end dates are converted from UTC. The cursor is not closed here;
	 * callers close it.
	 */
	private void readEventsCursor(Cursor c) {
		while (!c.isAfterLast()) {

			String sTitle = c.getString(c.getColumnIndexOrThrow("title"));

			String sDate = c.getString(c.getColumnIndexOrThrow("dateGT"));
			String color = c.getString(c.getColumnIndexOrThrow("color"));

			int intColor = 0xFFFF0000;
			if (color.length() == 1) {
				intColor = DateTimeUtils.getAccentColor(DateTimeUtils
						.parseIntOrZero(color));
			}

			boolean isDark = DateTimeUtils.isDarkColor(intColor);
			int colorFont = Color.WHITE;
			if (!isDark) {
				colorFont = Color.BLACK;
			}

			int lengthDate = sDate.length();
			String format = "yyyy-MM-dd HH:mm:ss";
			String startTimeOfDay = "";

			boolean isAllDay = false;
			if (lengthDate == 10) {
				isAllDay = true;
				format = "yyyy-MM-dd";
			} else {
				sDate = DateTimeUtils.convertUtcDateToPattern(sDate,
						"yyyy-MM-dd HH:mm:ss");
			}
			startTimeOfDay = DateTimeUtils.reformatDate(sDate, format,
					"HH:mm");

			String endDate = c.getString(c.getColumnIndexOrThrow("enddate"));
			if (!isAllDay) {
				endDate = DateTimeUtils.convertUtcDateToPattern(endDate,
						"yyyy-MM-dd HH:mm:ss");
			}

			addEvent(sTitle, sDate, endDate, startTimeOfDay, format, isAllDay,
					intColor, colorFont);
			c.moveToNext();
		}
	}

	/**
	 * Provider path of the weekly view. It converts the millis bounds to Julian days with their
	 * own offsets and builds a Task2 per event, with an EventColor from the event or calendar
	 * colour. The list is then handed to addEvents. All-day ends move back one day as elsewhere. A
	 * null cursor adds nothing.
	 */
	public void loadRange(long startMillis, long endMillis, int gmt1, int gmt2) {
		List<Task2> events = new ArrayList<Task2>();

		Task2 ev = null;
		int jDay1 = DateTimeUtils.toJulianDay(startMillis, gmt1);
		int jDay2 = DateTimeUtils.toJulianDay(endMillis, gmt2);

		Cursor c = calendarProvider.queryEvents(jDay1, jDay2, EventColumns.PROJECTION,
				true, false);
		if (c == null) {
			return;
		}

		while (!c.isAfterLast()) {

			ev = new Task2();

			ev.beginEpoch = c.getString(5);
			ev.endEpoch = c.getString(6);

			ev.title = c.getString(0);

			ev.dateFormat = "yyyy-MM-dd HH:mm:ss";

			String d1Str = "";
			String d2Str = "";
			String color = c.getString(2);

			String cat_color = c.getString(12);
			if (DateTimeUtils.isNotEmpty(cat_color)) {
				color = cat_color;
			}

			ev.reminder = EventColor.createEventColor(context, database, color,
					"repeat", "", true, false, 1, 4, true);

			boolean isDurationAllDay = DateTimeUtils
					.isValueOne(c.getInt(1));
			ev.allDay = isDurationAllDay;

			String sDateFormat = "yyyy-MM-dd HH:mm:ss";
			if (isDurationAllDay) {
				sDateFormat = "yyyy-MM-dd";
				ev.dateFormat = sDateFormat;
				String todayString = DateTimeUtils
						.formatEpochStringUtc(ev.beginEpoch, sDateFormat);
				d1Str = todayString;

				String days = DateTimeUtils.formatEpochStringUtc(ev.endEpoch,
						sDateFormat);
				ev.endDate = days;
				d2Str = DateTimeUtils.addDaysToDate(-1, days, sDateFormat);
			} else {

				d1Str = DateTimeUtils.formatEpochString(ev.beginEpoch, sDateFormat);
				ev.startDate = d1Str;

				if (ev.endEpoch == null || ev.endEpoch.equals(ev.beginEpoch)) {
					String duration = c.getString(9);
					long durationMilliSecs = DateTimeUtils
							.parseDurationMillis(duration);
					ev.endEpoch = DateTimeUtils.addToNumericString(ev.beginEpoch,
							durationMilliSecs);
				}
				d2Str = DateTimeUtils.formatEpochString(ev.endEpoch,
						sDateFormat);
			}

			// Start and end dates are assigned here for both branches; before this line the
			// all-day branch has written only the end date.
			ev.startDate = d1Str;
			ev.endDate = d2Str;

			ev.startTime = DateTimeUtils.reformatDate(ev.startDate,
					sDateFormat, "HH:mm");
			ev.endTime = DateTimeUtils.reformatDate(ev.endDate, sDateFormat,
					"HH:mm");

			events.add(ev);
			c.moveToNext();
		}
		c.close();

		addEvents(events);
	}

	/**
	 * Reorders items by parsed dateGT. Dates are parsed in list order, a sorted copy is walked
	 * skipping repeated values, and for each distinct date every item with that date is collected
	 * in its original order, so equal times keep their relative order. The rebuilt items copy only
	 * type, time, title, dateGT and colorCode. If any date fails to parse, the exception is caught
	 * before items is replaced, so the order stays unchanged.
	 */
	private void sortItemsByDate() {
		ArrayList<Date> dates = new ArrayList<Date>();

		try {
			String dateStr = "";
			SimpleDateFormat df;

			int iCount = items.size();

			for (int i1 = 0; i1 < iCount; i1++) {
				dateStr = items.get(i1).dateGT;
				df = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss");
				if (dateStr.length() == 10) {
					df = new SimpleDateFormat("yyyy-MM-dd");
				}
				dates.add(df.parse(dateStr));
			}

			List<Date> itemDates = new ArrayList<Date>(dates);
			Collections.sort(dates, new DateComparator());

			List<String> itemOrgDateArr = new ArrayList<String>();
			List<String> itemOrgTypeArr = new ArrayList<String>();
			List<String> itemOrgTimeArr = new ArrayList<String>();
			List<String> itemOrgTitleArr = new ArrayList<String>();
			List<String> itemOrgColorArr = new ArrayList<String>();

			for (int i1 = 0; i1 < dates.size(); i1++) {
				Date date = dates.get(i1);
				// Skipping repeated dates stops items with equal timestamps from being collected
				// twice.
				if (i1 > 0 && date.equals(dates.get(i1 - 1))) {
					continue;
				}

				Calendar cal = Calendar.getInstance();
				cal.setTime(date);

				dateStr = DateTimeUtils.formatCalendar(cal,
						"yyyy-MM-dd HH:mm:ss");
				for (int i2 = 0; i2 < iCount; i2++) {
					WidgetListItem en = items.get(i2);
					if (date.equals(itemDates.get(i2))) {
						itemOrgDateArr.add(en.dateGT);
						itemOrgTypeArr.add(en.type);
						itemOrgTimeArr.add(en.time);
						itemOrgTitleArr.add(en.title);
						itemOrgColorArr.add(en.colorCode);
					}
				}
			}

			int iCount1 = itemOrgTypeArr.size();
			List<WidgetListItem> sortedItems = new ArrayList<WidgetListItem>();
			for (int i2 = 0; i2 < iCount1; i2++) {
				WidgetListItem en = new WidgetListItem();
				en.type = itemOrgTypeArr.get(i2);
				en.time = itemOrgTimeArr.get(i2);
				en.title = itemOrgTitleArr.get(i2);
				en.dateGT = itemOrgDateArr.get(i2);
				en.colorCode = itemOrgColorArr.get(i2);
				sortedItems.add(en);
			}
			items = sortedItems;
		} catch (Exception e1) {
			e1.printStackTrace();
		}

	}

	/**
	 * Repeating entries from now until 90 days ahead; addCursorItems keeps at most 31 of them.
	 */
	public void loadUpcomingEvents() {
		String nowString = DateTimeUtils.formatCurrentDate(
				"yyyy-MM-dd HH:mm:ss", false);
		String end_day_str = DateTimeUtils.addDaysToDate(90, nowString,
				"yyyy-MM-dd HH:mm:ss");
		Cursor c = database.findRepeatsBetween(nowString, end_day_str);
		addCursorItems(c);
	}

	/**
	 * Fills agenda rows, inserting a grey header row before each entry whose date label differs
	 * from the previous one. addToCounter counts headers, so item i lands in row i + addToCounter.
	 * The guard requires a row beyond the current one, so a header never takes the last row
	 * without its entry. Example with seven rows: two items on one day and one on the next use row
	 * 0 as a header, rows 1 and 2, row 3 as a header, then row 4.
	 */
	public void updateAgenda(WidgetSize widgetSize) {
		initRowIds(widgetSize);
		hideRows();

		int iCount = this.rowIds.size();

		int addToCounter = 0;
		String prevDate = "";

		int itemsS = items.size();
		for (int i = 0; i < iCount; i++) {
			// a row shows either a date header or an entry
			if (i + addToCounter + 1 < iCount) {

				if (i < itemsS) {
					WidgetListItem item = items.get(i);
					String title = item.title;
					String time = item.time;
					String date = item.dateGT;
					// A resource of 0 clears any background on the time field.
					int buddy = 0;
					date = WidgetViewBuilder.getDateLabel(context, settings,
							date);

					if (!prevDate.equals(date)) {
						prevDate = date;

						views.setViewVisibility(rowIds.get(i + addToCounter),
								View.VISIBLE);
						views.setViewVisibility(timeIds.get(i + addToCounter),
								View.GONE);
						views.setTextViewText(titleIds.get(i + addToCounter),
								date);
						views.setTextViewTextSize(
								titleIds.get(i + addToCounter),
								TypedValue.COMPLEX_UNIT_SP,
								prefs.getWidgetFontSizeAgendaDates());
						views.setTextColor(titleIds.get(i + addToCounter),
								Color.LTGRAY);
						addToCounter++;
						views.setViewVisibility(rowIds.get(i + addToCounter),
								View.VISIBLE);
						views.setTextViewText(titleIds.get(i + addToCounter),
								title);
						views.setTextViewTextSize(
								timeIds.get(i + addToCounter),
								TypedValue.COMPLEX_UNIT_SP,
								prefs.getWidgetFontSizeAgendaDates());
						views.setTextViewText(timeIds.get(i + addToCounter),
								time);
						views.setInt(timeIds.get(i + addToCounter),
								"setBackgroundResource", buddy);
						views.setTextColor(timeIds.get(i + addToCounter),
								Color.WHITE);

					} else {
						views.setViewVisibility(rowIds.get(i + addToCounter),
								View.VISIBLE);
						views.setTextViewText(titleIds.get(i + addToCounter),
								title);
						views.setTextViewText(timeIds.get(i + addToCounter),
								time);
						views.setTextViewTextSize(
								titleIds.get(i + addToCounter),
								TypedValue.COMPLEX_UNIT_SP,
								prefs.getWidgetFontSizeAgendaAppointments());
						views.setTextViewTextSize(
								timeIds.get(i + addToCounter),
								TypedValue.COMPLEX_UNIT_SP,
								prefs.getWidgetFontSizeAgendaAppointments());
						views.setInt(timeIds.get(i + addToCounter),
								"setBackgroundResource", buddy);
						views.setTextColor(timeIds.get(i + addToCounter),
								Color.WHITE);
					}
					// Every row opens the calendar with the same extras, so one request code
					// serves all rows.
					Intent intent = new Intent(context, _Calendar.class);
					Bundle b = new Bundle();
					b.putString("TasksShown", "Today");
					b.putString("fromWidget", "true");

					intent.putExtras(b);
					PendingIntent pendingIntent = PendingIntent.getActivity(
							context, 0, intent,
							PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
					views.setOnClickPendingIntent(
							rowIds.get(i + addToCounter), pendingIntent);
				}
			} else {
				break;
			}

		}

		// Tapping the widget body opens the to-do list in SIMPLE mode and the calendar otherwise.
		Intent intent1 = new Intent(context, _Calendar.class);
		Bundle b1 = new Bundle();
		if (prefs.getMode().equals("SIMPLE")) {
			intent1 = new Intent(context, ToDoList.class);
		}
		b1.putString("TasksShown", "Today");
		b1.putString("fromWidget", "true");

		intent1.putExtras(b1);
		PendingIntent pendingIntent1 = PendingIntent.getActivity(context, 0,
				intent1, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
		views.setOnClickPendingIntent(R.id.llInner, pendingIntent1);
	}

	/**
	 * Draws the day view off screen and shows it as a bitmap. The renderer is sized from the full
	 * screen metrics, laid out and set to today. AgendaBuilder2 then fills the day view, and the
	 * result is captured as a square 268 dp on each side.
	 */
	public void buildDailyView() {
		float density = getDensity(context);
		int widgetSize = ViewUtils.dpToPx(density, 268);

		int w = context.getApplicationContext().getResources()
				.getDisplayMetrics().widthPixels;
		int h = context.getApplicationContext().getResources()
				.getDisplayMetrics().heightPixels;

		CalendarRenderer wRenderer = new CalendarRenderer(null, context,
				settings, prefs, database, calendarProvider);
		wRenderer.setBaseHeight(w);
		wRenderer.setGridHeight(h);
		wRenderer.setDensity(density);
		wRenderer.setWeekMode(this.prefs.isUseCalendarProvider());
		wRenderer.setShowDetails(useTimeFormat);
		wRenderer.setHighlighted(this.prefs.isStartWeekMonday());
		wRenderer.setStartTime(this.prefs.getDailyHoursStart(),
				this.prefs.getDailyHoursEnd());

		wRenderer.layoutRows(false, false);

		Calendar c = Calendar.getInstance();
		wRenderer.setSelectedDate(c.get(Calendar.YEAR),
				c.get(Calendar.DAY_OF_YEAR), c.get(Calendar.MONTH));

		DayView dayView = new DayView(wRenderer);
		dayView.setDate(c);
		dayView.getView().setVisibility(View.VISIBLE);

		new AgendaBuilder2(dayView, wRenderer, density).loadAll(null);

		Bitmap bmp = viewToBitmap(dayView.getView(), widgetSize, widgetSize);
		views.setImageViewBitmap(R.id.imgHolder, bmp);

		Intent intent1 = new Intent(context, _Calendar.class);
		Bundle b1 = new Bundle();
		b1.putString("fromWidget", "true");
		b1.putString("TasksShown", "Today");

		intent1.putExtras(b1);
		PendingIntent pendingIntent1 = PendingIntent.getActivity(context, 0,
				intent1, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
		views.setOnClickPendingIntent(R.id.imgHolder, pendingIntent1);
	}

	/**
	 * Fills min(rows, items) list rows. The type decides the time column: Now entries show the
	 * localized Now text, the others their time. Tasks hide the time and show a priority bar
	 * coloured red, yellow or green for priorities 3, 2 or 1; other values set no colour. Task
	 * rows open the to-do list and other rows the calendar. Extra font sizes apply only on
	 * tablets.
	 */
	public void updateList(WidgetSize widgetSize) {
		initRowIds(widgetSize);
		hideRows();

		int iCount = this.rowIds.size();

		if (items.size() < iCount) {
			iCount = items.size();
		}

		for (int i = 0; i < iCount; i++) {
			WidgetListItem item = items.get(i);
			String title = item.title;
			String time = item.time;
			String type = item.type;
			views.setViewVisibility(rowIds.get(i), View.VISIBLE);
			views.setTextViewText(titleIds.get(i), title);
			if (DeviceUtils.isTablet()) {
				views.setTextViewTextSize(titleIds.get(i),TypedValue.COMPLEX_UNIT_SP, prefs.getWidgetFontSizeList());
				views.setTextViewTextSize(timeIds.get(i),TypedValue.COMPLEX_UNIT_SP, prefs.getWidgetFontSizeList());
				views.setTextViewTextSize(priorityIds.get(i),TypedValue.COMPLEX_UNIT_SP, prefs.getWidgetFontSizeList());
			}

			views.setInt(timeIds.get(i), "setBackgroundResource", 0);
			views.setTextColor(timeIds.get(i), Color.WHITE);

			Class<?> cCall = _Calendar.class;
			if (type.equals("AssignedTime_Now")) {
				views.setTextViewText(timeIds.get(i),
						context.getString(R.string.Now));
				views.setViewVisibility(priorityIds.get(i), View.GONE);
				views.setTextColor(titleIds.get(i), Color.LTGRAY);
			} else if (type.equals("AssignedTime_Future")) {
				views.setViewVisibility(priorityIds.get(i), View.GONE);
				views.setTextViewText(timeIds.get(i), time);
				views.setTextColor(titleIds.get(i), Color.LTGRAY);

			} else if (type.equals("Appointment_Now")) {
				views.setViewVisibility(priorityIds.get(i), View.GONE);
				views.setTextColor(timeIds.get(i), Color.WHITE);
				views.setTextViewText(timeIds.get(i),
						context.getString(R.string.Now));
			} else if (type.equals("Appointment_Future") || type.equals("Appointment_Past")) {
				views.setViewVisibility(priorityIds.get(i), View.GONE);
				views.setTextColor(timeIds.get(i), Color.WHITE);
				views.setTextViewText(timeIds.get(i), time);
			} else if (type.equals("Task")) {
				// for tasks the time field holds the priority
				views.setViewVisibility(timeIds.get(i), View.GONE);
				views.setViewVisibility(priorityIds.get(i), View.VISIBLE);
				if (time.equals("3")) {
					views.setInt(priorityIds.get(i),
							"setBackgroundResource", R.color.red);
				} else if (time.equals("2")) {
					views.setInt(priorityIds.get(i),
							"setBackgroundResource", R.color.Yellow);
				} else if (time.equals("1")) {
					views.setInt(priorityIds.get(i),
							"setBackgroundResource", R.color.green);
				}
				cCall = ToDoList.class;
			}

			Intent intent = new Intent(context, cCall);
			Bundle b = new Bundle();
			b.putString("TasksShown", "Today");
			b.putString("fromWidget", "true");
			intent.putExtras(b);
			PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
					intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
			views.setOnClickPendingIntent(rowIds.get(i), pendingIntent);

			// The body click target is rebound on each pass with the same intent; when there are
			// no items, the block below binds it to the to-do list instead.
			Intent intent1;
			if (prefs.getMode().equals("SIMPLE")) {
				intent1 = new Intent(context, ToDoList.class);
			} else {
				intent1 = new Intent(context, TimeManagerActivity1.class);
			}
			PendingIntent pendingIntent1 = PendingIntent.getActivity(context,
					0, intent1, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
			views.setOnClickPendingIntent(R.id.llInner, pendingIntent1);
		}

		if (items.size() == 0) {
			Intent intent = new Intent(context, ToDoList.class);
			PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
					intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
			views.setOnClickPendingIntent(R.id.llInner, pendingIntent);
		}
	}

	/**
	 * Clears every cell overlay first, because addView appends and titles from an earlier render
	 * would stay. MonthGrid then places the event titles and reports each as (title, cell index)
	 * through the callback into addTitleView.
	 */
	public void updateMonthly(WidgetSize widgetSize, int[][] dateCal) {
		CalendarRenderer renderer = new CalendarRenderer(null, context,
				settings, prefs, database, calendarProvider);

		List<Integer> overlayIds = getOverlayIds();

		for (Integer h : overlayIds) {
			views.removeAllViews(h);
		}

		MonthGrid monthGrid = new MonthGrid(renderer, views, overlayIds,
				dateCal, null);
		monthGrid.setWidgetHost(new WidgetCallback() {

			@Override
			public void onResult(Object... p) {
				String titleString = (String) p[0];
				int dayIndex = (Integer) p[1];
				addTitleView(titleString, dayIndex, overlayIds);

			}

		});
		monthGrid.show();
	}

	/**
	 * Columns are emptied before loading because addView appends; updateWeekView must already have
	 * built the day keys that findDayViewId searches.
	 */
	public void updateWeekly() {
		removeAllDayViews();
		loadWeekData();
	}

	/**
	 * Adds one title row into the overlay of cell findDay; an index of -1 means no cell and is
	 * ignored. Failures are caught and printed, so one bad title does not stop the others.
	 */
	public void addTitleView(String findTitle, int findDay,
			List<Integer> overlayIds) {
		if (findDay == -1) {
			return;
		}
		int h = overlayIds.get(findDay);
		try {

			RemoteViews mRemoteViews = new RemoteViews(context
					.getPackageName(), R.layout.app_widget_month_textview);

			mRemoteViews.setTextViewText(R.id.txtTitle, findTitle);

			mRemoteViews.setTextViewTextSize( R.id.txtTitle, TypedValue.COMPLEX_UNIT_SP,prefs.getWidgetFontSizeMonthAppointments());

			views.addView(h, mRemoteViews);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Overlay containers for the 42 month cells, in the same order as the cell and text id lists.
	 */
	private List<Integer> getOverlayIds() {
		List<Integer> ids = new ArrayList<Integer>();
		ids.add(R.id.xSu1);
		ids.add(R.id.xMo1);
		ids.add(R.id.xTu1);
		ids.add(R.id.xWe1);
		ids.add(R.id.xTh1);
		ids.add(R.id.xFr1);
		ids.add(R.id.xSa1);
		ids.add(R.id.xSu2);
		ids.add(R.id.xMo2);
		ids.add(R.id.xTu2);
		ids.add(R.id.xWe2);
		ids.add(R.id.xTh2);
		ids.add(R.id.xFr2);
		ids.add(R.id.xSa2);
		ids.add(R.id.xSu3);
		ids.add(R.id.xMo3);
		ids.add(R.id.xTu3);
		ids.add(R.id.xWe3);
		ids.add(R.id.xTh3);
		ids.add(R.id.xFr3);
		ids.add(R.id.xSa3);
		ids.add(R.id.xSu4);
		ids.add(R.id.xMo4);
		ids.add(R.id.xTu4);
		ids.add(R.id.xWe4);
		ids.add(R.id.xTh4);
		ids.add(R.id.xFr4);
		ids.add(R.id.xSa4);
		ids.add(R.id.xSu5);
		ids.add(R.id.xMo5);
		ids.add(R.id.xTu5);
		ids.add(R.id.xWe5);
		ids.add(R.id.xTh5);
		ids.add(R.id.xFr5);
		ids.add(R.id.xSa5);
		ids.add(R.id.xSu6);
		ids.add(R.id.xMo6);
		ids.add(R.id.xTu6);
		ids.add(R.id.xWe6);
		ids.add(R.id.xTh6);
		ids.add(R.id.xFr6);
		ids.add(R.id.xSa6);
		return ids;
	}

	/**
	 * Labels the seven weekly columns from the week start. For each day it records the (year, day
	 * of year) key, day number, weekday name cut to two characters, today highlight and click. The
	 * month label shows the one-based month number of the week's first day, so a week spanning two
	 * months shows the earlier month.
	 */
	public void updateWeekView(boolean updateTitle) {
		// set first Date of Week
		Calendar c = getWeekStart(this.weekStartsMonday);

		List<Integer> weekDays = getWeekdayTextIds();
		List<Integer> dayOfMonth = getDayTextViewIds();
		List<Integer> dayContainerIds = getDayContainerIds();
		years = new ArrayList<Integer>();
		dayOfYears = new ArrayList<Integer>();

		int month = c.get(Calendar.MONTH);
		int year = c.get(Calendar.YEAR);

		for (int i = 0; i < 7; i++) {

			int count = c.get(Calendar.DATE);

			int cYear = c.get(Calendar.YEAR);
			int cDay = c.get(Calendar.DAY_OF_YEAR);
			addDayKey(cYear, cDay);
			views.setTextViewText(dayOfMonth.get(i), Integer.toString(count));
			views.setTextColor(dayOfMonth.get(i), Color.WHITE);

			String dayName = settings.getWeekdayName(c, updateTitle);

			if (dayName.length() >= 2) {
				dayName = dayName.substring(0, 2);
			} else if (dayName.length() == 1) {
				dayName = dayName.substring(0, 1);
			}

			views.setTextViewText(weekDays.get(i), dayName);
			views.setTextColor(weekDays.get(i), Color.LTGRAY);

			if (isToday(cYear, cDay)) {
				views.setInt(dayContainerIds.get(i), "setBackgroundResource",
						R.drawable.bg_shape_widget_dayhighlighter);
			} else {
				views.setInt(dayContainerIds.get(i), "setBackgroundResource",
						0);
			}

			String curDate = DateTimeUtils.formatCalendarPattern(c,
					"yyyy-MM-dd HH:mm:ss");
			bindWeekClick(dayContainerIds.get(i), curDate);

			c.add(Calendar.DATE, 1);

		}

		String month2 = Integer.toString(month + 1);
		views.setTextViewText(R.id.txtMonth, month2);
		views.setTextViewText(R.id.txtYear, Integer.toString(year));
	}

	/**
	 * Appends tasks as list items of type Task; the priority string goes into time, which
	 * updateList reads to colour the priority bar.
	 */
	public void loadTasks() {
		List<TaskItem> tasks1 = getTasks();
		for (TaskItem taskItem : tasks1) {
			WidgetListItem item = new WidgetListItem();
			item.title = taskItem.title;
			item.time = taskItem.priority;
			item.rowId = taskItem.id;
			item.status = taskItem.status;
			item.type = "Task";
			items.add(item);
		}
	}

	/**
	 * Empties the seven weekly columns so a reload does not stack appointments on top of earlier
	 * ones.
	 */
	private void removeAllDayViews() {
		List<Integer> ids = getAgendaDayIds();
		for (Integer h : ids) {
			views.removeAllViews(h);
		}
	}

	/**
	 * Returns the year followed by a space and the full month name from getMonthName, for the
	 * month grid title.
	 */
	private String formatMonthTitle(Calendar calendar) {
		String sMonth = "";
		String sYear = "";

		int mMonth = calendar.get(Calendar.MONTH);
		int dYear = calendar.get(Calendar.YEAR);

		sMonth = settings.getMonthName(mMonth, true);
		sYear = Integer.toString(dYear);
		sYear = sYear + " " + sMonth;
		return sYear;
	}

	/**
	 * Replaces the view with the plus-only text. List and agenda show it in the first row and
	 * route body taps to the Freemium screen. Monthly hides the grid and the weekday header.
	 * Weekly puts the text in the first weekday label and hides the other columns and the month
	 * label. Daily gets no change here.
	 */
	public void showPlusMessage(ViewType viewType, WidgetSize widgetSize) {
		Intent intent = new Intent(context, Freemium.class);
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
				intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
		String plusStr = plusOnlyText;
		if (viewType == ViewType.List || viewType == ViewType.Agenda) {
			initRowIds(widgetSize);
			hideRows();
			titleIds.add(Integer.valueOf(R.id.title1));
			views.setTextViewText(R.id.title1, plusStr);
			views.setViewVisibility(timeIds.get(0), View.GONE);
			views.setViewVisibility(rowIds.get(0), View.VISIBLE);
			views.setOnClickPendingIntent(R.id.llInner, pendingIntent);
		} else if (viewType == ViewType.Monthly) {
			views.setTextViewText(R.id.txtMonth, plusStr);
			views.setViewVisibility(R.id.llMonthlyWrapper, View.GONE);
			views.setViewVisibility(R.id.llWeekdays, View.GONE);
		} else if (viewType == ViewType.Weekly) {
			views.setTextViewText(R.id.txtWD1, plusStr);
			views.setViewVisibility(R.id.txtDay1, View.GONE);
			views.setViewVisibility(R.id.llDay2, View.GONE);
			views.setViewVisibility(R.id.llDay3, View.GONE);
			views.setViewVisibility(R.id.llDay4, View.GONE);
			views.setViewVisibility(R.id.llDay5, View.GONE);
			views.setViewVisibility(R.id.llDay6, View.GONE);
			views.setViewVisibility(R.id.llDay7, View.GONE);
			views.setViewVisibility(R.id.llMonth, View.GONE);
		}
	}

	/**
	 * Hides every current row and makes the time fields visible again. It does nothing before
	 * initRowIds has run, which is the case for the first call in updateWidget.
	 */
	public void hideRows() {
		if (this.rowIds != null) {
			for (int i = 0; i < this.rowIds.size(); i++) {
				views.setViewVisibility(rowIds.get(i), View.INVISIBLE);
				views.setViewVisibility(timeIds.get(i), View.VISIBLE);
			}
		}
	}

	/**
	 * Dispatches on the view type. A type is rendered only when shouldMonetize returns false for
	 * its feature flag; otherwise the plus message is shown. Weekly labels its columns before
	 * loading, so the day keys exist. The background is applied last for every type.
	 */
	public void updateWidget(ViewType viewType, WidgetSize widgetSize, int cMonth,
			int cYear) {
		hideRows();
		if (viewType == ViewType.List) {
			if (!settings.shouldMonetize(FeatureFlag.WIDGET_LIST)) {
				loadListItems();
				updateList(widgetSize);
			} else {
				showPlusMessage(viewType, widgetSize);
			}
		} else if (viewType == ViewType.Agenda) {
			if (!settings.shouldMonetize(FeatureFlag.WIDGET_AGENDA)) {
				loadAgendaItems();
				updateAgenda(widgetSize);
			} else {
				showPlusMessage(viewType, widgetSize);
			}
		} else if (viewType == ViewType.Monthly) {
			if (!settings.shouldMonetize(FeatureFlag.WIDGET_MONTHLY)) {
				int[][] dateCal = fillMonthly(cMonth, cYear, widgetSize);
				updateMonthly(widgetSize, dateCal);
			} else {
				showPlusMessage(viewType, widgetSize);
			}
		} else if (viewType == ViewType.Weekly) {
			if (!settings.shouldMonetize(FeatureFlag.WIDGET_WEEKLY)) {
				boolean shortWDName = false;
				updateWeekView(shortWDName);
				updateWeekly();
			} else {
				showPlusMessage(viewType, widgetSize);
			}
		} else if (viewType == ViewType.Daily) {
			if (!settings.shouldMonetize(FeatureFlag.WIDGET_DAILY)) {
				buildDailyView();
			} else {
				showPlusMessage(viewType, widgetSize);
			}
		}
		WidgetProvider.applyBackground(context, views, viewType);
	}

	/**
	 * Fills the 42-cell month grid for zero-based cMonth and cYear and returns {year, day of year}
	 * per cell. The calendar is moved to the day before the first cell, then advanced one day per
	 * cell. With a Sunday start it steps back DAY_OF_WEEK days: for a month starting on Wednesday
	 * (4), the first cell is the Sunday three days earlier. With a Monday start it steps back
	 * DAY_OF_WEEK-1, or 7 when day 1 is a Sunday, so the grid opens on the Monday on or before day
	 * 1.
	 */
	private int[][] fillMonthly(int cMonth, int cYear, WidgetSize widgetSize) {
		int[][] dateCal = new int[42][2];

		// set first WeekDay of month
		Calendar c = Calendar.getInstance();
		c.set(Calendar.YEAR, cYear);
		c.set(Calendar.MONTH, cMonth);
		c.set(Calendar.DATE, 1);

		views.setTextViewText(R.id.txtMonth, formatMonthTitle(c));
		setWeekdayHeaders();

		bindDayClick(R.id.llMonthlyWrapper,
				DateTimeUtils.formatCalendar(c, "yyyy-MM-dd HH:mm:ss"));

		setNavClicks(widgetSize);

		// step back to the day before the first cell of the grid
		int dayOfWeek = c.get(Calendar.DAY_OF_WEEK);
		int diff = 0;
		if (this.weekStartsMonday) {
			if (dayOfWeek == Calendar.SUNDAY) {
				diff = -7;
			} else {
				diff = -1 * (dayOfWeek - 1);
			}
		} else {
			diff = dayOfWeek * -1;
		}

		c.add(Calendar.DAY_OF_MONTH, diff);

		List<Integer> ids = getDayTextIds();
		List<Integer> cellIds = getCellWrapperIds();

		dateStrings = new ArrayList<String>();

		int iSize = ids.size();
		for (int i = 0; i < iSize; i++) {
			c.add(Calendar.DATE, 1);
			int count = c.get(Calendar.DATE);
			int cMonth1 = c.get(Calendar.MONTH);
			int cYear1 = c.get(Calendar.YEAR);
			int dayOfWeekNumber = c.get(Calendar.DAY_OF_WEEK);
			int cDay = c.get(Calendar.DAY_OF_YEAR);

			String curDate = DateTimeUtils.formatCalendarPattern(c,
					"yyyy-MM-dd HH:mm:ss");
			dateStrings.add(curDate);

			boolean isOtherMonth = false;
			// Cells outside the displayed month get white numbers from getDayStyle and never the
			// Sunday accent.
			if (cMonth1 != cMonth) {
				isOtherMonth = true;
			}
			int v = ids.get(i);
			String sDate = formatDayNumber(count, widgetSize);
			views.setTextViewText(v, sDate);
			views.setTextViewTextSize( v, TypedValue.COMPLEX_UNIT_SP,prefs.getWidgetFontSizeMonthDates());

			int[] resArr = getDayStyle(i, isOtherMonth, dayOfWeekNumber, cYear1, cDay);

			try {
				views.setInt(cellIds.get(i), "setBackgroundResource", resArr[0]);
			} catch (Exception e) {
				e.printStackTrace();
			}
			views.setTextColor(v, resArr[1]);
			bindDayClick(cellIds.get(i), DateTimeUtils.formatCalendarPattern(
					c, "yyyy-MM-dd HH:mm:ss"));

			dateCal[i][0] = cYear1;
			dateCal[i][1] = cDay;
		}

		return dateCal;
	}

	/**
	 * With a Monday start the labels shift one place, so the first column reads Mo and the last Su
	 * while the view ids keep their Sunday-first names. The month title is one sp larger than the
	 * weekday labels.
	 */
	private void setWeekdayHeaders() {
		if (this.weekStartsMonday) {
			views.setTextViewText(R.id.txtSun,
					context.getString(R.string.Mo));
			views.setTextViewText(R.id.txtMon,
					context.getString(R.string.Tu));
			views.setTextViewText(R.id.txtTu,
					context.getString(R.string.We));
			views.setTextViewText(R.id.txtWed,
					context.getString(R.string.Th));
			views.setTextViewText(R.id.txtTh,
					context.getString(R.string.Fr));
			views.setTextViewText(R.id.txtFri,
					context.getString(R.string.Sa));
			views.setTextViewText(R.id.txtSat,
					context.getString(R.string.Su));

		} else {
			views.setTextViewText(R.id.txtSun,
					context.getString(R.string.Su));
			views.setTextViewText(R.id.txtMon,
					context.getString(R.string.Mo));
			views.setTextViewText(R.id.txtTu,
					context.getString(R.string.Tu));
			views.setTextViewText(R.id.txtWed,
					context.getString(R.string.We));
			views.setTextViewText(R.id.txtTh,
					context.getString(R.string.Th));
			views.setTextViewText(R.id.txtFri,
					context.getString(R.string.Fr));
			views.setTextViewText(R.id.txtSat,
					context.getString(R.string.Sa));
		}

		float mfs = prefs.getWidgetFontSizeMonthHeader();
		views.setTextViewTextSize( R.id.txtMonth, TypedValue.COMPLEX_UNIT_SP,mfs+1f);
		views.setTextViewTextSize( R.id.txtSun, TypedValue.COMPLEX_UNIT_SP,mfs);
		views.setTextViewTextSize( R.id.txtMon, TypedValue.COMPLEX_UNIT_SP,mfs);
		views.setTextViewTextSize( R.id.txtTu, TypedValue.COMPLEX_UNIT_SP,mfs);
		views.setTextViewTextSize( R.id.txtWed, TypedValue.COMPLEX_UNIT_SP,mfs);
		views.setTextViewTextSize( R.id.txtTh, TypedValue.COMPLEX_UNIT_SP,mfs);
		views.setTextViewTextSize( R.id.txtFri, TypedValue.COMPLEX_UNIT_SP,mfs);
		views.setTextViewTextSize( R.id.txtSat, TypedValue.COMPLEX_UNIT_SP,mfs);
	}

	/**
	 * Binds the left and right arrows to broadcasts for the previous and next month.
	 */
	private void setNavClicks(WidgetSize widgetSize) {
		views.setOnClickPendingIntent(R.id.btnLeft,
				getMonthBackIntent(widgetSize));
		views.setOnClickPendingIntent(R.id.btnRight,
				getMonthForwardIntent(widgetSize));
	}

	/**
	 * Reads assigned slots from the database. A five-character start is a time of day converted
	 * from UTC with convertUtcTimeOfDay; conversion errors are printed and leave empty strings.
	 * Longer values are full dates converted to HH:mm. The title comes from the goal or category
	 * row for those types and from getSpareTimeTitle for mysparetime; other types keep a null
	 * title. A null cursor gives an empty list.
	 */
	public List<AssignedTime> getAssignedTimes() {
		DateTimeUtils.logMessage("getAssignedTimeArray");
		List<AssignedTime> times = new ArrayList<AssignedTime>();
		Cursor c = database.fetchAssignedTimeByDate("all",
				DateTimeUtils.getAssignedTimesFrom(),
				DateTimeUtils.getAssignedTimesTo());
		if (c == null) {
			return times;
		}
		while (!c.isAfterLast()) {
			String starttime = c.getString(c.getColumnIndexOrThrow("starttime"));
			String endtime = c.getString(c.getColumnIndexOrThrow("endtime"));
			String sEnd = "";
			String sStart;
			if (starttime.length() == 5) {
				// plain time of day
				sStart = "";
				try {
					sStart = DateTimeUtils.convertUtcTimeOfDay(starttime);
					sEnd = DateTimeUtils.convertUtcTimeOfDay(endtime);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				sStart = DateTimeUtils.convertUtcDateToPattern(starttime, "HH:mm");
				sEnd = DateTimeUtils.convertUtcDateToPattern(endtime, "HH:mm");
			}
			String type = c.getString(c.getColumnIndexOrThrow("type"));
			String goalId = c.getString(c.getColumnIndexOrThrow("goalID"));
			DateTimeUtils.logMessage("_____getAssignedTimeArray type " + type);
			DateTimeUtils.logMessage("getAssignedTimeArray goalId " + goalId);
			AssignedTime at = new AssignedTime();
			at.startTime = sStart;
			at.endTime = sEnd;
			// dateString keeps the raw stored start value, which loadAssignedTimes uses as the
			// item's dateGT.
			at.dateString = starttime;
			Cursor c1;
			if (type.equals("goal")) {
				c1 = database.getGoalById(goalId);
				if (c1 != null) {
					DateTimeUtils.logMessage("getAssignedTimeArray fetchGoalByRowId c.getCount() " + c1.getCount());
					if (c1.getCount() > 0) {
						at.title = c1.getString(c1.getColumnIndexOrThrow("title"));
					}
					c1.close();
				}
			} else if (type.equals("category")) {
				c1 = database.queryCategoryById(goalId);
				if (c1 != null) {
					DateTimeUtils.logMessage("getAssignedTimeArray fetchCategoryByRowId c.getCount() " + c1.getCount());
					if (c1.getCount() > 0) {
						at.title = c1.getString(c1.getColumnIndexOrThrow("title"));
					}
					c1.close();
				}
			} else if (type.equals("mysparetime")) {
				at.title = database.getSpareTimeTitle(goalId);
			}
			times.add(at);
			c.moveToNext();
		}
		c.close();
		return times;
	}

}
