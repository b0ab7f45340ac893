/*
 * Launch screen that prepares settings, the task database and the app controller, then routes the
 * user to the right first screen. onStart calls startBackgroundInit, which first handles
 * quit-to-home and widget add-task requests. It then runs initInBackground once on a background
 * thread and routeAfterInit on the UI thread. initInBackground builds the shared fields taskStore,
 * billing, userSettings and database, and records startStep, which applyFirstRunSettings and
 * showUserGuide read to treat the first start differently. Routing passes through the user-data
 * dialog, an optional password prompt and widget requests before falling back to the configured
 * start screen.
 */
package com.selnevik.egoTimer;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import app.callback.Callback;
import app.dialog.PasswordDialog;
import app.ui.TouchFeedbackListener;
import app.util.AppSettings;
import app.util.DateTimeUtils;
import app.util.DeviceUtils;
import app.util.PermissionHelper;

import com.selnevik.egoTimer.Cal._Calendar;
import com.selnevik.egoTimer.UI.DialogInfoUserData;
import com.selnevik.egoTimerPlus.R;

import java.util.Locale;

public class preMain extends Activity {

	AppController database;

    AppSettings userSettings;


    DeviceUtils billing;
    
    
    
	EgoTimerDatabase taskStore;
	
	final String lightPackage = "com.selnevik.egoTimerLight";
	
	int createCount = 0;
	
	/**
	 * Guards startBackgroundInit so that a second onStart on the same instance does not launch
	 * another background run.
	 */
	boolean initStarted = false;
	
	/**
	 * Replaces the loading layout with the intro guide and hides its bottom bar. The welcome text
	 * stays visible only when startStep is 0 on a non-tablet; in every other case it is hidden.
	 * Called on the UI thread from initInBackground, after startStep is read.
	 */
	private void showUserGuide() {
		setContentView(R.layout.user_guide_intro1);

        if (findViewById(R.id.rlBottom) != null) {
            findViewById(R.id.rlBottom).setVisibility(View.INVISIBLE);
        }
		boolean wasGuideShown = startStep == 0 && !DeviceUtils.isTablet(this);
		
		if (!wasGuideShown) {
			if (findViewById(R.id.txtWelcome) != null) {
				findViewById(R.id.txtWelcome).setVisibility(View.INVISIBLE);
			}
		}
		
	}
	
	
	/**
	 * The controller sends the user home and the extra is removed, so a later onStart on the same
	 * intent does not repeat this. A true result makes the caller skip all other startup work.
	 */
	private boolean handleQuitToHomescreen() {
		if (getIntent().hasExtra("quittohomescreen")) {
			database = new AppController(this);
			userSettings = new AppSettings(this);
			
			database.goHome();
			getIntent().removeExtra("quittohomescreen");
			return true;
			
		}
		return false;
	}
	
	/**
	 * Acts only in a build whose is_light string is "false", and only until the flag written by
	 * setDbConvertedFromLight is stored. The objects it creates are replaced shortly afterwards in
	 * initInBackground.
	 */
	private void initSettingsIfNeeded() {
		String is_light = this.getString(R.string.is_light);
		
		if (is_light.equalsIgnoreCase("false")) {
			 if (!isDbConvertedFromLight()) {
				userSettings = new AppSettings(this);
				
				billing = new DeviceUtils(this);
				database = new AppController(this);
				
				setDbConvertedFromLight(true);
			 }
		} 
	
	}
	
	/**
	 * Index creation runs once; the settings flag stops it on later starts.
	 */
	private void initDefaultTasks() {
		if (!userSettings.isDbIndecesCreated()) {
			taskStore.createIndexes();
			userSettings.setDbIndecesCreated(true);
		}	
	}
	
	private void addDefaultCategories() {
		addCategory(getString(R.string.Health));
	    addCategory(getString(R.string.Family));
	    addCategory(getString(R.string.Business));
	}

	private void addCategory(String categoryTitle) {
	    taskStore.saveCategory(categoryTitle, "taskCategory");
	}
	
	/**
	 * The extra counts only when it holds a non-empty string. openFromWidget removes it, so later
	 * calls on the same intent return false.
	 */
	private boolean isFromWidget() {
		if (getIntent().hasExtra("fromWidget")) {
			String fromWidget = getIntent().getStringExtra("fromWidget");
			if (fromWidget != null && fromWidget.length() > 0) return true;

		}		
		return false;
		
	}
	
	private boolean handleAddTaskExtra() {
		if (getIntent().hasExtra("ACTION_ADD_TASK")) {
	        Intent intent = new Intent(this, ToDoList.class);
	        Bundle b1 = new Bundle();
	        b1.putString("ACTION_ADD_TASK", "true");

	        intent.putExtras(b1);
	        startActivity(intent);
	        finish();
	        return true;
		}
		return false;
		
	}
	
	/**
	 * setInitialPrefs runs once, until it has stored "initSharedPrefs".
	 */
	private void ensureInitialPrefs() {
		SharedPreferences settings = getSharedPreferences("MyPrefs",
				MODE_PRIVATE);
		boolean initSharedPrefs = settings.getBoolean("initSharedPrefs", false);
		if (!initSharedPrefs) {
			setInitialPrefs();
		}
		
	}
	
	/**
	 * Defaults to today's task list. For "widget_dst_calendar" the intent is replaced by a daily
	 * calendar, which drops the list extras. A "CurrentDate" value becomes the current time
	 * formatted as yyyy-MM-dd HH:mm:ss, and an empty date adds no currDateString.
	 */
	private void openFromWidget() {
		String fromWidget = DateTimeUtils.nullToEmpty(getIntent()
				.getStringExtra("fromWidget"));
		String currDateFromWidget = getIntent().getStringExtra(
				"fromWidget_Date");
		getIntent().removeExtra("fromWidget");

		Intent intent = new Intent(this, ToDoList.class);
		intent.putExtra("IsfromWidget", "true");
		intent.putExtra("TasksShown", "Today");

		if (fromWidget.equals("widget_dst_calendar")) {
			
			intent = new Intent(this, _Calendar.class);
			
			if (DateTimeUtils.isNotEmpty(currDateFromWidget)) {
				if (currDateFromWidget.equals("CurrentDate")) {
					currDateFromWidget = DateTimeUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss", false);
				} 
				
				intent.putExtra("currDateString", currDateFromWidget);
				
			}
			
			intent.putExtra("calendar_sheet", "daily");
			
		}
		
		startActivity(intent);
		finish();
	
	}
	
	/**
	 * Joda-Time reads this system property to choose its time zone provider class when it first
	 * loads zone data.
	 */
	private void setDateTimeZoneProvider() {
		System.setProperty("org.joda.time.DateTimeZone.Provider",
				"com.selnevik.egoTimer.Helpers.FastDateTimeZoneProvider");
		
	}
	
	/**
	 * The controller's preference cache is cleared on every start until the cloud beta has been
	 * shown.
	 */
	private void initDatabase() {
		boolean isBetaShown = userSettings.isCloudBetaShown();
		if (!isBetaShown) {
			database.resetPrefsCache();
		}
		
	}
	
	int startStep = 0;
	
	/**
	 * The first-start defaults run only when startStep is 0, that is before
	 * incrementNumberOfStarts has counted any start. Several values depend on device checks such
	 * as screen size and tablet mode.
	 */
	private void applyFirstRunSettings() {
		if (startStep == 0) {
			
			Settings.theme = userSettings.getIntTheme();
			
		String startWeekWith = billing.getDefaultStartWeekWith();
		
		taskStore.updateConfigValue("startWeekWith", startWeekWith);
			
			userSettings.setAmPm(billing.usesAmPm());
			
			taskStore.saveCategory(getString(R.string.myProjects), "goalCategory");
			
			addDefaultCategories();

			userSettings.setPointsForGoalsShown(false);

			userSettings.setShowBirthdays(false);

			userSettings.markGoogleTasksDuplicateFixed();

			userSettings.markRecentChangesShownProgressReports();

			userSettings.markSwitchAppNameIsotimerFolders();

		if (DeviceUtils.isSonyXperia()) {
			userSettings.setProblematicSonyXperiaDevice(true);
	    }

			userSettings.setDisplayFocusPage(false);
			
			userSettings.setInitUseAdmobAds(true);
			
			// Small screens are locked to Portrait; other devices rotate with Auto.
			if (DeviceUtils.isSmallScreen(this)) {
				userSettings.setOrientation("Portrait");
			} else {
				userSettings.setOrientation("Auto");
			}
			
			
			database.setDefaultTextSizes();
			
			userSettings.setCleanupMode(AppSettings.CleanupMode.GoThrough);
			

		if (DeviceUtils.isTablet(this)) {
			userSettings.setShowCalendarViewWeek(false);
		    userSettings.setShowCalendarViewWeekHoriz(true);
		    userSettings.setShowExpView(true);
		}
		
		if (DeviceUtils.prefersNotificationReminders())
			userSettings.setReminderMode(AppSettings.ReminderMode.Notification);
	
		
		// Material pickers need both device support and a screen that is not small; otherwise both
		// pickers use Digits.
		if (DeviceUtils.supportsMaterialPickers() && !DeviceUtils.isSmallScreen(this)) {
			userSettings.setTimePickerType(AppSettings.TimePickerType.Material);
			userSettings.setDatePickerType(AppSettings.DatePickerType.Material);
			
		} else {
			userSettings.setTimePickerType(AppSettings.TimePickerType.Digits);
			userSettings.setDatePickerType(AppSettings.DatePickerType.Digits);
			
		}
		
			userSettings.setShowTips(false);
		

			userSettings.setShowMicrophoneForAdder(false);
            userSettings.setWasShownGetStarted(true);
        }
        
        
	}
	

	private void applyLanguage(String lang) {
	}

	/**
	 * commit writes synchronously, so the flag is already stored when this returns.
	 */
	public void setDbConvertedFromLight(boolean isConverted) {
		SharedPreferences settings = getSharedPreferences("MyPrefs",
				MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		editor.putBoolean("DATABASE_CONVERTED_FROM_LIGHT_VERSION", isConverted);
		editor.commit();
	}

	

	
	/**
	 * Stores initSharedPrefs so that ensureInitialPrefs skips this on later starts, together with
	 * the device's AM/PM preference under isAMPM.
	 */
	public void setInitialPrefs() {
		SharedPreferences settings = getSharedPreferences("MyPrefs",
				MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		editor.putBoolean("initSharedPrefs", true);
		
		DeviceUtils car = new DeviceUtils(this);
		

		editor.putBoolean("isAMPM", car.usesAmPm());
		
		
		editor.commit();

	}
	
	public boolean isDbConvertedFromLight() {
		SharedPreferences settings = getSharedPreferences("MyPrefs",
				MODE_PRIVATE);
		
		return settings.getBoolean("DATABASE_CONVERTED_FROM_LIGHT_VERSION", false);
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	final int requestCode = 43251;


	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Shows the loading layout with an empty status text while onStart kicks off the
		// background work.
		setContentView(R.layout.google_sync_loading);
		TextView t = (TextView)findViewById(R.id.txtStatus);
		if (t != null) {
			t.setText("");
		}
		
		
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
		overridePendingTransition(android.R.anim.fade_in,
				android.R.anim.fade_out);

	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		// Permission results are passed on to PermissionHelper.
		PermissionHelper.onRequestPermissionsResult(requestCode, permissions,
				grantResults);
	}

	@Override
	public void onStart() {
		super.onStart();
		
		DateTimeUtils.logMessage("res ON START");
		startBackgroundInit();
		
	}
	
	
	public void openNextScreen() {
		DateTimeUtils.logMessage("NEXT");
		Intent taskIntent;
		
		String startAppWith = userSettings.getStartAppWith();
		if (startAppWith.equals(AppSettings.calendarLabel)) {
			taskIntent = new Intent(this, _Calendar.class);
		} else if (startAppWith.equals(AppSettings.tasksLabel)) {
			taskIntent = new Intent(this, ToDoList.class);
		} else if (startAppWith.equals(AppSettings.focusLabel)) {
			taskIntent = new Intent(this, TimeManagerActivity1.class);
		} else {
			taskIntent = new Intent(this, ToDoList.class);
		}
		startActivity(taskIntent);
		finish();
		
	}
	


	/**
	 * The dialog cannot be cancelled, so the user stays here until the password matches. An empty
	 * entry does nothing. A wrong entry shows a toast, closes this dialog and opens a fresh one
	 * through a recursive call. A match continues to the widget target or the start screen.
	 */
	private void askPassword() {
		PasswordDialog dialog = new PasswordDialog(this);
		Callback btnOkClicked = new Callback() {
			
			@Override
			public void onCallback(Object param) {
				// The callback param is a String array whose first element is the typed password.
				String pass = ((String[])param)[0];
				if (DateTimeUtils.isNotEmpty(pass)) {
					boolean wrongPass = !userSettings.isAppPasswordMatch(pass);
					if (!wrongPass) {
						dialog.closeDialog();
						if (isFromWidget()) {
							openFromWidget();
						} else {
							openNextScreen();
							
						}

					} else {
						Toast.makeText(preMain.this, getString(R.string.WrongPassword), Toast.LENGTH_SHORT).show();
						dialog.closeDialog();
						askPassword();
					}
				}
				
			}
		};
		dialog.showDialog(getString(R.string.PleaseEnterPassword), null, btnOkClicked, null);
		dialog.setCancelable(false);
		dialog.show();
		
	}

    /**
     * Marks the launch with a preMain extra of "1" and finishes this activity.
     */
    private void openUserInfoDialog() {
        Intent intent = new Intent(preMain.this, DialogInfoUserData.class);
			intent.putExtra("preMain", "1");
        startActivity(intent);
        finish();
    }

	/**
	 * Called from onStart; the background work runs once per instance. Quit and add-task
	 * requests exit before any background work.
	 */
	private void startBackgroundInit() {
		if (handleQuitToHomescreen()) {
			return;
		}

		// An add-task request is honoured only when the intent also came from a widget.
		if (isFromWidget()) {
			if (handleAddTaskExtra()) {
				return;
			}
		}

		if (initStarted) {
			return;
		}
		initStarted = true;

		// initInBackground fills userSettings and database, which routeAfterInit reads, so routing
		// is posted to the UI thread only after it returns.
		DateTimeUtils.runInBackground(new Runnable() {
			@Override
			public void run() {
				initInBackground();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						routeAfterInit();
					}
				});
			}
		});
	}

	public void routeAfterInit() {
		// Until the user-data dialog has been accepted, every start goes to that dialog instead of
		// the normal route.
		if (!userSettings.isWasAcceptedDialogInfoUserData()) {
			openUserInfoDialog();
		} else {
			routeStartup();
		}
	}

	private void routeStartup() {
		String passCheckOnStart = userSettings.getAppPassword();
		// A non-empty stored app password puts the prompt ahead of widget or start-screen routing.
		boolean useEgoTimerPasswordAsWell = passCheckOnStart != null && passCheckOnStart.length() > 0;
		if (useEgoTimerPasswordAsWell) {
			askPassword();
		} else if (isFromWidget()) {
			openFromWidget();
		} else {
			openNextScreen();
		}
	}

	/**
	 * Order matters here. The stores and settings are built before anything reads them, and
	 * startStep is read before incrementNumberOfStarts, so applyFirstRunSettings and showUserGuide
	 * still see 0 on the first start. This runs off the UI thread; only showUserGuide is posted
	 * back.
	 */
	public void initInBackground() {
		// Sets touch slop for the feedback listeners to 15 dp, converted to pixels for this
		// device's density.
		TouchFeedbackListener.defaultSlop = DateTimeUtils.dpToPixels(this, 15);
		initSettingsIfNeeded();
		taskStore = new EgoTimerDatabase(this);
		taskStore.open();
		billing = new DeviceUtils(this);
		userSettings = new AppSettings(this, taskStore, billing);
		database = new AppController(this, taskStore, userSettings);
		startStep = userSettings.getNumberOfStarts();
		// Needs startStep, assigned just above. View changes must run on the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showUserGuide();
			}
		});
		boolean featureEnabled = database.isFeatureEnabled(0);
		Settings.featureEnabled = featureEnabled;
		// Products "1" and "12" are pushed when the feature flag is on or on the first start, and
		// only if billing can register products.
		if (featureEnabled || startStep == 0) {
			if (billing.canRegisterProducts()) {
				database.pushCloudProduct("1", this);
				database.pushCloudProduct("12", this);
			}
		}
		if (database.isDataInitNaive()) {
			database.startSyncServiceIfIdle();
		}
		Settings.theme = userSettings.getIntTheme();
		Settings.fontSize = userSettings.getIntEditTheme();
		database.verifyDatabaseIfNeeded();
		database.initDatabaseIfNeeded();
		createCount++;
		applyFirstRunSettings();
		ensureInitialPrefs();
		initDatabase();
		database.syncCloudStatus();
		// Counted after applyFirstRunSettings, so the first-start defaults run on exactly the
		// start where startStep was 0.
		userSettings.incrementNumberOfStarts();
		setDateTimeZoneProvider();
		initDefaultTasks();
		String lang;
		// getISO3Language can throw when the locale has no three-letter code; "eng" is used in
		// that case.
		try {
			lang = Locale.getDefault().getISO3Language();
		} catch (Exception e) {
			e.printStackTrace();
			lang = "eng";
		}
		applyLanguage(lang);
		database.updateMonetizationSettings();
	}
}
