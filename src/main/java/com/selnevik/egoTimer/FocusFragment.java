/*
 * Builds the focus screen, a vertical list of goal rows to work on now, and rebuilds it on every
 * resume. loadRows gathers rows from three sources: goals whose assigned time slot covers the
 * current clock time, goal spans running now whose goal is still new, and the database's priority
 * goals. Each row gets its own view. Tapping a row opens its task list, and its side button opens
 * an action menu. onCreateView must run first, since it sets the database, settings, inflater,
 * container and density that every other method reads. Actions that change a goal write to the
 * database, queue a cloud sync, and rebuild the whole list.
 */
package com.selnevik.egoTimer;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.selnevik.egoTimer.Cloud.CloudSync;
import com.selnevik.egoTimer.Edit.EditGoal;
import com.selnevik.egoTimer.Edit.EditGoalSpan;
import com.selnevik.egoTimerPlus.R;

import app.callback.Callback;
import app.dialog.ItemsDialog;
import app.dialog.TextInputDialog;
import app.model.GoalRecord;
import app.ui.TouchFeedbackListener;
import app.ui.ViewUtils;
import app.util.AppSettings;
import app.util.DateTimeUtils;
import app.util.DeviceUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class FocusFragment extends Fragment {

	/**
	 * Gives access to breadcrumbs, the day-of-week value and cloud sync pushes.
	 */
	AppController goalStore;
	EgoTimerDatabase db;
	LayoutInflater inflater;
	ViewGroup container;
	public int layoutWidth;
	/**
	 * Rows already shown in the current build, filled by addFocusRow and read by containsRow to
	 * skip duplicates.
	 */
	List<GoalRecord> rows;
	/**
	 * Taken from the settings' cloud user id and passed as the list id when counting open tasks.
	 */
	long listId;
	public AppSettings settings;
	/**
	 * Creation time stamped on tasks added from this screen, fixed once in onCreateView.
	 */
	public String nowTimestamp;
	/**
	 * Display density saved in onCreateView, used by toPixels.
	 */
	private float density;
	String pointLabel, pointsLabel;

	static int textColor = Color.LTGRAY;

	private void openFocusScreen() {
		Intent myIntent = new Intent(getActivity(), myFocus_Main.class);
		startActivity(myIntent);
	}

	/**
	 * Inflates one row, appends it to the container, wires its two touch targets and records it in
	 * rows so that later sources can detect it as a duplicate.
	 */
	private void addFocusRow(final GoalRecord row) {
		View fl = inflater.inflate(R.layout.focus_main_row, null);

		TextView txtTitle = (TextView) fl.findViewById(R.id.txtTitle);

		txtTitle.setText(row.title);
		txtTitle.setTextColor(Settings.getHintColor(row.isNow));
		txtTitle.setTypeface(ViewUtils.getRobotoMedium(getActivity()));

		TextView txtGoalParent = (TextView) fl.findViewById(R.id.txtGoalParent);
		txtGoalParent.setTextColor(Settings.getHintColor(row.isNow));
		txtGoalParent.setTypeface(ViewUtils.getRobotoMedium(getActivity()));
		String strGoalParent = goalStore.getBreadcrumb(row.id, false);
		if (DateTimeUtils.isNotEmpty(strGoalParent)) {
			txtGoalParent.setText(strGoalParent);
		} else {
			txtGoalParent.setVisibility(View.GONE);
		}

		// Rows whose rank is not "1" pull the title up by 3dp; rank "1" rows keep a zero top
		// margin.
		if (!row.rank.equals("1")) {
			LinearLayout.LayoutParams oParams = (LinearLayout.LayoutParams) txtTitle.getLayoutParams();
			txtTitle.setLayoutParams(oParams);
			oParams.topMargin = toPixels(3) * (-1);
			txtTitle.setLayoutParams(oParams);
		} else {
			LinearLayout.LayoutParams oParams = (LinearLayout.LayoutParams) txtTitle.getLayoutParams();
			oParams.topMargin = 0;
			txtTitle.setLayoutParams(oParams);
		}
		
		container.addView(fl);
		
		final View llMyFocusRowHolder = fl.findViewById(R.id.llRowHolder);
		final View btnFocusMain = fl.findViewById(R.id.btnFocusMain);

		ImageView imgNow = fl.findViewById(R.id.imgNow);
		ImageView imgGoalspan = fl.findViewById(R.id.imgGoalSpan);
		int focusSymbolRes = Settings.getFocusGoalspanBg();
		imgGoalspan.setImageResource(focusSymbolRes);

		// A "now" row gets the orange background and the now icon, which replaces whatever
		// background loadRows set. A goal-span row shows only the goal-span icon. Any other row
		// shows neither icon.
		if (row.isNow) {
			row.backgroundRes = R.drawable.bg_shape_app_orange;
			imgNow.setVisibility(View.VISIBLE);
			imgGoalspan.setVisibility(View.GONE);
		} else {
			if (row.fromGoalSpan) {
				imgGoalspan.setVisibility(View.VISIBLE);
				imgNow.setVisibility(View.GONE);
			} else {
				imgNow.setVisibility(View.GONE);
				imgGoalspan.setVisibility(View.GONE);
			}
		}

		// Applied after the branch above, so the now override takes effect.
		llMyFocusRowHolder.setBackgroundResource(row.backgroundRes);

		// The normal and pressed backgrounds passed here give the row its touch feedback, and the
		// callback opens the goal's task list.
		llMyFocusRowHolder.setOnTouchListener(new TouchFeedbackListener(new Callback() {
			@Override
			public void onResult(final Object oResult) {
				openTaskList(row.id, row.title);
			}
		}
				, null
				, row.backgroundRes
				, R.drawable.bg_shape_orange_5corner
				, TouchFeedbackListener.defaultSlop
		));
		btnFocusMain.setBackgroundResource(R.drawable.bg_shape_focus_row_button);
		btnFocusMain.setOnTouchListener(new TouchFeedbackListener(new Callback() {
			@Override
			public void onResult(final Object oResult) {
				showRowMenu(btnFocusMain, row);
			}
		}
				, null
				, R.drawable.bg_shape_focus_row_button
				, R.drawable.bg_shape_focus_row_button_pressed
				, TouchFeedbackListener.defaultSlop
		));
		// Recorded only after the view is added, so containsRow sees every row on screen.
		rows.add(row);
	}

	/**
	 * Counts the goal's open tasks for today's day of week, up to a limit of 500 rows, and only
	 * checks whether any exist. A null cursor counts as no tasks.
	 */
	private boolean hasOpenTasks(String strRowId) {

		int day_of_week = goalStore.getDayOfWeekValue(false);

		String intPriority = "";

		Cursor cursor = db.getTasks("", "opentasks", false, intPriority, Long.toString(500), true, strRowId,
				day_of_week, false, listId);

		if (cursor != null) {
			int nrTasks = cursor.getCount();
			cursor.close();
			if (nrTasks > 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Takes the goal out of focus by setting its priority to 0. It then queues that goal for cloud
	 * sync and rebuilds the list so the row disappears.
	 */
	private void removeFocus(String strRowId) {
		int i = 0;
		// update Priority to 0
		db.updateGoalPriority(strRowId, i);

		goalStore.pushCloudChange(strRowId, CloudSync.SyncTable.GOALS);
		refresh();
	}

	/**
	 * Tapping the hint adds three to the shown counter before opening the focus setup screen.
	 * Together with the increment in addHintIfNeeded, this makes the hint reach its limit of 8
	 * sooner.
	 */
	private TextView createHintView() {
		TextView txtHint = new TextView(getActivity());
		String strHint = getActivity().getString(R.string.Hint_Focus);
		txtHint.setText(strHint);
		txtHint.setTextColor(textColor);

		int iHintPadding = ViewUtils.dpToPx(getActivity(), 10);
		txtHint.setPadding(iHintPadding, 0, iHintPadding, iHintPadding);

		if (settings.isTablet()) {
			txtHint.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
		} else {
			txtHint.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		}

		txtHint.setTypeface(ViewUtils.getRobotoBold(getActivity()));

		txtHint.setOnTouchListener(new TouchFeedbackListener(new Callback() {
			@Override
			public void onResult(final Object oResult) {
				settings.incrementHintFocusShown();
				settings.incrementHintFocusShown();
				settings.incrementHintFocusShown();
				openFocusScreen();
			}
		}
				, null
				, 0
				, R.drawable.bg_shape_orange_5corner
				, TouchFeedbackListener.defaultSlop
		));
		return txtHint;
	}

	static String getCapsTitle(final Context oContext, final int iItem) {
		String strRet = oContext.getString(R.string.Focus_Caps);
		return strRet;
	}

	/**
	 * Returns the wrench button that opens the focus setup screen. It has no resting background
	 * and shows the orange shape only while pressed.
	 */
	private View createFocusButton() {
		/*
		 * return Button focus mode
		 */
		LinearLayout.LayoutParams oLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		LinearLayout llFormat = new LinearLayout(getActivity());
		oLayoutParams.leftMargin = toPixels(5);
		oLayoutParams.topMargin = toPixels(5);
		oLayoutParams.bottomMargin = toPixels(5);
		llFormat.setLayoutParams(oLayoutParams);

		ImageView imgWrench = new ImageView(getActivity());
		imgWrench.setImageResource(Settings.getWrenchIcon());
		imgWrench.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		llFormat.addView(imgWrench);

		llFormat.setPadding(toPixels(5), toPixels(5), toPixels(5), toPixels(5));
		llFormat.setBackgroundResource(0);

		llFormat.setOnTouchListener(new TouchFeedbackListener(new Callback() {
			@Override
			public void onResult(final Object oResult) {
				openFocusScreen();
			}
		}
				, null
				, 0
				, R.drawable.bg_shape_orange_10corner
				, TouchFeedbackListener.defaultSlop
		));

		return llFormat;
	}

	/**
	 * Collects ids of goals that have an assigned time slot covering the current local time. A
	 * goal qualifies only if isGoalPriorityThree holds and the slot type is not "mysparetime".
	 * Each id is returned once, in cursor order.
	 */
	private List<String> getFocusGoalIds() {
		List<String> listGoalIds = new ArrayList<String>();

		Cursor cur = db.getAssignedTimes("all");

		cur.moveToFirst();
		while (!cur.isAfterLast()) {
			String startTime = cur.getString(cur.getColumnIndex("starttime"));
			String endTime = cur.getString(cur.getColumnIndex("endtime"));

			String strStartTime = "";
			String strStopTime = "";
			// A five-character start is a bare time of day such as "09:30". Anything longer is
			// treated as a full UTC date and reduced to "HH:mm".
			if (startTime.length() == 5) {
				try {
					strStartTime = DateTimeUtils.formatTimeOfDayUtc(startTime);
					strStopTime = DateTimeUtils.formatTimeOfDayUtc(endTime);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				strStartTime = DateTimeUtils.convertUtcDateToPattern(startTime, "HH:mm");
				strStopTime = DateTimeUtils.convertUtcDateToPattern(endTime, "HH:mm");
			}

			String strType = cur.getString(cur.getColumnIndex("type"));

			String strGoalId = cur.getString(cur.getColumnIndex("goalID"));

			boolean isToday = db.isGoalPriorityThree(strGoalId);
			boolean isNotFreetime = !strType.equals("mysparetime");
			if (isToday && isNotFreetime) {

				int startHour = 10;
				int startMin = 0;
				int endHour = 12;
				int endMin = 0;
				try {
					// Reads the hour and minute from fixed positions in "HH:mm". If either time is
					// unparseable, the slot falls back to 10:00 to 12:00.
					startHour = Integer.parseInt(strStartTime.substring(0, 2));
					startMin = Integer.parseInt(strStartTime.substring(3, 5));
					endHour = Integer.parseInt(strStopTime.substring(0, 2));
					endMin = Integer.parseInt(strStopTime.substring(3, 5));

				} catch (NumberFormatException e) {
					// fall back to 10:00 - 12:00
					startHour = 10;
					startMin = 0;
					endHour = 12;
					endMin = 0;
				}
				int startInMins = 60 * startHour + startMin;
				int endInMins = 60 * endHour + endMin;

				Calendar c = Calendar.getInstance();
				int nowHour = c.get(Calendar.HOUR_OF_DAY);
				int nowMin = c.get(Calendar.MINUTE);

				int nowInMins = 60 * nowHour + nowMin;

				// The bounds are inclusive and in minutes since midnight. For example, 09:30 to
				// 11:00 becomes 570 to 660, so 10:15 (615) matches. A slot that crosses midnight,
				// such as 22:00 to 01:00 (1320 to 60), can never match.
				if (startInMins <= nowInMins && nowInMins <= endInMins) {
					if (!listGoalIds.contains(strGoalId)) {
						listGoalIds.add(strGoalId);
					}

				}

			}

			cur.moveToNext();
		}

		cur.close();
		return listGoalIds;
	}

	/**
	 * Duplicate test based on GoalRecord.equals, so it depends on how that class defines equality.
	 */
	private boolean containsRow(GoalRecord oTestRow) {
		for (GoalRecord row1 : rows) {
			if (oTestRow.equals(row1)) {
				return true;
			}
		}
		return false;
	}

	public static final FocusFragment newInstance(String message) {
		FocusFragment f = new FocusFragment();
		return f;
	}

	private void refresh() {
		rebuildList();
	}

	private void applyMargins(final View cParent) {

		if (settings.isTablet()) {
			LinearLayout.LayoutParams oParams = (LinearLayout.LayoutParams) cParent.getLayoutParams();
			int iMargin = 50;
			DeviceUtils oDeviceUtils = new DeviceUtils(getActivity());
			if (oDeviceUtils.isLargeScreen()) {
				iMargin = 160;
			}
			int iMarginPixels = toPixels(iMargin);
			oParams.leftMargin = iMarginPixels;
			oParams.rightMargin = iMarginPixels;
			cParent.setLayoutParams(oParams);
		}
	}

	private void addHintIfNeeded() {
		int iHintFocusShown = settings.getNrTimesShownHintFocus();
		int iHintsShownLimit = 8;
		boolean isFirstFocus = iHintFocusShown < iHintsShownLimit;

		if (isFirstFocus) {
			View txtHintAddList = createHintView();

			container.addView(txtHintAddList);

			settings.incrementHintFocusShown();
		}
	}

	public void openTaskList(final String strID, final String strTitle) {
		final Intent myIntent = new Intent(getActivity(), ToDoList.class);
		Bundle bundle = new Bundle();
		bundle.putString("FilterByList", strTitle);
		bundle.putString("strFilterGoalRowId", strID);
		myIntent.putExtras(bundle);
		startActivity(myIntent);
	}

	public void openEditGoal(final String strID) {
		Intent myIntent = new Intent(getActivity(), EditGoal.class);
		Bundle bundle = new Bundle();
		bundle.putString("RowId", strID);
		myIntent.putExtras(bundle);
		startActivity(myIntent);
	}

	public void openEditGoalSpan(final String strGoalSpanID) {
		Intent myIntent = new Intent(getActivity(), EditGoalSpan.class);
		Bundle bundle = new Bundle();
		bundle.putString("RowId", strGoalSpanID);
		bundle.putString("origin", "Main");
		myIntent.putExtras(bundle);
		startActivity(myIntent);
	}

	/**
	 * Clears the container and re-adds everything in a fixed order: the rows, then the hint if it
	 * is still due, then the wrench button at the bottom.
	 */
	public void rebuildList() {
		container.removeAllViews();

		loadRows();

		addHintIfNeeded();

		pointLabel = getString(R.string.Point);
		pointsLabel = getString(R.string.Points);

		View createFocusButton = createFocusButton();
		container.addView(createFocusButton);
	}

	/**
	 * Marks the goal completed, rebuilds the list, then queues the whole goals table for sync
	 * instead of a single row.
	 */
	public void setCompleted(final String strGoalID) {
		// status to_completed
		db.updateGoalStatus(strGoalID, "SetCompleted");
		refresh();
		goalStore.pushCloudTable(CloudSync.SyncTable.GOALS);
	}

	/**
	 * Rows are added in three passes, and the first source to add a goal wins. Time-slot goals all
	 * use background 0 and are marked now.
	 */
	public void loadRows() {
		rows = new ArrayList<GoalRecord>();

		List<String> listGoalIds = getFocusGoalIds();
		for (String strGoalId : listGoalIds) {
			String strGoalTitle = db.getTitleFromTable(strGoalId, "goals");
			String strGoalRank = db.getGoalRank(strGoalId);
			String strGoalParent = db.getGoalParent(strGoalId);
			GoalRecord oRow = new GoalRecord(strGoalId, strGoalTitle, strGoalRank, strGoalParent, 0);
			oRow.markAsNow();
			oRow.setBackgroundRes(Settings.getFocusBackground(0));
			addFocusRow(oRow);
		}

		int nrFocusGoals = 0;
		String curTime = DateTimeUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss", false);
		Cursor cur = db.getGoalSpansBetween(curTime, curTime);
		// Goal-span rows and priority rows share one counter, which cycles four backgrounds using
		// nrFocusGoals % 4. For example, a fifth row (counter 4) gets background 0 again. A goal
		// span whose goal is new advances the counter even when it is skipped as a duplicate.
		while (!cur.isAfterLast()) {
			String strGoalSpanID = cur.getString(cur.getColumnIndex("_id"));
			String strParent = cur.getString(cur.getColumnIndex("parent"));
			Cursor curGoal = db.getGoalById(strParent);

			if (curGoal.getCount() > 0) {

				String strGoalID = curGoal.getString(curGoal.getColumnIndex("_id"));
				String strGoalTitle = curGoal.getString(curGoal.getColumnIndex("title"));

				String strGoalRank = curGoal.getString(curGoal.getColumnIndex("rank"));
				String strGoalStatus = curGoal.getString(curGoal.getColumnIndex("status"));

				String strGoalParent = curGoal.getString(curGoal.getColumnIndex("parent"));
				int isGoalShared = curGoal.getInt(curGoal.getColumnIndex("isShared"));

				// Only goals whose status equals myGoals.STATUS_NEW are shown for an active span.
				// Their span id is kept so that Edit can open the span instead of the goal.
				boolean isNewGoal = strGoalStatus.equals(myGoals.STATUS_NEW);

				if (isNewGoal) {
					GoalRecord oRow = new GoalRecord(strGoalID, strGoalTitle, strGoalRank, strGoalParent, isGoalShared);
					oRow.markAsGoalSpan();
					oRow.goalSpanId = strGoalSpanID;
					oRow.setBackgroundRes(Settings.getFocusBackground(nrFocusGoals % 4));
					nrFocusGoals++;
					if (!containsRow(oRow)) {
						addFocusRow(oRow);
					}
				}
			}
			curGoal.close();
			cur.moveToNext();
		}

		cur.close();

		List<GoalRecord> priorityGoals = db.getPriorityGoals();
		for (GoalRecord row1 : priorityGoals) {
			row1.setBackgroundRes(Settings.getFocusBackground(nrFocusGoals % 4));
			if (!containsRow(row1)) {
				addFocusRow(row1);
			}
			nrFocusGoals++;
		}
	}

	/**
	 * Creates a task under the given goal, shows a confirmation toast, queues the new task for
	 * cloud sync, and returns its row id as text.
	 */
	public String addTask(final String taskTitle, final String strGoalId, final String goalTitle) {
		db.open();
		String strCategory = "";
		String strReminder = "";
		String activity = "mygoals";
		boolean isReminderOn = false;
		final long createTaskId = db.createTask(taskTitle, strCategory, activity, "newTask", 1, goalTitle, strGoalId,
				"x", strReminder, strReminder, strReminder, nowTimestamp, isReminderOn);
		final String strRowId = Long.toString(createTaskId);
		Toast.makeText(getActivity(), getString(R.string.TaskAdded) + " " + taskTitle, Toast.LENGTH_SHORT).show();

		goalStore.pushCloudChange(strRowId, CloudSync.SyncTable.TASKS);
		return strRowId;
	}

	/**
	 * Converts dp to pixels, rounding to the nearest value by adding 0.5 before truncating. For
	 * example, 5dp at density 1.5 gives 7.5 + 0.5 = 8 pixels.
	 */
	public int toPixels(final int dp) {
		int iHintPadding = (int) (dp * this.density + 0.5f);
		return iHintPadding;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View parent = inflater.inflate(R.layout.main_fragm_focus, container, false);

		// Density must be set before applyMargins below, which calls toPixels.
		this.density = getResources().getDisplayMetrics().density;

		this.inflater = inflater;

		goalStore = new AppController(getActivity());
		db = new EgoTimerDatabase(getActivity());
		db.open();
		settings = new AppSettings(getActivity());
		this.listId = settings.getCloudUserId();
		layoutWidth = ViewUtils.getWindowWidth(getActivity());

		nowTimestamp = DateTimeUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss", true);

		// Rows, the hint and the button are all added to this inner holder, not to the inflated
		// root.
		this.container = (ViewGroup) parent.findViewById(R.id.llFocusHolder);

		View svMyFocus = parent.findViewById(R.id.svMyFocus);
		applyMargins(svMyFocus);

		return parent;
	}

	@Override
	public void onResume() {
		super.onResume();


		// Rebuilding on every resume picks up changes made in screens opened from here.
		rebuildList();
	}

	/**
	 * Matches the chosen item by comparing it with the localized menu labels, so the strings must
	 * be identical to the ones showRowMenu built.
	 */
	public void onRowActionSelected(final String action, final View btnFocusMain, final GoalRecord row) {

		if (action.equals(getString(R.string.SetCompleted))) {
			setCompleted(row.id);

		} else if (action.equals(getString(R.string.Edit))) {
			if (row.isGoalSpan()) {
				openEditGoalSpan(row.goalSpanId);
			} else {
				openEditGoal(row.id);
			}

		} else if (action.equals(getString(R.string.AddTask))) {
			showAddTaskDialog(row.id, row.title);

		} else if (action.equals(getString(R.string.ShowTasks))) {

			final String strID = row.id;
			final String strTitle = row.title;
			openTaskList(strID, strTitle);

		} else if (action.equals(getString(R.string.RemoveFocus))) {

			removeFocus(row.id);

		}
	}

	public void showAddTaskDialog(final String strRowId, final String strTitle) {
		final TextInputDialog oDialog = new TextInputDialog(getActivity(), layoutWidth);
		oDialog.build(getString(R.string.AddTaskForGoal)

				, strTitle

				, new Callback() {
					@Override
					public void onResult(final Object oResult) {
						String strUserInput = (String) oResult;
						// Empty input keeps the dialog open and adds nothing.
						if (DateTimeUtils.isNotEmpty(strUserInput)) {
							addTask(strUserInput, strRowId, strTitle);
							refresh();
							oDialog.closeDialog();
						}
					}
				}

				, null

		);
		oDialog.show();
	}

	/**
	 * The menu offers Show Tasks only when the goal has open tasks, and offers Remove Focus only
	 * for rows that do not come from a goal span. The dialog returns an index into this same
	 * array.
	 */
	public void showRowMenu(final View btnFocusMain, final GoalRecord row) {
		String[] listItems;
		if (hasOpenTasks(row.id)) {
			if (row.isGoalSpan()) {
				listItems = new String[]{getString(R.string.ShowTasks), getString(R.string.AddTask),
						getString(R.string.SetCompleted), getString(R.string.Edit)};
			} else {
				listItems = new String[]{getString(R.string.ShowTasks), getString(R.string.AddTask),
						getString(R.string.RemoveFocus), getString(R.string.SetCompleted), getString(R.string.Edit)};
			}
		} else {
			if (row.isGoalSpan()) {
				listItems = new String[]{getString(R.string.AddTask), getString(R.string.SetCompleted),
						getString(R.string.Edit)};
			} else {
				listItems = new String[]{getString(R.string.AddTask), getString(R.string.RemoveFocus),
						getString(R.string.SetCompleted), getString(R.string.Edit)};
			}
		}

		final String[] strRowActions = listItems;

		final ItemsDialog oDialog = new ItemsDialog(getActivity());

		int iTitleFontSize = 20;

		if (settings.isTablet()) {
			iTitleFontSize = 22;
		}
		oDialog.setTitleTextSize(iTitleFontSize);

		oDialog.create(row.title, listItems, new Callback() {
			@Override
			public void onResult(final Object oResult) {
				int iListItem = (Integer) oResult;

				final String strAction = strRowActions[iListItem];
				onRowActionSelected(strAction, btnFocusMain, row);
				oDialog.dismiss();

			}
		}).show();
	}

}
