/*
 * Runs CSV export and import of tasks on the ImportExport screen. Its document-picker requests are
 * answered with content URIs whose streams the shadow ContentResolver supplies. setUp gives each
 * test an empty database and a fresh screen, and chooseTasks, importCsv and titles are the shared
 * steps. Success or failure is read from the latest toast, which is reset before each request and
 * then polled for, because the work completes later.
 */
package com.selnevik.egoTimer.SideActivities;

import static com.selnevik.egoTimer.Cloud.CloudAccountTest.freshDatabase;
import static com.selnevik.egoTimer.Cloud.CloudAccountTest.tap;
import static com.selnevik.egoTimer.Cloud.CloudAccountTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.view.ViewGroup;

import com.selnevik.egoTimer.EgoTimerDatabase;
import com.selnevik.egoTimerPlus.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/** CSV export and import of tasks from the ImportExport screen, through the system document picker. */
@RunWith(RobolectricTestRunner.class)
public class ImportExportTest {

	/**
	 * A comma, quotes and a newline each force CSV quoting: the whole field is wrapped in quotes
	 * and each inner quote is doubled.
	 */
	static final String TITLE = "Milk, \"organic\"\nand eggs";
	Context ctx;
	EgoTimerDatabase db;
	Activity screen;

	@Before
	public void setUp() {
		// External storage is marked mounted before the screen is built, so the screen sees it as
		// available.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ctx = RuntimeEnvironment.getApplication();
		// freshDatabase gives an empty database, so titles lists only what each test adds.
		db = freshDatabase(ctx);
		screen = Robolectric.buildActivity(ImportExport.class).setup().get();
	}

	/** Taps a button, then the "Tasks" entry of the list dialog it opens; returns the picker request. */
	ShadowActivity.IntentForResult chooseTasks(int button) {
		tap(screen.findViewById(button));
		// The first entry of the list dialog is the Tasks choice.
		ViewGroup items = ShadowDialog.getLatestDialog().findViewById(R.id.llHolder);
		tap(items.getChildAt(0));
		return shadowOf(screen).getNextStartedActivityForResult();
	}

	/** Answers the picker with a document whose content the resolver hands over. */
	String importCsv(byte[] csv) throws Exception {
		ShadowActivity.IntentForResult pick = chooseTasks(R.id.btnImportCSV);
		assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());
		Uri doc = Uri.parse("content://docs/in.csv");
		// When the screen opens this URI, the shadow resolver hands back the given bytes.
		shadowOf(ctx.getContentResolver()).registerInputStream(doc, new ByteArrayInputStream(csv));
		// Resetting clears any earlier toast, so the wait below ends only on this import's toast.
		ShadowToast.reset();
		shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(doc));
		until(() -> ShadowToast.getTextOfLatestToast() != null);
		return ShadowToast.getTextOfLatestToast();
	}

	/**
	 * Collects task titles through getUnsyncedRows with an early cutoff, skipping rows whose
	 * status is deleted so removed tasks do not count.
	 */
	List<String> titles() {
		List<String> out = new ArrayList<>();
		Cursor c = db.getUnsyncedRows("tasks", "2000-01-01 00:00:00");
		while (c.moveToNext()) {
			if (!"deleted".equals(c.getString(c.getColumnIndex("status")))) out.add(c.getString(c.getColumnIndex("title")));
		}
		c.close();
		return out;
	}

	@Test
	public void exportThenImportKeepsQuotedTitle() throws Exception {
		long id = db.createTask(TITLE, "", "newTask", "newTask", 1, "unsorted", "", "", "", "", "", "2026-01-01 00:00:00", true);
		// A completed subtask with field 3 under the task, so the export must also write a subtask
		// row.
		db.updateSubtaskStatus(Long.toString(db.insertSubtask("Step one", "3", Long.toString(id), "", "", "")), "completed");
		ShadowActivity.IntentForResult create = chooseTasks(R.id.btnExportCSV);
		assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.intent.getAction());
		Uri doc = Uri.parse("content://docs/out.csv");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		shadowOf(ctx.getContentResolver()).registerOutputStream(doc, out);
		ShadowToast.reset();
		shadowOf(screen).receiveResult(create.intent, Activity.RESULT_OK, new Intent().setData(doc));
		until(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(ctx.getString(R.string.ExportSuccessful), ShadowToast.getTextOfLatestToast());
		// The title must come out quoted with its inner quotes doubled and its newline kept inside
		// the field.
		assertTrue(out.toString().contains("\"Milk, \"\"organic\"\"\nand eggs\""));
		// The subtask row starts on its own line with its title and 3, and carries completed and
		// Sub Task.
		assertTrue(out.toString().contains("\nStep one,3,"));
		assertTrue(out.toString().contains(",completed,Sub Task,"));

		// Deleting the task leaves titles empty, so any title found after the import comes from
		// the file.
		db.deleteTask(Long.toString(id));
		assertTrue(titles().isEmpty());
		assertEquals(ctx.getString(R.string.ImportSuccessful), importCsv(out.toByteArray()));
		assertEquals(List.of(TITLE), titles());
	}

	@Test
	public void malformedRowsFailImport() throws Exception {
		// An unclosed quote and a row with too few fields must each fail the import and leave no
		// task behind.
		assertEquals(ctx.getString(R.string.ImportFailed), importCsv("\"never closed,x\n".getBytes()));
		assertEquals(ctx.getString(R.string.ImportFailed), importCsv("too,few\n".getBytes()));
		assertTrue(titles().isEmpty());
	}
}
