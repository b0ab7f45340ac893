/*
 * Drives a swipeable calendar of month, week (WeekView or WeekView2), day and agenda panels,
 * keeping up to two panels per type so one is shown while its twin waits off screen.
 * Initialization builds the enabled types from preferences and runs a load task per panel, and a
 * background thread waits on two CountDownLatches before refreshing. During a gesture, onScroll
 * sets swipeDirection, and handleSwipe moves currentDate and calls showView to park a target
 * panel. handleTouchMove then slides both panels, and the animation listener makes the target
 * current. It also writes appointments, local tasks and assigned-time rows.
 */
package com.selnevik.egoTimer.Cal;

import android.os.AsyncTask;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.selnevik.egoTimer.Cloud.CloudSync;
import com.selnevik.egoTimer.Edit.EditAppointment;

import app.ui.AnimationUtils2;
import app.recurrence.DayItem;
import app.agenda.CalendarLoadTask;
import app.agenda.WeekEventsTask;
import app.model.AppointmentType;
import scroll.ScrollViewListener;
import ui.TouchCallback;
import app.util.AppSettings;
import app.util.DateTimeUtils;
import app.util.DeviceUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class CalendarController {

    /**
     * Enabled panel types, kept static so the static nextViewType can consult them; rebuilt by
     * updateViewTypes, resetViewTypes and initializeAgendaView. nextViewType walks the enum's own
     * order, not this list's order, so only membership and size matter here.
     */
    public static List<CalendarItem.PanelViewType> visibleViewTypes;
    /**
     * Size of visibleViewTypes, refreshed whenever that list is rebuilt. With one view or fewer,
     * horizontal swipes neither change the panel type nor animate, and applyViewMargins drops the
     * horizontal drag offset.
     */
    public static int visibleViewCount;
    /**
     * Read only through containsHighlightedDay, which returns false on non-tablet layouts whatever
     * the list holds.
     */
    public static List<String> highlightedDays = new ArrayList<String>();
    /**
     * Length of a task event made by createTaskEvent; 60 minutes becomes 60 * 60 * 1000 =
     * 3,600,000 ms added to the start.
     */
    public static int defaultDurationMinutes = 60;
    ViewGroup container;
    public CalendarRenderer calendarState;
    _Calendar calendarActivity;
    private ExpandedCalendarController calendarListener;
    /**
     * Panels registered by attachViewCache and looked up by showView for reuse; emptied by
     * refreshCalendar, clearViewCache and cancelAllLoads.
     */
    private CalendarViewRegistry viewCache;

    /**
     * Created with count 2 in initializeViews and initializeAgendaView, and counted down by a load
     * task that makes its panel current and by countDownLatches. loadCalendarsAsync and
     * AgendaSearchTask block on it, so it has to exist before either thread starts.
     */
    CountDownLatch viewsReadyLatch;
    /**
     * Also count 2; counted down by AgendaLoadTask.onPostExecute whether the agenda is shown or
     * hidden, and by countDownLatches. It is awaited before agenda data is first loaded in the
     * background.
     */
    private CountDownLatch dataLoadedLatch;

    /**
     * Each panel type has a first slot tagged PanelParent.p1 and a second slot tagged p2, filled
     * in that order by the load tasks; showView takes whichever slot is not current.
     */
    public MonthView monthView = null;
    public MonthView secondMonthView = null;

    public WeekView weekVerticalView = null;
    public WeekView secondWeekVerticalView = null;

    public WeekView2 weekHorizontalView = null;
    public WeekView2 secondWeekHorizontalView = null;

    public DayView dayView = null;
    public DayView secondDayView = null;

    /**
     * Only one agenda panel exists, so showView reuses it for every Agenda transition instead of
     * alternating between two.
     */
    public CalendarAgendaView agendaView = null;

    /**
     * True from the start to the end of a panel slide. handleTouchMove will not start another
     * slide while it is set, and each new TouchState captures its value.
     */
    public boolean animating = false;

    /**
     * Chooses which week pair is in use: Vertical uses the WeekView pair, Horizontal the WeekView2
     * pair. Set from preferences whenever the type list is rebuilt.
     */
    CalendarItem.PanelOrientation viewOrientation = CalendarItem.PanelOrientation.Horizontal;
    /**
     * Per-gesture state created by startTouch and set back to null when a tap, move end or cancel
     * finishes the gesture; most touch paths check it for null first.
     */
    TouchState touchState = null;
    /**
     * Resting margins of the current panel during a drag. setTargetMargins zeroes them, and
     * applyViewMargins offsets the current panel from these values.
     */
    int currentMarginLeft = 0;
    int currentMarginRight = 0;
    int currentMarginTop = 0;
    int currentMarginBottom = 0;

    /**
     * Starting margins of the target panel as placed by showView; applyViewMargins subtracts the
     * drag offset from these.
     */
    int marginLeft;
    int marginRight;
    int marginTop;
    int marginBottom;

    /**
     * Finger-down position. handleTouchMove subtracts the lift position from it, so positive
     * differences mean the finger moved left or up.
     */
    public float touchStartX;
    public float touchStartY;

    /**
     * Last chosen direction, written by setSwipeDirection, goToDate and goToToday and read by
     * showView to decide where the target panel waits.
     */
    public SwipeDirection swipeDirection;
    /**
     * Day keys handed to agenda and day load tasks; stays null until setEventDays is called.
     */
    List<String> eventDays;

    /**
     * Shared, mutable date that every panel is moved to. Swipes and setYearAndDay change it in
     * place, so callers holding getCalendar's result see those changes until refreshCurrentDate
     * replaces the instance.
     */
    private Calendar currentDate = Calendar.getInstance();

    /**
     * Panel being slid in; set by showView and cleared by the animation listener once it has
     * become current.
     */
    private CalendarPanel targetView;
    private CalendarPanel currentView;
    /**
     * Type made active by the latest loadView call with load set; getViewTypeName reports it until
     * some panel is current.
     */
    private CalendarItem.PanelViewType loadingViewType = CalendarItem.PanelViewType.Week;

    /**
     * Only the target panel's slide carries this listener, so onAnimationEnd runs once per
     * transition.
     */
    Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
            animating = true;
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // Must run before targetView is cleared, because the target is the panel that becomes
            // current here.
            switchToView(targetView);
            targetView = null;
            // Passing false keeps the agenda data from reloading; only the newly current panel
            // fetches its events and is added to the cache.
            refreshCurrentView(false);
            animating = false;
            calendarActivity.restoreDayView();
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    };
    /**
     * Whether the default calendar supports task links. createAppointment records it and
     * createTaskEvent reads it straight after, having reset it to false first.
     */
    boolean taskInserted = false;
    /**
     * Source of touch ids: markTouchStarted pre-increments it, so the first gesture gets id 1.
     * Agenda edge loads receive the value, tying a page load to one gesture.
     */
    int touchCounter = 0;

    /**
     * Only stores collaborators and creates an empty view cache; no panel exists until one of the
     * initialize methods runs.
     */
    public CalendarController(ViewGroup container, CalendarRenderer calendarState, _Calendar calendarActivity,
                              ExpandedCalendarController calendarListener) {
        this.container = container;
        this.calendarState = calendarState;
        this.calendarActivity = calendarActivity;
        this.viewCache = new CalendarViewRegistry();
        this.calendarListener = calendarListener;
    }

    /**
     * Formats both instants as UTC "yyyy-MM-dd HH:mm:ss" strings and records a task-event row
     * through dbAdapter. The row ties the new event id to the task title, with
     * EditAppointment.editSource as its source value.
     */
    private void openAppointmentEditor(String eventId, String title, long startMillis, long endMillis) {
        String startDate = DateTimeUtils.formatMillisUtc(startMillis, "yyyy-MM-dd HH:mm:ss");
        String endDate = DateTimeUtils.formatMillisUtc(endMillis, "yyyy-MM-dd HH:mm:ss");

        calendarState.dbAdapter.insertTaskEvent(eventId, "", title, EditAppointment.editSource, startDate,
                endDate);
    }

    /**
     * Clears the agenda press timestamp, which onTouchDown checks before scheduling the long
     * press. When a row is highlighted, it also restores that row's background and drops both the
     * highlight and the pending day; a null agenda is ignored.
     */
    final void releaseAgendaView(CalendarAgendaView agendaView) {
        if (agendaView != null) {
            agendaView.pressStartMillis = 0;

            if (agendaView.highlightView != null) {
                agendaView.applyBackground();
                agendaView.highlightView = null;
                agendaView.dayLoader = null;
            }
        }
    }

    /**
     * True only when Agenda is enabled and the agenda panel is the current one; loadCalendarsAsync
     * uses it to decide whether the first refresh also loads agenda data.
     */
    private boolean isAgendaVisible() {
        if (visibleViewTypes.contains(CalendarItem.PanelViewType.Agenda)) {
            return isAgendaShown();
        }
        return false;
    }

    /**
     * Resets a day panel's tap, selection and touch bookkeeping so the next gesture starts clean.
     * resetSelection runs before selectedView is cleared, while the old selection is still set.
     */
    private void releaseDayView(DayView view) {
        if (view != null) {
            view.steps = 0;
            view.lastTapTime = 0;

            if (view.selectedView != null) {
                view.resetSelection();
                view.selectedView = null;
            }

            view.viewF = null;
            view.stringE = null;
            view.stringG = null;
            view.viewH = null;
            view.touched = false;
            view.diaryPressed = false;

            view.resetDiary();
        }
    }

    /**
     * Drops the touch-down time and the selection. Only when hide is set is refreshSelection
     * called, redrawing the month grid without the highlight.
     */
    private void releaseMonthView(MonthView view, boolean hide) {
        if (view != null) {
            view.touchDownTime = 0;

            if (view.selectedView != null) {
                view.selectedView = null;
            }

            if (hide) {
                view.refreshSelection();
            }
        }
    }

    /**
     * Flags both month panels for reload and calls loadMonthView on each. That call cancels any
     * running month task and starts a fresh one, but only for a panel that is visible.
     */
    private void cancelMonthLoads() {
        if (monthView != null) {
            monthView.setNeedsReload(true);
            loadMonthView(monthView);
        }

        if (secondMonthView != null) {
            secondMonthView.setNeedsReload(true);
            loadMonthView(secondMonthView);
        }
    }

    /**
     * Same pattern as releaseMonthView for vertical week panels; refreshBackgrounds runs only when
     * hide is set.
     */
    private void releaseWeekVerticalView(WeekView view, boolean hide) {
        if (view != null) {
            view.pressStartMillis = 0;

            if (view.selectedView != null) {
                view.selectedView = null;
            }

            if (hide) {
                view.refreshBackgrounds();
            }
        }
    }

    /**
     * Only the pair matching viewOrientation is reloaded, since the other pair is not in use on
     * this screen.
     */
    private void cancelWeekLoads() {
        if (viewOrientation == CalendarItem.PanelOrientation.Vertical) {
            if (weekVerticalView != null) {
                weekVerticalView.setNeedsReload(true);
                loadWeekVerticalView(weekVerticalView);
            }

            if (secondWeekVerticalView != null) {
                secondWeekVerticalView.setNeedsReload(true);
                loadWeekVerticalView(secondWeekVerticalView);
            }
        } else if (viewOrientation == CalendarItem.PanelOrientation.Horizontal) {
            if (weekHorizontalView != null) {
                weekHorizontalView.setNeedsReload(true);
                loadWeekHorizontalView(weekHorizontalView);
            }

            if (secondWeekHorizontalView != null) {
                secondWeekHorizontalView.setNeedsReload(true);
                loadWeekHorizontalView(secondWeekHorizontalView);
            }
        }
    }

    /**
     * updateBackground runs before weekView is cleared, and selectedItem is dropped whether or not
     * hide is set.
     */
    private void releaseWeekHorizontalView(WeekView2 view, boolean hide) {
        if (view != null) {
            view.pressStartMillis = 0;
            view.touchMinutes = 0;

            if (view.weekView != null) {
                view.updateBackground();
                view.weekView = null;
            }

            if (hide) {
                view.refreshCells();
            }

            view.selectedItem = null;
        }
    }

    /**
     * Moves the current and target panels together by the drag offset. Example: the current
     * margins are 0 and the target was placed with marginLeft 1080 (baseHeight). A leftMargin of
     * 120 then gives the current panel left -120 and right 120, and the target left 960, so both
     * shift 120 px left. Requires currentView and targetView to be set.
     */
    private void applyViewMargins(int leftMargin, int topMargin) {
        // With a single enabled view there is no horizontal neighbour, so the horizontal drag is
        // zeroed and only vertical movement shows.
        if (visibleViewCount <= 1) {
            leftMargin = 0;
        }

        RelativeLayout.LayoutParams viewParams = (RelativeLayout.LayoutParams) currentView.getView().getLayoutParams();

        viewParams.leftMargin = currentMarginLeft - leftMargin;
        viewParams.rightMargin = currentMarginRight + leftMargin;

        viewParams.topMargin = currentMarginTop - topMargin;
        viewParams.bottomMargin = currentMarginBottom + topMargin;

        currentView.getView().requestLayout();

        RelativeLayout.LayoutParams targetParams = (RelativeLayout.LayoutParams) targetView.getView().getLayoutParams();

        targetParams.leftMargin = marginLeft - leftMargin;
        targetParams.rightMargin = marginRight + leftMargin;

        targetParams.topMargin = marginTop - topMargin;
        targetParams.bottomMargin = marginBottom + topMargin;

        targetView.getView().requestLayout();
    }

    /**
     * Hides the outgoing panel, makes nextView current and tells the listener the date. It then
     * clears all four margins so the new panel sits flush in the container after being offset
     * during the slide.
     */
    private void switchToView(CalendarPanel nextView) {
        if (currentView != null && currentView.getView() != null) {
            currentView.getView().setVisibility(View.GONE);
        }

        currentView = nextView;

        calendarListener.setDate(currentDate);

        if (currentView != null && currentView.getView() != null) {
            RelativeLayout.LayoutParams params = currentView.getView() != null
                    ? (RelativeLayout.LayoutParams) currentView.getView().getLayoutParams()
                    : new RelativeLayout.LayoutParams(-1, -1);

            params.topMargin = 0;
            params.bottomMargin = 0;
            params.leftMargin = 0;
            params.rightMargin = 0;

            nextView.getView().setVisibility(View.VISIBLE);
        }
    }

    /**
     * Called once a target is chosen. The current panel's baseline becomes zero, and the target's
     * starting margins are recorded for applyViewMargins and applied to its layout params.
     */
    private void setTargetMargins(int left, int top, int right, int bottom) {
        currentMarginLeft = 0;
        currentMarginRight = 0;
        currentMarginTop = 0;
        currentMarginBottom = 0;

        marginLeft = left;
        marginRight = right;
        marginTop = top;
        marginBottom = bottom;

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) targetView.getView().getLayoutParams();
        params.setMargins(left, top, right, bottom);
    }

    /**
     * Chooses the panel to slide in for viewType and places it off screen on the side given by
     * swipeDirection. A panel found in viewCache for currentDate is used as it is. Otherwise the
     * slot of that type that is not current is taken, moved to currentDate and flagged for reload.
     */
    private void showView(CalendarItem.PanelViewType viewType) {
        // When the gesture's recorded direction differs from the new one, the target prepared for
        // the old direction is hidden so it does not stay visible beside the new one.
        if (touchState != null && !touchState.hasDirection(swipeDirection)) {
            hideView(targetView);
        }

        boolean aboveView = false;

        if (viewType == CalendarItem.PanelViewType.Day) {
            // A cache hit sets aboveView, which skips moveToDate and setNeedsReload further down.
            DayView cached = viewCache.findDayView(currentDate);

            if (cached != null) {
                targetView = cached;
                aboveView = true;
            } else {
                // Use the panel that is not currently on screen
                if (currentView != null && currentView.getViewType() == CalendarItem.PanelViewType.Day
                        && currentView.getParent() == CalendarItem.PanelParent.p1) {
                    targetView = secondDayView;

                    if (secondDayView != null) {
                        secondDayView.resetLastTap();
                    }
                } else {
                    targetView = dayView;

                    if (dayView != null) {
                        dayView.resetLastTap();
                    }
                }
            }

            // updateIcon receives true only for a day panel on today's date; every other type
            // passes false below.
            calendarState.updateIcon(isViewingToday());
        } else if (viewType == CalendarItem.PanelViewType.Week) {
            if (viewOrientation == CalendarItem.PanelOrientation.Vertical) {
                // The vertical lookup also keys on calendarState.highlighted, so a cached week is
                // reused only under the same highlight.
                CalendarPanel c = viewCache.findWeekVerticalView(currentDate, calendarState.highlighted);

                if (c == null) {
                    // Same twin rule as for day panels: when a week panel from slot p1 is current,
                    // the p2 panel becomes the target; otherwise the p1 panel does.
                    if (currentView.getViewType() == CalendarItem.PanelViewType.Week
                            && currentView.getParent() == CalendarItem.PanelParent.p1) {
                        targetView = secondWeekVerticalView;
                    } else {
                        targetView = weekVerticalView;
                    }
                } else {
                    targetView = c;
                    aboveView = true;
                }
            } else {
                CalendarPanel c = viewCache.findWeekHorizontalView(currentDate, calendarState.highlighted);

                if (c == null) {
                    if (currentView.getViewType() == CalendarItem.PanelViewType.Week
                            && currentView.getParent() == CalendarItem.PanelParent.p1) {
                        targetView = secondWeekHorizontalView;
                    } else {
                        targetView = weekHorizontalView;
                    }
                } else {
                    targetView = c;
                    aboveView = true;
                }
            }
        } else if (viewType == CalendarItem.PanelViewType.Month) {
            CalendarPanel c = viewCache.findMonthView(currentDate);

            if (c == null) {
                if (currentView.getViewType() == CalendarItem.PanelViewType.Month
                        && currentView.getParent() == CalendarItem.PanelParent.p1) {
                    targetView = secondMonthView;
                } else {
                    targetView = monthView;
                }
            } else {
                targetView = c;
                aboveView = true;
            }
        } else if (viewType == CalendarItem.PanelViewType.Agenda) {
            // In this branch the lone agenda panel is the target, and it is scrolled to today
            // before it slides in.
            targetView = agendaView;

            if (targetView != null) {
                CalendarAgendaView.scrollToToday(agendaView.contentLayout, agendaView.scrollView, true);
            }
        }

        if (viewType != CalendarItem.PanelViewType.Day) {
            calendarState.updateIcon(false);
        }

        // A null target, such as a slot whose load task has not finished, is left unplaced.
        if (targetView != null) {
            if (!aboveView) {
                targetView.moveToDate(currentDate);
                targetView.setNeedsReload(true);
            }

            // Example: RIGHT with baseHeight 1080 gives margins (1080, 0, -1080, 0), parking the
            // target one baseHeight to the right. NO parks it five gridHeights below. A null
            // direction falls to the last branch, which pushes all four margins by baseHeight.
            int leftMargin = 0;
            int topMargin = 0;
            int rightMargin = 0;
            int bottomMargin = 0;

            // Place the target view just outside the side it slides in from
            if (this.swipeDirection == SwipeDirection.RIGHT) {
                leftMargin = calendarState.baseHeight;
                rightMargin = leftMargin * -1;
            } else if (this.swipeDirection == SwipeDirection.LEFT) {
                rightMargin = calendarState.baseHeight;
                leftMargin = rightMargin * -1;
            } else if (this.swipeDirection == SwipeDirection.UP) {
                topMargin = calendarState.gridHeight;
                bottomMargin = topMargin * -1;
            } else if (this.swipeDirection == SwipeDirection.DOWN) {
                bottomMargin = calendarState.gridHeight;
                topMargin = bottomMargin * -1;
            } else if (this.swipeDirection == SwipeDirection.NO) {
                topMargin = calendarState.gridHeight * 5;
                bottomMargin = topMargin * -1;
            } else {
                leftMargin = calendarState.baseHeight;
                rightMargin = leftMargin;
                topMargin = rightMargin;
                bottomMargin = topMargin;
            }

            setTargetMargins(leftMargin, topMargin, rightMargin, bottomMargin);

            // Made visible now so the drag in applyViewMargins can reveal it gradually.
            targetView.getView().setVisibility(View.VISIBLE);
        }
    }

    /**
     * Re-lays out rows for the new expand mode, clears the marker and refreshes day titles on a
     * shown day panel, and informs the listener. It then empties viewCache so showView cannot
     * reuse panels laid out for the old mode.
     */
    private void refreshCalendar(boolean expandMode, boolean onCreate) {
        calendarState.layoutRows(expandMode, calendarState.isTablet);

        DayView dayView = getDayView();

        if (dayView != null) {
            dayView.removeMarker();
            dayView.refreshDayTitles(currentDate, expandMode);
        }

        calendarListener.setExpanded(expandMode, onCreate);

        viewCache.clear();
    }

    /**
     * Both panels slide for 200 ms, the current one to minus its own height and the target to 0;
     * only the target's animation carries animationListener.
     */
    private void animateSwipeDown() {
        AnimationUtils2.slideDown(currentView.getView(), -1 * currentView.getView().getHeight(), 200, null);
        AnimationUtils2.slideDown(targetView.getView(), 0, 200, animationListener);
    }

    /**
     * Picks the start hour for a new entry on currentDate. It begins at (startMinute + startHour)
     * / 2 using integer division, switches to the next clock hour when isTimeInRange holds, and
     * once it reaches startMinute drops below it by 3 if overlapping, else by 1. Example:
     * startHour 8 and startMinute 20 give 14; at 21:xx in range it is 22, which becomes 19, or 17
     * when overlapping.
     */
    private long getDefaultStartMillis(boolean overlapping) {
        int defaultHour = (calendarState.startMinute + calendarState.startHour) / 2;

        if (isTimeInRange()) {
            defaultHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY) + 1;
        }

        if (defaultHour >= calendarState.startMinute) {
            if (overlapping) {
                defaultHour = calendarState.startMinute - 3;
            } else {
                defaultHour = calendarState.startMinute - 1;
            }
        }

        // currentDate is copied before truncating to the start of the day, so the shared date
        // keeps its time.
        Calendar startCal = DateTimeUtils.getStartOfDay(DateTimeUtils.copyCalendar(currentDate));
        startCal.set(Calendar.HOUR_OF_DAY, defaultHour);
        return startCal.getTimeInMillis();
    }

    /**
     * Horizontal counterpart of animateSwipeDown, offsetting the current panel by minus its width
     * over 200 ms.
     */
    private void animateSwipeLeft() {
        AnimationUtils2.slideRight(currentView.getView(), -1 * currentView.getView().getWidth(), 200, null);
        AnimationUtils2.slideRight(targetView.getView(), 0, 200, animationListener);
    }

    // Returns the given type if it is enabled, otherwise the next enabled type in the swipe direction
    public static CalendarItem.PanelViewType nextViewType(CalendarItem.PanelViewType viewType,
                                                           SwipeDirection swipeDirection) {
        // An enabled type returns at once, so the recursion ends at the first enabled type it
        // meets; it relies on visibleViewTypes holding at least one type.
        if (visibleViewTypes.contains(viewType)) {
            return viewType;
        } else {
            // RIGHT walks the enum forward from viewType and wraps from the last constant to the
            // first; LEFT walks backward and wraps from the first to the last.
            if (swipeDirection == SwipeDirection.RIGHT) {
                boolean foundCurrent = false;

                for (int i = 0; i < CalendarItem.PanelViewType.values().length; i++) {
                    if (CalendarItem.PanelViewType.values()[i].equals(viewType)) {
                        if (i == CalendarItem.PanelViewType.values().length - 1) {
                            CalendarItem.PanelViewType j = CalendarItem.PanelViewType.values()[0];

                            return nextViewType(j, swipeDirection);

                        }

                        // The flag makes the constant the loop reaches on its next step the
                        // candidate.
                        foundCurrent = true;
                    } else if (foundCurrent) {
                        CalendarItem.PanelViewType j = CalendarItem.PanelViewType.values()[i];

                        return nextViewType(j, swipeDirection);
                    }
                }
            } else if (swipeDirection == SwipeDirection.LEFT) {
                boolean foundCurrent = false;

                for (int i = CalendarItem.PanelViewType.values().length - 1; i >= 0; i--) {
                    if (CalendarItem.PanelViewType.values()[i].equals(viewType)) {
                        if (i == 0) {
                            CalendarItem.PanelViewType j = CalendarItem.PanelViewType.values()[CalendarItem.PanelViewType.values().length - 1];

                            return nextViewType(j, swipeDirection);
                        }

                        foundCurrent = true;
                    } else if (foundCurrent) {
                        CalendarItem.PanelViewType j = CalendarItem.PanelViewType.values()[i];

                        return nextViewType(j, swipeDirection);
                    }
                }
            }

            // Reached only for UP, DOWN, NO or null, since the RIGHT and LEFT loops return as soon
            // as they pass viewType.
            return CalendarItem.PanelViewType.Day;
        }
    }

    /**
     * Horizontal slide in the other direction, with the same width offset and 200 ms duration.
     */
    private void animateSwipeRight() {
        AnimationUtils2.slideLeft(currentView.getView(), -1 * currentView.getView().getWidth(), 200, null);
        AnimationUtils2.slideLeft(targetView.getView(), 0, 200, animationListener);
    }

    /**
     * valueOf throws for a null or unknown name; the exception is printed and null is returned, so
     * callers must handle a null type.
     */
    public static CalendarItem.PanelViewType parseViewType(String viewTypeName) {
        try {
            CalendarItem.PanelViewType viewType = CalendarItem.PanelViewType.valueOf(viewTypeName);

            if (viewType != null) {
                return viewType;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Vertical slide using the same height offsets and duration as animateSwipeDown.
     */
    private void animateSwipeUp() {
        AnimationUtils2.slideUp(currentView.getView(), -1 * currentView.getView().getHeight(), 200, null);
        AnimationUtils2.slideUp(targetView.getView(), 0, 200, animationListener);
    }

    /**
     * Turns swipeDirection into a date change and the next panel type. Horizontal swipes cycle
     * types (RIGHT: Month, Week, Day, Agenda, back to Month; LEFT the reverse), each passed
     * through nextViewType to skip disabled types. Vertical swipes move currentDate by one unit of
     * the shown type. The current panel's selection is cleared or redrawn first, so it slides away
     * unselected.
     */
    private void handleSwipe() {
        CalendarItem.PanelViewType nextViewType = null;

        if (currentView != null && currentView.getViewType() == CalendarItem.PanelViewType.Month) {
            if (swipeDirection == SwipeDirection.RIGHT && visibleViewCount > 1) {
                MonthView monthView = getMonthView();
                // Read before clearSelection, so the values captured are those of the selection
                // being cleared.
                int year = monthView.selectedYear;
                int day = monthView.selectedDay;
                monthView.clearSelection();
                setYearAndDay(year, day);
                nextViewType = nextViewType(CalendarItem.PanelViewType.Week, swipeDirection);
            } else if (swipeDirection == SwipeDirection.LEFT && visibleViewCount > 1) {
                getMonthView().refreshSelection();
                nextViewType = nextViewType(CalendarItem.PanelViewType.Agenda, swipeDirection);
            } else if (swipeDirection == SwipeDirection.UP) {
                getMonthView().refreshSelection();
                // UP goes one month forward and DOWN one back; the week and day branches add to
                // currentDate in place.
                currentDate = DateTimeUtils.addMonthsClamped(currentDate, 1);
                nextViewType = CalendarItem.PanelViewType.Month;
            } else if (swipeDirection == SwipeDirection.DOWN) {
                getMonthView().refreshSelection();
                currentDate = DateTimeUtils.addMonthsClamped(currentDate, -1);
                nextViewType = CalendarItem.PanelViewType.Month;
            }
        } else if (currentView.getViewType() == CalendarItem.PanelViewType.Week) {
            if (viewOrientation == CalendarItem.PanelOrientation.Vertical) {
                if (swipeDirection == SwipeDirection.RIGHT && visibleViewCount > 1) {
                    WeekView weekView = getWeekVerticalView();
                    // Carries the selected day into currentDate so the next panel opens on it.
                    setYearAndDay(weekView.selectedYear, weekView.selectedDay);
                    weekView.resetSelectedView();
                    nextViewType = nextViewType(CalendarItem.PanelViewType.Day, swipeDirection);
                } else if (swipeDirection == SwipeDirection.LEFT && visibleViewCount > 1) {
                    WeekView weekView = getWeekVerticalView();
                    weekView.refreshBackgrounds();
                    setYearAndDay(weekView.selectedYear, weekView.selectedDay);
                    nextViewType = nextViewType(CalendarItem.PanelViewType.Month, swipeDirection);
                } else if (swipeDirection == SwipeDirection.UP) {
                    getWeekVerticalView().refreshBackgrounds();
                    currentDate.add(Calendar.WEEK_OF_YEAR, 1);
                    nextViewType = CalendarItem.PanelViewType.Week;
                } else if (swipeDirection == SwipeDirection.DOWN) {
                    getWeekVerticalView().refreshBackgrounds();
                    currentDate.add(Calendar.WEEK_OF_YEAR, -1);
                    nextViewType = CalendarItem.PanelViewType.Week;
                }
            } else if (viewOrientation == CalendarItem.PanelOrientation.Horizontal) {
                if (swipeDirection == SwipeDirection.RIGHT && visibleViewCount > 1) {
                    WeekView2 weekView = getWeekHorizontalView();
                    setYearAndDay(weekView.selectedYear, weekView.selectedDayOfYear);
                    weekView.updateBackground();
                    nextViewType = nextViewType(CalendarItem.PanelViewType.Day, swipeDirection);
                } else if (swipeDirection == SwipeDirection.LEFT && visibleViewCount > 1) {
                    WeekView2 weekView = getWeekHorizontalView();
                    weekView.refreshCells();
                    setYearAndDay(weekView.selectedYear, weekView.selectedDayOfYear);
                    nextViewType = nextViewType(CalendarItem.PanelViewType.Month, swipeDirection);
                } else if (swipeDirection == SwipeDirection.UP) {
                    getWeekHorizontalView().refreshCells();
                    currentDate.add(Calendar.WEEK_OF_YEAR, 1);
                    nextViewType = CalendarItem.PanelViewType.Week;
                } else if (swipeDirection == SwipeDirection.DOWN) {
                    getWeekHorizontalView().refreshCells();
                    currentDate.add(Calendar.WEEK_OF_YEAR, -1);
                    nextViewType = CalendarItem.PanelViewType.Week;
                }
            }
        } else if (currentView.getViewType() == CalendarItem.PanelViewType.Day) {
            if (swipeDirection == SwipeDirection.RIGHT && visibleViewCount > 1) {
                nextViewType = nextViewType(CalendarItem.PanelViewType.Agenda, swipeDirection);
            } else if (swipeDirection == SwipeDirection.LEFT && visibleViewCount > 1) {
                nextViewType = nextViewType(CalendarItem.PanelViewType.Week, swipeDirection);
            } else if (swipeDirection == SwipeDirection.UP) {
                currentDate.add(Calendar.DAY_OF_YEAR, 1);
                nextViewType = CalendarItem.PanelViewType.Day;
            } else if (swipeDirection == SwipeDirection.DOWN) {
                currentDate.add(Calendar.DAY_OF_YEAR, -1);
                nextViewType = CalendarItem.PanelViewType.Day;
            }
        } else if (currentView.getViewType() == CalendarItem.PanelViewType.Agenda) {
            if (swipeDirection == SwipeDirection.RIGHT && visibleViewCount > 1) {
                nextViewType = nextViewType(CalendarItem.PanelViewType.Month, swipeDirection);
            } else if (swipeDirection == SwipeDirection.LEFT && visibleViewCount > 1) {
                nextViewType = nextViewType(CalendarItem.PanelViewType.Day, swipeDirection);
            } else if (swipeDirection == SwipeDirection.UP) {

            } else if (swipeDirection == SwipeDirection.DOWN) {

            }
        }

        // null covers a horizontal swipe with one enabled view, a vertical swipe on the agenda,
        // and NO; nothing is shown then.
        if (nextViewType == null) {
            return;
        }

        showView(nextViewType);
    }

    /**
     * dx is looked at first, and dy counts only when dx is 0. Example: (0, 15) gives UP, (-3, 40)
     * gives LEFT, (0, 0) gives NO.
     */
    private void setSwipeDirection(float dx, float dy) {
        this.swipeDirection = dx > 0 ? CalendarController.SwipeDirection.RIGHT
                : dx < 0 ? CalendarController.SwipeDirection.LEFT
                : dy > 0 ? CalendarController.SwipeDirection.UP
                : dy < 0 ? CalendarController.SwipeDirection.DOWN
                : CalendarController.SwipeDirection.NO;
    }

    /**
     * Runs handleSwipe when no direction has been recorded in this gesture, or when the direction
     * changed before markTouchStarted set ready. A repeat of the recorded direction is skipped,
     * which stops each further scroll event from advancing currentDate again. Exceptions are
     * printed so gesture handling continues.
     */
    private void onSwipeCompleted() {
        if (!this.animating && this.swipeDirection != SwipeDirection.NO) {
            if (!this.touchState.isSwiping()
                    || !this.touchState.hasDirection(swipeDirection) && !this.touchState.ready) {
                try {
                    handleSwipe();
                    touchState.setDirection(swipeDirection);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * The thread keeps the wait on viewsReadyLatch off the UI thread; the query is applied on the
     * UI thread afterwards.
     */
    private void scheduleAgendaSearch(String query) {
        new Thread(new AgendaSearchTask(this, query)).start();
    }

    /**
     * Background waiter for startup. Once viewsReadyLatch reaches zero it refreshes the current
     * panel on the UI thread. If Agenda is enabled but not shown, it then waits for
     * dataLoadedLatch before loading the agenda's data there too. An interrupt prints and skips
     * the remaining steps.
     */
    private void loadCalendarsAsync() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    viewsReadyLatch.await();

                    calendarActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            refreshCurrentView(isAgendaVisible());
                        }
                    });

                    if (!isAgendaShown() && visibleViewTypes.contains(CalendarItem.PanelViewType.Agenda)) {
                        dataLoadedLatch.await();

                        calendarActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                loadAgendaData(agendaView);
                            }
                        });
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

        }).start();
    }

    /**
     * Creates the agenda panel with scroll and touch callbacks bound to this controller;
     * switchActiveView decides whether it becomes the current panel.
     */
    class AgendaLoadTask extends AsyncTask<Void, Void, CalendarAgendaView> {
        boolean switchActiveView = false;

        TouchCallback touchCallback = new TouchGestureHandler(this, CalendarController.this);
        /**
         * Requests more agenda rows at either edge only during a touch that markTouchStarted made
         * ready and while the header is hidden. It also skips the request when
         * agendaView.loadedTouchId already equals this gesture's touchId.
         */
        ScrollViewListener scrollCallback = new ScrollViewListener() {
            @Override
            public void onScrolledToTop() {
                if (!agendaView.showHeader && touchState != null && touchState.ready) {
                    if (agendaView.loadedTouchId == touchState.touchId) {
                        return;
                    }

                    new app.agenda.AgendaLoadTask(agendaView, calendarState, app.agenda.AgendaLoadTask.LoadMode.TOP, touchCounter)
                            .execute();
                }
            }

            @Override
            public void onScrolledToBottom(ScrollView sv, int l, int t, int oldl, int oldt) {
                if (!agendaView.showHeader && touchState != null && touchState.ready) {
                    if (agendaView.loadedTouchId == touchState.touchId) {
                        return;
                    }

                    // The bottom task is kept in agendaView.loadTask so that loadAgendaData can
                    // cancel it; the top task started above is not stored.
                    agendaView.loadTask = new app.agenda.AgendaLoadTask(agendaView, calendarState,
                            app.agenda.AgendaLoadTask.LoadMode.BOTTOM, touchCounter);
                    agendaView.loadTask.execute();
                }
            }
        };

        AgendaLoadTask(boolean switchActiveView) {
            this.switchActiveView = switchActiveView;
        }

        private CalendarAgendaView createAgendaView() {
            return new CalendarAgendaView(currentDate, calendarState, scrollCallback, touchCallback);
        }

        // The agenda view is built on the UI thread in onPostExecute
        @Override
        protected CalendarAgendaView doInBackground(Void... nothing) {
            return null;
        }

        /**
         * Creates the panel and either makes it current, releasing one viewsReadyLatch count and
         * telling the listener the date, or hides it. It then adds the panel to the container
         * filling both dimensions (-1 is MATCH_PARENT) and counts dataLoadedLatch down in both
         * cases.
         */
        @Override
        protected void onPostExecute(CalendarAgendaView nothing) {
            CalendarAgendaView view = createAgendaView();

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(-1, -1);

            if (switchActiveView) {
                params.setMargins(0, 0, 0, 0);

                currentView = view;

                viewsReadyLatch.countDown();

                view.getView().setVisibility(View.VISIBLE);

                calendarListener.setDate(currentDate);
            } else {
                view.getView().setVisibility(View.GONE);
            }

            container.addView(view.getView(), params);

            agendaView = view;

            dataLoadedLatch.countDown();
        }
    }

    /**
     * The day panel is built in the constructor, on the thread that creates the task, and
     * doInBackground only sets its date. onPostExecute attaches it and stores it in the first
     * empty slot.
     */
    private class DayLoadTask extends AsyncTask<Void, Void, Void> {
        boolean switchActiveView = false;

        DayView dayView;

        DayLoadTask(boolean switchActiveView) {
            this.switchActiveView = switchActiveView;
            this.dayView = createDayView();
        }

        private DayView createDayView() {
            return new DayView(calendarState, calendarActivity.createTaskListener, calendarActivity.refreshListener,
                    calendarActivity.touchListener, calendarActivity);
        }

        @Override
        protected Void doInBackground(Void... params) {
            dayView.setDate(currentDate);

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(-1, -1);

            if (switchActiveView) {
                params.setMargins(0, 0, 0, 0);

                currentView = dayView;

                viewsReadyLatch.countDown();

                dayView.getView().setVisibility(View.VISIBLE);

                calendarState.updateIcon(isViewingToday());

                calendarListener.setDate(currentDate);
            } else {
                dayView.getView().setVisibility(View.GONE);
            }

            container.addView(dayView.getView(), params);

            // The first day panel to finish becomes slot p1 and the second p2; showView relies on
            // these tags to pick the twin that is off screen.
            if (CalendarController.this.dayView == null) {
                CalendarController.this.dayView = dayView;
                CalendarController.this.dayView.setParent(CalendarItem.PanelParent.p1);
            } else if (CalendarController.this.secondDayView == null) {
                CalendarController.this.secondDayView = dayView;
                CalendarController.this.secondDayView.setParent(CalendarItem.PanelParent.p2);
            }
        }
    }

    /**
     * Unlike DayLoadTask, this task constructs the MonthView in doInBackground; it is then
     * attached and shown or hidden on the UI thread.
     */
    private class MonthLoadTask extends AsyncTask<Void, Void, MonthView> {
        boolean switchActiveView = false;

        MonthLoadTask(boolean switchActiveView) {
            this.switchActiveView = switchActiveView;
        }

        private MonthView createMonthView() {
            return new MonthView(currentDate, calendarState);
        }

        @Override
        protected MonthView doInBackground(Void... params) {
            return createMonthView();
        }

        @Override
        protected void onPostExecute(MonthView view) {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(-1, -1);

            if (switchActiveView) {
                params.setMargins(0, 0, 0, 0);

                currentView = view;

                viewsReadyLatch.countDown();

                view.getView().setVisibility(View.VISIBLE);

                calendarListener.setDate(currentDate);
            } else {
                view.getView().setVisibility(View.GONE);
            }

            container.addView(view.getView(), params);

            // The first month panel to finish fills monthView (p1) and the next fills
            // secondMonthView (p2).
            if (monthView == null) {
                monthView = view;
                monthView.setParent(CalendarItem.PanelParent.p1);
            } else if (secondMonthView == null) {
                secondMonthView = view;
                secondMonthView.setParent(CalendarItem.PanelParent.p2);
            }
        }
    }

    /**
     * Same flow as MonthLoadTask for the horizontal WeekView2 panels; the slot tag is set through
     * setParentType.
     */
    private class WeekHorizontalLoadTask extends AsyncTask<Void, Void, WeekView2> {
        boolean switchActiveView = false;

        WeekHorizontalLoadTask(boolean switchActiveView) {
            this.switchActiveView = switchActiveView;
        }

        private WeekView2 createWeekHorizontalView() {
            return new WeekView2(currentDate, calendarState);
        }

        @Override
        protected WeekView2 doInBackground(Void... params) {
            return createWeekHorizontalView();
        }

        @Override
        protected void onPostExecute(WeekView2 view) {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(-1, -1);

            if (switchActiveView) {
                params.setMargins(0, 0, 0, 0);

                currentView = view;

                viewsReadyLatch.countDown();

                view.getView().setVisibility(View.VISIBLE);

                calendarListener.setDate(currentDate);
            } else {
                view.getView().setVisibility(View.GONE);
            }

            container.addView(view.getView(), params);

            if (weekHorizontalView == null) {
                weekHorizontalView = view;
                weekHorizontalView.setParentType(CalendarItem.PanelParent.p1);
            } else if (secondWeekHorizontalView == null) {
                secondWeekHorizontalView = view;
                secondWeekHorizontalView.setParentType(CalendarItem.PanelParent.p2);
            }
        }
    }

    /**
     * Same flow for the vertical WeekView panels, tagged through setParentMode.
     */
    private class WeekVerticalLoadTask extends AsyncTask<Void, Void, WeekView> {
        boolean switchActiveView = false;

        WeekVerticalLoadTask(boolean switchActiveView) {
            this.switchActiveView = switchActiveView;
        }

        private WeekView createWeekVerticalView() {
            return new WeekView(currentDate, calendarState);
        }

        @Override
        protected WeekView doInBackground(Void... params) {
            return createWeekVerticalView();
        }

        @Override
        protected void onPostExecute(WeekView view) {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(-1, -1);

            if (switchActiveView) {
                params.setMargins(0, 0, 0, 0);

                currentView = view;

                viewsReadyLatch.countDown();

                view.getView().setVisibility(View.VISIBLE);

                calendarListener.setDate(currentDate);
            } else {
                view.getView().setVisibility(View.GONE);
            }

            container.addView(view.getView(), params);

            if (weekVerticalView == null) {
                weekVerticalView = view;
                weekVerticalView.setParentMode(CalendarItem.PanelParent.p1);
            } else if (secondWeekVerticalView == null) {
                secondWeekVerticalView = view;
                secondWeekVerticalView.setParentMode(CalendarItem.PanelParent.p2);
            }
        }
    }

    /**
     * Compares year and day of year with calendarState's today fields, which refreshCurrentDate
     * keeps up to date; the time of day plays no part.
     */
    private boolean isViewingToday() {
        int year = currentDate.get(Calendar.YEAR);
        int doy = currentDate.get(Calendar.DAY_OF_YEAR);

        boolean viewingToday = year == calendarState.today_year && doy == calendarState.today_day_of_year;

        return viewingToday;
    }

    /**
     * Lets the current panel register itself in viewCache, so a later showView for the same date
     * can reuse it without reloading.
     */
    private void attachViewCache() {
        if (currentView != null) {
            currentView.addToCache(viewCache);
        }
    }

    private void showViewType(CalendarItem.PanelViewType viewType) {
        showView(viewType);
    }

    private void hideView(CalendarPanel view) {
        if (view != null) {
            view.getView().setVisibility(View.GONE);
        }
    }

    /**
     * With no explicit type, calendarState.label picks the batch: "monthly", "weekly", "daily" and
     * "agenda" map to their batches, and any other label falls back to the week batch.
     */
    private void loadViewsFor(CalendarItem.PanelViewType viewType) {
        if (viewType == null) {
            if (calendarState.label.equals("monthly")) {
                loadMonthViews();
            } else if (calendarState.label.equals("weekly")) {
                loadWeekViews();
            } else if (calendarState.label.equals("daily")) {
                loadDayViews();
            } else if (calendarState.label.equals("agenda")) {
                loadAllViews();
            } else {
                loadWeekViews();
            }
        } else if (viewType == CalendarItem.PanelViewType.Month) {
            loadMonthViews();
        } else if (viewType == CalendarItem.PanelViewType.Week) {
            loadWeekViews();
        } else if (viewType == CalendarItem.PanelViewType.Day) {
            loadDayViews();
        } else if (viewType == CalendarItem.PanelViewType.Agenda) {
            loadAllViews();
        }
    }

    /**
     * Starts a load task for each enabled entry. Only index 0 gets load set, so the batch's first
     * type becomes the shown panel; if that type is disabled, no panel from the batch is made
     * current. Each batch lists Day, Week and Month twice, filling both slots, and Agenda once.
     */
    private void loadViews(CalendarItem.PanelViewType[] viewTypes) {
        for (int i = 0; i < viewTypes.length; i++) {
            if (visibleViewTypes.contains(viewTypes[i])) {
                loadView(viewTypes[i], i == 0);
            }
        }
    }

    /**
     * Year has no branch here, so enabling it adds a type to the list but creates no panel.
     */
    private void loadView(CalendarItem.PanelViewType viewType, boolean load) {
        if (load) {
            loadingViewType = viewType;
        }

        if (viewType == CalendarItem.PanelViewType.Agenda) {
            new AgendaLoadTask(load).execute();
        } else if (viewType == CalendarItem.PanelViewType.Month) {
            new MonthLoadTask(load).execute();
        } else if (viewType == CalendarItem.PanelViewType.Day) {
            new DayLoadTask(load).execute();
        } else if (viewType == CalendarItem.PanelViewType.Week) {
            if (viewOrientation == CalendarItem.PanelOrientation.Horizontal) {
                new WeekHorizontalLoadTask(load).execute();
            } else if (viewOrientation == CalendarItem.PanelOrientation.Vertical) {
                new WeekVerticalLoadTask(load).execute();
            }
        }
    }

    /**
     * Agenda-first batch: the agenda panel is the one made current.
     */
    private void loadAllViews() {
        loadViews(new CalendarItem.PanelViewType[]{CalendarItem.PanelViewType.Agenda, CalendarItem.PanelViewType.Day,
                CalendarItem.PanelViewType.Week, CalendarItem.PanelViewType.Day, CalendarItem.PanelViewType.Month,
                CalendarItem.PanelViewType.Week, CalendarItem.PanelViewType.Month});
    }

    /**
     * The latches are recreated before any task starts, because every load task counts them down
     * in onPostExecute; loadCalendarsAsync then waits for two counts on each.
     */
    private void initializeViews(CalendarItem.PanelViewType viewType) {
        viewsReadyLatch = new CountDownLatch(2);
        dataLoadedLatch = new CountDownLatch(2);

        loadViewsFor(viewType);

        loadCalendarsAsync();
    }

    /**
     * Day-first batch: the first day panel becomes current.
     */
    private void loadDayViews() {
        loadViews(new CalendarItem.PanelViewType[]{CalendarItem.PanelViewType.Day, CalendarItem.PanelViewType.Week,
                CalendarItem.PanelViewType.Day, CalendarItem.PanelViewType.Agenda, CalendarItem.PanelViewType.Month,
                CalendarItem.PanelViewType.Week, CalendarItem.PanelViewType.Month});
    }

    /**
     * Month-first batch: the first month panel becomes current.
     */
    private void loadMonthViews() {
        loadViews(new CalendarItem.PanelViewType[]{CalendarItem.PanelViewType.Month, CalendarItem.PanelViewType.Agenda,
                CalendarItem.PanelViewType.Week, CalendarItem.PanelViewType.Day, CalendarItem.PanelViewType.Month,
                CalendarItem.PanelViewType.Week, CalendarItem.PanelViewType.Day});
    }

    /**
     * Rebuilds the enabled types from preferences in the order Month, Week, Day, Year, Agenda. The
     * vertical week preference wins when both week preferences are set, and withAgenda forces Day
     * on even when its preference is off.
     */
    private void updateViewTypes(boolean withAgenda) {
        visibleViewTypes = new ArrayList<CalendarItem.PanelViewType>();

        if (calendarState.prefs.isShowCalendarViewMonth()) {
            visibleViewTypes.add(CalendarItem.PanelViewType.Month);
        }

        if (calendarState.prefs.isShowCalendarViewWeek()) {
            this.viewOrientation = CalendarItem.PanelOrientation.Vertical;

            visibleViewTypes.add(CalendarItem.PanelViewType.Week);
        } else if (calendarState.prefs.isShowCalendarViewWeekHoriz()) {
            this.viewOrientation = CalendarItem.PanelOrientation.Horizontal;

            visibleViewTypes.add(CalendarItem.PanelViewType.Week);
        }

        if (calendarState.prefs.isShowCalendarViewDay() || withAgenda) {
            visibleViewTypes.add(CalendarItem.PanelViewType.Day);
        }

        if (calendarState.prefs.isShowCalendarViewYear()) {
            visibleViewTypes.add(CalendarItem.PanelViewType.Year);
        }

        if (calendarState.prefs.isShowCalendarViewAgenda()) {
            visibleViewTypes.add(CalendarItem.PanelViewType.Agenda);
        }

        visibleViewCount = visibleViewTypes.size();
    }

    /**
     * Week-first batch, also the fallback for an unknown label: the first week panel of the
     * current orientation becomes current.
     */
    private void loadWeekViews() {
        loadViews(new CalendarItem.PanelViewType[]{CalendarItem.PanelViewType.Week, CalendarItem.PanelViewType.Day,
                CalendarItem.PanelViewType.Month, CalendarItem.PanelViewType.Week, CalendarItem.PanelViewType.Day,
                CalendarItem.PanelViewType.Month, CalendarItem.PanelViewType.Agenda});
    }

    /**
     * expandMode is true when the expanded-view preference is off; in that case the tasks-by-date
     * mode is stored before the layout is rebuilt with onCreate set.
     */
    public void enableTasksByDate() {
        boolean expandMode = calendarState.prefs.isShowExpView() == false;

        if (expandMode) {
            calendarState.prefs.setExpViewMode(AppSettings.ExpViewMode.Tasks_ByDate);
        }

        refreshCalendar(expandMode, true);
    }

    /**
     * Fixed set of Month, vertical Week and Day, used by initializeWeekViews without reading
     * preferences; visibleViewCount becomes 3.
     */
    private void resetViewTypes() {
        visibleViewTypes = new ArrayList<CalendarItem.PanelViewType>();
        visibleViewTypes.add(CalendarItem.PanelViewType.Month);
        visibleViewTypes.add(CalendarItem.PanelViewType.Week);

        this.viewOrientation = CalendarItem.PanelOrientation.Vertical;
        visibleViewTypes.add(CalendarItem.PanelViewType.Day);
        visibleViewCount = visibleViewTypes.size();
    }

    /**
     * Inserts an event into the default calendar through paintHelper, then queues the new id for
     * cloud sync and schedules an added-appointment reminder. taskInserted is set before the
     * insert so createTaskEvent can read it, and the id is returned as a decimal string.
     */
    public String createAppointment(String title, long startMillis, long endMillis) {
        String calendarID = calendarState.prefs.getDefaultCalendarId();
        DateTimeUtils.logMessage("createAppointment_CalendarProvider " + calendarID);

        taskInserted = calendarState.paintHelper.supportsTaskLinks(calendarID);

        long eventID = calendarState.paintHelper.insertEvent(
                calendarState.paintHelper.buildEventValues(title, startMillis, endMillis, calendarID), calendarID);
        String eventIDStr = Long.toString(eventID);

        calendarState.settingsHolder.pushCloudChange(eventIDStr, CloudSync.SyncTable.APPOINTMENTS);

        calendarState.iconLoader.scheduleReminder(eventIDStr, title, startMillis, AppointmentType.ADDED);

        return eventIDStr;
    }

    /**
     * Makes a timed event for a task title on currentDate, starting at
     * getDefaultStartMillis(false) and ending defaultDurationMinutes later (e.g. 14:00 to 15:00).
     * With the calendar provider, it inserts through createAppointment, links the task when a
     * login email is set and the calendar supports links, and records a task-event row. Otherwise
     * it writes a local appointment.
     */
    public String createTaskEvent(String title) {
        taskInserted = false;

        String description = calendarState.dbAdapter.getTaskDescription(title);

        long startMillis = getDefaultStartMillis(false);
        long endMillis = startMillis + (defaultDurationMinutes * 60 * 1000L);

        String eventIDStr = null;

        if (calendarState.prefs.isUseCalendarProvider()) {
            DateTimeUtils.logMessage("createTaskEvent startMillis " + startMillis);
            DateTimeUtils.logMessage("createTaskEvent endMillis " + endMillis);

            eventIDStr = createAppointment(description, startMillis, endMillis);

            String eMail = calendarState.prefs.getLoginEmail();

            if (DateTimeUtils.isNotEmpty(eMail) && taskInserted) {
                long eventID = DateTimeUtils.parseLongOrZero(eventIDStr);

                calendarState.paintHelper.linkTaskToEvent(eventID, calendarState.paintHelper.getTaskUri(title),
                        eMail);
            }

            openAppointmentEditor(eventIDStr, title, startMillis, endMillis);
        } else {
            eventIDStr = createLocalTask(title, description, startMillis, endMillis);
        }

        return eventIDStr;
    }

    /**
     * Stores the task as a local appointment. Start and end become UTC "yyyy-MM-dd HH:mm:ss"
     * strings, plus "HH:mm" times cut from them. The value from getMostUsedCalendar is stored in
     * the row and also keys the getNoAlphaValue and getColorHex lookups. A reminder is scheduled
     * for the new row before its id is returned as a string.
     */
    public String createLocalTask(String title, String description, long startMillis, long endMillis) {
        String startDate = DateTimeUtils.formatMillisUtc(startMillis, "yyyy-MM-dd HH:mm:ss");
        String startTime = DateTimeUtils.reformatDate(startDate, "yyyy-MM-dd HH:mm:ss", "HH:mm");
        String endDate = DateTimeUtils.formatMillisUtc(endMillis, "yyyy-MM-dd HH:mm:ss");
        String endTime = DateTimeUtils.reformatDate(endDate, "yyyy-MM-dd HH:mm:ss", "HH:mm");

        String u = calendarState.dbAdapter.getMostUsedCalendar();

        long taskID = calendarState.dbAdapter.insertAppointment(description, "", "task_event", "",
                "", startDate, startTime, endTime, endDate, "", "", "x", "", "false", "false", "false", "false",
                "false", "false", "false", "", "", "", u, DateTimeUtils.getCurrentTimestamp(),
                calendarState.prefs.getNoAlphaValue(u), calendarState.prefs.getColorHex(u), null, true,
                title, "");
        String taskIDStr = Long.toString(taskID);

        calendarState.iconLoader.scheduleEventReminder(Long.toString(taskID), description, startDate, false,
                AppointmentType.ADDED);

        return taskIDStr;
    }

    /**
     * Inserts an assigned-time row linked to eventKey and queues it for cloud sync. It starts at
     * getDefaultStartMillis(true) and lasts 2 hours: 2 * 60 * 60 * 1000 = 7,200,000 ms, which fits
     * in an int.
     */
    public String createAssignedTimeEvent(String title, String eventKey) {
        long startMillis = getDefaultStartMillis(true);

        String startDate = DateTimeUtils.formatMillisUtc(startMillis, "yyyy-MM-dd HH:mm:ss");
        String endDate = DateTimeUtils.formatMillisUtc(startMillis + (2 * 60 * 60 * 1000), "yyyy-MM-dd HH:mm:ss");

        String assignedTimeID = Long.toString(calendarState.dbAdapter.insertAssignedTime(title, startDate, endDate,
                eventKey));

        calendarState.settingsHolder.pushCloudChange(assignedTimeID, CloudSync.SyncTable.ASSIGNEDTIME);

        return assignedTimeID;
    }

    /**
     * Rebuilds the type list with Day forced on, then loads the batch for viewType.
     */
    public void initializeViewsWithAgenda(CalendarItem.PanelViewType viewType) {
        updateViewTypes(true);

        initializeViews(viewType);
    }

    /**
     * Rebuilds the type list from preferences alone, then loads the batch for viewType.
     */
    public void initializeViewsWithoutAgenda(CalendarItem.PanelViewType viewType) {
        updateViewTypes(false);

        initializeViews(viewType);
    }

    /**
     * Uses the fixed Month, vertical Week and Day set instead of preferences, then loads the batch
     * for viewType.
     */
    public void initializeWeekViews(CalendarItem.PanelViewType viewType) {
        resetViewTypes();

        initializeViews(viewType);
    }

    /**
     * Like updateViewTypes, except Agenda is always enabled and Day follows its preference only.
     * loadViewsFor(Agenda) makes the agenda panel the one shown. Instead of loadCalendarsAsync, a
     * search thread waits for viewsReadyLatch and then reloads the agenda filtered by query.
     */
    public void initializeAgendaView(String query) {
        visibleViewTypes = new ArrayList<CalendarItem.PanelViewType>();

        if (calendarState.prefs.isShowCalendarViewMonth()) {
            visibleViewTypes.add(CalendarItem.PanelViewType.Month);
        }

        if (calendarState.prefs.isShowCalendarViewWeek()) {
            this.viewOrientation = CalendarItem.PanelOrientation.Vertical;

            visibleViewTypes.add(CalendarItem.PanelViewType.Week);
        } else if (calendarState.prefs.isShowCalendarViewWeekHoriz()) {
            this.viewOrientation = CalendarItem.PanelOrientation.Horizontal;

            visibleViewTypes.add(CalendarItem.PanelViewType.Week);
        }

        if (calendarState.prefs.isShowCalendarViewDay()) {
            visibleViewTypes.add(CalendarItem.PanelViewType.Day);
        }

        if (calendarState.prefs.isShowCalendarViewYear()) {
            visibleViewTypes.add(CalendarItem.PanelViewType.Year);
        }

        visibleViewTypes.add(CalendarItem.PanelViewType.Agenda);

        visibleViewCount = visibleViewTypes.size();

        viewsReadyLatch = new CountDownLatch(2);
        dataLoadedLatch = new CountDownLatch(2);

        loadViewsFor(CalendarItem.PanelViewType.Agenda);

        scheduleAgendaSearch(query);
    }

    /**
     * isTablet is tested first, so the list is consulted only on tablets.
     */
    public static boolean containsHighlightedDay(String holiday, boolean isTablet) {
        return isTablet && highlightedDays.contains(holiday);
    }

    /**
     * Moves the current panel back to currentDate and reloads it without touching the agenda;
     * nothing happens when no panel is shown.
     */
    public void reloadCurrentView() {
        if (currentView != null) {
            currentView.moveToDate(currentDate);
            refreshCurrentView(false);
        }
    }

    public void clearViewCache() {
        viewCache.clear();
    }

    /**
     * Flags both day panels for reload; loadDayView then restarts the task only for a panel whose
     * isLoaded returns true.
     */
    public void cancelDayLoads() {
        if (dayView != null) {
            dayView.setNeedsReload(true);

            loadDayView(dayView);
        }

        if (secondDayView != null) {
            secondDayView.setNeedsReload(true);

            loadDayView(secondDayView);
        }
    }

    /**
     * Clears the touch selection state on every panel slot; with hide set, month and week panels
     * are also redrawn without their highlights.
     */
    public void releaseAllViews(boolean hide) {
        releaseMonthView(monthView, hide);
        releaseMonthView(secondMonthView, hide);

        releaseWeekVerticalView(weekVerticalView, hide);
        releaseWeekVerticalView(secondWeekVerticalView, hide);

        releaseWeekHorizontalView(weekHorizontalView, hide);
        releaseWeekHorizontalView(secondWeekHorizontalView, hide);

        releaseDayView(dayView);
        releaseDayView(secondDayView);

        releaseAgendaView(agendaView);
    }

    /**
     * Cancels the stored bottom-edge load before starting a full agenda load with eventDays; a
     * null agenda is ignored.
     */
    public void loadAgendaData(CalendarAgendaView agendaView) {
        if (agendaView != null) {
            if (agendaView.loadTask != null) {
                agendaView.loadTask.cancel(true);
            }

            new app.agenda.AgendaLoadTask(agendaView, calendarState, eventDays).execute();
        }
    }

    /**
     * The agenda rows are cleared first, so filtered results replace the old list instead of being
     * added to it.
     */
    public void refreshAgendaWithQuery(String query) {
        if (agendaView != null) {
            agendaView.clearViews();

            new app.agenda.AgendaLoadTask(agendaView, calendarState, true, query).execute();
        }
    }

    /**
     * Moves currentDate to the given year and day of year and slides to a panel showing it. diff
     * is taken before the date changes, so an earlier target gives a positive diff. With Day
     * enabled, the direction is DOWN for earlier and UP for later when a day panel is shown, else
     * LEFT from the agenda or RIGHT. Otherwise Agenda is shown from the RIGHT. With neither
     * enabled, the date changes but nothing is shown.
     */
    public void goToDate(int year, int doy) {
        Calendar calTmp = Calendar.getInstance();
        calTmp.set(Calendar.YEAR, year);
        calTmp.set(Calendar.DAY_OF_YEAR, doy);

        long diff = currentDate.getTimeInMillis() - calTmp.getTimeInMillis();
        setYearAndDay(year, doy);

        if (visibleViewTypes.contains(CalendarItem.PanelViewType.Day)) {
            this.swipeDirection = this.getDayView() != null ? diff > 0 ? SwipeDirection.DOWN
                    : SwipeDirection.UP : this.getAgendaView() != null ? CalendarController.SwipeDirection.LEFT
                    : CalendarController.SwipeDirection.RIGHT;
            // showViewType runs before the animation because the slide needs targetView chosen and
            // placed.
            this.showViewType(CalendarItem.PanelViewType.Day);
        } else if (visibleViewTypes.contains(CalendarItem.PanelViewType.Agenda)) {
            this.swipeDirection = CalendarController.SwipeDirection.RIGHT;
            this.showViewType(CalendarItem.PanelViewType.Agenda);

            if (this.agendaView != null) {
                CalendarAgendaView.scrollToDate(this.agendaView.contentLayout, this.agendaView.scrollView,
                        currentDate, true);
            }
        } else {
            return;
        }

        // The animation helpers dereference targetView, so a missing target raises an exception,
        // which is printed here.
        try {
            if (this.swipeDirection == CalendarController.SwipeDirection.RIGHT) {
                this.animateSwipeRight();
            } else if (this.swipeDirection == CalendarController.SwipeDirection.LEFT) {
                this.animateSwipeLeft();
            } else if (this.swipeDirection == CalendarController.SwipeDirection.UP) {
                this.animateSwipeUp();
            } else if (this.swipeDirection == CalendarController.SwipeDirection.DOWN) {
                this.animateSwipeDown();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Restarts the day panel's event load with calendarActivity's listener and eventDays,
     * cancelling the previous task; a panel whose isLoaded is false is left alone.
     */
    public void loadDayView(DayView view) {
        if (view.isLoaded()) {
            if (view.loadTask != null) {
                view.loadTask.cancel(true);
            }

            view.loadTask = new app.agenda.AgendaLoadTask2(view, calendarState, calendarActivity.agendaLoadedListener, eventDays)
                    .execute();
        }
    }

    /**
     * Empties viewCache and flags every panel for reload without starting any task.
     */
    public void cancelAllLoads() {
        clearViewCache();

        if (agendaView != null) {
            agendaView.setNeedsReload(true);
        }

        if (dayView != null) {
            dayView.setNeedsReload(true);
        }

        if (secondDayView != null) {
            secondDayView.setNeedsReload(true);
        }

        if (weekVerticalView != null) {
            weekVerticalView.setNeedsReload(true);
        }

        if (secondWeekVerticalView != null) {
            secondWeekVerticalView.setNeedsReload(true);
        }

        if (monthView != null) {
            monthView.setNeedsReload(true);
        }

        if (secondMonthView != null) {
            secondMonthView.setNeedsReload(true);
        }

        if (weekHorizontalView != null) {
            weekHorizontalView.setNeedsReload(true);
        }

        if (secondWeekHorizontalView != null) {
            secondWeekHorizontalView.setNeedsReload(true);
        }
    }

    /**
     * Only the current panel is flagged; no task is started.
     */
    public void cancelCurrentLoad() {
        if (currentView != null) {
            currentView.setNeedsReload(true);
        }
    }

    /**
     * Flags both day slots without starting a load, unlike cancelDayLoads.
     */
    public void cancelDayViews() {
        if (dayView != null) {
            dayView.setNeedsReload(true);
        }

        if (secondDayView != null) {
            secondDayView.setNeedsReload(true);
        }
    }

    /** After midnight passed: today becomes the shown date. */
    public void refreshCurrentDate() {
        // A new Calendar instance replaces the shared one, so a reference taken earlier from
        // getCalendar no longer follows the controller. The today fields used by isViewingToday
        // are updated to match.
        currentDate = Calendar.getInstance();
        calendarState.today_year = currentDate.get(Calendar.YEAR);
        calendarState.today_day_of_year = currentDate.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Each typed getter casts currentView only when its type matches and returns null otherwise,
     * so callers use a null check to learn which panel is current.
     */
    public CalendarAgendaView getAgendaView() {
        if (isAgendaShown()) {
            return (CalendarAgendaView) currentView;
        }

        return null;
    }

    public Calendar getCalendar() {
        return this.currentDate;
    }

    public DayView getDayView() {
        if (isDayShown()) {
            return (DayView) currentView;
        }
        return null;
    }

    public MonthView getMonthView() {
        if (isMonthShown()) {
            return (MonthView) currentView;
        }

        return null;
    }

    /**
     * Also null when Week is shown in horizontal orientation, since the check includes
     * viewOrientation.
     */
    public WeekView getWeekVerticalView() {
        if (isWeekVerticalShown()) {
            return (WeekView) currentView;
        }

        return null;
    }

    public WeekView2 getWeekHorizontalView() {
        if (isWeekHorizontalShown()) {
            return (WeekView2) currentView;
        }

        return null;
    }

    /**
     * Hands today's year and day of year to goToDate, with RIGHT as the default direction. When
     * only the agenda is shown, it is just scrolled to today. When a day panel is shown, the
     * direction becomes UP, or DOWN if currentDate is before now, though goToDate sets its own
     * direction whenever Day is enabled.
     */
    public void goToToday() {
        this.swipeDirection = SwipeDirection.RIGHT;

        Calendar today = Calendar.getInstance();
        int year = today.get(Calendar.YEAR);
        int doy = today.get(Calendar.DAY_OF_YEAR);

        if (this.getWeekVerticalView() == null && this.getWeekHorizontalView() == null
                && this.getMonthView() == null) {
            if (this.getDayView() == null) {
                if (this.getAgendaView() != null) {
                    CalendarAgendaView.scrollToDate(this.agendaView.contentLayout, this.agendaView.scrollView,
                            today, true);
                }

                return;
            }

            this.swipeDirection = SwipeDirection.UP;

            if (currentDate.before(today)) {
                this.swipeDirection = SwipeDirection.DOWN;
            }
        }

        this.goToDate(year, doy);
    }

    /**
     * Hides the hint on both day slots, whether or not they are shown.
     */
    public void updateDayViews() {
        if (dayView != null) {
            dayView.hideHint();
        }

        if (secondDayView != null) {
            secondDayView.hideHint();
        }
    }

    public boolean isNoViewShown() {
        return currentView == null;
    }

    public boolean isAgendaShown() {
        return currentView != null && currentView.getViewType() == CalendarItem.PanelViewType.Agenda;
    }

    public boolean isDayShown() {
        return currentView != null && currentView.getViewType() == CalendarItem.PanelViewType.Day;
    }

    public boolean isMonthShown() {
        return currentView != null && currentView.getViewType() == CalendarItem.PanelViewType.Month;
    }

    /**
     * Asks calendarState whether the current panel's shown year and period are the selected cell;
     * requires a current panel.
     */
    public boolean isTimeInRange() {
        return calendarState.isSelectedCell(currentView.getShownYear(), currentView.getShownPeriod());
    }

    public boolean isWeekVerticalShown() {
        return currentView != null && viewOrientation == CalendarItem.PanelOrientation.Vertical
                && currentView.getViewType() == CalendarItem.PanelViewType.Week;
    }

    public boolean isWeekHorizontalShown() {
        return currentView != null && viewOrientation == CalendarItem.PanelOrientation.Horizontal
                && currentView.getViewType() == CalendarItem.PanelViewType.Week;
    }

    /**
     * The list is kept by reference and passed to later agenda and day loads.
     */
    public void setEventDays(List<String> eventDays) {
        this.eventDays = eventDays;
    }

    /**
     * Scroll callback during a drag; ignored without a gesture or when the gesture began during a
     * slide. A horizontal event marks the gesture started, which handleTouchMove requires, then
     * derives the direction and may prepare the next panel. Any prepared target is then dragged
     * along by the offsets.
     */
    public void onScroll(int l, int t, boolean horizontal) {
        if (touchState != null && !touchState.animating) {
            if (horizontal) {
                touchState.started = true;

                setSwipeDirection(l, t);

                onSwipeCompleted();
            }

            if (targetView != null) {
                applyViewMargins(l, t);
            }
        }
    }

    /**
     * Replaces any earlier gesture state. The new state remembers whether a slide was running at
     * finger-down, and onScroll and handleTouchMove ignore such a gesture.
     */
    public void startTouch(float x, float y) {
        touchStartX = x;
        touchStartY = y;

        touchState = new TouchState(x, y, animating);
    }

    /**
     * Releases one count on each latch; two calls let the waiting threads proceed even when no
     * load task counts down.
     */
    public void countDownLatches() {
        viewsReadyLatch.countDown();
        dataLoadedLatch.countDown();
    }

    public int getDayOfMonth() {
        return currentDate.get(Calendar.DATE);
    }

    public int getDayOfYear() {
        return currentDate.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Copies only the year and day of year into the shared instance, keeping its time of day and
     * its identity.
     */
    public void setCurrentDate(Calendar calendar) {
        copyDate(calendar);
    }

    public int getMonth() {
        return this.currentDate.get(Calendar.MONTH);
    }

    /**
     * YEAR is set before DAY_OF_YEAR. The default lenient Calendar resolves overflow, so day 366
     * in a 365-day year becomes the first day of the following year.
     */
    public void setYearAndDay(int year, int day) {
        this.currentDate.set(Calendar.YEAR, year);
        this.currentDate.set(Calendar.DAY_OF_YEAR, day);
    }

    public CalendarPanel getCurrentView() {
        return currentView;
    }

    /**
     * When no panel is shown yet, returns the type whose panel is loading to be shown ("Week" if
     * none is), so state saved before the load ends reopens the same sheet.
     */
    public String getViewTypeName() {
        CalendarItem.PanelViewType dType = loadingViewType;

        if (currentView != null) {
            dType = currentView.getViewType();
        }

        // The enum constant's name, which parseViewType reads back with valueOf.
        return dType.toString();
    }

    /**
     * Must follow startTouch, because it writes into the new touchState. It marks the gesture
     * ready and undismissed and numbers it; the counter is pre-incremented, so ids run 1, 2, 3.
     */
    public void markTouchStarted() {
        this.touchState.ready = true;
        this.touchState.dismissed = false;
        this.touchState.touchId = ++touchCounter;
    }

    public int getYear() {
        return currentDate.get(Calendar.YEAR);
    }

    /**
     * Reloads every panel pair, starting with the type currently shown, then reloads agenda data
     * when an agenda exists. With the agenda current, its data is reloaded before the others and
     * the method returns there. Each reload helper restarts only panels that are visible or
     * loaded.
     */
    public void refreshVisibleViews() {
        if (currentView != null) {
            if (currentView.getViewType() == CalendarItem.PanelViewType.Month) {
                cancelMonthLoads();
                cancelWeekLoads();
                cancelDayLoads();

                if (agendaView == null) {
                    return;
                }
            } else if (currentView.getViewType() == CalendarItem.PanelViewType.Week) {
                cancelWeekLoads();
                cancelMonthLoads();
                cancelDayLoads();

                if (agendaView == null) {
                    return;
                }
            } else if (currentView.getViewType() == CalendarItem.PanelViewType.Day) {
                cancelDayLoads();
                cancelWeekLoads();
                cancelMonthLoads();

                if (agendaView == null) {
                    return;
                }
            } else {
                if (currentView.getViewType() == CalendarItem.PanelViewType.Agenda) {
                    if (agendaView != null) {
                        agendaView.setNeedsReload(true);

                        loadAgendaData(agendaView);
                    }

                    cancelMonthLoads();
                    cancelWeekLoads();
                    cancelDayLoads();
                }

                return;
            }
        } else {
            cancelMonthLoads();
            cancelWeekLoads();
            cancelDayLoads();

            if (agendaView == null) {
                return;
            }
        }

        agendaView.setNeedsReload(true);

        loadAgendaData(agendaView);
    }

    /**
     * Starts a data load for whichever panel is current and registers it in viewCache, returning
     * true when a panel exists. fromTouch also reloads agenda data, which loadAgendaData skips
     * when no agenda exists.
     */
    public boolean refreshCurrentView(boolean fromTouch) {
        boolean result = false;

        if (currentView != null) {
            if (isMonthShown()) {
                loadMonthView(getMonthView());
            } else if (isWeekVerticalShown()) {
                loadWeekVerticalView(getWeekVerticalView());
            } else if (isWeekHorizontalShown()) {
                loadWeekHorizontalView(getWeekHorizontalView());
            } else if (isDayShown()) {
                loadDayView(getDayView());
            }

            attachViewCache();

            result = true;
        }

        if (fromTouch) {
            loadAgendaData(agendaView);
        }

        return result;
    }

    public void copyDate(Calendar date) {
        this.currentDate.set(Calendar.YEAR, date.get(Calendar.YEAR));
        this.currentDate.set(Calendar.DAY_OF_YEAR, date.get(Calendar.DAY_OF_YEAR));
    }

    /**
     * Replaces any running month task with a new one when the panel is visible; a hidden panel
     * keeps only its reload flag.
     */
    public void loadMonthView(MonthView view) {
        if (view.isVisible()) {
            if (view.loadTask != null) {
                view.loadTask.cancel(true);
            }

            view.loadTask = new app.agenda.MonthLoadTask(view, calendarState);
            view.loadTask.execute();
        }
    }

    /**
     * Same replacement for vertical week panels, gated on isShown.
     */
    public void loadWeekVerticalView(WeekView view) {
        if (view.isShown()) {
            if (view.task != null) {
                view.task.cancel(true);
            }

            view.task = new CalendarLoadTask(view, calendarState);
            view.task.execute();
        }
    }

    /**
     * Same replacement for WeekView2 panels, gated on isVisible.
     */
    public void loadWeekHorizontalView(WeekView2 view) {
        if (view.isVisible()) {
            if (view.asyncTask != null) {
                view.asyncTask.cancel(true);
            }

            view.asyncTask = new WeekEventsTask(view, calendarState);
            view.asyncTask.execute();
        }
    }

    /**
     * Ends a drag with a slide. dx and dy are start minus end; the larger magnitude decides the
     * axis, and a tie goes to vertical. Example: start (500, 400) and end (300, 420) give dx 200
     * and dy -20, so mx is 200 and the direction RIGHT. Horizontal slides need more than one
     * enabled view, and vertical ones are skipped on the agenda.
     */
    public void handleTouchMove(float x, float y) {
        if (!animating && touchState != null && !touchState.isAnimating()) {
            // started is set only by onScroll, so a gesture without a horizontal scroll event does
            // not slide.
            if (touchState.isStarted()) {
                int dx = (int) (touchStartX - x);
                int dy = (int) (touchStartY - y);
                int mx = 0;
                int my = 0;

                if (Math.abs(dx) > Math.abs(dy)) {
                    mx = dx;
                } else {
                    my = dy;
                }

                setSwipeDirection(mx, my);

                try {
                    if (this.swipeDirection == CalendarController.SwipeDirection.LEFT) {
                        if (visibleViewCount > 1) {
                            animateSwipeLeft();
                        }
                    } else if (this.swipeDirection == CalendarController.SwipeDirection.RIGHT) {
                        if (visibleViewCount > 1) {
                            animateSwipeRight();
                        }
                    } else if (this.swipeDirection == CalendarController.SwipeDirection.UP) {
                        if (currentView.getViewType() != CalendarItem.PanelViewType.Agenda) {
                            animateSwipeUp();
                        }
                    } else if (this.swipeDirection == CalendarController.SwipeDirection.DOWN) {
                        if (currentView.getViewType() != CalendarItem.PanelViewType.Agenda) {
                            animateSwipeDown();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Runs on its own thread, waiting until viewsReadyLatch reaches zero before posting the query
     * to the UI thread through AgendaSearchPost; an interrupt skips the search.
     */
    class AgendaSearchTask implements Runnable {

        final CalendarController controller;
        final String query;

        AgendaSearchTask(CalendarController controller, String query) {
            this.controller = controller;
            this.query = query;
        }

        @Override
        public void run() {
            try {
                controller.viewsReadyLatch.await();

                controller.calendarActivity.runOnUiThread(new AgendaSearchPost(this));
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * UI-thread step of the search: reloads the agenda with the task's query.
     */
    class AgendaSearchPost implements Runnable {

        final AgendaSearchTask task;

        AgendaSearchPost(AgendaSearchTask task) {
            this.task = task;
        }

        @Override
        public void run() {
            task.controller.refreshAgendaWithQuery(task.query);
        }
    }

    /**
     * Touch handling for the agenda panel. A tap with agendaView.dayLoader set goes to that day, a
     * tap without one acts on the selected item, and a press held long enough calls
     * showAppointmentDialog for the day. Drags feed the controller's swipe logic. All panel and
     * gesture state is reached through the controller passed in.
     */
    static class TouchGestureHandler implements TouchCallback {

        final CalendarController.AgendaLoadTask owner;
        final CalendarController controller;

        private Runnable longPressRunnable;

        TouchGestureHandler(CalendarController.AgendaLoadTask owner, CalendarController controller) {
            this.owner = owner;
            this.controller = controller;
            this.longPressRunnable = new LongPressRunnable(this);
        }

        /**
         * Cancels all loads, then acts on the selected agenda item by itemType: 3 calls
         * openEditOccurrence with every selected field, and 0 calls handleEventTap. Any other
         * value stops after the cancel.
         */
        private void reloadAfterSwipe() {
            controller.cancelAllLoads();

            int movement = controller.agendaView.itemType;

            if (movement == 3) {
                controller.calendarActivity.openEditOccurrence(controller.agendaView.selectedItemId,
                        controller.agendaView.selectedParentId, controller.agendaView.selectedStartDate,
                        controller.agendaView.selectedEndDate, controller.agendaView.selectedTitle,
                        controller.agendaView.selectedAllDay, controller.agendaView.selectedCalendarId,
                        controller.agendaView.selectedTimezone, controller.agendaView.selectedNotes);
            } else if (movement == 0) {
                controller.calendarActivity.handleEventTap(controller.agendaView.selectedItemId,
                        controller.agendaView.selectedParentId, controller.agendaView.itemType, true);
            }
        }

        /**
         * Vibrates for 50 ms unless vibration is disabled, and clears pendingDelay so the delayed
         * runnable then does nothing. It converts the pending day's year and day of year into a
         * month and date; for example, day 32 gives MONTH 1 (zero-based, so February) and DATE 1.
         * Returns early when no day is pending.
         */
        final void openSelectedDate() {
            if (!DeviceUtils.isVibrationDisabled(controller.calendarActivity)) {
                controller.calendarActivity.vibrator.vibrate(50L);
            }

            controller.touchState.pendingDelay = false;

            Calendar calendar = Calendar.getInstance();

            DayItem dayItem = controller.agendaView.dayLoader;

            if (dayItem == null) {
                return;
            }

            calendar.set(Calendar.YEAR, dayItem.year);
            calendar.set(Calendar.DAY_OF_YEAR, dayItem.dayOfYear);

            int month = calendar.get(Calendar.MONTH);
            int day = calendar.get(Calendar.DATE);

            controller.calendarActivity.showAppointmentDialog(dayItem.year, month, day, "touchMoWe");
        }

        /**
         * Acts only while the gesture is live and undismissed and a row is highlighted. A long
         * press opens the dialog first; otherwise a pending day is opened when Day is enabled, and
         * with no pending day the selected item is handled. touchState is cleared at the end in
         * every case, ending the gesture.
         */
        @Override
        public void onTap(float x, float y) {
            if (controller.touchState != null && controller.agendaView != null
                    && controller.agendaView.highlightView != null
                    && !controller.touchState.dismissed) {
                boolean isLongPress = _Calendar.hasTimedOut(controller.agendaView.pressStartMillis);

                if (isLongPress) {
                    openSelectedDate();
                } else if (controller.agendaView.dayLoader != null) {
                    if (CalendarController.visibleViewTypes.contains(CalendarItem.PanelViewType.Day)) {
                        controller.goToDate(controller.agendaView.dayLoader.year, controller.agendaView
                                .dayLoader.dayOfYear);
                    }

                } else if (controller.agendaView.dayLoader == null) {
                    reloadAfterSwipe();
                }

                controller.releaseAgendaView(controller.agendaView);
            }

            controller.touchState = null;
        }

        /**
         * Starts a numbered gesture. When a press timestamp exists, it schedules the long-press
         * check 300 ms later on a Handler for the calling thread.
         */
        @Override
        public void onTouchDown(float x, float y) {
            controller.startTouch(x, y);

            controller.markTouchStarted();

            if (controller.agendaView.pressStartMillis != 0) {
                controller.touchState.pendingDelay = true;
                new Handler().postDelayed(longPressRunnable, 300);
            }
        }

        /**
         * handleTouchMove finishes the slide before the gesture state is dropped.
         */
        @Override
        public void onMoveEnd(float x, float y) {
            controller.handleTouchMove(x, y);

            controller.touchState = null;
        }

        /**
         * Any drag removes the highlight, then the offsets sdx and sdy go to onScroll as a
         * horizontal event.
         */
        @Override
        public void onDrag(float startX, float startY, float dx, float dy, int sdx, int sdy) {
            controller.releaseAgendaView(controller.agendaView);

            controller.onScroll(sdx, sdy, true);
        }

        /**
         * Marks the gesture dismissed so onTap and LongPressRunnable skip it; requires a live
         * touchState.
         */
        @Override
        public void onTouchDismissed() {
            controller.touchState.dismissed = true;
            controller.releaseAgendaView(controller.agendaView);
        }

        /**
         * Drops the gesture and the highlight without any other action.
         */
        @Override
        public void onCancel() {
            controller.touchState = null;
            controller.releaseAgendaView(controller.agendaView);
        }
    }

    /**
     * Fires the long press only if the gesture still waits for it and was not dismissed; a tap or
     * move end that cleared touchState first makes it do nothing.
     */
    static class LongPressRunnable implements Runnable {

        final TouchGestureHandler handler;

        LongPressRunnable(TouchGestureHandler handler) {
            this.handler = handler;
        }

        @Override
        public void run() {
            if (handler.controller.touchState != null && handler.controller.touchState.pendingDelay
                    && !handler.controller.touchState.dismissed) {
                handler.openSelectedDate();

                handler.controller.releaseAgendaView(handler.controller.agendaView);
            }
        }
    }

    /**
     * State of one finger gesture, from startTouch until it is set to null. started comes from
     * onScroll, ready and touchId from markTouchStarted, and swiping and direction from
     * setDirection. pendingDelay and dismissed come from the agenda touch handler.
     */
    class TouchState {
        public boolean animating = false;
        public boolean swiping = false;
        public SwipeDirection direction = SwipeDirection.NO;
        public boolean started = false;
        public boolean dismissed;
        public boolean ready = false;
        public boolean pendingDelay = false;
        public int touchId = 0;

        TouchState(float x, float y, boolean animating) {
            this.animating = animating;
            this.swiping = false;
        }

        public boolean hasDirection(SwipeDirection direction) {
            return this.direction == direction;
        }

        /**
         * Setting a direction also marks the gesture as swiping, which onSwipeCompleted uses to
         * skip repeats of the same direction.
         */
        public void setDirection(SwipeDirection direction) {
            this.swiping = true;
            this.direction = direction;
        }

        public boolean isStarted() {
            return this.started;
        }

        public boolean isAnimating() {
            return this.animating;
        }

        public boolean isSwiping() {
            return this.swiping;
        }
    }

    /**
     * Result of setSwipeDirection; NO means no movement on either axis, which onSwipeCompleted and
     * handleTouchMove ignore.
     */
    public enum SwipeDirection {
        LEFT, RIGHT, UP, DOWN, NO
    }
}
