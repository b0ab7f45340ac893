/*
 * Drives SearchableActivity through Robolectric with an ACTION_SEARCH intent built as the search
 * box would send it. It then checks what the result rows show and which screen a row starts. Each
 * test writes rows straight into EgoTimerDatabase before searching, so the activity reads them
 * from the same application store. searchFor is the shared step, and it polls because the rows
 * appear only after the main looper has run queued work.
 */
package com.selnevik.egoTimer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.selnevik.egoTimer.Edit.EditTask;
import com.selnevik.egoTimerPlus.R;

import app.util.AppSettings;
import app.util.DateTimeUtils;

/** A search from the adder finds the matching task only, and its row opens the task. */
@RunWith(RobolectricTestRunner.class)
public class SearchableActivityTest {

	/** Starts a search for the query as the search box does and waits until results show. */
	static SearchableActivity searchFor(String query) throws Exception {
		// The query travels in the SearchManager.QUERY extra together with the search action, both
		// on the launch intent.
		Intent i = new Intent(RuntimeEnvironment.getApplication(), SearchableActivity.class).setAction(Intent.ACTION_SEARCH)
				.putExtra(SearchManager.QUERY, query);
		SearchableActivity a = Robolectric.buildActivity(SearchableActivity.class, i).setup().get();
		ViewGroup results = a.findViewById(R.id.llResultsList);
		// Polls for up to 150 rounds of 20 ms, about 3 s, idling the main looper each round so
		// work posted to it runs. The loop ends early once a row exists; if none ever shows it
		// returns anyway and the callers' assertions fail.
		for (int k = 0; k < 150 && results.getChildCount() == 0; k++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return a;
	}

	@Test
	public void findsTheMatchingTaskAndOpensIt() throws Exception {
		EgoTimerDatabase db = new EgoTimerDatabase(RuntimeEnvironment.getApplication()).open();
		// One timestamp in this format is shared by both tasks as their creation time.
		String now = DateTimeUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss", true);
		// The new row id is kept as a string because the edit intent checked below carries RowId
		// as a string extra.
		String id = Long.toString(db.createTask("Call the dentist", "", "Dump", "newTask", 1, "unsorted", "", "x", "", "", "", now, false));
		// A second task the query does not match, so a count of one shows the results are filtered
		// rather than listing every task.
		db.createTask("Buy bread", "", "Dump", "newTask", 1, "unsorted", "", "x", "", "", "", now, false);
		SearchableActivity a = searchFor("dentist");
		ViewGroup results = a.findViewById(R.id.llResultsList);
		assertEquals(1, results.getChildCount());
		assertEquals("Call the dentist", ((TextView) results.getChildAt(0).findViewById(R.id.txtTitle)).getText().toString());

		// getNextStartedActivity reads the intent Robolectric recorded when the tap started a
		// screen, without launching that screen.
		ToDoListTest.tap(results.getChildAt(0));
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(EditTask.class.getName(), next.getComponent().getClassName());
		assertEquals(id, next.getStringExtra("RowId"));
	}

	/** With a diary password set, a found diary entry with a short title shows as protected. */
	@Test
	public void aShortDiaryTitleShowsAsProtected() throws Exception {
		// Type type_diary makes the note a diary entry, and the password is stored before the
		// search so the activity sees it when it builds its rows.
		new EgoTimerDatabase(RuntimeEnvironment.getApplication()).open().insertNote("Gym", "", "", "type_diary", "", false);
		new AppSettings(RuntimeEnvironment.getApplication()).setPasswordDiary("1234");
		SearchableActivity a = searchFor("Gym");
		ViewGroup results = a.findViewById(R.id.llResultsList);
		// For the title Gym the expected text is "Gym... (" followed by the localized
		// PasswordProtected string and ")".
		assertEquals("Gym... (" + a.getString(R.string.PasswordProtected) + ")",
				((TextView) results.getChildAt(0).findViewById(R.id.txtTitle)).getText().toString());
	}
}
