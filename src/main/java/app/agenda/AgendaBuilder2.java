/*
 * Builds the views for one day of the agenda: timed appointments placed by minute, all-day items,
 * goal deadlines, a holiday header, diary entries and birthday rows. loadAll sets the order. It
 * adds the holiday title first. Then reload queries an AppointmentListBuilder, lays out timed
 * entries with OverlapCalculator while collecting all-day ones, and adds deadlines, after which
 * the all-day items, diary entries and birthdays follow. Every finished view goes through
 * dispatch. In App mode dispatch hands the arguments to the AgendaLoadTask2. In Widget mode it
 * applies them at once through onProgressUpdate. Touch listeners write the tapped item's details
 * into shared DayView fields, and onPostExecute closes the load.
 */
package app.agenda;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selnevik.egoTimer.Settings;
import com.selnevik.egoTimer.Cal.AppointmentListBuilder;
import com.selnevik.egoTimer.Cal.CalendarController;
import com.selnevik.egoTimer.Cal.CalendarItem;
import com.selnevik.egoTimer.Cal.CalendarPanel;
import com.selnevik.egoTimer.Cal.CalendarRenderer;
import com.selnevik.egoTimerPlus.R;

import app.model.ContactInfo;
import app.model.ProfilePicture;
import app.model.TimeWindow;
import app.model.Task2;
import app.recurrence.DeadlineItem;
import app.recurrence.OverlapCalculator;
import app.ui.AnimationUtils2;
import app.ui.TouchFeedbackListener;
import app.ui.ViewUtils;
import app.util.AppSettings;
import app.util.DateTimeUtils;
import app.callback.Callback;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.TimeZone;

public class AgendaBuilder2 {
	/**
	 * Shared day state: the touch listeners write selection fields here, and its containers
	 * (dayContainer, touchLayout, bottomLayout, entryLayout) receive the built views.
	 */
	public com.selnevik.egoTimer.Cal.DayView calState;

	/**
	 * Task that dispatch publishes through in App mode. The Widget constructor leaves it null,
	 * which is why addBirthdays null-checks it before asking about cancellation.
	 */
	AgendaLoadTask2 callback;

	/**
	 * Replaced with a new builder on every reload, so entries never carry over between loads.
	 */
	com.selnevik.egoTimer.Cal.AppointmentListBuilder appointments;

	public com.selnevik.egoTimer.Cal.CalendarRenderer calView;

	/**
	 * True from init, when a DayView is present, until onPostExecute. While it is true in App
	 * mode, updateHeaderImage shows the loading icon instead of the normal day icon.
	 */
	boolean ready;

	/**
	 * Date string of the loaded day, set by reload and passed by addYellowItems as both the start
	 * and end of the deadline query.
	 */
	String formattedDate;

	/**
	 * Chooses between the rounded vertical item style and the horizontal style with a colour
	 * strip. It also picks which pressed background the touch listeners use.
	 */
	boolean verticalLayout = true;

	/**
	 * Attached as the view tag by addAppointmentToView, so a view can be traced back to its row id
	 * and item type.
	 */
	public class AppointmentTag {

		public String id;

		public String type;

	}

	boolean darkTheme = false;

	/**
	 * Minimum height in pixels of a timed row: the text height at the daily font size plus px5Min,
	 * computed in init. Shorter items are stretched to it in layoutAppointments.
	 */
	int rowHeight;

	int fontSize;

	StringBuffer buff = new StringBuffer();

	/**
	 * Left margin in pixels for timed items (px25Min). It is subtracted from columnWidth to get
	 * the usable width.
	 */
	int leftOffset = 0;

	/**
	 * App delivers views through the load task. Widget applies them directly and skips the holiday
	 * title, diary and birthday sections.
	 */
	enum HostMode {
		App, Widget
	}

	HostMode mode = HostMode.App;

	/**
	 * Three quarters of the panel width. For example, a panelWidth of 800 gives 600, and with
	 * leftOffset 25 leaves 575 pixels for items.
	 */
	int columnWidth = 0;

	AgendaCallback listener;

	/**
	 * Filled by layoutAppointments with items it treats as all-day, then sorted and turned into
	 * header rows by addAllAppointments.
	 */
	List<Task2> allDayItems;

	/**
	 * View id given to the birthday ImageView, so onProgressUpdate can find it inside the
	 * dispatched birthday row.
	 */
	int imageViewId;

	/**
	 * Widget constructor. It has no task, listener or filter list, so dispatch routes every view
	 * straight into onProgressUpdate.
	 */
	public AgendaBuilder2(com.selnevik.egoTimer.Cal.DayView cal, com.selnevik.egoTimer.Cal.CalendarRenderer cc, float scaleFactor) {
		this.allDayItems = new ArrayList<Task2>();
		this.columnWidth = 0;
		this.imageViewId = 92;

		calState = cal;
		calView = cc;
		HostMode hMode = HostMode.Widget;
		this.mode = hMode;

		// Same column width rule as reload: three quarters of panelWidth.
		columnWidth = cc.panelWidth * 3 / 4;
		leftOffset = cc.px25Min;

		selectedIndex = -1;
		hasSelection = false;
		this.mode = hMode;

		this.init();

	}

	/**
	 * App constructor. Views are published through t, and callb is told when the load finishes.
	 */
	public AgendaBuilder2(com.selnevik.egoTimer.Cal.DayView cal, com.selnevik.egoTimer.Cal.CalendarRenderer cc, List<String> filterList, AgendaCallback callb,
			AgendaLoadTask2 t) {

		this.mode = HostMode.App;
		this.allDayItems = new ArrayList<Task2>();
		this.columnWidth = 0;
		this.imageViewId = 92;
		this.calState = cal;
		this.calView = cc;

		this.mode = HostMode.App;

		this.filterList = filterList;

		leftOffset = cc.px25Min;
		columnWidth = cc.panelWidth * 3 / 4;

		callback = t;
		listener = callb;

		this.mode = HostMode.App;
		this.init();
	}

	/**
	 * Orders tasks by Task2.compareByTitle. sortByTime uses it, so all-day rows come out in that
	 * order, not by start time.
	 */
	class AppointmentComparator implements Comparator<Task2> {

		public int compare(Task2 arg0, Task2 arg1) {

			return arg0.compareByTitle(arg1);

		}

	}

	/**
	 * container is the outer layout with id 94. contentView is the view whose background the touch
	 * listener swaps: container itself in vertical style, the inner line (id 97) in horizontal
	 * style.
	 */
	class AppointmentViews {
		LinearLayout container;
		View contentView;
	}

	/**
	 * Touch handler for assigned-time rows. Every touch event records the row in the DayView: kind
	 * 1 for "assignedTime", kind 2 for any other type such as "assignedTimeST". hour receives the
	 * item's visible height in minutes from layoutAppointments.
	 */
	private void setAppointmentTouch(View m, final com.selnevik.egoTimer.Cal.DayView cal, final Task2 a, final int hour) {

		// Id 94 is the inner content layout built by createAssignedTimeLayout. Its background
		// gives the pressed feedback.
		View updateLayout = m.findViewById(94);

		final View fmLayout = updateLayout;

		m.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				cal.selectedView = v;
				cal.rowId = a.id;
				cal.parentId = hour;
				cal.notes = a.notes;

				if (a.type.equals("assignedTime")) {
					cal.kind = 1;
				} else {
					cal.kind = 2;
				}

				// Highlighted only while the action is ACTION_DOWN. Any later event, including
				// move, clears the background to none.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					fmLayout.setBackgroundResource(Settings.getOrangeBackground());
				} else {
					fmLayout.setBackgroundResource(0);
				}
				// Returning false leaves the event unconsumed, so other touch handling on the view
				// still runs.
				return false;
			}
		});

	}

	/**
	 * Sorts in place and returns the same list instance.
	 */
	private List<Task2> sortByTime(List<Task2> actList) {
		Collections.sort(actList, new AppointmentComparator());

		return actList;
	}

	/**
	 * Adds an all-day item as a header row with the item's text colour and background. Touch
	 * records it as origin "1", and as kind 3 with occurrence details when its type is
	 * "Occurrence", otherwise kind 0.
	 */
	private void addAppointmentView(final Task2 a) {

		final View m = createHeaderView(a.title, a.reminder.textColor);
		RelativeLayout.LayoutParams rellp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

		rellp.bottomMargin = calView.px2Min;
		m.setLayoutParams(rellp);

		// b is assigned only after setBackground succeeds. On failure the row shows OrangeRed and
		// b stays null, and that null is what the listener restores on release.
		Drawable b = null;
		try {

			m.setBackground(a.reminder.res);
			b = a.reminder.res;

		} catch (Exception e) {

			e.printStackTrace();

			m.setBackgroundResource(R.color.OrangeRed);
		}

		final Drawable bb = b;

		m.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				calState.selectedView = v;
				calState.rowId = a.id;
				calState.origin = "1";// 0 === appointment, 1-- goal list

				if (a.type.equals("Occurrence")) {
					calState.kind = 3;
					calState.title = a.title;
					calState.occurrenceId = a.parentId;
					calState.startDate = a.sortKey;
					calState.endDate = a.listName;

					calState.calendarId = a.owner;
					calState.timezone = a.timezone;
					calState.description = a.source;

				} else {
					calState.kind = 0;
				}

				calState.selectedBackground = bb;

				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					if (verticalLayout)
						m.setBackgroundResource(R.drawable.bg_shape_roundedapp_pressed);
					else
						m.setBackgroundResource(R.drawable.gradient_orange_alpha);
				} else {
					m.setBackground(bb);
				}
				return false;
			}
		});

		// toTouchLayout is true, so addAppointmentToView puts this row in touchLayout instead of
		// the timed dayContainer.
		dispatch(m, null, true, a.id, a.type, RowType.Appointments);

	}

	/**
	 * Must run after reload, because layoutAppointments is what fills allDayItems.
	 */
	private void addAllAppointments() {
		allDayItems = sortByTime(allDayItems);
		for (Task2 a : allDayItems) {

			addAppointmentView(a);

		}

	}

	/**
	 * Birthday rows, including the empty placeholder, are appended to bottomLayout.
	 */
	private void addToMainLayout(View m) {

		calState.bottomLayout.addView(m);

	}

	/**
	 * Clears entryLayout before adding, so only the last diary view dispatched stays visible. With
	 * three entries, only the third remains.
	 */
	private void showInPanel(View m) {

		calState.entryLayout.removeAllViews();

		calState.entryLayout.addView(m);

		calState.entryLayout.setVisibility(View.VISIBLE);

	}

	/**
	 * Holiday header row on the holiday colour. A tap sets holidayTapped and opens the holiday
	 * settings through TouchFeedbackListener, which switches to OrangeRed while pressed.
	 */
	private void addHolidayView(String title, final String id) {

		final View m = createHeaderView(title, Color.WHITE);
		RelativeLayout.LayoutParams rellp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

		rellp.bottomMargin = calView.px2Min;
		m.setLayoutParams(rellp);

		int p = calView.px2Min;
		m.setPadding(p, 0, p, 0);

		m.setBackgroundResource(R.color.holiday);

		Callback l = new Callback() {
			@Override
			public void call(Object v) {
				calState.holidayTapped = true;
				calView.settingsHolder.openHolidays();
			}
		};

		int normalColor = R.color.holiday;
		int pressedColor = R.color.OrangeRed;

		m.setOnTouchListener(new TouchFeedbackListener(l, normalColor, pressedColor));
		dispatch(m, null, true, id, "holiday", RowType.Appointments);

	}

	/**
	 * While a load is running in App mode (ready true), shows the loading icon, using the today
	 * variant when the day is highlighted. Otherwise, including in every Widget call, asks the
	 * renderer to update the icon for the selected cell.
	 */
	private void updateHeaderImage() {
		if (ready && mode != HostMode.Widget) {
			if (calState.isHighlighted()) {
				calView.dayImageView.setImageResource(Settings.getCalendarLoadingTodayRes(calView.isTaskMode));
			} else {

				calView.dayImageView.setImageResource(Settings.getCalendarLoadingRes(calView.isTaskMode));

			}
		} else {

			calView.updateIcon(calView.isSelectedCell(calState.year, calState.dayOfYear));
		}
	}

	/**
	 * Argument layout, read by position in onProgressUpdate: view, RelativeLayout params or null,
	 * touch-layout flag, id, type and RowType. BirthdayImage calls add an ImageKind and a Bitmap
	 * or null.
	 */
	private void dispatch(Object... args) {

		if (mode == HostMode.App) {
			callback.publishUpdate(args);
		} else if (mode == HostMode.Widget) {
			onProgressUpdate(args);
		}
	}

	/**
	 * Measures with EXACTLY specs and lays the view out at the origin, so it has its final size
	 * before it is attached.
	 */
	private void measureView(View m, int width, int height) {

		m.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));

		m.layout(0, 0, m.getMeasuredWidth(), m.getMeasuredHeight());

	}

	/**
	 * Picks the photo source in order: with a url, the cache first and then a download; without
	 * one, the contact photo looked up by tag. When neither yields a bitmap it falls back to the
	 * Dummy image. Each path dispatches exactly one BirthdayImage update for row m.
	 */
	private void loadBirthdayImage(RelativeLayout m, ProfilePicture info) {
		Bitmap b;
		if (DateTimeUtils.isNotEmpty(info.url)) {
			b = ProfilePicture.loadCachedPicture(calView.context, info.url);

			if (b == null) {
				b = ProfilePicture.downloadPicture(info.url, ProfilePicture.PictureSize.NORMAL);
			}

			if (b != null) {
				dispatch(m, null, false, info.name, info.type, RowType.BirthdayImage, ImageKind.Bitmap, b);
			} else {
				dispatch(m, null, false, info.name, info.type, RowType.BirthdayImage, ImageKind.Dummy, null);
			}
		} else {

			if (DateTimeUtils.isNotEmpty(info.tag)) {
				b = ContactInfo.getContactPhoto(calView.context, info.tag);
				if (b != null) {
					dispatch(m, null, false, info.name, info.type, RowType.BirthdayImage, ImageKind.Bitmap, b);
				} else {
					dispatch(m, null, false, info.name, info.type, RowType.BirthdayImage, ImageKind.Dummy, null);
				}
			} else {
				dispatch(m, null, false, info.name, info.type, RowType.BirthdayImage, ImageKind.Dummy, null);
			}

		}

	}

	/**
	 * Returns the row count of the query, or 0 when the cursor is null. Each birthday dispatches
	 * its row first and then its image update, so the image lands on a row already queued.
	 */
	private int addBirthdays() {

		Cursor c = calView.dbAdapter.getBirthdaysOn(calState.dayOfMonth, calState.month + 1);
		int size = 0;
		if (c != null) {
			size = c.getCount();

			if (size > 0) {

				int cT = c.getColumnIndex("title");
				int ID = c.getColumnIndex("_id");
				int cDY = c.getColumnIndex("birthday_year");
				int fH = c.getColumnIndex("facebook_id");

				int maID = c.getColumnIndex("contact_id");
				int cpID = c.getColumnIndex("contact_cp_id");
				int cType = c.getColumnIndex("type");

				// A cancelled task stops the loop. The rows already dispatched stay, and size
				// still reports the full count.
				while (!c.isAfterLast()) {

					if (callback != null && callback.isCancelled()) {
						c.close();
						break;
					}

					ProfilePicture info = new ProfilePicture();
					info.day = calState.dayOfMonth;
					info.startDay = calState.month + 1;
					info.label = c.getString(cT);
					info.type = c.getString(cType);
					info.name = c.getString(ID);
					// The birthday_year column is parsed into endDay. createBirthdayLayout appends
					// an age only when this is positive.
					info.endDay = DateTimeUtils.parseYear(c.getString(cDY));
					info.url = c.getString(fH);
					info.tag = c.getString(maID);

					RelativeLayout m = createBirthdayLayout(info);
					dispatch(m, null, false, info.name, info.type, RowType.Birthday);
					loadBirthdayImage(m, info);
					c.moveToNext();
				}
			} else {

				// With no birthdays a blank row of px40Min is still added, so the birthday area
				// keeps its height.
				RelativeLayout m = createEmptyLayout();

				dispatch(m, null, false, "", "", RowType.Birthday);
			}

			c.close();
		}

		return size;

	}

	/**
	 * Queries diary notes between the day's start and end calendars, both formatted as "yyyy-MM-dd
	 * HH:mm:ss". With none, it still dispatches an empty diary entry so the panel is filled.
	 * Returns the row count.
	 */
	private int addDiaryEntries() {

		Calendar s = calState.getCalendar();
		Calendar e = calState.getCalendarEnd();

		String begin = DateTimeUtils.formatCalendarPattern(s, "yyyy-MM-dd HH:mm:ss");
		String end = DateTimeUtils.formatCalendarPattern(e, "yyyy-MM-dd HH:mm:ss");

		Cursor c = calView.dbAdapter.getDiaryNotesBetween(begin, end);

		int size = 0;
		if (c != null) {
			size = c.getCount();

			if (size > 0) {

				int oid = c.getColumnIndex("_id");
				int dt = c.getColumnIndex("title");
				int it = c.getColumnIndex("body");

				while (!c.isAfterLast()) {

					String id = c.getString(oid);
					String title = c.getString(dt);
					String body = c.getString(it);
					View v = calState.createDiaryEntry(title, body);
					dispatch(v, null, false, id, "", RowType.Diary);

					c.moveToNext();
				}
			} else {

				View vv = calState.createDiaryEntry("", "");
				dispatch(vv, null, false, "", "", RowType.Diary);
			}
			c.close();
		}
		return size;
	}

	/**
	 * Only the first holiday of the day is turned into a header row, even if the query returns
	 * several.
	 */
	private void addTitleEntry() {

		Cursor c = calView.dbAdapter.getHolidaysOn(calState.dayOfMonth, calState.month + 1, calState.year);
		if (c != null) {

			if (c.getCount() > 0) {

				int aA = c.getColumnIndex("_id");
				int aT = c.getColumnIndex("title");

				String id = c.getString(aA);
				String s = c.getString(aT);

				addHolidayView(s, id);
			}

			c.close();

		}

	}

	/**
	 * A row of px40Min height. A centre-cropped image sits behind a translucent band that holds
	 * the label. The image starts INVISIBLE and is faded in when its BirthdayImage update arrives.
	 */
	private RelativeLayout createBirthdayLayout(ProfilePicture info) {

		RelativeLayout m = new RelativeLayout(calView.context);

		int timeBarSizePx = calView.px40Min;

		LinearLayout.LayoutParams setSech = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, timeBarSizePx);

		setSech.topMargin = calView.px2Min;
		m.setLayoutParams(setSech);

		RelativeLayout.LayoutParams imgLp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, timeBarSizePx);
		ImageView img = new ImageView(calView.context);

		img.setId(imageViewId);
		img.setScaleType(ImageView.ScaleType.CENTER_CROP);
		img.setVisibility(View.INVISIBLE);
		m.addView(img, imgLp);

		LinearLayout m2 = new LinearLayout(calView.context);

		RelativeLayout.LayoutParams m2Lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

		m2Lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		m2Lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		m2.setLayoutParams(m2Lp);

		int p = calView.px2Min;
		m2.setPadding(p, p, p, p);

		m2.setBackgroundResource(R.color.alpha57);
		m2.setGravity(Gravity.CENTER);

		TextView m2_TV = new TextView(calView.context);

		String h = info.label;

		if (info.endDay > 0) {

			// The age comes from ProfilePicture.adjustedDayIndex for the shown year and month, and
			// is only appended when positive. For example, "Anna" with age 30 becomes "Anna (30)".
			int age = ProfilePicture.adjustedDayIndex(info, calState.year, calState.month);
			if (age > 0)
				h = h + " (" + (age) + ")";

		}

		m2_TV.setText(h);

		m2_TV.setGravity(Gravity.CENTER);
		m2_TV.setTextColor(Color.WHITE);
		m2_TV.setTypeface(calView.typefaceBold);
		// Larger text (12sp instead of 10sp) in task mode.
		m2_TV.setTextSize(TypedValue.COMPLEX_UNIT_SP, calView.isTaskMode ? 12 : 10);

		m2.addView(m2_TV);

		m.addView(m2);
		return m;
	}

	private RelativeLayout createEmptyLayout() {

		RelativeLayout m = new RelativeLayout(calView.context);

		int timeBarSizePx = calView.px40Min;

		LinearLayout.LayoutParams setSech = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, timeBarSizePx);

		setSech.topMargin = calView.px2Min;
		m.setLayoutParams(setSech);

		return m;
	}

	/**
	 * Called by both constructors. It needs calView to be set first.
	 */
	private void init() {

		darkTheme = Settings.isLightTheme();

		// The rounded/vertical style preference is honoured only when useParentDisplay is set.
		// Otherwise the vertical style is forced.
		if (calView.useParentDisplay) {
			verticalLayout = calView.prefs.isShowRoundedAppointments();
		} else {
			verticalLayout = true;
		}

		if (calState != null) {
			ready = true;

			// Only the App host shows the loading header and the hint. Both hosts clear the old
			// views.
			if (mode == HostMode.App) {

				updateHeaderImage();
				calState.addHintIfNeeded();

			}
			calState.clearViews();

		}

		fontSize = calView.prefs.getFontSize(Settings.ItemType.Daily);
		// The minimum row height is the measured text height at the daily font size plus px5Min of
		// padding.
		rowHeight = ViewUtils.measureTextHeight(calView.context, fontSize, calView.typefaceRegular);

		rowHeight = rowHeight + calView.px5Min;
	}

	/**
	 * Adds goal deadlines for the loaded day as yellow header rows in touchLayout. Touch records
	 * kind 4, origin "1" and the yellow drawable as the background to restore.
	 */
	private void addYellowItems() {

		List<DeadlineItem> deadlines = appointments.loadDeadlines(formattedDate, formattedDate);

		for (final DeadlineItem dl : deadlines) {

			final View m = createHeaderView(dl.title, Color.WHITE);

			View update = m.findViewById(94);

			final View fmLayout = update;

			fmLayout.setBackgroundResource(R.drawable.gradient_yellow_newlight_dark);

			// A separate drawable instance kept as selectedBackground. The row itself is re-tinted
			// through setBackgroundResource.
			final Drawable b = calView.context.getResources().getDrawable(R.drawable.gradient_yellow_newlight_dark);

			m.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {

					calState.selectedView = v;
					calState.rowId = dl.id;
					calState.origin = "1";
					calState.kind = 4;
					calState.selectedBackground = b;

					if (event.getAction() == MotionEvent.ACTION_DOWN) {

						fmLayout.setBackgroundResource(R.drawable.gradient_orange_alpha);

					} else {

						fmLayout.setBackgroundResource(R.drawable.gradient_yellow_newlight_dark);

					}
					return false;
				}
			});

			dispatch(m, null, true, dl.id, AppointmentListBuilder.TYPE_GOAL_DEADLINE, RowType.Appointments);

		}

	}

	/**
	 * Order matters: reload must fill allDayItems before addAllAppointments consumes them. The
	 * holiday title, diary and birthdays are skipped in Widget mode and when their renderer flags
	 * are off.
	 */
	public Void loadAll(Void... params) {

		if (calState != null) {

			if (mode != HostMode.Widget && calView.showAttachments) {
				addTitleEntry();
			}

			reload();
			addAllAppointments();

			if (mode != HostMode.Widget) {
				if (calView.showStickers) {
					addDiaryEntries();
				}
				if (calView.showReminders) {
					addBirthdays();
				}
			}
		}
		return null;
	}

	List<String> filterList;

	/**
	 * Captures the current wall-clock hour and minute for the time marker.
	 */
	public void readCurrentTime() {
		Calendar cal = Calendar.getInstance();
		currentHour = cal.get(Calendar.HOUR_OF_DAY);
		currentMinute = cal.get(Calendar.MINUTE);
	}

	/**
	 * Rebuilds the day from scratch. It recomputes offsets and column width, queries entries for
	 * the DayView's year and dayOfYear, then lays them out and adds deadlines. The current time
	 * fields are refreshed here as well.
	 */
	public void reload() {

		leftOffset = calView.px25Min;

		calState.computeSteps();
		columnWidth = calView.panelWidth * 3 / 4;

		Calendar cal = Calendar.getInstance();

		currentHour = cal.get(Calendar.HOUR_OF_DAY);
		currentMinute = cal.get(Calendar.MINUTE);

		cal.set(Calendar.YEAR, calState.year);
		cal.set(Calendar.DAY_OF_YEAR, calState.dayOfYear);

		appointments = new AppointmentListBuilder(calView.dbAdapter, calView.context, CalendarItem.PanelViewType.Day);

		appointments.setFilterList(filterList);

		this.formattedDate = DateTimeUtils.formatCalendar(cal, "yyyy-MM-dd HH:mm:ss");

		if (calView.useParentDisplay) {
			TimeZone tz = cal.getTimeZone();
			long t = cal.getTimeInMillis();
			// The zone offset in milliseconds is turned into seconds for toJulianDay. For example,
			// +3600000 ms becomes 3600.
			int offset = tz.getOffset(t) / 1000;
			int day = DateTimeUtils.toJulianDay(t, offset);

			// With the parent display, entries are loaded by Julian day, using the same day as
			// both bounds. Otherwise they are refreshed by the formatted date.
			appointments.loadForDisplay(this.formattedDate, day, day, false);
		} else {
			appointments.refreshForId(this.formattedDate);
		}

		appointments.loadGoalEntries(DateTimeUtils.getUtcBeginningOfDay(cal), DateTimeUtils.formatEndOfDay(cal));

		// Installed before layout, so taps on empty space are tracked even before items are added.
		setTimeTouchListener();
		layoutAppointments();

		addYellowItems();
	}

	/**
	 * Tags the view only when an id is given. Nothing is added when
	 * CalendarController.containsHighlightedDay reports the id. Timed rows go to dayContainer,
	 * with their params when present; the rest go to touchLayout.
	 */
	public void addAppointmentToView(View m, RelativeLayout.LayoutParams rell, boolean toTouchLayout, String string1, String idEventClicked) {

		Log.e("", "addApointment_ToView in");

		if (string1 != null) {
			AppointmentTag t = new AppointmentTag();
			t.id = string1;
			t.type = idEventClicked;
			m.setTag(t);
		}

		if (!CalendarController.containsHighlightedDay(string1, calView.useParentDisplay)) {
			if (!toTouchLayout) {
				Log.e("", "addApointment_ToView in rlHolder.addView(m");
				if (rell != null)
					calState.dayContainer.addView(m, rell);
				else
					calState.dayContainer.addView(m);
			} else {

				calState.touchLayout.addView(m);

			}
		}

	}

	/**
	 * Horizontal style adds a px5Min-wide colour strip (id 95) in front of the text. Callers pass
	 * the unclamped pixel height as rowHeight2.
	 */
	public AppointmentViews createAppointmentLayout(Task2 a, boolean lessThanMinRowHeight, int rowHeight2, int ml) {

		AppointmentViews views = new AppointmentViews();

		views.container = new LinearLayout(calView.context);
		views.container.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		views.container.setId(94);

		if (verticalLayout) {
			views.container.setOrientation(LinearLayout.VERTICAL);
		} else {
			views.container.setOrientation(LinearLayout.HORIZONTAL);
		}

		if (!verticalLayout) {

			View v = new View(calView.context);
			v.setId(95);
			int h = 0;
			// When the item is shorter than the minimum row, the strip takes the raw height,
			// floored at px5Min. For example, a raw height of 3 with px5Min 5 gives 5. Otherwise
			// it fills the row.
			if (lessThanMinRowHeight) {
				if (rowHeight2 <= calView.px5Min) {
					h = calView.px5Min;
				} else {
					h = rowHeight2;
				}

			} else {
				h = LayoutParams.MATCH_PARENT;
			}
			LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(calView.px5Min, h);

			v.setLayoutParams(p);
			views.container.addView(v);

			v.setBackground(a.reminder.resShape);

		}

		TextView text = new TextView(calView.context);

		text.setTypeface(calView.typefaceRegular);
		text.setId(93);

		text.setPadding((int) calView.px2Min, 0, 0, 0);

		text.setGravity(Gravity.LEFT);

		String t = a.title;

		if (t != null) {
			text.setText(t);
		}

		text.setTextColor(a.reminder.textColor);
		text.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);

		// The item background goes on the whole container in vertical style, but only on the text
		// column in horizontal style, leaving the strip visible.
		if (verticalLayout) {

			views.container.addView(text);
			ViewUtils.setViewBackground(views.container, a.reminder.res);
			views.contentView = views.container;

		} else {

			LinearLayout line = new LinearLayout(calView.context);
			line.setId(97);

			LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			line.setLayoutParams(p);

			line.setOrientation(LinearLayout.VERTICAL);

			views.container.addView(line);

			line.addView(text);
			ViewUtils.setViewBackground(line, a.reminder.res);
			views.contentView = line;

		}

		return views;

	}

	/**
	 * Structure: outer layout, then content (id 94, which touch handlers re-tint), then text (id
	 * 93). The text is limited to two lines at the daily font size.
	 */
	public View createHeaderView(String text, int textColor) {

		LinearLayout line = new LinearLayout(calView.context);

		LinearLayout c = new LinearLayout(calView.context);
		c.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		c.setId(94);

		line.addView(c);

		TextView m = new TextView(calView.context);
		m.setTypeface(calView.typefaceRegular);
		m.setId(93);

		m.setPadding(calView.px2Min, 0, 0, 0);

		m.setGravity(Gravity.LEFT);

		if (text != null) {
			m.setText(text);
		}

		m.setMaxLines(2);
		m.setTextColor(textColor);

		m.setTextSize(TypedValue.COMPLEX_UNIT_SP, calView.prefs.getFontSize(Settings.ItemType.Daily));

		c.addView(m);

		return line;

	}

	/**
	 * Draws an open bracket from three bars: top and bottom px15Min wide and px2Min thick, and a
	 * right bar. Next to it sits a column holding a detail line (id 96, four sp smaller) above the
	 * title (id 93).
	 */
	public View createAssignedTimeLayout(boolean fromSubTasks) {

		LinearLayout line = new LinearLayout(calView.context);

		LinearLayout content = new LinearLayout(calView.context);
		content.setOrientation(LinearLayout.HORIZONTAL);
		content.setId(94);
		content.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		line.addView(content);

		RelativeLayout shapeContainer = new RelativeLayout(calView.context);
		shapeContainer.setLayoutParams(new LinearLayout.LayoutParams(calView.px15Min, LayoutParams.MATCH_PARENT));

		content.addView(shapeContainer);

		// top border
		LinearLayout m5 = new LinearLayout(calView.context);
		RelativeLayout.LayoutParams m5Lp = new RelativeLayout.LayoutParams(calView.px15Min, calView.px2Min);
		m5Lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		m5.setLayoutParams(m5Lp);
		shapeContainer.addView(m5);

		// right border
		LinearLayout m6 = new LinearLayout(calView.context);
		RelativeLayout.LayoutParams m6Lp = new RelativeLayout.LayoutParams(calView.px2Min, LayoutParams.MATCH_PARENT);
		m6Lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		m6.setLayoutParams(m6Lp);
		shapeContainer.addView(m6);

		// bottom border
		LinearLayout m7 = new LinearLayout(calView.context);
		RelativeLayout.LayoutParams m7Lp = new RelativeLayout.LayoutParams(calView.px15Min, calView.px2Min);
		m7Lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		m7.setLayoutParams(m7Lp);
		shapeContainer.addView(m7);

		LinearLayout textAndDateLayout = new LinearLayout(calView.context);
		textAndDateLayout.setOrientation(LinearLayout.VERTICAL);
		textAndDateLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		content.addView(textAndDateLayout);

		TextView m7TV = new TextView(calView.context);
		m7TV.setId(96);
		m7TV.setPadding(calView.px5Min, 0, 0, 0);

		m7TV.setTextSize(TypedValue.COMPLEX_UNIT_SP, calView.prefs.getFontSize(Settings.ItemType.Daily) - 4);
		textAndDateLayout.addView(m7TV);

		TextView text = new TextView(calView.context);
		text.setId(93);
		text.setPadding(calView.px5Min, 0, 0, 0);
		text.setTextSize(TypedValue.COMPLEX_UNIT_SP, calView.prefs.getFontSize(Settings.ItemType.Daily));

		textAndDateLayout.addView(text);

		int borderColorItemList = 0;
		int borderColorPlain = 0;
		// Sub-task entries use a blue bracket chosen by theme and light-grey text. Other entries
		// use the assign-time colour in dark theme or DarkGrey2. The detail line takes the plain
		// colour picked here.
		if (fromSubTasks) {

			if (Settings.isDarkTheme()) {
				borderColorItemList = R.color.LightBlue1;
			} else {
				borderColorItemList = R.color.SlateBlue;
			}

			m5.setBackgroundResource(borderColorItemList);
			m7.setBackgroundResource(borderColorItemList);

			m6.setBackgroundResource(borderColorItemList);

			text.setTextColor(Color.LTGRAY);

			borderColorPlain = Color.LTGRAY;

		} else {
			if (Settings.isDarkTheme()) {

				m5.setBackgroundResource(Settings.getAssignTimeColor());
				m7.setBackgroundResource(Settings.getAssignTimeColor());

				borderColorItemList = Settings.getAssignTimeColor();
			} else {

				m5.setBackgroundResource(R.color.DarkGrey2);
				m7.setBackgroundResource(R.color.DarkGrey2);

				borderColorItemList = R.color.DarkGrey2;

			}

			m6.setBackgroundResource(borderColorItemList);

			text.setTextColor(Settings.getSubtleTextColor());

			borderColorPlain = Settings.getHintColor();

		}

		m7TV.setTextColor(borderColorPlain);

		return line;

	}

	/**
	 * Places every timed entry in dayContainer by minutes, sized and split into columns by
	 * overlap. Entries it finds to be all-day are collected for later. Finally it adds the
	 * current-time marker when the day is highlighted.
	 */
	public void layoutAppointments() {

		List<TimeWindow> localWindows = new ArrayList<TimeWindow>();

		for (Task2 a : appointments.getEntries()) {

			TimeWindow win = new TimeWindow(a);
			win.parseTimes();

			localWindows.add(win);
		}

		// The minimum row height in pixels is converted to minutes, so OverlapCalculator can treat
		// very short items as occupying that much time.
		int rowsPerHour = calView.pixelsToMinutes(rowHeight);

		OverlapCalculator eA = new OverlapCalculator(appointments.getEntries(), calView.startHour, calView.startMinute, rowsPerHour);

		// Fills each Task2's overlapCount and column, which the loop below reads.
		eA.calculate();

		int s = appointments.getEntries().size();

		for (int iA = 0; iA < s; iA++) {

			TimeWindow cW = localWindows.get(iA);

			Task2 aA = cW.task;

			// Archived items run to the end of the day (1440 minutes). Done items are moved to
			// start at midnight.
			if (aA.archived) {
				cW.endMinutes = 60 * 24;
			}

			if (aA.done) {

				cW.startHour = 0;
				cW.startMinutes = 0;

			}

			// Duration in minutes. For example, 09:00 to 10:30 gives 630 - 540 = 90. For archived
			// items it is measured to 1440 instead.
			int gapHeight = 0;
			if (aA.archived) {

				gapHeight = (60 * 24) - cW.startMinutes;

			} else {

				gapHeight = cW.endMinutes - cW.startMinutes;

			}

			int width = columnWidth - leftOffset;
			int st0 = cW.startMinutes;

			// An item that starts at minute 0 and ends at 23:59 is flagged allDay and is routed to
			// allDayItems below.
			if (st0 == 0) {
				if (cW.endHour == 23 && cW.endMinute == 59) {
					aA.allDay = true;
				}
			}

			boolean lessThanMinRowHeight = false;
			// set when the item is cut off at the start or end of the visible hours
			boolean clipped = false;
			// An item starting before the first visible hour is moved to that hour. For example,
			// with startHour 8, an item from 07:00 to 08:30 has gap 90, capped to 60; its end of
			// 510 is not past 540, so it stays 60 and starts at 480.
			if (cW.startMinutes < calView.startHour * 60) {

				if (gapHeight >= 60) {
					gapHeight = 60;
				}

				if (cW.endMinutes > (calView.startHour + 1) * 60) {

					gapHeight = cW.endMinutes - (calView.startHour * 60);
				}

				cW.startMinutes = calView.startHour * 60;
				clipped = true;

			}
			int vHeight = gapHeight;

			// The threshold is (startMinute - 1) * 60 minutes. With startMinute 22, any item
			// starting after 1260 has its drawn height capped at 60 and counts as clipped.
			if (cW.startMinutes > (calView.startMinute - 1) * 60) {

				if (gapHeight < 60) {
					vHeight = gapHeight;

				} else {

					vHeight = 60;

				}
				clipped = true;
			} else {
				vHeight = gapHeight;

			}
			// Starts later than (startMinute - 0.5) * 60 are pulled back to that value. With
			// startMinute 22, a start of 1320 becomes 1290.
			if (cW.startMinutes > (calView.startMinute - 0.5) * 60) {
				cW.startMinutes = (int) ((calView.startMinute - 0.5) * 60);
			}

			int vTop = calView.minutesToPixels(cW.startMinutes, CalendarRenderer.CalendarMode.Day);

			int ml = calView.minutesToPixels(cW.startMinutes + vHeight, CalendarRenderer.CalendarMode.Day);

			// rawHeight keeps the true pixel height for the colour strip. The row itself is
			// stretched to at least rowHeight, and that case is flagged.
			int rawHeight = ml - vTop;
			int rowHeight2 = rawHeight;
			if (rowHeight2 < rowHeight) {
				rowHeight2 = rowHeight;
				lessThanMinRowHeight = true;
			}

			// Overlapping items share the usable width equally. For example, 575 pixels with
			// overlapCount 2 gives 191 each.
			if (aA.overlapCount > 0) {

				width = (columnWidth - leftOffset) / (aA.overlapCount + 1);

			}

			int column = aA.column;

			if (!aA.allDay) {

				if (aA.type.equals("assignedTime") || aA.type.equals("assignedTimeST")) {

					if (aA.type.equals(AppointmentListBuilder.TYPE_ASSIGNED_TIME) || aA.type.equals(AppointmentListBuilder.TYPE_ASSIGNED_TIME_ST)) {
						boolean fromSubTasks = aA.type.equals("assignedTimeST");

						// Assigned-time rows take at most half the usable width when alone. They
						// use the equal share when overlapping.
						if (width > (columnWidth - leftOffset) / 2) {
							width = (columnWidth - leftOffset) / 2;
						}
						if (aA.overlapCount > 0) {
							width = (columnWidth - leftOffset) / (aA.overlapCount + 1);
						}

						RelativeLayout.LayoutParams rell = new RelativeLayout.LayoutParams(width, rowHeight2);
						rell.addRule(RelativeLayout.ALIGN_PARENT_TOP);

						if (aA.overlapCount > 0) {

							if (column == 0) {
								rell.leftMargin = leftOffset;
							} else {
								// Columns after the first are offset by their index times the
								// width plus a px5Min gap. For example, column 1 with width 191
								// sits at 25 + 191 + px5Min.
								rell.leftMargin = leftOffset + (column * width) + (column * calView.px5Min);
							}

						} else {
							rell.leftMargin = leftOffset;
						}

						rell.topMargin = vTop;

						View m = createAssignedTimeLayout(fromSubTasks);

						TextView m7TV = (TextView) m.findViewById(96);

						// The detail line is shown only on rows at least 90 minutes tall with
						// fewer than two overlaps, ellipsized to 40 characters. Otherwise it is
						// removed from layout with GONE.
						if (vHeight >= 90 && aA.overlapCount < 2 && DateTimeUtils.isNotEmpty(aA.detailText)) {

							String me = DateTimeUtils.ellipsize(aA.detailText, 40);

							if (m7TV != null && me != null) {

								m7TV.setText(me);
								m7TV.setTypeface(calView.typefaceRegular);

							}

						} else {

							if (m7TV != null)
								m7TV.setVisibility(View.GONE);

						}
						TextView text = (TextView) m.findViewById(93);
						text.setText(aA.title);
						text.setTypeface(calView.typefaceRegular);

						measureView(m, width, rowHeight2);
						setAppointmentTouch(m, calState, aA, vHeight);

						dispatch(m, rell, false, aA.id, aA.type, RowType.Appointments);
					}

				} else {

					RelativeLayout.LayoutParams rell = new RelativeLayout.LayoutParams(width, rowHeight2);
					rell.addRule(RelativeLayout.ALIGN_PARENT_TOP);
					if (aA.overlapCount > 0) {
						if (column == 0) {
							rell.leftMargin = leftOffset;
						} else {
							rell.leftMargin = leftOffset + (column * width) + (column * calView.px5Min);
						}
					} else {
						rell.leftMargin = leftOffset;
					}

					rell.topMargin = vTop;

					String st = aA.startTime;

					// The start time is converted to 12-hour format only when details are shown.
					if (calView.showDetails) {

						st = DateTimeUtils.formatTime12Hour(st);
					}

					// no start time for short, crowded items that are not clipped
					if (aA.overlapCount >= 3 && vHeight <= 90 && !clipped) {
						st = "";
					}

					Drawable b = aA.reminder.res;

					AppointmentViews views = createAppointmentLayout(aA, lessThanMinRowHeight, rawHeight, rowHeight2);

					LinearLayout fm = views.container;

					View updateLayout = views.contentView;

					TextView text = (TextView) fm.findViewById(93);

					// fillTextView receives the text view twice, as two of its arguments.
					calView.fillTextView(st, aA.title, text, aA, calState.diaryBuffer, aA.overlapCount, vHeight, text);

					measureView(fm, width, rowHeight2);
					setOccurrenceTouch(fm, calState, aA, vHeight, updateLayout, b);

					dispatch(fm, rell, false, aA.id, aA.type, RowType.Appointments);
				}
			} else {
				allDayItems.add(aA);

			}
		}

		// The time marker is only drawn on the highlighted day. onProgressUpdate removes the
		// previous marker before adding it.
		if (calState.isHighlighted()) {
			readCurrentTime();
			dispatch(calState.createTimeMarker(currentHour, currentMinute), null, false, "", "", RowType.TimeBar);
		}

	}

	/**
	 * Touch handler for regular timed rows. It records origin "0", and kind 3 with occurrence
	 * fields when the type is TYPE_OCCURRENCE, otherwise kind 0. It swaps the pressed background
	 * on updateLayout and restores b on any other action.
	 */
	private void setOccurrenceTouch(View m, final com.selnevik.egoTimer.Cal.DayView cal, final Task2 a, final int hour, final View updateLayout, final Drawable b) {

		m.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				Log.e("", "ON TOUCH APPOINTMENT " + a.id);
				cal.selectedView = v;
				cal.rowId = a.id;
				cal.parentId = hour;
				cal.origin = "0";

				if (a.type.equals(AppointmentListBuilder.TYPE_OCCURRENCE)) {
					cal.kind = 3;
					cal.title = a.title;
					cal.occurrenceId = a.parentId;
					cal.startDate = a.sortKey;
					cal.endDate = a.listName;
					cal.calendarId = a.owner;
					cal.timezone = a.timezone;
					cal.description = a.source;

				} else {
					cal.kind = 0;
				}

				cal.selectedBackground = b;

				if (event.getAction() == MotionEvent.ACTION_DOWN) {

					// The pressed look is skipped while the DayView has a boundView.
					if (cal.boundView == null) {
						if (verticalLayout)
							updateLayout.setBackgroundResource(R.drawable.bg_shape_roundedapp_pressed);
						else
							updateLayout.setBackgroundResource(R.drawable.gradient_orange_alpha);
					}
					// Only the first down since lastTapTime was reset stores a timestamp, so an
					// earlier tap time is never overwritten here.
					if (cal.lastTapTime == 0) {
						cal.lastTapTime = SystemClock.uptimeMillis();
					}
				} else {
					updateLayout.setBackground(b);
				}
				return false;
			}
		});

	}

	/**
	 * Applies one dispatched view. It does nothing once the App task is cancelled; in Widget mode
	 * it always runs. Diary and BirthdayImage updates return early. The other types fade the view
	 * in over 300 ms after adding it.
	 */
	protected void onProgressUpdate(Object... args) {

		Log.e("", "onDoProgress");

		View m = (View) args[0];

		RelativeLayout.LayoutParams rell = (RelativeLayout.LayoutParams) args[1];
		boolean isTouchContent = (Boolean) args[2];
		String string1 = (String) args[3];
		String idEventClicked = (String) args[4];
		RowType type = (RowType) args[5];

		if (mode == HostMode.Widget || !callback.isCancelled()) {

			Log.e("", "onDoProgres in");
			switch (type) {
			case Appointments:

				addAppointmentToView(m, rell, isTouchContent, string1, idEventClicked);
				break;
			case Diary:
				showInPanel(m);
				return;
			case BirthdayImage:
				// args[0] is the birthday row dispatched earlier. Its image view is found by
				// imageViewId, so the update does nothing if the row lacks it.
				ViewGroup mm = (ViewGroup) args[0];

				if (mm != null) {

					ImageView imageView = (ImageView) mm.findViewById(imageViewId);

					if (imageView != null) {

						ImageKind kind = (ImageKind) args[6];
						if (kind == ImageKind.Bitmap) {
							Bitmap b = (Bitmap) args[7];
							if (b != null)
								imageView.setImageBitmap(b);

						} else if (kind == ImageKind.Dummy) {
							imageView.setImageResource(R.drawable.profpicdummy);
						}
						AnimationUtils2.fadeInVisible(imageView, 300);
					}

				}
				// The image is faded in instead of the row, which was already faded in on its own
				// Birthday update.
				return;
			case TimeBar:
				calState.removeMarker();

				addAppointmentToView(m, rell, isTouchContent, string1, idEventClicked);
				break;
			case Birthday:
				addToMainLayout(m);
				break;
			default:

			}

			AnimationUtils2.fadeInVisible(m, 300);
		}
	}

	/**
	 * Selects the target container in onProgressUpdate: dayContainer or touchLayout for
	 * Appointments and TimeBar, bottomLayout for Birthday, entryLayout for Diary, and an existing
	 * birthday row for BirthdayImage.
	 */
	enum RowType {
		Appointments, TimeBar, Birthday, BirthdayImage, Diary

	}

	enum ImageKind {
		Bitmap, Dummy
	}

	/**
	 * Ends a load. Clearing ready first makes updateHeaderImage show the normal day icon, and the
	 * listener is then notified.
	 */
	public void onPostExecute(Void result) {

		ready = false;
		updateHeaderImage();

		if (listener != null) {
			listener.onAgendaLoaded();
		}

		if (mode != HostMode.Widget) {
			calState.bottomLayout.setVisibility(View.VISIBLE);
		}

		// When the builder did not initialise, a long failure toast is shown. This happens only
		// after more than two app starts and only when AppSettings says it is due, and marking it
		// shown keeps it from repeating each load.
		if (!appointments.isInitialised) {

			AppSettings s = new AppSettings(calView.context);
			if (s.getNumberOfStarts() > 2) {
				if (s.isCalendarProviderToastDue()) {
					Toast.makeText(calView.context, calView.context.getString(R.string.FailedToLoadTableInstancesCP), Toast.LENGTH_LONG).show();
					s.markCalendarProviderToastShown();
				}
			}

		}

		calState.setLoaded(false);

	}

	/**
	 * Current time captured by reload or readCurrentTime and used to place the time marker.
	 */
	int currentMinute;

	int currentHour;

	int selectedIndex;

	/**
	 * Records the time of each down press on the day view. It computes the touched time slot only
	 * while steps is still 0, and returns false so item listeners and scrolling still get the
	 * event.
	 */
	public void setTimeTouchListener() {
		calState.getView().setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				int yPos = (int) event.getY();

				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					calState.lastTapTime = SystemClock.uptimeMillis();
					if (calState.steps == 0) {
						calState.steps = calView.pixelToTimeSlot(yPos, CalendarRenderer.CalendarMode.Day);
					}

				}
				return false;
			}

		});
	}

	boolean hasSelection;

}
