/*
 * Signs a user in to the cloud account with email and password, and can request a password reset
 * for the typed email. Login and reset each run on an AsyncTask. The login stores the email in the
 * database config, asks CloudSync for a result code and, on success, turns auto sync on and hands
 * the credentials to AppController.onLoginSuccess. The reset posts a form and picks a message from
 * the server's text reply. onCreate opens the database, builds the helpers, then binds views,
 * buttons and the keyboard action, because the binders use the fields it sets.
 */
package com.selnevik.egoTimer.Cloud;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import app.dialog.PosNegDialog;
import app.ui.EditViewHelper;
import app.ui.TouchFeedbackListener;
import app.ui.ViewUtils;
import app.util.AppSettings;
import app.util.DateTimeUtils;
import app.util.DeviceUtils;

import com.selnevik.egoTimer.AppController;
import com.selnevik.egoTimer.EgoTimerDatabase;
import com.selnevik.egoTimer.Settings;
import com.selnevik.egoTimerPlus.R;

import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.List;

import app.callback.Callback;

public class CloudLogin extends Activity {

    int styleId = EditViewHelper.getGreyOrWhite();
    AppController accountController;

    /**
     * Gives the saved login email and the auto-sync switch. It is null until onCreate, so
     * restoreSavedEmail and the login callbacks depend on onCreate having run.
     */
    AppSettings loginHelper = null;

    EgoTimerDatabase appPreferences;
    EditText emailField;
    EditText passwordField;
    View submitButton;

    private void finishWithResult() {
        Intent data = getIntent();
        setResult(RESULT_OK, data);
        finish();
    }

    private void bindViews() {
        emailField = findViewById(R.id.editTextEmail);
        passwordField = findViewById(R.id.editTextPassword);

        submitButton = findViewById(R.id.btnSubmit);
    }

    /**
     * Posts the email together with a fixed second form field to the forgot-password URL. Any
     * exception returns null, which shows the error message.
     */
    private String postResetRequest(String email) {

        try {
            List<SimpleEntry<String, String>> formVars = new ArrayList<SimpleEntry<String, String>>();
            SimpleEntry<String, String> var = new SimpleEntry<String, String>("email", email);
            formVars.add(var);

            SimpleEntry<String, String> tn = new SimpleEntry<String, String>("pwuf22323", "FORM_TOKEN_PLACEHOLDER");
            formVars.add(tn);

            // Returns the server's raw reply text, which sendResetEmail compares against "NO USER"
            // and "RESULT OK".
            String res = CloudSync.postForm(CloudSync.forgotPasswordUrl, formVars);

            return res;

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Both parameters are final so onPostExecute can pass them to onLoginSuccess. doInBackground
     * reads its own copies from execute's varargs in the order email, password.
     */
    private void performLogin(final String email, final String password) {
        AsyncTask<String, Void, Integer> task = new AsyncTask<String, Void, Integer>() {
            @Override
            protected Integer doInBackground(String... params) {
                String email = params[0];
                String password = params[1];

                // The email is stored before the server is contacted, so it is saved even when the
                // login then fails.
                appPreferences.updateConfigValue("loginEmail", email);

                CloudSync cloudSync = new CloudSync(CloudLogin.this, false);
                return cloudSync.registerCloudAccountResult(email, password);
            }

            @Override
            protected void onPostExecute(Integer result) {

                // Result codes from registerCloudAccountResult as handled here: 0 means success,
                // and 1 (invalid email) and 2 (wrong credentials) both show the
                // wrong-email-or-password text. 3 means the account must use Google sign-in, and
                // any other value is a general problem.
                if (result == 0) // Login Success
                {
                    // As a new account does, a login turns cloud sync on (a failed one turns it off).
                    loginHelper.setAutoSyncCloud(true);
                    accountController.onLoginSuccess(email, password);
                } else {
                    if (result == 1) {
                        showInvalidEmailError();

                    } else if (result == 2) {
                        showWrongCredentials();
                    } else if (result == 3) {
                        showUseGoogleSignInHint();
                        // Returning here skips the line that turns auto sync off, so the Google
                        // sign-in case leaves the stored setting unchanged.
                        return;
                    } else {
                        showLoginError();
                    }

                    loginHelper.setAutoSyncCloud(false);
                }

            }

        };

        task.execute(email, password);
    }

    private void bindForgotPasswordButton() {
        findViewById(R.id.btnForgotPassword).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                final String email = emailField.getText().toString();

                // The email is checked locally before the confirmation dialog, so an address that
                // fails isValidEmail never reaches the server.
                if (!DateTimeUtils.isValidEmail(email)) {
                    Toast.makeText(CloudLogin.this, getString(R.string.PleaseEnterAValidEmailAddress), Toast.LENGTH_LONG)
                            .show();
                } else {

                    confirmPasswordReset(email);
                }

            }

        });
    }

    private void bindSubmitButton() {

        int resID = EditViewHelper.getAlphaBackground();
        int resIDSelector = EditViewHelper.getSelectorBackground();

        submitButton.setOnTouchListener(new TouchFeedbackListener(new Callback() {
            @Override
            public void onCallback(Object row) {
                attemptLogin();
            }
        }, resID, resIDSelector));
    }

    /**
     * Prefills the email field when a login email is saved, then focuses that field in either
     * case, so typing starts there.
     */
    private void restoreSavedEmail() {
        String email = loginHelper.getLoginEmail();
        if (DateTimeUtils.isNotEmpty(email)) {
            emailField.setText(email);
        }

        emailField.requestFocus();
    }

    private void styleViews() {

        EditViewHelper.styleSecondaryText((TextView) findViewById(R.id.txtAppName));
        EditViewHelper.styleSecondaryText((TextView) findViewById(R.id.btnForgotPassword));
        EditViewHelper.styleSecondaryText((TextView) findViewById(R.id.txtEmail));
        EditViewHelper.styleSecondaryText((TextView) findViewById(R.id.txtPassword));

        EditViewHelper.styleTextViewAlt((TextView) findViewById(R.id.btnSubmit));
    }

    private void confirmPasswordReset(final String email) {
        // The window width is passed to the dialog to size it.
        final int screenWidth = ViewUtils.getWindowWidth(this);

        final PosNegDialog posNegDialog = new PosNegDialog(CloudLogin.this, screenWidth);
        // Shows the reset question with the email. The positive callback sends the request and
        // then dismisses; the negative one only dismisses.
        posNegDialog.create(getString(R.string.QuestionResetPassword), email, new Callback() {
            @Override
            public void onCallback(Object row) {
                sendResetEmail(email);
                posNegDialog.dismiss();
            }
        }, new Callback() {
            @Override
            public void onCallback(Object row) {
                posNegDialog.dismiss();
            }
        });
        posNegDialog.show();
    }

    private void showWrongCredentials() {
        Toast.makeText(CloudLogin.this, getString(R.string.WrongEmailOrPassword), Toast.LENGTH_LONG).show();
    }

    private void showLoginError() {
        Toast.makeText(CloudLogin.this, getString(R.string.ProblemLoggingIn), Toast.LENGTH_LONG).show();
    }

    private void showUseGoogleSignInHint() {

        Toast.makeText(CloudLogin.this, getString(R.string.NoPasswordSignInWithGooglePlusInstead),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Uses the same message as showWrongCredentials, so codes 1 and 2 look identical to the user.
     */
    private void showInvalidEmailError() {
        Toast.makeText(CloudLogin.this, getString(R.string.WrongEmailOrPassword), Toast.LENGTH_LONG).show();
    }

    private void sendResetEmail(final String email) {

        AsyncTask<String, Void, String> task = new AsyncTask<String, Void, String>() {

            @Override
            protected String doInBackground(String... params) {
                String email = params[0];

                String result = postResetRequest(email);
                return result;
            }

            @Override
            protected void onPostExecute(String result) {

                // A null reply means postResetRequest caught an exception.
                if (result == null) {// Error
                    Toast.makeText(CloudLogin.this, getString(R.string.Error), Toast.LENGTH_LONG).show();
                } else {
                    // Any reply other than these two strings shows nothing.
                    if (result.equals("NO USER")) {// User Not Found
                        Toast.makeText(
                                CloudLogin.this,
                                getString(R.string.PleaseEnterAValidEmailAddress),
                                Toast.LENGTH_SHORT).show();
                    } else if (result.equals("RESULT OK")) { // Password reset requested
                        Toast.makeText(CloudLogin.this, getString(R.string.ResetPasswordCheckEmail),
                                Toast.LENGTH_LONG).show();
                    }
                }

            }

        };

        task.execute(email);
    }

    /**
     * Validation stops at the first failure and picks one message: an empty email, then an empty
     * password, then no connection. When all checks pass, the login task starts and the screen
     * finishes at once with RESULT_OK, without waiting. The task's onPostExecute then reports the
     * outcome through toasts and settings.
     */
    private void attemptLogin() {
        String email = emailField.getText().toString();
        String password = passwordField.getText().toString();
        // -1 never reaches getString, because every branch that falls through to the toast sets a
        // real resource id.
        int strRes = -1;
        if (!DateTimeUtils.isNotEmpty(email)) {
            strRes = R.string.PleaseEnterYourEmail;
        } else if (!DateTimeUtils.isNotEmpty(password)) {
            strRes = R.string.PleaseEnterPassword;
        } else if (!DeviceUtils.isOnline(this)) {
            strRes = R.string.NoInternetConnectionAvailable;
        } else {
            performLogin(email, password);
            finishWithResult();
            return;
        }

        String strToShow = getString(strRes);
        Toast.makeText(this, strToShow, Toast.LENGTH_SHORT).show();
    }

    public void bindEditorAction() {

        if (passwordField != null) {
            passwordField.setOnEditorActionListener(new OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // A hardware Enter logs in only on key-down but returns true for both down and
                    // up, so a single press triggers one login.
                    if (event != null) {
                        if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                                attemptLogin();
                            }
                            return true;
                        }
                    }
                    // The soft keyboard's Done action logs in; other actions return false and keep
                    // default handling.
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        attemptLogin();
                        return true;
                    }
                    return false;
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        // Finishing without setResult returns RESULT_CANCELED to the caller.
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.cloudlogin);

        findViewById(R.id.mainll1).setBackgroundResource(Settings.getSettingsBackground());

        appPreferences = new EgoTimerDatabase(this);
        appPreferences.open();
        // Unlike in CloudCreateAccount, the controller and settings here are built from the
        // context alone, not from the database opened just above.
        accountController = new AppController(this);
        loginHelper = new AppSettings(this);

        View rootView = findViewById(R.id.scrollView1);
        ViewUtils.setHorizontalMargins(null, rootView, loginHelper, this);

        appPreferences.ensureCloudColumns();

        bindViews();

        restoreSavedEmail();

        bindSubmitButton();

        bindForgotPasswordButton();

        styleViews();

        bindEditorAction();

    }

    @Override
    public void onResume() {
        super.onResume();
    }

}
