/*
 * Lets the user choose between logging in to an existing cloud account and signing up for a new
 * one. Login opens CloudLogin and closes this screen. Sign-up first opens DialogInfoUserData for a
 * result. Only a RESULT_OK carrying "Res" equal to "acc" then opens CloudCreateAccount, while
 * "dec" just closes the chooser. The sign-up button is hidden whenever a login email is already
 * stored.
 */
package com.selnevik.egoTimer.Cloud;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import app.ui.EditViewHelper;
import app.ui.TouchFeedbackListener;
import app.ui.ViewUtils;
import app.util.AppSettings;
import app.util.DateTimeUtils;

import com.selnevik.egoTimer.AppController;
import com.selnevik.egoTimer.EgoTimerDatabase;
import com.selnevik.egoTimer.Settings;
import com.selnevik.egoTimer.UI.DialogInfoUserData;
import com.selnevik.egoTimerPlus.R;

import app.callback.Callback;

public class LoginChooser extends Activity {

    AppSettings loginHelper = null;
    EgoTimerDatabase appPreferences;
    AppController accountController;
    /**
     * Request code for the DialogInfoUserData launch; onActivityResult ignores results carrying
     * any other code.
     */
    final int requestCode = 43252;

    private void openCloudLogin() {
        Intent i = new Intent(this, CloudLogin.class);
        startActivity(i);

        // Finishing the chooser means backing out of CloudLogin does not return here.
        finish();
    }

    private void openCreateAccount() {
        openAccountDialog();

    }

    /**
     * Hides the sign-up button when a stored login email is present; when that email is empty or
     * missing, the button stays visible.
     */
    private void hideSignUpIfNoAccount() {

        TextView ab = (TextView) findViewById(R.id.btnSignUp);

        String email = loginHelper.getLoginEmail();
        if (DateTimeUtils.isNotEmpty(email)) {
            ab.setVisibility(View.GONE);
        }
    }

    private void bindButtons() {

        int resID = EditViewHelper.getAlphaBackground();
        int resIDSelector = EditViewHelper.getSelectorBackground();

        TextView ab = (TextView) findViewById(R.id.btnLogin);
        TextView signUpButton = (TextView) findViewById(R.id.btnSignUp);

        ViewUtils.setMediumTypeface(ab, LoginChooser.this);
        ViewUtils.setMediumTypeface(signUpButton, LoginChooser.this);

        EditViewHelper.styleTextViewAlt((TextView) findViewById(R.id.btnLogin));
        EditViewHelper.styleTextViewAlt((TextView) findViewById(R.id.btnSignUp));

        ab.setOnTouchListener(new TouchFeedbackListener(new Callback() {
            @Override
            public void onCallback(Object row) {
                LoginChooser.this.openCloudLogin();
            }
        }, resID, resIDSelector));

        signUpButton.setOnTouchListener(new TouchFeedbackListener(new Callback() {
            @Override
            public void onCallback(Object row) {
                LoginChooser.this.openCreateAccount();
            }
        }, resID, resIDSelector));

    }

    private void styleViews() {
        EditViewHelper.styleSecondaryText((TextView) findViewById(R.id.txtAppName));

    }

    private void openAccountDialog() {
        Intent i = new Intent(this, DialogInfoUserData.class);

        // Waits for a result instead of finishing, so onActivityResult decides whether account
        // creation follows.
        startActivityForResult(i, requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent dataIntent) {
        DateTimeUtils.logMessage("XXX onActivityResult " + resultCode);

        // The parameter shadows the field of the same name, so this.requestCode is needed for the
        // comparison.
        if ((requestCode == this.requestCode) && (resultCode == Activity.RESULT_OK)) {

            if (dataIntent != null) {

                if (dataIntent.hasExtra("Res")) {
                    // nullToEmpty keeps the equals checks working on a missing value. Any value
                    // besides "acc" and "dec" leaves the chooser open.
                    String res = DateTimeUtils.nullToEmpty(dataIntent.getStringExtra("Res"));

                    if (res.equals("acc")) {
                        // open create account
                        Intent i = new Intent(this, CloudCreateAccount.class);
                        startActivity(i);
                        finish();
                    } else if (res.equals("dec")) {

                        // account data declined

                        finish();
                    }
                }

            }
        }

    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.cloudloginchooser);

        loginHelper = new AppSettings(this);
        accountController = new AppController(this);

        appPreferences = new EgoTimerDatabase(this);
        appPreferences.open();

        View mainRoot = findViewById(R.id.mainll1);
        mainRoot.setBackgroundResource(Settings.getSettingsBackground());

        View rootView = findViewById(R.id.scrollView1);
        ViewUtils.setHorizontalMargins(null, rootView, loginHelper, this);

        bindButtons();

        styleViews();

        hideSignUpIfNoAccount();

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

}
