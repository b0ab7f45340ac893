/*
 * Lets the user export the app's tasks, appointments, notes, goals and diary to CSV and import CSV
 * rows back as tasks, appointments, notes or goals. Buttons set up in onCreate open item dialogs,
 * and the user's choice passes through feature gating to a file picker (import) or to startExport.
 * Picker results come back through onActivityResult, routed by request codes 33, 192 and 193. The
 * work runs in ImportTask and ExportTask, which call importFile and exportData on the shared
 * DataTransfer in exporter, rebuilt before each run. The importType and exportType fields carry
 * the chosen type across each picker round trip.
 */
package com.selnevik.egoTimer.SideActivities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import app.callback.Callback;
import calendar.CalendarStore;
import app.dialog.ItemsDialog;
import app.dialog.PasswordDialog;
import app.dialog.PosNegDialog;
import app.feature.FeatureFlag;
import app.model.AppointmentType;
import app.ui.EditViewHelper;
import app.ui.HeaderStyler;
import app.ui.TouchFeedbackListener;
import app.ui.ViewUtils;
import app.util.AppSettings;
import app.util.DataTransfer;
import app.util.DateTimeUtils;
import app.util.DeviceUtils;
import app.util.PermissionHelper;
import app.util.ReminderManager;

import com.selnevik.egoTimer.AppController;
import com.selnevik.egoTimer.EgoTimerDatabase;
import com.selnevik.egoTimer.FileChooser.FileChooserActivity;
import com.selnevik.egoTimer.Models.exp_appointments_object;
import com.selnevik.egoTimer.Models.exp_goals_object;
import com.selnevik.egoTimer.Models.exp_notes_object;
import com.selnevik.egoTimer.Models.exp_tasks_object;
import com.selnevik.egoTimer.More;
import com.selnevik.egoTimer.Settings;
import com.selnevik.egoTimerPlus.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/**
 * Single screen holding both CSV flows; every picker result lands in onActivityResult and every
 * background run goes through the shared exporter.
 */
public class ImportExport extends Activity {

    /**
     * Opened in onCreate and shared by every import, export and post-export step, so it must be
     * open before any task runs.
     */
    EgoTimerDatabase database;

    /**
     * Reassigned with a fresh AppSettings before each import or export, so those runs read current
     * preferences rather than ones captured in onCreate.
     */
    AppSettings prefs;
    AppController features;
    /**
     * Taken from prefs.isTablet() in onCreate; applyTextStyle reads it to pick the wide or narrow
     * width and text size.
     */
    boolean wideLayout = false;
    /**
     * Set when the user picks an import type and read again when the file result returns, because
     * the picker result carries only the file.
     */
    DataType importType = DataType.Tasks;
    /**
     * Set by createExportDocument and read on request 193, since the created document's result
     * carries only its Uri.
     */
    DataType exportType = DataType.All;
    int buttonBackground;

    /**
     * Holds the selector background from EditViewHelper; both button setups pass it to
     * TouchFeedbackListener with buttonBackground.
     */
    int buttonSize;

    CalendarStore calendarStore;
    /**
     * Does the CSV parsing and writing; its exportedFiles list is reset before each export and
     * later read by sendFiles.
     */
    DataTransfer exporter;

    /**
     * Casts the view's layout params to LinearLayout.LayoutParams, so the text view must sit
     * inside a LinearLayout.
     */
    private void applyTextStyle(TextView textView) {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) textView.getLayoutParams();
        int textSize;
        if (wideLayout) {
            params.width = ViewUtils.dpToPx(this, More.wideWidth);
            textSize = More.wideTextSize;
        } else {
            params.width = ViewUtils.dpToPx(this, More.narrowWidth);
            textSize = More.narrowTextSize;
        }
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        textView.setLayoutParams(params);
    }

    /**
     * The dialogs map positions straight onto these ordinals. The import list is the first four (0
     * to 3), in the same order as the constants. The export list adds Diary (4) and All (5) when
     * those are offered.
     */
    enum DataType {
        Tasks, Appointments, Notes, Goals, Diary, All
    }

    /**
     * Only a matching password reaches the callback. A wrong one shows a toast, closes this dialog
     * and opens a new one recursively. Empty input is ignored, and the dialog stays open.
     */
    private void askDiaryPassword(final Callback callback) {
        final PasswordDialog dialog = new PasswordDialog(this);
        dialog.showDialog(getString(R.string.PleaseEnterDiaryPassword), null, new Callback() {

            @Override
            public void onResult(Object obj) {
                // The password dialog reports its input as a String array; the entered text is
                // element 0.
                String v = ((String[]) obj)[0];
                if (DateTimeUtils.isNotEmpty(v)) {

                    if (prefs.isDiaryPasswordMatch(v)) {
                        dialog.closeDialog();
                        callback.onResult(null);
                    } else {

                        Toast.makeText(ImportExport.this, getString(R.string.WrongPassword), Toast.LENGTH_SHORT).show();
                        dialog.closeDialog();
                        askDiaryPassword(callback);

                    }
                }

            }
        }, null);

        dialog.show();
    }

    /**
     * Exactly one source is set: filePath on the legacy chooser path, inputStream on the
     * scoped-storage path. The other is null. A progress dialog covers the background run.
     */
    private class ImportTask extends AsyncTask<Void, Void, Boolean> {
        DataType type;
        InputStream inputStream;
        String filePath;
        private final ProgressDialog dialog;

        ImportTask(String filePath, InputStream inputStream, DataType type) {
            dialog = new ProgressDialog(ImportExport.this);
            this.type = type;
            this.filePath = filePath;
            this.inputStream = inputStream;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Runs off the main thread; importFile catches its own exceptions and returns a
            // primitive, so success is never null when unboxed below.
            return importFile(filePath, inputStream, type);
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            if (success) {
                Toast.makeText(ImportExport.this, getString(R.string.ImportSuccessful), Toast.LENGTH_LONG).show();
                // Called only on success, after the toast.
                onImportDone();
            } else {
                Toast.makeText(ImportExport.this, getString(R.string.ImportFailed), Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected void onPreExecute() {
            dialog.setMessage(getString(R.string.PleaseWait));
            dialog.show();
        }

    }

    /**
     * Builds the item list whose positions, once shifted below, equal DataType ordinals. Diary is
     * listed only when the diary is in use, and All only outside scoped storage.
     */
    private void showExportDialog() {
        List<String> lst = new ArrayList<String>();

        final boolean diaryListed = prefs.isUseDiary();
        lst.add(getString(R.string.Tasks));
        lst.add(getString(R.string.Appointments));
        lst.add(getString(R.string.Notes));
        lst.add(getString(R.string.Goals));
        if (diaryListed)
            lst.add(getString(R.string.Diary));
        if (!DeviceUtils.isScopedStorage()) {
            lst.add(getString(R.string.All));
        }

        final String[] items = lst.toArray(new String[0]);
        final ItemsDialog dialog = new ItemsDialog(this);
        dialog.create(getString(R.string.ExportToCSV), items, new Callback() {
            @Override
            public void onResult(Object obj) {
                // Example: diary off on a legacy device gives Tasks, Appointments, Notes, Goals,
                // All. Tapping All returns 4, and 4 >= Diary's ordinal 4, so the index becomes 5,
                // which is All.
                int index = (Integer) obj;
                // Without the diary entry, the items after it sit one position earlier
                if (!diaryListed && index >= DataType.Diary.ordinal())
                    index++;
                onExportChosen(index);
                dialog.dismiss();
            }
        }).show();
    }

    /**
     * On the legacy path outputStream is null; under scoped storage it is the stream of the
     * document the user created. fileName goes through to DataTransfer either way.
     */
    private class ExportTask extends AsyncTask<Void, Void, Boolean> {
        DataType type;
        OutputStream outputStream;
        String fileName;
        private final ProgressDialog dialog;

        ExportTask(DataType type, OutputStream outputStream, String fileName) {
            dialog = new ProgressDialog(ImportExport.this);
            this.type = type;
            this.outputStream = outputStream;
            this.fileName = fileName;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return exportData(type, outputStream, fileName);
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            if (success) {
                Toast.makeText(ImportExport.this, getString(R.string.ExportSuccessful), Toast.LENGTH_LONG).show();
                // On success the cloud columns are ensured before the send dialog is offered; on
                // failure neither happens.
                database.ensureCloudColumns();
                showSendDialog();
            } else {
                Toast.makeText(ImportExport.this, getString(R.string.ExportFailed), Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected void onPreExecute() {
            dialog.setMessage(getString(R.string.PleaseWait));
            dialog.show();
        }

    }

    /**
     * The four item positions equal the ordinals Tasks, Appointments, Notes and Goals, so
     * values()[index] gives the type directly. The feature gate is checked again at selection
     * time.
     */
    private void showImportDialog() {

        final String[] items = new String[]{
                getString(R.string.Tasks), getString(R.string.Appointments),
                getString(R.string.Notes),
                getString(R.string.Goals)};
        final ItemsDialog dialog = new ItemsDialog(this);
        dialog.create(getString(R.string.ImportFromCSV), items, new Callback() {
            @Override
            public void onResult(Object obj) {
                int index = (Integer) obj;
                if (!features
                        .shouldMonetize(FeatureFlag.CSV_IMPORT)) {
                    importType = DataType.values()[index];
                    startFileSelection();
                } else {
                    features.openFreemium();
                }
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    private void openDocumentPicker() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.setType("*/*");
        startActivityForResult(intent, 192);
    }

    /**
     * Under scoped storage the system picker is used. Otherwise FileChooserActivity returns on
     * request 33, started at "/" when the SD card option is off.
     */
    private void startFileSelection() {
        if (DeviceUtils.isScopedStorage()) {
            openDocumentPicker();
            return;
        }
        Intent intent = new Intent(this, FileChooserActivity.class);
        if (prefs != null && !prefs.isChooseFilesFromSdCard()) {
            intent.putExtra("pathextra", "/");
        }
        startActivityForResult(intent, 33);
    }

    /**
     * Rebuilds prefs and exporter first, because fileNameFor asks the exporter for the name. Under
     * scoped storage the export pauses here and resumes in onActivityResult on 193. On the legacy
     * path exportedFiles is cleared, so sendFiles shares only this run's files.
     */
    private void startExport(DataType type) {

        prefs = new AppSettings(this);
        exporter = new DataTransfer(this, features, database, prefs);

        String fileName = fileNameFor(type);

        if (DeviceUtils.isScopedStorage()) {
            createExportDocument(type, fileName);
            return;
        }

        exporter.exportedFiles = new ArrayList<String>();
        new ExportTask(type, null, fileName).execute();
    }

    // Scoped storage: the CSV is written into the document the user created.
    private void writeExportToUri(DataType type, Uri uri) {
        String fileName = fileNameFor(type);
        OutputStream os = null;
        try {
            os = getContentResolver().openOutputStream(uri);
        } catch (IOException e) {
            e.printStackTrace();
        }
        prefs = new AppSettings(this);
        exporter = new DataTransfer(this, features, database, prefs);
        exporter.exportedFiles = new ArrayList<String>();
        new ExportTask(type, os, fileName).execute();
    }


    // Import

    private boolean importFile(String filePath, InputStream inputStream,
                               DataType type) {
        boolean success = false;

        try {

            if (type == DataType.Tasks) {
                List<exp_tasks_object> tasks = exporter.importTasks(filePath,
                        inputStream);
                success = importTasks(tasks);
            } else if (type == DataType.Appointments) {
                List<exp_appointments_object> appointments = exporter
                        .importAppointments(filePath, inputStream);
                success = importAppointments(appointments);
            } else if (type == DataType.Goals) {
                List<exp_goals_object> goals = exporter.importGoals(filePath,
                        inputStream);
                success = importGoals(goals);
            } else if (type == DataType.Notes) {
                List<exp_notes_object> notes = exporter.importNotes(filePath,
                        inputStream);
                success = importNotes(notes);
            }
        } catch (Exception e) {
            success = false;
            e.printStackTrace();
        }

        return success;
    }

    /**
     * Receives the index already shifted to a DataType ordinal. A Diary export with a stored diary
     * password waits for askDiaryPassword; every other choice exports at once. The gate is checked
     * again here, not only on the button.
     */
    private void onExportChosen(final int index) {
        if (!features
                .shouldMonetize(FeatureFlag.CSV_EXPORT)) {
            DataType type;

            if (DataType.values()[index] == DataType.Diary) {
                if (DateTimeUtils
                        .isNotEmpty(prefs.getPasswordDiary())) {
                    askDiaryPassword(new Callback() {

                        @Override
                        public void onResult(Object obj) {
                            startExport(DataType.values()[index]);
                        }
                    });
                } else {
                    type = DataType.values()[index];
                    startExport(type);
                }
            } else {
                type = DataType.values()[index];
                startExport(type);
            }
        } else {
            features.showMessageIf(this, true, R.string.Feature_CSVExport);
        }

    }

    /**
     * Stores the type in exportType before leaving, since request 193 brings back only the Uri.
     * EXTRA_TITLE suggests the generated file name as the document's name.
     */
    private void createExportDocument(DataType type, String fileName) {
        exportType = type;
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.setType("text/csv");
        intent.putExtra(Intent.EXTRA_TITLE, fileName);
        startActivityForResult(intent, 193);
    }

    /**
     * All writes tasks, appointments, notes, goals and then diary notes, in that order, through
     * the same stream and file name. The diary export is included even when the diary option is
     * hidden. Any exception from any step makes the whole run report false.
     */
    private boolean exportData(DataType type, OutputStream outputStream,
                               String fileName) {

        boolean success = true;

        try {

            if (type == DataType.All) {
                exporter.exportTasks(outputStream, fileName);
                exporter.exportAppointments(outputStream, fileName);
                exporter.exportNotes(false, outputStream, fileName);
                exporter.exportGoals(outputStream, fileName);
                exporter.exportNotes(true, outputStream, fileName);
            } else {
                if (type == DataType.Tasks) {
                    exporter.exportTasks(outputStream, fileName);
                } else if (type == DataType.Appointments) {
                    exporter.exportAppointments(outputStream, fileName);
                } else if (type == DataType.Goals) {
                    exporter.exportGoals(outputStream, fileName);
                } else if (type == DataType.Notes) {
                    exporter.exportNotes(false, outputStream, fileName);
                } else if (type == DataType.Diary) {
                    exporter.exportNotes(true, outputStream, fileName);
                }
            }

        } catch (Exception e) {
            success = false;
            e.printStackTrace();
        }

        return success;

    }


    /**
     * Chooses the pattern by length: a 10-character value is checked as yyyy-MM-dd, anything else
     * as yyyy-MM-dd HH:mm:ss.
     */
    private boolean isValidDate(String strDate) {
        final String format = (strDate.length() == 10) ? "yyyy-MM-dd"
                : "yyyy-MM-dd HH:mm:ss";
        return DateTimeUtils.isValidDate(strDate, format);
    }

    /**
     * Rows without a title are skipped. A blank status counts as a new appointment, deleted rows
     * are dropped, and both dates must validate. Valid rows go to the calendar provider or the app
     * database, depending on prefs. An empty list returns false.
     */
    private boolean importAppointments(
            List<exp_appointments_object> appointmentList) {
        boolean success;
        success = false;

        ReminderManager reminderManager = new ReminderManager(this);

        for (exp_appointments_object appInfo : appointmentList) {

            String Title = appInfo.getTitle();
            if (DateTimeUtils.isNotEmpty(Title)) {
                String Status = appInfo.getStatus();
                String DateStart = appInfo.getDateGT();
                String DateEnd = appInfo.getEnddate();
                String timeStamp = DateTimeUtils.formatCurrentDate(
                        "yyyy-MM-dd HH:mm:ss", true);
                boolean date_only = false;
                if (!DateTimeUtils.isNotEmpty(Status))
                    Status = "newAppointment";

                // Whether the appointment is all-day depends only on the start value being 10
                // characters; the end date's format does not affect it.
                if (DateStart.length() == 10)
                    date_only = true;
                if (!Status.equals("deleted")) {

                    if (isValidDate(DateStart) && isValidDate(DateEnd)) {

                        if (prefs.isUseCalendarProvider()) {

                            final String datePattern = DateTimeUtils.getDatePattern(DateStart);

                            long fromDateTimeLong;
                            long toDateTimeLong;
                            if (date_only) {

                                // The day count includes both ends. If getDaysBetween reports 2
                                // for the start and end dates, length is 3, so the event spans
                                // three whole days from the start.
                                int length = DateTimeUtils.getDaysBetween(DateStart, DateEnd, datePattern) + 1;
                                Calendar cal = DateTimeUtils.setStartOfDay(DateTimeUtils.parseCalendar(DateStart, datePattern, false));
                                cal.setTimeZone(TimeZone.getTimeZone("GMT"));
                                // All-day event: starts at the start date in GMT and covers every day up to the end date
                                fromDateTimeLong = cal.getTimeInMillis();
                                // The all-day start is taken from the start-of-day calendar after
                                // it is switched to GMT, and the end is that start plus length
                                // days.
                                toDateTimeLong = DateTimeUtils.addDaysMillis(fromDateTimeLong, length);
                            } else {
                                fromDateTimeLong = DateTimeUtils.parseMillis(DateStart, datePattern);
                                toDateTimeLong = DateTimeUtils.parseMillis(DateEnd, datePattern);
                            }
                            String calendarId = prefs.getDefaultCalendarId();
                            // The final argument flags the event as all-day (1) or timed (0); the
                            // default calendar id is used both to build and to insert it.
                            calendarStore.insertEvent(calendarStore.createEvent(
                                    Title, fromDateTimeLong, toDateTimeLong, calendarId, date_only ? 1 : 0), calendarId);
                        } else {
                            // The returned row id is what the reminder is scheduled against, so
                            // the insert must come first.
                            final long resultLong = database.insertAppointment(Title, "",
                                    "converted", "", "", DateStart, "", "",
                                    DateEnd, "", "", "x", "", "false",
                                    "false", "false", "false", "false",
                                    "false", "false", "", "", "", "",
                                    timeStamp,
                                    Integer.toString(DateTimeUtils.getRandomIndex("noAlpha")),
                                    "#FFFFFF", DateTimeUtils.splitCommaList("", 19), true, "", "");
                            reminderManager.scheduleEventReminder(Long.toString(resultLong),
                                    Title, DateStart, date_only, AppointmentType.DEFAULT);

                        }
                    }
                }

                // Set for every titled row, even when the row was deleted, had invalid dates or
                // was not stored.
                success = true;
            }

        }

        return success;
    }

    /**
     * No title check here; null fields become empty strings. Every non-deleted row becomes a goal
     * in the myGoals category under its localized name. Any non-empty list returns true.
     */
    private boolean importGoals(List<exp_goals_object> goalsList) {
        boolean success;
        success = false;

        final String myGoals = getString(R.string.myGoals);
        for (exp_goals_object appInfo : goalsList) {

            String Title = DateTimeUtils.nullToEmpty(appInfo.getTitle());

            String Status = DateTimeUtils.nullToEmpty(appInfo.getStatus());
            String Deadline = DateTimeUtils.nullToEmpty(appInfo.getDeadline());

            if (!Status.equals("deleted")) {
                final long insertResult = database.insertGoal(Title, "",
                        "myGoals", myGoals, 0, 1, 0);
                if (Deadline != null && Deadline.length() > 0) {
                    // The deadline is applied in a separate update keyed by the id the insert just
                    // returned.
                    database.updateGoalDeadline(Deadline, Long.toString(insertResult));
                }
            }

            success = true;
        }

        return success;
    }

    /**
     * A blank status becomes newNote, and only newNote rows are inserted, so any other status is
     * skipped. Every imported note gets the origin "import", a fixed date and a non-diary flag, so
     * imports never land in the diary.
     */
    private boolean importNotes(List<exp_notes_object> notesList) {
        boolean success;
        success = false;

        for (exp_notes_object appInfo : notesList) {
            String Title = appInfo.getTitle();
            if (DateTimeUtils.isNotEmpty(Title)) {
                String Body = DateTimeUtils.nullToEmpty(appInfo.getBody());
                String Status = DateTimeUtils.nullToEmpty(appInfo.getStatus());

                if (!DateTimeUtils.isNotEmpty(Status))
                    Status = "newNote";
                if (Status.equals("newNote")) {

                    final String origin = "import";
                    final String singleDate = "2010-01-01 00:00:00";
                    final boolean isDiary = false;
                    database.insertNote(Title, Body, "", origin, singleDate, isDiary);
                }

                success = true;
            }
        }

        return success;
    }

    // Imports tasks from CSV rows, skipping deleted and completed ones.
    @Deprecated
    private boolean importTasks(List<exp_tasks_object> tasksList) {
        boolean success;
        success = false;

        for (exp_tasks_object appInfo : tasksList) {
            String Title = appInfo.getTitle();
            if (DateTimeUtils.isNotEmpty(Title)) {
                String Status = appInfo.getStatus();
                String DateStart = appInfo.getDateGT();
                // An unparseable value becomes 0 and then falls to 1 below; so "5" becomes 1,
                // while "2" stays 2.
                int Priority = DateTimeUtils.parseIntOrZero(appInfo.getPriority());
                if (Priority != 1 && Priority != 2 && Priority != 3)
                    Priority = 1;
                String Category = appInfo.getCategory();
                String timeStamp = DateTimeUtils.formatCurrentDate(
                        "yyyy-MM-dd HH:mm:ss", true);

                if (!DateTimeUtils.isNotEmpty(Status))
                    Status = "newTask";
                if (!Status.equals("deleted") && !Status.equals("completed")) {

                    final String timerString = "import";

                    final long returnVal = database.createTask(Title, "",
                            timerString, Status, Priority, Category, "",
                            "", "", "", "", timeStamp, false);

                    // Only a full date-time start is applied; a date-only value fails this check,
                    // and the task keeps the dates createTask gave it.
                    if (DateTimeUtils.isValidDate(DateStart,
                            "yyyy-MM-dd HH:mm:ss")) {
                        database.refreshTaskDates(Long.toString(returnVal), DateStart);
                    }
                }

                success = true;
            }
        }

        return success;

    }

    /**
     * Hook called after a successful import; it currently does nothing.
     */
    private void onImportDone() {
    }


    /**
     * Returns the file behind the Uri if it exists and has a .csv extension,
     * null otherwise.
     */
    private File resolveCsvFile(Uri data) {
        File file = new File(data.getPath());
        if (file.exists()) {
            String filename = file.getName();
            String extension = "";
            int dotPosition = filename.lastIndexOf('.');
            if (dotPosition > 0) {
                extension = filename.substring(dotPosition + 1);
            }
            if (extension.equalsIgnoreCase("csv")) {
                return file;
            }
        } else {
            DateTimeUtils.logMessage("resolveUri_CSVImport FILE DOES NOT EXIST");
            return null;
        }
        return null;
    }

    /**
     * Dispatches on request code: 33 is the legacy chooser, 192 the scoped import picker, and 193
     * the scoped export document. Each import branch rebuilds prefs and exporter before starting
     * its task.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 33) {
            // Legacy FileChooser result.
            if (resultCode == RESULT_OK && data != null) {
                String uri = null;
                File file = null;
                // The chooser's "absolutePath" extra is preferred and needs only to exist; the CSV
                // extension check applies only to the Uri fallback below.
                if (data.hasExtra("absolutePath")) {
                    uri = data.getStringExtra("absolutePath");
                    if (DateTimeUtils.isNotEmpty(uri)) {
                        file = new File(uri);
                        if (!file.exists()) {
                            file = null;
                        }
                    }
                }

                if (file == null) {
                    file = resolveCsvFile(data.getData());
                }

                if (file != null) {
                    prefs = new AppSettings(this);
                    exporter = new DataTransfer(this, features, database, prefs);
                    new ImportTask(file.getAbsolutePath(), null, importType)
                            .execute();
                } else {
                    Toast.makeText(this, getString(R.string.SelectedFileNoValidCSV),
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (requestCode == 192 && resultCode == RESULT_OK) {
            // Scoped storage: document picked for IMPORT (read stream).
            if (data == null || data.getData() == null) {
                Toast.makeText(this, getString(R.string.SelectedFileNoValidCSV),
                        Toast.LENGTH_LONG).show();
            } else {
                try {
                    prefs = new AppSettings(this);
                    exporter = new DataTransfer(this, features, database, prefs);
                    InputStream inputStream = getContentResolver().openInputStream(data.getData());
                    // A null stream starts no task and shows no message.
                    if (inputStream != null) {
                        new ImportTask(null, inputStream, importType).execute();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(this, getString(R.string.ImportFailed),
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (requestCode == 193) {
            // Scoped storage: document created for EXPORT (write stream).
            if (resultCode == RESULT_OK && data != null && data.getData() != null) {
                // Resumes the export that createExportDocument began, using the type it saved; a
                // cancelled creation does nothing.
                writeExportToUri(exportType, data.getData());
            }
        }
    }

    /**
     * prefs is set first because orientation, layout width and margins depend on it. The database
     * is opened and the button resources computed before the setup methods that use them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        prefs = new AppSettings(this);
        features = new AppController(this);
        setRequestedOrientation(prefs.getOrientationCode());

        wideLayout = prefs.isTablet();

        database = new EgoTimerDatabase(this);
        database.open();

        buttonBackground = EditViewHelper.getAlphaBackground();
        buttonSize = EditViewHelper.getSelectorBackground();

        calendarStore = new CalendarStore(this);

        setContentView(R.layout.import_export);

        View headerView = findViewById(R.id.header);
        View scrollView = findViewById(R.id.llHolder);
        ViewUtils.setHorizontalMargins(headerView, scrollView, prefs, this);
        findViewById(R.id.mainll1).setBackgroundResource(Settings.getSettingsBackground());

        setupHeader();
        setupImportButton();
        setupExportButton();

    }

    /**
     * Checks the export gate on each tap; onExportChosen checks it again when an item is picked.
     */
    private void setupExportButton() {
        TextView tvCSVExport = (TextView) findViewById(R.id.btnExportCSV);

        tvCSVExport.setBackgroundResource(buttonBackground);
        EditViewHelper.styleSecondaryText(tvCSVExport);

        tvCSVExport.setOnTouchListener(new TouchFeedbackListener(new Callback() {

            @Override
            public void onResult(Object obj) {
                if (!features
                        .shouldMonetize(FeatureFlag.CSV_EXPORT)) {
                    showExportDialog();
                } else {
                    features.showMessageIf(ImportExport.this, true, R.string.Feature_CSVExport);
                }
            }

        }, null, buttonBackground, buttonSize, TouchFeedbackListener.defaultSlop));

        applyTextStyle(tvCSVExport);

    }

    /**
     * Checks the import gate on each tap; showImportDialog checks it again on selection and opens
     * the freemium screen instead of the message.
     */
    private void setupImportButton() {
        TextView tvCSVImport = (TextView) findViewById(R.id.btnImportCSV);
        tvCSVImport.setBackgroundResource(buttonBackground);
        EditViewHelper.styleSecondaryText(tvCSVImport);

        tvCSVImport.setOnTouchListener(new TouchFeedbackListener(new Callback() {

            @Override
            public void onResult(Object obj) {
                if (!features
                        .shouldMonetize(FeatureFlag.CSV_IMPORT)) {
                    showImportDialog();
                } else {
                    features.showMessageIf(ImportExport.this, true, R.string.Feature_ImportCSV);
                }
            }

        }, null, buttonBackground, buttonSize, TouchFeedbackListener.defaultSlop));

        applyTextStyle(tvCSVImport);

    }

    /**
     * Forwards permission results to PermissionHelper.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        PermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Offered after a successful export. The message shows the app's external files directory with
     * a fixed subfolder suffix, and Yes passes the exported files to sendFiles.
     */
    private void showSendDialog() {

        if (DeviceUtils.isScopedStorage()) {
            // Only legacy exports leave files here that can be shared.
            return;
        }

        PosNegDialog dialog = new PosNegDialog(this, ViewUtils.getWindowWidth(this));
        dialog.useYesNoLabels();
        dialog.create(getString(R.string.SendFilesSomewhereElse), getString(R.string.FileLocation) + ": "
                + getExportDirectory() + "/isoTimer/Exports/", new Callback() {
            @Override
            public void onResult(Object obj) {
                sendFiles();
                dialog.dismiss();
            }
        }, new Callback() {
            @Override
            public void onResult(Object obj) {
                dialog.dismiss();
            }
        });

        dialog.show();

    }

    /**
     * Notes and Diary share the base name "notes" and differ by the diary flag. All uses the
     * localized label without touching exporter; every other type needs exporter set. "export1" is
     * reached only when dt matches no constant, such as null.
     */
    private String fileNameFor(DataType dt) {
        if (dt == DataType.Tasks) {
            return exporter.exportFileName("tasks", false);
        } else if (dt == DataType.Goals) {
            return exporter.exportFileName("goals2", false);
        } else if (dt == DataType.Notes) {
            return exporter.exportFileName("notes", false);
        } else if (dt == DataType.Diary) {
            return exporter.exportFileName("notes", true);
        } else if (dt == DataType.Appointments) {
            return exporter.exportFileName("appointments", false);
        } else if (dt == DataType.All) {
            return getString(R.string.All);
        }
        return "export1";
    }

    /**
     * getExternalFilesDir returns null when shared storage is unavailable, so "/" is shown
     * instead.
     */
    private String getExportDirectory() {

        File dir = getExternalFilesDir(null);

        if (dir != null)
            return dir.getAbsolutePath();
        return "/";
    }

    /**
     * Shares every path in exporter.exportedFiles in one multi-item intent. With FileProvider the
     * authority is the package name plus ".provider", which must match a provider declared in the
     * manifest. If no app can take the intent, a toast is shown.
     */
    public void sendFiles() {

        Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
        sendIntent.setType("text/csv");

        ArrayList<Uri> files = new ArrayList<Uri>();
        List<String> paths = exporter.exportedFiles;
        for (String st : paths) {

            DateTimeUtils.logMessage("SEND FILES " + st);

            File file = new File(st);

            Uri uri;
            if (DeviceUtils.useFileProvider()) {
                final Context context = ImportExport.this;
                uri = FileProvider.getUriForFile(context,
                        context.getApplicationContext().getPackageName()
                                + ".provider", file);
            } else {
                uri = Uri.fromFile(file);
            }

            files.add(uri);
        }

        sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
        try {
            startActivity(sendIntent);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(this, "NO APP TO HANDLE THIS", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Sets the screen title through HeaderStyler.
     */
    public void setupHeader() {
        HeaderStyler.setupTitle(this, getString(R.string.ImportExport), null);
    }

}
