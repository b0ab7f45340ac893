/*
 * Receives Firebase Cloud Messaging pushes and turns their data payload into sync work through
 * AppController. A "syncUpdate" key names one table to push; without it, a "SharingUpdate" key
 * starts a full background sync. A token refresh only marks the token as not yet sent to the
 * server.
 */
package com.selnevik.egoTimer.Cloud.GCM;

import android.util.Log;

import app.util.AppSettings;
import app.util.DateTimeUtils;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.selnevik.egoTimer.AppController;
import com.selnevik.egoTimer.Cloud.CloudSync;

import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {


    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        DateTimeUtils.logMessage("on GCM MessageReceived ");

        if (remoteMessage != null) {
            Map<String, String> data = remoteMessage.getData();
            if (data != null) {
                String syncTableName = data.get("syncUpdate");
                String sharingUpdate = data.get("SharingUpdate");

                DateTimeUtils.logMessage("SharingUpdate "+sharingUpdate);

                AppController mAppController = new AppController(this);

                // The keys are checked in this order, so a payload carrying both pushes only the
                // named table and never starts the background sync.
                if (DateTimeUtils.isNotEmpty(syncTableName)) {
                    CloudSync.SyncTable table = CloudSync.tableForName(syncTableName);
                    // A name that tableForName does not map to a table is dropped without any
                    // sync.
                    if (table != null) {
                        DateTimeUtils.logMessage("GCM onMessageReceived " + table.toString());
                        mAppController.pushCloudTable(table);
                    }
                } else if (DateTimeUtils.isNotEmpty(sharingUpdate)) {
                    DateTimeUtils.logMessage("GCM: FORCE START CLOUD SYNC ");
                    mAppController.startBackgroundSync();
                }
            }
        }
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);

        Log.e("NEW_TOKEN", "token refreshed");

        AppSettings s = new AppSettings(this);
        // Only the sent-to-server flag is cleared here; this method does not store the new token
        // value itself.
        s.setGcmTokenSentToServer(false);
    }


}
