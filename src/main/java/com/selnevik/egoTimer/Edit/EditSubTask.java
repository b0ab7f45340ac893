/*
 * An Android screen that edits one subtask row. On each resume it works out which row to show from
 * the launching intent: an existing id, a task being converted into a subtask, or text for a new
 * task. It then loads that row into fields and binds the views and listeners. Edits to title,
 * priority, completion, parent and deletion are written to the database at once, followed by a
 * cloud sync push, and changes to shared rows also go to the sharing log. A parent id carries a
 * "SUB_" prefix when the parent is another subtask, and that prefix decides which picker and which
 * label lookup are used.
 */
package com.selnevik.egoTimer.Edit;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import app.callback.Callback;
import app.dialog.ItemsDialog;
import app.feature.FeatureFlag;
import app.ui.AttachmentManager;
import app.ui.EditViewHelper;
import app.ui.HeaderStyler;
import app.ui.ItemConverter;
import app.ui.TouchFeedbackListener;
import app.ui.ViewUtils;
import app.util.AppSettings;
import app.util.DateTimeUtils;
import app.util.DeviceUtils;
import app.util.NoteConstants;
import app.util.PermissionHelper;
import app.util.SharingController;
import app.util.SharingsLogHelper;

import com.selnevik.egoTimer.AppController;
import com.selnevik.egoTimer.Cal._Calendar_Picker;
import com.selnevik.egoTimer.Cloud.CloudSync;
import com.selnevik.egoTimer.EgoTimerDatabase;
import com.selnevik.egoTimer.Note_Entry;
import com.selnevik.egoTimer.Settings;
import com.selnevik.egoTimer.SideActivities.SelectSubTaskParent;
import com.selnevik.egoTimer.SideActivities.SelectTaskParent;
import com.selnevik.egoTimerPlus.R;

public class EditSubTask extends FragmentActivity {

	/**
	 * Id of the subtask being edited, kept as a string; loadTaskAndViews treats null, empty or "0"
	 * as no row and closes the screen.
	 */
	String strRowId;
	DeviceUtils deviceUtils;
	Cursor cursor;
	EgoTimerDatabase ettDB;
	AppController DATA;
	float scale;
	/**
	 * Priority code as stored: "3", "2" and "1" map to the A, B and C buttons.
	 */
	String priority;
	String title;
	String dateCompleted;
	/**
	 * Row status; the values used here are "completed", "newTask" and "deleted", and the checkbox
	 * and delete button branch on it.
	 */
	String strStatus;
	boolean isCompleted = false;
	/**
	 * Copy of the isShared column; recordChange sends sharing log entries only when this is 1 or
	 * 2.
	 */
	int sharedState = 0;
	String currentDateTime;
	TextView mTxtTask;
	ImageView mImgCheckBox;
	public static int _maxSubTaskDepth = 5;
	/**
	 * Set from the "currentChildPos" extra; being static, its value is shared by every instance of
	 * this activity.
	 */
	public static int mTargetChildPos;
	ImageView mBtnPriorityA;
	ImageView mBtnPriorityB;
	ImageView mBtnPriorityC;
	/**
	 * Id of the task being converted into a subtask, taken from "RowId" only when conversion
	 * extras are present, otherwise empty.
	 */
	String mSourceRowId;
	/**
	 * Parent column of the subtask: either a plain task id, or "SUB_" plus a subtask id when the
	 * parent is itself a subtask.
	 */
	String mParentRowId;
	String mFromTable;
	String strOrigin;
	TextView mButtonCategory;
	TextView mTxtParent;
	View mLlParent;
	ScrollView mScrollView1;
	AppSettings settings;

	/**
	 * Built once per activity instance in initListHelper, and given the first look at every
	 * activity result.
	 */
	AttachmentManager listHelper;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Attachment results are passed on before the request code is checked, so the helper sees
		// every result whatever its code.
		if (listHelper != null) {
			listHelper.handleActivityResult(requestCode, resultCode, data);
		}
		if (requestCode == 100) {
			if (data != null) {
				if (data.hasExtra("note_title") && data.hasExtra("note_rowId")) {
					String title = data.getStringExtra("note_title");
					String rowId = data.getStringExtra("note_rowId");

					// Only result code 56 carries an edited title back from the note editor; any
					// other code leaves the row untouched.
					if (resultCode == 56) {
						if (title != null && rowId != null) {
							// An empty title is not written; the reload below re-reads the row
							// from the database and rebinds all views.
							if (title.length() > 0) {
								ettDB.updateSubtaskTitle(rowId, title);
							}

							strRowId = rowId;
							this.title = title;
							loadTaskAndViews();
						}
					}
				}
			}
		} else if (requestCode == 75) {
			// A task parent is stored as the plain id that the picker returns.
			if (resultCode == RESULT_OK) {
				if (data != null) {
					String rowIdParent = data.getStringExtra("parent_rowId");
					if (rowIdParent != null && rowIdParent.length() > 0) {
						ettDB.updateSubtaskParent(strRowId, rowIdParent);
						mParentRowId = rowIdParent;
						setLabelParent();
					}
				}
			}
		} else if (requestCode == 783) {
			if (resultCode == RESULT_OK) {
				if (data != null) {
					String rowIdParent = data.getStringExtra("parent_rowId");
					if (DateTimeUtils.isNotEmpty(rowIdParent)) {
						// Adding the prefix marks the new parent as a subtask, so "42" is stored
						// as "SUB_42" and isSubTaskRowId later recognises it.
						rowIdParent = "SUB_" + rowIdParent;
						ettDB.updateSubtaskParent(strRowId, rowIdParent);
						mParentRowId = rowIdParent;
						setLabelParent();
					}
				}
			}
		}

	}

	/**
	 * Drops everything up to and including the first "SUB_": "SUB_42" becomes "42", and a plain
	 * "42" comes back unchanged.
	 */
	public static String stripSubPrefix(String s) {
		int posPrefix = s.indexOf("SUB_");
		if (posPrefix > -1) {
			// The 4 skips the four characters of "SUB_" itself.
			s = s.substring(posPrefix + 4, s.length());
		}
		return s;
	}

	private void closeActivity() {
		finish();
	}

	/**
	 * Reached only from the delete callback when the status is already "deleted", so a row goes
	 * through a soft delete before this.
	 */
	private void deletePermanently() {
		ettDB.markDeletedForever("subtasks", strRowId);
		closeActivity();
	}

	/**
	 * Finds the category label for a task parent. It reads the task's category and linked goal id,
	 * and when the goal has a non-empty category, that one wins: task "Work" with goal category
	 * "Health" gives "Health". Null becomes "".
	 */
	private String getCategories(String rowIdParent) {
		Cursor cursor = ettDB.getTaskById(rowIdParent);
		String assGoalId = "";
		String category = "";
		if (cursor != null) {
			// Each pass overwrites both values, so when the cursor holds several rows the last one
			// decides.
			while (cursor.isAfterLast() == false) {

				assGoalId = cursor.getString(cursor.getColumnIndex("assGoalId"));
				category = cursor.getString(cursor.getColumnIndex("category"));

				cursor.moveToNext();
			}
			cursor.close();
		}

		if (assGoalId.length() > 0) {
			String categoryAss = ettDB.getGoalCategory(assGoalId);
			if (categoryAss.length() > 0) {
				category = categoryAss;
			}
		}

		return category != null ? category : "";

	}

	/**
	 * Saves the title before acting. The choice is matched by its localized label, so the text
	 * must equal the string that showConvertDialog put in the menu.
	 */
	private void handleMenuItemClick(String StrTitle) {
		saveTitle();
		if (StrTitle.equals(getString((R.string.ConvertTo)))) {
			ItemConverter itemConverter = new ItemConverter(this, "subtasks",
					strRowId);
			itemConverter.showConvertDialog();
		}

	}

	/**
	 * True when "SUB_" appears anywhere in the id, which is how subtask parents are told apart
	 * from task parents.
	 */
	public static boolean isSubTaskRowId(String rowId) {
		int posPrefix = rowId.indexOf("SUB_");
		if (posPrefix > -1) {
			return true;
		}
		return false;
	}

	/**
	 * Fills the parent area from mParentRowId. A subtask parent shows its own title, and the
	 * category slot shows the title of the top-level task found through resolveSubTaskName. A task
	 * parent shows the task title and the category from getCategories. It runs again after each
	 * parent change, and re-attaches the touch listener each time.
	 */
	private void setLabelParent() {
		String rowIdParent = mParentRowId;
		String titleParent = "";
		String category = "";
		if (isSubTaskRowId(rowIdParent)) {
			rowIdParent = stripSubPrefix(mParentRowId);
			titleParent = ettDB.getSubtaskTitle(rowIdParent);
			String rowIdTaskFortop = DATA.resolveSubTaskName(rowIdParent);
			category = ettDB.getTaskTitle(rowIdTaskFortop);
		} else {
			titleParent = ettDB.getTaskTitle(rowIdParent);
			category = getCategories(mParentRowId);
		}

		mButtonCategory = (TextView) findViewById(R.id.btnCategory);
		if (mButtonCategory != null) {
			// An empty category hides the button rather than showing a blank label.
			if (DateTimeUtils.isNotEmpty(category)) {
				mButtonCategory.setText(category);
			} else {
				mButtonCategory.setVisibility(View.GONE);
			}
		}

		// The parent label is only made visible here, when there is a title to show.
		if (DateTimeUtils.isNotEmpty(titleParent)) {
			mTxtParent.setVisibility(View.VISIBLE);

			mTxtParent.setText(titleParent);
		}

		int bgDrawable = Settings.getButtonBackground();
		mLlParent.setBackgroundResource(bgDrawable);

		mLlParent.setOnTouchListener(new TouchFeedbackListener(new Callback() {
			@Override
			public void call(Object arg) {
				onParentBtnClicked();

			}

		}, bgDrawable, R.drawable.bg_shape_selector_yellow));
	}

	/**
	 * Wires the schedule button. When the feature is gated, only a message is shown; otherwise the
	 * calendar picker opens and the device vibrates for 50 ms where vibration is supported.
	 */
	private void setupScheduledButton() {

		View btnSchedule = findViewById(R.id.btnSchedule);
		btnSchedule.setOnTouchListener(new TouchFeedbackListener(new Callback() {
			@Override
			public void call(Object arg) {

				if (DATA.shouldMonetize(FeatureFlag.SCHEDULED_TASKS)) {
					DATA.showMessageIf(EditSubTask.this, true,
							R.string.Feature_ScheduledTasks);
				} else {
					onBtnScheduleClicked();
					if (DeviceUtils.isVibrateSupported(EditSubTask.this)) {
						Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
						v.vibrate(50L);
					}
				}

			}

		}, 0, R.drawable.bg_shape_selector_yellow));

	}

	private void onBtnScheduleClicked() {

		Intent intent = new Intent(EditSubTask.this, _Calendar_Picker.class);
		Bundle bundle = new Bundle();
		// The id is sent with the "SUB_" prefix, the same marker used for subtask parent ids.
		bundle.putString("rowId", "SUB_" + strRowId);
		intent.putExtras(bundle);
		startActivity(intent);
	}

	/**
	 * Chooses the picker by the kind of the current parent: a subtask parent opens the subtask
	 * picker, scoped to this subtask's top-level task (result 783); a task parent opens the task
	 * picker (result 75). A parent can therefore only be swapped for one of the same kind here.
	 */
	private void onParentBtnClicked() {
		if ((isSubTaskRowId(mParentRowId))) {
			Intent intentEdit = new Intent(EditSubTask.this,
					SelectSubTaskParent.class).putExtra(
					"TASK_TOPOFTREE_PARENT_ROWID", DATA.resolveSubTaskName(strRowId));
			startActivityForResult(intentEdit, 783);

		} else {
			Intent intentSelectParent = new Intent(EditSubTask.this,
					SelectTaskParent.class);
			startActivityForResult(intentSelectParent, 75);
		}

	}

	/**
	 * True when the item count exceeds position: with 5 items, position 3 gives true and position
	 * 5 gives false.
	 */
	public static boolean hasItemsAbove(EgoTimerDatabase db, int position) {
		return db.getItemCount() > position;
	}

	private void recordChange(SharingsLogHelper.SharingActionType updateAction) {
		// Rows that are not shared (any other state, such as 0) send nothing.
		if (sharedState == 1 || sharedState == 2) {
			SharingController.sendUpdateLog(this, settings, updateAction, strRowId, "tasks");
		}
	}

	/**
	 * Shows "Completed:" with the date only when the status is completed and a date is stored;
	 * otherwise the label is hidden. The date is parsed in the same yyyy-MM-dd HH:mm:ss format
	 * that setCompleted writes.
	 */
	private void setLabelCompleted() {
		TextView txtCompleted = (TextView) findViewById(R.id.txtCompleted);
		if (strStatus != null && strStatus.equals("completed")) {
			if (dateCompleted == null || dateCompleted.length() <= 0) {
				txtCompleted.setVisibility(View.GONE);
			} else {
				txtCompleted.setVisibility(View.VISIBLE);
				StringBuffer sbCompl = new StringBuffer();
				sbCompl.append(getString(R.string.Completed));
				sbCompl.append(":  ");
				sbCompl.append(DATA.formatDateString(dateCompleted,
						"yyyy-MM-dd HH:mm:ss", true, true));
				txtCompleted.setText(sbCompl.toString());
			}
		} else {
			txtCompleted.setVisibility(View.GONE);
		}
	}

	/**
	 * Creates a plain task with status "newTask", effort 1 and the unsorted category, stamped with
	 * currentDateTime, which loadTaskAndViews sets first. For null or empty text no task is made
	 * and "0" is returned, which loadTaskAndViews treats as no row.
	 */
	public String createTaskFromText(String taskText) {
		long rowId = 0;
		if (taskText != null) {
			if (taskText.length() > 0) {
				String WHere = getString(R.string.unsorted);
				int effort = 1;

				boolean fromButtonCreate = false;

				rowId = ettDB.createTask(taskText, "", "Dump", "newTask", effort,
						WHere, "", "", "", "", "", currentDateTime,
						fromButtonCreate);

				Toast toast = Toast.makeText(this,
						getString(R.string.TaskAdded) + " " + taskText,
						Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.BOTTOM, 0, 30);
				toast.show();
			}
		}
		String strRowId = Long.toString(rowId);
		DATA.pushCloudChange(strRowId, CloudSync.SyncTable.TASKS);
		return strRowId;
	}

	/**
	 * Soft delete: the status becomes "deleted" and the change is logged for shared rows. A later
	 * delete on the same row takes the permanent path in confirmDelete.
	 */
	public void markDeleted() {
		ettDB.updateSubtaskStatus(strRowId, "deleted");
		recordChange(SharingsLogHelper.SharingActionType.DELETE);
		saveAndClose();
	}

	public void findViews() {

		mBtnPriorityA = (ImageView) findViewById(R.id.btnA);
		mBtnPriorityB = (ImageView) findViewById(R.id.btnB);
		mBtnPriorityC = (ImageView) findViewById(R.id.btnC);

		mTxtTask = (TextView) findViewById(R.id.txtTask);
		mImgCheckBox = (ImageView) findViewById(R.id.imgTaskCheckbox);
		mTxtParent = (TextView) findViewById(R.id.txtParent);
		mButtonCategory = (TextView) findViewById(R.id.btnCategory);
		mLlParent = findViewById(R.id.llParent);
		mScrollView1 = (ScrollView) findViewById(R.id.scrollView1);

	}

	/**
	 * Pushes the change before finishing; finish then also runs saveTitle.
	 */
	public void saveAndClose() {
		DATA.pushCloudChange(strRowId, CloudSync.SyncTable.TASKS);
		closeActivity();
	}

	/**
	 * Turns an existing task into a subtask under parent_rowId. Each extra is removed once read,
	 * and the new subtask id is put back as "RowId", so the next loadTaskAndViews opens the new
	 * row instead of converting again.
	 */
	public void handleIncomingIntent() {
		if (getIntent().hasExtra("RowId")) {
			Bundle bundle = getIntent().getExtras();
			mSourceRowId = bundle.getString("RowId");
			getIntent().removeExtra("RowId");
		} else {
			mSourceRowId = "";
		}

		String parentRowId;
		if (getIntent().hasExtra("parent_rowId")) {
			Bundle bundle = getIntent().getExtras();
			parentRowId = bundle.getString("parent_rowId");
			getIntent().removeExtra("parent_rowId");
		} else {
			parentRowId = "";
		}

		if (getIntent().hasExtra("fromTable")) {
			Bundle bundle = getIntent().getExtras();
			mFromTable = bundle.getString("fromTable");
			getIntent().removeExtra("fromTable");
		} else {
			mFromTable = "";
		}

		// Conversion needs all three extras and a source table of "tasks"; in any other case
		// strRowId is left as it was.
		if (mSourceRowId.length() > 0 && mFromTable.length() > 0
				&& parentRowId.length() > 0) {
			if (mFromTable.equals("tasks")) {
				String titleFromTaskTable = "";
				// Default priority "2" (the B button) is used when the source task is not found.
				String priorityFromTaskTable = "2";

				Cursor cursor = ettDB.getTaskById(mSourceRowId);
				if (cursor != null && cursor.getCount() > 0) {

					titleFromTaskTable = cursor.getString(cursor
							.getColumnIndex("title"));
					priorityFromTaskTable = cursor.getString(cursor
							.getColumnIndex("priority"));

				}
				if (cursor != null) {
					cursor.close();
				}

				long newRowId = ettDB.insertSubtask(titleFromTaskTable,
						priorityFromTaskTable, parentRowId, "", "", "");
				strRowId = Long.toString(newRowId);

				getIntent().putExtra("RowId", strRowId);

				// Data linked to the source task is copied over to the new subtask before the
				// source is removed below.
				DATA.copyDataToTarget(mSourceRowId, mFromTable, strRowId, "subtasks", false);

				// the source task's subtasks become notes of the new subtask
				Cursor cursorSubtasks = ettDB.getSubtasks(mSourceRowId);
				// Each subtask of the old task becomes a note on the new subtask, keeping its
				// title, and the old subtasks are then deleted.
				if (cursorSubtasks.getCount() > 0) {
					while (cursorSubtasks.isAfterLast() == false) {
						String subTaskTitle = cursorSubtasks
								.getString(cursorSubtasks
										.getColumnIndex("title"));

						boolean fromButtonCreate = true;
						ettDB.insertNote(subTaskTitle, "", strRowId,
								"subtasks", "", NoteConstants.noteTypeKey,
								"", fromButtonCreate);

						cursorSubtasks.moveToNext();
					}
					ettDB.deleteSubTasks(mSourceRowId);
				}
				cursorSubtasks.close();
				// The source task is removed for good, and the notes table is pushed because notes
				// were just created.
				ettDB.markDeletedForever(mFromTable, mSourceRowId);
				getIntent().removeExtra(mFromTable);
				DATA.pushCloudTable(CloudSync.SyncTable.ASS_NOTES);
			}
		}

	}

	/**
	 * Dims all three buttons; callers then light the one that matches priority.
	 */
	private void resetPriorityIcons() {

		mBtnPriorityA.setImageResource(R.drawable.priority_a_pale);
		mBtnPriorityB.setImageResource(R.drawable.priority_b_pale);
		mBtnPriorityC.setImageResource(R.drawable.priority_c_pale);

	}

	/**
	 * Undoes a soft delete by setting the status back to "newTask", then saves and closes.
	 */
	public void restoreTask() {

		ettDB.updateSubtaskStatus(strRowId, "newTask");
		strStatus = "newTask";
		saveAndClose();

	}

	/**
	 * Copies the row into fields. When no row is found the fields keep their earlier values, so on
	 * a first load title stays null and loadTaskAndViews finishes the screen.
	 */
	public void loadTask() {
		cursor = ettDB.getSubtask(strRowId);
		if (cursor != null) {
			if (cursor.getCount() > 0) {

				priority = cursor.getString(cursor.getColumnIndex("priority"));
				title = cursor.getString(cursor.getColumnIndex("title"));
				strStatus = cursor.getString(cursor.getColumnIndex("status"));
				dateCompleted = cursor.getString(cursor
						.getColumnIndex("dateCompleted"));

				mParentRowId = cursor.getString(cursor
						.getColumnIndex("parent"));

				sharedState = cursor.getInt(cursor
						.getColumnIndex("isShared"));

				if (strStatus.equals("completed")) {
					isCompleted = true;
				}
			}
			cursor.close();
		}

	}

	/**
	 * Button A stores priority "3" and writes it at once; B and C below store "2" and "1" the same
	 * way.
	 */
	public void setupPriorityAButton() {
		mBtnPriorityA.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				resetPriorityIcons();
				mBtnPriorityA.setImageResource(R.drawable.priority_a);
				priority = "3";
				savePriority();
			}

		});
	}

	public void setupPriorityBButton() {
		mBtnPriorityB.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				resetPriorityIcons();
				mBtnPriorityB.setImageResource(R.drawable.priority_b);
				priority = "2";
				savePriority();
			}

		});
	}

	public void setupPriorityCButton() {
		mBtnPriorityC.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				resetPriorityIcons();
				mBtnPriorityC.setImageResource(R.drawable.priority_c);
				priority = "1";
				savePriority();
			}

		});
	}

	/**
	 * Runs after loadTask, since the checkbox, delete button and parent label read strStatus,
	 * title and mParentRowId.
	 */
	public void setupListeners() {
		setupTitleClickListener();
		setupPriorityAButton();
		setupPriorityBButton();
		setupPriorityCButton();

		setupCheckbox();
		setupConvertButton();
		confirmDelete();
		setupTitleClick();
		showShareDialog();
		setLabelParent();
		setupScheduledButton();

	}

	/**
	 * Shows the checkbox image for the current status. On touch down the pressed image is shown.
	 * On any other action the image for the status is restored, and on touch up the status is
	 * flipped and saved through setCompleted. Returning true keeps the whole gesture on this view.
	 */
	public void setupCheckbox() {
		final int imgCheckboxChecked = Settings.getCheckedEventRes();
		final int imgCheckboxUnChecked = Settings.getUncheckedEventRes();
		final int imgCheckboxCheckedPressed = Settings.getPressedEventRes();
		if (strStatus != null && strStatus.equals("completed")) {
			mImgCheckBox.setImageResource(imgCheckboxChecked);
		} else {
			mImgCheckBox.setImageResource(imgCheckboxUnChecked);
		}

		mImgCheckBox.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					if (strStatus.equals("completed")) {
						mImgCheckBox
								.setImageResource(imgCheckboxCheckedPressed);
					} else {
						mImgCheckBox
								.setImageResource(imgCheckboxCheckedPressed);
					}

				} else {
					if (strStatus.equals("completed")) {
						mImgCheckBox.setImageResource(imgCheckboxChecked);
					} else {
						mImgCheckBox.setImageResource(imgCheckboxUnChecked);
					}

					if (event.getAction() == MotionEvent.ACTION_UP) {

						v.playSoundEffect(SoundEffectConstants.CLICK);
						if (strStatus.equals("completed")) {
							strStatus = "newTask";
							setCompleted(false);
							mImgCheckBox
									.setImageResource(imgCheckboxUnChecked);
						} else {
							strStatus = "completed";
							setCompleted(true);
							mImgCheckBox.setImageResource(imgCheckboxChecked);
						}

					}

				}

				return true;
			}
		});
	}

	@Override
	public void finish() {
		saveTitle();
		onRowSaved(strRowId);
		super.finish();
	}

	public void setupTitleClickListener() {

		mTxtTask.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openNoteEntry(title, strRowId, title.length());
			}
		});
	}

	/**
	 * The caret position is the title length, so the editor opens at the end of the text: "Buy
	 * milk" sends "8".
	 */
	private void openNoteEntry(String title, String rowId, int strLength) {

		Intent intentNote = new Intent(EditSubTask.this,
				Note_Entry.class);
		intentNote.putExtra("note_title", title);
		intentNote.putExtra("note_rowId", rowId);
		intentNote.putExtra("note_cursor_position",
				Integer.toString(strLength));
		this.startActivityForResult(intentNote, 100);
	}

	/**
	 * Lights the button for the stored code; any value other than "1", "2" or "3" leaves all three
	 * dimmed.
	 */
	public void highlightPriority() {
		resetPriorityIcons();
		ImageView imgViewPriority = mBtnPriorityB;
		int innerBG = R.drawable.priority_b;

		if (priority.equals("3")) {
			imgViewPriority = mBtnPriorityA;
			innerBG = R.drawable.priority_a;
		} else if (priority.equals("2")) {
			imgViewPriority = mBtnPriorityB;
			innerBG = R.drawable.priority_b;
		} else if (priority.equals("1")) {
			imgViewPriority = mBtnPriorityC;
			innerBG = R.drawable.priority_c;
		} else {
			return;
		}
		imgViewPriority.setImageResource(innerBG);
	}

	@Override
	public void onBackPressed() {
		closeActivity();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		settings = new AppSettings(this);

		if (settings.isTablet()) {
			super.setTheme(android.R.style.Theme_Dialog);
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		} else {
			super.setTheme(android.R.style.Theme_Black_NoTitleBar);
		}

		DATA = new AppController(this);
		deviceUtils = new DeviceUtils(this);
		ettDB = new EgoTimerDatabase(this);
		ettDB.open();

		setContentView(R.layout.editsubtask);

		scale = getResources().getDisplayMetrics().density;

		// A restored state puts the row id and origin back into the intent, where loadTaskAndViews
		// looks for them on resume.
		if (savedInstanceState != null) {
			String strRowId = savedInstanceState.getString("strRowId");
			String mOrigin = savedInstanceState.getString("origin");
			getIntent().putExtra("RowId", strRowId);
			getIntent().putExtra("origin", mOrigin);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		overridePendingTransition(android.R.anim.fade_in,
				android.R.anim.fade_out);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		PermissionHelper.onRequestPermissionsResult(requestCode, permissions,
				grantResults);
	}

	@Override
	public void onResume() {
		super.onResume();
		overridePendingTransition(android.R.anim.fade_in,
				android.R.anim.fade_out);
		loadTaskAndViews();

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("strRowId", strRowId);
		outState.putString("origin", strOrigin);
	}

	@Override
	public void onStop() {

		// Pushes the row to the cloud on every stop, whether or not anything changed.
		DATA.pushCloudChange(strRowId, CloudSync.SyncTable.TASKS);

		super.onStop();
	}

	/**
	 * Chooses the row id in this order: conversion extras, then "RowId", then "createNewTask"
	 * text, else "0". It then reads origin and child position, loads the row and, if a title was
	 * found, binds views, listeners, the attachment list, backgrounds and styling.
	 */
	public void loadTaskAndViews() {
		currentDateTime = DateTimeUtils.formatCurrentDate(
				"yyyy-MM-dd HH:mm:ss", true);

		if (getIntent().hasExtra("fromTable")
				&& getIntent().hasExtra("parent_rowId")) {
			handleIncomingIntent();
		} else if (getIntent().hasExtra("RowId")) {
			Bundle bundle = getIntent().getExtras();
			strRowId = bundle.getString("RowId");
		} else {
			if (getIntent().hasExtra("createNewTask")) {
				Bundle bundle = getIntent().getExtras();
				String taskText = bundle.getString("createNewTask");
				strRowId = createTaskFromText(taskText);
			} else {
				strRowId = "0";
			}
		}

		// With no usable id the screen is closed.
		if (strRowId == null || strRowId.length() == 0
				|| strRowId.equals("0")) {
			closeActivity();
		}

		if (getIntent().hasExtra("origin")) {
			Bundle bundle = getIntent().getExtras();
			strOrigin = bundle.getString("origin");
		} else {
			strOrigin = "";
		}

		if (getIntent().hasExtra("currentChildPos")) {
			Bundle bundle = getIntent().getExtras();
			mTargetChildPos = bundle.getInt("currentChildPos");
		}

		loadTask();

		// A null title means loadTask found no row, so the screen finishes instead of binding
		// views.
		if (title == null) {
			finish();
		} else {
			findViews();

			refreshViews();
			setupListeners();
			initListHelper();

			View mainll1 = findViewById(R.id.mainll1);
			mainll1.setBackgroundResource(Settings.getMainBackground());
			View mainll1Border = findViewById(R.id.mainll1Border);
			mainll1Border.setBackgroundResource(Settings.getThinBorderDrawable());

			setupViews();
		}
	}

	/**
	 * Built only while listHelper is null, so it keeps the row id present at the first successful
	 * load.
	 */
	private void initListHelper() {
		if (listHelper == null) {
			listHelper = new AttachmentManager(this, DATA, strRowId, "subtasks",
					ettDB);
			listHelper.setSubtaskMode(true);
			listHelper.setShowHeader(true);
			listHelper.setScrollView(mScrollView1);
			listHelper.load();

		}
	}

	/**
	 * Wires the header so that tapping it saves and closes.
	 */
	private void setupTitleClick() {
		new HeaderStyler().applyHeaderWithShadow(this, new Callback() {
			@Override
			public void call(Object arg) {
				saveAndClose();
			}
		}, true);
	}

	private void setupConvertButton() {
		EditViewHelper.setMenuButton(this, new Callback() {
			@Override
			public void call(Object arg) {
				showConvertDialog();
			}
		});
	}

	private void showShareDialog() {
		EditViewHelper.setShareAction(
				this,
				DATA,
				strRowId,
				title,
				"",
				"subtasks");

	}

	private void confirmDelete() {

		Callback onResetSelectedAction = new Callback() {
			@Override
			public void call(Object arg) {
				restoreTask();
			}
		};

		Callback onDeletePermanentlyAction = new Callback() {
			@Override
			public void call(Object arg) {

				if (strStatus.equals("deleted")) {
					deletePermanently();
				} else {
					markDeleted();
				}
			}
		};

		String deleteLabel = getString(R.string.DeleteTask);

		EditViewHelper.setDeleteButton(
				this, null,
				onResetSelectedAction,
				strStatus,
				deleteLabel,
				onDeletePermanentlyAction);

	}

	private void hideDividers() {
		// set background color of divider
		final View divider1 = findViewById(R.id.divider1);
		EditViewHelper.styleBackground(divider1);
		final View divider2 = findViewById(R.id.divider2);
		EditViewHelper.styleBackground(divider2);
		final View divider3 = findViewById(R.id.divider3);
		EditViewHelper.styleBackground(divider3);
	}

	/**
	 * Styles the screen after the views are bound: schedule icon and text, label colors, dividers,
	 * the title for the subtasks table and the header padding.
	 */
	private void setupViews() {

		updateScheduleIcon();
		applyTextColors();
		hideDividers();

		EditViewHelper.setTitleForTable(
				this,
				"subtasks");

		EditViewHelper.applyHeaderPadding(
				this,
				ViewUtils.dpToPx(this, 5),
				settings.isSmallPhone());

	}

	private void updateScheduleIcon() {

		EditViewHelper.styleTextField(mTxtTask);
		final TextView tvSchedule = (TextView) findViewById(R.id.txtSchedule);
		EditViewHelper.styleSecondaryText(tvSchedule);

		// icon
		ImageView imgSchedule = (ImageView) findViewById(R.id.imgBtnSchedule);
		// Colorful themes use the colored schedule icon; all others use the grey one.
		int schedEdit = Settings.isColorfulTheme() ? R.drawable.btn_schedule_edit
				: R.drawable.btn_schedule_edit_grey;
		imgSchedule.setImageResource(schedEdit);
	}

	private void applyTextColors() {

		final TextView mTxtHeader = (TextView) findViewById(R.id.TextViewEditTask);
		EditViewHelper.styleTitleText(mTxtHeader);

		// header colors

		final TextView lblPriority = (TextView) findViewById(R.id.txtPriorityHeader);
		EditViewHelper.styleSecondaryText(lblPriority);

		final TextView lblCategory = (TextView) findViewById(R.id.txtCategoryHeader);
		EditViewHelper.styleSecondaryText(lblCategory);

		final TextView lblRestor = (TextView) findViewById(R.id.btnRestore);
		EditViewHelper.styleSecondaryText(lblRestor);

		final TextView lblCompleted = (TextView) findViewById(R.id.txtCompleted);
		EditViewHelper.styleSecondaryText(lblCompleted);

		// button colors

		final TextView btnCategory = (TextView) findViewById(R.id.btnCategory);
		final TextView txtParent = (TextView) findViewById(R.id.txtParent);

		// The category and parent labels use the button text color because they sit on the
		// tappable parent area.
		btnCategory.setTextColor(Settings.getButtonTextColor());
		txtParent.setTextColor(Settings.getButtonTextColor());

	}

	/**
	 * Shows a two-entry menu; the callback gets the chosen index and passes that entry's label to
	 * handleMenuItemClick.
	 */
	private void showConvertDialog() {
		final String[] foods = new String[] {//
		getString(R.string.ConvertTo),//
				getString(R.string.AddSticker),//
		};

		final ItemsDialog dialog = new ItemsDialog(this);

		dialog.create("", foods, new Callback() {
			@Override
			public void call(Object arg) {
				Integer idx = (Integer) arg;
				handleMenuItemClick(foods[idx.intValue()].toString());
				dialog.dismiss();
			}
		}).show();

	}

	public void refreshViews() {

		mTxtTask.setText(title);

		setupCheckbox();
		setLabelCompleted();

		highlightPriority();

	}

	/**
	 * Completing marks the row in the database and sets dateCompleted locally to now in the same
	 * format. It also logs COMPLETE for shared rows. Uncompleting only sets the status back to
	 * "newTask", with no sharing log. Both then refresh the label and push the subtasks table.
	 */
	public void setCompleted(boolean isCompleted) {

		if (isCompleted) {
			ettDB.setSubTaskCompleted(strRowId);

			dateCompleted = DateTimeUtils.formatCurrentDate(
					"yyyy-MM-dd HH:mm:ss", true);
			recordChange(SharingsLogHelper.SharingActionType.COMPLETE);

		} else {
			ettDB.updateSubtaskStatus(strRowId, "newTask");
		}

		setLabelCompleted();
		DATA.pushCloudChange(strRowId, CloudSync.SyncTable.SUBTASKS);

	}

	/**
	 * Writes whatever the priority field holds, so a priority button must set the field before
	 * calling this.
	 */
	public void savePriority() {

		ettDB.updateSubtaskPriority(strRowId, priority);
		DATA.pushCloudChange(strRowId, CloudSync.SyncTable.SUBTASKS);
	}

	/**
	 * Reopens the database if needed, since finish can call this at any point. The title is
	 * written, logged and pushed only when a row id exists and mTxtTask has not yet been bound; it
	 * is then read from the layout's text view.
	 */
	public void saveTitle() {

		if (ettDB == null) {
			ettDB = new EgoTimerDatabase(this);
			ettDB.open();
		}

		if (strRowId != null && mTxtTask == null) {

			mTxtTask = (TextView) findViewById(R.id.txtTask);
			ettDB.updateSubtaskTitle(strRowId, mTxtTask.getText().toString());
			recordChange(SharingsLogHelper.SharingActionType.UPDATE);
			DATA.pushCloudChange(strRowId, CloudSync.SyncTable.SUBTASKS);

		}

	}

	/**
	 * Called from finish with the current row id; the body does nothing here.
	 */
	public void onRowSaved(String rowId) {

	}

}
