/*
 * Turns database cursors into TaskRow entries for categories, goals and fixed special rows, and
 * inflates them into a ViewGroup. render drives the flow: it opens a per-category task-count
 * cursor, sets inflater and extras, then buildRows merges categories, goals, open-task rows and
 * rows from goal spans at the current time. sortRows orders the result with TaskRow.compareRows,
 * and filterRows splits it into focused, unfocused-with-tasks and empty groups, which addRows
 * inflates in that order. addRows and bindRow read inflater and extras, so they depend on render
 * setting them first. sharedStateOf reads categoryRows and goalRows, which buildRows fills before
 * it builds any other rows.
 */
package app.model;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.selnevik.egoTimer.AppController;
import com.selnevik.egoTimer.EgoTimerDatabase;
import com.selnevik.egoTimer.PlanFuture.PlanFuture;
import com.selnevik.egoTimer.Settings;
import com.selnevik.egoTimer.SideActivities.StickerPicker;
import com.selnevik.egoTimerPlus.R;

import app.model.TaskRow.RowType;
import app.ui.ViewUtils;
import app.util.AppSettings;
import app.util.DateTimeUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Builds and renders the category list: the "Today" and "All" rows,
 * task-counted category/goal rows, and the inactive, assigned and completed
 * sections.
 */
public class TaskListBuilder {

    Context context;
    /**
     * Supplies the day-of-week value for the count queries and the parent breadcrumb shown under
     * goal rows.
     */
    AppController formatter;
    AppSettings prefs;
    EgoTimerDatabase database;
    LayoutInflater inflater;
    long userId;
    boolean dirty = false;
    /**
     * Category and goal rows from the last buildRows call. sharedStateOf searches them and returns
     * 0 until both are set, and clearCache sets both back to null.
     */
    List<TaskRow> goalRows;
    List<TaskRow> categoryRows;
    /**
     * Sticker data loaded in render and passed to ViewUtils.bindStickerFromList for every row that
     * bindRow binds.
     */
    List<Position> extras;
    /**
     * Screen density used by toPixels to turn dip margins into pixels.
     */
    float density;

    /**
     * inflater and extras stay unset here, and render assigns both before it inflates any row.
     */
    public TaskListBuilder(Context context, EgoTimerDatabase db,
                           AppController formatter, AppSettings prefs, long userId, float density) {
        this.context = context;
        database = db;
        this.formatter = formatter;
        this.prefs = prefs;
        this.density = density;
        this.userId = userId;
    }

    /**
     * Sets a MATCH_PARENT width and a height of half the default display height, truncated to an
     * int. For example, a 1920 px tall display gives 960 px.
     */
    public static void applyHalfHeight(Activity activity, View view, float density) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        int height = display.getHeight();
        view.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (height * 0.5)));
    }

    /**
     * Inflates one row per TaskRow in list order, fills in the title, count and colors, and binds
     * the bullet, goal icon and sticker through bindRow. It tags the row container with its
     * TaskRow and appends the row to layout. It depends on inflater and extras, which render sets.
     */
    private void addRows(List<TaskRow> taskRows, ViewGroup layout, OnTouchListener listener) {
        int len = taskRows.size();

        for (int i = 0; i < len; i++) {
            TaskRow row = taskRows.get(i);
            // Inflated without a parent, so the row only gets layout params when it is added to
            // layout.
            View convertView = inflater.inflate(R.layout.dialog_dump_category_row, null);

            // States 1 and 2 show the shared indicator, the same test as TaskRow.isShared.
            int shared = row.sharedState;
            if (shared == 1 || shared == 2) {
                View imgShared = convertView.findViewById(R.id.imgSharedIndicator);
                imgShared.setVisibility(View.VISIBLE);
            }

            TextView txtTitle = (TextView) convertView.findViewById(R.id.txtTitle);
            TextView txtParent = (TextView) convertView.findViewById(R.id.txtParent);
            TextView txtNumber = (TextView) convertView.findViewById(R.id.txtNumber);

            if (txtNumber != null) {
                setCountText(row, txtNumber);
            }

            txtTitle.setText(row.title);
            // Focused rows get the focused text color, while the count and parent text always use
            // the unfocused color.
            txtTitle.setTextColor(Settings.getTextColorHex(row.isFocused()));
            txtNumber.setTextColor(Settings.getTextColorHex(false));
            txtParent.setTextColor(Settings.getTextColorHex(false));
            txtParent.setTypeface(ViewUtils.getRobotoMedium(context));

            View llRow = convertView.findViewById(R.id.llRow);

            bindRow(row,
                    convertView,
                    llRow,
                    txtTitle,
                    txtParent,
                    formatter, extras);

            // The tag lets the touch listener get the TaskRow back from the touched view.
            llRow.setTag(row);
            llRow.setOnTouchListener(listener);
            // A Categories row titled with the unsorted string is left out while hasTasks is
            // false, and every other row is added. For example, an empty "Unsorted" category is
            // skipped, but an empty goal with the same title is still shown.
            if (row.hasTasks || row.type != RowType.Categories ||
                    !row.title.equals(context.getString(R.string.unsorted))) {
                layout.addView(convertView);
            }
        }

    }

    /**
     * InactiveTasks and Assigned rows show their count whenever it is positive, whatever hasTasks
     * says. Other rows also need hasTasks. A count of 0, or the default -1, hides the number with
     * INVISIBLE, which keeps the view's layout space.
     */
    private void setCountText(TaskRow row, TextView txtNumber) {
        if (row.type == RowType.InactiveTasks || row.type == RowType.Assigned) {
            if (row.taskCount > 0) {
                String sNumber = Integer.toString(row.taskCount);
                txtNumber.setText(sNumber);
            } else {
                txtNumber.setVisibility(View.INVISIBLE);
            }
        } else {
            if (!row.hasTasks) {
                txtNumber.setVisibility(View.INVISIBLE);
            } else {
                if (row.taskCount > 0) {
                    String sNumber = Integer.toString(row.taskCount);
                    txtNumber.setText(sNumber);
                } else
                    txtNumber.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Adds 0.5 before truncating, which rounds positive values to the nearest pixel. For example,
     * 5 dip at density 1.5 gives 7.5 + 0.5 = 8 px.
     */
    private int toPixels(int dip) {
        float px = dip * density;
        return (int) (px + 0.5f);
    }

    /**
     * Sets the bullet, goal icon, parent breadcrumb and sticker for one row. The txtDate parameter
     * receives the txtParent view from addRows.
     */
    private void bindRow(TaskRow row, View convertView, View llRow,
                         TextView txtTitle, TextView txtDate,
                         AppController formatter, List<Position> extras) {
        View vBullet = convertView.findViewById(R.id.vBullet);
        View vBulletWrapper = convertView.findViewById(R.id.vBulletWrapper);
        View vBulletSpecial = convertView.findViewById(R.id.vBulletSpecial);
        View vBulletWrapperSpecial = convertView.findViewById(R.id.vBulletWrapperSpecial);
        ImageView imgGoal = (ImageView) convertView.findViewById(R.id.imgGoal);
        imgGoal.setImageResource(row.isOpen() ? Settings.getGoalIcon() : Settings.getGoalListIcon());
        llRow.setBackgroundResource(Settings.getTaskHeaderBgRes());
        // Rows without tasks get the no-tasks bullet color.
        vBullet.setBackgroundResource(row.hasTasks ? Settings.getBulletColorRes()
                : R.color.dialog_lists_bullet_notasks);

        // The five fixed ids created by todayRow, allTasksRow, inactiveRow, completedRow and
        // assignedRow switch to the special bullet, each with its own color. The normal bullet
        // wrapper is hidden for them.
        if (row.id.equals("ALL") || row.id.equals("TODAY") || row.id.equals("inactive") ||
                row.id.equals("COMPLETED") || row.id.equals("ASSIGNED")) {

            if (row.id.equals("TODAY"))
                vBulletSpecial.setBackgroundResource(R.color.dialog_lists_bullet_specialtoday);
            if (row.id.equals("ALL"))
                vBulletSpecial.setBackgroundResource(R.color.dialog_lists_bullet_specialall);
            if (row.id.equals("inactive"))
                vBulletSpecial.setBackgroundResource(R.color.dialog_lists_bullet_specialinactive);
            if (row.id.equals("ASSIGNED"))
                vBulletSpecial.setBackgroundResource(R.color.dialog_lists_bullet_specialassigned);
            if (row.id.equals("COMPLETED"))
                vBulletSpecial.setBackgroundResource(R.color.dialog_lists_bullet_specialcompleted);

            vBulletWrapperSpecial.setVisibility(View.VISIBLE);
            vBulletWrapper.setVisibility(View.GONE);
        } else {
            vBulletWrapper.setVisibility(View.VISIBLE);
            vBulletWrapperSpecial.setVisibility(View.GONE);
        }

        // Goal rows swap the bullet for the goal icon, which is getGoalIcon when the row is open.
        // They show the parent breadcrumb only when formatter returns a non-empty one.
        if (row.type == RowType.Goals) {

            vBulletWrapper.setVisibility(View.GONE);
            imgGoal.setVisibility(View.VISIBLE);
            String parentGoal = formatter.getBreadcrumb(row.id, false);
            if (DateTimeUtils.isNotEmpty(parentGoal)) {
                txtDate.setVisibility(View.VISIBLE);
                txtDate.setText(parentGoal);
                // This padding is in raw pixels and does not go through toPixels.
                txtTitle.setPadding(10, 0, 0, 0);
            } else {
                txtDate.setVisibility(View.GONE);
            }
        } else {
            imgGoal.setVisibility(View.GONE);
            txtDate.setVisibility(View.GONE);
        }

        // Stickers are looked up by id and typeName, so every type except Categories, including
        // the special rows, is looked up as "goals".
        ViewUtils.bindStickerFromList(row.id, row.typeName(), extras, llRow, Settings.isDarkTheme());
    }

    /**
     * A match needs title, id and type all equal, so the same title with a different id counts as
     * a separate row.
     */
    private boolean containsRow(List<TaskRow> rows, String title, String id, RowType type) {
        for (TaskRow row : rows) {
            if (row.title.equals(title) && row.id.equals(id) && row.type == type)
                return true;
        }

        return false;
    }

    /**
     * Starts from all categories and newGoal goals. For each row from openTaskRows, it either
     * recounts the matching existing row or appends the new row with its own count. Rows from goal
     * spans at the current time then mark their match as open and marked and recount it, which
     * moves that row to the front in compareRows.
     */
    public List<TaskRow> buildRows(Cursor taskCursor) {
        List<TaskRow> rows = new ArrayList<>();
        // categoryRows and goalRows are assigned before openTaskRows and planFutureRows run, so
        // sharedStateOf inside rowsFromCursor can find their shared states.
        categoryRows = fetchCategories();
        goalRows = fetchGoals();
        rows.addAll(categoryRows);
        rows.addAll(goalRows);

        List<TaskRow> tasksRows = openTaskRows();

        for (TaskRow row : tasksRows) {

            DateTimeUtils.logMessage("FOR TASK CAT " + row.title);

            TaskRow myCat = getCategoryOrGoal(rows, row.title, row.id, row.type);
            if (myCat == null) {
                // goalId() is empty for category rows, which matches the empty assGoalId of
                // category entries in the count cursor.
                int taskCount = countTasks(taskCursor, row.title, row.goalId());
                row.setTaskCount(taskCount);
                rows.add(row);
            } else {
                int taskCount = countTasks(taskCursor, myCat.title, myCat.goalId());
                myCat.setTaskCount(taskCount);
                DateTimeUtils.logMessage("MY CAT " + myCat.taskCount);
            }
        }

        List<TaskRow> planFutureRows = planFutureRows();
        for (TaskRow row : planFutureRows) {

            TaskRow myCat = getCategoryOrGoal(rows, row.title, row.id, row.type);
            // Span rows with no matching category, goal or open-task row are dropped rather than
            // added.
            if (myCat != null) {
                myCat.openAndMark();
                myCat.taskCount = countTasks(taskCursor, row.title, row.goalId());
            }
        }

        return rows;
    }

    public void markDirty() {
        dirty = true;
    }

    /** Clears the cached category and goal lists. */
    public void clearCache() {
        categoryRows = null;
        goalRows = null;
    }

    /** Sorts rows with RowComparator. */
    public List<TaskRow> sortRows(List<TaskRow> rows) {
        Collections.sort(rows, new RowComparator());
        return rows;
    }

    class RowComparator implements Comparator<TaskRow> {

        @Override
        public int compare(TaskRow task1, TaskRow task2) {
            // A negative result puts task1 before task2.
            return task1.compareRows(task2);
        }

    }

    /**
     * Returns one Categories row per cursor row, ordered by title, skipping empty titles. The loop
     * reads from the cursor's current position without moveToFirst.
     */
    public List<TaskRow> fetchCategories() {
        String orderBy = "title ASC";
        Cursor cursor = database.findCategories("taskCategory", orderBy);
        List<TaskRow> categories = new ArrayList<>();

        if (cursor != null) {
            int iTitle = cursor.getColumnIndex("title");
            int iRowId = cursor.getColumnIndex("_id");
            int iShared = cursor.getColumnIndex("isShared");
            int iHasFocus = cursor.getColumnIndex("hasFocus");

            while (!cursor.isAfterLast()) {
                String title = cursor.getString(iTitle);
                String id = cursor.getString(iRowId);
                int isShared = cursor.getInt(iShared);
                int hasFocus = 0;
                // getColumnIndex returns -1 when the hasFocus column is absent, and the row then
                // gets focus 0.
                if (iHasFocus != -1)
                    hasFocus = cursor.getInt(iHasFocus);

                DateTimeUtils.logMessage("fetchAllCategories " + title);
                DateTimeUtils.logMessage("fetchAllCategories hasFocus " + hasFocus);
                RowType type = RowType.Categories;
                if (DateTimeUtils.isNotEmpty(title))
                    categories.add(new TaskRow(title, id, type, false, isShared, hasFocus));
                cursor.moveToNext();
            }
            cursor.close();
        }

        return categories;
    }

    /**
     * For each goal span at the current time, looks up the span's parent goal. It adds that goal
     * as an open, focused Goals row unless planFutures already has the same title, id and type.
     */
    public List<TaskRow> fetchParentGoals(List<TaskRow> planFutures) {
        List<TaskRow> rows = new ArrayList<>();
        // Both bounds of the span query are the same current timestamp, in yyyy-MM-dd HH:mm:ss
        // form.
        String now = DateTimeUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss", false);

        Cursor cPlanFutureList = database.getGoalSpansBetween(now, now);

        while (!cPlanFutureList.isAfterLast()) {
            int iGoalId = cPlanFutureList.getColumnIndex("parent");
            String parentId = cPlanFutureList.getString(iGoalId);

            int hasFocus = 1;

            Cursor cPlanFuture2 = database.getGoalById(parentId);
            if (cPlanFuture2.getCount() > 0) {
                int iGoalTitle = cPlanFuture2.getColumnIndex("title");
                String goalTitle = cPlanFuture2.getString(iGoalTitle);

                int iShared = cPlanFuture2.getColumnIndex("isShared");
                int isShared = cPlanFuture2.getInt(iShared);

                RowType type = RowType.Goals;
                if (goalTitle.length() > 0) {
                    if (!containsRow(planFutures, goalTitle, parentId, type)) {
                        TaskRow row = new TaskRow(goalTitle, parentId, type, false, isShared, hasFocus);
                        row.setOpen(true);
                        rows.add(row);
                    }
                }
            }

            cPlanFuture2.close();
            cPlanFutureList.moveToNext();
        }

        cPlanFutureList.close();
        return rows;
    }

    /**
     * Returns a Goals row for each goal with status newGoal and a non-empty title. Only priority 3
     * gives focus 1, so priority 2, for example, gives focus 0. hasTasks starts false, and
     * buildRows sets the counts later.
     */
    public List<TaskRow> fetchGoals() {
        Cursor cGoals = database.getGoalsByStatus("newGoal");
        List<TaskRow> rows = new ArrayList<>();

        if (cGoals != null) {
            while (!cGoals.isAfterLast()) {
                int iTitle = cGoals.getColumnIndex("title");
                String title = cGoals.getString(iTitle);

                int iRowId = cGoals.getColumnIndex("_id");
                String rowId = cGoals.getString(iRowId);

                int iShared = cGoals.getColumnIndex("isShared");
                int isShared = cGoals.getInt(iShared);

                int iPriority = cGoals.getColumnIndex("priority");
                int priority = cGoals.getInt(iPriority);

                int hasFocus = priority == 3 ? 1 : 0;

                RowType type = RowType.Goals;
                if (DateTimeUtils.isNotEmpty(title))
                    rows.add(new TaskRow(title, rowId, type, false, isShared, hasFocus));

                cGoals.moveToNext();
            }
            cGoals.close();
        }

        return rows;
    }

    /**
     * Returns a single-row list whose count is the number of active tasks for userId. hasTasks
     * follows that count, and render only shows the row when the count is positive.
     */
    public List<TaskRow> allTasksRow() {
        List<TaskRow> rows = new ArrayList<>();
        String title = context.getString(R.string.AllTasks);
        String id = "ALL";
        RowType type = RowType.All;

        TaskRow row = new TaskRow(title, id, type, false, 0, 0);
        row.taskCount = 0;
        String orderBy = "priority ASC";

        Cursor cursorAllTasks = database.getActiveTasks(orderBy, userId);
        if (cursorAllTasks != null) {
            row.taskCount = cursorAllTasks.getCount();
            cursorAllTasks.close();
        }

        row.hasTasks = row.taskCount > 0;

        rows.add(row);
        return rows;
    }

    /**
     * The count comes from the caller. hasTasks is forced true, so setCountText shows the number
     * only when count is above 0.
     */
    public List<TaskRow> assignedRow(int count) {
        List<TaskRow> rows = new ArrayList<>();
        String title = context.getString(R.string.AssignedTasks);
        String id = "ASSIGNED";
        RowType type = RowType.Assigned;
        TaskRow row = new TaskRow(title, id, type, false, 0, 0);

        row.taskCount = count;
        row.hasTasks = true;
        rows.add(row);
        return rows;
    }

    /**
     * taskCount stays 0, so setCountText hides the number even though hasTasks is true.
     */
    public List<TaskRow> completedRow() {
        List<TaskRow> rows = new ArrayList<>();
        String title = context.getString(R.string.CompletedTasks);
        String id = "COMPLETED";
        RowType type = RowType.Completed;
        TaskRow row = new TaskRow(title, id, type, false, 0, 0);

        row.taskCount = 0;
        row.hasTasks = true;
        rows.add(row);
        return rows;
    }

    /**
     * Turns priority goals with non-empty titles into open, focused Goals rows. It skips any title
     * and id already present in planFutures.
     */
    public List<TaskRow> fetchSharedGoals(List<TaskRow> planFutures) {
        List<TaskRow> rows = new ArrayList<>();
        List<GoalRecord> goals = database.getPriorityGoals();
        int num = goals.size();

        for (int i = 0; i < num; i++) {
            GoalRecord goal = goals.get(i);
            String id = goal.id;
            String title = goal.title;
            int shared = goal.sharedState;

            RowType type = RowType.Goals;
            if (title.length() > 0) {
                if (!containsRow(planFutures, title, id, type)) {
                    TaskRow row = new TaskRow(title, id, type, false, shared, 1);
                    row.setOpen(true);
                    rows.add(row);
                }
            }
        }

        return rows;
    }

    /**
     * HideFeature makes render skip the inactive row entirely, and SetInactive only changes that
     * row's title.
     */
    public enum InactiveMode {
        InactiveTasks,
        SetInactive,
        HideFeature
    }

    /** The inactive-tasks row, titled "set inactive" in SetInactive mode. */
    public List<TaskRow> inactiveRow(InactiveMode mode) {
        List<TaskRow> rows = new ArrayList<>();
        String title = context.getString(R.string.InactiveTasks);
        if (mode == InactiveMode.SetInactive)
            title = context.getString(R.string.SetTaskInactive);
        String id = "inactive";
        RowType type = RowType.InactiveTasks;
        TaskRow row = new TaskRow(title, id, type, false, 0, 0);

        row.taskCount = 0;

        // The count is the number of inactive tasks for userId, and render only shows the row when
        // it is positive.
        Cursor cursorInactive = database.getInactiveTasks(userId);
        if (cursorInactive != null) {
            row.taskCount = cursorInactive.getCount();
            cursorInactive.close();
        }

        row.hasTasks = row.taskCount > 0;
        rows.add(row);

        return rows;
    }

    /**
     * The count stays 0, so no number is shown; the TODAY id gives this row the special bullet.
     */
    public List<TaskRow> todayRow() {
        List<TaskRow> rows = new ArrayList<>();
        String title = context.getString(R.string.Today);
        String id = "TODAY";
        RowType type = RowType.Today;
        TaskRow row = new TaskRow(title, id, type, false, 0, 0);
        row.taskCount = 0;
        row.hasTasks = true;
        rows.add(row);
        return rows;
    }

    /**
     * For each goal span at the current time, resolves its parent key. Keys that
     * PlanFuture.isCategoryKey accepts are stripped and looked up as categories, and all others as
     * goals. Each result row with a non-empty title becomes an open row with hasTasks true and its
     * shared state from the cached lists. Duplicates within this list are skipped.
     */
    public List<TaskRow> planFutureRows() {
        String mNow = DateTimeUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss", false);
        Cursor cPlanFutureList = database.getGoalSpansBetween(mNow, mNow);

        List<TaskRow> rows = new ArrayList<>();
        if (cPlanFutureList == null)
            return rows;

        if (cPlanFutureList.getCount() > 0) {
            int iGoalId = cPlanFutureList.getColumnIndex("parent");
            while (!cPlanFutureList.isAfterLast()) {
                String goalIdFK = cPlanFutureList.getString(iGoalId);
                Cursor cPlanFuture2 = null;
                RowType type = RowType.Goals;
                if (PlanFuture.isCategoryKey(goalIdFK)) {
                    type = RowType.Categories;
                    String dbCatId = PlanFuture.stripCategoryPrefix(goalIdFK);
                    cPlanFuture2 = database.queryCategoryById(dbCatId);
                } else
                    cPlanFuture2 = database.getGoalById(goalIdFK);

                if (cPlanFuture2 != null) {
                    while (!cPlanFuture2.isAfterLast()) {
                        int iGoalTitle = cPlanFuture2.getColumnIndex("title");
                        String goalTitle = cPlanFuture2.getString(iGoalTitle);

                        int iRowId = cPlanFuture2.getColumnIndex("_id");
                        String rowId = cPlanFuture2.getString(iRowId);

                        if (DateTimeUtils.isNotEmpty(goalTitle)) {
                            if (!containsRow(rows, goalTitle, rowId, type)) {
                                int shared = sharedStateOf(type, rowId);
                                // focus is passed as 0, but the setOpen(true) call that follows
                                // raises it to 1.
                                TaskRow row = new TaskRow(goalTitle, rowId, type, true, shared, 0);
                                row.setOpen(true);
                                rows.add(row);
                            }
                        }
                        cPlanFuture2.moveToNext();
                    }
                    cPlanFuture2.close();
                }
                cPlanFutureList.moveToNext();
            }
        }

        cPlanFutureList.close();
        return rows;
    }

    /** Returns the rows whose focus and hasTasks flags match the given values. */
    public List<TaskRow> filterRows(List<TaskRow> rows, boolean focus, boolean hasTasks) {
        List<TaskRow> filtered = new ArrayList<>();
        for (TaskRow row : rows) {
            boolean match;
            // The two branches differ only in whether focus is required or excluded. For example,
            // focus=false with hasTasks=true keeps unfocused rows that have tasks. Input order is
            // preserved, so sorted input gives sorted output.
            if (focus) {
                match = row.isFocused();
                if (!match)
                    continue;
                match = hasTasks ? row.hasTasks : !row.hasTasks;
                if (!match)
                    continue;
            } else {
                match = row.isFocused();
                if (match)
                    continue;
                match = hasTasks ? row.hasTasks : !row.hasTasks;
                if (!match)
                    continue;
            }
            filtered.add(row);
        }

        return filtered;
    }

    /**
     * Cursor of task counts per category and goal for userId. countTasks rewinds it on every
     * lookup, and render closes it when rendering ends.
     */
    public Cursor openCursor() {
        return database.getTaskCountsByCategory(userId);
    }

    /**
     * Searches the cached categories, then the cached goals, by type and id. It returns 0 when
     * either cache is null, as after clearCache, or when no row matches.
     */
    private int sharedStateOf(RowType type, String rowId) {
        if (categoryRows != null && goalRows != null) {
            for (TaskRow t : categoryRows) {
                if (t.type == type && t.id.equals(rowId))
                    return t.sharedState;
            }
            for (TaskRow t : goalRows) {
                if (t.type == type && t.id.equals(rowId))
                    return t.sharedState;
            }
        }
        return 0;
    }

    /**
     * Scans from the first row and returns the count of the first row whose category and assGoalId
     * equal the arguments, or 0 if none does. Goal rows match on their title and id, and category
     * rows on their title and an empty goal id.
     */
    private int countTasks(Cursor taskCursor, String category, String goalId) {
        if (taskCursor == null)
            return 0;

        // The rewind is needed because earlier calls leave the shared cursor on a matched row or
        // past the end.
        taskCursor.moveToFirst();
        int iCategory = taskCursor.getColumnIndex("category");
        int iGoalId = taskCursor.getColumnIndex("assGoalId");
        int iCount = taskCursor.getColumnIndex("count");

        while (!taskCursor.isAfterLast()) {
            String instCategory = taskCursor.getString(iCategory);
            String instGoalId = taskCursor.getString(iGoalId);

            if (instCategory.equals(category) && instGoalId.equals(goalId)) {
                int count = taskCursor.getInt(iCount);
                DateTimeUtils.logMessage("=========GET NR TASKS category " + category);
                DateTimeUtils.logMessage("GET NR TASKS " + count);
                return count;
            }
            taskCursor.moveToNext();
        }

        return 0;
    }

    /**
     * An empty full-width LinearLayout 1 px high. size sets only the top margin in dip, and the
     * side and bottom margins are 5 dip. For example, size 10 at density 2 gives a 20 px top
     * margin and 10 px for the others.
     */
    private View spacerRow(int size) {
        LinearLayout layout = new LinearLayout(context);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, 1);
        params.setMargins(toPixels(5), toPixels(size), toPixels(5), toPixels(5));
        layout.setLayoutParams(params);

        return layout;
    }

    public List<TaskRow> openTaskRows() {
        // Today's day-of-week value and the week-start setting are passed to the "opentasks" count
        // query.
        int day = formatter.getDayOfWeekValue(false);

        boolean weekStartMonday = prefs.isStartWeekMonday();
        Cursor cursorTasks = database.findCategoryCounts(
                "opentasks", day, weekStartMonday, userId);
        return rowsFromCursor(cursorTasks);
    }

    public List<TaskRow> allRows() {
        int day = formatter.getDayOfWeekValue(false);
        boolean weekStartMonday = prefs.isStartWeekMonday();
        Cursor cursorTasks = database.findCategoryCounts(
                "allIncludingInactive", day, weekStartMonday, userId);
        return rowsFromCursor(cursorTasks);
    }

    public List<TaskRow> completedRows() {
        // Unlike openTaskRows and allRows, this passes no day (-1) and a fixed false week start.
        int day = -1;
        boolean weekStartMonday = false;
        Cursor cursorTasks = database.findCategoryCounts("completed", day, weekStartMonday, userId);
        return rowsFromCursor(cursorTasks);
    }

    /**
     * A non-empty assGoalId makes a Goals row keyed by that id. An empty one makes a Categories
     * row keyed by the category id found from its title. Empty category names and duplicates by
     * title, id and type are skipped, and each row starts with hasTasks true and no count. The
     * cursor is closed here, so callers must not reuse it.
     */
    public List<TaskRow> rowsFromCursor(Cursor cursor) {
        List<TaskRow> rows = new ArrayList<>();
        if (cursor != null && cursor.getCount() > 0) {
            int iCategory = cursor.getColumnIndex("category");
            int iGoalId = cursor.getColumnIndex("assGoalId");
            while (!cursor.isAfterLast()) {
                String category = cursor.getString(iCategory);
                String goalId = cursor.getString(iGoalId);
                RowType type = RowType.Categories;
                if (goalId.length() > 0) {
                    type = RowType.Goals;
                } else {
                    goalId = database.getCategoryIdByTitle(category);
                }

                if (category.length() > 0 && !containsRow(rows, category, goalId, type)) {
                    int shared = sharedStateOf(type, goalId);
                    TaskRow row = new TaskRow(category, goalId, type, true, shared, 0);
                    if (type == RowType.Goals) {
                        // A goal row starts open, and therefore focused, only when
                        // isGoalPriorityThree reports true for it.
                        boolean isPriority3 = database.isGoalPriorityThree(goalId);
                        row.setOpen(isPriority3);
                    }
                    rows.add(row);
                }
                cursor.moveToNext();
            }
        }
        if (cursor != null)
            cursor.close();

        return rows;
    }

    /**
     * Uses the same three-field match as containsRow but returns the first matching row, so
     * buildRows can update it in place.
     */
    private TaskRow getCategoryOrGoal(List<TaskRow> taskRows, String title, String id, RowType type) {
        for (TaskRow row : taskRows) {
            if (row.title.equals(title) && row.id.equals(id) && row.type == type)
                return row;
        }

        return null;
    }

    /** Rebuilds the container: the optional Today and All rows, focused and open rows, the
     *  inactive row, the optional assigned and completed rows, then rows without focus or tasks. */
    public void render(ViewGroup container, OnTouchListener touchListener, int floatMS,
                       InactiveMode inactiveMode, boolean withToday, boolean withAllTasks) {

        // Opened before the views are cleared and closed at the end, after every countTasks call
        // that buildRows makes.
        Cursor taskCursor = openCursor();

        container.removeAllViews();
        // Both fields must be set before the first addRows call, because addRows and bindRow read
        // them.
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        extras = StickerPicker.loadAllStickers(context, database);
        List<TaskRow> taskRows = buildRows(taskCursor);
        taskRows = sortRows(taskRows);

        if (withToday)
            addRows(todayRow(), container, touchListener);

        // The All row appears when either flag is set, but only if it has active tasks.
        if (withToday || withAllTasks) {
            List<TaskRow> allTasks = allTasksRow();
            TaskRow allTasksRow = allTasks.get(0);
            if (allTasksRow.taskCount > 0)
                addRows(allTasks, container, touchListener);
        }

        container.addView(spacerRow(floatMS));

        // Focused rows with tasks come before focused rows without tasks. Each group keeps the
        // compareRows order from sortRows.
        List<TaskRow> focusRows = filterRows(taskRows, true, true);
        List<TaskRow> focusEmptyRows = filterRows(taskRows, true, false);
        addRows(focusRows, container, touchListener);
        addRows(focusEmptyRows, container, touchListener);

        List<TaskRow> rows = filterRows(taskRows, false, true);
        addRows(rows, container, touchListener);

        container.addView(spacerRow(floatMS));

        if (inactiveMode != InactiveMode.HideFeature) {
            List<TaskRow> inactiveRows = inactiveRow(inactiveMode);
            TaskRow inactiveRow = inactiveRows.get(0);
            // Without Today, this extra spacer stands in for the one that the Today block adds
            // after the assigned and completed rows.
            if (inactiveRow.taskCount > 0) {
                addRows(inactiveRows, container, touchListener);
                if (!withToday) {
                    container.addView(spacerRow(floatMS));
                }
            }
        }

        // The Assigned row is added only when countOpenTasks for userId is positive, and the
        // Completed row is added whenever withToday is set.
        if (withToday) {
            int countAssigned = assignedCount();
            DateTimeUtils.logMessage("NR ASSIGNED TASKS CAT " + countAssigned);
            if (countAssigned > 0) {
                addRows(assignedRow(countAssigned), container, touchListener);
            }

            addRows(completedRow(), container, touchListener);

            container.addView(spacerRow(floatMS));
        }

        // The remaining rows are neither focused nor have tasks, and addRows still drops an empty
        // unsorted category among them.
        List<TaskRow> emptyCats = filterRows(taskRows, false, false);

        addRows(emptyCats, container, touchListener);

        container.addView(spacerRow(floatMS));

        if (taskCursor != null) {
            taskCursor.close();
        }
    }

    private int assignedCount() {
        return database.countOpenTasks(userId);
    }
}
