/*
 * Checks that one run of the automatic backup work, with an interval of 1 and a database holding
 * one task, writes exactly one file named with the prefix isoTimer_AutoBackup_ into the app's
 * isoTimer/Backups folder. It also checks that the run records its time, so the backup is no
 * longer due afterwards.
 */
package com.selnevik.egoTimer;

import static com.selnevik.egoTimer.Cloud.CloudAccountTest.freshDatabase;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.util.AppSettings;

/** The automatic backup writes a backup file and is not due again until its interval has passed. */
@RunWith(RobolectricTestRunner.class)
public class AutoBackup_ServiceTest {

	@Test
	public void anAutomaticBackupWritesTheFileAndItsTime() {
		Application ctx = RuntimeEnvironment.getApplication();
		freshDatabase(ctx).createTask("Kept", "", "newTask", "newTask", 1, "unsorted", "", "", "", "", "",
				"2026-01-01 00:00:00", true);
		AppSettings prefs = new AppSettings(ctx);
		prefs.setAutoBackupInterval(1);
		assertTrue(prefs.isAutoBackupDue());
		// The service is only created, and its work gets one intent through a direct onHandleWork
		// call, not through a queue.
		Robolectric.buildService(AutoBackup_Service.class).create().get()
				.onHandleWork(new Intent(ctx, AutoBackup_Service.class));
		File folder = new File(ctx.getExternalFilesDir(null), "/isoTimer/Backups/");
		String[] files = folder.list();
		assertEquals(1, files.length);
		assertTrue(files[0], files[0].startsWith("isoTimer_AutoBackup_"));
		assertFalse(prefs.isAutoBackupDue());
	}
}
