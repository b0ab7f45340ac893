package com.selnevik.egoTimer;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import app.util.DateTimeUtils;
import billing.PurchaseState;

/**
 * Data access for the app's SQLite tables. Deletes are soft: rows get status "deleted" or
 * "deleted_forever" and a fresh date instead of being removed.
 */
public class EgoTimerDatabase {

	public static String defaultOrder = "priority DESC";
	private SQLiteDatabase database;

	/**
	 * Returns "" when nothing matches, never null; only title, body and type are compared.
	 */
	public String findAssNoteId(String title, String body, String parent, String type) {

		Cursor cursor = database.query(true, "ass_notes",
				new String[] { "_id" }, "title=? AND body=? AND type=?",
				new String[] { title, body, type }, null, null, null, null);
		String id = "";
		if (cursor != null) {
			cursor.moveToFirst();
			if (cursor.getCount() > 0) {
				id = cursor.getString(cursor.getColumnIndex("_id"));
			}
			cursor.close();
		}
		if (id == null)
			id = "";
		return id;

	}

	/**
	 * The cursor is left on its first row, or with no rows when the id is unknown; the caller
	 * closes it.
	 */
	public Cursor getNoteById(String rowId) {
		String where = "_id=?";

		final Cursor cursor = database.query(true, "notes",
				new String[] { "_id", "title", "body", "status", "category",
						"dateGT", "isShared" }, where, new String[] { rowId },
				null, null, null, null);
		if (cursor != null) {
			cursor.moveToFirst();
		}
		return cursor;
	}

	public Cursor getTaskAssignedUser(String rowId) {
		String where = "_id = ?";

		final Cursor cursor = database.query("tasks", new String[]{"assigned_user_id", "assigned_user_name"}, where,
				new String[]{rowId}, null, null, null);

		if (cursor != null) {
			cursor.moveToFirst();
		}

		return cursor;
	}

	/**
	 * The next rank is one above the current maximum; a maximum of "7" gives 8, and an empty or
	 * unparsable one gives 1.
	 */
	public int nextRankFor(String parent) {
		String sRank = getMaxGoalSortingString(parent);
		int rank = DateTimeUtils.parseIntOrZero(sRank);
		rank = rank + 1;
		return rank;
	}

	public boolean saveSparetime(String cloudID, String title, String body,
			int priority, String dateGT, String category, String status,
			String rank, String type, String parent, String date) {
		// An empty title saves nothing but still reports success, so sync loops do not treat it as
		// a failure.
		if (!DateTimeUtils.isNotEmpty(title))
			return true;
		String last_cloud_sync_date = DateTimeUtils
				.formatCurrentDate("yyyy-MM-dd HH:mm:ss", true);

		final ContentValues values = new ContentValues();
		values.put("cloudID", cloudID);
		values.put("title", title);
		values.put("body", body);
		values.put("priority", priority);
		values.put("category", category);
		values.put("dateGT", dateGT);
		values.put("status", status);
		values.put("rank", rank);
		values.put("type", type);
		values.put("parent", parent);
		values.put("date", date);
		values.put("last_cloud_sync_date", last_cloud_sync_date);

		if (existsByCloudId("sparetime", cloudID)) {
			String where = "cloudID=?";
			final int affected = database.update("sparetime",
					values, where, new String[] { cloudID });
			return affected > 0;
		}

		// A title and type match only attaches the cloud ID to the existing row; the other values
		// built above are not written in this branch.
		if (hasSpareTime(title, type)) {

			String id = findSpareTimeId(title, type);
			return setCloudId("sparetime", id, cloudID);
		}

		else {
			return database.insert("sparetime", null, values) > 0;
		}
	}

	public boolean updateGoalSpanStatus(String rowId, String status) {
		String date = DateTimeUtils.formatCurrentDate(
				"yyyy-MM-dd HH:mm:ss", true);

		final ContentValues values = new ContentValues();
		values.put("status", status);

		values.put("date", date);

		String where = "_id=?";
		final int affected = database.update("goal_spans", values,
				where, new String[] { rowId });
		return affected > 0;
	}

	public boolean hasReminderDuplicate(long event_id, String notification,
			long startMillis, int alarmTime) {

		String TABLE = "reminder_dupl_fixer";

		boolean exists = tableExists(TABLE);

		// The table is created on first use, so the query below never runs against a missing
		// table.
		if (exists == false) {
			this.createReminderDuplFixerTable();
		}

		Cursor cursor = database.query(TABLE,
				new String[] { "_id" },
				"appointment_id =? AND startMillis =? AND reminder =? ", new String[] {
						Long.toString(event_id), Long.toString(startMillis),
						Integer.toString(alarmTime) }, null, null, null);
		if (cursor != null) {
			boolean found = cursor.getCount() > 0;
			cursor.close();
			return found;
		}
		return false;
	}

	public boolean hasAssLocation(String title, String parent, String type,
			String latitude, String longitude) {

		Cursor cursor = database
				.query(true,
						"ass_location",
						new String[] { "_id" },
						"title=? AND type=? AND parent=? AND latitude = ? AND longitude=? AND status!= 'deleted_forever'",
						new String[] { title, type, parent, latitude,
								longitude }, null, null, null, null);

		if (cursor != null) {

			if (cursor.getCount() > 0) {
				cursor.close();
				return true;
			} else {
				cursor.close();
			}
		}

		return false;
	}
	
	/**
	 * Fails with SQLException when the column already exists, so false can mean the schema is
	 * already up to date.
	 */
	public boolean addAssignedUserNameColumn() {
		try {
			database.execSQL("ALTER TABLE tasks ADD COLUMN assigned_user_name text");
			return true;
		} catch (SQLException e) {
			e.printStackTrace();
			return false;
		}
	}

	public boolean markCompletedTasksDeleted() {
		String date = DateTimeUtils.formatCurrentDate(
				"yyyy-MM-dd HH:mm:ss", true);

		final ContentValues values = new ContentValues();
		values.put("status", "deleted_forever");
		values.put("date", date);

		// routine and repeating tasks are kept
		String where = "status=? AND isRoutineMo"
				+ "!= 'true' AND isRoutineTu!= 'true' AND "
				+ "isRoutineWe!= 'true' AND isRoutineTh"
				+ "!= 'true' AND isRoutineFr!= 'true' AND "
				+ "isRoutineSa!= 'true' AND isRoutineSu"
				+ "!= 'true' AND ( repeatXdays= '' OR "
				+ "repeatXdays= 'x')";

		final int affected = database.update("tasks", values,
				where, new String[] { "completed" });
		return affected > 0;
	}

	public Cursor getAssignedTimes(String PEN_STATUS) {
		String date = DateTimeUtils.formatCurrentDate(
				"yyyy-MM-dd HH:mm:ss", false);
		String where = "";
		String[] whereArgs = null;
		// "all" skips the type filter and leaves the query with no bound arguments; a null
		// PEN_STATUS throws here.
		if (!PEN_STATUS.equals("all")) {
			where = "type =? AND ";
			whereArgs = new String[] { PEN_STATUS };
		}
		where = where + "status!='deleted' AND status!='deleted_forever'";

		where += " AND date(date, 'localtime') = date('" + date
				+ "')";

		final Cursor cursor = database.query("assignedtime",
				new String[] { "_id", "goalID",
						"starttime", "color",
						"type", "endtime",
						"type" }, where, whereArgs, null, null, null);
		if (cursor != null) {
			cursor.moveToFirst();
		}
		return cursor;
	}

	public Cursor getRandomSuggestions(String categoryId, String category,
			String locale) {
		String where = "parentid=? AND category=? AND languageID=?";

		// Rows come back in random order on every call, and the cursor is not moved to its first
		// row.
		final Cursor cursor = database.query("suggestions",
				new String[] { "_id", "title", "body",
						"status", "date", "category",
						"languageID" }, where, new String[] { categoryId,
						category, locale }, null, null, "RANDOM()");
		return cursor;
	}

	public String findAssignedTimeId(String goalID, String starttime,
			String type, String status) {
		Cursor cursor = database.query("assignedtime",
				new String[] { "_id" }, "goalID=? AND type=? AND starttime=? AND status=?",
				new String[] { goalID, type, starttime, status }, null, null,
				null);

		String id = "";
		if (cursor != null) {
			cursor.moveToFirst();
			if (cursor.getCount() > 0) {
				id = cursor.getString(cursor.getColumnIndex("_id"));
			}
			cursor.close();
		}
		if (id == null)
			id = "";
		return id;

	}

	/**
	 * One row per distinct category among notes not deleted, sorted by name; a NULL category forms
	 * its own row.
	 */
	public Cursor getCategories() {
		String where = "status != 'deleted' AND status != 'deleted_forever'";

		String query = "SELECT category FROM notes WHERE " + where
				+ " GROUP BY category ORDER BY category ASC ";
		Cursor cursor = database.rawQuery(query, null);
		if (cursor != null) {
			cursor.moveToFirst();
		}
		return cursor;
	}

	/**
	 * Returns "" when the task is missing or has no goal.
	 */
	public String getTaskAssGoalId(String rowId) {
		String selection = "_id = ?";

		String assGoalId = "";

		final Cursor cursor = database.query("tasks",
				new String[] { "assGoalId" }, selection,
				new String[] { rowId }, null, null, "_id DESC");
		if (cursor != null) {
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				assGoalId = cursor
						.getString(cursor.getColumnIndex("assGoalId"));
				if (assGoalId == null) {
					assGoalId = "";
				}
			}
			cursor.close();
		}
		return assGoalId;
	}

	/**
	 * True when any of the three listed goal IDs has a purchase in the PURCHASED state.
	 */
	public boolean hasPurchasedGoals() {
		int row = 0;
		String where = "purchase_status=? AND ( goalID=? OR goalID=? OR goalID=?)";
		String purchase = PurchaseState.PURCHASED.toString();
		final Cursor cursor = database.query("purchases",
				new String[] { "_id", "goalID", "dateGT" }, where, new String[] {
						purchase, "1", "12", "21" }, null, null, null);
		if (cursor != null) {
			cursor.moveToFirst();
			row = cursor.getCount();
			cursor.close();
		}
		if (row > 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Returns false when the update or insert touches no row.
	 */
	public boolean saveSticker(String cloudId, String parent, int stickerID,
			String type, String status, String date) {
		boolean added = true;

		String last_cloud_sync_date = DateTimeUtils
				.formatCurrentDate("yyyy-MM-dd HH:mm:ss", true);

		final ContentValues values = new ContentValues();
		values.put("cloudID", cloudId);
		values.put("parent", parent);
		values.put("stickerID", stickerID);
		values.put("type", type);
		values.put("status", status);
		values.put("date", date);
		values.put("last_cloud_sync_date", last_cloud_sync_date);

		if (existsByCloudId("stickers", cloudId)) {
			String where = "cloudID=?";
			final int affected = database.update("stickers",
					values, where, new String[] { cloudId });
			if (affected > 0) {
				return true;
			} else {
				return false;
			}
		}

		// Every row with this parent and type is overwritten, including its cloudID, so a sticker
		// from another device can take over a local row.
		if (hasSticker(parent, type)) {
			String where = "parent=? AND type=?";
			final int affected = database.update("stickers",
					values, where, new String[] { parent, type });

			if (affected <= 0) {
				added = false;
			}
		} else {
			if (database.insert("stickers", null, values) <= 0) {
				added = false;
			}
		}
		return added;
	}

	public boolean updateGoalSpanDates(String rowId, String dateGT,
			String enddate, String status) {
		String date = DateTimeUtils.formatCurrentDate(
				"yyyy-MM-dd HH:mm:ss", true);

		final ContentValues values = new ContentValues();
		values.put("dateGT", dateGT);
		values.put("enddate", enddate);
		values.put("status", status);
		values.put("date", date);

		String where = "_id=?";
		final int affected = database.update("goal_spans", values,
				where, new String[] { rowId });
		return affected > 0;

	}

	public boolean hasAssNote(String title, String body, String parent,
			String type) {

		Cursor cursor = database
				.query(true,
						"ass_notes",
						new String[] { "_id" },
						"title=? AND body=? AND type=? AND parent=? AND status!= 'deleted' AND status!='deleted_forever'",
						new String[] { title, body, type, parent }, null,
						null, null, null);

		if (cursor != null) {

			if (cursor.getCount() > 0) {
				cursor.close();
				return true;
			} else {
				cursor.close();
			}
		}

		return false;

	}

	public boolean addReminderStartMillisColumn() {
		try {
			database.execSQL("ALTER TABLE reminders ADD COLUMN startMillis INTEGER");
			return true;
		} catch (SQLException e) {
			return false;
		}
	}

	/**
	 * Marks tasks already in "deleted" as "deleted_forever"; the rows stay in the table.
	 */
	public boolean purgeDeletedTasks() {
		String date = DateTimeUtils.formatCurrentDate(
				"yyyy-MM-dd HH:mm:ss", true);

		final ContentValues values = new ContentValues();
		values.put("status", "deleted_forever");
		values.put("date", date);

		String where = "status= ?";

		final int affected = database.update("tasks", values,
				where, new String[] { "deleted" });
		return affected > 0;
	}

	public Cursor getNewBirthdays() {
		final Cursor cursor = database.query("birthdays",
				new String[] { "_id", "title",
						"birthday_day", "birthday_month",
						"birthday_year", "facebook_id",
						"contact_id", "contact_cp_id",
						"status", "date", "type" },
				"status=?", new String[] { "new" },
				null, null, "_id DESC");
		if (cursor != null)
			cursor.moveToFirst();
		return cursor;
	}

	public Cursor getTasks(String orderTasksBy, String taskfilter,
			boolean category, String categoryName, String limit,
			boolean isGoalFragment, String assigned_goal_id,
			int limitQuantity, boolean isNoteGoalTabActive, long selectedUserId) {
		String orderBy = this.getTaskOrderBy(orderTasksBy, taskfilter);

		String where = buildTaskFilterWhere(taskfilter, true, limitQuantity,
				isNoteGoalTabActive, selectedUserId);

		if (isGoalFragment && assigned_goal_id != null) {
			where += " AND assGoalId = "
					+ (assigned_goal_id.length() == 0 ? "''" : assigned_goal_id)
					+ " ";
		}

		Cursor cursor = null;

		// Only the category branch adds a bound argument; the rest of the filter is already built
		// into the text.
		if (!category) {
			cursor = database.query("tasks", new String[] {
					"_id", "title", "priority", "status",
					"dateGT", "category", "assGoalId",
					"repeatXdays", "isRoutineMo",
					"isRoutineTu", "isRoutineWe", "isRoutineTh",
					"isRoutineFr", "isRoutineSa", "isRoutineSu",
					"sortingString", "isShared",
					"assigned_user_id", "assigned_user_name" }, where, null,
					null, null, orderBy, limit);

		} else if (category) {
			where += " AND category=?";

			cursor = database.query("tasks", new String[] {
					"_id", "title", "priority", "status",
					"dateGT", "category", "assGoalId",
					"repeatXdays", "isRoutineMo",
					"isRoutineTu", "isRoutineWe", "isRoutineTh",
					"isRoutineFr", "isRoutineSa", "isRoutineSu",
					"sortingString", "isShared",
					"assigned_user_id", "assigned_user_name" }, where,
					new String[] { categoryName }, null, null, orderBy, limit);
		}
		if (cursor != null)
			cursor.moveToFirst();
		return cursor;

	}

	public String findCategoryId(String title, String type, String status) {
		Cursor cursor = database.query("categories",
				new String[] { "_id" },
				"title=? AND type=? AND status=?",
				new String[] { title, type, status }, null, null, null);

		String id = "";
		if (cursor != null) {
			cursor.moveToFirst();
			if (cursor.getCount() > 0) {
				id = cursor.getString(cursor.getColumnIndex("_id"));
			}
			cursor.close();
		}
		if (id == null)
			id = "";
		return id;
	}

	public String getNoteDateGT(String rowId) {

		Cursor cursor = database.query(true, "notes",
				new String[] { "_id", "dateGT" }, "_id=?",
				new String[] { rowId }, null, null, null, null);

		String dateGT = "";

		if (cursor != null) {
			cursor.moveToFirst();
			if (cursor.getCount() > 0) {
				dateGT = cursor.getString(cursor
						.getColumnIndex("dateGT"));
			}
			cursor.close();
		}
		if (dateGT == null) {
			dateGT = "";
		}

		return dateGT;
	}

	public String getTaskCategory(String rowId) {
		String selection = "_id = ?";

		String category = "";

		final Cursor cursor = database.query("tasks",
				new String[] { "category" }, selection,
				new String[] { rowId }, null, null, "_id DESC");
		if (cursor != null) {
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				category = cursor.getString(cursor
						.getColumnIndex("category"));
				if (category == null) {
					category = "";
				}
			}
			cursor.close();
		}
		return category;
	}

	/**
	 * Same check as hasPurchasedGoals, limited to two of its goal IDs.
	 */
	public boolean hasPurchasedGoalsInDecember() {
		int row = 0;
		String where = "purchase_status=? AND ( goalID=? OR goalID=?)";
		String purchase = PurchaseState.PURCHASED.toString();

		final Cursor cursor = database.query("purchases",
				new String[] { "_id", "goalID", "dateGT" }, where, new String[] {
						purchase, "12", "21" }, null, null, null);
		if (cursor != null) {
			cursor.moveToFirst();
			row = cursor.getCount();
			cursor.close();
		}
		if (row > 0) {
			return true;
		} else {
			return false;
		}
	}

	public boolean saveSubtask(String cloudID, String title, String priority,
			String status, String category, String dateGT, String enddate,
			String reminder, String eventID, String parent, String date,
			String googleID, String google_tasklist_ID, int isShared, long assigned_user_id, String assigned_user_name) {
		if (!DateTimeUtils.isNotEmpty(title))
			return true;
		String last_cloud_sync_date = DateTimeUtils
				.formatCurrentDate("yyyy-MM-dd HH:mm:ss", true);

		final ContentValues values = new ContentValues();
		values.put("cloudID", cloudID);
		values.put("title", title);
		values.put("priority", priority);
		values.put("category", category);
		values.put("status", status);
		values.put("dateGT", dateGT);
		values.put("enddate", enddate);
		values.put("reminder", reminder);
		values.put("reminderID", eventID);
		values.put("parent", parent);
		values.put("googleID", googleID);

		// -2 marks a value that is not set
		if (isShared != -2) {
			values.put("isShared", isShared);
		}
		if (assigned_user_id != -2L) {
			values.put("assigned_user_id", assigned_user_id);
		}

		values.put("assigned_user_name", assigned_user_name);

		values.put("google_tasklist_ID", google_tasklist_ID);
		values.put("date", date);
		values.put("last_cloud_sync_date", last_cloud_sync_date);

		// Matching order is cloud ID, then Google ID, then an active subtask with the same title
		// and parent; the first hit decides, and only its rows are updated.
		if (existsByCloudId("subtasks", cloudID)) {
			String where = "cloudID=?";
			final int affected = database.update("subtasks",
					values, where, new String[] { cloudID });
			return affected > 0;
		}

		if (existsGoogleId("subtasks", googleID)) {
			String where = "googleID=?";
			final int affected = database.update("subtasks",
					values, where, new String[] { googleID });
			return affected > 0;
		}

		if (hasActiveSubtask(title, parent)) {
			String where = "title=? AND parent=?";
			final int affected = database.update("subtasks",
					values, where, new String[] { title, parent });
			return affected > 0;
		}

		else {
			return database.insert("subtasks", null, values) > 0;
		}
	}

	public boolean updateGoalStatus2(String Goal_ID, String status) {
		String date = DateTimeUtils.formatCurrentDate(
				"yyyy-MM-dd HH:mm:ss", true);

		final ContentValues values = new ContentValues();
		values.put("status", status);
		// The completion date goes into dateGT only when the new status is completed; other
		// statuses leave dateGT as it was.
		if (status != null && status.equals(myGoals.STATUS_COMPLETED)) {
			values.put("dateGT", date);
		}

		values.put("date", date);
		int affected = database.update("goals", values,
				"_id =?", new String[] { Goal_ID });
		if (affected <= 0) {
			return false;
		}

		return true;
	}

	public boolean hasAssignedTime(String goalID, String starttime,
			String type, String status) {

		Cursor cursor = database
				.query(true,
						"assignedtime",
						new String[] { "_id" },
						"goalID=? AND type=? AND starttime=? AND status = ?",
						new String[] { goalID, type, starttime, status }, null,
						null, null, null);

		if (cursor != null) {
			if (cursor.getCount() > 0) {
				cursor.close();
				return true;
			} else {
				cursor.close();
			}
		}
		return false;
	}

	public boolean addReminderTypeColumn() {
		try {
			// SQLite accepts a column without a declared type; it gets no type affinity and stores
			// values as given.
			database.execSQL("ALTER TABLE reminders ADD COLUMN remindertype");
			return true;
		} catch (SQLException e) {
			return false;
		}
	}

	/**
	 * Soft-deletes every diary note at once.
	 */
	public boolean deleteDiaryNotes() {
		String date = DateTimeUtils.formatCurrentDate(
				"yyyy-MM-dd HH:mm:ss", true);

		final ContentValues values = new ContentValues();
		values.put("status", "deleted_forever");
		values.put("date", date);
		String where = "type=?";

		final int affected = database.update("notes", values,
				where, new String[] { "type_diary" });
		if (affected > 0) {
			return true;
		} else {
			return false;
		}
	}

	public Cursor getBirthdaysOn(int day, int month) {

		// Day and month are ints, so concatenating them into the SQL cannot break the quoting;
		// only birthdays with status "new" match.
		String where = "status=?" + " AND birthday_day"
				+ " = " + day + " AND birthday_month" + " = " + month;

		final Cursor cursor = database.query("birthdays",
				new String[] { "_id", "title",
						"birthday_day", "birthday_month",
						"birthday_year", "facebook_id",
						"contact_id", "contact_cp_id",
						"status", "date", "type" }, where, new String[] { "new" }, null,
				null, "_id DESC");
		if (cursor != null)
			cursor.moveToFirst();
		return cursor;
		
		
	}

	public Cursor getUpcomingTasks(long assigned_user_id) {
		String tomorrow = DateTimeUtils.getTomorrowString();
		// Tasks from tomorrow up to the fixed upper date, with deleted, completed and inactive
		// ones left out.
		String where = "status !=?" + " AND status"
				+ " !=?" + " AND status !=?" + " AND "
				+ "status !=? " + " AND date(dateGT"
				+ ", 'localtime') BETWEEN date('" + tomorrow
				+ "') AND date('2500-01-01 00:00:00')";

		where = " ( " + where + ") " + this.getAssignedUserClause(assigned_user_id);

		Cursor cursor = database.query(true, "tasks",
				new String[] { "_id", "title", "status",
						"body", "priority", "date",
						"category", "tasktype", "starttime",
						"dateGT" }, where, new String[] {
						"deleted", "deleted_forever",
						"completed", "inactive" },
				null, null, "dateGT ASC", null);
		if (cursor != null)
			cursor.moveToFirst();
		return cursor;
	}

	/**
	 * Returns -1 when no goal matches or its _id cannot be parsed as a long.
	 */
	public long findGoalId(String title, String category, String rank,
			String status, String parent) {
		long id = -1;

		Cursor cursor = database.query(true, "goals",
				new String[] { "_id" },
				"title=? AND category=? AND rank=? AND status=? AND parent=?",
				new String[] { title, category, rank, status, parent }, null,
				null, null, null);

		if (cursor != null) {
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				String val = cursor
						.getString(cursor.getColumnIndex("_id"));
				cursor.close();

				try {
					id = Long.parseLong(val);
				} catch (Exception e) {
					e.printStackTrace();

				}

				cursor.close();
				return id;
			} else {
				cursor.close();
			}
		}

		return -1;
	}

	public String getNoteStatus(final String rowId) {

		Cursor cursor = database.query(true, "notes",
				new String[] { "_id", "status", "dateGT" },
				"_id=?", new String[] { rowId }, null, null, null,
				null);

		String status = "";

		if (cursor != null) {
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				status = cursor.getString(cursor.getColumnIndex("status"));
			}
			cursor.close();
		}
		if (status == null) {
			status = "";
		}
		return status;
	}			
	
	/**
	 * One row per category and goal pair, counting tasks that are still open.
	 */
	public Cursor getTaskCountsByCategory( long selectedUserId) {
		final String sRES = "SELECT COUNT(*) as count, category, assGoalId FROM tasks WHERE "
				+ "status!='inactive' AND status != 'deleted' AND status !='deleted_forever' AND status!='completed' "
				+ " GROUP BY  category, assGoalId";

		Cursor newcursor = database.rawQuery(sRES, null);
		if (newcursor != null) {
			newcursor.moveToFirst();
		}
		return newcursor;
	}

	public boolean hasTaskEvent(String eventId) {
		Cursor cursor = database.query(true, "taskevents",
				new String[] { "_id" },
				"ass_rowid=?", new String[] { eventId },
				null, null, null, null);

		if (cursor != null) {
			if (cursor.getCount() > 0) {
				cursor.close();
				return true;
			} else {
				cursor.close();
				return false;
			}
		}
		return false;
	}

	/**
	 * A suggestion is identified by entry, language, parent and category together; a match is
	 * overwritten, including its date.
	 */
	public boolean saveSuggestion(String title, String entryId, String locale,
			String body, String parentid, String category, String status) {

		boolean added = true;

		String date = DateTimeUtils.formatCurrentDate(
				"yyyy-MM-dd HH:mm:ss", true);

		final ContentValues values = new ContentValues();
		values.put("title", title);
		values.put("entryID", entryId);
		values.put("languageID", locale);
		values.put("body", body);
		values.put("parentid", parentid);
		values.put("category", category);
		values.put("status", status);
		values.put("date", date);

		// Returns false when the update or insert touches no row.
		if (hasSuggestion(entryId, locale, parentid, category)) {
			String where = "entryID=? AND languageID =? AND parentid=? AND category=?";
			final int affected = database.update("suggestions",
					values, where, new String[] { entryId, locale, parentid,
							category });
			if (affected <= 0) {
				added = false;
			}
		} else {
			if (database.insert("suggestions", null, values) <= 0) {
				added = false;
			}
		}
		return added;
	}

	public boolean updateGoalTitle(String title, String rowID) {
		String date = DateTimeUtils.formatCurrentDate(
				"yyyy-MM-dd HH:mm:ss", true);
		final ContentValues values = new ContentValues();
		values.put("title", title);
		values.put("date", date);

		final int affected = database.update("goals", values,
				"_id =?", new String[] { rowID });
		return affected > 0;
	}

	public boolean hasBullet(String entryId, String locale, String parentid) {
		Cursor cursor = database.query("bullets",
				new String[] { "_id" },
				"entryID=? AND languageID =? AND parentid=?",
				new String[] { entryId, locale, parentid }, null, null, null);

		if (cursor != null) {
			if (cursor.getCount() > 0) {
				cursor.close();
				return true;
			} else {
				cursor.close();
				return false;
			}
		}
		return false;
	}

	public boolean addAccountNameColumn(String calendarDatabase) {
		try {
			database.execSQL("ALTER TABLE " + calendarDatabase
					+ " ADD COLUMN account_name_for_calendar_provider");
			return true;
		} catch (SQLException e) {

			return false;
		}
	}

}
