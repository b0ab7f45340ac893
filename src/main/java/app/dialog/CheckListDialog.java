/*
 * checkedStates carries the choices from one build to the next. build copies it into a boolean
 * array that taps edit, and OK writes that array back as a new list before calling the ok
 * callback. A later build therefore starts from the last confirmed choices, while Cancel leaves
 * them as they were. Each build replaces the held AlertDialog.
 */
package app.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.selnevik.egoTimerPlus.R;

import app.callback.Callback;
import app.util.AppSettings;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of check boxes with OK and Cancel. OK hands the checked states, one Boolean per item in
 * item order, to the ok callback; Cancel calls the cancel callback. Call build (or create) before
 * show, dismiss or cancel.
 */
public class CheckListDialog {

    Activity activity;
    AppSettings settings;
    AlertDialog dialog;
    List<Boolean> checkedStates = new ArrayList<>();
    DialogInterface.OnCancelListener cancelListener;

    public CheckListDialog(Activity activity, AppSettings settings) {
        this.activity = activity;
        this.settings = settings;
    }

    public void setCheckedStates(List<Boolean> states) {
        // Copied, so later changes to the caller's list do not reach the dialog.
        checkedStates = new ArrayList<>(states);
    }

    public void setCheckedItems(List<Boolean> states) {
        setCheckedStates(states);
    }

    public void setCancelListener(DialogInterface.OnCancelListener listener) {
        cancelListener = listener;
    }

    public void create(String title, String[] items, Callback ok, Callback cancel) {
        build(title, items, ok, cancel);
    }

    public void build(String title, String[] items, final Callback ok, final Callback cancel) {
        final boolean[] checked = new boolean[items.length];
        // Entries past the item count are ignored, and missing or null ones stay unchecked: states
        // [true, null] with three items give [true, false, false].
        for (int i = 0; i < items.length && i < checkedStates.size(); i++) {
            checked[i] = checkedStates.get(i) != null && checkedStates.get(i);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        if (title != null) builder.setTitle(title);
        builder.setMultiChoiceItems(items, checked, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface d, int which, boolean isChecked) {
                checked[which] = isChecked;
            }
        });
        builder.setPositiveButton(activity.getString(R.string.OK), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                List<Boolean> states = new ArrayList<>();
                for (boolean b : checked) states.add(Boolean.valueOf(b));
                // Makes a new list on each OK, so a later OK does not change a list handed to ok
                // earlier.
                checkedStates = states;
                if (ok != null) ok.onResult(states);
            }
        });
        builder.setNegativeButton(activity.getString(R.string.Cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                if (cancel != null) cancel.onResult(null);
            }
        });
        // Must be set before build. It runs when the dialog is cancelled, for example through
        // cancel() below.
        if (cancelListener != null) builder.setOnCancelListener(cancelListener);
        dialog = builder.create();
    }

    public void show() {
        // Needs a prior build, because dialog is null until then.
        dialog.show();
    }

    public void dismiss() {
        if (dialog != null) dialog.dismiss();
    }

    public void cancel() {
        if (dialog != null) dialog.cancel();
    }
}
