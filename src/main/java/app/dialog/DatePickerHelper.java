/*
 * Wraps DatePickerDialog. showDate opens it on a given date, with the month zero-based as Calendar
 * uses it. showToday and show take today's date from the default Calendar and pass it to showDate.
 */
package app.dialog;

import android.app.Activity;
import android.app.DatePickerDialog;

import java.util.Calendar;

/** Opens the platform date picker on a date (month zero-based) or on today. */
public class DatePickerHelper {

    final Activity activity;

    public DatePickerHelper(Activity activity) {
        this.activity = activity;
    }

    public void showDate(DatePickerDialog.OnDateSetListener listener, int year, int month, int day) {
        new DatePickerDialog(activity, listener, year, month, day).show();
    }

    public void showToday(DatePickerDialog.OnDateSetListener listener) {
        Calendar c = Calendar.getInstance();
        showDate(listener, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
    }

    public void show(DatePickerDialog.OnDateSetListener listener) {
        showToday(listener);
    }
}
