/*
 * Receives content shared from other apps, either text or a stream URI with its MIME type. It
 * turns that content into a new task, appointment, note or goal, or attaches it to an existing
 * record found by search. onCreate wires the four create buttons and the search field, then
 * readIntent fills sharedText, sharedUri and sharedMimeType, which every later step reads. A
 * create method inserts a row, stores the content through saveTextAttachment or handleAttachment,
 * then opens the matching editor and closes this screen. When no text is present, a dialog asks
 * for a title and reruns the same create method.
 */
package com.selnevik.egoTimer.SideActivities;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import app.callback.Callback;
import app.dialog.TextInputDialog;
import app.ui.AttachmentManager;
import app.ui.KeyboardUtils;
import app.ui.TouchFeedbackListener;
import app.util.AppSettings;
import app.util.AppUtils;
import app.util.DateTimeUtils;
import app.util.NoteConstants;

import com.selnevik.egoTimer.AppController;
import com.selnevik.egoTimer.EgoTimerDatabase;
import com.selnevik.egoTimer.Edit.EditAppointment;
import com.selnevik.egoTimer.Edit.EditGoal;
import com.selnevik.egoTimer.Edit.EditNote;
import com.selnevik.egoTimer.Edit.EditTask;
import calendar.CalendarStore;
import com.selnevik.egoTimerPlus.R;

import java.util.ArrayList;
import java.util.Calendar;

public class ShareReceiver extends Activity {

    EditText searchField;
    EgoTimerDatabase database;
    AppController activityHelper;
    AppSettings preferences;

    /**
     * State read by every create method: sharedText starts empty and promptForText turns null
     * input into empty; sharedUri stays null unless the intent carried EXTRA_STREAM.
     */
    String sharedText = "";
    Uri sharedUri = null;
    String sharedMimeType = "";

    /**
     * Request code for the search chooser; onActivityResult acts only on results that carry it.
     */
    int searchRequestCode = 45;

    /**
     * Launches SearchChooser as an ACTION_SEARCH with the typed query. Its result comes back to
     * onActivityResult, which attaches the shared content to the chosen record.
     */
    private void startSearch(String edittext) {
        Intent intent = new Intent(this, SearchChooser.class);
        intent.setAction(Intent.ACTION_SEARCH);
        intent.putExtra(SearchManager.QUERY, edittext);
        startActivityForResult(intent, searchRequestCode);
    }

    /**
     * The appointment runs from now to one hour later and uses the whole shared text as its title.
     * With the calendar provider enabled, the event goes into the default calendar and the row id
     * found for it becomes the appointment id; if no default calendar is set, the screen closes
     * without creating anything. Otherwise the row goes into the app's own appointments table,
     * with start and end stored as yyyy-MM-dd HH:mm:ss strings 60 minutes apart, so a share at
     * 14:05 gives 14:05 to 15:05.
     */
    private void createAppointment() {
        if (DateTimeUtils.isNotEmpty(sharedText)) {
            long appointmentId = 0;

            Calendar cal = Calendar.getInstance();
            long begin = cal.getTimeInMillis();
            cal.add(Calendar.HOUR, 1);
            long end = cal.getTimeInMillis();

            AppSettings preferences = new AppSettings(this);

            if (preferences.isUseCalendarProvider()) {
                String calendar_id = preferences.getDefaultCalendarId();

                if (calendar_id == null) {
                    finish();
                    return;
                } else {
                    CalendarStore calendarStore = new CalendarStore(
                            getApplicationContext());

                    appointmentId = calendarStore.getRowIdForEvent(
                            calendarStore.insertEvent(sharedText, begin, end,
                                    calendar_id, 0), calendar_id);

                    String tableType = EditAppointment.TABLE_TYPE_CALENDAR_PROVIDER;
                    String rowId = String.valueOf(appointmentId);

                    if (sharedUri == null) {
                        saveTextAttachment(rowId, tableType);
                    } else {
                        handleAttachment(rowId, tableType);
                    }
                }
            } else {
                String startDate = DateTimeUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss", true);
                String endDate = DateTimeUtils.addMinutesToDateString(60, startDate, "yyyy-MM-dd HH:mm:ss", true);

                String sortingRandomIdEnum = Integer.toString(DateTimeUtils.getRandomIndex("noAlpha"));

                appointmentId = database.insertAppointment(sharedText, "",
                        "shared", "", "", startDate, "", "", endDate, "", "",
                        "x", "", "false", "false", "false", "false", "false",
                        "false", "false", "", "", "", "", startDate,
                        sortingRandomIdEnum, "#FFFFFF", new ArrayList<>(),
                        true, "", "");

                if (sharedUri == null) {
                    saveTextAttachment(String.valueOf(appointmentId), "appointments");
                } else {
                    handleAttachment(String.valueOf(appointmentId), "appointments");
                }
            }

            openAppointment(String.valueOf(appointmentId));
        } else {
            promptForText(new Callback() {
                @Override
                public void onResult(Object object) {
                    createAppointment();
                }
            });
        }
    }

    /**
     * Goals get the shortened title from buildTitle, the unsorted category and one star. Long text
     * is kept in full by saveTextAttachment, while a shared file goes through handleAttachment
     * instead.
     */
    private void createGoal() {
        if (DateTimeUtils.isNotEmpty(sharedText)) {
            String category = getString(R.string.unsorted);
            String title = buildTitle();
            int stars = 1;

            long goalId = database.insertGoal(title, "", "shared", category,
                    0, stars, 0);

            if (sharedUri == null) {
                saveTextAttachment(String.valueOf(goalId), "goals");
            } else {
                handleAttachment(String.valueOf(goalId), "goals");
            }
            openGoal(String.valueOf(goalId));
        } else {
            promptForText(new Callback() {
                @Override
                public void onResult(Object object) {
                    createGoal();
                }
            });
        }
    }

    /**
     * Unlike the other creators, notes keep long text in the note itself. Text over 50 characters,
     * or with a line break after its first character, becomes the body with an empty title, which
     * matches the isLongText test. A note therefore gets no separate text attachment; only a
     * shared URI is attached.
     */
    private void createNote() {
        if (DateTimeUtils.isNotEmpty(sharedText)) {
            String title = sharedText;
            String bodyText = "";
            String categoryName = "";
            boolean unfinished = false;
            String deadline = "2010-01-01 00:00:00";

            // Long or multi-line text goes into the note body instead of the title
            if (title.indexOf("\n") > 0 || sharedText.length() > 50) {
                bodyText = sharedText;
                title = "";
            }

            long noteId = database.insertNote(title, bodyText, categoryName,
                    "shared", deadline, unfinished);

            if (sharedUri != null) {
                handleAttachment(String.valueOf(noteId), "notes");
            }

            openNote(String.valueOf(noteId));
        } else {
            promptForText(new Callback() {
                @Override
                public void onResult(Object object) {
                    createNote();
                }
            });
        }
    }

    /**
     * Tasks are filed under the Shared parent and the unsorted category with an estimate of 1 and
     * an empty status, stamped with the current date. As with goals, the title is shortened and
     * long text is saved in full as an attached note.
     */
    private void createTask() {
        if (DateTimeUtils.isNotEmpty(sharedText)) {
            String parent = "Shared";
            String category = getString(R.string.unsorted);
            String priority = "newTask";
            int estimated = 1;

            String note = "";
            String status = "";
            String planScaledDurYear = "";
            String planScaledDurMonth = "";
            String planneddurationDays = "";
            String planneddurationHours = "";

            String createdWhen = DateTimeUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss", true);
            boolean unfinished = false;
            String title = buildTitle();

            long taskId = database.createTask(title, note, parent, priority, estimated, category, status,
                            planScaledDurYear, planScaledDurMonth,
                            planneddurationDays, planneddurationHours,
                            createdWhen, unfinished);

            if (sharedUri == null) {
                saveTextAttachment(String.valueOf(taskId), "tasks");
            } else {
                handleAttachment(String.valueOf(taskId), "tasks");
            }

            openTask(String.valueOf(taskId));
        } else {
            promptForText(new Callback() {
                @Override
                public void onResult(Object object) {
                    createTask();
                }
            });
        }
    }

    /**
     * Stores the full shared text as a note linked to the given row and table, typed with the note
     * type key. Short text is already the whole title, so getSharedTextOrEmpty returns empty for
     * it and nothing is written.
     */
    private void saveTextAttachment(String rowId, String tableType) {
        String longText = getSharedTextOrEmpty();

        if (DateTimeUtils.isNotEmpty(longText)) {
            String title = "";
            String taskRefId = rowId;
            String tableName = tableType;
            String deadline = "";
            String noteTypeStr = NoteConstants.noteTypeKey;
            String createdWhen = "";
            boolean unfinished = true;

            database.insertNote(longText, title,
                    taskRefId, tableName, deadline, noteTypeStr, createdWhen,
                    unfinished);
        }

    }

    private String getSharedTextOrEmpty() {
        String attachmentText = "";

        if (isLongText()) {
            attachmentText = sharedText;
        }

        return attachmentText;
    }

    /**
     * Short text is used as is. Long text is cut at its first line break when that break lies at
     * index 1 to 51, otherwise at 50 characters, and gets an ellipsis appended. For example, Buy
     * milk followed by a line break and more text gives Buy milk..., and an 80-character single
     * line gives its first 50 characters plus the ellipsis. substring(0, 50) is only reached for
     * text longer than 50, since shorter long text must contain a break at index 1 to 49.
     */
    private String buildTitle() {
        String title;

        if (isLongText()) {
            if (sharedText.indexOf("\n") > 0
                    && sharedText.indexOf("\n") <= 51) {
                title = sharedText.substring(0, sharedText.indexOf("\n"));
            } else {
                title = sharedText.substring(0, 50);
            }

            title += "...";
        } else {
            title = sharedText;
        }

        return title;
    }

    /**
     * Attaches the shared content to the given row and table, then shows a toast and finishes.
     * With a URI, the choice depends on AppUtils.useUriAttachments. One way records the URI itself
     * as an attachment, coded as the MIME type, an underscore and six random characters, and
     * described as URI_ plus the MIME type. The other copies the file into the app and attaches
     * the copy. Without a URI, non-empty text is saved as a note through the attachment manager.
     */
    private void handleAttachment(String rowId, String tableType) {
        AttachmentManager attachmentManager = new AttachmentManager(this,
                activityHelper, rowId, tableType, database);

        DateTimeUtils.logMessage("handleAttach ");
        if (sharedUri != null) {
            DateTimeUtils.logMessage("SHARED URI " + sharedUri.getScheme());
            DateTimeUtils.logMessage("SHARED URI " + sharedUri.getPath());
            DateTimeUtils.logMessage("SHARED URI " + sharedUri.getEncodedPath());

            DateTimeUtils.logMessage("SHARED URI parent_rowId " + rowId);
            DateTimeUtils.logMessage("SHARED URI table_type " + tableType);
            DateTimeUtils.logMessage("SHARED URI shared_MIME_TYPE "
                    + sharedMimeType);

            if (AppUtils.useUriAttachments()) {
                String attachmentCode = DateTimeUtils
                        .nullToEmpty(sharedMimeType)
                        + "_"
                        + DateTimeUtils.randomString(6);
                String attachmentDesc = "URI_" + sharedMimeType;

                database.insertAttachment(attachmentCode, "",
                        sharedUri.toString(), rowId, tableType, attachmentDesc);
            } else {
                attachmentManager.createFileAttachmentFromFile(AttachmentManager.copyFileFromUri(this, sharedUri, sharedMimeType));
            }
        } else if (DateTimeUtils.isNotEmpty(sharedText)) {
            attachmentManager.saveNote("", sharedText, -1);
        }
        Toast.makeText(this, getString(R.string.AttachmentCreated), Toast.LENGTH_SHORT).show();
        finish();
    }

    /**
     * Returns false, after a toast and finish, when neither text nor a stream URI was found. Plain
     * text is taken when the intent carries EXTRA_TEXT or has no EXTRA_STREAM: it tries
     * EXTRA_TEXT, then EXTRA_HTML_TEXT, and checks EXTRA_PHONE_NUMBER only when EXTRA_EMAIL is
     * absent. Any other type, or text/plain with only a stream, takes the URI from EXTRA_STREAM
     * and keeps the intent's type as the MIME type.
     */
    private boolean readIntent() {
        boolean successfullyParsed = true;

        Intent intent = getIntent();
        if (intent == null) {
            return false;
        }

        String type = intent.getType();

        if (type.equals("text/plain") && (intent.hasExtra(Intent.EXTRA_TEXT) || !intent.hasExtra(Intent.EXTRA_STREAM))) {
            String key = Intent.EXTRA_TEXT;
            if (intent.hasExtra(key)) {
                sharedText = intent.getStringExtra(key);
            } else {
                key = Intent.EXTRA_HTML_TEXT;

                if (intent.hasExtra(key)) {
                    sharedText = intent.getStringExtra(key);
                } else {
                    key = Intent.EXTRA_EMAIL;

                    if (!intent.hasExtra(key)) {
                        key = Intent.EXTRA_PHONE_NUMBER;

                        if (intent.hasExtra(key)) {
                            sharedText = intent.getStringExtra(key);
                        }
                    }
                }
            }
        } else {
            if (intent.hasExtra(Intent.EXTRA_STREAM)) {
                DateTimeUtils.logMessage("EXTRA_STREAM");

                // A failed read of the stream extra is only printed. sharedUri then stays null,
                // and the emptiness check below ends the activity if no text was found either.
                try {
                    Bundle extras = getIntent().getExtras();
                    String key = Intent.EXTRA_STREAM;
                    sharedUri = (Uri) extras.get(key);

                    DateTimeUtils.logMessage("SHARED URI " + sharedUri.getPath());
                } catch (Exception e) {
                    e.printStackTrace();
                }

                sharedMimeType = DateTimeUtils.nullToEmpty(intent.getType());
                DateTimeUtils.logMessage("shared_MIME_TYPE " + sharedMimeType);
            }
        }

        if (!DateTimeUtils.isNotEmpty(sharedText) && sharedUri == null) {
            Toast.makeText(this, getString(R.string.NothingSelected), Toast.LENGTH_SHORT).show();
            finish();
            successfullyParsed = false;
        }

        return successfullyParsed;
    }

    /**
     * All four create buttons use the same feedback drawables and slop and differ only in the
     * create method they run.
     */
    private void setupAppointmentButton() {
        View btnAppointment = findViewById(R.id.btnAppointment);

        btnAppointment.setOnTouchListener(new TouchFeedbackListener(new Callback() {
            @Override
            public void onResult(Object object) {
                createAppointment();
            }
        }, null, R.drawable.bg_shape_app_alpha7, R.drawable.bg_shape_orange_w_bb,
                TouchFeedbackListener.defaultSlop
        ));
    }

    private void setupGoalButton() {
        View btnGoal = findViewById(R.id.btnGoal);

        btnGoal.setOnTouchListener(new TouchFeedbackListener(new Callback() {
            @Override
            public void onResult(Object object) {
                createGoal();
            }
        }, null, R.drawable.bg_shape_app_alpha7, R.drawable.bg_shape_orange_w_bb,
                TouchFeedbackListener.defaultSlop
        ));
    }

    private void setupNoteButton() {
        View btnNote = findViewById(R.id.btnNote);

        btnNote.setOnTouchListener(new TouchFeedbackListener(new Callback() {
            @Override
            public void onResult(Object object) {
                createNote();
            }
        }, null, R.drawable.bg_shape_app_alpha7, R.drawable.bg_shape_orange_w_bb,
                TouchFeedbackListener.defaultSlop
        ));
    }

    private void setupTaskButton() {
        View btnTask = findViewById(R.id.btnTask);

        btnTask.setOnTouchListener(new TouchFeedbackListener(new Callback() {
            @Override
            public void onResult(Object object) {
                createTask();
            }
        }, null, R.drawable.bg_shape_app_alpha7, R.drawable.bg_shape_orange_w_bb,
                TouchFeedbackListener.defaultSlop
        ));
    }

    /**
     * The search field is single-line, offers the IME search action and keeps the keyboard hidden
     * until the field is touched.
     */
    private void setupViews() {
        setupTaskButton();
        setupAppointmentButton();
        setupNoteButton();
        setupGoalButton();

        searchField = (EditText) findViewById(R.id.edSearch);

        searchField.setSingleLine();
        searchField.setTextColor(Color.WHITE);
        searchField.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        KeyboardUtils.disableKeyboardUntilTouched(searchField);
        setupSearchListener();
    }

    /**
     * Shows a text dialog titled with the Title string. On OK, the entered text, with null turned
     * into empty, replaces sharedText and the callback reruns the create method; if the entry is
     * still empty, that method prompts again.
     */
    private void promptForText(final Callback callback) {
        final TextInputDialog dialog = new TextInputDialog(this);

        Callback okCallback = new Callback() {
            @Override
            public void onResult(Object result) {
                String textString = (String) result;

                sharedText = DateTimeUtils.nullToEmpty(textString);

                callback.onResult(null);
                dialog.closeDialog();
            }
        };
        dialog.showDialog(getString(R.string.Title), "", okCallback, null);
        dialog.show();
    }

    /**
     * Long means over 50 characters or a line break after the first character; a break at index 0
     * alone does not count. This test decides both the shortened title and whether the full text
     * is attached.
     */
    private boolean isLongText() {
        return sharedText.length() > 50 || sharedText.indexOf("\n") > 0;
    }

    /**
     * Only results from the search chooser are handled. A result carrying both STR_ROWID and
     * STR_TABLE_TYPE attaches the shared content to that record, which also finishes this screen.
     * A result missing either one closes the screen, and a null intent leaves it open.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == searchRequestCode) {
            if (intent != null) {
                String rowId = intent.getStringExtra("STR_ROWID");
                String tableType = intent.getStringExtra("STR_TABLE_TYPE");

                if (DateTimeUtils.isNotEmpty(rowId) && DateTimeUtils.isNotEmpty(tableType)) {
                    handleAttachment(rowId, tableType);
                } else {
                    finish();
                }
            }
        }
    }

    /**
     * readIntent has already shown a toast and called finish when it found nothing to share; the
     * check below finishes again in that case.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        database = new EgoTimerDatabase(this);
        database.open();

        AppSettings preferences = new AppSettings(this, database);
        this.preferences = preferences;
        activityHelper = new AppController(this, database, preferences);

        final int orientation = preferences.getOrientationCode();
        setRequestedOrientation(orientation);

        setContentView(R.layout.share_receiver);

        View main = findViewById(R.id.mainll1);
        int black = R.color.black;
        main.setBackgroundResource(black);

        setupViews();
        boolean validExtras = readIntent();
        if (!validExtras) {
            finish();
        }
    }

    /**
     * Enter, the IME search action or Done starts a search with the current text, even if it is
     * empty. The key-down check keeps a hardware Enter from searching twice, and the action is
     * reported as handled either way.
     */
    public void setupSearchListener() {
        searchField
                .setOnEditorActionListener(new TextView.OnEditorActionListener() {

                    @Override
                    public boolean onEditorAction(TextView view, int actionId,
                            KeyEvent event) {
                        if (((event != null) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
                                || (actionId == EditorInfo.IME_ACTION_SEARCH)
                                || (actionId == EditorInfo.IME_ACTION_DONE)) {
                            String edittext = searchField.getText().toString();
                            if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
                                startSearch(edittext);
                            }
                            return true;
                        }
                        return false;
                    }
                });
    }

    /**
     * Opens the appointment editor on the new row, tagged with origin ShareReceiver, and closes
     * this screen.
     */
    public void openAppointment(String row_id) {
        Intent intent = new Intent(this, EditAppointment.class);
        Bundle b = new Bundle();
        b.putString("RowId", row_id);
        b.putString("origin", "ShareReceiver");

        intent.putExtras(b);

        startActivity(intent);

        finish();
    }

    /**
     * The goal and note editors get only the row id, without the origin extra passed to the
     * appointment and task editors.
     */
    public void openGoal(String row_id) {
        Intent intent = new Intent(this, EditGoal.class);
        Bundle b = new Bundle();
        b.putString("RowId", row_id);
        intent.putExtras(b);

        startActivity(intent);

        finish();
    }

    public void openNote(String row_id) {
        Intent intent = new Intent(this, EditNote.class);
        Bundle b = new Bundle();
        b.putString("RowId", row_id);
        intent.putExtras(b);

        startActivity(intent);

        finish();
    }

    public void openTask(String row_id) {
        Intent intent = new Intent(this, EditTask.class);
        Bundle b = new Bundle();
        b.putString("RowId", row_id);
        b.putString("origin", "ShareReceiver");

        intent.putExtras(b);

        startActivity(intent);

        finish();
    }

}
