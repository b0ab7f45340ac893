/*
 * Keeps a list of spare-time activities in the app database and moves on to the next screen
 * according to the "origin" extra. onCreate reads the extras and builds one of two scaffolds.
 * Every onResume then runs loadSettings, which rewires the input field, buttons and suggestions
 * entry and rebuilds the list through refreshAll, refreshLayout and populateList. Adding (by the
 * add button or Enter) and deleting both write to the database and then rebuild the whole list.
 * "DF" steps forward in a numbered sequence, "DF_Edit" opens assignTime, and any other origin
 * finishes, sometimes with a result; onStop pushes the spare-time table to the cloud.
 */
package com.selnevik.egoTimer;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selnevik.egoTimer.Cloud.CloudSync;
import com.selnevik.egoTimer.SideActivities.Suggestions;
import com.selnevik.egoTimerPlus.R;

import app.ui.EditViewHelper;
import app.ui.HeaderStyler;
import app.ui.KeyboardUtil;
import app.ui.TouchFeedbackListener;
import app.ui.ViewUtils;

import app.util.DateTimeUtils;

import app.dialog.ItemsDialog;

import app.feature.FeatureFlag;

import app.callback.Callback;

import java.util.ArrayList;

public class MySpareTime extends Activity_Template1 {

    EditText inputField;

    Button speakButton3;

    TextView explanationView;

    /**
     * listLayout holds one row per stored entry and is emptied on every rebuild; suggestionsLayout
     * is the tappable entry that leads to the suggestions screen.
     */
    LinearLayout listLayout, suggestionsLayout;

    private void refreshLayout() {
        // Cleared first because populateList only appends rows; without this every refresh would
        // show each entry again below the old ones.
        listLayout.removeAllViews();

        // In loadSettings this runs after findExplanationViews, so for "DF" this background
        // replaces the gradient chosen there.
        if (Settings.isSmallLayout() || origin.equals("DF")) {
            listLayout.setBackgroundResource(R.drawable.bg_shape_app_alpha_newlight);
        } else
            listLayout.setBackgroundResource(R.color.WhiteYellow2);

        explanationView.setText(getString(R.string.ActivitiesIwantToPursue));
        if (!origin.equals("DF"))
            explanationView.setTextColor(EditViewHelper.getGreyOrWhite());
        populateList();
    }

    /**
     * Starts as the grey-or-white helper colour; setupLayout replaces it with white for "DF", and
     * populateList gives it to every row's text.
     */
    int textColor = EditViewHelper.getGreyOrWhite();

    private void setupAddButton() {
        Button addNewSpareTime1 = (Button) findViewById(R.id.btnAddSpareTime);

        int buttonBgResId = R.drawable.btnadd;
        // The grey icon is used only on a large layout outside "DF"; the same check picks the grey
        // delete icon in populateList.
        if (!Settings.isSmallLayout() && !origin.equals("DF"))
            buttonBgResId = R.drawable.btnadd_grey;

        addNewSpareTime1.setBackgroundResource(buttonBgResId);

        // TouchFeedbackListener gets the normal and pressed drawables and runs the callback; empty
        // text adds nothing, non-empty text is saved and the field cleared.
        addNewSpareTime1.setOnTouchListener(new TouchFeedbackListener(new Callback() {
            @Override
            public void call(Object Result) {

                String spareTime = inputField.getText().toString();
                if (spareTime.length() > 0) {
                    addSpareTime(spareTime);
                    inputField.setText("");
                }

            }
        }, buttonBgResId, R.drawable.btnadd_pressed));
    }

    private void setupBackCallback() {
        HeaderStyler.setupDoneButton(this, new Callback() {
            @Override
            public void call(Object Result) {
                openNextScreen();
            }
        });
    }

    private void openSuggestions() {
        Intent intent = new Intent(this, Suggestions.class);
        Bundle extras = new Bundle();
        // Suggestions receives the origin, the step number and fixed category keys, so it can tell
        // which screen and category to offer items for.
        extras.putString("origin", origin);
        extras.putString("ParentofBullet", "mySpareTime");
        extras.putString("suggestionsCategory", "Do");
        extras.putString("dfNumbering", dfNumbering);
        extras.putString("suggestionsParent", "mySpareTimeActivities");
        intent.putExtras(extras);
        startActivity(intent);
    }

    @Override
    public void openMainMenu(boolean btnAnimation) {

    }

    @Override
    public void onAdderSubmit(String result, boolean star, boolean autoFillProperties) {
        saveAdderInput(result);

    }

    /**
     * Saves the text under the "myActivities" category, then rebuilds the list so the new row
     * shows at once.
     */
    public void addSpareTime(String string) {
        database.open();

        database.saveSpareTime(string, "myActivities");

        refreshAll();
    }

    /**
     * Counts the rows fetchNewSpareTimes returns; openNextScreen uses a count above zero to decide
     * whether to ask for the spare-time dialog.
     */
    public int getSpareTimeCount() {
        database.open();

        Cursor cursor = database.fetchNewSpareTimes();

        int count = cursor.getCount();
        cursor.close();

        return count;
    }

    /**
     * The row id comes from the delete icon's tag; after marking the row, the list is rebuilt from
     * a fresh query.
     */
    public void deleteSpareTime(String rowId) {
        database.open();

        database.markSparetimeDeleted(rowId);

        refreshAll();
    }

    public void findExplanationViews() {
        explanationView = (TextView) findViewById(R.id.txtExplanation);
        listLayout = (LinearLayout) findViewById(R.id.llList1);
        if (origin.equals("DF")) {
            listLayout.setBackgroundResource(R.drawable.gradient_royal_blue1);
        } else if (!Settings.isSmallLayout())
            listLayout.setBackgroundResource(R.color.WhiteYellow2);

        suggestionsLayout = (LinearLayout) findViewById(R.id.btnSuggestions);
    }

    public void populateList() {
        database.open();

        Cursor columns = database.fetchNewSpareTimes();

        if (columns == null)
            return;

        // Reads the cursor's current row and advances until it passes the last row, building one
        // horizontal row (title plus delete icon) per entry.
        while (!columns.isAfterLast()) {

            final String title = columns.getString(columns.getColumnIndex("title"));
            final String rowId = columns.getString(columns.getColumnIndex("_id"));

            LinearLayout parentLayout = new LinearLayout(this);
            int padding = 5;
            parentLayout.setPadding(padding, padding, padding, padding);
            parentLayout.setPadding(padding, padding, padding, padding);
            parentLayout.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams parentParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, 0.0f);
            parentLayout.setLayoutParams(parentParams);

            TextView excelsus = new TextView(this);
            excelsus.setText(title);
            excelsus.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            excelsus.setTextColor(textColor);

            excelsus.setPadding(padding, padding, padding, padding);

            ImageView btnDelete = new ImageView(this);

            // The row id is kept in the view tag, and the click listener reads it back from the
            // clicked view to know which entry to delete.
            btnDelete.setTag(rowId);

            int deleteIcon = R.drawable.cross_25;
            if (!Settings.isSmallLayout() && !origin.equals("DF")) {
                deleteIcon = R.drawable.cross_25_grey;
            }

            btnDelete.setImageResource(deleteIcon);
            btnDelete.setPadding(padding, padding, padding, padding);
            btnDelete.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    final String rowId = (String) v.getTag();

                    deleteSpareTime(rowId);
                }
            });

            parentLayout.addView(excelsus);
            parentLayout.addView(btnDelete);

            listLayout.addView(parentLayout);

            columns.moveToNext();
        }

        columns.close();

    }

    @Override
    public void refreshAfter(String origin) {

    }

    /**
     * Where the user goes next depends on origin; the header's next or done button and nothing
     * else calls this, since onBackPressed only finishes.
     */
    public void openNextScreen() {
        if (origin.equals("DF")) {

            final AppController appController1 = new AppController(this);

            appController1.openMyFocus();

            Intent intent = new Intent(this, appController1.nextActivity);
            // The next screen receives this screen's step number plus one.
            appController1.extras.putString("dfNumbering", nextDfNumbering());
            intent.putExtras(appController1.extras);
            startActivity(intent);
        } else if (origin.equals("DF_Edit")) {
            Intent intent = new Intent(this, assignTime.class);
            Bundle extras = new Bundle();
            int spareTimes = getSpareTimeCount();
            if (spareTimes > 0) {
                extras.putString("action", "showSpareTimeDialog");
            }
            extras.putString("dfNumbering", dfNumbering);
            intent.putExtras(extras);
            startActivity(intent);
        } else {
            // Only an "AssTime_Main" caller gets a result, and only when at least one entry
            // exists; with none, finish returns without setting a result.
            if (origin.equals("AssTime_Main")) {
                Intent intent = new Intent();
                int spareTimes = getSpareTimeCount();
                if (spareTimes > 0) {
                    intent.putExtra("action", "showSpareTimeDialog");
                    setResult(RESULT_OK, intent);
                }
            }
            finish();
        }
    }

    public String nextDfNumbering() {
        // dfNumbering must be a decimal integer string, e.g. "3" gives "4"; the empty default from
        // readIntentExtras would make parseInt throw NumberFormatException.
        return Integer.toString(Integer.parseInt(dfNumbering) + 1);
    }

    public void refreshAll() {
        refreshLayout();
    }

    public void setupDfHeader() {

    }

    public void setupDfCallback() {
        Callback doNext = new Callback() {
            @Override
            public void call(Object result) {
                openNextScreen();
            }
        };

        // The next button is wired with the origin, and tapping it leads into openNextScreen.
        HeaderStyler.setupNextButton(this, origin, doNext);

    }

    public void hideSpeakButton() {
        speakButton3 = (Button) findViewById(R.id.btnSpeakSpareTime);
        speakButton3.setVisibility(View.GONE);
    }

    @Override
    public void setAdderOpen(boolean open, boolean justClose) {

    }

    public void setupSuggestionsButton() {
        int drawable1;
        int drawable1Dark;
        if (!origin.equals("DF")) {
            drawable1 = EditViewHelper.getAlphaBackground();
            drawable1Dark = EditViewHelper.getSelectorBackground();

        } else {

            drawable1 = R.drawable.bg_shape_app_alpha7;
            drawable1Dark = R.drawable.bg_shape_red_0corner;
        }

        if (!origin.equals("DF")) {
            ((TextView) findViewById(R.id.txtSuggestions)).setTextColor(EditViewHelper
                    .getGreyOrWhite());
        }
        suggestionsLayout.setBackgroundResource(drawable1);
        // When the suggestions feature must be paid for, the tap opens the freemium screen instead
        // of Suggestions.
        suggestionsLayout.setOnTouchListener(new TouchFeedbackListener(new Callback() {
            @Override
            public void call(Object Result) {
                if (!cloudSync.shouldMonetize(FeatureFlag.SUGGESTIONS))
                    openSuggestions();
                else
                    cloudSync.openFreemium();

            }
        }, drawable1, drawable1Dark));

    }

    public void setupInputField(String text) {
        if (!origin.equals("DF"))
            EditViewHelper.styleEditText(inputField);
        KeyboardUtil.hideKeyboard(this, inputField);

        DateTimeUtils.applyDefaultLengthFilter(inputField);
        inputField.setText(text);
        inputField.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                int action = event.getAction();
                // Action 0 is KeyEvent.ACTION_DOWN, so each Enter press adds the text once, and
                // returning true consumes that key-down.
                if (action == 0) {
                    if (keyCode == KeyEvent.KEYCODE_ENTER) {

                        String spareTime = inputField.getText().toString();
                        if (spareTime.length() > 0) {
                            addSpareTime(spareTime);
                            inputField.setText("");
                        }
                        return true;

                    }
                }
                return false;
            }
        });

        // loadSettings calls hideSpeakButton after this, so the speak button ends hidden even when
        // it is set up here.
        if (!origin.equals("DF") && !origin.equals("DF_Edit"))
            initSpeakButton();
    }

    public void readIntentExtras() {
        if (getIntent().hasExtra("origin")) {
            origin = getIntent().getExtras().getString("origin");
        } else
            origin = "";

        if (getIntent().hasExtra("suggestionText")) {
            suggestionText = getIntent().getExtras().getString("suggestionText");

            // A suggestion passed in is saved only on a fresh start; on recreation from saved
            // state the same intent would otherwise save it a second time.
            if (suggestionText != null && suggestionText.length() > 0 && !restoredState) {
                database.saveSpareTime(suggestionText, "myActivities");
            }

        } else
            suggestionText = "";

        if (getIntent().hasExtra("dfNumbering")) {
            dfNumbering = getIntent().getExtras().getString("dfNumbering");
        } else
            dfNumbering = "";
    }

    String suggestionText;

    /**
     * True when onCreate received saved state; onCreate sets it before readIntentExtras, which
     * reads it.
     */
    boolean restoredState;

    String dfNumbering;

    public void setupLayout() {
        if (origin.equals("DF")) {
            setContentView(R.layout.df_scaffold);
            HeaderStyler.setNumberingText(this, dfNumbering);

            setupDfHeader();
            setupDfCallback();

            // Records this screen as the last step the sequence reached.
            prefs.setLastActivityStartMyDay("MySpareTime");
        } else {
            setContentView(R.layout.derstandard_scaffold);
            findViewById(R.id.mainll1).setBackgroundResource(Settings.getProfiRedColorRes());

            findViewById(R.id.llActionBar).setVisibility(View.GONE);
            setupBackCallback();

            if (origin.equals("DF_Edit")) {
                findViewById(R.id.llActionBar).setVisibility(View.GONE);
                TextView txtMyBullet = (TextView) findViewById(R.id.txtMyBullet);
                txtMyBullet.setText(getString(R.string.mySpareTime));
            } else {
                initToDoButton();
                initCalendarButton();
                initMainButton();
            }
        }

        LayoutInflater mInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

        LinearLayout llContainer = (LinearLayout) findViewById(R.id.llContainer);

        // Both scaffolds share the same inner content; the container is emptied first so the
        // mysparetime layout is inflated into it only once.
        llContainer.removeAllViews();

        mInflater.inflate(R.layout.mysparetime, llContainer);

        TextView txtMyBullet = (TextView) findViewById(R.id.txtMyBullet);
        txtMyBullet.setText(getString(R.string.mySpareTime));

        if (!origin.equals("DF"))
            textColor = EditViewHelper.getGreyOrWhite();
        else
            textColor = Color.WHITE;

    }

    public void showSpeechMatches(final String[] speechInputTemp) {
        final ItemsDialog dialog = new ItemsDialog(this);
        Callback openCallback = new Callback() {
            @Override
            public void call(Object Result) {
                // The dialog passes the index of the chosen match, e.g. 1 picks the second
                // recognised phrase.
                int i = (Integer) Result;
                String speechInput = speechInputTemp[i];

                // The phrase is appended after any text already typed rather than replacing it.
                inputField.append(speechInput);

                dialog.dismiss();
            }
        };
        dialog.create(getString(R.string.DidYouMean), speechInputTemp, openCallback).show();
    }

    @Override
    public void initMainButton() {
        super.initMainButton();
        mainButton.setImageResource(Settings.getMylifePaleRes(prefs.isTablet()));

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful result with request code 124 is read; its EXTRA_RESULTS list becomes
        // the array of phrases offered in the choice dialog.
        if (requestCode == 124 && resultCode == RESULT_OK) {
            ArrayList<String> thoseThings = data
                    .getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);

            String[] speechInputTemp = thoseThings
                    .toArray(new String[thoseThings.size()]);

            final String[] si2 = speechInputTemp;

            showSpeechMatches(si2);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Finishes directly, so it skips openNextScreen: no result is set and the step sequence
        // does not advance.
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(prefs.getOrientationCode());
        // The layout exists before onStart binds the adder to it.
        restoredState = savedInstanceState != null;
        readIntentExtras();
        setupLayout();

    }

    @Override
    public void onPause() {
        super.onPause();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    public void onResume() {
        // The list is rebuilt on every resume through loadSettings.
        super.onResume();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        loadSettings();

    }

    @Override
    public void onStop() {
        super.onStop();

        // Pushed each time the screen stops, so additions and deletions made here are sent to the
        // cloud.
        cloudSync.pushCloudTable(CloudSync.SyncTable.SPARETIME);
    }

    /**
     * Order matters. The layout (from the extras, in onCreate) must exist before views are found, and
     * findExplanationViews must set listLayout before refreshAll fills it.
     */
    @Override
    public void loadSettings() {
        inputField = (EditText) findViewById(R.id.myEditText);
        setupInputField("");

        super.loadSettings();

        if (!origin.equals("DF")) {
            ViewUtils.setHorizontalMargins(findViewById(R.id.btnBack), findViewById(R.id.llContainer),
                    prefs, this);
        }

        findExplanationViews();
        setupAddButton();

        // Runs after setupInputField, so whatever initSpeakButton did, the speak button ends
        // hidden.
        hideSpeakButton();
        setupSuggestionsButton();

        refreshAll();

        KeyboardUtil.hideKeyboard(this, inputField);

    }

}
