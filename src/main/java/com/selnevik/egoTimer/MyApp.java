package com.selnevik.egoTimer;

import android.app.Application;
import android.content.Context;

import app.util.AppSettings;
import app.util.DeviceUtils;

public class MyApp extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		Context context = getApplicationContext();
		// Makes DeviceUtils ready for whatever starts the process, a calendar reminder broadcast too.
		new DeviceUtils(context);
		AppSettings preferences = new AppSettings(context);
		// Copies the stored theme values into static Settings fields once per process, before any
		// activity is created.
		Settings.theme = preferences.getIntTheme();
		Settings.fontSize = preferences.getIntEditTheme();

	}

}
