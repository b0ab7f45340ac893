/*
 * Lets the user pick a parent task from open tasks grouped by category or goal, and returns its
 * row id as parent_rowId with RESULT_OK after a confirmation dialog. onCreate opens the database
 * and reads settings, and each onResume rebuilds the whole screen in initViews, which ends with
 * loadTasks. loadCategories yields parallel lists of categories and goal ids, and refreshTaskList
 * fetches and lists the tasks for each pair. Subclasses change the list by overriding loadTasks.
 */
package com.selnevik.egoTimer.SideActivities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import app.callback.Callback;
import app.dialog.PosNegDialog;
import app.ui.HeaderStyler;
import app.ui.EditViewHelper;
import app.ui.ViewUtils;
import app.util.AppSettings;

import com.selnevik.egoTimer.AppController;
import com.selnevik.egoTimer.EgoTimerDatabase;
import com.selnevik.egoTimer.Settings;
import com.selnevik.egoTimerPlus.R;

import java.util.ArrayList;
import java.util.List;

public class SelectTaskParent extends Activity {

    EgoTimerDatabase taskDatabase;
    AppController formatter;
    PowerManager powerManager;

    /**
     * Day-of-week value from formatter; set in initViews and passed to the category count query.
     */
    int listMode;
    /**
     * Cloud user id from AppSettings, used to filter the tasks in each category.
     */
    long currentUserId;

    String selectedParentId = "";


    /**
     * Cleared on each load; the lists used to build rows are the ones loadCategories returns.
     */
    ArrayList<String> categories = new ArrayList<String>();
    ArrayList<String> assGoalIds = new ArrayList<String>();

    /**
     * Initial value only; initViews reads it again on each resume.
     */
    int textColor = EditViewHelper.getGreyOrWhite();
    LinearLayout container;

    AppSettings appSettings;

    private boolean isMondayStart() {
        boolean mondayStart = false;
        // Only the exact setting Mo counts as a Monday start; any other value gives false.
        if (appSettings.getStartWeekWith().equals("Mo")) {
            mondayStart = true;
        }
        return mondayStart;
    }

    private void showTitle() {
        HeaderStyler.setupTitle(this, getString(R.string.TaskParent), null);
    }

    /**
     * Sets RESULT_CANCELED with no data, then closes.
     */
    public void cancelResult() {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    /**
     * Returns two parallel lists, categories at index 0 and goal ids at index 1, so entry i of
     * each describes the same group. A null cursor or a cursor with no rows gives two empty lists.
     */
    public List<List<String>> loadCategories() {
        List<List<String>> result = new ArrayList<List<String>>();

        // These locals shadow the fields of the same name.
        List<String> categories = new ArrayList<String>();
        List<String> assGoalIds = new ArrayList<String>();

        // Open tasks counted by category for the current list mode, week start and cloud user.
        Cursor mCursor = taskDatabase.findCategoryCounts(
                "opentasks", listMode, isMondayStart(), appSettings.getCloudUserId());
        if (mCursor != null) {

            if (mCursor.getCount() > 0) {
                while (!mCursor.isAfterLast()) {
                    String manualCategory = mCursor
                            .getString(mCursor
                                    .getColumnIndex("category"));
                    String assGoal = mCursor
                            .getString(mCursor
                                    .getColumnIndex("assGoalId"));
                    categories.add(manualCategory);
                    assGoalIds.add(assGoal);
                    mCursor.moveToNext();
                }
            }
            mCursor.close();
        }

        result.add(categories);
        result.add(assGoalIds);

        return result;
    }

    public void loadTasks() {
        refreshTaskList();
    }

    public void refreshTaskList() {

        categories.clear();
        assGoalIds.clear();

        // With two category rows A and B, the loop below queries tasks for A with A's goal id,
        // then for B with B's goal id.
        List<List<String>> resList = loadCategories();
        List<String> categories = resList.get(0);
        List<String> assGoalIds = resList.get(1);

        final int categorySize = categories.size();

        for (int i = 0; i < categorySize; i++) {
            String category = categories.get(i);
            String assGoalId = assGoalIds.get(i);

            // Tasks for one category and goal pair and the current user; an empty cursor adds no
            // header.
            Cursor mCursor = this.taskDatabase.getTasksByCategoryAndGoal(
                    category, assGoalId,
                    currentUserId);
            if (mCursor != null) {

                if (mCursor.getCount() > 0) {

                    LinearLayout apLayout = new LinearLayout(this);
                    apLayout.setLayoutParams(new LinearLayout.LayoutParams(
                            LayoutParams.FILL_PARENT,
                            LayoutParams.WRAP_CONTENT, 0));
                    apLayout.setOrientation(LinearLayout.VERTICAL);

                    // A non-empty goal id replaces the header text with the goal's breadcrumb,
                    // unless that breadcrumb is empty.
                    if (assGoalId.length() > 0) {
                        String sBC = formatter.getBreadcrumb(assGoalId, true);
                        if (sBC.length() != 0) {
                            category = sBC;
                        }

                    }

                    TextView tv_categ = new TextView(this);
                    tv_categ.setTypeface(android.graphics.Typeface.SANS_SERIF,
                            Typeface.BOLD);
                    tv_categ.setTextSize(12);
                    tv_categ.setPadding(5, 1, 1, 1);
                    tv_categ.setTextColor(textColor);
                    tv_categ.setText(category);

                    // One-pixel white line under the header.
                    LinearLayout oSeparator = new LinearLayout(this);
                    final LayoutParams layoutParams = new LayoutParams(
                            LayoutParams.FILL_PARENT, 1);


                    oSeparator.setLayoutParams(layoutParams);

                    oSeparator.setBackgroundResource(R.color.white);

                    apLayout.addView(tv_categ);
                    apLayout.addView(oSeparator);

                    // Headers and task rows are added to container in turn, so each category's
                    // tasks follow its header.
                    container.addView(apLayout);

                    while (!mCursor.isAfterLast()) {

                        String title = mCursor.getString(mCursor
                                .getColumnIndex("title"));
                        String prio = mCursor.getString(mCursor
                                .getColumnIndex("priority"));

                        // Final so that the touch listener below can capture this row's id.
                        final String rowId = mCursor.getString(mCursor
                                .getColumnIndex("_id"));

                        LinearLayout ll1 = new LinearLayout(this);
                        ll1.setLayoutParams(new LinearLayout.LayoutParams(
                                LayoutParams.FILL_PARENT,
                                LayoutParams.WRAP_CONTENT, 0));

                        TextView tv_desc = new TextView(this);
                        tv_desc.setTypeface(android.graphics.Typeface.SANS_SERIF,
                                Typeface.BOLD);
                        tv_desc.setTextSize(16);
                        tv_desc.setPadding(20, 1, 1, 1);
                        tv_desc.setTextColor(textColor);

                        tv_desc.setText(title);

                        if (!prio.equals("1") && !prio.equals("2")) {
                            prio.equals("3");
                        }

                        ll1.addView(tv_desc);
                        container.addView(ll1);
                        ll1.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {

                                // Highlights the row on press; any other event clears the
                                // highlight, and ACTION_UP selects this task. Returning true keeps
                                // the rest of the gesture coming to this row.
                                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                    v.setBackgroundResource(R.drawable.bg_shape_app_focus);
                                } else {
                                    v.setBackgroundResource(0);
                                    if (event.getAction() == MotionEvent.ACTION_UP) {
                                        selectedParentId = rowId;
                                        // Only asks for confirmation; nothing is returned until
                                        // the dialog's positive button is pressed.
                                        confirmParent(title, selectedParentId);
                                    }
                                }
                                return true;
                            }
                        });

                        mCursor.moveToNext();

                    }

                }

                // Closed whether or not it had rows.
                mCursor.close();

            }

        }

    }

    public void returnParent(String parentId) {

        Intent returnIntent = new Intent();

        // Callers read the choice from the parent_rowId extra.
        returnIntent.putExtra("parent_rowId", parentId);

        setResult(RESULT_OK, returnIntent);

        finish();

    }

    public void confirmParent(String title, final String parentId) {
        final PosNegDialog oPosNegDialog = new PosNegDialog(SelectTaskParent.this, ViewUtils.getWindowWidth(SelectTaskParent.this));

        String set_as_parent_of = getString(R.string.SelectedParent);
        String destination = title;

        // Confirming returns the id and closes this screen; cancelling only closes the dialog,
        // which leaves the list open for another pick.
        Callback onPositive = new Callback() {
            @Override
            public void invoke(Object data) {
                returnParent(parentId);
                oPosNegDialog.dismiss();
            }
        };
        Callback onNegative = new Callback() {
            @Override
            public void invoke(Object data) {
                oPosNegDialog.dismiss();
            }
        };
        // The dialog's title is the SelectedParent string and its message is the task title.
        oPosNegDialog.create(set_as_parent_of, destination, onPositive, onNegative);

        oPosNegDialog.show();

    }

    public void initViews() {
        // Re-inflated on each resume, so container is a fresh empty view and rows never pile up
        // across resumes.
        this.setContentView(R.layout.select_task_parent);
        final View oHolder = (View) findViewById(R.id.mainll1);
        ViewUtils.setHorizontalPadding(oHolder,appSettings,this);
        oHolder.setBackgroundResource(Settings.getSettingsBackground());

        showTitle();


        this.container = findViewById(R.id.llContainer);

        // Regular layouts replace the app background with WhiteYellow2.
        container.setBackgroundResource(Settings.getAppBackgroundRes());
        if (!Settings.isSmallLayout()) {
            container.setBackgroundResource(R.color.WhiteYellow2);
        }

        TextView txtView = findViewById(R.id.txtDescription);
        EditViewHelper.styleSecondaryText(txtView);

        // Set before loadTasks, because loadCategories passes it to the query.
        listMode = formatter.getDayOfWeekValue(false);

        this.textColor = EditViewHelper.getGreyOrWhite();

        // Must stay last, because it needs container, listMode and textColor to be set above.
        this.loadTasks();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        formatter = new AppController(this);

        final AppSettings oSettings = new AppSettings(this);
        appSettings = oSettings;
        // Read once here; refreshTaskList filters tasks by it.
        currentUserId = oSettings.getCloudUserId();

        int retval = oSettings.getOrientationCode();
        this.setRequestedOrientation(retval);

        taskDatabase = new EgoTimerDatabase(this);
        // Must be open before initViews first runs from onResume and queries it.
        taskDatabase.open();
        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);

    }

    @Override
    public void onPause() {

        super.onPause();
        this.overridePendingTransition(android.R.anim.fade_in,
                android.R.anim.fade_out);

    }

    @Override
    public void onResume() {
        super.onResume();

        this.overridePendingTransition(android.R.anim.fade_in,
                android.R.anim.fade_out);
        // The screen and list are rebuilt on every resume, so tasks changed elsewhere show up.
        this.initViews();

    }

}
