// Stand-in for com.google.android.gms.iid.InstanceIDListenerService from the retired
// play-services-iid (not served any more): a plain Service with the callback the app overrides.
package com.google.android.gms.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class InstanceIDListenerService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onTokenRefresh() {
    }
}
