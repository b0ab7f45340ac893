package com.selnevik.egoTimer;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import app.util.DateTimeUtils;

public class EgoTimerDatabase {

	private static DatabaseHelper openHelper;
	private static DatabaseHelper backupHelper;

	public static String defaultOrder = "priority DESC";

	private SQLiteDatabase database;

	private Context context;

	// Sorting value for a task, placed relative to the other tasks due up to today by priority
	public int computeTaskSortingString(String taskId) {
		String today = DateTimeUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss", false);
		// The same selection serves all three queries below. The four status placeholders exclude
		// completed, deleted, deleted_forever and inactive rows. Excluding the task's own _id
		// keeps it from ranking against itself. The date window runs from 2010-01-01 through
		// today, and today is joined into the SQL rather than bound.
		String selection = "priority= ? AND _id!=? AND status!=? AND status!=? AND status!=? AND status!=? AND date(dateGT, 'localtime')  BETWEEN date('2010-01-01 00:00:00') AND date('"
				+ today + "')";

		// This default is returned only when no other task due up to today has priority 3, 2 or 1.
		int sorting = 4;
		boolean found = false;

		// The priorities are tried in the order 3, 2, 1, and the first one with a match decides
		// the result. Priority 3 sorts descending, so the task goes one past the highest rank; for
		// example, 7 becomes 8.
		Cursor cur = this.database.query("tasks", new String[] { "sortingString" }, selection,
				new String[] { Integer.toString(3), taskId, "completed", "deleted", "deleted_forever", "inactive" },
				null, null, "sortingString DESC");
		if (cur != null) {
			if (cur.getCount() > 0) {
				cur.moveToFirst();
				sorting = cur.getInt(cur.getColumnIndex("sortingString")) + 1;
				found = true;
			}
			cur.close();
		}
		if (found) {
			return sorting;
		}

		// Priority 2 sorts ascending, so the result is one past the lowest rank; for example, with
		// ranks 3 and 5 the result is 4.
		cur = this.database.query("tasks", new String[] { "sortingString" }, selection,
				new String[] { Integer.toString(2), taskId, "completed", "deleted_forever", "deleted", "inactive" },
				null, null, "sortingString ASC");
		if (cur != null) {
			if (cur.getCount() > 0) {
				cur.moveToFirst();
				sorting = cur.getInt(cur.getColumnIndex("sortingString")) + 1;
				found = true;
			}
			cur.close();
		}
		if (found) {
			return sorting;
		}

		// Priority 1 places the task one below the lowest rank; for example, 2 becomes 1. This can
		// reach 0 or go negative. As the last step it needs no found flag.
		cur = this.database.query("tasks", new String[] { "sortingString" }, selection,
				new String[] { Integer.toString(1), taskId, "completed", "deleted", "deleted_forever", "inactive" },
				null, null, "sortingString ASC");
		if (cur != null) {
			if (cur.getCount() > 0) {
				cur.moveToFirst();
				sorting = cur.getInt(cur.getColumnIndex("sortingString")) - 1;
			}
			cur.close();
		}
		return sorting;
	}

	public String getSubtaskTitle(String subtaskId) {
		Cursor cur = this.database.query("subtasks", new String[] { "title" }, "_id=?", new String[] { subtaskId },
				null, null, null);
		String title = "";
		if (cur != null) {
			cur.moveToFirst();
			if (cur.getCount() > 0) {
				title = cur.getString(cur.getColumnIndex("title"));
			}
			cur.close();
		}
		return title;
	}

	/**
	 * The result starts with " AND " so it can be appended to an existing selection. All and any
	 * other range give "" and so add no filter. The lower bound is fixed at 2010-01-01, which
	 * means everything earlier than the range end is included.
	 */
	public String getTimeRangeClause(SearchableActivity.TimeRange range, String column, boolean weekOption) {
		if (range == SearchableActivity.TimeRange.All) {
			return "";
		}
		String rangeEnd;
		if (range == SearchableActivity.TimeRange.ThisWeek) {
			rangeEnd = DateTimeUtils.getEndOfWeek(weekOption);
		} else if (range == SearchableActivity.TimeRange.ThisMonth) {
			rangeEnd = DateTimeUtils.getEndOfMonth();
		} else if (range == SearchableActivity.TimeRange.ThisYear) {
			rangeEnd = DateTimeUtils.getEndOfYear();
		} else {
			return "";
		}
		// The column name and the range end are joined into the SQL, so the column must come from
		// code.
		return " AND (datetime(" + column + ", 'localtime') BETWEEN datetime('" + "2010-01-01 00:00:00"
				+ "') AND  datetime('" + rangeEnd + "'))";
	}

	/**
	 * Rows are matched in this order: by cloudID first, then by the five-field key type, action,
	 * startMillis, parent and remindertype, and only then is a new row inserted. The result is
	 * true when a row changed or the insert returned a positive row id.
	 */
	public boolean insertOrUpdateReminderFromCloud(String cloudId, String reminder, String reminderId, String type,
			String action, String startMillis, String status, String reminderType, String parent, String date) {
		String syncDate = DateTimeUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss", true);

		ContentValues values = new ContentValues();
		values.put("cloudID", cloudId);
		values.put("reminder", reminder);
		values.put("reminderID", reminderId);
		values.put("type", type);
		values.put("action", action);
		values.put("startMillis", startMillis);
		values.put("status", status);
		values.put("remindertype", reminderType);
		values.put("parent", parent);
		values.put("date", date);
		// Every update path rewrites the sync stamp, including updates found through the
		// five-field key.
		values.put("last_cloud_sync_date", syncDate);

		if (existsByCloudId("reminders", cloudId)) {
			return this.database.update("reminders", values, "cloudID=?", new String[] { cloudId }) > 0;
		}
		if (hasReminder(type, action, startMillis, parent, reminderType)) {
			return this.database.update("reminders", values,
					"type=? AND action=? AND startMillis=? AND parent=? AND remindertype=?",
					new String[] { type, action, startMillis, parent, reminderType }) > 0;
		}
		return this.database.insert("reminders", null, values) > 0L;
	}

	public boolean updateGoalPriority(String goalId, int priority) {
		String date = DateTimeUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss", true);
		ContentValues values = new ContentValues();
		values.put("priority", priority);
		values.put("date", date);
		return this.database.update("goals", values, "_id =?", new String[] { goalId }) > 0;
	}

	public boolean updateGoogleAppointment(String appointmentId, String googleId, String title, String startMillis,
			String endMillis) {
		String date = DateTimeUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss", true);
		ContentValues values = new ContentValues();
		// An empty or null googleId leaves the stored googleID as it is.
		if (googleId != null && googleId.length() > 0) {
			values.put("googleID", DateTimeUtils.sanitize(googleId));
		}
		values.put("title", DateTimeUtils.sanitize(title));
		values.put("startMillis", DateTimeUtils.sanitize(startMillis));
		values.put("endMillis", DateTimeUtils.sanitize(endMillis));
		values.put("date", date);
		return this.database.update("appointments_google", values, "appointment_id=?",
				new String[] { appointmentId }) > 0;
	}

	/**
	 * If any argument is null, the method returns false without running a query. Deleted rows
	 * never count as existing.
	 */
	public boolean appointmentExists(String title, String dateGT, String enddate) {
		Cursor cur = null;
		if (title != null && dateGT != null && enddate != null) {
			cur = this.database.query("appointments", new String[] { "_id" },
					"title=? AND dateGT=? AND enddate=? AND status!= 'deleted' AND status!= 'deleted_forever'",
					new String[] { title, dateGT, enddate }, null, null, null);
		}
		if (cur == null) {
			return false;
		}
		int count = cur.getCount();
		cur.close();
		return count > 0;
	}

	/**
	 * This method throws if the column already exists, and that case returns false, so it can run
	 * on every upgrade. The default -1 marks a subtask with no assigned user.
	 */
	public boolean addSubtaskAssignedUserIdColumn() {
		try {
			this.database.execSQL("ALTER TABLE subtasks ADD COLUMN assigned_user_id integer DEFAULT -1");
			return true;
		} catch (SQLException e) {
			e.printStackTrace();
			return false;
		}
	}

	// Inserts a new task, or revives an existing identical one unless forceInsert is set
	public long createTask(String title, String body, String taskType, String status, int priority, String category,
			String goalId, String googleId, String googleTaskListId, String googleAccount, String unused,
			String dateGT, boolean forceInsert) {
		String date = DateTimeUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss", true);

		ContentValues values = new ContentValues();
		values.put("title", title);
		values.put("priority", priority);
		values.put("body", body);
		values.put("status", status);
		values.put("category", category);
		values.put("tasktype", taskType);
		values.put("dateGT", dateGT);
		values.put("starttime", "");
		values.put("endtime", "");
		values.put("enddate", "");
		values.put("assGoalId", goalId);
		values.put("color", DateTimeUtils.getRandomIndex("noAlpha"));
		values.put("isRoutineMo", "false");
		values.put("isRoutineTu", "false");
		values.put("isRoutineWe", "false");
		values.put("isRoutineTh", "false");
		values.put("isRoutineFr", "false");
		values.put("isRoutineSa", "false");
		values.put("isRoutineSu", "false");
		values.put("repeatXdays", "");
		values.put("reminder", "");
		values.put("googleID", googleId);
		values.put("google_tasklist_ID", googleTaskListId);
		values.put("googleAccount", googleAccount);
		values.put("timerTime", "900000");
		values.put("reminderID", nextIdFrom("tasks"));
		values.put("sortingString", getNextSortingRank(1));
		values.put("date", date);

		// The values built above are used only on the insert path. An identical task is revived
		// instead: its status goes back to newTask, it is touched, and it takes the next rank for
		// priority 1. With forceInsert the check is skipped and a duplicate row is allowed.
		if (taskExists(title, category, goalId, status, priority, 0L) && !forceInsert) {
			long existingId = findTaskId(title, category, goalId, status, -1L);
			String existingIdString = Long.toString(existingId);
			updateTaskStatus(existingIdString, "newTask");
			touchTask(existingIdString);
			updateTaskSorting(existingIdString, getNextSortingRank(1));
			return existingId;
		}
		// This returns the new row id, or -1 when the insert fails.
		return this.database.insert("tasks", null, values);
	}

	/**
	 * The cursor comes back already on its first row, and the caller must close it. The other
	 * fetch methods follow the same rule.
	 */
	public Cursor fetchAssociatedLocations() {
		Cursor cur = this.database.query("ass_location", new String[] { "_id", "title", "latitude", "longitude" },
				null, null, null, null, "date DESC");
		if (cur != null) {
			cur.moveToFirst();
		}
		return cur;
	}

	public Cursor fetchRepeatingTasks(long userId) {
		// The assigned-user clause is appended after the parenthesized filter, so it has to begin
		// with its own operator.
		String selection = " ( repeatXdays!='' AND repeatXdays IS NOT NULL AND status !='deleted' AND status!= 'deleted_forever' AND status !='incactive' ) "
				+ getAssignedUserClause(userId);
		Cursor cur = this.database.query("tasks",
				new String[] { "_id", "date_completed", "title", "body", "priority", "status", "date", "dateGT",
						"category", "tasktype", "repeatXdays", "reminder", "reminderID" },
				selection, new String[0], null, null, "_id DESC");
		if (cur != null) {
			cur.moveToFirst();
		}
		return cur;
	}

	/**
	 * This method has no status filter, so deleted appointments match too. It returns -1 for null
	 * arguments, when no row is found, and when the id does not parse.
	 */
	public long getAppointmentIdLong(String title, String dateGT, String enddate) {
		Cursor cur = null;
		if (title != null && dateGT != null && enddate != null) {
			cur = this.database.query("appointments", new String[] { "_id" }, "title=? AND dateGT=? AND enddate=?",
					new String[] { title, dateGT, enddate }, null, null, null);
		}
		long ret = -1L;
		if (cur == null) {
			return -1L;
		}
		if (cur.getCount() <= 0) {
			cur.close();
			return -1L;
		}
		cur.moveToFirst();
		String id = cur.getString(cur.getColumnIndex("_id"));
		cur.close();
		try {
			ret = Long.parseLong(id);
		} catch (Exception e) {
			e.printStackTrace();
		}
		cur.close();
		return ret;
	}

	public int getMaxSortingStringPlusOne(String taskId) {
		String today = DateTimeUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss", false);
		String selection = "_id!=? AND status!= ? AND status!= ? AND status!= ? AND status!= ? AND date(dateGT, 'localtime')  BETWEEN date('2010-01-01 00:00:00') AND date('"
				+ today + "')";
		int sorting = 4;
		// An aggregate query always returns exactly one row, even when no task matches, in which
		// case the maximum is NULL. So the default 4 applies only when no cursor comes back.
		Cursor cur = this.database.query("tasks", new String[] { "MAX( sortingString) as maxSortingString" },
				selection, new String[] { taskId, "deleted", "deleted_forever", "completed", "inactive" }, null, null,
				"_id DESC");
		if (cur != null) {
			if (cur.getCount() > 0) {
				cur.moveToFirst();
				sorting = cur.getInt(cur.getColumnIndex("maxSortingString")) + 1;
			}
			cur.close();
		}
		return sorting;
	}

	public Cursor fetchSubtasksOfParent(String parentId) {
		Cursor cur = this.database.query("subtasks",
				new String[] { "_id", "title", "priority", "dateGT", "status", "date", "googleID" },
				"parent=? AND status!=? AND status !=?", new String[] { parentId, "deleted", "deleted_forever" },
				null, null, "status DESC, priority DESC");
		if (cur != null) {
			cur.moveToFirst();
		}
		return cur;
	}

	/**
	 * Sharings are matched on cloudID alone, and with no match a new row is inserted.
	 */
	public boolean insertOrUpdateSharing(String cloudId, int userIdCloud, String userName, String sharerUserEmail,
			String assIdCloud, String assId, String tableType, String shareType, int sharedUserIdCloud,
			String sharedUserEmail, String sharedUserName, String status, String message, String sharedDate,
			String date) {
		String syncDate = DateTimeUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss", true);

		ContentValues values = new ContentValues();
		values.put("cloudID", cloudId);
		values.put("status", status);
		values.put("table_type", tableType);
		values.put("user_id_cloud", userIdCloud);
		values.put("user_name", userName);
		values.put("sharer_user_email", sharerUserEmail);
		values.put("assId", assId);
		values.put("assId_cloud", assIdCloud);
		values.put("shared_user_id_cloud", sharedUserIdCloud);
		values.put("shared_user_email", sharedUserEmail);
		values.put("shared_user_name", sharedUserName);
		values.put("message", message);
		values.put("shared_date", sharedDate);
		values.put("share_type", shareType);
		values.put("date", date);
		values.put("last_cloud_sync_date", syncDate);

		if (existsByCloudId("sharings", cloudId)) {
			return this.database.update("sharings", values, "cloudID=?", new String[] { cloudId }) > 0;
		}
		return this.database.insert("sharings", null, values) > 0L;
	}

	public boolean updateGoalRankAndCategory(String goalId, String rank, String category) {
		String date = DateTimeUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss", true);
		ContentValues values = new ContentValues();
		values.put("rank", rank);
		values.put("category", category);
		values.put("date", date);
		return this.database.update("goals", values, "_id =?", new String[] { goalId }) > 0;
	}

	public boolean updateGoogleAppointmentGoogleId(String appointmentId, String googleId) {
		String date = DateTimeUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss", true);
		ContentValues values = new ContentValues();
		values.put("googleID", DateTimeUtils.sanitize(googleId));
		values.put("date", date);
		return this.database.update("appointments_google", values, "appointment_id=?",
				new String[] { appointmentId }) > 0;
	}

	public boolean attachmentExists(String title, String gDriveId, String parent, String type,
			String attachmentType) {
		Cursor cur = this.database.query(true, "ass_attachments", new String[] { "_id" },
				"title=? AND gDriveID=? AND type=? AND parent=? AND status!= 'deleted_forever' AND attachment_type = ?",
				new String[] { title, gDriveId, type, parent, attachmentType }, null, null, null, null);
		if (cur != null && cur.getCount() > 0) {
			cur.close();
			return true;
		}
		if (cur != null) {
			cur.close();
		}
		return false;
	}

	public boolean addTaskAssignedUserIdColumn() {
		try {
			// An existing column makes this return false. The value -1 means unassigned, and
			// fetchSharedOrAssignedTasks treats only values above 0 as assigned.
			this.database.execSQL("ALTER TABLE tasks ADD COLUMN assigned_user_id integer DEFAULT -1");
			return true;
		} catch (SQLException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * The null where clause marks every appointment, and the result is true if at least one row
	 * changed.
	 */
	public boolean markAllAppointmentsDeletedForever() {
		String date = DateTimeUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss", true);
		ContentValues values = new ContentValues();
		values.put("status", "deleted_forever");
		values.put("date", date);
		return this.database.update("appointments", values, null, null) > 0;
	}

	/**
	 * A task is returned when it has an assigned user id above 0 or an isShared value of 1 or 2.
	 * Completed and deleted tasks never appear.
	 */
	public Cursor fetchSharedOrAssignedTasks(long userId) {
		Cursor cur = this.database.query(true, "tasks",
				new String[] { "_id", "title", "priority", "status", "dateGT", "category", "assGoalId", "repeatXdays",
						"isRoutineMo", "isRoutineTu", "isRoutineWe", "isRoutineTh", "isRoutineFr", "isRoutineSa",
						"isRoutineSu", "sortingString", "isShared", "assigned_user_id", "assigned_user_name" },
				"status !='deleted' AND status !='deleted_forever' AND status !='completed' AND (assigned_user_id > 0 OR (isShared = 1 OR isShared = 2))",
				new String[0], null, null, "priority DESC, dateGT DESC", null);
		if (cur != null) {
			cur.moveToFirst();
		}
		return cur;
	}

	public Cursor fetchBulletSubEntries(String parentBulletId, String languageId) {
		Cursor cur = this.database.query("bulletentries",
				new String[] { "_id", "listtitle", "listbody", "listinfobody", "sbentries", "listsubtitle", "sbtitle",
						"sbsubtitle", "sbbody", "sbinfobody", "sbnumber", "sbsubmission", "style" },
				"parentbulletid=? AND style=? AND languageID=?", new String[] { parentBulletId, "lisb", languageId },
				null, null, null);
		if (cur != null) {
			cur.moveToFirst();
		}
		return cur;
	}

	/**
	 * This returns "" both when no row matches and when the stored id is NULL. It applies no
	 * status filter.
	 */
	public String getAppointmentId(String title, String dateGT, String enddate) {
		Cursor cur = this.database.query("appointments", new String[] { "_id" },
				"title=? AND dateGT =? AND enddate =?", new String[] { title, dateGT, enddate }, null, null, null);
		String id = "";
		if (cur != null) {
			cur.moveToFirst();
			if (cur.getCount() > 0) {
				id = cur.getString(cur.getColumnIndex("_id"));
			}
			cur.close();
		}
		if (id == null) {
			return "";
		}
		return id;
	}

	public String getNoteBody(String noteID) {
		String ret = "";
		Cursor cur = this.database.query(true, "notes", new String[] { "body" }, "_id=?", new String[] { noteID },
				null, null, null, null);
		if (cur != null) {
			cur.moveToFirst();
			if (cur.getCount() > 0) {
				ret = cur.getString(cur.getColumnIndex("body"));
			}
			cur.close();
		}
		// A NULL body is returned as "", just as a missing note is.
		if (ret == null) {
			ret = "";
		}
		return ret;
	}

	/**
	 * This returns "" unless the stored assGoalId passes isValidId.
	 */
	public String getTaskGoalId(String taskId) {
		Cursor cur = this.database.query("tasks", new String[] { "assGoalId" }, "_id = ?", new String[] { taskId },
				null, null, "_id DESC");
		String goalId = "";
		if (cur != null) {
			cur.moveToFirst();
			if (cur.getCount() > 0) {
				String stored = cur.getString(cur.getColumnIndex("assGoalId"));
				if (DateTimeUtils.isValidId(stored)) {
					goalId = stored;
				}
			}
			cur.close();
		}
		return goalId;
	}

	/**
	 * sortBy must not be null, and laterOption must not be null when sortBy is Priority. With
	 * includeLater, dateGT is dropped from the priority order. Any value not listed falls through
	 * to the rank-first default.
	 */
	public String getTaskOrderBy(String sortBy, String laterOption) {
		if (sortBy.equals("Time")) {
			return "sortingString ASC, dateGT ASC, _id ASC";
		} else if (sortBy.equals("Category")) {
			return "category ASC, sortingString ASC, dateGT ASC, _id ASC";
		} else if (sortBy.equals("Priority")) {
			if (laterOption.equals("includeLater")) {
				return "priority DESC, title COLLATE NOCASE ASC ";
			}
			return "priority DESC, dateGT ASC, title COLLATE NOCASE ASC ";
		} else if (sortBy.equals("Title")) {
			return "title COLLATE NOCASE ASC, dateGT ASC ";
		} else if (sortBy.equals("Date")) {
			return "date DESC";
		} else if (sortBy.equals("Status")) {
			return "status DESC";
		} else if (sortBy.equals("DateGT")) {
			return "date(dateGT, 'localtime')  ASC, priority DESC, sortingString ASC";
		} else if (sortBy.equals("DateGT_sortingString")) {
			return "date(dateGT, 'localtime')  ASC, sortingString ASC, priority DESC";
		}
		return "sortingString ASC, priority DESC, dateGT ASC, _id ASC";
	}

	public boolean insertOrUpdateSharingLog(String cloudId, int userIdCloud, String assIdCloud, String assId,
			String tableType, String status, String predicate, String log, String comment, String userName,
			String affectedUserIdsCloud, String logDate, String date) {
		String syncDate = DateTimeUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss", true);

		ContentValues values = new ContentValues();
		values.put("cloudID", cloudId);
		values.put("status", status);
		values.put("table_type", tableType);
		values.put("user_id_cloud", userIdCloud);
		values.put("assId", assId);
		values.put("assId_cloud", assIdCloud);
		values.put("predicate", predicate);
		values.put("log", log);
		values.put("comment", comment);
		values.put("user_name", userName);
		values.put("affected_user_ids_cloud", affectedUserIdsCloud);
		values.put("date", date);
		values.put("log_date", logDate);
		values.put("last_cloud_sync_date", syncDate);

		if (existsByCloudId("sharings_log", cloudId)) {
			return this.database.update("sharings_log", values, "cloudID=?", new String[] { cloudId }) > 0;
		}
		return this.database.insert("sharings_log", null, values) > 0L;
	}

	public boolean updateGoalSortingString(String goalId, int sorting) {
		String date = DateTimeUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss", true);
		ContentValues values = new ContentValues();
		values.put("sortingString", sorting);
		values.put("date", date);
		return this.database.update("goals", values, "_id=?", new String[] { goalId }) > 0;
	}

	/**
	 * This updates every row of the table. tableName is used as given, and the table must have a
	 * date column.
	 */
	public boolean touchAllRows(String tableName) {
		String date = DateTimeUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss", true);
		ContentValues values = new ContentValues();
		values.put("date", date);
		return this.database.update(tableName, values, null, null) > 0;
	}

	public boolean contactAssociationExists(String contactId, String parent, String type) {
		Cursor cur = this.database.query("ass_contacts", new String[] { "_id" },
				"type=? AND parent =? AND contact_id =?", new String[] { type, parent, contactId }, null, null, null);
		if (cur != null && cur.getCount() > 0) {
			cur.close();
			return true;
		}
		if (cur != null) {
			cur.close();
		}
		return false;
	}

	public boolean addSubtaskAssignedUserNameColumn() {
		try {
			this.database.execSQL("ALTER TABLE subtasks ADD COLUMN assigned_user_name text");
			return true;
		} catch (SQLException e) {
			e.printStackTrace();
			return false;
		}
	}

	public boolean markAllAssignedTimeDeletedForever() {
		String date = DateTimeUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss", true);
		ContentValues values = new ContentValues();
		values.put("status", "deleted_forever");
		values.put("date", date);
		return this.database.update("assignedtime", values, null, null) > 0;
	}

	public Cursor fetchAssignedTimeByDate(String type, String rangeStart, String rangeEnd) {
		DateTimeUtils.logMessage("fetchAllAssignedTimeByDate range_start " + rangeStart);
		DateTimeUtils.logMessage("fetchAllAssignedTimeByDate range_end " + rangeEnd);

		// The args array has to match the placeholders: type is bound only when it is not "all",
		// which gives two or three arguments.
		boolean allTypes = type.equals("all");
		String typeClause = !allTypes ? "type = ? AND " : "";
		String[] args;
		if (allTypes) {
			args = new String[] { String.valueOf(rangeStart), String.valueOf(rangeEnd) };
		} else {
			args = new String[] { type, String.valueOf(rangeStart), String.valueOf(rangeEnd) };
		}

		Cursor cur = this.database.query("assignedtime",
				new String[] { "_id", "goalID", "starttime", "color", "status", "type", "endtime", "type" },
				typeClause
						+ "status != 'deleted' AND status != 'deleted_forever' AND  datetime (starttime)  BETWEEN datetime(?) AND datetime(?)",
				args, null, null, null);
		if (cur != null) {
			cur.moveToFirst();
		}
		return cur;
	}

	public Cursor fetchNewSpareTimes() {
		// Only rows with status newSpareTime are returned, newest id first.
		Cursor cur = this.database.query("sparetime", new String[] { "_id", "title", "body", "status" }, "status=?",
				new String[] { "newSpareTime" }, null, null, "_id DESC");
		if (cur != null) {
			cur.moveToFirst();
		}
		return cur;
	}
}
