/*
 * Calls RruleBuilder.build with a repeat code, an end date, an interval, a count, seven weekday
 * flags given as strings or null (Monday first), two booleans, a rule fragment and a last boolean,
 * and compares the returned RRULE text.
 */
package app.rrule;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The repeat settings of an appointment become the RRULE the device calendar expands. */
public class RruleBuilderTest {

	@Test
	public void weeklyOnCheckedDaysWithCount() {
		// Code "7" gives WEEKLY, and the flags set in the first and fifth places become MO and FR.
		// Interval 2 and count 5 are carried over.
		assertEquals("FREQ=WEEKLY;INTERVAL=2;BYDAY=MO,FR;WKST=MO;COUNT=5", RruleBuilder.build("7", "2027-01-01",
				"2", "5", "true", "false", "false", "false", "true", "false", "false", false, true, "", false));
	}

	@Test
	public void quarterAndHalfYearAreMonthlyIntervals() {
		assertEquals("FREQ=MONTHLY;INTERVAL=3", RruleBuilder.build("90", "", "", "", null, null, null, null, null,
				null, null, false, false, "", false));
		// Passing the interval "1" still yields INTERVAL=6.
		assertEquals("FREQ=MONTHLY;INTERVAL=6", RruleBuilder.build("180", "", "1", "", null, null, null, null, null,
				null, null, false, false, "", false));
	}

	@Test
	public void otherNumbersRepeatEveryNDays() {
		assertEquals("FREQ=DAILY;INTERVAL=10", RruleBuilder.build("10", "", "", "", null, null, null, null, null,
				null, null, false, false, "", false));
	}

	@Test
	public void monthlyOnTheLastDayAndUntilADate() {
		// Count "0" adds no COUNT part, UNTIL takes the date part of the end timestamp, and the
		// given fragment does not appear in the result.
		assertEquals("FREQ=MONTHLY;BYMONTHDAY=-1;UNTIL=20270630", RruleBuilder.build("30", "2027-06-30 10:00:00",
				"", "0", null, null, null, null, null, null, null, true, false, "WKST=MO;BYDAY=2TU;", true));
	}

	@Test
	public void noRepeatGivesNoRule() {
		// An empty repeat code gives an empty rule, even when an end date, interval and count are
		// given.
		assertEquals("", RruleBuilder.build("", "2027-01-01", "2", "3", null, null, null, null, null, null, null,
				false, false, "", false));
	}
}
