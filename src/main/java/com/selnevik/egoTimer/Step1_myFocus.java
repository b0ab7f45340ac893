/*
 * Lets the user mark which goals are in focus today by tapping rows, and decides when to move on
 * to the next step. Each tap on a goal row reads the goal's stored priority and switches it
 * between 3 and 0, then writes it back and pushes a GOALS cloud change. Goals for which
 * PlanFutureEntry.hasAnyChildWith is true are drawn green and open a time-span dialog instead of
 * switching. On create and on resume, refreshFocusState reads the step number and, when there are
 * neither new goals nor goal spans covering the current moment, skips ahead with
 * proceedToNext(false). The next bar calls proceedToNext(true), which opens Step2_gtFocus only if
 * a priority-3 goal or a current span exists.
 */
package com.selnevik.egoTimer;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.selnevik.egoTimerPlus.R;

import app.model.Goal;
import app.ui.HeaderStyler;
import app.ui.StartMyDayBar;
import app.ui.TouchFeedbackListener;
import app.ui.ViewUtils;
import app.dialog.PosNegDialog;
import app.util.AppSettings;
import app.util.DateTimeUtils;
import listener.ChoiceListener;

import com.selnevik.egoTimer.Cloud.CloudSync.SyncTable;
import com.selnevik.egoTimer.Edit.EditGoalSpan;
import com.selnevik.egoTimer.PlanFuture.PlanFutureEntry;

public class Step1_myFocus extends myGoals {

	/**
	 * Step number shown in the header, taken from the "dfNumbering" extra or defaulting to "2". It
	 * must parse as an integer for incrementedNumbering.
	 */
	String numbering;
	View enterGoalButton;
	View showGoalsButton;

	/**
	 * True when the intent carries a "fromGoalFinder" extra. proceedToNext(false) then only
	 * finishes, instead of starting MyGoalFinder again.
	 */
	boolean fromGoalFinder = false;
	
	/**
	 * Passes the current timestamp as both bounds, so the query asks for spans at this instant.
	 * The cursor is closed before the count is returned.
	 */
	private int countDueTasks() {
		String date = DateTimeUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss", false);
		Cursor c = database.getGoalSpansBetween(date,date);
		int ret = c.getCount();
		c.close();
		return ret;
	}

	private void setGreenBackground(LinearLayout ll) {
		ll.setBackgroundResource(R.drawable.bg_shape_selector_green);
	}

	private void setupStartListener() {
		StartMyDayBar.bindNextButton(this, new ChoiceListener() {
			@Override
			public void onChoice(Object item) {
				proceedToNext(true);
			}
		});
	}

	private void setInstructionTextSize() {
		TextView txtView = (TextView) this.findViewById(R.id.txtFocusInstr);
		if (txtView != null)
			txtView.setTextSize(TypedValue.COMPLEX_UNIT_SP, prefs.isTablet() ? 20 : 16);
	}
	
	/**
	 * Static so that other activities can show it with their own database. The Edit button looks
	 * up the goal's plan id, and Cancel only closes the dialog.
	 */
	public static void showTimeSpanDialog(final Activity a, final EgoTimerDatabase db, final String rowId) {
		final PosNegDialog dialog = new PosNegDialog(a, ViewUtils.getWindowWidth(a));

		dialog.setButtonTexts(a.getString(R.string.Edit), a.getString(R.string.Cancel));
		dialog.create(a.getString(R.string.TimeSpan), db.getGoalTitle(rowId), new ChoiceListener() {
			public void onChoice(Object item) {
				String goalSpanId = PlanFutureEntry.findPlanId(db, rowId);
				// An empty id opens no editor. The dialog is dismissed in both cases.
				if (goalSpanId.length()>0) {
					openEditGoalSpan(a, goalSpanId);
				}
				dialog.dismiss();
			}
		}, new ChoiceListener() {
			public void onChoice(Object item) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}
	
	/**
	 * Opens EditGoalSpan for that span id with origin "Main".
	 */
	public static void openEditGoalSpan(Activity a, String goalSpanId) {
		Intent ii = new Intent(a, EditGoalSpan.class);
		Bundle bEdit = new Bundle();
		bEdit.putString("RowId", goalSpanId);
		bEdit.putString("origin", "Main");
		ii.putExtras(bEdit);
		a.startActivity(ii);
	}
	
	/**
	 * Returns the goal's stored priority as an int. An unknown goal gives 0, and so does a
	 * non-numeric priority, because the NumberFormatException is caught and ret stays 0. For
	 * example, "3" gives 3 and "" gives 0.
	 */
	@Override
	public int isCategoryCollapsed(String rowId) {
		Cursor goalPriority = database.getGoalById(rowId);
		int colPriority = goalPriority.getColumnIndex("priority");

		int ret = 0;
		int len = goalPriority.getCount();
		if (len > 0) {
			String p = goalPriority.getString(colPriority);
			try {
				ret = Integer.parseInt(p);
			} catch (NumberFormatException nfe) {
				nfe.printStackTrace();
			}
		}
		goalPriority.close();
		return ret;
	}

	@Override
	public int getRedColor() {
		// Opaque black in ARGB form.
		return 0xff000000;
	}

	/**
	 * ind is the priority value. 3 gets the selector drawable, any other value gets no background,
	 * and a goal with a plan child is always green.
	 */
	@Override
	public void applyGoalIndent(int ind, LinearLayout ll, String rowId) {
		if (PlanFutureEntry.hasAnyChildWith(database, rowId)) {
			setGreenBackground(ll);
		} else {
			if (ind == 3) {
				ll.setBackgroundResource(getSelectorDrawable());
			} else {
				ll.setBackgroundResource(0);
			}
		}
	}

	/**
	 * Rebuilds the whole screen from the layout. The goals container must be attached to
	 * llContainer before loadGoals fills it, and the next-bar listener is bound last, after the
	 * layout exists.
	 */
	@Override
	public void refreshGoalList() {
		setContentView(R.layout.step1_myfocus);
		ViewUtils.setBulletText(this, R.string.SelectCurrentGoals);

		setupMainMenu();
		bindButtons();
		setInstructionTextSize();
		// Each rebuild stamps the start time of this step in the config table.
		saveLastStarted();

		HeaderStyler.setNumberingText(this, numbering);

		goalsContainer = new LinearLayout(this);
		goalsContainer.setOrientation(LinearLayout.VERTICAL);
		goalsContainer.setPadding(10, 0, 10, 10);

		goalsContainer.setBackgroundResource(R.color.RoyalBlueLight);
		scrollView = (ScrollView) findViewById(R.id.scrollView);
		LinearLayout llContainer = (LinearLayout) findViewById(R.id.llContainer);
		llContainer.setBackgroundResource(0);

		llContainer.addView(goalsContainer);
		goalsContainer.removeAllViews();

		selectedTab = "newGoal";
		loadGoals(true);
		setupStartListener();
	}

	/**
	 * Default "2" when no step number was passed.
	 */
	public void loadDfNumbering() {
		if (getIntent().hasExtra("dfNumbering")) {
			Bundle b = getIntent().getExtras();
			numbering = b.getString("dfNumbering");
		} else {
			numbering = "2";
		}

	}

	/**
	 * Switches 3 to 0 and any other value to 3, so a stored 1 or 0 becomes 3. ll is not used.
	 */
	public int nextBackgroundState(int curInd, LinearLayout ll) {
		if (curInd == 3) {
			return 0;
		} else {
			return 3;
		}
	}

	/**
	 * Counts goals returned for the "newGoal" query. refreshFocusState uses this count to decide
	 * whether to stay on this screen.
	 */
	public int countNewGoals() {
		Cursor c = database.getGoalsSorted("newGoal", "1", "");
		int ret = c.getCount();
		c.close();
		return ret;
	}

	public int getSelectorDrawable() {
		return R.drawable.bg_shape_selector_newlight;
	}

	public void proceedToNext(boolean showAll) {
		
		if (showAll) {
			
			// Continue if there are goals with priority 3
			// or goal spans running right now
			database.open();
			// A null cursor leaves this false, so only the span count below can enable moving on.
			boolean myGoalsAvailable = false;
			Cursor cgp = database.getGoalsByPriority("3");
			if (cgp !=null) {
				if (cgp.getCount() > 0) {
					myGoalsAvailable = true;
				}
			}
			if (cgp != null) cgp.close();
			
			int s = countDueTasks();
			// A span running now lets the user continue even with no priority-3 goal.
			myGoalsAvailable = s > 0 ? true : myGoalsAvailable;
			
			if (myGoalsAvailable) {
				Intent mainScreen = new Intent(this, Step2_gtFocus.class);
				Bundle b = new Bundle();
				// Inside this branch showAll is true, so the next screen gets the incremented
				// number, e.g. "2" becomes "3".
				String passedNumbering = showAll ? incrementedNumbering() : numbering;
				b.putString("dfNumbering", passedNumbering);
				b.putString("origin", "DF");
				mainScreen.putExtras(b);
				startActivity(mainScreen);
			} else {
				//if nothing was selected show info 
				showNothingSelectedDialog();
			}
			

		} else {
			// Auto-skip path: goes to MyGoalFinder with the unchanged number and finishes this
			// screen either way.
			Intent init2 = new Intent(this, MyGoalFinder.class);
			Bundle b = new Bundle();
			b.putString("dfNumbering", numbering);
			b.putString("origin", "DF");
			init2.putExtras(b);
			if (!fromGoalFinder)
				startActivity(init2);
			this.finish();
		}
	}

	/**
	 * Adds one to numbering. A non-numeric or null value throws NumberFormatException.
	 */
	public String incrementedNumbering() {
		int tmp = Integer.parseInt(numbering);
		tmp++;
		return Integer.toString(tmp);
	}

	@Override
	public void addGoalViews(LinearLayout llRow, Goal goal, String mode, boolean goalOptions) {
		addPaddedContainer(llRow, 8);
		addGoalTitleRow(llRow, goal, 0, "addLayouts");
		setRowClickListener(llRow, goal.id);
	}

	/**
	 * Both buttons use TouchFeedbackListener, which swaps between the two drawables while pressed
	 * and then runs the choice.
	 */
	public void bindButtons() {
		enterGoalButton = findViewById(R.id.btnEnterNewGoal);
		showGoalsButton = findViewById(R.id.btnShowGoals);

		enterGoalButton.setOnTouchListener(new TouchFeedbackListener(new ChoiceListener() {
			@Override
			public void onChoice(Object item) {
				startNewGoal();
			}
		}, null, true, R.drawable.bg_shape_app_alpha5, R.drawable.bg_shape_orange_5corner, TouchFeedbackListener.defaultSlop));

		showGoalsButton.setOnTouchListener(new TouchFeedbackListener(new ChoiceListener() {
			@Override
			public void onChoice(Object item) {
				openEditGoals();
			}
		}, null, true, R.drawable.bg_shape_app_alpha5, R.drawable.bg_shape_orange_5corner, TouchFeedbackListener.defaultSlop));
	}

	@Override
	public void bindCategoryHeader(View convertView, String mode) {
		//Do nothing
	}

	@Override
	public long createGoal(String title, String goalCat) {
		long f = database.insertGoal(title, "", "myGoals", goalCat, 3, 1, 0);
		this.cloudSync.pushCloudChange(Long.toString(f), SyncTable.GOALS);
		return f;
	}

	/**
	 * The priority is read from the database at click time, so the toggle always starts from the
	 * stored value and not from the view.
	 */
	public void setRowClickListener(final View v, final String rowId) {
			final Step1_myFocus that = this;
		
			v.setOnClickListener(new View.OnClickListener() {

	
			public void onClick(View v) {
				int currBackgroundState = isCategoryCollapsed(rowId);
					LinearLayout ll = (LinearLayout) v;
					that.handleRowClick(currBackgroundState, ll, rowId);
			}
			
		});
	}

	/**
	 * Planned goals keep their green background and priority and only show the span dialog. Other
	 * goals are switched, e.g. 0 to 3. The new value is drawn, stored and pushed to the cloud.
	 */
	public void handleRowClick(int currBackgroundState, LinearLayout ll, String rowId) {
		if (PlanFutureEntry.hasAnyChildWith(database, rowId)) {
			setGreenBackground(ll);
			showTimeSpanDialog(this, database, rowId);
		} else {
			int nextState = nextBackgroundState(currBackgroundState, ll);
			applyGoalIndent(nextState, ll, rowId);
			int newGoalPriority = nextState;

			database.updateGoalPriority(rowId, newGoalPriority);
			this.cloudSync.pushCloudChange(rowId, SyncTable.GOALS);
		}
	}

	/**
	 * Has only a positive button, which closes the dialog.
	 */
	public void showNothingSelectedDialog() {
		final PosNegDialog dialog = new PosNegDialog(
				this, ViewUtils.getWindowWidth(this));
		dialog.create(getString(R.string.NothingSelected),
				getString(R.string.PleaseSelectAtLeastOne),
				new ChoiceListener() {
					@Override
					public void onChoice(Object item) {
						dialog.dismiss();
					}
				}, null);
		dialog.show();
	}

	/**
	 * Passes the current step number and the inherited origin to the goal editor.
	 */
	public void openEditGoals() {
		Intent init2 = new Intent(this, myFocus_editGoals.class);
		Bundle b = new Bundle();
		b.putString("dfNumbering", numbering);
		b.putString("origin", origin);
		init2.putExtras(b);
		startActivity(init2);
	}

	public void startNewGoal() {
		enterNewGoal(null);
	}


	/**
	 * Records this step as the last one visited, then stays only if there is something to show.
	 * With zero new goals and zero current spans it skips ahead at once.
	 */
	public void refreshFocusState() {
		prefs.setLastActivityStartMyDay("myFocus");
		loadDfNumbering();
		int s = countNewGoals();
		if (s > 0 || countDueTasks() > 0)
			return;
		else 
			proceedToNext(false);
	}

	public void saveLastStarted() {
		String format = "yyyy-MM-dd HH:mm:ss";
		String currentTimeStamp = DateTimeUtils.formatCurrentDate(format, true);
		database.updateConfigValue("myFocusDateLastStarted", currentTimeStamp);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The database and prefs must exist, and fromGoalFinder be read, before refreshFocusState,
		// which queries goals and spans and may start the goal finder.
		database = new EgoTimerDatabase(this);
		database.open();
	
		prefs = new AppSettings(this, database);
		if (getIntent().hasExtra("fromGoalFinder")) {
			fromGoalFinder = true;
		}
		refreshFocusState();
		super.onCreate(savedInstanceState);
		setRequestedOrientation(prefs.getOrientationCode());
	}

	/**
	 * Runs the same check on every return, so the screen skips itself once the list is empty.
	 * overridePendingTransition(0, 0) turns off the transition animation.
	 */
	@Override
	public void onResume() {
		super.onResume();
		overridePendingTransition(0, 0);
		refreshFocusState();
	}

	@Override
	public void setupMainMenu() {
		closeSideMenu(false);
	}

	@Override
	public void applyTheme() {
	}

	@Override
	public int getBackgroundRes() {
		return 0;
	}

	/**
	 * 0xffffff minus 16777216 is 16777215 - 16777216 = -1, which is 0xffffffff, opaque white.
	 */
	@Override
	public int getTextColor() {
		return Integer.parseInt("ffffff", 16) -16777216;
	}

	/**
	 * category and owner are ignored, and only the goal id is bound to the row click.
	 */
	@Override
	public void addGoalClickHandlers(View ll, String category,
			String owner, String goalId) {
		setRowClickListener(ll, goalId);
	}
	
}
