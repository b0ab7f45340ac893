/*
 * Shows a platform date dialog seeded with year, zero-based month and day, and reports the outcome
 * to the DateCallback: a chosen date arrives with false, the optional no-date button sends the
 * picker's current date with true, and cancelling calls onCancel. newInstance only stores the
 * settings; show builds and displays a new dialog on each call.
 */
package com.selnevik.egoTimer.UI.Dialogs.materialdatetimepicker.date;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.widget.DatePicker;

import com.selnevik.egoTimerPlus.R;

import java.util.Calendar;

import app.callback.DateCallback;

/**
 * The Material date picker: the platform's DatePickerDialog (month is zero-based). Its result goes
 * to the DateCallback; the no-date option is a third button.
 */
public class MaterialDatePicker {
	final Activity activity;
	final DateCallback callback;
	final int year, month, day;
	final boolean hasNoDateOption, startWeekWithMonday;

	private MaterialDatePicker(Activity activity, DateCallback callback, int year, int month, int day,
			boolean hasNoDateOption, boolean startWeekWithMonday) {
		this.activity = activity;
		this.callback = callback;
		this.year = year;
		this.month = month;
		this.day = day;
		this.hasNoDateOption = hasNoDateOption;
		this.startWeekWithMonday = startWeekWithMonday;
	}

	public static MaterialDatePicker newInstance(Activity activity, DateCallback callback, int year, int month, int day,
			boolean showYear, boolean hasNoDateOption, boolean startWeekWithMonday) {
		return new MaterialDatePicker(activity, callback, year, month, day, hasNoDateOption, startWeekWithMonday);
	}

	public void show(LayoutInflater inflater) {
		final DatePickerDialog dialog = new DatePickerDialog(activity, new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int y, int m, int d) {
				callback.onDateSet(y, m, d, false);
			}
		}, year, month, day);
		// The week start applies to the picker's calendar view.
		dialog.getDatePicker().setFirstDayOfWeek(startWeekWithMonday ? Calendar.MONDAY : Calendar.SUNDAY);
		if (hasNoDateOption) {
			dialog.setButton(DialogInterface.BUTTON_NEUTRAL, activity.getString(R.string.NoDateForTask),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface d, int which) {
							// The neutral button bypasses OnDateSetListener, so the date is read
							// from the picker itself.
							DatePicker p = dialog.getDatePicker();
							callback.onDateSet(p.getYear(), p.getMonth(), p.getDayOfMonth(), true);
						}
					});
		}
		// Cancelling the dialog, as with the back key, reaches the callback as onCancel.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface d) {
				callback.onCancel();
			}
		});
		dialog.show();
	}
}
