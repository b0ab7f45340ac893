/*
 * Fills a seven-day week view with appointment rows, querying them off the UI thread and drawing
 * each one as it arrives. The constructor clears the rows and shows a loading text. doInBackground
 * takes the week's bounds from calendarView.dayDates, may add recurring records, then reads either
 * calendar-provider instances by Julian day or the app's own appointments by date string. Each
 * shown day of each entry goes through publishProgress as a seven-slot array, which
 * onProgressUpdate unpacks into addEntryView on the UI thread. onPostExecute drops the loading
 * text, restores the normal icon and clears the view's reload flag, while two color caches are
 * shared by every row of one run.
 */
package app.agenda;

import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selnevik.egoTimer.Cal.AppointmentListBuilder;
import com.selnevik.egoTimer.Cal.CalendarController;
import com.selnevik.egoTimer.Cal.CalendarRenderer;
import com.selnevik.egoTimer.Cal.WeekView;
import com.selnevik.egoTimer.Edit.EditAppointment;
import com.selnevik.egoTimer.Settings;
import com.selnevik.egoTimer.SideActivities.StickerPicker;
import com.selnevik.egoTimerPlus.R;

import app.model.Position;
import app.model.ScheduledTask;
import app.util.DateTimeUtils;
import app.ui.AnimationUtils2;
import theme.DefaultColors;
import calendar.EventColumns;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Progress values are Objects because each update mixes types: title, time label, row index, text
 * color, tag color, all-day flag and id, in that order.
 */
public class CalendarLoadTask extends AsyncTask<Void, Object, Void> {

    WeekView calendarView;
    CalendarRenderer calendarState;

    int defaultColor;
    /**
     * Brightness factor passed to scaleColorBrightness when tag colors are turned into text
     * colors; doInBackground raises it to 85 under the dark theme before any row is read.
     */
    float tintStrength = 40.0f;

    /**
     * When false, every entry's text uses defaultColor and the tag color only drives the dot or
     * the all-day background.
     */
    boolean useTagColors;
    /**
     * Tinted text color per tag string; collectEventsByName keys it by its one-character tag,
     * collectEventsByIndex by its raw or alternate color string.
     */
    Map<String, Integer> colorCache;
    /**
     * Parsed, brightness-floored color per raw color string, used only by collectEventsByIndex.
     */
    Map<String, Integer> colorIndexCache;

    /**
     * True while the background work runs; updateIcon reads it to choose between the loading and
     * the normal icon.
     */
    boolean loading = false;

    /**
     * Reused buffer for the hidden-count labels; each label is copied out with toString before it
     * is published.
     */
    StringBuffer hiddenLabel;

    /**
     * One params object shared by every row container added in this run.
     */
    LinearLayout.LayoutParams rowParams;

    /**
     * Set by loadRange before any query: the first shown day at 00:00:00.000 and the last at
     * 23:59:59.999.
     */
    long startMillis;
    long endMillis;

    /**
     * Runs before execute, so the rows are cleared and the loading text is shown before any query
     * starts; the highlight color and the tag-color preference are read once and hold for the
     * whole run.
     */
    public CalendarLoadTask(WeekView calendarView, CalendarRenderer calendarState) {
        hiddenLabel = new StringBuffer();
        rowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        this.calendarView = calendarView;
        this.calendarState = calendarState;

        defaultColor = Settings.getHighlightColor3();
        useTagColors = calendarState.prefs.isUseColorForWeekly();

        colorCache = new HashMap<>();
        colorIndexCache = new HashMap<>();

        calendarView.clearRows();
        addLoadingView();
    }

    /**
     * Appends one horizontal entry to the day row at rowIndex: a time label and tag dot for timed
     * entries, then the title. eventColor colors the text and tagColor the dot or, for all-day
     * entries, the title background. Color.WHITE equals -1 as an int, so the -1 that callers pass
     * for no tag hides the dot.
     */
    private void addEntryView(String title, String id, String timeLabel, int eventColor,
                              int tagColor, int rowIndex, boolean isAllDayLabeled) {
        // Days outside the shown week arrive as -1 and draw nothing.
        if (rowIndex == -1) return;

        int timeTextColor = eventColor;
        ViewGroup row = calendarView.weekRows.get(rowIndex);

        LinearLayout rowContainer = new LinearLayout(calendarState.activity);
        rowContainer.setLayoutParams(rowParams);
        rowContainer.setOrientation(LinearLayout.HORIZONTAL);
        rowContainer.setGravity(Gravity.CENTER_VERTICAL);
        row.addView(rowContainer);

        if (!isAllDayLabeled) {
            TextView timeView = new TextView(calendarState.activity);
            timeView.setText(timeLabel);
            timeView.setTypeface(calendarState.typefaceRegular);
            timeView.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                    calendarState.prefs.getFontSize(Settings.ItemType.Weekly));
            timeView.setPadding(calendarState.px3Min, 0, 0, 0);
            // A missing (0) or white text color falls back to defaultColor; this also covers the
            // -1 eventColor that publishRecurring sends.
            if (timeTextColor == 0 || timeTextColor == Color.WHITE)
                timeTextColor = defaultColor;
            timeView.setTextColor(timeTextColor);
            rowContainer.addView(timeView);
        }

        // All-day entries skip the dot because they show the tag color as their background
        // instead.
        if (!isAllDayLabeled && (tagColor != 0) && (tagColor != Color.WHITE)) {
            View dot = new View(calendarState.activity);
            int dotSize = calendarState.px10Min;
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dotSize, dotSize);
            lp.leftMargin = calendarState.px5Min;
            dot.setBackgroundColor(tagColor);
            dot.setLayoutParams(lp);
            rowContainer.addView(dot);
        }

        TextView titleView = new TextView(calendarState.activity);
        titleView.setTypeface(calendarState.typefaceRegular);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                calendarState.prefs.getFontSize(Settings.ItemType.Weekly));
        // Text size and typeface are set before this call because buildTitle sizes the sticker
        // icon from the view's line height.
        SpannableString spannable = buildTitle(title, id, titleView);
        titleView.setText(spannable);
        // One line with an ellipsis, so a long title never makes the row taller.
        titleView.setSingleLine();
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleView.setPadding(calendarState.px5Min, 0, 0, 0);

        if (isAllDayLabeled) {
            // All-day entries are drawn on their tag color, so pick a readable text color
            titleView.setBackgroundColor(tagColor);
            if (DateTimeUtils.isDarkColor(tagColor))
                titleView.setTextColor(Color.WHITE);
            else titleView.setTextColor(Settings.getThemeHintColor());
            // rowParams is the same object every row container in this task uses, so the title
            // gets its own params.
            LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            titleParams.leftMargin = calendarState.px2Min;
            titleView.setLayoutParams(titleParams);
        } else {
            titleView.setTextColor(timeTextColor);
        }

        rowContainer.addView(titleView);

        // Only the title fades in; the time label and dot appear at once.
        AnimationUtils2.fadeInVisible(titleView, 300);
    }

    /**
     * Shows the loading image while loading is true and the normal calendar icon afterwards; does
     * nothing when the renderer has no day image view. Called after every drawn entry and once
     * more in onPostExecute after loading is cleared.
     */
    private void updateIcon() {
        int iconId;
        if (calendarState.dayImageView != null) {
            if (loading)
                iconId = Settings.getCalendarLoadingRes(calendarState.isTaskMode);
            else {
                iconId = Settings.getCalendarIcon(calendarState.isTaskMode);
            }
            calendarState.dayImageView.setImageResource(iconId);
        }
    }

    /**
     * Draws recurring records from the app's database as all-day bars in
     * DefaultColors.recurringColor with no time label. It runs before loadData, so in each day
     * these bars sit above the other entries.
     */
    private void publishRecurring() {
        List<ScheduledTask> recurrings = AppointmentListBuilder.loadEventRecords(calendarState.dbAdapter, startMillis, this.endMillis);
        // One Calendar is reused; each record overwrites year, month and day before day-of-year is
        // read. Example: year 2024, month 3, offset 5 sets March 5 and gives day 65, which
        // findDayIndex matches against the columns.
        Calendar date = Calendar.getInstance();
        for (ScheduledTask record : recurrings) {
            if (date == null)
                date = Calendar.getInstance();
            date.set(Calendar.YEAR, record.year);
            // Record months are 1-based while Calendar months start at 0.
            date.set(Calendar.MONTH, record.month - 1);
            date.set(Calendar.DAY_OF_MONTH, record.offset);
            int rowIndex = findDayIndex(record.year, date.get(Calendar.DAY_OF_YEAR));
            // The recurring color goes into the tag slot, which addEntryView uses as the bar
            // background for all-day entries.
            if (rowIndex != -1)
                publishProgress(record.title, "", rowIndex, -1, DefaultColors.recurringColor, Boolean.TRUE, "");
        }
    }

    /**
     * Runs queryRange a second time after any exception, first reinitializing paintHelper; an
     * exception from the second attempt is not caught here.
     */
    private void queryWithRetry(long startMillis, long endMillis) {
        try {
            queryRange(startMillis, endMillis);
        } catch (Exception e) {
            e.printStackTrace();
            calendarState.paintHelper.reinitialize();
            queryRange(startMillis, endMillis);
        }
    }

    /**
     * Linear search of the week's columns, each held as {year, day-of-year}; returns the column
     * index, or -1 when the day is not shown. Both numbers must match, so day 1 of two different
     * years stay apart.
     */
    private int findDayIndex(int year, int dayOfYear) {
        int columnCount = calendarView.dayDates.length;
        for (int j = 0; j < columnCount; j++) {
            if (calendarView.dayDates[j][0] == year && calendarView.dayDates[j][1] == dayOfYear)
                return j;
        }
        return -1;
    }

    /**
     * Upper bound string for the app's own appointment queries, built from the last column
     * dayDates[6], so seven columns are expected; milliseconds are left unset since the pattern
     * stops at seconds.
     */
    private String formatEndDate() {
        int endYear = calendarView.dayDates[6][0];
        int endDay  = calendarView.dayDates[6][1];
        Calendar cal  = Calendar.getInstance();
        cal.set(Calendar.YEAR,         endYear);
        cal.set(Calendar.DAY_OF_YEAR,  endDay);
        cal.set(Calendar.HOUR_OF_DAY,  23);
        cal.set(Calendar.MINUTE,       59);
        cal.set(Calendar.SECOND,       59);
        return DateTimeUtils.formatCalendarPattern(cal, "yyyy-MM-dd HH:mm:ss");
    }

    /**
     * Same last day as formatEndDate, as epoch millis at 23:59:59.999 for the provider query.
     */
    private long computeEndMillis() {
        int endYear = calendarView.dayDates[6][0];
        int endDay  = calendarView.dayDates[6][1];
        Calendar cal  = Calendar.getInstance();
        cal.set(Calendar.YEAR,         endYear);
        cal.set(Calendar.DAY_OF_YEAR,  endDay);
        cal.set(Calendar.HOUR_OF_DAY,  23);
        cal.set(Calendar.MINUTE,       59);
        cal.set(Calendar.SECOND,       59);
        cal.set(Calendar.MILLISECOND,  999);
        return cal.getTimeInMillis();
    }

    /**
     * Puts a sticker icon before the title when calendarState.stickers holds one for this id. The
     * sticker type looked up is EditAppointment.STICKER_TYPE when useParentDisplay is set,
     * otherwise "appointments".
     */
    private SpannableString buildTitle(String title, String id, TextView titleView) {
        String prefix;
        Position sticker = null;
        if (calendarState.stickers != null) {
            String match = calendarState.useParentDisplay
                    ? EditAppointment.STICKER_TYPE
                    : "appointments";
            sticker = StickerPicker.findSticker(calendarState.stickers, id, match);
        }
        // The icon needs prefix characters to sit on; without a sticker the title is used
        // unchanged.
        prefix = (sticker != null)
                ? DateTimeUtils.createSpaces(3)
                : "";
        SpannableString spannable = new SpannableString(prefix + title);

        if (sticker != null) {
            // pickRank gets the dark-theme flag and returns the drawable resource to show.
            int resId = sticker.pickRank(Settings.isDarkTheme());
            Drawable icon = calendarState.activity.getResources().getDrawable(resId, calendarState.activity.getTheme());

            // Sized from the title's line height: a 40 px line gives a 38 by 38 px icon.
            int iconSizePx = titleView.getLineHeight() - 2;
            icon.setBounds(0, 0, iconSizePx, iconSizePx);

            ImageSpan imageSpan = new ImageSpan(icon, ImageSpan.ALIGN_BASELINE);
            // The image covers the first two prefix characters; the third stays as a gap before
            // the title.
            spannable.setSpan(imageSpan, 0, 2, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        }
        return spannable;
    }

    /**
     * Lower bound string for the app's own appointment queries: the first column's day at
     * 00:00:00, in the same pattern as formatEndDate.
     */
    private String formatStartDate() {
        int startYear = calendarView.dayDates[0][0];
        int startDay  = calendarView.dayDates[0][1];
        Calendar cal  = Calendar.getInstance();
        cal.set(Calendar.YEAR,          startYear);
        cal.set(Calendar.DAY_OF_YEAR,   startDay);
        cal.set(Calendar.HOUR_OF_DAY,   0);
        cal.set(Calendar.MINUTE,        0);
        cal.set(Calendar.SECOND,        0);
        cal.set(Calendar.MILLISECOND,   0);
        return DateTimeUtils.formatCalendarPattern(cal, "yyyy-MM-dd HH:mm:ss");
    }

    /**
     * Same first day as formatStartDate, as epoch millis at midnight for the provider query.
     */
    private long computeStartMillis() {
        int startYear  = calendarView.dayDates[0][0];
        int startDay   = calendarView.dayDates[0][1];
        Calendar cal   = Calendar.getInstance();
        cal.set(Calendar.YEAR,         startYear);
        cal.set(Calendar.DAY_OF_YEAR,  startDay);
        cal.set(Calendar.HOUR_OF_DAY,  0);
        cal.set(Calendar.MINUTE,       0);
        cal.set(Calendar.SECOND,       0);
        cal.set(Calendar.MILLISECOND,  0);
        return cal.getTimeInMillis();
    }

    /**
     * Walks the app's appointment cursor from its current row to the end, stopping early if the
     * task is cancelled, and places each entry on every shown day it covers. With isHiddenCount
     * false each placement is published; with it true nothing is drawn and each day's column
     * index, -1 for days outside the week, is returned for publishHiddenCounts to tally.
     */
    private List<Integer> collectEventsByName(Cursor cursor, boolean isHiddenCount) {
        List<Integer> hiddenDayIndices = new ArrayList<>();
        while (!cursor.isAfterLast() && !isCancelled()) {
            String eventName   = cursor.getString(cursor.getColumnIndex("title"));
            String theItemId   = cursor.getString(cursor.getColumnIndex("_id"));
            String startTs     = cursor.getString(cursor.getColumnIndex("dateGT"));
            String colorTag    = cursor.getString(cursor.getColumnIndex("color"));

            int eventColor = defaultColor;
            // Only a one-character tag is read as an accent number; any other tag gives -1, which
            // addEntryView treats as no tag.
            int tagColor = colorTag.length() == 1
                    ? DateTimeUtils.getAccentColor(DateTimeUtils.parseIntOrZero(colorTag))
                    : -1;

            // With tag colors on, the tint for a tag is computed once and reused for later rows
            // with the same tag.
            if (useTagColors && colorTag.length() == 1) {
                if (colorCache.containsKey(colorTag)) {
                    eventColor = colorCache.get(colorTag);
                } else if (tagColor != -1) {
                    eventColor = DateTimeUtils.scaleColorBrightness(tagColor, tintStrength);
                    colorCache.put(colorTag, eventColor);
                } else {
                    eventColor = defaultColor;
                }
            }

            // Date-only values (yyyy-MM-dd) mark all-day entries
            boolean isAllDayLabeled = startTs.length() == 10;
            String inputPattern = "yyyy-MM-dd HH:mm:ss";
            if (isAllDayLabeled) {
                inputPattern = "yyyy-MM-dd";
            } else {
                // Timed values go through convertUtcDateToPattern before their day and time are
                // read; all-day dates are used as stored.
                startTs = DateTimeUtils.convertUtcDateToPattern(startTs, inputPattern);
            }

            String displayTime = DateTimeUtils.reformatDate(startTs, inputPattern, "HH:mm");
            String endTs       = cursor.getString(cursor.getColumnIndex("enddate"));
            if (!isAllDayLabeled) {
                endTs = DateTimeUtils.convertUtcDateToPattern(endTs, inputPattern);
            }

            Calendar startCal = DateTimeUtils.parseCalendar(startTs, inputPattern, false);
            int startYear = startCal.get(Calendar.YEAR);
            int startDoy  = startCal.get(Calendar.DAY_OF_YEAR);

            Calendar endCal = DateTimeUtils.parseCalendar(endTs, inputPattern, false);
            int endYear = endCal.get(Calendar.YEAR);
            int endDoy  = endCal.get(Calendar.DAY_OF_YEAR);

            // All-day entries carry an empty time; with showDetails set, timed labels go through
            // formatTime12Hour.
            String timeLabel = isAllDayLabeled ? "" : displayTime;
            if (!isAllDayLabeled && calendarState.showDetails)
                timeLabel = DateTimeUtils.formatTime12Hour(timeLabel);

            // An entry ending on a later day than it starts is drawn once per day. Example:
            // 2024-03-30 22:00 to 2024-04-01 10:00 covers days 90, 91 and 92, labeled 22:00, 00:00
            // and 00:00.
            if (startYear < endYear || startDoy < endDoy) {
                boolean isFirstDay = true;
                while (startYear <= endYear) {
                    startYear = startCal.get(Calendar.YEAR);
                    startDoy  = startCal.get(Calendar.DAY_OF_YEAR);
                    // Break once past the end day or the end year. The outer condition alone would
                    // also run through the rest of that year.
                    if (startYear > endYear || (startYear == endYear && startDoy > endDoy)) break;

                    // Every day after the first starts at midnight; all-day entries keep an empty
                    // label.
                    if (!isFirstDay) {
                        timeLabel = "00:00";
                        if (isAllDayLabeled) {
                            timeLabel = "";
                        } else {
                            if (calendarState.showDetails)
                                timeLabel = DateTimeUtils.formatTime12Hour(timeLabel);
                        }
                    }

                    int actualRowIndex = findDayIndex(startYear, startDoy);
                    if (!isHiddenCount) {
                        if (actualRowIndex != -1)
                            publishProgress(eventName, timeLabel, actualRowIndex,
                                    eventColor, tagColor, isAllDayLabeled, theItemId);
                    } else {
                        // A -1 is kept too; publishHiddenCounts only counts columns 0 to 6, so
                        // such days add nothing.
                        hiddenDayIndices.add(actualRowIndex);
                    }

                    if (isFirstDay) isFirstDay = false;
                    // Adding to the Calendar itself lets day and year roll over together at the
                    // end of a year.
                    startCal.add(Calendar.DAY_OF_YEAR, 1);
                }
            } else {
                int actualRowIndex = findDayIndex(startYear, startDoy);
                if (!isHiddenCount) {
                    if (actualRowIndex != -1)
                        publishProgress(eventName, timeLabel, actualRowIndex,
                                eventColor, tagColor, isAllDayLabeled, theItemId);
                } else {
                    hiddenDayIndices.add(actualRowIndex);
                }
            }

            cursor.moveToNext();
        }
        return hiddenDayIndices;
    }

    /**
     * Walks calendar-provider instance rows by fixed column position. Colors are resolved and
     * cached before the exclusion check, so excluded rows still fill the caches. Days are spread
     * as in collectEventsByName, except that the middle days of a multi-day entry become all-day
     * bars and a timed entry ending at 00:00 is left off its end day.
     */
    private List<Integer> collectEventsByIndex(Cursor cursor, boolean isHiddenCount) {
        List<Integer> hiddenDayIndices = new ArrayList<>();
        while (!cursor.isAfterLast() && !isCancelled()) {
            // Column positions follow EventColumns.PROJECTION: 0 title, 1 all-day, 2 color, 4 id,
            // 5 start, 6 end, 12 alternate color.
            String startUtc    = cursor.getString(5);
            String endUtc      = cursor.getString(6);
            String entryId     = cursor.getString(4);
            String rawTagColor = cursor.getString(2);
            String tagColor    = cursor.getString(12);

            // A non-empty column 12 color replaces the column 2 color and is the key for both color
            // caches.
            if (DateTimeUtils.isNotEmpty(tagColor)) {
                rawTagColor = tagColor;
            }

            int tagColor2;
            if (colorIndexCache.containsKey(rawTagColor)) {
                tagColor2 = colorIndexCache.get(rawTagColor);
            } else {
                // Parsed without alpha, then raised to a brightness of at least 65 by
                // ensureMinimumBrightness, and cached under the same string.
                tagColor2 = DateTimeUtils.parseColorWithoutAlpha(rawTagColor);
                tagColor2 = DateTimeUtils.ensureMinimumBrightness(tagColor2, 65.0f);
                colorIndexCache.put(rawTagColor, tagColor2);
            }

            int eventColor = defaultColor;
            // Unlike collectEventsByName, every color string gets a tint here when tag colors are
            // on.
            if (useTagColors) {
                if (colorCache.containsKey(rawTagColor)) {
                    eventColor = colorCache.get(rawTagColor);
                } else {
                    eventColor = DateTimeUtils.scaleColorBrightness(tagColor2, tintStrength);
                    colorCache.put(rawTagColor, eventColor);
                }
            }

            // Rows that dbAdapter reports as excluded for this id and span are skipped; the cursor
            // must move before continue, or the loop would read the same row forever.
            if (calendarState.dbAdapter.isEventExcluded(entryId, startUtc, endUtc)) {
                cursor.moveToNext();
                continue;
            }

            String eventName     = cursor.getString(0);
            // The raw value is kept because the day loop checks it again after isAllDayLabeled has
            // been changed.
            int allDayValue      = cursor.getInt(1);
            boolean isAllDayLabeled = DateTimeUtils.isValueOne(allDayValue);
            String inputPattern  = "yyyy-MM-dd HH:mm:ss";

            String startTs;
            String endTs;
            if (isAllDayLabeled) {
                inputPattern = "yyyy-MM-dd";
                startTs = DateTimeUtils.formatEpochStringUtc(startUtc, "yyyy-MM-dd");
                // Example: an end of 2024-05-11 becomes 2024-05-10, so an entry starting
                // 2024-05-10 stays on a single day.
                endTs   = DateTimeUtils.formatEpochStringUtc(endUtc, "yyyy-MM-dd");
                // All-day ends are exclusive, so step back to the last covered day
                endTs   = DateTimeUtils.addDaysToDate(-1, endTs, "yyyy-MM-dd");
            } else {
                startTs = DateTimeUtils.formatEpochString(startUtc, "yyyy-MM-dd HH:mm:ss");
                endTs   = DateTimeUtils.formatEpochString(endUtc, "yyyy-MM-dd HH:mm:ss");
            }

            String displayTime = DateTimeUtils.reformatDate(startTs, inputPattern, "HH:mm");

            Calendar startCal = DateTimeUtils.parseCalendar(startTs, inputPattern, false);
            int startYear = startCal.get(Calendar.YEAR);
            int startDoy  = startCal.get(Calendar.DAY_OF_YEAR);

            Calendar endCal = DateTimeUtils.parseCalendar(endTs, inputPattern, false);
            int endYear = endCal.get(Calendar.YEAR);
            int endDoy  = endCal.get(Calendar.DAY_OF_YEAR);

            // All-day entries start with an empty label; timed ones show the start time, in
            // 12-hour form when showDetails is set.
            String timeLabel = "";
            if (!isAllDayLabeled) {
                timeLabel = displayTime;
                if (calendarState.showDetails)
                    timeLabel = DateTimeUtils.formatTime12Hour(timeLabel);
            }

            // Example: a timed entry from Monday 20:00 to Wednesday 00:00 draws Monday as 20:00,
            // Tuesday as an all-day bar and nothing on Wednesday.
            if (startYear < endYear || startDoy < endDoy) {
                boolean isFirstDay = true;
                while (startYear <= endYear) {
                    startYear = startCal.get(Calendar.YEAR);
                    startDoy  = startCal.get(Calendar.DAY_OF_YEAR);
                    if (startYear > endYear || (startYear == endYear && startDoy > endDoy)) break;

                    if (!isFirstDay) {
                        // On later days only the end day of a timed entry keeps a time, 00:00; any
                        // other later day, and the end day of an all-day entry, is drawn as an
                        // all-day bar.
                        if (startDoy == endDoy && allDayValue != 1) {
                            // A timed event ending exactly at midnight does not occupy its end day
                            if (DateTimeUtils.reformatDate(endTs, inputPattern, "HH:mm").equals("00:00")) {
                                // Advance before continue so the next pass reads the following day
                                // and breaks past the end.
                                startCal.add(Calendar.DAY_OF_YEAR, 1);
                                timeLabel = "00:00";
                                isAllDayLabeled = false;
                                continue;
                            }
                            timeLabel = "00:00";
                            isAllDayLabeled = false;
                        } else {
                            isAllDayLabeled = true;
                        }
                        if (isAllDayLabeled) {
                            timeLabel = "";
                        } else {
                            if (calendarState.showDetails)
                                timeLabel = DateTimeUtils.formatTime12Hour(timeLabel);
                        }
                    }

                    int actualRowIndex = findDayIndex(startYear, startDoy);
                    if (!isHiddenCount) {
                        String key = entryId;
                        // Entries for which CalendarController.containsHighlightedDay returns true
                        // for this id are not drawn.
                        if (actualRowIndex != -1 && !CalendarController.containsHighlightedDay(key, calendarState.useParentDisplay))
                            publishProgress(eventName, timeLabel, actualRowIndex,
                                    eventColor, tagColor2, isAllDayLabeled, key);
                    } else {
                        hiddenDayIndices.add(actualRowIndex);
                    }

                    if (isFirstDay) isFirstDay = false;
                    startCal.add(Calendar.DAY_OF_YEAR, 1);
                }
            } else {
                int actualRowIndex = findDayIndex(startYear, startDoy);
                if (!isHiddenCount) {
                    String key = entryId;
                    if (actualRowIndex != -1 && !CalendarController.containsHighlightedDay(key, calendarState.useParentDisplay))
                        publishProgress(eventName, timeLabel, actualRowIndex,
                                eventColor, tagColor2, isAllDayLabeled, key);
                } else {
                    hiddenDayIndices.add(actualRowIndex);
                }
            }

            cursor.moveToNext();
        }
        return hiddenDayIndices;
    }

    /**
     * Removes the loading text from the first row once per run; after that loadingVisible is true
     * and later calls do nothing. Called on every progress update and again in onPostExecute,
     * which covers a week with no entries.
     */
    private void removeLoadingView() {
        if (!loadingVisible) {
            ViewGroup weekColumn = calendarView.weekRows.get(0);
            // Found by the id that addLoadingView gave it.
            View loadingView = weekColumn.findViewById(737);
            if (loadingView != null) {
                loadingView.clearAnimation();
                weekColumn.removeView(loadingView);
            }
            loadingVisible = true;
        }
    }

    /**
     * False from addLoadingView until removeLoadingView has run; it keeps the removal to a single
     * pass.
     */
    boolean loadingVisible = false;

    /**
     * Adds a light grey loading text to the first day row and fades it in over one second; it
     * stays until the first entry is drawn or the run ends.
     */
    private void addLoadingView() {
        loadingVisible = false;

        ViewGroup weekColumn = calendarView.weekRows.get(0);
        TextView loadingView = new TextView(calendarState.activity);
        loadingView.setText(calendarState.activity.getString(R.string.Loading));
        loadingView.setTextColor(Color.LTGRAY);
        loadingView.setId(737);
        weekColumn.addView(loadingView);

        AnimationUtils2.fadeIn(loadingView, 1000, null);
    }

    /**
     * The bounds must be set first because publishRecurring and loadData both read them; recurring
     * records are added only when showAttachments is set.
     */
    public void loadRange() {
        startMillis = computeStartMillis();
        endMillis = computeEndMillis();
        if (calendarState.showAttachments)
            publishRecurring();
        loadData();
    }

    @Override
    protected Void doInBackground(Void... params) {
        // Set before any row's color is computed, so every tint in the run uses the same strength.
        if (Settings.isDarkTheme())
            tintStrength = 85.0f;
        // Without a view nothing is queried.
        if (calendarView != null) {
            loading = true;
            loadRange();
        }
        return null;
    }

    /**
     * With the calendar provider, instances are read by epoch range, through queryWithRetry when
     * getDiaryBorder is set; otherwise the app's appointments are read by date strings and then
     * the hidden ones are counted or drawn.
     */
    public void loadData() {
        if (calendarState.prefs.isUseCalendarProvider()) {
            if (!calendarState.prefs.getDiaryBorder())
                queryRange(startMillis, endMillis);
            else
                queryWithRetry(startMillis, endMillis);
        } else {
            String startTs = formatStartDate();
            String endTs = formatEndDate();
            queryOnce(startTs, endTs);
            publishHiddenCounts(startTs, endTs);
        }
    }

    /**
     * Each bound becomes a Julian day using the time-zone offset at that instant, so a
     * daylight-saving change inside the week is applied at the right end. The hide-repeating
     * preference is passed to queryInstances, and the cursor is closed even when reading it
     * throws, so a retry starts without it still open.
     */
    public void queryRange(long startMillis, long endMillis) {
        int startOffset = DateTimeUtils.getTimeZoneOffsetSeconds(startMillis);
        int endOffset = DateTimeUtils.getTimeZoneOffsetSeconds(endMillis);
        int startDay = DateTimeUtils.toJulianDay(startMillis, startOffset);
        int endDay = DateTimeUtils.toJulianDay(endMillis, endOffset);

        boolean condition = calendarState.prefs.isHideRepeatingAppointments();
        Cursor cursor = calendarState.paintHelper.queryInstances(startDay, endDay, EventColumns.PROJECTION, true, condition);
        if (cursor != null) {
            try {
                collectEventsByIndex(cursor, false);
            } finally {
                cursor.close();
            }
        }
    }

    public void queryOnce(String startDate, String endDate) {
        Cursor eventCursor = calendarState.dbAdapter.fetchAppointments(startDate, endDate);
        eventCursor.moveToFirst();
        collectEventsByName(eventCursor, false);
        eventCursor.close();
    }

    /**
     * When the hide-repeating preference is on, hidden appointments are only counted, and each
     * column with at least one placement gets one row in defaultColor. When it is off, the same
     * rows are drawn as ordinary entries. Example: indices [2, 2, 5, -1] give a count of 2 in
     * column 2 and 1 in column 5.
     */
    public void publishHiddenCounts(String startDate, String endDate) {
        Cursor hiddenCursor = calendarState.dbAdapter.fetchHiddenAppointments(startDate, endDate);
        if (hiddenCursor != null) {
            hiddenCursor.moveToFirst();
            boolean canPublish = calendarState.prefs.isHideRepeatingAppointments();
            List<Integer> matchedDays = collectEventsByName(hiddenCursor, canPublish);
            if (canPublish) {
                // Seven columns, matching the dayDates[6] bound used for the week range.
                int columnCount = 7;
                for (int j = 0; j < columnCount; j++) {
                    int totalCount = 0;
                    for (Integer day : matchedDays)
                        if (j == day)
                            totalCount++;
                    if (totalCount > 0) {
                        hiddenLabel.setLength(0);
                        hiddenLabel.append(Integer.toString(totalCount));
                        hiddenLabel.append(" ");
                        hiddenLabel.append(calendarState.activity.getString(R.string.Hidden));
                        publishProgress(hiddenLabel.toString(), "", j, defaultColor, -1, Boolean.FALSE, "");
                    }
                }
            }
            hiddenCursor.close();
        }
    }

    @Override
    protected void onProgressUpdate(Object... progress) {
        // Runs on the UI thread for each publishProgress call; the first call removes the loading
        // text.
        removeLoadingView();
        String title = (String) progress[0];
        String time = (String) progress[1];
        Integer row = (Integer) progress[2];
        // The slot 3 value becomes addEntryView's eventColor, the text color, and the slot 4 value
        // its tagColor, the dot or background color.
        Integer tagColor = (Integer) progress[3];
        Integer bgColor = (Integer) progress[4];
        Boolean allDay = (Boolean) progress[5];
        String id = (String) progress[6];

        addEntryView(title, id, time, tagColor, bgColor, row, allDay);
        updateIcon();
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        // Removing here covers a run that published nothing; loading is cleared before updateIcon
        // so the normal icon returns.
        removeLoadingView();
        loading = false;
        updateIcon();
        // Marks the week as loaded, then reapplies padding to the child view with id 318 through
        // WeekView.applyPadding.
        calendarView.setNeedsReload(false);
        View v = calendarView.getView();
        View timeColumn = v.findViewById(318);
        WeekView.applyPadding(timeColumn, calendarState);
    }
}
