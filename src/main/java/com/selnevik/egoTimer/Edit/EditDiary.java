/*
 * Edits a single diary entry for one day of one year, kept in the notes table of the local
 * database. onCreate opens the database, puts any saved text back and reads the intent, which sets
 * rowId, year, dayOfYear and the header labels. onResume then loads the entry, either by row id or
 * by searching the chosen day, and inserts an empty one if none exists; it also wires the buttons,
 * attachment list and sticker. Edits are written back on every pause and pushed to cloud sync on
 * stop. finish returns the row id, year and day to the caller, plus a deleted flag after a delete.
 */
package com.selnevik.egoTimer.Edit;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import app.callback.Callback;
import app.dialog.ItemsDialog;
import app.dialog.PosNegDialog;
import app.ui.AttachmentManager;
import app.ui.EditViewHelper;
import app.ui.HeaderStyler;
import app.ui.StickerBinder;
import app.ui.ViewUtils;
import app.util.AppSettings;
import app.util.DateTimeUtils;
import app.util.DeviceUtils;
import app.util.PermissionHelper;

import com.selnevik.egoTimer.AppController;
import com.selnevik.egoTimer.Cloud.CloudSync;
import com.selnevik.egoTimer.EgoTimerDatabase;
import com.selnevik.egoTimer.Settings;
import com.selnevik.egoTimer.SideActivities.StickerPicker;
import com.selnevik.egoTimerPlus.R;

import java.util.Calendar;

public class EditDiary extends FragmentActivity {

    /**
     * Keys of the result intent built in finish(); the year and day-of-year key texts match the
     * extras read from the incoming intent.
     */
    public static String EXTRA_ROWID = "EXTRA_ROWID";
    public static String EXTRA_YEAR = "EXTRA_YEAR";
    public static String EXTRA_DAY_OF_YEAR = "EXTRA_DAY_OF_YEAR";
    public static String EXTRA_DELETED = "EXTRA_DELETED";

    String origin;

    /**
     * Set only through finishEditing; finish() adds EXTRA_DELETED to the result only when this is
     * true.
     */
    boolean deletedFlag;

    EditText titleEdit;
    EditText bodyEdit;

    /**
     * The chosen day converted to UTC text, used as the date of a newly inserted entry.
     */
    String dateText;

    /**
     * Empty means no row yet; saveOrCreate and refreshScreen then insert one and store the
     * returned id here as text.
     */
    String rowId;
    /**
     * "deleted" makes the delete button offer permanent deletion instead of moving to trash; set
     * to "newNote" after an insert.
     */
    String status;
    String title;
    String body;

    Cursor cursor;
    EgoTimerDatabase database;
    AppController dateHelper;
    DeviceUtils listHelper;

    AppSettings deviceHelper;

    float density;

    AttachmentManager noteList;

    ImageView deleteButton;

    /**
     * True when _restoreState put saved text into the fields, so populateFields must not overwrite
     * that text with database values.
     */
    boolean restoredFromState;
    StickerBinder notesSync;

    /**
     * Both stay -1 until read from the intent; _loadEntry skips the day search while either is -1.
     */
    int year;
    int dayOfYear;

    // Placeholder title stored when the title field is left empty
    private String defaultTitle() {
        return "ww95lg**{f3957g121";
    }

    public EditDiary() {

        year = -1;
        dayOfYear = -1;
        deletedFlag = false;
        restoredFromState = false;
    }

    /**
     * Inserts a new diary note from the current field text, dated with dateText, and returns the
     * id the database reports; returns -1 without touching the database when the views are not
     * bound yet.
     */
    private long _saveDiary() {
        long res = -1L;
        if (titleEdit != null && bodyEdit != null) {
            readTitleFromField();
            readBodyFromField();
            res = database.insertNote(title, body, "", "type_diary", dateText, false);

        }

        return res;
    }

    /**
     * Reached when the entry is already in the trash; marks the row permanently deleted and closes
     * with the deleted flag set.
     */
    private void _deleteForever() {
        database.markDeletedForever("notes", rowId);
        finishEditing(true);
    }

    private void _bindViews() {
        titleEdit = (EditText) findViewById(R.id.edNoteTitle);
        bodyEdit = (EditText) findViewById(R.id.edNoteBody);

        findViewById(R.id.mainll1).setBackgroundResource(Settings.getMainBackground());
        findViewById(R.id.mainll1Border).setBackgroundResource(Settings.getThinBorderDrawable());

    }

    /**
     * Delete paths and the close callbacks end here, so finish() can report whether the entry was
     * deleted.
     */
    private void finishEditing(boolean isDeleted) {
        deletedFlag = isDeleted;
        finish();
    }

    /**
     * Fills title, body and status from the database. With a row id it reads that row. Otherwise
     * it queries the diary notes dated between the start and end of the chosen day and also takes
     * the found row's _id, so later saves update that entry instead of inserting a second one. A
     * null cursor leaves every field unchanged; an empty one does too, and is then closed.
     */
    private void _loadEntry() {
        Cursor entryCursor;
        if (DateTimeUtils.isNotEmpty(rowId)) {
            cursor = database.getNoteById(rowId);
            if (cursor == null) {
                return;
            }
            if (cursor.getCount() > 0) {

                title = cursor.getString(cursor.getColumnIndex("title"));
                body = cursor.getString(cursor.getColumnIndex("body"));
                status = cursor.getString(cursor.getColumnIndex("status"));
            }
            entryCursor = cursor;
        } else {
            // Without a row id and without a complete day there is nothing to search for.
            if (year == -1 || dayOfYear == -1) {
                return;
            }

            // Range from the start to the end of the selected day
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.YEAR, year);
            cal.set(Calendar.DAY_OF_YEAR, dayOfYear);

            cal = DateTimeUtils.setStartOfDay(cal);
            String dayStart = DateTimeUtils.formatCalendar(cal, "yyyy-MM-dd HH:mm:ss");
            String dayEnd = DateTimeUtils.formatCalendar(DateTimeUtils.setEndOfDay(cal), "yyyy-MM-dd HH:mm:ss");

            entryCursor = database.getDiaryNotesBetween(dayStart, dayEnd);

            if (entryCursor == null) {
                return;
            }
            if (entryCursor.getCount() > 0) {

                body = entryCursor.getString(entryCursor.getColumnIndex("body"));
                title = entryCursor.getString(entryCursor.getColumnIndex("title"));
                status = entryCursor.getString(entryCursor.getColumnIndex("status"));
                rowId = entryCursor.getString(entryCursor.getColumnIndex("_id"));
            }
        }
        entryCursor.close();
    }

    /**
     * Reads which entry and day to show and writes the weekday, year and day labels. It must run
     * after _restoreState, which copies a saved row id and origin back into the intent so they are
     * picked up here.
     */
    private void _readIntentExtras() {
        Intent i = getIntent();

        if (i.hasExtra("fromTable")) {
            _handleTableIntent();
        } else {
            // Without the extra, rowId is empty, which makes _loadEntry search by day.
            rowId = i.hasExtra("RowId") ? i.getExtras().getString("RowId") : "";
        }

        year = i.getIntExtra("EXTRA_YEAR", -1);
        dayOfYear = i.getIntExtra("EXTRA_DAY_OF_YEAR", -1);

        origin = DateTimeUtils.nullToEmpty(i.getStringExtra("origin"));

        // Only YEAR and DAY_OF_YEAR are set, so the calendar keeps the current time of day; for
        // day 45 opened at 15:20, dateText holds day 45 at 15:20, then rewritten in UTC with the
        // same pattern.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.DAY_OF_YEAR, dayOfYear);
        dateText = DateTimeUtils.formatCalendar(cal, "yyyy-MM-dd HH:mm:ss");
        dateText = DateTimeUtils.reformatDateStringUtc(dateText, "yyyy-MM-dd HH:mm:ss");

        TextView weekdayTextView = (TextView) findViewById(R.id.txtWeekday);
        String wdayName = dateHelper.getWeekdayName(cal, true);
        weekdayTextView.setText(wdayName);

        TextView yearTextView = (TextView) findViewById(R.id.txtYear);
        String txtYear = String.valueOf(cal.get(Calendar.YEAR));
        yearTextView.setText(txtYear);

        TextView dayTextView = (TextView) findViewById(R.id.txtDay);
        String dayString = dateHelper.formatDayDate(cal, false, false);
        dayTextView.setText(dayString);

    }

    private void _handleTableIntent() {
    }

    private void _handleMenuChoice(String choice) {
        if (choice.equals(getString(R.string.AddSticker))) {
            StickerPicker.launch(this);
        }
    }

    /**
     * Puts text saved by onSaveInstanceState back into the fields. The placeholder title is
     * skipped, so an entry whose title was left empty comes back with an empty title field.
     */
    private void _restoreState(Bundle bundle) {
        if (bundle != null) {

            String tmpRowId = bundle.getString("strRowId");
            String tmpOrigin = bundle.getString("origin");
            // Writing into the intent lets _readIntentExtras treat restored and fresh launches the
            // same way.
            getIntent().putExtra("RowId", tmpRowId);
            getIntent().putExtra("origin", tmpOrigin);

            String tmpBody = bundle.getString("body");
            String tmpTitle = bundle.getString("title");

            if (DateTimeUtils.isNotEmpty(tmpBody)) {
                bodyEdit.setText("");
                bodyEdit.append(tmpBody);
                restoredFromState = true;
            }

            if (DateTimeUtils.isNotEmpty(tmpTitle) && !tmpTitle.equals("ww95lg**{f3957g121")) {
                titleEdit.setText("");
                titleEdit.append(tmpTitle);
                restoredFromState = true;
            }
        }
    }

    /**
     * Builds the attachment list once per activity instance; later refreshScreen calls leave the
     * existing one untouched.
     */
    private void _setupDiaryList() {

        if (noteList == null) {
            noteList = new AttachmentManager(EditDiary.this, dateHelper, rowId, "type_diary", database);
            noteList.setScrollView((ScrollView) findViewById(R.id.scrollView1));
            noteList.setVisibleAttachments(true);

            // Range from the start to the end of the selected day
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.YEAR, year);
            cal.set(Calendar.DAY_OF_YEAR, dayOfYear);

            cal = DateTimeUtils.setStartOfDay(cal);
            String dayStart = DateTimeUtils.formatCalendar(cal, "yyyy-MM-dd HH:mm:ss");
            String dayEnd = DateTimeUtils.formatCalendar(DateTimeUtils.setEndOfDay(cal), "yyyy-MM-dd HH:mm:ss");

            noteList.setDateRange(dayStart, dayEnd, year, dayOfYear);

            // An attachment change first saves or creates the entry, then hands the possibly new
            // row id to the list, so attachments are tied to a stored row.
            noteList.setOnChangedListener(new Callback() {

                @Override
                public void onResult(Object result) {
                    saveOrCreate();
                    noteList.setRowId(rowId);
                }
            });

            noteList.load();

        }
    }

    /**
     * Gives HeaderStyler a callback that ends editing without marking the entry deleted.
     */
    private void _confirmClose() {
        HeaderStyler headerStyler = new HeaderStyler();
        headerStyler.applyHeaderWithShadow(this, new Callback() {

            @Override
            public void onResult(Object result) {
                finishEditing(false);
            }
        }, true);
    }

    private void _setupMenuButton() {
        EditViewHelper.setMenuButton(this, new Callback() {

            @Override
            public void onResult(Object result) {
                _showStickerMenu();
            }
        });
    }

    /**
     * The shared text is the formatted day, the title and the body, separated by blank lines:
     * "<day>\n\n<title>\n\n<body>".
     */
    private void _setupAddToDiary() {
        EditViewHelper.setShareButton(EditDiary.this, new Callback() {

            @Override
            public void onResult(Object result) {

                Calendar cal = Calendar.getInstance();
                cal.set(Calendar.YEAR, year);
                cal.set(Calendar.DAY_OF_YEAR, dayOfYear);

                String dateFormatted = dateHelper.formatDayDate(cal, false, false);

                String msg = dateFormatted + "\n\n" + titleEdit.getText().toString() + "\n\n" + bodyEdit.getText().toString();
                dateHelper.shareItem(rowId, msg, "", "type_diary");

            }
        });
    }

    private void _setupDeleteButton() {
        deleteButton = (ImageView) findViewById(R.id.btnDelete);
        deleteButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A null status counts as not deleted, so a new or live entry gets the
                // move-to-trash confirmation.
                boolean isDeleted = status != null && status.equals("deleted");
                confirmDelete(isDeleted);
            }
        });

        // Shows the pressed image on ACTION_DOWN and restores it on any other action; returning
        // false lets the click listener still fire.
        deleteButton.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    deleteButton.setImageResource(R.drawable.btndelete_topbar_pressed);
                } else {
                    deleteButton.setImageResource(R.drawable.btndelete_topbar);
                }

                return false;

            }
        });
    }

    private void _applyTheme() {
        TextView titleView = (TextView) findViewById(R.id.TextViewEditTask);
        EditViewHelper.styleTitleText(titleView);

        TextView date = (TextView) findViewById(R.id.txtDay);
        EditViewHelper.styleSecondaryText(date);
        TextView weekday = (TextView) findViewById(R.id.txtWeekday);
        EditViewHelper.styleSecondaryText(weekday);
        TextView year = (TextView) findViewById(R.id.txtYear);
        EditViewHelper.styleSecondaryText(year);

        TextView txtHeader = (TextView) findViewById(R.id.edNoteTitle);
        EditViewHelper.styleSecondaryText(txtHeader);
        TextView txtBody = (TextView) findViewById(R.id.edNoteBody);
        EditViewHelper.styleSecondaryText(txtBody);

        EditViewHelper.styleBackground(findViewById(R.id.divider1));
        EditViewHelper.styleBackground(findViewById(R.id.divider2));

        EditViewHelper.setTitleForTable(this, "journal");

        EditViewHelper.applyHeaderPadding(this, ViewUtils.dpToPx(this, 5), deviceHelper.isSmallPhone());
    }

    /**
     * The menu has one item; the dialog returns the chosen index, which is mapped back to its
     * label and matched in _handleMenuChoice.
     */
    private void _showStickerMenu() {
        final String[] items = new String[]{getString(R.string.AddSticker)};

        final ItemsDialog dialog = new ItemsDialog(this);
        dialog.create("", items, new Callback() {
            @Override
            public void onResult(Object result) {
                Integer item = (Integer) result;
                _handleMenuChoice(items[item].toString());
                dialog.dismiss();
            }
        }).show();

    }

    private void _saveBodyToDb() {
        readBodyFromField();
        database.updateNoteBody(body, rowId);
    }

    private void readBodyFromField() {
        body = bodyEdit.getText().toString();
    }

    /**
     * Inserts a row when none exists yet, otherwise writes title and body to the existing row in
     * two separate updates.
     */
    private void saveOrCreate() {
        if (!DateTimeUtils.isNotEmpty(rowId)) {
            rowId = Long.toString(_saveDiary());
            status = "newNote";
        } else {
            _saveTitleToDb();
            _saveBodyToDb();
        }
    }

    private void _saveTitleToDb() {
        readTitleFromField();
        database.updateNoteTitle2(title, rowId);
    }

    /**
     * An empty title is stored as the placeholder; populateFields and _restoreState filter it out
     * again before display.
     */
    private void readTitleFromField() {
        title = titleEdit.getText().toString();
        if (!DateTimeUtils.isNotEmpty(title)) {
            title = defaultTitle();
        }
    }

    public void moveToTrash() {
        database.markNoteDeleted(rowId);
        finishEditing(true);
    }

    /**
     * Copies loaded values into the fields unless restored text is already there; nulls become
     * empty strings first. The placeholder title leaves the title field empty so its hint shows.
     */
    public void populateFields() {
        title = DateTimeUtils.nullToEmpty(title);
        body = DateTimeUtils.nullToEmpty(body);

        if (!restoredFromState) {
            if (!title.equals(defaultTitle())) {
                titleEdit.setText(title);
            }
            bodyEdit.setText(body);
        }

        titleEdit.setSelection(titleEdit.getText().length());
        titleEdit.setTextColor(Color.WHITE);

        bodyEdit.setTextColor(Color.WHITE);

        titleEdit.setHint(getString(R.string.Title));
        bodyEdit.setHint(getString(R.string.Details));

        titleEdit.setHintTextColor(Color.LTGRAY);
        bodyEdit.setHintTextColor(Color.LTGRAY);

        titleEdit.setImeOptions(EditorInfo.IME_ACTION_NONE);
        bodyEdit.setImeOptions(EditorInfo.IME_ACTION_NONE);
    }

    /**
     * isDeleted picks both the message and the action: a live entry goes to the trash, a trashed
     * one is deleted forever. Cancel only closes the dialog.
     */
    public void confirmDelete(final boolean isDeleted) {
        final PosNegDialog dialog = new PosNegDialog(this, ViewUtils.getWindowWidth(this));

        String result = getString(R.string.DeleteNote);

        if (isDeleted) {
            result = getString(R.string.DeleteForever);
        }

        dialog.create(null, result, new Callback() {

            @Override
            public void onResult(Object result) {
                if (isDeleted) {
                    _deleteForever();
                } else {
                    moveToTrash();
                }

                dialog.dismiss();
            }
        }, new Callback() {

            @Override
            public void onResult(Object result) {
                dialog.dismiss();

            }
        });
        dialog.show();
    }

    /**
     * Runs from onResume, so it repeats on every return to the screen. Loading must come before
     * the insert check, because _loadEntry may find the day's existing row and set rowId. The
     * sticker binder is rebuilt each time with the current rowId.
     */
    public void refreshScreen() {
        _loadEntry();

        if (!DateTimeUtils.isNotEmpty(rowId)) {
            rowId = Long.toString(_saveDiary());
            status = "newNote";
        }
        populateFields();

        _setupDeleteButton();
        _confirmClose();
        _setupMenuButton();
        _setupDiaryList();
        _setupAddToDiary();

        notesSync = new StickerBinder(this, database, rowId, "notes");
        notesSync.loadSticker();
        _applyTheme();
    }

    /**
     * Handles every close path: callers get rowId, year and dayOfYear with RESULT_OK, and
     * EXTRA_DELETED only after a delete.
     */
    @Override
    public void finish() {
        Intent data = new Intent();

        data.putExtra(EXTRA_ROWID, rowId);
        data.putExtra(EXTRA_YEAR, year);
        data.putExtra(EXTRA_DAY_OF_YEAR, dayOfYear);

        if (deletedFlag)
            data.putExtra(EXTRA_DELETED, deletedFlag);

        setResult(RESULT_OK, data);
        super.finish();
    }

    /**
     * Every result goes to the attachment list first. For request code 407 the STICKER_INTEGER
     * extra (0 if absent) is saved as the entry's sticker, creating the binder here if
     * refreshScreen has not run yet.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data2) {

        // attachments
        if (noteList != null) {
            noteList.handleActivityResult(requestCode, resultCode, data2);
        }

        if (requestCode == 407) {
            if (data2 != null) {
                int stickerResourceId = data2.getIntExtra("STICKER_INTEGER", 0);
                if (notesSync == null) {
                    notesSync = new StickerBinder(this, database, rowId, "notes");
                }
                notesSync.saveSticker(stickerResourceId);
            }
        }

    }

    @Override
    public void onBackPressed() {
        finishEditing(false);

    }

    /**
     * The theme is chosen before setContentView: tablets get a dialog theme with no title bar.
     * restoredFromState is reset before _restoreState, so only this creation's bundle can set it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        deviceHelper = new AppSettings(this);
        if (deviceHelper.isTablet()) {
            super.setTheme(android.R.style.Theme_Dialog);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        } else {
            super.setTheme(android.R.style.Theme_Black_NoTitleBar);
        }

        dateHelper = new AppController(this);
        listHelper = new DeviceUtils(this);

        database = new EgoTimerDatabase(this);
        database.open();

        setContentView(R.layout.editdiary);

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        density = metrics.density;

        _bindViews();

        restoredFromState = false;
        _restoreState(savedInstanceState);
        _readIntentExtras();
    }

    /**
     * Saving here means that, whenever the screen leaves the foreground, a row exists and holds
     * the field text before onStop pushes the cloud change.
     */
    @Override
    public void onPause() {
        saveOrCreate();
        super.onPause();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        PermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        refreshScreen();
        super.onResume();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * An empty title or body is not stored, so _restoreState finds no key and leaves that field to
     * the database value.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("strRowId", rowId);
        outState.putString("origin", origin);

        if (bodyEdit != null) {
            String tmpBody = bodyEdit.getText().toString();
            if (DateTimeUtils.isNotEmpty(tmpBody))
                outState.putString("body", tmpBody);
        }

        if (titleEdit != null) {
            String tmpTitle = titleEdit.getText().toString();
            if (DateTimeUtils.isNotEmpty(tmpTitle))
                outState.putString("title", tmpTitle);
        }
    }

    /**
     * Sends the row id to cloud sync after onPause has already saved the entry.
     */
    @Override
    public void onStop() {
        dateHelper.pushCloudChange(rowId, CloudSync.SyncTable.NOTES);
        super.onStop();
    }
}
