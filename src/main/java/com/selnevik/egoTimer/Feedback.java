/*
 * Collects free-text feedback in a single text box and posts it to the app's website. Tapping the
 * send label copies the box into message and calls trySend. trySend requires at least two words,
 * clears the box, hides the keyboard and starts a SendFeedbackTask. That task runs the static
 * sendFeedback off the UI thread, then shows a thanks toast and closes the screen on success, or
 * puts the text back on failure.
 */
package com.selnevik.egoTimer;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import app.ui.EditViewHelper;
import app.ui.HeaderStyler;
import app.ui.KeyboardUtil;
import app.ui.TouchFeedbackListener;
import app.ui.ViewUtils;
import app.util.AppSettings;
import app.util.DateTimeUtils;

import com.selnevik.egoTimerPlus.R;

import app.callback.Callback;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.AbstractMap;
import java.util.ArrayList;

public class Feedback extends Activity {

    class SendFeedbackTask extends AsyncTask<Void, Void, Boolean> {

	@Override
	protected Boolean doInBackground(Void... paramms) {

	    // Sends the copy of the message captured when this task was created, because trySend
	    // has already cleared the text box.
	    return sendFeedback(Feedback.this, sentMessage, "");
	}

	/**
	 * Initialised when the task is constructed, so it holds whatever message contained at that
	 * moment, before trySend clears the box.
	 */
	final String sentMessage = message;

	@Override
	protected void onPostExecute(Boolean result) {
	    // True only when sendFeedback finished the request and read the response without any
	    // exception.
	    if (result) {
		Toast.makeText(Feedback.this,
			Feedback.this.getString(R.string.ThankYouForFeedback), Toast.LENGTH_LONG)
			.show();
		finish();
	    } else {
		// restore the text so it can be sent again
		feedbackText.setText(sentMessage);
	    }
	}

    }

    AppController helper;

    EditText feedbackText;
    String message = "";

    View sendContainer;

    /**
     * Sends one form field named "Feedback" as a UTF-8 query string in a POST body. It returns
     * true only if writing the body, connecting and reading the response all complete; any
     * exception is printed and leaves the result false. For HttpURLConnection an error status
     * makes getInputStream throw, so that also gives false.
     */
    public static boolean sendFeedback(Context c, String message, String email) {
	String myUrl = "";

	ArrayList<AbstractMap.SimpleEntry<String, String>> dataList = new ArrayList<AbstractMap.SimpleEntry<String, String>>();

	dataList.add(new AbstractMap.SimpleEntry<String, String>("Feedback", message));

	myUrl = AppSettings.websiteUrl + "/remote/feedback.php";
	DateTimeUtils.logMessage("myUrl " + myUrl);

	HttpURLConnection conn = null;
	boolean result = false;

	InputStream is = null;
	OutputStream os = null;

	try {
	    // The connect timeout is 15 seconds and the read timeout is 10 seconds.
	    final int MSG_DELAY = 15000;

	    URL url = new URL(myUrl);
	    conn = (HttpURLConnection) url.openConnection();
	    conn.setReadTimeout(10000 /* milliseconds */);
	    conn.setConnectTimeout(MSG_DELAY /* milliseconds */);
	    conn.setRequestMethod("POST");
	    conn.setDoInput(true);
	    conn.setDoOutput(true);

	    os = conn.getOutputStream();

	    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
	    writer.write(com.selnevik.egoTimer.Cloud.CloudSync.buildQueryString(dataList));

	    writer.flush();
	    writer.close();
	    os.close();

	    conn.connect();

	    is = conn.getInputStream();

	    // The response body is read and discarded; only reaching the next line matters.
	    DateTimeUtils.readStream(is, "UTF-8");

	    result = true;

	} catch (IOException e) {
	    e.printStackTrace();
	} catch (Exception e) {
	    e.printStackTrace();
	} finally {
	    // Cleanup sits in finally so the streams and connection are released on failure too; close
	    // errors are only printed.
	    if (is != null) {
		try {
		    is.close();
		} catch (Exception e) {
		    e.printStackTrace();
		}
	    }
	    if (os != null) {
		try {
		    os.close();
		} catch (Exception e) {
		    e.printStackTrace();
		}
	    }
	    if (conn != null) {
		conn.disconnect();
	    }
	}

	return result;
    }

    /**
     * Trims the string, then splits on runs of whitespace, e.g. "  hi   there " becomes "hi
     * there" and counts 2; null or blank input counts 0.
     */
    int countWords(String s) {

	int wordCount = 0;

	if (s == null)
	    return wordCount;

	s = s.trim();
	if (s == null || s.length() <= 0)
	    return wordCount;

	String[] words = s.split("\\s+");
	wordCount = words.length;

	return wordCount;

    }

    public void trySend() {
	// A one-word message such as "great" counts 1, so the screen closes without sending.
	if (message.length() > 0 && countWords(message) > 1) {

	    // Clearing is safe because the task keeps its own copy of message.
	    feedbackText.setText("");

	    KeyboardUtil.hideKeyboard(Feedback.this, feedbackText);
	    new SendFeedbackTask().execute();
	} else {
	    finish();
	}
    }

    public void bindViews() {
	feedbackText = (EditText) findViewById(R.id.edFeedback);
	sendContainer = findViewById(R.id.llSend);
    }

    public void setupTitle() {
	HeaderStyler.setupTitle(this, this.getString(R.string.Feedback), null);
    }

    public void setupSendButton() {

	TextView txtSend = (TextView) findViewById(R.id.txtSend);

	int normalBg = EditViewHelper.getAlphaBackground();
	int pressedBg = EditViewHelper.getSelectorBackground();

	txtSend.setBackgroundResource(normalBg);

	txtSend.setOnTouchListener(new TouchFeedbackListener(new Callback() {
		@Override
		public void call(Object o) {
		    // Refreshed on every tap so trySend and the new task see the current text.
		    message = feedbackText.getText().toString();
		    trySend();
		}
	}, null, normalBg, pressedBg, TouchFeedbackListener.DEFAULT_MODE));

    }

    public void setupKeyListener() {
	feedbackText.setOnKeyListener(new View.OnKeyListener() {

	    @Override
	    public boolean onKey(View v, int keyCode, KeyEvent event) {
		// Enter only hides the keyboard; returning false still lets the text box handle the key
		// itself.
		if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
		    KeyboardUtil.hideKeyboard(Feedback.this, feedbackText);
		}

		return false; // pass on to other listeners.
	    }

	});
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);

	helper = new AppController(this);
	AppSettings aSettings = new AppSettings(Feedback.this);

	this.setRequestedOrientation(aSettings.getOrientationCode());

	Feedback.this.setContentView(R.layout.feedback);

	View content = findViewById(R.id.llWrapper);
	ViewUtils.setHorizontalMargins(null, content, aSettings, Feedback.this);

	findViewById(R.id.mainll1).setBackgroundResource(Settings.getSettingsBackground());

	// Must run before setupSendButton and setupKeyListener, which both use feedbackText.
	bindViews();

	EditViewHelper.styleSecondaryText((TextView) findViewById(R.id.txtEmail));
	EditViewHelper.styleSecondaryText((TextView) findViewById(R.id.txtSend));
	EditViewHelper.styleEditText((EditText) findViewById(R.id.edFeedback));

	setupTitle();
	setupSendButton();

	setupKeyListener();

	KeyboardUtil.showKeyboard(Feedback.this, feedbackText);
    }

    @Override
    public void onPause() {
	super.onPause();

	// The same fade animation pair is applied when pausing and when resuming.
	overridePendingTransition(R.anim.fadein, R.anim.fadeout);
    }

    @Override
    public void onResume() {
	super.onResume();
	overridePendingTransition(R.anim.fadein, R.anim.fadeout);
    }
}
