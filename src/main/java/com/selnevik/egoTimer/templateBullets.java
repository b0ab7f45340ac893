/*
 * Shows the bullet items of one life category as tappable rows, each with its translated title
 * followed by smiley icons built from that bullet's sub-entry submissions. onCreate opens the
 * database, reads the user key and computes pixel paddings. onResume then calls refreshView, which
 * reads the intent extras, sets the layout and heading, and has loadBullets add one row per
 * bullet. Tapping a row marks the bullet with touchBullet and opens templateMyLife for it. When
 * the category has no bullets, the screen starts a sync, shows a toast and opens myLife instead.
 */
package com.selnevik.egoTimer;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.util.AppSettings;
import app.util.DeviceUtils;

import com.selnevik.egoTimerPlus.R;

import app.ui.HeaderStyler;
import app.ui.ViewUtils;

import app.callback.Callback;

import java.util.ArrayList;
import java.util.List;

public class templateBullets extends Activity {

    /**
     * Opened in onCreate and then used by loadBullets, getSmileyStates and the row click
     * listeners.
     */
    EgoTimerDatabase db;
    /**
     * Category key from the "parent" extra, or "" when the extra is absent. It selects the heading
     * and the bullet query, and is forwarded to templateMyLife.
     */
    String parentType;
    String userKey;
    AppController loader;
    String origin;
    int textColor;
    AppSettings settings;

    /**
     * Pixel values for 10, 20 and 30 dp, set in onCreate. onCreate runs before onResume, so they
     * are ready when refreshView builds rows.
     */
    int smallPadding;
    int mediumPadding;
    int largePadding;

    /**
     * Create a styled TextView for a bullet row.
     */
    private TextView createBulletView(String title) {
        TextView tvBullet = new TextView(this);
        tvBullet.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        tvBullet.setPadding(mediumPadding, smallPadding, mediumPadding, smallPadding);
        tvBullet.setTextColor(textColor);
        tvBullet.setBackgroundResource(R.color.alpha1a);
        tvBullet.setText(ViewUtils.translateLabel(title));

        return tvBullet;
    }

    private void closeScreen() {
        this.finish();
    }

    private void listenForClose() {
        HeaderStyler.setupDoneButton(this, new Callback() {
            @Override
            public void onResult(Object result) {
                closeScreen();
            }
        });
    }

    /**
     * Returns one value per sub-entry row: the index 0 to 2 of the submission within the
     * slash-separated entries string, or -1 when there is no submission or no match. For example,
     * entries "a/b/c" with submission "b" gives 1. Only the first three parts are compared, and
     * rows are read from the cursor's current position.
     */
    public List<Integer> getSmileyStates(String bulletKey) {
        List<Integer> list = new ArrayList<Integer>();

        Cursor bulletCur = db.fetchBulletSubEntries(bulletKey, userKey);
        if (bulletCur != null) {

            if (bulletCur.getCount() > 0) {
                int colSubmission = bulletCur.getColumnIndex("sbsubmission");
                int colEntries = bulletCur.getColumnIndex("sbentries");
                // Each row adds exactly one value, so the list size equals the number of rows
                // read.
                while (!bulletCur.isAfterLast()) {
                    int tmp = -1;
                    String val = bulletCur.getString(colSubmission);
                    String entries = bulletCur.getString(colEntries);
                    // A null or empty submission leaves tmp at -1, and loadBullets draws no icon
                    // for it.
                    if (val != null && val.length() > 0) {
                        String[] sp = entries.split("/");
                        for (int a = 0; a < 3; a++) {
                            if (sp[a].equals(val)) {
                                tmp = a;
                                break;
                            }
                        }

                    }

                    list.add(tmp);
                    bulletCur.moveToNext();
                }
            }

            // The cursor is closed whenever it is non-null, including when it has zero rows.
            bulletCur.close();
        }

        return list;
    }

    /**
     * Queries the bullets for parentType and userKey, and appends one horizontal row per bullet to
     * llContainer.
     */
    public void loadBullets() {
        Cursor cur = db.getBullets(parentType, userKey);
        if ((cur != null) && (cur.getCount() > 0)) {
            LinearLayout llContainer = (LinearLayout) findViewById(R.id.llContainer);

            cur.moveToFirst();
            while (!cur.isAfterLast()) {
                String mTitle = cur.getString(cur.getColumnIndex("title"));
                String bulletKey = cur.getString(cur.getColumnIndex("_id"));

                LinearLayout row = new LinearLayout(this);
                row.setGravity(Gravity.CENTER_VERTICAL);
                // Only the first row gets the 30 dp top padding, which separates the list from the
                // heading.
                if (cur.isFirst()) {
                    row.setPadding(mediumPadding, largePadding, smallPadding, smallPadding);
                } else {
                    row.setPadding(mediumPadding, smallPadding, smallPadding, smallPadding);
                }
                row.addView(createBulletView(mTitle));
                row.setBackgroundResource(0);

                // The smiley lookup is keyed by the bullet's title string.
                List<Integer> tmpList = getSmileyStates(mTitle);
                for (Integer tmp : tmpList) {
                    // -1 adds nothing. 0, 1 and 2 map to the sad, plain and smile icons, and sad
                    // also covers any other value.
                    if (tmp != -1) {
                        int icon = R.drawable.smiley_sad;
                        if (tmp == 0) {
                            icon = R.drawable.smiley_sad;
                        } else if (tmp == 1) {
                            icon = R.drawable.smiley_plain;
                        } else if (tmp == 2) {
                            icon = R.drawable.smiley_smile;
                        }
                        ImageView imgView = new ImageView(this);
                        imgView.setImageResource(icon);
                        LinearLayout.LayoutParams iparams = new LinearLayout.LayoutParams(
                                android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
                                android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
                        // Each icon is offset by 20 dp from the element before it in the row.
                        iparams.leftMargin = mediumPadding;
                        imgView.setLayoutParams(iparams);
                        row.addView(imgView);
                    }
                }

                llContainer.addView(row);
                bindRowClick(row, mTitle, bulletKey);
                cur.moveToNext();
            }
        } else {
            // No data yet: start loading and go back to the overview
            loader.startSyncServiceIfIdle();
            Toast.makeText(this, "Data loading, check back later!", Toast.LENGTH_SHORT).show();
            Intent myIntent = new Intent(this, myLife.class);
            startActivity(myIntent);
        }

        // The cursor is closed in both branches as long as the query returned one.
        if (cur != null) {
            cur.close();
        }
    }

    /**
     * Builds the intent once per row at bind time, carrying bulletRowId, parent and a fixed origin
     * of "myLife". A click calls touchBullet before starting templateMyLife.
     */
    public void bindRowClick(View row, String title, final String bulletKey) {
        final Intent myIntent = new Intent(this, templateMyLife.class);

        Bundle b = new Bundle();
        b.putString("bulletRowId", bulletKey);
        b.putString("parent", parentType);
        b.putString("origin", "myLife");
        myIntent.putExtras(b);

        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                db.touchBullet(bulletKey);
                startActivity(myIntent);
            }
        });
    }

    /**
     * Runs on every resume. setContentView replaces the previous layout, so rows from an earlier
     * pass are not duplicated.
     */
    public void refreshView() {

        // Missing extras fall back to "", so the equals checks below never see null.
        if (getIntent().hasExtra("origin")) {
            origin = getIntent().getExtras().getString("origin");
        } else {
            origin = "";
        }

        if (getIntent().hasExtra("parent")) {
            parentType = getIntent().getExtras().getString("parent");
        } else {
            parentType = "";
        }

        textColor = Color.WHITE;
        setContentView(R.layout.sideactivity_scaffold);

        ViewUtils.setHorizontalMargins(findViewById(R.id.btnBack), findViewById(R.id.scrollView1), settings, this);


        findViewById(R.id.mainll1);

        LinearLayout llContainer = (LinearLayout) findViewById(R.id.llContainer);
        llContainer.setPadding(mediumPadding, smallPadding, mediumPadding, smallPadding);

        TextView tvHeading = (TextView) findViewById(R.id.TextViewEditTask);
        int resID = R.string.myBody;
        String title = getString(resID);
        // Any unmatched parentType, including "", keeps the myBody heading.
        if (parentType.equals("myBody")) {

            title = getString(resID);
        } else if (parentType.equals("myMind")) {
            resID = R.string.myMind;
            title = getString(resID);

        } else if (parentType.equals("myBeloved")) {
            resID = R.string.myBeloved;
            title = getString(resID);

        } else if (parentType.equals("myMoney")) {
            resID = R.string.myMoney;
            title = getString(resID);

        }
        tvHeading.setText(ViewUtils.translateLabel(title));
        tvHeading.setTextColor(textColor);

        loadBullets();

        listenForClose();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Only setup happens here. The views are built in onResume, so the list reloads each time
        // the screen returns to the foreground.
        super.onCreate(savedInstanceState);
        loader = new AppController(this);
        settings = new AppSettings(this);
        setRequestedOrientation(settings.getOrientationCode());

        db = new EgoTimerDatabase(this);
        // The database has to be open before onResume runs the queries in refreshView.
        db.open();

        DeviceUtils du = new DeviceUtils(this);

        userKey = du.getUserKey();

        smallPadding = ViewUtils.dpToPx(this, 10);
        mediumPadding = ViewUtils.dpToPx(this, 20);
        largePadding = ViewUtils.dpToPx(this, 30);


    }

    @Override
    public void onPause() {
        super.onPause();
        // Applies the fade transition both when leaving and when returning to this screen.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    public void onResume() {
        super.onResume();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        refreshView();
    }

}
