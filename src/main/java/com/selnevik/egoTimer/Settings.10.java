package com.selnevik.egoTimer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.selnevik.egoTimerPlus.R;

import callback.Callback;
import app.dialog.DatePickerDialog2;
import app.ui.TouchFeedbackListener;
import app.util.AppSettings;
import app.util.DateTimeUtils;
import util.DeviceUtils;

/**
 * Activity that builds the settings screen. The static theme value and the static helpers below
 * are shared by every caller, so changing theme affects all later lookups in the process.
 */
@SuppressLint("InlinedApi")
public class Settings extends Activity {

	int accountId;

	boolean settingsChanged = false;

	AppController dataStore;
    AppSettings prefs2;


	ViewGroup container;

	/**
	 * Requires prefs2, dataStore, inflater and accountId to be set before it runs, since the date
	 * picker is built from them here. One boolean preference drives both checkboxes, so exactly
	 * one of them is checked.
	 */
	private void setupPostponeButtons() {

        final CheckBox chkSlider = (CheckBox) findViewById(R.id.chkPostponeDialogSlider);
		final CheckBox chkDate = (CheckBox) findViewById(R.id.chkPostponeDialogDate);

        chkSlider.setChecked(prefs2.isShowPostponeForSliderDialog());
		chkSlider.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
                // Sets the state instead of toggling it, so tapping the box that is already
                // checked leaves it checked rather than clearing both.
                prefs2.setShowPostponeForSliderDialog(true);
				chkSlider.setChecked(true);
				chkDate.setChecked(false);
			}

		});
		// The negation of the same preference keeps this box opposite to chkSlider from the start.
		chkDate.setChecked(!prefs2.isShowPostponeForSliderDialog());
		chkDate.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
                prefs2.setShowPostponeForSliderDialog(false);
				chkSlider.setChecked(false);
				chkDate.setChecked(true);
			}

		});
		
		
		int background = getThemeButtonBackground();
		int backgroundSel = getThemeSelectorBackground();
		// The light theme replaces both the resting and the pressed background chosen above.
		if (isLightTheme()){
			background = R.drawable.bg_shape_app_alpha5_grey_cornered;
			backgroundSel = R.color.selector_yellow;
		}

        View sliderv = findViewById(R.id.btnPostponeDialogSlider);
        sliderv.setBackgroundResource(background);

        sliderv.setOnTouchListener(new TouchFeedbackListener(new Callback() {
            @Override
            public void run(Object o) {
                showPostponeDialog();
                prefs2.setShowPostponeForSliderDialog(true);
                chkSlider.setChecked(true);
                chkDate.setChecked(false);
            }
        }, background, backgroundSel));


		// Built once and reused on every tap; each show() opens the same instance, which starts on
		// today.
		final DatePickerDialog2 datePicker = new DatePickerDialog2(this, prefs2, dataStore, null, inflater, accountId, getResources().getDisplayMetrics().density);
		datePicker.resetToToday();

        View datev = findViewById(R.id.btnPostponeDialogDate);
        datev.setBackgroundResource(background);
        datev.setOnTouchListener(new TouchFeedbackListener(new Callback() {
            @Override
            public void run(Object o) {
                datePicker.show(); prefs2.setShowPostponeForSliderDialog(false);
                chkSlider.setChecked(false);
                chkDate.setChecked(true);
            }
        }, background, backgroundSel));
	}

	/**
	 * Default theme value. The helpers below test only 1, 3, 4 and 6; any other value takes each
	 * helper's fallback branch.
	 */
	public static int theme = 6;

	/**
	 * One constant per widget font-size setting. It selects both the label from formatViewCount
	 * and the dialog opened by showFontSizeDialog.
	 */
	enum CalendarView {
		MonthAppointments, MonthDates, MonthHeader, WeekAppointments, WeekDates, AgendaAppointments, AgendaDates, List
	}


	private void setupWidgetSettings() {

		
		styleTextViewAlt(R.id.txtWidgetsHintChangesNotImmVis);
		styleTextView(R.id.txtMonthWidget);
		styleTextView(R.id.txtWeekWidget);
		styleTextView(R.id.txtAgendaWidget);
		styleTextView(R.id.txtListWidget);

		setCheckBoxTextColor(R.id.chkShowCheckboxesListWidget);
		setCheckBoxTextColor(R.id.chkShowCompletedTasksListWidget);

		setupShowCompletedTasksListWidgetPref();
		setupCheckboxesListWidgetPref();

		styleTextViewAlt(R.id.txtWidgetMonthFontSize);
		styleTextViewAlt(R.id.txtMonthWidgetFontSizeAppointments);
		styleTextViewAlt(R.id.txtMonthWidgetFontSizeDate);
		styleTextViewAlt(R.id.txtMonthWidgetFontSizeHeader);

		styleTextViewAlt(R.id.txtWidgetWeekFontSize);
		styleTextViewAlt(R.id.txtWeekWidgetFontSizeAppointments);
		styleTextViewAlt(R.id.txtWeekWidgetFontSizeAppointments2);

		styleTextViewAlt(R.id.txtWeekWidgetFontSizeDates);
		styleTextViewAlt(R.id.txtWidgetAgendaFontSize);
		styleTextViewAlt(R.id.txtAgendaWidgetFontSizeDate);

		styleTextViewAlt(R.id.txtAgendaWidgetFontSizeDate2);
		styleTextViewAlt(R.id.txtAgendaWidgetFontSizeAppointments);
		styleTextViewAlt(R.id.txtAgendaWidgetFontSizeAppointments2);

		styleTextViewAlt(R.id.txtListWidgetFontSize);

		styleTextViewAlt(R.id.txtWidgetMonthTransparency);
		styleTextViewAlt(R.id.txtWidgetWeekTransparency);
		styleTextViewAlt(R.id.txtWidgetAgendaTransparency);
		styleTextViewAlt(R.id.txtWidgetListTransparency);

		styleTextViewAlt(R.id.txtWidgetMonthTransparencyValue);
		styleTextViewAlt(R.id.txtWidgetWeekTransparencyValue);
		styleTextViewAlt(R.id.txtWidgetAgendaTransparencyValue);
		styleTextViewAlt(R.id.txtWidgetListTransparencyValue);

		final TextView btnMonthAppointments = (TextView) findViewById(R.id.btnMonthWidgetFontSizeAppointments);
		btnMonthAppointments.setTextColor(getPrimaryColor());
		btnMonthAppointments.setBackgroundResource(getDialogHeaderRes2());
		btnMonthAppointments.setText(formatViewCount(CalendarView.MonthAppointments));

		final TextView btnMonthDate = (TextView) findViewById(R.id.btnMonthWidgetFontSizeDate);
		btnMonthDate.setTextColor(getPrimaryColor());
		btnMonthDate.setBackgroundResource(getDialogHeaderRes2());
		btnMonthDate.setText(formatViewCount(CalendarView.MonthDates));

		final TextView btnMonthHeader = (TextView) findViewById(R.id.btnMonthWidgetFontSizeHeader);
		btnMonthHeader.setTextColor(getPrimaryColor());
		btnMonthHeader.setBackgroundResource(getDialogHeaderRes2());
		btnMonthHeader.setText(formatViewCount(CalendarView.MonthHeader));

		final TextView btnWeekAppointments = (TextView) findViewById(R.id.btnWeekWidgetFontSizeAppointments);
		btnWeekAppointments.setTextColor(getPrimaryColor());
		btnWeekAppointments.setBackgroundResource(getDialogHeaderRes2());
		btnWeekAppointments.setText(formatViewCount(CalendarView.WeekAppointments));

		final TextView btnWeekDates = (TextView) findViewById(R.id.btnWeekWidgetFontSizeDates);
		btnWeekDates.setTextColor(getPrimaryColor());
		btnWeekDates.setBackgroundResource(getDialogHeaderRes2());
		btnWeekDates.setText(formatViewCount(CalendarView.WeekDates));

		final TextView btnAgendaAppointments = (TextView) findViewById(R.id.btnAgendaWidgetFontSizeAppointments);
		btnAgendaAppointments.setTextColor(getPrimaryColor());
		btnAgendaAppointments.setBackgroundResource(getDialogHeaderRes2());
		btnAgendaAppointments.setText(formatViewCount(CalendarView.AgendaAppointments));

		final TextView btnAgendadates = (TextView) findViewById(R.id.btnAgendaWidgetFontSizeDate);
		btnAgendadates.setTextColor(getPrimaryColor());
		btnAgendadates.setBackgroundResource(getDialogHeaderRes2());
		btnAgendadates.setText(formatViewCount(CalendarView.AgendaDates));

		final TextView btnList = (TextView) findViewById(R.id.btnListWidgetFontSize);
		btnList.setTextColor(getPrimaryColor());
		btnList.setBackgroundResource(getDialogHeaderRes2());
		btnList.setText(formatViewCount(CalendarView.List));

        // Read once and shared by all the listeners below; on touch they switch between this and
        // the orange drawable.
        int backgroundRes = getDialogHeaderRes2();
        btnMonthAppointments.setOnTouchListener(new TouchFeedbackListener(new Callback() {
            @Override
            public void run(Object o) {
                showFontSizeDialog(CalendarView.MonthAppointments);
            }
        }, null, backgroundRes, R.drawable.bg_shape_orange_5corner, TouchFeedbackListener.MODE_DEFAULT));

        btnMonthDate.setOnTouchListener(new TouchFeedbackListener(new Callback() {
            @Override
            public void run(Object o) {
                showFontSizeDialog(CalendarView.MonthDates);

            }
        }, null, backgroundRes, R.drawable.bg_shape_orange_5corner, TouchFeedbackListener.MODE_DEFAULT));

        btnMonthHeader.setOnTouchListener(new TouchFeedbackListener(new Callback() {
            @Override
            public void run(Object o) {
                showFontSizeDialog(CalendarView.MonthHeader);
            }
        }, null, backgroundRes, R.drawable.bg_shape_orange_5corner, TouchFeedbackListener.MODE_DEFAULT));

        btnWeekAppointments.setOnTouchListener(new TouchFeedbackListener(new Callback() {
            @Override
            public void run(Object o) {
                showFontSizeDialog(CalendarView.WeekAppointments);
            }
        }, null, backgroundRes, R.drawable.bg_shape_orange_5corner, TouchFeedbackListener.MODE_DEFAULT));

        btnWeekDates.setOnTouchListener(new TouchFeedbackListener(new Callback() {
            @Override
            public void run(Object o) {
                showFontSizeDialog(CalendarView.WeekDates);
            }
        }, null, backgroundRes, R.drawable.bg_shape_orange_5corner, TouchFeedbackListener.MODE_DEFAULT));

        btnAgendadates.setOnTouchListener(new TouchFeedbackListener(new Callback() {
            @Override
            public void run(Object o) {
                showFontSizeDialog(CalendarView.AgendaDates);
            }
        }, null, backgroundRes, R.drawable.bg_shape_orange_5corner, TouchFeedbackListener.MODE_DEFAULT));

        btnAgendaAppointments.setOnTouchListener(new TouchFeedbackListener(new Callback() {
            @Override
            public void run(Object o) {
                showFontSizeDialog(CalendarView.AgendaAppointments);
            }
        }, null, backgroundRes, R.drawable.bg_shape_orange_5corner, TouchFeedbackListener.MODE_DEFAULT));
        btnList.setOnTouchListener(new TouchFeedbackListener(new Callback() {
            @Override
            public void run(Object o) {
                showFontSizeDialog(CalendarView.List);
            }
        }, null, backgroundRes, R.drawable.bg_shape_orange_5corner, TouchFeedbackListener.MODE_DEFAULT));

		final SeekBar seekMonth = (SeekBar) findViewById(R.id.seekBarWidgetMonthTransparency);
		final SeekBar seekWeek = (SeekBar) findViewById(R.id.seekBarWidgetWeekTransparency);
		final SeekBar seekAgenda = (SeekBar) findViewById(R.id.seekBarWidgetAgendaTransparency);
		final SeekBar seekList = (SeekBar) findViewById(R.id.seekBarWidgetListTransparency);
		
		// With stored values in steps of ten, a maximum of 10 covers stored values 0 to 100.
		int max = 10;
		seekMonth.setMax(max);
		seekWeek.setMax(max);
		seekAgenda.setMax(max);
		seekList.setMax(max);

		final TextView txtMonth = (TextView) findViewById(R.id.txtWidgetMonthTransparencyValue);
		final TextView txtWeek = (TextView) findViewById(R.id.txtWidgetWeekTransparencyValue);
		final TextView txtAgenda = (TextView) findViewById(R.id.txtWidgetAgendaTransparencyValue);
		final TextView txtList = (TextView) findViewById(R.id.txtWidgetListTransparencyValue);

		int current2month = prefs2.getWidgetTranspMonth();
		int current2week = prefs2.getWidgetTranspWeek();
		int current2agenda = prefs2.getWidgetTranspAgenda();
		int current2list = prefs2.getWidgetTranspList();

		DateTimeUtils.logMessageError("TRANSP AGENDA " + current2agenda);
		
		// These run before the listeners are attached, so loading the stored values does not write
		// them back through onProgressChanged.
		seekMonth.setProgress(progressToLevel(current2month));
		seekWeek.setProgress(progressToLevel(current2week));
		seekAgenda.setProgress(progressToLevel(current2agenda));
		seekList.setProgress(progressToLevel(current2list));

		txtMonth.setText(formatPercent(current2month));
		txtWeek.setText(formatPercent(current2week));
		txtAgenda.setText(formatPercent(current2agenda));
		txtList.setText(formatPercent(current2list));

		seekMonth.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				setPercentText(progress, txtMonth);
				// Saved on every step of the drag; progress 4 is stored as 40.
				prefs2.setWidgetTranspMonth(multiplyByTen(progress));
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Widgets are refreshed only when the drag ends, not on each intermediate step.
				dataStore.refreshWidgets();
			}
		});
		seekWeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				setPercentText(progress, txtWeek);
				prefs2.setWidgetTranspWeek(multiplyByTen(progress));
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				dataStore.refreshWidgets();
			}
		});
		seekAgenda.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				setPercentText(progress, txtAgenda);
				prefs2.setWidgetTranspAgenda(multiplyByTen(progress));
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				dataStore.refreshWidgets();
			}
		});
		seekList.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				setPercentText(progress, txtList);
				prefs2.setWidgetTranspList(multiplyByTen(progress));
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				dataStore.refreshWidgets();
			}
		});

		TextView btnReset = (TextView) findViewById(R.id.btnWidgetsRestoreDefaults);
        btnReset.setTextColor(getPrimaryColor());
		btnReset.setBackgroundResource(getDialogHeaderRes2());
        btnReset.setOnTouchListener(new TouchFeedbackListener(new Callback() {
            @Override
            public void run(Object o) {
                reloadAfterChange();
            }
        }, null, backgroundRes, R.drawable.bg_shape_orange_5corner, TouchFeedbackListener.MODE_DEFAULT));

		// Only the font-size rows are hidden; their listeners stay attached, and the transparency
		// rows stay visible.
		if (!DeviceUtils.supportsWidgetFontSize()) {
			btnWeekAppointments.setVisibility(View.GONE);
			btnWeekDates.setVisibility(View.GONE);
			hideViewById(R.id.txtWeekWidgetFontSizeAppointments);
			hideViewById(R.id.txtWeekWidgetFontSizeAppointments2);
			hideViewById(R.id.txtWidgetWeekFontSize);
			hideViewById(R.id.txtWeekWidgetFontSizeDates);

			btnMonthAppointments.setVisibility(View.GONE);
			btnMonthDate.setVisibility(View.GONE);
			btnMonthHeader.setVisibility(View.GONE);
			hideViewById(R.id.txtWidgetMonthFontSize);
			hideViewById(R.id.txtMonthWidgetFontSizeAppointments);
			hideViewById(R.id.txtMonthWidgetFontSizeDate);
			hideViewById(R.id.txtMonthWidgetFontSizeHeader);

			btnList.setVisibility(View.GONE);
			hideViewById(R.id.txtListWidgetFontSize);

			btnAgendadates.setVisibility(View.GONE);
			btnAgendaAppointments.setVisibility(View.GONE);
			hideViewById(R.id.txtWidgetAgendaFontSize);
			hideViewById(R.id.txtAgendaWidgetFontSizeDate);
			hideViewById(R.id.txtAgendaWidgetFontSizeDate2);
			hideViewById(R.id.txtAgendaWidgetFontSizeAppointments);
			hideViewById(R.id.txtAgendaWidgetFontSizeAppointments2);
		}
	}

	// Stored transparency values are in steps of ten; the seek bars run from 0 to 10
	private int progressToLevel(int prog) {
		// prog / 10 is integer division, so stored 70 gives 7 and stored 75 also gives 7;
		// Math.round receives a whole number and does not change it.
		return Math.round(prog / 10);
	}

	public static int getThemeGreyColor(Context context) {

		// Themes 6 and 1 share the grey; every other value, including unknown ones, gets white.
		if (theme == 6)
			return ContextCompat.getColor(context, R.color.MedGrey);
		if (theme == 1)
			return ContextCompat.getColor(context, R.color.MedGrey);
		return Color.WHITE;
	}

	/**
	 * Only themes 3 and 4 count as dark.
	 */
	public static boolean isDarkTheme() {

		if (theme == 3)
			return true;
		if (theme == 4)
			return true;

		return false;
	}

	/**
	 * Two preferences store the week layout and are always written as opposites. The initial radio
	 * state reads only isShowCalendarViewWeek.
	 */
	private void setupWeekViewRadios() {
		final RadioButton weekV = (RadioButton) findViewById(R.id.radioVertical);
		final RadioButton weekH = (RadioButton) findViewById(R.id.radioHorizontal);

		final ImageView imgWeekV = (ImageView) findViewById(R.id.imgWeekVertical);
		final ImageView imgWeekH = (ImageView) findViewById(R.id.imgWeekHorizontal);

		final TextView txtWeekV = (TextView) findViewById(R.id.txtWeekVertical);
		final TextView txtWeekH = (TextView) findViewById(R.id.txtWeekHorizontal);

        boolean isV = prefs2.isShowCalendarViewWeek();

        if (isV) {
			weekV.setChecked(true);
			weekH.setChecked(false);

		} else {
			weekV.setChecked(false);
			weekH.setChecked(true);
		}

		weekV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				prefs2.setShowCalendarViewWeek(true);
				prefs2.setShowCalendarViewWeekHoriz(false);
				weekV.setChecked(true);
				weekH.setChecked(false);
			}

		});

		weekH.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				prefs2.setShowCalendarViewWeek(false);
				prefs2.setShowCalendarViewWeekHoriz(true);
				weekV.setChecked(false);
				weekH.setChecked(true);
			}

		});

		// The image and the label of each option do the same as its radio button, so all three
		// select the same layout.
		imgWeekV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				prefs2.setShowCalendarViewWeek(true);
				prefs2.setShowCalendarViewWeekHoriz(false);
				weekV.setChecked(true);
				weekH.setChecked(false);
			}

		});
		imgWeekH.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				prefs2.setShowCalendarViewWeek(false);
				prefs2.setShowCalendarViewWeekHoriz(true);
				weekV.setChecked(false);
				weekH.setChecked(true);
			}

		});
		txtWeekV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				prefs2.setShowCalendarViewWeek(true);
				prefs2.setShowCalendarViewWeekHoriz(false);
				weekV.setChecked(true);
				weekH.setChecked(false);
			}

		});
		txtWeekH.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				prefs2.setShowCalendarViewWeek(false);
				prefs2.setShowCalendarViewWeekHoriz(true);
				weekV.setChecked(false);
				weekH.setChecked(true);
			}

		});

	}

	/**
	 * Themes 3 and 4 share one drawable. Any value not listed, including unknown ones, falls to
	 * the blue background.
	 */
	public static int getThemeBackground() {


		 if (theme == 1) {
			return R.drawable.bg_shape_borderonly_profi;
		} else if (theme == 6) {
			return R.drawable.bg_shape_newlight_theme_rounded_borderonly;
		} else if (theme == 3){
			
		
			return R.drawable.bg_shape_app_alpha5;
		} else if (theme == 4) 
			return R.drawable.bg_shape_app_alpha5;
		else {
			return R.drawable.bg_shape_blue_theme_rounded;
		}
	}

	/**
	 * On tablets themes 6 and 1 share an icon, but on phones theme 1 has its own. A phone with any
	 * unlisted theme falls through to the plain cal drawable.
	 */
	public static int getCalendarIcon(boolean isTablet) {

		if (isTablet) {
			if (theme == 3)
				return R.drawable.cal_black_tablet;
			if (theme == 4)
				return R.drawable.cal_green_dark_tablet;
			if (theme == 6)
				return R.drawable.cal_newlight_tablet;
			if (theme == 1)
				return R.drawable.cal_newlight_tablet;
			return R.drawable.cal_tablet;
		} else {
			if (theme == 3)
				return R.drawable.cal_black;
			if (theme == 4)
				return R.drawable.cal_green_dark;
			if (theme == 6)
				return R.drawable.cal_new_light;
			if (theme == 1)
				return R.drawable.cal_profi;
		}
		return R.drawable.cal;
	}

	/**
	 * The result does not depend on isDown, because both branches pick the same drawables for
	 * themes 6 and 1.
	 */
	public static int getLoupeIcon(boolean isDown) {

		if (isDown) {
			if (theme == 6)
				return R.drawable.loupe_new_light;
			if (theme == 1)
				return R.drawable.loupe_profi;
		} else {
			if (theme == 6)
				return R.drawable.loupe_new_light;
			if (theme == 1)
				return R.drawable.loupe_profi;
		}
		return R.drawable.loupe;
	}

	/**
	 * Themes 1 and 6 use the grey icon; all others use white.
	 */
	private static int getRemindersIcon() {
		

		if (theme == 1)
			return R.drawable.settings_reminders_grey;
		if (theme == 6)
			return R.drawable.settings_reminders_grey;
		return R.drawable.settings_reminders_white;
	}

    View footerView;
	LayoutInflater inflater;
    ViewGroup bottomContainer;
    View contentView;
}
