package com.selnevik.egoTimer;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import progress.ProgressItem;
import app.recurrence.RecurrenceExpander;
import app.util.DateTimeUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps one SQLiteDatabase. Deletes are soft: they set status to "deleted" or "deleted_forever".
 * Methods that return a Cursor have already moved it to the first row and leave closing it to the
 * caller.
 */
public class EgoTimerDatabase {

    private SQLiteDatabase database;
    private Context context;

    /**
     * Like the other updaters, this rewrites "date" with the current yyyy-MM-dd HH:mm:ss time, so
     * the row records its last change. It returns true only if a row with this _id exists.
     */
    public boolean updateNoteTitle2(String noteTitle, String id) {
        String curDate = DateTimeUtils
                .formatCurrentDate("yyyy-MM-dd HH:mm:ss", true);

        boolean result = false;
        ContentValues update = new ContentValues();
        update.put("title", noteTitle);
        update.put("date", curDate);

        int res = database.update("notes", update, "_id =?",
                new String[] { id });
        result = (res > 0) ? true : false;
        return result;
    }

    public boolean hasNote(String title, String body, String status,
            String category, String type, String dateGT) {
        boolean hasNote = false;

        Cursor c;
        // dateGT narrows the match only for diary notes where both type and dateGT are non-null.
        // The other branch ignores status and dateGT.
        if (type != null && dateGT != null && type.equals("type_diary")) {
            c = database
                    .query(true, "notes", new String[] { "_id" },
                            "title=? AND body=? AND status=? AND category=? AND type=? AND dateGT =?",
                            new String[] { title, body, status, category,
                                    type, dateGT }, null, null, null, null);
        } else {
            c = database.query(true, "notes", new String[] { "_id" },
                    "title=? AND body=? AND category=? AND type=? ",
                    new String[] { title, body, category, type }, null, null,
                    null, null);
        }

        if (c != null && c.getCount() > 0) {
            hasNote = true;
            c.close();
        } else if (c != null)
            c.close();

        return hasNote;
    }

    public boolean hasNewSharingLog() {
        boolean hasNote = false;

        Cursor c = database.query(true, "sharings_log", new String[] { "_id",
                "log_date" }, "status = 'new'", new String[] {}, null, null,
                null, null);

        if (c != null && c.getCount() > 0) {
            hasNote = true;
        }

        return hasNote;
    }

    public boolean deleteContact(Long t_id) {
        String curDate = DateTimeUtils
                .formatCurrentDate("yyyy-MM-dd HH:mm:ss", true);

        boolean res = false;
        ContentValues update = new ContentValues();
        update.put("status", "deleted");
        update.put("date", curDate);

        int t = database.update("ass_contacts", update, "_id=?",
                new String[] { t_id.toString() });

        res = (t > 0) ? true : false;

        return res;
    }

    public Cursor getCompletedTasksForDate(String theDate, long userId) {

        // The 'localtime' modifier turns the stored UTC timestamp into a local one before its day
        // is taken. A completion late in the UTC day can therefore count for the next local day.
        // theDate is not converted.
        String statusString = "status='completed' AND  "
                + "date(dateCompleted, 'localtime')  " + "= date(?)";
        // Wrapped in parentheses so the appended user clause combines with the whole status
        // condition.
        statusString = " ( " + statusString + ") "
                + getAssignedUserClause(userId);

        String t = "tasks";
        Cursor c = database
                .query(true, t,
                        new String[] { "_id", "title", "status", "priority",
                                "assGoalId", "category", "tasktype", "dateCompleted" },
                        statusString,

                        new String[] { theDate }, null, null, "dateCompleted DESC", null);
        // moveToFirst returns false on an empty result and the cursor stays open. Callers must
        // check the count or position before reading.
        if (c != null) {
            c.moveToFirst();
        }
        return c;
    }

    public String getAppWidgetType(String widget_id) {
        // Ordered by _id DESC, so when one widget id has several rows, the newest row's type wins.
        String res = "";

        String t = "app_widgets";
        Cursor c = database.query(t, new String[] { "_id", "app_widget_id",
                "app_widget_type" }, "app_widget_id=?",
                new String[] { widget_id }, null, null, "_id DESC");
        if (c != null) {
            int size = c.getCount();
            if (size > 0) {
                c.moveToFirst();
                res = c.getString(c.getColumnIndex("app_widget_type"));
            }
            c.close();
        }

        // getString returns null for an SQL NULL, which is mapped to "".
        if (res == null) {
            res = "";
        }

        return res;
    }

    public Cursor getGoalById(String goalId) {
        String where = "_id =?";
        String t = "goals";

        Cursor c = database.query(true, t,
                new String[] { "_id", "body", "title", "goaltype", "category",
                        "status", "parent", "rank", "priority", "dateGT",
                        "deadline", "sortingString", "points", "isShared" },
                where, new String[] { goalId }, null, null, null, null);
        if (c != null) {
            c.moveToFirst();
        }
        return c;
    }

    /**
     * A subtask with NULL status is not counted, since != on NULL is never true in SQL.
     */
    public int countActiveSubtasks(String goalId) {
        int result = 0;
        Cursor c = database.query("subtasks", new String[] { "_id" },
                "parent=? AND status !=? AND status !=?", new String[] { goalId,
                        "deleted", "deleted_forever" }, null, null, null);

        if (c != null) {
            result = c.getCount();
            c.close();
        }

        return result;
    }

    public String getTaskStatus(String taskId) {
        String t = "tasks";
        // "newTask" is returned when no row exists or when the status is null or empty.
        String status = "newTask";
        Cursor c = database.query(t, new String[] { "status" }, "_id = ?",
                new String[] { taskId }, null, null, "_id DESC");
        if (c != null) {
            c.moveToFirst();
            if (c.getCount() > 0) {
                status = c.getString(c.getColumnIndex("status"));
                if (status != null && status.length() > 0) {

                } else {
                    status = "newTask";
                }
            }
            c.close();
        }
        return status;
    }

    /**
     * Moves every task in status "Do" back to "newTask". Returns false when none were in "Do".
     */
    public boolean resetTaskStatus() {

        String curDate = DateTimeUtils
                .formatCurrentDate("yyyy-MM-dd HH:mm:ss", true);

        boolean result = false;
        ContentValues update = new ContentValues();
        update.put("status", "newTask");
        update.put("date", curDate);

        int res = database.update("tasks", update, "status=?",
                new String[] { "Do" });
        if (res > 0)
            result = true;

        return result;
    }

    public boolean updateAppointmentColor(String appointmentid, String color) {
        String curDate = DateTimeUtils
                .formatCurrentDate("yyyy-MM-dd HH:mm:ss", true);

        boolean result = false;
        ContentValues update = new ContentValues();
        update.put("color", color);
        update.put("date", curDate);

        int res = database.update("appointments", update, "_id=?",
                new String[] { appointmentid });
        if (res > 0)
            result = true;

        return result;
    }

    /**
     * Unlike updateAppointmentColor, this matches on appointment_id, so every repeating row of
     * that appointment gets the color. The color is stored as an int here.
     */
    public boolean updateRepeatingAppointmentColor(String appointmentid,
            int color) {
        String curDate = DateTimeUtils
                .formatCurrentDate("yyyy-MM-dd HH:mm:ss", true);

        boolean result = false;
        ContentValues update = new ContentValues();
        update.put("color", color);
        update.put("date", curDate);

        int res = database.update("repeating_appointments", update,
                "appointment_id=?", new String[] { appointmentid });
        if (res > 0)
            result = true;

        return result;
    }

    // *** *** PROGRESS ITEMS *** *** //
    public boolean hasProgressItem(String parent, String parentType,
            String dateGT2) {

        boolean hasItem = false;

        // Compares only the day part of dateGT, without a local-time shift, unlike the task
        // queries.
        String where = "parent=? AND type=? AND "
                + "date(dateGT) " + "=  date(?)";

        Cursor c;

        c = database
                .query(true, "progress_items", new String[] { "_id" }, where,
                        new String[] { parent, parentType, dateGT2 }, null, null, null,
                        null);

        if (c != null && c.getCount() > 0) {
            hasItem = true;

            c.close();
        } else if (c != null) {
            c.close();
        }

        return hasItem;
    }

    /**
     * Marks every contact of the given type, not a single row.
     */
    public boolean deleteContactForever(String type) {
        String curDate = DateTimeUtils
                .formatCurrentDate("yyyy-MM-dd HH:mm:ss", true);

        boolean res = false;
        String status = "deleted_forever";
        ContentValues update = new ContentValues();
        update.put("status", status);
        update.put("date", curDate);

        int t = database.update("ass_contacts", update, "type= ?",
                new String[] { type });

        res = (t > 0) ? true : false;
        return res;
    }

    // *** TASKS *** ///

    // * FILTER BY GOAL

    public Cursor getCompletedTasksByGoal(String goalCat, String goalId,
            long userId) {
        Cursor c;

        // Parenthesized so the appended user clause applies to all three conditions.
        String statusString = " ( category = ? AND assGoalId = ? AND status='completed') "
                + getAssignedUserClause(userId);
        String t = "tasks";
        c = database.query(true, t, new String[] { "_id", "title", "status",
                "priority", "assGoalId", "category", "dateCompleted" },
                statusString, new String[] { goalCat, goalId },

                null, null, "dateCompleted DESC", null);

        if (c != null) {
            c.moveToFirst();
        }
        return c;
    }

    public String getAppointmentTaskId(String id) {
        String t = "appointments";
        String result = "";
        Cursor c = database.query(t, new String[] { "assTaskId" }, "_id = ?",
                new String[] { id }, null, null, "_id DESC");
        if (c != null) {
            c.moveToFirst();
            if (c.getCount() > 0) {
                result = c.getString(c.getColumnIndex("assTaskId"));
                if (result == null || result.length() < 0) {
                    result = "";
                }
            }
            c.close();
        }
        return result;
    }

    public String getGoalCategory(String goalId) {
        String res = "";

        String t = "goals";
        String[] columns = new String[] { "category" };
        String where = "_id =?";
        String[] selectionArgs = new String[] { goalId };

        Cursor c = database.query(true, t, columns, where, selectionArgs, null,
                null, null, null);
        if (c != null) {
            c.moveToFirst();
            int size = c.getCount();
            if (size > 0) {
                res = c.getString(c.getColumnIndex("category"));
            }
            c.close();
        }

        if (res == null) {
            res = "";
        }
        return res;
    }

    /**
     * Counts the rows from getTaskEventsInRange and closes the cursor itself. Returns 0 when it is
     * null.
     */
    public int countMatches(String searchTerm) {
        int count = 0;
        Cursor c = getTaskEventsInRange(searchTerm);
        if (c != null) {
            count = c.getCount();
            c.close();
        }

        return count;
    }

    /**
     * sortingString is compared with the decimal text of filterint.
     */
    public Cursor getTasksBySortingString(int filterint) {
        Cursor c;

        String statusString = "sortingString=?";

        String t = "tasks";
        c = database.query(true, t,
                new String[] { "_id", "sortingString", "status" },
                statusString, new String[] { Integer.toString(filterint) },
                null, null, "sortingString ASC", null);

        if (c != null) {
            c.moveToFirst();
        }
        return c;
    }

    /**
     * A null where clause updates every task row. The goal link becomes "", not NULL. The result
     * is false only when the table has no rows.
     */
    public boolean clearTaskGoalIds() {

        String curDate = DateTimeUtils
                .formatCurrentDate("yyyy-MM-dd HH:mm:ss", true);

        boolean result = false;
        ContentValues update = new ContentValues();
        update.put("assGoalId", "");
        update.put("date", curDate);

        int res = database.update("tasks", update, null, null);
        if (res > 0)
            result = true;

        return result;
    }

    public boolean updateAppointmentExdate(String exdates, String appointment_id) {
        String curDate = DateTimeUtils
                .formatCurrentDate("yyyy-MM-dd HH:mm:ss", true);

        boolean result = false;
        ContentValues update = new ContentValues();
        update.put("EXDATE", exdates);
        update.put("date", curDate);

        int res = database.update("appointments", update, "_id=?",
                new String[] { appointment_id });
        if (res > 0)
            result = true;

        return result;
    }

    public boolean updateTaskPriority2(String taskId, int priority) {
        String curDate = DateTimeUtils
                .formatCurrentDate("yyyy-MM-dd HH:mm:ss", true);

        boolean result = false;
        ContentValues update = new ContentValues();
        update.put("priority", priority);
        update.put("date", curDate);
        int res = database.update("tasks", update, "_id=?",
                new String[] { taskId });

        if (res > 0) {
            result = true;
        }
        return result;
    }

    public boolean hasProgressReport(String note_id, String pt,
            String typeToFind, String actionType, String actionInterval) {

        boolean hasReport = false;

        // Deleted reports don't count as existing.
        String where = "parent=? AND type=? AND parent_type=? AND action_type=? AND action_interval=? AND status!= 'deleted' AND status!='deleted_forever'";

        Cursor c;

        // The argument order differs from the parameters: typeToFind is matched to type and pt to
        // parent_type.
        c = database.query(true, "progress_reports", new String[] { "_id" },
                where, new String[] { note_id, typeToFind, pt, actionType,
                        actionInterval }, null, null, null, null);

        if (c != null && c.getCount() > 0) {
            hasReport = true;

            c.close();
        } else if (c != null) {
            c.close();
        }

        return hasReport;
    }

    /**
     * Returns this so calls can be chained. Any query on this object after closing throws
     * IllegalStateException.
     */
    public EgoTimerDatabase closeDatabase() {
        database.close();
        return this;
    }

    public boolean deleteNote(String id) {
        String curDate = DateTimeUtils
                .formatCurrentDate("yyyy-MM-dd HH:mm:ss", true);

        boolean res = false;
        ContentValues update = new ContentValues();
        String status = "deleted";
        update.put("status", status);
        update.put("date", curDate);
        // This marks a row in ass_notes, not in notes.
        int t = database.update("ass_notes", update, "_id=?",
                new String[] { id });
        res = (t > 0) ? true : false;

        return res;
    }

    public Cursor getCompletedTasksBetween(String begin, String end,
            long userId) {

        Cursor c;
        // BETWEEN includes both ends. Only the stored value is shifted to local time, and begin
        // and end are used as given. Rows come back sorted by dateGT, not by completion time.
        String string2 = "status='completed' AND  "
                + "datetime(dateCompleted, 'localtime')  BETWEEN "
                + "datetime(?) AND " + "datetime(?)";

        // Same grouping as the other task queries: parentheses come before the user clause is
        // appended.
        string2 = " ( " + string2 + ") " + getAssignedUserClause(userId);

        String t = "tasks";
        c = database
                .query(true,
                        t,
                        new String[] { "_id", "title", "status", "body",
                                "priority", "date", "category", "tasktype",
                                "starttime", "dateGT", "dateCompleted" },
                        string2, new String[] { begin, end },
                        null, null, "dateGT ASC", null);

        if (c != null) {
            c.moveToFirst();
        }
        return c;
    }

    public String getAppointmentCalendar(String appointmentId) {
        String t = "appointments";
        String res = "";
        Cursor c = database.query(true, t, new String[] { "assoc_calendar" },
                "_id=?", new String[] { appointmentId }, null, null, null,
                null);
        if (c != null) {
            c.moveToFirst();
            if (c.getCount() > 0) {
                // This can return null when assoc_calendar is NULL in the row. It returns "" only
                // when no row matches.
                res = c.getString(c.getColumnIndex("assoc_calendar"));
            }
            c.close();
        }
        return res;
    }

    public String getGoalDeadline(String goalId) {
        String t = "goals";
        String res = "";
        Cursor c = database.query(true, t, new String[] { "deadline" },
                "_id =?", new String[] { goalId }, null, null, null, null);
        if (c != null) {
            c.moveToFirst();
            if (c.getCount() > 0) {
                res = c.getString(c.getColumnIndex("deadline"));
            }
            c.close();
        }
        // A missing row reaches normalizeDate as "".
        return DateTimeUtils.normalizeDate(res);
    }

    public int countTasksOnDate(String searchTerm, int todayNum,
            long userId) {
        int count = 0;

        String routineDays = getRoutineDayClause(todayNum);

        // Routine-day rows match whatever their date is, as long as they are not deleted. Dated
        // rows must fall on the given local date and not have any of the three statuses passed as
        // the first three arguments.
        String tasksWhere = "(" + routineDays
                + " AND status !='deleted' AND status !='deleted_forever') OR "

                + "(status !=? AND status !=? AND status!=?  AND "

                + "date(dateGT, 'localtime') = date(?)) ";

        // The outer parentheses keep the OR grouped, so whatever getAssignedUserClause appends
        // applies to both branches and not just the second.
        tasksWhere = " ( " + tasksWhere + ") "
                + getAssignedUserClause(userId);

        Cursor c = database.query("tasks", new String[] { "_id", "title",
                "body", "priority", "status", "date", "category", "tasktype" },
                tasksWhere, new String[] { "deleted", "inactive", "completed", searchTerm }, null, null,
                "priority DESC");

        if (c != null) {
            count = c.getCount();
            c.close();
        }
        return count;
    }

    /**
     * Ids come newest date first. The list is empty, never null, when nothing matches.
     */
    public List<String> getTimerAlarmIds(String id) {
        List<String> res = new ArrayList<String>();

        String t = "timeralarms";
        Cursor c = database.query(t, new String[] { "_id" }, "parent=?",
                new String[] { id }, null, null, "date DESC");
        if (c != null) {
            int size = c.getCount();
            if (size > 0) {
                c.moveToFirst();
                while (!c.isAfterLast()) {
                    res.add(c.getString(c.getColumnIndex("_id")));
                    c.moveToNext();
                }
            }
            c.close();
        }

        return res;
    }

    public boolean markAppointmentNew(String appointment_id) {
        String curDate = DateTimeUtils
                .formatCurrentDate("yyyy-MM-dd HH:mm:ss", true);

        boolean result = false;
        ContentValues update = new ContentValues();
        update.put("status", "newAppointment");
        update.put("date", curDate);

        int res = database.update("appointments", update, "_id=?",
                new String[] { appointment_id });
        if (res > 0)
            result = true;

        return result;
    }

    public boolean updateAppointmentRepeatEnd(String appointmentId,
            String repeatEnd) {
        String curDate = DateTimeUtils
                .formatCurrentDate("yyyy-MM-dd HH:mm:ss", true);

        boolean result = false;
        ContentValues update = new ContentValues();
        update.put("repeats_enddate", repeatEnd);
        update.put("date", curDate);

        int res = database.update("appointments", update, "_id=?",
                new String[] { appointmentId });
        if (res > 0)
            result = true;

        return result;
    }

    /**
     * Matches on r.id and overwrites success, action_number, percent and status together.
     */
    public boolean updateProgressItem(ProgressItem r) {
        String curDate = DateTimeUtils
                .formatCurrentDate("yyyy-MM-dd HH:mm:ss", true);

        boolean result = false;
        ContentValues update = new ContentValues();
        update.put("success", r.success);
        update.put("action_number", r.actionNumber);
        update.put("percent", r.percent);
        update.put("status", r.status);
        update.put("date", curDate);
        String t = "progress_items";
        int res = database.update(t, update, "_id =?", new String[] { r.id });

        if (res > 0) {
            result = true;
        }

        return result;
    }

    /**
     * startMillis is matched as text, so it must be formatted exactly as it is stored. Only
     * deleted_forever reminders are ignored.
     */
    public boolean hasReminder(String type, String action, String startMillis,
            String parent, String reminderType) {

        boolean hasItem = false;

        String where = "type=? AND action=? AND startMillis=? AND parent=? AND status!='deleted_forever'"
                + " AND remindertype=?";

        Cursor c;

        c = database.query(true, "reminders", new String[] { "_id" }, where,
                new String[] { type, action, startMillis, parent, reminderType },
                null, null, null, null);

        if (c != null && c.getCount() > 0) {
            hasItem = true;

            c.close();
        } else if (c != null) {
            c.close();
        }

        return hasItem;
    }

    // *** CHECK COLUMN EXISTS METHOD *** //
    public boolean hasColumn(String t, String columnName) {
        Cursor cursor;
        int idx = 0;
        try {
            cursor = database.rawQuery("SELECT * FROM " + t + " LIMIT 1", null);
            if (cursor != null) {
                idx = cursor.getColumnIndex(columnName);
                cursor.close();
            }
        } catch (SQLException e) {
            return false;
        }
        if (idx != -1) {
            return true;
        } else {
            return false;
        }
    }

    public boolean deleteNoteForever(String noteType) {
        String curDate = DateTimeUtils
                .formatCurrentDate("yyyy-MM-dd HH:mm:ss", true);

        boolean res = false;
        ContentValues update = new ContentValues();
        String status = "deleted_forever";
        update.put("status", status);
        update.put("date", curDate);

        String t = "ass_notes";
        int ok = database.update(t, update, "type= ?", new String[] { noteType });

        res = (ok > 0) ? true : false;
        return res;
    }

    /**
     * Diary notes come newest _id first.
     */
    public Cursor getDiaryNotes() {
        String where = "type=?";

        Cursor c;

        String t = "notes";

        c = database.query(t, new String[] { "_id", "title", "dateGT", "date",
                "status", "body", "type" }, where, new String[] { "type_diary" },
                null, null, "_id DESC");
        if (c != null)
            c.moveToFirst();
        return c;
    }

    public String getAppointmentDate(String appointmentid) {
        String t = "appointments";
        String res = "";
        Cursor c = database.query(true, t, new String[] { "dateGT" }, "_id= ?",
                new String[] { appointmentid }, null, null, null, null);
        if (c != null) {
            c.moveToFirst();
            int size = c.getCount();
            if (size > 0) {
                // As with the calendar lookup: "" for a missing row, null for a NULL column.
                res = c.getString(c.getColumnIndex("dateGT"));
            }
            c.close();
        }

        return res;
    }

    ///// getGoalsDueBetween /////
    public Cursor getGoalsDueBetween(String begin, String end) {
        // The status is written into the SQL text, not bound. Both deadline bounds are inclusive
        // and compared by local day.
        String statusString = "status= '" + myGoals.STATUS_NEW + "' "
                + " AND " + "date(deadline, 'localtime') "
                + " BETWEEN date(?) AND " + "date(?)";

        String t = "goals";

        Cursor c = database
                .query(true, t, new String[] { "_id", "title", "deadline" },
                        statusString,
                        new String[] { begin, end }, null, null, "dateGT ASC, _id DESC", null);

        if (c != null) {
            c.moveToFirst();
        }
        return c;
    }

    public Cursor getPendingSharings(long userId) {
        // The status must be the uppercase literal 'PENDING'. userId is matched as its decimal
        // string.
        String hasUserNotFoolStatement = "shared_user_id_cloud = ? AND status = 'PENDING'";
        String t = "sharings";
        Cursor c = database
                .query(t,
                        new String[] { "_id", "status", "user_name",
                                "shared_user_name", "assId_cloud",
                                "shared_user_email", "shared_user_id_cloud",
                                "table_type", "assId", "user_id_cloud",
                                "shared_date", "message" },
                        hasUserNotFoolStatement,

                        new String[] { Long.toString(userId) },
                        null, null, "date DESC");
        if (c != null)
            c.moveToFirst();
        return c;
    }

    public String getTaskTimerTime(String real_id) {
        String TIMERTYPE = "timerTime";
        String time = "";

        String t = "tasks";
        String[] columns = new String[] { TIMERTYPE };
        String where = "_id=?";
        String[] selectionArgs = new String[] { real_id };
        String orderBy = null;
        Cursor c = database.query(true, t, columns, where, selectionArgs, null,
                null, orderBy, null);
        if (c != null && c.getCount() > 0) {
            c.moveToFirst();
            time = c.getString(c.getColumnIndex(TIMERTYPE));
            c.close();
        }

        // Also "" when no row matches, because time keeps its initial value.
        if (time == null) {
            time = "";
        }

        return time;
    }

    public boolean markGoalNew(String goalId) {
        String curDate = DateTimeUtils
                .formatCurrentDate("yyyy-MM-dd HH:mm:ss", true);

        boolean result = false;
        ContentValues update = new ContentValues();
        update.put("status", "newGoal");
        update.put("date", curDate);

        int res = database.update("goals", update, "_id=?",
                new String[] { goalId });
        if (res > 0)
            result = true;

        return result;
    }

    public boolean updateAppointmentRepeatXdays(String appointmentId,
            String repeatXdays) {
        String curDate = DateTimeUtils
                .formatCurrentDate("yyyy-MM-dd HH:mm:ss", true);

        boolean result = false;
        ContentValues update = new ContentValues();
        update.put("repeatXdays", repeatXdays);
        update.put("date", curDate);

        int res = database.update("appointments", update, "_id=?",
                new String[] { appointmentId });
        if (res > 0)
            result = true;

        return result;
    }

    public boolean updateProgressReportStartDate(String startDate,
            String reportId) {
        String curDate = DateTimeUtils
                .formatCurrentDate("yyyy-MM-dd HH:mm:ss", true);

        boolean result = false;
        ContentValues update = new ContentValues();
        update.put("start_date", startDate);
        update.put("date", curDate);

        int res = database.update("progress_reports", update, "_id =?",
                new String[] { reportId });
        if (res > 0)
            result = true;

        return result;
    }

    /**
     * True when a sparetime row has this exact title and type.
     */
    public boolean hasSpareTime(String title, String type) {

        boolean hasItem = false;

        Cursor c;

        c = database.query(true, "sparetime", new String[] { "_id" },
                "title=? AND type =?", new String[] { title, type }, null,
                null, null, null);

        if (c != null && c.getCount() > 0) {
            hasItem = true;

            c.close();
        } else if (c != null) {
            c.close();
        }

        return hasItem;
    }

    public long insertAppointment(String title, String body, String tasktype,
            String category, String assGoalId, String dateGT, String back8, String forward1,
            String enddate, String alarm, String reminderId,
            String googleID, String repeatXdays, String isRoutineMo,
            String isRoutineTu, String isRoutineWe, String isRoutineTh,
            String isRoutineFr, String isRoutineSa, String isRoutineSu,
            String repeats_enddate, String repeats_count, String interval,
            String assoc_calendar, String date, String color, String color_fg, List<String> EXDATE,
            boolean startWeekOnMo, String assTaskId, String cloudID
    ) {

        // back8 and forward1 are stored as the starttime and endtime columns.
        String starttime = back8;
        String endtime = forward1;
        String repeatxdays = repeatXdays;
        String isRoMO = isRoutineMo;
        String isRoTU = isRoutineTu;
        String isRoWE = isRoutineWe;
        String isRoTH = isRoutineTh;
        String isRoFR = isRoutineFr;
        String isRoSA = isRoutineSa;
        String isRoSU = isRoutineSu;

        ContentValues inserts = new ContentValues();

        inserts.put("title", title);
        inserts.put("date", date);
        inserts.put("priority", 1);
        inserts.put("body", body);
        inserts.put("status", "newAppointment");
        inserts.put("category", category);
        inserts.put("tasktype", tasktype);
        inserts.put("dateGT", dateGT);
        inserts.put("starttime", starttime);
        inserts.put("endtime", endtime);
        inserts.put("enddate", enddate);
        inserts.put("assGoalId", assGoalId);
        inserts.put("color", color);
        inserts.put("color_fg", color_fg);

        inserts.put("isRoutineMo", isRoMO);
        inserts.put("isRoutineTu", isRoTU);
        inserts.put("isRoutineWe", isRoWE);
        inserts.put("isRoutineTh", isRoTH);
        inserts.put("isRoutineFr", isRoFR);
        inserts.put("isRoutineSa", isRoSA);
        inserts.put("isRoutineSu", isRoSU);

        inserts.put("repeatXdays", repeatxdays);
        inserts.put("reminder", alarm);
        inserts.put("googleID", googleID);
        inserts.put("timerTime", "900000");
        inserts.put("assTaskId", assTaskId);
        inserts.put("cloudID", cloudID);
        // Only when no reminder id is given is one taken from nextIdFrom("appointments").
        if (reminderId == null || reminderId.length() == 0) {
            reminderId = nextIdFrom("appointments");
        }
        inserts.put("reminderID", reminderId);
        inserts.put("sortingString", 4);
        inserts.put("repeats_enddate", repeats_enddate);
        inserts.put("repeats_count", repeats_count);
        inserts.put("interval", interval);

        // EXDATE is stored as one comma-joined string, but the list itself is what gets passed to
        // RecurrenceExpander.
        String EXDATE_String = DateTimeUtils.joinCommaSeparated(EXDATE);
        inserts.put("EXDATE", EXDATE_String);
        // An empty or null calendar falls back to getLanguageOrPrimary().
        if (assoc_calendar == null || assoc_calendar.length() == 0) {
            assoc_calendar = getLanguageOrPrimary();
        }
        inserts.put("assoc_calendar", assoc_calendar);

        long first = 0;

        // Appointments are deduplicated on title, dateGT and enddate. A duplicate is never
        // inserted and its recurrences are never expanded again.
        if (!appointmentExists(title, dateGT, enddate)) {
            // SQLiteDatabase.insert returns the new row id, or -1 on failure. That value is what
            // RecurrenceExpander receives as the parent id.
            first = database.insert("appointments", null, inserts);
            // Recurrence is expanded only when repeatXdays is non-empty or some weekday flag
            // equals "true" in any case. repeatXdays and all seven flags must be non-null, or this
            // line throws NullPointerException.
            if (repeatxdays.length() > 0 || isRoMO.equalsIgnoreCase("true")
                    || isRoTU.equalsIgnoreCase("true")
                    || isRoWE.equalsIgnoreCase("true")
                    || isRoTH.equalsIgnoreCase("true")
                    || isRoFR.equalsIgnoreCase("true")
                    || isRoSA.equalsIgnoreCase("true")
                    || isRoSU.equalsIgnoreCase("true")) {

                // *** REPEATING APPOINTMENTS *** ///
                new RecurrenceExpander(false,
                        Long.toString(first), context, title, dateGT, enddate,
                        alarm, repeatXdays, isRoutineMo, isRoutineTu,
                        isRoutineWe, isRoutineTh, isRoutineFr, isRoutineSa,
                        isRoutineSu, repeats_enddate, repeats_count, interval,
                        color, color_fg, EXDATE, startWeekOnMo, false);
            }

        } else {
            // Returns the id of the row that already exists, so callers get the same id for a
            // repeated insert.
            first = getAppointmentIdByKey(title, dateGT, enddate);
        }

        return first;
    }

    public boolean deleteAssignedTime(String assignedTimeId) {
        String curDate = DateTimeUtils
                .formatCurrentDate("yyyy-MM-dd HH:mm:ss", true);
        boolean res = false;
        ContentValues update = new ContentValues();
        String status = "deleted";
        update.put("status", status);
        update.put("date", curDate);
        int t = database.update("assignedtime", update, "_id=?",
                new String[] { assignedTimeId });
        res = (t > 0) ? true : false;
        return res;
    }

    public Cursor getGoalSpansBetween(String begin, String end) {

        // Keeps spans that overlap the range: either the span starts inside [begin, end], or it
        // starts on or before begin and ends on or after begin. For a span that starts two days
        // before begin and ends one day after it, only the second test matches. The IS NULL test
        // is needed because status != 'deleted' is NULL, not true, for a NULL status, so those
        // rows would otherwise drop out.
        String statusString = "(status IS NULL OR (status!= 'deleted' AND status!='deleted_forever')) AND "
                + "((date(dateGT, 'localtime') >= date(?) AND "
                + " date(dateGT, 'localtime') <= date(?)) OR "
                + " (date(dateGT, 'localtime') <= date(?) AND "
                + " date(enddate, 'localtime') >= date(?)))";

        Cursor c;

        String t = "goal_spans";
        c = database
                .query(true, t, new String[] {
                        "_id", "parent", "dateGT", "enddate", "status",
                        "isShared" }, statusString,
                        new String[] { begin, end, begin, begin }, null, null,
                        "dateGT ASC, _id DESC", null);

        if (c != null) {
            c.moveToFirst();
        }
        return c;
    }

}
