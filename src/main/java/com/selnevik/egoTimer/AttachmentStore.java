/*
 * Forwards calls to methods inherited from EgoTimerDatabase, so callers use one database through a
 * narrower set of names. The only logic of its own writes a Drive file id into a row of one of two
 * tables, chosen by which public setter is called.
 */
package com.selnevik.egoTimer;

import android.content.ContentValues;
import android.content.Context;

import app.util.DateTimeUtils;

/**
 * The services' view of the app database (the same database as EgoTimerDatabase).
 */
public class AttachmentStore extends EgoTimerDatabase {

	public AttachmentStore(Context context) {
		super(context);
	}

	/** A config value, e.g. "loginEmail". */
	public String getString(String key) {
		return getConfigValue(key);
	}

	public long addTask(String title, String body, String taskType, String status, int priority, String category,
			String goalId, String googleId, String googleTaskListId, String googleAccount, String unused,
			String dateGT, boolean forceInsert) {
		return createTask(title, body, taskType, status, priority, category, goalId, googleId, googleTaskListId,
				googleAccount, unused, dateGT, forceInsert);
	}

	/**
	 * Despite the shared name, this overload calls insertNote rather than createTask; Java picks
	 * between the two addTask methods by their parameter lists.
	 */
	public long addTask(String title, String body, String category, String noteType, String photoPath,
			boolean checkForExisting) {
		return insertNote(title, body, category, noteType, photoPath, checkForExisting);
	}

	public boolean updateTaskDate(String rowId, String dateGT) {
		return refreshTaskDates(rowId, dateGT);
	}

	public boolean setAttachmentDriveFileId(String rowId, String fileId) {
		return setDriveFileId("ass_attachments", rowId, fileId);
	}

	public boolean setDrawingDriveFileId(String rowId, String fileId) {
		return setDriveFileId("ass_notes", rowId, fileId);
	}

	/**
	 * Also refreshes the row's date column to the current time. Returns true only when update
	 * reports at least one changed row, so a rowId matching no _id gives false.
	 */
	private boolean setDriveFileId(String table, String rowId, String fileId) {
		ContentValues cv = new ContentValues();
		cv.put("gDriveID", fileId);
		cv.put("date", DateTimeUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss", true));
		return database.update(table, cv, "_id=?", new String[] { rowId }) > 0;
	}
}
