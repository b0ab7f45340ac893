/*
 * Shows a menu of life areas and opens a matching screen for whichever button is tapped. onCreate
 * applies the saved orientation, inflates the layout, opens the task store, may start the sync
 * service, and styles the five buttons. onResume then binds each button through a touch listener
 * to openSection. openSection builds the intent, choosing the target activity and a "parent" label
 * from the LifeArea value. styleButtons must run before bindAllButtons, because it is what fills
 * the button fields.
 */
package com.selnevik.egoTimer;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.widget.TextView;

import app.callback.Callback;
import app.ui.HeaderStyler;
import app.ui.TouchFeedbackListener;
import app.ui.ViewUtils;
import app.util.AppSettings;
import app.util.DeviceUtils;

import com.selnevik.egoTimerPlus.R;

public class myLife extends Activity {
	TextView goalsButton, mindButton, peopleButton, moneyButton, bodyButton;
	
	EgoTimerDatabase taskStore;
	String userKey;
	/**
	 * Each value selects a target in openSection: Goals and Fun get their own activities, while
	 * the rest share templateBullets and differ only in the "parent" extra.
	 */
	enum LifeArea {
		Goals, Fun, Mind, People, Money, Body
	}
	
	
	AppSettings userSettings;
	AppController database;
	
	Typeface buttonTypeface;
	
	/**
	 * Starts from a templateBullets intent carrying origin "myLife", to which Body, Mind, People
	 * and Money add a parent label such as "myMind". Goals and Fun replace the whole intent, so
	 * extras put before the replacement are lost, which is why Goals puts origin again.
	 */
	private void openSection(LifeArea section) {
		Intent intent = new Intent(this,
				templateBullets.class);
		
		intent.putExtra("origin", "myLife");
		if (section == LifeArea.Body) {
			String parentLabel = "myBody";
			intent.putExtra("parent", parentLabel);
		} else if (section == LifeArea.Goals) {
			intent = new Intent(this, MyGoalFinder.class);
			intent.putExtra("origin", "myLife");
		} else if (section == LifeArea.Mind) {
			String parentLabel = "myMind";
			intent.putExtra("parent", parentLabel);
		} else if (section == LifeArea.People) {
			String parentLabel = "myBeloved";
			intent.putExtra("parent", parentLabel);
		} else if (section == LifeArea.Money) {
			String parentLabel = "myMoney";
			intent.putExtra("parent", parentLabel);
			
		} else if (section == LifeArea.Fun) {
			intent = new Intent(this, MySpareTime.class);
			String parentLabel = "mySpareTime";
			intent.putExtra("parent", parentLabel);
		}

		startActivity(intent);
	}
	
	private void styleButtons() {
		buttonTypeface = ViewUtils.getRobotoMedium(this);
		// The default is 18 sp. The tablet test comes first, so a device reported as both tablet
		// and small screen gets 24, not 16.
		int textSize = 18;

		if (DeviceUtils.isTablet(this)) {
			textSize = 24;
		} else if (DeviceUtils.isSmallScreen(this)) {
			textSize = 16;

		}

		// Needs setContentView(R.layout.mylife) to have run, or these lookups find nothing. The
		// fields filled here are later read by bindAllButtons.
		goalsButton = (TextView) findViewById(R.id.btnGoals);
		mindButton = (TextView) findViewById(R.id.btnMind);
		peopleButton = (TextView) findViewById(R.id.btnPeople);
		moneyButton = (TextView) findViewById(R.id.btnMoney);
		bodyButton = (TextView) findViewById(R.id.btnBody);

		goalsButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
		mindButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
		peopleButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
		moneyButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
		bodyButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
		
		goalsButton.setTypeface(buttonTypeface);
		mindButton.setTypeface(buttonTypeface);
		peopleButton.setTypeface(buttonTypeface);
		moneyButton.setTypeface(buttonTypeface);
		bodyButton.setTypeface(buttonTypeface);

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		database = new AppController(this);
		
		userSettings = new AppSettings(this);
		// **** LISTEN TO ORIENTATION ***** //
		int or = userSettings.getOrientationCode();
		setRequestedOrientation(or);
		
		setContentView(R.layout.mylife);
		
		ViewUtils.setHorizontalMargins(findViewById(R.id.header),
				findViewById(R.id.scrollView1), userSettings, this);
		
		taskStore = new EgoTimerDatabase(this);
		taskStore.open();
		// The sync service is started only when the controller reports isDataInitNaive; otherwise
		// onCreate leaves syncing alone.
		if (database.isDataInitNaive()) {
			database.startSyncServiceIfIdle();
		}

		findViewById(R.id.mainll1);
		
		// Must follow setContentView, since it looks up the buttons in the inflated layout.
		styleButtons();
		
		userKey = new DeviceUtils(this).getUserKey();
		
		setupTitle();
		
	}

	@Override
	public void onPause() {
		super.onPause();
		// The same fade pair is applied in onResume, so moving both into and out of this screen
		// fades.
		overridePendingTransition(android.R.anim.fade_in,
				android.R.anim.fade_out);

	}

	
	public void closeScreen() {
		finish();
	}
	
	public void bindSectionButton(final LifeArea section, TextView button) {
		// TouchFeedbackListener gets the two alpha colors for the pressed look and calls back into
		// openSection. section is final so the anonymous callback can capture it.
		button.setOnTouchListener(new TouchFeedbackListener(new Callback() {
			@Override
			public void onCallback(Object param) {
				openSection(section);	
			}
		}, R.color.alpha1a, R.color.alpha41));
		
	}
	
	public void setupTitle() {
		Callback cbDoneButton = new Callback() {
			@Override
			public void onCallback(Object param) {
				closeScreen();
			}
		};
		// Two header layouts are possible: if TextViewEditTask is absent, the title goes into
		// txtMyBullet instead.
		TextView t = (TextView)findViewById(R.id.TextViewEditTask);
		if (t == null) {
			t = (TextView)findViewById(R.id.txtMyBullet);
		}
		
		t.setText(getString(R.string.myLife));
		
		// The Done button only finishes this screen, through closeScreen.
		HeaderStyler.setupDoneButton(this, cbDoneButton);
		
	}
	
	public void bindAllButtons() {
		bindSectionButton(LifeArea.Goals, goalsButton);
		bindSectionButton(LifeArea.Mind, mindButton);
		bindSectionButton(LifeArea.People, peopleButton);
		bindSectionButton(LifeArea.Money, moneyButton);
		bindSectionButton(LifeArea.Body, bodyButton);
		
	}

	@Override
	public void onResume() {
		super.onResume();

		overridePendingTransition(android.R.anim.fade_in,
				android.R.anim.fade_out);
		
		// Rebinding on every resume replaces the previous touch listener, since a View holds a
		// single OnTouchListener. It relies on onCreate having already filled the button fields.
		bindAllButtons();
		
	}

}
