/*
 * Collects an email and a password typed twice, validates them and registers a cloud account on a
 * background task. On success it stores the email in the database config and in settings, turns
 * automatic cloud sync on and records the account with its cloud token. It then broadcasts the
 * login, triggers a first sync and returns RESULT_OK to the caller. On failure it shows a message
 * for the specific outcome and clears the stored login email and password. The database opened in
 * onCreate also backs the AppSettings and AppController fields, so every handler relies on
 * onCreate having run first.
 */
package com.selnevik.egoTimer.Cloud;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import app.cloud.sync.AccountHelper;
import app.ui.EditViewHelper;
import app.ui.TouchFeedbackListener;
import app.ui.ViewUtils;
import app.util.AppSettings;
import app.util.DateTimeUtils;
import app.util.DeviceUtils;
import app.util.ErrorReporter;

import com.selnevik.egoTimer.AppController;
import com.selnevik.egoTimer.EgoTimerDatabase;
import com.selnevik.egoTimer.Settings;
import com.selnevik.egoTimerPlus.R;

import app.callback.Callback;

public class CloudCreateAccount extends Activity {


    /**
     * Opened in onCreate and passed into accountPrefs and accountController, so all three read and
     * write through the same database instance.
     */
    EgoTimerDatabase appPreferences;
    AppController accountController;
    AppSettings accountPrefs;
    EditText emailField;
    EditText passwordField;
    EditText passwordField2;
    EditText userNameField;
    TextView privacyLink;
    View submitButton;

    /**
     * Hands the launching intent back as the result data, so the caller gets back the extras it
     * sent.
     */
    private void finishWithResult() {
        Intent data = getIntent();
        setResult(RESULT_OK, data);
        finish();
    }

    private void bindViews() {
        findViewById(R.id.mainll1).setBackgroundResource(Settings.getSettingsBackground());

        emailField = findViewById(R.id.editTextEmail);
        passwordField = findViewById(R.id.editTextPassword);
        passwordField2 = findViewById(R.id.editTextPassword2);
        userNameField = findViewById(R.id.editTextUserName);

        privacyLink = findViewById(R.id.txtPrivacyPolicyLink);

        submitButton = findViewById(R.id.btnSubmit);

        // Label and link text are joined with a colon and a newline, so the link sits on its own
        // line; its link colour is set later in styleViews.
        String privacyPolicyString = getString(R.string.PrivacyPolicy) + ":\n";
        privacyPolicyString += getString(R.string.PrivacyPolicyLink);

        privacyLink.setText(privacyPolicyString);
    }

    /**
     * Only email is final because onPostExecute uses it after the background work ends. The three
     * values reach doInBackground through execute's varargs in the order email, password,
     * username.
     */
    private void createAccount(final String email, String password, String username) {

        AsyncTask<String, Void, Integer> task = new AsyncTask<String, Void, Integer>() {

            @Override
            protected Integer doInBackground(String... params) {
                String email = params[0];
                String password = params[1];
                String username = params[2];

                AppController accountController = new AppController(CloudCreateAccount.this);
                CloudSync cloudSync = new CloudSync(CloudCreateAccount.this, false);
                return cloudSync.registerAccount(email, password, username);
            }

            @Override
            protected void onPostExecute(Integer result) {

                // Outcome codes from registerAccount as handled here: 1 means created, 0 means the
                // account already exists, -2 means the email belongs to a Google sign-up, and any
                // other value is a general failure.
                if (result == 1) // created
                {
                    appPreferences.updateConfigValue("loginEmail", email);
                    accountPrefs.setCloudEmailPermSaved(email);
                    setAutoSyncCloud(true);
                    AccountHelper accountHelper = new AccountHelper(CloudCreateAccount.this);
                    // The cloud token is read from a fresh AppSettings after registration, so it
                    // holds whatever registerAccount stored during the background step.
                    String cloudToken = new AppSettings(CloudCreateAccount.this).getCloudToken();
                    accountHelper.addOrUpdateAccount(email, cloudToken, true);

                    accountController.sendLoginBroadcast();

                    Toast.makeText(CloudCreateAccount.this, getString(R.string.AccountCreationSuccessful), Toast.LENGTH_SHORT)
                            .show();
                    accountController.triggerCloudSync();
                    // Finishes only on success; on any failure the form stays open so the user can
                    // correct the input.
                    finishWithResult();
                } else {
                    if (result == 0) {
                        showAccountExists();

                    } else if (result == -2) {
                        showGooglePlusSignUpHint();
                    } else {
                        showCreateError();
                        // Only the general-error branch switches auto sync off; the exists and
                        // Google cases leave the stored flag as it was.
                        setAutoSyncCloud(false);

                    }
                    // Every failure clears both stored credentials, so a failed registration
                    // leaves no login email or password behind.
                    appPreferences.updateConfigValue("loginEmail", "");
                    appPreferences.updateConfigValue("loginPassword", "");
                }

            }

        };

        task.execute(email, password, username);
    }

    private void setupSubmitButton() {

        // Backgrounds for the idle and pressed states, which TouchFeedbackListener swaps while the
        // button is touched.
        int resID = EditViewHelper.getAlphaBackground();
        int resIDSelector = EditViewHelper.getSelectorBackground();

        TextView routineCheckBox = (TextView) findViewById(R.id.btnSubmit);

        ViewUtils.setMediumTypeface(routineCheckBox, this);

        EditViewHelper.styleTextViewAlt(routineCheckBox);

        // Submission is wired through a touch listener, not a click listener, so taps reach
        // submitForm via TouchFeedbackListener's callback.
        routineCheckBox.setOnTouchListener(new TouchFeedbackListener(new Callback() {
            @Override
            public void onCallback(Object row) {
                submitForm();
            }
        }, resID, resIDSelector));
    }

    private void focusEmailField() {
        emailField.requestFocus();
    }

    private void styleViews() {

        EditViewHelper.styleSecondaryText((TextView) findViewById(R.id.txtAutoSyncCloud));
        EditViewHelper.styleSecondaryText((TextView) findViewById(R.id.txtHeader));
        EditViewHelper.styleSecondaryText((TextView) findViewById(R.id.txtEmail));
        EditViewHelper.styleSecondaryText((TextView) findViewById(R.id.txtUserName));
        EditViewHelper.styleSecondaryText((TextView) findViewById(R.id.txtPassword));
        EditViewHelper.styleSecondaryText((TextView) findViewById(R.id.txtPassword2));

        EditViewHelper.styleSecondaryText((TextView) findViewById(R.id.txtPrivacyPolicyLink));

        EditViewHelper.styleEditText((EditText) findViewById(R.id.editTextEmail));
        EditViewHelper.styleEditText((EditText) findViewById(R.id.editTextPassword));
        EditViewHelper.styleEditText((EditText) findViewById(R.id.editTextPassword2));
        EditViewHelper.styleEditText((EditText) findViewById(R.id.editTextUserName));

        privacyLink.setLinkTextColor(Settings.getThemeHighlightColor());
    }

    private void showAccountExists() {
        Toast.makeText(CloudCreateAccount.this, getString(R.string.AccountAlreadyExists), Toast.LENGTH_LONG).show();
    }

    private void showGooglePlusSignUpHint() {
        Toast.makeText(CloudCreateAccount.this, getString(R.string.AccountAlreadyExistsGooglePlusSignUp), Toast.LENGTH_LONG).show();

    }

    private void showCreateError() {
        Toast.makeText(CloudCreateAccount.this, getString(R.string.ProblemCreatingAccount), Toast.LENGTH_LONG).show();
    }

    /**
     * Checks run in a fixed order and stop at the first failure. The two passwords must match, and
     * the email must be non-empty; an empty email returns silently with no message. The password
     * must be at least six characters, the email must pass isValidEmail, and the device must be
     * online. For example, "abc12" typed in both fields is five characters and shows
     * PasswordMinLength.
     */
    private void submitForm() {
        String email = emailField.getText().toString();
        String password = passwordField.getText().toString();
        String password2 = passwordField2.getText().toString();

        String strToShow = "";

        if ((email == null) || (password == null)) {
            strToShow = getString(R.string.PleaseEnterAValidEmailAddress);
            Toast.makeText(this, strToShow, Toast.LENGTH_LONG).show();

            return;
        }
        if (!password.equals(password2)) {
            strToShow = getString(R.string.PasswordsDoNotMatch);
            Toast.makeText(this, strToShow, Toast.LENGTH_LONG).show();
        } else {

            if ((email.length() < 1)) {
                return;
            } else if ((password.length() < 6)) {
                strToShow = getString(R.string.PasswordMinLength); // Password
                // has to
                // be a min of
                // 6
                // characters
                // in
                // length
                Toast.makeText(this, strToShow, Toast.LENGTH_LONG).show();
            } else {

                if (!DateTimeUtils.isValidEmail(email)) {
                    strToShow = getString(R.string.PleaseEnterAValidEmailAddress); // This
                    // is
                    // not
                    // a
                    // valid
                    // e-mail
                    Toast.makeText(this, strToShow, Toast.LENGTH_LONG).show();
                    return;
                }

                if (!DeviceUtils.isOnline(this)) {
                    strToShow = getString(R.string.NoInternetConnectionAvailable); // No
                    // Internet
                    // Connection
                    // Available
                    Toast.makeText(this, strToShow, Toast.LENGTH_SHORT).show();
                    return;
                }

                // the user name is not sent
                createAccount(email, password, "");
            }

        }

    }

    /**
     * Writes the flag into the "MyPrefs" shared preferences. commit writes synchronously, so the
     * value is stored before the success path goes on to broadcast the login and start the sync.
     */
    private void setAutoSyncCloud(boolean bool) {
        SharedPreferences prefs = getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
        Editor editor = prefs.edit();

        editor.putBoolean("isAutoSyncCloud", bool);

        editor.commit();
    }

    /**
     * Lets the keyboard submit the form from the second password field.
     */
    public void setupEditorAction() {
        ErrorReporter.logMessage("Adder: setEditTextOnEditorAction");
        if (passwordField2 != null) {
            passwordField2.setOnEditorActionListener(new OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                    if (event != null) {
                        // A hardware Enter submits only on key-down but is consumed on key-up too.
                        // One press therefore sends the form once, and the up event is not passed
                        // on.
                        if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                                submitForm();
                            }
                            return true;
                        }
                    }

                    // The soft keyboard's Done action submits; any other action returns false so
                    // default handling continues.
                    if (actionId == EditorInfo.IME_ACTION_DONE) {

                        submitForm();
                        return true;
                    }
                    return false;
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        // Closes without setting a result, so the caller receives RESULT_CANCELED.
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.cloud_createaccount);

        View rootView = findViewById(R.id.scrollView1);
        AppSettings settings = new AppSettings(this);
        ViewUtils.setHorizontalMargins(null, rootView, settings, this);

        // The database must be opened before AppSettings and AppController are built on it and before
        // ensureCloudColumns is called.
        appPreferences = new EgoTimerDatabase(this);
        appPreferences.open();
        accountPrefs = new AppSettings(this, appPreferences);
        accountController = new AppController(this, appPreferences, accountPrefs);

        bindViews();

        // Focus starts on the email field, so typing goes there first.
        focusEmailField();

        setupSubmitButton();

        appPreferences.ensureCloudColumns();

        styleViews();

        setupEditorAction();

    }

    @Override
    public void onResume() {
        super.onResume();
    }

}
