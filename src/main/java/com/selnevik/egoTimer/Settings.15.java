package com.selnevik.egoTimer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ScrollView;
import android.widget.TextView;

import app.ui.AccountKey;
import app.ui.AttachmentManager;
import helper.DeviceUtils;
import app.dialog.ItemsDialog;
import app.dialog.ReminderDialog;
import util.AppConfig;
import app.util.PermissionHelper;
import util.Preferences;
import util.StringUtils;
import media.PathResolver;
import callback.Callback;
import calendar.CalendarStore;

import com.selnevik.egoTimer.Cal._Calendar;
import com.selnevik.egoTimer.Cloud.LoginChooser;
import com.selnevik.egoTimer.Edit.EditAppointment;
import com.selnevik.egoTimerPlus.R;

import java.io.File;

@SuppressLint("InlinedApi")
public class Settings extends Activity {
	enum CalendarView { MonthAppointments, MonthDates, MonthHeader, WeekAppointments, WeekDates,
		AgendaAppointments, AgendaDates, List };
	EgoTimerDatabase db;
	AppController controller;
	Preferences prefs;
	AppConfig appConfig;
	boolean settingsChanged = false;

	public static int currentTheme = 6;
	public static boolean needsReload;
	public enum SettingsSection { None, Calendar, Sync, Plan, Tasks, Reminders, Widgets, General };

	public enum ViewType { Task, TaskCategory, Daily, Weekly, Weekly_Horiz, Monthly, Notes };

	/**
	 * Settings stores sounds by ordinal, so reordering or inserting constants changes which sound
	 * a saved value selects. New sounds belong just before Custom.
	 */
	public enum Sound { Default, Bell, Bird, Blob, Boring, Clog, Crane, Fish, Forte, Fuzz, Gorge, Metronome,
		Midgets, Misty, Phaser, Shark, String, Success, Tin, Underwater, Custom };

    TextView firstLabel;
    TextView secondLabel;
	public static boolean darkTheme;
    LayoutInflater inflater;

    ViewGroup container;
    ViewGroup accountsHolder;
    View themeButton1;
    View themeButton2;
    View themeButton3;
    CalendarStore calendarStore;

    boolean isLeaving;
    boolean subMenuOpen;
    boolean selectingGoogleCalendar;
    int defaultReminder;

	public void setupThemeButtons() {
        View theme1Inner = findViewById(R.id.llTheme1Inner);
        theme1Inner.setBackgroundResource(getThemeBackgroundColorForTheme(1, darkTheme));

        View theme2Inner = findViewById(R.id.llTheme2Inner);
        theme2Inner.setBackgroundResource(getThemeBackgroundColorForTheme(4, darkTheme));

        View theme3Inner = findViewById(R.id.llTheme3Inner);
        theme3Inner.setBackgroundResource(getThemeBackgroundColorForTheme(3, darkTheme));



        TextView txt_06 = (TextView) findViewById(R.id.txtTheme1);
        TextView txt_07 = (TextView) findViewById(R.id.txtTheme2);
        TextView txt_08 = (TextView) findViewById(R.id.txtTheme3);

        txt_06.setTextColor(getPickerColor(1, darkTheme));
        txt_07.setTextColor(getPickerColor(4, darkTheme));
        txt_08.setTextColor(getPickerColor(3, darkTheme));



        // Only themes 1, 4 and 3 have a button. Any other stored theme, including the field's
        // default of 6, leaves all three unhighlighted.
        currentTheme = prefs.getIntTheme();
		if (currentTheme == 1) {
			resetThemeBackgrounds();
			themeButton1.setBackgroundResource(R.color.OrangeRed);

		} else if (currentTheme == 4) {
			resetThemeBackgrounds();
			themeButton2.setBackgroundResource(R.color.OrangeRed);
		} else if (currentTheme == 3) {
			resetThemeBackgrounds();
			themeButton3.setBackgroundResource(R.color.OrangeRed);
		}


		// Each button clears the other highlights before marking itself, so only one button ever
		// shows OrangeRed.
		themeButton1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				resetThemeBackgrounds();
				themeButton1.setBackgroundResource(R.color.OrangeRed);
				setTheme2(1);

			}
		});
		themeButton2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				resetThemeBackgrounds();
				themeButton2.setBackgroundResource(R.color.OrangeRed);
				setTheme2(4);
			}
		});

		themeButton3.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				resetThemeBackgrounds();
				themeButton3.setBackgroundResource(R.color.OrangeRed);
				setTheme2(3);
			}
		});
	}

    /**
     * The suffix shows the account kind. Accounts that are neither local nor Google show the bare
     * name.
     */
    public View createAccountView(AccountKey account) {
        LayoutInflater mLayoutInflater = LayoutInflater.from(this);
        final View layout = mLayoutInflater.inflate(R.layout.select_google_calendars_row_account, null);

        TextView accountName = (TextView) layout.findViewById(R.id.txtTitle);
        accountName.setTextColor(getPrimaryColor());

        String name = account.name;
        if (account.isLocal()) {
            String local = getString(R.string.account_name);
            name += " (" + local + ")";
        } else if (account.isGoogle()) {
            name += " (Google)";
        }
        accountName.setText(name);
        return layout;
    }


	/**
	 * This writes synchronously to "MyPrefs" and then labels the hour, e.g. 7 becomes "7h".
	 * txtDailyHoursStart must already be bound.
	 */
	public void setDailyHoursStart(int i) {
		SharedPreferences mySharedPreferences;
        mySharedPreferences = getSharedPreferences("MyPrefs", Activity.MODE_PRIVATE);
		SharedPreferences.Editor myEditor = mySharedPreferences.edit();
		myEditor.putInt("DailyHoursStart", i);
		myEditor.commit();
		txtDailyHoursStart.setText(Integer.toString(i) + "h");
	}

	TextView                         txtDailyHoursStart;

	TextView                         txtDailyHoursEnd;

	public final String[] syncIntervalLabels;
    public final String[] cloudSyncIntervalLabels;


	/**
	 * This matches setDailyHoursStart but uses the "DailyHoursEnd" key and txtDailyHoursEnd.
	 */
	public void setDailyHoursEnd(int i) {
		SharedPreferences mySharedPreferences;
        mySharedPreferences = getSharedPreferences("MyPrefs", Activity.MODE_PRIVATE);
		SharedPreferences.Editor myEditor = mySharedPreferences.edit();
		myEditor.putInt("DailyHoursEnd", i);
		myEditor.commit();
		txtDailyHoursEnd.setText(Integer.toString(i) + "h");

	}

	TextView txtCloudSyncInterval;

	/**
	 * The label list depends on the account type, and the chosen label is parsed back into
	 * milliseconds. Only "Cloud" updates its label and stored interval. Other types only close the
	 * dialog.
	 */
	public void showSyncIntervalPicker(final String accountType) {
        final ItemsDialog dialog = new ItemsDialog(this);
        String header = getString(R.string.SetAutoSyncInterval);
        final String[] items = (accountType.equals("Cloud")) ? cloudSyncIntervalLabels : syncIntervalLabels;
        dialog.create(header, items, new Callback() {
            @Override
            public void onResult(Object o) {
                int itemPos = (Integer) o;
                String oo = items[itemPos];
                String syncInterval = oo.toString();

                long millis =  parseReminderDuration(syncInterval);
                boolean isCloud = accountType.equals("Cloud");
                if (isCloud) {
                    txtCloudSyncInterval.setText(syncInterval);
                    prefs.setSyncInterval("Cloud", millis);
                }
                dialog.dismiss();
            }
        }).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // This is the return from account setup. The scroll is posted so it runs after the
        // refreshed account rows are laid out; scrolling at once would stop short of the bottom.
        if (requestCode == 41) {
            updateAccountViews();
            if (accountsHolder != null) {
                accountsHolder.setVisibility(View.VISIBLE);
            }
            final ScrollView scrollView = (ScrollView) findViewById(R.id.scrollView1);
            scrollView.post(new Runnable() {
                @Override
                public void run() {
                    scrollView.fullScroll(View.FOCUS_DOWN);
                }
            });
        } else if (requestCode == 50) {
            if (intent != null) {
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    String calendarId = extras.getString("googleCalendarID");
                    // A returned calendar ID is applied only while a Google calendar selection is
                    // in progress. This selects it, makes it visible and redraws the list.
                    if (selectingGoogleCalendar && calendarId != null) {
                        prefs.setSelectedGoogleCalendar(calendarId);
                        calendarStore.setCalendarVisible(StringUtils.parseId(calendarId), true);
                        refreshCalendarList();
                    }
                }
            }
        } else if (requestCode == 43252) {
            if (resultCode == RESULT_OK && intent != null && intent.hasExtra("Res")) {
                String res = StringUtils.normalize(intent.getStringExtra("Res"));
                // Only "acc" continues, and it opens the login chooser under request code 34.
                if (res.equals("acc")) {
                    startActivityForResult(new Intent(this, LoginChooser.class), 34);
                } else {
                    res.equals("dec");
                }
            }
        } else if (requestCode == 294) {
            // reminder sound picked
            if (resultCode != RESULT_OK || intent == null) {
                return;
            }
            Uri data = intent.getData();
            // A successful pick without a URI falls back to Bell.
            if (data == null) {
                setReminderSound(Sound.Bell.ordinal());
                return;
            }
            StringUtils.log("URI " + data.toString());
            Sound sound = Sound.Custom;
            setReminderSound(sound.ordinal());
            TextView btn = (TextView) findViewById(R.id.btnReminderSound);
            if (btn != null) {
                btn.setText(getSoundName(sound, false));
            }
            File file = AttachmentManager.copyToFile(this, data, "audio/mpeg");
            if (file == null) {
                StringUtils.log("SOUND FILE PATH: IS NULL ");
                prefs.setReminderSoundPath(null);
                return;
            }
            String absolutePath = file.getAbsolutePath();
            StringUtils.log("SOUND FILE PATH: " + absolutePath);
            prefs.setReminderSoundPath(absolutePath);
            playRingtonePreview(PathResolver.getUri(this, absolutePath), 5);
        } else if (requestCode == 295) {
            // timer sound picked
            if (resultCode != RESULT_OK || intent == null) {
                return;
            }
            Uri data = intent.getData();
            if (data == null) {
                setTimerSound(Sound.Bell.ordinal());
                return;
            }
            Sound sound = Sound.Custom;
            setTimerSound(sound.ordinal());
            TextView btn = (TextView) findViewById(R.id.btnTimerSound);
            if (btn != null) {
                btn.setText(getSoundName(sound, false));
            }
            File file = AttachmentManager.copyToFile(this, data, "audio/mpeg");
            if (file == null) {
                setTimerSound(Sound.Bell.ordinal());
                return;
            }
            String absolutePath = file.getAbsolutePath();
            prefs.setTimerSoundPath(absolutePath);
            playRingtonePreview(PathResolver.getUri(this, absolutePath), 5);
        } else {
            switch (requestCode) {
                case 343:
                case 344:
                    // Exceptions from reloading are swallowed so the General section still
                    // reopens.
                    try {
                        reloadSettings();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    reopenSection(SettingsSection.General);
                    return;
                case 345:
                    reopenSection(SettingsSection.Sync);
                    return;
                default:
                    return;
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open sub-menu. isLeaving stops a second back press from starting
        // the origin screen again.
        if (subMenuOpen) {
            closeSubMenu();
            return;
        }
        if (!isLeaving) {
            returnToOrigin();
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setTheme(android.R.style.Theme_NoTitleBar);
        // The database must be open before Preferences and AppController, which both receive it.
        db = new EgoTimerDatabase(this);
        db.open();
        appConfig = new AppConfig(this);
        prefs = new Preferences(this, db, appConfig);
        controller = new AppController(this, db, prefs);
        calendarStore = new CalendarStore(this);
        setRequestedOrientation(prefs.getOrientation());
        displayWidth = DeviceUtils.getDisplayWidth(this);
        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Defaults are filled in before the first-run check and the sync check read preferences.
        prefs.initDefaults();
        if (controller.isFirstRun(0) && appConfig.isNewInstall()) {
            controller.showIntro("1", this);
        }
        // The flag resets on every creation, so a reload request is only seen by code that runs
        // after this.
        needsReload = false;
        if (prefs.isSyncEnabled() || prefs.isAutoSyncEnabled()) {
            controller.startSync();
        }
        controller.setupNavigation();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id != 113) {
            return super.onCreateDialog(id);
        }
        // Dialog 113 is a time picker that opens at 7:00 in 12-hour mode.
        return new TimePickerDialog(this, timeSetListener, 7, 0, false);
    }

    @Override
    public void onPause() {
        // unregisterReceiver throws if the receiver is not registered, so the call is wrapped. It
        // pairs with the registration in onResume.
        try {
            unregisterReceiver(cloudLoginReceiver);
        } catch (Exception e) {
        }
        super.onPause();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        PermissionHelper.onResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        super.onResume();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        // The receiver is registered only while the activity is in the foreground. Each resume
        // also returns the screen to no open section.
        registerReceiver(cloudLoginReceiver, new IntentFilter("OnCloudLogin"));
        isLeaving = false;
        showSection(SettingsSection.None);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The license is checked on every start until the app is unlocked.
        if (!prefs.isUnlocked()) {
            controller.checkLicense();
        }
    }

    public void returnToOrigin() {
        Intent intent;
        // origin must be set before this runs, because a null value throws here. Origins other
        // than those listed only finish the activity.
        if (origin.equals("Tasks")) {
            intent = new Intent(this, ToDoList.class);
            startActivity(intent);
        } else if (origin.equals("Calendar") || origin.equals("SelectCalendars")) {
            intent = new Intent(this, _Calendar.class);
            startActivity(intent);
        }
        finish();
    }


	String origin;

	/**
	 * This stores the ordinal of a Sound constant, e.g. Bell is stored as 1.
	 */
	public void setReminderSound(int i) {
		SharedPreferences mySharedPreferences;
        mySharedPreferences = getSharedPreferences("MyPrefs", Activity.MODE_PRIVATE);
		SharedPreferences.Editor myEditor = mySharedPreferences.edit();
		myEditor.putInt("Reminder_Sound_Appointments", i);
		myEditor.commit();
	}



	public void setShowStartMyDayMonday(boolean b) {
		SharedPreferences mySharedPreferences;
        mySharedPreferences = getSharedPreferences("MyPrefs", Activity.MODE_PRIVATE);
		SharedPreferences.Editor myEditor = mySharedPreferences.edit();
		myEditor.putBoolean("ShowStartMyDay_Mo", b);
		myEditor.commit();

	}

	public void setShowStartMyDayTuesday(boolean b) {
		SharedPreferences mySharedPreferences;
        mySharedPreferences = getSharedPreferences("MyPrefs", Activity.MODE_PRIVATE);
		SharedPreferences.Editor myEditor = mySharedPreferences.edit();
		myEditor.putBoolean("ShowStartMyDay_Tu", b);
		myEditor.commit();

	}

	public void setShowStartMyDayThursday(boolean b) {
		SharedPreferences mySharedPreferences;
        mySharedPreferences = getSharedPreferences("MyPrefs", Activity.MODE_PRIVATE);
		SharedPreferences.Editor myEditor = mySharedPreferences.edit();
		myEditor.putBoolean("ShowStartMyDay_Th", b);
		myEditor.commit();

	}

	public void setShowStartMyDayFriday(boolean b) {
		SharedPreferences mySharedPreferences;
        mySharedPreferences = getSharedPreferences("MyPrefs", Activity.MODE_PRIVATE);
		SharedPreferences.Editor myEditor = mySharedPreferences.edit();
		myEditor.putBoolean("ShowStartMyDay_Fr", b);
		myEditor.commit();

	}
    public void setShowStartMyDaySaturday(boolean b) {
        SharedPreferences mySharedPreferences;
        mySharedPreferences = getSharedPreferences("MyPrefs", Activity.MODE_PRIVATE);
        SharedPreferences.Editor myEditor = mySharedPreferences.edit();
        myEditor.putBoolean("ShowStartMyDay_Sa", b);
        myEditor.commit();

    }
    public void setShowStartMyDaySunday(boolean b) {
        SharedPreferences mySharedPreferences;
        mySharedPreferences = getSharedPreferences("MyPrefs", Activity.MODE_PRIVATE);
        SharedPreferences.Editor myEditor = mySharedPreferences.edit();
        myEditor.putBoolean("ShowStartMyDay_Su", b);
        myEditor.commit();

    }

	public TimePickerDialog.OnTimeSetListener timeSetListener;
	BroadcastReceiver cloudLoginReceiver;

    int displayWidth;

	public void showReminderDialog(final CheckBox checkBox) {

        final ReminderDialog dialog = new ReminderDialog(this);
        String header = getString(R.string.Reminder);
        // The stored default is in minutes and is mapped to a picker index and back.
        int startpos = EditAppointment.minutesToIndex(defaultReminder);

        String defaultInfo = EditAppointment.reminderLabel(this, startpos);
        Callback onConfirm = new Callback() {
            public void onResult(Object o) {
                prefs.setShowDefaultReminder(true);
                updateDefaultReminderText(true);
                dialog.dismiss();
            }
        };
        // keeps the label and the stored default in step with the picker
        Callback onChange = new Callback() {
            public void onResult(Object o) {
                int pos = dialog.getPosition();
                String label = EditAppointment.reminderLabel(Settings.this, pos);
                dialog.setInfo(label);
                prefs.setDefaultReminder(EditAppointment.indexToMinutes(dialog.getPosition()));
            }
        };
		// The negative action unchecks the box and turns the default reminder off. Confirm turns
		// it on.
		dialog.create(header, defaultInfo, onConfirm, new Callback() {
			public void onResult(Object o) {
				dialog.dismiss();
				checkBox.setChecked(false);
                prefs.setShowDefaultReminder(false);
			}
		}, onChange, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface di) {

			}
		}, 21, startpos).show();
	}

}
