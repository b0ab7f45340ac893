/*
 * Shows a platform time picker in an alert dialog, set to the stored hour, minute and 12 or 24
 * hour mode. OK hands the picker with its current hour and minute to the listener, with allDay
 * false; Cancel closes the dialog without calling it.
 */
package com.selnevik.egoTimer.UI.Dialogs.materialdatetimepicker.time;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;

/** The Material time picker: a platform time picker in a dialog, reporting hour and minute. */
public class RadialTimePickerDialog {

	public interface OnRadialTimeSetListener {
		void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute, boolean allDay);
	}

	final Activity activity;
	final OnRadialTimeSetListener listener;
	final int hour, minute;
	final boolean is24Hour;

	private RadialTimePickerDialog(Activity activity, OnRadialTimeSetListener listener, int hour, int minute, boolean is24Hour) {
		this.activity = activity;
		this.listener = listener;
		this.hour = hour;
		this.minute = minute;
		this.is24Hour = is24Hour;
	}

	public static RadialTimePickerDialog newInstance(Activity activity, OnRadialTimeSetListener listener, int hour, int minute,
			boolean is24Hour, boolean allDay, boolean showAllDay) {
		return new RadialTimePickerDialog(activity, listener, hour, minute, is24Hour);
	}

	/**
	 * A new picker and dialog are built on each call, so each showing starts from the stored
	 * values.
	 */
	public void show(LayoutInflater inflater) {
		final RadialPickerLayout picker = new RadialPickerLayout(activity);
		picker.setIs24HourView(is24Hour);
		picker.setHour(hour);
		picker.setMinute(minute);
		new AlertDialog.Builder(activity).setView(picker)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Values are read only on OK, so turning the picker without confirming
						// reports nothing.
						listener.onTimeSet(picker, picker.getHour(), picker.getMinute(), false);
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}
}
