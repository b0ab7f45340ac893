/*
 * Lays out one week of calendar entries as views on a background thread and hands each view to the
 * UI thread through publishProgress, where it is added to its day cell. doInBackground sizes the
 * hour grid, loads attachment records and tasks for the range from the first to the last visible
 * day, clips each entry to the visible hours, and adds a line marking the current time. Layout
 * state is kept in two lists: blocks (occupied pixel ranges, which set the left offset of
 * overlapping entries) and slots (whole-day entries, which set their vertical stacking). A
 * "Loading" label sits in the first day cell until the first view is published, or until the task
 * is cancelled or finishes.
 */
package app.agenda;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selnevik.egoTimer.Cal.AppointmentListBuilder;
import com.selnevik.egoTimer.Cal.CalendarController;
import com.selnevik.egoTimer.Cal.CalendarItem.PanelOrientation;
import com.selnevik.egoTimer.Cal.CalendarItem.PanelViewType;
import com.selnevik.egoTimer.Cal.CalendarRenderer;
import com.selnevik.egoTimer.Cal.WeekView2;
import com.selnevik.egoTimer.Settings;
import com.selnevik.egoTimer.Settings.ItemType;
import com.selnevik.egoTimerPlus.R;

import theme.DefaultColors;
import app.model.ScheduledTask;
import app.model.Task2;
import app.ui.AnimationUtils2;
import app.util.DateTimeUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class WeekEventsTask extends AsyncTask<Void, Object, Void> {
		
		int firstDayOfWeek;

		int textPadding;
		
		/**
		 * Row height in pixels; doInBackground raises it to 85 when large rows are enabled.
		 */
		float rowHeight = 40.0f;
		
		boolean loading = false;
		
		StringBuffer buffer = new StringBuffer();
		
		WeekView2 host;
		CalendarRenderer calendar;
		
		List<Block> blocks;
		List<Slot> slots;
		
		
		LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(-1,1);
		
		
		/**
		 * Starts the loading state before the task runs: the host is told loading has started, the
		 * day icon switches to its loading image, and the loading label is added to the first
		 * cell.
		 */
		public WeekEventsTask(WeekView2 host, CalendarRenderer calendar) {
			this.host = host;
			this.calendar = calendar;
			firstDayOfWeek = Settings.getFirstDayOfWeek();
			blocks = new ArrayList<Block>();
			slots = new ArrayList<Slot>();
			
			if(host != null) {
				loading = true;
				host.onLoadStart();
			}
			
			updateLoadingIcon();
			
			showLoading();
			
			// Vertical step between stacked whole-day entries: the weekly font size in pixels
			// times 1.2, rounded, e.g. 20 px gives 24.
			multiplicator = (int) Math.round(calendar.dpToPx(calendar.prefs.getFontSize(Settings.ItemType.Weekly_Horiz))*1.2);
		}
		
		
		// A whole-day entry already placed on a day
		class Slot {
			/**
			 * Number of slots the day already held when this one was added, i.e. its position in
			 * that day's stack.
			 */
			int index;
			int dayIndex;
		}
		
		private void addSlot(int index, int dayIndex) {
			Slot b = new Slot();
			b.index = index;
			b.dayIndex = dayIndex;
			slots.add(b);
		}
		
		// Occupied pixel range on a day, used to offset overlapping events
		class Block {
			int start;
			int end;
			int dayIndex;
		}
		
		private void addBlock(int start, int end, int dayIndex) {
			Block block = new Block();
			block.start = start;
			block.end = end;
			block.dayIndex = dayIndex;
			blocks.add(block);
		}
		

		/**
		 * Picks the loading or idle icon from the loading flag; it does nothing when there is no
		 * day image view.
		 */
		private void updateLoadingIcon() {
			if(calendar.dayImageView != null)
				calendar.dayImageView.setImageResource( (loading) ? Settings.getLoadingIconRes(calendar.isTaskMode) : Settings.getIdleIconRes(calendar.isTaskMode));
			
		}
		
		/**
		 * Each attachment record in the range is laid out as a whole-day entry through
		 * addCalendarEvent.
		 */
		private void addEventsInRange(long startTimeMillis, long endTimeMillis) {
			List<ScheduledTask> allEvents = AppointmentListBuilder.loadEventRecords(calendar.dbAdapter, startTimeMillis, endTimeMillis);
			
			for(ScheduledTask se : allEvents) {
				addCalendarEvent(se);	
			}
		}
		
		/**
		 * Set once in the constructor and read only for whole-day entries in layoutEvent.
		 */
		private int multiplicator;
		
		/**
		 * Places one entry in its day cell and records the space it takes. Entries with day index
		 * -1 are not on a visible day and are dropped.
		 */
		private void layoutEvent(EventItem eventItem) {
			
			if(eventItem.dayIndex == -1) {
				return;
			}
			RelativeLayout dayLayout = host.cells.get(eventItem.dayIndex);

			CalendarRenderer.CalendarMode cm = CalendarRenderer.CalendarMode.WeekHoriz;
			int eventStartY = calendar.minutesToPosition(eventItem.startMinute, cm);
			int eventEndY = calendar.minutesToPosition(eventItem.startMinute + eventItem.durationMinutes, cm);
			int height;

			// Whole-day entries wrap their content. Entries of at least 30 minutes get the pixel
			// span of their time range, and shorter ones get a fixed 20 dp.
			if (eventItem.wholeDay) {
				height = RelativeLayout.LayoutParams.WRAP_CONTENT;
			} else if (eventItem.durationMinutes >= 30) {
				height = eventEndY - eventStartY;
			} else {
				// short events get a minimum height
				height = calendar.dpToPx(20);
			}

			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(-1, height);
			lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			int leftMargin = 0;

			// Each earlier block on the same day that intersects this range moves the entry right
			// by one overlapOffset, so two overlaps give a margin of 2 × overlapOffset.
			int overlapCount = countOverlaps(eventStartY, eventStartY + height, eventItem.dayIndex);
			leftMargin = overlapCount * calendar.overlapOffset;
			lp.leftMargin = leftMargin;

			int startPos = eventStartY;

			if (eventItem.wholeDay) {
				// whole-day entries are stacked at the top of the day
				int iCount = countSlots(eventItem.dayIndex);
				DateTimeUtils.logMessage("multiplicator " + multiplicator);
				
				startPos =  multiplicator * iCount;
				DateTimeUtils.logMessage("startPos "+startPos);
				
			} 
			
			lp.topMargin = startPos;

			View v = createEventView(eventItem, dayLayout);
			v.setLayoutParams(lp);

			boolean isHighlightedDay = CalendarController.containsHighlightedDay(eventItem.event.id, calendar.useParentDisplay);
			
			// Entries on a highlighted day are neither published nor recorded, so they take up no
			// space for later overlap counts.
			if (!isHighlightedDay) {
				
				publishProgress(v, dayLayout);
				if (!eventItem.wholeDay) {
					addBlock(startPos, startPos + height, eventItem.dayIndex);
				} else {
					// The slot is recorded with the day's current count before it grows, and the
					// block covers one font-size height from the stacked position.
					addSlot(countSlots(eventItem.dayIndex), eventItem.dayIndex);
					int h = (int) calendar.dpToPx(calendar.prefs.getFontSize(ItemType.Weekly_Horiz));
					
					addBlock(startPos, startPos + h, eventItem.dayIndex);
				}
			}

		}

		/**
		 * Builds a calendar date from the record's one-based month and looks up the visible column
		 * by day of year. The 0 to 80 minute range is only a placeholder, because clampToDay and
		 * layoutEvent treat the entry as whole-day.
		 */
		private void addCalendarEvent(ScheduledTask se) {
			Calendar c = Calendar.getInstance();
			c.set(Calendar.YEAR, se.year);
			c.set(Calendar.MONTH,  (se.month-1));
			c.set(Calendar.DAY_OF_MONTH, se.day);
			int day = findDayIndex(se.year, c.get(Calendar.DAY_OF_YEAR));
			EventItem ev = new EventItem(se, 0, 80, day);
			ev.makeWholeDay();
			ev.clampToDay();
			layoutEvent(ev);
			
		}
		

		
		/**
		 * One entry placed on one day column, carrying minutes, clip flags and the colours to draw
		 * it with.
		 */
		class EventItem {
			
			Task2 event;
			int startMinute;
			int durationMinutes;
			int endMinute;
			int dayIndex;
			Drawable background;
			int color;
			boolean wholeDay = false;
			boolean clippedEnd = false;
			boolean clippedStart = false;
			
			
			public EventItem(Task2 e, int startMinute, int endMinute, int dayIndex) {
				this.event = e;
				this.startMinute = startMinute;
				this.endMinute = endMinute;
				this.dayIndex = dayIndex;
				this.wholeDay = e.allDay;
				if(event.reminder != null) {
					// When a reminder is set, a new drawable is made from its constant state, so
					// each entry gets its own background instance.
					background = event.reminder.res.getConstantState().newDrawable();
					color = (e).reminder.color;
				}
			}
			
			public void markClippedStart() {
				clippedStart = true;
			}
			public void markClippedEnd() {
				clippedEnd = true;
			}
			
			/**
			 * Whole-day entries are drawn in the shared whole-day colour, which replaces any
			 * reminder colour.
			 */
			public void makeWholeDay() {
				wholeDay = true;
				color = DefaultColors.wholeDayColor;
			}

			// Fits start and duration into the visible hours of the day
			public void clampToDay() {
				
				// A clipped start moves the start to the first visible hour, and a clipped end
				// moves the end to the last visible hour.
				if(clippedStart) {
					startMinute = (int) (calendar.startHour * 60);
				}
				if(clippedEnd) {
					endMinute = (int) (calendar.endHour * 60);
				}
				
				durationMinutes = 60;
				
				// When both ends are clipped the piece covers a whole day. When only the end is
				// clipped it runs from its start to midnight; otherwise the duration is end minus
				// start.
				if(clippedEnd && clippedStart) {
					wholeDay = true;
					durationMinutes = 24 * 60;
				} else if(!clippedEnd) {
					durationMinutes = endMinute - startMinute;
				} else {
					int mins = (24 * 60 ) - startMinute;
					durationMinutes = mins;
				}
				
				// With startHour 8, a 7:00 to 10:00 entry (420 to 600) starts at 480. Its duration
				// is capped to 60, then reset to 600 − 480 = 120, because the end lies past 9:00.
				if(startMinute < (int) (calendar.startHour * 60) ) {
					startMinute = (int) (calendar.startHour * 60);
					if(durationMinutes >= 60) {
						durationMinutes = 60;
					}
					if(endMinute > ((int) (calendar.startHour + 1 ) * 60) ) {
						durationMinutes = endMinute - ( (int) calendar.startHour * 60 );
					}
				}
				
				// Entries that start in the last visible hour are limited to one hour.
				if(startMinute > ((int) (calendar.endHour - 1) * 60)) {
					if(durationMinutes >= 60) {
						durationMinutes = 60;
					}
				}
				

				
				// Starts later than half an hour before endHour are pulled back, e.g. endHour 20
				// moves them to 1170.
				if(startMinute > (calendar.endHour - 0.5) * 60 ) {
					startMinute = (int) ((calendar.endHour - 0.5) * 60);
					
				}
				
				// Whole-day pieces always begin at the first visible hour, whatever start they
				// were given.
				if(wholeDay) {
					startMinute = (int) (calendar.startHour * 60);
				}
				
				
			}

			
			
			
		}
		
		
		/**
		 * Linear search of host.dayData rows, where each row holds a year and a day of year. It
		 * returns -1 when the date is not a visible column.
		 */
		private int findDayIndex(int year, int day) {
			int len = host.dayData.length;
			for(int i=0;i<len;i++) {
				if(host.dayData[i][0] == year && host.dayData[i][1] == day) {
					return i;
				}
			}
			return -1;
		}
		
		/**
		 * Counts the whole-day entries already placed in the given column, which gives the next
		 * stacking position.
		 */
		private int countSlots(int i) {
			int count = 0;
			for(Slot s : slots) {
				if(s.dayIndex == i) {
					count++;
				}
			}
			return count;
		}

		/**
		 * The pattern used to format the range bounds passed to the appointment builder.
		 */
		String DB_DATETIME_PATTERN = "yyyy-MM-dd HH:mm:ss";
		
		/**
		 * The end of the last visible day, taken from row columnCount − 1 of dayData.
		 */
		private Calendar lastDay() {
			int[][] days = host.dayData;
			int len = host.columnCount;
			int year = days[len-1][0];
			int day = days[len-1][1];
			
			Calendar c = Calendar.getInstance();
			c.set(Calendar.YEAR, year);
			c.set(Calendar.DAY_OF_YEAR, day);
			
			return DateTimeUtils.setEndOfDay(c);
		}
		
		/**
		 * The start of the first visible day, taken from row 0 of dayData.
		 */
		private Calendar firstDay() {
			int[][] days = host.dayData;
			int year = days[0][0];
			int day = days[0][1];
			
			Calendar c = Calendar.getInstance();
			c.set(Calendar.YEAR, year);
			c.set(Calendar.DAY_OF_YEAR, day);
			
			return DateTimeUtils.setStartOfDay(c);
		}
		
		
		/**
		 * Range intersection is strict, so [100,140) and [140,180) do not count as overlapping.
		 */
		private int countOverlaps(int startPos, int endPos, int dayIndex) {
			
			int count = 0;
			
			for(Block block : blocks) {
				if(block.dayIndex == dayIndex) {
					if(startPos < block.end && (endPos > block.start)) {
						count++;
					}
					
				}
			}
			return count;
		}
		
		
		boolean loadingRemoved;
		/**
		 * Runs on each progress update but removes the label only the first time, because the flag
		 * is then set.
		 */
		private void removeLoading() {
			if(!loadingRemoved ) {
				ViewGroup dayLayout = host.cells.get(0);
				View v = dayLayout.findViewById(LOADING_ID);
				if(v != null) {
					v.clearAnimation();
					dayLayout.removeView(v);
				}
				
				loadingRemoved = true;
			}
		}

		
		/**
		 * Splits the timeline across the visible hours, e.g. 600 px over 9 hours gives 66.67, so
		 * the floor is 66, the ceiling 67 and the rounded value 67.
		 */
		private void computeLayoutSizes() {
			
			int visibleHours = calendar.endHour - calendar.startHour;
			
			calendar.hourSize = calendar.computeHourSize( visibleHours, host.getTimelineSize());
			double div = (double) host.getTimelineSize() / (double) visibleHours;
			calendar.hourSizeFloor = (int) Math.floor(div );
			calendar.hourSizeCeil = (int) Math.ceil(div );
			calendar.hourSizeRounded = (int) Math.round(div );
			
			
			calendar.layoutOffset = 0;
		}
		
		/**
		 * View id used to find the loading label again in the first cell.
		 */
		private final static int LOADING_ID = 737;
		
		
		/**
		 * Resets the removal flag so that the next published view removes this new label.
		 */
		private void showLoading() {
			loadingRemoved = false;
			ViewGroup dayLayout = host.cells.get(0);
			
			TextView tv = new TextView(calendar.activity);
			tv.setText(calendar.activity.getString(R.string.Loading));
			tv.setTextColor(Color.LTGRAY);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 9);
			tv.setId(LOADING_ID);
			dayLayout.addView(tv);
			AnimationUtils2.fadeIn(tv, 1000, null);
		}
		
		/**
		 * Draws a 3 px line at the current time, and only when the selected day is a visible
		 * column.
		 */
		private void addNowLine() {
			
			int dayIndex = findDayIndex(calendar.selectedYear, calendar.selectedDayOfYear);
			if(dayIndex != -1) {
				RelativeLayout dayLayout = host.cells.get(dayIndex);
				
				Calendar c = Calendar.getInstance();
				int eventStartMinutes = c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
				int height = 3;
				CalendarRenderer.CalendarMode cm = CalendarRenderer.CalendarMode.WeekHoriz;
				int eventStartY = calendar.minutesToPosition(eventStartMinutes, cm);
				
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(-1, height);
				lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				int leftMargin = 2;
				
				
				int startPos = eventStartY;
				
				lp.topMargin = startPos;
				lp.leftMargin = leftMargin;
				lp.rightMargin = 2;
				View v = new View(calendar.activity);
				v.setBackgroundResource(R.color.OrangeRed);
				v.setLayoutParams(lp);
				publishProgress(v, dayLayout);
			}
		}
		
		/**
		 * Attachments are laid out before tasks, so their blocks and slots are in place when task
		 * overlaps and stacking are counted.
		 */
		public void loadVisibleEvents() {
			Calendar firstDay = firstDay();
			Calendar lastDay = lastDay();
			
			
			if(calendar.showAttachments) {
				addEventsInRange(firstDay.getTimeInMillis(), lastDay.getTimeInMillis() );
			}
			
			processEvents(loadEvents(firstDay, lastDay));
			
			
		}
		
		
		/**
		 * Turns tasks into placed entries, one piece per visible day, and stops early when the
		 * task is cancelled.
		 */
		private List<EventItem> processEvents(List<Task2> events) {
			
			List<EventItem> items = new ArrayList<EventItem>();
			for(Task2 event : events) {
				
				if(isCancelled()) return items;
				
				int startDayIndex = findDayIndex(event.startYear, event.startDayOfYear);
				int endDayIndex = findDayIndex(event.endYear, event.endDayOfYear);
					
				
				
				// Times are read as "HH:mm" from characters 0–2 and 3–5, e.g. "09:45" gives 585.
				int startMinuteOfDay = Integer.parseInt(event.startTime.substring(0, 2)) * 60;
				startMinuteOfDay += Integer.parseInt(event.startTime.substring(3, 5));

				int endMinuteOfDay = Integer.parseInt(event.endTime.substring(0, 2)) * 60;
				endMinuteOfDay += Integer.parseInt(event.endTime.substring(3, 5));
				
				int startTimeMinutes = startMinuteOfDay;
				int endTimeMinutes = endMinuteOfDay;
				
				if(startTimeMinutes < (calendar.startHour * 60)) {
					startTimeMinutes = (calendar.startHour * 60);
				}
				
				if(startTimeMinutes > ((calendar.endHour - 0.5) * 60)) {
					startTimeMinutes = (int) ((calendar.endHour - 0.5) * 60);
				}
				
					
				// An event that starts and ends on the same visible day is placed once.
				if(startDayIndex == endDayIndex && startDayIndex != -1) {
					
					EventItem item = new EventItem(event, startTimeMinutes, endTimeMinutes, startDayIndex);
					item.clampToDay();
					layoutEvent(item);
				} else {
					
					// the event spans several days; lay out one piece per visible day
					int endI ;
					// When neither end day is visible, the event is drawn on every visible day
					// unless its end date falls before the first visible day or its start
					// date falls after the last one.
					if(startDayIndex == -1 && endDayIndex == -1) {
						// Dates are compared as year × 1000 + day of year, which orders dates by
						// year and then by day. Events that end before the first column or start
						// after the last are skipped.
						if(event.endYear * 1000 + event.endDayOfYear < host.dayData[0][0] * 1000 + host.dayData[0][1] || event.startYear * 1000 + event.startDayOfYear > host.dayData[host.dayData.length-1][0] * 1000 + host.dayData[host.dayData.length-1][1]) {
							continue;
						}
						endI = host.columnCount;
					} else if(startDayIndex == -1) {
						// With only the end visible, e.g. at column 1, columns 0 to 1 get pieces:
						// endI = 2.
						endI = endDayIndex + 1;
					} else if(endDayIndex == -1) {
						// With only the start visible, e.g. at column 5 of 7, columns 5 and 6 get
						// pieces: endI = 2.
						endI = host.columnCount - startDayIndex;
					} else {
						// With both ends visible, e.g. columns 2 to 4, endI = 3.
						endI = endDayIndex - startDayIndex + 1;
					}
					
					for(int i=0;i<endI;i++) {
						
						int index = startDayIndex == -1 ? i : startDayIndex + i;
						EventItem item = new EventItem(event, startTimeMinutes, endTimeMinutes, index);
						
						// Every piece after the first, or any piece whose start day is off-screen,
						// is clipped at its start. Every piece before the last, or any piece whose
						// end day is off-screen, is clipped at its end.
						boolean clippedStart = i > 0 || startDayIndex == -1 ? true : false;
						boolean clippedEnd = i < endI-1 || endDayIndex == -1 ? true : false;
						
						if(clippedEnd) {
							item.markClippedEnd();
						}
						
						if(clippedStart) {
							item.markClippedStart();
						}
						

						item.clampToDay();
						
						layoutEvent(item);
						
					}
					
				}
				
				
			}
			return items;
		}


		/**
		 * Loads goal entries for the formatted range, then loads tasks either from the calendar
		 * provider, using Julian days that include each bound's time zone offset, or from the
		 * string date range.
		 */
		private List<Task2> loadEvents(Calendar firstDay, Calendar lastDay) {
			
			
			AppointmentListBuilder aet = new AppointmentListBuilder(calendar.dbAdapter, calendar.activity, PanelViewType.Week);
			aet.pannelOrientation = PanelOrientation.Horizontal;
			
			String startDateTime = DateTimeUtils.formatCalendar(firstDay, DB_DATETIME_PATTERN);
			String endDateTime = DateTimeUtils.formatCalendar(lastDay, DB_DATETIME_PATTERN);
			aet.loadGoalEntries(startDateTime, endDateTime);
			
			boolean showCompleted = calendar.prefs.isShowCompletedTasksTaskView();
			if(calendar.prefs.isUseCalendarProvider()) {
				long startTimeMillis = firstDay.getTimeInMillis();
				long endTimeMillis = lastDay.getTimeInMillis();
				
				int startTimeTimeZoneOffsetSec = DateTimeUtils.getCalendarOffsetSeconds(firstDay);
				int endTimeTimeZoneOffsetSec = DateTimeUtils.getCalendarOffsetSeconds(lastDay);
				
				aet.loadForDisplay("", DateTimeUtils.toJulianDay(startTimeMillis, startTimeTimeZoneOffsetSec), DateTimeUtils.toJulianDay(endTimeMillis, endTimeTimeZoneOffsetSec), showCompleted);
			} else {
				aet.refreshRange(startDateTime, endDateTime);	
			}
			
			
			List<Task2> b = aet.getEntries();
			
			return b;
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			
			// Layout sizes must be computed before events are loaded, because minutesToPosition
			// depends on the hour sizes set there.
			if(Settings.useLargeRows()) rowHeight = 85;
			
			if(host != null) {
				computeLayoutSizes();
			
				loadVisibleEvents();
				
				addNowLine();
			}
		
			
			
			return null;
		}
		
		/**
		 * Builds the view for one entry: a vertical container holding one title TextView.
		 */
		public View createEventView(final EventItem eventItem, final ViewGroup parent) {
			
			LinearLayout eventEntry = new LinearLayout(calendar.activity);
			final LinearLayout entry = eventEntry; 
			entry.setId(94);
			entry.setOrientation(LinearLayout.VERTICAL);
			
			// Timed entries use the reminder background and fall back to OrangeRed if setting it
			// throws. Whole-day entries have no container background and colour only the text bar.
			if(!eventItem.wholeDay)
				try {
					eventEntry.setBackground(eventItem.background);
			   
				} catch(Exception e) {
					e.printStackTrace();
					eventEntry.setBackgroundResource(R.color.OrangeRed);
				}
			else 
				eventEntry.setBackgroundResource(0);
			
			
			TextView tv = new TextView(calendar.activity);
			
			tv.setId(93);
			
			tv.setPadding(textPadding, 0, 0, 0);
			
			tv.setGravity(Gravity.LEFT);
			
			tv.setText(eventItem.event.title);
			
			float textSize = calendar.prefs.getFontSize(Settings.ItemType.Weekly_Horiz);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
			
			if(eventItem.wholeDay) {
				tv.setSingleLine();
				// White text is used on dark whole-day colours, and the task text colour on light
				// ones.
				tv.setTextColor(DateTimeUtils.isDarkColor(eventItem.color) ? Color.WHITE : Settings.getTaskTextColor());
				tv.setTypeface(calendar.typefaceBold);
				tv.setBackgroundColor(eventItem.color);
			} else {
				tv.setTypeface(calendar.typefaceRegular);
				if(eventItem.event.reminder != null)
					tv.setTextColor(eventItem.event.reminder.textColor);
			}
			eventEntry.addView(tv);
			
			
			
			eventEntry.setOnTouchListener(new View.OnTouchListener() {
				
				
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Each touch copies the entry's details into host fields for the host to use.
					// Occurrences set mode 3 along with their occurrence fields, and all other
					// entries set mode 0.
					host.weekView = v;
					host.containerGroup = parent;
					host.kind = eventItem.event.id;
					
					host.index = eventItem.durationMinutes;
					
					host.readOnlyFlag = eventItem.wholeDay ? "1" : "0";
					
					String type = eventItem.event.type;
					if(type != null && type.equals(AppointmentListBuilder.TYPE_OCCURRENCE)) {
						host.mode = 3;
						host.title = eventItem.event.title;
						host.occurrenceId = eventItem.event.parentId;
						host.startDate = eventItem.event.sortKey;
						host.endDate = eventItem.event.listName;
						host.calendarId = eventItem.event.owner;
						host.timezone = eventItem.event.timezone;
						host.description = eventItem.event.source;
					} else {
						host.mode = 0;
					}
					if(host != null && eventItem.event.reminder != null) 
						host.background = eventItem.event.reminder.res;
					
					// On press, the entry gets an orange highlight if nothing is selected, and the
					// press start time is recorded only if none is set. Any other action restores
					// the reminder background.
					if (event.getAction() == MotionEvent.ACTION_DOWN) {

						if(host.selectedItem == null && entry != null) {
							entry.setBackgroundResource(R.drawable.gradient_orange_alpha);
						}
						
						if(host.pressStartMillis == 0) {
							host.pressStartMillis = SystemClock.uptimeMillis();
						}
						
					} else {

						 
						 if(entry != null) {
							 entry.setBackground(eventItem.event.reminder != null ? eventItem.event.reminder.res : null);
						 }
					}

					// Returning false leaves the touch unconsumed, so the view's own handling and
					// its parents still receive it.
					return false;
				}
			});
			
			return eventEntry;
		}
		
		@Override
		protected void onProgressUpdate(Object... values) {
			removeLoading();
			View v = (View) values[0];
			ViewGroup dayLayout = (ViewGroup) values[1];
			if(v != null)
				dayLayout.addView(v);
		}
		
		@Override
		protected void onCancelled() {
			removeLoading();
			loading = false;
			updateLoadingIcon();
			host.setLoading(false);
		}
		
		@Override
		protected void onPostExecute(Void result) {
			
			removeLoading();
			
			loading = false;
			updateLoadingIcon();
			host.setLoading(false);
		
	}

}
