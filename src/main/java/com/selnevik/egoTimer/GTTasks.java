/*
 * Steps through a list of tasks one at a time, showing each on a card with Do, Postpone and Forget
 * actions. Each choice is written to the task database and reported to the sync helper, then the
 * next task is shown. Task ids come either as a ready list in the launching intent or from a
 * filtered query built from other intent extras. Two inflated cards take turns: each bind swaps
 * them, fills the newly current one, and fades it in while the old one fades out. When the list
 * runs out or the user cancels, sorting strings are refreshed, the task table is pushed to the
 * cloud, and the to-do list is opened.
 */
package com.selnevik.egoTimer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.callback.Callback;
import app.callback.DateCallback;

import com.selnevik.egoTimer.Cloud.CloudSync;
import com.selnevik.egoTimerPlus.R;

import app.dialog.CheckListDialog;
import app.dialog.DatePickerDialog2;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import app.ui.AnimationUtils2;
import app.ui.ImageTouchFeedbackListener;
import app.ui.TaskFilter;
import app.ui.TouchFeedbackListener;
import app.ui.ViewUtils;

import app.util.AppSettings;
import app.util.DateTimeUtils;
import app.util.DeviceUtils;

public class GTTasks extends Activity {

	RelativeLayout container;
	TextView counterText;
	/**
	 * Two copies of the same card layout, stacked on the same spot in the container; swapBoxes
	 * exchanges the references each time a task is bound.
	 */
	View currentBox;
	View nextBox;
	View actionButtons;
	/**
	 * These three panel references point into whichever card was last passed to hideExtraPanels,
	 * which swapBoxes calls with the new current card, so they always belong to the card being
	 * shown.
	 */
	View priorityPanel;
	View postponePanel;
	View removePanel;

	/**
	 * Index of the next task to show, not the one on screen: showNext increments it after binding,
	 * so while the first task is shown the value is 1.
	 */
	int taskIndex = 0;

	int screenWidth;
	Typeface typeface;
	Typeface boldTypeface;
	EgoTimerDatabase taskDb;
	AppController syncHelper;
	AppSettings settings;
	LayoutInflater inflater;
	long userId;

	/**
	 * Filled once by readInput, either from the intent's list or by loadTasks, and shown in this
	 * order.
	 */
	List<String> taskIds;

	/**
	 * When the index has passed the end, the session ends through exitCleanup. updateCounter runs
	 * before the increment, so with three tasks the first call shows "1 / 3".
	 */
	private void showNext() {
		if (taskIndex < taskIds.size()) {
			fillTaskBox(taskIds.get(taskIndex));
			updateCounter();
			taskIndex++;
		} else {
			exitCleanup();
		}
	}

	/**
	 * If the cursor is null or empty, nothing is bound and the previous card stays on screen,
	 * though showNext still advances the index.
	 */
	private void fillTaskBox(final String taskId) {
		Cursor c = taskDb.getTaskById(taskId);
		int taskCatColIndex = -1;
		int assignGoalColIndex = -1;
		int titleColIndex = -1;
		int dateColIndex = -1;
		int statusColIndex = -1;

		if (c != null) {
			taskCatColIndex = c.getColumnIndex("category");
			assignGoalColIndex = c.getColumnIndex("assGoalId");
			titleColIndex = c.getColumnIndex("title");
			dateColIndex = c.getColumnIndex("dateGT");
			statusColIndex = c.getColumnIndex("status");

			// Only the row at the cursor's current position is read; a task id is expected to
			// match a single row.
			if (c.getCount() > 0) {
				String taskCategory = c.getString(taskCatColIndex);
				String goalId = c.getString(assignGoalColIndex);
				String title = c.getString(titleColIndex);
				String dateGT = c.getString(dateColIndex);
				String status = c.getString(statusColIndex);
				bindTask(taskId, taskCategory, goalId, title, dateGT, status);
			}
			c.close();
		}
	}

	/**
	 * With the priority option on, nothing is saved yet and the A/B/C buttons decide later;
	 * otherwise the task's dates are reset to now, it is marked newTask, and the next task follows
	 * at once.
	 */
	private void handleDo(final String taskId) {
		if (settings.isGtTasksChoosePriority())
			showPriorityPanel(taskId, true);
		else {
			taskDb.refreshTaskDates(taskId, DateTimeUtils.getCurrentDateTime());
			setTaskState(taskId, "newTask");
			showNext();
		}
	}

	/**
	 * The automatic mode picks the first day after today holding fewer than six active tasks,
	 * without asking the user.
	 */
	private void handlePostpone(final String taskId) {
		if (settings.isGtTasksAutoPostpone()) {
			postponeAuto(taskId);
			showNext();
		} else {
			showPostponePanel(taskId, true);
		}
	}

	/**
	 * Without the dialog, a routine task (repeat interval or any weekday flag) is marked completed
	 * rather than deleted, so a repeating task is not removed by Forget.
	 */
	private void handleForget(final String taskId) {
		if (settings.isGtTasksShowDialogRemove()) {
			showRemovePanel(taskId, true);
		} else {
			boolean isRoutine = isRoutine(taskId);
			if (isRoutine)
				completeTask(taskId);
			else
				setTaskState(taskId, "deleted");
			showNext();
		}
	}

	/**
	 * The offset is counted from the current date and time, so the time of day is kept: 1 gives
	 * tomorrow at this hour, 7 gives the same hour next week.
	 */
	private void postponeDays(String taskId, int days) {
		String todayDate = DateTimeUtils.getCurrentDateTime();
		String newDate = DateTimeUtils.addDaysToDate(days, todayDate,
				"yyyy-MM-dd HH:mm:ss");
		postponeTo(taskId, newDate);
	}

	/**
	 * Re-points the shared panel fields to this card and hides them, so every newly shown card
	 * starts with only its action buttons.
	 */
	private void hideExtraPanels(View box) {
		priorityPanel = box.findViewById(R.id.llPriority);
		postponePanel = box.findViewById(R.id.llPostpone);
		removePanel = box.findViewById(R.id.llRemove);
		priorityPanel.setVisibility(View.GONE);
		postponePanel.setVisibility(View.GONE);
		removePanel.setVisibility(View.GONE);
	}

	/**
	 * Cancelling still goes through exitCleanup, so changes made so far are pushed before leaving.
	 */
	private void setCancelButton() {
		View btnCancel = findViewById(R.id.imgCancel);
		btnCancel.setOnTouchListener(new ImageTouchFeedbackListener(new Callback() {
			@Override
			public void call(Object param) {
				exitCleanup();
			}
		}, R.drawable.cancel_white_large, R.drawable.cancel_white_large_pressed));
	}

	/**
	 * taskIndex has not been incremented yet here, so taskIndex + 1 is the 1-based number of the
	 * task just bound.
	 */
	private void updateCounter() {
		if (counterText != null && taskIds != null) {
			StringBuilder label = new StringBuilder();
			label.append((taskIndex + 1));
			label.append(" / ");
			label.append(taskIds.size());
			counterText.setText(label.toString());
		}
	}

	/**
	 * Only tablets get the layout adjustment; on other devices nothing happens.
	 */
	private void showIntroHint() {
		if (settings.isTablet()) {
			DeviceUtils du = new DeviceUtils(this);
			findViewById(R.id.llTitleHolder);
			du.applyTabletLayout();
		}
	}

	/**
	 * Listeners are set again each time the panel opens, so they capture the current taskId and
	 * replace those bound for an earlier task.
	 */
	private void setupPostponeButtons(final String taskId) {
		View btnTomorrow = postponePanel.findViewById(R.id.btnTomorrow);
		View btnNextWeek = postponePanel.findViewById(R.id.btnNextWeek);
		View btnSetDate = postponePanel.findViewById(R.id.btnSetDate);

		btnTomorrow.setOnTouchListener(new TouchFeedbackListener(new Callback() {
			@Override
			public void call(Object param) {
				postponeDays(taskId, 1);
				showNext();
			}
		}, R.drawable.bg_shape_app_alpha5, R.drawable.bg_shape_orange_5corner));

		btnNextWeek.setOnTouchListener(new TouchFeedbackListener(new Callback() {
			@Override
			public void call(Object param) {
				postponeDays(taskId, 7);
				showNext();
			}
		}, R.drawable.bg_shape_app_alpha5, R.drawable.bg_shape_orange_5corner));

		// Unlike the other two buttons, this one does not advance; the date callback advances once
		// a date is chosen.
		btnSetDate.setOnTouchListener(new TouchFeedbackListener(new Callback() {
			@Override
			public void call(Object param) {
				showDatePicker(taskId);
			}
		}, R.drawable.bg_shape_app_alpha5, R.drawable.bg_shape_orange_5corner));
	}

	/**
	 * Button A stores the highest value (3) and C the lowest (1); setPriority also marks the task
	 * newTask and clears its start time.
	 */
	private void setupPriorityButtons(final String taskId) {
		View btnA = priorityPanel.findViewById(R.id.btnA);
		View btnB = priorityPanel.findViewById(R.id.btnB);
		View btnC = priorityPanel.findViewById(R.id.btnC);

		btnA.setOnTouchListener(new TouchFeedbackListener(new Callback() {
			@Override
			public void call(Object param) {
				setPriority(taskId, 3);
				showNext();
			}
		}, R.drawable.bg_shape_gt_tasks_priority_a, R.drawable.bg_shape_orange_5corner));

		btnB.setOnTouchListener(new TouchFeedbackListener(new Callback() {
			@Override
			public void call(Object param) {
				setPriority(taskId, 2);
				showNext();
			}
		}, R.drawable.bg_shape_gt_tasks_priority_b, R.drawable.bg_shape_orange_5corner));

		btnC.setOnTouchListener(new TouchFeedbackListener(new Callback() {
			@Override
			public void call(Object param) {
				setPriority(taskId, 1);
				showNext();
			}
		}, R.drawable.bg_shape_gt_tasks_priority_c, R.drawable.bg_shape_orange_5corner));
	}

	/**
	 * Each of the three choices ends the current task and moves on; only Delete uses the "deleted"
	 * status path through the sync helper.
	 */
	private void setupRemoveButtons(final String taskId) {
		View btnSetCompleted = removePanel.findViewById(R.id.btnSetCompleted);
		View btnDelete = removePanel.findViewById(R.id.btnDelete);
		View btnSetInactive = removePanel.findViewById(R.id.btnSetInactive);

		btnSetCompleted.setOnTouchListener(new TouchFeedbackListener(new Callback() {
			@Override
			public void call(Object param) {
				completeTask(taskId);
				showNext();
			}
		}, R.drawable.bg_shape_app_alpha5, R.drawable.bg_shape_orange_5corner));

		btnSetInactive.setOnTouchListener(new TouchFeedbackListener(new Callback() {
			@Override
			public void call(Object param) {
				setInactive(taskId);
				showNext();
			}
		}, R.drawable.bg_shape_app_alpha5, R.drawable.bg_shape_orange_5corner));

		btnDelete.setOnTouchListener(new TouchFeedbackListener(new Callback() {
			@Override
			public void call(Object param) {
				setTaskState(taskId, "deleted");
				showNext();
			}
		}, R.drawable.bg_shape_app_alpha5, R.drawable.bg_shape_orange_5corner));
	}

	private void completeTask(String taskId) {
		taskDb.completeTask(taskId);
	}

	private void setInactive(String taskId) {
		taskDb.updateTaskStatus(taskId, "inactive");
	}

	/**
	 * Sizes are 12sp on small phones, 16sp on tablets, 14sp otherwise; the small-phone check comes
	 * first, so it wins if both flags are set.
	 */
	private void styleButtonText(TextView t) {
		float fontSize = 14;
		if (settings.isSmallPhone())
			fontSize = 12;
		else if (settings.isTablet())
			fontSize = 16;
		t.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
		t.setTypeface(typeface);
	}

	/**
	 * The null check lets callers pass the result of an id lookup that found nothing.
	 */
	private void applyBoldFont(TextView t) {
		if (t != null)
			t.setTypeface(boldTypeface);
	}

	/**
	 * Lookups search the whole content view, including the cards added to the container; any id
	 * not found is skipped by applyBoldFont.
	 */
	private void applyButtonFonts() {
		applyBoldFont((TextView) findViewById(R.id.txtTomorrow));
		applyBoldFont((TextView) findViewById(R.id.txtNextWeek));
		applyBoldFont((TextView) findViewById(R.id.txtSetDate));
		applyBoldFont((TextView) findViewById(R.id.txtSetInactive));
		applyBoldFont((TextView) findViewById(R.id.txtSetCompleted));
		applyBoldFont((TextView) findViewById(R.id.txtDelete));
	}

	/**
	 * Inactive list mode replaces the filter with "inactive"; category and goal narrow the query
	 * only when non-empty. Results are ordered by title and capped by the "1000" argument, and ids
	 * are appended to taskIds in cursor order.
	 */
	private void loadTasks(String cleanupFilter, TaskFilter.ListMode listMode,
			String category, String assGoalId) {
		String orderBy = "Title";
		boolean addCategory = DateTimeUtils.isNotEmpty(category);
		boolean addGoal = DateTimeUtils.isNotEmpty(assGoalId);
		int toDisplayInDayOfWeek = syncHelper.getDayOfWeekValue(false);

		String taskState;
		if (listMode == TaskFilter.ListMode.Inactive)
			taskState = "inactive";
		else
			taskState = cleanupFilter;

		Cursor tasks = taskDb.getTasks(orderBy, taskState, addCategory,
				category, "1000", addGoal, assGoalId,
				toDisplayInDayOfWeek, false, userId);
		if (tasks != null) {
			int idColIndex = tasks.getColumnIndex("_id");
			// Walks from the cursor's current position to the end, collecting one id per row.
			while (tasks.isAfterLast() == false) {
				String taskId = tasks.getString(idColIndex);
				taskIds.add(taskId);
				tasks.moveToNext();
			}
			tasks.close();
		}
	}

	/**
	 * Called on every bind, so the card's three buttons always act on the task it currently shows.
	 */
	private void setupActionButtons(View box, final String taskId) {
		TextView txtDo = (TextView) box.findViewById(R.id.txtDo);
		styleButtonText(txtDo);
		TextView txtPostpone = (TextView) box.findViewById(R.id.txtPostpone);
		styleButtonText(txtPostpone);
		TextView txtForget = (TextView) box.findViewById(R.id.txtForget);
		styleButtonText(txtForget);

		View btnDo = box.findViewById(R.id.btnDo);
		View btnPostpone = box.findViewById(R.id.btnPostpone);
		View btnForget = box.findViewById(R.id.btnForget);

		btnDo.setOnTouchListener(new TouchFeedbackListener(new Callback() {
			@Override
			public void call(Object param) {
				handleDo(taskId);
			}
		}, R.drawable.bg_shape_app_alpha5, R.drawable.bg_shape_orange_5corner));

		btnPostpone.setOnTouchListener(new TouchFeedbackListener(new Callback() {
			@Override
			public void call(Object param) {
				handlePostpone(taskId);
			}
		}, R.drawable.bg_shape_app_alpha5, R.drawable.bg_shape_orange_5corner));

		btnForget.setOnTouchListener(new TouchFeedbackListener(new Callback() {
			@Override
			public void call(Object param) {
				handleForget(taskId);
			}
		}, R.drawable.bg_shape_app_alpha5, R.drawable.bg_shape_orange_5corner));
	}

	/**
	 * Both cards share one set of layout params (top-aligned, centered), so they overlap and
	 * cross-fade in place. All start hidden, including the action buttons, until the first task is
	 * bound. container and inflater must already be set.
	 */
	private void setupBoxes() {
		currentBox = createTaskBox();
		nextBox = createTaskBox();

		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		container.addView(currentBox, lp);
		container.addView(nextBox, lp);

		currentBox.setVisibility(View.GONE);
		nextBox.setVisibility(View.GONE);

		actionButtons = findViewById(R.id.llActionButtons);
		actionButtons.setVisibility(View.GONE);

		hideExtraPanels(currentBox);
		applyButtonFonts();
		// At this point currentBox is the first card created; the other card keeps its layout
		// background.
		setBoxBackground();
	}

	/**
	 * The chosen day is stored at 10:00:00. Cancelling does nothing, so the postpone panel stays
	 * open and another option can still be chosen.
	 */
	private void showDatePicker(final String taskId) {
		DateCallback dateCallback = new DateCallback() {
			@Override
			public void onDateSet(int year, int monthOfYear, int dayOfMonth,
					boolean traditionalOption) {
				int hour = 10;
				String date = DateTimeUtils.formatCalendarFields(year, monthOfYear, dayOfMonth, hour, 0, 0,
						"yyyy-MM-dd HH:mm:ss");
				postponeTo(taskId, date);
				showNext();
			}

			@Override
			public void onCancel() {
			}
		};

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		float dialogScale = this.getResources().getDisplayMetrics().density;
		DatePickerDialog2 dialog2 = new DatePickerDialog2(this, this.settings,
				this.syncHelper, dateCallback, inflater, this.screenWidth,
				dialogScale);
		dialog2.resetWithOptions(false, false);
	}

	/**
	 * The order of entries and of checked states must match the indices saveSettings reads: 0
	 * priority, 1 forget dialog, 2 auto-postpone, 3 animation.
	 */
	private void showSettingsDialog() {
		CheckListDialog dialog = new CheckListDialog(this, this.settings);
		String[] entries = new String[] {
				getString(R.string.ChoosePriority),
				getString(R.string.ShowDialogForget),
				getString(R.string.PostponeTasksAutomatically),
				getString(R.string.ShowAnimation) };

		List<Boolean> checked = new ArrayList<Boolean>();
		checked.add(Boolean.valueOf(settings.isGtTasksChoosePriority()));
		checked.add(Boolean.valueOf(settings.isGtTasksShowDialogRemove()));
		checked.add(Boolean.valueOf(settings.isGtTasksAutoPostpone()));
		checked.add(Boolean.valueOf(settings.isGtTasksAnimate()));

		dialog.setCheckedStates(checked);

		dialog.build(null,
				entries,
				new Callback() {
					@Override
					public void call(Object result) {
						// The dialog hands back the checked states as a list in the same order as
						// the entries.
						List<Boolean> states = (List<Boolean>) result;
						saveSettings(states);
						dialog.cancel();
					}
				}, new Callback() {
					@Override
					public void call(Object result) {
						dialog.cancel();
					}
				});

		dialog.show();
	}

	/**
	 * The boolean selects show (true) or hide (false); with animation off the panel is toggled
	 * directly. Every shown caller passes true.
	 */
	@SuppressWarnings("static-access")
	private void showPostponePanel(final String taskId, boolean anim) {
		setupPostponeButtons(taskId);

		if (settings.isGtTasksAnimate()) {
			if (anim) {
				AnimationUtils2.fadeInVisible(postponePanel, -1);
			} else {
				AnimationUtils2.fadeOutHidden(postponePanel, -1);
			}
		} else
			postponePanel.setVisibility(anim ? View.VISIBLE : View.GONE);
	}

	/**
	 * Same show/hide rules as the postpone panel, but for the A/B/C priority buttons.
	 */
	@SuppressWarnings("static-access")
	private void showPriorityPanel(final String taskId, boolean anim) {
		setupPriorityButtons(taskId);

		if (settings.isGtTasksAnimate()) {
			if (anim) {
				AnimationUtils2.fadeInVisible(priorityPanel, -1);
			} else {
				AnimationUtils2.fadeOutHidden(priorityPanel, -1);
			}
		} else
			priorityPanel.setVisibility(anim ? View.VISIBLE : View.GONE);
	}

	/**
	 * Same show/hide rules as the postpone panel, but for the complete, inactive and delete
	 * buttons.
	 */
	@SuppressWarnings("static-access")
	private void showRemovePanel(final String taskId, boolean anim) {
		setupRemoveButtons(taskId);

		if (settings.isGtTasksAnimate()) {
			if (anim) {
				AnimationUtils2.fadeInVisible(removePanel, -1);
			} else {
				AnimationUtils2.fadeOutHidden(removePanel, -1);
			}
		} else
			removePanel.setVisibility(anim ? View.VISIBLE : View.GONE);
	}

	/**
	 * After the swap, currentBox is the hidden card about to be filled, and the card that was
	 * showing becomes nextBox, which updateActionVisibility then hides.
	 */
	private void swapBoxes() {
		View tmp = nextBox;
		nextBox = currentBox;
		currentBox = tmp;
		hideExtraPanels(currentBox);
	}

	/**
	 * Priority 1 is set first, which also marks the task newTask; the "ppp" state then keeps
	 * newTask locally while reporting "ppp" to the sync helper.
	 */
	private void postponeTo(String taskId, String date) {
		setPriority(taskId, 1);
		taskDb.refreshTaskDates(taskId, date);
		setTaskState(taskId, "ppp");
	}

	/**
	 * Fades the new card in and the old one out. The action buttons fade in only for the first
	 * task, when taskIndex is still 0 because showNext increments after binding; later they are
	 * just made visible.
	 */
	@SuppressWarnings("static-access")
	private void updateActionVisibility() {
		if (this.settings.isGtTasksAnimate()) {
			int fadeFactor = -1;
			AnimationUtils2.fadeInVisible(currentBox, fadeFactor);
			AnimationUtils2.fadeOutHidden(nextBox, fadeFactor);
			if (taskIndex == 0) {
				AnimationUtils2.fadeInVisible(actionButtons, fadeFactor);
			} else {
				actionButtons.setVisibility(View.VISIBLE);
			}
		} else {
			actionButtons.setVisibility(View.VISIBLE);
			currentBox.setVisibility(View.VISIBLE);
			nextBox.setVisibility(View.GONE);
		}
	}

	/**
	 * Unlike postponeTo, the priority is left unchanged; only the dates and the status move.
	 */
	private void postponeAuto(String taskId) {
		String date = findNextFreeDate(taskId);
		taskDb.refreshTaskDates(taskId, date);
		setTaskState(taskId, "ppp");
	}

	/**
	 * The parent line shows the goal's breadcrumb when a goal is set, otherwise the category,
	 * otherwise nothing.
	 */
	private void bindTask(final String taskId, String taskCategory,
			String goalId, String title, String dateGT, String status) {
		swapBoxes();

		View box = currentBox;
		String parentText;
		if (DateTimeUtils.isNotEmpty(goalId)) {
			parentText = syncHelper.getBreadcrumb(goalId, true);
		} else {
			parentText = DateTimeUtils.isNotEmpty(taskCategory) ? taskCategory : "";
		}

		TextView txtTitle = (TextView) box.findViewById(R.id.txtTitle);
		TextView txtParent = (TextView) box.findViewById(R.id.txtParent);
		txtParent.setText(parentText);
		txtTitle.setText(title);

		setupActionButtons(box, taskId);
		updateActionVisibility();
	}

	/**
	 * The "cleanup" origin tells the list where it came from; finish removes this screen so Back
	 * from the list does not return here.
	 */
	private void openToDoList() {
		Intent i = new Intent(this, ToDoList.class);
		Bundle b = new Bundle();
		String origin = "cleanup";
		b.putString("origin", origin);
		i.putExtras(b);
		startActivity(i);
		finish();
	}

	/**
	 * Returns the existing tally for that day and year, or a fresh one with count 0 that is not
	 * yet in the list.
	 */
	private DayCount findDayCount(int dayOfYear, int year, List<DayCount> days) {
		for (DayCount dc : days) {
			if (dayOfYear == dc.dayOfYear && year == dc.year) {
				return dc;
			}
		}
		return new DayCount(dayOfYear, year);
	}

	/**
	 * Counts active tasks per calendar day from their dateGT, then steps forward from tomorrow
	 * until it finds a day with fewer than six. Example: if tomorrow has 6 and the day after has
	 * 2, the day after is returned, at the current time of day. The year is part of the key, so
	 * day 1 of next year is kept apart from day 1 of this year.
	 */
	private String findNextFreeDate(String taskId) {
		List<DayCount> daysList = new ArrayList<DayCount>();

		Cursor c = taskDb.getActiveTasks("dateGT ASC", userId);
		if (c != null) {
			int dateColIndex = c.getColumnIndex("dateGT");
			while (c.isAfterLast() == false) {
				String dateGT = c.getString(dateColIndex);

				Calendar cal = DateTimeUtils.parseCalendar(dateGT,
						"yyyy-MM-dd HH:mm:ss", true);

				int dayOfYear = cal.get(Calendar.DAY_OF_YEAR);
				int year = cal.get(Calendar.YEAR);

				DayCount targetDay = findDayCount(dayOfYear, year, daysList);
				targetDay.taskCount++;
				// The entry is appended on every row, so one day's object can appear several
				// times; all copies are the same object and share one count.
				daysList.add(targetDay);

				c.moveToNext();
			}
			c.close();
		}

		// first day after today that is not yet full
		Calendar currentCal = Calendar.getInstance();
		// The loop body runs before the first check, so today is never chosen, even when it is not
		// full.
		do {
			currentCal.add(Calendar.DAY_OF_YEAR, 1);
		} while (isDayFull(currentCal.get(Calendar.DAY_OF_YEAR), currentCal.get(Calendar.YEAR), daysList));

		String result = DateTimeUtils.formatCalendar(currentCal,
				"yyyy-MM-dd HH:mm:ss");
		return result;
	}

	/**
	 * Sets the title holder's height from screen class: 60dp on large non-tablet screens, 280dp on
	 * large tablets, and 400dp on other tablets or 200dp on other phones. Each height is converted
	 * from dp to pixels.
	 */
	private View createTaskBox() {
		View box = (View) inflater.inflate(R.layout.gt_tasks_box, null);
		hideExtraPanels(box);

		// Overwritten on every branch below.
		int height = 400;
		View title = box.findViewById(R.id.llTitleHolder);
		ViewGroup.LayoutParams layoutParams = title.getLayoutParams();
		if (DeviceUtils.isLargeScreen(this)) {
			if (!settings.isTablet()) {
				height = 60;
				layoutParams.height = ViewUtils.dpToPx(this, height);

				TextView txtNumber = (TextView) box.findViewById(R.id.txtTitle);
				TextView txtTitle = (TextView) box.findViewById(R.id.txtTitle);

				int txtTitle2Size = 20;
				int txtNumSize = 14;
				if (txtTitle != null)
					txtTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, txtTitle2Size);
				if (txtNumber != null)
					txtNumber.setTextSize(TypedValue.COMPLEX_UNIT_SP, txtNumSize);
			} else {
				height = 280;
				layoutParams.height = ViewUtils.dpToPx(this, height);
			}
		} else {
			if (settings.isTablet()) {
				height = 400;
			} else
				height = 200;
			layoutParams.height = ViewUtils.dpToPx(this, height);
		}
		title.setLayoutParams(layoutParams);
		return box;
	}

	/**
	 * Reads the four checkbox states by position; the handlers read settings on every tap, so new
	 * values apply from the next action.
	 */
	private void saveSettings(List<Boolean> result) {
		boolean choosePriority = result.get(0).booleanValue();
		boolean showDialog = result.get(1).booleanValue();
		boolean autoPostpone = result.get(2).booleanValue();
		boolean showAnim = result.get(3).booleanValue();

		settings.setGtTasksChoosePriority(choosePriority);
		settings.setGtTasksShowDialogRemove(showDialog);
		settings.setGtTasksAutoPostpone(autoPostpone);
		settings.setGtTasksAnimate(showAnim);
	}

	/**
	 * Defaults are "includeLater", Today, and empty category and goal. Each extra is removed after
	 * reading, so reading the same intent again yields the defaults.
	 */
	private void loadFromIntent(Intent i) {
		String cleanupFilter = "includeLater";
		if (i.hasExtra("cleanup_filter")) {
			cleanupFilter = i.getStringExtra("cleanup_filter");
			i.removeExtra("cleanup_filter");
		}

		TaskFilter.ListMode listMode = TaskFilter.ListMode.Today;
		if (i.hasExtra("cleanup_state")) {
			String modeStr = i.getStringExtra("cleanup_state");
			listMode = TaskFilter.parseMode(modeStr);
			i.removeExtra("cleanup_state");
		}

		String category = "";
		if (i.hasExtra("cleanup_category")) {
			category = i.getStringExtra("cleanup_category");
			i.removeExtra("cleanup_category");
		}

		String assGoalId = "";
		if (i.hasExtra("cleanup_assGoalId")) {
			assGoalId = i.getStringExtra("cleanup_assGoalId");
			i.removeExtra("cleanup_assGoalId");
		}

		loadTasks(cleanupFilter, listMode, category, assGoalId);
	}

	/**
	 * A task counts as a routine if repeatXdays is non-empty or any weekday flag parses as true;
	 * Boolean.parseBoolean returns true only for "true" ignoring case, and false for null. A
	 * missing row gives false.
	 */
	private boolean isRoutine(String taskId) {
		Cursor cr = taskDb.getTaskById(taskId);
		if (cr != null && cr.getCount() > 0) {
			String sRepeatXdays = cr.getString(cr
					.getColumnIndex("repeatXdays"));

			int isRoutineMoColIndex = cr.getColumnIndex("isRoutineMo");
			int isRoutineTuColIndex = cr.getColumnIndex("isRoutineTu");
			int isRoutineWeColIndex = cr.getColumnIndex("isRoutineWe");
			int isRoutineThColIndex = cr.getColumnIndex("isRoutineTh");
			int isRoutineFrColIndex = cr.getColumnIndex("isRoutineFr");
			int isRoutineSaColIndex = cr.getColumnIndex("isRoutineSa");
			int isRoutineSuColIndex = cr.getColumnIndex("isRoutineSu");

			String sIsRoutineMo = cr.getString(isRoutineMoColIndex);
			String sIsRoutineTu = cr.getString(isRoutineTuColIndex);
			String sIsRoutineWe = cr.getString(isRoutineWeColIndex);
			String sIsRoutineTh = cr.getString(isRoutineThColIndex);
			String sIsRoutineFr = cr.getString(isRoutineFrColIndex);
			String sIsRoutineSa = cr.getString(isRoutineSaColIndex);
			String sIsRoutineSu = cr.getString(isRoutineSuColIndex);
			cr.close();

			boolean isRoutineMo = Boolean.parseBoolean(sIsRoutineMo);
			boolean isRoutineTu = Boolean.parseBoolean(sIsRoutineTu);
			boolean isRoutineWe = Boolean.parseBoolean(sIsRoutineWe);
			boolean isRoutineTh = Boolean.parseBoolean(sIsRoutineTh);
			boolean isRoutineFr = Boolean.parseBoolean(sIsRoutineFr);
			boolean isRoutineSa = Boolean.parseBoolean(sIsRoutineSa);
			boolean isRoutineSu = Boolean.parseBoolean(sIsRoutineSu);

			if (DateTimeUtils.isNotEmpty(sRepeatXdays)) {
				return true;
			} else if (isRoutineMo || isRoutineTu || isRoutineWe || isRoutineTh || isRoutineFr
					|| isRoutineSa || isRoutineSu) {
				return true;
			} else {
				return false;
			}
		}
		if (cr != null) {
			cr.close();
		}
		return false;
	}

	// a day counts as full once it holds six or more tasks
	boolean isDayFull(int dayOfYear, int year, List<DayCount> daysList) {
		// The first entry matching both day and year decides; a day with no entry counts as free.
		for (DayCount dc : daysList) {
			if (dc.dayOfYear == dayOfYear && dc.year == year) {
				if (dc.taskCount >= 6) {
					return true;
				} else
					return false;
			}
		}
		return false;
	}

	/**
	 * Runs both when the list is exhausted and on cancel, so sorting strings and the cloud push
	 * happen before the list opens.
	 */
	public void exitCleanup() {
		syncHelper.prepareSortingStrings();
		syncHelper.pushCloudTable(CloudSync.SyncTable.TASKS);
		openToDoList();
	}

	public void setBoxBackground() {
		currentBox.setBackgroundResource(R.color.theme_profi_red);
	}

	public void setSettingsButton() {
		View btnSettings = findViewById(R.id.imgSettings);
		btnSettings
				.setOnTouchListener(new ImageTouchFeedbackListener(new Callback() {
					@Override
					public void call(Object param) {
						showSettingsDialog();
					}
				}, R.drawable.settings_white, R.drawable.settings_white_pressed));
	}

	/**
	 * Both buttons are on the activity layout, not on the cards, so they are bound once.
	 */
	public void setupButtons() {
		setSettingsButton();
		setCancelButton();
	}

	/**
	 * "ppp" exists only for the sync helper: the database gets newTask while the helper gets
	 * "ppp". Every other status goes to both unchanged.
	 */
	public void setTaskState(final String taskID, final String status) {
		if (status.equals("ppp")) {
			taskDb.updateTaskStatus(taskID, "newTask");
			syncHelper.moveTaskToStatus(taskID, "ppp");
		} else {
			taskDb.updateTaskStatus(taskID, status);
			syncHelper.moveTaskToStatus(taskID, status);
		}
	}

	/**
	 * Rebuilds both cards from scratch and shows the first task; taskIds must already be loaded.
	 */
	public void restart() {
		container.removeAllViews();
		taskIndex = 0;
		setupBoxes();
		showNext();
	}

	/**
	 * Order: status newTask, priority value, start time cleared, then the helper is told newTask
	 * again.
	 */
	public void setPriority(final String taskID, final int value) {
		setTaskState(taskID, "newTask");
		taskDb.updateTaskPriority2(taskID, value);
		taskDb.updateTaskStartTime(taskID, "");
		syncHelper.moveTaskToStatus(taskID, "newTask");
	}

	/**
	 * Since taskIndex is one past the task on screen, subtracting 2 points at the previous task,
	 * which showNext shows again. Example: on the third task taskIndex is 3, it becomes 1, and the
	 * second task is shown. On the first task this leaves for the list without the cloud push
	 * exitCleanup does.
	 */
	@Override
	public void onBackPressed() {
		if (taskIndex - 2 >= 0) {
			taskIndex -= 2;
			showNext();
		} else {
			openToDoList();
		}
	}

	/**
	 * Order matters: the database and settings are ready before anything reads them, the layout is
	 * set before bindViews, the inflater and taskIds are set before restart creates cards and
	 * calls showNext.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.syncHelper = new AppController(this);
		this.settings = new AppSettings(this);
		this.taskDb = new EgoTimerDatabase(this);
		taskDb.open();

		this.typeface = ViewUtils.getRobotoMedium(this);
		this.boldTypeface = ViewUtils.getRobotoRegular(this);
		this.userId = settings.getCloudUserId();
		this.screenWidth = ViewUtils.getWindowWidth(this);

		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		int orientationCode = settings.getOrientationCode();
		setRequestedOrientation(orientationCode);

		setLayout();
		bindViews();
		showIntroHint();
		readInput();
		setupButtons();
		restart();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	public void setLayout() {
		setContentView(R.layout.gt_tasks);
	}

	/**
	 * On small phones the container gets 10dp side padding.
	 */
	public void bindViews() {
		container = (RelativeLayout) findViewById(R.id.rlContainer);
		counterText = (TextView) findViewById(R.id.txtGTNumber);
		if (counterText != null) {
			counterText.setTypeface(typeface);
		}
		if (settings.isSmallPhone()) {
			int paddingPx = ViewUtils.dpToPx(this, 10);
			container.setPadding(paddingPx, 0, paddingPx, 0);
		}
	}

	/**
	 * A ready "ARRAYLIST" of ids takes priority over the filter extras and is removed once read.
	 */
	public void readInput() {
		taskIds = new ArrayList<String>();
		Intent i = getIntent();
		if (i.hasExtra("ARRAYLIST")) {
			taskIds = i.getStringArrayListExtra("ARRAYLIST");
			i.removeExtra("ARRAYLIST");
		} else {
			loadFromIntent(i);
		}
	}

	/**
	 * Per-day tally of active tasks, keyed by day of year plus year, used only by the automatic
	 * postpone search.
	 */
	class DayCount {
		int year;
		int dayOfYear;
		int taskCount = 0;

		public DayCount(int dayOfYear, int year) {
			this.dayOfYear = dayOfYear;
			this.year = year;
		}
	}
}
