/*
 * Hosts one SyncAdapter shared by the whole process and returns its binder to whatever binds to
 * this service.
 */
package com.selnevik.egoTimer.Cloud;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import app.cloud.sync.SyncAdapter;

public class SyncAdapterServiceDummy extends Service {
    /**
     * Static so every instance of the service shares one adapter, created lazily under the lock in
     * onCreate.
     */
    private static SyncAdapter syncAdapter = null;
    private static final Object lock = new Object();

    @Override
    public IBinder onBind(Intent intent) {
        IBinder ret = null;
        // Android calls onCreate before onBind, so the adapter is already set here.
        ret = syncAdapter.getSyncAdapterBinder();
        return ret;
    }

    @Override
    public void onCreate() {
        synchronized (lock) {
            Log.d("D", "SYNC SERVICE ON CREATE");
            if (syncAdapter == null) {
                syncAdapter = new SyncAdapter(getApplicationContext(), true);
            }
        }
    }

}
