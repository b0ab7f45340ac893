/*
 * Robolectric tests for the notes screen. The first adds a note and follows the started intent
 * into EditNote, where it types a body and presses back. It then checks the stored body under the
 * intent's RowId and finds that row in a fresh, visible list to see its title drawn. The second
 * stores one unsorted and one filed note while the unsorted category is chosen, then reads the
 * titles the list's cursor holds after a pause and resume. settle drains the main looper between
 * sleeps, and shows searches a view tree for laid-out text.
 */
package com.selnevik.egoTimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.selnevik.egoTimer.Edit.EditNote;
import com.selnevik.egoTimerPlus.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.util.AppSettings;

/** A note added from the notes screen is edited in EditNote, stored, and listed with its title. */
@RunWith(RobolectricTestRunner.class)
public class NotesTest {

	/**
	 * Idles the main looper twenty times with 20 ms sleeps between, about 400 ms in all, so work
	 * posted from other threads can land before the assertions.
	 */
	static void settle() throws InterruptedException {
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	static boolean shows(View v, String text) {
		// A matching TextView only counts once it is laid out with a nonzero height, so text in a
		// row that is not measured does not pass.
		if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) return v.getHeight() > 0;
		// Otherwise this is a depth-first walk over the children, stopping at the first match.
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				if (shows(((ViewGroup) v).getChildAt(i), text)) return true;
		return false;
	}

	@Test
	public void aNoteWrittenInEditNoteIsStoredAndListed() throws Exception {
		Notes notes = Robolectric.buildActivity(Notes.class).setup().get();
		notes.addNote("Shopping");
		Intent edit = shadowOf(notes).getNextStartedActivity();
		assertEquals(EditNote.class.getName(), edit.getComponent().getClassName());

		EditNote editor = Robolectric.buildActivity(EditNote.class, edit).setup().get();
		((EditText) editor.findViewById(R.id.edNoteBody)).setText("milk, bread");
		// Back is the save path: the body is written as the editor leaves, which is why the
		// database check follows it.
		editor.onBackPressed();
		assertTrue(editor.isFinishing());
		String rowId = edit.getStringExtra("RowId");
		assertEquals("milk, bread", notes.database.getNoteBody(rowId));

		// A new Notes instance is made visible so the list gets a real height; the first one was
		// never shown.
		notes = Robolectric.buildActivity(Notes.class).setup().visible().get();
		settle();
		ListView list = notes.findViewById(android.R.id.list);
		assertTrue(list.getHeight() > 0);
		int row = -1;
		for (int i = 0; i < list.getCount(); i++) {
			Cursor c = (Cursor) list.getItemAtPosition(i);
			// List items are cursor rows, and the note's position is found by matching its _id to
			// the RowId.
			if (rowId.equals(c.getString(c.getColumnIndex("_id")))) row = i;
		}
		assertTrue(row >= 0);
		// The row is scrolled into view before checking, since shows ignores views without height.
		list.setSelection(row);
		settle();
		assertTrue(shows(list, "Shopping"));
	}

	@Test
	public void theUnsortedCategoryStillListsOnlyUnsortedNotesAfterAResume() {
		Application app = RuntimeEnvironment.getApplication();
		// The category is stored before the screen is built, so its first query already uses it.
		new AppSettings(app).setCurrNotesCategory(app.getString(R.string.unsorted));
		ActivityController<Notes> screen = Robolectric.buildActivity(Notes.class).setup();
		screen.get().database.insertNote("Loose idea", "", "", "", "", false);
		screen.get().database.insertNote("Filed idea", "", "Work", "", "", false);
		screen.pause().resume();
		ListView list = screen.get().findViewById(android.R.id.list);
		String titles = "";
		for (int i = 0; i < list.getCount(); i++) {
			Cursor c = (Cursor) list.getItemAtPosition(i);
			// Each title is followed by ";", so a contains check sees where a title ends.
			titles += c.getString(c.getColumnIndex("title")) + ";";
		}
		assertTrue(titles, titles.contains("Loose idea;") && !titles.contains("Filed idea;"));
	}
}
