/*
 * Runs against the host Device's server. It signs up two accounts, creates a goal while the second
 * is logged in, syncs, and invites the first account through the goal editor's menu, InviteUser
 * and a confirm dialog. It then checks the server's sharing row for the invitee. Finally it logs
 * in as the invitee on a fresh database, syncs, and checks the goal, one pending sharing and one
 * row in SharingsLog.
 */
package app.util;

import static com.selnevik.egoTimer.Cloud.CloudAccountTest.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.selnevik.egoTimer.Edit.EditGoal;
import com.selnevik.egoTimer.EgoTimerDatabase;
import com.selnevik.egoTimer.SideActivities.InviteUser;
import com.selnevik.egoTimer.SideActivities.SharingsLog;
import com.selnevik.egoTimerPlus.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;

import host.Device;

/** A goal shared from its editor through InviteUser reaches the other account and its sharings log. */
@RunWith(RobolectricTestRunner.class)
public class SharingControllerTest {

	@Test
	public void goalInviteReachesOtherUser() throws Exception {
		// The Device server must be installed before any sign-up or sync call reaches it.
		Device.install();
		Context ctx = RuntimeEnvironment.getApplication();
		freshDatabase(ctx);
		String b = email("b"), a = email("a");
		signUp(ctx, b, "secret1");
		signUp(ctx, a, "secret1");
		EgoTimerDatabase db = new EgoTimerDatabase(ctx).open();
		long goal = db.insertGoal("Run a marathon", "", "goal", "Health", 1, 1, 0);
		runSync(ctx);

		EditGoal editor = Robolectric.buildActivity(EditGoal.class,
				new Intent(ctx, EditGoal.class).putExtra("RowId", Long.toString(goal))).setup().get();
		// onMenuAction is not public, so it is called through reflection with the menu label as
		// its argument.
		Method menu = EditGoal.class.getDeclaredMethod("onMenuAction", String.class);
		menu.setAccessible(true);
		menu.invoke(editor, ctx.getString(R.string.InviteUser));
		ShadowActivity.IntentForResult pick = shadowOf(editor).getNextStartedActivityForResult();
		assertEquals(InviteUser.class.getName(), pick.intent.getComponent().getClassName());

		InviteUser invite = Robolectric.buildActivity(InviteUser.class, pick.intent).setup().get();
		EditText mail = invite.findViewById(R.id.edEmail);
		mail.setText(b);
		mail.onEditorAction(EditorInfo.IME_ACTION_DONE);
		((EditText) invite.findViewById(R.id.edMessage)).setText("join me");
		tap(invite.findViewById(R.id.btnInvite));
		// InviteUser's result code and intent are handed back to the editor for the request it
		// started.
		shadowOf(editor).receiveResult(pick.intent, shadowOf(invite).getResultCode(), shadowOf(invite).getResultIntent());
		Dialog confirm = ShadowDialog.getLatestDialog();
		confirm.findViewById(R.id.btnOK).performClick();
		// until polls until the server holds a sharing row for b.
		until(() -> !Device.server.rowsOf(b, "sharings").isEmpty());
		JSONObject sharing = Device.server.rowsOf(b, "sharings").get(0);
		assertEquals(a, sharing.getString("sharer_user_email"));
		assertEquals("join me", sharing.getString("message"));

		// freshDatabase returns a new database; db is reassigned so the later reads go to it.
		db = freshDatabase(ctx);
		// logIn returns a message string, which must be the login-success text.
		assertEquals(ctx.getString(R.string.LoginSuccessful), logIn(ctx, b, "secret1"));
		runSync(ctx);
		assertEquals(1, countTitle(db, "goals", "Run a marathon"));
		Cursor pending = db.getPendingSharings(new AppSettings(ctx, db).getCloudUserId());
		assertEquals(1, pending.getCount());
		pending.close();
		SharingsLog log = Robolectric.buildActivity(SharingsLog.class).setup().get();
		// SharingsLog must list exactly one entry in its holder.
		assertEquals(1, ((ViewGroup) log.findViewById(R.id.llHolder)).getChildCount());
	}
}
