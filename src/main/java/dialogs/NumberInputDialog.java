/*
 * Builds a dialog with a title, a numeric text field, a seek bar and Cancel and OK buttons, all in
 * code and styled from Settings. create must run before every other method, since it fills the
 * dialog, input and seekBar fields they use. It returns the dialog without showing it. The seek
 * bar reports each move through selectCallback with a null result, and the caller then reads
 * getSelectedPosition. Both buttons hand the field's current text to their callbacks, and neither
 * one closes the dialog.
 */
package dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.selnevik.egoTimer.Settings;

import app.callback.Callback;
import app.ui.ViewUtils;

/**
 * A number field with a seek bar of preset positions. Moving the bar calls the select callback
 * (read the position with getSelectedPosition); OK and Cancel call their callbacks, which close
 * the dialog themselves.
 */
public class NumberInputDialog {
    final Activity activity;
    /**
     * Cached once to turn the dp sizes of padding into pixels.
     */
    final float density;
    Dialog dialog;
    EditText input;
    SeekBar seekBar;

    public NumberInputDialog(Activity activity) {
        this.activity = activity;
        this.density = activity.getResources().getDisplayMetrics().density;
    }

    public Dialog create(String title, String text, final Callback okCallback, final Callback cancelCallback,
                         final Callback selectCallback, DialogInterface.OnCancelListener cancelListener,
                         int seekBarMax, int seekBarPosition) {
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundResource(Settings.getDialogGradient());
        // 12 dp of padding, e.g. 24 px at density 2.
        int pad = ViewUtils.scaleByDensity(density, 12);
        root.setPadding(pad, pad, pad, pad);

        TextView txtTitle = new TextView(activity);
        txtTitle.setText(title);
        txtTitle.setTextSize(20);
        txtTitle.setTextColor(Settings.getDefaultColorOrNone());
        root.addView(txtTitle);

        input = new EditText(activity);
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        input.setText(text);
        root.addView(input);

        seekBar = new SeekBar(activity);
        seekBar.setMax(seekBarMax);
        seekBar.setProgress(seekBarPosition);
        // Moves from code (setProgress after create) also fire this, not only drags, since
        // fromUser is not checked.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // The callback gets null; the new position is read from the bar through
                // getSelectedPosition.
                selectCallback.onResult(null);
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        });
        root.addView(seekBar);

        LinearLayout buttons = new LinearLayout(activity);
        // Cancel sits left and OK right; each passes the field's text, so the cancel callback sees
        // the text as well.
        buttons.addView(button(android.R.string.cancel, cancelCallback));
        buttons.addView(button(android.R.string.ok, okCallback));
        root.addView(buttons);

        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(root);
        // Covers back-key and outside-touch cancelling, which run this listener rather than
        // cancelCallback.
        dialog.setOnCancelListener(cancelListener);
        return dialog;
    }

    private TextView button(int label, final Callback callback) {
        TextView b = new TextView(activity);
        b.setText(label);
        b.setTextSize(18);
        b.setTextColor(Settings.getDefaultColorOrNone());
        int pad = ViewUtils.scaleByDensity(density, 12);
        b.setPadding(pad, pad, pad, pad);
        // Width 0 with weight 1 makes the two buttons share the row equally.
        b.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read at click time, so the text reflects any typing or setInputText since
                // create.
                callback.onResult(input.getText().toString());
            }
        });
        return b;
    }

    /**
     * Null until create has run.
     */
    public EditText getInput() {
        return input;
    }

    public int getSelectedPosition() {
        return seekBar.getProgress();
    }

    public void setInputText(String text) {
        input.setText(text);
    }

    /**
     * Ends the dialog built by the last create call; the callbacks call it themselves when they
     * should close.
     */
    public void dismiss() {
        dialog.dismiss();
    }
}
