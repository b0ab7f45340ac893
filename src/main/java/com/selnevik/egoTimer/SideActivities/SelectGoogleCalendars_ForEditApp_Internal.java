/*
 * Single-choice calendar picker. It shows the same account-grouped list, but reads it from the
 * device calendar store and shows no group calendars and no check boxes. Tapping a calendar
 * enables it in the store if it was disabled, then returns its id as googleCalendarID with
 * RESULT_OK; back and done just finish. The base onCreate and onResume still run, so rows appear
 * through the overridden addAccountRows on each resume.
 */
package com.selnevik.egoTimer.SideActivities;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import calendar.CalendarStore;
import app.ui.AccountKey;
import app.ui.CalendarListController;
import app.ui.TimeRecord;
import app.util.DateTimeUtils;

import com.selnevik.egoTimerPlus.R;

import java.util.ArrayList;
import java.util.List;

public class SelectGoogleCalendars_ForEditApp_Internal extends SelectGoogleCalendars {

    /**
     * Created in onCreate after the base setup. addAccountRows and the row tap both use it, and
     * both run only after onCreate.
     */
    CalendarStore calendarDatabase;
    /**
     * Set from the tapped record's timestamp just before returnSelectedCalendar reads it.
     */
    String selectedCalendarId = "";

    LayoutInflater inflater;

    /**
     * Set when the launching intent has a ForDefault extra, which also switches the heading to
     * DefaultCalendar.
     */
    boolean forDefault = false;

    private void addGroupedCalendars(List<TimeRecord> inputData, boolean hideGroups) {

        // Accounts in order of first appearance in inputData, each listed once.
        List<AccountKey> accounts = new ArrayList<>();

        for (TimeRecord calendar : inputData) {
            if (!AccountKey.containsKey(accounts, calendar)) {
                AccountKey account = new AccountKey(calendar.first, calendar.second);
                accounts.add(account);
            }
        }

        for (AccountKey account : accounts) {

            View row = createAccountRow(account);

            // Clears the background of the account header row.
            row.setBackgroundResource(0);
            container.addView(row);

            // Every calendar is checked against every account, so each account's calendars keep
            // their order from inputData.
            for (TimeRecord calendar : inputData) {

                // Passed through nullToEmpty before the endsWith test on the same field, and the
                // result is stored back into the record.
                calendar.third = DateTimeUtils.nullToEmpty(calendar.third);

                if (AccountKey.matches(account, calendar)) {

                    if (!hideGroups) {
                        row = createRecordRow(calendar);
                        container.addView(row);
                    } else {
                        // skip group calendars

                        if (!calendar.third.endsWith("group.v.calendar.google.com")) {
                            row = createRecordRow(calendar);

                            container.addView(row);
                        }
                    }


                }

            }

        }

    }


    private View createRecordRow(final TimeRecord record) {
        // record.code is the calendar colour: it fills llColor and picks the text colour.
        int textColor = textColorFor(record.code);

        View row = inflater.inflate(R.layout.select_google_calendars_row, null);
        TextView iv_title = row.findViewById(R.id.txtTitle);
        TextView iv_parent = row.findViewById(R.id.txtParent);
        View llColor = row.findViewById(R.id.llColor);
        View llTitle = row.findViewById(R.id.llTitle);

        View llCheck = row.findViewById(R.id.llCheck);
        // No check box is shown; a tap on the title makes the selection.
        llCheck.setVisibility(View.GONE);

        llColor.setBackgroundColor(record.code);
        iv_title.setTextColor(textColor);
        iv_parent.setTextColor(textColor);

        iv_title.setText(record.fourth);
        iv_parent.setText(record.first);

        llTitle.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    v.setBackgroundResource(R.drawable.bg_shape_app_orange);
                } else {
                    v.setBackgroundResource(0);
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        // timestamp serves as the calendar id both for the returned selection and
                        // for the enable call.
                        selectedCalendarId = Long.toString(record.timestamp);
                        if (!record.enabled) {
                            calendarDatabase.setCalendarEnabled(record.timestamp, true);
                        }
                        returnSelectedCalendar();
                    }
                }
                // Consumes every event, so this view keeps receiving the gesture through
                // ACTION_UP.
                return true;
            }
        });
        return row;
    }


    @Override
    public void addAccountRows() {

        // Loaded from the device calendar store; hideGroups is passed as true, so group calendars
        // are left out.
        List<TimeRecord> inputData = CalendarListController.loadCalendars(calendarDatabase, true,true,true);


        addGroupedCalendars(inputData, true);


    }

    @Override
    public void finishWithSelection() {
        // Leaving without a tap sets no result, so the caller gets RESULT_CANCELED.
        finish();


    }

    public void returnSelectedCalendar() {

        Intent returnIntent = new Intent();


        Bundle bundle = new Bundle();

        final String cID = this.selectedCalendarId;
        bundle.putString("googleCalendarID", cID);

        // Add it to the intent

        returnIntent.putExtras(bundle);

        setResult(RESULT_OK, returnIntent);

        finish();

    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TextView txtView = (TextView) findViewById(R.id.TextViewEditTask);
        String txt = getString(R.string.SelectCalendar);

        txtView.setText(txt);


        // The base onCreate already ran setupViews; this call sets refreshButton again before it
        // is hidden below.
        super.setupRefreshButton();


        final View btnDone = findViewById(R.id.btnDone);
        doneButton = btnDone;


        refreshButton.setVisibility(View.GONE);
        doneButton.setVisibility(View.GONE);


        this.calendarDatabase = new CalendarStore(this);

        inflater = LayoutInflater.from(SelectGoogleCalendars_ForEditApp_Internal.this);


        Intent intent = getIntent();

        if (intent.hasExtra("ForDefault")) {

            this.forDefault = true;

            txtView.setText(getString(R.string.DefaultCalendar));

        }


    }
}
