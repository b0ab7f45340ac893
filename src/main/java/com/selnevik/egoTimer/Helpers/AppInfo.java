/*
 * Small queries about the app and device for callers that hold only a Context. Each call reads its
 * value fresh, so nothing is cached.
 */
package com.selnevik.egoTimer.Helpers;

import android.content.Context;
import android.content.pm.PackageManager;

import app.util.AppSettings;
import app.util.DeviceUtils;

public class AppInfo {

    Context context;

    public AppInfo(Context context) {
        this.context = context;
    }

    /** True while the app has been started at most once. */
    public boolean isFirstTime() {
        // Start counts of 0 and 1 both count as a first run.
        return new AppSettings(context).getNumberOfStarts() <= 1;
    }

    public int getVersionCode() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // 0 when the package manager does not know this package name.
            return 0;
        }
    }

    public boolean isNetworkAvailable() {
        return DeviceUtils.isNetworkAvailable(context);
    }
}
