/*
 * Searches the app's database tables and, when the calendar provider is enabled, the device
 * calendar for the text from an ACTION_SEARCH intent. It lists each match as a tappable row that
 * opens the matching editor. The query is read on every resume, passes a contacts-permission step
 * on pre-KitKat devices, and runs in an AsyncTask; each per-source search method writes into the
 * shared results list through removeResult and addResult. On the UI thread the list is rendered in
 * three passes (open, completed, deleted). Filter buttons change the date range and rerun the
 * search, and a generation counter discards stale runs.
 */
package com.selnevik.egoTimer;

import android.accounts.Account;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.ui.EditViewHelper;
import app.ui.HeaderStyler;
import app.ui.TouchFeedbackListener;
import app.ui.ViewUtils;
import app.util.AppSettings;
import app.util.DateTimeUtils;
import app.util.DeviceUtils;
import app.util.PermissionHelper;

import com.selnevik.egoTimer.Edit.EditAppointment;
import com.selnevik.egoTimer.Edit.EditDiary;
import com.selnevik.egoTimer.Edit.EditGoal;
import com.selnevik.egoTimer.Edit.EditNote;
import com.selnevik.egoTimer.Edit.EditSubTask;
import com.selnevik.egoTimer.Edit.EditTask;
import com.selnevik.egoTimerPlus.R;

import app.callback.Callback;
import calendar.CalendarStore;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

@SuppressLint("InlinedApi")
public class SearchableActivity extends Activity {

    /**
     * Opened in onCreate and shared by every search method, and by displayResults for parent
     * titles and diary dates.
     */
    EgoTimerDatabase database;

    AppSettings appState;

    /**
     * Supplies the accounts list; each calendar-provider search runs once per returned account.
     */
    AppController accountHelper;

    /**
     * Source of event titles, locations and descriptions, used only when the calendar provider
     * setting is on.
     */
    CalendarStore calendarProvider;

    /**
     * Set in onCreate from ViewUtils.getRobotoMedium; applied to the title, type and status text
     * of every row.
     */
    Typeface typefaceRegular;

    Typeface typefaceBold;

    /**
     * Grey or white from EditViewHelper; used for row text and for the text of unselected filter
     * buttons.
     */
    int textColor;

    /**
     * Last query taken from the search intent; a filter change reruns the search with it. Empty
     * until an intent arrives.
     */
    String query;

    /**
     * Date range handed to every database and calendar query; starts as All.
     */
    FilterType filter;

    /**
     * Set true when the contacts rationale callback runs, so later searches on pre-KitKat devices
     * skip the rationale even without the permission.
     */
    boolean passwordChecked;

    /**
     * Container for result rows; emptied before each render in onPostExecute.
     */
    LinearLayout resultsList;

    /**
     * Replaced by a new list at the start of each runSearchQueries on the background thread and
     * read on the UI thread in onPostExecute; null until the first search runs.
     */
    public List<SearchResult> results;

    /**
     * Bumped on every searchInBackground call; a task whose captured number no longer equals it
     * skips its query and its render. volatile so the background thread sees the latest value.
     */
    volatile int searchGeneration;

    /**
     * One matched record. For attached items id is the item's own id, while parentId and table
     * point at the entry that is opened on tap.
     */
    public class SearchResult {

        String title;

        public String id;

        ResultType type;

        String status;

        /**
         * Holds the section argument of addResult, which for attached items is the parent's kind
         * ("tasks", "type_diary", or the calendar provider table) and chooses the editor and
         * parent title lookup.
         */
        String table;

        /**
         * Id of the entry an attached item belongs to; empty for top-level results.
         */
        String parentId;

        /**
         * Calendar account name for calendar-provider and attached-note results; empty for the
         * rest.
         */
        String accountName;

        /**
         * Note date text, parsed by openDiaryFromDate as "yyyy-MM-dd HH:mm:ss" to open a diary
         * page; empty by default.
         */
        String dateText = "";

        /**
         * True only when both id and type match; this.id must be non-null because equals is called
         * on it. Used by removeResult to drop an earlier copy of the same record.
         */
        public boolean matches(String id, ResultType type) {

            if (this.id.equals(id) && this.type == type)
                return true;
            else
                return false;
        }

    }

    /**
     * One kind per searched source. The _CalendarProvider variants come from the calendar
     * provider, and the Ass_ variants are items attached to another entry and open that parent.
     */
    public enum ResultType {

        Task, Subtask, Appointment, Appointment_CalendarProvider, Goal, Note, DiaryEntry, Ass_Note, Ass_Note_CalendarProvider, Ass_Contact, Ass_Attachment, Ass_Location, Ass_Location_CalendarProvider
    }

    /**
     * Date range applied by every query. All is the only filter for which an empty result closes
     * the activity.
     */
    public enum FilterType {
        All, ThisWeek, ThisMonth, ThisYear
    }

    /**
     * Filter buttons, looked up in onCreate; selectFilter keeps the active background on exactly
     * one of them.
     */
    TextView allButton;

    TextView weekButton;

    TextView monthButton;

    TextView yearButton;

    /**
     * textColor is read here, before onCreate, so EditViewHelper must be usable without this
     * activity's views. The query starts empty and the filter starts at All.
     */
    public SearchableActivity() {
        this.textColor = EditViewHelper.getGreyOrWhite();
        this.query = "";
        this.filter = FilterType.All;
        this.passwordChecked = false;
    }

    /**
     * Marks All as active, which matches the default filter, and binds all four buttons. It runs
     * after resetFilterButtons in onCreate, so the All highlight is not cleared. On non-small
     * layouts the button row also gets a rounded background.
     */
    public void initFilterButtons() {
        int gradientResource = Settings.getYellowGradient();

        allButton.setBackgroundResource(gradientResource);
        allButton.setTextColor(Settings.getDefaultTextColor());
        bindFilterButton(FilterType.All, allButton, gradientResource, R.drawable.gradient_orange);
        bindFilterButton(FilterType.ThisWeek, weekButton, gradientResource, R.drawable.gradient_orange);
        bindFilterButton(FilterType.ThisMonth, monthButton, gradientResource, R.drawable.gradient_orange);
        bindFilterButton(FilterType.ThisYear, yearButton, gradientResource, R.drawable.gradient_orange);

        if (!Settings.isSmallLayout()) {

            View buttonsHolder = findViewById(R.id.llButtonsHolder);
            buttonsHolder.setBackgroundResource(R.drawable.bg_shape_app_alpha5_grey_cornered);
        }
    }

    /**
     * The callback fires through TouchFeedbackListener, which shows pressedDrawable while touched
     * and activeDrawable after.
     */
    private void bindFilterButton(final FilterType filterValue, final TextView button, final int activeDrawable, int pressedDrawable) {
        button.setOnTouchListener(new TouchFeedbackListener(new Callback() {
            @Override
            public void invoke(Object data) {
                selectFilter(button, filterValue, activeDrawable);
            }
        }, activeDrawable, pressedDrawable));
    }

    /**
     * Clears every button first so only the tapped one stays highlighted. The filter is stored
     * before searchInBackground because the queries read the field when they run on the background
     * thread.
     */
    private void selectFilter(TextView selectedButton, FilterType selectedFilter, int activeDrawable) {
        resetFilterButtons();
        selectedButton.setBackgroundResource(activeDrawable);
        selectedButton.setTextColor(Settings.getDefaultTextColor());
        filter = selectedFilter;
        searchInBackground(query);
    }

    /**
     * Resource 0 removes the background drawable; text goes back to the plain row colour.
     */
    private void resetFilterButtons() {
        allButton.setBackgroundResource(0);
        weekButton.setBackgroundResource(0);
        monthButton.setBackgroundResource(0);
        yearButton.setBackgroundResource(0);

        allButton.setTextColor(textColor);
        weekButton.setTextColor(textColor);
        monthButton.setTextColor(textColor);
        yearButton.setTextColor(textColor);

    }

    /**
     * Converts the note's date text to millis, then reads day-of-year and year from a Calendar in
     * the default time zone; that pair is what AppController.openEditDiaryGuarded takes to open
     * the page.
     */
    private void openDiaryFromDate(String dateText) {
        long millis = DateTimeUtils.parseMillisUtc(dateText, "yyyy-MM-dd HH:mm:ss");

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(millis);
        int day = cal.get(Calendar.DAY_OF_YEAR);
        int year = cal.get(Calendar.YEAR);

        AppController.openEditDiaryGuarded(this, appState, day, year);
    }

    /**
     * Calendar-provider variants reuse the labels of their database counterparts. Every enum
     * constant has a branch, so the final else is reached only with a null type.
     */
    private String getTypeLabel(ResultType type) {
        int resId;

        if (type == ResultType.Task) {
            resId = R.string.Task;
        } else if (type == ResultType.Goal) {
            resId = R.string.Goal;
        } else if (type == ResultType.Appointment) {
            resId = R.string.Appointment;
        } else if (type == ResultType.Note) {
            resId = R.string.Note;
        } else if (type == ResultType.Subtask) {
            resId = R.string.SubTask;
        } else if (type == ResultType.Ass_Note || type == ResultType.Ass_Note_CalendarProvider) {
            resId = R.string.AssNote;
        } else if (type == ResultType.Appointment_CalendarProvider) {
            resId = R.string.Appointment;
        } else if (type == ResultType.Ass_Contact) {
            resId = R.string.Contact;
        } else if (type == ResultType.Ass_Attachment) {
            resId = R.string.Attachment;
        } else if (type == ResultType.Ass_Location || type == ResultType.Ass_Location_CalendarProvider) {
            resId = R.string.Location;
        } else if (type == ResultType.DiaryEntry) {
            resId = R.string.Diary;
        } else {
            resId = R.string.Task;
        }

        return getString(resId);
    }

    /**
     * The header's back callback finishes the activity.
     */
    public void setupTitle() {
        final Callback cb = new Callback() {

            @Override
            public void invoke(Object id) {
                finishSearch();
            }
        };

        HeaderStyler.setupTitle(this, this.getString(R.string.SearchResults), cb);

    }

    /**
     * Runs on every onResume, so each return to the activity repeats the search for the intent's
     * query. Intents with another action leave the query and list untouched.
     */
    private void handleSearchIntent() {
        Intent intent = getIntent();

        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {

            query = intent.getStringExtra(SearchManager.QUERY);
            startSearch(query);
        }
    }

    /**
     * Pass 1 shows rows whose status is neither Completed nor Deleted, pass 2 only Completed and
     * pass 3 only Deleted; any other value shows every row. Status is compared with the localized
     * labels addResult stored. For example, a task saved with "completed" is skipped in passes 1
     * and 3 and drawn in pass 2.
     */
    public void displayResults(int statusRun) {

        if (results == null) {
            return;
        }
        int size = results.size();

        for (int i = 0; i < size; i++) {
            final SearchResult result = results.get(i);

            if (statusRun == 1 && (result.status.equals(getString(R.string.Completed)) || result.status.equals(getString(R.string.Deleted)))) {
                continue;
            }

            if (statusRun == 2 && !result.status.equals(getString(R.string.Completed))) {
                continue;
            }

            if (statusRun == 3 && !result.status.equals(getString(R.string.Deleted))) {
                continue;
            }

            final ResultType type = result.type;

            // Inflated without a parent, then added, so the row's root layout params come from how
            // addView treats it.
            View rowView = LayoutInflater.from(this).inflate(R.layout.search_result_row, null);

            resultsList.addView(rowView);

            TextView textTitle = (TextView) rowView.findViewById(R.id.txtTitle);
            textTitle.setTextColor(textColor);
            textTitle.setTypeface(typefaceRegular);
            textTitle.setMaxLines(3);
            textTitle.setEllipsize(TextUtils.TruncateAt.END);
            // A diary title containing this fixed marker text is replaced by the Diary label and
            // the note's date text.
            if (type == ResultType.DiaryEntry && result.title.contains("ww95lg**{f3957g121")) {
                result.title = getString(R.string.Diary) + " " + result.dateText;
            }
            String titleText;
            // With a diary password set, only the first four characters show; Math.min covers
            // shorter titles. For example, "Holiday plans" becomes "Holi... (" plus the
            // password-protected label plus ")".
            if (type == ResultType.DiaryEntry && DateTimeUtils.isNotEmpty(appState.getPasswordDiary())) {
                titleText = result.title.substring(0, Math.min(4, result.title.length())) + "... (" + getString(R.string.PasswordProtected) + ")";
            } else {
                titleText = result.title;
            }
            textTitle.setText(titleText);

            TextView textTime = (TextView) rowView.findViewById(R.id.txtTime);
            textTime.setTextColor(textColor);
            // The time field is always hidden on this screen.
            textTime.setVisibility(View.GONE);

            TextView textTable = (TextView) rowView.findViewById(R.id.txtTable);
            textTable.setTextColor(textColor);
            String tableText = getTypeLabel(type);
            if (DateTimeUtils.isNotEmpty(tableText)) {
                textTable.setText(tableText);
                textTable.setTypeface(typefaceRegular);
            } else
                textTable.setVisibility(View.GONE);

            TextView textStatus = (TextView) rowView.findViewById(R.id.txtStatus);
            textStatus.setTextColor(textColor);
            // Active records and attachments carry an empty status, so their status view is
            // hidden.
            if (DateTimeUtils.isNotEmpty(result.status)) {
                textStatus.setText(result.status);
                textStatus.setTypeface(typefaceRegular);
            } else
                textStatus.setVisibility(View.GONE);

            // Top-level results open their own record; the attached-item branch below replaces
            // this with parentId.
            String rowId = result.id;

            // EditTask is the fallback for types without a branch below. The calendar-provider
            // note and location types open the appointment editor.
            Intent focusIntent = new Intent(this, EditTask.class);
            if (type == ResultType.Task) {
                focusIntent = new Intent(this, EditTask.class);
            } else if (type == ResultType.Goal) {
                focusIntent = new Intent(this, EditGoal.class);
            } else if (type == ResultType.Note) {
                focusIntent = new Intent(this, EditNote.class);
            } else if (type == ResultType.DiaryEntry) {
                focusIntent = new Intent(this, EditDiary.class);
            } else if (type == ResultType.Appointment) {
                focusIntent = new Intent(this, EditAppointment.class);
            } else if (type == ResultType.Appointment_CalendarProvider
                    || type == ResultType.Ass_Note_CalendarProvider
                    || type == ResultType.Ass_Location_CalendarProvider) {
                focusIntent = new Intent(this, EditAppointment.class);
            } else if (type == ResultType.Subtask) {
                focusIntent = new Intent(this, EditSubTask.class);
            }

            else if (type == ResultType.Ass_Note
                    || type == ResultType.Ass_Attachment
                    || type == ResultType.Ass_Contact
                    || type == ResultType.Ass_Location)
            {

                // attached items open their parent entry
                rowId = result.parentId;
                // t is the section saved by addResult, i.e. the parent kind; an unknown value
                // keeps the EditTask intent.
                String t = result.table;

                focusIntent = new Intent(this, EditTask.class);

                if (t.equals("tasks")) {
                    focusIntent = new Intent(this, EditTask.class);
                } else if (t.equals("appointments")) {
                    focusIntent = new Intent(this, EditAppointment.class);
                } else if (t.equals(EditAppointment.CALENDAR_PROVIDER_TABLE)) {
                    focusIntent = new Intent(this, EditAppointment.class);
                } else if (t.equals("goals")) {
                    focusIntent = new Intent(this, EditGoal.class);
                } else if (t.equals("notes")) {
                    focusIntent = new Intent(this, EditNote.class);
                } else if (t.equals("subtasks")) {
                    focusIntent = new Intent(this, EditSubTask.class);
                } else if (t.equals("type_diary")) {
                    focusIntent = new Intent(this, EditDiary.class);
                }

                StringBuffer sb = new StringBuffer();
                String title = result.title;
                if (t.equals("type_diary")) {
                    // Loads the parent note's date so openResult can open the right diary page; it
                    // is fetched again on every render.
                    result.dateText = this.database.getNoteDateGT(result.parentId);

                    if (DateTimeUtils.isNotEmpty(appState.getPasswordDiary())) {
                        // Same four-character cut as diary titles, without the password label,
                        // when a diary password is set.
                        title = result.title.substring(0, Math.min(4, result.title.length())) + "...";
                    }

                }

                sb.append(title);

                // Looks up the parent's title with the parent kind and id; it is appended on a new
                // line in parentheses only when non-empty. For example, an attachment "Receipt" on
                // task "Buy milk" shows "Receipt\n(Buy milk)". A null parentTitle would throw
                // here.
                String parentTitle = database.getTitleById(result.table, result.parentId);
                if (parentTitle.length() > 0) {
                    sb.append("\n(");

                    String parentTitleText;

                    if (t.equals("type_diary") && DateTimeUtils.isNotEmpty(appState.getPasswordDiary())) {
                        parentTitleText = parentTitle.substring(0, Math.min(4, parentTitle.length())) + "... (" + getString(R.string.PasswordProtected) + ")";
                    } else {
                        parentTitleText = parentTitle;
                    }

                    sb.append(parentTitleText);
                    sb.append(")");
                }
                textTitle.setText(sb.toString());
            }

            // Editors receive the id as a String extra named "RowId"; diary rows do not use this
            // intent because openResult routes them by date.
            focusIntent.putExtra("RowId", rowId);

            final Intent openIntent = focusIntent;

            // Each tap goes through openResult with this row's result and prepared intent; the
            // yellow selector drawable gives touch feedback.
            rowView.setOnTouchListener(new TouchFeedbackListener(new Callback() {
                @Override
                public void invoke(Object data) {
                    openResult(result, type, openIntent);
                }
            }, null, 0, R.drawable.bg_shape_selector_yellow, TouchFeedbackListener.defaultSlop));

        }
        // Checked after every pass but skipped for passes 2 and 3, so the toast shows at most once
        // per render. With a date filter, an empty screen stays open so another range can be
        // picked.
        if (results.size() == 0 && statusRun != 2 && statusRun != 3) {
            if (filter == FilterType.All) {
                Toast.makeText(this, getString(R.string.NoSearchResults), Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    }

    /**
     * Deletes every entry with the same id and type, so a record found again (for example by both
     * halves of a two-word query) ends up once. Exceptions are printed and ignored.
     */
    private void removeResult(String id, ResultType type) {
        try {

            Iterator<SearchResult> it = results.iterator();
            while (it.hasNext()) {
                SearchResult res = it.next();

                if (res.matches(id, type)) {
                    it.remove();

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Maps raw status to a localized label: "completed", "deleted" and "inactive" get their
     * strings, anything else an empty label. status must be non-null. The stored table is taken
     * from section.
     */
    public void addResult(String title, String status, ResultType type, String table, String id, String section, String parentId, String accountName, String dateText) {
        SearchResult result = new SearchResult();
        result.title = title;
        result.id = id;
        result.type = type;
        result.dateText = dateText;

        String text = "";
        if (status.equals("completed")) {
            text = getString(R.string.Completed);
        } else if (status.equals("deleted")) {
            text = getString(R.string.Deleted);
        } else {
            if (status.equals("inactive")) {
                text = getString(R.string.Inactive);
            }
        }

        result.status = text;

        result.table = section;

        result.parentId = parentId;

        result.accountName = accountName;

        // Deleted records are kept only for tasks; for example, a deleted goal never reaches the
        // list.
        if (!status.equals("deleted") || type.equals(ResultType.Task)) {
            results.add(result);
        }

    }

    /**
     * Only devices below KitKat, which are also below Marshmallow, check contacts permission here.
     * If it is missing and the rationale has not yet been answered, the rationale is shown and
     * this returns; its callback later marks the step done and searches. All other cases search at
     * once.
     */
    public void startSearch(final String query) {
        boolean lessThanMarsh = !DeviceUtils.isMarshmallowOrLater();
        if (lessThanMarsh) {

            boolean lessThanKitkat = DeviceUtils.isBelowKitkat();
            if (lessThanKitkat) {

                final Callback onPermissionGranted = new Callback() {
                    @Override
                    public void invoke(Object arg) {
                        passwordChecked = true;
                        searchInBackground(query);
                    }
                };

                boolean hasPermissions = PermissionHelper.hasContactsPermission(this);
                boolean showPermissionScreen = !hasPermissions && passwordChecked == false;
                if (showPermissionScreen) {
                    PermissionHelper.showContactsRationale(this, new Callback() {
                        @Override
                        public void invoke(Object arg) {
                            passwordChecked = true;
                            searchInBackground(query);
                        }
                    }, null);
                    return;
                }
            }
        }

        searchInBackground(query);

    }

    /**
     * Splits at the first space only. For example, "milk shop list" gives search1 "milk" and
     * search2 " shop list", keeping the leading space. Every source is searched with both parts,
     * and removeResult keeps matches found by both from doubling. Without a space each source is
     * searched once, and locations run last in either case.
     */
    public void runSearchQueries(String query) {
        results = new ArrayList<SearchResult>();

        if (query.contains(" ")) {

            int posSpace = query.indexOf(" ");
            String search1 = query.substring(0, posSpace);
            String search2 = query.substring(posSpace, query.length());
            // the final locations search below runs on the second part
            query = search2;

            searchTasks(search1);
            searchTasks(search2);

            searchAppointments(search1);
            searchAppointments(search2);

            searchGoals(search1);
            searchGoals(search2);

            searchNotes(search1);
            searchNotes(search2);

            searchSubtasks(search1);
            searchSubtasks(search2);

            searchAssNotes(search1);
            searchAssNotes(search2);

            searchContacts(search1);
            searchContacts(search2);

            searchAttachments(search1);
            searchAttachments(search2);

            // Locations get search1 here and search2 at the end through the reassigned query.
            searchLocations(search1);
        } else {
            searchTasks(query);

            searchAppointments(query);

            searchGoals(query);

            searchNotes(query);

            searchSubtasks(query);

            searchAssNotes(query);

            searchContacts(query);

            searchAttachments(query);

        }
        searchLocations(query);

    }

    /**
     * True only when the setting is exactly "Mo"; passed to every query so ThisWeek starts on the
     * right day.
     */
    public boolean isWeekStartMonday() {

        if (appState.getStartWeekWith().equals("Mo")) {
            return true;
        } else
            return false;
    }

    /**
     * Note and DiaryEntry share "notes"; attached types and the other calendar-provider types map
     * to an empty string.
     */
    public String getTableName(ResultType type) {
        String s;
        switch (type) {
            case Appointment:
                s = "appointments";
                break;
            case DiaryEntry:
                s = "notes";
                break;
            case Goal:
                s = "goals";
                break;
            case Note:
                s = "notes";
                break;
            case Subtask:
                s = "subtasks";
                break;
            case Task:
                s = "tasks";
                break;
            case Appointment_CalendarProvider:
                s = EditAppointment.CALENDAR_PROVIDER_TABLE;
                break;
            default:
                s = "";
                break;
        }
        return s;
    }

    public void finishSearch() {
        this.finish();
    }

    /**
     * Diary entries, and items attached to a diary entry, open by date through openDiaryFromDate;
     * everything else starts the intent built in displayResults.
     */
    public void openResult(SearchResult result, ResultType type, Intent focusIntent) {

        if (type == ResultType.DiaryEntry || ((type == ResultType.Ass_Note
                || type == ResultType.Ass_Attachment
                || type == ResultType.Ass_Contact
                || type == ResultType.Ass_Location)
                && result.table.equals("type_diary"))) {
            openDiaryFromDate(result.dateText);

        } else {
            startActivity(focusIntent);
        }
    }

    /**
     * With the calendar provider on, the calendar is searched once per account and the database
     * appointments table is skipped; otherwise only the database is searched.
     */
    public void searchAppointments(final String query) {

        boolean useCalendarProvider = appState.isUseCalendarProvider();
        if (useCalendarProvider == true) {
            Account[] accts = accountHelper.getAccounts();
            DateTimeUtils.logMessage("accounts " + accts.length);
            for (Account account : accts) {
                searchCalendarAppointments(query, account.name);
            }
        } else {
            searchDbAppointments(query);
        }

    }

    /**
     * The query does not depend on accountName, so each account returns the same rows.
     * removeResult before addResult keeps one entry per event, carrying the last account's name.
     * Status "newAppointment" matches no label in addResult, so these rows show no status and land
     * in pass 1.
     */
    public void searchCalendarAppointments(final String query, String accountName) {

        Cursor cursor = calendarProvider.searchEvents(query, filter, isWeekStartMonday());

        if (cursor != null) {

            int columnTitle = cursor.getColumnIndex("title");
            int columnId = cursor.getColumnIndex("_id");

            if (cursor.getCount() > 0) {

                while (!cursor.isAfterLast()) {

                    String title = cursor.getString(columnTitle);
                    String status = "newAppointment";
                    String id = cursor.getString(columnId);

                    removeResult(id, ResultType.Appointment_CalendarProvider);

                    addResult(title, status, ResultType.Appointment_CalendarProvider, EditAppointment.CALENDAR_PROVIDER_TABLE, id, "", "", accountName, "");

                    cursor.moveToNext();
                }
            }

            cursor.close();
        }

    }

    /**
     * Each row drops any earlier Appointment result with the same id before being added.
     */
    public void searchDbAppointments(final String query) {

        Cursor cursor = database.searchAppointments(query, filter, "dateGT", isWeekStartMonday());
        int columnTitle;
        int columnStatus;
        int columnId;

        if (cursor != null) {
            if (cursor.getCount() > 0) {
                columnTitle = cursor.getColumnIndex("title");
                columnStatus = cursor.getColumnIndex("status");
                columnId = cursor.getColumnIndex("_id");

                while (cursor.isAfterLast() == false) {
                    String title = cursor.getString(columnTitle);
                    String status = cursor.getString(columnStatus);
                    String id = cursor.getString(columnId);

                    removeResult(id, ResultType.Appointment);

                    addResult(title, status, ResultType.Appointment, "appointments", id, "", "", "", "");

                    cursor.moveToNext();
                }
            }

            cursor.close();
        }
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The database is opened before AppSettings and AppController, which are built on it. No
        // search starts here; onResume triggers it from the intent.
        super.onCreate(savedInstanceState);

        database = new EgoTimerDatabase(this);
        database.open();

        appState = new AppSettings(this, database);

        accountHelper = new AppController(this, database, appState);
        calendarProvider = new CalendarStore(this);

        this.setRequestedOrientation(appState.getOrientationCode());

        this.setContentView(R.layout.search);

        View layout = findViewById(R.id.mainll1);

        ViewUtils.setHorizontalPadding(layout, appState, this);

        layout.setBackgroundResource(Settings.getSettingsBackground());

        typefaceRegular = ViewUtils.getRobotoMedium(this);
        typefaceBold = ViewUtils.getRobotoRegular(this);

        resultsList = (LinearLayout) findViewById(R.id.llResultsList);

        // Runs for four tables before any search method reads them.
        database.addAccountNameColumn("ass_contacts");
        database.addAccountNameColumn("ass_notes");
        database.addAccountNameColumn("photos");
        database.addAccountNameColumn("audio");

        setupTitle();

        allButton = (TextView) findViewById(R.id.btnAll);
        weekButton = (TextView) findViewById(R.id.btnThisWeek);
        monthButton = (TextView) findViewById(R.id.btnThisMonth);
        yearButton = (TextView) findViewById(R.id.btnThisYear);

        // Clears all buttons before initFilterButtons highlights All.
        resetFilterButtons();
        initFilterButtons();

    }

    @Override
    public void onPause() {
        super.onPause();
        // The same fade pair is set on pause and resume for the transitions.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    public void onResume() {
        super.onResume();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

        // Runs after onCreate on first start and again on each later resume.
        handleSearchIntent();

    }

    /**
     * The row's type column becomes the section (parent kind) and its parent column the parent id,
     * which displayResults uses to open the owning entry.
     */
    public void searchAttachments(final String query) {

        Cursor cursor = database.searchAttachments(query, filter, "date", isWeekStartMonday());
        int columnTitle;
        int columnId;
        int columnParent;
        int columnType;

        if (cursor != null) {
            if (cursor.getCount() > 0) {
                columnTitle = cursor.getColumnIndex("title");
                columnId = cursor.getColumnIndex("_id");
                columnParent = cursor.getColumnIndex("parent");
                columnType = cursor.getColumnIndex("type");

                while (cursor.isAfterLast() == false) {
                    String title = cursor.getString(columnTitle);
                    String id = cursor.getString(columnId);
                    String parent = cursor.getString(columnParent);
                    String type = cursor.getString(columnType);

                    removeResult(id, ResultType.Ass_Attachment);

                    addResult(title, "", ResultType.Ass_Attachment, "ass_attachments", id, type, parent, "", "");

                    cursor.moveToNext();
                }
            }

            cursor.close();
        }

    }

    public void searchContacts(final String query) {

        Cursor cursor = database.searchContacts(query, filter, "date", isWeekStartMonday());
        int columnTitle;
        int columnId;
        int columnParent;
        int columnType;

        if (cursor != null) {
            if (cursor.getCount() > 0) {
                columnTitle = cursor.getColumnIndex("title");
                columnId = cursor.getColumnIndex("_id");
                columnParent = cursor.getColumnIndex("parent");
                columnType = cursor.getColumnIndex("type");

                while (cursor.isAfterLast() == false) {
                    String title = cursor.getString(columnTitle);
                    String id = cursor.getString(columnId);
                    String parent = cursor.getString(columnParent);
                    String type = cursor.getString(columnType);

                    removeResult(id, ResultType.Ass_Contact);

                    addResult(title, "", ResultType.Ass_Contact, "ass_contacts", id, type, parent, "", "");

                    cursor.moveToNext();
                }
            }

            cursor.close();
        }

    }

    /**
     * The event id is passed as both id and parentId, with the calendar provider table as section,
     * so tapping opens EditAppointment on that event.
     */
    public void searchCalendarLocations(final String query, String accountName) {
        Cursor cursor = calendarProvider.searchEventLocations(query, filter, isWeekStartMonday());
        int columnTitle;
        int columnId;

        if (cursor != null) {
            columnId = cursor.getColumnIndex("_id");
            columnTitle = cursor.getColumnIndex("eventLocation");

            if (cursor.getCount() > 0) {

                while (cursor.isAfterLast() == false) {
                    String id = cursor.getString(columnId);
                    String dataDetail = cursor.getString(columnTitle);

                    removeResult(id, ResultType.Ass_Location_CalendarProvider);

                    addResult(dataDetail, "", ResultType.Ass_Location_CalendarProvider, EditAppointment.CALENDAR_PROVIDER_TABLE, id, EditAppointment.CALENDAR_PROVIDER_TABLE, id, accountName, "");

                    cursor.moveToNext();
                }
            }

            cursor.close();
        }

    }

    /**
     * Searches the database locations first, then adds calendar event locations per account when
     * the calendar provider is on.
     */
    public void searchLocations(final String query) {

        Cursor cursor = database.searchLocations(query, filter, "date", isWeekStartMonday());
        int columnTitle;
        int columnId;
        int columnParent;
        int columnType;

        if (cursor != null) {
            if (cursor.getCount() > 0) {
                columnTitle = cursor.getColumnIndex("title");
                columnId = cursor.getColumnIndex("_id");
                columnParent = cursor.getColumnIndex("parent");
                columnType = cursor.getColumnIndex("type");

                while (cursor.isAfterLast() == false) {
                    String title = cursor.getString(columnTitle);
                    String id = cursor.getString(columnId);
                    String parent = cursor.getString(columnParent);
                    String type = cursor.getString(columnType);

                    removeResult(id, ResultType.Ass_Location);

                    addResult(title, "", ResultType.Ass_Location, "ass_location", id, type, parent, "", "");

                    cursor.moveToNext();
                }
            }

            cursor.close();
        }

        boolean useCalendarProvider = appState.isUseCalendarProvider();
        if (useCalendarProvider == true) {
            Account[] accts = accountHelper.getAccounts();
            for (Account account : accts) {
                searchCalendarLocations(query, account.name);
            }
        }

    }

    /**
     * Same pattern as the other attached types, but it also reads the calendar account column,
     * then adds calendar event descriptions per account when the calendar provider is on.
     */
    public void searchAssNotes(final String query) {

        Cursor cursor = database.searchNotes2(query, filter, "date", isWeekStartMonday());
        int columnTitle;
        int columnId;
        int columnParent;
        int columnType;

        int columnAccount;
        if (cursor != null) {
            String accountName = "";
            if (cursor.getCount() > 0) {
                columnTitle = cursor.getColumnIndex("title");
                columnId = cursor.getColumnIndex("_id");
                columnParent = cursor.getColumnIndex("parent");
                columnType = cursor.getColumnIndex("type");
                columnAccount = cursor.getColumnIndex("account_name_for_calendar_provider");

                while (cursor.isAfterLast() == false) {
                    String title = cursor.getString(columnTitle);
                    String id = cursor.getString(columnId);
                    String parent = cursor.getString(columnParent);
                    String type = cursor.getString(columnType);

                    accountName = cursor.getString(columnAccount);

                    removeResult(id, ResultType.Ass_Note);

                    addResult(title, "", ResultType.Ass_Note, "ass_notes", id, type, parent, accountName, "");

                    cursor.moveToNext();
                }
            }

            cursor.close();
        }

        boolean useCalendarProvider = appState.isUseCalendarProvider();
        if (useCalendarProvider == true) {
            Account[] accts = accountHelper.getAccounts();
            for (Account account : accts) {
                searchCalendarNotes(query, account.name);
            }
        }

    }

    /**
     * Matches against event descriptions; the description text becomes the row title and the event
     * id serves as both id and parent.
     */
    public void searchCalendarNotes(final String query, String accountName) {
        Cursor cursor = calendarProvider.searchEventDescriptions(query, filter, isWeekStartMonday());
        int columnTitle;
        int columnId;

        if (cursor != null) {
            columnId = cursor.getColumnIndex("_id");
            columnTitle = cursor.getColumnIndex("description");

            if (cursor.getCount() > 0) {

                while (cursor.isAfterLast() == false) {
                    String id = cursor.getString(columnId);
                    String dataDetail = cursor.getString(columnTitle);

                    removeResult(id, ResultType.Ass_Note_CalendarProvider);

                    addResult(dataDetail, "", ResultType.Ass_Note_CalendarProvider, EditAppointment.CALENDAR_PROVIDER_TABLE, id, EditAppointment.CALENDAR_PROVIDER_TABLE, id, accountName, "");

                    cursor.moveToNext();
                }
            }

            cursor.close();
        }

    }

    /**
     * The background step holds the activity's lock, so only one query set runs at a time, and it
     * skips work once a newer search has been issued. For example, two quick filter taps give
     * generations 1 and 2; if task 1 takes the lock after the second tap, it runs nothing, and its
     * onPostExecute returns early, so only task 2 renders.
     */
    public void searchInBackground(final String query) {
        final int generation = ++searchGeneration;
        AsyncTask<Void, Void, String> r = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... voids) {
                synchronized (SearchableActivity.this) {
                    if (generation == searchGeneration) {
                        runSearchQueries(query);
                    }
                }
                return "";
            }

            @Override
            protected void onPostExecute(String res) {
                if (generation != searchGeneration) {
                    return;
                }
                // Rows are rebuilt from scratch, then open, completed and deleted groups are
                // appended in that order.
                resultsList.removeAllViews();
                displayResults(1);
                displayResults(2);
                displayResults(3);
            }
        };
        r.execute();

    }

    public void searchGoals(final String query) {

        // Goals are matched on the "deadline" date rather than "dateGT".
        Cursor cursor = database.searchGoals(query, filter, "deadline", isWeekStartMonday());
        int columnTitle;
        int columnStatus;
        int columnId;

        if (cursor != null) {
            if (cursor.getCount() > 0) {
                columnTitle = cursor.getColumnIndex("title");
                columnStatus = cursor.getColumnIndex("status");
                columnId = cursor.getColumnIndex("_id");

                while (cursor.isAfterLast() == false) {
                    String title = cursor.getString(columnTitle);
                    String status = cursor.getString(columnStatus);
                    String id = cursor.getString(columnId);

                    removeResult(id, ResultType.Goal);
                    addResult(title, status, ResultType.Goal, "goals", id, "", "", "", "");

                    cursor.moveToNext();
                }
            }

            cursor.close();
        }
    }

    /**
     * A type of "type_diary" makes the note a DiaryEntry; a null type counts as empty and stays a
     * Note. dateGT is saved as dateText so a diary hit can open its page by date.
     */
    public void searchNotes(final String query) {

        Cursor cursor = database.searchNotes(query, filter, "dateGT", isWeekStartMonday());
        int columnTitle;
        int columnStatus;
        int columnId;
        int columnDateGT;
        int columnType;

        if (cursor != null) {
            if (cursor.getCount() > 0) {
                columnTitle = cursor.getColumnIndex("title");
                columnStatus = cursor.getColumnIndex("status");
                columnId = cursor.getColumnIndex("_id");
                columnDateGT = cursor.getColumnIndex("dateGT");
                columnType = cursor.getColumnIndex("type");

                while (cursor.isAfterLast() == false) {
                    String title = cursor.getString(columnTitle);
                    String status = cursor.getString(columnStatus);
                    String id = cursor.getString(columnId);
                    String dateGT = cursor.getString(columnDateGT);
                    String type = cursor.getString(columnType);
                    // Guards the equals below against a null type column.
                    type = DateTimeUtils.nullToEmpty(type);
                    ResultType resultType = ResultType.Note;
                    if (type.equals("type_diary")) {
                        resultType = ResultType.DiaryEntry;
                    }

                    removeResult(id, resultType);

                    addResult(title, status, resultType, "notes", id, "", "", "", dateGT);

                    cursor.moveToNext();
                }
            }

            cursor.close();
        }
    }

    /**
     * Each row replaces an earlier Subtask result with the same id.
     */
    public void searchSubtasks(final String query) {

        Cursor cursor = database.searchSubtasks(query, filter, "dateGT", isWeekStartMonday());
        int columnTitle;
        int columnStatus;
        int columnId;

        if (cursor != null) {
            if (cursor.getCount() > 0) {
                columnTitle = cursor.getColumnIndex("title");
                columnStatus = cursor.getColumnIndex("status");
                columnId = cursor.getColumnIndex("_id");

                while (cursor.isAfterLast() == false) {
                    String title = cursor.getString(columnTitle);
                    String status = cursor.getString(columnStatus);
                    String id = cursor.getString(columnId);

                    removeResult(id, ResultType.Subtask);

                    addResult(title, status, ResultType.Subtask, "subtasks", id, "", "", "", "");

                    cursor.moveToNext();
                }
            }

            cursor.close();
        }
    }

    /**
     * Tasks are the only type whose deleted rows addResult keeps, so pass 3 lists deleted tasks.
     */
    public void searchTasks(final String query) {
        Cursor cursor = database.searchTasks(query, filter, "dateGT", isWeekStartMonday());
        int columnTitle;
        int columnStatus;
        int columnId;

        if (cursor != null) {
            if (cursor.getCount() > 0) {
                columnTitle = cursor.getColumnIndex("title");
                columnStatus = cursor.getColumnIndex("status");
                columnId = cursor.getColumnIndex("_id");

                while (cursor.isAfterLast() == false) {
                    String title = cursor.getString(columnTitle);
                    String status = cursor.getString(columnStatus);
                    String id = cursor.getString(columnId);

                    removeResult(id, ResultType.Task);

                    addResult(title, status, ResultType.Task, "tasks", id, "", "", "", "");

                    cursor.moveToNext();
                }
            }

            cursor.close();
        }
    }

}
