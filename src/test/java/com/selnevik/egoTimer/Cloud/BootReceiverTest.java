/*
 * Calls BootReceiver.onReceive directly with a boot-completed intent on cleared storage, first
 * with auto sync off and then after turning it on through AppSettings. It inspects the shadow
 * AlarmManager each time: no alarm after the first call, and after the second an alarm whose
 * PendingIntent starts BackgroundSyncService with what=SYNC_CLOUD.
 */
package com.selnevik.egoTimer.Cloud;

import static com.selnevik.egoTimer.Cloud.CloudAccountTest.freshDatabase;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import app.util.AppSettings;

/** After a reboot the cloud sync alarm is set again, but only while auto sync is on. */
@RunWith(RobolectricTestRunner.class)
public class BootReceiverTest {

	@Test
	public void bootSchedulesCloudSyncOnlyWithAutoSync() {
		Context ctx = RuntimeEnvironment.getApplication();
		// freshDatabase empties the data database and the MyPrefs preferences, so the first boot
		// runs with nothing set.
		freshDatabase(ctx);
		ShadowAlarmManager alarms = shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE));
		new BootReceiver().onReceive(ctx, new Intent(Intent.ACTION_BOOT_COMPLETED));
		// getNextScheduledAlarm returns null while no alarm is set.
		assertNull(alarms.getNextScheduledAlarm());

		new AppSettings(ctx).setAutoSyncCloud(true);
		new BootReceiver().onReceive(ctx, new Intent(Intent.ACTION_BOOT_COMPLETED));
		// operation is the alarm's PendingIntent; the shadow's getSavedIntent recovers the Intent
		// it wraps.
		Intent sync = shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent();
		assertEquals(BackgroundSyncService.class.getName(), sync.getComponent().getClassName());
		assertEquals("SYNC_CLOUD", sync.getStringExtra("what"));
	}
}
