package com.selnevik.egoTimer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import calendar.CalendarStore;
import com.selnevik.egoTimer.Cal.CalendarController;
import com.selnevik.egoTimer.Cal.CalendarPanel.PanelViewType;
import com.selnevik.egoTimerPlus.R;
import app.dialog.ItemsDialog;
import feature.FeatureFlag;
import listener.Callback;
import ui.CalendarInfo;
import app.ui.CalendarViewSelector;
import util.AppSettings;
import app.util.DateTimeUtils;
import util.DeviceUtils;
import app.util.PermissionHelper;
import java.util.ArrayList;
import java.util.List;

@SuppressLint("InlinedApi")
public class Settings extends Activity {

    CalendarViewSelector calendarChooser;
    AppController dataStore;

    String pickedTimeText;
    int pickerHour = 7;
    int pickerMinute = 0;
    int defaultReminderValue;

    CalendarStore calendarManager;

    boolean changed;
    boolean finishing;
    boolean darkDialog;
    AppSettings prefs2;

    String pendingValue;
    TextView extraLabel;

    public static int theme = 6;

    public static int getThemeColor2() {
        // Subtracting 16777216 (2^24) sets the alpha byte to 0xFF: 0x8f8f8f is 9408399, and
        // 9408399 - 16777216 = -7368817, which is 0xFF8F8F8F as an int. Only themes 6 and 1 get
        // this grey; every other theme gets white.
        if ((theme == 6) || (theme == 1)) {
            // opaque #8f8f8f
            return Integer.parseInt("8f8f8f", 16) - 16777216;
        } else {
            return Color.WHITE;
        }

    }

	/**
	 * This checks contacts permission. When it is missing, openBirthdays runs from the rationale
	 * callback, which ignores its result object.
	 */
	public void ensureCalendarAccess() {
        if (!PermissionHelper.hasContactsPermission(this)) {
            PermissionHelper.showContactsRationale(this, new Callback() {
                @Override
                public void onResult(Object result) {
                    openBirthdays();
                }
            }, null);
        } else {
            openBirthdays();
        }
	}

    public static int fontSize = 12;

    View contentView;
    View bottomPanel;
    View mainLayout;
    ViewGroup container;
    ViewGroup calendarSection;

    /**
     * Returns true only when calendar permission is already held. Otherwise it starts the request
     * and returns false at once; the outcome arrives later through the two callbacks.
     */
    private Boolean checkCalendarPermission() {
        if (PermissionHelper.hasCalendarPermission(this)) {
            return true;
        }
        PermissionHelper.requestPermission(this, DeviceUtils.isMarshmallowOrNewer() ? 4401 : 4407, new Callback() {
            @Override
            public void onResult(Object result) {
                // On grant, the calendar provider is switched on and the whole screen is rebuilt
                // on the Calendar section.
                prefs2.setUseCalendarProvider(true);
                loadSettings(SettingsSection.Calendar);
            }
        }, new Callback() {
            @Override
            public void onResult(Object result) {
                // On denial, the decline is recorded and the provider is switched off. Nothing is
                // reloaded.
                prefs2.setWasCalendarPermissionDeclined(true);
                prefs2.setUseCalendarProvider(false);
            }
        });
        return false;
    }

    boolean mondayStart = false;
    boolean includeAssignTime = false;

    boolean includeEliminate = false;

    private void initReminderCheckbox() {
        CheckBox chkHideReminders = (CheckBox) findViewById(R.id.chkShowReminders);
        boolean reminders = prefs2.isEnableReminders();
        chkHideReminders.setChecked(reminders);
        setRemindersVisible(reminders);
        chkHideReminders.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                prefs2.setEnableReminders(isChecked);
                setRemindersVisible(isChecked);
            }
        });
    }

    public static boolean settingsFlag;
    public static boolean featureEnabled;

    public enum SettingsSection {
        None, Calendar, Sync, Plan, Tasks, Reminders, Widgets, General
    }

    private void showStartHourDialog() {
        final String[] items = {"0h", "1h", "2h", "3h", "4h", "5h", "6h",
                "7h", "8h", "9h", "10h", "11h"};
        final ItemsDialog dialog = new ItemsDialog(this);
        dialog.create(getString(R.string.StartHour), items, new Callback() {
            @Override
            public void onResult(Object result) {
                // The dialog result must be an Integer index into items. The index equals the
                // hour, so picking "7h" passes ("7h", 7).
                Integer i = (Integer) result;
                setDailyStartHour(items[i], i);
                dialog.dismiss();
            }
        }).show();
    }

    /**
     * Calendars of the login account come first, then those from queryCalendars(true), all in one
     * list. An empty login skips the account query.
     */
    public List<CalendarInfo> getCalendarList(boolean activeOnly) {
        ArrayList<CalendarInfo> out = new ArrayList<CalendarInfo>();
        String login = prefs2.getLoginEmail();
        if (DateTimeUtils.isNotEmpty(login)) {
            readCalendars(calendarManager.queryCalendarsForAccount(login), out);
        }
        readCalendars(calendarManager.queryCalendars(true), out);
        return out;
    }

	public void setShowStartMyDayWe(boolean booleanExtra) {

		// This writes straight to "MyPrefs" and skips prefs2, so the key name must match whatever
		// reads it. commit() writes synchronously.
		SharedPreferences myPrefs = getSharedPreferences("MyPrefs", MODE_PRIVATE);
		SharedPreferences.Editor prefsEditor = myPrefs.edit();
		prefsEditor.putBoolean("ShowStartMyDay_We", booleanExtra);
		prefsEditor.commit();
	}

	public void resetThemeBackgrounds() {
		theme1Panel.setBackgroundResource(R.color.Grey20Percent);

		theme2Panel.setBackgroundResource(R.color.Grey20Percent);

		theme3Panel.setBackgroundResource(R.color.Grey20Percent);


	}

	public void setTimerSound(int value) {
        SharedPreferences myPrefs = getSharedPreferences("MyPrefs", MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = myPrefs.edit();
        prefsEditor.putInt("Timer_Sound", value);
        prefsEditor.commit();
    }

	TextView lastBackupText;
	
	CheckBox autoSyncCheck;

    CheckBox androidWearCheck;

    EgoTimerDatabase prefs;


    /**
     * Must run after setContentView; until then every view field is null. calendarChooser reports
     * changes to the active views by refreshing the start-with label.
     */
    public void findViews() {
        mainLayout = (View) findViewById(R.id.mainll1);
        mainLayout.setBackgroundResource(getTopbarBackgroundRes());

        ViewGroup llContainer = (ViewGroup) findViewById(R.id.llContainerChooseCalendarViews);
        calendarChooser = new CalendarViewSelector(this, llContainer, prefs2, new Callback() {
            @Override
            public void onResult(Object result) {
                updateCalendarStartWith();
            }
        });


        startMyDayCheck = (CheckBox) findViewById(R.id.chkStartMyDayReminder);
        startMyDayReminderView = (TextView) findViewById(R.id.btnStartMyDayReminder);

        timeFormatButton = (TextView) findViewById(R.id.btnTimeFormat);

        lastBackupText = (TextView) findViewById(R.id.btnFreqSyncCloud);

        autoSyncCheck = (CheckBox) findViewById(R.id.chkAutoSyncCloud);

        includeAssignTimeCheck = (CheckBox) findViewById(R.id.chkIncludeAssignTime);
        includeEliminateCheck = (CheckBox) findViewById(R.id.chkIncludeEliminate);
        theme1Panel = (View) findViewById(R.id.llTheme1);
        theme2Panel = (View) findViewById(R.id.llTheme2);
        theme3Panel = (View) findViewById(R.id.llTheme3);
        radioButton = (RadioButton) findViewById(R.id.radioModeSimple);
        normalModeRadio = (RadioButton) findViewById(R.id.radioModeNormal);
        calendarStartWithView = (TextView) findViewById(R.id.btnCalendarStartWith);
        btnStartMyDay = (TextView) findViewById(R.id.btnSyncNowCloud);
        cloudAccountView = (TextView) findViewById(R.id.txtCloudAccount);

        firstDayView = (TextView) findViewById(R.id.txtSu);
        mondayView = (TextView) findViewById(R.id.txtMo);
        thirdDayView = (TextView) findViewById(R.id.txtTu);
        fourthDayView = (TextView) findViewById(R.id.txtWe);
        fifthDayView = (TextView) findViewById(R.id.txtTh);
        fridayView = (TextView) findViewById(R.id.txtFr);
        saturdayView = (TextView) findViewById(R.id.txtSa);

        autoBackupView = (TextView) findViewById(R.id.btnAutoBackup);
        monthFontSizeView = (TextView) findViewById(R.id.btnFontSizeMonthly);

        weekFontSizeView = (TextView) findViewById(R.id.btnFontSizeWeekly);
        dailyLabel = (TextView) findViewById(R.id.btnFontSizeDaily);
        taskCategoryFontSizeView = (TextView) findViewById(R.id.btnFontSizeTaskCategory);
        taskFontSizeView = (TextView) findViewById(R.id.btnFontSizeTask);
        chkUseDiaryPassword = (CheckBox) findViewById(R.id.chkUsePasswordDiary);
        androidWearCheck = (CheckBox) findViewById(R.id.chkEnableAndroidWear);


    }

	public void initIncludeAssignTime() {
		includeAssignTimeCheck.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
				if (includeAssignTimeCheck.isChecked()) {
                    // Checking a monetized feature reverts the box and opens the upsell. It
                    // returns before saving, so the stored value stays false. Unchecking is always
                    // saved.
                    if (dataStore.shouldMonetize(FeatureFlag.INCLUDE_ASSIGN_TIME)) {
						includeAssignTimeCheck.setChecked(false);
                        includeAssignTime = false;
                        dataStore.openFreemium();
                        return;
					} else {
						includeAssignTime = true;
					}
				} else {
					includeAssignTime = false;
				}
                prefs2.setIncludeAssignTime(includeAssignTime);
			}
		});
	}

	public void initIncludeEliminate() {
		includeEliminateCheck.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
				if (includeEliminateCheck.isChecked()) {
					includeEliminate = true;
				} else {
					includeEliminate = false;
				}
                prefs2.setIncludeEliminate(includeEliminate);
			}
		});
	}

	public void initModeRadios() {

        // Any mode other than "SIMPLE", including an unknown one, shows the normal mode as
        // selected.
        if (prefs2.getMode().equals("EXTENDED")) {
        	
    		normalModeRadio.setChecked(true);
    		radioButton.setChecked(false);
    	} else if (prefs2.getMode().equals("SIMPLE")) {
    		normalModeRadio.setChecked(false);
    		radioButton.setChecked(true);
    	} else {
    		normalModeRadio.setChecked(true);
    		radioButton.setChecked(false);
    	}

		radioButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
                prefs2.setMode("SIMPLE");
				normalModeRadio.setChecked(false);
				radioButton.setChecked(true);
				// The start-app radios are rebuilt after every mode change.
				initStartAppRadios();
			}

		});

		normalModeRadio.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
                prefs2.setMode("EXTENDED");
				normalModeRadio.setChecked(true);
				radioButton.setChecked(false);
				initStartAppRadios();
			}

		});
	}

	/**
	 * Fields are loaded from prefs2 before the listeners are attached. setChecked does not fire
	 * OnClickListener, so this setup never writes back.
	 */
	public void initCheckboxes() {
        includeAssignTime = prefs2.isIncludeAssignTime();
        includeEliminate = prefs2.isIncludeEliminate();
		if (includeAssignTime) {
			includeAssignTimeCheck.setChecked(true);
		} else {
			includeAssignTimeCheck.setChecked(false);
		}

		if (includeEliminate) {
			includeEliminateCheck.setChecked(true);
		} else {
			includeEliminateCheck.setChecked(false);
		}
		initIncludeAssignTime();
		initIncludeEliminate();

	}

	public void updateCalendarStartWith() {
		final String startWith = prefs2.getStartCalendarWithView();

		// An unrecognised stored value leaves the label text unchanged.
		if (startWith.equals("monthly")) {
			calendarStartWithView.setText(getString(R.string.Month));
		} else if (startWith.equals("weekly")) {
			calendarStartWithView.setText(getString(R.string.Week));
		} else if (startWith.equals("daily")) {
			calendarStartWithView.setText(getString(R.string.Day));
		} else if (startWith.equals("agenda")) {
			calendarStartWithView.setText(getString(R.string.Agenda));
		}

		calendarStartWithView.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {

				String startWith = prefs2.getStartCalendarWithView();


                // This assigns statics shared with CalendarController. They are refreshed from
                // prefs2 each time, before nextViewType is called.
                CalendarController.visibleViewTypes = CalendarViewSelector.getActiveViewTypes(prefs2);
                CalendarController.visibleViewCount = CalendarController.visibleViewTypes.size();

                PanelViewType pvt = null;
                PanelViewType currentpvt = null;

                // The stored view is first mapped one step ahead in the
                // month→week→day→agenda→month cycle, and that is passed to nextViewType. For
                // example, "monthly" becomes Week before the lookup.
                if (startWith.equals("monthly")) {
                    currentpvt = PanelViewType.Week;
                } else if (startWith.equals("weekly")) {
                    currentpvt = PanelViewType.Day;
                } else if (startWith.equals("daily")) {
                    currentpvt = PanelViewType.Agenda;
                } else if (startWith.equals("agenda")) {
                    currentpvt = PanelViewType.Month;
                }
                if (currentpvt != null) {
                    pvt = CalendarController.nextViewType(currentpvt, CalendarController.SwipeDirection.RIGHT);
                }

				// Only one of the four types is saved. If pvt is null, nothing is stored, but
				// bindViews still runs.
				if (pvt == PanelViewType.Week) {
					calendarStartWithView.setText(getString(R.string.Week));
                    prefs2.setStartCalendarWithView("weekly");
				} else if (pvt == PanelViewType.Day) {
					calendarStartWithView.setText(getString(R.string.Day));
                    prefs2.setStartCalendarWithView("daily");
				} else if (pvt == PanelViewType.Agenda) {
					calendarStartWithView.setText(getString(R.string.Agenda));
                    prefs2.setStartCalendarWithView("agenda");
				} else if (pvt == PanelViewType.Month) {
					calendarStartWithView.setText(getString(R.string.Month));
                    prefs2.setStartCalendarWithView("monthly");
				}

				calendarChooser.bindViews(false);
			}
		});

		// Returning false lets the click listener still fire. Any action other than ACTION_DOWN,
		// including a move, restores the normal background.
		calendarStartWithView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					v.setBackgroundResource(R.drawable.bg_shape_orange_w);
				} else {
					v.setBackgroundResource(R.drawable.bg_shape_settings_switcher);
				}
				return false;
			}
		});
	}

    TextView btnStartMyDay;
    TextView cloudAccountView;

	public void showStartMyDayDialog() {
		showDialog(113);

	}

	View theme1Panel, theme2Panel, theme3Panel;

	RadioButton radioButton;
	RadioButton normalModeRadio;
	TextView calendarStartWithView;

	TextView firstDayView;

	TextView mondayView;

	TextView thirdDayView;

	TextView fourthDayView;

	TextView fifthDayView;

	TextView fridayView;

	TextView saturdayView;

	TextView autoBackupView;

	TextView monthFontSizeView;

	TextView weekFontSizeView;

	TextView dailyLabel;

	TextView taskCategoryFontSizeView;

	TextView taskFontSizeView;

	TextView timeFormatButton;

	/**
	 * Also assigns calendarStartWeekButton, so this must run before initCalendarStartWeekView. A
	 * value other than "Mo" or "Su" shows Sunday and leaves mondayStart unchanged.
	 */
	public void updateStartWeek() {

		calendarStartWeekButton = (TextView) findViewById(R.id.btnCalendarStartWeek);

		String mSu = getString(R.string.Sunday);
        String startWeek = prefs2.getStartWeekWith();
		if (startWeek.equals("Mo")) {
			mSu = getString(R.string.Monday);
			mondayStart = true;
		} else if (startWeek.equals("Su")) {
			mSu = getString(R.string.Sunday);
			mondayStart = false;
		}
		calendarStartWeekButton.setText(mSu);

	}

	public void initStartMyDayReminderView() {

		startMyDayReminderView.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
				showStartMyDayDialog();
			}
		});

		startMyDayReminderView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					v.setBackgroundResource(R.drawable.bg_shape_orange_w);
				} else {
					v.setBackgroundResource(R.drawable.bg_shape_settings_switcher);
				}
				return false;
			}
		});
	}

	TextView calendarStartWeekButton;

	public void initCalendarStartWeekView() {
		calendarStartWeekButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {

				changed = true;

				if (mondayStart) {
					mondayStart = false;

				} else {
					mondayStart = true;

				}
                // Persisted through dataStore. updateStartWeek then re-reads prefs2 and resets
                // both mondayStart and the label from what is stored there.
                dataStore.setWeekStartsOnMonday(mondayStart);

                updateStartWeek();
                // Once finishing is set, the weekday labels and calendar section are not
                // refreshed.
                if (!finishing) {
                    setupWeekdayLabels();
                    calendarSection.setVisibility(View.VISIBLE);
                }
            }
		});
		calendarStartWeekButton.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					v.setBackgroundResource(R.drawable.bg_shape_orange_w);
				} else {
					v.setBackgroundResource(R.drawable.bg_shape_settings_switcher);
				}
				return false;
			}
		});
	}

	CheckBox startMyDayCheck;

	CheckBox includeAssignTimeCheck;

	CheckBox includeEliminateCheck;

    CheckBox chkUseDiaryPassword;

	TextView startMyDayReminderView;

	public void initStartMyDayCheck() {

		startMyDayCheck.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
				if (startMyDayCheck.isChecked()) {
                    prefs2.setShowStartMyDayReminder(true);
					startMyDayReminderView.setVisibility(View.VISIBLE);
				} else {
                    prefs2.setShowStartMyDayReminder(false);
					startMyDayReminderView.setVisibility(View.GONE);

				}
				// The reminder flag is saved first, so sendNewWeekReport runs with the new
				// setting.
				saveCurrentValue();
                dataStore.sendNewWeekReport();

			}
		});
	}

	public void loadStartMyDayReminder() {

        if (prefs2.isShowStartMyDayReminder()) {
			startMyDayReminderView.setVisibility(View.VISIBLE);
            pickedTimeText = prefs2.getReminderTimeForStartMyDay();
			// A null text leaves the picker values and the checkbox as they were.
			if (pickedTimeText != null) {
				startMyDayReminderView.setText(pickedTimeText);
				// The text must be "HH:mm": "07:30" gives hour 7 and minute 30. Non-numeric parts,
				// or empty text, fall back to 7:00.
				if (pickedTimeText.length() > 0) {
					startMyDayCheck.setChecked(true);

					try {
						pickerHour = Integer.parseInt(pickedTimeText
								.substring(0, 2));
						pickerMinute = Integer.parseInt(pickedTimeText
								.substring(3, 5));
					} catch (NumberFormatException nfe) {
						pickerHour = 7;
						pickerMinute = 0;
					}
				} else {
					pickerHour = 7;
					pickerMinute = 0;
				}
			}
		} else {
			// The reminder view is hidden here. Reminder options and listeners are still wired
			// below in both branches.
			startMyDayCheck.setChecked(false);
			startMyDayReminderView.setVisibility(View.GONE);
		}

		initStartMyDayCheck();
		initStartMyDayReminderView();
	}

	public void openCategories() {
		Intent i = new Intent(Settings.this, Categories.class);
		startActivity(i);
	}

    /**
     * readIntentExtras may set finishing. In that case the layout is never inflated, and only
     * initOnStartLayout runs.
     */
    public void loadSettings(SettingsSection section) {
        darkDialog = prefs2.isUseCalendarProviderAvailable();
        readIntentExtras();
        if (finishing) {
            initOnStartLayout();
            return;
        }
		// Must precede findViews and every init call, which look up views in this layout.
		setContentView(R.layout.settings);

        applyHolderMargins();

        setupTitle();
        refreshSettings();
        findViews();

		featureEnabled = dataStore.isFeatureEnabled(0);

        // theme and fontSize are statics read by other code, such as getThemeColor2. They are set
        // here before the views that depend on them are initialised.
        theme = prefs2.getIntTheme();
        fontSize = prefs2.getIntEditTheme();


        initUi();

        initViewsC();


        initViewsA();

        initViewsB();

        reloadPrefs();

        initSecondaryViews();

        initLayout();

        setupSettingsViews();

        showSection(section);


        // The sync action overrides the section passed in, because it is shown after
        // showSection(section).
        String action = getIntent().getAction();
        if (action != null) {
            if (action.equals("com.selnevik.egoTimer.ACTION_SYNC_SETTINGS")) {
                showSection(SettingsSection.Sync);
            }
        }
	}

    public void initTimeFormatButton() {
        String now = DateTimeUtils.formatCurrentTime("HH:mm", false);
        // With AM/PM on, the current time is converted from "HH:mm", e.g. "14:05" to its AM/PM
        // form. Otherwise the 24-hour text is shown.
        String text = prefs2.isAmPm() ? DateTimeUtils.convertToAmPm(now) : DateTimeUtils.formatCurrentTime("HH:mm", false);
        timeFormatButton.setText(text);
        timeFormatButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View arg0) {
                changed = true;
                toggleTimeFormat();
            }
        });
        timeFormatButton.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    v.setBackgroundResource(R.drawable.bg_shape_orange_w);
                } else {
                    v.setBackgroundResource(R.drawable.bg_shape_settings_switcher);
                }
                return false;
            }
        });
    }

    public void toggleTimeFormat() {
        String now = DateTimeUtils.formatCurrentTime("HH:mm", false);
        String text;
        // isAmPm() is read before the write, so each call flips the setting. The new value goes
        // directly to the "isAMPM" key in "MyPrefs".
        if (prefs2.isAmPm()) {
            text = DateTimeUtils.formatCurrentTime("HH:mm", false);
            SharedPreferences.Editor prefsEditor = getSharedPreferences("MyPrefs", MODE_PRIVATE).edit();
            prefsEditor.putBoolean("isAMPM", false);
            prefsEditor.commit();
        } else {
            text = DateTimeUtils.convertToAmPm(now);
            SharedPreferences.Editor prefsEditor = getSharedPreferences("MyPrefs", MODE_PRIVATE).edit();
            prefsEditor.putBoolean("isAMPM", true);
            prefsEditor.commit();
        }
        timeFormatButton.setText(text);
    }
}
