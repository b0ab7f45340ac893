package com.selnevik.egoTimer;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import app.util.DateTimeUtils;

/**
 * Wraps the open SQLiteDatabase. Find methods that return a Cursor move it to the first row and
 * leave closing it to the caller. Updates stamp "date" with the current time, and most deletions
 * set status to deleted or deleted_forever instead of removing rows.
 */
public class EgoTimerDatabase {

    /**
     * An ORDER BY clause for query calls that puts the highest priority first.
     */
    public static String ORDER_PRIORITY_DESC = "priority DESC";

    private SQLiteDatabase database;

    public Cursor findRepeatInstances(String dateCurrentMonthStart,
			String dateCurrentMonthEnd) {

    	String strKey = "_id";
    	String strKey2 = "appointment_id";
    	String strKey3 = "status";
    	String strKey4 = "dateGT";
    	String strKey5 = "title";
    	String strKey6 = "enddate";
    	String strKey7 = "color";
        String strKey8 = "reminder";

    	String strTable = "repeating_appointments";

    	String orderby = strKey4 +" ASC";

    	boolean distinct = true;

        // instances starting in the range, or started before it and still running at its start
        String strGV = "((date(dateGT, 'localtime') >= date(?) "+" AND "+" date(dateGT, 'localtime') <= date(?))"
        		+ " OR " + " (date(dateGT, 'localtime') <= date(?) "+" AND "+" date(enddate, 'localtime') >= date(?))) "
        		;

    	strGV = strGV + " AND status =? ";

    	String[] arrCols = new String[] {
        		 strKey,
        		 strKey2,
        		 strKey3,
        		 strKey4,
        		 strKey5,
        		 strKey6,
        		 strKey7,
                 strKey8,
                 "reminderID"
        };

    	// The order must follow the placeholders: start, end, start, start, then the status.
    	String[] whereArguments3 = new String[] {
       		 dateCurrentMonthStart,
       		 dateCurrentMonthEnd,
       		 dateCurrentMonthStart,
       		 dateCurrentMonthStart,
       		 "newAppRepeatInstance"
		};

        // DISTINCT covers all nine columns including _id, so it only merges rows that are
        // identical in every one of them.
        Cursor mCursor =
                database.query(distinct, strTable, arrCols, strGV, whereArguments3,
                null, null, orderby, null);

        // The cursor is returned even when empty, in which case moveToFirst returns false; the
        // caller owns it and must close it.
        if (mCursor != null) {
            mCursor.moveToFirst();
        }

		return mCursor;
	}

    /**
     * Returns the _id of the first task matching all five fields exactly, or -1 when there is no
     * match. assignedUserId is bound as its decimal text.
     */
    public long findTaskId(String strTitle, String strCategory, String assGoalId, String strStatus, long assignedUserId){
        String strKey = "_id";

        String strTablename = "tasks";

        long intReturn = -1;

        boolean distinct = false;
        String columns[] = new String[] { strKey };
        String strGroupBy = null;
        String strHaving = null;
        String orderBy = null;
        String limit = null;

        String where2 = "title=?"+" AND "+"category =?" + " AND " + "assGoalId =?" + " AND " +"status=?"+ " AND " +"assigned_user_id=?";
        String arguments2[] = new String[]{
        		strTitle,
        		strCategory,
        		assGoalId,
        		strStatus, Long.toString(assignedUserId)
        };

        Cursor c = database.query(distinct, strTablename, columns, where2, arguments2,
                strGroupBy, strHaving, orderBy, limit);

        if (c != null && c.getCount() > 0) {
            c.moveToFirst();

            String strID = c.getString(c.getColumnIndex(strKey));
            c.close();

            // If the stored _id does not parse as a long, the result stays -1.
            try {
                intReturn = Long.parseLong(strID);
            } catch (Exception e) {

                e.printStackTrace();

            }

            return intReturn;
        }

        if(c != null) {
        	c.close();
        }

        return -1;
    }

    /**
     * The status IS NULL branch is needed because comparing NULL with != yields NULL rather than
     * true, so rows without a status would otherwise be left out of the count.
     */
    public int countLocations(String parent, String type) {
        int count = 0;

        Cursor c = database.query("ass_location", new String[] { "_id" },
                "parent=? AND type = ? AND (status IS NULL OR (status != 'deleted_forever' AND status != 'deleted'))",
                new String[] { parent, type }, null, null, null);

        if (c != null) {
            count = c.getCount();
            c.close();
        }

        return count;
    }

    public Cursor findTaskEvents(String assTaskId) {
	    	String strKey2 = "ass_rowid";
	    	String strKey3 = "parent";
	    	String strKey4 = "type";
	    	String strKey5 = "dateGT";
	    	String strKey8 = "account_name_for_calendar_provider";
	    	String strKey9 = "status";

    	String strTable = "taskevents";

    	// Grouping by dateGT gives one row per distinct start; minDateGT is the minimum within
    	// that group.
    	String groupBy = strKey5;

    	boolean distinct = true;

        // dateGT is converted to local time and cut to the day, so events earlier today still fall
        // inside the range.
        String strDateWhere = "date(dateGT, 'localtime') ";
        String strDateNowWhere = "date('"+DateTimeUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss", false)+"') ";
        // The fixed far-future bound makes the range effectively open-ended.
        String strDateMaxWhere = "date('2500-01-01 00:00:00')";

         Cursor mCursor =
        		database.query(distinct, strTable,
            	new String[] {
        		 "MIN("+strKey5+") as minDateGT",
        		 strKey2,
        		 strKey8,
        		 strKey9,
        		 strKey5,
        		 strKey4
		         },
			         strKey3 + "=?" +" AND "+ strKey9 + "!=?" + " AND "+ strKey9 + "!=?"+ " AND "+ strKey9 + " !=? "+ " AND " + strDateWhere + " BETWEEN " + strDateNowWhere +" AND "+ strDateMaxWhere ,
			         new String[] {
			        		 assTaskId,
			        		 "deleted",
			        		 "deleted_forever",
			        		 "completed"
				         	},
			         groupBy, null, null, null);

         if (mCursor != null) {
        	 mCursor.moveToFirst();
         }
         return mCursor;
    }

    /**
     * Retags every task that has both the old category and the old goal id. Returns true when at
     * least one row changed.
     */
    public boolean moveTasksToCategory(String oldCategory, String newCategory, String oldGoalId, String newGoalId) {
        String strDate = DateTimeUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss", true);

        ContentValues contentValues = new ContentValues();
        contentValues.put("category", newCategory);
        contentValues.put("assGoalId", newGoalId);
        contentValues.put("date", strDate);

        return database.update("tasks", contentValues, "category=? AND assGoalId=?",
                new String[] { oldCategory, oldGoalId }) > 0;
    }

    public boolean updateHolidayStatus(String strStatus, String strDescriptor) {
        String strDate = DateTimeUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss", true);

        ContentValues contentValues = new ContentValues();
        contentValues.put("status", strStatus);
        contentValues.put("date", strDate);

        return database.update("holidays", contentValues, "descriptor =?", new String[] { strDescriptor }) > 0;
    }

    /**
     * Rows with a NULL status fail the != test and do not count as existing.
     */
    public boolean hasGoalParentForAppointment(String appointmentId, String assGoalId) {
        Cursor c = database.query(true, "goal_parents_app_cp", new String[] { "_id" },
                "assGoalId=? AND appointment_id=? AND status != 'deleted_forever'",
                new String[] { assGoalId, appointmentId }, null, null, null, null);

        if (c != null && c.getCount() > 0) {
            c.close();
            return true;
        }

        if (c != null) {
            c.close();
        }

        return false;
    }

    public void addMissingStatusColumns() {
        String[] tables = { "deletedrepeats", "assignedtime", "purchases", "ass_attachments", "ass_location", "ass_notes",
                "ass_contacts", "reminders", "goal_parents_app_cp" };

        // The bound 9 is the length of tables; adding a name to the array without raising it
        // leaves that table unchecked.
        for (int i = 0; i < 9; i++) {
            String table = tables[i];
            // The hasColumn check lets this run repeatedly without adding a column twice.
            if (!hasColumn(table, "status")) {
                addStatusColumn(table);
            }
        }
    }

    /**
     * This removes rows rather than marking them. Returns true when any were deleted.
     */
    public boolean deleteRepeatInstances(String appointmentId) {
        return database.delete("repeating_appointments", "appointment_id=?", new String[] { appointmentId }) > 0;
    }

    public Cursor findCategories(String categoryType, String orderBy) {

        Cursor ret;
		// As with any != test, rows with a NULL status are excluded along with deleted ones.
		String where = "type=? AND status != 'deleted'";
		String key = "_id";
		String key2 = "title";
        String key3 = "type";
        String key4 = "status";
        String key5 = "date";
        String key6 = "isShared";
        String key7 = "hasFocus";

        boolean distinct= false ;

        String[] arrCols = new String[] {
                key, key2, key3, key4, key5, key6, key7
        };

        String[] whereArguments = new String[] {
                categoryType
        };

        String groupBy = null;
        String strHaving = null;

        ret =
                database.query(distinct, "categories", arrCols, where, whereArguments,
                groupBy, strHaving, orderBy, null);

        if (ret != null) {
            ret.moveToFirst();
        }

        return ret;
    }

    public Cursor findRepeatsBetween(String todayStart, String todayEnd) {

        Cursor ret;
		// This matches instances that start or end inside the range. One that starts before it and
		// ends after it matches neither branch.
		String strGV = "((date(dateGT, 'localtime') BETWEEN date(?) "+" AND "+"date(?))"+
				" OR (date(enddate, 'localtime') BETWEEN date(?) "+" AND "+"date(?)) ) " ;
        String key = "_id";
        String key2 = "title";
        String key3 = "enddate";
        String key4 = "dateGT";
        String key6 = "color";

        String strTable = "repeating_appointments";

        String orderBy = key4 +" ASC";

        boolean distinct= true ;
         strGV = strGV + " AND status =? ";
        String[] arrCols = new String[] {
        		key, key2, key3, key4, key6
        };

        // The arguments are start, end, start, end in placeholder order, then the status.
        String[] whereArguments = new String[] {
        		 todayStart,
        		 todayEnd,
        		 todayStart,
        		 todayEnd,
        		 "newAppRepeatInstance"
        };

        String groupBy = null;
        String strHaving = null;

        ret =
                database.query(distinct, strTable, arrCols, strGV, whereArguments,
                groupBy, strHaving, orderBy, null);

        if (ret != null) {
            ret.moveToFirst();
        }

        return ret;
    }

    /**
     * Returns the _id of the first exact match, or "" when there is none; the priority is bound as
     * decimal text.
     */
    public String findTaskIdWithPriority(String strTitle, String strCategory, String assGoalId, String strStatus, int intPriority, long assignedUserId) {

        String strResult = "";

        String strKey = "_id";

        String strTablename = "tasks";

        boolean distinct = false;
        String columns[] = new String[] { strKey };
        String strGroupBy = null;
        String strHaving = null;
        String orderBy = null;
        String limit = null;

        String where2 = "title=?"+" AND "+"category =?" + " AND " + "assGoalId =?" + " AND " +"status=?"+ " AND " +"priority=?"+ " AND " +"assigned_user_id=?";
        String arguments2[] = new String[]{
        		strTitle,
        		strCategory,
        		assGoalId,
        		strStatus,
                Integer.toString(intPriority),
        		Long.toString(assignedUserId)
        };

        Cursor c = database.query(distinct, strTablename, columns, where2, arguments2,
                strGroupBy, strHaving, orderBy, limit);

        if (c != null) {
           c.moveToFirst();
        }

        if (c!=null) {
            if (c.getCount() > 0) {

                strResult = c.getString(c.getColumnIndex(strKey));

            }
        }

        if (c!=null) {
            c.close();
        }

    	// A NULL _id is turned into "", so callers only need to test for an empty string.
    	if (strResult == null) strResult = "";

        return strResult;
    }

    public int countNotes(String parent, String type) {
        int count = 0;

        Cursor c = database.query("ass_notes", new String[] { "_id", "title" },
                "parent=? AND type = ? AND (status IS NULL OR (status != 'deleted_forever' AND status != 'deleted'))",
                new String[] { parent, type }, null, null, null);

        if (c != null) {
            count = c.getCount();
            c.close();
        }

        return count;
    }

    /**
     * Defaults to 1 when the task is missing or its priority is an empty string.
     */
    public int getTaskPriority(String taskId) {
        int priority = 1;

        Cursor c = database.query("tasks", new String[] { "priority" }, "_id = ?", new String[] { taskId },
                null, null, "_id DESC");

        if (c != null) {
            if (c.getCount() > 0) {
                c.moveToFirst();
                String strPriority = c.getString(c.getColumnIndex("priority"));
                if (strPriority.length() > 0) {
                    priority = DateTimeUtils.parseInt(strPriority);
                }
            }
            c.close();
        }

        return priority;
    }

    /**
     * Always returns true once table creation returns.
     */
    public boolean createAllTables() {
        DatabaseHelper.createTables(database);
        return true;
    }

    /**
     * Every task left in TimerStarted goes back to Now. Returns whether any row changed.
     */
    public boolean resetStartedTimers() {
        String strDate = DateTimeUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss", true);

        ContentValues contentValues = new ContentValues();
        contentValues.put("status", "Now");
        contentValues.put("date", strDate);

        return database.update("tasks", contentValues, "status=?", new String[] { "TimerStarted" }) > 0;
    }

    public boolean updateHolidayTitle(String strTitle, String strDescriptor) {
        String strDate = DateTimeUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss", true);

        ContentValues contentValues = new ContentValues();
        contentValues.put("title", strTitle);
        contentValues.put("date", strDate);

        return database.update("holidays", contentValues, "descriptor =?", new String[] { strDescriptor }) > 0;
    }

    public boolean hasGoalSpan(String dateGT, String endDate, String strStatus, String parent) {
        Cursor c = database.query(true, "goal_spans", new String[] { "_id" },
                "dateGT=? AND enddate=? AND status=? AND parent=?",
                new String[] { dateGT, endDate, strStatus, parent }, null, null, null, null);

        if (c != null && c.getCount() > 0) {
            c.close();
            return true;
        }

        if (c != null) {
            c.close();
        }

        return false;
    }

    public boolean hasNewSharingNotifications(){
    	boolean ret = false;

    	String strKey = "_id";
        String strKey2 = "log_date";

        String strGV = "status = 'new' AND log = 'SHARE_RECEIVED' OR log = 'COMMENT'";

        String strTable = "sharings_log";

        boolean tbl_exist = true;

        Cursor c =
                database.query(tbl_exist, strTable,
                new String[] {
				 strKey,
				 strKey2 ,
				 "status"
                },
                strGV,
                null, null, null, null, null);

         if ((c != null) && (c.getCount() > 0)) {

        	 ret = true;

         }

        return ret;
    }

    /**
     * Repeat instances are deleted outright first, even if the soft delete below matches no row.
     * The return value reflects only the appointments update.
     */
    public boolean deleteAppointment(String appointmentId) {
        deleteRepeatInstances(appointmentId);

        String strDate = DateTimeUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss", true);

        ContentValues contentValues = new ContentValues();
        contentValues.put("status", "deleted");
        contentValues.put("date", strDate);

        return database.update("appointments", contentValues, "_id=?", new String[] { appointmentId }) > 0;
    }

    /**
     * Returns one row per (category, assGoalId) pair, with CountCat holding that group's row
     * count, largest group first; the cursor is moved to its first row and the caller closes it.
     */
    public Cursor findCategoryCounts(String sortingMode, int priorityLevel, boolean excludeRepeating, long assignedUserId) {

        Cursor ret;
		String where = buildTaskFilterWhere(sortingMode, false, priorityLevel, excludeRepeating, assignedUserId);
		String key = "_id";
		String key2 = "category";
		String key3 = "assGoalId";
		String key4 = "isShared";

        String key100 = "CountCat";

    	String orderBy = "CountCat DESC";

        boolean distinct= false ;

        // _id and isShared are not grouped or aggregated, so SQLite takes their values from one
        // row of each group, not from any particular one.
        String[] arrCols = new String[] {
                key, key3, key2, key4, "COUNT("+key2+") as " + key100
        };

        String groupBy = key2 + ", " + key3;

        // COUNT(category) skips NULLs, so a group whose category is NULL counts 0 and is dropped
        // here.
        String strHaving = " CountCat > 0 ";

        // The built filter is passed with null arguments, so it must not contain any ?
        // placeholders.
        ret =
                database.query(distinct, "tasks", arrCols, where, null,
                groupBy, strHaving, orderBy, null);

        if (ret != null) {
            ret.moveToFirst();
        }

        return ret;
    }

    /**
     * Grouping by category yields each distinct category once, sorted alphabetically.
     */
    public Cursor findGoalCategories(String strStatus) {
        Cursor c = database.query("goals", new String[] { "category" }, "status=? ", new String[] { strStatus },
                "category", null, "category ASC");

        if (c != null) {
            c.moveToFirst();
        }

        return c;
    }

    /**
     * All six fields must match exactly; only the first row's _id is read.
     */
    public String findTaskEventId(String assRowId, String type, String parent, String dateGT, String endDate, String strStatus) {
        String strResult = "";

        Cursor c = database.query(true, "taskevents", new String[] { "_id" },
                "ass_rowid=? AND type=? AND parent=? AND dateGT = ? AND enddate=? AND status=?",
                new String[] { assRowId, type, parent, dateGT, endDate, strStatus }, null, null, null, null);

        if (c != null) {
            c.moveToFirst();
            if (c.getCount() > 0) {
                strResult = c.getString(c.getColumnIndex("_id"));
            }
            c.close();
        }

        // A NULL _id is returned as "", the same as when no row is found.
        if (strResult == null) strResult = "";

        return strResult;
    }

    public int countCacheSharings(String sharedUserEmail, String assId, String tableType, String userEmail) {
        int count = 0;

        // whereArgs follow placeholder order, not parameter order: sharedUserEmail is bound third
        // and userEmail fourth.
        Cursor c = database.query("cache_sharings", new String[] { "_id" },
                "assId =? AND table_type =? AND shared_user_email =? AND user_email =?",
                new String[] { assId, tableType, sharedUserEmail, userEmail }, null, null, null);

        if (c != null) {
            count = c.getCount();
            c.close();
        }

        return count;
    }

    /**
     * Defaults to 4 when the task is missing or sortingString is NULL, empty or not an integer.
     */
    public int getTaskSortingNumber(String taskId) {
        Cursor c = database.query("tasks", new String[] { "sortingString" }, "_id = ?", new String[] { taskId },
                null, null, "_id DESC");

        int sorting = 4;

        if (c != null) {
            if (c.getCount() > 0) {
                c.moveToFirst();
                String strSorting = c.getString(c.getColumnIndex("sortingString"));
                if (strSorting != null && strSorting.length() > 0) {
                    try {
                        // A non-numeric value is logged and the default is kept.
                        sorting = Integer.parseInt(strSorting);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
            }
            c.close();
        }

        return sorting;
    }

    /**
     * This empties all four tables with no status filter.
     */
    public void clearHelpData(){

        database.delete("concepts", null, null);

    	database.delete("bullets", null, null);

    	database.delete("bulletentries", null, null);

        database.delete("info", null, null);

    }

    /**
     * Upserts by app_widget_id: it inserts when no row exists, otherwise overwrites type and date.
     * It always returns 1, whatever the database calls do.
     */
    public long saveAppWidget(String strID, String strType){
        long ret = 1;

        String strColID = "app_widget_id";
        String strColType = "app_widget_type";

        String strDate = DateTimeUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss",
                true);

    	ContentValues widgetValues = new ContentValues();

    		widgetValues.put(strColID, strID);
    		widgetValues.put(strColType, strType);
    		widgetValues.put("date", strDate);

        if (!hasAppWidget(strID)) {
                database.insert("app_widgets", null, widgetValues);
        } else {

                database.update("app_widgets", widgetValues, strColID
                        + "=?", new String[] {
                            strID,
                        });
        }

		return ret;
	}

    public boolean updateNoteBody(String strBody, String noteId) {
        String strDate = DateTimeUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss", true);

        ContentValues contentValues = new ContentValues();
        contentValues.put("body", strBody);
        contentValues.put("date", strDate);

        return database.update("notes", contentValues, "_id =?", new String[] { noteId }) > 0;
    }

    public boolean hasInfoEntry(String entryId, String languageId, String parentId, String category) {
        Cursor c = database.query("info", new String[] { "_id" },
                "entryID=? AND languageID =? AND parentid=? AND category=?",
                new String[] { entryId, languageId, parentId, category }, null, null, null);

        if (c != null && c.getCount() > 0) {
            c.close();
            return true;
        }

        if (c != null) {
            c.close();
        }

        return false;
    }

    /**
     * Any SQLiteException from the query is taken to mean the sharing schema is absent; the catch
     * block creates it and reports false.
     */
    public boolean hasSharingsLogEntries() {
        boolean ret = false;

        try {
            Cursor c = database.query(true, "sharings_log", new String[] { "_id", "log_date", "status" },
                    "status != 'deleted'", null, null, null, null, null);

            if ((c != null) && (c.getCount() > 0)) {
                ret = true;
            }

            return ret;
        } catch (SQLiteException e) {
            // the sharing tables or columns are missing: set them up
            createSharingsLogTable();
            addSharingColumns("tasks");
            addSharingColumns("notes");
            addSharingColumns("goals");
            addSharingColumns("categories");
            addSharingColumns("assignedtime");
            addSharingColumns("goal_spans");
            addSharingColumns("ass_notes");
            addSharingColumns("ass_attachments");
            addSharingColumns("ass_contacts");
            addSharingColumns("ass_location");
            addSharingColumns("subtasks");
            addSharingColumns("subtasks");
            createSharingsTable();
            createCacheSharingsTable();
            createSharingUsersTable();
            createCommentsTable();
            return false;
        }
    }

    /**
     * This marks every attachment of the type deleted_forever; the rows themselves stay in the
     * table.
     */
    public boolean deleteAttachmentsByType(String strType) {

    	    	String strTable = "ass_attachments";
    	    	String strWhereCol = "type";

    	boolean bReturn = false;

    	String WHERE = strWhereCol+"= ?";
    	String[] selArray = new String[] {strType};

    	     String strDate = DateTimeUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss",
                     true);

    		ContentValues contentValues = new ContentValues();

    			contentValues.put("status", "deleted_forever");
    			contentValues.put("date", strDate);

    		int i = database.update(strTable, contentValues, WHERE,
                    selArray);

    		if (i > 0) {
    			bReturn = true;
    		}

    	return bReturn;
    }

    /**
     * Returns one row per category and goal pair; the cursor is moved to its first row.
     */
    public Cursor findTaskIds(String sortingMode, int priorityLevel, boolean removeRepeatingAppointments, long assignedUserId) {

        Cursor ret;

        String where = buildTaskFilterWhere(sortingMode, false, priorityLevel, removeRepeatingAppointments, assignedUserId);

		String strKey = "_id";
		String strKey3 = "assGoalId";
	    	String strKey2 = "category";

        String groupBy = strKey2 +", "+ strKey3;

         String[] asColumnsToReturn = new String[] {
        		 strKey, strKey3, strKey2
         };

		 ret = database.query("tasks", asColumnsToReturn, where, null, groupBy, "", null);

        if (ret != null) {
            ret.moveToFirst();
        }

        return ret;
    }

	/**
	 * Uses the allIncludingInactiveCompleted filter for the goal's tasks, newest _id first.
	 */
	public Cursor findTasksByGoal(String assGoalID, int priorityLevel, long assignedUserId) {
		String strKey = "_id";
		String strKey2 = "title";
		String strKey2a = "body";
		String strKey3 = "priority";
		String strKey4 = "status";
		String strKey5 = "date";
		String strKey6 = "category";
		String strKey7 = "tasktype";
		String strKey8 = "assGoalId";

		String OrderBy = strKey + " DESC";

		boolean distinct = false;

		String strStatusClause = buildTaskFilterWhere("allIncludingInactiveCompleted", false, priorityLevel, false, assignedUserId);

        DateTimeUtils.logMessage("strStatusClause: "+strStatusClause);

		// Only one argument is bound below, so the appended filter must contain no ? placeholders
		// or the argument count will not match.
		String strHaving = "assGoalId=? AND " + strStatusClause;

        String[] whereArguments = new String[] {
        		assGoalID
        };

        String[] arrCols = new String[] {
        		strKey, strKey2, strKey2a, strKey3, strKey4, strKey5, strKey6, strKey7, strKey8
        };

        String strTable = "tasks";

        Cursor ret = database.query(distinct, strTable, arrCols, strHaving, whereArguments,
                null, null, OrderBy, null);

        if (ret != null) {
            ret.moveToFirst();
        }

        return ret;
	}

    /**
     * Looks up appointments_google by appointment_id and returns the row's _id, or "" when none is
     * found.
     */
    public String findGoogleAppointmentId(String assTaskId) {
    	String strKey = "_id";
	    	String strKey2 = "appointment_id";

    	String strTable = "appointments_google";

    	boolean distinct = true;
    	String strReturn = "";

         Cursor mCursor =
        		database.query(distinct, strTable,
            	new String[] {
        		strKey
		         },
			         strKey2 + "=?",
			         new String[] {
			        		 assTaskId
				         	},
			         null, null, null, null);

         if (mCursor != null) {
        	 mCursor.moveToFirst();

        	 if (mCursor.getCount() > 0){

        		 strReturn = mCursor.getString(mCursor.getColumnIndex(strKey));

        	 }
        	 mCursor.close();

         }

         // A NULL _id is returned as "", the same as when no row matches.
         if (strReturn == null)
        	 strReturn = "";
		return strReturn;
    }

    public int countSharedTasks(long assignedUserId) {
        int count = 0;

        // This counts open tasks that are assigned to a user or have isShared of 1 or 2. A NULL
        // status fails the != tests, so those rows are not counted.
        Cursor c = database.query("tasks",
                new String[] { "_id", "title", "body", "priority", "status", "date", "category", "tasktype" },
                "status !='deleted' AND status !='deleted_forever' AND status !='completed' AND (assigned_user_id > 0 OR (isShared = 1 OR isShared = 2))",
                new String[0], null, null, null);

        if (c != null) {
            count = c.getCount();
            c.close();
        }

        return count;
    }

    public int getFirstSortingNumberOnDay(String date, String excludedTaskId) {
        Cursor c = database.query("tasks", new String[] { "sortingString", "title" },
                "_id!=? AND date(dateGT, 'localtime') = date(?, 'localtime')",
                new String[] { excludedTaskId, date }, null, null, "sortingString ASC");

        // MIN_VALUE is returned when no other task has dateGT on that local day.
        int sorting = Integer.MIN_VALUE;

        if (c != null) {
            if (c.getCount() > 0) {
                c.moveToFirst();
                sorting = c.getInt(c.getColumnIndex("sortingString"));
            }
            c.close();
        }

        return sorting;
    }

    public void clearSuggestions(){

        database.delete("suggestions", null, null);

    }

    /**
     * Overwrites all listed fields at once, so a null argument stores NULL in its column.
     */
    public boolean updateAppointment(String appointmentId, String strTitle, String strBody, String strPriority,
            String strCategory, String strStatus, String strTaskType, String dateGT, String strStartTime,
            String endDate, String strEndTime, String strReminder, String strRepeatXdays) {
        String strDate = DateTimeUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss", true);

        ContentValues contentValues = new ContentValues();
        contentValues.put("status", strStatus);
        contentValues.put("title", strTitle);
        contentValues.put("body", strBody);
        contentValues.put("priority", strPriority);
        contentValues.put("category", strCategory);
        contentValues.put("tasktype", strTaskType);
        contentValues.put("dateGT", dateGT);
        contentValues.put("starttime", strStartTime);
        contentValues.put("endtime", strEndTime);
        contentValues.put("enddate", endDate);
        contentValues.put("date", strDate);
        contentValues.put("reminder", strReminder);
        contentValues.put("repeatXdays", strRepeatXdays);

        return database.update("appointments", contentValues, "_id=?", new String[] { appointmentId }) > 0;
    }

    public boolean updateNoteCategory(String noteId, String strCategory) {
        String strDate = DateTimeUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss", true);

        ContentValues contentValues = new ContentValues();
        contentValues.put("category", strCategory);
        contentValues.put("date", strDate);

        return database.update("notes", contentValues, "_id=?", new String[] { noteId }) > 0;
    }

    public boolean hasLanguage(String languageId, String isoCode) {
        Cursor c = database.query("languages", new String[] { "_id" }, "languageID =? AND isoCode=?",
                new String[] { languageId, isoCode }, null, null, null);

        if (c != null && c.getCount() > 0) {
            c.close();
            return true;
        }

        if (c != null) {
            c.close();
        }

        return false;
    }

    /**
     * datetime() normalises both sides before comparing. If lastReceiverUpdate cannot be parsed,
     * datetime() gives NULL and nothing matches.
     */
    public boolean hasSharingsSince(String lastReceiverUpdate){

    	boolean ret = false;

    	String strKey = "_id";
        String strKey2 = "log_date";

        // The bound of 2500-01-01 makes the range open-ended.
        String strGV = "datetime(" +strKey2+") BETWEEN datetime(?) AND datetime('2500-01-01 00:00:00')";

        String strTable = "sharings_log";

        boolean tbl_exist = true;

        Cursor c =
                database.query(tbl_exist, strTable,
                new String[] {
				 strKey,
				 strKey2
                },
                strGV,
                new String[] {
                        lastReceiverUpdate
                }, null, null, null, null);

         if ((c != null) && (c.getCount() > 0)) {

        	 ret = true;

         }

        return ret;
    }

    public boolean deleteAttachment(String attachmentId) {
        String strDate = DateTimeUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss", true);

        ContentValues contentValues = new ContentValues();
        contentValues.put("status", "deleted");
        contentValues.put("date", strDate);

        return database.update("ass_attachments", contentValues, "_id=?", new String[] { attachmentId }) > 0;
    }

    public Cursor findCompletedTasks(String sortingMode, long assignedUserId) {

        Cursor ret;
		String key = "_id";
		String key2 = "title";
		String key3 = "priority";
		String key4 = "status";
		String key5 = "dateGT";
        String key6 = "category";
        String key7 = "assGoalId";
        String key8 = "sortingString";
        String key9 = "dateCompleted";
        String key10 = "assigned_user_name";
		String key11 = "assigned_user_id";

		// getAssignedUserClause is appended straight after the closing parenthesis, so its text
		// must begin with its own connector such as AND, or be empty.
		String where =  " ( "+key4 +"='completed'" +") " +getAssignedUserClause(assignedUserId);

		String orderBy = getTaskOrderBy(sortingMode, "completed");

        boolean distinct= true ;

        String[] arrCols = new String[] {
                key, key2, key3, key4, key5, key6, key7, key8, key9, key10, key11
        };

        // No placeholders are used in where, so the argument array stays empty.
        String[] whereArguments = new String[] {
        };

        String groupBy = null;
        String strHaving = null;

		ret =
                database.query(distinct, "tasks", arrCols, where, whereArguments, groupBy, strHaving, orderBy, null);

        if (ret != null) {
            ret.moveToFirst();
        }

        return ret;
    }

    public Cursor findTasksByStatusAndType(String type, String status, long assignedUserId) {

        Cursor ret;
		// Today's day is inlined as a literal. The first ? is status and the second is tasktype,
		// so whereArguments must keep that order.
		String where = "status=? AND tasktype =? AND date(dateGT, 'localtime') = date('" + DateTimeUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss", false)+"')" ;
        String key = "_id";
		String key2 = "title";
		String key2a = "body";
		String key3 = "priority";
		String key4 = "status";
		String key5 = "date";
		String key6 = "category";
		String key7 = "tasktype";

        boolean distinct= false ;

        String[] arrCols = new String[] {
                key, key2, key2a, key3, key4, key5, key6, key7
        };

        where = " ( "+where +") " +getAssignedUserClause(assignedUserId);

        String[] whereArguments = new String[] {
                status, ""+type
        };

        String orderBy = key +" DESC";
        String groupBy = null;
        String strHaving = null;

        ret =
                database.query(distinct, "tasks", arrCols, where, whereArguments, groupBy, strHaving, orderBy, null);

        if (ret != null) {
            ret.moveToFirst();
        }

        return ret;
    }

    /**
     * Returns a cursor moved to the first row; the caller closes it.
     */
    public Cursor findSharingUserByCloudId(long cloudUserId) {
        Cursor c = database.query("sharings", new String[] { "shared_user_email", "shared_user_name" },
                "shared_user_id_cloud = ?", new String[] { Long.toString(cloudUserId) }, null, null, null);

        if (c != null) {
            c.moveToFirst();
        }

        return c;
    }

    /**
     * Counts appointments for the task that are not deleted, deleted_forever or completed. A NULL
     * status is excluded as well.
     */
    public int countOpenAppointmentsForTask(String assTaskId) {
        int count = 0;

        Cursor c = database.query("appointments", new String[] { "_id" },
                "assTaskId=? AND status !=? AND status !=? AND status !=?",
                new String[] { assTaskId, "deleted", "deleted_forever", "completed" }, null, null, null);

        if (c != null) {
            count = c.getCount();
            c.close();
        }

        return count;
    }

    // last: highest sorting number in the range, otherwise the lowest
    public int getEdgeSortingNumber(String dateStart, String dateEnd, String excludedTaskId, boolean last) {
        Cursor c = database.query("tasks", new String[] { "sortingString", "title" },
                "_id!=? AND date(dateGT, 'localtime') BETWEEN date(?, 'localtime') AND date(?, 'localtime')",
                new String[] { excludedTaskId, dateStart, dateEnd }, null, null, "sortingString ASC");

        // The sentinel is MAX_VALUE when looking for the first and MIN_VALUE when looking for the
        // last, so callers can tell that no task was found.
        int sorting = !last ? Integer.MAX_VALUE : Integer.MIN_VALUE;

        if (c != null) {
            if (c.getCount() > 0) {
                if (last) {
                    // The rows are ordered ascending, so the last row holds the highest value and
                    // the first row the lowest.
                    c.moveToLast();
                } else {
                    c.moveToFirst();
                }
                sorting = c.getInt(c.getColumnIndex("sortingString"));
            }
            c.close();
        }

        return sorting;
    }

    /**
     * Matches title and dateGT as exact text, whatever the status.
     */
    public boolean hasRepeatInstance(String strTitle, String dateGT) {
        Cursor c = database.query("repeating_appointments", new String[] { "_id" }, "title=? AND dateGT=?",
                new String[] { strTitle, dateGT }, null, null, null);

        if (c != null) {
            c.moveToFirst();
            int count = c.getCount();
            c.close();
            if (count > 0) {
                return true;
            }
        }

        return false;
    }

    public boolean updateAppointmentBody(String appointmentId, String strBody) {
        String strDate = DateTimeUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss", true);

        ContentValues contentValues = new ContentValues();
        contentValues.put("body", strBody);
        contentValues.put("date", strDate);

        return database.update("appointments", contentValues, "_id=?", new String[] { appointmentId }) > 0;
    }
}
