/*
 * Converts the item shown on an edit screen into another item type. showConvertDialog lists the
 * target types offered for the current table. A choice is checked against the CONVERT_ITEMS
 * monetization flag and then confirmed in a yes/no dialog. convertItem then opens the editor for
 * the new type with the source row id and table as extras, and finishes the current activity.
 * Conversions to a subtask, and from a repeating appointment to an appointment, go instead to
 * callbacks the owner registers through the setters.
 */
package app.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import app.callback.Callback;
import app.dialog.ItemsDialog;
import app.dialog.PosNegDialog;
import app.feature.FeatureFlag;
import com.selnevik.egoTimer.AppController;
import com.selnevik.egoTimer.Edit.EditAppointment;
import com.selnevik.egoTimer.Edit.EditCategory;
import com.selnevik.egoTimer.Edit.EditGoal;
import com.selnevik.egoTimer.Edit.EditNote;
import com.selnevik.egoTimer.Edit.EditTask;
import com.selnevik.egoTimerPlus.R;

public class ItemConverter {
	Activity activity;
	String rowId, table;

	/**
	 * Optional hooks set by the owner. taskCallback runs on every conversion; the other two
	 * replace the activity launch for their cases.
	 */
	Callback taskCallback, appointmentCallback, subtaskCallback;

	public ItemConverter (Activity activity, String table, String rowId) {
		this.activity = activity;
		this.rowId = rowId;
		this.table = table;
	}
	
	/**
	 * Each known table is offered types other than its own, and unknown tables get the task list.
	 * Categories can only become goals, and repeating appointments only appointments.
	 */
	private String[] conversionOptions() {
		
		String[] noteTaskGoal = new String[]{activity.getString(R.string.Task), activity.getString(R.string.Appointment), activity.getString(R.string.Note), activity.getString(R.string.Category)};
		String[] taskNoteCal = new String[] { activity.getString(R.string.Goal), activity.getString(R.string.Appointment), activity.getString(R.string.Note), activity.getString(R.string.Subtask)};
		String[] subtaskNoteCal = new String[] { activity.getString(R.string.Goal), activity.getString(R.string.Appointment), activity.getString(R.string.Note), activity.getString(R.string.Task)};
		String[] callTaskNote = new String[] { activity.getString(R.string.Task), activity.getString(R.string.Goal), activity.getString(R.string.Note) };
		String[] noteCallTask = new String[] { activity.getString(R.string.Task), activity.getString(R.string.Appointment), activity.getString(R.string.Goal) };
		String[] catTaskGoalNote = new String[] { activity.getString(R.string.Goal) };

		String[] repeatingAppointment = new String[] { activity.getString(R.string.Appointment) };
		
		if (table.equals("tasks")) {
			return taskNoteCal;
		} else if (table.equals("subtasks")) {
			return subtaskNoteCal;
		} else if (table.equals("appointments") || table.equals(EditAppointment.APPOINTMENT_TABLE_ALIAS)) {
			return callTaskNote;
		} else if (table.equals("goals")) {
			return noteTaskGoal;
		} else if (table.equals("notes")) {
			return noteCallTask;
		} else if (table.equals("categories")) {
			return catTaskGoalNote;
		} else if (table.equals("repeating_appointments")) {
			return repeatingAppointment;
		} else {
			return taskNoteCal;
		}
	}

	/**
	 * A fresh AppController is built for each choice. When shouldMonetize returns true, a message
	 * is shown and nothing converts.
	 */
	private void onOptionChosen(String opt) {
		
		AppController m_Settings = new AppController(activity);
		
		if (m_Settings.shouldMonetize(FeatureFlag.CONVERT_ITEMS)) {
			m_Settings.showMessageIf(activity, true,-1);
			return;
		}
		
		// The chosen label is matched back to a type by comparing it with the same localized
		// strings, so the labels must stay distinct; an unmatched label does nothing.
		ItemType lastType;
		if (opt.equals(activity.getString(R.string.Task))) {
			lastType = ItemType.Task;
		} else if (opt.equals(activity.getString(R.string.Appointment))) {
			lastType = ItemType.Appointment;
		} else if (opt.equals(activity.getString(R.string.Note))) {
			lastType = ItemType.Note;
		} else if (opt.equals(activity.getString(R.string.Goal))) {
			lastType = ItemType.Goal;
		} else if (opt.equals(activity.getString(R.string.Subtask))) {
			lastType = ItemType.Subtask;
		} else if (opt.equals(activity.getString(R.string.Category))) {
			lastType = ItemType.Category;
		} else {
		
			return;
		}
		
		confirmConvert(lastType);
	}

	/**
	 * taskCallback runs first, whatever the type. Subtask conversions, and
	 * repeating-appointment-to-appointment conversions, return after their callback without
	 * starting an activity. Every other type launches its editor and finishes this activity, so
	 * back does not return to the source editor.
	 */
	public void convertItem(ItemType type) {

		if (this.taskCallback != null) {
			taskCallback.call(null);
		}
		// EditTask is the default, so any type not matched below still opens the task editor.
		Intent i = new Intent(activity, EditTask.class);
		
		if (type == ItemType.Task) {
			i = new Intent(activity, EditTask.class);
		} else if (type == ItemType.Appointment) {
			if (table.equals("repeating_appointments")) {
				if (this.appointmentCallback != null) {
					appointmentCallback.call(null);
				}
				return;
			} else {
				i = new Intent(activity, EditAppointment.class);
			}
		} else if (type == ItemType.Note) {
			i = new Intent(activity, EditNote.class);
		} else if (type == ItemType.Goal) {
			i = new Intent(activity, EditGoal.class);
		} else if (type == ItemType.Subtask) {
			if (this.subtaskCallback != null) {
				subtaskCallback.call(null);
			}
			return;
		} else if (type == ItemType.Category) {
			i = new Intent(activity, EditCategory.class);
		}
		Bundle b = new Bundle();
		
		Log.d("sdf", "convert " + rowId);
		
		// The target editor receives the source row id and table, with origin "edit".
		b.putString("RowId", rowId);
		b.putString("fromTable", table);
		b.putString("origin", "edit");
		i.putExtras(b);
		activity.startActivity(i);
		
		activity.finish();
	}
	
	public void setSubtaskCallback(Callback subtaskCallback) {
		this.subtaskCallback = subtaskCallback;
	}
	
	public void setTaskCallback(Callback taskCallback) {
		this.taskCallback = taskCallback;
	}
	
	public void setAppointmentCallback(Callback appointmentCallback) {
		this.appointmentCallback = appointmentCallback;
	}
	
	/**
	 * The label in the question falls back to Task, and convertItem runs only when the user
	 * confirms.
	 */
	public void confirmConvert(final ItemType type) {

		final PosNegDialog dialog = new PosNegDialog(activity, ViewUtils.getWindowWidth(activity));

		String convertToString = activity.getString(R.string.Task);
		if (type == ItemType.Goal) {
			convertToString = activity.getString(R.string.Goal);
		} else if (type == ItemType.Task) {
			convertToString = activity.getString(R.string.Task);
		} else if (type == ItemType.Note) {
			convertToString = activity.getString(R.string.Note);
		} else if (type == ItemType.Appointment) {
			convertToString = activity.getString(R.string.Appointment);
		} else if (type == ItemType.Subtask) {
			convertToString = activity.getString(R.string.Subtask);
		} else if (type == ItemType.Category) {
			convertToString = activity.getString(R.string.Category);
		}

		dialog.create(null, activity.getString(R.string.ConvertTo) + " " + convertToString+ "?", new Callback() {
			public void call(Object data) {

				convertItem(type);
				
				dialog.dismiss();
			}
		}, new Callback() {
			public void call(Object data) {
				dialog.dismiss();
			}
		});

		dialog.show();
	}

	/**
	 * The dialog passes the tapped index as an Integer, which picks the label from the same
	 * options array it displayed.
	 */
	public void showConvertDialog() {
		String[] options = this.conversionOptions();
		ItemsDialog dialog = new ItemsDialog(activity);
		dialog.create(activity.getString(R.string.ConvertTo), options, new Callback() {

			public void call(Object data) {
				Integer which = (Integer) data;
				onOptionChosen(options[which].toString());
				
				dialog.dismiss();
			}
		}).show();
	}

	/**
	 * Target kinds a conversion can produce; onOptionChosen maps option labels to these values.
	 */
	enum ItemType {
		Task, Appointment, Goal, Note, Subtask, Category
	}

}
