/*
 * Checks the to-do list widget through its row factory and through its view in Robolectric's
 * widget manager shadow. A task created in the app database must appear as a row, its checkbox
 * must mark the task completed, and the add button must open preMain asking for a new task.
 * showInList is shared with the agenda test. The second test sets up a 2x2 widget with the list
 * preselected, removes its only task, adds two events, then checks after one update which row
 * shows which time.
 */
package com.selnevik.egoTimer.Widgets.Provider;

import static com.selnevik.egoTimer.Cloud.CloudAccountTest.freshDatabase;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.provider.CalendarContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import app.util.DateTimeUtils;
import com.selnevik.egoTimer.Cal._CalendarTest;
import com.selnevik.egoTimer.EgoTimerDatabase;
import com.selnevik.egoTimer.Widgets.Configure.WidgetConfigure_2x2;
import com.selnevik.egoTimer.Widgets.RemoteViewService_List;
import com.selnevik.egoTimer.preMain;
import com.selnevik.egoTimerPlus.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The list widget shows the user's task, its checkbox completes the task, and its add button opens the start. */
@RunWith(RobolectricTestRunner.class)
public class WidgetProvider_ListTest {

	final Application ctx = RuntimeEnvironment.getApplication();

	/** Puts the applied row into the widget's list, as the collection host does, so its clicks find the list's template. */
	static void showInList(ListView list, final View row) {
		// The adapter reports one item and returns the same row for any position, so position 0 is
		// always the row under test.
		list.setAdapter(new BaseAdapter() {
			public int getCount() { return 1; }
			public Object getItem(int i) { return null; }
			public long getItemId(int i) { return 0; }
			public View getView(int i, View old, ViewGroup parent) { return row; }
		});
		// A ListView creates its child views only during layout, so the row is not inside the list
		// until it is measured and laid out at 480 by 800.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
	}

	@Test
	public void theWidgetListsTheTaskAndItsCheckboxCompletesIt() throws Exception {
		shadowOf(ctx).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
		EgoTimerDatabase db = freshDatabase(ctx);
		// Dated with today's date; the returned row id is kept so the task's status can be read
		// after the checkbox click.
		long task = db.createTask("Buy milk", "", "normal", "newTask", 2, "unsorted", "", "", "", "", "",
				DateTimeUtils.formatCurrentDate("yyyy-MM-dd", false), true);
		AppWidgetManager awm = AppWidgetManager.getInstance(ctx);
		int id = shadowOf(awm).createWidget(WidgetProvider_List.class, R.layout.appwidget_list);
		// Taken once; the button and list clicks below act on this same view object.
		View widget = shadowOf(awm).getViewFor(id);

		RemoteViewsService service = Robolectric.setupService(RemoteViewService_List.class);
		RemoteViewsService.RemoteViewsFactory rows = service.onGetViewFactory(
				new Intent(ctx, RemoteViewService_List.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
		rows.onCreate();
		rows.onDataSetChanged();
		View rowView = null;
		// Stops at the first row titled "Buy milk". Each row is expected to contain title1, since
		// its text is read without a null check.
		for (int i = 0; i < rows.getCount() && rowView == null; i++) {
			RemoteViews row = rows.getViewAt(i);
			// as the collection host applies a row (FLAG_WIDGET_IS_COLLECTION_CHILD), so its fill-in intents are kept
			RemoteViews.class.getMethod("addFlags", int.class).invoke(row, 2);
			View v = row.apply(ctx, new FrameLayout(ctx));
			if ("Buy milk".equals(((TextView) v.findViewById(R.id.title1)).getText().toString())) rowView = v;
		}
		assertNotNull(rowView);

		View box = rowView.findViewById(R.id.checkboxYellow);
		assertEquals(View.VISIBLE, box.getVisibility());
		// each priority (and completed) has its own image, so a row's priority can be told
		java.util.Set<Integer> images = new java.util.HashSet<>();
		// getCreatedFromResId gives the resource each box's drawable came from, and four distinct
		// ids give a set of size 4; two boxes sharing an image would give 3.
		for (int b : new int[] {R.id.checkboxRed, R.id.checkboxYellow, R.id.checkboxWhite, R.id.checkboxCompleted})
			images.add(shadowOf(((ImageView) rowView.findViewById(b)).getDrawable()).getCreatedFromResId());
		assertEquals(4, images.size());
		// The box is clicked only after its row sits in the list. The looper is then idled so the
		// queued work from the click has updated the task before its status is read.
		showInList(widget.findViewById(R.id.listView1), rowView);
		box.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("completed", db.getTaskStatus(Long.toString(task)));

		// The add button belongs to the widget's own view, not to a row, and the started activity
		// is read without idling the looper.
		widget.findViewById(R.id.btnAdd).performClick();
		Intent start = shadowOf(ctx).getNextStartedActivity();
		assertNotNull(start);
		assertEquals(preMain.class.getName(), start.getComponent().getClassName());
		// The extra is compared as the string "true", not as a boolean.
		assertEquals("true", start.getStringExtra("ACTION_ADD_TASK"));
	}

	/** A 2x2 widget set up as a list; after its task row goes, an event that already ended takes the row and
	 *  shows its time, and the next event shows its own. */
	@Test
	public void aSizedListRowThatShowedATaskShowsTheNextEventsTime() throws Exception {
		EgoTimerDatabase db = freshDatabase(ctx);
		long home = _CalendarTest.deviceCalendars("Home")[0];
		long task = db.createTask("Buy milk", "", "normal", "newTask", 2, "unsorted", "", "", "", "", "",
				DateTimeUtils.formatCurrentDate("yyyy-MM-dd", false), true);
		AppWidgetManager awm = AppWidgetManager.getInstance(ctx);
		int id = shadowOf(awm).createWidget(WidgetProvider_2x2.class, R.layout.appwidget_2x2_list);
		Robolectric.buildActivity(WidgetConfigure_2x2.class, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id))
				.setup().get().findViewById(R.id.btnOK).performClick(); // the list is preselected
		View widget = shadowOf(awm).getViewFor(id);
		assertEquals("Buy milk", ((TextView) widget.findViewById(R.id.title1)).getText().toString());

		// Deleting the only task frees row 1 for the events inserted next.
		db.markTaskDeleted(Long.toString(task));
		ContentValues walk = new ContentValues(); // today 21:00 to 23:59
		walk.put(CalendarContract.Events.CALENDAR_ID, home);
		walk.put(CalendarContract.Events.TITLE, "Evening walk");
		walk.put(CalendarContract.Events.DTSTART, _CalendarTest.at(0, 21, 0));
		walk.put(CalendarContract.Events.DTEND, _CalendarTest.at(0, 23, 59));
		walk.put(CalendarContract.Events.EVENT_TIMEZONE, java.util.TimeZone.getDefault().getID());
		ctx.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, walk);
		// The same values are reused, so calendar, zone and every other column carry over and only
		// title and times change.
		walk.put(CalendarContract.Events.TITLE, "Early run"); // today 0:00 to 0:01, ended
		walk.put(CalendarContract.Events.DTSTART, _CalendarTest.at(0, 0, 0));
		walk.put(CalendarContract.Events.DTEND, _CalendarTest.at(0, 0, 1));
		ctx.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, walk);
		ctx.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(ctx, WidgetProvider_2x2.class)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id}));
		shadowOf(Looper.getMainLooper()).idle();
		// Early run ended at 0:01 yet still takes row 1, ahead of the evening walk, so today's
		// ended events stay listed in start order.
		assertEquals("Early run", ((TextView) widget.findViewById(R.id.title1)).getText().toString());
		TextView time = widget.findViewById(R.id.time1);
		assertEquals(View.VISIBLE, time.getVisibility());
		// Its 0:00 start shows with two-digit hours.
		assertEquals("00:00", time.getText().toString());
		assertEquals("Evening walk", ((TextView) widget.findViewById(R.id.title2)).getText().toString());
		// For the walk, only a non-empty time is checked, not its text.
		assertNotEquals("", ((TextView) widget.findViewById(R.id.time2)).getText().toString());
	}
}
