/*
 * Runs a search across tasks, appointments, goals, notes and subtasks, then hands the tapped
 * result back to the calling activity as a row id plus table name and closes.
 */
package com.selnevik.egoTimer.SideActivities;

import android.app.Activity;
import android.content.Intent;

import com.selnevik.egoTimer.SearchableActivity;

import java.util.ArrayList;

public class SearchChooser extends SearchableActivity {
	
    private void returnResult(String rowId, String tableType) {

        Intent returnIntent = new Intent();

		returnIntent.putExtra("STR_TABLE_TYPE", tableType);

		returnIntent.putExtra("STR_ROWID", rowId);

		setResult(Activity.RESULT_OK, returnIntent);

		finish();

	}

	@Override
	public void runSearchQueries(String search1) {

		// Each query starts a fresh result list, so hits from an earlier query are dropped.
		results = new ArrayList<>();
		String search2 = "";
		// after a split the final subtask search uses the text from the first space on
		String search3 = search1;

		if (search1.contains(" ")) {

			int ind = search1.indexOf(" ");

			search2 = search1.substring(0, ind);

			// search3 keeps the space: for "buy milk", search2 is "buy" and search3 is " milk".
			search3 = search1.substring(ind, search1.length());

			searchTasks(search2);
			searchTasks(search3);

			searchAppointments(search2);
			searchAppointments(search3);

			searchGoals(search2);
			searchGoals(search3);

			searchNotes(search2);
			searchNotes(search3);

			searchSubtasks(search2);

		} else {
			searchTasks(search1);
			searchAppointments(search1);
			searchGoals(search1);
			searchNotes(search1);

		}
		// Runs in both branches: with no space, search3 still equals search1, so subtasks are
		// searched once for the whole text.
		searchSubtasks(search3);

	}

	@Override
	public void openResult(SearchResult oSearchResult,
			ResultType taskType, Intent oaction) {

		returnResult(oSearchResult.id,
				getTableName(taskType));

	}

}
