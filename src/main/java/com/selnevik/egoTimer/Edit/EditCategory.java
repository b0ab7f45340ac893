/*
 * onCreate opens the database and loads the category, or first converts another entry into one. It
 * then fills the title field before wiring the header and the delete button, so rowId and title
 * are set before either action can run. Every change, whether a rename, a delete or a conversion,
 * is written locally and then pushed to cloud sync as a change of the category row. Each exit path
 * sets RESULT_OK and finishes.
 */
package com.selnevik.egoTimer.Edit;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;

import com.selnevik.egoTimer.AppController;
import com.selnevik.egoTimer.Cloud.CloudSync;
import com.selnevik.egoTimer.EgoTimerDatabase;
import com.selnevik.egoTimer.Settings;
import com.selnevik.egoTimerPlus.R;

import app.callback.Callback;
import app.ui.HeaderStyler;
import app.ui.TouchFeedbackListener;
import app.util.AppSettings;
import listener.ChoiceListener;

/**
 * Editor of one category (extra "RowId"): rename it or delete it. With the extras "RowId" and
 * "fromTable" (ItemConverter) a new category is made from that entry, which is then deleted.
 */
public class EditCategory extends Activity {

    EgoTimerDatabase db;
    AppController prefs;
    AppSettings settings;
    EditText titleText;
    String rowId = "";
    String title = "";

    /**
     * Removing "fromTable" and rewriting "RowId" to the new category's id means a later
     * readCategory on this intent takes the plain path and loads the category, not the source
     * entry.
     */
    private void convertFromTable() {
        String sourceId = getIntent().getExtras().getString("RowId");
        String fromTable = getIntent().getExtras().getString("fromTable");
        getIntent().removeExtra("fromTable");
        title = db.getTitleFromTable(sourceId, fromTable);
        rowId = Long.toString(db.saveCategory(title, "taskCategory"));
        getIntent().putExtra("RowId", rowId);
        // The converted goal's tasks move into the new category.
        if (fromTable.equals("goals")) {
            db.moveTasksToCategory(db.getGoalCategory(sourceId), title, sourceId, "");
        }
        // The source entry goes only after its title has been copied into the new category.
        db.deleteEntry(sourceId, fromTable, "");
        prefs.pushCloudChange(rowId, CloudSync.SyncTable.CATEGORIES);
    }

    private void readCategory() {
        if (getIntent().hasExtra("fromTable")) {
            convertFromTable();
            return;
        }
        // With no extra, rowId stays empty, and title stays empty unless the query returns a row.
        rowId = getIntent().hasExtra("RowId") ? getIntent().getExtras().getString("RowId") : "";
        Cursor c = db.queryCategoryById(rowId);
        if (c != null) {
            // The cursor is read without moveToFirst, so this relies on queryCategoryById
            // returning it already on its first row.
            if (c.getCount() > 0) {
                title = c.getString(c.getColumnIndex("title"));
            }
            c.close();
        }
    }

    /**
     * An empty title keeps the old one. The list's tasks (those of no goal) and goals move to the
     * new title.
     */
    public void saveAndExit() {
        String newTitle = titleText.getText().toString().trim();
        // Example: old title "Work" and input " Home " trims to "Home", so the row is renamed and
        // its tasks and goals follow. A blank input, or one equal to the old title, changes
        // nothing but still finishes with RESULT_OK.
        if (newTitle.length() > 0 && !newTitle.equals(title)) {
            db.renameCategory(newTitle, rowId);
            db.moveTasksToCategory(title, newTitle, "", "");
            db.updateGoalsCategory(newTitle, title);
            prefs.pushCloudChange(rowId, CloudSync.SyncTable.CATEGORIES);
        }
        setResult(RESULT_OK);
        finish();
    }

    public void deleteCategory() {
        // Deletes at once, with no confirmation step, then pushes the removed row's id.
        db.deleteCategory(rowId);
        prefs.pushCloudChange(rowId, CloudSync.SyncTable.CATEGORIES);
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        settings = new AppSettings(this);
        setRequestedOrientation(settings.getOrientationCode());
        db = new EgoTimerDatabase(this);
        db.open();
        prefs = new AppController(this);
        setContentView(R.layout.categories);
        findViewById(R.id.mainll1).setBackgroundResource(Settings.getSettingsBackground());

        // Must run before the title field is filled, since it sets title.
        readCategory();
        titleText = (EditText) findViewById(R.id.TextEnterTask);
        titleText.setText(title);

        HeaderStyler.setupTitle(this, getString(R.string.Category), new Callback() {
            @Override
            public void onResult(Object o) {
                saveAndExit();
            }
        });

        // The layout's add button is relabelled to serve as the delete button.
        Button btnDelete = (Button) findViewById(R.id.btnAdd);
        btnDelete.setText(getString(R.string.Delete));
        btnDelete.setOnTouchListener(new TouchFeedbackListener(new ChoiceListener() {
            @Override
            public void onChoice(Object o) {
                deleteCategory();
            }
        }, 0, R.drawable.btnadd_pressed));
    }

    @Override
    public void onBackPressed() {
        saveAndExit();
    }
}
