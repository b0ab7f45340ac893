/*
 * Builds the category list offered for goals. Names used by goals of the given type are merged
 * with the stored goal categories, skipping empty names and duplicates. The list is sorted
 * ignoring case, and the localized my-projects label, if present, is moved to the front.
 */
package app.util;

import android.content.Context;
import android.database.Cursor;

import com.selnevik.egoTimer.EgoTimerDatabase;
import com.selnevik.egoTimerPlus.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CategoryList {
	public static List<String> getCategories(Context context, String type) {
		EgoTimerDatabase database = new EgoTimerDatabase(context);
		database.open();
		List<String> categories = new ArrayList<String>();
		Cursor c = null;

		c = database.findGoalCategories(type);
		if (c != null) {
			String title;
			while (!c.isAfterLast()) {
				title = c.getString(c.getColumnIndex("category"));
				// contains keeps only the first occurrence, so a name found in both sources
				// appears once; the check is exact and case-sensitive.
				if (DateTimeUtils.isNotEmpty(title)
						&& !categories.contains(title)) {
					categories.add(title);
				}
				c.moveToNext();
			}
			c.close();
		}

		c = database.findCategories("goalCategory",
				"title ASC");
		if (c != null) {
			String title;
			while (!c.isAfterLast()) {
				title = c.getString(c.getColumnIndex("title"));
				if (DateTimeUtils.isNotEmpty(title)
						&& !categories.contains(title)) {
					categories.add(title);
				}
				c.moveToNext();
			}
			c.close();
		}

		Collections.sort(categories, String.CASE_INSENSITIVE_ORDER);

		String myProjects = context.getString(R.string.myProjects);

		// Move "my projects" to the top of the list
		for (int i = 0, n = categories.size(); i < n; i++) {
			if (categories.get(i).equals(myProjects)) {
				// Removing before inserting keeps the size unchanged, and the break ends the loop
				// at once, so the cached n stays valid.
				categories.remove(i);
				categories.add(0, myProjects);
				break;
			}
		}

		return categories;
	}
}
