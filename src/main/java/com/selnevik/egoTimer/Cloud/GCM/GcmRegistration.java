package com.selnevik.egoTimer.Cloud.GCM;

import android.content.Context;

import app.util.AppSettings;
import app.util.DateTimeUtils;

/**
 * Registers this device's push token for a user. The token travels to the server with every
 * single-row send (exclude_GCM_RegID), so registering marks it as sent once there is a token and a user.
 */
public class GcmRegistration {

    public static boolean register(Context context, String email) {
        AppSettings settings = new AppSettings(context);
        boolean registered = DateTimeUtils.isNotEmpty(email)
                && DateTimeUtils.isNotEmpty(settings.getGcmTokenForDevice());
        settings.setGcmTokenSentToServer(registered);
        return registered;
    }
}
