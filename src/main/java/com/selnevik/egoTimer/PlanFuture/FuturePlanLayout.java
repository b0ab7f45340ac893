/*
 * Holds the sizing, color and scale state shared by a horizontal future-plan timeline drawn into a
 * RelativeLayout, along with the slots, rows, labels and items placed on it. The constructor reads
 * colors and the isSmall/isCompact flags. setDensity, setWidthPx and setDayCount must then run
 * before any pixel helper is used. setDayCount picks a day or month scale, and daysToPixels and
 * monthsToPixels convert durations through pixelsPerUnit on that scale. clearAll detaches row and
 * label views from the container, then resets the lists and the running maximum.
 */
package com.selnevik.egoTimer.PlanFuture;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.widget.RelativeLayout;

import com.selnevik.egoTimer.AppController;
import com.selnevik.egoTimer.EgoTimerDatabase;
import com.selnevik.egoTimer.Settings;
import com.selnevik.egoTimerPlus.R;

import app.util.AppSettings;

import timeline.SpanItem;

import java.util.ArrayList;
import java.util.List;

public class FuturePlanLayout {

    public Context context;

    public PlanFutureCalendar planData;
    public List<PlanSlot> slots;
    public List<SpanItem> entries;
    public List<PlanFutureEntry> rows;
    public List<TimelineItem> items;
    public RelativeLayout container;

    public EgoTimerDatabase dataStore;
    public AppController cloudSync;
    public AppSettings reportHelper;
    public boolean loaded = false;
    public boolean ready = false;

    public PlanFutureEntry firstRow = null;
    public PlanFutureEntry lastRow = null;

    /**
     * bgColor is a color resource id, while the next six hold packed ARGB values. The constructor
     * replaces text, line, tick and label colors with Settings.getMutedTextColor().
     */
    int bgColor = R.color.white;
    int textColor = Color.BLACK;
    int lineColor = Color.BLACK;
    int tickColor = Color.BLACK;
    int accentColor = Color.RED;
    int highlightColor = Color.BLUE;
    int labelColor = Color.BLACK;
    public int selectorRes = R.color.selector;

    public int grey20Res = R.color.Grey20Percent;

    public int startOffset = 0;
    public int drawableRes = R.drawable.bg_shape_selector;
    public int redRes = R.color.red;
    public int blackRes = R.color.black;
    public int dayWidth;
    public int monthWidth;

    /**
     * Counts timeline units, not always days. After setDayCount receives more than 1095 days, it
     * holds 30-day months instead.
     */
    private int dayCount;
    public List<PlanFutureLabel> labels;
    public PlanFutureLabel activeMarker = null;

    /**
     * Running maximum raised only by updateMaxCount and put back to zero by resetMaxCount, which
     * clearAll calls.
     */
    private int maxCount = 0;

    public enum TimeScale { Day, Month }
    public TimeScale timeScale = TimeScale.Day;

    public FuturePlanLayout(Context context,
                            AppController cloudSync,
                            AppSettings reportHelper,
                            EgoTimerDatabase dataStore) {

        this.context = context;
        this.cloudSync = cloudSync;
        this.reportHelper = reportHelper;
        this.dataStore = dataStore;

        int mutedColor = Settings.getMutedTextColor();
        textColor = mutedColor;
        lineColor = mutedColor;
        tickColor = mutedColor;
        labelColor = mutedColor;

        dayWidth = Settings.getMonthHeaderBright();
        monthWidth = Settings.getMonthHeaderDark();
        redRes = Settings.getAccentColor2();
        blackRes = Settings.getTextColorRes();

        labels = new ArrayList<>();
        // isSmall and isCompact are declared further down with false initializers, which run
        // before this body, so these assignments stick. In every size helper isSmall is checked
        // first and wins over isCompact.
        isSmall = reportHelper.isTablet();
        isCompact = reportHelper.isSmallPhone();
    }

    /**
     * density is zero until setDensity runs, so every conversion returns 0 before then. At density
     * 1.5, 5 dp gives 7.5 + 0.5 = 8 px; the added 0.5 rounds to the nearest pixel.
     */
    public int dpToPx(int dp) {
        return (int) (dp * density + 0.5f);
    }
    private float density;
    public int gap, mediumGap, tinyGap;
    int columnWidth, labelWidth, topOffset, rowPadding;

    public int smallTextSize() {
        return isSmall ? 12 : 10;
    }
    public int mediumTextSize() {
        return isSmall ? 16 : 14;
    }
    public int largeTextSize() {
        if (isSmall) {
            return 18;
        } else if (isCompact) {
            return 12;
        }
        return 14;
    }
    public int getDefaultTextSize() {
        return getBaseTextSize();
    }
    public int captionTextSize() {
        if (isSmall) {
            return 16;
        } else if (isCompact) {
            return 10;
        }
        return 12;
    }


    /**
     * Linear scan returning the first slot whose month range matches both month and year, or null
     * when none does. slots must already be assigned.
     */
    public PlanSlot findItem(int year, int index) {
        for (PlanSlot s : slots) {
            if (s.getMonthRange().getMonth() == index && s.getMonthRange().getYear() == year) {
                return s;
            }
        }
        return null;
    }

    public int innerWidth() {
        return columnWidth - dpToPx(10);
    }

    public int labelHeight() {
        return dpToPx(isSmall ? 40 : 30);
    }

    public Paint createRedPaint() {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(Color.rgb(220, 89, 90));
        p.setStyle(Paint.Style.FILL);
        return p;
    }

    public int getGap() { return gap; }
    public int getRowPadding() { return rowPadding; }
    public int getMaxCount() { return maxCount; }

    public int getQuarterHeight() {
        return (int) (getSmallestSize() / 2.5);
    }

    public int getThirdWidth() {
        return innerWidth() / 3;
    }

    /**
     * Sizes chain down from columnWidth with int truncation at each step. At density 2,
     * columnWidth is 100, innerWidth 80, getThirdWidth 26, this 10 and getQuarterHeight 4.
     */
    public int getSmallestSize() {
        return (int) (getThirdWidth() / 2.5);
    }

    /**
     * At density 2 with isSmall false, icon and label are 60 px each. A 14-unit day range gives 60
     * + 60 + 40 = 160, a 30-unit range 60 + 20 = 80, and the month scale 60 + 60 + 10 = 130.
     */
    public int getBarOffset() {
        int base;
        if (isDayScale()) {
            base = dayCount < 21 ? getIconWidth() + labelHeight() : getIconWidth();
            return base + dpToPx(dayCount < 21 ? 20 : 10);
        } else {
            isMonthScale();
            base = getIconWidth() + labelHeight();
            return base + dpToPx(5);
        }
    }

    public int getIconWidth() {
        return dpToPx(isSmall ? 40 : 30);
    }

    public int getMinRows() { return 3; }
    public int getLimit() { return 99; }
    public int getDayCount() { return dayCount; }
    public int getColumnWidth() { return columnWidth; }
    public int getWidthPx() { return widthPx; }
    public int getBaseTextSize() {
        if (isSmall) {
            return 18;
        } else if (isCompact) {
            return 12;
        }
        return 14;
    }
    public int getSmallIconSize() {
        return isSmall ? 14 : 12;
    }

    /**
     * Views are detached before the lists are replaced, because the old lists hold the references
     * needed to find them. container must be set whenever any row or label still has a view.
     */
    public void clearAll() {
        removeRowViews();
        removeMarkerViews();
        rows = new ArrayList<>();
        labels = new ArrayList<>();
        resetMaxCount();
    }

    public void resetMaxCount() { maxCount = 0; }

    public boolean dateSelected = false;

    /** Marks that the user picked a date on the timeline (the goal picker opens next). */
    public void markSelectedDate() { dateSelected = true; }

    public void updateMaxCount(int n) {
        if (n > maxCount) maxCount = n;
    }

    public boolean isDayScale() { return timeScale == TimeScale.Day; }
    public boolean isMonthScale() { return timeScale == TimeScale.Month; }

    public void setDayCount(int dayCount) {
        this.dayCount = dayCount;
        timeScale = TimeScale.Day;

        // Ranges over 1095 days switch to the month scale with integer division by 30, so 1460
        // days become 48 units; exactly 1095 days stay on the day scale.
        if (dayCount > 1095) {
            timeScale = TimeScale.Month;
            this.dayCount = dayCount / 30;
        }
    }

    public int pixelsPerUnit() {
        // Integer division drops leftover width: 1000 px over 48 units gives 20. Throws
        // ArithmeticException while dayCount is still zero.
        return widthPx / dayCount;
    }

    public int unitWidthFor(int columns) {
        return widthPx / columns;
    }

    public int daysToPixels(int days) {
        if (isDayScale()) return pixelsPerUnit() * days;
        // On the month scale, days are floored to whole 30-day months first, so with 20 px per
        // unit 45 days become 1 month and 20 px.
        if (isMonthScale()) return pixelsPerUnit() * (days / 30);
        return 0;
    }

    public int monthsToPixels(int months) {
        // On the day scale a month counts as 30 days.
        if (isDayScale()) return pixelsPerUnit() * months * 30;
        if (isMonthScale()) return pixelsPerUnit() * months;
        return 0;
    }

    private int iconSize;
    public void setIconSize(int iconSize) {
        this.iconSize = iconSize;
    }
    boolean isSmall = false;

    /**
     * Every dp-derived size is fixed here from the density, so this must run before innerWidth,
     * getBarOffset or the other layout helpers are used.
     */
    public void setDensity(float density) {
        this.density = density;
        gap = dpToPx(5);
        mediumGap = dpToPx(10);
        tinyGap = dpToPx(2);

        gap = dpToPx(5);
        topOffset = dpToPx(5);
        labelWidth = topOffset + getIconWidth();
        columnWidth = dpToPx(50);
        rowPadding = dpToPx(15);
    }

    private int widthPx;
    public void setWidthPx(int width) {
        this.widthPx = width;
    }

    public boolean isShortRange() {
        return planData.getRangeDays() <= 21;
    }

    /**
     * Uses the same 1095-day threshold as setDayCount, but reads planData's range rather than the
     * stored unit count.
     */
    public boolean isLongRange() {
        return planData.getRangeDays() > 1095;
    }

    public void removeMarkerViews() {
        if (labels != null) {
            for (PlanFutureLabel l : labels) {
                if (l != null) {
                    View v = l.getView();
                    if (v != null) container.removeView(v);
                }
            }
        }
    }

    public void removeRowViews() {
        if (rows != null) {
            for (PlanFutureEntry hm : rows) {
                if (hm != null) {
                    View v = hm.getRowView();
                    if (v != null) container.removeView(v);

                    View label = hm.getLabelView();
                    if (label != null) container.removeView(label);

                    View cb = hm.getCheckView();
                    if (cb != null) container.removeView(cb);
                }
            }
        }
    }

    boolean isCompact = false;
}
