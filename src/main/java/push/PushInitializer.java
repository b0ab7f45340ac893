package push;

import android.content.Context;

import com.google.firebase.FirebaseApp;

/**
 * Sets up the push (Firebase) app once, so that its messaging can hand out a device token.
 */
public class PushInitializer {

    public static void initialize(Context context) {
        if (FirebaseApp.getApps(context).isEmpty()) {
            FirebaseApp.initializeApp(context);
        }
    }

    public static void register(Context context) {
        initialize(context);
    }
}
