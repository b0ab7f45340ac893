/*
 * Lets the user move and resize a calendar item on screen, then saves its new times. startEditing
 * attaches three handle images (top, bottom and side), takes the date from the day or horizontal
 * week view, copies the item's id, type and duration, and lays the handles out around the item's
 * view. Touching the top or bottom handle picks a drag direction. updateDragOffset then resizes
 * the view and dragTop moves it, snapping edges to quarter hours and storing the snapped minutes.
 * endDrag either opens an editor after a side-handle tap or calls commitDrag, which builds
 * Calendar times from the snapped minutes and saves them by event type, while reset hides the
 * handles and clears drag state. startEditing must run before the drag methods, which read
 * eventView, the handles and the stored geometry.
 */
package com.selnevik.egoTimer.Cal;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selnevik.egoTimer.Settings;
import com.selnevik.egoTimer.Cloud.CloudSync;

import app.recurrence.CalendarItem;
import app.util.DateTimeUtils;

import java.util.Calendar;
import java.util.HashMap;
import java.util.TimeZone;

public class AppointmentDragger {
   CalendarController parent;
   _Calendar _Calendar;
   boolean attached = false;
   /**
    * Only read by dragTop, where a true value skips the 7dp movement threshold; bindEvent clears
    * it.
    */
   boolean pending = false;
   /**
    * Set by dragTop once the whole block starts moving. commitDrag then takes the end from the
    * start plus timeOffset instead of from the view's bottom edge, and endDrag commits on it even
    * without a touched handle.
    */
   boolean resizing = false;
   /**
    * The handle that received ACTION_DOWN; updateDragOffset moves this view, so it must be set
    * before that method runs.
    */
   public View touchedView = null;
   public View eventView = null;
   /**
    * -1 means not yet known, in which case bindEvent takes the item's type; saveEvent and endDrag
    * branch on the values 0, 1, 2 and 3.
    */
   public int eventType = -1;
   public String eventId = "";
   public String title = "";
   public String location = "";
   public String notes = "";
   public String calendarId = "";
   public String priority = "0";
   public String colorIndex = "1";
   public String extraOne = "";
   public String extraTwo = "";
   public boolean draggingTop = false;
   public boolean draggingBottom = false;
   public float lastX = 0.0F;
   /**
    * The event view's top margin and height when layoutHandles ran. Every drag offset is applied
    * to these rather than to the current layout, so offsets are totals since the drag began.
    */
   public int startTop = 0;
   public int startHeight = 0;
   public int labelTopMargin = 0;
   /**
    * pendingCommit is set when the side handle is pressed and commitReady when it is released;
    * endDrag opens an editor only when both are true.
    */
   public boolean pendingCommit = false;
   public boolean commitReady = false;
   CalendarRenderer.CalendarMode viewMode = CalendarRenderer.CalendarMode.Day;
   int year;
   int dayOfYear;
   boolean suppressUpdate = false;
   /**
    * The item's duration in minutes, added to the start when a moved block is committed.
    */
   int timeOffset = 0;
   /**
    * Minutes since midnight recorded by the last drag step, or -1 when no drag has snapped a value
    * yet, in which case snapStart and snapEnd compute from the view's layout.
    */
   int snappedStart = -1;
   int snappedEnd = -1;
   ImageView topHandle;
   ImageView bottomHandle;
   ImageView sideHandle;
   ImageView startIcon;
   ImageView endIcon;
   ImageView dragIcon;
   /**
    * Ids of saved items that have reminders. It is static, so every instance shares it, and
    * clearChangedIds replaces the whole map.
    */
   public static HashMap<String, Boolean> changedIds = new HashMap<>();

   public AppointmentDragger(CalendarController parent, _Calendar calendar) {
      this.parent = parent;
      this._Calendar = calendar;
   }

   /**
    * Turns end minutes since midnight into a Calendar on the stored year and day of year; 630
    * gives hour 10, minute 30. The field numbers are the Calendar constants YEAR (1), DAY_OF_YEAR
    * (6), HOUR_OF_DAY (11), MINUTE (12), SECOND (13) and MILLISECOND (14).
    */
   private Calendar buildEndTime(int startMinutes, int endMinutes) {
      int hour = (int)Math.floor((double)endMinutes / 60.0);
      int minute = endMinutes % 60;
      Calendar calendar = Calendar.getInstance();
      calendar.set(1, this.year);
      calendar.set(6, this.dayOfYear);
      calendar.set(11, hour);
      calendar.set(12, minute);
      // When the start falls at hour 24 or later, the end is rebuilt from a fixed hour plus the
      // positive duration, or set to another fixed hour when the duration is zero or negative.
      if ((int)Math.floor((double)startMinutes / 60.0) >= 24) {
         int duration = endMinutes - startMinutes;
         if (duration > 0) {
            calendar.set(11, 33);
            calendar.set(12, 0);
            calendar.add(12, duration);
         } else {
            calendar.set(11, 34);
            calendar.set(12, 0);
         }
      }

      // getInstance starts from the current time, so clearing seconds and milliseconds makes saved
      // times land exactly on the minute.
      calendar.set(13, 0);
      calendar.set(14, 0);
      return calendar;
   }

   /**
    * Same conversion as buildEndTime, applied to the start: 570 minutes gives 09:30. Hours of 24
    * or more are replaced by a fixed hour with minute 0.
    */
   private Calendar buildStartTime(int startMinutes) {
      int hour = (int)Math.floor((double)startMinutes / 60.0);
      int minute = startMinutes % 60;
      Calendar calendar = Calendar.getInstance();
      calendar.set(1, this.year);
      calendar.set(6, this.dayOfYear);
      calendar.set(11, hour);
      calendar.set(12, minute);
      if (hour >= 24) {
         calendar.set(11, 33);
         calendar.set(12, 0);
      }

      calendar.set(13, 0);
      calendar.set(14, 0);
      return calendar;
   }

   private ImageView createStartIcon() {
      ImageView view = new ImageView(this.parent.calendarState.activity);
      view.setBackgroundResource(Settings.getOrangeBackground());
      return view;
   }

   private ImageView createDragIcon() {
      ImageView view = new ImageView(this.parent.calendarState.activity);
      view.setBackgroundResource(Settings.getEditButtonDrawable());
      return view;
   }

   /**
    * Used when a moved block is committed: a snapped start of 540 with a 45-minute duration gives
    * an end of 585.
    */
   private int offsetByTimeOffset(int minutes) {
      return minutes + this.timeOffset;
   }

   /**
    * Whenever snappedStart is set, the stored snappedEnd is returned, since the drag methods write
    * both together. Otherwise the bottom edge (topMargin + height) is converted to minutes and
    * rounded to the nearest 15: 427 / 15 = 28.47 rounds to 28, giving 420.
    */
   private int snapEnd(RelativeLayout.LayoutParams params) {
      int minutes;
      if (this.snappedStart != -1) {
         minutes = this.snappedEnd;
      } else {
         minutes = this.parent.calendarState.timeToPixel(params.topMargin + params.height, this.viewMode);
         double value = minutes;
         // round to the nearest quarter hour
         if (value % 15.0 != 0.0) {
            minutes = (int)(Math.round(value / 15.0) * 15.0);
         }
      }

      return minutes;
   }

   /**
    * The start counterpart of snapEnd: either the stored snapped start, or the top margin
    * converted to minutes and rounded to a quarter hour, so 608 becomes 615.
    */
   private int snapStart(RelativeLayout.LayoutParams params) {
      int minutes = this.snappedStart;
      if (minutes == -1) {
         minutes = this.parent.calendarState.timeToPixel(params.topMargin, this.viewMode);
         double value = minutes;
         // round to the nearest quarter hour
         if (value % 15.0 != 0.0) {
            minutes = (int)(Math.round(value / 15.0) * 15.0);
         }
      }

      return minutes;
   }

   /**
    * Called when the side handle is released. The editor opens only if the press set
    * pendingCommit: types 1 and 2 go to the assigned-time editor, every other type to the
    * appointment editor. When item is non-null, reset clears both commit flags first, so a later
    * endDrag does not open the editor again.
    */
   private void commitEdit(CalendarItem item) {
      this.commitReady = true;
      if (this.pendingCommit) {
         this.reset(item, true);
         this.parent.cancelAllLoads();
         if (item != null) {
            String id = this.eventId;
            if (id != null) {
               Settings.reloadAppointments = true;
               int type = this.eventType;
               if (type != 1 && type != 2) {
                  this._Calendar.openEditAppointment(id);
               } else {
                  this._Calendar.openEditAssignedTime(id);
               }
            }
         }
      }

   }

   public static void clearChangedIds() {
      changedIds = new HashMap<>();
   }

   /**
    * Day mode reads the DayView and WeekHoriz mode reads the WeekView2. Any other mode, or a
    * missing view, keeps the previous year and dayOfYear.
    */
   private void updateDateBounds() {
      if (this.viewMode == CalendarRenderer.CalendarMode.Day) {
         DayView dayView = this.parent.getDayView();
         if (dayView == null) {
            return;
         }

         this.year = dayView.year;
         this.dayOfYear = dayView.dayOfYear;
      } else {
         if (this.viewMode != CalendarRenderer.CalendarMode.WeekHoriz) {
            return;
         }

         WeekView2 weekView = this.parent.getWeekHorizontalView();
         if (weekView == null) {
            return;
         }

         this.year = weekView.year;
         this.dayOfYear = weekView.dayOfYear;
      }

   }

   /**
    * Places the three handles around the event view using its margins. The top handle sits 70dp
    * above the event, clamped between 5dp and the container height minus the handle's height. The
    * side handle sits 70dp left of the event's right edge, never closer than 60dp to its left
    * edge, and 20dp below the top handle. Where 1dp is 2px, an event at top 100 puts the top
    * handle at 100 - 140 = -40, clamped up to 10.
    */
   private void layoutHandles() {
      RelativeLayout.LayoutParams eventParams = (RelativeLayout.LayoutParams)this.eventView.getLayoutParams();
      int top = eventParams.topMargin;
      int left = eventParams.leftMargin;
      int height = eventParams.height;
      int bottom = top + height;
      int right = left + eventParams.width;
      // Baseline for updateDragOffset and dragTop, so each startEditing call restarts drag offsets
      // from the current layout.
      this.startTop = top;
      this.startHeight = height;
      this.topHandle.setVisibility(View.VISIBLE);
      this.bottomHandle.setVisibility(View.VISIBLE);
      this.sideHandle.setVisibility(View.VISIBLE);
      // -2 is WRAP_CONTENT, so each handle keeps its drawable's size.
      RelativeLayout.LayoutParams topParams = new RelativeLayout.LayoutParams(-2, -2);
      topParams.leftMargin = left;
      int handleTop = top - this.parent.calendarState.dpToPx(70);
      int maxTop = this.parent.container.getHeight() - this.topHandle.getHeight();
      if (handleTop > maxTop) {
         handleTop = maxTop;
      } else if (handleTop < this.parent.calendarState.dpToPx(5)) {
         handleTop = this.parent.calendarState.dpToPx(5);
      }

      topParams.topMargin = handleTop;
      this.topHandle.setLayoutParams(topParams);
      RelativeLayout.LayoutParams sideParams = new RelativeLayout.LayoutParams(-2, -2);
      int sideLeft = right - this.parent.calendarState.dpToPx(70);
      if (sideLeft < this.parent.calendarState.dpToPx(60) + left) {
         sideLeft = left + this.parent.calendarState.dpToPx(60);
      }

      sideParams.leftMargin = sideLeft;
      sideParams.topMargin = handleTop + this.parent.calendarState.dpToPx(20);
      this.sideHandle.setLayoutParams(sideParams);
      RelativeLayout.LayoutParams bottomParams = new RelativeLayout.LayoutParams(-2, -2);
      // Outside Day mode the bottom handle stays at the group's left edge.
      int bottomLeft = 0;
      if (this.viewMode == CalendarRenderer.CalendarMode.Day) {
         bottomLeft = right - this.parent.calendarState.dpToPx(70);
         if (bottomLeft < this.parent.calendarState.dpToPx(20) + left) {
            bottomLeft = left + this.parent.calendarState.dpToPx(20);
         }
      }

      bottomParams.leftMargin = bottomLeft;
      // The bottom handle sits 5dp below the event's bottom, clamped between 50dp and the screen
      // height minus the handle's height.
      int bottomTop = bottom + this.parent.calendarState.dpToPx(5);
      int maxBottomTop = this.parent.calendarState.screenHeight - this.bottomHandle.getHeight();
      if (bottomTop > maxBottomTop) {
         bottomTop = maxBottomTop;
      } else if (bottomTop < this.parent.calendarState.dpToPx(50)) {
         bottomTop = this.parent.calendarState.dpToPx(50);
      }

      bottomParams.topMargin = bottomTop;
      this.bottomHandle.setLayoutParams(bottomParams);
   }

   /**
    * Action 0 is ACTION_DOWN and 1 is ACTION_UP. The top and bottom handles only record themselves
    * and the direction on press, then return false, leaving the gesture to other handlers. The
    * side handle returns true, so it also receives the release that triggers commitEdit.
    */
   private void setupTouchListeners(final CalendarItem item) {
      this.topHandle.setOnTouchListener(new View.OnTouchListener() {
         public boolean onTouch(View view, MotionEvent event) {
            if (event.getAction() == 0) {
               AppointmentDragger.this.touchedView = view;
               AppointmentDragger.this.startTopDrag();
            }

            return false;
         }
      });
      this.bottomHandle.setOnTouchListener(new View.OnTouchListener() {
         public boolean onTouch(View view, MotionEvent event) {
            if (event.getAction() == 0) {
               AppointmentDragger.this.touchedView = view;
               AppointmentDragger.this.startBottomDrag();
            }

            return false;
         }
      });
      // Resolved once, so the press and release swaps use the drawables chosen at setup.
      final int normalResource = Settings.getEditButtonDrawable();
      final int pressedResource = Settings.getEditButtonPressedDrawable();
      this.sideHandle.setOnTouchListener(new View.OnTouchListener() {
         public boolean onTouch(View view, MotionEvent event) {
            if (event.getAction() == 0) {
               AppointmentDragger.this.pendingCommit = true;
               AppointmentDragger.this.sideHandle.setImageResource(pressedResource);
            } else if (event.getAction() == 1) {
               AppointmentDragger.this.sideHandle.setImageResource(normalResource);
               AppointmentDragger.this.commitEdit(item);
            }

            return true;
         }
      });
   }

   /**
    * Binds drag state to item. Its selected view becomes eventView, and timeOffset is either the
    * controller's default duration or the item's own duration.
    */
   private void bindEvent(CalendarItem item, boolean useDefaultDuration) {
      this.attached = true;
      this.pending = false;
      this.resizing = false;
      this.eventView = item.getSelected();
      item.setDraggedView(this.eventView);
      this.eventId = item.getId();
      int offset;
      if (useDefaultDuration) {
         offset = CalendarController.defaultDurationMinutes;
      } else {
         offset = item.getDurationMinutes();
      }

      this.timeOffset = offset;
      // A type passed to startEditing wins; only -1 falls back to the item's type.
      if (this.eventType == -1) {
         this.eventType = item.getType();
      }

      // Only type 3 under useParentDisplay needs these details: saveEvent creates a new event from
      // them and endDrag passes them to the occurrence editor.
      if (this.eventType == 3 && this.parent.calendarState.useParentDisplay) {
         this.title = item.getTitle();
         this.location = item.getLocation();
         this.notes = item.getNotes();
         this.calendarId = item.getCalendarId();
         this.priority = item.getPriority();
         this.colorIndex = item.getColorIndex();
         this.extraOne = item.getExtraOne();
         this.extraTwo = item.getExtraTwo();
      }

      // Resetting the snapped values to -1 makes snapStart and snapEnd use the layout until a drag
      // step records new ones.
      this.pendingCommit = false;
      this.commitReady = false;
      this.snappedStart = -1;
      this.snappedEnd = -1;
   }

   /**
    * Day mode reuses the marker icons from setMarkers, so setMarkers must run first. WeekHoriz
    * builds fresh icons, and other modes keep whatever handles were set before.
    */
   private void attachHandles(CalendarItem item) {
      if (this.viewMode == CalendarRenderer.CalendarMode.Day) {
         this.setHandles(this.startIcon, this.endIcon, this.dragIcon);
      } else if (this.viewMode == CalendarRenderer.CalendarMode.WeekHoriz) {
         this.addHandlesToGroup(item);
      }

   }

   /**
    * Both end handles get the orange background and the side handle gets the edit drawable; all
    * three are added to the item's parent group on every call.
    */
   private void addHandlesToGroup(CalendarItem item) {
      this.setHandles(this.createStartIcon(), this.createStartIcon(), this.createDragIcon());
      ViewGroup group = item.getParentGroup();
      group.addView(this.topHandle);
      group.addView(this.bottomHandle);
      group.addView(this.sideHandle);
   }

   private void saveEvent(Calendar start, Calendar end) {
      String id = this.eventId;
      int type = this.eventType;
      // Under useParentDisplay, type 3 aborts if any detail field is null; otherwise it creates a
      // new calendar event with start and end as millisecond strings, passing the old id as an
      // argument. Without useParentDisplay, the repeating appointment is converted to a copy whose
      // dates are updated and pushed.
      if (type == 3) {
         CalendarRenderer state = this.parent.calendarState;
         if (state.useParentDisplay) {
            String eventTitle = this.title;
            if (eventTitle == null) {
               return;
            }

            String eventCalendarId = this.calendarId;
            if (eventCalendarId == null) {
               return;
            }

            String eventPriority = this.priority;
            if (eventPriority == null) {
               return;
            }

            String eventColorIndex = this.colorIndex;
            if (eventColorIndex == null) {
               return;
            }

            String eventExtraOne = this.extraOne;
            if (eventExtraOne == null) {
               return;
            }

            String eventExtraTwo = this.extraTwo;
            if (eventExtraTwo == null) {
               return;
            }

            String newId = Long.toString(state.settingsHolder.createCalendarEvent(eventTitle, Long.toString(start.getTimeInMillis()), Long.toString(end.getTimeInMillis()), eventCalendarId, this.location, id, eventColorIndex, "", ""));
            if (this.parent.calendarState.iconLoader.hasReminders(newId)) {
               changedIds.put(newId, Boolean.TRUE);
            }
         } else {
            String copyId = state.settingsHolder.convertRepeatingAppointment(id, this.calendarId);
            // Local time text in yyyy-MM-dd HH:mm:ss form is reformatted to UTC before storing.
            String startText = DateTimeUtils.reformatDateStringUtc(DateTimeUtils.formatCalendar(start, "yyyy-MM-dd HH:mm:ss"), "yyyy-MM-dd HH:mm:ss");
            String endText = DateTimeUtils.reformatDateStringUtc(DateTimeUtils.formatCalendar(end, "yyyy-MM-dd HH:mm:ss"), "yyyy-MM-dd HH:mm:ss");
            if (copyId != null) {
               this.parent.calendarState.dbAdapter.updateAppointmentDates(copyId, startText, endText);
               this.parent.calendarState.settingsHolder.pushAppointmentUpdate(copyId);
               if (this.parent.calendarState.iconLoader.hasReminders(copyId)) {
                  changedIds.put(copyId, Boolean.TRUE);
               }

               CalendarRenderer currentState = this.parent.calendarState;
               if (!currentState.useParentDisplay) {
                  currentState.iconLoader.refreshReminders(copyId, true);
               }
            }
         }
      } else if (type != 1 && type != 2) {
         if (this.parent.calendarState.useParentDisplay) {
            this.updateRecurrence(id, start.getTimeInMillis(), end.getTimeInMillis());
         } else {
            String startText = DateTimeUtils.reformatDateStringUtc(DateTimeUtils.formatCalendar(start, "yyyy-MM-dd HH:mm:ss"), "yyyy-MM-dd HH:mm:ss");
            String endText = DateTimeUtils.reformatDateStringUtc(DateTimeUtils.formatCalendar(end, "yyyy-MM-dd HH:mm:ss"), "yyyy-MM-dd HH:mm:ss");
            if (id != null) {
               this.parent.calendarState.dbAdapter.updateAppointmentDates(id, startText, endText);
               this.parent.calendarState.settingsHolder.pushCloudChange(id, CloudSync.SyncTable.APPOINTMENTS);
            }
         }

         if (this.parent.calendarState.iconLoader.hasReminders(id)) {
            changedIds.put(id, Boolean.TRUE);
         }

         this.parent.calendarState.iconLoader.refreshReminders(id, true);
      } else {
         String startFormatted = DateTimeUtils.formatCalendar(start, "yyyy-MM-dd HH:mm:ss");
         // Characters 11 to 15 of yyyy-MM-dd HH:mm:ss text are the HH:mm part, used only for the
         // clock-time comparison.
         String startTime = startFormatted.substring(11, 16);
         String startText = DateTimeUtils.reformatDateStringUtc(startFormatted, "yyyy-MM-dd HH:mm:ss");
         String endFormatted = DateTimeUtils.formatCalendar(end, "yyyy-MM-dd HH:mm:ss");
         String endTime = endFormatted.substring(11, 16);
         String endText = DateTimeUtils.reformatDateStringUtc(endFormatted, "yyyy-MM-dd HH:mm:ss");
         // When isEarlierTimeOfDay holds for the start and end clock times, the end is replaced
         // with formatEndOfDay of the start.
         if (DateTimeUtils.isEarlierTimeOfDay(startTime, endTime)) {
            endText = DateTimeUtils.formatEndOfDay(start);
         }

         this.parent.calendarState.dbAdapter.updateAssignedTime(id, startText, endText);
      }

   }

   /**
    * Writes new millisecond times to the event row for id. rrule and allDay come from the first
    * matching row; with no row, both stay empty strings.
    */
   @SuppressLint({"InlinedApi"})
   private void updateRecurrence(String id, long startMillis, long endMillis) {
      Cursor cursor = this.parent.calendarState.paintHelper.queryEvent(id);
      int count = cursor.getCount();
      String allDay = "";
      String rrule;
      if (count > 0) {
         cursor.moveToFirst();
         rrule = cursor.getString(cursor.getColumnIndex("rrule"));
         allDay = cursor.getString(cursor.getColumnIndex("allDay"));
      } else {
         rrule = "";
      }

      cursor.close();
      String startText = Long.toString(startMillis);
      String endText = Long.toString(endMillis);
      String duration;
      // recurring events store a duration instead of an end time
      if (rrule != null && rrule.length() > 0) {
         duration = DateTimeUtils.formatDurationString(startMillis, endMillis);
         endText = null;
      } else {
         duration = null;
      }

      // Times are written with the device's default time zone id.
      String timeZoneId = TimeZone.getDefault().getID();
      this.parent.calendarState.paintHelper.updateEvent(DateTimeUtils.parseLongOrZero(id), this.parent.calendarState.paintHelper.buildEventValues(startText, endText, duration, DateTimeUtils.isParsedValueOne(allDay), rrule, null, timeZoneId));
   }

   /**
    * Works out the final minutes from the snapped values or the layout and saves them. A moved
    * block (resizing) takes its end from start + timeOffset, a resized one from snapEnd. A block
    * moved to 600 with timeOffset 60 is saved as 10:00 to 11:00.
    */
   public void commitDrag(CalendarItem item) {
      this.parent.cancelAllLoads();
      RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)this.eventView.getLayoutParams();
      int startMinutes = this.snapStart(params);
      int endMinutes;
      if (this.resizing) {
         endMinutes = this.offsetByTimeOffset(startMinutes);
      } else {
         endMinutes = this.snapEnd(params);
      }

      Calendar start = this.buildStartTime(startMinutes);
      Calendar end = this.buildEndTime(startMinutes, endMinutes);
      this.saveEvent(start, end);
   }

   /**
    * A null item is ignored. The order matters: handles are attached before layoutHandles
    * positions them, and bindEvent sets eventView, which layoutHandles reads.
    */
   public void startEditing(CalendarItem item, CalendarRenderer.CalendarMode mode, boolean suppressUpdate, boolean useDefaultDuration, int type) {
      if (item != null) {
         this.suppressUpdate = suppressUpdate;
         this.viewMode = mode;
         this.eventType = type;
         this.attachHandles(item);
         this.updateDateBounds();
         this.bindEvent(item, useDefaultDuration);
         this.layoutHandles();
         this.setupTouchListeners(item);
      }
   }

   /**
    * Finishes a gesture, checking in turn for a completed side-handle tap (opens the editor for
    * the type), a handle drag, a moved block, and then a plain selection. Returns false only when
    * no side-handle tap is pending and no event view is bound.
    */
   public boolean endDrag(CalendarItem item) {
      if (this.pendingCommit && this.commitReady && this.eventId != null) {
         this.pendingCommit = false;
         this.commitReady = false;
         int type = this.eventType;
         if (type == 3) {
            this._Calendar.openEditOccurrence(this.eventId, this.title, this.location, this.notes, this.calendarId, this.priority, this.colorIndex, this.extraOne, this.extraTwo);
            this.parent.cancelAllLoads();
         } else if (type == 0) {
            Settings.reloadAppointments = true;
            this.parent.cancelAllLoads();
            this._Calendar.openEditAppointment(this.eventId);
         } else if (type == 1 || type == 2) {
            Settings.reloadAppointments = true;
            this.parent.cancelAllLoads();
            this._Calendar.openEditAssignedTime(this.eventId);
         }

         this._Calendar.endDrag();
         return true;
      } else {
         if (this.touchedView != null && this.eventView != null) {
            this.commitDrag(item);
            this.reset(item, true);
            this.parent.refreshCurrentView(true);
            this._Calendar.touchInProgress = false;
            return true;
         } else {
            boolean wasResizing = this.resizing;
            if (wasResizing && this.eventView != null) {
               this.commitDrag(item);
               this.reset(item, true);
               this.parent.refreshCurrentView(true);
               this._Calendar.touchInProgress = false;
               return true;
            } else if (!wasResizing && this.eventView != null) {
               // suppressUpdate skips reset and refresh for this one gesture and is cleared
               // afterwards.
               if (!this.suppressUpdate) {
                  this.reset(item, true);
                  this.parent.refreshCurrentView(true);
                  this._Calendar.touchInProgress = false;
               }

               this.suppressUpdate = false;
               return true;
            } else {
               this.suppressUpdate = false;
               return false;
            }
         }
      }
   }

   /**
    * With a null item, only the handles are hidden and the calendar's pending flags cleared; drag
    * state stays as it was. INVISIBLE keeps the handles in the layout.
    */
   public void reset(CalendarItem item, boolean refresh) {
      if (item != null) {
         this.touchedView = null;
         this.eventView = null;
         item.clearDraggedView();
         this.attached = false;
         this.resizing = false;
         this.clearDirection();
         this.commitReady = false;
         this.pendingCommit = false;
         if (refresh) {
            item.refreshLayout();
            item.redraw();
         }
      }

      ImageView handle = this.topHandle;
      if (handle != null && this.bottomHandle != null) {
         handle.setVisibility(View.INVISIBLE);
         this.bottomHandle.setVisibility(View.INVISIBLE);
      }

      ImageView side = this.sideHandle;
      if (side != null) {
         side.setVisibility(View.INVISIBLE);
      }

      this._Calendar.pendingSelection = false;
      this._Calendar.pendingMover = false;
      this.suppressUpdate = false;
   }

   public void clearDirection() {
      this.draggingTop = false;
      this.draggingBottom = false;
   }

   /**
    * Resizes the event view by offset, the total movement since the drag began, applied to
    * startTop and startHeight. A top drag moves the top by -offset and grows the height by the
    * same amount, so the bottom stays fixed: startTop 200 with offset 30 gives top 170 and 30 more
    * pixels of height. A bottom drag shrinks the height by offset.
    */
   public void updateDragOffset(float offset) {
      RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)this.eventView.getLayoutParams();
      int top = this.startTop;
      int height = this.startHeight;
      CalendarRenderer.CalendarMode mode = this.viewMode;
      int hourHeight;
      if (mode == CalendarRenderer.CalendarMode.Day) {
         hourHeight = this.parent.calendarState.hourHeightDay;
      } else {
         hourHeight = this.parent.calendarState.hourHeightWeek;
      }

      if (this.draggingTop) {
         int delta = (int)offset;
         top -= delta;
         height += delta;
      } else if (this.draggingBottom) {
         height -= (int)offset;
      }

      // The height is kept at least half an hour's pixels for the current mode.
      int bottom = top + height;
      int span = bottom - top;
      int minHeight = hourHeight / 2;
      if (span <= minHeight) {
         height = minHeight;
      }

      // timeToPixel's result is used as minutes since midnight, and pixelToHour's as a pixel
      // position.
      int startMinutes = this.parent.calendarState.timeToPixel(top, mode);
      int endMinutes = this.parent.calendarState.timeToPixel(bottom, this.viewMode);
      // The snapped start is converted back to a pixel top, and the height absorbs the difference
      // so the bottom edge stays put.
      if (this.draggingTop) {
         double value = startMinutes;
         // round to the nearest quarter hour
         if (value % 15.0 != 0.0) {
            startMinutes = (int)(Math.round(value / 15.0) * 15.0);
            int snappedTop = this.parent.calendarState.pixelToHour(startMinutes, this.viewMode);
            height += top - snappedTop;
            top = snappedTop;
         }

         // The start label shows the snapped time, in 12-hour form when showDetails is set.
         int hour = (int)Math.floor((double)startMinutes / 60.0);
         int minute = startMinutes % 60;
         ((TextView)this.eventView.findViewById(93)).setText(DateTimeUtils.formatWithMinuteOffset(2012, 0, 1, hour, minute, 0, 0, this.parent.calendarState.showDetails ? "h:mm a" : "HH:mm"));
      } else if (this.draggingBottom) {
         CalendarRenderer state = this.parent.calendarState;
         int newBottom = top + height;
         endMinutes = state.timeToPixel(newBottom, this.viewMode);
         double value = endMinutes;
         // round to the nearest quarter hour
         if (value % 15.0 != 0.0) {
            endMinutes = (int)(Math.round(value / 15.0) * 15.0);
            height += this.parent.calendarState.pixelToHour(endMinutes, this.viewMode) - newBottom;
         }
      }

      // Stored so commitDrag saves the same times shown during the drag.
      this.snappedStart = startMinutes;
      this.snappedEnd = endMinutes;
      params.topMargin = top;
      params.height = height;
      this.eventView.setLayoutParams(params);
      // The touched handle follows the finger from labelTopMargin, clamped between 5dp and the
      // container height minus its own height.
      RelativeLayout.LayoutParams handleParams = (RelativeLayout.LayoutParams)this.touchedView.getLayoutParams();
      int handleTop = this.labelTopMargin;
      if (this.draggingTop || this.draggingBottom) {
         handleTop -= (int)offset;
      }

      int maxTop = this.parent.container.getHeight() - this.touchedView.getHeight();
      if (handleTop > maxTop) {
         handleTop = maxTop;
      } else if (handleTop < this.parent.calendarState.dpToPx(5)) {
         handleTop = this.parent.calendarState.dpToPx(5);
      }

      handleParams.topMargin = handleTop;
      this.touchedView.setLayoutParams(handleParams);
   }

   /**
    * The direction flags are exclusive; updateDragOffset reads them.
    */
   public void startBottomDrag() {
      this.draggingTop = false;
      this.draggingBottom = true;
   }

   public void startTopDrag() {
      this.draggingTop = true;
      this.draggingBottom = false;
   }

   public void setHandles(ImageView topHandle, ImageView bottomHandle, ImageView sideHandle) {
      this.topHandle = topHandle;
      this.bottomHandle = bottomHandle;
      this.sideHandle = sideHandle;
   }

   /**
    * Must run before startEditing in Day mode, since attachHandles reuses these views there.
    */
   public void setMarkers(ImageView startIcon, ImageView endIcon, ImageView dragIcon) {
      this.startIcon = startIcon;
      this.endIcon = endIcon;
      this.dragIcon = dragIcon;
      int handleResource = Settings.getOrangeBackground();
      int editResource = Settings.getEditButtonDrawable();
      this.startIcon.setImageResource(handleResource);
      this.endIcon.setImageResource(handleResource);
      this.dragIcon.setImageResource(editResource);
   }

   /**
    * Moves the whole block without changing its height.
    */
   public void dragTop(float offset) {
      // ignore tiny movements until the drag has clearly started
      if ((this.resizing || this.pending || !(Math.abs(offset) < (float)this.parent.calendarState.dpToPx(7))) && (!(offset < 1.0F) || !(offset > -1.0F))) {
         this.resizing = true;
         RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)this.eventView.getLayoutParams();
         int top = this.startTop;
         int height = this.startHeight;
         int newTop = top - (int)offset;
         int startMinutes = this.parent.calendarState.timeToPixel(newTop, this.viewMode);
         // The duration in minutes is measured from the unsnapped pixel edges and then added to
         // the snapped start, so the end shifts by the same rounding: a start of 607 rounds to
         // 600, and a 60-minute block then ends at 660.
         int duration = this.parent.calendarState.timeToPixel(newTop + height, this.viewMode) - startMinutes;
         double value = startMinutes;
         // round to the nearest quarter hour
         if (value % 15.0 != 0.0) {
            startMinutes = (int)(Math.round(value / 15.0) * 15.0);
            newTop = this.parent.calendarState.pixelToHour(startMinutes, this.viewMode);
         }

         this.snappedStart = startMinutes;
         this.snappedEnd = duration + startMinutes;
         params.topMargin = newTop;
         params.height = height;
         this.eventView.setLayoutParams(params);
         int hour = (int)Math.floor((double)startMinutes / 60.0);
         int minute = startMinutes % 60;
         ((TextView)this.eventView.findViewById(93)).setText(DateTimeUtils.formatWithMinuteOffset(2012, 0, 1, hour, minute, 0, 0, this.parent.calendarState.showDetails ? "h:mm a" : "HH:mm"));
         // Handles are hidden during the move; layoutHandles is not called here, so they would
         // otherwise stay at the old position.
         this.topHandle.setVisibility(View.INVISIBLE);
         this.bottomHandle.setVisibility(View.INVISIBLE);
         this.sideHandle.setVisibility(View.INVISIBLE);
      }

   }
}
