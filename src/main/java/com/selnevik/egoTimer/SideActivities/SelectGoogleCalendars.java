/*
 * Lists the device's calendar accounts, each followed by its calendars with a check box, and
 * stores every check-box change at once as a "selected" or "unselected" status in the app
 * database. Rows are rebuilt from scratch on each resume: reloadRows empties the container and the
 * check-box list, then populateList calls addAccountRows, which takes accounts from getAccounts
 * and calendar rows from addCalendarRows. The done header button and the back key both lead to
 * finishWithSelection, which opens Settings only when at least one listed box is checked.
 * Subclasses change the rows and the exit by overriding addAccountRows and finishWithSelection.
 */
package com.selnevik.egoTimer.SideActivities;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.callback.Callback;
import app.dialog.PosNegDialog;
import app.ui.AccountKey;
import app.ui.CalendarListController;
import app.ui.TimeRecord;
import app.ui.HeaderStyler;
import app.ui.TouchFeedbackListener;
import ui.ViewStyler;
import app.ui.ViewUtils;
import app.util.AppSettings;
import app.util.DateTimeUtils;
import calendar.CalendarStore;

import com.selnevik.egoTimer.AppController;
import com.selnevik.egoTimer.EgoTimerDatabase;
import com.selnevik.egoTimer.Settings;
import com.selnevik.egoTimer.UI.CalendarListItem;
import com.selnevik.egoTimerPlus.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SelectGoogleCalendars extends Activity {

    /**
     * Default row text colour, read once when the activity is constructed; createCalendarRow ends
     * up applying it to the title and parent text.
     */
    int textColor = ViewStyler.getGreyOrWhite();

    EgoTimerDatabase taskDatabase;
    AppController formatter;
    ViewGroup container;
    TextView refreshButton;


    AppSettings appSettings;
    /**
     * Every check box currently on screen: createCalendarRow adds to it and reloadRows clears it,
     * so finishWithSelection only sees the rows now shown. Created in onCreate, before the first
     * reloadRows in onResume.
     */
    List<CheckBox> checkBoxes;
    View doneButton;
    List<CalendarListItem> cachedItems = new ArrayList<>();
    /**
     * Keyed by account name; a second selectAccount call for the same name replaces the earlier
     * value.
     */
    Map<String, Boolean> activeAccounts = new HashMap<>();

    /**
     * One-button notice: the only action is positive, and it just closes the dialog and leaves the
     * activity open. The dialog has no title.
     */
    public void showNothingSelectedDialog() {
        final PosNegDialog oPosNegDialog = new PosNegDialog(SelectGoogleCalendars.this, ViewUtils.getWindowWidth(SelectGoogleCalendars.this));

        String title = null;
        String message = getString(R.string.NothingSelected);
        Callback onPositive = new Callback() {
            @Override
            public void invoke(Object data) {
                oPosNegDialog.dismiss();
            }
        };
        Callback onNegative = null;


        oPosNegDialog.create(title, message, onPositive, onNegative);

        oPosNegDialog.show();
    }


    public void addCalendarRows(Account account, boolean hideGroups) {

        // Calendars stored for this account name; each row supplies the columns googleID, title,
        // assoc_account, color_bg and status.
        Cursor cur = this.taskDatabase.getGoogleCalendars(account.name);

        if (cur.getCount() == 0) {

            // With no stored calendars, a single checked placeholder row titled Error is shown
            // with id primary, so ticking it writes a status for id primary.
            View row = createCalendarRow("primary", "Error", "", account.name, true);

            container.addView(row);

        } else {

            while (!cur.isAfterLast()) {

                String google_id = cur.getString(cur.getColumnIndex("googleID"));

                String title = cur.getString(cur.getColumnIndex("title"));
                String assoc_account = cur.getString(cur.getColumnIndex("assoc_account"));
                String bg_color = cur.getString(cur.getColumnIndex("color_bg"));
                String status = cur.getString(cur.getColumnIndex("status"));
                // Only the exact string selected counts as checked; any other status leaves the
                // box clear.
                boolean selected = status.equals("selected");

                // When hideGroups is true, calendars whose title ends in
                // group.v.calendar.google.com get no row.
                if (!hideGroups) {
                    View row = createCalendarRow(google_id, title, bg_color, assoc_account, selected);

                    container.addView(row);
                } else {
                    // skip group calendars

                    if (!title.endsWith("group.v.calendar.google.com")) {

                        View row = createCalendarRow(google_id, title, bg_color, assoc_account, selected);

                        container.addView(row);
                    }
                }

                cur.moveToNext();

            }

        }

        // Closed on both branches, after the last row has been read.
        cur.close();

    }

    public void addAccountRows() {


        // Accounts come from the device calendar store, while the calendars under each account
        // come from the app database by account name.
        final List<AccountKey> accounts = getAccounts();

        int numAccounts = accounts.size();
        for (int i = 0; i < numAccounts; i++) {

            AccountKey account = accounts.get(i);

            if (account != null) {
                View row = createAccountRow(account);
                container.addView(row);
                // Group calendars are listed here, because hideGroups is passed as false.
                addCalendarRows(account.account, false);
            }

        }

    }

    /**
     * Light backgrounds get the theme hint colour and dark ones get white, so text contrasts with
     * the calendar colour; contrastColor delegates here.
     */
    public int textColorFor(int dataColor) {

        int color;

        if (!DateTimeUtils.isDarkColor(dataColor)) {
            color = Settings.getThemeHintColor();
        } else {
            color = Color.WHITE;
        }

        return color;

    }

    /** The accounts that own the device's calendars, each once, in the calendars' order. */
    public List<AccountKey> getAccounts() {
        List<AccountKey> accountList = new ArrayList<>();
        // Calendars arrive in the order loadCalendars gives. containsKey keeps only the first
        // calendar seen for each account, so accounts appear in order of first appearance.
        for (TimeRecord calendar : CalendarListController.loadCalendars(new CalendarStore(this), false, false, false)) {
            if (!AccountKey.containsKey(accountList, calendar)) {
                accountList.add(new AccountKey(calendar.first, calendar.second));
            }
        }
        return accountList;
    }

    public View createAccountRow(AccountKey account) {

        //layout inflater;
        LayoutInflater oInflater = LayoutInflater.from(this);
        // Inflated with no parent; the caller adds it to the container.
        View oRow = oInflater.inflate(R.layout.select_google_calendars_row_account, null);

        TextView iv_title = oRow.findViewById(R.id.txtTitle);

        final String displayName = account.displayName(SelectGoogleCalendars.this);


        iv_title.setText(displayName);
        iv_title.setTextColor(textColor);


        return oRow;


    }

    public View createCalendarRow(final String calendarId, String title, String bgColor, String parent, boolean selected) {


        // The stored color_bg string becomes the int colour that is painted on llColor and used to
        // pick the contrast text colour.
        int color = DateTimeUtils.parseColorOrDefault(bgColor);

        int textColor = textColorFor(color);


        //layout inflater;
        LayoutInflater oInflater = LayoutInflater.from(this);
        View oRow = oInflater.inflate(R.layout.select_google_calendars_row, null);


        TextView iv_title = oRow.findViewById(R.id.txtTitle);
        TextView iv_parent = oRow.findViewById(R.id.txtParent);

        View llCheck = oRow.findViewById(R.id.llCheck);
        final CheckBox chkCheck = oRow.findViewById(R.id.chkCheck);
        // Recorded so finishWithSelection can check whether any listed box is ticked.
        checkBoxes.add(chkCheck);

        View llColor = oRow.findViewById(R.id.llColor);

        llColor.setBackgroundColor(color);

        iv_title.setTextColor(textColor);
        iv_parent.setTextColor(textColor);

        // Set before the listener is attached, so applying the stored state does not trigger a
        // database write.
        chkCheck.setChecked(selected);

        iv_title.setText(title);

        // These calls replace the contrast colours set a few lines up. The title and parent text
        // therefore end up in the activity-wide colour, while llColor still shows the calendar
        // colour.
        iv_title.setTextColor(this.textColor);
        iv_parent.setTextColor(this.textColor);
        iv_parent.setText(parent);

        chkCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {

                // Writes straight to the database on each toggle; nothing waits for the done
                // button.
                saveCalendarSelection(calendarId, isChecked);

            }
        });

        llCheck.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Highlights the check area while it is pressed and clears the highlight on any
                // other event. Returning false leaves the event to the normal touch handling.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    v.setBackgroundResource(R.drawable.bg_shape_app_orange);

                } else {

                    v.setBackgroundResource(0);

                }


                return false;
            }


        });
        return oRow;


    }

    public void finishWithSelection() {

        // True if at least one listed box is ticked; null entries are skipped.
        boolean oSelected = false;

        for (CheckBox chkCheck : checkBoxes) {

            if (chkCheck != null && chkCheck.isChecked()) {
                oSelected = true;
            }

        }


        if (!oSelected) {

            showNothingSelectedDialog();

        } else {

            // Moves on to Settings with origin SelectCalendars in the extras, rather than
            // returning a result to the caller.
            Intent returnIntent = new Intent(SelectGoogleCalendars.this, Settings.class);

            Bundle bundle = new Bundle();
            bundle.putString("origin", "SelectCalendars");
            returnIntent.putExtras(bundle);

            startActivity(returnIntent);

            // finish runs after startActivity so this screen leaves the back stack.
            finish();

        }

    }

    /**
     * onRefresh and refreshList both rebuild the rows; the refresh button calls onRefresh.
     */
    public void onRefresh() {
        this.reloadRows();
    }

    public void refreshList() {
        this.reloadRows();
    }

    public void onDonePressed() {
        finishWithSelection();
    }

    /**
     * A subclass that overrides addAccountRows changes what reloadRows builds.
     */
    public void populateList() {
        addAccountRows();
    }

    public void setupViews() {
        setupRefreshButton();
    }

    public int contrastColor(int color) {
        return textColorFor(color);
    }

    /** The Google accounts of the device, as last loaded. */
    public List<CalendarListItem> getCachedItems() {
        return cachedItems;
    }

    public List<CalendarListItem> loadItems() {
        cachedItems = new ArrayList<>();
        // Only accounts of type AccountKey.GOOGLE_TYPE are taken, and the new list replaces the
        // previous cache instead of adding to it.
        for (Account a : AccountManager.get(this).getAccountsByType(AccountKey.GOOGLE_TYPE)) {
            cachedItems.add(new CalendarListItem(a));
        }
        return cachedItems;
    }

    /** An account's header row with its calendars below it. */
    public View createRow(CalendarListItem item) {
        LinearLayout holder = new LinearLayout(this);
        holder.setOrientation(LinearLayout.VERTICAL);
        holder.addView(createAccountRow(new AccountKey(item.account.name, item.account.type)));
        // container is swapped for holder so that addCalendarRows, which writes to container,
        // fills this holder; the original container is restored afterwards. The new check boxes
        // still go into checkBoxes.
        ViewGroup rows = container;
        container = holder;
        addCalendarRows(item.account, false);
        container = rows;
        return holder;
    }

    public void selectAccount(Account account, boolean active) {
        activeAccounts.put(account.name, active);
    }

    public void setupRefreshButton() {

        refreshButton = findViewById(R.id.btnRefresh);
        ViewStyler.styleSecondaryText(refreshButton);

        int oResID;
        int oPressedResID;

        // Regular layouts use themed backgrounds from ViewStyler, and small layouts use fixed red
        // and orange drawables. The pair is passed to TouchFeedbackListener as the normal and
        // pressed backgrounds.
        if (!Settings.isSmallLayout()) {

            oResID = ViewStyler.getAlphaBackground();
            oPressedResID = ViewStyler.getSelectorBackground();

        } else {
            oResID = R.drawable.bg_shape_redbutton_w_bb;
            oPressedResID = R.drawable.bg_shape_orange_w_bb;
        }

        refreshButton.setBackgroundResource(oResID);

        refreshButton.setOnTouchListener(new TouchFeedbackListener(new Callback() {
            @Override
            public void invoke(Object data) {
                onRefresh();
            }
        }, oResID, oPressedResID));

        Callback onDone = new Callback() {
            @Override
            public void invoke(Object data) {
                onDonePressed();
            }
        };
        // The header's done action runs onDonePressed, the same path as the back key.
        HeaderStyler.setupTitle(this, getString(R.string.SelectCalendars), onDone);

    }

    public void reloadRows() {

        // Both the views and the check-box list are cleared, so finishWithSelection counts no box
        // that is no longer shown.
        container.removeAllViews();
        checkBoxes.clear();

        populateList();

    }

    public void saveCalendarSelection(String calendarId, boolean selected) {

        final String oStatus = selected ? "selected" : "unselected";

        // The status strings match what addCalendarRows reads, so a selected calendar is ticked on
        // the next rebuild.
        taskDatabase.updateGoogleCalendarStatus(calendarId, oStatus);

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        formatter = new AppController(this);

        final AppSettings oSettings = new AppSettings(this);
        appSettings = oSettings;

        int retval = oSettings.getOrientationCode();
        // The stored orientation code is applied before the layout is set.
        this.setRequestedOrientation(retval);

        this.setContentView(R.layout.select_google_calendars);

        taskDatabase = new EgoTimerDatabase(this);
        // Opened here and then read by addCalendarRows and saveCalendarSelection.
        this.taskDatabase.open();

        checkBoxes = new ArrayList<>();

        // All account and calendar rows are added to this holder.
        container = (ViewGroup) findViewById(R.id.llHolder);

        final View oHolder = (View) findViewById(R.id.mainll1);

        ViewUtils.setHorizontalPadding(oHolder,appSettings,this);
        oHolder.setBackgroundResource(Settings.getSettingsBackground());

        final TextView txtview = (TextView) findViewById(R.id.TextViewEditTask);

        final String title = getString(R.string.SelectCalendars);

        txtview.setText(title);

        // No rows are built here. onResume builds them through reloadRows, and it does so again
        // whenever the user returns to this screen.
        setupViews();


    }

    @Override
    public void onBackPressed() {


        // Back behaves like done: with nothing ticked, the notice is shown and the activity stays
        // open.
        this.onDonePressed();

    }


    @Override
    public void onPause() {

        super.onPause();

        this.overridePendingTransition(android.R.anim.fade_in,
                android.R.anim.fade_out);

    }

    @Override
    public void onResume() {
        super.onResume();

        this.overridePendingTransition(android.R.anim.fade_in,
                android.R.anim.fade_out);

        // Rebuilds from the database on every resume, which picks up changes made elsewhere.
        this.reloadRows();


    }
}
