/*
 * Lists the device's Google accounts and, when one is tapped, stores it as the Drive account in
 * preferences and closes. Rows have no checkboxes, so Done simply closes the screen. The list is
 * rebuilt on each resume, and pausing and resuming use a fade transition.
 */
package com.selnevik.egoTimer.SideActivities;

import android.accounts.Account;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import app.util.AppUtils;
import com.selnevik.egoTimer.Helpers.PrefsHelper;
import com.selnevik.egoTimerPlus.R;

public class SelectGoogleDrive extends SelectGoogleTasks {

    @Override
    public void populateList() {
        Account[] accounts = cloudHelper.getAccounts();

        // finish does not return early, so with no accounts the loop below still runs, but over an
        // empty array, and adds nothing.
        if (accounts.length == 0) {
            finish();
        }

        // only Google accounts can hold a Drive
        for (Account acc : accounts) {
            // Accounts with a null or empty name are also left out.
            if (acc != null && AppUtils.isNotEmpty(acc.name) && acc.type.equals("com.google")) {
                View row = createAccountRow(acc.name, false);
                container.addView(row);
            }

        }

    }

    public View createAccountRow(final String accountName, boolean isChecked) {

        LayoutInflater inflater = LayoutInflater.from(this);

        View rowFrame = inflater.inflate(R.layout.select_google_calendars_row_account, null);

        TextView txtTitle = (TextView) rowFrame.findViewById(R.id.txtTitle);
        txtTitle.setText(accountName);
        txtTitle.setTextColor(textColor);

        rowFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                PrefsHelper prefsHelper = new PrefsHelper(SelectGoogleDrive.this);
                prefsHelper.setDriveAccount(accountName);

                finish();
            }
        });

        // The row shows orange while pressed and dark grey for any other action. Returning false
        // lets the click listener still fire.
        rowFrame.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    v.setBackgroundResource(R.drawable.bg_shape_app_orange);
                } else {
                    v.setBackgroundResource(R.color.DarkGrey_s2);
                }
                return false;
            }
        });

        return rowFrame;

    }

    @Override
    public void onDonePressed() {
        // Nothing is checked on this screen, so Done and Back close it without the check for a
        // selected account.
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TextView txtTitle = (TextView) findViewById(R.id.TextViewEditTask);
        txtTitle.setText(getString(R.string.SelectDriveAccount));

    }

    @Override
    public void onPause() {
        super.onPause();
        // The fade replaces the default animation for the transition that follows.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    public void onResume() {
        super.onResume();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

        // The list is rebuilt on every resume, so accounts added while the screen was away appear.
        refreshList();
    }
}
