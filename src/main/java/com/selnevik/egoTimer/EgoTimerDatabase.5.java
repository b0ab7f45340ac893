package com.selnevik.egoTimer;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import progress.ProgressItem;
import app.util.DateTimeUtils;

import java.util.ArrayList;
import java.util.List;

public class EgoTimerDatabase {


    // Table Name
    public static final String TABLE_ID = "_id";
    public static final String TABLE_STICKERS = "stickers";
    public static final String TABLE_GOALS = "goals";
    public static final String DATABASE_TABLE_TASKS = "tasks";
    public static final String TABLE_APPOINTMENTS_GOOGLE = "appointments_google";
    public static final String TABLE_SPARETIME = "sparetime";
    public static final String DATABASE_TABLE_CATEGORIES = "categories";
    public static final String TABLE_CONCEPTS = "concepts";
    public static final String DATABASE_TABLE_SUBTASKS = "subtasks";
    public static final String TABLE_REMINDERS = "reminders";
    public static final String DATABASE_TABLE_CONFIG = "config";
    public static final String TABLE_TASKEVENTS = "taskevents";
    // Table Columns names
    public static final String KEY_ROWID = "_id";
    public static final String KEY_CLOUDID = "cloudID";
    // categories table
    public static final String KEY_CATEGORY_TITLE = "title";
    public static final String KEY_CATEGORY_STATUS = "status";
    public static final String KEY_CATEGORY_DATE = "date";
    public static final String KEY_CATEGORY_TYPE = "type";
    public static final String KEY_CATEGORY_ISSHARED = "isShared";
    public static final String KEY_CATEGORY_SORTINGSTRING = "sortingString";
    public static final String KEY_CATEGORY_HAS_FOCUS = "hasFocus";
    public static final String KEY_CATEGORY_LAST_CLOUD_SYNC_DATE = "last_cloud_sync_date";
    // config table
    public static final String KEY_CONFIG_DATE = "date";
    // stickers table
    public static final String KEY_STICKERS_ID = "stickerID";
    public static final String KEY_STICKERS_TYPE = "type";
    public static final String KEY_STICKERS_PARENT = "parent";
    public static final String KEY_STICKERS_STATUS = "status";
    public static final String KEY_STICKERS_DATE = "date";
    // Sparetime table
    public static final String KEY_SPARETIME_TITLE = "title";
    public static final String KEY_SPARETIME_STATUS = "status";
    public static final String KEY_SPARETIME_DATE = "date";
    // Goals table
    public static final String KEY_GOAL_PARENT = "parent";
    public static final String KEY_GOAL_SORTINGSTRING = "sortingString";
    // Tasks table
    public static final String KEY_TASK_ROWID = "_id";
    public static final String KEY_TASK_STATUS = "status";
    public static final String KEY_TASK_DATE = "date";
    public static final String KEY_TASK_TITLE = "title";
    public static final String KEY_TASK_CATEGORY = "category";
    public static final String KEY_TASK_PRIORITY = "priority";
    public static final String KEY_TASK_ASSGOAL = "assGoalId";
    public static final String KEY_TASK_DATECOMPLETED = "dateCompleted";
    public static final String KEY_TASK_STARTTIME = "starttime";
    public static final String KEY_TASK_TASKTYPE = "tasktype";
    public static final String KEY_TASK_DATEGT = "dateGT";
    public static final String KEY_TASK_ASSIGNEDUSERID = "assigned_user_id";
    public static final String KEY_TASK_ASSIGNEDUSERNAME = "assigned_user_name";
    // Subtask table
    public static final String KEY_SUBTASK_PRIORITY = "priority";
    public static final String KEY_SUBTASK_TITLE = "title";
    public static final String KEY_SUBTASK_STATUS = "status";
    public static final String KEY_SUBTASK_DATE = "date";
    public static final String KEY_SUBTASK_PARENT = "parent";
    public static final String KEY_SUBTASK_DATEGT = "dateGT";
    public static final String KEY_SUBTASK_GOOGLEID = "googleID";
    public static final String KEY_SUBTASK_GOOGLETASKLISTID = "google_tasklist_ID";
    public static final String KEY_SUBTASK_GOOGLE_ACCOUNT = "googleAccount";
    public static String defaultOrder = KEY_TASK_PRIORITY + " DESC";
    // Date format used for stored dates
    private static final String DB_DATE_FORMAT_FULL = "yyyy-MM-dd HH:mm:ss";
    /**
     * These bound the task date ranges, but the filters repeat both values as literals, so
     * changing a constant here does not change them.
     */
    private static final String DB_DEFAULT_GT_DATE = "2010-01-01 00:00:00";
    private static final String DB_POSTPONED_FUTURE_DATE = "2500-01-01 00:00:00";
    // Status values
    private static final String COMPLETED = "completed";
    private static final String DELETED = "deleted";
    private static final String DELETED_FOREVER = "deleted_forever";
    private static final String INACTIVE = "inactive";
    private static final String POSTPONED = "Postponed";
    private static final String NEW = "new";
    private static final String NEW_TASK = "newTask";
    private static final String NEW_APPOINTMENT = "newAppointment";
    private static final String NEW_TASKEVENT = "newTaskEvent";
    // Taskevents table
    private static final String KEY_TASKEVENT_ASS_ROWID = "ass_rowid";
    private static final String KEY_TASKEVENT_ACCOUNT_NAME_FOR_CALENDAR_PROVIDER = "account_name_for_calendar_provider";
    private static final String KEY_TASKEVENT_STATUS = "status";
    private static final String KEY_TASKEVENT_DATE = "date";
    // Reminders table
    private static final String KEY_REMINDERS_PARENT = "parent";
    private static final String KEY_REMINDERS_STARTMILLIS = "startMillis";
    private static final String KEY_REMINDERS_TYPE = "type";
    private static final String KEY_REMINDERS_REMINDERID = "reminderID";
    private static final String KEY_REMINDERS_STATUS = "status";
    private static final String KEY_REMINDERS_DATE = "date";
    private static final String KEY_APPOINTMENTS_REMINDERID = "reminderID";
    // Appointments_google table
    private static final String KEY_GOOGLE_APPOINTMENTS_APP_ID = "appointment_id";
    private static final String KEY_GOOGLE_APPOINTMENTS_CLOUDID = "cloudID";
    // Concepts table
    private static final String KEY_CONCEPTS_DATE = "date";
    private static final String KEY_CONCEPTS_DATEGT = "dateGT";
    private static final String KEY_CONCEPTS_TITLE = "title";
    private static final String KEY_CONCEPTS_BODY = "body";
    private static final String KEY_CONCEPTS_ENTRYID = "entryID";
    private static final String KEY_CONCEPTS_STYLE = "style";
    private static final String KEY_CONCEPTS_LANGUAGEID = "languageID";
    private static final String KEY_CONCEPTS_PARENTID = "parentid";
    private SQLiteDatabase database;

    /**
     * Returns the new row id, or -1 when SQLiteDatabase.insert fails. "new" is the same value as
     * NEW.
     */
    public long insertSnoozeReminder(long snoozeMillis, long taskId, int reminderId) {
        long returnvalue = -1;

        String dateChanged = DateTimeUtils.formatCurrentDate(DB_DATE_FORMAT_FULL, true);
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_REMINDERS_TYPE, "SNOOZE");
        initialValues.put(KEY_REMINDERS_STARTMILLIS, snoozeMillis );
        initialValues.put(KEY_REMINDERS_STATUS, "new");
        initialValues.put(KEY_REMINDERS_PARENT, taskId);
        initialValues.put(KEY_REMINDERS_REMINDERID, reminderId);
        initialValues.put(KEY_REMINDERS_DATE, dateChanged);

        returnvalue = database.insert(TABLE_REMINDERS, null, initialValues);
        return returnvalue;
    }

    /**
     * Returns false when no row has that id.
     */
    public boolean markSparetimeDeleted(String sID) {
        String dateChanged = DateTimeUtils.formatCurrentDate(DB_DATE_FORMAT_FULL, true);

        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_SPARETIME_STATUS, "deleted");
        initialValues.put(KEY_SPARETIME_DATE, dateChanged);

        return database.update(TABLE_SPARETIME, initialValues,
                TABLE_ID + "=?", new String[]{sID}) > 0;
    }


    public Cursor queryTasksIncludeLater(String filter, int rD, long assignedUserId) {

        return getTasks(filter, "includeLater", false, "", null, false, "", rD, false, assignedUserId);
    }

    /**
     * Returns "" when no appointment has this cloudID or the stored id is null.
     */
    public String getAppointmentIdByCloudId(String cloudID) {

        String strReturnValue = "";
        Cursor c = database.query(true, TABLE_APPOINTMENTS_GOOGLE, new String[]{KEY_GOOGLE_APPOINTMENTS_APP_ID},
                KEY_GOOGLE_APPOINTMENTS_CLOUDID + " =?", new String[]{cloudID}, null, null, null,
                null);
        if (c != null) {
            c.moveToFirst();
            int iCount = c.getCount();
            if (iCount > 0) {
                String tsNew = c.getString(c.getColumnIndex(KEY_GOOGLE_APPOINTMENTS_APP_ID));
                strReturnValue = tsNew;
            } else {
                strReturnValue = "";
            }
            c.close();

        }

        return strReturnValue == null ? "" : strReturnValue;
    }

    /**
     * sTABLE goes into the query as a table name, so it must name a table that has the
     * last_cloud_sync_date column. MAX() yields exactly one row even for an empty table, with a
     * null value. That null falls back to the same lower bound the task filters use. The ORDER BY
     * has no effect on a single aggregate row.
     */
    public String getLastCloudSyncDate(String sTABLE) {

        // Pick the latest cloud sync date
        String strReturnValue = "2010-01-01 00:00:00";
        Cursor c = database.query(sTABLE,
                new String[]{"MAX( " + KEY_CATEGORY_LAST_CLOUD_SYNC_DATE + ") as maxDate"}, null, null,
                null, null, KEY_CATEGORY_LAST_CLOUD_SYNC_DATE + " DESC");
        if (c != null) {
            int iCount = c.getCount();

            String tsNew = "2010-01-01 00:00:00";
            if (iCount > 0) {
                c.moveToFirst();
                tsNew = c.getString(c.getColumnIndex("maxDate"));
            }
            c.close();
            return tsNew == null ? "2010-01-01 00:00:00" : tsNew;
        }

        return strReturnValue;
    }

    /**
     * Only snoozes still in the future count, because startMillis must exceed the current time.
     * Returns -1 when the task has none. Rows come sorted ascending, but the loop keeps the
     * maximum whatever the order.
     */
    public long getLatestSnoozeStartMillis(long idTask) {
        long maxStartMillis = System.currentTimeMillis();
        long latestStartMillis = -1;
        String orderBy = KEY_REMINDERS_STARTMILLIS + " ASC";
        Cursor c = database.query(TABLE_REMINDERS, new String[]{KEY_REMINDERS_STARTMILLIS},
                KEY_REMINDERS_PARENT + "=? AND " + KEY_REMINDERS_TYPE + " = 'SNOOZE' AND " + KEY_REMINDERS_STARTMILLIS + " > ?",
                new String[]{Long.toString(idTask), Long.toString(maxStartMillis)}, null, null, orderBy);
        if (c != null) {
            c.moveToFirst();
            while (!c.isAfterLast()) {
                long currentMillis = c.getLong(c.getColumnIndex(KEY_REMINDERS_STARTMILLIS));
                // currentMillis has already been read, so advancing before the comparison loses
                // nothing.
                c.moveToNext();
                if (currentMillis > latestStartMillis)
                    latestStartMillis = currentMillis;
            }
            c.close();
        }
        return latestStartMillis;
    }

    /**
     * Builds the where clause of the task query for the given filter keyword.
     */
    public String buildTaskFilterWhere(String filterTitle, boolean showAssigned, int routineDay, boolean bMonSun, long assignedUserId) {

        // Returns a raw SQL fragment built by concatenation, so the date strings from
        // DateTimeUtils are inlined between quotes. filterTitle must not be null, since every
        // branch calls equals on it. An unknown keyword falls to the last else and selects only
        // rows with status newTask.
        String s = DateTimeUtils.formatCurrentDate(DB_DATE_FORMAT_FULL, false);
        String sYesterdayDate = DateTimeUtils.addDaysToDate(1, s, DB_DATE_FORMAT_FULL);
        String sTodayEnd = DateTimeUtils.getTodayEnd();
        String selection;

        if (filterTitle.equals("no") && showAssigned) {
            // date(dateGT, 'localtime') moves the stored value to local time and drops the time of
            // day. BETWEEN is inclusive at both ends, so every task whose local day falls between
            // the lower bound and the day of s matches. The routine day clause is ORed in, so
            // routine tasks match whatever their dateGT, but still only with an open status.
            selection = KEY_CATEGORY_STATUS + " !='" + DELETED + "' AND "
                    + KEY_CATEGORY_STATUS + " !='" + DELETED_FOREVER + "' AND "
                    + KEY_CATEGORY_STATUS + " !='" + COMPLETED + "' AND " + KEY_CATEGORY_STATUS + " !='" + INACTIVE + "'  "
                    + "AND ((date(" + KEY_TASK_DATEGT + ", 'localtime')  BETWEEN date('2010-01-01 00:00:00') AND date('" + s + "')) OR "
                    + getRoutineDayClause(routineDay) + ") ";
        } else if (filterTitle.equals("includeLater") && showAssigned) {
            selection = KEY_CATEGORY_STATUS + " !='" + DELETED + "' AND "
                    + KEY_CATEGORY_STATUS + " !='" + DELETED_FOREVER + "' AND "
                    + KEY_CATEGORY_STATUS + " !='" + COMPLETED + "' AND " + KEY_CATEGORY_STATUS + " !='" + INACTIVE + "'  "
                    + "AND (date(" + KEY_TASK_DATEGT + ", 'localtime')  BETWEEN date('2010-01-01 00:00:00') AND date('" + s + "')) ";
        } else if (filterTitle.equals(POSTPONED) && showAssigned) {
            // The lower bound is the day of sYesterdayDate, which is s moved by one day through
            // addDaysToDate. The upper bound is the same value as DB_POSTPONED_FUTURE_DATE,
            // written out.
            selection = KEY_CATEGORY_STATUS + " !='" + DELETED + "' AND "
                    + KEY_CATEGORY_STATUS + " !='" + DELETED_FOREVER + "' AND "
                    + KEY_CATEGORY_STATUS + " !='" + COMPLETED + "' AND "
                    + KEY_CATEGORY_STATUS + " !='" + INACTIVE + "'  "
                    + "AND ((date(" + KEY_TASK_DATEGT + ", 'localtime')  BETWEEN date('" + sYesterdayDate + "') AND date('2500-01-01 00:00:00')) OR "
                    + getRoutineDayClause(routineDay) + ") ";
        } else if (filterTitle.equals("no") && !showAssigned) {
            selection = KEY_CATEGORY_STATUS + " !='" + DELETED + "' AND "
                    + KEY_CATEGORY_STATUS + " !='" + DELETED_FOREVER + "' AND "
                    + KEY_CATEGORY_STATUS + " !='" + COMPLETED + "' AND "
                    + KEY_CATEGORY_STATUS + " !='" + INACTIVE + "'  "
                    + "AND (date(" + KEY_TASK_DATEGT + ", 'localtime')  BETWEEN date('2010-01-01 00:00:00') AND date('" + s + "'))";
        } else if (filterTitle.equals("includeLater") && !showAssigned) {
            selection = KEY_CATEGORY_STATUS + " !='" + DELETED + "' AND "
                    + KEY_CATEGORY_STATUS + " !='" + DELETED_FOREVER + "' AND "
                    + KEY_CATEGORY_STATUS + " !='" + COMPLETED + "' AND "
                    + KEY_CATEGORY_STATUS + " !='" + INACTIVE + "'  "
                    + "AND (date(" + KEY_TASK_DATEGT + ", 'localtime')  BETWEEN date('2010-01-01 00:00:00') AND date('" + s + "'))";
        } else if (filterTitle.equals(POSTPONED) && !showAssigned) {
            selection = KEY_CATEGORY_STATUS + " != '" + DELETED + "' AND "
                    + KEY_CATEGORY_STATUS + " !='" + DELETED_FOREVER + "' AND "
                    + KEY_CATEGORY_STATUS + " != '" + COMPLETED + "' AND "
                    + KEY_CATEGORY_STATUS + " != '" + INACTIVE + "'  "
                    + "AND (date(" + KEY_TASK_DATEGT + ", 'localtime') BETWEEN date('" + sYesterdayDate + "') AND date('" + DB_POSTPONED_FUTURE_DATE + "'))";
        } else if (filterTitle.equals("tasksonlyToday")) {
            selection = "(" + KEY_CATEGORY_STATUS + " !='" + DELETED + "' AND "
                    + KEY_CATEGORY_STATUS + " !='" + DELETED_FOREVER + "' AND "
                    + KEY_CATEGORY_STATUS + " !='" + COMPLETED + "' AND "
                    + KEY_CATEGORY_STATUS + " !='" + INACTIVE + "'  "
                    + "AND (date(" + KEY_TASK_DATEGT + ", 'localtime')  BETWEEN date('2010-01-01 00:00:00') AND date('" + s + "'))";
        } else if (filterTitle.equals("opentasks") || filterTitle.equals("opentasks_inclAssigned")) {
            selection = "(" + KEY_CATEGORY_STATUS + " !='" + DELETED + "' AND "
                    + KEY_CATEGORY_STATUS + " !='" + DELETED_FOREVER + "' AND "
                    + KEY_CATEGORY_STATUS + " !='" + COMPLETED + "' AND "
                    + KEY_CATEGORY_STATUS + " !='" + INACTIVE + "'" + ") ";
        } else if (filterTitle.equals("opentasks_incl_inactive")) {
            selection = "(" + KEY_CATEGORY_STATUS + " !='" + DELETED + "' AND "
                    + KEY_CATEGORY_STATUS + " !='" + DELETED_FOREVER + "' AND "
                    + KEY_CATEGORY_STATUS + " !='" + COMPLETED + "'" + ") ";
        } else if (filterTitle.equals(COMPLETED)) {
            selection = "(" + KEY_CATEGORY_STATUS + "='" + COMPLETED + "')";
        } else if (filterTitle.equals(NEW) && !showAssigned) {
            selection = "(" + KEY_CATEGORY_STATUS + "='" + NEW_TASK + "')";
        } else if (filterTitle.equals(DELETED)) {
            // A row whose status equals 'deleted' always passes the two inequality tests, so only
            // the first test selects rows.
            selection = "(" + KEY_CATEGORY_STATUS + "='" + DELETED + "' AND " + KEY_CATEGORY_STATUS + " !='" + DELETED_FOREVER + "' AND "
                    + KEY_CATEGORY_STATUS + " != '" + NEW_APPOINTMENT + "')";
        } else if (filterTitle.equals("allIncludingInactive")) {
            selection = "(" + KEY_CATEGORY_STATUS + " !='" + DELETED + "' AND "
                    + KEY_CATEGORY_STATUS + " !='" + DELETED_FOREVER + "' AND "
                    + KEY_CATEGORY_STATUS + " !='" + COMPLETED + "') ";
        } else if (filterTitle.equals("allIncludingInactiveCompleted")) {
            selection = "(" + KEY_CATEGORY_STATUS + " !='" + DELETED + "' AND " + KEY_CATEGORY_STATUS + " !='" + DELETED_FOREVER + "') ";
        } else if (filterTitle.equals(INACTIVE)) {
            selection = "(" + KEY_CATEGORY_STATUS + "='" + INACTIVE + "')";
        } else if (filterTitle.equals("Open_ThisWeek")) {
            // Unlike the branches above, the week filters use datetime(dateGT) without
            // 'localtime', so stored values are compared as written, time of day included.
            selection = KEY_CATEGORY_STATUS + " !='" + DELETED + "' AND " + KEY_CATEGORY_STATUS + " !='" + DELETED_FOREVER + "' AND "
                    + KEY_CATEGORY_STATUS + " !='" + COMPLETED + "' AND " + KEY_CATEGORY_STATUS + " !='" + INACTIVE + "'  AND "
                    + "( datetime(" + KEY_TASK_DATEGT + ") BETWEEN datetime('2010-01-01 00:00:00') AND datetime('" + DateTimeUtils.getEndOfWeekString(bMonSun) + "'))";
        } else if (filterTitle.equals("Open_NextWeek")) {
            selection = KEY_CATEGORY_STATUS + "!='" + DELETED + "' AND " + KEY_CATEGORY_STATUS + " !='" + DELETED_FOREVER + "' AND " + KEY_CATEGORY_STATUS + "!='" + COMPLETED + "' AND "
                    + KEY_CATEGORY_STATUS + "!='" + INACTIVE + "'  AND ( datetime(" + KEY_TASK_DATEGT + ") BETWEEN datetime('" + DateTimeUtils.getNextWeekStart(bMonSun) + "') AND "
                    + " datetime('" + DateTimeUtils.getNextWeekEnd(bMonSun) + "'))";
        } else if (filterTitle.equals("Deleted_ThisWeek")) {
            // The deleted and completed filters test the change date column or dateCompleted
            // instead of dateGT. Deleted_ThisWeek runs from the week start to the end of today.
            selection = KEY_CATEGORY_STATUS + "='" + DELETED + "' AND " + "( datetime(" + KEY_CATEGORY_DATE + ")"
                    + " BETWEEN datetime('" + DateTimeUtils.getWeekStartString(bMonSun) + "') AND " + " datetime('" + sTodayEnd + "'))";
        } else if (filterTitle.equals("Deleted_LastWeek")) {
            selection = KEY_CATEGORY_STATUS + "='" + DELETED + "' AND " + "( datetime(" + KEY_CATEGORY_DATE + ")"
                    + " BETWEEN datetime('" + DateTimeUtils.getPreviousWeekStart(bMonSun) + "') AND " + " datetime('"
                    + DateTimeUtils.getPreviousWeekEnd(bMonSun) + "'))";
        } else if (filterTitle.equals("Deleted_LastMonth")) {
            selection = KEY_CATEGORY_STATUS + "='" + DELETED + "' AND " + "( datetime(" + KEY_CATEGORY_DATE + ")"
                    + " BETWEEN datetime('" + DateTimeUtils.getPreviousMonthStart() + "') AND " + " datetime('"
                    + DateTimeUtils.getPreviousMonthEndString() + "'))";
        } else if (filterTitle.equals("Completed_ThisWeek")) {
            // Completed_ThisWeek ends at s, the current moment, not at the end of today.
            selection = KEY_CATEGORY_STATUS + "='" + COMPLETED + "' AND " + "( datetime(" + KEY_TASK_DATECOMPLETED + ")"
                    + " BETWEEN datetime('" + DateTimeUtils.getWeekStartString(bMonSun) + "') AND " + " datetime('"
                    + s + "'))";
        } else if (filterTitle.equals("Completed_LastWeek")) {
            selection = KEY_CATEGORY_STATUS + "='" + COMPLETED + "' AND " + "( datetime(" + KEY_TASK_DATECOMPLETED + ")"
                    + " BETWEEN datetime('" + DateTimeUtils.getPreviousWeekStart(bMonSun) + "') AND " + " datetime('"
                    + DateTimeUtils.getPreviousWeekEnd(bMonSun) + "'))";
        } else if (filterTitle.equals("Completed_LastMonth")) {
            selection = KEY_CATEGORY_STATUS + "='" + COMPLETED + "' AND " + "( datetime(" + KEY_TASK_DATECOMPLETED + ")"
                    + " BETWEEN datetime('" + DateTimeUtils.getPreviousMonthStart() + "') AND " + " datetime('"
                    + DateTimeUtils.getPreviousMonthEndString() + "'))";
        } else {
            selection = "(" + KEY_CATEGORY_STATUS + "='" + NEW_TASK + "') ";
        }

        // All other filters are combined with the assigned user clause
        if (filterTitle.equals(COMPLETED) || filterTitle.equals("assigned")
                || filterTitle.equals(INACTIVE) || filterTitle.equals(DELETED)
                || filterTitle.equals("opentasks_inclAssigned")
                || filterTitle.equals("Deleted_ThisWeek") || filterTitle.equals("Deleted_LastMonth")
                || filterTitle.equals("Deleted_LastMonth")
                || filterTitle.equals("Completed_ThisWeek") || filterTitle.equals("Completed_LastWeek")
                || filterTitle.equals("Completed_LastMonth") || filterTitle.equals("opentasks_incl_inactive")) {
            // these filters get no additional clause
        } else {
            selection = " ( " + selection + ") " + getAssignedUserClause(assignedUserId);
        }

        return selection;
    }

    // -------------------- Categories Table ---------------------------


    public boolean upsertCategory(String cloudID, String title, String status, String type,
                                  int reserved, int sortingString, String date, int isShared) {

        // An empty title writes nothing and still reports success. Matching runs in order: first
        // by cloudID, which updates every column. Then by title, type and status, where only the
        // cloudID is attached to the local row and the other values are not written. Only when
        // neither matches is a row inserted. Returns false when the update or insert affected no
        // row.
        if (!DateTimeUtils.isNotEmpty(title)) {
            return true;
        }

        boolean bReturn1 = true;

        String dateChanged = DateTimeUtils.formatCurrentDate(DB_DATE_FORMAT_FULL, true);

        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_CLOUDID, cloudID);
        initialValues.put(KEY_CATEGORY_TITLE, title);
        initialValues.put(KEY_CATEGORY_STATUS, status);
        initialValues.put(KEY_CATEGORY_HAS_FOCUS, status);
        initialValues.put(KEY_CATEGORY_SORTINGSTRING, sortingString);
        initialValues.put(KEY_CATEGORY_TYPE, type);
        // Passing -2 leaves the column out, so an update keeps the stored value and an insert gets
        // the column default.
        if (isShared != -2)
            initialValues.put(KEY_CATEGORY_ISSHARED, isShared);
        initialValues.put(KEY_CATEGORY_DATE, date);
        // Stamps the current time so that getLastCloudSyncDate on this table reflects this write.
        initialValues.put(KEY_CATEGORY_LAST_CLOUD_SYNC_DATE, dateChanged);

        if (existsByCloudId(DATABASE_TABLE_CATEGORIES, cloudID)) {
            long imod1 = database.update(DATABASE_TABLE_CATEGORIES, initialValues,
                    KEY_CLOUDID + "=?", new String[]{cloudID});
            if (imod1 <= 0)
                bReturn1 = false;
        } else {
            if (existsCategory(title, type, status)) {
                bReturn1 = setCloudId(DATABASE_TABLE_CATEGORIES, findCategoryId(title, type, status), cloudID);
            } else {

                long iInsert = database.insert(DATABASE_TABLE_CATEGORIES, null, initialValues);
                if (iInsert <= 0)
                    bReturn1 = false;
            }

        }

        return bReturn1;
    }


    /**
     * sColumnName is used as a column name exactly as given and must exist in config. Only the row
     * with user_id 1 is updated. When that row is missing, nothing is inserted and false is
     * returned.
     */
    public boolean updateConfigValue(String sColumnName, String sValue) {

        String createdAt = DateTimeUtils.formatCurrentDate(DB_DATE_FORMAT_FULL, true);
        ContentValues initialValues = new ContentValues();

        initialValues.put(sColumnName, sValue);
        initialValues.put(KEY_CONFIG_DATE, createdAt);

        int iMod = database.update(DATABASE_TABLE_CONFIG, initialValues, "user_id = ?", new String[]{"1"});

        boolean bReturnValue = iMod > 0;

        return bReturnValue;
    }


    /**
     * Every reassignment resets the status to newTaskEvent and stamps the date.
     */
    public boolean updateTaskEventAssignment(String sID, String sASS_ROWID, String sAccountToInsertEventTo) {
        String currentDate = DateTimeUtils.formatCurrentDate(DB_DATE_FORMAT_FULL, true);
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_TASKEVENT_ASS_ROWID, sASS_ROWID);
        initialValues.put(KEY_TASKEVENT_ACCOUNT_NAME_FOR_CALENDAR_PROVIDER, sAccountToInsertEventTo);
        initialValues.put(KEY_TASKEVENT_STATUS, NEW_TASKEVENT);
        initialValues.put(KEY_TASKEVENT_DATE, currentDate);

        return database.update(TABLE_TASKEVENTS, initialValues, TABLE_ID + "=?", new String[]{sID}) > 0;

    }

    /**
     * ALTER TABLE throws SQLException on failure, for example when the column already exists. A
     * repeated call therefore returns false and leaves the schema unchanged.
     */
    public boolean addHasFocusColumn() {

        try {

            String sql = "ALTER TABLE " + DATABASE_TABLE_CATEGORIES + " ADD COLUMN " + KEY_CATEGORY_HAS_FOCUS
                    + " integer";

            database.execSQL(sql);

            return true;

        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * A null parent or type returns "" and writes nothing. The first sticker with the same parent
     * and type is overwritten, so this method creates at most one sticker per pair. The result is
     * the row id as a string, and a failed insert gives "-1".
     */
    public String saveSticker(int id, String parent, String type) {
        if (parent == null)
            return "";
        if (type == null)
            return "";

        String stickerID = "";
        String dateChanged = DateTimeUtils.formatCurrentDate(DB_DATE_FORMAT_FULL, true);

        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_STICKERS_ID, id);
        initialValues.put(KEY_STICKERS_TYPE, type);
        initialValues.put(KEY_STICKERS_PARENT, parent);
        initialValues.put(KEY_STICKERS_STATUS, "new");
        initialValues.put(KEY_STICKERS_DATE, dateChanged);

        Cursor c2 = getStickers(parent, type);
        if (c2 != null) {
            int iCount = c2.getCount();

            if (iCount > 0) {
                c2.moveToFirst();
                stickerID = c2.getString(c2.getColumnIndex(TABLE_ID));
            }

            c2.close();
        }

        if (DateTimeUtils.isNotEmpty(stickerID)) {
            // Sticker already exists for this parent and type
            database.update(TABLE_STICKERS, initialValues, TABLE_ID + "=?", new String[]{stickerID});

        } else {

            long iInsert = database.insert(TABLE_STICKERS, null, initialValues);

            stickerID = Long.toString(iInsert);

        }

        return stickerID;
    }

    /**
     * Marks every sticker of that parent and type deleted; the type is written back unchanged.
     * Null arguments write nothing.
     */
    public void markStickersDeleted(String idStickeritem, String type) {

        if (idStickeritem == null)
            return;
        if (type == null)
            return;

        String dateChanged = DateTimeUtils.formatCurrentDate(DB_DATE_FORMAT_FULL, true);

        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_STICKERS_TYPE, type);
        initialValues.put(KEY_STICKERS_STATUS, DELETED);
        initialValues.put(KEY_STICKERS_DATE, dateChanged);

        database.update(TABLE_STICKERS, initialValues, KEY_STICKERS_TYPE
                + "=? AND  " + KEY_STICKERS_PARENT + " =?", new String[]{type, idStickeritem});
    }


    /**
     * Selects only open tasks of the goal whose local dateGT day lies between the lower bound and
     * today. The distinct cursor is returned on its first row, and the caller must close it.
     */
    public Cursor queryTasksByAssignedGoal(String sGoalID, String sortBy, long idUser) {

        String sNowEnd = DateTimeUtils.formatCurrentDate(DB_DATE_FORMAT_FULL, false);

        String sStatus = KEY_TASK_ASSGOAL + "=? AND " +

                KEY_TASK_STATUS + " != '" + DELETED + "' AND " + KEY_TASK_STATUS + " !='" + DELETED_FOREVER + "' AND "
                + KEY_TASK_STATUS + "!='" + COMPLETED + "' AND " + KEY_TASK_STATUS + "!='" + INACTIVE + "' AND "
                + " (date(" + KEY_TASK_DATEGT + ", 'localtime')  BETWEEN date('2010-01-01 00:00:00') AND date('"
                + sNowEnd + "'))";

        sStatus = " ( " + sStatus + ") " + getAssignedUserClause(idUser);

        Cursor cur = database.query(true, DATABASE_TABLE_TASKS,
                new String[]{KEY_TASK_ROWID, KEY_TASK_TITLE, KEY_TASK_STATUS, KEY_TASK_PRIORITY,
                        KEY_TASK_CATEGORY, KEY_TASK_TASKTYPE, KEY_TASK_STARTTIME, KEY_TASK_DATEGT, KEY_TASK_ASSIGNEDUSERID, KEY_TASK_ASSIGNEDUSERNAME},
                sStatus, new String[]{sGoalID}, null, null, sortBy, null);

        if (cur != null) {
            cur.moveToFirst();
        }

        return cur;
    }

    /**
     * Queries Category from DB with Category ID
     *
     * @return cursor with category
     */
    public Cursor queryCategoryById(String iCategoryID) {
        // Deleted rows are excluded, so the id of a deleted category yields an empty cursor. The
        // cursor is returned on its first row, and the caller closes it.
        String status = KEY_ROWID + "=? AND " + KEY_CATEGORY_STATUS + "!=?" + " AND " + KEY_CATEGORY_STATUS + "!=?";

        Cursor cur = database.query(DATABASE_TABLE_CATEGORIES, new String[]{KEY_ROWID,
                        KEY_CATEGORY_TITLE, KEY_CATEGORY_TYPE, KEY_CATEGORY_STATUS, KEY_CATEGORY_DATE,
                        KEY_CATEGORY_ISSHARED}, status, new String[]{iCategoryID, DELETED, DELETED_FOREVER}, null, null,
                KEY_ROWID + " DESC");

        if (cur != null) {
            cur.moveToFirst();
        }

        return cur;
    }

    /**
     * Orders by the numeric value of reminderID, so "10" ranks above "9", and keeps one row. The
     * highest existing id is returned as is, not incremented. When the table is empty, the value
     * is null or the highest is "1", the result of DateTimeUtils.randomInt(10000) is returned
     * instead.
     */
    public String getMaxReminderId(String sTABLE_) {

        // Pick highest reminder id
        Cursor c = database.query(sTABLE_, new String[]{KEY_REMINDERS_REMINDERID}, null,
                null, null, null, "CAST(reminderID AS INTEGER) DESC",
                "1");
        String strReturnValue = "1";
        String strMaxRem = "1";
        if (c != null) {
            c.moveToFirst();
            int iCount = c.getCount();
            if (iCount > 0) {
                // KEY_APPOINTMENTS_REMINDERID holds the same column name as the projected
                // KEY_REMINDERS_REMINDERID, so the index lookup finds it whatever table sTABLE_
                // names.
                String tsNew = c.getString(c.getColumnIndex(KEY_APPOINTMENTS_REMINDERID));
                strMaxRem = tsNew;
            }
            c.close();
            strReturnValue = strMaxRem;
        }

        if (strReturnValue == null || strReturnValue.equals("1"))
            strReturnValue = Integer.toString(DateTimeUtils.randomInt(10000));

        return strReturnValue;
    }

    /**
     * When several snoozes share parent and startMillis, the most recently inserted row by _id
     * wins. Returns -1 when none exists.
     */
    public int getReminderIdByStartMillis(long parent, long startMillis) {

        int iReturn = -1;

        Cursor c = database.query(TABLE_REMINDERS, new String[]{KEY_REMINDERS_REMINDERID},
                KEY_REMINDERS_PARENT + "=? AND " + KEY_REMINDERS_TYPE + " = 'SNOOZE' AND " + KEY_REMINDERS_STARTMILLIS + "=?",
                new String[]{Long.toString(parent), Long.toString(startMillis)}, null, null, TABLE_ID + " DESC");

        if (c != null) {
            int iCount = c.getCount();
            if (iCount > 0) {
                c.moveToFirst();
                iReturn = c.getInt(c.getColumnIndex(KEY_REMINDERS_REMINDERID));
            }
            c.close();
        }

        return iReturn;
    }

    /**
     * Breadth-first walk over goals by parent id. The result holds every descendant, level by
     * level, but not rowId itself, and a goal with no children yields an empty list. Example: A
     * has children B and C, and B has child D, so collectDescendantIds(A) returns [B, C, D].
     */
    public List<String> collectDescendantIds(String rowId) {
        List<String> currentRowIds = new ArrayList<>();
        Cursor c2 = getGoalsByParent(rowId);
        // The cursor from getGoalsByParent is used without a null check, here and in
        // getChildIdsOneLevel.
        int idColIndex = c2.getColumnIndex(TABLE_ID);
        int totalRows2 = 0;

        if (c2.getCount() > 0) {
            c2.moveToFirst();
            while (!c2.isAfterLast()) {
                currentRowIds.add(c2.getString(idColIndex));
                c2.moveToNext();
            }
        }
        c2.close();

        // Fetch the child ids level by level, at most 100 further levels
        List<String> nextLevelIds = getChildIdsOneLevel(currentRowIds);
        currentRowIds.addAll(nextLevelIds);

        // The first level comes from getGoalsByParent and the second from the call above, so this
        // loop allows at most 100 more, 102 levels in all. The cap also ends the walk if parent
        // links form a cycle. Nothing removes duplicates, so an id reached twice appears twice.
        while (nextLevelIds.size() > 0 && totalRows2 < 100) {
            nextLevelIds = getChildIdsOneLevel(nextLevelIds);
            currentRowIds.addAll(nextLevelIds);
            totalRows2++;
        }

        return currentRowIds;
    }

    /**
     * A concept is keyed by entryID, languageID and parentID together. The same entry in another
     * language or under another parent is a separate row.
     */
    public boolean saveConcept(String sTitle, String iEntryID, String iLanguageID, String tBody,
                               String iParentID, String iStyGT, String iStyStyle) {
        boolean bReturn2 = true;
        String dateChanged = DateTimeUtils.formatCurrentDate(DB_DATE_FORMAT_FULL, true);

        ContentValues initialValues = new ContentValues();

        initialValues.put(KEY_CONCEPTS_TITLE, sTitle);
        initialValues.put(KEY_CONCEPTS_ENTRYID, iEntryID);
        initialValues.put(KEY_CONCEPTS_LANGUAGEID, iLanguageID);
        initialValues.put(KEY_CONCEPTS_BODY, tBody);
        initialValues.put(KEY_CONCEPTS_PARENTID, iParentID);
        initialValues.put(KEY_CONCEPTS_STYLE, iStyStyle);
        initialValues.put(KEY_CONCEPTS_DATEGT, iStyGT);
        initialValues.put(KEY_CONCEPTS_DATE, dateChanged);

        if (existsConcept(iEntryID, iLanguageID, iParentID)) {
            long imod1 = database.update(TABLE_CONCEPTS, initialValues, KEY_CONCEPTS_ENTRYID + "=? AND "
                    + KEY_CONCEPTS_LANGUAGEID + " =? AND " + KEY_CONCEPTS_PARENTID + "=?", new String[]{iEntryID,
                    iLanguageID, iParentID});
            if (imod1 <= 0)
                bReturn2 = false;
        } else {

            if (database.insert(TABLE_CONCEPTS, null, initialValues) <= 0)
                bReturn2 = false;
        }
        return bReturn2;
    }


    /**
     * Changes progObj.id in place. When an id is set, that row is updated. Otherwise the id is
     * looked up by externalId, and the lookup result is stored in progObj.id even when empty. If
     * no update succeeded, including a failed update on a known id, a new row is inserted and its
     * id replaces progObj.id. A failed insert yields "-1".
     */
    public String resolveIdValue(ProgressItem progObj) {

        String strReturnValue = "";
        boolean bOk1 = false;

        if (DateTimeUtils.isNotEmpty(progObj.id)) {
            bOk1 = updateProgressItem(progObj);
        } else if (DateTimeUtils.isNotEmpty(progObj.externalId)) {

            if (DateTimeUtils
                    .isNotEmpty(progObj.id = ProgressItem.findIdByExternalId(this, progObj.lookupType, progObj.externalId)))
                bOk1 = updateProgressItem(progObj);

        }

        // Insert a new row when nothing was found to update or the update failed
        if (!bOk1)
            progObj.id = Long.toString(insertProgressItem(progObj));

        strReturnValue = progObj.id;

        return strReturnValue;
    }


    /**
     * Also refreshes the date column of the task.
     */
    public boolean updateTaskPriority(String sID, int iPriority) {

        String today = DateTimeUtils.formatCurrentDate(DB_DATE_FORMAT_FULL, true);
        ContentValues args = new ContentValues();
        args.put(KEY_TASK_PRIORITY, iPriority);
        args.put(KEY_TASK_DATE, today);

        return database.update(DATABASE_TABLE_TASKS, args, TABLE_ID + "=?", new String[]{sID}) > 0;
    }


    /**
     * Same pattern as addHasFocusColumn, but the column is added without a declared type, so
     * SQLite gives it no type affinity.
     */
    public boolean addLastCloudSyncColumn(String sTABLE) {
        try {
            String sql = "ALTER TABLE " + sTABLE + " ADD COLUMN " + KEY_CATEGORY_LAST_CLOUD_SYNC_DATE;

            database.execSQL(sql);

            return true;

        } catch (SQLException e) {

            return false;

        }
    }

    /**
     * The insert is skipped when a subtask with the same title and parent still has status
     * newTask. In that case -1 is returned, the same value as a failed insert. dateGT starts at
     * DB_DEFAULT_GT_DATE.
     */
    public long insertSubtask(String sTitle_to_add, String iPriority, String iParent, String sGoogleTaskID,
                              String iGoogle_task_list_ID, String iGoogleAccount) {
        long returnvalue = -1;
        String dateChanged = DateTimeUtils.formatCurrentDate(DB_DATE_FORMAT_FULL, true);
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_SUBTASK_TITLE, sTitle_to_add);
        initialValues.put(KEY_SUBTASK_PRIORITY, iPriority);
        initialValues.put(KEY_SUBTASK_PARENT, iParent);
        initialValues.put(KEY_SUBTASK_STATUS, NEW_TASK);
        initialValues.put(KEY_SUBTASK_DATEGT, DB_DEFAULT_GT_DATE);
        initialValues.put(KEY_SUBTASK_GOOGLEID, sGoogleTaskID);
        initialValues.put(KEY_SUBTASK_GOOGLETASKLISTID, iGoogle_task_list_ID);
        initialValues.put(KEY_SUBTASK_DATE, dateChanged);
        initialValues.put(KEY_SUBTASK_GOOGLE_ACCOUNT, iGoogleAccount);
        if (!hasSubtask(sTitle_to_add, iParent, NEW_TASK)) {

            returnvalue = database.insert(DATABASE_TABLE_SUBTASKS, null, initialValues);
        }

        return returnvalue;
    }

    /**
     * Marks every subtask of the task. Returns false when the task has none.
     */
    public boolean markSubtasksDeletedForever(String sTaskID) {
        String currentDate = DateTimeUtils.formatCurrentDate(DB_DATE_FORMAT_FULL, true);
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_SUBTASK_STATUS, DELETED_FOREVER);
        initialValues.put(KEY_SUBTASK_DATE, currentDate);

        return database.update(DATABASE_TABLE_SUBTASKS, initialValues, KEY_SUBTASK_PARENT + "= ?",
                new String[]{sTaskID}) > 0;
    }


    /**
     * sSortBy must not be null, and "DateGT" is mapped to "Priority" before getTaskOrderBy. sDate
     * is inlined into the SQL and must be a value date() accepts. Rows match either on that local
     * day or through the routine day clause.
     */
    public Cursor queryTasksForDay(String sDate, String sSortBy, int routineDay, long assignedUserId) {

        String sortBy = "";

        if (sSortBy.equals("DateGT")) {
            sortBy = "Priority";
        } else {
            sortBy = sSortBy;
        }

        sortBy = getTaskOrderBy(sortBy, "");

        String sStatus = KEY_TASK_STATUS + " != '" +
                DELETED + "' AND " + KEY_TASK_STATUS + " !='" + DELETED_FOREVER + "' AND " + KEY_TASK_STATUS + "!='"
                + COMPLETED + "' AND " + KEY_TASK_STATUS + "!='" + INACTIVE + "' AND "
                + "( date(dateGT, 'localtime')  = date('" + sDate + "') OR " + getRoutineDayClause(routineDay) + ")";

        sStatus = " ( " + sStatus + ") " + getAssignedUserClause(assignedUserId);

        String[] columns = new String[]{KEY_TASK_ROWID, KEY_TASK_TITLE, KEY_TASK_STATUS, KEY_TASK_PRIORITY,
                KEY_TASK_CATEGORY, KEY_TASK_TASKTYPE, KEY_TASK_STARTTIME};

        Cursor cur = database.query(true, DATABASE_TABLE_TASKS, columns, sStatus, null, null,
                null, sortBy, null);

        if (cur != null) {
            cur.moveToFirst();
        }

        return cur;
    }


    /**
     * The title must match exactly. The newest row by _id comes first, and the caller closes the
     * cursor.
     */
    public Cursor queryCategoryByTitle(String sCategoryTitle) {
        // Status != deleted
        String status = KEY_CATEGORY_TITLE + "=?" + " AND " + KEY_CATEGORY_STATUS + " !=?" + " AND "
                + KEY_CATEGORY_STATUS + " !=?";

        Cursor cur = database.query(DATABASE_TABLE_CATEGORIES, new String[]{KEY_ROWID,
                        KEY_CATEGORY_TITLE, KEY_CATEGORY_TYPE, KEY_CATEGORY_STATUS, KEY_CATEGORY_DATE,
                        KEY_CATEGORY_ISSHARED}, status, new String[]{
                        (sCategoryTitle), DELETED, DELETED_FOREVER}, null,
                null, KEY_ROWID + " DESC");

        if (cur != null) {
            cur.moveToFirst();
        }

        return cur;

    }


    /**
     * MAX() yields one row holding null when the parent has no goals. A null or empty result falls
     * back to "10000". The maximum itself is returned, not a following value.
     */
    public String getMaxGoalSortingString(String sParentGoal) {

        String strReturnValue = "";

        // Pick highest sorting string
        Cursor c = database.query(TABLE_GOALS,
                new String[]{"MAX( " + KEY_GOAL_SORTINGSTRING + ") as maxSortingString"},
                KEY_GOAL_PARENT + " =?", new String[]{sParentGoal}, null, null, null, null);
        if (c != null) {
            int iCount = c.getCount();

            String tsNew = "10000";
            if (iCount > 0) {
                c.moveToFirst();
                tsNew = c.getString(c.getColumnIndex("maxSortingString"));

            }
            strReturnValue = tsNew;
            c.close();
        }

        if (strReturnValue == null || strReturnValue.length() == 0)
            strReturnValue = "10000";
        return strReturnValue;
    }


    /**
     * Returns the first matching _id, or "" when no title matches. "0" is returned only when the
     * stored value is null.
     */
    public String getSparetimeIdByTitle(String sSparetimeIdTitle) {
        String strReturnValue = "";

        Cursor c2 = database.query(TABLE_SPARETIME, new String[]{KEY_ROWID, KEY_SPARETIME_TITLE},
                KEY_SPARETIME_TITLE + "=?", new String[]{(sSparetimeIdTitle)}, null, null, null);

        String iEntryID = "";
        if (c2 != null) {
            c2.moveToFirst();
            int iCount2 = c2.getCount();

            if (iCount2 > 0) {

                iEntryID = c2.getString(c2.getColumnIndex(KEY_ROWID));
            }
            c2.close();
            strReturnValue = iEntryID;
        }
        if (strReturnValue == null)
            strReturnValue = "0";
        return strReturnValue;
    }

    /**
     * Runs one query per parent id and keeps the parents' order in the result. An empty input list
     * returns an empty list without touching the database.
     */
    public List<String> getChildIdsOneLevel(List<String> parentIds) {
        List<String> childIds = new ArrayList<String>();

        for (String parentId : parentIds) {
            Cursor levelCursor = getGoalsByParent(parentId);
            int columnIndex = levelCursor.getColumnIndex(TABLE_ID);

            if (levelCursor.getCount() > 0) {
                levelCursor.moveToFirst();

                while (!levelCursor.isAfterLast()) {
                    childIds.add(levelCursor.getString(columnIndex));
                    levelCursor.moveToNext();
                }

            }
            levelCursor.close();
        }

        return childIds;
    }

}
