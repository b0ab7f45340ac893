package com.selnevik.egoTimer.Cloud;

import android.content.Context;
import android.net.Uri;

import com.selnevik.egoTimer.CloudHelper;
import com.selnevik.egoTimer.Helpers.PrefsHelper;

import app.util.DateTimeUtils;

import com.google.api.services.drive.model.File;

import java.util.ArrayList;
import java.util.List;

/**
 * Google Drive settings for one account. No Drive client library is available to this build, so
 * uploadFile gives no file id (no row is marked as uploaded) and a folder lists no files.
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

	public static boolean isFolder(File file) {
		return "application/vnd.google-apps.folder".equals(file.getMimeType());
	}

	public String uploadFile(Context context, Uri uri, UploadType uploadType) {
		return null;
	}

	public List<File> listFiles(String folderId) {
		return new ArrayList<File>();
	}
}
