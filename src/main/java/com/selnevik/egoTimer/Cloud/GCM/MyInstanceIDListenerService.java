/*
 * When the instance ID token is refreshed, clears the stored registered flag and registers again
 * under the "loginEmail" value read from AttachmentStore. With no stored email, the flag stays
 * false and no registration is made.
 */
package com.selnevik.egoTimer.Cloud.GCM;

import com.google.android.gms.iid.InstanceIDListenerService;
import com.selnevik.egoTimer.AttachmentStore;
import app.util.AppUtils;
import com.selnevik.egoTimer.Helpers.Logger;
import com.selnevik.egoTimer.Helpers.PrefsHelper;

public class MyInstanceIDListenerService extends InstanceIDListenerService {


    /**
     * Called when a new token is generated; registers again for the logged-in user.
     */
    @Override
    public void onTokenRefresh() {

        Logger.log("GCM onTokenRefresh");

        new PrefsHelper(this).setGcmRegistered(false);

        AttachmentStore store = new AttachmentStore(this);
        store.open();

        final String email = store.getString("loginEmail");
        if (AppUtils.isNotEmpty(email)) {

            GcmRegistration.register(this, email);
        }

    }
}
