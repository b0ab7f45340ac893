/*
 * Drives the Backups screen on a fresh database: it makes backups, restores one from its list row
 * or from a picked document, and deletes one. Each step is confirmed through the latest dialog's
 * OK button and judged by the toast it ends with. A restore is proven when a task made after the
 * backup disappears while the earlier task Kept remains.
 */
package com.selnevik.egoTimer;

import static com.selnevik.egoTimer.Cloud.CloudAccountTest.freshDatabase;
import static com.selnevik.egoTimer.Cloud.CloudAccountTest.tap;
import static com.selnevik.egoTimer.Cloud.CloudAccountTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.ViewGroup;

import com.selnevik.egoTimerPlus.R;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** A backup made on the Backups screen is listed, restores the data it holds, and is deleted. */
@RunWith(RobolectricTestRunner.class)
public class BackupsTest {

	/**
	 * Opens its own EgoTimerDatabase on each call and ORs the title match over every row, so one
	 * matching row anywhere gives true; the cursor is closed before returning.
	 */
	static boolean hasTask(Context ctx, String title) {
		Cursor c = new EgoTimerDatabase(ctx).open().getUnsyncedRows("tasks", "2000-01-01 00:00:00");
		boolean found = false;
		while (c.moveToNext()) found |= title.equals(c.getString(c.getColumnIndex("title")));
		c.close();
		return found;
	}

	static String toastAfter(Runnable action) throws Exception {
		// Resetting first is needed: a toast left from an earlier step would already be non-null,
		// and the wait would return it instead of the action's own.
		ShadowToast.reset();
		action.run();
		until(() -> ShadowToast.getTextOfLatestToast() != null);
		return ShadowToast.getTextOfLatestToast();
	}

	/**
	 * Restores call this twice and deletion once, matching the dialogs each flow raises in turn.
	 */
	static void confirm() {
		ShadowDialog.getLatestDialog().findViewById(R.id.btnOK).performClick();
	}

	@Test
	public void createListRestoreDelete() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		EgoTimerDatabase db = freshDatabase(ctx);
		db.createTask("Kept", "", "newTask", "newTask", 1, "unsorted", "", "", "", "", "", "2026-01-01 00:00:00", true);
		Backups screen = Robolectric.buildActivity(Backups.class).setup().get();
		ViewGroup list = screen.findViewById(R.id.llHolder);
		// The list starts empty, so each later count reflects only backups made in this test.
		assertEquals(0, list.getChildCount());

		assertEquals(ctx.getString(R.string.BackupSuccessful), toastAfter(() -> tap(screen.findViewById(R.id.txtCreateBackup))));
		assertEquals(1, list.getChildCount());

		// Made after the backup, so a correct restore removes this task and keeps Kept.
		db.createTask("Made later", "", "newTask", "newTask", 1, "unsorted", "", "", "", "", "", "2026-01-01 00:00:00", true);
		assertEquals(ctx.getString(R.string.RestoreSuccessful), toastAfter(() -> {
			list.getChildAt(0).findViewById(R.id.listField1).performClick();
			confirm();
			confirm();
		}));
		assertTrue(hasTask(ctx, "Kept"));
		assertFalse(hasTask(ctx, "Made later"));
		assertEquals(ctx.getString(R.string.BackupSuccessful), toastAfter(() -> tap(screen.findViewById(R.id.txtCreateBackup))));

		// The count is taken after the second backup, so deletion is checked as one row fewer
		// rather than a fixed number.
		int listed = list.getChildCount();
		assertEquals(ctx.getString(R.string.FileDeleted), toastAfter(() -> {
			list.getChildAt(0).findViewById(R.id.btnDel).performClick();
			confirm();
		}));
		assertEquals(listed - 1, list.getChildCount());
	}

	@Test
	public void aPickedFileThatIsNoBackupLeavesTheDataAsItWas() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		freshDatabase(ctx).createTask("Kept", "", "newTask", "newTask", 1, "unsorted", "", "", "", "", "", "2026-01-01 00:00:00", true);
		// A plain text file stands as the picked document; restoring it must end in the literal
		// toast Backup Error with Kept untouched.
		File notes = new File(ctx.getCacheDir(), "notes.txt");
		Files.write(notes.toPath(), "Shopping: milk, bread".getBytes("UTF-8"));
		Backups screen = Robolectric.buildActivity(Backups.class).setup().get();
		tap(screen.findViewById(R.id.txtOpenRestoreBackup));
		Intent pick = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
		assertEquals("Backup Error", toastAfter(() -> {
			shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(notes)));
			confirm();
			confirm();
		}));
		assertTrue(hasTask(ctx, "Kept"));
	}

	@Test
	public void aPickedBackupRestoresAndTheScreenGoesOnWorking() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		freshDatabase(ctx).createTask("Kept", "", "newTask", "newTask", 1, "unsorted", "", "", "", "", "", "2026-01-01 00:00:00", true);
		Backups screen = Robolectric.buildActivity(Backups.class).setup().get();
		assertEquals(ctx.getString(R.string.BackupSuccessful), toastAfter(() -> tap(screen.findViewById(R.id.txtCreateBackup))));
		// The one file written by the backup just made becomes the picked document.
		File made = new File(ctx.getExternalFilesDir(null), "isoTimer/Backups").listFiles()[0];
		new EgoTimerDatabase(ctx).open().createTask("Made later", "", "newTask", "newTask", 1, "unsorted", "", "", "", "", "", "2026-01-01 00:00:00", true);
		// Earlier started activities are cleared, so the next one read is the document picker this
		// tap opens.
		shadowOf(screen).clearNextStartedActivities();
		tap(screen.findViewById(R.id.txtOpenRestoreBackup));
		Intent pick = shadowOf(screen).getNextStartedActivity();
		assertEquals(ctx.getString(R.string.RestoreSuccessful), toastAfter(() -> {
			shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(made)));
			confirm();
			confirm();
		}));
		assertTrue(hasTask(ctx, "Kept"));
		assertFalse(hasTask(ctx, "Made later"));
		// the same screen goes on: a new backup is made, and a listed one restores
		assertEquals(ctx.getString(R.string.BackupSuccessful), toastAfter(() -> tap(screen.findViewById(R.id.txtCreateBackup))));
		new EgoTimerDatabase(ctx).open().createTask("Made after", "", "newTask", "newTask", 1, "unsorted", "", "", "", "", "", "2026-01-01 00:00:00", true);
		ViewGroup list = screen.findViewById(R.id.llHolder);
		assertEquals(ctx.getString(R.string.RestoreSuccessful), toastAfter(() -> {
			// The last row is restored; Made after, created after that backup, must then be gone.
			list.getChildAt(list.getChildCount() - 1).findViewById(R.id.listField1).performClick();
			confirm();
			confirm();
		}));
		assertTrue(hasTask(ctx, "Kept"));
		assertFalse(hasTask(ctx, "Made after"));
	}
}
