/*
 * Maps each column name of the task cursor to its position in one pass at construction, and the
 * public int fields then hold those positions for reading rows.
 */
package app.ui;

import android.database.Cursor;

/**
 * Column indexes of the task list cursor (EgoTimerDatabase.getTasks), read once per cursor and
 * passed to TaskListRowHelper.bindRow. The indicator is the task's priority level.
 */
public class TaskColumns {
    public int rowId, title, status, category, date, repeat, indicator;
    public int routineMonday, routineTuesday, routineWednesday, routineThursday, routineFriday,
            routineSaturday, routineSunday;
    public int assignedUserName, assignedUserId;

    /**
     * getColumnIndex gives -1 for a column the cursor lacks, so any field can be -1. Build this
     * from the same cursor whose rows are read.
     */
    public TaskColumns(Cursor c) {
        rowId = c.getColumnIndex("_id");
        title = c.getColumnIndex("title");
        status = c.getColumnIndex("status");
        category = c.getColumnIndex("category");
        // The field names differ from the column names here: date reads dateGT and repeat reads
        // repeatXdays.
        date = c.getColumnIndex("dateGT");
        repeat = c.getColumnIndex("repeatXdays");
        indicator = c.getColumnIndex("priority");
        routineMonday = c.getColumnIndex("isRoutineMo");
        routineTuesday = c.getColumnIndex("isRoutineTu");
        routineWednesday = c.getColumnIndex("isRoutineWe");
        routineThursday = c.getColumnIndex("isRoutineTh");
        routineFriday = c.getColumnIndex("isRoutineFr");
        routineSaturday = c.getColumnIndex("isRoutineSa");
        routineSunday = c.getColumnIndex("isRoutineSu");
        assignedUserName = c.getColumnIndex("assigned_user_name");
        assignedUserId = c.getColumnIndex("assigned_user_id");
    }
}
