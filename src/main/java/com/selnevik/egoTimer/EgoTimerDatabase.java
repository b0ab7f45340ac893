package com.selnevik.egoTimer;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import app.model.Goal;
import app.model.GoalRecord;
import app.util.DateTimeUtils;

import java.util.ArrayList;
import java.util.List;

import app.util.ErrorReporter;
import app.util.StringUtils;
import app.model.ProfilePicture;
import progress.ProgressItem;
import com.selnevik.egoTimer.ProgressReport.ProgressReport;
import com.selnevik.egoTimer.Edit.EditAppointment;
import billing.PurchaseState;
import android.database.sqlite.SQLiteException;
import app.recurrence.RecurrenceExpander;
import calendar.CalendarStore;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import app.util.AppSettings;

public class EgoTimerDatabase {

	private static DatabaseHelper openHelper;
	private static DatabaseHelper backupHelper;

	protected SQLiteDatabase database;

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

    public boolean addRepeatsEnddateColumn() {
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
		String dateClause = buildDateFilterClause(filter, filterValue, isFilterCurrent);

		Cursor cursor = this.database.query("tasks", new String[] { "_id", "title",
				"body", "priority", "status", "date", "category", "tasktype" }, "status!= 'deleted_forever' AND status!= 'deleted' AND title LIKE ? " + dateClause,
				new String[] { searchStringWithWildCards }, null, null, "CASE WHEN status = 'newTask' THEN 1 WHEN status = 'completed' THEN 2 ELSE 3 END, dateGT DESC ", "500");

		if (cursor != null) {
			cursor.moveToFirst();
		}
		return cursor;
	}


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

	/** Every Google Tasks account row, selected or not. */
	public Cursor getAccountCursor() {
		return database.query("google_tasks_accounts", new String[] { "_id", "title", "status", "assoc_account" },
				null, null, null, null, null);
	}

	public boolean isAccountSelected(String title) {
		Cursor c = database.query("google_tasks_accounts", new String[] { "_id" }, "title=? AND status=?",
				new String[] { title, "selected" }, null, null, null);
		boolean selected = c.getCount() > 0;
		c.close();
		return selected;
	}

	/** Sets a Google Tasks account's status ("selected"/"unselected"), adding its row when missing. */
	public void setAccountState(String title, String assocAccount, String state) {
		ContentValues values = new ContentValues();
		values.put("status", state);
		values.put("date", DateTimeUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss", true));
		if (database.update("google_tasks_accounts", values, "title=?", new String[] { title }) == 0) {
			values.put("title", title);
			values.put("assoc_account", assocAccount);
			database.insert("google_tasks_accounts", null, values);
		}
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


	public static String orderByPriority = "priority DESC";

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

			if (attachmentExists(title, gDriveId, parent, type, attachmentType)) {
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
		if (contactAssociationExists(contactId, parent, type)) {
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


    // Table Name
    public static final String TABLE_ID = "_id";
    public static final String TABLE_STICKERS = "stickers";
    public static final String TABLE_GOALS = "goals";
    public static final String DATABASE_TABLE_TASKS = "tasks";
    public static final String TABLE_APPOINTMENTS_GOOGLE = "appointments_google";
    public static final String TABLE_SPARETIME = "sparetime";
    public static final String DATABASE_TABLE_CATEGORIES = "categories";
    public static final String TABLE_CONCEPTS = "concepts";
    public static final String DATABASE_TABLE_SUBTASKS = "subtasks";
    public static final String TABLE_REMINDERS = "reminders";
    public static final String DATABASE_TABLE_CONFIG = "config";
    public static final String TABLE_TASKEVENTS = "taskevents";
    // Table Columns names
    public static final String KEY_ROWID = "_id";
    public static final String KEY_CLOUDID = "cloudID";
    // categories table
    public static final String KEY_CATEGORY_TITLE = "title";
    public static final String KEY_CATEGORY_STATUS = "status";
    public static final String KEY_CATEGORY_DATE = "date";
    public static final String KEY_CATEGORY_TYPE = "type";
    public static final String KEY_CATEGORY_ISSHARED = "isShared";
    public static final String KEY_CATEGORY_SORTINGSTRING = "sortingString";
    public static final String KEY_CATEGORY_HAS_FOCUS = "hasFocus";
    public static final String KEY_CATEGORY_LAST_CLOUD_SYNC_DATE = "last_cloud_sync_date";
    // config table
    public static final String KEY_CONFIG_DATE = "date";
    // stickers table
    public static final String KEY_STICKERS_ID = "stickerID";
    public static final String KEY_STICKERS_TYPE = "type";
    public static final String KEY_STICKERS_PARENT = "parent";
    public static final String KEY_STICKERS_STATUS = "status";
    public static final String KEY_STICKERS_DATE = "date";
    // Sparetime table
    public static final String KEY_SPARETIME_TITLE = "title";
    public static final String KEY_SPARETIME_STATUS = "status";
    public static final String KEY_SPARETIME_DATE = "date";
    // Goals table
    public static final String KEY_GOAL_PARENT = "parent";
    public static final String KEY_GOAL_SORTINGSTRING = "sortingString";
    // Tasks table
    public static final String KEY_TASK_ROWID = "_id";
    public static final String KEY_TASK_STATUS = "status";
    public static final String KEY_TASK_DATE = "date";
    public static final String KEY_TASK_TITLE = "title";
    public static final String KEY_TASK_CATEGORY = "category";
    public static final String KEY_TASK_PRIORITY = "priority";
    public static final String KEY_TASK_ASSGOAL = "assGoalId";
    public static final String KEY_TASK_DATECOMPLETED = "dateCompleted";
    public static final String KEY_TASK_STARTTIME = "starttime";
    public static final String KEY_TASK_TASKTYPE = "tasktype";
    public static final String KEY_TASK_DATEGT = "dateGT";
    public static final String KEY_TASK_ASSIGNEDUSERID = "assigned_user_id";
    public static final String KEY_TASK_ASSIGNEDUSERNAME = "assigned_user_name";
    // Subtask table
    public static final String KEY_SUBTASK_PRIORITY = "priority";
    public static final String KEY_SUBTASK_TITLE = "title";
    public static final String KEY_SUBTASK_STATUS = "status";
    public static final String KEY_SUBTASK_DATE = "date";
    public static final String KEY_SUBTASK_PARENT = "parent";
    public static final String KEY_SUBTASK_DATEGT = "dateGT";
    public static final String KEY_SUBTASK_GOOGLEID = "googleID";
    public static final String KEY_SUBTASK_GOOGLETASKLISTID = "google_tasklist_ID";
    public static final String KEY_SUBTASK_GOOGLE_ACCOUNT = "googleAccount";
    // Date format used for stored dates
    private static final String DB_DATE_FORMAT_FULL = "yyyy-MM-dd HH:mm:ss";
    /**
     * These bound the task date ranges, but the filters repeat both values as literals, so
     * changing a constant here does not change them.
     */
    private static final String DB_DEFAULT_GT_DATE = "2010-01-01 00:00:00";
    private static final String DB_POSTPONED_FUTURE_DATE = "2500-01-01 00:00:00";
    // Status values
    private static final String COMPLETED = "completed";
    private static final String DELETED = "deleted";
    private static final String DELETED_FOREVER = "deleted_forever";
    private static final String INACTIVE = "inactive";
    private static final String POSTPONED = "Postponed";
    private static final String NEW = "new";
    private static final String NEW_TASK = "newTask";
    private static final String NEW_APPOINTMENT = "newAppointment";
    private static final String NEW_TASKEVENT = "newTaskEvent";
    // Taskevents table
    private static final String KEY_TASKEVENT_ASS_ROWID = "ass_rowid";
    private static final String KEY_TASKEVENT_ACCOUNT_NAME_FOR_CALENDAR_PROVIDER = "account_name_for_calendar_provider";
    private static final String KEY_TASKEVENT_STATUS = "status";
    private static final String KEY_TASKEVENT_DATE = "date";
    // Reminders table
    private static final String KEY_REMINDERS_PARENT = "parent";
    private static final String KEY_REMINDERS_STARTMILLIS = "startMillis";
    private static final String KEY_REMINDERS_TYPE = "type";
    private static final String KEY_REMINDERS_REMINDERID = "reminderID";
    private static final String KEY_REMINDERS_STATUS = "status";
    private static final String KEY_REMINDERS_DATE = "date";
    private static final String KEY_APPOINTMENTS_REMINDERID = "reminderID";
    // Appointments_google table
    private static final String KEY_GOOGLE_APPOINTMENTS_APP_ID = "appointment_id";
    private static final String KEY_GOOGLE_APPOINTMENTS_CLOUDID = "cloudID";
    // Concepts table
    private static final String KEY_CONCEPTS_DATE = "date";
    private static final String KEY_CONCEPTS_DATEGT = "dateGT";
    private static final String KEY_CONCEPTS_TITLE = "title";
    private static final String KEY_CONCEPTS_BODY = "body";
    private static final String KEY_CONCEPTS_ENTRYID = "entryID";
    private static final String KEY_CONCEPTS_STYLE = "style";
    private static final String KEY_CONCEPTS_LANGUAGEID = "languageID";
    private static final String KEY_CONCEPTS_PARENTID = "parentid";

    /**
     * Returns the new row id, or -1 when SQLiteDatabase.insert fails. "new" is the same value as
     * NEW.
     */
    public long insertSnoozeReminder(long snoozeMillis, long taskId, int reminderId) {
        long returnvalue = -1;

        String dateChanged = DateTimeUtils.formatCurrentDate(DB_DATE_FORMAT_FULL, true);
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_REMINDERS_TYPE, "SNOOZE");
        initialValues.put(KEY_REMINDERS_STARTMILLIS, snoozeMillis );
        initialValues.put(KEY_REMINDERS_STATUS, "new");
        initialValues.put(KEY_REMINDERS_PARENT, taskId);
        initialValues.put(KEY_REMINDERS_REMINDERID, reminderId);
        initialValues.put(KEY_REMINDERS_DATE, dateChanged);

        returnvalue = database.insert(TABLE_REMINDERS, null, initialValues);
        return returnvalue;
    }

    /**
     * Returns false when no row has that id.
     */
    public boolean markSparetimeDeleted(String sID) {
        String dateChanged = DateTimeUtils.formatCurrentDate(DB_DATE_FORMAT_FULL, true);

        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_SPARETIME_STATUS, "deleted");
        initialValues.put(KEY_SPARETIME_DATE, dateChanged);

        return database.update(TABLE_SPARETIME, initialValues,
                TABLE_ID + "=?", new String[]{sID}) > 0;
    }


    public Cursor queryTasksIncludeLater(String filter, int rD, long assignedUserId) {

        return getTasks(filter, "includeLater", false, "", null, false, "", rD, false, assignedUserId);
    }

    /**
     * Returns "" when no appointment has this cloudID or the stored id is null.
     */
    public String getAppointmentIdByCloudId(String cloudID) {

        String strReturnValue = "";
        Cursor c = database.query(true, TABLE_APPOINTMENTS_GOOGLE, new String[]{KEY_GOOGLE_APPOINTMENTS_APP_ID},
                KEY_GOOGLE_APPOINTMENTS_CLOUDID + " =?", new String[]{cloudID}, null, null, null,
                null);
        if (c != null) {
            c.moveToFirst();
            int iCount = c.getCount();
            if (iCount > 0) {
                String tsNew = c.getString(c.getColumnIndex(KEY_GOOGLE_APPOINTMENTS_APP_ID));
                strReturnValue = tsNew;
            } else {
                strReturnValue = "";
            }
            c.close();

        }

        return strReturnValue == null ? "" : strReturnValue;
    }

    /**
     * sTABLE goes into the query as a table name, so it must name a table that has the
     * last_cloud_sync_date column. MAX() yields exactly one row even for an empty table, with a
     * null value. That null falls back to the same lower bound the task filters use. The ORDER BY
     * has no effect on a single aggregate row.
     */
    public String getLastCloudSyncDate(String sTABLE) {

        // Pick the latest cloud sync date
        String strReturnValue = "2010-01-01 00:00:00";
        Cursor c = database.query(sTABLE,
                new String[]{"MAX( " + KEY_CATEGORY_LAST_CLOUD_SYNC_DATE + ") as maxDate"}, null, null,
                null, null, KEY_CATEGORY_LAST_CLOUD_SYNC_DATE + " DESC");
        if (c != null) {
            int iCount = c.getCount();

            String tsNew = "2010-01-01 00:00:00";
            if (iCount > 0) {
                c.moveToFirst();
                tsNew = c.getString(c.getColumnIndex("maxDate"));
            }
            c.close();
            return tsNew == null ? "2010-01-01 00:00:00" : tsNew;
        }

        return strReturnValue;
    }

    /**
     * Only snoozes still in the future count, because startMillis must exceed the current time.
     * Returns -1 when the task has none. Rows come sorted ascending, but the loop keeps the
     * maximum whatever the order.
     */
    public long getLatestSnoozeStartMillis(long idTask) {
        long maxStartMillis = System.currentTimeMillis();
        long latestStartMillis = -1;
        String orderBy = KEY_REMINDERS_STARTMILLIS + " ASC";
        Cursor c = database.query(TABLE_REMINDERS, new String[]{KEY_REMINDERS_STARTMILLIS},
                KEY_REMINDERS_PARENT + "=? AND " + KEY_REMINDERS_TYPE + " = 'SNOOZE' AND " + KEY_REMINDERS_STARTMILLIS + " > ?",
                new String[]{Long.toString(idTask), Long.toString(maxStartMillis)}, null, null, orderBy);
        if (c != null) {
            c.moveToFirst();
            while (!c.isAfterLast()) {
                long currentMillis = c.getLong(c.getColumnIndex(KEY_REMINDERS_STARTMILLIS));
                // currentMillis has already been read, so advancing before the comparison loses
                // nothing.
                c.moveToNext();
                if (currentMillis > latestStartMillis)
                    latestStartMillis = currentMillis;
            }
            c.close();
        }
        return latestStartMillis;
    }

    /**
     * Builds the where clause of the task query for the given filter keyword.
     */
    public String buildTaskFilterWhere(String filterTitle, boolean showAssigned, int routineDay, boolean bMonSun, long assignedUserId) {

        // Returns a raw SQL fragment built by concatenation, so the date strings from
        // DateTimeUtils are inlined between quotes. filterTitle must not be null, since every
        // branch calls equals on it. An unknown keyword falls to the last else and selects only
        // rows with status newTask.
        String s = DateTimeUtils.formatCurrentDate(DB_DATE_FORMAT_FULL, false);
        String sYesterdayDate = DateTimeUtils.addDaysToDate(1, s, DB_DATE_FORMAT_FULL);
        String sTodayEnd = DateTimeUtils.getTodayEnd();
        String selection;

        if (filterTitle.equals("no") && showAssigned) {
            // date(dateGT, 'localtime') moves the stored value to local time and drops the time of
            // day. BETWEEN is inclusive at both ends, so every task whose local day falls between
            // the lower bound and the day of s matches. The routine day clause is ORed in, so
            // routine tasks match whatever their dateGT, but still only with an open status.
            selection = KEY_CATEGORY_STATUS + " !='" + DELETED + "' AND "
                    + KEY_CATEGORY_STATUS + " !='" + DELETED_FOREVER + "' AND "
                    + KEY_CATEGORY_STATUS + " !='" + COMPLETED + "' AND " + KEY_CATEGORY_STATUS + " !='" + INACTIVE + "'  "
                    + "AND ((date(" + KEY_TASK_DATEGT + ", 'localtime')  BETWEEN date('2010-01-01 00:00:00') AND date('" + s + "')) OR "
                    + getRoutineDayClause(routineDay) + ") ";
        } else if (filterTitle.equals("includeLater") && showAssigned) {
            selection = KEY_CATEGORY_STATUS + " !='" + DELETED + "' AND "
                    + KEY_CATEGORY_STATUS + " !='" + DELETED_FOREVER + "' AND "
                    + KEY_CATEGORY_STATUS + " !='" + COMPLETED + "' AND " + KEY_CATEGORY_STATUS + " !='" + INACTIVE + "'  "
                    + "AND (date(" + KEY_TASK_DATEGT + ", 'localtime')  BETWEEN date('2010-01-01 00:00:00') AND date('" + s + "')) ";
        } else if (filterTitle.equals(POSTPONED) && showAssigned) {
            // The lower bound is the day of sYesterdayDate, which is s moved by one day through
            // addDaysToDate. The upper bound is the same value as DB_POSTPONED_FUTURE_DATE,
            // written out.
            selection = KEY_CATEGORY_STATUS + " !='" + DELETED + "' AND "
                    + KEY_CATEGORY_STATUS + " !='" + DELETED_FOREVER + "' AND "
                    + KEY_CATEGORY_STATUS + " !='" + COMPLETED + "' AND "
                    + KEY_CATEGORY_STATUS + " !='" + INACTIVE + "'  "
                    + "AND ((date(" + KEY_TASK_DATEGT + ", 'localtime')  BETWEEN date('" + sYesterdayDate + "') AND date('2500-01-01 00:00:00')) OR "
                    + getRoutineDayClause(routineDay) + ") ";
        } else if (filterTitle.equals("no") && !showAssigned) {
            selection = KEY_CATEGORY_STATUS + " !='" + DELETED + "' AND "
                    + KEY_CATEGORY_STATUS + " !='" + DELETED_FOREVER + "' AND "
                    + KEY_CATEGORY_STATUS + " !='" + COMPLETED + "' AND "
                    + KEY_CATEGORY_STATUS + " !='" + INACTIVE + "'  "
                    + "AND (date(" + KEY_TASK_DATEGT + ", 'localtime')  BETWEEN date('2010-01-01 00:00:00') AND date('" + s + "'))";
        } else if (filterTitle.equals("includeLater") && !showAssigned) {
            selection = KEY_CATEGORY_STATUS + " !='" + DELETED + "' AND "
                    + KEY_CATEGORY_STATUS + " !='" + DELETED_FOREVER + "' AND "
                    + KEY_CATEGORY_STATUS + " !='" + COMPLETED + "' AND "
                    + KEY_CATEGORY_STATUS + " !='" + INACTIVE + "'  "
                    + "AND (date(" + KEY_TASK_DATEGT + ", 'localtime')  BETWEEN date('2010-01-01 00:00:00') AND date('" + s + "'))";
        } else if (filterTitle.equals(POSTPONED) && !showAssigned) {
            selection = KEY_CATEGORY_STATUS + " != '" + DELETED + "' AND "
                    + KEY_CATEGORY_STATUS + " !='" + DELETED_FOREVER + "' AND "
                    + KEY_CATEGORY_STATUS + " != '" + COMPLETED + "' AND "
                    + KEY_CATEGORY_STATUS + " != '" + INACTIVE + "'  "
                    + "AND (date(" + KEY_TASK_DATEGT + ", 'localtime') BETWEEN date('" + sYesterdayDate + "') AND date('" + DB_POSTPONED_FUTURE_DATE + "'))";
        } else if (filterTitle.equals("tasksonlyToday")) {
            selection = "(" + KEY_CATEGORY_STATUS + " !='" + DELETED + "' AND "
                    + KEY_CATEGORY_STATUS + " !='" + DELETED_FOREVER + "' AND "
                    + KEY_CATEGORY_STATUS + " !='" + COMPLETED + "' AND "
                    + KEY_CATEGORY_STATUS + " !='" + INACTIVE + "'  "
                    + "AND (date(" + KEY_TASK_DATEGT + ", 'localtime')  BETWEEN date('2010-01-01 00:00:00') AND date('" + s + "'))";
        } else if (filterTitle.equals("opentasks") || filterTitle.equals("opentasks_inclAssigned")) {
            selection = "(" + KEY_CATEGORY_STATUS + " !='" + DELETED + "' AND "
                    + KEY_CATEGORY_STATUS + " !='" + DELETED_FOREVER + "' AND "
                    + KEY_CATEGORY_STATUS + " !='" + COMPLETED + "' AND "
                    + KEY_CATEGORY_STATUS + " !='" + INACTIVE + "'" + ") ";
        } else if (filterTitle.equals("opentasks_incl_inactive")) {
            selection = "(" + KEY_CATEGORY_STATUS + " !='" + DELETED + "' AND "
                    + KEY_CATEGORY_STATUS + " !='" + DELETED_FOREVER + "' AND "
                    + KEY_CATEGORY_STATUS + " !='" + COMPLETED + "'" + ") ";
        } else if (filterTitle.equals(COMPLETED)) {
            selection = "(" + KEY_CATEGORY_STATUS + "='" + COMPLETED + "')";
        } else if (filterTitle.equals(NEW) && !showAssigned) {
            selection = "(" + KEY_CATEGORY_STATUS + "='" + NEW_TASK + "')";
        } else if (filterTitle.equals(DELETED)) {
            // A row whose status equals 'deleted' always passes the two inequality tests, so only
            // the first test selects rows.
            selection = "(" + KEY_CATEGORY_STATUS + "='" + DELETED + "' AND " + KEY_CATEGORY_STATUS + " !='" + DELETED_FOREVER + "' AND "
                    + KEY_CATEGORY_STATUS + " != '" + NEW_APPOINTMENT + "')";
        } else if (filterTitle.equals("allIncludingInactive")) {
            selection = "(" + KEY_CATEGORY_STATUS + " !='" + DELETED + "' AND "
                    + KEY_CATEGORY_STATUS + " !='" + DELETED_FOREVER + "' AND "
                    + KEY_CATEGORY_STATUS + " !='" + COMPLETED + "') ";
        } else if (filterTitle.equals("allIncludingInactiveCompleted")) {
            selection = "(" + KEY_CATEGORY_STATUS + " !='" + DELETED + "' AND " + KEY_CATEGORY_STATUS + " !='" + DELETED_FOREVER + "') ";
        } else if (filterTitle.equals(INACTIVE)) {
            selection = "(" + KEY_CATEGORY_STATUS + "='" + INACTIVE + "')";
        } else if (filterTitle.equals("Open_ThisWeek")) {
            // Unlike the branches above, the week filters use datetime(dateGT) without
            // 'localtime', so stored values are compared as written, time of day included.
            selection = KEY_CATEGORY_STATUS + " !='" + DELETED + "' AND " + KEY_CATEGORY_STATUS + " !='" + DELETED_FOREVER + "' AND "
                    + KEY_CATEGORY_STATUS + " !='" + COMPLETED + "' AND " + KEY_CATEGORY_STATUS + " !='" + INACTIVE + "'  AND "
                    + "( datetime(" + KEY_TASK_DATEGT + ") BETWEEN datetime('2010-01-01 00:00:00') AND datetime('" + DateTimeUtils.getEndOfWeekString(bMonSun) + "'))";
        } else if (filterTitle.equals("Open_NextWeek")) {
            selection = KEY_CATEGORY_STATUS + "!='" + DELETED + "' AND " + KEY_CATEGORY_STATUS + " !='" + DELETED_FOREVER + "' AND " + KEY_CATEGORY_STATUS + "!='" + COMPLETED + "' AND "
                    + KEY_CATEGORY_STATUS + "!='" + INACTIVE + "'  AND ( datetime(" + KEY_TASK_DATEGT + ") BETWEEN datetime('" + DateTimeUtils.getNextWeekStart(bMonSun) + "') AND "
                    + " datetime('" + DateTimeUtils.getNextWeekEnd(bMonSun) + "'))";
        } else if (filterTitle.equals("Deleted_ThisWeek")) {
            // The deleted and completed filters test the change date column or dateCompleted
            // instead of dateGT. Deleted_ThisWeek runs from the week start to the end of today.
            selection = KEY_CATEGORY_STATUS + "='" + DELETED + "' AND " + "( datetime(" + KEY_CATEGORY_DATE + ")"
                    + " BETWEEN datetime('" + DateTimeUtils.getWeekStartString(bMonSun) + "') AND " + " datetime('" + sTodayEnd + "'))";
        } else if (filterTitle.equals("Deleted_LastWeek")) {
            selection = KEY_CATEGORY_STATUS + "='" + DELETED + "' AND " + "( datetime(" + KEY_CATEGORY_DATE + ")"
                    + " BETWEEN datetime('" + DateTimeUtils.getPreviousWeekStart(bMonSun) + "') AND " + " datetime('"
                    + DateTimeUtils.getPreviousWeekEnd(bMonSun) + "'))";
        } else if (filterTitle.equals("Deleted_LastMonth")) {
            selection = KEY_CATEGORY_STATUS + "='" + DELETED + "' AND " + "( datetime(" + KEY_CATEGORY_DATE + ")"
                    + " BETWEEN datetime('" + DateTimeUtils.getPreviousMonthStart() + "') AND " + " datetime('"
                    + DateTimeUtils.getPreviousMonthEndString() + "'))";
        } else if (filterTitle.equals("Completed_ThisWeek")) {
            // Completed_ThisWeek ends at s, the current moment, not at the end of today.
            selection = KEY_CATEGORY_STATUS + "='" + COMPLETED + "' AND " + "( datetime(" + KEY_TASK_DATECOMPLETED + ")"
                    + " BETWEEN datetime('" + DateTimeUtils.getWeekStartString(bMonSun) + "') AND " + " datetime('"
                    + s + "'))";
        } else if (filterTitle.equals("Completed_LastWeek")) {
            selection = KEY_CATEGORY_STATUS + "='" + COMPLETED + "' AND " + "( datetime(" + KEY_TASK_DATECOMPLETED + ")"
                    + " BETWEEN datetime('" + DateTimeUtils.getPreviousWeekStart(bMonSun) + "') AND " + " datetime('"
                    + DateTimeUtils.getPreviousWeekEnd(bMonSun) + "'))";
        } else if (filterTitle.equals("Completed_LastMonth")) {
            selection = KEY_CATEGORY_STATUS + "='" + COMPLETED + "' AND " + "( datetime(" + KEY_TASK_DATECOMPLETED + ")"
                    + " BETWEEN datetime('" + DateTimeUtils.getPreviousMonthStart() + "') AND " + " datetime('"
                    + DateTimeUtils.getPreviousMonthEndString() + "'))";
        } else {
            selection = "(" + KEY_CATEGORY_STATUS + "='" + NEW_TASK + "') ";
        }

        // All other filters are combined with the assigned user clause
        if (filterTitle.equals(COMPLETED) || filterTitle.equals("assigned")
                || filterTitle.equals(INACTIVE) || filterTitle.equals(DELETED)
                || filterTitle.equals("opentasks_inclAssigned")
                || filterTitle.equals("Deleted_ThisWeek") || filterTitle.equals("Deleted_LastMonth")
                || filterTitle.equals("Deleted_LastMonth")
                || filterTitle.equals("Completed_ThisWeek") || filterTitle.equals("Completed_LastWeek")
                || filterTitle.equals("Completed_LastMonth") || filterTitle.equals("opentasks_incl_inactive")) {
            // these filters get no additional clause
        } else {
            selection = " ( " + selection + ") " + getAssignedUserClause(assignedUserId);
        }

        return selection;
    }

    // -------------------- Categories Table ---------------------------


    public boolean upsertCategory(String cloudID, String title, String status, String type,
                                  int reserved, int sortingString, String date, int isShared) {

        // An empty title writes nothing and still reports success. Matching runs in order: first
        // by cloudID, which updates every column. Then by title, type and status, where only the
        // cloudID is attached to the local row and the other values are not written. Only when
        // neither matches is a row inserted. Returns false when the update or insert affected no
        // row.
        if (!DateTimeUtils.isNotEmpty(title)) {
            return true;
        }

        boolean bReturn1 = true;

        String dateChanged = DateTimeUtils.formatCurrentDate(DB_DATE_FORMAT_FULL, true);

        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_CLOUDID, cloudID);
        initialValues.put(KEY_CATEGORY_TITLE, title);
        initialValues.put(KEY_CATEGORY_STATUS, status);
        initialValues.put(KEY_CATEGORY_HAS_FOCUS, status);
        initialValues.put(KEY_CATEGORY_SORTINGSTRING, sortingString);
        initialValues.put(KEY_CATEGORY_TYPE, type);
        // Passing -2 leaves the column out, so an update keeps the stored value and an insert gets
        // the column default.
        if (isShared != -2)
            initialValues.put(KEY_CATEGORY_ISSHARED, isShared);
        initialValues.put(KEY_CATEGORY_DATE, date);
        // Stamps the current time so that getLastCloudSyncDate on this table reflects this write.
        initialValues.put(KEY_CATEGORY_LAST_CLOUD_SYNC_DATE, dateChanged);

        if (existsByCloudId(DATABASE_TABLE_CATEGORIES, cloudID)) {
            long imod1 = database.update(DATABASE_TABLE_CATEGORIES, initialValues,
                    KEY_CLOUDID + "=?", new String[]{cloudID});
            if (imod1 <= 0)
                bReturn1 = false;
        } else {
            if (existsCategory(title, type, status)) {
                bReturn1 = setCloudId(DATABASE_TABLE_CATEGORIES, findCategoryId(title, type, status), cloudID);
            } else {

                long iInsert = database.insert(DATABASE_TABLE_CATEGORIES, null, initialValues);
                if (iInsert <= 0)
                    bReturn1 = false;
            }

        }

        return bReturn1;
    }


    /**
     * sColumnName is used as a column name exactly as given and must exist in config. Only the row
     * with user_id 1 is updated. When that row is missing, nothing is inserted and false is
     * returned.
     */
    public boolean updateConfigValue(String sColumnName, String sValue) {

        String createdAt = DateTimeUtils.formatCurrentDate(DB_DATE_FORMAT_FULL, true);
        ContentValues initialValues = new ContentValues();

        initialValues.put(sColumnName, sValue);
        initialValues.put(KEY_CONFIG_DATE, createdAt);

        int iMod = database.update(DATABASE_TABLE_CONFIG, initialValues, "user_id = ?", new String[]{"1"});

        boolean bReturnValue = iMod > 0;

        return bReturnValue;
    }


    /**
     * Every reassignment resets the status to newTaskEvent and stamps the date.
     */
    public boolean updateTaskEventAssignment(String sID, String sASS_ROWID, String sAccountToInsertEventTo) {
        String currentDate = DateTimeUtils.formatCurrentDate(DB_DATE_FORMAT_FULL, true);
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_TASKEVENT_ASS_ROWID, sASS_ROWID);
        initialValues.put(KEY_TASKEVENT_ACCOUNT_NAME_FOR_CALENDAR_PROVIDER, sAccountToInsertEventTo);
        initialValues.put(KEY_TASKEVENT_STATUS, NEW_TASKEVENT);
        initialValues.put(KEY_TASKEVENT_DATE, currentDate);

        return database.update(TABLE_TASKEVENTS, initialValues, TABLE_ID + "=?", new String[]{sID}) > 0;

    }

    /**
     * ALTER TABLE throws SQLException on failure, for example when the column already exists. A
     * repeated call therefore returns false and leaves the schema unchanged.
     */
    public boolean addHasFocusColumn() {

        try {

            String sql = "ALTER TABLE " + DATABASE_TABLE_CATEGORIES + " ADD COLUMN " + KEY_CATEGORY_HAS_FOCUS
                    + " integer";

            database.execSQL(sql);

            return true;

        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * A null parent or type returns "" and writes nothing. The first sticker with the same parent
     * and type is overwritten, so this method creates at most one sticker per pair. The result is
     * the row id as a string, and a failed insert gives "-1".
     */
    public String saveSticker(int id, String parent, String type) {
        if (parent == null)
            return "";
        if (type == null)
            return "";

        String stickerID = "";
        String dateChanged = DateTimeUtils.formatCurrentDate(DB_DATE_FORMAT_FULL, true);

        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_STICKERS_ID, id);
        initialValues.put(KEY_STICKERS_TYPE, type);
        initialValues.put(KEY_STICKERS_PARENT, parent);
        initialValues.put(KEY_STICKERS_STATUS, "new");
        initialValues.put(KEY_STICKERS_DATE, dateChanged);

        Cursor c2 = getStickers(parent, type);
        if (c2 != null) {
            int iCount = c2.getCount();

            if (iCount > 0) {
                c2.moveToFirst();
                stickerID = c2.getString(c2.getColumnIndex(TABLE_ID));
            }

            c2.close();
        }

        if (DateTimeUtils.isNotEmpty(stickerID)) {
            // Sticker already exists for this parent and type
            database.update(TABLE_STICKERS, initialValues, TABLE_ID + "=?", new String[]{stickerID});

        } else {

            long iInsert = database.insert(TABLE_STICKERS, null, initialValues);

            stickerID = Long.toString(iInsert);

        }

        return stickerID;
    }

    /**
     * Marks every sticker of that parent and type deleted; the type is written back unchanged.
     * Null arguments write nothing.
     */
    public void markStickersDeleted(String idStickeritem, String type) {

        if (idStickeritem == null)
            return;
        if (type == null)
            return;

        String dateChanged = DateTimeUtils.formatCurrentDate(DB_DATE_FORMAT_FULL, true);

        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_STICKERS_TYPE, type);
        initialValues.put(KEY_STICKERS_STATUS, DELETED);
        initialValues.put(KEY_STICKERS_DATE, dateChanged);

        database.update(TABLE_STICKERS, initialValues, KEY_STICKERS_TYPE
                + "=? AND  " + KEY_STICKERS_PARENT + " =?", new String[]{type, idStickeritem});
    }


    /**
     * Selects only open tasks of the goal whose local dateGT day lies between the lower bound and
     * today. The distinct cursor is returned on its first row, and the caller must close it.
     */
    public Cursor queryTasksByAssignedGoal(String sGoalID, String sortBy, long idUser) {

        String sNowEnd = DateTimeUtils.formatCurrentDate(DB_DATE_FORMAT_FULL, false);

        String sStatus = KEY_TASK_ASSGOAL + "=? AND " +

                KEY_TASK_STATUS + " != '" + DELETED + "' AND " + KEY_TASK_STATUS + " !='" + DELETED_FOREVER + "' AND "
                + KEY_TASK_STATUS + "!='" + COMPLETED + "' AND " + KEY_TASK_STATUS + "!='" + INACTIVE + "' AND "
                + " (date(" + KEY_TASK_DATEGT + ", 'localtime')  BETWEEN date('2010-01-01 00:00:00') AND date('"
                + sNowEnd + "'))";

        sStatus = " ( " + sStatus + ") " + getAssignedUserClause(idUser);

        Cursor cur = database.query(true, DATABASE_TABLE_TASKS,
                new String[]{KEY_TASK_ROWID, KEY_TASK_TITLE, KEY_TASK_STATUS, KEY_TASK_PRIORITY,
                        KEY_TASK_CATEGORY, KEY_TASK_TASKTYPE, KEY_TASK_STARTTIME, KEY_TASK_DATEGT, KEY_TASK_ASSIGNEDUSERID, KEY_TASK_ASSIGNEDUSERNAME},
                sStatus, new String[]{sGoalID}, null, null, sortBy, null);

        if (cur != null) {
            cur.moveToFirst();
        }

        return cur;
    }

    /**
     * Queries Category from DB with Category ID
     *
     * @return cursor with category
     */
    public Cursor queryCategoryById(String iCategoryID) {
        // Deleted rows are excluded, so the id of a deleted category yields an empty cursor. The
        // cursor is returned on its first row, and the caller closes it.
        String status = KEY_ROWID + "=? AND " + KEY_CATEGORY_STATUS + "!=?" + " AND " + KEY_CATEGORY_STATUS + "!=?";

        Cursor cur = database.query(DATABASE_TABLE_CATEGORIES, new String[]{KEY_ROWID,
                        KEY_CATEGORY_TITLE, KEY_CATEGORY_TYPE, KEY_CATEGORY_STATUS, KEY_CATEGORY_DATE,
                        KEY_CATEGORY_ISSHARED}, status, new String[]{iCategoryID, DELETED, DELETED_FOREVER}, null, null,
                KEY_ROWID + " DESC");

        if (cur != null) {
            cur.moveToFirst();
        }

        return cur;
    }

    /**
     * Orders by the numeric value of reminderID, so "10" ranks above "9", and keeps one row. The
     * highest existing id is returned as is, not incremented. When the table is empty, the value
     * is null or the highest is "1", the result of DateTimeUtils.randomInt(10000) is returned
     * instead.
     */
    public String getMaxReminderId(String sTABLE_) {

        // Pick highest reminder id
        Cursor c = database.query(sTABLE_, new String[]{KEY_REMINDERS_REMINDERID}, null,
                null, null, null, "CAST(reminderID AS INTEGER) DESC",
                "1");
        String strReturnValue = "1";
        String strMaxRem = "1";
        if (c != null) {
            c.moveToFirst();
            int iCount = c.getCount();
            if (iCount > 0) {
                // KEY_APPOINTMENTS_REMINDERID holds the same column name as the projected
                // KEY_REMINDERS_REMINDERID, so the index lookup finds it whatever table sTABLE_
                // names.
                String tsNew = c.getString(c.getColumnIndex(KEY_APPOINTMENTS_REMINDERID));
                strMaxRem = tsNew;
            }
            c.close();
            strReturnValue = strMaxRem;
        }

        if (strReturnValue == null || strReturnValue.equals("1"))
            strReturnValue = Integer.toString(DateTimeUtils.randomInt(10000));

        return strReturnValue;
    }

    /**
     * When several snoozes share parent and startMillis, the most recently inserted row by _id
     * wins. Returns -1 when none exists.
     */
    public int getReminderIdByStartMillis(long parent, long startMillis) {

        int iReturn = -1;

        Cursor c = database.query(TABLE_REMINDERS, new String[]{KEY_REMINDERS_REMINDERID},
                KEY_REMINDERS_PARENT + "=? AND " + KEY_REMINDERS_TYPE + " = 'SNOOZE' AND " + KEY_REMINDERS_STARTMILLIS + "=?",
                new String[]{Long.toString(parent), Long.toString(startMillis)}, null, null, TABLE_ID + " DESC");

        if (c != null) {
            int iCount = c.getCount();
            if (iCount > 0) {
                c.moveToFirst();
                iReturn = c.getInt(c.getColumnIndex(KEY_REMINDERS_REMINDERID));
            }
            c.close();
        }

        return iReturn;
    }

    /**
     * Breadth-first walk over goals by parent id. The result holds every descendant, level by
     * level, but not rowId itself, and a goal with no children yields an empty list. Example: A
     * has children B and C, and B has child D, so collectDescendantIds(A) returns [B, C, D].
     */
    public List<String> collectDescendantIds(String rowId) {
        List<String> currentRowIds = new ArrayList<>();
        Cursor c2 = getGoalsByParent(rowId);
        // The cursor from getGoalsByParent is used without a null check, here and in
        // getChildIdsOneLevel.
        int idColIndex = c2.getColumnIndex(TABLE_ID);
        int totalRows2 = 0;

        if (c2.getCount() > 0) {
            c2.moveToFirst();
            while (!c2.isAfterLast()) {
                currentRowIds.add(c2.getString(idColIndex));
                c2.moveToNext();
            }
        }
        c2.close();

        // Fetch the child ids level by level, at most 100 further levels
        List<String> nextLevelIds = getChildIdsOneLevel(currentRowIds);
        currentRowIds.addAll(nextLevelIds);

        // The first level comes from getGoalsByParent and the second from the call above, so this
        // loop allows at most 100 more, 102 levels in all. The cap also ends the walk if parent
        // links form a cycle. Nothing removes duplicates, so an id reached twice appears twice.
        while (nextLevelIds.size() > 0 && totalRows2 < 100) {
            nextLevelIds = getChildIdsOneLevel(nextLevelIds);
            currentRowIds.addAll(nextLevelIds);
            totalRows2++;
        }

        return currentRowIds;
    }

    /**
     * A concept is keyed by entryID, languageID and parentID together. The same entry in another
     * language or under another parent is a separate row.
     */
    public boolean saveConcept(String sTitle, String iEntryID, String iLanguageID, String tBody,
                               String iParentID, String iStyGT, String iStyStyle) {
        boolean bReturn2 = true;
        String dateChanged = DateTimeUtils.formatCurrentDate(DB_DATE_FORMAT_FULL, true);

        ContentValues initialValues = new ContentValues();

        initialValues.put(KEY_CONCEPTS_TITLE, sTitle);
        initialValues.put(KEY_CONCEPTS_ENTRYID, iEntryID);
        initialValues.put(KEY_CONCEPTS_LANGUAGEID, iLanguageID);
        initialValues.put(KEY_CONCEPTS_BODY, tBody);
        initialValues.put(KEY_CONCEPTS_PARENTID, iParentID);
        initialValues.put(KEY_CONCEPTS_STYLE, iStyStyle);
        initialValues.put(KEY_CONCEPTS_DATEGT, iStyGT);
        initialValues.put(KEY_CONCEPTS_DATE, dateChanged);

        if (existsConcept(iEntryID, iLanguageID, iParentID)) {
            long imod1 = database.update(TABLE_CONCEPTS, initialValues, KEY_CONCEPTS_ENTRYID + "=? AND "
                    + KEY_CONCEPTS_LANGUAGEID + " =? AND " + KEY_CONCEPTS_PARENTID + "=?", new String[]{iEntryID,
                    iLanguageID, iParentID});
            if (imod1 <= 0)
                bReturn2 = false;
        } else {

            if (database.insert(TABLE_CONCEPTS, null, initialValues) <= 0)
                bReturn2 = false;
        }
        return bReturn2;
    }


    /**
     * Changes progObj.id in place. When an id is set, that row is updated. Otherwise the id is
     * looked up by externalId, and the lookup result is stored in progObj.id even when empty. If
     * no update succeeded, including a failed update on a known id, a new row is inserted and its
     * id replaces progObj.id. A failed insert yields "-1".
     */
    public String resolveIdValue(ProgressItem progObj) {

        String strReturnValue = "";
        boolean bOk1 = false;

        if (DateTimeUtils.isNotEmpty(progObj.id)) {
            bOk1 = updateProgressItem(progObj);
        } else if (DateTimeUtils.isNotEmpty(progObj.externalId)) {

            if (DateTimeUtils
                    .isNotEmpty(progObj.id = ProgressItem.findIdByExternalId(this, progObj.lookupType, progObj.externalId)))
                bOk1 = updateProgressItem(progObj);

        }

        // Insert a new row when nothing was found to update or the update failed
        if (!bOk1)
            progObj.id = Long.toString(insertProgressItem(progObj));

        strReturnValue = progObj.id;

        return strReturnValue;
    }


    /**
     * Also refreshes the date column of the task.
     */
    public boolean updateTaskPriority(String sID, int iPriority) {

        String today = DateTimeUtils.formatCurrentDate(DB_DATE_FORMAT_FULL, true);
        ContentValues args = new ContentValues();
        args.put(KEY_TASK_PRIORITY, iPriority);
        args.put(KEY_TASK_DATE, today);

        return database.update(DATABASE_TABLE_TASKS, args, TABLE_ID + "=?", new String[]{sID}) > 0;
    }


    /**
     * Same pattern as addHasFocusColumn, but the column is added without a declared type, so
     * SQLite gives it no type affinity.
     */
    public boolean addLastCloudSyncColumn(String sTABLE) {
        try {
            String sql = "ALTER TABLE " + sTABLE + " ADD COLUMN " + KEY_CATEGORY_LAST_CLOUD_SYNC_DATE;

            database.execSQL(sql);

            return true;

        } catch (SQLException e) {

            return false;

        }
    }

    /**
     * The insert is skipped when a subtask with the same title and parent still has status
     * newTask. In that case -1 is returned, the same value as a failed insert. dateGT starts at
     * DB_DEFAULT_GT_DATE.
     */
    public long insertSubtask(String sTitle_to_add, String iPriority, String iParent, String sGoogleTaskID,
                              String iGoogle_task_list_ID, String iGoogleAccount) {
        long returnvalue = -1;
        String dateChanged = DateTimeUtils.formatCurrentDate(DB_DATE_FORMAT_FULL, true);
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_SUBTASK_TITLE, sTitle_to_add);
        initialValues.put(KEY_SUBTASK_PRIORITY, iPriority);
        initialValues.put(KEY_SUBTASK_PARENT, iParent);
        initialValues.put(KEY_SUBTASK_STATUS, NEW_TASK);
        initialValues.put(KEY_SUBTASK_DATEGT, DB_DEFAULT_GT_DATE);
        initialValues.put(KEY_SUBTASK_GOOGLEID, sGoogleTaskID);
        initialValues.put(KEY_SUBTASK_GOOGLETASKLISTID, iGoogle_task_list_ID);
        initialValues.put(KEY_SUBTASK_DATE, dateChanged);
        initialValues.put(KEY_SUBTASK_GOOGLE_ACCOUNT, iGoogleAccount);
        if (!hasSubtask(sTitle_to_add, iParent, NEW_TASK)) {

            returnvalue = database.insert(DATABASE_TABLE_SUBTASKS, null, initialValues);
        }

        return returnvalue;
    }

    /**
     * Marks every subtask of the task. Returns false when the task has none.
     */
    public boolean markSubtasksDeletedForever(String sTaskID) {
        String currentDate = DateTimeUtils.formatCurrentDate(DB_DATE_FORMAT_FULL, true);
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_SUBTASK_STATUS, DELETED_FOREVER);
        initialValues.put(KEY_SUBTASK_DATE, currentDate);

        return database.update(DATABASE_TABLE_SUBTASKS, initialValues, KEY_SUBTASK_PARENT + "= ?",
                new String[]{sTaskID}) > 0;
    }


    /**
     * sSortBy must not be null, and "DateGT" is mapped to "Priority" before getTaskOrderBy. sDate
     * is inlined into the SQL and must be a value date() accepts. Rows match either on that local
     * day or through the routine day clause.
     */
    public Cursor queryTasksForDay(String sDate, String sSortBy, int routineDay, long assignedUserId) {

        String sortBy = "";

        if (sSortBy.equals("DateGT")) {
            sortBy = "Priority";
        } else {
            sortBy = sSortBy;
        }

        sortBy = getTaskOrderBy(sortBy, "");

        String sStatus = KEY_TASK_STATUS + " != '" +
                DELETED + "' AND " + KEY_TASK_STATUS + " !='" + DELETED_FOREVER + "' AND " + KEY_TASK_STATUS + "!='"
                + COMPLETED + "' AND " + KEY_TASK_STATUS + "!='" + INACTIVE + "' AND "
                + "( date(dateGT, 'localtime')  = date('" + sDate + "') OR " + getRoutineDayClause(routineDay) + ")";

        sStatus = " ( " + sStatus + ") " + getAssignedUserClause(assignedUserId);

        String[] columns = new String[]{KEY_TASK_ROWID, KEY_TASK_TITLE, KEY_TASK_STATUS, KEY_TASK_PRIORITY,
                KEY_TASK_CATEGORY, KEY_TASK_TASKTYPE, KEY_TASK_STARTTIME};

        Cursor cur = database.query(true, DATABASE_TABLE_TASKS, columns, sStatus, null, null,
                null, sortBy, null);

        if (cur != null) {
            cur.moveToFirst();
        }

        return cur;
    }


    /**
     * The title must match exactly. The newest row by _id comes first, and the caller closes the
     * cursor.
     */
    public Cursor queryCategoryByTitle(String sCategoryTitle) {
        // Status != deleted
        String status = KEY_CATEGORY_TITLE + "=?" + " AND " + KEY_CATEGORY_STATUS + " !=?" + " AND "
                + KEY_CATEGORY_STATUS + " !=?";

        Cursor cur = database.query(DATABASE_TABLE_CATEGORIES, new String[]{KEY_ROWID,
                        KEY_CATEGORY_TITLE, KEY_CATEGORY_TYPE, KEY_CATEGORY_STATUS, KEY_CATEGORY_DATE,
                        KEY_CATEGORY_ISSHARED}, status, new String[]{
                        (sCategoryTitle), DELETED, DELETED_FOREVER}, null,
                null, KEY_ROWID + " DESC");

        if (cur != null) {
            cur.moveToFirst();
        }

        return cur;

    }


    /**
     * MAX() yields one row holding null when the parent has no goals. A null or empty result falls
     * back to "10000". The maximum itself is returned, not a following value.
     */
    public String getMaxGoalSortingString(String sParentGoal) {

        String strReturnValue = "";

        // Pick highest sorting string
        Cursor c = database.query(TABLE_GOALS,
                new String[]{"MAX( " + KEY_GOAL_SORTINGSTRING + ") as maxSortingString"},
                KEY_GOAL_PARENT + " =?", new String[]{sParentGoal}, null, null, null, null);
        if (c != null) {
            int iCount = c.getCount();

            String tsNew = "10000";
            if (iCount > 0) {
                c.moveToFirst();
                tsNew = c.getString(c.getColumnIndex("maxSortingString"));

            }
            strReturnValue = tsNew;
            c.close();
        }

        if (strReturnValue == null || strReturnValue.length() == 0)
            strReturnValue = "10000";
        return strReturnValue;
    }


    /**
     * Returns the first matching _id, or "" when no title matches. "0" is returned only when the
     * stored value is null.
     */
    public String getSparetimeIdByTitle(String sSparetimeIdTitle) {
        String strReturnValue = "";

        Cursor c2 = database.query(TABLE_SPARETIME, new String[]{KEY_ROWID, KEY_SPARETIME_TITLE},
                KEY_SPARETIME_TITLE + "=?", new String[]{(sSparetimeIdTitle)}, null, null, null);

        String iEntryID = "";
        if (c2 != null) {
            c2.moveToFirst();
            int iCount2 = c2.getCount();

            if (iCount2 > 0) {

                iEntryID = c2.getString(c2.getColumnIndex(KEY_ROWID));
            }
            c2.close();
            strReturnValue = iEntryID;
        }
        if (strReturnValue == null)
            strReturnValue = "0";
        return strReturnValue;
    }

    /**
     * Runs one query per parent id and keeps the parents' order in the result. An empty input list
     * returns an empty list without touching the database.
     */
    public List<String> getChildIdsOneLevel(List<String> parentIds) {
        List<String> childIds = new ArrayList<String>();

        for (String parentId : parentIds) {
            Cursor levelCursor = getGoalsByParent(parentId);
            int columnIndex = levelCursor.getColumnIndex(TABLE_ID);

            if (levelCursor.getCount() > 0) {
                levelCursor.moveToFirst();

                while (!levelCursor.isAfterLast()) {
                    childIds.add(levelCursor.getString(columnIndex));
                    levelCursor.moveToNext();
                }

            }
            levelCursor.close();
        }

        return childIds;
    }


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
		String query = "select parent from "+tablename + " WHERE type = '"+EditAppointment.TYPE_APPOINTMENT+"' AND (status IS NULL OR (status!= 'deleted_forever' AND status!= 'deleted'))" ;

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
		long goalId = findGoalId(title, category, rankString, "newGoal", parentString);
		updateGoalStatus2(Long.toString(goalId), "newGoal");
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
	public String getTimeRangeClause(SearchableActivity.FilterType range, String column, boolean weekOption) {
		if (range == SearchableActivity.FilterType.All) {
			return "";
		}
		String rangeEnd;
		if (range == SearchableActivity.FilterType.ThisWeek) {
			rangeEnd = DateTimeUtils.getEndOfWeekString(weekOption);
		} else if (range == SearchableActivity.FilterType.ThisMonth) {
			rangeEnd = DateTimeUtils.getEndOfMonthString();
		} else if (range == SearchableActivity.FilterType.ThisYear) {
			rangeEnd = DateTimeUtils.getEndOfYearString();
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

	/**
	 * Inserts a new task from an appointment's fields, in insertAppointment's parameter order. The
	 * repeat end, count, interval, calendar, account, excluded dates, week start and linked task
	 * have no task column. Like createTask it starts as a newTask of priority 1 after the last
	 * sorted task.
	 */
	public long insertTask(String title, String body, String taskType, String category, String goalId,
			String dateGT, String startTime, String endTime, String endDate, String reminder, String reminderId,
			String googleId, String repeatXdays, String isRoutineMo, String isRoutineTu, String isRoutineWe,
			String isRoutineTh, String isRoutineFr, String isRoutineSa, String isRoutineSu, String repeatsEndDate,
			String repeatsCount, String interval, String calendarId, String date, String color, String accountName,
			List<String> exDates, boolean startWeekOnMo, String assTaskId, String cloudId) {
		ContentValues values = new ContentValues();
		values.put("title", title);
		values.put("body", body);
		values.put("priority", 1);
		values.put("status", "newTask");
		values.put("tasktype", taskType);
		values.put("category", category);
		values.put("assGoalId", goalId);
		values.put("dateGT", dateGT);
		values.put("starttime", startTime);
		values.put("endtime", endTime);
		values.put("enddate", endDate);
		values.put("reminder", reminder);
		values.put("reminderID", DateTimeUtils.isNotEmpty(reminderId) ? reminderId : nextIdFrom("tasks"));
		values.put("googleID", googleId);
		values.put("repeatXdays", repeatXdays);
		values.put("isRoutineMo", isRoutineMo);
		values.put("isRoutineTu", isRoutineTu);
		values.put("isRoutineWe", isRoutineWe);
		values.put("isRoutineTh", isRoutineTh);
		values.put("isRoutineFr", isRoutineFr);
		values.put("isRoutineSa", isRoutineSa);
		values.put("isRoutineSu", isRoutineSu);
		values.put("color", color);
		values.put("timerTime", "900000");
		values.put("sortingString", getNextSortingRank(1));
		values.put("cloudID", cloudId);
		values.put("date", date);
		return database.insert("tasks", null, values);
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


    /**
     * An ORDER BY clause for query calls that puts the highest priority first.
     */
    public static String ORDER_PRIORITY_DESC = "priority DESC";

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
            DatabaseHelper.createTables2(database);
            addShareColumn("tasks");
            addShareColumn("notes");
            addShareColumn("goals");
            addShareColumn("categories");
            addShareColumn("assignedtime");
            addShareColumn("goal_spans");
            addShareColumn("ass_notes");
            addShareColumn("ass_attachments");
            addShareColumn("ass_contacts");
            addShareColumn("ass_location");
            addShareColumn("subtasks");
            addShareColumn("subtasks");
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
        // An empty or null calendar falls back to getMostUsedCalendar().
        if (assoc_calendar == null || assoc_calendar.length() == 0) {
            assoc_calendar = getMostUsedCalendar();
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
            first = DateTimeUtils.parseLongOrZero(getAppointmentId(title, dateGT, enddate));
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


    /**
     * Static, so every instance of this class shares one helper.
     */
    private static DatabaseHelper databaseHelper;

    /**
     * Selects color and color_fg, which getAppointmentDetails does not. getColumnIndex returns -1
     * for a column missing from the projection.
     */
    public Cursor getAppointmentRow(String appID) {
        Cursor mCursor = database.query(true, "appointments", new String[]{"_id", "status", "enddate", "dateGT", "repeatXdays", "isRoutineMo", "isRoutineTu", "isRoutineWe", "isRoutineTh", "isRoutineFr", "isRoutineSa", "isRoutineSu", "color", "color_fg", "repeats_enddate", "repeats_count", "interval"},
                "_id" + "=?"
                , new String[]{appID}, null, null, null, null);

        // Cursor-returning methods leave the cursor on its first row, and the caller must close
        // it. On an empty result moveToFirst returns false and there is no row to read.
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }

    /**
     * A missing goal or a NULL parent both yield "".
     */
    public String getGoalParent(String goalID) {

        Cursor cu = database.query(true, "goals", new String[]{"parent"}, "_id" + " =?"
                , new String[]{goalID}, null, null, null, null);
        String parent = "";
        if (cu != null) {
            cu.moveToFirst();
            if (cu.getCount() > 0) {
                parent = cu.getString(cu.getColumnIndex("parent"));
            }
            cu.close();
        }
        return (parent != null) ? parent : "";
    }

    public String getItemTitle(String assCalendarId, String table_id, String table_type, String calendarTitle) {
        String title = "";

        // An empty table_type returns "" without touching any store. Any exception below is
        // printed and also yields "".
        if (!DateTimeUtils.isNotEmpty(table_type)) return title;

        try {
            // For "calendars" only assCalendarId is used, and the title comes from the calendar's
            // "name" column.
            if (table_type.equals("calendars")) {
                if (DateTimeUtils.isNotEmpty(assCalendarId)) {
                    Cursor cu = new CalendarStore(context).getCalendar(assCalendarId);
                    if (cu != null) {
                        title = DateTimeUtils.nullToEmpty(cu.getString(cu.getColumnIndex("name")));
                    }
                }
            } else if (table_type.equals("isotimer_events")) {
                if (DateTimeUtils.isNotEmpty(calendarTitle)) {
                    Cursor cu = new CalendarStore(context).getEvent(assCalendarId, calendarTitle);
                    if (cu != null) {
                        title = DateTimeUtils.nullToEmpty(cu.getString(cu.getColumnIndex("title")));
                    }
                }
            } else {
                // Any other table_type is used directly as the table name, with table_id matched
                // against _id.
                if (DateTimeUtils.isNotEmpty(table_id)) {
                    String sql = "SELECT title FROM " + table_type + " WHERE _id = ?";
                    Cursor cu = database.rawQuery(sql, new String[]{table_id});
                    title = getFirstValidString(cu, "title");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return title;
    }

    public String getTitleById(String tableName, String taskID) {
        String task = "";
        try {
            // Exceptions are caught, so an unknown tableName yields "" instead of throwing.
            // getTitleFromTable has no such catch.
            Cursor cu = database.query(true, tableName, new String[]{"title"}, "_id" + "=?"
                    , new String[]{taskID}, null, null, null, null);
            if (cu != null) {
                cu.moveToFirst();
                if (cu.getCount() > 0) {
                    task = cu.getString(cu.getColumnIndex("title"));
                }
                cu.close();
            }
            task = DateTimeUtils.nullToEmpty(task);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return task;
    }

    /**
     * The note is reset to "newNote" and its date is set to now.
     */
    public boolean markNoteAsNew(String noteId) {
        String currentTime = DateTimeUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss", true);
        ContentValues updateValues = new ContentValues();
        updateValues.put("status", "newNote");
        updateValues.put("date", currentTime);
        return database.update("notes", updateValues, "_id" + "=?", new String[]{noteId}) > 0;
    }

    /**
     * Changing either date also refreshes the row's date column to now. The update methods below
     * follow the same pattern.
     */
    public boolean updateAppointmentDates(String appID, String dateGT, String enddate) {

        String currentTime = DateTimeUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss", true);

        ContentValues updateValues = new ContentValues();
        updateValues.put("dateGT", dateGT);
        updateValues.put("enddate", enddate);
        updateValues.put("date", currentTime);

        return database.update("appointments", updateValues, "_id" + "=?", new String[]{appID}) > 0;
    }

    /**
     * Insert-or-update keyed on goalID, so each goal keeps at most one row written here. An update
     * also overwrites dateGT with the current time.
     */
    public long savePurchase(String goalID, String purchaseStatus) {

        String currentTime = DateTimeUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss", true);
        ContentValues initialValues = new ContentValues();
        initialValues.put("goalID", goalID);
        initialValues.put("purchase_status", purchaseStatus);
        initialValues.put("dateGT", currentTime);

        if (!hasPurchase(goalID))
            database.insert("purchases", null, initialValues);
        else
            database.update("purchases", initialValues, "goalID=?", new String[]{goalID});

        // Returns 1 on both paths, whatever insert or update reported.
        return 1;

    }

    public boolean hasSticker(String parent, String type) {
        // Rows with status 'deleted' or 'deleted_forever' do not count as existing stickers.
        Cursor cu = database.query(true, "stickers",
                new String[]{"_id"}, "parent=? AND type=? AND status!= 'deleted' AND status!='deleted_forever'", new String[]{
                        parent, type}, null, null, null, null);
        if (cu != null) {

            if (cu.getCount() > 0) {
                if (cu != null) {
                    cu.close();
                }
                return true;
            } else {
                if (cu != null) {
                    cu.close();
                }
                return false;
            }
        } else {
            if (cu != null) {
                cu.close();
            }
            return false;
        }
    }

    /**
     * New attachments start with status "new" and an empty account_name_for_calendar_provider.
     * Returns the row id, or -1 on failure.
     */
    public long insertAttachment(String title, String body, String path, String parent, String type, String attType) {

        String currentTime = DateTimeUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss", true);
        ContentValues initialValues = new ContentValues();
        initialValues.put("title", title);
        initialValues.put("body", body);
        initialValues.put("path", path);
        initialValues.put("type", type);
        initialValues.put("parent", parent);
        initialValues.put("status", "new");
        initialValues.put("attachment_type", attType);
        initialValues.put("account_name_for_calendar_provider", "");
        initialValues.put("date", currentTime);

        return database.insert("ass_attachments", null, initialValues);
    }

    public boolean deleteBackup(String rowID) {

        return database.delete("backups", "_id" + "=?", new String[]{rowID}) > 0;
    }

    public Cursor getGoalSpansInRange(String startCal, String endCal, String parentID) {

        // A span matches when it starts inside [startCal, endCal], or when it starts on or before
        // startCal and ends on or after startCal, so spans already running at the start of the
        // range are included. Example: a span from day 3 to day 10 against a range of day 5 to day
        // 7 fails the first test (3 < 5) and passes the second (3 <= 5 and 10 >= 5). Both bounds
        // are inclusive.
        String extra = "(status IS NULL OR (status!= 'deleted' AND status!= 'deleted_forever')) AND parent = ? AND (" +
                " (date(dateGT, 'localtime') >= date(?) AND " +
                " date(dateGT, 'localtime') <= date(?)) OR " +
                " (date(dateGT, 'localtime') <= date(?) AND " +
                " date(enddate, 'localtime') >= date(?)))";


        // The argument order must follow the placeholders: parentID, startCal, endCal, startCal,
        // startCal. The 'localtime' modifier makes SQLite read dateGT and enddate as UTC and shift
        // them to device time before taking the date, while startCal and endCal are compared
        // unshifted. Rows with NULL status are kept here, unlike most queries in this class.
        Cursor cursor = database.query(true, "goal_spans", new String[]{"_id", "parent", "dateGT", "enddate"}, extra, new String[]{parentID, startCal, endCal, startCal, startCal},
                null, null, "dateGT ASC, _id DESC", null);
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    public String getAppointmentTitle(String appointmentId) {
        Cursor cu = database.query(true, "appointments", new String[]{"title"}, "_id= ?"
                , new String[]{appointmentId}, null, null, null, null);
        String appointmentTitle = "";

        if (cu != null) {
            cu.moveToFirst();
            if (cu.getCount() > 0) {
                appointmentTitle = cu.getString(cu.getColumnIndex("title"));

            }
            cu.close();
        }

        // There is no null-to-empty step here, so a NULL title comes back as null.
        return appointmentTitle;
    }

    public Cursor getGoalParentsForAppointment(String app) {

        // Only 'deleted_forever' is excluded, so rows marked 'deleted' are still returned, newest
        // date first. getGoalParentsByGoal excludes both and keeps NULL status.
        Cursor mCursor = database.query(true, "goal_parents_app_cp" // table
                , new String[]{"assGoalId", "status"}, "appointment_id" + "=? AND status != 'deleted_forever'", new String[]{app}, null,
                null, "date DESC", null);

        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }

    public Cursor getProgressItemsInRange2(String pReport, String startCal, String endCal) {

        // In SQL, a NULL status makes "status != ..." unknown, so rows with NULL status are
        // dropped, unlike getGoalSpansInRange. Both datetime bounds are inclusive. Grouping by
        // dateGT returns one row per distinct dateGT value.
        Cursor mCursor = database.query(true, "progress_items" // table
                , new String[]{"_id", "title", "status", "percent", "action_number", "parent", "dateGT", "type", "success",}, "parent" + " =?" + " AND " + "status" + " != 'deleted' AND " + "status" + " !='deleted_forever' AND (datetime(" + "dateGT" + ") >=  datetime(?) AND datetime(" + "dateGT" + ") <=  datetime(?)" + ")", new String[]{pReport, startCal, endCal}, "dateGT",
                null, null, null);

        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }

    public String getTitleFromTable(String taskID, String table) {
        Cursor cu = database.query(true, table, new String[]{"title"}, "_id" + "=?"
                , new String[]{taskID}, null, null, null, null);
        String task = "";
        if (cu != null) {
            cu.moveToFirst();
            if (cu.getCount() > 0) {
                task = cu.getString(cu.getColumnIndex("title"));
            }
            cu.close();
        }
        task = (task != null) ? task : "";
        return task;
    }

    public Cursor searchAppointments(String searchFor, SearchableActivity.FilterType filterTypes, String filterDate, boolean previous) {
        String appFilterDateClause = buildDateFilterClause(filterTypes, filterDate, previous);
        // The term is wrapped in % on both sides. Any % or _ inside searchFor also acts as a
        // wildcard, and SQLite's LIKE ignores ASCII case by default.
        String upperSearchFor = "%" + searchFor + "%";
        // The date filter text is appended right after the LIKE condition. Rows with NULL status
        // fail the != tests and are dropped. At most 500 rows are returned.
        Cursor mCursor = database.query("appointments", new String[]{"_id", "title", "body", "priority", "status", "date", "category", "tasktype"},
                "status!= 'deleted_forever' AND status!= 'deleted' AND title LIKE ? " + appFilterDateClause, new String[]{upperSearchFor}, null, null,
                getStatusOrderClause(), "500");
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }

    public boolean updateAppointmentTaskType(String appointmentId, String type) {

        String currentTime = DateTimeUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss", true);

        ContentValues updateValues = new ContentValues();
        updateValues.put("tasktype", type);
        updateValues.put("date", currentTime);

        return database.update("appointments", updateValues, "_id" + "=?", new String[]{appointmentId}) > 0;
    }

    public boolean updateBulletSubmission(String bulletId, String subm) {

        String currentTime = DateTimeUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss", true);

        ContentValues updateValues = new ContentValues();
        updateValues.put("sbsubmission", subm);
        updateValues.put("date", currentTime);

        return database.update("bulletentries", updateValues, "_id" + " = ?", new String[]{bulletId}) > 0;
    }

    public boolean hasSubtask(String subTaskName, String taskID, String openTask) {

        // Status must equal openTask exactly. Compare hasActiveSubtask, which counts every status
        // except 'deleted_forever'.
        Cursor cursor = database.query(true, "subtasks", new String[]{"_id"}, "title" + "=? AND " + "parent" + "=? AND " + "status" + "=? "
                , new String[]{subTaskName, taskID, openTask}, null, null, null, null);

        if (cursor != null) {

            if (cursor.getCount() > 0) {
                if (cursor != null) {
                    cursor.close();
                }
                return true;
            } else {
                if (cursor != null) {
                    cursor.close();
                }
                return false;
            }

        } else {
            if (cursor != null) {
                cursor.close();
            }
            return false;
        }

    }

    public long insertContact(String title, String contact_id, Long contact_cp_id, String email_address, String phone_number, String parent, String type, String account_name_for_calendar_provider)
    {

        String currentTime = DateTimeUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss", true);
        ContentValues initialValues = new ContentValues();
        // cleanString is applied only to title and email_address. The other fields are stored as
        // given.
        initialValues.put("title", cleanString(title));
        initialValues.put("contact_id", contact_id);
        initialValues.put("contact_cp_id", contact_cp_id);

        DateTimeUtils.logMessage("rrr createAssContact lookup_key: " + contact_id);

        initialValues.put("phone_number", phone_number);
        initialValues.put("email_address", cleanString(email_address));
        initialValues.put("type", type);
        initialValues.put("parent", parent);
        initialValues.put("status", "new");

        initialValues.put("account_name_for_calendar_provider", account_name_for_calendar_provider);

        initialValues.put("date", currentTime);

        // A row with the same contact_id, parent and type blocks the insert. This returns -1, the
        // same value SQLiteDatabase.insert returns on failure.
        if (!contactAssociationExists(contact_id, parent, type)) {
            return database.insert("ass_contacts", null, initialValues);
        } else
            return -1;
    }

    /**
     * This is a soft delete: the row stays with status "deleted", which the status filters
     * elsewhere skip. deleteBackup, by contrast, removes its row.
     */
    public boolean deleteBirthday(String bdID) {
        String currentTime = DateTimeUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss", true);

        ContentValues updateValues = new ContentValues();
        updateValues.put("status", "deleted");
        updateValues.put("date", currentTime);

        return database.update("birthdays", updateValues, "_id" + "=?", new String[]{bdID}) > 0;
    }

    /**
     * All three filters are exact matches. Ties in sortingString are broken by ascending _id.
     */
    public Cursor getGoalsByCategoryStatusRank(String catTitle, String taskName, String rank) {

        Cursor mCursor = database.query("goals" // table
                , new String[]{"_id", "title", "dateGT", "category", "status", "priority", "rank", "parent", "sortingString", "deadline",
                        "points",}, "category" + "=?" + " AND status" + " =? AND rank=?", new String[]{catTitle, taskName, rank}, null,
                null, "sortingString" + " " + "ASC, " + "_id" + " " + "ASC");

        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }

    /**
     * Selects googleID but not color or color_fg. Use getAppointmentExtended or getAppointmentRow
     * when colors are needed.
     */
    public Cursor getAppointmentDetails(String appID) {
        Cursor cu = database.query(true, "appointments",
                new String[]{"_id", "title", "status", "body", "priority", "date", "googleID", "category", "tasktype", "starttime", "enddate", "endtime", "dateGT", "reminder", "repeatXdays", "reminderID", "repeats_enddate", "repeats_count", "interval", "isRoutineMo", "isRoutineTu", "isRoutineWe", "isRoutineTh", "isRoutineFr", "isRoutineSa", "isRoutineSu", "EXDATE", "assoc_calendar", "assGoalId"},
                "_id" + "=?", new String[]{appID}, null, null, null, null);
        if (cu != null) {
            cu.moveToFirst();
        }
        return cu;
    }

    public String getGoalRank(String goalID) {
        Cursor cu = database.query(true, "goals", new String[]{"rank"}, "_id" + " =?"
                , new String[]{goalID}, null, null, null, null);
        String parent = "";
        if (cu != null) {
            cu.moveToFirst();
            if (cu.getCount() > 0) {
                parent = cu.getString(cu.getColumnIndex("rank"));
            }
            cu.close();
        }
        return (parent != null) ? parent : "";
    }

    public Cursor getProgressReport(String progressID) {

        Cursor mCursor = database.query(true, "progress_reports" // table
                , new String[]{"_id", "title", "body", "action_limit", "start_date", "action_type", "action_interval", "type", "showOnDiary", "status", "deadline", "parent", "parent_type"}, "_id=?", new String[]{progressID}, null, null, null, null);

        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }

    public String getTaskBody(String priorityID) {
        Cursor cu = database.query(true, "tasks", new String[]{"body"}, "_id" + "=?"
                , new String[]{priorityID}, null, null, null, null);
        String task = "";
        if (cu != null) {
            cu.moveToFirst();
            if (cu.getCount() > 0) {
                task = cu.getString(cu.getColumnIndex("body"));
            }
            cu.close();
        }
        task = (task != null) ? task : "";
        return task;
    }

    public Cursor searchAttachments(String searchFor, SearchableActivity.FilterType filterTypes, String filterDate, boolean previous) {
        String upperSearchFor = "%" + searchFor + "%";
        String filterDateClause = buildDateFilterClause(filterTypes, filterDate, previous);
        Cursor mCursor = database.query("ass_attachments", new String[]{"_id", "title", "parent", "type", "date"},
                "status!= 'deleted_forever' AND status!= 'deleted' AND title LIKE ? " + filterDateClause, new String[]{upperSearchFor}, null, null,
                getStatusOrderClause(), "500");
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }

    public boolean updateAppointmentTitle(String appointmentId, String title) {

        String currentTime = DateTimeUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss", true);

        ContentValues updateValues = new ContentValues();
        updateValues.put("title", title);
        updateValues.put("date", currentTime);

        return database.update("appointments", updateValues, "_id" + "=?", new String[]{appointmentId}) > 0;
    }

    public boolean markSharingLogSeen(String logID, String tableType, String logP) {

        String currentTime = DateTimeUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss", true);

        ContentValues updateValues = new ContentValues();
        updateValues.put("status", "seen");
        updateValues.put("date", currentTime);

        // All three columns must match. Every matching log row is marked seen.
        return database.update("sharings_log", updateValues, "assId=? AND table_type=? AND log=?", new String[]{logID, tableType, logP}) > 0;
    }

    public boolean hasActiveSubtask(String subTaskName, String taskID) {

        // Rows with status 'deleted' still count as present. Only 'deleted_forever' is excluded.
        Cursor cursor = database.query(true, "subtasks", new String[]{"_id"}, "title=? AND parent=? AND status != 'deleted_forever'", new String[]{subTaskName,
                taskID}, null, null, null, null);

        if (cursor != null) {

            if (cursor.getCount() > 0) {
                if (cursor != null) {
                    cursor.close();
                }
                return true;
            } else {
                if (cursor != null) {
                    cursor.close();
                }
                return false;
            }

        } else {
            if (cursor != null) {
                cursor.close();
            }
            return false;
        }

    }

    /**
     * Latitude and longitude are stored as the strings given. Returns the row id, or -1 on
     * failure.
     */
    public long insertLocation(String title, String body, String parent, String type, String latitudeM, String longitudeM) {

        String currentTime = DateTimeUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss", true);
        ContentValues initialValues = new ContentValues();
        initialValues.put("title", title);
        initialValues.put("body", body);
        initialValues.put("type", type);

        initialValues.put("parent", parent);
        initialValues.put("status", "new");

        initialValues.put("latitude", latitudeM);
        initialValues.put("longitude", longitudeM);

        initialValues.put("account_name_for_calendar_provider", "");

        initialValues.put("date", currentTime);

        return database.insert("ass_location", null, initialValues);
    }

    /**
     * This is a soft delete by _id, also stamping date.
     */
    public boolean deleteCategory(String autoID) {

        String currentTime = DateTimeUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss", true);

        ContentValues updateValues = new ContentValues();
        updateValues.put("status", "deleted");
        updateValues.put("date", currentTime);

        return database.update("categories", updateValues, "_id" + "=?", new String[]{autoID}) > 0;
    }

    /**
     * Only goals whose status is exactly "newGoal" are returned, newest _id first.
     */
    public Cursor getGoalsByPriority(String priority) {

        Cursor mCursor = database.query("goals" // table
                , new String[]{"_id", "title", "dateGT", "category", "status", "priority", "deadline"}, "priority" + "=?" + " AND status"
                        + "=?", new String[]{priority, "newGoal"}, null, null, "_id" + " " + "DESC");

        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }

    public Cursor getAppointmentExtended(String appID) {
        Cursor cu = database.query(true, "appointments",
                new String[]{"_id", "title", "status", "body", "priority", "date", "category", "tasktype", "starttime", "enddate", "endtime", "dateGT", "reminder", "repeatXdays", "reminderID", "repeats_enddate", "interval", "repeats_count", "isRoutineMo", "isRoutineTu", "isRoutineWe", "isRoutineTh", "isRoutineFr", "isRoutineSa", "isRoutineSu", "assoc_calendar", "color", "color_fg", "EXDATE", "assTaskId", "assGoalId"},
                "_id" + "=?", new String[]{appID}, null, null, null, null);
        if (cu != null) {
            cu.moveToFirst();
        }
        return cu;

    }

    public String getGoalSortingString(String goalID) {

        Cursor cu = database.query(true, "goals", new String[]{"sortingString"}, "_id" + " =?", new String[]{goalID}, null, null, null, null);
        // A missing row or a NULL sortingString both yield "1", not "".
        String parent = "1";
        if (cu != null) {
            cu.moveToFirst();
            if (cu.getCount() > 0) {
                parent = cu.getString(cu.getColumnIndex("sortingString"));
            }
            cu.close();
        }
        parent = (parent != null) ? parent : "1";
        return parent;
    }

    /**
     * Deleted reports are skipped, and rows with NULL status are also dropped by the != tests.
     * Newest _id comes first.
     */
    public Cursor getProgressReportsByParent(String goalID, String parentType) {

        Cursor mCursor = database.query("progress_reports", new String[]{"_id", "title", "body", "action_limit", "start_date", "action_type", "action_interval", "type", "status", "deadline", "parent", "parent_type"}, "status!= 'deleted' AND status !='deleted_forever' AND parent=? AND parent_type=?", new String[]{goalID, parentType}, null, null, "_id DESC");

        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }

    /**
     * A missing row or a NULL value both yield "".
     */
    public String getTaskRepeatDays(String taskID) {
        Cursor cu = database.query(true, "tasks", new String[]{"repeatXdays"}, "_id" + "=?"
                , new String[]{taskID}, null, null, null, null);
        String repeatD = "";
        if (cu != null) {
            cu.moveToFirst();
            if (cu.getCount() > 0) {
                repeatD = cu.getString(cu.getColumnIndex("repeatXdays"));
            }
            cu.close();
        }
        repeatD = (repeatD != null) ? repeatD : "";
        return repeatD;
    }

    public Cursor searchContacts(String searchFor, SearchableActivity.FilterType filterTypes, String filterDate, boolean previous) {
        String upperSearchFor = "%" + searchFor + "%";
        String filterDateClause = buildDateFilterClause(filterTypes, filterDate, previous);
        Cursor mCursor = database.query("ass_contacts", new String[]{"_id", "title", "parent", "type", "date"},
                "status!= 'deleted_forever' AND status!= 'deleted' AND title LIKE ? " + filterDateClause, new String[]{upperSearchFor}, null, null,
                getStatusOrderClause(), "500");
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;

    }

    public boolean updateAppointmentGoal(String appointmentId, String goal) {

        String currentTime = DateTimeUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss", true);

        ContentValues updateValues = new ContentValues();
        updateValues.put("assGoalId", goal);
        updateValues.put("date", currentTime);

        return database.update("appointments", updateValues, "_id" + "=?", new String[]{appointmentId}) > 0;
    }

    public boolean updateSharingStatus(String status, String ID) {

        String currentTime = DateTimeUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss", true);

        ContentValues updateValues = new ContentValues();
        updateValues.put("status", status);
        updateValues.put("date", currentTime);

        return database.update("sharings", updateValues, "_id" + " =?", new String[]{ID}) > 0;
    }

    public boolean hasSuggestion(String entryID, String languageID, String parentID, String category) {

        // All four columns must match. Status is not checked, so deleted suggestions still count.
        Cursor cursor = database.query("suggestions", new String[]{"_id"}, "entryID=? AND languageID =? AND parentid=? AND category=?"

                , new String[]{entryID, languageID, parentID, category}, null, null, null);

        if (cursor != null) {

            if (cursor.getCount() > 0) {
                if (cursor != null) {
                    cursor.close();
                }
                return true;
            } else {
                if (cursor != null) {
                    cursor.close();
                }
                return false;
            }

        } else {
            if (cursor != null) {
                cursor.close();
            }
            return false;
        }

    }

    public String insertNote(String title, String body, String parent, String type, String path, String notetype, String account_name, boolean preventDuplicates) {

        String currentTime = DateTimeUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss", true);
        ContentValues initialValues = new ContentValues();
        initialValues.put("title", title);
        initialValues.put("body", body);
        initialValues.put("type", type);

        initialValues.put("parent", parent);
        initialValues.put("path", path);
        initialValues.put("notetype", notetype);
        initialValues.put("status", "new");

        initialValues.put("account_name_for_calendar_provider", account_name);

        initialValues.put("date", currentTime);

        String id = "";

        // With preventDuplicates, an existing matching note's id is returned and nothing is
        // inserted. Otherwise the new row id is returned as text, "-1" if the insert failed.
        if (preventDuplicates && hasAssNote(title, body, parent, type)) {
            id = findAssNoteId(title, body, parent, type);
        } else {
            id = Long.toString(database.insert("ass_notes", null, initialValues));
        }
        // Runs on both paths, so the parent is marked modified even when no row was inserted.
        markTaskModified(parent);
        return id;

    }

    /**
     * Every category with this title and type is marked deleted, not just one row.
     */
    public boolean deleteCategoryByTitle(String category, String categoryType) {

        String currentTime = DateTimeUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss", true);

        ContentValues updateValues = new ContentValues();
        updateValues.put("status", "deleted");
        updateValues.put("date", currentTime);

        return database.update("categories", updateValues, "title" + "=? AND type=?", new String[]{category, categoryType}) > 0;

    }

    public Cursor getGoalsSorted(String status, String rank, String sortby) {

        // An empty sortby and an unrecognised value both fall back to _id ASC. "CreationDate" uses
        // _id DESC, so the highest ids come first.
        String sortBy = " _id ASC";
        if (DateTimeUtils.isNotEmpty(sortby)) {
            if (sortby.equals("Title")) {
                sortBy = " title ASC";
            } else if (sortby.equals("CreationDate")) {
                sortBy = " _id DESC";
            } else if (sortby.equals("Category")) {
                sortBy = " category ASC";
            } else if (sortby.equals("Deadline")) {
                sortBy = " deadline ASC";
            } else {
                sortBy = " _id ASC";
            }
        }

        Cursor mCursor = database.query("goals" // table
                , new String[]{"_id", "title", "dateGT", "category", "status", "priority", "deadline", "rank", "parent", "points", "parent"}, "status =? AND rank=?"
                , new String[]{status, rank}, null, null, sortBy);

        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }

    public Cursor getGoalParentsByGoal(String assGoal) {

        // Keeps rows with NULL status and excludes both deletion states. Results are ordered
        // oldest date first.
        Cursor mCursor = database.query(true, "goal_parents_app_cp" // table
                , new String[]{"appointment_id", "status"}, "assGoalId" + "=?" + " AND " + " ( " + "status" + " IS NULL OR " + "(" + "status" + "!='deleted'  AND " + "status" + " !='deleted_forever') )", new String[]{assGoal}, null, null, "date" + " ASC", null);

        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }

    public Cursor getGoalSpan(String goalSpanId) {

        Cursor mCursor = database.query(true, "goal_spans" // table
                , new String[]{"_id", "parent", "dateGT", "enddate", "status"}, "_id" + "=?", new String[]{goalSpanId}, null, null, null, null);

        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }


    /**
     * ORDER BY RANDOM() with LIMIT 1 picks one matching row at random. SQLite still has to
     * evaluate and sort every match to do it. The cursor is left on the first row. If nothing
     * matches, the cursor is empty, so callers must check getCount. Callers must close it.
     */
    public Cursor getRandomBulletEntry(String listParentId, String languageID) {
        Cursor c = database.query("bulletentries", new String[]{"_id",
                "listtitle", "listbody", "listinfobody",
                "sbentries", "listsubtitle", "sbtitle", "sbsubtitle",
                "sbbody", "sbinfobody", "sbnumber", "sbsubmission",
                "style"}, "parentbulletid=? AND languageID=?"
                , new String[]{listParentId,
                languageID}, null, null, "RANDOM()", "1");

        if (c != null) {
            c.moveToFirst();
        }
        return c;
    }

    /**
     * Returns "" when no task has this id or its title is NULL. This method closes its own cursor.
     */
    public String getTaskTitle(String rowId) {
        String ret = "";

        Cursor curs = database.query(true, "tasks", new String[]{"title"}, "_id=?",
                new String[]{rowId}, null, null, null, null);

        if (curs != null) {
            curs.moveToFirst();

            if (curs.getCount() > 0) {
                ret = curs.getString(curs.getColumnIndex("title"));

            }
            curs.close();
        }

        return ret == null ? "" : ret;
    }

    public Cursor searchLocations(String searchString, SearchableActivity.FilterType type, String filterParam, boolean isDescOrder) {
        // Wraps the text for a substring match. Any '%' or '_' the user types also act as
        // wildcards, and a null argument becomes the literal pattern "%null%". SQLite LIKE ignores
        // case for ASCII letters only.
        searchString = "%" + searchString + "%";

        String dateFilter = buildDateFilterClause(type, filterParam, isDescOrder);

        // status != ... is never true for NULL, so rows with no status are left out as well as
        // deleted ones. dateFilter is appended straight after the LIKE term, so it must be empty
        // or continue the expression, for example with AND. At most 500 rows come back.
        Cursor c = database.query("ass_location", new String[]{"_id",
                "title", "parent", "type", "date"}, "status!= 'deleted_forever' AND "
                        + "status!= 'deleted' AND "
                        + "title LIKE ? " + dateFilter, new String[]{searchString}, null, null,
                getStatusOrderClause(), "500");

        if (c != null) {
            c.moveToFirst();
        }
        return c;
    }

    public boolean updateAppointmentColors(String appointmentId, String cal_id, String color, String color_fg) {
        boolean ret = false;

        // This pattern makes timestamps sort correctly as plain text, which the "date DESC"
        // orderings depend on.
        String date_time = DateTimeUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss", true);
        ContentValues args = new ContentValues();
        args.put("assoc_calendar", cal_id);
        args.put("color", color);
        args.put("color_fg", color_fg);

        // date is overwritten on every update, so it records the last change rather than the
        // creation time.
        args.put("date", date_time);
        int a;

        a = database.update("appointments", args, "_id=?", new String[]{appointmentId});

        // True if at least one appointment row had this id.
        ret = a > 0 ? true : false;

        return ret;
    }

    /**
     * All four values must match and none may be null. The updated-row count is ignored, so an
     * update that matches nothing goes unnoticed.
     */
    public void updateCacheSharingAttempts(int new_nr_attpempts, String bill_id, String table_type, String email, String user_email) {
        String date_time = DateTimeUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss", true);
        ContentValues args = new ContentValues();
        args.put("nr_attempts", new_nr_attpempts);
        args.put("date", date_time);

        database.update("cache_sharings", args, "assId"
                        + " =? AND " + "table_type"
                        + " =? AND " + "shared_user_email"
                        + " =? AND " + "user_email"
                        + " =?",
                new String[]{bill_id, table_type, email, user_email});

    }

    /**
     * The tasktype argument is compared against the status column, not the tasktype column. Every
     * bind value must be non-null, because Android rejects null selection arguments.
     */
    public boolean taskExists(String title, String category, String projektName, String tasktype, int priority, long assignedUserId) {
        boolean ret = false;

        // Without this, a null project name would be rejected as a bind argument. A row whose
        // assGoalId is NULL still never equals "", so such rows do not match.
        projektName = DateTimeUtils.nullToEmpty(projektName);

        // priority and assigned_user_id are bound as strings. SQLite converts them to the integer
        // affinity of those columns, so "3" matches 3. Rows inserted without assigned_user_id hold
        // the column default -1.
        Cursor curs = database.query("tasks", new String[]{
                        "_id"},
                "title = ? AND category = ? AND "
                        + "assGoalId = ? AND status = ? AND "
                        + "priority = ? AND assigned_user_id = ?",
                new String[]{title,
                        category, projektName, tasktype,
                        Integer.toString(priority), Long.toString(assignedUserId)}, null, null, null);

        if (curs != null) {
            ret = curs.getCount() > 0 ? true : false;

            curs.close();
        }

        return ret;
    }

    /**
     * goalID receives the appointment id. Start and end are stored as millisecond text. goalID is
     * NOT NULL, so a null appointmentId makes insert return -1 instead of throwing.
     */
    public long insertAssignedTime(String appointmentId, String startMillis, String endMillis, String uniquePType) {
        long ret = -1;
        String date_time = DateTimeUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss", true);
        String newAssGoalStatus = "new";

        ContentValues args = new ContentValues();
        args.put("goalID", appointmentId);
        args.put("starttime", startMillis);
        args.put("endtime", endMillis);
        args.put("type", uniquePType);
        args.put("status", newAssGoalStatus);
        args.put("color", DateTimeUtils.getRandomIndex("noAlpha"));
        args.put("date", date_time);
        ret = database.insert("assignedtime", null, args);

        return ret;
    }

    /**
     * Returns true only when a row of a local table was removed. The calendar branches and any
     * caught exception leave it false, even when the calendar call succeeded. The table name goes
     * into the SQL as an identifier and cannot be bound, so it must be one of the schema's table
     * names.
     */
    public boolean deleteEntry(String rowId, String table, String nameGiverAccount) {

        boolean ret = false;
        String date_time = "";
        long nDeleted = 0;

        if (DateTimeUtils.isNotEmpty(rowId) && DateTimeUtils.isNotEmpty(table)) {

            // deleting a category or a goal also deletes the tasks assigned to it
            if (table.equals("categories") || table.equals("goals")) {
                String assCat = "";
                String assGoal = "";
                if (table.equals("categories")) {
                    assCat = getCategoryTitle(rowId);
                } else if (table.equals("goals")) {
                    assCat = getGoalTitle(rowId);
                    assGoal = rowId;
                }

                // The title lookups above must run before the row itself is deleted further down,
                // or they find nothing. A category has no goal id, so assGoal stays "" and only
                // tasks whose assGoalId is the empty string match. Tasks with a NULL assGoalId are
                // kept. For a goal, the goal title is matched against the category column.
                if (DateTimeUtils.isNotEmpty(assCat)) {
                    // This task cleanup runs and stays done whether or not the later delete of the
                    // parent row succeeds.
                    database.delete("tasks", "category=?" + " AND "
                            + "assGoalId =?",
                            new String[]{assCat, assGoal});

                }

            }

            try {
                // calendar provider entries are removed through CalendarStore
                if ("isotimer_events".equals(table)) {
                    CalendarStore mCalendarClass = new CalendarStore(context);
                    mCalendarClass.deleteEvent(DateTimeUtils.parseLongOrZero(rowId), nameGiverAccount);
                } else if ("calendars".equals(table)) {
                    CalendarStore mCalendarClass = new CalendarStore(context);
                    mCalendarClass.deleteCalendar(DateTimeUtils.parseLongOrZero(rowId), nameGiverAccount);
                } else {

                    date_time = DateTimeUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss", true);

                    // true only if finally deleted
                    nDeleted = database.delete(table,
                            "_id=?", new String[]{rowId});

                    ret = nDeleted > 0 ? true : false;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        return ret;

    }

    /**
     * Sorted by dateGT, then date, newest first. This is text ordering, which matches time order
     * only for timestamps in the yyyy-MM-dd HH:mm:ss form. STATUS must not be null.
     */
    public Cursor getGoalsByStatus2(String STATUS) {
        Cursor cursor = database.query("goals",
                new String[]{"_id", "title", "dateGT", "date",
                        "category", "status", "deadline", "priority",
                        "rank", "parent", "points"}, "status =?",
                new String[]{STATUS}, null, null, "dateGT"
                        + " DESC," + "date" + " DESC");

        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;

    }

    /**
     * Newest first by the date column. The cursor is left on the first row and the caller must
     * close it.
     */
    public Cursor getAppointmentIdsByGoal(String goalId) {
        Cursor cursor = database.query(true, "appointments",
                new String[]{"_id"}, "assGoalId=?",
                new String[]{goalId}, null, null, "date DESC", null);
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    /**
     * Both parent and status must match exactly. Rows with a NULL status never match.
     */
    public Cursor getGoalSpansByParent(String goalid, String status) {
        Cursor cursor = database.query(true, "goal_spans",
                new String[]{"_id", "parent", "dateGT", "enddate",
                        "status"}, "parent=?  AND status=?",
                new String[]{goalid, status}, null, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    public Cursor getRemindersByParent(String appointment_id, String type, String remind) {

        // Unlike the search queries, rows with a NULL status are included here on purpose. A plain
        // status != 'deleted' test is never true for NULL.
        Cursor cursor = database.query(true, "reminders", new String[]{"_id",
                        "reminder", "reminderID", "reminderID_CP",
                        "action", "startMillis", "remindertype"},
                "parent=? AND type=? AND remindertype=?"
                        + " AND (("
                        + "status!='deleted' AND "
                        + "status!='deleted_forever') OR "
                        + "status IS NULL )",
                new String[]{appointment_id, type, remind}, null, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;

    }

    /**
     * An empty or null id returns "" without querying. A missing row or a NULL dateGT also gives
     * "".
     */
    public String getTaskDateGT(String assAppointmentID) {
        String ret = "";

        if (!DateTimeUtils.isNotEmpty(assAppointmentID)) {
            return ret;

        }
        Cursor curs = database.query(true, "tasks",
                new String[]{"dateGT"}, "_id=?",
                new String[]{assAppointmentID}, null, null, null, null);
        if (curs != null) {
            if (curs.getCount() > 0) {
                curs.moveToFirst();
                ret = curs.getString(curs.getColumnIndex("dateGT"));
            }
            curs.close();
        }

        ret = DateTimeUtils.nullToEmpty(ret);
        return ret;
    }

    public Cursor searchNotes2(String strSearch, SearchableActivity.FilterType type, String filterParam, boolean isDescOrder) {
        Cursor c = null;

        // Same substring pattern as searchLocations, with the same wildcard and null behaviour.
        strSearch = "%" + strSearch + "%";

        String dateFilter = buildDateFilterClause(type, filterParam, isDescOrder);

        // Same status and date rules as searchLocations. This query also returns the calendar
        // provider account name, at most 500 rows.
        c = database.query("ass_notes", new String[]{"_id",
                        "title", "parent", "type", "date", "account_name_for_calendar_provider"}, "status!= '"
                        + "deleted_forever" + "' AND "
                        + "status!= '" + "deleted"
                        + "' AND " + "title"
                        + " LIKE ? " + dateFilter, new String[]{strSearch}, null, null,
                getStatusOrderClause(), "500");

        if (c != null) {
            c.moveToFirst();
        }
        return c;

    }

    /**
     * All seven weekday flags are written on every call. Passing null stores NULL for that day.
     */
    public boolean updateAppointmentRoutine(String appointmentId, String isRoutineMo, String isRoutineTu, String isRoutineWe, String isRoutineTh, String isRoutineFr, String isRoutineSa, String isRoutineSu) {
        boolean ret = false;

        String date_time = DateTimeUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss", true);
        ContentValues args = new ContentValues();
        args.put("isRoutineMo", isRoutineMo);
        args.put("isRoutineTu", isRoutineTu);
        args.put("isRoutineWe", isRoutineWe);
        args.put("isRoutineTh", isRoutineTh);
        args.put("isRoutineFr", isRoutineFr);
        args.put("isRoutineSa", isRoutineSa);
        args.put("isRoutineSu", isRoutineSu);

        args.put("date", date_time);
        int a;

        a = database.update("appointments", args, "_id=?", new String[]{appointmentId});

        ret = a > 0 ? true : false;
        return ret;
    }

    /**
     * True if a task row with this id was updated. The date column is refreshed together with
     * starttime.
     */
    public boolean updateTaskStartTime(String taskID, String newTime) {
        boolean a = false;

        String date_time = DateTimeUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss", true);
        ContentValues args = new ContentValues();
        args.put("starttime", newTime);
        args.put("date", date_time);

        int i;

        i = database.update("tasks", args, "_id=?", new String[]{taskID});

        a = i > 0 ? true : false;
        return a;
    }


    private static final String NOT_DELETED = "status != 'deleted' AND status != 'deleted_forever'";
    private static final String OPEN_TASK = "status != 'deleted' AND status != 'deleted_forever' AND status != 'completed' AND status != 'inactive'";

    private Cursor first(Cursor c) {
        if (c != null) {
            c.moveToFirst();
        }
        return c;
    }

    private String stringOf(String table, String column, String where, String[] args) {
        String res = "";
        Cursor c = database.query(table, new String[] { column }, where, args, null, null, "_id DESC", "1");
        if (c != null) {
            if (c.moveToFirst() && !c.isNull(0)) {
                res = c.getString(0);
            }
            c.close();
        }
        return res;
    }

    private int countOf(String table, String where, String[] args) {
        int n = 0;
        Cursor c = database.query(table, new String[] { "_id" }, where, args, null, null, null);
        if (c != null) {
            n = c.getCount();
            c.close();
        }
        return n;
    }

    private boolean updateRow(String table, String id, ContentValues values) {
        values.put("date", DateTimeUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss", true));
        return database.update(table, values, "_id=?", new String[] { id }) > 0;
    }

    private boolean setStatus(String table, String id, String status) {
        ContentValues values = new ContentValues();
        values.put("status", status);
        return updateRow(table, id, values);
    }

    private boolean addColumn(String table, String column) {
        try {
            database.execSQL("ALTER TABLE " + table + " ADD COLUMN " + column);
            return true;
        } catch (SQLException e) {
            return false;
        }
    }

    private int taskSorting(String aggregate, String where, String[] args, int none) {
        int res = none;
        Cursor c = database.query("tasks", new String[] { aggregate + "(sortingString)" }, where, args, null, null, null);
        if (c != null) {
            if (c.moveToFirst() && !c.isNull(0)) {
                res = c.getInt(0);
            }
            c.close();
        }
        return res;
    }

    // tasks

    public boolean updateTaskStatus(String taskId, String status) {
        return setStatus("tasks", taskId, status);
    }

    public boolean updateTaskSorting(String taskId, int sorting) {
        ContentValues values = new ContentValues();
        values.put("sortingString", sorting);
        return updateRow("tasks", taskId, values);
    }

    public boolean markTaskDeleted(String taskId) {
        return setStatus("tasks", taskId, "deleted");
    }

    public boolean deleteTask(String taskId) {
        deleteSubTasks(taskId);
        return setStatus("tasks", taskId, "deleted");
    }

    public boolean updateTaskRoutine(String taskId, boolean mo, boolean tu, boolean we, boolean th, boolean fr,
            boolean sa, boolean su) {
        ContentValues values = new ContentValues();
        values.put("isRoutineMo", Boolean.toString(mo));
        values.put("isRoutineTu", Boolean.toString(tu));
        values.put("isRoutineWe", Boolean.toString(we));
        values.put("isRoutineTh", Boolean.toString(th));
        values.put("isRoutineFr", Boolean.toString(fr));
        values.put("isRoutineSa", Boolean.toString(sa));
        values.put("isRoutineSu", Boolean.toString(su));
        return updateRow("tasks", taskId, values);
    }

    public boolean updateTaskRepeatDays(String taskId, String repeatDays) {
        ContentValues values = new ContentValues();
        values.put("repeatXdays", repeatDays);
        return updateRow("tasks", taskId, values);
    }

    public boolean updateTaskCategory(String oldCategory, String newCategory, String oldGoalId, String newGoalId) {
        ContentValues values = new ContentValues();
        values.put("category", newCategory);
        values.put("assGoalId", newGoalId);
        values.put("date", DateTimeUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss", true));
        return database.update("tasks", values, "category=? AND assGoalId=?", new String[] { oldCategory, oldGoalId }) > 0;
    }

    public Cursor getUnassignedTasksByCategory(String category, String sortBy, long userId) {
        String where = " ( category=? AND (assGoalId IS NULL OR assGoalId='') AND " + OPEN_TASK + ") "
                + getAssignedUserClause(userId);
        return first(database.query("tasks", null, where, new String[] { category }, null, null, sortBy));
    }

    public Cursor getTasksInDateRange(String start, String end, String category, long userId) {
        String where = " ( " + OPEN_TASK
                + " AND datetime(dateGT, 'localtime') BETWEEN datetime(?) AND datetime(?)"
                + (DateTimeUtils.isNotEmpty(category) ? " AND category=?" : "") + ") " + getAssignedUserClause(userId);
        String[] args = DateTimeUtils.isNotEmpty(category) ? new String[] { start, end, category }
                : new String[] { start, end };
        return first(database.query("tasks", null, where, args, null, null, "dateGT ASC, " + defaultOrder));
    }

    public int countOpenTasks(long userId) {
        return countOf("tasks", " ( " + OPEN_TASK + ") " + getAssignedUserClause(userId), null);
    }

    public String getTaskDescription(String title) {
        return stringOf("tasks", "body", "title=? AND " + NOT_DELETED, new String[] { title });
    }

    public String getTaskLocation(String taskId) {
        return stringOf("ass_location", "title", "parent=? AND type=? AND " + NOT_DELETED, new String[] { taskId, "tasks" });
    }

    public Cursor getDateGtCursor(String taskId) {
        return first(database.query("tasks", new String[] { "_id", "dateGT" }, "_id=?", new String[] { taskId }, null,
                null, null));
    }

    public boolean markTimerStartedAsNow() {
        ContentValues values = new ContentValues();
        values.put("status", "Now");
        values.put("date", DateTimeUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss", true));
        return database.update("tasks", values, "status=?", new String[] { "TimerStarted" }) > 0;
    }

    public boolean deleteTimerAlarm(String id) {
        return database.delete("timeralarms", "_id=?", new String[] { id }) > 0;
    }

    // sort chain: "Now" on top, then high, medium and low priority, then "Later", postponed last

    public int getSortingNow() {
        return taskSorting("MIN", OPEN_TASK, null, 10000000) - 1;
    }

    private int getSortingForPriority(String taskId, int priority) {
        String where = OPEN_TASK + " AND _id != ? AND status != 'Later' AND status != 'ppp'"
                + " AND (priority >= ? OR status IN ('Now','TimerStarted','TimerStopped'))";
        int last = taskSorting("MAX", where, new String[] { taskId, Integer.toString(priority) }, Integer.MIN_VALUE);
        return last == Integer.MIN_VALUE ? getSortingNow() + 1 : last + 1;
    }

    public int getSortingHighPriority(String taskId) {
        return getSortingForPriority(taskId, 3);
    }

    public int getSortingMediumPriority(String taskId) {
        return getSortingForPriority(taskId, 2);
    }

    public int getSortingLowPriority(String taskId) {
        return getSortingForPriority(taskId, Integer.MIN_VALUE);
    }

    public int getSortingLater(String taskId) {
        return taskSorting("MAX", OPEN_TASK + " AND _id != ? AND status != 'ppp' AND sortingString < ?",
                new String[] { taskId, Integer.toString(Integer.MAX_VALUE) }, 10000000) + 1;
    }

    public int getSortingPostponed(String taskId, long userId) {
        return taskSorting("MAX", " ( " + OPEN_TASK + " AND _id != ? AND sortingString < ?) " + getAssignedUserClause(userId),
                new String[] { taskId, Integer.toString(Integer.MAX_VALUE) }, 10000000) + 1;
    }

    private int getSortingOfTaskOnDay(String day, String taskId) {
        return taskSorting("MAX", OPEN_TASK + " AND _id != ? AND date(dateGT, 'localtime') = date(?)",
                new String[] { taskId, day }, Integer.MIN_VALUE);
    }

    private int getSortingExtremeInRange(String from, String to, String taskId, boolean highest) {
        return taskSorting(highest ? "MAX" : "MIN",
                OPEN_TASK + " AND _id != ? AND datetime(dateGT, 'localtime') BETWEEN datetime(?) AND datetime(?)",
                new String[] { taskId, from, to }, highest ? Integer.MIN_VALUE : Integer.MAX_VALUE);
    }

    private int getNextSortingRank(int step) {
        return taskSorting("MAX", OPEN_TASK + " AND sortingString < ?",
                new String[] { Integer.toString(Integer.MAX_VALUE) }, 10000000) + step;
    }

    private String nextIdFrom(String table) {
        return Long.toString(DateTimeUtils.parseLongOrZero(getMaxReminderId(table)) + 1);
    }

    // subtasks

    public Cursor getSubtasks(String parentId) {
        return first(database.query("subtasks", null, "parent=? AND " + NOT_DELETED, new String[] { parentId }, null,
                null, "status DESC, priority DESC"));
    }

    public Cursor getSubtask(String subtaskId) {
        return first(database.query("subtasks", null, "_id=?", new String[] { subtaskId }, null, null, null));
    }

    public boolean deleteSubTasks(String parentId) {
        ContentValues values = new ContentValues();
        values.put("status", "deleted");
        values.put("date", DateTimeUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss", true));
        return database.update("subtasks", values, "parent=? OR parent=?", new String[] { parentId, "SUB_" + parentId }) > 0;
    }

    public boolean setSubTaskCompleted(String subtaskId) {
        ContentValues values = new ContentValues();
        values.put("status", "completed");
        values.put("dateCompleted", DateTimeUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss", true));
        return updateRow("subtasks", subtaskId, values);
    }

    public int getItemCount() {
        return countOf("subtasks", NOT_DELETED, null);
    }

    // goals and categories

    public String getGoalPriority(String goalId) {
        return stringOf("goals", "priority", "_id=?", new String[] { goalId });
    }

    public boolean updateGoalCategory(String category, String goalId) {
        ContentValues values = new ContentValues();
        values.put("category", category);
        return updateRow("goals", goalId, values);
    }

    public boolean updateGoalBody(String goalId, String body) {
        ContentValues values = new ContentValues();
        values.put("body", body);
        return updateRow("goals", goalId, values);
    }

    public boolean updateGoalDateGT(String goalId, String dateGT) {
        ContentValues values = new ContentValues();
        values.put("dateGT", dateGT);
        return updateRow("goals", goalId, values);
    }

    public boolean restoreGoal(String goalId) {
        ContentValues values = new ContentValues();
        values.put("dateGT", "2010-01-01 00:00:00");
        values.put("percent_complete", "");
        return updateRow("goals", goalId, values);
    }

    public boolean updateGoal(Goal goal) {
        ContentValues values = new ContentValues();
        values.put("parent", goal.parent);
        values.put("category", goal.category);
        values.put("rank", goal.rank);
        values.put("sortingString", goal.sortingString);
        return updateRow("goals", goal.id, values);
    }

    public Cursor getGoalsByPriority(String priority, String parent) {
        return first(database.query("goals", new String[] { "_id", "title", "parent", "rank", "priority", "sortingString" },
                "priority=? AND parent=? AND status=?", new String[] { priority, parent, "newGoal" }, null, null,
                "sortingString ASC, _id ASC"));
    }

    public Cursor getSiblingGoals(String priority, String parent, String category, String rank) {
        return first(database.query("goals", new String[] { "_id", "title", "parent", "rank", "priority", "sortingString" },
                "priority=? AND parent=? AND category=? AND rank=? AND status=?",
                new String[] { priority, parent, category, rank, "newGoal" }, null, null, "sortingString ASC, _id ASC"));
    }

    public String getMinSortingString(String parent) {
        String res = stringOf("goals", "MIN(sortingString)", "parent=? AND " + NOT_DELETED, new String[] { parent });
        return DateTimeUtils.isNotEmpty(res) ? res : "5555";
    }

    private int getNextGoalSorting(String parent) {
        return DateTimeUtils.parseIntOrZero(getMaxGoalSortingString(parent)) + 1;
    }

    private boolean hasGoal(String title, String status, String category, String rank, String parent) {
        return findGoalId(title, category, rank, status, parent) != -1;
    }

    public boolean isGoalEditable(String goalId) {
        String status = getGoalStatus(goalId);
        return DateTimeUtils.isNotEmpty(status) && !status.equals("completed") && !status.startsWith("deleted");
    }

    public int countNoteLinks(String parentId, String type) {
        return countOf("ass_notes", "parent=? AND type=? AND " + NOT_DELETED, new String[] { parentId, type });
    }

    public int countTaskLinks(String goalId, String type) {
        return countOf("tasks", "assGoalId=? AND " + NOT_DELETED, new String[] { goalId });
    }

    public int countAssignedLinks(String goalId, String type) {
        return countOf("assignedtime", "goalID=? AND " + NOT_DELETED, new String[] { goalId });
    }

    public int countAttachmentLinks(String parentId, String type) {
        return countOf("ass_attachments", "parent=? AND type=? AND " + NOT_DELETED, new String[] { parentId, type });
    }

    public void refreshCache() {
        createIndexes();
    }

    public long insertCategory(String title, String type) {
        String id = findCategoryId(title, type, "new");
        if (DateTimeUtils.isNotEmpty(id)) {
            return DateTimeUtils.parseLongOrZero(id);
        }
        ContentValues values = new ContentValues();
        values.put("title", title);
        values.put("type", type);
        values.put("status", "new");
        values.put("date", DateTimeUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss", true));
        return database.insert("categories", null, values);
    }

    public String getCategoryTitle(String categoryId) {
        return stringOf("categories", "title", "_id=?", new String[] { categoryId });
    }

    public String getCategoryStatus(String categoryId) {
        return stringOf("categories", "status", "_id=?", new String[] { categoryId });
    }

    public String getCategoryIdByTitle(String title) {
        return stringOf("categories", "_id", "title=? AND " + NOT_DELETED, new String[] { title });
    }

    public String getSpareTimeTitle(String id) {
        return stringOf("sparetime", "title", "_id=?", new String[] { id });
    }

    /**
     * The goals (column "parent") not deleted whose goal span, stored in UTC, starts at or before
     * from and ends at or after to, both given in local time.
     */
    public Cursor fetchGoalsAssignedAt(String from, String to) {
        return first(database.query(true, "goal_spans", new String[] { "parent" },
                "(status IS NULL OR (" + NOT_DELETED + ")) AND datetime(dateGT, 'localtime') <= datetime(?)"
                        + " AND datetime(enddate, 'localtime') >= datetime(?)"
                        + " AND parent IN (SELECT _id FROM goals WHERE status != ? AND status != ?)",
                new String[] { from, to, "deleted", "deleted_forever" }, null, null, null, null));
    }

    /**
     * The open goals of the given priority ("3" marks the focus goals), newest first.
     */
    public Cursor fetchGoalsByType(String priority) {
        return first(database.query("goals", new String[] { "_id", "title", "parent", "status" },
                "priority=? AND status=?", new String[] { priority, "newGoal" }, null, null, "_id DESC"));
    }

    public Cursor fetchByType(String status) {
        return first(database.query("goals", new String[] { "_id", "title", "status" }, "status=?",
                new String[] { status }, null, null, "_id DESC"));
    }

    // cloud rows

    public String getCloudId(String table, String rowId) {
        return stringOf(table, "cloudID", "_id=?", new String[] { rowId });
    }

    public String getGoogleCloudId(String appointmentId) {
        return stringOf("appointments_google", "cloudID", "appointment_id=?", new String[] { appointmentId });
    }

    public boolean saveGoal(String cloudID, String title, String body, int priority, String goaltype, String category,
            String status, String rank, String parent, String dateGT, String deadline, String percentComplete,
            String points, String sortingString, String date, int isShared) {
        if (!DateTimeUtils.isNotEmpty(title))
            return true;
        ContentValues values = new ContentValues();
        values.put("cloudID", cloudID);
        values.put("title", title);
        values.put("body", body);
        values.put("priority", priority);
        values.put("goaltype", goaltype);
        values.put("category", category);
        values.put("status", status);
        values.put("rank", rank);
        values.put("parent", parent);
        values.put("dateGT", dateGT);
        values.put("deadline", deadline);
        values.put("percent_complete", percentComplete);
        values.put("points", points);
        values.put("sortingString", sortingString);
        values.put("isShared", isShared);
        values.put("date", date);
        values.put("last_cloud_sync_date", DateTimeUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss", true));
        if (existsByCloudId("goals", cloudID)) {
            return database.update("goals", values, "cloudID=?", new String[] { cloudID }) > 0;
        }
        return database.insert("goals", null, values) > 0;
    }

    public boolean saveGoalParent(String cloudID, String appointmentId, String goalId, String status, String date) {
        ContentValues values = new ContentValues();
        values.put("cloudID", cloudID);
        values.put("appointment_id", appointmentId);
        values.put("assGoalId", goalId);
        values.put("status", status);
        values.put("date", date);
        values.put("last_cloud_sync_date", DateTimeUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss", true));
        if (existsByCloudId("goal_parents_app_cp", cloudID)) {
            return database.update("goal_parents_app_cp", values, "cloudID=?", new String[] { cloudID }) > 0;
        }
        return database.insert("goal_parents_app_cp", null, values) > 0;
    }

    public boolean updateGoalSpan(String cloudID, String status, String dateGT, String enddate, String parentCloudId,
            String date) {
        String parent = parentCloudId.startsWith("cat_") ? parentCloudId : getIdByCloudId("goals", parentCloudId);
        ContentValues values = new ContentValues();
        values.put("cloudID", cloudID);
        values.put("status", status);
        values.put("dateGT", dateGT);
        values.put("enddate", enddate);
        values.put("parent", parent);
        values.put("date", date);
        values.put("last_cloud_sync_date", DateTimeUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss", true));
        if (existsByCloudId("goal_spans", cloudID)) {
            return database.update("goal_spans", values, "cloudID=?", new String[] { cloudID }) > 0;
        }
        return database.insert("goal_spans", null, values) > 0;
    }

    public boolean saveInfo(String title, String entryId, String languageId, String body, String parentId,
            String category, String status) {
        ContentValues values = new ContentValues();
        values.put("title", title);
        values.put("entryID", entryId);
        values.put("languageID", languageId);
        values.put("body", body);
        values.put("parentid", parentId);
        values.put("category", category);
        values.put("status", status);
        values.put("date", DateTimeUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss", true));
        if (hasInfoEntry(entryId, languageId, parentId, category)) {
            return database.update("info", values, "entryID=? AND languageID=? AND parentid=? AND category=?",
                    new String[] { entryId, languageId, parentId, category }) > 0;
        }
        return database.insert("info", null, values) > 0;
    }

    public boolean saveLanguage(String isoCode, String title, String languageId) {
        ContentValues values = new ContentValues();
        values.put("isoCode", isoCode);
        values.put("title", title);
        values.put("languageID", languageId);
        values.put("date", DateTimeUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss", true));
        if (hasLanguage(languageId, isoCode)) {
            return database.update("languages", values, "languageID=? AND isoCode=?", new String[] { languageId, isoCode }) > 0;
        }
        return database.insert("languages", null, values) > 0;
    }

    // appointments, task events and calendar entries

    public boolean deleteRepeatingAppointments(String appointmentId) {
        ContentValues values = new ContentValues();
        values.put("status", "deleted_forever");
        values.put("date", DateTimeUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss", true));
        return database.update("repeating_appointments", values, "appointment_id=?", new String[] { appointmentId }) > 0;
    }

    private boolean existsRepeatingAppointment(String title, String dateGT) {
        return countOf("repeating_appointments", "title=? AND dateGT=? AND " + NOT_DELETED, new String[] { title, dateGT }) > 0;
    }

    public String getRepeatingParentId(String repeatId) {
        return stringOf("repeating_appointments", "appointment_id", "_id=?", new String[] { repeatId });
    }

    public Cursor getConvertibleAppointment(String repeatId) {
        return first(database.query("repeating_appointments", null, "_id=?", new String[] { repeatId }, null, null, null));
    }

    public Cursor getNewAppointments(String goalId) {
        return first(database.query("appointments", null, "assGoalId=? AND status=?",
                new String[] { goalId, "newAppointment" }, null, null, "dateGT ASC"));
    }

    public boolean updateAppointmentCalendar(String appointmentId, String calendarId, String color, String colorFg) {
        ContentValues values = new ContentValues();
        values.put("assoc_calendar", calendarId);
        values.put("color", color);
        values.put("color_fg", colorFg);
        return updateRow("appointments", appointmentId, values);
    }

    private static final String IN_RANGE = "((datetime(dateGT, 'localtime') BETWEEN datetime(?) AND datetime(?))"
            + " OR (datetime(enddate, 'localtime') BETWEEN datetime(?) AND datetime(?))"
            + " OR (datetime(dateGT, 'localtime') < datetime(?) AND datetime(enddate, 'localtime') > datetime(?)))";

    public Cursor fetchAppointments(String start, String end) {
        return first(database.query("appointments", new String[] { "title", "_id", "dateGT", "enddate", "color", "assoc_calendar", "tasktype" },
                IN_RANGE + " AND status=?", new String[] { start, end, start, end, start, end, "newAppointment" }, null, null,
                "dateGT ASC"));
    }

    public Cursor fetchHiddenAppointments(String start, String end) {
        return first(database.query("repeating_appointments", new String[] { "title", "_id", "dateGT", "enddate", "color", "appointment_id" },
                IN_RANGE + " AND " + NOT_DELETED, new String[] { start, end, start, end, start, end }, null, null,
                "dateGT ASC"));
    }

    public Cursor queryAppointmentsBetween(String start, String end) {
        return fetchAppointments(start, end);
    }

    public Cursor queryEntriesBetween(String start, String end) {
        return fetchHiddenAppointments(start, end);
    }

    public Cursor queryEntriesForDate(String date, int routineDay, long userId) {
        String day = DateTimeUtils.isNotEmpty(date) ? date : DateTimeUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss", false);
        return queryTasksForDay(day, "Priority", routineDay, userId);
    }

    public boolean isExcluded(String appointmentId, String startDate, String dateGT) {
        return countOf("deleted_instances_calendar_provider", "parent=? AND (startMillis=? OR startMillis=?)",
                new String[] { appointmentId, startDate, dateGT }) > 0;
    }

    public boolean isEventExcluded(String eventId, String start, String end) {
        return countOf("deleted_instances_calendar_provider", "parent=? AND startMillis=?", new String[] { eventId, start }) > 0;
    }

    public boolean setDeletedInstanceParent(String rowId, String parent) {
        ContentValues values = new ContentValues();
        values.put("parent", parent);
        values.put("date", DateTimeUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss", true));
        return database.update("deleted_instances_calendar_provider", values, "_id=?", new String[] { rowId }) > 0;
    }

    public long insertTaskEvent(String eventId, String accountName, String taskId, String type, String dateGT, String enddate) {
        ContentValues values = new ContentValues();
        values.put("ass_rowid", eventId);
        values.put("account_name_for_calendar_provider", accountName);
        values.put("parent", taskId);
        values.put("type", type);
        values.put("dateGT", dateGT);
        values.put("enddate", enddate);
        values.put("status", "newTaskEvent");
        values.put("date", DateTimeUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss", true));
        return database.insert("taskevents", null, values);
    }

    public long insertCalendarProviderEntry(String eventId) {
        if (hasTaskEvent(eventId)) {
            return 0;
        }
        return insertTaskEvent(eventId, "", "", "isotimer_events", "", "");
    }

    public boolean markTaskEventDeleted(String eventId) {
        ContentValues values = new ContentValues();
        values.put("status", "deleted");
        values.put("date", DateTimeUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss", true));
        return database.update("taskevents", values, "ass_rowid=?", new String[] { eventId }) > 0;
    }

    public boolean deleteEventLink(String eventId) {
        return database.delete("taskevents", "ass_rowid=?", new String[] { eventId }) > 0;
    }

    public int countTaskEvents(String taskId) {
        return countOf("taskevents", "parent=? AND " + NOT_DELETED, new String[] { taskId });
    }

    public boolean copyReminders(String sourceId, String parentType, String targetId) {
        Cursor c = database.query("reminders", null, "parent=? AND type=? AND " + NOT_DELETED,
                new String[] { sourceId, parentType }, null, null, null);
        boolean copied = false;
        if (c != null) {
            while (c.moveToNext()) {
                ContentValues values = new ContentValues();
                for (String col : c.getColumnNames()) {
                    if (!col.equals("_id") && !col.equals("cloudID") && !c.isNull(c.getColumnIndex(col))) {
                        values.put(col, c.getString(c.getColumnIndex(col)));
                    }
                }
                values.put("parent", targetId);
                values.put("date", DateTimeUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss", true));
                copied |= database.insert("reminders", null, values) != -1;
            }
            c.close();
        }
        return copied;
    }

    // stickers, sharings, progress reports

    public Cursor getStickers(String parent, String type) {
        return first(database.query("stickers", new String[] { "_id", "parent", "stickerID", "type", "status" },
                "parent=? AND type=? AND " + NOT_DELETED, new String[] { parent, type }, null, null, "date DESC"));
    }

    public Cursor getStickersByType(String type) {
        return first(database.query("stickers", new String[] { "_id", "parent", "stickerID", "type", "status" },
                "type=? AND " + NOT_DELETED, new String[] { type }, null, null, "date DESC"));
    }

    public void runMigrationC() {
        DatabaseHelper.createStickersTable(database);
    }

    public Cursor getSharings(String tableType, String assId) {
        return first(database.query("sharings", null, "table_type=? AND assId=? AND " + NOT_DELETED,
                new String[] { tableType, assId }, null, null, "date DESC"));
    }

    public Cursor findSharingsByUserId(long userIdCloud) {
        return first(database.query("sharings", null, "shared_user_id_cloud=? AND " + NOT_DELETED,
                new String[] { Long.toString(userIdCloud) }, null, null, "date DESC"));
    }

    public Cursor getActiveProgressReports() {
        return first(database.query("progress_reports", null, NOT_DELETED + " AND status != 'completed'", null, null,
                null, "_id DESC"));
    }

    public Cursor getProgressItems(String dateGT, String status) {
        return first(database.query("progress_items", null, "date(dateGT) = date(?) AND status=?",
                new String[] { dateGT, status }, null, null, "_id ASC"));
    }

    // schema upkeep

    private String cleanString(String s) {
        return s == null ? "" : s.trim();
    }

    public boolean addCloudSyncStatusColumn(String table) {
        return addColumn(table, "cloud_sync_status");
    }

    public boolean addReminderCpColumn() {
        return hasColumn("reminders", "reminderID_CP") || addColumn("reminders", "reminderID_CP integer");
    }

    public boolean deleteTable(String table) {
        return database.delete(table, null, null) > 0;
    }

    public boolean verifyTable(String table) {
        return tableExists(table) && (hasColumn(table, "isShared") || addShareColumn(table));
    }

    public boolean verifyColumns() {
        addMissingStatusColumns();
        return ensureCloudColumns() || hasColumn("goals", "cloudID");
    }

    public boolean verifyIndexes() {
        createIndexes();
        return true;
    }

    public boolean verifyTriggers() {
        return true;
    }

    public boolean verifyDefaults() {
        return countOf("config", "user_id=1", null) > 0 && countOf("languages", null, null) > 0;
    }

    public void finishVerification() {
        DatabaseHelper.createProgressTables(database);
        DatabaseHelper.createTables2(database);
    }

    public boolean verifyDatabase() {
        return tableExists("sharings") && tableExists("sharings_log") && tableExists("cache_sharings");
    }

    public boolean upgradeProgressReportTables() {
        return DatabaseHelper.createProgressTables(database);
    }

    public boolean upgradeSharingTables() {
        return DatabaseHelper.createTables2(database);
    }

    public void upgradeDatabase() {
        DatabaseHelper.createTables(database);
        ensureAppointmentSyncColumns();
        ensureCloudColumns();
        addMissingStatusColumns();
        createIndexes();
    }

    public void runMaintenance() {
        createIndexes();
        purgeDeletedTasks();
    }

    public boolean upgradeContactIds() {
        if (!hasColumn("ass_contacts", "contact_cp_id")) addContactCpIdColumns();
        return true;
    }

    public boolean removeOrphanedNotes() {
        return database.delete("ass_notes", "parent IS NULL OR parent = ''", null) > 0;
    }

    public boolean removeOrphanedAttachments() {
        return database.delete("ass_attachments", "parent IS NULL OR parent = ''", null) > 0;
    }

    public boolean hasEntries() {
        return countOf("tasks", NOT_DELETED, null) > 0 || countOf("goals", NOT_DELETED, null) > 0
                || countOf("notes", NOT_DELETED, null) > 0;
    }

    public void recreateDatabase() {
        if (database != null && database.isOpen()) {
            database.close();
        }
        if (backupHelper != null) {
            backupHelper.close();
            backupHelper = null;
        }
        open();
    }

    public EgoTimerDatabase init() {
        return open();
    }

    /**
     * The framework calls onCreate only when the database file is new, onUpgrade when the stored
     * version is lower than the one passed here, and onOpen on every open after either of those.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            // The database file is named "data" at schema version 3. SQLiteOpenHelper compares
            // this number with the stored one when opening an existing file.
            super(context, "data", null, 3);
        }

        /**
         * Always returns true. A failing statement surfaces as an SQLException thrown from
         * execSQL, not as a false result.
         */
        public static boolean createStickersTable(SQLiteDatabase db) {
            boolean isOk = true;

            String ADD_TABLE_STICK = "CREATE TABLE IF NOT EXISTS stickers (_id integer primary key autoincrement, parent integer, stickerID integer, type text, status text, cloudID integer, cloud_sync_status text, last_cloud_sync_date text, date text);";

            db.execSQL(ADD_TABLE_STICK);

            return isOk;
        }

        /**
         * Every statement uses IF NOT EXISTS, so this can run again on an existing database
         * without error. It never adds columns to a table that already exists, so a new column
         * here reaches only fresh installs.
         */
        public static void createTables(SQLiteDatabase db) {

            // Rows inserted without these values get isShared 0 and assigned_user_id -1.
            // taskExists relies on the stored assigned_user_id when it compares.
            String ADD_TABLE_TASKS = "CREATE TABLE IF NOT EXISTS tasks (_id integer primary key autoincrement, title text not null, body text, priority integer, tasktype text, category text, status text, assGoalId text, starttime text, endtime text, enddate text, dateGT text, sortingString integer,isRoutineMo text, isRoutineTu text, isRoutineWe text, isRoutineTh text, isRoutineFr text, isRoutineSa text, isRoutineSu text, repeatXdays text, reminder text, reminderID text, googleID text, google_tasklist_ID text, googleAccount text, timerTime text, dateCompleted text, color integer, cloudID text, last_cloud_sync_date text, isShared integer DEFAULT 0, assigned_user_name text, assigned_user_id integer DEFAULT -1, cloud_sync_status text, date_completed text, date text not null);";

            String ADD_TABLE_APPOINTMENTS = "CREATE TABLE IF NOT EXISTS appointments (_id integer primary key autoincrement, title text not null, body text, priority integer, tasktype text, category text, status text, assGoalId text, starttime text,endtime text, enddate text, dateGT text, sortingString integer, isRoutineMo text, isRoutineTu text, isRoutineWe text, isRoutineTh text, isRoutineFr text, isRoutineSa text, isRoutineSu text, repeatXdays text, reminder text, reminderID text, isShared integer DEFAULT 0, googleID text, timerTime text, repeats_enddate text, repeats_count text, interval text, assoc_calendar text, dateCompleted text, color text, color_fg text, EXDATE text, cloudID text, assTaskId text, last_cloud_sync_date text, cloud_sync_status text, date text not null);";

            // Goals inserted without a sortingString get 5555.
            String ADD_TABLE_GOALS = "CREATE TABLE IF NOT EXISTS goals (_id integer primary key autoincrement, title text not null, body text, priority integer, category text, status text, sortingString integer DEFAULT 5555, goaltype text, deadline text, percent_complete text, points text, rank text, parent integer, isShared integer DEFAULT 0, dateGT text, cloudID text, last_cloud_sync_date text, cloud_sync_status text, date text);";

            String ADD_TABLE_SPARETIME = "CREATE TABLE IF NOT EXISTS sparetime (_id integer primary key autoincrement, title text not null, body text, priority integer, category text, type text, status text, rank text, parent integer, dateGT text, cloudID text, last_cloud_sync_date text, cloud_sync_status text, date text not null);";

            String ADD_TABLE_NOTES = "CREATE TABLE IF NOT EXISTS notes(_id integer primary key autoincrement, title text not null, body text, priority integer, category text, isShared integer DEFAULT 0, type text, status text, parent integer, dateGT text, cloudID text, last_cloud_sync_date text, cloud_sync_status text, date text not null);";

            // loginEmail has no declared type, so SQLite gives it BLOB affinity and stores values
            // exactly as written, without conversion.
            String ADD_TABLE_CONFIG = "CREATE TABLE IF NOT EXISTS config (_id integer primary key autoincrement, user_id integer, loginEmail, dateLastMyDayStarted text,dateLastMyDayEnded text,LastActivityStartMyDay text,NumberOfStarts integer,DateLastTasklistUpdate text,GoalFinderDateLastStarted text,myProjectsDateLastStarted text,mySpareTimeDateLastStarted text,BulletsDateLastStarted text,ConceptsDateLastStarted text,myFocusDateLastStarted text,lastPickerchosen text,lastCleanupAlertShown text,lastStartMyDayReminderSet text,lastCalendarDate text,lastGoogleCalendarSync text,lastGoogleTaskSync text,NrOfCurrTasksDisplayed text,ReminderTimeForStartMyDay text,showUserGuide1 text,showUserGuide2 text,showUserGuide3 text,showUserGuide4 text,showUserGuide5 text,showUserGuide6 text,showUserGuide7 text,showUserGuide8 text,startWeekWith text,lastDateUserGuide1 text,buyLink1 text,buyLink2 text,date text,DataInitNaiveState text, loginPassword text);";

            String ADD_TABLE_CONCEPTS = "CREATE TABLE IF NOT EXISTS concepts (_id integer primary key autoincrement, title text not null, body text, entryID text, parentid text, status text, style text, languageID text, dateGT text, date text not null);";

            String ADD_TABLE_BULLETS = "CREATE TABLE IF NOT EXISTS bullets (_id integer primary key autoincrement, title text, body text, entryID text, languageID text, parentid text, style text, dateGT text, date text not null);";

            String ADD_TABLE_BULLETS_ENTRIES = "CREATE TABLE IF NOT EXISTS bulletentries (_id integer primary key autoincrement, title text, body text, entryID text, languageID text, parentid text, listtitle text, listinfobody text, listsubtitle text, listbody text, sbtitle text, sbsubtitle text, sbbody text, sbinfobody text, sbnumber text, sbentries text, style text, parentbulletid text, sbsubmission text, date text not null);";

            String ADD_TABLE_SUGGESTIONS = "CREATE TABLE IF NOT EXISTS suggestions ( _id integer primary key autoincrement, title text not null, entryID text, languageID text, body text, parentid text, category text, status text, date text not null);";

            String ADD_TABLE_INFO = "CREATE TABLE IF NOT EXISTS info (_id integer primary key autoincrement, title text not null, entryID text, languageID text, body text, parentid text, category text, status text, date text not null);";

            String ADD_TABLE_CATEGORIES = "CREATE TABLE IF NOT EXISTS categories (_id integer primary key autoincrement, title text not null, type text, status text, cloudID text, hasFocus integer, sortingString integer, isShared integer DEFAULT 0, last_cloud_sync_date text, cloud_sync_status text, date text not null);";

            String ADD_TABLE_REPEATS = "CREATE TABLE IF NOT EXISTS deletedrepeats (_id integer primary key autoincrement, title text not null, entryID text, repeatID text, status text, deletedDate text, cloudID text, last_cloud_sync_date text, cloud_sync_status text, date text not null);";

            String ADD_TABLE_LANGUAGES = "CREATE TABLE IF NOT EXISTS languages (_id integer primary key autoincrement, languageID text not null, body text, isoCode text, title text, date text not null);";

            String ADD_TABLE_ASSIGNEDTIME = "CREATE TABLE IF NOT EXISTS assignedtime (_id integer primary key autoincrement, goalID text not null, starttime text, endtime text, isShared integer DEFAULT 0, type text, status text, color text, cloudID text, last_cloud_sync_date text, cloud_sync_status text, date text not null);";

            String ADD_TABLE_PURCHASES = "CREATE TABLE IF NOT EXISTS purchases (_id integer primary key autoincrement, goalID text, purchase_status text, cloudID text, status text, last_cloud_sync_date text, cloud_sync_status text, date text, dateGT text);";

            String ADD_TABLE_APP_WIDGETS = "CREATE TABLE IF NOT EXISTS app_widgets (_id integer primary key autoincrement, app_widget_id text, app_widget_type text, date text);";

            String ADD_TABLE_GOOGLE_CALENDARS = "CREATE TABLE IF NOT EXISTS google_calendars (_id integer primary key autoincrement, googleID text, title text, color_bg text, color_fg text, status text, type text, assoc_account text, date_last_sync text, date text);";

            String ADD_TABLE_GOOGLE_CALENDARS_ACCOUNTS = "CREATE TABLE IF NOT EXISTS google_calendars_accounts (_id integer primary key autoincrement, title text, status text, type text, date text);";

            String ADD_TABLE_GOOGLE_TASKS_ACCOUNTS = "CREATE TABLE IF NOT EXISTS google_tasks_accounts (_id integer primary key autoincrement, title text, color_bg text, color_fg text, status text, type text, assoc_account text, date_last_sync text, date text);";

            String ADD_TABLE_ATTACHMENTS = "CREATE TABLE IF NOT EXISTS ass_attachments (_id integer primary key autoincrement, attachment_type text, title text, body text, path text, parent text, isShared integer DEFAULT 0, account_name_for_calendar_provider text, location text, type text, status text, gDriveID text, last_cloud_sync_date text, cloud_sync_status text, cloudID text, date text);";

            String ADD_TABLE_ASS_LOCATION = "CREATE TABLE IF NOT EXISTS ass_location (_id integer primary key autoincrement, title text, body text, path text, latitude text, longitude text, parent text, isShared integer DEFAULT 0, account_name_for_calendar_provider text, type text, status text, last_cloud_sync_date text, cloud_sync_status text, cloudID text, date text);";

            String ADD_TABLE_ASS_NOTES = "CREATE TABLE IF NOT EXISTS ass_notes (_id integer primary key autoincrement, title text, body text, path text, gDriveID text, parent text, isShared integer DEFAULT 0, account_name_for_calendar_provider text, location text, notetype text, type text, status text, last_cloud_sync_date text, cloud_sync_status text, cloudID text, date text);";

            String ADD_TABLE_BACKUPS = "CREATE TABLE IF NOT EXISTS backups (_id integer primary key autoincrement, title text, path text, status text, location text, dateGT text, date text);";

            String ADD_TABLE_REPEATING_APPOINTMENTS = "CREATE TABLE IF NOT EXISTS repeating_appointments(_id integer primary key autoincrement, appointment_id text not null,starttime text, status text, title text, endtime text, enddate text, dateGT text, reminder text, reminderID text, color integer,cloudID text, color_fg integer,date text not null);";

            String ADD_TABLE_CONTACTS = "CREATE TABLE IF NOT EXISTS ass_contacts (_id integer primary key autoincrement, title text, body text, path text, isShared integer DEFAULT 0, parent text, account_name_for_calendar_provider text, contact_id text, contact_cp_id integer, location text, phone_number text, website text, email_address text, path_photo text, type text, status text, last_cloud_sync_date text, cloud_sync_status text, cloudID text, date text);";

            String ADD_TABLE_SUBTASKS = "CREATE TABLE IF NOT EXISTS subtasks (_id integer primary key autoincrement, title text not null, priority integer, category text, status text, parent text, enddate text, dateGT text, sortingString integer,isRoutineMo text, isRoutineTu text, isRoutineWe text, isRoutineTh text, isRoutineFr text, isRoutineSa text, isRoutineSu text, repeatXdays text, reminder text, reminderID text, googleID text, google_tasklist_ID text, googleAccount text, timerTime text, dateCompleted text, color integer, last_cloud_sync_date text, isShared integer DEFAULT 0, assigned_user_name text, assigned_user_id integer DEFAULT -1, cloud_sync_status text, cloudID text, date text not null);";

            String ADD_TABLE_REMINDERS = "CREATE TABLE IF NOT EXISTS reminders (_id integer primary key autoincrement, reminder text, reminderID text, reminderID_CP integer, type text, action text, parent text, account_name_for_calendar_provider text, startMillis INTEGER, remindertype text, status text, cloudID text, last_cloud_sync_date text, cloud_sync_status text, date text);";

            String ADD_TABLE_TASKEVENTS = "CREATE TABLE IF NOT EXISTS taskevents (_id integer primary key autoincrement, ass_rowid text, account_name_for_calendar_provider text, parent text, type text, dateGT text, enddate text, status text, last_cloud_sync_date text, cloud_sync_status text, cloudID text, date text);";

            String ADD_TABLE_TIMERALARMS = "CREATE TABLE IF NOT EXISTS timeralarms (_id integer primary key autoincrement, parent text, unique_id text, type text, status text, startMillis text, date text);";

            String ADD_TABLE_DELETED_INSTANCES_CALENDAR_PROVIDER = "CREATE TABLE IF NOT EXISTS deleted_instances_calendar_provider (_id integer primary key autoincrement, startMillis text, endMillis integer, parent text, date text);";

            String ADD_TABLE_GOAL_SPANS = "CREATE TABLE IF NOT EXISTS goal_spans (_id integer primary key autoincrement, dateGT text, enddate integer, parent text, status text, isShared integer DEFAULT 0, cloudID text, last_cloud_sync_date text, cloud_sync_status text, date text);";

            String ADD_TABLE_GOAL_PARENT_APP_CP = "CREATE TABLE IF NOT EXISTS goal_parents_app_cp (_id integer primary key autoincrement, appointment_id text, assGoalId integer, cloudID text, last_cloud_sync_date text, cloud_sync_status text, status text, date text);";

            String ADD_TABLE_APPOINTMENTS_GOOGLE = "CREATE TABLE IF NOT EXISTS appointments_google (_id integer primary key autoincrement, appointment_id text, cloudID integer, googleID text, status text, title text, startMillis text, endMillis text, last_cloud_sync_date text, cloud_sync_status text, date text);";

            String ADD_TABLE_BIRTHDAYS = "CREATE TABLE IF NOT EXISTS birthdays (_id integer primary key autoincrement, cloudID integer, status text, title text, type text, contact_id text, contact_cp_id integer, facebook_id text, dateGT text, birthday_day integer, birthday_month integer, birthday_year integer, last_cloud_sync_date text, cloud_sync_status text, date text);";

            String ADD_TABLE_HOLIDAYS = "CREATE TABLE IF NOT EXISTS holidays (_id integer primary key autoincrement, title text, descriptor text, isoCodeCountry text, isoCodeRegion text, officialHoliday text, startMillis integer, status text, type text, year integer, month integer, day integer, dateGT text, date text);";

            String ADD_TABLE_REMINDER_DUPL_FIXER = "CREATE TABLE IF NOT EXISTS reminder_dupl_fixer (_id integer primary key autoincrement, appointment_id integer, title text, startMillis integer, type text, status text, reminder integer, date text);";


            db.execSQL(ADD_TABLE_TASKS);
            db.execSQL(ADD_TABLE_APPOINTMENTS);
            db.execSQL(ADD_TABLE_GOALS);
            db.execSQL(ADD_TABLE_SPARETIME);

            db.execSQL(ADD_TABLE_NOTES);

            db.execSQL(ADD_TABLE_CONFIG);
            db.execSQL(ADD_TABLE_CONCEPTS);
            db.execSQL(ADD_TABLE_BULLETS);
            db.execSQL(ADD_TABLE_BULLETS_ENTRIES);
            db.execSQL(ADD_TABLE_SUGGESTIONS);

            db.execSQL(ADD_TABLE_INFO);
            db.execSQL(ADD_TABLE_CATEGORIES);

            db.execSQL(ADD_TABLE_REPEATS);

            db.execSQL(ADD_TABLE_LANGUAGES);
            db.execSQL(ADD_TABLE_ASSIGNEDTIME);

            db.execSQL(ADD_TABLE_PURCHASES);
            db.execSQL(ADD_TABLE_APP_WIDGETS);

            db.execSQL(ADD_TABLE_GOOGLE_CALENDARS);
            db.execSQL(ADD_TABLE_GOOGLE_CALENDARS_ACCOUNTS);
            db.execSQL(ADD_TABLE_GOOGLE_TASKS_ACCOUNTS);

            db.execSQL(ADD_TABLE_ATTACHMENTS);
            db.execSQL(ADD_TABLE_ASS_LOCATION);
            db.execSQL(ADD_TABLE_ASS_NOTES);
            db.execSQL(ADD_TABLE_BACKUPS);

            db.execSQL(ADD_TABLE_REPEATING_APPOINTMENTS);

            db.execSQL(ADD_TABLE_CONTACTS);
            db.execSQL(ADD_TABLE_SUBTASKS);

            db.execSQL(ADD_TABLE_REMINDERS);

            db.execSQL(ADD_TABLE_TASKEVENTS);
            db.execSQL(ADD_TABLE_TIMERALARMS);

            db.execSQL(ADD_TABLE_DELETED_INSTANCES_CALENDAR_PROVIDER);

            db.execSQL(ADD_TABLE_GOAL_SPANS);

            db.execSQL(ADD_TABLE_GOAL_PARENT_APP_CP);

            db.execSQL(ADD_TABLE_APPOINTMENTS_GOOGLE);

            db.execSQL(ADD_TABLE_BIRTHDAYS);

            db.execSQL(ADD_TABLE_HOLIDAYS);

            db.execSQL(ADD_TABLE_REMINDER_DUPL_FIXER);

            // None of the shown tables declares foreign keys, so the order of creation carries no
            // dependency between them.
            createStickersTable(db);
            createProgressTables(db);
            createTables2(db);

        }

        /**
         * Always returns true, as in createStickersTable.
         */
        public static boolean createProgressTables(SQLiteDatabase db) {

            boolean isOk = true;
            String ADD_PROGRESS_REPORTS = "CREATE TABLE IF NOT EXISTS progress_reports(_id integer primary key autoincrement, status text, title text, body text, type text, action text, action_type text, action_limit text, action_interval text, deadline text, showOnDiary text, parent text, parent_type text, start_date text, cloudID text, last_cloud_sync_date text, cloud_sync_status text, date text not null);";

            String ADD_PROGRESS_ITEMS = "CREATE TABLE IF NOT EXISTS progress_items(_id integer primary key autoincrement, status text, title text, type text, action_number text, percent text, success text, dateGT text, parent text, last_cloud_sync_date text, cloudID text, date text not null);";

            db.execSQL(ADD_PROGRESS_REPORTS);
            db.execSQL(ADD_PROGRESS_ITEMS);

            return isOk;
        }

        DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
        }

        /**
         * Every statement uses IF NOT EXISTS, so running this on a database that already has these
         * tables leaves their rows alone and does not throw.
         */
        public static boolean createTables2(SQLiteDatabase db) {

            // The date column is NOT NULL in all three tables, so any insert that leaves date out
            // is rejected by SQLite.
            db.execSQL("CREATE TABLE IF NOT EXISTS sharings(_id integer primary key autoincrement, status text, table_type text, user_id_cloud integer, shared_user_id_cloud integer, shared_user_name text, shared_user_email text, sharer_user_email text, user_name text, assId integer, assId_cloud integer, share_type text, message text, shared_date text, last_cloud_sync_date text, cloud_sync_status text, cloudID text, date text not null);");

            db.execSQL("CREATE TABLE IF NOT EXISTS sharings_log(_id integer primary key autoincrement, status text, table_type text, assId integer, assId_cloud integer, predicate text, log text, comment text, user_id_cloud text, user_name text, affected_user_ids_cloud text, last_cloud_sync_date text, cloud_sync_status text, cloudID text, log_date text, date text not null);");

            db.execSQL("CREATE TABLE IF NOT EXISTS cache_sharings(_id integer primary key autoincrement, status text, nr_attempts integer, assId_cloud integer, assId integer, table_type text, share_type text, shared_user_email text, user_email text, shared_user_id_cloud integer, do_not_send_email integer, is_user_me integer, message text, date text not null);");

            // execSQL throws SQLException when a statement fails, so reaching this line means all
            // three tables exist. The method never returns false.
            return true;
        }

        // Seeds a freshly created database with languages, suggestions, bullets and the initial config row
        private static void insertInitialData(SQLiteDatabase db) {
            // One ContentValues serves all seven language rows. Each block puts the same five
            // keys, so every insert overwrites all of them and nothing carries over from the
            // previous language. A key added to only one block would also be written into every
            // later row.
            ContentValues cv = new ContentValues();
            // 1
            cv.put("title", "English");
            // The numeric languageID is stored as text. The suggestion and bullet rows below refer
            // to a language by its isoCode ("eng"), not by this number.
            cv.put("languageID", "1");
            cv.put("isoCode", "eng");

            cv.put("body", "init");
            cv.put("date", "2010-01-01 00:00:00");

            db.insert("languages", null, cv);

            // 2
            cv.put("title", "German");
            cv.put("languageID", "2");
            cv.put("isoCode", "deu");

            cv.put("body", "init");
            cv.put("date", "2010-01-01 00:00:00");

            db.insert("languages", null, cv);

            // 3
            cv.put("title", "Spanish");
            cv.put("languageID", "3");
            cv.put("isoCode", "spa");

            cv.put("body", "init");
            cv.put("date", "2010-01-01 00:00:00");

            db.insert("languages", null, cv);

            // 4
            cv.put("title", "Portugese");
            cv.put("languageID", "4");
            cv.put("isoCode", "por");

            cv.put("body", "init");
            cv.put("date", "2010-01-01 00:00:00");

            db.insert("languages", null, cv);

            // 5
            cv.put("title", "Italian");
            cv.put("languageID", "5");
            cv.put("isoCode", "ita");

            cv.put("body", "init");
            cv.put("date", "2010-01-01 00:00:00");

            db.insert("languages", null, cv);

            // 6
            cv.put("title", "Russian");
            cv.put("languageID", "6");
            cv.put("isoCode", "rus");

            cv.put("body", "init");
            cv.put("date", "2010-01-01 00:00:00");

            db.insert("languages", null, cv);

            // 7
            cv.put("title", "French");
            cv.put("languageID", "7");
            cv.put("isoCode", "fra");

            cv.put("body", "init");
            cv.put("date", "2010-01-01 00:00:00");

            db.insert("languages", null, cv);

            // ..write a novel
            List<String> lst1 = new ArrayList<String>();
            lst1.add("..write a novel");
            lst1.add("..learn Spanish");
            lst1.add("..run a marathon");
            ContentValues cv1 = new ContentValues();
            // Every title in a group gets the same entryID (all three here get "1"). entryID
            // therefore marks the group, and rows within a group differ only by title.
            for (String title : lst1) {
                cv1.put("entryID", "1");
                // "eng" matches the isoCode of the English row, not its languageID "1".
                cv1.put("languageID", "eng");
                cv1.put("title", title);
                cv1.put("category", "Do");
                cv1.put("body", "");

                cv1.put("status", "new");
                // parentid names the screen a suggestion belongs to. The first three groups share
                // "myGoalFinder", while groups 4 to 6 share "mySpareTime".
                cv1.put("parentid", "myGoalFinder");

                cv1.put("body", "init");
                cv1.put("date", "2010-01-01 00:00:00");
                db.insert("suggestions", null, cv1);
            }

            // ..have good posture
            List<String> lst2 = new ArrayList<String>();
            lst2.add("..have good posture");
            lst2.add("..have my own boat");
            lst2.add("..have a cat");
            ContentValues cv2 = new ContentValues();
            for (String title : lst2) {
                cv2.put("entryID", "2");
                cv2.put("languageID", "eng");
                cv2.put("title", title);
                cv2.put("category", "Have");
                cv2.put("body", "");
                cv2.put("status", "new");
                cv2.put("parentid", "myGoalFinder");
                cv2.put("body", "init");
                cv2.put("date", "2010-01-01 00:00:00");
                db.insert("suggestions", null, cv2);
            }

            // ..become financially independent
            List<String> lst3 = new ArrayList<String>();
            lst3.add("..become financially independent");
            lst3.add("..become an actor");
            ContentValues cv3 = new ContentValues();
            for (String title : lst3) {
                cv3.put("entryID", "3");
                cv3.put("languageID", "eng");
                cv3.put("title", title);
                cv3.put("category", "Be");
                cv3.put("body", "");
                cv3.put("parentid", "myGoalFinder");
                cv3.put("status", "new");
                cv3.put("body", "init");
                cv3.put("date", "2010-01-01 00:00:00");
                db.insert("suggestions", null, cv3);
            }

            // Basketball, Baseball, Football, Skiing, Climbing,..
            List<String> lst4 = new ArrayList<String>();
            lst4.add("Basketball");
            lst4.add("Baseball");
            lst4.add("Football");
            lst4.add("Skiing");
            lst4.add("Climbing");
            lst4.add("Boxing");
            lst4.add("Golf");
            lst4.add("Gymnastics");
            lst4.add("Rowing");
            lst4.add("Ice hockey");
            ContentValues cv4 = new ContentValues();
            for (String title : lst4) {
                cv4.put("entryID", "4");
                cv4.put("languageID", "eng");
                cv4.put("title", title);
                cv4.put("category", "Sports");
                cv4.put("body", "");
                cv4.put("status", "new");
                cv4.put("parentid", "mySpareTime");
                cv4.put("body", "init");
                cv4.put("date", "2010-01-01 00:00:00");
                db.insert("suggestions", null, cv4);
            }

            // Movies, TV,..
            List<String> lst5 = new ArrayList<String>();
            lst5.add("Movies");
            lst5.add("TV");
            lst5.add("Computer games");
            lst5.add("Reading");
            lst5.add("Outdoor recreation");

            ContentValues cv5 = new ContentValues();
            for (String title : lst5) {
                cv5.put("entryID", "5");
                cv5.put("languageID", "eng");
                cv5.put("title", title);
                cv5.put("category", "Entertainment");
                cv5.put("body", "");
                cv5.put("status", "new");
                cv5.put("parentid", "mySpareTime");
                cv5.put("body", "init");
                cv5.put("date", "2010-01-01 00:00:00");
                db.insert("suggestions", null, cv5);
            }

            // Collecting, Photography,..
            List<String> lst6 = new ArrayList<String>();
            lst6.add("Collecting");
            lst6.add("Photography");
            lst6.add("Scale modeling");
            lst6.add("Cooking");
            lst6.add("Gardening");
            lst6.add("Fishkeeping");

            ContentValues cv6 = new ContentValues();
            for (String title : lst6) {
                cv6.put("entryID", "6");
                cv6.put("languageID", "eng");
                cv6.put("title", title);
                cv6.put("category", "Special Interests");
                cv6.put("body", "");
                cv6.put("status", "new");
                cv6.put("parentid", "mySpareTime");
                cv6.put("body", "init");
                cv6.put("date", "2010-01-01 00:00:00");
                db.insert("suggestions", null, cv6);
            }

            // MiniBreaks
            List<String> lst7 = new ArrayList<String>();
            lst7.add("Juggling");
            lst7.add("Rope skipping");
            lst7.add("Push-ups");
            lst7.add("Pull-ups");
            lst7.add("Cleaning");
            lst7.add("Squats");
            lst7.add("Jumping Jack");
            lst7.add("Socializing");
            lst7.add("Yoga");

            ContentValues cv7 = new ContentValues();
            for (String title : lst7) {
                cv7.put("entryID", "7");
                cv7.put("languageID", "eng");
                cv7.put("title", title);
                cv7.put("category", "");
                cv7.put("body", "");
                cv7.put("status", "new");
                cv7.put("parentid", "MiniBreaks");
                cv7.put("body", "init");
                cv7.put("date", "2010-01-01 00:00:00");
                db.insert("suggestions", null, cv7);
            }

            // Stamina
            List<String> lst8 = new ArrayList<String>();
            lst8.add("Have my endurance checked");
            lst8.add("Learn more about endurance training");
            lst8.add("Choose adequate endurance exercises");
            lst8.add("Establish an endurance training program");
            lst8.add("Exercise for half an hour every day");

            ContentValues cv8 = new ContentValues();
            for (String title : lst8) {
                cv8.put("entryID", "8");
                cv8.put("languageID", "eng");
                cv8.put("title", title);
                cv8.put("category", "");
                cv8.put("body", "");
                // "myStamina" is the same string as the title of the second bullet. Renaming
                // either one breaks the link between these suggestions and that bullet.
                cv8.put("parentid", "myStamina");
                cv8.put("status", "new");
                cv8.put("body", "init");
                cv8.put("date", "2010-01-01 00:00:00");
                db.insert("suggestions", null, cv8);
            }

            // Nutrition
            List<String> lst9 = new ArrayList<String>();
            lst9.add("learn more about healthy nutrition");
            lst9.add("establish a plan to eat healthy");
            lst9.add("avoid drinking beverages containing sugar");
            lst9.add("cut down red meat intake");
            lst9.add("eat more vegetables");
            lst9.add("eat more fiber");
            lst9.add("start the day with a healthy breakfast.");

            ContentValues cv9 = new ContentValues();
            for (String title : lst9) {
                cv9.put("entryID", "9");
                cv9.put("languageID", "eng");
                cv9.put("title", title);
                cv9.put("category", "");
                cv9.put("body", "");
                // "myNutrition" must stay equal to the title of the first bullet, for the same
                // reason as the stamina group.
                cv9.put("parentid", "myNutrition");
                cv9.put("status", "new");
                cv9.put("body", "init");
                cv9.put("date", "2010-01-01 00:00:00");
                db.insert("suggestions", null, cv9);
            }

            // myBody

            ContentValues bs_bullet1 = new ContentValues();
            // Unlike suggestions, each bullet has its own entryID, running from 1 to 8.
            bs_bullet1.put("entryID", "1");
            bs_bullet1.put("languageID", "eng");
            // A bullet's title is the key that bulletentries.parentbulletid and some suggestion
            // parentids point to. The parentid groups bullets under a section such as "myBody".
            bs_bullet1.put("title", "myNutrition");
            bs_bullet1.put("parentid", "myBody");

            bs_bullet1.put("style", "seekbar");
            bs_bullet1.put("body", "init");
            bs_bullet1.put("date", "2010-01-01 00:00:00");
            db.insert("bullets", null, bs_bullet1);

            ContentValues bs_bullet2 = new ContentValues();
            bs_bullet2.put("entryID", "2");
            bs_bullet2.put("languageID", "eng");
            bs_bullet2.put("title", "myStamina");
            bs_bullet2.put("parentid", "myBody");

            bs_bullet2.put("style", "seekbar");
            bs_bullet2.put("body", "init");
            bs_bullet2.put("date", "2010-01-01 00:00:00");
            db.insert("bullets", null, bs_bullet2);

            ContentValues bs_bullet3 = new ContentValues();
            bs_bullet3.put("entryID", "3");
            bs_bullet3.put("languageID", "eng");
            bs_bullet3.put("title", "myMuscles");
            bs_bullet3.put("parentid", "myBody");

            bs_bullet3.put("style", "seekbar");
            bs_bullet3.put("body", "init");
            bs_bullet3.put("date", "2010-01-01 00:00:00");
            db.insert("bullets", null, bs_bullet3);

            // myMind

            ContentValues bs_bullet4 = new ContentValues();
            bs_bullet4.put("entryID", "4");
            bs_bullet4.put("languageID", "eng");
            bs_bullet4.put("title", "Procrastination");
            bs_bullet4.put("parentid", "myMind");

            bs_bullet4.put("style", "seekbar");
            bs_bullet4.put("body", "init");
            bs_bullet4.put("date", "2010-01-01 00:00:00");
            db.insert("bullets", null, bs_bullet4);

            ContentValues bs_bullet5 = new ContentValues();
            bs_bullet5.put("entryID", "5");
            bs_bullet5.put("languageID", "eng");
            bs_bullet5.put("title", "Being organized");
            bs_bullet5.put("parentid", "myMind");

            bs_bullet5.put("style", "seekbar");
            bs_bullet5.put("body", "init");
            bs_bullet5.put("date", "2010-01-01 00:00:00");
            db.insert("bullets", null, bs_bullet5);

            // myBeloved

            ContentValues bs_bullet6 = new ContentValues();
            bs_bullet6.put("entryID", "6");
            bs_bullet6.put("languageID", "eng");
            bs_bullet6.put("title", "myPartner");
            bs_bullet6.put("parentid", "myBeloved");

            bs_bullet6.put("style", "seekbar");
            bs_bullet6.put("body", "init");
            bs_bullet6.put("date", "2010-01-01 00:00:00");
            db.insert("bullets", null, bs_bullet6);

            // myMoney

            ContentValues bs_bullet7 = new ContentValues();
            bs_bullet7.put("entryID", "7");
            bs_bullet7.put("languageID", "eng");
            bs_bullet7.put("title", "myIncome");
            bs_bullet7.put("parentid", "myMoney");

            bs_bullet7.put("style", "seekbar");
            bs_bullet7.put("body", "init");
            bs_bullet7.put("date", "2010-01-01 00:00:00");
            db.insert("bullets", null, bs_bullet7);

            ContentValues bs_bullet8 = new ContentValues();
            bs_bullet8.put("entryID", "8");
            bs_bullet8.put("languageID", "eng");
            bs_bullet8.put("title", "myDebt");
            bs_bullet8.put("parentid", "myMoney");

            bs_bullet8.put("style", "seekbar");
            bs_bullet8.put("body", "init");
            bs_bullet8.put("date", "2010-01-01 00:00:00");
            db.insert("bullets", null, bs_bullet8);

            // myBody -> myNutrition

            ContentValues bs_bulletentries1 = new ContentValues();
            // parentbulletid must equal a bullet title exactly, including spaces and case, e.g.
            // "Being organized".
            bs_bulletentries1.put("parentbulletid", "myNutrition");
            bs_bulletentries1.put("languageID", "eng");
            bs_bulletentries1.put("sbtitle", "Am I satisfied with my nutrition?");
            bs_bulletentries1.put("sbsubtitle", "");
            bs_bulletentries1.put("sbnumber", 3);
            bs_bulletentries1.put("sbentries", "I'm not satisfied/I could do better/I'm satisfied");
            bs_bulletentries1.put("sbbody", "");
            bs_bulletentries1.put("sbinfobody", "");
            bs_bulletentries1.put("listtitle", "What can I do to improve my nutrition?");
            bs_bulletentries1.put("listsubtitle", "");
            bs_bulletentries1.put("listbody", "");
            bs_bulletentries1.put("body", "init");
            bs_bulletentries1.put("listinfobody",
                    "We are what we eat. There are a number of reasons why a proper nutrition should be on top of our "
                            + "list:"
                            + "It will increase our immunity and our overall health. We will have more energy and look better. "
                            + "As a result we will live longer and feel better as we do so.");
            bs_bulletentries1.put("style", "lisb");
            bs_bulletentries1.put("date", "2010-01-01 00:00:00");
            db.insert("bulletentries", null, bs_bulletentries1);

            // myBody -> myStamina

            ContentValues bs_bulletentries2 = new ContentValues();
            bs_bulletentries2.put("parentbulletid", "myStamina");
            bs_bulletentries2.put("languageID", "eng");
            bs_bulletentries2.put("sbtitle", "Do I have a good stamina?");
            bs_bulletentries2.put("sbsubtitle", "");
            bs_bulletentries2.put("sbnumber", 3);
            bs_bulletentries2.put("sbentries", "I barely make it up the stairs/It's just sufficient/Yes, I can run long "
                    + "distances");
            bs_bulletentries2.put("sbbody", "");
            bs_bulletentries2.put("sbinfobody", "");
            bs_bulletentries2.put("listtitle", "What can I do to improve my stamina?");
            bs_bulletentries2.put("listsubtitle", "");
            bs_bulletentries2.put("body", "init");
            bs_bulletentries2.put("listbody", "");
            bs_bulletentries2.put("listinfobody", "");
            bs_bulletentries2.put("style", "lisb");
            bs_bulletentries2.put("date", "2010-01-01 00:00:00");
            db.insert("bulletentries", null, bs_bulletentries2);

            // myBody -> myMuscles

            ContentValues bs_bulletentries3 = new ContentValues();
            bs_bulletentries3.put("parentbulletid", "myMuscles");
            bs_bulletentries3.put("languageID", "eng");
            bs_bulletentries3.put("sbtitle", "Am I satisfied with my strength and my physique?");
            bs_bulletentries3.put("sbsubtitle", "");
            bs_bulletentries3.put("sbnumber", 3);
            bs_bulletentries3.put("sbentries", "I'm not satisfied/I could do better/I'm satisfied");
            bs_bulletentries3.put("sbbody", "");
            bs_bulletentries3.put("sbinfobody", "");
            bs_bulletentries3.put("listtitle", "What can I do to get in shape? ");
            bs_bulletentries3.put("listsubtitle", "");
            bs_bulletentries3.put("listbody", "");
            bs_bulletentries3.put("body", "init");
            bs_bulletentries3.put("listinfobody", "");
            bs_bulletentries3.put("style", "lisb");
            bs_bulletentries3.put("date", "2010-01-01 00:00:00");
            db.insert("bulletentries", null, bs_bulletentries3);

            // myMind -> Procrastination

            ContentValues bs_bulletentries4 = new ContentValues();
            bs_bulletentries4.put("parentbulletid", "Procrastination");
            bs_bulletentries4.put("languageID", "eng");
            bs_bulletentries4.put("sbtitle", "Am I a procrastinator?");
            bs_bulletentries4.put("sbsubtitle", "");
            bs_bulletentries4.put("sbnumber", 3);
            bs_bulletentries4.put("sbentries", "Yes, absolutely!/Sometimes/No, not at all!");
            bs_bulletentries4.put("sbbody", "");
            bs_bulletentries4.put("sbinfobody", "");
            bs_bulletentries4.put("listtitle", "What can I do to stop procrastinating?");
            bs_bulletentries4.put("listsubtitle", "");
            bs_bulletentries4.put("body", "init");
            bs_bulletentries4.put("listbody", "");
            bs_bulletentries4.put("listinfobody", "");
            bs_bulletentries4.put("style", "lisb");
            bs_bulletentries4.put("date", "2010-01-01 00:00:00");
            db.insert("bulletentries", null, bs_bulletentries4);

            // myMind -> Being organized

            ContentValues bs_bulletentries5 = new ContentValues();
            bs_bulletentries5.put("parentbulletid", "Being organized");
            bs_bulletentries5.put("languageID", "eng");
            bs_bulletentries5.put("sbtitle", "Do I consider myself being organized?");
            bs_bulletentries5.put("sbsubtitle", "");
            bs_bulletentries5.put("sbnumber", 3);
            bs_bulletentries5.put("sbentries", "I'm not very organized/I'm somewhat organized/I'm absolutely organized");
            bs_bulletentries5.put("sbbody", "");
            bs_bulletentries5.put("sbinfobody", "");
            bs_bulletentries5.put("listtitle", "What can I do to better organize myself?");
            bs_bulletentries5.put("listsubtitle", "");
            bs_bulletentries5.put("listbody", "");
            bs_bulletentries5.put("listinfobody", "");
            bs_bulletentries5.put("body", "init");
            bs_bulletentries5.put("style", "lisb");
            bs_bulletentries5.put("date", "2010-01-01 00:00:00");
            db.insert("bulletentries", null, bs_bulletentries5);

            // myBeloved -> myPartner

            ContentValues bs_bulletentries6 = new ContentValues();
            bs_bulletentries6.put("parentbulletid", "myPartner");
            bs_bulletentries6.put("languageID", "eng");
            bs_bulletentries6.put("sbtitle", "Is my relation satisfactory?");
            bs_bulletentries6.put("sbsubtitle", "");
            bs_bulletentries6.put("sbnumber", 3);
            bs_bulletentries6.put("sbentries", "No, not really/Sometimes/Yes, absolutely");
            bs_bulletentries6.put("sbbody", "");
            bs_bulletentries6.put("sbinfobody", "");
            bs_bulletentries6.put("listtitle", "What can I do to improve my relationship?");
            bs_bulletentries6.put("listsubtitle", "");
            bs_bulletentries6.put("listbody", "");
            bs_bulletentries6.put("listinfobody", "");
            bs_bulletentries6.put("body", "init");
            bs_bulletentries6.put("style", "lisb");
            bs_bulletentries6.put("date", "2010-01-01 00:00:00");
            db.insert("bulletentries", null, bs_bulletentries6);

            // myMoney -> myIncome

            ContentValues bs_bulletentries7 = new ContentValues();
            bs_bulletentries7.put("parentbulletid", "myIncome");
            bs_bulletentries7.put("languageID", "eng");
            bs_bulletentries7.put("sbtitle", "Am I satisfied with my income?");
            bs_bulletentries7.put("sbsubtitle", "");
            bs_bulletentries7.put("sbnumber", 3);
            bs_bulletentries7.put("sbentries", "I could earn more/It's OK/Yes, it couldn't be better");
            bs_bulletentries7.put("sbbody", "");
            bs_bulletentries7.put("sbinfobody", "");
            bs_bulletentries7.put("listtitle", " Is there anything I can do to improve my income?");
            bs_bulletentries7.put("listsubtitle", "");
            bs_bulletentries7.put("listbody", "");
            bs_bulletentries7.put("listinfobody", "");
            bs_bulletentries7.put("body", "init");
            bs_bulletentries7.put("style", "lisb");
            bs_bulletentries7.put("date", "2010-01-01 00:00:00");
            db.insert("bulletentries", null, bs_bulletentries7);

            // myMoney -> myDebt

            ContentValues bs_bulletentries8 = new ContentValues();
            bs_bulletentries8.put("parentbulletid", "myDebt");
            bs_bulletentries8.put("languageID", "eng");
            bs_bulletentries8.put("sbtitle", "Do I have debt?");
            bs_bulletentries8.put("sbsubtitle", "");
            bs_bulletentries8.put("sbnumber", 3);
            bs_bulletentries8.put("sbentries", "I have lots of debt/ I have a little debt/ I'm debt-free");
            bs_bulletentries8.put("sbbody", "");
            bs_bulletentries8.put("sbinfobody", "");
            bs_bulletentries8.put("listtitle", "What can I do to get rid of my debt?");
            bs_bulletentries8.put("listsubtitle", "");
            bs_bulletentries8.put("listbody", "");
            bs_bulletentries8.put("listinfobody", "");
            bs_bulletentries8.put("body", "init");
            bs_bulletentries8.put("style", "lisb");
            bs_bulletentries8.put("date", "2010-01-01 00:00:00");
            db.insert("bulletentries", null, bs_bulletentries8);

            // Initial config row
            String currentDate = DateTimeUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss", true);
            ContentValues cvConfig = new ContentValues();

            // This is the only config row the seed writes, and it is tied to user_id 1.
            cvConfig.put("user_id", 1);
            // The fixed timestamps use the same "yyyy-MM-dd HH:mm:ss" layout as currentDate.
            // Compared as strings they therefore sort chronologically, and this one sorts before
            // any later real date.
            cvConfig.put("dateLastMyDayStarted", "2010-01-01 00:00:00");
            cvConfig.put("dateLastMyDayEnded", "2010-01-01 00:00:00");
            // This value and lastPickerchosen below are stored as plain strings. Whatever reads
            // them compares against these exact spellings.
            cvConfig.put("LastActivityStartMyDay", "myWork");
            cvConfig.put("NumberOfStarts", 0);
            cvConfig.put("DateLastTasklistUpdate", "2010-01-01 00:00:00");
            cvConfig.put("GoalFinderDateLastStarted", "2010-01-01 00:00:00");
            cvConfig.put("myProjectsDateLastStarted", "2010-01-01 00:00:00");
            cvConfig.put("mySpareTimeDateLastStarted", "2010-01-01 00:00:00");
            cvConfig.put("BulletsDateLastStarted", "2010-01-01 00:00:00");
            cvConfig.put("ConceptsDateLastStarted", "2010-01-01 00:00:00");
            cvConfig.put("myFocusDateLastStarted", "2010-01-01 00:00:00");

            cvConfig.put("lastPickerchosen", "GoalFinder");
            cvConfig.put("lastCleanupAlertShown", "2010-01-01 00:00:00");
            cvConfig.put("lastStartMyDayReminderSet", "2010-01-01 00:00:00");
            cvConfig.put("date", currentDate);
            cvConfig.put("lastCalendarDate", currentDate);
            cvConfig.put("lastGoogleCalendarSync", "2010-01-01 00:00:00");
            cvConfig.put("lastGoogleTaskSync", "2010-01-01 00:00:00");

            cvConfig.put("NrOfCurrTasksDisplayed", "3");

            // The time is stored as "HH:mm" text with no date part.
            cvConfig.put("ReminderTimeForStartMyDay", "07:00");

            // The flags are stored as the text "true", not as an integer, so a reader has to
            // compare strings to test them.
            cvConfig.put("showUserGuide1", "true");
            cvConfig.put("showUserGuide2", "true");
            cvConfig.put("showUserGuide3", "true");
            cvConfig.put("showUserGuide4", "true");
            cvConfig.put("showUserGuide5", "true");
            cvConfig.put("showUserGuide6", "true");
            cvConfig.put("showUserGuide7", "true");
            cvConfig.put("showUserGuide8", "true");
            cvConfig.put("showUserGuide8", "true");
            cvConfig.put("startWeekWith", "Mo");
            cvConfig.put("buyLink1", AppSettings.websiteUrl);
            cvConfig.put("buyLink2", "https://market.android.com/details?id=com.example.egoTimerPlus");
            cvConfig.put("loginEmail", "");

            // This is also the text "true". It is written only here, in the seed that runs when
            // the file is first created.
            cvConfig.put("DataInitNaiveState", "true");

            db.insert("config", null, cvConfig);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Tables must exist before the seed runs. db.insert returns -1 on failure instead of
            // throwing, so a missing table would silently leave its seed rows out.
            // SQLiteOpenHelper runs onCreate inside a transaction, so an exception thrown here
            // rolls back the whole creation, and onCreate runs again on the next open.
            createTables(db);
            insertInitialData(db);

        }

        @Override
        public void onOpen(SQLiteDatabase db) {
            // This runs on every open, including straight after onCreate on a new file. Whatever
            // it creates must therefore cope with tables that already exist.
            createProgressTables(db);

        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Only a warning is written in this callback. No table is dropped, created or altered
            // here, so rows from the older version stay in place.
            Log.w("DBAdapter", "Upgrading database from version " + oldVersion + " to " + newVersion
                    + ", which will destroy all old data");
        }
    }
}
