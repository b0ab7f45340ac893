package com.selnevik.egoTimer;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import app.util.DateTimeUtils;

public class EgoTimerDatabase {

	public static String defaultOrder = "priority DESC";

	private SQLiteDatabase database;

	private Context context;

    /**
     * Static, so every instance shares the one helper that getInstance returns.
     */
    private static DatabaseHelper openHelper = null;

    /**
     * Must be called before any other method, since all of them use database.
     */
    public EgoTimerDatabase open() {
        openHelper = getInstance(context);
        database = openHelper.getWritableDatabase();
        return this;
    }

	/**
	 * Soft delete: every goal row is kept but marked deleted_forever with a new date. False means
	 * the table had no rows.
	 */
	public boolean markGoalsDeleted() {
        String currdate = DateTimeUtils.formatCurrentDate(
                "yyyy-MM-dd HH:mm:ss", true);
		ContentValues temp = new ContentValues();
		temp.put("status", "deleted_forever");
        temp.put("date", currdate);
		int cnt_rows = database.update("goals", temp, null, null);
		return cnt_rows > 0;
	}

    public Cursor getBullets(String pbullet_id, String language_id) {
        Cursor mCursor = database.query(true, "bullets",
                new String[] { "_id", "title", "body", "parentid",
                        "style", "date" },
                "parentid=? AND languageID=?", new String[] { pbullet_id,
                        language_id }, null, null, "entryID" + " DESC",
                null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }

    public Cursor getActiveTasksForGoal(String aCategory, String assGoalId,
                                        long assigned_user_id) {
        // The window starts the day after today and has no practical end. Example: run on
        // 2024-03-10, a task whose local dateGT date is 2024-03-11 or later passes, and today's
        // tasks do not.
        String sql_date_filter = "date(" + "dateGT"
                + ", 'localtime')  BETWEEN date('"
                + DateTimeUtils.addDaysToDate(1,
                DateTimeUtils.formatCurrentDate(
                        "yyyy-MM-dd HH:mm:ss",
                        false), "yyyy-MM-dd HH:mm:ss")
                + "') AND date('2500-01-01 00:00:00')";

        String selection = "category" + "=? AND " + "assGoalId"
                + "=? AND " + "status" + " != '" + "deleted"
                + "'" + " AND " + "status" + " !='"
                + "deleted_forever" + "'" + " AND " + "status"
                + "!='" + "completed" + "' AND " + "status" + "!='" + "inactive" + "' AND  "
                + sql_date_filter;

        // The condition is wrapped in parentheses so that whatever getAssignedUserClause appends
        // combines with all of it as one group.
        selection = " ( " + selection + ") "
                + getAssignedUserClause(assigned_user_id);

        Cursor mCursor = database.query(

                true,
                "tasks",
                new String[] { "_id", "title", "status", "body",
                        "priority", "date", "category", "tasktype",
                        "starttime", "dateGT" },
                selection,
                new String[] { aCategory, assGoalId }, null, null, null, null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }

    public String findGoalId(String aTitle, String aCategory, String rank,
			String aParent) {

		String where = "";
		String[] selectArgs;
		// An empty parent matches goals whose parent is stored as '' or 0. Otherwise the parent is
		// bound as a fourth argument, and selectArgs must stay in placeholder order.
		if (!DateTimeUtils.isNotEmpty(aParent)) {
			// goals without a parent
			where = " ( parent = '' OR parent = 0 )";
			selectArgs = new String[] { aTitle, aCategory, rank };
		} else {
			where = "parent =?";
			selectArgs = new String[] { aTitle, aCategory, rank, aParent };
		}
		Cursor mCursor = database.query("goals", new String[] { "_id" },
				"title" + "=? AND category =? AND rank=? AND " + where,
				selectArgs, null, null,
				null);
		// Only the first matching _id is returned. "" means no match, and null from the cursor is
		// also mapped to "".
		String result = "";
		if (mCursor != null) {
			mCursor.moveToFirst();
			if (mCursor.getCount() > 0) {
				result = mCursor.getString(mCursor
						.getColumnIndex("_id"));
			}
			mCursor.close();
		}
		if (result == null) {
			result = "";
		}
		return result;
	}

    public String getNoteTitle(String aId) {
        Cursor mCursor = database.query(true, "notes", new String[] {
                        "_id", "title", "dateGT"}, "_id" + "=?",
                new String[] { aId }, null, null, null, null);
        String result = "";
        if (mCursor != null) {
            mCursor.moveToFirst();
            if (mCursor.getCount() > 0) {
                result = mCursor.getString(mCursor
                        .getColumnIndex("title"));
            }
            mCursor.close();
        }
        if (result == null)
            result = "";
        return result;
    }

    /**
     * Returns null for an empty id, so callers must check for null before using the cursor.
     */
    public Cursor getTaskEventsByAssRowId(String ass_rowID) {
        if (!DateTimeUtils.isNotEmpty(ass_rowID))
            return null;

        // Like the other Cursor getters, this returns the cursor moved to the first row. The
        // caller owns it and must close it.
        Cursor mCursor = database.query(true, "taskevents", new String[] {
                        "_id", "status", "parent" }, "ass_rowid"
                + "=?", new String[] { ass_rowID }, null, null, null, null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }

    /**
     * The result is true only when all three columns were added; any SQLException from one of them
     * turns it false.
     */
    public boolean isSyncEnabled() {
        // every step runs, even when an earlier one failed
        boolean canAdd = addRepeatsEnddateColumn();

        canAdd = addRepeatsCountColumn() && canAdd;

        canAdd = addIntervalColumn() && canAdd;

        return canAdd;
    }

    public boolean saveTask(String cloudID, String title, String body,
    		int priority, String tasktype, String category,
			String status, String starttime, String sGT, String assGoalID, String isRoutineMo, String isRoutineTu, String isRoutineWe, String isRoutineTh, String isRoutineFr, String isRoutineSa, String isRoutineSu, String dateCompleted, String endTime, String endDate, String sortingString, String repeatXDays, String reminderID, String googleTaskColor, String googleTaskID, String googleTasklistID, String date, boolean isEpochSync, int isShared, long assigned_user_id, String assigned_user_name) {

        // A task with an empty title is never written, yet true is returned as if the save had
        // worked.
        if (!DateTimeUtils.isNotEmpty(title))
            return true;
        String cloud_sync_date = DateTimeUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss", true); 
        
        ContentValues values = new ContentValues();
        values.put("cloudID", cloudID);
        values.put("title", title);
        values.put("body", body);
        values.put("priority", priority);
        values.put("tasktype", tasktype);
		values.put("category", category);
		values.put("status", status);
		values.put("starttime", starttime);
		values.put("dateGT", sGT);
		values.put("assGoalId", assGoalID);
		
		values.put("isRoutine"+"Mo", isRoutineMo);
		values.put("isRoutine"+"Tu", isRoutineTu);
		values.put("isRoutine"+"We", isRoutineWe);
		values.put("isRoutine"+"Th", isRoutineTh);
		values.put("isRoutine"+"Fr", isRoutineFr);
		values.put("isRoutine"+"Sa", isRoutineSa);
		values.put("isRoutine"+"Su", isRoutineSu);
		values.put("dateCompleted", dateCompleted);

        values.put("endtime", endTime);
        values.put("enddate", endDate);

        values.put("sortingString", sortingString);
        values.put("repeatXdays", repeatXDays);

        values.put("reminderID", reminderID);
        values.put("googleID", googleTaskID);
        values.put("google_tasklist_ID", googleTasklistID);
        
        // -2 means "leave as is": the column is left out, so an update keeps the stored value and
        // an insert gets the column default.
        if (isShared != -2) 
        	values.put("isShared", isShared);

        if (assigned_user_id != -2) 
        	values.put("assigned_user_id", assigned_user_id);

        values.put("color", googleTaskColor);
        values.put("assigned_user_name", assigned_user_name);
        // With epoch sync, both date and last_cloud_sync_date get the fixed value "2010-01-01
        // 00:00:00" instead of the caller's date and the current time.
        date = (isEpochSync ? "2010-01-01 00:00:00" : date);
        values.put("date", date );
        values.put("last_cloud_sync_date", (isEpochSync ? "2010-01-01 00:00:00" : cloud_sync_date));

        // Match order is cloudID, then googleID, then the title/category/goal/status/priority/user
        // key, and only then insert. Reordering changes which row a task merges into.
        if (existsByCloudId("tasks", cloudID)) {

        	if (title.equals("Help pages on website"))
            {
                DateTimeUtils
                        .logMessage(" UPDATE Help pages on website");
            }

            int affected_rows = database.update("tasks", values,
                    "cloudID" + "=?", new String[] { cloudID });

            return affected_rows > 0;
        } else if (existsGoogleId("tasks", googleTaskID)) {

            int affected_rows = database.update("tasks", values,
            		"googleID=?",
                    new String[] { googleTaskID });
            return affected_rows > 0;
        } else {
            // On a key match only the cloudID is stored on the found row. All other values built
            // above are dropped.
            if (taskExists(title, category, assGoalID, status, priority,
                    assigned_user_id)) {

                String task_id = findTaskIdWithPriority(title, category,
                		assGoalID, status, priority,
                        assigned_user_id);
                return setCloudId("tasks",
                        task_id, cloudID);
            } else {
                // googleID is blanked on insert, overriding googleTaskID. A task reaching this
                // branch had no row with that googleID anyway.
                values.put("googleID", "");
                values.put("timerTime", "900000");

                long rowId = database.insert("tasks", null, values);
                return rowId > 0;
            }
        }
	}

    /**
     * Moves every goal from the old category to the new one and stamps the date. False when no
     * goal had the old category.
     */
    public boolean updateGoalsCategory(String newCategory, String pOldCategory) {
        String currdate = DateTimeUtils.formatCurrentDate(
                "yyyy-MM-dd HH:mm:ss", true);
        ContentValues temp = new ContentValues();
        temp.put("category", newCategory);
        temp.put("date", currdate);
        int cnt_rows = database.update("goals", temp, "category =?",
                new String[] { pOldCategory });
        return cnt_rows > 0;
    }

    public boolean existsBulletEntry(String aEntryId, String aLangId,
			String aParentBulletId) {
		Cursor mCursor = database.query("bulletentries",
				new String[] { "_id" }, "entryID"
						+ "=? AND languageID =? AND parentbulletid=?",
				new String[] { aEntryId, aLangId, aParentBulletId }, null,
				null, null);
		// The cursor is closed on both the found and the not-found path.
		if (mCursor != null && mCursor.getCount() > 0) {
			mCursor.close();
			return true;
		}
		if (mCursor != null) {
			mCursor.close();
		}
		return false;
	}

    /**
     * The ALTER throws SQLException when the column already exists, and the result is then false.
     * No type is given, which SQLite allows.
     */
    public boolean addDateCompletedColumn() {
		boolean result = true;
		try {
			database.execSQL("ALTER TABLE tasks ADD COLUMN dateCompleted");
		} catch (SQLException e) {

			result = false;
		}
		return result;
	}

    /**
     * Unlike the mark* methods, this removes holiday rows physically.
     */
    public void deleteHolidays() {
        database.delete("holidays", null, null);
    }

    public Cursor getGoogleAppointments() {
        String selection = "status" + " != '" + "deleted" + "'"
                + " AND " + "status" + " !='"
                + "deleted_forever" + "'";
        // An empty column array makes SQLite select all columns.
        Cursor mCursor = database.query(true, "appointments_google",
                new String[] {}, selection, null, null, null, null, null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }

    public Cursor getTasksByCategoryAndGoal(String aCategory, String assGoalId,
                                            long assigned_user_id) {
        // The window runs from 2010-01-01 through today, by local date. It meets
        // getActiveTasksForGoal's window, which starts tomorrow, with no overlap.
        String sql_date_filter = "date(" + "dateGT"
                + ", 'localtime')  BETWEEN date('2010-01-01 00:00:00') AND "
                + "date('"
                + DateTimeUtils.formatCurrentDate(
                "yyyy-MM-dd HH:mm:ss", false) + "')";

        String selection = "category" + "=? AND " + "assGoalId"
                + "=? AND " + "status" + " != '" + "deleted"
                + "'" + " AND " + "status" + " !='"
                + "deleted_forever" + "'" + " AND " + "status"
                + "!='" + "completed" + "' AND " + "status" + "!='" + "inactive" + "' AND  " + "("
                + sql_date_filter + ")";

        selection = " ( " + selection + ") "
                + getAssignedUserClause(assigned_user_id);

        Cursor mCursor = database.query(

                true,
                "tasks",
                new String[] { "_id", "title", "status", "body",
                        "priority", "date", "category", "tasktype",
                        "starttime", "dateGT" },
                selection,
                new String[] { aCategory, assGoalId }, null, null, null, null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;

    }

    public String findGoalParentId(String appointmentID, String assGoalId) {
        Cursor mCursor = database.query(true, "goal_parents_app_cp",
                new String[] { "_id" }, "appointment_id" + "=? AND "
                        + "assGoalId" + "=?", new String[] {
                        appointmentID, assGoalId }, null, null, null, null);
        String result = "";
        if (mCursor != null) {
            mCursor.moveToFirst();
            if (mCursor.getCount() > 0) {
                result = mCursor.getString(mCursor
                        .getColumnIndex("_id"));
            }
            mCursor.close();
        }
        if (result == null)
            result = "";
        return result;
    }

	// ---retrieves the non-diary notes of a category
	public Cursor getNotesByCategory2(String aCategory) {
		// "type IS NULL" is needed because in SQL, NULL != 'type_diary' is not true, so untyped
		// notes would drop out without it.
		Cursor mCursor = database.query("notes", new String[] { "_id",
				"title", "body", "priority", "type", "status",
                "date"}, "status!= 'deleted' AND status !='deleted_forever' AND " + "category" + " =? AND ( " + "type" + " IS NULL OR " + "type" + "!=? )", new String[]{aCategory, "type_diary"},
                null, null, "date"+" DESC");
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}

    public Cursor getTaskEventsForDate(String pDate) {
        // Only the date part of dateGT is compared. The 'localtime' modifier used by the other
        // date filters is not applied here.
        Cursor mCursor = database.query(true, "taskevents", new String[] {
                "ass_rowid", "account_name_for_calendar_provider", "parent", "status", "dateGT", "type" }, "date("
                + "dateGT" + ") = date(?)", new String[] { String.valueOf(pDate) },
                null, null, null, null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }

	public boolean isReady() {
		return addAssocCalendarColumn();
	}

    /**
     * Match order is cloudID, then an identical event (row id, type, parent, dates, status), then
     * insert. On an identical-event match only the cloudID is set.
     */
    public boolean saveTaskEvent(String cloudID, String sdate, String enddate,
			String status, String taskype, String parentID, String assrowid, String date) {

		String cloud_sync_date = DateTimeUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss", true);
        ContentValues values = new ContentValues();

        values.put("cloudID", cloudID);

		values.put("status", status);
		values.put("ass_rowid", assrowid);
		values.put("dateGT", sdate);
        values.put("enddate", enddate);
		values.put("parent", parentID);
        values.put("type", taskype);
		values.put("date", date);

		// The sync date is always the current time. Unlike saveTask, there is no epoch option
		// here.
		values.put("last_cloud_sync_date", cloud_sync_date);

		boolean exists = existsByCloudId("taskevents", cloudID);

		// try update
		if (exists) { // update

            int affected_rows = database.update("taskevents", values,
                    "cloudID" + "=?", new String[] { cloudID });

            return affected_rows > 0;

		} else if (hasTaskEvent(assrowid, taskype, parentID, sdate, enddate,
				status)) {
			
			String value = findTaskEventId(assrowid, taskype, parentID, sdate, enddate,
					status);
			return setCloudId("taskevents",
					value, cloudID);
			
		} else {

            long rowId = database.insert("taskevents", null, values);
            return rowId > 0;
        }

	}

    /* Google calendars */
	public long updateGoogleCalendarSync(String id_calendar, String new_date) {
		String currdate = DateTimeUtils.formatCurrentDate(
				"yyyy-MM-dd HH:mm:ss", true);
		// create new values
		ContentValues values = new ContentValues();
		values.put("date_last_sync", new_date);
		values.put("date", currdate);
		// update the values
		database.update("google_calendars", values, "googleID=?",
				new String[] { id_calendar });
		return 0l;
	}

	public boolean existsCategory(String aTitle, String aType,
			String aStatus) {
		Cursor mCursor = database.query(true, "categories",
				new String[] { "_id" }, "title"
						+ "=? AND type=? AND status=?", new String[] { aTitle,
						aType, aStatus }, null, null, null, null);
		if (mCursor != null && mCursor.getCount() > 0) {
			mCursor.close();
			return true;
		}
		if (mCursor != null) {
			mCursor.close();
		}
		return false;
	}

    /**
     * table_name is placed into the SQL text, not bound, so it must be an existing table name.
     * Existing rows read the DEFAULT 0.
     */
    public boolean addShareColumn(String table_name) {

        String colname = "isShared";

        boolean result = true;
        try {
            // Example: "tasks" gives "ALTER TABLE tasks ADD COLUMN isShared integer DEFAULT 0".
            String addColumn = "ALTER TABLE " + table_name
                    + " ADD COLUMN " + colname + " integer DEFAULT 0";
            database.execSQL(addColumn);

        } catch (SQLException e) {

            result = false;
            e.printStackTrace();
        }
        return result;
    }

    public boolean markNotesDeleted() {
        String currdate = DateTimeUtils.formatCurrentDate(
                "yyyy-MM-dd HH:mm:ss", true);
        ContentValues temp = new ContentValues();
        temp.put("status", "deleted_forever");
        temp.put("date", currdate);
        // Notes whose type is NULL fail "type != ?" in SQL and so keep their status.
        int cnt_rows = database.update("notes", temp,
                "type" + "!=?", new String[] { "type_diary" });
        return cnt_rows > 0;
    }

    public Cursor getAppointmentIds() {

        Cursor mCursor = database.query(true, "appointments_google",
                new String[] { "appointment_id" }, null, null, null, null,
                null, null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }

    public Cursor getActiveTasksByGoalParent(String category, String assGoalId,
                                             long assigned_user_id) {
        // Same status and user filter as the dated task queries, but with no date window, so past
        // and future tasks are both returned.
        String selection = " ( "
                + "category"
                + "=? AND "
                + "assGoalId"
                + "=? AND "
                + "status"
                + "!='"
                + "inactive"
                + "' AND "
                + "status"
                + " != '"
                + "deleted"
                + "'"
                + " AND "
                + "status"
                + " !='"
                + "deleted_forever"
                + "'"
                + " AND "
                + "status"
                + "!='"
                + "completed"
                + "') "
                + getAssignedUserClause(assigned_user_id);

        Cursor mCursor = database.query(true, "tasks", 
        		new String[] { "_id", "title", "status", "body", "priority", "date", "category", "tasktype", "starttime", "dateGT" },
                selection,
                new String[] { category, assGoalId },
                null, null, null, null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }

	public String findNoteId(String aTitle, String aBody, String aStatus,
			String aCategory, String aTaskType, String aSaveDate) {
		Cursor mCursor;
		// Diary notes with a save date are also matched on status and dateGT. Other notes ignore
		// status but still require an equal type.
		if (DateTimeUtils.isNotEmpty(aSaveDate) && aTaskType != null
				&& aTaskType.equals("type_diary")) {
			mCursor = database.query("notes", new String[] { "_id" },
					"title"
							+ "=? AND body =? AND status =? AND category =? AND type =? AND dateGT=?",
					new String[] { aTitle, aBody, aStatus, aCategory,
							aTaskType, aSaveDate }, null, null, null);
		} else {
			mCursor = database.query("notes", new String[] { "_id" },
					"title"
							+ "=? AND body =? AND category =? AND type =?",
					new String[] { aTitle, aBody, aCategory, aTaskType }, null,
					null, null);
		}
		String result = "";
		if (mCursor != null) {
			mCursor.moveToFirst();
			if (mCursor.getCount() > 0) {
				result = mCursor.getString(mCursor
						.getColumnIndex("_id"));
			}
			mCursor.close();
		}
		if (result == null) {
			result = "";
		}
		return result;
	}

    public int countAttachments(String parent, String type) {

        // A NULL status counts as active, which is why it is tested explicitly; "status != ..."
        // alone would exclude those rows.
        Cursor s_cursor = database.query("ass_attachments",
                new String[] { "_id" }, "parent" + "=? AND "
                        + "type" + " = ? AND "
                        + "(status IS NULL OR (status != '"
                        + "deleted_forever" + "' AND status != '"
                        + "deleted" + "'))", new String[] { parent,
                        type }, null, null, null);
		int count = 0;
		if (s_cursor != null) {
			count = s_cursor.getCount();
			s_cursor.close();
		}
		return count;
	}

    public Cursor getTaskEventsForParent(String parentID) {

        // Rows with a NULL status are excluded, because every "status != ?" test is not true for
        // NULL.
        Cursor mCursor = database.query(true, "taskevents", new String[] {
                "ass_rowid", "account_name_for_calendar_provider", "status",
                "dateGT", "type" }, "parent"
                + "=? AND " + "status" + "!=? AND " + "status" + "!=? AND " + "status" +" !=? ",
                new String[] {
                        parentID, "deleted",
                        "deleted_forever", "completed" },
                null, null, "dateGT"+" ASC", null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }

    /**
     * Every sharings_log row is set to "deleted". This is a different status from the
     * deleted_forever used for goals, notes and tasks.
     */
    public boolean markSharingsDeleted() {
        String currdate = DateTimeUtils.formatCurrentDate(
                "yyyy-MM-dd HH:mm:ss", true);
        ContentValues temp = new ContentValues();
        temp.put("status", "deleted");
        temp.put("date", currdate);
        int cnt_rows = database.update("sharings_log", temp, null, null);
        return cnt_rows > 0;
    }

    /**
     * The return value is always 0, whatever the update affected.
     */
    public long updateGoogleCalendarStatus(String id_calendar, String new_status) { 
    	String currdate = DateTimeUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss", true);
		// create new values
		ContentValues values = new ContentValues();
		values.put("status", new_status);
		values.put("date", currdate);
		// update the values
		database.update("google_calendars", values, "googleID=?", new String[] { id_calendar });
		return 0l;
    }

    public boolean existsConcept(String aEntryId, String aLangId,
			String aParentBulletId) {
		Cursor mCursor = database.query("concepts",
				new String[] { "_id" }, "entryID"
						+ "=? AND languageID =? AND parentid=?", new String[] {
						aEntryId, aLangId, aParentBulletId }, null, null, null);
		if (mCursor != null && mCursor.getCount() > 0) {
			mCursor.close();
			return true;
		}
		if (mCursor != null) {
			mCursor.close();
		}
		return false;
	}

    public boolean addLoginPasswordColumn() {
        boolean result = true;
		try {
			database.execSQL("ALTER TABLE config ADD COLUMN "
                    + "loginPassword"); 
		} catch (SQLException e) {
			result = false;
		}
		return result;
	}

    // sets the status of all to deleted_forever
	public boolean deleteRepeatingAppointments() {
		String currdate = DateTimeUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss", true);
		ContentValues temp = new ContentValues();
		temp.put("status", "deleted_forever");
		temp.put("date", currdate);
		int cnt_rows = database.update("repeating_appointments", temp, null, null);
		return cnt_rows > 0;
	}

    public Cursor getUnsyncedGoogleAppointments() {

        // A row counts as unsynced when googleID is NULL or the empty string.
        Cursor mCursor = database.query(true, "appointments_google",
                new String[] {}, "googleID IS NULL OR googleID= ''", null,
                null, null, null, null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }

    public Cursor getRoutineTasks(String status) {
        // Routine flags are stored as the text 'true', as saveTask puts them as strings. A task
        // qualifies when any weekday flag is 'true'.
        Cursor mCursor = database.query(true, "tasks",
                new String[] { "_id", "title", "status", "body",
                        "priority", "date", "category", "tasktype",
                        "starttime", "dateGT", "dateCompleted",
                        "isRoutine" + "Mo",
                        "isRoutine" + "Tu",
                        "isRoutine" + "We",
                        "isRoutine" + "Th",
                        "isRoutine" + "Fr",
                        "isRoutine" + "Sa",
                        "isRoutine" + "Su",
                        "repeatXdays" },
                "status"
                        + "=? AND ("
                        + "isRoutine"
                        + "Mo"
                        + " = 'true' OR "
                        + "isRoutine"
                        + "Tu"
                        + " = 'true' OR "
                        + "isRoutine"
                        + "We"
                        + " = 'true' OR "
                        + "isRoutine"
                        + "Th"
                        + " = 'true' OR "
                        + "isRoutine"
                        + "Fr"
                        + " = 'true' OR "
                        + "isRoutine"
                        + "Sa"
                        + " = 'true' OR "
                        + "isRoutine" + "Su" + " = 'true')",
                new String[] { status }, null, null, null, null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }

    public String findSpareTimeId(String title, String type) {

        Cursor mCursor = database.query("sparetime",
                new String[] { "_id" }, "title" + "=? AND type =?",
                new String[] { title, type }, null, null, null);
        String result = "";
        if (mCursor != null) {
            mCursor.moveToFirst();
            if (mCursor.getCount() > 0) {
                result = mCursor.getString(mCursor
                        .getColumnIndex("_id"));
            }
            mCursor.close();
        }
        if (result == null) {
            result = "";
        }
        return result;
    }

    public int countContacts(String parent, String type) {

        Cursor s_cursor = database.query("ass_contacts",
                new String[] { "_id" }, "parent" + "=? AND "
                        + "type" + " = ? AND "
                        + "(status IS NULL OR (status != '"
                        + "deleted_forever" + "' AND status != '"
                        + "deleted" + "'))", new String[] { parent,
                        type }, null, null, null);
		int count = 0;
		if (s_cursor != null) {
			count = s_cursor.getCount();
			s_cursor.close();
		}
		return count;
	}

    /* get task events from the start date on */
	public Cursor getTaskEventsInRange(String parentID) {

        // Task events are taken from the start of the current week onward, ordered by dateGT.
        String current_date = DateTimeUtils.getStartOfWeekString();

        String where = "parent" + "=? AND " + "status" + "!=? AND "
                + "status" + "!=? AND " + "status" + " !=? "
                + " AND date(" + "dateGT"
                + ", 'localtime')  BETWEEN datetime('" + current_date
                + "') AND datetime('2500-01-01 00:00:00')";

        Cursor mCursor = database.query(true, "taskevents",
                new String[] { "ass_rowid", "account_name_for_calendar_provider",
                        "status", "dateGT", "type" }, where,
                new String[] { parentID, "deleted",
                        "deleted_forever", "completed" },
                null, null, "dateGT"+" ASC", null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }

    /* Purchases */
    public boolean hasPurchase(String id) {

        String selection = "goalID" + "=?";

        Cursor mCursor = database.query("purchases", new String[] {
                "_id", "goalID", "dateGT" }, selection,
                new String[] { id }, null, null, null);
        if (mCursor != null) {
            mCursor.moveToFirst();

            int x = mCursor.getCount();

            if (x > 0)
                return true;
        }

		return false;
	}

    /**
     * Marks every sharings_log row as seen, with no filter. False only when the table is empty.
     */
    public boolean markSharingsSeen() {
        String currdate = DateTimeUtils.formatCurrentDate(
                "yyyy-MM-dd HH:mm:ss", true);
        ContentValues temp = new ContentValues();
        temp.put("status", "seen");
        temp.put("date", currdate);
        int cnt_rows = database.update("sharings_log", temp, null, null);
        return cnt_rows > 0;
    }

    /**
     * The return value is always 0. The affected row count is not reported.
     */
    public long updateGoogleTasksAccountSync(String assoc_account,
                                             String new_date) {
        String currdate = DateTimeUtils.formatCurrentDate(
                "yyyy-MM-dd HH:mm:ss", true);
        // create new values
        ContentValues values = new ContentValues();
        values.put("date_last_sync", new_date);
        values.put("date", currdate);
        // update the values
        database.update("google_tasks_accounts", values, "assoc_account=?",
                new String[] { assoc_account });
        return 0l;
    }

    public boolean existsGoal(String aTitle, String aParent, String aType,
                              String aCategory, String aRank) {

        // aParent is compared exactly, so an empty parent matches only rows storing the same
        // value, unlike findGoalId's '' or 0 handling.
        String selection = "title" + "=? AND " + "goaltype" + " =? AND "
                + "category" + "=? AND " + "rank" + "=? AND "
                + "parent" + "=?";
        Cursor mCursor = database.query(true, "goals",
                new String[] { "_id" }, selection, new String[] {
                        aTitle, aType, aCategory, aRank, aParent }, null, null,
                null, null);
        if (mCursor != null && mCursor.getCount() > 0) {
            mCursor.close();
            return true;
        }
        if (mCursor != null) {
            mCursor.close();
        }
        return false;
    }

    /**
     * Each hasColumn check keeps the ALTER from running again on an existing column. The method
     * returns true whatever the add calls report.
     */
    public boolean ensureCloudColumns() {

       if (!hasColumn("goals", "cloudID"))
           addCloudIdColumn("goals");
       if (!hasColumn("appointments", "cloudID"))
           addCloudIdColumn("appointments");
       if (!hasColumn("sparetime", "cloudID"))
           addCloudIdColumn("sparetime");
       if (!hasColumn("notes", "cloudID"))
           addCloudIdColumn("notes");
       if (!hasColumn("categories", "cloudID"))
           addCloudIdColumn("categories");
       if (!hasColumn("deletedrepeats", "cloudID"))
           addCloudIdColumn("deletedrepeats");
       if (!hasColumn("purchases", "cloudID"))
           addCloudIdColumn("purchases");
       if (!hasColumn("assignedtime", "cloudID"))
           addCloudIdColumn("assignedtime");
       if (!hasColumn("ass_notes", "cloudID"))
           addCloudIdColumn("ass_notes");
       if (!hasColumn("reminders", "cloudID"))
           addCloudIdColumn("reminders");

       if (!hasColumn("purchases", "date"))
           addPurchaseDateColumn();

       if(!hasColumn("config", "loginPassword"))
           addLoginPasswordColumn();

        return true;
    }

    /**
     * Every task is marked deleted_forever, with no where clause. The rows stay in the table.
     */
    public boolean markTasksDeleted() {
        String currdate = DateTimeUtils.formatCurrentDate(
                "yyyy-MM-dd HH:mm:ss", true);
        ContentValues temp = new ContentValues();
        temp.put("status", "deleted_forever");
        temp.put("date", currdate);
        int cnt_rows = database.update("tasks", temp, null, null);
        return cnt_rows > 0;
    }

	// ---retrieves all categories that are not deleted
    public Cursor getCategories2() {
		Cursor mCursor = database.query("categories", new String[] {
                "_id", "title", "type", "status",
                "date", "isShared" }, "status!= 'deleted' AND status !='deleted_forever'",
                null, null, null, "_id"+" DESC");
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}

}
