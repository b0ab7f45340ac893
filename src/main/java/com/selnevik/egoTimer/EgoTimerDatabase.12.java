package com.selnevik.egoTimer;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import calendar.CalendarStore;
import app.util.DateTimeUtils;

public class EgoTimerDatabase {

    /**
     * Static, so every instance of this class shares one helper.
     */
    private static DatabaseHelper databaseHelper;
    private SQLiteDatabase database;
    private Context context;

    /**
     * Public and non-final, so any code can reassign this shared ordering.
     */
    public static String defaultOrder = "priority DESC";

    /**
     * Selects color and color_fg, which getAppointmentDetails does not. getColumnIndex returns -1
     * for a column missing from the projection.
     */
    public Cursor getAppointmentRow(String appID) {
        Cursor mCursor = database.query(true, "appointments", new String[]{"_id", "status", "enddate", "dateGT", "repeatXdays", "isRoutineMo", "isRoutineTu", "isRoutineWe", "isRoutineTh", "isRoutineFr", "isRoutineSa", "isRoutineSu", "color", "color_fg", "repeats_enddate", "repeats_count", "interval"},
                "_id" + "=?"
                , new String[]{appID}, null, null, null, null);

        // Cursor-returning methods leave the cursor on its first row, and the caller must close
        // it. On an empty result moveToFirst returns false and there is no row to read.
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }

    /**
     * A missing goal or a NULL parent both yield "".
     */
    public String getGoalParent(String goalID) {

        Cursor cu = database.query(true, "goals", new String[]{"parent"}, "_id" + " =?"
                , new String[]{goalID}, null, null, null, null);
        String parent = "";
        if (cu != null) {
            cu.moveToFirst();
            if (cu.getCount() > 0) {
                parent = cu.getString(cu.getColumnIndex("parent"));
            }
            cu.close();
        }
        return (parent != null) ? parent : "";
    }

    public String getItemTitle(String assCalendarId, String table_id, String table_type, String calendarTitle) {
        String title = "";

        // An empty table_type returns "" without touching any store. Any exception below is
        // printed and also yields "".
        if (!DateTimeUtils.isNotEmpty(table_type)) return title;

        try {
            // For "calendars" only assCalendarId is used, and the title comes from the calendar's
            // "name" column.
            if (table_type.equals("calendars")) {
                if (DateTimeUtils.isNotEmpty(assCalendarId)) {
                    Cursor cu = new CalendarStore(context).getCalendar(assCalendarId);
                    if (cu != null) {
                        title = DateTimeUtils.nullToEmpty(cu.getString(cu.getColumnIndex("name")));
                    }
                }
            } else if (table_type.equals("isotimer_events")) {
                if (DateTimeUtils.isNotEmpty(calendarTitle)) {
                    Cursor cu = new CalendarStore(context).getEvent(assCalendarId, calendarTitle);
                    if (cu != null) {
                        title = DateTimeUtils.nullToEmpty(cu.getString(cu.getColumnIndex("title")));
                    }
                }
            } else {
                // Any other table_type is used directly as the table name, with table_id matched
                // against _id.
                if (DateTimeUtils.isNotEmpty(table_id)) {
                    String sql = "SELECT title FROM " + table_type + " WHERE _id = ?";
                    Cursor cu = database.rawQuery(sql, new String[]{table_id});
                    title = getFirstValidString(cu, "title");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return title;
    }

    public String getTitleById(String tableName, String taskID) {
        String task = "";
        try {
            // Exceptions are caught, so an unknown tableName yields "" instead of throwing.
            // getTitleFromTable has no such catch.
            Cursor cu = database.query(true, tableName, new String[]{"title"}, "_id" + "=?"
                    , new String[]{taskID}, null, null, null, null);
            if (cu != null) {
                cu.moveToFirst();
                if (cu.getCount() > 0) {
                    task = cu.getString(cu.getColumnIndex("title"));
                }
                cu.close();
            }
            task = DateTimeUtils.nullToEmpty(task);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return task;
    }

    /**
     * The note is reset to "newNote" and its date is set to now.
     */
    public boolean markNoteAsNew(String noteId) {
        String currentTime = DateTimeUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss", true);
        ContentValues updateValues = new ContentValues();
        updateValues.put("status", "newNote");
        updateValues.put("date", currentTime);
        return database.update("notes", updateValues, "_id" + "=?", new String[]{noteId}) > 0;
    }

    /**
     * Changing either date also refreshes the row's date column to now. The update methods below
     * follow the same pattern.
     */
    public boolean updateAppointmentDates(String appID, String dateGT, String enddate) {

        String currentTime = DateTimeUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss", true);

        ContentValues updateValues = new ContentValues();
        updateValues.put("dateGT", dateGT);
        updateValues.put("enddate", enddate);
        updateValues.put("date", currentTime);

        return database.update("appointments", updateValues, "_id" + "=?", new String[]{appID}) > 0;
    }

    /**
     * Insert-or-update keyed on goalID, so each goal keeps at most one row written here. An update
     * also overwrites dateGT with the current time.
     */
    public long savePurchase(String goalID, String purchaseStatus) {

        String currentTime = DateTimeUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss", true);
        ContentValues initialValues = new ContentValues();
        initialValues.put("goalID", goalID);
        initialValues.put("purchase_status", purchaseStatus);
        initialValues.put("dateGT", currentTime);

        if (!hasPurchase(goalID))
            database.insert("purchases", null, initialValues);
        else
            database.update("purchases", initialValues, "goalID=?", new String[]{goalID});

        // Returns 1 on both paths, whatever insert or update reported.
        return 1;

    }

    public boolean hasSticker(String parent, String type) {
        // Rows with status 'deleted' or 'deleted_forever' do not count as existing stickers.
        Cursor cu = database.query(true, "stickers",
                new String[]{"_id"}, "parent=? AND type=? AND status!= 'deleted' AND status!='deleted_forever'", new String[]{
                        parent, type}, null, null, null, null);
        if (cu != null) {

            if (cu.getCount() > 0) {
                if (cu != null) {
                    cu.close();
                }
                return true;
            } else {
                if (cu != null) {
                    cu.close();
                }
                return false;
            }
        } else {
            if (cu != null) {
                cu.close();
            }
            return false;
        }
    }

    /**
     * New attachments start with status "new" and an empty account_name_for_calendar_provider.
     * Returns the row id, or -1 on failure.
     */
    public long insertAttachment(String title, String body, String path, String parent, String type, String attType) {

        String currentTime = DateTimeUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss", true);
        ContentValues initialValues = new ContentValues();
        initialValues.put("title", title);
        initialValues.put("body", body);
        initialValues.put("path", path);
        initialValues.put("type", type);
        initialValues.put("parent", parent);
        initialValues.put("status", "new");
        initialValues.put("attachment_type", attType);
        initialValues.put("account_name_for_calendar_provider", "");
        initialValues.put("date", currentTime);

        return database.insert("ass_attachments", null, initialValues);
    }

    public boolean deleteBackup(String rowID) {

        return database.delete("backups", "_id" + "=?", new String[]{rowID}) > 0;
    }

    public Cursor getGoalSpansInRange(String startCal, String endCal, String parentID) {

        // A span matches when it starts inside [startCal, endCal], or when it starts on or before
        // startCal and ends on or after startCal, so spans already running at the start of the
        // range are included. Example: a span from day 3 to day 10 against a range of day 5 to day
        // 7 fails the first test (3 < 5) and passes the second (3 <= 5 and 10 >= 5). Both bounds
        // are inclusive.
        String extra = "(status IS NULL OR (status!= 'deleted' AND status!= 'deleted_forever')) AND parent = ? AND (" +
                " (date(dateGT, 'localtime') >= date(?) AND " +
                " date(dateGT, 'localtime') <= date(?)) OR " +
                " (date(dateGT, 'localtime') <= date(?) AND " +
                " date(enddate, 'localtime') >= date(?)))";


        // The argument order must follow the placeholders: parentID, startCal, endCal, startCal,
        // startCal. The 'localtime' modifier makes SQLite read dateGT and enddate as UTC and shift
        // them to device time before taking the date, while startCal and endCal are compared
        // unshifted. Rows with NULL status are kept here, unlike most queries in this class.
        Cursor cursor = database.query(true, "goal_spans", new String[]{"_id", "parent", "dateGT", "enddate"}, extra, new String[]{parentID, startCal, endCal, startCal, startCal},
                null, null, "dateGT ASC, _id DESC", null);
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    public String getAppointmentTitle(String appointmentId) {
        Cursor cu = database.query(true, "appointments", new String[]{"title"}, "_id= ?"
                , new String[]{appointmentId}, null, null, null, null);
        String appointmentTitle = "";

        if (cu != null) {
            cu.moveToFirst();
            if (cu.getCount() > 0) {
                appointmentTitle = cu.getString(cu.getColumnIndex("title"));

            }
            cu.close();
        }

        // There is no null-to-empty step here, so a NULL title comes back as null.
        return appointmentTitle;
    }

    public Cursor getGoalParentsForAppointment(String app) {

        // Only 'deleted_forever' is excluded, so rows marked 'deleted' are still returned, newest
        // date first. getGoalParentsByGoal excludes both and keeps NULL status.
        Cursor mCursor = database.query(true, "goal_parents_app_cp" // table
                , new String[]{"assGoalId", "status"}, "appointment_id" + "=? AND status != 'deleted_forever'", new String[]{app}, null,
                null, "date DESC", null);

        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }

    public Cursor getProgressItemsInRange2(String pReport, String startCal, String endCal) {

        // In SQL, a NULL status makes "status != ..." unknown, so rows with NULL status are
        // dropped, unlike getGoalSpansInRange. Both datetime bounds are inclusive. Grouping by
        // dateGT returns one row per distinct dateGT value.
        Cursor mCursor = database.query(true, "progress_items" // table
                , new String[]{"_id", "title", "status", "percent", "action_number", "parent", "dateGT", "type", "success",}, "parent" + " =?" + " AND " + "status" + " != 'deleted' AND " + "status" + " !='deleted_forever' AND (datetime(" + "dateGT" + ") >=  datetime(?) AND datetime(" + "dateGT" + ") <=  datetime(?)" + ")", new String[]{pReport, startCal, endCal}, "dateGT",
                null, null, null);

        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }

    public String getTitleFromTable(String taskID, String table) {
        Cursor cu = database.query(true, table, new String[]{"title"}, "_id" + "=?"
                , new String[]{taskID}, null, null, null, null);
        String task = "";
        if (cu != null) {
            cu.moveToFirst();
            if (cu.getCount() > 0) {
                task = cu.getString(cu.getColumnIndex("title"));
            }
            cu.close();
        }
        task = (task != null) ? task : "";
        return task;
    }

    public Cursor searchAppointments(String searchFor, SearchableActivity.FilterType filterTypes, String filterDate, boolean previous) {
        String appFilterDateClause = buildDateFilterClause(filterTypes, filterDate, previous);
        // The term is wrapped in % on both sides. Any % or _ inside searchFor also acts as a
        // wildcard, and SQLite's LIKE ignores ASCII case by default.
        String upperSearchFor = "%" + searchFor + "%";
        // The date filter text is appended right after the LIKE condition. Rows with NULL status
        // fail the != tests and are dropped. At most 500 rows are returned.
        Cursor mCursor = database.query("appointments", new String[]{"_id", "title", "body", "priority", "status", "date", "category", "tasktype"},
                "status!= 'deleted_forever' AND status!= 'deleted' AND title LIKE ? " + appFilterDateClause, new String[]{upperSearchFor}, null, null,
                getStatusOrderClause(), "500");
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }

    public boolean updateAppointmentTaskType(String appointmentId, String type) {

        String currentTime = DateTimeUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss", true);

        ContentValues updateValues = new ContentValues();
        updateValues.put("tasktype", type);
        updateValues.put("date", currentTime);

        return database.update("appointments", updateValues, "_id" + "=?", new String[]{appointmentId}) > 0;
    }

    public boolean updateBulletSubmission(String bulletId, String subm) {

        String currentTime = DateTimeUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss", true);

        ContentValues updateValues = new ContentValues();
        updateValues.put("sbsubmission", subm);
        updateValues.put("date", currentTime);

        return database.update("bulletentries", updateValues, "_id" + " = ?", new String[]{bulletId}) > 0;
    }

    public boolean hasSubtask(String subTaskName, String taskID, String openTask) {

        // Status must equal openTask exactly. Compare hasActiveSubtask, which counts every status
        // except 'deleted_forever'.
        Cursor cursor = database.query(true, "subtasks", new String[]{"_id"}, "title" + "=? AND " + "parent" + "=? AND " + "status" + "=? "
                , new String[]{subTaskName, taskID, openTask}, null, null, null, null);

        if (cursor != null) {

            if (cursor.getCount() > 0) {
                if (cursor != null) {
                    cursor.close();
                }
                return true;
            } else {
                if (cursor != null) {
                    cursor.close();
                }
                return false;
            }

        } else {
            if (cursor != null) {
                cursor.close();
            }
            return false;
        }

    }

    public long insertContact(String title, String contact_id, Long contact_cp_id, String email_address, String phone_number, String parent, String type, String account_name_for_calendar_provider)
    {

        String currentTime = DateTimeUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss", true);
        ContentValues initialValues = new ContentValues();
        // cleanString is applied only to title and email_address. The other fields are stored as
        // given.
        initialValues.put("title", cleanString(title));
        initialValues.put("contact_id", contact_id);
        initialValues.put("contact_cp_id", contact_cp_id);

        DateTimeUtils.logMessage("rrr createAssContact lookup_key: " + contact_id);

        initialValues.put("phone_number", phone_number);
        initialValues.put("email_address", cleanString(email_address));
        initialValues.put("type", type);
        initialValues.put("parent", parent);
        initialValues.put("status", "new");

        initialValues.put("account_name_for_calendar_provider", account_name_for_calendar_provider);

        initialValues.put("date", currentTime);

        // A row with the same contact_id, parent and type blocks the insert. This returns -1, the
        // same value SQLiteDatabase.insert returns on failure.
        if (!hasContact(contact_id, parent, type)) {
            return database.insert("ass_contacts", null, initialValues);
        } else
            return -1;
    }

    /**
     * This is a soft delete: the row stays with status "deleted", which the status filters
     * elsewhere skip. deleteBackup, by contrast, removes its row.
     */
    public boolean deleteBirthday(String bdID) {
        String currentTime = DateTimeUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss", true);

        ContentValues updateValues = new ContentValues();
        updateValues.put("status", "deleted");
        updateValues.put("date", currentTime);

        return database.update("birthdays", updateValues, "_id" + "=?", new String[]{bdID}) > 0;
    }

    /**
     * All three filters are exact matches. Ties in sortingString are broken by ascending _id.
     */
    public Cursor getGoalsByCategoryStatusRank(String catTitle, String taskName, String rank) {

        Cursor mCursor = database.query("goals" // table
                , new String[]{"_id", "title", "dateGT", "category", "status", "priority", "rank", "parent", "sortingString", "deadline",
                        "points",}, "category" + "=?" + " AND status" + " =? AND rank=?", new String[]{catTitle, taskName, rank}, null,
                null, "sortingString" + " " + "ASC, " + "_id" + " " + "ASC");

        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }

    /**
     * Selects googleID but not color or color_fg. Use getAppointmentExtended or getAppointmentRow
     * when colors are needed.
     */
    public Cursor getAppointmentDetails(String appID) {
        Cursor cu = database.query(true, "appointments",
                new String[]{"_id", "title", "status", "body", "priority", "date", "googleID", "category", "tasktype", "starttime", "enddate", "endtime", "dateGT", "reminder", "repeatXdays", "reminderID", "repeats_enddate", "repeats_count", "interval", "isRoutineMo", "isRoutineTu", "isRoutineWe", "isRoutineTh", "isRoutineFr", "isRoutineSa", "isRoutineSu", "EXDATE", "assoc_calendar", "assGoalId"},
                "_id" + "=?", new String[]{appID}, null, null, null, null);
        if (cu != null) {
            cu.moveToFirst();
        }
        return cu;
    }

    public String getGoalRank(String goalID) {
        Cursor cu = database.query(true, "goals", new String[]{"rank"}, "_id" + " =?"
                , new String[]{goalID}, null, null, null, null);
        String parent = "";
        if (cu != null) {
            cu.moveToFirst();
            if (cu.getCount() > 0) {
                parent = cu.getString(cu.getColumnIndex("rank"));
            }
            cu.close();
        }
        return (parent != null) ? parent : "";
    }

    public Cursor getProgressReport(String progressID) {

        Cursor mCursor = database.query(true, "progress_reports" // table
                , new String[]{"_id", "title", "body", "action_limit", "start_date", "action_type", "action_interval", "type", "showOnDiary", "status", "deadline", "parent", "parent_type"}, "_id=?", new String[]{progressID}, null, null, null, null);

        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }

    public String getTaskBody(String priorityID) {
        Cursor cu = database.query(true, "tasks", new String[]{"body"}, "_id" + "=?"
                , new String[]{priorityID}, null, null, null, null);
        String task = "";
        if (cu != null) {
            cu.moveToFirst();
            if (cu.getCount() > 0) {
                task = cu.getString(cu.getColumnIndex("body"));
            }
            cu.close();
        }
        task = (task != null) ? task : "";
        return task;
    }

    public Cursor searchAttachments(String searchFor, SearchableActivity.FilterType filterTypes, String filterDate, boolean previous) {
        String upperSearchFor = "%" + searchFor + "%";
        String filterDateClause = buildDateFilterClause(filterTypes, filterDate, previous);
        Cursor mCursor = database.query("ass_attachments", new String[]{"_id", "title", "parent", "type", "date"},
                "status!= 'deleted_forever' AND status!= 'deleted' AND title LIKE ? " + filterDateClause, new String[]{upperSearchFor}, null, null,
                getStatusOrderClause(), "500");
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }

    public boolean updateAppointmentTitle(String appointmentId, String title) {

        String currentTime = DateTimeUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss", true);

        ContentValues updateValues = new ContentValues();
        updateValues.put("title", title);
        updateValues.put("date", currentTime);

        return database.update("appointments", updateValues, "_id" + "=?", new String[]{appointmentId}) > 0;
    }

    public boolean markSharingLogSeen(String logID, String tableType, String logP) {

        String currentTime = DateTimeUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss", true);

        ContentValues updateValues = new ContentValues();
        updateValues.put("status", "seen");
        updateValues.put("date", currentTime);

        // All three columns must match. Every matching log row is marked seen.
        return database.update("sharings_log", updateValues, "assId=? AND table_type=? AND log=?", new String[]{logID, tableType, logP}) > 0;
    }

    public boolean hasActiveSubtask(String subTaskName, String taskID) {

        // Rows with status 'deleted' still count as present. Only 'deleted_forever' is excluded.
        Cursor cursor = database.query(true, "subtasks", new String[]{"_id"}, "title=? AND parent=? AND status != 'deleted_forever'", new String[]{subTaskName,
                taskID}, null, null, null, null);

        if (cursor != null) {

            if (cursor.getCount() > 0) {
                if (cursor != null) {
                    cursor.close();
                }
                return true;
            } else {
                if (cursor != null) {
                    cursor.close();
                }
                return false;
            }

        } else {
            if (cursor != null) {
                cursor.close();
            }
            return false;
        }

    }

    /**
     * Latitude and longitude are stored as the strings given. Returns the row id, or -1 on
     * failure.
     */
    public long insertLocation(String title, String body, String parent, String type, String latitudeM, String longitudeM) {

        String currentTime = DateTimeUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss", true);
        ContentValues initialValues = new ContentValues();
        initialValues.put("title", title);
        initialValues.put("body", body);
        initialValues.put("type", type);

        initialValues.put("parent", parent);
        initialValues.put("status", "new");

        initialValues.put("latitude", latitudeM);
        initialValues.put("longitude", longitudeM);

        initialValues.put("account_name_for_calendar_provider", "");

        initialValues.put("date", currentTime);

        return database.insert("ass_location", null, initialValues);
    }

    /**
     * This is a soft delete by _id, also stamping date.
     */
    public boolean deleteCategory(String autoID) {

        String currentTime = DateTimeUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss", true);

        ContentValues updateValues = new ContentValues();
        updateValues.put("status", "deleted");
        updateValues.put("date", currentTime);

        return database.update("categories", updateValues, "_id" + "=?", new String[]{autoID}) > 0;
    }

    /**
     * Only goals whose status is exactly "newGoal" are returned, newest _id first.
     */
    public Cursor getGoalsByPriority(String priority) {

        Cursor mCursor = database.query("goals" // table
                , new String[]{"_id", "title", "dateGT", "category", "status", "priority", "deadline"}, "priority" + "=?" + " AND status"
                        + "=?", new String[]{priority, "newGoal"}, null, null, "_id" + " " + "DESC");

        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }

    public Cursor getAppointmentExtended(String appID) {
        Cursor cu = database.query(true, "appointments",
                new String[]{"_id", "title", "status", "body", "priority", "date", "category", "tasktype", "starttime", "enddate", "endtime", "dateGT", "reminder", "repeatXdays", "reminderID", "repeats_enddate", "interval", "repeats_count", "isRoutineMo", "isRoutineTu", "isRoutineWe", "isRoutineTh", "isRoutineFr", "isRoutineSa", "isRoutineSu", "assoc_calendar", "color", "color_fg", "EXDATE", "assTaskId", "assGoalId"},
                "_id" + "=?", new String[]{appID}, null, null, null, null);
        if (cu != null) {
            cu.moveToFirst();
        }
        return cu;

    }

    public String getGoalSortingString(String goalID) {

        Cursor cu = database.query(true, "goals", new String[]{"sortingString"}, "_id" + " =?", new String[]{goalID}, null, null, null, null);
        // A missing row or a NULL sortingString both yield "1", not "".
        String parent = "1";
        if (cu != null) {
            cu.moveToFirst();
            if (cu.getCount() > 0) {
                parent = cu.getString(cu.getColumnIndex("sortingString"));
            }
            cu.close();
        }
        parent = (parent != null) ? parent : "1";
        return parent;
    }

    /**
     * Deleted reports are skipped, and rows with NULL status are also dropped by the != tests.
     * Newest _id comes first.
     */
    public Cursor getProgressReportsByParent(String goalID, String parentType) {

        Cursor mCursor = database.query("progress_reports", new String[]{"_id", "title", "body", "action_limit", "start_date", "action_type", "action_interval", "type", "status", "deadline", "parent", "parent_type"}, "status!= 'deleted' AND status !='deleted_forever' AND parent=? AND parent_type=?", new String[]{goalID, parentType}, null, null, "_id DESC");

        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }

    /**
     * A missing row or a NULL value both yield "".
     */
    public String getTaskRepeatDays(String taskID) {
        Cursor cu = database.query(true, "tasks", new String[]{"repeatXdays"}, "_id" + "=?"
                , new String[]{taskID}, null, null, null, null);
        String repeatD = "";
        if (cu != null) {
            cu.moveToFirst();
            if (cu.getCount() > 0) {
                repeatD = cu.getString(cu.getColumnIndex("repeatXdays"));
            }
            cu.close();
        }
        repeatD = (repeatD != null) ? repeatD : "";
        return repeatD;
    }

    public Cursor searchContacts(String searchFor, SearchableActivity.FilterType filterTypes, String filterDate, boolean previous) {
        String upperSearchFor = "%" + searchFor + "%";
        String filterDateClause = buildDateFilterClause(filterTypes, filterDate, previous);
        Cursor mCursor = database.query("ass_contacts", new String[]{"_id", "title", "parent", "type", "date"},
                "status!= 'deleted_forever' AND status!= 'deleted' AND title LIKE ? " + filterDateClause, new String[]{upperSearchFor}, null, null,
                getStatusOrderClause(), "500");
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;

    }

    public boolean updateAppointmentGoal(String appointmentId, String goal) {

        String currentTime = DateTimeUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss", true);

        ContentValues updateValues = new ContentValues();
        updateValues.put("assGoalId", goal);
        updateValues.put("date", currentTime);

        return database.update("appointments", updateValues, "_id" + "=?", new String[]{appointmentId}) > 0;
    }

    public boolean updateSharingStatus(String status, String ID) {

        String currentTime = DateTimeUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss", true);

        ContentValues updateValues = new ContentValues();
        updateValues.put("status", status);
        updateValues.put("date", currentTime);

        return database.update("sharings", updateValues, "_id" + " =?", new String[]{ID}) > 0;
    }

    public boolean hasSuggestion(String entryID, String languageID, String parentID, String category) {

        // All four columns must match. Status is not checked, so deleted suggestions still count.
        Cursor cursor = database.query("suggestions", new String[]{"_id"}, "entryID=? AND languageID =? AND parentid=? AND category=?"

                , new String[]{entryID, languageID, parentID, category}, null, null, null);

        if (cursor != null) {

            if (cursor.getCount() > 0) {
                if (cursor != null) {
                    cursor.close();
                }
                return true;
            } else {
                if (cursor != null) {
                    cursor.close();
                }
                return false;
            }

        } else {
            if (cursor != null) {
                cursor.close();
            }
            return false;
        }

    }

    public String insertNote(String title, String body, String parent, String type, String path, String notetype, String account_name, boolean preventDuplicates) {

        String currentTime = DateTimeUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss", true);
        ContentValues initialValues = new ContentValues();
        initialValues.put("title", title);
        initialValues.put("body", body);
        initialValues.put("type", type);

        initialValues.put("parent", parent);
        initialValues.put("path", path);
        initialValues.put("notetype", notetype);
        initialValues.put("status", "new");

        initialValues.put("account_name_for_calendar_provider", account_name);

        initialValues.put("date", currentTime);

        String id = "";

        // With preventDuplicates, an existing matching note's id is returned and nothing is
        // inserted. Otherwise the new row id is returned as text, "-1" if the insert failed.
        if (preventDuplicates && hasAssNote(title, body, parent, type)) {
            id = findAssNoteId(title, body, parent, type);
        } else {
            id = Long.toString(database.insert("ass_notes", null, initialValues));
        }
        // Runs on both paths, so the parent is marked modified even when no row was inserted.
        markTaskModified(parent);
        return id;

    }

    /**
     * Every category with this title and type is marked deleted, not just one row.
     */
    public boolean deleteCategoryByTitle(String category, String categoryType) {

        String currentTime = DateTimeUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss", true);

        ContentValues updateValues = new ContentValues();
        updateValues.put("status", "deleted");
        updateValues.put("date", currentTime);

        return database.update("categories", updateValues, "title" + "=? AND type=?", new String[]{category, categoryType}) > 0;

    }

    public Cursor getGoalsSorted(String status, String rank, String sortby) {

        // An empty sortby and an unrecognised value both fall back to _id ASC. "CreationDate" uses
        // _id DESC, so the highest ids come first.
        String sortBy = " _id ASC";
        if (DateTimeUtils.isNotEmpty(sortby)) {
            if (sortby.equals("Title")) {
                sortBy = " title ASC";
            } else if (sortby.equals("CreationDate")) {
                sortBy = " _id DESC";
            } else if (sortby.equals("Category")) {
                sortBy = " category ASC";
            } else if (sortby.equals("Deadline")) {
                sortBy = " deadline ASC";
            } else {
                sortBy = " _id ASC";
            }
        }

        Cursor mCursor = database.query("goals" // table
                , new String[]{"_id", "title", "dateGT", "category", "status", "priority", "deadline", "rank", "parent", "points", "parent"}, "status =? AND rank=?"
                , new String[]{status, rank}, null, null, sortBy);

        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }

    public Cursor getGoalParentsByGoal(String assGoal) {

        // Keeps rows with NULL status and excludes both deletion states. Results are ordered
        // oldest date first.
        Cursor mCursor = database.query(true, "goal_parents_app_cp" // table
                , new String[]{"appointment_id", "status"}, "assGoalId" + "=?" + " AND " + " ( " + "status" + " IS NULL OR " + "(" + "status" + "!='deleted'  AND " + "status" + " !='deleted_forever') )", new String[]{assGoal}, null, null, "date" + " ASC", null);

        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }

    public Cursor getGoalSpan(String goalSpanId) {

        Cursor mCursor = database.query(true, "goal_spans" // table
                , new String[]{"_id", "parent", "dateGT", "enddate", "status"}, "_id" + "=?", new String[]{goalSpanId}, null, null, null, null);

        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }
}
