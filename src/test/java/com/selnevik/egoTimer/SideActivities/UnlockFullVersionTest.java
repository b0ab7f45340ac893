/*
 * Enters an unlock code on UnlockFullVersion and confirms it with the keyboard action. The test
 * then expects the promotion-ended toast and expects backups to still require monetization. Before
 * the screen is built, a fresh database gets a start count of 5.
 */
package com.selnevik.egoTimer.SideActivities;

import static com.selnevik.egoTimer.Cloud.CloudAccountTest.freshDatabase;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.selnevik.egoTimer.AppController;
import com.selnevik.egoTimerPlus.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import app.feature.FeatureFlag;

/** An unlock code entered on UnlockFullVersion is refused and the free build stays gated. */
@RunWith(RobolectricTestRunner.class)
public class UnlockFullVersionTest {

	@Test
	public void codeIsRefused() {
		Context ctx = RuntimeEnvironment.getApplication();
		freshDatabase(ctx).updateConfigValue("NumberOfStarts", "5");
		UnlockFullVersion screen = Robolectric.buildActivity(UnlockFullVersion.class).setup().get();
		EditText key = screen.findViewById(R.id.edLicenseKey);
		key.setText("FREE-2026");
		// The code is submitted through the editor's done action, as the keyboard's key does, not
		// through a button.
		key.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals("The promotion has ended.", ShadowToast.getTextOfLatestToast());
		assertTrue(new AppController(ctx).shouldMonetize(FeatureFlag.BACKUPS));
	}
}
