/*
 * Tests for the More menu. Each entry must start its screen, and the reset entry opens a dialog
 * instead. Premium entries must redirect to Freemium once the stored start count is 1 or more. A
 * life-area rating must be saved and shown, and the last of four labels must appear at the end of
 * a rating bar. Resetting notes must mark them deleted_forever while the diary entry stays
 * untouched. A password set here must be asked for when preMain starts. The starts helper writes
 * NumberOfStarts so each test chooses whether gating applies.
 */
package com.selnevik.egoTimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.selnevik.egoTimer.SideActivities.About;
import com.selnevik.egoTimer.SideActivities.ImportExport;
import com.selnevik.egoTimerPlus.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import app.util.AppSettings;
import app.util.DeviceUtils;

/** The More menu opens each of its entries; the app password set there is asked at the next start. */
@RunWith(RobolectricTestRunner.class)
public class MoreTest {

	/**
	 * DOWN and UP with zero times and no looper idle; a click that opens a dialog is read through
	 * ShadowDialog afterwards.
	 */
	static void tap(View v) {
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
	}

	/**
	 * Taps the button and names the next started activity. The method returns null when the tap
	 * started none, such as when it only showed a dialog. Taking the intent removes it from the
	 * queue, so each call sees only its own tap.
	 */
	static String opens(More more, int button) {
		tap(more.findViewById(button));
		Intent next = shadowOf(more).getNextStartedActivity();
		return next == null ? null : next.getComponent().getClassName();
	}

	/** The free build gates premium entries once the app has been started more than once (FeatureFlag.feature). */
	static void starts(int n) {
		EgoTimerDatabase db = new EgoTimerDatabase(RuntimeEnvironment.getApplication());
		db.open();
		db.updateConfigValue("NumberOfStarts", Integer.toString(n));
	}

	@Test
	public void entriesOpenTheirScreens() {
		// Zero starts keeps every entry open, so each button reaches its own screen.
		starts(0);
		More more = Robolectric.buildActivity(More.class).setup().get();
		assertEquals(About.class.getName(), opens(more, R.id.btnAbout));
		assertEquals(Feedback.class.getName(), opens(more, R.id.btnFeedback));
		assertEquals(ImportExport.class.getName(), opens(more, R.id.btnExport));
		assertEquals(Backups.class.getName(), opens(more, R.id.btnBackup));
		assertEquals(myLife.class.getName(), opens(more, R.id.btnMyLife));
		assertNull(opens(more, R.id.btnReset));
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	/** Rows of the life area's bullet list that show a rating smiley. */
	static int rated(LinearLayout rows) {
		int n = 0;
		for (int i = 0; i < rows.getChildCount(); i++)
			if (myGoalsTest.find(rows.getChildAt(i), ImageView.class, v -> true) != null) n++;
		return n;
	}

	@Test
	public void aLifeAreaListsTheSeededBulletsAndShowsTheirRating() {
		starts(0);
		More more = Robolectric.buildActivity(More.class).setup().get();
		tap(more.findViewById(R.id.btnMyLife));
		myLife life = Robolectric.buildActivity(myLife.class, shadowOf(more).getNextStartedActivity()).setup().get();
		tap(life.findViewById(R.id.btnBody));
		ActivityController<templateBullets> body = Robolectric.buildActivity(templateBullets.class,
				shadowOf(life).getNextStartedActivity()).setup();
		// The bullet list must open without sending the user anywhere.
		assertNull(shadowOf(body.get()).getNextStartedActivity());
		LinearLayout rows = body.get().findViewById(R.id.llContainer);
		// Three seeded rows, none of them rated yet.
		assertEquals(3, rows.getChildCount());
		assertEquals(0, rated(rows));

		rows.getChildAt(0).performClick();
		templateMyLife page = Robolectric.buildActivity(templateMyLife.class,
				shadowOf(body.get()).getNextStartedActivity()).setup().get();
		((SeekBar) page.findViewById(R.id.seekBar)).setProgress(8);
		tap(page.findViewById(R.id.btnOK));
		assertTrue(page.isFinishing());
		// Pausing and resuming makes the list reload. rows is read again in case the container was
		// refilled.
		body.pause().resume();
		rows = body.get().findViewById(R.id.llContainer);
		assertEquals(3, rows.getChildCount());
		assertEquals(1, rated(rows));
	}

	@Test
	public void aRatingWithFourLabelsShowsTheLastAtTheEnd() {
		EgoTimerDatabase db = new EgoTimerDatabase(RuntimeEnvironment.getApplication()).open();
		// The bullet is saved with "4" and four slash-separated labels under the key "myFitness",
		// which the intent below names.
		db.saveBulletEntry("90", new DeviceUtils(RuntimeEnvironment.getApplication()).getDeviceId(), "", "", "", "",
				"How fit am I?", "", "", "", "4", "Poor/Fair/Good/Great", "sb", "myFitness", "");
		templateMyLife page = Robolectric.buildActivity(templateMyLife.class, new Intent(RuntimeEnvironment.getApplication(),
				templateMyLife.class).putExtra("bullet", "myFitness").putExtra("origin", "myLife")).setup().get();
		SeekBar bar = page.findViewById(R.id.seekBar);
		// At the bar's maximum, the last label, "Great", must be the one shown.
		bar.setProgress(bar.getMax());
		assertEquals("Great", ((TextView) page.findViewById(R.id.txtProgressBar)).getText().toString());
	}

	@Test
	public void resetNotesMarksTheNotesDeletedAndLeavesTheDiary() {
		starts(0);
		More more = Robolectric.buildActivity(More.class).setup().get();
		// A normal note with an old date and a diary entry are created, so the reset can be seen
		// to touch one and not the other.
		String note = Long.toString(more.database.insertNote("Groceries", "", "", "Dump", "2010-01-01 00:00:00", false));
		String diary = Long.toString(more.database.insertNote("Monday", "", "", "type_diary", "", false));
		tap(more.findViewById(R.id.btnReset));
		// Picks the fourth option in the reset dialog's holder, which this test expects to reset
		// notes.
		tap(((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.llHolder)).getChildAt(3));
		// Two OKs: the first confirms the option, and the second is pressed on whatever dialog is
		// latest after that.
		ShadowDialog.getLatestDialog().findViewById(R.id.btnOK).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btnOK).performClick();
		assertEquals("deleted_forever", more.database.getNoteStatus(note));
		assertEquals("newNote", more.database.getNoteStatus(diary));
	}

	@Test
	public void theFreeBuildGatesPremiumEntriesAfterTheFirstStart() {
		// One start is enough to gate; About stays open while each premium button leads to
		// Freemium.
		starts(1);
		More more = Robolectric.buildActivity(More.class).setup().get();
		assertEquals(About.class.getName(), opens(more, R.id.btnAbout));
		for (int button : new int[] {R.id.btnBackup, R.id.btnMyLife, R.id.btnPassword, R.id.btnReset})
			assertEquals(Freemium.class.getName(), opens(more, button));
	}

	@Test
	public void passwordSetInMoreIsAskedAtStart() throws Exception {
		AppSettings settings = new AppSettings(RuntimeEnvironment.getApplication());
		// The user-data dialog is marked as accepted, leaving the password prompt as the dialog
		// expected at start.
		settings.setWasAcceptedDialogInfoUserData(true);
		starts(0);
		More more = Robolectric.buildActivity(More.class).setup().get();
		assertNull(opens(more, R.id.btnPassword));
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.edPW1)).setText("1234");
		((EditText) d.findViewById(R.id.edPW2)).setText("1243");
		// The two entries differ ("1234" and "1243"), so nothing is stored and the password stays
		// "".
		d.findViewById(R.id.btnOK).performClick();
		assertEquals("", settings.getAppPassword());
		((EditText) d.findViewById(R.id.edPW1)).setText("1234");
		((EditText) d.findViewById(R.id.edPW2)).setText("1234");
		d.findViewById(R.id.btnOK).performClick();
		assertTrue(settings.isAppPasswordMatch("1234"));

		Activity start = Robolectric.buildActivity(preMain.class).setup().get();
		// Waits up to about 5 seconds for the start screen to show a dialog that replaces the one
		// from More.
		for (int i = 0; i < 100 && ShadowDialog.getLatestDialog() == d; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		// While the password is asked, the start screen must not move on to another activity.
		assertNull(shadowOf(start).getNextStartedActivity());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.edPW1).isShown());
	}
}
