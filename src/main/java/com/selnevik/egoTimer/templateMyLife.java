/*
 * Shows one template entry for a "bullet" and lets the user answer it in one of two ways: as a
 * list of goals, tasks and notes filed under that bullet, or as a seek bar whose positions map to
 * text labels. Every onResume rebuilds the screen. readExtras fills the bullet and flow fields
 * from the Intent, setupLayout picks a scaffold by origin, and loadTemplate pulls a random entry
 * from EgoTimerDatabase and inflates the matching layout. New items are written to the database
 * and pushed to cloud sync, and then the list is rebuilt. When origin is "DF", leaving hands
 * control to the next activity chosen by AppController, with an updated dfNumbering.
 */
package com.selnevik.egoTimer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.selnevik.egoTimer.Cloud.CloudSync;
import com.selnevik.egoTimer.Edit.EditGoal;
import com.selnevik.egoTimer.Edit.EditNote;
import com.selnevik.egoTimer.Edit.EditTask;
import com.selnevik.egoTimer.SideActivities.Suggestions;
import com.selnevik.egoTimerPlus.R;

import listener.ChoiceListener;
import app.dialog.ItemsDialog;
import app.ui.EditViewHelper;
import app.ui.HeaderStyler;
import app.ui.KeyboardUtil;
import app.ui.TouchFeedbackListener;
import app.ui.ViewUtils;
import app.util.AppSettings;
import app.util.DateTimeUtils;
import app.util.DeviceUtils;

import java.util.ArrayList;

public class templateMyLife extends Activity {

    String parent;

    TextView titleView;
    String isList;

    EgoTimerDatabase db;
    /**
     * Bullet title: it is the key for template and suggestion queries and the category or parent
     * under which goals, tasks and notes are stored and loaded.
     */
    String bullet;
    String bulletRowId;
    String origin;
    /**
     * Device id from DeviceUtils, passed with the bullet when querying random template entries and
     * suggestions.
     */
    String userId;

    Button speakButton;
    EditText addGoalField;

    /**
     * Holds the value returned by settings.getCloudUserId() and is passed on to
     * getActiveTasksByGoalParent.
     */
    long startTime;
    /**
     * Row id of the loaded template entry. It starts as "1" and loadTemplate replaces it, and
     * saveProgress writes the submission under whatever value it holds.
     */
    String templateId = "1";
    int layoutId;
    String style;
    /**
     * Labels split from the entry's sbentries column; progressLabel maps seek bar positions onto
     * them three positions per label.
     */
    String[] progressLabels;
    SeekBar seekBar;
    TextView progressText;

    /**
     * Step number in the DF flow, as a decimal string; nextDfNumber derives the following step
     * from it.
     */
    String dfNumbering;

    /**
     * Row container for list mode. reloadLists looks it up and addListItem appends to it, so it
     * must be set before any row is added.
     */
    LinearLayout listContainer;

    AppSettings settings;
    AppController syncHelper;

    /**
     * When true, loadTemplate forces the list style and empties llContainer before inflating, so a
     * second inflate does not stack layouts.
     */
    boolean reload = false;

    int textColor = Color.WHITE;
    /**
     * Request code that onActivityResult uses to recognise the result coming back from
     * Suggestions.
     */
    public static int SUGGESTIONS_REQUEST_CODE = 783;
    /**
     * Text chosen in Suggestions. It stays pending until the next list-mode loadTemplate opens the
     * add dialog with it, and is then cleared.
     */
    String suggestionText;

    /**
     * Keeps the label text in step with the bar: every change, including setProgress calls made in
     * code, shows the label for the new position.
     */
    private SeekBar.OnSeekBarChangeListener progressListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
            String progressLabel = progressLabel(seekbar.getProgress());

            progressText.setText(progressLabel);

        }

        @Override
        public void onStartTrackingTouch(SeekBar seekbar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekbar) {
        }
    };

    /**
     * The picked suggestion comes back through onActivityResult under SUGGESTIONS_REQUEST_CODE and
     * is shown when onResume rebuilds the screen.
     */
    private void startSuggestions() {

        Intent i = new Intent(this, Suggestions.class);
        Bundle b = new Bundle();
        b.putString("suggestionsParent", bullet);
        b.putString("ParentofBullet", parent);
        b.putString("origin", origin);
        i.putExtras(b);
        startActivityForResult(i, SUGGESTIONS_REQUEST_CODE);
    }

    /**
     * Used only for the "myLife" origin. The header's done button runs refresh, which for that
     * origin just finishes the activity.
     */
    private void subscribeRefresh() {
        HeaderStyler.setupDoneButton(this, new ChoiceListener() {
            @Override
            public void onChoice(Object choice) {
                refresh();
            }
        });
    }

    /**
     * Saves the selected label first and then calls refresh, so the submission is stored before
     * the activity closes or hands over to the next DF step.
     */
    private void setupOkButton() {
        Button btnOK = (Button) findViewById(R.id.btnOK);
        btnOK.setTextColor(Color.WHITE);
        btnOK.setBackgroundResource(R.drawable.bg_shape_app_alpha5);
        btnOK.setOnTouchListener(new TouchFeedbackListener(new ChoiceListener() {
            @Override
            public void onChoice(Object choice) {
                saveProgress();
                refresh();
            }
        }, R.drawable.bg_shape_app_alpha5, R.drawable.bg_shape_selector_yellow));
    }

    /**
     * All three editors use request code 10, which onActivityResult does not handle. Edits still
     * appear because onResume rebuilds the screen and its lists when the editor returns.
     */
    public void editGoal(String rowId) {
        Intent i = new Intent(this, com.selnevik.egoTimer.Edit.EditGoal.class);
        Bundle b = new Bundle();

        b.putString("RowId", rowId);
        i.putExtras(b);

        startActivityForResult(i, 10);
    }

    public void editNote(String rowId) {
        Intent i = new Intent(this, com.selnevik.egoTimer.Edit.EditNote.class);
        Bundle b = new Bundle();

        b.putString("RowId", rowId);
        i.putExtras(b);

        startActivityForResult(i, 10);
    }

    public void editTask(String rowId) {

        Intent i = new Intent(this, com.selnevik.egoTimer.Edit.EditTask.class);
        Bundle b = new Bundle();

        b.putString("RowId", rowId);
        i.putExtras(b);

        startActivityForResult(i, 10);

    }

    /**
     * Runs on every onResume, and the order matters. readExtras must fill origin and dfNumbering
     * before setupLayout branches on them, and setupLayout must set the content view and titleView
     * before loadTemplate inflates into llContainer and writes the title.
     */
    public void setupScreen() {

        settings.setLastActivityStartMyDay("templateMyLife");

        readExtras();
        setupLayout();

        loadTemplate();

        // Horizontal margins for the back button, scroll view and divider are applied only outside
        // the DF flow, which uses its own scaffold.
        if (!origin.equals("DF")) {
            ViewUtils.setHorizontalMargins(findViewById(R.id.btnBack), findViewById(R.id.scrollView1), settings, this);
            ViewUtils.setHorizontalMargins(null, findViewById(R.id.divider), settings, this);
            settings.isTablet();
        }
    }

    /**
     * Stores the label for the current position against templateId. For example, with sbentries
     * split into three labels, position 5 saves the second label.
     */
    public void saveProgress() {

        String progressLabel = progressLabel(seekBar.getProgress());

        db.updateBulletSubmission(templateId, progressLabel);

    }

    /**
     * True when the database returns at least one random suggestion for this bullet and device.
     * The cursor is closed before returning, and setupSuggestions uses the result to hide or show
     * its button.
     */
    public boolean hasSuggestions() {
        boolean b = false;

        Cursor c = db.getRandomSuggestions(bullet, "", userId);

        int countSuggestions = c.getCount();
        if (countSuggestions > 0)
            b = true;
        c.close();

        return b;
    }

    /**
     * Offers speech recognizer candidates. Picking one appends it to the add field rather than
     * replacing the text; if the current layout has no such field, nothing is appended, but the
     * dialog still closes.
     */
    public void showDidYouMean(final String[] array) {

        final ItemsDialog dialog = new ItemsDialog(this);

        ChoiceListener listener = new ChoiceListener() {
            @Override
            public void onChoice(Object choice) {
                Integer index = (Integer) choice;
                addGoalField = (EditText) findViewById(R.id.editTextAddGoal);

                if (addGoalField != null) {
                    addGoalField.append(array[index]);
                }

                dialog.dismiss();
            }
        };

        String didYouMean = getString(R.string.DidYouMean);

        dialog.create(didYouMean, array, listener).show();

    }

    /**
     * The index follows the order of entries built in showAddDialog: 0 is a goal, 1 a task and 2 a
     * note. Any other index adds nothing, but the keyboard is still hidden.
     */
    public void addItem(int mIdx, String text) {
        switch (mIdx) {
            case 0:
                addGoal(text);
                break;
            case 1:
                addTask(text);
                break;
            case 2:
                addNote(text);
                break;
        }

        KeyboardUtil.hideKeyboardDelayed(this, addGoalField);
    }

    /**
     * The goal is stored with the bullet as its category, and its new row id is pushed to cloud
     * sync under GOALS so the insert is uploaded.
     */
    public void addGoal(String text) {
        long rowId = db.insertGoal(text, "", "bullet", bullet, 0, 1, 0);

        syncHelper.pushCloudChange(Long.toString(rowId), CloudSync.SyncTable.GOALS);
    }

    /**
     * The note is filed under the bullet and synced under NOTES. Its date argument is a fixed
     * timestamp string rather than the current time.
     */
    public void addNote(String text) {
        long rowId = db.insertNote(text, "", bullet, "bullet", "2010-01-01 00:00:00", false);

        syncHelper.pushCloudChange(Long.toString(rowId), CloudSync.SyncTable.NOTES);
    }

    /**
     * lastEdit is the current time formatted as yyyy-MM-dd HH:mm:ss. The task is stored with the
     * bullet among its fields, which loadTasks queries by, and is then synced under TASKS.
     */
    public void addTask(String text) {

        String lastEdit = DateTimeUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss", false);
        long rowId = db.createTask(text, "", "bullet", "newTask", 1, bullet, "", "x", "", "", "", lastEdit, false);

        syncHelper.pushCloudChange(Long.toString(rowId), CloudSync.SyncTable.TASKS);
    }

    /**
     * Builds one read-only row. The type is "Goal", "Task" or "Note", and it decides which editor
     * a long press opens.
     */
    public void addListItem(String text, String rowId, String type) {
        LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        LinearLayout itemLayout = (LinearLayout) mInflater.inflate(R.layout.list_item_task, null);

        TextView listField1 = (TextView) itemLayout.findViewById(R.id.listField1);
        listField1.setText(text);
        listField1.setTextColor(textColor);

        itemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        View v2 = itemLayout.findViewById(R.id.btnDel);
        ImageView imgDel = (ImageView) v2;

        // INVISIBLE rather than GONE, so the delete icon still takes up its space and rows keep
        // their alignment.
        imgDel.setVisibility(View.INVISIBLE);

        setItemLongClick(itemLayout, rowId, type);

        listContainer.addView(itemLayout);

    }

    /**
     * Each of the six extras is read as a string, and a missing key becomes an empty string. Later
     * equals checks on origin and isList therefore have a value even when the caller sent nothing.
     */
    public void readExtras() {
        if (getIntent().hasExtra("bullet")) {
            Bundle extras = getIntent().getExtras();
            bullet = extras.getString("bullet");

        } else {
            bullet = "";
        }

        if (getIntent().hasExtra("bulletRowId")) {
            Bundle extras = getIntent().getExtras();
            bulletRowId = extras.getString("bulletRowId");

        } else {
            bulletRowId = "";
        }

        if (getIntent().hasExtra("parent")) {
            Bundle extras = getIntent().getExtras();
            parent = extras.getString("parent");

        } else {
            parent = "";
        }

        if (getIntent().hasExtra("origin")) {
            Bundle extras = getIntent().getExtras();
            origin = extras.getString("origin");

        } else {
            origin = "";
        }

        if (getIntent().hasExtra("isList")) {
            Bundle extras = getIntent().getExtras();
            isList = extras.getString("isList");

        } else {
            isList = "";
        }

        if (getIntent().hasExtra("dfNumbering")) {
            Bundle extras = getIntent().getExtras();
            dfNumbering = extras.getString("dfNumbering");

        } else {
            dfNumbering = "";
        }

    }

    /**
     * Adds one row per goal in this bullet with status "newGoal". A null cursor adds nothing, and
     * an empty one adds nothing but is still closed.
     */
    public void loadGoals() {

        String filterStatus = "newGoal";
        Cursor c = db.getGoalsByCategoryStatusRank(bullet, filterStatus, "1");
        if (c != null) {
            int countc = c.getCount();
            if (countc > 0) {
                boolean cont = true;

                // The loop ends once moveToNext passes the last record, so each record yields
                // exactly one row.
                while (cont) {

                    int idxT = c.getColumnIndex("title");
                    int idxRowId = c.getColumnIndex("_id");

                    String title = c.getString(idxT);
                    String rowId = c.getString(idxRowId);

                    addListItem(title, rowId, "Goal");

                    c.moveToNext();
                    if (c.isAfterLast()) {
                        cont = false;
                    }
                }
            }
            // cursor needs to be closed
            c.close();

        }

    }

    public void loadNotes() {

        Cursor c = db.getNotesByCategory(bullet);
        if (c != null) {

            int countc = c.getCount();
            if (countc > 0) {
                boolean cont = true;

                while (cont) {

                    int idxT = c.getColumnIndex("title");
                    int idxRowId = c.getColumnIndex("_id");

                    String title = c.getString(idxT);
                    String rowId = c.getString(idxRowId);

                    addListItem(title, rowId, "Note");

                    c.moveToNext();
                    if (c.isAfterLast()) {
                        cont = false;
                    }
                }
            }
            // cursor needs to be closed
            c.close();
        }

    }

    public void loadTasks() {

        // Only tasks that getActiveTasksByGoalParent returns for this bullet and startTime are
        // listed; the loop works the same way as in loadGoals.
        Cursor c = db.getActiveTasksByGoalParent(bullet, "", startTime);
        if (c != null) {

            int countc = c.getCount();
            if (countc > 0) {
                boolean cont = true;

                while (cont) {

                    int idxT = c.getColumnIndex("title");
                    int idxRowId = c.getColumnIndex("_id");

                    String title = c.getString(idxT);
                    String rowId = c.getString(idxRowId);

                    addListItem(title, rowId, "Task");

                    c.moveToNext();
                    if (c.isAfterLast()) {
                        cont = false;
                    }
                }
            }
            // cursor needs to be closed
            c.close();

        }

    }

    /**
     * Loads one random template entry for the bullet and device, chooses a layout from its style
     * and fills it in. With no entry, the screen is left at once through finishOrNext(false),
     * which in the DF flow forwards to the next step with the number unchanged.
     */
    public void loadTemplate() {

        // When no bullet title came with the Intent, it is resolved from bulletRowId so the
        // queries below have a key.
        if (bullet == null || bullet.length() == 0) {
            bullet = db.getBulletTitle(bulletRowId);
        }

        Cursor mCursor = db.getRandomBulletEntry(bullet, userId);

        int mCount = mCursor.getCount();
        if (mCount > 0) {

            int idxSt = mCursor.getColumnIndex("_id");
            int idxLt = mCursor.getColumnIndex("listtitle");
            int idxLst = mCursor.getColumnIndex("listsubtitle");
            int idxSbt = mCursor.getColumnIndex("sbtitle");
            int idxSbe = mCursor.getColumnIndex("sbentries");
            int idxSbn = mCursor.getColumnIndex("sbnumber");
            int idxSbs = mCursor.getColumnIndex("sbsubmission");
            int idxSst = mCursor.getColumnIndex("sbsubtitle");
            int idxStyle = mCursor.getColumnIndex("style");

            mCursor.moveToFirst();

            String ti0 = mCursor.getString(idxSt);
            templateId = ti0;

            String ti = mCursor.getString(idxLt);
            String ti2 = mCursor.getString(idxLst);
            String ti3 = mCursor.getString(idxSbt);
            String ti4 = mCursor.getString(idxSbe);
            String ti5 = mCursor.getString(idxSbn);
            String ti6 = mCursor.getString(idxSbs);
            String ti7 = mCursor.getString(idxSst);

            style = mCursor.getString(idxStyle);

            // Either the reload flag or an isList extra of "true" forces list mode, whatever style
            // the entry stores.
            if (reload) {
                style = "li";
            }

            if (isList.equals("true")) {
                style = "li";
            }
            // "lisb" and "sb" both use the seek bar layout, and "li" uses the list layout.
            if (style.equals("lisb")) {
                layoutId = R.layout.templateseekbar;
            } else if (style.equals("li")) {
                layoutId = R.layout.templatelist;
            } else if (style.equals("sb")) {
                layoutId = R.layout.templateseekbar;
            }

            LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            LinearLayout llContainer = (LinearLayout) findViewById(R.id.llContainer);
            if (reload) {
                llContainer.removeAllViews();
            }
            mInflater.inflate(layoutId, llContainer);

            // The DF flow gets a gradient behind the template, and other origins clear the
            // background with resource 0.
            if (origin.equals("DF")) {
                int resId = R.drawable.gradient_royal_blue1;
                llContainer.setBackgroundResource(resId);
            } else {
                llContainer.setBackgroundResource(0);
            }

            TextView t1 = (TextView) findViewById(R.id.txtEntryTitle);
            TextView t2 = (TextView) findViewById(R.id.txtEntrySubTitle);

            titleView.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            titleView.setBackgroundResource(0);

            if (layoutId == R.layout.templatelist) {

                // The add field starts empty on every load, so text typed before leaving the
                // screen is not restored.
                setupAddGoalField("");

                String title = ViewUtils.translateLabel(ti);

                t1.setText(title);
                title = ViewUtils.translateLabel(bullet);

                titleView.setText(title);
                t2.setText(ti2);

                t1.setTextColor(textColor);
                titleView.setTextColor(textColor);
                t2.setTextColor(textColor);

                setupAddButton();
                setupSuggestions();
                hideSpeakButton();

                reloadLists();

                // onActivityResult runs before onResume reaches this point, so a suggestion picked
                // in Suggestions opens the add dialog here exactly once. Clearing it keeps the
                // dialog from reappearing on the next resume.
                if (DateTimeUtils.isNotEmpty(suggestionText)) {
                    showAddDialog(suggestionText);
                    suggestionText = "";
                }

            } else if (layoutId == R.layout.templateseekbar) {

                titleView.setText(bullet);
                t1.setText(ti3);
                t2.setText(ti7);

                t1.setTextColor(textColor);
                titleView.setTextColor(textColor);
                t2.setTextColor(textColor);

                seekBar = (SeekBar) findViewById(R.id.seekBar);
                progressText = (TextView) findViewById(R.id.txtProgressBar);

                seekBar.setOnSeekBarChangeListener(progressListener);

                // sbentries holds the labels separated by "/", and sbnumber holds the label count
                // as an integer string.
                progressLabels = ti4.split("/");

                String progressNum = ti5;
                int maxProgressBar = Integer.parseInt(progressNum);

                // three seek bar steps per label
                int i = (maxProgressBar - 1);
                // The maximum is (sbnumber - 1) * 3 + 2. For example, sbnumber "3" gives a max of 8,
                // so positions 0 to 8 reach labels 0, 1 and 2 through progressLabel.
                i = i * 3 + 2;

                seekBar.setMax(i);

                progressText.setText(progressLabels[0]);
                progressText.setTextColor(textColor);
                int progressPreSet = 0;

                // preset the seek bar to the last submitted label, if it is one of the first three
                for (int l = 0; l < 3; l++) {

                    String comp1 = progressLabels[l];

                    // Presets 1, 5 and 8 fall inside the position ranges 0–2, 3–5 and 6–8 of
                    // labels 0, 1 and 2. For example, a stored submission equal to the second
                    // label gives progress 5, and progressLabel(5) returns that same label.
                    if (comp1.equals(ti6)) {

                        switch (l) {
                            case 0:
                                progressPreSet = 1;
                                break;
                            case 1:
                                progressPreSet = 5;
                                break;
                            case 2:
                                progressPreSet = 8;
                                break;
                        }
                        progressText.setText(ti6);
                        progressText.setTextColor(textColor);
                        // Setting l past the bound ends the loop at the first match, so later
                        // labels cannot reset the text.
                        l = 1000;
                    } else {
                        // A non-matching label resets the text to the first label. The loop reads
                        // indices 0 to 2, so sbentries needs at least three labels.
                        progressText.setText(progressLabels[0]);
                        progressText.setTextColor(textColor);
                    }
                }
                // setProgress goes through progressListener, which rewrites the text from the
                // position. With no match, the progress stays 0 and shows label 0.
                seekBar.setProgress(progressPreSet);

                setupOkButton();

            }
        } else {
            finishOrNext(false);
            finish();
        }

        mCursor.close();

    }

    /**
     * The container is emptied first, so a rebuild after adding an item shows no duplicates.
     * Goals, then tasks, then notes sets the display order.
     */
    public void reloadLists() {
        listContainer = (LinearLayout) findViewById(R.id.llListContainer);
        listContainer.removeAllViews();

        loadGoals();
        loadTasks();
        loadNotes();
    }

    /**
     * Shared by the done, next and OK buttons. In the DF flow it opens the next step with an
     * incremented number and leaves this activity open; otherwise it finishes.
     */
    public void refresh() {

        if (layoutId == R.layout.templateseekbar) {
            progressLabel(seekBar.getProgress());
        }

        finishOrNext(true);

    }

    public void myClickHandlerDel(View v) {

    }

    /**
     * For example, "3" becomes "4". A value that cannot be parsed prints the stack trace and
     * yields "2".
     */
    public String nextDfNumber() {
        String result = "";

        try {
            int zahl1 = Integer.parseInt(dfNumbering);
            int zahl2 = zahl1 + 1;

            result = Integer.toString(zahl2);

        } catch (Exception e) {

            e.printStackTrace();
            result = "2";

        }

        return result;

    }

    /**
     * With bLoadMy true, DF passes the next number and returns without finishing. With false, it
     * passes the current number and then finishes. Other origins only finish.
     */
    public void finishOrNext(boolean bLoadMy) {

        if (origin.equals("DF")) {

            // nextActivity and extras are read from the controller only after openMyFocus has run
            // on it.
            AppController a = new AppController(this);
            a.openMyFocus();

            Intent intent2 = new Intent(this, a.nextActivity);

            String s = bLoadMy ? nextDfNumber() : dfNumbering;
            a.extras.putString("dfNumbering", s);

            intent2.putExtras(a.extras);
            startActivity(intent2);

            if (bLoadMy)
                return;
        }
        finish();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent mIntent) {

        // Request 12345 carries speech recognition results; EXTRA_RESULTS is the list of candidate
        // strings.
        if (requestCode == 12345 && resultCode == Activity.RESULT_OK) {
            // offer the strings the recognizer thought it could have heard
            ArrayList<String> mList = mIntent.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);

            String[] items = mList.toArray(new String[mList.size()]);
            showDidYouMean(items);

        } else if (requestCode == SUGGESTIONS_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            // Cleared first, so a result without the extra does not leave an older suggestion
            // pending.
            suggestionText = "";
            if (mIntent != null) {
                if (mIntent.hasExtra("suggestionText")) {
                    Bundle b = mIntent.getExtras();
                    suggestionText = b.getString("suggestionText");
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, mIntent);
    }

    @Override
    public void onBackPressed() {
        // Back closes the screen directly, without handing on to the next DF step and without
        // saving the seek bar value.
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        syncHelper = new AppController(this);
        settings = new AppSettings(this);

        startTime = settings.getCloudUserId();

        int orientation = settings.getOrientationCode();
        setRequestedOrientation(orientation);

        db = new EgoTimerDatabase(this);
        db.open();

        userId = new DeviceUtils(this).getDeviceId();

    }

    @Override
    public void onPause() {
        super.onPause();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    public void onResume() {
        super.onResume();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

        setupScreen();

    }

    /**
     * Maps a position to a label three positions at a time: 0–2 give label 0, 3–5 label 1, up to
     * 18–19 for label 6, and anything outside 0–19 gives an empty string. For example, 7 returns
     * progressLabels[2]. The array must hold a label for every position up to the maximum set in
     * loadTemplate.
     */
    public String progressLabel(int progress) {
        String progressLabel = "";
        switch (progress) {
            case 0:
                progressLabel = progressLabels[0];
                break;
            case 1:
                progressLabel = progressLabels[0];
                break;
            case 2:
                progressLabel = progressLabels[0];
                break;
            case 3:
                progressLabel = progressLabels[1];
                break;
            case 4:
                progressLabel = progressLabels[1];
                break;
            case 5:
                progressLabel = progressLabels[1];
                break;
            case 6:
                progressLabel = progressLabels[2];
                break;
            case 7:
                progressLabel = progressLabels[2];
                break;
            case 8:
                progressLabel = progressLabels[2];
                break;
            case 9:
                progressLabel = progressLabels[3];
                break;
            case 10:
                progressLabel = progressLabels[3];
                break;
            case 11:
                progressLabel = progressLabels[3];
                break;
            case 12:
                progressLabel = progressLabels[4];
                break;
            case 13:
                progressLabel = progressLabels[4];
                break;
            case 14:
                progressLabel = progressLabels[4];
                break;
            case 15:
                progressLabel = progressLabels[5];
                break;
            case 16:
                progressLabel = progressLabels[5];
                break;
            case 17:
                progressLabel = progressLabels[5];
                break;
            case 18:
                progressLabel = progressLabels[6];
                break;
            case 19:
                progressLabel = progressLabels[6];
                break;
        }
        return progressLabel;
    }

    /**
     * The add button opens the add dialog only for non-empty text, whereas the Enter key opens it
     * for any text.
     */
    public void setupAddButton() {
        Button btnAdd = (Button) findViewById(R.id.btnAddTemplateList);
        btnAdd.setBackgroundResource(R.drawable.btnadd);

        btnAdd.setOnTouchListener(new TouchFeedbackListener(new ChoiceListener() {
            @Override
            public void onChoice(Object choice) {

                String text = "";
                if (addGoalField.getText().toString().length() > 0) {
                    text = addGoalField.getText().toString();
                }

                if (DateTimeUtils.isNotEmpty(text)) {
                    showAddDialog(text);
                }
            }
        }, R.drawable.btnadd, R.drawable.btnadd_pressed));
    }

    public void setupRefreshCallback() {
        ChoiceListener listener = new ChoiceListener() {
            @Override
            public void onChoice(Object choice) {
                refresh();
            }
        };

        HeaderStyler.setupNextButton(this, origin, listener);

    }

    /**
     * The suggestions button is hidden when hasSuggestions finds none; otherwise touching it
     * starts Suggestions.
     */
    public void setupSuggestions() {

        TextView t = (TextView) findViewById(R.id.txtSuggestions);
        t.setTextColor(textColor);

        LinearLayout rl = (LinearLayout) findViewById(R.id.btnSuggestions);

        if (!hasSuggestions()) {
            rl.setVisibility(View.GONE);
        } else {
            rl.setBackgroundResource(R.drawable.bg_shape_app_alpha7);

            rl.setOnTouchListener(new TouchFeedbackListener(new ChoiceListener() {
                @Override
                public void onChoice(Object choice) {
                    startSuggestions();
                }
            }, R.drawable.bg_shape_app_alpha7, R.drawable.bg_shape_red_0corner));
        }

    }

    /**
     * Binds addGoalField, which addItem, showDidYouMean and showAddDialog all rely on, so this
     * must run before any item is added.
     */
    public void setupAddGoalField(String editTxt) {

        EditText e = (EditText) findViewById(R.id.editTextAddGoal);
        addGoalField = e;

        DateTimeUtils.applyDefaultLengthFilter(addGoalField);

        addGoalField.setText(editTxt);

        EditViewHelper.styleEditText(addGoalField);

        addGoalField.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // If the event is a key-down event on the "enter" button
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {

                    String searchStr = "";
                    if (addGoalField.getText() != null)
                        searchStr = addGoalField.getText().toString();

                    // Only an Enter key-down opens the dialog, even when the field is empty.
                    // Returning true consumes that key, and every other key is passed on to the
                    // field.
                    showAddDialog(searchStr);

                    return true;
                }
                return false;
            }
        });

    }

    /**
     * The generic scaffold is set first, and the DF origin replaces it with df_scaffold. titleView
     * is assigned only for the "myLife" and "DF" origins, and loadTemplate writes to it.
     */
    public void setupLayout() {
        layoutId = R.layout.sideactivity_scaffold;
        setContentView(layoutId);

        if (origin.equals("myLife")) {

            int id = Settings.getProfiRedColorRes();
            View myView = findViewById(R.id.mainll1);
            myView.setBackgroundResource(id);

            titleView = (TextView) findViewById(R.id.TextViewEditTask);

            subscribeRefresh();

        } else if (origin.equals("DF")) {
            layoutId = R.layout.df_scaffold;
            setContentView(layoutId);

            HeaderStyler.setNumberingText(this, dfNumbering);

            setupRefreshCallback();

            titleView = (TextView) findViewById(R.id.txtMyBullet);

            settings.setLastActivityStartMyDay("templateMyLife");

        }
        // Both branches set white, so the text colour is the same for every origin.
        if (origin.equals("DF")) {
            textColor = Color.WHITE;
        } else {
            textColor = Color.WHITE;

        }

    }

    /**
     * A long press opens the editor that matches the row type. Returning false reports the press
     * as not consumed.
     */
    public void setItemLongClick(View view, final String rowId, final String type) {

        view.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(final View localView) {
                if (type.equals("Task")) {
                    editTask(rowId);
                } else if (type.equals("Goal")) {
                    editGoal(rowId);
                } else if (type.equals("Note")) {
                    editNote(rowId);
                }

                return false;
            }

        });

    }

    /**
     * The speak button is hidden in list mode, so speech input is not offered from this layout.
     */
    public void hideSpeakButton() {

        speakButton = (Button) findViewById(R.id.btnSpeakTemplateList);
        speakButton.setVisibility(View.GONE);

    }

    /**
     * Asks whether the text becomes a goal, task or note, and the order of entries fixes the index
     * passed to addItem. After adding, the field is cleared and the lists are rebuilt so the new
     * item shows at once.
     */
    public void showAddDialog(final String text) {

        String Goal = getString(R.string.Goal);
        String Task = getString(R.string.Task);
        String Note = getString(R.string.Note);

        final String[] entries = { Goal, Task, Note };

        final ItemsDialog dialog = new ItemsDialog(this);

        ChoiceListener listener = new ChoiceListener() {
            @Override
            public void onChoice(Object choice) {
                Integer index = (Integer) choice;

                addItem(index, text);

                addGoalField.setText("");

                reloadLists();

                dialog.dismiss();

            }
        };

        String addAs = getString(R.string.AddAs);

        dialog.create(addAs, entries, listener).show();

        return;

    }
}
