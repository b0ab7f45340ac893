package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start command (see README): the host's part and no more. Takes the launcher intent from the
 * manifest, starts that activity as a launcher would, follows the activities it starts and prints
 * which screen shows and its visible texts.
 */
@RunWith(RobolectricTestRunner.class)
public class StartProgram {

	@Test
	public void start() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		Device.install();
		System.out.println("Application: " + ctx.getClass().getName() + ", planner server: " + Device.server.getUrl());
		Intent intent = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
		Activity shown = null;
		for (int step = 0; intent != null && step < 10; step++) {
			String name = intent.getComponent().getClassName();
			Class<?> cls;
			try {
				cls = Class.forName(name);
			} catch (ClassNotFoundException e) {
				System.out.println("Screen " + name + " is held out of the build (see README)");
				return;
			}
			shown = Robolectric.buildActivity(cls.asSubclass(Activity.class), intent).setup().windowFocusChanged(true).get();
			intent = null;
			for (int i = 0; i < 50 && intent == null; i++) { // let its background work finish
				shadowOf(Looper.getMainLooper()).idle();
				intent = shadowOf(shown).getNextStartedActivity();
				if (intent == null) Thread.sleep(100);
			}
			print(shown);
		}
	}

	private static void print(Activity a) {
		System.out.println("Screen: " + a.getClass().getName() + (a.isFinishing() ? " (finishing)" : ""));
		texts(a.getWindow().getDecorView());
	}

	private static void texts(View v) {
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			System.out.println("  " + v.getClass().getSimpleName() + ": " + ((TextView) v).getText());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i));
	}
}
