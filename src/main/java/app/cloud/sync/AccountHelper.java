/*
 * Registers an account of one fixed type with the Android AccountManager and stores its auth
 * token. New accounts are added with the token as their password and set to sync the calendar
 * provider automatically and periodically. Every call, whether the account is new or not, then
 * sets the auth token.
 */
package app.cloud.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;

public class AccountHelper {
	AccountManager accountManager;
	Context context;
	public AccountHelper(Context cont) {
		context = cont;
		accountManager = AccountManager.get(context);
	}
	
	/**
	 * Matches by exact name among accounts of the fixed type and skips null accounts or names.
	 * Accounts of any other type are ignored.
	 */
	private boolean accountExists(String username) {
		Account[] accountsForType = accountManager.getAccountsByType("com.selnevik.egoTimer.account");
        for (Account account : accountsForType) {
            if (account != null && account.name != null && account.name.equals(username))
                return true;
        }
		return false;
	}
	
	
	
	public void addOrUpdateAccount(String username, String authToken, boolean syncRegistered) {
		Account account = new Account(username, "com.selnevik.egoTimer.account");
		if (!accountExists(username)) {
	        accountManager.addAccountExplicitly(account, authToken, null);
	        ContentResolver.setIsSyncable(account, "com.android.calendar", 1);
	        ContentResolver.setSyncAutomatically(account, "com.android.calendar", true);
	        Bundle extras = new Bundle();
	        ContentResolver.addPeriodicSync(account, "com.android.calendar", extras, 30 * 60); // poll frequency in seconds: every 30 minutes
		}
		// This runs for existing accounts too, so repeated calls refresh the token. The token type
		// must be the one EgoAuthenticator.getAuthToken accepts.
		accountManager.setAuthToken(account, "com.example.egoTimer.authtoken", authToken);
	}

}
