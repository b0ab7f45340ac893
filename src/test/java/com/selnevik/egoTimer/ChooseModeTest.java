package com.selnevik.egoTimer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.selnevik.egoTimerPlus.R;

import app.util.AppSettings;

/** ChooseMode stores the picked mode where the app reads it, then opens the task list. */
@RunWith(RobolectricTestRunner.class)
public class ChooseModeTest {

	@Test
	public void simpleModeIsStoredAndTheTaskListOpens() {
		ChooseMode a = Robolectric.buildActivity(ChooseMode.class).setup().get();
		a.findViewById(R.id.radioSimple).performClick();
		a.findViewById(R.id.btnStart).performClick();
		// The mode is read back through a new AppSettings on the same application, so the value
		// must already be persisted, not only held by the activity.
		assertEquals("SIMPLE", new AppSettings(RuntimeEnvironment.getApplication()).getMode());
		// getNextStartedActivity returns null when nothing was started, so the next line would
		// then throw NullPointerException instead of failing the assert.
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(ToDoList.class.getName(), next.getComponent().getClassName());
	}
}
