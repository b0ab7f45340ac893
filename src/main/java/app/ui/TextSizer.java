/*
 * Sets a TextView's size in sp, 22 when large and 18 otherwise; null views are ignored.
 */
package app.ui;

import android.util.TypedValue;
import android.widget.TextView;

public class TextSizer {
    public static void setLargeText(TextView textView, boolean large) {
        if (textView == null) return;
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, large ? 22 : 18);
    }
}
