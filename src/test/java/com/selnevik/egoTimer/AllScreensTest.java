package com.selnevik.egoTimer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.selnevik.egoTimer.SideActivities.CreateAppointmentReceiver;
import com.selnevik.egoTimerPlus.R;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Every activity of the manifest opens with the extras its callers send (a missing view, resource or class fails here), and the icons it makes tappable show an image. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AllScreensTest {

	/** The extras (name, value, ...) that a screen's callers always send. */
	static final Map<String, String[]> EXTRAS = new HashMap<>();
	static {
		EXTRAS.put("_Calendar_Picker", new String[] {"rowId", "1"});
		EXTRAS.put("SelectSubTaskParent", new String[] {"TASK_TOPOFTREE_PARENT_ROWID", "1"});
		EXTRAS.put("CreateProgressReport", new String[] {"PARENT_ROWID", "1", "PARENT_TABLE_TYPE", "goals"});
	}

	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> screens() throws Exception {
		List<Object[]> list = new ArrayList<>();
		Matcher m = Pattern.compile("<activity[^>]*?android:name=\"([^\"]+)\"")
				.matcher(new String(Files.readAllBytes(Paths.get("src/main/AndroidManifest.xml")), "UTF-8"));
		while (m.find()) list.add(new Object[] {m.group(1)});
		return list;
	}

	private final String screen;

	public AllScreensTest(String screen) {
		this.screen = screen;
	}

	@Test
	public void opens() throws Exception {
		host.Device.install();
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
		Intent intent = new Intent().setClassName(app, screen);
		String[] extras = EXTRAS.getOrDefault(screen.substring(screen.lastIndexOf('.') + 1), new String[0]);
		for (int i = 0; i < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
		if (screen.endsWith(".ShareReceiver")) {
			intent.setAction(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Shared text");
		} else if (screen.endsWith(".EditAppointment")) {
			// opened with the row id of an appointment, as the new-appointment shortcut does
			intent = shadowOf(Robolectric.buildActivity(CreateAppointmentReceiver.class).setup().get()).getNextStartedActivity();
		} else if (screen.contains(".Widgets.Configure.")) {
			// the launcher opens it with the id of the widget being placed
			String provider = screen.endsWith(".WidgetConfigure") ? "com.selnevik.egoTimer.Widgets.Provider.WidgetProvider_2x2"
					: screen.replace("Configure.WidgetConfigure", "Provider.WidgetProvider");
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, shadowOf(AppWidgetManager.getInstance(app))
					.createWidget(Class.forName(provider).asSubclass(AppWidgetProvider.class), R.layout.appwidget_list));
		}
		Activity a = Robolectric.buildActivity(Class.forName(screen).asSubclass(Activity.class), intent).setup().windowFocusChanged(true).get();
		if (a.getWindow().peekDecorView() != null) tappableIconsShowAnImage(a.getWindow().getDecorView());
	}

	/** An icon that the screen makes tappable shows an image (a labelled picture), not nothing or a bare shape. */
	static void tappableIconsShowAnImage(View v) {
		if (v instanceof ImageView && (v.hasOnClickListeners() || shadowOf(v).getOnTouchListener() != null)) {
			Drawable d = ((ImageView) v).getDrawable() != null ? ((ImageView) v).getDrawable() : v.getBackground();
			assertTrue(v + ": " + d, d != null && !(d instanceof GradientDrawable));
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) tappableIconsShowAnImage(((ViewGroup) v).getChildAt(i));
		}
	}
}
