/*
 * Shows the user-data notice as a dialog-styled activity and sends the user onward once they
 * accept or decline. onCreate reads the "preMain" extra, binds the views and wires the buttons,
 * and Accept and Decline call acceptInfo and declineInfo. Without that extra, both finish with a
 * result whose "Res" extra is "acc" or "dec". From pre-main, accepting swaps in the guide intro
 * and shows a notice. Its OK or cancel runs proceedAfterPermissions, which may ask for calendar
 * permission and then opens the start screen chosen in settings.
 */
package com.selnevik.egoTimer.UI;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.widget.TextViewCompat;

import app.callback.Callback;
import app.ui.TouchFeedbackListener;
import app.util.AppSettings;
import app.util.AppUtils;
import app.util.DebugLog;
import app.util.PermissionHelper;

import com.selnevik.egoTimer.Cal._Calendar;
import com.selnevik.egoTimer.Settings;
import com.selnevik.egoTimer.TimeManagerActivity1;
import com.selnevik.egoTimer.ToDoList;
import com.selnevik.egoTimer.AppController;
import com.selnevik.egoTimerPlus.R;

public class DialogInfoUserData extends Activity {

	AppController appHelper;
	View acceptButton, cancelButton;
	TextView privacyLink;
	TextView infoText, infoGoogleText;
	AppSettings prefs;

	/**
	 * Set in onCreate from whether the "preMain" extra is present; it decides whether accepting
	 * finishes with a result or goes on into the guide intro and the permission flow.
	 */
	boolean openedFromPreMain = false;

	/**
	 * Opens the next screen directly unless ensureCalendarPermission has just started a permission
	 * request; in that case the request's callbacks open it, so the screen is opened only once.
	 */
	private void proceedAfterPermissions() {
		DebugLog.logMessage("res afterDialogInfoPermissions");
		Boolean canUseCal = canUseCalendarProvider();
		if (canUseCal) {
			DebugLog.logMessage("res afterDialogInfoPermissions canUseCalendarProvider");

			if (!ensureCalendarPermission()) {
				return;
			}
		} else {
			DebugLog.logMessage("res afterDialogInfoPermissions can NOT UseCalendarProvider");
			// Without the provider the calendar is switched off in settings, so the next screens
			// do not rely on it.
			prefs.setUseCalendarProvider(false);
		}

		openNextScreen();
	}

	/**
	 * True only when the SD card is ready and the calendar provider is available; if either check
	 * fails, the result is false.
	 */
	private Boolean canUseCalendarProvider() {
		AppUtils appHelper = new AppUtils(this);

		Boolean canUseCal = false;
		if (AppUtils.isSdCardReady() && appHelper.isCalendarProviderAvailable()) {
			canUseCal = true;
		}

		return canUseCal;
	}

	/**
	 * Returns false, so bindViews always hides the Google text and the Google branch in onCreate
	 * is not taken.
	 */
	private static Boolean shouldShowGoogleInfo() {
		return false;
	}

	private void requestCalendarPermission() {
		// The request code depends on whether the runtime permission API applies; both branches
		// pass the same two callbacks.
		int code = AppUtils.isRuntimePermissionApi() ? 4401 : 4407;

		// A grant turns the calendar provider on; a denial records the refusal and turns it off.
		// Both paths then open the next screen.
		PermissionHelper.requestPermission(this, code, new Callback() {
			@Override
			public void call(Object data) {
				prefs.setUseCalendarProvider(true);

				DebugLog.logMessage("res requestPermission");
				openNextScreen();
			}
		}, new Callback() {
			@Override
			public void call(Object data) {
				prefs.setWasCalendarPermissionDeclined(true);
				prefs.setUseCalendarProvider(false);
				DebugLog.logMessage("ON PERMISSION DENIED CLICK");

				DebugLog.logMessage("res requestPermission");
				openNextScreen();

			}
		});
	}

	/**
	 * FLAG_NOT_TOUCH_MODAL lets touches outside this window reach the windows behind it, and
	 * FLAG_WATCH_OUTSIDE_TOUCH still reports those touches to this window as outside events.
	 */
	private void setDialogWindowFlags() {

		Window window = DialogInfoUserData.this.getWindow();
		window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
		window.setFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);
	}

	private void showInfoDialog() {
		int theme = R.style.Theme_AppCompat_Light_Dialog_Alert;

		AlertDialog.Builder builder = new AlertDialog.Builder(DialogInfoUserData.this, theme);

		builder.setTitle("");

		String itemOK = getString(R.string.infoPermissions1);
		builder.setMessage(itemOK);

		int yesID = R.string.OK;

		// OK and cancel both run proceedAfterPermissions, so dismissing the notice continues the
		// flow the same way that OK does.
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				proceedAfterPermissions();
			}
		};

		builder.setPositiveButton(yesID, dialogClickListener);

		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				proceedAfterPermissions();

			}
		});

		Dialog dialog = builder.create();
		dialog.setCancelable(true);
		dialog.show();

	}

	/**
	 * Replaces the data-info layout with the guide intro and hides its bottom bar. The welcome
	 * text stays only on a first start (start count 0) when the welcome has not been seen yet; a
	 * start count of 2, for example, hides it.
	 */
	private void showGuideIntro() {

		setContentView(R.layout.user_guide_intro1);
		View rlb = findViewById(R.id.rlBottom);
		if (rlb != null) {
			rlb.setVisibility(View.INVISIBLE);
		}

		Boolean showWelcome = prefs.getNumberOfStarts() == 0 && !AppUtils.isWelcomeSeen(DialogInfoUserData.this);
		if (!showWelcome) {
			View txtWelcome = findViewById(R.id.txtWelcome);
			if (txtWelcome != null) {
				txtWelcome.setVisibility(View.INVISIBLE);
			}
		}

	}

	void acceptInfo() {
		// Acceptance is saved before either branch, so it is kept whether the activity finishes or
		// goes on to the guide intro.
		prefs.setWasAcceptedDialogInfoUserData(true);

		if (openedFromPreMain) {
			// The intro replaces the content view while the notice dialog shows above it.
			runOnUiThread(new Runnable() {
				public void run() {
					showGuideIntro();
				}
			});
			showInfoDialog();

		} else {
			// Decline and accept both return RESULT_OK; the caller tells them apart by the "Res"
			// extra.
			Intent data = new Intent();
			data.putExtra("Res", "acc");
			setResult(RESULT_OK, data);
			finish();
		}

	}

	/**
	 * Asks at most once, guarded by a stored flag. The first call sets the flag, then turns the
	 * provider on if permission is already held, or starts a request and returns false. Later
	 * calls return true and change nothing.
	 */
	public boolean ensureCalendarPermission() {
		Boolean ok = true;

		if (!prefs.isWasAskedPermissionCalendarOnStart()) {
			prefs.setWasAskedPermissionCalendarOnStart(true);
			if (!PermissionHelper.hasCalendarPermission(this)) {
				ok = false;
				requestCalendarPermission();
			} else {
				prefs.setUseCalendarProvider(true);
			}
		}
		return ok;
	}

	void declineInfo() {
		Intent data = new Intent();
		data.putExtra("Res", "dec");
		setResult(RESULT_OK, data);
		finish();
	}

	/**
	 * Must run after setContentView with the data-info layout, because every view is looked up
	 * there; privacyLink and infoGoogleText are used without a null check.
	 */
	public void bindViews() {
		acceptButton = findViewById(R.id.btnAccept);
		cancelButton = findViewById(R.id.btnCancel);
		infoText = (TextView) findViewById(R.id.txtInfo);
		infoGoogleText = (TextView) findViewById(R.id.txtInfoGoogle);
		privacyLink = (TextView) findViewById(R.id.txtPrivacyLink);
		privacyLink.setTextColor(Color.BLUE);
		TextViewCompat.setAutoSizeTextTypeWithDefaults(infoText, TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);
		TextViewCompat.setAutoSizeTextTypeWithDefaults(infoGoogleText, TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);

		if (!shouldShowGoogleInfo()) {
			infoGoogleText.setVisibility(View.GONE);
		}
	}

	/**
	 * Picks the start activity from the saved start label (calendar, tasks or focus), and any
	 * other value falls back to the to-do list. For example, the focus label opens
	 * TimeManagerActivity1. Finishing removes this screen from the back stack.
	 */
	public void openNextScreen() {
		DebugLog.logMessage("NEXT");
		Intent intent = null;

		String startWith = prefs.getStartAppWith();
		if (startWith.equals(AppSettings.calendarLabel)) {
			intent = new Intent(this, _Calendar.class);
		} else if (startWith.equals(AppSettings.tasksLabel)) {
			intent = new Intent(this, ToDoList.class);
		} else if (startWith.equals(AppSettings.focusLabel)) {
			intent = new Intent(this, TimeManagerActivity1.class);
		} else {
			intent = new Intent(this, ToDoList.class);
		}

		startActivity(intent);
		finish();
	}

	public void setupListeners() {

		// Both buttons act through touch feedback listeners rather than click listeners, and they
		// share the same pressed colour.
		acceptButton.setOnTouchListener(new TouchFeedbackListener(new Callback() {
			@Override
			public void call(Object data) {
				acceptInfo();
			}
		}, null, true, 0, R.color.freemium_btn_pressed, TouchFeedbackListener.defaultSlop));

		cancelButton.setOnTouchListener(new TouchFeedbackListener(new Callback() {
			@Override
			public void call(Object data) {
				declineInfo();
			}
		}, null, true, 0, R.color.freemium_btn_pressed, TouchFeedbackListener.defaultSlop));

		privacyLink.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openPrivacyPolicy();
			}
		});

		privacyLink.setLinkTextColor(Settings.getThemeHighlightColor());

	}

	void openPrivacyPolicy() {

		String url = getString(R.string.PrivacyPolicyLink);
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(url));
		startActivity(i);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.appHelper = new AppController(this);
		prefs = new AppSettings(this);

		if (getIntent().hasExtra("preMain")) {
			openedFromPreMain = true;
		} else {
			openedFromPreMain = false;
		}
		setDialogWindowFlags();

		setContentView(R.layout.dialog_infouserdata);

		View mainll1 = findViewById(R.id.mainll1);
		mainll1.setBackgroundResource(R.color.GhostWhite);

		bindViews();
		setupListeners();

		// Only with the Google info does the pre-main flow skip the data-info layout for the guide
		// intro; otherwise the user accepts first (acceptInfo).
		if (openedFromPreMain && shouldShowGoogleInfo()) {

			setContentView(R.layout.user_guide_intro1);
			View rlb = findViewById(R.id.rlBottom);
			if (rlb != null) {
				rlb.setVisibility(View.INVISIBLE);
			}

			// The permission notice is shown only once; after that, this path goes straight to the
			// next screen.
			if (!prefs.isWasShownDialogInfoCalPermission()) {
				prefs.setWasShownDialogInfoCalPermission(true);
				showInfoDialog();
			} else {
				openNextScreen();
			}
		}

	}

	@Override
	public void onPause() {
		super.onPause();
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

	/**
	 * Hands the result to PermissionHelper so it can answer the request started in
	 * requestCalendarPermission with its grant or denial callback.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		PermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	public void onResume() {
		super.onResume();
		prefs.markLastDateFeelingsShown();
		overridePendingTransition(R.anim.fadein, R.anim.fadeout);
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

}
