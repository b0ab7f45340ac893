/*
 * Shows a scrolling timeline of diary days and opens any day in EditDiary. onCreate builds the
 * views, reads the target year and day of year from the intent and creates a LoadState; onStart
 * then calls refresh, which loads the sticker list and starts a DiaryTimelineTask for that day
 * unless returning from the editor. Reaching the top or bottom of the scroll view starts a second
 * task that extends the timeline that way. Editor results patch one day's layout in place when
 * possible, otherwise reload, and finishing can push notes to cloud sync.
 */
package com.selnevik.egoTimer.SideActivities;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.util.AppSettings;
import app.util.DateTimeUtils;

import com.selnevik.egoTimer.AppController;
import com.selnevik.egoTimer.Cloud.CloudSync;
import com.selnevik.egoTimer.EgoTimerDatabase;
import com.selnevik.egoTimer.Edit.EditDiary;
import com.selnevik.egoTimer.Settings;
import com.selnevik.egoTimer.UI.ObservableScrollViewMini;
import com.selnevik.egoTimerPlus.R;

import app.model.Identity;
import app.model.Position;

import app.ui.HeaderStyler;
import app.ui.ImageTouchFeedbackListener;
import app.ui.TouchFeedbackListener;

import app.callback.Callback;
import scroll.ScrollViewListener;

import app.dialog.DatePickerHelper;
import app.recurrence.DayTag;

import java.util.Calendar;
import java.util.List;

public class Diary extends Activity {
    /**
     * Handed to every DiaryTimelineTask; fromEdit is set when the editor is launched so the
     * following onStart skips the full day reload.
     */
    class LoadState {
        public int count;
        public long rangeStart;
        public long rangeEnd;
        Callback callback;
        public boolean fromEdit = false;

        View view;
    }

    float density;

    int dayOfYear;
    DiaryTimelineTask loader;
    DiaryTimelineTask bottomLoader;
    EgoTimerDatabase dbHelper;
    AppSettings prefs;
    AppController alarmHelper;
    LoadState loadState;

    /**
     * Receives an int pair {year, dayOfYear}; fromEdit is set before launching so the onStart
     * after the editor returns does not rebuild the timeline.
     */
    Callback dayPickedCallback = new Callback() {

        @Override
        public void call(Object data) {

            loadState.fromEdit = true;
            int[] dy = (int[]) data;
            int y = dy[0];
            int d = dy[1];
            Intent i = new Intent(Diary.this, EditDiary.class);
            i.putExtra("EXTRA_YEAR", y);
            i.putExtra("EXTRA_DAY_OF_YEAR", d);
            // Request code 2218 is the one onActivityResult matches.
            startActivityForResult(i, 2218);

        }

    };

    LinearLayout holder;

    ObservableScrollViewMini scrollView;

    int pickCount = 0;
    int year;

    boolean restored = false;

    /**
     * Only a RUNNING task counts; pending or finished tasks are treated as idle.
     */
    private boolean isLoading(DiaryTimelineTask task) {
        return task != null && task.getStatus() == AsyncTask.Status.RUNNING;
    }

    /**
     * An edge load starts only when none is running, so repeated top or bottom events during a
     * load are dropped; the previous edge task is cancelled and replaced.
     */
    private void loadMore(DiaryTimelineTask.LoadMode mode) {
        if (!isLoading(bottomLoader)) {

            if (bottomLoader != null) {
                bottomLoader.cancel(true);
            }

            bottomLoader = new DiaryTimelineTask(this, dbHelper, alarmHelper, scrollView, holder, mode, density, loadState);
            bottomLoader.setStickers(entries);
            bottomLoader.execute();

        }
    }

    /**
     * Cancels any running day load and starts again with a fresh LoadState carrying the day-picked
     * callback; edge loads started afterwards get this new state.
     */
    private void loadCurrentDay() {

        if (loader != null) {
            loader.cancel(true);
        }

        loadState = new LoadState();
        loadState.callback = dayPickedCallback;
        
        loader = new DiaryTimelineTask(dayOfYear, year, this, dbHelper, alarmHelper, scrollView, holder, density, loadState);
        loader.setStickers(entries);
        loader.execute();

    }// End loadCurrentDay

    /**
     * A missing extra leaves the field unchanged, which is 0 on a new instance.
     */
    private void readDateFromIntent() {

        Intent in = getIntent();
        if (in.hasExtra("EXTRA_DAY_OF_YEAR")) {
            dayOfYear = in.getIntExtra("EXTRA_DAY_OF_YEAR", 1);
        }
        if (in.hasExtra("EXTRA_YEAR")) {
            year = in.getIntExtra("EXTRA_YEAR", 1);
        }
    }

    /**
     * Writes the chosen date into this activity's own intent and restarts with it, so the new
     * instance's readDateFromIntent loads that day; the finish override also runs here.
     */
    private void reloadForDate(int y, int d) {

        loadState = new LoadState();
        loadState.fromEdit = false;

        year = y;
        dayOfYear = d;
        if (loader != null) {
            loader.cancel(true);
        }
        Intent i = getIntent();
        i.removeExtra("EXTRA_DAY_OF_YEAR");
        i.putExtra("EXTRA_DAY_OF_YEAR", d);

        i.removeExtra("EXTRA_YEAR");
        i.putExtra("EXTRA_YEAR", y);

        finish();
        startActivity(i);
    }

    /**
     * Rebuilds the entry's date with version as the year and revision as the day of year, and
     * accepts it when getDaysDifferenceCalendars against today is under 21, e.g. 10 gives true and
     * 30 gives false.
     */
    private boolean isRecentEntry(Identity i) {
        Calendar today = Calendar.getInstance();

        Calendar calCurrent = Calendar.getInstance();
        calCurrent.set(Calendar.YEAR, i.version);
        calCurrent.set(Calendar.DAY_OF_YEAR, i.revision);

        long diff = DateTimeUtils.getDaysDifferenceCalendars(today, calCurrent);
        long maxDays = 3 * 7;

        return diff < maxDays;

    }

    /**
     * Every close path, including the restarts in reloadForDate and onActivityResult, comes
     * through here, pushing the notes table when auto sync is on and cancelling the day loader.
     */
    @Override
    public void finish() {

        if (prefs.isAutoSyncCloud()) {
            alarmHelper.pushCloudTable(CloudSync.SyncTable.NOTES);
        }

        if (loader != null) {
            loader.cancel(true);
        }

        super.finish();
    }

    private void closeDiary() {
        finish();
    }

    private void restoreState(Bundle savedInstanceState) {
    }

    private void setupHeader() {
        Callback backCallback = new Callback() {
            @Override
            public void call(Object data) {
                closeDiary();
            }
        };

        TextView tvHeader = (TextView) findViewById(R.id.TextViewEditTask);
        tvHeader.setTextColor(Settings.getTextColorGrey());
        tvHeader.setText(getString(R.string.Diary));

        View v = findViewById(R.id.header);
        v.setBackgroundResource(0);

        int resDefault = Settings.getTopbarButtonRes(false);
        int resPressed = Settings.getTopbarButtonRes(true);

        boolean showClose = false;

        // Back handling goes to closeDiary; showClose false leaves no separate close button.
        new HeaderStyler().applyHeader(this, backCallback, resDefault, resPressed, showClose);

        // For theme 1 the grey text and cleared background are applied again after applyHeader.
        if (Settings.theme == 1) {
            tvHeader.setTextColor(Settings.getTextColorGrey());
            v.setBackgroundResource(0);
        }

    }

    private void setupDateButton() {

        int imgIdle = Settings.getDiaryGoToDateButtonBackground();
        int imgActive = Settings.getGoToDateButtonBackground();

        ImageView btnLoadDate = (ImageView) findViewById(R.id.btnGoToDate);
        btnLoadDate.setImageResource(imgIdle);

        // The button shows imgActive while pressed and opens the date picker on a tap.
        btnLoadDate.setOnTouchListener(new ImageTouchFeedbackListener(new Callback() {
            @Override
            public void call(Object data) {
                showDatePicker();
            }
        }, null, imgIdle, imgActive, TouchFeedbackListener.defaultSlop));

    }

    private void setupViews() {

        findViewById(R.id.mainll1).setBackgroundResource(Settings.getThemeTitleBackground());

        holder = (LinearLayout) findViewById(R.id.llHolder);

        setupHeader();
        setupDateButton();

        scrollView = (ObservableScrollViewMini) findViewById(R.id.scrollView);
        // Hitting either scroll edge extends the timeline in that direction through loadMore.
        ScrollViewListener scrollListener = new ScrollViewListener() {

            @Override
            public void onBottomReached(ScrollView scrollView, int x, int y, int oldx, int oldy) {
                loadMore(DiaryTimelineTask.LoadMode.BOTTOM);
            }

            @Override
            public void onTopReached() {
                loadMore(DiaryTimelineTask.LoadMode.TOP);
            }

        };
        scrollView.setScrollViewListener(scrollListener);
    }

    private void showDatePicker() {
        // Reset to 1 on each opening, so the first onDateSet makes it 2 and reloads while a second
        // makes it 3 and is ignored.
        pickCount = 1;
        DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // only every other callback reloads
                pickCount++;
                if (pickCount % 2 == 0) {
                    Calendar cal = Calendar.getInstance();

                    cal.set(Calendar.YEAR, year);
                    cal.set(Calendar.MONTH, monthOfYear);
                    cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                    // The loader works in year plus day of year, so month and day are converted,
                    // e.g. February 1 becomes 32.
                    int dayOfYear = cal.get(Calendar.DAY_OF_YEAR);

                    reloadForDate(year, dayOfYear);

                }
            }
        };
        new DatePickerHelper(this).showToday(listener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        prefs = new AppSettings(this);
        // The theme is chosen before setContentView; tablets get a title-less dialog look.
        if (prefs.isTablet()) {
            super.setTheme(android.R.style.Theme_Dialog);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        } else {
            super.setTheme(android.R.style.Theme_Black_NoTitleBar);
        }

        alarmHelper = new AppController(this);

        dbHelper = new EgoTimerDatabase(this);
        dbHelper.open();

        density = getResources().getDisplayMetrics().density;

        setContentView(R.layout.diary);

        setupViews();

        restored = false;

        restoreState(savedInstanceState);

        readDateFromIntent();

        // Created here so refresh in onStart finds a LoadState whose fromEdit is false.
        loadState = new LoadState();
        loadState.fromEdit = false;

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onPause() {
        super.onPause();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * Stickers reload on every start; the day reloads unless returning from the editor, and
     * fromEdit is cleared afterwards so the next start reloads. loadCurrentDay guarantees
     * loadState is set by the last line.
     */
    private void refresh() {
        loadEntryList();
        if (loadState == null || !loadState.fromEdit) {
            loadCurrentDay();
        }
        loadState.fromEdit = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    public void onStart() {
        // Runs on every start, including the return from EditDiary.
        refresh();
        super.onStart();
    }

    /**
     * Copies the note's title and body into accountType and accountName, finds the layout by note
     * id or else by day, clears it, and unless deleted refills it through the current loader; a
     * deleted entry leaves the layout empty.
     */
    private void updateEntry(Identity i, boolean deleted) {

        Cursor c = dbHelper.getNoteById(i.label);
        if (c != null) {
            if (c.getCount() > 0) {
                i.accountType = DateTimeUtils.nullToEmpty(c.getString(c.getColumnIndex("title")));
                i.accountName = DateTimeUtils.nullToEmpty(c.getString(c.getColumnIndex("body")));
            }
            c.close();
        }

        LinearLayout ll = findNoteLayout(holder, i.label);
        if (ll == null) {
            ll = findDayLayout(holder, i.version, i.revision);
        }

        if (ll != null) {
            ll.removeAllViews();

            int defaultColor = Settings.getDefaultTextColor2();
            if (!deleted) {
                loadEntryList();
                loader.setStickers(entries);
                loader.fillDayLayout(ll, i, null, this, dbHelper, alarmHelper, LayoutInflater.from(this), loadState.callback, defaultColor);
            }
        }
    }

    /**
     * Sticker positions for the "notes" table, handed to every task and refreshed before each
     * in-place update.
     */
    List<Position> entries;

    private void loadEntryList() {

        entries = StickerPicker.loadStickers(this, dbHelper, "notes");
    }

    /**
     * A child tagged with a DayTag is a day row whose note container has view id 3425, returned
     * when year and day match; a child without the tag is searched recursively and that search's
     * result is returned as is, ending the loop there.
     */
    public LinearLayout findDayLayout(ViewGroup parent, int year, int dayOfYear) {
        int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);

            if (child != null) {
                ViewGroup vg = (ViewGroup) child;
                Object tag = vg.getTag();
                if (tag instanceof DayTag) {
                    LinearLayout llNoteLayout = (LinearLayout) vg.findViewById(3425);
                    if (llNoteLayout != null) {
                        DayTag dt = (DayTag) tag;
                        if (year == dt.year && dayOfYear == dt.dayOfYear) {
                            return llNoteLayout;
                        }
                    }
                } else {
                    return findDayLayout(vg, year, dayOfYear);
                }
            }
        }
        return null;
    }

    /**
     * Same walk as findDayLayout, but matches the container's own String tag against the note id,
     * a null tag comparing as empty.
     */
    public LinearLayout findNoteLayout(ViewGroup parent, String itemId) {
        int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);

            if (child != null) {
                ViewGroup vg = (ViewGroup) child;
                Object tag = vg.getTag();
                if (tag instanceof DayTag) {
                    LinearLayout llNoteLayout = (LinearLayout) vg.findViewById(3425);
                    if (llNoteLayout != null) {
                        String llId = DateTimeUtils.nullToEmpty((String) llNoteLayout.getTag());
                        if (llId.equals(itemId)) {
                            return llNoteLayout;
                        }
                    }
                } else {
                    return findNoteLayout(vg, itemId);
                }
            }
        }
        return null;
    }

    /**
     * Only RESULT_OK replies to request 2218 are handled; an empty row id or a day more than 21
     * days away triggers a full day reload instead of an in-place patch.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK) {

            if (requestCode == 2218) {

                if (data == null) {
                    return;
                }

                // label holds the row id, version the year and revision the day of year, -1 when
                // missing.
                Identity i = new Identity();
                i.label = data.getStringExtra(EditDiary.EXTRA_ROWID);
                i.version = data.getIntExtra(EditDiary.EXTRA_YEAR, -1);
                i.revision = data.getIntExtra(EditDiary.EXTRA_DAY_OF_YEAR, -1);

                if (!DateTimeUtils.isNotEmpty(i.label) || year == -1 || dayOfYear == -1) {
                    loadCurrentDay();
                    return;
                } else if (!isRecentEntry(i)) {
                    loadCurrentDay();
                    return;
                }

                boolean deleted = data.getBooleanExtra(EditDiary.EXTRA_DELETED, false);

                // While the day loader has progress reports the activity restarts with its own
                // intent rather than patching a single layout.
                if (!loader.hasProgressReports()) {
                    updateEntry(i, deleted);
                } else {
                    // do full refresh;
                    Intent intent = getIntent();
                    startActivity(intent);
                    finish();
                }
            }
        }
    }

}
