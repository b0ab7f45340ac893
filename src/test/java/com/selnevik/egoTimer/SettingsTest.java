/*
 * Opens Settings through Robolectric, taps its section headers and controls, and checks the values
 * AppSettings stores. It also checks how later screens act on those values, among them Notes,
 * preMain, _Calendar, CreateAppointmentReceiver and the calendar and Drive pickers. Preferences
 * persist through the test's application, so a test changes a value in Settings and then builds
 * the next activity, which reads it. texts, shown and dayLoaded are shared helpers that
 * BirthdaysTest uses too. shown and dayLoaded poll the main looper because calendar panels appear
 * only after background loads finish.
 */
package com.selnevik.egoTimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.provider.CalendarContract;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.EditText;
import android.widget.TextView;

import com.selnevik.egoTimer.Cal.CalendarItem;
import com.selnevik.egoTimer.Cal.CalendarPanel;
import com.selnevik.egoTimer.Cal.DayView;
import com.selnevik.egoTimer.Cal._Calendar;
import com.selnevik.egoTimer.Cal._CalendarTest;
import com.selnevik.egoTimer.Cloud.CloudAccountTest;
import com.selnevik.egoTimer.Cloud.CloudLogin;
import com.selnevik.egoTimer.Cloud.LoginChooser;
import com.selnevik.egoTimer.Edit.EditAppointmentTest;
import com.selnevik.egoTimer.SideActivities.Birthdays;
import com.selnevik.egoTimer.SideActivities.CreateAppointmentReceiver;
import com.selnevik.egoTimer.SideActivities.Diary;
import com.selnevik.egoTimer.SideActivities.SelectGoogleCalendars;
import com.selnevik.egoTimer.SideActivities.SelectGoogleCalendars_ForEditApp_Internal;
import com.selnevik.egoTimer.SideActivities.SelectGoogleDrive;
import com.selnevik.egoTimer.UI.DialogInfoUserData;
import com.selnevik.egoTimer.Widgets.Provider.WidgetProvider_List;

import com.selnevik.egoTimerPlus.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import app.util.AppSettings;

/** Theme, start screen, calendar view, week start and default calendar chosen in Settings are used by the next screens. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	@Test
	public void themeIsStoredAndUsedByTheNextScreen() {
		Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
		ToDoListTest.tapOn(settings.findViewById(R.id.llGeneral));
		ToDoListTest.tapOn(settings.findViewById(R.id.txtTheme3));
		// Tapping the third theme entry stores 3 as the int theme.
		assertEquals(3, new AppSettings(settings).getIntTheme());

		// Settings.theme is static, so it is set to 1 first. The 3 read afterwards can then only
		// come from Notes loading the stored theme while it is created.
		Settings.theme = 1;
		Robolectric.buildActivity(Notes.class).setup();
		assertEquals(3, Settings.theme);
	}

	/** A tap on a section's header opens that section (closing the one open), and the section holds the controls its code binds. */
	@Test
	public void eachSectionHeaderOpensTheSectionThatHoldsItsControls() {
		shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication())).createWidget(WidgetProvider_List.class,
				R.layout.appwidget_list); // the widgets section shows only with a widget on the home screen
		Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
		// Each row lists a section's header, the holder that opens under it, and a control that
		// must lie inside that holder.
		int[][] sections = { { R.id.llCalendar, R.id.llHolder_calendar, R.id.btnCalendarStartWith },
				{ R.id.llSync, R.id.llHolder_sync, R.id.chkAutoSyncCloud },
				{ R.id.llPlanning, R.id.llHolder_planning, R.id.chkShowStartMyDay },
				{ R.id.llInput, R.id.llHolder_input, R.id.btnFontSizeTask },
				{ R.id.llReminders, R.id.llHolder_reminders, R.id.chkShowReminders },
				{ R.id.llWidgets, R.id.llHolder_widgets, R.id.btnListWidgetFontSize },
				{ R.id.llGeneral, R.id.llHolder_general, R.id.txtTheme3 } };
		// open keeps the previous section's holder so each later tap can check that section
		// closed.
		View open = null;
		for (int[] s : sections) {
			ToDoListTest.tapOn(settings.findViewById(s[0]));
			View holder = settings.findViewById(s[1]);
			View control = settings.findViewById(s[2]);
			// Walks up the parent chain from the control; p ends equal to holder only if the
			// control sits inside that section, otherwise it runs out at null.
			ViewParent p = control.getParent();
			while (p != null && p != holder) p = p.getParent();
			// The control's resource entry name is the failure message, so a failing row names
			// itself.
			assertTrue(settings.getResources().getResourceEntryName(s[2]), p == holder && control.isShown());
			// On the first row there is no earlier section, so only later rows check that the
			// previous holder is hidden.
			assertTrue(open == null || !open.isShown());
			open = holder;
		}
	}

	@Test
	public void startScreenIsStoredAndOpenedAtTheNextStart() throws Exception {
		Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
		// Ticking this checkbox stores the tasks label as the screen to start with.
		settings.findViewById(R.id.chkStartAppWithTasks).performClick();
		AppSettings prefs = new AppSettings(settings);
		assertEquals(AppSettings.tasksLabel, prefs.getStartAppWith());

		// The consent flag is stored before preMain is built, so preMain's start sees it already
		// set.
		prefs.setWasAcceptedDialogInfoUserData(true);
		while (shadowOf(settings).getNextStartedActivity() != null) ;
		// The empty loop above drains the intents Settings had already recorded, so the first
		// intent found below is the one preMain starts.
		Activity start = Robolectric.buildActivity(preMain.class).setup().get();
		Intent next = null;
		// Polls for up to 100 rounds of 50 ms, about 5 s, idling the main looper each round until
		// preMain has started a screen. next stays null if none starts.
		for (int i = 0; i < 100 && next == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			next = shadowOf(start).getNextStartedActivity();
			Thread.sleep(50);
		}
		assertEquals(ToDoList.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void fontSizeDialogShowsTheSizesAndStoresTheOneTapped() {
		Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
		// The input section is opened first so its font-size button is shown before it is tapped.
		ToDoListTest.tapOn(settings.findViewById(R.id.llInput));
		ToDoListTest.tapOn(settings.findViewById(R.id.btnFontSizeTask));
		android.app.Dialog dialog = ShadowDialog.getLatestDialog();
		// The dialog's header names the item type whose size is being chosen, here Task.
		assertEquals(settings.getString(R.string.Task), ((TextView) dialog.findViewById(R.id.txtWhat)).getText().toString());
		// In row ll17 the first child reads 20; tapping it stores 20 for the Task type and must
		// close the dialog.
		ViewGroup row = dialog.findViewById(R.id.ll17);
		assertEquals("20", ((TextView) row.getChildAt(0)).getText().toString());
		ToDoListTest.tapOn(row.getChildAt(0));
		assertEquals(20, new AppSettings(settings).getFontSize(Settings.ItemType.Task));
		assertFalse(dialog.isShowing());
	}

	/** Settings opens as itself without a login; cloud sync ticked there leads through the login; once it succeeds, Settings shows the account. */
	@Test
	public void aLoginStartedFromSettingsShowsTheAccount() throws Exception {
		host.Device.install();
		String mail = CloudAccountTest.email("s");
		CloudAccountTest.signUp(RuntimeEnvironment.getApplication(), mail, "secret1");
		CloudAccountTest.freshDatabase(RuntimeEnvironment.getApplication()); // this device is not logged in
		// The controller is kept so the test can pause and resume Settings around the login
		// screens, as Android does while other screens cover it.
		ActivityController<Settings> c = Robolectric.buildActivity(Settings.class).setup();
		Settings settings = c.get();
		assertNull(shadowOf(settings).getNextStartedActivity()); // opening shows Settings, not the consent screen
		// Ticking cloud sync while logged out first starts DialogInfoUserData.
		settings.findViewById(R.id.chkAutoSyncCloud).performClick();
		Intent userData = shadowOf(settings).getNextStartedActivity();
		assertEquals(DialogInfoUserData.class.getName(), userData.getComponent().getClassName());
		// Settings is paused before the dialog's result comes back, as for an activity returning
		// from another one.
		c.pause();
		// The reply Res set to acc makes Settings go on to LoginChooser, which the next line
		// builds from the recorded intent.
		shadowOf(settings).receiveResult(userData, Activity.RESULT_OK, new Intent().putExtra("Res", "acc"));
		// Each following screen is built from the intent its predecessor recorded, chaining
		// Settings to LoginChooser and then to CloudLogin.
		Activity chooser = Robolectric.buildActivity(LoginChooser.class, shadowOf(settings).getNextStartedActivity()).setup().get();
		CloudAccountTest.tap(chooser.findViewById(R.id.btnLogin));
		Activity login = Robolectric.buildActivity(CloudLogin.class, shadowOf(chooser).getNextStartedActivity()).setup().get();
		((EditText) login.findViewById(R.id.editTextEmail)).setText(mail);
		((EditText) login.findViewById(R.id.editTextPassword)).setText("secret1");
		CloudAccountTest.tap(login.findViewById(R.id.btnSubmit));
		c.resume(); // the login screen closes as its request goes out
		TextView account = settings.findViewById(R.id.txtCloudAccount);
		// The account label is polled because it changes only after the login request completes,
		// not at the tap.
		CloudAccountTest.until(() -> mail.equals(account.getText().toString()));
		assertEquals(mail, account.getText().toString());
		TextView interval = settings.findViewById(R.id.btnFreqSyncCloud); // the sync interval picked shows and is kept
		ToDoListTest.tapOn(interval);
		// The fifth entry of the interval list must show 1h and store 3600000 ms, which is 60 × 60
		// × 1000.
		ToDoListTest.tapOn(((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.llHolder)).getChildAt(4));
		assertEquals("1h", interval.getText().toString());
		assertEquals(3600000L, new AppSettings(settings).getCloudSyncInterval());
	}

	/** On the normal screen the time format toggles and shows, the week layout is picked, birthdays and the diary switch on and open their screens. */
	@Test
	public void timeFormatWeekLayoutBirthdaysAndDiaryDoTheirJobOnTheNormalScreen() {
		// READ_CONTACTS is granted before Settings is built, ahead of the birthdays part of this
		// test.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_CONTACTS);
		Settings settings = Robolectric.buildActivity(Settings.class, new Intent().putExtra("origin", "Calendar")).setup().get();
		AppSettings prefs = new AppSettings(settings);
		ToDoListTest.tapOn(settings.findViewById(R.id.llCalendar));
		// The current format is read first so the test holds whichever way the default starts.
		boolean amPm = prefs.isAmPm();
		TextView time = settings.findViewById(R.id.btnTimeFormat);
		ToDoListTest.tapOn(time);
		assertEquals(!amPm, prefs.isAmPm());
		// The button text carries AM or PM exactly when the 12-hour format is on.
		assertEquals(!amPm, time.getText().toString().matches(".*[AP]M.*"));
		ToDoListTest.tapOn(settings.findViewById(R.id.radioHorizontal));
		// Picking horizontal must set the horizontal week flag and clear the plain week flag.
		assertTrue(prefs.isShowCalendarViewWeekHoriz() && !prefs.isShowCalendarViewWeek());

		ToDoListTest.tapOn(settings.findViewById(R.id.llGeneral));
		View birthdays = settings.findViewById(R.id.btnBirthdays);
		boolean show = prefs.isShowBirthdays();
		// Two taps turn the switch away and back again, checking both the stored flag and the
		// Birthdays button's visibility after each tap.
		for (int i = 0; i < 2; i++) {
			ToDoListTest.tapOn(settings.findViewById(R.id.chkShowBirthdays));
			// show = !show flips the expected value inside the assertion itself.
			assertEquals(show = !show, prefs.isShowBirthdays());
			assertEquals(show, birthdays.isShown());
		}
		ToDoListTest.tapOn(birthdays);
		ShadowActivity.IntentForResult opened = shadowOf(settings).getNextStartedActivityForResult();
		assertEquals(Birthdays.class.getName(), opened.intent.getComponent().getClassName());
		// Birthdays is started for a result under request code 344; the diary below uses 343.
		assertEquals(344, opened.requestCode);

		View diary = settings.findViewById(R.id.btnDiary);
		// One tap may turn the diary off if it started on, so a second tap follows while the
		// stored flag is still false; either way the diary ends on.
		ToDoListTest.tapOn(settings.findViewById(R.id.chkUseDiary));
		if (!prefs.isUseDiary()) ToDoListTest.tapOn(settings.findViewById(R.id.chkUseDiary));
		assertTrue(diary.isShown());
		ToDoListTest.tapOn(diary);
		opened = shadowOf(settings).getNextStartedActivityForResult();
		assertEquals(Diary.class.getName(), opened.intent.getComponent().getClassName());
		assertEquals(343, opened.requestCode);
	}

	/** The first-run intent shows the on-start layout; its controls work and "done" opens the calendar. */
	@Test
	public void theInitialSetupShowsTheOnStartLayoutWhoseDoneOpensTheCalendar() {
		Settings settings = Robolectric.buildActivity(Settings.class, new Intent().putExtra("initalSetup", true)).setup().get();
		AppSettings prefs = new AppSettings(settings);
		boolean monday = prefs.isStartWeekMonday();
		ToDoListTest.tapOn(settings.findViewById(R.id.btnCalendarStartWeek));
		assertEquals(!monday, prefs.isStartWeekMonday());
		ToDoListTest.tapOn(settings.findViewById(R.id.btnSetupDone));
		assertEquals(_Calendar.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
		assertTrue(settings.isFinishing());
	}

	/** The visible texts of the view, in order. */
	static String texts(View v) {
		// A hidden view and its whole subtree add nothing.
		if (v.getVisibility() != View.VISIBLE) return "";
		// Each text ends with a bar, so a week header reads like |Mo|Tu|...|Su| and texts joined
		// from sibling views stay apart.
		if (v instanceof TextView) return ((TextView) v).getText() + "|";
		StringBuilder sb = new StringBuilder();
		// Groups add their children's texts depth first; views that are neither text nor group add
		// nothing.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
		return sb.toString();
	}

	/** The calendar's shown panel, once its background load has put one on screen (bounded wait, ~20 s). */
	static CalendarPanel shown(_Calendar cal) throws InterruptedException {
		// The loop stops as soon as the controller has a current view; after 400 rounds without
		// one it returns null.
		for (int i = 0; i < 400 && cal.calendarController.getCurrentView() == null; i++, Thread.sleep(50)) shadowOf(Looper.getMainLooper()).idle();
		return cal.calendarController.getCurrentView();
	}

	/** The calendar's day panel, once its background loads are done: built, and the day's items read (bounded wait, ~20 s). */
	public static DayView dayLoaded(Activity cal) throws InterruptedException {
		DayView day = null;
		// Each round idles the main looper and then reads the controller's day view afresh; after
		// 400 rounds the last value read is returned.
		for (int i = 0; i < 400 && (day == null || day.isLoaded()); i++, Thread.sleep(50)) {
			shadowOf(Looper.getMainLooper()).idle();
			day = ((_Calendar) cal).calendarController.getDayView();
		}
		return day;
	}

	@Test
	public void theCalendarOpensOnTheViewAndWeekStartChosenInSettings() throws Exception {
		Settings settings = Robolectric.buildActivity(Settings.class, new Intent().putExtra("origin", "Calendar")).setup().get();
		AppSettings prefs = new AppSettings(settings);
		ToDoListTest.tapOn(settings.findViewById(R.id.llCalendar));
		// The expected row is the week start after the toggle below. If Monday starts the week
		// now, the tap makes it Sunday, so Su leads the row.
		String week = prefs.isStartWeekMonday() ? "|Su|Mo|Tu|We|Th|Fr|Sa|" : "|Mo|Tu|We|Th|Fr|Sa|Su|";
		ToDoListTest.tapOn(settings.findViewById(R.id.btnCalendarStartWeek)); // Monday <-> Sunday
		ToDoListTest.tapOn(settings.findViewById(R.id.holderAgenda)); // the agenda joins the calendar's views
		assertTrue(prefs.isShowCalendarViewAgenda());
		ToDoListTest.tapOn(settings.findViewById(R.id.btnCalendarStartWith)); // Week -> Day
		// With the agenda added, one tap on the start view moves it from week to day, stored as
		// daily.
		assertEquals("daily", prefs.getStartCalendarWithView());

		// the screen turns as the calendar opens, before its first panel is loaded
		_Calendar cal = Robolectric.buildActivity(_Calendar.class, new Intent()).create().start().postCreate(null).resume()
				.recreate().get();
		// The panel shown after recreate must still be Day, the start view stored above.
		assertEquals(CalendarItem.PanelViewType.Day, shown(cal).getViewType());
		// The calendar_sheet extra opens the month panel, whose header row is searched for the
		// expected week order.
		cal = Robolectric.buildActivity(_Calendar.class, new Intent().putExtra("calendar_sheet", "monthly")).setup()
				.windowFocusChanged(true).get();
		shown(cal);
		String month = texts(cal.findViewById(R.id.llRoot));
		assertTrue(month, month.contains(week));
	}

	/** The default calendar picked from Settings shows on its label at once and takes new appointments. */
	@Test
	public void theDefaultCalendarPickedAmongTheDevicesCalendarsTakesNewAppointments() throws Exception {
		// The id at index 1 belongs to the second name, Work; the new event's CALENDAR_ID must
		// equal it at the end.
		long work = _CalendarTest.deviceCalendars("Home", "Work")[1];
		Activity select = Robolectric.buildActivity(SelectGoogleCalendars.class).setup().get();
		assertTrue(EditAppointmentTest.shows(select, "me@example.org (Google)"));

		Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
		View button = settings.findViewById(R.id.btnDefaultCalendar);
		// A down and an up event at (1,1) make a tap through the view's touch handling rather than
		// through performClick.
		button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
		Intent pick = shadowOf(settings).getNextStartedActivity();
		Activity picker = Robolectric.buildActivity(SelectGoogleCalendars_ForEditApp_Internal.class, pick).setup().get();
		assertEquals(settings.getString(R.string.DefaultCalendar), // opened for the default
				((TextView) picker.findViewById(R.id.TextViewEditTask)).getText().toString());
		// find returns the view showing Work; its parent is that calendar's row, whose title area
		// is then tapped.
		View row = (View) _CalendarTest.find(picker.getWindow().getDecorView(), "Work").getParent();
		View title = row.findViewById(R.id.llTitle);
		title.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		title.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
		// The picker's result code and intent go back to Settings as the answer to the pick
		// request.
		shadowOf(settings).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		assertEquals("Work", ((TextView) settings.findViewById(R.id.txtDefaultCalendarTitle)).getText().toString());

		// The receiver must create an appointment and start a screen with its RowId, which is then
		// looked up among the provider's events.
		Activity receiver = Robolectric.buildActivity(CreateAppointmentReceiver.class).setup().get();
		String id = shadowOf(receiver).getNextStartedActivity().getStringExtra("RowId");
		Cursor c = settings.getContentResolver().query(CalendarContract.Events.CONTENT_URI, null,
				CalendarContract.Events._ID + "=?", new String[] { id }, null);
		c.moveToFirst();
		// The event's calendar must be the default picked above, so new appointments land in Work.
		assertEquals(work, c.getLong(c.getColumnIndex(CalendarContract.Events.CALENDAR_ID)));
		c.close();
	}

	/** The Drive account screen lists the device's Google account and closes on Back though none is picked. */
	@Test
	public void theDriveAccountScreenClosesOnBackWithoutAPick() throws Exception {
		// A com.google account in the shadow AccountManager gives the Drive screen an account to
		// list.
		shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account("me@example.org", "com.google"));
		Activity drive = Robolectric.buildActivity(SelectGoogleDrive.class).setup().get();
		assertTrue(EditAppointmentTest.shows(drive, "me@example.org"));
		drive.onBackPressed();
		assertTrue(drive.isFinishing());
	}

	/** Every start-hour row can be tapped below the title; the hours picked show and the day grid runs from the start to the end hour. */
	@Test
	public void dailyHoursPickedInSettingsShowAndShapeTheDayGrid() throws Exception {
		Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
		AppSettings prefs = new AppSettings(settings);
		ToDoListTest.tapOn(settings.findViewById(R.id.llCalendar));
		TextView start = settings.findViewById(R.id.btnDailyHoursStart);
		// Hours are tapped with row index equal to the hour, and 3 comes last so it stays stored
		// for the day grid below.
		for (int h : new int[] { 0, 1, 2, 4, 5, 6, 7, 8, 9, 10, 11, 3 }) { // 3h is kept
			ToDoListTest.tapOn(start);
			android.app.Dialog dialog = ShadowDialog.getLatestDialog();
			View row = ((ViewGroup) dialog.findViewById(R.id.llHolder)).getChildAt(h);
			// Window positions of the dialog title and the row; index 1 holds y, which must be
			// larger for the row to lie below the title.
			int[] title = new int[2], at = new int[2];
			dialog.findViewById(R.id.txtTitle).getLocationInWindow(title);
			row.getLocationInWindow(at);
			assertTrue(title[1] < at[1]);
			ToDoListTest.tapOn(row);
			assertEquals(h, prefs.getDailyHoursStart());
			assertEquals(h + "h", start.getText().toString());
		}
		TextView end = settings.findViewById(R.id.btnDailyHoursEnd);
		ToDoListTest.tapOn(end);
		// Row 2 of the end-hour list must store 20 and show 20h.
		ToDoListTest.tapOn(((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.llHolder)).getChildAt(2));
		assertEquals(20, prefs.getDailyHoursEnd());
		assertEquals("20h", end.getText().toString());

		_Calendar cal = Robolectric.buildActivity(_Calendar.class, new Intent().putExtra("calendar_sheet", "daily")).setup()
				.windowFocusChanged(true).get();
		shown(cal);
		StringBuilder hours = new StringBuilder();
		// The expected labels run 3|4|...|19|, from start hour 3 up to but not including end hour
		// 20.
		for (int h = 3; h < 20; h++) hours.append(h).append('|');
		assertEquals(hours.toString(), texts(cal.findViewById(454))); // the day view's hour rows
	}
}
