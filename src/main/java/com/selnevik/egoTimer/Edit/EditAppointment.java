/*
 * Android screen for editing one appointment, which is either a row in the app's local
 * appointments table or an event in the Android calendar provider, depending on
 * settings.isUseCalendarProvider() as read on each reload. Every onResume runs reloadEvent: it
 * reads the intent (which may first convert an item from another table into a new appointment),
 * loads the record into string fields, binds the views and wires their touch handlers. Date, time,
 * repeat, reminder, colour, calendar and goal edits are written straight away through dbAdapter or
 * calendarProvider, mostly via saveEvent and updateInternalRepeats. Repeat state lives in shared
 * fields: repeatDays ("1", "7", "30", "365" or a day count), seven "true"/"false" weekday flags,
 * interval, count, end date and recurrenceTag. The overridden finish() persists reminders, pushes
 * sync, sets the caller's result and, for local appointments, regenerates repeating instances.
 */
package com.selnevik.egoTimer.Edit;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import app.util.AppSettings;
import app.util.DateTimeUtils;
import app.util.DeviceUtils;
import app.util.NoteConstants;
import app.util.PermissionHelper;
import app.util.ReminderManager;
import app.util.SharingController;
import app.util.SharingsLogHelper;
import app.model.AppointmentType;
import app.model.Task2;
import app.ui.AttachmentManager;
import app.ui.HeaderStyler;
import app.ui.CalendarListController;
import app.ui.EditViewHelper;
import app.ui.ImageTouchFeedbackListener;
import app.ui.ItemConverter;
import app.ui.PreferenceEntry;
import app.ui.StickerBinder;
import app.ui.TouchFeedbackListener;
import app.ui.ViewUtils;
import app.dialog.CalendarSelectListener;
import app.dialog.CategoryDialog2;
import app.dialog.CheckListDialog;
import app.dialog.ColorPickerDialog;
import app.dialog.DatePickerDialog2;
import app.dialog.DatePickerHelper;
import app.dialog.ItemsDialog;
import app.dialog.PosNegDialog;
import app.dialog.ReminderDialog;
import app.dialog.TimePickerDialog2;
import app.callback.Callback;
import app.callback.DateCallback;
import app.callback.TimeSetListener;
import calendar.CalendarStore;
import app.recurrence.RecurrenceExpander;
import app.rrule.RruleBuilder;

import com.selnevik.egoTimer.AppController;
import com.selnevik.egoTimer.EgoTimerDatabase;
import com.selnevik.egoTimer.Cal.CalendarController;
import com.selnevik.egoTimer.Cal._Calendar;
import com.selnevik.egoTimer.Cloud.CloudSync;
import com.selnevik.egoTimer.Note_Entry;
import com.selnevik.egoTimer.PlanFuture.PlanFuture;
import com.selnevik.egoTimer.Settings;
import com.selnevik.egoTimer.SideActivities.ReminderAlert;
import com.selnevik.egoTimer.SideActivities.StickerPicker;
import com.selnevik.egoTimer.myGoals_SelectGoal;
import com.selnevik.egoTimer.serviceRepeatingInstances;
import com.selnevik.egoTimerPlus.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/**
 * Declared once for the whole activity, so the newer-API constants it uses need no per-call
 * annotation.
 */
@SuppressLint("InlinedApi")
public class EditAppointment extends FragmentActivity {

	/**
	 * Static copy of internalRowId for provider events, set in readIntent; it outlives this
	 * instance and stays at its last value after the screen closes.
	 */
	public static long currentRowId;
	/**
	 * Mutable table names used when attachments, stickers, sharing and calendar moves choose which
	 * table an id belongs to; isotimerTable is the table for events of the app's own calendar
	 * account.
	 */
	public static String calendarProviderTable = "calendar_provider";
	public static String isotimerTable = "isotimer_events";
	// Names of the calendar-provider table (provider events), the app's own account's events and
	// the local appointments table, under the names the callers use.
	public static final String CALENDAR_PROVIDER_TABLE = "calendar_provider";
	/**
	 * Each alias below resolves to the same "calendar_provider" string, so any of them matches the
	 * provider table name wherever callers compare them.
	 */
	public static final String CALENDAR_PROVIDER_TYPE = CALENDAR_PROVIDER_TABLE;
	public static final String TABLE_TYPE_CALENDAR_PROVIDER = CALENDAR_PROVIDER_TABLE;
	public static final String TABLE_CALENDAR_EVENTS = CALENDAR_PROVIDER_TABLE;
	public static final String CALENDAR_TABLE = CALENDAR_PROVIDER_TABLE;
	public static final String CALENDAR_TABLE_TYPE = CALENDAR_PROVIDER_TABLE;
	public static final String providerTableName = CALENDAR_PROVIDER_TABLE;
	public static final String calendarTableName = CALENDAR_PROVIDER_TABLE;
	public static final String attachmentOwnerType = CALENDAR_PROVIDER_TABLE;
	public static final String stickerType = CALENDAR_PROVIDER_TABLE;
	public static final String STICKER_TYPE = CALENDAR_PROVIDER_TABLE;
	public static final String editSource = CALENDAR_PROVIDER_TABLE;
	public static final String RESULT_CODE = CALENDAR_PROVIDER_TABLE;
	/**
	 * Same string as isotimerTable, naming the table that holds events of the app's own account.
	 */
	public static final String ACCOUNT_TABLE_TYPE = "isotimer_events";
	public static final String APPOINTMENTS_TABLE = "appointments";
	public static final String APPOINTMENT_TABLE_ALIAS = APPOINTMENTS_TABLE;
	public static final String TYPE_APPOINTMENT = "Appointment";

	/**
	 * Static entry point for other screens; returns the same label as reminderLabel for a slider
	 * position such as 9 (one hour before).
	 */
	public static String getReminderText(Context context, int index) {
		return reminderLabel(context, index);
	}

	/**
	 * Static entry point for other screens; converts reminder minutes to a slider position through
	 * minutesToIndex, so 60 gives 9.
	 */
	public static int getReminderIndex(int minutes) {
		return minutesToIndex(minutes);
	}
	/**
	 * Set to true on every onResume; nothing in this class sets it back to false.
	 */
	public static boolean resumed;

	/**
	 * Start time as "HH:mm" in local time; all-day events carry the placeholder "09:00".
	 */
	String startTime;
	/**
	 * The seven weekday repeat flags hold the strings "true" or "false" and are always compared
	 * with equalsIgnoreCase; a null flag would throw in those comparisons.
	 */
	String repeatMonday;
	String body;
	String repeatTuesday;
	String category;
	String repeatWednesday;
	String taskType;
	String repeatThursday;
	String startDate;
	String repeatFriday;
	/**
	 * Stored through updateAppointment for local appointments; loadCalendarEvent resets it to "".
	 */
	String reminderMinutes;
	String repeatSaturday;
	/**
	 * Repeat code: "1" daily, "7" weekly, "30" monthly, "365" yearly, any other number is an
	 * every-N-days interval and "" means no repeat.
	 */
	String repeatDays;
	String repeatSunday;
	/**
	 * Repeat end as a date or date-time string; setRepeatEndVisible fills in a default five years
	 * ahead when it is empty.
	 */
	String repeatEndDate;
	String linkedGoalId;
	String repeatCount;
	String endTime;
	/**
	 * Multiplier for repeatDays; an empty value counts as 1 in getEndCalendar.
	 */
	String repeatInterval;
	/**
	 * End date string in the same format as startDate; for provider all-day events it is the
	 * inclusive last day, one day before the provider's dtend.
	 */
	String endDate;
	String color;
	/**
	 * UTC version of startDate produced just before it is written to storage; for all-day events
	 * it equals startDate.
	 */
	String startDateTime;
	String duration;
	String endDateTime;
	String lastDate;
	View calendarLayout;
	/**
	 * EXDATE column value for local appointments, passed on to the recurrence expander after
	 * normalisation to 19-character date-times.
	 */
	String exDates;
	View calendarButton;
	/**
	 * Id of the task linked to this appointment when it is a scheduled task; setupTaskRow treats
	 * ids recognised by EditSubTask.isSubTaskRowId as subtasks.
	 */
	String taskId;
	TextView calendarParentText;
	String goalId;
	TextView calendarTitleText;
	TextView taskText;
	View allDayLayout;
	float density;
	View timeButtonsLayout;
	View chooseColorButton;
	/**
	 * Row id of the item being converted, taken from the intent and cleared from it in
	 * handleIncomingIntent.
	 */
	String intentRowId;
	ViewGroup reminderList;
	/**
	 * Table of the item being converted, such as "tasks", "notes", "goals", "subtasks",
	 * "appointments", "repeating_appointments" or "table_instances_calendar_provider".
	 */
	String sourceTable;
	ImageView addReminderButton;
	String origin;
	ImageView taskCheckbox;
	/**
	 * Taken from the intent's "calendar_sheet" extra, with null turned into "".
	 */
	String calendarSheet;
	TextView taskTitleText;
	String description;
	AppController database;
	CalendarStore calendarProvider;
	int screenWidth;
	ReminderManager reminderRepository;
	SharingController shareHelper;
	AttachmentManager attachmentsView;
	CheckBox reminderCheckBox;
	StickerBinder stickerHelper;
	List<AppointmentType> reminders;
	/**
	 * Local database adapter, created in onCreate and reopened in every reloadEvent because onStop
	 * closes the controller's connections.
	 */
	EgoTimerDatabase dbAdapter;
	CheckBox repeatCheckBox;
	Cursor cursor;
	TextView repeatText;
	AppSettings settings;
	TextView startDateButton;
	DeviceUtils helper;
	TextView startTimeButton;
	TextView endsAtText;
	TextView endDateButton;
	TextView repeatEndDateText;
	TextView endTimeButton;
	/**
	 * Key of the record being edited; for provider events it is the decimal form of internalRowId
	 * and is rewritten whenever the event is recreated in another calendar.
	 */
	String rowId;
	String dfNumbering;
	String priority;
	/**
	 * True when the start and end day-of-month differ; returned to the calendar screen in
	 * setResultForCalendar.
	 */
	boolean overlappingAppointment;
	String title;
	String status;
	String currentDateString;
	/**
	 * Set when the event repeats on the last day of each month; RruleBuilder receives it and
	 * updateRepeatText appends the end-of-month label.
	 */
	boolean repeatEndOfMonth = false;
	/**
	 * Foreground colour passed to the repeat expander and service; "-1" until a local row supplies
	 * color_fg.
	 */
	String colorFg = Integer.toString(-1);
	/**
	 * Read from the provider column sync_data7; values 1 and 2 mark a shared event, and only 1
	 * triggers the sharing log in notifyIsoTimerSync.
	 */
	int eventType = 0;
	/**
	 * Request code used for both the task and subtask screens.
	 */
	int subTaskRequestCode = 10;

	/**
	 * Start and end as separate calendar fields; months are zero-based as in java.util.Calendar,
	 * so January is 0.
	 */
	int startYear = 2012;
	int startMonth = 0;
	int startDay = 1;
	int startHour = 0;
	int startMinute = 0;

	int endYear = 2012;
	int endMonth = 0;
	int endDay = 1;
	int endHour = 0;
	int endMinute = 0;

	/**
	 * Reminder offset in minutes that seeds the reminder slider; onReminderChecked sets it to 10
	 * and the dialog's positive button overwrites it.
	 */
	int reminderMinutesBefore = 0;
	boolean useAmPmFormat = false;
	/**
	 * Set by the delete paths so that showSyncLoading does not rebuild or remove repeating
	 * instances of a record that is gone.
	 */
	boolean saved = false;
	boolean allDay = false;
	String calendarId = "";
	String accountType = "";
	boolean isProviderEvent = false;
	String accountName = "";
	/**
	 * Numeric provider event id; readIntent, changeCalendar and conversions set it, and it is
	 * saved in the instance state.
	 */
	long internalRowId = 0L;
	boolean wasPaused = false;
	/**
	 * Set when the user changes repeat-related values or the title; showSyncLoading only
	 * regenerates repeats for local appointments when it is true.
	 */
	boolean userChanged = false;
	boolean resumedFromSubActivity = false;
	/**
	 * True when the provider event belongs to the app's own account type; such events skip the
	 * synced colour list and can invite users.
	 */
	boolean isIsoTimerAccount = false;
	/**
	 * Colour entries of the event's account, loaded in setupCalendarPicker; more than three
	 * entries switch the colour dialog to this list.
	 */
	List<PreferenceEntry> syncedColors = new ArrayList<>();
	// monthly BYDAY rule chosen in the monthly repeat dialog
	String recurrenceTag = "";
	/**
	 * Whole days between start and end, captured before either date picker opens so that
	 * shiftEndDate can keep the span when the start moves.
	 */
	int dayDifference = 0;

	/**
	 * Wires the all-day row and then shows either the all-day row or the time buttons according to
	 * allDay.
	 */
	private void setupAllDayButtons() {
		setupAllDayTouch();
		updateAllDayVisibility();
	}

	/**
	 * Hands the duplicate to the calendar screen, which receives the row id, title and a flag to
	 * create the copy.
	 */
	private void createDuplicate() {
		Intent intent = new Intent(this, _Calendar.class);
		intent.putExtra("createDuplicateEventRowId", rowId);
		intent.putExtra("createDuplicateEventTitle", title);
		intent.putExtra("createDuplicateEvent", true);
		startActivity(intent);
	}

	/**
	 * The add button turns orange on ACTION_DOWN and clears on every other action; only ACTION_UP
	 * opens the reminder dialog, and returning true consumes all events so no click listener
	 * fires.
	 */
	private void setupAddReminder() {
		if (!Settings.isLightTheme()) {
			addReminderButton.setImageResource(R.drawable.btn_addreminder_grey);
		}
		addReminderButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					view.setBackgroundResource(R.drawable.bg_shape_app_orange);
				} else {
					view.setBackgroundResource(0);
					if (event.getAction() == MotionEvent.ACTION_UP) {
						showReminderDialog();
					}
				}
				return true;
			}
		});
	}

	/**
	 * Opened for result with request code 10; onActivityResult passes that code only to the
	 * attachment and sharing helpers, and the screen reloads in onResume.
	 */
	private void openSubTask(String taskId) {
		Intent intent = new Intent(this, EditSubTask.class);
		Bundle b = new Bundle();
		b.putString("RowId", taskId);
		b.putString("origin", "EditTaskEvent");
		intent.putExtras(b);
		startActivityForResult(intent, subTaskRequestCode);
	}

	private void openTask(String taskId) {
		Intent intent = new Intent(this, EditTask.class);
		Bundle b = new Bundle();
		b.putString("RowId", taskId);
		b.putString("origin", "EditTaskEvent");
		intent.putExtras(b);
		startActivityForResult(intent, subTaskRequestCode);
	}

	private void exit() {
		finish();
	}

	/**
	 * Builds the attachment manager once; it is rebuilt only after onActivityResult sets
	 * attachmentsView back to null.
	 */
	private void setupAttachments() {
		if (attachmentsView == null) {
			// App-account events use the isotimer events table, other provider events use the
			// provider table and local appointments use "appointments"; this table must match
			// where attachments were saved.
			String tableName = isProviderEvent ? (accountType.equals("com.selnevik.egoTimer.account") ? isotimerTable
					: calendarProviderTable) : "appointments";
			attachmentsView = new AttachmentManager(this, database, rowId, tableName, dbAdapter);
			attachmentsView.setScrollView((ScrollView) findViewById(R.id.scrollView1));
			attachmentsView.setDescription(description, "");
			attachmentsView.setAccountType(accountType);
			attachmentsView.load();
		}
	}

	/**
	 * Calendar choice applies only to provider events; for local appointments the click does
	 * nothing.
	 */
	private void pickCalendar() {
		if (isProviderEvent) {
			showCalendarPicker();
		}
	}

	/**
	 * Returns the flags in the same order as the weekday dialog's items: Sunday first when weeks
	 * start on Sunday, otherwise Monday first and Sunday last, seven entries either way.
	 */
	private List<Boolean> getRepeatDays(boolean isStartWeekMonday) {
		List<Boolean> checkState = new ArrayList<>();
		if (!isStartWeekMonday) {
			checkState.add(repeatSunday.equalsIgnoreCase("true"));
		}
		checkState.add(repeatMonday.equalsIgnoreCase("true"));
		checkState.add(repeatTuesday.equalsIgnoreCase("true"));
		checkState.add(repeatWednesday.equalsIgnoreCase("true"));
		checkState.add(repeatThursday.equalsIgnoreCase("true"));
		checkState.add(repeatFriday.equalsIgnoreCase("true"));
		checkState.add(repeatSaturday.equalsIgnoreCase("true"));
		if (isStartWeekMonday) {
			checkState.add(repeatSunday.equalsIgnoreCase("true"));
		}
		return checkState;
	}

	/**
	 * Provider events hide the colour button and return before any listener is attached, since
	 * their colour is edited through llAppointmentColor instead.
	 */
	private void setupColorButton() {
		View chooseColorLayout = findViewById(R.id.llChooseColor);
		if (chooseColorLayout != null) {
			if (isProviderEvent) {
				DateTimeUtils.logMessage("HIDE BUTTON CHOOSE COLOR ");
				chooseColorButton.setVisibility(View.GONE);
				chooseColorLayout.setVisibility(View.GONE);
				return;
			}
			chooseColorLayout.setVisibility(View.VISIBLE);
			chooseColorButton.setVisibility(View.VISIBLE);
		}
		// Local colour is an index into DateTimeUtils' background drawables; if color is not an
		// integer the exception is printed and the blue default stays.
		Drawable d = getResources().getDrawable(R.drawable.bg_shape_app_blue, getTheme());
		try {
			int backgroundId = DateTimeUtils.getBackgroundDrawable(Integer.parseInt(color), false);
			d = getResources().getDrawable(backgroundId, getTheme());
		} catch (Exception e) {
			e.printStackTrace();
		}
		ViewUtils.setViewBackground(chooseColorButton, d);
		// The background is captured once so every non-down touch can restore it after the red
		// pressed state.
		final Drawable b = chooseColorButton.getBackground();
		chooseColorButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
					view.setBackgroundResource(R.drawable.bg_shape_app_red_newlight);
				} else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
					ViewUtils.setViewBackground(view, b);
					showColorDialog();
				} else {
					ViewUtils.setViewBackground(view, b);
				}
				return true;
			}
		});
	}

	/**
	 * Request code 100; onActivityResult treats result code 56 from the note screen as an edited
	 * title and reloads the screen with the returned row id.
	 */
	private void openNote(String title, String rowId, int position) {
		Intent intent = new Intent(this, Note_Entry.class);
		intent.putExtra("note_title", title);
		intent.putExtra("note_rowId", rowId);
		intent.putExtra("note_cursor_position", Integer.toString(position));
		startActivityForResult(intent, 100);
	}

	/**
	 * Produces the "true"/"false" strings the weekday flags and the database expect.
	 */
	private String boolText(boolean checked) {
		if (checked) {
			return "true";
		}
		return "false";
	}

	/**
	 * The header's done button closes the screen through finish, which saves and syncs.
	 */
	private void setupBackButton() {
		HeaderStyler.setupDoneButton(this, new Callback() {
			@Override
			public void onResult(Object result) {
				close();
			}
		});
	}

	// Start of the next occurrence after the current one
	private Calendar getEndCalendar() {
		// All-day dates are parsed as plain dates and timed ones with seconds, matching how
		// startDate was formatted.
		String pattern;
		if (allDay) {
			pattern = "yyyy-MM-dd";
		} else {
			pattern = "yyyy-MM-dd HH:mm:ss";
		}
		// startDate is local time; it is converted to a UTC string and parsed as UTC so the GMT
		// calendar below holds the same instant.
		long startMillis = DateTimeUtils.parseMillisUtc(DateTimeUtils.reformatDateStringUtc(startDate, pattern),
				pattern);
		Calendar cal = Calendar.getInstance();
		cal.setTimeZone(TimeZone.getTimeZone("GMT"));
		cal.setTimeInMillis(startMillis);
		// Weekly flags take priority: any checked weekday moves to the next checked day via
		// nextRepeatDay.
		if (hasAnyRepeatDay()) {
			cal = nextRepeatDay(cal);
		} else if (DateTimeUtils.isNotEmpty(recurrenceTag)) {
			if (DateTimeUtils.isNotEmpty(repeatDays)) {
				cal.add(Calendar.DAY_OF_YEAR, DateTimeUtils.parseIntOrZero(repeatDays));
			}
		} else if (DateTimeUtils.isNotEmpty(repeatDays)) {
			// Empty interval counts as 1; the day count is multiplied by it, so repeatDays "7"
			// with interval "2" gives 14 days, which is neither a multiple of 30 nor 365, and 14
			// days are added.
			int intervalInt = DateTimeUtils.isNotEmpty(repeatInterval) ? DateTimeUtils.parseIntOrZero(repeatInterval)
					: 1;
			int repeatDaysInt = DateTimeUtils.parseIntOrZero(repeatDays) * intervalInt;
			// Multiples of 30 move by whole months, clamped to the month's end: "30" with interval
			// "3" gives 90 and moves three months.
			if (repeatDaysInt % 30 == 0) {
				cal = DateTimeUtils.addMonthsClamped(cal, repeatDaysInt / 30);
			} else if (repeatDaysInt % 365 == 0) {
				cal.add(Calendar.YEAR, Math.round(repeatDaysInt / 365));
			} else {
				cal.add(Calendar.DAY_OF_YEAR, repeatDaysInt);
			}
		}
		return cal;
	}

	/**
	 * Used both for the calendar button and the colour preview: 2dp corners and a 1dp light grey
	 * border at alpha 85 around the given fill colour.
	 */
	private GradientDrawable createColorBackground(int color) {
		GradientDrawable background = new GradientDrawable();
		background.setCornerRadius(ViewUtils.dpToPx(this, 2));
		int borderDefaultColor = Color.argb(85, 230, 230, 230);
		background.setStroke(ViewUtils.dpToPx(this, 1), borderDefaultColor);
		background.setColor(color);
		return background;
	}

	private void setEndsAtVisible(boolean visible) {
		if (visible) {
			endsAtText.setVisibility(View.VISIBLE);
		} else {
			endsAtText.setVisibility(View.GONE);
		}
	}

	/**
	 * Dark theme text on light backgrounds and white on dark ones, judged by
	 * DateTimeUtils.isDarkColor.
	 */
	private int getCalendarTextColor(int backgroundColor) {
		return !DateTimeUtils.isDarkColor(backgroundColor) ? Settings.getDarkTextColor() : Color.WHITE;
	}

	private void setupOverflowMenu() {
		EditViewHelper.setMenuButton(this, new Callback() {
			@Override
			public void onResult(Object result) {
				showItemMenu();
			}
		});
	}

	/**
	 * Resolves which record to edit: an intent with "fromTable" converts another item first,
	 * otherwise "RowId" names the record directly.
	 */
	private void readIntent() {
		Intent intent = getIntent();
		if (intent.hasExtra("fromTable")) {
			handleIncomingIntent();
		} else if (intent.hasExtra("RowId")) {
			rowId = intent.getStringExtra("RowId");
			// Relies on isProviderEvent being set before this runs, which reloadEvent does first.
			if (isProviderEvent) {
				internalRowId = DateTimeUtils.parseLongOrZero(rowId);
				currentRowId = internalRowId;
			}
		}
		// No row id means nothing to edit; the overridden finish still runs its save and sync
		// steps on the way out.
		if (!DateTimeUtils.isNotEmpty(rowId)) {
			finish();
			return;
		}
		// The calendar screen gets this string back in setResultForCalendar; without the extra a
		// fixed placeholder is used.
		currentDateString = intent.hasExtra("currDateString") ? intent.getStringExtra("currDateString")
				: "2010-01-01 00:00:00";
		origin = DateTimeUtils.nullToEmpty(intent.getStringExtra("origin"));
		calendarSheet = DateTimeUtils.nullToEmpty(intent.getStringExtra("calendar_sheet"));
		dfNumbering = DateTimeUtils.nullToEmpty(intent.getStringExtra("dfNumbering"));
	}

	private void setupShareButton() {
		EditViewHelper.setShareButton(this, new Callback() {
			@Override
			public void onResult(Object result) {
				shareAppointment();
			}
		});
	}

	/**
	 * Only sets the matching flag to "true" and never clears others; showWeeklyDialog uses it to
	 * pre-check the start date's weekday. Calendar.SUNDAY is 1 and SATURDAY is 7.
	 */
	private void setRepeatDay(int calendarDay) {
		switch (calendarDay) {
		case Calendar.SUNDAY:
			repeatSunday = "true";
			break;
		case Calendar.MONDAY:
			repeatMonday = "true";
			break;
		case Calendar.TUESDAY:
			repeatTuesday = "true";
			break;
		case Calendar.WEDNESDAY:
			repeatWednesday = "true";
			break;
		case Calendar.THURSDAY:
			repeatThursday = "true";
			break;
		case Calendar.FRIDAY:
			repeatFriday = "true";
			break;
		case Calendar.SATURDAY:
			repeatSaturday = "true";
			break;
		default:
			break;
		}
	}

	/**
	 * Collects only the "_id" of each task row linked to the event; the loop reads from the
	 * cursor's current position with no moveToFirst call and closes the cursor afterwards.
	 */
	private List<Task2> loadInstances(String eventId) {
		List<Task2> l = new ArrayList<>();
		Cursor records = calendarProvider.queryTasksByEvent(eventId);
		while (!records.isAfterLast()) {
			Task2 t = new Task2();
			t.id = records.getString(records.getColumnIndex("_id"));
			l.add(t);
			records.moveToNext();
		}
		records.close();
		return l;
	}

	/**
	 * Local appointments are saved in full first so the reminder refresh reads current dates; both
	 * kinds then refresh reminders and update the repeating-reminder service.
	 */
	private void persistReminders() {
		if (!isProviderEvent) {
			saveEvent();
		}
		reminderRepository.refreshReminders(rowId, false);
		reminderRepository.updateRepeatingReminderService(rowId);
	}

	/**
	 * Steps a copy forward one day at a time for up to seven days and returns the first day whose
	 * flag is set, so a Wednesday start with Monday and Friday checked yields the Friday two days
	 * later.
	 */
	private Calendar nextRepeatDay(Calendar cal) {
		Calendar next = DateTimeUtils.copyCalendar(cal);
		for (int i = 0; i < 7; i++) {
			next.add(Calendar.DAY_OF_YEAR, 1);
			if (isDayChecked(next.get(Calendar.DAY_OF_WEEK))) {
				return next;
			}
		}
		// Fallback when no weekday in the next seven days is checked: the passed calendar itself
		// is moved a week and returned.
		cal.add(Calendar.WEEK_OF_YEAR, 1);
		return cal;
	}

	/**
	 * BYMONTHDAY=-1 selects the last day of the month and the argument becomes INTERVAL, so 2
	 * gives "FREQ=MONTHLY;INTERVAL=2;BYMONTHDAY=-1;WKST=SU".
	 */
	public static String buildMonthlyRule(int numWeek) {
		return "FREQ=MONTHLY;INTERVAL=" + numWeek + ";BYMONTHDAY=-1;WKST=SU";
	}

	/**
	 * Header and toolbar wiring that runs after setupViewsFull on every reload; the colour button
	 * needs color loaded and the views bound first.
	 */
	private void initViews() {
		setupDeleteOption();
		setupBackButton();
		setupShareButton();
		setupOverflowMenu();
		setupAddReminder();
		setupStickers();
		setupColorButton();
	}

	/**
	 * Builds the BYDAY fragment stored in recurrenceTag; dayOfWeek uses Calendar numbering (1
	 * Sunday to 7 Saturday) and a negative ordinal counts from the month's end. Weeks starting
	 * Monday, isFrontWeek true, dayOfWeek 3 and order 2 give "WKST=MO;BYDAY=2TU;", and isFrontWeek
	 * false with order 1 gives "WKST=MO;BYDAY=-1TU;".
	 */
	private String buildMonthlyDayRule(boolean isFrontWeek, int dayOfWeek, int numWeekOrder) {
		String weekStart;
		if (settings.isStartWeekMonday()) {
			weekStart = "WKST=MO;";
		} else {
			weekStart = "WKST=SU;";
		}
		String rule = weekStart + "BYDAY=" + Integer.toString(numWeekOrder);
		if (!isFrontWeek) {
			rule = weekStart + "BYDAY=-" + Integer.toString(numWeekOrder);
		}
		if (dayOfWeek == 2) {
			rule += "MO;";
		} else if (dayOfWeek == 3) {
			rule += "TU;";
		} else if (dayOfWeek == 4) {
			rule += "WE;";
		} else if (dayOfWeek == 5) {
			rule += "TH;";
		} else if (dayOfWeek == 6) {
			rule += "FR;";
		} else if (dayOfWeek == 7) {
			rule += "SA;";
		} else if (dayOfWeek == 1) {
			rule += "SU;";
		}
		return rule;
	}

	/**
	 * A record whose status is "deleted" is offered deletion forever; otherwise the normal delete
	 * path runs. The complete callback reopens the appointment through onCompletePressed.
	 */
	private void setupDeleteOption() {
		Callback onComplete = new Callback() {
			@Override
			public void onResult(Object result) {
				onCompletePressed();
			}
		};
		Callback onDelete = new Callback() {
			@Override
			public void onResult(Object result) {
				confirmDelete(status.equals("deleted"));
			}
		};
		EditViewHelper.setDeleteButton(this, null, onComplete, status, getString(R.string.DeleteAppointment),
				onDelete);
		// The top-bar delete icon, when the layout has one, gets its own pressed and unpressed
		// images and the same delete confirmation.
		ImageView deleteButton = (ImageView) findViewById(R.id.btnDelete);
		if (deleteButton != null) {
			deleteButton.setOnTouchListener(new ImageTouchFeedbackListener(new Callback() {
				@Override
				public void onResult(Object result) {
					confirmDelete(status.equals("deleted"));
				}
			}, null, R.drawable.btndelete_topbar, R.drawable.btndelete_topbar_pressed,
					TouchFeedbackListener.defaultStyle));
		}
	}

	/**
	 * Reads the account's colour choices for this event; each row gives the title (later written
	 * back as the colour key), a key and a priority. A null cursor gives an empty list, which
	 * keeps the plain colour dialog.
	 */
	private List<PreferenceEntry> loadSyncedColors() {
		List<PreferenceEntry> l = new ArrayList<>();
		String[] keys = calendarProvider.getEventKeys(internalRowId);
		Cursor cur = calendarProvider.queryEventEntries(keys[0], keys[1], 1);
		if (cur == null) {
			return l;
		}
		while (!cur.isAfterLast()) {
			PreferenceEntry entry = new PreferenceEntry();
			entry.title = cur.getString(0);
			entry.key = cur.getString(1);
			entry.priority = cur.getInt(2);
			l.add(entry);
			cur.moveToNext();
		}
		cur.close();
		return l;
	}

	/**
	 * Shows which provider calendar holds the event and lets the user move it; it runs again after
	 * a calendar change to repaint the button.
	 */
	private void setupCalendarPicker() {
		calendarLayout = findViewById(R.id.llCalendar);
		calendarParentText = (TextView) findViewById(R.id.txtCalendarParent);
		calendarTitleText = (TextView) findViewById(R.id.txtCalendarTitle);
		if (calendarLayout == null) {
			return;
		}
		if (isProviderEvent) {
			calendarLayout.setVisibility(View.VISIBLE);
		} else {
			calendarLayout.setVisibility(View.GONE);
		}
		Drawable calItemBG = null;
		if (isProviderEvent) {
			// The provider query reads the first row without moving the cursor, so
			// queryCalendarInfo must return it already positioned; an empty result leaves the
			// default look.
			if (calendarId != null) {
				Cursor query = calendarProvider.queryCalendarInfo(calendarId);
				if (query != null && query.getCount() > 0) {
					String calendarDisplayName = query.getString(query.getColumnIndex("calendar_displayName"));
					String account = query.getString(query.getColumnIndex("account_name"));
					String accountTypeName = query.getString(query.getColumnIndex("account_type"));
					String colorCal = query.getString(query.getColumnIndex("calendar_color"));
					String accountLabel;
					// The app's own account is labelled "isoTimer", Google accounts "Google", and
					// any other account shows its raw account type in brackets.
					if (accountTypeName.equals("com.selnevik.egoTimer.account")) {
						accountLabel = account + " (isoTimer)";
					} else if (!accountTypeName.equals("com.google")) {
						accountLabel = account + " (" + accountTypeName + ")";
					} else {
						accountLabel = account + " (Google)";
					}
					calendarTitleText.setText(calendarDisplayName);
					calendarParentText.setVisibility(View.VISIBLE);
					calendarParentText.setText(accountLabel);
					// The calendar colour has its alpha dropped and its brightness raised to at
					// least 65 so the label stays readable; text colour is then picked for that
					// background.
					int calColor = DateTimeUtils.ensureMinimumBrightness(
							DateTimeUtils.parseColorWithoutAlpha(colorCal), 65.0F);
					int textColor = getCalendarTextColor(calColor);
					calendarTitleText.setTextColor(textColor);
					calendarParentText.setTextColor(textColor);
					calItemBG = createColorBackground(calColor);
					DeviceUtils.prepareBackground();
					calendarButton.setBackground(calItemBG);
				}
				if (query != null) {
					query.close();
				}
			} else {
				calendarLayout.setVisibility(View.GONE);
			}
		}
		// The click listener performs the action while the touch listener only paints feedback;
		// the touch listener returns false so the click still fires.
		calendarButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				userChanged = true;
				pickCalendar();
			}
		});
		// Captured so the touch listener restores the calendar's colour after a press, or the
		// white default when no calendar colour was set.
		final Drawable backgroundCal = calItemBG;
		calendarButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					view.setBackgroundResource(R.drawable.bg_shape_orange);
				} else if (backgroundCal != null) {
					view.setBackground(backgroundCal);
				} else {
					view.setBackgroundResource(R.drawable.bg_shape_white_5corner);
				}
				return false;
			}
		});
		View llColor = findViewById(R.id.llAppointmentColor);
		if (llColor != null) {
			// Synced colour lists are loaded only for accounts other than the app's own and only
			// when the provider is in use; otherwise syncedColors keeps its previous content.
			if (!isIsoTimerAccount && settings.isUseCalendarProvider()) {
				syncedColors = loadSyncedColors();
			}
			showColorPreview(DateTimeUtils.parseIntOrZero(color));
			llColor.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					openColorPicker();
				}
			});
		}
	}

	/**
	 * Looks up the task event assigned to this appointment: "completed" maps to
	 * "task_event_completed", "newTaskEvent" to "task_event", and any other status to ""; the
	 * second element is the task's "parent" column, or "" with no row.
	 */
	private String[] lookupTaskStatus(String rowId) {
		Cursor cur = dbAdapter.getTaskEventsByAssRowId(rowId);
		String statusId = "";
		String parentId;
		if (cur.getCount() > 0) {
			String taskStatus = cur.getString(cur.getColumnIndex("status"));
			parentId = cur.getString(cur.getColumnIndex("parent"));
			if (taskStatus.equals("completed")) {
				statusId = "task_event_completed";
			} else if (taskStatus.equals("newTaskEvent")) {
				statusId = "task_event";
			}
		} else {
			parentId = "";
		}
		cur.close();
		return new String[] { statusId, parentId };
	}

	/**
	 * Splits the stored strings into the int fields the pickers use; the fixed offsets need
	 * "yyyy-MM-dd" at the front, and the month is reduced by one for Calendar, so characters 5-7
	 * holding "03" give startMonth 2.
	 */
	private void initDateFields() {
		if (DateTimeUtils.isNotEmpty(startDate)) {
			try {
				startYear = Integer.parseInt(startDate.substring(0, 4));
				startMonth = Integer.parseInt(startDate.substring(5, 7)) - 1;
				startDay = Integer.parseInt(startDate.substring(8, 10));
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		} else {
			// Without a start date the fields fall back to the first day of January 2012, the same
			// values as the field initialisers.
			startYear = 2012;
			startMonth = 0;
			startDay = 1;
		}
		updateStartDateText();
		// Default 09:00 start, kept for all-day events and when startTime cannot be parsed.
		startHour = 9;
		startMinute = 0;
		if (!allDay) {
			if (startTime != null && startTime.length() > 0) {
				try {
					// "HH:mm" layout: characters 0-2 give the hour and 3-5 the minute, so "14:30"
					// yields 14 and 30.
					startHour = Integer.parseInt(startTime.substring(0, 2));
					startMinute = Integer.parseInt(startTime.substring(3, 5));
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}
		} else {
			updateAllDayVisibility();
		}
		updateStartTimeText();
		if (startDate != null && startDate.length() > 0) {
			try {
				// End fields are cut from endDate with the same fixed offsets as the start date.
				endYear = Integer.parseInt(endDate.substring(0, 4));
				endMonth = Integer.parseInt(endDate.substring(5, 7)) - 1;
				endDay = Integer.parseInt(endDate.substring(8, 10));
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		} else {
			endYear = 2012;
			endMonth = 0;
			endDay = 1;
		}
		updateEndDateText();
		// Default 10:00 end, kept for all-day events and when endTime cannot be parsed.
		endHour = 10;
		endMinute = 0;
		if (!allDay) {
			if (endTime != null && endTime.length() > 0) {
				try {
					endHour = Integer.parseInt(endTime.substring(0, 2));
					endMinute = Integer.parseInt(endTime.substring(3, 5));
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}
		} else {
			updateAllDayVisibility();
		}
		updateEndTimeText();
		// Only the day-of-month is compared, so an event ending on the same day number of another
		// month does not count as overlapping.
		if (endDay != startDay) {
			overlappingAppointment = true;
		} else {
			overlappingAppointment = false;
		}
	}

	/**
	 * Applies the colour dialog's choice. Provider events of other accounts with more than three
	 * synced colours store the chosen entry's key; other provider events store the raw colour,
	 * with the account name for the app's own account. Local appointments store the chosen index
	 * on the row and on its repeating instances.
	 */
	private void applyColorChoice(ColorPickerDialog dialog) {
		if (isProviderEvent) {
			int colorValue;
			if (!isIsoTimerAccount && syncedColors.size() > 3) {
				PreferenceEntry entry = dialog.getSelectedItem();
				colorValue = entry.getValue();
				ContentValues values = calendarProvider.buildSyncedColorValues(entry.title);
				calendarProvider.updateEvent(internalRowId, values);
			} else {
				colorValue = dialog.getSelectedColor();
				color = Integer.toString(colorValue);
				if (isIsoTimerAccount) {
					calendarProvider.updateEventWithAccount(internalRowId, calendarProvider.buildColorValues(color),
							accountName);
				} else {
					ContentValues values = calendarProvider.buildColorValues(color);
					calendarProvider.updateEvent(internalRowId, values);
				}
			}
			// The preview uses the value just chosen, since color is not updated in the
			// synced-list branch.
			showColorPreview(colorValue);
		} else {
			int colorIndex = dialog.getSelectedIndex();
			dbAdapter.updateAppointmentColor(rowId, Integer.toString(colorIndex));
			dbAdapter.updateRepeatingAppointmentColor(rowId, colorIndex);
			int[] backgroundArray = DateTimeUtils.getBackgroundDrawables();
			// The index doubles as the position in the background drawable array, so the button
			// shows the same colour as the stored index.
			chooseColorButton.setBackgroundResource(backgroundArray[colorIndex]);
		}
	}

	private void styleDividers() {
		EditViewHelper.styleBackground(findViewById(R.id.divider1));
		EditViewHelper.styleBackground(findViewById(R.id.divider2));
		EditViewHelper.styleBackground(findViewById(R.id.GoalParentDivider));
		EditViewHelper.styleBackground(findViewById(R.id.AttachmentsDivider));
	}

	/**
	 * Paints the colour box with the colour brightened to at least 65 and swaps the palette icon
	 * for contrast: the light icon on dark colours and the dark one on light colours.
	 */
	private void showColorPreview(int colorValue) {
		int previewColor = DateTimeUtils.ensureMinimumBrightness(colorValue, 65.0F);
		View llColor = findViewById(R.id.llAppointmentColor);
		if (llColor != null) {
			DeviceUtils.prepareBackground();
			llColor.setBackground(createColorBackground(previewColor));
			((ImageView) findViewById(R.id.imgColorPalette))
					.setImageResource(DateTimeUtils.isDarkColor(previewColor) ? R.drawable.color_palette
							: R.drawable.color_palette_dark);
		}
	}

	/**
	 * Swaps the content to the sync-loading layout while finish completes. For local appointments
	 * the user changed and did not delete, repeating instances are rebuilt when repeat is checked
	 * and removed when it is not.
	 */
	private void showSyncLoading() {
		setContentView(R.layout.google_sync_loading);
		findViewById(R.id.txtStatus).setVisibility(View.GONE);
		if (!saved && userChanged && !isProviderEvent) {
			if (repeatCheckBox.isChecked()) {
				recreateRepeats();
			} else {
				deleteRepeatingInstances();
			}
		}
	}

	/**
	 * Applies fonts and divider styles and sets the header title and padding.
	 */
	private void setupCoreViews() {
		applyFonts();
		styleDividers();
		EditViewHelper.setTitleForTable(this, "appointments");
		EditViewHelper.applyHeaderPadding(this, ViewUtils.dpToPx(this, 5), settings.isSmallPhone());
	}

	/**
	 * Inverse of getRepeatDays: positions are read in the dialog's order, so with Sunday-first
	 * weeks index 0 sets Sunday, and with Monday-first weeks index 6 sets Sunday. The list must
	 * hold at least seven entries.
	 */
	private void applyRepeatDays(List<Boolean> checked, boolean isStartWeekMonday) {
		if (isStartWeekMonday) {
			for (int i = 0; i < 7; i++) {
				boolean value = checked.get(i).booleanValue();
				if (i == 0) {
					repeatMonday = boolText(value);
				} else if (i == 1) {
					repeatTuesday = boolText(value);
				} else if (i == 2) {
					repeatWednesday = boolText(value);
				} else if (i == 3) {
					repeatThursday = boolText(value);
				} else if (i == 4) {
					repeatFriday = boolText(value);
				} else if (i == 5) {
					repeatSaturday = boolText(value);
				} else if (i == 6) {
					repeatSunday = boolText(value);
				}
			}
		} else {
			for (int i = 0; i < 7; i++) {
				boolean value = checked.get(i).booleanValue();
				if (i == 1) {
					repeatMonday = boolText(value);
				} else if (i == 2) {
					repeatTuesday = boolText(value);
				} else if (i == 3) {
					repeatWednesday = boolText(value);
				} else if (i == 4) {
					repeatThursday = boolText(value);
				} else if (i == 5) {
					repeatFriday = boolText(value);
				} else if (i == 6) {
					repeatSaturday = boolText(value);
				} else if (i == 0) {
					repeatSunday = boolText(value);
				}
			}
		}
	}

	/**
	 * Shows the current reminders and then listens for toggles; unchecking hides the list and
	 * deletes every loaded reminder, checking refreshes the list before asking for a new one.
	 */
	private void setupReminderCheckboxListener() {
		updateReminderList();
		reminderCheckBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (reminderCheckBox.isChecked()) {
					updateReminderList();
					onReminderChecked();
				} else {
					setReminderVisible(false);
					loadReminders();
					for (AppointmentType reminder : reminders) {
						reminderRepository.deleteReminder(rowId, reminder);
					}
				}
			}
		});
	}

	/**
	 * Uses startDate's own pattern, so all-day and timed events are both counted in whole days.
	 */
	private void updateDayDifference() {
		dayDifference = DateTimeUtils.getDaysBetween(startDate, endDate, DateTimeUtils.getDatePattern(startDate));
	}

	/**
	 * The choice arrives as the label text, so matching compares against the same string resources
	 * used to build the menu.
	 */
	private void handleMenuChoice(String item) {
		if (item.equals(getString(R.string.ConvertTo))) {
			convertToTask();
		} else if (item.equals(getString(R.string.AddSticker))) {
			StickerPicker.launch(this);
		} else if (item.equals(getString(R.string.CreateDuplicate))) {
			createDuplicate();
		} else if (item.equals(getString(R.string.InviteUser))) {
			shareHelper.pickUserToInvite();
		}
	}

	/**
	 * Clicking repeat first clears the weekday flags (persisted at once for provider events), then
	 * opens the repeat type dialog when checked or resets all repeat state when unchecked.
	 */
	private void setupRepeatCheckbox() {
		repeatCheckBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				userChanged = true;
				clearRepeat(true);
				if (repeatCheckBox.isChecked()) {
					showRepeatDialog();
					setRepeatChecked(true);
					setEndsAtVisible(true);
					setRepeatEndVisible(true);
				} else {
					resetRepeat();
				}
			}
		});
		// The repeat end date text opens a date picker; changing it marks the record as
		// user-changed so repeats are rebuilt on close.
		int backgroundRes = Settings.getButtonBackground();
		EditViewHelper.styleTextView(repeatEndDateText);
		repeatEndDateText.setOnTouchListener(new TouchFeedbackListener(new Callback() {
			@Override
			public void onResult(Object result) {
				userChanged = true;
				showDatePicker();
			}
		}, backgroundRes, R.drawable.bg_shape_selector_yellow));
		updateRepeatText();
		boolean repeatChecked;
		// A null repeatDays is normalised to "" here, and later code calls repeatDays.length()
		// directly.
		if (repeatDays != null && repeatDays.length() > 0) {
			repeatChecked = true;
		} else {
			repeatDays = "";
			repeatChecked = false;
		}
		setRepeatChecked(repeatChecked);
		setEndsAtVisible(repeatChecked);
		setRepeatEndVisible(repeatChecked);
	}

	/**
	 * Type 0 marks the appointment row itself as a completed task event; type 1 marks the linked
	 * task completed while taskType stays "task_event". Both show the checked image.
	 */
	private void setTypeColor(int type) {
		int checkedRes = Settings.getCheckedEventRes();
		if (type == 0) {
			dbAdapter.updateAppointmentTaskType(rowId, "task_event_completed");
			taskCheckbox.setImageResource(checkedRes);
			taskType = "task_event_completed";
		} else if (type == 1) {
			taskCheckbox.setImageResource(checkedRes);
			dbAdapter.updateTaskStatus(taskId, "completed");
			taskType = "task_event";
		}
	}

	/**
	 * Result code 10 carries the dfNumbering value back only when opened with origin
	 * "DFassignTime"; finish calls this after setResultForCalendar, so it replaces that result
	 * when both apply.
	 */
	private void setResultForDf() {
		if (origin != null && origin.equals("DFassignTime")) {
			Intent intent = new Intent();
			Bundle basket = new Bundle();
			basket.putString("dfNumbering", dfNumbering);
			intent.putExtras(basket);
			setResult(10, intent);
		}
	}

	/**
	 * Provider events keep goal links in a separate goal-parent table: the old link is marked
	 * deleted before the new one is inserted. Local appointments store the goal id on their own
	 * row.
	 */
	private void updateGoalLink(String goalId) {
		if (isProviderEvent) {
			dbAdapter.markGoalParentDeleted(rowId);
			dbAdapter.insertGoalParent(rowId, goalId);
		} else {
			dbAdapter.updateAppointmentGoal(rowId, goalId);
		}
	}

	private void hideSnooze() {
		findViewById(R.id.llSnoozedLayout).setVisibility(View.GONE);
	}

	/**
	 * Sends the calendar screen the date it came from, the overlap flag and "Edit_App" as origin,
	 * with result code 10.
	 */
	private void setResultForCalendar() {
		Intent intent = new Intent();
		Bundle basket = new Bundle();
		basket.putString("currDateString", currentDateString);
		basket.putBoolean("overlappingAppointment", overlappingAppointment);
		basket.putString("origin", "Edit_App");
		intent.putExtras(basket);
		setResult(10, intent);
	}

	/**
	 * Rebuilds the provider event's recurrence from the current repeat fields and writes rule,
	 * last date, duration and start/end in one update.
	 */
	private void updateInternalRepeats() {
		DateTimeUtils.logMessage("updateInternalCalendarRepeats strRepeatXDays " + repeatDays);
		DateTimeUtils.logMessage("updateInternalCalendarRepeats INTERVAL " + repeatInterval);
		// A 19-character startDate carries a time; anything else is parsed as a plain date.
		boolean isLastDay = isLastDayOfMonth(DateTimeUtils.parseCalendar(startDate,
				startDate.length() == 19 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd", false));
		String dtEnd = "";
		// A start on the last day of a month is treated as an end-of-month repeat and any BYDAY
		// tag is dropped before the rule is built.
		if (isLastDay) {
			recurrenceTag = "";
			repeatEndOfMonth = true;
		}
		String updateRRule = RruleBuilder.build(repeatDays, repeatEndDate, repeatInterval, repeatCount,
				repeatMonday, repeatTuesday, repeatWednesday, repeatThursday, repeatFriday, repeatSaturday,
				repeatSunday, false, true, recurrenceTag, repeatEndOfMonth);
		DateTimeUtils.logMessage("updateInternalCalendarRepeats RRULE " + updateRRule);
		Cursor q = calendarProvider.queryEventById(rowId);
		String dateStart;
		String lastDateMillis;
		String eventDuration;
		// The stored event supplies the start and end; the provider cursor is read without moving
		// it, so queryEventById must return it positioned.
		if (q != null && q.getCount() > 0) {
			dateStart = q.getString(q.getColumnIndex("dtstart"));
			dtEnd = q.getString(q.getColumnIndex("dtend"));
			eventDuration = q.getString(q.getColumnIndex("duration"));
			long dtStart = DateTimeUtils.parseLongOrZero(dateStart);
			if (dtEnd != null) {
				long dtEndLong = DateTimeUtils.parseLongOrZero(dtEnd);
				if (dtEndLong > dtStart) {
					// The stored span becomes a seconds duration: a start of 0 and an end of
					// 5400000 give "P5400S".
					eventDuration = "P" + Long.toString(Math.round((dtEndLong - dtStart) / 1000.0)) + "S";
				}
			} else {
				// With no stored end, the end is start plus the stored duration, or plus 3600000
				// ms (one hour) when no duration is stored either.
				dtEnd = DateTimeUtils.addToNumericString(dateStart,
						eventDuration != null ? DateTimeUtils.parseDurationMillis(eventDuration) : 3600000L);
			}
			long repeatEndMillis;
			if (repeatEndDate != null && repeatEndDate.length() > 0
					&& (repeatEndMillis = DateTimeUtils.parseMillisUtc(repeatEndDate, "yyyy-MM-dd HH:mm:ss")) > dtStart) {
				lastDateMillis = Long.toString(repeatEndMillis);
			} else {
				lastDateMillis = null;
			}
		} else {
			// No stored event: a one-hour duration and an empty start are written.
			eventDuration = "P3600S";
			dateStart = "";
			lastDateMillis = null;
		}
		if (q != null) {
			q.close();
		}
		// A recurring event is written with a duration and no end, a single event with an end and
		// no duration.
		if (updateRRule.length() > 0) {
			dtEnd = null;
		} else {
			eventDuration = null;
		}
		calendarProvider.updateEvent(internalRowId, calendarProvider.buildRecurrenceValues(updateRRule,
				lastDateMillis, eventDuration, "", "", dateStart, dtEnd));
	}

	/**
	 * Scheduled tasks show the task header and hide the title holder; plain appointments do the
	 * opposite.
	 */
	private void updateTaskHeader() {
		View headerBox = findViewById(R.id.llScheduledTaskHeader);
		View titleHolder = findViewById(R.id.llTitleHolder);
		TextView txtHeader = (TextView) findViewById(R.id.TextViewEditTask);
		if (txtHeader != null) {
			if (taskType != null && (taskType.equals("task_event") || taskType.equals("task_event_completed"))) {
				headerBox.setVisibility(View.VISIBLE);
				titleHolder.setVisibility(View.GONE);
				// Fields bound here as well as in setupTaskRow, so the checkbox exists whenever
				// the task header is visible.
				taskCheckbox = (ImageView) findViewById(R.id.imgTaskCheckbox);
				taskTitleText = (TextView) findViewById(R.id.txtTaskTitle);
				txtHeader.setText(getString(R.string.ScheduledTask));
			} else {
				txtHeader.setText(getString(R.string.Appointment));
				titleHolder.setVisibility(View.VISIBLE);
				headerBox.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Writes the provider event's start, end, all-day flag, rule and time zone from the current
	 * fields.
	 */
	private void updateEventRecord() {
		String updateRRule = RruleBuilder.build(repeatDays, repeatEndDate, repeatInterval, repeatCount,
				repeatMonday, repeatTuesday, repeatWednesday, repeatThursday, repeatFriday, repeatSaturday,
				repeatSunday, false, false, recurrenceTag, repeatEndOfMonth);
		DateTimeUtils.logMessage("UPDATE EVENT RRULE: " + updateRRule);
		String pattern = "yyyy-MM-dd HH:mm:ss";
		String timeZone;
		String dtStart;
		String dtEnd;
		// All-day events are stored as UTC midnights with an exclusive end: start and end on the
		// same date gives 0 + 1 = 1 day, so dtend is the next midnight.
		if (allDay) {
			pattern = "yyyy-MM-dd";
			startDateTime = startDate;
			endDateTime = endDate;
			int days = DateTimeUtils.getDaysBetween(startDateTime, endDateTime, "yyyy-MM-dd") + 1;
			Calendar cal = DateTimeUtils.setStartOfDay(DateTimeUtils.parseCalendar(startDateTime, "yyyy-MM-dd", false));
			cal.setTimeZone(TimeZone.getTimeZone("GMT"));
			long startMillis = cal.getTimeInMillis();
			dtStart = Long.toString(startMillis);
			dtEnd = Long.toString(DateTimeUtils.addDaysMillis(startMillis, days));
			timeZone = "UTC";
		} else {
			// Timed events convert their local start and end to UTC millis and record the device's
			// time zone id.
			startDateTime = DateTimeUtils.reformatDateStringUtc(startDate, "yyyy-MM-dd HH:mm:ss");
			dtStart = Long.toString(DateTimeUtils.parseMillisUtc(startDateTime, "yyyy-MM-dd HH:mm:ss"));
			endDateTime = DateTimeUtils.reformatDateStringUtc(endDate, "yyyy-MM-dd HH:mm:ss");
			dtEnd = Long.toString(DateTimeUtils.parseMillisUtc(endDateTime, "yyyy-MM-dd HH:mm:ss"));
			timeZone = TimeZone.getDefault().getID();
		}
		String rruleDuration;
		// A recurring event gets a duration computed from start and end and no end time.
		if (updateRRule != null && updateRRule.length() > 0) {
			rruleDuration = DateTimeUtils.getDurationBetween(startDateTime, endDateTime, pattern);
			dtEnd = null;
		} else {
			rruleDuration = null;
		}
		// Linked task rows are read before the update and their ids are deleted as local events
		// after it.
		List<Task2> listInstances = loadInstances(Long.toString(internalRowId));
		calendarProvider.updateEvent(internalRowId, calendarProvider.buildUpdateValues(dtStart, dtEnd,
				rruleDuration, allDay, updateRRule, null, timeZone));
		for (Task2 t2 : listInstances) {
			calendarProvider.deleteLocalEvent(DateTimeUtils.parseLongOrZero(t2.id));
		}
	}

	/**
	 * Rebuilds the reminder rows and returns whether the reminder list is non-empty; the result
	 * counts every entry, including ones of other types that get no row.
	 */
	private boolean populateReminders() {
		boolean hasReminders = false;
		if (reminders != null) {
			reminderList.removeAllViews();
			reminderList.setPadding(reminderList.getPaddingLeft(), reminderList.getPaddingTop(),
					reminderList.getPaddingRight(), ViewUtils.dpToPx(this, 5));
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			int size = reminders.size();
			for (int i = 0; i < size; i++) {
				final AppointmentType reminder = reminders.get(i);
				if (reminder != null) {
					String type = reminder.type;
					// Reminders without a type, notification reminders and popup reminders are
					// shown; other types are skipped.
					if (type == null || type.equals(AppointmentType.TYPE_NOTIFICATION)
							|| reminder.type.equals(AppointmentType.TYPE_POPUP)) {
						View reminderEntry = inflater.inflate(R.layout.list_item_reminder, null);
						reminderList.addView(reminderEntry);
						TextView txtReminderMinutes = (TextView) reminderEntry.findViewById(R.id.txtReminderMinutes);
						TextView txtReminderAction = (TextView) reminderEntry.findViewById(R.id.txtReminderAction);
						if (Settings.isProfiTheme()) {
							EditViewHelper.styleAccentText(txtReminderMinutes);
						}
						txtReminderMinutes.setTextColor(EditViewHelper.getGreyOrWhite());
						txtReminderAction.setTextColor(EditViewHelper.getGreyOrWhite());
						txtReminderAction.setVisibility(View.GONE);
						// Reminder minutes are shown through reminderLabelFor, so an unrecognised
						// value reads as "5 minutes before".
						txtReminderMinutes.setText(reminderLabelFor(Integer.toString(reminder.minutes)));
						ImageView delete = (ImageView) reminderEntry.findViewById(R.id.btnDeleteReminder);
						int image = R.drawable.cross_25;
						if (!Settings.isLightTheme()) {
							image = R.drawable.cross_25_grey;
						}
						delete.setImageResource(image);
						// Each row's delete button removes that reminder and redraws the list,
						// which also updates the checkbox.
						delete.setOnTouchListener(new ImageTouchFeedbackListener(new Callback() {
							@Override
							public void onResult(Object result) {
								removeReminder(reminder);
								updateReminderList();
							}
						}, image, R.drawable.cross_25_pressed));
					}
				}
			}
			if (size > 0) {
				hasReminders = true;
			}
		}
		return hasReminders;
	}

	/**
	 * Only provider events can be snoozed; the snooze bar shows when the latest snooze start is
	 * still in the future.
	 */
	private void setupSnooze() {
		if (!isProviderEvent) {
			hideSnooze();
			return;
		}
		long snoozeTime = dbAdapter.getLatestSnoozeStartMillis(internalRowId);
		if (snoozeTime > System.currentTimeMillis()) {
			showSnooze(snoozeTime);
		} else {
			hideSnooze();
		}
	}

	/**
	 * Writes the edited text into the provider event through calendarProvider.buildNoteValues.
	 */
	private void updateNote(String note) {
		calendarProvider.updateEvent(internalRowId, calendarProvider.buildNoteValues(note));
	}

	/**
	 * Creates the sticker binder for the current row and table and loads the existing sticker.
	 */
	private void setupStickers() {
		createStickerHelper();
		stickerHelper.loadSticker();
	}

	// Moves the event to another calendar by recreating it there
	private void changeCalendar(String calendarID) {
		// The provider cursor is read without moving it, so queryEventById must return it
		// positioned.
		Cursor cur = calendarProvider.queryEventById(rowId);
		if (cur.getCount() > 0) {
			String dateStart = cur.getString(cur.getColumnIndex("dtstart"));
			String dateEnd = cur.getString(cur.getColumnIndex("dtend"));
			String rRule = cur.getString(cur.getColumnIndex("rrule"));
			String eventDuration = cur.getString(cur.getColumnIndex("duration"));
			int allDayValue = cur.getInt(cur.getColumnIndex("allDay"));
			String eventDescription = DateTimeUtils.nullToEmpty(cur.getString(cur.getColumnIndex("description")));
			DateTimeUtils.logMessage("CHANGE CAL DESCTIOPN: " + eventDescription);
			String oldRowId = Long.toString(internalRowId);
			// The old event is deleted before the new one is inserted, and the old id is added to
			// the calendar's highlighted set.
			calendarProvider.deleteLocalEvent(internalRowId);
			CalendarController.highlightedDays.add(Long.toString(internalRowId));
			// Recurring events are inserted with a one-hour placeholder end, then their rule,
			// duration and original start and end are written back through the recurrence update.
			if (rRule != null && rRule.length() > 0) {
				long start = DateTimeUtils.parseLongOrZero(dateStart);
				internalRowId = calendarProvider.insertEvent(calendarProvider.buildEventValues(title, start,
						3600000L + start, rRule, null, allDayValue, eventDescription, calendarID), calendarID);
				calendarProvider.updateEvent(internalRowId, calendarProvider.buildRecurrenceValues(rRule, null,
						eventDuration, "", "", dateStart, dateEnd));
			} else {
				internalRowId = calendarProvider.insertEvent(calendarProvider.buildEventValues(title,
						DateTimeUtils.parseLongOrZero(dateStart), DateTimeUtils.parseLongOrZero(dateEnd), rRule,
						eventDuration, allDayValue, eventDescription, calendarID), calendarID);
			}
			rowId = Long.toString(internalRowId);
			// App-side data kept under the old id is copied to the new id, and the old-to-new
			// mapping is saved as a setting.
			database.copyDataToTarget(oldRowId, calendarProviderTable, rowId, calendarProviderTable, true);
			database.saveSetting(oldRowId, Long.toString(internalRowId));
			// A linked task event is re-pointed to the new event id so the task keeps its
			// appointment.
			if (taskType != null && (taskType.equals("task_event") || taskType.equals("task_event_completed"))) {
				Cursor taskCursor = dbAdapter.getTaskEventsByAssRowId(oldRowId);
				if (taskCursor.getCount() > 0) {
					String taskEventId = taskCursor.getString(taskCursor.getColumnIndex("_id"));
					dbAdapter.updateTaskEventAssignment(taskEventId, Long.toString(internalRowId), "");
				}
				taskCursor.close();
			}
		}
		cur.close();
		// rowId and the intent extra both get the new id so the next reloadEvent opens the
		// recreated event; if the event was not found, internalRowId is unchanged and the old id
		// is kept.
		rowId = Long.toString(internalRowId);
		getIntent().putExtra("RowId", rowId);
	}

	/**
	 * For scheduled tasks, shows the linked task's title and completion state and lets the user
	 * open the task or toggle its completion.
	 */
	private void setupTaskRow() {
		if (taskType != null && (taskType.equals("task_event") || taskType.equals("task_event_completed"))) {
			taskCheckbox = (ImageView) findViewById(R.id.imgTaskCheckbox);
			taskTitleText = (TextView) findViewById(R.id.txtTaskTitle);
			boolean subTask = false;
			String subRowId;
			String taskTitle;
			String taskStatus;
			// Subtask ids carry a prefix that EditSubTask strips before the subtask table is
			// queried.
			if (EditSubTask.isSubTaskRowId(taskId)) {
				subTask = true;
				subRowId = EditSubTask.stripSubPrefix(taskId);
				taskTitle = dbAdapter.getSubtaskTitle(subRowId);
				taskStatus = dbAdapter.getSubtaskStatus(subRowId);
			} else {
				taskTitle = dbAdapter.getTaskTitle(taskId);
				taskStatus = dbAdapter.getTaskStatus(taskId);
				subRowId = "";
			}
			final int checkedRes = Settings.getCheckedEventRes();
			final int uncheckedRes = Settings.getUncheckedEventRes();
			final int pressedRes = Settings.getPressedEventRes();
			// The checkbox shows checked when either the task is completed or the appointment
			// itself is marked as a completed task event.
			if (taskStatus.equals("completed") || taskType.equals("task_event_completed")) {
				taskCheckbox.setImageResource(checkedRes);
			} else {
				taskCheckbox.setImageResource(uncheckedRes);
			}
			taskTitleText.setText(taskTitle);
			taskTitleText.setTextColor(Settings.getTaskTextColor());
			int backgroundRes = Settings.getTaskHeaderBackground();
			taskTitleText.setBackgroundResource(backgroundRes);
			final boolean isSubTask = subTask;
			final String subTaskId = subRowId;
			taskTitleText.setOnTouchListener(new TouchFeedbackListener(new Callback() {
				@Override
				public void onResult(Object result) {
					if (isSubTask) {
						openSubTask(subTaskId);
					} else {
						openTask(taskId);
					}
				}
			}, backgroundRes, R.drawable.bg_shape_selector_yellow));
			taskCheckbox.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View view, MotionEvent event) {
					// The status is read from the database on every touch event so the toggle
					// reflects changes made in the task screen.
					String currentStatus = dbAdapter.getTaskStatus(taskId);
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						currentStatus.equals("completed");
						taskCheckbox.setImageResource(pressedRes);
					} else {
						if (currentStatus.equals("completed")) {
							taskCheckbox.setImageResource(checkedRes);
						} else {
							taskCheckbox.setImageResource(uncheckedRes);
						}
						if (event.getAction() == MotionEvent.ACTION_UP) {
							// On release, an open task is completed through setTypeColor(1); a
							// completed one is reopened as "newTask" and the appointment's type
							// reverts to "task_event", written to the row only for local
							// appointments.
							if (!currentStatus.equals("completed") && !taskType.equals("task_event_completed")) {
								setTypeColor(1);
							} else {
								taskCheckbox.setImageResource(uncheckedRes);
								dbAdapter.updateTaskStatus(taskId, "newTask");
								if (!isProviderEvent) {
									dbAdapter.updateAppointmentTaskType(rowId, "task_event");
								}
								taskType = "task_event";
							}
						}
					}
					return true;
				}
			});
		}
	}

	/**
	 * True only for provider events whose account type is the app's own account.
	 */
	private boolean isIsoTimerAccountEvent() {
		if (!isProviderEvent) {
			return false;
		}
		if (accountType == null) {
			return false;
		}
		if (!accountType.equals("com.selnevik.egoTimer.account")) {
			return false;
		}
		return true;
	}

	private void applyFonts() {
		EditViewHelper.styleTextField((TextView) findViewById(R.id.edittextTask));
		EditViewHelper.styleSecondaryText((TextView) findViewById(R.id.txtSeekBarRepeat));
		EditViewHelper.styleSecondaryText((TextView) findViewById(R.id.txtEndsAt));
		EditViewHelper.styleSecondaryText((TextView) findViewById(R.id.txtRepeatEndDate));
		EditViewHelper.styleSecondaryText((TextView) findViewById(R.id.txtGoalParentHeader));
		EditViewHelper.styleSecondaryText((TextView) findViewById(R.id.txtFrom));
		EditViewHelper.styleSecondaryText((TextView) findViewById(R.id.txtTo));
		EditViewHelper.styleTextView((TextView) findViewById(R.id.btnStartDate));
		EditViewHelper.styleTextView((TextView) findViewById(R.id.btnEndDate));
		EditViewHelper.styleTextView((TextView) findViewById(R.id.btnStartTime));
		EditViewHelper.styleTextView((TextView) findViewById(R.id.btnEndTime));
		EditViewHelper.styleTextView((TextView) findViewById(R.id.btnAllDay));
		EditViewHelper.styleTextView((TextView) findViewById(R.id.txtRepeatEndDate));
		EditViewHelper.styleCheckBox((CheckBox) findViewById(R.id.chkRepeat));
		EditViewHelper.styleCheckBox((CheckBox) findViewById(R.id.chkReminder));
		EditViewHelper.styleTitleText((TextView) findViewById(R.id.TextViewEditTask));
		EditViewHelper.styleSecondaryText((TextView) findViewById(R.id.txtAddAttachment));
	}

	/**
	 * Shows the title and makes it open the note editor.
	 */
	private void updateTitle() {
		taskText.setText(title);
		setupTitleClick();
	}

	/**
	 * Rebuilds the start and end strings from the int fields, refreshes the buttons and saves;
	 * updateEndFromFields saves once already, so the record is written twice.
	 */
	private void refreshAll() {
		updateStartFromFields();
		updateEndFromFields();
		updateStartTimeText();
		updateEndTimeText();
		saveEvent();
		updateAllDayVisibility();
	}

	/**
	 * The date is the month's last day when adding one day changes the month.
	 */
	private boolean isLastDayOfMonth(Calendar cal) {
		Calendar copy = DateTimeUtils.copyCalendar(cal);
		int month = copy.get(Calendar.MONTH);
		copy.add(Calendar.DATE, 1);
		return copy.get(Calendar.MONTH) != month;
	}

	private void setRepeatEndVisible(boolean visible) {
		if (visible) {
			repeatEndDateText.setVisibility(View.VISIBLE);
			String endDatePattern = "yyyy-MM-dd HH:mm:ss";
			// The fixed placeholder "2010-01-01 00:00:00" counts as no end date, the same as
			// empty.
			if (repeatEndDate == null || repeatEndDate.length() == 0 || repeatEndDate.equals("2010-01-01 00:00:00")) {
				// default end date five years ahead, not written to the database
				Calendar now = Calendar.getInstance();
				now.add(Calendar.YEAR, 5);
				repeatEndDate = DateTimeUtils.formatCalendarPattern(now, "yyyy-MM-dd HH:mm:ss");
			}
			// A 10-character value is a plain date, anything else is formatted as a date-time.
			String pattern = repeatEndDate.length() == 10 ? "yyyy-MM-dd" : endDatePattern;
			repeatEndDateText.setText(database.formatDateString(repeatEndDate, pattern, false, false));
		} else {
			repeatEndDateText.setVisibility(View.GONE);
		}
	}

	/**
	 * Marks the appointment as monthly ("30", no interval), clears weekday flags without
	 * persisting them, and writes the rule; provider events include the recurrenceTag set by the
	 * caller before this runs.
	 */
	private void setMonthlyRepeat(String strDay) {
		StringBuffer sb = new StringBuffer().append(getString(R.string.Monthly)).append("   ").append(strDay);
		repeatText.setText(sb.toString());
		repeatDays = "30";
		repeatInterval = "";
		clearRepeat(false);
		if (isProviderEvent) {
			updateInternalRepeats();
		} else {
			dbAdapter.updateAppointmentRepeatXdays(rowId, repeatDays);
		}
	}

	/**
	 * The weekday is in the month's last week when adding one week changes the month: the 25th of
	 * a 30-day month plus 7 days lands in the next month.
	 */
	private boolean isLastWeekOfMonth(Calendar cal, int day) {
		Calendar copy = DateTimeUtils.copyCalendar(cal);
		int month = copy.get(Calendar.MONTH);
		copy.add(Calendar.WEEK_OF_MONTH, 1);
		return copy.get(Calendar.MONTH) != month;
	}

	/**
	 * Keeps the event's day span when the start moves: the new end date is the new start plus
	 * dayDifference days, and mergeDateTime keeps the end's own time, so a start moved to the 10th
	 * with a difference of 2 ends on the 12th.
	 */
	private void shiftEndDate() {
		String pattern = DateTimeUtils.getDatePattern(startDate);
		String shiftedDate = DateTimeUtils.addDaysToDate(dayDifference, startDate, pattern);
		endDate = DateTimeUtils.mergeDateTime(endDate, shiftedDate);
		updateEndDateText();
	}

	/**
	 * Only app-account events with eventType 1 write a sharing log entry for the given action.
	 */
	private void notifyIsoTimerSync(SharingsLogHelper.SharingActionType actionType) {
		if (accountType.equals("com.selnevik.egoTimer.account") && eventType == 1) {
			SharingController.sendUpdateLog(this, settings, actionType, rowId, "isotimer_events");
		}
	}

	private boolean hasAnyRepeatDay() {
		return repeatMonday.equalsIgnoreCase("true") || repeatTuesday.equalsIgnoreCase("true")
				|| repeatWednesday.equalsIgnoreCase("true") || repeatThursday.equalsIgnoreCase("true")
				|| repeatFriday.equalsIgnoreCase("true") || repeatSaturday.equalsIgnoreCase("true")
				|| repeatSunday.equalsIgnoreCase("true");
	}

	/**
	 * The dialog's default button resets the colour to the calendar's own colour.
	 */
	private void showColorDialog() {
		final ColorPickerDialog dialog = new ColorPickerDialog(this, isProviderEvent);
		Callback callback = new Callback() {
			@Override
			public void onResult(Object result) {
				applyColorChoice(dialog);
			}
		};
		dialog.setDefaultListener(new Callback() {
			@Override
			public void onResult(Object result) {
				pickColorFromCalendar();
			}
		});
		// Accounts other than the app's own, with more than three synced colours, pick from that
		// list; all others get the standard palette.
		if (!isIsoTimerAccount && syncedColors.size() > 3) {
			if (syncedColors != null) {
				DateTimeUtils.logMessage("GET DIALOG syncedColorList");
				dialog.buildDialogFromList(syncedColors, callback);
			}
		} else {
			DateTimeUtils.logMessage("GET DIALOG syncedColorList IS NULL");
			dialog.buildDialog(callback);
		}
		dialog.show();
	}

	/**
	 * When a scheduled task's appointment date changes, the linked task is moved too: by date when
	 * the provider is in use, otherwise through postponeTask.
	 */
	private void syncTaskDate() {
		if (taskType != null && taskId != null
				&& (taskType.equals("task_event") || taskType.equals("task_event_completed"))) {
			if (settings.isUseCalendarProvider()) {
				database.postponeIfDateChanged(taskId, startDate);
			} else {
				database.postponeTask(taskId);
			}
		}
	}

	/**
	 * Applies the weekday dialog's result: no day checked switches repeat off and clears it in
	 * storage; any checked day makes the repeat weekly ("7") and shows the weekday label.
	 */
	private void applyWeeklyRepeat() {
		if (repeatSunday.equalsIgnoreCase("false") && repeatMonday.equalsIgnoreCase("false")
				&& repeatTuesday.equalsIgnoreCase("false") && repeatWednesday.equalsIgnoreCase("false")
				&& repeatThursday.equalsIgnoreCase("false") && repeatFriday.equalsIgnoreCase("false")
				&& repeatSaturday.equalsIgnoreCase("false")) {
			repeatCheckBox.setChecked(false);
			repeatText.setVisibility(View.GONE);
			repeatDays = "";
			if (isProviderEvent) {
				updateInternalRepeats();
			} else {
				dbAdapter.updateAppointmentRepeatXdays(rowId, "");
			}
			clearRepeat(false);
		} else {
			repeatText.setVisibility(View.VISIBLE);
			repeatDays = "7";
			if (isProviderEvent) {
				updateInternalRepeats();
			} else {
				dbAdapter.updateAppointmentRoutine(rowId, repeatMonday, repeatTuesday, repeatWednesday,
						repeatThursday, repeatFriday, repeatSaturday, repeatSunday);
				dbAdapter.updateAppointmentRepeatXdays(rowId, repeatDays);
			}
			repeatText.setText(getRepeatWeekdaysLabel());
		}
	}

	/**
	 * Reads the flag for a Calendar day constant; values outside 1 to 7 count as unchecked.
	 */
	private boolean isDayChecked(int calendarDay) {
		String value;
		switch (calendarDay) {
		case Calendar.SUNDAY:
			value = repeatSunday;
			break;
		case Calendar.MONDAY:
			value = repeatMonday;
			break;
		case Calendar.TUESDAY:
			value = repeatTuesday;
			break;
		case Calendar.WEDNESDAY:
			value = repeatWednesday;
			break;
		case Calendar.THURSDAY:
			value = repeatThursday;
			break;
		case Calendar.FRIDAY:
			value = repeatFriday;
			break;
		case Calendar.SATURDAY:
			value = repeatSaturday;
			break;
		default:
			return false;
		}
		return value.equalsIgnoreCase("true");
	}

	/**
	 * Rebuilds the end from the int fields (which also saves), and a multi-day event loses its
	 * repeat end and BYDAY tag. A toast warns when the end date is not in the future.
	 */
	private void applyDateChange() {
		updateEndFromFields();
		updateEndDateText();
		if (endDay != startDay) {
			overlappingAppointment = true;
			clearRepeatEnd();
		} else {
			overlappingAppointment = false;
		}
		if (repeatCheckBox.isChecked()) {
			setRepeatChecked(true);
		} else {
			setRepeatChecked(false);
		}
		if (endDay != startDay) {
			overlappingAppointment = true;
		}
		if (!DateTimeUtils.isDateUpcoming(endYear, endMonth, endDay, false)) {
			Toast toast = Toast.makeText(this, getString(R.string.DateIsNotInFuture), Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
	}

	/**
	 * eventType 1 and 2 both count as shared for the sharing layout.
	 */
	private boolean isSharedEvent() {
		return eventType == 1 || eventType == 2;
	}

	/**
	 * The order matters: the start string must be rebuilt before shiftEndDate reads it, and the
	 * record is saved before the linked task date sync and the snooze cancel.
	 */
	private void applyStartDateChange() {
		updateStartFromFields();
		shiftEndDate();
		updateStartDateText();
		saveEvent();
		checkStartDateInFuture();
		if (endDay != startDay) {
			overlappingAppointment = true;
		}
		syncTaskDate();
		cancelPendingSnooze();
	}

	private void openColorPicker() {
		showColorDialog();
	}

	/**
	 * Index 0 removes one occurrence: provider events move the series start, local ones move the
	 * appointment to its next occurrence. Index 1 deletes the whole series.
	 */
	private void showDeleteOccurrenceDialog() {
		String[] items = { getString(R.string.DeleteOccurrence), getString(R.string.DeleteAllEventsInThisSeries) };
		final ItemsDialog dialog = new ItemsDialog(this);
		dialog.create(getString(R.string.Delete), items, new Callback() {
			@Override
			public void onResult(Object result) {
				if (((Integer) result).intValue() == 0) {
					if (isProviderEvent) {
						deleteOccurrenceShift();
					} else {
						deleteOccurrence();
					}
				} else {
					deleteAppointment();
				}
				dialog.dismiss();
			}
		}).show();
	}

	private void close() {
		finish();
	}

	/**
	 * Resets the event colour to its calendar's colour, both in the provider and in the preview.
	 */
	private void pickColorFromCalendar() {
		int calendarColor = getCalendarColor();
		color = Integer.toString(calendarColor);
		calendarProvider.updateEvent(internalRowId, calendarProvider.buildColorValues(color));
		showColorPreview(calendarColor);
	}

	/**
	 * Picks the repeat end date, starting from today.
	 */
	private void showDatePicker() {
		DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				onRepeatEndDateSet(year, monthOfYear, dayOfMonth);
			}
		};
		new DatePickerHelper(this).showToday(dateListener);
	}

	/**
	 * Cancels the alarm registered for this snooze start and deletes the snooze reminders stored
	 * for it.
	 */
	private void cancelSnooze(long snoozeTime) {
		ReminderAlert.cancelAlarm(this, snoozeTime, dbAdapter.getReminderIdByStartMillis(internalRowId, snoozeTime));
		dbAdapter.deleteSnoozeReminders(internalRowId, snoozeTime);
	}

	/**
	 * The repeat end is the end of the chosen day, as a plain date for all-day events and with
	 * time otherwise, and is written at once.
	 */
	private void onRepeatEndDateSet(int year, int monthOfYear, int dayOfMonth) {
		String endDatePattern = allDay ? "yyyy-MM-dd" : "yyyy-MM-dd HH:mm:ss";
		repeatEndDate = DateTimeUtils.formatCalendar(
				DateTimeUtils.setEndOfDay(DateTimeUtils.buildCalendar(year, monthOfYear, dayOfMonth, 0, 0, 0, 0)),
				endDatePattern);
		DateTimeUtils.logMessage("REPEATS_ENDDATE " + repeatEndDate);
		setRepeatEndVisible(true);
		if (isProviderEvent) {
			updateInternalRepeats();
		} else {
			dbAdapter.updateAppointmentRepeatEnd(rowId, repeatEndDate);
		}
	}

	/**
	 * After a calendar is chosen, provider events are recreated in it and the calendar button is
	 * repainted.
	 */
	private void showCalendarPicker() {
		CalendarSelectListener calendarListener = new CalendarSelectListener() {
			@Override
			public void onCalendarSelected(String calendarID) {
				String oldCalID = calendarId;
				calendarId = calendarID;
				if (isProviderEvent) {
					changeCalendar(calendarID);
				}
				setupCalendarPicker();
				onCalendarChanged(rowId, oldCalID);
			}

			@Override
			public void onCancelled() {
			}
		};
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		new CategoryDialog2(this, settings, CalendarListController.CalendarSource.Android_Calendar_Provider,
				calendarListener, inflater, density).showSelectCalendar(false);
	}

	/**
	 * Runs off the UI thread: cancels a snooze only when its start is still in the future.
	 */
	private void cancelPendingSnooze() {
		DateTimeUtils.runInBackground(new Runnable() {
			@Override
			public void run() {
				long snoozeTime = dbAdapter.getLatestSnoozeStartMillis(internalRowId);
				if (snoozeTime > System.currentTimeMillis()) {
					cancelSnooze(snoozeTime);
				}
			}
		});
	}

	/**
	 * Shares the title with the start formatted as a day, including the time only for timed
	 * events.
	 */
	private void shareAppointment() {
		String pattern = allDay ? "yyyy-MM-dd" : "yyyy-MM-dd HH:mm:ss";
		Calendar cal = DateTimeUtils.parseCalendar(startDate, pattern, false);
		String strDate = database.formatDayDate(cal, !allDay, false);
		String fromTable = !isProviderEvent ? "appointments" : calendarProviderTable;
		database.shareItem(rowId, title, strDate, fromTable);
	}

	/**
	 * Inviting users is offered only for app-account events, so the menu has four or three
	 * entries.
	 */
	private void showItemMenu() {
		String[] items;
		if (isIsoTimerAccountEvent()) {
			items = new String[] { getString(R.string.InviteUser), getString(R.string.CreateDuplicate),
					getString(R.string.ConvertTo), getString(R.string.AddSticker) };
		} else {
			items = new String[] { getString(R.string.CreateDuplicate), getString(R.string.ConvertTo),
					getString(R.string.AddSticker) };
		}
		final ItemsDialog dialog = new ItemsDialog(this);
		final String[] labels = items;
		dialog.create("", items, new Callback() {
			@Override
			public void onResult(Object result) {
				Integer pos = (Integer) result;
				// The chosen label is passed on and matched by text.
				handleMenuChoice(labels[pos.intValue()].toString());
				dialog.dismiss();
			}
		}).show();
	}

	/**
	 * The conversion dialog comes from ItemConverter; once it reports a task, the alarms of the
	 * loaded reminders are cancelled.
	 */
	private void convertToTask() {
		String fromTable = isProviderEvent ? calendarProviderTable : "appointments";
		ItemConverter converter = new ItemConverter(this, fromTable, rowId);
		converter.setTaskCallback(new Callback() {
			@Override
			public void onResult(Object result) {
				reminderRepository.cancelAlarms(reminders);
			}
		});
		converter.showConvertDialog();
	}

	private void onCalendarChanged(String rowId, String oldCalendarID) {
	}

	/**
	 * dayDifference is captured before the picker opens; the chosen end date is validated in
	 * onDateChanged.
	 */
	private void showEndDatePicker() {
		updateDayDifference();
		DateCallback callback = new DateCallback() {
			@Override
			public void onDateSet(int year, int month, int day, boolean checked) {
				endYear = year;
				endMonth = month;
				endDay = day;
				onDateChanged();
			}

			@Override
			public void onCancel() {
			}
		};
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		new DatePickerDialog2(this, settings, database, callback, inflater, screenWidth,
				getResources().getDisplayMetrics().density).show(endYear, endMonth, endDay, false, false);
	}

	/**
	 * Maps minutes to the reminder slider position; values without a case fall to position 5, so
	 * 15 minutes maps to 5, which indexToMinutes turns back into 15.
	 */
	public static int minutesToIndex(int minutes) {
		int index = 5;
		switch (minutes) {
		case 0:
			index = 0;
			break;
		case 5:
			index = 1;
			break;
		case 10:
			index = 3;
			break;
		case 30:
			index = 7;
			break;
		case 60:
			index = 9;
			break;
		case 120:
			index = 11;
			break;
		case 180:
			index = 13;
			break;
		case 300:
			index = 15;
			break;
		case 600:
			index = 17;
			break;
		case 1440:
			index = 19;
			break;
		case 2880:
			index = 20;
			break;
		case 10080:
			index = 22;
			break;
		default:
			break;
		}
		return index;
	}

	/**
	 * Slider positions come in pairs that share a value (2 and 3 both give 10 minutes); position 1
	 * and any position outside 0 to 23 fall to the default of 5 minutes, and 22 and 23 keep the
	 * initial 10080 (one week).
	 */
	public static int indexToMinutes(int index) {
		int minutes = 10080;
		switch (index) {
		case 0:
			minutes = 0;
			break;
		case 2:
		case 3:
			minutes = 10;
			break;
		case 4:
		case 5:
			minutes = 15;
			break;
		case 6:
		case 7:
			minutes = 30;
			break;
		case 8:
		case 9:
			minutes = 60;
			break;
		case 10:
		case 11:
			minutes = 120;
			break;
		case 12:
		case 13:
			minutes = 180;
			break;
		case 14:
		case 15:
			minutes = 300;
			break;
		case 16:
		case 17:
			minutes = 600;
			break;
		case 18:
		case 19:
			minutes = 1440;
			break;
		case 20:
		case 21:
			minutes = 2880;
			break;
		case 22:
		case 23:
			break;
		default:
			minutes = 5;
			break;
		}
		return minutes;
	}

	/**
	 * Clears all weekday flags; local rows are always updated, provider events only when persist
	 * is true, since their rule is rewritten in the same step.
	 */
	private void clearRepeat(boolean persist) {
		repeatMonday = "false";
		repeatTuesday = "false";
		repeatWednesday = "false";
		repeatThursday = "false";
		repeatFriday = "false";
		repeatSaturday = "false";
		repeatSunday = "false";
		if (!isProviderEvent) {
			dbAdapter.updateAppointmentRoutine(rowId, "false", "false", "false", "false", "false", "false", "false");
		} else if (persist) {
			updateInternalRepeats();
		}
	}

	/**
	 * A non-repeating appointment that has already started cannot get a reminder; all-day events
	 * count as started only after 23:59:59 of their day.
	 */
	private void onReminderChecked() {
		if (DateTimeUtils.parseMillisUtc(
				DateTimeUtils.reformatDateStringUtc(allDay ? startDate + " 23:59:59" : startDate, "yyyy-MM-dd HH:mm:ss"),
				"yyyy-MM-dd HH:mm:ss") <= Calendar.getInstance().getTimeInMillis()
				&& !DateTimeUtils.isNotEmpty(repeatDays)) {
			Toast.makeText(this, getString(R.string.DateIsNotInFuture), Toast.LENGTH_SHORT).show();
		} else {
			reminderMinutesBefore = 10;
			showReminderDialog();
		}
	}

	/**
	 * The sticker table follows the record's kind: the provider table or "appointments".
	 */
	private void createStickerHelper() {
		String tableName = isProviderEvent ? calendarProviderTable : "appointments";
		stickerHelper = new StickerBinder(this, dbAdapter, rowId, tableName);
	}

	/**
	 * Returns the repeat UI and fields to no repeat, including the repeat end, and unchecks the
	 * box.
	 */
	private void resetRepeat() {
		repeatText.setText("");
		repeatDays = "";
		clearRepeat(false);
		clearRepeatEnd();
		setRepeatChecked(false);
		setEndsAtVisible(false);
		setRepeatEndVisible(false);
		repeatCheckBox.setChecked(false);
	}

	/**
	 * Removes reminders and the record for good: provider events are deleted from the provider and
	 * their task event is marked deleted, local rows are marked deleted forever. saved is set
	 * before finish so finish skips repeat regeneration.
	 */
	private void deleteForever() {
		loadReminders();
		reminderRepository.deleteReminders(rowId, reminders);
		if (isProviderEvent) {
			calendarProvider.deleteLocalEvent(internalRowId);
			if (dbAdapter.hasTaskEvent(rowId)) {
				dbAdapter.markTaskEventDeleted(rowId);
			}
		} else {
			dbAdapter.markDeletedForever("appointments", rowId);
		}
		pushCloud(rowId);
		saved = true;
		cancelPendingSnooze();
		finish();
	}

	/**
	 * Shows when the snooze ends and a button that cancels it.
	 */
	private void showSnooze(final long snoozeTime) {
		System.currentTimeMillis();
		findViewById(R.id.llSnoozedLayout).setVisibility(View.VISIBLE);
		TextView snoozeMessage = (TextView) findViewById(R.id.txtSnooze);
		View btnCancelSnooze = findViewById(R.id.btnCancelSnooze);
		EditViewHelper.styleSecondaryText((TextView) findViewById(R.id.txtSnooze));
		EditViewHelper.styleTextView((TextView) findViewById(R.id.btnCancelSnooze));
		int backgroundRes = Settings.getButtonBackground();
		btnCancelSnooze.setBackgroundResource(backgroundRes);
		btnCancelSnooze.setOnTouchListener(new TouchFeedbackListener(new Callback() {
			@Override
			public void onResult(Object result) {
				cancelSnooze(snoozeTime);
				hideSnooze();
			}
		}, backgroundRes, R.drawable.bg_shape_selector_yellow));
	}

	// Provider event: skip this occurrence by moving the series start to the next one
	private void deleteOccurrenceShift() {
		// The new dates are formatted with the pattern matching the all-day flag.
		String pattern;
		if (allDay) {
			pattern = "yyyy-MM-dd";
		} else {
			pattern = "yyyy-MM-dd HH:mm:ss";
		}
		// The event's length is measured with startDate's own pattern; a zero or negative length
		// leaves the series unchanged and the screen still closes.
		long diff = DateTimeUtils.millisBetween(startDate, endDate, DateTimeUtils.getDatePattern(startDate));
		DateTimeUtils.logMessage("deleteOccurrence_AndShiftRepeat_CP " + diff);
		if (diff > 0L) {
			// The new start is the next occurrence from getEndCalendar and the end keeps the same
			// length; the exclusion dates are built from the new start millis before the
			// recurrence is rewritten.
			long nextStart = getEndCalendar().getTimeInMillis();
			startDate = DateTimeUtils.formatMillis(nextStart, pattern);
			endDate = DateTimeUtils.formatMillis(diff + nextStart, pattern);
			calendarProvider.updateEvent(internalRowId, calendarProvider.buildExdateValues(String.valueOf(nextStart)));
			updateInternalRepeats();
		}
		finish();
	}

	/**
	 * dayDifference is captured before the picker opens so the end can follow the start.
	 */
	private void showStartDatePicker() {
		updateDayDifference();
		DateCallback callback = new DateCallback() {
			@Override
			public void onDateSet(int year, int month, int day, boolean checked) {
				startYear = year;
				startMonth = month;
				startDay = day;
				onStartDateChanged();
			}

			@Override
			public void onCancel() {
			}
		};
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		new DatePickerDialog2(this, settings, database, callback, inflater, screenWidth,
				getResources().getDisplayMetrics().density).show(startYear, startMonth, startDay, false, false);
	}

	/**
	 * Local appointments skip an occurrence by moving the row's start to the next occurrence and
	 * keeping the event's length.
	 */
	private void deleteOccurrence() {
		String pattern;
		if (allDay) {
			pattern = "yyyy-MM-dd";
		} else {
			pattern = "yyyy-MM-dd HH:mm:ss";
		}
		long diff = DateTimeUtils.millisBetween(startDate, endDate, pattern);
		if (diff > 0L) {
			Calendar cal = getEndCalendar();
			long total = cal.getTimeInMillis() + diff;
			Calendar calEnd = Calendar.getInstance();
			calEnd.setTimeInMillis(total);
			startDate = DateTimeUtils.formatCalendar(cal, pattern);
			endDate = DateTimeUtils.formatCalendar(calEnd, pattern);
			dbAdapter.updateAppointmentDates(rowId, startDate, endDate);
		}
		// The first repeating row is deleted when DateTimeUtils.isDateOnOrAfter(new start, its
		// dateGT) is false.
		Cursor cur = dbAdapter.getRepeatingTasks(rowId);
		if (cur != null) {
			if (cur.getCount() > 0) {
				String repeatingTaskRowId = cur.getString(cur.getColumnIndex("_id"));
				String currDateGT = cur.getString(cur.getColumnIndex("dateGT"));
				cur.close();
				if (!DateTimeUtils.isDateOnOrAfter(startDate, currDateGT, pattern, true)) {
					dbAdapter.deleteRepeatingAppointment(repeatingTaskRowId);
				}
			}
			cur.close();
		}
		finish();
	}

	private void checkStartDateInFuture() {
		if (!DateTimeUtils.isDateUpcoming(startYear, startMonth, startDay, false)) {
			Toast toast = Toast.makeText(this, getString(R.string.DateIsNotInFuture), Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
	}

	/**
	 * Labels for reminder slider positions, matching indexToMinutes pair by pair; position 1 reads
	 * 5 minutes and any position outside 0 to 23 gives "".
	 */
	public static String reminderLabel(Context context, int progress) {
		switch (progress) {
		case 0:
			return context.getString(R.string.OnTime);
		case 1:
			return "5 " + context.getString(R.string.minutesBefore);
		case 2:
			return "10 " + context.getString(R.string.minutesBefore);
		case 3:
			return "10 " + context.getString(R.string.minutesBefore);
		case 4:
			return "15 " + context.getString(R.string.minutesBefore);
		case 5:
			return "15 " + context.getString(R.string.minutesBefore);
		case 6:
			return "30 " + context.getString(R.string.minutesBefore);
		case 7:
			return "30 " + context.getString(R.string.minutesBefore);
		case 8:
		case 9:
			return context.getString(R.string.OnehourBefore);
		case 10:
			return "2 " + context.getString(R.string.hoursBefore);
		case 11:
			return "2 " + context.getString(R.string.hoursBefore);
		case 12:
			return "3 " + context.getString(R.string.hoursBefore);
		case 13:
			return "3 " + context.getString(R.string.hoursBefore);
		case 14:
			return "5 " + context.getString(R.string.hoursBefore);
		case 15:
			return "5 " + context.getString(R.string.hoursBefore);
		case 16:
			return "10 " + context.getString(R.string.hoursBefore);
		case 17:
			return "10 " + context.getString(R.string.hoursBefore);
		case 18:
		case 19:
			return context.getString(R.string.OnedayBefore);
		case 20:
			return "2 " + context.getString(R.string.daysBefore);
		case 21:
			return "2 " + context.getString(R.string.daysBefore);
		case 22:
		case 23:
			return context.getString(R.string.OneweekBefore);
		default:
			return "";
		}
	}

	/**
	 * Loads a local appointment row; a 10-character dateGT marks an all-day event, stored as a
	 * plain date, while timed values are stored in UTC and converted to local time here.
	 */
	public void loadEventCursor() {
		cursor = dbAdapter.getAppointmentExtended(rowId);
		if (cursor != null && cursor.getCount() > 0) {
			priority = cursor.getString(cursor.getColumnIndex("priority"));
			title = cursor.getString(cursor.getColumnIndex("title"));
			status = cursor.getString(cursor.getColumnIndex("status"));
			startDateTime = cursor.getString(cursor.getColumnIndex("dateGT"));
			eventType = 0;
			if (startDateTime.length() == 10) {
				allDay = true;
				startDate = startDateTime;
				// All-day events get placeholder times so the time pickers have a value.
				startTime = "09:00";
			} else {
				allDay = false;
				startDate = DateTimeUtils.utcToLocal(startDateTime, "yyyy-MM-dd HH:mm:ss");
				startTime = DateTimeUtils.utcToLocal(startDateTime, "HH:mm");
			}
			endDateTime = cursor.getString(cursor.getColumnIndex("enddate"));
			if (allDay) {
				endDate = endDateTime;
				endTime = "10:00";
			} else {
				endDate = DateTimeUtils.utcToLocal(endDateTime, "yyyy-MM-dd HH:mm:ss");
				endTime = DateTimeUtils.utcToLocal(endDateTime, "HH:mm");
			}
			// A failed conversion ends the screen; loading still continues to the end of this
			// block.
			if (startDate == null || endDate == null) {
				finish();
			}
			body = cursor.getString(cursor.getColumnIndex("body"));
			category = cursor.getString(cursor.getColumnIndex("category"));
			taskType = cursor.getString(cursor.getColumnIndex("tasktype"));
			repeatDays = cursor.getString(cursor.getColumnIndex("repeatXdays"));
			repeatMonday = cursor.getString(cursor.getColumnIndex("isRoutineMo"));
			repeatTuesday = cursor.getString(cursor.getColumnIndex("isRoutineTu"));
			repeatWednesday = cursor.getString(cursor.getColumnIndex("isRoutineWe"));
			repeatThursday = cursor.getString(cursor.getColumnIndex("isRoutineTh"));
			repeatFriday = cursor.getString(cursor.getColumnIndex("isRoutineFr"));
			repeatSaturday = cursor.getString(cursor.getColumnIndex("isRoutineSa"));
			repeatSunday = cursor.getString(cursor.getColumnIndex("isRoutineSu"));
			color = cursor.getString(cursor.getColumnIndex("color"));
			colorFg = cursor.getString(cursor.getColumnIndex("color_fg"));
			exDates = cursor.getString(cursor.getColumnIndex("EXDATE"));
			taskId = cursor.getString(cursor.getColumnIndex("assTaskId"));
			repeatEndDate = cursor.getString(cursor.getColumnIndex("repeats_enddate"));
			repeatCount = cursor.getString(cursor.getColumnIndex("repeats_count"));
			repeatInterval = cursor.getString(cursor.getColumnIndex("interval"));
			calendarId = cursor.getString(cursor.getColumnIndex("assoc_calendar"));
			goalId = cursor.getString(cursor.getColumnIndex("assGoalId"));
		} else {
			if (cursor != null) {
				cursor.close();
			}
			finish();
		}
		if (cursor != null) {
			cursor.close();
		}
	}

	/**
	 * Loads a provider event into the same fields as a local row; priority and status get fixed
	 * values and body and category stay empty.
	 */
	public void loadCalendarEvent() {
		if (rowId == null) {
			finish();
			return;
		}
		Cursor cur = calendarProvider.queryEventById(rowId);
		if (cur != null && cur.getCount() > 0) {
			priority = "0";
			title = DateTimeUtils.nullToEmpty(cur.getString(cur.getColumnIndex("title")));
			status = "newAppointment";
			accountName = cur.getString(cur.getColumnIndex("account_name"));
			startDate = cur.getString(cur.getColumnIndex("dtstart"));
			endDate = cur.getString(cur.getColumnIndex("dtend"));
			duration = cur.getString(cur.getColumnIndex("duration"));
			// An event without its own end, or with end equal to start, gets start plus its
			// duration.
			if (endDate == null || endDate.equals(startDate)) {
				long durationMillis = DateTimeUtils.parseDurationMillis(duration);
				endDate = DateTimeUtils.addToNumericString(startDate, durationMillis);
			}
			eventType = cur.getInt(cur.getColumnIndex("sync_data7"));
			description = cur.getString(cur.getColumnIndex("description"));
			allDay = DateTimeUtils.isValueOne(cur.getInt(cur.getColumnIndex("allDay")));
			// Provider all-day events end at the next midnight; one day is subtracted so endDate
			// is the inclusive last day, making a single-day event show the same start and end
			// date.
			if (allDay) {
				startDate = DateTimeUtils.formatEpochStringUtc(startDate, "yyyy-MM-dd");
				endDate = DateTimeUtils.formatEpochStringUtc(endDate, "yyyy-MM-dd");
				endDate = DateTimeUtils.addDaysToDate(-1, endDate, "yyyy-MM-dd");
				startTime = "09:00";
				endTime = "10:00";
			} else {
				startDate = DateTimeUtils.formatEpochString(startDate, "yyyy-MM-dd HH:mm:ss");
				endDate = DateTimeUtils.formatEpochString(endDate, "yyyy-MM-dd HH:mm:ss");
				startTime = DateTimeUtils.reformatDate(startDate, "yyyy-MM-dd HH:mm:ss", "HH:mm");
				endTime = DateTimeUtils.reformatDate(endDate, "yyyy-MM-dd HH:mm:ss", "HH:mm");
			}
			if (startDate == null || endDate == null) {
				cur.close();
				finish();
				return;
			}
			calendarId = DateTimeUtils.nullToEmpty(cur.getString(cur.getColumnIndex("calendar_id")));
			accountType = DateTimeUtils.nullToEmpty(cur.getString(cur.getColumnIndex("account_type")));
			body = "";
			category = "";
			// App-account events keep the linked task id in sync_data8; a completed task makes the
			// type "task_event_completed", while an open or deleted task stays "task_event".
			if (accountType.equals("com.selnevik.egoTimer.account")) {
				isIsoTimerAccount = true;
				taskId = cur.getString(cur.getColumnIndex("sync_data8"));
				if (DateTimeUtils.isNotEmpty(taskId)) {
					taskType = "task_event";
					String taskStatus = dbAdapter.getTaskStatus(taskId);
					if (taskStatus.equals("completed") || taskStatus.equals("deleted")
							|| taskStatus.equals("deleted_forever")) {
						if (taskStatus.equals("completed")) {
							taskType = "task_event_completed";
						}
					} else {
						taskType = "task_event";
					}
				}
			}
			// Events without a task type here look up a task event assigned to this row id.
			if (!DateTimeUtils.isNotEmpty(taskType)) {
				String[] results = lookupTaskStatus(rowId);
				taskType = results[0];
				taskId = results[1];
			}
			String rruleStr = DateTimeUtils.nullToEmpty(cur.getString(cur.getColumnIndex("rrule")));
			DateTimeUtils.logMessage("XXX RRULE: " + rruleStr);
			DateTimeUtils.logMessage("XXX DURATION: " + duration);
			reminderMinutes = "";
			linkedGoalId = "";
			loadReminders();
			// parseRecurrenceRule returns twelve entries in a fixed order: repeat code, seven
			// weekday flags from Monday to Sunday, count, end date, interval and the end-of-month
			// flag.
			List<String> repeatList = DateTimeUtils.parseRecurrenceRule(rruleStr);
			repeatDays = repeatList.get(0);
			repeatMonday = repeatList.get(1);
			repeatTuesday = repeatList.get(2);
			repeatWednesday = repeatList.get(3);
			repeatThursday = repeatList.get(4);
			repeatFriday = repeatList.get(5);
			repeatSaturday = repeatList.get(6);
			repeatSunday = repeatList.get(7);
			repeatCount = repeatList.get(8);
			repeatEndDate = repeatList.get(9);
			repeatInterval = repeatList.get(10);
			repeatEndOfMonth = repeatList.get(11).equals("true");
			lastDate = DateTimeUtils.nullToEmpty(cur.getString(cur.getColumnIndex("lastDate")));
			// Events without their own colour fall back to the calendar's colour.
			String eventColor = cur.getString(cur.getColumnIndex("eventColor"));
			color = eventColor;
			if (eventColor == null || eventColor.length() == 0) {
				color = DateTimeUtils.nullToEmpty(cur.getString(cur.getColumnIndex("calendar_color")));
			}
		} else {
			if (cur != null) {
				cur.close();
			}
			finish();
		}
		if (cur != null) {
			cur.close();
		}
	}

	/**
	 * Looks up every view later handlers use; the reminders section is hidden when reminders are
	 * disabled in settings.
	 */
	public void bindViews() {
		startDateButton = (TextView) findViewById(R.id.btnStartDate);
		startTimeButton = (TextView) findViewById(R.id.btnStartTime);
		endTimeButton = (TextView) findViewById(R.id.btnEndTime);
		endDateButton = (TextView) findViewById(R.id.btnEndDate);
		allDayLayout = findViewById(R.id.llAllDay);
		timeButtonsLayout = findViewById(R.id.llTimeButtons);
		taskText = (TextView) findViewById(R.id.edittextTask);
		reminderCheckBox = (CheckBox) findViewById(R.id.chkReminder);
		repeatCheckBox = (CheckBox) findViewById(R.id.chkRepeat);
		repeatText = (TextView) findViewById(R.id.txtSeekBarRepeat);
		calendarLayout = findViewById(R.id.llCalendar);
		calendarButton = findViewById(R.id.llBtnCalendar);
		calendarParentText = (TextView) findViewById(R.id.txtCalendarParent);
		calendarTitleText = (TextView) findViewById(R.id.txtCalendarTitle);
		endsAtText = (TextView) findViewById(R.id.txtEndsAt);
		repeatEndDateText = (TextView) findViewById(R.id.txtRepeatEndDate);
		chooseColorButton = findViewById(R.id.btnChooseColor);
		reminderList = (ViewGroup) findViewById(R.id.llReminderList);
		addReminderButton = (ImageView) findViewById(R.id.btnAddReminder);
		if (!settings.isEnableReminders()) {
			View remindersLayout = findViewById(R.id.llReminders);
			if (remindersLayout != null) {
				remindersLayout.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * The all-day row opens the start time picker, which is where all-day can be switched off; a
	 * change to a repeating event marks it user-changed.
	 */
	public void setupAllDayTouch() {
		allDayLayout.setOnTouchListener(new TouchFeedbackListener(new Callback() {
			@Override
			public void onResult(Object result) {
				showStartTimePicker();
				if (hasRepeat()) {
					userChanged = true;
				}
			}
		}, Settings.getAllDayTimePickerRes(), R.drawable.bg_shape_orange_5corner));
	}

	/**
	 * Request code 11; onActivityResult links the returned goal or category.
	 */
	public void showGoalSelector() {
		Intent intent = new Intent(this, myGoals_SelectGoal.class);
		intent.putExtra("INCLUDE_CATEGORIES", "");
		startActivityForResult(intent, 11);
	}

	/**
	 * Reads the calendar colour of this event; a missing event gives 0.
	 */
	public int getCalendarColor() {
		Cursor cur = calendarProvider.queryEventById(Long.toString(internalRowId));
		String calendarColor = "0";
		if (cur != null) {
			if (cur.getCount() > 0) {
				calendarColor = DateTimeUtils.nullToEmpty(cur.getString(cur.getColumnIndex("calendar_color")));
			}
			cur.close();
		}
		return DateTimeUtils.parseIntOrZero(calendarColor);
	}

	public void setupEndDateTouch() {
		int backgroundRes = Settings.getButtonBackground();
		endDateButton.setBackgroundResource(backgroundRes);
		endDateButton.setOnTouchListener(new TouchFeedbackListener(new Callback() {
			@Override
			public void onResult(Object result) {
				showEndDatePicker();
				if (hasRepeat()) {
					userChanged = true;
				}
			}
		}, backgroundRes, R.drawable.bg_shape_selector_yellow));
	}

	/**
	 * Runs on every resume, so every field and view is rebuilt from storage each time.
	 */
	public void reloadEvent() {
		// The database is shared by every screen, so it is opened here and never closed.
		dbAdapter.open();
		// The storage mode is read again on each reload, so the other load and save paths follow
		// the current setting.
		isProviderEvent = settings.isUseCalendarProvider();
		wasPaused = false;
		readIntent();
		// An "Action" extra of "delete" loads the record, deletes it and closes without showing
		// the form; any other action just closes.
		if (getIntent().hasExtra("Action")) {
			if (DateTimeUtils.nullToEmpty(getIntent().getStringExtra("Action")).equals("delete")) {
				if (isProviderEvent) {
					loadCalendarEvent();
				} else {
					loadEventCursor();
				}
				deleteAppointment();
			}
			finish();
			return;
		}
		if (isProviderEvent) {
			loadCalendarEvent();
		} else {
			loadEventCursor();
		}
		// A missing or "0" row id closes the screen; otherwise views are bound before
		// setupViewsFull wires them, and initViews runs after the fields are loaded.
		if (DateTimeUtils.isNotEmpty(rowId) && !rowId.equals("0")) {
			findViewById(R.id.mainll1).setBackgroundResource(Settings.getMainBackground());
			findViewById(R.id.mainll1Border).setBackgroundResource(Settings.getThinBorderDrawable());
			bindViews();
			if (shareHelper != null) {
				shareHelper.setupSharingsLayoutGoals(isSharedEvent());
			}
			setupViewsFull();
			initViews();
			setupCoreViews();
			updateTaskHeader();
			return;
		}
		finish();
	}

	public void setupEndTimeTouch() {
		int backgroundRes = Settings.getButtonBackground();
		endTimeButton.setBackgroundResource(backgroundRes);
		endTimeButton.setOnTouchListener(new TouchFeedbackListener(new Callback() {
			@Override
			public void onResult(Object result) {
				showEndTimePicker();
				if (hasRepeat()) {
					userChanged = true;
				}
			}
		}, backgroundRes, R.drawable.bg_shape_selector_yellow));
	}

	/**
	 * Keeps the checkbox in step with the list: checked shows the list and add button, unchecked
	 * hides both.
	 */
	public void setReminderVisible(boolean visible) {
		int visibility = View.VISIBLE;
		if (visible) {
			reminderCheckBox.setChecked(true);
		} else {
			reminderCheckBox.setChecked(false);
			visibility = View.GONE;
		}
		reminderList.setVisibility(visibility);
		addReminderButton.setVisibility(visibility);
	}

	/**
	 * Shows the linked goal or category when linking to goals is enabled; provider events read the
	 * link from the goal-parent table first.
	 */
	public void setupGoalRow() {
		View goalRow = findViewById(R.id.btnGoalParent);
		View goalHeader = findViewById(R.id.txtGoalParentHeader);
		View divider = findViewById(R.id.GoalParentDivider);
		if (goalRow != null && goalHeader != null && divider != null) {
			if (settings.isLinkAppointmentsToGoals()) {
				goalRow.setVisibility(View.VISIBLE);
				goalHeader.setVisibility(View.VISIBLE);
				divider.setVisibility(View.VISIBLE);
				TextView txt = (TextView) findViewById(R.id.txtGoalParent);
				TextView txtParent = (TextView) findViewById(R.id.txtGoalParentParent);
				if (isProviderEvent) {
					Cursor cur = dbAdapter.getGoalParentsForAppointment(rowId);
					if (cur != null) {
						if (cur.getCount() > 0) {
							goalId = cur.getString(cur.getColumnIndex("assGoalId"));
						}
						cur.close();
					}
				}
				String currentGoalId = goalId;
				boolean hasGoal = DateTimeUtils.isNotEmpty(currentGoalId);
				String breadcrumb = "";
				String text;
				String type;
				if (hasGoal) {
					// Category links are stored as goal ids with a prefix; they show the category
					// title and get no breadcrumb.
					if (PlanFuture.isCategoryKey(goalId)) {
						String categoryId = PlanFuture.stripCategoryPrefix(goalId);
						text = dbAdapter.getCategoryTitle(categoryId);
						type = "category";
					} else {
						text = dbAdapter.getGoalTitle(currentGoalId);
						type = "goal";
					}
				} else {
					type = "goal";
					text = "";
				}
				String displayText = DateTimeUtils.nullToEmpty(text);
				// An empty title shows seven spaces in the goal row.
				txt.setText(displayText.length() <= 0 ? "       " : displayText);
				if (type.equals("goal")) {
					breadcrumb = database.getBreadcrumb(goalId, false);
				}
				if (breadcrumb.length() > 0) {
					txtParent.setVisibility(View.VISIBLE);
					txtParent.setText(breadcrumb);
				} else {
					txtParent.setVisibility(View.GONE);
				}
				txt.setTextColor(Settings.getTaskTextColor());
				txtParent.setTextColor(Settings.getTaskTextColor());
				int backgroundRes = Settings.getButtonBackground();
				goalRow.setBackgroundResource(backgroundRes);
				goalRow.setOnTouchListener(new TouchFeedbackListener(new Callback() {
					@Override
					public void onResult(Object result) {
						showGoalSelector();
					}
				}, backgroundRes, R.drawable.bg_shape_selector_yellow));
			} else {
				goalRow.setVisibility(View.GONE);
				goalHeader.setVisibility(View.GONE);
				divider.setVisibility(View.GONE);
			}
		}
	}

	public void setRepeatChecked(boolean isChecked) {
		if (isChecked) {
			repeatCheckBox.setChecked(true);
		} else {
			repeatCheckBox.setChecked(false);
		}
	}

	public void setupStartDateTouch() {
		int backgroundRes = Settings.getButtonBackground();
		startDateButton.setBackgroundResource(backgroundRes);
		startDateButton.setOnTouchListener(new TouchFeedbackListener(new Callback() {
			@Override
			public void onResult(Object result) {
				showStartDatePicker();
				if (hasRepeat()) {
					userChanged = true;
				}
			}
		}, backgroundRes, R.drawable.bg_shape_selector_yellow));
	}

	public void setupStartTimeTouch() {
		int backgroundRes = Settings.getButtonBackground();
		startTimeButton.setBackgroundResource(backgroundRes);
		startTimeButton.setOnTouchListener(new TouchFeedbackListener(new Callback() {
			@Override
			public void onResult(Object result) {
				showStartTimePicker();
				if (hasRepeat()) {
					userChanged = true;
				}
			}
		}, backgroundRes, R.drawable.bg_shape_selector_yellow));
	}

	/**
	 * Formats the end date with the pattern matching its own length.
	 */
	public void updateEndDateText() {
		endDateButton.setText(database.formatDayDateString(endDate, DateTimeUtils.getDatePattern(endDate), false,
				false));
	}

	public void updateEndTimeText() {
		String displayTime = useAmPmFormat ? DateTimeUtils.formatTime12Hour(endTime) : endTime;
		endTimeButton.setText(displayTime);
	}

	/**
	 * Without a start date the screen closes through exit.
	 */
	public void updateStartDateText() {
		if (startDate != null) {
			startDateButton.setText(database.formatDayDateString(startDate, DateTimeUtils.getDatePattern(startDate),
					false, false));
		} else {
			exit();
		}
	}

	public void updateStartTimeText() {
		String displayTime = useAmPmFormat ? DateTimeUtils.formatTime12Hour(startTime) : startTime;
		startTimeButton.setText(displayTime);
	}

	/**
	 * Builds "Weekly:" followed by the checked days in Sunday-first order and drops the final two
	 * characters: Monday and Wednesday give "Weekly:  Mo, We", while with no day checked only the
	 * trailing spaces are removed.
	 */
	public String getRepeatWeekdaysLabel() {
		String strRepeat = getString(R.string.Weekly) + ":  ";
		if (repeatSunday.equalsIgnoreCase("true")) {
			strRepeat = strRepeat + getString(R.string.Su) + ", ";
		}
		if (repeatMonday.equalsIgnoreCase("true")) {
			strRepeat = strRepeat + getString(R.string.Mo) + ", ";
		}
		if (repeatTuesday.equalsIgnoreCase("true")) {
			strRepeat = strRepeat + getString(R.string.Tu) + ", ";
		}
		if (repeatWednesday.equalsIgnoreCase("true")) {
			strRepeat = strRepeat + getString(R.string.We) + ", ";
		}
		if (repeatThursday.equalsIgnoreCase("true")) {
			strRepeat = strRepeat + getString(R.string.Th) + ", ";
		}
		if (repeatFriday.equalsIgnoreCase("true")) {
			strRepeat = strRepeat + getString(R.string.Fr) + ", ";
		}
		if (repeatSaturday.equalsIgnoreCase("true")) {
			strRepeat = strRepeat + getString(R.string.Sa) + ", ";
		}
		return strRepeat.substring(0, strRepeat.length() - 2);
	}

	/**
	 * Writes the current fields: provider events through updateEventRecord, local rows with UTC
	 * start and end, all-day dates kept as plain dates.
	 */
	public void saveEvent() {
		if (!DateTimeUtils.isNotEmpty(rowId)) {
			return;
		}
		if (isProviderEvent) {
			updateEventRecord();
		} else {
			String startTimeUtc = DateTimeUtils.reformatDateStringUtc(startTime, "HH:mm");
			String endTimeUtc = DateTimeUtils.reformatDateStringUtc(endTime, "HH:mm");
			if (!allDay) {
				startDateTime = DateTimeUtils.reformatDateStringUtc(startDate, "yyyy-MM-dd HH:mm:ss");
				endDateTime = DateTimeUtils.reformatDateStringUtc(endDate, "yyyy-MM-dd HH:mm:ss");
			} else {
				startDateTime = startDate;
				endDateTime = endDate;
			}
			dbAdapter.updateAppointment(rowId, title, "", priority, "", status, taskType, startDateTime,
					startTimeUtc, endDateTime, endTimeUtc, reminderMinutes, repeatDays);
		}
	}

	// Converts an item from another table into an appointment
	public void handleIncomingIntent() {
		// The extras are removed once read so a later reload does not convert the item again.
		if (getIntent().hasExtra("RowId")) {
			intentRowId = DateTimeUtils.nullToEmpty(getIntent().getExtras().getString("RowId"));
			getIntent().removeExtra("RowId");
		} else {
			intentRowId = "";
		}
		if (getIntent().hasExtra("fromTable")) {
			sourceTable = getIntent().getExtras().getString("fromTable");
			getIntent().removeExtra("fromTable");
		} else {
			sourceTable = "";
		}
		if (intentRowId.length() > 0 && sourceTable.length() > 0) {
			// A repeating instance becomes an appointment of its own: alarms of the parent up to
			// this instance are cancelled and its attached items are copied to the new row.
			if (sourceTable.equals("repeating_appointments")) {
				String parentId = dbAdapter.getRepeatingParentId(intentRowId);
				String dateGT = getIntent().getExtras().getString("dateGT");
				String startMillis = Long.toString(
						DateTimeUtils.parseCalendar(dateGT, DateTimeUtils.getDatePattern(dateGT), false).getTimeInMillis());
				reminderRepository.cancelAlarmsUntil(parentId, "repeating_appointments", startMillis);
				rowId = database.convertRepeatingAppointment(intentRowId, calendarId);
				database.duplicateAttachedItems(parentId, "appointments", rowId);
			} else if (sourceTable.equals("table_instances_calendar_provider")) {
				if (getIntent().hasExtra("conv_title")) {
					Bundle extras = getIntent().getExtras();
					String convTitle = extras.getString("conv_title");
					String convStartMillis = extras.getString("conv_startMillis");
					String convEndMillis = extras.getString("conv_endMillis");
					String convCalendarId = extras.getString("conv_calendarID");
					String convTimezone = extras.getString("conv_timezone");
					String convParentRowId = extras.getString("conv_parent_rowid");
					String convAllDay = extras.getString("conv_ALL_DAY");
					reminderRepository.cancelAlarmsUntil(convParentRowId, calendarProviderTable, convStartMillis);
					internalRowId = database.createCalendarEvent(convTitle, convStartMillis, convEndMillis,
							convCalendarId, "", convParentRowId, "", "", "");
					rowId = Long.toString(internalRowId);
					database.duplicateAttachedItems(convParentRowId, calendarProviderTable, rowId);
				}
			} else {
				// Other tables give only a title and, for some, a body, category, goal and date
				// for the new appointment.
				String itemTitle = "";
				String itemBody = "";
				String itemCategory = "";
				String assocGoalId = "";
				String assocDateGT = "";
				if (sourceTable.equals("goals")) {
					Cursor cur = dbAdapter.getGoalById(intentRowId);
					if (cur != null) {
						if (cur.getCount() > 0) {
							itemTitle = cur.getString(cur.getColumnIndex("title"));
							itemBody = cur.getString(cur.getColumnIndex("body"));
						}
						cur.close();
					}
				} else if (sourceTable.equals("notes")) {
					Cursor cur = dbAdapter.getNoteById(intentRowId);
					if (cur != null) {
						if (cur.getCount() > 0) {
							itemTitle = cur.getString(cur.getColumnIndex("title"));
							itemBody = cur.getString(cur.getColumnIndex("body"));
						}
						cur.close();
					}
				} else if (sourceTable.equals("tasks")) {
					Cursor cur = dbAdapter.getTaskById(intentRowId);
					if (cur != null) {
						if (cur.getCount() > 0) {
							itemTitle = cur.getString(cur.getColumnIndex("title"));
							itemBody = cur.getString(cur.getColumnIndex("body"));
							itemCategory = cur.getString(cur.getColumnIndex("category"));
							assocGoalId = cur.getString(cur.getColumnIndex("assGoalId"));
							assocDateGT = cur.getString(cur.getColumnIndex("dateGT"));
						}
						cur.close();
					}
				} else if (sourceTable.equals("appointments")) {
					if (!isProviderEvent) {
						Cursor cur = dbAdapter.getAppointmentDetails(intentRowId);
						if (cur != null) {
							if (cur.getCount() > 0) {
								itemTitle = cur.getString(cur.getColumnIndex("title"));
								itemBody = cur.getString(cur.getColumnIndex("body"));
								itemCategory = cur.getString(cur.getColumnIndex("category"));
							}
							cur.close();
						}
					} else {
						Cursor cur = calendarProvider.queryEventById(intentRowId);
						if (cur != null && cur.getCount() > 0) {
							itemTitle = cur.getString(cur.getColumnIndex("title"));
						}
						if (cur != null) {
							cur.close();
						}
					}
				} else {
					Cursor cur;
					if (sourceTable.equals("subtasks") && (cur = dbAdapter.getSubtask(intentRowId)) != null) {
						if (cur.getCount() > 0) {
							itemTitle = cur.getString(cur.getColumnIndex("title"));
						}
						cur.close();
					}
				}
				DateTimeUtils.logMessage("DATE GT ON CONVERT " + assocDateGT);
				// A task date for which isDateAtOrAfterNoon returns false is replaced by the
				// current date-time.
				if (DateTimeUtils.isNotEmpty(assocDateGT)
						&& !DateTimeUtils.isDateAtOrAfterNoon(assocDateGT, "yyyy-MM-dd HH:mm:ss", true)) {
					assocDateGT = DateTimeUtils.getCurrentDateTime("yyyy-MM-dd HH:mm:ss", true);
				}
				String strTime = DateTimeUtils.getCurrentDateTime("HH:mm", true);
				// The local row's end is one hour from now in GMT.
				Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
				c.add(Calendar.HOUR_OF_DAY, 1);
				String strEndDate = DateTimeUtils.formatCalendarPattern(c, "yyyy-MM-dd HH:mm:ss");
				String strEndTime = DateTimeUtils.formatCalendarPattern(c, "HH:mm");
				if (isProviderEvent) {
					Calendar calStart = Calendar.getInstance();
					DateTimeUtils.logMessage("DATE GT ON CONVERT II " + assocDateGT);
					if (DateTimeUtils.isNotEmpty(assocDateGT)
							&& DateTimeUtils.isDateAtOrAfterNoon(assocDateGT, "yyyy-MM-dd HH:mm:ss", true)) {
						calStart.setTimeInMillis(DateTimeUtils.parseMillisUtc(assocDateGT, "yyyy-MM-dd HH:mm:ss"));
					}
					// Provider conversions start at 10:00 on the task's date, or on today, and
					// last one hour in the default calendar, with a reminder scheduled at the
					// start.
					calStart.set(Calendar.HOUR_OF_DAY, 10);
					calStart.set(Calendar.MINUTE, 0);
					calStart.set(Calendar.SECOND, 0);
					calStart.set(Calendar.MILLISECOND, 0);
					long start = calStart.getTimeInMillis();
					calStart.add(Calendar.HOUR_OF_DAY, 1);
					long end = calStart.getTimeInMillis();
					String strID = settings.getDefaultCalendarId();
					internalRowId = calendarProvider.insertEvent(
							calendarProvider.buildTaskEventValues(itemTitle, start, end, strID, itemBody), strID);
					reminderRepository.scheduleReminder(Long.toString(internalRowId), itemTitle, start,
							AppointmentType.SOURCE_APPOINTMENT);
					rowId = Long.toString(internalRowId);
				} else {
					if (!DateTimeUtils.isNotEmpty(assocDateGT)) {
						assocDateGT = DateTimeUtils.getCurrentDateTime("yyyy-MM-dd HH:mm:ss", true);
					}
					String currDateTime = DateTimeUtils.getCurrentTimestamp();
					String selectedCalendarId = calendarId;
					// Local conversions insert a new appointment at the task date or now, with no
					// repeat flags and the chosen calendar's colours; the body becomes a note of
					// the new appointment.
					rowId = Long.toString(dbAdapter.insertAppointment(itemTitle, itemBody, "converted", itemCategory,
							"", assocDateGT, strTime, strEndTime, strEndDate, "", linkedGoalId, "x", "", "false",
							"false", "false", "false", "false", "false", "false", "", "", "", selectedCalendarId,
							currDateTime, settings.getNoAlphaValue(selectedCalendarId), settings.getColorHex(calendarId),
							DateTimeUtils.normalizeExDates(exDates, 19), true, "", ""));
					boolean dateOnly = assocDateGT.length() == 10;
					reminderRepository.scheduleEventReminder(rowId, itemTitle, assocDateGT, dateOnly,
							AppointmentType.SOURCE_APPOINTMENT);
					if (itemBody != null && itemBody.length() > 0) {
						dbAdapter.insertNote(itemBody, "", rowId, "appointments", "", NoteConstants.noteTypeKey, "",
								true);
					}
				}
				getIntent().putExtra("RowId", rowId);
				String toTable = calendarProviderTable;
				if (!isProviderEvent) {
					toTable = "appointments";
				}
				// Data attached to the source item is copied to the new record in the matching
				// table.
				database.copyDataToTarget(intentRowId, sourceTable, rowId, toTable, false);
				// Goal links carry over from a task's own goal or a goal's parent; other sources
				// get none.
				if (settings.isLinkAppointmentsToGoals()) {
					if (!sourceTable.equals("tasks")) {
						if (sourceTable.equals("goals")) {
							assocGoalId = dbAdapter.getGoalParent(intentRowId);
						} else {
							assocGoalId = "";
						}
					}
					if (DateTimeUtils.isNotEmpty(assocGoalId)) {
						updateGoalLink(assocGoalId);
					}
				}
				// subtasks of a converted task become notes of the appointment
				if (!sourceTable.equals("goals")) {
					if (sourceTable.equals("tasks")) {
						Cursor cur = dbAdapter.getSubtasks(intentRowId);
						if (cur.getCount() > 0) {
							while (!cur.isAfterLast()) {
								String item = cur.getString(cur.getColumnIndex("title"));
								dbAdapter.insertNote(item, "", rowId, toTable, "", NoteConstants.noteTypeKey, "", true);
								cur.moveToNext();
							}
							dbAdapter.markSubtasksDeletedForever(intentRowId);
						}
						cur.close();
						dbAdapter.markDeletedForever(sourceTable, intentRowId);
					} else if (!sourceTable.equals("notes")) {
						if (sourceTable.equals("appointments")) {
							if (isProviderEvent) {
								calendarProvider.deleteLocalEvent(DateTimeUtils.parseLongOrZero(intentRowId));
							} else {
								dbAdapter.markDeletedForever(sourceTable, intentRowId);
							}
						} else if (sourceTable.equals("subtasks")) {
							dbAdapter.markDeletedForever(sourceTable, intentRowId);
						}
					} else {
						dbAdapter.markDeletedForever(sourceTable, intentRowId);
					}
				} else {
					dbAdapter.markDeletedForever(sourceTable, intentRowId);
				}
			}
			getIntent().removeExtra(sourceTable);
			// The new row id is put back into the intent so the following load opens the converted
			// record.
			getIntent().putExtra("RowId", rowId);
			database.pushCloudTable(CloudSync.SyncTable.ASS_NOTES);
		}
	}

	/**
	 * Tapping the title opens the note editor with the cursor at the end of the title.
	 */
	public void setupTitleClick() {
		taskText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String currentTitle = title;
				openNote(currentTitle, rowId, currentTitle.length());
			}
		});
	}

	/**
	 * Rebuilds startDate and startTime from the int fields without saving; callers save
	 * afterwards.
	 */
	public void updateStartFromFields() {
		String dateFormat = allDay ? "yyyy-MM-dd" : "yyyy-MM-dd HH:mm:ss";
		startDate = DateTimeUtils.formatCalendarFields(startYear, startMonth, startDay, startHour, startMinute, 0,
				dateFormat);
		startTime = DateTimeUtils.formatCalendarFields(startYear, startMonth, startDay, startHour, startMinute, 0,
				"HH:mm");
	}

	/**
	 * Rebuilds endDate and endTime from the int fields and saves the record.
	 */
	public void updateEndFromFields() {
		String dateFormat = allDay ? "yyyy-MM-dd" : "yyyy-MM-dd HH:mm:ss";
		endDate = DateTimeUtils.formatCalendarFields(endYear, endMonth, endDay, endHour, endMinute, 0, dateFormat);
		endTime = DateTimeUtils.formatCalendarFields(endYear, endMonth, endDay, endHour, endMinute, 0, "HH:mm");
		saveEvent();
	}

	/**
	 * Moves the end fields one day past endDate, which is parsed as a date-time.
	 */
	public void moveEndToNextDay() {
		Calendar cal = DateTimeUtils.parseCalendar(endDate, "yyyy-MM-dd HH:mm:ss", false);
		cal.add(Calendar.DATE, 1);
		endYear = cal.get(Calendar.YEAR);
		endMonth = cal.get(Calendar.MONTH);
		endDay = cal.get(Calendar.DATE);
	}

	/**
	 * True when the start lies after the end according to DateTimeUtils.isDateOnOrAfter on full
	 * date-times built from the int fields.
	 */
	public boolean isEndBeforeStart() {
		return !DateTimeUtils.isDateOnOrAfter(
				DateTimeUtils.buildCalendarString(startYear, startMonth, startDay, startHour, startMinute, 0, 0,
						"yyyy-MM-dd HH:mm:ss"),
				DateTimeUtils.buildCalendarString(endYear, endMonth, endDay, endHour, endMinute, 0, 0,
						"yyyy-MM-dd HH:mm:ss"),
				"yyyy-MM-dd HH:mm:ss", false);
	}

	/**
	 * True only when start and end fall on the same day and the end's minute of day is not later:
	 * a 14:30 start and 14:30 end give 870 >= 870.
	 */
	public boolean isEndTimeBeforeStart() {
		return DateTimeUtils.isSameDayStrings(
				DateTimeUtils.buildCalendarString(startYear, startMonth, startDay, startHour, startMinute, 0, 0,
						"yyyy-MM-dd HH:mm:ss"),
				DateTimeUtils.buildCalendarString(endYear, endMonth, endDay, endHour, endMinute, 0, 0,
						"yyyy-MM-dd HH:mm:ss"),
				"yyyy-MM-dd HH:mm:ss") && startHour * 60 + startMinute >= endHour * 60 + endMinute;
	}

	/**
	 * The order matters: initDateFields needs the bound date buttons, and the repeat and task rows
	 * use the loaded repeat and task fields.
	 */
	public void setupViewsFull() {
		updateTitle();
		setupStartDateTouch();
		setupStartTimeTouch();
		setupEndDateTouch();
		setupEndTimeTouch();
		setupGoalRow();
		initDateFields();
		setupReminderCheckboxListener();
		setupRepeatCheckbox();
		setupAllDayButtons();
		setupTaskRow();
		setupCalendarPicker();
		setupAttachments();
		setupSnooze();
	}

	public void updateAllDayVisibility() {
		if (allDay) {
			allDayLayout.setVisibility(View.VISIBLE);
			timeButtonsLayout.setVisibility(View.GONE);
		} else {
			allDayLayout.setVisibility(View.GONE);
			timeButtonsLayout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Valid only when the end neither precedes the start nor equals or precedes it on the same
	 * day.
	 */
	public boolean isDateValidNow() {
		boolean valid = !isEndTimeBeforeStart();
		return isEndBeforeStart() ? false : valid;
	}

	/**
	 * Turns the repeat code into display text: "30" with interval "3" reads every three months,
	 * and any other number reads "every N days". A null repeatDays leaves the text unchanged.
	 */
	public void updateRepeatText() {
		DateTimeUtils.logMessage("UPDATE REPEAT TEXT strRepeatXDays " + repeatDays);
		if (repeatDays != null) {
			String strRepeat;
			if (repeatDays.equals("1")) {
				if (repeatInterval != null && repeatInterval.length() > 0) {
					strRepeat = getString(R.string.Every) + " " + repeatInterval + " " + getString(R.string.Days);
				} else {
					strRepeat = getString(R.string.Daily);
				}
			} else if (repeatDays.equals("7")) {
				if (repeatInterval != null && repeatInterval.length() > 0) {
					strRepeat = getString(R.string.Every) + " " + repeatInterval + " " + getString(R.string.weeks);
				} else {
					strRepeat = getRepeatWeekdaysLabel();
				}
			} else if (repeatDays.equals("30")) {
				strRepeat = getString(R.string.Monthly);
				if (DateTimeUtils.isNotEmpty(repeatInterval)) {
					if (repeatInterval.equals("3")) {
						strRepeat = getString(R.string.EveryThreeMonths);
					} else {
						strRepeat = strRepeat + " (" + repeatInterval + ")";
					}
				}
				if (repeatEndOfMonth) {
					strRepeat = strRepeat + "   " + getString(R.string.RepeatEndOfMonth);
				}
			} else if (!repeatDays.equals("365")) {
				if (repeatDays.length() > 0) {
					strRepeat = getString(R.string.Every) + " " + repeatDays + " " + getString(R.string.Days);
				} else {
					strRepeat = "";
				}
			} else {
				strRepeat = getString(R.string.EveryYear);
			}
			repeatText.setText(strRepeat);
		}
	}

	/**
	 * Every exit, including early exits from loading, passes here: the title is taken from the
	 * view, reminders are persisted and the appointment is pushed to sync before results are set.
	 */
	@Override
	public void finish() {
		if (taskText != null) {
			title = taskText.getText().toString();
		}
		persistReminders();
		database.pushAppointmentSync(rowId);
		if (isProviderEvent) {
			if (origin != null && origin.equals("Calendar")) {
				setResultForCalendar();
			}
		} else {
			// Local appointments show the loading layout while repeating instances are rebuilt.
			showSyncLoading();
		}
		setResultForDf();
		super.finish();
	}

	/**
	 * True when any repeat code or weekday flag is set; repeatDays must not be null here.
	 */
	public boolean hasRepeat() {
		return repeatDays.length() > 0 || repeatMonday.equalsIgnoreCase("true")
				|| repeatTuesday.equalsIgnoreCase("true") || repeatWednesday.equalsIgnoreCase("true")
				|| repeatThursday.equalsIgnoreCase("true") || repeatFriday.equalsIgnoreCase("true")
				|| repeatSaturday.equalsIgnoreCase("true") || repeatSunday.equalsIgnoreCase("true");
	}

	/**
	 * "time" selects the time-not-set message; any other value uses the date message.
	 */
	public void showDateError(String typeOfError) {
		String message;
		if (typeOfError.equals("time")) {
			message = getString(R.string.StartDateIsAfterEndDate) + ". " + getString(R.string.TimeNotSet);
		} else {
			message = getString(R.string.StartDateIsAfterEndDate) + ". " + getString(R.string.DateNotSet);
		}
		Toast toast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	/**
	 * Every-N-days picker with 16 slider positions; the label is either a day count or an interval
	 * text, and the positive button turns it into a repeat code.
	 */
	public void showXDaysDialog() {
		final ReminderDialog dialog = new ReminderDialog(this);
		String strTitle = getString(R.string.RepeatForXDays);
		Callback positiveListener = new Callback() {
			@Override
			public void onResult(Object result) {
				String strLabel = dialog.getLabelText();
				StringBuffer sb = new StringBuffer();
				// Three months, half a year and a year become "90", "180" and "365"; any other
				// label is a day count shown as "every N days".
				if (strLabel.equals(getString(R.string.EveryThreeMonths))) {
					repeatDays = "90";
					repeatInterval = "";
				} else if (strLabel.equals(getString(R.string.EveryHalfYear))) {
					repeatDays = "180";
					repeatInterval = "";
				} else if (!strLabel.equals(getString(R.string.EveryYear))) {
					repeatDays = strLabel;
					repeatInterval = "";
					sb.append(getString(R.string.Every));
					sb.append(" ");
					sb.append(repeatDays);
					sb.append(" ");
					strLabel = getString(R.string.Days);
				} else {
					repeatDays = "365";
					repeatInterval = "";
				}
				sb.append(strLabel);
				DateTimeUtils.logMessage("ON SELECTED strRepeatXDays " + repeatDays);
				repeatText.setText(sb.toString());
				if (isProviderEvent) {
					updateInternalRepeats();
				} else {
					dbAdapter.updateAppointmentRepeatXdays(rowId, repeatDays);
				}
				dialog.close();
			}
		};
		Callback seekBarChange = new Callback() {
			@Override
			public void onResult(Object result) {
				String value;
				// Slider progress starts at 0, so progress 8 gives case 9, which is 14 days.
				switch (dialog.getProgress() + 1) {
				case 1:
					value = "1";
					break;
				case 2:
					value = "2";
					break;
				case 3:
					value = "3";
					break;
				case 4:
					value = "4";
					break;
				case 5:
					value = "5";
					break;
				case 6:
					value = "6";
					break;
				case 7:
					value = "7";
					break;
				case 8:
					value = "10";
					break;
				case 9:
					value = "14";
					break;
				case 10:
					value = "21";
					break;
				case 11:
					value = "28";
					break;
				case 12:
					value = "30";
					break;
				case 13:
					value = "60";
					break;
				case 14:
					value = getString(R.string.EveryThreeMonths);
					break;
				case 15:
					value = getString(R.string.EveryHalfYear);
					break;
				case 16:
					value = getString(R.string.EveryYear);
					break;
				default:
					value = "";
					break;
				}
				dialog.setLabelText(value);
			}
		};
		dialog.create(strTitle, "1", positiveListener, new Callback() {
			@Override
			public void onResult(Object result) {
				// The negative button writes the current repeat fields to provider events and
				// clears the day count of local rows.
				if (isProviderEvent) {
					updateInternalRepeats();
				} else {
					dbAdapter.updateAppointmentRepeatXdays(rowId, "");
				}
				dialog.dismiss();
			}
		}, seekBarChange, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				// Cancelling the dialog returns the screen to no repeat.
				resetRepeat();
			}
		}, 16, 0).show();
	}

	/**
	 * Removes existing repeat instances before generating new ones so no duplicates remain.
	 */
	public void recreateRepeats() {
		deleteRepeatingInstances();
		startRepeatingInstances();
	}

	/**
	 * Repeating appointments not yet deleted get the occurrence-or-series choice instead of a
	 * yes/no question.
	 */
	public void confirmDelete(final boolean forever) {
		final PosNegDialog dialog = new PosNegDialog(this, ViewUtils.getScreenWidth(this));
		String message = getString(R.string.DeleteAppointmentQuestion);
		if (repeatDays.length() > 0) {
			message = getString(R.string.DeleteAppointmentThatHasRepeats);
			if (!forever) {
				showDeleteOccurrenceDialog();
				return;
			}
		}
		dialog.create(null, forever ? getString(R.string.DeleteForever) : message, new Callback() {
			@Override
			public void onResult(Object result) {
				if (forever) {
					deleteForever();
				} else {
					deleteAppointment();
				}
				dialog.dismiss();
			}
		}, new Callback() {
			@Override
			public void onResult(Object result) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	/**
	 * Every result goes first to the attachment manager and the sharing helper, and then request
	 * codes 50 (calendar), 100 (note), 11 (goal) and 407 (sticker) are handled here.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		AttachmentManager attachments = attachmentsView;
		if (attachments != null) {
			attachments.handleActivityResult(requestCode, resultCode, intent);
		} else {
			DateTimeUtils.logMessage("onActivityResult ATTA EDIT IS NULL ");
		}
		// Provider mode shares through the isotimer events table, local mode through
		// "appointments".
		String table = !settings.isUseCalendarProvider() ? "appointments" : isotimerTable;
		shareHelper.setRowAndTable(this, rowId, table);
		shareHelper.onActivityResult(this, requestCode, resultCode, intent);
		if (requestCode == 50) {
			if (resultCode == Activity.RESULT_OK && intent != null) {
				String oldCalendarId = calendarId;
				String newCalendarId = intent.getExtras().getString("googleCalendarID");
				calendarId = newCalendarId;
				if (isProviderEvent) {
					changeCalendar(newCalendarId);
				} else {
					String noAlphaValue = settings.getNoAlphaValue(newCalendarId);
					String noAlphaValueSelected = settings.getNoAlphaValue(calendarId);
					dbAdapter.updateAppointmentCalendar(rowId, calendarId, noAlphaValue, noAlphaValueSelected);
				}
				setupCalendarPicker();
				onCalendarChanged(rowId, oldCalendarId);
			}
		} else if (requestCode == 100) {
			if (intent != null && intent.hasExtra("note_title") && intent.hasExtra("note_rowId")) {
				String noteTitle = intent.getStringExtra("note_title");
				String noteRowId = intent.getStringExtra("note_rowId");
				// Result code 56 from the note screen carries the edited title, which is saved and
				// the screen reloaded with the returned row id.
				if (resultCode == 56 && noteTitle != null && noteRowId != null) {
					userChanged = true;
					if (noteTitle.length() > 0) {
						if (isProviderEvent) {
							updateNote(noteTitle);
						} else {
							dbAdapter.updateAppointmentTitle(noteRowId, noteTitle);
						}
					}
					title = noteTitle;
					rowId = noteRowId;
					getIntent().putExtra("RowId", noteRowId);
					reloadEvent();
				}
			}
		} else if (requestCode == 11) {
			if (resultCode == Activity.RESULT_OK && intent != null) {
				String selectedGoalId = intent.getStringExtra("goalRowId");
				String type = intent.getStringExtra("type");
				String selectedTitle = intent.getStringExtra("title");
				if (type != null && type.equals("category")) {
					if (DateTimeUtils.isNotEmpty(selectedGoalId)) {
						// A category picked by id is stored as "cat_" plus the id; one picked by
						// title gets its key from PlanFuture.getCategoryKey.
						selectedGoalId = "cat_" + selectedGoalId;
					} else if (DateTimeUtils.isNotEmpty(selectedTitle)) {
						selectedGoalId = PlanFuture.getCategoryKey(dbAdapter, selectedTitle);
					}
				} else {
					selectedGoalId = DateTimeUtils.nullToEmpty(selectedGoalId);
				}
				updateGoalLink(selectedGoalId);
				setupGoalRow();
				// Dropping the manager makes the next reloadEvent build the attachment view again.
				attachmentsView = null;
			}
		} else if (requestCode == 407 && intent != null) {
			// Sticker 1 is used when the picker result has no sticker.
			int sticker = intent.getIntExtra("STICKER_INTEGER", 1);
			if (stickerHelper == null) {
				createStickerHelper();
			}
			stickerHelper.saveSticker(sticker);
		}
	}

	@Override
	public void onBackPressed() {
		close();
	}

	/**
	 * The theme is set before setContentView so it applies: the dialog theme on tablets, the
	 * no-title theme on phones.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		dbAdapter = new EgoTimerDatabase(this);
		dbAdapter.init();
		settings = new AppSettings(this, dbAdapter);
		if (settings.isTablet()) {
			super.setTheme(android.R.style.Theme_Dialog);
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		} else {
			super.setTheme(android.R.style.Theme_Black_NoTitleBar);
		}
		database = new AppController(this);
		helper = new DeviceUtils(this);
		calendarProvider = new CalendarStore(this);
		reminderRepository = new ReminderManager(this, database, settings, dbAdapter);
		setContentView(R.layout.editappointment);
		// Older databases get the EXDATE column before any appointment is read.
		if (!dbAdapter.hasColumn("appointments", "EXDATE")) {
			dbAdapter.addExdateColumn();
		}
		screenWidth = ViewUtils.getScreenWidth(this);
		shareHelper = new SharingController(this, dbAdapter, database, settings);
		density = getResources().getDisplayMetrics().density;
		useAmPmFormat = settings.isAmPm();
		// After recreation the saved row id and origin are put back into the intent so readIntent
		// finds them on the next resume.
		if (savedInstanceState != null) {
			String savedRowId = savedInstanceState.getString("strRowId");
			origin = savedInstanceState.getString("origin");
			internalRowId = savedInstanceState.getLong("rowId_internal");
			Intent intent = getIntent();
			intent.putExtra("RowId", savedRowId);
			intent.putExtra("origin", origin);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		DateTimeUtils.logMessage("Edit APp: onRequestPermissionsResult " + requestCode);
		PermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	/**
	 * The record reloads on every resume, so changes made in child screens show up; userChanged is
	 * cleared after the reload.
	 */
	@Override
	public void onResume() {
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		super.onResume();
		reloadEvent();
		userChanged = false;
		resumedFromSubActivity = false;
		resumed = true;
	}

	/**
	 * Saves the row id, origin and internal id so a recreated activity reopens the same record.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("strRowId", rowId);
		outState.putString("origin", origin);
		outState.putLong("rowId_internal", internalRowId);
	}

	/**
	 * Closing the controller's connections here is paired with dbAdapter.open in reloadEvent on
	 * the next resume.
	 */
	@Override
	public void onStop() {
		database.closeConnections();
		super.onStop();
	}

	/**
	 * Loads the notification reminders of this record from the table that matches its kind.
	 */
	public void loadReminders() {
		String fromTable = isProviderEvent ? calendarProviderTable : "appointments";
		reminders = reminderRepository.loadReminders(rowId, fromTable, AppointmentType.TYPE_NOTIFICATION);
	}

	/**
	 * Choosing all-day in the picker leaves the end hour and minute unchanged.
	 */
	public void showEndTimePicker() {
		TimeSetListener listener = new TimeSetListener() {
			@Override
			public void onTimeSet(int hour, int minute, boolean isAllDay) {
				if (!isAllDay) {
					endHour = hour;
					endMinute = minute;
				}
				onEndTimeSet(isAllDay);
			}
		};
		new TimePickerDialog2(this, settings, listener,
				(LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE), screenWidth,
				getResources().getDisplayMetrics().density).show(endHour, endMinute, allDay, true);
	}

	/**
	 * Reminder slider with positions 0 to 23, starting at the position for reminderMinutesBefore;
	 * confirming turns the position back into minutes and saves a reminder.
	 */
	public void showReminderDialog() {
		final ReminderDialog dialog = new ReminderDialog(this);
		String strTitle = getString(R.string.Reminder);
		int progressDefault = minutesToIndex(reminderMinutesBefore);
		String labelText = reminderLabel(this, progressDefault);
		Callback positiveListener = new Callback() {
			@Override
			public void onResult(Object result) {
				int seekBarProgress = dialog.getProgress();
				reminderMinutesBefore = EditAppointment.indexToMinutes(seekBarProgress);
				DateTimeUtils.logMessage("ON FINISH DIALOG REMINDER MinutesBefore: " + reminderMinutesBefore);
				saveReminder();
				dialog.dismiss();
			}
		};
		Callback labelChange = new Callback() {
			@Override
			public void onResult(Object result) {
				String label = EditAppointment.reminderLabel(EditAppointment.this, dialog.getProgress());
				dialog.setLabelText(label);
			}
		};
		dialog.create(strTitle, labelText, positiveListener, new Callback() {
			@Override
			public void onResult(Object result) {
				dialog.dismiss();
				updateReminderList();
			}
		}, labelChange, null, 23, progressDefault).show();
	}

	/**
	 * All-day events measure the reminder from 23:59 of their day. Provider events use the
	 * provider's reminders when that feature is available; otherwise the app stores its own
	 * notification reminder.
	 */
	public void saveReminder() {
		DateTimeUtils.logMessage("createReminder");
		long startAppointment = DateTimeUtils.parseMillisUtc(
				DateTimeUtils.reformatDateStringUtc(allDay ? startDate + " 23:59:00" : startDate, "yyyy-MM-dd HH:mm:ss"),
				"yyyy-MM-dd HH:mm:ss");
		if (isProviderEvent && settings.isFeatureAvailable()) {
			reminderRepository.createCalendarReminder(internalRowId, startAppointment, reminderMinutesBefore);
		} else {
			long start = reminderRepository.computeEarlyTime(
					DateTimeUtils.reformatDateStringUtc(startDate, "yyyy-MM-dd HH:mm:ss"),
					0, "yyyy-MM-dd HH:mm:ss");
			String fromTable = isProviderEvent ? calendarProviderTable : "appointments";
			reminderRepository.insertReminder(rowId, title, reminderMinutesBefore, fromTable, start,
					AppointmentType.TYPE_NOTIFICATION, AppointmentType.SOURCE_APPOINTMENT, true, -1L);
		}
		updateReminderList();
	}

	/**
	 * Drops the repeat end and BYDAY tag; provider events also drop the repeat code and rewrite
	 * their rule, local rows clear their day count and exclusion dates.
	 */
	public void clearRepeatEnd() {
		recurrenceTag = "";
		repeatEndDate = "";
		if (isProviderEvent) {
			repeatDays = "";
			updateInternalRepeats();
		} else {
			dbAdapter.updateAppointmentRepeatXdays(rowId, "");
			dbAdapter.updateAppointmentExdate(rowId, "");
		}
	}

	/**
	 * Reloads reminders and shows or hides the list depending on whether any exist.
	 */
	public void updateReminderList() {
		loadReminders();
		setReminderVisible(populateReminders());
	}

	/**
	 * Expands repeat instances at once and then queues the background service with the same
	 * values; the extra keys used here are the ones the service receives.
	 */
	public void startRepeatingInstances() {
		if (hasRepeat()) {
			if (!allDay) {
				startDateTime = DateTimeUtils.reformatDateStringUtc(startDate, "yyyy-MM-dd HH:mm:ss");
				endDateTime = DateTimeUtils.reformatDateStringUtc(endDate, "yyyy-MM-dd HH:mm:ss");
			} else {
				startDateTime = startDate;
				endDateTime = endDate;
			}
			new RecurrenceExpander(false, rowId, this, title, startDateTime, endDateTime, "", repeatDays,
					repeatMonday, repeatTuesday, repeatWednesday, repeatThursday, repeatFriday, repeatSaturday,
					repeatSunday, repeatEndDate, repeatCount, repeatInterval, color, colorFg,
					DateTimeUtils.normalizeExDates(exDates, 19), true, true);
			Intent intent = new Intent(this, serviceRepeatingInstances.class);
			intent.putExtra("daetGTUTC", startDateTime);
			intent.putExtra("strRowId", rowId);
			intent.putExtra("strTitle", title);
			intent.putExtra("enddateUTC", endDateTime);
			intent.putExtra("strRepeatXdays", repeatDays);
			intent.putExtra("STR_MO", repeatMonday);
			intent.putExtra("STR_TU", repeatTuesday);
			intent.putExtra("STR_WE", repeatWednesday);
			intent.putExtra("STR_TH", repeatThursday);
			intent.putExtra("STR_FR", repeatFriday);
			intent.putExtra("STR_SA", repeatSaturday);
			intent.putExtra("STR_SU", repeatSunday);
			intent.putExtra("STR_REPEATS_ENDDATE", repeatEndDate);
			intent.putExtra("STR_REPEATS_COUNT", repeatCount);
			intent.putExtra("STR_INTERVAL", repeatInterval);
			intent.putExtra("STR_BG_COLOR", color);
			intent.putExtra("STR_FG_COLOR", colorFg);
			intent.putExtra("STR_EXDATE", exDates);
			serviceRepeatingInstances.enqueue(this, intent);
		}
	}

	/**
	 * Reopens the appointment by marking it new and, if it repeats, regenerates its instances
	 * before closing.
	 */
	public void onCompletePressed() {
		dbAdapter.markAppointmentNew(rowId);
		if (repeatDays.length() > 0 || repeatMonday.equalsIgnoreCase("true") || repeatTuesday.equalsIgnoreCase("true")
				|| repeatWednesday.equalsIgnoreCase("true") || repeatThursday.equalsIgnoreCase("true")
				|| repeatFriday.equalsIgnoreCase("true") || repeatSaturday.equalsIgnoreCase("true")
				|| repeatSunday.equalsIgnoreCase("true")) {
			if (!allDay) {
				startDateTime = DateTimeUtils.reformatDateStringUtc(startDate, "yyyy-MM-dd HH:mm:ss");
				endDateTime = DateTimeUtils.reformatDateStringUtc(endDate, "yyyy-MM-dd HH:mm:ss");
			} else {
				startDateTime = startDate;
				endDateTime = endDate;
			}
			new RecurrenceExpander(false, rowId, this, title, startDateTime, endDateTime, "", repeatDays,
					repeatMonday, repeatTuesday, repeatWednesday, repeatThursday, repeatFriday, repeatSaturday,
					repeatSunday, repeatEndDate, repeatCount, repeatInterval, color, colorFg,
					DateTimeUtils.normalizeExDates(exDates, 19), true, false);
		}
		exit();
	}

	/**
	 * Repeat type menu: weekly, monthly on provider events and every-N-days open further dialogs,
	 * while daily, local monthly and yearly are applied at once.
	 */
	public void showRepeatDialog() {
		final String[] items = { getString(R.string.Daily), getString(R.string.Weekly), getString(R.string.Monthly),
				getString(R.string.EveryYear), getString(R.string.EveryXDays) };
		final ItemsDialog dialog = new ItemsDialog(this);
		dialog.setTitleTextSize(settings.isTablet() ? 22 : 20);
		String strTitle = getString(R.string.Repeat);
		Callback listener = new Callback() {
			@Override
			public void onResult(Object result) {
				Integer pos = (Integer) result;
				if (items[pos.intValue()].equals(getString(R.string.Weekly))) {
					showWeeklyDialog();
				} else if (items[pos.intValue()].equals(getString(R.string.EveryXDays))) {
					repeatInterval = "";
					showXDaysDialog();
				} else if (items[pos.intValue()].equals(getString(R.string.Daily))) {
					repeatText.setText(getString(R.string.Daily));
					repeatDays = "1";
					repeatInterval = "";
					if (!isProviderEvent) {
						dbAdapter.updateAppointmentRepeatXdays(rowId, "1");
					} else {
						updateInternalRepeats();
					}
				} else if (items[pos.intValue()].equals(getString(R.string.Monthly))) {
					// Provider events can repeat by date, by weekday position or at month end, so
					// they get a second choice; local rows only store "30".
					if (isProviderEvent) {
						showMonthlyRepeatDialog();
					} else {
						repeatText.setText(getString(R.string.Monthly));
						repeatDays = "30";
						repeatInterval = "";
						clearRepeat(false);
						dbAdapter.updateAppointmentRepeatXdays(rowId, repeatDays);
					}
				} else if (items[pos.intValue()].equals(getString(R.string.EveryYear))) {
					repeatText.setText(getString(R.string.EveryYear));
					repeatDays = "365";
					repeatInterval = "";
					clearRepeat(false);
					if (isProviderEvent) {
						updateInternalRepeats();
					} else {
						dbAdapter.updateAppointmentRepeatXdays(rowId, repeatDays);
					}
				}
				dialog.dismiss();
			}
		};
		// Cancelling the menu returns the screen to no repeat.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				resetRepeat();
			}
		});
		dialog.create(strTitle, items, listener).show();
	}

	/**
	 * Deletes reminders and the record: provider events are removed from the provider with their
	 * task event and goal link marked deleted, local rows are deleted and their status set to
	 * "deleted". saved is set so finish skips repeat regeneration.
	 */
	public void deleteAppointment() {
		loadReminders();
		reminderRepository.deleteReminders(rowId, reminders);
		if (isProviderEvent) {
			CalendarController.highlightedDays.add(Long.toString(internalRowId));
			calendarProvider.deleteLocalEvent(internalRowId);
			if (dbAdapter.hasTaskEvent(rowId)) {
				dbAdapter.markTaskEventDeleted(rowId);
			}
			if (settings.isLinkAppointmentsToGoals()) {
				dbAdapter.markGoalParentDeleted(Long.toString(internalRowId));
			}
		} else {
			dbAdapter.deleteAppointment(rowId);
			status = "deleted";
		}
		pushCloud(rowId);
		saved = true;
		notifyIsoTimerSync(SharingsLogHelper.SharingActionType.DELETE);
		cancelPendingSnooze();
		exit();
	}

	/**
	 * Applies a new end date only when the end still follows the start; otherwise a date error is
	 * shown.
	 */
	public void onDateChanged() {
		if (isDateValidNow()) {
			applyDateChange();
		} else {
			showDateError("date");
		}
	}

	/**
	 * Offers monthly repeat by day number or by weekday position, such as the last Tuesday when
	 * that weekday falls in the month's last week.
	 */
	public void showMonthlyRepeatDialog() {
		Calendar cal = DateTimeUtils.parseCalendar(startDate,
				startDate.length() == 19 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd", false);
		int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
		cal.get(Calendar.DAY_OF_MONTH);
		cal.get(Calendar.MONTH);
		String weekdayName = database.getWeekdayLabel(dayOfWeek, true);
		StringBuffer sb = new StringBuffer();
		String weekRule;
		if (isLastWeekOfMonth(cal, dayOfWeek)) {
			sb.append(getString(R.string.Last));
			sb.append(" ");
			sb.append(weekdayName);
			weekRule = buildMonthlyDayRule(false, dayOfWeek, 1);
		} else {
			sb.append(database.getOrdinalWeekdayString(cal));
			weekRule = buildMonthlyDayRule(true, dayOfWeek, database.getWeekOfMonth(cal, dayOfWeek));
		}
		final String weekdayLabel = sb.toString();
		sb.setLength(0);
		final String dayLabel = sb.append(getString(R.string.OnDay)).append(" ").append(cal.get(Calendar.DAY_OF_MONTH))
				.append(".").toString();
		final String monthlyRule = weekRule;
		String[] items = { dayLabel, weekdayLabel };
		// The end-of-month choice is added only for provider events that start on the month's last
		// day.
		String[] choices = isLastDayOfMonth(cal) && isProviderEvent
				? new String[] { dayLabel, weekdayLabel, getString(R.string.RepeatEndOfMonth) } : items;
		final ItemsDialog dialog = new ItemsDialog(this);
		String strTitle = getString(R.string.EveryMonth);
		Callback listener = new Callback() {
			@Override
			public void onResult(Object result) {
				Integer pos = (Integer) result;
				repeatEndOfMonth = false;
				// Each choice sets recurrenceTag and repeatEndOfMonth before setMonthlyRepeat
				// writes the rule.
				if (pos.intValue() == 0) {
					recurrenceTag = "";
					setMonthlyRepeat(dayLabel);
				} else if (pos.intValue() == 1) {
					recurrenceTag = monthlyRule;
					setMonthlyRepeat(weekdayLabel);
				} else if (pos.intValue() == 2) {
					recurrenceTag = "";
					repeatEndOfMonth = true;
					setMonthlyRepeat(getString(R.string.RepeatEndOfMonth));
				}
				dialog.dismiss();
			}
		};
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				resetRepeat();
			}
		});
		dialog.create(strTitle, choices, listener).show();
	}

	/**
	 * An end at or before the start on the same day moves to the next day: a 22:00 start with a
	 * 01:00 end puts the end on the following date.
	 */
	public void onEndTimeSet(boolean isAllDay) {
		allDay = isAllDay;
		if (!isAllDay) {
			boolean valid = isDateValidNow();
			updateEndFromFields();
			if (!valid) {
				moveEndToNextDay();
				updateEndFromFields();
				updateEndDateText();
			}
			updateEndTimeText();
		}
		refreshAll();
	}

	/**
	 * When the new start passes the end, the end moves to the start date, and to 23:59 if still
	 * invalid; applyStartDateChange then shifts the end by dayDifference.
	 */
	public void onStartDateChanged() {
		if (!isDateValidNow()) {
			endYear = startYear;
			endMonth = startMonth;
			endDay = startDay;
			if (!isDateValidNow()) {
				endHour = 23;
				endMinute = 59;
			}
			updateEndFromFields();
			updateEndTimeText();
			applyDateChange();
		}
		applyStartDateChange();
	}

	/**
	 * A new start at or after the end on the same day pushes the end to one hour after the start,
	 * so a 14:30 start with a 14:00 end gets a 15:30 end, or 23:59 if that still fails.
	 */
	public void onStartChanged(boolean isAllDay) {
		allDay = isAllDay;
		if (!isAllDay && !isDateValidNow() && isEndTimeBeforeStart()) {
			endHour = startHour + 1;
			endMinute = startMinute;
			if (isEndTimeBeforeStart()) {
				endHour = 23;
				endMinute = 59;
			}
		}
		refreshAll();
	}

	/**
	 * Choosing all-day in the picker leaves the start hour and minute unchanged.
	 */
	public void showStartTimePicker() {
		TimeSetListener listener = new TimeSetListener() {
			@Override
			public void onTimeSet(int hour, int minute, boolean isAllDay) {
				if (!isAllDay) {
					startHour = hour;
					startMinute = minute;
				}
				onStartChanged(isAllDay);
			}
		};
		new TimePickerDialog2(this, settings, listener,
				(LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE), screenWidth,
				getResources().getDisplayMetrics().density).show(startHour, startMinute, allDay, true);
	}

	public void removeReminder(AppointmentType reminder) {
		reminderRepository.deleteReminder(rowId, reminder);
	}

	/**
	 * Labels for stored reminder minutes; values without a label read as "5 minutes before".
	 */
	public String reminderLabelFor(String reminderMinutes) {
		if (reminderMinutes.equals("0")) {
			return getString(R.string.OnTime);
		}
		if (reminderMinutes.equals("5")) {
			return "5 " + getString(R.string.minutesBefore);
		}
		if (reminderMinutes.equals("10")) {
			return "10 " + getString(R.string.minutesBefore);
		}
		if (reminderMinutes.equals("15")) {
			return "15 " + getString(R.string.minutesBefore);
		}
		if (reminderMinutes.equals("30")) {
			return "30 " + getString(R.string.minutesBefore);
		}
		if (reminderMinutes.equals("60")) {
			return getString(R.string.OnehourBefore);
		}
		if (reminderMinutes.equals("120")) {
			return "2 " + getString(R.string.hoursBefore);
		}
		if (reminderMinutes.equals("180")) {
			return "3 " + getString(R.string.hoursBefore);
		}
		if (reminderMinutes.equals("300")) {
			return "5 " + getString(R.string.hoursBefore);
		}
		if (reminderMinutes.equals("600")) {
			return "10 " + getString(R.string.hoursBefore);
		}
		if (reminderMinutes.equals("1440")) {
			return getString(R.string.OnedayBefore);
		}
		if (reminderMinutes.equals("2880")) {
			return "2 " + getString(R.string.daysBefore);
		}
		if (reminderMinutes.equals("10080")) {
			return getString(R.string.OneweekBefore);
		}
		return "5 " + getString(R.string.minutesBefore);
	}

	public void pushCloud(String rowId) {
		database.pushCloudChange(rowId, CloudSync.SyncTable.APPOINTMENTS);
	}

	/**
	 * Removes repeating reminders from the table of the current mode and deletes the local
	 * repeating appointment rows of this record.
	 */
	public void deleteRepeatingInstances() {
		String table = settings.isUseCalendarProvider() ? calendarProviderTable : "repeating_appointments";
		reminderRepository.deleteRepeatingReminders(rowId, table);
		dbAdapter.deleteRepeatingAppointments(rowId);
	}

	/**
	 * Pre-checks the start date's weekday, parsed as a date-time, then shows the days in the order
	 * the week-start setting uses; the result is applied only after the dialog closes.
	 */
	public void showWeeklyDialog() {
		final CheckListDialog dialog = new CheckListDialog(this, settings);
		setRepeatDay(DateTimeUtils.parseCalendar(startDate, "yyyy-MM-dd HH:mm:ss", false).get(Calendar.DAY_OF_WEEK));
		final boolean isStartWeekMonday = settings.isStartWeekMonday();
		dialog.setCheckedStates(getRepeatDays(isStartWeekMonday));
		dialog.setCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				resetRepeat();
			}
		});
		String[] items = { getString(R.string.Monday), getString(R.string.Tuesday), getString(R.string.Wednesday),
				getString(R.string.Thursday), getString(R.string.Friday), getString(R.string.Saturday),
				getString(R.string.Sunday) };
		String[] itemsOther = { getString(R.string.Sunday), getString(R.string.Monday), getString(R.string.Tuesday),
				getString(R.string.Wednesday), getString(R.string.Thursday), getString(R.string.Friday),
				getString(R.string.Saturday) };
		dialog.build(null, !isStartWeekMonday ? itemsOther : items, new Callback() {
			@SuppressWarnings("unchecked")
			@Override
			public void onResult(Object result) {
				List<Boolean> list = (List<Boolean>) result;
				applyRepeatDays(list, isStartWeekMonday);
				dialog.dismiss();
				applyWeeklyRepeat();
			}
		}, new Callback() {
			@Override
			public void onResult(Object result) {
				dialog.cancel();
			}
		});
		dialog.show();
	}
}
