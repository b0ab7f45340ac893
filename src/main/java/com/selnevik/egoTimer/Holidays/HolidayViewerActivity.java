/*
 * Shows the current year's holidays for the country and region stored in settings, one row each
 * with a show/hide checkbox, a date and an editable title. onCreate opens the database and builds
 * the settings and controller objects on that same connection. onResume calls refresh, which
 * redraws the header and rebuilds every row from a fresh query. Ticking a checkbox writes the
 * status straight to the database. Tapping a title opens a text dialog; its result is saved by
 * descriptor and then triggers a full refresh.
 */
package com.selnevik.egoTimer.Holidays;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.dialog.TextInputDialog;
import app.ui.EditViewHelper;
import app.ui.HeaderStyler;
import app.ui.TouchFeedbackListener;
import app.ui.ViewUtils;
import app.util.AppSettings;
import app.util.DateTimeUtils;

import app.calendar.CalendarProvider;

import com.selnevik.egoTimer.AppController;
import com.selnevik.egoTimer.EgoTimerDatabase;
import com.selnevik.egoTimer.Settings;
import com.selnevik.egoTimerPlus.R;

import app.callback.Callback;

import java.util.Calendar;

public class HolidayViewerActivity extends Activity {

	AppController dates;
	AppSettings prefs;

	/**
	 * Window width, passed to the rename dialog.
	 */
	int screenWidth;
	float density;
	LinearLayout holderLayout;
	EgoTimerDatabase holidayDb;
	String country;
	String region;
	/**
	 * Colour chosen once per instance and used for all row and header text.
	 */
	int textColor = EditViewHelper.getGreyOrWhite();

	/**
	 * Builds one horizontal row with weight sum 10, holding the checkbox, the date at weight 4 and
	 * the title at weight 6, and appends it to holderLayout. Status and title changes are written
	 * by descriptor, not by rowId.
	 */
	private void addHolidayRow(final String title, final String rowId, final String status, final String descriptor, int day, int month) {

		LinearLayout ll = new LinearLayout(this);
		ll.setOrientation(LinearLayout.HORIZONTAL);
		LinearLayout.LayoutParams LLParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		ll.setLayoutParams(LLParams);
		ll.setPadding(0, ViewUtils.dpToPx(this, 5), 0, 0);
		ll.setWeightSum(10);

		CheckBox cb = new CheckBox(this);
		EditViewHelper.styleCheckBox(cb);
		
		// Only the exact value "hide" leaves the box unchecked; any other status counts as shown.
		if (status.equals("hide")) {
			cb.setChecked(false);
		} else {
			cb.setChecked(true);
		}
		cb.setPadding(ViewUtils.dpToPx(this, 15), 0, 0, 0);

		cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				String sStatus = "hide";
				if (!isChecked) {
					sStatus = "hide";
				} else {
					sStatus = "show";
				}
				DateTimeUtils.logMessage("UPDATE HOLIDAY STATUS: " + sStatus + " rowID: " + rowId);
				// The write is immediate and the list is not rebuilt, because the checkbox already
				// shows the new state.
				holidayDb.updateHolidayStatus(sStatus, descriptor);

			}
		});

		TextView tvTitle = new TextView(this);
		tvTitle.setText(title);
		tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		tvTitle.setTextColor(textColor);
		LinearLayout.LayoutParams ttParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 6f);
		tvTitle.setLayoutParams(ttParams);

		TextView tvDate = new TextView(this);

		// The stored month is shifted down by one before formatting, so a stored 12 is passed as
		// 11.
		String fmtDate = dates.formatMonthDay(day, month - 1);

		tvDate.setText(fmtDate);
		tvDate.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		tvDate.setTextColor(textColor);
		LinearLayout.LayoutParams ttParams2 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 4f);

		ll.setLayoutParams(LLParams);
		tvDate.setLayoutParams(ttParams2);
		// The order of addView sets the on-screen order: checkbox, date, then title.
		ll.addView(cb);
		ll.addView(tvDate);
		ll.addView(tvTitle);

		// Only the title text, not the whole row, opens the rename dialog.
		tvTitle.setOnTouchListener(new TouchFeedbackListener(new Callback() {
			@Override
			public void onResult(Object result) {
				showStatusDialog(rowId, descriptor, title);
			}
		}, null, 0, 0, R.color.OrangeRed));

		this.holderLayout.addView(ll);

	}

	/**
	 * Clears old rows first so that repeated refreshes do not stack duplicates. The loop starts
	 * from the cursor's current position without calling moveToFirst, so getHolidaysByCountry must
	 * return the cursor already on its first row.
	 */
	private void loadHolidays(int year) {

		holderLayout.removeAllViews();
		
		Cursor curs = this.holidayDb.getHolidaysByCountry(this.country, this.region, year);
		// A null cursor leaves the list empty after the clear above.
		if (curs != null) {

			while (curs.isAfterLast() == false) {

				String rowId = curs.getString(curs.getColumnIndex("_id"));
				String titlePlusDate = curs.getString(curs.getColumnIndex("title"));
				String descriptor = curs.getString(curs.getColumnIndex("descriptor"));
				String status = curs.getString(curs.getColumnIndex("status"));
				DateTimeUtils.logMessage("loadHolidaysTITLE " + titlePlusDate);
				DateTimeUtils.logMessage("descriptor " + descriptor);
				DateTimeUtils.logMessage("status " + status);

				String sDay = curs.getString(curs.getColumnIndex("day"));
				String sMonth = curs.getString(curs.getColumnIndex("month"));
				// A day or month string that is not numeric becomes 0 before formatting.
				this.addHolidayRow(titlePlusDate, rowId, status, descriptor, DateTimeUtils.parseIntOrZero(sDay), DateTimeUtils.parseIntOrZero(sMonth));
				

				curs.moveToNext();
			}
			curs.close();
		}
	}

	/**
	 * An empty region name hides the region line. Nothing sets it visible again, so it stays
	 * hidden on later refreshes of this activity.
	 */
	private void showHeader(int year) {

		TextView tvCountry = (TextView) findViewById(R.id.txtCountry);
		TextView tvRegion = (TextView) findViewById(R.id.txtRegion);
		TextView tvYear = (TextView) findViewById(R.id.txtYear);

		CalendarProvider calProv = new CalendarProvider(this);
		String sCountry = calProv.getCountryName(this.country);
		String sReg = calProv.getRegionName(this.country, this.region);
		if (DateTimeUtils.isNotEmpty(sReg)) {
			tvRegion.setText(sReg);
		} else {
			tvRegion.setVisibility(View.GONE);
		}
		tvCountry.setText(sCountry);
		tvYear.setText(Integer.toString(year));
		
		tvRegion.setTextColor(textColor);
		tvYear.setTextColor(textColor);
		tvCountry.setTextColor(textColor);

	}

	private void setupHeader() {
		
		Callback cbBackButton = new Callback() {
			@Override
			public void onResult(Object result) {
				finish();
			}
		};
		
		HeaderStyler.setupTitle(this, getString(R.string.Holidays), cbBackButton);
	}

	/**
	 * The dialog is prefilled with the current title. An empty entry is ignored and the dialog
	 * stays open; any other text is saved and the list reloaded. When the calendar provider knows
	 * a default-language name for the descriptor, an extra action restores that name.
	 */
	private void showStatusDialog(final String rowId, final String descriptor, String title) {

		final TextInputDialog inputDialog = new TextInputDialog(this, screenWidth);
		
		inputDialog.showDialog(null, null, new Callback() {
			@Override
			public void onResult(Object result) {
				String text = (String) result;

				if (DateTimeUtils.isNotEmpty(text)) {
					saveAndRefresh(text, descriptor);
					inputDialog.closeDialog();
				}
			}
		}, null);

		inputDialog.setInputText(title);
		
		inputDialog.show();
		
		// EXTRA BUTTON
		
		final CalendarProvider calProv = new CalendarProvider(this);
		final String titleDefaultLanguage = calProv.getHolidayNameById(descriptor);

		if (DateTimeUtils.isNotEmpty(titleDefaultLanguage)) {
			
			inputDialog.setExtraAction(null, new Callback() {
				
				@Override
				public void onResult(Object result) {
					// Reset the title to the default-language name
					saveAndRefresh(titleDefaultLanguage, descriptor);
					inputDialog.closeDialog();
				}
			});
			
		}

		inputDialog.show();

	}
	
	private void refresh() {

		// The year is read from the device clock on every refresh.
		Calendar c = Calendar.getInstance();
		int year = c.get(Calendar.YEAR);
		showHeader(year);
		loadHolidays(year);
	}
	
	private void saveAndRefresh(String text, String descriptor) {
		holidayDb.updateHolidayTitle(text, descriptor);
		refresh();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.holidays);

		// This one open database object is shared by the settings and the controller, and the
		// checkbox and dialog callbacks use it for their writes.
		holidayDb = new EgoTimerDatabase(this);
		holidayDb.open();

		prefs = new AppSettings(this, holidayDb);
		dates = new AppController(this, holidayDb, prefs);

		setRequestedOrientation(prefs.getOrientationCode());
		findViewById(R.id.mainll1).setBackgroundResource(Settings.getSettingsBackground());

		screenWidth = ViewUtils.getWindowWidth(this);

		DisplayMetrics metrics = getResources().getDisplayMetrics();
		density = metrics.density;

		
		// Country and region are read only at creation, so a later change to these settings is not
		// picked up by refresh.
		this.country = prefs.getCurrentHolidayIso();
		this.region = prefs.getCurrentHolidayIsoSub();

		holderLayout = (LinearLayout) findViewById(R.id.llHolder);

		setupHeader();
		
	}

	@Override
	public void onPause() {
		super.onPause();
		// Fade animation for the transition when leaving the screen.
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

	@Override
	public void onResume() {
		super.onResume();
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

		// Reloads header and rows on every resume, so the screen shows the current data each time
		// it comes back.
		refresh();

	}

}
