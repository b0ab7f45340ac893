/*
 * Parent picker for the goal whose id arrives in the "rowId" extra. Touching another goal's row
 * highlights it, and on release parentHelper.canAdd decides between a confirmation dialog and a
 * max-children alert. Confirming starts ParentConfirmListener, which saves off the UI thread
 * through selectGoalParent and then hides progBar. Tapping a category header goes through
 * confirmNewParent instead: it moves the entry to the top, writes and pushes the change, then
 * finishes. parentHelper is created in onCreate, and readIntentExtras uses it in onResume, so that
 * order must hold.
 */
package com.selnevik.egoTimer;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;

import com.selnevik.egoTimer.Cloud.CloudSync.SyncTable;
import com.selnevik.egoTimerPlus.R;

import app.callback.Callback;
import app.dialog.PosNegDialog;
import app.ui.EditViewHelper;
import app.ui.ViewUtils;
import app.util.GoalRank;

public class myGoals_SelectGoalParent extends myGoals_SelectCat {

	GoalRank parentHelper;
	/**
	 * Looked up after each refresh, because the layout that holds it is replaced every time.
	 */
	ProgressBar progBar;

	private void readIntentExtras() {
		if (this.getIntent().hasExtra("type")) {
			this.type = this.getIntent().getExtras().getString("type");
		} else {
			this.type = "";
		}
		if (this.getIntent().hasExtra("rowId")) {
			this.rowId = this.getIntent().getExtras().getString("rowId");
			// The helper is given the edited goal only when the "rowId" extra exists; otherwise
			// rowId becomes "".
			parentHelper.setGoal(rowId);
		} else {
			this.rowId = "";
		}
	}

	private void updateParentState(String category) {
		parentHelper.moveToTop(category);
	}

	private void applyParentAndSave(String rowId) {
		updateParentState(rowId);
		saveParentGoal(rowId);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		parentHelper = new GoalRank(this.database, this.cloudSync);
	}

	@Override
	public void onResume() {
		super.onResume();
		readIntentExtras();
	}

	@Override
	public void setupMainMenu() {
		closeSideMenu(false);

	}

	@Override
	public void refreshGoalList() {
		super.refreshGoalList();
		// The layout that holds the progress bar is set by the refresh.
		progBar = (ProgressBar) findViewById(R.id.progressBar1);
	}

	@Override
	public void setClickToSelect(View goalContainer, final String goalTitle, final String rowId) {

		goalContainer.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				if (event.getAction() == MotionEvent.ACTION_DOWN) {

					// The row of the goal being edited is never highlighted or offered, so a goal
					// cannot be picked as its own parent.
					if (!myGoals_SelectGoalParent.this.rowId.equals(rowId)) {
						v.setBackgroundResource(R.drawable.bg_shape_app_focus);
					}

				} else {
					v.setBackgroundResource(0);
					if (event.getAction() == MotionEvent.ACTION_UP
							&& !myGoals_SelectGoalParent.this.rowId.equals(rowId)) {
						// The tapped goal's rank from the database decides whether it can take
						// another child.
						boolean canAdd = parentHelper.canAdd(database.getGoalRank(rowId));

						if (canAdd) {
							confirmSelection(goalTitle, rowId);
						} else {
							showMaxChildrenAlert();
						}
					}
				}
				// Returning true consumes every touch event, so no click listener on the row also
				// fires.
				return true;
			}
		});
	}

	// Show confirmation dialog
	@Override
	public void confirmSelection(final String title, final String rowId) {
		final PosNegDialog dialog = new PosNegDialog(this, ViewUtils.getWindowWidth(this));
		String titleText = getString(R.string.SelectedParent);
		// Confirming hands off to ParentConfirmListener, which saves on a background thread and
		// dismisses the dialog.
		dialog.create(titleText, title, new ParentConfirmListener(this, rowId, dialog),
				new Callback() {
					@Override
					public void onResult(Object result) {
						dialog.dismiss();
					}
				});
		dialog.show();
	}

	public void confirmNewParent(final String title) {
		final PosNegDialog dialog = new PosNegDialog(this, ViewUtils.getWindowWidth(this));
		String titleText = getString(R.string.SelectedParent);
		dialog.create(titleText, title, new Callback() {
			@Override
			public void onResult(Object arg0) {
				myGoals_SelectGoalParent.this.applyParentAndSave(title);
				dialog.dismiss();
				finish();
			}
		}, new Callback() {
			@Override
			public void onResult(Object arg0) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	public void showMaxChildrenAlert() {

		final PosNegDialog dialog = new PosNegDialog(this, ViewUtils.getWindowWidth(this));
		String title = null;
		String instruction = getString(R.string.Alert_MaxChildren);
		// A null title and a null negative callback are passed; the positive callback only
		// dismisses the dialog.
		dialog.create(title, instruction, new Callback() {
			@Override
			public void onResult(Object arg0) {
				dialog.dismiss();
			}
		}, null);
		dialog.show();

	}

	public void saveParentGoal(String goalRowId) {
		// rowId is read again from the intent, so the saved goal is always the one this screen was
		// opened for.
		if (this.getIntent().hasExtra("rowId")) {
			this.rowId = this.getIntent().getExtras().getString("rowId");
		} else {
			this.rowId = "";
		}
		// In the confirmNewParent path, goalRowId holds the category header title passed through
		// applyParentAndSave.
		database.updateGoalCategory(goalRowId, rowId);
		database.updateGoalParentRank("", "1", rowId);
		cloudSync.pushCloudChange(this.rowId, SyncTable.GOALS);
	}

	@Override
	public void bindCategoryHeader(View catView, final String title) {
		catView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirmNewParent(title);
			}
		});
	}

	/**
	 * Called on the background thread from ParentUpdateTask. It saves only when type is "goals",
	 * but the progress bar is hidden either way.
	 */
	public void selectGoalParent(String _rowId) {
		if (this.type.equals("goals")) {
			parentHelper.saveGoal(_rowId);
		}
	}

	@Override
	public int getTextColor() {
		return EditViewHelper.getGreyOrWhite();
	}

}
