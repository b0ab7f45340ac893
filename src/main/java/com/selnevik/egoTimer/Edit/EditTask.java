/*
 * A task editing screen: it loads one task row, shows it, and writes each change straight back to
 * EgoTimerDatabase. Each onResume runs reloadTaskData, which takes the row id from the intent
 * extras; when a "fromTable" extra is present it first turns another item into a new task. It then
 * binds the views and starts LoadTaskTask, which reads the row into fields off the UI thread and
 * then calls populateTask to fill the views, wire the listeners and start LoadEventsTask for
 * linked appointments or calendar events. After most writes, AppController gets a cloud change for
 * the row, and SharingController gets an update log when the task is shared or assigned to someone
 * else. Fields such as rowId, status, dateGT, priority and the repeat flags are the state that all
 * handlers read and change, and finish() always saves the edited title.
 */
package com.selnevik.egoTimer.Edit;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import calendar.CalendarStore;

import app.callback.Callback;
import app.callback.DateCallback;

import com.selnevik.egoTimer.AppController;
import com.selnevik.egoTimer.Cal._Calendar_Picker;
import com.selnevik.egoTimer.Cloud.CloudSync.SyncTable;
import com.selnevik.egoTimer.EgoTimerDatabase;
import com.selnevik.egoTimer.Note_Entry;
import com.selnevik.egoTimer.Settings;
import com.selnevik.egoTimer.SideActivities.SelectTaskParent;
import com.selnevik.egoTimer.SideActivities.StickerPicker;
import com.selnevik.egoTimer.myGoals_SelectCat;
import com.selnevik.egoTimerPlus.R;

import app.dialog.CategoryCallbacks;
import app.dialog.CategoryDialog;
import app.dialog.CheckListDialog;
import app.dialog.DatePickerDialog2;
import app.dialog.DatePickerHelper;
import app.dialog.ItemsDialog;
import dialogs.NumberInputDialog;
import app.dialog.PosNegDialog;

import app.feature.FeatureFlag;

import app.util.AppSettings;
import app.util.AppUtils;
import app.util.DateTimeUtils;
import app.util.DebugLog;
import app.util.NoteConstants;
import app.util.PermissionHelper;
import app.util.SharingController;
import app.util.SharingsLogHelper.SharingActionType;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import app.model.TaskListBuilder;
import app.model.TaskRow;

import app.ui.AttachmentManager;
import app.ui.EditViewHelper;
import app.ui.HeaderStyler;
import app.ui.ItemConverter;
import app.ui.StickerBinder;
import app.ui.TouchFeedbackListener;
import app.ui.ViewUtils;

/**
 * Reads its input from the intent extras RowId, fromTable, isDuplicate, origin and
 * currentChildPos. RowId is written back onto the intent whenever the edited row changes, so the
 * next reload in onResume and a restart through reloadActivity open the same row.
 */
public class EditTask extends FragmentActivity {

	/**
	 * Set to true on every onResume and never reset here; being static, it is shared by all
	 * instances and outlives this activity.
	 */
	public static boolean wasResumed;
	/**
	 * Read from the "currentChildPos" extra on each reload, defaulting to 0 when the extra is
	 * absent.
	 */
	public static int currentChildPos;

	EgoTimerDatabase db;
	LayoutInflater inflater;
	AppController taskHelper;
	CalendarStore contactsHelper;

	AppSettings prefs;
	AppUtils appHelper;
	/**
	 * Used only when opening EditAppointment; onActivityResult has no branch for this code, so
	 * such results reach only the subtask view and the sharing controller.
	 */
	int requestCodeEdit = 10;
	/**
	 * True only for the reload that consumed the "isDuplicate" extra; it makes the duplicate label
	 * visible in refreshUi.
	 */
	boolean isDuplicate = false;

	float density;
	int screenWidth;

	/**
	 * rowId is the edited task's id as text; extraRowId and fromTable name the source item while
	 * convertFromTable builds a task from it.
	 */
	String rowId, extraRowId, fromTable;

	/**
	 * dateGT holds local time as "yyyy-MM-dd HH:mm:ss" (converted from UTC in loadTask and back to
	 * UTC in saveSchedule); priority holds "3", "2" or "1" for A, B and C; status holds values
	 * such as "newTask", "completed", "inactive" and "deleted".
	 */
	String nowText, dateGT, title, body, category, assGoalId, timeText, priority, status, taskType, dateCompleted;
	/**
	 * Repeat interval in days as text, "" when the task repeats by weekdays or not at all;
	 * formatRepeatLabel shows 1, 7 and 30 with their own names.
	 */
	String repeatDays = "";
	String assignedUserName;
	boolean isCompleted = false;
	/**
	 * Weekday repeat flags, parsed from the "isRoutine.." columns with Boolean.parseBoolean, so
	 * only the text "true" in any letter case sets one.
	 */
	boolean repeatsMonday, repeatsTuesday, repeatsWednesday, repeatsThursday, repeatsFriday, repeatsSaturday,
			repeatsSunday;

	/**
	 * Compared with currentUserId in hasAssignedUser; a value of 0 or less means nobody is
	 * assigned.
	 */
	long assignedUserId;
	long cloudId;
	long currentUserId;

	CheckBox chkRoutine;

	int smallMargin, largeMargin;

	TextView txtCategory, txtParent;

	ImageView imgTaskCheckbox;
	Dialog dialog;
	/**
	 * Read from the "isShared" column of the linked goal or category; isShared treats 1 and 2 as
	 * shared.
	 */
	int sharedFlag = 0;
	String goalRowId;
	SharingController cloudSync;

	AttachmentManager subTasksView;
	StickerBinder stickerHelper;

	ImageView imgPriorityA, imgPriorityB, imgPriorityC;
	TextView txtDate;

	/**
	 * Date picker state; month is 0-based like Calendar.MONTH, filled by parseDateFields or by the
	 * picker callback.
	 */
	int year, month, day;
	// only every second date callback of the completed-date picker is handled
	int datePickCount = 0;

	ScrollView scrollView;
	TextView txtTask;

	String origin;

	/**
	 * Given to ItemConverter for the subtask conversion; it opens SelectTaskParent under request
	 * code 75, whose result then opens EditSubTask.
	 */
	private Callback parentSelectListener = new Callback() {
		@Override
		public void onResult(Object data) {
			openParentPicker();
		}
	};

	// Sets dateGT to the next weekday on which the task repeats
	private void computeNextOccurrence() {
		Calendar c = Calendar.getInstance();
		// Seven days is kept when no other weekday matches but today's does, so the next
		// occurrence is the same weekday next week; each branch tests the days after today in
		// order, wrapping round the week.
		int daysToAdd = 7;
		int day = c.get(Calendar.DAY_OF_WEEK);

		// Example: on a Wednesday with only Friday and Monday flagged, Thursday fails and Friday
		// matches, so daysToAdd is 2; with no flag set at all the last test gives 1.
		if (day == Calendar.MONDAY) {
			if (repeatsTuesday) {
				daysToAdd = 1;
			} else if (repeatsWednesday) {
				daysToAdd = 2;
			} else if (repeatsThursday) {
				daysToAdd = 3;
			} else if (repeatsFriday) {
				daysToAdd = 4;
			} else if (repeatsSaturday) {
				daysToAdd = 5;
			} else if (repeatsSunday) {
				daysToAdd = 6;
			} else if (!repeatsMonday) {
				daysToAdd = 1;
			}
		} else if (day == Calendar.TUESDAY) {
			if (repeatsWednesday) {
				daysToAdd = 1;
			} else if (repeatsThursday) {
				daysToAdd = 2;
			} else if (repeatsFriday) {
				daysToAdd = 3;
			} else if (repeatsSaturday) {
				daysToAdd = 4;
			} else if (repeatsSunday) {
				daysToAdd = 5;
			} else if (repeatsMonday) {
				daysToAdd = 6;
			} else if (!repeatsTuesday) {
				daysToAdd = 1;
			}
		} else if (day == Calendar.WEDNESDAY) {
			if (repeatsThursday) {
				daysToAdd = 1;
			} else if (repeatsFriday) {
				daysToAdd = 2;
			} else if (repeatsSaturday) {
				daysToAdd = 3;
			} else if (repeatsSunday) {
				daysToAdd = 4;
			} else if (repeatsMonday) {
				daysToAdd = 5;
			} else if (repeatsTuesday) {
				daysToAdd = 6;
			} else if (!repeatsWednesday) {
				daysToAdd = 1;
			}
		} else if (day == Calendar.THURSDAY) {
			if (repeatsFriday) {
				daysToAdd = 1;
			} else if (repeatsSaturday) {
				daysToAdd = 2;
			} else if (repeatsSunday) {
				daysToAdd = 3;
			} else if (repeatsMonday) {
				daysToAdd = 4;
			} else if (repeatsTuesday) {
				daysToAdd = 5;
			} else if (repeatsWednesday) {
				daysToAdd = 6;
			} else if (!repeatsThursday) {
				daysToAdd = 1;
			}
		} else if (day == Calendar.FRIDAY) {
			if (repeatsSaturday) {
				daysToAdd = 1;
			} else if (repeatsSunday) {
				daysToAdd = 2;
			} else if (repeatsMonday) {
				daysToAdd = 3;
			} else if (repeatsTuesday) {
				daysToAdd = 4;
			} else if (repeatsWednesday) {
				daysToAdd = 5;
			} else if (repeatsThursday) {
				daysToAdd = 6;
			} else if (!repeatsFriday) {
				daysToAdd = 1;
			}
		} else if (day == Calendar.SATURDAY) {
			if (repeatsSunday) {
				daysToAdd = 1;
			} else if (repeatsMonday) {
				daysToAdd = 2;
			} else if (repeatsTuesday) {
				daysToAdd = 3;
			} else if (repeatsWednesday) {
				daysToAdd = 4;
			} else if (repeatsThursday) {
				daysToAdd = 5;
			} else if (repeatsFriday) {
				daysToAdd = 6;
			} else if (!repeatsSaturday) {
				daysToAdd = 1;
			}
		} else if (day == Calendar.SUNDAY && !repeatsMonday) {
			if (repeatsTuesday) {
				daysToAdd = 2;
			} else if (repeatsWednesday) {
				daysToAdd = 3;
			} else if (repeatsThursday) {
				daysToAdd = 4;
			} else if (repeatsFriday) {
				daysToAdd = 5;
			} else if (repeatsSaturday) {
				daysToAdd = 6;
			} else if (!repeatsSunday) {
				daysToAdd = 1;
			}
		} else {
			daysToAdd = 1;
		}

		// The offset counts from the current date and time, not from the old dateGT, and the
		// result is stored at once through saveSchedule.
		String strInputDate = DateTimeUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss", false);
		dateGT = DateTimeUtils.addDaysToDate(daysToAdd, strInputDate, "yyyy-MM-dd HH:mm:ss");

		saveSchedule();
	}

	/**
	 * The caller sets only year, month and day on a fresh Calendar, so the stored completion time
	 * keeps the current time of day; the label is refreshed after the write.
	 */
	private void setCompletedDate(Calendar c) {
		dateCompleted = DateTimeUtils.formatCalendar(c, "yyyy-MM-dd HH:mm:ss");
		DebugLog.log("updateDateCompleted strDateCompleted " + dateCompleted);
		DebugLog.log("updateDateCompleted strRowId " + rowId);

		db.setTaskCompletedDate(rowId, dateCompleted);

		updateCompletedText();
	}

	/**
	 * Restarts with the same intent, so extras changed earlier, such as RowId, carry over; the
	 * finish() override saves the title first.
	 */
	private void reloadActivity() {
		Intent intent = getIntent();
		finish();
		startActivity(intent);
	}

	/**
	 * Used by the inactive layer: the status goes back to "newTask" and the row is touched before
	 * the sharing log and the list move.
	 */
	private void activateTask() {
		db.updateTaskStatus(rowId, "newTask");
		db.touchTask(rowId);
		pushChange(SharingActionType.UPDATE);
		taskHelper.moveTaskToStatus(rowId, "newTask");
	}

	/**
	 * Sends a log only when the task is shared (sharedFlag 1 or 2) or assigned to a user other
	 * than the current one; private tasks send nothing.
	 */
	private void pushChange(SharingActionType action) {
		if (isShared() || hasAssignedUser()) {
			SharingController.sendUpdateLog(this, prefs, action, rowId, "tasks");
		}
	}

	/**
	 * The whole category row is the touch target; TouchFeedbackListener receives the theme
	 * selector background and the yellow selector drawable along with the callback that opens the
	 * category picker.
	 */
	private void setupCategoryTouch() {
		View view = findViewById(R.id.llCategory);
		int backgroundID = Settings.getSelectorBackground();
		view.setBackgroundResource(backgroundID);
		view.setOnTouchListener(new TouchFeedbackListener(new Callback() {

			@Override
			public void onResult(Object result) {
				showCategoryPicker();
			}
		}, backgroundID, R.drawable.bg_shape_selector_yellow));
	}

	/**
	 * If the scheduled-tasks feature needs monetization, only a message is shown; otherwise a 30
	 * ms vibration is given unless haptics are turned off, and then the calendar picker opens for
	 * this row.
	 */
	private void setupScheduleButton() {
		findViewById(R.id.btnSchedule).setOnTouchListener(new TouchFeedbackListener(new Callback() {

			@Override
			public void onResult(Object result) {
				if (taskHelper.shouldMonetize(FeatureFlag.SCHEDULED_TASKS)) {
					taskHelper.showMessageIf(EditTask.this, true, R.string.Feature_ScheduledTasks);
				} else {
					if (!AppUtils.isHapticsDisabled(EditTask.this)) {
						((Vibrator) getSystemService(Context.VIBRATOR_SERVICE)).vibrate(30L);
					}
					popupCalendar();
				}
			}
		}, 0, R.drawable.bg_shape_selector_yellow));
	}

	/**
	 * Used when the calendar provider is on: every linked event gets the new title as its note
	 * values.
	 */
	private void updateAssocTaskEvents(String newText) {
		Cursor cEvents = db.getTaskEventsForParent(rowId);
		// The loop reads from the cursor's current position without calling moveToFirst, so it
		// needs the cursor to arrive on its first row; the same pattern holds for every cursor
		// loop in this class.
		while (!cEvents.isAfterLast()) {
			String strAssId = cEvents.getString(cEvents.getColumnIndex("ass_rowid"));

			// Each linked event takes the new title. Ids that are not numbers become 0.
			contactsHelper.updateEvent(DateTimeUtils.parseLongOrZero(strAssId),
					contactsHelper.buildNoteValues(newText));
			cEvents.moveToNext();
		}
		cEvents.close();
	}

	/**
	 * Built once per activity instance, bound to the rowId of that moment; later calls from
	 * setupListeners keep the first instance.
	 */
	private void initSubTasks() {
		if (subTasksView == null) {
			subTasksView = new AttachmentManager(this, taskHelper, rowId, "tasks", db);
			subTasksView.setShowHeader(true);
			subTasksView.setSharingController(cloudSync);
			subTasksView.setShowAddButton(true);
			subTasksView.setScrollView(scrollView);
			subTasksView.load();
		}
	}

	/**
	 * The header's callback pushes the cloud change and closes the screen.
	 */
	private void showCreateOptions() {
		new HeaderStyler().applyHeaderWithShadow(this, new Callback() {

			@Override
			public void onResult(Object data) {
				finishAndSync();
			}
		}, true);
	}

	private void showOverflowMenu() {
		EditViewHelper.setMenuButton(this, new Callback() {

			@Override
			public void onResult(Object data) {
				showActionList();
			}
		});
	}

	/**
	 * Passes the title with an empty second text and the "tasks" table to the shared share-action
	 * setup.
	 */
	private void shareTask() {
		EditViewHelper.setShareAction(this, taskHelper, rowId, title, "", "tasks");
	}

	/**
	 * Shown only when status is "completed" and dateCompleted is not empty; the text is the
	 * localized "Completed" word, ":  " and the formatted date, and tapping it opens the
	 * completed-date picker.
	 */
	private void updateCompletedText() {
		TextView txtCompleted = (TextView) findViewById(R.id.txtCompleted);
		DebugLog.log("updateTxtCompleted strStatus " + status);
		DebugLog.log("updateTxtCompleted strDateCompleted " + dateCompleted);
		if (status != null && status.equals("completed") && DateTimeUtils.isNotEmpty(dateCompleted)) {
			txtCompleted.setVisibility(View.VISIBLE);
			txtCompleted.setText(new StringBuffer().append(getString(R.string.Completed)).append(":  ")
					.append(taskHelper.formatDateString(dateCompleted, "yyyy-MM-dd HH:mm:ss", true, true)).toString());
			txtCompleted.setOnTouchListener(new TouchFeedbackListener(new Callback() {

				@Override
				public void onResult(Object result) {
					showCompletedDatePicker();
				}
			}, 0, R.drawable.bg_shape_selector_yellow));
		} else {
			DebugLog.log("updateTxtCompleted HIDE " + status);
			txtCompleted.setVisibility(View.GONE);
		}
	}

	/**
	 * The delete callback reads status when it is tapped, not when it is wired: a task already in
	 * "deleted" goes to permanent deletion, any other goes through the linked-event and repeat
	 * checks. Restore turns the task back into a new task.
	 */
	private void showDeleteDialog() {
		Callback onRestore = new Callback() {

			@Override
			public void onResult(Object result) {
				resetToNewTask();
			}
		};

		Callback onDelete = new Callback() {

			@Override
			public void onResult(Object result) {
				if (status.equals("deleted")) {
					confirmDelete();
				} else {
					deleteRecurring();
				}
			}
		};
		EditViewHelper.setDeleteButton(this, null, onRestore, status, getString(R.string.DeleteTask), onDelete);
	}

	/**
	 * The parent line shows the breadcrumb of assGoalId and is hidden when the breadcrumb is
	 * empty.
	 */
	private void refreshCategoryText() {
		txtCategory.setText(category);
		String strBreadCrumb = taskHelper.getBreadcrumb(assGoalId, false);

		if (strBreadCrumb.length() > 0) {
			txtParent.setText(strBreadCrumb);
			txtParent.setVisibility(View.VISIBLE);
		} else {
			txtParent.setVisibility(View.GONE);
		}
	}

	/**
	 * In the non-colorful theme dividers 1, 2 and 4 are hidden while divider 3 stays visible;
	 * INVISIBLE keeps their space in the layout.
	 */
	private void styleDividers() {
		EditViewHelper.styleBackground(findViewById(R.id.divider1));
		EditViewHelper.styleBackground(findViewById(R.id.divider2));
		EditViewHelper.styleBackground(findViewById(R.id.divider3));
		EditViewHelper.styleBackground(findViewById(R.id.divider4));
		if (!Settings.isColorfulTheme()) {
			findViewById(R.id.divider1).setVisibility(View.INVISIBLE);
			findViewById(R.id.divider2).setVisibility(View.INVISIBLE);
			findViewById(R.id.divider4).setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Called once from reloadTaskData before the data loads and again from populateTask after it.
	 */
	private void refreshViews() {
		applyHeaders();
		styleTexts();
		styleDividers();

		EditViewHelper.applyHeaderPadding(this, smallMargin, prefs.isSmallPhone());
	}

	/**
	 * The row is inflated without a parent and added by hand. Touch handling: ACTION_DOWN
	 * highlights the row, any other action clears the highlight, and only ACTION_UP opens the
	 * appointment, so a cancelled touch opens nothing.
	 */
	private void addAttachment(ViewGroup llLinks, String attachment, int imgSourceId, final String path) {
		View row = inflater.inflate(R.layout.list_item_task_attachments, null);
		TextView txtAttachmentTitle;

		txtAttachmentTitle = (TextView) row.findViewById(R.id.txtTitle);
		txtAttachmentTitle.setText(attachment);
		EditViewHelper.styleSecondaryText(txtAttachmentTitle);
		txtAttachmentTitle.setPadding(dpToPx(5), 0, 0, 0);

		ImageView img = (ImageView) row.findViewById(R.id.img);
		img.setImageResource(imgSourceId);

		llLinks.addView(row);

		row.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == (MotionEvent.ACTION_DOWN)) {
					v.setBackgroundResource(R.drawable.bg_shape_selector_yellow_cornered);
				} else {
					v.setBackgroundResource(0);
					if (event.getAction() == (MotionEvent.ACTION_UP)) {
						openAppointment(path);
					}
				}
				// Returning true consumes every event, so the row receives the rest of the gesture
				// after ACTION_DOWN.
				return true;
			}
		});
	}

	/**
	 * Styles the title field, the date button, the schedule caption and the repeat checkbox, and
	 * sets the screen title for the "tasks" table.
	 */
	private void applyHeaders() {
		EditViewHelper.styleTextField(txtTask);

		EditViewHelper.styleTextView((TextView) findViewById(R.id.btnDate));

		EditViewHelper.styleSecondaryText((TextView) findViewById(R.id.txtSchedule));

		EditViewHelper.styleCheckBox((CheckBox) findViewById(R.id.chkRoutine));

		EditViewHelper.setTitleForTable(this, "tasks");
	}

	/**
	 * A 10-character value is parsed as date-only "yyyy-MM-dd"; any other length uses the full
	 * pattern, and only a 19-character value adds a time.
	 */
	private void addEventRow(ViewGroup llLinks, String strDate, String strRowId) {
		String strPattern = "yyyy-MM-dd HH:mm:ss";
		if (strDate.length() == 10) {
			strPattern = "yyyy-MM-dd";
		}

		Calendar oCal = DateTimeUtils.parseCalendar(strDate, strPattern, true);

		int currentMonthNumeric = oCal.get(Calendar.MONTH);
		int currentDayOfMonthNumeric = oCal.get(Calendar.DAY_OF_MONTH);
		int currentYearNumeric = oCal.get(Calendar.YEAR);

		StringBuffer sb = new StringBuffer();
		sb.append(taskHelper.getMonthName(currentMonthNumeric, false));
		sb.append(" ");
		// Days below 10 get a leading zero, so day 5 becomes "05".
		if (currentDayOfMonthNumeric < 10) {
			sb.append("0");
		}

		sb.append(currentDayOfMonthNumeric);
		// Example with time: the label reads "<month> 05,  14:30 ,   <year>", or "2:30 PM" in the
		// time slot when AM/PM is on.
		if (strDate.length() == 19) {
			sb.append(",  ");
			sb.append(DateTimeUtils.convertUtcDateToPattern(strDate, prefs.isAmPm() ? "h:mm a" : "HH:mm"));
		}
		sb.append(" ");
		sb.append(",   ");

		sb.append(currentYearNumeric);

		addAttachment(llLinks, sb.toString(), R.drawable.icon_taskevent_forlist, strRowId);
	}

	/**
	 * Runs after the weekday dialog closes. If no day is checked, the checkbox is unchecked and
	 * all repeat state is cleared; otherwise the weekday summary is shown and the interval is
	 * dropped, because weekday and interval repeats are kept apart, and both are saved.
	 */
	private void applyRepeatState() {
		if (!repeatsMonday && !repeatsTuesday && !repeatsWednesday && !repeatsThursday && !repeatsFriday
				&& !repeatsSaturday && !repeatsSunday) {
			chkRoutine.setChecked(false);
			setRepeatLabel();
			clearRepeatDays();
		} else {
			showRepeatSummary();
			repeatDays = "";
			saveRepeatDays();
		}
	}

	/**
	 * Wires the inactive overlay: "set active" restores the task and reloads the screen, and the
	 * done button closes the screen on ACTION_UP.
	 */
	private void setupInactiveLayer() {
		final View btnSetActive = findViewById(R.id.btnSetActive);
		View btnDoneInactive = findViewById(R.id.btnDoneInactive);
		btnSetActive.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == (MotionEvent.ACTION_DOWN)) {
					btnSetActive.setBackgroundResource(R.drawable.bg_shape_selector_yellow);
				} else {
					btnSetActive.setBackgroundResource(R.drawable.bg_shape_btn_settaskactive);
					if (event.getAction() == (MotionEvent.ACTION_UP)) {
						activateTask();
						reloadTaskData();
					}
				}
				return true;
			}
		});
		btnDoneInactive.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// The condition reduces to ACTION_UP, because the first test already passes for
				// any action other than ACTION_DOWN.
				if (event.getAction() != (MotionEvent.ACTION_DOWN) && event.getAction() == (MotionEvent.ACTION_UP)) {
					finish();
				}
				return true;
			}
		});
		View inactiveLayer = findViewById(R.id.llInactiveLayer);
		if (inactiveLayer != null) {
			// swallows touches on the views below the layer
			inactiveLayer.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return true;
				}
			});
		}
		// Rebound here because the overlay setup can run before bindViews has set it on this pass.
		txtTask = (TextView) findViewById(R.id.txtTask);
	}

	/**
	 * A null status means no row was read on the first load, so the screen closes. Otherwise the
	 * order is overlay, field values, listeners, linked events and styling.
	 */
	private void populateTask() {
		if (status != null) {
			updateInactiveLayer();
			refreshUi();
			setupListeners();
			new LoadEventsTask().execute();
			refreshViews();
			return;
		}
		closeScreen();
	}

	/**
	 * The overlay is shown and wired only for "inactive"; for other statuses it is hidden when the
	 * layout has one.
	 */
	private void updateInactiveLayer() {
		View inactiveUserInterface = findViewById(R.id.llInactiveLayer);

		if (status.equals("inactive")) {
			inactiveUserInterface.setVisibility(View.VISIBLE);
			setupInactiveLayer();
			return;
		}
		if (inactiveUserInterface != null) {
			inactiveUserInterface.setVisibility(View.GONE);
		}
	}

	/**
	 * The picker's inactive choice sets the task inactive instead of picking a date. A date that
	 * is not upcoming shows a toast and falls back to now; otherwise the picked day is used at
	 * 10:00. After saving, repeats are processed again when the task repeats.
	 */
	private void setDate(boolean inactive) {
		if (inactive) {
			setInactive();
			return;
		}

		if (!DateTimeUtils.isDateUpcoming(year, month, day, false)) {
			String strStartInFuture = getString(R.string.DateIsNotInFuture);
			Toast toast = Toast.makeText(getApplicationContext(), strStartInFuture, Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 50);
			toast.show();

			dateGT = DateTimeUtils.getCurrentDateTime();
		} else {
			setScheduleDate();
		}
		updateDateLabel();
		saveSchedule();
		if (hasRepeat()) {
			taskHelper.processRepeatsFor(rowId);
		}
	}

	/**
	 * Tablets use a fixed width of 500 dp for the main layout.
	 */
	private void adjustLayoutWidth() {
		if (prefs.isTablet()) {
			findViewById(R.id.mainll1)
					.setLayoutParams(new FrameLayout.LayoutParams(dpToPx(500), FrameLayout.LayoutParams.MATCH_PARENT));
		}
	}

	private void closeScreen() {
		finish();
	}

	/**
	 * The bundle's RowId is this task and parent_rowId is the chosen parent; the title is saved
	 * before the subtask editor starts, and this screen then closes.
	 */
	private void openEditSubTask(String parentRowId) {
		Intent intent = new Intent(this, EditSubTask.class);
		Bundle bundle = new Bundle();
		bundle.putString("RowId", rowId);
		bundle.putString("fromTable", "tasks");
		bundle.putString("parent_rowId", parentRowId);
		bundle.putString("origin", "edit");
		intent.putExtras(bundle);
		saveTitleIfChanged();

		startActivity(intent);
		finish();
	}

	/**
	 * Sets the status to "inactive", sends the sharing log, then reloads so the inactive overlay
	 * shows.
	 */
	private void setInactive() {
		db.updateTaskStatus(rowId, "inactive");
		pushChange(SharingActionType.UPDATE);
		reloadTaskData();
	}

	// Copies the task with its subtasks, notes, contacts, attachments and locations
	private String duplicateTask() {
		// The new row is created first and then overwritten by updateTask with this task's title,
		// body, priority, category, status, type, date, time and interval.
		String newTitle = "Duplicate" + DateTimeUtils.randomInt(100000);
		String newTaskId = Long.toString(db.createTask(title, body, newTitle, "newTask", 1, category, assGoalId, "", "",
				"", "", dateGT, true));

		db.updateTask(newTaskId, title, body, priority, category, status, taskType, dateGT, timeText, "", "", "",
				repeatDays);

		// Places the copy in the same list as the source task.
		taskHelper.moveTaskToStatus(newTaskId, status);

		Cursor cSubTasks = db.getSubtasks(rowId);
		if (cSubTasks != null) {
			while (!cSubTasks.isAfterLast()) {
				String subTask_title = cSubTasks.getString(cSubTasks.getColumnIndex("title"));
				String subTask_priority = cSubTasks.getString(cSubTasks.getColumnIndex("priority"));
				String subTask_status = cSubTasks.getString(cSubTasks.getColumnIndex("status"));

				// insertSubtask takes no status, so each copied subtask gets its source status in
				// a second write.
				String subTaskRowId = Long.toString(db.insertSubtask(subTask_title, subTask_priority, newTaskId, "", "",
						""));
				db.updateSubtaskStatus(subTaskRowId, subTask_status);

				cSubTasks.moveToNext();
			}
			cSubTasks.close();
		}

		Cursor cNotes = db.getNotes(rowId, "tasks");
		if (cNotes != null) {
			while (!cNotes.isAfterLast()) {
				String note_title = cNotes.getString(cNotes.getColumnIndex("title"));
				String note_body = cNotes.getString(cNotes.getColumnIndex("body"));
				String note_path = cNotes.getString(cNotes.getColumnIndex("path"));
				String note_notetype = cNotes.getString(cNotes.getColumnIndex("notetype"));

				db.insertNote(note_title, note_body, newTaskId, "tasks", note_path, note_notetype, "", true);

				cNotes.moveToNext();
			}
			cNotes.close();
		}

		Cursor cContacts = db.getContacts(rowId, "tasks");
		if (cContacts != null) {
			while (!cContacts.isAfterLast()) {
				String contact_title = cContacts.getString(cContacts.getColumnIndex("title"));
				String contact_id = cContacts.getString(cContacts.getColumnIndex("contact_id"));
				Long contact_cp_id = cContacts.getLong(cContacts.getColumnIndex("contact_cp_id"));
				String contact_phone_number = cContacts.getString(cContacts.getColumnIndex("phone_number"));
				String contact_email_address = cContacts.getString(cContacts.getColumnIndex("email_address"));

				db.insertContact(contact_title, contact_id, contact_cp_id, contact_email_address, contact_phone_number,
						newTaskId, "tasks", "");

				cContacts.moveToNext();
			}
			cContacts.close();
		}

		Cursor cAttachments = db.getAttachments(rowId, "tasks");
		if (cAttachments != null) {
			while (!cAttachments.isAfterLast()) {
				String attas_title = cAttachments.getString(cAttachments.getColumnIndex("title"));
				String attas_body = cAttachments.getString(cAttachments.getColumnIndex("body"));
				String attas_path = cAttachments.getString(cAttachments.getColumnIndex("path"));
				String attas_titleFromMediastore = cAttachments.getString(cAttachments.getColumnIndex("title"));

				db.insertAttachment(attas_title, attas_body, attas_path, newTaskId, "tasks", attas_titleFromMediastore);

				cAttachments.moveToNext();
			}
			cAttachments.close();
		}

		Cursor cLocations = db.getLocations(rowId, "tasks");
		if (cLocations != null) {
			while (!cLocations.isAfterLast()) {
				String locas_title = cLocations.getString(cLocations.getColumnIndex("title"));
				String locas_body = cLocations.getString(cLocations.getColumnIndex("body"));
				String locas_lat = cLocations.getString(cLocations.getColumnIndex("latitude"));
				String locas_lon = cLocations.getString(cLocations.getColumnIndex("longitude"));

				db.insertLocation(locas_title, locas_body, newTaskId, "tasks", locas_lat, locas_lon);

				cLocations.moveToNext();
			}
			cLocations.close();
		}

		// The new id is passed to openDuplicate, which reopens this screen on the copy.
		return newTaskId;
	}

	private void setRepeatLabel() {
		chkRoutine.setText(getString(R.string.Repeat));
	}

	/**
	 * Used for tasks already in the "deleted" state: when linked events exist the user is asked
	 * about them first, otherwise the task is deleted for good at once.
	 */
	private void confirmDelete() {
		if (countTaskEvents() > 0) {
			showDeleteAssocEventsDialog(true);
		} else {
			deleteTaskForever();
		}
	}

	/**
	 * Header texts use the secondary style and the category and parent texts use the task text
	 * color; the schedule icon follows the theme.
	 */
	private void styleTexts() {
		EditViewHelper.styleSecondaryText((TextView) findViewById(R.id.txtPriorityHeader));
		EditViewHelper.styleSecondaryText((TextView) findViewById(R.id.txtDateHeader));
		EditViewHelper.styleSecondaryText((TextView) findViewById(R.id.txtCategoryHeader));
		EditViewHelper.styleSecondaryText((TextView) findViewById(R.id.btnRestore));
		EditViewHelper.styleSecondaryText((TextView) findViewById(R.id.txtCompleted));
		TextView txtCategoryView = (TextView) findViewById(R.id.txtCategory);
		TextView txtParentView = (TextView) findViewById(R.id.txtParent);
		txtCategoryView.setTextColor(Settings.getTaskTextColor());
		txtParentView.setTextColor(Settings.getTaskTextColor());
		EditViewHelper.styleSecondaryText((TextView) findViewById(R.id.txtRepeatHeader));
		if (!Settings.isColorfulTheme()) {
			EditViewHelper.styleSecondaryText((TextView) findViewById(R.id.txtDuplicate));
		}
		((ImageView) findViewById(R.id.imgBtnSchedule)).setImageResource(
				Settings.isColorfulTheme() ? R.drawable.btn_schedule_edit : R.drawable.btn_schedule_edit_grey);
	}

	// Moves a repeating task to its next occurrence
	private void deleteOccurrence() {
		// With an interval, the next date is now plus that many days, e.g. "7" moves the task one
		// week ahead; text that is not a number parses to 0 and gives the current time.
		if (DateTimeUtils.isNotEmpty(repeatDays)) {
			String strNow = DateTimeUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss", false);
			dateGT = DateTimeUtils.addDaysToDate(DateTimeUtils.parseIntOrZero(repeatDays), strNow,
					"yyyy-MM-dd HH:mm:ss");
			saveSchedule();
		} else {
			// Weekday repeats use the next flagged weekday instead.
			computeNextOccurrence();
		}
		finish();
	}

	private void applyBackground() {
		findViewById(R.id.mainll1).setBackgroundResource(Settings.getMainBackground());
		findViewById(R.id.mainll1Border).setBackgroundResource(Settings.getThinBorderDrawable());
	}

	/**
	 * onTaskRemoved has an empty body in this class. The row is deleted, the cloud change is
	 * pushed and the screen closes.
	 */
	private void deleteTask() {
		onTaskRemoved(rowId);
		db.deleteTask(rowId);
		taskHelper.pushCloudChange(rowId, SyncTable.TASKS);
		finishAndSync();
	}

	/**
	 * After a tick the repeat dialog opens and the box is unchecked again at once; it becomes
	 * checked only when a choice in the dialog sets it. Unticking clears all repeat state and
	 * saves it.
	 */
	private void setupRoutineCheckbox() {
		chkRoutine.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (chkRoutine.isChecked()) {
					showRepeatDialog();
					refreshRepeatLabel();
				} else {
					setRepeatLabel();
					clearRepeatDays();
					saveRepeatDays();
				}
				chkRoutine.setChecked(false);
			}
		});
	}

	/**
	 * Rounds to the nearest pixel: with density 1.5, 5 dp gives 7.5 + 0.5, which truncates to 8.
	 */
	private int dpToPx(int dp) {
		return (int) (dp * density + 0.5f);
	}

	/**
	 * Asks whether to delete one occurrence or the whole series only when the task repeats and is
	 * not scheduled in the future; otherwise it deletes directly.
	 */
	private void deleteWithRepeatCheck() {
		if (hasRepeat() && isDueNow()) {
			showDeleteRepeatingDialog();
		} else {
			deleteTask();
		}
	}

	/**
	 * The picker opens on the current year, month and day fields and hands its result to setDate,
	 * including the inactive choice.
	 */
	private void showDatePicker() {
		DateCallback dateCallback = new DateCallback() {

			@Override
			public void onDateSelected(int selectedYear, int selectedMonth, int selectedDay, boolean inactive) {
				year = selectedYear;
				month = selectedMonth;
				day = selectedDay;
				setDate(inactive);
			}

			@Override
			public void onCancelled() {
			}
		};
		int windowWidth = ViewUtils.getWindowWidth(this);
		LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		new DatePickerDialog2(this, prefs, taskHelper, dateCallback, layoutInflater, windowWidth,
				getResources().getDisplayMetrics().density).show(year, month, day, true, false);
	}

	/**
	 * Marks the row deleted forever in the "tasks" table and closes the screen; no cloud push is
	 * made here.
	 */
	private void deleteTaskForever() {
		onTaskRemoved(rowId);
		db.markDeletedForever("tasks", rowId);
		closeScreen();
	}

	/**
	 * Resetting the counter to 1 means the first callback after opening raises it to 2 and is
	 * handled, the second raises it to 3 and is skipped, the third to 4 and is handled.
	 */
	private void showCompletedDatePicker() {
		datePickCount = 1;
		DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {

			@Override
			public void onDateSet(DatePicker picker, int pickedYear, int pickedMonth, int pickedDay) {
				if (++datePickCount % 2 == 0) {
					Calendar c = Calendar.getInstance();
					c.set(Calendar.YEAR, pickedYear);
					c.set(Calendar.MONTH, pickedMonth);
					c.set(Calendar.DAY_OF_MONTH, pickedDay);
					setCompletedDate(c);
				}
			}
		};
		new DatePickerHelper(this).show(listener);
	}

	/**
	 * The choice is matched by its localized label: the occurrence choice moves the task forward,
	 * the series choice deletes the task.
	 */
	private void showDeleteRepeatingDialog() {
		final String[] items = new String[] { getString(R.string.DeleteOccurrence),
				getString(R.string.DeleteAllTasksInSeries) };
		final ItemsDialog dialogItems = new ItemsDialog(this);
		dialogItems.create(getString(R.string.ThisIsRepeatingTask), items, new Callback() {

			@Override
			public void onResult(Object data) {
				Integer integ = (Integer) data;
				if (items[integ].equals(getString(R.string.DeleteOccurrence))) {
					deleteOccurrence();
				} else if (items[integ].equals(getString(R.string.DeleteAllTasksInSeries))) {
					deleteTask();
				}
				dialogItems.dismiss();
			}
		}).show();
	}

	/**
	 * Always seven entries, with Sunday first or last to match the day names in showWeekdayDialog.
	 */
	private List<Boolean> getCheckedDays(boolean isMondayFirst) {
		List<Boolean> list = new ArrayList<>();
		if (!isMondayFirst) {
			list.add(repeatsSunday);
		}
		list.add(repeatsMonday);
		list.add(repeatsTuesday);
		list.add(repeatsWednesday);
		list.add(repeatsThursday);
		list.add(repeatsFriday);
		list.add(repeatsSaturday);
		if (isMondayFirst) {
			list.add(repeatsSunday);
		}
		return list;
	}

	/**
	 * The positive choice deletes the linked appointments before going on; both choices then run
	 * the same deletion, permanent when isDeletedTask is true and otherwise through the repeat
	 * check.
	 */
	private void showDeleteAssocEventsDialog(final boolean isDeletedTask) {
		final PosNegDialog posNegDialog = new PosNegDialog(this, ViewUtils.getWindowWidth(this));
		posNegDialog.create(null, getString(R.string.DeleteAssocTaskEvents), new Callback() {

			@Override
			public void onResult(Object data) {
				taskHelper.deleteLinkedAppointments(rowId);
				if (isDeletedTask) {
					deleteTaskForever();
				} else {
					deleteWithRepeatCheck();
				}
				posNegDialog.dismiss();
			}
		}, new Callback() {

			@Override
			public void onResult(Object data) {
				if (isDeletedTask) {
					deleteTaskForever();
				} else {
					deleteWithRepeatCheck();
				}
				posNegDialog.dismiss();
			}
		});
		posNegDialog.show();
	}

	/**
	 * The same setting that picks the source for LoadEventsTask and saveTitle: calendar-provider
	 * event links or the app's own open appointments.
	 */
	private int countTaskEvents() {
		return prefs.isUseCalendarProvider() ? db.countTaskEvents(rowId) : db.countOpenAppointmentsForTask(rowId);
	}

	/**
	 * The chosen label is passed on to runAction, which matches it against the same localized
	 * strings.
	 */
	private void showActionList() {
		final String[] items = new String[] { getString(R.string.AssignTask), getString(R.string.ConvertTo),
				getString(R.string.SetInactive), getString(R.string.CreateDuplicate),
				getString(R.string.AddSticker) };
		final ItemsDialog dialogItems = new ItemsDialog(this);
		dialogItems.create("", items, new Callback() {

			@Override
			public void onResult(Object data) {
				Integer integ = (Integer) data;

				runAction(items[integ].toString());

				dialogItems.dismiss();
			}
		}).show();
	}

	/**
	 * Needs at least seven entries, since List.get throws for a missing index. With Monday first,
	 * index 0 is Monday and 6 is Sunday; otherwise index 0 is Sunday and 1 to 6 are Monday to
	 * Saturday.
	 */
	private void setDaysFlag(List<Boolean> checkedDays, boolean isMondayFirst) {
		if (isMondayFirst) {
			for (int i = 0; i < 7; i++) {
				boolean isChecked = checkedDays.get(i);

				if (i == 0) {
					repeatsMonday = isChecked;
				} else if (i == 1) {
					repeatsTuesday = isChecked;
				} else if (i == 2) {
					repeatsWednesday = isChecked;
				} else if (i == 3) {
					repeatsThursday = isChecked;
				} else if (i == 4) {
					repeatsFriday = isChecked;
				} else if (i == 5) {
					repeatsSaturday = isChecked;
				} else if (i == 6) {
					repeatsSunday = isChecked;
				}
			}
		} else {
			for (int i = 0; i < 7; i++) {
				boolean isChecked = checkedDays.get(i);

				if (i == 1) {
					repeatsMonday = isChecked;
				} else if (i == 2) {
					repeatsTuesday = isChecked;
				} else if (i == 3) {
					repeatsWednesday = isChecked;
				} else if (i == 4) {
					repeatsThursday = isChecked;
				} else if (i == 5) {
					repeatsFriday = isChecked;
				} else if (i == 6) {
					repeatsSaturday = isChecked;
				} else if (i == 0) {
					repeatsSunday = isChecked;
				}
			}
		}
	}

	/**
	 * Matches by localized label, so the strings here must be the ones built in showActionList; an
	 * unknown label does nothing.
	 */
	private void runAction(String strAction) {
		if (strAction.equals(getString(R.string.ConvertTo))) {
			ItemConverter converter = new ItemConverter(this, "tasks", rowId);
			converter.setSubtaskCallback(parentSelectListener);
			converter.showConvertDialog();
		} else if (strAction.equals(getString(R.string.SetInactive))) {
			setInactive();
		} else if (strAction.equals(getString(R.string.AddSticker))) {
			StickerPicker.launch(this);
		} else if (strAction.equals(getString(R.string.CreateDuplicate))) {
			openDuplicate(duplicateTask());
		} else if (strAction.equals(getString(R.string.AssignTask))) {
			cloudSync.openAssignUserScreen();
		}
	}

	/**
	 * Reuses the current intent, so other extras such as origin remain. The finish() override
	 * saves the title of the source task before the copy opens with its duplicate label.
	 */
	private void openDuplicate(String newRowId) {
		Intent intent = getIntent();
		intent.putExtra("RowId", newRowId);
		intent.putExtra("isDuplicate", true);
		finish();
		startActivity(intent);
	}

	private boolean isShared() {
		return sharedFlag == 1 || sharedFlag == 2;
	}

	/**
	 * True for an interval repeat or any flagged weekday.
	 */
	private boolean hasRepeat() {
		if (DateTimeUtils.isNotEmpty(repeatDays)) {
			return true;
		}
		return repeatsMonday || repeatsTuesday || repeatsWednesday || repeatsThursday || repeatsFriday
				|| repeatsSaturday || repeatsSunday;
	}

	/**
	 * Opens under request code 100; onActivityResult applies the returned title only when the
	 * result code is 56. The cursor position is passed as text.
	 */
	private void openNoteEntry(String noteTitle, String noteRowId, int cursorPosition) {
		Intent intent = new Intent(this, Note_Entry.class);
		intent.putExtra("note_title", noteTitle);
		intent.putExtra("note_rowId", noteRowId);
		intent.putExtra("note_cursor_position", Integer.toString(cursorPosition));
		startActivityForResult(intent, 100);
	}

	/**
	 * A task assigned to the current user does not count, so such tasks send sharing logs only
	 * when their category or goal is shared.
	 */
	private boolean hasAssignedUser() {
		return assignedUserId > 0L && assignedUserId != currentUserId;
	}

	/**
	 * The picker gets only the row id and runs without a result; onResume reloads the task when
	 * this screen returns.
	 */
	private void popupCalendar() {
		Intent intent = new Intent(this, _Calendar_Picker.class);
		Bundle b = new Bundle();
		b.putString("rowId", rowId);
		intent.putExtras(b);
		startActivity(intent);
	}

	/**
	 * The same date test is used by saveSchedule and updateDateLabel, so the label, the list
	 * placement and the delete prompt agree.
	 */
	private boolean isScheduledInFuture() {
		return DateTimeUtils.isDateAtOrAfterNoon(dateGT, "yyyy-MM-dd HH:mm:ss", true);
	}

	private void openParentPicker() {
		startActivityForResult(new Intent(this, SelectTaskParent.class), 75);
	}

	private boolean isDueNow() {
		return !isScheduledInFuture();
	}

	/**
	 * Empty hook called from onStop.
	 */
	public void onTaskClosed(String strTaskId) {
	}

	/**
	 * Sets every priority icon pale, so the caller highlights at most one.
	 */
	public void resetPriorityIcons() {
		imgPriorityA.setImageResource(R.drawable.priority_a_pale);
		imgPriorityB.setImageResource(R.drawable.priority_b_pale);
		imgPriorityC.setImageResource(R.drawable.priority_c_pale);
	}

	/**
	 * Any date that does not pass the upcoming test, including past dates, is labeled as today;
	 * otherwise tomorrow gets its own word and later dates are formatted.
	 */
	public void updateDateLabel() {
		boolean isUpcoming = DateTimeUtils.isDateAtOrAfterNoon(dateGT, "yyyy-MM-dd HH:mm:ss", true);
		if (!isUpcoming) {
			txtDate.setText(getString(R.string.Today));
		} else {
			boolean isTomorrow = DateTimeUtils.isTomorrow(dateGT);
			if (isTomorrow) {
				txtDate.setText(getString(R.string.Tomorrow));
			} else {
				String strDateStart = taskHelper.formatDateString(dateGT, "yyyy-MM-dd HH:mm:ss", true, false);
				txtDate.setText(strDateStart);
			}
		}
	}

	/**
	 * Daily stores "1" and Monthly "30" and save at once; Weekly and Every-X-days open further
	 * dialogs that save on their own. The label shows the interval because refreshRepeatLabel
	 * checks repeatDays before the weekday flags.
	 */
	public void showRepeatDialog() {
		final String[] items = new String[] { getString(R.string.Daily), getString(R.string.Weekly),
				getString(R.string.Monthly), getString(R.string.EveryXDays) };
		final ItemsDialog dialogItems = new ItemsDialog(this);
		dialogItems.create(getString(R.string.Repeat), items, new Callback() {

			@Override
			public void onResult(Object data) {
				Integer integ = (Integer) data;

				if (items[integ].equals(getString(R.string.Weekly))) {
					showWeekdayDialog();
					chkRoutine.setChecked(true);
				} else if (items[integ].equals(getString(R.string.EveryXDays))) {
					showRepeatXDaysDialog();
					chkRoutine.setChecked(true);
				} else if (items[integ].equals(getString(R.string.Daily))) {
					repeatDays = "1";
					refreshRepeatLabel();
					chkRoutine.setChecked(true);
					saveRepeatDays();
				} else if (items[integ].equals(getString(R.string.Monthly))) {
					repeatDays = "30";
					refreshRepeatLabel();
					chkRoutine.setChecked(true);
					saveRepeatDays();
				}

				dialogItems.dismiss();
			}
		}).show();
	}

	/**
	 * The picked day is stored at 10:00:00 local time; month is 0-based as the picker gives it.
	 */
	public void setScheduleDate() {
		dateGT = DateTimeUtils.formatCalendarFields(year, month, day, 10, 0, 0, "yyyy-MM-dd HH:mm:ss");
	}

	/**
	 * Used by restore: the status goes back to "newTask" in the database and in the field, then
	 * the screen restarts to show the task as active.
	 */
	public void resetToNewTask() {
		db.updateTaskStatus(rowId, "newTask");
		db.touchTask(rowId);
		taskHelper.moveTaskToStatus(rowId, "newTask");
		taskHelper.pushCloudChange(rowId, SyncTable.TASKS);
		status = "newTask";
		reloadActivity();
	}

	/**
	 * The stored date is the UTC form of dateGT. The status is set to "newTask" either way; only
	 * the list placement differs, "ppp" for upcoming dates and "newTask" otherwise. A cloud change
	 * and a sharing log follow.
	 */
	public void saveSchedule() {
		String strDate = DateTimeUtils.reformatDateStringUtc(dateGT, "yyyy-MM-dd HH:mm:ss");
		db.refreshTaskDates(rowId, strDate);
		if (DateTimeUtils.isDateAtOrAfterNoon(dateGT, "yyyy-MM-dd HH:mm:ss", true)) {
			db.updateTaskStatus(rowId, "newTask");
			taskHelper.moveTaskToStatus(rowId, "ppp");
		} else {
			db.updateTaskStatus(rowId, "newTask");
			taskHelper.moveTaskToStatus(rowId, "newTask");
		}
		taskHelper.pushCloudChange(rowId, SyncTable.TASKS);
		pushChange(SharingActionType.UPDATE);
	}

	/**
	 * Runs on a background thread from LoadTaskTask and only fills fields; no view is touched
	 * here. When the row is missing on the first load, status stays null and populateTask closes
	 * the screen.
	 */
	public void loadTask() {
		Cursor cursor = db.getTaskById(rowId);
		if (cursor != null) {
			if (cursor.getCount() > 0) {
				priority = cursor.getString(cursor.getColumnIndex("priority"));
				title = cursor.getString(cursor.getColumnIndex("title"));
				status = cursor.getString(cursor.getColumnIndex("status"));
				dateCompleted = cursor.getString(cursor.getColumnIndex("dateCompleted"));
				if (status.equals("completed")) {
					isCompleted = true;
				}

				String dateString = cursor.getString(cursor.getColumnIndex("dateGT"));
				// Both values come from the same UTC string: dateGT keeps the full local
				// date-time, timeText only the "HH:mm" part.
				dateGT = DateTimeUtils.convertUtcDateToPattern(dateString, "yyyy-MM-dd HH:mm:ss");
				timeText = DateTimeUtils.convertUtcDateToPattern(dateString, "HH:mm");

				body = cursor.getString(cursor.getColumnIndex("body"));
				category = cursor.getString(cursor.getColumnIndex("category"));
				assGoalId = cursor.getString(cursor.getColumnIndex("assGoalId"));
				taskType = cursor.getString(cursor.getColumnIndex("tasktype"));
				repeatDays = cursor.getString(cursor.getColumnIndex("repeatXdays"));

				int repeatMonday = cursor.getColumnIndex("isRoutineMo");
				int repeatTuesday = cursor.getColumnIndex("isRoutineTu");
				int repeatWednesday = cursor.getColumnIndex("isRoutineWe");
				int repeatThursday = cursor.getColumnIndex("isRoutineTh");
				int repeatFriday = cursor.getColumnIndex("isRoutineFr");
				int repeatSaturday = cursor.getColumnIndex("isRoutineSa");
				int repeatSunday = cursor.getColumnIndex("isRoutineSu");

				int columnIndexUserId = cursor.getColumnIndex("assigned_user_id");
				int columnIndexAssignedUserName = cursor.getColumnIndex("assigned_user_name");
				int columnIndexCloudID = cursor.getColumnIndex("cloudID");

				repeatsMonday = Boolean.parseBoolean(cursor.getString(repeatMonday));
				repeatsTuesday = Boolean.parseBoolean(cursor.getString(repeatTuesday));
				repeatsWednesday = Boolean.parseBoolean(cursor.getString(repeatWednesday));
				repeatsThursday = Boolean.parseBoolean(cursor.getString(repeatThursday));
				repeatsFriday = Boolean.parseBoolean(cursor.getString(repeatFriday));
				repeatsSaturday = Boolean.parseBoolean(cursor.getString(repeatSaturday));
				repeatsSunday = Boolean.parseBoolean(cursor.getString(repeatSunday));

				assignedUserId = cursor.getLong(columnIndexUserId);
				assignedUserName = cursor.getString(columnIndexAssignedUserName);
				cloudId = cursor.getLong(columnIndexCloudID);

				DateTimeUtils.logMessage("assigned_user_id " + assignedUserId);
			}

			cursor.close();
		}

		// The sharing flag comes from the linked goal when assGoalId is set, otherwise from the
		// category with this title; goalRowId is set only in the goal case.
		if (DateTimeUtils.isNotEmpty(category)) {
			Cursor cursor2;
			if (DateTimeUtils.isNotEmpty(assGoalId)) {
				cursor2 = db.getGoalById(assGoalId);
			} else {
				cursor2 = db.queryCategoryByTitle(category);
			}

			if (cursor2 != null && cursor2.getCount() > 0) {
				sharedFlag = cursor2.getInt(cursor2.getColumnIndex("isShared"));

				if (DateTimeUtils.isNotEmpty(assGoalId)) {
					goalRowId = cursor2.getString(cursor2.getColumnIndex("_id"));
				}
			}
			if (cursor2 != null) {
				cursor2.close();
			}
		}
	}

	/**
	 * Runs on the UI thread after loadTask. The sharing layout is set up first with the assignment
	 * and shared state, then each view is filled from the fields; phones show at most 10 title
	 * lines and tablets 20.
	 */
	public void refreshUi() {
		cloudSync.setRowAndTable(this, rowId, "tasks");
		cloudSync.setupSharingsLayoutTasks(assignedUserId, assignedUserName, isShared(), goalRowId, assGoalId);

		txtTask.setText(title);
		if (!prefs.isTablet()) {
			txtTask.setMaxLines(10);
		} else {
			txtTask.setMaxLines(20);
		}

		refreshCategoryText();
		updateRoutineChecked();
		setupCompleteToggle();
		refreshRepeatLabel();
		updatePriorityIcons();
		parseDateFields();

		if (isDuplicate) {
			findViewById(R.id.txtDuplicate).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.txtDuplicate).setVisibility(View.INVISIBLE);
		}

		updateCompletedText();
	}

	/**
	 * An interval takes precedence over weekday flags. The interval text must hold digits, since
	 * Integer.parseInt throws otherwise. With neither set, the plain label is restored and the box
	 * unchecked.
	 */
	public void refreshRepeatLabel() {
		getString(R.string.Repeat);

		if (repeatDays.length() > 0) {
			String strReturnValue = formatRepeatLabel(Integer.parseInt(repeatDays));
			chkRoutine.setText(strReturnValue);
		} else if (!repeatsMonday && !repeatsTuesday && !repeatsWednesday && !repeatsThursday && !repeatsFriday
				&& !repeatsSaturday && !repeatsSunday) {
			setRepeatLabel();
			chkRoutine.setChecked(false);
			repeatDays = "";
		} else {
			showRepeatSummary();
		}
	}

	/**
	 * Priority A is stored as "3"; the other two buttons use "2" for B and "1" for C.
	 */
	public void setupPriorityAButton() {
		imgPriorityA.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				resetPriorityIcons();
				imgPriorityA.setImageResource(R.drawable.priority_a);
				EditTask.this.priority = "3";
				savePriority();
			}
		});
	}

	/**
	 * 1, 7 and 30 get the daily, weekly and monthly words; any other count, e.g. 14, reads
	 * "Repeat: Every 14 Days" in localized words.
	 */
	public String formatRepeatLabel(int repeatDays2) {
		String strReturnValue;
		if (repeatDays2 == 1) {
			strReturnValue = getString(R.string.Repeat) + ": " + getString(R.string.Daily);
		} else if (repeatDays2 == 7) {
			strReturnValue = getString(R.string.Repeat) + ": " + getString(R.string.Weekly);
		} else if (repeatDays2 == 30) {
			strReturnValue = getString(R.string.Repeat) + ": " + getString(R.string.Monthly);
		} else {
			strReturnValue = getString(R.string.Repeat) + ": " + getString(R.string.Every) + " " + repeatDays2 + " "
					+ getString(R.string.Days);
		}
		return strReturnValue;
	}

	public void setupPriorityBButton() {
		imgPriorityB.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				resetPriorityIcons();
				imgPriorityB.setImageResource(R.drawable.priority_b);
				EditTask.this.priority = "2";
				savePriority();
			}
		});
	}

	public void setupPriorityCButton() {
		imgPriorityC.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				resetPriorityIcons();
				imgPriorityC.setImageResource(Settings.getPriorityCIcon());
				EditTask.this.priority = "1";
				savePriority();
			}
		});
	}

	/**
	 * Writes category and goal id together, then pushes the cloud change and the sharing log.
	 */
	public void saveCategoryAndGoal() {
		db.updateTaskCategory(rowId, category, assGoalId);
		taskHelper.pushCloudChange(rowId, SyncTable.TASKS);
		pushChange(SharingActionType.UPDATE);
	}

	/**
	 * Completing stores the completion time in the field, adds progress and sends a COMPLETE log;
	 * undoing returns the task to "newTask" and sends no sharing log. The label and the cloud push
	 * follow in both cases.
	 */
	public void setCompleted(boolean isCompleted) {
		if (isCompleted) {
			db.completeTask(rowId);
			dateCompleted = DateTimeUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss", true);
			taskHelper.addProgressForTask(rowId);
			pushChange(SharingActionType.COMPLETE);
		} else {
			db.updateTaskStatus(rowId, "newTask");
			db.touchTask(rowId);
			taskHelper.moveTaskToStatus(rowId, "newTask");
		}
		updateCompletedText();
		taskHelper.pushCloudChange(rowId, SyncTable.TASKS);
	}

	/**
	 * On tap, a date that fails the upcoming test is replaced by the current time and the picker
	 * fields are re-parsed, so the picker opens on today.
	 */
	public void setupDateButton() {
		txtDate = (TextView) findViewById(R.id.btnDate);
		updateDateLabel();

		int backgroundID = Settings.getSelectorBackground();
		txtDate.setBackgroundResource(backgroundID);

		txtDate.setOnTouchListener(new TouchFeedbackListener(new Callback() {

			@Override
			public void onResult(Object result) {
				if (!DateTimeUtils.isDateAtOrAfterNoon(dateGT, "yyyy-MM-dd HH:mm:ss", false)) {
					dateGT = DateTimeUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss", false);
					parseDateFields();
				}
				showDatePicker();
			}
		}, backgroundID, R.drawable.bg_shape_selector_yellow));
	}

	/**
	 * Copies the title to linked items: calendar-provider events when that setting is on,
	 * otherwise the app's appointments for this task.
	 */
	public void saveTitle(String newTitle) {
		if (prefs.isUseCalendarProvider()) {
			updateAssocTaskEvents(newTitle);
		} else {
			db.updateAppointmentTitleByTaskId(rowId, newTitle);
		}
	}

	/**
	 * Example: priority "2" gives prio 2 and the list key "B"; any value other than 3 or 2 gives
	 * "C". A task in "Later" returns to "newTask" only for A or B. The list move is skipped for
	 * tasks scheduled in the future.
	 */
	public void savePriority() {
		int prio = DateTimeUtils.parseIntOrZero(priority);
		db.updateTaskPriority(rowId, prio);
		if (db.getTaskStatus(rowId).equals("Later") && (priority.equals("3") || priority.equals("2"))) {
			db.updateTaskStatus(rowId, "newTask");
		}

		String txt = "C";
		if (prio == 3) {
			txt = "A";
		} else if (prio == 2) {
			txt = "B";
		}

		if (!isScheduledInFuture()) {
			taskHelper.moveTaskToStatus(rowId, txt);
		}

		taskHelper.pushCloudChange(rowId, SyncTable.TASKS);
	}

	/**
	 * Writes both the weekday flags and the interval, so the caller must have cleared the one that
	 * is not in use.
	 */
	public void saveRepeatDays() {
		db.updateTaskRoutine(rowId, repeatsMonday, repeatsTuesday, repeatsWednesday, repeatsThursday, repeatsFriday,
				repeatsSaturday, repeatsSunday);
		db.updateTaskRepeatDays(rowId, repeatDays);
		taskHelper.pushCloudChange(rowId, SyncTable.TASKS);
		pushChange(SharingActionType.UPDATE);
	}

	/**
	 * The row is updated and a sharing log sent only when the text differs from the loaded title;
	 * linked events receive the text on every call. Called from finish() and before the subtask
	 * editor opens.
	 */
	public void saveTitleIfChanged() {
		if (txtTask != null) {
			String newTitle = txtTask.getText().toString();
			if (!newTitle.equals(title)) {
				db.updateTaskTitle(rowId, newTitle);
				pushChange(SharingActionType.UPDATE);
			}
			saveTitle(newTitle);
		}
	}

	/**
	 * Runs on every populate, replacing the earlier listeners; only initSubTasks keeps its first
	 * result.
	 */
	public void setupListeners() {
		setupTitleClick();
		setupPriorityAButton();
		setupPriorityBButton();
		setupPriorityCButton();
		setupCategoryTouch();
		setupScheduleButton();
		setupDateButton();
		setupCompleteToggle();
		showDeleteDialog();
		showCreateOptions();
		shareTask();
		initSubTasks();
		setupRoutineCheckbox();
	}

	/**
	 * ACTION_DOWN shows the pressed image; any later action restores the image for the current
	 * status, and only ACTION_UP toggles the status, plays a click and persists it through
	 * setCompleted.
	 */
	public void setupCompleteToggle() {
		final int checked = Settings.getCheckedEventRes();
		final int unchecked = Settings.getUncheckedEventRes();
		final int pressed = Settings.getPressedEventRes();

		if (status != null && status.equals("completed")) {
			imgTaskCheckbox.setImageResource(checked);
		} else {
			imgTaskCheckbox.setImageResource(unchecked);
		}

		imgTaskCheckbox.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == (MotionEvent.ACTION_DOWN)) {
					status.equals("completed");
					imgTaskCheckbox.setImageResource(pressed);
				} else {
					if (status.equals("completed")) {
						imgTaskCheckbox.setImageResource(checked);
					} else {
						imgTaskCheckbox.setImageResource(unchecked);
					}

					if (event.getAction() != (MotionEvent.ACTION_UP)) {
						return true;
					}
					v.playSoundEffect(SoundEffectConstants.CLICK);

					if (status.equals("completed")) {
						status = "newTask";
						setCompleted(false);
						imgTaskCheckbox.setImageResource(unchecked);
					} else {
						status = "completed";
						setCompleted(true);
						imgTaskCheckbox.setImageResource(checked);
					}
				}
				return true;
			}
		});
	}

	/**
	 * Only ever checks the box; unchecking is left to refreshRepeatLabel and the checkbox
	 * handlers.
	 */
	public void updateRoutineChecked() {
		if (repeatsMonday || repeatsTuesday || repeatsWednesday || repeatsThursday || repeatsFriday || repeatsSaturday
				|| repeatsSunday) {
			chkRoutine.setChecked(true);
		}

		if (repeatDays.length() > 0) {
			chkRoutine.setChecked(true);
		}
	}

	/**
	 * Reads fixed positions of "yyyy-MM-dd...": characters 5 to 6 hold the month, so "03" becomes
	 * 2 because Calendar months start at 0. An empty or null date falls back to today.
	 */
	public void parseDateFields() {
		if (dateGT != null && dateGT.length() > 0) {
			year = Integer.parseInt(dateGT.substring(0, 4));
			month = Integer.parseInt(dateGT.substring(5, 7)) - 1;
			day = Integer.parseInt(dateGT.substring(8, 10));
		} else {
			Calendar c = Calendar.getInstance();
			year = c.get(Calendar.YEAR);
			month = c.get(Calendar.MONTH);
			day = c.get(Calendar.DAY_OF_MONTH);
		}
	}

	/**
	 * Null or empty names are ignored. The name is added to the task category list, and the goal
	 * link is cleared; the task row itself is written by the caller through saveCategoryAndGoal.
	 */
	public void onCategorySelected(String categoryName) {
		if (categoryName != null && categoryName.length() != 0) {
			saveCategory(categoryName);
			category = categoryName;
			assGoalId = "";
			refreshCategoryText();
		}
	}

	/**
	 * Opens the note editor on the loaded title with the cursor at its end.
	 */
	public void setupTitleClick() {
		txtTask.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String title = EditTask.this.title;

				openNoteEntry(title, EditTask.this.rowId, title.length());
			}
		});
	}

	/**
	 * Highlights the icon that matches the stored priority; an unknown or null priority leaves all
	 * three pale.
	 */
	public void updatePriorityIcons() {
		resetPriorityIcons();
		if (priority != null) {
			if (priority.equals("3")) {
				imgPriorityA.setImageResource(Settings.getPriorityA());
			} else if (priority.equals("2")) {
				imgPriorityB.setImageResource(Settings.getPriorityIcon());
			} else if (priority.equals("1")) {
				imgPriorityC.setImageResource(Settings.getPriorityCIcon());
			}
		}
	}

	/**
	 * Clears the repeat state in memory only; callers decide whether to save it.
	 */
	public void clearRepeatDays() {
		repeatsMonday = false;
		repeatsTuesday = false;
		repeatsWednesday = false;
		repeatsThursday = false;
		repeatsFriday = false;
		repeatsSaturday = false;
		repeatsSunday = false;
		repeatDays = "";
	}

	public void saveCategory(String strCategoryTitle) {
		db.saveCategory(strCategoryTitle, "taskCategory");
	}

	/**
	 * Every way of closing, including back and the restart paths, saves the edited title before
	 * the activity ends.
	 */
	@Override
	public void finish() {
		saveTitleIfChanged();
		super.finish();
	}

	/**
	 * Days are listed Sunday first, each followed by ", ", and the last two characters are cut
	 * off, e.g. Monday and Friday give "Repeat:  Mo, Fr". Callers reach this only when at least
	 * one flag is set.
	 */
	public void showRepeatSummary() {
		String strRepeat = getString(R.string.Repeat) + ":  ";

		if (repeatsSunday) {
			strRepeat += getString(R.string.Su) + ", ";
		}
		if (repeatsMonday) {
			strRepeat += getString(R.string.Mo) + ", ";
		}
		if (repeatsTuesday) {
			strRepeat += getString(R.string.Tu) + ", ";
		}
		if (repeatsWednesday) {
			strRepeat += getString(R.string.We) + ", ";
		}
		if (repeatsThursday) {
			strRepeat += getString(R.string.Th) + ", ";
		}
		if (repeatsFriday) {
			strRepeat += getString(R.string.Fr) + ", ";
		}
		if (repeatsSaturday) {
			strRepeat += getString(R.string.Sa) + ", ";
		}

		strRepeat = strRepeat.substring(0, strRepeat.length() - 2);
		chkRoutine.setText(strRepeat);
	}

	/**
	 * Used for tasks not yet in "deleted": linked events are offered for deletion first, then the
	 * repeat check decides between one occurrence and the whole series.
	 */
	public void deleteRecurring() {
		if (countTaskEvents() > 0) {
			showDeleteAssocEventsDialog(false);
		} else {
			deleteWithRepeatCheck();
		}
	}

	/**
	 * OK copies the typed text into repeatDays, relabels and saves; the other button clears
	 * repeatDays and relabels without saving, so the stored interval is unchanged. The input
	 * starts at "1".
	 */
	public void showRepeatXDaysDialog() {
		final NumberInputDialog inputDialog = new NumberInputDialog(this);
		String strTitle = getString(R.string.RepeatForXDays);
		Callback onOk = new Callback() {

			@Override
			public void onResult(Object data) {
				repeatDays = inputDialog.getInput().getText().toString();
				DateTimeUtils.logMessage("strRepeatXDays " + repeatDays);
				refreshRepeatLabel();
				saveRepeatDays();
				inputDialog.dismiss();
			}
		};
		Callback onSelect = new Callback() {

			@Override
			public void onResult(Object data) {
				String strDays;
				// Position 0 maps to case 1. Entries 1 to 14 give that many days, then 21, 28, 30,
				// 60, 90, 180 and 365; any other position empties the input.
				switch (inputDialog.getSelectedPosition() + 1) {
				case 1:
					strDays = "1";
					break;
				case 2:
					strDays = "2";
					break;
				case 3:
					strDays = "3";
					break;
				case 4:
					strDays = "4";
					break;
				case 5:
					strDays = "5";
					break;
				case 6:
					strDays = "6";
					break;
				case 7:
					strDays = "7";
					break;
				case 8:
					strDays = "8";
					break;
				case 9:
					strDays = "9";
					break;
				case 10:
					strDays = "10";
					break;
				case 11:
					strDays = "11";
					break;
				case 12:
					strDays = "12";
					break;
				case 13:
					strDays = "13";
					break;
				case 14:
					strDays = "14";
					break;
				case 15:
					strDays = "21";
					break;
				case 16:
					strDays = "28";
					break;
				case 17:
					strDays = "30";
					break;
				case 18:
					strDays = "60";
					break;
				case 19:
					strDays = "90";
					break;
				case 20:
					strDays = "180";
					break;
				case 21:
					strDays = "365";
					break;
				default:
					strDays = "";
					break;
				}
				inputDialog.setInputText(strDays);
			}
		};
		inputDialog.create(strTitle, "1", onOk, new Callback() {

			@Override
			public void onResult(Object data) {
				inputDialog.dismiss();
				repeatDays = "";
				refreshRepeatLabel();
			}
		}, onSelect, new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialogInterface) {
			}
		}, 20, 0).show();
	}

	/**
	 * Choosing the "inactive" row sets the task inactive. Otherwise a category row clears the goal
	 * id and a goal row stores its own id, both then saved and shown. The goals view and its
	 * button appear only when there are new goals and the mode is not "SIMPLE".
	 */
	public void showCategoryPicker() {
		CategoryCallbacks categoryCallbacks = new CategoryCallbacks() {

			@Override
			public void onNewCategory(String name) {
				if (DateTimeUtils.isNotEmpty(name)) {
					EditTask.this.onCategorySelected(name);
					saveCategoryAndGoal();
				}
			}

			@Override
			public void onCategorySelected(TaskRow row) {
				if (row.id.equals("inactive")) {
					setInactive();
				} else {
					Toast.makeText(getApplicationContext(), row.title, Toast.LENGTH_SHORT).show();

					category = row.title;
					assGoalId = row.type == TaskRow.RowType.Categories ? "" : row.id;
					saveCategoryAndGoal();
					refreshCategoryText();
				}
			}

			@Override
			public void onSelectFromGoals() {
				openGoalPicker("tasks", rowId);
			}
		};

		int goalCount = taskHelper.countNewGoals();
		boolean showFuture = goalCount != 0 && !prefs.getMode().equals("SIMPLE");
		LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		CategoryDialog categoryDialog = new CategoryDialog(this, db, taskHelper, prefs, categoryCallbacks, screenWidth,
				layoutInflater, density, currentUserId);

		boolean showGoalsButton = goalCount != 0 && !prefs.getMode().equals("SIMPLE");
		categoryDialog.showGoalsDialog(showFuture, true, true, false, TaskListBuilder.InactiveMode.HideFeature);
		categoryDialog.setGoalsButtonVisible(showGoalsButton);
	}

	/**
	 * Called on every reload, before LoadTaskTask runs, so populateTask always works on the
	 * current views.
	 */
	public void bindViews() {
		imgPriorityA = (ImageView) findViewById(R.id.btnA);
		imgPriorityB = (ImageView) findViewById(R.id.btnB);
		imgPriorityC = (ImageView) findViewById(R.id.btnC);
		imgTaskCheckbox = (ImageView) findViewById(R.id.imgTaskCheckbox);
		chkRoutine = (CheckBox) findViewById(R.id.chkRoutine);
		txtCategory = (TextView) findViewById(R.id.txtCategory);
		txtParent = (TextView) findViewById(R.id.txtParent);
		txtTask = (TextView) findViewById(R.id.txtTask);
		scrollView = (ScrollView) findViewById(R.id.scrollView1);
	}

	/**
	 * Every result first goes to the subtask view and to the sharing controller, which reloads the
	 * task through its callback. Then by request code: 11 goal picker, 75 parent picker, 100 note
	 * editor, 407 sticker picker. Only 11 and 100 fall through to the reload at the end.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (subTasksView != null) {
			subTasksView.handleActivityResult(requestCode, resultCode, data);
		}

		cloudSync.setRowAndTable(this, rowId, "tasks");
		cloudSync.setCallback(new Callback() {

			@Override
			public void onResult(Object result) {
				reloadTaskData();
			}
		});
		cloudSync.onActivityResult(this, requestCode, resultCode, data);

		if (requestCode == 11) {
			if (resultCode != RESULT_OK || data == null) {
				return;
			}
			String strRowId = data.getStringExtra("rowId");
			// An empty id from the goal picker closes the screen.
			if (strRowId == null || strRowId.length() <= 0) {
				finish();
				return;
			}
			rowId = strRowId;
			// Written to the intent so that the reload in onResume reads the same id.
			getIntent().putExtra("RowId", strRowId);
		} else if (requestCode == 75) {
			if (resultCode == RESULT_OK && data != null) {
				String strParentRowId = data.getStringExtra("parent_rowId");
				if (strParentRowId != null && strParentRowId.length() > 0) {
					openEditSubTask(strParentRowId);
					return;
				}
			}
			return;
		} else if (requestCode == 100) {
			if (data == null || !data.hasExtra("note_title") || !data.hasExtra("note_rowId")) {
				return;
			}
			String strTitleNewBody = data.getStringExtra("note_title");
			String strRowIdNote = data.getStringExtra("note_rowId");

			// Result code 56 marks a title saved in the note editor; any other code leaves the
			// task unchanged.
			if (resultCode != 56 || strTitleNewBody == null || strRowIdNote == null) {
				return;
			}
			if (strTitleNewBody.length() > 0) {
				db.updateTaskTitle(strRowIdNote, strTitleNewBody);
				pushChange(SharingActionType.UPDATE);
				// Shown at once: leaving before the reload shows it must not save the old text back.
				((TextView) findViewById(R.id.txtTask)).setText(strTitleNewBody);
			}

			title = strTitleNewBody;
			rowId = strRowIdNote;
		} else if (requestCode == 407) {
			if (data == null) {
				return;
			}
			// Defaults to sticker 1 when the extra is missing; the sticker helper is created here
			// if no reload has built one yet.
			int stickerNumber = data.getIntExtra("STICKER_INTEGER", 1);
			if (stickerHelper == null) {
				stickerHelper = new StickerBinder(this, db, rowId, "tasks");
			}
			stickerHelper.saveSticker(stickerNumber);
			return;
		} else {
			return;
		}

		reloadTaskData();
	}

	@Override
	public void onBackPressed() {
		finish();
	}

	/**
	 * The theme must be set before setContentView: tablets get the dialog theme without a title
	 * and close on an outside touch on large screens, phones a black no-title theme. Data loading
	 * is left to onResume.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		prefs = new AppSettings(this);
		if (prefs.isTablet()) {
			super.setTheme(android.R.style.Theme_Dialog);
			if (AppUtils.isLargeScreen()) {
				setFinishOnTouchOutside(true);
			}
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		} else {
			super.setTheme(android.R.style.Theme_Black_NoTitleBar);
		}

		db = new EgoTimerDatabase(this);
		db.open();

		taskHelper = new AppController(this);

		cloudSync = new SharingController(this, db, taskHelper, prefs);
		prefs = new AppSettings(this);
		appHelper = new AppUtils(this);

		currentUserId = prefs.getCloudUserId();

		density = getResources().getDisplayMetrics().density;

		screenWidth = ViewUtils.getWindowWidth(this);

		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		setContentView(R.layout.edittask);
		cloudSync.hideSharings();

		adjustLayoutWidth();

		smallMargin = dpToPx(5);
		largeMargin = dpToPx(10);

		contactsHelper = new CalendarStore(this);

		// After a restart the saved row id and origin are put back on the intent, where
		// reloadTaskData reads them.
		if (savedInstanceState != null) {
			String strRowId = savedInstanceState.getString("strRowId");
			String strOrigin = savedInstanceState.getString("origin");

			Intent intentForOrigin = getIntent();
			intentForOrigin.putExtra("RowId", strRowId);
			intentForOrigin.putExtra("origin", strOrigin);
		}

		applyBackground();
	}

	/**
	 * Fade transition on leaving; onResume uses the same fade on return.
	 */
	@Override
	public void onPause() {
		super.onPause();
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		PermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	/**
	 * Any open dialog is cancelled and the task is reloaded on each resume, so changes made in
	 * child screens show up on return.
	 */
	@Override
	public void onResume() {
		super.onResume();

		if (dialog != null && dialog.isShowing()) {
			dialog.cancel();
		}

		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

		reloadTaskData();

		wasResumed = true;
	}

	/**
	 * The row id and origin are the only state kept across a restart.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putString("strRowId", rowId);
		outState.putString("origin", origin);
	}

	/**
	 * Pushes the cloud change and refreshes widgets each time the screen stops, even if nothing
	 * changed.
	 */
	@Override
	public void onStop() {
		taskHelper.pushCloudChange(rowId, SyncTable.TASKS);
		onTaskClosed(rowId);
		taskHelper.refreshWidgets();
		super.onStop();
	}

	/**
	 * Pushes the cloud change before closing.
	 */
	public void finishAndSync() {
		taskHelper.pushCloudChange(rowId, SyncTable.TASKS);
		closeScreen();
	}

	// Turns the item given by the "RowId" and "fromTable" extras into a new task
	public void convertFromTable() {
		// The RowId and fromTable extras are removed at once, so the next reload does not convert
		// the same item again; RowId is set to the new task's id further down.
		Intent intent = getIntent();
		String strGoalId = "";

		if (intent.hasExtra("RowId")) {
			extraRowId = intent.getStringExtra("RowId");
			intent.removeExtra("RowId");
		} else {
			extraRowId = "";
		}
		if (intent.hasExtra("fromTable")) {
			fromTable = intent.getStringExtra("fromTable");
			getIntent().removeExtra("fromTable");
		} else {
			fromTable = "";
		}

		if (extraRowId.length() > 0 && fromTable.length() > 0) {
			String strAssGoalId = "";
			String strTitle = "";
			String strBody = "";
			// New tasks fall into the localized "unsorted" category unless a subtask parent or a
			// linked goal gives another one.
			String strCategory = getString(R.string.unsorted);

			if (fromTable.equals("goals")) {
				Cursor cursor = db.getGoalById(extraRowId);
				if (cursor != null) {
					if (cursor.getCount() > 0) {
						strTitle = cursor.getString(cursor.getColumnIndex("title"));
						strBody = cursor.getString(cursor.getColumnIndex("body"));
					}
					cursor.close();
				}
			} else if (fromTable.equals("notes")) {
				Cursor cursor = db.getNoteById(extraRowId);
				if (cursor != null) {
					if (cursor.getCount() > 0) {
						strTitle = cursor.getString(cursor.getColumnIndex("title"));
						strBody = cursor.getString(cursor.getColumnIndex("body"));
					}
					cursor.close();
				}
			} else if (fromTable.equals("tasks")) {
				Cursor cursor = db.getTaskById(extraRowId);
				if (cursor != null) {
					if (cursor.getCount() > 0) {
						strTitle = cursor.getString(cursor.getColumnIndex("title"));
						strBody = cursor.getString(cursor.getColumnIndex("body"));
					}
					cursor.close();
				}
			} else if (fromTable.equals("appointments")) {
				Cursor c = db.getAppointmentDetails(extraRowId);
				if (c != null) {
					if (c.getCount() > 0) {
						strTitle = c.getString(c.getColumnIndex("title"));
						strBody = c.getString(c.getColumnIndex("body"));
						strAssGoalId = c.getString(c.getColumnIndex("assGoalId"));
					}
					c.close();
				}
			} else if (fromTable.equals(EditAppointment.TABLE_CALENDAR_EVENTS)) {
				Cursor c = contactsHelper.findEventById(extraRowId);
				if (c != null) {
					if (c.getCount() > 0) {
						strTitle = c.getString(c.getColumnIndex("title"));
					}
					c.close();
				}
			} else if (fromTable.equals("subtasks")) {
				Cursor c = db.getSubtask(extraRowId);
				if (c != null) {
					if (c.getCount() > 0) {
						strTitle = c.getString(c.getColumnIndex("title"));
						c.close();

						// A converted subtask takes the category and goal link of its parent task.
						String parentRowId = db.getSubtaskParent(extraRowId);

						strCategory = db.getTaskCategory(parentRowId);
						strAssGoalId = db.getTaskAssGoalId(parentRowId);
					}
					c.close();
				}
			}

			// The new row uses nowText, set at the start of reloadTaskData, as its date.
			rowId = Long.toString(db.createTask(strTitle, strBody, "converted", "newTask", 1, strCategory,
					strAssGoalId, "x", "", "", "", nowText, false));

			getIntent().putExtra("RowId", rowId);
			// Runs before the source is marked deleted below.
			taskHelper.copyDataToTarget(extraRowId, fromTable, rowId, "tasks", false);

			// A non-empty source body becomes a note of the new task.
			if (strBody != null && strBody.length() > 0) {
				db.insertNote(strBody, "", rowId, "tasks", "", NoteConstants.noteTypeKey, "", true);
			}

			// When appointments are linked to goals, the goal of an appointment or calendar event
			// becomes the task's goal, and its title becomes the category.
			if (prefs.isLinkAppointmentsToGoals()) {
				if (fromTable.equals("appointments")) {
					strGoalId = strAssGoalId;
				} else if (fromTable.equals(EditAppointment.TABLE_CALENDAR_EVENTS)) {
					Cursor cParent = db.getGoalParentsForAppointment(extraRowId);
					if (cParent != null) {
						if (cParent.getCount() > 0) {
							strGoalId = cParent.getString(cParent.getColumnIndex("assGoalId"));
						}
						cParent.close();
					}
				}
				if (DateTimeUtils.isNotEmpty(strGoalId)) {
					assGoalId = strGoalId;
					String goal_title = db.getGoalTitle(strGoalId);
					if (DateTimeUtils.isNotEmpty(strCategory)) {
						category = goal_title;
						db.updateTaskCategory(rowId, goal_title, assGoalId);
					}
				}
			}

			if (fromTable.equals("goals")) {
				String strRank = db.getGoalRank(extraRowId);
				// Goals of rank 2, 3 or 4 make the task a child of the goal's parent, using the
				// parent's title as category.
				if (strRank.equals("2") || strRank.equals("3") || strRank.equals("4")) {
					String strParent = db.getGoalParent(extraRowId);
					String categoryTitle = db.getGoalTitle(strParent);

					db.updateTaskCategory(rowId, categoryTitle, strParent);
				}
				db.markDeletedForever(fromTable, extraRowId);
			} else if (fromTable.equals("tasks")) {
				db.markDeletedForever(fromTable, extraRowId);
				onTaskRemoved(rowId);
			} else if (fromTable.equals("notes")) {
				db.markDeletedForever(fromTable, extraRowId);
			} else if (fromTable.equals("appointments")) {
				db.markDeletedForever(fromTable, extraRowId);
			} else if (fromTable.equals(EditAppointment.TABLE_CALENDAR_EVENTS)) {
				long eventId = 0L;
				try {
					// An event id that is not a number leaves eventId at 0, which is then passed
					// on unchanged.
					eventId = Long.parseLong(extraRowId);
				} catch (Exception e) {
					e.printStackTrace();
				}
				contactsHelper.removeEvent(eventId);
				if (prefs.isLinkAppointmentsToGoals()) {
					db.markGoalParentDeleted(String.valueOf(eventId));
				}
			} else if (fromTable.equals("subtasks")) {
				// Children of a subtask are stored under the parent key "SUB_" plus its id.
				String tableId = "SUB_" + extraRowId;
				Cursor cChildren = db.getSubtasks(tableId);
				// moves the subtasks of the converted subtask to the new task
				if (cChildren != null) {
					while (!cChildren.isAfterLast()) {
						String subtaskId = cChildren.getString(cChildren.getColumnIndex("_id"));

						db.updateSubtaskParent(subtaskId, rowId);

						cChildren.moveToNext();
					}
					cChildren.close();
				}

				db.markDeletedForever(fromTable, extraRowId);
			}

			getIntent().removeExtra(fromTable);

			// Pushes the whole notes link table to the cloud after the body note and copied data
			// were added.
			taskHelper.pushCloudTable(SyncTable.ASS_NOTES);
		}
	}

	/**
	 * The list order follows the week-start setting and must match getCheckedDays and setDaysFlag.
	 * The first callback copies the checked list into the flags; the second keeps the current
	 * flags; both close the dialog and apply the state.
	 */
	public void showWeekdayDialog() {
		final CheckListDialog checkListDialog = new CheckListDialog(this, prefs);
		final boolean isMondayFirst = prefs.isStartWeekMonday();
		checkListDialog.setCheckedItems(getCheckedDays(isMondayFirst));
		String[] mondayFirstDays = { getString(R.string.Monday), getString(R.string.Tuesday),
				getString(R.string.Wednesday), getString(R.string.Thursday), getString(R.string.Friday),
				getString(R.string.Saturday), getString(R.string.Sunday) };
		String[] sundayFirstDays = { getString(R.string.Sunday), getString(R.string.Monday),
				getString(R.string.Tuesday), getString(R.string.Wednesday), getString(R.string.Thursday),
				getString(R.string.Friday), getString(R.string.Saturday) };
		checkListDialog.create(null, !isMondayFirst ? sundayFirstDays : mondayFirstDays, new Callback() {

			@Override
			public void onResult(Object data) {
				List<Boolean> checkedDays = (List<Boolean>) data;
				setDaysFlag(checkedDays, isMondayFirst);
				checkListDialog.dismiss();
				applyRepeatState();
			}
		}, new Callback() {

			@Override
			public void onResult(Object data) {
				checkListDialog.dismiss();
				applyRepeatState();
			}
		});
		checkListDialog.show();
	}

	/**
	 * Opens with origin "TaskList" under request code 10.
	 */
	public void openAppointment(String strRowId) {
		Intent intent = new Intent(this, EditAppointment.class);
		Bundle bundle = new Bundle();
		bundle.putString("RowId", strRowId);
		bundle.putString("origin", "TaskList");
		intent.putExtras(bundle);
		startActivityForResult(intent, requestCodeEdit);
	}

	/**
	 * Request code 11; onActivityResult takes the row id from the result.
	 */
	public void openGoalPicker(String type, String rowId) {
		Intent intent = new Intent(this, myGoals_SelectCat.class);
		Bundle bundle = new Bundle();
		bundle.putString("type", type);
		bundle.putString("rowId", rowId);
		intent.putExtras(bundle);
		startActivityForResult(intent, 11);
	}

	/**
	 * Empty hook called before deletion and after a task-to-task conversion.
	 */
	public void onTaskRemoved(String strTaskId) {
	}

	/**
	 * A "fromTable" extra triggers conversion, which sets the row id itself; otherwise RowId is
	 * read. The isDuplicate extra is removed once read, so the duplicate label shows for one load
	 * only.
	 */
	public void reloadTaskData() {
		nowText = DateTimeUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss", true);

		Intent intent = getIntent();

		if (intent.hasExtra("fromTable")) {
			convertFromTable();
		} else if (intent.hasExtra("RowId")) {
			rowId = intent.getStringExtra("RowId");
		}
		if (intent.hasExtra("isDuplicate")) {
			intent.removeExtra("isDuplicate");
			isDuplicate = true;
		} else {
			isDuplicate = false;
		}

		// An empty row id closes the screen.
		if (rowId != null && rowId.length() != 0) {
			bindViews();
			refreshViews();

			origin = DateTimeUtils.nullToEmpty(intent.getStringExtra("origin"));

			currentChildPos = intent.getIntExtra("currentChildPos", 0);

			stickerHelper = new StickerBinder(this, db, rowId, "tasks");
			stickerHelper.loadSticker();

			showOverflowMenu();

			// The event list and the completed label are cleared before the background load, so
			// rows from an earlier load do not remain.
			ViewGroup llLinks = (ViewGroup) findViewById(R.id.llTaskEvents);
			llLinks.removeAllViews();
			llLinks.setVisibility(View.GONE);

			findViewById(R.id.txtCompleted).setVisibility(View.GONE);

			// The rest of the setup continues in populateTask once the row is read.
			new LoadTaskTask().execute();
			return;
		}
		closeScreen();
	}

	/**
	 * Rows are read in doInBackground and passed to onProgressUpdate as a date string and an id,
	 * so each view is added on the UI thread. The list is shown when the source cursor had any
	 * rows.
	 */
	private class LoadEventsTask extends AsyncTask<Void, Object, Void> {

		int visibleEventsCount = 0;
		ViewGroup llLinks;

		/**
		 * The constructor runs on the thread that creates the task, the UI thread in populateTask,
		 * so the list is cleared there.
		 */
		LoadEventsTask() {
			llLinks = (ViewGroup) findViewById(R.id.llTaskEvents);
			llLinks.removeAllViews();
			llLinks.setVisibility(View.GONE);
		}

		/**
		 * Each link row points to a calendar event by ass_rowid; its dtstart epoch value is
		 * formatted for the row, and links whose event is not found add no row but still count.
		 */
		private int loadAssociatedEvents(String taskRowId) {
			Cursor cTEvents = db.getTaskEventsInRange(taskRowId);
			int cTEventsCount = 0;
			if (cTEvents != null) {
				cTEventsCount = cTEvents.getCount();

				while (!cTEvents.isAfterLast()) {
					cTEvents.getString(cTEvents.getColumnIndex("dateGT"));
					String strCalEventId = cTEvents.getString(cTEvents.getColumnIndex("ass_rowid"));

					Cursor cEvent = contactsHelper.findEventById(strCalEventId);
					if (cEvent != null) {
						if (cEvent.getCount() > 0) {
							publishProgress(DateTimeUtils.formatEpochString(
									cEvent.getString(cEvent.getColumnIndex("dtstart")), "yyyy-MM-dd HH:mm:ss"),
									strCalEventId);
						}
						cEvent.close();
					}
					cTEvents.moveToNext();
				}
				cTEvents.close();
			}

			return cTEventsCount;
		}

		/**
		 * App appointments give their dateGT and _id directly; the count is the number of
		 * appointment rows.
		 */
		private int loadTaskEvents(String taskRowId) {
			Cursor cAppointments = db.getAppointmentsForTask(taskRowId);
			int appCount = 0;
			if (cAppointments != null) {
				appCount = cAppointments.getCount();

				while (!cAppointments.isAfterLast()) {
					publishProgress(cAppointments.getString(cAppointments.getColumnIndex("dateGT")),
							cAppointments.getString(cAppointments.getColumnIndex("_id")));

					cAppointments.moveToNext();
				}
				cAppointments.close();
			}

			return appCount;
		}

		@Override
		protected Void doInBackground(Void... params) {
			// The same calendar-provider setting as countTaskEvents picks the source.
			visibleEventsCount = prefs.isUseCalendarProvider() ? loadAssociatedEvents(rowId)
					: loadTaskEvents(rowId);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (visibleEventsCount == 0) {
				llLinks.setVisibility(View.GONE);
			} else {
				llLinks.setVisibility(View.VISIBLE);
			}
		}

		@Override
		protected void onProgressUpdate(Object... values) {
			String strDate = (String) values[0];
			String strRowId = (String) values[1];
			addEventRow(llLinks, strDate, strRowId);
		}
	}

	/**
	 * Reads the row off the UI thread, then fills the screen on the UI thread in onPostExecute.
	 */
	private class LoadTaskTask extends AsyncTask<Void, Void, Void> {

		LoadTaskTask() {
		}

		@Override
		protected Void doInBackground(Void... params) {
			loadTask();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			populateTask();
		}
	}
}
