/*
 * Builds the rows of a calendar-choosing dialog from the calendars that CalendarStore's cursor
 * yields. loadCalendars turns each non-deleted cursor row into a TimeRecord, and a show method
 * then fills the container it is given. showCalendars groups every calendar under account headers,
 * with the app's own accounts first, and gives each calendar a checkbox that changes its selection
 * in the store. showWritableCalendars lists only visible, writable calendars as rows that, when
 * tapped, close the dialog and pass the calendar id to the listener. Unchecking goes through
 * checkDefaultCalendar, which refuses to clear the last row and moves the stored default calendar
 * id off a calendar that is being cleared.
 */
package app.ui;

import android.app.Activity;
import android.app.Dialog;
import android.database.Cursor;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import calendar.CalendarStore;
import app.callback.Callback;
import app.dialog.CalendarSelectListener;
import app.util.AppSettings;
import app.util.DateTimeUtils;

import com.selnevik.egoTimer.Settings;
import com.selnevik.egoTimerPlus.R;

import java.util.ArrayList;
import java.util.List;

public class CalendarListController {
	
	public enum CalendarSource {
		Android_Calendar_Provider, egoTimerCalendar
	}
	
	LayoutInflater inflater;
	CalendarSelectListener listener;
	/**
	 * Set by showCalendars or showWritableCalendars and cancelled in onCalendarPicked when a
	 * calendar row is tapped.
	 */
	Dialog dialog;
	/**
	 * Receives the header and row views; a show method must set it before a populate method runs,
	 * since those add to it directly.
	 */
	ViewGroup container;
	CalendarSource source = CalendarSource.Android_Calendar_Provider;
	AppSettings viewPrefs;
	Activity activity;
		
	CalendarStore calendarDb;
	
	public CalendarListController(Activity target, AppSettings viewPrefs, CalendarSelectListener listener, CalendarSource source) {
		calendarDb = new CalendarStore(target);
		inflater = LayoutInflater.from(target);
		this.listener = listener;
		this.source = source;
		activity = target;
		this.viewPrefs = viewPrefs;
	}
	
	/**
	 * Walks the cursor from its current position to the end and returns one TimeRecord per row
	 * whose deleted column is not 1, closing the cursor afterwards; a null cursor gives an empty
	 * list. Fields used: first is the account name, second the account type, third and fourth both
	 * the display name, timestamp the calendar _id, label the raw color string, code the display
	 * color, and enabled the visible flag.
	 */
	public static List<TimeRecord> loadCalendars(CalendarStore db, boolean visibleOnly, boolean checkAccessLevel, boolean writeOnly) {
		List<TimeRecord> tmpLst = new ArrayList<>();
		Cursor cursor = db.getCalendarCursor(false);
		if (cursor != null) {
		
			String col_name = "calendar_displayName";
			String col_displayName = "calendar_displayName";
			String col_id = "_id";
			String col_color = "calendar_color";
			String col_visible = "visible";
			String col_account_name = "account_name";
			String col_account_type = "account_type";
			String col_access_level = "calendar_access_level";
			String col_isDeleted = "deleted";
			
			int col_idInt = cursor.getColumnIndex(col_id);
			int col_nameInt = cursor.getColumnIndex(col_name);
			int col_displayNameInt = cursor.getColumnIndex(col_displayName);
			int col_colorInt = cursor.getColumnIndex(col_color);
			int col_visibleInt = cursor.getColumnIndex(col_visible);
			int col_account_nameInt = cursor.getColumnIndex(col_account_name);
			int col_account_typeInt = cursor.getColumnIndex(col_account_type);
			int col_access_levelInt = cursor.getColumnIndex(col_access_level);
			int col_isDeletedInt = cursor.getColumnIndex(col_isDeleted);
		
			while (!cursor.isAfterLast()) {
				
				int deleted = cursor.getInt(col_isDeletedInt);
				
				if (deleted != 1) {
					TimeRecord tr2 = new TimeRecord();
					tr2.first = cursor.getString(col_account_nameInt);
					tr2.second = cursor.getString(col_account_typeInt);
					// selected marks calendars of the app's own account type; createCalendarRow
					// uses it to put the app name in the account label.
					if (tr2.second != null && tr2.second.equals("com.selnevik.egoTimer.account")) {
						tr2.selected = true;
					}
					tr2.third = cursor.getString(col_displayNameInt);
					tr2.fourth = cursor.getString(col_nameInt);
					tr2.timestamp = cursor.getLong(col_idInt);
					
					String color = cursor.getString(col_colorInt);
					tr2.label = color;

					// The stored color loses its alpha and is raised to a minimum brightness of 65
					// before use as the swatch and as input to textColorFor.
					int rightColor = DateTimeUtils.parseColorWithoutAlpha(color);
					rightColor = DateTimeUtils.ensureMinimumBrightness(rightColor, 65.0f);
					tr2.code = rightColor;
					String visible = cursor.getString(col_visibleInt);
					tr2.enabled = DateTimeUtils.isParsedValueOne(visible);
					int access_level = cursor.getInt(col_access_levelInt);
					// access levels from 500 up allow writing to the calendar
					if ((!visibleOnly || tr2.enabled) && (!writeOnly || access_level >= 500)) {
						// With both flags false every non-deleted calendar is kept, as
						// showCalendars requests; showWritableCalendars sets both, so only visible
						// calendars at level 500 or higher are kept.
						tmpLst.add(tr2);
					}
				}
				cursor.moveToNext();
			}
			cursor.close();
		}
		return tmpLst;
	}
	
	/**
	 * Orders accounts in two passes: the first collects accounts of the app's own type, the second
	 * appends every other account, so the app's accounts lead and the rest follow in order of
	 * first appearance. Each header is followed by a checkable row for each calendar of that
	 * account.
	 */
	private void populateGroupsSorted(List<TimeRecord> tmpLst, boolean skipGoogleGroups) {
		List<AccountKey> accounts = new ArrayList<>();
		for (TimeRecord tr : tmpLst) {
			if (!AccountKey.containsKey(accounts, tr)) {
				if (tr.second.equals("com.selnevik.egoTimer.account")) {
					accounts.add(new AccountKey(tr.first, tr.second));
				}
			}
		}
		for (TimeRecord tr : tmpLst) {
			if (!tr.second.equals("com.selnevik.egoTimer.account")) {
				if (!AccountKey.containsKey(accounts, tr)) {
					accounts.add(new AccountKey(tr.first, tr.second));
				}	
			}
		}
		
		for (AccountKey key : accounts) {
			
			View accountView = (View) createAccountHeader(key);
			accountView.setBackgroundResource(0);
			container.addView(accountView);
			
			for (TimeRecord tr : tmpLst) {
				// Turning a null display name into an empty string lets the endsWith check below
				// run on every record; the change is written back into the shared record.
				tr.third = DateTimeUtils.nullToEmpty(tr.third);
				if (AccountKey.matches(key, tr)) {
					// Calendars whose display name ends with this suffix get no row when
					// skipGoogleGroups is set.
					if (skipGoogleGroups && tr.third.endsWith("group.v.calendar.google.com")) {
						
					} else {
						View calView = (View) createCheckableRow(tr);
						container.addView(calView);
					}
				}
			}
			
		}
	}
	
	/**
	 * Same grouping as populateGroupsSorted, but accounts appear only in order of first appearance
	 * and the rows are tap-to-pick instead of checkable.
	 */
	private void populateGroups(List<TimeRecord> tmpLst, boolean skipGoogleGroups) {
		
		List<AccountKey> accounts = new ArrayList<>();
		for (TimeRecord tr : tmpLst) {
			if (!AccountKey.containsKey(accounts, tr)) {
				accounts.add(new AccountKey(tr.first, tr.second));
			}
		}
		
		for (AccountKey key : accounts) {
			
			View accountView = (View) createAccountHeader(key);
			accountView.setBackgroundResource(0);
			container.addView(accountView);
			
			for (TimeRecord tr : tmpLst) {
				tr.third = DateTimeUtils.nullToEmpty(tr.third);
				if (AccountKey.matches(key, tr)) {
					if (skipGoogleGroups && tr.third.endsWith("group.v.calendar.google.com")) {
						
					} else {
						View calView = (View) createCalendarRow(tr);
						container.addView(calView);
					}
				}
			}
			
		}
	}
	
	/**
	 * Gives white text on dark calendar colors and the theme hint color otherwise, judged from the
	 * brightness-adjusted color.
	 */
	private int textColorFor(int color) {
		boolean isDarkColor = DateTimeUtils.isDarkColor(color);
		int color_check = (!isDarkColor) ? Settings.getThemeHintColor() : 0xFFFFFFFF;
		return color_check;
	}
	
	/**
	 * Builds a pick row with the checkbox area hidden; a touch on the title area runs
	 * onCalendarPicked with the calendar id held in timestamp. For the app's own calendars the
	 * parent label becomes the app name followed by the account name in parentheses.
	 */
	private View createCalendarRow(TimeRecord tr) {
		
		int color_check = textColorFor(tr.code);
		View rowView = inflater.inflate(R.layout.select_google_calendars_row, null);
		TextView txtRow = (TextView) rowView
				.findViewById(R.id.txtTitle);
		TextView txtParent = (TextView) rowView
				.findViewById(R.id.txtParent);
		View llColor = rowView.findViewById(R.id.llColor);
		View llTitle = rowView.findViewById(R.id.llTitle);
		View llCheck = rowView.findViewById(R.id.llCheck);
		llCheck.setVisibility(View.GONE);
		llColor.setBackgroundColor(tr.code);
		txtRow.setText(tr.fourth);
		txtRow.setTextColor(color_check);
		
		String account_name = tr.first;
		if (tr.selected && activity != null) {
			String full_account_name = activity.getString(R.string.app_name) + " (" + account_name + ")";
			account_name = full_account_name;
		}
		txtParent.setText(account_name);
		
		final TimeRecord tr2 = tr;

		Callback clickCb = new Callback() {

			@Override
			public void onResult(Object o1) {
				onCalendarPicked(tr2.timestamp);
			}

		};
		View.OnTouchListener otl = new TouchFeedbackListener(clickCb, null, true, 0, R.drawable.gradient_orange_alpha, TouchFeedbackListener.defaultSlop);
		llTitle.setOnTouchListener(otl);
		
		return rowView;
	}
	
	/**
	 * Builds a checkable row whose box starts from the calendar's visible flag; every change to
	 * the box, whether it comes from the box or from the title area, goes to onCalendarChecked.
	 */
	private View createCheckableRow(TimeRecord tr) {
		
		int color_check = textColorFor(tr.code);
		View rowView = inflater.inflate(R.layout.select_google_calendars_row, null);
		final TextView txtRow = (TextView) rowView
				.findViewById(R.id.txtTitle);
		TextView txtParent = (TextView) rowView
				.findViewById(R.id.txtParent);
		View llColor = rowView.findViewById(R.id.llColor);
		View llCheck = rowView.findViewById(R.id.llCheck);
		final View llTitle = rowView.findViewById(R.id.llTitle);
		final CheckBox chk = (CheckBox) rowView
				.findViewById(R.id.chkCheck);
		llColor.setBackgroundColor(tr.code);
		chk.setChecked(tr.enabled);
		txtRow.setText(tr.fourth);
		txtRow.setTextColor(color_check);
		txtParent.setText(tr.first);
		final TimeRecord tr2 = tr;
		chk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean checked) {

				onCalendarChecked(chk, checked, tr2.timestamp);

			}
		});

		// Only highlights the checkbox area while it is pressed; returning false lets the checkbox
		// still receive and handle the touch.
		llCheck.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent arg1) {
				if (arg1.getAction() == MotionEvent.ACTION_DOWN) {
					v.setBackgroundResource(R.drawable.bg_shape_app_orange);
				} else {
					v.setBackgroundResource(0);
				}
				return false;
			}

		});
		// A tap on the title flips the checkbox on finger-up, which fires the change listener
		// above; returning true consumes the gesture here.
		llTitle.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent arg1) {
				if (arg1.getAction() == MotionEvent.ACTION_DOWN) {
					v.setBackgroundResource(R.drawable.bg_shape_app_orange);
				} else {
					v.setBackgroundResource(0);
					if (arg1.getAction() == MotionEvent.ACTION_UP) {
						if (chk.isChecked()) {
							chk.setChecked(false);	
						} else {
							chk.setChecked(true);
						}
						
					}
				}
				return true;
			}

		});

		return rowView;
	}
	
	
	/**
	 * Checking selects the calendar at once. Unchecking first asks checkDefaultCalendar for the
	 * writable cursor's row count; if that is 1 the box is set back on, which fires the listener
	 * again with checked true and so re-selects this calendar. Otherwise the calendar is
	 * deselected. Example: with rows 3 and 7 in the cursor, unchecking 7 gets a count of 2, so 7
	 * is deselected.
	 */
	private void onCalendarChecked(CheckBox chk, boolean checked, long timestamp) {
		if (checked) {
			calendarDb.setCalendarSelected(timestamp, true);
		} else {
			
			int countSelected = checkDefaultCalendar(Long.toString(timestamp));
			if (countSelected == 1) {
				Toast toast = Toast.makeText(activity,
						activity.getString(R.string.SelectAtLeastOneCalendar),
						Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
				chk.setChecked(true);
			} else {
				calendarDb.setCalendarSelected(timestamp, false);
			}
		}
	}
	
	
	/**
	 * Cancels the dialog before handing the id, as a decimal string, to the listener; a null
	 * dialog or a null listener is skipped.
	 */
	private void onCalendarPicked(long calId) {
		if (this.dialog != null) {
			this.dialog.cancel();
		}
		
		if (listener != null) {
			listener.onCalendarSelected(Long.toString(calId));
		}
	}
	
	/**
	 * Returns the writable cursor's row count and closes the cursor. With two or more rows, the
	 * scan keeps as firstID the first _id that differs from the id being cleared and notes whether
	 * the stored default id is among the rows. If it is not, or if the default is the id being
	 * cleared, firstID becomes the default and a toast reports it. Example: rows 3, 7 and 9,
	 * default 7, clearing 7 gives a new default of 3. With fewer than two rows the default is left
	 * unchanged.
	 */
	private int checkDefaultCalendar(String selectedid_oletettu) {
		
		Cursor cur = calendarDb.getWritableCursor();
		int countSelected = cur.getCount();
		if (countSelected >= 2) {
			String defcalId = viewPrefs.getDefaultCalendarId();
			
			int col = cur.getColumnIndex("_id");
			boolean foundDefaultcalAsCheckedBefore = false;
			
			String firstID = "";
			while (!cur.isAfterLast()) {
				if (firstID.length() == 0) {
					String pck = cur.getString(col);
					if (!pck.equals(selectedid_oletettu)) {
						firstID = pck;
					}
				}
				
				String checkIfDefaultCalIsON = cur.getString(col);
				if (checkIfDefaultCalIsON.equals(defcalId)) {
					foundDefaultcalAsCheckedBefore = true;
				}
				cur.moveToNext();
			}
			
			if (defcalId.equals(selectedid_oletettu)) {	
				foundDefaultcalAsCheckedBefore = false;
			}
			
			if (!foundDefaultcalAsCheckedBefore) {
				viewPrefs.setDefaultCalendarId(firstID);
				Toast toast = Toast.makeText(activity,
						activity.getString(R.string.DefaultCalendarIdUpdated),
						Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.TOP, 0, 30);
				toast.show();
			}
			
		}
		cur.close();
		
		return countSelected;
	}
	
	
	/**
	 * Fills the container with every non-deleted calendar, visible or not, as checkable rows
	 * grouped by account with the app's own accounts first.
	 */
	public void showCalendars(Dialog dialog, ViewGroup container) {
		this.dialog = dialog;
		this.container = container;
		boolean visibleOnly = false;
		boolean checkAccessLevel = true;
		boolean writeOnly = false;
		List<TimeRecord> tmpLst = loadCalendars(calendarDb, visibleOnly,
				checkAccessLevel, writeOnly);
		
		boolean skipGoogleGroups = true;
		populateGroupsSorted(tmpLst, skipGoogleGroups);
	}
	
	/**
	 * The header shows the account name, followed by the app's local account label when the key
	 * reports a local account, or by Google when it reports a Google account; any other account
	 * gets the bare name.
	 */
	public View createAccountHeader(AccountKey key) {
		View rowView = inflater.inflate(R.layout.select_google_calendars_row_account, null);
		
		TextView txtTitle = (TextView) rowView.findViewById(R.id.txtTitle);
		
		String title = key.name;
		if (key.isLocal()) {
			title += " (" + activity.getString(R.string.account_name) + ")";
		} else if (key.isGoogle()) {
			title += " (Google)";
		}
		
		txtTitle.setText(title);
		txtTitle.setTextColor(Settings.getTextColorMuted());
		
		return rowView;
	}
	
	/**
	 * Fills the container with visible calendars at write access level, as tap-to-pick rows
	 * grouped by account in order of first appearance.
	 */
	public void showWritableCalendars(Dialog dialog, ViewGroup container) {
		this.dialog = dialog;
		this.container = container;
		boolean visibleOnly = true;
		boolean checkAccessLevel = true;
		boolean writeOnly = true;
		List<TimeRecord> tmpLst = loadCalendars(calendarDb, visibleOnly,
				checkAccessLevel, writeOnly);
		boolean skipGoogleGroups = true;
		populateGroups(tmpLst, skipGoogleGroups);
	}
	
	
	
}
