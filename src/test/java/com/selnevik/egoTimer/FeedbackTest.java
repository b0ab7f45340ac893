/*
 * Tests for the Feedback screen: text is typed and Send is tapped with real touch events, and the
 * server's list of received feedback is then inspected. host.Device.install is called at the start
 * of each test before the server is read. A multi-word text must arrive there and close the
 * screen. A single word must close the screen without adding anything to the list.
 */
package com.selnevik.egoTimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.selnevik.egoTimerPlus.R;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Feedback is posted to the planner server; a text of fewer than two words closes without sending. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {

	/**
	 * DOWN and UP with zero times and no looper idle; each caller idles the main looper itself
	 * afterwards.
	 */
	static void tap(View v) {
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
	}

	/**
	 * Builds a fresh Feedback screen, types the text and taps Send, then returns the screen so the
	 * caller can check it.
	 */
	static Feedback send(String text) {
		Feedback f = Robolectric.buildActivity(Feedback.class).setup().get();
		((EditText) f.findViewById(R.id.edFeedback)).setText(text);
		tap(f.findViewById(R.id.txtSend));
		return f;
	}

	@Test
	public void feedbackReachesTheServer() throws Exception {
		host.Device.install();
		Feedback f = send("Great planner, thanks");
		// Waits up to 100 × 50 ms, about 5 seconds, idling the main looper each round, until
		// sending has finished and the screen is closing.
		for (int i = 0; i < 100 && !f.isFinishing(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		assertTrue(f.isFinishing());
		assertTrue(host.Device.server.feedback().contains("Great planner, thanks"));
	}

	@Test
	public void oneWordIsNotSent() throws Exception {
		host.Device.install();
		// The server's list may already hold entries from earlier tests, so the size is compared
		// with itself before and after, not with zero.
		int before = host.Device.server.feedback().size();
		Feedback f = send("Hello");
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(f.isFinishing());
		assertEquals(before, host.Device.server.feedback().size());
	}
}
