/*
 * Runs the agenda load for a day view on a background thread: the constructor shows a fading
 * "Loading" label in the day container, doInBackground hands the work to an AgendaBuilder2, and
 * the first progress update or completion removes the label. AgendaBuilder2 reaches the UI thread
 * through publishUpdate, which forwards to the protected publishProgress.
 */
package app.agenda;

import android.graphics.Color;
import android.os.AsyncTask;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.selnevik.egoTimerPlus.R;

import app.ui.AnimationUtils2;

import java.util.List;

public class AgendaLoadTask2 extends AsyncTask<Void, Object, Void> {

	public AgendaLoadTask2(com.selnevik.egoTimer.Cal.DayView calendar, com.selnevik.egoTimer.Cal.CalendarRenderer host, AgendaCallback parent, List<String> calIds) {
		calendarView = calendar;
		calendarHost = host;
		// The worker gets this task so that its loadAll can call publishUpdate from the background
		// thread.
		worker = new AgendaBuilder2(calendar, host, calIds, parent, this);
		showLoadingIndicator();
	}
	
	com.selnevik.egoTimer.Cal.DayView calendarView;
	com.selnevik.egoTimer.Cal.CalendarRenderer calendarHost;
	AgendaBuilder2 worker;
	
	/**
	 * Becomes true once the loading label has been removed, so later updates skip the lookup.
	 */
	boolean loadingShown = false;
	
	@Override
	protected void onProgressUpdate(Object... values) {
		removeLoadingIndicator();
		worker.onProgressUpdate(values);
	}

	private void removeLoadingIndicator() {
		if (!loadingShown) {
			// The label is found by the fixed id 737 that showLoadingIndicator gives it.
			View loadingIndi = calendarView.dayContainer.findViewById(737);
			if (loadingIndi != null) {
				loadingIndi.clearAnimation();
				calendarView.dayContainer.removeView(loadingIndi);
			}
			loadingShown = true;
		}
	}
	
	private void showLoadingIndicator() {
		loadingShown = false;

		TextView text = new TextView(calendarHost.activity);
		text.setText(calendarHost.activity.getString(R.string.Loading));
		text.setTextColor(Color.LTGRAY);
		text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 9);
		text.setId(737);
		calendarView.dayContainer.addView(text);
		AnimationUtils2.fadeIn(text, 1000, null);
	}

    @Override
	protected Void doInBackground(Void... params) {
        return worker.loadAll(params);
	}

	public void publishUpdate(Object... values) {
		publishProgress(values);
	}
	
	@Override
	protected void onPostExecute(Void result) {
		removeLoadingIndicator();
        worker.onPostExecute(result);
	}
}
