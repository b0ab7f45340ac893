package com.selnevik.egoTimer;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import app.util.DateTimeUtils;

public class EgoTimerDatabase {

	private SQLiteDatabase database;

	/**
	 * ORDER BY text that puts higher priority first.
	 */
	public static String defaultOrder = "priority DESC";

	public boolean saveAssNote(String cloudID, String title, String body, String path, String gDriveID, String type,
			String parent, String csvlocation, String notetype, String status, String date) {

		// Starts true, so a call with empty title and body writes nothing and still reports
		// success.
		boolean success = true;

		String last_cloud_sync_date = DateTimeUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss", true);

		ContentValues cv = new ContentValues();

		// nothing to store when both title and body are empty
		if (DateTimeUtils.isNotEmpty(title) || DateTimeUtils.isNotEmpty(body)) {
			cv.put("cloudID", cloudID);
			cv.put("title", title);
			cv.put("body", body);
			cv.put("path", path);
			cv.put("gDriveID", gDriveID);
			cv.put("type", type);
			cv.put("parent", parent);
			cv.put("notetype", notetype);
			cv.put("location", csvlocation);
			cv.put("status", status);
			cv.put("date", date);
			cv.put("last_cloud_sync_date", last_cloud_sync_date);

			// A matching cloudID comes first; only without one does the row get matched by its
			// content, so a synced note is never duplicated by a second insert.
			if (existsByCloudId("ass_notes", cloudID)) {

				int i = database.update("ass_notes", cv, "cloudID=?", new String[] { cloudID });

				success = i <= 0 ? false : true;

			} else {
				if (hasAssNote(title, body, parent, type)) {

					// This update also writes the new cloudID into the content-matched row,
					// linking an existing local note to its cloud copy.
					int i = database.update("ass_notes", cv, "title=? AND body=? AND parent=?",
							new String[] { title, body, parent });
					success = i <= 0 ? false : true;

				} else {
					// insert returns -1 on failure; "<= 0" counts that as failure.
					success = database.insert("ass_notes", null, cv) <= 0 ? false : true;
				}

			}

		}

		return success;

	}

	public boolean touchBullet(String bulletID) {

		String date = DateTimeUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss", true);
		ContentValues cv = new ContentValues();

		cv.put("dateGT", date);

		int i = database.update("bullets", cv, "_id = ?", new String[] { bulletID });

		return i > 0;

	}

	public boolean completeTask(String taskID) {

		String date = DateTimeUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss", true);
		ContentValues cv = new ContentValues();

		// date is refreshed along with the completion fields; getUnsyncedRows2 selects rows by
		// this column.
		cv.put("status", "completed");
		cv.put("dateCompleted", date);
		cv.put("date", date);

		int i = database.update("tasks", cv, "_id=?", new String[] { taskID });

		return i > 0;

	}

	public void ensureAppointmentSyncColumns() {

		// Each column is added only when missing, so this can run on every open.
		if (!hasColumn("appointments", "last_cloud_sync_date")) {

			addLastCloudSyncColumn("appointments");

		}

		if (!hasColumn("appointments", "cloud_sync_status")) {

			addCloudSyncStatusColumn("appointments");

		}

	}

	public long insertReminder(long aStartMillisCp, int minutesBefore, String aID, String action, String aReminderType,
			String parentId, String reminderType, long aReminderIDCp) {

		String date = DateTimeUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss", true);

		ContentValues cv = new ContentValues();
		cv.put("date", date);
		cv.put("parent", parentId);
		cv.put("type", reminderType);
		cv.put("reminder", minutesBefore);
		cv.put("reminderID", aID);
		cv.put("action", action);

		cv.put("startMillis", aStartMillisCp);
		cv.put("remindertype", aReminderType);
		cv.put("reminderID_CP", aReminderIDCp);

		cv.put("status", "new");
		return database.insert("reminders", null, cv);

	}

	public boolean deleteRemindersFor(String parentId, String reminderType, String aReminderType) {

		String date = DateTimeUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss", true);

		ContentValues cv = new ContentValues();

		// Reminders are marked deleted rather than removed, and their date is refreshed.
		cv.put("status", "deleted");
		cv.put("date", date);
		int i = database.update("reminders", cv, "parent = ?  AND type=? AND remindertype=?",
				new String[] { parentId, reminderType, aReminderType });

		return i > 0;

	}

	public Cursor getNotes() {

		Cursor c = database.query("notes", new String[] { "_id", "title", "dateGT", "date", "status", "body", "type" },
				"type!=?", new String[] { "type_diary" }, null, null, "_id DESC");

		// The cursor is returned positioned on its first row, or unmoved when empty; the caller
		// must close it.
		if (c != null) {
			c.moveToFirst();
		}
		return c;
	}

	public Cursor getActiveParentIds(String childTable, String parentTable) {
		// One row per parent (column alias p) that has at least one live child under a live, not
		// completed parent; completed children still count.
		String sql = "SELECT " + childTable + ".parent as p   " + "FROM " + childTable + " INNER JOIN " + parentTable
				+ " ON " + childTable + ".parent=" + parentTable + "._id " + " WHERE " + parentTable
				+ ".status != 'deleted' AND " + parentTable + ".status != 'deleted_forever' AND " + parentTable
				+ ".status != 'completed' AND " + childTable + ".status != 'deleted' AND " + childTable
				+ ".status != 'deleted_forever' " + " GROUP BY " + childTable + ".parent";

		Cursor c = database.rawQuery(sql, null);

		if (c != null) {
			c.moveToFirst();

		}
		return c;

	}

	public Cursor getHolidaysOn(int aDay, int aMonth, int aYear) {

		// Only holidays with status 'show' are returned.
		Cursor cursor = database.query("holidays", new String[] { "_id", "title", "descriptor", "year", "month", "day",
				"type", "officialHoliday" }, "month = ? AND day = ? AND year = ? AND status = ?",
				new String[] { Integer.toString(aMonth), Integer.toString(aDay), Integer.toString(aYear), "show" }, null,
				null, "_id DESC");

		if (cursor != null) {
			cursor.moveToFirst();
		}
		return cursor;
	}

	public Cursor getSharings() {

		// Grouping by shared_user_email yields one row per recipient; for the other columns SQLite
		// picks values from an arbitrary row of the group.
		Cursor c = database.query("sharings", new String[] { "_id", "status", "user_name", "shared_user_name",
				"shared_user_email", "shared_user_id_cloud", "user_id_cloud", "shared_date", "message", "assId_cloud",
				"assId" }, null, null, "shared_user_email", null, "date DESC");

		if (c != null) {
			c.moveToFirst();
		}
		return c;
	}

	public Cursor getSharingLogSince(String fromD) {

		// Same inclusive window as getUnsyncedRows2: from fromD up to the current UTC time.
		String statement = "select cloudID, status" + " from " + "sharings_log" + " WHERE ((datetime(date)"
				+ " BETWEEN " + "datetime(?) " + "AND datetime('now'))) ORDER BY _id";
		// This cursor, like those of getAllOrderedByDate and getUnsyncedRows2, is returned before
		// its first row, so callers must move it themselves.
		return database.rawQuery(statement, new String[] { fromD });

	}

	public boolean saveAssignedTime(String cloudID, String goalID, String aStarttimeCp, String aEndtime, String type,
			String status, String date) {

		boolean success = true;

		String last_cloud_sync_date = DateTimeUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss", true);

		ContentValues cv = new ContentValues();

		cv.put("cloudID", cloudID);
		cv.put("goalID", goalID);
		cv.put("starttime", aStarttimeCp);
		cv.put("endtime", aEndtime);
		cv.put("type", type);
		cv.put("color", "1");
		cv.put("status", status);
		cv.put("date", date);
		cv.put("last_cloud_sync_date", last_cloud_sync_date);

		if (existsByCloudId("assignedtime", cloudID)) {

			int i = database.update("assignedtime", cv, "cloudID=?", new String[] { cloudID });

			success = i <= 0 ? false : true;

		} else {

			// Unlike notes, a content match here only receives the cloudID and sync stamp; its
			// other columns stay as stored.
			if (hasAssignedTime(goalID, aStarttimeCp, type, status)) {

				String assignedTimeID = findAssignedTimeId(goalID, aStarttimeCp, type, status);

				success = setCloudId("assignedtime", assignedTimeID, cloudID);

			} else {

				success = database.insert("assignedtime", null, cv) <= 0 ? false : true;

			}

		}

		return success;
	}

	public boolean setCategoryFocus(int newFocus, String categoryID) {
		boolean ret;
		String date = DateTimeUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss", true);
		ContentValues cv = new ContentValues();
		cv.put("hasFocus", newFocus);
		cv.put("date", date);
		int i = database.update("categories", cv, "_id =?", new String[] { categoryID });
		ret = i > 0 ? true : false;
		return ret;
	}

	public boolean setTaskCompletedDate(String aTaskID, String aCompleteDate) {

		String date = DateTimeUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss", true);

		int i;
		ContentValues cv = new ContentValues();

		cv.put("dateCompleted", aCompleteDate);
		cv.put("date", date);

		i = database.update("tasks", cv, "_id=?", new String[] { aTaskID });

		return i > 0;

	}

	public boolean addContactCpIdColumns() {
		boolean ret = true;
		// The two ALTERs are not in a transaction: if the second fails, the first column stays
		// added and false is returned, and a rerun then fails on the first ALTER.
		try {
			String statement = "ALTER TABLE " + "ass_contacts" + " ADD COLUMN contact_cp_id integer";
			database.execSQL(statement);
			statement = "ALTER TABLE " + "birthdays" + " ADD COLUMN contact_cp_id integer";
			database.execSQL(statement);

		} catch (SQLException e) {
			e.printStackTrace();
			ret = false;
		}
		return ret;

	}

	public long insertReminderDuplFixer(long aId, String aTitle, long aStartMillis, int aReminderTimeMinutesBefore) {
		// The table is created on first use rather than at database creation.
		if (!tableExists("reminder_dupl_fixer")) {
			createReminderDuplFixerTable();
		}

		String date = DateTimeUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss", true);
		ContentValues cv = new ContentValues();
		cv.put("title", aTitle);
		cv.put("appointment_id", aId);
		cv.put("startMillis", aStartMillis);
		cv.put("reminder", aReminderTimeMinutesBefore);
		cv.put("status", "new");
		cv.put("date", date);
		return database.insert("reminder_dupl_fixer", null, cv);
	}

	public boolean deleteReminder(String parentID, String reminderType, String aReminderType,
			int aRemindMinutesBefore) {
		String date = DateTimeUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss", true);
		ContentValues cv = new ContentValues();
		cv.put("status", "deleted");
		cv.put("date", date);
		int i = database.update("reminders", cv, "parent = ?  AND type=? AND reminder=? AND remindertype=?",
				new String[] { parentID, reminderType, Integer.toString(aRemindMinutesBefore), aReminderType });
		return i > 0;
	}

	public Cursor getOpenTasks(String aOrder, long aAssignedUserUUIDCp) {
		String dbOrder = getTaskOrderBy(aOrder, "AllOpen");

		String q = " ( status!=? AND status!=? AND status !=? ) ";

		q += getAssignedUserClause(aAssignedUserUUIDCp);

		// A distinct query; open means any status except completed, deleted and deleted_forever,
		// so inactive tasks are included.
		Cursor c = database.query(true, "tasks", new String[] { "_id", "title", "priority", "status", "dateGT",
				"category", "assGoalId", "repeatXdays", "isRoutineMo", "isRoutineTu", "isRoutineWe", "isRoutineTh",
				"isRoutineFr", "isRoutineSa", "isRoutineSu", "sortingString", "assigned_user_id",
				"assigned_user_name" }, q, new String[] { "completed", "deleted", "deleted_forever" }, null, null,
				dbOrder, null);

		if (c != null) {
			c.moveToFirst();

		}
		return c;
	}

	public Cursor getAssignedTime(String assignedId_id) {
		Cursor c = database.query("assignedtime",
				new String[] { "_id", "type", "goalID", "starttime", "color", "endtime" }, "_id=?",
				new String[] { assignedId_id }, null, null, null);

		if (c != null) {
			c.moveToFirst();
		}
		return c;
	}

	public Cursor getHolidaysBetween(long aMillisMinCp, long aMillisMaxCp, boolean aIncludeHidden) {

		String filterShow = " ";

		// With aIncludeHidden set, no status filter is added and hidden holidays are returned too.
		if (!aIncludeHidden) {
			filterShow = " AND status = 'show'";
		}

		// startMillis is cast so the range test compares numbers, not text; both bounds are
		// inclusive.
		String s = "SELECT * FROM " + "holidays" + " WHERE  CAST(startMillis AS INTEGER) >= " + aMillisMinCp
				+ "  AND  CAST(startMillis AS INTEGER) <= " + aMillisMaxCp + filterShow;

		Cursor c = database.rawQuery(s, null);

		if (c != null) {
			c.moveToFirst();

		}
		return c;

	}

	public Cursor getComments(String aRowID, String tableType) {

		Cursor c = database
				.query("sharings_log",
						new String[] { "_id", "table_type", "status", "assId", "assId_cloud", "predicate", "log",
								"comment", "user_id_cloud", "user_name", "affected_user_ids_cloud", "date", "log_date",
								"cloud_sync_status" },
						"assId=? AND table_type = ? AND log ='COMMENT' AND status != 'deleted' AND status!='deleted_forever'",
						new String[] { aRowID, tableType }, null, null, "date ASC");

		if (c != null) {
			c.moveToFirst();
		}
		return c;
	}

	// rows without a cloud id, or not deleted and changed since the given date
	public Cursor getUnsyncedRows2(String table, String fromD) {

		String status = "(status IS NULL" + " OR " + "(status != 'deleted'" + " AND status != 'deleted_forever'))";

		// BETWEEN is inclusive at both ends, and SQLite's 'now' is UTC, so a row whose date lies
		// after the current UTC time is not returned by this branch.
		String cond = "(" + status + " AND (datetime(date)" + " BETWEEN " + "datetime(?) "
				+ "AND datetime('now') ) )";

		// Because these terms are ORed in without parentheses, rows with cloudID '0' or NULL are
		// returned whatever their status or date, deleted rows included.
		String notEmpty = "cloudID = '0' OR cloudID IS NULL";

		// table is spliced into the SQL text rather than bound, so it must be a literal table
		// name.
		String statement = "select * from " + table + " WHERE " + notEmpty + " OR " + cond + " ORDER BY _id";

		return database.rawQuery(statement, new String[] { fromD });

	}

	public boolean saveBirthday(String cloudID, String title, String birthday_day, String birthday_month,
			String birthday_year, String type, String facebook_id, String contact_id, String status, String date) {

		boolean success = true;

		String last_cloud_sync_date = DateTimeUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss", true);

		ContentValues cv = new ContentValues();

		cv.put("cloudID", cloudID);

		cv.put("title", title);
		cv.put("birthday_day", birthday_day);
		cv.put("birthday_month", birthday_month);
		cv.put("birthday_year", birthday_year);
		cv.put("type", type);
		cv.put("status", status);
		cv.put("facebook_id", facebook_id);
		cv.put("contact_id", contact_id);
		cv.put("date", date);
		cv.put("last_cloud_sync_date", last_cloud_sync_date);

		if (existsByCloudId("birthdays", cloudID)) {

			int i = database.update("birthdays", cv, "cloudID=?", new String[] { cloudID });

			success = i <= 0 ? false : true;

		} else {

			// Day, month and year are compared as integers when looking for an existing local
			// birthday without a cloud id.
			int d = DateTimeUtils.parseIntOrZero(birthday_day);
			int m = DateTimeUtils.parseIntOrZero(birthday_month);
			int y = DateTimeUtils.parseIntOrZero(birthday_year);

			String birthdayId = getBirthdayIdByDetails(title, d, m, y, facebook_id, contact_id);

			// An empty id means no local match, so a new row is inserted with the cloud values.
			if (DateTimeUtils.isNotEmpty(birthdayId)) {

				success = setCloudId("birthdays", birthdayId, cloudID);

			} else {
				success = database.insert("birthdays", null, cv) <= 0 ? false : true;
			}

		}

		return success;
	}

	public boolean renameCategory(String newTitle, String categoryID) {
		boolean ret;
		String date = DateTimeUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss", true);
		ContentValues cv = new ContentValues();
		cv.put("title", newTitle);
		cv.put("date", date);
		int i = database.update("categories", cv, "_id =?", new String[] { categoryID });
		ret = i > 0 ? true : false;
		return ret;
	}

	public boolean touchTask(String taskID) {
		String date = DateTimeUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss", true);
		ContentValues cv = new ContentValues();
		cv.put("dateGT", date);
		cv.put("date", date);
		int i = database.update("tasks", cv, "_id=?", new String[] { taskID });
		return i > 0;
	}

	public boolean addPurchaseDateColumn() {
		boolean ret = true;
		try {
			// SQLite rejects adding a column that already exists, so false also means the column
			// was already there.
			String statement = "ALTER TABLE " + "purchases" + " ADD COLUMN date";
			database.execSQL(statement);

		} catch (SQLException e) {
			ret = false;
		}
		return ret;
	}

	public long insertRepeatingAppointment(String appointmentRowID, String newDateGTCp, String newDateEndCp,
			String remindMinutesBefore, String q, String aColorBg, String aColorFg, String aCreationDate) {

		ContentValues cv = new ContentValues();
		cv.put("date", aCreationDate);

		cv.put("appointment_id", appointmentRowID);
		cv.put("title", q);
		cv.put("status", "newAppRepeatInstance");
		cv.put("dateGT", newDateGTCp);
		cv.put("enddate", newDateEndCp);
		cv.put("color", aColorBg);
		cv.put("color_fg", aColorFg);

		cv.put("reminder", remindMinutesBefore);

		// The next id is taken before the duplicate check, even when no row is inserted
		// afterwards.
		String reminderID = this.nextIdFrom("repeating_appointments");

		cv.put("reminderID", reminderID);

		// A row with the same title and start already counts as present: 0 is returned for that
		// skip, while -1 from insert means a failed write.
		if (!existsRepeatingAppointment(q, newDateGTCp)) {

			return database.insert("repeating_appointments", null, cv);
		}

		return 0;
	}

	public void deleteCachedSharing(String shared_user_email, String assID, String table_type, String user_email) {

		String del = "assId =? AND table_type =? AND shared_user_email =? AND user_email =?";

		database.delete("cache_sharings", del, new String[] { assID, table_type, shared_user_email, user_email });

	}

	public Cursor getActiveTasks(String aOrder, long aAssignedUserUUIDCp) {

		// Unlike getOpenTasks, inactive tasks are excluded here too, and aOrder is used as the
		// ORDER BY text unchanged.
		String q = " ( status!=? AND status!=? AND status!=? AND status !=? ) ";

		q += getAssignedUserClause(aAssignedUserUUIDCp);

		Cursor c = database
				.query(true, "tasks",
						new String[] { "_id", "title", "status", "body", "priority", "date", "category", "tasktype",
								"starttime", "dateGT" },
						q, new String[] { "inactive", "completed", "deleted", "deleted_forever" }, null, null, aOrder,
						null);

		if (c != null) {
			c.moveToFirst();
		}

		return c;
	}

	public Cursor getBackups() {
		Cursor c = database.query("backups", new String[] { "_id", "title", "path" }, null, null, null, null,
				"date DESC");

		if (c != null) {
			c.moveToFirst();
		}
		return c;
	}

	public Cursor getHolidaysByCountry(String aIsoCodeCountryCp, String aIsoCodeRegionCp, int year) {

		Cursor cursor = database.query("holidays", new String[] { "_id", "title", "status", "descriptor", "year",
				"month", "day", "type", "officialHoliday" }, "isoCodeCountry = ? AND year = ? AND isoCodeRegion = ?",
				new String[] { aIsoCodeCountryCp, Integer.toString(year), aIsoCodeRegionCp }, null, null,
				"month ASC, day ASC");

		if (cursor != null) {
			cursor.moveToFirst();
		}
		return cursor;
	}

	public Cursor getCachedSharings() {
		Cursor c = database.query(
				"cache_sharings",
				new String[] { "_id", "status", "nr_attempts", "assId_cloud", "assId", "table_type", "share_type",
						"shared_user_email", "user_email", "shared_user_id_cloud", "do_not_send_email", "is_user_me",
						"message" }, null, null, null, null, null);

		if (c != null) {
			c.moveToFirst();
		}
		return c;
	}

	public Cursor getAllOrderedByDate(String table) {

		String statement = "select * from " + table + " ORDER BY date DESC";

		return database.rawQuery(statement, null);
	}

	public boolean saveBulletEntry(String entryID, String languageID, String listtitle, String listinfobody,
			String listsubtitle, String listbody, String sbtitle, String sbsubtitle, String sbbody, String sbinfobody,
			String sbnumber, String sbentries, String style, String parentbulletid, String sbsubmission) {

		boolean success = true;

		String date = DateTimeUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss", true);

		ContentValues cv = new ContentValues();

		cv.put("entryID", entryID);
		cv.put("languageID", languageID);
		cv.put("listtitle", listtitle);
		cv.put("listinfobody", listinfobody);
		cv.put("listsubtitle", listsubtitle);
		cv.put("listbody", listbody);
		cv.put("sbtitle", sbtitle);
		cv.put("sbsubtitle", sbsubtitle);
		cv.put("sbbody", sbbody);
		// Bullet entries are keyed by entryID, languageID and parentbulletid: a matching row is
		// updated, otherwise one is inserted.
		cv.put("sbinfobody", sbinfobody);
		cv.put("sbnumber", sbnumber);
		cv.put("sbentries", sbentries);
		cv.put("style", style);
		cv.put("parentbulletid", parentbulletid);
		cv.put("sbsubmission", sbsubmission);
		cv.put("date", date);

		if (existsBulletEntry(entryID, languageID, parentbulletid)) {
			int i = database.update("bulletentries", cv, "entryID=? AND languageID =? AND parentbulletid=?",
					new String[] { entryID, languageID, parentbulletid });

			success = i <= 0 ? false : true;

		} else {
			success = database.insert("bulletentries", null, cv) <= 0 ? false : true;
		}

		return success;
	}

	public boolean updateCategoryTitle(String type, String titleOld, String titleNew) {
		boolean ret;
		String date = DateTimeUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss", true);
		ContentValues cv = new ContentValues();
		cv.put("title", titleNew);
		cv.put("date", date);
		int i = database.update("categories", cv, "title=? AND type=?", new String[] { titleOld, type });
		ret = i > 0 ? true : false;
		return ret;
	}

	public boolean refreshTaskDates(String taskID, String dateGT) {
		int i;
		String date = DateTimeUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss", true);
		ContentValues cv = new ContentValues();
		cv.put("dateGT", dateGT);
		cv.put("date", date);
		i = database.update("tasks", cv, "_id=?", new String[] { taskID });
		return i > 0;
	}

	public boolean addExdateColumn() {
		boolean ret = true;
		try {
			String statement = "ALTER TABLE " + "appointments" + " ADD COLUMN EXDATE";
			database.execSQL(statement);

		} catch (SQLException e) {
			ret = false;
		}
		return ret;
	}

	public void saveCachedSharing(String status, int nr_attempts, String assId_cloud, String assId, String table_type,
			String share_type, String shared_user_email, String user_email, int do_not_send_email, int is_user_me,
			String message) {

		String date = DateTimeUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss", true);

		ContentValues cv = new ContentValues();

		cv.put("status", status);
		cv.put("nr_attempts", nr_attempts);
		cv.put("assId_cloud", assId_cloud);
		cv.put("assId", assId);
		cv.put("table_type", table_type);
		cv.put("share_type", share_type);
		cv.put("shared_user_email", shared_user_email);
		cv.put("do_not_send_email", do_not_send_email);
		cv.put("is_user_me", is_user_me);
		cv.put("user_email", user_email);
		cv.put("message", message);
		cv.put("date", date);

		// first attempt creates the cache row, later attempts update it
		if (nr_attempts == 0) {

			database.insert("cache_sharings", null, cv);

		} else {

			// The update has no result check: if no cache row matches the four keys, nothing is
			// written and the caller is not told.
			String where = "assId =? AND table_type =? AND shared_user_email =? AND user_email =?";

			database.update("cache_sharings", cv, where, new String[] { assId, table_type, shared_user_email,
					user_email });

		}

	}

	public void deleteSnoozeReminders(long aAppointmentIDCp, long aStartMillis) {

		String where = "parent=? AND type = 'SNOOZE' AND startMillis =?";

		// Snooze reminders, unlike the others, are removed outright.
		database.delete("reminders", where, new String[] { Long.toString(aAppointmentIDCp),
				Long.toString(aStartMillis) });

	}

	public Cursor getTasksForGoalOnDay(String goalID, String dayCP, String aOrderBy, long aAssignedUserUUIDCp) {

		String q = "assGoalId=? AND status != 'deleted'" + " AND status !='deleted_forever'"
				+ " AND status!='completed'" + " AND status!='inactive'";

		// dateGT is shifted to local time before its day is taken, but the bound argument is not,
		// so dayCP must already be a local yyyy-MM-dd day.
		q += " AND " + " date(dateGT, 'localtime') " + " = " + "date(?)";

		// The parentheses keep the whole goal, status and day test together before the
		// assigned-user clause is appended.
		q = " ( " + q + ") ";

		q += getAssignedUserClause(aAssignedUserUUIDCp);

		Cursor c = database
				.query(true, "tasks", new String[] { "_id", "title", "status", "priority", "category", "tasktype",
						"starttime", "dateGT", "assigned_user_id", "assigned_user_name" }, q,
						new String[] { goalID, dayCP }, null, null, aOrderBy, null);
		if (c != null) {
			c.moveToFirst();
		}
		return c;

	}

	public String getBulletTitle(String bulletID) {

		Cursor c = database.query(true, "bullets",
				new String[] { "_id", "title", "body", "parentid", "style", "date" }, "_id=?",
				new String[] { bulletID }, null, null, null, "1");

		// A missing row and a NULL title both come back as an empty string; the cursor is closed
		// here.
		String ret = "";

		if (c != null) {
			if (c.getCount() > 0) {
				c.moveToFirst();

				ret = c.getString(c.getColumnIndex("title"));
			}

			c.close();
		}
		if (ret == null) {
			ret = "";
		}

		return ret;
	}

	public Cursor getLanguageByIsoCode(String langCode) {
		Cursor ret;

		ret = database.query("languages",
				new String[] { "_id", "languageID", "isoCode" }, "isoCode=?",
				new String[] { langCode }, null, null, null);

		if (ret != null) {
			ret.moveToFirst();
		}
		return ret;
	}

	/**
	 * limit is the LIMIT clause text; null means no limit. Newest log_date comes first.
	 */
	public Cursor getRecentSharingLogs(String limit) {
		Cursor c = database.query(
				"sharings_log",
				new String[] { "_id", "table_type", "status", "assId", "assId_cloud", "predicate", "log", "comment",
						"user_id_cloud", "user_name", "affected_user_ids_cloud", "date", "log_date",
						"cloud_sync_status" }, null, null, null, null, "log_date DESC", limit);

		if (c != null) {
			c.moveToFirst();
		}
		return c;
	}

	/**
	 * null when no database is open.
	 */
	public String getDatabasePath() {

		if (database != null) {
			return database.getPath();
		}

		return null;

	}

	public boolean saveBullet(String title, String entryID, String languageID, String body, String parentid, String aGH,
			String style) {

		boolean success = true;

		String date = DateTimeUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss", true);

		ContentValues cv = new ContentValues();

		cv.put("title", title);
		cv.put("entryID", entryID);
		cv.put("languageID", languageID);
		cv.put("body", body);
		cv.put("parentid", parentid);
		cv.put("style", style);
		cv.put("dateGT", aGH);
		cv.put("date", date);

		// Same key rule as bullet entries, with parentid as the parent column.
		if (hasBullet(entryID, languageID, parentid)) {
			int i = database.update("bullets", cv, "entryID=? AND languageID =? AND parentid=?",
					new String[] { entryID, languageID, parentid });

			success = i <= 0 ? false : true;

		} else {
			success = database.insert("bullets", null, cv) <= 0 ? false : true;
		}

		return success;
	}

	/**
	 * Only cloudID and the sync stamp change; date is left alone, so this does not make the row
	 * count as changed by getUnsyncedRows2.
	 */
	public boolean setCloudId(String table, String rowId, String cloudID) {

		String last_cloud_sync_date = DateTimeUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss", true);

		ContentValues cv = new ContentValues();

		cv.put("cloudID", cloudID);

		cv.put("last_cloud_sync_date", last_cloud_sync_date);

		int i = database.update(table, cv, "_id=?", new String[] { rowId });

		return i > 0;

	}

	public boolean markTaskModified(String taskId) {

		String date = DateTimeUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss", true);
		ContentValues cv = new ContentValues();
		cv.put("date", date);

		int i = database.update("tasks", cv, "_id=?", new String[] { taskId });
		return i > 0;
	}

	public boolean addGoogleAccountColumns() {
		boolean ret = true;
		try {
			String statement = "ALTER TABLE " + "tasks" + " ADD COLUMN googleAccount";
			database.execSQL(statement);

			statement = "ALTER TABLE " + "subtasks" + " ADD COLUMN googleAccount";
			database.execSQL(statement);

		} catch (SQLException e) {
			ret = false;
		}
		return ret;
	}

}
