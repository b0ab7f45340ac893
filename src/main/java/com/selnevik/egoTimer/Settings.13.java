package com.selnevik.egoTimer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import util.AppSettings;
import app.util.DateTimeUtils;
import util.DeviceUtils;

import app.ui.AccountKey;
import ui.CalendarInfo;
import app.ui.CalendarViewSelector;
import app.ui.ViewUtils;

import com.selnevik.egoTimer.Cal._Calendar;
import com.selnevik.egoTimerPlus.R;

import billing.Produkte;
import callback.ChoiceListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import app.dialog.ItemsDialog;
import app.dialog.PosNegDialog;
import app.dialog.TextInputDialog;

@SuppressLint("InlinedApi")
public class Settings extends Activity {

	// 1 = blue, 3 = black, 4 = green dark, 6 = new light
	public static int theme = 6;
	public static int fontSize = 12;
	public static boolean themeChangedTasks;
	public static boolean themeChangedCalendar;
	public static boolean themeChangedNotes;
	public static boolean themeChangedGoals;

	String origin;
	EgoTimerDatabase database;
	AppController dataStore;
	AppSettings prefs2;
	DeviceUtils deviceUtils;

	// Views
	ViewGroup rootContainer;
	View mainLayout;
	ViewGroup sectionContainer;
	ViewGroup listContainer;

	int accountId;
	CalendarViewSelector calendarSelector;
	boolean initalRun = false;
	boolean initialSetup;
	int count;

	public TimePickerDialog.OnTimeSetListener timeSetListener;

	private void onStartMyDayChanged(boolean isCheckChanged,
			CheckBox cbStartMyDayFlag) {
		// The preference is saved before the pro-feature dialog appears, so the choice is kept
		// even when that dialog shows. The view scrolls only when the option is being turned on.
		prefs2.setShowStartMyDayOn(isCheckChanged);
		setStartMyDayVisible2(isCheckChanged);
		if (isCheckChanged) {
			ScrollView sv = (ScrollView) findViewById(R.id.scrollView1);
			if (sv != null) {
				scrollToView(sv, cbStartMyDayFlag);
			}
		}

		if (isCheckChanged && dataStore.shouldMonetize(Produkte.startMyDay)) {
			ViewUtils.showProFeatureDialog(Settings.this,
					getString(R.string.StartMyDay), false);
		}
	}

	private void setupCheckboxesListWidgetPref() {

		CheckBox cbCheckboxesListWidget = (CheckBox) findViewById(R.id.chkShowCheckboxesListWidget);
		cbCheckboxesListWidget.setChecked(prefs2.isShowCheckboxesListWidget());

		cbCheckboxesListWidget
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						prefs2.setShowCheckboxesListWidget(isChecked);
					}
				});
	}

	private void showPasswordDialog() {

		final String[] items = new String[2];
		items[0] = getString(R.string.ChangePassword);
		items[1] = getString(R.string.DeletePassword);

		ItemsDialog dialog = new ItemsDialog(this);
		final ItemsDialog finalDialog = dialog;
		dialog.create(null, items, new ChoiceListener() {
			@Override
			public void onSelected(Object extra) {
				Integer posIndex = (Integer) extra;

				// The choice is matched by label text, so the two string resources must differ or
				// the first branch always wins.
				if (items[posIndex].equals(getString(R.string.ChangePassword))) {
					showSetPasswordDialog();
				} else if (items[posIndex].equals(getString(R.string.DeletePassword))) {
					clearDiaryPassword();
				}

				finalDialog.dismiss();
			}
		}).show();
	}

	/**
	 * Themes 1 and 6 return 0, which means no background when passed to setBackgroundResource.
	 */
	public static int getTaskHeaderDrawable() {
		int taskHeader = R.drawable.bg_shape_taskheader;

		if (theme == 1)
			taskHeader = 0;
		else if (theme == 6)
			taskHeader = 0;

		return taskHeader;
	}

	public static int getThemeBackgroundColor() {
		int themedr = Color.rgb(230, 230, 230);

		if (theme == 1) {
			themedr = Color.rgb(230, 230, 230);
		} else if (theme == 6) {
			themedr = Color.rgb(230, 230, 230);
		} else if (theme == 3) {
			themedr = Color.rgb(138, 138, 138);
		} else if (theme == 4) {
			themedr = Color.rgb(138, 138, 138);
		}

		return themedr;

	}

	/**
	 * isTableDevice selects the tablet variants. Theme 1 shares theme 6's tablet drawable but has
	 * its own phone drawable.
	 */
	public static int getPressedTodoDrawable(boolean isTableDevice) {
		int pressedTodoDrawable;

		if (isTableDevice) {
			if (theme == 6) {
				pressedTodoDrawable = R.drawable.todo_pressed_newlight_tablet;
			} else if (theme == 1) {
				pressedTodoDrawable = R.drawable.todo_pressed_newlight_tablet;
			} else {
				pressedTodoDrawable = R.drawable.todo_pressed_tablet;
			}
		} else {

			if (theme == 6) {
				pressedTodoDrawable = R.drawable.todo_pressed_new_light;
			} else if (theme == 1) {
				pressedTodoDrawable = R.drawable.todo_profi_pressedi;
			} else {
				pressedTodoDrawable = R.drawable.todo_pressed;
			}
		}

		return pressedTodoDrawable;

	}

	public static int getScheduleButtonDrawable() {
		int scheduleBtnDrawable = R.drawable.cal_white;

		if (theme == 6) {
			scheduleBtnDrawable = R.drawable.btnscheduletask_newlight;
		} else if (theme == 1) {
			scheduleBtnDrawable = R.drawable.btnscheduletask_newlight;
		}

		return scheduleBtnDrawable;
	}

	/**
	 * The result may be a drawable or a color resource id. Both can be passed to
	 * setBackgroundResource.
	 */
	public static int getSettingsBackground() {

		int bgSettings = R.drawable.bg_gradient_settings_lightblue;

		if (isSmallLayout()) {
			if (theme == 6)
				bgSettings = R.drawable.bg_gradient_settings_newlight;
			else if (theme == 1)
				bgSettings = R.drawable.bg_gradient_settings_newlight;
			else if (theme == 3) {
				bgSettings = R.color.black_theme_settings;
			} else if (theme == 4) {
				bgSettings = R.color.green_dark_theme_settings;
			}
		} else {

			if (theme == 6)
				bgSettings = R.color.WhiteYellow;
			else if (theme == 1)
				bgSettings = R.color.WhiteYellow;
			else if (theme == 3) {
				bgSettings = R.color.LightGrey;
			} else if (theme == 4) {
				bgSettings = R.color.LightGrey;
			}
		}

		return bgSettings;
	}

	public static int getThemeAccentColor2() {
		int up;

		// subtracting 0x1000000 turns the RGB value into an opaque ARGB color
		if (theme == 1 || theme == 6) {
			up = Integer.parseInt("658bf1", 16) - 16777216;
		} else if (theme == 3) {
			up = Integer.parseInt("aecef1", 16) - 16777216;
		} else if (theme == 4) {
			up = Integer.parseInt("eef1ae", 16) - 16777216;
		} else {
			return getTextColorDefault();
		}

		return up;
	}

	private void forceCloudSync() {
		int msg;
		if (deviceUtils.isOnline()) {

			// Moving the last sync stamp back 30 days means the next sync covers at least the past
			// 30 days instead of only changes since the last run.
			final String date = DateTimeUtils.addDaysToDate(
					-30,
					DateTimeUtils.getCurrentDateTime(),
					"yyyy-MM-dd HH:mm:ss");

			DateTimeUtils.logMessage("RRR ON FORCE updated date cloud sync: " + date);
			prefs2.setLastCloudSync(date);

			// If the sync was not started, no toast is shown at all.
			if (!dataStore.triggerCloudSync()) {
				return;
			}
			msg = R.string.SyncingCloud;
		} else {
			msg = R.string.NoInternetConnectionAvailable;
		}
		Toast.makeText(this, getString(msg), Toast.LENGTH_SHORT).show();

	}

	private void setupShowCompletedTasksPref() {

		CheckBox cbShowCompletedTasksInTaskList = (CheckBox) findViewById(R.id.chkShowCompletedTasksInTaskList);
		final boolean isChecked = prefs2.isShowCompletedTasksTaskView();
		cbShowCompletedTasksInTaskList.setChecked(isChecked);
		cbShowCompletedTasksInTaskList
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						prefs2.setShowCompletedTasksTaskView(isChecked);
					}
				});
	}

	/**
	 * The map values are sorted, then the default code is put at index 0, so posIndex 0 always
	 * means the default and 1..n are the sorted regions.
	 */
	private void showRegionPicker(final Map<String, String> regionMap,
			final String defaultRegionCode) {

		final List<String> definedRegions = new ArrayList<>();
		for (Map.Entry<String, String> entry : regionMap.entrySet()) {
			definedRegions.add(entry.getValue());
		}
		Collections.sort(definedRegions);
		definedRegions.add(0, defaultRegionCode);
		final String[] items = definedRegions
				.toArray(new String[definedRegions.size()]);

		ItemsDialog dialog = new ItemsDialog(this);
		final ItemsDialog finalDialog = dialog;
		dialog.create(getString(R.string.ChooseRegion), items,
				new ChoiceListener() {
					@Override
					public void onSelected(Object extra) {
						Integer posIndex = (Integer) extra;

						String code = items[posIndex];
						saveSetting(regionMap, code, posIndex,
								defaultRegionCode);

						finalDialog.dismiss();
					}
				}).show();
	}

	public static int getHeaderShadowDrawable() {

		int headerHighlight = R.drawable.gradient_header_shadow;

		return headerHighlight;

	}

	/**
	 * This returns a color resource id, not a color value, unlike the parsed-hex getters.
	 */
	public static int getThemeSecondaryColor() {
		int secondaryColor = R.color.dark_grey_settings;

		if (theme == 1) {
			secondaryColor = R.color.new_light_theme;
		} else if (theme == 6) {
			secondaryColor = R.color.theme_profi_secondary;
		} else if (theme == 3) {
			secondaryColor = R.color.GhostWhite;
		} else if (theme == 4) {
			secondaryColor = R.color.GhostWhite;
		}

		return secondaryColor;

	}

	public static int getCancelIconDrawable() {
		int d = R.drawable.cross_25;

		if (theme == 1)
			d = R.drawable.notes_cancel_small;

		return d;
	}

	public static int getButtonPressedDrawable() {

		int buttonPressedDrawable = R.drawable.cal_white;

		if (theme == 6) {
			buttonPressedDrawable = R.drawable.btnscheduletask_newlight_pressed;
		} else if (theme == 1) {
			buttonPressedDrawable = R.drawable.btnscheduletask_newlight_pressed;
		}

		return buttonPressedDrawable;
	}

	public static int getThemeTitleBackground() {
		int titleBg = R.drawable.bg_gradient_settings_lightblue;

		if (theme == 6) {
			titleBg = R.color.GhostWhite;
		} else if (theme == 1) {
			titleBg = R.color.GhostWhite;
		} else if (theme == 3) {
			titleBg = R.color.black_theme_settings;
		} else if (theme == 4) {
			titleBg = R.color.green_dark_theme_settings;
		}

		return titleBg;

	}

	/**
	 * This uses the same opaque-ARGB conversion as getThemeAccentColor2. Themes other than 1 and 6
	 * get white.
	 */
	public static int getThemeRedColor() {

		int col = Color.WHITE;

		if (theme == 6 || theme == 1) {
			col = Integer.parseInt("ea3817", 16) - 16777216;
		}

		return col;
	}

	private void openCalendar() {
		Intent i = new Intent(Settings.this, _Calendar.class);
		startActivity(i);
		// finish() takes Settings off the back stack, so Back from the calendar does not return
		// here.
		this.finish();
	}

	private void setupShowCompletedTasksListWidgetPref() {

		CheckBox cbShowCompletedTasksListWidget = (CheckBox) findViewById(R.id.chkShowCompletedTasksListWidget);
		final boolean isChecked = prefs2.isShowCompletedTasksListWidget();
		cbShowCompletedTasksListWidget.setChecked(isChecked);
		cbShowCompletedTasksListWidget
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						prefs2.setShowCompletedTasksListWidget(isChecked);
					}
				});
	}

	private void showAddCalendarDialog() {
		final TextInputDialog dialog = new TextInputDialog(this, accountId);
		dialog.showDialog(this.getString(R.string.EnterCalendarTitle), null,
				new ChoiceListener() {
					@Override
					public void onSelected(Object extra) {
						String name = (String) extra;

						// An empty name leaves the dialog open so the user can type again.
						if (DateTimeUtils.isNotEmpty(name)) {
							dialog.closeDialog();
							showOptionDialog(name);
						}
					}
				}, null);

		dialog.show();
	}

	/**
	 * The static theme is assigned first because setupWidgetSettings, getTopbarBgRes and
	 * setupSettingsViews below read it through the static getters. Themes 6 and 1 get fontSize 11
	 * and every other theme gets 12.
	 */
	private void setTheme2(int _theme) {
		theme = _theme;
		prefs2.setIntTheme(_theme);

		fontSize = 12;
		if ((theme == 6) || (theme == 1))
			fontSize = 11;

		final boolean isNightMode = DateTimeUtils
				.isNightMode(this);
		// In night mode this records whether the user left the black theme (3). Outside night mode
		// it records whether the user picked it.
		if (isNightMode) {
			if (_theme != 3)
				prefs2.setWasBlackThemeDisabled(true);
			else
				prefs2.setWasBlackThemeDisabled(false);
		} else {
			if (_theme == 3)
				prefs2.setWasBlackThemeEnabled(true);
			else
				prefs2.setWasBlackThemeEnabled(false);
		}

		setupWidgetSettings();

		mainLayout.setBackgroundResource(getTopbarBgRes());

		// The flags are static, so the task, calendar, notes and goals screens can tell that their
		// views were built with the old theme.
		themeChangedTasks = true;
		themeChangedCalendar = true;
		themeChangedNotes = true;
		themeChangedGoals = true;
		getThemeRedColor();

		prefs2.setIntEditTheme(fontSize);

		setupSettingsViews();
	}

	/**
	 * Unknown themes return 0, which clears the background.
	 */
	public static int getThemeHighlightDrawable() {
		int w = 0;

		if (theme == 1) {
			w = R.color.theme_profi_blue_highlighter;
		} else if (theme == 6) {
			w = R.drawable.bg_shape_newlight_rounded_solid;
		} else if (theme == 3) {
			w = R.drawable.bg_shape_black_theme_rounded_dark;
		} else if (theme == 4) {
			w = R.drawable.bg_shape_green_dark_theme_rounded_dark;
		}

		return w;
	}

	/**
	 * The default -1 is 0xFFFFFFFF, opaque white, for themes other than 6 and 1.
	 */
	public static int getThemeBorderColor2() {

		int up = -1;

		if (theme == 6) {
			up = Integer.parseInt("ea3817", 16) - 16777216;
		} else if (theme == 1) {
			up = Integer.parseInt("b0b0b0", 16) - 16777216;
		}

		return up;
	}

	/**
	 * This depends on fontSize rather than theme. setTheme2 sets fontSize to 12 for every theme
	 * except 1 and 6.
	 */
	public static int getEditTextBackgroundDrawable() {
		int w = R.drawable.bg_shape_edittext_grey;

		if (fontSize == 12) {
			w = R.drawable.bg_shape_taskheader_rounded;
		}

		return w;

	}

	private void readIntentExtras() {
		origin = getIntent().hasExtra("origin") ? getIntent().getExtras()
				.getString("origin") : "";
		// Only the presence of the "initalSetup" key counts, not its value. A missing "origin"
		// extra gives an empty string.
		initialSetup = getIntent().hasExtra("initalSetup");
	}

	/**
	 * Themes 1 and 6 give a color resource id. Other themes get getThemeSecondaryColor, which is
	 * also a resource id.
	 */
	public static int getThemeGreyColor2() {
		int up;
		if (theme == 1) {
			up = R.color.Grey50Percent;
		} else if (theme == 6) {
			up = R.color.Grey50Percent;
		} else {
			return getThemeSecondaryColor();
		}

		return up;
	}

	/**
	 * The default -1 is opaque white for themes other than 6 and 1.
	 */
	public static int getThemeDarkGreyColor() {
		int col = -1;

		if (theme == 6 || theme == 1) {
			col = Integer.parseInt("666666", 16) - 16777216;
		}

		return col;
	}

	/**
	 * Only IOException and IllegalArgumentException are caught. Other runtime errors from the
	 * player propagate.
	 */
	private void playSound(int soundIndex) {
		MediaPlayer player = new MediaPlayer();
		try {
			player.setDataSource(this, dataStore.getSoundUri(soundIndex, ""));
			player.prepare();
			player.start();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
	}

	private void setupShowHolidaysPref() {
		CheckBox cbShowHolidays = (CheckBox) findViewById(R.id.chkShowHolidays);
		cbShowHolidays.setChecked(prefs2.isShowHolidays());
		updateHolidayCountryView();
		updateHolidayRegionView();
		cbShowHolidays
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						onShowHolidaysChanged(isChecked);
					}
				});
	}

	private void showDeleteCalendarDialog(final long calendarId,
			String calendarName) {
		final PosNegDialog dialog = new PosNegDialog(this,
				ViewUtils.getWindowHeight(this));
		dialog.create(getString(R.string.QuestionDeleteCalendar), calendarName,
				new ChoiceListener() {
					@Override
					public void onSelected(Object extra) {
						deleteCalendar(calendarId);
						reloadCalendars();
						refreshCalendarList();
						dialog.dismiss();
					}
				}, new ChoiceListener() {
					@Override
					public void onSelected(Object extra) {
						dialog.dismiss();
					}
				});

		dialog.show();
	}

	private void initUiQuick() {
		initCalendarViews();
		initAccountViews();
		initSyncViews();
		initWidgetViews();
	}

	public static int getThemeGradientDrawable() {
		int w = R.drawable.bg_shape_blue_theme_rounded;

		if (theme == 1) {
			w = R.color.theme_profi_blue_highlighter;
		} else if (theme == 6) {
			w = R.drawable.gradient_theme_newlight;
		} else if (theme == 3) {
			w = R.drawable.gradient_app_alpha5;
		} else if (theme == 4) {
			w = R.drawable.gradient_app_alpha5;
		}

		return w;
	}

	/**
	 * The fallback -65536 is 0xFFFF0000, opaque red.
	 */
	public static int getThemeWarningColor() {
		int col;

		if (theme == 3) {
			col = Integer.parseInt("ff0303", 16) - 16777216;
		} else if (theme == 4) {
			col = Integer.parseInt("ef9d2b", 16) - 16777216;
		} else if (theme == 6 || theme == 1) {
			col = Integer.parseInt("ed5236", 16) - 16777216;
		} else {
			col = -65536;
		}

		return col;
	}

	public static int getEditTextWhiteDrawable() {
		int w = R.drawable.bg_shape_edittext_grey;

		if (theme == 12) {
			w = R.drawable.bg_shape_white_5corner;
		}

		return w;
	}

	/**
	 * Each value is hours or minutes times 60,000 ms. For example, "1d" is 24 × 3,600,000 =
	 * 86,400,000. Any unknown string falls back to one hour.
	 */
	private long getIntervalMillis(String interval) {
		if (interval.equals("1d")) {
			return 86400000L;
		}
		if (interval.equals("5h")) {
			return 18000000L;
		}
		if (interval.equals("3h")) {
			return 10800000L;
		}
		if (interval.equals("2h")) {
			return 7200000L;
		}
		if (interval.equals("1h")) {
			return 3600000L;
		}
		if (interval.equals("30min")) {
			return 1800000L;
		}
		if (interval.equals("15min")) {
			return 900000L;
		}
		if (interval.equals("10min")) {
			return 600000L;
		}
		if (interval.equals("5min")) {
			return 300000L;
		}
		return 3600000L;
	}

	/**
	 * Only themes 6 and 1 have their own parsed color. Others use the secondary text color.
	 */
	public static int getThemeTextColor() {
		int col;

		if (theme == 6) {
			col = Integer.parseInt("4d4d4d", 16) - 16777216;
		} else if (theme == 1) {
			col = Integer.parseInt("666666", 16) - 16777216;
		} else {
			return getTextColorSecondary();
		}

		return col;
	}

	/**
	 * The fallback -65536 is opaque red.
	 */
	public static int getThemeLightRedColor() {
		int col;

		if (theme == 6) {
			col = Integer.parseInt("f17b65", 16) - 16777216;
		} else if (theme == 1) {
			col = Integer.parseInt("f57e4a", 16) - 16777216;
		} else {
			col = -65536;
		}

		return col;
	}

	/**
	 * Handler() binds to the calling thread's looper, so this must run on a looper thread such as
	 * the UI thread. The stop is scheduled even when preparing failed. That is why stop() sits in
	 * its own try, since stopping an unprepared player throws.
	 */
	private void playSoundForSeconds(Uri uri, int seconds) {
		if (uri != null) {
			final MediaPlayer player = new MediaPlayer();
			try {
				player.setDataSource(this, uri);
				player.prepare();
				player.start();
			} catch (Exception e) {
				e.printStackTrace();
			}
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					try {
						player.stop();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}, seconds * 1000);
		}
	}

	private void setupShowQuickAdderPref() {
		CheckBox cbShowQuickAdder = (CheckBox) findViewById(R.id.chkShowQuickAdder);
		cbShowQuickAdder.setChecked(prefs2.isShowQuickAdder());
		boolean showQuickAdder = prefs2.isShowQuickAdder();
		// The options start hidden and are shown only when the saved preference is on. Afterwards
		// the listener keeps them in step with the checkbox.
		setQuickAdderOptionsVisible(false);
		if (showQuickAdder) {
			setQuickAdderOptionsVisible(true);
		}
		cbShowQuickAdder
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						prefs2.setShowQuickAdder(isChecked);
						setQuickAdderOptionsVisible(isChecked);
					}
				});
	}

	private void showEndHourPicker() {
		// posIndex 0..6 matches 18h..24h, and both the label and the index are passed on.
		final String[] items = { "18h", "19h", "20h", "21h", "22h", "23h", "24h" };

		final ItemsDialog dialog = new ItemsDialog(this);
		dialog.create(getString(R.string.EndHour), items, new ChoiceListener() {
			@Override
			public void onSelected(Object extra) {
				Integer posIndex = (Integer) extra;
				onEndHourSelected(items[posIndex], posIndex);
				dialog.dismiss();
			}
		}).show();
	}

	private void fillCalendarList(List<CalendarInfo> calendars,
			boolean hideGroupCalendars, LinearLayout layout) {
		List<AccountKey> accounts = new ArrayList<>();
		for (CalendarInfo calendar : calendars) {
			// The first pass collects each distinct account once, in the order it first appears
			// among the calendars.
			if (!AccountKey.containsAccount(accounts, calendar)) {
				accounts.add(new AccountKey(calendar.accountName,
						calendar.accountType));
			}
		}
		for (AccountKey account : accounts) {
			View header = createAccountHeaderView(account);
			// Resource id 0 removes any background from the header.
			header.setBackgroundResource(0);
			layout.addView(header);
			for (CalendarInfo calendar : calendars) {
				// A null calendarId becomes empty so the endsWith check below cannot throw. The
				// object in the list is changed in place.
				calendar.calendarId = DateTimeUtils.nullToEmpty(calendar.calendarId);
				// shared Google group calendars are left out when hideGroupCalendars is set
				if (AccountKey.matches(account, calendar)
						&& (!hideGroupCalendars || !calendar.calendarId
								.endsWith("group.v.calendar.google.com"))) {
					layout.addView(createCalendarView(calendar, true));
				}
			}
		}
	}

	public static int getRoundedBackgroundDrawable() {
		int w = R.drawable.bg_shape_app_alpha5;

		if (theme == 1) {
			w = R.drawable.bg_shape_new_light_theme_rounded;
		} else if (theme == 6) {
			w = R.drawable.bg_shape_new_light_theme_rounded;
		}

		return w;
	}

	/**
	 * -1 is opaque white for the dark themes 3 and 4.
	 */
	public static int getThemeGreyTextColor() {
		if (theme == 3) {
			return -1;
		}
		if (theme == 4) {
			return -1;
		}
		if (theme == 1 || theme == 6) {
			return Integer.parseInt("797979", 16) - 16777216;
		}
		return getTextColorSecondary();
	}

	public static int getEditTextUnderlineDrawable() {
		if (theme == 3) {
			return R.drawable.edittext_underline_black;
		}
		if (theme == 6) {
			return R.drawable.edittext_underline_newlight;
		}
		if (fontSize == 1) {
			return R.drawable.edittext_underline_newlight;
		}
		return getEditTextWhiteDrawable();
	}

	public static int getParentLayoutDrawable() {
		int w = R.drawable.bg_shape_app_llparent_blue;

		if (theme == 1) {
			w = R.drawable.bg_shape_app_llaction_blue;
		} else if (theme == 6) {
			w = R.drawable.bg_shape_app_llaction_blue;
		} else if (theme == 3) {
			w = R.drawable.bg_shape_app_llparent_black;
		} else if (theme == 4) {
			w = R.drawable.bg_shape_app_llparent_green_dark;
		}

		return w;
	}

	public static int getThinBorderDrawable() {
		int thinBorder = R.drawable.bg_shape_theme_grey_thinborder;

		if (theme == 1) {
			thinBorder = R.drawable.bg_shape_theme_profi_thinborder;
		} else if (theme == 6) {
			thinBorder = R.drawable.bg_shape_theme_newlight_thinborder;
		}

		return thinBorder;
	}

}
