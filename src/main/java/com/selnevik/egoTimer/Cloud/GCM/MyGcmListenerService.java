package com.selnevik.egoTimer.Cloud.GCM;

import android.os.Bundle;

import com.google.android.gms.gcm.GcmListenerService;
import com.selnevik.egoTimer.CloudHelper;
import com.selnevik.egoTimer.Cloud.CloudMessageParser;
import app.util.AppUtils;
import com.selnevik.egoTimer.Helpers.Logger;

/**
 * Receives GCM downstream messages. A "syncUpdate" payload is parsed and passed to CloudHelper,
 * while a "SharingUpdate" payload only forces a cloud sync.
 */
public class MyGcmListenerService extends GcmListenerService {

    @Override
    public void onDeletedMessages() {
        Logger.log("GCM: onDeletedMessages");
    }

    @Override
    public void onMessageReceived(String from, Bundle data) {
        AppUtils.logDebug("on GCM MessageReceived " + from);
        // A message without a data bundle is ignored.
        if (data != null) {


            final String syncUpdate = data.getString("syncUpdate");
            final String sharingUpdate = data.getString("SharingUpdate");
            AppUtils.logDebug("SharingUpdate " + sharingUpdate);

            CloudHelper cloudHelper = new CloudHelper(this);

            // syncUpdate takes priority. When both keys are present, the sharing update is not
            // acted on.
            if (AppUtils.isNotEmpty(syncUpdate)) {
                CloudMessageParser.CloudMessage cloudMessage = CloudMessageParser.parse(syncUpdate);
                // A payload that the parser cannot turn into a message (null result) is dropped
                // without any notice.
                if (cloudMessage != null) {
                    AppUtils.logDebug("GCM onMessageReceived " + cloudMessage.toString());
                    cloudHelper.handleMessage(cloudMessage);
                }
            } else {
                if (AppUtils.isNotEmpty(sharingUpdate)) {
                    AppUtils.logDebug("GCM: FORCE START CLOUD SYNC ");
                    cloudHelper.startCloudSync();
                }
            }

        }
    }

    /**
     * Called when a message is sent successfully to the GCM server.
     */
    @Override
    public void onMessageSent(String msgId) {
        Logger.log("Upstream message sent. Id=" + msgId);
    }

    /**
     * Called when there was an error sending a message.
     *
     * @param msgId  the ID of the message that failed to be sent.
     * @param error  details of the error.
     */
    @Override
    public void onSendError(String msgId, String error) {
        Logger.log("GCM: Upstream message send error. Id=" + msgId + ", error" + error);
    }

}
