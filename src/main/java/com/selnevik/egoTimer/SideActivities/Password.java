/*
 * Shows a password dialog with one entry field, or two when a confirmation label is supplied; the
 * field labels come from the intent extras text1 and text2. onCreate opens the database for
 * AppSettings, and setupViews themes the dialog, shows the keyboard and gives ConfirmDialog the
 * root view with a submit callback. That callback reads both fields and passes them to
 * submitPasswords. In confirm mode, watchers on both fields keep a match or mismatch label up to
 * date.
 */
package com.selnevik.egoTimer.SideActivities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import app.callback.Callback;
import app.dialog.ConfirmDialog;
import app.ui.KeyboardUtil;
import app.ui.ViewUtils;
import app.util.AppSettings;
import app.util.DateTimeUtils;

import com.selnevik.egoTimer.EgoTimerDatabase;
import com.selnevik.egoTimer.Settings;
import com.selnevik.egoTimerPlus.R;

public class Password extends Activity {

    EgoTimerDatabase dbAdapter;
    AppSettings preferences;

    EditText edPW1;
    EditText edPW2;

    /**
     * True only when a non-empty second label was passed, which also decides whether the match
     * watchers are attached.
     */
    boolean hasConfirm = false;

    private void setupViews(String text1, String text2) {
        View root = findViewById(R.id.root);
        root.setBackgroundResource(Settings.getDialogGradient());
        findViewById(R.id.llTitle).setBackgroundResource(
                Settings.getDialogHeaderRes());
        TextView txtTitle = (TextView) findViewById(R.id.txtTitle);
        if (Settings.isLightTheme()) {
            txtTitle.setTextColor(Settings.getTextColorGrey());
        }

        TextView txtPW1 = (TextView) findViewById(R.id.txtEnterPW1);

        TextView txtPW2 = (TextView) findViewById(R.id.txtEnterPW2);

        edPW1 = (EditText) findViewById(R.id.edPW1);
        edPW2 = (EditText) findViewById(R.id.edPW2);

        Typeface tf = ViewUtils.getRobotoMedium(this);

        edPW1.setTextColor(Settings.getDefaultTextColor3());
        txtTitle.setTextColor(Settings.getTextColorGrey());

        edPW1.setTypeface(tf);

        txtPW1.setText(text1);
        txtPW1.setTextColor(Settings.getDefaultColorOrNone());
        txtPW1.setTypeface(tf);

        if (DateTimeUtils.isNotEmpty(text2)) {
            hasConfirm = true;
            txtPW2.setText(text2);
            txtPW2.setTextColor(Settings.getDefaultColorOrNone());
            txtPW2.setTypeface(tf);
            edPW2.setTextColor(Settings.getDefaultTextColor3());
            edPW2.setTypeface(tf);
            edPW2.setVisibility(View.VISIBLE);
            txtPW2.setVisibility(View.VISIBLE);
        } else {
            txtPW2.setVisibility(View.GONE);
            edPW2.setVisibility(View.GONE);
        }

        // The keyboard is opened for the first field so typing can start without a tap.
        KeyboardUtil.showKeyboard(this, edPW1);

        Callback submitCallback = new Callback() {
            @Override
            public void call(Object data) {
                // The second entry is read even when its field is hidden, so the array always has
                // two elements.
                String[] pws = {edPW1.getText().toString(), edPW2.getText().toString()};
                submitPasswords(pws);
            }
        };
        new ConfirmDialog(this, root, submitCallback, null);

        if (hasConfirm) {
            final TextView txtRetype = (TextView) findViewById(R.id.txtRetype);
            txtRetype.setTextColor(Settings.getDefaultColorOrNone());
            txtRetype.setTypeface(tf);

            addMatchWatcher(edPW1, txtRetype);
            addMatchWatcher(edPW2, txtRetype);
        }
    }

    private void submitPasswords(String[] newPWs) {
    }

    /**
     * Attached to both fields so the label is recomputed after either one changes. It compares the
     * full texts: "abc" against "ab" shows the mismatch text. The label stays hidden until the
     * first edit.
     */
    private void addMatchWatcher(EditText target, final TextView text) {
        target.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable arg0) {
                String pw1 = edPW1.getText().toString();
                String pw2 = edPW2.getText().toString();
                text.setVisibility(View.VISIBLE);
                if (pw1.equals(pw2)) {
                    text.setText(R.string.PasswordsDoMatch);
                } else {
                    text.setText(R.string.PasswordsDoNotMatch);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1,
                                          int arg2, int arg3) {
            }

            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2,
                                      int arg3) {
            }
        });
    }

    /**
     * The layout is set before the database work so setupViews can find its views; a missing text1
     * or text2 extra arrives as null.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_password);

        dbAdapter = new EgoTimerDatabase(this);
        dbAdapter.open();

        preferences = new AppSettings(this, dbAdapter);

        setRequestedOrientation(preferences.getOrientationCode());

        Intent i = getIntent();
        String text1 = i.getStringExtra("text1");
        String text2 = i.getStringExtra("text2");

        setupViews(text1, text2);

    }

}
