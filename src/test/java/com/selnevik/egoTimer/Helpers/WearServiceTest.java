package com.selnevik.egoTimer.Helpers;

import static com.selnevik.egoTimer.Cloud.CloudAccountTest.freshDatabase;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.os.Looper;
import android.provider.CalendarContract;

import com.google.android.gms.wearable.MessageEvent;
import com.selnevik.egoTimer.Cal._CalendarTest;
import com.selnevik.egoTimer.EgoTimerDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.nio.charset.StandardCharsets;

import app.util.AppSettings;

/** The service's Play services client gets its answer; a "/request_update" message from the watch changes the task or event it names. */
@RunWith(RobolectricTestRunner.class)
public class WearServiceTest {

	static MessageEvent message(String path, String json) {
		return new MessageEvent() {
			public String getPath() { return path; }
			public byte[] getData() { return json.getBytes(StandardCharsets.UTF_8); }
			public String getSourceNodeId() { return "watch"; }
			public int getRequestId() { return 1; }
		};
	}

	@Test
	public void updatesFromTheWatchChangeTheTaskAndEvent() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		EgoTimerDatabase db = freshDatabase(ctx);
		String id = Long.toString(db.createTask("Water plants", "", "newTask", "newTask", 1, "unsorted", "", "", "", "", "", "2026-01-01 00:00:00", true));
		WearService wear = Robolectric.buildService(WearService.class).create().get();
		boolean answered = false; // connected, or failed for want of Play services (none here)
		for (int i = 0; i < 100 && !answered; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
			for (ShadowLog.LogItem l : ShadowLog.getLogsForTag("WEAR LISTENER SERVICE")) answered |= l.msg.startsWith("onConnect");
		}
		assertTrue(answered);
		wear.onMessageReceived(message("/request_update", "{\"type\":\"task\",\"rowId\":\"" + id
				+ "\",\"title\":\"Water plants\",\"status\":\"completed\",\"dateGT\":\"\",\"create\":false}"));
		assertEquals("completed", db.getTaskStatus(id));

		// an event deleted on the watch is deleted only while Android Wear is switched on in Settings
		long event = _CalendarTest.deviceEvent("Standup", null);
		String deleted = "{\"type\":\"event\",\"rowId\":\"" + event + "\",\"status\":\"deleted\",\"title\":\"Standup\","
				+ "\"startMillis\":0,\"endMillis\":0,\"create\":false,\"isAllDay\":false}";
		wear.onMessageReceived(message("/request_update", deleted));
		assertEquals(1, events(event));

		new AppSettings(ctx).setUseAndroidWear(true); // as Settings' Android Wear check box stores it
		wear.onMessageReceived(message("/request_update", deleted));
		assertEquals(0, events(event));
	}

	/** How many live events the device calendar holds under the id. */
	static int events(long id) {
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(CalendarContract.Events.CONTENT_URI,
				null, CalendarContract.Events._ID + "=? AND " + CalendarContract.Events.DELETED + "=0",
				new String[] { Long.toString(id) }, null);
		int n = c.getCount();
		c.close();
		return n;
	}
}
