/*
 * Signs up a fresh account, then feeds RemoteMessage data to MyFirebaseMessagingService and checks
 * which JobScheduler jobs it queues, by job id. An unknown table name queues none, a TASKS sync
 * update queues 1010 and a SharingUpdate queues 1009. It then calls the pushCloudUpdate and
 * pushCloudDelete handlers directly for the tasks table and counts the account's server rows after
 * each.
 */
package com.selnevik.egoTimer.Cloud;

import static com.selnevik.egoTimer.Cloud.CloudAccountTest.email;
import static com.selnevik.egoTimer.Cloud.CloudAccountTest.freshDatabase;
import static com.selnevik.egoTimer.Cloud.CloudAccountTest.signUp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

import com.google.firebase.messaging.RemoteMessage;
import com.selnevik.egoTimer.Cloud.GCM.MyFirebaseMessagingService;
import com.selnevik.egoTimer.EgoTimerDatabase;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import host.Device;

/** Push messages queue the sync they name; the queued table push and the delete-all reach the server. */
@RunWith(RobolectricTestRunner.class)
public class PushCloudTest {

	@Test
	public void pushMessagesQueueTheirSyncAndTableWorkReachesServer() throws Exception {
		Device.install();
		Context ctx = RuntimeEnvironment.getApplication();
		EgoTimerDatabase db = freshDatabase(ctx);
		String mail = email("p");
		signUp(ctx, mail, "secret1");
		JobScheduler jobs = (JobScheduler) ctx.getSystemService(Context.JOB_SCHEDULER_SERVICE);
		// Cancelling every job clears work left by sign-up, so the pending-job checks below
		// reflect only these messages.
		jobs.cancelAll();
		// JobIntentService keeps each service's job scheduler in a static map: drop those of earlier tests.
		Field enqueuers = JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
		// The field is private and static, so it is made accessible and read with a null instance.
		enqueuers.setAccessible(true);
		((java.util.Map<?, ?>) enqueuers.get(null)).clear();

		MyFirebaseMessagingService fcm = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
		fcm.onMessageReceived(new RemoteMessage.Builder("app").addData("syncUpdate", "NO_SUCH_TABLE").build());
		// A syncUpdate naming no known table must queue nothing at all.
		assertEquals(0, jobs.getAllPendingJobs().size());
		fcm.onMessageReceived(new RemoteMessage.Builder("app").addData("syncUpdate", "TASKS").build());
		assertNotNull(jobs.getPendingJob(1010));
		// 1009 is not pending yet, so the later check proves the SharingUpdate message queued it.
		assertNull(jobs.getPendingJob(1009));
		fcm.onMessageReceived(new RemoteMessage.Builder("app").addData("SharingUpdate", "1").build());
		assertNotNull(jobs.getPendingJob(1009));

		db.createTask("Pushed", "", "newTask", "newTask", 1, "unsorted", "", "", "", "", "", "2026-01-01 00:00:00", true);
		// onHandleWork runs synchronously here; SyncType takes the enum constant's string form.
		Robolectric.buildService(pushCloudUpdate.class).create().get()
				.onHandleWork(new Intent().putExtra("SyncType", CloudSync.SyncTable.TASKS.toString()));
		assertEquals(1, Device.server.rowsOf(mail, "tasks").size());

		// what More.requestCloudDelete queues
		Robolectric.buildService(pushCloudDelete.class).create().get()
				.onHandleWork(new Intent().putExtra("SyncType", CloudSync.SyncTable.TASKS.toString()).putExtra("ALL", "true"));
		// With ALL set to true, every task row of this account is gone from the server.
		assertEquals(0, Device.server.rowsOf(mail, "tasks").size());
	}
}
