/*
 * Shared measurement and drawing state for the calendar views, plus the label builder for calendar
 * entries. The constructor reads display flags from AppSettings and the screen size. setDensity
 * derives the dp-based sizes, and setGridHeight, setGridWidth and setStartTime record the measured
 * grid. calculateCellSize turns those into the per-hour pixel scales the time and pixel
 * conversions read, so conversions before it see zero scales. fillTextView finds an entry's
 * sticker, collectIcons picks its icons in a fixed order, and buildLabel leaves space gaps in the
 * text that ImageSpans cover.
 */
package com.selnevik.egoTimer.Cal;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.widget.ImageView;
import android.widget.TextView;

import app.model.Position;
import app.model.Task2;
import app.ui.ViewUtils;
import app.util.AppSettings;
import app.util.DateTimeUtils;
import app.util.DeviceUtils;
import app.util.ReminderManager;

import com.selnevik.egoTimer.AppController;
import com.selnevik.egoTimer.EgoTimerDatabase;
import com.selnevik.egoTimer.Edit.EditAppointment;
import com.selnevik.egoTimer.Settings;
import com.selnevik.egoTimer.SideActivities.StickerPicker;
import com.selnevik.egoTimerPlus.R;

import calendar.CalendarStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CalendarRenderer {

    /**
     * Icons a label can carry. collectIcons always adds them in the order Reminder, Attachments,
     * one task-event kind, Sticker, skipping those that do not apply, and buildLabel draws them in
     * list order.
     */
    enum IconKind {
        Reminder, TaskEvent, TaskEvent_Completed, Attachments, Sticker
    }

    /**
     * Picks which scale the conversions read: WeekHoriz uses the week fields, any other value the
     * day fields.
     */
    public static enum CalendarMode {
        Day, WeekHoriz
    }

    public ImageView dayImageView;
    public String label;
    public int selectedDay;
    public int selectedMonth;
    public int selectedYear;
    public int startHour;
    public int startMinute;
    /**
     * Pixel sizes for 1, 2, 3, 5, 10, 15, 20, 25, 30 and 40 dp; all stay 0 until setDensity
     * computes them.
     */
    public int px1Min;
    public int px2Min;
    public int px3Min;
    public int px5Min;
    public int px10Min;
    public int px15Min;
    public int px20Min;
    public int px25Min;
    public int px30Min;
    public int px40Min;
    /**
     * Measured heights; setBaseHeight and setGridHeight ignore zero, and layoutRows and
     * calculateCellSize read them.
     */
    public int baseHeight = 0;
    public int gridHeight = 0;
    /**
     * Pane heights and paddings written by layoutRows; the expanded task controller sizes its
     * containers from them.
     */
    public int topHeight = 0;
    public int bottomHeight = 0;
    public int topPadding = 0;
    public int bottomPadding = 0;
    public int visibleDays = 7;
    public Activity contextActivity;
    public List<Position> stickers;
    public int rowCount;
    /**
     * Starts from the prefs' calendar-provider flag and is overwritten by setWeekMode; it chooses
     * how lookupParent finds a task id and which sticker type is loaded and matched.
     */
    public boolean useParentDisplay = true;
    public long firstDayOfWeek;
    public boolean isTaskMode = false;
    public boolean showAllDay = false;
    public boolean isTablet = false;
    public boolean isCompact = false;
    public boolean showReminders = true;
    public boolean showAttachments = true;
    public boolean showStickers = false;
    public Typeface typefaceRegular;
    public Typeface typefaceBold;
    public Typeface typefaceLight;
    public boolean highlighted;
    public boolean showDetails;
    /**
     * Day-view scale set by calculateCellSize: hour height in pixels, the unit used before the
     * split hour, the height used from it on, and the split hour itself, where -1 means no split.
     */
    int dayUnit;
    int dayHourPx;
    int daySplitHour;
    int dayHourPxLate;
    public Activity activity;
    /** The activity, or for widgets (no activity) the constructor's context. */
    public Context context;
    public EgoTimerDatabase dbAdapter;
    public CalendarStore paintHelper;
    public float density;
    public ReminderManager iconLoader;
    public AppSettings prefs;
    public AppController settingsHolder;
    /**
     * Week-view counterparts of the day scale fields, read when the mode is WeekHoriz.
     */
    public int weekHourPx;
    public int weekUnit;
    public int weekHourPxLate;
    public int weekSplitHour;
    /**
     * Pixel shift on the time axis: hourToPixel and pixelToTimeSlot subtract it, and
     * pixelToMinutes returns it for an input of 0.
     */
    public int topOffset = 0;
    public AppSettings settings;
    public int today_year;
    public int today_day_of_year;
    public int selectedDayOfYear;
    public int selectedSlot;
    public int screenWidth;
    public int screenHeight;
    public int panelWidth;
    /**
     * With startHour, the span of hours calculateCellSize spreads over the grid.
     */
    public int endHour = 24;
    public int dayCount = 7;
    public int totalRows = 24;
    public int totalHeight;
    public int nextSlotMinutes;
    public int floorSteps;
    public int ceilSteps;
    public int roundedSteps;
    public int hourHeightDay;
    public int hourHeightWeek;
    public double hourSize;
    public int hourSizeFloor;
    public int hourSizeCeil;
    public int hourSizeRounded;
    public int layoutOffset;
    public int padding;
    public int markerHeight;
    public int markerLeftMargin;
    public int buttonBarPadding;
    public int titleMargin;
    public int diaryPadding;
    public int hintPadding;
    public int overlapOffset;
    public Typeface titleTypeface;
    public Typeface hintTypeface;

    /** Reminder flags by parent id, for entries whose reminders the loader does not know. */
    static class CalendarReminderCache {
        /**
         * Stays null until something assigns it; collectIcons tests only whether the parent id is
         * a key, so a key mapped to false still yields a reminder icon.
         */
        static HashMap<String, Boolean> reminders;
    }

    /**
     * activity may be null, and then the context field falls back to the context argument; prefs
     * must be non-null since nearly every flag comes from it. The resource, typeface and reminder
     * calls below use the context parameter, which shadows the field, so that argument must be
     * non-null even when an activity is passed.
     */
    public CalendarRenderer(Activity activity, Context context, AppController settingsHolder, AppSettings prefs,
                            EgoTimerDatabase dbAdapter, CalendarStore paintHelper) {
        this.contextActivity = activity;
        this.activity = activity;
        this.context = activity != null ? activity : context;
        this.dbAdapter = dbAdapter;
        this.settingsHolder = settingsHolder;
        this.prefs = prefs;
        this.paintHelper = paintHelper;

        iconLoader = new ReminderManager(context, settingsHolder, prefs, dbAdapter);
        useParentDisplay = prefs.isUseCalendarProvider();
        isTaskMode = prefs.isTablet();
        showAllDay = prefs.isSevenInchTablet();
        isTablet = DeviceUtils.isTablet(context);
        showReminders = prefs.isShowBirthdays();
        showAttachments = prefs.isShowHolidays();
        showStickers = prefs.isUseDiary();
        isCompact = prefs.isSmallPhone();
        typefaceRegular = ViewUtils.getRobotoRegular(context);
        typefaceBold = ViewUtils.getRobotoMedium(context);
        typefaceLight = ViewUtils.getRobotoBold(context);
        firstDayOfWeek = prefs.getCloudUserId();
        settings = prefs;
        titleTypeface = typefaceBold;
        hintTypeface = typefaceLight;
        // Today's year and day of year are captured once here, so a renderer kept past midnight
        // still reports the earlier day.
        java.util.Calendar now = java.util.Calendar.getInstance();
        today_year = now.get(java.util.Calendar.YEAR);
        today_day_of_year = now.get(java.util.Calendar.DAY_OF_YEAR);
        android.util.DisplayMetrics dm = context.getResources().getDisplayMetrics();
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
        // The panel starts as wide as the screen until setGridWidth gets a nonzero width;
        // calculateCellSize uses it for the week scale.
        panelWidth = screenWidth;
    }

    /**
     * Builds the label text and covers each placeholder gap with an icon span. Each span covers
     * two characters, at offsets 1 to 3, 4 to 6 and so on past textLength, leaving one space
     * between icons; for two icons the seven-space separator reads space, icon, space, icon,
     * space. In task mode the date always leads, followed by the icons and the label on one line.
     */
    private SpannableString buildLabel(Task2 task, List<IconKind> icons, Position sticker, String dateText,
                                       String labelText, int rowCount, int itemHeight, TextView tv) {
        int stickerSpan = 1;
        int reminderSpan = 3;
        int textLength = dateText.length();

        // one placeholder gap of three characters per icon, plus a leading space
        String separator = DateTimeUtils.createSpaces(stickerSpan + (icons.size() * stickerSpan) + (icons.size() * 2));
        String text;

        if (isTaskMode) {
            text = dateText + separator + labelText;
        } else {
            text = "";
            // isTaskMode is false in this branch, so the date is dropped and spans start at offset
            // 0 when rowCount is 2 or more, or when rowCount is positive and the item is shorter
            // than 60 px, 120 px on tablets, or 90 px with the expanded view shown; rowCount 0
            // always keeps it. Example: rowCount 1 and height 50 on a phone drops the date.
            if (rowCount >= 2 || rowCount > 0 && itemHeight < 60 && !isTaskMode || rowCount > 0 && itemHeight < 40 && isTaskMode || rowCount > 0 && itemHeight < 120 && isTablet && !isTaskMode || rowCount > 0 && itemHeight < 60 && isTablet && isTaskMode || rowCount > 0 && itemHeight < 90 && !isTaskMode && prefs.isShowExpView()) {
                textLength = 0;
            } else {
                text = dateText;
            }

            // With two or more rows no gaps are added and no icons drawn. When the date was kept
            // and the item is taller than 59 px, the label moves below the date and icons;
            // example: rowCount 1, height 70 on a phone gives date, gaps, newline, label.
            if (rowCount < 2) {
                text = text + separator;

                if (textLength > 0) {
                    if (rowCount >= 1 && itemHeight > 59)
                        text = text + "\n";
                }
            }

            text = text + labelText;
        }

        SpannableString span = new SpannableString(text);

        // Spans go only where gaps were added: always in task mode, otherwise only below two rows.
        if (isTaskMode || rowCount < 2) {
            int spanStart = stickerSpan;
            int spanEnd = reminderSpan;

            for (IconKind kind : icons) {
                int icon = 0;
                if (kind == IconKind.Reminder) {
                    icon = R.drawable.icon_reminder_tinyicon;
                    // task.reminder must be non-null whenever a Reminder or Sticker icon is
                    // listed, since its dark flag picks the variant.
                    if (task.reminder.dark)
                        icon = R.drawable.icon_reminder_tinyicon_dark;
                } else if (kind == IconKind.TaskEvent) {
                    icon = R.drawable.icon_taskevent;
                } else if (kind == IconKind.TaskEvent_Completed) {
                    icon = R.drawable.icon_taskevent_completed;
                } else if (kind == IconKind.Attachments) {
                    icon = R.drawable.icon_attachment;
                } else if (kind == IconKind.Sticker) {
                    icon = sticker.pickRank(!task.reminder.dark);
                }

                if (kind == IconKind.Sticker) {

                    // A sticker id of -1 leaves its gap as plain spaces.
                    if (icon != -1) {

                        try {
                            Drawable d = context.getResources().getDrawable(icon, context.getTheme());
                            // The sticker is drawn as a square 5 px smaller than the text line
                            // height; a failure to load it is logged and the gap stays blank.
                            d.setBounds(0, 0, tv.getLineHeight() - 5, tv.getLineHeight() - 5);
                            ImageSpan i = new ImageSpan(d, DynamicDrawableSpan.ALIGN_BASELINE);
                            span.setSpan(i, textLength + spanStart, textLength + spanEnd, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                } else {

                    ImageSpan i = new ImageSpan(context, icon, DynamicDrawableSpan.ALIGN_BASELINE);

                    span.setSpan(i, textLength + spanStart, textLength + spanEnd, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                }

                // Offsets advance by three per icon even when a sticker is skipped, keeping every
                // later span on its own gap.
                spanStart = spanStart + reminderSpan;
                spanEnd = spanEnd + reminderSpan;
            }
        }

        return span;
    }

    /**
     * buildLabel maps list position to gap position, so reordering the additions here moves the
     * icons in the text.
     */
    private List<IconKind> collectIcons(Task2 task, Position sticker) {
        List<IconKind> icons = new ArrayList<>();

        // A reminder icon comes from the loader when it reports reminders for the parent id,
        // otherwise from the static cache.
        if (!iconLoader.hasReminders(task.parentId)) {

            HashMap<String, Boolean> reminderMap = CalendarReminderCache.reminders;
            if (reminderMap != null && reminderMap.containsKey(task.parentId))
                icons.add(IconKind.Reminder);
        } else
            icons.add(IconKind.Reminder);

        // The hidden flag is what adds the Attachments icon.
        if (task.hidden)
            icons.add(IconKind.Attachments);

        // "completed" picks the completed variant, any other non-empty status the plain task-event
        // icon, and an empty status none.
        if (task.category != null && task.category.equals("task_event")) {
            String status = lookupParent(task, task.id);
            if (DateTimeUtils.isNotEmpty(status))
                icons.add((status.equals("completed") ? IconKind.TaskEvent_Completed : IconKind.TaskEvent));
        }

        if (sticker != null)
            icons.add(IconKind.Sticker);

        return icons;
    }

    /**
     * Returns the status of the task an entry is linked to, or an empty string. With
     * useParentDisplay the link is the parent column of the task-event cursor for the id;
     * otherwise the adapter maps the appointment to a task id. A null cursor, no rows or an empty
     * id all give "".
     */
    private String lookupParent(Task2 task, String assignmentRef) {
        String taskId = "";
        if (useParentDisplay) {
            Cursor c = dbAdapter.getTaskEventsByAssRowId(assignmentRef);
            if (c != null) {
                if (c.getCount() > 0)
                    taskId = c.getString(c.getColumnIndex("parent"));
                // The cursor is closed before the status lookup, whether or not it had rows.
                c.close();
            } else
                return "";
        } else
            taskId = dbAdapter.getAppointmentTaskId(assignmentRef);

        if (DateTimeUtils.isNotEmpty(taskId))
            return dbAdapter.getTaskStatus(taskId);
        return "";
    }

    /**
     * Rounds half up by adding 0.5 before truncating: density 1.5 turns 5 dp into 8 px. Before
     * setDensity the density is 0 and every result is 0.
     */
    public int dpToPx(int dp) {
        return (int) (dp * density + 0.5f);
    }

    /**
     * Same type rule as fillTextView, so the loaded list matches the type later searched; until
     * this runs stickers is null and labels get no sticker.
     */
    public void loadStickers() {
        String type = EditAppointment.stickerType;
        if (!useParentDisplay)
            type = "appointments";
        stickers = StickerPicker.loadStickers(activity, dbAdapter, type);
    }

    /**
     * Minutes left until the next multiple of blockSize, or -1 when minutes already sit on one.
     * Example: block 15 and minutes 40 leave 10 used and return 5; minutes 45 return -1.
     */
    public int minutesToNextSlot(int blockSize, int minutes) {
        int used = minutes - (int) Math.floor((double) minutes / blockSize) * blockSize;
        return used == 0 ? -1 : blockSize - used;
    }

    public boolean isSelectedCell(int day, int month) {
        return day == selectedDay && month == selectedMonth;
    }

    /**
     * Takes minutes since midnight and returns a pixel position: it subtracts startHour hours,
     * converts to hours and passes them to hourToPixel. Example with startHour 8, a uniform 60 px
     * hour and topOffset 0: 570 minutes give 90 px. An input of 0 returns topOffset instead of a
     * position above the grid.
     */
    public int pixelToMinutes(int pixels, CalendarMode mode) {
        int offset = 0;

        if (pixels == 0)
            offset = topOffset;
        else {
            offset = pixels - this.startHour * 60;

            offset = hourToPixel(offset / 60.0d, mode);
        }
        return offset;
    }

    /**
     * Day scale only, ignoring startHour and any split: with a 48 px hour, 100 px give 125
     * minutes.
     */
    public int pixelsToMinutes(int pixels) {
        return (int) Math.round(pixels / (double) dayHourPx * 60.0d);
    }

    /**
     * Turns a y position into minutes since midnight: whole cells plus startHour give the hour,
     * and leftover pixels are added as minutes, which match real minutes only when a cell is 60
     * px. Example: weekUnit 40, startHour 8, topOffset 0 and 100 px give 10*60+20 = 620. A zero
     * cell height returns 0.
     */
    public int pixelToTimeSlot(int pixels, CalendarMode mode) {
        int posY = pixels - topOffset;

        int cellHeight = mode == CalendarMode.WeekHoriz ? weekUnit : dayUnit;

        int rows = 0;
        int remainder = 0;

        if (cellHeight != 0) {
            rows = (posY / cellHeight) + startHour;
            remainder = posY % cellHeight;
        }

        return rows * 60 + remainder;
    }

    /**
     * Maps a pixel position to minutes since midnight without adding topOffset back. Uniform case:
     * a 60 px hour, startHour 8 and 90 px give 480+90 = 570. With a split hour, positions below it
     * scale by hourUnit and later ones add splitHour*60 plus the rest over hourPxLate.
     */
    public int timeToPixel(int minutes, CalendarMode mode) {

        int hourPx = mode == CalendarMode.WeekHoriz ? weekHourPx : dayHourPx;
        int hourPxLate = mode == CalendarMode.WeekHoriz ? weekHourPxLate : dayHourPxLate;
        int hourUnit = mode == CalendarMode.WeekHoriz ? weekUnit : dayUnit;
        int splitHour = mode == CalendarMode.WeekHoriz ? weekSplitHour : daySplitHour;

        double offset = (this.startHour * 60);
        double hour = (minutes + 0) / (double) hourPx;
        int lowerHour = (int) Math.floor(hour);

        // a split hour of -1 means every hour has the same height
        if (splitHour == -1)
            return (int) Math.round(offset + (hour * 60));
        else {
            if (lowerHour < splitHour)
                return (int) Math.round(offset + ((minutes + 0) / (double) hourUnit * 60));
            else
                return (int) Math.round((splitHour * 60.0) + ((minutes - hourUnit * splitHour) / (double) hourPxLate * 60) + offset);
        }
    }

    /**
     * Hours after startHour to pixels, minus topOffset. Uniform example: 50 px per hour, 2.5 hours
     * and topOffset 10 give 125-10 = 115. With a split at hour 10, hourUnit 40 and hourPxLate 20,
     * 12 hours give 400+40 = 440 before the offset.
     */
    public int hourToPixel(double hours, CalendarMode mode) {
        int result;

        int hourPx = mode == CalendarMode.WeekHoriz ? weekHourPx : dayHourPx;
        int hourUnit = mode == CalendarMode.WeekHoriz ? weekUnit : dayUnit;
        int hourPxLate = mode == CalendarMode.WeekHoriz ? weekHourPxLate : dayHourPxLate;
        int splitHour = mode == CalendarMode.WeekHoriz ? weekSplitHour : daySplitHour;

        int lowerHour = (int) Math.floor(hours);

        if (splitHour == -1) {
            result = (int) Math.round((hourPx * hours) - topOffset);
        } else {
            if (lowerHour < splitHour) {
                result = (int) Math.round((hourUnit * hours) - topOffset);
            } else {
                result = (int) Math.round((hourUnit * splitHour) - topOffset
                        + (hourPxLate * (hours - splitHour)));
            }
        }
        return result;
    }


    /** Minutes since midnight to a pixel offset on the mode's time axis. */
    public int minutesToPosition(int minutes, CalendarMode mode) {
        // Delegates to pixelToMinutes, as minutesToPixels and pixelToHour do, so all three return
        // the same value for the same input.
        return pixelToMinutes(minutes, mode);
    }

    public int minutesToPixels(int minutes, CalendarMode mode) {
        return pixelToMinutes(minutes, mode);
    }

    public int pixelToHour(int minutes, CalendarMode mode) {
        return pixelToMinutes(minutes, mode);
    }

    /**
     * selectedDayOfYear is a public field that setSelectedDate leaves unchanged, so it must be set
     * directly for this to match.
     */
    public boolean isSelectedDay(int year, int dayOfYear) {
        return year == selectedYear && dayOfYear == selectedDayOfYear;
    }

    /** Zero is ignored, as in setGridHeight. */
    public void setGridWidth(int width) {
        if (width != 0) {
            panelWidth = width;
        }
    }

    /**
     * Non-positive hour counts give 0 instead of dividing; 960 px over 12 hours give 80.0.
     */
    public double computeHourSize(int visibleHours, int timelinePixels) {
        return visibleHours <= 0 ? 0 : (double) timelinePixels / visibleHours;
    }

    /**
     * Hour heights from the measured grid: the day view spreads the hours from startHour to
     * endHour over the grid's height below the header, the horizontal week over a day row's
     * width (three quarters of the panel). Every hour has the same height (no split hour).
     */
    public void calculateCellSize(boolean isLandscape, int headerHeight) {
        int hours = endHour - startHour;
        // An end at or before the start falls back to a full 24-hour span.
        if (hours <= 0) {
            hours = 24;
        }
        // Integer division floors the hour height and the max keeps it at least 1, so conversions
        // never divide by zero. Example: grid 1020 and header 50 over 16 hours give 970/16,
        // floored to 60 px.
        dayHourPx = Math.max(1, (gridHeight - headerHeight) / hours);
        dayUnit = dayHourPx;
        dayHourPxLate = dayHourPx;
        daySplitHour = -1;
        // Example: a 1080 px panel gives 810/16 = 50 px per hour for the week row.
        weekHourPx = Math.max(1, (panelWidth * 3 / 4) / hours);
        weekUnit = weekHourPx;
        weekHourPxLate = weekHourPx;
        weekSplitHour = -1;
        hourHeightDay = dayHourPx;
        hourHeightWeek = weekHourPx;
        // Flooring can leave totalHeight short of the grid: in the example above 16 hours of 60 px
        // make 960, 10 px under the 970 available.
        totalHeight = dayHourPx * hours;
    }

    public void setDayImageView(ImageView iv) {
        dayImageView = iv;
    }

    public void updateIcon(boolean isDayThumbnailUsed) {
        // No-op until setDayImageView supplies a view; the flag then chooses between the day
        // drawable and the plain calendar icon, both picked by task mode.
        if (dayImageView == null)
            return;

        int icon = isDayThumbnailUsed ? Settings.getCalendarDayDrawable(isTaskMode) : Settings.getCalendarIcon(isTaskMode);
        dayImageView.setImageResource(icon);
    }

    public void setStartTime(int hour, int minutes) {
        this.startHour = hour;
        this.startMinute = minutes;
    }

    public void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
    }

    public void setShowDetails(boolean details) {
        this.showDetails = details;
    }

    public void setGridHeight(int height) {
        if (height != 0)
            gridHeight = height;
    }

    /**
     * Must run before the px fields or paddings are used, since they are derived only here; a new
     * density needs another call. Example: density 2.75 makes px5Min 14 (13.75 + 0.5, truncated).
     */
    public void setDensity(float density) {
        this.density = density;
        px1Min = dpToPx(1);
        px2Min = dpToPx(2);
        px3Min = dpToPx(3);
        px5Min = dpToPx(5);
        px10Min = dpToPx(10);
        px15Min = dpToPx(15);
        px20Min = dpToPx(20);
        px25Min = dpToPx(25);
        px30Min = dpToPx(30);
        px40Min = dpToPx(40);
        padding = px5Min;
        markerHeight = px2Min;
        markerLeftMargin = px40Min;
        buttonBarPadding = px5Min;
        titleMargin = px5Min;
        diaryPadding = px3Min;
        hintPadding = px10Min;
        overlapOffset = px10Min;
    }

    public void setBaseHeight(int height) {
        // Zero is ignored, so an unmeasured layout pass keeps the previous height.
        if (height != 0)
            baseHeight = height;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * Looks up the entry's sticker only when stickers were loaded, collects its icons and sets the
     * built label on lblName, which it returns; parent supplies the line height that sizes a
     * sticker.
     */
    public TextView fillTextView(String startDate, String name, TextView lblName, Task2 entry,
                                 StringBuffer tempSb, int rowCount, int itemHeight, TextView parent) {

        Position sticker = null;
        if (stickers != null) {
            String type = EditAppointment.stickerType;
            if (!useParentDisplay)
                type = "appointments";
            sticker = StickerPicker.findSticker(stickers, entry.id, type);
        }

        List<IconKind> icons = collectIcons(entry, sticker);

        lblName.setText(buildLabel(entry, icons, sticker, startDate, name, rowCount, itemHeight, parent));

        return lblName;
    }

    /**
     * Only day, month and year are stored; selectedDayOfYear is not derived from them.
     */
    public void setSelectedDate(int day, int month, int year) {
        selectedDay = day;
        selectedMonth = month;
        selectedYear = year;
    }

    public void setWeekMode(boolean isWeek) {
        // Overrides the calendar-provider flag read at construction, switching the task-status
        // lookup and sticker type used afterwards.
        useParentDisplay = isWeek;
    }

    /**
     * Splits the screen between calendar and expanded pane. Expanded landscape: the grid keeps its
     * height, the bottom takes 60% of baseHeight and bottomPadding the other 40% (base 1000 gives
     * 600 and 400). Expanded portrait: the top gets three quarters of the grid and topPadding the
     * last quarter (800 gives 600 and 200). Collapsed: full heights and zero padding.
     */
    public void layoutRows(boolean isExpVisible, boolean isLandscape) {
        if (isExpVisible) {
            if (isLandscape) {
                topHeight = gridHeight;
                bottomHeight = baseHeight * 6 / 10;
                topPadding = topHeight;
                bottomPadding = baseHeight - bottomHeight;
            } else {
                topHeight = gridHeight * 3 / 4;
                topPadding = gridHeight - topHeight;
                bottomHeight = baseHeight;
                bottomPadding = baseHeight;
            }
        } else {
            topHeight = gridHeight;
            bottomHeight = baseHeight;
            topPadding = 0;
            bottomPadding = 0;
        }
    }
}
