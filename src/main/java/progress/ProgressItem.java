/*
 * Holds one entry of a progress report, meaning its value for one day, week, month or year, plus
 * the view that shows and edits it. The date lives in dateGT as a DATE_FORMAT string, and
 * loadDetails derives year, month, week and dayOfYear from it. createView builds one cell of an
 * interval row. A tap on an editable cell goes through openItem, and the value dialogs write
 * percent or actionNumber back. They then resolve the row id in the database and pass the item to
 * the callback set with setCallback.
 */
package progress;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.callback.Callback;
import app.dialog.NumberDialog;
import app.ui.TouchFeedbackListener;
import app.util.DateTimeUtils;

import com.selnevik.egoTimer.AppController;
import com.selnevik.egoTimer.EgoTimerDatabase;
import com.selnevik.egoTimer.ProgressReport.ProgressReport;
import com.selnevik.egoTimer.Settings;
import com.selnevik.egoTimer.SideActivities.DiaryTimelineTask;
import com.selnevik.egoTimerPlus.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

/**
 * One entry of a progress report (a row of progress_items): its value for one day, week, month or
 * year, and the view that shows and edits it.
 */
public class ProgressItem {

    /**
     * Format of dateGT, both written by initForDay and parsed by loadDetails and getDateLabel.
     */
    public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    public static final int TOUCH_BG = R.drawable.bg_shape_selector;

    public String id = "";
    public String title = "";
    public String type = "";
    public String parent = "";
    public String status = ProgressReport.STATUS_NEW;
    /**
     * Kept as the text "true" or "false"; createView shows the checked box only for "true".
     */
    public String success = "false";
    /**
     * Percent and actionNumber are numbers as text; a value dialog stores "0" for an empty answer.
     */
    public String percent = "0";
    public String actionNumber = "0";
    public String dateGT = "";
    /** Table and cloud id by which resolveIdValue finds a row that has no local id yet. */
    public String lookupType = "progress_items";
    public String externalId = "";

    /**
     * Derived from dateGT by loadDetails and left unchanged when dateGT is empty; month is
     * Calendar's 0-based month.
     */
    public int year;
    public int month;
    public int week;
    public int dayOfYear;

    /**
     * Set only by createView, and only for checkbox reports.
     */
    public ImageView checkboxView;
    ProgressReport report;
    Callback callback;

    public static ProgressItem fromReport(ProgressReport report) {
        ProgressItem item = new ProgressItem();
        item.setReport(report);
        // Setting parent to the report id lets findByReportId find the item again.
        item.parent = report.id;
        item.type = report.type;
        item.title = report.title;
        return item;
    }

    public void setReport(ProgressReport report) {
        this.report = report;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /** Reads year, month, week and day of year from dateGT (local time). */
    public void loadDetails(AppController controller, ProgressReport report, boolean deep) {
        setReport(report);
        // With deep set, an item without a title takes the report's title.
        if (deep && !DateTimeUtils.isNotEmpty(title)) {
            title = report.title;
        }
        if (!DateTimeUtils.isNotEmpty(dateGT)) {
            return;
        }
        Calendar c = DateTimeUtils.parseCalendar(dateGT, DATE_FORMAT, false);
        year = c.get(Calendar.YEAR);
        month = c.get(Calendar.MONTH);
        // The week number follows Calendar's locale rules for the first day and first week of the
        // year.
        week = c.get(Calendar.WEEK_OF_YEAR);
        dayOfYear = c.get(Calendar.DAY_OF_YEAR);
    }

    /** An empty item dated at the start of the given day. */
    public void initForDay(AppController controller, ProgressReport report, int year, int dayOfYear, boolean deep) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.YEAR, year);
        c.set(Calendar.DAY_OF_YEAR, dayOfYear);
        // The day is set on the current time, so the time part comes from setStartOfDay's result
        // before dateGT is formatted.
        c = DateTimeUtils.setStartOfDay(c);
        dateGT = DateTimeUtils.formatCalendarPattern(c, DATE_FORMAT);
        // Fills year, month, week and dayOfYear from the dateGT just written.
        loadDetails(controller, report, deep);
    }

    /**
     * Returns the first item whose parent matches, or null; items with a null parent are skipped.
     */
    public static ProgressItem findByReportId(List<ProgressItem> items, String reportId) {
        for (ProgressItem item : items) {
            if (item.parent != null && item.parent.equals(reportId)) {
                return item;
            }
        }
        return null;
    }

    public static String findIdByExternalId(EgoTimerDatabase db, String lookupType, String externalId) {
        return db.getIdByCloudId(lookupType, externalId);
    }

    /** [0] the bar's frame, [1] its filled part; the caller sets the fill's weight (of 10). */
    public static LinearLayout[] createProgressBar(Context c, int height) {
        LinearLayout frame = new LinearLayout(c);
        frame.setOrientation(LinearLayout.HORIZONTAL);
        // Fill weights are out of 10: a fill weight of 7 covers 70% of the frame.
        frame.setWeightSum(10);
        frame.setBackgroundColor(Color.LTGRAY);
        frame.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, height));
        LinearLayout fill = new LinearLayout(c);
        fill.setBackgroundColor(Settings.getThemeHighlightColor());
        // Width 0 with weight 0 starts the bar empty until the caller sets the weight.
        fill.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 0));
        frame.addView(fill);
        return new LinearLayout[] { frame, fill };
    }

    /**
     * One cell of an interval row: its date label and value. isValid -1 (before the start) hides
     * the cell, 0 (after the end) shows it dimmed and not clickable, 1 makes it editable.
     */
    public View createView(final Activity activity, final EgoTimerDatabase db, int textColor, final ProgressReport report,
                           int isValid, boolean stripes, boolean showDate) {
        setReport(report);
        LinearLayout cell = new LinearLayout(activity);
        cell.setOrientation(LinearLayout.VERTICAL);
        cell.setGravity(Gravity.CENTER);
        // Width 0 with weight 1 makes the cells of a row share its width equally.
        cell.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        if (stripes) {
            cell.setBackgroundResource(Settings.getDividerBackground());
        }

        TextView label = new TextView(activity);
        label.setText(getDateLabel(report, showDate));
        label.setTextColor(textColor);
        label.setGravity(Gravity.CENTER);
        cell.addView(label);

        if (report.type.equals(ProgressReport.TYPE_CHECKBOX)) {
            checkboxView = new ImageView(activity);
            checkboxView.setImageResource("true".equals(success) ? R.drawable.checkbox_black_checked
                    : R.drawable.checkbox_black_unchecked);
            cell.addView(checkboxView);
        } else {
            TextView value = new TextView(activity);
            // A percentage shows as "45%", other types show actionNumber as it is.
            value.setText(report.type.equals(ProgressReport.TYPE_PERCENTAGE) ? percent + "%" : actionNumber);
            value.setTextColor(textColor);
            value.setGravity(Gravity.CENTER);
            cell.addView(value);
        }

        // Only cells with isValid 1 get a touch listener; the callback passed on is whatever
        // setCallback last stored, and may be null.
        if (isValid == -1) {
            cell.setVisibility(View.INVISIBLE);
        } else if (isValid == 0) {
            cell.setAlpha(0.4f);
        } else {
            final ProgressItem item = this;
            cell.setOnTouchListener(new TouchFeedbackListener(new Callback() {
                @Override
                public void onResult(Object result) {
                    openItem(activity, db, report, item, callback);
                }
            }, 0, TOUCH_BG));
        }
        return cell;
    }

    private String getDateLabel(ProgressReport report, boolean showDate) {
        if (!DateTimeUtils.isNotEmpty(dateGT)) {
            return "";
        }
        Calendar c = DateTimeUtils.parseCalendar(dateGT, DATE_FORMAT, false);
        // With showDate a day reads "5.3." (day, month), otherwise the weekday abbreviation; month
        // and year intervals switch to "MMM" and "yyyy".
        String pattern = showDate ? "d.M." : "EEE";
        if (report.actionInterval.equals(ProgressReport.INTERVAL_WEEK)) {
            // Week labels use the week field from loadDetails rather than the parsed calendar,
            // e.g. "W12".
            return "W" + week;
        } else if (report.actionInterval.equals(ProgressReport.INTERVAL_MONTH)) {
            pattern = "MMM";
        } else if (report.actionInterval.equals(ProgressReport.INTERVAL_YEAR)) {
            pattern = "yyyy";
        }
        return new SimpleDateFormat(pattern).format(c.getTime());
    }

    /** A tap on an item: a checkbox toggles, a percentage or number asks for the value. */
    public static void openItem(Activity activity, EgoTimerDatabase db, ProgressReport report, ProgressItem item,
                                Callback callback) {
        // The reaction to a tap is decided by DiaryTimelineTask.onItemClicked, which receives the
        // item, report and callback.
        DiaryTimelineTask.onItemClicked(activity, db, item, report, callback);
    }

    public static void showPercentDialog(Activity activity, EgoTimerDatabase db, ProgressReport report,
                                         ProgressItem item, Callback callback) {
        showValueDialog(activity, db, report, item, callback, true);
    }

    public static void showNumberDialog(Activity activity, EgoTimerDatabase db, ProgressReport report,
                                        ProgressItem item, Callback callback) {
        showValueDialog(activity, db, report, item, callback, false);
    }

    private static void showValueDialog(Activity activity, final EgoTimerDatabase db, ProgressReport report,
                                        final ProgressItem item, final Callback callback, final boolean isPercent) {
        final NumberDialog dialog = new NumberDialog(activity);
        // The second argument is "%" for percentage reports and null for number reports.
        dialog.create(report.title, isPercent ? "%" : null, new Callback() {
            @Override
            public void onResult(Object result) {
                // An answer that DateTimeUtils.isNotEmpty rejects is stored as "0".
                String value = DateTimeUtils.isNotEmpty((String) result) ? (String) result : "0";
                if (isPercent) {
                    item.percent = value;
                } else {
                    item.actionNumber = value;
                }
                // Runs after the value is set, so the database resolves the id for the updated
                // item, through lookupType and externalId when it has no local id.
                item.id = db.resolveIdValue(item);
                // The dialog closes before the callback, which receives the updated item.
                dialog.dismiss();
                if (callback != null) {
                    callback.onResult(item);
                }
            }
        }, null);
        // Fills the field with the current value after create has built the dialog.
        dialog.setText(isPercent ? item.percent : item.actionNumber);
    }
}
