/*
 * Acts as the account authenticator for the app's account type and answers AccountManager
 * requests. Requests that need the user, such as adding an account, confirming without a password,
 * updating credentials, or getting a token when no password verifies, return a bundle whose
 * KEY_INTENT opens the CloudLogin screen. The authenticator response is attached so that screen
 * can report the result. Password checks go through checkCredentials against the password
 * AccountManager stores for the same-named account, and the token handed out is that stored
 * password.
 */
package app.cloud.sync;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.selnevik.egoTimer.Cloud.CloudLogin;

import java.nio.charset.Charset;
import java.security.MessageDigest;

public class EgoAuthenticator extends AbstractAccountAuthenticator{
	Context context;
	
	public EgoAuthenticator(Context context) {
		super(context);
		this.context = context;
	}

	/**
	 * No account is created here. AccountManager starts the returned intent, and the login screen
	 * finishes the work through the attached response.
	 */
	@Override
	public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
			String[] requiredFeatures, Bundle options) {
		Intent intent = new Intent(context, CloudLogin.class);
		intent.putExtra("authTokenType", authTokenType);
		intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
		
		Bundle bundle = new Bundle();
		bundle.putParcelable(AccountManager.KEY_INTENT, intent);
	    return bundle;
	}

	@Override
	public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
		// With a password in options the answer is immediate: KEY_BOOLEAN_RESULT holds whether it
		// equals the stored one. Without a password, the login screen is opened in confirm mode.
		if (options != null && options.containsKey(AccountManager.KEY_PASSWORD)) {
            final String password = options.getString(AccountManager.KEY_PASSWORD);
            final boolean verified = checkCredentials(account.name, password);
            final Bundle result = new Bundle();
            result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, verified);
            return result;
        }
        final Intent intent = new Intent(context, CloudLogin.class);
        intent.putExtra("username", account.name);
        intent.putExtra("confirmCredentials", true);
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        
        Bundle bundle = new Bundle();
		bundle.putParcelable(AccountManager.KEY_INTENT, intent);
	    return bundle;
	}

	@Override
	public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
        // Any other token type gets an error bundle and not an intent, so no login screen is
        // shown.
        if (!authTokenType.equals("com.example.egoTimer.authtoken")) {
        	final Bundle result = new Bundle();
            result.putString(AccountManager.KEY_ERROR_MESSAGE, "invalid authTokenType");
            return result;
        }
        final AccountManager am = AccountManager.get(context);
        String authToken = am.getPassword(account);
        if (authToken != null) {
        	// checkCredentials re-reads the password of the account with this name and the fixed
        	// type. The check therefore passes whenever such an account exists with a stored
        	// password.
        	final boolean verified = checkCredentials(account.name, authToken);
        	if (verified) {
        		final Bundle result = new Bundle();
        		result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
        		result.putString(AccountManager.KEY_ACCOUNT_TYPE, "com.selnevik.egoTimer.account");
            	result.putString(AccountManager.KEY_AUTHTOKEN, authToken);
                return result;
        	}
        }

        // No usable stored password, so re-prompt for credentials with the login screen.
        final Intent intent = new Intent(context, CloudLogin.class);
        intent.putExtra("username", account.name);
        intent.putExtra("authTokenType", authTokenType);
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        
        Bundle bundle = new Bundle();
		bundle.putParcelable(AccountManager.KEY_INTENT, intent);
	    return bundle;
	}

	/**
	 * Returns false for null inputs, for a name with no account of the fixed type, and for a
	 * missing stored password. Otherwise it compares the UTF-8 bytes of both strings with
	 * MessageDigest.isEqual. Only the first account with the name is checked.
	 */
	private boolean checkCredentials(String name, String authToken) {
		if (name == null || authToken == null) {
			return false;
		}
		final AccountManager am = AccountManager.get(context);
		for (Account candidate : am.getAccountsByType("com.selnevik.egoTimer.account")) {
			if (candidate != null && name.equals(candidate.name)) {
				String stored = am.getPassword(candidate);
				if (stored == null) {
					return false;
				}
				Charset utf8 = Charset.forName("UTF-8");
				return MessageDigest.isEqual(stored.getBytes(utf8), authToken.getBytes(utf8));
			}
		}
		return false;
	}

	/**
	 * Only the one supported token type has a label. Every other type returns null.
	 */
	@Override
	public String getAuthTokenLabel(String authTokenType) {
		if (authTokenType.equals("com.example.egoTimer.authtoken"))
			return "MY LABEL";
		else
			return null;
	}

	/**
	 * Reports false for every feature list, including an empty one.
	 */
	@Override
	public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
		final Bundle result = new Bundle();
	    result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
	    return result;
	}

	/**
	 * Opens the login screen with confirmCredentials set to false, unlike the confirm path, and
	 * passes the requested token type along.
	 */
	@Override
	public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType,
			Bundle options) {
		final Intent intent = new Intent(context, CloudLogin.class);
        intent.putExtra("username", account.name);
        intent.putExtra("authTokenType", authTokenType);
        intent.putExtra("confirmCredentials", false);
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        
        Bundle bundle = new Bundle();
		bundle.putParcelable(AccountManager.KEY_INTENT, intent);
	    return bundle;
	}

}
