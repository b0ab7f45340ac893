package com.selnevik.egoTimer.Cloud;

import android.content.Context;
import android.net.Uri;

import com.selnevik.egoTimer.CloudHelper;
import com.selnevik.egoTimer.Helpers.PrefsHelper;

import app.util.DateTimeUtils;

import com.google.api.services.drive.model.File;

import drive.DriveStandIn;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Google Drive settings for one account. No Drive client library is available to this build: the
 * account's Drive is the local stand-in (stubs/drive), where an upload goes into the folder named
 * by its type.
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

	/** The new file's id, or null when the file can't be read or stored. */
	public String uploadFile(Context context, Uri uri, UploadType uploadType) {
		try (InputStream in = context.getContentResolver().openInputStream(uri)) {
			DriveStandIn drive = new DriveStandIn(context, accountName);
			return drive.upload(in, uri.getLastPathSegment(), context.getContentResolver().getType(uri),
					drive.folder("root", uploadType.toString()));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public List<File> listFiles(String folderId) {
		try {
			return new DriveStandIn(context, accountName).list(folderId);
		} catch (Exception e) {
			e.printStackTrace();
			return new ArrayList<File>();
		}
	}
}
