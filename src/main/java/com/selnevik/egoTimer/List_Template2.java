/*
 * Abstract base for list screens with a text entry field. Subclasses supply loadItems and addTask,
 * and this class wires the add button, the enter key and the speech result to addTask or to the
 * input. onCreate opens the task database and then calls loadItems. Speech results come back
 * through onActivityResult with request code 1234 and are offered as suggestions that fill the
 * input. The delete handler marks a row deleted, pushes the change to the cloud, requeries the
 * cursor and puts the removed subject back into the input.
 */
package com.selnevik.egoTimer;

import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import app.util.DateTimeUtils;

import com.selnevik.egoTimer.Cloud.CloudSync.SyncTable;
import com.selnevik.egoTimer.Edit.EditTask;
import com.selnevik.egoTimerPlus.R;

import app.callback.Callback;
import app.dialog.ItemsDialog;
import app.ui.KeyboardUtil;
import app.util.AppSettings;

import java.util.ArrayList;

public abstract class List_Template2 extends ListActivity {

	public EgoTimerDatabase listHelper;
	public Cursor cursor;
	public AppController database;
	AppSettings prefs;

	long listId;
	String language;

	public EditText taskInput;
	public Button addButton;
	public Button clearButton;

	public SimpleCursorAdapter listAdapter;

	public void MyOnClickHandlerSpeak(View v) {
		startVoiceInput();
	}

	public abstract void addTask(String name);

	public void clearInput() {
		this.taskInput = (EditText) findViewById(R.id.TextEnterTask);
		taskInput.setText("");
	}

	/**
	 * Returns the view's tag as a String, or an empty string when the cast throws. A null tag
	 * gives null, since casting null does not throw.
	 */
	public String getViewTag(View v) {
		String rowId;
		try {
			rowId = (String) v.getTag();
		} catch (Exception e) {
			Log.i("error", "no Tag");
			rowId = "";
		}
		return rowId;
	}

	/**
	 * Needs cursor and listAdapter to be set by the subclass. The cursor is requeried in place, so
	 * the adapter keeps the same cursor and only needs the change notification.
	 */
	public void refreshList() {
		cursor.requery();

		listAdapter.notifyDataSetChanged();
	}

	public void setupAddButton() {
		addButton = (Button) findViewById(R.id.buttonAdd);

		addButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				Log.e("", "setButtonAdd ADD TO LIST "
						+ taskInput.getText().toString());
				addTask(taskInput.getText().toString());
			}

		});
		addButton.setBackgroundResource(R.drawable.btnadd);
		// Shows the red image while pressed and restores the normal image on any other action.
		// Returning false lets the click listener still fire.
		addButton.setOnTouchListener(new Button.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					addButton.setBackgroundResource(R.drawable.btnadd_red);
				} else {
					addButton.setBackgroundResource(R.drawable.btnadd);
				}
				return false;
			}
		});

	}

	public void setupInput() {
		// List Activity

		taskInput = (EditText) findViewById(R.id.TextEnterTask);
		KeyboardUtil.hideKeyboard(this, taskInput);
		
		DateTimeUtils.applyDefaultLengthFilter(taskInput);
		taskInput.setSingleLine(false);
		// An enter key-down adds the current text and consumes the event, so no newline is
		// inserted even though single-line mode is off. Key-up events and other keys pass through.
		taskInput.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, android.view.KeyEvent event) {
				// If the event is a key-down event on the "enter" button
				if ((event.getAction() == KeyEvent.ACTION_DOWN)
						&& (keyCode == KeyEvent.KEYCODE_ENTER)) {
					addTask(taskInput.getText().toString());
					return true;
				}
				return false;
			}
		});
	}

	public void openEditTask(String rowId) {
		Intent i = new Intent(this, EditTask.class);

		// Pass the row id to the Task
		Bundle bundle = new Bundle();
		// The row id travels in the extras under the key RowId.
		bundle.putString("RowId", rowId);

		i.putExtras(bundle);

		startActivity(i);
	}

	public void startVoiceInput() {
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
				RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Voice recognition Demo...");
		// onActivityResult checks for 1234 to recognise this speech result.
		startActivityForResult(intent, 1234);
	}

	public abstract void loadItems();

	public void showSuggestions(final String[] suggestions) {

		final ItemsDialog dialog = new ItemsDialog(this);
		dialog.create(getString(R.string.DidYouMean), suggestions, new Callback() {
			@Override
			public void onCallback(Object data) {
				// The callback data is the index of the chosen suggestion in the array, and that
				// entry replaces the input text.
				Integer i = (Integer) data;
				taskInput.setText(suggestions[i.intValue()]);
				dialog.dismiss();
			}
		}).show();
	}

	public void myClickHandlerDel(View v) {
		// The delete button must sit two LinearLayouts below the row root. The root carries the
		// row id tag, and the second child of the root's first child is the TextView holding the
		// subject. Any other layout makes these casts fail.
		LinearLayout ll1 = (LinearLayout) v.getParent();
		LinearLayout ll2 = (LinearLayout) ll1.getParent();
		LinearLayout linear_layout = (LinearLayout) ll2.getChildAt(0);
		String rowId = getViewTag(ll2);
		TextView tv = (TextView) linear_layout.getChildAt(1);
		String mySubject = (String) tv.getText();

		// delete the item from list middle layer
		listHelper.markTaskDeleted(rowId);
		database.pushCloudChange(rowId, SyncTable.TASKS);

		// refresh the list
		refreshList();

		// Clearing and then appending leaves the deleted subject in the input with the caret after
		// it, ready to edit and re-add.
		EditText s1 = (EditText) findViewById(R.id.TextEnterTask);
		s1.setText("");
		s1.append(mySubject);
	}

	public void myClickHandlerListItem1(View v) {
	}

	public void myClickHandlerNext(View v) {

		Intent startNewActivity = new Intent(this, Step4_gtTasks.class);
		startActivity(startNewActivity);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Other request codes and results that are not OK are only passed to the superclass.
		if (requestCode == 1234 && resultCode == RESULT_OK) {
			ArrayList<String> thingsYouSaid = data
					.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);

			String[] xxWordsArray = thingsYouSaid.toArray(new String[thingsYouSaid
					.size()]);

			showSuggestions(xxWordsArray);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		database = new AppController(this);
		prefs = new AppSettings(this);
		listId = prefs.getCloudUserId();

		listHelper = new EgoTimerDatabase(this);
		listHelper.open();
		language = DateTimeUtils.getCurrentDateTime();

		// loadItems runs after listHelper is opened, so subclasses can query it there.
		loadItems();

	}

}
