/*
 * Background work that deletes rows in the cloud. For an intent with a "SyncType" extra, it
 * deletes the row named by "_id", or all rows of that table when only "ALL" is given. Work is
 * queued under job id 1014.
 */
package com.selnevik.egoTimer.Cloud;

import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

public class pushCloudDelete extends JobIntentService {
	
	public static void start(Context ctx, Intent in) {
		enqueueWork(ctx, pushCloudDelete.class, 1014, in);
	}
	
	@Override
    protected void onHandleWork(Intent intent) {
		
		if (intent != null) {
			CloudSync sync = new CloudSync(this, false);
		
			if (intent.hasExtra("SyncType")) {
				String type = intent.getStringExtra("SyncType");
				
				if (intent.hasExtra("_id")) {
					String rowId = intent.getStringExtra("_id");
					sync.deleteCloudRow(rowId, CloudSync.tableForName(type));
				} else {
					if (intent.hasExtra("ALL")) {
						sync.deleteAllCloudRows(CloudSync.tableForName(type));
					}
				}
			}
		}
	}
}
