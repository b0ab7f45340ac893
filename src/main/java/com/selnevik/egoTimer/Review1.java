/*
 * Shows a review screen with counts of open, completed, inactive and deleted tasks and of current,
 * completed and inactive goals, and an optional list of progress report views. Each count row
 * becomes a button that opens the matching list screen. loadSettings is the single refresh path:
 * onResume, refreshAfter and both ChoiceListener fields call it. It rebinds views and applies the
 * theme before the button setup methods run, because those methods read the background fields that
 * applyTheme sets. Progress reports are built by ReportLoader, whose background work hands each
 * finished view through publishView to onProgressUpdate, which appends it to progressContainer.
 */
package com.selnevik.egoTimer;

import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.util.AppUtils;

import com.selnevik.egoTimer.ProgressReport.ProgressOverview;
import com.selnevik.egoTimer.ProgressReport.ProgressReport;
import com.selnevik.egoTimerPlus.R;

import app.feature.FeatureFlag;
import listener.ChoiceListener;
import app.ui.EditViewHelper;

/**
 * Counts and listeners are rebuilt from the database on every loadSettings call rather than
 * cached, so each return to the screen shows fresh numbers.
 */
public class Review1 extends Activity_Template1 {

	/**
	 * Clickable row containers for the task counts, looked up again by bindViews on every refresh.
	 */
	View openTasksView;
	View completedTasksView;
	View inactiveTasksView;
	View deletedTasksView;

	/**
	 * Clickable row containers for the goal counts; they are only wired when the app is not in
	 * SIMPLE mode.
	 */
	View currentGoalsView;
	View inactiveGoalsView;
	View completedGoalsView;

	/**
	 * Day-of-week value from cloudSync, refreshed in loadSettings and passed to every getTasks
	 * count query.
	 */
	int dateFilter;

	/**
	 * Resource ids that may be a drawable or a color resource, depending on the theme, and are
	 * applied with setBackgroundResource. The touch listeners read them when each event arrives,
	 * so they follow the theme set by the latest applyTheme call.
	 */
	int normalBackground;
	int pressedBackground;

	/**
	 * Replaced by loadProgressReports on each reload; loadReports publishes through this field, so
	 * it must point at the task that is running.
	 */
	ReportLoader reportLoader;

	/**
	 * reportMargin is the top margin of each report view and the side padding of the container;
	 * reportPaddingLarge is the side padding used only on tablets.
	 */
	int reportMargin;
	int reportPaddingLarge;

	/**
	 * Assigned only in loadProgressReports, which is why onProgressUpdate checks it for null.
	 */
	LinearLayout progressContainer;

	/**
	 * Passed to the per-interval history views so that a change there reloads the whole screen.
	 */
	ChoiceListener refreshScreen = new ChoiceListener() {

		@Override
		public void onChoice(Object pK) {
			loadSettings();
		}
	};

	/**
	 * Starts at -1 and is handed unchanged to every add*View call in loadReports.
	 */
	int selectedReportIndex = -1;

	/**
	 * Passed to createReportView; like refreshScreen, it reloads the whole screen through
	 * loadSettings.
	 */
	ChoiceListener reportUpdateListener = new ChoiceListener() {

		@Override
		public void onChoice(Object pK) {
			loadSettings();
		}
	};

	/**
	 * The ids must exist in the review1 layout; a missing one leaves a null field that the setup
	 * methods then dereference.
	 */
	private void bindViews() {
		openTasksView = findViewById(R.id.llOpenTasks);
		completedTasksView = findViewById(R.id.llCompletedTasks);
		inactiveTasksView = findViewById(R.id.llInactiveTasks);
		deletedTasksView = findViewById(R.id.llDeletedTasks);

		currentGoalsView = findViewById(R.id.llCurrentGoals);
		inactiveGoalsView = findViewById(R.id.llInactiveGoals);
		completedGoalsView = findViewById(R.id.llCompletedGoals);

	}

	/**
	 * Text from the adder becomes a note through the inherited addNote; the two flags are not
	 * used.
	 */
	@Override
	public void onAdderSubmit(String sTitle, boolean bSaveOthers, boolean bNotifyChanges) {
		addNote(sTitle);
	}

	/**
	 * The key is ignored; any change reloads every count and report.
	 */
	@Override
	public void refreshAfter(String key) {
		loadSettings();
	}

	// Runs on the background thread; finished views are handed to the UI thread via the loader.
	private boolean loadReports() {

		// The color is read once before the loop, so every report view in this pass gets the same
		// background.
		final int backColor = EditViewHelper.getBackgroundColor();

		// A null cursor ends the load with false, which onPostExecute ignores, leaving the
		// container empty.
		Cursor cur = database.getActiveProgressReports();
		if (cur == null) {
			return false;
		}

		final boolean expandable = prefs.isProgressReportExpanded();

		// Columns are read at the current position before the first moveToNext, so the returned
		// cursor must already be on its first row.
		while (!cur.isAfterLast()) {

			final ProgressReport report = new ProgressReport();

			report.id = cur.getString(cur.getColumnIndex("_id"));
			report.type = cur.getString(cur.getColumnIndex("type"));
			report.body = cur.getString(cur.getColumnIndex("body"));

			report.actionType = cur.getString(cur.getColumnIndex("action_type"));
			report.actionInterval = cur.getString(cur.getColumnIndex("action_interval"));
			report.actionLimit = cur.getString(cur.getColumnIndex("action_limit"));
			report.startDate = cur.getString(cur.getColumnIndex("start_date"));
			report.parent = cur.getString(cur.getColumnIndex("parent"));
			report.parentType = cur.getString(cur.getColumnIndex("parent_type"));

			// Runs after all raw columns are copied into the report and before isActive is
			// checked.
			report.computeStartFields();

			// Inactive rows produce no views, but the cursor still advances past them below.
			if (report.isActive(database)) {

				report.loadTitle(database);

				// The listener captures this iteration's final report, so each header opens its
				// own report's overview.
				ChoiceListener openListener = new ChoiceListener() {

					@Override
					public void onChoice(Object pK) {
						openReport(report);

					}
				};

				// The view is built here but only attached on the UI thread in onProgressUpdate.
				// Each active report publishes three views in order: this header, its measurement
				// container and a divider.
				View rl = ProgressReport.createReportView(this, database, getLayoutInflater(), report, true, openListener,
						reportUpdateListener, backColor);
				LinearLayout.LayoutParams llLP = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
				llLP.topMargin = reportMargin;
				rl.setLayoutParams(llLP);
				reportLoader.publishView(rl);

				// The flag is true for every interval except NO_INTERVAL.
				ViewGroup measurementContainer = ProgressReport.createContainer(this,
						!report.actionInterval.equals(ProgressReport.NO_INTERVAL),
						reportMargin);

				// The interval picks which history to draw. An interval that matches no branch
				// still publishes an empty container and a divider.
				if (report.actionInterval.equals(ProgressReport.INTERVAL_DAY)) {
					ProgressReport.addRecentDaysView(this, database, cloudSync, report, measurementContainer,
							refreshScreen, selectedReportIndex, true, expandable);
				} else if (report.actionInterval.equals(ProgressReport.INTERVAL_WEEK)) {

					ProgressReport.addRecentWeeksView(this, database, cloudSync, report, measurementContainer,
							refreshScreen, selectedReportIndex, expandable);

				} else if (report.actionInterval.equals(ProgressReport.INTERVAL_MONTH)) {

					ProgressReport.addRecentMonthsView(this, database, cloudSync, report, measurementContainer,
							refreshScreen, selectedReportIndex, expandable);

				} else if (report.actionInterval.equals(ProgressReport.INTERVAL_YEAR)) {

					ProgressReport.addLastFourYears(this, database, cloudSync, report, measurementContainer,
							refreshScreen, selectedReportIndex, expandable);

				} else if (report.actionInterval.equals(ProgressReport.NO_INTERVAL)) {

					ProgressReport.addProgressBar(this, database, cloudSync, report, measurementContainer,
							refreshScreen, selectedReportIndex,
							reportMargin);
				}

				reportLoader.publishView(measurementContainer);

				View divider = ProgressReport.createDivider(this, reportMargin);
				reportLoader.publishView(divider);

			}

			// Must run for every row, active or not; otherwise the loop never reaches isAfterLast.
			cur.moveToNext();

		}

		cur.close();

		return true;
	}

	/**
	 * Only phones get the fixed 14sp size; with the tablet preference set, the layout's own sizes
	 * stay.
	 */
	private void applyTextSizes() {

		if (!prefs.isTablet()) {

			TextView txtTasksOpen = (TextView) findViewById(R.id.txtTasksOpen);
			TextView txtNrTasksOpen = (TextView) findViewById(R.id.txtNrTasksOpen);

			TextView txtTasksCompleted = (TextView) findViewById(R.id.txtTasksCompleted);
			TextView txtNrTasksCompleted = (TextView) findViewById(R.id.txtNrTasksCompleted);

			TextView txtTasksInactive = (TextView) findViewById(R.id.txtTasksInactive);
			TextView txtNrTasksInactive = (TextView) findViewById(R.id.txtNrTasksInactive);

			TextView txtTasksDeleted = (TextView) findViewById(R.id.txtTasksDeleted);
			TextView txtNrTasksDeleted = (TextView) findViewById(R.id.txtNrTasksDeleted);

			TextView txtGoalsCurrent = (TextView) findViewById(R.id.txtGoalsCurrent);
			TextView txtNrGoalsCurrent = (TextView) findViewById(R.id.txtNrGoalsCurrent);

			// Only the open-tasks pair is null-checked for the task rows, so the layout must also
			// hold the completed, inactive and deleted text views. The goals pair is checked
			// separately below.
			if (txtTasksOpen != null && txtNrTasksOpen != null) {

				final int fontSize = 14;

				txtTasksOpen.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
				txtNrTasksOpen.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);

				txtTasksCompleted.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
				txtNrTasksCompleted.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);

				txtTasksInactive.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
				txtNrTasksInactive.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);

				txtTasksDeleted.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
				txtNrTasksDeleted.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);

				if (txtGoalsCurrent != null && txtNrGoalsCurrent != null) {
					txtGoalsCurrent.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
					txtNrGoalsCurrent.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
				}

			}
		}
	}

	/**
	 * Must run before the setup*Button methods, since they apply normalBackground to the rows
	 * right away.
	 */
	private void applyTheme() {

		View mainll1 = findViewById(R.id.mainll1);

		int btnBack = Settings.getThemeBackgroundRes();

		mainll1.setBackgroundResource(btnBack);

		TextView txtTitle = (TextView) findViewById(R.id.txtTitle);

		txtTitle.setTextColor(Settings.getHighlightColor2());

		ImageView imgBack = (ImageView) findViewById(R.id.imgBack);
		final int imgR = Settings.getTopbarButtonRes(false);
		imgBack.setImageResource(imgR);

		// Outside the profi theme, normal and pressed use the same drawable, so a press does not
		// change how a row looks.
		normalBackground = R.drawable.bg_shape_review_tasks;
		pressedBackground = R.drawable.bg_shape_review_tasks;
		if (Settings.isProfiTheme()) {
			normalBackground = R.color.theme_profi_blue_highlighter;
			pressedBackground = R.color.selector_newlight;
		}
	}

	/**
	 * Only the report's row id is passed; ProgressOverview loads the rest itself.
	 */
	private void openReport(ProgressReport r) {
		Intent open = new Intent(this, ProgressOverview.class);

		open.putExtra(ProgressOverview.EXTRA_REPORT_ROWID, r.id);

		startActivity(open);
	}

	/**
	 * The flag is ignored; the system options menu built by onCreateOptionsMenu is shown.
	 */
	@Override
	public void openMainMenu(boolean bMainMenuOpen) {
		openOptionsMenu();

	}

	/**
	 * Clearing the container before starting a new loader keeps repeated refreshes from stacking
	 * duplicate report views.
	 */
	public void loadProgressReports() {
		progressContainer = (LinearLayout) findViewById(R.id.llProgressReports);
		progressContainer.removeAllViews();
		// Large padding needs both the tablet preference and AppUtils.isTablet; every other
		// combination uses reportMargin.
		if (prefs.isTablet()) {
			if (AppUtils.isTablet(this)) {
				progressContainer.setPadding(reportPaddingLarge, 0, reportPaddingLarge, 0);
			} else {
				progressContainer.setPadding(reportMargin, 0, reportMargin, 0);
			}
		} else {
			progressContainer.setPadding(reportMargin, 0, reportMargin, 0);
		}
		reportLoader = new ReportLoader();
		reportLoader.execute();

	}

	public void openTimeManager() {
		Intent openTimeManager = new Intent(Review1.this, TimeManagerActivity1.class);
		Review1.this.startActivity(openTimeManager);
	}

	/**
	 * Counts completed tasks with the same query shape as the other task rows: an empty partner
	 * filter, a "100000" limit string, dateFilter and savedTimestamp.
	 */
	public void setupTasksCompletedButton() {
		String tagOpenList = "completed";
		String tagPartnerList = "";
		Cursor allUncompletedCursor = database.getTasks(tagPartnerList,
				tagOpenList, false, "", "100000", false, "", dateFilter,
				false, savedTimestamp);

		String nrOpenTasks;
		// Both branches give the same text for zero, since Integer.toString(0) is "0". For
		// example, 7 rows show "7".
		if (allUncompletedCursor.getCount() != 0) {
			nrOpenTasks = Integer.toString(allUncompletedCursor.getCount());
		} else {
			nrOpenTasks = "0";
		}
		// The cursor is closed as soon as its count is read; only the count is kept.
		allUncompletedCursor.close();
		TextView sOpenTasks = (TextView) findViewById(R.id.txtNrTasksCompleted);
		sOpenTasks.setText(nrOpenTasks);

		completedTasksView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				// While TASK_REVIEW is monetized, the row opens the freemium screen instead of the
				// list.
				if (cloudSync.shouldMonetize(FeatureFlag.TASK_REVIEW)) {
					cloudSync.openFreemium();
				} else {
					openTaskList("completed");
				}

			}
		});
		completedTasksView.setBackgroundResource(normalBackground);

		// ACTION_DOWN shows the pressed background, and any other action, including a move,
		// restores the normal one. Returning false leaves the event unconsumed, so the click
		// listener still fires.
		completedTasksView.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				final int background;
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					background = pressedBackground;
				} else {
					background = normalBackground;
				}
				v.setBackgroundResource(background);
				return false;
			}
		});
	}

	/**
	 * Goal counts come from getGoalsSorted with highestPriorityOnly "1" and an empty title filter;
	 * only the status tag differs between the three goal rows.
	 */
	public void setupCompletedGoalsButton() {
		String tagOpenList = "completed";
		String highestPriorityOnly = "1";
		String goalTitle = "";
		Cursor allUncompletedCursor = database.getGoalsSorted(tagOpenList,
				highestPriorityOnly, goalTitle);

		String nrOpenTasks;
		if (allUncompletedCursor.getCount() != 0) {
			nrOpenTasks = Integer.toString(allUncompletedCursor.getCount());
		} else {
			nrOpenTasks = "0";
		}
		allUncompletedCursor.close();
		TextView sOpenTasks = (TextView) findViewById(R.id.txtNrGoalsCompleted);
		sOpenTasks.setText(nrOpenTasks);

		completedGoalsView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				Intent openGoals = new Intent(Review1.this, myGoals.class);
				// This row passes myGoals.STATUS_COMPLETED as the tab, while the current and
				// inactive rows pass their query tags as strings in a Bundle.
				openGoals.putExtra("selectedTab", myGoals.STATUS_COMPLETED);
				openGoals.putExtra("origin", "review");
				Review1.this.startActivity(openGoals);

			}
		});
		completedGoalsView.setBackgroundResource(normalBackground);

		completedGoalsView.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				final int background;
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					background = pressedBackground;
				} else {
					background = normalBackground;
				}
				v.setBackgroundResource(background);
				return false;
			}
		});
	}

	public void setupCurrentGoalsButton() {

		// Final because the click listener reuses it as the selectedTab extra, so the tab opened
		// matches the tag that was counted.
		final String openTag = "newGoal";
		String highestPriorityOnly = "1";
		String goalTitle = "";
		Cursor allUncompletedCursor = database.getGoalsSorted(openTag,
				highestPriorityOnly, goalTitle);

		String nrOpenTasks;
		if (allUncompletedCursor.getCount() != 0) {
			nrOpenTasks = Integer.toString(allUncompletedCursor.getCount());
		} else {
			nrOpenTasks = "0";
		}
		allUncompletedCursor.close();
		TextView sOpenTasks = (TextView) findViewById(R.id.txtNrGoalsCurrent);
		sOpenTasks.setText(nrOpenTasks);

		currentGoalsView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				Bundle bundle;
				Intent openMyGoals;
				openMyGoals = new Intent(Review1.this, myGoals.class);
				bundle = new Bundle();
				bundle.putString("selectedTab", openTag);
				bundle.putString("origin", "review");
				openMyGoals.putExtras(bundle);
				Review1.this.startActivity(openMyGoals);
			}
		});

		currentGoalsView.setBackgroundResource(normalBackground);

		currentGoalsView.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				final int background;
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					background = pressedBackground;
				} else {
					background = normalBackground;
				}
				v.setBackgroundResource(background);
				return false;
			}
		});
	}

	/**
	 * Goes through the same monetization gate as the open and completed rows before opening the
	 * deleted list.
	 */
	public void setupDeletedTasksButton() {
		String showTasks = "deleted";
		Cursor allUncompletedCursor = database.getTasks("", showTasks,
				false, "", "100000", false, "", dateFilter, false,
				savedTimestamp);

		String nrOpenTasks;
		if (allUncompletedCursor.getCount() != 0) {
			nrOpenTasks = Integer.toString(allUncompletedCursor.getCount());
		} else {
			nrOpenTasks = "0";
		}
		allUncompletedCursor.close();
		TextView sOpenTasks = (TextView) findViewById(R.id.txtNrTasksDeleted);
		sOpenTasks.setText(nrOpenTasks);

		deletedTasksView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				if (cloudSync.shouldMonetize(FeatureFlag.TASK_REVIEW)) {
					cloudSync.openFreemium();
				} else {
					openTaskList("deleted");
				}
			}
		});

		deletedTasksView.setBackgroundResource(normalBackground);

		deletedTasksView.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				final int background;
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					background = pressedBackground;
				} else {
					background = normalBackground;
				}
				v.setBackgroundResource(background);

				return false;
			}

		});
	}

	public void setupInactiveGoalsButton() {
		String tagInactiveGoalsList = "inactive";
		String highestPriorityOnly = "1";
		String goalTitle = "";
		Cursor allInactiveTasks = database.getGoalsSorted(
				tagInactiveGoalsList, highestPriorityOnly, goalTitle);

		String nrInactiveTasks;
		if (allInactiveTasks.getCount() != 0) {
			nrInactiveTasks = Integer.toString(allInactiveTasks.getCount());
		} else {
			nrInactiveTasks = "0";
		}
		allInactiveTasks.close();
		TextView sOpenTasks = (TextView) findViewById(R.id.txtNrGoalsInactive);
		sOpenTasks.setText(nrInactiveTasks);

		inactiveGoalsView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				Bundle bundle;
				Intent openMyGoals;
				openMyGoals = new Intent(Review1.this, myGoals.class);
				bundle = new Bundle();
				bundle.putString("selectedTab", "inactive");
				bundle.putString("origin", "review");
				openMyGoals.putExtras(bundle);
				Review1.this.startActivity(openMyGoals);
			}
		});

		inactiveGoalsView.setBackgroundResource(normalBackground);
		inactiveGoalsView.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				final int background;
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					background = pressedBackground;
				} else {
					background = normalBackground;
				}
				v.setBackgroundResource(background);
				return false;
			}

		});

	}

	/**
	 * A null cursor counts as zero instead of failing.
	 */
	public void setupInactiveTasksButton() {
		Cursor allInactiveTasks = database.getInactiveTasks(savedTimestamp);
		int nrI = 0;
		String nrInactiveTasks;
		if (allInactiveTasks != null) {
			nrI = allInactiveTasks.getCount();
			allInactiveTasks.close();
		}

		nrInactiveTasks = Integer.toString(nrI);

		TextView sOpenTasks = (TextView) findViewById(R.id.txtNrTasksInactive);
		sOpenTasks.setText(nrInactiveTasks);
		// The count is frozen into a final copy for the listener, so a click on a zero row does
		// nothing until the next refresh recounts.
		final int nrITasks = nrI;
		// Unlike the other task rows, this click has no monetization check.
		inactiveTasksView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (nrITasks > 0) {
					openTaskList("inactive");
				}

			}
		});
		inactiveTasksView.setBackgroundResource(normalBackground);
		inactiveTasksView.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				final int background;
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					background = pressedBackground;
				} else {
					background = normalBackground;
				}
				v.setBackgroundResource(background);
				return false;
			}

		});

		// A zero count hides the row unless the preference asks to show empty inactive tasks. Any
		// other count, or that preference, makes it visible again.
		if (nrI == 0 && !prefs.showEmptyInactiveTasks()) {
			inactiveTasksView.setVisibility(View.GONE);
		} else {
			inactiveTasksView.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * Same count, gate and press handling as the completed row, with the "opentasks" filter for
	 * the query and "open" for the list.
	 */
	public void setupOpenTasksButton() {
		String showTasks = "opentasks";
		String showTasksForPartnerEmail = "";
		Cursor allUncompletedCursor = database.getTasks(
				showTasksForPartnerEmail, showTasks, false, "", "100000",
				false, "", dateFilter, false, savedTimestamp);

		String nrOpenTasks;
		if (allUncompletedCursor.getCount() != 0) {
			nrOpenTasks = Integer.toString(allUncompletedCursor.getCount());
		} else {
			nrOpenTasks = "0";
		}
		allUncompletedCursor.close();
		TextView sOpenTasks = (TextView) findViewById(R.id.txtNrTasksOpen);
		sOpenTasks.setText(nrOpenTasks);

		openTasksView.setBackgroundResource(normalBackground);
		openTasksView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (cloudSync.shouldMonetize(FeatureFlag.TASK_REVIEW)) {
					cloudSync.openFreemium();
				} else {
					openTaskList("open");
				}

			}
		});
		openTasksView.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				final int background;
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					background = pressedBackground;
				} else {
					background = normalBackground;
				}
				v.setBackgroundResource(background);
				return false;
			}

		});
	}

	// Back button and title bar both lead to the time manager
	public void setupBackButton() {
		// The icon is set again here, after applyTheme, because the touch listener below swaps it
		// between the pressed and normal variants.
		final ImageView imgBack = (ImageView) findViewById(R.id.imgBack);
		final int imgR = Settings.getTopbarButtonRes(false);
		imgBack.setImageResource(imgR);

		imgBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				openTimeManager();

			}
		});

		imgBack.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				final int resImg;
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					resImg = Settings.getTopbarButtonRes(true);
				} else {
					resImg = Settings.getTopbarButtonRes(false);
				}
				imgBack.setImageResource(resImg);
				return false;
			}
		});

		// The whole title bar is a second target for the same navigation.
		View top = findViewById(R.id.rlTitle);
		top.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				openTimeManager();
			}
		});
	}

	/**
	 * Left empty; this screen does nothing when asked to open or close the adder.
	 */
	@Override
	public void setAdderOpen(boolean bVisible, boolean bDiscardInputOnClose) {

	}

	public void openSettings() {
		Intent openSettingsIntent = new Intent(Review1.this, Settings.class);
		Review1.this.startActivity(openSettingsIntent);
	}

	/**
	 * "inactive" goes to InactiveTasks, and every other tag goes to Review1List with a Filter
	 * extra. For example, "completed" gives "Completed", and any tag other than "open" or
	 * "completed", such as "foo", gives "Deleted".
	 */
	public void openTaskList(String tagOpenExtra) {
		final boolean bIsInactiveList = tagOpenExtra.equals("inactive");

		if (bIsInactiveList) {
			Intent intent = new Intent(this, InactiveTasks.class);
			startActivity(intent);
		} else {
			Intent openListIntent = new Intent(Review1.this, Review1List.class);

			String input = "Open";
			if (tagOpenExtra.equals("open")) {
				input = "Open";
			} else if (tagOpenExtra.equals("completed")) {
				input = "Completed";
			} else {
				input = "Deleted";
			}

			Bundle bundle = new Bundle();
			bundle.putString("Filter", input);
			openListIntent.putExtras(bundle);
			Review1.this.startActivity(openListIntent);

		}
	}

	public void openFeedback() {
		Intent openFeedbackActivity = new Intent(Review1.this, Feedback.class);
		Review1.this.startActivity(openFeedbackActivity);
	}

	/**
	 * Only the orientation and layout are set here; views are wired in loadSettings, which
	 * onResume calls.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setRequestedOrientation(prefs.getOrientationCode());
		setContentView(R.layout.review1);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.optionsmenu1, menu);
		return true;
	}

	/**
	 * Returns true for every item, including ids that match neither branch.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.Settings) {
			// Settings selected
			openSettings();
		} else if (item.getItemId() == R.id.Feedback) {
			// Feedback selected
			openFeedback();
		}

		return true;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Setting the fade here and in onResume makes both leaving and returning to this screen
		// fade.
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

	@Override
	public void onResume() {
		super.onResume();
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

		// Every return to the screen re-queries all counts and, if enabled, rebuilds the report
		// list.
		loadSettings();

	}

	@Override
	public void loadSettings() {
		super.loadSettings();

		// dateFilter must be set before the task setup methods, which pass it to their queries.
		dateFilter = cloudSync.getDayOfWeekValue(false);

		bindViews();

		applyTheme();

		// SIMPLE mode hides the goals block and skips its three queries, so the goal counts are
		// not updated in that mode.
		if (prefs.getMode().equals("SIMPLE")) {
			findViewById(R.id.llGoals).setVisibility(View.GONE);
		} else {
			findViewById(R.id.llGoals).setVisibility(View.VISIBLE);

			setupCurrentGoalsButton();
			setupCompletedGoalsButton();

			setupInactiveGoalsButton();

		}

		setupOpenTasksButton();

		setupTasksCompletedButton();

		setupInactiveTasksButton();

		setupDeletedTasksButton();

		setupBackButton();

		applyTextSizes();

		// Reports are rebuilt only when the preference is on; when it is off, the container is not
		// touched.
		if (prefs.isUseProgressReports()) {
			loadProgressReports();
		}
	}

	/**
	 * An inner class, so its callbacks reach the activity's fields directly. Its progress type is
	 * View, so each progress update carries one finished view.
	 */
	class ReportLoader extends AsyncTask<Void, View, Boolean> {

		@Override
		protected Boolean doInBackground(Void... arg0) {
			return loadReports();
		}

		/**
		 * Exposes the protected publishProgress so that loadReports, a method of the outer
		 * activity, can push views during doInBackground.
		 */
		public void publishView(View v) {
			publishProgress(v);
		}

		@Override
		protected void onPostExecute(Boolean result) {

		}

		@Override
		protected void onProgressUpdate(View... progress) {

			// Views arrive one per call, in the order loadReports published them, and are appended
			// at the end of the container.
			if (progress[0] != null && progressContainer != null) {
				progressContainer.addView(progress[0]);
			}

		}
	}

}
