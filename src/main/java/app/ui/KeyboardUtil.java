/*
 * Shows and hides the soft keyboard through InputMethodManager, either at once or after a delay,
 * and can hold an EditText's keyboard back until the field is touched.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class KeyboardUtil {
    public static void hideKeyboard(Activity activity, View view) {
        // A null view is ignored; hiding works through the view's window token.
        if (view != null) {
            InputMethodManager imm =
                    (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void disableKeyboardUntilTouched(final EditText editText) {
        // TYPE_NULL keeps the keyboard from opening on focus. Each touch switches to plain text
        // input and passes the event on to the field's own handling.
        editText.setInputType(InputType.TYPE_NULL);
        editText.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                editText.setInputType(InputType.TYPE_CLASS_TEXT);
                editText.onTouchEvent(event);
                return true;
            }
        });
    }

    public static void hideKeyboardDelayed(final Activity activity, final View view) {
        // Handler() binds to the calling thread's Looper, so the caller must be on a thread that
        // has one; the hide runs 200 ms later.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                hideKeyboard(activity, view);
            }
        }, 200);
    }

    public static void showKeyboard(final Activity activity, final EditText editText) {
        showKeyboardDelayed(activity, editText, 200);
    }

    public static void showKeyboardDelayed(final Activity activity, final EditText editText, int delay) {
        // Focus is taken at once, while the request to show the keyboard is posted to the view and
        // runs after delay milliseconds.
        editText.requestFocus();
        editText.postDelayed(new Runnable() {
            @Override
            public void run() {
                final InputMethodManager inputMethodManager = (InputMethodManager) activity
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.showSoftInput(editText, 0);
            }
        }, delay);
    }

}
