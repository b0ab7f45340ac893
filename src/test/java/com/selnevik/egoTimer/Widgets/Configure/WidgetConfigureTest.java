/*
 * Drives each home-screen widget's configure screen the way a launcher would. A widget is created
 * in Robolectric's AppWidgetManager shadow, and its configure activity is launched with the widget
 * id. The activity must then finish with RESULT_OK and hand the same id back. Sized widgets need a
 * view picked and OK pressed, while the single-view screens finish during setup. The last test
 * walks every update receiver in the package, derives each configure class from its provider's
 * name, and sends one update to check that a view exists for the widget. Calendar permissions and
 * freshDatabase run before every test.
 */
package com.selnevik.egoTimer.Widgets.Configure;

import static com.selnevik.egoTimer.Cloud.CloudAccountTest.freshDatabase;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.View;

import com.selnevik.egoTimer.EgoTimerDatabase;
import com.selnevik.egoTimer.Widgets.Provider.WidgetProvider_3x3;
import com.selnevik.egoTimer.Widgets.Provider.WidgetProvider_Agenda;
import com.selnevik.egoTimer.Widgets.Provider.WidgetProvider_List;
import com.selnevik.egoTimer.Widgets.Provider.WidgetProvider_Month;
import com.selnevik.egoTimer.Widgets.Provider.WidgetProvider_Week;
import com.selnevik.egoTimerPlus.R;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** The launcher places a widget, opens its configure screen with the widget's id, and keeps it on RESULT_OK. */
@RunWith(RobolectricTestRunner.class)
public class WidgetConfigureTest {

	/**
	 * Shared by all tests; widgets created through this manager's shadow belong to this
	 * application, so the configure screens and providers see them.
	 */
	final Application ctx = RuntimeEnvironment.getApplication();
	final AppWidgetManager awm = AppWidgetManager.getInstance(ctx);

	@Before
	public void calendarAllowed() {
		shadowOf(ctx).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
		freshDatabase(ctx);
	}

	/**
	 * Addressed explicitly with setClass, so the configure action only mirrors what a launcher
	 * sends. setup() runs create, start and resume, so a screen that configures itself may already
	 * be finishing when this returns.
	 */
	Activity open(Class<? extends Activity> screen, int widgetId) {
		Intent launch = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setClass(ctx, screen)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		return Robolectric.buildActivity(screen, launch).setup().get();
	}

	static void keptWith(Activity a, int widgetId) {
		// The result counts only together with finish(). A missing id extra reads as -1 and fails
		// the comparison against the created id.
		assertTrue(a.isFinishing());
		ShadowActivity s = shadowOf(a);
		assertEquals(Activity.RESULT_OK, s.getResultCode());
		assertEquals(widgetId, s.getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
	}

	@Test
	public void aSizedWidgetStoresTheChosenViewAndIsDrawn() {
		// Month is picked instead of any preselected view, so the stored type must read "Monthly"
		// and not the default.
		int id = shadowOf(awm).createWidget(WidgetProvider_3x3.class, R.layout.appwidget_3x3_list);
		Activity a = open(WidgetConfigure_3x3.class, id);
		a.findViewById(R.id.rbMonth).performClick();
		a.findViewById(R.id.btnOK).performClick();
		keptWith(a, id);
		EgoTimerDatabase db = new EgoTimerDatabase(ctx);
		db.open();
		assertEquals("Monthly", db.getAppWidgetType(Integer.toString(id)));
		assertNotNull(shadowOf(awm).getViewFor(id));
	}

	@Test
	public void eachFixedWidgetConfiguresItselfOnOpening() {
		// Each row holds a configure class, a provider class and a layout id. These screens offer
		// one view, so no clicks are made before the check.
		Object[][] screens = {
				{WidgetConfigure_Agenda.class, WidgetProvider_Agenda.class, R.layout.appwidget_agenda},
				{WidgetConfigure_List.class, WidgetProvider_List.class, R.layout.appwidget_list},
				{WidgetConfigure_Month.class, WidgetProvider_Month.class, R.layout.appwidget_month},
				{WidgetConfigure_Week.class, WidgetProvider_Week.class, R.layout.appwidget_week}};
		for (Object[] s : screens) {
			// The casts are unchecked because the table is Object[][]; a misplaced entry fails
			// here with ClassCastException.
			@SuppressWarnings("unchecked")
			int id = shadowOf(awm).createWidget((Class<? extends AppWidgetProvider>) s[1], (Integer) s[2]);
			@SuppressWarnings("unchecked")
			Activity a = open((Class<? extends Activity>) s[0], id);
			keptWith(a, id);
		}
	}

	/** Each widget the launcher lists (APPWIDGET_UPDATE with provider info), in each view its configure screen offers, draws on its next update. */
	@Test
	@SuppressWarnings("unchecked")
	public void everyOfferedWidgetDrawsEachOfferedViewOnItsNextUpdate() throws Exception {
		host.Device.install();
		// Only receivers of this package that answer APPWIDGET_UPDATE are listed, fetched with
		// meta-data so each provider-info entry can be checked.
		List<ResolveInfo> offered = ctx.getPackageManager().queryBroadcastReceivers(
				new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(ctx.getPackageName()), PackageManager.GET_META_DATA);
		// The count is fixed, so adding or removing a widget receiver fails here until the number
		// is changed.
		assertEquals(13, offered.size());
		for (ResolveInfo r : offered) {
			ActivityInfo info = r.activityInfo;
			// The receiver's class name is the failure message, so a receiver without provider
			// info is named in the report.
			assertNotNull(info.name, info.metaData.get(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER));
			Class<? extends AppWidgetProvider> provider = (Class<? extends AppWidgetProvider>) Class.forName(info.name);
			// Swaps package and prefix in the provider's name, e.g.
			// Widgets.Provider.WidgetProvider_Week becomes Widgets.Configure.WidgetConfigure_Week.
			// A provider without such a screen throws ClassNotFoundException.
			Class<? extends Activity> configure = (Class<? extends Activity>) Class.forName(
					info.name.replace("Provider.WidgetProvider", "Configure.WidgetConfigure"));
			// Every view gets a new widget, always created with the list layout whatever the
			// provider, so a choice made in one round cannot carry into the next.
			for (int view : new int[] {R.id.rbList, R.id.rbMonth, R.id.rbWeek, R.id.rbAgenda}) {
				int id = shadowOf(awm).createWidget(provider, R.layout.appwidget_list);
				Activity a = open(configure, id);
				boolean fixed = a.isFinishing(); // the one-view widgets configure themselves on opening
				if (!fixed) {
					// A view the screen hides is not offered for this widget, so that round is
					// skipped without a draw check.
					if (a.findViewById(view).getVisibility() != View.VISIBLE) continue;
					a.findViewById(view).performClick();
					a.findViewById(R.id.btnOK).performClick();
				}
				keptWith(a, id);
				// the system's update goes to this provider alone
				provider.newInstance().onReceive(ctx, new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
						.setClassName(ctx, info.name).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id}));
				assertNotNull(info.name, shadowOf(awm).getViewFor(id));
				// A fixed screen ignores the view buttons, so one round covers it and the
				// remaining views are not tried.
				if (fixed) break;
			}
		}
	}
}
