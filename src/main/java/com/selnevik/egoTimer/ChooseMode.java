package com.selnevik.egoTimer;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import com.selnevik.egoTimerPlus.R;

public class ChooseMode extends Activity {

	AppController appController;

	String mode;
	TextView explanation;
	RadioButton normalRadio;
	RadioButton simpleRadio;

	public ChooseMode() {

	}

	private void launchToDoList(boolean extendedMode) {

		Intent launch;
		if (extendedMode) {
			saveMode("EXTENDED");

			launch = new Intent(ChooseMode.this, ToDoList.class);
		} else {

			saveMode("SIMPLE");

			launch = new Intent(ChooseMode.this, ToDoList.class);
		}

		startActivity(launch);

		finish();

	}

	/**
	 * commit() writes synchronously, so the value is already stored when the next screen starts.
	 */
	public void saveMode(String modeToSave) {
		SharedPreferences prefs = getSharedPreferences("MyPrefs", MODE_PRIVATE);
		SharedPreferences.Editor pr = prefs.edit();
		pr.putString("MODE", modeToSave);
		pr.commit();
	}

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		setContentView(R.layout.choose_mode);

		appController = new AppController(ChooseMode.this);

		mode = "EXTENDED";

		View btnStart = findViewById(R.id.btnStart);

		explanation = (TextView) findViewById(R.id.txtExplanation);

		normalRadio = ((RadioButton) findViewById(R.id.radioNormal));
		simpleRadio = ((RadioButton) findViewById(R.id.radioSimple));

		// Normal starts checked, so pressing start without touching the radios saves EXTENDED.
		normalRadio.setChecked(true);
		simpleRadio.setChecked(false);

		normalRadio.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				explanation.setText(getString(R.string.Mode_Extended_Explanation));
				normalRadio.setChecked(true);
				simpleRadio.setChecked(false);
			}
		});

		simpleRadio.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				explanation.setText(getString(R.string.Mode_Simple_Explanation));
				simpleRadio.setChecked(true);
				normalRadio.setChecked(false);
			}
		});

		btnStart.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				boolean extendedMode;
				// Only a checked normal button means extended; any other state, including neither
				// checked, saves SIMPLE.
				if (normalRadio.isChecked()) {
					extendedMode = true;
				} else {
					extendedMode = false;
				}
				launchToDoList(extendedMode);
			}
		});

		btnStart.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// The button is orange while pressed, and every other action (up, move, cancel)
				// restores blue. Returning false leaves the event unconsumed, so the click
				// listener still fires.
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					v.setBackgroundResource(R.drawable.bg_shape_app_orange);
					break;
				default:
					v.setBackgroundResource(R.drawable.bg_shape_app_blue_bb);
				}
				return false;
			}
		});
	}

	@Override
	public void onPause() {
		super.onPause();
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

	@Override
	public void onResume() {
		super.onResume();
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}
}
