package com.selnevik.egoTimer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import app.calendar.CalendarProvider;
import app.util.AppSettings;
import com.selnevik.egoTimerPlus.R;
import java.util.Map;

/**
 * This suppresses lint warnings for API constants newer than the minimum SDK that are referenced
 * in this class.
 */
@SuppressLint("InlinedApi")
public class Settings extends Activity {

	/**
	 * This is static and shared by every getter in this class. It is read on each call, so a
	 * change is picked up by later calls without any other refresh.
	 */
	public static int theme = 6;
	
	AppSettings prefs2;
	DataLoader dataStore;

	TextView chooseCountryButton;

	TextView editListsButton;
	TextView birthdaysButton;
	TextView diaryButton;

	boolean settingsChanged = false;

	/**
	 * Timer sounds are saved and read back by ordinal, so the order of these constants is part of
	 * the stored settings. Reordering them or inserting before Custom changes which sound a saved
	 * id selects.
	 */
	public enum SoundType {
		Default, Bell, Bird, Blob, Boring, Clog, Crane, Fish, Forte, Fuzz, Gorge, Metronome, Midgets, Misty, Phaser,
		Shark, String, Success, Tin, Underwater, Custom
	}

	/**
	 * Theme 1 gets the profi drawable, theme 6 the newlight one, and every other value the dark
	 * one.
	 */
	public static int getTasksDailyButtonBackground() {
		if (theme == 1)
			return R.drawable.btn_tasks_daily_profi;
		else if (theme == 6)
			return R.drawable.btn_tasks_daily_newlight;
		else
			return R.drawable.btn_tasks_daily_dark;

	}

	/**
	 * Themes 6 and 1 share the newlight drawable, and only other themes get the pressed variant.
	 */
	public static int getLeftButtonBackground2() {
		if (theme == 6)
			return R.drawable.btnleft_newlight;
		else if (theme == 1)
			return R.drawable.btnleft_newlight;
		else
			return R.drawable.btnleft_pressed;
	}

	/**
	 * Themes 6 and 1 share the highlighted newlight drawable, and other themes get the plain one.
	 */
	public static int getNowButtonBackground() {
		if (theme == 6)
			return R.drawable.btnnow_newlight_highlighted;
		else if (theme == 1)
			return R.drawable.btnnow_newlight_highlighted;
		else
			return R.drawable.btnnow;
	}

	public static int getTinyPriorityAIcon() {
		return R.drawable.priority_a_tiny;
	}

	public static int getDefaultTextColor() {
		int res;

		if (theme == 1 || theme == 6) {
			// For example, 0x525252 is 5395026, and minus 16777216 that gives -11382190, the int
			// value of opaque 0xFF525252. Themes 1 and 6 get this grey, and all other themes get
			// f2f2f2.
			res = (Integer.parseInt("525252", 16));
		} else {
			res = (Integer.parseInt("f2f2f2", 16));
		}
		// subtracting 0x1000000 yields the color with full alpha
		return res - 16777216;
	}

	/**
	 * Picking the entry equal to curHolId stores an empty subregion. Any other key is resolved to
	 * a region code under the current holiday ISO. The label is refreshed before the image cache
	 * is cleared.
	 */
	private void saveSetting(Map<String, String> holidays, String key, int pos, String curHolId) {
		CalendarProvider cp = new CalendarProvider(this);

		if (!key.equals(curHolId)) {
			String iso = cp.getRegionCode(prefs2.getCurrentHolidayIso(), key);
			prefs2.setCurrentHolidayIsoSub(iso);
		} else {
			prefs2.setCurrentHolidayIsoSub("");
		}
		initHolidaysText();

		dataStore.clearImageCache();
	}

	private void setupTimerSoundView(final TextView tv) {
		int soundId = prefs2.getTimerSound();
		// The stored sound id is used directly as a SoundType ordinal. An id past the end falls
		// back to the last constant, Custom, and only that upper bound is clamped.
		if (soundId >= SoundType.values().length) {
			soundId = SoundType.values().length - 1;
		}

		tv.setText(getSoundLabel(SoundType.values()[soundId], false));
		tv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				showSoundPicker("timer", tv);
			}
		});
		tv.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View view, MotionEvent me) {
				// Only ACTION_DOWN shows the orange highlight. Every other action, including MOVE,
				// UP and CANCEL, restores the normal background.
				if (me.getAction() == MotionEvent.ACTION_DOWN) {
					view.setBackgroundResource(R.drawable.bg_shape_orange_w);
				} else {
					view.setBackgroundResource(R.drawable.bg_shape_settings_switcher);
				}
				// Returning false leaves the touch unconsumed, so the click listener above still
				// fires and opens the picker.
				return false;
			}
		});
	}

	/**
	 * This must run after the content view is set. Every id below is looked up and used without a
	 * null check, so a view missing from the layout throws.
	 */
	private void setupSettingsViews() {

		setupMenuIcons();

		// The light gradient is fetched once and reused for all the _c, _b, _w, _f, _g, _r and _s
		// dividers. divider1 to divider7 use the grey color resource instead.
		int resLight = Settings.getLightGradientRes();

		styleTextViewTheme(R.id.txtCalendar);

		styleTextViewTheme(R.id.txtSync);

		styleTextViewTheme(R.id.txtInput);

		styleTextViewTheme(R.id.txtWidgets);
		styleTextViewTheme(R.id.txtPlanning);

		styleTextViewTheme(R.id.txtGeneral);
		
		styleTextViewTheme(R.id.txtReminders);

		styleTextView(R.id.txtCalView);

		styleTextView(R.id.txtStartWeek);
		styleTextView(R.id.txtTimeFormat);

		styleTextView(R.id.txtDisplayHours);
		styleTextView(R.id.txtFontSize);

		styleTextView(R.id.txtSelectCalendarsTitle);
		styleTextViewAlt(R.id.txtDefaultReminderMinutes);

		styleTextView(R.id.txtDefaultReminder);

		styleTextView(R.id.txtRepeatingApps);
		styleTextView(R.id.txtDefaultCalendar);

		setCheckBoxTextColor(R.id.chkHideRepeatingAppointments);

		setCheckBoxTextColor(R.id.chkUseColorMonth);
		setCheckBoxTextColor(R.id.chkUseColorWeek);

		styleTextView(R.id.txtCalendarShowViews);

		styleTextView(R.id.txtHeaderTimePicker);
		styleTextView(R.id.txtHeaderDatePicker);

		styleTextView(R.id.txtHeaderTaskPostponeDialog);
		styleTextView(R.id.btnPostponeDialogSlider);
		styleTextView(R.id.btnPostponeDialogDate);

		styleTextView(R.id.btnDatePickerTypeDigits);
		styleTextView(R.id.btnDatePickerTypeMaterial);
		styleTextView(R.id.btnDatePickerTypeClassic);

		styleTextView(R.id.btnTimePickerTypeDigits);
		styleTextView(R.id.btnTimePickerTypeMaterial);
		styleTextView(R.id.btnTimePickerTypeClassic);

		setCheckBoxTextColor(R.id.chkEnableLinkAppointmentsToGoals);

		setCheckBoxTextColor(R.id.chkDefaultReminder);
		styleTextView(R.id.txtTheme);
		styleTextView(R.id.txtHeaderOrientation);
		styleTextView(R.id.txtOrientation);
		styleTextView(R.id.txtAutomaticBackups);
		styleTextView(R.id.txtReminderSound);
		styleTextView(R.id.txtTimerSound);
		styleTextView(R.id.txtMode);

		setRadioTextColor(R.id.radioModeSimple);
		setRadioTextColor(R.id.radioModeNormal);

		styleTextView(R.id.txtChooseFilesFrom);
		setRadioTextColor(R.id.radioChooseFilesFromSDCard);
		setRadioTextColor(R.id.radioChooseFilesFromFileSystem);

		styleTextView(R.id.txtBirthdays);
		styleTextView(R.id.txtDiary);
		styleTextView(R.id.txtUseAndroidWear);
		styleTextView(R.id.txtShowHolidays);
		styleTextView(R.id.txtStartMyDayHeader);
		styleTextView(R.id.txtStartAppWithView);
		setRadioTextColor(R.id.chkStartAppWithTasks);
		setRadioTextColor(R.id.chkStartAppWithCalendar);
		setRadioTextColor(R.id.chkStartAppWithFocus);

		setCheckBoxTextColor(R.id.chkShowBirthdays);
		setCheckBoxTextColor(R.id.chkUseDiary);
		setCheckBoxTextColor(R.id.chkUsePasswordDiary);
		setCheckBoxTextColor(R.id.chkShowHolidays);
		setCheckBoxTextColor(R.id.chkEnableAndroidWear);
		styleTextViewAlt(R.id.txtHintStartMyDay);

		styleTextView(R.id.txtProgressReports);

		setCheckBoxTextColor(R.id.chkEnableProgressReports);

		styleTextView(R.id.txtHolidaysChosenCountry);
		styleTextView(R.id.txtHolidaysChosenRegion);

		styleTextView(R.id.txtFontSizeTasks);
		styleTextView(R.id.txtAfterAddingTask);
		setCheckBoxTextColor(R.id.chkAfterAddTaskAddAnother);
		styleTextView(R.id.txtUponClickTask);
		setRadioTextColor(R.id.radioClickTaskShowDropdown);
		setRadioTextColor(R.id.radioClickTaskShowEditTask);
		styleTextView(R.id.txtTaskSorting);
		setRadioTextColor(R.id.radioSortTaskLongClick);
		setRadioTextColor(R.id.radioSortTaskHandle);
		styleTextView(R.id.txtCleanUpMode);

		setRadioTextColor(R.id.radioCleanUpModeSelectMostImportant);
		setRadioTextColor(R.id.radioCleanUpModeGoThrough);
		setRadioTextColor(R.id.radioCleanUpModeLetMeChooseEveryTime);
		setCheckBoxTextColor(R.id.chkShowCompletedTasksInTaskList);

		editListsButton = (TextView) findViewById(R.id.btnEditLists);
		editListsButton.setTextColor(getPrimaryColor());
		editListsButton.setBackgroundResource(getDialogHeaderRes2());

		birthdaysButton = (TextView) findViewById(R.id.btnBirthdays);
		birthdaysButton.setTextColor(getPrimaryColor());
		birthdaysButton.setBackgroundResource(getDialogHeaderRes2());
		TextView tvUnlockFullVersion = (TextView) findViewById(R.id.btnUnlockFullVersion);
		tvUnlockFullVersion.setTextColor(getPrimaryColor());
		tvUnlockFullVersion.setBackgroundResource(getDialogHeaderRes2());

		diaryButton = (TextView) findViewById(R.id.btnDiary);
		diaryButton.setTextColor(getPrimaryColor());
		diaryButton.setBackgroundResource(getDialogHeaderRes2());

		chooseCountryButton = (TextView) findViewById(R.id.btnChooseCountryHolidays);
		chooseCountryButton.setTextColor(getPrimaryColor());
		chooseCountryButton.setBackgroundResource(getDialogHeaderRes2());

		styleTextView(R.id.txtFontSizeTasks);

		setCheckBoxTextColor(R.id.chkShowReminders);

		setRadioTextColor(R.id.radioReminderModeNotification);
		setRadioTextColor(R.id.radioReminderModePopup);

		setCheckBoxTextColor(R.id.chkReminderPlaySound);
		setCheckBoxTextColor(R.id.chkReminderVibrate);
		setCheckBoxTextColor(R.id.chkRepeatReminderIfNotNoticed);

		styleTextView(R.id.txtDefaultReminder);
		setCheckBoxTextColor(R.id.chkDefaultReminder);

		styleTextViewAlt(R.id.txtDefaultReminderMinutes);

		setCheckBoxTextColor(R.id.chkShowStartMyDay);

		styleTextView(R.id.txtIncludeStartMyDay);

		setCheckBoxTextColor(R.id.chkIncludeAssignTime);
		setCheckBoxTextColor(R.id.chkIncludeEliminate);
		setCheckBoxTextColor(R.id.chkStartMyDayReminder);

		setCheckBoxTextColor(R.id.chkAutoSyncCloud);
		styleTextView(R.id.txtSyncDesc2);
		styleTextView(R.id.txtSyncDesc3);
		styleTextView(R.id.txtSyncDesc4);

		styleTextView(R.id.txtIsoTimerWebLink);
		styleTextView(R.id.txtCloudAccount);
		styleTextView(R.id.txtCreateIsoTimerCalendar);

		TextView txtSyncDesc4 = (TextView) findViewById(R.id.txtSyncDesc4);
		// Links inside this sync description take the theme grey text color rather than the
		// default link color.
		txtSyncDesc4.setLinkTextColor(Settings.getThemeTextGreyColor());

		int res = Settings.getThemeGreyColor2();

		findViewById(R.id.divider1).setBackgroundResource(res);
		findViewById(R.id.divider2).setBackgroundResource(res);
		findViewById(R.id.divider3).setBackgroundResource(res);
		findViewById(R.id.divider4).setBackgroundResource(res);
		findViewById(R.id.divider5).setBackgroundResource(res);
		findViewById(R.id.divider6).setBackgroundResource(res);
		findViewById(R.id.divider7).setBackgroundResource(res);

		findViewById(R.id.divider_c0).setBackgroundResource(resLight);
		findViewById(R.id.divider_c1).setBackgroundResource(resLight);
		findViewById(R.id.divider_c2).setBackgroundResource(resLight);
		findViewById(R.id.divider_c3).setBackgroundResource(resLight);
		findViewById(R.id.divider_c4).setBackgroundResource(resLight);
		findViewById(R.id.divider_c5).setBackgroundResource(resLight);
		findViewById(R.id.divider_c6).setBackgroundResource(resLight);
		findViewById(R.id.divider_c7).setBackgroundResource(resLight);
		findViewById(R.id.divider_c8).setBackgroundResource(resLight);
		findViewById(R.id.divider_c9).setBackgroundResource(resLight);
		findViewById(R.id.divider_c10).setBackgroundResource(resLight);
		findViewById(R.id.divider_c127).setBackgroundResource(resLight);
		findViewById(R.id.divider_c128).setBackgroundResource(resLight);

		styleTextView(R.id.txtAutoSync);

		styleTextView(R.id.txtAppointmentShape);
		setRadioTextColor(R.id.radioAppShapeRectangle);
		setRadioTextColor(R.id.radioAppShapeRounded);
		styleTextView(R.id.txtLinkAppointmentsToGoals);

		styleTextView(R.id.txtCalendarBackend);
		setRadioTextColor(R.id.radioUseCalendarProvider);
		setRadioTextColor(R.id.radioUseEgoTimerCalendar);
		setCheckBoxTextColor(R.id.chkShowQuickAdder);

		findViewById(R.id.divider_b1).setBackgroundResource(resLight);
		findViewById(R.id.divider_b2).setBackgroundResource(resLight);
		findViewById(R.id.divider_b3).setBackgroundResource(resLight);
		findViewById(R.id.divider_b4).setBackgroundResource(resLight);
		findViewById(R.id.divider_b5).setBackgroundResource(resLight);
		findViewById(R.id.divider_b6).setBackgroundResource(resLight);
		findViewById(R.id.divider_b36).setBackgroundResource(resLight);
		findViewById(R.id.divider_b7).setBackgroundResource(resLight);
		findViewById(R.id.divider_b8).setBackgroundResource(resLight);
		findViewById(R.id.divider_b10).setBackgroundResource(resLight);
		findViewById(R.id.divider_b11).setBackgroundResource(resLight);
		findViewById(R.id.divider_b14).setBackgroundResource(resLight);
		findViewById(R.id.divider_b15).setBackgroundResource(resLight);
		findViewById(R.id.divider_b16).setBackgroundResource(resLight);
		findViewById(R.id.divider_b17).setBackgroundResource(resLight);
		findViewById(R.id.divider_b19).setBackgroundResource(resLight);

		findViewById(R.id.divider_w1).setBackgroundResource(resLight);
		findViewById(R.id.divider_w2).setBackgroundResource(resLight);
		findViewById(R.id.divider_w3).setBackgroundResource(resLight);
		findViewById(R.id.divider_w4).setBackgroundResource(resLight);

		findViewById(R.id.divider_f1).setBackgroundResource(resLight);
		findViewById(R.id.divider_f3).setBackgroundResource(resLight);
		findViewById(R.id.divider_f6).setBackgroundResource(resLight);
		findViewById(R.id.divider_f4).setBackgroundResource(resLight);
		findViewById(R.id.divider_f8).setBackgroundResource(resLight);
		findViewById(R.id.divider_f9).setBackgroundResource(resLight);
		findViewById(R.id.divider_f5).setBackgroundResource(resLight);
		findViewById(R.id.divider_g1).setBackgroundResource(resLight);
		findViewById(R.id.divider_g2).setBackgroundResource(resLight);
		findViewById(R.id.divider_r1).setBackgroundResource(resLight);
		findViewById(R.id.divider_r2).setBackgroundResource(resLight);
		findViewById(R.id.divider_r3).setBackgroundResource(resLight);
		findViewById(R.id.divider_s1).setBackgroundResource(resLight);
		findViewById(R.id.divider_b56).setBackgroundResource(resLight);

		setupTitleBar();

		TextView btnEditContacts = (TextView) findViewById(R.id.btnEditContacts);
		btnEditContacts.setTextColor(getPrimaryColor());
		btnEditContacts.setBackgroundResource(getDialogHeaderRes2());

	}

	/**
	 * Themes 6 and 1 share the newlight tab shape, and other themes get the white rounded shape.
	 */
	public static int getUnselectedTabBackground() {
		if (theme == 6)
			return R.drawable.bg_shape_unselected_tabadder_newlight;
		else if (theme == 1)
			return R.drawable.bg_shape_unselected_tabadder_newlight;
		else
			return R.drawable.bg_shape_white_5corner;
	}

	public static int getDailyTasksFaintButtonBackground() {
		// isDarkTheme is checked before theme 1, so when it reports true it wins over the profi
		// branch.
		if (isDarkTheme())
			return R.drawable.btn_tasks_daily_dark_faint;
		else if (theme == 1)
			return R.drawable.btn_tasks_daily_faint_profi;
		else
			return R.drawable.btn_tasks_daily_faint;

	}

	public static int getSharingsLogButtonBackground(boolean withBirthdays, boolean isToday) {
		// isToday takes precedence, so withBirthdays only affects the result when isToday is
		// false.
		if (isToday)
			return R.drawable.btn_sharings_log_pressed;

		if (withBirthdays) {
			return R.drawable.btn_sharings_log;
		} else
			return R.drawable.btn_sharings_log_old;
	}

	public static int getDiaryGoToDateButtonBackground() {
		// Themes 6 and 1 share the newlight button, and other themes get the default one.
		if (theme == 6 || theme == 1)
			return R.drawable.btndiarygotodate_newlight;
		else
			return R.drawable.btndiarygotodate;
	}
	
	 public static int getPriorityBLargeIcon() {
		 return R.drawable.priority_b_large;
		 }
	 
	 /**
	  * Themes other than 6 and 1 return -1, which is the same int as opaque white, 0xFFFFFFFF.
	  */
	 public static int getAccentColor3() { 
		 int id;
		 
		 if (theme == 6){ 
		 	id = Integer.parseInt("4796e6", 16);
		 	} 
		 else if (theme == 1){
		 	id = Integer.parseInt("91969c", 16);
		 	} 
		 else 
		 	return -1; 
		 // For example, 0x4796e6 is 4691686, and minus 16777216 that gives -12085530, the int
		 // value of opaque 0xFF4796E6.
		 return id - 16777216; 
	 }

	public enum SettingsSection {
		None, Calendar, Sync,  Plan, Tasks, Reminders, Widgets, General;
	}

}
