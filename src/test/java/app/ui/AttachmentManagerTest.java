package app.ui;

import static com.selnevik.egoTimer.Cloud.CloudAccountTest.freshDatabase;
import static com.selnevik.egoTimer.Cloud.CloudAccountTest.tap;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selnevik.egoTimer.EgoTimerDatabase;
import com.selnevik.egoTimer.Map;
import com.selnevik.egoTimer.Edit.EditTask;
import com.selnevik.egoTimerPlus.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** From a task's editor, the attach menu stores a picked place and a picked file with the task. */
@RunWith(RobolectricTestRunner.class)
public class AttachmentManagerTest {

	/** Taps the row of the latest list dialog that shows the given label. */
	static void choose(String label) {
		View row = find(ShadowDialog.getLatestDialog().findViewById(R.id.llHolder), label);
		tap((View) row.getParent());
		shadowOf(Looper.getMainLooper()).idle();
	}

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
	public void placeAndFileAreStoredWithTheTask() {
		EgoTimerDatabase db = freshDatabase(RuntimeEnvironment.getApplication());
		String id = Long.toString(db.createTask("Visit", "", "newTask", "newTask", 1, "unsorted", "", "", "", "", "", "2026-01-01 00:00:00", true));
		PackageInfo maps = new PackageInfo();
		maps.packageName = "com.google.android.apps.maps";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(maps);
		Activity editor = Robolectric.buildActivity(EditTask.class,
				new Intent(RuntimeEnvironment.getApplication(), EditTask.class).putExtra("RowId", id)).setup().get();

		tap(editor.findViewById(R.id.btnAttach));
		choose(editor.getString(R.string.Location));
		ShadowActivity.IntentForResult map = shadowOf(editor).getNextStartedActivityForResult();
		assertEquals(Map.class.getName(), map.intent.getComponent().getClassName());
		shadowOf(editor).receiveResult(map.intent, Activity.RESULT_OK, new Intent()
				.putExtra(Map.EXTRA_LAT, 48.2).putExtra(Map.EXTRA_LNG, 16.37).putExtra(Map.EXTRA_TITLE, "Vienna"));
		Cursor places = db.getLocations(id, "tasks");
		assertEquals(1, places.getCount());
		assertEquals("Vienna", places.getString(places.getColumnIndex("title")));
		assertEquals(48.2, Double.parseDouble(places.getString(places.getColumnIndex("latitude"))), 1e-9);
		places.close();

		tap(editor.findViewById(R.id.btnAttach));
		choose(editor.getString(R.string.AttachmentItem));
		choose(editor.getString(R.string.File));
		ShadowActivity.IntentForResult pick = shadowOf(editor).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());
		shadowOf(editor).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///sdcard/plan.pdf")));
		Cursor files = db.getAttachments(id, "tasks");
		assertEquals(1, files.getCount());
		assertEquals("file:///sdcard/plan.pdf", files.getString(files.getColumnIndex("path")));
		files.close();
	}
}
