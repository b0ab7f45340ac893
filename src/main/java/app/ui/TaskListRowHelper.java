/*
 * Builds task list rows in code, binds each one from a task cursor and wires the touch handlers
 * for selection, inline expansion, status changes and a per-task countdown timer. createRowView
 * makes the view tree, found again through the fixed TaskRowIds. bindRow fills that tree and
 * stores the row's id, status and indicator level in a RowTag on the expanded panel, which later
 * handlers read back through getRowId, getRowStatus and getRowIndicatorLevel. Selection lists, the
 * expanded-row index and all timer values live in the shared TaskFilter held as timerState. The id
 * lists passed to the setters must be set before bindRow runs. Starting a timer saves its
 * duration, schedules an exact alarm and starts the timer service; stopping cancels every alarm
 * stored for the row.
 */
package app.ui;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.selnevik.egoTimer.Cal._Calendar_Picker;
import com.selnevik.egoTimer.Cloud.CloudSync;
import com.selnevik.egoTimer.AppController;
import com.selnevik.egoTimer.EgoTimerDatabase;
import com.selnevik.egoTimer.Edit.EditSubTask;
import com.selnevik.egoTimer.Helpers.AlarmReceiver_TaskTimer;
import com.selnevik.egoTimer.Settings;
import com.selnevik.egoTimer.SideActivities.StickerPicker;
import com.selnevik.egoTimer.ToDoList;
import com.selnevik.egoTimer.mTimerService;
import com.selnevik.egoTimerPlus.R;

import app.callback.Callback;
import calendar.CalendarStore;
import app.dialog.TextInputDialog;
import app.feature.FeatureFlag;
import app.model.Position;
import app.subtasks.SubtaskLoaderTask;
import app.util.AppSettings;
import app.util.DateTimeUtils;
import app.util.DeviceUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Builds and binds task list rows in code. It also handles their selection, inline expansion and
 * per-task countdown timer, keeping shared state in TaskFilter.
 */
public class TaskListRowHelper {

    // region Inner types

    enum RowIndicator {
        /**
         * Declaration order has no effect on display; buildTitleSpans adds these in its own fixed
         * order, which sets the left-to-right order of the title icons.
         */
        Attachments,
        Subtasks,
        TaskEvent,
        Repeat,
        Sticker,
        AssignedUser,
        AssignedToMe,
        Unassigned
    }

    /**
     * Stored as the tag of a row's expanded panel.
     */
    class RowTag {
        /**
         * Raw status string copied from the cursor at bind time, such as "Now", "Later",
         * "TimerStarted" or "newTask". It is not refreshed when the database changes until the row
         * is bound again.
         */
        String status;
        /**
         * Empty when read through getRowId from a view without a RowTag.
         */
        String rowId;
        /**
         * Picks icon set 1, 2 or 3; getRowIndicatorLevel falls back to 1 when the tag is missing.
         */
        int indicatorLevel;
    }

    // View ids of the programmatically built row
    private static final class TaskRowIds {
        /**
         * Set with setId in createRowView and looked up with findViewById inside one row, so each
         * value must differ from every other id in that row's subtree.
         */
        static final int CATEGORY = 18;
        static final int EXPANDED_PANEL = 19;
        static final int TIMER_TIME = 20;
        static final int BUTTON_PANEL = 28;
        static final int TIMER_PANEL = 29;
        static final int EDIT_ICON = 30;
        static final int LEFT_ICON = 31;
        static final int TITLE = 32;
        static final int TIMER_DATE_LABEL = 33;
        static final int STATUS_ICON = 34;
        static final int CONTENT_ROW = 40;
        static final int LAYOUT_LEFT = 41;
        static final int ZONE_2 = 42;
    }

    // endregion

    // region Collaborators

    ToDoList activity;
    /**
     * Every task read and status, timer value and alarm write in this class goes through this
     * object.
     */
    EgoTimerDatabase database;
    CalendarStore calendarHelper;
    /**
     * Runs the monetization checks (shouldMonetize), pushes status changes and cloud changes, and
     * supplies month names and goal breadcrumbs.
     */
    AppController featureManager;
    AppSettings preferences;
    LayoutInflater inflater;
    /**
     * Shared mutable state. It holds the selection lists, showHidden and selectedIndex for the
     * expanded row, and the timer fields timestamp, pageSize (minutes) and resetAction ("started",
     * "stopped" or "reset"). The adapter and this helper must use the same instance, or an
     * expanded row will not survive a rebind.
     */
    TaskFilter timerState;

    // endregion

    // region State — UI flags

    boolean showUnassigned = false;

    /**
     * Root row params; the root is a direct child of an AbsListView, so it needs the AbsListView
     * params type.
     */
    AbsListView.LayoutParams fullWidthParams = new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT,
            LayoutParams.WRAP_CONTENT);

    // endregion

    // region State — layout params

    LinearLayout.LayoutParams matchWidthParams = new LayoutParams(LayoutParams.MATCH_PARENT,
            LayoutParams.WRAP_CONTENT);
    /**
     * Shared by every row for the RelativeLayout that holds the indicator and the content row.
     */
    RelativeLayout.LayoutParams wrapParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
            LayoutParams.WRAP_CONTENT);
    /**
     * Wrap width and match height, used for the title container and the title itself.
     */
    LinearLayout.LayoutParams wrapHeightParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
            LayoutParams.MATCH_PARENT);
    /**
     * Weight 2 out of the content row's weightSum of 10, so the button panel takes 2/10 beside a
     * zone 2 set to weight 8. createRowView sets its gravity on this shared instance.
     */
    LinearLayout.LayoutParams weightedParams = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 2);
    /**
     * Weight 2 for the timer panel, which replaces the button panel while a row is expanded.
     */
    LinearLayout.LayoutParams weightedWrapParams = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 2);
    /**
     * Weight 1 each for the days label and the status icon, which share the button panel's height.
     */
    LinearLayout.LayoutParams wrapWeightParams = new LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
    /**
     * One instance is shared by every row's zone 2, and createRowView sets its gravity. Changing a
     * field here changes all rows at their next layout.
     */
    public LinearLayout.LayoutParams weight8Params = new LinearLayout.LayoutParams(0,
            LinearLayout.LayoutParams.WRAP_CONTENT, 8f);
    /**
     * Weight 10 fills the whole weightSum; bindRow uses it only when the button panel is hidden,
     * so the title takes the full row width.
     */
    public LinearLayout.LayoutParams weight10Params = new LinearLayout.LayoutParams(0,
            LinearLayout.LayoutParams.WRAP_CONTENT, 10f);

    // endregion

    // region State — config
    int sortHandleBackground = 0;

    /**
     * Display density multiplier used by dpToPx; for example 1.5 turns 40 dp into 60 px.
     */
    float density;

    /**
     * Pixel sizes worked out once in loadConfig. At density 2.0, pad5 is (int)(5 × 2.0 + 0.5) = 10
     * and pad40 is 80.
     */
    int pad1, pad2, pad3, pad5, pad10, pad20, pad40;

    /**
     * Read in loadStyleSettings. bindRow uses textColor for rows whose status is not "inactive"
     * and inactiveTextColor for rows whose status is.
     */
    int textColor;
    int inactiveTextColor;

    /**
     * Nothing here changes it from 0, and setBackgroundResource(0) removes any background, which
     * clears highlights left on recycled rows.
     */
    int rowBackground = 0;

    /**
     * Both public, and expandRow hands them to ImageTouchFeedbackListener as the normal and
     * pressed images of the edit icon.
     */
    public int editIcon;
    public int editPressedIcon;

    /**
     * Each level has a Primary (selected-looking) and a Secondary (unselected) drawable;
     * toggleIndicatorIcon and selectIndicatorIcon choose between the two for levels 1 to 3.
     */
    int icon1Primary;
    int icon1Secondary;
    int icon2Primary;
    int icon2Secondary;
    int icon3Primary;
    int icon3Secondary;

    /**
     * Decides which pressed edit drawable is used.
     */
    boolean lightTheme;

    /**
     * Read once in the constructor from the stored cloud user id. buildTitleSpans compares it with
     * each row's assigned user id to choose the AssignedToMe icon.
     */
    public long currentUserId;

    /**
     * Localized "Tomorrow" text returned by formatDaysUntil.
     */
    private String tomorrowLabel;
    /**
     * Current date captured once in loadConfig. Day counts in formatDaysUntil are measured from
     * it, so a helper that stays alive past midnight counts from the earlier day.
     */
    private String nowDateString;

    /**
     * Drag-and-drop mode and sort-by value as last read by loadSortSettings.
     */
    private String sortMode;
    private String sortDirection;
    /**
     * True only when the drag-drop mode is "sort_handle" and the sort-by preference is the empty
     * string. In that mode the button panel is always shown and gets the handle background.
     */
    boolean isSortHandleMode;
    /**
     * Passed to TextInputDialog when the add-subtask dialog is built.
     */
    int parentLevel;
    /**
     * Task ids with attachments, subtasks or scheduled events, matched by exact string equality in
     * the has* lookups. attachmentIds and subtaskIds are read for every bound row, so they must be
     * set before the first bindRow.
     */
    List<String> attachmentIds;
    /**
     * May stay null; setTitleWithIcons checks for null before looking up a sticker.
     */
    List<Position> stickers;
    List<String> subtaskIds;

    /**
     * Read only when timerState.autoSave is on; otherwise the open-appointment count from the
     * database decides the scheduled icon.
     */
    List<String> scheduledIds;
    // endregion

    // region State — touch

    ViewGroup touchedRow;

    // endregion

    // region Constructor

    public TaskListRowHelper(ToDoList activity,
                             EgoTimerDatabase database,
                             AppController featureManager,
                             AppSettings preferences,
                             float density,
                             TaskFilter timerState,
                             LayoutInflater inflater,
                             CalendarStore calendarHelper,
                             int parentLevel) {

        this.activity = activity;
        this.database = database;
        this.featureManager = featureManager;
        this.preferences = preferences;
        // Read once here, so a later change to the stored user id reaches only helpers built after
        // it.
        currentUserId = preferences.getCloudUserId();
        this.density = density;
        this.timerState = timerState;
        this.inflater = inflater;
        this.calendarHelper = calendarHelper;
        this.parentLevel = parentLevel;

        // Runs last because loadConfig needs density, activity and preferences to be set already.
        loadConfig();
    }

    // endregion

    // region Config / setup

    private int dpToPx(int dp) {
        // Rounds to the nearest pixel by adding 0.5 before truncating. At density 1.5, 3 dp gives
        // 4.5 + 0.5 = 5 px, and 24 dp gives 36.5, which truncates to 36 px.
        return (int) (dp * (this.density) + 0.5f);
    }

    private void loadConfig() {
        // All padding sizes derive from density, so they must be computed after the constructor
        // has set it.
        pad1 = dpToPx(1);
        pad2 = dpToPx(2);
        pad3 = dpToPx(3);
        pad5 = dpToPx(5);
        pad10 = dpToPx(10);
        pad20 = dpToPx(20);
        pad40 = dpToPx(40);

        tomorrowLabel = activity.getString(R.string.Tomorrow);

        // Formatted with DATE_FORMAT_WITH_SECONDS so that formatDaysUntil can pass the same
        // pattern to getDaysBetween.
        nowDateString = DateTimeUtils.formatCurrentDate(DATE_FORMAT_WITH_SECONDS, true);

        // Changes the shared params object in place; every expanded panel built afterwards gets
        // pad3 above and below.
        matchWidthParams.setMargins(0, pad3, 0, pad3);

        loadSortSettings();

        loadStyleSettings();
    }

    /**
     * Public so the caller can rerun it after the sort preferences change. Rows already built keep
     * the button panel background chosen in createRowView until new rows are made.
     */
    public void loadSortSettings() {

        sortMode = preferences.getSortDragDropModeTasks();
        sortDirection = preferences.getSortTasksBy();

        // sortMode is dereferenced here, so the preference getter must not return null.
        isSortHandleMode = sortMode.equals("sort_handle")
                && sortDirection.equals("");
    }

    /**
     * Colors and icon ids are cached. bindRow applies the title and category colors again on every
     * bind, but the timer and days-label colors set in createRowView stay until rows are rebuilt.
     */
    public void loadStyleSettings() {
        textColor = Settings.getTaskTextColor();
        inactiveTextColor = Settings.getDisabledTextColor();

        sortHandleBackground = Settings.getTaskRowHandleColorRes();

        icon3Primary = Settings.getIndicator3SelectedIcon();
        icon3Secondary = Settings.getIndicator3Icon();

        icon2Primary = Settings.getIndicator2SelectedIcon();
        icon2Secondary = Settings.getIndicator2Icon();

        icon1Primary = Settings.getIndicator1SelectedIcon();
        icon1Secondary = Settings.getIndicator1Icon();

        lightTheme = Settings.isLightTheme();

        editIcon = R.drawable.btnedit_newlight;
        // The normal edit drawable is the same in both themes; only the pressed image depends on
        // lightTheme.
        editPressedIcon = (lightTheme) ? R.drawable.btnedit_newlight_pressed : R.drawable.btn_edit_pressed;

    }

    // endregion

    // region Public API — row lifecycle

    private static final String DATE_FORMAT_WITH_SECONDS = "yyyy-MM-dd HH:mm:ss";


    /**
     * Rows are recycled, so every status-dependent view is first reset to hidden or empty and then
     * switched on again by the current cursor row. The cursor must already be on the row to bind,
     * and the status, category and routine columns must be non-null because equals is called on
     * them. The method ends by storing a fresh RowTag and, when this position is the remembered
     * expanded one, expanding the row again.
     */
    public void bindRow(View row, Context arg1, Cursor cursor, TaskColumns columns, boolean selectMulti) {

        // Captured as a final copy for the listener, so a tap reports the position the row had
        // when it was bound.
        final int tappedPosition = cursor.getPosition();
        // Only in this mode does the whole row respond to taps; otherwise only the indicator area
        // and the status icon have handlers.
        if (this.timerState.selectAllEnabled) {
            row.setOnTouchListener(new TouchFeedbackListener(new Callback() {
                @Override
                public void onResult(Object data) {
                    // Taps are ignored while a drag is in progress or the filter is active, so
                    // reordering does not also select or expand the row.
                    if (!activity.dragState.active && !timerState.isFilterActive()) {
                        onRowTapped((ViewGroup) row, row, tappedPosition);
                    }
                }
            }, null, 0, R.drawable.bg_shape_selector_yellow, TouchFeedbackListener.defaultSlop,
                    new Callback() {
                        @Override
                        public void onResult(Object data) {
                            // Remembers which row was touched last; this callback only records the
                            // row and starts no action.
                            touchedRow = (ViewGroup) row;
                        }
                    }));

            row.setOnLongClickListener(new OnLongClickListener() {

                @Override
                public boolean onLongClick(View arg0) {
                    // Returns false, so the long press is not consumed and other handlers can
                    // still see it.
                    showManualModeToast();
                    return false;
                }
            });
        }

        TextView txtTitle = (TextView) row.findViewById(TaskRowIds.TITLE);
        TextView timerDateLabel = (TextView) row.findViewById(TaskRowIds.TIMER_DATE_LABEL);

        String rowId = cursor.getString(columns.rowId);
        String rowStatus = cursor.getString(columns.status);
        String category = cursor.getString(columns.category);
        String dateByPeriod = DateTimeUtils.convertUtcDateToPattern(cursor.getString(columns.date),
                DATE_FORMAT_WITH_SECONDS);

        String taskRepeat = cursor.getString(columns.repeat);

        String isRoutineMonday = cursor.getString(columns.routineMonday);
        String isRoutineTuesday = cursor.getString(columns.routineTuesday);
        String isRoutineWednesday = cursor.getString(columns.routineWednesday);
        String isRoutineThursday = cursor.getString(columns.routineThursday);
        String isRoutineFriday = cursor.getString(columns.routineFriday);
        String isRoutineSaturday = cursor.getString(columns.routineSaturday);
        String isRoutineSunday = cursor.getString(columns.routineSunday);

        String assignedUserName = cursor.getString(columns.assignedUserName);
        long assignedUserId = cursor.getLong(columns.assignedUserId);

        // A task counts as a routine when any weekday column holds the string "true";
        // setTitleWithIcons then treats it as repeating.
        boolean isRoutine = isRoutineMonday.equals("true")
                || isRoutineTuesday.equals("true")
                || isRoutineWednesday.equals("true")
                || isRoutineThursday.equals("true")
                || isRoutineFriday.equals("true")
                || isRoutineSaturday.equals("true")
                || isRoutineSunday.equals("true");

        // Clears the label, the timer text and the status icon that a recycled row may still show
        // from an earlier task.
        timerDateLabel.setText("");
        TextView tv = (TextView) row.findViewById(TaskRowIds.TIMER_TIME);
        tv.setText("");
        timerDateLabel.setVisibility(GONE);
        tv.setVisibility(GONE);

        final ImageView statusIcon = (ImageView) row.findViewById(TaskRowIds.STATUS_ICON);
        statusIcon.setVisibility(GONE);

        final ImageView leftIcon = (ImageView) row.findViewById(TaskRowIds.LEFT_ICON);
        leftIcon.setVisibility(VISIBLE);

        final View link = row.findViewById(TaskRowIds.LAYOUT_LEFT);
        final View contentRow = row.findViewById(TaskRowIds.CONTENT_ROW);

        TextView txtCategory = (TextView) row.findViewById(TaskRowIds.CATEGORY);

        // When selectMulti is off the category is always hidden. When it is on, the category is
        // shown unless it equals the localized "unsorted" text or hideCompleted is set, and even
        // then it is shown in inactive mode.
        if (!selectMulti) {
            txtCategory.setVisibility(View.GONE);
        } else {
            String unassignedCategory = this.activity.getString(R.string.unsorted);
            if (category.equals(unassignedCategory) || this.timerState.hideCompleted) {
                if (!this.timerState.isInactiveMode()) {
                    txtCategory.setVisibility(View.GONE);
                } else {
                    txtCategory.setText(category);
                    txtCategory.setVisibility(VISIBLE);
                }
            } else {
                txtCategory.setText(category);
                txtCategory.setVisibility(VISIBLE);
            }
        }

        int indicator = cursor.getInt(columns.indicator);

        // Status "Now" is checked before the date, so a Now task shows its icon even when the date
        // test would hold. Otherwise a date that passes isDateAtOrAfterNoon shows the days-until
        // label and skips every status-specific icon below.
        boolean dateAtOrAfterNoon = DateTimeUtils.isDateAtOrAfterNoon(dateByPeriod, DATE_FORMAT_WITH_SECONDS, true);
        if (rowStatus.equals("Now")) {

            statusIcon.setVisibility(VISIBLE);
            int imgNow = Settings.getNowButtonRes();
            statusIcon.setImageResource(imgNow);

        } else if (dateAtOrAfterNoon) {
            timerDateLabel.setVisibility(VISIBLE);
            String daysUntilText = formatDaysUntil(dateByPeriod);
            timerDateLabel.setText(daysUntilText);

        } else {

            // Started and stopped timers show the status icon plus the timer text, which the timer
            // code fills. A reset timer shows the Now icon without the time.
            if (rowStatus.equals("TimerStarted")) {
                statusIcon.setVisibility(VISIBLE);
                tv.setVisibility(VISIBLE);
                statusIcon.setImageResource(R.drawable.btntimerpressed);
            } else if (rowStatus.equals("TimerStopped")) {

                statusIcon.setVisibility(VISIBLE);
                tv.setVisibility(VISIBLE);
                statusIcon.setImageResource(R.drawable.btntimerunpressed);

            } else if (rowStatus.equals("TimerReset")) {

                statusIcon.setVisibility(VISIBLE);
                tv.setVisibility(GONE);
                int imgNow = R.drawable.btnnow;
                statusIcon.setImageResource(imgNow);

            } else if (rowStatus.equals("Later")) {

                timerDateLabel.setVisibility(GONE);
                statusIcon.setVisibility(VISIBLE);
                int imgLater = Settings.getLaterButtonRes();
                statusIcon.setImageResource(imgLater);

            } else if (rowStatus.equals("Do")) {

                // Shows the label with empty text, which keeps the label's space in the panel.
                timerDateLabel.setVisibility(VISIBLE);
                String daystillTime = "";

                timerDateLabel.setText(daystillTime);

            }
        }

        // Defaults to full width and is narrowed to weight 8 below in every case except one: no
        // date, no sort-handle mode and status "newTask". Only then is the button panel hidden and
        // the title given all 10 weight units.
        View zone2 = row.findViewById(TaskRowIds.ZONE_2);
        zone2.setLayoutParams(weight10Params);
        View LinkTimer = row.findViewById(TaskRowIds.BUTTON_PANEL);

        if (!dateAtOrAfterNoon) {

            if (isSortHandleMode) {
                zone2.setLayoutParams(weight8Params);
                LinkTimer.setVisibility(VISIBLE);
            } else {
                if (rowStatus.equals("newTask")) {
                    zone2.setLayoutParams(weight10Params);

                    LinkTimer.setVisibility(GONE);

                } else {
                    zone2.setLayoutParams(weight8Params);
                    LinkTimer.setVisibility(VISIBLE);
                }
            }
        } else {
            zone2.setLayoutParams(weight8Params);
            LinkTimer.setVisibility(VISIBLE);
        }

        // The row's indicator level picks the icon set (1 to 3) and is stored in
        // RowTag.indicatorLevel.
        final int indicatorLevel = indicator;

        int rowPosition = cursor.getPosition();

        // Draws the indicator for the current selection state, so a recycled row does not keep
        // another task's highlight.
        toggleIndicatorIcon(indicatorLevel, rowId, (ImageView) leftIcon, contentRow);

        final ViewGroup rowGroup = (ViewGroup) row;
        final ViewGroup expandedPanel = (ViewGroup) row.findViewById(TaskRowIds.EXPANDED_PANEL);

        final String rowIdF = rowId;
        final int rowPositionF = rowPosition;

        // Returns true for every event so that the row's own touch listener does not also react.
        // The action happens on ACTION_UP only, so a press that slides off still counts when
        // released.
        link.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (!timerState.isFilterActive()) {
                        v.playSoundEffect(SoundEffectConstants.CLICK);
                        // Must run before onRowSelected. selectIndicatorIcon reads the selection
                        // before it changes and draws the look the row will have once
                        // onRowSelected has flipped it.
                        selectIndicatorIcon(indicatorLevel, rowIdF, leftIcon, contentRow);
                        onRowSelected(rowGroup, rowIdF, rowPositionF);
                    }
                }
                return true;
            }
        });

        // Only these statuses make the status icon tappable. handleTimerTap reads the status from
        // the database again, so a status changed since binding is acted on correctly.
        if (rowStatus.equals("Later") || rowStatus.equals("Now") || rowStatus.equals("TimerStarted")
                || rowStatus.equals("TimerStopped")) {

            statusIcon.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {

                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        v.playSoundEffect(SoundEffectConstants.CLICK);
                        handleTimerTap(rowGroup, rowIdF, rowPositionF);
                    }
                    return true;
                }
            });
        }

        String title = cursor.getString(columns.title);
        // The title becomes a SpannableString with leading icon spans for attachments, subtasks,
        // events, repeat, sticker and assignment.
        setTitleWithIcons(txtTitle, title, rowId, taskRepeat, isRoutine, assignedUserId, assignedUserName);

        // getRowId, getRowStatus and getRowIndicatorLevel later read this row's data from the tag
        // on its expanded panel.
        RowTag rowTag = new RowTag();
        rowTag.indicatorLevel = indicatorLevel;
        rowTag.rowId = rowId;
        rowTag.status = rowStatus;

        // The expanded panel carries the tag because it exists in every row built by
        // createRowView; the getters look it up through getExpandedPanel.
        expandedPanel.setTag(rowTag);
        // Collapsed by default; the showHidden check below reopens it for the one remembered
        // position.
        expandedPanel.setVisibility(GONE);

        // The timer panel is shown only by expandRow, so it is hidden again whenever a row is
        // rebound.
        row.findViewById(TaskRowIds.TIMER_PANEL).setVisibility(GONE);

        row.setBackgroundResource(rowBackground);

        txtTitle.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        int flag = txtTitle.getPaintFlags();
        // Clears strike-through that a recycled row may carry, leaving the other paint flags as
        // they were.
        txtTitle.setPaintFlags(flag & ~Paint.STRIKE_THRU_TEXT_FLAG);

        // A local with the same name as the field; the field supplies the color for every status
        // except "inactive".
        int textColor = 0;
        if (rowStatus.equals("inactive")) {
            txtCategory.setTextColor(inactiveTextColor);
            textColor = inactiveTextColor;
        } else {
            txtCategory.setTextColor(this.textColor);
            textColor = this.textColor;
        }

        txtTitle.setTextColor(textColor);

        int flg = txtTitle.getPaintFlags();
        // Copies the title's paint flags, already without strike-through, onto the category, so
        // the two lines use matching text decoration.
        txtCategory.setPaintFlags(flg & ~Paint.STRIKE_THRU_TEXT_FLAG);

        if (this.timerState.showHidden) {
            int pos = cursor.getPosition();
            // selectedIndex is written through activity.mapPosition in the expand paths and
            // compared here with the raw cursor position.
            if (pos == this.timerState.selectedIndex) {
                expandRow(rowGroup, expandedPanel, rowId, pos);
            }
        }

    }

    /**
     * The same day gives an empty string, and a date for which isTomorrow holds gives the
     * Tomorrow label. Otherwise the result is the day count with a "d" suffix, for example "3 d".
     * Days are counted from nowDateString, fixed in loadConfig, not from the time of the call.
     */
    public String formatDaysUntil(String dateByPeriod) {

        String daysUntil;
        // Checked in order, so a same-day date gives the empty string before the tomorrow test is
        // made.
        if (DateTimeUtils.isSameDayAsString(dateByPeriod, DATE_FORMAT_WITH_SECONDS)) {
            daysUntil = "";
        } else if (DateTimeUtils.isTomorrow(dateByPeriod)) {
            daysUntil = tomorrowLabel;
        } else {
            int nDays = DateTimeUtils.getDaysBetween(nowDateString, dateByPeriod,
                    DATE_FORMAT_WITH_SECONDS);
            // Integer.toString, then a space and the unit; for example 12 days gives "12 d".
            daysUntil = Integer.toString(nDays) + " " + "d";

        }
        return daysUntil;
    }

    /**
     * Only forwards the current user id to runPeriodicTasks; no row views are touched.
     */
    public void reloadSelected() {
        featureManager.runPeriodicTasks(this.currentUserId);
    }

    /**
     * Chooses one of three actions. In confirmed (multi-select) mode it toggles selection, drawing
     * the indicator before the flip. With the advanced-dropdown preference on and nothing busy it
     * expands or collapses the row. Otherwise it opens the task editor. Reorder mode is always
     * switched off first.
     */
    public void onRowTapped(ViewGroup row, View view, int position) {
        String rowId = getRowId(getExpandedPanel(row));
        activity.setReorderActive(false);
        if (this.timerState.confirmed) {
            selectIndicatorIcon(getRowIndicatorLevel(getExpandedPanel(row)), rowId,
                    (ImageView) view.findViewById(TaskRowIds.LEFT_ICON), view.findViewById(TaskRowIds.CONTENT_ROW));
            toggleSelection(row, rowId, position);
        } else if (preferences.isShowAdvancedDropdownUponTaskClick() && !this.timerState.isBusy()) {
            toggleRow(row, rowId, position);
        } else {
            // The highlight is set and cleared around opening the editor, so the row has no
            // background afterwards.
            row.setBackgroundResource(R.drawable.bg_shape_selector);
            activity.openEditTask3(rowId);
            row.setBackgroundResource(0);
        }
    }

    // endregion

    // region View helpers

    public String getRowId(View v) {
        // Returns the empty string when the view has no tag, the tag is not a RowTag, or the view
        // is null; each case ends in the catch.
        try {
            RowTag a = (RowTag) v.getTag();
            return a.rowId;
        } catch (Exception e) {
            Log.d("error", "no Tag");
        }
        return "";
    }

    /**
     * Falls back to "newTask" rather than the empty string, so callers comparing it with timer
     * statuses treat an untagged row as a plain task.
     */
    public String getRowStatus(View v) {
        try {
            RowTag a = (RowTag) v.getTag();
            return a.status;
        } catch (Exception e) {
            Log.d("error", "no Tag");
        }
        return "newTask";
    }

    /**
     * Returns the timer text view inside the row, the one bindRow shows for started and stopped
     * timers.
     */
    public TextView findTimerLabel(ViewGroup v) {
        return (TextView) v.findViewById(TaskRowIds.TIMER_TIME);
    }

    // endregion

    // region Timer

    public void stopTimer(ViewGroup v, int position) {
        // resetAction is set to "stopped" first, so code that checks it while the rest of this
        // method runs already sees the timer as stopped.
        this.timerState.resetAction = "stopped";
        Intent intent = new Intent(activity,
                mTimerService.class);
        activity.stopService(intent);

        TextView tv = findTimerLabel(v);
        tv.setVisibility(GONE);

        String rowIdF = getRowId(getExpandedPanel(v));
        // Stores the current timestamp as the row's timer value; a later beginTimer reads it back
        // through loadTimerMillis and continues from it.
        saveTimerValue(rowIdF, Long.toString(this.timerState.timestamp));

        markTimerStopped(rowIdF);

        // Cancels every alarm stored for this row, not only the latest; cancelTimerAlarm also
        // deletes each stored entry.
        List<String> alarms = this.database
                .getTimerAlarmIds(rowIdF);

        for (String alarm : alarms) {
            cancelTimerAlarm(alarm);
        }

    }

    /**
     * Each status setter writes the status, notifies that the task changed and refreshes the list
     * with the same two flags.
     */
    public void resetTimerState(String rowId) {
        this.database.updateTaskStatus(rowId, "TimerReset");
        activity.notifyTaskChanged(rowId);
        activity.refreshTasks(true, true);
    }

    public void markTimerStarted(String rowId) {
        this.database.updateTaskStatus(rowId, "TimerStarted");
        activity.notifyTaskChanged(rowId);
        activity.refreshTasks(true, true);
    }

    public void markTimerStopped(String rowId) {
        this.database.updateTaskStatus(rowId, "TimerStopped");
        activity.notifyTaskChanged(rowId);
        activity.refreshTasks(true, true);
    }

    /**
     * Timer values are stored as millisecond strings. A null, non-numeric or too large value falls
     * back to pageSize minutes; with pageSize 15 that is 15 × 60 × 1000 = 900000 ms. parseInt
     * accepts at most 2147483647 ms, about 24.8 days.
     */
    public Long loadTimerMillis(String rowId) {
        String timerValue = this.database.getTaskTimerTime(rowId);

        long t = 0;
        try {
            t = (long) (Integer.parseInt(timerValue));

        } catch (NumberFormatException ne) {
            t = this.timerState.pageSize * 60L * 1000L;
        }

        return t;
    }

    /**
     * The value is stored as given, with no check that it parses as a number.
     */
    public void saveTimerValue(String rowId, String timer) {
        this.database.updateTaskTimerTime(rowId, timer);
    }

    // endregion

    // region Row / selection / expansion

    public ViewGroup getExpandedPanel(ViewGroup v) {
        return (ViewGroup) v.findViewById(TaskRowIds.EXPANDED_PANEL);
    }

    /**
     * Entry point for the indicator area; it only toggles selection.
     */
    public void onRowSelected(ViewGroup v, String rowId, int position) {
        toggleSelection(v, rowId, position);
    }

    /**
     * selectedIds, views and positions are parallel lists, so an entry is removed at the same
     * index from all three to keep them aligned. containsId decides the branch, but removal
     * happens only when the id is also found in selectedIds. Emptying the selection resets the
     * filter layout, and the first addition outside confirmed mode switches the action bar to
     * selection mode.
     */
    public void toggleSelection(ViewGroup v, String rowId, int position) {
        if (this.timerState.containsId(rowId)) {
            if (this.timerState.selectedIds.contains(rowId)) {
                int id = this.timerState.selectedIds.indexOf(rowId);
                if (id != -1) {
                    this.timerState.selectedIds.remove(id);
                    this.timerState.views.remove(id);
                    this.timerState.positions.remove(id);
                }
            }
            if (this.timerState.selectedIds.size() == 0) {
                activity.resetFilterLayout();
            }

        } else {
            this.timerState.selectedIds.add(rowId);
            this.timerState.views.add(v);
            this.timerState.positions.add(Integer.valueOf(position));
            if (!this.timerState.confirmed) {
                activity.showActionBarMode();
            }
        }

        // Builds text such as "3 " followed by the localized "Selected" word; it is updated after
        // every toggle, adds and removes alike.
        StringBuffer selCount = new StringBuffer();
        selCount.append(Integer.toString(this.timerState.selectedIds.size()));
        selCount.append(' ');
        selCount.append(activity.getString(R.string.Selected));

        activity.selectedCountView.setText(selCount.toString());
        activity.selectedCountView.setTextColor(Settings.getSelectedCountTextColor());
    }

    // Shows the indicator as it will look once the row's selection flips
    private void selectIndicatorIcon(int indicator, String rowId, ImageView icon, View background) {
        int iconRes;
        // Only levels 1 to 3 have icons; any other level returns without touching the icon or the
        // background.
        if (indicator == 1) {
            if (this.timerState.containsId(rowId)) {
                background.setBackgroundResource(0);
                iconRes = icon1Secondary;
            } else {
                background.setBackgroundResource(R.drawable.bg_shape_main_notes);
                iconRes = icon1Primary;
            }
        } else if (indicator == 2) {
            if (this.timerState.containsId(rowId)) {
                background.setBackgroundResource(0);
                iconRes = icon2Secondary;
            } else {
                background.setBackgroundResource(R.drawable.bg_shape_main_notes);
                iconRes = icon2Primary;
            }
        } else if (indicator == 3) {
            if (this.timerState.containsId(rowId)) {
                background.setBackgroundResource(0);
                iconRes = icon3Secondary;
            } else {
                background.setBackgroundResource(R.drawable.bg_shape_main_notes);
                iconRes = icon3Primary;
            }
        } else {
            return;
        }
        icon.setImageResource(iconRes);
    }

    // Shows the indicator for the row's current selection state
    private void toggleIndicatorIcon(int indicator, String rowId, ImageView icon, View background) {
        int iconRes;
        // The same level rule as selectIndicatorIcon, with the branches swapped, because this one
        // draws the current state rather than the next.
        if (indicator == 1) {
            if (this.timerState.containsId(rowId)) {
                background.setBackgroundResource(R.drawable.bg_shape_main_notes);
                iconRes = icon1Primary;
            } else {
                background.setBackgroundResource(0);
                iconRes = icon1Secondary;
            }
        } else if (indicator == 2) {
            if (this.timerState.containsId(rowId)) {
                background.setBackgroundResource(R.drawable.bg_shape_main_notes);
                iconRes = icon2Primary;
            } else {
                background.setBackgroundResource(0);
                iconRes = icon2Secondary;
            }
        } else if (indicator == 3) {
            if (this.timerState.containsId(rowId)) {
                background.setBackgroundResource(R.drawable.bg_shape_main_notes);
                iconRes = icon3Primary;
            } else {
                background.setBackgroundResource(0);
                iconRes = icon3Secondary;
            }
        } else {
            return;
        }
        icon.setImageResource(iconRes);
    }

    /**
     * Only records the state and asks the list to redraw. The panel is actually filled when the
     * adapter rebinds this position and bindRow calls expandRow.
     */
    private void markRowExpanded(ViewGroup v, ViewGroup expandedPanel, String rowId, int position) {
        this.timerState.showHidden = true;
        this.timerState.selectedIndex = activity.mapPosition(position);

        activity.notifyListChanged();
    }

    private void markRowCollapsed(ViewGroup v, ViewGroup expandedPanel, String rowId) {
        // Also turns off autoRefresh, the same way clearTransientState does.
        this.timerState.showHidden = false;
        this.timerState.autoRefresh = false;

        activity.notifyListChanged();

    }

    /**
     * The status change is written to the database and also passed to moveTaskToStatus. Collapsing
     * the expanded row first keeps a stale panel from being rebuilt on refresh.
     */
    public void postponeTask(String rowIdF) {
        this.timerState.showHidden = false;
        this.database.updateTaskStatus(rowIdF, "Later");
        featureManager.moveTaskToStatus(rowIdF, "Later");

        activity.notifyTaskChanged(rowIdF);
        activity.refreshTasks(false, true);

        // Scrolls to the end only when sortingKey is the empty string; with any other key the list
        // stays where it is.
        if (this.timerState.sortingKey.equals("")) {
            scrollToEnd();
        }
    }

    private void startNow(String rowIdF) {
        this.timerState.showHidden = false;
        this.database.updateTaskStatus(rowIdF, "Now");
        // touchTask runs along with the status change; the current timestamp is then saved as the
        // row's timer value.
        this.database.touchTask(rowIdF);
        featureManager.moveTaskToStatus(rowIdF, "Now");

        long t = this.timerState.timestamp;
        saveTimerValue(rowIdF, Long.toString(t));

        activity.notifyTaskChanged(rowIdF);
        // The hint is shown only until markStartTimerHintShown has run. It is marked right after
        // the dialog is shown as well as in its callback, so the hint appears once however the
        // dialog is closed.
        if (!preferences.isShownHintStartTimer()) {
            Callback finishedCallback = new Callback() {
                @Override
                public void onResult(Object data) {
                    preferences.markStartTimerHintShown();
                }
            };

            MessageDialog.showMessageDialog(activity, activity.getString(R.string.Hint_StartTimer),
                    finishedCallback);
            preferences.markStartTimerHintShown();
        }

        activity.refreshTasks(true, true);
        // The scroll is posted to the list after the refresh request, so it runs once the layout
        // has caught up.
        scrollToTop();

    }

    // endregion

    // region Expanded row UI

    private void expandRow(ViewGroup v, ViewGroup expandedPanel, String rowId, int position) {

        // Called from bindRow during a rebind. It sets the same showHidden and selectedIndex as
        // markRowExpanded, so the row stays expanded through later rebinds.
        TextView txtCategory = (TextView) v.findViewById(TaskRowIds.CATEGORY);

        this.timerState.showHidden = true;
        this.timerState.selectedIndex = activity.mapPosition(position);

        {

            v.setBackgroundResource(Settings.getTaskDropdownBackground());

            expandedPanel.setVisibility(VISIBLE);

            // Shows the goal breadcrumb or stored category from loadCategory in place of the
            // cursor value; an empty result keeps what bindRow set.
            String cat = loadCategory(rowId);
            if (cat != null && cat.length() > 0) {
                txtCategory.setText(cat);
            }

            View leftColumn = findTextColumn(v);

            // An expanded row swaps its button panel for the timer panel that holds the edit icon,
            // keeping weight 8 for the text.
            leftColumn.setLayoutParams(weight8Params);
            View rightColumn = findButtonPanel(v);
            rightColumn.setVisibility(GONE);
            View timerColumn = findTimerPanel(v);

            ImageView editIconV = findEditIcon(v);
            editIconV.setImageResource(editIcon);
            timerColumn.setVisibility(VISIBLE);

            editIconV.setOnTouchListener(new ImageTouchFeedbackListener(new Callback() {

                @Override
                public void onResult(Object data) {
                    activity.openEditTask3(rowId);
                }

            }, editIcon, editPressedIcon));

            // Rows are rebound often, so the old panel content is removed before the fresh layout
            // is added; otherwise panels would stack up.
            if (expandedPanel.getChildCount() > 0) {
                expandedPanel.removeAllViews();

            }

            View panelRow = inflater.inflate(R.layout.list_item_tasklist_expanded, null);
            LinearLayout.LayoutParams panelRowP = new LinearLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            expandedPanel.addView(panelRow, panelRowP);
            ViewGroup llAttachments = (ViewGroup) panelRow.findViewById(R.id.llAttachments);
            ViewGroup llScheduledTasks = (ViewGroup) panelRow.findViewById(R.id.llScheduledTasks);
            ViewGroup llSubtasks = (ViewGroup) panelRow.findViewById(R.id.llSubTasks);

            // The Now, Later, Schedule and Subtask buttons act on this row's id.
            bindExpandedButtons(panelRow, rowId);

            int notesTaskCount = this.database.countNotes(rowId, "tasks");
            int contactsTaskCount = this.database.countContacts(rowId, "tasks");
            int attachmentTaskCount = this.database.countAttachments(rowId, "tasks");
            int locationTaskCount = this.database.countLocations(rowId, "tasks");

            int subTasksTaskCount = this.database.countActiveSubtasks(rowId);

            // Where the event count comes from depends on autoSave: calendar events in range when
            // it is set, open appointments otherwise. The same choice decides which row builder
            // runs below.
            int appointmentsTaskCount = (this.timerState.autoSave) ? countTaskEvents(rowId)
                    : this.database.countOpenAppointmentsForTask(rowId);

            // A subtask count of zero hides the subtask section; otherwise SubtaskLoaderTask fills
            // it.
            if (subTasksTaskCount > 0) {
                showSubtasks(rowId, llSubtasks);
            } else {
                llSubtasks.setVisibility(View.GONE);
            }

            // One shared section lists notes, contacts, attachments and locations; it is shown
            // when at least one of the four counts is positive.
            if (notesTaskCount > 0 || contactsTaskCount > 0 || attachmentTaskCount > 0
                    || locationTaskCount > 0) {

                populateExpandedRows(rowId, llAttachments);

            } else {
                llAttachments.setVisibility(View.GONE);
            }

            if (appointmentsTaskCount > 0) {

                if (this.timerState.autoSave) {
                    addCalendarEventRows(rowId, llScheduledTasks);

                } else {
                    addScheduledRows(rowId, llScheduledTasks);

                }
            } else {
                llScheduledTasks.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Closes the cursor once it has the count; only the number of matching events is needed.
     */
    private int countTaskEvents(String rowId) {
        Cursor events = this.database.getTaskEventsInRange(rowId);
        int count = events.getCount();
        events.close();
        return count;
    }

    /**
     * Passes the task id as the "rowId" extra, the only input the picker gets from here.
     */
    private void openCalendarPicker(String rowId) {
        Intent intent = new Intent(activity,
                _Calendar_Picker.class);
        Bundle bundle = new Bundle();
        bundle.putString("rowId", rowId);
        intent.putExtras(bundle);
        activity.startActivity(intent);
    }

    /**
     * Cleared before refilling. The order of the calls sets the display order: notes, then
     * contacts, attachments and locations.
     */
    private void populateExpandedRows(final String rowId, ViewGroup llAttachments) {
        llAttachments.removeAllViews();
        addNoteRows(rowId, llAttachments);
        addContactRows(rowId, llAttachments);
        addAttachmentRows(rowId, llAttachments);
        addLocationRows(rowId, llAttachments);
    }

    /**
     * Iteration starts from the cursor's current position using isAfterLast, so getNotes must
     * return the cursor already on its first row. Tapping any row opens the task editor.
     */
    private void addNoteRows(final String rowId, ViewGroup ll) {
        Cursor notes = this.database.getNotes(rowId, "tasks");
        if (notes != null) {
            while (!notes.isAfterLast()) {
                String noteTitle = notes.getString(notes.getColumnIndex("title"));
                int trash_img = R.drawable.edit_icon_note_tinyicon;
                addAttachmentRow(ll, noteTitle, trash_img, rowId, "ass_notes");
                notes.moveToNext();
            }
            notes.close();
        }

    }

    /**
     * Same pattern as addNoteRows, with contact titles and the contact icon.
     */
    private void addContactRows(final String rowId, ViewGroup ll) {
        Cursor contacts = this.database.getContactsByParent(rowId, "tasks");
        if (contacts != null) {
            while (!contacts.isAfterLast()) {
                String contactTitle = contacts.getString(contacts.getColumnIndex("title"));
                int trash_img = R.drawable.edit_icon_contact_tinyicon;
                addAttachmentRow(ll, contactTitle, trash_img, rowId, "ass_contacts");
                contacts.moveToNext();
            }
            contacts.close();
        }
    }

    /**
     * Same pattern, with attachment titles and the attachment icon.
     */
    private void addAttachmentRows(final String rowId, ViewGroup ll) {
        Cursor attachments = this.database.getAttachments(rowId, "tasks");
        if (attachments != null) {
            while (!attachments.isAfterLast()) {
                String attachmentTitle = attachments.getString(attachments.getColumnIndex("title"));
                int trash_img = R.drawable.edit_icon_attachments_tinyicon;
                addAttachmentRow(ll, attachmentTitle, trash_img, rowId,
                        "ass_attachments");
                attachments.moveToNext();
            }
            attachments.close();
        }
    }

    /**
     * Same pattern, with location titles and the location icon.
     */
    private void addLocationRows(final String rowId, ViewGroup ll) {
        Cursor locations = this.database.getLocations(rowId, "tasks");
        if (locations != null) {
            while (!locations.isAfterLast()) {
                String attachmentTitle = locations.getString(locations.getColumnIndex("title"));
                int trash_img = R.drawable.edit_icon_location_tinyicon;
                addAttachmentRow(ll, attachmentTitle, trash_img, rowId,
                        "ass_location");
                locations.moveToNext();
            }
            locations.close();
        }
    }

    /**
     * The touch listener highlights on ACTION_DOWN and clears the highlight on any other action.
     * It opens the task editor only on ACTION_UP, so ACTION_CANCEL removes the highlight without
     * opening anything. The listener consumes every event.
     */
    private void addAttachmentRow(ViewGroup ll, String title, int img, final String rowId,
                                  final String table) {
        View vRow = inflater.inflate(R.layout.list_item_task_attachments, null);

        TextView txtTitle = (TextView) vRow.findViewById(R.id.txtTitle);
        txtTitle.setText(title);
        txtTitle.setTextColor(Settings.getExpandedTextColor());
        ImageView imgTrash = (ImageView) vRow.findViewById(R.id.img);
        imgTrash.setImageResource(img);

        ll.addView(vRow);
        vRow.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    v.setBackgroundResource(R.drawable.bg_shape_app_orange);

                } else {
                    v.setBackgroundResource(0);

                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        activity.openEditTask3(rowId);

                    }

                }
                return true;
            }
        });

    }

    /**
     * Same touch handling as addAttachmentRow, but ACTION_UP opens the appointment editor with the
     * event id and account id.
     */
    private void addEventRow(ViewGroup ll, String title, int img, final String eventId,
                             final String accountId) {
        View vRow = inflater.inflate(R.layout.list_item_task_attachments, null);
        TextView txtTitle = (TextView) vRow.findViewById(R.id.txtTitle);
        txtTitle.setText(title);
        txtTitle.setTextColor(Settings.getExpandedTextColor());
        ImageView imgTrash = (ImageView) vRow.findViewById(R.id.img);
        imgTrash.setImageResource(img);
        ll.addView(vRow);
        vRow.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    v.setBackgroundResource(R.drawable.bg_shape_app_orange);

                } else {
                    v.setBackgroundResource(0);

                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        activity.openEditAppointment(eventId, accountId);

                    }

                }
                return true;
            }
        });

    }

    /**
     * Each appointment is listed by its dateGT value and its _id, with an empty account id, since
     * these come from the app's own table rather than a calendar account.
     */
    private void addScheduledRows(String rowId, ViewGroup ll) {
        ll.removeAllViews();
        Cursor appointments = this.database.getAppointmentsForTask(rowId);

        if (appointments != null) {
            while (!appointments.isAfterLast()) {
                String appointmentTitle = appointments.getString(appointments.getColumnIndex("dateGT"));
                String appointmentRowId = appointments.getString(appointments.getColumnIndex("_id"));
                String accountId = "";
                addDateRow(ll, appointmentTitle, appointmentRowId, accountId);
                appointments.moveToNext();
            }
            appointments.close();
        }
    }

    /**
     * Colors and normal and pressed images come from Settings. Schedule and Subtask show a feature
     * message instead of acting when shouldMonetize holds for their flag; Now and Later are never
     * gated.
     */
    private void bindExpandedButtons(View vv, String rowId) {

        final String rowIdF = rowId;

        TextView tvNow = (TextView) vv.findViewById(R.id.txtNow);
        TextView tvLater = (TextView) vv.findViewById(R.id.txtLater);
        TextView tvSchedule = (TextView) vv.findViewById(R.id.txtSchedule);
        TextView tvSubtask = (TextView) vv.findViewById(R.id.txtSubtask);

        int fColor = Settings.getExpandedTextColor();
        tvNow.setTextColor(fColor);
        tvLater.setTextColor(fColor);
        tvSchedule.setTextColor(fColor);
        tvSubtask.setTextColor(fColor);

        ImageView imgNow = (ImageView) vv.findViewById(R.id.imgNow);
        ImageView imgLater = (ImageView) vv.findViewById(R.id.imgLater);
        ImageView imgSchedule = (ImageView) vv.findViewById(R.id.imgScheduleTask);
        ImageView imgSubtask = (ImageView) vv.findViewById(R.id.imgAddSubtask);

        final int imgId_Now = Settings.getNowButtonRes();
        final int imgId_Later = Settings.getLaterButtonRes();
        final int imgId_Schedule = Settings.getScheduleButtonDrawable();
        final int imgId_Subtask = Settings.getSubtaskButtonRes();

        int imgId_Now_p = Settings.getNowPressedRes();
        int imgId_Later_p = Settings.getLaterPressedRes();
        int imgId_Schedule_p = Settings.getScheduleButtonPressedIcon();
        int imgId_Subtask_p = Settings.getSubtaskButtonRes2();

        imgNow.setImageResource(imgId_Now);
        imgLater.setImageResource(imgId_Later);
        imgSchedule.setImageResource(imgId_Schedule);
        imgSubtask.setImageResource(imgId_Subtask);

        imgNow.setOnTouchListener(new ImageTouchFeedbackListener(new Callback() {
            @Override
            public void onResult(Object data) {
                startNow(rowIdF);
            }
        }, imgId_Now, imgId_Now_p));

        imgLater.setOnTouchListener(new ImageTouchFeedbackListener(new Callback() {
            @Override
            public void onResult(Object data) {
                postponeTask(rowIdF);
            }
        }, imgId_Later, imgId_Later_p));

        imgSchedule.setOnTouchListener(new ImageTouchFeedbackListener(new Callback() {

            @Override
            public void onResult(Object data) {
                if (featureManager.shouldMonetize(FeatureFlag.SCHEDULED_TASKS)) {
                    featureManager.showMessageIf(activity, true, R.string.Feature_ScheduledTasks);
                } else {
                    openScheduler(rowIdF);
                }
            }
        }, imgId_Schedule, imgId_Schedule_p));

        imgSubtask.setOnTouchListener(new ImageTouchFeedbackListener(new Callback() {

            @Override
            public void onResult(Object data) {
                if (featureManager.shouldMonetize(FeatureFlag.SUBTASKS)) {
                    featureManager.showMessageIf(activity, true, R.string.Feature_SubTasks);
                } else {
                    // vv is the inflated expanded layout, so openSubtaskDialog can find llSubTasks
                    // inside it and refresh that list after an add.
                    openSubtaskDialog(vv, rowIdF);
                }
            }
        }, imgId_Subtask, imgId_Subtask_p));
    }

    /**
     * Only opens the calendar picker for the task.
     */
    public void openScheduler(String rowIdF) {
        openCalendarPicker(rowIdF);
    }

    public void openSubtaskDialog(View view, String rowId) {
        final String rowIdF = rowId;
        final ViewGroup llSubTasks = (ViewGroup) view.findViewById(R.id.llSubTasks);
        showAddSubtaskDialog(rowIdF, false, llSubTasks);
    }

    /**
     * Any timer-related status opens the timer dialog. "Later" moves the task back to "newTask" in
     * the database and in moveTaskToStatus, then collapses and refreshes. Any other status does
     * nothing.
     */
    public void handleTimerTap(ViewGroup rowGroup, String rowIdF, int rowPositionF) {

        String taskStatus = this.database.getTaskStatus(rowIdF);
        if (taskStatus.equals("Now") || taskStatus.equals("TimerStarted")
                || taskStatus.equals("TimerStopped") || taskStatus.equals("TimerReset")) {

            showTimerDialog(rowGroup, rowPositionF, rowIdF);

        } else {

            // The status is read from the database a second time, with the same result as
            // taskStatus unless it changed in between.
            boolean isLater = this.database.getTaskStatus(rowIdF).equals("Later");

            if (isLater) {
                this.database.updateTaskStatus(rowIdF, "newTask");
                featureManager.moveTaskToStatus(rowIdF, "newTask");
                activity.notifyTaskChanged(rowIdF);
                clearTransientState();
                activity.refreshTasks(true, true);
            }
        }
    }

    /**
     * Toggles on the panel's current visibility; INVISIBLE matches neither branch and does nothing
     * beyond clearing the transient state.
     */
    private void toggleRow(ViewGroup v, String rowId, int position) {

        ViewGroup expandedPanel = getExpandedPanel(v);
        int vis = expandedPanel.getVisibility();

        clearTransientState();

        if (vis == VISIBLE) {
            markRowCollapsed(v, expandedPanel, rowId);

        } else if (vis == GONE) {
            markRowExpanded(v, expandedPanel, rowId, position);

            // Expanding a row near the bottom scrolls so the panel can be seen. At position 20
            // with last visible 23 the gap is 3, at most 4, so the list selects position 16.
            int remainingVisible = activity.listView.getLastVisiblePosition() - position;
            if (remainingVisible <= 4) {
                activity.listView.setSelection(position - 4);
            }

        }

    }

    /**
     * Loads the row's stored duration into timerState.timestamp and rounds it to whole seconds.
     * The edit field shows "..." while a timer runs, "minutes:seconds" after a stop, and "10"
     * otherwise. The seek bar picks a preset duration. Both buttons dismiss the dialog after
     * acting.
     */
    private void showTimerDialog(ViewGroup vRow, int pos, String rowIdF) {

        final int fColor = Settings.getDialogTextColor();

        final ViewGroup v = vRow;
        LayoutInflater li = inflater;
        final View promptsView = li.inflate(R.layout.dialog_countdowntimer, null);

        int bg = Settings.getDialogBackgroundRes();
        promptsView.setBackgroundResource(bg);

        final Button btnStartStop = (Button) promptsView.findViewById(R.id.btnStartStop);
        final Button btnReset = (Button) promptsView.findViewById(R.id.btnReset);

        final TextView txtSetTimer = (TextView) promptsView.findViewById(R.id.txtSetTimer);
        final TextView txtMin = (TextView) promptsView.findViewById(R.id.txtMin);

        final EditText edTimer = (EditText) promptsView.findViewById(R.id.edTime);
        final SeekBar seekBar1 = (SeekBar) promptsView.findViewById(R.id.seekBar1);

        final TextView timerLabel = findTimerLabel(v);

        txtSetTimer.setTextColor(fColor);
        txtMin.setTextColor(fColor);

        int eColor = Settings.getDialogTextColor();
        edTimer.setTextColor(eColor);

        final Dialog dialog = new Dialog(activity);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.setContentView(promptsView);

        android.view.View.OnClickListener btnStartStopListener = new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {

                startStopTimer(vRow, pos, (Button) v, edTimer);
                dialog.dismiss();
            }
        };

        android.view.View.OnClickListener btnResetListener = new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {

                resetTimer(vRow, pos, true);
                dialog.dismiss();
            }
        };

        btnStartStop.setOnClickListener(btnStartStopListener);

        btnReset.setOnClickListener(btnResetListener);

        this.timerState.timestamp = loadTimerMillis(rowIdF);

        // Rounds to the nearest second. A stored 90499 ms gives round(90.499) = 90, so timestamp
        // becomes 90000, which is 1 minute and 30 seconds.
        final long aa = Math.round(this.timerState.timestamp / 1000.0);
        this.timerState.timestamp = aa * 1000;

        int totalSeconds = (int) (this.timerState.timestamp / 1000);
        int minutes = totalSeconds / 60;
        int seconds = totalSeconds % 60;
        seekBar1.setMax(8);

        String etValue = null;

        etValue = null;
        if (this.timerState.resetAction.equals("started")) {
            etValue = "...";
            edTimer.setText(etValue);
            edTimer.setCursorVisible(false);
        } else if (this.timerState.resetAction.equals("stopped")) {
            // Neither part is zero-padded: 65000 ms shows as "1:5".
            etValue = new StringBuffer().append(Integer.toString(minutes)).append(':')
                    .append(Integer.toString(seconds)).toString();
            edTimer.setText(etValue);
            edTimer.setCursorVisible(false);
        } else {
            edTimer.setText("10");
            edTimer.setSelection(edTimer.getText().length());
        }

        updateTimerButton(minutes, seconds, btnStartStop, timerLabel, v, pos);

        // Set before the listener is attached, so the starting position does not change pageSize
        // or overwrite the saved timer value.
        seekBar1.setProgress(2);

        seekBar1.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // Progress runs 0 to 8, so cases 1 to 9 cover every position: 0 gives 5 minutes, 2
                // gives 15, 4 gives 30 and 8 gives 120.
                switch (progress + 1) {
                    case 1:
                        timerState.pageSize = 5;
                        break;
                    case 2:
                        timerState.pageSize = 10;
                        break;
                    case 3:
                        timerState.pageSize = 15;
                        break;
                    case 4:
                        timerState.pageSize = 20;
                        break;
                    case 5:
                        timerState.pageSize = 30;
                        break;
                    case 6:
                        timerState.pageSize = 45;
                        break;
                    case 7:
                        timerState.pageSize = 60;
                        break;
                    case 8:
                        timerState.pageSize = 90;
                        break;
                    case 9:
                        timerState.pageSize = 120;
                        break;
                    default:
                        timerState.pageSize = 15;
                        break;
                }

                String rowIdF = getRowId(getExpandedPanel(v));

                // While a timer runs, moving the bar changes only pageSize. Otherwise it updates
                // the row label and the edit field and saves the new duration; 30 minutes is saved
                // as 1800000.
                if (!timerState.resetAction.equals("started")) {
                    String s = Integer.toString(timerState.pageSize) + ' '
                            + activity.getString(R.string.min);
                    timerLabel.setText(s);
                    edTimer.setText(Integer.toString(timerState.pageSize));
                    saveTimerValue(rowIdF, Long.toString(timerState.pageSize * 60L * 1000L));
                }
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        dialog.show();
    }

    /**
     * Updates the start/stop button and the row's timer label to match resetAction together with
     * the row's tagged status; pos is passed along but not read here.
     */
    private void updateTimerButton(int minutes, int seconds, Button btnStartStop, TextView timerLabel,
                                   ViewGroup v, int pos) {
        String rowStatus = getRowStatus(getExpandedPanel(v));
        if (this.timerState.resetAction.equals("started")) {
            applyRunningTimerState(rowStatus, btnStartStop, timerLabel);
        } else if (this.timerState.resetAction.equals("stopped")) {
            if (rowStatus.equals("TimerStopped")) {
                applyStoppedTimerState(btnStartStop, timerLabel);
            } else if (rowStatus.equals("TimerReset")) {
                setTimerLabelDefault(v);
            }
        } else if (this.timerState.resetAction.equals("reset")) {
            setTimerLabelDefault(v);
        }
    }

    /**
     * Replaces timestamp with the full pageSize duration, so 90 minutes gives 5400000 ms. Only a
     * stopped or reset row gets a zero-padded "mm:ss" label and the Start text; a started row just
     * gets Stop, and any other status leaves the button unchanged.
     */
    private void applyRunningTimerState(String rowStatus, Button btnStartStop, TextView timerLabel) {
        this.timerState.timestamp = this.timerState.pageSize * 60 * 1000;
        int totalSeconds = (int) (this.timerState.timestamp / 1000L);
        int minutes = totalSeconds / 60;
        int seconds = totalSeconds % 60;

        String buttonText;
        if (rowStatus.equals("TimerStarted")) {
            buttonText = activity.getString(R.string.Stop);
        } else if (rowStatus.equals("TimerStopped") || rowStatus.equals("TimerReset")) {
            timerLabel.setText(String.format("%02d:%02d", Integer.valueOf(minutes), Integer.valueOf(seconds)));
            buttonText = activity.getString(R.string.Start);
        } else {
            return;
        }
        btnStartStop.setText(buttonText);
    }

    /**
     * Rounds to whole seconds and shows one second more. For 59400 ms the rounding gives 59000,
     * which shows as 60 s, "01:00".
     */
    private void applyStoppedTimerState(Button btnStartStop, TextView timerLabel) {
        double rounded = Math.round(this.timerState.timestamp / 1000.0) * 1000L;
        this.timerState.timestamp = (long) rounded;
        int totalSeconds = (int) (this.timerState.timestamp / 1000L) + 1;
        int minutes = totalSeconds / 60;
        int seconds = totalSeconds % 60;
        timerLabel.setText(String.format("%02d:%02d", Integer.valueOf(minutes), Integer.valueOf(seconds)));
        btnStartStop.setText(activity.getString(R.string.Start));
    }

    /**
     * A running timer is stopped first, which cancels its alarms and saves its time. The duration
     * then goes back to pageSize minutes, the status to TimerReset, and the value is saved. With
     * doLater the status ends as "newTask", so the list refreshes twice.
     */
    public void resetTimer(ViewGroup v, int pos, boolean doLater) {

        boolean isStarted = getRowStatus(getExpandedPanel(v)).equals("TimerStarted");
        if (isStarted) {
            stopTimer(v, pos);
        }

        setTimerLabelDefault(v);

        this.timerState.timestamp = this.timerState.pageSize * 60 * 1000;
        this.timerState.resetAction = "reset";

        String rowIdF = getRowId(getExpandedPanel(v));
        resetTimerState(rowIdF);

        saveTimerValue(rowIdF, Long.toString(this.timerState.timestamp));

        if (doLater) {
            this.database.updateTaskStatus(rowIdF, "newTask");
            activity.notifyTaskChanged(rowIdF);
            activity.refreshTasks(true, true);
        }
    }

    public void setTimerLabelDefault(ViewGroup v) {
        TextView tv = findTimerLabel(v);
        // For example, pageSize 15 gives "15 " followed by the localized minute word.
        String s = this.timerState.pageSize + " " + activity.getString(R.string.min);
        tv.setText(s);
    }

    /**
     * Behavior depends on resetAction and on the row's tagged status. If a timer runs, tapping its
     * own row stops it, and tapping another row stops the first row tagged TimerStarted and starts
     * this one. After a stop, only a row tagged TimerStopped resumes from its saved value.
     * Otherwise the edit field is read as minutes, so "10" is saved as 600000 ms and the timer
     * starts. Non-numeric input starts nothing.
     */
    public void startStopTimer(ViewGroup v, int pos, Button btnStartStop, EditText edTimer) {

        if (featureManager.shouldMonetize(FeatureFlag.TIMER)) {
            featureManager.showMessageIf(activity, true, R.string.Feature_Timer);
            return;
        }

        this.database.markTimerStartedAsNow();

        String messageCode = null;
        String rowIdF = getRowId(getExpandedPanel(v));

        // Only when a timer is already running. Tapping the row that owns it stops it. Tapping
        // another row stops the first row tagged TimerStarted and starts this one.
        boolean isRunning = this.timerState.resetAction.equals("started");

        if (isRunning) {
            if (getRowStatus(getExpandedPanel(v)).equals("TimerStarted")) {

                stopTimer(v, pos);
                messageCode = activity.getString(R.string.Start);

            } else {

                ViewGroup other = findRowWithStatus("TimerStarted");
                if (other != null) {
                    stopTimer(other, pos);
                }
                beginTimer(v, rowIdF);
                messageCode = activity.getString(R.string.Stop);
            }

            btnStartStop.setText(messageCode);

        }

        // Still runs after the running branch above. Stopping the timer's own row leaves
        // resetAction at "stopped", but the tag still reads TimerStarted, so nothing restarts.
        // Switching rows leaves "started", so the else branch parses the dialog's "..." text,
        // which fails and is caught without affecting the timer just begun.
        if (this.timerState.resetAction.equals("stopped")) {
            if (getRowStatus(getExpandedPanel(v)).equals("TimerStopped")) {
                beginTimer(v, rowIdF);
            }
        } else {
            try {
                saveTimerValue(rowIdF,
                        Long.toString(Integer.parseInt(edTimer.getText().toString()) * 60L * 1000L));
                beginTimer(v, rowIdF);
                messageCode = activity.getString(R.string.Stop);
                btnStartStop.setText(messageCode);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        activity.notifyTaskChanged(rowIdF);

    }

    /**
     * The duration comes from the database rather than the dialog, so callers save the value
     * first. The alarm and the service start before the status becomes TimerStarted.
     */
    public void beginTimer(ViewGroup v, String rowId) {

        this.timerState.timestamp = loadTimerMillis(rowId);
        this.timerState.resetAction = "started";

        this.findTimerLabel(v).setVisibility(VISIBLE);
        launchTimerService(this.timerState.timestamp, rowId);

        markTimerStarted(rowId);

    }

    private void launchTimerService(long timestamp, String rowId) {

        // The alarm fires at the current wall-clock time plus the duration; a 600000 ms timer
        // rings ten minutes from now.
        scheduleTimerAlarm(System.currentTimeMillis() + timestamp, rowId);

        Intent mTimerServiceIntent = new Intent(activity,
                mTimerService.class);
        Bundle mTimerBundle = new Bundle();
        mTimerBundle.putString("TimerCommand", "Start");
        // StartTime carries the duration, and mStartTime carries the uptime clock at launch for
        // the service to measure against.
        mTimerBundle.putLong("StartTime", timestamp);
        mTimerBundle.putLong("mStartTime", SystemClock.uptimeMillis());
        mTimerBundle.putString("rowId", rowId);

        mTimerServiceIntent.putExtras(mTimerBundle);
        mTimerService.startTimerService(activity, mTimerServiceIntent);
    }

    // endregion

    // region Scrolling

    private void scrollToTop() {
        // Scrolls to the first position through the posted scroll helper.
        scrollListTo(0);
    }

    private void scrollToEnd() {
        if (activity.listView != null) {
            ListAdapter adapter = activity.listView.getAdapter();

            // Passes the adapter count, one past the last index, to scroll as far down as the list
            // allows.
            scrollListTo(adapter.getCount());
        }
    }

    private void scrollListTo(final int position) {
        if (activity.listView != null) {
            // Posted, so the scroll runs after pending layout from a refresh; any exception from
            // the scroll is printed, not thrown.
            activity.listView.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        activity.listView.smoothScrollToPosition(position);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    private void scrollListFromTop(final int offset) {
        if (activity.listView != null) {
            activity.listView.post(new Runnable() {
                @Override
                public void run() {
                    // Keeps the first visible item and moves it to the given pixel offset from the
                    // top; showSubtasks passes about −50 dp, which pushes it up.
                    int pos = activity.listView.getFirstVisiblePosition();
                    activity.listView.setSelectionFromTop(pos, offset);
                }
            });
        }
    }

    // endregion

    // region Row layout

    public View createRowView() {

        // The tree is a vertical root holding a RelativeLayout and the hidden expanded panel. The
        // RelativeLayout has the indicator area on the left and the content row to its right. The
        // content row, weightSum 10, holds zone 2 (category and title), the button panel (days
        // label, status icon, timer text) and the hidden timer panel with the edit icon. Every
        // view that bindRow or the handlers look up gets a TaskRowIds id here.
        LinearLayout resultLayout = new LinearLayout(this.activity);

        resultLayout.setGravity(Gravity.CENTER);
        resultLayout.setOrientation(LinearLayout.VERTICAL);
        AbsListView.LayoutParams lp = fullWidthParams;
        resultLayout.setLayoutParams(lp);

        resultLayout.setBackgroundResource(rowBackground);

        RelativeLayout rowContainer2 = new RelativeLayout(this.activity);

        resultLayout.addView(rowContainer2, wrapParams);

        LinearLayout layoutLeft = new LinearLayout(this.activity);

        RelativeLayout.LayoutParams lmlp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        lmlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        // The indicator area is both the tap target for selection and the anchor for RIGHT_OF
        // below.
        lmlp.addRule(RelativeLayout.CENTER_VERTICAL);
        layoutLeft.setLayoutParams(lmlp);
        layoutLeft.setId(TaskRowIds.LAYOUT_LEFT);
        rowContainer2.addView(layoutLeft);

        ImageView imgIndicator = new ImageView(this.activity);
        LinearLayout.LayoutParams lmlp2 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);

        int leftPadding = pad5;
        int topPadding = pad2;
        lmlp2.setMargins(leftPadding, topPadding, leftPadding, topPadding);
        imgIndicator.setLayoutParams(lmlp2);
        // Placeholder image; bindRow replaces it with the icon for the row's level and selection.
        imgIndicator.setImageResource(icon1Secondary);
        imgIndicator.setId(TaskRowIds.LEFT_ICON);
        layoutLeft.addView(imgIndicator);

        LinearLayout rowContainer = new LinearLayout(this.activity);
        rowContainer.setOrientation(LinearLayout.HORIZONTAL);

        // Matches zone 2 at weight 8 plus the button or timer panel at weight 2.
        rowContainer.setWeightSum(10);

        rowContainer.setId(TaskRowIds.CONTENT_ROW);
        RelativeLayout.LayoutParams rclp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);

        final int img_size = pad40;

        rclp.addRule(RelativeLayout.RIGHT_OF, layoutLeft.getId());

        // Keeps each row at least 40 dp tall, even when the title is short.
        rowContainer.setMinimumHeight(img_size);
        rowContainer.setGravity(Gravity.CENTER_VERTICAL);

        rowContainer2.addView(rowContainer, rclp);

        LinearLayout layoutText = new LinearLayout(this.activity);
        layoutText.setOrientation(LinearLayout.VERTICAL);
        // Sets gravity on the shared params object that bindRow and expandRow also assign to zone
        // 2.
        weight8Params.gravity = Gravity.CENTER_VERTICAL;
        layoutText.setGravity(Gravity.CENTER_VERTICAL);
        layoutText.setLayoutParams(weight8Params);
        layoutText.setId(TaskRowIds.ZONE_2);
        rowContainer.addView(layoutText);

        TextView txtCategory = new TextView(this.activity);
        txtCategory.setTextColor(textColor);

        txtCategory.setPadding(pad5, 0, 0, 0);

        // Category and title sizes come from preferences in sp, so they follow the user's font
        // size setting.
        txtCategory.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                preferences.getFontSize(Settings.ItemType.TaskCategory));

        Typeface tf = ViewUtils.getRobotoRegular(activity);

        txtCategory.setTypeface(tf, 0);
        txtCategory.setGravity(Gravity.LEFT);
        txtCategory.setId(TaskRowIds.CATEGORY);

        layoutText.addView(txtCategory);

        LinearLayout layoutTxt = new LinearLayout(this.activity);
        layoutTxt.setOrientation(LinearLayout.VERTICAL);

        layoutTxt.setLayoutParams(wrapHeightParams);
        layoutTxt.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);

        layoutText.addView(layoutTxt);

        TextView txtTitle = new TextView(this.activity);

        txtTitle.setPadding(pad5, 0, 0, pad3);

        txtTitle.setLayoutParams(wrapHeightParams);

        txtTitle.setTextColor(textColor);

        txtTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                preferences.getFontSize(Settings.ItemType.Task));

        Typeface tf2 = ViewUtils.getRobotoMedium(activity);

        txtTitle.setTypeface(tf2, 0);

        txtTitle.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        txtTitle.setId(TaskRowIds.TITLE);

        layoutTxt.addView(txtTitle);

        LinearLayout layoutButtons = new LinearLayout(this.activity);

        layoutButtons.setOrientation(LinearLayout.VERTICAL);

        weightedParams.gravity = Gravity.CENTER_VERTICAL;
        int pad = pad3;
        layoutButtons.setPadding(pad, 0, pad, 0);

        layoutButtons.setLayoutParams(weightedParams);
        layoutButtons.setGravity(Gravity.CENTER);

        layoutButtons.setId(TaskRowIds.BUTTON_PANEL);
        // Decided once per built row from the cached sort mode; bindRow does not change this
        // background.
        if (this.isSortHandleMode) {
            layoutButtons.setBackgroundResource(this.sortHandleBackground);
        } else {
            layoutButtons.setBackgroundResource(0);
        }

        rowContainer.addView(layoutButtons);

        LinearLayout layoutRight = new LinearLayout(this.activity);

        layoutRight.setOrientation(LinearLayout.VERTICAL);

        layoutRight.setLayoutParams(weightedWrapParams);
        layoutRight.setGravity(Gravity.CENTER);
        // Hidden until expandRow shows it and hides the button panel.
        layoutRight.setVisibility(GONE);
        layoutRight.setId(TaskRowIds.TIMER_PANEL);

        rowContainer.addView(layoutRight);

        ImageView imgEdit = new ImageView(this.activity);
        imgEdit.setImageResource(editIcon);
        imgEdit.setId(TaskRowIds.EDIT_ICON);
        layoutRight.addView(imgEdit);

        TextView txtDaysUntil = new TextView(this.activity);
        int padding_1 = pad1;

        txtDaysUntil.setPadding(padding_1, padding_1, padding_1, padding_1);

        txtDaysUntil.setLayoutParams(wrapWeightParams);

        txtDaysUntil.setTextColor(textColor);

        txtDaysUntil.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);

        Typeface tf3 = ViewUtils.getRobotoRegular(activity);

        txtDaysUntil.setTypeface(tf3, 0);
        txtDaysUntil.setGravity(Gravity.CENTER);
        txtDaysUntil.setVisibility(GONE);
        txtDaysUntil.setSingleLine(true);

        txtDaysUntil.setId(TaskRowIds.TIMER_DATE_LABEL);
        layoutButtons.addView(txtDaysUntil);

        ImageView imgStatus = new ImageView(this.activity);
        imgStatus.setLayoutParams(wrapWeightParams);
        imgStatus.setVisibility(GONE);

        imgStatus.setId(TaskRowIds.STATUS_ICON);

        layoutButtons.addView(imgStatus);

        TextView txtTimer = new TextView(this.activity);

        LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, dpToPx(24), 1);
        txtTimer.setLayoutParams(tlp);

        txtTimer.setTextColor(textColor);

        txtTimer.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        txtTimer.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        txtTimer.setGravity(Gravity.CENTER);
        txtTimer.setVisibility(GONE);
        txtTimer.setSingleLine(true);
        txtTimer.setId(TaskRowIds.TIMER_TIME);
        layoutButtons.addView(txtTimer);

        LinearLayout llExpandd = new LinearLayout(this.activity);
        llExpandd.setOrientation(LinearLayout.HORIZONTAL);

        llExpandd.setLayoutParams(matchWidthParams);
        // The expanded panel starts hidden and empty; expandRow fills it by inflating a layout
        // into it.
        llExpandd.setWeightSum(4);
        llExpandd.setBackgroundResource(0);
        llExpandd.setVisibility(GONE);
        llExpandd.setId(TaskRowIds.EXPANDED_PANEL);
        resultLayout.addView(llExpandd);

        return resultLayout;

    }

    // endregion

    // region Subtasks

    public void showSubtasks(String rowId, ViewGroup llSubTasks) {
        // Loads the subtasks asynchronously into the given container. The first callback shifts
        // the list up about 50 dp. The second adds a child under a subtask unless shouldMonetize
        // holds for SUB_SUBTASKS and EditSubTask.hasItemsAbove also holds.
        Callback scrollCallback = new Callback() {
            @Override
            public void onResult(Object data) {
                scrollListFromTop(dpToPx(-50));
            }
        };
        Callback addSubtaskCallback = new Callback() {
            @Override
            public void onResult(Object data) {
                String subtaskRowId = (String) data;
                if (featureManager.shouldMonetize(FeatureFlag.SUB_SUBTASKS)
                        && EditSubTask.hasItemsAbove(database, EditSubTask._maxSubTaskDepth)) {
                    featureManager.showMessageOrFreemium(activity, R.string.Feature_SubSubTasks);
                } else {
                    showAddSubtaskDialog(subtaskRowId, true, llSubTasks);
                }
            }
        };
        SubtaskLoaderTask loader = new SubtaskLoaderTask(llSubTasks, rowId, database, this.activity,
                featureManager, density, scrollCallback, addSubtaskCallback, true, null);
        loader.setTextColor(Settings.getExpandedTextColor());
        // Runs with an empty argument array; all the inputs went to the constructor.
        loader.execute(new Void[0]);
    }

    private void addSubtask(ViewGroup llSubTasks, String title, String rowId_SubTaskOrTask,
                            boolean calledFromSubtask) {

        // A subtask parent is stored with the "SUB_" prefix, and a task parent with its plain id.
        String subtaskParentID = rowId_SubTaskOrTask;
        if (calledFromSubtask) {
            subtaskParentID = "SUB_" + rowId_SubTaskOrTask;
        }

        String title_weight = "1";
        long newInsertID = this.database.insertSubtask(title, title_weight, subtaskParentID, "", "", "");

        // Only a positive insert id reloads the visible subtask list. The cloud push, the activity
        // callback and the refresh happen whatever the id.
        if (newInsertID > 0) {

            showSubtasks(rowId_SubTaskOrTask, llSubTasks);
        }
        featureManager.pushCloudChange(Long.toString(newInsertID),
                CloudSync.SyncTable.SUBTASKS);

        activity.onSubtaskAdded(Long.toString(newInsertID));

        // Adds 25 dp in pixels to the shared count after each add.
        timerState.count += dpToPx(25);

        activity.refreshTasks(true, true);
    }

    // endregion

    // region Calendar helpers

    private void addCalendarEventRows(String rowId, ViewGroup ll) {
        // Lists scheduled task events in range. When the calendar helper finds the linked calendar
        // row, its dtstart epoch, formatted with seconds, replaces the stored dateGT. Each lookup
        // cursor is closed before the next event.
        ll.removeAllViews();
        Cursor scheduled_tasks = this.database.getTaskEventsInRange(rowId);
        if (scheduled_tasks != null) {
            while (!scheduled_tasks.isAfterLast()) {

                String assRowId = scheduled_tasks.getString(scheduled_tasks.getColumnIndex("ass_rowid"));
                String accountId = scheduled_tasks.getString(scheduled_tasks
                        .getColumnIndex("account_name_for_calendar_provider"));
                String dateGt = scheduled_tasks.getString(scheduled_tasks.getColumnIndex("dateGT"));

                Cursor existingCalendarEventRow = calendarHelper.findCalendarEventRow(assRowId);

                if (existingCalendarEventRow.getCount() > 0) {

                    String dateStart = existingCalendarEventRow
                            .getString(existingCalendarEventRow.getColumnIndex("dtstart"));

                    dateGt = DateTimeUtils.formatEpochStringUtc(dateStart,
                            DATE_FORMAT_WITH_SECONDS);
                }

                existingCalendarEventRow.close();

                addDateRow(ll, dateGt, assRowId, accountId);
                scheduled_tasks.moveToNext();
            }
            scheduled_tasks.close();
        }
    }

    private void addDateRow(ViewGroup ll, String appointmentTitle, String appointmentRowId,
                            String accountId) {
        // A 10-character value is read as date only ("yyyy-MM-dd"), and any other length with
        // seconds. The time part is added only for exactly 19 characters, in 12- or 24-hour form
        // according to preferences. The result is the month name, a two-digit day, the optional
        // time, then the year; day 5 is written "05".
        String dateGTRAW = appointmentTitle;
        String dateFormat = "yyyy-MM-dd";
        if (dateGTRAW.length() != 10) {
            dateFormat = DATE_FORMAT_WITH_SECONDS;
        }
        Calendar c = DateTimeUtils.parseCalendar(dateGTRAW, dateFormat, true);
        int monthIndx = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);
        int year = c.get(Calendar.YEAR);
        StringBuffer dateWrite = new StringBuffer();

        // Calendar.MONTH counts from 0, and that index is passed as it is.
        String monthName = featureManager.getMonthName(monthIndx, false);
        dateWrite.append(monthName);
        dateWrite.append(' ');

        if (day < 10) {
            dateWrite.append('0');
        }
        dateWrite.append(day);

        if (dateGTRAW.length() == 19) {
            dateWrite.append(",  ");
            String uteTime = DateTimeUtils.convertUtcDateToPattern(dateGTRAW,
                    preferences.isAmPm() ? "h:mm a" : "HH:mm");

            dateWrite.append(uteTime);
        }
        dateWrite.append(" ,   ");
        dateWrite.append(year);

        int trash_img = R.drawable.icon_taskevent_forlist;
        addEventRow(ll, dateWrite.toString(), trash_img, appointmentRowId, accountId);
    }

    // endregion

    // region Dialogs

    private void showAddSubtaskDialog(final String rowId, final boolean isSubtask,
                                      final ViewGroup container) {
        // Used for both a task and a subtask parent. The second argument to showDialog is the
        // parent's title, looked up after the "SUB_" prefix is removed for subtasks. Empty input
        // leaves the dialog open; any other input adds the subtask and closes it.
        final TextInputDialog input = new TextInputDialog(this.activity, this.parentLevel);

        String popTitle = this.activity.getString(R.string.AddSubTask);

        String populateWith = null;
        if (isSubtask) {
            String subtaskId = EditSubTask.stripSubPrefix(rowId);
            populateWith = this.database.getSubtaskTitle(subtaskId);
        } else {
            populateWith = this.database.getTaskTitle(rowId);
        }
        input.showDialog(popTitle, populateWith, new Callback() {
            @Override
            public void onResult(Object data) {
                final String value = (String) data;

                if (DateTimeUtils.isNotEmpty(value)) {
                    addSubtask(container, value, rowId, isSubtask);
                    input.closeDialog();
                }
            }
        }, null);
        input.show();
    }

    // endregion

    // region Toasts

    private void showManualModeToast() {
        String s = activity.getString(R.string.ManualDeactivatedModeAll);

        Toast toast = Toast.makeText(activity, s,
                Toast.LENGTH_SHORT);
        // Shown near the bottom, 30 pixels above the gravity position.
        toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 30);
        toast.show();
    }

    // endregion

    // region Transient state

    public void clearTransientState() {
        // Marks no row as expanded and turns off autoRefresh; the list only redraws on the next
        // refresh.
        this.timerState.showHidden = false;
        this.timerState.autoRefresh = false;

    }

    // endregion

    // region Timer alarms

    private void scheduleTimerAlarm(long timeInMillis, String rowId) {

        DateTimeUtils.logMessage("hhhhh setTimerAlarm " + timeInMillis);

        // The stored alarm's id becomes both the intent data URI and the action. Intents that
        // differ in data or action match different PendingIntents, so one request code (0) can
        // hold many alarms at once.
        long idTmp = this.database.insertTimerAlarm(String.valueOf(timeInMillis), rowId);

        String id = String.valueOf(idTmp);

        DateTimeUtils.logMessage("hhhhh setTimerAlarm alarm_id: " + id);

        Intent intent = new Intent(activity,
                AlarmReceiver_TaskTimer.class);
        intent.setData(Uri.parse("custom://" + id));
        intent.setAction(id);
        android.app.AlarmManager alarmManager = (AlarmManager) activity
                .getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(activity.getApplicationContext(),
                0, intent, PendingIntent.FLAG_IMMUTABLE);

        // From API 19 on, set is inexact, so setExact is used to ring on time; both forms wake the
        // device (RTC_WAKEUP).
        if (DeviceUtils.isApi19OrLater()) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP,
                    timeInMillis, pendingIntent);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP,
                    timeInMillis, pendingIntent);
        }

    }

    private void cancelTimerAlarm(String id) {

        // Rebuilds the same intent (class, data and action) as scheduleTimerAlarm, so getBroadcast
        // returns the matching PendingIntent for cancel.
        Intent intent = new Intent(activity.getApplicationContext(),
                AlarmReceiver_TaskTimer.class);
        intent.setData(Uri.parse("custom://" + id));
        intent.setAction(id);
        AlarmManager am = (AlarmManager) activity
                .getSystemService(Context.ALARM_SERVICE);

        PendingIntent pintent = PendingIntent.getBroadcast(
                activity.getApplicationContext(), 0, intent, PendingIntent.FLAG_IMMUTABLE);
        am.cancel(pintent);

        this.database.deleteTimerAlarm(id);
    }

    // endregion

    // region View lookups

    private ImageView findEditIcon(ViewGroup v) {
        return (ImageView) v.findViewById(TaskRowIds.EDIT_ICON);
    }

    private View findTimerPanel(ViewGroup v) {
        return v.findViewById(TaskRowIds.TIMER_PANEL);
    }

    private View findButtonPanel(ViewGroup v) {
        return v
                .findViewById(TaskRowIds.BUTTON_PANEL);
    }

    private View findTextColumn(ViewGroup v) {
        return v
                .findViewById(TaskRowIds.ZONE_2);
    }

    /**
     * If the cursor has several rows, the last one wins. A non-empty goal breadcrumb is preferred
     * over the task's own category, and null becomes the empty string, so the result is never
     * null.
     */
    private String loadCategory(String rowId) {

        String category = "";
        Cursor entryCur = this.database.getTaskById(rowId);

        String assGoalId = "";
        String categoryFromTasks = "";

        if (entryCur != null) {
            while (!entryCur.isAfterLast()) {
                assGoalId = entryCur.getString(entryCur.getColumnIndex("assGoalId"));
                categoryFromTasks = entryCur.getString(entryCur.getColumnIndex("category"));
                entryCur.moveToNext();
            }
            entryCur.close();
        }

        boolean hasGoal = (assGoalId.length() > 0);

        if (hasGoal) {

            String fetchCur2 = featureManager.getBreadcrumb(assGoalId, true);

            category = (fetchCur2.length() > 0) ? fetchCur2
                    : categoryFromTasks;

        } else {
            category = categoryFromTasks;
        }
        if (category == null) {
            category = "";
        }
        return category;

    }

    /**
     * Falls back to level 1 when the tag is missing, so a tap on an untagged row still draws the
     * level 1 icons.
     */
    private int getRowIndicatorLevel(View v) {

        int indicatorLevel = 1;
        try {
            RowTag a = (RowTag) v.getTag();
            indicatorLevel = a.indicatorLevel;
        } catch (Exception e) {
            Log.d("error", "no Tag");
        }
        return indicatorLevel;
    }

    /**
     * Scans the list's attached children first, then a row that the adapter binds afresh for
     * each position, so a row scrolled out of view is found too. The status comes from the tag
     * written at bind time from the list's cursor, not from the database.
     */
    private ViewGroup findRowWithStatus(String status) {
        int childCount = activity.listView
                .getChildCount();
        for (int i = 0; i < childCount; i++) {

            ViewGroup row = (ViewGroup) activity.listView.getChildAt(i);

            View expandedPanel = getExpandedPanel(row);

            String thisStatus = getRowStatus(expandedPanel);
            if (thisStatus.equals(status)) {
                return row;
            }
        }
        ListAdapter adapter = activity.listView.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            ViewGroup row = (ViewGroup) adapter.getView(i, null, activity.listView);
            if (getRowStatus(getExpandedPanel(row)).equals(status)) {
                return row;
            }
        }
        // Null means no row has the status; startStopTimer then starts the new timer without
        // stopping another.
        return null;

    }

    // endregion

    // region Title icons

    private void setTitleWithIcons(TextView txtTitle, String title, String rowId,
                                   String taskRepeat, boolean isRoutine, long owningUserId, String userName) {

        // A routine on any weekday counts as repeating even with an empty repeat field.
        boolean hasRepeat = (taskRepeat != null && !taskRepeat.equals(""));
        if (isRoutine) {
            hasRepeat = true;
        }
        Position sticker = null;

        if (stickers != null) {
            sticker = StickerPicker.findSticker(stickers, rowId, "tasks");
        }

        // The scheduled icon depends on autoSave the same way expandRow does: the preloaded
        // scheduledIds list when set, otherwise a database count for this row.
        SpannableString trailedTitle = buildTitleSpans(txtTitle, title,
                hasAttachments(rowId), hasSubtasks(rowId),
                this.timerState.autoSave ? hasScheduled(rowId)
                        : this.database.countOpenAppointmentsForTask(rowId) > 0,
                hasRepeat, sticker, owningUserId,
                userName);

        txtTitle.setText(trailedTitle);
    }

    private SpannableString buildTitleSpans(TextView txtTitle, String title,
                                            boolean hasAttachments, boolean hasSubtasks, boolean hasScheduled, boolean hasRepeat,
                                            Position position, long owningUserId, String userName) {

        // Icons are added in a fixed order: attachments, subtasks, event, repeat, sticker, then
        // one assignment icon. That order decides their left-to-right place in front of the title.
        List<RowIndicator> iconsList = new ArrayList<RowIndicator>();
        if (hasAttachments) {
            iconsList.add(RowIndicator.Attachments);
        }
        if (hasSubtasks) {
            iconsList.add(RowIndicator.Subtasks);
        }
        if (hasScheduled) {
            iconsList.add(RowIndicator.TaskEvent);
        }
        if (hasRepeat) {
            iconsList.add(RowIndicator.Repeat);
        }
        if (position != null) {
            iconsList.add(RowIndicator.Sticker);
        }

        // A positive owner id gets AssignedToMe when it equals a non-zero current user id, and
        // AssignedUser otherwise. Zero or negative gets the Unassigned icon only when
        // showUnassigned is set.
        if (owningUserId > 0) {
            if (this.currentUserId != 0 && this.currentUserId == owningUserId) {
                iconsList.add(RowIndicator.AssignedToMe); // has a user, but it's the current user
            } else {
                iconsList.add(RowIndicator.AssignedUser);
            }
        } else if (showUnassigned) {
            iconsList.add(RowIndicator.Unassigned);
        }

        int iconCount = iconsList.size();
        // Each icon takes three leading spaces, and its span covers the first two. With 2 icons
        // there are 6 spaces, the spans cover 0–2 and 3–5, and characters 2 and 5 stay as gaps.
        int offset = iconCount * 3;
        String spaces = DateTimeUtils.createSpaces(offset);
        SpannableString spanString = new SpannableString(spaces + title);
        int a = 0;
        int b = 2;
        for (RowIndicator e : iconsList) {
            int tempInt = 0;
            if (e == RowIndicator.Attachments) {
                tempInt = R.drawable.icon_attachment;
            } else if (e == RowIndicator.Subtasks) {
                tempInt = R.drawable.icon_subtask;
            } else if (e == RowIndicator.TaskEvent) {
                tempInt = R.drawable.icon_taskevent_forlist;
            } else if (e == RowIndicator.Repeat) {
                tempInt = Settings.getRepeatIconRes();
            } else if (e == RowIndicator.Sticker) {
                tempInt = position.pickRank(Settings.isDarkTheme());
            } else if (e == RowIndicator.Unassigned) {
                tempInt = R.drawable.task_unassigned_tiny;
            } else if (e == RowIndicator.AssignedUser) {
                tempInt = R.drawable.task_assigned_tiny;
            } else if (e == RowIndicator.AssignedToMe) {
                tempInt = R.drawable.task_assigned_tome_tiny;
            }

            Drawable drawable = null;

            // Sticker drawables are sized to the title's line height minus 2, so 40 px gives
            // 38×38. A resource id of −1 adds no span and leaves the spaces blank.
            if (e == RowIndicator.Sticker) {
                if (tempInt != -1) {
                    Resources res = activity.getResources();
                    drawable = res.getDrawable(tempInt);
                    int lineHeight = txtTitle.getLineHeight();
                    int imgS = lineHeight - 2;
                    drawable.setBounds(0, 0, imgS, imgS);
                    spanString.setSpan(new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE), a, b,
                            Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                }

            } else {

                // The other icons are built from their resource ids and drawn at the drawable's
                // own size, aligned to the text baseline.
                spanString.setSpan(new ImageSpan(this.activity, tempInt, ImageSpan.ALIGN_BASELINE),
                        a, b, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            }
            a = a + 3;
            b = b + 3;
        }
        return spanString;
    }

    // endregion

    // region Attachment / schedule matching

    private boolean hasAttachments(String rowId) {
        // Linear scan with exact string equality, run once per bound row.
        for (String att : attachmentIds) {
            if (rowId.equals(att)) {
                return true;
            }
        }
        return false;
    }

    private boolean hasSubtasks(String rowId) {
        for (String att : subtaskIds) {
            if (rowId.equals(att)) {
                return true;
            }
        }
        return false;
    }

    private boolean hasScheduled(String rowId) {
        for (String att : scheduledIds) {
            if (rowId.equals(att)) {
                return true;
            }
        }
        return false;
    }

    // endregion

    // region List setters

    public void setStickers(List<Position> stickers) {
        // The setters keep the caller's list object, so changes the caller makes later show up at
        // the next bind.
        this.stickers = stickers;
    }

    public void setAttachmentIds(List<String> attachmentIds) {
        this.attachmentIds = attachmentIds;
    }

    public void setSubtaskIds(List<String> subtaskIds) {
        this.subtaskIds = subtaskIds;
    }

    public void setScheduledIds(List<String> scheduledIds) {
        this.scheduledIds = scheduledIds;
    }

    // endregion
}
