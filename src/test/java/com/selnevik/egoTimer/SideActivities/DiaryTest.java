/*
 * Checks the diary from two sides. A day picked in Diary opens EditDiary, and the entry saved
 * there comes back to Diary and shows. AppController.openDiaryGuarded asks for the diary password
 * and starts Diary only when the password matches. settle and shows are local helpers: settle runs
 * the main looper for a fixed span, and shows searches the visible view tree for a text.
 */
package com.selnevik.egoTimer.SideActivities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.selnevik.egoTimer.AppController;
import com.selnevik.egoTimer.Edit.EditDiary;
import com.selnevik.egoTimerPlus.R;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.util.AppSettings;

/** A day picked in the diary timeline is written in EditDiary and then shows; the diary password guards it. */
@RunWith(RobolectricTestRunner.class)
public class DiaryTest {

	/**
	 * Idles the main looper 30 times with 20 ms pauses, about 0.6 s, without checking any
	 * condition, giving queued work a fixed time to finish.
	 */
	static void settle() throws InterruptedException {
		for (int i = 0; i < 30; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	/**
	 * Depth-first search for a visible TextView whose text contains the given text; a hidden view
	 * hides its whole subtree.
	 */
	static boolean shows(View v, String text) {
		if (v.getVisibility() != View.VISIBLE) return false;
		if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) return true;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				if (shows(((ViewGroup) v).getChildAt(i), text)) return true;
		return false;
	}

	@Test
	public void aDayWrittenInEditDiaryShowsInTheDiary() throws Exception {
		Calendar today = Calendar.getInstance();
		Intent open = new Intent().putExtra("EXTRA_DAY_OF_YEAR", today.get(Calendar.DAY_OF_YEAR))
				.putExtra("EXTRA_YEAR", today.get(Calendar.YEAR));
		Diary diary = Robolectric.buildActivity(Diary.class, open).setup().get();
		settle();
		// The day-picked callback is invoked directly with {year, dayOfYear}, as the timeline
		// would on a tap.
		diary.dayPickedCallback.onResult(new int[] {today.get(Calendar.YEAR), today.get(Calendar.DAY_OF_YEAR)});
		Intent edit = shadowOf(diary).getNextStartedActivity();
		assertEquals(EditDiary.class.getName(), edit.getComponent().getClassName());

		ActivityController<EditDiary> editor = Robolectric.buildActivity(EditDiary.class, edit).setup();
		((EditText) editor.get().findViewById(R.id.edNoteTitle)).setText("A good day");
		((EditText) editor.get().findViewById(R.id.edNoteBody)).setText("Walked by the river");
		// The back press is what must make EditDiary set RESULT_OK; the controller then runs the
		// rest of its lifecycle.
		editor.get().onBackPressed();
		editor.pause().stop().destroy();
		assertEquals(Activity.RESULT_OK, shadowOf(editor.get()).getResultCode());

		// The editor's result intent is delivered to Diary as the answer to the original edit
		// intent.
		shadowOf(diary).receiveResult(edit, Activity.RESULT_OK, shadowOf(editor.get()).getResultIntent());
		settle();
		assertTrue(shows(diary.getWindow().getDecorView(), "A good day"));
	}

	@Test
	public void theDiaryPasswordIsAskedAndAWrongOneRefused() {
		AppSettings settings = new AppSettings(RuntimeEnvironment.getApplication());
		settings.setPasswordDiary("diary1");
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		// With a password set, asking to open day 100 must show a dialog first and start nothing
		// yet.
		AppController.openDiaryGuarded(host, settings, 100, 2026);
		assertNull(shadowOf(host).getNextStartedActivity());

		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.edPW1)).setText("wrong");
		d.findViewById(R.id.btnOK).performClick();
		assertNull(shadowOf(host).getNextStartedActivity());
		// A wrong password starts nothing and shows the WrongPassword toast.
		assertEquals(host.getString(R.string.WrongPassword), ShadowToast.getTextOfLatestToast());

		// The latest dialog is fetched again so the test works whether the refused dialog stays
		// open or a new one replaces it.
		d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.edPW1)).setText("diary1");
		d.findViewById(R.id.btnOK).performClick();
		Intent diary = shadowOf(host).getNextStartedActivity();
		assertEquals(Diary.class.getName(), diary.getComponent().getClassName());
		// The day passed in reaches Diary in EXTRA_DAY_OF_YEAR.
		assertEquals(100, diary.getIntExtra("EXTRA_DAY_OF_YEAR", 0));
	}
}
