package host;

import android.app.Application;
import android.content.ContentProvider;
import android.content.pm.ProviderInfo;
import android.os.Environment;

import device.CalendarProviderStandIn;
import device.ContactsProviderStandIn;
import java.io.IOException;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowEnvironment;
import plannerserver.PlannerServer;

import app.util.AppSettings;

/** Puts in place what a device would have: its mounted storage, calendar and contacts providers, and the planner server. */
public final class Device {
	/** One planner server a run: the cloud classes build their addresses from websiteUrl once. */
	public static PlannerServer server;

	public static void install() throws IOException {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		provider(CalendarProviderStandIn.class, "com.android.calendar");
		provider(ContactsProviderStandIn.class, "com.android.contacts");
		if (server == null) {
			server = new PlannerServer().start(0);
		}
		AppSettings.websiteUrl = server.getUrl();
	}

	private static void provider(Class<? extends ContentProvider> cls, String authority) {
		Application app = RuntimeEnvironment.getApplication();
		Robolectric.setupContentProvider(cls, authority);
		ProviderInfo info = new ProviderInfo();
		info.authority = authority;
		info.name = cls.getName();
		info.packageName = "com.android.providers." + authority.substring(authority.lastIndexOf('.') + 1);
		Shadows.shadowOf(app.getPackageManager()).addOrUpdateProvider(info);
	}
}
