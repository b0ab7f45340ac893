package app.util;

import android.content.Context;
import android.content.pm.PackageInfo;

/**
 * Install facts and the free-use limits of the free build.
 */
public class AppConfig {

    /** Location picks before the free build shows its trial banner on the map. */
    public static final int freeAddLocationUses = 5;

    Context context;

    public AppConfig(Context context) {
        this.context = context;
    }

    /** True while the app was never updated since it was installed. */
    public boolean isNewInstall() {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.firstInstallTime == info.lastUpdateTime;
        } catch (Exception e) {
            return true;
        }
    }
}
