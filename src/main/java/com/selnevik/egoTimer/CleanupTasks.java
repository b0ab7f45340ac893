package com.selnevik.egoTimer;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import app.util.DateTimeUtils;
import app.util.AppSettings;

import app.ui.HeaderStyler;
import app.ui.TaskFilter;
import app.ui.TouchFeedbackListener;
import app.ui.ViewUtils;

import com.selnevik.egoTimer.Cloud.CloudSync.SyncTable;
import com.selnevik.egoTimerPlus.R;

import app.dialog.ItemsDialog;
import app.dialog.ReminderDialog;

import app.backup.IntervalFormatter;

import java.util.ArrayList;
import java.util.List;

public class CleanupTasks extends Activity {

	AppController helper;
	String origin;

	EgoTimerDatabase taskDb;

	PowerManager powerManager;

	LinearLayout taskContainer;
	int smallPadding;
	int topMargin;
	int headerPadding;
	int indentPadding;
	/**
	 * Set from helper.getDayOfWeekValue(false) in reloadFromIntent before loadTasks runs, and
	 * passed to the category and per-day count queries.
	 */
	int dayOffset;
	long currentTime;

	/**
	 * Ids the user tapped to keep. Only applySelection touches these tasks, resetting them to
	 * newTask.
	 */
	ArrayList<String> selectedIds = new ArrayList<String>();
	// ids of the tasks not selected; the cleanup actions apply to these
	ArrayList<String> taskIds = new ArrayList<String>();

	int selectedBackground;
	int selectedTextColor;
	int unselectedTextColor;
	AppSettings settings;

	/**
	 * Rows found by loadTasks. reloadFromIntent resets it to zero so each resume counts afresh,
	 * and a total of zero sends the user back to the list.
	 */
	int taskCount = 0;

	/**
	 * Filled from intent extras in reloadFromIntent. An empty categoryFilter means every category
	 * returned by loadCategoriesAndGoals.
	 */
	String categoryFilter = "";
	String goalFilter = "";
	String filter = "includeLater";
	TaskFilter.ListMode stateFilter = TaskFilter.ListMode.Today;

	/**
	 * Adding 0.5 before the int cast rounds to the nearest pixel, for example 5 dp at density 2.75
	 * gives 13.75 + 0.5 = 14.25, so 14 px.
	 */
	private int dpToPx(int dp) {
		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		int px = (int) (dp * displayMetrics.density + 0.5f);
		return px;
	}

	private void openToDoList() {
		Intent launchNewIntent = new Intent(CleanupTasks.this, ToDoList.class);
		Bundle bnd = new Bundle();
		bnd.putString("origin", "cleanup");
		launchNewIntent.putExtras(bnd);
		startActivity(launchNewIntent);
		finish();
	}

	/**
	 * Runs after the list is built. With no rows it shows a toast and leaves through returnToList,
	 * so an empty cleanup screen is never left open.
	 */
	private void finishIfEmpty() {
		if (taskCount == 0) {
			Toast.makeText(CleanupTasks.this, getString(R.string.NothingToCleanup),
					Toast.LENGTH_SHORT).show();
			returnToList();
		}
	}

	/**
	 * Hands only the unselected ids to GTTasks under the "ARRAYLIST" extra, then closes this
	 * screen.
	 */
	private void openGoThrough() {
		Intent i = new Intent(CleanupTasks.this, GTTasks.class);
		i.putExtra("ARRAYLIST", taskIds);
		startActivity(i);
		finish();
	}

	public void deleteSelected() {
		for (String s : taskIds) {
			taskDb.markTaskDeleted(s);
		}

	}

	/**
	 * For every unselected task the date becomes the current time plus days, for example 3 gives
	 * the same clock time three days ahead. The start time is cleared and the status reset to
	 * newTask. The list position moves to "ppp" for a positive count and to "newTask" for zero or
	 * less.
	 */
	public void postponeSelected(int days) {

		for (String s : taskIds) {
			taskDb.refreshTaskDates(
					s,
					DateTimeUtils.addDaysToDate(days,
							DateTimeUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss", true),
							"yyyy-MM-dd HH:mm:ss"));
			taskDb.updateTaskStartTime(s, "");
			taskDb.updateTaskStatus(s, "newTask");

			if (days > 0) {
				helper.moveTaskToStatus(s, "ppp");
			} else {
				helper.moveTaskToStatus(s, "newTask");
			}
		}

	}

	public void setSelectedInactive() {

		for (String s : taskIds) {
			taskDb.updateTaskStatus(s, "inactive");
		}

	}

	public void addToList(ArrayList<String> list, String id) {
		list.add(id);
	}

	/**
	 * Spreads unselected tasks over the coming days, starting tomorrow (numberOfDays begins at 1).
	 * Each day gets at most six tasks, and a day whose count is already six or more is skipped.
	 */
	public void autoDistribute() {
		int cnt = 0;
		int numberOfDays = 1;
		for (String s : taskIds) {

			String sTaskDate = taskDb.getTaskDateGT(s);
			String goodFormatDate = DateTimeUtils.convertUtcDateToPattern(sTaskDate,
					"yyyy-MM-dd HH:mm:ss");
			boolean isDueToAfternoon = DateTimeUtils.isDateAtOrAfterNoon(goodFormatDate,
					"yyyy-MM-dd HH:mm:ss", true);

			// Tasks whose date is at or after noon keep their current date and status.
			if (!isDueToAfternoon) {

				String newDate = DateTimeUtils.addDaysToDate(numberOfDays,
						DateTimeUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss", true), "yyyy-MM-dd HH:mm:ss");

				int numberOfTasks = taskDb.countTasksOnDate(newDate, dayOffset, currentTime);

				// at most six tasks per day
				while (numberOfTasks >= 6) {
					numberOfDays++;
					// cnt restarts because no task has been placed on the newly chosen day yet.
					cnt = 0;

					newDate = DateTimeUtils.addDaysToDate(numberOfDays,
							DateTimeUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss", true), "yyyy-MM-dd HH:mm:ss");

					numberOfTasks = taskDb.countTasksOnDate(newDate, dayOffset, currentTime);
				}

				// cnt counts placements on the current day, and the seventh placement rolls over.
				// Example: if no count reaches six, tasks 1–6 go to day 1, and task 7 sets cnt
				// back to 1 and goes to day 2.
				cnt++;
				if (cnt > 6) {
					cnt = 1;
					numberOfDays++;
				}

				taskDb.refreshTaskDates(
						s,
						DateTimeUtils.addDaysToDate(
								numberOfDays,
								DateTimeUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss", true),
								"yyyy-MM-dd HH:mm:ss"));
				taskDb.updateTaskStartTime(s, "");
				taskDb.updateTaskStatus(s, "newTask");

				if (numberOfDays != 0) {
					helper.moveTaskToStatus(s, "ppp");
				} else {
					helper.moveTaskToStatus(s, "newTask");
				}

			}
		}

	}

	/**
	 * Returns two parallel lists of equal length, with category names at index 0 and goal ids at
	 * index 1, so the same index pairs them. A null cursor yields two empty lists.
	 */
	public List<List<String>> loadCategoriesAndGoals() {
		List<String> categories = new ArrayList<String>();
		List<String> assGoalIds = new ArrayList<String>();

		List<List<String>> result = new ArrayList<List<String>>();

		long cloudUserId = settings.getCloudUserId();
		Cursor cr = taskDb.findCategoryCounts(filter, dayOffset, isWeekStartMonday(), cloudUserId);
		if (cr != null) {
			int category_idx;
			int assGoalIdIdx;

			if (cr.getCount() > 0) {
				while (!cr.isAfterLast()) {
					category_idx = cr.getColumnIndex("category");
					assGoalIdIdx = cr.getColumnIndex("assGoalId");

					String category = cr.getString(category_idx);
					String assGoalId = cr.getString(assGoalIdIdx);

					categories.add(category);
					assGoalIds.add(assGoalId);

					cr.moveToNext();
				}
			}
			cr.close();
		}

		result.add(categories);
		result.add(assGoalIds);

		return result;
	}

	/**
	 * Only the exact setting value "Mo" counts as a Monday start.
	 */
	public boolean isWeekStartMonday() {
		if (settings.getStartWeekWith().equals("Mo")) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * The action is matched by its localized label, so the comparison uses the same string
	 * resources as showActionDialog. Postpone and go-through open their own flows and return at
	 * once. Unknown labels return as well, so thr is always assigned when thr.start() is reached.
	 */
	public void runCleanupAction(String action) {
		Thread thr;
		if (action.equals(getString(R.string.SetToLater))) {
			// showLoading replaces the whole layout, so no row can be tapped while the thread
			// changes the database.
			showLoading();

			thr = new Thread(new Runnable() {
				@Override
				public void run() {

					applySelection(true, true, true);
					setSelectedLater();

					// returnToList starts an activity, so it is posted back to the UI thread once
					// the database work is done.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							returnToList();
						}
					});
				}
			});

		} else if (action.equals(getString(R.string.PostponeFor))) {

			showPostponeDialog();
			return;

		} else if (action.equals(getString(R.string.GTModeGoThroughTasks))) {

			openGoThrough();
			return;

		} else if (action.equals(getString(R.string.AutoDistribute))) {
			showLoading();

			thr = new Thread(new Runnable() {
				@Override
				public void run() {

					applySelection(true, true, true);
					autoDistribute();

					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							returnToList();
						}
					});
				}
			});

		} else if (action.equals(getString(R.string.Delete))) {
			showLoading();

			thr = new Thread(new Runnable() {
				@Override
				public void run() {

					applySelection(true, true, true);
					deleteSelected();

					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							returnToList();
						}
					});
				}
			});

		} else if (action.equals(getString(R.string.SetTaskInactive))) {
			showLoading();

			thr = new Thread(new Runnable() {
				@Override
				public void run() {

					applySelection(true, true, true);
					setSelectedInactive();

					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// The hint toast appears whenever the setting reports it has not been
							// shown yet.
							if (!settings.isShownHintInactiveTasksInReview()) {
								Toast.makeText(
										CleanupTasks.this,
										CleanupTasks.this
												.getString(R.string.HintFindInactiveTasksInReview),
										Toast.LENGTH_LONG).show();
							}

							returnToList();
						}
					});
				}
			});

		} else {
			return;
		}

		thr.start();
	}

	/**
	 * Adds one header (title plus a 1 px white line), then one row for each remaining cursor row.
	 * It reads the cursor to its end and leaves closing it to the caller. Every row starts
	 * unselected, with tag "false" and its id in taskIds.
	 */
	public void addSection(Cursor cr, String categoryTitle, final String assGoalId) {

		LinearLayout categoryLL = new LinearLayout(CleanupTasks.this);
		LayoutParams lParamsMatchMatch = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT, 0);
		categoryLL.setLayoutParams(lParamsMatchMatch);

		categoryLL.setOrientation(LinearLayout.VERTICAL);

		// The goal breadcrumb replaces the category name only when the goal id is non-empty and
		// the breadcrumb is non-empty.
		if (assGoalId.length() > 0) {
			String breadcrumb = helper.getBreadcrumb(assGoalId, true);

			if (breadcrumb.length() != 0) {
				categoryTitle = breadcrumb;
			}
		}

		final TextView title = new TextView(CleanupTasks.this);
		title.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
		// Headers are 16 sp on tablets, 12 sp on small phones and 14 sp otherwise. Rows below use
		// 22, 16 and 18 sp.
		if (settings.isTablet()) {
			title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		} else {
			if (settings.isSmallPhone()) {
				title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
			} else {
				title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			}
		}

		title.setPadding(headerPadding, smallPadding, smallPadding, smallPadding);
		title.setTextColor(Color.WHITE);

		title.setText(categoryTitle);

		LinearLayout line = new LinearLayout(this);
		LayoutParams lineParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 1);
		line.setLayoutParams(lineParams);
		int colorWhite = R.color.white;
		line.setBackgroundResource(colorWhite);

		categoryLL.addView(title);
		categoryLL.addView(line);

		taskContainer.addView(categoryLL);

		while (!cr.isAfterLast()) {

			int title_idx = cr.getColumnIndex("title");
			int id_idx = cr.getColumnIndex("_id");

			String titleText = cr.getString(title_idx);

			final String id = cr.getString(id_idx);

			LinearLayout taskLL = new LinearLayout(CleanupTasks.this);
			LayoutParams lParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT, 0);
			lParams.topMargin = topMargin;
			taskLL.setLayoutParams(lParams);

			final TextView titleView = new TextView(CleanupTasks.this);
			titleView.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
			if (settings.isTablet()) {
				titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
			} else {

				if (settings.isSmallPhone()) {
					titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
				} else {

					titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
				}

			}

			titleView.setPadding(indentPadding, smallPadding, smallPadding, smallPadding);
			titleView.setTextColor(Color.WHITE);
			titleView.setText(titleText);

			taskLL.addView(titleView);

			taskContainer.addView(taskLL);

			// The tag string holds the row's selection state. Each click flips it, swaps the
			// background and text colour, and moves the id from one list to the other.
			taskLL.setTag("false");
			taskIds.add(id);

			taskLL.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					String selected = (String) v.getTag();

					if (selected.equals("false")) {

						v.setBackgroundResource(selectedBackground);
						addToList(selectedIds, id);
						titleView.setTextColor(selectedTextColor);
						removeFromList(taskIds, id);
						v.setTag("true");

					} else if (selected.equals("true")) {

						v.setBackgroundResource(0);
						removeFromList(selectedIds, id);
						titleView.setTextColor(unselectedTextColor);
						addToList(taskIds, id);
						v.setTag("false");

					}

				}
			});

			cr.moveToNext();
		}
	}

	/**
	 * Clears both id lists first, because addSection adds ids again and a reload would otherwise
	 * keep stale ones. stateFilter chooses the query: Today, Postponed and Inactive each have
	 * their own, and every other mode uses the goal-parent query.
	 */
	public void loadTasks() {
		selectedIds.clear();
		taskIds.clear();
		if (categoryFilter.length() == 0) {
			List<List<String>> catAndGoalIds = loadCategoriesAndGoals();

			List<String> categories = catAndGoalIds.get(0);
			List<String> assGoalIds = catAndGoalIds.get(1);

			int size = categories.size();

			for (int i = 0; i < size; i++) {
				String category = categories.get(i);
				String assGoalId = assGoalIds.get(i);

				Cursor cr;

				if (stateFilter == TaskFilter.ListMode.Today) {
					cr = taskDb.getTasksByCategoryAndGoal(category, assGoalId,
							currentTime);
				} else if (stateFilter == TaskFilter.ListMode.Postponed) {
					cr = taskDb
							.getActiveTasksForGoal(category, assGoalId, currentTime);
				} else if (stateFilter == TaskFilter.ListMode.Inactive) {
					cr = taskDb.getInactiveTasks(category, assGoalId, currentTime);
				} else {
					cr = taskDb.getActiveTasksByGoalParent(category, assGoalId,
									currentTime);
				}

				if (cr != null) {

					// Summed across sections. Empty cursors add no section but are still closed.
					taskCount += cr.getCount();

					if (cr.getCount() > 0) {
						addSection(cr, category, assGoalId);
					}
					cr.close();
				}
			}
		} else {

			Cursor cr;

			List<String> categories = new ArrayList<String>();
			List<String> assGoalIds = new ArrayList<String>();

			categories.add(categoryFilter);
			assGoalIds.add(goalFilter);

			int size = categories.size();

			for (int i = 0; i < size; i++) {
				String category = categories.get(i);
				String assGoalId = assGoalIds.get(i);

				if (stateFilter == TaskFilter.ListMode.Today) {
					cr = taskDb.getTasksByCategoryAndGoal(category, assGoalId,
							currentTime);
				} else if (stateFilter == TaskFilter.ListMode.Postponed) {
					cr = taskDb
							.getActiveTasksForGoal(category, assGoalId, currentTime);
				} else if (stateFilter == TaskFilter.ListMode.Inactive) {
					cr = taskDb.getInactiveTasks(category, assGoalId, currentTime);
				} else {
					cr = taskDb
							.getActiveTasksByGoalParent(category, assGoalId, currentTime);
				}

				if (cr != null) {

					// This branch has a single category and goal pair, so plain assignment gives
					// the same total that summing would.
					taskCount = cr.getCount();

					if (taskCount > 0) {
						addSection(cr, category, assGoalId);
					}
					cr.close();
				}
			}
		}

		// The button is wired before finishIfEmpty, which may leave the screen when nothing was
		// found.
		setupCleanupButton();

		finishIfEmpty();

	}

	public void returnToList() {
		helper.prepareSortingStrings();
		helper.pushCloudTable(SyncTable.TASKS);
		openToDoList();

	}

	/**
	 * ArrayList.remove(Object) drops only the first equal id.
	 */
	public void removeFromList(ArrayList<String> list, String id) {
		list.remove(id);
	}

	/**
	 * No layout is set here. reloadFromIntent sets it on every resume, because the origin extra
	 * decides which layout to use.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		helper = new AppController(CleanupTasks.this);
		settings = new AppSettings(CleanupTasks.this);
		setRequestedOrientation(settings.getOrientationCode());

		taskDb = new EgoTimerDatabase(this);
		taskDb.open();
		settings = new AppSettings(CleanupTasks.this);
		powerManager = (PowerManager) getSystemService(POWER_SERVICE);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Pixel sizes are computed once from dp: 1 dp padding, 5 dp row gap, 10 dp header indent
		// and 20 dp task indent.
		smallPadding = dpToPx(1);
		topMargin = dpToPx(5);
		headerPadding = dpToPx(10);
		indentPadding = dpToPx(20);

		selectedBackground = Settings.getSelectorBgRes();
		// 0x4D4D4D is 5066061, and subtracting 2^24 (16777216) gives -11711155. That has the bit
		// pattern 0xFF4D4D4D, an opaque grey ARGB colour.
		selectedTextColor = Integer.parseInt("4d4d4d", 16) - 16777216;
		unselectedTextColor = Color.WHITE;

		currentTime = settings.getCloudUserId();
	}

	@Override
	public void onPause() {
		super.onPause();
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

	}

	@Override
	public void onResume() {
		super.onResume();
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		// Runs on every resume, so the views are recreated and the tasks reloaded, and any rows
		// tapped earlier start unselected again.
		reloadFromIntent();
	}

	/**
	 * The title's choice listener returns to the list. The header view may be absent from the
	 * layout, hence the null check.
	 */
	public void setupHeader() {

		listener.ChoiceListener listener = new listener.ChoiceListener() {
			@Override
			public void onChoice(Object notUsed) {
				returnToList();
			}
		};

		HeaderStyler.setupTitle(CleanupTasks.this, getString(R.string.CleanUp),
				listener);

		TextView tvCleanupHeader = (TextView) findViewById(R.id.TextViewEditTask);
		tvCleanupHeader.setTextColor(Color.WHITE);

		View header = findViewById(R.id.header);
		if (header != null) {
			header.setBackgroundResource(R.color.theme_profi_red);
		}

	}

	/**
	 * If unselected tasks remain, the action dialog opens. If every task was tapped to keep, there
	 * is nothing to act on and the user goes straight back to the list.
	 */
	public void setupCleanupButton() {

		TextView btnCleanUp = (TextView) findViewById(R.id.btnCleanUp);
		btnCleanUp.setBackgroundResource(R.drawable.bg_shape_app_alpha5);

		btnCleanUp.setOnTouchListener(new TouchFeedbackListener(new listener.ChoiceListener() {
					@Override
					public void onChoice(Object notUsed) {
						if (taskIds.size() > 0) {
							showActionDialog();
						} else {
							returnToList();
						}
					}
		}, null, R.drawable.bg_shape_app_alpha5,
				R.drawable.bg_shape_orange_5corner,
				TouchFeedbackListener.defaultSlop));

	}

	/**
	 * Unselected tasks not dated at or after noon get status "Later" and an empty start time.
	 * Their dates stay unchanged.
	 */
	public void setSelectedLater() {
		for (String s : taskIds) {
			String sTaskDate = taskDb.getTaskDateGT(s);
			boolean isDueToAfternoon = DateTimeUtils.isDateAtOrAfterNoon(sTaskDate,
					"yyyy-MM-dd HH:mm:ss", true);
			if (!isDueToAfternoon) {
				taskDb.updateTaskStatus(s, "Later");
				taskDb.updateTaskStartTime(s, "");
				helper.moveTaskToStatus(s, "Later");
			}
		}
	}

	/**
	 * The chosen index is read from choices. With the advanced setting, SetToLater is prepended
	 * and every other index shifts by one. runCleanupAction matches on the label, so the shift
	 * does not change the result.
	 */
	public void showActionDialog() {
		final String[] items = new String[] { getString(R.string.PostponeFor),
				getString(R.string.AutoDistribute), getString(R.string.SetTaskInactive),
				getString(R.string.Delete), getString(R.string.GTModeGoThroughTasks) };
		final String[] choices;
		if (settings.isShowAdvancedDropdownUponTaskClick()) {
			choices = new String[] { getString(R.string.SetToLater),
					getString(R.string.PostponeFor), getString(R.string.AutoDistribute),
					getString(R.string.SetTaskInactive), getString(R.string.Delete),
					getString(R.string.GTModeGoThroughTasks), };
		} else {
			choices = items;
		}
		
		final ItemsDialog dialog = new ItemsDialog(this);
		int textSize = (settings.isTablet()) ? 22 : 20;
		dialog.setTitleTextSize(textSize);
		dialog.create(getString(R.string.WhatShouldWeDoWithTheRest), choices, new listener.ChoiceListener() {
			@Override
			public void onChoice(Object o) {
				Integer selected = (Integer) o;
				runCleanupAction(choices[selected].toString());
				dialog.dismiss();
			}
		}).show();
	}

	/**
	 * Swaps the whole screen to the loading layout and hides its status text.
	 */
	public void showLoading() {
		setContentView(R.layout.google_sync_loading);
		TextView txtStatus = (TextView) findViewById(R.id.txtStatus);
		txtStatus.setVisibility(View.GONE);
	}

	/**
	 * The label starts as the description for 7, and progressHandler rewrites it from the dialog's
	 * current progress. Applying goes to PostponeListener, and cancelling only closes the dialog.
	 */
	public void showPostponeDialog() {
		final ReminderDialog dialog = new ReminderDialog(this);
		String title = getString(R.string.PostponedTasks);

		final IntervalFormatter formatter = new IntervalFormatter(this);
		String initialDescription = formatter.describePostpone(7);

		listener.ChoiceListener applyListener = new PostponeListener(this, formatter, dialog);
		listener.ChoiceListener cancelListener = new listener.ChoiceListener() {
			@Override
			public void onChoice(Object o) {
				dialog.cancel();
			}
		};

		listener.ChoiceListener progressHandler = new listener.ChoiceListener() {
			@Override
			public void onChoice(Object notUsed) {
				dialog.setLabelText(formatter.describePostpone(dialog.getProgress()));
			}
		};

		dialog.create(title, initialDescription, applyListener, cancelListener,
				progressHandler, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
					}
				}, 13, 7).show();
	}

	/**
	 * Resets every filter and the count first, then overrides each one from its extra. A missing
	 * extra keeps the default.
	 */
	public void reloadFromIntent() {
		taskCount = 0;

		categoryFilter = "";
		goalFilter = "";

		filter = "includeLater";

		stateFilter = TaskFilter.ListMode.Today;

		if (getIntent().hasExtra("origin")) {
			origin = getIntent().getExtras().getString("origin");
		} else {
			origin = "";
		}

		if (getIntent().hasExtra("cleanup_filter")) {
			filter = getIntent().getExtras().getString("cleanup_filter");
		} else {
			filter = "includeLater";
		}

		if (getIntent().hasExtra("cleanup_state")) {
			String stateFromIntent = getIntent().getExtras().getString(
					"cleanup_state");
			stateFilter = TaskFilter.parseMode(stateFromIntent);
		} else {
			stateFilter = TaskFilter.ListMode.Today;
		}

		if (getIntent().hasExtra("cleanup_category")) {
			categoryFilter = getIntent().getExtras().getString(
					"cleanup_category");
		} else {
			categoryFilter = "";
		}

		if (getIntent().hasExtra("cleanup_assGoalId")) {
			goalFilter = getIntent().getExtras().getString("cleanup_assGoalId");
		} else {
			goalFilter = "";
		}
		// "DF" selects the alternate layout with a bullet title. Any other origin gets the
		// standard layout, a grey background and the header.
		if (origin.equals("DF")) {
			setContentView(R.layout.cleanup_df);
			ViewUtils.setBulletText(this, R.string.Clean_Up);
		} else {
			setContentView(R.layout.cleanup_tasks);
			findViewById(R.id.mainll1).setBackgroundResource(R.color.Grey80Percent);
			setupHeader();
		}

		dayOffset = helper.getDayOfWeekValue(false);

		taskContainer = (LinearLayout) findViewById(R.id.llContainer);
		int bgAlpha = Settings.getAppAlphaBgRes();
		taskContainer.setBackgroundResource(bgAlpha);
		// The alpha background set just above remains only for "DF". Every other origin overwrites
		// it with blue.
		if (!origin.equals("DF")) {
			taskContainer.setBackgroundResource(R.color.blue_cleanup);
		}

		loadTasks();

	}

	/**
	 * Works on the kept (selected) ids, not the rows being cleaned. Every caller shown passes all
	 * three flags as true. The tasks table is pushed to the cloud even when no id was selected.
	 */
	public void applySelection(boolean inactivate, boolean touchId,
			boolean moveDesktopTaskPosition) {
		for (String s : selectedIds) {
			if (inactivate) {
				taskDb.updateTaskStatus(s, "newTask");
			}
			if (touchId) {
				taskDb.touchTask(s);
			}
			if (moveDesktopTaskPosition) {
				helper.moveTaskToStatus(s, "newTask");
			}
		}
		helper.pushCloudTable(SyncTable.TASKS);
	}

}
