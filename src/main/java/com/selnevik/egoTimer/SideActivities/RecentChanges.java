/*
 * Shows a recent-changes page with a bulleted heading and an inflated progress-reports section.
 * The section's two checkboxes read the diary and progress-report settings from AppSettings and
 * write each toggle back immediately. onCreate sets the layout before setupViews, because
 * setupViews and the checkbox setup look views up by id.
 */
package com.selnevik.egoTimer.SideActivities;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.ui.HeaderStyler;
import app.ui.ViewUtils;
import app.util.AppSettings;

import com.selnevik.egoTimerPlus.R;

public class RecentChanges extends Activity {

    LinearLayout holder;

    AppSettings preferences;

    /**
     * Headings are rendered exactly like bullet items, with a "- " prefix, bold 16sp dark-grey
     * text.
     */
    private void addHeading(int stringId) {
        String text = getString(stringId);
        addBulletItem(text);
    }

    private void addBulletItem(String text) {
        text = "- " + text;
        TextView textView = new TextView(this);
        textView.setText(text);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        textView.setTextColor(Color.DKGRAY);
        textView.setTypeface(ViewUtils.getRobotoBold(this));

        holder.addView(textView);
    }

    /**
     * The size is in dp, converted to pixels, and the spacer spans the full width.
     */
    private void addSpacer(int size) {
        View v = new View(this);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                ViewUtils.dpToPx(this, size));
        v.setLayoutParams(lp);
        holder.addView(v);
    }

    /**
     * The checkboxes are found through the activity's findViewById, so they can be set up only
     * after the inflated section has been added to holder.
     */
    private void addProgressReportsSection() {
        View v = LayoutInflater.from(this).inflate(
                R.layout.recentchanges_progress_reports, null);
        holder.addView(v);

        setupDiaryCheckbox();
        setupProgressCheckbox();
    }

    /**
     * Builds the page top to bottom: heading, progress-reports section, then a 5dp spacer.
     */
    private void setupViews() {
        holder = (LinearLayout) findViewById(R.id.llHolder);
        int spacerSize = 5;

        addHeading(R.string.ProgressReports);
        addProgressReportsSection();
        addSpacer(spacerSize);
    }

    /**
     * The saved value is applied before the listener is attached, so the initial setChecked does
     * not write back to preferences.
     */
    private void setupProgressCheckbox() {
        CheckBox chkDiary = (CheckBox) findViewById(R.id.chkEnableProgressReports);
        chkDiary.setChecked(preferences.isUseProgressReports());
        chkDiary.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                preferences.setUseProgressReports(isChecked);
            }
        });

    }

    /**
     * The saved value is set before the listener is attached, so loading the screen does not
     * trigger a write.
     */
    private void setupDiaryCheckbox() {
        CheckBox chkDiary = (CheckBox) findViewById(R.id.chkUseDiary);
        chkDiary.setChecked(preferences.isUseDiary());
        chkDiary.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                preferences.setUseDiary(isChecked);

            }
        });

    }

    public void setupTitle() {
        HeaderStyler.setupTitle(this, getString(R.string.RecentChanges), null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        preferences = new AppSettings(this);

        setContentView(R.layout.recentchanges);

        View ll1 = findViewById(R.id.mainll1);
        ll1.setBackgroundResource(R.color.GhostWhite);

        TextView txtPageHeader = (TextView) findViewById(R.id.txtHeader);
        txtPageHeader.setTypeface(ViewUtils.getRobotoBold(this));

        setupViews();
        setupTitle();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
