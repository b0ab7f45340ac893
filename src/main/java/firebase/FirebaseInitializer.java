package firebase;

import android.content.Context;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.selnevik.egoTimer.Cloud.GCM.GcmRegistration;

import app.util.AppSettings;

/**
 * Fetches the device's push token, stores it and registers it for the logged-in email.
 */
public class FirebaseInitializer {

    public static void initialize(final Context context, final String email) {
        // Without a configured Firebase app there is no token to fetch.
        if (FirebaseApp.getApps(context).isEmpty()) {
            return;
        }
        FirebaseMessaging.getInstance().getToken().addOnSuccessListener(new OnSuccessListener<String>() {
            @Override
            public void onSuccess(String token) {
                new AppSettings(context).prefs.edit().putString("GCM_TOKEN_FOR_DEVICE", token).apply();
                GcmRegistration.register(context, email);
            }
        });
    }
}
