/*
 * Schedules, cancels and runs the background cloud sync. Alarms deliver a PendingIntent that
 * starts BackgroundSyncService with a "what" extra. runCloudSync performs a full sync on the
 * caller's thread. After a successful sync it records the date, sends a completion broadcast and
 * calls CloudCalendarSync.createDefaultCalendar.
 */
package app.cloud.sync;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import app.util.AppSettings;
import app.util.DeviceUtils;

import com.selnevik.egoTimer.Cloud.BackgroundSyncService;
import com.selnevik.egoTimer.Cloud.CloudCalendarSync;
import com.selnevik.egoTimer.Cloud.CloudSync;

public class SyncScheduler {

    Context context;

    public SyncScheduler(Context _context) {
        context = _context;
    }

    private void sendSyncCompleteBroadcast() {
        Intent intent = new Intent(
                "com.selnevik.egoTimer.BROADCAST_CLOUD_COMPLETE");

        Bundle args = new Bundle();
        args.putString("Stop", "stop");
        intent.putExtras(args);

        context.sendBroadcast(intent);

    }

    /**
     * PendingIntent matching ignores extras and uses request code 0, so any "what" value cancels
     * the same alarm.
     */
    public void cancelSyncAlarm(String what) {
        Intent intent = new Intent(context, BackgroundSyncService.class);
        intent.putExtra("what", what);

        PendingIntent sender = PendingIntent.getService(context, 0, intent,
                PendingIntent.FLAG_MUTABLE);

        AlarmManager am = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);
        am.cancel(sender);
    }

    /**
     * sync_interval is in milliseconds. For example, 3600000 fires roughly an hour from now and
     * then roughly hourly. FLAG_UPDATE_CURRENT replaces the stored "what", and the cancel call
     * clears any earlier schedule first. RTC alarms do not wake a sleeping device.
     */
    public void scheduleSyncAlarm(String what, long sync_interval) {
        Intent intent = new Intent(context, BackgroundSyncService.class);
        intent.putExtra("what", what);
        PendingIntent sender = PendingIntent.getService(context, 0, intent,
                PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);
        am.cancel(sender);

        am.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis() + sync_interval, sync_interval,
                sender);
    }

    /**
     * Does nothing without a network. The last-sync date, the broadcast and the calendar call
     * happen only when synchronizeAll reports success.
     */
    public void runCloudSync() {

        Log.d("bgsynchelper", "START CLOUD SYNC");
        CloudSync sync = new CloudSync(context, false);
        DeviceUtils utils = new DeviceUtils(context);
        if (utils.isNetworkAvailable()) {

            AppSettings appsettings = new AppSettings(context);
            appsettings.markCloudSyncServiceStarted();

            boolean resync_successful = sync.synchronizeAll();
            if (resync_successful) {
                Log.d("", "UPDATE LAST SYNC DATE");

                sync.updateLastSyncDate();

                sendSyncCompleteBroadcast();

                CloudCalendarSync.createDefaultCalendar(context);
            }

        }
    }

}
