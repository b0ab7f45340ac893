/*
 * Picker screen that lists goals and lets the user choose one as the category for one or more
 * tasks. onCreate opens the database first, so finishIfNoGoals can close the screen after two
 * seconds when no goals exist. refreshGoalList draws each goal at depth 0 with a click that opens
 * a confirmation dialog. On confirm, assignCategoryToRows reads the target rows from the intent
 * extras, updates each task, and pushes each change to cloud sync. finishWithResult then returns
 * result code 11 with the rowId. The header's back action finishes without setting a result.
 */
package com.selnevik.egoTimer;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.selnevik.egoTimer.Cloud.CloudSync.SyncTable;
import com.selnevik.egoTimerPlus.R;

import app.callback.Callback;
import app.dialog.PosNegDialog;
import app.model.Goal;
import app.ui.EditViewHelper;
import app.ui.HeaderStyler;
import app.ui.TouchFeedbackListener;
import app.ui.ViewUtils;

import java.util.ArrayList;

public class myGoals_SelectCat extends myGoals {

	String type;
	/**
	 * Filled by assignCategoryToRows from the intent extras; finishWithResult only returns a
	 * result when this field is non-empty.
	 */
	String rowId;
	/**
	 * List of task ids from the "bulk_rowidlist" extra; it is read only when no single "rowId"
	 * extra is present.
	 */
	ArrayList<String> bulkRowIds;
	String dfNumbering;

	@Override
	public void refreshGoalList() {

		setContentView(R.layout.mygoals_selectcat);
		setupMainMenu();
		checkPendingSync();

		// A fresh container is created on every refresh because setContentView above discards the
		// previous views.
		goalsContainer = new LinearLayout(this);
		goalsContainer.setOrientation(LinearLayout.VERTICAL);
		goalsContainer.setPadding(10, 10, 10, 10);

		scrollView = (ScrollView) findViewById(R.id.scrollView);

		LinearLayout mainll = (LinearLayout) findViewById(R.id.llContainer);
		mainll.addView(goalsContainer);
		goalsContainer.removeAllViews();

		selectedTab = "newGoal";
		loadGoals(true);

		View transparentContainer = findViewById(R.id.mainll1);
		ViewUtils.setHorizontalPadding(transparentContainer, prefs, this);
		transparentContainer.setBackgroundResource(Settings.getSettingsBackground());

	}

	// Without any goals, shows a hint and closes after two seconds
	public void finishIfNoGoals() {
		if (!hasGoals()) {
			final Activity self = this;

			Handler myHandl = new Handler();

			Runnable myRun = new Runnable() {
				public void run() {
					Toast.makeText(self, getString(R.string.NoGoalsYet), Toast.LENGTH_SHORT)
							.show();
				}
			};

			Runnable run1 = new Runnable() {
				public void run() {
					finish();
				}
			};

			myHandl.removeCallbacks(run1);
			myHandl.removeCallbacks(myRun);
			// The toast and the finish are both posted with a 2000 ms delay, toast first, so the
			// hint appears just as the screen closes.
			myHandl.postDelayed(myRun, 2000);
			myHandl.postDelayed(run1, 2000);
		}
	}

	public boolean hasGoals() {
		// The cursor is closed before returning, and the result is true only when its count is
		// above zero.
		Cursor cursor = database.getGoalsSorted("newGoal", "1", "");
		int cnt = cursor.getCount();
		boolean hGls = cnt > 0;
		cursor.close();
		return hGls;
	}

	/**
	 * A result with code 11 and the rowId extra is set only when alive is true and rowId is
	 * non-empty. Otherwise the activity finishes without setting one, which Android reports as
	 * RESULT_CANCELED.
	 */
	public void finishWithResult(boolean alive) {

		if (alive) {
			if (this.rowId != null && this.rowId.length() > 0) {
				Intent returnIntent = new Intent();
				returnIntent.putExtra("rowId", this.rowId);

				int resultCode = 11;

				setResult(resultCode, returnIntent);
			}
		}
		finish();
	}

	public void setupGoalButtons() {

		TextView btnEnterNewGoal = (TextView) findViewById(R.id.btnEnterNewGoal);
		TextView btnEditGoals = (TextView) findViewById(R.id.btnShowGoals);

		if (btnEnterNewGoal != null) {
			EditViewHelper.styleTextViewAlt(btnEnterNewGoal);
			int bg = EditViewHelper.getAlphaBackground();
			int border = EditViewHelper.getSelectorBackground();

			btnEnterNewGoal.setOnTouchListener(new TouchFeedbackListener(new Callback() {
				@Override
				public void onResult(Object result) {
					startNewGoal();
				}
			}, bg, border));
		}

		if (btnEditGoals != null) {
			EditViewHelper.styleTextViewAlt(btnEditGoals);
			int bg = EditViewHelper.getAlphaBackground();
			int border = EditViewHelper.getSelectorBackground();

			btnEditGoals.setOnTouchListener(new TouchFeedbackListener(new Callback() {
				@Override
				public void onResult(Object result) {
					openEditGoals();
				}
			}, bg, border));
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		showAdder = false;

		// finishIfNoGoals queries the database, so the database is created and opened here before
		// super.onCreate runs.
		database = new EgoTimerDatabase(this);
		database.open();

		finishIfNoGoals();
		super.onCreate(savedInstanceState);
		setRequestedOrientation(prefs.getOrientationCode());

	}

	@Override
	public void bindCategoryHeader(View catView, final String title) {

	}

	public void setClickToSelect(View catView, final String title, final String rowId) {
		catView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirmSelection(title, rowId);
			}
		});

	}

	/**
	 * On confirm, the category is assigned, the dialog is dismissed and the screen finishes with a
	 * result. The negative button only dismisses the dialog.
	 */
	public void confirmSelection(final String title, final String rowId) {
		final PosNegDialog dialog = new PosNegDialog(this, ViewUtils.getWindowWidth(this));
		String titleText = getString(R.string.SelectedCategory);
		dialog.create(titleText, title, new Callback() {
			@Override
			public void onResult(Object arg0) {
				assignCategoryToRows(title, rowId);
				dialog.dismiss();
				finishWithResult(true);
			}
		}, new Callback() {
			@Override
			public void onResult(Object arg0) {
				dialog.dismiss();
			}
		});
		dialog.show();

	}

	@Override
	public void onResume() {
		super.onResume();
		overridePendingTransition(0, 0);

	}

	@Override
	public void setupMainMenu() {
		closeSideMenu(false);

	}

	@Override
	public void openMainScreen() {

		Intent myIntent = new Intent(this, TimeManagerActivity1.class);
		startActivity(myIntent);

	}

	public void openEditGoals() {
		Intent intent = new Intent(this, myFocus_editGoals.class);

		Bundle b = new Bundle();
		b.putString("dfNumbering", dfNumbering);
		b.putString("origin", origin);

		intent.putExtras(b);

		startActivity(intent);
	}

	@Override
	public void addGoalViews(LinearLayout goalContainer, Goal goal, String groupTitle,
			boolean counting) {

		int paddingTop = 8;

		// Every goal gets the same top padding of 8 and depth 0, so the list is flat here.
		addPaddedContainer(goalContainer, paddingTop);

		int goalDepth = 0;
		addGoalTitleRow(goalContainer, goal, goalDepth, "addLayouts");
		setClickToSelect(goalContainer, goal.title, goal.id);
	}

	@Override
	public void addGoalClickHandlers(View newGoalContainer, String goalTitle, String groupTitle,
			String rowId) {
		setClickToSelect(newGoalContainer, goalTitle, rowId);
	}

	public void startNewGoal() {
		enterNewGoal(null);
	}

	/**
	 * The "rowId" extra takes precedence over "bulk_rowidlist". For example, type "tasks" with
	 * rowId "42" updates and pushes task 42 only. With no rowId extra but a bulk list of ["3",
	 * "7"], both tasks are updated and pushed. With neither extra, rowId becomes "" and bulkRowIds
	 * null, so the method returns without writing anything.
	 */
	public void assignCategoryToRows(String title, String categoryId) {
		Bundle b = this.getIntent().getExtras();
		if (this.getIntent().hasExtra("type")) {
			this.type = b.getString("type");
		} else {
			this.type = "";
		}
		if (this.getIntent().hasExtra("rowId")) {
			this.rowId = b.getString("rowId");
		} else {

			if (this.getIntent().hasExtra("bulk_rowidlist")) {
				this.bulkRowIds = b.getStringArrayList("bulk_rowidlist");
			} else {
				this.rowId = "";
				this.bulkRowIds = null;
			}

		}

		if (this.rowId != null && this.rowId.length() > 0 && this.type.equals("tasks")) {
			database.updateTaskCategory(this.rowId, title, categoryId);
			// Each database update is followed by a cloud push of that same row as a TASKS change.
			cloudSync.pushCloudChange(this.rowId, SyncTable.TASKS);
		} else {
			if (this.bulkRowIds == null) {
				return;
			}
			for (String _rowId : this.bulkRowIds) {
				database.updateTaskCategory(_rowId, title, categoryId);
				cloudSync.pushCloudChange(_rowId, SyncTable.TASKS);
			}
		}
	}

	/**
	 * Sets the header title to ChooseTheList. Its back action finishes with alive set to false, so
	 * no result is returned.
	 */
	public void checkPendingSync() {
		Callback callback = new Callback() {
			@Override
			public void onResult(Object result) {
				finishWithResult(false);
			}
		};

		String title = getString(R.string.ChooseTheList);
		HeaderStyler.setupTitle(this, title, callback);
	}

	@Override
	public int getTextColor() {
		return EditViewHelper.getGreyOrWhite();
	}

}
