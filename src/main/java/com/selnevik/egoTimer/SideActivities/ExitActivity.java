/*
 * Each time it resumes, sends the user to the home screen through AppController and finishes
 * itself.
 */
package com.selnevik.egoTimer.SideActivities;

import android.app.Activity;

import com.selnevik.egoTimer.AppController;

public class ExitActivity extends Activity {

	@Override
	public void onResume() {
		super.onResume();

		new AppController(this).exitToHomeScreen();

		finish();
	}

}
