package com.selnevik.egoTimer.UI;

import android.accounts.Account;

/** One account row of a calendar or task-list picker. */
public class CalendarListItem {

    public final Account account;

    public CalendarListItem(Account account) {
        this.account = account;
    }
}
