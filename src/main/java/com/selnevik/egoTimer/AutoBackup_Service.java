/*
 * Runs an automatic backup as queued background work. startBackup enqueues the intent under job id
 * 1013. onHandleWork then calls BackupManager.createBackup(true) and stores the current time as
 * the last auto-backup only when the backup reports success.
 */
package com.selnevik.egoTimer;

import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

import app.backup.BackupManager;
import app.util.AppSettings;
import app.util.StringUtils;

public class AutoBackup_Service extends JobIntentService {

    public static void startBackup(Context context, Intent work) {
        // JobIntentService needs the same job id for every enqueue of this service class.
        enqueueWork(context, AutoBackup_Service.class, 1013, work);
    }

    @Override
    protected void onHandleWork(Intent work) {
        BackupManager backupManager = new BackupManager(this);
        AppSettings prefs = new AppSettings(this);
        boolean rval = false;

        // A null intent skips the backup, and the stored timestamp is left as it was.
        if (work != null) {
            rval = backupManager.createBackup(true);
            if (rval) {
                prefs.setLastAutoBackup(StringUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss", true));
            }
        }
    }
}
