package com.selnevik.egoTimer;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import app.util.DateTimeUtils;

import com.selnevik.egoTimer.Edit.EditAppointment;

public class EgoTimerDatabase {

	public static String defaultOrder = "priority DESC";

	private SQLiteDatabase database;

	/**
	 * Returns "" when no subtask has this _id. A NULL parent column is returned as is.
	 */
	public String getSubtaskParent(String id) {
		Cursor mCursor = database
				.query("subtasks",
						new String[] { "parent" },
						"_id=?",
						new String[] { id }, null, null, null);

		String name = "";

		if (mCursor != null) {

			mCursor.moveToFirst();

			if (mCursor.getCount() > 0) {
				name = mCursor.getString(mCursor
						.getColumnIndex("parent"));
			}

			mCursor.close();
		}
		return name;
	}

public Cursor getActiveParents(String tablename) {

		// Rows with a NULL status are kept explicitly, because a != comparison against NULL is
		// never true in SQL. tablename is written into the SQL text, so it must be a table name; a
		// selection argument cannot stand in for one.
		String query = "select parent from "+tablename + " WHERE type = '"+EditAppointment.eventType+"' AND (status IS NULL OR (status!= 'deleted_forever' AND status!= 'deleted'))" ;

		Cursor c = database.rawQuery(query, null);

		return c;
	}

/**
 * Saves a note; an empty title is skipped and counts as success.
 *
 * @param dateToSave sorting date of the note
 * @param latestDate stored as the note's date
 * @param isShared -2 leaves the shared flag unset
 */
public boolean saveNote(String cloudID, String title, String text, int priority, String dateToSave, String category, String status, String type, String parent, String latestDate, int isShared) {
	boolean writeSuccess = true;

	// Computed before the title check, so it is ignored when the title is empty.
	String last_cloud_sync_date = DateTimeUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss", true);

	if (DateTimeUtils.isNotEmpty(title)) {
		String time = dateToSave;

		ContentValues args = new ContentValues();
		args.put("cloudID", cloudID);
		args.put("title", title);
		args.put("body", text);
		args.put("type", type);
		args.put("priority", priority);
		args.put("category", category);
		args.put("status", status);
		args.put("dateGT", time);
		args.put("parent", parent);
		if (isShared!= -2) {
			args.put("isShared", isShared);
		}
		args.put("date", latestDate);
		args.put("last_cloud_sync_date", last_cloud_sync_date);

		long res = 0;

		// A match on cloudID wins. Otherwise an identical local note only gets the cloud ID
		// attached, and its other fields are not overwritten.
		if (existsByCloudId("notes", cloudID)) {
			res = database.update("notes", args, "cloudID=?",
					new String[] {cloudID});
		} else if (hasNote(title, text, status, category, type, time)) {
			String id = findNoteId(title, text, status, category, type, time);
			return setCloudId("notes", id, cloudID);
		} else {
			res = database.insert("notes", null, args);
		}

		writeSuccess = res > 0;
	}

	return writeSuccess;
}

public String getSubtaskPriority(String id) {
	Cursor mCursor = database
			.query("subtasks",
					new String[] { "priority" },
					"_id=?",
					new String[] { id }, null, null, null);

	String name = "";

	if (mCursor != null) {

		mCursor.moveToFirst();

		if (mCursor.getCount() > 0) {
			name = mCursor.getString(mCursor
					.getColumnIndex("priority"));
		}

		mCursor.close();
	}
	return name;
}

/**
 * @param dayOfWeek Calendar day of week (1 = Sunday)
 * @return where clause selecting routines of that day
 */
public String getRoutineDayClause(int dayOfWeek) {
	// Routine flags are stored as the text 'true', not as 0/1.
	if (dayOfWeek == 2) {
		return "isRoutineMo='true' ";
	} else if (dayOfWeek == 3) {
		return "isRoutineTu='true' ";
	} else if (dayOfWeek == 4) {
		return "isRoutineWe='true' ";
	} else if (dayOfWeek == 5) {
		return "isRoutineTh='true' ";
	} else if (dayOfWeek == 6) {
		return "isRoutineFr='true' ";
	} else if (dayOfWeek == 7) {
		return "isRoutineSa='true' ";
	} else if (dayOfWeek == 1) {
		return "isRoutineSu='true' ";
	}
	// An always-false clause, so any value outside 1..7 selects no routines.
	return " 1 = 2 ";
}

public boolean saveProgressItem(String cloudID, String type, String parent, String status, String action_number, String percent,
		String success, String dateGT, String date) {
	boolean writeSuccess = true;

	String last_cloud_sync_date = DateTimeUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss", true);

	ContentValues args = new ContentValues();
	args.put("cloudID", cloudID);
	args.put("status", status);
	args.put("type", type);
	args.put("parent", parent);
	args.put("action_number", action_number);
	args.put("percent", percent);
	args.put("success", success);
	args.put("dateGT", dateGT);
	args.put("date", date);
	args.put("last_cloud_sync_date", last_cloud_sync_date);

	long res = 0;

	if (existsByCloudId("progress_items", cloudID)) {
		res = database.update("progress_items", args, "cloudID=?",
				new String[] {cloudID});
	} else if (hasProgressItem(parent, type, dateGT)) {
		res = database.update("progress_items", args,
				"parent=? AND type=? AND (date(dateGT) =  date(?))",
				new String[] { parent, type, dateGT });
	} else {
		res = database.insert("progress_items", null, args);
	}
	writeSuccess = res > 0;

	return writeSuccess;
}

public boolean updateGoalParentRank(String parent, String rank, String id) {
	boolean isSuccess = false;

	String date = DateTimeUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss", true);

	ContentValues args = new ContentValues();
	args.put("parent", parent);
	args.put("rank", rank);
	args.put("date", date);
	int numRows = database.update("goals", args, "_id =?",
			new String[] { id });

	if (numRows > 0) {
		isSuccess = true;
	}
	return isSuccess;
}

public boolean updateTaskTimerTime(String id, String timerTime) {
	boolean isSuccess = false;

	String date = DateTimeUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss", true);

	ContentValues args = new ContentValues();
	args.put("timerTime", timerTime);
	args.put("date", date);
	int numRows = database.update("tasks", args, "_id=?",
			new String[] { id });

	if (numRows > 0) {
		isSuccess = true;
	}
	return isSuccess;
}

	public boolean updateGoalDeadline(String date, String id) {
		boolean isSuccess = false;

		String dateNew = DateTimeUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss", true);
		// A null id is replaced so the update still has a non-null argument. It returns false
		// unless a goal has _id 0.
		if (id==null) {id = "0";}

		ContentValues args = new ContentValues();
		args.put("date", dateNew);
		args.put("deadline", date);
		int numRows = database.update("goals", args, "_id =?",
				new String[] { id });

		if (numRows > 0) {
			isSuccess = true;
		}
		return isSuccess;
	}

	public boolean updateTaskTitle(String id, String title) {
		boolean isSuccess = false;

		String date = DateTimeUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss", true);

		ContentValues args = new ContentValues();
		args.put("title", title);
		args.put("date", date);
		int numRows = database.update("tasks", args, "_id=?",
				new String[] { id });

		if (numRows > 0) {
			isSuccess = true;
		}
		return isSuccess;
	}

/**
 * ALTER TABLE throws SQLException if the column already exists. The method then returns false, so
 * calling it again is harmless.
 */
public boolean addCategorySortingColumn() {

	boolean isSuccess = false;
	try {
		database.execSQL("ALTER TABLE categories ADD COLUMN sortingString integer");
		isSuccess = true;
	} catch (SQLException e) {
		e.printStackTrace();
	}

	return isSuccess;
}

public long insertTimerAlarm(String date, String taskid) {
	String currentDate = DateTimeUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss", true);
	ContentValues args = new ContentValues();
	args.put("parent", taskid);
	args.put("startMillis", date);
	args.put("type", "TaskTimer");
	args.put("date", currentDate);
	// Returns the new row id, or -1 if the insert failed.
	long ins = database.insert("timeralarms", null, args);
	return ins;
}

public Cursor getAppointmentsBetween(String from,
		String to) {
	// Selects appointments whose start day or end day falls in the range. Stored times are shifted
	// to local time, but the bounds are used as given.
	Cursor mCursor = database.query(
			true, "appointments",
			new String[] { "_id", "title", "enddate", "dateGT", "color" },
			"((date(dateGT, 'localtime') BETWEEN date(?)  AND date(?)) OR (date(enddate, 'localtime') BETWEEN date(?)  AND date(?)) ) "
					+ "AND status =? ", new String[]{ from, to, from, to, "newAppointment"}, null, null,
				 "dateGT ASC", null);

	if (mCursor != null) {
		mCursor.moveToFirst();
	}

	return mCursor;
}

public Cursor getProgressItemsByParent(String parent) {

	Cursor mCursor = database.query(
			true, "progress_items",
			new String[] { "_id", "title", "status", "percent", "action_number", "parent", "dateGT", "type", "success" },
			"status != 'deleted' AND status !='deleted_forever' AND parent=?", new String[]{ parent },
			"dateGT", null, null, null);

	if (mCursor != null) {
		mCursor.moveToFirst();
	}

	return mCursor;
}

/**
 * which is a column name placed directly into the projection. With no row for user 1 the default
 * date is returned, and a NULL value becomes "".
 */
public String getConfigValue(String which) {
	String res = "2010-01-01 00:00:00";
	Cursor mCursor = database.query(
			true, "config", new String[] {
					which }, "user_id = ?", new String[]{"1"}, null, null,
			null, null);

	if (mCursor.getCount() > 0) {
		mCursor.moveToFirst();

		res = mCursor.getString(mCursor
				.getColumnIndex(which));
	}

	mCursor.close();

	if (res==null){
		res = "";
	}
	return res;
}

/**
 * Returns a sorting value for task id near today's tasks. If no other upcoming task exists, the
 * start value 10000000 is kept. For example, a same-day value of 5000 becomes 5001, falls under
 * 100000 and is replaced by 10010000.
 */
public int computeSortingPosition(String id, long nowMillis) {
	int sortingPosition = 10000000;

	String nowDate = getTaskDateGT(id);
	Cursor cur = getUpcomingTasks(nowMillis);

	int cnt = 0;

	cur.moveToFirst();

	// counting stops after three other tasks
	while (cur.isAfterLast() == false) {

		String taskIdToScan = cur.getString(cur
				.getColumnIndex("_id"));
		if (!taskIdToScan.equals(id)) {
			cnt++;
		}

		if (cnt>2) {
			break;
		}

		cur.moveToNext();
	}

	cur.close();

	if (cnt>0) { //other tasks remain

		sortingPosition = getSortingOfTaskOnDay(nowDate, id);

		// Integer.MIN_VALUE from these lookups means no value was found, so the next range is
		// tried.
		if (sortingPosition == Integer.MIN_VALUE) {

			sortingPosition = getSortingExtremeInRange("2010-01-01 00:00:00", nowDate, id, true);

			if (sortingPosition == Integer.MIN_VALUE) {
				sortingPosition = getSortingExtremeInRange(nowDate, "2500-01-01 00:00:00", id, false);
				// An Integer.MAX_VALUE result is left unchanged so that subtracting 1 cannot turn
				// it into an ordinary value; the clamp below replaces it.
				if (sortingPosition != Integer.MAX_VALUE){
					sortingPosition = sortingPosition - 1;
				}

			} else {
				sortingPosition = sortingPosition + 1;
			}

		} else {
			sortingPosition = sortingPosition + 1;
		}
	}

	// Values under 100000 and both sentinel extremes fall back to the fixed 10010000.
	if (sortingPosition<100000 || sortingPosition==Integer.MAX_VALUE || sortingPosition==Integer.MIN_VALUE) {
		sortingPosition = 10010000;
	}

	return sortingPosition;
}

/**
 * Puts the task one before the lowest priority-3 task dated up to today. Otherwise it goes one
 * after the highest timer or Now task, and last of all one after the overall minimum. For example,
 * a minimum of 7 gives 6.
 */
public int computeNextSortingValue(String taskId) {

    int sortingVal = 4;

	String now = DateTimeUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss", false);

	boolean success = false;

	// The upper date bound is spliced in as literal text from the formatted current time, not
	// passed as an argument.
	Cursor mCursor = database.query("tasks", new String[] { "MIN( sortingString) as minSortingString"  },
			"priority= ? AND _id!=? AND status!=? AND status!=? AND status!=? AND status!=?"
			+ " AND date(dateGT, 'localtime')  BETWEEN date('2010-01-01 00:00:00') AND date('"+now+"')", new String[]{ Integer.toString(3), taskId, "completed",  "deleted",  "deleted_forever",  "inactive" },
			null, null, null);

		if ( mCursor!=null) {
			if (mCursor.getCount()>0) {
				mCursor.moveToFirst();
				success = true;
				int tmpSortingString = mCursor.getInt(mCursor
						.getColumnIndex("minSortingString"));

				sortingVal = tmpSortingString-1;
			}
			mCursor.close();
		}

	if (!success) {
		mCursor = database.query("tasks", new String[] { "MAX( sortingString) as maxSortingString"  },
				"_id!=? AND (status= ? OR status= ? OR status= ? OR status= ? )", new String[]{  taskId, "Now", "TimerReset", "TimerStarted", "TimerStopped"},
				null, null, "_id DESC");

			if ( mCursor!=null) {
				if (mCursor.getCount()>0) {
					mCursor.moveToFirst();
					success = true;
					int tmpSortingString = mCursor.getInt(mCursor
							.getColumnIndex("maxSortingString"));

					sortingVal = tmpSortingString+1;
				}
				mCursor.close();
			}
	}

	if (!success) {
		//get min+1 from others
		String where = "_id!=?" ;

		mCursor = database.query("tasks", new String[] { "MIN( sortingString) as minSortingString"  },
				where, new String[]{ taskId },
				null, null, null);

			if ( mCursor!=null) {
				if (mCursor.getCount()>0) {
					mCursor.moveToFirst();
					int tmpSortingString = mCursor.getInt(mCursor
							.getColumnIndex("minSortingString"));

					sortingVal = tmpSortingString+1;
				}
				mCursor.close();
			}
	}

	return sortingVal;
}

/**
 * Unlike the other subtask getters, a NULL status is turned into "".
 */
public String getSubtaskStatus(String id) {
	Cursor mCursor = database
			.query("subtasks",
					new String[] { "status" },
					"_id=?",
					new String[] { id }, null, null, null);

	String name = "";

	if (mCursor != null) {

		mCursor.moveToFirst();

		if (mCursor.getCount() > 0) {
			name = mCursor.getString(mCursor
					.getColumnIndex("status"));
		}

		mCursor.close();
	}
	name = DateTimeUtils.nullToEmpty(name);
	return name;
}

/**
 * Returns "" for All and for any unhandled filter type. Otherwise the result begins with " AND "
 * so it can be appended to an existing where clause. field, start and end are spliced into the SQL
 * text.
 */
public String buildDateFilterClause(SearchableActivity.FilterType filterType, String field, boolean sundayisFirstDay) {
	String sql = "";
	String start = "";
	String end = "";

	if (filterType != SearchableActivity.FilterType.All) {
		if (filterType==SearchableActivity.FilterType.ThisWeek) {
			start = DateTimeUtils.getWeekStartString(sundayisFirstDay);
			end = DateTimeUtils.getEndOfWeekString(sundayisFirstDay);
		} else if (filterType == SearchableActivity.FilterType.ThisMonth) {
			start = DateTimeUtils.getStartOfMonthString();
			end = DateTimeUtils.getEndOfMonthString();
		} else if (filterType==SearchableActivity.FilterType.ThisYear) {
			start = DateTimeUtils.getStartOfYearString();
			end = DateTimeUtils.getEndOfYearString();
		} else {
			return sql;
		}
		sql = " AND (datetime(" + field + ", 'localtime') BETWEEN datetime('" + start + "') AND  datetime('" + end + "'))";
	}

	return sql;
}

/**
 * Saves Progress Report to database
 *
 * @param type  TYPE of progress report
 * @param date  date stored with the report
 * @return true if a row was written
 */
public boolean saveProgressReport(String cloudID, String title, String type, String content, String action, String action_type, String action_limit,
			String action_interval, String deadline, String showOnDiary, String parent, String parent_type, String start_date, String status, String date) {
		boolean writeSuccess = true;

		String last_cloud_sync_date = DateTimeUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss", true);

			ContentValues args = new ContentValues();
			args.put("cloudID", cloudID);
			args.put("status", status);
			args.put("title", title);
			args.put("type", type);
			args.put("body", content);
			args.put("action", action);
			args.put("action_type", action_type);
			args.put("action_limit", action_limit);
			args.put("action_interval", action_interval);
			args.put("deadline", deadline);
			args.put("showOnDiary", showOnDiary);
			args.put("parent", parent);
			args.put("parent_type", parent_type);
			args.put("start_date", start_date);
			args.put("date", date);

			args.put("last_cloud_sync_date", last_cloud_sync_date);

			long res = 0;

			if (existsByCloudId("progress_reports", cloudID)) {
				res = database.update("progress_reports", args, "cloudID=?",
						new String[] {cloudID});
			} else if (hasProgressReport(parent, parent_type, type, action_type, action_interval)) {
				return database.update("progress_reports", args,
						"parent=? AND parent_type=? AND type=? AND action_type=? AND action_interval=?",
						new String[] { parent, parent_type, type, action_type, action_interval }) > 0;

			} else {
				res = database.insert("progress_reports", null, args);
			}
			writeSuccess = res > 0;

		return writeSuccess;
	}

public boolean updateGoalCategory(String parent, String rank, String category, String id) {
	boolean isSuccess = false;

	String date = DateTimeUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss", true);

	ContentValues args = new ContentValues();
	args.put("parent", parent);
	args.put("rank", rank);
	args.put("category", category);
	args.put("date", date);
	int numRows = database.update("goals", args, "_id =?",
			new String[] { id });

	if (numRows > 0) {
		isSuccess = true;
	}
	return isSuccess;
}

	/**
	 * The DEFAULT 5555 is applied to all goals already in the table when the column is added.
	 */
	public boolean addGoalSortingColumn() {
		boolean isSuccess = false;

		try {
			database.execSQL("ALTER TABLE goals ADD COLUMN sortingString INTEGER DEFAULT 5555");
			isSuccess = true;
		} catch (SQLException e) {
		}

		return isSuccess;
	}

	/**
	 * Inserts a new goal, or reuses a matching one and resets its status.
	 *
	 * @return id of the goal
	 */
	public long insertGoal(String title, String body, String goalType, String category, int priority, int rank, int parent) {
		String date = DateTimeUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss", true);
		String rankString = Integer.toString(rank);
		String parentString = Integer.toString(parent);

		ContentValues initialValues = new ContentValues();
		initialValues.put("title", title);
		initialValues.put("date", date);
		initialValues.put("priority", priority);
		initialValues.put("body", body);
		initialValues.put("status", "newGoal");
		initialValues.put("goaltype", goalType);
		initialValues.put("dateGT", "2010-01-01 00:00:00");
		initialValues.put("category", category);
		initialValues.put("rank", rank);
		initialValues.put("deadline", "");
		initialValues.put("parent", parent);
		initialValues.put("sortingString", getNextGoalSorting(parentString));
		initialValues.put("points", 0);

		// sortingString is computed before this check, so a matching goal keeps its own sorting,
		// rank and body; only its status is reset.
		if (!hasGoal(title, "newGoal", category, rankString, parentString)) {
			return database.insert("goals", null, initialValues);
		}
		long goalId = findGoalId(title, "newGoal", category, rankString, parentString);
		setGoalStatus(Long.toString(goalId), "newGoal");
		return goalId;
	}

	/**
	 * Only valid inside a transaction begun elsewhere. SQLiteDatabase throws IllegalStateException
	 * when none is active.
	 */
	public void markTransactionSuccessful() {
		database.setTransactionSuccessful();
	}

	public boolean hasAppWidget(String appWidgetId) {
		boolean res = false;

		 Cursor cur = database.query("app_widgets", new String[] { "_id" }, "app_widget_id=?", new String[] { appWidgetId }, null, null, null);

	        if ( cur!=null) {
	            cur.moveToFirst();
	            int cnt = cur.getCount();
	            cur.close();
	            if (cnt>0) {
	            	res = true;
	            }
	        }

		return res;
	}

	/**
	 * No type is given, so the new column has no declared affinity. It returns false when the
	 * column already exists.
	 */
	public boolean addStatusColumn(String table) {
		boolean isSuccess = false;

		try {
			String sql = "ALTER TABLE "
					+ table
					+ " ADD COLUMN status";

			database.execSQL(sql);
			isSuccess = true;
		} catch (SQLException e) {
		}

		return isSuccess;
	}

	/**
	 * Replaces any spare time entry with the same title and type.
	 */
	public long saveSpareTime(String title, String type) {

		String date = DateTimeUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss", true);

		// Delete then insert, so an existing entry gets a new _id and a fresh date.
		if (hasSpareTime(title, type)) {
			database.delete("sparetime", "title=? AND type =?",
					new String[] { title, type });
		}

			ContentValues initialValues = new ContentValues();
			initialValues.put("title", title);
			initialValues.put("date", date);
			initialValues.put("body", "");
			initialValues.put("status", "newSpareTime");
			initialValues.put("category", "");
			initialValues.put("type", type);

			long insert = database.insert("sparetime", null,
					initialValues);
			return insert;
	}

/**
 * methods for appointment table
 */

public Cursor getAppointmentsOnDate(String on) {
	Cursor mCursor = database.query(
			true, "appointments",
			new String[] { "_id", "googleID", "assoc_calendar", "title", "status", "body", "priority", "date", "category",
					"tasktype", "starttime", "endtime", "enddate", "dateGT", "color" },
			"date(dateGT, 'localtime') = date(?) "
					+ "AND status =? ", new String[]{ on, "newAppointment"}, null, null,
				 "dateGT ASC", null);

	if (mCursor != null) {
		mCursor.moveToFirst();
	}

	return mCursor;
}

public Cursor getAppointmentsInRange(String startRange, String endRange) {

	Cursor mCursor = database.query(
			true, "appointments",
			new String[] { "_id", "googleID", "assoc_calendar", "title", "status", "body", "priority", "date", "category",
					"tasktype", "starttime", "endtime", "enddate", "dateGT", "color" },
			"((date(dateGT, 'localtime') >= date(?) AND  date(dateGT, 'localtime') <= date(?)) "
            + "OR  (date(dateGT, 'localtime') <= date(?) AND  date(enddate, 'localtime') >= date(?))) "
            + "AND status =? ", new String[]{ startRange, endRange, startRange, startRange, "newAppointment"}, null, null,
				"dateGT ASC, title ASC", null);

	if (mCursor != null) {
		mCursor.moveToFirst();
	}

	return mCursor;
}

public Cursor getProgressItemsInRange(String parent, String startRange, String endRange) {

	Cursor mCursor = database.query(
			true, "progress_items",
			new String[] { "_id", "title", "status", "percent", "action_number", "parent", "dateGT", "type", "success" },
			"status != 'deleted' AND status !='deleted_forever' AND parent=? AND (datetime(dateGT) >=  datetime(?) AND datetime(dateGT) <=  datetime(?))"
            , new String[]{ parent, startRange, endRange },
				"dateGT", null, null, null);

	if (mCursor != null) {
		mCursor.moveToFirst();
	}

	return mCursor;
}

public Cursor getDiaryProgressReports() {

	Cursor mCursor = database.query(
			true, "progress_reports",
			new String[] { "_id", "title", "body", "action_limit", "start_date", "action_type", "action_interval",
					"type", "showOnDiary", "status", "deadline", "parent", "parent_type" },
			"status != 'deleted' AND status != 'deleted_forever' AND showOnDiary = 'true'", null, null, null,
			null, null);

	if (mCursor != null) {
		mCursor.moveToFirst();
	}

	return mCursor;
}

public Cursor getDiaryNotesBetween(String startRange, String endRange) {

	// Stored times are converted to local time before the comparison. The bounds are compared as
	// given, and BETWEEN includes both ends.
	Cursor mCursor = database.query("notes",
			new String[] { "_id", "title", "body", "priority", "type", "status", "date" },
			"status!= 'deleted' AND status !='deleted_forever' AND type=? AND  datetime(dateGT, 'localtime')  BETWEEN datetime(?"
					+ ") AND datetime(?)", new String[]{ "type_diary", startRange, endRange }, null, null,
			"_id DESC");

	if (mCursor != null) {
		mCursor.moveToFirst();
	}

	return mCursor;
}

/**
 * The default date is used both when no row has this cloudID and when its date is NULL.
 */
public String getItemDate(String table, String cloudID) {
	 String date = "2010-01-01 00:00:00";

	 Cursor cursor = database.query(true, table, new String[] { "date" },  "cloudID =?",
				new String[] { cloudID }, null, null, null, null);

		if (cursor != null) {

			cursor.moveToFirst();

			if (cursor.getCount() > 0) {
				date = cursor.getString(cursor
						.getColumnIndex("date"));
			}
			cursor.close();
		}

	 if (date==null) {
		 date = "2010-01-01 00:00:00";
	 }
	return date;
}

}
