package com.selnevik.egoTimer;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.util.DateTimeUtils;
import java.util.List;

/**
 * Thin wrapper over one SQLiteDatabase. Every write stamps "date" with the current time. Deletes
 * are soft: status becomes 'deleted' or 'deleted_forever', and the list queries filter those out.
 */
public class EgoTimerDatabase  {

	public static String defaultOrder = "priority DESC";
	private SQLiteDatabase database;
	private Context context;

	/**
	 * Like the other update helpers, returns true only if at least one row changed, so an unknown
	 * id gives false.
	 */
	public boolean updateLocationTitle(String locationID, String newTitle) {
		// This zero-padded format sorts the same as text and as time, which MAX(date) and "date
		// DESC" ordering rely on.
		String now = DateTimeUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss", true);
		ContentValues newValue = new ContentValues();
		newValue.put("title", newTitle);
		newValue.put("date", now);
		return database.update("ass_location", newValue, "_id=?", new String[] { locationID }) > 0;
	}

	public boolean updateSubtaskPriority(String subtaskID, String newPriority) {
		String now = DateTimeUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss", true);
		ContentValues newValue = new ContentValues();
		newValue.put("priority", newPriority);
		newValue.put("date", now);
		return database.update("subtasks", newValue, "_id=?", new String[] { subtaskID }) > 0;
	}

	/**
	 * Only the first row is checked. Priority is read as text and must equal "3" exactly. No
	 * matching row gives false.
	 */
	public boolean isGoalPriorityThree(String goalId) {
		Cursor c = null;
		c = this.database.query(true, "goals", new String[] { "priority" }, "_id =?", new String[] { goalId }, null,
				null, null, null);

		if (c != null) {
			c.moveToFirst();

			if (c.getCount() > 0) {
				String _priority = c.getString(c.getColumnIndex("priority"));

				if (_priority.equals("3")) {
					c.close();
					return true;
				}
			}
			c.close();
		}
		return false;
	}

	/**
	 * remoteID is stored in startMillis and date in endMillis; readers must use those columns.
	 * Returns the new row id, or -1 if the insert fails.
	 */
	public long insertDeletedInstance(String remoteID, String date, String parent) {
		String now = DateTimeUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss", true);

		ContentValues newValues = new ContentValues();
		newValues.put("date", now);

		newValues.put("parent", parent);
		newValues.put("startMillis", remoteID);
		newValues.put("endMillis", date);

		return this.database.insert("deleted_instances_calendar_provider", null, newValues);

	}

	/**
	 * Resetting priority to "0" means isGoalPriorityThree returns false for deleted goals.
	 */
	public boolean markGoalDeleted(String goal_id) {
		String now = DateTimeUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss", true);

		ContentValues newValue = new ContentValues();
		newValue.put("status", "deleted");
		newValue.put("priority", "0");

		newValue.put("date", now);
		return database.update("goals", newValue, "_id=?", new String[] { goal_id }) > 0;
	}

	/**
	 * rowID is matched against assoc_account, not _id. Like the other Cursor getters, the result
	 * is already moved to the first row, and the caller must close it.
	 */
	public Cursor getGoogleCalendars(String rowID) {
		Cursor c = null;

		c = this.database
				.query(true, "google_calendars", new String[] { "_id","title", "status", "date", "type","color_bg","color_fg","googleID", "assoc_account", "date_last_sync" }, "assoc_account=?",
						new String[] { rowID }, null, null, null, null);

		if (c != null) {
			c.moveToFirst();
		}

		return c;
	}

	public Cursor getContacts(String parent, String type) {
		Cursor c = database.query("ass_contacts", new String[] { "_id", "title", "contact_id", "contact_cp_id",
				"path", "parent", "phone_number", "email_address", "type", "contact_id" }, "parent=? AND type = ?"
				+ " AND (status IS NULL OR (status != 'deleted_forever' AND status != 'deleted'))", new String[] {
				parent, type }, null, null, "date DESC");

		if (c != null) {
			c.moveToFirst();
		}

		return c;
	}

	/**
	 * The second OR branch adds rows only when endDate is before startDate: then the first range
	 * is empty and only deadlines on startDate itself match. The bind order start, end, start,
	 * start must follow the four placeholders. Deadlines are converted to local time, but the
	 * arguments are compared as given.
	 */
	public Cursor getGoalsInDateRange(String startDate, String endDate) {
		Cursor c = null;

		// Deadline within [startDate, endDate], or on startDate itself
		String whereClause = "status = 'newGoal' AND ((date(deadline, 'localtime') >= date(?)"
				+ " AND  date(deadline, 'localtime') <= date(?)) OR "
				+ " (date(deadline, 'localtime') <= date(?)" + " AND  date(deadline, 'localtime') >= date(?)))";

		c = this.database.query(true, "goals", new String[] { "_id", "title", "rank", "deadline", "parent" },

				whereClause, new String[] { String.valueOf(startDate), String.valueOf(endDate),
						String.valueOf(startDate), String.valueOf(startDate) }, null, null, "dateGT ASC, _id DESC", null);

		if (c != null) {
			c.moveToFirst();
		}

		return c;
	}

	public Cursor getRepeatingAppointments(String appointmentId) {
		Cursor c = null;
		c = this.database.query(true, "repeating_appointments", new String[] { "_id","dateGT"},
				"appointment_id =? ", new String[]{appointmentId}, null, null, "dateGT ASC", null);

		if (c != null) {
			c.moveToFirst();
		}
		return c;
	}

	/**
	 * The day, month and year ints are concatenated into the SQL, while the text values are bound.
	 * A column holding NULL never matches "=?", so such rows are not found. Returns "" when
	 * nothing matches.
	 */
	public String getBirthdayIdByDetails(String Name, int day, int month, int year, String facebookId, String contactId) {
		String retVal = "";
		Cursor cur = database.query("birthdays", new String[] { "_id" }, "title=? AND facebook_id=?"
				+ " AND contact_id=?"
				+ " AND birthday_day = " + day
				+ " AND birthday_year = " + year
				+ " AND birthday_month= " + month
				, 
				
				new String[] { Name, facebookId, contactId }, 
				
		null, null, null);

		if (cur != null) {
			int count = cur.getCount();

			if (count > 0) {
				cur.moveToFirst();
				int index = cur.getColumnIndex("_id");
				retVal = cur.getString(index);
			}

			cur.close();

		}

		return DateTimeUtils.nullToEmpty(retVal);
	}

	
	/**
	 * The table name is concatenated into the SQL, so it must be a fixed table name and never user
	 * text. MAX(date) over an empty table still returns one row holding NULL, so count is 1 and
	 * the NULL is turned into "" below.
	 */
	public String getMaxDate(String table) {
		String retVal = "";
		String sqlSelect = "SELECT MAX(date) as myDate FROM " + table;

		Cursor cur = database.rawQuery(sqlSelect, null);
		int index = cur.getColumnIndex("myDate");

		int count2 = cur.getCount();

		if (count2 > 0) {
			cur.moveToFirst();
			retVal = cur.getString(index);
		}

		cur.close();
		if (retVal == null) {
			return "";
		}
		return retVal;

	}
	
	public boolean updateLocationParent(String locationID, String newParent, String newType) {
		String now = DateTimeUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss", true);
		ContentValues newValue = new ContentValues();
		newValue.put("parent", newParent);
		newValue.put("type", newType);
		newValue.put("date", now);
		return database.update("ass_location", newValue, "_id=?", new String[] { locationID }) > 0;
	}

	public boolean updateSubtaskStatus(String subtaskID, String newStatus) {
		String now = DateTimeUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss", true);
		ContentValues newValue = new ContentValues();
		newValue.put("status", newStatus);
		newValue.put("date", now);
		return database.update("subtasks", newValue, "_id=?", new String[] { subtaskID }) > 0;
	}

	/**
	 * Returns false, without querying, for empty ids and for the values "x" and "null", so those
	 * never count as existing ids.
	 */
	public boolean existsGoogleId(String table, String id) {

		if (!DateTimeUtils.isNotEmpty(id)) {
			return false;
		}

		if (id.equals("x"))
			return false;

		if (id.equals("null"))
			return false;

		Cursor c = this.database.query(true, table, new String[] { "googleID" }, "googleID=?",
				new String[] { id }, null, null, null, null);

		if (c != null && c.getCount() > 0) {

			if (c != null)
				c.close();
			return true;
		}

		if (c != null)
			c.close();

		return false;
	}

	public long insertGoalParent(String appointmentID, String goalId) {

		String now = DateTimeUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss", true);
		ContentValues newValues = new ContentValues();
		newValues.put("date", now);

		newValues.put("appointment_id", appointmentID);
		newValues.put("assGoalId", goalId);
		newValues.put("status", "new");

		return this.database.insert("goal_parents_app_cp", null, newValues);

	}

	/**
	 * Matches on type, not _id, so every location of that type is marked.
	 */
	public boolean markLocationDeletedForever(String type) {
		String now = DateTimeUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss", true);
		ContentValues newValue = new ContentValues();
		newValue.put("status", "deleted_forever");
		newValue.put("date", now);
		return database.update("ass_location", newValue, "type= ?", new String[] { type }) > 0;
	}

	public Cursor getSelectedTaskAccounts() {
		Cursor c = null;
		c = this.database.query(true, "google_tasks_accounts", new String[] { "_id", "title", "status", "date",
				"date_last_sync", "assoc_account" }, "status=?", new String[] { "selected" }, null, null, null, null);

		if (c != null) {
			c.moveToFirst();
		}

		return c;
	}

	public Cursor getLocations(String parent, String type) {
		Cursor c = database.query("ass_location", new String[] { "_id", "title", "body", "longitude", "latitude",
				"date" }, "parent=? AND type = ?"
				+ " AND (status IS NULL OR (status != 'deleted' AND status!='deleted_forever'))", new String[] {
				parent, type }, null, null, "date DESC");

		if (c != null) {
			c.moveToFirst();
		}

		return c;
	}

	public Cursor getGoalsByParent(String parent) {
		Cursor c = null;
		c = this.database.query("goals", new String[] { "_id", "title", "dateGT", "parent", "status", "rank",
				"priority", "deadline", "sortingString" }, "parent=?", new String[] { parent }, null, null,
				"sortingString ASC");

		if (c != null) {
			c.moveToFirst();
		}
		return c;
	}

	/**
	 * Returns at most the task with this id, and only if it has a repeat interval and is not
	 * deleted.
	 */
	public Cursor getRepeatingTasks(String id) {

		Cursor c = this.database.query("tasks", new String[] { "_id", "title", "body", "priority", "status", "date",
				"dateGT", "date_completed", "category", "tasktype", "repeatXdays", "reminder", "reminderID" }, "_id =?"
				+ " AND repeatXdays!='' AND repeatXdays IS NOT NULL AND status !=?", new String[] { id,"deleted" }, null,
				null, "_id DESC");

		if (c != null) {
			c.moveToFirst();
		}
		return c;
	}

	public String getBirthdayIdByContact(String contactID) {

		String retVal = "";
		Cursor cur = database.query("birthdays", new String[] { "_id" }, "contact_id=?", new String[] { DateTimeUtils.nullToEmpty(contactID) },
				null, null, null);

		if (cur != null) {
			int count = cur.getCount();

			if (count > 0) {
				cur.moveToFirst();
				int index = cur.getColumnIndex("_id");
				retVal = cur.getString(index);
			}

			cur.close();

		}

		return DateTimeUtils.nullToEmpty(retVal);

	}

	/**
	 * The caller must end this with endTransaction on the same thread. Changes persist only if
	 * setTransactionSuccessful was called before that.
	 */
	public void beginTransaction() {
		database.beginTransaction();
	}

	public boolean updateLocationCoordinates(String locationID, String newLatitude, String newLongitude) {
		String now = DateTimeUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss", true);
		ContentValues newValue = new ContentValues();
		newValue.put("longitude", newLongitude);
		newValue.put("latitude", newLatitude);
		newValue.put("date", now);
		return database.update("ass_location", newValue, "_id=?", new String[] { locationID }) > 0;
	}

	public boolean updateSubtaskTitle(String subtaskID, String newTitle) {
		String now = DateTimeUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss", true);
		ContentValues newValue = new ContentValues();
		newValue.put("title", newTitle);
		newValue.put("date", now);
		return database.update("subtasks", newValue, "_id=?", new String[] { subtaskID }) > 0;
	}

	/**
	 * Any exception during the lookup is logged and reported as false.
	 */
	public boolean tableExists(String tableName) {

		try {

			String query = "Select DISTINCT tbl_name from sqlite_master where tbl_name = ?";
			Cursor cur = database.rawQuery(query, new String[] { tableName });

			if (cur != null) {
				int count2 = cur.getCount();

				if (count2 > 0) {
					cur.close();
					return true;
				} else {
					cur.close();
					return false;
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}

	public long insertGoalSpan(String goalId, String startDate, String endDate, String type) {

		String now = DateTimeUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss", true);
		ContentValues newValues = new ContentValues();
		newValues.put("date", now);

		newValues.put("parent", goalId);
		newValues.put("dateGT", startDate);
		newValues.put("enddate", endDate);
		newValues.put("status", type);

		return this.database.insert("goal_spans", null, newValues);

	}

	public boolean markLocationDeleted(String locationID) {
		String now = DateTimeUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss", true);
		ContentValues newValue = new ContentValues();
		newValue.put("status", "deleted");
		newValue.put("date", now);

		return database.update("ass_location", newValue, "_id=?", new String[] { locationID }) > 0;
	}

	public Cursor getHolidaysByYear(int year) {
		Cursor c = this.database.query("holidays", new String[] { "_id", "title", "descriptor", "startMillis",
				"dateGT", "year", "month", "day", "type", "officialHoliday" }, "year=?",
				new String[] { Integer.toString(year) }, null, null, "_id DESC");

		if (c != null) {
			c.moveToFirst();
		}

		return c;
	}

	public Cursor getGoalsByParentAndStatus(String parent, String status) {
		Cursor c = null;
		c = this.database.query("goals", new String[] { "_id", "title", "dateGT", "parent", "status", "rank",
				"priority", "deadline", "sortingString" }, "parent=? AND status =? ",
				new String[] { parent, status }, null, null, "_id ASC");

		if (c != null) {
			c.moveToFirst();
		}
		return c;
	}

	
	/**
	 * Rows are always ordered by date(dateGT) first. When sorting is "DateGT", priority becomes
	 * the tie-breaker so the date is not applied twice.
	 */
	public Cursor getOrderedTasks(String view, String sorting, long userId) {
		String orderBy = "";

		if (!sorting.equals("DateGT")) {
			orderBy = "date(dateGT) ASC, " + getTaskOrderBy(sorting, "");
		} else {
			orderBy = "date(dateGT) ASC, " + getTaskOrderBy("Priority", "");
		}

		String w = " ( status != 'deleted' AND status !='deleted_forever' " + "AND status!='inactive' AND "
				+ "( repeatXdays IS NOT NULL OR repeatXdays != '')) " + getAssignedUserClause(userId);

		String[] columns = new String[] { "_id", "title", "status", "body", "priority", "date", "category",
				"tasktype", "starttime", "dateGT", "repeatXdays" };

		Cursor c = database.query(true, "tasks", columns, w, new String[] {}, null, null, orderBy, null);

		if (c != null) {
			c.moveToFirst();
		}

		return c;
	}

	public String getBirthdayIdByFacebookId(String facebookId) {
		String retVal = "";
		Cursor cur = database.query("birthdays", new String[] { "_id" }, "facebook_id =? ",
				new String[] { DateTimeUtils.nullToEmpty(facebookId) }, null, null, null);

		if (cur != null) {
			int count = cur.getCount();

			if (count > 0) {
				cur.moveToFirst();
				int index = cur.getColumnIndex("_id");
				retVal = cur.getString(index);
			}

			cur.close();

		}

		return DateTimeUtils.nullToEmpty(retVal);

	}

	/**
	 * Upsert in three steps, in this order. First, match an existing row by cloudID. Next, match a
	 * local row with the same title, start and end, and attach the cloudID to it instead of
	 * inserting a duplicate. Only if neither matches is a new row inserted. Returns true only if a
	 * row was written.
	 */
	public boolean saveAppointment(String cloudID, String title, String body, String priority, String category,
			String status, String startMillis, String tasktype, String starttime, String eventEndTime,
			String enddate, String isRoutineMo, String isRoutineTu, String isRoutineWe, String isRoutineTh,
			String isRoutineFr, String isRoutineSa, String isRoutineSu, String repeatXdays, String reminderID,
			String repeats_enddate, String repeats_count, String interval, String chosenCalendar,
			String dateCompleted, String color, String color2, String exdate, String assTaskId, String assGoalid,
			String date) {

		// Stamped into last_cloud_sync_date, while "date" keeps the caller's value, so the two can
		// differ.
		String lastup = DateTimeUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss", true);

		ContentValues newValues = new ContentValues();

		newValues.put("cloudID", cloudID);
		newValues.put("title", title);
		newValues.put("body", body);
		newValues.put("priority", priority);

		newValues.put("category", category);
		newValues.put("status", status);
		newValues.put("dateGT", startMillis);
		newValues.put("tasktype", tasktype);

		newValues.put("starttime", starttime);
		newValues.put("endtime", eventEndTime);
		newValues.put("enddate", enddate);
		newValues.put("isRoutineMo", isRoutineMo);

		newValues.put("isRoutineTu", isRoutineTu);
		newValues.put("isRoutineWe", isRoutineWe);
		newValues.put("isRoutineTh", isRoutineTh);
		newValues.put("isRoutineFr", isRoutineFr);

		newValues.put("isRoutineSa", isRoutineSa);
		newValues.put("isRoutineSu", isRoutineSu);
		newValues.put("repeatXdays", repeatXdays);

		newValues.put("reminderID", reminderID);
		newValues.put("repeats_enddate", repeats_enddate);
		newValues.put("repeats_count", repeats_count);
		newValues.put("interval", interval);

		newValues.put("assoc_calendar", chosenCalendar);

		newValues.put("dateCompleted", dateCompleted);
		newValues.put("color", color);

		newValues.put("color_fg", color2);
		newValues.put("EXDATE", exdate);
		// The reminder is always cleared here, whatever the incoming values hold.
		newValues.put("reminder", "");
		newValues.put("assTaskId", assTaskId);
		newValues.put("assGoalId", assGoalid);

		newValues.put("date", date);
		newValues.put("last_cloud_sync_date", lastup);

		if (existsByCloudId("appointments", cloudID)) {
			return this.database.update("appointments", newValues, "cloudID=?", new String[] { cloudID }) > 0;

		} else {

			if (appointmentExists(title, startMillis, enddate)) {
				String id = getAppointmentId(title, startMillis, enddate);
				return setCloudId("appointments", id, cloudID);

			} else {

				return insertAppointment(title, "", tasktype, category, assGoalid, startMillis, starttime, eventEndTime,
						enddate, "", reminderID, "x", repeatXdays, isRoutineMo, isRoutineTu, isRoutineWe,
						isRoutineTh, isRoutineFr, isRoutineSa, isRoutineSu, repeats_enddate, repeats_count, interval,
						chosenCalendar, lastup, color, color2, null, false, assTaskId, cloudID) > 0;

			}
		}
	}

	public boolean updateNoteTitle(String noteID, String newTitle) {
		String now = DateTimeUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss", true);
		ContentValues newValue = new ContentValues();
		newValue.put("title", newTitle);
		newValue.put("date", now);

		// The parent is marked modified before the update runs, so this happens even when no row
		// matches noteID.
		markTaskModified(getNoteParent(noteID));

		return database.update("ass_notes", newValue, "_id=?", new String[] { noteID }) > 0;
	}

	/**
	 * tableName is concatenated into the update, so it must name a table with isShared, _id and
	 * date columns.
	 */
	public boolean updateIsShared(String tableName ,String id, int value) {
		String now = DateTimeUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss", true);
		ContentValues newValue = new ContentValues();
		newValue.put("isShared", value);
		newValue.put("date", now);
		
		return database.update(tableName, newValue, "_id=?", new String[] { id }) > 0;
	}

	/**
	 * Checks the tasks table only. The count is read before the cursor is closed.
	 */
	public boolean hasSortingString(int sortingString) {

		Cursor c = this.database.query("tasks", new String[] { "sortingString" }, "sortingString = ?",
				new String[] { Integer.toString(sortingString) }, null /* groupBy */, null /* having */, null /* orderBy */
		);

		c.moveToFirst();
		int count = c.getCount();
		c.close();
		return count > 0;
	}

	/**
	 * Every holiday inserted here is flagged official and shown.
	 */
	public long insertHoliday(String title, String descriptor, long millis, int day, int month, int year,
			String dateGT, String isoCountryName, String isoRegionName, String type) {

		String now = DateTimeUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss", true);
		ContentValues newValues = new ContentValues();

		newValues.put("title", title);
		newValues.put("descriptor", descriptor);
		newValues.put("day", day);
		newValues.put("month", month);
		newValues.put("startMillis", millis);
		newValues.put("year", year);
		newValues.put("isoCodeCountry", isoCountryName);
		newValues.put("isoCodeRegion", isoRegionName);
		newValues.put("type", type);
		newValues.put("officialHoliday", "true");
		newValues.put("date", now);
		newValues.put("status", "show");
		newValues.put("dateGT", dateGT);

		return this.database.insert("holidays", null, newValues);

	}

	public boolean markNoteDeleted(String noteID) {
		String now = DateTimeUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss", true);
		ContentValues newValue = new ContentValues();
		newValue.put("status", "deleted");
		newValue.put("date", now);
		return database.update("notes", newValue, "_id=?", new String[] { noteID }) > 0;
	}

	public Cursor getInactiveTasks(long userId) {

		String w = " ( status=?) " + getAssignedUserClause(userId);

		String[] columns = new String[] { "_id", "title", "priority", "status", "dateGT", "category", "assGoalId",
				"repeatXdays", "isRoutineMo", "isRoutineTu", "isRoutineWe", "isRoutineTh", "isRoutineFr",
				"isRoutineSa", "isRoutineSu", "sortingString", "isShared", "assigned_user_id", "assigned_user_name"};

		Cursor c = this.database.query(true, "tasks", columns, w, new String[] { "inactive" }, null, null,
				"priority DESC, title COLLATE NOCASE ASC", null);

		if (c != null) {
			c.moveToFirst();
		}

		return c;
	}

	public Cursor getNotes(String parent, String type) {
		Cursor c = database.query(
				"ass_notes",
				new String[] { "_id", "title", "body", "path", "notetype", "parent", "gDriveID", "date",
						"account_name_for_calendar_provider" },

				"parent=? AND type = ?"

						+ " AND (status IS NULL OR (status != 'deleted' AND status!='deleted_forever'))",
				new String[] { parent, type }, null, null, "date ASC");

		if (c != null) {
			c.moveToFirst();
		}

		return c;
	}

	public Cursor getOrderedGoalsByParentAndStatus(String parent, String status, String orderBy) {
		Cursor c = null;
		c = this.database.query("goals", new String[] { "_id", "title", "dateGT", "parent", "rank", "sortingString" },
				"parent=? AND status =? ", new String[] { parent, status }, null, null, orderBy);

		if (c != null) {
			c.moveToFirst();
		}
		return c;
	}

	
	/**
	 * The repeat and routine-day conditions are wrapped in parentheses before the user clause is
	 * appended, so that clause applies to the whole filter.
	 */
	public Cursor getRoutineTasks(String sortingString, String days, String sorting, List<Integer> myDays, long userId) {
		String orderBy = "";

		if (!sorting.equals("DateGT")) {
			orderBy = "date(dateGT) ASC, " + getTaskOrderBy(sorting, "");
		} else {
			orderBy = "date(dateGT) ASC, " + getTaskOrderBy("Priority", "");
		}

		String check = DateTimeUtils.buildRoutineDayClause(myDays);

		String w = "status != 'deleted' AND status !='deleted_forever' "
				+ "AND status!='inactive' AND ((" + " repeatXdays IS NOT NULL " + "OR repeatXdays != ''"
				+ ") OR ( " + check + "))";

		String[] columns = new String[] { "_id", "title", "status", "body", "priority", "date", "category",
				"tasktype", "starttime", "dateGT", "isRoutineMo", "isRoutineTu", "isRoutineWe", "isRoutineTh",
				"isRoutineFr", "isRoutineSa", "isRoutineSu", "repeatXdays" };

		w = " ( " + w + ") " + getAssignedUserClause(userId);

		Cursor c = database.query(true, "tasks", columns, w, new String[] {}, null, null, orderBy, null);

		if (c != null) {
			c.moveToFirst();
		}

		return c;
	}

	/**
	 * Matches only rows whose facebook_id and contact_id are empty strings. The year is not
	 * compared, so the first such row for that day and month is returned.
	 */
	public String getBirthdayIdByDate(String Name, int day, int month) {
		String retVal = "";
		Cursor cur = database.query("birthdays", new String[] { "_id" }, 
				"title=? AND facebook_id=?"
				  + " AND contact_id=?"
				+ " AND birthday_day = " + day
				+ " AND birthday_month= " + month,
				
				new String[] { Name, "", "" }, null, null, null);

		if (cur != null) {
			int count = cur.getCount();

			if (count > 0) {
				cur.moveToFirst();
				int index = cur.getColumnIndex("_id");
				retVal = cur.getString(index);
			}

			cur.close();

		}

		return DateTimeUtils.nullToEmpty(retVal);

	}

	/**
	 * Same order as saveAppointment: update by cloudID, else link the cloudID to the row already
	 * tied to this appointment, else insert.
	 */
	public boolean saveGoogleAppointment(String appointmentID, String cloudID, String googleID, String status,
			String title, String startMillis, String endMillis, String date) {

		String lastup = DateTimeUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss", true);

		ContentValues newValues = new ContentValues();

		newValues.put("cloudID", cloudID);
		newValues.put("appointment_id", appointmentID);
		newValues.put("googleID", googleID);
		newValues.put("status", status);
		newValues.put("title", title);
		newValues.put("startMillis", startMillis);
		newValues.put("endMillis", endMillis);
		newValues.put("date", date);
		newValues.put("last_cloud_sync_date", lastup);

		if (existsByCloudId("appointments_google", cloudID)) {

			return this.database.update("appointments_google", newValues, "cloudID=?", new String[] { cloudID }) > 0;

		} else {

			// Does the appointment have a google id
			if (hasGoogleAppointment(appointmentID)) {
				String id = findGoogleAppointmentId(appointmentID);
				return setCloudId("appointments_google", id, cloudID);

			} else {
				return this.database.insert("appointments_google", null, newValues) > 0;
			}

		}
	}

	
	
	public boolean updateNoteParent(String noteID, String newParent, String newType) {
		String now = DateTimeUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss", true);
		ContentValues newValue = new ContentValues();
		newValue.put("parent", newParent);
		newValue.put("type", newType);
		newValue.put("date", now);

		// Only the new parent is marked modified; the previous parent is left as it was.
		markTaskModified(newParent);

		return database.update("ass_notes", newValue, "_id=?", new String[] { noteID }) > 0;
	}

	/**
	 * Overwrites every listed column. A null argument writes NULL into that column rather than
	 * keeping the old value.
	 */
	public boolean updateTask(String taskID, String newTitle, String newBody, String newPriority,
			String newCategory, String newStatus, String newTaskType, String dateGT, String newStartTime,
			String newEndDate, String newEndTime, String newReminderDateAndTime, String newRepeatingXdays) {

		String now = DateTimeUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss", true);
		ContentValues newValue = new ContentValues();
		newValue.put("status", newStatus);
		newValue.put("title", newTitle);
		newValue.put("body", newBody);
		newValue.put("priority", newPriority);
		newValue.put("category", newCategory);
		newValue.put("tasktype", newTaskType);
		newValue.put("dateGT", dateGT);
		newValue.put("starttime", newStartTime);
		newValue.put("endtime", newEndTime);
		newValue.put("enddate", newEndDate);
		newValue.put("date", now);
		newValue.put("reminder", newReminderDateAndTime);
		newValue.put("repeatXdays", newRepeatingXdays);

		return database.update("tasks", newValue, "_id=?", new String[] { taskID }) > 0;
	}

}
