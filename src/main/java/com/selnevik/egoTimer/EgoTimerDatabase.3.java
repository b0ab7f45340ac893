package com.selnevik.egoTimer;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import app.util.ErrorReporter;
import util.StringUtils;
import app.model.ProfilePicture;
import progress.ProgressItem;
import com.selnevik.egoTimer.ProgressReport.ProgressReport;

import com.selnevik.egoTimer.Edit.EditAppointment;
import java.util.List;

public class EgoTimerDatabase {

	private static DatabaseHelper openHelper;

	private static DatabaseHelper backupHelper;

	public static String orderByPriority = "priority DESC";

	private SQLiteDatabase database;

	// updates children too
	public int updateGoalStatus(String goalId, String action) {
		// Descendant ids are collected before any row is changed. The returned count covers only
		// these descendants, not goalId itself, and an unknown action still returns it while
		// changing nothing.
		List<String> idList = collectDescendantIds(goalId);
		if (action.equals("Delete")) {
			markGoalDeleted(goalId);
			for (String id : idList) {
				markGoalDeleted(id);
			}
		} else if (action.equals("SetInactive")) {
			// The root gets "inactive" but descendants get "inactiveChild", so the two can be told
			// apart later. Only the descendants' priorities are reset to 0; the root keeps its
			// own.
			updateGoalStatus2(goalId, "inactive");
			for (String id : idList) {
				updateGoalStatus2(id, "inactiveChild");
				updateGoalPriority(id, 0);
			}

		} else if (action.equals("SetCompleted")) {
			updateGoalStatus2(goalId, "completed");
			for (String id : idList) {
				updateGoalStatus2(id, "completed");
				updateGoalPriority(id, 0);
			}
		} else if (action.equals("SetActive")) {
			// Reactivating does not restore the priorities that SetInactive or SetCompleted reset
			// to 0.
			updateGoalStatus2(goalId, "newGoal");
			for (String id : idList) {
				updateGoalStatus2(id, "newGoal");
			}
		}

		return idList.size();
	}

	// create indexes when missing
	public void createIndexes() {
		// Each index has its own try block so that one failure, such as a missing table, does not
		// stop the rest. IF NOT EXISTS makes repeated calls no-ops.
		try {
			database.execSQL("CREATE INDEX IF NOT EXISTS IndexNotesA ON notes (status, type)");
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			database.execSQL("CREATE INDEX IF NOT EXISTS IndexGoalsA ON goals (status)");
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			database.execSQL("CREATE INDEX IF NOT EXISTS IndexGoalsB ON goals (parent)");
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			database.execSQL("CREATE INDEX IF NOT EXISTS IndexStatus ON tasks (status)");
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public boolean deleteRepeatingAppointment(String repeatAppointmentId) {
		// This is a hard delete, unlike the status-based deletes elsewhere in this class.
		return database.delete("repeating_appointments", "_id=?", new String[] { repeatAppointmentId }) > 0;
	}

	public Cursor getInactiveTasks(String category, String goalID, long id) {
		String orderBy = null;

		String where = " ( category=? AND assGoalId=? AND status=?) " + getAssignedUserClause(id);

		String[] selArgs = new String[] { category, goalID, "inactive" };
		// A distinct query on the task columns. The assigned-user clause is appended directly
		// after the bound conditions.
		Cursor cursor = database.query(true, "tasks",
				new String[] { "_id", "title", "status", "body",
						"priority", "date", "category", "tasktype", "starttime", "dateGT", "assigned_user_id", "assigned_user_name" }, where, selArgs, null,
				null, orderBy, null);
		if (cursor != null) {
			cursor.moveToFirst();
		}
		return cursor;
	}

	public Cursor getAssNotes(String parent, String type, String noteType) {
		String orderBy = "date DESC";
		// The "status IS NULL" branch is needed because a comparison with NULL yields NULL in SQL,
		// so the != tests alone would drop rows with no status.
		final String where = "parent=? AND type = ? AND notetype=? AND " + "("
				+ "status IS NULL OR ("
				+ "status != 'deleted_forever' AND "
				+ "status != 'deleted'" + ")" + ")";
		final String[] selArgs = new String[] { parent, type, noteType };
		Cursor cursor = database.query("ass_notes", new String[] { "_id",
				"title", "body", "path", "notetype",
				"date" }, where, selArgs, null, null,
				orderBy);
		if (cursor != null) {
			cursor.moveToFirst();
		}
		return cursor;
	}

	public Cursor getNewGoals(String rank, String parent) {

		String orderBy = "sortingString ASC, _id ASC";

		String where = "rank=? AND parent=? AND status=?";
		String[] selArgs = new String[] { rank, parent, "newGoal" };

		Cursor cursor = database.query("goals", new String[] {
				"_id", "title", "dateGT",
				"parent", "rank", "priority", "deadline", "sortingString" }, where,
				selArgs, null, null, orderBy);
		if (cursor != null) {
			cursor.moveToFirst();
		}
		return cursor;
	}

	public String getIdByCloudId(String table, String cloudId) {
		String id = "";
		String[] selArgs = new String[] { cloudId };
		Cursor cursor = database.query(true, table,
				new String[] { "_id" }, "cloudID =?", selArgs, null,
				null, null, null);
		if (cursor != null) {
			cursor.moveToFirst();
			if (cursor.getCount() > 0) {
				// "" means no row carries this cloudID; a NULL _id is also turned into "".
				id = cursor.getString(cursor.getColumnIndex("_id"));
			}
			cursor.close();
		}
		return (id != null) ? id : "";
	}

	public int countSubtasks() {
		int i = 0;
		String where = "parent LIKE ' % SUB_ % '";
		Cursor cursor = database.query(true, "subtasks",
				new String[] { "_id", "title", "priority",
						"dateGT", "status", "date", "googleID",
						"google_tasklist_ID", "googleAccount" }, where,
				null, null, null, null, null);
		if (cursor != null) {
			cursor.moveToFirst(); // set to first item
			i = cursor.getCount();
			cursor.close();
		}
		return i;
	}

	public boolean saveAssAttachment(String cloudId, String title, String body,
									 String path, String gDriveId, String type, String parent,
									 String location, String status, String attachmentType, String date) {

		String timeStamp = StringUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss", true);

		boolean b = false;
		// An empty title writes nothing but still reports success.
		if (!StringUtils.isNotEmpty(title)) {
			return true;
		}
		b = true;
		ContentValues args = new ContentValues();
		args.put("cloudID", cloudId);
		args.put("title", title);
		args.put("body", body);
		args.put("path", path);
		args.put("gDriveID", gDriveId);
		args.put("type", type);
		args.put("parent", parent);
		args.put("location", location);
		args.put("status", status);
		args.put("attachment_type", attachmentType);
		// "date" takes the caller's value rather than the current time, while last_cloud_sync_date
		// records when this write happened.
		args.put("date", date);
		args.put("last_cloud_sync_date", timeStamp);

		// Lookup order: first a row with the same cloudID, then a row with the same content
		// fields, and only then a new row. The content match updates every row it finds.
		if (existsByCloudId("ass_attachments", cloudId)) {
			String where = "cloudID=?";
			String[] selArgs = new String[] { cloudId };
			int x = database.update("ass_attachments", args, where, selArgs);
			if (x <= 0) {
				b = false;
			}
		} else {

			if (hasAttachment(title, gDriveId, parent, type, attachmentType)) {
				String where = "title=? AND gDriveID=? AND parent="
						+ "? AND type=? AND attachment_type=?";
				String[] selArgs = new String[] { title, gDriveId, parent, type, attachmentType };
				int x = database.update("ass_attachments", args, where, selArgs);
				if (x <= 0) {
					b = false;
				}

			} else {
				long x = database.insert("ass_attachments", null, args);
				// insert returns -1 on failure, so "<= 0" catches it.
				if (x <= 0) {
					b = false;
				}
			}
		}
		return b;
	}

	public boolean updateAssignedTime(String assTimeID, String start, String end) {

		String timeStamp = StringUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss", true);

		ContentValues args = new ContentValues();
		args.put("starttime", start);
		args.put("endtime", end);
		// Modifying the assigned time also refreshes "date", the change stamp used for sync.
		args.put("date", timeStamp);

		String where = "_id=?";
		String[] selArgs = new String[] { assTimeID };
		int x = database.update("assignedtime", args, where, selArgs);
		return x > 0;
	}

	public boolean updateTaskAssignedUser(String taskId, long assignedUserId, String assignedUserName, int isShared) {
		String timeStamp = StringUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss", true);
		ContentValues args = new ContentValues();
		args.put("assigned_user_id", assignedUserId);
		args.put("assigned_user_name", assignedUserName);
		args.put("isShared", isShared);
		args.put("date", timeStamp);
		String where = "_id=?";
		String[] selArgs = new String[] { taskId };
		int x = database.update("tasks", args, where, selArgs);
		return x > 0;
	}

	public boolean addAssTaskIdColumn() {
		// Returns false when the ALTER fails, for example when the column already exists. The
		// column is added with no declared type.
		try {
			String alter = "ALTER TABLE appointments ADD COLUMN assTaskId";
			database.execSQL(alter);
		} catch (SQLException sqle) {
			return false;
		}

		return true;
	}

	public long insertNote(String title, String body, String cat, String notetype, String photoPath, boolean checkForExisting) {

		String timeStamp = StringUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss", true);

		ContentValues args = new ContentValues();
		args.put("title", title);
		args.put("date", timeStamp);
		args.put("priority", 0);
		args.put("body", body);
		args.put("type", notetype);
		args.put("status", "newNote");
		// The photo path is stored in the dateGT column.
		args.put("dateGT", photoPath);
		args.put("category", cat);

		long nId = 0;
		// De-duplication runs only when checkForExisting is set. If the found id parses to 0, a
		// new row is inserted anyway.
		if (checkForExisting) {
			if (hasNote(title, body, "newNote", cat, notetype, photoPath)) {
				String idS = findNoteId(title, body, "newNote", cat, notetype, photoPath);
				nId = StringUtils.parseLongOrZero(idS);
			}
		}
		if (nId != 0) {
			return nId;
		} else {
			return database.insert("notes", null, args);
		}

	}

	public boolean markProgressReportDeleted(String id) {
		String timeStamp = StringUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss", true);
		ContentValues args = new ContentValues();
		// Soft delete: the row stays and only its status and date change, so the change is picked
		// up as unsynced.
		args.put("status", "deleted");
		args.put("date", timeStamp);

		String where = "_id =?";
		String[] selArgs = new String[] { id };
		int x = database.update("progress_reports", args, where, selArgs);
		return x > 0;
	}

	public Cursor getNotesByCategory(String cat) {

		String orderBy = null;

		orderBy = "_id DESC";

		final String where = "category=?";
		final String[] selArgs = new String[] { cat };
		Cursor cursor = database.query("notes", new String[] {
				"_id", "title", "body",
				"priority", "type", "status",
				"date" }, where, selArgs, null, null, orderBy);
		if (cursor != null) {
			cursor.moveToFirst();
		}
		return cursor;
	}

	public Cursor getParentIdsByType(String table, String type) {

		// type is used both as the name of the joined parent table and as the value expected in
		// table.type. A parent is excluded when it is deleted or completed, and GROUP BY returns
		// each parent id once under alias p.
		String query = "SELECT " + table + ".parent as p " + "  FROM "
				+ table + " INNER JOIN " + type + " ON " + table + ".parent="
				+ type + "._id " + " WHERE " + type + ".status != 'deleted' AND "
				+ type + ".status != 'deleted_forever' AND " + type + ".status != 'completed'"
				+ " AND " + table + ".type = '"
				+ type + "'" + " AND " + table + ".status != 'deleted' AND "
				+ table + ".status != 'deleted_forever' " + " GROUP BY "
				+ table + ".parent";

		Cursor cursor = database.rawQuery(query, null);
		if (cursor != null) {
			cursor.moveToFirst();
		}
		return cursor;
	}

	public Cursor getGoalsByParentAndCategory(String rank, String parent,
											  String category, String status) {
		String andStr = " AND ";
		// Parent "0" or "" means top level. Root goals may be stored with parent '0', '' or NULL,
		// so all three match. parent must not be null because equals is called on it.
		String conditionParentStr = (parent.equals("0") || parent.equals("")) ? "(parent = ? OR parent = '0' OR parent= '' OR parent IS NULL ) AND "
				: "parent =? AND ";
		String conditionCatStr = "category=?";
		String orderBy = "sortingString ASC, _id ASC";

		String where = "rank=?" + andStr + conditionParentStr + "status=?"
				+ andStr + conditionCatStr;
		// Argument order must follow the placeholder order: rank, parent, status, category.
		String[] selArgs = new String[] { rank, parent, status, category };

		Cursor cursor = database
				.query("goals", new String[] { "_id", "title",
						"dateGT", "parent", "rank",
						"priority", "deadline", "sortingString" }, where, selArgs, null,
						null, orderBy);
		if (cursor != null) {
			cursor.moveToFirst();
		}
		return cursor;
	}

	// appointments may belong to tasks. Get the next, closest appointment for
	// this task
	public String getMinDateGT(String taskId) {
		String notCompleted2 = " AND status !=?";
		String notCompleted3 = " AND status !=?";
		// Both bounds go through date(), so the comparison is by day. Appointments earlier today
		// still match, and 2500-01-01 serves as an open upper end.
		String betwDatesNoCompleted = notCompleted2 + notCompleted3 + notCompleted3
				+ " AND  date(dateGT, 'localtime') "
				+ " BETWEEN date('"
				+ StringUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss", false)
				+ "')" + " AND date('2500-01-01 00:00:00')";
		String where = "assTaskId=?" + betwDatesNoCompleted;
		// The three status values fill the three "status !=?" placeholders in order, after taskId.
		String[] selArgs = new String[] { taskId, "deleted", "deleted_forever", "completed" };
		String groupBy = "dateGT";
		String minDateGT = "";
		Cursor cursor = database.query("appointments", new String[] { "MIN(dateGT) as minDateGT" },
				where, selArgs, groupBy, null, null);
		cursor.moveToFirst();
		if (cursor.getCount() > 0) {
			minDateGT = cursor.getString(cursor.getColumnIndex("minDateGT"));

		}
		return minDateGT;
	}

	public Cursor getUnsyncedRows(String table, String lastTimeSynced) {
		// A row counts as unsynced when it has no cloud id ('0', empty or NULL) or when its "date"
		// falls between lastTimeSynced and now. Update methods stamp "date" so that changed rows
		// show up here. datetime('now') is UTC in SQLite. The table name is placed into the SQL
		// text and is not bound.
		String query = "select * from " + table + " WHERE "
				+ "cloudID = '0' OR cloudID = '' OR cloudID IS NULL"
				+ " OR ((datetime(date) BETWEEN datetime(?) AND datetime('now')))"
				+ " ORDER BY _id";
		// Unlike most queries here, the cursor is returned unpositioned.
		final Cursor cursor = database.rawQuery(query, new String[] { String.valueOf(lastTimeSynced) });
		return cursor;
	}

	public boolean saveAssContact(String cloudId, String title, String body,
								  String contactId, String type, String parent,
								  String status, String phoneNumber, String website, String email, String date) {
		String timeStamp = StringUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss", true);

		boolean b = false;
		if (!StringUtils.isNotEmpty(title)) {
			return true;
		}
		b = true;
		ContentValues args = new ContentValues();
		args.put("cloudID", cloudId);
		args.put("title", title);
		args.put("contact_id", contactId);
		args.put("body", body);
		args.put("type", type);
		args.put("parent", parent);
		args.put("phone_number", phoneNumber);
		args.put("website", website);
		args.put("email_address", email);
		args.put("status", status);
		args.put("date", date);
		args.put("last_cloud_sync_date", timeStamp);

		// Contacts are matched on contact_id, type and parent only. cloudID is stored but never
		// used to find an existing row.
		if (hasContact(contactId, parent, type)) {
			String where = "contact_id=? AND type=? AND parent=?";
			String[] selArgs = new String[] { contactId, type, parent };
			int x = database.update("ass_contacts", args, where, selArgs);
			if (x <= 0) {
				b = false;
			}
		} else {
			long x = database.insert("ass_contacts", null, args);
			if (x <= 0) {
				b = false;
			}
		}
		return b;
	}

	public boolean updateBirthday(ProfilePicture photoDate) {

		String timeStamp = StringUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss", true);

		boolean b = true;
		// Field mapping: name holds the row id, path the title, and rank, startDay and endDay the
		// birthday day, month and year.
		String id = photoDate.name;
		ContentValues args = new ContentValues();
		args.put("title", photoDate.path);
		args.put("birthday_day", photoDate.rank);
		args.put("birthday_month", photoDate.startDay);
		args.put("birthday_year", photoDate.endDay);
		// contact_id is written only when a tag is present, so an existing link is otherwise kept.
		if (StringUtils.isNotEmpty(photoDate.tag)) {
			args.put("contact_id", photoDate.tag);
		}
		// Status is reset to "new" on every edit.
		args.put("status", "new");
		args.put("date", timeStamp);

		String where = "_id=?";
		String[] selArgs = new String[] { id };
		int x = database.update("birthdays", args, where, selArgs);
		if (x <= 0) {
			b = false;
		}

		return b;
	}

	public boolean updateTaskBody(String rowId, String body) {

		String timeStamp = StringUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss", true);

		ContentValues args = new ContentValues();
		args.put("body", body);
		args.put("date", timeStamp); // update timestamp

		String where = "_id=?";
		String[] selArgs = new String[] { rowId };
		int x = database.update("tasks", args, where, selArgs);
		return x > 0;
	}

	public long insertProgressItem(ProgressItem item) {
		String timeStamp = StringUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss", true);
		ContentValues args = new ContentValues();
		args.put("title", StringUtils.nullToEmpty(item.title));
		args.put("type", item.type);
		args.put("date", timeStamp);
		args.put("parent", item.parent);
		args.put("success", item.success);
		args.put("action_number", item.actionNumber);
		args.put("percent", item.percent);
		args.put("status", item.status);
		args.put("dateGT", item.dateGT);
		// insert returns -1 on failure, and that value is logged and returned unchanged.
		long rowId = database.insert("progress_items", null, args);
		ErrorReporter.logMessage("createProgressItem CREATE " + rowId);
		return rowId;
	}

	public boolean deleteProgressReport(String id) {
		String timeStamp = StringUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss", true);
		ContentValues args = new ContentValues();
		args.put("status", "deleted");
		args.put("date", timeStamp);
		String where = "_id=?";
		String[] selArgs = new String[] { id };
		int x = database.update("progress_reports", args, where, selArgs);
		return x > 0;
	}

	public Cursor getNotesByTypeBetween(String type, String fromDateTime,
										String toDateTime) {

		String orderBy = null;

		orderBy = "_id DESC";

		final String where = "type=?" + " AND status!='deleted' "

				+ " AND status != 'deleted_forever'" + " AND "
				+ " datetime(dateGT)" + " BETWEEN " + "datetime(?) AND " + "datetime(?)";

		// BETWEEN includes both bounds, and datetime() lets stored values and arguments in
		// different valid formats compare as times.
		final String[] selArgs = new String[] { type, String.valueOf(fromDateTime), String.valueOf(toDateTime) };
		Cursor cursor = database.query("notes", new String[] {
				"_id", "title", "dateGT",
				"body", "priority", "type",
				"status", "date" }, where, selArgs, null, null, orderBy);
		if (cursor != null) {
			cursor.moveToFirst();
		}
		return cursor;
	}

	public Cursor getParentsByType(String table) {

		// Only rows of the appointment type are considered. GROUP BY lists each parent once.
		String query = "SELECT parent as p FROM " + table + " WHERE "
				+ "status != 'deleted' AND  status != 'deleted_forever' AND  type = '"
				+ EditAppointment.TYPE_APPOINTMENT + "'" + "  GROUP BY parent";

		Cursor cursor = database.rawQuery(query, null);
		if (cursor != null) {
			cursor.moveToFirst();
		}
		return cursor;
	}

	public String[] getCalendarColors(String calRef) {
		String color_bg = "";
		String color_fg = "";
		Cursor cursor = database.query(true, "google_calendars",
				new String[] { "color_bg", "color_fg" }, "googleID= ? ",
				new String[] { calRef }, null, null, null, null);
		// The first attempt matches the calendar's own googleID.
		if (cursor != null) {
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				color_bg = cursor.getString(cursor.getColumnIndex("color_bg"));
				color_fg = cursor.getString(cursor.getColumnIndex("color_fg"));
			}
			cursor.close();
		}
		// fall back to the calendar associated with this account
		if (color_bg == null || color_bg.length() == 0) {
			Cursor cursor2 = database.query(true, "google_calendars", new String[] {
					"title", "color_bg",
					"color_fg" }, "assoc_account= ?",
					new String[] { calRef }, null, null, null, null);

			if (cursor2 != null) {
				if (cursor2.getCount() > 0) {
					cursor2.moveToFirst();
					color_bg = cursor2.getString(cursor2
							.getColumnIndex("color_bg"));
					color_fg = cursor2.getString(cursor2
							.getColumnIndex("color_fg"));
				}
				cursor2.close();
			}
		}

		// Nulls become "" so callers always receive two non-null strings, background first.
		color_fg = color_fg != null ? color_fg : "";
		color_bg = color_bg == null ? "" : color_bg;

		return new String[] { color_bg, color_fg };
	}

	public Cursor getAppointmentsByTask(String tasKId) {

		String where = "assTaskId=?";
		String[] selArgs = new String[] { tasKId };
		String cols[] = new String[] { "_id", };

		Cursor cursor = database.query("appointments", cols, where, selArgs, null,
				null, "dateGT ASC");
		cursor.moveToFirst();
		return cursor;
	}

	public Cursor getRowById(String table, String rowId) {
		String query = "select * from " + table + " WHERE _id = " + rowId + " ORDER BY _id";
		final Cursor cursor = database.rawQuery(query, null);
		return cursor;
	}

	public boolean saveAssLocation(String cloudId, String title, String body,
								   String path, String type, String parent,
								   String lati, String longi, String status, String date) {
		String timeStamp = StringUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss", true);

		boolean b = false;
		if (!StringUtils.isNotEmpty(title)) {
			return true;
		}
		b = true;
		ContentValues args = new ContentValues();
		args.put("cloudID", cloudId);
		args.put("title", title);
		args.put("body", body);
		args.put("path", path);
		args.put("type", type);
		args.put("parent", parent);
		args.put("latitude", lati);
		args.put("longitude", longi);
		args.put("status", status);
		args.put("date", date);
		args.put("last_cloud_sync_date", timeStamp);

		// Same lookup order as saveAssAttachment: cloudID first, then title, parent, type and
		// coordinates, otherwise insert.
		if (existsByCloudId("ass_location", cloudId)) {
			String where = "cloudID=?";
			String[] selArgs = new String[] { cloudId };
			int x = database.update("ass_location", args, where, selArgs);
			if (x <= 0) {
				b = false;
			}
		} else {
			if (hasAssLocation(title, parent, type, lati, longi)) {
				String where = "title=? AND parent=? AND "
						+ "type=? AND latitude=? AND longitude=?";
				String[] selArgs = new String[] { title, parent, type, lati, longi };
				int x = database.update("ass_location", args, where, selArgs);
				if (x <= 0) {
					b = false;
				}
			} else {
				long x = database.insert("ass_location", null, args);
				if (x <= 0) {
					b = false;
				}
			}
		}
		return b;

	}

	public boolean updateBirthdayTitle(String title, String idStr) {

		String timeStamp = StringUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss", true);

		ContentValues args = new ContentValues();
		args.put("title", title);
		args.put("status", "new");
		args.put("date", timeStamp);

		String where = "_id=?";
		String[] selArgs = new String[] { idStr };
		int x = database.update("birthdays", args, where, selArgs);

		return x > 0;
	}

	public boolean updateTaskCategory(String taskId, String categoryId, String goalId) {

		String timeStamp = StringUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss", true);

		ContentValues args = new ContentValues();
		args.put("category", categoryId);
		args.put("assGoalId", goalId);
		args.put("date", timeStamp); // update timestamp

		String where = "_id=?";
		String[] selArgs = new String[] { taskId };
		int x = database.update("tasks", args, where, selArgs);
		if (x > 0) {
			return true;
		} else {
			return false;
		}
	}

	public boolean addCloudIdColumn(String table) {
		try {
			// Same as addAssTaskIdColumn; table is placed into the SQL text directly.
			String alter = "ALTER TABLE " + table + " ADD COLUMN cloudID";
			database.execSQL(alter);
		} catch (SQLException sqle) {

			return false;
		}

		return true;
	}

	public long insertProgressReport(ProgressReport progressReport) {

		String timeStamp = StringUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss", true);

		ContentValues args = new ContentValues();
		args.put("title", progressReport.title);
		args.put("body", progressReport.body);
		args.put("action_limit", progressReport.actionLimit);
		args.put("action_type", progressReport.actionType);
		args.put("action_interval", progressReport.actionInterval);
		args.put("type", progressReport.type);
		args.put("parent_type", progressReport.parentType);
		args.put("status", progressReport.status);
		args.put("deadline", progressReport.deadline);
		args.put("parent", progressReport.parent);
		args.put("start_date", progressReport.startDate);
		args.put("showOnDiary", progressReport.showOnDiary);
		args.put("date", timeStamp);
		return database.insert("progress_reports", null, args);
	}

	public boolean deleteReminder(String remId, String reminderType) {

		String timeStamp = StringUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss", true);

		ContentValues args = new ContentValues();
		// Both id and type must match, so an id with the wrong reminder type changes nothing.
		args.put("status", "deleted");
		args.put("date", timeStamp);

		String where = "_id=? AND type=?";
		String[] selArgs = new String[] { remId, reminderType };
		int x = database.update("reminders", args, where, selArgs);
		return x > 0;

	}

	// all notes that are not deleted, except diary entries
	public Cursor getNotesExcludingDiary() {
		String orderBy = null;
		String DIARY_NATIVE = "type_diary";
		orderBy = "date DESC";
		// "type IS NULL" keeps untyped notes, which "type!=?" alone would exclude because
		// comparing with NULL yields NULL.
		String where = "status!= 'deleted' AND status !='deleted_forever' AND ( type IS NULL OR type!=? )";
		String[] selArgs = new String[] { DIARY_NATIVE };
		Cursor cursor = database.query("notes", new String[] {
				"_id", "title", "body",
				"priority", "type", "status",
				"date" }, where, selArgs, null, null, orderBy);
		if (cursor != null) {
			cursor.moveToFirst();

		}
		return cursor;
	}

	public Cursor getParentIdsOfTaskEvents() {

		// Only task events dated today or later by local day are included, each parent once.
		String query = "SELECT parent FROM taskevents "
				+ " WHERE status != 'deleted' AND "
				+ " status != 'deleted_forever' AND " + " date(dateGT, 'localtime')"
				+ " BETWEEN date('"
				+ StringUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss", false) + "')"
				+ " AND date('2500-01-01 00:00:00')" + "  GROUP BY parent";

		Cursor cursor = database.rawQuery(query, null);
		if (cursor != null) {
			cursor.moveToFirst();
		}
		return cursor;
	}

	public String getMostUsedCalendar() {

		if (!hasColumn("appointments", "assoc_calendar")) {
			isReady();
		}

		String orderBy = "maxCal" + " DESC";
		String max = "COUNT(assoc_calendar) AS maxCal";
		String where = "status=?";
		String[] selArgs = new String[] { "newAppointment" };
		String limit = "1";
		Cursor cursor = database.query("appointments", new String[] { max, "assoc_calendar" },
				where, selArgs, null, null, orderBy, limit);
		String cal = "";
		if (cursor != null) {
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				// Rows whose calendar is "primary" or ends with group.v.calendar.google.com are
				// stepped over. If every row is stepped over, cal keeps the last value read.
				while (!cursor.isAfterLast()) {
					cal = cursor.getString(cursor.getColumnIndex("assoc_calendar"));
					cal = (cal == null) ? "" : cal;
					if (cal.equals("primary")
							|| cal.endsWith("group.v.calendar.google.com")) {
						cursor.moveToNext();
					} else {
						break;
					}
				}
			}
			cursor.close();
		}
		return cal;
	}

	public Cursor getAppointmentsForTask(String taskId) {
		String notCompleted2 = " AND status !=?";
		String notCompleted3 = " AND status !=?";
		String betwDatesNoCompleted = notCompleted2 + notCompleted3 + notCompleted3
				+ " AND  date(dateGT, 'localtime') "
				+ " BETWEEN date('"
				+ StringUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss", false)
				+ "')" + " AND date('2500-01-01 00:00:00')";
		String where = "assTaskId=?" + betwDatesNoCompleted;
		String[] selArgs = new String[] { taskId, "deleted", "deleted_forever", "completed" };
		String orderBy = null;
		orderBy = "dateGT ASC";

		Cursor cursor = database.query("appointments", new String[] {
				"_id", "dateGT" }, where, selArgs,
				null, null, orderBy);
		cursor.moveToFirst();
		return cursor;

	}

	public Cursor getUnsyncedStatusRows(String table, String lastTimeSynced) {
		// Same selection as getUnsyncedRows, but it returns only status and cloudID.
		String query = "select status, cloudID from " + table + " WHERE "
				+ "cloudID = '0' OR cloudID = '' OR cloudID IS NULL"
				+ " OR ((datetime(date) BETWEEN datetime(?) AND datetime('now')))"
				+ " ORDER BY _id";
		final Cursor cursor = database.rawQuery(query, new String[] { String.valueOf(lastTimeSynced) });
		return cursor;

	}
}
