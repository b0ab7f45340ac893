/*
 * Small activity that captures one item through the shared adder and then closes. Each onResume
 * calls loadSettings, which starts the adder through submitAdderText and shows the keyboard on a
 * delay. An edit text action closes the adder and the activity, while refreshAfter triggers cloud
 * sync and finishes. Back hides the keyboard before finishing, and menu toggling and adder open
 * state changes are ignored.
 */
package com.selnevik.egoTimer;

import android.os.Bundle;
import android.widget.EditText;

import com.selnevik.egoTimer.UI.EditText_BE;
import com.selnevik.egoTimerPlus.R;

import app.ui.EditTextListener;
import app.ui.KeyboardUtil;

public class QuickAdder extends Activity_Template1 {

	 @Override
		public void loadSettings() {
			super.loadSettings();
			
			// Starts the adder at once, so the screen opens ready for typing.
			submitAdderText();
			KeyboardUtil.showKeyboardDelayed(this, (EditText) findViewById(R.id.edittext), 500);
			
			// The editor action closes the adder, passing true for both flags, then hides the
			// keyboard and finishes.
			adder.editText.setOnEditTextListener(new EditTextListener() {

				@Override
				public void onEditTextAction(EditText_BE v, String text) {
				 adder.closeAdder(true, true);
					closeActivity();
				}
			});
		}
	 
	 @Override
	 public void openMainMenu(boolean open) {
		 // Do nothing
		}
	 
	 @Override
	 public void refreshAfter(String type) {
			// Any refresh means the item was saved, so a cloud sync is triggered and the activity
			// ends.
			cloudSync.triggerCloudSync();
			finish();
		}
	 
		@Override
		public void setAdderOpen(boolean open, boolean submit) {
			// Don't do anything
		}
	 
		@Override
		public void onBackPressed() {
				closeActivity();
		}

		/**
		 * The keyboard is hidden before finishing so it does not stay over the screen below.
		 */
		private void closeActivity() {
			KeyboardUtil.hideKeyboard(this, adder.editText);
			finish();
		}
	 
    @Override
	 public void onCreate(Bundle savedInstanceState) {
		 super.onCreate(savedInstanceState);	
		 // The theme index from prefs is set before the layout is inflated.
		 Settings.theme = prefs.getIntTheme();
			setContentView(R.layout.quickadder); 
	 }
    
	 @Override
		public void onPause() {
		    super.onPause();
		    overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
		}
	 
	    @Override
		public void onResume() {
			super.onResume();
			overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
			
			loadSettings();

		}

}
