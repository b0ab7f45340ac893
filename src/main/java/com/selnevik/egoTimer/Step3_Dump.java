/*
 * A "mind dump" step where the user types free tasks, each saved under the "unsorted" category and
 * pushed to cloud sync. The list is reloaded from the database on every resume unless skipReload
 * is set. The next button picks the following screen from settings and passes the incremented step
 * number. The Cancel menu item leaves for TimeManagerActivity1.
 */
package com.selnevik.egoTimer;

import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.selnevik.egoTimerPlus.R;

import app.ui.HeaderStyler;
import app.ui.ViewUtils;
import app.dialog.ItemsDialog;
import listener.ChoiceListener;

import com.selnevik.egoTimer.Cloud.CloudSync.SyncTable;

import java.util.ArrayList;

public class Step3_Dump extends List_Template2 {

	String numbering;
	/**
	 * When true, onResume keeps the current list. Every activity result resets it to false.
	 */
	boolean skipReload;

	private int speechRequestCode = 234;

	@Override
	public void addTask(String s) {
		// An empty string adds nothing. Otherwise the task is stored, pushed, the list is
		// refreshed and the input is cleared.
		if (!s.equals("")) {
			long addID = listHelper.createTask(s, "", "MindDump", "newTask", 1, getString(R.string.unsorted), "", "x", "", "", "", language, false);
			this.database.pushCloudChange(Long.toString(addID), SyncTable.TASKS);
			refreshList();
			clearInput();
		}
	}

	@Override
	public void loadItems() {
		// Records this step as the last visited before the layout is built.
		prefs.setLastActivityStartMyDay("Step3");
		setContentView(R.layout.step3_dump);
		ViewUtils.setBulletText(this, R.string.Dump);
		
		readDfNumbering();
		HeaderStyler.setNumberingText(this, numbering);

		setupInput();
		setupAddButton();
		hideSpeakButton();

		bindNextButton();

	}

	/**
	 * Finishes this screen so that back does not return to it.
	 */
	public void goToTimeManager() {
		Intent init3i = new Intent(this, TimeManagerActivity1.class);
		startActivity(init3i);
		finish();
	}

	public void readDfNumbering() {
		if (getIntent().hasExtra("dfNumbering")) {
			Bundle b = getIntent().getExtras();
			numbering = b.getString("dfNumbering");
		} else {
			// Default "4" when no step number was passed.
			numbering = "4";
		}
	}

	public void reloadDumpList() {
		// Closes the previous cursor before querying MindDump/newTask tasks for listId.
		if (cursor != null && !cursor.isClosed()) {
			stopManagingCursor(cursor);
			cursor.close();
		}
		cursor = listHelper.findTasksByStatusAndType("MindDump", "newTask", listId);
		startManagingCursor(cursor);
		String[] from = new String[] { "title" };
		int[] to = new int[] { R.id.listField1 };

		int lvLayout = R.layout.list_item_task_blue;

		listAdapter = new TaskCursorAdapter(this, lvLayout, cursor, from, to);
		setListAdapter(listAdapter);
	}

	@Override
	public void myClickHandlerDel(View v) {
		LinearLayout ll = (LinearLayout) v.getParent();
		LinearLayout parent = (LinearLayout) ll.getParent();
		String selectedId = this.getViewTag(parent);
		listHelper.markTaskDeleted(selectedId);
		this.database.pushCloudChange(selectedId, SyncTable.TASKS);
		refreshList();
	}

	public void goToNextScreen() {
		Class<?> nextScreen = null;
		if (prefs.isIncludeAssignTime()) {
			nextScreen = assignTime.class;
		} else if (prefs.isIncludeEliminate() ) {
			nextScreen = Step4_gtTasks.class;
		} else { 
			nextScreen = ToDoList.class;
			prefs.markMyDayEnded();
		}
		Intent screen = new Intent(this, nextScreen);
		Bundle b = new Bundle();
		String passedNumbering = incrementedNumbering();
		b.putString("dfNumbering", passedNumbering);
		screen.putExtras(b);
		startActivity(screen);
	}

	public String incrementedNumbering() {
		int tmp = Integer.parseInt(numbering);
		tmp++;
		return Integer.toString(tmp);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == speechRequestCode && resultCode == RESULT_OK) {
			ArrayList<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
			String[] alternativ = (String[]) results.toArray(new String[results.size()]);
			showSpeechSuggestions(alternativ);
		}
		super.onActivityResult(requestCode, resultCode, data);
		// Reset after every result, so the following onResume reloads the list.
		skipReload = false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(prefs.getOrientationCode());
		// loadItems builds the layout here, and the list itself is filled by onResume.
		loadItems();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.optionsmenu_step3, menu);
		return true;
	}


	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.Cancel)
			this.goToTimeManager();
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
		if (!skipReload)
			reloadDumpList();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	public void bindNextButton() {
		final ImageView nextButton = (ImageView) findViewById(R.id.btnNext);
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goToNextScreen();
			}
		});

		// Returning false lets the click listener still fire. The image is swapped on press and
		// restored on release.
		nextButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent arg1) {
				if (arg1.getAction() == MotionEvent.ACTION_DOWN) {
					nextButton.setImageResource(R.drawable.btnnext_pressed);
					return false;
				} else if (arg1.getAction() == MotionEvent.ACTION_UP) {
					nextButton.setImageResource(R.drawable.btnnext);
					return false;
				}
				return false;
			}
		});
	}

	public void hideSpeakButton() {
		clearButton = (Button) this.findViewById(R.id.btnSpeak);
		clearButton.setVisibility(View.GONE);
	}
	
	/**
	 * The picker reports the chosen index, and the matching text is appended to the input.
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
