package com.selnevik.egoTimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.selnevik.egoTimerPlus.R;

/** QuickAdder opens with its adder ready, stores the one task typed and closes. */
@RunWith(RobolectricTestRunner.class)
public class QuickAdderTest {

	@Test
	public void addsOneTaskAndCloses() throws Exception {
		QuickAdder a = Robolectric.buildActivity(QuickAdder.class).setup().get();
		assertTrue(a.adder.isOpen);
		a.adder.editText.setText("Water the plants");
		ToDoListTest.tap(a.findViewById(R.id.btnAdd));
		for (int i = 0; i < 150 && !a.isFinishing(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(a.isFinishing());
		Cursor c = a.database.getTaskById(a.lastTaskRowId);
		assertEquals("Water the plants", c.getString(c.getColumnIndex("title")));
		c.close();
	}

	@Test
	public void theAdderTabsChooseTheKindTapped() {
		QuickAdder a = Robolectric.buildActivity(QuickAdder.class).setup().get();
		ToDoListTest.tapOn(a.findViewById(R.id.txtAddAsNote));
		assertEquals(app.ui.TaskAdder.ItemKind.Note, a.adder.getItemKind());
		ToDoListTest.tapOn(a.findViewById(R.id.txtAddAsTask));
		assertEquals(app.ui.TaskAdder.ItemKind.Task, a.adder.getItemKind());
	}
}
