/*
 * Builds a two-button confirmation dialog with an optional title and message, passing the inflated
 * view and the caller's OK and cancel callbacks to ConfirmDialog. The label options (useYesNo, the
 * custom texts) and the cancel listener are read inside create, so they must be set before create
 * or the init(String...) alias runs. show opens the dialog and only then applies the width limit.
 * setCancelable only affects a dialog that has already been built and does nothing before that.
 * Button labels follow this order of precedence: custom text, then Yes/No, then the layout's
 * default labels.
 */
package app.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.selnevik.egoTimer.Settings;
import com.selnevik.egoTimerPlus.R;

import app.callback.Callback;
import app.ui.ViewUtils;
import app.util.DateTimeUtils;
import app.util.DeviceUtils;

public class PosNegDialog {

    Activity activity;

    int backgroundDrawable = R.drawable.bg_shape_app_alpha5;
    int selectorDrawable = R.drawable.bg_shape_selector;
    int bgColor = Color.WHITE;
    float density;
    LayoutInflater inflater;
    int screenWidth;
    Dialog dialog;

    boolean useYesNo = false;

    String positiveText = null;
    String negativeText = null;

    /**
     * Rounds to the nearest pixel, e.g. 600 dp at density 2.0 gives 1200.5, which truncates to
     * 1200.
     */
    private int dpToPx(int dp) {
        return (int) (dp * density + 0.5f);
    }

    /**
     * Measures the window width itself; the other constructor takes a width from the caller.
     */
    public PosNegDialog(Activity activity) {
        int screenWidth = ViewUtils.getWindowWidth(activity);
        init(activity, screenWidth);
    }

    public PosNegDialog(Activity activity, int screenWidth) {
        init(activity, screenWidth);
    }

    private void init(Activity activity, int screenWidth) {
        this.activity = activity;
        this.screenWidth = screenWidth;

        density = activity.getResources().getDisplayMetrics().density;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        backgroundDrawable = R.drawable.bg_shape_app_alpha5;
        selectorDrawable = R.drawable.bg_shape_orange_5corner;
        bgColor = Color.WHITE;
    }

    public void dismiss() {
        dialog.dismiss();
    }

    /**
     * Read only in create, so it has to be set before the dialog is built.
     */
    DialogInterface.OnCancelListener cancelListener;

    /** Builds the dialog like create; show() opens it. */
    public void init(String title, String message, Callback callback, Callback cancelCallback) {
        create(title, message, callback, cancelCallback);
    }

    public Dialog create(String title, String message, Callback callback, Callback cancelCallback) {

        View dialogView = inflater.inflate(R.layout.dialog_pos_neg, null);
        dialogView.setBackgroundResource(Settings.getDialogGradient());
        // The minimum width is 4/5 of the stored width, e.g. 1080 gives 864 px; with a width of 0
        // it falls back to 250 raw pixels, not dp.
        if (screenWidth != 0) {
            dialogView.setMinimumWidth(screenWidth / 5 * 4);
        } else {
            dialogView.setMinimumWidth(250);
        }

        View llTitle = dialogView.findViewById(R.id.llTitle);

        // In the light theme the header never has a background.
        if (Settings.isLightTheme()) {
            llTitle.setBackgroundResource(0);
        }

        boolean hasTitle = false;

        TextView txt = (TextView) dialogView.findViewById(R.id.txtTitle);
        txt.setTextColor(Settings.getDefaultColorOrNone());
        if (title != null && title.length() > 0) {
            hasTitle = true;

            txt.setText(title);
            txt.setVisibility(View.VISIBLE);
        } else {
            txt.setVisibility(View.GONE);
        }

        TextView v1 = (TextView) dialogView.findViewById(R.id.txtText);
        v1.setTextColor(Settings.getDefaultColorOrNone());

        if (message != null && message.length() > 0) {
            v1.setText(message);
            v1.setVisibility(View.VISIBLE);
            // A dialog with a message but no title also drops the header background, whatever the
            // theme.
            if (!hasTitle) {
                llTitle.setBackgroundResource(0);
            }
        } else {
            v1.setVisibility(View.GONE);
        }

        new ConfirmDialog(activity, dialogView, callback, cancelCallback);
        TextView btnOK = (TextView) dialogView.findViewById(R.id.btnOK);
        TextView btnCancel = (TextView) dialogView.findViewById(R.id.btnCancel);

        // On small screens both button labels shrink to 12 sp.
        if (DeviceUtils.isSmallScreen(activity)) {
            btnOK.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.0f);
            btnCancel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.0f);
        }

        // Example: with Yes/No on and setButtonTexts("Delete", null), OK reads "Delete" and cancel
        // reads "No".
        if (useYesNo) {
            btnOK.setText(activity.getString(R.string.Yes));
            btnCancel.setText(activity.getString(R.string.No));
        }

        if (DateTimeUtils.isNotEmpty(positiveText)) {
            btnOK.setText(positiveText);
        }

        if (DateTimeUtils.isNotEmpty(negativeText)) {
            btnCancel.setText(negativeText);
        }

        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.setContentView(dialogView);

        if (cancelListener != null) {
            dialog.setOnCancelListener(cancelListener);
        }

        dialog.getWindow().setBackgroundDrawableResource(R.color.black00);

        return dialog;
    }

    /**
     * Does nothing before create, because dialog is still null then.
     */
    public void setCancelable(boolean can) {
        if (dialog != null)
            dialog.setCancelable(can);
    }

    public void setButtonTexts(String positiveText, String negativeText) {
        this.positiveText = positiveText;
        this.negativeText = negativeText;
    }

    public void setOnCancelListener(DialogInterface.OnCancelListener cancelListener) {
        this.cancelListener = cancelListener;
    }

    public void useYesNoLabels() {
        useYesNo = true;
    }

    public void setUseYesNo(boolean useYesNo) {
        this.useYesNo = useYesNo;
    }

    /**
     * The width is applied after the dialog is shown, and it is applied again on every call.
     */
    public void show() {
        dialog.show();

        ViewUtils.setDialogWidth(activity, dialog, DeviceUtils.isTablet(activity), dpToPx(600));
    }
}
