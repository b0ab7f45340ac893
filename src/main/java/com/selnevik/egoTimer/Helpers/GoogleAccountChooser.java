/*
 * Activity that asks the platform account picker for a Google account and passes the chosen name
 * to onAccountSelected, which is empty here and can be overridden. onResume launches the picker at
 * most once per instance, guarded by accountRequested. onActivityResult reads the chosen name and
 * closes the activity. If the device check rejects the chooser, the activity finishes without
 * showing it.
 */
package com.selnevik.egoTimer.Helpers;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import app.util.AppSettings;
import app.util.DateTimeUtils;
import app.util.DeviceUtils;

public class GoogleAccountChooser extends Activity {
	
	/**
	 * Set before the picker starts, so the onResume that runs when the picker returns does not
	 * launch it a second time.
	 */
	private boolean accountRequested = false;
	private final int requestCode = 10;
	public AppSettings prefs;

	public void onAccountSelected(String accountName) {
		
	}
	
	@Override
	protected void onActivityResult(int reqCode, int resultCode, Intent data) {
		super.onActivityResult(reqCode, resultCode, data);
		DateTimeUtils.logMessage("SSSSS ONACTIVITY RESULT");
		switch (reqCode) {
		// Matches requestCode passed to startActivityForResult in onResume.
		case (10):
			DateTimeUtils.logMessage("SSSSS ONACTIVITY RESULT II");
			// On cancel, data or the name extra is absent, so onAccountSelected is skipped but the
			// activity still finishes.
			if (data != null) {
				DateTimeUtils.logMessage("SSSSS ONACTIVITY RESULT III");
				if (data.hasExtra(AccountManager.KEY_ACCOUNT_NAME)) {
					DateTimeUtils.logMessage("SSSSS ONACTIVITY RESULT IV");
					String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
					String accountType = data.getStringExtra(AccountManager.KEY_ACCOUNT_TYPE);
					DateTimeUtils.logMessage("xxxaccountName " + accountName);
					DateTimeUtils.logMessage("xxxaccountType " + accountType);
					onAccountSelected(accountName);
				} 
			}
			finish();
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		prefs = new AppSettings(this);
	}

	@Override
	public void onResume() {
		super.onResume();

        // This check runs on every resume, before the picker is launched.
        if (DeviceUtils.isAccountChooserAllowed() == false) {
			finish();
			return;
		}

		if (!accountRequested) {
			accountRequested = true;

			startActivityForResult(AccountManager.newChooseAccountIntent(null, null, new String[] { "com.google" },
					false, null, null, null, null), requestCode);
		}
	}

}
