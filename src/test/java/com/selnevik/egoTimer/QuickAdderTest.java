package com.selnevik.egoTimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Looper;

import com.selnevik.egoTimer.Cal._Calendar;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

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
		// Saving and closing do not happen at once, so this waits up to 150 rounds of 20 ms; the
		// assert that follows reports a timeout.
		for (int i = 0; i < 150 && !a.isFinishing(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(a.isFinishing());
		// lastTaskRowId is the row the adder stored, and reading its title back checks the save
		// itself, not just the closing.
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

	/** On the screens with an adder, its field labels show only while the adder is open. */
	@Test
	public void theAdderLabelsShowOnlyWhileTheAdderIsOpen() {
		int[] labels = {R.id.txtTaskDateHeader, R.id.txtTaskPriorityHeader, R.id.txtTaskListHeader, R.id.txtNoteCategoryHeader};
		for (Class<? extends Activity_Template1> screen : Arrays.asList(TimeManagerActivity1.class, Notes.class,
				_Calendar.class, ToDoList.class, Review1.class)) {
			Activity_Template1 a = Robolectric.buildActivity(screen).setup().get();
			// Each screen is built fresh, and none of the four label ids may be shown before the
			// adder is opened.
			for (int id : labels) assertFalse(screen.getSimpleName(), a.findViewById(id).isShown());
			// The adder is opened, switched to the task tab and given text; afterwards only the
			// date header is checked.
			ToDoListTest.tap(a.findViewById(R.id.btnAdd));
			ToDoListTest.tapOn(a.findViewById(R.id.txtAddAsTask));
			a.adder.editText.setText("Call Ann");
			assertTrue(screen.getSimpleName(), a.findViewById(R.id.txtTaskDateHeader).isShown());
		}
	}

	/** The time picker's digits give back the time it opened with, also a minute below ten. */
	@Test
	public void theTimePickerKeepsAMinuteBelowTen() {
		QuickAdder a = Robolectric.buildActivity(QuickAdder.class).setup().get();
		int[] picked = {-1};
		// The callback stores the minute in a one-element array, since a lambda cannot assign a
		// local; the dialog opens at 9:05 and OK must return 5.
		new app.dialog.TimePickerDialog2(a, a.prefs, (hour, minute, allDay) -> picked[0] = minute,
				a.getLayoutInflater(), 600, 1f).show(9, 5, false, true);
		ShadowDialog.getLatestDialog().findViewById(R.id.btnOK).performClick();
		assertEquals(5, picked[0]);
	}
}
