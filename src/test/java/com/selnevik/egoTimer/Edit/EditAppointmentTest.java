package com.selnevik.egoTimer.Edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selnevik.egoTimer.Cal._Calendar;
import com.selnevik.egoTimer.EgoTimerDatabase;
import com.selnevik.egoTimer.SideActivities.CreateAppointmentReceiver;
import com.selnevik.egoTimerPlus.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** An appointment made by the new-appointment shortcut and titled in the editor is stored and shown. */
@RunWith(RobolectricTestRunner.class)
public class EditAppointmentTest {

	/** True once a TextView of the screen shows the text (the calendar loads in the background). */
	public static boolean shows(Activity a, String text) throws InterruptedException {
		for (int i = 0; i < 60; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (find(a.getWindow().getDecorView(), text)) return true;
			Thread.sleep(50);
		}
		return false;
	}

	static boolean find(View v, String text) {
		if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) return true;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				if (find(((ViewGroup) v).getChildAt(i), text)) return true;
			}
		}
		return false;
	}

	@Test
	public void newAppointmentIsSavedWithItsTitleAndShownInTheCalendar() throws Exception {
		host.Device.install();
		Activity receiver = Robolectric.buildActivity(CreateAppointmentReceiver.class).setup().get();
		Intent open = shadowOf(receiver).getNextStartedActivity();
		assertEquals(EditAppointment.class.getName(), open.getComponent().getClassName());

		Activity editor = Robolectric.buildActivity(EditAppointment.class, open).setup().get();
		((TextView) editor.findViewById(R.id.edittextTask)).setText("Dentist");
		editor.onBackPressed();

		Cursor c = new EgoTimerDatabase(editor).open().getAppointmentDetails(open.getStringExtra("RowId"));
		assertEquals("Dentist", c.getString(c.getColumnIndex("title")));
		c.close();

		Activity cal = Robolectric.buildActivity(_Calendar.class, new Intent())
				.setup().get();
		assertTrue(shows(cal, "Dentist"));
	}
}
