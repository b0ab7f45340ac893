/*
 * A calendar account identified by name and type, wrapped in an Android Account and labelled for
 * display. The static helpers check calendar rows (TimeRecord, with the name in first and the type
 * in second) against keys.
 */
package app.ui;

import android.accounts.Account;
import android.content.Context;
import android.provider.CalendarContract;

import com.selnevik.egoTimerPlus.R;

import java.util.List;

/** A calendar account: its name and type, as the calendar lists group their calendars. */
public class AccountKey {

    public static final String OWN_TYPE = "com.selnevik.egoTimer.account";
    public static final String GOOGLE_TYPE = "com.google";

    public final String name;
    public final String type;
    public final Account account;

    public AccountKey(String name, String type) {
        this.name = name;
        this.type = type;
        this.account = new Account(name, type);
    }

    public boolean isLocal() {
        // The app's own account type and the provider's local type both count as local.
        return OWN_TYPE.equals(type) || CalendarContract.ACCOUNT_TYPE_LOCAL.equals(type);
    }

    public boolean isGoogle() {
        return GOOGLE_TYPE.equals(type);
    }

    public String displayName(Context context) {
        if (isLocal()) {
            // Local accounts get the app's account_name string in brackets and Google accounts get
            // "(Google)"; any other account shows its name alone.
            return name + " (" + context.getString(R.string.account_name) + ")";
        }
        return isGoogle() ? name + " (Google)" : name;
    }

    /** A calendar row holds the account name in first and its type in second. */
    public static boolean matches(AccountKey key, TimeRecord calendar) {
        // Name and type must both match exactly, with case counted.
        return key.name.equals(calendar.first) && key.type.equals(calendar.second);
    }

    public static boolean containsKey(List<AccountKey> keys, TimeRecord calendar) {
        // Returns true at the first match and false for an empty list.
        for (AccountKey k : keys) {
            if (matches(k, calendar)) {
                return true;
            }
        }
        return false;
    }
}
