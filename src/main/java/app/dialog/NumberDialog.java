/*
 * Shows a dialog with a number field, an optional title and subtitle, and confirm and cancel
 * actions passed to ConfirmDialog together with the inflated view. create builds the dialog and
 * shows it at once, so show is only needed to open it again. setText and dismiss rely on editText
 * and dialog, which exist only after create. Confirming, and pressing Enter, both pass the field's
 * current text to the callback; the wrapper for these does not close the dialog. The cancel
 * wrapper passes the text to cancelCallback if one was given, then hides the keyboard and
 * dismisses.
 */
package app.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.selnevik.egoTimer.Settings;
import com.selnevik.egoTimerPlus.R;

import app.callback.Callback;
import app.ui.KeyboardUtils;
import app.ui.ViewUtils;
import app.util.DateTimeUtils;
import app.util.DeviceUtils;

public class NumberDialog {

    Activity activity;
    float density;
    Dialog dialog;

    /**
     * Starts at -1, so init always reads the window width when the object is constructed.
     */
    int screenWidth = -1;

    LayoutInflater inflater;
    View view;

    EditText editText;

    public NumberDialog(Activity context) {
        init(context);
    }

    private void init(Activity context) {
        this.activity = context;
        density = context.getResources().getDisplayMetrics().density;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (screenWidth <= 0) {
            screenWidth = ViewUtils.getWindowWidth(activity);
        }
    }

    /**
     * The keyboard is hidden before the dialog closes; both steps need create to have run.
     */
    public void dismiss() {
        KeyboardUtils.hideKeyboard(activity, editText);
        dialog.dismiss();
    }


    public Dialog create(String title, String message, final Callback callback, final Callback cancelCallback) {

        view = inflater.inflate(R.layout.dialog_number, null);
        view.setBackgroundResource(Settings.getDialogGradient());

        editText = (EditText) view.findViewById(R.id.edNumber);

        TextView txtTitle = (TextView) view.findViewById(R.id.txtTitle);
        TextView txtMessage = (TextView) view.findViewById(R.id.txtSubTitle);

        Typeface typeface = ViewUtils.getRobotoMedium(activity);

        // The dark theme uses grey input text; every other theme uses the default text colour.
        if (!Settings.isDarkTheme()) {
            editText.setTextColor(Settings.getDefaultTextColor());
        } else {
            editText.setTextColor(Color.GRAY);
        }
        editText.setBackgroundResource(Settings.getEditTextUnderlineDrawable());
        editText.setTypeface(typeface);

        if (DateTimeUtils.isNotEmpty(title)) {
            txtTitle.setTextColor(Settings.getDefaultColorOrNone());
            txtTitle.setTypeface(typeface);
        } else {
            txtTitle.setVisibility(View.GONE);
        }

        if (DateTimeUtils.isNotEmpty(message)) {
            txtMessage.setTextColor(Settings.getDefaultColorOrNone());
            txtMessage.setTypeface(typeface);
            txtMessage.setText(message);
        } else {
            txtMessage.setVisibility(View.GONE);
        }

        KeyboardUtils.showKeyboard(activity, editText);
        txtTitle.setText(title);

        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);

        // The confirm wrapper reads the field when it is invoked, so the callback always gets the
        // text as it currently stands.
        Callback cb = new Callback() {
            @Override
            public void invoke(Object data) {
                String enteredText = editText.getText().toString();
                callback.invoke(enteredText);
            }
        };
        Callback cancelCb = new Callback() {
            @Override
            public void invoke(Object data) {
                if (cancelCallback != null) {
                    String enteredText = editText.getText().toString();
                    cancelCallback.invoke(enteredText);
                }
                // Dismissing here also hides the keyboard, after the cancel callback has seen the
                // entered text.
                dismiss();
            }
        };

        new ConfirmDialog(activity, view, cb, cancelCb);

        dialog.show();

        /** Liquify dialog */
        view.setMinimumWidth(screenWidth / 5 * 4);

        // Caps the dialog at 600 dp converted to pixels, passing whether the device counts as a
        // tablet.
        ViewUtils.setDialogWidth(activity, dialog, DeviceUtils.isTablet(activity), ViewUtils.scaleByDensity(density, 600));

        editText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-down event is matched, so a single Enter press calls the callback
                // once instead of again on key up; returning true consumes the event.
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    String enteredText = editText.getText().toString();
                    callback.invoke(enteredText);
                    return true;
                }
                return false;
            }
        });

        return dialog;
    }

    /**
     * Needs create to have run; it replaces whatever text is in the field with the given text.
     */
    public void setText(String text) {
        editText.setText("");
        editText.append(text);
    }

    public void show() {
        dialog.show();
    }

}
