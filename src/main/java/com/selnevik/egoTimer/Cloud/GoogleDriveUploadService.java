/*
 * Uploads a single file to cloud storage, or starts an upload of all files for the active account,
 * depending on which extra the intent carries. Work runs in onHandleWork under the parent
 * service's wake lock. For a single file, the returned file id is saved in AttachmentStore against
 * the row named in the intent, as an attachment or a drawing id.
 */
package com.selnevik.egoTimer.Cloud;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.selnevik.egoTimer.AttachmentStore;
import com.selnevik.egoTimer.Cloud.CloudSettings.UploadType;
import com.selnevik.egoTimer.CloudHelper;
import io.PathResolver;
import app.util.AppUtils;
import com.selnevik.egoTimer.Helpers.PrefsHelper;

public class GoogleDriveUploadService extends WakefulIntentService {

	public GoogleDriveUploadService() {
		super(GoogleDriveUploadService.class.getSimpleName());

	}

	private void uploadAllFiles(String accountname) {

		CloudSettings cs = new CloudSettings(this, accountname, false, true);

	}

	/**
	 * Nothing happens without cloud settings or a resolvable URI, and a null file id means nothing
	 * is stored.
	 */
	private void uploadFile(String path, Intent intent) {

		CloudSettings cs = new CloudHelper(this).getCloudSettings(false);
		if (cs != null) {

			Uri uri = PathResolver.getUri(this, path);

			if (uri != null) {
				AttachmentStore A;
				UploadType uploadType = getUploadType(intent);

				String fileId = cs.uploadFile(getApplicationContext(), uri, uploadType);
				if (fileId != null) {
					A = new AttachmentStore(this);
					A.open();
					// The row id is an empty string whenever the intent has no "uploadType" extra,
					// so the id-saving step below is skipped in that case.
					String rowId = getRowId(intent);
					if (AppUtils.isNotEmpty(rowId)) {
						if (uploadType == UploadType.Attachments) {
							A.setAttachmentDriveFileId(rowId, fileId);
						} else if (uploadType == UploadType.Drawings) {
							A.setDrawingDriveFileId(rowId, fileId);
						}

					}
				}

			}
		}

	}

	private String getRowId(Intent intent) {

		if (intent.hasExtra("uploadType")) {
			return intent.getStringExtra("att_associatedRowId");
		} else {
			return "";
		}

	}

	/**
	 * Only the exact string form of Drawings selects drawings; a missing, null or other value
	 * falls back to Attachments.
	 */
	private UploadType getUploadType(Intent intent) {
		if (intent.hasExtra("uploadType")) {
			String s = intent.getStringExtra("uploadType");
			if (s != null && s.equals(UploadType.Drawings.toString())) {
				return UploadType.Drawings;
			} else {
				return UploadType.Attachments;
			}
		} else {
			return UploadType.Attachments;
		}
	}

	@Override
	protected void onHandleWork(Intent intent) {
		Log.d("BG", "uploadFilesToGoogleDriveNotYetUploaded");

		if (intent != null) {
			if (intent.hasExtra("uploadfilesnotuploaded")) {

				CloudHelper C = new CloudHelper(this);
				PrefsHelper P = new PrefsHelper(this);
				String accountname = CloudSettings.getAccountName(C, P);
				// The "NO_ACCOUNTS" marker and an empty name both mean there is no account to
				// upload for.
				if (AppUtils.isNotEmpty(accountname) && !accountname.equals("NO_ACCOUNTS")) {
					uploadAllFiles(accountname);
				}

			} else if (intent.hasExtra("uploadFile")) {

				String path = intent.getStringExtra("uploadFile");
				if (AppUtils.isNotEmpty(path)) {

					uploadFile(path, intent);

				}

			}

		}
	}

}
