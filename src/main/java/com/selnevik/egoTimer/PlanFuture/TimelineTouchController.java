/*
 * Turns touch callbacks on a horizontally scrolling plan timeline into actions: drag scrolling,
 * long-press date selection, handle taps that zoom or open menus, and saving of new goal spans.
 * onTouchDown snapshots each view's left margin as its offset, onDrag shifts every view to offset
 * minus scrollX, and onTouchRelease picks one action and ends the gesture through resetTouchState.
 * All gesture handlers share the FuturePlanLayout state, including its view lists, the pressed row
 * (firstRow, lastRow), the active marker and the loaded flag. Range changes and edge scrolling
 * start loader tasks, and their callbacks go through loadListener.
 */
package com.selnevik.egoTimer.PlanFuture;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.selnevik.egoTimer.Cloud.CloudSync;
import com.selnevik.egoTimer.Settings;
import com.selnevik.egoTimerPlus.R;
import app.util.AppUtils;
import app.util.DateTimeUtils;
import timeline.SpanItem;

import java.util.Calendar;
import java.util.List;

public class TimelineTouchController {

    /**
     * Shared layout model. Its lists, firstRow, lastRow, activeMarker and loaded flag are read and
     * written by the gesture handlers and the loader callbacks.
     */
    FuturePlanLayout state;
    RelativeLayout container;
    PlanFuture activity;

    /**
     * Set to true by setDefaultRange, which the constructor calls, so it is true once the first
     * range load has been requested.
     */
    boolean initialized = false;

    /**
     * Passed to every loader. Each callback starts a PlanFutureLoader2. onLoadFinished first
     * clears state.loaded, and onDrag ignores drags until that flag is false again.
     */
    PlanFutureListener loadListener = new PlanFutureListener() {
        @Override
        public void onYearAttached(YearRange yearRange, int attachMode) {
            new PlanFutureLoader2(yearRange, attachMode, state, this)
                    .execute();
        }

        @Override
        public void onLoadFinished() {
            state.loaded = false;
            new PlanFutureLoader2(state, this).execute();
        }

        @Override
        public void onMonthAttached(MonthRange monthRange, int attachMode) {
            new PlanFutureLoader2(monthRange, attachMode, state, this)
                    .execute();
        }
    };
    TimeSpanMover appMover;
    Vibrator mVib;
    /**
     * Runs 300 ms after onTouchDown. If the press is still pending and the mover is not released,
     * the press is finished as a touch up at the remembered downX.
     */
    private Runnable mLongPressed = new Runnable() {
        public void run() {

            if (longPressPending) {
                longPressPending = false;
                if (!appMover.isReleased()) onTouchUp(downX);
            }
        }
    };
    /**
     * A no-argument Handler posts to the looper of the thread that built the controller. The
     * long-press runnable therefore runs on that thread.
     */
    private final Handler longPressHandler = new Handler();
    Calendar selectedCalendar;
    /**
     * Uptime of the gesture's first touch down. Zero means no gesture is in progress, and both
     * isLongPressExpired and onTouchDown test for that.
     */
    long downTime = 0;
    boolean longPressPending = false;
    /**
     * These four fields are set by the handle touch listeners on ACTION_DOWN. onTouchRelease acts
     * on the first non-null one in a fixed order, and resetTouchState restores their backgrounds
     * and clears them.
     */
    View pressedLeftMover = null;
    View pressedRightMover = null;
    View pressedFirstView = null;
    View pressedSecondView = null;

    /**
     * Builds the mover from the two mover views and then calls setDefaultRange, so a load starts
     * as soon as the controller exists. state.context must already be set.
     */
    public TimelineTouchController(PlanFuture activity, FuturePlanLayout state, RelativeLayout container) {
        this.state = state;
        this.container = container;
        this.activity = activity;
        appMover = new TimeSpanMover(activity.findViewById(R.id.app_mover_left), activity.findViewById(R.id.app_mover_right), this);
        mVib = (Vibrator) state.context.getSystemService(Context.VIBRATOR_SERVICE);
        setDefaultRange();
    }

    /**
     * True only when a touch down is recorded and more than 300 ms of uptime has passed. For
     * example, with a down at 1000 ms, a check at 1301 gives true and a check at 1300 gives false.
     */
    private static boolean isLongPressExpired(long downTime) {
        return downTime != 0
                && SystemClock.uptimeMillis() - downTime > 300;
    }

    /**
     * Reads the marker name as a yyyy-MM-dd HH:mm:ss date. If DateTimeUtils.isDateAtOrAfterNoon
     * accepts it and the goal key has no deadline spans, the goal menu is shown. Otherwise the
     * goal editor opens.
     */
    private void commitDeadline(PlanFutureLabel activeMarker) {
        if (DateTimeUtils.isDateAtOrAfterNoon(activeMarker.name, "yyyy-MM-dd HH:mm:ss", false)
                && !hasDeadlineEntries(activeMarker.key)) {
            activity.showGoalMenu(activeMarker);
        } else {
            activity.openEditGoal(activeMarker.key);
        }
    }

    /**
     * Hit test over the rows using strict comparisons, so a point exactly on an edge misses. The
     * bottom edge is extended by a third width. The first matching row is highlighted as a side
     * effect and returned. The result is null when the list is null or nothing matches.
     */
    private PlanFutureEntry findMonthAt(int x, int y) {
        List<PlanFutureEntry> monthList = state.rows;
        if (monthList != null) {
            for (PlanFutureEntry month : monthList) {
                int leftX = month.getStart();
                int topY = month.getTop();
                int rightX = leftX + month.getWidth();
                int bottomY = month.getBottom() + state.getThirdWidth();

                if (leftX < x && topY < y && rightX > x && bottomY > y) {
                    View v = month.getRowView();
                    v.setBackgroundResource(state.drawableRes);
                    return month;
                }
            }
        }
        return null;
    }

    /**
     * Resets every label view to the grey background. Labels without a view are skipped.
     */
    private void clearSpanHighlights() {
        List<PlanFutureLabel> list = state.labels;
        if (list != null) {
            for (PlanFutureLabel entry : list) {
                View v = entry.getView();
                if (v != null) {
                    v.setBackgroundResource(state.grey20Res);
                }
            }
        }
    }

    /**
     * Resets every row view to the grey background, which undoes the highlight set by findMonthAt.
     */
    private void clearMonthHighlights() {
        List<PlanFutureEntry> list = state.rows;
        if (list != null) {
            for (PlanFutureEntry month : list) {
                View v = month.getRowView();
                if (v != null) {
                    v.setBackgroundResource(state.grey20Res);
                }
            }
        }
    }

    /**
     * Each element's new left margin and cached position are its offset from onTouchDown minus
     * scrollX. For example, an offset of 200 with scrollX 50 gives 150. Only selected slots or
     * items that hang partly over a screen edge trigger loading. Because of the else-if branches,
     * left wins over right, and at most one month load and one year load start per call.
     */
    private void moveElements(int scrollX, int scrollY) {

        boolean needsLeftMonths = false;
        boolean needsRightMonths = false;
        boolean needsLeftYears = false;
        boolean needsRightYears = false;

        for (PlanSlot m : state.slots) {
            RelativeLayout.LayoutParams mParams = (RelativeLayout.LayoutParams) m
                    .getView().getLayoutParams();
            mParams.leftMargin = m.getOffset() - scrollX;
            m.setColumn(m.getOffset() - scrollX);
            m.getView().requestLayout();
            if (needsLeftMonthSnap(m)) {
                needsLeftMonths = true;
            }
            if (needsRightMonthSnap(m)) {
                needsRightMonths = true;
            }
        }

        for (TimelineItem y : state.items) {
            RelativeLayout.LayoutParams yParams = (RelativeLayout.LayoutParams) y
                    .getView().getLayoutParams();
            yParams.leftMargin = y.getCount() - scrollX;
            y.setIndex(y.getCount() - scrollX);
            y.getView().requestLayout();
            if (needsLeftYearSnap(y)) {
                needsLeftYears = true;
            }
            if (needsRightYearSnap(y)) {
                needsRightYears = true;
            }
        }

        // Rows without a row view are skipped. The name and check views take the same margin as
        // the row, so they move together.
        for (PlanFutureEntry entry : state.rows) {
            View dayEntry = entry.getRowView();
            if (dayEntry != null) {
                View dayEntryName = entry.getLabelView();
                View dayEntryDate = entry.getCheckView();

                RelativeLayout.LayoutParams dayEntryParams = (RelativeLayout.LayoutParams) dayEntry
                        .getLayoutParams();
                RelativeLayout.LayoutParams dayEntryNameParams = (RelativeLayout.LayoutParams) dayEntryName
                        .getLayoutParams();
                RelativeLayout.LayoutParams dayEntryDateParams = (RelativeLayout.LayoutParams) dayEntryDate
                        .getLayoutParams();
                int leftMargin = entry.getOffset() - scrollX;
                dayEntryParams.leftMargin = leftMargin;
                dayEntryNameParams.leftMargin = leftMargin;
                dayEntryDateParams.leftMargin = leftMargin;
                dayEntry.requestLayout();
                dayEntryName.requestLayout();
                dayEntryDate.requestLayout();
                entry.setStart(leftMargin);
            }
        }

        for (PlanFutureLabel dl : state.labels) {
            RelativeLayout.LayoutParams dlParams = (RelativeLayout.LayoutParams) dl
                    .getView().getLayoutParams();
            dlParams.leftMargin = dl.getOffset() - scrollX;
            dl.setPosition(dl.getOffset() - scrollX);
            dl.getView().requestLayout();
        }

        for (SpanItem entry : state.entries) {
            RelativeLayout.LayoutParams entryParams = (RelativeLayout.LayoutParams) entry
                    .getView().getLayoutParams();
            entryParams.leftMargin = entry.getOriginalLeft() - scrollX;
            entry.setLeft(entry.getOriginalLeft() - scrollX);
            entry.getView().requestLayout();
        }

        // load the neighbouring months or years once one is scrolled partly into view
        if (needsLeftMonths) {
            loadMonthLeft(scrollX);
        } else if (needsRightMonths) {
            loadMonthRight(scrollX);
        }

        if (needsLeftYears) {
            loadYearLeft(scrollX);
        } else if (needsRightYears) {
            loadYearRight(scrollX);
        }
    }

    /**
     * Rounds zoomLevel times the day count down to whole days, then divides back. For 60 days, 0.5
     * gives 30/60 = 0.5. For 45 days, 0.5 gives 22.5, which becomes 22, and 22/45 is about 0.489.
     * The int cast applies to val before the float division.
     */
    private float roundScale(float zoomLevel) {
        float total = (float) state.getDayCount();
        float val = zoomLevel * total;
        return (int) val / total;
    }

    private float getHalfZoom() {
        return roundScale(0.5f);
    }

    private float getOneAndHalfZoom() {
        return roundScale(1.5f);
    }

    /**
     * Category keys are never editable. Any other title is checked against the data store.
     */
    private boolean isEditable(String title) {
        if (PlanFuture.isCategoryKey(title)) return false;

        return state.dataStore.isGoalEditable(title);
    }

    /**
     * Both dates are parsed as yyyy-MM-dd HH:mm:ss. Both bounds are inclusive, so now equal to
     * start or end counts as within.
     */
    private boolean isNowWithin(String startDate, String endDate) {
        long start = DateTimeUtils.parseCalendar(startDate, "yyyy-MM-dd HH:mm:ss", false).getTimeInMillis();
        long end = DateTimeUtils.parseCalendar(endDate, "yyyy-MM-dd HH:mm:ss", false).getTimeInMillis();
        long now = Calendar.getInstance().getTimeInMillis();
        return now <= end && now >= start;
    }

    public enum TimeRange {
        Week, Month, ThreeMonths, SixMonths, EndOfYear,Year,FiveYears, TenYears, ThirtyYears
    }

    /**
     * Takes the visible span from the start of the day at x = 0 to the end of the day at the right
     * edge, then scales it by zoom around its centre. For a 40-day span, zoom 0.5 gives 20 days,
     * so 10 days are trimmed from each side. Zoom 1.5 gives 60 days, so 10 days are added on each
     * side. The y argument is passed to dateAt as the value it uses to choose the unit width.
     */
    private void zoomTo(float zoom, int y) {
        Calendar startC = DateTimeUtils.setStartOfDay(dateAt(0, y));
        Calendar endC = DateTimeUtils.setEndOfDay(dateAt(state.getWidthPx(), y));
        Long start = startC.getTimeInMillis();
        Long end = endC.getTimeInMillis();
        long range = end - start;
        long centerTime = (long) (range * zoom);
        long newStart;
        long newEnd;

        if (centerTime < range) {
            long half = (range - centerTime) / 2L;
            newStart = start + half;
            newEnd = end - half;
        } else {
            long half = (centerTime - range) / 2L;
            newStart = start - half;
            newEnd = end + half;
        }

        Calendar fromDate = Calendar.getInstance();
        fromDate.setTimeInMillis(newStart);
        Calendar toDate = Calendar.getInstance();
        toDate.setTimeInMillis(newEnd);
        loadRange(fromDate, toDate);
    }

    /**
     * Each edge loader gets the current scrollX along with its attach mode. Its result comes back
     * through loadListener.
     */
    private void loadMonthLeft(int scrollX) {
        new PlanFutureLoader(
                state,
                loadListener,
                PlanFutureLoader.AttachMode.AttachMonthLeft,
                scrollX).execute();
    }

    private void loadMonthRight(int scrollX) {
        new PlanFutureLoader(
                state,
                loadListener,
                PlanFutureLoader.AttachMode.AttachMonthRight,
                scrollX).execute();
    }

    private void loadYearLeft(int scrollX) {
        new PlanFutureLoader(
                state,
                loadListener,
                PlanFutureLoader.AttachMode.AttachYearLeft,
                scrollX).execute();
    }

    private void loadYearRight(int scrollX) {
        new PlanFutureLoader(
                state,
                loadListener,
                PlanFutureLoader.AttachMode.AttachYearRight,
                scrollX).execute();
    }

    /**
     * Loads a 60-day window from 15 days before now to 45 days after. The time of day is kept from
     * the current moment.
     */
    private void setDefaultRange() {
        initialized = true;
        Calendar fromDate = Calendar.getInstance();
        fromDate.add(Calendar.DATE, -15);
        Calendar toDate = Calendar.getInstance();
        toDate.add(Calendar.DATE, 45);
        loadRange(fromDate, toDate);
    }

    /**
     * Loading is triggered only for selected slots or items, and only when they lie partly past
     * the edge.
     */
    private boolean needsLeftMonthSnap(PlanSlot m) {
        return isMonthPartlyLeft(m) && m.getSelected();
    }

    private boolean needsRightMonthSnap(PlanSlot m) {
        return isMonthPartlyRight(m) && m.getSelected();
    }

    private boolean needsLeftYearSnap(TimelineItem y) {
        return isYearPartlyLeft(y) && y.isSelected();
    }

    private boolean needsRightYearSnap(TimelineItem y) {
        return isYearPartlyRight(y) && y.isSelected();
    }

    /**
     * Starts an asynchronous load for the given range. The result arrives through loadListener.
     */
    private void loadRange(Calendar fromDate, Calendar toDate) {
        new PlanFutureLoader(fromDate, toDate, state, loadListener)
                .execute();
    }

    /**
     * Both edges are inclusive and the last match in the list wins. At a shared boundary pixel,
     * the later slot is returned. getLane is used as the slot's pixel width. The result is null if
     * no slot covers x.
     */
    private PlanSlot findMonthSpanAt(int x) {
        PlanSlot res = null;
        for (PlanSlot m : state.slots) {
            if (m.getColumn() <= x
                    && m.getColumn() + m.getLane() >= x)
                res = m;
        }
        return res;
    }

    /**
     * Counts this goal's spans of type "deadline" and closes the cursor before returning.
     */
    private boolean hasDeadlineEntries(String name) {
        Cursor deadlineCursor = state.dataStore.getGoalSpansByParent(name, "deadline");
        int dlSize = deadlineCursor.getCount();
        deadlineCursor.close();
        return dlSize > 0;
    }

    /**
     * A move counts as large only when more than 15 px on either axis. Exactly 15 px is not large.
     */
    private boolean isLargeMove(int scrollX, int scrollY) {
        int absX = Math.abs(scrollX);
        int absY = Math.abs(scrollY);
        boolean isLarge = absX > 15 || absY > 15;
        return isLarge;
    }

    /**
     * True when the slot's left edge is off screen but the slot is not entirely past it. For a 300
     * px slot, a column of -100 is partly left, while -300 is not.
     */
    private boolean isMonthPartlyLeft(PlanSlot m) {
        return m.getColumn() < 0 && m.getColumn() > state.daysToPixels(m.getMonthOrder()) * -1;
    }

    private boolean isYearPartlyLeft(TimelineItem y) {
        return y.getIndex() < 0
                && y.getIndex() > state.monthsToPixels(y.getYearRange().getMonthCount()) * -1;
    }

    /**
     * True when the slot starts inside the screen width but ends past it.
     */
    private boolean isMonthPartlyRight(PlanSlot m) {
        return m.getColumn() < state.getWidthPx()
                && m.getColumn() + m.getLane() > state.getWidthPx();
    }

    /**
     * getHeight is used here as the item's horizontal extent.
     */
    private boolean isYearPartlyRight(TimelineItem y) {
        return y.getIndex() < state.getWidthPx()
                && y.getIndex() + y.getHeight() > state.getWidthPx();
    }

    /**
     * Does nothing while state.loaded is true. When the mover is released and the move is large,
     * it drags the handle if there is no previous row and moves the span otherwise. An active
     * mover with a large move moves the span. Any other case scrolls the content only while the
     * mover is not released, and on touch up ends the gesture. That final reset also resets the
     * mover when the mover was not released or the move was large.
     */
    public void onDrag(int scrollX, int scrollY, boolean touchUp) {
        if (!state.loaded) {
            if (appMover.isReleased() && isLargeMove(scrollX, scrollY)) {
                if (state.lastRow == null)
                    appMover.dragHandle(scrollX);
                else
                    appMover.moveSpan(scrollX);
            } else if (appMover.isActive() && isLargeMove(scrollX, scrollY)) {
                appMover.moveSpan(scrollX);
            } else {
                if (!appMover.isReleased())
                    moveElements(scrollX, scrollY);
                if (touchUp) {
                    resetTouchState(
                            !appMover.isReleased() || isLargeMove(scrollX, scrollY));
                }
            }
        }
    }


    /**
     * Uses the current moment as the selected date before opening goal selection. The reset passes
     * true, which also resets the mover.
     */
    void onLongTap() {
        selectedCalendar = Calendar.getInstance();
        if (selectedCalendar != null) {
            activity.openSelectGoal();
        }
        resetTouchState(true);
    }

    void onTapAction() {
        activity.showRangeMenu();
    }

    /**
     * x of the latest touch down. The long-press runnable uses it when it finishes the press.
     */
    float downX;

    /**
     * downTime is set only on the gesture's first down, so later downs do not restart the 300 ms
     * measure, although the runnable is reposted. firstRow is kept across downs until a reset. A
     * new hit test runs only when no row is held, and the held row becomes lastRow.
     */
    public void onTouchDown(float x, float y) {
        downX = x;
        if (downTime == 0) {
            downTime = SystemClock.uptimeMillis();
        }

        // remember the current offsets so the drag moves relative to them
        for (PlanSlot m : state.slots) {
            RelativeLayout.LayoutParams mParams = (RelativeLayout.LayoutParams) m
                    .getView().getLayoutParams();
            m.setOffset(mParams.leftMargin);
        }

        for (TimelineItem item : state.items) {
            RelativeLayout.LayoutParams itemParams = (RelativeLayout.LayoutParams) item
                    .getView().getLayoutParams();
            item.setCount(itemParams.leftMargin);
        }

        for (PlanFutureEntry me : state.rows) {
            View v = me.getRowView();
            if (v != null) {
                RelativeLayout.LayoutParams vParams = (RelativeLayout.LayoutParams) v
                        .getLayoutParams();
                me.setOffset(vParams.leftMargin);
            }
        }

        for (PlanFutureLabel dl : state.labels) {
            RelativeLayout.LayoutParams dlParams = (RelativeLayout.LayoutParams) dl
                    .getView().getLayoutParams();
            dl.setOffset(dlParams.leftMargin);
        }

        for (SpanItem entry : state.entries) {
            RelativeLayout.LayoutParams entryParams = (RelativeLayout.LayoutParams) entry
                    .getView().getLayoutParams();
            entry.saveLeft(entryParams.leftMargin);
        }

        if (downTime != 0) {
            longPressPending = true;
            longPressHandler.removeCallbacks(mLongPressed);
            longPressHandler.postDelayed(mLongPressed, 300);
        }

        state.lastRow = state.firstRow;

        if (state.lastRow == null)
            state.firstRow = findMonthAt((int) x, (int) y);
    }

    /**
     * With no pressed row, a date is selected at the given coordinate. With a pressed row, the
     * drag on that row is finished.
     */
    void onTouchUp(float y) {
        PlanFutureEntry ae = state.firstRow;
        if (ae == null) {
            selectAt(y);
        } else {
            finishDragOn(ae);
        }
    }

    /**
     * Hands the row to the mover, then clears the gesture without resetting the mover, so the
     * mover keeps it.
     */
    void finishDragOn(PlanFutureEntry ae) {
        appMover.initiate(ae);
        resetTouchState(false);
    }

    /**
     * After a long press with the mover not released, the press is treated as a touch up.
     * Otherwise, when the mover is idle, the first set of these acts: left handle zooms in, right
     * handle zooms out, first view selects now, second view opens the range menu, a pressed row
     * opens its span editor, or an active marker goes to commitDeadline. A busy mover is released
     * instead. The method always returns true.
     */
    public boolean onTouchRelease(float y) {
        if (isLongPressExpired(downTime) && !appMover.isReleased()) {
            onTouchUp(y);
        } else {
            if (!appMover.isReleased() && !appMover.isActive()) {
                if (pressedLeftMover != null) {
                    int totalDays = state.getDayCount();
                    float zoom = getHalfZoom();
                    zoomTo(zoom, totalDays);
                } else if (pressedRightMover != null) {
                    int totalDays = state.getDayCount();
                    float zoom = getOneAndHalfZoom();
                    zoomTo(zoom, totalDays);
                } else if (pressedFirstView != null) {
                    onLongTap();
                } else if (pressedSecondView != null) {
                    onTapAction();
                } else if (state.firstRow != null) {
                    state.firstRow.getRowView().playSoundEffect(android.view.SoundEffectConstants.CLICK);
                    activity.openEditGoalSpan(state.firstRow.title);
                } else if (state.activeMarker != null) {
                    state.activeMarker.getView().playSoundEffect(android.view.SoundEffectConstants.CLICK);
                    commitDeadline(state.activeMarker);
                }
                resetTouchState(true);
            } else {
                appMover.onRelease();
                resetTouchState(false);
            }
        }
        return true;
    }

    /**
     * Clears timing, selection and highlights and restores handle backgrounds. Only when
     * reloadData is true is the mover reset too.
     */
    public void resetTouchState(boolean reloadData) {
        downTime = 0;
        longPressPending = false;
        state.firstRow = null;
        state.activeMarker = null;
        clearMonthHighlights();
        clearSpanHighlights();
        if (pressedLeftMover != null) {
            pressedLeftMover.setBackgroundResource(R.drawable.bg_shape_actionbar_todo3);
            pressedLeftMover = null;
        }
        if (pressedRightMover != null) {
            pressedRightMover.setBackgroundResource(R.drawable.bg_shape_actionbar_todo3);
            pressedRightMover = null;
        }
        if (pressedFirstView != null) {
            pressedFirstView.setBackgroundResource(Settings.getActionbarBg());
            pressedFirstView = null;
        }
        if (pressedSecondView != null) {
            pressedSecondView.setBackgroundResource(Settings.getActionbarBg());
            pressedSecondView = null;
        }
        if (reloadData) {
            appMover.reset();
        }
    }

    /**
     * The listener only records the pressed view and highlights it, then returns false so the
     * event still reaches other handlers. onTouchRelease later maps this press to onLongTap.
     */
    public void bindLeftHandle(final View v, ImageView img) {
        v.setBackgroundResource(Settings.getActionbarBg());
        img.setImageResource(Settings.getPlanFuturePlusRes());
        final int color = Settings.getSelectorBg();
        v.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        pressedFirstView = view;
                        v.setBackgroundResource(color);
                        break;
                    }
                    case MotionEvent.ACTION_UP: {
                        break;
                    }
                }
                return false;
            }
        });
    }

    /**
     * Same pattern as the left handle. onTouchRelease maps this press to the range menu.
     */
    public void bindRightHandle(final View v, ImageView img) {
        v.setBackgroundResource(Settings.getActionbarBg());
        img.setImageResource(Settings.getTasksSelectorRes());
        final int color = Settings.getSelectorBg();

        v.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        pressedSecondView = view;
                        v.setBackgroundResource(color);
                        break;
                    }
                    case MotionEvent.ACTION_UP: {
                        break;
                    }
                }
                return false;
            }
        });
    }

    /**
     * Records which zoom handle was pressed. onTouchRelease turns the left handle into a zoom to
     * half the range and the right into one and a half times.
     */
    public void bindHighlightHandles(View leftHandle, View rightHandle) {

        leftHandle.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        pressedLeftMover = view;
                        pressedLeftMover.setBackgroundResource(state.drawableRes);
                        break;
                    }
                    case MotionEvent.ACTION_UP: {
                        break;
                    }
                }

                return false;
            }
        });
        rightHandle.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        pressedRightMover = view;
                        pressedRightMover.setBackgroundResource(state.drawableRes);
                        break;
                    }
                    case MotionEvent.ACTION_UP: {
                        break;
                    }
                }
                return false;
            }
        });
    }

    /**
     * Every window starts from the start of today, D, and is closed at the end of its last day.
     * For example, Week runs from D-2 to D+16, Month from D minus one week to one month plus one
     * week after D, and Year from one month back to one year ahead. For Week, the end is copied
     * again after the start has moved.
     */
    public void applyTimeRange(TimeRange range) {

        Calendar fromC = DateTimeUtils.setStartOfDay(Calendar
                .getInstance());
        Calendar toC = DateTimeUtils.copyCalendar(fromC);


        switch (range) {

            case Week: {
                fromC.add(Calendar.DATE, -2);
                toC = DateTimeUtils.copyCalendar(fromC);
                toC.add(Calendar.DATE, 18);
                break;
            }
            case Month: {
                fromC.add(Calendar.WEEK_OF_MONTH, -1);
                toC = DateTimeUtils.addMonthsClamped(toC, 1);
                toC.add(Calendar.WEEK_OF_MONTH, 1);
                break;
            }
            case ThreeMonths: {
                fromC.add(Calendar.WEEK_OF_MONTH, -1);
                toC = DateTimeUtils.addMonthsClamped(toC, 3);
                break;
            }
            case SixMonths: {
                fromC.add(Calendar.WEEK_OF_MONTH, -2);
                toC = DateTimeUtils.addMonthsClamped(toC, 6);
                toC.add(Calendar.WEEK_OF_MONTH, 3);
                break;
            }
            case Year: {
                fromC.add(Calendar.MONTH, -1);
                toC.add(Calendar.YEAR, 1);
                break;
            }
            case EndOfYear: {
                fromC.add(Calendar.MONTH, -1);
                toC = DateTimeUtils.setToYearEnd(toC);
                toC.add(Calendar.WEEK_OF_MONTH, 4);
                break;
            }
            case FiveYears: {
                fromC.add(Calendar.MONTH, -1);
                toC.add(Calendar.YEAR, 5);
                toC = DateTimeUtils.setToYearEnd(toC);
                break;
            }
            case TenYears: {
                fromC.add(Calendar.MONTH, -1);
                toC.add(Calendar.YEAR, 10);
                toC = DateTimeUtils.setToYearEnd(toC);
                break;
            }
            case ThirtyYears: {
                fromC.add(Calendar.MONTH, -1);
                toC.add(Calendar.YEAR, 30);
                toC = DateTimeUtils.setToYearEnd(toC);
                break;
            }
        }

        toC = DateTimeUtils.setEndOfDay(toC);
        loadRange(fromC, toC);

    }

    /**
     * dateAtX falls back to the current time when no slot covers the coordinate, so a date is
     * always chosen, the selection is marked, and goal selection opens. The device vibrates for 50
     * ms unless vibration is turned off.
     */
    void selectAt(float y) {
        selectedCalendar = dateAtX((int) y);
        if (selectedCalendar != null) {
            state.markSelectedDate();
            if (!AppUtils.isVibrationOff(activity)) {
                mVib.vibrate(50);
            }
            activity.openSelectGoal();
        }
        resetTouchState(true);

    }

    /**
     * Stores a one-week span from the selected date as UTC strings with type "new", and pushes the
     * inserted row id to cloud sync. selectedCalendar itself is moved forward a week. The goal's
     * priority is set to 0 when the span contains now in local time and the goal is editable.
     */
    public void saveSpan(String name) {
        if (selectedCalendar != null) {
            String start = DateTimeUtils.formatCalendar(
                    selectedCalendar, "yyyy-MM-dd HH:mm:ss");
            String startUtc = DateTimeUtils.reformatDateStringUtc(start, "yyyy-MM-dd HH:mm:ss");
            selectedCalendar.add(Calendar.WEEK_OF_MONTH, 1);
            String end = DateTimeUtils.formatCalendar(selectedCalendar,
                    "yyyy-MM-dd HH:mm:ss");
            String endUtc = DateTimeUtils.reformatDateStringUtc(end, "yyyy-MM-dd HH:mm:ss");

            long xd = state.dataStore.insertGoalSpan(name, startUtc, endUtc, "new");
            state.cloudSync.pushCloudChange(Long.toString(xd),
                    CloudSync.SyncTable.GOALSPANS);
            if (isNowWithin(start, end)
                    && isEditable(name))
                state.dataStore.updateGoalPriority(
                        name, 0);
        }
    }

    /**
     * The span runs from now, formatted with the UTC flag, to the deadline name converted to UTC,
     * with type "deadline". Priority drops to 0 when now is not after the deadline and the goal is
     * editable. The view then reloads.
     */
    public void saveDeadlineEntry(PlanFutureLabel deadline) {
        String start = DateTimeUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss", true);

        String end = DateTimeUtils.reformatDateStringUtc(deadline.name, "yyyy-MM-dd HH:mm:ss");

        long xd = state.dataStore.insertGoalSpan(
                deadline.key, start, end,
                "deadline");
        state.cloudSync.pushCloudChange(Long.toString(xd),
                CloudSync.SyncTable.GOALSPANS);
        if (isNowWithin(DateTimeUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss", false), deadline.name)
                && isEditable(deadline.key))
            state.dataStore.updateGoalPriority(
                    deadline.key, 0);

        reloadData();
    }

    /**
     * Starts a loader for the current state. Its completion goes through loadListener.
     */
    public void reloadData() {
        new PlanFutureLoader2(state, loadListener)
                .execute();
    }

    /**
     * The day of month is the pixel offset into the slot divided by pixels per unit, plus one. For
     * example, 45 px at 20 px per unit gives 2, so day 3. The year and month come from the slot,
     * and the time is set to the start of the day.
     */
    public Calendar dateAtX(int x) {
        PlanSlot planMonth = findMonthSpanAt(x);
        if (planMonth != null) {
            int day = x - planMonth.getColumn();
            if (day >= 0) {
                day = day / state.pixelsPerUnit() + 1;
                Calendar res = Calendar.getInstance();
                res.set(Calendar.YEAR, planMonth.getMonthRange().getYear());
                res.set(Calendar.MONTH, planMonth.getMonthRange().getMonth());
                res.set(Calendar.DAY_OF_MONTH, day);

                return DateTimeUtils.setStartOfDay(res);
            }
        }
        return Calendar.getInstance();
    }

    /**
     * Unlike dateAtX, it requires a strictly positive offset, so the slot's first pixel falls back
     * to now. The day of month is set only at day scale, using the unit width chosen by scrollX.
     * Otherwise today's day of month is kept.
     */
    public Calendar dateAt(int value, int scrollX) {
        PlanSlot planMonth = findMonthSpanAt(value);
        if (planMonth != null) {
            int day = value - planMonth.getColumn();
            if (day > 0) {
                Calendar res = Calendar.getInstance();
                res.set(Calendar.YEAR, planMonth.getMonthRange().getYear());
                res.set(Calendar.MONTH, planMonth.getMonthRange().getMonth());
                if (state.isDayScale())
                    res.set(Calendar.DAY_OF_MONTH, day / state.unitWidthFor(scrollX) + 1);
                return DateTimeUtils.setStartOfDay(res);
            }
        }
        return Calendar.getInstance();
    }

}
