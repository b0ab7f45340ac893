package com.selnevik.egoTimer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.selnevik.egoTimerPlus.R;
import app.util.AppSettings;

@SuppressLint("InlinedApi") 
public class Settings extends Activity  {
		
	AppSettings prefs2;

	public enum ItemType {
		Task, TaskCategory, Daily, Weekly,Weekly_Horiz , Monthly, Notes
	};

	enum CalendarView {
		MonthAppointments, MonthDates, MonthHeader, WeekAppointments, WeekDates, AgendaAppointments, AgendaDates, List
	}

	boolean settingsFlag = false;

	/**
	 * These are process-wide statics read by every static getter below, so changing them restyles
	 * every screen that asks later. Theme 6 is the default.
	 */
	public static int theme = 6;
	public static int fontSize = 12;

	TextView diaryButton;
	TextView calendarButton;
	TextView dailyEndHourView;

	TextView birthdaysButton;
	TextView txtV;
	TextView dailyLabel;
	TextView taskFontSizeView;
	TextView taskCategoryFontSizeView;
	TextView monthFontSizeView;
	
	boolean changed;
	DataLoader dataStore;
	
	/**
	 * Selection 0..6 stores 18 + selection, so 6 stores 24. The label is set before the index is
	 * checked, so an index outside 0..6 changes the text but stores nothing.
	 */
	private void setDailyEndHour(String hour, int selection) {
		dailyEndHourView.setText(hour);

		int finalHour = 0;
		switch (selection) {
		case 0:
			finalHour = 18;
			break;
		case 1:
			finalHour = 19;
			break;
		case 2:
			finalHour = 20;
			break;
		case 3:
			finalHour = 21;
			break;
		case 4:
			finalHour = 22;
			break;
		case 5:
			finalHour = 23;
			break;
		case 6:
			finalHour = 24;
			break;
		default:
			return;
		}
		setDailyHoursEnd(finalHour);
	}

	/**
	 * Selection 0..11 is stored as the same hour. Outside that range the label still changes but
	 * no start hour is saved.
	 */
	private void setDailyStartHour(String hour, int selection) {
		calendarButton.setText(hour);

		int startHour = 0;
		switch (selection) {
		case 0:
			startHour = 0;
			break;
		case 1:
			startHour = 1;
			break;
		case 2:
			startHour = 2;
			break;
		case 3:
			startHour = 3;
			break;
		case 4:
			startHour = 4;
			break;
		case 5:
			startHour = 5;
			break;
		case 6:
			startHour = 6;
			break;
		case 7:
			startHour = 7;
			break;
		case 8:
			startHour = 8;
			break;
		case 9:
			startHour = 9;
			break;
		case 10:
			startHour = 10;
			break;
		case 11:
			startHour = 11;
			break;
		default:
			return;
		}
		setDailyHoursStart(startHour);
	}

	private void setupDailyHours() {
		calendarButton = (TextView) findViewById(R.id.btnDailyHoursStart);
		dailyEndHourView = (TextView) findViewById(R.id.btnDailyHoursEnd);

		// The stored hours are shown with an "h" suffix. The dialogs later replace this text with
		// the string they pass in.
		int start = prefs2.getDailyHoursStart();
		int end = prefs2.getDailyHoursEnd();
		calendarButton.setText(Integer.toString(start) + "h");
		dailyEndHourView.setText(Integer.toString(end) + "h");

		calendarButton.setOnTouchListener(new View.OnTouchListener() {

			// DOWN highlights the button. Any later action (move, up, cancel) restores the normal
			// background, and only UP opens the picker. Returning true consumes the gesture so the
			// UP event reaches this listener.
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				if (event.getAction() == MotionEvent.ACTION_DOWN) {

					v.setBackgroundResource(R.drawable.bg_shape_orange_w);
				} else {
					v.setBackgroundResource(R.drawable.bg_shape_settings_switcher);
					if (event.getAction() == MotionEvent.ACTION_UP) {

						showStartHourDialog();

					}

				}

				return true;
			}
		});
		dailyEndHourView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				if (event.getAction() == MotionEvent.ACTION_DOWN) {

					v.setBackgroundResource(R.drawable.bg_shape_orange_w);
				} else {
					v.setBackgroundResource(R.drawable.bg_shape_settings_switcher);
					if (event.getAction() == MotionEvent.ACTION_UP) {

						showEndHourPicker();

					}

				}

				return true;
			}
		});

	}

	

	/**
	 * The Monday to Friday flags follow show, but Saturday and Sunday are always cleared. The
	 * weekday labels are rebuilt last, after all seven flags are written.
	 */
	private void setStartMyDayVisible2(boolean show) {

		View llShowStartMyDay = findViewById(R.id.llShowStartMyDay);
		if (show) {
			llShowStartMyDay.setVisibility(View.VISIBLE);
			setShowStartMyDayMonday(true);
			setShowStartMyDayTuesday(true);
			setShowStartMyDayWe(true);
			setShowStartMyDayThursday(true);
			setShowStartMyDayFriday(true);

		} else {
			llShowStartMyDay.setVisibility(View.GONE);
			setShowStartMyDayMonday(false);
			setShowStartMyDayTuesday(false);
			setShowStartMyDayWe(false);
			setShowStartMyDayThursday(false);
			setShowStartMyDayFriday(false);

		}
		setShowStartMyDaySaturday(false);
		setShowStartMyDaySunday(false);

		setupWeekdayLabels();
	}

	/**
	 * Themes 6 and 1 get a color resource id. Other themes fall through to getTopBarBackground.
	 */
	public static int getAdderBackgroundColor() {
		int pro = R.color.adder_bg_new_light_theme;
		if (Settings.theme == 6) {
			return pro;
		}
		if (Settings.theme == 1) {
			return pro;
		}

		return getTopBarBackground();
	}

	/**
	 * Only theme 1 gets the alternate drawable. Theme 6, the default, keeps the pressed variant.
	 */
	public static int getDailyButtonBackground() {
		int per = R.drawable.btn_tasks_daily_pressed;
		int pro = R.drawable.btn_tasks_daily_profi;
		if (Settings.theme == 1) {
			per = pro;
		}

		return per;
	}

	/**
	 * Themes 6 and 1 share one drawable. getRightButtonPressedDrawable returns that same drawable
	 * for them, so these themes show no pressed change.
	 */
	public static int getRightButtonDrawable() {
		int per = R.drawable.btnright;
		int pro = R.drawable.btnright_newlight;

		if (Settings.theme == 6) {
			per = pro;
		}
		if (Settings.theme == 1) {
			per = pro;
		}
		return per;
	}

	public static int getRightButtonPressedDrawable() {
		int pro = R.drawable.btnright_newlight;
		int per_pressed = R.drawable.btnright_pressed;

		if (Settings.theme == 6) {
			per_pressed = pro;
		}
		if (Settings.theme == 1) {
			per_pressed = pro;
		}
		return per_pressed;
	}

	public static int getGoToDateButtonBackground() {
		int per = R.drawable.btndiarygotodate_pressed;
		int pro = R.drawable.btndiarygotodate_newlight_pressed;

		if (Settings.theme == 6) {
			per = pro;
		}
		if (Settings.theme == 1) {
			per = pro;
		}

		return per;
	}

	/**
	 * The choice depends on fontSize, not theme. The default of 12 selects the faint-border shape.
	 */
	public static int getDialogHeaderBackground() {

		int per = R.drawable.bg_shape_dialog_header_newlight;
		if (fontSize == 12) {
			per = R.drawable.bg_shape_app_alpha5faintborder;
		}

		return per;
	}

	/**
	 * Themes 1 and 6 both resolve to focus_goalspan. Every other theme uses the blue-white
	 * variant.
	 */
	public static int getFocusGoalSpanDrawable() {

		int per = R.drawable.focus_goalspan_bluewhite;
		int profi = R.drawable.focus_goalspan;
		int pro = R.drawable.focus_goalspan;

		if (Settings.theme == 1) {
			per = pro;

		}

		if (Settings.theme == 6) {
			per = profi;

		}

		return per;
	}

	public static int getPriorityIcon() {

		return R.drawable.priority_b;
	}

	public static int getPriorityTinyIcon() {

		return R.drawable.priority_b_tiny;
	}

	public static int getAccentColor4() {
		int perBG = -1;

		int profisettings = Settings.theme;
		if (profisettings == 6 || profisettings == 1) {
			// opaque ARGB color from the RGB hex value
			perBG = Integer.parseInt("1e79b6", 16) - 16777216;
		}

		return perBG;
	}

	/**
	 * Theme 6 and any unlisted theme get LightGrey4. Theme 3 gets alpha80 and theme 4 gets the
	 * green alpha color.
	 */
	public static int getLightGreyColor() {
		int greyPressed = R.color.LightGrey4;

		int personal2 = R.color.alpha80;
		int personalblue = R.color.green_dark_theme_alpha;

		if (theme == 6) {
			greyPressed = R.color.LightGrey4;

		} else if (theme == 3) {
            greyPressed = personal2;
    
        } else if (theme == 4) {
			greyPressed = personalblue;
	
		}

		return greyPressed;

	}

	public static int getBackgroundColor() {
		int profisettings = Settings.theme;
		int perBG;
		if (profisettings == 1 || profisettings == 6) {
			// Same trick as getAccentColor4: 0xF9F9F9 - 0x1000000 gives 0xFFF9F9F9 (opaque). This
			// branch returns a color value, so callers must not pass it where a resource id is
			// expected.
			perBG = Integer.parseInt("f9f9f9", 16) - 16777216;
		} else {
			perBG = getThemeMainTextColor();
		}
		return perBG;

	}

	/**
	 * prefs2 and all five views must be assigned before this runs. Sizes are applied in sp, so the
	 * user's system font scale still applies.
	 */
	private void setupTextSizeButtons() {
		monthFontSizeView.setTextSize(TypedValue.COMPLEX_UNIT_SP,
				prefs2.getFontSize(ItemType.Monthly));
		txtV.setTextSize(TypedValue.COMPLEX_UNIT_SP,
				prefs2.getFontSize(ItemType.Weekly));

		dailyLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP,
				prefs2.getFontSize(ItemType.Daily));

		taskCategoryFontSizeView.setTextSize(TypedValue.COMPLEX_UNIT_SP,
				prefs2.getFontSize(ItemType.TaskCategory));

		taskFontSizeView.setTextSize(TypedValue.COMPLEX_UNIT_SP,
				prefs2.getFontSize(ItemType.Task));

		monthFontSizeView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				if (event.getAction() == MotionEvent.ACTION_DOWN) {

					v.setBackgroundResource(R.drawable.bg_shape_orange_w);
				} else {
					v.setBackgroundResource(R.drawable.bg_shape_settings_switcher);
					if (event.getAction() == MotionEvent.ACTION_UP) {

						showItemTypeDialog(ItemType.Monthly);

					}

				}

				return true;
			}

		});

		txtV.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				if (event.getAction() == MotionEvent.ACTION_DOWN) {

					v.setBackgroundResource(R.drawable.bg_shape_orange_w);
				} else {
					v.setBackgroundResource(R.drawable.bg_shape_settings_switcher);
					if (event.getAction() == MotionEvent.ACTION_UP) {

						showItemTypeDialog(ItemType.Weekly);

					}

				}

				return true;
			}
		});
		dailyLabel.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				if (event.getAction() == MotionEvent.ACTION_DOWN) {

					v.setBackgroundResource(R.drawable.bg_shape_orange_w);
				} else {
					v.setBackgroundResource(R.drawable.bg_shape_settings_switcher);
					if (event.getAction() == MotionEvent.ACTION_UP) {

						showItemTypeDialog(ItemType.Daily);

					}

				}

				return true;
			}
		});
		taskCategoryFontSizeView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				if (event.getAction() == MotionEvent.ACTION_DOWN) {

					v.setBackgroundResource(R.drawable.bg_shape_orange_w);
				} else {
					v.setBackgroundResource(R.drawable.bg_shape_settings_switcher);
					if (event.getAction() == MotionEvent.ACTION_UP) {

						showItemTypeDialog(ItemType.TaskCategory);

					}

				}

				return true;
			}
		});
		taskFontSizeView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				if (event.getAction() == MotionEvent.ACTION_DOWN) {

					v.setBackgroundResource(R.drawable.bg_shape_orange_w);
				} else {
					v.setBackgroundResource(R.drawable.bg_shape_settings_switcher);
					if (event.getAction() == MotionEvent.ACTION_UP) {

						showItemTypeDialog(ItemType.Task);

					}

				}

				return true;
			}
		});
	}

	private void setupOptionColors() {
		int gradientres = getLightGradientRes();

		styleTextView(R.id.txtCalView);
		styleTextView(R.id.txtStartWeek);

		styleTextView(R.id.txtTimeFormat);
		styleTextView(R.id.txtDisplayHours);
		styleTextView(R.id.txtBirthdays);
		styleTextView(R.id.txtDiary);

		setCheckBoxTextColor(R.id.chkShowBirthdays);

		setCheckBoxTextColor(R.id.chkUseDiary);

		birthdaysButton = (TextView) findViewById(R.id.btnBirthdays);
		birthdaysButton.setTextColor(getPrimaryColor());

		birthdaysButton.setBackgroundResource(getDialogHeaderRes2());

		diaryButton = (TextView) findViewById(R.id.btnDiary);
		diaryButton.setTextColor(getPrimaryColor());
		diaryButton.setBackgroundResource(getDialogHeaderRes2());

		findViewById(R.id.divider_c1).setBackgroundResource(gradientres);
		findViewById(R.id.divider_c2).setBackgroundResource(gradientres);
		findViewById(R.id.divider_c3).setBackgroundResource(gradientres);
		findViewById(R.id.divider_c4).setBackgroundResource(gradientres);
		findViewById(R.id.divider_c5).setBackgroundResource(gradientres);

	}

	private void hideAccountsHolder() {
		LinearLayout llHolderAccounts = (LinearLayout) findViewById(R.id.llHolderAccounts);
		llHolderAccounts.setVisibility(View.GONE);
	}

	/**
	 * Position 0..5 maps to 10 + 2*position sp, so position 3 gives 16. Any other position keeps
	 * the default of 12.
	 */
	private void setWidgetFontSize(String size, int position,
			CalendarView resId) {
		int fontsize = 12;
		switch (position) {

		case 0:
			fontsize = 10;
			break;
		case 1:
			fontsize = 12;
			break;
		case 2:
			fontsize = 14;
			break;
		case 3:
			fontsize = 16;
			break;
		case 4:
			fontsize = 18;
			break;
		case 5:
			fontsize = 20;
			break;

		}

		int btn = 0;
		if (resId == CalendarView.MonthAppointments) {
			prefs2.setWidgetFontSizeMonthAppointments(fontsize);
			btn = R.id.btnMonthWidgetFontSizeAppointments;
		} else if (resId == CalendarView.MonthDates) {
			prefs2.setWidgetFontSizeMonthDates(fontsize);
			btn = R.id.btnMonthWidgetFontSizeDate;
		} else if (resId == CalendarView.MonthHeader) {
			prefs2.setWidgetFontSizeMonthHeader(fontsize);
			btn = R.id.btnMonthWidgetFontSizeHeader;
		} else if (resId == CalendarView.WeekAppointments) {
			prefs2.setWidgetFontSizeWeekAppointments(fontsize);
			btn = R.id.btnWeekWidgetFontSizeAppointments;
		} else if (resId == CalendarView.WeekDates) {
			prefs2.setWidgetFontSizeWeekDates(fontsize);
			btn = R.id.btnWeekWidgetFontSizeDates;
		} else if (resId == CalendarView.AgendaAppointments) {
			prefs2.setWidgetFontSizeAgendaAppointments(fontsize);
			btn = R.id.btnAgendaWidgetFontSizeAppointments;
		} else if (resId == CalendarView.AgendaDates) {
			prefs2.setWidgetFontSizeAgendaDates(fontsize);
			btn = R.id.btnAgendaWidgetFontSizeDate;
		} else if (resId == CalendarView.List) {
			prefs2.setWidgetFontSizeList(fontsize);
			btn = R.id.btnListWidgetFontSize;

		} else {
			dataStore.refreshWidgets();
			return;
		}

		TextView txtOpen = (TextView) findViewById(btn);
		txtOpen.setText(size);
		dataStore.refreshWidgets();

	}

}
