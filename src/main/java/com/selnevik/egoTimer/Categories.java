/*
 * Shows the user's categories and goals as an editable list. The user can add and delete
 * categories, open edit screens and toggle focus. reloadList builds rows through a fresh
 * TaskListBuilder and appends four filtered groups to the container, and clearAndReload empties
 * the container and the text field first. Each change is written to the database, and category
 * adds and deletes also push a cloud change. onResume triggers each build, which relies on the
 * inflater set at the end of onCreate.
 */
package com.selnevik.egoTimer;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.model.TaskListBuilder;
import app.model.TaskRow;
import app.ui.HeaderStyler;
import app.ui.KeyboardUtil;
import app.ui.TouchFeedbackListener;
import ui.ViewStyler;
import app.ui.ViewUtils;

import com.selnevik.egoTimer.Cloud.CloudSync;
import com.selnevik.egoTimer.Edit.EditCategory;
import com.selnevik.egoTimer.Edit.EditGoal;
import com.selnevik.egoTimer.PlanFuture.PlanFutureEntry;
import app.util.AppSettings;
import app.util.DateTimeUtils;
import listener.ChoiceListener;
import com.selnevik.egoTimerPlus.R;

import java.util.List;

public class Categories extends Activity {

    EgoTimerDatabase db;
    AppController prefs;
    EditText enterTaskText;
    Typeface titleTypeface;
    Typeface parentTypeface;
    Typeface buttonTypeface;
    LayoutInflater inflater;
    LinearLayout container;
    /**
     * Replaced by initLoader before every list load.
     */
    TaskListBuilder categoryLoader;
    int screenWidth;
    float density;
    /**
     * Set when the activity object is constructed, from ViewStyler's grey-or-white choice at that
     * moment.
     */
    int textColor = ViewStyler.getGreyOrWhite();
    AppSettings settings;

    /**
     * Rounds to the nearest pixel. At density 2.0, 5 dp gives 5*2.0+0.5 = 10.5, which truncates to
     * 10. At 1.5 it gives 7.5+0.5 = 8.0, so 8.
     */
    private int dpToPx(int dp) {
        return (int) (dp * density + 0.5f);
    }

    /**
     * Reads the cloud user id and the density when called, so density must already be set;
     * onCreate sets it before the first call.
     */
    private void initLoader() {
        categoryLoader = new TaskListBuilder(this, db, prefs, settings, settings.getCloudUserId(), density);
    }

    /**
     * A one-pixel-high, full-width line with 5 dp margins on every side, placed after each visible
     * row.
     */
    private View createDivider() {
        LinearLayout divider = new LinearLayout(this);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 1);
        int spacing = dpToPx(5);
        lp.setMargins(spacing, spacing, spacing, spacing);
        divider.setLayoutParams(lp);
        divider.setBackgroundResource(R.drawable.black_white_gradient3);
        return divider;
    }

    private void editCategory(String rowId, String title) {
        Intent intent = new Intent(this, EditCategory.class);
        Bundle bundle = new Bundle();
        bundle.putString("RowId", rowId);
        bundle.putString("title", title);
        intent.putExtras(bundle);
        startActivityForResult(intent, 13);
    }

    /**
     * saveCategory returns the new row id as a long. It is passed as a string to pushCloudChange
     * for the categories table, then the list and text field are reset.
     */
    public void addCategory(String title) {
        String rowId = Long.toString(db.saveCategory(title, "taskCategory"));
        prefs.pushCloudChange(rowId, CloudSync.SyncTable.CATEGORIES);

        clearAndReload();
    }

    /**
     * Category rows titled with the localized unsorted string are skipped along with their
     * divider; a view is still built for them. Every other row is appended, followed by a divider.
     */
    public void addRows(List<TaskRow> rows) {
        for (int i = 0, l = rows.size(); i < l; i++) {
            TaskRow row = rows.get(i);

            View v = createRowView(row);
            if (row.type != TaskRow.RowType.Categories || !(row.title
                    .equals(this.getString(R.string.unsorted)))) {
                container.addView(v);
                container.addView(createDivider());
            }
        }
    }

    /**
     * Deletes the category, pushes the change and reloads without clearing the container. The
     * delete handler in createRowView follows with clearAndReload, which empties the container and
     * rebuilds it.
     */
    public void deleteCategory(String rowId) {
        db.deleteCategory(rowId);

        prefs.pushCloudChange(rowId, CloudSync.SyncTable.CATEGORIES);

        reloadList();

    }

    public void findViews() {
        enterTaskText = (EditText) findViewById(R.id.TextEnterTask);
        container = (LinearLayout) findViewById(R.id.llContainer);
    }

    /**
     * Builds one row and sets its look and handlers by row type. Categories get a delete control
     * and open EditCategory; goals get a breadcrumb line and an icon and open EditGoal. Both get a
     * focus label.
     */
    public View createRowView(final TaskRow row) {

        View v = inflater.inflate(R.layout.list_item_edit_categories, null);
        v.setBackgroundResource(0);
        View llTitleHolder = v.findViewById(R.id.llTitleHolder);

        TextView labelFocus = (TextView) v.findViewById(R.id.btnFocus);
        TextView labelTitle = (TextView) v.findViewById(R.id.listField1);
        TextView labelTitleParent = (TextView) v.findViewById(R.id.txtParent);

        labelTitle.setTypeface(titleTypeface);
        labelTitleParent.setTypeface(parentTypeface);

        labelTitle.setText(row.title);

        labelTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);

        labelTitle.setTypeface(ViewUtils.getRobotoRegular(this));

        labelTitleParent.setTypeface(ViewUtils.getRobotoRegular(this));
        labelTitleParent.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);

        labelTitle.setTextColor(this.textColor);

        labelTitleParent.setTextColor(this.textColor);

        View btn = v.findViewById(R.id.btnDel);
        // This icon starts hidden and is shown only for goal rows that have an id.
        ImageView imgDel = (ImageView) v.findViewById(R.id.imgGoalIcon);
        imgDel.setVisibility(View.INVISIBLE);

        if (!Settings.isLightTheme()) {
            imgDel.setImageResource(R.drawable.icon_goal_small_grey);
        }

        ImageView imgBtnDel = (ImageView) v.findViewById(R.id.btnDel);
        if (imgBtnDel != null) {
            if (!Settings.isLightTheme()) {
                imgBtnDel.setImageResource(R.drawable.cross_25_greylight);
            }
        }

        // Category rows that still have tasks keep the delete control invisible, so only empty
        // categories can be deleted from here.
        if (row.type == TaskRow.RowType.Categories) {
            labelTitleParent.setVisibility(View.GONE);
            btn.setVisibility(View.VISIBLE);
            if (row.hasTasks) {
                btn.setVisibility(View.INVISIBLE);
            }

            llTitleHolder.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    // The unsorted category can't be opened for editing.
                    if (!row.title.equals(Categories.this
                            .getString(R.string.unsorted))) {

                        editCategory(row.id, row.title);
                    }
                }
            });

            btn.setOnTouchListener(new TouchFeedbackListener(new ChoiceListener() {
                @Override
                public void onChoice(Object o) {
                    DateTimeUtils.logMessage("ONCLICK DELET");
                    deleteCategory(row.id);
                    clearAndReload();
                }
            }, 0, R.color.OrangeLight2));
        } else if (row.type == TaskRow.RowType.Goals) {
            btn.setVisibility(View.INVISIBLE);

            // The goal's breadcrumb; an empty result hides the parent line.
            String parentTitle = prefs.getBreadcrumb(row.id, false);
            if (parentTitle.length() > 0) {
                labelTitleParent.setText(parentTitle);
                labelTitleParent.setVisibility(View.VISIBLE);
            } else
                labelTitleParent.setVisibility(View.GONE);

            if (row.id != null && row.id.length() > 0) {
                imgDel.setVisibility(View.VISIBLE);

                // Goals at priority three, which the focus toggle writes, or with a child that
                // PlanFutureEntry.hasAnyChildWith reports, are drawn bold.
                if (db.isGoalPriorityThree(row.id) || PlanFutureEntry.hasAnyChildWith(db, row.id)) {
                    labelTitle.setTypeface(ViewUtils.getRobotoBold(this));
                    labelTitleParent.setTypeface(ViewUtils.getRobotoBold(this));
                    labelTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                }

            } else
                imgDel.setVisibility(View.INVISIBLE);

            llTitleHolder.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    // clearAndReload runs right after the edit screen is started, and onResume
                    // rebuilds the list again when this activity returns.
                    editGoal(row.id);
                    clearAndReload();
                }
            });

        }

        labelFocus.setTypeface(buttonTypeface);
        labelFocus.setBackgroundResource(0);
        final int colorNoFocus = Settings.getHexColor(false);
        final int colorFocus = Settings.getHexColor(true);

        DateTimeUtils.logMessage("CAT " + row.title);
        DateTimeUtils.logMessage("CAT HAS FOCUS" + row.isFocused());
        // The label color reflects the focus flag as it was when the row was built.
        if (row.isFocused()) {

            labelFocus.setTextColor(colorFocus);
        } else {
            labelFocus.setTextColor(colorNoFocus);
        }

        // Rows without an id can't be focused, so their focus label is hidden.
        if (!DateTimeUtils.isNotEmpty(row.id)) {

            labelFocus.setVisibility(View.INVISIBLE);
        }

        labelFocus.setOnTouchListener(new TouchFeedbackListener(new ChoiceListener() {
            @Override
            public void onChoice(Object o) {

                // Marked rows open the time span dialog instead of toggling. Category ids are
                // passed with a cat_ prefix; goal ids are passed as they are.
                if (row.isMarked()) {
                    String markedId;
                    if (row.type == TaskRow.RowType.Categories) {
                        markedId = "cat_" + row.id;
                    } else {
                        markedId = row.id;
                    }

                    Step1_myFocus.showTimeSpanDialog(Categories.this, db, markedId);

                } else {
                    // Toggles focus between 1 and 0 and recolors the label at once, without
                    // rebuilding the row.
                    if (!row.isFocused()) {
                        row.focus = 1;
                        labelFocus.setTextColor(colorFocus);
                    } else {
                        row.focus = 0;
                        labelFocus.setTextColor(colorNoFocus);
                    }

                    if (row.isCategory()) {
                        db.setCategoryFocus(row.focus, row.id);
                    } else if (row.isGoal()) {
                        // Goals store focus as priority: 3 when focused and 1 when not. The bold
                        // styling that priority three triggers appears only after the next reload.
                        int prio = row.isFocused() ? 3 : 1;
                        db.updateGoalPriority(row.id, prio);
                    }
                }
            }
        }, 0, R.drawable.bg_shape_selector_cornered_newlight));
        return v;
    }

    public void hideKeyboard(EditText editText) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    /**
     * Opens a cursor, builds and sorts the rows, then appends four groups from filterRows with the
     * flag pairs (true,true), (true,false), (false,true) and (false,false), in that order. It adds
     * to whatever the container already holds and closes the cursor at the end.
     */
    public void reloadList() {
        initLoader();
        Cursor c = categoryLoader.openCursor();
        List<TaskRow> myList = categoryLoader.buildRows(c);
        List<TaskRow> allList = categoryLoader.sortRows(myList);

        List<TaskRow> rowsCat1 = categoryLoader.filterRows(allList, true, true);
        List<TaskRow> rowsCat2 = categoryLoader.filterRows(allList, true, false);
        List<TaskRow> rowsGoal1 = categoryLoader.filterRows(allList, false, true);
        List<TaskRow> rowsGoal2 = categoryLoader.filterRows(allList, false, false);

        addRows(rowsCat1);
        addRows(rowsCat2);
        addRows(rowsGoal1);
        addRows(rowsGoal2);

        if (c != null) {
            c.close();
        }
    }

    public void exitScreen() {
        finish();
    }

    /**
     * Empties the container before rebuilding so rows aren't duplicated, and resets the text field
     * and keyboard.
     */
    public void clearAndReload() {
        enterTaskText.setText("");
        hideKeyboard(enterTaskText);
        container.removeAllViews();
        reloadList();
    }

    /**
     * Dark themes use a grey add image. A tap with text adds a category; a tap on an empty field
     * opens the keyboard instead.
     */
    public void setupAddButton() {
        Button btn = (Button) findViewById(R.id.btnAdd);

        int addBackgroundImage = 0;
        if (!Settings.isLightTheme()) {
            addBackgroundImage = R.drawable.btn_addreminder_grey;
        } else {
            addBackgroundImage = R.drawable.btnadd;
        }

        btn.setBackgroundResource(addBackgroundImage);
        final int imageId = addBackgroundImage;
        btn.setOnTouchListener(new TouchFeedbackListener(new ChoiceListener() {
            @Override
            public void onChoice(Object o) {
                String title = enterTaskText.getText().toString();
                if (title.length() > 0) {
                    addCategory(title);
                    enterTaskText.setText("");
                    hideKeyboard(enterTaskText);
                } else {
                    showKeyboard(enterTaskText);
                }
            }
        }, imageId, R.drawable.btnadd_pressed));
    }

    public void setupHeader() {

        ChoiceListener act = new ChoiceListener() {
            @Override
            public void onChoice(Object o) {
                exitScreen();
            }
        };
        HeaderStyler.setupTitle(this, this.getString(R.string.EditCategories), act);

    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // db must be open and density set before initLoader. prefs is created a second time after
        // the database opens, and verifyDatabaseIfNeeded runs on that second instance. The
        // inflater is set last, still before onResume builds any rows.
        super.onCreate(savedInstanceState);

        prefs = new AppController(this);
        settings = new AppSettings(this);
        setRequestedOrientation(settings.getOrientationCode());

        db = new EgoTimerDatabase(this);
        db.open();
        prefs = new AppController(this);
        prefs.verifyDatabaseIfNeeded();
        titleTypeface = ViewUtils.getRobotoMedium(this);
        buttonTypeface = ViewUtils.getRobotoBold(this);
        parentTypeface = ViewUtils.getRobotoRegular(this);

        screenWidth = ViewUtils.getWindowWidth(this);
        density = getResources().getDisplayMetrics().density;

        initLoader();
        setLayout();
        findViews();

        View back = findViewById(R.id.mainll1);
        back.setBackgroundResource(Settings.getSettingsBackground());

        setupEnterKey();

        setupAddButton();

        setupHeader();

        KeyboardUtil.hideKeyboardDelayed(this, this.enterTaskText);
        inflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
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

        // Rebuilds the list each time the screen comes to the front, including after returning
        // from the edit screens.
        refresh();

    }
    /**
     * An Enter key-down is always consumed and hides the keyboard; with empty text nothing is
     * added. Other keys pass through.
     */
    public void setupEnterKey() {
        ViewStyler.styleEditText(enterTaskText);
        hideKeyboard(enterTaskText);
        DateTimeUtils.applyDefaultLengthFilter(enterTaskText);

        enterTaskText.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // If the event is a key-down event on the "enter" button
                if (event.getAction() == KeyEvent.ACTION_DOWN
                        && keyCode == KeyEvent.KEYCODE_ENTER) {
                    String title = enterTaskText.getText().toString();
                    if (title.length() > 0) {
                        addCategory(title);
                    }
                    hideKeyboard(enterTaskText);
                    return true;
                }
                return false;
            }
        });
    }

    public void setLayout() {
        setContentView(R.layout.categories);
    }

    public void showKeyboard(EditText editText) {
        KeyboardUtil.showKeyboard(this, editText);
    }

    /**
     * Passes the goal id under RowId, the same key editCategory uses.
     */
    public void editGoal(String rowId) {
        Intent intent = new Intent(this, EditGoal.class);
        Bundle bundle = new Bundle();
        bundle.putString("RowId", rowId);
        intent.putExtras(bundle);
        startActivityForResult(intent, 12);
    }

    public void refresh() {
        clearAndReload();
    }
}
