package com.selnevik.egoTimer;

import android.accounts.Account;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.selnevik.egoTimer.Cloud.CloudMessageParser;
import com.selnevik.egoTimer.Cloud.CloudSettings;
import com.selnevik.egoTimer.Helpers.PrefsHelper;

/**
 * Cloud actions for services and small screens; the work is done by AppController.
 */
public class CloudHelper {

	Context context;
	AppController controller;
	PrefsHelper prefs;

	public CloudHelper(Context context) {
		this.context = context;
		this.controller = new AppController(context);
		this.prefs = new PrefsHelper(context);
	}

	public CloudHelper(Context context, AttachmentStore store, PrefsHelper prefs) {
		this.context = context;
		this.controller = new AppController(context, store, prefs.settings);
		this.prefs = prefs;
	}

	public Account[] getAccounts() {
		return controller.getAccounts();
	}

	/** After a boot the cloud sync alarm is set again (or cancelled when auto sync is off). */
	public void onBootCompleted() {
		controller.syncCloudStatus();
	}

	/** A "syncUpdate" push: fetch the table that changed. */
	public void handleMessage(CloudMessageParser.CloudMessage message) {
		controller.pushCloudTable(message.table);
	}

	public void startCloudSync() {
		controller.startBackgroundSync();
	}

	public CloudSettings getCloudSettings(boolean interactive) {
		String account = CloudSettings.getAccountName(this, prefs);
		if (account.equals("NO_ACCOUNTS")) {
			return null;
		}
		return new CloudSettings(context, account, interactive, false);
	}

	public CloudSettings loadCloudSettings(boolean interactive) {
		return getCloudSettings(interactive);
	}

	public void rateApp() {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
