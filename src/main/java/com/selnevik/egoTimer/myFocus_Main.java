/*
 * Focus-selection screen built on Step1_myFocus. Each call to refreshGoalList rebuilds the whole
 * layout: it fills a new vertical container through loadGoals(true) and then wires the buttons.
 * The three buttons share one pattern: theme subtext colour, a corner background from Settings,
 * and a TouchFeedbackListener that shows the yellow selector while pressed and then runs goBack,
 * startNewGoal or openEditGoals. The header's back action also calls goBack, and proceedToNext
 * only finishes the activity. Several base-class hooks are overridden with empty bodies, so the
 * base flow does nothing at those points.
 */
package com.selnevik.egoTimer;

import android.os.Bundle;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selnevik.egoTimerPlus.R;

import app.callback.Callback;
import app.ui.EditViewHelper;
import app.ui.HeaderStyler;
import app.ui.TouchFeedbackListener;
import app.ui.ViewUtils;

public class myFocus_Main extends Step1_myFocus {

	private void setupDoneButton() {
		TextView submitButton = (TextView) findViewById(R.id.btnDone2);
		submitButton.setTextColor(Settings.getThemeSubtextColor());

		// The same resource is set as the idle background and handed to the listener, so the
		// button returns to it after the pressed state.
		final int bg = Settings.getCornerBg();
		submitButton.setBackgroundResource(bg);
		submitButton.setOnTouchListener(new TouchFeedbackListener(new Callback() {
			@Override
			public void onResult(Object result) {
				goBack();
			}
		}, bg, R.drawable.bg_shape_selector_yellow));
	}

	private void setupEnterGoalButton() {
		TextView btnNewGoal = (TextView) findViewById(R.id.btnEnterNewGoal);
		btnNewGoal.setTextColor(Settings.getThemeSubtextColor());

		final int bg = Settings.getCornerBg();
		btnNewGoal.setBackgroundResource(bg);
		btnNewGoal.setOnTouchListener(new TouchFeedbackListener(new Callback() {
			@Override
			public void onResult(Object result) {
				startNewGoal();
			}
		}, bg, R.drawable.bg_shape_selector_yellow));
	}

	private void setupShowGoalsButton() {
		TextView btnEditGoals = (TextView) findViewById(R.id.btnShowGoals);
		btnEditGoals.setTextColor(Settings.getThemeSubtextColor());

		final int bg = Settings.getCornerBg();
		btnEditGoals.setBackgroundResource(bg);
		btnEditGoals.setOnTouchListener(new TouchFeedbackListener(new Callback() {
			@Override
			public void onResult(Object result) {
				openEditGoals();
			}
		}, bg, R.drawable.bg_shape_selector_yellow));
	}

	/**
	 * checkPendingSync only sets up the header title and its back action here; it runs between the
	 * buttons because it needs the layout already in place.
	 */
	private void setupButtons() {
		setupEnterGoalButton();
		setupShowGoalsButton();
		checkPendingSync();
		setupDoneButton();
	}

	private void setInstructionTextSize() {
		TextView txtDesc = (TextView) findViewById(R.id.txtDescription);
		if (txtDesc != null) {
			// 22 sp when the large-text preference is on, otherwise 18 sp.
			float sizePx = prefs.isLargeText() ? 22f : 18f;
			txtDesc.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizePx);
			txtDesc.setTypeface(ViewUtils.getRobotoMedium(this));
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Fade transitions are applied on both pause and resume, so entering and leaving this
		// screen both cross-fade.
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

	@Override
	public void onResume() {
		super.onResume();
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void refreshGoalList() {
		origin = "Focus_Main";
		showAdder = false;
		// setContentView replaces every earlier view, so everything after this line must run again
		// on each refresh.
		setContentView(R.layout.myfocus_main);
		setupMainMenu();
		findViewById(R.id.mainll1).setBackgroundResource(Settings.getProfiRedColorRes());

		LinearLayout llTabIndex = (LinearLayout) findViewById(R.id.llContainer);
		llTabIndex.setBackgroundResource(Settings.getAlphaBgRes());
		// On non-small layouts the alpha background set just above is replaced by the WhiteYellow2
		// colour.
		if (!Settings.isSmallLayout()) {
			llTabIndex.setBackgroundResource(R.color.WhiteYellow2);
		}

		setInstructionTextSize();
		bindButtons();

		// A new container is created and added on every refresh; the old one went away with the
		// previous content view.
		goalsContainer = new LinearLayout(this);
		goalsContainer.setOrientation(LinearLayout.VERTICAL);
		goalsContainer.setPadding(10, 0, 10, 10);
		llTabIndex.addView(goalsContainer);
		goalsContainer.removeAllViews();

		// The tab is set before loadGoals runs, so goals are loaded for the "newGoal" tab.
		selectedTab = "newGoal";
		loadGoals(true);

		setupButtons();
		EditViewHelper.styleSecondaryText((TextView) findViewById(R.id.txtDescription));
	}

	@Override
	public void refreshFocusState() {
	}

	@Override
	public void showNothingSelectedDialog() {
	}

	@Override
	public void proceedToNext(boolean autoProceed) {
		finish();
	}

	@Override
	public int getSelectorDrawable() {
		if (!Settings.isSmallLayout()) {
			return R.drawable.bg_shape_selector_yellow;
		}
		return R.drawable.bg_shape_app_focus;
	}

	@Override
	public int getTextColor() {
		if (!Settings.isSmallLayout()) {
			return EditViewHelper.getGreyOrWhite();
		}
		// Parsing "ffffff" in base 16 gives 0x00FFFFFF; adding 0xFF000000 (as an int, -16777216)
		// gives -1, which is 0xFFFFFFFF, opaque white.
		return Integer.parseInt("" + ("ffffff"), 16) + 0xFF000000;
	}

	@Override
	public int countNewGoals() {
		return 5;
	}

	@Override
	public void loadDfNumbering() {
	}

	/**
	 * Despite its name, this method sets the header title to SelectCurrentGoals and makes the
	 * header's back action call goBack.
	 */
	public void checkPendingSync() {
		Callback callback = new Callback() {
			@Override
			public void onResult(Object result) {
				goBack();
			}
		};

		String title = getString(R.string.SelectCurrentGoals);
		HeaderStyler.setupTitle(this, title, callback);
	}
}
