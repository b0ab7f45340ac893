/*
 * Moves tasks, appointments, goals and notes between the app's storage and CSV text. Each export
 * collects rows into model objects through a query method, then writes a header and one row per
 * object. It uses the column array from columnsFor and an equally long processor array from
 * createProcessors. Each import runs the same pair through CsvReader.readRow. Appointments come
 * either from the device calendar or from the local table, chosen by the callback setting.
 * Successful exports append their file name to exportedFiles, which starts null and must be given
 * a list first.
 */
package app.util;

import android.content.Context;
import android.database.Cursor;

import calendar.CalendarStore;
import calendar.EventColumns;
import app.parser.CsvReader;
import app.parser.CsvWriter;
import app.prefs.CsvConfig;
import app.cellprocessor.ColumnProcessor;
import app.processors.ColumnProcessorImpl;

import com.selnevik.egoTimer.AppController;
import com.selnevik.egoTimer.EgoTimerDatabase;
import com.selnevik.egoTimer.Models.exp_appointments_object;
import com.selnevik.egoTimer.Models.exp_goals_object;
import com.selnevik.egoTimer.Models.exp_notes_object;
import com.selnevik.egoTimer.Models.exp_tasks_object;
import com.selnevik.egoTimerPlus.R;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class DataTransfer {

    /**
     * These collaborators are supplied once by the constructor and shared by every query, import
     * and export method; callback only decides the appointment source.
     */
    Context context;
    AppController settings;
    EgoTimerDatabase database;
    AppSettings callback;

    public DataTransfer(Context context, AppController settings, EgoTimerDatabase database, AppSettings callback) {
        this.context = context;
        this.settings = settings;
        this.database = database;
        this.callback = callback;
    }

    /**
     * Each array lists, in file order, the columns for one table; the same names go to readRow and
     * writeRow with a model class or object, and createProcessors sizes its processor array from
     * these arrays.
     */
    final static String[] taskColumns = {"title", "priority", "category", "status", "dateGT", "date"};
    final static String[] appointmentColumns = {"title", "dateGT", "enddate", "status", "date"};
    final static String[] goalColumns = {"title", "status", "deadline", "date"};
    final static String[] goal2Columns = {"title", "status", "deadline", "parent", "category", "datecompleted"};
    final static String[] noteColumns = {"title", "body", "status", "date"};

    /**
     * Any key not listed falls back to the task columns; table must not be null because equals is
     * called on it.
     */
    private String[] columnsFor(String table){
        if (table.equals("tasks")){
            return taskColumns;
        } else if (table.equals("appointments")){
            return appointmentColumns;
        }  else if (table.equals("notes")){
            return noteColumns;
        } else if (table.equals("goals")){
            return goalColumns;
        } else if (table.equals("goals2")){
            return goal2Columns;
        }

        return taskColumns;
    }

    /**
     * Uses the calendar provider when the callback setting is on, otherwise the app's own
     * appointments table.
     */
    private List<exp_appointments_object> appointmentsToExport() {
        boolean useNewAppointmentExport = callback.isUseCalendarProvider();
        List<exp_appointments_object> out;
        if (useNewAppointmentExport) {
            out = queryAppointments();
        } else {
            out = queryAppointmentsSimple();
        }
        return out;
    }

    /**
     * Reads calendar events in a window from one year before now to one year after now and turns
     * each into start and end strings; the status and date fields are left empty.
     */
    private List<exp_appointments_object> queryAppointments() {
        List<exp_appointments_object> out = new ArrayList<exp_appointments_object>();

        CalendarStore querier = new CalendarStore(context);

        Calendar queryFrom = Calendar.getInstance();
        queryFrom.add(Calendar.YEAR, -1);
        long fromDate = queryFrom.getTimeInMillis();

        // The same Calendar was already moved back one year, so adding two puts toDate one year
        // ahead of now.
        queryFrom.add(Calendar.YEAR, 2);
        long toDate = queryFrom.getTimeInMillis();

        // Each bound is turned into a Julian day with the zone offset in force at that instant, so
        // the two ends may use different offsets.
        int firstJulianDay = DateTimeUtils.toJulianDay(fromDate, DateTimeUtils.getTimeZoneOffsetSeconds(fromDate));
        int lastJulianDay = DateTimeUtils.toJulianDay(toDate, DateTimeUtils.getTimeZoneOffsetSeconds(toDate));

        boolean onlyWriteable = true;

        Cursor cur = querier.queryEvents(firstJulianDay, lastJulianDay, EventColumns.columns, onlyWriteable, false);

        if (cur != null) {
            cur.moveToFirst();

            String startdate_orig = "";
            String enddate_orig = "";
            String name = "";
            String id = "";
            String duration = "";

            String startDate = "";
            String enddate = "";

            // Fixed positions into EventColumns.columns; the cursor is read by index, not by name,
            // so these must match that array's order.
            int col_id = 0;
            int col_start = 5; // dtstart
            int col_end = 6; // dtend
            int col_title = 10;
            int col_duration = 9;
            int col_allday = 1;

            while (!cur.isAfterLast()) {
                startdate_orig = cur.getString(col_start);
                enddate_orig = cur.getString(col_end);
                name = cur.getString(col_title);
                id = cur.getString(col_id);
                duration = cur.getString(col_duration);

                // All-day events are formatted in UTC as plain dates, and one day is taken off the
                // end because the calendar stores an exclusive end; a one-day event ending at the
                // next midnight is written with equal start and end dates.
                if (DateTimeUtils.isValueOne(cur.getInt(col_allday)))
                {
                    startDate = DateTimeUtils.formatEpochStringUtc(startdate_orig, "yyyy-MM-dd");
                    enddate = DateTimeUtils.formatEpochStringUtc(enddate_orig, "yyyy-MM-dd");
                    enddate = DateTimeUtils.addDaysToDate(-1, enddate, "yyyy-MM-dd");
                } else {
                    startDate = DateTimeUtils.formatEpochString(startdate_orig, "yyyy-MM-dd HH:mm:ss");
                    // Timed events use local time; when no end value exists, the end is built from
                    // the start value plus the duration string parsed into milliseconds.
                    if (enddate_orig != null && !"".equals(startDate)) {
                        enddate = DateTimeUtils.formatEpochString(enddate_orig, "yyyy-MM-dd HH:mm:ss");
                    } else {
                        long ms = DateTimeUtils.parseDurationMillis(duration);
                        String sec = DateTimeUtils.addToNumericString(startdate_orig, ms);
                        enddate = DateTimeUtils.formatEpochString(sec, "yyyy-MM-dd HH:mm:ss");
                    }
                }

                out.add(new exp_appointments_object(name, startDate, enddate, "", ""));

                cur.moveToNext();
            }
            cur.close();
        }

        return out;
    }


    /**
     * Reads every goal in date order; the status column travels through the variable named dateGT
     * into the second constructor argument, matching the second entry of goalColumns.
     */
    private List<exp_goals_object> queryGoals() {
        List<exp_goals_object> out = new ArrayList<exp_goals_object>();

        Cursor c = database.getAllOrderedByDate("goals");

        if (c != null){
            c.moveToFirst();
            String title = "";
            String dateGT = "";
            String deadline = "";
            String date = "";
            while (!c.isAfterLast()){
                title = c.getString(c.getColumnIndex("title"));
                dateGT = c.getString(c.getColumnIndex("status"));
                deadline = c.getString(c.getColumnIndex("deadline"));
                date = c.getString(c.getColumnIndex("date"));

                out.add(new exp_goals_object(title, dateGT, deadline, date));

                c.moveToNext();
            }
            c.close();
        }

        return out;
    }

    /**
     * diary selects diary notes or regular notes; status again goes through dateGT into the third
     * argument, mirroring noteColumns.
     */
    private List<exp_notes_object> queryNotes(boolean diary) {
        List<exp_notes_object> out = new ArrayList<exp_notes_object>();

        Cursor c = null;

        if (diary) {
            c = database.getDiaryNotes();
        } else {
            c = database.getNotes();
        }

        if (c != null){
            c.moveToFirst();
            String title = "";
            String body = "";
            String dateGT = "";
            String date = "";
            while (!c.isAfterLast()){
                title = c.getString(c.getColumnIndex("title"));
                body = c.getString(c.getColumnIndex("body"));
                dateGT = c.getString(c.getColumnIndex("status"));
                date = c.getString(c.getColumnIndex("date"));

                out.add(new exp_notes_object(title, body, dateGT, date));

                c.moveToNext();
            }
            c.close();
        }

        return out;
    }

    /**
     * Builds a flat list in which each task is followed directly by its subtasks, fetched with one
     * extra query per task by its _id.
     */
    private List<exp_tasks_object> queryTasks() {
        List<exp_tasks_object> out = new ArrayList<exp_tasks_object>();
        Cursor c = database.getAllOrderedByDate("tasks");

        if (c != null){
            c.moveToFirst();
            String id = "";
            String title = "";
            String priority = "";
            String category = "";
            String status = "";
            String dateGT = "";
            String date = "";
            while (!c.isAfterLast()){
                id = c.getString(c.getColumnIndex("_id"));
                title = c.getString(c.getColumnIndex("title"));
                priority = c.getString(c.getColumnIndex("priority"));
                category = c.getString(c.getColumnIndex("category"));
                status = c.getString(c.getColumnIndex("status"));
                dateGT = c.getString(c.getColumnIndex("dateGT"));
                date = c.getString(c.getColumnIndex("date"));

                out.add(new exp_tasks_object(title, priority, category, status, dateGT, date));

                // Subtask rows take the parent's title as category and the localized subtask label
                // in the dateGT slot; their own category and dateGT columns are not read.
                Cursor c2 = database.getSubtasks(id);
                if (c2 != null){
                    c2.moveToFirst();
                    String subTitle = "";
                    String subPriority = "";
                    String subCategory = "";
                    String subStatus = "";
                    String subDate = "";
                    while (!c2.isAfterLast()){
                        subTitle = c2.getString(c2.getColumnIndex("title"));
                        subPriority = c2.getString(c2.getColumnIndex("priority"));
                        subCategory = title; // Need to reference parent here
                        subStatus = c2.getString(c2.getColumnIndex("status"));
                        subDate = c2.getString(c2.getColumnIndex("date"));

                        out.add(new exp_tasks_object(subTitle, subPriority, subCategory, subStatus, context.getString(R.string.SubTask), subDate));

                        c2.moveToNext();
                    }

                    c2.close();
                }

                c.moveToNext();
            }
           c.close();
        }

        return out;
    }

    /**
     * Reads the app's own appointments table and keeps all five columns as stored.
     */
    private List<exp_appointments_object> queryAppointmentsSimple() {
        List<exp_appointments_object> out = new ArrayList<exp_appointments_object>();

        Cursor c = database.getAllOrderedByDate("appointments");

        if (c != null){
            c.moveToFirst();
            String title = "";
            String dateGT = "";
            String deadline = "";
            String status = "";
            String date = "";
            while (!c.isAfterLast()){
                title = c.getString(c.getColumnIndex("title"));
                dateGT = c.getString(c.getColumnIndex("dateGT"));
                deadline = c.getString(c.getColumnIndex("enddate"));
                status = c.getString(c.getColumnIndex("status"));
                date = c.getString(c.getColumnIndex("date"));

                out.add(new exp_appointments_object(title, dateGT, deadline, status, date));

                c.moveToNext();
            }
            c.close();
        }

        return out;
    }

    /**
     * Creates one default ColumnProcessorImpl per column, so the array length equals the column
     * array length; an unknown name leaves noOfCols at 0 and returns an empty array.
     */
    private static ColumnProcessor[] createProcessors(String from) {
        int noOfCols = 0;

        if (from.equals("appointments"))
            noOfCols = appointmentColumns.length;
        else if (from.equals("tasks"))
            noOfCols = taskColumns.length;
        else if (from.equals("goals"))
            noOfCols = goalColumns.length;
        else if (from.equals("goals2")) {
            noOfCols = goal2Columns.length;
            DateTimeUtils.logMessage("GET PROCESSORS " + noOfCols);
        }
        else if (from.equals("notes"))
            noOfCols = noteColumns.length;

        final ColumnProcessor[] processors = new ColumnProcessor[noOfCols];
        for (int i = 0, n = processors.length; i < n; i++) {
            processors[i] = new ColumnProcessorImpl();
        }
        return processors;
    }

    /**
     * Each export adds its file name here only after all rows are written; while this is null,
     * that add fails inside the try and the export returns false.
     */
    public List<String> exportedFiles = null;

    /**
     * Combines the localized table name, an underscore, the four-digit year, the month name from
     * settings, the two-digit day, an underscore, HH_mm_ss and .csv. Only when external storage is
     * reported unavailable is the name prefixed with the external files directory and
     * isoTimer/Exports. Otherwise a bare name is returned, and the export methods then write only
     * through a supplied stream. An unknown table key gives an empty name part.
     */
    public String exportFileName(String from, boolean isDiary) {
        String name = "";

        if (from.equals("tasks")) {
            name = context.getString(R.string.Tasks);
        } else if (from.equals("appointments")) {
            name = context.getString(R.string.Appointments);
        } else if (from.equals("notes")) {
            name = isDiary ? context.getString(R.string.Diary) : context.getString(R.string.Notes);
        } else if (from.equals("goals") || from.equals("goals2")) {
            name = context.getString(R.string.Goals);
        }

        StringBuffer out = new StringBuffer();

        boolean isExtStorage = DeviceUtils.isExternalStorageAvailable();
        if (!isExtStorage){
            out.append(context.getExternalFilesDir(null));
            out.append("/isoTimer/Exports/");
        }

        out.append(name);
        out.append("_");
        out.append(DateTimeUtils.formatCurrentDate("yyyy", false));
        int m = DateTimeUtils.getCalendarField(Calendar.MONTH, false);
        String monthName = settings.getMonthName(m, false);
        out.append(monthName);
        out.append(DateTimeUtils.formatCurrentDate("dd", false));
        out.append("_");
        out.append(DateTimeUtils.formatCurrentDate("HH_mm_ss", false));
        out.append(".csv");

        return out.toString();
    }


    /**
     * Reads appointment rows until readRow returns null or 100000 rows are read; the reader is
     * closed in finally and I/O errors reach the caller.
     */
    public List<exp_appointments_object> importAppointments(String fromPath, InputStream inputstream) throws IOException {
        List<exp_appointments_object> out = new ArrayList<exp_appointments_object>();

        CsvReader r = null;

        try
        {
            // A non-empty path always wins over the stream; the stream is decoded with the
            // platform default charset because none is given.
            if (DateTimeUtils.isNotEmpty(fromPath)){
                FileReader fw = new FileReader(fromPath);
                r = new CsvReader(fw, CsvConfig.DEFAULT);
            }	else {
                InputStreamReader isr = new InputStreamReader(inputstream);
                r = new CsvReader(isr, CsvConfig.DEFAULT);
            }

            String[] columns = columnsFor("appointments");
            final ColumnProcessor[] processors = createProcessors("appointments");
            // Hard cap on rows, so an endless input stops after 100000 objects and any further
            // rows are dropped without notice.
            final int maxRows = 100000;
            for (int i = 0; i < maxRows; i++) {
                final exp_appointments_object row = r.readRow(exp_appointments_object.class, columns, processors);
                if (row == null) {
                    break;
                }
                out.add(row);
            }
        }
        finally
        {
            if (r != null) {
                r.close();
            }
        }

        return out;
    }

    /**
     * Same flow as importAppointments, except that any exception, including a failed open, is
     * printed and swallowed, so the caller gets the goals read so far, possibly none.
     */
    public List<exp_goals_object> importGoals(String fromPath, InputStream inputstream) throws IOException {
        List<exp_goals_object> out = new ArrayList<exp_goals_object>();

        CsvReader r = null;

        try
        {
            if (DateTimeUtils.isNotEmpty(fromPath)){
                FileReader fw = new FileReader(fromPath);
                r = new CsvReader(fw, CsvConfig.DEFAULT);
            }	else {
                InputStreamReader isr = new InputStreamReader(inputstream);
                r = new CsvReader(isr, CsvConfig.DEFAULT);
            }

            String[] columns = columnsFor("goals");
            final ColumnProcessor[] processors = createProcessors("goals");
            final int maxRows = 100000;

            for (int i = 0; i < maxRows; i++) {
                final exp_goals_object row = r.readRow(exp_goals_object.class, columns, processors);
                if (row == null) {
                    break;
                }
                out.add(row);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        finally
        {
            if (r != null) {
                r.close();
            }
        }

        return out;
    }

    /**
     * Same flow as importAppointments with the note columns; errors propagate after the reader is
     * closed.
     */
    public List<exp_notes_object> importNotes(String fromPath, InputStream inputstream) throws IOException {
        List<exp_notes_object> out = new ArrayList<exp_notes_object>();

        CsvReader r = null;

        try
        {
            if (DateTimeUtils.isNotEmpty(fromPath)){
                FileReader fw = new FileReader(fromPath);
                r = new CsvReader(fw, CsvConfig.DEFAULT);
            }	else {
                InputStreamReader isr = new InputStreamReader(inputstream);
                r = new CsvReader(isr, CsvConfig.DEFAULT);
            }

            String[] columns = columnsFor("notes");
            final ColumnProcessor[] processors = createProcessors("notes");
            final int maxRows = 100000;
            for (int i = 0; i < maxRows; i++) {
                final exp_notes_object row = r.readRow(exp_notes_object.class, columns, processors);
                if (row == null) {
                    break;
                }
                out.add(row);
            }
        }
        finally
        {
            if (r != null) {
                r.close();
            }
        }

        return out;
    }

    /**
     * Rows come back flat, so subtask rows written by queryTasks are read as ordinary tasks with
     * the subtask label in dateGT.
     */
    public List<exp_tasks_object> importTasks(String fromPath, InputStream inputstream) throws IOException {
        List<exp_tasks_object> out = new ArrayList<exp_tasks_object>();

        CsvReader r = null;

        try
        {
            if (DateTimeUtils.isNotEmpty(fromPath)){
                FileReader fw = new FileReader(fromPath);
                r = new CsvReader(fw, CsvConfig.DEFAULT);
            }	else {
                InputStreamReader isr = new InputStreamReader(inputstream);
                r = new CsvReader(isr, CsvConfig.DEFAULT);
            }

            String[] columns = columnsFor("tasks");
            final ColumnProcessor[] processors = createProcessors("tasks");
            final int maxRows = 100000;
            for (int i = 0; i < maxRows; i++) {
                final exp_tasks_object row = r.readRow(exp_tasks_object.class, columns, processors);
                if (row == null) {
                    break;
                }
                out.add(row);
            }
        }
        finally
        {
            if (r != null) {
                r.close();
            }
        }

        return out;
    }

    /**
     * A non-null stream is always used. Without one, the file at fileName is written only when
     * external storage is reported unavailable; otherwise the method returns false without
     * writing. Any exception while writing is printed and yields false, and a created writer is
     * always closed.
     */
    public boolean exportAppointments(OutputStream outStream, String fileName) throws IOException {
        List<exp_appointments_object> items = appointmentsToExport();

        CsvWriter w = null;

        try {
            if (outStream != null){
                OutputStreamWriter osr = new OutputStreamWriter(outStream);
                w = new CsvWriter(osr, CsvConfig.DEFAULT);
            } else if (outStream == null && !DeviceUtils.isExternalStorageAvailable()){
                File f = new File(fileName);
                // fileName needs a folder part here, since getParentFile returns null for a bare
                // name; exportFileName adds one in exactly this storage case.
                if (!f.getParentFile().exists()){
                    f.getParentFile().mkdirs();
                }
                FileWriter fw = new FileWriter(f);
                w = new CsvWriter(fw, CsvConfig.DEFAULT);
            } else {
                return false;
            }

            String[] columns = columnsFor("appointments");

            final ColumnProcessor[] processors = createProcessors("appointments");

            // The header is written before any data, so an empty item list still produces a
            // header-only file.
            w.writeHeader(columns);

            for (exp_appointments_object item : items) {
                w.writeRow(item, columns, processors);
            }

            exportedFiles.add(fileName);
            return true;
        } catch(Exception e) {
            e.printStackTrace();
        }
        finally
        {
            if (w != null){
                w.close();
            }
        }

        return false;
    }

    /**
     * Same flow as exportAppointments for the goals from queryGoals, plus a log line per processor
     * before the header.
     */
    public boolean exportGoals(OutputStream outStream, String fileName) throws IOException {
        List<exp_goals_object> items = queryGoals();

        CsvWriter w = null;

        try {
            if (outStream != null){
                OutputStreamWriter osr = new OutputStreamWriter(outStream);
                w = new CsvWriter(osr, CsvConfig.DEFAULT);
            } else if (outStream == null && !DeviceUtils.isExternalStorageAvailable()){
                File f = new File(fileName);
                if (!f.getParentFile().exists()){
                    f.getParentFile().mkdirs();
                }
                FileWriter fw = new FileWriter(f);
                w = new CsvWriter(fw, CsvConfig.DEFAULT);
            } else {
                return false;
            }

            String[] columns = columnsFor("goals");

            final ColumnProcessor[] processors = createProcessors("goals");
            for (int i = 0, n = processors.length; i < n; i++) {
                DateTimeUtils.logMessage("SDF " + processors[i].toString());
            }

            w.writeHeader(columns);

            for (exp_goals_object item : items) {
                w.writeRow(item, columns, processors);
            }

            exportedFiles.add(fileName);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        finally
        {
            if (w != null){
                w.close();
            }
        }

        return false;
    }

    /**
     * isDiary selects diary or regular notes; both kinds are written with the note columns.
     */
    public boolean exportNotes(boolean isDiary, OutputStream outStream, String fileName) throws IOException {
        List<exp_notes_object> items = queryNotes(isDiary);

        CsvWriter w = null;

        try {
            if (outStream != null){
                OutputStreamWriter osr = new OutputStreamWriter(outStream);
                w = new CsvWriter(osr, CsvConfig.DEFAULT);
            } else if (outStream == null && !DeviceUtils.isExternalStorageAvailable()){
                File f = new File(fileName);
                if (!f.getParentFile().exists()){
                    f.getParentFile().mkdirs();
                }
                FileWriter fw = new FileWriter(f);
                w = new CsvWriter(fw, CsvConfig.DEFAULT);
            } else {
                return false;
            }

            String[] columns = columnsFor("notes");

            final ColumnProcessor[] processors = createProcessors("notes");

            w.writeHeader(columns);

            for (exp_notes_object item : items) {
                w.writeRow(item, columns, processors);
            }

            exportedFiles.add(fileName);
            return true;
        } catch(Exception e) {
            e.printStackTrace();
        }
        finally
        {
            if (w != null){
                w.close();
            }
        }

        return false;
    }

    /**
     * Writes parents and their subtasks in the interleaved order built by queryTasks.
     */
    public boolean exportTasks(OutputStream outStream, String fileName) throws IOException {
        List<exp_tasks_object> items = queryTasks();

        CsvWriter w = null;

        try {
            // As in the other exports, a given stream is always used first.
            if (outStream != null){
                OutputStreamWriter osr = new OutputStreamWriter(outStream);
                w = new CsvWriter(osr, CsvConfig.DEFAULT);
            } else if (outStream == null && !DeviceUtils.isExternalStorageAvailable()){
                File f = new File(fileName);
                if (!f.getParentFile().exists()){
                    f.getParentFile().mkdirs();
                }
                FileWriter fw = new FileWriter(f);
                w = new CsvWriter(fw, CsvConfig.DEFAULT);
            } else {
                return false;
            }

            String[] columns = columnsFor("tasks");

            final ColumnProcessor[] processors = createProcessors("tasks");

            w.writeHeader(columns);

            for (exp_tasks_object item : items) {
                w.writeRow(item, columns, processors);
            }

            exportedFiles.add(fileName);
            return true;
        } catch(Exception e) {
            e.printStackTrace();
        }
        finally
        {
            if (w != null){
                w.close();
            }
        }

        return false;
    }

}
