package com.selnevik.egoTimer.Helpers;

import static com.selnevik.egoTimer.Cloud.CloudAccountTest.freshDatabase;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.wearable.MessageEvent;
import com.selnevik.egoTimer.EgoTimerDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.nio.charset.StandardCharsets;

/** The service's Play services client gets its answer; a "/request_update" message from the watch changes the task it names. */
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
	public void updateFromWatchCompletesTask() throws Exception {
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
	}
}
