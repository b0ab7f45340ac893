package com.selnevik.egoTimer;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import app.model.GoalRecord;
import app.util.DateTimeUtils;

import java.util.ArrayList;
import java.util.List;

public class EgoTimerDatabase {

	private static DatabaseHelper openHelper;
	private static DatabaseHelper backupHelper;

	private SQLiteDatabase database;

	public static String defaultOrder = "priority DESC";

	private Context context;

	/**
	 * Returns "" only when no row matches. A row whose parent is NULL yields null.
	 */
	private String getNoteParent(String rowID) {

		String result = "";
		Cursor cursor = database.query("ass_notes", new String[] { "parent" }, "_id=?", new String[] { rowID }, null,
				null, "date DESC");
		if (cursor != null) {
			cursor.moveToFirst();
			if (cursor.getCount() > 0) {
				result = cursor.getString(cursor.getColumnIndex("parent"));
			}
			cursor.close();
		}
		return result;
	}

	public EgoTimerDatabase(Context context) {
		super();
		// Keeping the application context avoids holding a shorter-lived context such as an
		// Activity.
		this.context = context.getApplicationContext();
	}

	/**
	 * The column is added with no declared type, which SQLite allows. A failure such as the column
	 * already existing returns false instead of throwing, so this can run on every upgrade.
	 */
	private boolean addAssocCalendarColumn() {
		boolean result = true;
		try {
			String sql = "ALTER TABLE appointments ADD COLUMN assoc_calendar";
			this.database.execSQL(sql);
		} catch (SQLException e) {
			result = false;
		}
		return result;
	}

	private void createReminderDuplFixerTable() {
		// IF NOT EXISTS lets this run repeatedly without error.
		this.database
				.execSQL("CREATE TABLE IF NOT EXISTS reminder_dupl_fixer (_id integer primary key autoincrement, appointment_id integer, title text, startMillis integer, type text, status text, reminder integer, date text);");
	}

	/**
	 * Lazily creates a single shared helper. The method is synchronized so that concurrent first
	 * calls cannot create two.
	 */
	public static synchronized DatabaseHelper getInstance(Context context) {
		if (backupHelper == null) {
			backupHelper = new DatabaseHelper(context);
		}
		return backupHelper;

	}
	
	private boolean addRepeatsCountColumn() {
        boolean result = true;
        try {
            String sql = "ALTER TABLE appointments ADD COLUMN repeats_count";
            this.database.execSQL(sql);
        } catch (SQLException e) {
            result = false;
        }
        return result;
    }

    private boolean addRepeatsEnddateColumn() {
        boolean result = true;
        try {
            String sql = "ALTER TABLE appointments ADD COLUMN repeats_enddate";
            this.database.execSQL(sql);
        } catch (SQLException e) {
            result = false;
        }
        return result;
    }

    /**
     * Search results rank by status: newTask 1, newAppointment 2, newNote 3, newGoal 4, new 5,
     * completed 6, any other value 7, then newest date first. With the 500-row limit used by the
     * searches, lower-ranked rows are the ones cut off.
     */
    private String getStatusOrderClause() {

        return "CASE WHEN status = 'newTask' THEN 1 WHEN status = 'newAppointment' THEN 2 WHEN status = 'newNote' THEN 3 WHEN status = 'newGoal' THEN 4 WHEN status = 'new' THEN 5 WHEN status = 'completed' THEN 6 ELSE 7 END, date DESC ";

    }

    private boolean addIntervalColumn() {
        boolean result = true;
        try {
            String sql = "ALTER TABLE appointments ADD COLUMN interval";
            this.database.execSQL(sql);
        } catch (SQLException e) {
            result = false;
        }
        return result;
    }

    /**
     * The clause starts with " AND ", so it can only be appended to an existing condition. Rows
     * with an assigned_user_id of zero or below always match. Rows where it is NULL never match,
     * because both comparisons are unknown for NULL.
     */
    private String getAssignedUserClause(long contactCPId) {

        String result = " AND ( assigned_user_id <= 0 OR   assigned_user_id = " + Long.toString(contactCPId) + " ) ";

        return result;
    }

    /**
     * Returns the first non-empty value of the column, scanning from the first row. If no row has
     * one, it returns the last row's value, which may be empty or null. An empty cursor yields "".
     * The cursor is closed here, so callers must not use it afterwards.
     */
    private String getFirstValidString(Cursor cursor, String columnName) {
		String result = "";

		if (cursor != null) {
			cursor.moveToFirst();
			int colIndex = cursor.getColumnIndex(columnName);

			while(!cursor.isAfterLast()) {
				result = cursor.getString(colIndex);
				if(DateTimeUtils.isNotEmpty(result)) {
					break;
				}
				cursor.moveToNext();
			}
			cursor.close();
		}
		return result;
	}

    private String nullToEmpty(String s) {
        return (s == null) ? "" : s;
    }

	public boolean hasTaskEvent(String ass_rowid, String type, String parent, String dateGT, String enddate,
			String status) {
		boolean result = false;

		// A column that is NULL in the row never matches "=", so such task events are reported as
		// absent.
		Cursor cursor = this.database.query(true, "taskevents", new String[] { "_id" },
				"ass_rowid=? AND type=? AND parent=? AND dateGT = ? AND enddate=? AND status=?", new String[] {
						ass_rowid, type, parent, dateGT, enddate, status }, null, null, null, null);
		if (cursor != null) {
			if (cursor.getCount() > 0) {
				result = true;
				cursor.close();

			} else {
				cursor.close();
			}
		}
		return result;
	}

	public long insertBackup(String title, String path) {
		// This timestamp format sorts lexicographically in time order (for example "2010-01-01
		// 00:00:00" before "2010-01-02 00:00:00"), which the "date DESC" orderings rely on.
		String now = DateTimeUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss", true); 

		ContentValues values = new ContentValues();
		values.put("title", title);
		values.put("path", path);
		values.put("date", now);
		
		return this.database.insert("backups", null, values);
	}

	public boolean markDeletedForever(String tableName, String rowID) {
		boolean result = false;

		// Repeating appointments are removed first, whether or not the row update below matches
		// anything.
		if(tableName.equals("appointments")) {
			deleteRepeatingAppointments(rowID);
		}

		String now = DateTimeUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss", true);
		ContentValues values = new ContentValues();
		values.put("status", "deleted_forever");
		values.put("date", now);
		int i = this.database.update(tableName, values, "_id= ?", new String[] { rowID });
		if (i > 0) {
			result = true;
		}

		return result;
	}

	/**
	 * The returned cursor is already on its first row, and the caller must close it.
	 */
	public Cursor getGoalsByStatus(String status) {
		Cursor result = this.database
				.query("goals", new String[] { "_id", "title", "dateGT", "date", "category",
                                "status", "deadline", "priority", "rank", "parent", "points", "isShared"},
						"status =?", new String[] { status }, null, null, "title ASC");
		if (result != null) {
			result.moveToFirst();
		}
		return result;
	}

	public Cursor getActiveGoalParents() {
		// A NULL status counts as active. The explicit IS NULL is needed because != alone would
		// drop those rows.
		Cursor result = this.database.query(true, "goal_parents_app_cp", new String[] {
				"appointment_id", "status" }, "status IS NULL OR (status!='deleted' AND status !='deleted_forever')",
				null, null, null, "date ASC", null);

		if (result != null) {
			result.moveToFirst();
		}
		return result;

	}

	public String getGoalStatus(String rowID) {
		String result = "";

		Cursor cursor = this.database.query(true, "goals", new String[] { "status" }, "_id =?",
				new String[] { rowID }, null, null, null, null);
		if (cursor != null) {
			cursor.moveToFirst();
			if (cursor.getCount() > 0) {
				result = cursor.getString(cursor.getColumnIndex("status"));
			}
			cursor.close();
		}
		// A NULL status is normalized to "", so callers see the same value as for a missing row.
		return result != null ? result : "";
	}

	public Cursor getRemindersByParent(String parent, String type, String startMillis, String remindertype) {
		Cursor result = this.database.query(true, "reminders", new String[] { "_id", "reminder",
				"reminderID", "reminderID_CP", "action", "startMillis", "remindertype" },
				"parent=? AND type=? AND remindertype=? AND startMillis=? AND ((status!='deleted' AND status!='deleted_forever') OR status IS NULL )", new String[] { parent, type, remindertype, startMillis }, null, null, null, null);

		if (result != null) {
			result.moveToFirst();
		}

		return result;
	}

	public Cursor getTaskById(String rowID) {
		Cursor result = this.database.query(true, "tasks", new String[] { "_id", "title", "status",
				"body", "priority", "date", "category", "tasktype", "starttime", "enddate", "endtime", "dateGT",
				"reminder", "repeatXdays", "reminderID", "assGoalId", "repeatXdays", "dateCompleted", "googleID",
				"google_tasklist_ID","isRoutineMo","isRoutineTu","isRoutineWe","isRoutineTh","isRoutineFr","isRoutineSa","isRoutineSu",
					"assigned_user_id","assigned_user_name","cloudID" }, "_id=?", new String[] { rowID }, null, null, null, null);
		if (result != null) {
			result.moveToFirst();
		}
		return result;
	}

	public Cursor searchGoals(String searchString, SearchableActivity.FilterType filter, String filterValue, boolean isFilterCurrent) {
		String dateClause = buildDateFilterClause(filter, filterValue, isFilterCurrent);
		String searchStringWithWildCards = "%" + searchString + "%";

		// Rows with a NULL status are excluded, because != is unknown for NULL. '%' and '_' inside
		// searchString act as wildcards, since they are not escaped. dateClause is appended
		// directly, so it must be empty or begin with a conjunction.
		Cursor cursor = this.database.query("goals", new String[] { "_id", "title", "body", "priority", "status", "deadline", "date", "category" },
						"status!= 'deleted_forever' AND status!= 'deleted' AND title LIKE ? " + dateClause, new String[] {searchStringWithWildCards }, null, null, getStatusOrderClause(), "500");

		if(cursor != null) {
			cursor.moveToFirst();
		}

		return cursor;

	}

	public boolean updateAppointmentTitleByTaskId(String tasksCPId, String title) {
        boolean result = false;
        String now = DateTimeUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss", true);

        // A null or empty task id returns false without touching the table. Otherwise every
        // appointment linked to the task is retitled.
        if (tasksCPId != null) {
            if (tasksCPId.length() > 0) {
                ContentValues values = new ContentValues();
                values.put("title", title);
                values.put("date", now);

                int i = this.database.update("appointments", values, "assTaskId=?",
                        new String[]{tasksCPId});
                if (i > 0) {
                    result = true;
                }
            }
        }
        return result;
    }

	public boolean updateSubtaskAssignee(String subtaskId, long assignedUserId, String assignedUserName, int isShared) {
		boolean result = false;
		String now = DateTimeUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss", true);

		ContentValues values = new ContentValues();
		values.put("assigned_user_id", assignedUserId);
		values.put("assigned_user_name", assignedUserName);
		values.put("isShared", isShared);
		values.put("date", now);

		int i = this.database.update("subtasks", values, "_id=?", new String[] { subtaskId });
		if (i > 0) {
			result = true;
		}
		return result;
	}

	 public boolean hasGoogleAppointment(String appointmentCPId) {
        boolean result = false;

        // A NULL status makes the != test unknown, so rows with no status are not counted as
        // existing.
        Cursor cursor = this.database.query(true, "appointments_google", new String[]{"_id"},
                "appointment_id=? AND status != 'deleted_forever'", new String[]{appointmentCPId}, null, null, null, null);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                result = true;
                cursor.close();

            } else {
                cursor.close();
            }
        }
        return result;
    }

	public long saveBirthday(String name, int day, int month, int year, String facebookId, String contactId, String type, long rowId) {

		String now = DateTimeUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss", true);
		
		ContentValues values = new ContentValues();
		values.put("title", name);
		values.put("birthday_day", day);
		values.put("birthday_month", month);
		values.put("birthday_year", year);
		values.put("facebook_id", facebookId);
		values.put("contact_id", contactId);
		values.put("contact_cp_id", rowId);
		values.put("status", "new");
		values.put("type", type);
		values.put("dateGT", "2010-01-01 00:00:00");
		values.put("date", now);

		long result;
		String birthdayRowId;
		
		// The existing row is looked up by Facebook id, then by contact id, and only if both are
		// empty by name plus day and month. A found row is overwritten in place, and its status
		// and dateGT are reset too.
		if(DateTimeUtils.isNotEmpty(facebookId)) {
			birthdayRowId = getBirthdayIdByFacebookId(facebookId);
		} else if(DateTimeUtils.isNotEmpty(contactId)) {
			birthdayRowId = getBirthdayIdByContact(contactId);
		} else {
			birthdayRowId = getBirthdayIdByDate(name, day, month);
		}
		
		if(DateTimeUtils.isNotEmpty(birthdayRowId)) {
			this.database.update("birthdays", values, "_id=?", new String[] { birthdayRowId });
			// The update's row count is not checked. The id is returned as parsed, giving 0 if the
			// stored id is not numeric.
			result = DateTimeUtils.parseLongOrZero(birthdayRowId);
		} else {
			// Returns -1 if the insert fails.
			result = this.database.insert("birthdays", null, values);
		}
		return result;
	}

	public boolean markGoalDeletedForever(String rowId) {
		boolean result = false;

		String now = DateTimeUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss", true);
		ContentValues values = new ContentValues();
		values.put("status", "deleted_forever");
		values.put("date", now);
		int i = this.database.update("goals", values, "_id=?", new String[] { rowId });
		if (i > 0) {
			result = true;
		}

		return result;
	}

	public Cursor getNewGoals(String goalType) {
		// This cursor is not moved to its first row, so the caller must position it before
		// reading. The caller also owns it and must close it.
		Cursor result = this.database.query("goals", new String[] { "_id", "title", "dateGT", "category",
                "status", "priority", "deadline", "points"},
				"goaltype=? AND status=?", new String[] { goalType, "newGoal" }, null, null, "_id DESC");

		return result;
	}

	public Cursor getAttachments(String parent, String type) {
		// In LIKE, '_' matches any single character, so 'URI_%' takes any type that starts with
		// URI and has at least one more character. Such attachments are returned whatever type was
		// requested.
		Cursor result = this.database.query("ass_attachments", new String[] { "_id", "title",
				"body", "path", "attachment_type"  , "gDriveID", "date" },
				"parent=? AND (type = ? OR type LIKE 'URI_%') AND (status IS NULL OR (status != 'deleted' AND status!='deleted_forever'))",
				new String[] { parent, type }, null, null, "date DESC");
		if (result != null) {
			result.moveToFirst();
		}

		return result;
	}

	public String getGoalTitleByCloudId(String cloudId) {
		String result = "";

		Cursor cursor = this.database.query(true, "goals", new String[] { "title" }, "cloudID =?",
				new String[] { cloudId }, null, null, null, null);
		if (cursor != null) {
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				// If several goals share the cloud id, the first returned row's title is used.
				result = cursor.getString(cursor.getColumnIndex("title"));
			}
			cursor.close();
		}
		return result != null ? result : "";
	}

	public Cursor getRemindersByTypeAndReminder(String parent, String type, String remindertype, int reminderMins) {
		Cursor result = this.database.query(true, "reminders", new String[] { "_id", "reminder", "reminderID","reminderID_CP", "action", "startMillis", "remindertype" }, "parent=? AND type=? AND reminder=? AND remindertype=? AND ((status!='deleted' AND status!='deleted_forever') OR status IS NULL )",
				new String[] { parent, type, Integer.toString(reminderMins), remindertype }, null, null, null, null);

		if (result != null) {
			result.moveToFirst();
		}
		return result;
	}

	public void endTransaction() {
		// Changes since the matching begin are rolled back unless setTransactionSuccessful was
		// called on this database first.
		this.database.endTransaction();
	}

	public Cursor searchNotes(String query, SearchableActivity.FilterType filter, String filterValue, boolean isFilterCurrent) {
		String dateClause = buildDateFilterClause(filter, filterValue, isFilterCurrent);
		String searchStringWithWildCards = "%" + query + "%";

		// Both LIKE placeholders take the same wrapped pattern. The same NULL-status, wildcard and
		// dateClause rules apply as in the goal search.
		Cursor cursor = this.database.query("notes", new String[] { "_id", "title", "body", "priority", "type", "status", "dateGT", "date"},
               "status!= 'deleted_forever' AND status!= 'deleted' AND  (title LIKE ?  OR body LIKE ?) " + dateClause,
						new String[] { searchStringWithWildCards, searchStringWithWildCards }, null, null, getStatusOrderClause(), "500");

		if(cursor != null) {
			cursor.moveToFirst();
		}

		return cursor;

	}

	public boolean updateAttachment(String rowID, String parent, String type) {
		boolean result = false;

		String now = DateTimeUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss", true);
		ContentValues values = new ContentValues();
		values.put("parent", parent);
		values.put("type", type);
		values.put("date", now);
		int i = this.database
				.update("ass_attachments", values, "_id=?", new String[] { rowID });
		if (i > 0) {
			result = true;
		}

		return result;
	}

	public boolean markSubtaskCompleted(String rowID) {
		boolean result = false;

		String now = DateTimeUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss", true);
		ContentValues values = new ContentValues();
		values.put("status", "completed");
		// dateCompleted and date get the same timestamp.
		values.put("dateCompleted", now);
		values.put("date", now);
		int i = this.database.update("subtasks", values, "_id=?", new String[] { rowID });
		if (i > 0) {
			result = true;
		}

		return result;
	}

	public boolean hasDeletedInstance(String parent, String startMillis, String endMillis) {
		boolean result = false;

		Cursor cursor = this.database
				.query(true, "deleted_instances_calendar_provider", new String[] { "_id" },
						"parent=? AND startMillis=? AND endMillis=?", new String[] { parent, startMillis, endMillis },
						null, null, null, null);
		if (cursor != null) {
			if (cursor.getCount() > 0) {
				result = true;
				cursor.close();

			} else {
				cursor.close();
			}
		}
		return result;
	}

	/**
	 * Returns 0 when an existing row was updated, otherwise the new row id, or -1 if the insert
	 * fails. The update resets status to "new" on every row with this appointment_id. When the
	 * only rows left are deleted_forever ones, a second row is inserted instead.
	 */
	public long saveGoogleAppointment(String appointmentId, String cloudID, String googleId, String title, String startMillis, String endMillis) {
		String now = DateTimeUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss", true);

		ContentValues values = new ContentValues();
		values.put("appointment_id", appointmentId);
		values.put("cloudID", DateTimeUtils.orEmpty(cloudID));
		values.put("googleID", DateTimeUtils.orEmpty(googleId));
		values.put("title", title);
		values.put("startMillis", startMillis);
		values.put("endMillis", endMillis);
		values.put("status", "new");
		values.put("date", now);

		long result;

		if (hasGoogleAppointment(appointmentId)) {
			this.database.update("appointments_google", values, "appointment_id=?", new String[] { appointmentId });
			result = 0;
		} else {
			result = this.database.insert("appointments_google", null, values);

		}
		return result;
	}

	public boolean markGoalParentDeleted(String appId) {
		boolean result = false;

		String now = DateTimeUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss", true);
		ContentValues values = new ContentValues();
		values.put("status", "deleted_forever");
		values.put("date", now);
		int i = this.database.update("goal_parents_app_cp", values, "appointment_id=?",
				new String[] { appId });
		if (i > 0) {
			result = true;
		}

		return result;
	}

	public List<GoalRecord> getPriorityGoals() {
		List<GoalRecord> result = new ArrayList<GoalRecord>();

		// Only priority "3" goals with status newGoal are taken, newest id first. The cursor is
		// read fully and closed here.
		Cursor cursor = this.database.query(true, "goals", new String[] { "_id", "title",
				"rank", "parent" ,"isShared" }, "priority=? AND status=?", new String[] { "3", "newGoal" }, null, null, "_id DESC",
				null);
		if (cursor != null) {
			cursor.moveToFirst();
			int rows = cursor.getCount();
			for (int i = 0; i < rows; i++) {

				String id = cursor.getString(cursor.getColumnIndex("_id"));
				String title = cursor.getString(cursor.getColumnIndex("title"));
				String rank = cursor.getString(cursor.getColumnIndex("rank"));
				String parent = cursor.getString(cursor.getColumnIndex("parent"));
				int isShared = cursor.getInt(cursor.getColumnIndex("isShared"));

				GoalRecord item = new GoalRecord(id, title, rank, parent,isShared);
				result.add(item);
				cursor.moveToNext();
			}
			cursor.close();
		}
		return result;
	}

	public Cursor getContactById(Long rowId) {
		Cursor result = this.database.query("ass_contacts", new String[] { "_id", "title", "path",
				"parent", "location", "phone_number", "website", "email_address", "type", "status", "contact_id",
				"contact_cp_id", "date" }, "_id=?", new String[] { rowId.toString() }, null, null, "date DESC");

		if (result != null) {
			result.moveToFirst();
		}
		return result;
	}

	public String getGoalTitle(String rowID) {
		String result = "";

		Cursor cursor = this.database.query(true, "goals", new String[] { "_id", "title" }, "_id =?",
				new String[] { rowID }, null, null, null, null);
		if (cursor != null) {
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				result = cursor.getString(cursor.getColumnIndex("title"));
			}
			cursor.close();
		}
		return result != null ? result : "";
	}

	public String getRepeatingAppointmentId(String rowID) {
		String result = "";

		Cursor cursor = this.database.query(true, "repeating_appointments",
				new String[] { "appointment_id" }, "_id =? ", new String[] { rowID },
				null, null, null, null);
		if (cursor != null) {
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				result = cursor.getString(cursor.getColumnIndex("appointment_id"));
			}
			cursor.close();
		}
		return result != null ? result : "";
	}

	public Cursor getActiveGoalParentIds() {
		// The precedence of OR ensures the whole condition is the status filter. This raw cursor
		// is not moved to its first row, and the caller must close it.
		Cursor cursor = this.database
				.rawQuery(
						"select " + "appointment_id " + " from " + "goal_parents_app_cp" + " WHERE "
								+ "status IS NULL OR (status!= 'deleted' AND status!= 'deleted_forever')", null);
		return cursor;
	}

	public Cursor searchSubtasks(String query, SearchableActivity.FilterType filter, String filterValue, boolean isFilterCurrent) {
		String searchStringWithWildCards = "%" + query + "%";
		String dateClause = buildDateFilterClause(filter, filterValue, isFilterCurrent);

		Cursor cursor = this.database.query("subtasks",
				new String[] { "_id", "title", "priority", "status", "date" },
				"status!= 'deleted_forever' AND status!= 'deleted' AND title LIKE ? " + dateClause, new String[] {
                        searchStringWithWildCards }, null, null, getStatusOrderClause(), "500");

		if (cursor != null) {
			cursor.moveToFirst();
		}

		return cursor;
	}

	public boolean updateContact(String rowID, String parent, String type) {
		boolean result = false;

		String now = DateTimeUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss", true);
		ContentValues values = new ContentValues();
		values.put("parent", parent);
		values.put("type", type);
		values.put("date", now);
		int i = this.database.update("ass_contacts", values, "_id=?", new String[] { rowID });
		if (i > 0) {
			result = true;
		}

		return result;
	}

	public boolean updateSubtaskParent(String rowID, String parent) {
		boolean result = false;

		String now = DateTimeUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss", true);
		ContentValues values = new ContentValues();
		values.put("parent", parent);
		values.put("date", now);
		int i = this.database.update("subtasks", values, "_id=?", new String[] { rowID });
		if (i > 0) {
			result = true;
		}

		return result;
	}

	public boolean existsByCloudId(String table, String cloudId) {
		boolean result = false;

		// Empty or null cloud ids count as absent without any query, so blank ids never match each
		// other.
		if(!DateTimeUtils.isNotEmpty(cloudId)) {
			return false;
		}
		Cursor cursor = this.database.query(true,  table, new String[] { "cloudID" }, "cloudID=?" , new String[]{ cloudId} , null, null, null, null);

		if (cursor != null) {
			if (cursor.getCount() > 0) {
				result = true;
				cursor.close();

			} else {
				cursor.close();
			}
		}
		return result;
	}

	public long saveCategory(String categoryName, String categoryType) {

		String now = DateTimeUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss", true);
        
        long rowID;
        // Only categories with status newCategory are matched, so one with the same name but
        // another status leads to a new insert. The result is the existing id (0 if unparsable),
        // the new id, or -1 on insert failure.
        if (!existsCategory(categoryName, categoryType, "newCategory")) {
        	
            ContentValues values = new ContentValues();
            values.put("title", categoryName);
            values.put("date", now);
            values.put("type", categoryType);
            values.put("status", "newCategory");

            rowID = this.database.insert("categories", null, values);
            

        } else {
            String rowId = findCategoryId(categoryName, categoryType, "newCategory");
            rowID = DateTimeUtils.parseLongOrZero(rowId);
        }

        return rowID;
	}

	public boolean markGoalSpanDeleted(String goalSpanId) {
		boolean result = false;

		String now = DateTimeUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss", true);
		ContentValues values = new ContentValues();
		values.put("status", "deleted");
		values.put("date", now);
		int i = this.database.update("goal_spans", values, "_id=?", new String[] { goalSpanId });
		if (i > 0) {
			result = true;
		}

		return result;
	}

	public Cursor getGoogleCalendars() {

		Cursor result = this.database.query(true, "google_calendars", new String[] { "_id", "title",
				"status", "date", "type", "color_bg", "color_fg", "googleID",
				"assoc_account", "date_last_sync" }, null, null, null, null, null, null);

		if (result != null) {
			result.moveToFirst();
		}
		return result;
	}
	
	public Cursor getContactsByParent(String parent, String type) {
		Cursor result = this.database.query("ass_contacts", new String[] { "_id", "email_address",
						"phone_number", "title", "contact_id", "contact_cp_id", "date", "account_name_for_calendar_provider" },
				"parent=? AND type = ? AND (status IS NULL OR (status != 'deleted' AND status != 'deleted_forever'))",
				new String[] { parent , type }, null, null, "date DESC");
		if (result != null) {
			result.moveToFirst();
		}

		return result;
	}

	public Cursor getGoalsByCategoryRank(String categoryName, String rank, String status, String order) {
		Cursor result = this.database.query("goals", new String[] { "_id", "title", "dateGT",
				"parent", "rank", "sortingString" }, "category=? AND rank=? AND status =? ", new String[] { categoryName, rank, status },
				null, null, order);

		if (result != null) {
			result.moveToFirst();
		}
		return result;
	}

	public Cursor getRepeatingAppointment(String rowId) {
		Cursor result = this.database.query(true, "repeating_appointments", new String[] {
				"appointment_id", "status", "dateGT", "title" , "enddate", "color", "reminder", "reminderID" }, "_id =? ",
				new String[] { rowId }, null, null, null, null);

		if (result != null) {
			result.moveToFirst();
		}
		return result;
	}

	public Cursor getActiveTaskEventRefs() {
		// Like the goal-parent query, a NULL status counts as active. The cursor is unpositioned
		// and owned by the caller.
		Cursor cursor = this.database.rawQuery("select " + "ass_rowid " + " from " + "taskevents" + " WHERE "
				+ "status IS NULL OR (status!= 'deleted' AND status!= 'deleted_forever')", null);
		return cursor;
	}

	public Cursor searchTasks(String query, SearchableActivity.FilterType filter, String filterValue, boolean isFilterCurrent) {
		String searchStringWithWildCards = "%" + query + "%";
		String dateClause = getDateRangeFilter(filter, filterValue, isFilterCurrent);

		Cursor cursor = this.database.query("tasks", new String[] { "_id", "title",
				"body", "priority", "status", "date", "category", "tasktype" }, "status!= 'deleted_forever' AND status!= 'deleted' AND title LIKE ? " + dateClause,
				new String[] { searchStringWithWildCards }, null, null, "CASE WHEN status = 'newTask' THEN 1 WHEN status = 'completed' THEN 2 ELSE 3 END, dateGT DESC ", "500");

		if (cursor != null) {
			cursor.moveToFirst();
		}
		return cursor;
	}
}
