/*
 * Provides the shared base for the calendar screen: it opens and closes the drop-down main menu,
 * shows hints, launches editor and side screens, and reads one-shot intent extras. onCreate checks
 * calendar permission, sets the static theme values, sets the calendar layout, binds the menu
 * views, attaches their touch handlers, and builds the sync bar and push setup. onResume checks
 * permission again, closes the menu, adds missing database columns, starts due syncs, applies the
 * theme, schedules hints and registers a push-sync receiver that onDestroy unregisters. The
 * menuOpen flag drives layoutMainMenu, and launchedActivity and reopenRequested are set around
 * child-activity launches and the result of request 23. Many methods use calendarController
 * without a null check, but this class never assigns it, so the concrete activity must set it
 * before menus, hints or event taps run.
 */
package com.selnevik.egoTimer.Cal;

import app.util.AppUtils;
import android.app.DatePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.callback.Callback;
import app.dialog.CalendarSelectListener;
import app.dialog.CategoryDialog2;
import app.dialog.DatePickerHelper;
import app.dialog.ItemsDialog;
import app.dialog.PosNegDialog;
import firebase.FirebaseInitializer;
import push.PushInitializer;
import app.ui.AnimationUtils2;
import app.ui.CalendarListController;
import app.ui.ImageTouchFeedbackListener;
import app.ui.MessageDialog;
import app.ui.StartMyDayBar;
import app.ui.TaskAdder;
import app.ui.TaskLinkLoader;
import app.ui.TextSizer;
import app.ui.TouchFeedbackListener;
import app.ui.ViewUtils;
import app.util.DateTimeUtils;
import app.util.DeviceUtils;
import app.util.NoteConstants;
import app.util.PermissionHelper;
import app.util.SharingsLogHelper;
import app.util.AppSettings;

import com.selnevik.egoTimer.Activity_Template1;
import com.selnevik.egoTimer.Cloud.CloudSync;
import com.selnevik.egoTimer.Edit.EditAssignedTime;
import com.selnevik.egoTimer.Edit.EditOccurrence;
import com.selnevik.egoTimer.More;
import com.selnevik.egoTimer.Settings;
import com.selnevik.egoTimer.SideActivities.Birthdays;
import com.selnevik.egoTimer.ToDoList;
import com.selnevik.egoTimerPlus.R;

import java.util.Calendar;
import java.util.List;

public abstract class Cal_Loader extends Activity_Template1 {

	/**
	 * Keys for the saved-instance Bundle. saveState writes them; restoreDate needs all three to be
	 * present, while restoreCalendarSheet needs only the view key.
	 */
	public static String stateDayOfYear = "state_day_of_year";
	public static String stateYear = "state_year";
	public static String stateCurrentView = "state_currentView";

	DeviceUtils calHelper;
	List<String> stringList;
	TaskLinkLoader dayViewHelper;

	View todayView, calendarsView, goToDateView, splitViewView, moreView,
			syncView, settingsView, birthdaysView;

	ProgressBar progressBar;
	/**
	 * Right edge of the menu button, measured on the first window focus; 0 means it has not been
	 * measured yet.
	 */
	int menuRight;
	/**
	 * Bottom of the top bar, measured on the first window focus. While it is still 0,
	 * layoutMainMenu places the menu a fixed 30dp from the top.
	 */
	int topBarBottom;
	StartMyDayBar syncScheduler;
	public CalendarController calendarController;
	public ExpandedCalendarController syncController;
	ImageView moverTop, moverBottom, editIcon;

	View mainMenuView;
	public String currDateString;
	/**
	 * Set when an occurrence editor is opened or when request 23 returns without RESULT_OK. It is
	 * cleared by refreshAfter and by an OK result that reports an overlapping appointment.
	 */
	boolean reopenRequested = false;;

	boolean menuOpen = false;;
	/**
	 * Set before child activities are started and when a pushed appointments sync completes.
	 */
	boolean launchedActivity = false;
	boolean hintShown = false;

	/**
	 * Filled by consumeGoalLoad. An empty string means no goal was requested.
	 */
	String goalId = "";

	/**
	 * When menuOpen is true, this sizes and places the menu, sets which rows and dividers are
	 * visible, and then shows it; otherwise it hides the menu. The first margin, named right, is
	 * the left offset, so the 250dp menu ends 15dp from the right edge. With screenWidth 1080 and
	 * density 3, width is 750 and the left margin is 1080-45-750 = 285.
	 */
	private void layoutMainMenu(boolean animate) {
		if (menuOpen) {
			int width = toDp(250);
			int right = screenWidth - toDp(15) - width;
			int top = toDp(30);
			if (topBarBottom != 0) {
				top = topBarBottom + toDp(5);
			}
			RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
					width, ViewGroup.LayoutParams.WRAP_CONTENT);
			rlp.setMargins(right, top, toDp(15), 0);
			mainMenuView.setLayoutParams(rlp);

			View dividerToday = mainMenuView
					.findViewById(R.id.dividerToday);
			View dividerGoToDate = mainMenuView
					.findViewById(R.id.dividerGoToDate);
			View dividerSync = mainMenuView.findViewById(R.id.dividerSync);
			View dividerCalendars = mainMenuView
					.findViewById(R.id.dividerCalendars);
			View dividerSplitView = mainMenuView
					.findViewById(R.id.dividerSplitView);
			View dividerBirthdays = mainMenuView
					.findViewById(R.id.dividerBirthdays);

			// The split-view row appears only while the expanded view is off, because tapping it
			// calls syncAndRefresh, which turns that view on.
			if (!prefs.isShowExpView()) {
				splitViewView.setVisibility(View.VISIBLE);
				dividerSplitView.setVisibility(View.VISIBLE);
			} else {
				splitViewView.setVisibility(View.GONE);
				dividerSplitView.setVisibility(View.GONE);
			}
			if (prefs.isShowBirthdays()) {
				birthdaysView.setVisibility(View.VISIBLE);
				dividerBirthdays.setVisibility(View.VISIBLE);
			} else {
				birthdaysView.setVisibility(View.GONE);
				dividerBirthdays.setVisibility(View.GONE);
			}
			if (prefs.isAlwaysEnabled()) {
				goToDateView.setVisibility(View.VISIBLE);
				dividerGoToDate.setVisibility(View.VISIBLE);
			} else {
				goToDateView.setVisibility(View.GONE);
				dividerGoToDate.setVisibility(View.GONE);
			}
			// This is the same condition under which the calendar button skips goToToday, so the
			// Today row is hidden exactly when tapping it would be skipped there.
			if (calendarController.isDayShown()
					&& calendarController.isTimeInRange()) {

				todayView.setVisibility(View.GONE);
				dividerToday.setVisibility(View.GONE);
			} else {

				todayView.setVisibility(View.VISIBLE);
				dividerToday.setVisibility(View.VISIBLE);
			}
			if (calendarController.calendarState.useParentDisplay) {
				calendarsView.setVisibility(View.VISIBLE);
				dividerCalendars.setVisibility(View.VISIBLE);
			} else {
				calendarsView.setVisibility(View.GONE);
				dividerCalendars.setVisibility(View.GONE);
			}
			if (prefs.isAutoSyncCloud()) {
				syncView.setVisibility(View.VISIBLE);
				dividerSync.setVisibility(View.VISIBLE);
			} else {
				syncView.setVisibility(View.GONE);
				dividerSync.setVisibility(View.GONE);
			}

			// Collapsing leaves the view visible until hideListener sets it GONE at the end.
			// Without animation, the visibility changes at once.
			if (animate) {
				AnimationUtils2.expand(mainMenuView,
						NoteConstants.defaultLimit, showListener);
			} else {
				mainMenuView.setVisibility(View.VISIBLE);
			}
		} else {
			if (animate) {
				AnimationUtils2.collapse(mainMenuView,
						NoteConstants.defaultLimit, hideListener);
			} else {

				mainMenuView.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Guards against a null view because mainMenuView stays null until bindViews has run.
	 */
	Animation.AnimationListener showListener = new Animation.AnimationListener() {

		@Override
		public void onAnimationEnd(Animation animation) {

			if (mainMenuView != null) {
				mainMenuView.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public void onAnimationRepeat(Animation animation) {

		}

		@Override
		public void onAnimationStart(Animation animation) {

		}
	};

	Animation.AnimationListener hideListener = new Animation.AnimationListener() {

		@Override
		public void onAnimationEnd(Animation animation) {

			if (mainMenuView != null) {
				mainMenuView.setVisibility(View.GONE);
			}
		}

		@Override
		public void onAnimationRepeat(Animation animation) {

		}

		@Override
		public void onAnimationStart(Animation animation) {

		}
	};

	/**
	 * Attached to both fade-outs in setAdderOpen. Whichever fade ends first hides both the
	 * darkener and the duplicate add button. Views are looked up on each call and null-checked
	 * because a layout may lack them.
	 */
	Animation.AnimationListener darkenerHideListener = new Animation.AnimationListener() {

		@Override
		public void onAnimationEnd(Animation animation) {

			View v = findViewById(R.id.darkener);
			View v2 = findViewById(R.id.btnAdd_Dup);
			if (v != null) {
				v.setVisibility(View.GONE);
			}
			if (v2 != null) {
				v2.setVisibility(View.GONE);
			}
		}

		@Override
		public void onAnimationRepeat(Animation animation) {

		}

		@Override
		public void onAnimationStart(Animation animation) {

		}
	};

	/**
	 * Refreshes the static theme from prefs before choosing the menu and main-area background
	 * resources. mainll1 must exist in the current layout.
	 */
	public void applyTheme() {

		Settings.theme = prefs.getIntTheme();
		int sd = Settings.getMenuBackground();
		mainMenuView.setBackgroundResource(sd);

		View mainView = findViewById(R.id.mainll1);

		mainView.setBackgroundResource(Settings.getThemeBackgroundColorRes());

	}

	/**
	 * Reset to 1 for each dialog. The first onDateSet raises it to 2 and is handled, the next
	 * raises it to 3 and is ignored, then 4 is handled, and so on.
	 */
	int datePickCount = 1;

	private void showGoToDateDialog() {

		datePickCount = 1;
		DatePickerDialog.OnDateSetListener dateElem = new DatePickerDialog.OnDateSetListener() {

			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear,
					int dayOfMonth) {
				// only every second callback is handled
				datePickCount++;
				if (datePickCount % 2 == 0) {
					Calendar c = Calendar.getInstance();
					c.set(Calendar.YEAR, year);
					c.set(Calendar.MONTH, monthOfYear);
					c.set(Calendar.DAY_OF_MONTH, dayOfMonth);
					// goToDate takes a year and a day of year. For example, 2024 with monthOfYear
					// 2 (March) and day 1 gives 31+29+1 = 61. Other fields of c keep the current
					// time.
					int day = c.get(Calendar.DAY_OF_YEAR);
					// Pending loads are cancelled so that work for the old date does not run after
					// the jump.
					calendarController.cancelAllLoads();
					calendarController.goToDate(year, day);
				}
			}
		};

		// The picker opens on the date the controller currently shows.
		int year = calendarController.getYear();
		int month = calendarController.getMonth();
		int day = calendarController.getDayOfMonth();

		DatePickerHelper h = new DatePickerHelper(this);
		h.showDate(dateElem, year, month, day);
	}

	/**
	 * Returns true only when permission is already granted. Otherwise it starts a request and
	 * returns false. Both outcomes store the choice and recreate the activity, so onCreate and
	 * onResume run again with the new setting; after a refusal it is not asked again.
	 */
	private Boolean checkCalendarPermission() {

		if (PermissionHelper.hasCalendarPermission(this)) {
			return true;
		}
		// Asked once: after a refusal the request would be refused again and recreate for ever.
		if (getSharedPreferences("MyPrefs", MODE_PRIVATE).getBoolean("WAS_CALENDAR_PERMISSION_DECLINED", false)) {
			return false;
		}

		PermissionHelper.requestPermission(this, 4401, new Callback() {
			@Override
			public void onResult(Object result) {
				prefs.setUseCalendarProvider(true);
				recreateActivity();
			}
		}, new Callback() {
			@Override
			public void onResult(Object result) {
				prefs.setWasCalendarPermissionDeclined(true);
				prefs.setUseCalendarProvider(false);
				recreateActivity();
			}
		});

		return false;
	}

	/**
	 * Returns true when the app's own store is used (calendar provider off). With the provider on,
	 * it returns true only if a non-empty default calendar id is stored. onCreate shows the
	 * no-calendar dialog when this returns false.
	 */
	private boolean hasCalendarAccess() {

		if (!prefs.isUseCalendarProvider()) {
			return true;
		}

		String currCalId = prefs.getDefaultCalendarId();
		if (DateTimeUtils.isNotEmpty(currCalId)) {

			return true;
		}

		return false;
	}

	private void startBirthdays() {

		launchedActivity = true;
		Intent i = new Intent(this, Birthdays.class);
		startActivity(i);
	}

	/**
	 * Adds a full-screen scroll hint over mainll1 and opens the darkener beneath it. The first
	 * touch anywhere closes the darkener, hides the overlay and records the hint as shown;
	 * returning false leaves that touch unconsumed by the listener.
	 */
	private View showHintOverlay() {

		View v = inflater.inflate(R.layout.hint_calendar_scroll, null);

		RelativeLayout.LayoutParams llp = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

		ViewGroup mainLeft = (ViewGroup) findViewById(R.id.mainll1);
		mainLeft.addView(v, llp);
		setAdderOpen(true, true);

		v.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {

				setAdderOpen(false, true);
				arg0.setVisibility(View.GONE);

				prefs.markCalendarScrollHintShown();

				return false;
			}
		});

		return v;
	}

	private void closeMainMenu(boolean animate) {

		menuOpen = false;
		layoutMainMenu(animate);
	}

	private void recreateActivity() {

		recreate();
	}

	/**
	 * Opens the Android calendar-provider chooser. A selection does nothing here; a cancel redraws
	 * the visible calendar views.
	 */
	private void openCalendarChooser() {

		CalendarSelectListener listener = new CalendarSelectListener() {
			@Override
			public void onCalendarSelected(String name) {
			}

			@Override
			public void onCancelled() {
				calendarController.refreshVisibleViews();
			}
		};
		CategoryDialog2 categoryDialog = new CategoryDialog2(this, prefs,
				CalendarListController.CalendarSource.Android_Calendar_Provider, listener, inflater,
				density);
		categoryDialog.showCalendars();
	}

	/**
	 * A message-only dialog whose positive callback just dismisses it; no negative callback is
	 * given.
	 */
	private void showNoCalendarDialog() {

		final PosNegDialog dialog = new PosNegDialog(this,
				ViewUtils.getWindowWidth(this));

		dialog.create("No calendar found!", "Please add a calendar to an existing account or install an account that supports events", new Callback() {

			@Override
			public void onResult(Object result) {

				dialog.dismiss();
			}
		}, null);

		dialog.show();

	}

	/**
	 * Switches on the expanded view both in prefs and in syncController, then redraws the day
	 * titles for the shown date when a day view exists.
	 */
	private void syncAndRefresh() {
		prefs.setShowExpView(true);
		syncController.setExpanded(true, true);

		DayView v = calendarController.getDayView();
		if (v != null) {
			v.refreshDayTitles(calendarController.getCalendar(), true);
		}
	}

	private void openMore() {
		Intent i = new Intent(this, More.class);
		startActivity(i);
	}

	/**
	 * Despite its name, this toggles the menu. The adder's search is hidden first so the two do
	 * not show together.
	 */
	@Override
	public void openMainMenu(boolean animate) {

		if (menuOpen) {
			menuOpen = false;
		} else {
			menuOpen = true;
		}
		adder.setSearchVisible(false);
		layoutMainMenu(animate);
	}

	/**
	 * Day and year are written only when the controller has a calendar, but the view type is
	 * always written. If the calendar is null, restoreDate finds no day key and falls back to the
	 * intent date.
	 */
	public void saveState(Bundle outState) {

		Calendar c = calendarController.getCalendar();
		if (c != null) {
			int day = calendarController.getDayOfYear();
			int year = calendarController.getYear();
			outState.putInt(stateDayOfYear, day);
			outState.putInt(stateYear, year);
		}

		String currView = calendarController.getViewTypeName();
		outState.putString(stateCurrentView, currView);
	}

	/**
	 * Copies the date the controller currently shows, not the system clock, into the inherited
	 * year, month and day fields.
	 */
	@Override
	public void resetDateToToday() {

		year = calendarController.getYear();
		month = calendarController.getMonth();
		day = calendarController.getDayOfMonth();
	}

	/**
	 * After the parent handles the submitted text, the current day view is marked loaded and
	 * reloaded so the new item appears.
	 */
	@Override
	public void onAdderSubmit(String text, boolean allDay, boolean isCombinedWithTasks) {

		super.onAdderSubmit(text, allDay, isCombinedWithTasks);
		DayView v = calendarController.getDayView();
		if (v != null) {
			v.setLoaded(true);
			calendarController.loadDayView(v);
		}
	}

	public void setCalendarLayout() {
		setContentView(R.layout.calendar);
	}

	/**
	 * Only the newAppointment and newtask callers reset the flags and reload settings;
	 * callingMethod must not be null.
	 */
	@Override
	public void refreshAfter(String callingMethod) {
		if (callingMethod.equals("newAppointment")
				|| callingMethod.equals("newtask")) {
			reopenRequested = false;
			launchedActivity = true;
			loadSettings();
		}
	}

	/**
	 * Chooses what a tap on a non-appointment event opens. The action menu appears only for an
	 * own-calendar event of type 1, when origin is not DF and the goal's list has matching tasks;
	 * every other case opens the assigned-time editor. The goalId parameter shadows the field of
	 * the same name.
	 */
	public void handleEventClick(String rowId, String goalId, int type,
			boolean isOwnCalendar) {
		if (isOwnCalendar && type == 1) {
			if (!origin.equals("DF")) {

				String listId = database.getGoalTitle(goalId);
				// The goal's title is used as the list id for the task query.
				boolean hasRows = hasRowsMatching(goalId, listId);
				if (hasRows) {
					showEventActions(rowId, goalId);
				} else {
					openEditAssignedTime(rowId);
				}
			} else {
				openEditAssignedTime(rowId);
			}
		} else {
			openEditAssignedTime(rowId);
		}
	}

	/**
	 * Converts dp to pixels, rounding half up. For example, at density 2.625, 15dp gives
	 * 39.375+0.5 = 39.875, which truncates to 39.
	 */
	public int toDp(int size) {

		float scale = density;
		int res = (int) (size * scale + 0.5F);
		return res;
	}

	/**
	 * Type 0 opens the appointment editor; every other type goes through handleEventClick.
	 */
	public void handleEventTap(String rowId, String goalRowId, int type,
			boolean isOwnCalendar) {

		if (type == 0) {
			launchedActivity = true;
			openEditAppointment(rowId);
		} else {
			handleEventClick(rowId, goalRowId, type, isOwnCalendar);
		}
	}

	/**
	 * Shows or hides the darkener and the duplicate add button together. On open, the button image
	 * follows the tablet flag and the darkener takes the theme colour, fading in only when animate
	 * is true. On close, both fade out with darkenerHideListener, or are set GONE at once.
	 */
	@Override
	public void setAdderOpen(boolean added, boolean animate) {

		View v = findViewById(R.id.darkener);
		ImageView v2 = (ImageView) findViewById(R.id.btnAdd_Dup);
		adjustRightMarginForTopButton(v2);
		if (v != null) {

			if (added) { // open
				v2.setImageResource(Settings.getAddButton(prefs.isTablet()));
				v2.setVisibility(View.VISIBLE);

				v.setBackgroundResource(Settings.getDarkenerColor());
				v.setVisibility(View.VISIBLE);

				if (animate) {
					AnimationUtils2.fadeIn(v, -1, null);
				}
			} else {
				if (animate) {
					AnimationUtils2.fadeOut(v, -1, darkenerHideListener);
					AnimationUtils2.fadeOut(v2, -1, darkenerHideListener);
				} else {
					v2.setVisibility(View.GONE);
					v.setVisibility(View.GONE);
				}
			}
		}

	}

	/**
	 * Must run after setCalendarLayout, because it looks views up in the content view, and before
	 * setupMenuListeners and layoutMainMenu, which use these fields. The progress bar is set to a
	 * 0-100 range and hidden. The two mover images are optional.
	 */
	public void bindViews() {

		calendarButton = (ImageView) findViewById(R.id.btnCal);

		mainMenuView = findViewById(R.id.llMainMenu);
		todayView = mainMenuView.findViewById(R.id.llToday);
		calendarsView = mainMenuView.findViewById(R.id.llCalendars);
		goToDateView = mainMenuView
				.findViewById(R.id.llGoToDate);
		splitViewView = mainMenuView
				.findViewById(R.id.llSplitView);

		settingsView = mainMenuView
				.findViewById(R.id.llSettings);
		birthdaysView = mainMenuView
				.findViewById(R.id.llBirthdays);
		moreView = mainMenuView
				.findViewById(R.id.llMore);
		syncView = mainMenuView.findViewById(R.id.llSync);

		progressBar = ((ProgressBar) findViewById(R.id.progressBar1));
		progressBar.setMax(100);
		progressBar.setVisibility(View.GONE);

		moverTop = (ImageView) findViewById(R.id.app_mover_top);
		moverBottom = (ImageView) findViewById(R.id.app_mover_bottom);
		editIcon = (ImageView) findViewById(R.id.app_edit_icon);
		if (moverTop != null) {
			moverTop.setImageResource(Settings.getAppMoverRes());
		}
		if (moverBottom != null) {
			moverBottom.setImageResource(Settings.getAppMoverRes());
		}
	}

	/**
	 * An explicit day of year takes priority over currDateString, and each extra is removed once
	 * read. A missing year defaults to 2010 and a missing day to 1; year 2023 with dayOfYear 32
	 * gives 1 February. The string branch also stores the string in currDateString.
	 */
	public Calendar getIntentDate() {

		Intent intent = getIntent();

		if (intent.hasExtra("dayOfYear")) {
			int year, day;
			if (intent.hasExtra("dayOfYear")) {
				year = intent.getIntExtra("year", 2010);
				day = intent.getIntExtra("dayOfYear", 1);
				Calendar c = Calendar.getInstance();
				c.set(Calendar.YEAR, year);
				c.set(Calendar.DAY_OF_YEAR, day);
				intent.removeExtra("dayOfYear");
				return c;
			} else {
				return null;
			}
		} else if (intent.hasExtra("currDateString")) {

			Bundle extras = intent.getExtras();
			currDateString = extras.getString("currDateString");
			Calendar cal = DateTimeUtils.parseCalendar(currDateString,
					"yyyy-MM-dd HH:mm:ss", false);
			intent.removeExtra("currDateString");
			return cal;
		} else {
			return null;
		}

	}

	/**
	 * A saved state holding all three keys wins over the intent date; otherwise the intent date,
	 * possibly null, is returned.
	 */
	public Calendar restoreDate(Bundle savedInstanceState, Calendar intentDate) {

		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey(stateDayOfYear)
					&& savedInstanceState.containsKey(stateYear)
					&& savedInstanceState.containsKey(stateCurrentView)) {
				int savedDay = savedInstanceState.getInt(stateDayOfYear);
				int savedYear = savedInstanceState.getInt(stateYear);

				Calendar savedDate = Calendar.getInstance();
				savedDate.set(Calendar.YEAR, savedYear);
				savedDate.set(Calendar.DAY_OF_YEAR, savedDay);
				return savedDate;
			}
		}
		return intentDate;
	}

	/**
	 * Uses the same pattern that getIntentDate parses, so the string round-trips through the
	 * editors' extras.
	 */
	public void updateCurrentDateString() {
		Calendar cal = calendarController.getCalendar();
		currDateString = DateTimeUtils.formatCalendar(cal, "yyyy-MM-dd HH:mm:ss");
	}

	/**
	 * Maps monthly, weekly, daily and agenda to view types. Any other value returns null, but the
	 * extra is still removed.
	 */
	public CalendarItem.PanelViewType getCalendarSheet() {

		Intent intent = getIntent();
		CalendarItem.PanelViewType type = null;
		if (intent.hasExtra("calendar_sheet")) {

			Bundle extras = getIntent().getExtras();
			String sheet = extras.getString("calendar_sheet");

			if (sheet.equals("monthly")) {
				type = CalendarItem.PanelViewType.Month;
			} else if (sheet.equals("weekly")) {
				type = CalendarItem.PanelViewType.Week;
			} else if (sheet.equals("daily")) {
				type = CalendarItem.PanelViewType.Day;
			} else if (sheet.equals("agenda")) {
				type = CalendarItem.PanelViewType.Agenda;
			}
			intent.removeExtra("calendar_sheet");
		}
		return type;
	}

	/**
	 * A one-shot flag: it is removed when found, so a second call returns false.
	 */
	public boolean isCreateDuplicate() {

		if (getIntent().hasExtra("createDuplicateEvent")) {
			getIntent().removeExtra("createDuplicateEvent");
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void onSearchOpened() {

		menuOpen = false;
		layoutMainMenu(false);
	}

	/**
	 * Like the other consume methods, this reports a flag and removes it, so the same intent
	 * triggers the action at most once.
	 */
	public boolean consumeLoginExtra() {

		if (getIntent().hasExtra("EXTRA_START_ISOTIMER_LOGIN")) {
			getIntent().removeExtra("EXTRA_START_ISOTIMER_LOGIN");
			return true;
		}
		return false;
	}

	public boolean consumeCalPickerResult() {

		if (getIntent().hasExtra("cal_picker_result")) {
			getIntent().removeExtra("cal_picker_result");
			return true;
		}
		return false;
	}

	public boolean consumeForceDaily() {

		if (getIntent().hasExtra("force_show_daily")) {
			getIntent().removeExtra("force_show_daily");
			return true;
		}
		return false;
	}

	/**
	 * Returns null when the extra is absent; otherwise it returns the id and removes the extra.
	 */
	public String consumeDuplicateRowId() {

		if (getIntent().hasExtra("createDuplicateEventRowId")) {
			String id = getIntent().getStringExtra("createDuplicateEventRowId");
			getIntent().removeExtra("createDuplicateEventRowId");
			return id;
		}
		return null;
	}

	public String consumeDuplicateTitle() {

		if (getIntent().hasExtra("createDuplicateEventTitle")) {
			String title = getIntent().getStringExtra("createDuplicateEventTitle");
			getIntent().removeExtra("createDuplicateEventTitle");
			return title;
		}
		return null;
	}

	/**
	 * Needs only the view key, unlike restoreDate, which also needs day and year.
	 */
	public CalendarItem.PanelViewType restoreCalendarSheet(Bundle savedInstanceState, CalendarItem.PanelViewType current) {

		if (savedInstanceState != null && savedInstanceState.containsKey(stateCurrentView)) {
			return CalendarController.parseViewType(savedInstanceState.getString(stateCurrentView));
		}
		return current;
	}

	/**
	 * When a day view exists, the renderer updates the icon from whether that day is the selected
	 * cell; otherwise the default icon is set. The icon is left unchanged when calendarController
	 * is null. A tap jumps to today only when the controller is not already showing today in
	 * range.
	 */
	@Override
	public void initCalendarButton() {

		calendarButton = (ImageView) findViewById(R.id.btnCal);
		int resource = Settings.getCalendarIcon(isCompactLayout);
		int pressed = Settings.getCalendarPressedIcon(isCompactLayout);
		if (calendarController != null) {
			DayView view = calendarController.getDayView();
			if (view != null) {
				CalendarRenderer dip = calendarController.calendarState;
				boolean isToday = dip.isSelectedCell(view.year, view.dayOfYear);
				dip.updateIcon(isToday);
			} else {
				calendarButton.setImageResource(resource);
			}
		}
		calendarButton
				.setOnTouchListener(new ImageTouchFeedbackListener(new Callback() {
					@Override
					public void onResult(Object result) {
						if (!calendarController.isDayShown()
								|| !calendarController.isTimeInRange()) {
							calendarController.goToToday();
							closeMainMenu(false);
						}
					}
				}, resource, pressed));
	}

	/**
	 * Returns true only when load_for_goal is true and a non-empty goalId was supplied. The flag
	 * is removed even when it is false, but the goalId extra stays.
	 */
	public boolean consumeGoalLoad() {

		if (getIntent().hasExtra("load_for_goal")) {
			Bundle extras = getIntent().getExtras();
			boolean load = extras.getBoolean("load_for_goal");
			getIntent().removeExtra("load_for_goal");
			if (load) {
				goalId = DateTimeUtils.nullToEmpty(extras.getString("goalId"));
				if (goalId.length() > 0) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Every row except More closes the menu without animation after its action. The premium row
	 * and its divider exist only in some layouts and show only for promo-eligible users.
	 */
	public void setupMenuListeners() {

		View llPremium = mainMenuView.findViewById(R.id.llPremium);
		View dividerPremium = mainMenuView.findViewById(R.id.dividerMenuPremium);
		if (llPremium != null) {
			if (prefs.isLightPromoEligible()) {
				llPremium.setVisibility(View.VISIBLE);
				dividerPremium.setVisibility(View.VISIBLE);
			} else {
				llPremium.setVisibility(View.GONE);
				dividerPremium.setVisibility(View.GONE);
			}
			llPremium.setOnTouchListener(new TouchFeedbackListener(
					new Callback() {
						@Override
						public void onResult(Object result) {
							cloudSync.openFreemium();
							closeMainMenu(false);
						}
					}, 0, R.drawable.bg_shape_selector));
		}

		todayView.setOnTouchListener(new TouchFeedbackListener(new Callback() {
			@Override
			public void onResult(Object result) {
				calendarController.goToToday();
				closeMainMenu(false);
			}
		}, 0, R.drawable.bg_shape_selector));

		goToDateView.setOnTouchListener(new TouchFeedbackListener(
				new Callback() {
					@Override
					public void onResult(Object result) {
						showGoToDateDialog();
						closeMainMenu(false);
					}
				}, null, 0, R.drawable.bg_shape_selector,
				TouchFeedbackListener.defaultSlop));

		calendarsView.setOnTouchListener(new TouchFeedbackListener(
				new Callback() {
					@Override
					public void onResult(Object result) {
						openCalendarChooser();
						closeMainMenu(false);
					}
				}, 0, R.drawable.bg_shape_selector));

		splitViewView.setOnTouchListener(new TouchFeedbackListener(
				new Callback() {
					@Override
					public void onResult(Object result) {
						syncAndRefresh();
						closeMainMenu(false);
					}
				}, 0, R.drawable.bg_shape_selector));

		settingsView.setOnTouchListener(new TouchFeedbackListener(
				new Callback() {
					@Override
					public void onResult(Object result) {
						launchedActivity = true;
						openSettings();
						closeMainMenu(false);
					}
				}, 0, R.drawable.bg_shape_selector));

		birthdaysView.setOnTouchListener(new TouchFeedbackListener(
				new Callback() {
					@Override
					public void onResult(Object result) {
						launchedActivity = true;
						openBirthdays();
						closeMainMenu(false);
					}
				}, 0, R.drawable.bg_shape_selector));

		moreView.setOnTouchListener(new TouchFeedbackListener(new Callback() {
			@Override
			public void onResult(Object result) {
				launchedActivity = true;
				openMore();
			}
		}, 0, R.drawable.bg_shape_selector));

		// Looked up from the whole activity rather than mainMenuView, which replaces the reference
		// bindViews stored.
		syncView = findViewById(R.id.llSync);
		if (syncView != null) {
			syncView.setOnTouchListener(new TouchFeedbackListener(
					new Callback() {
						@Override
						public void onResult(Object result) {
							launchedActivity = true;
							cloudSync.startSyncFromPicker(AppSettings.SyncType.All);
							closeMainMenu(false);
						}
					}, 0, R.drawable.bg_shape_selector));
		}
		// Applies large-text sizing to each menu label according to the compact-layout flag.
		TextSizer.setLargeText((TextView) mainMenuView.findViewById(R.id.txtToday), isCompactLayout);
		TextSizer.setLargeText((TextView) mainMenuView.findViewById(R.id.txtCalendars), isCompactLayout);
		TextSizer.setLargeText((TextView) mainMenuView.findViewById(R.id.txtGoToDate), isCompactLayout);
		TextSizer.setLargeText((TextView) mainMenuView.findViewById(R.id.txtSplitView), isCompactLayout);
		TextSizer.setLargeText((TextView) mainMenuView.findViewById(R.id.txtBirthdays), isCompactLayout);
		TextSizer.setLargeText((TextView) mainMenuView.findViewById(R.id.txtSettings), isCompactLayout);
		TextSizer.setLargeText((TextView) mainMenuView.findViewById(R.id.txtMore), isCompactLayout);
		TextSizer.setLargeText((TextView) mainMenuView.findViewById(R.id.txtSync), isCompactLayout);
		TextSizer.setLargeText((TextView) mainMenuView.findViewById(R.id.txtPremium), isCompactLayout);
	}

	/**
	 * Index 0 opens the goal's tasks, index 1 edits the assigned time, and any other index edits
	 * the goal. The dialog is dismissed after any choice.
	 */
	public void showEventActions(final String rowId, final String goalRowId) {

		final String[] items = { getString(R.string.ShowTasks),
				getString(R.string.Edit), getString(R.string.EditGoal) };

		final ItemsDialog dialog = new ItemsDialog(this);

		String title = getString(R.string.ButtonEdit);
		Callback call = new Callback() {
			@Override
			public void onResult(Object result) {
				int res = (Integer) result;
				if (res == 0) {
					openTasksForGoal(goalRowId);
				} else if (res == 1) {
					openEditAssignedTime(rowId);
				} else {
					openEditGoal(goalRowId);
				}
				dialog.dismiss();
			}
		};
		dialog.create(title, items, call);
		dialog.show();
	}

	/**
	 * The hint counts as shown once the message dialog's callback fires.
	 */
	public void showLongClickHint() {

		Callback callback = new Callback() {
			@Override
			public void onResult(Object result) {
				prefs.markLongClickDailyTasks();
			}
		};
		MessageDialog.showMessageDialog(this,
				getString(R.string.HintLongClickOnDailyTask), callback);
	}

	/**
	 * Every result is passed to SharingsLogHelper first. Request 23 comes from both editors. An OK
	 * result with overlappingAppointment true sets launchedActivity and clears reopenRequested. An
	 * OK result without it changes nothing, and any other result code sets reopenRequested.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		SharingsLogHelper.onActivityResult(this, database, cloudSync, requestCode, resultCode, data);

		switch (requestCode) {

		case 23: {
			if (resultCode == RESULT_OK) {

				if (data.hasExtra("overlappingAppointment")) {
					boolean hasOverlapping = data.getExtras().getBoolean(
							"overlappingAppointment");
					if (hasOverlapping) {
						launchedActivity = true;
						reopenRequested = false;
					}
				}
			} else {
				reopenRequested = true;
			}
		}
		}
	}

	@Override
	public void onBackPressed() {

		// Back closes things in this order: the menu, an open adder together with its darkener, the
		// adder's showing search field, and only then cloudSync.exitToHomeScreen.
		if (menuOpen) {
			closeMainMenu(true);
		} else {

			TaskAdder adder = this.adder;
			if (adder.isOpen) {
				adder.closeAdder(false, true);
				setAdderOpen(false, true);
			} else if (adder.searchVisible) {
				adder.closeAdder(false, false);
			} else {
				cloudSync.exitToHomeScreen();
			}
		}
	}

	/**
	 * The permission check may start a request whose callbacks recreate the activity. The static
	 * theme and font values are set before the layout is set and bound, and bindViews must come
	 * before setupMenuListeners. Push and Firebase are initialised only when cloud auto-sync is on
	 * and the token has not yet been sent.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		checkCalendarPermission();

		calHelper = new DeviceUtils(this);

		Settings.themeStyle = prefs.getIntTheme();
		cloudSync.updateMonetizationSettings();

		Settings.theme = prefs.getIntTheme();
		Settings.fontSize = prefs.getIntEditTheme();

		setCalendarLayout();

		bindViews();
		setupMenuListeners();

		dayViewHelper = new TaskLinkLoader(this, database);
		SharingsLogHelper.updateLogButton(this, database, cloudSync);

		syncScheduler = new StartMyDayBar(this, prefs, cloudSync);
		syncScheduler.attachListeners();

		if (prefs.isAutoSyncCloud() && !prefs.isGcmTokenSentToServer()) {
			DateTimeUtils.logMessage("xxx INIT FIREBASE");
			PushInitializer.initialize(this);
			FirebaseInitializer.initialize(this, prefs.getLoginEmail());
		}

		if (!hasCalendarAccess()) {
			showNoCalendarDialog();
		}
	}

	/**
	 * Marks launchedActivity when a pushed sync of the appointments table completes. It is
	 * registered in onResume.
	 */
	private final BroadcastReceiver syncReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			if (intent == null) {
				return;
			}
			String tableName = intent.getStringExtra("STR_PUSH_SYNC_TYPE");
			if (tableName.equals(CloudSync.SyncTable.APPOINTMENTS.toString())) {
				launchedActivity = true;
			}
		}
	};

	@Override
	public void onDestroy() {

		super.onDestroy();
		// Unregistering a receiver that is not registered throws IllegalArgumentException, so the
		// call is wrapped.
		try {
			unregisterReceiver(syncReceiver);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * The hardware menu key toggles the menu without animation and consumes the event.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_MENU) {
			openMainMenu(false);
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * The menu is closed before the theme is applied. The two column checks add a missing column
	 * before any sync starts.
	 */
	@Override
	public void onResume() {

		super.onResume();
		checkCalendarPermission();
		closeMainMenu(false);

		AppUtils.clearCaches();
		syncScheduler.layoutBar();
		Settings.theme = prefs.getIntTheme();

		if (prefs.isShowExpView()) {
			cloudSync.runPeriodicTasks(savedTimestamp);
		}
		if (!database.hasColumn("repeating_appointments", "repeats_enddate")) {
			database.addRepeatsEnddateColumn();
		}
		if (!database.hasColumn("appointments", "assTaskId")) {
			database.addAssTaskIdColumn();
		}
		cloudSync.startSyncsIfTime(this);

		applyTheme();
		scheduleHints();
		registerReceiver(syncReceiver, new IntentFilter(
				"com.selnevik.egoTimer.BROADCAST_PUSH_SYNC_COMPLETE"));
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);
		if (calendarController != null) {
			saveState(outState);
		}
	}

	/**
	 * Measured on focus, when layout has finished. The 0 sentinels make each value measured only
	 * once.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {

		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			if (menuRight == 0) {
				View v = findViewById(R.id.imgMainMenu);
				menuRight = v.getRight();
			}
			if (topBarBottom == 0) {
				View v = findViewById(R.id.llTopBar);
				topBarBottom = v.getBottom();
			}
		}
	}

	/**
	 * Runs 400ms later so the day view has time to fill. The hint shows only if the day container
	 * holds at least one child, and it is marked shown when its dialog callback fires.
	 */
	public void showMoveResizeHint() {
		boolean shownHint = prefs.isShownHintMoveResizeApp();
		if (shownHint) {
			return;
		}
		Handler handler = new Handler();
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				DayView v = calendarController.getDayView();
				if (v == null) {
					return;
				}
				RelativeLayout appWrap = v.dayContainer;
				if (appWrap == null) {
					return;
				}
				boolean hasAppointments = appWrap.getChildCount() > 0;

				if (!hasAppointments) {
					return;
				}

				Callback callback = new Callback() {
					@Override
					public void onResult(Object result) {
						prefs.markMoveResizeHintShown();
					}
				};
				MessageDialog.showMessageDialog(Cal_Loader.this,
						getString(R.string.HintMoveResizeAppointment), callback);
			}
		};
		handler.postDelayed(runnable, 400);
	}

	/**
	 * Delays the first hint by 400ms after resume.
	 */
	public void scheduleHints() {

		Handler handler = new Handler();
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				showNextHint();

			}
		};
		handler.postDelayed(runnable, 400);
	}

	/**
	 * Shows at most one hint per call, in this order: the scroll overlay, then long-click on an
	 * appointment, then long-click on daily tasks. The last one appears only when the expanded
	 * view and the tasks view are both on. Each later hint needs a day view.
	 */
	public void showNextHint() {
		if (!prefs.isShownHintCalendarScroll()) {
			showHintOverlay();
		} else {
			DayView v = calendarController.getDayView();
			if (v == null) {
				return;
			}
			if (!prefs.isShownHintLongClickOnApp()) {

				Callback callback = new Callback() {
					@Override
					public void onResult(Object result) {
						prefs.markLongClickOnAppHintShown();
					}
				};
				MessageDialog.showMessageDialog(this,
						getString(R.string.HintLongClickOnAppointment),
						callback);
			} else {
				DayView dayView = calendarController.getDayView();
				if (dayView != null && !prefs.isLongClickDailyTasks()
						&& prefs.isShowExpView() && prefs.isTasksView()) {
					showLongClickHint();
				}
			}
		}
	}

	public void openSettings() {
		Intent i = new Intent(this, Settings.class);
		Bundle extras = new Bundle();
		extras.putString("origin", "Calendar");
		i.putExtras(extras);
		startActivity(i);
	}

	/**
	 * Filters the task list by the goal's title as list id and by the goal's row id.
	 */
	public void openTasksForGoal(String goalId) {
		String listId = database.getGoalTitle(goalId);
		Intent i = new Intent(this, ToDoList.class);
		Bundle extras = new Bundle();
		extras.putString("FilterByList", listId);
		extras.putString("strFilterGoalRowId", goalId);
		i.putExtras(extras);
		startActivity(i);
	}

	/**
	 * Without contacts permission, a rationale is shown and Birthdays starts from its callback;
	 * with permission, it starts at once.
	 */
	public void openBirthdays() {

		if (!PermissionHelper.hasContactsPermission(this)) {
			PermissionHelper.showContactsRationale(this, new Callback() {
				@Override
				public void onResult(Object result) {
					startBirthdays();
				}
			}, null);
			return;
		}

		startBirthdays();
	}

	/**
	 * Sends currDateString as last set, plus the current view key under calendar_sheet, the same
	 * extra name getCalendarSheet reads. The result arrives as request 23.
	 */
	public void openEditAssignedTime(String rowId) {

		launchedActivity = true;
		Intent i = new Intent(this, EditAssignedTime.class);
		Bundle extras = new Bundle();
		extras.putString("RowId", rowId);
		extras.putString("currDateString", currDateString);
		extras.putString("origin", "Calendar");

		extras.putString("calendar_sheet", calendarController
				.getCurrentView().getKey().toString());

		i.putExtras(extras);
		startActivityForResult(i, 23);
	}

	/**
	 * Refreshes currDateString before building the extras. In calendar-provider mode it sends the
	 * instance's times, title, all-day value, event id, calendar, timezone and notes; otherwise it
	 * sends only the row id.
	 */
	public void openEditOccurrence(String rowId, String id, String sBegin,
                                   String sEnd, String aName, String sDur, String calId, String tz,
                                   String notes) {

		launchedActivity = true;
		updateCurrentDateString();

		reopenRequested = true;
		Intent i = new Intent(this, EditOccurrence.class);
		Bundle extras = new Bundle();
		if (useCalendarProvider) {
			extras.putString("instance_start", sBegin);
			extras.putString("instance_end", sEnd);
			extras.putString("strTitle", aName);
			extras.putString("ALL_DAY", sDur);
			extras.putString("appointment_rowid", id);
			extras.putString("calendarID", calId);
			extras.putString("event_timezone", tz);
			extras.putString("description", notes);

		} else {

			extras.putString("RowId", rowId);

		}
		extras.putString("currDateString", currDateString);
		extras.putString("origin", "Calendar");
		extras.putString("calendar_sheet", calendarController
				.getCurrentView().getKey().toString());

		i.putExtras(extras);
		startActivityForResult(i, 23);
	}

	/**
	 * The first press opens the adder for an appointment, preset to the shown date or, with no day
	 * view, to now. A press while the adder is open submits the typed text.
	 */
	@Override
	public void submitAdderText() {

		if (adder.isOpen == false) {
			adder.setItemKind(TaskAdder.ItemKind.Appointment);
			adder.openAdder(true);
			if (calendarController.getDayView() != null) {
				adder.setPresetDate(calendarController.getCalendar());
			} else {
				adder.setPresetDate(Calendar.getInstance());
			}
			setAdderOpen(true, true);

		} else {
			String et = adder.editText.getText().toString();

			adder.submitText(et);
		}
		closeMainMenu(false);
	}

	/**
	 * Reports whether any task matches the list and goal at savedTimestamp. The cursor is closed
	 * before the result is returned.
	 */
	public boolean hasRowsMatching(String rowId, String listId) {
		Cursor dayCursor = database.getTasksByCategoryAndGoal(listId, rowId,
				savedTimestamp);
		boolean useDayView = dayCursor.getCount() > 0;
		dayCursor.close();
		return useDayView;
	}
}
