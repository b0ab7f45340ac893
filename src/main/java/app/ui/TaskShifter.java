/*
 * Moves every task of a goal, or every unassigned task of a category, by the day distance between
 * the earliest task and a newly picked day. pickNewDate opens a date picker, scheduleDate turns
 * the pick into a date string, and confirmShift asks the user. runShiftInBackground then applies
 * one common offset through shiftTasksBy and shiftTask before calling the callback. The source
 * kind decides which id the queries use, so setGoalId or setCategoryId must be called first.
 */
package app.ui;

import android.app.Activity;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.selnevik.egoTimer.AppController;
import com.selnevik.egoTimer.EgoTimerDatabase;
import com.selnevik.egoTimerPlus.R;

import app.callback.Callback;
import app.callback.DateCallback;
import app.dialog.DatePickerDialog2;
import app.dialog.PosNegDialog;
import app.util.AppSettings;
import app.util.DateTimeUtils;

public class TaskShifter {

    String goalId;
    String categoryId;
    /**
     * Reused by buildTaskCountText, which clears it on each call.
     */
    StringBuffer textBuffer = new StringBuffer();
    Callback callback;
    Activity activity;
    ParentKind source;
    AppController taskUpdater;
    AppSettings taskStore;
    int screenWidth;
    EgoTimerDatabase taskDatabase;
    /**
     * Filled from the cloud user id and passed as the last argument to every task query.
     */
    long timestamp;

    public TaskShifter(Activity activity, ParentKind source, AppController taskUpdater, AppSettings taskStore,
                       EgoTimerDatabase taskDatabase,  final int screenWidth, Callback callback) {
        this.activity = activity;
        this.source = source;
        this.taskUpdater = taskUpdater;
        this.taskStore = taskStore;
        this.taskDatabase = taskDatabase;
        this.screenWidth = screenWidth;
        this.callback = callback;
        timestamp = taskStore.getCloudUserId();
    }

    private void scheduleDate(final int day, final int month, final int year, final int numTasks) {
        // The picked day becomes a yyyy-MM-dd HH:mm:ss string built with the fixed time arguments
        // 10, 00, 0, 0; numTasks only feeds the confirmation text.
        String newDate = DateTimeUtils.formatWithMinuteOffset(year, month, day, 10, 00, 0, 0, "yyyy-MM-dd HH:mm:ss");
        logDebug("NEW DATE GT " + newDate);

        confirmShift(newDate, numTasks);

    }

    private void shiftTasksBy(String newDate) {

        // One offset, computed from the earliest task, is applied to all tasks so their spacing is
        // kept: two tasks three days apart are still three days apart afterwards.
        String refDate = findEarliestDate();

        int days = DateTimeUtils.getDaysBetween(refDate, newDate, "yyyy-MM-dd HH:mm:ss");
        // The sign is negated when newDate is at or before refDate, and shiftTask adds the result.
        if (DateTimeUtils.isDateStringNotBefore(newDate, refDate, "yyyy-MM-dd HH:mm:ss"))
            days = days * -1;

        Cursor cursorSource = null;

        if (source == ParentKind.Goal) {
            // No sort order is needed here because each task is shifted by the same amount; the
            // loop reads the _id and dateGT columns of each row.
            cursorSource = taskDatabase.queryTasksByAssignedGoal(goalId, "", timestamp);

        } else {
            cursorSource = taskDatabase.getUnassignedTasksByCategory(categoryId, "", timestamp);
        }

        if (cursorSource != null) {
            while (!cursorSource.isAfterLast()) {
                shiftTask(cursorSource.getString(cursorSource.getColumnIndex("_id")),
                        cursorSource.getString(cursorSource.getColumnIndex("dateGT")), days);
                cursorSource.moveToNext();
            }
            cursorSource.close();
        }

    }

    private String findEarliestDate() {

        Cursor c = null;

        // Sorting by dateGT ascending puts the earliest date in the first row.
        if (source == ParentKind.Goal) {
                c = taskDatabase.queryTasksByAssignedGoal(goalId, "dateGT ASC", timestamp);

        } else if (source == ParentKind.Category) {
            c = taskDatabase.getUnassignedTasksByCategory(categoryId, "dateGT ASC", timestamp);
        }

        // With no cursor or no rows the current date-time is returned, so any offset is then
        // measured from now.
        String earliestDate = DateTimeUtils.getCurrentDateTime();
        if (c != null) {
            if (c.getCount() > 0) {

                earliestDate = c.getString(c.getColumnIndex("dateGT"));
            }
            c.close();
        }

        return earliestDate;
    }

    private String buildDateDescription() {

        String dateGT = findEarliestDate();

        logDebug("getTextTaskDateDescription " + dateGT);

        String line1 = "";
        if (DateTimeUtils.isNotEmpty(dateGT) ) {

            // Dates that pass isDateAtOrAfterNoon read as Tomorrow or as a duration text, and a
            // duration equal to the PastTheDeadline text is shown as Today instead; all other
            // dates read as Today.
            if (DateTimeUtils.isDateAtOrAfterNoon(dateGT, "yyyy-MM-dd HH:mm:ss", true)) {

                if (DateTimeUtils.isTomorrow(dateGT)) {

                    line1 = activity.getString(R.string.Tomorrow);

                } else {

                    int days = DateTimeUtils.getDaysBetween("today", dateGT,
                            "yyyy-MM-dd HH:mm:ss");

                    line1 = DateTimeUtils.formatDurationText(activity, days);

                    if (line1.equals(activity.getString(R.string.PastTheDeadline))) {
                        line1 = activity.getString(R.string.Today);
                    }
                }
            } else {
                line1 = activity.getString(R.string.Today);
            }

            if (DateTimeUtils.isNotEmpty(line1))
                return activity.getString(R.string.FirstTaskStartsIn) + ": " + line1;

        }


        // Reached when there is no earliest date or no label; showDateDescription then hides the
        // view.
        return "";
    }

    private static void logDebug(Object obj) {
        Log.v("ShiftTasks", obj.toString());
    }


    private void shiftTask(String taskId, String oldDate, int daysDiff) {

        String newDate = DateTimeUtils.addDaysToDate(daysDiff, oldDate, "yyyy-MM-dd HH:mm:ss");

        // The row first gets the new date and the newTask status. taskUpdater then moves the task
        // to "ppp" or back to "newTask" by the same noon check the description uses.
        taskDatabase.refreshTaskDates(taskId, newDate);
        taskDatabase.updateTaskStatus(taskId, "newTask");
        if (DateTimeUtils
                .isDateAtOrAfterNoon(newDate, "yyyy-MM-dd HH:mm:ss", true)) {
            taskUpdater.moveTaskToStatus(taskId, "ppp");
        } else {
            taskUpdater.moveTaskToStatus(taskId, "newTask");
        }

    }

    private void runShiftInBackground(final String newDate, final Callback callback, final PosNegDialog dialog) {
        // The shift runs off the main thread; onPostExecute runs on the main thread, dismisses the
        // still-open confirmation dialog and then calls callback with null.
        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... params) {
                shiftTasksBy(newDate);
                return "";
            }

            @Override
            protected void onPostExecute(String result) {
                dialog.dismiss();
                callback.onResult(null);
            }

        };

        task.execute();
    }

    private void confirmShift(final String newDate, final int numTasks) {

        final PosNegDialog dialog = new PosNegDialog(activity, ViewUtils.getWindowWidth(activity));

        dialog.create(activity.getString(R.string.ConfirmShiftTasks), buildTaskCountText(numTasks)
                , new Callback() {

                    @Override
                    public void onResult(Object result) {

                        runShiftInBackground(newDate, callback, dialog);

                    }
                }, new Callback() {

                    @Override
                    public void onResult(Object result) {

                        // Declining only dismisses; no shift happens and callback is not called.
                        dialog.dismiss();
                    }
                });

        dialog.show();

    }

    public String buildTaskCountText(int numTasks) {

        // Exactly 1 takes the singular string while 0 and larger counts take the plural, so 3
        // gives "3 " followed by the Tasks string.
        textBuffer.setLength(0);
        textBuffer.append(Integer.toString(numTasks));
        textBuffer.append(" ");
        textBuffer.append(numTasks == 1 ? activity.getString(R.string.Task) : activity.getString(R.string.Tasks));

        return textBuffer.toString();
    }

    public void setCategoryId(String catId) {
        this.categoryId = catId;
    }

    public void setGoalId(String goalId) {
        this.goalId = goalId;
    }

    public void showDateDescription(boolean isVisible) {
        TextView txtDescr = (TextView) activity.findViewById(R.id.txtTasksDateDescription);

        // txtTasksDateDescription must exist in the layout; the view is hidden when asked to, or
        // when the description comes back empty.
        if (!isVisible) {
            txtDescr.setVisibility(View.GONE);
            return;
        }

        String descr = buildDateDescription();
        if (DateTimeUtils.isNotEmpty(descr)) {
            txtDescr.setText(descr);
            txtDescr.setVisibility(View.VISIBLE);
        } else {
            txtDescr.setVisibility(View.GONE);
        }

    }

    public void pickNewDate(final int numTasks) {
        DateCallback dateCallback = new DateCallback() {
            @Override
            public void onDateSet(int year, int month, int day, boolean hasTime) {
                scheduleDate(day, month, year, numTasks);
            }

            @Override
            public void onDismiss() {

            }
        };

        LayoutInflater mInflater = (LayoutInflater) activity
                .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);       /***** Create a DatePickerDialog *****/

        float density = activity.getResources().getDisplayMetrics().density;
        DatePickerDialog2 dd = new DatePickerDialog2(activity, taskStore, taskUpdater,
                dateCallback, mInflater, screenWidth, density);
        dd.resetWithOptions(false, false);

    }

    public void showNoTasksDialog() {
        // A single-button notice whose button only dismisses; no callback runs.
        final PosNegDialog dialog = new PosNegDialog(activity, ViewUtils.getWindowWidth(activity));
        dialog.create(activity.getString(R.string.NothingToPostone), activity.getString(R.string.ThisGoalHasNoTasks),
                new Callback() {

                    @Override
                    public void onResult(Object result) {
                        dialog.dismiss();
                    }
                }, null);

        dialog.show();
    }

    /**
     * Goal selects the goal queries with goalId; Category selects the category queries with
     * categoryId.
     */
    public enum ParentKind {Goal, Category}
}
