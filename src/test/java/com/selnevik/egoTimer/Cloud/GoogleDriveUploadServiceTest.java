/*
 * Runs GoogleDriveUploadService on attachment rows inserted with insertAttachment and checks that
 * each upload writes a gDriveID back to its row. The first test then opens
 * DriveFileChooserActivity, enters the Attachments folder and picks the file, expecting the result
 * intent to carry the same id and file name. The second pauses the service's worker looper so two
 * uploads queue up, then steps them one at a time. It checks that WakefulIntentService's static
 * wake lock stays held while the second waits and is released after it runs.
 */
package com.selnevik.egoTimer.Cloud;

import static com.selnevik.egoTimer.Cloud.CloudAccountTest.freshDatabase;
import static com.selnevik.egoTimer.Cloud.CloudAccountTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.os.PowerManager;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.selnevik.egoTimer.EgoTimerDatabase;
import com.selnevik.egoTimer.FileChooser.GoogleDrive.DriveFileChooserActivity;
import com.selnevik.egoTimer.Helpers.PrefsHelper;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The Drive upload service marks the attachment it uploads; the Drive chooser lists that file and returns it. */
@RunWith(RobolectricTestRunner.class)
public class GoogleDriveUploadServiceTest {

	/**
	 * Reads gDriveID from the cursor as getAttachments returns it for the associated id, so it
	 * relies on that cursor being on a row. It gives null until an upload has stored an id.
	 */
	static String driveId(EgoTimerDatabase db, String task) {
		Cursor c = db.getAttachments(task, "tasks");
		String id = c.getString(c.getColumnIndex("gDriveID"));
		c.close();
		return id;
	}

	/** Taps the row with this title in the chooser's shown folder. */
	static void choose(Activity chooser, String title) {
		// Idles first so an adapter filled by posted work is in place before the rows are read.
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = chooser.findViewById(android.R.id.list);
		ListAdapter rows = list.getAdapter();
		for (int i = 0; i < rows.getCount(); i++) {
			// A row matches when its adapter item equals the title string, so the items are
			// expected to be the shown names.
			if (title.equals(rows.getItem(i))) {
				// A null view with the position as id still fires the list's item-click listener
				// as a tap would.
				list.performItemClick(null, i, i);
				return;
			}
		}
		// Failing here makes a missing entry explicit instead of letting the test continue on the
		// wrong screen.
		throw new AssertionError(title + " is not listed");
	}

	@Test
	public void anUploadedAttachmentIsMarkedAndTheChooserReturnsIt() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		EgoTimerDatabase db = freshDatabase(ctx);
		new PrefsHelper(ctx).setDriveAccount("me@example.org");
		File plan = new File(ctx.getFilesDir(), "plan.pdf");
		Files.write(plan.toPath(), "%PDF-1.4 plan".getBytes("UTF-8"));
		// The returned row id is passed to the service as att_associatedRowId; the string 7 is the
		// associated id that driveId later looks up.
		String row = Long.toString(db.insertAttachment("plan.pdf", "", plan.getPath(), "7", "tasks", "file"));

		// startCommand(0, 1) delivers the intent with start id 1. The upload runs on the service's
		// own looper, hence the wait below.
		Robolectric.buildService(GoogleDriveUploadService.class, new Intent().putExtra("uploadFile", plan.getPath())
				.putExtra("uploadType", "Attachments").putExtra("att_associatedRowId", row)).create().startCommand(0, 1);
		until(() -> driveId(db, "7") != null);
		String id = driveId(db, "7");
		assertNotNull(id);

		Activity chooser = Robolectric.buildActivity(DriveFileChooserActivity.class).setup().get();
		// The file is only listed after the Attachments folder has been opened.
		choose(chooser, "Attachments");
		choose(chooser, "plan.pdf");
		// Picking a file finishes the chooser with a result intent.
		assertTrue(chooser.isFinishing());
		Intent picked = shadowOf(chooser).getResultIntent();
		assertEquals(id, picked.getStringExtra("gDriveID"));
		assertEquals("plan.pdf", picked.getStringExtra("googleDriveFilename"));
	}

	@Test
	public void theDeviceStaysAwakeForAnUploadThatWaitsBehindAnother() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		EgoTimerDatabase db = freshDatabase(ctx);
		new PrefsHelper(ctx).setDriveAccount("me@example.org");
		Intent[] uploads = new Intent[2];
		for (int i = 0; i < 2; i++) {
			File f = new File(ctx.getFilesDir(), "part" + i + ".pdf");
			Files.write(f.toPath(), ("%PDF-1.4 part " + i).getBytes("UTF-8"));
			String row = Long.toString(db.insertAttachment(f.getName(), "", f.getPath(), "t" + i, "tasks", "file"));
			uploads[i] = new Intent().putExtra("uploadFile", f.getPath()).putExtra("uploadType", "Attachments")
					.putExtra("att_associatedRowId", row);
		}

		GoogleDriveUploadService service = Robolectric.buildService(GoogleDriveUploadService.class).create().get();
		// mServiceLooper is private, so it is read by reflection. Pausing it keeps both start
		// commands queued so they can be stepped one by one.
		Looper worker = ReflectionHelpers.getField(service, "mServiceLooper");
		shadowOf(worker).pause();
		service.onStartCommand(uploads[0], 0, 1);
		service.onStartCommand(uploads[1], 0, 2);
		// runOneTask handles only the first upload; the second is still queued.
		shadowOf(worker).runOneTask();
		assertNotNull(driveId(db, "t0"));
		// The wake lock is a static field of WakefulIntentService, shared by every instance. It
		// must still be held here because one upload remains queued.
		PowerManager.WakeLock lock = ReflectionHelpers.getStaticField(WakefulIntentService.class, "wakeLock");
		assertTrue(lock.isHeld());

		shadowOf(worker).runOneTask();
		assertNotNull(driveId(db, "t1"));
		// Once the queue is drained the lock is no longer held.
		assertFalse(lock.isHeld());
	}
}
