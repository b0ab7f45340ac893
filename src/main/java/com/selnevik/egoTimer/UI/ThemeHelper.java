package com.selnevik.egoTimer.UI;

import android.app.Activity;

import com.selnevik.egoTimer.Settings;

/** Themes for dialogs, after the app's theme. */
public final class ThemeHelper {
	private ThemeHelper() {
	}

	/** The alert dialog theme: dark for the dark theme, light otherwise. */
	public static int getDialogTheme(Activity activity) {
		return Settings.isDarkTheme() ? android.R.style.Theme_DeviceDefault_Dialog_Alert
				: android.R.style.Theme_DeviceDefault_Light_Dialog_Alert;
	}
}
