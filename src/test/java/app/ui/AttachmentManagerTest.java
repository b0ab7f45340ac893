/*
 * Drives task and goal editors under Robolectric. Each test creates a row in a fresh database,
 * opens its editor with the row id, and waits until the editor shows the row. It then taps the
 * attach button and picks menu rows by their label. Each pick starts an activity for result; the
 * test checks the started intent, feeds a result back, and reads the stored location, file or
 * drawing note from the database. find searches a view tree by text, and choose taps a matching
 * row in the latest dialog.
 */
package app.ui;

import static com.selnevik.egoTimer.Cloud.CloudAccountTest.freshDatabase;
import static com.selnevik.egoTimer.Cloud.CloudAccountTest.tap;
import static com.selnevik.egoTimer.Cloud.CloudAccountTest.until;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selnevik.egoTimer.EgoTimerDatabase;
import com.selnevik.egoTimer.Map;
import com.selnevik.egoTimer.Edit.EditGoal;
import com.selnevik.egoTimer.Edit.EditTask;
import com.selnevik.egoTimer.FingerPaint.FingerPaint_Activity;
import com.selnevik.egoTimer.ToDoListTest;
import com.selnevik.egoTimerPlus.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** From a task's editor, the attach menu stores a picked place, a picked file and a drawing with the task; a goal's editor lists its child goals. */
@RunWith(RobolectricTestRunner.class)
public class AttachmentManagerTest {

	/** Taps the row of the latest list dialog that shows the given label. */
	static void choose(String label) {
		// The label's TextView sits inside the row, so its parent is tapped. If no view shows the
		// label, find returns null and getParent throws.
		View row = find(ShadowDialog.getLatestDialog().findViewById(R.id.llHolder), label);
		tap((View) row.getParent());
		// Idling runs the work the tap posted to the main thread, so the next dialog or started
		// activity exists before the next call looks for it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Depth-first search that returns the first TextView whose text equals the label exactly, or
	 * null if none does. contentEquals compares the characters of any CharSequence, so styled text
	 * still matches.
	 */
	public static View find(View v, String label) {
		if (v instanceof TextView && label.contentEquals(((TextView) v).getText())) return v;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = find(((ViewGroup) v).getChildAt(i), label);
				if (f != null) return f;
			}
		}
		return null;
	}

	@Test
	public void placeAndFileAreStoredWithTheTask() throws Exception {
		EgoTimerDatabase db = freshDatabase(RuntimeEnvironment.getApplication());
		// createTask returns the new row id as a long; the editor receives it as the string extra
		// "RowId".
		String id = Long.toString(db.createTask("Visit", "", "newTask", "newTask", 1, "unsorted", "", "", "", "", "", "2026-01-01 00:00:00", true));
		PackageInfo maps = new PackageInfo();
		maps.packageName = "com.google.android.apps.maps";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(maps);
		Activity editor = Robolectric.buildActivity(EditTask.class,
				new Intent(RuntimeEnvironment.getApplication(), EditTask.class).putExtra("RowId", id)).setup().get();
		// the attach button works once the editor has loaded and shows the task
		until(() -> find(editor.findViewById(R.id.txtTask), "Visit") != null);

		tap(editor.findViewById(R.id.btnAttach));
		choose(editor.getString(R.string.Location));
		// The location choice starts Map for result. The test does not run Map; it answers with
		// latitude, longitude and title extras.
		ShadowActivity.IntentForResult map = shadowOf(editor).getNextStartedActivityForResult();
		assertEquals(Map.class.getName(), map.intent.getComponent().getClassName());
		shadowOf(editor).receiveResult(map.intent, Activity.RESULT_OK, new Intent()
				.putExtra(Map.EXTRA_LAT, 48.2).putExtra(Map.EXTRA_LNG, 16.37).putExtra(Map.EXTRA_TITLE, "Vienna"));
		// The result is stored before receiveResult returns: one location row for the task, with
		// its latitude stored as text and compared within 1e-9.
		Cursor places = db.getLocations(id, "tasks");
		assertEquals(1, places.getCount());
		assertEquals("Vienna", places.getString(places.getColumnIndex("title")));
		assertEquals(48.2, Double.parseDouble(places.getString(places.getColumnIndex("latitude"))), 1e-9);
		places.close();

		tap(editor.findViewById(R.id.btnAttach));
		// The file action is two menu levels deep: the attachment item opens a second list that
		// holds File.
		choose(editor.getString(R.string.AttachmentItem));
		choose(editor.getString(R.string.File));
		ShadowActivity.IntentForResult pick = shadowOf(editor).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());
		// The picked URI is expected back unchanged as the attachment's path.
		shadowOf(editor).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///sdcard/plan.pdf")));
		Cursor files = db.getAttachments(id, "tasks");
		assertEquals(1, files.getCount());
		assertEquals("file:///sdcard/plan.pdf", files.getString(files.getColumnIndex("path")));
		// The test does not set the title; it reads the stored title back so it can look for it in
		// the editor's attachment list.
		String title = files.getString(files.getColumnIndex("title"));
		files.close();
		// the editor lists the file (its reload then ends within this test)
		View shown = editor.findViewById(R.id.llAttachments);
		until(() -> find(shown, title) != null);
		assertNotNull(find(shown, title));
	}

	@Test
	public void aDrawingIsSavedAndAttachedToTheTask() throws Exception {
		EgoTimerDatabase db = freshDatabase(RuntimeEnvironment.getApplication());
		String id = Long.toString(db.createTask("Sketch", "", "newTask", "newTask", 1, "unsorted", "", "", "", "", "", "2026-01-01 00:00:00", true));
		Activity editor = Robolectric.buildActivity(EditTask.class,
				new Intent(RuntimeEnvironment.getApplication(), EditTask.class).putExtra("RowId", id)).setup().get();
		until(() -> find(editor.findViewById(R.id.txtTask), "Sketch") != null);
		tap(editor.findViewById(R.id.btnAttach));
		choose(editor.getString(R.string.AttachmentItem));
		choose(editor.getString(R.string.Drawing));
		ShadowActivity.IntentForResult draw = shadowOf(editor).getNextStartedActivityForResult();
		// The intent the editor started is used to build a real FingerPaint activity.
		FingerPaint_Activity paint = Robolectric.buildActivity(FingerPaint_Activity.class, draw.intent).setup().get();

		// a stroke across the middle of the screen, then Done
		View root = paint.getWindow().getDecorView();
		View canvas = paint.findViewById(R.id.llSurfaceViewHolder);
		ToDoListTest.tapOn(canvas);
		int[] at = new int[2];
		canvas.getLocationInWindow(at);
		// Coordinates are in the window, since the events go to the decor view: one third across
		// the canvas and half way down.
		float x = at[0] + canvas.getWidth() / 3f, y = at[1] + canvas.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		// Down, move and up events follow 20 ms apart, each one 40 px right and 20 px down of the
		// one before, all sharing the down time t.
		root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		root.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x + 40, y + 20, 0));
		root.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x + 80, y + 40, 0));
		ToDoListTest.tapOn(paint.findViewById(R.id.btnDone));
		// Polls up to 200 times at 20 ms each (about 4 s), idling the main looper each time, until
		// Done has finished the paint activity.
		for (int i = 0; i < 200 && !paint.isFinishing(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(Activity.RESULT_OK, shadowOf(paint).getResultCode());
		try {
			shadowOf(editor).receiveResult(draw.intent, Activity.RESULT_OK, shadowOf(paint).getResultIntent());
		} catch (NullPointerException noImageDecoder) {
			// The copy to the gallery (MediaStore.insertImage) decodes the file, which the host's
			// graphics can't; the attachment is stored before that.
		}
		// Drawings are read back by the note type NOTETYPE_DRAWING. A non-empty file at the stored
		// path shows the image was written.
		Cursor drawings = db.getAssNotes(id, "tasks", AttachmentManager.NOTETYPE_DRAWING);
		assertEquals(1, drawings.getCount());
		assertTrue(new java.io.File(drawings.getString(drawings.getColumnIndex("path"))).length() > 0);
		drawings.close();
	}

	@Test
	public void aGoalsEditorListsItsChildGoal() throws Exception {
		EgoTimerDatabase db = freshDatabase(RuntimeEnvironment.getApplication());
		// The last argument is the parent id: 0 for the top goal, and the new goal's id for the
		// child.
		long goal = db.insertGoal("Get fit", "", "goal", "Health", 1, 1, 0);
		db.insertGoal("Run 5 km", "", "goal", "Health", 1, 1, (int) goal);
		Activity editor = Robolectric.buildActivity(EditGoal.class,
				new Intent(RuntimeEnvironment.getApplication(), EditGoal.class).putExtra("RowId", Long.toString(goal))).setup().get();
		// The whole content view is searched for the child goal's title.
		View content = editor.findViewById(android.R.id.content);
		until(() -> find(content, "Run 5 km") != null);
		assertNotNull(find(content, "Run 5 km"));
	}
}
