/*
 * Presents a themed chooser screen. onCreate prepares settings, orientation, an opened database
 * and pixel sizes. Each onResume rebuilds the whole layout through setupLayout, which sets the
 * content view, the themed backgrounds and the headline, then calls refresh. refresh clears the
 * container before loadItems runs. Both onPause and onResume replace the window transition with
 * fade animations.
 */
package com.selnevik.egoTimer.SideActivities;

import android.app.Activity;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selnevik.egoTimer.AppController;
import com.selnevik.egoTimer.EgoTimerDatabase;
import com.selnevik.egoTimer.Settings;
import com.selnevik.egoTimerPlus.R;

import app.ui.ViewUtils;
import app.util.AppSettings;

public class AllItemsChooser extends Activity {

    AppSettings settings;
    AppController dataHelper;

    EgoTimerDatabase database;
    LinearLayout container;

    /**
     * Name of the intent extra looked up in setupLayout.
     */
    String chooseType = "CHOOSE_TYPE";


    /**
     * Pixel equivalents of 1, 10 and 20 dp, computed for this device in onCreate through
     * ViewUtils.dpToPx.
     */
    int dpOne;
    int dpTen;
    int dpTwenty;


    /**
     * The container is emptied first, so repeated refreshes start loadItems from a blank container
     * instead of appending to old views.
     */
    public void refresh() {
        container.removeAllViews();


        loadItems();
    }

    public void loadItems()
    {

    }


    /**
     * Called on every resume, so the content view and the container reference are replaced each
     * time. container must be assigned before refresh runs, because refresh clears it.
     */
    public void setupLayout() {

        setContentView(R.layout.cleanup_tasks);

        findViewById(R.id.mainll1).setBackgroundResource(Settings.getMainBackgroundRes());

        TextView headline = (TextView) findViewById(R.id.TextViewEditTask);
        headline.setText(getString(R.string.Choose));


        container = (LinearLayout)findViewById(R.id.llContainer);
        container.setBackgroundResource(Settings.getThemeBackgroundRes());

        getIntent().hasExtra(chooseType);

        refresh();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);

        dataHelper = new AppController(this);

        settings = new AppSettings(this);
        setRequestedOrientation(settings.getOrientationCode());

        // database helper
        database = new EgoTimerDatabase(this);
        // Opens the database connection that this screen holds in the database field.
        database.open();
        settings = new AppSettings(this);

        dpOne = ViewUtils.dpToPx(this, 1);
        dpTen = ViewUtils.dpToPx(this, 10);
        dpTwenty = ViewUtils.dpToPx(this, 20);




    }

    @Override
    public void onPause() {
        super.onPause();
        // A fade transition is applied when the user leaves this screen.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    public void onResume() {


        super.onResume();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);


        // The layout is rebuilt on every resume rather than once in onCreate, so coming back to
        // this screen reloads its contents.
        setupLayout();
    }

}
