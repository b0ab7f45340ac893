package com.selnevik.egoTimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selnevik.egoTimerPlus.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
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
}
