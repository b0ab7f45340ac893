/*
 * Walks through focus goals one at a time and lets the user type tasks for each. loadItems builds
 * the candidate list: first the parent goals of spans covering the current moment, then priority
 * goals not already listed. showNextTask shows the goal at taskIndex, loads its task list and
 * advances the index. The next bar repeats this until the list runs out, and then goToNextStep
 * opens Step4_gtTasks. New tasks carry the shown goal's title and id and are pushed to cloud sync.
 */
package com.selnevik.egoTimer;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.selnevik.egoTimerPlus.R;

import app.model.GoalRecord;
import app.ui.AnimationUtils2;
import app.ui.HeaderStyler;
import app.ui.StartMyDayBar;
import app.ui.ViewUtils;
import app.dialog.ItemsDialog;
import app.util.DateTimeUtils;
import listener.ChoiceListener;

import com.selnevik.egoTimer.Cloud.CloudSync.SyncTable;

import java.util.ArrayList;
import java.util.List;

public class Step2_gtFocus extends List_Template2 {

	TextView goalTitleView;
	TextView parentView;
	/**
	 * Header step number from "dfNumbering", defaulting to "3".
	 */
	String numbering;
	TaskCursorAdapter taskAdapter;
	/**
	 * Id and title of the goal now on screen, set by showNextTask. addTask, splitOffTask and
	 * reloadTaskList read them.
	 */
	String currentParentId;
	String currentTitle;
	List<GoalRecord> tasks;
	private int speechRequestCode = 33;
	List<GoalRecord> pendingTasks;

	/**
	 * Becomes true once any goal has been shown. goToNextStep then passes an incremented number.
	 */
	boolean taskListActive = false;
	/**
	 * Index of the next goal to show. It is advanced after every showNextTask call, including the
	 * one that leaves for the next step.
	 */
	int taskIndex = 0;

	private void loadTasks() {
		pendingTasks = loadCandidateTasks();
	}

	/**
	 * Linear search that relies on GoalRecord.equals, so it costs one pass over allTasks for each
	 * check.
	 */
	private boolean containsTask(List<GoalRecord> allTasks, GoalRecord task) {
		for (GoalRecord e : allTasks) {
			if (task.equals(e))
				return true;
		}
		return false;
	}

	/**
	 * One record is added for each current span whose parent goal still exists. A goal with two
	 * current spans is therefore added twice. Both cursors are closed on every pass.
	 */
	private List<GoalRecord> queryParentTasks() {
		List<GoalRecord> allTasks = new ArrayList<GoalRecord>();

		String d = DateTimeUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss", false);
		Cursor mCursor = listHelper.getGoalSpansBetween(d, d);
		while (!mCursor.isAfterLast()) {
			int colParent = mCursor.getColumnIndex("parent");
			String parent = mCursor.getString(colParent);
			Cursor cgp = listHelper.getGoalById(parent);
			// Spans whose parent goal is not found are skipped.
			if (cgp.getCount() > 0) {
				int colTitle = cgp.getColumnIndex("title");
				String title = cgp.getString(colTitle);
				int colShared = cgp.getColumnIndex("isShared");
				int shared = cgp.getInt(colShared);
				GoalRecord gr = new GoalRecord(parent, title, "", "", shared);
				allTasks.add(gr);
			}
			cgp.close();
			mCursor.moveToNext();
		}
		mCursor.close();
		return allTasks;
	}

	private void setupNextOnReady() {
		StartMyDayBar.bindNextButton(this, new ChoiceListener() {
			@Override
			public void onChoice(Object item) {
				onNextReady();
			}
		});
	}

	/**
	 * Marks the list as active, then swaps in the cursor for currentParentId and fades the input
	 * area and the list in.
	 */
	private void prepareTaskView() {
		taskListActive = true;
		reloadTaskList();
		clearInput();

		View llHolder = findViewById(R.id.llHolder);
		ListView lv = getListView();
		AnimationUtils2.fadeInVisible(llHolder, -1);
		AnimationUtils2.fadeInVisible(lv, -1);
	}

	@Override
	public void addTask(String s) {
		Log.e("", "ADD to list " + s);
		if (DateTimeUtils.isNotEmpty(s)) {
			long addID = listHelper.createTask(s, "", "Focus", "newTask", 1, currentTitle, currentParentId, "x", "", "", "", language,false);
			this.database.pushCloudChange(Long.toString(addID), SyncTable.TASKS);
			refreshList();
			clearInput();
		}
	}

	@Override
	public void refreshList() {
		// Requeries the existing cursor in place and tells the adapter to redraw.
		cursor.requery();
		taskAdapter.notifyDataSetChanged();
	}

	/**
	 * readDfNumbering must run before the header is set, and loadTasks before showNextTask, which
	 * reads pendingTasks.
	 */
	@Override
	public void loadItems() {
		setContentView(R.layout.step2_gt_focus);
		ViewUtils.setBulletText(this, R.string.CreateTasks);

		tasks = new ArrayList<GoalRecord>();
		goalTitleView = (TextView) findViewById(R.id.txtMyGoal);
		parentView = (TextView) findViewById(R.id.txtParent);

		readDfNumbering();
		HeaderStyler.setNumberingText(this, numbering);

		setupInput();
		setupAddButton();
		hideSpeakButton();

		setupNextOnReady();

		loadTasks();
		taskIndex = 0;
		showNextTask();
	}

	/**
	 * Copies the current goal's title into a new task under the "unsorted" category with an empty
	 * parent, and confirms with a toast.
	 */
	public void splitOffTask() {
		String sectionDescription = currentTitle;
		long addID = listHelper.createTask(sectionDescription, "", "step1",
				"newTask", 1, getString(R.string.unsorted), "", "x", "", "", "", language,false);
		Toast.makeText(this, getString(R.string.TaskSplitOff) + " " + sectionDescription, Toast.LENGTH_SHORT).show();
		this.database.pushCloudChange(Long.toString(addID), SyncTable.TASKS);
	}

	public void readDfNumbering() {
		if (getIntent().hasExtra("dfNumbering")) {
			Bundle b = getIntent().getExtras();
			numbering = b.getString("dfNumbering");
		} else {
			numbering = "3";
		}
	}

	@Override
	public void myClickHandlerDel(View v) {
		// The row id tag sits two levels above the pressed view. The task is marked deleted rather
		// than removed, then pushed and the list is refreshed.
		LinearLayout ll = (LinearLayout) v.getParent();
		LinearLayout parent = (LinearLayout) ll.getParent();
		String selectedId = this.getViewTag(parent);
		listHelper.markTaskDeleted(selectedId);
		this.database.pushCloudChange(selectedId, SyncTable.TASKS);
		refreshList();
	}

	@Override
	public void myClickHandlerListItem1(View v) {
		DateTimeUtils.logMessage("myClickHandlerListItem1 ");
		LinearLayout ll = (LinearLayout) v.getParent();
		// Here the tag is on the direct parent, and an empty id opens nothing.
		String selectedId = this.getViewTag(ll);
		DateTimeUtils.logMessage("ON CLICK ROWID " + selectedId);

		if (DateTimeUtils.isNotEmpty(selectedId)) {
			openEditTask(selectedId);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Only speech results for this screen's request code are handled. Every alternative is
		// shown in a picker.
		if (requestCode == speechRequestCode && resultCode == RESULT_OK) {
			ArrayList<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
			String[] alternativ = (String[]) results.toArray(new String[results.size()]);
			showSpeechSuggestions(alternativ);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// prefs is read only after super.onCreate, which must have set it up.
		setRequestedOrientation(prefs.getOrientationCode());
		prefs.setLastActivityStartMyDay("Step1");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.optionsmenu_step1, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.MakeTask)
			splitOffTask();
		return true;
	}

	@Override
	public void onPause() {
		super.onPause();
		overridePendingTransition(0, 0);
	}

	@Override
	public void onResume() {
		super.onResume();
		overridePendingTransition(0, 0);
	}

	/**
	 * Span parents come first and priority goals are appended after them without repeats. For
	 * example, spans giving [A] and priorities [A, B] yield [A, B].
	 */
	public List<GoalRecord> loadCandidateTasks() {
		List<GoalRecord> allTasks = queryParentTasks();

		List<GoalRecord> priorityTasks = listHelper.getPriorityGoals();
		for (GoalRecord gr : priorityTasks) {
			if (!containsTask(allTasks, gr)) {
				allTasks.add(gr);
			}
		}
		return allTasks;
	}

	public void goToNextStep() {
		Intent mainScreen = new Intent(this, Step4_gtTasks.class);
		Bundle b = new Bundle();
		// If no goal was ever shown, the number passes unchanged: "3" stays "3", otherwise it
		// becomes "4".
		String passedNumbering = taskListActive ? incrementedNumbering() : numbering;
		b.putString("dfNumbering", passedNumbering);
		mainScreen.putExtras(b);
		startActivity(mainScreen);
	}

	public void showNextTask() {

		// Shows the goal at taskIndex while one remains, and goes to the next step once the index
		// reaches the list size.
		if (pendingTasks.size() > taskIndex) {
			GoalRecord gr = pendingTasks.get(taskIndex);

			View llNewTask = findViewById(R.id.llNewTask);
			llNewTask.setBackgroundResource(R.drawable.gradient_royal_blue1);
			goalTitleView.setText(gr.title);

			String parentText = database.getBreadcrumb(gr.id, false);
			// An empty breadcrumb hides the parent line entirely.
			if (parentText.length() > 0) {
				parentView.setText(parentText);
				parentView.setVisibility(View.VISIBLE);
			} else {
				parentView.setVisibility(View.GONE);
			}

			currentParentId = gr.id;
			currentTitle = gr.title;
			prepareTaskView();
		} else {
			goToNextStep();
		}
		taskIndex += 1;

	}

	public void onNextReady() {
		showNextTask();
	}

	public String incrementedNumbering() {
		int tmp = Integer.parseInt(numbering);
		tmp++;
		return Integer.toString(tmp);
	}

	public void reloadTaskList() {
		// The day-of-week value is passed as the status filter for the goal's tasks.
		int status = database.getDayOfWeekValue(false);

		// The old cursor is released from activity management and closed before being replaced,
		// so the lifecycle no longer requeries it.
		if (cursor != null && !cursor.isClosed()) {
			stopManagingCursor(cursor);
			cursor.close();
		}
		cursor = listHelper.findTasksByGoal(currentParentId, status, prefs.getCloudUserId());
		startManagingCursor(cursor);
		String[] from = new String[] { "title" };
		int[] to = new int[] { R.id.listField1 };

		int lvLayout = R.layout.list_item_task_blue;
		taskAdapter = new TaskCursorAdapter(this, lvLayout, cursor, from, to);
		setListAdapter(taskAdapter);
	}

	public void hideSpeakButton() {
		clearButton = (Button) this.findViewById(R.id.btnSpeak);
		clearButton.setVisibility(View.GONE);
	}

	/**
	 * The picker reports the chosen index as an Integer. The text is appended to the input rather
	 * than replacing it.
	 */
	public void showSpeechSuggestions(final String[] alternativ) {
		final ItemsDialog dialog = new ItemsDialog(this);
		dialog.create(getString(R.string.DidYouMean), alternativ, new ChoiceListener() {
			@Override
			public void onChoice(Object item) {
				Integer that = (Integer) item;
				taskInput.append(alternativ[that]);
				dialog.dismiss();
			}
		}).show();
	}

}
