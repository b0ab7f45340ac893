/*
 * An account checklist for task sync. Each account from loadItems gets a checkbox that starts
 * checked when the store marks it selected. Toggling writes a "selected" or "unselected" state to
 * the store, and checking also saves the account in AppSettings. Done and Back keep the screen
 * open with a dialog while no listed account is selected. Refresh starts a cloud sync and rebuilds
 * the list.
 */
package com.selnevik.egoTimer.SideActivities;

import android.accounts.Account;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.selnevik.egoTimer.CloudHelper;
import com.selnevik.egoTimer.EgoTimerDatabase;
import com.selnevik.egoTimer.Settings;
import com.selnevik.egoTimer.UI.CalendarListItem;
import com.selnevik.egoTimer.UI.Callbacks.ActionCallback;
import com.selnevik.egoTimer.UI.ThemeHelper;
import com.selnevik.egoTimer.UI.UiColors;
import com.selnevik.egoTimer.UI.Dialogs.ConfirmDialog;
import com.selnevik.egoTimerPlus.R;

import java.util.List;

import app.util.AppSettings;

public class SelectGoogleTasks extends SelectGoogleCalendars {

    /**
     * These three are assigned in onCreate from the base screen's database, settings and a new
     * CloudHelper, and are null before that.
     */
    EgoTimerDatabase store;
    CloudHelper cloudHelper;
    AppSettings prefs;

    @Override
    public void onRefresh() {
        cloudHelper.startCloudSync();
        refreshList();
    }

    /**
     * Counts only the listed accounts that the store marks as selected.
     */
    private boolean hasNoItems() {
        int accountCount = 0;
        for (CalendarListItem item : loadItems()) {
            if (item.account != null && store.isAccountSelected(item.account.name)) {
                accountCount++;
            }
        }
        return accountCount == 0;
    }

    @Override
    public void onDonePressed() {
        // Done and Back both pass through this check. With no account selected, the dialog appears
        // and the screen stays open.
        if (hasNoItems()) {
            showNothingSelectedDialog();
        } else {
            finish();
        }
    }

    /**
     * The dialog's only action dismisses it, leaving the user on the list to pick an account.
     */
    @Override
    public void showNothingSelectedDialog() {

        final ConfirmDialog dialog = new ConfirmDialog(this, ThemeHelper.getDialogTheme(this));
        dialog.configure(null, getString(R.string.NothingSelected), new ActionCallback() {
            @Override
            public void onAction(Object value) {
                dialog.dismiss();
            }
        }, null);
        dialog.show();

    }

    /**
     * finish does not stop this method, so with an empty list the loop simply runs zero times.
     * Items without an account get no row.
     */
    @Override
    public void populateList() {
        List<CalendarListItem> accounts = loadItems();

        if (accounts.size() == 0) {
            finish();
        }

        int accountAmount = accounts.size();
        for (int i = 0; i < accountAmount; i++) {
            final CalendarListItem item = accounts.get(i);
            final Account acc = item.account;

            boolean isSelected = false;

            if (acc != null) {
                if (store.isAccountSelected(acc.name)) {
                    isSelected = true;
                }
                CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        onAccountChecked(acc.name, isChecked);
                    }
                };
                View row = createAccountCheckRow(this, acc.name, isSelected, listener, -1);
                container.addView(row);
            }

        }

    }

    /**
     * Unchecking only writes "unselected" to the store; the account saved in AppSettings by an
     * earlier check is not cleared. The account name is passed twice to setAccountState.
     */
    public void onAccountChecked(String accountName, boolean isChecked) {
        String state = "unselected";
        if (isChecked) {
            state = "selected";
        }
        if (isChecked) {
            prefs.setSelectedAccount(accountName);
        }
        store.setAccountState(accountName, accountName, state);
    }

    /**
     * This is static so other screens can build the same row from any Context. A custom theme
     * removes the layout's default background.
     */
    public static View createAccountCheckRow(Context context, final String accountName, boolean isChecked,
                                             CompoundButton.OnCheckedChangeListener listener, int backgroundResource) {

        LayoutInflater inflater = LayoutInflater.from(context);

        View rowFrame = inflater.inflate(R.layout.select_google_tasks_row_account, null);

        if (Settings.isCustomTheme()) {
            rowFrame.setBackgroundResource(0);
        }

        CheckBox chkTitle = (CheckBox) rowFrame.findViewById(R.id.chkTitle);

        chkTitle.setTextColor(UiColors.getTextColor());

        chkTitle.setText(accountName);
        chkTitle.setChecked(isChecked);
        chkTitle.setId(67);
        if (listener != null) {
            chkTitle.setOnCheckedChangeListener(listener);
        }

        return rowFrame;

    }

    @Override
    public void setupViews() {
        super.setupViews();
    }

    /**
     * The fields are assigned after super.onCreate, since they copy fields the base class sets up
     * there.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        store = taskDatabase;
        prefs = appSettings;
        cloudHelper = new CloudHelper(this);

        TextView refreshBtn = (TextView) findViewById(R.id.btnRefresh);
        if (refreshBtn != null) {
            refreshBtn.setVisibility(View.GONE);
        }

        TextView txtTitle = (TextView) findViewById(R.id.TextViewEditTask);
        txtTitle.setText(getString(R.string.SelectAccount));
    }

    @Override
    public void onBackPressed() {
        // Back goes through onDonePressed so the same nothing-selected check applies.
        onDonePressed();
    }

    @Override
    public void onPause() {
        super.onPause();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * The list is rebuilt on each resume, so selection states changed elsewhere are shown again.
     */
    @Override
    public void onResume() {
        super.onResume();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

        refreshList();
    }
}
