/*
 * Reads id columns from database cursors and collects them into lists that keep the first
 * occurrence of each id in row order. Each public getter builds a fresh list in its own field:
 * notes for the four assignment tables, subtaskIds for active subtasks, parentIds for task-event
 * parents. The matching contains method scans that field, so it reflects only the latest getter
 * call and needs that getter to have run first.
 */
package app.ui;

import android.app.Activity;
import android.database.Cursor;

import com.selnevik.egoTimer.EgoTimerDatabase;

import java.util.ArrayList;
import java.util.List;

public class TaskLinkLoader {
	
	EgoTimerDatabase database;
	Activity activity;
	List<String> notes;
	List<String> subtaskIds;
	List<String> parentIds;
	
	public TaskLinkLoader(Activity activity, EgoTimerDatabase database) {
		super();
		this.activity = activity;
		this.database = database;
	}

	/**
	 * Collects the ids linked to the given item from all assignment tables.
	 * 
	 * @param assgoalId
	 * @return List of linked ids without duplicates
	 */
	public List<String> getAssignmentLinks(String assgoalId) {
		// All four tables feed one shared list, so an id linked through both notes and contacts
		// appears once.
		notes = new ArrayList<>();
		addAssignmentLinks("ass_notes", assgoalId);
		addAssignmentLinks("ass_contacts", assgoalId);
		addAssignmentLinks("ass_location", assgoalId);
		addAssignmentLinks("ass_attachments", assgoalId);
		return notes;
	}
	
	public List<String> getAllAssignmentLinks() {
		notes = new ArrayList<>();
		addAllAssignmentLinks("ass_notes");
		addAllAssignmentLinks("ass_contacts");
		addAllAssignmentLinks("ass_location");
		addAllAssignmentLinks("ass_attachments");
		return notes;
	}
	
	private void addAllAssignmentLinks(String tableName) {
		Cursor c = database.getParentsByType(tableName);
		if (c != null) {
			// locate the column that has the data wanted
			int p = c.getColumnIndex("p");
			// The loop reads from the cursor's current row without moving first, so it expects the
			// cursor to arrive positioned on its first row.
			while (!c.isAfterLast()) {
				addLinkedItem(c.getString(p));
				c.moveToNext();
			}
			c.close();
		}
	}
	
	private void addAssignmentLinks(String tableName, String assgoalId) {
		Cursor c = database.getParentIdsByType(tableName, assgoalId);
		if (c != null) {
			// locate the column that has the data wanted
			int p = c.getColumnIndex("p");
			while (!c.isAfterLast()) {
				addLinkedItem(c.getString(p));
				c.moveToNext();
			}
			c.close();
		}
	}	
	
	/**
	 * Duplicate checking is a linear scan per row. For example, rows "a", "b", "a" give ["a",
	 * "b"].
	 */
	private void addLinkedItem(String s) {
		if (!containsLinkedItem(s)) {
			notes.add(s);
		}
	}
	
	public boolean containsLinkedItem(String strID) {
		for (String s : notes) {
			if (s.equals(strID)) return true;
		}
		return false;
	}
	
	// SUBTASKS
	
	public List<String> getSubtasks(String assgoalId) {
		subtaskIds = new ArrayList<>();
		String tableName = "subtasks";
		Cursor c = database.getActiveParentIds(tableName, assgoalId);
		if (c != null) {
			// locate the column that has the data wanted
			int p = c.getColumnIndex("p");
			while (!c.isAfterLast()) {
				addSubtask(c.getString(p));
				c.moveToNext();
			}
			c.close();
		}		
		return subtaskIds;
	}
	
	private void addSubtask(String s) {
		if (!containsSubtask(s)) {
			subtaskIds.add(s);
		}
	}	
	
	public boolean containsSubtask(String strID) {
		for (String s : subtaskIds) {
			if (s.equals(strID)) return true;
		}
		return false;
	}
	
	// PARENTS
	
	public List<String> getParents() {
		parentIds = new ArrayList<>();
		Cursor c = database.getParentIdsOfTaskEvents();
		
		if (c != null) {
			// locate the column that has the data wanted
			int p = c.getColumnIndex("parent");
			while (!c.isAfterLast()) {
				addParent(c.getString(p));
				c.moveToNext();
			}
			c.close();
		}
		return parentIds;
	}
	
	private void addParent(String s) {
		if (!containsParent(s)) {
			parentIds.add(s);
		}
	}	
	
	public boolean containsParent(String strID) {
		for (String s : parentIds) {
			if (s.equals(strID)) return true;
		}
		return false;
	}	
}
