/*
 * Shows one goal record from EgoTimerDatabase and edits its title, category or parent goal,
 * deadline, completion state and date, focus priority and inactive state, along with its linked
 * tasks, appointments, stickers and attachments. Every onResume calls loadGoal, which reads the
 * intent extras (first turning another entry into a new goal when a "fromTable" extra is present),
 * copies the goal row into fields, and then rebinds every view and listener. Most handlers write
 * to the database and then either refresh one view or call loadGoal again. Fields such as rowId,
 * status, title and deadline are shared by nearly every method, so nothing may run before the
 * first loadGoal has filled them. Shared goals get a sharing log entry through syncGoal, the row
 * is pushed to the cloud in onStop, and finish always attaches result data first.
 */
package com.selnevik.egoTimer.Edit;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import app.ui.AttachmentManager;
import app.ui.EditViewHelper;
import app.ui.HeaderStyler;
import app.ui.ItemConverter;
import app.ui.StickerBinder;
import app.ui.TaskShifter;
import app.ui.TouchFeedbackListener;
import app.ui.ViewUtils;
import app.util.AppSettings;
import app.util.DateTimeUtils;
import app.util.DeviceUtils;
import app.util.ErrorReporter;
import app.util.GoalRank;
import app.util.NoteConstants;
import app.util.PermissionHelper;
import app.util.SharingController;
import app.util.SharingsLogHelper;
import app.dialog.DatePickerHelper;
import app.dialog.ItemsDialog;
import app.dialog.PosNegDialog;
import app.dialog.TextInputDialog;
import app.callback.Callback;
import app.feature.FeatureFlag;
import calendar.CalendarStore;

import com.selnevik.egoTimer.Cal._Calendar;
import com.selnevik.egoTimer.Cal._Calendar_Picker;
import com.selnevik.egoTimer.Cloud.CloudSync;
import com.selnevik.egoTimer.AppController;
import com.selnevik.egoTimer.EgoTimerDatabase;
import com.selnevik.egoTimer.Note_Entry;
import com.selnevik.egoTimer.Settings;
import com.selnevik.egoTimer.SideActivities.StickerPicker;
import com.selnevik.egoTimer.ToDoList;
import com.selnevik.egoTimer.myGoals;
import com.selnevik.egoTimer.myGoals_SelectGoalParent;
import com.selnevik.egoTimerPlus.R;

import java.util.Calendar;

public class EditGoal extends FragmentActivity {

    /**
     * Set to true on every onResume and never cleared in this class; it is static, so it can be
     * read without an instance of the screen.
     */
    public static boolean resumed;

    /**
     * Id of the goal on screen. It comes from the "RowId" extra, defaults to "1" when that extra
     * is missing, is replaced by the new row's id after a conversion, and is reassigned after a
     * title edit returns.
     */
    String rowId;
    /**
     * Raw status column of the goal. The code compares it with "completed", "inactive" and
     * "deleted" and with the myGoals constants, and it decides the checkbox image, the completed
     * line, the inactive overlay and which delete action runs.
     */
    String status;
    /**
     * A value of 3 marks the goal as focused (see isFocused). toggleFocus writes either 3 or 0,
     * and saveStatus resets it to 0 for completed or inactive goals.
     */
    int priority;
    /**
     * Completion timestamp in "yyyy-MM-dd HH:mm:ss" form, read from the dateGT column. It starts
     * empty so that updateCompletedText hides the completed line until a date exists.
     */
    String dateCompleted = "";
    /**
     * Held in local time after loadGoal, which converts it from UTC. It is an empty string when
     * there is no deadline or when the stored value is "0000-00-00 00:00:00".
     */
    String deadline;
    TextView taskTextView;
    String title;
    String category;
    String body;
    String parentId;
    /**
     * A rank of "1" means the goal sits directly in a category. updateCategoryText then shows the
     * category name; for any other rank it shows the parent goal's title and breadcrumb.
     */
    String rank;

    TextView deadlineView;
    TextView categoryView;
    TextView parentView;
    ImageView checkbox;
    StickerBinder stickerHelper;

    /**
     * Handles sharing and invitations. It receives every activity result in onActivityResult,
     * before the request-code switch runs.
     */
    SharingController inviteHelper;

    /**
     * Copied from the isShared column. Only the values 1 and 2 count as shared in isSharedGoal.
     */
    int sharedFlag;

    /**
     * Builds the task-count text and shifts task dates. Its constructor callback re-runs
     * showTasksCount after it changes tasks.
     */
    TaskShifter listViewHelper;

    AppController taskHelper;
    EgoTimerDatabase database;
    Cursor goalCursor;

    int screenWidth;

    /**
     * Id and table name of the entry being converted into a goal. Both are filled only by
     * convertFromTable.
     */
    String intentRowId;
    String fromTable;
    /**
     * Value of the "origin" extra, or an empty string. The value "GoalChopper" switches the result
     * that finish returns.
     */
    String origin;
    String weekdayName;

    /**
     * Request code for the parent picker. The matching case 11 in onActivityResult does nothing
     * except reload the goal.
     */
    final int selectParentRequest = 11;
    /**
     * Counter for the deadline picker's callbacks. pickDeadlineDate resets it to 1 before each
     * dialog opens.
     */
    int pickCount = 0;

    /**
     * Title as it was on the first successful load. setResultData returns it next to the current
     * title.
     */
    String initialTitle = "";
    boolean initialTitleLoaded = false;

    float density;
    AppSettings settings;
    DeviceUtils utilHelper;

    /**
     * Cloud user id, passed as a filter to every task query on this screen.
     */
    long listFilterId;
    /**
     * Attachment list manager. setupListHelper creates it lazily, only once.
     */
    AttachmentManager scrollHelper;

    /**
     * Set to today's date when a deadline that is not in the future gets rejected.
     */
    int pickYear, pickMonth, pickDay;

    /**
     * Counter for the completed-date picker's callbacks. pickCompletedDate resets it to 1.
     */
    int dateSetCount = 0;

    /**
     * Shared buffer for inactiveTasksText and updateAppointmentsText. Each caller clears it with
     * setLength(0) before appending.
     */
    StringBuffer textBuffer = new StringBuffer();

    /**
     * Focus is stored only as priority 3; every other value counts as unfocused.
     */
    private boolean isFocused() {
        return priority == 3;
    }

    private void showTasksCount() {
        TextView txtTaskCount = (TextView) findViewById(R.id.txtTasks);
        int tasksCount = countTasks(rowId);
        listViewHelper.showDateDescription(tasksCount > 0);
        if (tasksCount == 0) {
            txtTaskCount.setVisibility(View.GONE);
        } else {
            txtTaskCount.setVisibility(View.VISIBLE);
            String text = listViewHelper.buildTaskCountText(tasksCount);
            txtTaskCount.setText(text);
            final int normalBg = EditViewHelper.getAlphaBackground();
            int pressedBg = EditViewHelper.getSelectorBackground();
            txtTaskCount.setBackgroundResource(normalBg);
            txtTaskCount.setOnTouchListener(
                    new TouchFeedbackListener(new Callback() {
                        @Override
                        public void call(Object item) {
                            openTasks();
                        }
                    }, normalBg, pressedBg));
        }
    }

    /**
     * For a GoalChopper caller, returns the goal's id and title. It also puts the extra key
     * "GoalChopper" with the same value.
     */
    private void returnGoalChopper() {
        if (origin.equals("GoalChopper")) {
            Intent returnIntent = new Intent();
            returnIntent.putExtra("for_goalchopper_rowid", rowId);
            returnIntent.putExtra("for_goalchopper_title", title);
            returnIntent.putExtra(origin, "GoalChopper");
            setResult(RESULT_OK, returnIntent);
        }
    }

    /**
     * Sets the result before closing, because every exit path goes through finish: back, the done
     * button, delete, restart and a missing row.
     */
    @Override
    public void finish() {
        setResultData();
        super.finish();
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    private void showStickers() {
        stickerHelper = new StickerBinder(this, database, rowId, "goals");
        stickerHelper.loadSticker();
    }

    /**
     * Pushes this goal's row to the cloud each time the screen stops, so edits made while it was
     * visible are sent even without an explicit save.
     */
    @Override
    public void onStop() {
        taskHelper.pushCloudChange(rowId, CloudSync.SyncTable.GOALS);
        super.onStop();
    }

    /**
     * Only builds the helpers and the layout; the goal is loaded in onResume. A tablet gets a
     * dialog theme without a title, other devices a full-screen theme without a title bar.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        settings = new AppSettings(this);
        if (settings.isTablet()) {

            // The theme has to be set before setContentView below, or it does not apply to the
            // inflated layout.
            super.setTheme(android.R.style.Theme_Dialog);

            // show no title
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        } else {
            super.setTheme(android.R.style.Theme_Black_NoTitleBar);
        }

        taskHelper = new AppController(this);
        settings = new AppSettings(this);
        utilHelper = new DeviceUtils(this);
        listFilterId = settings.getCloudUserId();
        database = new EgoTimerDatabase(this);
        // The database must be open before any helper below or any later query uses it.
        database.open();

        inviteHelper = new SharingController(this, database, taskHelper, settings);

        setContentView(R.layout.editgoal);
        // Sharing views start hidden; loadGoal shows them again for shared goals through
        // setupSharingsLayoutGoals.
        inviteHelper.hideSharings();

        density = getResources().getDisplayMetrics().density;
        screenWidth = ViewUtils.getWindowWidth(EditGoal.this);

        // Passed to TaskShifter so the task count refreshes after tasks are shifted.
        Callback listUpdate = new Callback() {

            @Override
            public void call(Object obj) {
                showTasksCount();
            }
        };

        listViewHelper = new TaskShifter(EditGoal.this, TaskShifter.ParentKind.Goal, taskHelper, settings,
                database, screenWidth, listUpdate);
    }

    /**
     * Opens a date dialog set to today for changing the completion date. Only year, month and day
     * are replaced on Calendar.getInstance(), so the saved timestamp keeps the current time of
     * day.
     */
    private void pickCompletedDate() {
        dateSetCount = 1;
        DatePickerDialog.OnDateSetListener completedListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {

                // only every second callback is handled
                dateSetCount++;
                // Worked trace: the counter starts at 1. The first callback raises it to 2, which
                // is even, so the date is saved. A second callback for the same dialog raises it
                // to 3 and is ignored.
                if (dateSetCount % 2 == 0) {

                    Calendar pickedDate = Calendar.getInstance();
                    pickedDate.set(Calendar.YEAR, year);
                    pickedDate.set(Calendar.MONTH, monthOfYear);
                    pickedDate.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                    saveCompletedDate(pickedDate);
                }
            }
        };
        DatePickerHelper pickerHelper = new DatePickerHelper(this);
        pickerHelper.showToday(completedListener);
    }

    /**
     * Same two-callback filter as pickCompletedDate. The counter starts at 1, so the first
     * callback (value 2) calls updateDeadline and a second one (value 3) is dropped.
     */
    private void pickDeadlineDate() {
        pickCount = 1;
        DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {

                // only every second callback is handled
                pickCount++;
                if (pickCount % 2 == 0)
                    updateDeadline(year, monthOfYear, dayOfMonth);

            }
        };
        DatePickerHelper pickerHelper = new DatePickerHelper(this);
        pickerHelper.showToday(dateListener);
    }

    /**
     * Asks whether the goal's tasks should become inactive too. Yes sets every assigned task
     * inactive and then the goal; no sets only the goal. Both answers close the dialog.
     */
    private void confirmSetInactive(final int nrOfTasks) {
        final PosNegDialog dialog = new PosNegDialog(EditGoal.this, ViewUtils.getWindowWidth(EditGoal.this));
        String tasks = listViewHelper.buildTaskCountText(nrOfTasks);

        String strQ = EditGoal.this
                .getString(R.string.QuestionSetTasksInactive);
        Callback onYes = new Callback() {

            @Override
            public void call(Object obj) {
                setAllTasksInactive();
                markInactive();
                dialog.dismiss();
            }
        };

        Callback onNo = new Callback() {

            @Override
            public void call(Object obj) {
                markInactive();
                dialog.dismiss();
            }
        };
        dialog.useYesNoLabels();
        dialog.create(strQ, tasks, onYes, onNo);
        dialog.show();
    }

    /**
     * Each call also logs an UPDATE for the goal if it is shared, so turning N tasks inactive
     * writes N log entries.
     */
    private void setTaskInactive(String taskRowId) {
        database.updateTaskStatus(taskRowId, "inactive");
        syncGoal(SharingsLogHelper.SharingActionType.UPDATE);
    }

    /**
     * The loop starts from the cursor's current position without moving to the first row, so it
     * relies on the query returning a cursor already on its first row. An empty result skips the
     * loop.
     */
    private void setAllTasksInactive() {
        Cursor c = database.queryTasksByAssignedGoal(rowId, "", listFilterId);
        if (c != null) {
            while (!c.isAfterLast()) {
                setTaskInactive(c.getString(c.getColumnIndex("_id")));
                c.moveToNext();
            }
            c.close();
        }
    }

    /**
     * The selected entry is passed on as its label text, so onMenuAction must compare against the
     * same string resources. Reordering entries here needs no change there.
     */
    private void showActionMenu() {
        String inviteLbl = getString(R.string.InviteUser);
        String convertLbl = getString(R.string.ConvertTo);
        String shiftLbl = getString(R.string.ShiftTasks);
        String inactiveLbl = getString(R.string.SetInactive);
        String addStickerLbl = getString(R.string.AddSticker);
        final String entries[] = { inviteLbl, convertLbl, shiftLbl,
                inactiveLbl, addStickerLbl };

        final ItemsDialog d = new ItemsDialog(EditGoal.this);
        Callback c = new Callback() {
            @Override
            public void call(Object obj) {
                Integer i = (Integer) obj;
                String elem = entries[i].toString();
                onMenuAction(elem);
                d.dismiss();
            }
        };

        d.create("", entries, c).show();
    }

    private void openInactiveTasks() {
        Intent i = new Intent(EditGoal.this, ToDoList.class);
        Bundle b = new Bundle();
        b.putString("FilterByList", title);

        b.putString("strFilterGoalRowId", "");

        b.putString("INTENT_EXTRA_INACTIVE_TASKS", "");

        i.putExtras(b);
        startActivity(i);
    }

    private void openTasks() {
        Intent i = new Intent(EditGoal.this, ToDoList.class);
        Bundle b = new Bundle();
        b.putString("FilterByList", title);

        b.putString("strFilterGoalRowId", rowId);
        i.putExtras(b);
        startActivity(i);
    }

    /**
     * Used when the goal already has status "deleted": marks it deleted for good, re-sorts its
     * siblings with the old parent, category, rank and status, and closes the screen.
     */
    private void removeGoal() {
        database.markGoalDeletedForever(rowId);
        taskHelper.resortItems(parentId, category, rank, status);
        finish();
    }

    /**
     * The title is edited in Note_Entry under request code 100, with the text cursor placed at the
     * end of the title. The result is handled in onActivityResult.
     */
    private void openNote(String strTitle, String strRowId, int cursorPos) {
        Intent i = new Intent(EditGoal.this, Note_Entry.class);
        i.putExtra("note_title", strTitle);
        i.putExtra("note_rowId", strRowId);
        i.putExtra("note_cursor_position", Integer.toString(cursorPos));
        startActivityForResult(i, 100);
    }

    /**
     * Sets the status to inactive. saveStatus then also clears the focus priority, the status
     * action is recorded, and the inactive overlay appears.
     */
    private void markInactive() {
        status = myGoals.STATUS_INACTIVE;
        saveStatus();
        database.updateGoalStatus(rowId, "SetInactive");
        updateInactiveLayer();
    }

    /**
     * When the scheduled-tasks feature is gated, shows a message instead of opening the calendar
     * picker.
     */
    private void onScheduleClicked() {
        if (taskHelper.shouldMonetize(FeatureFlag.SCHEDULED_TASKS)) {
            taskHelper.showMessageIf(this, true, R.string.Feature_ScheduledTasks);
        } else
            openCalendarPicker();
    }

    /**
     * Forwards permission results unchanged to PermissionHelper.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        PermissionHelper.onRequestPermissionsResult(requestCode, permissions,
                grantResults);

    }

    /**
     * GoalChopper callers get only the chopper extras. All other callers get the title from the
     * first load and the current title, so they can tell whether it changed.
     */
    private void setResultData() {
        if (origin.equals("GoalChopper"))
            returnGoalChopper();
        else {
            Intent returnIntent = new Intent();
            returnIntent.putExtra("INITIAL_TITLE", initialTitle);
            returnIntent.putExtra("CHANGED_TITLE", title);
            setResult(RESULT_OK, returnIntent);
        }

    }

    /**
     * Lets the user choose a parent goal for this row. The result arrives under request code 11,
     * which only triggers a reload.
     */
    private void openSelectParent() {
        Intent i = new Intent(EditGoal.this, myGoals_SelectGoalParent.class);
        Bundle b = new Bundle();
        b.putString("type", "goals");
        b.putString("rowId", rowId);
        i.putExtras(b);
        startActivityForResult(i, selectParentRequest);

    }

    /**
     * Opens the calendar picker for this goal with type "goals" and the row id. No result is
     * expected.
     */
    private void openCalendarPicker() {
        Intent i = new Intent(EditGoal.this, _Calendar_Picker.class);
        Bundle b = new Bundle();
        b.putString("type", "goals");
        b.putString("rowId", rowId);
        i.putExtras(b);
        startActivity(i);
    }

    /**
     * Caches the views used by updateGoalTitleViews and the deadline text. loadGoal calls this
     * before those updates.
     */
    private void findTextViews() {
        deadlineView = (TextView) findViewById(R.id.txtDeadline);

        taskTextView = (TextView) findViewById(R.id.txtTask);
        categoryView = (TextView) findViewById(R.id.txtCategory);
        parentView = (TextView) findViewById(R.id.txtParent);
    }

    /**
     * Refused with a toast while hasActiveChildGoal finds a goal span running now under this goal.
     * Otherwise priority flips between 3 and 0, is saved, and the button is restyled.
     */
    private void toggleFocus() {
        if (hasActiveChildGoal()) {
            Toast.makeText(this,
                    getString(R.string.CurrentGoalSpanActive),
                    Toast.LENGTH_SHORT).show();
        } else {
            boolean isFocused = isFocused();
            if (isFocused) {
                priority = 0;
            } else {
                priority = 3;
            }
            database.updateGoalPriority(rowId, priority);
            updateFocusButton();
        }
    }

    /**
     * Static so it can be used without this screen. When the calendar provider setting is on, the
     * count comes from getGoalParentsByGoal; otherwise from getAppointmentIdsByGoal. A null cursor
     * counts as 0.
     */
    public static int countAppointments(EgoTimerDatabase ettasksdb,
                                        AppSettings settings, String strRowId) {
        int count = 0;
        if (settings.isUseCalendarProvider()) {
            Cursor c = ettasksdb.getGoalParentsByGoal(strRowId);
            if (c != null) {
                count = c.getCount();
                c.close();
            }
        } else {
            Cursor c = ettasksdb.getAppointmentIdsByGoal(strRowId);
            if (c != null) {
                count = c.getCount();
                c.close();
            }
        }
        return count;
    }

    /**
     * Stores the chosen day in the dateGT column as "yyyy-MM-dd HH:mm:ss" and then redraws the
     * completed line.
     */
    private void saveCompletedDate(Calendar pickedDate) {
        dateCompleted = DateTimeUtils.formatCalendar(pickedDate,
                "yyyy-MM-dd HH:mm:ss");
        ErrorReporter.logMessage("updateGoalDateCompletedbyId strDateCompleted "
                + dateCompleted);
        ErrorReporter.logMessage("updateGoalDateCompletedbyId strRowId "
                + rowId);
        this.database.updateGoalDateGT(rowId, dateCompleted);

        updateCompletedText();

    }

    /**
     * Counts inactive tasks matched by the goal's title, row id and the cloud user filter. A null
     * cursor gives 0.
     */
    private int countInactiveTasks() {
        int count = 0;
        Cursor c = database.getInactiveTasks(title, rowId, listFilterId);
        if (c != null) {
            count = c.getCount();
            c.close();
        }
        return count;
    }

    /**
     * Counts tasks assigned to the given goal id. A null cursor gives 0, and the cursor is always
     * closed.
     */
    private int countTasks(String strRowId) {
        int count = 0;
        Cursor c = database.queryTasksByAssignedGoal(strRowId, "", listFilterId);
        if (c != null) {
            count = c.getCount();
            c.close();
        }
        return count;
    }

    /**
     * The month is zero-based, as the date picker delivers it. A future day is stored at 12:00:00
     * of that day. A day that is not in the future clears the deadline and shows a centred toast.
     * Both paths redraw the text and save, so rejecting a date also removes any existing deadline.
     */
    private void updateDeadline(int year, int monthOfYear, int dayOfMonth) {

        DateTimeUtils.logMessage("updateDeadlineAfterDatePicker year " + year);
        DateTimeUtils.logMessage("updateDeadlineAfterDatePicker monthOfYear " + monthOfYear);
        DateTimeUtils.logMessage("updateDeadlineAfterDatePicker dayOfMonth " + dayOfMonth);
        boolean isInFuture = DateTimeUtils.isDateUpcoming(year, monthOfYear,
                dayOfMonth, true);
        if (isInFuture) {

            deadline = DateTimeUtils.formatWithMinuteOffset(year, monthOfYear,
                    dayOfMonth, 12, 0, 0, 0, "yyyy-MM-dd HH:mm:ss");
            DateTimeUtils.logMessage("DEADLINE AFTER DIALOG isInFuture " + deadline);
        } else {
            DateTimeUtils.logMessage("DEADLINE AFTER DIALOG  is NOT InFuture");
            deadline = "";
            Calendar calendar = Calendar.getInstance();
            pickYear = calendar.get(Calendar.YEAR);
            pickMonth = calendar.get(Calendar.MONTH);
            pickDay = calendar.get(Calendar.DAY_OF_MONTH);
            String strMessage = getString(R.string.DateIsNotInFuture);
            Toast toast = Toast.makeText(getApplicationContext(),
                    strMessage, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
        updateDeadlineText();
        saveDeadline();
    }

    /**
     * The count is followed by the singular label only when it is 1; 0 and all other counts use
     * the plural, for example 3 gives "3 " plus InactiveTasks.
     */
    private String inactiveTasksText(int nrInactive) {
        textBuffer.setLength(0);
        textBuffer.append(Integer.toString(nrInactive));
        textBuffer.append(" ");
        if (nrInactive == 1) {
            textBuffer.append(getString(R.string.InactiveTask));
        } else {
            textBuffer.append(getString(R.string.InactiveTasks));
        }
        return textBuffer.toString();
    }

    /**
     * Writes a sharing log entry only for goals that isSharedGoal accepts; unshared goals are left
     * untouched.
     */
    private void syncGoal(SharingsLogHelper.SharingActionType actionType) {
        if (isSharedGoal()) {
            SharingController.sendUpdateLog(this, settings, actionType, rowId,
                    "goals");
        }
    }

    /**
     * Dispatches on the label text chosen in showActionMenu. Conversion is allowed only when
     * countChildGoals returns 0 for this goal.
     */
    private void onMenuAction(String elem) {
        if (elem.equals(getString(R.string.ConvertTo))) {
            int childCount = countChildGoals(rowId);
            if (childCount <= 0) {
                ItemConverter converter = new ItemConverter(EditGoal.this,
                        "goals", rowId);
                converter.showConvertDialog();
            } else {
                Toast.makeText(EditGoal.this,
                        getString(R.string.CannotConvertGoalWithTasks),
                        Toast.LENGTH_SHORT).show();
            }
        } else if (elem.equals(getString(R.string.SetInactive))) {
            startSetInactive();
        } else if (elem.equals(getString(R.string.AddSticker))) {
            StickerPicker.launch(this);
        } else if (elem.equals(getString(R.string.ShiftTasks))) {
            shiftTasks();
        } else if (elem.equals(getString(R.string.InviteUser))) {
            inviteHelper.onSharingClicked();
        }
    }

    /**
     * Shared means sharedFlag is 1 or 2. Any other value, including 0, counts as not shared.
     */
    private boolean isSharedGoal() {
        return sharedFlag == 1 || sharedFlag == 2;
    }

    /**
     * The line is shown only when the status is "completed" and a completion date is set; a tap
     * then lets the user pick another completion date. Any other state hides it.
     */
    private void updateCompletedText() {
        final TextView txtCompleted = (TextView) findViewById(R.id.txtCompleted);
        ErrorReporter.logMessage("updateTxtCompleted strStatus " + status);

        if (status != null && status.equals("completed")
                && DateTimeUtils.isNotEmpty(dateCompleted)) {
            txtCompleted.setVisibility(View.VISIBLE);
            txtCompleted.setText(new StringBuffer().append(getString(R.string.Completed))
                    .append(":  ")
                    .append(taskHelper.formatDateString(dateCompleted,
                            "yyyy-MM-dd HH:mm:ss", true, true))
                    .toString());
            txtCompleted.setOnTouchListener(new TouchFeedbackListener(new Callback() {
                @Override
                public void call(Object obj) {

                    pickCompletedDate();
                }
            }, 0, R.drawable.bg_shape_selector_yellow));
        } else {
            ErrorReporter.logMessage("updateTxtCompleted HIDE " + status);
            txtCompleted.setVisibility(View.GONE);
        }
    }

    /**
     * With no assigned tasks, shows the no-tasks dialog. With tasks and the shift feature gated,
     * shows the freemium message and stops. Otherwise it asks TaskShifter for a new date for all
     * of them.
     */
    private void shiftTasks() {
        int nrOfTasks = countTasks(rowId);
        if (nrOfTasks > 0) {
            if (taskHelper.shouldMonetize(FeatureFlag.SHIFT_TASKS)) {
                taskHelper.showMessageOrFreemium(this, R.string.ShiftTasks);
                return;
            }
            listViewHelper.pickNewDate(nrOfTasks);

        } else {
            listViewHelper.showNoTasksDialog();
        }
    }

    /**
     * The intent is fetched before finish, and the same intent is restarted, so the new instance
     * opens the same RowId.
     */
    private void restartActivity() {
        Intent intent = getIntent();
        finish();
        startActivity(intent);
    }

    /**
     * Sets the status to new, saves it and records the "SetActive" action. Callers reload the view
     * themselves.
     */
    private void setActive() {
        status = myGoals.STATUS_NEW;
        saveStatus();
        database.updateGoalStatus(rowId, "SetActive");
    }

    /**
     * A tap on the category row opens the parent dialog, which offers either another goal as
     * parent or a new goal list.
     */
    private void setupCategoryClick() {
        View llCategory = findViewById(R.id.llCategory);
        int bgColor = Settings.getSelectorBackground();
        llCategory.setBackgroundResource(bgColor);
        llCategory.setOnTouchListener(new TouchFeedbackListener(
                new Callback() {

                    @Override
                    public void call(Object obj) {
                        showParentDialog();
                    }
                }, bgColor, R.drawable.bg_shape_selector_yellow));
    }

    /**
     * Shown only when appointments are linked to goals and at least one appointment is linked. The
     * label is singular only for a count of 1, and a tap opens the agenda for this goal.
     */
    private void updateAppointmentsText() {
        TextView textView = (TextView) findViewById(R.id.txtAppointments);
        if (settings.isLinkAppointmentsToGoals()) {

            textView.setVisibility(View.VISIBLE);
            int count = countAppointments(database, settings, rowId);
            if (count == 0) {
                textView.setVisibility(View.GONE);
            } else {
                textView.setVisibility(View.VISIBLE);
                textBuffer.setLength(0);
                textBuffer.append(Integer.toString(count));
                textBuffer.append(" ");
                if (count == 1)
                    textBuffer.append(getString(R.string.Appointment));
                else
                    textBuffer.append(getString(R.string.Appointments));
                textView.setText(textBuffer.toString());
                final int normalBg = EditViewHelper.getAlphaBackground();
                int pressedBg = EditViewHelper.getSelectorBackground();
                textView.setBackgroundResource(normalBg);
                textView.setOnTouchListener(new TouchFeedbackListener(
                        new Callback() {

                            @Override
                            public void call(Object obj) {
                                openAgenda();

                            }
                        }, null, normalBg, pressedBg,
                        TouchFeedbackListener.defaultSlop));
            }
        } else {

            textView.setVisibility(View.GONE);
        }
    }

    /**
     * Because of the null check, the manager is built with the rowId current at the first load and
     * reused on every later reload. Its change callback refreshes the task and appointment counts.
     */
    private void setupListHelper() {
        if (scrollHelper == null) {
            scrollHelper = new AttachmentManager(this, taskHelper, rowId,
                    "goals", database);
            scrollHelper.setScrollView((ScrollView) findViewById(R.id.scrollView1));
            scrollHelper.setShowHeader(true);
            scrollHelper.setShowFooter(true);
            scrollHelper.setSharingController(inviteHelper);
            scrollHelper.setOnChangedListener(new Callback() {

                @Override
                public void call(Object obj) {
                    showTasksCount();
                    updateAppointmentsText();
                }
            });
            if (settings.isLinkAppointmentsToGoals()) {
                scrollHelper.setShowGoalLinks(true);
            }
            scrollHelper.setShowAddButton(true);

            scrollHelper.load();
        }
    }

    /**
     * Opens the calendar on its agenda sheet, restricted to this goal's id.
     */
    private void openAgenda() {

        Intent i = new Intent(this, _Calendar.class);
        Bundle b = new Bundle();
        b.putString("calendar_sheet", "agenda");
        b.putBoolean("load_for_goal", true);
        b.putString("goalId", rowId);
        i.putExtras(b);
        startActivity(i);

    }

    /**
     * Reloads the goal every time the screen returns, so changes made in any screen launched from
     * here appear.
     */
    @Override
    public void onResume() {
        super.onResume();
        overridePendingTransition(android.R.anim.fade_in,
                android.R.anim.fade_out);
        loadGoal();

        resumed = true;

    }

    @Override
    public void onPause() {
        super.onPause();
        overridePendingTransition(android.R.anim.fade_in,
                android.R.anim.fade_out);
    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    /**
     * The overlay shows for status "inactive" and wires up its buttons; any other status hides it.
     */
    private void updateInactiveLayer() {
        View view = findViewById(R.id.llInactiveLayer);
        if (status.equals("inactive")) {
            view.setVisibility(View.VISIBLE);
            setupTouchButtons();

        } else {
            if (view != null)
                view.setVisibility(View.GONE);
        }
    }

    /**
     * Applies the header with a shadow; its action button closes the screen through finish.
     */
    private void confirmExit() {
        HeaderStyler headerHelper = new HeaderStyler();
        Callback actionClick = new Callback() {
            @Override
            public void call(Object obj) {
                finish();
            }
        };
        headerHelper.applyHeaderWithShadow(this, actionClick,
                true);
    }

    /**
     * Moves the goal to the top level of the given category with an empty parent and rank "1",
     * then re-sorts that level.
     */
    public void saveNewCategory() {
        database.updateGoalCategory(category, rowId);
        database.updateGoalParentRank("", "1", rowId);
        taskHelper.resortItems(parentId, category, "1", status);
    }

    /**
     * Completed and inactive goals also lose focus, because their priority is set to 0.
     */
    public void saveStatus() {
        database.updateGoalStatus2(rowId, status);
        if (status.equals("completed") || status.equals("inactive"))
            database.updateGoalPriority(rowId, 0);

    }

    /**
     * Soft delete: the goal is only marked deleted, so confirmDelete can later offer a restore or
     * a permanent removal.
     */
    public void deleteGoal() {
        database.markGoalDeleted(rowId);
        syncGoal(SharingsLogHelper.SharingActionType.DELETE);
        taskHelper.resortItems(parentId, category, rank, status);
        finish();
    }

    /**
     * A tap on the title opens the note editor with the current title; the edited title comes back
     * in onActivityResult.
     */
    public void changeTitleClick() {
        taskTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String strTitle = title;
                openNote(strTitle, rowId, strTitle.length());
            }
        });
    }

    /**
     * EditViewHelper builds the delete button based on the status. The update callback restores
     * the goal. The delete callback removes an already-deleted goal for good and soft-deletes any
     * other.
     */
    private void confirmDelete() {
        Callback update = new Callback() {
            @Override
            public void call(Object obj) {
                activateAndRestart();
            }
        };
        Callback delete = new Callback() {
            @Override
            public void call(Object obj) {
                if (status.equals("deleted"))
                    removeGoal();
                else
                    deleteGoal();
            }
        };

        EditViewHelper.setDeleteButton(this, null, update, status,
                getString(R.string.DeleteGoal), delete);

    }

    /**
     * Restores a deleted goal, sets it active and restarts the screen so every view is rebuilt
     * from the database.
     */
    public void activateAndRestart() {
        database.updateGoalStatus(rowId, "SetActive");
        database.restoreGoal(rowId);
        restartActivity();
    }

    /**
     * A null rank leaves the category text empty. Rank "1" shows the category name. Any other rank
     * looks up the parent goal's title, and the breadcrumb line is shown only when the breadcrumb
     * is not empty.
     */
    private void updateCategoryText() {
        String rank = this.rank;
        if (rank == null) {
            categoryView.setText("");
            return;
        }
        if (rank.equals("1")) {
            categoryView.setText(category);
        } else {
            String parentGoalId = database.getGoalParent(rowId);
            String strGoalTitle = database.getGoalTitle(parentGoalId);
            categoryView.setText(strGoalTitle);
            String breadcrumb = taskHelper.getBreadcrumb(parentGoalId, false);
            if (breadcrumb.length() > 0) {
                parentView.setText(breadcrumb);
                parentView.setVisibility(View.VISIBLE);
            } else
                parentView.setVisibility(View.GONE);

        }
    }

    /**
     * Counts rows by walking the cursor from its current position. This equals getCount only when
     * the query returns the cursor on its first row.
     */
    public int countChildGoals(String goalRowId) {
        int c = 0;
        Cursor d = database.getGoalsByParent(goalRowId);
        c = d.getCount();
        int nrChild = 0;
        if (c > 0) {

            while (!d.isAfterLast()) {
                nrChild++;
                d.moveToNext();
            }
        }
        d.close();
        return nrChild;
    }

    /**
     * Saves the name as a new entry of type "goalCategory".
     */
    public void addGoalCategory(String newCategory) {
        database.saveCategory(newCategory, "goalCategory");
    }

    /**
     * Asks about the assigned tasks only when there are some; otherwise the goal is made inactive
     * at once.
     */
    private void startSetInactive() {
        int nrOfTasks = countTasks(rowId);
        if (nrOfTasks > 0)
            confirmSetInactive(nrOfTasks);
        else
            markInactive();

    }

    /**
     * The reverse of the conversion in loadGoal: a local deadline is turned into UTC before it is
     * stored, and an empty or all-zero deadline is stored as an empty string.
     */
    public void saveDeadline() {

        String deadlineValue = "";
        if (DateTimeUtils.isNotEmpty(deadline)
                && !deadline.equals("0000-00-00 00:00:00"))
            deadlineValue = DateTimeUtils.reformatDateStringUtc(deadline,
                    "yyyy-MM-dd HH:mm:ss");
        database.updateGoalDeadline(deadlineValue, rowId);
        syncGoal(SharingsLogHelper.SharingActionType.UPDATE);
    }

    /**
     * Applies EditViewHelper's background style to both dividers.
     */
    private void hideDividers() {
        View div1 = findViewById(R.id.divider1);
        EditViewHelper.styleBackground(div1);
        View div2 = findViewById(R.id.divider2);
        EditViewHelper.styleBackground(div2);
    }

    /**
     * Styles the text, restyles the dividers, sets the header title for the "goals" table and adds
     * 5 dp of header padding.
     */
    private void initViews() {
        styleViews();
        hideDividers();
        EditViewHelper.setTitleForTable(this, "goals");

        EditViewHelper.applyHeaderPadding(this, ViewUtils.dpToPx(this, 5),
                settings.isSmallPhone());
    }

    /**
     * The touch handler consumes every event by returning true. A press shows the pressed image,
     * any other event restores the image for the current status, and only ACTION_UP toggles
     * between completed and new. In both directions the completion date is set to now before the
     * status is saved.
     */
    public void setupCheckbox() {

        final int imgCheckedId = Settings.getCheckedEventRes();
        final int imgUncheckedId = Settings.getUncheckedEventRes();
        final int imgPressedId = Settings.getPressedEventRes();
        checkbox = ((ImageView) findViewById(R.id.imgTaskCheckbox));
        if (status != null && status.equals(myGoals.STATUS_COMPLETED))
            checkbox.setImageResource(imgCheckedId);
        else
            checkbox.setImageResource(imgUncheckedId);

        checkbox.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (status.equals(myGoals.STATUS_COMPLETED))
                        ;
                    else
                        ;
                    checkbox.setImageResource(imgPressedId);

                } else {

                    if (status.equals(myGoals.STATUS_COMPLETED)) {

                        checkbox.setImageResource(imgCheckedId);
                    } else {
                        checkbox.setImageResource(imgUncheckedId);
                    }
                    if (event.getAction() == MotionEvent.ACTION_UP) {

                        v.playSoundEffect(SoundEffectConstants.CLICK);

                        if (status.equals(myGoals.STATUS_COMPLETED)) {

                            status = myGoals.STATUS_NEW;
                            checkbox.setImageResource(imgUncheckedId);
                            database.updateGoalStatus(rowId, "SetActive");
                        } else {
                            status = myGoals.STATUS_COMPLETED;
                            checkbox.setImageResource(imgCheckedId);
                            database.updateGoalStatus(rowId, "SetCompleted");
                        }
                        // This runs when unchecking too, but updateCompletedText then hides the
                        // line because the status is no longer "completed".
                        dateCompleted = DateTimeUtils.getCurrentDateTime(
                                "yyyy-MM-dd HH:mm:ss", true);
                        saveStatus();
                        updateCompletedText();
                    }
                }

                return true;
            }
        });

    }

    /**
     * On save, a non-empty name becomes the category, the goal moves to the top level (rank "1",
     * empty parent), and the screen reloads. Empty input keeps the dialog open.
     */
    public void showNewCategoryDialog() {

        final TextInputDialog d = new TextInputDialog(EditGoal.this, screenWidth);
        String strNewCategory = getString(R.string.NewGoalList);

        Callback onSave = new Callback() {
            @Override
            public void call(Object item) {
                String strNewCategory = (String) item;
                if (DateTimeUtils.isNotEmpty(strNewCategory)) {
                    addGoalCategory(strNewCategory);
                    category = strNewCategory;
                    rank = "1";
                    parentId = "";
                    updateCategoryText();
                    saveNewCategory();
                    loadGoal();
                    d.dismiss();
                }

            }
        };
        Callback onCancel = null;

        d.showDialog(strNewCategory, null, onSave, onCancel);

        d.show();

    }

    /**
     * Branch trace: when the deadline passes the at-or-after-noon check, a gap of less than 1 day
     * shows today or tomorrow depending on the same-day test, 1 shows tomorrow, and for example 5
     * shows formatDurationText for 5 days. When the check fails, the same day shows today and any
     * other day shows past-the-deadline.
     */
    public void updateDeadlineText() {

        if (!DateTimeUtils.isNotEmpty(deadline)
                || deadline.equals("0000-00-00 00:00:00")) {
            deadlineView.setText(getString(R.string.NoDeadline));
            DateTimeUtils.logMessage("setDeadlineText IS NOT OK RETURN " + deadline);
            return;
        }

        DateTimeUtils.logMessage("setDeadlineText " + this.deadline);

        String deadlineText;
        boolean isDateAfterNoon = DateTimeUtils.isDateAtOrAfterNoon(
                this.deadline, "yyyy-MM-dd HH:mm:ss", true);

        if (isDateAfterNoon) {

            int daysToGo = DateTimeUtils.getDaysBetween("today", this.deadline,
                    "yyyy-MM-dd HH:mm:ss");
            if (daysToGo < 1) {
                boolean isToday = DateTimeUtils.isSameDayAsString(deadline,
                        "yyyy-MM-dd HH:mm:ss");
                if (isToday)
                    deadlineText = getString(R.string.DeadlineToday);
                else
                    deadlineText = getString(R.string.DeadlineTomorrow);
            } else if (daysToGo == 1) {
                deadlineText = getString(R.string.DeadlineTomorrow);
            } else {
                deadlineText = DateTimeUtils.formatDurationText(this, daysToGo);
            }
        } else {
            boolean isToday = DateTimeUtils.isSameDayAsString(deadline,
                    "yyyy-MM-dd HH:mm:ss");
            if (!isToday)
                deadlineText = getString(R.string.PastTheDeadline);
            else
                deadlineText = getString(R.string.DeadlineToday);
        }
        deadlineView.setText(deadlineText);

    }

    /**
     * Needs findTextViews to have run first, because it writes to the cached title, category and
     * deadline views.
     */
    public void updateGoalTitleViews() {
        taskTextView.setText(title);
        updateCategoryText();
        updateDeadlineText();
        updateCompletedText();
    }

    /**
     * Activate gives press feedback and, on release, sets the goal active and reloads, which hides
     * the overlay. Done closes the screen on release. The overlay itself swallows every touch, so
     * controls beneath it cannot be used while the goal is inactive.
     */
    private void setupTouchButtons() {
        final View btnActivate = findViewById(R.id.btnSetActive);
        View btnDone = findViewById(R.id.btnDoneInactive);
        btnActivate.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    btnActivate
                            .setBackgroundResource(R.drawable.bg_shape_app_orange_bb);
                } else {
                    btnActivate
                            .setBackgroundResource(R.drawable.bg_shape_btn_settaskactive);
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        setActive();
                        loadGoal();

                    }
                }
                return true;
            }
        });
        btnDone.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {

                } else {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        finish();
                    }
                }
                return true;
            }
        });

        View llInactiveLayer = findViewById(R.id.llInactiveLayer);
        if (llInactiveLayer != null) {
            llInactiveLayer.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });
        }
    }

    /**
     * Hidden when there are no inactive tasks. Otherwise it shows the count text, and a tap opens
     * the inactive-task list.
     */
    private void updateInactiveTasksText() {
        TextView textView = (TextView) findViewById(R.id.txtInactiveTasks);
        int count = countInactiveTasks();
        if (count == 0) {
            textView.setVisibility(View.GONE);
        } else {
            textView.setVisibility(View.VISIBLE);
            textView.setText(inactiveTasksText(count));
            final int normalBg = EditViewHelper.getAlphaBackground();
            int pressedBg = EditViewHelper.getSelectorBackground();
            textView.setBackgroundResource(normalBg);
            textView.setOnTouchListener(new TouchFeedbackListener(
                    new Callback() {
                        @Override
                        public void call(Object obj) {
                            openInactiveTasks();
                        }
                    }, normalBg, pressedBg));
        }
    }

    /**
     * Binds the header menu button to the action menu.
     */
    private void setupOptionsButton() {
        EditViewHelper.setMenuButton(this, new Callback() {
            @Override
            public void call(Object obj) {
                showActionMenu();
            }
        });
    }

    /**
     * Only wired up when the layout contains the schedule button; without it the method does
     * nothing.
     */
    private void setupScheduleButton() {
        int pressedBg = EditViewHelper.getFaintBorderBackground();
        int ScheduleBtnSelectionColorId = EditViewHelper.getSelectorBackground();
        View focus = findViewById(R.id.btnSchedule);
        if (null != focus) {

            focus.setBackgroundResource(pressedBg);
            focus.setOnTouchListener(new TouchFeedbackListener(new Callback() {
                @Override
                public void call(Object obj) {
                    onScheduleClicked();
                }
            }, pressedBg, ScheduleBtnSelectionColorId));
        }
    }

    /**
     * Queries goal spans whose range includes now (start and end both set to the current time).
     * For each span it loads the span's parent goal and returns true as soon as that goal's id
     * equals rowId. Both cursors are closed on every exit path.
     */
    private boolean hasActiveChildGoal() {
        String currentDate = DateTimeUtils.getCurrentDateTime(
                "yyyy-MM-dd HH:mm:ss", false);
        Cursor c = database.getGoalSpansBetween(currentDate, currentDate);
        while (!c.isAfterLast()) {
            String parentId = c.getString(c.getColumnIndex("parent"));
            Cursor d = database.getGoalById(parentId);
            if (d.getCount() > 0
                    && d.getString(d.getColumnIndex("_id")).equals(rowId)) {
                d.close();
                c.close();
                return true;
            }
            d.close();
            c.moveToNext();
        }
        c.close();
        return false;
    }

    /**
     * Applies the text styles and the theme's task text colour. The schedule icon has a colourful
     * and a grey variant depending on the theme.
     */
    private void styleViews() {
        EditViewHelper.styleTextField((TextView) findViewById(R.id.txtTask));
        ImageView imgBtnSchedule = (ImageView) findViewById(R.id.imgBtnSchedule);
        EditViewHelper
                .styleSecondaryText((TextView) findViewById(R.id.txtSchedule));
        EditViewHelper
                .styleSecondaryText((TextView) findViewById(R.id.txtCompleted));
        EditViewHelper
                .styleTextView((TextView) findViewById(R.id.txtDeadline));
        imgBtnSchedule
                .setImageResource(Settings.isColorfulTheme() ? R.drawable.btn_schedule_edit
                        : R.drawable.btn_schedule_edit_grey);

        EditViewHelper
                .styleTitleText((TextView) findViewById(R.id.TextViewEditTask));

        EditViewHelper.styleSecondaryText((TextView) findViewById(R.id.txtHeaderDeadline));
        EditViewHelper.styleSecondaryText((TextView) findViewById(R.id.txtHeaderParent));
        EditViewHelper.styleSecondaryText((TextView) findViewById(R.id.btnFocus));
        EditViewHelper.styleSecondaryText((TextView) findViewById(R.id.txtDeadline));
        TextView textView = (TextView) findViewById(R.id.txtCategory);
        TextView txtParent = (TextView) findViewById(R.id.txtParent);
        textView.setTextColor(Settings.getTaskTextColor());
        txtParent.setTextColor(Settings.getTaskTextColor());
        ((TextView) findViewById(R.id.txtDeadline)).setTextColor(Settings.getTaskTextColor());
        EditViewHelper.styleTextViewAlt((TextView) findViewById(R.id.txtTasks));
        EditViewHelper.styleTextViewAlt((TextView) findViewById(R.id.txtInactiveTasks));
        EditViewHelper.styleTextViewAlt((TextView) findViewById(R.id.txtAppointments));
        EditViewHelper
                .styleSecondaryText((TextView) findViewById(R.id.txtTasksDateDescription));
    }

    /**
     * Hidden unless the focus page setting is on.
     */
    public void updateFocusButton() {
        TextView focus = (TextView) findViewById(R.id.btnFocus);
        if (!settings.isDisplayFocusPage())
            focus.setVisibility(View.GONE);
        else {
            if (isFocused() || hasActiveChildGoal()) {
                focus.setBackgroundResource(R.drawable.bg_shape_orange_5corner_focus);
                focus.setTextColor(Color.WHITE);
                int flags = focus.getPaintFlags();
                flags &= ~Paint.STRIKE_THRU_TEXT_FLAG;
                focus.setPaintFlags(flags);
            } else {
                focus.setBackgroundResource(0);
                focus.setTextColor(Color.LTGRAY);
                int flags = focus.getPaintFlags();
                flags |= Paint.STRIKE_THRU_TEXT_FLAG;
                focus.setPaintFlags(flags);
            }
            focus.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    toggleFocus();
                }
            });
        }

    }

    /**
     * A tap on the deadline opens the date picker; the picked date goes through updateDeadline.
     */
    public void setupDeadlineClick() {

        View txtDeadline = findViewById(R.id.txtDeadline);
        int bgPressedId = Settings.getSelectorBackground();
        txtDeadline.setBackgroundResource(bgPressedId);
        txtDeadline.setOnTouchListener(new TouchFeedbackListener(
                new Callback() {
                    @Override
                    public void call(Object obj) {
                        pickDeadlineDate();
                    }
                }, bgPressedId, R.drawable.bg_shape_selector_yellow));
    }

    /**
     * Matches the chosen entry by its label text. One label opens the parent-goal picker, the
     * other the new-list dialog.
     */
    public void showParentDialog() {
        final String mode1 = getString(R.string.SelectParentFromGoals);
        final String mode2 = getString(R.string.NewGoalList);
        final String entries[] = { mode1, mode2, };
        final ItemsDialog d = new ItemsDialog(this);
        Callback c = new Callback() {

            @Override
            public void call(Object obj) {

                Integer i = (Integer) obj;
                if (entries[i].toString().equals(mode2)) {
                    showNewCategoryDialog();
                } else if (entries[i].toString().equals(mode1)) {
                    openSelectParent();
                }

                d.dismiss();
            }
        };
        d.create(getString(R.string.Parent), entries, c).show();
    }

    /**
     * readIntentExtras must run first because it sets rowId and may create the goal through a
     * conversion. If no row is found, the screen closes.
     */
    public void loadGoal() {

        readIntentExtras();

        weekdayName = taskHelper.getWeekdayNameNow(false, false);
        goalCursor = this.database.getGoalById(rowId);
        if (goalCursor != null) {
            if (goalCursor.getCount() > 0) {
                title = goalCursor.getString(goalCursor
                        .getColumnIndex("title"));
                body = goalCursor.getString(goalCursor
                        .getColumnIndex("body"));

                category = goalCursor.getString(goalCursor
                        .getColumnIndex("category"));
                deadline = goalCursor.getString(goalCursor
                        .getColumnIndex("deadline"));
                status = goalCursor.getString(goalCursor
                        .getColumnIndex("status"));

                parentId = goalCursor.getString(goalCursor
                        .getColumnIndex("parent"));
                rank = goalCursor.getString(goalCursor
                        .getColumnIndex("rank"));

                priority = goalCursor.getInt(goalCursor
                        .getColumnIndex("priority"));

                sharedFlag = goalCursor.getInt(goalCursor
                        .getColumnIndex("isShared"));

                dateCompleted = goalCursor.getString(goalCursor
                        .getColumnIndex("dateGT"));

                DateTimeUtils.logMessage("STR DEADLINE FROM DB: " + this.deadline);
                // Normalises the stored value: UTC becomes the local "yyyy-MM-dd HH:mm:ss" form,
                // and the all-zero value becomes an empty string.
                if (deadline.length() > 0
                        && !deadline.equals("0000-00-00 00:00:00"))
                    deadline = DateTimeUtils.convertUtcDateToPattern(deadline,
                            "yyyy-MM-dd HH:mm:ss");
                else
                    deadline = "";

                goalCursor.close();

                // Set on the first load only, so the returned result compares against the title the
                // screen opened with.
                if (!initialTitleLoaded) {
                    initialTitle = title;
                    initialTitleLoaded = true;
                }

                // findTextViews has to come before updateGoalTitleViews, which writes to the views
                // it caches. The listeners below are bound again on every load.
                listViewHelper.setGoalId(rowId);
                findTextViews();
                updateGoalTitleViews();

                inviteHelper.setupSharingsLayoutGoals(isSharedGoal());
                setupCheckbox();
                updateFocusButton();
                setupDeadlineClick();
                showStickers();
                confirmDelete();
                confirmExit();
                changeTitleClick();
                setupLinks();
                setupOptionsButton();
                showTasksCount();
                updateInactiveTasksText();
                updateAppointmentsText();
                setupListHelper();
                setupScheduleButton();
                setupCategoryClick();
                findViewById(R.id.mainll1).setBackgroundResource(Settings.getMainBackground());
                findViewById(R.id.mainll1Border).setBackgroundResource(Settings.getThinBorderDrawable());
                updateInactiveLayer();
                initViews();

            } else {

                goalCursor.close();
                finish();
            }
        } else
            finish();
    }

    /**
     * A "fromTable" extra means a conversion. Otherwise the id comes from "RowId" and falls back
     * to "1".
     */
    public void readIntentExtras() {
        origin = getIntent().hasExtra("origin") ? getIntent().getExtras().getString("origin") : "";
        if (getIntent().hasExtra("fromTable")) {
            convertFromTable();
        } else {
            rowId = getIntent().hasExtra("RowId") ? getIntent().getExtras().getString("RowId") : "1";
        }
    }

    public void hideKeyboard(View view) {
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    // creates a new goal from the entry given by the "RowId" and "fromTable" extras
    @SuppressLint("InlinedApi")
    public void convertFromTable() {
        // The "RowId" and "fromTable" extras are removed as they are read, so a later loadGoal
        // does not convert the same entry again.
        if (getIntent().hasExtra("RowId")) {
            intentRowId = getIntent().getExtras().getString("RowId");
            getIntent().removeExtra("RowId");
        } else {
            intentRowId = "";
        }
        if (getIntent().hasExtra("fromTable")) {
            fromTable = getIntent().getExtras().getString("fromTable");
            getIntent().removeExtra("fromTable");
        } else {
            fromTable = "";
        }
        // Nothing happens unless both the source id and the table name are non-empty.
        if (intentRowId.length() > 0 && fromTable.length() > 0) {
            String convertTitle;
            String convertBody;
            // Each source table supplies a title and, for tasks, notes and appointments, also a
            // body. Categories, calendar events and subtasks give an empty body. A missing row or
            // a null cursor gives empty strings.
            if (fromTable.equals("tasks")) {
                Cursor c = database.getTaskById(intentRowId);
                if (c == null || c.getCount() <= 0) {
                    if (c != null)
                        c.close();
                    convertBody = "";
                    convertTitle = "";
                } else {
                    convertTitle = c.getString(c.getColumnIndex("title"));
                    convertBody = c.getString(c.getColumnIndex("body"));
                    c.close();
                }
            } else if (fromTable.equals("notes")) {
                Cursor c = database.getNoteById(intentRowId);
                if (c == null || c.getCount() <= 0) {
                    if (c != null)
                        c.close();
                    convertBody = "";
                    convertTitle = "";
                } else {
                    convertTitle = c.getString(c.getColumnIndex("title"));
                    convertBody = c.getString(c.getColumnIndex("body"));
                    c.close();
                }
            } else if (fromTable.equals("categories")) {
                Cursor c = database.queryCategoryById(intentRowId);
                if (c == null || c.getCount() <= 0) {
                    if (c != null)
                        c.close();
                    convertTitle = "";
                } else {
                    convertTitle = c.getString(c.getColumnIndex("title"));
                    c.close();
                }
                convertBody = "";
            } else if (fromTable.equals("appointments")) {
                Cursor c = database.getAppointmentExtended(intentRowId);
                if (c != null) {
                    if (c.getCount() > 0) {
                        convertTitle = c.getString(c.getColumnIndex("title"));
                        convertBody = c.getString(c.getColumnIndex("body"));
                    } else {
                        convertBody = "";
                        convertTitle = "";
                    }
                    c.close();
                } else {
                    convertBody = "";
                    convertTitle = "";
                }
            } else if (fromTable.equals(EditAppointment.TABLE_CALENDAR_EVENTS)) {
                Cursor c = new CalendarStore(this).getEventById(intentRowId);
                if (c == null) {
                    convertTitle = "";
                } else {
                    convertTitle = c.getCount() > 0 ? c.getString(c.getColumnIndex("title")) : "";
                    c.close();
                }
                convertBody = "";
            } else if (fromTable.equals("subtasks")) {
                Cursor c = database.getSubtask(intentRowId);
                if (c != null && c.getCount() > 0) {
                    convertTitle = c.getString(c.getColumnIndex("title"));
                    c.close();
                } else {
                    if (c != null)
                        c.close();
                    convertTitle = "";
                }
                convertBody = "";
            } else {
                convertTitle = "";
                convertBody = "";
            }

            // The new goal is inserted with the source's title and body, tagged "converted" and
            // placed in "unsorted". Its id is put back as the "RowId" extra so that later reloads
            // open it.
            rowId = Long.toString(database.insertGoal(convertTitle, convertBody,
                    "converted", "unsorted", 0, 1, 0));
            getIntent().putExtra("RowId", rowId);
            // Copies the data attached to the source entry over to the new goal.
            taskHelper.copyDataToTarget(intentRowId, fromTable, rowId, "goals", false);
            // A non-empty body is kept as a note attached to the new goal.
            if (convertBody != null && convertBody.length() > 0) {
                database.insertNote(convertBody, "", rowId, "goals", "",
                        NoteConstants.noteTypeKey, "", true);
            }

            // A task that belonged to a goal puts the new goal under that goal one rank deeper,
            // with the same category. Each subtask becomes a task assigned to the new goal and is
            // pushed to the cloud, and then the original task is deleted.
            if (fromTable.equals("tasks")) {
                String taskGoalId = database.getTaskAssGoalId(intentRowId);
                if (taskGoalId != null && taskGoalId.length() > 0) {
                    // The rank for the new goal is derived by GoalRank.nextRank from the old
                    // parent goal's rank.
                    String newRank = GoalRank.nextRank(database.getGoalRank(taskGoalId));
                    database.updateGoalParentRank(taskGoalId, newRank, rowId);
                    String parentCategory = database.getGoalCategory(taskGoalId);
                    database.updateGoalCategory(parentCategory, rowId);
                    taskHelper.resortItems(taskGoalId, parentCategory, newRank, "newGoal");
                }
                Cursor subtasks = database.getSubtasks(intentRowId);
                if (subtasks.getCount() > 0) {
                    while (!subtasks.isAfterLast()) {
                        String subtaskTitle = subtasks.getString(subtasks.getColumnIndex("title"));
                        long newTaskId = database.createTask(subtaskTitle, "", "Convert", "newTask", 1,
                                convertTitle, rowId, "x", "", "", "",
                                DateTimeUtils.getCurrentDateTime("yyyy-MM-dd HH:mm:ss", true), false);
                        taskHelper.pushCloudChange(Long.toString(newTaskId), CloudSync.SyncTable.TASKS);
                        subtasks.moveToNext();
                    }
                    database.deleteSubTasks(intentRowId);
                }
                subtasks.close();
                database.deleteEntry(intentRowId, fromTable, "");
            } else if (fromTable.equals("notes")) {
                database.deleteEntry(intentRowId, fromTable, "");
            } else if (fromTable.equals("categories")) {
                // Calls updateTaskCategory with the category title as both the old and the new
                // name and with the new goal's id, before the category row is deleted.
                database.updateTaskCategory(convertTitle, convertTitle, "", rowId);
                database.deleteEntry(intentRowId, fromTable, "");
            } else if (fromTable.equals("appointments")) {
                database.deleteEntry(intentRowId, fromTable, "");
            } else if (fromTable.equals(EditAppointment.TABLE_CALENDAR_EVENTS)) {
                // The event id must be numeric. If parsing fails, the exception is printed and
                // eventId stays 0.
                CalendarStore calendarStore = new CalendarStore(this);
                long eventId = 0L;
                try {
                    eventId = Long.parseLong(intentRowId);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                calendarStore.deleteEvent(eventId);
                // Goal links to the removed event are marked deleted only when appointments are
                // linked to goals.
                if (settings.isLinkAppointmentsToGoals()) {
                    database.markGoalParentDeleted(String.valueOf(eventId));
                }
            } else if (fromTable.equals("subtasks")) {
                database.deleteEntry(intentRowId, fromTable, "");
            }
            getIntent().removeExtra(fromTable);
            // Pushes the notes table, since a body note may have been added.
            taskHelper.pushCloudTable(CloudSync.SyncTable.ASS_NOTES);
        }
    }

    /**
     * The attachment and sharing helpers see every result before the switch. Case 100 accepts only
     * result code 56 with both extras; it renames the goal, logs an UPDATE, renames the matching
     * task category from the old title to the new one, and updates the fields. Cases 100 and 11
     * then reload; a sticker result (407) is saved without a reload.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (scrollHelper != null)
            scrollHelper.handleActivityResult(requestCode, resultCode, data);
        inviteHelper.setRowAndTable(this, rowId, "goals");
        inviteHelper.onActivityResult(this, requestCode, resultCode, data);

        switch (requestCode) {
            case 100:
                if (data == null || !data.hasExtra("note_title")
                        || !data.hasExtra("note_rowId"))
                    return;
                String strTitle = data.getStringExtra("note_title");
                String strRowId = data.getStringExtra("note_rowId");
                if (resultCode != 56 || strTitle == null || strRowId == null)
                    return;
                String strInitTitle = this.title;
                database.updateGoalTitle(strTitle, strRowId);
                syncGoal(SharingsLogHelper.SharingActionType.UPDATE);
                database.updateTaskCategory(strInitTitle,
                        strTitle, strRowId, strRowId);
                this.title = strTitle;
                this.rowId = strRowId;
                break;
            case 11:
                break;
            case 407:
                if (data != null) {
                    // A missing "STICKER_INTEGER" extra falls back to sticker 1. The binder is
                    // created here if no load has created it yet.
                    int stickerId = data.getIntExtra("STICKER_INTEGER", 1);
                    if (stickerHelper == null)
                        stickerHelper = new StickerBinder(this, database,
                                rowId, "goals");
                    stickerHelper.saveSticker(stickerId);
                }
                return;
            default:
                return;
        }
        loadGoal();
    }

    /**
     * Sets the share action with the current title, so it runs again on every load to pick up
     * title changes.
     */
    private void setupLinks() {
        EditViewHelper.setShareAction(this, taskHelper, rowId, title, "",
                "goals");
    }

}
