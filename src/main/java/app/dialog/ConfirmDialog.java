package app.dialog;

import android.app.Activity;
import android.view.View;

import com.selnevik.egoTimerPlus.R;

import app.callback.Callback;

/**
 * Wires the OK and Cancel buttons (R.id.btnOK, R.id.btnCancel) of a dialog view to two callbacks;
 * the callbacks dismiss their dialog themselves. A null callback leaves its button without action.
 */
public class ConfirmDialog {
    final Activity activity;
    final View view;

    public ConfirmDialog(Activity activity, View view, final Callback okCallback, final Callback cancelCallback) {
        this.activity = activity;
        this.view = view;
        bind(R.id.btnOK, okCallback);
        bind(R.id.btnCancel, cancelCallback);
    }

    private void bind(int id, final Callback callback) {
        if (callback == null) {
            return;
        }
        view.findViewById(id).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onResult(null);
            }
        });
    }
}
