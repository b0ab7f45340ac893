/*
 * Goal-editing screen that reuses myGoals. It turns off the adder, hides the action bar and main
 * menu after each refresh, and keeps the side menu closed on resume and on menu setup.
 */
package com.selnevik.egoTimer;

import com.selnevik.egoTimerPlus.R;

public class myFocus_editGoals extends myGoals {

	@Override
	public void onResume() {
		super.onResume();
		closeSideMenu(false);
	}

	@Override
	public void refreshGoalList() {
		showAdder = false;
		// The adder flag must be cleared before the base refresh builds the list. The two views
		// can only be hidden after that refresh has set the layout.
		super.refreshGoalList();
		findViewById(R.id.llActionBar).setVisibility(android.view.View.GONE);
		findViewById(R.id.llMainMenu).setVisibility(android.view.View.GONE);

	}

	@Override
	public void setupMainMenu() {
		closeSideMenu(false);

	}

}
