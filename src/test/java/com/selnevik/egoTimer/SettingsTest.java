package com.selnevik.egoTimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.selnevik.egoTimer.Cal._CalendarTest;
import com.selnevik.egoTimer.Cloud.CloudAccountTest;
import com.selnevik.egoTimer.Cloud.CloudLogin;
import com.selnevik.egoTimer.Cloud.LoginChooser;
import com.selnevik.egoTimer.SideActivities.SelectGoogleCalendars_ForEditApp_Internal;
import com.selnevik.egoTimer.UI.DialogInfoUserData;

import com.selnevik.egoTimerPlus.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import app.util.AppSettings;

/** Theme and start screen chosen in Settings are stored and used by the next screens. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	@Test
	public void themeIsStoredAndUsedByTheNextScreen() {
		Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
		ToDoListTest.tapOn(settings.findViewById(R.id.txtTheme3));
		assertEquals(3, new AppSettings(settings).getIntTheme());

		Settings.theme = 1;
		Robolectric.buildActivity(Notes.class).setup();
		assertEquals(3, Settings.theme);
	}

	@Test
	public void startScreenIsStoredAndOpenedAtTheNextStart() throws Exception {
		Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
		settings.findViewById(R.id.chkStartAppWithTasks).performClick();
		AppSettings prefs = new AppSettings(settings);
		assertEquals(AppSettings.tasksLabel, prefs.getStartAppWith());

		prefs.setWasAcceptedDialogInfoUserData(true);
		while (shadowOf(settings).getNextStartedActivity() != null) ;
		Activity start = Robolectric.buildActivity(preMain.class).setup().get();
		Intent next = null;
		for (int i = 0; i < 100 && next == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			next = shadowOf(start).getNextStartedActivity();
			Thread.sleep(50);
		}
		assertEquals(ToDoList.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void fontSizeDialogShowsTheSizesAndStoresTheOneTapped() {
		Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
		ToDoListTest.tapOn(settings.findViewById(R.id.btnFontSizeTask));
		android.app.Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(settings.getString(R.string.Task), ((TextView) dialog.findViewById(R.id.txtWhat)).getText().toString());
		ViewGroup row = dialog.findViewById(R.id.ll17);
		assertEquals("20", ((TextView) row.getChildAt(0)).getText().toString());
		ToDoListTest.tapOn(row.getChildAt(0));
		assertEquals(20, new AppSettings(settings).getFontSize(Settings.ItemType.Task));
		assertFalse(dialog.isShowing());
	}

	/** Cloud sync ticked in Settings leads through the login; once it succeeds, Settings shows the account. */
	@Test
	public void aLoginStartedFromSettingsShowsTheAccount() throws Exception {
		host.Device.install();
		String mail = CloudAccountTest.email("s");
		CloudAccountTest.signUp(RuntimeEnvironment.getApplication(), mail, "secret1");
		CloudAccountTest.freshDatabase(RuntimeEnvironment.getApplication()); // this device is not logged in
		ActivityController<Settings> c = Robolectric.buildActivity(Settings.class).setup();
		Settings settings = c.get();
		settings.findViewById(R.id.chkAutoSyncCloud).performClick();
		Intent userData = shadowOf(settings).getNextStartedActivity();
		assertEquals(DialogInfoUserData.class.getName(), userData.getComponent().getClassName());
		c.pause();
		shadowOf(settings).receiveResult(userData, Activity.RESULT_OK, new Intent().putExtra("Res", "acc"));
		Activity chooser = Robolectric.buildActivity(LoginChooser.class, shadowOf(settings).getNextStartedActivity()).setup().get();
		CloudAccountTest.tap(chooser.findViewById(R.id.btnLogin));
		Activity login = Robolectric.buildActivity(CloudLogin.class, shadowOf(chooser).getNextStartedActivity()).setup().get();
		((EditText) login.findViewById(R.id.editTextEmail)).setText(mail);
		((EditText) login.findViewById(R.id.editTextPassword)).setText("secret1");
		CloudAccountTest.tap(login.findViewById(R.id.btnSubmit));
		c.resume(); // the login screen closes as its request goes out
		TextView account = settings.findViewById(R.id.txtCloudAccount);
		CloudAccountTest.until(() -> mail.equals(account.getText().toString()));
		assertEquals(mail, account.getText().toString());
	}

	/** The device calendar's default row opens the calendar picker to choose the default. */
	@Test
	public void theDefaultCalendarRowOpensThePickerForTheDefault() throws Exception {
		_CalendarTest.deviceEvent("Dentist", null);
		Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
		assertEquals(View.VISIBLE, settings.findViewById(R.id.llDefaultCalendar).getVisibility());
		StartTest.tap(settings.findViewById(R.id.btnDefaultCalendar));
		Activity picker = Robolectric.buildActivity(SelectGoogleCalendars_ForEditApp_Internal.class,
				shadowOf(settings).getNextStartedActivity()).setup().get();
		assertEquals(settings.getString(R.string.DefaultCalendar),
				((TextView) picker.findViewById(R.id.TextViewEditTask)).getText().toString());
	}
}
