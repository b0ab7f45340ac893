/*
 * Shows a dialog-style screen asking whether the user loves or hates the app. Love records that
 * choice in prefs, calls CloudHelper.rateApp and closes the screen. Hate opens Feedback in place
 * of this screen. onCreate wires the views before attaching listeners, since the listeners read
 * the view fields, and it records in prefs that the dialog was shown.
 */
package com.selnevik.egoTimer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.selnevik.egoTimer.Helpers.PrefsHelper;
import com.selnevik.egoTimer.UI.Callbacks.ActionCallback;
import com.selnevik.egoTimer.UI.PressFeedbackListener;
import com.selnevik.egoTimerPlus.R;

public class Feelings extends Activity {

	CloudHelper cloudHelper;
	PrefsHelper prefs;

	View loveView;
	View hateView;

	public void initViews() {
		loveView = findViewById(R.id.llLove);
		hateView = findViewById(R.id.llHate);

		// The hate option starts visible; setupTouchListeners may hide it afterwards depending on
		// prefs.
		hateView.setVisibility(View.VISIBLE);

	}

	public void setupTouchListeners() {

		if (prefs.shouldHideHateOption()) {
			hateView.setVisibility(View.GONE);
		}

		// Each listener gives press feedback with the orange background shape before its action
		// runs.
		loveView.setOnTouchListener(new PressFeedbackListener(new ActionCallback() {

			@Override
			public void onAction(Object arg0) {
				prefs.setFeelingLove();
				cloudHelper.rateApp();
				finish();

			}
		}, null, true, 0, R.drawable.bg_shape_orange, 30));

		hateView.setOnTouchListener(new PressFeedbackListener(new ActionCallback() {

			@Override
			public void onAction(Object arg0) {
				openFeedback();

			}
		}, null, true, 0, R.drawable.bg_shape_orange, 30));

	}

	public void openFeedback() {
		startActivity(new Intent(Feelings.this, Feedback.class));
		finish();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		cloudHelper = new CloudHelper(this);
		prefs = new PrefsHelper(this);
		int o = prefs.getOrientation();
		setRequestedOrientation(o);

		setContentView(R.layout.feelings_dialog);

		boolean theme = Settings.isDarkTheme();
		if (theme) {
			findViewById(R.id.mainll1).setBackgroundResource(R.color.Grey80Percent);
		}

		initViews();

		setupTouchListeners();

		// Runs after the views and listeners are set up, so the shown state is recorded on every
		// creation, including after a configuration change.
		prefs.markFeelingsDialogShown();
		prefs.updateFeelingsDialogState();
	}

	@Override
	public void onPause() {
		super.onPause();
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

	@Override
	public void onResume() {
		super.onResume();
		prefs.refreshFeelingsDialogState();
		// The second overridePendingTransition call supplies the fade animations that are used
		// when the screen resumes.
		overridePendingTransition(R.anim.fadein, R.anim.fadeout);
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

	}

}
