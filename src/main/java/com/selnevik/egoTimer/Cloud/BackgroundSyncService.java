/*
 * Runs background work handed over in intents. An intent whose "what" extra is "SYNC_CLOUD" starts
 * a cloud sync, and one carrying the sharings-cache extra processes the sharings cache instead.
 */
package com.selnevik.egoTimer.Cloud;

import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

import app.cloud.sync.SyncScheduler;
import app.util.DateTimeUtils;
import app.util.SharingController;

public class BackgroundSyncService extends JobIntentService {

    public static void enqueueWork(Context context, Intent intent) {
        // JobIntentService requires every enqueue for one service class to use the same job id, so
        // 1009 must stay fixed.
        enqueueWork(context, BackgroundSyncService.class, 1009, intent);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        SyncScheduler syncScheduler = new SyncScheduler(this);

        if (intent == null) return;

        // "what" takes precedence: if it is present with any other value, the sharings-cache extra
        // is ignored and nothing runs.
        if (intent.hasExtra("what")) {
            String string = intent.getStringExtra("what");

            if ((string != null) && (string.equals("SYNC_CLOUD"))) {
                DateTimeUtils.logMessage("BACKGROUNSERVICE START CLOUD SYNC");

                syncScheduler.runCloudSync();
            }
        } else if (intent.hasExtra("STR_HANDLE_SHARINGS_CACHE")) {
            DateTimeUtils.logMessage("BACKGROUNSERVICE HANDLE SHARINGS CACHE");

            SharingController.processSharingsCache(this);

        }
    }

}
