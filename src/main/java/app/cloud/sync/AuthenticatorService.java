/*
 * Creates one EgoAuthenticator when the service starts and returns its binder from every bind
 * request.
 */
package app.cloud.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hands EgoAuthenticator to the account manager.
 */
public class AuthenticatorService extends Service {

	private EgoAuthenticator authenticator;

	@Override
	public void onCreate() {
		authenticator = new EgoAuthenticator(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return authenticator.getIBinder();
	}
}
