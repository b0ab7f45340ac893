/*
 * Builds one day's entries from start and end times, runs OverlapCalculator over them with the
 * arguments 0, 24 and 30, and checks the column each entry is placed in and its overlapCount. The
 * helper appends each entry to the day list, so the calculator sees them in the order they are
 * created.
 */
package app.recurrence;

import static org.junit.Assert.assertEquals;

import app.model.Task2;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** Appointments of a day that overlap are laid out side by side. */
public class OverlapCalculatorTest {

	static Task2 entry(List<Task2> day, String start, String end) {
		Task2 t = new Task2();
		t.startTime = start;
		t.endTime = end;
		day.add(t);
		return t;
	}

	@Test
	public void overlappingEntriesShareColumnsAndAFreedColumnIsReused() {
		List<Task2> day = new ArrayList<>();
		Task2 a = entry(day, "09:00", "11:00");
		Task2 b = entry(day, "09:30", "10:00");
		Task2 c = entry(day, "10:00", "10:30");
		Task2 alone = entry(day, "12:00", "13:00");
		// The entry a runs to 11:00 and covers both b and c. Because b ends exactly when c starts,
		// c can reuse column 1. The entry alone starts after a ends, so it gets column 0 and no
		// overlaps.
		new OverlapCalculator(day, 0, 24, 30).calculate();
		assertEquals(0, a.column);
		assertEquals(1, b.column);
		assertEquals(1, c.column);
		assertEquals(1, a.overlapCount);
		assertEquals(1, c.overlapCount);
		assertEquals(0, alone.column);
		assertEquals(0, alone.overlapCount);
	}

	@Test
	public void shortEntriesTakeTheMinimumAndCarriedOverEntriesTheWholeDay() {
		List<Task2> day = new ArrayList<>();
		Task2 shortOne = entry(day, "08:00", "08:05");
		Task2 next = entry(day, "08:20", "08:40");
		Task2 fromYesterday = entry(day, "23:00", "07:00");
		fromYesterday.done = true;
		fromYesterday.archived = true;
		// The carried-over entry ends before it starts and takes column 0, and next lands in
		// column 2. So shortOne must reach past 08:20, although its own end is 08:05.
		new OverlapCalculator(day, 0, 24, 30).calculate();
		assertEquals(2, shortOne.overlapCount);
		assertEquals(2, next.column);
		assertEquals(0, fromYesterday.column);
	}
}
