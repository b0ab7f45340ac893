package ui;

import android.app.Activity;

import app.ui.ViewUtils;

/** Display measures of a screen. */
public class DisplayUtils {
    public static int getWindowWidth(Activity activity) {
        return ViewUtils.getWindowWidth(activity);
    }
}
