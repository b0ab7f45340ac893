package com.selnevik.egoTimer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.provider.CalendarContract;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.selnevik.egoTimerPlus.R;

import callbacks.Callback;
import calendar.CalendarStore;
import app.dialog.ColorPickerDialog;
import app.dialog.ItemsDialog;
import holidays.CalendarProvider;
import ui.CalendarInfo;
import app.ui.TouchFeedbackListener;
import util.AppSettings;
import app.util.DateTimeUtils;
import util.DeviceUtils;
import java.util.ArrayList;
import java.util.List;

/**
 * Suppresses lint's InlinedApi check for inlined constants such as the CalendarContract column
 * names read below.
 */
@SuppressLint("InlinedApi")
public class Settings extends Activity {

	/**
	 * Shared by all the static resource getters, which test for the values 1, 3, 4 and 6. Any
	 * other value falls through to their last branch.
	 */
	public static int theme = 6;

    /**
     * The event drawable getters pick their first variant only when this is exactly 12.
     */
    public static int fontSize = 12;

	public static boolean needsRefresh;

	final int requestCode;

	CheckBox chkStoreDiaryEncrypted;
	TextView timeFormatButton;
	TextView lastBackupText;
	TextView btnStartMyDay;
	TextView cloudAccountView;
	RadioButton radioButton;
	DbAdapter prefs;
	AppController dataStore;
	AppSettings prefs2;
	DeviceUtils calendarPermission;
	ViewGroup calendarSection;
	ViewGroup generalSection;
	View contentView;

	TextView fridayView;
	CheckBox checkBox;
	CalendarStore calendarManager;
	TextView calendarStartWeekButton;
	View mainLayout;
	ViewGroup container;
	ViewGroup innerContainer;

	boolean changed = false;
	boolean darkDialog;
	// guards against retrying the default calendar lookup more than once
	int calendarIndex;


	private void initOnStartLayout() {

		// The layout must be set before any of the lookups and styling below, or findViewById
		// finds nothing.
		setContentView(R.layout.settings_onstart);

		styleTextView(R.id.txtHeader);
		styleTextViewAlt(R.id.txtStartWeekWith);
		styleTextViewAlt(R.id.txtTimeFormat);

		styleTextViewAlt(R.id.txtWeekVertical);
		styleTextViewAlt(R.id.txtWeekHorizontal);

		findViews();

		calendarStartWeekButton = (TextView) findViewById(R.id.btnCalendarStartWeek);
		timeFormatButton = (TextView) findViewById(R.id.btnTimeFormat);
		mainLayout = findViewById(R.id.mainll1);
		mainLayout.setBackgroundResource(getTopbarBgRes());
		
		updateStartWeek();
		initCalendarStartWeekView();
		initTimeFormat();

		setupBirthdays();
		setupUseDiaryCheckbox();

		setupOptionColors();

		setupWeekViewRadios();

		TextView textView = (TextView) findViewById(R.id.btnSetupDone);
		textView.setBackgroundResource(R.drawable.bg_shape_button_profi);
		Callback onDialogCreated = new Callback() {
			@Override
			public void onCallback(Object value) {
				openCalendar();

			}
		};

		// The listener swaps between the normal and pressed drawables and calls openCalendar
		// through the callback.
		TouchFeedbackListener tchListener = new TouchFeedbackListener(onDialogCreated,
				R.drawable.bg_shape_button_profi, R.drawable.bg_shape_button_profi_pressed);
		textView.setOnTouchListener(tchListener);

	}

	private void setupProgressReports() {
		CheckBox chk = (CheckBox) findViewById(R.id.chkEnableProgressReports);
		boolean use = prefs2.isUseProgressReports();
		chk.setChecked(use);
		chk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
				prefs2.setUseProgressReports(checked);
			}

		});

	}

	/**
	 * The name aside, this opens a ColorPickerDialog and hands timeMillis with the picked color
	 * index to selectCalendar.
	 */
	private void showTimePicker(final long timeMillis) {
		final ColorPickerDialog picker = new ColorPickerDialog(this, darkDialog);

		Callback onColorSelected = new Callback() {
			@Override
			public void onCallback(Object value) {
				int colorIndex = picker.getSelectedColor();
				selectCalendar(timeMillis, colorIndex);
			}
		};

		picker.buildDialog(onColorSelected);
		picker.show();
	}

	private void updateDefaultCalendar() {

		View defaultCalendar = findViewById(R.id.llDefaultCalendar);
		View defaultCalendarButton = findViewById(R.id.btnDefaultCalendar);
		TextView defaultCalendarParent = (TextView) findViewById(R.id.txtDefaultCalendarParent);
		TextView defaultCalendarTitle = (TextView) findViewById(R.id.txtDefaultCalendarTitle);

		String id = prefs2.getDefaultCalendarId();

		Cursor cursor = calendarManager.getCalendarById(id);
		if (cursor != null) {
			if (cursor.getCount() > 0) {
				String title = cursor.getString(cursor.getColumnIndex(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME));
				String parent = cursor.getString(cursor.getColumnIndex(CalendarContract.Calendars.ACCOUNT_NAME));
				String color = cursor.getString(cursor.getColumnIndex(CalendarContract.Calendars.CALENDAR_COLOR));

				defaultCalendarTitle.setText(title);
				defaultCalendarParent.setText(parent);
				defaultCalendarParent.setVisibility(View.VISIBLE);

				int c = DateTimeUtils.parseColorWithoutAlpha(color);
				// The contrast color is computed from the brightened value, not the raw calendar
				// color.
				c = DateTimeUtils.ensureMinimumBrightness(c, 65.0f);

				int contrast = getContrastColor(c);

                defaultCalendarTitle.setTextColor(contrast);
				defaultCalendarParent.setTextColor(contrast);

                Drawable colorDrawable = dataStore.createColorDrawable(color);
                defaultCalendarButton.setBackground(colorDrawable);

			} else {

				// The fallback runs at most once. calendarIndex is set to a nonzero value before
				// the recursive call, so a second empty result hides the row instead of recursing
				// forever.
				if (calendarIndex == 0) {
					calendarIndex = 5;
					// This close is needed here because the return below skips the close after the
					// if block.
					cursor.close();
					// Asks prefs2 to pick a new default id before this method runs again with it.
					prefs2.findDefaultCalendarId();
					updateDefaultCalendar();
					return;
				} else {
					defaultCalendar.setVisibility(View.GONE);
				}

			}
			cursor.close();
		}

		// Captured after the calendar color may have been applied, so releasing the touch restores
		// that color rather than the layout default.
		final Drawable background = defaultCalendarButton.getBackground();

        defaultCalendarButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Press shows the orange drawable. Every other action, including move and cancel,
                // restores the captured background, and only ACTION_UP opens the selection.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    v.setBackgroundResource(R.drawable.bg_shape_orange_5corner);
                } else {
                    v.setBackground(background);
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        openGoogleCalendarSelection();
                    }
                }

                // Consuming every event keeps the later events, ACTION_UP among them, coming to
                // this listener.
                return true;
            }
        });

	}

	public static int getThemeBgRes() {
		if (theme == 1) {
			return R.color.theme_profi_blue_highlighter;
		}
		if (theme == 6) {
			return R.drawable.bg_shape_royalblue_newlight_light;
		} else if (theme == 3) {
			return R.drawable.bg_shape_dark_theme_forfilter;
		} else if (theme == 4) {
			return R.drawable.bg_shape_dark_theme_forfilter;
		}
		return R.drawable.bg_shape_app_alpha;

	}

	public static int getAppMoverRes() {
        return R.drawable.app_mover_newlight;
	}

	/**
	 * Both branches return the same resource for each theme, so the result does not depend on
	 * checked.
	 */
	public static int getMenuPressedRes(boolean checked) {
		if (checked) {
			if (theme == 6) {
				return R.drawable.menu_pressed_new_light;
			} else if (theme == 1) {
				return R.drawable.menu_profi_pressed;
			} else {
				return R.drawable.menu_pressed;
			}
		} else {
			if (theme == 6) {
				return R.drawable.menu_pressed_new_light;
			} else if (theme == 1) {
				return R.drawable.menu_profi_pressed;
			} else {
				return R.drawable.menu_pressed;
			}
		}

	}

	public static int getSubtaskButtonRes2() {
        if (theme == 6) {
            return R.drawable.btnaddsubtask_newlight_pressed;
        } else if (theme == 1) {
            return R.drawable.btnaddsubtask_newlight_pressed;
        } else {
            return R.drawable.btn_subtasks;
        }

	}

	public static int getCorneredSelectorRes() {
        if (theme == 6) {
            return R.drawable.bg_shape_selector_cornered_newlight;
        } else if (theme == 1) {
            return R.drawable.bg_shape_selector_cornered_newlight;
        } else {
            return R.drawable.bg_shape_selector_cornered;
        }
    }

	public static int getThemeColorOrNone() {
		if (theme == 6) {
			return getTextColorDim();
		} else if (theme == 1) {
			return getTextColorDim();
		} else {
			// -1 is returned for themes other than 1 and 6.
			return -1;
		}

	}

	private void refreshIsoCalendars() {

		LinearLayout container = (LinearLayout) findViewById(R.id.llHolderIsoTimerCal);
		// The container is cleared first, so calling this again does not duplicate rows.
		container.removeAllViews();

		List<CalendarInfo> calendars = new ArrayList<CalendarInfo>();

		String loginEmail = prefs2.getLoginEmail();
		// Calendars are listed only when a login email is set and the calendar provider is marked
		// available. Otherwise the container stays empty.
		boolean isCloud = DateTimeUtils.isNotEmpty(loginEmail) && prefs2.isUseCalendarProviderAvailable();

		if (isCloud) {
			Cursor cursor = calendarManager.getCalendarsForAccount(loginEmail);

			readCalendars(cursor, calendars);

			for (CalendarInfo calendar : calendars) {
				View view = createCalendarRow(calendar, false);
				container.addView(view);
			}
		}

	}

	private void setupReminderSound() {
		final CheckBox chk = (CheckBox) findViewById(R.id.chkReminderPlaySound);

		boolean use = prefs2.isUseSoundForReminder();
		chk.setChecked(use);

		// The sound options holder follows the checkbox, both at start and on every change.
		setReminderSoundVisible(use);

		chk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
				prefs2.setUseSoundForReminder(checked);

				setReminderSoundVisible(checked);
			}
		});

	}

	private void showOptionDialog(final String calendarId) {
        final ColorPickerDialog picker = new ColorPickerDialog(this, darkDialog);

		Callback onColorSelected = new Callback() {
			@Override
			public void onCallback(Object value) {
				int colorIndex = picker.getSelectedColor();
                saveCalendarColor(colorIndex, calendarId);
            }
        };

		picker.setCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface arg0) {
				// Cancelling the picker still saves a color, passing -1 as the index.
				saveCalendarColor(-1, calendarId);
			}
		});

		picker.buildDialog(onColorSelected);
		picker.show();

	}

	private void updateOrientationLabel(String orientation) {
		ImageView iv = (ImageView) findViewById(R.id.imgOrientation);
		TextView textView = (TextView) findViewById(R.id.txtOrientation);
		int resId;
		// Only these three exact, case-sensitive values are handled. Any other value returns
		// before either the image or the text is changed.
		if (orientation.equals("Auto")) {

			iv.setImageResource(R.drawable.orientation_auto);
			resId = R.string.Auto;
		} else if (orientation.equals("Landscape")) {
			iv.setImageResource(R.drawable.orientation_landscape);
			resId = R.string.Landscape;
		} else if (orientation.equals("Portrait")) {
			iv.setImageResource(R.drawable.orientation_portrait);
			resId = R.string.Portrait;
		} else {
			return;
		}
		textView.setText(getString(resId));
	}

	public static int getAlphaBgRes() {
        if (theme == 6) {
            return R.drawable.bg_shape_app_alpha_newlight;
        } else if (theme == 1) {
            return R.drawable.bg_shape_app_alpha_newlight;
        } else {
            return getAppBackgroundRes();
        }

	}

	public static int getHexColor(boolean b) {

		String color = "";
		if (b) {
			if (isDarkTheme()) {
				color = "f0f694";
			} else {
				color = "da4040";
			}

		} else {
			if (isDarkTheme()) {
				color = "6d6d6d";
			} else {
				color = "cccccc";
			}
		}

		// The six hex digits give an RGB value with no alpha. Subtracting 0x01000000 wraps it to
		// the opaque ARGB int. For example, 0xda4040 is 14303296, and 14303296 - 16777216 =
		// -2473920, which is 0xFFDA4040.
		int intFlash = Integer.parseInt(color, 16);

		return intFlash - 0x01000000;

	}

	public static int getCheckedEventRes() {
		if (fontSize == 12) {
			return R.drawable.taskevent_checked_dark;
		} else {
			return R.drawable.taskevent_checked_grey;
		}
	}

	public static int getLaterButtonRes() {
        if (theme == 6) {
            return R.drawable.btnlater_newlight;
        } else if (theme == 1) {
            return R.drawable.btnlater_newlight;
        } else {
            return R.drawable.btnlater;
        }

	}

	public static int getTasksSelectorRes() {
		if (theme == 1) {
			return R.drawable.bg_shape_selector_cornered_newlight;
		} else if (theme == 6) {
			return R.drawable.bg_shape_selector_cornered_newlight;
		} else if (theme == 3) {
			return R.drawable.bg_shape_selector_tasks_dark_brown;
		} else if (theme == 4) {
			return R.drawable.bg_shape_selector_tasks_dark_brown;
		}
		return R.drawable.bg_shape_selector_tasks;

	}

	public static int getTaskTextColor() {
		return getTextColorDefault();
	}

	private void setupReminderVibrate() {
		final CheckBox chk = (CheckBox) findViewById(R.id.chkReminderVibrate);
		boolean use = prefs2.isUseVibrationForReminder();
		chk.setChecked(use);

		chk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean checked) {
				prefs2.setUseVibrationForReminder(checked);
			}
		});
	}

	public static int getGoalsBgRes() {
		if (theme == 1) {
			return R.drawable.bg_shape_goals_outer_profi;
		} else if (theme == 6) {
			return R.drawable.bg_shape_goals_outer_newlight;
		} else if (theme == 3) {
			return R.drawable.bg_shape_black_theme_rounded;
		} else if (theme == 4) {
			return R.drawable.bg_shape_green_dark_theme_rounded;
		}
		return R.drawable.bg_shape_blue;
	}

	public static int getTextColorHex(boolean b) {
		String color;
		if (b) {
			if (isDarkTheme()) {
				color = "f0f694";
			} else {
				color = "da4040";
			}
		} else {
			if (isDarkTheme()) {
				color = "ececec";
			} else {
				if (theme == 1) {
					color = "707070";
				} else {
					color = "585858";
				}

			}
		}

		// This is the same conversion as in getHexColor. 0xececec becomes 0xFFECECEC.
		int intFlash = Integer.parseInt(color, 16);

		return intFlash - 0x01000000;

	}

	public static int getPressedEventRes() {
		if (fontSize == 12) {
			return R.drawable.taskevent_pressed;
		} else {
			return R.drawable.taskevent_pressed_grey;

		}

	}

	public static int getLaterPressedRes() {
        if (theme == 6) {
            return R.drawable.btnlater_newlight_pressed;
        } else if (theme == 1) {
            return R.drawable.btnlater_newlight_pressed;
        } else {
            return R.drawable.btnlater;
        }

	}

	private static int getTopbarBgRes() {
		if (theme == 6) {
			return R.color.bg_topbar_new_light;
		} else if (theme == 1) {
			return R.color.theme_profi_main_bg;
		} else {
			return getThemeBackgroundRes();
		}

	}

	public static int getAccentColor6() {
		String color = "ff5757";

		int intFlash = Integer.parseInt(color, 16);

		// 0xff5757 is 16734039. Minus 16777216 it gives -43177, which is 0xFFFF5757 as an opaque
		// color.
		return intFlash - 0x01000000;

	}

	private void onHolidaysToggled(boolean checked) {
		// The preference is saved first, so the text and button refreshed below read the new
		// value.
		prefs2.setShowHolidays(checked);

		initHolidaysText();

		setupHolidaysButton();

		// A country is asked for only when holidays are turned on.
		if (checked) {
			showCountryPicker();
		}

	}

	private void setupRepeatReminder() {
		CheckBox checkBox = (CheckBox) findViewById(R.id.chkRepeatReminderIfNotNoticed);
		boolean on = prefs2.isRepeatReminderIfUnnoticed();
		checkBox.setChecked(on);

		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton cBox, boolean isChecked) {

				prefs2.setRepeatReminderIfUnnoticed(isChecked);

			}
		});

		// The listener stays attached, but the option is hidden until the app has been started at
		// least 8 times.
		if (prefs2.getNumberOfStarts() < 8) {
			checkBox.setVisibility(View.GONE);
		}

	}

	private void showBackupIntervalDialog() {

		String[] backupIntervals = new String[] { getString(R.string.OFF), getString(R.string.EveryWeek),

				getString(R.string.EverySecondWeek), getString(R.string.EveryMonth) };

		final ItemsDialog dialog = new ItemsDialog(this);
		Callback onItemClicked = new Callback() {
			@Override
			public void onCallback(Object value) {
				Integer valObj = (Integer) value;
				int val = 0;
				// The callback index follows the order of backupIntervals. 0 (OFF) stays 0 days,
				// and 1, 2 and 3 map to 7, 14 and 30 days. Reordering the array changes the stored
				// interval.
				if (valObj == 1) {
					val = 7;
				} else if (valObj == 2) {
					val = 14;
				} else if (valObj == 3) {
					val = 30;
				}
				prefs2.setAutoBackupInterval(val);

				setupAutoBackupView();
				dialog.dismiss();
			}
		};

		String title = getString(R.string.AutomaticBackups);
		dialog.create(title, backupIntervals, onItemClicked).show();
	}

	private void setReminderSoundVisible(boolean show) {
		View container = findViewById(R.id.llReminderSoundHolder);
		container.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	public static int getTaskHeaderBgRes() {
		if (theme == 1) {
			return R.drawable.bg_shape_taskheader_new_light;
		} else if (theme == 6) {
			return R.drawable.bg_shape_taskheader_new_light;
		} else {
			return R.drawable.bg_shape_taskheader;
		}

	}

	public static int getSelectorBgRes() {
		return R.drawable.bg_shape_selector_newlight;

	}

	public static int getUncheckedEventRes() {
		if (fontSize == 12) {
			return R.drawable.taskevent_unchecked;
		} else
			return R.drawable.taskevent_unchecked_grey;
	}

	public static int getNowButtonRes() {
        if (theme == 6) {
            return R.drawable.btnnow_newlight;
        } else if (theme == 1) {
            return R.drawable.btnnow_newlight;
        } else {
            return R.drawable.btnnow;
        }

	}

	public static int getGhostWhiteColorRes() {
		return R.color.GhostWhite;
	}

	public static int getSubtleTextColor2() {
		int intFlash;
		if (theme == 1 || theme == 6) {
			intFlash = Integer.parseInt("888888", 16);
		} else {
			intFlash = Integer.parseInt("ececec", 16);
		}

		// Both branches give an opaque gray, for example 0x888888 becomes 0xFF888888.
		return intFlash - 0x01000000;

	}

	private void updateCloudStatus() {
		// With a valid login, cloud sync is switched on and the IsoTimer views are shown. Without
		// one, settings are reloaded only when online, and the views are hidden in both cases.
		if (prefs2.isLoginEmailValid()) {

			cloudAccountView.setText(prefs.getConfigValue("loginEmail"));
			cloudAccountView.setVisibility(View.VISIBLE);

			TextView lastBackupLabel = lastBackupText;
			lastBackupLabel.setVisibility(View.VISIBLE);

			long last = prefs2.getCloudSyncInterval();
			lastBackupText.setText(dataStore.formatDuration(last));

			btnStartMyDay.setVisibility(View.VISIBLE);

			prefs2.setSyncEnabled(AppSettings.SyncType.Cloud, true);
			setIsoTimerVisible(true);
		} else {
			if (calendarPermission.isInternetAvailable()) {
				reloadSettings();
			} else {
				Toast.makeText(Settings.this, getString(R.string.NoInternetConnectionAvailable), Toast.LENGTH_SHORT)
						.show();
			}
			setIsoTimerVisible(false);
		}

	}

	private void setupBirthdays() {
		final CheckBox chk = (CheckBox) findViewById(R.id.chkShowBirthdays);
		chk.setChecked(prefs2.isShowBirthdays());

		setupBirthdaysButton();

		chk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
				toggleWithPermission(checked, chk);

			}
		});
	}

	private void showCountryPicker() {

		CalendarProvider calProvider = new CalendarProvider(this);
		List<String> countries2 = calProvider.getCountries();
		// The dialog index is used directly into this array, so it must keep the list order.
		final String countries[] = countries2.toArray(new String[countries2.size()]);

		final ItemsDialog dialog = new ItemsDialog(this);
		Callback onItemClicked = new Callback() {
			@Override
			public void onCallback(Object value) {
				int selected = (Integer) value;

				String country = countries[selected];
				importCalendar(country, selected);
				dialog.dismiss();
			}
		};

		DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface arg0) {
				// Cancelling the country choice clears the checkbox and runs the off path, so
				// holidays are never left enabled without a country.
				CheckBox chk = (CheckBox) findViewById(R.id.chkShowHolidays);
				chk.setChecked(false);
				onHolidaysToggled(false);
			}
		};

		dialog.setOnCancelListener(onCancel);

		String title = getString(R.string.ChooseCountry);
		dialog.create(title, countries, onItemClicked).show();

	}

	private void setRemindersVisible(boolean show) {
		View container = findViewById(R.id.llRemindersInner);
		container.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	public static int getHeaderBgRes() {
		if (theme == 1) {
			return R.color.theme_profi_blue_highlighter;
		} else if (theme == 6) {
			return R.drawable.bg_shape_topmenu_new_light;
		} else {
			return R.drawable.bg_shape_taskheader;
		}
	}

	public static int getBulletColorRes() {
		if (!isDarkTheme()) {
			return R.color.dialog_lists_bullet_hastasks;
		} else {
			return R.color.dialog_lists_bullet_hastasks_dark;
		}
	}

	public static int getTodoPaleRes(boolean inTablet) {
		if (inTablet) {
			if (theme == 6) {
				return R.drawable.todo_newlight_pale_tablet;
			} else if (theme == 1) {
				return R.drawable.todo_newlight_pale_tablet;
			} else {
				return R.drawable.todo_pale_tablet;
			}
		} else {
			if (theme == 6) {
				return R.drawable.todo_pale_new_light;
			} else if (theme == 1) {
				return R.drawable.todo_pale_profi;
			} else {
				return R.drawable.todo_pale;
			}
		}

	}

	public static int getNowPressedRes() {
        if (theme == 6) {
            return R.drawable.btnnow_newlight_pressed;
        } else if (theme == 1) {
            return R.drawable.btnnow_newlight_pressed;
        } else {
            return R.drawable.btnnow;
        }

	}

	public static int getDialogHeaderRes2() {
		if (theme == 1) {
			return R.drawable.bg_shape_dialog_header_newlight;
		} else if (theme == 6) {
			return R.drawable.bg_shape_dialog_header_newlight;
		} else if (theme == 3) {
			return R.drawable.bg_shape_app_alpha5;
		} else if (theme == 4) {
			return R.drawable.bg_shape_app_alpha5;
		}
		return R.drawable.bg_shape_blue_theme_rounded;

	}

	public static int getDarkTextColor() {

		if (isDarkTheme())
			return Integer.parseInt("4d4d4d", 16) - 0x01000000;
		else
			return getTextColorGrey();
	}
}
