/*
 * Runs the calendar screen. It turns touches on the day, month, vertical-week and horizontal-week
 * panels into long-press timers, appointment drags, scrolling, and taps that open editors or the
 * new-appointment dialog. Each touch event first re-reads the four selected* panel fields from
 * calendarController, and onTouchEvent shares longPressPending with three Runnables posted 300 ms
 * after a press. onCreate builds the controllers in a fixed order: renderer, side panel,
 * calendarController, then dragController. onResume registers the sync receiver and calls
 * loadSettings, and onWindowFocusChanged sizes the grid. Items picked in the side panel are
 * created at once, remembered in pendingRowId or pendingRowKey, and selected again once the agenda
 * reloads.
 */
package com.selnevik.egoTimer.Cal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import app.agenda.AgendaBuilder;
import app.agenda.AgendaBuilder2;
import app.agenda.AgendaCallback;
import app.ui.TaskAdder.ItemKind;
import app.util.DateTimeUtils;
import app.util.DeviceUtils;
import app.util.ReviewHelper;
import app.util.SharingsLogHelper;

import com.selnevik.egoTimer.Cal.CalendarRenderer.CalendarMode;
import com.selnevik.egoTimer.Cal.CalendarItem.PanelOrientation;
import com.selnevik.egoTimer.Cal.CalendarItem.PanelViewType;
import com.selnevik.egoTimer.Edit.EditAppointment;
import com.selnevik.egoTimer.Edit.EditGoal;
import com.selnevik.egoTimer.Edit.EditTask;
import com.selnevik.egoTimer.Settings;
import com.selnevik.egoTimerPlus.R;

import java.util.Calendar;

import app.callback.Callback;
import listeners.ScrollListener;
import listeners.ViewFactory;
import calendar.CalendarStore;

/**
 * Extends Cal_Loader and uses fields it does not declare, such as calendarController,
 * syncController, pendingRowId, launchedActivity, hintShown and the day, month, year, hour and
 * minute fields. These come from the superclass chain.
 */
public class _Calendar extends Cal_Loader {
	/**
	 * The four selected* fields are reassigned from calendarController at the start of every
	 * onTouchEvent. Each is null while its panel is not shown, and every use below checks for
	 * that.
	 */
	DayView selectedDayView;
	MonthView selectedSlotView;
	WeekView selectedWeekView;
	/**
	 * The field named selectedMonthView holds a WeekView2, while selectedSlotView holds the
	 * MonthView.
	 */
	WeekView2 selectedMonthView;
	ViewGroup rootView;
	LinearLayout rootHolder;
	/**
	 * Set on ACTION_DOWN when a long-press Runnable is posted. It is cleared by movement past the
	 * slop, by cancel, by up, by endDrag and by the Runnables themselves. A posted Runnable acts
	 * only while this is still true, so clearing it is how a pending long press is cancelled
	 * without removing it from the Handler.
	 */
	boolean longPressPending;
	/**
	 * Created in onCreate before initControllers, because the CalendarRenderer constructor
	 * receives it.
	 */
	CalendarStore syncManager2;
	int startHour;
	int hourHeight;
	Vibrator vibrator;
	boolean touchLocked;
	/**
	 * Created in onCreate only after initControllers, because it needs the CalendarController.
	 * endDrag and every touch path dereference it.
	 */
	AppointmentDragger dragController;
	CalendarRenderer viewController;

	/**
	 * Coordinates of the most recent ACTION_MOVE, compared with downX and downY to find the scroll
	 * distance.
	 */
	private float lastTouchX = 0;
	private float lastTouchY = 0;
	/**
	 * Pixel threshold for turning a move into a committed scroll. The default of 15 is replaced in
	 * onCreate by toDp(12).
	 */
	int touchSlop = 15;
	/**
	 * Set when a touch opens the appointment dialog, and cleared by onDialogCancel and onPause.
	 */
	boolean touchInProgress = false;

	/**
	 * Set by onTouchDayChanged so that agendaLoadedListener selects the item that was just
	 * created.
	 */
	boolean pendingSelection = false;
	/**
	 * pendingMover, pendingRowId2 and pendingAssignedTime come from the intent extras read in
	 * loadSettings, and agendaLoadedListener consumes them.
	 */
	boolean pendingMover = false;
	String pendingRowId2 = "";
	boolean pendingAssignedTime = false;
	private float downX;
	private float downY;

	boolean vibrateEnabled = true;
	/**
	 * A value of -1 marks "never checked", so the first checkDayChanged call only records today
	 * and does not report a change.
	 */
	int currentYear = -1;
	int currentDayOfYear = -1;

	/**
	 * Set by initControllers and consumed by the first updateGridSize call.
	 */
	boolean needsGridSize = false;

	/** Handles clicking and selecting the task button. */
	private ViewFactory itemListener = new ViewFactory() {
		@Override
		public void onSelected(Object item) {
			// A null item does nothing. When the agenda panel is shown, nothing happens either.
			String tempItem = (String) item;
			if (tempItem != null) {
				if (calendarController.getDayView() != null) {
					// With the day view shown, the task event is created at once. Its row id goes
					// to pendingRowId and pendingRowKey is cleared, so agendaLoadedListener takes
					// the task branch after onTouchDayChanged reloads the view.
					String rowId = calendarController.createTaskEvent(tempItem);
					pendingRowKey = "";
					pendingRowId = rowId;
					onTouchDayChanged(true);
				} else if (calendarController.getAgendaView() == null) {
					// Without a day view, the picker opens in Month mode if the month panel is
					// shown and in Week mode otherwise, so both week panels use Week.
					PanelViewType viewType = PanelViewType.Week;
					if (calendarController.getMonthView() != null) {
						viewType = PanelViewType.Month;
					} else if (calendarController.getWeekVerticalView() == null) {
						calendarController.getWeekHorizontalView();
					}
					openPicker(calendarController.getYear(), calendarController.getDayOfYear(), tempItem, viewType);
				}
			}
		}

		@Override
		public void onLongSelected(Object item) {
			String tempItem = (String) item;
			calendarController.cancelAllLoads();
			syncController.setActive(true);
			// launchedActivity makes the next loadSettings reload the view and reactivate the side
			// panel when the editor returns.
			launchedActivity = true;
			openEditTask(tempItem);
		}
	};

	/** Handles clicking and selecting the goal button. */
	private ViewFactory goalListener = new ViewFactory() {
		@Override
		public void onSelected(Object item) {
			String tempItem = "";
			String tempType = "";
			// Here the item is a String[] of {id, type}, but onLongSelected casts it to a plain
			// String. A null type falls back to "goal".
			String[] arr = (String[]) item;
			tempItem = arr[0];
			tempType = arr[1];
			if (tempType == null)
				tempType = "goal";
			if (tempItem != null) {
				if (calendarController.getDayView() != null) {
					// This acts only when the day view is shown. The assigned-time key goes to
					// pendingRowKey and pendingRowId is cleared, so agendaLoadedListener takes the
					// assigned-time branch.
					String key = calendarController.createAssignedTimeEvent(tempItem, tempType);
					pendingRowId = "";
					pendingRowKey = key;
					onTouchDayChanged(true);

				}
			}
		}

		@Override
		public void onLongSelected(Object item) {
			String tempItem = "";
			tempItem = (String) item;
			calendarController.cancelAllLoads();
			openEditGoal(tempItem);
		}
	};

	/** Handles clicking and selecting the category button. */
	private ViewFactory categoryListener = new ViewFactory() {
		@Override
		public void onSelected(Object item) {
			String tempItem = "";
			String tempType = "";
			// Same layout as goalListener: {id, type}, with the type defaulting to "category".
			// Only the day view reacts.
			String[] arr = (String[]) item;
			tempItem = arr[0];
			tempType = arr[1];
			if (tempType == null)
				tempType = "category";
			if (tempItem != null) {
				if (calendarController.getDayView() != null) {
					String key = calendarController.createAssignedTimeEvent(tempItem, tempType);
					pendingRowId = "";
					pendingRowKey = key;
					onTouchDayChanged(true);
				}
			}
		}

		@Override
		public void onLongSelected(Object item) {
			String tempItem = "";
			tempItem = (String) item;
			calendarController.cancelAllLoads();
			openEditCategory(tempItem);
		}
	};

	/**
	 * A false result is ignored. When the sync completes, pending loads are dropped before the
	 * current view is rebuilt, and the current-time marker of the day view moves only while
	 * calendarController reports the time as in range.
	 */
	BooleanCallback syncCompleteListener = new BooleanCallback() {

		@Override
		public void onResult(boolean isComplete) {
			if (isComplete) {
				calendarController.cancelAllLoads();
				calendarController.refreshCurrentView(true);
				DayView dview = calendarController.getDayView();
				if (dview != null) {
					if (calendarController.isTimeInRange()) {
						dview.updateMarker();
					}
				}
			}
		}
	};

	/** Opens the appointment dialog when a long press on the month view is still pending. */
	Runnable slotLongPressRunnable = new Runnable() {
		@Override
		public void run() {
			if (longPressPending) {
				if (selectedSlotView != null) {
					onWeekTouched(selectedSlotView.selectedYear, selectedSlotView.selectedDay);
				}
				longPressPending = false;
				cancelDrag();
			}
		}
	};

	/** Handles a pending long press on a week view. */
	Runnable weekLongPressRunnable = new Runnable() {
		@Override
		public void run() {
			if (longPressPending) {

				if (selectedWeekView != null) {
					onWeekTouched(selectedWeekView.selectedYear, selectedWeekView.selectedDay);
				}else if (selectedMonthView!=null){
					
					if (selectedMonthView.weekView != null && !selectedMonthView.readOnlyFlag.equals("1")) {
						if (vibrateEnabled) {
							vibrator.vibrate(50); // vibrate
						}
						dragController.startEditing(selectedMonthView, CalendarMode.WeekHoriz, true, false, -1);
					} else {
						selectDailyAt(selectedMonthView.year, selectedMonthView.dayOfYear, selectedMonthView.minutes);
					}
					
					
				}
				
				cancelDrag();
				longPressPending = false;
			}
		}
	};

	/** Handles a pending long press on the day view. */
	Runnable dayLongPressRunnable = new Runnable() {
		@Override
		public void run() {
			if (longPressPending) {
				if (selectedDayView != null) {
					onDayTouched(selectedDayView.year, selectedDayView.dayOfYear, selectedDayView.steps);
				}
				cancelDrag();
				longPressPending = false;
			}
		}
	};

	/**
	 * The key of an assigned-time event waiting to be selected. The empty string means none.
	 */
	public String pendingRowKey = "";

	/** Selects the pending item once the day view has been loaded. */
	public AgendaCallback agendaLoadedListener = new AgendaCallback() {
		@Override
		public void onAgendaLoaded() {
			if (pendingSelection) {
				// The flag is cleared before the null checks, so if no day view is shown when the
				// load finishes, the pending selection is dropped, not retried.
				pendingSelection = false;
				selectedDayView = calendarController.getDayView();
				String rowId;
				String rowKey;
				if (pendingRowId != null && pendingRowId.length() > 0) {
					if (selectedDayView == null) {
						return;
					}
					selectedDayView.kind = 0;
					rowId = pendingRowId;
					rowKey = AppointmentListBuilder.TYPE_TASK;
				} else {
					if (pendingRowKey == null || pendingRowKey.length() <= 0) {
						return;
					}
					if (selectedDayView == null) {
						return;
					}
					selectedDayView.kind = 1;
					rowId = pendingRowKey;
					rowKey = AppointmentListBuilder.TYPE_ASSIGNED_TIME;
				}
				// true marks the selection as coming from a fresh creation. The mover path below
				// passes false.
				selectItem(rowId, rowKey, true);
				selectedDayView.dayContainer.invalidate();
			} else if (pendingMover) {
				pendingMover = false;
				if (pendingAssignedTime) {
					selectItem(pendingRowId2, AppointmentListBuilder.TYPE_ASSIGNED_TIME, false);
					pendingAssignedTime = false;
				} else {
					selectItem(pendingRowId2, AppointmentListBuilder.TYPE_TASK, false);
				}
			}
		}
	};

	/**
	 * The Y position of the last ACTION_DOWN, used as the baseline for the 20 px test.
	 */
	float lastScrollY = 0;

	/** Collapses the side panel once the finger moved more than 20px vertically. */
	public ScrollListener touchListener = new ScrollListener() {
		@Override
		public void onScroll(Object param) {
			syncController.setActive(false);
		}

		// For example, a down at y=100 followed by a move to 121 gives 21 > 20 and deactivates the
		// panel. A move to 120 does not.
		@Override
		public void onTouch(MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				lastScrollY = event.getY();
			}
			if (event.getAction() == MotionEvent.ACTION_MOVE) {
				if (Math.abs(lastScrollY - event.getY()) > 20.0F) {
					syncController.setActive(false);
				}
			}
		}
	};

	/** Blocks the panel touch handling while the side panel is being touched. */
	public ScrollListener panelTouchListener = new ScrollListener() {
		// Any scroll reported by the panel also deactivates it.
		@Override
		public void onScroll(Object param) {
			syncController.setActive(false);
		}

		@Override
		public void onTouch(MotionEvent event) {
			// While touchBlocked is true, onTouchEvent returns false at once, so panel touches
			// never reach the calendar gesture code.
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				touchBlocked = true;
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				touchBlocked = false;
			}
		}
	};

	/**
	 * Stores the current year and day-of-year on every call and reports whether either changed
	 * since the previous call. For example, the first call (currentDayOfYear -1) records day 45
	 * and returns false. A later call on day 46 returns true.
	 */
	private boolean checkDayChanged() {
		boolean firstCheck = currentDayOfYear == -1;
		boolean result = false;
		final Calendar cal = Calendar.getInstance();
		int yearNow = cal.get(Calendar.YEAR);
		int dayNow = cal.get(Calendar.DAY_OF_YEAR);
		if (yearNow != currentYear) {
			result = true;
		}
		if (dayNow != currentDayOfYear) {
			result = true;
		}
		currentYear = yearNow;
		currentDayOfYear = dayNow;
		return result && !firstCheck;
	}

	/**
	 * Used by the horizontal-week long press on empty space. It moves the controller's Calendar to
	 * the given day and copies the day and zero-based month into the activity's fields for
	 * showAppointmentDialog.
	 */
	private void selectDailyAt(int year, int dayOfYear, int minutes) {
		if (selectedMonthView != null) {

			if (vibrateEnabled) {
				vibrator.vibrate(50);
			}

			touchInProgress = true;

			calendarController.getCalendar().set(Calendar.YEAR, year);
			calendarController.getCalendar().set(Calendar.DAY_OF_YEAR, dayOfYear);

			day = calendarController.getCalendar().get(Calendar.DAY_OF_MONTH);
			month = calendarController.getCalendar().get(Calendar.MONTH); // first month should be zero
			this.year = year;
			// minutesToTime already writes hour and minute itself. The reassignment from its array
			// gives the same values.
			int[] arr = minutesToTime(minutes);
			hour = arr[0];
			minute = arr[1];

			calendarController.updateDayViews();
			selectedMonthView.refreshView();
			showAppointmentDialog(year, month, day, "touchDaily");

		}
	}

	/** Clears the long click flag and the touched view. */
	private void resetSelection() {
		calendarController.releaseAllViews(false);
		longPressPending = false;
	}

	private void clearReloadFlag() {
		// onCreate sets hintShown to true, so the first loadSettings skips the reload checks.
		// Clearing the flag here lets every later loadSettings run them.
		hintShown = false;
	}

	/**
	 * The title argument travels under the key "rowId", and the view type travels as its enum
	 * name.
	 */
	private void openPicker(int yearCode, int dayCode, String title, PanelViewType viewType) {
		Intent myIntent = new Intent(this, _Calendar_Picker.class);
		Bundle b = new Bundle();
		b.putString("rowId", title);
		b.putString("startWith", viewType.toString());
		b.putInt("year", yearCode);
		b.putInt("dayOfYear", dayCode);
		myIntent.putExtras(b);
		startActivity(myIntent);
	}

	@Override
	public void openMainMenu(boolean close) {
		super.openMainMenu(close);
	}

	/**
	 * Order matters. The renderer must exist before applySettings and initGestures use it.
	 * initGestures must create syncController before the CalendarController constructor receives
	 * it, and the panel is then handed the new controller in return.
	 */
	public void initControllers(PanelViewType viewType, Calendar date, boolean shouldLoad, boolean setAdder) {
		viewController = new CalendarRenderer(this, this, cloudSync, prefs, database, syncManager2);
		applySettings();

		// Grid size is applied once the window has focus
		needsGridSize = true;

		initGestures();

		calendarController = new CalendarController(rootView, viewController, this, syncController);
		syncController.setPanelState(calendarController);

		if (date != null) {
			calendarController.setCurrentDate(date);
		}

		applyViewMode(viewType, shouldLoad, setAdder);
	}

	/**
	 * We only need to release pressed views
	 */
	public void cancelDrag() {
		endDrag();
	}

	/**
	 * Handles a touch on a panel day view.
	 */
	public void onDayTouched(int year, int dayOfYear, int minutes) {
		if (selectedDayView != null) {
			if (selectedDayView.touched) {
				if (vibrateEnabled) {
					vibrator.vibrate(50);
				}
				touchInProgress = true;
				calendarController.getCalendar().set(Calendar.YEAR, year);
				calendarController.getCalendar().set(Calendar.DAY_OF_YEAR, dayOfYear);
				day = calendarController.getCalendar().get(Calendar.DAY_OF_MONTH);
				month = calendarController.getCalendar().get(Calendar.MONTH); // first month should be zero
				this.year = year;

				hour = 10;
				minute = 0;
				// The activity's day, month, year, hour and minute fields must be set before
				// showAppointmentDialog, which receives only the date parts.
				calendarController.updateDayViews();
				selectedDayView.resetLastTap();

				showAppointmentDialog(year, month, day, "touchDailyAllDay");
			} else {

				if (selectedDayView.selectedView != null) {
					if (selectedDayView.selectedView != null && !selectedDayView.readOnlyFlag.equals("1")) {
						if (vibrateEnabled) {
							vibrator.vibrate(50); // vibrate
						}
						dragController.startEditing(selectedDayView, CalendarMode.Day, true, false, -1);
					}
				} else {
					if (vibrateEnabled) {
						vibrator.vibrate(50);
					}
					touchInProgress = true;
					calendarController.getCalendar().set(Calendar.YEAR, year);
					calendarController.getCalendar().set(Calendar.DAY_OF_YEAR, dayOfYear);
					day = calendarController.getCalendar().get(Calendar.DAY_OF_MONTH);
					month = calendarController.getCalendar().get(Calendar.MONTH); // first month should be zero
					this.year = year;
					int[] arr = minutesToTime(minutes);
					hour = arr[0];
					minute = arr[1];
					calendarController.updateDayViews();
					selectedDayView.resetLastTap();
					showAppointmentDialog(year, month, day, "touchDaily");
				}
			}
		}
	}

	/**
	 * Handles a touch on a panel week view.
	 */
	public void onWeekTouched(int year, int day) {
		if (vibrateEnabled) {
			vibrator.vibrate(50);
		}
		calendarController.setYearAndDay(year, day);
		this.day = calendarController.getCalendar().get(Calendar.DAY_OF_MONTH);
		this.month = calendarController.getCalendar().get(Calendar.MONTH); // first month should be zero
		this.year = year;
		touchInProgress = true;
		calendarController.updateDayViews();
		showAppointmentDialog(year, month, this.day, "touchMoWe");
		launchedActivity = true;
	}

	@Override
	public void refreshAfter(String refresh) {
		super.refreshAfter(refresh);
	}

	/**
	 * Selects the given day and highlights it.
	 */
	public void highlightCell(PanelOrientation panelType) {
		int yearTmp;
		int dayTmp;
		View selectedTmp;
		int selectedBg;
		int defaultBg;
		if (panelType == PanelOrientation.Vertical) {
			yearTmp = selectedWeekView.selectedYear;
			dayTmp = selectedWeekView.selectedDay;
			selectedTmp = selectedWeekView.selectedView;
			selectedBg = selectedWeekView.selectedBackground;
			defaultBg = selectedWeekView.defaultBackground;
		} else {
			yearTmp = selectedMonthView.year;
			dayTmp = selectedMonthView.dayOfYear;
			selectedTmp = selectedMonthView.selectedGroup;
			selectedBg = selectedMonthView.selectedBackground;
			defaultBg = selectedMonthView.cellBackground;
		}
		calendarController.goToDate(yearTmp, dayTmp);
		if (calendarController.calendarState.isSelectedDay(yearTmp, dayTmp)) {
			selectedTmp.setBackgroundResource(selectedBg);
		} else {
			selectedTmp.setBackgroundResource(defaultBg);
		}

		if (panelType == PanelOrientation.Vertical) {
			selectedWeekView.selectedView = null;
		} else {
			selectedMonthView.selectedGroup = null;
		}
	}

	/** Sets the grid size and cell sized. */
	public void updateGridSize(boolean isLandscape) {
		calendarController.calendarState.setGridWidth(rootHolder.getWidth());
		calendarController.calendarState.setGridHeight(rootHolder.getHeight());
		calendarController.calendarState.calculateCellSize(isLandscape, calHelper.getHeaderHeight());
		if (needsGridSize) {
			calendarController.countDownLatches();
			needsGridSize = false;
		}
	}

	/** Determines which view should be first. */
	public void applyViewMode(PanelViewType viewType, boolean shouldLoad, boolean setAdder) {
		if (shouldLoad) {
			calendarController.initializeAgendaView(goalId);
		} else if (setAdder) {
			calendarController.initializeViewsWithAgenda(viewType);
		} else {
			calendarController.initializeViewsWithoutAgenda(viewType);
		}
	}

	/** Creates the side panel controller and sets its callbacks. */
	public void initGestures() {
		syncController = new ExpandedCalendarController(rootHolder, viewController, touchListener, createTaskListener, itemActionListener, syncCompleteListener);
		syncController.setCallbacks(itemListener, goalListener, categoryListener);
		syncController.initViews();
	}

	/** Clears the long click flag and the touched view. */
	public void endDrag() {
		// The snapped start and end are reset to -1 here, and only here and in cancelDrag.
		calendarController.releaseAllViews(true);
		longPressPending = false;
		dragController.snappedStart = -1;
		dragController.snappedEnd = -1;
	}

	/** Updates the selected day view and resets the background if no day view is shown. */
	public void restoreDayView() {
		// Refreshes the cached day view. With no day view shown, the mainll1 layout falls back to
		// the theme background.
		selectedDayView = calendarController.getDayView();
		if (selectedDayView == null) {
			findViewById(R.id.mainll1).setBackgroundResource(Settings.getThemeBackgroundColorRes());
		}
	}

	/** Determines the time based on a number of minutes, rounded down to half hours. */
	public int[] minutesToTime(int selectedMinutes) {
		int[] result = new int[2];
		hour = selectedMinutes / 60;
		minute = selectedMinutes % 60;
		minute = (int) Math.floor(minute / 30) * 30;
		if (minute > 45) {
			minute = 0;
			hour++;
		}
		result[0] = hour;
		result[1] = minute;
		return result;
	}

	/** Loads preferences. */
	public void applySettings() {
		// Called from initControllers and again on every onStart, so the renderer's selected date
		// is reset to today each time.
		viewController.setBaseHeight(screenWidth);
		viewController.setDensity(density);
		viewController.setDayImageView(calendarButton);
		viewController.setWeekMode(prefs.getWeekMode());
		viewController.setShowDetails(super.isLargeScreen);
		viewController.setHighlighted(prefs.isHighlightEnabled());
		viewController.setStartTime(prefs.getDailyHoursStart(), prefs.getStartMinute());

		final Calendar cal = Calendar.getInstance();
		viewController.setSelectedDate(cal.get(Calendar.YEAR), cal.get(Calendar.DAY_OF_YEAR), cal.get(Calendar.MONTH));
		viewController.setLabel(prefs.getLabelMode());
	}

	/** Updates the side panel and the day titles for the given layout. */
	public void refreshDetails(boolean isLargeScreen) {
		syncController.setExpanded(isLargeScreen, false);
		DayView dayView = calendarController.getDayView();
		if (dayView != null) {
			dayView.refreshDayTitles(calendarController.getCalendar(), isLargeScreen);
		}
	}

	/**
	 * Searches the day container's children for the first view whose tag matches both id and type.
	 * Every non-null tag must be an AgendaBuilder2.AppointmentTag, or the cast throws
	 * ClassCastException.
	 */
	public void selectItem(String rowId, String rowKey, boolean wasPreviouslyDrag) {
		selectedDayView = calendarController.getDayView();
		if (selectedDayView != null) {
			selectedDayView.selectedView = null;

			// Search for value
			int viewCount = selectedDayView.dayContainer.getChildCount();
			for (int i = 0; i < viewCount; i++) {
				View tmpView = selectedDayView.dayContainer.getChildAt(i);
				if (tmpView != null) {

					AgendaBuilder2.AppointmentTag bTag = (AgendaBuilder2.AppointmentTag) tmpView.getTag();
					if (bTag != null) {
						if (bTag.id.equals(rowId) && bTag.type.equals(rowKey)) {
							selectedDayView.selectedView = tmpView;
							break;
						}
					}
				}
			}

			// Both pending values are cleared whether or not a match was found, so an unmatched
			// selection is not retried.
			pendingRowId = "";
			pendingRowKey = "";
			if (selectedDayView.selectedView != null) {
				selectedDayView.selectedBackground = selectedDayView.selectedView.getBackground();
				selectedDayView.rowId = rowId;
				selectedDayView.readOnlyFlag = "0";

				// startEditing receives 1 for an assigned time and 0 for any other type.
				int rowKeyInt = 0;
				if (rowKey.equals(AppointmentListBuilder.TYPE_ASSIGNED_TIME)) {
					rowKeyInt = 1;
				}
				dragController.startEditing(calendarController.getDayView(), CalendarMode.Day, wasPreviouslyDrag, true, rowKeyInt);
			}
		}
	}

	@Override
	public void onDialogCancel() {
		super.onDialogCancel();
		// When the agenda is not shown, pending loads are dropped and the current view is
		// reloaded. The agenda data is then loaded in every case.
		calendarController.cancelAllLoads();
		if (calendarController.getAgendaView() == null) {
			calendarController.refreshCurrentView(true);
		}
		calendarController.loadAgendaData(calendarController.getAgendaView());
		touchInProgress = false;
	}

	@Override
	public void onTouchDayChanged(boolean modified) {
		super.onTouchDayChanged(modified);
		// Setting pendingSelection before onDialogCancel triggers the reload means
		// agendaLoadedListener selects the new item once loading finishes.
		pendingSelection = true;
		onDialogCancel();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {

		// With the calendar provider in use, the chosen calendar id is stored as the default and
		// selected. DateTimeUtils.parseLongOrZero parses it to a long.
		case 50:
			if (data == null)
				break;

			Bundle extras = data.getExtras();

			if (extras != null) {
				String checkedGoogleName = extras.getString("googleCalendarID");

				if (useCalendarProvider && checkedGoogleName != null) {
					prefs.setDefaultCalendarId(checkedGoogleName);
					syncManager2.selectCalendar(DateTimeUtils.parseLongOrZero(checkedGoogleName), true);
				}

			}

			break;

		default:
			break;

		}
	}

	@Override
	public void onCreate(Bundle bundle) {
		// The theme and orientation are applied right after the superclass creates the activity,
		// and prefs must already be usable at that point.
		super.onCreate(bundle);
		setTheme(android.R.style.Theme_NoTitleBar);
		setRequestedOrientation(prefs.getOrientationCode());

		syncManager2 = new CalendarStore(this);
		vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		rootView = (ViewGroup) findViewById(R.id.llRoot);
		rootHolder = (LinearLayout) findViewById(R.id.llRootHolder);
		
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		Calendar initDate = getIntentDate();
		PanelViewType viewType = getCalendarSheet();
		// A state saved in the bundle takes precedence over the date and sheet taken from the
		// intent.
		Calendar calendar = restoreDate(bundle, initDate);
		PanelViewType calendarSheet = restoreCalendarSheet(bundle, viewType);

		// hintShown set here makes the first loadSettings skip its reload checks.
		hintShown = true;
		launchedActivity = false;

		boolean goalLoad = consumeGoalLoad();
		boolean shouldLoad = consumeCalPickerResult() || consumeForceDaily();
		// goalLoad becomes initControllers' shouldLoad, which builds the agenda. The picker or
		// force-daily result becomes setAdder.
		initControllers(calendarSheet, calendar, goalLoad, shouldLoad);

		dragController = new AppointmentDragger(calendarController, this);
		dragController.setMarkers(moverTop, moverBottom, editIcon);
		touchSlop = toDp(12);

		cloudSync.startSyncServiceIfIdle();

		vibrateEnabled = !DeviceUtils.isVibrationDisabled(this);

		// The wrong-token warning is shown once, and the flag is then cleared.
		if (prefs.isAutoSyncCloud() && prefs.isProblemWrongTokenCloudSync()) {
			Toast toast = Toast.makeText(this, getString(R.string.ThereWasProblemWrongTokenIsoTimerSync), Toast.LENGTH_LONG);
			toast.show();
			prefs.setProblemWrongTokenCloudSync(false);
		}

		ReviewHelper rh = new ReviewHelper(this);
		rh.showReviewIfEligible(new Callback() {
			
			@Override
			public void onDone(Object param) {
			}
		});

	}

	@Override
	public void onPause() {
		super.onPause();
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

		touchInProgress = false;

		// Android throws IllegalArgumentException when unregistering a receiver that is not
		// registered, so the failure is caught and only printed.
		try {
			unregisterReceiver(this.cloudSyncReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

		// Drag state on the day view and the horizontal week panel is reset whenever some panel is
		// shown.
		if (!calendarController.isNoViewShown()) {
			dragController.reset(selectedDayView, true);
			dragController.reset(selectedMonthView, true);
		}

		// Registered on every resume and unregistered in onPause, so sync broadcasts reach the
		// screen only while it is in the foreground.
		registerReceiver(this.cloudSyncReceiver, new IntentFilter("com.selnevik.egoTimer.BROADCAST_CLOUD_COMPLETE"));

		loadSettings();

	}

	@Override
	public void onStart() {
		super.onStart();
		// The database upgrade runs only until the preference records that the status column has
		// been added.
		if (!prefs.isDbColumnStatusAdded())
			database.upgradeDatabase();

		cloudSync.startSyncsIfTime(this);

		applySettings();

	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/** Handles touches on the calendar panels. */
	@Override
	public boolean onTouchEvent(MotionEvent event) {

		if (this.touchLocked) {
			return true;
		}

		if (touchBlocked) {
			return false;
		}

		{
			selectedDayView = calendarController.getDayView();
			selectedSlotView = calendarController.getMonthView();
			selectedWeekView = calendarController.getWeekVerticalView();
			selectedMonthView = calendarController.getWeekHorizontalView();
		}

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = event.getX();
			downY = event.getY();

			calendarController.startTouch(downX, downY);

			touchHandled = false;

			if (selectedDayView != null) {
				// lastX actually holds the down Y position and serves as the baseline for the
				// vertical drag offsets in ACTION_MOVE.
				dragController.lastX = downY;
				// A bound view means an appointment is already being edited. Its starting margin,
				// height and label position are saved for the drag, and the event returns at once
				// without scheduling a long press.
				View v = selectedDayView.boundView;
				if (v != null) {
					RelativeLayout.LayoutParams pa = (RelativeLayout.LayoutParams) v.getLayoutParams();
					dragController.startTop = pa.topMargin;
					dragController.startHeight = pa.height;

					View label = dragController.touchedView;
					if (label != null) {
						RelativeLayout.LayoutParams paLabel = (RelativeLayout.LayoutParams) label.getLayoutParams();
						dragController.labelTopMargin = paLabel.topMargin;
					}
					return true;
				} else if (!dragController.pendingCommit) {
					// Without a bound view, drag state is reset unless a commit is still pending.
					dragController.reset(selectedDayView, false);
				}
			}
			if (selectedMonthView != null) {
				dragController.lastX = downY;
				View v = selectedMonthView.overlay;
				if (v != null) {
					RelativeLayout.LayoutParams pa = (RelativeLayout.LayoutParams) v.getLayoutParams();
					dragController.startTop = pa.topMargin;
					dragController.startHeight = pa.height;

					View label = dragController.touchedView;
					if (label != null) {
						RelativeLayout.LayoutParams paLabel = (RelativeLayout.LayoutParams) label.getLayoutParams();
						dragController.labelTopMargin = paLabel.topMargin;
					}
				} else if (!dragController.pendingCommit) {
					dragController.reset(selectedMonthView, false);
				}
			}

			// On the horizontal panel, a selected empty cell is redrawn when no appointment is
			// under the finger and no drag is attached.
			if (selectedMonthView != null && selectedMonthView.selectedGroup != null && selectedMonthView.weekView == null && !dragController.attached) {
				selectedMonthView.refreshSelection();
			}

			/* Checks for long press if touch was added to base layer */

			if ((selectedSlotView != null) && (selectedSlotView.selectedView != null)) {
				// Each long-press Runnable is posted on a new Handler with the same 300 ms that
				// hasTimedOut uses on ACTION_UP.
				if (selectedSlotView.touchDownTime != 0) {
					longPressPending = true;
					new Handler().postDelayed(slotLongPressRunnable, 300);
				}
			}

			// If touched the weekView and an appointment was selected
			if ((selectedWeekView != null) && (selectedWeekView.selectedView != null)) {
				if (selectedWeekView.pressStartMillis != 0) {
					longPressPending = true;
					new Handler().postDelayed(weekLongPressRunnable, 300);
				}
			}

			if ((selectedMonthView != null) && (selectedMonthView.selectedGroup != null)) {
				if (selectedMonthView.pressStartMillis != 0) {
					longPressPending = true;
					new Handler().postDelayed(weekLongPressRunnable, 300);
				}
			}

			// If touched the dayView after a previous tap
			if (selectedDayView != null) {
				if (selectedDayView.lastTapTime != 0) {
					longPressPending = true;
					new Handler().postDelayed(dayLongPressRunnable, 300);
				}
			}

			break;
		case MotionEvent.ACTION_MOVE:
			lastTouchX = event.getX();
			lastTouchY = event.getY();

			// Moves are ignored while the controller animates, but the last position is still
			// recorded.
			if (calendarController.animating) {
				break;
			}

			// Dragging an edit handle (touchedView) updates the offset and cancels any long press.
			// Moving an attached appointment uses dragTop. The offset is down Y minus current Y,
			// so a down at 400 and a move to 350 give +50.
			if (selectedDayView != null && dragController.touchedView != null && selectedDayView.boundView != null) {
				float newDragTop = dragController.lastX - lastTouchY;
				dragController.updateDragOffset(newDragTop);
				longPressPending = false;
				selectedDayView.lastTapTime = 0;
				break;
			}

			if (selectedDayView != null && dragController.attached && selectedDayView.boundView != null) {
				float newDragTop = dragController.lastX - lastTouchY;
				dragController.dragTop(newDragTop);
				break;
			}

			if (selectedMonthView != null && dragController.touchedView != null && selectedMonthView.overlay != null) {
				float newDragTop = dragController.lastX - lastTouchY;
				dragController.updateDragOffset(newDragTop);
				longPressPending = false;
				selectedMonthView.pressStartMillis = 0;
				break;
			}

			if (selectedMonthView != null && dragController.attached && selectedMonthView.overlay != null) {
				float newDragTop = dragController.lastX - lastTouchY;
				dragController.dragTop(newDragTop);
				break;
			}

			// Only the dominant axis scrolls. For example, a down at (100,200) and a move to
			// (130,210) give dX=-30 and dY=-10; since 30 > 10, dY becomes 0, and 30 exceeds the
			// slop, so onScroll(-30, 0, true) runs.
			int dX = (int) (downX - lastTouchX);
			int dY = (int) (downY - lastTouchY);
			int absX = Math.abs(dX);
			int absY = Math.abs(dY);

			if (absX > absY) {
				dY = 0;
			} else {
				dX = 0;
			}

			if (absX > touchSlop || absY > touchSlop) {
				calendarController.onScroll(dX, dY, true);
				// touchHandled, reset on ACTION_DOWN, limits resetSelection to once per gesture.
				if (!touchHandled) {
					resetSelection();
					touchHandled = true;
				}
				longPressPending = false;
			} else {
				calendarController.onScroll(dX, dY, false);
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			longPressPending = false;
			break;
		case MotionEvent.ACTION_UP:

			// While the controller animates, lifting only ends the drag.
			if (calendarController.animating) {
				endDrag();
				break;
			}

			longPressPending = false;
			dragController.pending = true;
			touchBlocked = false;

			// The day and horizontal panels get the first chance to finish a drag, and a finished
			// drag consumes the lift.
			if (selectedDayView != null && dragController.endDrag(selectedDayView)) {
				break;
			}
			if (selectedMonthView != null && dragController.endDrag(selectedMonthView)) {
				break;
			}

			if (selectedSlotView != null && (selectedSlotView.selectedView != null)) {
				// A month cell held past 300 ms opens the dialog for that day, while a quick tap
				// only navigates to it.
				if (hasTimedOut(selectedSlotView.touchDownTime)) {
					onWeekTouched(selectedSlotView.selectedYear, selectedSlotView.selectedDay);
					calendarController.cancelAllLoads();
					endDrag();
					break;
				}
				calendarController.goToDate(selectedSlotView.selectedYear, selectedSlotView.selectedDay);
				endDrag();
				break;// empty space tap
			}

			if ((selectedWeekView != null && selectedWeekView.selectedView != null)) {
				if (hasTimedOut(selectedWeekView.pressStartMillis)) {
					calendarController.cancelAllLoads();
					onWeekTouched(selectedWeekView.selectedYear, selectedWeekView.selectedDay);
					endDrag();
					break;
				}
				highlightCell(PanelOrientation.Vertical);
				endDrag();
				break;// empty space tap
			}

			if (selectedMonthView != null && (selectedMonthView.selectedGroup != null || selectedMonthView.weekView != null)) {
				if (selectedMonthView.weekView != null) {
					launchedActivity = true;
					calendarController.cancelAllLoads();
					
					// Mode 3 opens an occurrence editor, mode 4 the goal editor, and any other
					// mode the generic tap handler.
					if (selectedMonthView.mode == 3) {
						openEditOccurrence(selectedMonthView.kind, selectedMonthView.occurrenceId, selectedMonthView.startDate, selectedMonthView.endDate, selectedMonthView.title, selectedMonthView.readOnlyFlag,
								selectedMonthView.calendarId, selectedMonthView.timezone, selectedMonthView.description);
					} else if (selectedMonthView.mode == 4) {
						openEditGoal(selectedMonthView.kind);
					} else {
						handleEventTap(selectedMonthView.kind, selectedMonthView.type, selectedMonthView.mode, true);
					}
					
					endDrag();
					break;// appointment tap
				}
				if (selectedMonthView.selectedGroup != null) {
					// An empty horizontal cell held past 300 ms opens the dialog, while a quick
					// tap highlights the cell.
					if (hasTimedOut(selectedMonthView.pressStartMillis)) {
						calendarController.cancelAllLoads();
						onWeekTouched(selectedMonthView.year, selectedMonthView.dayOfYear);
						
					} else {
						highlightCell(PanelOrientation.Horizontal);
					} 
					
					endDrag();
					break;// empty space tap
				}
				
				endDrag();
				calendarController.handleTouchMove(event.getX(), event.getY());
				break;
			}
			if (selectedDayView != null) {
				// A press on the diary area enables tasks by date instead of selecting anything.
				if (selectedDayView.diaryPressed) {
					calendarController.enableTasksByDate();
					endDrag();
					break;
				}
				if (selectedDayView.selectedView != null) {
					launchedActivity = true;
					calendarController.cancelAllLoads();
					
					if (selectedDayView.kind== 3) {
						openEditOccurrence(selectedDayView.rowId, selectedDayView.occurrenceId, selectedDayView.startDate, selectedDayView.endDate, selectedDayView.title, selectedDayView.readOnlyFlag,
								selectedDayView.calendarId, selectedDayView.timezone, selectedDayView.description);
					} else if (selectedDayView.kind == 4) {
						openEditGoal(selectedDayView.rowId);
					} else {
						handleEventTap(selectedDayView.rowId, selectedDayView.type, selectedDayView.kind, true);
					}
					
					endDrag();
					break;// appointment tap
				}
				// An empty day slot with a nonzero steps value opens the dialog only after a 300
				// ms hold, while a quicker lift just releases the views.
				if (selectedDayView.steps != 0 && !calendarController.animating) {
					if (hasTimedOut(selectedDayView.lastTapTime)) {
						if (!calendarController.animating) {
							calendarController.cancelAllLoads();
							onDayTouched(selectedDayView.year, selectedDayView.dayOfYear, selectedDayView.steps);
							endDrag();
							break;// empty space tap
						}
						/* fall through to deselect */
					} else {
						cancelDrag();
						break;// empty space tap
					}
				}
			}
			// Any lift not handled above ends the drag and passes the position to the controller.
			endDrag();
			calendarController.handleTouchMove(event.getX(), event.getY());
			break;
		}

		return true;
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Sizing waits for focus because rootHolder then has its laid-out dimensions.
		if (hasFocus) {
			boolean isLandscape = viewController.prefs.isLandscapeLayout();
			updateGridSize(isLandscape);
			refreshDetails(isLandscape);
		}
	}

	@Override
	public void loadSettings() {
		super.loadSettings();

		DateTimeUtils.logMessage("STARTUP");

		if (useCalendarProvider) {
			stringList = dayViewHelper.getAllAssignmentLinks();
		} else {
			stringList = dayViewHelper.getAllAssignmentLinks();
		}
		calendarController.setEventDays(stringList);

		startHour = Settings.getPrimaryColor();
		hourHeight = Settings.getPrimaryColor();
		calendarButton.setImageResource(Settings.getCalendarIcon(prefs.isTablet()));

		// Each extra is removed after reading, so it acts only on the first loadSettings after the
		// intent arrives.
		if (getIntent().hasExtra("showMoverForRowId")) {
			pendingRowId2 = getIntent().getStringExtra("showMoverForRowId");
			pendingMover = true;
			getIntent().removeExtra("showMoverForRowId");
		}
		if (getIntent().hasExtra("showMoverTypeAssignedTime")) {
			pendingAssignedTime = getIntent().getBooleanExtra("showMoverTypeAssignedTime", false);
			getIntent().removeExtra("showMoverTypeAssignedTime");
		} else {
			pendingAssignedTime = false;
		}

		// A change of date always reloads. Otherwise, once hintShown is cleared, exactly one
		// refresh reason applies in this priority: a resumed appointment editor, a returning
		// launched activity, global reload flags, then a day view marked for refresh.
		if (checkDayChanged()) {
			calendarController.refreshCurrentDate();
			calendarController.cancelAllLoads();
			calendarController.refreshCurrentView(true);
			syncController.setActive(true);
		} else if (!hintShown) {

			if (EditAppointment.resumed) {
				EditAppointment.resumed = false;
				calendarController.cancelAllLoads();
				calendarController.refreshCurrentView(true);
				syncController.setActive(true);
			} else {
				if (launchedActivity) {
					calendarController.cancelAllLoads();
					calendarController.refreshCurrentView(true);
				} else {
					if (Settings.reloadAppointments || Settings.reloadCalendars) {
						calendarController.cancelCurrentLoad();
						calendarController.refreshCurrentView(true);

						// The global reload flags are cleared after use, so the reload they ask
						// for runs only once.
						Settings.reloadAppointments = false;
						Settings.reloadCalendars = false;
					} else if (calendarController.getDayView() != null && calendarController.getDayView().needsRefresh) {
						calendarController.cancelAllLoads();
						calendarController.refreshCurrentView(true);
					}
				}

			}
		}

		DayView dv = calendarController.getDayView();
		if (dv != null) {
			if (calendarController.isTimeInRange()) {
				dv.updateMarker();
			}
			// needsRefresh is cleared on every call, whether or not a reload happened.
			dv.needsRefresh = false;
		}

		if (launchedActivity) {
			launchedActivity = false;
			syncController.setActive(true);
		}

		if (EditTask.wasResumed || EditGoal.resumed) {
			EditTask.wasResumed = false;
			EditGoal.resumed = false;
			syncController.setActive(true);
		}

		if (syncController.isActive()) {
			syncController.refresh(true);
		}

		// Runs after the checks, so every later call, including those from syncDoneListener and
		// the broadcast receiver, performs them.
		clearReloadFlag();

		viewController.loadStickers();

		SharingsLogHelper.onSharingsScreenShown(this, database, prefs, cloudSync, true, syncDoneListener);

		// A pending duplicate has priority over a login request. The automatic login prompt
		// appears only for a user who is not logged in and already has entries, and clearShowLogin
		// keeps it to one showing.
		if (isCreateDuplicate()) {
			String title = consumeDuplicateTitle();
			String extId = consumeDuplicateRowId();
			if (DateTimeUtils.isNotEmpty(title)) {
				adder.setPendingTitle(extId, ItemKind.Appointment);
				adder.submitText(title);
			}
		} else if (consumeLoginExtra()) {
			cloudSync.openLoginChooser(this, false);
		} else if (prefs.shouldShowLogin() && !prefs.isLoggedIn() && database.hasEntries()) {
			prefs.clearShowLogin();
			cloudSync.openLoginChooser(this, false);
		}

	}

	ViewFactory createTaskListener = new ViewFactory() {

		@Override
		public void onSelected(Object param) {
		}

		@Override
		public void onLongSelected(Object param) {
			DayView dayView = calendarController.getDayView();
			if (dayView != null) {
				openTaskAt(dayView);
			}
		}

		private void openTaskAt(DayView dayView) {
			// Opens the task adder and fills its date with the day view's date, reformatted by
			// reformatDateStringUtc to "yyyy-MM-dd HH:mm:ss".
			adder.setItemKind(ItemKind.Task);
			adder.openAdder(true);

			String date = dayView.formatDate();
			String newDate = DateTimeUtils.reformatDateStringUtc(date, "yyyy-MM-dd HH:mm:ss");

			adder.setDateText(newDate);
			adder.showDate(newDate);
			setAdderOpen(true, true);

		}
	};

	Callback refreshListener = new Callback() {

		@Override
		public void onDone(Object param) {
			// Cancels the day views, marks an activity as launched so the next loadSettings
			// reloads, and ends any drag.
			calendarController.cancelDayViews();
			launchedActivity = true;
			endDrag();
		}
	};

	ViewFactory itemActionListener = new ViewFactory() {

		@Override
		public void onSelected(Object param) {
		}

		@Override
		public void onLongSelected(Object param) {
			DayView dayView = calendarController.getDayView();
			if (dayView != null) {
				// A long press resets the day view's diary, and only while a day view is shown.
				dayView.resetDiary();
			}
		}
	};

	/**
	 * Set between down and up by panelTouchListener. ACTION_UP in onTouchEvent also clears it.
	 */
	boolean touchBlocked = false;

	/** Returns true if more than 300ms passed since the given touch time. */
	public static boolean hasTimedOut(long touchDownTime) {
		// A time of 0 means no press was recorded, so it never times out. For example, a press at
		// 1000 read at 1350 gives 350 > 300, which is true, while 1300 gives exactly 300, which is
		// false.
		if (touchDownTime == 0)
			return false;
		return (SystemClock.uptimeMillis() - touchDownTime) > 300L;
	}

	/**
	 * Set on the first scroll past the slop in a gesture and reset on ACTION_DOWN.
	 */
	boolean touchHandled = false;
	private final Callback syncDoneListener = new Callback() {

		@Override
		public void onDone(Object param) {
			// Runs loadSettings again after SharingsLogHelper reports completion.
			loadSettings();
		}
	};
	BroadcastReceiver cloudSyncReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			DateTimeUtils.logMessage("ON CLOUD SYNC BROADCAST TASKS");
			// Only a broadcast carrying "SyncReceivedEndTasks" reloads the settings and reruns the
			// sharing check, this time with false.
			boolean endTaskSync = intent.hasExtra("SyncReceivedEndTasks");
			if (endTaskSync) {
				loadSettings();
				SharingsLogHelper.onSharingsScreenShown(_Calendar.this, database, prefs, cloudSync, false, syncDoneListener);
			}
			intent.hasExtra("SyncReceivedEnd");
		}

	};

}
