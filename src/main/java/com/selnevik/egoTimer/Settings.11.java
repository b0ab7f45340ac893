package com.selnevik.egoTimer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import app.calendar.CalendarProvider;
import app.dialog.PosNegDialog;
import app.dialog.TimePickerDialog2;
import app.listener.ChoiceListener;
import app.provider.ProviderUtils;
import app.ui.TouchFeedbackListener;
import app.ui.ViewUtils;
import app.util.DeviceUtils;
import app.util.Preferences;
import app.util.StringUtils;
import com.selnevik.egoTimerPlus.R;
import java.util.List;

@SuppressLint("InlinedApi")
public class Settings extends Activity {

	/**
	 * The theme is static, so one value is shared by every caller of these resource getters.
	 * Themes 1 and 6 are treated as light; 3 and 4 get their own drawables and colors.
	 */
	public static int theme = 6;

	public static boolean fontSizeChanged;

	TextView headerText;

	EgoTimerDatabase prefs;
	AppController dataStore;
	Preferences prefs2;

	ViewGroup mainContainer;
	ViewGroup sectionContainer;

	LayoutInflater inflater;

	ProviderUtils providerUtils;

	int accountId;

	boolean settingsChanged = false;

	boolean finishing;

	int defaultReminderValue;
	int defaultReminderType;

	public enum SettingsSection {

		None, Calendar, Sync, Plan, Tasks, Reminders, Widgets, General

	}

	public enum ItemType {

		Task, TaskCategory, Daily, Weekly, Weekly_Horiz, Monthly, Notes

	}

	public enum SoundType {

		Default, Bell, Bird, Blob, Boring, Clog, Crane, Fish, Forte, Fuzz, Gorge, Metronome, Midgets, Misty, Phaser, Shark, String, Success, Tin, Underwater, Custom

	}

	// When the given calendar was the default one, or the default one no longer
	// exists, another calendar becomes the default. Returns the number of calendars.
	private int ensureDefaultCalendar(String removedCalendarId) {
		Cursor cursor = providerUtils.getCalendarsCursor();
		int count = cursor.getCount();

		// With fewer than two calendars the default is left alone and only the count is returned,
		// since there is no other calendar to switch to.
		if (count >= 2) {
			String defaultId = prefs2.getDefaultCalendarId();
			int idIndex = cursor.getColumnIndex("_id");
			String replacementId = "";
			boolean defaultFound = false;

			while (!cursor.isAfterLast()) {
				// The replacement is the first id, in cursor order, that differs from the removed
				// calendar. It is picked once and never overwritten.
				if (replacementId.length() == 0) {
					String id = cursor.getString(idIndex);
					if (!id.equals(removedCalendarId))
						replacementId = id;
				}
				// This runs for every row, separately from picking the replacement, so the whole
				// cursor is scanned even after a replacement is found.
				if (cursor.getString(idIndex).equals(defaultId))
					defaultFound = true;
				cursor.moveToNext();
			}

			// The stored default is replaced when it is the calendar being removed, or when no row
			// matches it any more. The settings UI is refreshed and a toast is shown only in that
			// case.
			if (defaultId.equals(removedCalendarId) || !defaultFound) {
				prefs2.setDefaultCalendarId(replacementId);
				refreshCalendarSettings();

				Toast toast = Toast.makeText(this,
						getString(R.string.DefaultCalendarIdUpdated),
						Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.TOP, 0, 30);
				toast.show();
			}
		}

		// The cursor is closed on every path, including when fewer than two calendars exist.
		cursor.close();
		return count;
	}

	public static int getMainBackgroundRes() {

		// Themes 6 and 1 are checked before isDarkTheme, so they always get their own drawables.
		if (theme == 6)
			return R.drawable.bg_shape_newlight_theme_rounded_borderonly_pressed;
        else if (theme == 1)
            return R.drawable.bg_shape_borderonly_pressed_profi;
		else if (isDarkTheme()) {
			return R.drawable.bg_shape_selector_5;
		} else {
			return R.drawable.bg_shape_red;
		}

	}

	/**
	 * On tablets, themes other than 6 use the calendar icon as the loading image.
	 */
	public static int getCalendarLoadingRes(boolean tabletSize) {
		if (tabletSize) {
			if (theme == 6)
				return R.drawable.cal_loading_new_light_tablet;
			else
				return getCalendarIcon(tabletSize);
		} else {
			if (theme == 3)
				return R.drawable.cal_loading_black;
			else if (theme == 6)
				return R.drawable.cal_loading_new_light;
            else if (theme == 1)
                return R.drawable.cal_profi_loading;
            else if (theme == 4)
                return R.drawable.cal_loading_green_dark;
            else
				return R.drawable.cal_loading_2;
		}
	}

	public static int getLoupePressedRes(boolean tabletSize) {
		if (tabletSize) {
			if (theme == 6)
				return R.drawable.loupe_pressed_new_light;
			else if (theme == 1)
				return R.drawable.loupe_profi_pressed;
			else
				return R.drawable.loupe_pressed;
		} else {

			if (theme == 6)
				return R.drawable.loupe_pressed_new_light;
			else if (theme == 1)
				return R.drawable.loupe_profi_pressed;
			else
				return R.drawable.loupe_pressed;
		}
	}

	private static int getSyncIconRes() {
		if (theme == 1)
			return R.drawable.settings_sync_grey;
		else if (theme == 6)
			return R.drawable.settings_sync_grey;
		else
			return R.drawable.settings_sync_white;

	}

	private String getSoundLabel(SoundType soundType, boolean clicked) {
		// For Custom, the label reads as an action once the item has been clicked and as a name
		// otherwise.
		if (soundType == SoundType.Custom) {
			if (clicked)
				return getString(R.string.Choose);
			else
				return getString(R.string.CustomSound);
		} else if (soundType == SoundType.Default) {
			return getString(R.string.Default);
		} else {
			// Other sounds are labelled with the enum constant name, e.g. "Bell".
			return soundType.toString();
		}
	}

	public static int getSecondaryTextColor4() {
		if (theme == 6) {
			// Parsing six hex digits and subtracting 0x1000000 yields an opaque ARGB int. For
			// example, 0x918c8c is 9538700, and 9538700 - 16777216 = -7238516, which is
			// 0xFF918C8C.
			return Integer.parseInt("918c8c", 16) - 16777216;

		} else if (theme == 1) {
			return Integer.parseInt("707070", 16) - 16777216;

		} else
			return getTextColorDim();
	}

	public static boolean isLightTheme() {
		if (theme == 6 || theme == 1)
			return true;
		else
			return false;
	}

	private void initShowStartMyDayCheckbox() {
		final CheckBox checkBox = (CheckBox) findViewById(R.id.chkShowStartMyDay);
		
		boolean isOn = prefs2.isShowStartMyDayOn();
		
		checkBox.setChecked(isOn);
		// setChecked runs before the listener is attached, so restoring the stored state does not
		// trigger onStartMyDayChanged.
		setStartMyDayVisible(isOn);

		// While finishing, the checkbox still shows the stored state, but the weekday labels and
		// the change listener are skipped.
		if (!finishing) {

			setupWeekdayLabels();

			checkBox.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton arg0,
						boolean isChecked) {
					onStartMyDayChanged(isChecked, checkBox);

				}

			});
			

		}

	}

	private void showCalendarConfirmDialog(final RadioButton rdC1,
			final RadioButton rdC2) {

		String sQuestion = getString(R.string.UseEgoTimerCalendar);
		String sConfirm = getString(R.string.Confirm);

		
		final PosNegDialog dialog = new PosNegDialog(this,
				ViewUtils.getWindowHeight(this));
		dialog.create(sQuestion, sConfirm, new ChoiceListener() {
			@Override
			public void onChoice(Object object) {
				// Confirming turns off the calendar provider and reloads the calendar section to
				// match.
				prefs2.setUseCalendarProvider(false);
				dialog.dismiss();

				loadSettings(SettingsSection.Calendar);
			}
		}, new ChoiceListener() {
			@Override
			public void onChoice(Object object) {
				// Cancelling puts the radio pair back to the first option, undoing the tap that
				// opened the dialog.
				rdC1.setChecked(true);
				rdC2.setChecked(false);
				dialog.dismiss();
			}
		});
		
		dialog.show();

	}

	private void saveCalendarFlag(boolean useProvider) {
		prefs2.setUseDiaryEncryption(useProvider);
	}

	public static int getAppAlphaBgRes() {
		if (theme == 6)
			return R.drawable.bg_shape_app_alpha_newlight;
		else if (theme == 1)
			return R.drawable.bg_shape_app_alpha_newlight;
		else
			return getAppBackgroundRes();
	}

	public static int getCalendarLoadingTodayRes(boolean tabletSize) {

		// Apart from the theme 6 images and the phone image for theme 1, this falls back to the
		// ordinary loading image.
		if (tabletSize) {
			if (theme == 6)
				return R.drawable.cal_loading_today_new_light_tablet;
			else
				return getCalendarLoadingRes(tabletSize);
		} else {
			if (theme == 6)
				return R.drawable.cal_loading_today_new_light;
			else if (theme == 1)
				return R.drawable.cal_profi_loading;
			else {

				return getCalendarLoadingRes(tabletSize);
			}

		}

	}

	public static int getMylifePaleRes(boolean tabletSize) {
		if (tabletSize) {
			if (theme == 6)
				return R.drawable.mylife1_newlight_pale_tablet;
            else if (theme == 1)
                return R.drawable.mylife1_newlight_pale_tablet;
			else
				return R.drawable.mylife1_pale_tablet;
		} else {
			if (theme == 6)
				return R.drawable.mylife1_pale_new_light;
            else if (theme == 1)
                return R.drawable.mylife1_profi_pale;
			else
				return R.drawable.mylife1_pale;
		}
	}

	private static int getTasksIconRes() {
		if (theme == 1)
			return R.drawable.settings_tasks_grey;
		else if (theme == 6)
			return R.drawable.settings_tasks_grey;
		else if (theme == 3)
			return getTaskAdderWhite();
		else if (theme == 4)
			return getTaskAdderWhite();
		else
			return getTaskAdderWhite();

	}

	public static int getRepeatIconRes() {
		if (isDarkTheme())
			return R.drawable.repeat_tinyicon_dark;
		else if (theme == 6)
			return R.drawable.repeat_tinyicon_newlight;
		else
			return R.drawable.repeat_tinyicon;
	}

	public static int getBlueColor() {

		if (theme == 6) {
			return Integer.parseInt("1a6cc0", 16) - 16777216;

		} else if (theme == 1) {
			return Integer.parseInt("858585", 16) - 16777216;

		}
		// Themes other than 6 and 1 use white.
		return Color.WHITE;
	}

	public static boolean isProfiTheme() {
		return theme == 1;
	}

	private void initTimePickerTypes() {

		final CheckBox digitsBox = (CheckBox) findViewById(R.id.chkTimePickerTypeDigits);
		final CheckBox materialBox = (CheckBox) findViewById(R.id.chkTimePickerTypeMaterial);
		final CheckBox classicBox = (CheckBox) findViewById(R.id.chkTimePickerTypeClassic);

		// The three checkboxes act as one exclusive choice. Each click stores its type and
		// unchecks the others, and a click on an already checked box keeps it checked.
		digitsBox.setChecked(prefs2.getTimePickerType() == Preferences.TimePickerType.Digits);
		digitsBox.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				prefs2.setTimePickerType(Preferences.TimePickerType.Digits);
				digitsBox.setChecked(true);
				materialBox.setChecked(false);
				classicBox.setChecked(false);

			}
		});
		materialBox.setChecked(prefs2.getTimePickerType() == Preferences.TimePickerType.Material);
		materialBox.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				prefs2.setTimePickerType(Preferences.TimePickerType.Material);
				digitsBox.setChecked(false);
				materialBox.setChecked(true);
				classicBox.setChecked(false);

			}
		});
		classicBox.setChecked(prefs2.getTimePickerType() == Preferences.TimePickerType.Classic);
		classicBox.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				prefs2.setTimePickerType(Preferences.TimePickerType.Classic);
				digitsBox.setChecked(false);
				materialBox.setChecked(false);
				classicBox.setChecked(true);

			}
		});

		int btnBg = getThemeButtonBackground();
		int btnSelectorBg = getThemeSelectorBackground();
		// Light themes replace the theme button and selector backgrounds with the grey cornered
		// shape and the yellow selector.
		if (isLightTheme()) {

			btnBg = R.drawable.bg_shape_app_alpha5_grey_cornered;
			btnSelectorBg = R.color.selector_yellow;

		}

		View v_digits = findViewById(R.id.btnTimePickerTypeDigits);
		v_digits.setBackgroundResource(btnBg);
		// One picker instance serves all three preview buttons. Each preview also stores its type
		// and updates the checkboxes.
		final TimePickerDialog2 mTimepicker = new TimePickerDialog2(this, prefs2, null, inflater,
				accountId, getResources().getDisplayMetrics().density);
		v_digits.setOnTouchListener(new TouchFeedbackListener(new ChoiceListener() {
			@Override
			public void onChoice(Object object) {
				prefs2.setTimePickerType(Preferences.TimePickerType.Digits);
				mTimepicker.showDigits();

				digitsBox.setChecked(true);
				materialBox.setChecked(false);
				classicBox.setChecked(false);

			}
		}, btnBg, btnSelectorBg));

		View v_material = findViewById(R.id.btnTimePickerTypeMaterial);
		v_material.setBackgroundResource(btnBg);
		v_material.setOnTouchListener(new TouchFeedbackListener(new ChoiceListener() {
			@Override
			public void onChoice(Object object) {
				mTimepicker.showMaterial();

				prefs2.setTimePickerType(Preferences.TimePickerType.Material);
				digitsBox.setChecked(false);
				materialBox.setChecked(true);
				classicBox.setChecked(false);

			}
		}, btnBg, btnSelectorBg));

		View v_classic = findViewById(R.id.btnTimePickerTypeClassic);
		v_classic.setBackgroundResource(btnBg);
		v_classic.setOnTouchListener(new TouchFeedbackListener(new ChoiceListener() {
			@Override
			public void onChoice(Object object) {
				mTimepicker.showClassic();

				prefs2.setTimePickerType(Preferences.TimePickerType.Classic);
				digitsBox.setChecked(false);
				materialBox.setChecked(false);
				classicBox.setChecked(true);

			}
		}, btnBg, btnSelectorBg));

		// On simplified layouts both the Material checkbox and its preview button are hidden.
		if (DeviceUtils.needsSimplifiedLayout(this)) {
			materialBox.setVisibility(View.GONE);
			v_material.setVisibility(View.GONE);

		}

	}

	private void saveFontSize(ItemType type, int size) {

		// Font sizes live in the private "MyPrefs" file, under one "FontSize_" key per item type.
		SharedPreferences settings = getSharedPreferences("MyPrefs",
				MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		if (type == ItemType.Task)
			editor.putInt("FontSize_Task", size);
		else if (type == ItemType.TaskCategory)
			editor.putInt("FontSize_TaskCategory", size);
		else if (type == ItemType.Daily)
			editor.putInt("FontSize_Daily", size);
		else if (type == ItemType.Weekly){
			// Weekly writes both the weekly and the horizontal weekly keys, so both views share
			// one size. Weekly_Horiz and Notes match no branch, so nothing is stored for them, yet
			// the commit and the flag below still happen.
			editor.putInt("FontSize_WeeklyHoriz", size);
			editor.putInt("FontSize_Weekly", size);
		}
		else if (type == ItemType.Monthly)
			editor.putInt("FontSize_Monthly", size);

		// commit() writes synchronously, so the new size is stored before the buttons are set up
		// again.
		editor.commit();
		setupTextSizeButtons();

		// The flag is static, so it outlives this activity. Nothing in this class resets it.
		fontSizeChanged = true;

	}

	public static int getDailyButtonRes() {
		if (theme == 6)
			return R.drawable.bg_shape_daily_button_newlight;
		else if (theme == 1)
			return R.drawable.bg_shape_daily_button_profi;
		else
			return R.drawable.bg_shape_app_alpha_daily_button;
	}

	public static int getCalendarBgRes() {
		if (theme == 6)
			return R.drawable.gradient_calendarbg_newlight;
		else if (theme == 1)
			return R.drawable.gradient_calendarbg_newlight;
		else
			return R.drawable.gradient_orange_alpha;
	}

	public static int getMylifePressedRes(boolean tabletSize) {
		if (tabletSize) {
			if (theme == 6)
				return R.drawable.mylife1_pressed_newlight_tablet;
            else if (theme == 1)
                return R.drawable.mylife1_pressed_newlight_tablet;
			else
				return R.drawable.mylife1_pressed_tablet;
		} else {
			if (theme == 6)
				return R.drawable.mylife1_pressed_new_light;
            else if (theme == 1)
                return R.drawable.mylife1_profi_pressed;
			else
				return R.drawable.mylife1_pressed;
		}

	}

	private static int getWidgetsIconRes() {
		if (theme == 1)
			return R.drawable.settings_widgets_grey;
		else if (theme == 6)
			return R.drawable.settings_widgets_grey;
		else
			return R.drawable.settings_widgets_white;
	}

	public static int getHeaderShadowRes() {
		if (theme == 6)
			return R.drawable.gradient_header_shadow;
        else if (theme == 1)
            return R.drawable.gradient_header_shadow;
		else

			return R.color.DarkGrey;
	}

	public static int getThemeTextColor() {
		
		// Theme 1 maps to 676767, theme 6 to 4796e6, and any other theme to ffffff. The last
		// becomes 0xFFFFFFFF, the same value as Color.WHITE.
		return Integer.parseInt((theme == 1)?"676767":((theme == 6)?"4796e6":"ffffff"), 16) - 16777216;

	}

	private LinearLayout buildCategoryLayout() {

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);

		List<CalendarInfo> showCals = getCalendarList(true);
		addCalendarsToLayout(showCals,true,layout);


		return layout;
	}

	private void hideReminderCalendarProvider() {
		final CheckBox box = (CheckBox) findViewById(R.id.chkAddReminderToCalendarProvider);
		box.setVisibility(View.GONE);
		View divider = findViewById(R.id.divider_r3);
		divider.setVisibility(View.GONE);
	}

	/**
	 * The two fixed dividers are always shown or hidden together with the given view.
	 */
	private void setDividersVisible(View v, boolean visible) {
		if (visible) {
			findViewById(R.id.divider_b6).setVisibility(View.VISIBLE);
			findViewById(R.id.divider_b36).setVisibility(View.VISIBLE);
			v.setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.divider_b6).setVisibility(View.GONE);
			findViewById(R.id.divider_b36).setVisibility(View.GONE);
			v.setVisibility(View.GONE);
		}

	}

	private void initHolidaysText() {
		TextView txtHolidayCountry = (TextView) findViewById(R.id.txtHolidaysChosenCountry);
		TextView txtHolidayRegion = (TextView) findViewById(R.id.txtHolidaysChosenRegion);

		CalendarProvider allEventsHandler = new CalendarProvider(this);

		String countryIso = prefs2.getCurrentHolidayIso();
		String country = allEventsHandler.getCountryName(countryIso);

		// An empty country name hides the region too. The region block below can still show it
		// again when a region code is stored.
		if (StringUtils.isNotEmpty(country)) {
			txtHolidayCountry.setText(country);
			txtHolidayCountry.setVisibility(View.VISIBLE);
		} else {
			txtHolidayCountry.setVisibility(View.GONE);
			txtHolidayRegion.setVisibility(View.GONE);
		}

		String regionIso = prefs2.getCurrentHolidayIsoSub();

		if (StringUtils.isNotEmpty(regionIso)) {

			String region = allEventsHandler.getRegionName(countryIso,
					regionIso);

			txtHolidayRegion.setText(region);
			txtHolidayRegion.setVisibility(View.VISIBLE);
		} else {
			txtHolidayRegion.setVisibility(View.GONE);

		}

		// This runs last, so when holidays are switched off both texts are hidden regardless of
		// the lookups above.
		if (!prefs2.isShowHolidays()) {
			txtHolidayRegion.setVisibility(View.GONE);
			txtHolidayCountry.setVisibility(View.GONE);
		}

	}

	public static int getDailyButtonPressedRes() {
		
		if (theme == 6)
			return R.drawable.bg_shape_daily_button_pressed_newlight;
        else if (theme == 1)
            return R.drawable.bg_shape_daily_button_pressed_profi;
		else if (isDarkTheme()) {
			return R.drawable.bg_shape_app_alpha_daily_button_pressed_dark;
		} else {
			return R.drawable.bg_shape_app_alpha_daily_button_pressed;
		}
	}

	public static int getHighlightColor3() {
		if (theme == 1)
			return getPrimaryColor();
        else if (theme == 6)
            return getPrimaryColor();
		else

			return Color.WHITE;

	}

	public static int getMenuPaleRes(boolean tabletSize) {

		if (tabletSize) {
			
				if (theme == 6)
					return R.drawable.menu_pale_new_light;
                else if (theme == 1)
					return R.drawable.menu_pale_profi;
                else
                    return R.drawable.menu_pale;


				
		} else {
			if (theme == 6)
				return R.drawable.menu_pale_new_light;
            else if (theme == 1)
                return R.drawable.menu_pale_profi;
            else

				return R.drawable.menu_pale;
		}
	}

	public static int getSubtaskButtonRes() {
		if (theme == 6)
			return R.drawable.btnaddsubtask_newlight;
        else if (theme == 1)
			return R.drawable.btnaddsubtask_newlight;
		else

			return R.drawable.btn_subtasks;

	}

	public static int getSelectorColorRes() {
		if (theme == 6)
			return R.color.selector_newlight;
        else if (theme == 1)
            return R.color.selector_newlight;
		else if (isDarkTheme()) {
			return R.color.selector_yellow;
		} else {
			return R.color.selector;
		}

	}

	public static int getDisabledColor() {
		// Themes 3 and 4 use a fixed opaque grey (0x808080); every other theme uses the dim text
		// color.
		if (theme == 4 || theme == 3)
			return Integer.parseInt("808080", 16) - 16777216;
		else if (theme == 1) {
			return getTextColorDim();


		}
		else{
			return getTextColorDim();
		}
	}

}
