/*
 * A single-choice variant of the calendar selection screen: every calendar row has its checkbox
 * hidden, and tapping a row returns that calendar's id under "googleCalendarID" with RESULT_OK and
 * closes. Done and Back close without setting a result. The refresh and done buttons are hidden
 * once the base views are set up.
 */
package com.selnevik.egoTimer.SideActivities;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.selnevik.egoTimer.UI.CalendarListItem;
import com.selnevik.egoTimerPlus.R;

import java.util.List;

public class SelectGoogleCalendars_ForEditApp extends SelectGoogleCalendars {


    String selectedCalendarId = "";

    /**
     * The row's colour strip uses the calendar colour, and both text lines get the contrasting
     * colour from contrastColor so they stay readable on it.
     */
    @Override
    public View createCalendarRow(final String calendarId, String title, String color, String accountName, boolean isChecked) {

        LayoutInflater inflater = LayoutInflater.from(this);

        View rowFrame = inflater.inflate(R.layout.select_google_calendars_row, null);

        TextView txtTitle = (TextView) rowFrame.findViewById(R.id.txtTitle);
        TextView txtAccount = (TextView) rowFrame.findViewById(R.id.txtParent);
        CheckBox chkCheck = (CheckBox) rowFrame.findViewById(R.id.chkCheck);

        chkCheck.setVisibility(View.GONE);


        View llColor = rowFrame.findViewById(R.id.llColor);
        // Blue is the fallback when the colour string cannot be parsed.
        int c = Color.BLUE;
        try {
            c = Color.parseColor(color);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        llColor.setBackgroundColor(c);


        int contrastColor = contrastColor(c);
        txtTitle.setTextColor(contrastColor);
        txtAccount.setTextColor(contrastColor);

        txtTitle.setText(title);
        txtAccount.setText(accountName);

        rowFrame.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                selectedCalendarId = calendarId;
                returnSelectedCalendar();
            }
        });
        // The row is highlighted on ACTION_DOWN and cleared on any other action. Returning false
        // leaves the event unconsumed, so the click listener still runs.
        rowFrame.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    v.setBackgroundResource(R.drawable.bg_shape_app_orange);
                } else {
                    v.setBackgroundResource(0);
                }
                return false;
            }
        });

        return rowFrame;
    }

    @Override
    public void onDonePressed() {
        finish();
    }

    /**
     * Cached items are used first, and items are loaded only when the cache is empty. Null entries
     * are skipped. selectAccount is called with true for every calendar, so an account holding
     * several calendars is passed once per calendar.
     */
    @Override
    public void populateList() {

        List<CalendarListItem> allCalendars;
        allCalendars = getCachedItems();
        if (allCalendars.size() == 0) {
            allCalendars = loadItems();
        }

        final int calendarListSize = allCalendars.size();

        for (int i = 0; i < calendarListSize; i++) {
            final CalendarListItem calendar = allCalendars.get(i);
            if (calendar != null) {

                View row = createRow(calendar);
                container.addView(row);

                boolean isAccountInListActive = true;
                selectAccount(calendar.account, isAccountInListActive);

            }

        }

    }

    /**
     * The id is the one stored by the last row tap, or the initial empty string if no row was
     * tapped.
     */
    public void returnSelectedCalendar() {

        Intent ret = new Intent();

        Bundle b = new Bundle();
        b.putString("googleCalendarID", selectedCalendarId);

        ret.putExtras(b);

        setResult(RESULT_OK, ret);
        finish();
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * The title and button changes come after super.onCreate, and the buttons are hidden after
     * setupViews, because the views must exist before they are changed.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TextView txtTitle = (TextView) findViewById(R.id.TextViewEditTask);
        txtTitle.setText(getString(R.string.SelectCalendar));

        super.setupViews();

        if (refreshButton != null) {
            refreshButton.setVisibility(View.GONE);
        }

        doneButton = findViewById(R.id.btnDone);
        if (doneButton != null) {
            doneButton.setVisibility(View.GONE);
        }

    }
}
