/*
 * Runs cloud sync and purchase checks as queued JobIntentService work, off the main thread, and
 * picks the job from the extras of each intent. Intents with "SyncType" either pull a table from
 * the cloud, fetch one row by "_id", or sync the whole table. Intents without it update or check a
 * purchase for an email and product id. A pull that updated something is announced by a broadcast
 * carrying the table name.
 */
package com.selnevik.egoTimer.Cloud;

import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

import com.selnevik.egoTimer.EgoTimerDatabase;
import com.selnevik.egoTimer.Settings;

import billing.PurchaseState;

public class pushCloudUpdate extends JobIntentService {

    public static void enqueueWork(Context context, Intent intent) {
        // JobIntentService requires the same job id for all work enqueued for one service class,
        // so 1010 must stay fixed for this service.
        enqueueWork(context, pushCloudUpdate.class, 1010, intent);
    }

    /**
     * Receivers tell which table finished from the "STR_PUSH_SYNC_TYPE" extra, which holds the
     * same name that arrived as "SyncType".
     */
    static void sendSyncBroadcast(Context context, String tableName) {
        Intent broadcastIntent = new Intent("com.selnevik.egoTimer.BROADCAST_PUSH_SYNC_COMPLETE");
        broadcastIntent.putExtra("STR_PUSH_SYNC_TYPE", tableName);
        context.sendBroadcast(broadcastIntent);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        if (intent != null) {
            CloudSync cloudSync = new CloudSync(this, false);
            if (intent.hasExtra("SyncType")) {
                String syncType = intent.getStringExtra("SyncType");
                // Only the presence of "receiveFromCloud" is tested and its value is never read,
                // so any value takes the receive path.
                if (intent.hasExtra("receiveFromCloud")) {
                    boolean updateDone = cloudSync.receiveTable(CloudSync.tableForName(syncType));
                    // No broadcast is sent when receiveTable reports that nothing was updated.
                    if (updateDone) {
                        sendSyncBroadcast(this, syncType);
                    }
                } else {
                    if (intent.hasExtra("_id")) {
                        cloudSync.fetchMissingRow(intent.getStringExtra("_id"), CloudSync.tableForName(syncType), true);
                    } else {
                        cloudSync.syncTable(CloudSync.tableForName(syncType));
                    }
                }
            } else {
                // Purchase intents are matched by key presence, so "update_isPurchased" wins over
                // "check_isPurchased" when both are present.
                if (intent.hasExtra("update_isPurchased")) {
                    CloudSync.updatePurchase(
                            intent.getStringExtra("email"),
                            intent.getStringExtra("productID"));
                } else {
                    if (intent.hasExtra("check_isPurchased")) {
                        String email = intent.getStringExtra("email");
                        String productId = intent.getStringExtra("productID");
                        EgoTimerDatabase mDbHelper = new EgoTimerDatabase(this);
                        mDbHelper.open();
                        boolean result = cloudSync.checkPurchase(email, productId);
                        // The outcome is written both to the database and to the static
                        // Settings.notPurchased flag; a false result records the product as
                        // CANCELED and sets the flag to true.
                        if (result) {
                            mDbHelper.savePurchase(productId, PurchaseState.PURCHASED.toString());
                            Settings.notPurchased = false;
                        } else {
                            mDbHelper.savePurchase(productId, PurchaseState.CANCELED.toString());
                            Settings.notPurchased = true;
                        }
                    }
                }
            }
        }
    }

}
