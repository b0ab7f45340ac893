package com.selnevik.egoTimer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import callbacks.Callback;
import com.selnevik.egoTimer.SideActivities.Diary;
import com.selnevik.egoTimer.SideActivities.SelectGoogleCalendars_ForEditApp_Internal;
import com.selnevik.egoTimerPlus.R;
import java.util.Calendar;
import app.ui.HeaderStyler;
import app.ui.TouchFeedbackListener;
import app.util.AppSettings;

@SuppressLint("InlinedApi")
public class Settings extends Activity {
	TextView birthdaysButton;
	TextView diaryButton;
	TextView chooseCountryButton;
	TextView pushNotifications;
	TextView feed;
	View mainView;
	String stringValue;
	boolean reloadRequested = false;
	BroadcastReceiver broadcastReceiver;
	/**
	 * Every static getter below branches on this shared value. Themes not matched explicitly fall
	 * through to each getter's last return.
	 */
	public static int theme = 6;
	AppSettings prefs2;
	public static final String[] accountTypes = new String[] { "AT" };

	public static boolean refreshNeeded = false;

	public static boolean restartNeeded = false;

	public enum SettingsSection {
		None,
		Calendar,
		Sync,
		Plan,
		Tasks,
		Reminders,
		Widgets,
		General
	}

	public enum ViewType {
		Task,
		TaskCategory,
		Daily,
		Weekly,
		Weekly_Horiz,
		Monthly,
		Notes
	}

	public static int getSecondaryTextColor3() {
		// Themes 1 and 6 share one value. Every other theme gets -1, which is opaque white as an
		// ARGB int.
		if (theme == 1)
			return -7829368;
		else if (theme == 6)
			return -7829368;
		return -1;
	}

	// Highlight colour is only used in the profi theme
	public static int getHighlighterColorRes(boolean highlighted) {
		if (highlighted && isProfiTheme())
			return R.color.theme_profi_blue_highlighter;
		// Returns 0, meaning no resource, unless highlighted and in the profi theme.
		return 0;
	}

	private void setupBirthdaysButton() {
		this.birthdaysButton = ((TextView) findViewById(R.id.btnBirthdays));
		this.birthdaysButton.setTextColor(Settings.getPrimaryColor());
		this.birthdaysButton.setBackgroundResource(Settings
				.getDialogHeaderRes2());
		// The button is shown only while birthdays are enabled in the stored settings.
		this.birthdaysButton
				.setVisibility(this.prefs2.isShowBirthdays() ? View.VISIBLE
						: View.GONE);

		// The idle background matches the one set above, so the button looks the same before and
		// after a touch.
		int bgIdle = Settings.getDialogHeaderRes2();
		int bgPressed = R.drawable.bg_shape_orange_5corner;
		this.birthdaysButton.setOnTouchListener(new TouchFeedbackListener(
				new Callback() {
					@Override
					public void call(Object param) {
						Settings.this.ensureCalendarAccess();
					}
				}, null, bgIdle, bgPressed,
				TouchFeedbackListener.defaultSlop));
	}

	private void setRadioTextColor(int id) {
		((RadioButton) findViewById(id)).setTextColor(Settings
				.getThemeTextGreyColor());
	}

	private void openDiary() {
		Intent i = new Intent(Settings.this, Diary.class);
		// Day and year are read when the user taps, from the device's default calendar, so the
		// diary opens on today's entry. 343 is the request code for the result.
		Calendar c = Calendar.getInstance();
		int dayToShow = c.get(Calendar.DAY_OF_YEAR);
		int yearToShow = c.get(Calendar.YEAR);
		i.putExtra("EXTRA_DAY_OF_YEAR", dayToShow);
		i.putExtra("EXTRA_YEAR", yearToShow);
		startActivityForResult(i, 343);
	}

	public static int getBackgroundColorRes() {
		if (theme == 1)
			return R.color.black;
		if (theme == 3)
			return R.color.black_theme_dark;
		else if (theme == 4)
			return R.color.green_dark_theme_dark;
		return R.color.black;
	}

	public static int getCardBackgroundRes() {
		if (theme == 6 || theme == 1) {
			return R.drawable.bg_shape_white_grey_border;
		}
		return R.drawable.bg_shape_white_5corner;
	}

	public static int getDialogBackgroundRes() {
		if (theme == 1)
			return R.drawable.gradient_dialog_newlight;
		else if (theme == 6)
			return R.drawable.gradient_dialog_newlight;
		else if (theme == 3)
			return R.color.black_theme_settings;
		else if (theme == 4)
			return R.color.green_dark_theme_settings;
		return R.color.GhostWhite;
	}

	public static int getPlusButtonRes(boolean b) {
		if (theme == 6) {
			if (b) {
				return R.drawable.plus3_newlight_pressed;
			}
			return R.drawable.plus3_newlight;
		}
		if (theme == 1) {
			if (b) {
				return R.drawable.plus3_newlight_pressed;
			}
			return R.drawable.plus3_newlight;
		}
		return R.drawable.plus3;

	}

	public static int getBorderColor() {
		int i = 0;
		if (theme == 3 || theme == 6) {
			String colorString = "686868";
			i = Integer.parseInt(colorString, 16);
		} else if (theme == 4) {
			String colorString = "2a432d";
			i = Integer.parseInt(colorString, 16);
		} else if (theme == 1) {
			String colorString = "686868";
			i = Integer.parseInt(colorString, 16);
		} else {
			// Worked example: "686868" parses to 6842472, and 6842472 - 16777216 = -9934744, which
			// is 0xFF686868 as a signed int. The other hex strings in this class get the same full
			// alpha.
			String colorString = "828282";
			i = Integer.parseInt(colorString, 16);
		}
		// make the colour fully opaque
		i = i - 16777216;
		return i;
	}

	public static int getMutedTextColor() {
		return getSecondaryTextColor3();
	}

	public static int getSundayColorRes() {
		if (theme == 3)
			return R.color.weekly_horiz_sunday_black;
		else if (theme == 6)
			return R.color.weekly_horiz_sunday_newlight;
		else if (theme == 4)
			return R.color.weekly_horiz_sunday_green;
		else if (theme == 1)
			return 0;
		else
			return R.color.weekly_horiz_sunday_light;
	}

	private void setupHolidaysButton() {
		this.chooseCountryButton = ((TextView) findViewById(R.id.btnChooseCountryHolidays));
		this.chooseCountryButton.setTextColor(Settings.getPrimaryColor());
		this.chooseCountryButton.setBackgroundResource(Settings
				.getDialogHeaderRes2());
		// The button is shown only while holidays are enabled in the stored settings.
		this.chooseCountryButton
				.setVisibility(this.prefs2.isShowHolidays() ? View.VISIBLE
						: View.GONE);

		int bgIdle = Settings.getDialogHeaderRes2();
		int bgPressed = R.drawable.bg_shape_orange_5corner;
		this.chooseCountryButton
				.setOnTouchListener(new TouchFeedbackListener(
						new Callback() {
							@Override
							public void call(Object param) {
								Settings.this.showCountryPicker();
							}
						}, null, bgIdle, bgPressed,
						TouchFeedbackListener.defaultSlop));
	}

	private void setupFileSourceRadios() {
		final RadioButton r1 = (RadioButton) findViewById(R.id.radioChooseFilesFromSDCard);
		final RadioButton r2 = (RadioButton) findViewById(R.id.radioChooseFilesFromFileSystem);
		if (this.prefs2.isChooseFilesFromSdCard()) {
			r1.setChecked(true);
			r2.setChecked(false);
		} else {
			r1.setChecked(false);
			r2.setChecked(true);
		}
		// Each listener sets both buttons and the preference, so exactly one stays checked and it
		// always matches the stored choice.
		r1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				r1.setChecked(true);
				r2.setChecked(false);
				Settings.this.prefs2.setChooseFilesFromSdCard(true);
			}
		});
		r2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				r1.setChecked(false);
				r2.setChecked(true);
				Settings.this.prefs2.setChooseFilesFromSdCard(false);
			}
		});
	}

	public static int getWindowBackgroundRes() {
		if (theme == 1)
			return R.color.new_light_theme_light;
		if (theme == 6)
			return R.color.new_light_theme_light;
		if (theme == 3)
			return R.color.agenda_bg_blacktheme_header;
		// Theme 4 returns the same as the default and is listed separately only by condition.
		if (theme == 4)
			return getThemeBackgroundRes();
		return getThemeBackgroundRes();
	}

	public static int getAllDayTimePickerRes() {
		if (theme == 6 || theme == 1)
			return R.drawable.bg_shape_timepicker_newlight_allday;
		return R.drawable.bg_shape_timepicker_allday;
	}

	public static int getDialogGradientRes() {
		if (theme == 1)
			return R.drawable.gradient_dialog_newlight;
		else if (theme == 6)
			return R.drawable.gradient_dialog_newlight;
		// Only the light themes 1 and 6 get the gradient. All others reuse the settings
		// background.
		return Settings.getSettingsBackground();
	}

	public static int getPlusListButtonRes(boolean b) {
		if (theme == 1) {
			if (b) {
				return R.drawable.plus5_list_newlight_pressed;
			}
			return R.drawable.plus5_list_newlight;
		}
		if (theme == 6) {
			if (b) {
				return R.drawable.plus5_list_newlight_pressed;
			}
			return R.drawable.plus5_list_newlight;
		} else if (theme == 3)
			return R.drawable.plus5_list_yellow;
		else if (theme == 4)
			return R.drawable.plus5_list_yellow;
		return R.drawable.plus5_list;
	}

	public static int getAccentColor() {
		int ret = 1;

		String colorString = "f17b65";
		if (theme == 6) {
			colorString = "f17b65";
		} else if (theme == 1) {
			// Theme 6 keeps the initial "f17b65". Every theme except 1 and 6 falls back to opaque
			// white.
			colorString = "b3b3b3";
		} else {
			colorString = "ffffff";
		}
		ret = Integer.parseInt(colorString, 16);
		ret = ret - 16777216;
		return ret;
	}

	public static int getHintColor(boolean onWhite) {
		int ret = 1;

		String colorString = "ffffff";
		// Parsed as (!onWhite && theme == 6) || theme == 1, so theme 1 always gets the grey hint,
		// while theme 6 gets it only when onWhite is false.
		if (!onWhite && theme == 6 || theme == 1) {
			colorString = "7a7a7a";
			ret = Integer.parseInt(colorString, 16);
			ret = ret - 16777216;
		} else {
			ret = Color.WHITE;
		}

		return ret;
	}

	public static int getTodayBackgroundRes() {
		if (isProfiTheme())
			return R.color.theme_profi_alpha1;
		else if (!isDarkTheme()) {
			return R.color.light_theme_daily_bg_alpha;
		} else {
			return R.color.dark_theme_weekly_bg_today;
		}
	}

	private void setupCreateIsoTimerCalendar() {
		ImageView imgBtn = (ImageView) findViewById(R.id.btnCreateIsoTimerCalendar);
		View txtBtn = (View) findViewById(R.id.txtCreateIsoTimerCalendar);
		// All three conditions must hold for the entry to be shown. The listeners are still
		// attached when it is hidden, and both the icon and the text open the same dialog.
		if (!this.prefs2.isAutoSyncCloud()
				|| !this.prefs2.isLoginEmailValid()
				|| !this.prefs2.isUseCalendarProviderAvailable()) {
			imgBtn.setVisibility(View.GONE);
			txtBtn.setVisibility(View.GONE);
		}

		imgBtn.setOnTouchListener(new TouchFeedbackListener(new Callback() {
			@Override
			public void call(Object param) {
				Settings.this.showAddCalendarDialog();
			}
		}, null, getDialogButtonBackground(),
				R.drawable.bg_shape_orange_5corner,
				TouchFeedbackListener.defaultSlop));

		txtBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Settings.this.showAddCalendarDialog();
			}
		});
	}

	private void setupCleanUpModeRadios(boolean setListeners) {
		final RadioButton r1 = (RadioButton) findViewById(R.id.radioCleanUpModeSelectMostImportant);
		final RadioButton r2 = (RadioButton) findViewById(R.id.radioCleanUpModeGoThrough);
		final RadioButton r3 = (RadioButton) findViewById(R.id.radioCleanUpModeLetMeChooseEveryTime);
		String modeCleanUp = this.prefs2.getCleanupMode();
		// The stored mode must be non-null. Any value other than GoThrough or SelectMostImportant,
		// including LetMeChoose or an unknown string, checks the third button.
		if (modeCleanUp.equals(AppSettings.CleanupMode.GoThrough.toString())) {
			r1.setChecked(false);
			r2.setChecked(true);
			r3.setChecked(false);
		} else if (modeCleanUp
				.equals(AppSettings.CleanupMode.SelectMostImportant.toString())) {
			r1.setChecked(true);
			r2.setChecked(false);
			r3.setChecked(false);
		} else {
			r1.setChecked(false);
			r2.setChecked(false);
			r3.setChecked(true);
		}

		if (setListeners) {
			r1.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Settings.this.prefs2
							.setCleanupMode(AppSettings.CleanupMode.SelectMostImportant);
					// Passing false only re-reads the stored mode and refreshes the check marks,
					// so the listeners are not registered again on every click.
					setupCleanUpModeRadios(false);
				}
			});
			r2.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Settings.this.prefs2.setCleanupMode(AppSettings.CleanupMode.GoThrough);
					setupCleanUpModeRadios(false);
				}
			});
			r3.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Settings.this.prefs2.setCleanupMode(AppSettings.CleanupMode.LetMeChoose);
					setupCleanUpModeRadios(false);
				}
			});
		}
	}

	private void openGoogleCalendarSelection() {
		Intent i = new Intent(this,
				SelectGoogleCalendars_ForEditApp_Internal.class);
		// The flag is sent as the string "true", not a boolean, so the receiver has to read it as
		// a String extra.
		i.putExtra("ForDefault", "true");
		// Request code 50 identifies this result in the activity's result handling.
		startActivityForResult(i, 50);
	}

	public static int getAgendaHeaderTodayColorRes() {
		if (theme == 3)
			return R.color.agenda_bg_blacktheme_header_today;
		else if (theme == 6)
			return R.color.agenda_header_today_newlight;
		else if (theme == 1)
			return R.color.agenda_header_today_newlight;
		return R.color.agenda_header_today;

	}

	public static int getHeaderTextColorRes() {
		// This depends on screen layout size, not on the theme.
		if (isSmallLayout())
			return R.color.GhostWhite;
		else
			return R.color.Grey50Percent;

	}

	public static int getDialogHeaderRes() {
		if (theme == 6)
			return R.drawable.bg_shape_dialog_header_newlight;
		else if (theme == 1)
			return R.drawable.bg_shape_dialog_header_newlight;
		return R.drawable.bg_shape_app_alpha5;
	}

	public static int getSeparatorColor(Context c) {
		int ret = 1;
		if (theme == 6) {
			ret = ContextCompat.getColor(c, R.color.DarkGrey);
		} else if (theme == 1) {
			ret = ContextCompat.getColor(c, R.color.DarkGrey);
		} else {
			ret = ContextCompat.getColor(c, R.color.LightGrey2);
		}
		return ret;
	}

	public static int getProfiRedColorRes() {
		return R.color.theme_profi_red;
	}

	public static int getSubtitleColor2() {
		int subtitleColor2 = 1;
		// Only theme 4 has its own value. Every other theme uses the muted text colour, as
		// getDisabledIconColor does.
		if (theme == 4) {
			String colorString = "4d4d4d";
			subtitleColor2 = Integer.parseInt(colorString, 16);
			subtitleColor2 = subtitleColor2 - 16777216;
		} else {
			subtitleColor2 = getTextColorMuted();
		}
		return subtitleColor2;
	}

	public static int getErrorTextColor() {
		int ret = 1;

		// The dark or light default is picked first, and themes 1 and 6 then override it with the
		// same value.
		String colorString = isDarkTheme() ? "ffdede" : "ffe1e1";
		if (theme == 6 || theme == 1) {
			colorString = "eb4526";
		}

		ret = Integer.parseInt(colorString, 16);
		ret = ret - 16777216;
		return ret;
	}

	private void setupDiaryButton() {
		this.diaryButton = ((TextView) findViewById(R.id.btnDiary));
		this.diaryButton.setTextColor(Settings.getPrimaryColor());
		this.diaryButton.setBackgroundResource(Settings
				.getDialogHeaderRes2());

		// The password checkbox may be absent from the current layout, so it is null-checked
		// before use, unlike the diary button.
		View chkDiaryPassword = findViewById(R.id.chkUsePasswordDiary);
		if (this.prefs2.isUseDiary()) {
			this.diaryButton.setVisibility(View.VISIBLE);
			if (chkDiaryPassword != null) {
				chkDiaryPassword.setVisibility(View.VISIBLE);
			}
		} else {
			this.diaryButton.setVisibility(View.GONE);
			if (chkDiaryPassword != null) {
				chkDiaryPassword.setVisibility(View.GONE);
			}
		}

		int bgIdle = Settings.getDialogHeaderRes2();
		int bgPressed = R.drawable.bg_shape_orange_5corner;
		this.diaryButton.setOnTouchListener(new TouchFeedbackListener(
				new Callback() {
					@Override
					public void call(Object param) {
						// With a diary password stored, the diary opens only through the password
						// check.
						if (Settings.this.prefs2.isPasswordDiarySet()) {
							Settings.this.verifyDiaryPasswordThenOpen();
						} else {
							Settings.this.openDiary();
						}
					}
				}, null, bgIdle, bgPressed,
				TouchFeedbackListener.defaultSlop));
	}

	private void setupReminderModeRadios() {
		final RadioButton r1 = (RadioButton) findViewById(R.id.radioReminderModeNotification);
		final RadioButton r2 = (RadioButton) findViewById(R.id.radioReminderModePopup);
		final CheckBox chk = (CheckBox) findViewById(R.id.chkRepeatReminderIfNotNoticed);
		String reminderMode = this.prefs2.getReminderMode();
		// Any stored mode other than Notification is shown as pop-up, with the repeat box visible.
		if (reminderMode.equals(AppSettings.ReminderMode.Notification
				.toString())) {
			r1.setChecked(true);
			r2.setChecked(false);
			chk.setChecked(false);
			chk.setVisibility(View.GONE);
		} else {
			r1.setChecked(false);
			r2.setChecked(true);
			chk.setVisibility(View.VISIBLE);
		}
		r1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				r1.setChecked(true);
				r2.setChecked(false);
				Settings.this.prefs2
						.setReminderMode(AppSettings.ReminderMode.Notification);

				// Repeat-if-unnoticed only applies in pop-up mode, so switching to Notification
				// clears the stored flag as well as hiding and unchecking the box.
				Settings.this.prefs2.setRepeatReminderIfUnnoticed(false);
				chk.setChecked(false);
				chk.setVisibility(View.GONE);
			}
		});
		r2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				r1.setChecked(false);
				r2.setChecked(true);
				Settings.this.prefs2
						.setReminderMode(AppSettings.ReminderMode.PopUp);
				chk.setVisibility(View.VISIBLE);
			}
		});
	}

	private void reloadSettings() {
		openUserDataDialog();
	}

	public static int getWhiteColor3() {
		return Color.WHITE;
	}

	/**
	 * On tablets, themes other than 1 and 6 use the general calendar icon. On phones, theme 1 gets
	 * its own profi drawable.
	 */
	public static int getCalendarDayDrawable(boolean isTablet) {
		if (isTablet) {
			if (theme == 6) {
				return R.drawable.cal_today_newlight_tablet;
			} else if (theme == 1) {
				return R.drawable.cal_today_newlight_tablet;
			} else {
				return getCalendarIcon(isTablet);
			}
		} else if (theme == 3)
			return R.drawable.cal_daily_dark_brown;
		else if (theme == 6)
			return R.drawable.cal_today_new_light;
		else if (theme == 4)
			return R.drawable.cal_daily_dark_brown;
		else if (theme == 1)
			return R.drawable.cal_profi_today;
		return R.drawable.cal_daily;
	}

	public static int getDisabledIconColor() {
		int disabledIconColor = 1;
		if (theme == 4) {
			String colorString = "4d4d4d";
			disabledIconColor = Integer.parseInt(colorString, 16);
			disabledIconColor = disabledIconColor - 16777216;
		} else {
			disabledIconColor = getTextColorMuted();
		}
		return disabledIconColor;
	}

	public static int getAppointmentAdderRes() {
		if (theme == 1)
			return R.drawable.appointment_adder_white_newlight;
		else if (theme == 6)
			return R.drawable.appointment_adder_white_newlight;
		else if (theme == 3)
			return R.drawable.appointment_adder_black;
		else if (theme == 4)
			return R.drawable.appointment_adder_green;
		else
			return R.drawable.appointment_adder_blue;
	}

	public static ColorDrawable getLightGreyDrawable(Activity activity) {
		return new ColorDrawable(ContextCompat.getColor(activity, R.color.AlphaLightGrey));
	}

	public static int getIconTintColor() {

		int iconTintColor = 1;

		String colorString = "f9f9f9";
		// Both branches use the same parse-and-make-opaque step and differ only in the hex string.
		if (theme == 6 || theme == 1) {
			colorString = "737373";
			iconTintColor = Integer.parseInt(colorString, 16);
			iconTintColor = iconTintColor - 16777216;
		} else {
			iconTintColor = Integer.parseInt(colorString, 16);
			iconTintColor = iconTintColor - 16777216;
		}
		return iconTintColor;
	}

	public static int getTransparentColor() {
		// Alpha 0, so the colour is fully transparent whatever the RGB part.
		return 0x00000000;
	}

	private void setupTitleBar() {
		final Settings activity = this;
		Callback backCallback = new Callback() {

			@Override
			public void call(Object param) {
				activity.goBackToParent();
			}
		};
		// The back action goes through goBackToParent rather than finishing here directly.
		HeaderStyler.setupTitle(this, getString(R.string.Settings), backCallback);
		applyHeaderTheme();
	}

	private void setupMenuIcons() {
		ImageView imgCalendar = (ImageView) findViewById(R.id.imgCalendar);
		ImageView imgTasks = (ImageView) findViewById(R.id.imgTasks);
		ImageView imgReminders = (ImageView) findViewById(R.id.imgReminders);
		ImageView imgWidgets = (ImageView) findViewById(R.id.imgWidgets);
		ImageView imgPlanning = (ImageView) findViewById(R.id.imgPlanning);
		ImageView imgSync = (ImageView) findViewById(R.id.imgSync);
		ImageView imgGeneral = (ImageView) findViewById(R.id.imgGeneral);

		imgCalendar.setImageResource(Settings.getAppointmentsSettingsIcon());
		imgTasks.setImageResource(Settings.getTasksIconRes());
		imgWidgets.setImageResource(Settings.getWidgetsIconRes());
		imgPlanning.setImageResource(Settings.getGoalsSettingsIcon());
		imgSync.setImageResource(Settings.getSyncIconRes());
		imgGeneral.setImageResource(Settings.getGeneralSettingsIcon());
		imgReminders.setImageResource(Settings.getRemindersIcon());
	}

	/**
	 * The caller's code comes back with the result, so one picker can serve several sound
	 * settings. The chooser wraps the intent, and the read grant lets the returned audio URI be
	 * opened.
	 */
	private void pickAudioFile(int code) {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_GET_CONTENT);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.setType("audio/*");
		startActivityForResult(
				Intent.createChooser(intent, getString(R.string.SelectAudio)),
				code);
	}

	public static int getAppBackgroundRes() {
		if (theme == 1)
			return R.drawable.bg_shape_app_alpha6;
		if (theme == 6)
			return R.drawable.bg_shape_app_alpha6;
		return R.drawable.bg_shape_app_alpha2;
	}
}
