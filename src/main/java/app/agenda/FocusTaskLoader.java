/*
 * Fills a vertical LinearLayout with an agenda of tasks, or of goals and their tasks, as an
 * AsyncTask. doInBackground reads through env.dbAdapter and builds each row view off the UI
 * thread. It passes every view to publishProgress, and onProgressUpdate attaches it with a
 * fade-in, either to container or to a per-day group. The mode given to the constructor picks the
 * path: Tasks_ByDate shows a single day or a range of days, and Tasks_ByList shows goals and list
 * sections. The builders share hasHeader (which sets top margins), shownIds (which removes
 * duplicate rows) and loadedGoals. The loaded count goes to state.extraB, and onPostExecute clears
 * loading and notifies callback.
 */
package app.agenda;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Vibrator;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selnevik.egoTimer.Cal.CalendarItem;
import com.selnevik.egoTimer.Cal.CalendarPanel;
import com.selnevik.egoTimer.Cal.CalendarRenderer;
import com.selnevik.egoTimer.Cal.ExpandedCalendarController;
import com.selnevik.egoTimer.EgoTimerDatabase;
import com.selnevik.egoTimer.Settings;
import com.selnevik.egoTimerPlus.R;

import app.dialog.CategoryCallbacks;
import app.dialog.CategoryDialog;
import app.model.GoalRecord;
import app.model.TaskListBuilder;
import app.ui.AnimationUtils2;
import app.ui.TouchFeedbackListener;
import app.util.AppSettings;
import app.util.DateTimeUtils;
import app.util.DeviceUtils;
import app.util.HashBuilder;
import app.callback.Callback;
import listeners.ViewFactory;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FocusTaskLoader extends AsyncTask<Void, Object, Void> {
    /**
     * Fixed view id that taskRow assigns to every task row, so all task rows share the same id.
     */
    private static int rowViewId = 602;
    /**
     * Controller that the loader reads and writes: selected year and day, selection mode,
     * dataLoader, extraB, and the title, topView and dividerView of a touched row.
     */
    ExpandedCalendarController state;
    /**
     * Supplies the panel view type and the start and end calendars used by range loading.
     */
    CalendarPanel viewState;
    /**
     * Source of the activity, the database adapter, preferences, typefaces and the precomputed
     * pixel sizes such as px5Min used by every view builder.
     */
    CalendarRenderer env;
    LinearLayout container;
    AppSettings.ExpViewMode mode;
    ViewFactory taskListener, goalListener, categoryListener;
    ViewFactory listener; // called when an empty area is clicked
    /**
     * Buffer that is allocated here and not read anywhere else in this class.
     */
    StringBuffer log = new StringBuffer();
    boolean showRoutine = true;
    /**
     * Read from settings in the constructor and passed to queryTasksIncludeLater.
     */
    int weekStart = 0;
    /**
     * Becomes true once a section header or goal row has been built; later sections and goal rows
     * then get a top margin. doInBackground resets it so the first header sits flush.
     */
    boolean hasHeader = false;
    Callback refreshTarget;
    /**
     * Read once from prefs.getSortTasksBy() in the constructor and passed as the category argument
     * to every date-based task query.
     */
    String categoryFilter = "";
    /**
     * Goals published by loadGoals; publishSection uses it to skip a goal section whose goal
     * already appeared at the top of the list.
     */
    List<GoalRecord> loadedGoals;
    /**
     * One container per day in range mode, filled lazily by dayGroup and reset at the start of
     * loadTasks.
     */
    HashMap<DayKey, ViewGroup> dayGroups;
    /**
     * A single params instance that is shared by every day group view.
     */
    LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    /**
     * Ids of task rows already published by publishCursorRows with skipShown set, so a task
     * reached through several goals appears once.
     */
    List<String> shownIds = new ArrayList<>();
    AgendaCallback callback;
    /**
     * True from construction with a non-null container until onPostExecute runs.
     */
    boolean loading;

    /**
     * Plain holder for one task's cursor columns. priority starts at 3, but every loader
     * overwrites it with parseIntOrZero, so an unparsable value becomes 0. routineDays is set only
     * for rows from the routine query in loadDateTasks, and hasRoutineDay needs it to be non-null.
     */
    final class TaskRow {
        public String id;
        String title;
        int priority = 3;
        String status;
        String dateGT;
        String repeatXdays;
        List<Integer> routineDays;

        public boolean hasRoutineDay(int day) {
            return routineDays.contains(day);
        }
    }

    /**
     * Map key for one calendar day. equals and hashCode use only year and dayOfYear, so a lookup
     * matches whatever dayOfWeek it carries; dayOfWeek is kept for matching routine weekdays.
     */
    final class DayKey {
        int year, dayOfYear, dayOfWeek;

        public DayKey(int year, int dayOfYear, int dayOfWeek) {
            this.year = year;
            this.dayOfYear = dayOfYear;
            this.dayOfWeek = dayOfWeek;
        }

        /**
         * Starts from Calendar.getInstance(), so the result keeps the current time of day; only
         * the date part matches the key.
         */
        public Calendar toCalendar() {
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.YEAR, year);
            cal.set(Calendar.DAY_OF_YEAR, dayOfYear);
            return cal;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == null)
                return false;
            if (obj == this)
                return true;
            if (!(obj instanceof DayKey))
                return false;
            DayKey other = (DayKey) obj;
            return other.year == year && other.dayOfYear == dayOfYear;
        }

        @Override
        public int hashCode() {
            return new HashBuilder(17, 31).append(year).append(dayOfYear).toHashCode();
        }
    }

    /**
     * Takes all collaborators. With a non-null container it marks the loader busy and clears the
     * old rows, so a reload never appends to stale views. The category filter and week start are
     * read once here and are not refreshed during the run.
     */
    public FocusTaskLoader(LinearLayout container, AppSettings.ExpViewMode mode, CalendarPanel viewState, CalendarRenderer env, ExpandedCalendarController state, AgendaCallback callback,
                           ViewFactory taskListener, ViewFactory goalListener, ViewFactory categoryListener, Callback refreshTarget) {
        this.container = container;
        this.mode = mode;
        this.viewState = viewState;
        this.env = env;
        this.state = state;
        this.callback = callback;
        this.taskListener = taskListener;
        this.goalListener = goalListener;
        this.categoryListener = categoryListener;
        this.refreshTarget = refreshTarget;
        if (env.useParentDisplay) {
            showRoutine = env.prefs.isShowRoundedAppointments();
        }
        if (container != null) {
            this.loading = true;
            container.removeAllViews();
        }
        categoryFilter = env.prefs.getSortTasksBy();
        weekStart = env.settingsHolder.getDayOfWeekValue(false);
    }

    /**
     * Horizontal rule under headers: px2Min tall in the light theme and px1Min otherwise, filled
     * with the theme border colour.
     */
    private View createDivider() {
        LinearLayout holder = new LinearLayout(env.activity);
        holder.setOrientation(LinearLayout.HORIZONTAL);
        int size = Settings.isLightTheme() ? env.px2Min : env.px1Min;
        holder.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, size));
        holder.setBackgroundColor(Settings.getThemeBorderColor2());
        return holder;
    }

    /**
     * Inclusive on both ends. loadDayTasks passes an end of start + 86,399,999 ms, so an
     * occurrence at the next midnight falls outside the day.
     */
    private boolean isInRange(long timeInMillis, long startOfDayUtc, long nextDayUtc) {
        return timeInMillis >= startOfDayUtc && timeInMillis <= nextDayUtc;
    }

    /**
     * Linear search that compares ids with equals, so existing.id must be non-null.
     */
    private boolean containsGoal(List<GoalRecord> goals, GoalRecord goal) {
        for (GoalRecord existing : goals) {
            if (existing.id.equals(goal.id)) {
                return true;
            }
        }
        return false;
    }

    /**
     * List publishes each goal row unindented and then all of its tasks at indent 1, with no
     * duplicate removal. Today and ByDate publish an indented goal row and then tasks at indent 3,
     * filtered through shownIds.
     */
    enum LoadMode {
        List, Today, ByDate
    }

    /**
     * Builds the list sections with TaskListBuilder and publishes each one with its header. sum is
     * never incremented, so the value returned here is 0.
     */
    private int loadSections() {
        TaskListBuilder sectionLoader =
                new TaskListBuilder(env.activity, env.dbAdapter, env.settingsHolder, env.prefs, env.firstDayOfWeek, env.density);
        List<app.model.TaskRow> sections = sectionLoader.openTaskRows();
        int sum = 0;
        for (app.model.TaskRow section : sections) {
            publishSection(section, true);
        }

        return sum;
    }

    /**
     * Goal sections whose goal already appears in loadedGoals are dropped entirely, header and
     * tasks both. canDuplicate controls only the header: loadListTasks passes false for a single
     * selected section because it has already published that section's title through
     * publishHeader.
     */
    private void publishSection(app.model.TaskRow item, boolean canDuplicate) {
        if (item.type == app.model.TaskRow.RowType.Goals) {
            if (containsGoalId(item.id))
                return;
            if (canDuplicate) {
                publishProgress(createSection(item));
            }
        } else {
            if (canDuplicate) {
                publishProgress(createSection(item));
            }
        }
        loadSectionTasks(item);
    }

    /**
     * Clears loadedGoals and shownIds first, even when the focus-page preference is off and 0 is
     * returned. The goals shown are the open parents of goal spans on the date, followed by
     * priority goals not yet present. The count returned is the number of goals, not tasks.
     */
    private int loadGoals(LoadMode mode, String dateStr) {
        loadedGoals = new ArrayList<>();
        shownIds = new ArrayList<>();
        if (!env.prefs.isDisplayFocusPage()) {
            return 0;
        }
        // An empty date falls back to the selected day from state, not the current date.
        if (DateTimeUtils.isNotEmpty(dateStr) == false) {
            dateStr = todayKey();
        }
        List<GoalRecord> goals = findChildGoals(dateStr);
        List<GoalRecord> prioritized = env.dbAdapter.getPriorityGoals();
        goals = mergeGoals(goals, prioritized);

        final int goalCount = goals.size();
        for (int i = 0; i < goalCount; ++i) {
            final GoalRecord goal = goals.get(i);
            // Background styles rotate with the position in the merged list; for example goal
            // index 5 takes style 5 % 4 = 1.
            goal.setBackgroundRes(Settings.getFocusBackground(i % 4));
            loadedGoals.add(goal);
            if (mode == LoadMode.Today) {
                loadTodayTasks(goal);
            } else if (mode == LoadMode.ByDate) {
                loadTasksByDate(goal, dateStr);
            } else {
                publishProgress(goalRow(goal, false));
                countGoalTasks(goal);
            }
        }

        return goalCount;
    }

    private int countGoalTasks(GoalRecord goal) {
        // The count is read before publishCursorRows, which consumes the cursor and closes it.
        final Cursor tasks = env.dbAdapter.queryTasksByAssignedGoal(goal.id, EgoTimerDatabase.defaultOrder, env.firstDayOfWeek);
        if (tasks != null) {
            final int count = tasks.getCount();
            publishCursorRows(tasks, 1, false);
            return count;
        }
        return 0;
    }

    /**
     * Same shape as loadTodayTasks but limited to the goal's tasks on dateStr: an indented goal
     * row, then rows at indent 3 with duplicates removed.
     */
    private int loadTasksByDate(GoalRecord goal, String dateStr) {
        final Cursor tasks = env.dbAdapter.getTasksForGoalOnDay(goal.id, dateStr, EgoTimerDatabase.defaultOrder, env.firstDayOfWeek);
        if (tasks != null) {
            final int count = tasks.getCount();
            publishProgress(goalRow(goal, true));
            publishCursorRows(tasks, 3, true);
            return count;
        }
        return 0;
    }

    /**
     * Queries every task assigned to the goal with no date limit. It differs from countGoalTasks
     * only in presentation: an indented goal row and indent-3 rows with duplicates removed.
     */
    private int loadTodayTasks(GoalRecord goal) {
        final Cursor tasks = env.dbAdapter.queryTasksByAssignedGoal(goal.id, EgoTimerDatabase.defaultOrder, env.firstDayOfWeek);
        if (tasks != null) {
            final int count = tasks.getCount();
            publishProgress(goalRow(goal, true));
            publishCursorRows(tasks, 3, true);
            return count;
        }
        return 0;
    }

    /**
     * Goal sections query by id and category sections by title, with an empty second argument. Any
     * other row type gets no cursor and yields 0 without publishing tasks.
     */
    private int loadSectionTasks(app.model.TaskRow item) {
        Cursor tasks = null;
        if (item.type == app.model.TaskRow.RowType.Goals) {
            tasks = env.dbAdapter.queryTasksByAssignedGoal(item.id, EgoTimerDatabase.defaultOrder, env.firstDayOfWeek);
        } else if (item.type == app.model.TaskRow.RowType.Categories) {
            tasks = env.dbAdapter.getTasksByCategoryAndGoal(item.title, "", env.firstDayOfWeek);
        }
        if (tasks != null) {
            final int count = tasks.getCount();
            publishCursorRows(tasks, 1, false);
            return count;
        }
        return 0;
    }

    private void loadTasks() {
        // A fresh map ensures that no day group from an earlier run is reused.
        dayGroups = new HashMap<>();
        if (viewState.getViewType() == CalendarItem.PanelViewType.Day) {
            state.extraB = loadDayTasks();
        } else {
            state.extraB = loadRangeTasks();
        }
    }

    /**
     * Two branches. In selected mode it shows "Today" with every open task from
     * queryTasksIncludeLater. Otherwise it shows a header for the chosen day, and only if
     * isFutureDay accepts that day it adds the tasks due then and the repeating tasks that land on
     * it. Both branches end with completed tasks for the date. The returned sum counts open,
     * repeating and completed rows.
     */
    private int loadDayTasks() {
        int sum = 0;
        String dateStr = DateTimeUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss", true);
        boolean showToday = state.isSelectedMode();
        if (showToday) {
            publishProgress(headerView(dateStr, true));
            Cursor today = env.dbAdapter.queryTasksIncludeLater(categoryFilter, weekStart, env.firstDayOfWeek);
            if (today != null) {
                int resCount = today.getCount();
                if (resCount > 0) {
                    sum += resCount;
                    // Indent 0 is passed, but with skipShown true publishCursorRows draws these
                    // rows at indent 1.
                    publishCursorRows(today, 0, true);
                } else {
                    today.close();
                    publishProgress(emptyMessage(true));
                }
            }
        } else {
            // Only year and day of year are replaced, so selected keeps the current time of day;
            // the break test below compares against that time.
            final Calendar selected = Calendar.getInstance();
            selected.set(Calendar.YEAR, state.selectedYear);
            selected.set(Calendar.DAY_OF_YEAR, state.selectedDay);
            final Calendar start = DateTimeUtils.copyCalendar(selected);
            long startTime = DateTimeUtils.getStartOfDayMillis(start);
            // 60*60*24*1000 = 86,400,000 ms; subtracting 1 gives the last millisecond of the day,
            // which fits easily in int arithmetic.
            long endTime = startTime + 60 * 60 * 24 * 1000 - 1;

            int weekday = env.settingsHolder.getDayOfWeek(selected);

            dateStr = DateTimeUtils.formatCalendarPattern(selected, "yyyy-MM-dd HH:mm:ss");
            String header = DateTimeUtils.formatMillisUtc(selected.getTimeInMillis(), "yyyy-MM-dd HH:mm:ss");
            publishProgress(headerView(header, false));
            // When isFutureDay rejects the selected day, neither open nor repeating tasks are
            // queried; only the completed section further down is filled.
            if (DateTimeUtils.isFutureDay(selected, false)) {
                Cursor res = env.dbAdapter.queryTasksForDay(dateStr, categoryFilter, weekday, env.firstDayOfWeek);
                if (res != null) {
                    int resCount = res.getCount();
                    if (resCount > 0) {
                        sum += resCount;
                        publishCursorRows(res, 0, true);
                    } else {
                        res.close();
                    }
                }

                // Rows here are not published as they are read; only those with a repeat interval
                // are stepped, and a row is published only when a step lands inside the selected
                // day.
                final Cursor cursor = env.dbAdapter.getOrderedTasks(dateStr, categoryFilter, env.firstDayOfWeek);

                if (cursor != null) {
                    if (cursor.getCount() > 0) {
                        final int title = cursor.getColumnIndex("title");
                        final int id = cursor.getColumnIndex("_id");
                        final int priority = cursor.getColumnIndex("priority");
                        final int dateGT = cursor.getColumnIndex("dateGT");
                        final int routineIndex = cursor.getColumnIndex("repeatXdays");
                        while (cursor.isAfterLast() == false) {
                            final TaskRow task = new TaskRow();
                            task.title = cursor.getString(title);
                            task.id = cursor.getString(id);
                            task.priority = DateTimeUtils.parseIntOrZero(cursor.getString(priority));
                            task.status = "newTask";
                            task.dateGT = cursor.getString(dateGT);
                            task.repeatXdays = cursor.getString(routineIndex);
                            // The stored start date is never tested itself; only dates at least
                            // one step after it count. Example: start day N, interval 7, selected
                            // day N+14. Steps reach N+7 (before the day, continue) and then N+14
                            // (inside the range, published).
                            if (DateTimeUtils.isNotEmpty(task.repeatXdays)) {
                                Calendar cal = DateTimeUtils.parseCalendar(task.dateGT, "yyyy-MM-dd HH:mm:ss", true);
                                int xDays = DateTimeUtils.parseIntOrZero(task.repeatXdays);
                                if (xDays != 0) {
                                    // step the repeating task forward until it passes the selected day
                                    int iterations = 0;
                                    // The cap bounds the walk. With a one-day interval it covers
                                    // 800 days, so a start date further back than that publishes
                                    // nothing.
                                    while (iterations < 800) {
                                        iterations++;
                                        // 30 is taken as one calendar month and 365 as one
                                        // calendar year; any other value is a plain number of
                                        // days.
                                        if (xDays == 30) {
                                            cal = DateTimeUtils.addMonths(cal, 1);
                                        } else if (xDays == 365) {
                                            cal.add(Calendar.YEAR, 1);
                                        } else {
                                            cal.add(Calendar.DATE, xDays);
                                        }
                                        // The range test comes before the break, so an occurrence
                                        // on the selected day is counted at any time of day.
                                        // selected carries the current time of day.
                                        if (isInRange(cal.getTimeInMillis(), startTime, endTime)) {
                                            publishProgress(taskRow(task, 1));
                                            sum++;
                                        }
                                        if (!cal.before(selected)) {
                                            break;
                                        }
                                    }
                                }
                            }
                            cursor.moveToNext();
                        }
                    }
                    cursor.close();
                }
                // The "no tasks for this date" text appears only on this future-day branch, when
                // neither query produced a row.
                if (sum == 0) {
                    publishProgress(emptyMessage(false));
                }
            }
        }

        // A spacer separates open tasks from the completed block only when some open row was
        // shown.
        if (sum > 0) {
            publishProgress(createGap());
        }

        // Today mode queries completed tasks with the current date formatted using the false flag;
        // other days reuse the selected date string built above.
        String paramDate = showToday ? DateTimeUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss", false) : dateStr;

        // Completed rows keep their stored status, so taskTitle strikes them through and taskIcon
        // leaves their icon empty. They are drawn at indent 0, and this count is added to the
        // returned sum.
        Cursor completed = env.dbAdapter.getCompletedTasksForDate(paramDate, env.firstDayOfWeek);
        if (completed != null) {
            int resCount = completed.getCount();
            sum += resCount;
            if (resCount > 0) {
                publishProgress(completedHeader());
                final int title = completed.getColumnIndex("title");
                final int id = completed.getColumnIndex("_id");
                final int priority = completed.getColumnIndex("priority");
                final int status = completed.getColumnIndex("status");
                while (completed.isAfterLast() == false) {
                    final TaskRow task = new TaskRow();
                    task.title = completed.getString(title);
                    task.id = completed.getString(id);
                    task.priority = DateTimeUtils.parseIntOrZero(completed.getString(priority));
                    task.status = completed.getString(status);
                    publishProgress(taskRow(task, 0));
                    completed.moveToNext();
                }
            }
            completed.close();
        }
        return sum;
    }

    /**
     * Formats the panel's range bounds and hands them, with the calendars themselves, to
     * loadPeriodTasks.
     */
    private int loadRangeTasks() {
        final Calendar start = viewState.getRangeStart();
        final Calendar end = viewState.getRangeEnd();

        String startStr = DateTimeUtils.formatCalendar(start, "yyyy-MM-dd HH:mm:ss");
        String endStr = DateTimeUtils.formatCalendar(end, "yyyy-MM-dd HH:mm:ss");

        return loadPeriodTasks(startStr, endStr, start, end);
    }

    /**
     * A range that touches or spans today shows "Today" with all open tasks, then dated and
     * routine tasks from tomorrow to the end. A range starting in the future shows dated tasks for
     * the whole range. A past range shows only completed tasks. The completed block always
     * follows, with a gap only if earlier rows were counted.
     */
    private int loadPeriodTasks(String startStr, String endStr, Calendar start, Calendar end) {
        int sum = 0;
        String now = DateTimeUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss", true);
        // Today is included when either bound is today, or when start is not in the future but end
        // is, meaning the range spans today.
        boolean includeToday = DateTimeUtils.isCalendarToday(start) || DateTimeUtils.isCalendarToday(end) || (DateTimeUtils.isFutureDay(start, false) == false && DateTimeUtils.isFutureDay(end, false));
        boolean includeDated = DateTimeUtils.isFutureDay(start, false);
        if (includeToday) {
            final Cursor today = env.dbAdapter.queryTasksIncludeLater(categoryFilter, weekStart, env.firstDayOfWeek);
            if (today != null) {
                final int count = today.getCount();
                if (count > 0) {
                    // The date string is ignored because headerView shows the "Today" label
                    // whenever its second argument is true.
                    publishProgress(headerView(now, true));
                    publishCursorRows(today, 1, false);
                    sum += count;
                } else {
                    today.close();
                }
            }
            sum += loadDateTasks(DateTimeUtils.getTomorrowString(), endStr, DateTimeUtils.getTomorrowStart(), end);
        } else if (includeDated) {
            sum += loadDateTasks(startStr, endStr, start, end);
        }
        sum += publishCompleted(startStr, endStr, sum);
        return sum;
    }

    /**
     * Mutates and returns the first list, appending priority goals whose id is not already
     * present. Because the check runs against the growing list, duplicates inside the priority
     * list are also skipped, and span goals stay first.
     */
    private List<GoalRecord> mergeGoals(List<GoalRecord> todays, List<GoalRecord> prioritized) {
        for (GoalRecord goal : prioritized) {
            if (containsGoal(todays, goal)) {
                continue;
            }
            todays.add(goal);
        }

        return todays;
    }

    /**
     * Header built by createListHeader; tapping it opens the category filter dialog.
     */
    private void publishHeader(String str) {
        publishProgress(createListHeader(str));
    }

    /**
     * On a category choice the row becomes state.dataLoader and state.loadTasks() reloads, but
     * only when a refresh target was supplied. The new-category and select-from-goals callbacks do
     * nothing.
     */
    private void showFilterDialog() {
        CategoryCallbacks callbacks = new CategoryCallbacks() {
            @Override
            public void onNewCategory(String str) {
            }

            @Override
            public void onCategorySelected(final app.model.TaskRow categoryRow) {
                state.dataLoader = categoryRow;
                if (refreshTarget != null) {
                    state.loadTasks();
                }
            }

            @Override
            public void onSelectFromGoals() {
            }
        };

        LayoutInflater inflater = (LayoutInflater) env.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final float pixelDensity = env.activity.getResources().getDisplayMetrics().density;
        CategoryDialog dialog = new CategoryDialog(env.contextActivity, env.dbAdapter, env.settingsHolder, env.prefs, callbacks,
                env.baseHeight, inflater, pixelDensity, env.firstDayOfWeek);
        dialog.showGoalsDialog(false, false, false, true, TaskListBuilder.InactiveMode.HideFeature);
    }

    /**
     * Returns false while loadedGoals is null, which is the case when only one section is loaded
     * and loadGoals never ran.
     */
    private boolean containsGoalId(String id) {
        if (loadedGoals == null) {
            return false;
        }
        for (GoalRecord goal : loadedGoals) {
            if (goal.id.equals(id)) {
                return true;
            }
        }
        return false;
    }

    private boolean containsShownId(String id) {
        if (shownIds != null) {
            for (String existing : shownIds) {
                if (existing.equals(id)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Reads from the cursor's current position to the end and then closes it, so callers must not
     * touch the cursor afterwards. With skipShown false every row is drawn at the given indent.
     * With it true, ids already in shownIds are skipped and new ones recorded. Indent 3 is kept
     * and any other indent becomes 1, so the 0 passed by loadDayTasks draws at indent 1.
     */
    private void publishCursorRows(Cursor cursor, int height, boolean skipShown) {
        int titleColumn = cursor.getColumnIndex("title");
        int idColumn = cursor.getColumnIndex("_id");
        int priorityColumn = cursor.getColumnIndex("priority");
        while (cursor.isAfterLast() == false) {
            final String title = cursor.getString(titleColumn);
            final String id = cursor.getString(idColumn);
            final String priority = cursor.getString(priorityColumn);
            final int p = DateTimeUtils.parseIntOrZero(priority);
            // status is left null, so the row is treated as open: it gets a priority icon and no
            // strike-through.
            final TaskRow task = new TaskRow();
            task.title = title;
            task.id = id;
            task.priority = p;
            if (skipShown == false) {
                publishProgress(taskRow(task, height));
            } else if (containsShownId(id) == false) {
                if (shownIds != null) {
                    shownIds.add(id);
                }
                publishProgress(taskRow(task, height == 3 ? height : 1));
            }
            cursor.moveToNext();
        }
        cursor.close();
    }

    /**
     * notCompletedSize only decides whether a spacer goes before the completed header. Completed
     * rows are drawn at indent 1, and the count of completed rows is returned for the caller to
     * add to its total.
     */
    private int publishCompleted(String startStr, String endStr, int notCompletedSize) {
        int sum = 0;
        Cursor completed = env.dbAdapter.getCompletedTasksBetween(startStr, endStr, env.firstDayOfWeek);
        if (completed != null) {
            int count = completed.getCount();
            if (count > 0) {
                sum += count;
                if (notCompletedSize > 0) {
                    publishProgress(createGap());
                }
                publishProgress(completedHeader());
                final int title = completed.getColumnIndex("title");
                final int id = completed.getColumnIndex("_id");
                final int priority = completed.getColumnIndex("priority");
                final int status = completed.getColumnIndex("status");
                while (completed.isAfterLast() == false) {
                    final TaskRow task = new TaskRow();
                    task.title = completed.getString(title);
                    task.id = completed.getString(id);
                    task.priority = DateTimeUtils.parseIntOrZero(completed.getString(priority));
                    task.status = completed.getString(status);
                    publishProgress(taskRow(task, 1));
                    completed.moveToNext();
                }
            }
            completed.close();
        }
        return sum;
    }

    /**
     * Places tasks into per-day groups for the range. Dated tasks go to the day of their dateGT.
     * Weekly routine tasks go to every day whose weekday they list. Every-X-days tasks are stepped
     * from their start date into the days they hit. The returned sum counts cursor rows, not
     * placements, so a routine task shown on three days counts once.
     */
    private int loadDateTasks(String startStr, String endStr, Calendar start, Calendar end) {
        int sum = 0;
        List<TaskRow> elements = new ArrayList<>();
        Cursor tasks = env.dbAdapter.getTasksInDateRange(startStr, endStr, categoryFilter, env.firstDayOfWeek);
        if (tasks != null) {
            sum = tasks.getCount();
            if (sum > 0) {
                int title = tasks.getColumnIndex("title");
                int id = tasks.getColumnIndex("_id");
                int priority = tasks.getColumnIndex("priority");
                int status = tasks.getColumnIndex("status");
                int dateGT = tasks.getColumnIndex("dateGT");
                while (tasks.isAfterLast() == false) {
                    final TaskRow task = new TaskRow();
                    task.title = tasks.getString(title);
                    task.id = tasks.getString(id);
                    task.priority = DateTimeUtils.parseIntOrZero(tasks.getString(priority));
                    task.status = tasks.getString(status);
                    task.dateGT = tasks.getString(dateGT);
                    elements.add(task);
                    tasks.moveToNext();
                }
            }
            tasks.close();
        }
        List<Integer> days = DateTimeUtils.getWeekdaysBetween(start, end);
        // The weekdays that occur in the range limit which routine tasks the query returns.
        tasks = env.dbAdapter.getRoutineTasks(startStr, endStr, categoryFilter, days, env.firstDayOfWeek);
        List<TaskRow> repeatX = new ArrayList<>();
        if (tasks != null) {
            int routineCount = tasks.getCount();
            sum += routineCount;
            if (routineCount > 0) {
                int title = tasks.getColumnIndex("title");
                int id = tasks.getColumnIndex("_id");
                int priority = tasks.getColumnIndex("priority");
                int status = tasks.getColumnIndex("status");
                int dateGT = tasks.getColumnIndex("dateGT");
                int monday = tasks.getColumnIndex("isRoutineMo");
                int tuesday = tasks.getColumnIndex("isRoutineTu");
                int wednesday = tasks.getColumnIndex("isRoutineWe");
                int thursday = tasks.getColumnIndex("isRoutineTh");
                int friday = tasks.getColumnIndex("isRoutineFr");
                int saturday = tasks.getColumnIndex("isRoutineSa");
                int sunday = tasks.getColumnIndex("isRoutineSu");
                int repeatXdays = tasks.getColumnIndex("repeatXdays");
                while (tasks.isAfterLast() == false) {
                    final TaskRow task = new TaskRow();
                    task.title = tasks.getString(title);
                    task.id = tasks.getString(id);
                    task.priority = DateTimeUtils.parseIntOrZero(tasks.getString(priority));
                    task.status = tasks.getString(status);
                    task.dateGT = tasks.getString(dateGT);
                    task.repeatXdays = tasks.getString(repeatXdays);
                    // Each weekday column must hold a string; only a case-insensitive "true" marks
                    // a day.
                    task.routineDays = routineDays(tasks.getString(monday), tasks.getString(tuesday), tasks.getString(wednesday), tasks.getString(thursday), tasks.getString(friday), tasks.getString(saturday), tasks.getString(sunday));
                    repeatX.add(task);
                    tasks.moveToNext();
                }
            }
            tasks.close();
        }
        // one bucket per day of the range, at most 35 days
        HashMap<DayKey, List<TaskRow>> weekTasks = new LinkedHashMap<>();
        Calendar cal = DateTimeUtils.copyCalendar(start);
        int iterations = 0;
        while (iterations < 35) {
            iterations++;
            // The loop stops once the cursor date reaches end; for a start at midnight and an end
            // exactly seven days later, seven buckets are created.
            if (!cal.before(end)) {
                break;
            }
            int day = cal.get(Calendar.DAY_OF_YEAR);
            int year = cal.get(Calendar.YEAR);
            int weekday = cal.get(Calendar.DAY_OF_WEEK);
            weekTasks.put(new DayKey(year, day, weekday), new ArrayList<TaskRow>());
            // Adding 1 to DAY_OF_WEEK advances one whole day and rolls over month and year
            // boundaries just as DATE does.
            cal.add(Calendar.DAY_OF_WEEK, 1);
        }

        for (TaskRow element : elements) {
            Calendar current = DateTimeUtils.parseCalendar(element.dateGT, "yyyy-MM-dd HH:mm:ss", true);
            int currentDay = current.get(Calendar.DAY_OF_YEAR);
            int currentYear = current.get(Calendar.YEAR);
            int weekday = current.get(Calendar.DAY_OF_WEEK);
            // Tasks dated outside the bucketed days find no list and are silently dropped.
            List<TaskRow> dayList = weekTasks.get(new DayKey(currentYear, currentDay, weekday));
            if (dayList != null) {
                dayList.add(element);
            }
        }

        for (Map.Entry<DayKey, List<TaskRow>> entry : weekTasks.entrySet()) {
            DayKey key = entry.getKey();
            List<TaskRow> tasksForDay = entry.getValue();
            // The same TaskRow object may be placed in several day lists; setting its status to
            // "newTask" keeps routine rows drawn as open on every day.
            for (TaskRow routine : repeatX) {
                if (routine.hasRoutineDay(key.dayOfWeek)) {
                    routine.status = "newTask";
                    tasksForDay.add(routine);
                }
            }
        }
        long startTime = start.getTimeInMillis();
        long endTime = end.getTimeInMillis();
        for (TaskRow element : repeatX) {
            if (DateTimeUtils.isNotEmpty(element.repeatXdays)) {
                Calendar cal2 = DateTimeUtils.parseCalendar(element.dateGT, "yyyy-MM-dd HH:mm:ss", true);
                int xDays = DateTimeUtils.parseIntOrZero(element.repeatXdays);
                if (xDays == 0) {
                    continue;
                }
                int iterations2 = 0;
                while (iterations2 < 800) {
                    iterations2++;
                    if (xDays == 30) {
                        cal2 = DateTimeUtils.addMonths(cal2, 1);
                    } else if (xDays == 365) {
                        cal2.add(Calendar.YEAR, 1);
                    } else {
                        cal2.add(Calendar.DATE, xDays);
                    }
                    // Unlike loadDayTasks, the loop breaks before the range test, so an occurrence
                    // at or after end is never placed.
                    if (!cal2.before(end)) {
                        break;
                    }
                    if (isInRange(cal2.getTimeInMillis(), startTime, endTime)) {
                        int key2 = cal2.get(Calendar.YEAR);
                        int day2 = cal2.get(Calendar.DAY_OF_YEAR);
                        int weekday2 = cal2.get(Calendar.DAY_OF_WEEK);
                        List<TaskRow> dayList2 = weekTasks.get(new DayKey(key2, day2, weekday2));
                        if (dayList2 != null) {
                            element.status = "newTask";
                            dayList2.add(element);
                        }
                    }
                }
            }
        }
        // Days with no tasks never call dayGroup, so they get no header. Each row is published
        // with its group as a second argument, so onProgressUpdate adds it to that group rather
        // than to container.
        for (Map.Entry<DayKey, List<TaskRow>> entry : weekTasks.entrySet()) {
            DayKey key = entry.getKey();
            List<TaskRow> tasksForDay = entry.getValue();
            for (TaskRow task : tasksForDay) {
                ViewGroup day = dayGroup(key, task.dateGT);
                publishProgress(taskRow(task, 1), day);
            }
        }
        return sum;
    }


    /**
     * For each goal span returned for the date (passed as both bounds), it looks up the span's
     * parent goal. Only parents with status "newGoal" are kept, marked as coming from a span and
     * tagged with the span's id. Each parent cursor is closed before moving on.
     */
    private List<GoalRecord> findChildGoals(String dateStr) {
        List<GoalRecord> selected = new ArrayList<>();
        final Cursor res = env.dbAdapter.getGoalSpansBetween(dateStr, dateStr);
        while (res.isAfterLast() == false) {
            final String id = res.getString(res.getColumnIndex("_id"));
            final String response = res.getString(res.getColumnIndex("parent"));
            final Cursor result = env.dbAdapter.getGoalById(response);
            if (result.getCount() > 0) {
                final String resID = result.getString(result.getColumnIndex("_id"));
                final String title = result.getString(result.getColumnIndex("title"));
                final String rank = result.getString(result.getColumnIndex("rank"));
                final String status = result.getString(result.getColumnIndex("status"));
                final String parent = result.getString(result.getColumnIndex("parent"));
                final int isShared = result.getInt(result.getColumnIndex("isShared"));
                if (status != null && status.equals("newGoal")) {
                    GoalRecord goal = new GoalRecord(resID, title, rank, parent, isShared);
                    goal.markAsGoalSpan();
                    goal.goalSpanId = id;
                    selected.add(goal);
                }
            }
            result.close();
            res.moveToNext();
        }
        res.close();

        return selected;
    }

    private View completedHeader() {
        return sectionHeader(env.activity.getString(R.string.CompletedTasks));
    }

    /**
     * Formats the selected day from state; the time part is the current time of day.
     */
    private String todayKey() {
        final Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, state.selectedYear);
        cal.set(Calendar.DAY_OF_YEAR, state.selectedDay);
        return DateTimeUtils.formatCalendarPattern(cal, "yyyy-MM-dd HH:mm:ss");
    }

    /**
     * When today is true the date string is ignored and the "Today" label is shown.
     */
    private View headerView(String dateStr, boolean today) {
        return sectionHeader(today ? env.activity.getString(R.string.Today) : env.settingsHolder.formatDayOfMonthString(dateStr, "yyyy-MM-dd HH:mm:ss", true));
    }

    private View dayHeader(DayKey day) {
        return sectionHeader(env.settingsHolder.formatDayOfMonth(day.toCalendar()));
    }

    /**
     * Setting hasHeader here gives the next section or goal row a top margin.
     */
    private View sectionHeader(String title) {
        final LinearLayout holder = createSectionLayout(null);
        holder.addView(createHeader(title));
        holder.addView(createDivider());
        hasHeader = true;
        return holder;
    }

    /**
     * Creates a day's container on first use and publishes it to container before caching it.
     * Progress updates run in the order posted, so the group is attached before any row is added
     * to it. Later calls for the same day return the cached group.
     */
    private ViewGroup dayGroup(DayKey day, String dateStr) {
        ViewGroup dayView = dayGroups.get(day);
        if (dayView != null) {
            return dayView;
        }
        LinearLayout holder = new LinearLayout(env.activity);
        holder.setOrientation(LinearLayout.VERTICAL);
        holder.setLayoutParams(rowParams);
        holder.addView(dayHeader(day));
        publishProgress(holder);
        dayGroups.put(day, holder);
        return holder;
    }

    /**
     * The parameter hasHeader shadows the field. The field adds a top margin when something was
     * published earlier; the parameter indents the row by px10Min. Goals from a span show the span
     * image instead of the goal button, and the breadcrumb line is hidden when it is empty.
     * Finally the field is set to true.
     */
    private View goalRow(final GoalRecord item, boolean hasHeader) {
        LayoutInflater li = (LayoutInflater) env.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View inflatedLayout = li.inflate(R.layout.focus_row_exp, null);
        View holder = inflatedLayout.findViewById(R.id.llRowHolderOuter);
        LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) holder.getLayoutParams();
        if (this.hasHeader) {
            param.topMargin = env.px5Min;
        }
        param.bottomMargin = env.px2Min;
        if (hasHeader) {
            holder.setPadding(env.px10Min, 0, 0, 0);
        } else {
            holder.setPadding(0, 0, 0, 0);
        }
        TextView txt = (TextView) inflatedLayout.findViewById(R.id.txtTitle);
        txt.setTypeface(env.typefaceBold);
        txt.setTextColor(Settings.getHintColor(item.isNow));
        txt.setTextSize(TypedValue.COMPLEX_UNIT_SP, env.isTaskMode ? 18 : 14);

        TextView right = (TextView) inflatedLayout.findViewById(R.id.txtParent);
        right.setTextSize(TypedValue.COMPLEX_UNIT_SP, env.isTaskMode ? 14 : 10);
        right.setTypeface(env.typefaceRegular);
        right.setTextColor(Settings.getHintColor(item.isNow));

        txt.setText(item.title);

        final View imgHolder = inflatedLayout.findViewById(R.id.llRowHolder);
        ImageView imgView = (ImageView) inflatedLayout.findViewById(R.id.imgGoalSpan);
        final ImageView imgGoalBtn = (ImageView) inflatedLayout.findViewById(R.id.imgGoal);
        if (item.fromGoalSpan) {
            imgView.setVisibility(View.VISIBLE);
            imgView.setImageResource(Settings.getFocusGoalSpanDrawable());
            imgGoalBtn.setVisibility(View.GONE);
        } else {
            if (Settings.isLightTheme()) {
                imgGoalBtn.setImageResource(R.drawable.focus_goal);
            }
            imgGoalBtn.setVisibility(View.VISIBLE);
            imgView.setVisibility(View.GONE);
        }

        String str = env.settingsHolder.getBreadcrumb(item.id, false);
        if (str != null && str.length() > 0) {
            right.setText(str);
            right.setVisibility(View.VISIBLE);
        } else {
            right.setVisibility(View.GONE);
        }

        imgHolder.setBackgroundResource(item.backgroundRes);
        imgHolder.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Down shows the pressed background and a move restores the goal's own style.
                // Returning false lets the click and long-click listeners still fire.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    touchX = event.getX();
                    touchY = event.getY();
                    v.setBackgroundResource(R.drawable.bg_shape_selector);
                } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    v.setBackgroundResource(item.backgroundRes);
                } else {
                    return false;
                }
                return false;
            }
        });

        imgHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setBackgroundResource(item.backgroundRes);
                goalListener.open(item.id);
            }
        });

        imgHolder.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                v.setBackgroundResource(item.backgroundRes);
                // The second element tells the menu handler that the id belongs to a goal.
                String[] args = new String[]{item.id, "goal"};
                goalListener.showMenu(args);
                return true;
            }
        });

        this.hasHeader = true;
        return inflatedLayout;
    }

    private View createIcon() {
        ImageView img = new ImageView(env.activity);
        img.setImageResource(Settings.getGoalIcon());
        img.setLayoutParams(new LinearLayout.LayoutParams(env.px20Min, env.px20Min));
        return img;
    }

    /**
     * Last ACTION_DOWN position recorded by every row's touch listener; only taskRow reads it back
     * to compare against the touch slop.
     */
    float touchX, touchY;

    /**
     * Vertical section container with a top margin once anything has been published. When a row is
     * given it installs a category long-click menu, but createSection replaces that listener with
     * its own.
     */
    private LinearLayout createSectionLayout(final app.model.TaskRow task) {
        final LinearLayout holder = new LinearLayout(env.activity);
        holder.setGravity(Gravity.CENTER_VERTICAL);
        holder.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        if (hasHeader) {
            param.topMargin = env.px5Min;
        }
        param.bottomMargin = env.px1Min;
        holder.setLayoutParams(param);
        if (task != null) {
            holder.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    String[] args = new String[]{task.id, "category"};
                    goalListener.showMenu(args);
                    return true;
                }
            });
        }
        return holder;
    }

    /**
     * Goal sections get an icon before the title through createTitleRow. A click opens the
     * category or the goal according to the row type, and a long click shows the matching menu;
     * other row types do nothing.
     */
    private View createSection(final app.model.TaskRow task) {
        final LinearLayout holder = createSectionLayout(task);
        holder.addView(createTitleRow(task.title, task.type == app.model.TaskRow.RowType.Goals));
        holder.addView(createDivider());
        holder.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    touchX = event.getX();
                    touchY = event.getY();
                    v.setBackgroundResource(R.drawable.bg_shape_selector);
                } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    v.setBackgroundResource(0);
                }
                return false;
            }
        });
        holder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setBackgroundResource(0);
                if (task.type == app.model.TaskRow.RowType.Categories) {
                    categoryListener.open(task.id);
                } else if (task.type == app.model.TaskRow.RowType.Goals) {
                    goalListener.open(task.id);
                }
            }
        });
        holder.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                v.setBackgroundResource(0);
                if (task.type == app.model.TaskRow.RowType.Categories) {
                    String[] args = new String[]{task.id, "category"};
                    categoryListener.showMenu(args);
                } else if (task.type == app.model.TaskRow.RowType.Goals) {
                    String[] args = new String[]{task.id, "goal"};
                    goalListener.showMenu(args);
                }
                return true;
            }
        });
        return holder;
    }

    private View createListHeader(String title) {
        final LinearLayout holder = createSectionLayout(null);
        final TextView header = createHeader(title);
        holder.addView(header);
        holder.addView(createDivider());

        holder.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    touchX = event.getX();
                    touchY = event.getY();
                    v.setBackgroundResource(R.drawable.bg_shape_selector);
                } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    v.setBackgroundResource(0);
                }
                return false;
            }
        });
        holder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setBackgroundResource(0);
                showFilterDialog();
            }
        });
        return holder;
    }

    /**
     * 5x5 spacer whose 15-pixel-unit top margin supplies the visible gap.
     */
    private View createGap() {
        View emptyView = new View(env.activity);
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(env.px5Min, env.px5Min);
        param.topMargin = env.px15Min;
        emptyView.setLayoutParams(param);
        return emptyView;
    }

    /**
     * An icon is set only for non-completed tasks with priority 3, 2 or 1. Completed tasks and any
     * other priority, including the 0 from an unparsable value, get an empty ImageView that still
     * takes its slot.
     */
    private View taskIcon(TaskRow task) {
        ImageView view = new ImageView(env.activity);
        if (task.status == null || task.status.equals("completed") == false) {
            if (task.priority == 3) {
                view.setImageResource(Settings.getTinyPriorityAIcon());
            } else if (task.priority == 2) {
                view.setImageResource(Settings.getPriorityTinyIcon());
            } else if (task.priority == 1) {
                view.setImageResource(Settings.getPriorityTinyIcon2());
            }
        }
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        param.topMargin = param.bottomMargin = env.px1Min;
        view.setLayoutParams(param);

        return view;
    }

    /**
     * Returns Calendar weekday constants in Monday-to-Sunday order, matching the DAY_OF_WEEK
     * values that DayKey stores.
     */
    private List<Integer> routineDays(String monday, String tuesday, String wednesday, String thursday, String friday, String saturday, String sunday) {
        List<Integer> days = new ArrayList<>();
        if (monday.equalsIgnoreCase("true")) {
            days.add(Calendar.MONDAY);
        }
        if (tuesday.equalsIgnoreCase("true")) {
            days.add(Calendar.TUESDAY);
        }
        if (wednesday.equalsIgnoreCase("true")) {
            days.add(Calendar.WEDNESDAY);
        }
        if (thursday.equalsIgnoreCase("true")) {
            days.add(Calendar.THURSDAY);
        }
        if (friday.equalsIgnoreCase("true")) {
            days.add(Calendar.FRIDAY);
        }
        if (saturday.equalsIgnoreCase("true")) {
            days.add(Calendar.SATURDAY);
        }
        if (sunday.equalsIgnoreCase("true")) {
            days.add(Calendar.SUNDAY);
        }
        return days;
    }

    /**
     * height is an indent level: 1 gives px10Min, 2 gives px20Min, 3 gives px30Min, and any other
     * value gives px5Min of left padding. The touch listener stores the row in state.dividerView
     * and highlights it. A click records the task id and row view in state before opening the
     * task.
     */
    private LinearLayout taskRow(final TaskRow task, final int height) {
        final LinearLayout holder = new LinearLayout(env.activity);
        holder.setOrientation(LinearLayout.HORIZONTAL);
        holder.setPadding(height == 1 ? env.px10Min : height == 2 ? env.px20Min : height == 3 ? env.px30Min : env.px5Min, 0, env.px5Min, 0);
        holder.setGravity(Gravity.CENTER_VERTICAL);
        holder.addView(taskIcon(task));
        holder.addView(taskTitle(task));
        holder.setId(rowViewId);
        holder.setBackgroundResource(0);

        holder.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    touchX = event.getX();
                    touchY = event.getY();
                    state.dividerView = holder;
                    v.setBackgroundResource(R.drawable.bg_shape_selector_cornered);
                } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    float x = event.getX();
                    float y = event.getY();
                    int diffX = (int) Math.abs(touchX - x);
                    int diffY = (int) Math.abs(touchY - y);
                    // The highlight is cleared only once the finger has moved past the slop in
                    // either axis, so a small jitter keeps the pressed look.
                    if (diffX > TouchFeedbackListener.defaultSlop || diffY > TouchFeedbackListener.defaultSlop) {
                        v.setBackgroundResource(0);
                    }
                } else {
                    return false;
                }
                return false;
            }
        });

        holder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                state.title = task.id;
                state.topView = holder;
                taskListener.open(task.id);
                v.setBackgroundResource(0);
            }
        });


        holder.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                v.setBackgroundResource(0);
                taskListener.showMenu(task.id);
                // The 40 ms vibration on long press is skipped on tablets.
                if (DeviceUtils.isTablet(env.activity) == false) {
                    Vibrator v2 = (Vibrator) env.activity.getSystemService(Context.VIBRATOR_SERVICE);
                    v2.vibrate(40);
                }
                return true;
            }
        });

        return holder;
    }

    /**
     * Smaller than createHeader (18/14 sp against 22/16 sp) and indented by px10Min, so section
     * titles sit under list headers.
     */
    private TextView createSubtitle(String title) {
        TextView txt = new TextView(env.activity);
        txt.setText(title);
        txt.setTypeface(env.typefaceBold);
        txt.setPadding(env.px10Min, env.px2Min, env.px5Min, env.px2Min);
        txt.setTextColor(Settings.getThemeHighlightColor());
        txt.setTextSize(TypedValue.COMPLEX_UNIT_SP, env.isTaskMode ? 18.0F : 14.0F);

        return txt;
    }

    private TextView createHeader(String title) {
        TextView txt = new TextView(env.activity);
        txt.setText(title);
        txt.setTypeface(env.typefaceBold);
        txt.setPadding(env.px5Min, env.px2Min, env.px5Min, env.px2Min);
        txt.setTextColor(Settings.getThemeHighlightColor());
        txt.setTextSize(TypedValue.COMPLEX_UNIT_SP, env.isTaskMode ? 22.0F : 16.0F);

        return txt;
    }

    /**
     * Indented titles put the goal icon before the subtitle in a horizontal row; otherwise the
     * subtitle stands alone.
     */
    private View createTitleRow(String title, boolean indented) {
        View titleView = null;
        if (indented) {
            LinearLayout holder = null;

            holder = new LinearLayout(env.activity);
            holder.setGravity(Gravity.CENTER_VERTICAL);
            holder.setOrientation(LinearLayout.HORIZONTAL);
            holder.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
            holder.addView(createIcon());
            holder.addView(createSubtitle(title));
            titleView = holder;
        } else {
            titleView = createSubtitle(title);
        }

        return titleView;
    }

    /**
     * Tapping the message calls listener.open(null), the same action as tapping an empty part of
     * the container.
     */
    private View emptyMessage(boolean today) {
        TextView empty = new TextView(env.activity);
        empty.setText(today ? env.activity.getString(R.string.NoTasksToday) : env.activity.getString(R.string.NoTasksForDate));
        empty.setTypeface(env.typefaceRegular);
        empty.setPadding(env.px25Min, 0, 0, 0);
        empty.setTextColor(Settings.getTextColorDefault());
        empty.setTextSize(TypedValue.COMPLEX_UNIT_SP, env.isTaskMode ? 18 : 14);
        empty.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.open(null);
                }
            }
        });
        return empty;
    }

    private TextView taskTitle(TaskRow task) {
        TextView txt = new TextView(env.activity);
        txt.setText(task.title);
        txt.setTypeface(env.typefaceRegular);
        txt.setPadding(env.px5Min, 0, 0, 0);
        txt.setTextColor(Settings.getBlueColor());
        int size = env.isTaskMode ? 18 : 14;
        if (task.status != null && task.status.equals("completed")) {
            txt.setPaintFlags(txt.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        }
        txt.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
        return txt;
    }

    /**
     * Runs on the UI thread after doInBackground returns; it clears the busy flag and tells the
     * callback that the agenda is built.
     */
    @Override
    protected void onPostExecute(Void arg) {
        this.loading = false;
        if (callback != null) {
            callback.onAgendaLoaded();
        }
    }

    /**
     * Also installed as the container's click handler, so this needs a non-null container even
     * though the constructor accepts null.
     */
    public void setListener(final ViewFactory listener) {
        this.listener = listener;
        container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.open(null);
                }
            }
        });
    }

    /**
     * Refreshes the last-started dates before any row is built. Modes other than Tasks_ByDate and
     * Tasks_ByList publish nothing and leave state.extraB unchanged.
     */
    @Override
    protected Void doInBackground(Void... params) {
        env.settingsHolder.loadLastStartedDates();
        hasHeader = false;
        if (mode == AppSettings.ExpViewMode.Tasks_ByDate) {
            loadTasks();
        } else if (mode == AppSettings.ExpViewMode.Tasks_ByList) {
            state.extraB = loadListTasks();
        }
        return null;
    }

    /**
     * With no selection or an "All" selection it shows goals first and then every section;
     * otherwise it shows only the chosen section under its own title. It always returns 0, so list
     * mode writes 0 to state.extraB.
     */
    private int loadListTasks() {
        if (state.dataLoader == null || state.dataLoader.type == app.model.TaskRow.RowType.All) {
            publishHeader(env.activity.getString(R.string.AllTasks));
            loadGoals(LoadMode.List, "");
            loadSections();
        } else {
            publishHeader(state.dataLoader.title);
            publishSection(state.dataLoader, false);
        }
        return 0;
    }

    @Override
    protected void onProgressUpdate(Object... strings) {
        // The first argument is always the view; an optional second argument is the group to
        // append it to. Nothing is attached after the task has been cancelled.
        View view = (View) strings[0];
        if (isCancelled() == false) {
            if (strings.length > 1) {
                ((ViewGroup) strings[1]).addView(view);
            } else {
                container.addView(view);
            }
            AnimationUtils2.fadeInVisible(view, 300);
        }
    }

}
