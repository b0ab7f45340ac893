package com.selnevik.egoTimer;

import static org.junit.Assert.assertTrue;

import com.selnevik.egoTimer.Cal._CalendarTest;
import com.selnevik.egoTimer.Edit.EditAppointmentTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The day on which time is assigned shows the device calendar's appointments of that day. */
@RunWith(RobolectricTestRunner.class)
public class assignTimeTest {

	@Test
	public void showsTheDaysDeviceAppointments() throws Exception {
		_CalendarTest.event(_CalendarTest.deviceCalendars("Home")[0], "Board meeting", _CalendarTest.at(0, 12, 0), null);
		assignTime screen = Robolectric.buildActivity(assignTime.class).setup().windowFocusChanged(true).get();
		assertTrue(EditAppointmentTest.shows(screen, "Board meeting"));
	}
}
