/*
 * Opens Note_Entry with a note text and row id, replaces the text, and presses OK through touch
 * events. The screen must then close with result 56, returning the new text and the same row id.
 */
package com.selnevik.egoTimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.selnevik.egoTimerPlus.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The note of an item is edited in Note_Entry and returned with the item's note row id (result 56). */
@RunWith(RobolectricTestRunner.class)
public class Note_EntryTest {

	@Test
	public void theEditedNoteIsReturned() {
		// The row id is passed as the string "7" and must come back unchanged beside the edited
		// title.
		Intent in = new Intent().putExtra("note_title", "old text").putExtra("note_rowId", "7");
		Activity a = Robolectric.buildActivity(Note_Entry.class, in).setup().get();
		EditText text = a.findViewById(R.id.edNoteEntry);
		assertEquals("old text", text.getText().toString());
		text.setText("new text");
		View ok = a.findViewById(R.id.btnOK);
		// Real touch events are used instead of performClick, so the OK button's touch handling is
		// what closes the screen.
		ok.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		ok.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
		assertTrue(a.isFinishing());
		// Result code 56 is what callers such as EditTask receive back through receiveResult.
		assertEquals(56, shadowOf(a).getResultCode());
		assertEquals("new text", shadowOf(a).getResultIntent().getStringExtra("note_title"));
		assertEquals("7", shadowOf(a).getResultIntent().getStringExtra("note_rowId"));
	}
}
