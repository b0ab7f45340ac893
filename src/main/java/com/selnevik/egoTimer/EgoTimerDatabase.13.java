package com.selnevik.egoTimer;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import calendar.CalendarStore;
import app.util.DateTimeUtils;

public class EgoTimerDatabase {

    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            // The database file is named "data" at schema version 3. SQLiteOpenHelper compares
            // this number with the stored one when opening an existing file.
            super(context, "data", null, 3);
        }

        /**
         * Always returns true. A failing statement surfaces as an SQLException thrown from
         * execSQL, not as a false result.
         */
        public static boolean createStickersTable(SQLiteDatabase db) {
            boolean isOk = true;

            String ADD_TABLE_STICK = "CREATE TABLE IF NOT EXISTS stickers (_id integer primary key autoincrement, parent integer, stickerID integer, type text, status text, cloudID integer, cloud_sync_status text, last_cloud_sync_date text, date text);";

            db.execSQL(ADD_TABLE_STICK);

            return isOk;
        }

        /**
         * Every statement uses IF NOT EXISTS, so this can run again on an existing database
         * without error. It never adds columns to a table that already exists, so a new column
         * here reaches only fresh installs.
         */
        public static void createTables(SQLiteDatabase db) {

            // Rows inserted without these values get isShared 0 and assigned_user_id -1.
            // taskExists relies on the stored assigned_user_id when it compares.
            String ADD_TABLE_TASKS = "CREATE TABLE IF NOT EXISTS tasks (_id integer primary key autoincrement, title text not null, body text, priority integer, tasktype text, category text, status text, assGoalId text, starttime text, endtime text, enddate text, dateGT text, sortingString integer,isRoutineMo text, isRoutineTu text, isRoutineWe text, isRoutineTh text, isRoutineFr text, isRoutineSa text, isRoutineSu text, repeatXdays text, reminder text, reminderID text, googleID text, google_tasklist_ID text, googleAccount text, timerTime text, dateCompleted text, color integer, cloudID text, last_cloud_sync_date text, isShared integer DEFAULT 0, assigned_user_name text, assigned_user_id integer DEFAULT -1, cloud_sync_status text, date_completed text, date text not null);";

            String ADD_TABLE_APPOINTMENTS = "CREATE TABLE IF NOT EXISTS appointments (_id integer primary key autoincrement, title text not null, body text, priority integer, tasktype text, category text, status text, assGoalId text, starttime text,endtime text, enddate text, dateGT text, sortingString integer, isRoutineMo text, isRoutineTu text, isRoutineWe text, isRoutineTh text, isRoutineFr text, isRoutineSa text, isRoutineSu text, repeatXdays text, reminder text, reminderID text, isShared integer DEFAULT 0, googleID text, timerTime text, repeats_enddate text, repeats_count text, interval text, assoc_calendar text, dateCompleted text, color text, color_fg text, EXDATE text, cloudID text, assTaskId text, last_cloud_sync_date text, cloud_sync_status text, date text not null);";

            // Goals inserted without a sortingString get 5555.
            String ADD_TABLE_GOALS = "CREATE TABLE IF NOT EXISTS goals (_id integer primary key autoincrement, title text not null, body text, priority integer, category text, status text, sortingString integer DEFAULT 5555, goaltype text, deadline text, percent_complete text, points text, rank text, parent integer, isShared integer DEFAULT 0, dateGT text, cloudID text, last_cloud_sync_date text, cloud_sync_status text, date text);";

            String ADD_TABLE_SPARETIME = "CREATE TABLE IF NOT EXISTS sparetime (_id integer primary key autoincrement, title text not null, body text, priority integer, category text, type text, status text, rank text, parent integer, dateGT text, cloudID text, last_cloud_sync_date text, cloud_sync_status text, date text not null);";

            String ADD_TABLE_NOTES = "CREATE TABLE IF NOT EXISTS notes(_id integer primary key autoincrement, title text not null, body text, priority integer, category text, isShared integer DEFAULT 0, type text, status text, parent integer, dateGT text, cloudID text, last_cloud_sync_date text, cloud_sync_status text, date text not null);";

            // loginEmail has no declared type, so SQLite gives it BLOB affinity and stores values
            // exactly as written, without conversion.
            String ADD_TABLE_CONFIG = "CREATE TABLE IF NOT EXISTS config (_id integer primary key autoincrement, user_id integer, loginEmail, dateLastMyDayStarted text,dateLastMyDayEnded text,LastActivityStartMyDay text,NumberOfStarts integer,DateLastTasklistUpdate text,GoalFinderDateLastStarted text,myProjectsDateLastStarted text,mySpareTimeDateLastStarted text,BulletsDateLastStarted text,ConceptsDateLastStarted text,myFocusDateLastStarted text,lastPickerchosen text,lastCleanupAlertShown text,lastStartMyDayReminderSet text,lastCalendarDate text,lastGoogleCalendarSync text,lastGoogleTaskSync text,NrOfCurrTasksDisplayed text,ReminderTimeForStartMyDay text,showUserGuide1 text,showUserGuide2 text,showUserGuide3 text,showUserGuide4 text,showUserGuide5 text,showUserGuide6 text,showUserGuide7 text,showUserGuide8 text,startWeekWith text,lastDateUserGuide1 text,buyLink1 text,buyLink2 text,date text,DataInitNaiveState text, loginPassword text);";

            String ADD_TABLE_CONCEPTS = "CREATE TABLE IF NOT EXISTS concepts (_id integer primary key autoincrement, title text not null, body text, entryID text, parentid text, status text, style text, languageID text, dateGT text, date text not null);";

            String ADD_TABLE_BULLETS = "CREATE TABLE IF NOT EXISTS bullets (_id integer primary key autoincrement, title text, body text, entryID text, languageID text, parentid text, style text, dateGT text, date text not null);";

            String ADD_TABLE_BULLETS_ENTRIES = "CREATE TABLE IF NOT EXISTS bulletentries (_id integer primary key autoincrement, title text, body text, entryID text, languageID text, parentid text, listtitle text, listinfobody text, listsubtitle text, listbody text, sbtitle text, sbsubtitle text, sbbody text, sbinfobody text, sbnumber text, sbentries text, style text, parentbulletid text, sbsubmission text, date text not null);";

            String ADD_TABLE_SUGGESTIONS = "CREATE TABLE IF NOT EXISTS suggestions ( _id integer primary key autoincrement, title text not null, entryID text, languageID text, body text, parentid text, category text, status text, date text not null);";

            String ADD_TABLE_INFO = "CREATE TABLE IF NOT EXISTS info (_id integer primary key autoincrement, title text not null, entryID text, languageID text, body text, parentid text, category text, status text, date text not null);";

            String ADD_TABLE_CATEGORIES = "CREATE TABLE IF NOT EXISTS categories (_id integer primary key autoincrement, title text not null, type text, status text, cloudID text, hasFocus integer, sortingString integer, isShared integer DEFAULT 0, last_cloud_sync_date text, cloud_sync_status text, date text not null);";

            String ADD_TABLE_REPEATS = "CREATE TABLE IF NOT EXISTS deletedrepeats (_id integer primary key autoincrement, title text not null, entryID text, repeatID text, status text, deletedDate text, cloudID text, last_cloud_sync_date text, cloud_sync_status text, date text not null);";

            String ADD_TABLE_LANGUAGES = "CREATE TABLE IF NOT EXISTS languages (_id integer primary key autoincrement, languageID text not null, body text, isoCode text, title text, date text not null);";

            String ADD_TABLE_ASSIGNEDTIME = "CREATE TABLE IF NOT EXISTS assignedtime (_id integer primary key autoincrement, goalID text not null, starttime text, endtime text, isShared integer DEFAULT 0, type text, status text, color text, cloudID text, last_cloud_sync_date text, cloud_sync_status text, date text not null);";

            String ADD_TABLE_PURCHASES = "CREATE TABLE IF NOT EXISTS purchases (_id integer primary key autoincrement, goalID text, purchase_status text, cloudID text, status text, last_cloud_sync_date text, cloud_sync_status text, date text, dateGT text);";

            String ADD_TABLE_APP_WIDGETS = "CREATE TABLE IF NOT EXISTS app_widgets (_id integer primary key autoincrement, app_widget_id text, app_widget_type text, date text);";

            String ADD_TABLE_GOOGLE_CALENDARS = "CREATE TABLE IF NOT EXISTS google_calendars (_id integer primary key autoincrement, googleID text, title text, color_bg text, color_fg text, status text, type text, assoc_account text, date_last_sync text, date text);";

            String ADD_TABLE_GOOGLE_CALENDARS_ACCOUNTS = "CREATE TABLE IF NOT EXISTS google_calendars_accounts (_id integer primary key autoincrement, title text, status text, type text, date text);";

            String ADD_TABLE_GOOGLE_TASKS_ACCOUNTS = "CREATE TABLE IF NOT EXISTS google_tasks_accounts (_id integer primary key autoincrement, title text, color_bg text, color_fg text, status text, type text, assoc_account text, date_last_sync text, date text);";

            String ADD_TABLE_ATTACHMENTS = "CREATE TABLE IF NOT EXISTS ass_attachments (_id integer primary key autoincrement, attachment_type text, title text, body text, path text, parent text, isShared integer DEFAULT 0, account_name_for_calendar_provider text, location text, type text, status text, gDriveID text, last_cloud_sync_date text, cloud_sync_status text, cloudID text, date text);";

            String ADD_TABLE_ASS_LOCATION = "CREATE TABLE IF NOT EXISTS ass_location (_id integer primary key autoincrement, title text, body text, path text, latitude text, longitude text, parent text, isShared integer DEFAULT 0, account_name_for_calendar_provider text, type text, status text, last_cloud_sync_date text, cloud_sync_status text, cloudID text, date text);";

            String ADD_TABLE_ASS_NOTES = "CREATE TABLE IF NOT EXISTS ass_notes (_id integer primary key autoincrement, title text, body text, path text, gDriveID text, parent text, isShared integer DEFAULT 0, account_name_for_calendar_provider text, location text, notetype text, type text, status text, last_cloud_sync_date text, cloud_sync_status text, cloudID text, date text);";

            String ADD_TABLE_BACKUPS = "CREATE TABLE IF NOT EXISTS backups (_id integer primary key autoincrement, title text, path text, status text, location text, dateGT text, date text);";

            String ADD_TABLE_REPEATING_APPOINTMENTS = "CREATE TABLE IF NOT EXISTS repeating_appointments(_id integer primary key autoincrement, appointment_id text not null,starttime text, status text, title text, endtime text, enddate text, dateGT text, reminder text, reminderID text, color integer,cloudID text, color_fg integer,date text not null);";

            String ADD_TABLE_CONTACTS = "CREATE TABLE IF NOT EXISTS ass_contacts (_id integer primary key autoincrement, title text, body text, path text, isShared integer DEFAULT 0, parent text, account_name_for_calendar_provider text, contact_id text, contact_cp_id integer, location text, phone_number text, website text, email_address text, path_photo text, type text, status text, last_cloud_sync_date text, cloud_sync_status text, cloudID text, date text);";

            String ADD_TABLE_SUBTASKS = "CREATE TABLE IF NOT EXISTS subtasks (_id integer primary key autoincrement, title text not null, priority integer, category text, status text, parent text, enddate text, dateGT text, sortingString integer,isRoutineMo text, isRoutineTu text, isRoutineWe text, isRoutineTh text, isRoutineFr text, isRoutineSa text, isRoutineSu text, repeatXdays text, reminder text, reminderID text, googleID text, google_tasklist_ID text, googleAccount text, timerTime text, dateCompleted text, color integer, last_cloud_sync_date text, isShared integer DEFAULT 0, assigned_user_name text, assigned_user_id integer DEFAULT -1, cloud_sync_status text, cloudID text, date text not null);";

            String ADD_TABLE_REMINDERS = "CREATE TABLE IF NOT EXISTS reminders (_id integer primary key autoincrement, reminder text, reminderID text, reminderID_CP integer, type text, action text, parent text, account_name_for_calendar_provider text, startMillis INTEGER, remindertype text, status text, cloudID text, last_cloud_sync_date text, cloud_sync_status text, date text);";

            String ADD_TABLE_TASKEVENTS = "CREATE TABLE IF NOT EXISTS taskevents (_id integer primary key autoincrement, ass_rowid text, account_name_for_calendar_provider text, parent text, type text, dateGT text, enddate text, status text, last_cloud_sync_date text, cloud_sync_status text, cloudID text, date text);";

            String ADD_TABLE_TIMERALARMS = "CREATE TABLE IF NOT EXISTS timeralarms (_id integer primary key autoincrement, parent text, unique_id text, type text, status text, startMillis text, date text);";

            String ADD_TABLE_DELETED_INSTANCES_CALENDAR_PROVIDER = "CREATE TABLE IF NOT EXISTS deleted_instances_calendar_provider (_id integer primary key autoincrement, startMillis text, endMillis integer, parent text, date text);";

            String ADD_TABLE_GOAL_SPANS = "CREATE TABLE IF NOT EXISTS goal_spans (_id integer primary key autoincrement, dateGT text, enddate integer, parent text, status text, isShared integer DEFAULT 0, cloudID text, last_cloud_sync_date text, cloud_sync_status text, date text);";

            String ADD_TABLE_GOAL_PARENT_APP_CP = "CREATE TABLE IF NOT EXISTS goal_parents_app_cp (_id integer primary key autoincrement, appointment_id text, assGoalId integer, cloudID text, last_cloud_sync_date text, cloud_sync_status text, status text, date text);";

            String ADD_TABLE_APPOINTMENTS_GOOGLE = "CREATE TABLE IF NOT EXISTS appointments_google (_id integer primary key autoincrement, appointment_id text, cloudID integer, googleID text, status text, title text, startMillis text, endMillis text, last_cloud_sync_date text, cloud_sync_status text, date text);";

            String ADD_TABLE_BIRTHDAYS = "CREATE TABLE IF NOT EXISTS birthdays (_id integer primary key autoincrement, cloudID integer, status text, title text, type text, contact_id text, contact_cp_id integer, facebook_id text, dateGT text, birthday_day integer, birthday_month integer, birthday_year integer, last_cloud_sync_date text, cloud_sync_status text, date text);";

            String ADD_TABLE_HOLIDAYS = "CREATE TABLE IF NOT EXISTS holidays (_id integer primary key autoincrement, title text, descriptor text, isoCodeCountry text, isoCodeRegion text, officialHoliday text, startMillis integer, status text, type text, year integer, month integer, day integer, dateGT text, date text);";

            String ADD_TABLE_REMINDER_DUPL_FIXER = "CREATE TABLE IF NOT EXISTS reminder_dupl_fixer (_id integer primary key autoincrement, appointment_id integer, title text, startMillis integer, type text, status text, reminder integer, date text);";


            db.execSQL(ADD_TABLE_TASKS);
            db.execSQL(ADD_TABLE_APPOINTMENTS);
            db.execSQL(ADD_TABLE_GOALS);
            db.execSQL(ADD_TABLE_SPARETIME);

            db.execSQL(ADD_TABLE_NOTES);

            db.execSQL(ADD_TABLE_CONFIG);
            db.execSQL(ADD_TABLE_CONCEPTS);
            db.execSQL(ADD_TABLE_BULLETS);
            db.execSQL(ADD_TABLE_BULLETS_ENTRIES);
            db.execSQL(ADD_TABLE_SUGGESTIONS);

            db.execSQL(ADD_TABLE_INFO);
            db.execSQL(ADD_TABLE_CATEGORIES);

            db.execSQL(ADD_TABLE_REPEATS);

            db.execSQL(ADD_TABLE_LANGUAGES);
            db.execSQL(ADD_TABLE_ASSIGNEDTIME);

            db.execSQL(ADD_TABLE_PURCHASES);
            db.execSQL(ADD_TABLE_APP_WIDGETS);

            db.execSQL(ADD_TABLE_GOOGLE_CALENDARS);
            db.execSQL(ADD_TABLE_GOOGLE_CALENDARS_ACCOUNTS);
            db.execSQL(ADD_TABLE_GOOGLE_TASKS_ACCOUNTS);

            db.execSQL(ADD_TABLE_ATTACHMENTS);
            db.execSQL(ADD_TABLE_ASS_LOCATION);
            db.execSQL(ADD_TABLE_ASS_NOTES);
            db.execSQL(ADD_TABLE_BACKUPS);

            db.execSQL(ADD_TABLE_REPEATING_APPOINTMENTS);

            db.execSQL(ADD_TABLE_CONTACTS);
            db.execSQL(ADD_TABLE_SUBTASKS);

            db.execSQL(ADD_TABLE_REMINDERS);

            db.execSQL(ADD_TABLE_TASKEVENTS);
            db.execSQL(ADD_TABLE_TIMERALARMS);

            db.execSQL(ADD_TABLE_DELETED_INSTANCES_CALENDAR_PROVIDER);

            db.execSQL(ADD_TABLE_GOAL_SPANS);

            db.execSQL(ADD_TABLE_GOAL_PARENT_APP_CP);

            db.execSQL(ADD_TABLE_APPOINTMENTS_GOOGLE);

            db.execSQL(ADD_TABLE_BIRTHDAYS);

            db.execSQL(ADD_TABLE_HOLIDAYS);

            db.execSQL(ADD_TABLE_REMINDER_DUPL_FIXER);

            // None of the shown tables declares foreign keys, so the order of creation carries no
            // dependency between them.
            createStickersTable(db);
            createProgressTables(db);
            createTables2(db);

        }

        /**
         * Always returns true, as in createStickersTable.
         */
        public static boolean createProgressTables(SQLiteDatabase db) {

            boolean isOk = true;
            String ADD_PROGRESS_REPORTS = "CREATE TABLE IF NOT EXISTS progress_reports(_id integer primary key autoincrement, status text, title text, body text, type text, action text, action_type text, action_limit text, action_interval text, deadline text, showOnDiary text, parent text, parent_type text, start_date text, cloudID text, last_cloud_sync_date text, cloud_sync_status text, date text not null);";

            String ADD_PROGRESS_ITEMS = "CREATE TABLE IF NOT EXISTS progress_items(_id integer primary key autoincrement, status text, title text, type text, action_number text, percent text, success text, dateGT text, parent text, last_cloud_sync_date text, cloudID text, date text not null);";

            db.execSQL(ADD_PROGRESS_REPORTS);
            db.execSQL(ADD_PROGRESS_ITEMS);

            return isOk;
        }

    }

    public static String defaultOrder = "priority DESC";

    private Context context;
    /**
     * Static, so a single helper is shared by every instance of this class.
     */
    private static DatabaseHelper openHelper;
    private SQLiteDatabase database;

    /**
     * ORDER BY RANDOM() with LIMIT 1 picks one matching row at random. SQLite still has to
     * evaluate and sort every match to do it. The cursor is left on the first row. If nothing
     * matches, the cursor is empty, so callers must check getCount. Callers must close it.
     */
    public Cursor getRandomBulletEntry(String listParentId, String languageID) {
        Cursor c = database.query("bulletentries", new String[]{"_id",
                "listtitle", "listbody", "listinfobody",
                "sbentries", "listsubtitle", "sbtitle", "sbsubtitle",
                "sbbody", "sbinfobody", "sbnumber", "sbsubmission",
                "style"}, "parentbulletid=? AND languageID=?"
                , new String[]{listParentId,
                languageID}, null, null, "RANDOM()", "1");

        if (c != null) {
            c.moveToFirst();
        }
        return c;
    }

    /**
     * Returns "" when no task has this id or its title is NULL. This method closes its own cursor.
     */
    public String getTaskTitle(String rowId) {
        String ret = "";

        Cursor curs = database.query(true, "tasks", new String[]{"title"}, "_id=?",
                new String[]{rowId}, null, null, null, null);

        if (curs != null) {
            curs.moveToFirst();

            if (curs.getCount() > 0) {
                ret = curs.getString(curs.getColumnIndex("title"));

            }
            curs.close();
        }

        return ret == null ? "" : ret;
    }

    public Cursor searchLocations(String searchString, SearchableActivity.FilterType type, String filterParam, boolean isDescOrder) {
        // Wraps the text for a substring match. Any '%' or '_' the user types also act as
        // wildcards, and a null argument becomes the literal pattern "%null%". SQLite LIKE ignores
        // case for ASCII letters only.
        searchString = "%" + searchString + "%";

        String dateFilter = buildDateFilterClause(type, filterParam, isDescOrder);

        // status != ... is never true for NULL, so rows with no status are left out as well as
        // deleted ones. dateFilter is appended straight after the LIKE term, so it must be empty
        // or continue the expression, for example with AND. At most 500 rows come back.
        Cursor c = database.query("ass_location", new String[]{"_id",
                "title", "parent", "type", "date"}, "status!= 'deleted_forever' AND "
                        + "status!= 'deleted' AND "
                        + "title LIKE ? " + dateFilter, new String[]{searchString}, null, null,
                getStatusOrderClause(), "500");

        if (c != null) {
            c.moveToFirst();
        }
        return c;
    }

    public boolean updateAppointmentColors(String appointmentId, String cal_id, String color, String color_fg) {
        boolean ret = false;

        // This pattern makes timestamps sort correctly as plain text, which the "date DESC"
        // orderings depend on.
        String date_time = DateTimeUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss", true);
        ContentValues args = new ContentValues();
        args.put("assoc_calendar", cal_id);
        args.put("color", color);
        args.put("color_fg", color_fg);

        // date is overwritten on every update, so it records the last change rather than the
        // creation time.
        args.put("date", date_time);
        int a;

        a = database.update("appointments", args, "_id=?", new String[]{appointmentId});

        // True if at least one appointment row had this id.
        ret = a > 0 ? true : false;

        return ret;
    }

    /**
     * All four values must match and none may be null. The updated-row count is ignored, so an
     * update that matches nothing goes unnoticed.
     */
    public void updateCacheSharingAttempts(int new_nr_attpempts, String bill_id, String table_type, String email, String user_email) {
        String date_time = DateTimeUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss", true);
        ContentValues args = new ContentValues();
        args.put("nr_attempts", new_nr_attpempts);
        args.put("date", date_time);

        database.update("cache_sharings", args, "assId"
                        + " =? AND " + "table_type"
                        + " =? AND " + "shared_user_email"
                        + " =? AND " + "user_email"
                        + " =?",
                new String[]{bill_id, table_type, email, user_email});

    }

    /**
     * The tasktype argument is compared against the status column, not the tasktype column. Every
     * bind value must be non-null, because Android rejects null selection arguments.
     */
    public boolean taskExists(String title, String category, String projektName, String tasktype, int priority, long assignedUserId) {
        boolean ret = false;

        // Without this, a null project name would be rejected as a bind argument. A row whose
        // assGoalId is NULL still never equals "", so such rows do not match.
        projektName = DateTimeUtils.nullToEmpty(projektName);

        // priority and assigned_user_id are bound as strings. SQLite converts them to the integer
        // affinity of those columns, so "3" matches 3. Rows inserted without assigned_user_id hold
        // the column default -1.
        Cursor curs = database.query("tasks", new String[]{
                        "_id"},
                "title = ? AND category = ? AND "
                        + "assGoalId = ? AND status = ? AND "
                        + "priority = ? AND assigned_user_id = ?",
                new String[]{title,
                        category, projektName, tasktype,
                        Integer.toString(priority), Long.toString(assignedUserId)}, null, null, null);

        if (curs != null) {
            ret = curs.getCount() > 0 ? true : false;

            curs.close();
        }

        return ret;
    }

    /**
     * goalID receives the appointment id. Start and end are stored as millisecond text. goalID is
     * NOT NULL, so a null appointmentId makes insert return -1 instead of throwing.
     */
    public long insertAssignedTime(String appointmentId, String startMillis, String endMillis, String uniquePType) {
        long ret = -1;
        String date_time = DateTimeUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss", true);
        String newAssGoalStatus = "new";

        ContentValues args = new ContentValues();
        args.put("goalID", appointmentId);
        args.put("starttime", startMillis);
        args.put("endtime", endMillis);
        args.put("type", uniquePType);
        args.put("status", newAssGoalStatus);
        args.put("color", DateTimeUtils.getRandomIndex("noAlpha"));
        args.put("date", date_time);
        ret = database.insert("assignedtime", null, args);

        return ret;
    }

    /**
     * Returns true only when a row of a local table was removed. The calendar branches and any
     * caught exception leave it false, even when the calendar call succeeded. The table name goes
     * into the SQL as an identifier and cannot be bound, so it must be one of the schema's table
     * names.
     */
    public boolean deleteEntry(String rowId, String table, String nameGiverAccount) {

        boolean ret = false;
        String date_time = "";
        long nDeleted = 0;

        if (DateTimeUtils.isNotEmpty(rowId) && DateTimeUtils.isNotEmpty(table)) {

            // deleting a category or a goal also deletes the tasks assigned to it
            if (table.equals("categories") || table.equals("goals")) {
                String assCat = "";
                String assGoal = "";
                if (table.equals("categories")) {
                    assCat = getCategoryTitle(rowId);
                } else if (table.equals("goals")) {
                    assCat = getGoalTitle(rowId);
                    assGoal = rowId;
                }

                // The title lookups above must run before the row itself is deleted further down,
                // or they find nothing. A category has no goal id, so assGoal stays "" and only
                // tasks whose assGoalId is the empty string match. Tasks with a NULL assGoalId are
                // kept. For a goal, the goal title is matched against the category column.
                if (DateTimeUtils.isNotEmpty(assCat)) {
                    // This task cleanup runs and stays done whether or not the later delete of the
                    // parent row succeeds.
                    database.delete("tasks", "category=?" + " AND "
                            + "assGoalId =?",
                            new String[]{assCat, assGoal});

                }

            }

            try {
                // calendar provider entries are removed through CalendarStore
                if ("isotimer_events".equals(table)) {
                    CalendarStore mCalendarClass = new CalendarStore(context);
                    mCalendarClass.deleteEvent(DateTimeUtils.parseLongOrZero(rowId), nameGiverAccount);
                } else if ("calendars".equals(table)) {
                    CalendarStore mCalendarClass = new CalendarStore(context);
                    mCalendarClass.deleteCalendar(DateTimeUtils.parseLongOrZero(rowId), nameGiverAccount);
                } else {

                    date_time = DateTimeUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss", true);

                    // true only if finally deleted
                    nDeleted = database.delete(table,
                            "_id=?", new String[]{rowId});

                    ret = nDeleted > 0 ? true : false;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        return ret;

    }

    /**
     * Sorted by dateGT, then date, newest first. This is text ordering, which matches time order
     * only for timestamps in the yyyy-MM-dd HH:mm:ss form. STATUS must not be null.
     */
    public Cursor getGoalsByStatus2(String STATUS) {
        Cursor cursor = database.query("goals",
                new String[]{"_id", "title", "dateGT", "date",
                        "category", "status", "deadline", "priority",
                        "rank", "parent", "points"}, "status =?",
                new String[]{STATUS}, null, null, "dateGT"
                        + " DESC," + "date" + " DESC");

        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;

    }

    /**
     * Newest first by the date column. The cursor is left on the first row and the caller must
     * close it.
     */
    public Cursor getAppointmentIdsByGoal(String goalId) {
        Cursor cursor = database.query(true, "appointments",
                new String[]{"_id"}, "assGoalId=?",
                new String[]{goalId}, null, null, "date DESC", null);
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    /**
     * Both parent and status must match exactly. Rows with a NULL status never match.
     */
    public Cursor getGoalSpansByParent(String goalid, String status) {
        Cursor cursor = database.query(true, "goal_spans",
                new String[]{"_id", "parent", "dateGT", "enddate",
                        "status"}, "parent=?  AND status=?",
                new String[]{goalid, status}, null, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    public Cursor getRemindersByParent(String appointment_id, String type, String remind) {

        // Unlike the search queries, rows with a NULL status are included here on purpose. A plain
        // status != 'deleted' test is never true for NULL.
        Cursor cursor = database.query(true, "reminders", new String[]{"_id",
                        "reminder", "reminderID", "reminderID_CP",
                        "action", "startMillis", "remindertype"},
                "parent=? AND type=? AND remindertype=?"
                        + " AND (("
                        + "status!='deleted' AND "
                        + "status!='deleted_forever') OR "
                        + "status IS NULL )",
                new String[]{appointment_id, type, remind}, null, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;

    }

    /**
     * An empty or null id returns "" without querying. A missing row or a NULL dateGT also gives
     * "".
     */
    public String getTaskDateGT(String assAppointmentID) {
        String ret = "";

        if (!DateTimeUtils.isNotEmpty(assAppointmentID)) {
            return ret;

        }
        Cursor curs = database.query(true, "tasks",
                new String[]{"dateGT"}, "_id=?",
                new String[]{assAppointmentID}, null, null, null, null);
        if (curs != null) {
            if (curs.getCount() > 0) {
                curs.moveToFirst();
                ret = curs.getString(curs.getColumnIndex("dateGT"));
            }
            curs.close();
        }

        ret = DateTimeUtils.nullToEmpty(ret);
        return ret;
    }

    public Cursor searchNotes2(String strSearch, SearchableActivity.FilterType type, String filterParam, boolean isDescOrder) {
        Cursor c = null;

        // Same substring pattern as searchLocations, with the same wildcard and null behaviour.
        strSearch = "%" + strSearch + "%";

        String dateFilter = buildDateFilterClause(type, filterParam, isDescOrder);

        // Same status and date rules as searchLocations. This query also returns the calendar
        // provider account name, at most 500 rows.
        c = database.query("ass_notes", new String[]{"_id",
                        "title", "parent", "type", "date", "account_name_for_calendar_provider"}, "status!= '"
                        + "deleted_forever" + "' AND "
                        + "status!= '" + "deleted"
                        + "' AND " + "title"
                        + " LIKE ? " + dateFilter, new String[]{strSearch}, null, null,
                getStatusOrderClause(), "500");

        if (c != null) {
            c.moveToFirst();
        }
        return c;

    }

    /**
     * All seven weekday flags are written on every call. Passing null stores NULL for that day.
     */
    public boolean updateAppointmentRoutine(String appointmentId, String isRoutineMo, String isRoutineTu, String isRoutineWe, String isRoutineTh, String isRoutineFr, String isRoutineSa, String isRoutineSu) {
        boolean ret = false;

        String date_time = DateTimeUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss", true);
        ContentValues args = new ContentValues();
        args.put("isRoutineMo", isRoutineMo);
        args.put("isRoutineTu", isRoutineTu);
        args.put("isRoutineWe", isRoutineWe);
        args.put("isRoutineTh", isRoutineTh);
        args.put("isRoutineFr", isRoutineFr);
        args.put("isRoutineSa", isRoutineSa);
        args.put("isRoutineSu", isRoutineSu);

        args.put("date", date_time);
        int a;

        a = database.update("appointments", args, "_id=?", new String[]{appointmentId});

        ret = a > 0 ? true : false;
        return ret;
    }

    /**
     * True if a task row with this id was updated. The date column is refreshed together with
     * starttime.
     */
    public boolean updateTaskStartTime(String taskID, String newTime) {
        boolean a = false;

        String date_time = DateTimeUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss", true);
        ContentValues args = new ContentValues();
        args.put("starttime", newTime);
        args.put("date", date_time);

        int i;

        i = database.update("tasks", args, "_id=?", new String[]{taskID});

        a = i > 0 ? true : false;
        return a;
    }

}
