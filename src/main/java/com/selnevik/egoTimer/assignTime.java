/*
 * An Android activity that lets the user give time to goals and spare-time items, above a one-day
 * grid of hour slots with appointments and assigned-time blocks drawn on it. Each resume runs
 * refreshAll, which rebuilds the goal buttons two per row, takes a date snapshot, loads the day's
 * entries, picks the first hour to show, builds the grid, and only after the grid has been
 * measured places each entry by absolute margins. Choosing a goal or spare-time item sets
 * selectedGoal and origin2 and opens a time picker. handleTouchSelection then stores a 120-minute
 * assigned-time row and opens its editor. The pixel helpers hourToY, minutesToHeight and
 * minutesToTopMargin all depend on the shared startHourView, hourHeight and leftPadding, so these
 * must be set before layout runs.
 */
package com.selnevik.egoTimer;

import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import app.model.Task2;
import app.recurrence.OverlapCalculator;
import app.ui.KeyboardUtil;
import app.ui.HeaderStyler;
import app.ui.StartMyDayBar;
import app.ui.TouchFeedbackListener;
import app.ui.ViewUtils;
import app.util.DateTimeUtils;
import app.dialog.ItemsDialog;
import listener.ChoiceListener;

import com.selnevik.egoTimer.Cal.AppointmentListBuilder;
import com.selnevik.egoTimer.Cal.CalendarItem;
import com.selnevik.egoTimer.Cloud.CloudSync;
import com.selnevik.egoTimer.Edit.EditAppointment;
import com.selnevik.egoTimer.Edit.EditAssignedTime;
import com.selnevik.egoTimer.Edit.EditOccurrence;
import com.selnevik.egoTimerPlus.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

public class assignTime extends Activity_Template1 {

	/**
	 * Goal ids kept in the same order as goalTitles, so that index i in both lists names one goal;
	 * showGoalButtons empties both lists as it builds rows.
	 */
	List<String> goalIds;

	String action;

	/**
	 * Origin tag stored with each new assigned-time row: "goal" when set from a goal button,
	 * "mysparetime" when set from the spare-time button or dialog.
	 */
	String origin2;

	int startHour;
	int startMinute;

	/**
	 * Id stored as the goal of the next assigned-time row; it holds either a goal id or a
	 * spare-time id looked up by title.
	 */
	String selectedGoal;

	Button spareTimeButton;

	/**
	 * Pixel height of one hour slot, set in onCreate from hourHeightDp; the grid and every
	 * position helper use it.
	 */
	int hourHeight;

	// Default start time: the next full hour, at most 23:00
	private void setDefaultTime() {
		Calendar cal = Calendar.getInstance();
		int hh = cal.get(Calendar.HOUR_OF_DAY);
		// At 22:40 the result is 23:00. From 23:00 onward the hour stays 23, so the default never
		// becomes 24.
		if (hh < 23) {
			hh++;
			hour = hh;
		} else {
			hour = 23;
		}
		minute = 0;
	}

	@Override
	public void openMainMenu(boolean startZero) {

	}

	/**
	 * Replaced from prefs on every refreshAll; it decides whether buildDayView loads instances for
	 * one Julian day and which extras openEditOccurrence sends.
	 */
	boolean isDayMode = true;

	/**
	 * Opens the assigned-time editor with request code 23, the same code the other editors use, so
	 * onActivityResult handles all three the same way.
	 */
	public void openEditAssignedTime(String _id) {
		Intent i = new Intent(this, EditAssignedTime.class);
		Bundle b = new Bundle();
		b.putString("RowId", _id);
		b.putString("currDateString", this.selectedCalendarId);
		b.putString("origin", "calendar");

		i.putExtras(b);
		startActivityForResult(i, 23);

	}

	String startTimeString;
	String endTimeString;

	public void updateEndTime(int mindiff) {
		int hr = startHour;
		int min = startMinute;

		// Sums minutes since midnight and splits them again. With start 22:30 and mindiff 120,
		// mAdd is 1470, which gives 24 hours and 30 minutes. Hours past 23 are passed unchanged to
		// formatCalendarFields, and only the HH:mm text is kept, so the fixed date never reaches
		// the caller.
		int mAdd = (hr * 60) + min + mindiff;
		int hChange = (int) Math.floor(mAdd / 60);
		int minChange = (int) Math.floor(mAdd % 60);
		endTimeString = DateTimeUtils.formatCalendarFields(2011, 0, 1, hChange, minChange, 0, "HH:mm");
	}

	/**
	 * 360 and 380 minutes are 06:00 and 06:20, the same slot as the two strings below and the slot
	 * layoutAppointments uses for all-day entries.
	 */
	final int defaultStartMinutes = 360;
	final int defaultEndMinutes = 380;

	final String defaultStartTime = "06:00";
	final String defaultEndTime = "06:20";

	@Override
	public void handleTouchSelection(String time) {

		// Copies the inherited hour and minute chosen in the picker into the start fields before
		// checking and saving them.
		startHour = hour;
		startMinute = minute;

		// Compares against currentHour and currentMinute from the last date snapshot. A start of
		// 08:15 with a snapshot at 09:40 gives 495 < 580, so the start is reset to 09:00.
		if (isBeforeCurrentTime()) {
			Toast.makeText(this, getString(R.string.TimeBeforeCurrentTime) + " "
					+ getString(R.string.TimeResetToCurrentHour), Toast.LENGTH_SHORT).show();
			startHour = currentHour;
			startMinute = 0;
		}

		String rowId = createAssignedTime();
		openEditAssignedTime(rowId);

	}

	@Override
	public void onAdderSubmit(String text, boolean first, boolean second) {
		// The text is saved before the field is cleared, and submitAdderText runs after the clear.
		saveAdderInput(text);
		adder.getEditText().setText("");
		submitAdderText();
		KeyboardUtil.hideKeyboard(this, adder.getEditText());
	}

	@Override
	public void refreshAfter(String command) {
		// Only these two commands rebuild the screen; any other command is ignored. A null command
		// would throw on equals.
		if (command.equals("newAppointment")) {
			refreshAll();
		}
		if (command.equals("newTask")) {
			refreshAll();
		}
	}

	@Override
	public void setAdderOpen(boolean first, boolean second) {

	}

	public void editFocus() {

	}

	/**
	 * Builds the start as HH:mm text. saveAssignedTime reformats it later, so this must run before
	 * that call, as createAssignedTime does.
	 */
	public void updateStartTime() {
		startTimeString = DateTimeUtils.formatCalendarFields(2011, 0, 1, startHour,
				startMinute, 0, "HH:mm");

	}

	LinearLayout appContainer;
	RelativeLayout dayLayout;
	View hourGrid;
	int savedYear, savedMonth, savedDay;


	/**
	 * Left margin, 30dp in pixels, that keeps entry blocks and the time indicator to the right of
	 * the hour numbers.
	 */
	int leftPadding;
	
	int minutesPerDay = 24 * 60;
	
	int gridWidth = 0;
	int gridHeight = 0;
	
	/**
	 * Last hour slot drawn on the grid; updateStartHourRange sets it back to 23 on every refresh.
	 */
	int endHour = 23;
	
	/**
	 * Hour drawn at the top of the grid. hourToY and minutesToTopMargin subtract it, so any entry
	 * earlier than this hour gets a negative top margin.
	 */
	int startHourView = 6;
	
	int hourHeightDp = 50;
	 
	/**
	 * True when the chosen start, in minutes since midnight, is strictly earlier than the snapshot
	 * time. An equal minute counts as not before.
	 */
	public boolean isBeforeCurrentTime() {
		return ((this.startHour * 60) + startMinute < (currentHour * 60) + currentMinute);
	}

	AppointmentListBuilder meetings;

	/**
	 * Uses currentTimeMillis, selectedCalendarId, dayStart and dayEnd, so updateDateString
	 * (through snapshotDate) has to run first.
	 */
	public void buildDayView() {
		meetings = new AppointmentListBuilder(database, this,
				CalendarItem.PanelViewType.Day);
		
		if (isDayMode) {
			// In day mode the same Julian day is passed as both range ends, so only today's
			// instances are loaded, with the local time-zone offset applied.
			long timeMillis = currentTimeMillis;
			int tZoffset = DateTimeUtils.getTimeZoneOffsetSeconds(timeMillis);
			int day = DateTimeUtils.toJulianDay(timeMillis, tZoffset);
			meetings.loadForDisplay(this.selectedCalendarId, day, day, false);
		} else {
			meetings.refreshForId(this.selectedCalendarId);
		}
		meetings.loadGoalEntries(dayStart, dayEnd);
		
	}
		
	public void layoutAppointments() {

		// The entry count is read once; the loop below assumes the list does not change while
		// views are added.
		int len = meetings.getEntries().size();

		// Computes the overlap columns of the entries
		new OverlapCalculator(meetings.getEntries(), startHourView, endHour, 30).calculate();

		for (int i = 0; i < len; i++) {

			Task2 app = meetings.getEntries().get(i);
			String title = app.title;
			final String _id = app.id;
			String notes = app.notes;
			String type = app.type;
			String appointmentRowId = app.associatedId;
			String startTimeOccurrence = app.startMillis;
			String endTimeOccurrence = app.endMillis;
			final String calendarID = app.owner;
			final String event_timezone = app.timezone;
			final String description = app.source;
			final boolean allday = app.allDay;

			String startString = app.startTime;

			// Start and end must be "HH:mm" text: "09:45" gives 9 and 45. A shorter string throws
			// StringIndexOutOfBoundsException, and non-digits throw NumberFormatException.
			int h1 = Integer.parseInt(startString.substring(0, 2));
			int m1 = Integer.parseInt(startString.substring(3, 5));

			String endString = app.endTime;
			int h2 = Integer.parseInt(endString.substring(0, 2));
			int m2 = Integer.parseInt(endString.substring(3, 5));

			boolean finished = app.archived;
			boolean archived = app.done;

			// Both margins are in minutes since midnight until minutesToTopMargin and
			// minutesToHeight convert them to pixels.
			int startMarginH = h1 * 60 + m1;
			int endMargin = h2 * 60 + m2;

			int startMarginTop = 0;

			boolean showOnMoreThanOneDay = finished;

			// An end earlier than the start means the entry runs past midnight. For 23:00 to 01:00
			// the end is 60 < 1380, so the block is cut off at 24:00.
			if (endMargin < startMarginH)
				showOnMoreThanOneDay = true;

			if (showOnMoreThanOneDay)
				endMargin = 24 * 60;

			// Entries flagged as the local archived value start at midnight, and a start of 0
			// makes minutesToTopMargin return 0.
			if (archived) {
				startMarginH = 0;
				h1 = 0;
			}

			// All-day entries get a fixed 20-minute slot at 06:00 in place of their stored times.
			if (allday) {
				startMarginH = 360; // 6am
				endMargin = 380; // 20 minutes
			}

			int minHeight = 20;
			int minimumHeight = dpToPx(minHeight);

			// For 09:00 to 10:30 the duration is 90 minutes and minutesToHeight sets the height.
			// For 09:00 to 09:20 it is 20 minutes, below 30, so the block gets the fixed 20dp
			// minimum.
			int durationMinutes;
			if (showOnMoreThanOneDay)
				durationMinutes = minutesPerDay - startMarginH;
			else if (showOnMoreThanOneDay && archived)
				durationMinutes = minutesPerDay;
			else
				durationMinutes = endMargin - startMarginH;

			int height;
			if (durationMinutes >= 30) {
				height = minutesToHeight(durationMinutes);
			} else {
				height = minimumHeight;

			}

			startMarginTop = minutesToTopMargin(startMarginH, h1);

			// Without overlaps a block takes a third of the grid. With overlapCount 2, gridWidth
			// 900 and leftPadding 60, the width is 840 / 3 = 280.
			int width = (int) Math.floor(gridWidth / 3);

			if (app.overlapCount > 0) {
				width = (gridWidth - leftPadding) / (app.overlapCount + 1);
			}

			// Column index of this entry in its overlap group, read together with overlapCount
			// from the entry after OverlapCalculator has run.
			int lp = app.column;

			LayoutInflater li = LayoutInflater.from(assignTime.this);
			
			Resources res = getResources();
			
			// Fallback drawable; it is replaced by the entry's reminder drawable when that can be
			// set, and the touch listener restores whichever is kept.
			Drawable dr = res.getDrawable(R.drawable.bg_shape_blue, getTheme());

			final boolean allDayFlag = allday;
			final String parentRowId = appointmentRowId;

			// Ordinary appointments and occurrences take this branch; the two assigned-time types
			// take the branch below.
			if (!type.equals("assignedTime") && !type.equals("assignedTimeST")) {

				RelativeLayout.LayoutParams lparams;
				lparams = new RelativeLayout.LayoutParams(
						width, height);
				lparams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

				// Columns after the first are shifted by their width plus a 5dp gap each. Column 2
				// with width 280 at density 2 gives 560 + 20 = 580 px, added after leftPadding.
				if (app.overlapCount > 0 && lp != 0) {
					int paddingFromLeft = (lp * width) + (dpToPx(5) * lp);
					lparams.leftMargin = leftPadding + paddingFromLeft;

				} else {
					lparams.leftMargin = leftPadding;

				}
				lparams.topMargin = startMarginTop;

				View appView;
				final View outerView;

				// Blocks of 30 minutes or more use the full layout with a coloured background;
				// shorter ones use the small layout with black text.
				if (durationMinutes >= 30) {
					appView = li.inflate(R.layout.appointment_view, null);
					((TextView) appView.findViewById(R.id.txtTitle)).setText(title);

					outerView = appView.findViewById(R.id.rlOuter);

					// If reading app.reminder.res throws, for example because reminder is null,
					// the block turns gray and dr keeps the blue shape.
					try {
						outerView.setBackground(app.reminder.res);
						dr = app.reminder.res;
					} catch (Exception e) {
						e.printStackTrace();
						outerView.setBackgroundResource(R.color.gray);

					}

					// The first column of a group with more than one overlap is dark grey,
					// whatever the reminder colour.
					if (app.overlapCount > 1 && lp == 0)
						outerView.setBackgroundResource(R.color.DarkGrey99);

				} else {

					appView = li.inflate(R.layout.appointment_view_small,
							null);

					TextView appTxt = (TextView) appView.findViewById(R.id.txtTitle);
					appTxt.setTextColor(Color.BLACK);
					appTxt.setText(title);

					outerView = appView.findViewById(R.id.rlOuter);

				}

				// A final copy is needed so the anonymous touch listener can restore the
				// background.
				final Drawable drawable = dr;

				int widthSpec = View.MeasureSpec
						.makeMeasureSpec(width,
								View.MeasureSpec.EXACTLY);
				int heightSpec = View.MeasureSpec
						.makeMeasureSpec(height,
								View.MeasureSpec.EXACTLY);

				// Measuring and laying out with EXACTLY specs fixes the block's size before it is
				// added with the matching layout params.
				appView.measure(widthSpec, heightSpec);
				appView.layout(0, 0, appView.getMeasuredWidth(),
						appView.getMeasuredHeight());

				appView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						// Occurrences open EditOccurrence with their instance times and calendar
						// data; any other type opens EditAppointment by row id.
						if (type.equals("Occurrence"))

							openEditOccurrence(_id, parentRowId,
									startTimeOccurrence, endTimeOccurrence,
									title, DateTimeUtils.booleanToFlag(allDayFlag),
									calendarID, event_timezone, description);

						else
							openEditAppointment(_id);

					}

				});

				appView.setOnLongClickListener(new View.OnLongClickListener() {

					@Override
					public boolean onLongClick(View arg0) {

						if (type.equals("Occurrence"))
							openEditOccurrence(_id, parentRowId,
									startTimeOccurrence, endTimeOccurrence,
									title, DateTimeUtils.booleanToFlag(allDayFlag),
									calendarID, event_timezone, description);
						else
							openEditAppointment(_id);

						// Returning false leaves the long press unconsumed.
						return false;
					}
				});

				appView.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						// Highlights on ACTION_DOWN and restores the saved drawable on any other
						// action; returning false lets click handling go on.
						if (event.getAction() == MotionEvent.ACTION_DOWN) {

							outerView.setBackgroundResource(R.color.OrangeRed);

						} else {

							outerView.setBackground(drawable);

						}
						return false;
					}
				});

				dayLayout.addView(appView, lparams);

			} else if (type.equals("assignedTime") || type.equals("assignedTimeST")) {

				RelativeLayout.LayoutParams lparams;
				lparams = new RelativeLayout.LayoutParams(
						width, height);
				lparams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

				if (app.overlapCount > 0 && lp != 0) {
					int paddingFromLeft = (lp * width) + (dpToPx(5) * lp);
					lparams.leftMargin = leftPadding + paddingFromLeft;

				} else {
					lparams.leftMargin = leftPadding;

				}
				lparams.topMargin = startMarginTop;

				View appView = null;

				{
					// Assigned-time blocks use their own layout whatever their duration, so there
					// is no small variant here.
					appView = li.inflate(
							R.layout.appointment_view_assignedtime,
							null);

					TextView appTxt = (TextView) appView
							.findViewById(R.id.txtTitle);

					appTxt.setText(title);

					// Gray style for "assignedTimeST" entries
					if (app.type.equals("assignedTimeST")) {
						View v2 = appView.findViewById(R.id.vTop);
						View v3 = appView.findViewById(R.id.vBottom);
						View v4 = appView.findViewById(R.id.llBar);
						v2.setBackgroundResource(R.color.gray);
						v3.setBackgroundResource(R.color.gray);
						v4.setBackgroundResource(R.color.gray);

						appTxt.setTextColor(Color.GRAY);

					}

				}

				appView.measure(
						View.MeasureSpec.makeMeasureSpec(gridWidth,
								View.MeasureSpec.EXACTLY),
						View.MeasureSpec.makeMeasureSpec(height,
								View.MeasureSpec.EXACTLY));
				appView.layout(0, 0, appView.getMeasuredWidth(),
						appView.getMeasuredHeight());

				appView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Short and long clicks both end in openEditAssignedTime, as
						// onAppointmentClick ignores notes, type and the click kind.
						onAppointmentClick(_id, notes, type, true);
					}
				});

				appView.setOnLongClickListener(new View.OnLongClickListener() {

					@Override
					public boolean onLongClick(View arg0) {
						onAppointmentClick(_id, notes, type, false);
						return false;
					}
				});

				appView.setOnTouchListener(new View.OnTouchListener() {

					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if (event.getAction() == MotionEvent.ACTION_DOWN) {
							v.setBackgroundResource(R.color.OrangeRed);
						} else {
							// Resource id 0 removes the highlight and leaves the block without a
							// background.
							v.setBackgroundResource(0);
						}
						return false;
					}
				});

				dayLayout.addView(appView, lparams);

			}

		}

		// Current time indicator line
		final boolean curr = DateTimeUtils.isSameDayAsString(selectedCalendarId, "yyyy-MM-dd HH:mm:ss");
		// The line is drawn only when selectedCalendarId falls on today's date.
		if (curr) {

			RelativeLayout.LayoutParams lpIndicator;
			getCurrentTotalMinutes();

			int percentage = 1;

			// Divisor 1 makes the line span the full grid width; it is 1dp tall.
			int w2 = gridWidth / percentage;
			int h2 = 1;

			lpIndicator = new RelativeLayout.LayoutParams(
					w2, dpToPx(h2));
			lpIndicator.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			lpIndicator.leftMargin = leftPadding;
			// These helpers reload from the calendar captured by snapshotDate, so the line marks
			// the snapshot time, not the live clock.
			int minutes = getCurrentTotalMinutes();
			int h1 = getCurrentHour();

			lpIndicator.topMargin = minutesToTopMargin(minutes, h1);

			View indicatorView = new View(assignTime.this);
			indicatorView.setBackgroundResource(R.color.OrangeRed);

			indicatorView.measure(
					View.MeasureSpec.makeMeasureSpec(w2,
							View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(dpToPx(h2),
							View.MeasureSpec.EXACTLY));
			indicatorView.layout(0, 0, indicatorView.getMeasuredWidth(),
					indicatorView.getMeasuredHeight());

			dayLayout.addView(indicatorView, lpIndicator);

		}

		int startBackAt = 9;

		// The grid scrolls to its first hour when that hour is before 9, otherwise toward 9. With
		// startHourView 6, hY = hourToY(6) = 1. With startHourView 10, hY = hourToY(9), which is
		// minus one hour height. The target is then moved up by 50dp.
		int scrollTo = startHourView < startBackAt ? startBackAt - startHourView : 0;

		int hY = 0;
		if (scrollTo > 0) {
			hY = hourToY(startHourView);

		} else {
			hY = hourToY(startBackAt);
		}

		scrollToY(hY - dpToPx(50));

	}

	/**
	 * Must run after buildDayView, which fills meetings, and before createHourGrid and
	 * layoutAppointments, which read startHourView.
	 */
	public void updateStartHourRange() {

		int defaultStartHour = findEarliestStartHour();

		int[] hourRange = computeHourRange2(meetings.getEntries());
		int newRangeStartHour = startHourView = hourRange[0];
		int defaultCurrentHour = this.currentHour;

		// The grid starts at an earlier assigned hour only if some entry starts after the current
		// hour. With current hour 10, an assigned time at 08:00 and the earliest entry at 11, the
		// grid starts at 8; in every other case it starts at the current hour.
		if (defaultStartHour < defaultCurrentHour
				&& newRangeStartHour > defaultCurrentHour)
			startHourView = defaultStartHour;
		else
			startHourView = defaultCurrentHour;

		endHour = 23;

	}

	/**
	 * Colour indexes already handed out by pickRandomColor. The list is never cleared here, so it
	 * fills up across refreshes.
	 */
	List<Integer> usedColors;

	public int getSpareTimeCount() {
		// Only the row count is used, to decide between opening MySpareTime and showing the picker
		// dialog.
		Cursor c = database.fetchNewSpareTimes();
		int count = c.getCount();
		c.close();
		return count;
	}

	public List<String> loadSpareTimeTitles() {
		List<String> titles = new ArrayList<String>();
		Cursor c = database.fetchNewSpareTimes();
		if (c != null) {
			if (c.getCount() > 0) {
				// Reads from the cursor's current row until it passes the last one and calls no
				// moveToFirst, so the cursor must arrive on its first row.
				while (!c.isAfterLast()) {
					titles.add(c.getString(c.getColumnIndex("title")));
					c.moveToNext();
				}
			}
			c.close();
		}
		return titles;
	}

	public void showSpareTimeDialog() {

		List<String> spareTimeList = loadSpareTimeTitles();

		// The edit entry is added last, so any index below it picks a spare-time title.
		spareTimeList.add(this.getString(R.string.EditMySpareTime));

		final String[] arr = spareTimeList.toArray(new String[spareTimeList
				.size()]);

		ItemsDialog itemsDialog = new ItemsDialog(this);

		ChoiceListener choiceListener = item -> {

			// The dialog passes the chosen index as an Integer. The id is then looked up by title,
			// so two items with the same title resolve to whatever id getSparetimeIdByTitle
			// returns for that title.
			String sparetimetitle = arr[((Integer) item).intValue()].toString();

			if (sparetimetitle.equals(assignTime.this
					.getString(R.string.EditMySpareTime))) {
				openMySpareTime();
			} else {
				origin2 = "mysparetime";

				setSelectedGoal(database
						.getSparetimeIdByTitle(sparetimetitle));

				showTimePicker("");
			}

			itemsDialog.dismiss();
		};

		itemsDialog.build(this.getString(R.string.SpareTime), arr, choiceListener).show();

	}

	int colorIndex = 0;

	// Picks a color not used before, giving up after 100 tries
	private int pickRandomColor() {
		if (usedColors == null) {
			usedColors = new ArrayList<Integer>();
		}
		Random random = new Random();
		int tries = 0;
		// Draws from five indexes, 0 to 4. Once all five are used, the loop gives up after 101
		// redraws and returns a repeated index. The value returned is the colour resource, not the
		// index.
		int nextInt = random.nextInt(5);
		while (usedColors.contains(nextInt)) {
			nextInt = random.nextInt(5);
			if (++tries > 100) {
				break;
			}
		}
		usedColors.add(Integer.valueOf(nextInt));
		return ViewUtils.getColorResource(nextInt);
	}

	/**
	 * Step number shown in the header and passed on to MySpareTime and EditAppointment; a
	 * returning editor can replace it through onActivityResult.
	 */
	String dfNumbering = "4";

	public void openMySpareTime() {
		Intent i = new Intent(this, MySpareTime.class);
		Bundle b = new Bundle();
		b.putString("parent", "mySpareTime");
		b.putString("origin", "DF_Edit");
		b.putString("dfNumbering", dfNumbering);
		i.putExtras(b);
		startActivity(i);
	}

	public void openEditOccurrence(String _id, String parentRowId, String instanceStart,
			String instanceEnd, String title, String allDay, String calendarID,
			String event_timezone, String description) {
		// Refreshes selectedCalendarId and the day bounds from the current fields before they are
		// put in the extras.
		updateDateString();
		Intent i = new Intent(this, EditOccurrence.class);
		Bundle b = new Bundle();
		// In day mode the editor gets the instance's times and calendar data; otherwise it gets
		// only the row id.
		if (isDayMode) {
			b.putString("instance_start", instanceStart);
			b.putString("instance_end", instanceEnd);
			b.putString("strTitle", title);
			b.putString("ALL_DAY", allDay);
			b.putString("appointment_rowid", parentRowId);
			b.putString("calendarID", calendarID);
			b.putString("event_timezone", event_timezone);
			b.putString("description", description);
		} else {
			b.putString("RowId", _id);
		}
		b.putString("currDateString", this.selectedCalendarId);
		b.putString("origin", "taskCal");
		i.putExtras(b);
		startActivityForResult(i, 23);
	}

	public void onAppointmentClick(String _id, String notes, String type, boolean shortClick) {
		openEditAssignedTime(_id);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The orientation comes from preferences and is applied before the layout is set.
		setRequestedOrientation(prefs.getOrientationCode());
		
		setupContentView();

		DisplayMetrics displaymetrics = new DisplayMetrics();

		this.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

		origin = "DF";

		// Pixel sizes need density, so they are computed here, before any grid is built.
		hourHeight = dpToPx(hourHeightDp);

		leftPadding = dpToPx(30);

		goalTitles = new ArrayList<String>();
		goalIds = new ArrayList<String>();

		// findViews must come before setupSpareTimeButton, which attaches a listener to the button
		// found there.
		findViews();
		
		// May open the spare-time dialog right away when the starting intent asks for it.
		handleIntentAction();

		setupFinishCallback();

		initDfNumbering();

		setupSpareTimeButton();

	}

	public void setupContentView() {
		setContentView(R.layout.assigntime);

		ViewUtils.setBulletText(this, R.string.AssignTime);

		findViewById(R.id.llContainer).setBackgroundResource(R.drawable.gradient_royal_blue1);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.optionsmenu_assigntime, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.editFocus) {
			editFocus();
		}
		return true;
	}

	@Override
	public void onPause() {
		super.onPause();
		overridePendingTransition(android.R.anim.fade_in,
			android.R.anim.fade_out);
	}

	@Override
	public void onResume() {
		super.onResume();
		overridePendingTransition(android.R.anim.fade_in,
				android.R.anim.fade_out);
		
		// Rebuilds everything each time the activity comes back, including after an editor started
		// for a result has closed.
		refreshAll();

	}

	public void setupSpareTimeButton() {

		spareTimeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				origin2 = "mysparetime";
				int sparetimecnt = getSpareTimeCount();

				if (sparetimecnt == 0) {
					openMySpareTime();
				} else {
					showSpareTimeDialog();
				}
			}
		});
	}

	@Override
	public void openEditAppointment(String _id) {
		Intent i = new Intent(this, EditAppointment.class);
		Bundle b = new Bundle();
		b.putString("RowId", _id);
		b.putString("currDateString", this.selectedCalendarId);
		b.putString("origin", "DFassignTime");
		b.putString("dfNumbering", dfNumbering);

		i.putExtras(b);
		startActivityForResult(i, 23);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Request code 23 is shared by all three editors. Only the dfNumbering extra is read here;
		// the screen itself is rebuilt by onResume.
		if (requestCode == 23) {
			if (resultCode == RESULT_OK) {
				
				if (data != null && data.hasExtra("dfNumbering"))
					dfNumbering = data.getStringExtra("dfNumbering");

			}
				
		}
	}

	private void setupFinishCallback() {

		StartMyDayBar.bindNextButton(this, new ChoiceListener() {
			@Override
			public void onChoice(Object item) {
				goToToDoList();
			}
		});
	}

	private void initDfNumbering() {
		HeaderStyler.setNumberingText(this, dfNumbering);
	}

	public void goToToDoList() {
		// Records in preferences that this step was shown, then replaces this activity with the
		// to-do list.
		prefs.setAssignTimeShown();
		startActivity(new Intent(this, ToDoList.class));
		finish();
	}

	public void goBackToToDoList() {
		goToToDoList();
	}

	long currentTimeMillis;
	
	String dayStart;
	String dayEnd;

	int currentDay, currentYear, currentMonth, currentHour, currentMinute;

	String selectedCalendarId;


	public void updateDateString() {
		// Builds the snapshot's date and time as "yyyy-MM-dd HH:mm:ss" text from the current
		// fields with a zero offset; the editors receive it as currDateString.
		this.selectedCalendarId = DateTimeUtils.formatWithMinuteOffset(currentYear, currentMonth, currentDay, currentHour, currentMinute, 0, 0, "yyyy-MM-dd HH:mm:ss");
		currentTimeMillis = (new Date()).getTime();
		dayStart = DateTimeUtils.getTodayStartString();
		dayEnd = DateTimeUtils.getTodayEnd();
	}

	public int getCurrentHour() {
		// Reloads the fields from the snapshot calendar first, so the value is the snapshot hour,
		// not a live one.
		loadCurrentDate();

		return currentHour;
	}

	public int getCurrentTotalMinutes() {
		
		loadCurrentDate();

		return (currentHour * 60) + currentMinute;
	}

	public int findEarliestStartHour() {
		// Refills appointmentStartTimes from the database on each call.
		loadAppointmentsFromDb();

		int mHour = this.currentHour;

		Iterator<String> i = appointmentStartTimes.iterator();
		while (i.hasNext()) {
			String startString = i.next();
			int h = Integer.parseInt(startString.substring(0, 2));

			// mHour ends up as the hour of the last start in list order that lies before
			// currentHour, or currentHour if none does. Starts "07:00" then "05:30" with current
			// hour 10 give 5; in the reverse order they give 7.
			if (h < currentHour)
				mHour = h;

		}

		return mHour;
	}

	public int[] computeHourRange2(List<Task2> appointmentList) {
		
		List<String> times = new ArrayList<String>();

		Iterator<Task2> i = appointmentList.iterator();
		Task2 mItem;
		while (i.hasNext()) {
			mItem = i.next();
			String startTime = mItem.startTime;
			String endTime = mItem.endTime;

			times.add(startTime);
			times.add(endTime);

			// AllDay
			if (mItem.allDay) {
				times.add(defaultStartTime);
				times.add(defaultEndTime);
			}

		}

		int minHour = 25;
		int maxHour = -1;

		// An empty list gives the range 6 to 24.
		if (!times.isEmpty()) {
			Iterator<String> timeIterator = times.iterator();
			while (timeIterator.hasNext()) {
				String time = timeIterator.next();

				int hour = Integer.parseInt(time.substring(0, 2));

				if (hour < minHour)
					minHour = hour;

				if (hour > maxHour)
					maxHour = hour;
			}
		} else {
			minHour = 6;
			maxHour = 24;

		}

		// A single-hour range is widened by one hour on each side, so 9 to 9 becomes 8 to 10.
		if (minHour == maxHour) {
			minHour--;
			maxHour++;
		}

		int[] range = new int[2];
		range[0] = minHour;
		range[1] = maxHour;

		return range;
	}

	public int hourToY(int hour) {
		// Each hour step adds the slot height plus one pixel, and one more pixel is added at the
		// end. With startHourView 6, hourHeight 100 and hour 9: 3 × 100 + 4 = 304.
		float fY = ((hour - startHourView));
		float fY2 = hourHeight * fY;
		return (int) Math.ceil(fY2 + (fY + 1));
		
	}
	
	public int minutesToHeight(int minutes) {

		// Adds one pixel per hour for the dividers and rounds up. At hourHeight 100, 30 minutes
		// give 50 + 0.5, which becomes 51.
		float hours = minutes / 60f;
		float contentPart = hourHeight * hours;

		float h = contentPart + hours;

		int h2 = (int) Math.ceil(h);
		return h2;
	}

	public int minutesToTopMargin(int minutes, int hour) {

		// Uses one slot plus a 1dp divider per hour. With startHourView 6, 09:30 (570 minutes)
		// gives 3.5 hours; at density 2 that is 102 × 3.5 = 357 px. A start of 0 returns 0 at
		// once.
		float hours = (minutes - (startHourView * 60)) / (float) 60;

		int mTop = 0;

		if (minutes == 0) {
			mTop = 0;

		} else {
			mTop = Math.round(dpToPx(hourHeightDp + 1) * hours);

		}

		return mTop;
	}

	public void scrollToY(final int y) {

		// Posted so the scroll runs after the new content has been laid out. The horizontal offset
		// is kept and only y changes.
		scrollView.post(new Runnable() {
			@Override
			public void run() {

				int y2 = scrollView.getScrollX();

				scrollView.smoothScrollTo(y2, y);

			}
		});

	}
		
	ScrollView scrollView;

	public void snapshotDate() {

		// Replaces the inherited calendar with the present moment. loadCurrentDate and everything
		// based on current* read this one snapshot until the next refresh.
		calendar = Calendar.getInstance();

		this.loadCurrentDate();
		this.savedYear = currentYear;
		this.savedMonth = currentMonth;
		this.savedDay = currentDay;

		this.updateDateString();

	}

	LinearLayout goalContainer;

	private boolean hasGoal(String goalId) {
		return goalIds.contains(goalId);
	}

	public boolean loadGoalsFromDb() {
		// Clear ArrayLists
		goalTitles = new ArrayList<String>();
		goalIds = new ArrayList<String>();

		String timeString = DateTimeUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss", false);
		// Passes the same timestamp as both bounds, to find goals assigned at this moment; each
		// hit's parent goal supplies the title and id.
		Cursor c = database.fetchGoalsAssignedAt(timeString, timeString);
		boolean hasGoal;

		if (c.getCount() > 0) {

			while (!c.isAfterLast()) {
				String goalParentId;
				goalParentId = c.getString(c.getColumnIndex("parent"));

				Cursor c1 = database.getGoalById(goalParentId);
				// A parent goal that cannot be found is skipped, but hasGoal still becomes true
				// below; showGoalButtons checks the list size for that case.
				if (c1.getCount() > 0) {
					String goalTitle = c1.getString(c1.getColumnIndex("title"));
					goalTitles.add(goalTitle);
					goalIds.add(goalParentId);
				}
				c1.close();

				c.moveToNext();
			}

			hasGoal = true;
		} else {
			hasGoal = false;
		}
		c.close();

		String auto = "3";
		Cursor c2 = database.fetchGoalsByType(auto);

		if (c2 != null) {

			if (c2.getCount() > 0) {

				while (!c2.isAfterLast()) {
					String goalTitle, gID;
					goalTitle = c2.getString(c2.getColumnIndex("title"));

					gID = c2.getString(c2.getColumnIndex("_id"));

					// Goals of type "3" are appended only if their id is not already listed, so
					// they cannot repeat a goal found above.
					if (!hasGoal(gID)) {
						goalTitles.add(goalTitle);
						goalIds.add(gID);
					}

					c2.moveToNext();
				}
				hasGoal = true;
			}
			c2.close();

		}

		return hasGoal;

	}

	List<String> appointmentStartTimes = new ArrayList<String>();
	List<String> appointmentEndTimes = new ArrayList<String>();

	List<String> appointmentIds = new ArrayList<String>();
	List<String> goalTitles = new ArrayList<String>();

	public void loadAppointmentsFromDb() {

		appointmentIds.clear();
		appointmentStartTimes.clear();
		appointmentEndTimes.clear();

		String whichCal = "all";

		Cursor c = database.getAssignedTimes(whichCal);

		if (c != null) {

			if (c.getCount() > 0) {

				while (!c.isAfterLast()) {
					String startTime;
					startTime = c.getString(c.getColumnIndex("starttime"));
					// Times are converted to time-of-day text; findEarliestStartHour parses the
					// first two characters as the hour.
					startTime = DateTimeUtils.formatTimeOfDayUtc(startTime);

					String endTime;

					endTime = c.getString(c.getColumnIndex("endtime"));
					endTime = DateTimeUtils.formatTimeOfDayUtc(endTime);

					String goalId = c.getString(c.getColumnIndex("goalID"));
					String rowId = c.getString(c.getColumnIndex("_id"));

					// An assigned time is kept only if its goal still exists. The three lists are
					// filled together, so one index names one row.
					Cursor g = database.getGoalById(goalId);
					if (g != null) {
						if (g.getCount() > 0) {
							appointmentIds.add(rowId);
							appointmentStartTimes.add(startTime);
							appointmentEndTimes.add(endTime);

						}

						g.close();
					}

					c.moveToNext();
				}

			}
			c.close();

		}

	}

	public void loadCurrentDate() {
		Calendar cal = calendar;
		currentDay = cal.get(Calendar.DAY_OF_MONTH);
		currentYear = cal.get(Calendar.YEAR);
		// Calendar.MONTH is zero-based, and updateDateString passes it on in that form.
		currentMonth = cal.get(Calendar.MONTH);
		currentHour = cal.get(Calendar.HOUR_OF_DAY);
		currentMinute = cal.get(Calendar.MINUTE);

	}

	public void findViews() {
		goalContainer = (LinearLayout) findViewById(R.id.llWrapper);
		scrollView = (ScrollView) findViewById(R.id.svCal);
		appContainer = (LinearLayout) findViewById(R.id.llAppContainer);

		spareTimeButton = (Button) findViewById(R.id.btnSpareTime);

	}

	public void handleIntentAction() {

		action = getIntent().hasExtra("action") ? getIntent().getExtras()
				.getString("action") : "";

		if (action.equals("showSpareTimeDialog")) {
			showSpareTimeDialog();
		}

		if (getIntent().getExtras() != null) {
			// Removing the extra means later reads of the same Intent no longer ask for the
			// dialog.
			getIntent().removeExtra("action");
		}

	}

	public View inflateGoalRow() {
		return inflater.inflate(R.layout.assigntime_buttonrow, null);
	}

	public void showGoalButtons() {

		// With no goals of either kind the activity moves on to the to-do list and finishes.
		if (!loadGoalsFromDb())
		{
			goBackToToDoList();
			return;
		}

		int goalSize = goalTitles.size();
		if (goalSize == 0) {
			goBackToToDoList();
			return;

		}

		goalContainer.removeAllViews();

		// Two goals per row
		while (goalTitles.size() != 0) {

			View buttonRow = inflateGoalRow();

			goalContainer.addView(buttonRow);

			TextView txtTitle1 = (TextView) buttonRow
					.findViewById(R.id.txtGoal1);
			TextView txtTitle2 = (TextView) buttonRow
					.findViewById(R.id.txtGoal2);
			final View btn1 = (View) buttonRow
					.findViewById(R.id.btnGoal1);
			final View btn2 = (View) buttonRow
					.findViewById(R.id.btnGoal2);

			int color;
			// Each row's first button must differ in colour from the previous row's second button
			// (colorIndex), and the second must differ from the first.
			do {
				color = pickRandomColor();
			} while (color == colorIndex);

			int oldColor = color;
			colorIndex = color;

			btn1.setBackgroundResource(color);

			do {
				color = pickRandomColor();
			} while (color == oldColor);

			colorIndex = color;

			btn2.setBackgroundResource(color);

			// With three goals, the first row shows goals 0 and 1, and the second shows goal 2
			// with its second button hidden.
			if (goalTitles.size() >= 2) {
				txtTitle1.setText(goalTitles.get(0));
				bindGoalTouch(btn1, goalIds.get(0), oldColor);

				txtTitle2.setText(goalTitles.get(1));
				bindGoalTouch(btn2, goalIds.get(1), color);

			}

			if (goalTitles.size() == 1) {
				txtTitle1.setText(goalTitles.get(0));
				bindGoalTouch(btn1, goalIds.get(0), oldColor);

				btn2.setVisibility(View.INVISIBLE);
			}

			// One or two titles are taken off the front of the lists on each pass, which is what
			// ends the loop.
			goalTitles.remove(0);
			goalIds.remove(0);

			if (goalTitles.size() > 0) {

				goalTitles.remove(0);
				goalIds.remove(0);
			}
		}

	}

	public String createAssignedTime() {
		String timeString;

		updateStartTime();

		// New assigned times last 120 minutes from the start, and origin2 decides the stored
		// origin.
		updateEndTime(120);

		timeString = saveAssignedTime(origin2);

		return timeString;
	}

	/**
	 * The start is stored with today's date; an end earlier than the start gets the next day's
	 * date. The row id is the insert id as a string and is
	 * queued for cloud sync.
	 */
	public String saveAssignedTime(String origin) {

		String rowId;

		startTimeString = DateTimeUtils.formatTimeOfDay(startTimeString);
		endTimeString = DateTimeUtils.formatTimeOfDay(endTimeString);

		String dateString = DateTimeUtils.formatCurrentDate("yyyy-MM-dd", true);

		String timeString2 = dateString + " " + startTimeString + ":00";
		String endDateString = dateString;
		// Zero-padded HH:mm text compares in time order, so "00:30" < "22:30" marks an end on the
		// next day. The month is reduced by one because Calendar months are zero-based, and the
		// day is passed plus one.
		if (endTimeString.compareTo(startTimeString) < 0) {
			endDateString = DateTimeUtils.formatCalendarFields(
					Integer.parseInt(dateString.substring(0, 4)),
					Integer.parseInt(dateString.substring(5, 7)) - 1,
					Integer.parseInt(dateString.substring(8, 10)) + 1, 0, 0, 0, "yyyy-MM-dd");
		}
		String timeString3 = endDateString + " " + endTimeString + ":00";

		// The row is stored under selectedGoal, which must be set before this call.
		long longRowId = database.insertAssignedTime(this.selectedGoal, timeString2, timeString3,
				origin);
		rowId = Long.toString(longRowId);
		cloudSync.pushCloudChange(rowId, CloudSync.SyncTable.ASSIGNEDTIME);

		return rowId;
	}

	public void setSelectedGoal(String selectedID) {
		this.selectedGoal = selectedID;
	}

	public void bindGoalTouch(final View btn, final String id, final int mColor) {

		btn.setOnTouchListener(new TouchFeedbackListener(new ChoiceListener() {
			@Override
			public void onChoice(Object item) {
				// A goal tap sets the origin and goal, moves the default time to the next full
				// hour, and only then opens the picker.
				origin2 = "goal";
				setSelectedGoal(id);
				setDefaultTime();
				showTimePicker("");
			}
		}, mColor, R.drawable.bg_shape_app_red_newlight));
	}

	public void setupAppContainer() {
		appContainer = (LinearLayout) findViewById(R.id.llAppContainer);

		appContainer.removeAllViews();

		// A fresh RelativeLayout on each refresh discards the old blocks. The grid is its first
		// child, so entry blocks added later draw over it; hourGrid must already be built.
		dayLayout = new RelativeLayout(this);

		appContainer.addView(dayLayout);
		dayLayout.addView(hourGrid);
	}

	public void refreshGoals() {

		showGoalButtons();

	}

	@Override
	public void resetDateToToday() {
		Calendar cal = Calendar.getInstance();
		year = cal.get(Calendar.YEAR);
		month = cal.get(Calendar.MONTH);
		day = cal.get(Calendar.DAY_OF_MONTH);
	}

	int accumulatedHeight = 0;

	private int dpToPx(int dp) {
		// Adding 0.5 before truncating rounds to the nearest pixel: 30dp at density 2.625 gives
		// 79.25, which becomes 79.
		return (int) ((dp * density) + 0.5f);
	}

	private View createSpacer(int hHour) {
		LinearLayout linLay = new LinearLayout(this);
		linLay.setOrientation(LinearLayout.VERTICAL);

		LinearLayout.LayoutParams lpDividerTop = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, hHour);
		linLay.setLayoutParams(lpDividerTop);
		linLay.setBackgroundResource(R.color.blue);

		return linLay;
	}

	private View createHourLabel(int height, int hour) {
		LinearLayout linLay = new LinearLayout(this);
		linLay.setOrientation(LinearLayout.VERTICAL);

		LinearLayout.LayoutParams lpDividerTop = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, height);
		linLay.setLayoutParams(lpDividerTop);
		linLay.setBackgroundResource(R.color.white);
		linLay.setPadding(dpToPx(2), 0, 0, 0);
		linLay.setGravity(Gravity.BOTTOM);

		// The label at the bottom of a slot shows the following hour
		TextView tv = new TextView(this);
		// The last slot, hour 23, gets no label, since there is no hour 24 to show.
		if (hour < 23) {
			tv.setText(Integer.toString(hour + 1));
		}
		tv.setTextColor(Color.BLACK);
		tv.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		linLay.addView(tv);

		return linLay;
	}

	private View createHourGrid() {
		LinearLayout linLay = new LinearLayout(this);
		linLay.setOrientation(LinearLayout.VERTICAL);

		LinearLayout.LayoutParams lpDividerTop = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		linLay.setLayoutParams(lpDividerTop);

		accumulatedHeight = 0;

		int startHour = startHourView;
		int endHour2 = endHour;

		int dividerMargin = dpToPx(1);

		// The bounds are inclusive, so startHourView 6 and endHour 23 give 18 slots, each made of
		// a label and a 1dp divider.
		for (int i = 0; i <= endHour2 - startHour; i++) {
			View v = createHourLabel(hourHeight, startHour);
			linLay.addView(v);
			accumulatedHeight += hourHeight;

			View divView = createSpacer(dividerMargin);
			linLay.addView(divView);

			accumulatedHeight += dividerMargin;
			startHour++;
		}

		return linLay;
	}

	public void refreshAll() {

		// Goals are rebuilt first and use their own timestamp; snapshotDate must come before
		// buildDayView and updateStartHourRange, and the grid must be built before
		// setupAppContainer adds it.
		isDayMode = prefs.getUseCalendarInstances();
		refreshGoals();

		snapshotDate();

		buildDayView();

		updateStartHourRange();

		hourGrid = createHourGrid();

		setupAppContainer();

		appContainer.setVisibility(View.VISIBLE);

		// The appointments need the measured grid size
		hourGrid.post(new Runnable() {
			@Override
			public void run() {
				// Width and height are zero until the first layout pass, and every block's width
				// and the indicator's width depend on gridWidth.
				gridWidth = hourGrid.getWidth();
				gridHeight = hourGrid.getHeight();
				layoutAppointments();
			}
		});

	}
}
