package com.selnevik.egoTimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.selnevik.egoTimer.Edit.EditCategory;
import com.selnevik.egoTimerPlus.R;

/** Categories adds a category from its entry field; its row opens EditCategory, which renames it with its tasks and goals, and deletes it. */
@RunWith(RobolectricTestRunner.class)
public class CategoriesTest {

	static EditCategory openEditor(Categories a, String title) {
		ToDoListTest.tapOn(myGoalsTest.find(a.findViewById(R.id.llContainer), TextView.class, title));
		Intent toEdit = shadowOf(a).getNextStartedActivity();
		return Robolectric.buildActivity(EditCategory.class, toEdit).setup().get();
	}

	@Test
	public void addRenameAndDeleteACategory() {
		Categories a = Robolectric.buildActivity(Categories.class).setup().get();
		((EditText) a.findViewById(R.id.TextEnterTask)).setText("Health");
		ToDoListTest.tap(a.findViewById(R.id.btnAdd));
		String id = a.db.getCategoryIdByTitle("Health");
		assertTrue(id.length() > 0);

		// a task put in the list by the task adder (no goal), and a goal of the list
		String task = Long.toString(a.db.createTask("Run", "", "Dump", "newTask", 1, "Health", "", "x", "", "", "",
				"2026-01-01 00:00:00", false));
		String goal = Long.toString(a.db.insertGoal("Marathon", "", "myGoals", "Health", 0, 1, 0));

		EditCategory edit = openEditor(a, "Health");
		((EditText) edit.findViewById(R.id.TextEnterTask)).setText("Fitness");
		edit.onBackPressed();
		assertEquals("Fitness", a.db.getCategoryTitle(id));
		assertEquals("", a.db.getCategoryIdByTitle("Health"));
		assertEquals("Fitness", a.db.getTaskCategory(task));
		assertEquals("Fitness", a.db.getGoalCategory(goal));

		a.clearAndReload();
		ToDoListTest.tap(openEditor(a, "Fitness").findViewById(R.id.btnAdd));
		assertEquals("", a.db.getCategoryIdByTitle("Fitness"));
	}
}
