/*
 * Tests the free build's gating. After signing up and setting the start count past the free
 * threshold, the Freemium screen must list its feature rows. Tapping Buy must leave no purchase on
 * the server or in the database, and the backups feature must still be monetized. Opening Backups
 * afterwards must redirect to Freemium and close itself. freshDatabase, signUp and tap are shared
 * helpers taken from CloudAccountTest.
 */
package com.selnevik.egoTimer;

import static com.selnevik.egoTimer.Cloud.CloudAccountTest.freshDatabase;
import static com.selnevik.egoTimer.Cloud.CloudAccountTest.signUp;
import static com.selnevik.egoTimer.Cloud.CloudAccountTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.ViewGroup;

import com.selnevik.egoTimer.Cloud.CloudSync;
import com.selnevik.egoTimerPlus.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.feature.FeatureFlag;
import host.Device;

/** The free build: the upgrade screen lists its features, buying leaves it unpaid, and gates stay shut. */
@RunWith(RobolectricTestRunner.class)
public class FreemiumTest {

	@Test
	public void staysUnpaidAndBackupsStayGated() throws Exception {
		Device.install();
		Context ctx = RuntimeEnvironment.getApplication();
		EgoTimerDatabase db = freshDatabase(ctx);
		// The nanoTime suffix gives each run its own address, so repeated sign-ups on the same
		// server don't collide.
		String mail = "f" + System.nanoTime() + "@x.org";
		signUp(ctx, mail, "secret1");
		// Five starts is past the single start after which MoreTest says the free build gates
		// premium entries.
		db.updateConfigValue("NumberOfStarts", "5");

		Freemium screen = Robolectric.buildActivity(Freemium.class).setup().get();
		assertTrue(((ViewGroup) screen.findViewById(R.id.llContainer)).getChildCount() > 0);
		tap(screen.findViewById(R.id.btnBuy));
		shadowOf(Looper.getMainLooper()).idle();
		// Asks the server whether this account has a purchase for "1"; after Buy it still has
		// none.
		assertFalse(new CloudSync(ctx, false).checkPurchase(mail, "1"));
		assertFalse(db.hasPurchasedGoals());
		assertTrue(new AppController(ctx).shouldMonetize(FeatureFlag.BACKUPS));

		Backups backups = Robolectric.buildActivity(Backups.class).setup().get();
		// The gated screen must send the user to Freemium and finish, instead of opening backups.
		assertEquals(Freemium.class.getName(), shadowOf(backups).getNextStartedActivity().getComponent().getClassName());
		assertTrue(backups.isFinishing());
	}
}
