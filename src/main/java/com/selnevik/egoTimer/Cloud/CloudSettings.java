package com.selnevik.egoTimer.Cloud;

import android.content.Context;
import android.net.Uri;

import com.selnevik.egoTimer.CloudHelper;
import com.selnevik.egoTimer.Helpers.PrefsHelper;

import app.util.DateTimeUtils;

/**
 * Google Drive upload settings for one account. No Drive client library is available to this
 * build, so uploadFile gives no file id and no row is marked as uploaded.
 */
public class CloudSettings {

	public enum UploadType { Drawings, Attachments }

	Context context;
	String accountName;
	boolean interactive;
	boolean uploadAll;

	public CloudSettings(Context context, String accountName, boolean interactive, boolean uploadAll) {
		this.context = context;
		this.accountName = accountName;
		this.interactive = interactive;
		this.uploadAll = uploadAll;
	}

	/** The Drive account chosen in SelectGoogleDrive, else "NO_ACCOUNTS". */
	public static String getAccountName(CloudHelper cloudHelper, PrefsHelper prefs) {
		String account = prefs.getDriveAccount();
		return DateTimeUtils.isNotEmpty(account) ? account : "NO_ACCOUNTS";
	}

	public String uploadFile(Context context, Uri uri, UploadType uploadType) {
		return null;
	}
}
