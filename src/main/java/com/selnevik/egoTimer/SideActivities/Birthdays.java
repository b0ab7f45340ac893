/*
 * Lists the stored birthdays grouped under month headers, starting with the current month, and
 * lets the user add, rename, redate or delete them. Loading runs in ImportBirthdaysTask:
 * queryBirthdays reads database rows into ProfilePicture objects, addMonthRows filters and sorts
 * them per month and builds one header or row view each, and onPostExecute hands the finished
 * views to BirthdayAdapter. In ProfilePicture, rank holds the day of month, startDay the 1-based
 * month, endDay the year (below 1 when unknown), name the database row id, tag a contact key and
 * url a picture address. Every add, edit or delete ends in refreshList, which resets the picture
 * cache and reloads the whole list.
 */
package com.selnevik.egoTimer.SideActivities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.util.AppSettings;
import app.util.DateTimeUtils;
import app.util.DeviceUtils;
import app.model.ContactEvent;
import app.model.ContactInfo;
import app.model.ProfilePicture;
import app.ui.EditViewHelper;
import app.ui.HeaderStyler;
import app.ui.TouchFeedbackListener;
import app.ui.ViewUtils;
import app.dialog.ConfirmDialog;
import app.dialog.ItemsDialog;
import app.dialog.TextInputDialog;
import app.callback.Callback;

import com.selnevik.egoTimer.AppController;
import com.selnevik.egoTimer.EgoTimerDatabase;
import com.selnevik.egoTimer.Settings;
import com.selnevik.egoTimer.Cloud.CloudSync;
import com.selnevik.egoTimerPlus.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressLint("InlinedApi")
public class Birthdays extends Activity {
	EgoTimerDatabase db;
	AppSettings prefs;
	AppController cloudSync;
	DeviceUtils utils;
	/**
	 * Pixel sizes converted from dp in onCreate; iconWidth (25 dp) sets both sides of each row's
	 * picture and the top gap above each month header.
	 */
	int iconWidth, padding15, padding10, padding5;
	
	/**
	 * Today's date, captured once in onCreate; currentMonth keeps Calendar's 0-based month while
	 * stored birthdays use 1-based months, so comparisons add 1.
	 */
	int currentYear, currentMonth, currentDay;
	
	ListView listView;
	BirthdayAdapter adapter;
	
	int reviewBackground = R.drawable.bg_shape_review_tasks_bb;
	int selectorBackground = R.drawable.bg_shape_selector_10;
	
	int textColor = EditViewHelper.getGreyOrWhite();
	
	boolean useSystemColors = true;
	
	/**
	 * The last started load, kept so finish can cancel it.
	 */
	AsyncTask<Void, Void, Void> loadTask;
	boolean isLoading;
	
	/**
	 * The background pair depends on the layout size, and TouchFeedbackListener is given both
	 * drawables plus a callback that opens the add choices via onAddClicked.
	 */
	private void setupAddButton() {
		View btnAdd = findViewById(R.id.btnAdd);
		EditViewHelper.styleSecondaryText((TextView) findViewById(R.id.btnAdd));
		
		int bg;
		int selector;
		if (!Settings.isSmallLayout()) {
			bg = EditViewHelper.getAlphaBackground();
			selector = EditViewHelper.getSelectorBackground();
		} else {
			bg = R.drawable.bg_shape_redbutton_w_bb;
			selector = R.drawable.bg_shape_orange_w_bb;
		}
		btnAdd.setBackgroundResource(bg);
		btnAdd.setOnTouchListener(new TouchFeedbackListener(new Callback() {
			@Override
			public void onResult(Object result) {
				onAddClicked();
			}
		}, bg, selector));
	}
	
	private void showAddOptions() {
		final String options[] = { getString(R.string.PickFromContacts), getString(R.string.EnterManually)};
		final ItemsDialog dialog = new ItemsDialog(this);
		dialog.create(getString(R.string.Birthday), options, new Callback() {
			@Override
			public void onResult(Object result) {
				// The chosen index is mapped back to an action by comparing its label with the
				// resource strings, so the two labels must stay distinct; the chooser is dismissed
				// after either action.
				int position = (Integer) result;
				if (options[position].toString().equals(getString(R.string.PickFromContacts))) {
					pickFromContacts();
				} else if (options[position].toString().equals(getString(R.string.EnterManually))) {
					enterManually();
				}
				dialog.dismiss();
			}
		}).show();
	}
	
	/**
	 * Starts a new birthday for a name with no known date: the picker opens at the same day and
	 * month thirty years back with the year hidden, and without a delete button because the record
	 * has no row id yet.
	 */
	private void addFromContactName(String name, String tag) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.YEAR, -30);
		ProfilePicture pp = new ProfilePicture();
		pp.endDay = c.get(Calendar.YEAR);
		pp.startDay = c.get(Calendar.MONTH) + 1;
		pp.rank = c.get(Calendar.DAY_OF_MONTH);
		pp.tag = tag;
		pp.path = name;
		
		showBirthdayDialog(pp, true, false, false, null);
		
	}

	/**
	 * Builds and shows the date dialog for one birthday, editing the passed object in place.
	 * showDatePicker false hides the picker and year box, showDelete reveals the delete button,
	 * showYear sets the initial year checkbox, and anchor is the list row to hide after a delete,
	 * which may be null.
	 */
	private void showBirthdayDialog(final ProfilePicture birthday, boolean showDatePicker, final boolean showDelete, boolean showYear,
			final View anchor) {
		LayoutInflater inflater = LayoutInflater.from(this);
		View innerView = inflater.inflate(R.layout.dialog_birthday, null);
		innerView.setBackgroundResource(Settings.getDialogGradient());
		
		TextView txtTitle = (TextView) innerView.findViewById(R.id.txtTitle);
		txtTitle.setText(birthday.path);
		
		TextView txtBirthday = (TextView) innerView.findViewById(R.id.txtBirthday);
		final CheckBox chkShowYear = (CheckBox) innerView.findViewById(R.id.chkShowYear);
		View llTitleHolder = innerView.findViewById(R.id.llTitleHolder);
		Button btnDelete = (Button) innerView.findViewById(R.id.btnDelete);
		
		if (Settings.isLightTheme()) {
			txtTitle.setTextColor(Settings.getTextColorGrey());
			txtBirthday.setTextColor(Settings.getTextColorGrey());
			chkShowYear.setTextColor(Settings.getTextColorGrey());
			btnDelete.setTextColor(Settings.getPrimaryColor());
			btnDelete.setBackgroundResource(Settings.getDialogHeaderRes2());
			llTitleHolder.setBackgroundResource(0);
		}
		
		final DatePicker datePicker = (DatePicker) innerView.findViewById(R.id.datePicker);
		
		DateTimeUtils.logMessage("DATE PICKER getMinDate " + datePicker.getMinDate());
		
		if (!showDatePicker) {
			datePicker.setVisibility(View.GONE);
			chkShowYear.setVisibility(View.GONE);
		}
		
		// Stored values pass through the DateTimeUtils validators before updateDate, and the
		// validated year and day are written back into the birthday itself.
		birthday.endDay = DateTimeUtils.validYear(birthday.endDay);
		// DatePicker months are 0-based, so the stored 1-based month is passed shifted down here
		// and the picker's month is shifted back up in the OK callback.
		int pickerMonth = DateTimeUtils.validMonth(birthday.startDay - 1);
		birthday.rank = DateTimeUtils.validDayOfMonth(birthday.rank);
		
		datePicker.updateDate(birthday.endDay, pickerMonth, birthday.rank);
		
		
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		chkShowYear.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton chkbox, boolean isChecked) {
				setYearVisible(datePicker, isChecked);
			}
		});
		
		
		// The listener is attached first, so checking the box here also runs setYearVisible; the
		// explicit call covers the case where the state does not change and the listener does not
		// fire.
		chkShowYear.setChecked(showYear);
		setYearVisible(datePicker, showYear);
		
		// Dividing before multiplying gives four fifths of the screen width in whole pixels, e.g.
		// 1080 / 5 = 216, times 4 = 864.
		int width = (DateTimeUtils.getScreenWidth(this) / 5) * 4;
		innerView.setMinimumWidth(width);
		
		if (showDelete) {
			btnDelete.setVisibility(View.VISIBLE);
		} else {
			btnDelete.setVisibility(View.GONE);
		}
		
		
		// OK reads the day and the 1-based month back from the picker and stores year -1 unless
		// the year box is checked; a birthday with a row id in name is updated, one without is
		// inserted, then the list reloads.
		Callback onOKCallback = new Callback() {
			@Override
			public void onResult(Object result) {
				datePicker.clearFocus();
				birthday.rank  = datePicker.getDayOfMonth();
				birthday.startDay  = datePicker.getMonth()+1;
				birthday.endDay = -1;
				
				if (chkShowYear.isChecked()) {
					birthday.endDay = datePicker.getYear();
					DateTimeUtils.logMessage("datePicker.getYear " + datePicker.getYear());
				}
				
				if (DateTimeUtils.isNotEmpty(birthday.name)) {
					updateBirthday(birthday);
				} else {
					saveBirthday(birthday.path, birthday.tag, birthday.rank, birthday.startDay, birthday.endDay);
				}
				dialog.cancel();
				refreshList();
			}
		};
		Callback onCancelCallback = new Callback() {
			@Override
			public void onResult(Object result) {
				dialog.cancel();
				
			}
		};
		
		ConfirmDialog confirmDialog = new ConfirmDialog(this, innerView, onOKCallback, onCancelCallback);

		// Deletes by row id and hides the anchor row at once, so it vanishes before the background
		// reload replaces the adapter.
		btnDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				db.deleteBirthday(birthday.name);
				if (anchor != null) {
					anchor.setVisibility(View.GONE);
				}
				dialog.cancel();
				refreshList();
			}
		});
		
		dialog.setContentView(innerView);
		dialog.show();
		
		// Tablets get a fixed dialog width of 600 dp converted to pixels.
		if (prefs.isTablet()) {
			ViewUtils.setDialogWidth(this, dialog, true, ViewUtils.dpToPx(this, 600));
		}
		
	}
	
	/**
	 * Rename step that opens when a row is tapped. A non-empty name updates both the object and
	 * the database title by row id, and whether the user confirms or cancels, the flow continues
	 * into the date dialog. An empty entry skips both the rename and the closeDialog call.
	 */
	private void editBirthdayName(final ProfilePicture birthday, final View anchor) {
		final TextInputDialog dialog = new TextInputDialog(this);
		dialog.showDialog(getString(R.string.Birthday), getString(R.string.Name), new Callback() {
			@Override
			public void onResult(Object result) {
				String input = (String) result;
				if (DateTimeUtils.isNotEmpty(input)) {
					birthday.path = input;
					db.updateBirthdayTitle(input, birthday.name);
					dialog.closeDialog();
				}
				showBirthdayDialogDefaults(birthday, anchor);
			}
		}, new Callback() {
			@Override
			public void onResult(Object result) {
				showBirthdayDialogDefaults(birthday, anchor);
			}
		});
		// Pre-fills the current title so the user edits it rather than retyping it.
		dialog.setInputText(birthday.path);
	}
	
	/**
	 * Opens the date dialog for an existing row with the picker and delete button shown. A day or
	 * month below 1 is replaced by the date thirty years back, including its year. The year box
	 * starts checked only when the year is 1 or more, so a birthday saved with year -1 reopens
	 * with the year hidden.
	 */
	private void showBirthdayDialogDefaults(ProfilePicture birthday, View anchor) {
		
		boolean showDatePicker = true;
		boolean showDelete = true;
		
		if (birthday.rank < 1 || birthday.startDay < 1) {
			Calendar c = Calendar.getInstance();
			c.add(Calendar.YEAR, -30);
			birthday.endDay = c.get(Calendar.YEAR);
			birthday.startDay = c.get(Calendar.MONTH) + 1;
			birthday.rank = c.get(Calendar.DAY_OF_MONTH);
			
		}
		boolean showYear = true;
		if (birthday.endDay < 1) {
			showYear = false;
		}
		DateTimeUtils.isNotEmpty(birthday.url);
		
		
		showBirthdayDialog(birthday, showDatePicker, showDelete, showYear, anchor);
	}
	
	private void onAddClicked() {
		showAddOptions();
	}
	
	private void updateBirthday(ProfilePicture birthday) {
		db.updateBirthday(birthday);
	}
	
	
	/**
	 * Hides or shows the picker's year column. On Lollipop and later it looks up the platform view
	 * id named year and toggles that child; if the id resolves to 0 or no such child exists,
	 * nothing changes.
	 */
	private void setYearVisible(DatePicker datePicker, boolean isSet) {
		if (DeviceUtils.isLollipopOrLater()) {
			Resources systemResources = Resources.getSystem();
			int daySpinnerId = systemResources.getIdentifier("year", "id", "android");
			if (daySpinnerId != 0) {
				View daySpinner = datePicker.findViewById(daySpinnerId);
				if (daySpinner != null) {
					if (isSet) {
						daySpinner.setVisibility(View.VISIBLE);
					} else {
						daySpinner.setVisibility(View.GONE);
					}
				}
			}

			
		} else {
			// Older DatePickers keep the year view in a private field
			try {
				// Only fields declared directly on the picker's runtime class are scanned, and
				// each matching one is made accessible and cast to View; any reflection or cast
				// failure is printed and ends the loop.
				Field f[] = datePicker.getClass().getDeclaredFields();
				for (Field field : f) {
					if (field.getName().equals("mYearPicker") ||
							field.getName().equals("mYearSpinner") ||
							field.getName().equals("mYearSpinnerInput")

							) {
						field.setAccessible(true);
						Object dayPicker = new Object();
						dayPicker = field.get(datePicker);
						if (isSet) {
							((View) dayPicker).setVisibility(View.VISIBLE);
						} else {
							((View) dayPicker).setVisibility(View.GONE);
						}
					}
	
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}
	
	/**
	 * Inserts a new birthday only if the title is non-blank after null becomes empty. The provider
	 * label records the origin: a non-empty contact key gives Contacts, otherwise Manual.
	 * Arguments arrive in day, month, year order, matching the rank, startDay, endDay fields that
	 * callers pass.
	 */
	private void saveBirthday(String title, String contactId, int day, int month, int year) {
		title = DateTimeUtils.nullToEmpty(title);
		contactId = DateTimeUtils.nullToEmpty(contactId);
		if (DateTimeUtils.isNotEmpty(title)) {
			String provider = "Manual";
			if (DateTimeUtils.isNotEmpty(contactId)) {
				provider = "Contacts";
			}
			db.saveBirthday(title, day, month, year, "", contactId, provider, 0L);
		}
	}
	
	public void pickFromContacts() {
		// Request code 1001 is the value onActivityResult checks to route the picked contact back.
		Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
	    try {
	        startActivityForResult(intent, 1001);
	    } catch (ActivityNotFoundException ex) {
	        // If no app handles the pick intent, the user only gets a toast.
	        Toast.makeText(this, "CONTACT PICKER NOT FOUND!", Toast.LENGTH_SHORT).show();
	        
	    }
	}
	
	/**
	 * Asks for a name, then continues into the date dialog with an empty contact key, so the saved
	 * record is labelled Manual; no cancel handler is passed.
	 */
	private void enterManually() {
		final TextInputDialog dialog = new TextInputDialog(this);
		dialog.showDialog(getString(R.string.Birthday), getString(R.string.Name), new Callback() {
			@Override
			public void onResult(Object result) {
				String input = (String) result;
				if (DateTimeUtils.isNotEmpty(input)) {
					addFromContactName(input, "");
					dialog.closeDialog();
				}
			}
		}, null);
		dialog.show();
	}
	
	
	
	/**
	 * Turns a contact's events into a birthday: the first birthday-type event whose start date is
	 * exactly ten characters long and yields a positive year, month and day is used. The year
	 * comes from characters 0–3, the month from 5–6 and the day from 8–9. Dates of any other
	 * length, such as ones without a year, are skipped, and if none qualifies null is returned, so
	 * the caller falls back to the manual date dialog.
	 */
	private ProfilePicture birthdayFromEntries(String title, String tag, List<ContactEvent> events) {
		if (events != null) {
			for (ContactEvent event : events) {
				// Event types are held as strings, so the platform constant is compared in its
				// string form.
				if (DateTimeUtils.isNotEmpty(event.eventType) && event.eventType.equals(String.valueOf(ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY))) {
					
					ProfilePicture b = new ProfilePicture();
					b.path = title;
					
					b.tag = tag;
					
					String date = event.startDate;
					if (date != null && date.length() == 10) { // yyyy-MM-dd
						String syear = date.substring(0, 4);
						String smonth = date.substring(5, 7);
						String sday = date.substring(8, 10);
						
						b.endDay = DateTimeUtils.parseIntOrZero(syear);
						b.startDay = DateTimeUtils.parseIntOrZero(smonth);
						b.rank = DateTimeUtils.parseIntOrZero(sday);
						
						if (b.endDay > 0 && b.startDay > 0 && b.rank > 0) {
							return b;
						}
					}
				}
			}
		}
		return null;
	}
	
	
	/**
	 * Builds one list row of picture, day number and name, with the birthday attached as the row
	 * tag. It returns null for a day of 0 or less, and addMonthRows leaves such birthdays out.
	 */
	private ViewGroup buildBirthdayRow(final ProfilePicture birthday, boolean isLargeScreen) {
		
		if (birthday.rank <= 0) return null;
		
		final LinearLayout llRow = new LinearLayout(this);
		llRow.setOrientation(LinearLayout.HORIZONTAL);
		
		llRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				editBirthdayName(birthday, llRow);
			}
		});
		
		llRow.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		
		ImageView imgvIMAGE;
		
		// A picture address gets an empty ImageView that the adapter fills later; otherwise a
		// contact key gives the contact's image, and anything else gives a placeholder image.
		if (DateTimeUtils.isNotEmpty(birthday.url)) {
			imgvIMAGE = new ImageView(this);
		} else if (DateTimeUtils.isNotEmpty(birthday.tag)) {
			imgvIMAGE = ProfilePicture.createContactImageView(this, birthday.tag);
		} else {
			imgvIMAGE = ProfilePicture.createDummyImageView(this);
		}
		
        // The fixed id 299 is how BirthdayAdapter.getView finds this image again, so both places
        // must use the same value.
        imgvIMAGE.setId(299);
        llRow.addView(imgvIMAGE, new LinearLayout.LayoutParams(iconWidth, iconWidth));
		
        boolean isToday = isBirthdayToday(birthday);
        
		TextView txtDay = new TextView(this);
		txtDay.setTypeface(ViewUtils.getRobotoMedium(this));
		txtDay.setText(birthday.rank + ".");
		txtDay.setPadding(padding10, 0, padding5, 0);
		
		if (isToday) {
			txtDay.setTypeface(null, Typeface.BOLD);
		}
		txtDay.setTextColor(textColor);
		if (isLargeScreen) {
			txtDay.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		} else {
			txtDay.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		}
		llRow.addView(txtDay);
	
		TextView txtName = new TextView(this);
		String displayName = birthday.path;
		
		// The number in parentheses is shown only when a year is stored and
		// ProfilePicture.adjustedDayIndex for the current year and month returns more than 0.
		if (birthday.endDay > 0) {
			int weHave = ProfilePicture.adjustedDayIndex(birthday, currentYear, currentMonth);
			if (weHave > 0) {
				displayName += " (-> " + weHave + ")";
			}
		}
		txtName.setText(displayName);
		txtName.setTypeface(ViewUtils.getRobotoMedium(this));
		txtName.setPadding(padding5, 0, padding5, 0);
		
		txtName.setTextColor(textColor);
		if (isToday) {
			txtName.setTypeface(null, Typeface.BOLD);
		}
		if (isLargeScreen) {
			txtName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		} else {
			txtName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		}
		llRow.addView(txtName);
		
		// getView reads this tag back to find the picture address.
		llRow.setTag(birthday);
		return llRow;
	}

	/**
	 * Reads every birthday row into ProfilePicture objects, mapping the day, month and year
	 * columns to rank, startDay and endDay, the row id to name, facebook_id to url and
	 * contact_cp_id to tag. The cursor is read from its current position until it is past the last
	 * row and then closed; a null cursor gives an empty list.
	 */
	private List<ProfilePicture> queryBirthdays() {
		List<ProfilePicture> birthdays = new ArrayList<ProfilePicture>();
        Cursor cursor = db.getNewBirthdays();

		if (cursor != null) {
			
			int col_id = cursor.getColumnIndex("_id");
			int col_title = cursor.getColumnIndex("title");
			int col_rank = cursor.getColumnIndex("birthday_day");
			int col_startday = cursor.getColumnIndex("birthday_month");
			int col_endday = cursor.getColumnIndex("birthday_year");
			int col_url = cursor.getColumnIndex("facebook_id");
			int col_td = cursor.getColumnIndex("contact_cp_id");
			
			while (!cursor.isAfterLast()) {
				
				ProfilePicture birthday = new ProfilePicture(); 
				
				birthday.name = cursor.getString(col_id);
				birthday.path = cursor.getString(col_title);
				
				
				String i_rank = cursor.getString(col_rank);
				String i_startday = cursor.getString(col_startday);
				String i_endday= cursor.getString(col_endday);
				
				// The text columns are converted by DateTimeUtils parsers; later code treats a
				// day, month or year below 1 as unknown.
				birthday.rank = DateTimeUtils.parseDayOfMonth(i_rank);
				birthday.startDay = DateTimeUtils.parseDayIndex(i_startday);
				birthday.endDay = DateTimeUtils.parseYear(i_endday);
				
				String url = cursor.getString(col_url);
				birthday.url = url;
				
				String contactId = cursor.getString(col_td);
				birthday.tag = contactId;
				
				birthdays.add(birthday);
				
				cursor.moveToNext();
				
			}
			
			cursor.close();
		}
		
		return birthdays;
		
	}
	
	
	
	/**
	 * Builds a month heading row. month is Calendar's 0-based value from addMonthRows, and the top
	 * padding of iconWidth separates the heading from the previous month's rows.
	 */
	private ViewGroup buildMonthHeader(int month, boolean isLargeScreen) {
		LinearLayout ll = new LinearLayout(this);
		ll.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		
		String sMonth = cloudSync.getMonthName(month, true);
		TextView txtMonth = new TextView(this);
		txtMonth.setText(sMonth);
		txtMonth.setPadding(0, iconWidth, 0, padding5);
		txtMonth.setTypeface(ViewUtils.getRobotoBold(this));
		txtMonth.setTextColor(textColor);
		float textSize;
		if (isLargeScreen) {
			textSize = 26.0F;
		} else {
			textSize = 20.0F;
		}
		txtMonth.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
		ll.addView(txtMonth);
		
		return ll;
	}
	
	/**
	 * Adds 1 because currentMonth is 0-based; e.g. a July birthday stored as month 7 matches when
	 * Calendar reports 6 and the day equals currentDay. The year is ignored.
	 */
	private boolean isBirthdayToday(ProfilePicture b) {
		return (b.rank == currentDay && b.startDay == (currentMonth + 1));
	}
	
	/**
	 * Swaps in fresh cache collections before loading, so pictures are fetched again for the
	 * rebuilt rows.
	 */
	private void refreshList() {
		clearBitmapCache();
		
		bitmapCache = new HashMap<String, Bitmap>();
		bitmapCacheKeys = new ArrayList<String>();
		
		loadBirthdays();
	}
	
	/**
	 * Sorts in place by ProfilePicture.compareTo; filterByMonth calls it once per month.
	 */
	void sortBirthdays(List<ProfilePicture> birthdays) {
		class BirthdayComparator implements Comparator<ProfilePicture> {
		     @Override
		     public int compare(ProfilePicture b1, ProfilePicture b2) {
		    	 return b1.compareTo(b2);
		     }
		}
		Collections.sort(birthdays, new BirthdayComparator());
	}
	
	
	/**
	 * Serves rows that were fully built in the background task, so getView ignores convertView and
	 * always returns the row stored for the position.
	 */
	class BirthdayAdapter extends BaseAdapter {
		
		private List<ViewGroup> rows;
		
		public BirthdayAdapter(List<ViewGroup> rows) {
		    this.rows = rows;
		}

	    

	    /**
	     * Fetches one picture off the UI thread: first the stored copy from loadCachedPicture,
	     * then a small download only if none is stored and the device is online. onPostExecute
	     * runs on the UI thread and passes the result to cacheBitmap, which ignores null.
	     */
	    class ImageLoadTask extends AsyncTask<Void, Void, Bitmap> {
	        ImageView imageView;
	        String url;
	        
	        ImageLoadTask(ImageView imageView, String url) {
	            this.imageView = imageView;
	            this.url = url;
	        }

	        @Override
	        protected Bitmap doInBackground(Void... args) {

	        	Bitmap cachedBMap = null;
	        	cachedBMap = ProfilePicture.loadCachedPicture(Birthdays.this, url);
	        	if (cachedBMap == null && utils.isOnline()) {
	        		cachedBMap = ProfilePicture.downloadPicture(url, ProfilePicture.PictureSize.SMALL);
	            }
	        	
	            
	            return cachedBMap;
	        }
	        
	        @Override
	        protected void onPostExecute(Bitmap bitmap) {
	        	cacheBitmap(bitmap, url, imageView);
	        	
	        }

	    }
	    
	    /**
	     * A cache hit sets the bitmap at once; a miss starts a new ImageLoadTask for this view and
	     * url.
	     */
	    protected void loadImage(ImageView iv, String url) {
	    	
	    	if (bitmapCache.containsKey(url)) {
	    		Bitmap bmap = bitmapCache.get(url);
	    		iv.setImageBitmap(bmap);
	    	} else {
	    		new ImageLoadTask(iv, url).execute();
	    	}
		}
	    
		@Override
		public int getCount() {
			return rows.size();
		}
	
		@Override
		public Object getItem(int position) {
			return position;
		}
	
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		
	    /**
	     * Each call for a row with a picture address goes through loadImage again, so once a row's
	     * picture has loaded, scrolling back to that row is served from bitmapCache.
	     */
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	        ViewGroup row = (ViewGroup) convertView;
	
	        row = rows.get(position);
	        
	        Object o = row.getTag();
	        ProfilePicture b = null;
        	if (o != null) {
        		b = (ProfilePicture) o;
        		if (b != null && DateTimeUtils.isNotEmpty(b.url)) {
        			ImageView iv = (ImageView) row.findViewById(299);
        			if (iv != null) {
        				loadImage(iv, b.url);
        			}
        			
        		}
        	}
	
	        return row;
	    }
	
	}
	
	

	/**
	 * bitmapCache holds loaded pictures by url, and bitmapCacheKeys records insertion order, which
	 * decides what is evicted.
	 */
	private Map<String,Bitmap> bitmapCache = new HashMap<String,Bitmap>();
    private ArrayList<String> bitmapCacheKeys = new ArrayList<String>();
    private static final int BITMAP_CACHE_LIMIT = 20;

    /**
     * Evicts the oldest inserted url once the cache holds BITMAP_CACHE_LIMIT entries: with 20
     * cached, the 21st picture first removes key 0, so the size stays 20. The bitmap is then shown
     * in the requesting ImageView.
     */
    private void cacheBitmap(Bitmap bitmap, String url, ImageView imageView) {
        // Don't overflow the bitmap cache
        if (bitmap != null) {
        	if (bitmapCache.size() >= BITMAP_CACHE_LIMIT) {
	            String oldKey = bitmapCacheKeys.remove(0);
	            bitmapCache.remove(oldKey);
	        }
	
	        bitmapCache.put(url, bitmap);
	        bitmapCacheKeys.add(url);
	
	        imageView.setImageBitmap(bitmap);
        }
    }

    private void clearBitmapCache() {
    }

	@Override
    protected void onDestroy(){
        super.onDestroy();
        clearBitmapCache();
        
    }

	@Override
    protected void onResume() {
            super.onResume();
    }

	
	/**
	 * Loads and builds the whole list. isTablet is read when the task is created in loadBirthdays;
	 * doInBackground queries and builds every header and row view, and onPostExecute, on the UI
	 * thread, replaces the ListView adapter with a new one.
	 */
	class ImportBirthdaysTask extends AsyncTask<Void, Void, Void> {
		
		final boolean isTablet = prefs.isTablet();
		
		List<ProfilePicture> birthdays;
		
		List<ViewGroup> rows;
		
		@Override
		protected Void doInBackground(Void... params) {
			
			birthdays = queryBirthdays();
			rows = new ArrayList<ViewGroup>();
			
			addMonthRows();
			
			return null;
		}
		
		/**
		 * imonth is 0-based while startDay is 1-based, hence the +1; e.g. imonth 0 selects
		 * birthdays stored with month 1. The result comes back sorted.
		 */
		private List<ProfilePicture> filterByMonth(List<ProfilePicture> b, int imonth) {
			List<ProfilePicture> result = new ArrayList<ProfilePicture>();
			for (ProfilePicture birthday : b) {
				if (birthday.startDay == (imonth + 1)) {
					result.add(birthday);
				}
			}
			sortBirthdays(result);
			return result;
		}

		
		/**
		 * Walks twelve months starting at the current one and wrapping into the next year, so a
		 * run started in October lists October through September. Months with no birthdays get no
		 * header.
		 */
		private void addMonthRows() {
			Calendar month = DateTimeUtils.setFirstDayOfMonth(Calendar.getInstance());

			for (int j = 0; j < 12; j++) {
				
					int ccmonth = month.get(Calendar.MONTH);
					
					List<ProfilePicture> birthdaysMonth = filterByMonth(birthdays, ccmonth);
					
					if (birthdaysMonth.size() > 0) {
						rows.add(buildMonthHeader(ccmonth, isTablet));
						
						for (ProfilePicture birthday : birthdaysMonth) {
							ViewGroup row = buildBirthdayRow(birthday, isTablet);
							if (row != null) {
								rows.add(row);
							}
						}
					}
					
					month.add(Calendar.MONTH, 1);
			}
		}
		
		
		@Override
		protected void onPostExecute(Void result) {
			
			adapter = new BirthdayAdapter(rows);
			listView.setAdapter(adapter);
			
			
		}
	}
	
	/**
	 * Only the latest task is kept in loadTask for finish to cancel.
	 */
	public void loadBirthdays() {
		ImportBirthdaysTask birthdayTask = new ImportBirthdaysTask(); 
		loadTask = birthdayTask;
		birthdayTask.execute();
	}
	

	public void showHelp() {
		HeaderStyler.setupTitle(this, getString(R.string.Birthdays), null);
	}
	
	/**
	 * When auto sync is on, the birthdays table is pushed to the cloud on every exit through
	 * finish; then any running load is cancelled.
	 */
	@Override
    public void finish() {
		
		if (prefs.isAutoSyncCloud()) {
			cloudSync.pushCloudTable(CloudSync.SyncTable.BIRTHDAYS);
		}
		
		if (loadTask != null) {
			loadTask.cancel(true);
		}
		super.finish();
    }
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Handles the contact picker result for request 1001, using only the first loaded contact.
		// A birthday found in its events is saved directly under the contact's lookup key and the
		// list reloads; otherwise the date dialog opens with default values. A blank display name
		// does nothing.
		if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 1001) {
                if (data != null) {
                	
                	List<ContactInfo> contacts = ContactInfo.loadContactInfo(data, this.getContentResolver());
                	
                	if (contacts.size() > 0) {
                		ContactInfo contactVO = contacts.get(0);
                		String name = contactVO.displayName;
                		String contactId = contactVO.lookupKey;
                		
                		if (DateTimeUtils.isNotEmpty(name)) {
                			ProfilePicture birthday = birthdayFromEntries(name, contactId, contactVO.events);
                			if (birthday != null) {
                				saveBirthday(birthday.path, birthday.tag, birthday.rank, birthday.startDay, birthday.endDay);
                				refreshList();
                			} else {
                				addFromContactName(name, contactId);
                			}
                		}
                	}
                    
                } else {
                    Toast.makeText(this, "Error accessing contacts", Toast.LENGTH_SHORT).show();
                }
            }
        }
	}
	
	/**
	 * Back goes through finish, so the cloud push and the load cancellation happen on this path
	 * too.
	 */
	@Override
	public void onBackPressed() {
		finish();
	}
	
	/**
	 * Setup order matters: prefs must exist before the orientation is set, the database must be
	 * open and today's date captured before refreshList builds rows, and setContentView must run
	 * before any findViewById.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		cloudSync = new AppController(this);
		
		prefs = new AppSettings(this);
		
		int orientationCode = prefs.getOrientationCode();
		setRequestedOrientation(orientationCode);
		
		db = new EgoTimerDatabase(this);
		db.open();
		
		utils = new DeviceUtils(this);
		
		padding5 = ViewUtils.dpToPx(this, 5);
		padding10 = ViewUtils.dpToPx(this, 10);
		padding15 = ViewUtils.dpToPx(this, 15);
		
		iconWidth = ViewUtils.dpToPx(this, 25);
		
		
		useSystemColors  = DeviceUtils.shouldUseSystemColors();
		
		
		Calendar c = Calendar.getInstance();
		currentDay = c.get(Calendar.DAY_OF_MONTH);
		currentMonth = c.get(Calendar.MONTH);
		currentYear = c.get(Calendar.YEAR);
		
		setContentView(R.layout.birthdays);
		

		
		listView = (ListView) findViewById(R.id.listView1);
		
		// A transparent drawable used as the divider removes visible lines between rows.
		listView.setDivider(this.getResources().getDrawable(android.R.color.transparent, getTheme())); 
		
		ViewUtils.setHorizontalMargins(findViewById(R.id.header), findViewById(R.id.rlOuterHolder), prefs, this);
		
		View mainll1 = findViewById(R.id.mainll1);
		mainll1.setBackgroundResource(Settings.getSettingsBackground());
		
		showHelp();
		
		setupAddButton();
		isLoading = false;
		
		refreshList();
    }
}
