/*
 * Lets the user enter a key and unlocks the full version when a server replies with exactly VALID.
 * onCreate creates the helpers, loads the layout and calls setupViews, which wires the header's
 * close action, the key field's Done/Enter handler and the OK button. Both inputs lead to
 * submitFromField and then submitKey. submitKey checks a time cutoff, an attempt limit, a
 * non-empty key and network availability before validateKey posts the key on a background thread.
 * Back on the UI thread, a VALID reply stores the unlocked flag and closes the activity, and any
 * other reply shows an error toast.
 */
package com.selnevik.egoTimer.SideActivities;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.selnevik.egoTimer.Helpers.AppInfo;
import app.util.AppUtils;
import com.selnevik.egoTimer.Helpers.PrefsHelper;
import com.selnevik.egoTimer.Settings;
import com.selnevik.egoTimer.UI.DialogHelper;
import app.ui.KeyboardUtils;
import com.selnevik.egoTimer.UI.PressFeedbackListener;
import com.selnevik.egoTimer.UI.UiActions;
import com.selnevik.egoTimer.AttachmentStore;
import com.selnevik.egoTimer.CloudHelper;
import com.selnevik.egoTimerPlus.R;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

public class UnlockFullVersion extends Activity {

	/**
	 * Counts calls to submitKey. Because it is static, it is shared by every instance of this
	 * activity in the process, and nothing in this class resets it.
	 */
	public static int attemptCount = 0;

	AttachmentStore startupHelper;

	PrefsHelper deviceSettings;

	CloudHelper dataStore;

	EditText licenseKeyField;

	/**
	 * Sends a POST with an empty body and returns the response body decoded as UTF-8. Any
	 * exception returns "" instead, such as a bad URL, a timeout, or an HTTP error status that
	 * makes getInputStream throw, so callers never receive null.
	 */
	public static String postToUrl(String uri) {
		InputStream iStream = null;
		String result = "";
		try {
			URL url = new URL(uri);

			HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();

			urlConn.setReadTimeout(10000 /* milliseconds */);
			urlConn.setConnectTimeout(15000 /* milliseconds */);
			urlConn.setRequestMethod("POST");
			urlConn.setDoInput(true);
			urlConn.setDoOutput(true);

			// The body has to be written and its stream closed before the response is requested,
			// and getOutputStream already opens the connection, so the later connect() has no
			// further effect.
			OutputStream outStream = urlConn.getOutputStream();

			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outStream,  "UTF-8"));
			writer.write("");
			writer.flush();
			writer.close();
			outStream.close();

			urlConn.connect();
			int response = urlConn.getResponseCode();
			AppUtils.log("The response code is: " + response);

			iStream = urlConn.getInputStream();

            result = AppUtils.readStream(iStream, "UTF-8");
			return result;
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The finally block runs after the return on the success path too, so the response
			// stream is closed whether or not reading succeeded.
			if (iStream != null) {
				try {
					iStream.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return "";
	}

	/**
	 * Configures the field as single-line text with a Done action. Tapping the field brings up the
	 * keyboard, and pressing Done or Enter submits the key and consumes the event.
	 */
	private void setupKeyInput() {

		KeyboardUtils.setupEditText(licenseKeyField);

		licenseKeyField.setInputType(InputType.TYPE_CLASS_TEXT);

		licenseKeyField.setImeOptions(EditorInfo.IME_ACTION_DONE);

		licenseKeyField.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				KeyboardUtils.showKeyboard(UnlockFullVersion.this, licenseKeyField);
			}
		});

		licenseKeyField.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

				boolean handled = false;

				// A hardware Enter comes with a KeyEvent, while the soft keyboard's Done comes
				// through actionId and may have a null event, so the null check must come before
				// getKeyCode.
				if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) || actionId == EditorInfo.IME_ACTION_DONE) {
					submitFromField();
					handled = true;
				}

				return handled;
			}
		});
	}

	/**
	 * The counter goes up before any check, so refused attempts also count. For example, the sixth
	 * call makes attemptCount 6, which is greater than 5, so the user sees "Try again later".
	 */
	private void submitKey(String key) {

		attemptCount += 1;

		// end of the promotion period
		if (System.currentTimeMillis() > 1470002400000L) {
			Toast.makeText(this, "The promotion has ended.", Toast.LENGTH_SHORT).show();
			return;
		}

		if (attemptCount > 5) {
			Toast.makeText(this, "Try again later.", Toast.LENGTH_SHORT).show();
			return;
		}
		AppInfo dHelp = new AppInfo(this);

		boolean validKey = isKeyFormatValid(key);
		if (validKey)  {
			if (dHelp.isNetworkAvailable()) {
				validateKey(key);
			} else {
				Toast.makeText(this, getString(R.string.NoInternetConnectionAvailable), Toast.LENGTH_SHORT).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.Error), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Empty text is never submitted, so it does not count as an attempt. The field is cleared in
	 * every case so the next entry starts blank.
	 */
	private void submitFromField() {
		String key = licenseKeyField.getText().toString();

		if (AppUtils.isNotEmpty(key)) {
			submitKey(key);
		}

		licenseKeyField.setText("");
	}

	/**
	 * Only requires a non-empty string. Calls coming from submitFromField have already passed that
	 * test.
	 */
	private boolean isKeyFormatValid(String key) {
		return AppUtils.isNotEmpty(key);
	}

	/**
	 * Stores the unlocked flag before refreshing the unlock state, then shows a toast and closes
	 * the activity. It runs from onPostExecute, which is on the UI thread.
	 */
	private void unlockFeature() {
		deviceSettings.setFullVersionUnlocked(true);

		deviceSettings.updateUnlockState();

		Toast.makeText(this, getString(R.string.FeatureUnlocked), Toast.LENGTH_SHORT).show();

		finish();
	}

	/**
	 * The whole body must equal "VALID", case-sensitive. An empty reply from a failed request
	 * fails the first test.
	 */
	private boolean isValidResponse(String str) {
		return ((AppUtils.isNotEmpty(str)) && (str.equals("VALID")));
	}

	/**
	 * The button takes its text color and background from the current Settings. The touch listener
	 * gets that background and a fixed drawable for press feedback, and its callback submits the
	 * field.
	 */
	private void setupOkButton() {
		TextView btnOk = (TextView) findViewById(R.id.btnOKPromoCode);

		btnOk.setTextColor(Settings.getButtonTextColor());

		int pressedOkColor = Settings.getButtonBackground();
		btnOk.setBackgroundResource(pressedOkColor);
		btnOk.setOnTouchListener(new PressFeedbackListener(new UiActions.ActionCallback() {

			@Override
			public void onAction(Object result) {
				submitFromField();
			}
		}, pressedOkColor, R.drawable.bg_shape_orange_10corner));
	}

	/**
	 * Expects licenseKeyField to be assigned already, because setupKeyInput and the OK callback
	 * both read it.
	 */
	public void setupViews() {

		showPromoDialog();

		setupKeyInput();
		setupOkButton();
	}

	public void validateKey(String key) {

		// The key is appended as-is to a fixed base address, so the key text becomes the last path
		// segment.
		String url = "https://codes.example/" + key;

		class AsyncBgTaskSubmitLogin extends AsyncTask<Void, Void, Boolean> {

			/**
			 * Runs on the worker thread through doInBackground, so the blocking network call stays
			 * off the UI thread.
			 */
			protected Boolean checkKey(Void... arg0) {

				String result = postToUrl(url);

				AppUtils.log("RESULT " + result);

				return isValidResponse(result);
			}

			@Override
			protected void onPostExecute(Boolean result) {

				// Never null here, because isValidResponse returns a primitive boolean.
				if (result) {
					unlockFeature();
				} else {
					Toast.makeText(UnlockFullVersion.this, getString(R.string.Error), Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			protected Boolean doInBackground(Void... arg0) {

				return checkKey(arg0);
			}
		}

		// An AsyncTask can run only once, so each submission creates a new task.
		AsyncBgTaskSubmitLogin al = new AsyncBgTaskSubmitLogin();
		al.execute();
	}

	/**
	 * Sets the header title and makes the header's action close the activity without unlocking.
	 */
	public void showPromoDialog() {

		UiActions.ActionCallback onclick = new UiActions.ActionCallback() {

			@Override
			public void onAction(Object result) {
				finish();
			}
		};

		DialogHelper.setupHeader(this, getString(R.string.Promocode), onclick);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// deviceSettings has to exist before the orientation is read, and before any later
		// unlockFeature call writes to it.
		dataStore = new CloudHelper(this);
		deviceSettings = new PrefsHelper(this);
		setRequestedOrientation(deviceSettings.getScreenOrientation());

		startupHelper = new AttachmentStore(this);
		startupHelper.init();
		setContentView(R.layout.unlock_full_version);

		// Looked up after setContentView and before setupViews, which needs the field.
		licenseKeyField = (EditText) findViewById(R.id.edLicenseKey);

		findViewById(R.id.mainll1).setBackgroundResource(Settings.getMainBackground());
		setupViews();
	}
}
