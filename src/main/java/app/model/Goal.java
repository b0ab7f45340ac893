/*
 * Goal record with all-string fields, loaded from the app database by id and comparable by
 * deadline.
 */
package app.model;

import android.database.Cursor;

import app.util.DateTimeUtils;
import com.selnevik.egoTimer.EgoTimerDatabase;

public class Goal {
	public String id = "";
	public String status = "newGoal";
	public String title = "";
	public String parent = "";
	public String category = "";
	public String rank = "1";
	public String deadline = "";
	public String priority = "0";
	public String sortingString = "4";

	/**
	 * When the other goal has a deadline, this returns 1 if isDateStringNotBefore holds for the
	 * other deadline against this one under yyyy-MM-dd HH:mm:ss, and -1 otherwise. When the other
	 * goal has none, this goal returns -1 if it has one; if neither has one, titles decide in
	 * reverse order.
	 */
	public int compareByDeadline(Goal goal) {
		int ret = -1;
		if (!DateTimeUtils.isNotEmpty(goal.deadline)) {
			if (!DateTimeUtils.isNotEmpty(this.deadline)) {
				// both have no deadline
				return goal.title.compareTo(this.title);
			} else {
				return -1;
			}

		} else {
			if (DateTimeUtils.isDateStringNotBefore(goal.deadline, this.deadline, "yyyy-MM-dd HH:mm:ss")) {
				ret = 1;
			} else {
				ret = -1;
			}
		}
		return ret;

	}

	/**
	 * Reads from whatever row getGoalById's cursor is on, since no move is made here, then closes
	 * it. A null cursor changes only id.
	 */
	public void loadFromCursor(String goalID, EgoTimerDatabase etdb) {
		this.id = goalID;
		Cursor curs = etdb.getGoalById(goalID);
		if (curs != null) {
			title = curs.getString(curs.getColumnIndex("title"));
			parent = curs.getString(curs.getColumnIndex("parent"));
			rank = curs.getString(curs.getColumnIndex("rank"));
			deadline = curs.getString(curs.getColumnIndex("deadline"));
			priority = curs.getString(curs.getColumnIndex("priority"));
			category = curs.getString(curs.getColumnIndex("category"));
			sortingString = curs.getString(curs.getColumnIndex("sortingString"));
			status = curs.getString(curs.getColumnIndex("status"));
			curs.close();
		}
	}

}
