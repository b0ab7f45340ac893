/*
 * Drives the sign-up, log-in and password-reset screens through their views against the server set
 * up by Device.install. Results are checked through toasts, AppSettings, the config table and the
 * rows Device.server holds per account. Each test first wipes local storage, and email gives every
 * test its own account, so earlier runs leave no login or rows that matter. Sync runs
 * synchronously by calling BackgroundSyncService.onHandleWork on the test thread. The static
 * helpers are also imported by other Cloud tests.
 */
package com.selnevik.egoTimer.Cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.selnevik.egoTimer.EgoTimerDatabase;
import com.selnevik.egoTimerPlus.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import app.util.AppSettings;
import host.Device;

/** Sign-up and log-in screens against the planner-server stand-in, then a sync round trip. */
@RunWith(RobolectricTestRunner.class)
public class CloudAccountTest {

	/**
	 * Application context, set in setUp before each test.
	 */
	Context ctx;

	@Before
	public void setUp() throws Exception {
		// Runs before each test, ahead of building any screen that talks to the server.
		Device.install();
		ctx = RuntimeEnvironment.getApplication();
		freshDatabase(ctx);
	}

	/** A new install's storage: the "data" database and the settings file start empty. */
	public static EgoTimerDatabase freshDatabase(Context ctx) {
		// commit writes the cleared preferences synchronously, unlike apply, so reads right after
		// see them empty.
		ctx.deleteDatabase("data");
		ctx.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE).edit().clear().commit();
		EgoTimerDatabase db = new EgoTimerDatabase(ctx);
		// recreateDatabase builds the tables again in the emptied storage; the instance is
		// returned for callers to query.
		db.recreateDatabase();
		return db;
	}

	/**
	 * Counts the rows that getUnsyncedRows returns for the table with a very early cutoff whose
	 * title equals the given one. A null title column never matches, because equals is called on
	 * the argument.
	 */
	public static int countTitle(EgoTimerDatabase db, String table, String title) {
		Cursor c = db.getUnsyncedRows(table, "2000-01-01 00:00:00");
		int found = 0;
		while (c.moveToNext()) if (title.equals(c.getString(c.getColumnIndex("title")))) found++;
		c.close();
		return found;
	}

	/**
	 * Checks done up to 100 times, draining the main looper and sleeping 50 ms between checks, so
	 * it gives up after about 5 seconds without failing. The caller's asserts then report the
	 * timeout. A last idle runs callbacks posted after the final check, and exceptions from done
	 * propagate.
	 */
	public static void until(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 100 && !done.call(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static String email(String who) {
		// System.nanoTime makes each call's address unique, so a sign-up never meets an account
		// left by another test.
		return who + System.nanoTime() + "@x.org";
	}

	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** A finger tap on a view that reacts to touches. */
	public static void tap(android.view.View v) {
		// MotionEvent.obtain takes downTime, eventTime, action, x, y, metaState. Action 0 is
		// ACTION_DOWN and 1 is ACTION_UP, both at (1,1), so the view sees a whole press.
		v.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, 0, 1, 1, 0));
		v.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, 1, 1, 1, 0));
	}

	/** Signs up from CloudCreateAccount; returns once auto sync is on. */
	public static void signUp(Context ctx, String email, String pw) throws Exception {
		Activity a = Robolectric.buildActivity(CloudCreateAccount.class).setup().get();
		type(a, R.id.editTextEmail, email);
		type(a, R.id.editTextPassword, pw);
		type(a, R.id.editTextPassword2, pw);
		((EditText) a.findViewById(R.id.editTextPassword2)).onEditorAction(EditorInfo.IME_ACTION_DONE);
		// Completion is detected once loginEmail appears in the config table. Each poll opens a
		// new database handle, so it reads what background work has written.
		until(() -> email.equals(new EgoTimerDatabase(ctx).open().getConfigValue("loginEmail")));
	}

	/** Logs in from CloudLogin and waits for the toast that ends the attempt. */
	public static String logIn(Context ctx, String email, String pw) throws Exception {
		// Clearing earlier toasts makes the wait below end only on this attempt's toast.
		ShadowToast.reset();
		Activity a = Robolectric.buildActivity(CloudLogin.class).setup().get();
		type(a, R.id.editTextEmail, email);
		type(a, R.id.editTextPassword, pw);
		tap(a.findViewById(R.id.btnSubmit));
		until(() -> ShadowToast.getTextOfLatestToast() != null);
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void signUpThenLogInRefusesWrongPassword() throws Exception {
		String mail = email("a");
		signUp(ctx, mail, "secret1");
		assertTrue(new AppSettings(ctx).isAutoSyncCloud());
		// Sign-up alone uploads no task rows for the new account.
		assertTrue(Device.server.rowsOf(mail, "tasks").isEmpty());

		// The wrong password must leave the app logged out, and the right one then logs in.
		assertEquals(ctx.getString(R.string.WrongEmailOrPassword), logIn(ctx, mail, "wrong12"));
		assertFalse(new AppSettings(ctx).isLoggedIn());
		assertEquals(ctx.getString(R.string.LoginSuccessful), logIn(ctx, mail, "secret1"));
		assertTrue(new AppSettings(ctx).isLoggedIn());
	}

	@Test
	public void logInKeepsNoPasswordInTheDatabase() throws Exception {
		String mail = email("p");
		signUp(ctx, mail, "secret1");
		assertEquals(ctx.getString(R.string.LoginSuccessful), logIn(ctx, mail, "secret1"));
		assertEquals("", new EgoTimerDatabase(ctx).open().getConfigValue("loginPassword"));
	}

	@Test
	public void passwordResetIsRequestedOnlyForKnownUser() throws Exception {
		String mail = email("r");
		signUp(ctx, mail, "secret1");
		Activity a = Robolectric.buildActivity(CloudLogin.class).setup().get();
		assertEquals(ctx.getString(R.string.ResetPasswordCheckEmail), reset(a, mail));
		assertEquals(ctx.getString(R.string.PleaseEnterAValidEmailAddress), reset(a, email("nobody")));
		// passwordResetRequests lists the addresses whose reset reached the server; only the known
		// one is asserted to be there.
		assertTrue(Device.server.passwordResetRequests().contains(mail));
	}

	/**
	 * Reuses one CloudLogin activity: each call overwrites the email field, opens the
	 * forgot-password dialog, confirms it and returns the resulting toast text.
	 */
	static String reset(Activity a, String mail) throws Exception {
		ShadowToast.reset();
		type(a, R.id.editTextEmail, mail);
		a.findViewById(R.id.btnForgotPassword).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btnOK).performClick();
		until(() -> ShadowToast.getTextOfLatestToast() != null);
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void taskGoesUpAndComesBackOnFreshInstall() throws Exception {
		String mail = email("t");
		signUp(ctx, mail, "secret1");
		EgoTimerDatabase db = new EgoTimerDatabase(ctx).open();
		db.createTask("Buy milk", "", "newTask", "newTask", 1, "unsorted", "", "", "", "", "", "2026-01-01 00:00:00", true);
		// The task created locally after sign-up is pushed by this sync, giving one server row.
		runSync(ctx);
		assertEquals(1, Device.server.rowsOf(mail, "tasks").size());

		// Wiping storage also drops the login, so a new log-in is needed before the second sync
		// can pull the task back.
		db = freshDatabase(ctx);
		assertEquals(0, countTitle(db, "tasks", "Buy milk"));
		assertEquals(ctx.getString(R.string.LoginSuccessful), logIn(ctx, mail, "secret1"));
		runSync(ctx);
		assertEquals(1, countTitle(db, "tasks", "Buy milk"));
	}

	@Test
	public void signUpWithATakenEmailStaysOnTheForm() throws Exception {
		String mail = email("s");
		signUp(ctx, mail, "secret1");
		ShadowToast.reset();
		Activity a = Robolectric.buildActivity(CloudCreateAccount.class).setup().get();
		type(a, R.id.editTextEmail, mail);
		type(a, R.id.editTextPassword, "secret2");
		type(a, R.id.editTextPassword2, "secret2");
		((EditText) a.findViewById(R.id.editTextPassword2)).onEditorAction(EditorInfo.IME_ACTION_DONE);
		until(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(ctx.getString(R.string.AccountAlreadyExists), ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());
	}

	/** What the queued job does: BackgroundSyncService with what=SYNC_CLOUD. */
	public static void runSync(Context ctx) {
		// create() runs only onCreate; onHandleWork is then called on the test thread, so the sync
		// finishes before returning and no job queue is involved.
		BackgroundSyncService s = Robolectric.buildService(BackgroundSyncService.class).create().get();
		s.onHandleWork(new Intent(ctx, BackgroundSyncService.class).putExtra("what", "SYNC_CLOUD"));
	}
}
