/*
 * Holds one list row's data and the ordering used to sort rows for display. compareRows ranks
 * marked rows first, then open rows, then focused rows. Ties within a group go to compareDetailed,
 * which puts rows with tasks ahead of empty ones, higher counts ahead of lower, goals ahead of
 * categories, and then compares titles. setOpen and openAndMark tie focus to openness.
 */
package app.model;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.util.DateTimeUtils;

public class TaskRow {

    public RowType type = RowType.Categories;
    public String title = "";
    public String id = "";
    public int focus = 0;
    private boolean open = false;
    private boolean marked = false;
    public boolean hasTasks = false;
    /**
     * -1 means not counted yet, and compareDetailed and setCountText treat it like 0.
     */
    public int taskCount = -1;
    public boolean hidden = false;
    public int sortOrder = 0;
    public boolean selectable = false;
    public LinearLayout rowView = null;
    public LinearLayout wrapperView = null;
    public LinearLayout extraView = null;
    public TextView titleView = null;
    public TextView countView = null;
    public ImageView iconView = null;
    public int rank = -1;
    /**
     * A value of 1 or 2 means shared, as isShared tests.
     */
    int sharedState = 0;

    public enum RowType {
        Goals, Categories, InactiveTasks, All, Today, Completed, Assigned
    }

    public TaskRow() {
    }

    public TaskRow(String title, String id, RowType type, boolean hasTasks,
                   int sharedState, int focus) {
        this.title = title;
        this.id = id;
        this.type = type;
        this.hasTasks = hasTasks;
        this.sharedState = sharedState;
        this.focus = focus;
    }

    public TaskRow(String title, String id, boolean hasTasks, int focus) {
        this.title = title;
        this.id = id;
        this.hasTasks = hasTasks;
        this.focus = focus;
    }

    /**
     * A negative result puts this row first. Rows with no positive count and hasTasks false sort
     * last. Otherwise the higher taskCount comes first, so 5 goes before 3. Equal counts put goals
     * ahead of other types, then fall back to compareTitles.
     */
    private int compareDetailed(TaskRow other) {
        if (other.taskCount <= 0 && !other.hasTasks) {
            if (taskCount <= 0 && !hasTasks)
                return compareTitles(other);
            else if (taskCount <= 0 && hasTasks)
                return -1;
            else if (taskCount > 0 || hasTasks)
                return -1;
        }

        if (taskCount <= 0 && !hasTasks) {
            if (other.taskCount <= 0 && other.hasTasks)
                return 1;
            else if (other.taskCount > 0 || other.hasTasks)
                return 1;
        }

        if (other.taskCount <= 0 && other.hasTasks) {
            if (taskCount <= 0 && hasTasks)
                return compareTitles(other);
            else if (taskCount <= 0 && !hasTasks)
                return 1;
            else if (taskCount > 0)
                return -1;
        }

        if (other.taskCount > taskCount)
            return 1;

        if (other.taskCount == taskCount) {
            if (other.type == RowType.Goals) {
                if (type == RowType.Goals)
                    return compareTitles(other);
                else
                    return 1;
            }
            if (type == RowType.Goals)
                return -1;
            else
                return compareTitles(other);
        }

        return -1;
    }

    /**
     * Compares other against this, which gives reverse alphabetical order: for "Apple" against
     * "Book", "Book".compareTo("Apple") is positive, so "Book" sorts first. It returns 0 if either
     * title is empty.
     */
    private int compareTitles(TaskRow other) {
        if (DateTimeUtils.isNotEmpty(other.title) && DateTimeUtils.isNotEmpty(title))
            return other.title.compareTo(title);
        return 0;
    }

    /**
     * Checks marked, then open, then focus. The first flag on which the two rows differ decides
     * the order, and rows equal on all three go to compareDetailed.
     */
    public int compareRows(TaskRow row1) {
        if (row1.marked) {
            if (marked)
                return compareDetailed(row1);

            else
                return 1;
        } else {
            if (marked)
                return -1;
        }

        if (row1.open) {
            if (open)
                return compareDetailed(row1);

            else
                return 1;
        } else {
            if (open)
                return -1;
        }

        if (row1.isFocused()) {
            if (isFocused())
                return compareDetailed(row1);

            else
                return 1;
        } else {
            if (isFocused())
                return -1;
        }

        return compareDetailed(row1);
    }

    /**
     * Empty for any row that is not a goal, which is how category rows match the empty assGoalId
     * in the count cursor.
     */
    public String goalId() {
        if (type == RowType.Goals)
            return id;

        return "";
    }

    public String goalIdIfGoal() {
        return type == RowType.Goals ? id : "";
    }

    public String typeName() {
        return type == RowType.Categories ? "categories" : "goals";
    }

    public boolean isOpen() {
        return open;
    }

    public boolean isFocused() {
        return focus == 1;
    }

    public boolean isCategory() {
        return type == RowType.Categories;
    }

    public boolean isGoal() {
        return type == RowType.Goals;
    }

    public boolean isMarked() {
        return marked;
    }

    public boolean isShared() {
        return sharedState == 1 || sharedState == 2;
    }

    /**
     * focus follows openness, so closing a row also clears any focus it was created with.
     */
    public void setOpen(boolean b) {
        open = b;
        focus = b ? 1 : 0;
    }

    /**
     * Marked rows sort ahead of every unmarked row in compareRows.
     */
    public void openAndMark() {
        setOpen(true);
        marked = true;
    }

    /**
     * A positive count sets hasTasks, but a count of 0 never clears it.
     */
    public void setTaskCount(int count) {
        taskCount = count;
        if (count > 0)
            hasTasks = true;
    }
}
