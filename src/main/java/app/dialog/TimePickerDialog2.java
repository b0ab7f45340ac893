/*
 * Asks the user for a time of day, with an optional all-day choice, using one of three pickers
 * chosen by the saved TimePickerType. show stores the initial hour, minute and all-day flags in
 * fields and then calls showDigits, showMaterial or showClassic, each of which reads those fields
 * and reports back through TimeSetListener.onTimeSet(hour, minute, allDay). If the setting matches
 * none of the three types, nothing is shown. The classic and digit variants build their own Dialog
 * with ConfirmDialog actions and write the confirmed time back into the hour and minute fields.
 * The material variant hands everything to RadialTimePickerDialog.
 */
package app.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TimePicker;

import com.selnevik.egoTimer.Settings;
import com.selnevik.egoTimer.UI.Dialogs.materialdatetimepicker.time.RadialPickerLayout;
import com.selnevik.egoTimer.UI.Dialogs.materialdatetimepicker.time.RadialTimePickerDialog;
import com.selnevik.egoTimerPlus.R;

import app.callback.Callback;
import app.callback.TimeSetListener;
import app.ui.TimeInputView;
import app.ui.ViewUtils;
import app.util.AppSettings;

public class TimePickerDialog2 {

    TimeSetListener listener;
    AppSettings prefs;
    LayoutInflater inflater;
    boolean is24Hour = false;
    Activity activity;

    int screenWidth;
    float density;

    /**
     * Initial values of 9:00 with no all-day flag, used if a show* method is called directly
     * before show has stored real ones.
     */
    int hour = 9;
    int minute = 0;
    boolean allDay = false;
    boolean showAllDay = false;


    public TimePickerDialog2(Activity ctx, AppSettings prefs, TimeSetListener listener, LayoutInflater inflater, int screenWidth, float density) {
        this.activity = ctx;
        this.listener = listener;
        this.inflater = inflater;
        this.prefs = prefs;
        // is24Hour takes prefs.isTablet() and only affects dialog width; the picker's clock mode
        // comes from prefs.isAmPm().
        is24Hour = prefs.isTablet();
        this.screenWidth = screenWidth;
        this.density = density;
    }

    public void show(int hour, int minute, boolean allDay, boolean showAllDay) {
        this.hour = hour;
        this.minute = minute;
        this.allDay = allDay;
        this.showAllDay = showAllDay;

        if (prefs.getTimePickerType() == AppSettings.TimePickerType.Digits) {
            showDigits();
        } else if (prefs.getTimePickerType() == AppSettings.TimePickerType.Material) {
            showMaterial();
        } else if (prefs.getTimePickerType() == AppSettings.TimePickerType.Classic) {
            showClassic();
        }
    }


    public void showClassic() {
        View layout = inflater.inflate(R.layout.dialog_time_picker_classic, null);

        final TimePicker timePicker = (TimePicker) layout.findViewById(R.id.timePicker);
        // The picker uses a 24-hour clock when the AM/PM setting is off; setHour and setMinute
        // require API level 23.
        timePicker.setIs24HourView(!prefs.isAmPm());
        timePicker.setHour(hour);
        timePicker.setMinute(minute);

        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        boolean lightTheme = Settings.isLightTheme();
        int bgColor = lightTheme ? R.color.DarkGrey2 : R.color.DarkGrey2;
        layout.setBackgroundResource(bgColor);

        dialog.setContentView(layout);
        // Width is 4/5 of the screen when is24Hour is false and 3/5 otherwise, e.g. 1000 px gives
        // 800 or 600.
        layout.setMinimumWidth(!is24Hour ? (screenWidth / 5 * 4) : (screenWidth / 5 * 3));

        if (allDay) {
            // INVISIBLE keeps the picker's space in the layout, so the dialog keeps its size when
            // all-day is toggled.
            timePicker.setVisibility(View.INVISIBLE);
        } else {
            timePicker.setVisibility(View.VISIBLE);
        }

        final CheckBox chkAllDay = (CheckBox) layout.findViewById(R.id.chkAllDay);

        chkAllDay.setChecked(allDay);
        chkAllDay.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    timePicker.setVisibility(View.INVISIBLE);
                } else {
                    timePicker.setVisibility(View.VISIBLE);
                }
                // Only the field changes here; the confirm action reads the checkbox directly.
                allDay = isChecked;
            }
        });

        if (showAllDay) {
            chkAllDay.setVisibility(View.VISIBLE);
        } else {
            chkAllDay.setVisibility(View.GONE);
        }

        new ConfirmDialog(activity, layout, new Callback() {
            @Override
            public void invoke(Object data) {
                // Clearing focus commits any value still being typed into the picker's text fields
                // before they are read.
                timePicker.clearFocus();

                hour = timePicker.getHour();
                minute = timePicker.getMinute();

                boolean isAllDay = chkAllDay.isChecked();

                if (listener != null)
                    listener.onTimeSet(hour, minute, chkAllDay.isChecked());

                // No cancel listener is set, so cancelling here only closes the dialog.
                dialog.cancel();
            }
        }, new Callback() {
            @Override
            public void invoke(Object data) {
                dialog.cancel();
            }
        });

        dialog.show();

        // Applied after show, with is24Hour passed as the tablet flag.
        ViewUtils.setDialogWidth(activity, dialog, is24Hour, ViewUtils.scaleByDensity(density, 600));
    }

    public void showDigits() {
        View layout = inflater.inflate(R.layout.dialog_time_picker, null);
        // TimeInputView works on the inflated layout, starting from the stored time, the AM/PM
        // setting and whether the all-day option is shown.
        final TimeInputView timeInput = new TimeInputView(activity, prefs, layout, hour, minute, prefs.isAmPm(), showAllDay);
        timeInput.setAllDaySelected(allDay);

        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.setContentView(layout);
        layout.setMinimumWidth(!is24Hour ? (screenWidth / 5 * 4) : (screenWidth / 5 * 3));

        new ConfirmDialog(activity, layout, new Callback() {
            @Override
            public void invoke(Object data) {
                hour = timeInput.getHourOfDay();
                minute = timeInput.getMinute();
                boolean isSelectedAllDay = timeInput.isAllDaySelected();

                if (listener != null)
                    listener.onTimeSet(hour, minute, isSelectedAllDay);
                dialog.cancel();
            }
        }, new Callback() {
            @Override
            public void invoke(Object data) {
                dialog.cancel();
            }
        });

        dialog.show();

        ViewUtils.setDialogWidth(activity, dialog, is24Hour, ViewUtils.scaleByDensity(density, 600));
    }

    /**
     * The radial picker reports straight to the listener; unlike the other two variants, the hour
     * and minute fields are not updated here.
     */
    public void showMaterial() {

        RadialTimePickerDialog.OnRadialTimeSetListener timeSetListener = new RadialTimePickerDialog.OnRadialTimeSetListener() {
            @Override
            public void onTimeSet(RadialPickerLayout radialPickerLayout, int hourOfDay, int minute, boolean allDay) {
                if (listener != null) {
                    listener.onTimeSet(hourOfDay, minute, allDay);
                }
            }
        };

        // A 24-hour clock is used when the AM/PM setting is off, and the radial dialog shows
        // itself using the stored inflater.
        RadialTimePickerDialog dialog = RadialTimePickerDialog.newInstance(activity, timeSetListener, hour, minute, !prefs.isAmPm(), allDay, showAllDay);
        dialog.show(inflater);

    }


}
