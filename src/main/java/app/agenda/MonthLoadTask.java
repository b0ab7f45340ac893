/*
 * Loads a month view on a background thread: the constructor refreshes the MonthGrid's icon and
 * puts a fading "Loading" label in the first day cell. MonthGrid.show runs in doInBackground and
 * sends each entry through publishUpdate, and onProgressUpdate turns each entry into a TextView in
 * the chosen day cell. The first update or completion removes the label, and onPostExecute ends
 * with MonthGrid.hide.
 */
package app.agenda;

import android.graphics.Color;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selnevik.egoTimer.Settings;
import com.selnevik.egoTimerPlus.R;

import app.ui.AnimationUtils2;
import app.util.DateTimeUtils;

public class MonthLoadTask extends AsyncTask<Void, Object, Void> {

	enum MonthViewType {MonthApp, MonthWidget};
	MonthViewType viewType = MonthViewType.MonthApp;
	
	com.selnevik.egoTimer.Cal.MonthView calendarView;
	com.selnevik.egoTimer.Cal.CalendarRenderer calendarHost;
	MonthGrid worker;
	
	public MonthLoadTask(com.selnevik.egoTimer.Cal.MonthView calendar, com.selnevik.egoTimer.Cal.CalendarRenderer host) {
		this.worker = new MonthGrid(calendar, host, this);
		this.calendarView = calendar;
		this.calendarHost = host;
		this.worker.updateIcon();
		showLoadingIndicator();
	}
	
	boolean loadingShown = false;
	
	@Override
	protected void onProgressUpdate(Object... values) {
		removeLoadingIndicator();
		// The label is removed before the cancel check, so a cancelled task still clears it.
		if (isCancelled()) return;
		
        // Each update carries four values in fixed order: the entry text, the index into dayCells,
        // a color and a flag choosing a background bar (true) or colored text (false).
        String entryText = (String) values[0];
        int dayPos = (Integer) values[1];
        int cl = (Integer) values[2];

        if ((Boolean) values[3])
            addBackgroundEntry(entryText, cl, dayPos);
        else
            addTextEntry(entryText, cl, dayPos);
	}
	
	/**
	 * Draws the text in the given color on the cell's own background, using appParams, a single
	 * ellipsized line and the monthly font size from preferences.
	 */
	private void addTextEntry(String s, int color, int position) {
		LinearLayout layout = worker.calView.dayCells.get(position).layout;
		TextView txtView = new TextView(worker.host.activity);
		txtView.setTextColor(color);
		txtView.setTypeface(worker.host.typefaceRegular);
		txtView.setText(s);
		txtView.setLayoutParams(worker.appParams);
		txtView.setSingleLine();
		txtView.setEllipsize(TextUtils.TruncateAt.END);
		txtView.setTextSize(TypedValue.COMPLEX_UNIT_SP, worker.host.prefs.getFontSize(Settings.ItemType.Monthly));
		txtView.setPadding(worker.host.px3Min, 0, 0, 0);
		layout.addView(txtView);
		AnimationUtils2.fadeInVisible(txtView, 200);
	}
	
	/**
	 * A position of -1 means the entry has no day cell in this grid and is dropped; other
	 * positions fill the cell's width with fullParams and the color as background.
	 */
	private void addBackgroundEntry(String s, int color, int position) {
		if (position == -1) return;
		LinearLayout layout = worker.calView.dayCells.get(position).layout;
		TextView txtView = new TextView(worker.host.activity);
		txtView.setBackgroundColor(color);
		// Text is white on a dark background and the theme's hint color on a light one, so it
		// stays readable on either.
		if (DateTimeUtils.isDarkColor(color)) {
			txtView.setTextColor(Color.WHITE);
		} else {
			txtView.setTextColor(Settings.getThemeHintColor());
		}
		txtView.setText(s);
		txtView.setLayoutParams(worker.fullParams);
		txtView.setSingleLine();
		txtView.setEllipsize(TextUtils.TruncateAt.END);
		txtView.setTextSize(TypedValue.COMPLEX_UNIT_SP, worker.host.prefs.getFontSize(Settings.ItemType.Monthly));
		txtView.setPadding(worker.host.px3Min, 0, 0, 0);
		layout.addView(txtView);
		AnimationUtils2.fadeInVisible(txtView, 200);
	}
		
	/**
	 * Looks up id 737 only inside the first day cell, where showLoadingIndicator placed the label,
	 * and does this at most once per task.
	 */
	private void removeLoadingIndicator() {
		if (!loadingShown) {
			ViewGroup layout = calendarView.dayCells.get(0).layout;
			View loadingIndi = layout.findViewById(737);
			if (loadingIndi != null) {
				loadingIndi.clearAnimation();
				layout.removeView(loadingIndi);
			}
			loadingShown = true;
		}
	}
	
	private void showLoadingIndicator() {
		loadingShown = false;

		ViewGroup layout = calendarView.dayCells.get(0).layout;
		TextView text = new TextView(calendarHost.activity);
		text.setText(calendarHost.activity.getString(R.string.Loading));
		text.setTextColor(Color.LTGRAY);
		text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 9);
		text.setId(737);
		layout.addView(text);
		AnimationUtils2.fadeIn(text, 1000, null);
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		worker.show();
		return null;
	}

	public void publishUpdate(Object... values) {
		this.publishProgress(values);
	}
	
	@Override
	protected void onPostExecute(Void result) {
		removeLoadingIndicator();
		worker.hide();
	}
	
}
