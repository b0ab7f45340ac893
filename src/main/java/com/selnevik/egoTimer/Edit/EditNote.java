/*
 * Runs the editing screen for a single note. On each resume it reads the row id and origin from
 * the launching intent. If the intent names a source table, it first turns that row into a new
 * note. It then loads the note's fields from EgoTimerDatabase, fills the title and body inputs and
 * wires the header, delete, share, sticker, category and attachment controls. Text is written back
 * to the database in finish() and onStop(), and onStop() also pushes the change to the cloud. For
 * shared notes, every save also sends an update log through SharingController.
 */
package com.selnevik.egoTimer.Edit;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import app.dialog.CategoryCallbacks;
import app.dialog.CategoryDialog;
import app.dialog.ItemsDialog;
import app.model.TaskRow;
import app.ui.AttachmentManager;
import app.ui.EditViewHelper;
import app.ui.HeaderStyler;
import app.ui.ItemConverter;
import app.ui.StickerBinder;
import app.ui.TouchFeedbackListener;
import app.ui.ViewUtils;
import app.util.AppSettings;
import app.util.DateTimeUtils;
import app.util.DeviceUtils;
import app.util.NoteConstants;
import app.util.PermissionHelper;
import app.util.SharingController;
import app.util.SharingsLogHelper;

import com.selnevik.egoTimer.AppController;
import com.selnevik.egoTimer.Cloud.CloudSync;
import com.selnevik.egoTimer.EgoTimerDatabase;
import com.selnevik.egoTimer.Notes;
import com.selnevik.egoTimer.Settings;
import com.selnevik.egoTimer.SideActivities.StickerPicker;
import com.selnevik.egoTimerPlus.R;

import app.callback.Callback;
import calendar.CalendarStore;

public class EditNote extends FragmentActivity {

    View categoryLayout;

    EgoTimerDatabase database;

    AppSettings prefs;

    /**
     * Falls back to "1" when the intent carries no RowId extra. A conversion replaces it with the
     * id of the newly inserted note.
     */
    String rowId;
    String title;
    String body;
    String category;
    String origin;
    String status;
    /**
     * Read from the isShared column; only the values 1 and 2 count as shared in isShared().
     */
    int shareState = 0;

    EditText noteTitle;
    EditText noteBody;
    TextView categoryText;

    AppController cloudSync;
    Cursor cursor;

    /**
     * Set when saved instance state held non-empty text, so populateFields() keeps that text
     * instead of the database values.
     */
    boolean restored = false;
    /**
     * Once true, finish() and onStop() skip saveAll(), so a deleted note is not written back.
     */
    boolean noteDeleted = false;
    StickerBinder stickerPicker;
    AttachmentManager editor;

    float density;
    int screenWidth;
    /**
     * Filled from prefs.getCloudUserId() in onCreate and only passed on to CategoryDialog.
     */
    long startTime;
    DeviceUtils deviceInfo;

    /**
     * Used when the note's status is already "deleted". noteDeleted stays false here, so finish()
     * still runs saveAll() for this row.
     */
    private void softDelete() {
        database.markDeletedForever("notes", rowId);
        exitToList();
    }

    private void bindViews() {
        noteTitle = (EditText) findViewById(R.id.edNoteTitle);
        noteBody = (EditText) findViewById(R.id.edNoteBody);
        categoryText = (TextView) findViewById(R.id.txtCategory);
        categoryLayout = findViewById(R.id.llCategory);

        View mainll1 = findViewById(R.id.mainll1);
        mainll1.setBackgroundResource(Settings.getMainBackground());
        View border = findViewById(R.id.mainll1Border);
        border.setBackgroundResource(Settings.getThinBorderDrawable());
    }

    /**
     * Reopens the Notes list only when the screen was started with origin "notes". Any other
     * origin just closes, returning to whatever screen lies underneath.
     */
    private void exitToList() {
        if (origin.equals("notes")) {
            Intent intent = new Intent(this, Notes.class);
            startActivity(intent);
        }
        finish();
    }

    /**
     * If the cursor is null or empty, the fields keep their previous values. On the first load
     * status therefore stays null, and initialize() treats that as a missing note and leaves.
     */
    private void loadNote() {
        cursor = database.getNoteById(rowId);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                title = cursor.getString(cursor.getColumnIndex("title"));
                body = cursor.getString(cursor.getColumnIndex("body"));
                category = cursor.getString(cursor.getColumnIndex("category"));
                status = cursor.getString(cursor.getColumnIndex("status"));
                shareState = cursor.getInt(cursor.getColumnIndex("isShared"));
            }
            cursor.close();
        }
    }

    /**
     * A fromTable extra means the screen should create a note from another record, and
     * convertFromSource() sets rowId itself. The origin defaults to "" so the equals check in
     * exitToList() has a value to compare.
     */
    private void readIntentExtras() {
        if (getIntent().hasExtra("fromTable")) {
            convertFromSource();
        } else {
            rowId = getIntent().hasExtra("RowId") ? getIntent().getExtras()
                    .getString("RowId") : "1";
        }
        origin = getIntent().hasExtra("origin") ? getIntent().getExtras()
                .getString("origin") : "";
    }

    /**
     * The chosen label is matched against the same localized strings that showActionMenu() offers.
     * Text is saved before converting so the converter works on what is on screen.
     */
    private void handleMenuAction(String item) {
        if (item.equals(getString(R.string.ConvertTo))) {
            saveAll();
            ItemConverter converter = new ItemConverter(this, "notes", rowId);
            converter.showConvertDialog();
        } else if (item.equals(getString(R.string.AddSticker))) {
            StickerPicker.launch(this);
        }
    }

    private boolean isShared() {
        return shareState == 1 || shareState == 2;
    }

    /**
     * Runs as the after-delete callback handed to the delete button, marking the row new before
     * leaving.
     */
    private void markAsNewAndExit() {
        database.markNoteAsNew(rowId);
        exitToList();
    }

    /**
     * The row id and origin are written back into the intent because readIntentExtras(), called
     * from onResume, reads them from there. Only non-empty text was stored, so an empty field
     * leaves restored false and the database text is used instead.
     */
    private void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            String strRowId = savedInstanceState.getString("strRowId");
            String origin = savedInstanceState.getString("origin");

            getIntent().putExtra("RowId", strRowId);
            getIntent().putExtra("origin", origin);

            String sBodyBackup = savedInstanceState.getString("body");
            String sTitleBackup = savedInstanceState.getString("title");
            if (DateTimeUtils.isNotEmpty(sBodyBackup)) {
                noteBody.setText("");
                noteBody.append(sBodyBackup);
                restored = true;
            }
            if (DateTimeUtils.isNotEmpty(sTitleBackup)) {
                noteTitle.setText("");
                noteTitle.append(sTitleBackup);
                restored = true;
            }
        }
    }

    /**
     * The touch listener switches between the theme's button background and the yellow selector
     * for press feedback, and calls the callback, which opens the category dialog.
     */
    private void setupCategoryTouch() {
        updateCategoryLabel();

        int bgRes = Settings.getButtonBackground();
        categoryLayout.setBackgroundResource(bgRes);

        Callback onCategoryTap = new Callback() {
            @Override
            public void onResult(Object result) {
                showCategoryDialog();
            }
        };

        categoryLayout.setOnTouchListener(new TouchFeedbackListener(onCategoryTap, bgRes, R.drawable.bg_shape_selector_yellow));
    }

    /**
     * The null check keeps the AttachmentManager from being rebuilt on every onResume. It is
     * therefore bound to the rowId that was current on the first call.
     */
    private void setupEditor() {
        if (editor == null) {
            editor = new AttachmentManager(this, cloudSync, rowId, "notes", database);
            ScrollView scrollView = (ScrollView) findViewById(R.id.scrollView1);
            editor.setScrollView(scrollView);
            editor.load();
        }
    }

    private void setupBackHandler() {
        HeaderStyler styler = new HeaderStyler();
        Callback onBack = new Callback() {
            @Override
            public void onResult(Object result) {
                exitToList();
            }
        };
        styler.applyHeaderWithShadow(this, onBack, true);
    }

    private void setupActionBar() {
        Callback openMenu = new Callback() {
            @Override
            public void onResult(Object result) {
                showActionMenu();
            }
        };
        EditViewHelper.setMenuButton(this, openMenu);
    }

    /**
     * Passes the title as loaded by loadNote(), not any text typed later.
     */
    private void setupShare() {
        EditViewHelper.setShareAction(this, cloudSync, rowId, title, "", "notes");
    }

    /**
     * Confirmation branches on the loaded status. A note already marked "deleted" is removed for
     * good through softDelete(); any other note is only marked deleted, with a DELETE log sent for
     * shared notes.
     */
    private void setupDelete() {
        final Callback onAfterDelete = new Callback() {
            @Override
            public void onResult(Object result) {
                markAsNewAndExit();
            }
        };

        final Callback onConfirmDelete = new Callback() {
            @Override
            public void onResult(Object result) {
                if (status.equals("deleted")) {
                    softDelete();
                } else {
                    deleteNoteRecord();
                }
            }
        };

        EditViewHelper.setDeleteButton(this, null, onAfterDelete, status, getString(R.string.DeleteNote), onConfirmDelete);
    }

    /**
     * An empty category is shown as the localized "unsorted" label. saveCategory() turns that
     * label back into "" before storing it.
     */
    private void updateCategoryLabel() {
        if (DateTimeUtils.isNotEmpty(category)) {
            categoryText.setText(category);
        } else {
            categoryText.setText(getString(R.string.unsorted));
        }
        // The professional theme drops the label's own background.
        if (Settings.isProfiTheme()) {
            categoryText.setBackgroundResource(0);
        }
    }

    private void applyStyling() {
        applyTheme();
        EditViewHelper.setTitleForTable(this, "notes");

        int topPadding = ViewUtils.dpToPx(this, 5);
        EditViewHelper.applyHeaderPadding(this, topPadding, prefs.isSmallPhone());
    }

    /**
     * The body height is a fraction of the screen height. Portrait uses 0.5 on large screens, 0.2
     * on short ones and 0.3 otherwise; landscape uses 0.6 on large screens and 0.5 otherwise. For
     * example, a portrait phone 2000 px tall that is neither large nor short gets round(2000 ×
     * 0.3) = 600 px.
     */
    private void adjustEditorHeight() {
        LinearLayout.LayoutParams bodyParams = (LinearLayout.LayoutParams) noteBody.getLayoutParams();

        int screenHeight = ViewUtils.getScreenHeight(this);
        // This local shadows the screenWidth field; it is only logged.
        int screenWidth = ViewUtils.getWindowWidth(this);
        DateTimeUtils.logMessage("screen_height " + screenHeight);
        DateTimeUtils.logMessage("screen_width " + screenWidth);

        double ratio;
        if (DeviceUtils.isPortrait(this)) {
            if (DeviceUtils.isLargeScreen(this)) {
                ratio = 0.5;
            } else if (DeviceUtils.isShortScreen(this)) {
                ratio = 0.2;
            } else {
                ratio = 0.3;
            }
        } else {
            ratio = DeviceUtils.isLargeScreen(this) ? 0.6 : 0.5;
        }

        int targetHeight = (int) Math.round((double) screenHeight * ratio);
        bodyParams.height = targetHeight;
        noteBody.setLayoutParams(bodyParams);
    }

    private void setupStickers() {
        stickerPicker = new StickerBinder(this, database, rowId, "notes");
        stickerPicker.loadSticker();
    }

    /**
     * Styles the header, both text inputs and the category row to match the current theme
     * settings.
     */
    private void applyTheme() {
        TextView header = (TextView) findViewById(R.id.TextViewEditTask);
        EditViewHelper.styleTitleText(header);

        TextView title = (TextView) findViewById(R.id.edNoteTitle);
        EditViewHelper.styleSecondaryText(title);

        TextView details = (TextView) findViewById(R.id.edNoteBody);
        EditViewHelper.styleSecondaryText(details);

        View catLayout = findViewById(R.id.llCategory);
        catLayout.setBackgroundResource(Settings.getButtonBackground());

        TextView catText = (TextView) findViewById(R.id.txtCategory);
        catText.setTextColor(Settings.getThemeMainTextColor());
        if (Settings.isProfiTheme()) {
            catText.setBackgroundResource(0);
        }
    }

    /**
     * The dialog returns the picked position as an Integer, which indexes back into items. The
     * dialog title is left empty.
     */
    private void showActionMenu() {
        final String[] items = new String[2];
        items[0] = getString(R.string.ConvertTo);
        items[1] = getString(R.string.AddSticker);

        final ItemsDialog dialog = new ItemsDialog(this);

        String title = "";

        Callback onSelected = new Callback() {
            @Override
            public void onResult(Object selectedIndex) {
                Integer idx = (Integer) selectedIndex;
                final String sSelected = items[idx].toString();
                handleMenuAction(sSelected);
                dialog.dismiss();
            }
        };

        dialog.create(title, items, onSelected).show();

    }

    /**
     * The body is stored through the database here. Nothing is pushed to the cloud at this point;
     * onStop() does that for the row.
     */
    private void saveBody() {
        body = noteBody.getText().toString();
        database.updateNoteBody(body, rowId);

        // Send update
        notifyChange(SharingsLogHelper.SharingActionType.UPDATE);
    }

    /**
     * Title is stored first, then body; each save sends its own UPDATE log when the note is
     * shared.
     */
    private void saveAll() {
        saveTitle();
        saveBody();
    }

    /**
     * A null category becomes "" and the "unsorted" label is stored as "". Unlike title and body,
     * a category change is pushed to the cloud at once.
     */
    private void saveCategory() {
        category = DateTimeUtils.nullToEmpty(category);
        if (category.equals(getString(R.string.unsorted)))
            category = "";
        database.updateNoteCategory(rowId, category);
        cloudSync.pushCloudChange(rowId, CloudSync.SyncTable.NOTES);

        // Send update
        notifyChange(SharingsLogHelper.SharingActionType.UPDATE);
    }

    /**
     * Unshared notes produce no sharing log at all.
     */
    private void notifyChange(SharingsLogHelper.SharingActionType action) {
        if (isShared()) {
            SharingController.sendUpdateLog(this, prefs, action, rowId, "notes");
        }
    }

    /**
     * Stored with updateNoteTitle2 from the current input text.
     */
    private void saveTitle() {
        title = noteTitle.getText().toString();
        database.updateNoteTitle2(title, rowId);

        // Send update
        notifyChange(SharingsLogHelper.SharingActionType.UPDATE);
    }

    /**
     * Empty names are ignored. A valid name is recorded in the category list and shown on the
     * label, but it is not stored on the note until saveCategory() runs.
     */
    public void applyCategory(String newCategory) {
        if(DateTimeUtils.isNotEmpty(newCategory)) {
            saveCategoryPref(newCategory);
            category = newCategory;
            updateCategoryLabel();
        }
    }

    /**
     * Stores the name through database.saveCategory under the "taskCategory" key.
     */
    public void saveCategoryPref(String category) {
        database.saveCategory(category, "taskCategory");
    }

    /**
     * noteDeleted is set before exitToList() so that the finish() it triggers skips saveAll() and
     * does not write the row back.
     */
    public void deleteNoteRecord() {
        database.markNoteDeleted(rowId);
        noteDeleted = true;

        // Send update
        notifyChange(SharingsLogHelper.SharingActionType.DELETE);

        exitToList();
    }

    /**
     * The RowId and fromTable extras are removed as they are read, so a later onResume does not
     * convert the same record again. The new note's id is then put back as RowId, so later resumes
     * load the new note instead. If either value is missing, no note is created and rowId stays
     * unset.
     */
    public void convertFromSource() {
        String sourceRowId = "";
        if (getIntent().hasExtra("RowId")) {
            sourceRowId = getIntent().getExtras().getString("RowId");
            getIntent().removeExtra("RowId");
        }

        String fromTable = "";
        if (getIntent().hasExtra("fromTable")) {
            fromTable = getIntent().getExtras().getString("fromTable");
            getIntent().removeExtra("fromTable");
        }

        // Only the source title is copied into the note; the lookup is chosen by table name. The
        // note is inserted with type "converted" and a fixed date string.
        if (sourceRowId.length() > 0 && fromTable.length() > 0) {
            String title = "";
            if (fromTable.equals("tasks")) {
                Cursor tCursor = database.getTaskById(sourceRowId);
                if (tCursor != null) {
                    if (tCursor.getCount() > 0)
                        title = tCursor.getString(tCursor.getColumnIndex("title"));
                    tCursor.close();
                }
            } else if (fromTable.equals("goals")) {
                Cursor tCursor = database.getGoalById(sourceRowId);
                if (tCursor != null) {
                    if (tCursor.getCount() > 0)
                        title = tCursor.getString(tCursor.getColumnIndex("title"));
                    tCursor.close();
                }
            } else if (fromTable.equals("appointments")) {
                Cursor tCursor = database.getAppointmentDetails(sourceRowId);

                if (tCursor != null) {
                    if (tCursor.getCount() > 0)
                        title = tCursor.getString(tCursor.getColumnIndex("title"));
                    tCursor.close();
                }
            } else if (fromTable.equals(EditAppointment.CALENDAR_TABLE)) {
                CalendarStore pCalendarStore = new CalendarStore(this);
                Cursor tCursor = pCalendarStore.getEventCursor(sourceRowId);

                if (tCursor != null) {
                    if (tCursor.getCount() > 0)
                        title = tCursor.getString(tCursor.getColumnIndex("title"));
                    tCursor.close();
                }

            } else if (fromTable.equals("subtasks")) {
                Cursor tCursor = database.getSubtask(sourceRowId);
                if (tCursor != null) {
                    if (tCursor.getCount() > 0)
                        title = tCursor.getString(tCursor.getColumnIndex("title"));
                    tCursor.close();
                }

            }

            rowId = Long.toString(database.insertNote(title, "", "", "converted", "2010-01-01 00:00:00", false));
            getIntent().putExtra("RowId", rowId);

            // Carries the source row's linked data over to the new note before the source is
            // removed below.
            cloudSync.copyDataToTarget(sourceRowId, fromTable, rowId, "notes", false);

            if (fromTable.equals("goals")) {
                database.markDeletedForever(fromTable, sourceRowId);
            } else if (fromTable.equals("tasks")) {
                Cursor kidCursor = database.getSubtasks(sourceRowId);
                if (kidCursor.getCount() > 0) {
                    boolean loop = true;
                    while (loop) {
                        if (kidCursor.isAfterLast()) {
                            loop = false;
                        } else {
                            String sTitle = kidCursor.getString(kidCursor
                                    .getColumnIndex("title"));
                            database.insertNote(sTitle, "", rowId, "notes", "", NoteConstants.noteTypeKey, "", true);

                            kidCursor.moveToNext();
                        }
                    }
                    database.markSubtasksDeletedForever(sourceRowId);
                }
                kidCursor.close();
                database.markDeletedForever(fromTable, sourceRowId);
            } else if (fromTable.equals("appointments")) {
                database.markDeletedForever(fromTable, sourceRowId);
            } else if (fromTable.equals(EditAppointment.CALENDAR_TABLE)) {
                CalendarStore calendarStore = new CalendarStore(this);
                long lAppRowId = 0L;
                try {
                    lAppRowId = Long.parseLong(sourceRowId);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                calendarStore.deleteEvent(lAppRowId);

                // With appointments linked to goals, the matching goal parent is marked deleted as
                // well.
                if (prefs.isLinkAppointmentsToGoals()) {
                    database.markGoalParentDeleted(String.valueOf(lAppRowId));
                }
            } else if (fromTable.equals("subtasks")) {
                database.markDeletedForever(fromTable, sourceRowId);
            }

            getIntent().removeExtra(fromTable);

            // Pushes the ASS_NOTES table once the conversion is finished.
            cloudSync.pushCloudTable(CloudSync.SyncTable.ASS_NOTES);
        }
    }

    /**
     * Null title and body become "" so the text calls below get a real string. The cursor is
     * placed after the last character of the title.
     */
    public void populateFields() {
        title = DateTimeUtils.nullToEmpty(title);
        body = DateTimeUtils.nullToEmpty(body);

        if (!restored) {
            noteTitle.setText(title);
            noteBody.setText(body);
        }
        noteTitle.setSelection(noteTitle.getText().length());
        noteTitle.setTextColor(Color.WHITE);
        noteBody.setTextColor(Color.WHITE);
        noteTitle.setHint(getString(R.string.Title));
        noteBody.setHint(getString(R.string.Details));
        noteTitle.setHintTextColor(Color.LTGRAY);
        noteBody.setHintTextColor(Color.LTGRAY);

        // IME_ACTION_NONE gives the keyboard no action button, so Enter is not turned into an
        // editor action.
        noteTitle.setImeOptions(EditorInfo.IME_ACTION_NONE);
        noteBody.setImeOptions(EditorInfo.IME_ACTION_NONE);

        ViewUtils.applyDefaultLinkColor(noteTitle);
        ViewUtils.applyDefaultLinkColor(noteBody);
    }

    /**
     * A new name is applied and saved only when non-empty. Picking an existing row shows its title
     * in a toast, stores it as the category and refreshes the label. Choosing from goals does
     * nothing on this screen.
     */
    public void showCategoryDialog() {

        CategoryCallbacks callbacks = new CategoryCallbacks() {
            @Override
            public void onNewCategory(String newName) {
                if (DateTimeUtils.isNotEmpty(newName)) {
                    applyCategory(newName);
                    saveCategory();
                }
            }

            @Override
            public void onCategorySelected(TaskRow row) {
                Toast.makeText(getApplicationContext(), row.title, Toast.LENGTH_SHORT).show();
                category = row.title;
                saveCategory();
                updateCategoryLabel();
            }

            @Override
            public void onSelectFromGoals() {
            }
        };

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        CategoryDialog dialog = new CategoryDialog(this, database, cloudSync, prefs, callbacks, screenWidth, inflater, density, startTime);

        dialog.showCategoryDialog(true, false);
    }

    @Override
    public void finish() {
        if (!noteDeleted) {
            saveAll();
        }
        // Every exit, including back, the header button and both delete paths, goes through here,
        // so the title and body are written before the activity closes unless the note was just
        // marked deleted.
        super.finish();
    }

    /**
     * Runs on every onResume, so loading and wiring are repeated each time the screen returns. The
     * status check must come after loadNote(), because a null status means no note was found and
     * the screen closes.
     */
    public void initialize() {
        readIntentExtras();
        loadNote();

        if (status == null) {
            exitToList();
            return;
        }

        populateFields();
        setupActionBar();
        setupDelete();
        setupBackHandler();
        setupShare();
        setupStickers();
        setupCategoryTouch();
        setupEditor();
        applyStyling();
    }

    /**
     * Every result is offered to the attachment manager first. A result with request code 407 and
     * data is then read as a sticker choice, defaulting to 1, and the binder is rebuilt if it does
     * not exist yet.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (editor != null) {
            editor.handleActivityResult(requestCode, resultCode, data);
        }

        if (requestCode == 407 && data != null) {
            int selectedSticker = data.getIntExtra("STICKER_INTEGER", 1);
            if (stickerPicker == null) {
                stickerPicker = new StickerBinder(this, database, rowId, "notes");
            }
            stickerPicker.saveSticker(selectedSticker);
        }
    }

    /**
     * Sends back presses through exitToList() so they reopen the list the same way the header
     * button does.
     */
    @Override
    public void onBackPressed() {
        exitToList();
    }

    /**
     * Recomputes the body height for the new orientation when the activity handles the
     * configuration change itself.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        adjustEditorHeight();
    }

    /**
     * The theme is set before setContentView so it takes effect: tablets get a dialog-style window
     * without a title. The database is opened here and used by every later step. restoreState()
     * runs after bindViews() because it writes into the bound inputs.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        prefs = new AppSettings(this);

        if (prefs.isTablet()) {
            super.setTheme(android.R.style.Theme_Dialog);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        } else {
            super.setTheme(android.R.style.Theme_Black_NoTitleBar);
        }

        cloudSync = new AppController(this);
        deviceInfo = new DeviceUtils(this);
        database = new EgoTimerDatabase(this);
        database.open();

        setContentView(R.layout.editnote);

        density = this.getResources().getDisplayMetrics().density;
        screenWidth = ViewUtils.getWindowWidth(this);

        startTime = prefs.getCloudUserId();
        bindViews();

        restored = false;
        restoreState(savedInstanceState);

        adjustEditorHeight();
    }

    /**
     * Replaces the default transition with a fade.
     */
    @Override
    public void onPause() {
        super.onPause();

        overridePendingTransition(android.R.anim.fade_in,
                android.R.anim.fade_out);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        PermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        super.onResume();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

        initialize();
    }

    /**
     * The row id and origin are always kept; title and body only when non-empty, which
     * restoreState() relies on.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString("strRowId", rowId);
        outState.putString("origin", origin);
        if (noteBody != null) {
            String sBody = noteBody.getText().toString();
            if (DateTimeUtils.isNotEmpty(sBody)) {
                outState.putString("body", sBody);
            }
        }

        if (noteTitle != null) {
            String sTitle = noteTitle.getText().toString();
            if (DateTimeUtils.isNotEmpty(sTitle)) {
                outState.putString("title", sTitle);
            }
        }
    }

    /**
     * The cloud change is pushed even for a deleted note, so the deletion reaches the cloud too.
     */
    @Override
    public void onStop() {
        if (!noteDeleted) {
            saveAll();
        }
        cloudSync.pushCloudChange(rowId, CloudSync.SyncTable.NOTES);
        super.onStop();
    }

}
