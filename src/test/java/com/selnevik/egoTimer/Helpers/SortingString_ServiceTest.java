package com.selnevik.egoTimer.Helpers;

import static com.selnevik.egoTimer.Cloud.CloudAccountTest.freshDatabase;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;

import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.util.AppSettings;
import com.selnevik.egoTimer.EgoTimerDatabase;

/** Tasks sharing one sorting place are given one place each by the sort service. */
@RunWith(RobolectricTestRunner.class)
public class SortingString_ServiceTest {

	@Test
	public void clashingSortPlacesAreRewrittenAsAChain() {
		Application ctx = RuntimeEnvironment.getApplication();
		EgoTimerDatabase db = freshDatabase(ctx);
		for (String t : new String[]{"a", "b", "c"}) {
			long id = db.createTask(t, "", "normal", "newTask", 2, "unsorted", "", "", "", "", "", "2026-01-01 00:00:00", true);
			db.updateTaskSorting(Long.toString(id), 5);
		}
		Robolectric.buildService(SortingString_Service.class).create().get()
				.onHandleWork(new Intent().putExtra("preparesortingstrings", "1"));
		Cursor c = db.getTasks("", "includeLater", false, "", "1500", false, "", -1, false,
				new AppSettings(ctx).getCloudUserId());
		TreeSet<Integer> places = new TreeSet<>(), chain = new TreeSet<>();
		for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
			places.add(c.getInt(c.getColumnIndexOrThrow("sortingString")));
			chain.add(chain.size() + 1);
		}
		c.close();
		assertEquals(chain, places);
		assertTrue(places.size() >= 3);
	}
}
