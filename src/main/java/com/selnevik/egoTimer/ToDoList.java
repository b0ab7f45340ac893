/*
 * Shows the tasks chosen by a shared TaskFilter in a drag-sortable list and applies batch status
 * changes to the rows selected in it. onCreate builds the filter from saved settings and the
 * launching intent, then wires the row helper, the slide-in category panel and the batch buttons.
 * Reloads from onResume, showList, applyToSelected, refreshAfter and the sharings callback all go
 * through refreshTasks, which queries the database and swaps the new cursor into the adapter. The
 * filter's selection collections drive the batch bar, and dragState with the list's drag switch
 * lets a long-press reorder run, which moveItem ends by writing a new sort number and queuing the
 * task for cloud sync.
 */
package com.selnevik.egoTimer;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selnevik.egoTimer.Cloud.CloudSync.SyncTable;
import com.selnevik.egoTimer.DragSortListView.DragFloatViewBuilder;
import com.selnevik.egoTimer.DragSortListView.DragSortCursorAdapter;
import com.selnevik.egoTimer.DragSortListView.DragSortListView;
import com.selnevik.egoTimer.Edit.EditAppointment;
import com.selnevik.egoTimer.Edit.EditTask;
import com.selnevik.egoTimer.SideActivities.StickerPicker;
import com.selnevik.egoTimer.UI.SliderHolder;
import com.selnevik.egoTimerPlus.R;

import app.callback.Callback;
import app.model.TaskRow;
import app.ui.CategoryPanel;
import app.ui.TaskAdder.ItemKind;
import app.ui.TaskColumns;
import app.ui.TaskFilter;
import app.ui.TaskListRowHelper;
import app.util.DateTimeUtils;
import app.util.SharingsLogHelper;
import calendar.CalendarStore;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The task list ("Tasks" start screen). Lists the tasks of the current TaskFilter (Today, all
 * open, completed, assigned, inactive, or one list or goal chosen in the slide-in CategoryPanel),
 * binds each row through TaskListRowHelper, lets rows be selected for batch actions and reordered
 * by long-press drag.
 */
public class ToDoList extends Activity_Template1 {

    /** Whether a drag reorder is under way; rows ignore taps while it is. */
    public static class DragState {
        /**
         * In this class the flag changes only through setReorderActive, together with the list's
         * drag switch.
         */
        public boolean active;
    }

    public DragSortListView listView;
    public TextView selectedCountView;
    public DragState dragState = new DragState();

    /**
     * Holds the list mode, the list or goal restriction, the sort key and the current selection;
     * the query, the row binding and the cleanup intent all read it.
     */
    TaskFilter filter;
    TaskListRowHelper rowHelper;
    TaskListAdapter adapter;
    /**
     * The cursor last handed to the adapter; closed in onDestroy.
     */
    Cursor cursor;
    /**
     * Column indexes of the current cursor, rebuilt with each new cursor so bindView reads the
     * right columns.
     */
    TaskColumns columns;
    CategoryPanel categoryPanel;
    View actionButtons;
    TextView listTitle;
    /**
     * Set by readTaskExtras and consumed by the next onResume, which opens the task adder once.
     */
    boolean openAdderOnResume;
    /**
     * Date from the currDateString extra, preset in the adder when it opens; null when the extra
     * is absent.
     */
    Calendar presetDate;

    /** Cursor adapter over the task cursor; rows are built and bound by TaskListRowHelper. */
    class TaskListAdapter extends DragSortCursorAdapter {
        TaskListAdapter(Context context, Cursor c) {
            super(context, c, false);
        }

        @Override
        public View newView(Context context, Cursor c, ViewGroup parent) {
            // Row views are reused by the list, so every per-task value has to be set in bindView,
            // not here.
            return rowHelper.createRowView();
        }

        @Override
        public void bindView(View view, Context context, Cursor c) {
            // selectAllEnabled is passed on every bind so each row follows the current selection
            // mode.
            rowHelper.bindRow(view, context, c, columns, filter.selectAllEnabled);
        }

        /**
         * A dropped row takes the sorting place of the row it lands on, or the place after it when
         * moved down; setTaskSorting has the sort service move the tasks from that place onward.
         */
        @Override
        public void moveItem(int from, int to) {
            // A drop on its own place writes nothing, but the adapter still records the move and
            // drag is still switched off.
            if (from != to) {
                String id = Long.toString(getItemId(from));
                String target = Long.toString(getItemId(to));
                // Example: moving row 2 down onto row 5 whose sorting number is 40 writes 41 for
                // the dragged task; moving row 5 up onto row 2 with number 10 writes 10.
                cloudSync.setTaskSorting(id, database.getTaskSortingNumber(target) + (from < to ? 1 : 0));
                notifyTaskChanged(id);
            }
            // The adapter updates its position mapping, read by mapPosition, so the list shows the
            // new order before the next query.
            super.moveItem(from, to);
            // Each drop ends reorder mode; the next reorder needs another long-press.
            setReorderActive(false);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.todolist);

        listView = (DragSortListView) findViewById(android.R.id.list);
        selectedCountView = (TextView) findViewById(R.id.txtSelectedItem);
        actionButtons = findViewById(R.id.llActionButtons);
        listTitle = (TextView) findViewById(R.id.txtCategoryHeader);

        // Tells the filter whether the panel is open; categoryPanel is still null here and is
        // created further down, hence the null check.
        filter = new TaskFilter(prefs, () -> categoryPanel != null && categoryPanel.isOpen());
        filter.loadFromSettings();
        // Intent extras are read after the saved settings so they override them, and
        // updateListType then derives the list type from the final mode.
        readTaskExtras(getIntent());
        filter.updateListType();

        rowHelper = new TaskListRowHelper(this, database, cloudSync, prefs, density, filter, inflater,
                new CalendarStore(this), 0);

        listView.setFloatViewManager(new DragFloatViewBuilder(listView));
        // Drag stays off until a long-press turns it on through setReorderActive, so ordinary
        // swipes scroll the list.
        listView.setDragEnabled(false);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Tap handling belongs to the row helper; the tapped view is passed both as the
                // row group and as the touched view.
                rowHelper.onRowTapped((ViewGroup) view, view, position);
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Manual order applies only to the unsorted lists; select-all modes refuse it.
                if (filter.selectAllEnabled || filter.sortingKey.length() > 0) {
                    return false;
                }
                // Drag is switched on first because the list starts with dragging off; startDrag's
                // result becomes the long-click result.
                setReorderActive(true);
                return listView.startDrag(position);
            }
        });

        categoryPanel = new CategoryPanel(this, database, cloudSync, prefs,
                (SliderHolder) findViewById(R.id.llCategory),
                (LinearLayout) findViewById(R.id.llListContainer), density, new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // The listener consumes every touch on the panel's rows but acts only on a
                        // release over a view tagged with a TaskRow, switching the list and
                        // sliding the panel out.
                        if (event.getAction() == MotionEvent.ACTION_UP && v.getTag() instanceof TaskRow) {
                            showList((TaskRow) v.getTag());
                            categoryPanel.slideOut();
                        }
                        return true;
                    }
                }, null, prefs.getCloudUserId());
        // The panel starts hidden; openMainMenu shows it.
        categoryPanel.hide();

        findViewById(R.id.btnCategory).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openMainMenu(true);
            }
        });
        findViewById(R.id.btnCleanUp).setOnClickListener(v -> openCleanup());
        setupActionButtons();
        // Runs last because it needs actionButtons; it hides the batch bar until rows are
        // selected, and its adapter notify does nothing yet since no adapter exists.
        resetFilterLayout();
    }

    /** Opens the cleanup flow over the tasks of the current list. */
    void openCleanup() {
        Intent i = new Intent(this, CleanupTasks.class);
        i.putExtra("origin", "ToDoList");
        i.putExtra("cleanup_filter", filter.listType);
        i.putExtra("cleanup_state", filter.mode.toString());
        i.putExtra("cleanup_category", filter.filterText);
        // The goal id travels as the sortField value under the cleanup_assGoalId key.
        i.putExtra("cleanup_assGoalId", filter.sortField);
        startActivity(i);
    }

    /**
     * TasksShown picks the list mode (widgets send "Today"); ACTION_ADD_TASK and quick_add open the
     * adder for a new task, dated currDateString when given.
     */
    private void readTaskExtras(Intent intent) {
        if (intent.hasExtra("TasksShown")) {
            filter.setModeByName(DateTimeUtils.nullToEmpty(intent.getStringExtra("TasksShown")));
            // Widget launches also clear completed-hiding and any list or goal restriction, so the
            // chosen mode is shown unrestricted.
            if ("true".equals(intent.getStringExtra("IsfromWidget"))) {
                filter.hideCompleted = false;
                filter.filterText = "";
                filter.sortField = "";
            }
        }
        if (intent.hasExtra("currDateString")) {
            // The extra is parsed as yyyy-MM-dd HH:mm:ss; its year, zero-based Calendar month and
            // day go into the inherited date fields.
            presetDate = DateTimeUtils.parseCalendar(intent.getStringExtra("currDateString"),
                    "yyyy-MM-dd HH:mm:ss", false);
            year = presetDate.get(Calendar.YEAR);
            month = presetDate.get(Calendar.MONTH);
            day = presetDate.get(Calendar.DAY_OF_MONTH);
        }
        if ("true".equals(intent.getStringExtra("ACTION_ADD_TASK"))
                || "true".equals(intent.getStringExtra("quick_add"))) {
            // The extras are removed so a later read of this intent does not open the adder a
            // second time.
            intent.removeExtra("ACTION_ADD_TASK");
            intent.removeExtra("quick_add");
            openAdderOnResume = true;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        loadSettings();
        // No position is kept here, so the list starts at the top; the panel rows reload only if
        // the panel is open.
        refreshTasks(false, true);
        if (openAdderOnResume) {
            // Cleared first so the adder opens once per request, not on every resume.
            openAdderOnResume = false;
            adder.setItemKind(ItemKind.Task);
            adder.openAdder(true);
            if (presetDate != null) adder.setPresetDate(presetDate);
            // Reporting the adder as open hides the category panel if it is showing.
            setAdderOpen(true, true);
        }
        SharingsLogHelper.onSharingsScreenShown(this, database, prefs, cloudSync, true, new Callback() {
            @Override
            public void onResult(Object result) {
                // Reloads keeping the scroll position once the sharings screen reports a result.
                refreshTasks(true, true);
            }
        });
    }

    @Override
    public void onDestroy() {
        // The timer service is detached and the last cursor closed before the superclass teardown.
        mTimerService.detach(this);
        if (cursor != null) {
            cursor.close();
        }
        super.onDestroy();
    }

    /** Switches the list to the Today/All/Completed/Assigned/Inactive row, a list or a goal. */
    void showList(TaskRow row) {
        // List and goal restrictions are cleared first so only the chosen row's restriction
        // applies.
        filter.hideCompleted = false;
        filter.filterText = "";
        filter.sortField = "";
        switch (row.type) {
            case Today:
                filter.setMode(TaskFilter.ListMode.Today);
                break;
            case Completed:
                filter.setMode(TaskFilter.ListMode.Completed);
                break;
            case Assigned:
                filter.setMode(TaskFilter.ListMode.Assigned);
                break;
            case InactiveTasks:
                filter.setMode(TaskFilter.ListMode.InactiveForFilter);
                break;
            case Categories:
                filter.setMode(TaskFilter.ListMode.AllOpen);
                filter.hideCompleted = true;
                // A list row restricts by its title; a goal row, below, restricts by its id kept
                // in sortField.
                filter.filterText = row.title;
                break;
            case Goals:
                filter.setMode(TaskFilter.ListMode.AllOpen);
                filter.hideCompleted = true;
                filter.sortField = row.id;
                break;
            default:
                // Any other row type shows all open tasks.
                filter.setMode(TaskFilter.ListMode.AllOpen);
        }
        filter.updateListType();
        // The new filter is saved, the selection is dropped because row positions change, and the
        // list reloads from the top.
        filter.saveToSettings();
        resetFilterLayout();
        refreshTasks(false, false);
    }

    /**
     * Completed mode queries completed, all mode allIncludingInactiveCompleted, any other mode its
     * listType.
     */
    private String taskFilterName() {
        if (filter.isCompletedMode()) return "completed";
        if (filter.isAllMode()) return "allIncludingInactiveCompleted";
        return filter.listType;
    }

    /**
     * Reloads the tasks of the current filter. keepPosition keeps the scroll position;
     * reloadLists also rebuilds the category panel's rows.
     */
    public void refreshTasks(boolean keepPosition, boolean reloadLists) {
        // dirty stays true while the cursor is rebuilt and is cleared at the end.
        filter.dirty = true;
        // Scroll state is captured before the cursor changes: the first visible position and the
        // top child's pixel offset, e.g. 12 and -30 restore row 12 scrolled 30 px above the top
        // edge.
        int first = listView.getFirstVisiblePosition();
        View top = listView.getChildAt(0);
        int offset = top == null ? 0 : top.getTop();

        // Ids of tasks with an attachment, note, contact or location are merged into one list; ids
        // with active subtasks and with calendar events follow, all handed to the row helper
        // before binding.
        rowHelper.setAttachmentIds(collectIds(
                database.getParentIdsByType("ass_attachments", "tasks"),
                database.getParentIdsByType("ass_notes", "tasks"),
                database.getParentIdsByType("ass_contacts", "tasks"),
                database.getParentIdsByType("ass_location", "tasks")));
        rowHelper.setSubtaskIds(collectIds(database.getActiveParentIds("subtasks", "tasks")));
        rowHelper.setScheduledIds(collectIds(database.getParentIdsOfTaskEvents()));
        rowHelper.setStickers(StickerPicker.loadStickers(this, database, "tasks"));

        // A non-empty filterText restricts the query to one list, a non-empty sortField to one
        // goal.
        boolean byList = DateTimeUtils.isNotEmpty(filter.filterText);
        boolean byGoal = DateTimeUtils.isNotEmpty(filter.sortField);
        Cursor c = database.getTasks(filter.sortingKey, taskFilterName(), byList, filter.filterText, null,
                byGoal, filter.sortField, cloudSync.getDayOfWeekValue(false), false, prefs.getCloudUserId());
        // Columns come from the new cursor before it reaches the adapter, so rows bound after the
        // swap read matching indexes.
        columns = new TaskColumns(c);
        // The adapter is created on the first refresh only; later refreshes swap its cursor.
        if (adapter == null) {
            adapter = new TaskListAdapter(this, c);
            listView.setAdapter(adapter);
        } else {
            adapter.changeCursor(c);
        }
        cursor = c;

        if (listTitle != null) {
            listTitle.setText(currentListTitle());
        }
        if (keepPosition) {
            listView.setSelectionFromTop(first, offset);
        }
        // Panel rows are rebuilt only while it is open; openMainMenu rebuilds them when it opens.
        if (reloadLists && categoryPanel.isOpen()) {
            categoryPanel.refreshList();
        }
        filter.dirty = false;
    }

    private String currentListTitle() {
        // Title precedence: list name, goal breadcrumb, then the mode's string, with All Tasks
        // when no mode matches.
        if (DateTimeUtils.isNotEmpty(filter.filterText)) return filter.filterText;
        if (DateTimeUtils.isNotEmpty(filter.sortField)) return cloudSync.getBreadcrumb(filter.sortField, true);
        if (filter.isTodayMode()) return getString(R.string.Today);
        if (filter.isCompletedMode()) return getString(R.string.CompletedTasks);
        if (filter.isAssignedMode()) return getString(R.string.AssignedTasks);
        if (filter.isInactiveForFilterMode()) return getString(R.string.InactiveTasks);
        return getString(R.string.AllTasks);
    }

    /**
     * Gathers column 0 of every row of each cursor into one list, keeping duplicates; null cursors
     * are skipped and each read cursor is closed, and with no rows the list is empty.
     */
    private static List<String> collectIds(Cursor... cursors) {
        List<String> ids = new ArrayList<>();
        for (Cursor c : cursors) {
            if (c == null) continue;
            for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
                ids.add(c.getString(0));
            }
            c.close();
        }
        return ids;
    }

    /** A task was changed in the database: queue it for cloud sync. */
    public void notifyTaskChanged(String rowId) {
        cloudSync.pushCloudChange(rowId, SyncTable.TASKS);
    }

    public void notifyListChanged() {
        // Rebinds the visible rows; does nothing before the first refresh creates the adapter.
        if (adapter != null) adapter.notifyDataSetChanged();
    }

    /** The list position shown at position after drag moves, as a cursor position. */
    public int mapPosition(int position) {
        // Before the adapter exists, positions pass through unchanged.
        return adapter == null ? position : adapter.getMappedPosition(position);
    }

    public void setReorderActive(boolean active) {
        dragState.active = active;
        listView.setDragEnabled(active);
    }

    public void openEditTask3(String rowId) {
        Intent i = new Intent(this, EditTask.class);
        // RowId names the task the editor opens.
        i.putExtra("RowId", rowId);
        i.putExtra("origin", "ToDoList");
        startActivity(i);
    }

    public void openEditAppointment(String eventId, String accountId) {
        Intent i = new Intent(this, EditAppointment.class);
        i.putExtra("RowId", eventId);
        i.putExtra("origin", "ToDoList");
        startActivity(i);
    }

    public void onSubtaskAdded(String subtaskRowId) {
        // Stored in the inherited lastTaskRowId.
        lastTaskRowId = subtaskRowId;
    }

    public void addNewCategory(String name) {
        addCategory(name);
    }

    /** Shows the batch action bar for the selected rows. */
    public void showActionBarMode() {
        actionButtons.setVisibility(View.VISIBLE);
    }

    /** Ends selection: clears the selected rows and hides the batch action bar. */
    public void resetFilterLayout() {
        // The three selection collections are cleared together so they stay aligned; the list is
        // then rebound without the old selection.
        filter.selectedIds.clear();
        filter.views.clear();
        filter.positions.clear();
        actionButtons.setVisibility(View.GONE);
        notifyListChanged();
    }

    private void setupActionButtons() {
        // Each batch button maps to a status string that applyToSelected handles.
        findViewById(R.id.btnSetCompleted).setOnClickListener(v -> applyToSelected("completed"));
        findViewById(R.id.btnPostpone).setOnClickListener(v -> applyToSelected("Later"));
        findViewById(R.id.btnSetInactive).setOnClickListener(v -> applyToSelected("inactive"));
        findViewById(R.id.btnDelete).setOnClickListener(v -> applyToSelected("deleted"));
    }

    private void applyToSelected(String status) {
        // Iterates a copy so changes to selectedIds during the loop cannot disturb iteration.
        for (String id : new ArrayList<>(filter.selectedIds)) {
            // completed and deleted use their own database calls; any other status is written
            // directly, and Later also moves the task through cloud sync.
            if (status.equals("completed")) {
                database.completeTask(id);
            } else if (status.equals("deleted")) {
                database.markTaskDeleted(id);
            } else {
                database.updateTaskStatus(id, status);
                if (status.equals("Later")) cloudSync.moveTaskToStatus(id, "Later");
            }
            // Every changed task is queued for cloud sync.
            notifyTaskChanged(id);
        }
        // Selection ends before the reload, which keeps the scroll position and refreshes the
        // panel rows.
        resetFilterLayout();
        refreshTasks(true, true);
    }

    /** Each second of a running task timer: keep the remaining time and show it on its row. */
    void onTimerTick(String rowId, long remaining) {
        // remaining is in milliseconds and is kept in the filter.
        filter.timestamp = remaining;
        // Example: 125000 ms gives 125 s, shown as 02:05; minutes are not capped, so 6000000 ms
        // shows 100:00.
        int seconds = (int) (remaining / 1000);
        // Only rows currently on screen are scanned; a row whose expanded panel carries rowId gets
        // the new text.
        for (int i = 0; i < listView.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) listView.getChildAt(i);
            if (rowId != null && rowId.equals(rowHelper.getRowId(rowHelper.getExpandedPanel(row)))) {
                rowHelper.findTimerLabel(row).setText(String.format("%02d:%02d", seconds / 60, seconds % 60));
            }
        }
    }

    /** The task list's menu is its slide-in panel of lists. */
    @Override
    public void openMainMenu(boolean animate) {
        // Toggles the panel; its rows are rebuilt before each opening.
        if (categoryPanel.isOpen()) {
            categoryPanel.slideOut();
        } else {
            categoryPanel.refreshList();
            categoryPanel.show();
        }
    }

    @Override
    public void refreshAfter(String actionId) {
        refreshTasks(true, true);
    }

    @Override
    public void setAdderOpen(boolean opened, boolean isNote) {
        // An opening adder hides an open panel; closing the adder changes nothing here.
        if (opened && categoryPanel.isOpen()) {
            categoryPanel.hide();
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes the panel first, then ends a selection, and only then leaves the screen.
        if (categoryPanel.isOpen()) {
            categoryPanel.slideOut();
        } else if (!filter.selectedIds.isEmpty()) {
            resetFilterLayout();
        } else {
            super.onBackPressed();
        }
    }
}
