/*
 * Holds a pending date and two options, then shows one of three picker styles chosen by
 * settings.getDatePickerType(). Each style reports through the DateCallback given at construction.
 * showForDate and showForToday store the values and then call showPicker, while setToday only
 * stores them. The classic style uses Android's DatePicker with a no-date checkbox, the digits
 * style hands the layout to MonthView, and the material style passes everything to
 * MaterialDatePicker. Months are zero-based throughout, as Calendar.MONTH and
 * DatePicker.updateDate use them.
 */
package app.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.TextView;

import com.selnevik.egoTimer.AppController;
import com.selnevik.egoTimer.Settings;
import com.selnevik.egoTimer.UI.Dialogs.materialdatetimepicker.date.MaterialDatePicker;
import com.selnevik.egoTimerPlus.R;

import app.ui.MonthView;
import app.ui.ViewUtils;
import app.util.AppSettings;
import app.util.DateTimeUtils;
import app.util.DeviceUtils;

import app.callback.DateCallback;
import app.callback.Callback;

import java.util.Calendar;

public class DatePickerDialog2 {

    AppController controller;
    float density;
    LayoutInflater inflater;
    Activity activity;
    int screenWidth;
    AppSettings settings;
    /**
     * Used as-is if show is called before any date is set; month 0 is January.
     */
    int year = 2015;
    int month = 0;
    int day = 1;

    boolean showYear;
    boolean hasNoDateOption;

    DateCallback dateListener;

    public DatePickerDialog2(Activity activity, AppSettings settings, AppController controller, DateCallback dateListener, LayoutInflater inflater, int screenWidth, float density) {
        this.activity = activity;
        this.settings = settings;
        this.controller = controller;
        this.screenWidth = screenWidth;
        this.density = density;
        this.inflater = inflater;

        this.dateListener = dateListener;
    }

    /**
     * Changes the stored date only; nothing is shown until a show method runs.
     */
    public void setToday()  {
        Calendar c = Calendar.getInstance();
        year = c.get(Calendar.YEAR);
        month = c.get(Calendar.MONTH);
        day = c.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Stores the date and both options, then shows the style the settings select.
     */
    public void showForDate(int year, int month, int day, boolean hasNoDateOption, boolean showYear) {
        this.year = year;
        this.month = month;
        this.day = day;
        this.hasNoDateOption = hasNoDateOption;
        this.showYear = showYear;
        showPicker();
    }

    public void showForToday(boolean hasNoDateOption, boolean showYear) {
        Calendar c = Calendar.getInstance();
        year = c.get(Calendar.YEAR);
        month = c.get(Calendar.MONTH);
        day = c.get(Calendar.DAY_OF_MONTH);
        this.hasNoDateOption = hasNoDateOption;
        this.showYear = showYear;
        showPicker();
    }

    /**
     * Inflates from the activity with its own inflater rather than the field. Confirm reads the
     * picker's day, month and year plus the checkbox state, passes them to onDateSet, and cancels
     * the dialog. Cancel closes the dialog without calling dateListener.onCancel.
     */
    public void showClassic() {
        LayoutInflater inflater = LayoutInflater.from(activity);

        View diaBirthday = inflater.inflate(R.layout.dialog_birthday, null);

        diaBirthday.setBackgroundResource(Settings.getDialogGradient());

        final DatePicker datePicker = (DatePicker) diaBirthday.findViewById(R.id.datePicker);

        TextView txtTitle = (TextView) diaBirthday.findViewById(R.id.txtTitle);
        TextView txtBirthday = (TextView) diaBirthday.findViewById(R.id.txtBirthday);


        final CheckBox chkPrivate = (CheckBox) diaBirthday.findViewById(R.id.chkShowYear);
        // The checkbox with id chkShowYear is reused here as the no-date option.
        chkPrivate.setText(activity.getString(R.string.NoDateForTask));

        txtTitle.setText(activity.getString(R.string.setTheDate));

        txtBirthday.setVisibility(View.GONE);


        View llTitleHolder = diaBirthday.findViewById(R.id.llTitleHolder);
        Button btnDelete = (Button) diaBirthday.findViewById(R.id.btnDelete);

        if (Settings.isLightTheme()) {

            txtTitle.setTextColor(Settings.getTextColorGrey());
            txtBirthday.setTextColor(Settings.getTextColorGrey());
            chkPrivate.setTextColor(Settings.getTextColorGrey());

            btnDelete.setTextColor(Settings.getPrimaryColor());
            btnDelete.setBackgroundResource(Settings.getDialogHeaderRes2());
            // Resource 0 clears the title holder's background in the light theme.
            llTitleHolder.setBackgroundResource(0);

        }

        DateTimeUtils.logMessage("DATE PICKER getMinDate " + datePicker.getMinDate());
        // The stored month is zero-based, matching what updateDate expects.
        datePicker.updateDate(year, month, day);

        Dialog classicDialog = new Dialog(activity);
        classicDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Divides before multiplying, so a 1080-pixel screen gives 216 * 4 = 864, and 1079 gives
        // 215 * 4 = 860.
        diaBirthday.setMinimumWidth(DateTimeUtils.getScreenWidth(activity) / 5 * 4);

        btnDelete.setVisibility(View.GONE);

        Callback confirmCallback = new Callback() {
            public void onCallback(Object result) {
                if (datePicker != null) {

                    if (dateListener != null) {

                        // Clearing focus first applies any value still being typed into the
                        // picker's fields before it is read.
                        datePicker.clearFocus();
                        int day = datePicker.getDayOfMonth();
                        int month = datePicker.getMonth();
                        int year = datePicker.getYear();
                        boolean cbIsNoDate = false;
                        if (chkPrivate != null) {
                            cbIsNoDate = chkPrivate.isChecked();
                        }
                        dateListener.onDateSet(year, month, day, cbIsNoDate);
                    }

                }
                if (classicDialog != null) {

                    classicDialog.cancel();

                }
            }
        };

        // Checking the box makes the picker INVISIBLE rather than GONE, so the dialog keeps its
        // size while the date is hidden.
        if (hasNoDateOption) {
            chkPrivate.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (datePicker != null && chkPrivate != null) {
                        if (chkPrivate.isChecked()) {
                            datePicker.setVisibility(View.INVISIBLE);
                        } else {
                            datePicker.setVisibility(View.VISIBLE);
                        }
                    }
                }
            });
        } else {
            chkPrivate.setVisibility(View.GONE);
        }

        Callback cancelCallback = new Callback() {
            public void onCallback(Object result) {
                if (classicDialog != null) {
                    classicDialog.cancel();
                }
            }
        };

        // Connects the confirm and cancel callbacks to the content view; the instance is not
        // stored.
        new ConfirmDialog(activity, diaBirthday, confirmCallback, cancelCallback);
        classicDialog.setContentView(diaBirthday);
        classicDialog.show();
        // The width is only adjusted for tablets and only after show.
        if (settings.isTablet()) {
            ViewUtils.setDialogWidth(activity, classicDialog, true, ViewUtils.dpToPx(activity, 600));
        }
    }

    /**
     * Builds the dialog content through MonthView, which also answers the date and no-date state
     * on confirm. Cancel here does call dateListener.onCancel, unlike the classic style.
     */
    public void showDigits() {
        View diaDatePicker = inflater.inflate(R.layout.dialog_date_picker, null);

        final MonthView monthView = new MonthView(activity, controller, settings, diaDatePicker, year, month, day, hasNoDateOption, showYear);

        // A 1200-pixel width gives 960 on phones, 600 on tablets in landscape and 720 on tablets
        // in portrait.
        int widthInPercent = screenWidth / 5 * 4;
        if (settings.isTablet()) {
            if (DeviceUtils.isLandscape(activity)) {
                widthInPercent = screenWidth / 2;
            } else {
                widthInPercent = screenWidth / 5 * 3;
            }
        }
        diaDatePicker.setMinimumWidth(widthInPercent);

        View llBtnNoDate = diaDatePicker.findViewById(R.id.llBtnNoDate);
        View llExtraButtons = diaDatePicker.findViewById(R.id.llExtraButtons);

        // When the no-date option is set, the extra buttons end up hidden on every screen size,
        // because the check after this block hides them regardless of isSmallScreen.
        if (hasNoDateOption) {
            llBtnNoDate.setVisibility(View.VISIBLE);
            boolean showMonthButtons = DeviceUtils.isSmallScreen(activity);
            if (showMonthButtons) {
                llExtraButtons.setVisibility(View.GONE);
            }
        } else {
            llBtnNoDate.setVisibility(View.GONE);
            llExtraButtons.setVisibility(View.VISIBLE);
        }

        if (hasNoDateOption) {
            llExtraButtons.setVisibility(View.GONE);
        }
        Dialog dia = new Dialog(activity);
        dia.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dia.setContentView(monthView.getView());

        Callback confirmCallback = new Callback() {
            public void onCallback(Object result) {

                if (dateListener != null && monthView != null) {
                    dateListener.onDateSet(monthView.getYear(), monthView.getMonth(), monthView.getDay(), monthView.isNoDate());
                }
                // Cancels the dialog after reporting, whether or not a listener is set.
                dia.cancel();
            }
        };

        Callback cancelCallback = new Callback() {
            public void onCallback(Object result) {
                if (dateListener != null) {
                    dateListener.onCancel();
                }
                dia.cancel();
            }
        };

        new ConfirmDialog(activity, diaDatePicker, confirmCallback, cancelCallback);
        dia.show();
        ViewUtils.setDialogWidth(activity, dia, settings.isTablet(), ViewUtils.scaleByDensity(density, 600));
    }

    public void showMaterial() {
        // The week-start preference is read at each call, so a change in settings applies the next
        // time the picker opens.
        boolean startWeekWithMo = settings.isStartWeekMonday();
        DateTimeUtils.logMessage("startWeekWithMo " + startWeekWithMo);
        MaterialDatePicker.newInstance(activity, dateListener, year, month, day, showYear, hasNoDateOption, startWeekWithMo).show(inflater);
    }

    // The names the screens call these by.
    public void setDate(int year, int month, int day, boolean hasNoDateOption, boolean showYear) {
        // Despite the name, this also shows the picker, because showForDate ends by calling
        // showPicker.
        showForDate(year, month, day, hasNoDateOption, showYear);
    }

    public void show(int year, int month, int day, boolean hasNoDateOption, boolean showYear) {
        showForDate(year, month, day, hasNoDateOption, showYear);
    }

    public void resetWithOptions(boolean hasNoDateOption, boolean showYear) {
        // Resets to today and shows the picker at once.
        showForToday(hasNoDateOption, showYear);
    }

    public void resetToToday() {
        // Unlike resetWithOptions, this only moves the stored date and shows nothing.
        setToday();
    }

    public void show() {
        showPicker();
    }

    public void showDigitsDialog() {
        showDigits();
    }

    public void showMaterialDialog() {
        showMaterial();
    }

    public void showClassicDialog() {
        showClassic();
    }

    /**
     * Shows nothing if the settings return a type other than the three listed.
     */
    public void showPicker() {
        if (settings.getDatePickerType() == AppSettings.DatePickerType.Digits) {
            showDigits();
        } else if (settings.getDatePickerType() == AppSettings.DatePickerType.Material) {
            showMaterial();
        } else if (settings.getDatePickerType() == AppSettings.DatePickerType.Classic) {
            showClassic();
        }
    }

}
