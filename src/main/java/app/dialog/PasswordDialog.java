/*
 * Shows a password entry dialog with one field, or with two fields and a live match message when a
 * subtitle is given. OK passes both field texts as a String array to the caller and leaves the
 * dialog open, so the caller decides when to call closeDialog. The fields and the dialog are
 * replaced on each showDialog call. closeDialog, clearInputs and show therefore need showDialog to
 * have run first.
 */
package app.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.selnevik.egoTimer.Settings;
import com.selnevik.egoTimerPlus.R;

import app.ui.KeyboardUtil;
import app.ui.ViewUtils;
import app.util.DateTimeUtils;
import app.util.DeviceUtils;

import app.callback.Callback;

public class PasswordDialog {

    Activity activity;
    LayoutInflater inflater;
    EditText passwordInput;
    EditText confirmInput;
    Dialog dialog;
    /**
     * -1 means not given; init then replaces any value of 0 or less with the screen width.
     */
    int width = -1;
    float density;
    int themeStyle;
    /**
     * Set by showDialog when a subtitle is given; it decides whether the match watchers are
     * attached once the dialog is shown.
     */
    boolean hasConfirm = false;

    public PasswordDialog(Activity activity) {
        init(activity);
    }

    /**
     * The width is assigned before init runs, so init's fallback only applies when it is 0 or
     * less.
     */
    public PasswordDialog(Activity context, int width) {
        this.width = width;
        init(context);
    }

    private void init(Activity context) {
        this.activity = context;
        density = activity.getResources().getDisplayMetrics().density;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (width <= 0)
            width = DateTimeUtils.getScreenWidth(activity);

        themeStyle = Settings.getDisabledIconColor();
    }

    /**
     * After any edit in the given field, compares the texts of both fields and shows the matching
     * message. It is attached to both fields, so editing either one updates the message. Two empty
     * fields count as matching.
     */
    private void watchMatch(EditText secondaryPasswordInput, final TextView txtPasswordMatch) {
        secondaryPasswordInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String pw1 = passwordInput.getText().toString();
                String pw2 = confirmInput.getText().toString();
                txtPasswordMatch.setVisibility(View.VISIBLE);
                if (pw1.equals(pw2)) {
                    txtPasswordMatch.setText(R.string.PasswordsDoMatch);
                } else {
                    txtPasswordMatch.setText(R.string.PasswordsDoNotMatch);
                }
            }
        });
    }

    /**
     * Hides the keyboard for the first field before dismissing.
     */
    public void closeDialog() {
        KeyboardUtil.hideKeyboard(activity, passwordInput);
        dialog.dismiss();
    }

    public Dialog showDialog(String title, String subTitle, final Callback okCallback, final Callback cancelCallback) {

        LayoutInflater inflater = LayoutInflater.from(activity);
        // A new layout is inflated on every call, replacing the previous input fields.
        final View diaSubTaskLinear = inflater.inflate(R.layout.dialog_password, null);

        diaSubTaskLinear.setBackgroundResource(Settings.getDialogGradient());

        View llTitle = diaSubTaskLinear.findViewById(R.id.llTitle);

        llTitle.setBackgroundResource(Settings.getDialogHeaderRes());

        final TextView txtDialogTitle = (TextView) diaSubTaskLinear.findViewById(R.id.txtTitle);
        if (Settings.isLightTheme())
            txtDialogTitle.setTextColor(Settings.getTextColorGrey());
        final TextView txtEnterNewPW = (TextView) diaSubTaskLinear.findViewById(R.id.txtEnterPW1);
        final TextView txtRepeatPW = (TextView) diaSubTaskLinear.findViewById(R.id.txtEnterPW2);
        passwordInput = (EditText) diaSubTaskLinear.findViewById(R.id.edPW1);
        confirmInput = (EditText) diaSubTaskLinear.findViewById(R.id.edPW2);

        Typeface typeface = ViewUtils.getRobotoMedium(activity);

        passwordInput.setTextColor(Settings.getDefaultTextColor3());
        // The title gets the grey text color in every theme, not only the light one.
        txtDialogTitle.setTextColor(Settings.getTextColorGrey());
        passwordInput.setTypeface(typeface);

        if (DateTimeUtils.isNotEmpty(title)) {
            txtEnterNewPW.setText(title);
            txtEnterNewPW.setTextColor(Settings.getDefaultColorOrNone());
            txtEnterNewPW.setTypeface(typeface);
        } else {
            txtEnterNewPW.setVisibility(View.GONE);
        }
        if (DateTimeUtils.isNotEmpty(subTitle)) {
            // A non-empty subtitle turns on the second field, its label and, after show, the match
            // watchers.
            hasConfirm = true;
            txtRepeatPW.setText(subTitle);
            txtRepeatPW.setTextColor(Settings.getDefaultColorOrNone());
            txtRepeatPW.setTypeface(typeface);

            confirmInput.setTextColor(Settings.getDefaultTextColor3());
            confirmInput.setTypeface(typeface);
            confirmInput.setVisibility(View.VISIBLE);
            txtRepeatPW.setVisibility(View.VISIBLE);
        } else {
            txtRepeatPW.setVisibility(View.GONE);
            confirmInput.setVisibility(View.GONE);
        }

        // The keyboard is requested for the first field before the dialog is shown.
        KeyboardUtil.showKeyboard(activity, passwordInput);

        // Integer division first: a 1080-pixel width gives 864, and 1079 gives 860.
        int dialogWidth = width / 5 * 4;
        diaSubTaskLinear.setMinimumWidth(dialogWidth);

        // Sends the first and second texts as a two-element array. The second is the hidden
        // field's text when there is no confirm field. okCallback must not be null, and the dialog
        // is not closed here.
        Callback handleOkCallback = new Callback() {
            public void onCallback(Object result) {
                String pw1 = passwordInput.getText().toString();
                String pw2 = confirmInput.getText().toString();
                okCallback.onCallback(new String[]{pw1, pw2});
            }
        };
        // Stays null when no cancel callback is given; otherwise its handler calls the caller
        // first and then closes the dialog.
        Callback handlerCancelCallback = null;
        if (cancelCallback != null) {
            handlerCancelCallback = new Callback() {
                public void onCallback(Object result) {
                    cancelCallback.onCallback(null);
                    closeDialog();
                }
            };
        }

        new ConfirmDialog(activity, diaSubTaskLinear, handleOkCallback, handlerCancelCallback);

        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(diaSubTaskLinear);

        dialog.show();
        // The width is adjusted after show, with the tablet flag taken from the device.
        ViewUtils.setDialogWidth(activity, dialog, DeviceUtils.isTablet(activity), ViewUtils.scaleByDensity(density, 600));

        if (hasConfirm) {
            final TextView txtPasswordMatch = (TextView) diaSubTaskLinear.findViewById(R.id.txtRetype);
            txtPasswordMatch.setTextColor(Settings.getDefaultColorOrNone());
            txtPasswordMatch.setTypeface(typeface);
            // Watchers are attached only after the dialog is shown and only in confirm mode.
            watchMatch(passwordInput, txtPasswordMatch);
            watchMatch(confirmInput, txtPasswordMatch);
        }

        return dialog;
    }

    /**
     * Clearing fires the watchers: the first setText may briefly report a mismatch, and the second
     * leaves both empty, which reads as a match.
     */
    public void clearInputs() {
        passwordInput.setText("");
        confirmInput.setText("");
    }

    /**
     * Has no effect before showDialog, since there is no dialog yet.
     */
    public void setCancelable(boolean cancelable) {
        if (this.dialog != null) {

            dialog.setCancelable(cancelable);
        }

    }

    /**
     * Reopens the dialog from the last showDialog call.
     */
    public void show() {
        dialog.show();
    }
}
