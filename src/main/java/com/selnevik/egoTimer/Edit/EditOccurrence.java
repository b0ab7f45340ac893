/*
 * Shows one occurrence of a repeating appointment in a read-only form. The occurrence is either a
 * row of the local repeating_appointments table or a calendar-provider instance passed in the
 * intent. onCreate sets the theme, builds the helpers and opens the database. Each onResume runs
 * loadIntentExtras, which reads the intent, binds and wires the views, and calls refreshFields to
 * load and show the dates. Tapping the date, time, reminder or title controls offers to edit this
 * occurrence or the whole series, and both choices hand off to EditAppointment. Deleting one
 * occurrence cancels its alarms, records the exception, pushes a cloud change and leaves through
 * finishWithResult.
 */
package com.selnevik.egoTimer.Edit;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import app.util.AppSettings;
import app.util.DateTimeUtils;
import app.util.PermissionHelper;
import app.util.ReminderManager;

import app.model.AppointmentType;

import app.ui.AttachmentManager;
import app.ui.EditViewHelper;
import app.ui.HeaderStyler;
import app.ui.ItemConverter;
import app.ui.TouchFeedbackListener;
import app.ui.ViewUtils;

import app.dialog.ItemsDialog;
import app.dialog.PosNegDialog;

import app.callback.Callback;
import calendar.CalendarStore;

import com.selnevik.egoTimer.Settings;
import com.selnevik.egoTimer.SideActivities.ReminderAlert;
import com.selnevik.egoTimer.EgoTimerDatabase;
import com.selnevik.egoTimer.assignTime;
import com.selnevik.egoTimer.AppController;
import com.selnevik.egoTimer.Cloud.CloudSync.SyncTable;
import com.selnevik.egoTimerPlus.R;

import java.util.Calendar;
import java.util.List;

public class EditOccurrence extends FragmentActivity {

    AppController calendarHelper;
    /**
     * syncHelper is used in one place: deleteAppointment, to remove a provider event.
     */
    CalendarStore syncHelper;
    AppSettings settings;
    EgoTimerDatabase database;
    /**
     * Holds the getRepeatingAppointment result only while loadAppointment reads it, and is closed
     * before that method returns.
     */
    Cursor cursor;
    /**
     * Id of the occurrence row in repeating_appointments; it is "1" when the intent carries no
     * RowId extra.
     */
    String rowId;
    String currDateString;
    String title;
    String status;
    /**
     * Dates are yyyy-MM-dd for all-day items and yyyy-MM-dd HH:mm:ss otherwise, and times are
     * HH:mm. refreshFields slices these strings at fixed character positions, so that layout must
     * hold.
     */
    String startDate;
    String startTime;
    String endDate;
    String endTime;
    String recurrence;
    String reminder;
    String reminderId;

    /**
     * Raw start value of the local occurrence row. A 10-character value marks an all-day item, and
     * deleteOccurrence adds this value to the parent's exception dates.
     */
    String dateGT;
    /**
     * Scratch value that holds the parent's EXDATE list while deleteOccurrence extends it.
     */
    String nextDate;
    /**
     * Broken-down start and end, with months zero-based as in java.util.Calendar. refreshFields
     * falls back to 2012/0/1 when a date string is empty.
     */
    int startYear = 2012;
    int startMonth = 0;

    int startDay = 1;
    int startHour = 0;
    int startMinute = 0;
    int endYear = 2012;
    int endMonth = 0;
    int endDay = 1;
    int endHour = 0;

    int endMinute = 0;
    /**
     * Set in onCreate from settings.isAmPm; the time labels use it to pick 12-hour text.
     */
    boolean use12HourFormat = false;
    boolean allDay = false;

    TextView titleView;
    ViewGroup reminderList;
    ImageView addReminderButton;
    Button startDateButton;

    Button startTimeButton;
    Button endDateButton;
    Button endTimeButton;
    CheckBox reminderCheckBox;

    /**
     * True when start and end fall on different days of the month; finishWithResult returns it to
     * the calendar.
     */
    boolean overlappingAppointment;
    /**
     * Reset from settings on every resume. It chooses between provider instance data and the local
     * table in almost every method here.
     */
    boolean fromCalendarProvider = false;
    /**
     * Id of the series that the occurrence belongs to. The local path reads it from the occurrence
     * row, and the provider path takes it from the appointment_rowid extra.
     */
    String appointmentId;
    String description;

    /**
     * Provider instance bounds, as epoch-millisecond strings from the intent; each is empty when
     * its extra is absent.
     */
    String instanceStart;
    String instanceEnd;
    String calendarId;
    String eventTimezone;

    /**
     * Clears the reminder for one start time. It cancels the alarm registered under the reminder
     * id the database holds for that start, then deletes the snooze reminder rows for that start.
     */
    private void scheduleReminder(long startMillis) {
        long appointmentId = DateTimeUtils.parseLongOrZero(this.appointmentId);
        ReminderAlert.cancelAlarm(this, startMillis, database.getReminderIdByStartMillis(appointmentId, startMillis));
        database.deleteSnoozeReminders(appointmentId, startMillis);
    }

    private void scheduleUpcomingReminder() {

        // The work is wrapped in a Runnable for DateTimeUtils.runInBackground. It reads the latest
        // snooze start for the parent and compares it with this occurrence's start.
        DateTimeUtils.runInBackground(new Runnable() {
            @Override
            public void run() {

                final String strFormat;

                long appointmentId = DateTimeUtils.parseLongOrZero(EditOccurrence.this.appointmentId);
                long startMillis = database.getLatestSnoozeStartMillis(appointmentId);

                // The parse format must match how startDate was stored: date-only for all-day
                // items, a full timestamp otherwise.
                if (allDay) {
                    strFormat = "yyyy-MM-dd";
                } else {
                    strFormat = "yyyy-MM-dd HH:mm:ss";
                }
                final long oLDDateToMillis = DateTimeUtils.parseMillisUtc(startDate, strFormat);

                // Acts only when the latest snooze start falls on the same day as the parsed
                // startDate and still lies in the future.
                if (DateTimeUtils.getDaysDifference(startMillis, oLDDateToMillis) == 0) {
                    long currentTime = System.currentTimeMillis();
                    if (startMillis > currentTime)
                        scheduleReminder(startMillis);

                }

            }
        });
    }

    String origin;
    String calendarSheet;

    /**
     * Passed to setResult as the result code, not a request code, when returning to the calendar.
     */
    private static final int CACTIVITY = 10;
    /**
     * Passed on to assignTime when origin is DFassignTime; it defaults to "2".
     */
    String dfNumbering;

    /**
     * Reminder helper used for the checkbox state, for loading reminders and for cancelling alarms
     * before a delete.
     */
    ReminderManager appointmentData;
    /**
     * Filled by loadReminders, which is called only from initNewAppointment, so the list stays
     * unset on the local-table path.
     */
    List<AppointmentType> reminders;

    /**
     * Created once by setupReminderPanel; onActivityResult forwards results to it.
     */
    AttachmentManager reminderPanel;

    /**
     * Runs the item converter on this occurrence's row in repeating_appointments. When the
     * converter calls back, openEditScreen opens the single-occurrence editor and finishes this
     * screen.
     */
    private void startConversion() {
        ItemConverter converter = new ItemConverter(EditOccurrence.this,
                "repeating_appointments", rowId);
        converter.setAppointmentCallback(new Callback() {
            @Override
            public void call(Object result) {
                openEditScreen();
            }
        });
        converter.showConvertDialog();
    }

    /**
     * The dialog hands back the chosen label, so the choice is matched by string. The convert
     * dialog offers only this one item.
     */
    private void handleConvertChoice(String item) {
        if (item.equals(getString(R.string.ConvertTo))) {
            startConversion();
        }
    }

    /**
     * Colours the title and makes a tap on it open the whole series through openEditAppointment,
     * with the yellow selector shown while pressed.
     */
    private void setupTitleTouchListener() {
        titleView.setTextColor(Settings.getBackgroundColor2());
        final int resIdUp = Settings.getWhiteBackground();
        View.OnTouchListener ontouch = new TouchFeedbackListener(new Callback() {
            @Override
            public void call(Object context) {
                openEditAppointment();
            }
        }, resIdUp, R.drawable.bg_shape_selector_yellow);
        titleView.setOnTouchListener(ontouch);
    }

    /**
     * Wires up the add-reminder button.
     */
    private void setupAddReminderTouch() {
        // Returning true keeps the listener receiving the rest of the gesture, so ACTION_UP
        // arrives. The orange background appears on press and clears on any later action, cancel
        // included, but only a release opens the edit choice.
        addReminderButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    view.setBackgroundResource(R.drawable.bg_shape_app_orange);
                } else {
                    view.setBackgroundResource(0);
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        showEditChoice();
                    }
                }
                return true;
            }
        });
    }

    /**
     * Initializes the attachment panel; skipped if it was already created.
     */
    private void setupReminderPanel() {
        if (reminderPanel == null) {
            // The panel is keyed by the provider event id on the provider path and by the
            // occurrence row id otherwise.
            String appId = fromCalendarProvider ? appointmentId : rowId;

            reminderPanel = new AttachmentManager(EditOccurrence.this,
                    calendarHelper, appId, EditAppointment.attachmentOwnerType, database);
            // scrollView1 is cast with no null check, so the layout must contain it.
            ScrollView sv = (ScrollView) findViewById(R.id.scrollView1);
            reminderPanel.setScrollView(sv);

            reminderPanel.setDescription(description, "");
            reminderPanel.load();
        }
    }

    /**
     * Installs the share action for this occurrence row, passing its title and the
     * repeating_appointments table name.
     */
    private void setupRepeatSection() {
        EditViewHelper.setShareAction(this, calendarHelper, rowId, title, "",
                "repeating_appointments");
    }

    /**
     * Binds the top bar menu to the convert dialog.
     */
    private void setupConvertMenu() {
        EditViewHelper.setMenuButton(this, new Callback() {
            @Override
            public void call(Object result) {
                showConvertDialog();
            }
        });
    }

    /**
     * Applies EditViewHelper.styleBackground to each of the three divider views.
     */
    private void hideDividers() {
        EditViewHelper.styleBackground(findViewById(R.id.dividerReminders));
        EditViewHelper.styleBackground(findViewById(R.id.divider1));
        EditViewHelper.styleBackground(findViewById(R.id.divider2));
    }

    /**
     * Applies theme styling to the form fields, dividers, title and header.
     */
    private void applyLayoutStyles() {
        styleFormFields();
        hideDividers();
        EditViewHelper.setTitleForTable(this, "repeating_appointments");

        // Converts 5 dp to pixels for the header padding; whether the device is a small phone is
        // passed along as well.
        int margin = ViewUtils.dpToPx(this, 5);
        EditViewHelper.applyHeaderPadding(this, margin, settings.isSmallPhone());
    }

    /**
     * Sets the initial checked state of the reminder checkbox based on
     * whether reminders exist.
     */
    private void setupReminderCheckBox() {
        // The checkbox only mirrors whether the series has reminders, looked up by the series id.
        boolean hasReminder = appointmentData.hasReminders(appointmentId);
        if (hasReminder) {
            reminderCheckBox.setChecked(true);
        } else {
            reminderCheckBox.setChecked(false);
        }
        reminderCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A click would flip the box, so it is reset to unchecked before the edit choice
                // opens. After any click the box shows unchecked until refreshFields runs again.
                reminderCheckBox.setChecked(false);
                reminderCheckBox.isChecked();
                showEditChoice();
            }
        });
    }

    /**
     * Applies theme styling to the text labels, buttons, checkboxes,
     * and the table title in the EditOccurrence form.
     */
    private void styleFormFields() {
        EditViewHelper.styleSecondaryText((TextView) findViewById(R.id.txtFrom));
        EditViewHelper.styleSecondaryText((TextView) findViewById(R.id.txtTo));

        EditViewHelper.styleTextView((TextView) findViewById(R.id.btnStartDate));
        EditViewHelper.styleTextView((TextView) findViewById(R.id.btnEndDate));
        EditViewHelper.styleTextView((TextView) findViewById(R.id.btnStartTime));
        EditViewHelper.styleTextView((TextView) findViewById(R.id.btnEndTime));

        // Optional "All Day" button -- may not exist in all layouts
        TextView txtAllDay = (TextView) findViewById(R.id.btnAllDay);
        if (txtAllDay != null) {
            EditViewHelper.styleTextView(txtAllDay);
        }

        EditViewHelper.styleCheckBox((CheckBox) findViewById(R.id.chkReminder));

        // Choose the topbar button images for the current layout
        ImageView deleteButton = (ImageView) findViewById(R.id.btnDelete);
        ImageView menuButton = (ImageView) findViewById(R.id.btnMenu);
        if (Settings.isSmallLayout()) {
            deleteButton.setImageResource(R.drawable.btndelete_topbar);
            if (menuButton != null)
                menuButton.setImageResource(R.drawable.menu_edit);
        } else {
            deleteButton.setImageResource(R.drawable.btndelete_topbar_grey);
        }

        EditViewHelper.styleTitleText((TextView) findViewById(R.id.TextViewEditTask));
        EditViewHelper.styleSecondaryText((TextView) findViewById(R.id.txtAddAttachment));
    }

    /**
     * Builds a one-item list dialog. The callback result is the chosen index, which maps back into
     * items to get the label.
     */
    private void showConvertDialog() {
        final String[] items = {getString(R.string.ConvertTo)};

        final ItemsDialog cdd = new ItemsDialog(EditOccurrence.this);

        cdd.create("", items, new Callback() {
            @Override
            public void call(Object result) {
                Integer which = (Integer) result;
                handleConvertChoice(items[which.intValue()].toString());
                cdd.dismiss();
            }
        }).show();
    }

    /**
     * Opens EditAppointment on this occurrence as a standalone item. Provider instances send their
     * bounds, calendar, timezone and parent id under conv_ keys, with the all-day flag as
     * conv_ALL_DAY. Local rows send their start under dateGT. The shared put below writes the
     * key/value pair chosen in each branch, and this screen then finishes.
     */
    public void openEditScreen() {
        Intent intent2 = new Intent(EditOccurrence.this, EditAppointment.class);
        Bundle b2 = new Bundle();
        b2.putString("RowId", rowId);
        String strValue;
        String strKey;
        if (fromCalendarProvider) {
            b2.putString("fromTable", "table_instances_calendar_provider");

            b2.putString("conv_title", title);
            b2.putString("conv_startMillis", instanceStart);
            b2.putString("conv_endMillis", instanceEnd);
            b2.putString("conv_calendarID", calendarId);
            b2.putString("conv_timezone", eventTimezone);
            b2.putString("conv_parent_rowid", appointmentId);
            strValue = DateTimeUtils.booleanToFlag(allDay);
            strKey = "conv_ALL_DAY";
        } else {
            b2.putString("fromTable", "repeating_appointments");
            // For timed items, this is the value loadAppointment converted from the stored UTC
            // dateGT, not the raw column.
            strValue = startDate;
            strKey = "dateGT";
        }
        b2.putString(strKey, strValue);
        b2.putString("origin", "edit");
        b2.putString("currDateString", currDateString);
        intent2.putExtras(b2);
        startActivity(intent2);
        finish();
    }

    /**
     * Index 0 deletes only this occurrence. Any other index asks once more before deleting the
     * series.
     */
    public void confirmDelete() {
        final String[] items = {
                getString(R.string.DeleteOccurrence),
                getString(R.string.DeleteAllEventsInThisSeries)};
        final ItemsDialog cdd = new ItemsDialog(EditOccurrence.this);
        cdd.create(getString(R.string.Delete), items, new Callback() {
            @Override
            public void call(Object result) {
                int index = (Integer) result;
                if (index == 0) {
                    // delete single occurrence
                    deleteOccurrence();
                } else {
                    // delete entire series (shows a further confirmation)
                    confirmDeleteRepeating();
                }
                cdd.dismiss();
            }
        }).show();
    }

    /**
     * Deletes the whole series. Provider events are removed through CalendarStore by numeric id,
     * and goal links are marked deleted when that setting is on. Local series first go through
     * deleteReminder, then EditAppointment is started with the parent id and Action=delete.
     */
    public void deleteAppointment() {
        if (fromCalendarProvider) {
            long eventID = DateTimeUtils.parseLongOrZero(appointmentId);
            syncHelper.deleteCalendarEvent(eventID);
            if (settings.isLinkAppointmentsToGoals()) {
                database.markGoalParentDeleted(appointmentId);
            }
        } else {
            deleteReminder(appointmentId);
            Intent intent2 = new Intent(EditOccurrence.this, EditAppointment.class);
            Bundle b2 = new Bundle();
            b2.putString("RowId", appointmentId);
            b2.putString("Action", "delete");
            b2.putString("origin", "edit");
            intent2.putExtras(b2);
            startActivity(intent2);
        }
        // Both branches finish here without going through finishWithResult, so no result is set
        // for the calendar.
        finish();
    }

    /**
     * Alarms up to this occurrence's start are cancelled first, while startDate and instanceStart
     * still describe it.
     */
    public void deleteOccurrence() {
        saveStartDate();

        if (fromCalendarProvider) {

            // On the provider path, the instance bounds are stored as a deleted instance for the
            // parent event, and no occurrence row is touched.
            database.insertDeletedInstance(instanceStart, instanceEnd, appointmentId);

        } else {
            // nextDate is read from the parent's exception dates, the occurrence date is appended
            // and the list is stored back. Then the occurrence row itself is deleted.
            Cursor parent = database.getAppointmentDetails(appointmentId);
            if (parent != null) {
                if (parent.getCount() > 0) {
                    nextDate = parent.getString(parent.getColumnIndex("EXDATE"));
                }
                parent.close();
            }
            // dateGT is joined with the existing list through DateTimeUtils.joinWithSeparator,
            // this occurrence first. For example, an existing list A and occurrence B are passed
            // as B, then A.
            nextDate = DateTimeUtils.joinWithSeparator(dateGT, nextDate);
            database.updateAppointmentExdate(nextDate, appointmentId);
            database.deleteRepeatingAppointment(rowId);
        }
        // Both paths mark the parent appointment as changed in the appointments sync table.
        calendarHelper.pushCloudChange(appointmentId,
                SyncTable.APPOINTMENTS);
        // Reconciles the snooze reminder for this occurrence's day after the delete.
        scheduleUpcomingReminder();
        finishWithResult();
    }

    /**
     * Hands the series id to database.deleteRepeatingAppointments. deleteAppointment calls this on
     * the local path before it starts the series delete.
     */
    public void deleteReminder(String id) {
        database.deleteRepeatingAppointments(id);
    }

    /**
     * Reads the occurrence row for rowId into the fields. finish() does not stop this method or
     * its caller, which is why refreshFields checks startDate before parsing it.
     */
    public void loadAppointment() {
        cursor = database.getRepeatingAppointment(rowId);

        if (cursor != null) {
            if (cursor.getCount() > 0) {
                appointmentId = cursor.getString(cursor
                        .getColumnIndex("appointment_id"));
                title = cursor.getString(cursor.getColumnIndex("title"));
                status = cursor.getString(cursor.getColumnIndex("status"));
                dateGT = cursor.getString(cursor.getColumnIndex("dateGT"));

                // A 10-character value is a bare yyyy-MM-dd date and marks an all-day item. Such
                // items get placeholder times of 09:00 to 10:00, which are not shown because
                // refreshFields hides the time buttons for all-day items.
                if (dateGT.length() == 10) {
                    allDay = true;
                    startDate = dateGT;
                    startTime = "09:00";
                } else {
                    allDay = false;
                    // Timed values are stored in UTC and converted twice: once to the full
                    // timestamp used for date parsing, and once to HH:mm for display.
                    startDate = DateTimeUtils.convertUtcDateToPattern(
                            dateGT, "yyyy-MM-dd HH:mm:ss");
                    startTime = DateTimeUtils.convertUtcDateToPattern(
                            dateGT, "HH:mm");
                }
                // The end column is read the same way, but whether the item is all-day is decided
                // by the start value alone.
                String endGT = cursor.getString(cursor.getColumnIndex("enddate"));

                if (allDay) {
                    endDate = endGT;
                    endTime = "10:00";
                } else {
                    endDate = DateTimeUtils.convertUtcDateToPattern(
                            endGT, "yyyy-MM-dd HH:mm:ss");

                    endTime = DateTimeUtils.convertUtcDateToPattern(endGT,
                            "HH:mm");
                }
                reminder = cursor.getString(cursor.getColumnIndex("reminder"));
                // A null reminder becomes an empty string.
                if (reminder == null)
                    reminder = "";
                reminderId = cursor.getString(cursor
                        .getColumnIndex("reminderID"));
            } else {
                cursor.close();
                finish();
            }
        } else {
            finish();
        }

        if (cursor != null) {
            cursor.close();
        }

    }

    /**
     * Leaves according to origin. For Calendar, it returns currDateString and the overlap flag
     * with result code CACTIVITY. For DFassignTime, it starts assignTime with dfNumbering. Any
     * other origin, including the empty default, just finishes.
     */
    public void finishWithResult() {

        if (origin.equals("Calendar")) {
            Intent resultIntent = new Intent();
            Bundle b = new Bundle();
            b.putString("currDateString", currDateString);
            b.putBoolean("overlappingAppointment", overlappingAppointment);
            b.putString("origin", "Edit_App");
            resultIntent.putExtras(b);
            setResult(CACTIVITY, resultIntent);
        } else if (origin.equals("DFassignTime")) {
            Intent intent2 = new Intent(EditOccurrence.this, assignTime.class);
            Bundle b = new Bundle();
            b.putString("dfNumbering", dfNumbering);
            intent2.putExtras(b);
            startActivity(intent2);
        }

        finish();

    }

    /**
     * Forwards activity results to the attachment panel.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results are dropped when no panel has been created.
        if (reminderPanel != null) {
            reminderPanel.handleActivityResult(requestCode, resultCode, data);
        }
    }

    // ====================================================================
    // LIFECYCLE
    // ====================================================================

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme and window feature are set before setContentView, because Android requires
        // requestWindowFeature to come first. Tablets show the screen as a dialog with no title.
        super.onCreate(savedInstanceState);

        settings = new AppSettings(this);

        if (settings.isTablet()) {
            super.setTheme(android.R.style.Theme_Dialog);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        } else {
            super.setTheme(android.R.style.Theme_Black_NoTitleBar);
        }

        calendarHelper = new AppController(this);
        syncHelper = new CalendarStore(this);
        database = new EgoTimerDatabase(this);
        // The database is opened here and used by every load and delete. Views are bound later, in
        // loadIntentExtras, on each resume.
        database.open();

        setContentView(R.layout.editoccurrance);

        use12HourFormat = settings.isAmPm();

        appointmentData = new ReminderManager(this, calendarHelper, settings, database);

    }

    /**
     * Provider instances read reminders from EditAppointment's provider table and local series
     * from appointments; both are keyed by the parent id.
     */
    public void loadReminders() {
        String strTable2;
        if (fromCalendarProvider) {
            strTable2 = EditAppointment.providerTableName;
        } else {
            strTable2 = "appointments";
        }

        reminders = appointmentData.loadReminders(appointmentId, strTable2, AppointmentType.TYPE_APPOINTMENT);
    }

    /**
     * The end date cannot be edited on this screen. A tap shows the yellow pressed background and
     * then opens the edit choice, and the other three date and time buttons are wired the same
     * way.
     */
    public void setupEndDateTouch() {
        final int resIdUp = Settings.getCornerBg();
        endDateButton.setBackgroundResource(resIdUp);
        View.OnTouchListener ontouch = new TouchFeedbackListener(
                new Callback() {
                    @Override
                    public void call(Object context) {
                        showEditChoice();
                    }
                }, resIdUp, R.drawable.bg_shape_selector_yellow);
        endDateButton.setOnTouchListener(ontouch);
    }

    /**
     * Same wiring as setupEndDateTouch, for the end time button.
     */
    public void setupEndTimeTouch() {
        final int resIdUp = Settings.getCornerBg();
        endTimeButton.setBackgroundResource(resIdUp);
        View.OnTouchListener ontouch = new TouchFeedbackListener(
                new Callback() {
                    @Override
                    public void call(Object context) {
                        showEditChoice();
                    }
                }, resIdUp, R.drawable.bg_shape_selector_yellow);
        endTimeButton.setOnTouchListener(ontouch);
    }

    /**
     * Same wiring as setupEndDateTouch, for the start date button.
     */
    public void setupStartDateTouch() {
        final int resIdUp = Settings.getCornerBg();
        startDateButton.setBackgroundResource(resIdUp);
        View.OnTouchListener ontouch = new TouchFeedbackListener(
                new Callback() {
                    @Override
                    public void call(Object context) {
                        showEditChoice();
                    }
                }, resIdUp, R.drawable.bg_shape_selector_yellow);
        startDateButton.setOnTouchListener(ontouch);
    }

    /**
     * Same wiring as setupEndDateTouch, for the start time button.
     */
    public void setupStartTimeTouch() {
        final int resIdUp = Settings.getCornerBg();
        startTimeButton.setBackgroundResource(resIdUp);
        View.OnTouchListener ontouch = new TouchFeedbackListener(
                new Callback() {
                    @Override
                    public void call(Object context) {
                        showEditChoice();
                    }
                }, resIdUp, R.drawable.bg_shape_selector_yellow);
        startTimeButton.setOnTouchListener(ontouch);
    }

    /**
     * Fills the fields from the provider instance in the intent rather than from the database, and
     * marks status as newAppointment. All-day instances are formatted with the UTC formatter.
     * Timed ones use formatEpochString, and their HH:mm times are derived from the resulting
     * strings.
     */
    public void initNewAppointment() {
        // sourceFormat is used only on the timed branch.
        final String sourceFormat;
        if (allDay) {
            sourceFormat = "yyyy-MM-dd";
        } else {
            sourceFormat = "yyyy-MM-dd HH:mm:ss";
        }
        status = "newAppointment";

        if (allDay) {
            startDate = DateTimeUtils.formatEpochStringUtc(instanceStart,
                    "yyyy-MM-dd");
            endDate = DateTimeUtils.formatEpochStringUtc(instanceEnd,
                    "yyyy-MM-dd");
            startTime = "09:00";
            endTime = "10:00";
        } else {
            startDate = DateTimeUtils.formatEpochString(instanceStart,
                    sourceFormat);
            endDate = DateTimeUtils.formatEpochString(instanceEnd,
                    sourceFormat);
            startTime = DateTimeUtils.reformatDate(startDate, sourceFormat,
                    "HH:mm");
            endTime = DateTimeUtils.reformatDate(endDate, sourceFormat,
                    "HH:mm");
        }
        // The single reminder fields are cleared, and the reminder list is loaded through
        // loadReminders instead.
        recurrence = "";
        reminder = "";
        reminderId = "";
        loadReminders();
    }

    /**
     * Second confirmation for deleting the series. The positive callback runs deleteAppointment,
     * and the negative one only dismisses the dialog.
     */
    public void confirmDeleteRepeating() {
        final PosNegDialog cdd = new PosNegDialog(EditOccurrence.this,
                ViewUtils.getWindowWidth(this));
        cdd.create(getString(R.string.DeleteAppointmentThatHasRepeats), "",
                new Callback() {
                    @Override
                    public void call(Object result) {
                        deleteAppointment();
                        cdd.dismiss();
                    }
                }, new Callback() {
                    @Override
                    public void call(Object result) {
                        cdd.dismiss();
                    }
                });

        cdd.show();
    }

    /**
     * Shared target of the date, time, reminder and add-reminder controls. Index 0 opens this
     * occurrence alone through openEditScreen; any other index opens the series through
     * openEditAppointment.
     */
    public void showEditChoice() {
        final String[] items = {
                getString(R.string.EditOnlyThisEvent),
                getString(R.string.EditAllEventsInThisSeries)};
        final ItemsDialog cdd = new ItemsDialog(EditOccurrence.this);
        cdd.create(getString(R.string.Edit), items, new Callback() {
            @Override
            public void call(Object result) {
                int index = (Integer) result;
                if (index == 0) {
                    // edit single occurrence
                    openEditScreen();
                } else {
                    // edit entire series
                    openEditAppointment();
                }
                cdd.dismiss();
            }
        }).show();
    }

    /**
     * Opens the parent series by appointmentId with origin Occurrence, passes currDateString
     * along, and finishes this screen.
     */
    public void openEditAppointment() {
        Intent intent2 = new Intent(EditOccurrence.this, EditAppointment.class);
        Bundle b2 = new Bundle();
        b2.putString("RowId", appointmentId);
        b2.putString("currDateString", currDateString);
        b2.putString("origin", "Occurrence");
        intent2.putExtras(b2);
        startActivity(intent2);
        finish();
    }

    /**
     * Runs on every resume, so each field is reset from the intent or a default, and all views are
     * bound and wired again. The buttons and titleView must be looked up before refreshFields,
     * which writes their text. Whether the provider is used comes from settings, not from the
     * intent.
     */
    public void loadIntentExtras() {

        // CALENDAR PROVIDER
        fromCalendarProvider = settings.isUseCalendarProvider();

        // Missing extras fall back to defaults: row 1, a fixed base timestamp, an empty origin and
        // dfNumbering 2.
        rowId = getIntent().hasExtra("RowId") ? getIntent().getExtras().getString("RowId") : "1";

        currDateString = getIntent().hasExtra("currDateString") ? getIntent().getExtras().getString("currDateString") : "2010-01-01 00:00:00";

        origin = getIntent().hasExtra("origin") ? getIntent().getExtras().getString("origin") : "";

        calendarSheet = getIntent().hasExtra("calendar_sheet") ? getIntent().getExtras().getString("calendar_sheet") : "";
        dfNumbering = (getIntent().hasExtra("dfNumbering")) ? getIntent().getExtras().getString("dfNumbering") : "2";

        if (getIntent().hasExtra("instance_start")) {
            instanceStart = getIntent().getExtras().getString("instance_start");
        } else {
            instanceStart = "";
        }
        if (getIntent().hasExtra("instance_end")) {
            instanceEnd = getIntent().getExtras().getString("instance_end");
        } else {
            instanceEnd = "";
        }
        if (getIntent().hasExtra("strTitle")) {
            title = getIntent().getExtras().getString("strTitle");
        } else {
            title = "";
        }
        // ALL_DAY arrives as a string and becomes a flag through isParsedValueOne; when the extra
        // is absent, the item is not all-day.
        allDay = getIntent().hasExtra("ALL_DAY") ? DateTimeUtils.isParsedValueOne(getIntent().getExtras().getString("ALL_DAY")) : false;

        if (getIntent().hasExtra("appointment_rowid")) {
            appointmentId = getIntent().getExtras().getString(
                    "appointment_rowid");
        } else {
            appointmentId = "";
        }
        if (getIntent().hasExtra("calendarID")) {
            calendarId = getIntent().getExtras().getString(
                    "calendarID");
        } else {
            calendarId = "";
        }

        if (getIntent().hasExtra("event_timezone")) {
            eventTimezone = getIntent().getExtras().getString("event_timezone");
        } else {
            eventTimezone = "";
        }
        description = getIntent().hasExtra("description") ? getIntent().getExtras().getString("description") : "";
        // With reminders disabled, the reminder block and its divider are hidden; either view may
        // be missing from the layout.
        if (!settings.isEnableReminders()) {
            View llReminders = findViewById(R.id.llReminders);
            View dividerReminders = findViewById(R.id.dividerReminders);
            if (llReminders != null)
                llReminders.setVisibility(View.GONE);
            if (dividerReminders != null)
                dividerReminders.setVisibility(View.GONE);
        }

        startDateButton = (Button) findViewById(R.id.btnStartDate);
        startTimeButton = (Button) findViewById(R.id.btnStartTime);
        endTimeButton = (Button) findViewById(R.id.btnEndTime);
        endDateButton = (Button) findViewById(R.id.btnEndDate);

        setupStartDateTouch();
        setupStartTimeTouch();
        setupEndDateTouch();
        setupEndTimeTouch();

        titleView = (TextView) findViewById(R.id.txtTitle);

        refreshFields();

        setupRepeatSection();

        setupConvertMenu();

        View llConvert = findViewById(R.id.llConvert);
        // llConvert is hidden with no null check; conversion is reached through the menu button's
        // convert dialog instead.
        llConvert.setVisibility(View.GONE);

        setupOptionsDialog();

        setupDeleteButton();

        // Only the first resume creates the attachment panel; later resumes reuse it.
        setupReminderPanel();

        View mainll1 = findViewById(R.id.mainll1);
        mainll1.setBackgroundResource(Settings.getGhostWhiteColorRes());

        View mainll1Border = findViewById(R.id.mainll1Border);
        mainll1Border.setBackgroundResource(Settings.getSettingsBackground());

        applyLayoutStyles();
        setupTitleTouchListener();

    }

    /**
     * Wires up the top bar delete button.
     */
    private void setupDeleteButton() {
        // The pressed and released images are picked per layout, matching the image that
        // styleFormFields sets. A touch opens confirmDelete.
        ImageView topBarImg = (ImageView) findViewById(R.id.btnDelete);
        int resIdUp;
        int resIdDown;
        if (!Settings.isSmallLayout()) {
            resIdUp = R.drawable.btndelete_topbar_grey;
            resIdDown = R.drawable.btndelete_topbar_grey_pressed;
        } else {
            resIdUp = R.drawable.btndelete_topbar;
            resIdDown = R.drawable.btndelete_topbar_pressed;
        }
        View.OnTouchListener ontouch = new TouchFeedbackListener(
                new Callback() {
                    @Override
                    public void call(Object context) {
                        confirmDelete();
                    }
                }, resIdUp, resIdDown);
        topBarImg.setOnTouchListener(ontouch);
    }

    /**
     * Applies the shadowed header; its callback leaves through finishWithResult, so the calendar
     * origin still gets its result.
     */
    private void setupOptionsDialog() {
        new HeaderStyler().applyHeaderWithShadow(this, new Callback() {
            @Override
            public void call(Object result) {
                finishWithResult();
            }
        }, true);
    }

    /**
     * Builds a label of year, month name and day from the broken-down fields. It then appends the
     * weekday computed from the endDate string with the pattern that matches allDay, so both the
     * fields and the string must already be set, as refreshFields ensures.
     */
    public void updateEndDateText() {
        StringBuffer b = new StringBuffer();
        b.append(endYear).append("/");
        b.append(calendarHelper.getMonthName(endMonth, false)).append("/");
        b.append(endDay).append(" ");

        String dateStr;
        String reformatDate;
        if (allDay) {
            dateStr = endDate;
            reformatDate = "yyyy-MM-dd";
        } else {
            dateStr = endDate;
            reformatDate = "yyyy-MM-dd HH:mm:ss";
        }

        b.append(calendarHelper.getWeekdayLabel(DateTimeUtils.getShiftedDatePart(
                dateStr, "weekday", reformatDate, 0), false));
        endDateButton.setText(b.toString());
    }

    /**
     * Shows endTime as stored, or converted to 12-hour form when use12HourFormat is set.
     */
    public void updateEndTimeText() {
        String text = endTime;
        if (use12HourFormat)
            text = DateTimeUtils.formatTime12Hour(text);
        endTimeButton.setText(text);
    }

    /**
     * Same construction as updateEndDateText, applied to the start fields and startDate.
     */
    public void updateStartDateText() {
        StringBuffer b = new StringBuffer();
        b.append(startYear).append("/");
        b.append(calendarHelper.getMonthName(startMonth, false)).append("/");
        b.append(startDay).append(" ");
        // weekday name
        String dateStr;
        String partDate;
        if (allDay) {
            dateStr = startDate;
            partDate = "yyyy-MM-dd";
        } else {
            dateStr = this.startDate;
            partDate = "yyyy-MM-dd HH:mm:ss";
        }
        b.append(calendarHelper.getWeekdayLabel(DateTimeUtils.getShiftedDatePart(
                dateStr, "weekday", partDate, 0), false));
        startDateButton.setText(b.toString());
    }

    public void updateStartTimeText() {
        String text = startTime;
        if (use12HourFormat)
            text = DateTimeUtils.formatTime12Hour(text);
        startTimeButton.setText(text);
    }

    /**
     * Loads the occurrence from the provider extras or the local row, then splits the strings at
     * fixed positions. In yyyy-MM-dd, the substrings 0–4, 5–7 and 8–10 give year, month and day,
     * and a month of 03 becomes 2 because months are zero-based. Times split at 0–2 and 3–5, so
     * 14:30 gives hour 14 and minute 30.
     */
    public void refreshFields() {

        if (fromCalendarProvider) {
            initNewAppointment();
        } else {
            loadAppointment();
        }
        // loadAppointment may already have called finish(); returning here avoids parsing a
        // missing start.
        if (startDate == null) {
            finish();
            return;
        }
        titleView.setText(title);
        if (startDate != null && startDate.length() > 0) {
            startYear = Integer.parseInt(startDate.substring(0, 4));
            startMonth = Integer.parseInt(startDate.substring(5, 7)) - 1;
            startDay = Integer.parseInt(startDate.substring(8, 10));
        } else {
            startYear = 2012;
            startMonth = 0;
            startDay = 1;
        }
        updateStartDateText();
        if (startTime != null && startTime.length() > 0) {
            startHour = Integer.parseInt(startTime.substring(0, 2));
            startMinute = Integer.parseInt(startTime.substring(3, 5));
        } else {
            startHour = 0;
            startMinute = 0;
        }
        updateStartTimeText();
        if (endDate != null && endDate.length() > 0) {
            endYear = Integer.parseInt(endDate.substring(0, 4));
            endMonth = Integer.parseInt(endDate.substring(5, 7)) - 1;
            endDay = Integer.parseInt(endDate.substring(8, 10));
        } else {
            endYear = 2012;
            endMonth = 0;
            endDay = 1;
        }
        if (endTime != null && endTime.length() > 0) {
            endHour = Integer.parseInt(endTime.substring(0, 2));
            endMinute = Integer.parseInt(endTime.substring(3, 5));
        } else {
            endHour = 0;
            endMinute = 0;
        }
        updateEndDateText();
        updateEndTimeText();
        // Only the day of month is compared. Day 5 to day 6 sets the flag, while the same day
        // number in different months does not.
        if (endDay != startDay) {
            overlappingAppointment = true;
        } else {
            overlappingAppointment = false;
        }
        // The reminder views are looked up and rewired on every refresh.
        reminderCheckBox = (CheckBox) findViewById(R.id.chkReminder);
        reminderList = (ViewGroup) findViewById(R.id.llReminderList);
        addReminderButton = (ImageView) findViewById(R.id.btnAddReminder);
        setupAddReminderTouch();
        setupReminderCheckBox();

        // All-day items hide their time buttons with INVISIBLE rather than GONE, so the buttons
        // keep their space in the layout.
        if (allDay) {
            startTimeButton.setVisibility(View.INVISIBLE);
            endTimeButton.setVisibility(View.INVISIBLE);
        } else {
            startTimeButton.setVisibility(View.VISIBLE);
            endTimeButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Cancels pending alarms for the series up to this occurrence's start. The provider path
     * passes the instance start millis directly. The local path parses startDate with the pattern
     * getDatePattern derives from the string itself and passes that millisecond value. It reads
     * settings again instead of fromCalendarProvider, which was set from the same setting on the
     * last resume.
     */
    private void saveStartDate() {
        if (settings.isUseCalendarProvider()) {
            appointmentData.cancelAlarmsUntil(appointmentId, EditAppointment.providerTableName, instanceStart);
        } else {
            Calendar oldStart = DateTimeUtils.parseCalendar(startDate,
                    DateTimeUtils.getDatePattern(startDate), false);
            String startMillisString = Long.toString(oldStart.getTimeInMillis());
            appointmentData.cancelAlarmsUntil(appointmentId, "repeating_appointments", startMillisString);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        PermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onPause() {
        // Fade transitions are applied on both pause and resume.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        super.onPause();
    }

    @Override
    public void onResume() {
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        super.onResume();
        // Re-reads the intent and rebinds the screen each time it comes to the foreground, so the
        // fields are reloaded from the database or the extras.
        loadIntentExtras();
    }

}
