/*
 * Shows a dialog with a seek bar, a label for the bar and an optional title, plus OK and cancel
 * actions passed to ConfirmDialog. create sets the bar's maximum and starting progress, builds and
 * sizes the Dialog, and returns it without showing it. seekCallback receives null on each progress
 * change, so the value is read back through getProgress or getPosition, and setLabelText or
 * setInfo update the label. Every accessor needs create to have run first. The cancel action runs
 * cancelCallback and then cancel(), which also fires the cancelListener passed to create.
 */
package app.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.SeekBar;
import android.widget.TextView;

import com.selnevik.egoTimer.Settings;
import com.selnevik.egoTimerPlus.R;

import app.callback.Callback;
import app.ui.ViewUtils;
import app.util.DateTimeUtils;
import app.util.DeviceUtils;

public class ReminderDialog {

    Activity activity;
    float density;
    Dialog dialog;
    LayoutInflater inflater;
    View view;
    SeekBar seekBar;
    /**
     * Starts at -1, so init always fills it from DateTimeUtils.getScreenWidth.
     */
    int screenWidth = -1;
    public TextView seekBarLabel;

    public ReminderDialog(Activity context) {
        init(context);
    }

    private void init(Activity context) {
        this.activity = context;
        density = context.getResources().getDisplayMetrics().density;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (screenWidth <= 0) {
            screenWidth = DateTimeUtils.getScreenWidth(activity);
        }
    }

    /**
     * cancel fires the dialog's cancel listener; dismiss and close only close the dialog.
     */
    public void cancel() {
        dialog.cancel();
    }

    public void dismiss() {
        dialog.dismiss();
    }

    public void close() {
        dialog.dismiss();
    }

    public Dialog create(String title, String message, final Callback okCallback, final Callback cancelCallback, final Callback seekCallback, DialogInterface.OnCancelListener cancelListener,
                         int seekBarMax, int seekBarProgress) {

        view = inflater.inflate(R.layout.dialog_reminder, null);
        view.setBackgroundResource(Settings.getDialogGradient());

        TextView txtTitle = (TextView) view.findViewById(R.id.txtText);

        if (Settings.isLightTheme()) {
            txtTitle.setBackgroundResource(0);
        }

        seekBarLabel = (TextView) view.findViewById(R.id.txtSeekBarReminder);
        seekBar = (SeekBar) view.findViewById(R.id.seekBarReminder);
        seekBar.setMax(seekBarMax);
        // The maximum is set before the progress because SeekBar clamps progress to its current
        // maximum, which is 100 by default. With max 200 and progress 150 this works, but in the
        // reverse order the progress would end up at 100. The listener is attached only after
        // this, so the initial value does not call seekCallback.
        seekBar.setProgress(seekBarProgress);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // seekCallback must not be null, and it runs for every change, including those
                // made by setProgress in code, because fromUser is not checked.
                seekCallback.invoke(null);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        Typeface typeface = ViewUtils.getRobotoMedium(activity);

        if (DateTimeUtils.isNotEmpty(title)) {
            txtTitle.setText(title);
            txtTitle.setTextColor(Settings.getDefaultColorOrNone());
            txtTitle.setTypeface(typeface);
        } else {
            txtTitle.setVisibility(View.GONE);
        }

        if (DateTimeUtils.isNotEmpty(message)) {
            seekBarLabel.setTextColor(Settings.getDefaultColorOrNone());
            seekBarLabel.setTypeface(typeface);
            seekBarLabel.setText(message);
        } else {
            seekBarLabel.setVisibility(View.GONE);
        }

        /** Liquify dialog */
        view.setMinimumWidth(screenWidth / 5 * 4);

        Callback actOK = new Callback() {
            @Override
            public void invoke(Object data) {
                // Only forwards to okCallback; this wrapper does not close the dialog itself.
                okCallback.invoke(null);
            }
        };

        Callback actCancel = new Callback() {
            @Override
            public void invoke(Object data) {
                if (cancelCallback != null) {
                    cancelCallback.invoke(null);
                }
                // Cancelling after the callback means the cancel button triggers both
                // cancelCallback and the cancelListener, while the back key triggers only the
                // listener.
                cancel();
            }
        };

        new ConfirmDialog(activity, view, actOK, actCancel);

        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);

        if (cancelListener != null) {
            dialog.setOnCancelListener(cancelListener);
        }

        dialog.getWindow().setBackgroundDrawableResource(R.color.black00);

        // Caps the width at 600 dp scaled by density, before the dialog is shown.
        ViewUtils.setDialogWidth(activity, dialog, DeviceUtils.isTablet(activity), ViewUtils.scaleByDensity(density, 600));

        return dialog;
    }

    /**
     * Returns the same value as getPosition.
     */
    public int getProgress() {
        return seekBar.getProgress();
    }

    /** The seek bar's position, e.g. the index of the chosen reminder time. */
    public int getPosition() {
        return seekBar.getProgress();
    }

    public void setInfo(String message) {
        seekBarLabel.setText(message);
    }

    public String getLabelText() {
        return seekBarLabel.getText().toString();
    }

    public TextView getSeekBarLabel() {
        return seekBarLabel;
    }

    /**
     * Also triggers seekCallback through the change listener attached in create.
     */
    public void setProgress(int progress) {
        seekBar.setProgress(progress);
    }

    public void setLabelText(String message) {
        seekBarLabel.setText(message);
    }
}
