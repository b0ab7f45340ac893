package com.selnevik.egoTimer.Cal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.CalendarContract;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.selnevik.egoTimer.EgoTimerDatabase;
import com.selnevik.egoTimer.ToDoListTest;
import com.selnevik.egoTimer.serviceRepeatingInstancesTest;
import com.selnevik.egoTimer.Edit.EditAppointmentTest;
import com.selnevik.egoTimer.Edit.EditGoal;
import com.selnevik.egoTimer.Edit.EditOccurrence;
import com.selnevik.egoTimerPlus.R;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.util.AppSettings;
import app.util.DateTimeUtils;

/** The calendar's views show the device calendar's events; entries are dragged and times picked in them. */
@RunWith(RobolectricTestRunner.class)
public class _CalendarTest {

	/** Puts the device calendar in place (permission granted) with visible calendars of these names; returns their ids. */
	public static long[] deviceCalendars(String... names) throws Exception {
		host.Device.install();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CALENDAR,
				Manifest.permission.WRITE_CALENDAR);
		long[] ids = new long[names.length];
		for (int i = 0; i < names.length; i++) {
			ContentValues cal = new ContentValues();
			cal.put(CalendarContract.Calendars.NAME, names[i]);
			cal.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, names[i]);
			cal.put(CalendarContract.Calendars.ACCOUNT_NAME, "me@example.org");
			cal.put(CalendarContract.Calendars.ACCOUNT_TYPE, "com.google");
			cal.put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, CalendarContract.Calendars.CAL_ACCESS_OWNER);
			cal.put(CalendarContract.Calendars.VISIBLE, 1);
			cal.put(CalendarContract.Calendars.IS_PRIMARY, i == 0 ? 1 : 0);
			ids[i] = ContentUris.parseId(resolver().insert(CalendarContract.Calendars.CONTENT_URI, cal));
		}
		return ids;
	}

	/** Adds a one-hour event (repeating by rrule when given) to the calendar; returns its id. */
	public static long event(long calendarId, String title, long start, String rrule) {
		ContentValues ev = new ContentValues();
		ev.put(CalendarContract.Events.CALENDAR_ID, calendarId);
		ev.put(CalendarContract.Events.TITLE, title);
		ev.put(CalendarContract.Events.DTSTART, start);
		ev.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
		if (rrule == null) {
			ev.put(CalendarContract.Events.DTEND, start + 3600000L);
		} else {
			ev.put(CalendarContract.Events.DURATION, "PT1H");
			ev.put(CalendarContract.Events.RRULE, rrule);
		}
		return ContentUris.parseId(resolver().insert(CalendarContract.Events.CONTENT_URI, ev));
	}

	/** Adds a calendar and a one-hour event starting in an hour to the device calendar; returns the event id. */
	public static long deviceEvent(String title, String rrule) throws Exception {
		return event(deviceCalendars("Home")[0], title, (System.currentTimeMillis() / 3600000L + 1) * 3600000L, rrule);
	}

	static ContentResolver resolver() {
		return RuntimeEnvironment.getApplication().getContentResolver();
	}

	/** Local time days from today at hour:minute. */
	public static long at(int days, int hour, int minute) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_YEAR, days);
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, minute);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
	}

	/** The calendar opened on a sheet, as the widgets open it; a device gives the shown window focus. */
	static Activity open(Class<? extends Activity> screen, Intent intent) {
		return Robolectric.buildActivity(screen, intent).setup().windowFocusChanged(true).get();
	}

	/** The TextView that shows the text, once the calendar has loaded it; null if none does. */
	static View view(Activity a, String text) throws InterruptedException {
		EditAppointmentTest.shows(a, text);
		return find(a.getWindow().getDecorView(), text);
	}

	public static View find(View v, String text) {
		if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = find(((ViewGroup) v).getChildAt(i), text);
			if (found != null) return found;
		}
		return null;
	}

	static int[] center(View v) {
		int[] p = new int[2];
		v.getLocationInWindow(p);
		return new int[] { p[0] + v.getWidth() / 2, p[1] + v.getHeight() / 2 };
	}

	static void touch(Activity a, int action, int[] at) {
		long now = SystemClock.uptimeMillis();
		a.dispatchTouchEvent(MotionEvent.obtain(now, now, action, at[0], at[1], 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void tap(Activity a, int[] at) {
		touch(a, MotionEvent.ACTION_DOWN, at);
		touch(a, MotionEvent.ACTION_UP, at);
	}

	@Test
	public void eachViewShowsTheDeviceCalendarsEvents() throws Exception {
		ArrayList<Throwable> crashes = new ArrayList<>(); // what would end the program on a device, on any thread
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> { crashes.add(e); e.printStackTrace(); });
		long home = deviceCalendars("Home")[0];
		long lunchId = event(home, "Lunch talk", at(0, 14, 0), null);
		event(home, "Choir", at(-7, 18, 0), "FREQ=WEEKLY;COUNT=2"); // today's is its second instance
		event(home, "Dentist", at(1, 9, 30), null);
		EgoTimerDatabase db = new EgoTimerDatabase(RuntimeEnvironment.getApplication()).open(); // a goal's block at 9:00, stored as the picker stores it
		db.insertAssignedTime(Long.toString(db.insertGoal("Write book", "", "goal", "", 1, 1, 0)),
				DateTimeUtils.formatMillisUtc(at(0, 9, 0), "yyyy-MM-dd HH:mm:ss"), DateTimeUtils.formatMillisUtc(at(0, 11, 0), "yyyy-MM-dd HH:mm:ss"), "goal");
		AppSettings prefs = new AppSettings(RuntimeEnvironment.getApplication());
		prefs.setShowCalendarViewAgenda(true);
		prefs.markCalendarScrollHintShown();
		for (String sheet : new String[] { "daily", "weekly", "monthly", "agenda", "weekly across" }) {
			if (sheet.equals("weekly across")) { // Settings' week layout "horizontal"
				prefs.setShowCalendarViewWeek(false);
				prefs.setShowCalendarViewWeekHoriz(true);
			}
			Activity cal = open(_Calendar.class, new Intent().putExtra("calendar_sheet", sheet.split(" ")[0]));
			View lunch = view(cal, "Lunch talk");
			// the top bar's icon-only buttons show their labelled image, not a bare shape
			assertTrue(((ImageView) cal.findViewById(R.id.btnToDoList)).getDrawable() instanceof BitmapDrawable);
			assertNotNull(sheet, lunch);
			assertNotNull(sheet, view(cal, "Choir"));
			if (sheet.equals("daily")) { // drawn inside the day grid, where it can be touched
				int[] grid = new int[2];
				cal.findViewById(R.id.llRoot).getLocationInWindow(grid);
				assertTrue(center(lunch)[1] > grid[1]);
			} else if (sheet.equals("agenda")) { // each entry under its own day's header
				Calendar tomorrow = Calendar.getInstance();
				tomorrow.add(Calendar.DAY_OF_YEAR, 1);
				View header = view(cal, new SimpleDateFormat("EEEE", Locale.ENGLISH).format(tomorrow.getTime()));
				assertNotNull(header);
				assertTrue(center(view(cal, "Choir"))[1] < center(header)[1]);
				assertTrue(center(header)[1] < center(view(cal, "Dentist"))[1]);
				assertTrue(center(view(cal, "Write book"))[1] < center(lunch)[1]); // a day's entries in order of start
				tap(cal, center(lunch)); // a touched row opens its entry
				assertEquals(Long.toString(lunchId), shadowOf(cal).getNextStartedActivity().getStringExtra("RowId"));
			}
			if (!sheet.equals("weekly") && !sheet.equals("monthly")) { // a touched later instance opens on its own day and time
				ArrayList<View> choirs = new ArrayList<>();
				cal.getWindow().getDecorView().findViewsWithText(choirs, "Choir", View.FIND_VIEWS_WITH_TEXT);
				View choir = choirs.get(choirs.size() - 1);
				choir.requestRectangleOnScreen(new Rect(0, 0, choir.getWidth(), choir.getHeight()), true); // scrolled to
				shadowOf(Looper.getMainLooper()).idle();
				int[] at = center(choir);
				long now = SystemClock.uptimeMillis(); // let go at once: a held entry is picked up to be moved
				cal.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at[0], at[1], 0));
				touch(cal, MotionEvent.ACTION_UP, at);
				Set<Thread> running = Thread.getAllStackTraces().keySet();
				Activity edit = Robolectric.buildActivity(EditOccurrence.class, shadowOf(cal).getNextStartedActivity()).setup().get();
				for (Thread t : Thread.getAllStackTraces().keySet()) if (!running.contains(t)) t.join(10000); // its loads end
				String s = shown(edit.getWindow().getDecorView());
				assertTrue(sheet + s + crashes, crashes.isEmpty()
						&& s.matches("(?s).*" + new SimpleDateFormat("yyyy/MMM/d ", Locale.ENGLISH).format(at(0, 0, 0)) + ".*/18:00/.*/Choir/.*"));
			}
		}
	}

	@Test
	public void theWeekOverNewYearShowsAnEntryEndingOnDecember31OnlyOnItsOwnDays() throws Exception {
		Calendar from = Calendar.getInstance();
		from.set(2025, Calendar.DECEMBER, 30, 10, 0, 0); // Tue 10:00 to Wed Dec 31 18:00, the week runs on to Jan 1
		ContentValues ev = new ContentValues();
		ev.put(CalendarContract.Events.CALENDAR_ID, deviceCalendars("Home")[0]);
		ev.put(CalendarContract.Events.TITLE, "Ski trip");
		ev.put(CalendarContract.Events.DTSTART, from.getTimeInMillis());
		ev.put(CalendarContract.Events.DTEND, from.getTimeInMillis() + 32 * 3600000L);
		ev.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
		resolver().insert(CalendarContract.Events.CONTENT_URI, ev);
		new AppSettings(RuntimeEnvironment.getApplication()).markCalendarScrollHintShown();
		Activity week = open(_Calendar.class, new Intent().putExtra("fromWidget", "true") // a week widget's day, tapped
				.putExtra("calendar_sheet", "weekly").putExtra("currDateString", "2025-12-31 12:00:00"));
		assertNotNull(view(week, "Ski trip"));
		for (int i = 0; i < 50; i++, Thread.sleep(20)) shadowOf(Looper.getMainLooper()).idle(); // the rest of the week's load arrives
		ArrayList<View> shown = new ArrayList<>();
		week.getWindow().getDecorView().findViewsWithText(shown, "Ski trip", View.FIND_VIEWS_WITH_TEXT);
		assertEquals(2, shown.size()); // Dec 30 and Dec 31, not Jan 1
	}

	@Test
	public void aLongPressedEntryIsDraggedToALaterTime() throws Exception {
		long id = event(deviceCalendars("Home")[0], "Lunch talk", at(0, 14, 0), null);
		new AppSettings(RuntimeEnvironment.getApplication()).markCalendarScrollHintShown();
		Activity cal = open(_Calendar.class, new Intent().putExtra("calendar_sheet", "daily"));
		int[] at = center(view(cal, "Lunch talk"));
		touch(cal, MotionEvent.ACTION_DOWN, at);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400)); // held: the entry is picked up
		for (int i = 0; i < 6; i++) {
			at[1] += 10;
			touch(cal, MotionEvent.ACTION_MOVE, at);
		}
		touch(cal, MotionEvent.ACTION_UP, at);
		Cursor c = resolver().query(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, id), null, null, null, null);
		c.moveToFirst();
		long start = c.getLong(c.getColumnIndex(CalendarContract.Events.DTSTART));
		long end = c.getLong(c.getColumnIndex(CalendarContract.Events.DTEND));
		c.close();
		assertTrue(start > at(0, 14, 0));
		assertEquals(3600000L, end - start);
	}

	@Test
	public void backClosesTheAddersSearchFieldInsteadOfLeavingTheCalendar() throws Exception {
		deviceCalendars("Home");
		new AppSettings(RuntimeEnvironment.getApplication()).markCalendarScrollHintShown();
		_Calendar cal = (_Calendar) open(_Calendar.class, new Intent().putExtra("calendar_sheet", "daily"));
		cal.adder.setSearchVisible(true); // the adder shows its search field; it is not open for a new entry
		while (shadowOf(cal).getNextStartedActivity() != null) ;
		cal.onBackPressed();
		assertFalse(cal.adder.searchVisible);
		assertEquals(null, shadowOf(cal).getNextStartedActivity()); // not sent to the home screen
	}

	@Test
	public void aDayAndTimePickedForAGoalBooksABlockThatTheDayShows() throws Exception {
		TimeZone zone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("Etc/GMT-13")); // far from UTC, where the picked day is easily missed
		try {
			host.Device.install();
			long goal = new EgoTimerDatabase(RuntimeEnvironment.getApplication()).open().insertGoal("Write book", "", "goal", "", 1, 1, 0);
			Activity picker = open(_Calendar_Picker.class, new Intent(RuntimeEnvironment.getApplication(), _Calendar_Picker.class)
					.putExtra("type", "goals").putExtra("rowId", Long.toString(goal)));
			String today = new SimpleDateFormat("EEEE", Locale.ENGLISH).format(Calendar.getInstance().getTime());
			View column = view(picker, today); // the day's column in the week; a tap on it slides in the day's view once that is built
			for (int i = 0; i < 500 && ((_Calendar_Picker) picker).calendarController.dayView == null; i++, Thread.sleep(20))
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			tap(picker, center(column));
			DayView day = null; // the day's view takes taps on its times once its background load is done
			for (int i = 0; i < 500 && (day == null || day.isLoaded()); i++, Thread.sleep(20)) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
				day = ((_Calendar_Picker) picker).calendarController.getDayView();
			}
			assertFalse(day == null || day.isLoaded());
			View grid = picker.findViewById(R.id.llRoot);
			tap(picker, center(grid)); // a time of that day
			Intent next;
			do {
				next = shadowOf(picker).getNextStartedActivity();
			} while (next != null && !new ComponentName(picker, _Calendar.class).equals(next.getComponent()));
			assertNotNull(next);
			assertTrue(EditAppointmentTest.shows(open(_Calendar.class, next), "Write book"));
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	/** A one-hour appointment of the app's own calendar, stored as the editor stores it (UTC), of the goal if given. */
	static long own(EgoTimerDatabase db, String goal, String title, long start) {
		String from = DateTimeUtils.formatMillisUtc(start, "yyyy-MM-dd HH:mm:ss"), to = DateTimeUtils.formatMillisUtc(start + 3600000L, "yyyy-MM-dd HH:mm:ss");
		return db.insertAppointment(title, "", "shared", "", goal, from, from.substring(11, 16), to.substring(11, 16), to, "", "", "x", "",
				"false", "false", "false", "false", "false", "false", "false", "", "", "", "", from, "1", "#FFFFFF", new ArrayList<String>(), true, "", "");
	}

	/** The texts the screen shows, in order, joined by "/". */
	static String shown(View v) {
		String s = v instanceof TextView && v.isShown() ? ((TextView) v).getText().toString().trim() + "/" : "";
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) s += shown(((ViewGroup) v).getChildAt(i));
		return s;
	}

	@Test
	public void theAgendaAndAGoalsAgendaOfOwnAppointmentsShowEachUnderItsDayInOrderOfStart() throws Exception {
		host.Device.install();
		AppSettings prefs = new AppSettings(RuntimeEnvironment.getApplication());
		prefs.setUseCalendarProvider(false); // the app's own calendar, as Settings chooses it
		prefs.setShowCalendarViewAgenda(true);
		prefs.setLinkAppointmentsToGoals(true);
		EgoTimerDatabase db = new EgoTimerDatabase(RuntimeEnvironment.getApplication()).open();
		String goal = Long.toString(db.insertGoal("Write book", "", "goal", "", 1, 1, 0));
		own(db, goal, "Review", at(7, 10, 0));
		own(db, goal, "Dentist", at(1, 9, 30));
		own(db, goal, "Lunch talk", at(0, 14, 0));
		long standup = own(db, "", "Standup", at(-1, 8, 0)); // daily at 8:00 from yesterday
		serviceRepeatingInstancesTest.daily(standup, "Standup", DateTimeUtils.formatMillisUtc(at(-1, 8, 0), "yyyy-MM-dd HH:mm:ss"),
				DateTimeUtils.formatMillisUtc(at(-1, 9, 0), "yyyy-MM-dd HH:mm:ss"), 5);
		Activity agenda = open(_Calendar.class, new Intent().putExtra("calendar_sheet", "agenda"));
		Activity edit = Robolectric.buildActivity(EditGoal.class, new Intent().putExtra("RowId", goal)).setup().get();
		ToDoListTest.tap(edit.findViewById(R.id.txtAppointments)); // "3 Appointments" opens the goal's agenda
		Activity goals = open(_Calendar.class, shadowOf(edit).getNextStartedActivity());
		String[] day = new String[8];
		for (int d : new int[] { 0, 1, 7 }) day[d] = new SimpleDateFormat("EEEE/d MMM/", Locale.ENGLISH).format(at(d, 0, 0));
		for (Activity cal : new Activity[] { agenda, goals }) {
			EditAppointmentTest.shows(cal, "Review");
			String standups = cal == agenda ? "Standup/.*" : ""; // the daily one is no appointment of the goal
			String s = shown(cal.getWindow().getDecorView());
			assertTrue(s, s.matches("(?s).*" + day[0] + ".*" + standups + "Lunch talk/.*" + day[1] + ".*" + standups + "Dentist/.*" + day[7] + ".*Review/.*"));
		}
	}
}
