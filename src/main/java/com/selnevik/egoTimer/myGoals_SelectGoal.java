/*
 * Goal chooser that reuses the category picker, returning RESULT_OK with the extras goalRowId,
 * type and title. A confirmed goal returns type "goal" with an empty title. When
 * INCLUDE_CATEGORIES was requested, onLoadFinished also lists categories, and confirming one
 * returns type "category" with its title. The screen stays open when there are no goals, and it
 * shows the new-goal and edit-goals buttons after each refresh.
 */
package com.selnevik.egoTimer;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selnevik.egoTimerPlus.R;

import app.callback.Callback;
import app.dialog.PosNegDialog;
import app.ui.AnimationUtils2;
import app.ui.HeaderStyler;
import app.ui.ViewUtils;

public class myGoals_SelectGoal extends myGoals_SelectCat {

	/**
	 * Set from the INCLUDE_CATEGORIES extra or the saved state, and written back in
	 * onSaveInstanceState. This is how the flag survives recreation after the extra has been
	 * removed.
	 */
	boolean includeCategories = false;

	private void readIntentExtras() {
	}

	private void showButtons() {
		this.findViewById(R.id.llButtons).setVisibility(View.VISIBLE);
		setupGoalButtons();
	}

	private void confirmCategory(final String title, final String rowId) {
		final PosNegDialog dialog = new PosNegDialog(this, ViewUtils.getWindowWidth(this));
		String titleText = getString(R.string.SelectedCategory);
		dialog.create(titleText, title, new Callback() {
			@Override
			public void onResult(Object arg0) {
				dialog.dismiss();
				returnResult(rowId, "category", title);
			}
		}, new Callback() {
			@Override
			public void onResult(Object arg0) {
				dialog.dismiss();
			}
		});

		dialog.show();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		showAdder = false;
		super.onCreate(savedInstanceState);

		if (this.getIntent().hasExtra("INCLUDE_CATEGORIES")
				|| (savedInstanceState != null && savedInstanceState.getBoolean("INCLUDE_CATEGORIES"))) {
			this.includeCategories = true;
			// The extra is removed once read, so later hasExtra checks on this intent see nothing
			// and the flag lives in the field and the saved instance state.
			this.getIntent().removeExtra("INCLUDE_CATEGORIES");
		}

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("INCLUDE_CATEGORIES", includeCategories);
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
		// The button row lives in the layout set by the base refresh, so it can only be shown
		// after that refresh.
		showButtons();
	}

	// Stays open even when there are no goals
	@Override
	public void finishIfNoGoals() {
	}

	// Show confirmation dialog
	@Override
	public void confirmSelection(final String title, final String rowId) {

		final PosNegDialog dialog = new PosNegDialog(this, ViewUtils.getWindowWidth(this));
		String titleText = getString(R.string.SelectedGoal);
		dialog.create(titleText, title, new Callback() {
			@Override
			public void onResult(Object arg0) {
				// Goals return an empty title, unlike categories, which return their title.
				returnResult(rowId, "goal", "");
				dialog.dismiss();
			}
		}, new Callback() {
			@Override
			public void onResult(Object arg0) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	@Override
	public void onLoadFinished() {
		if (this.includeCategories) {
			loadCategories();
		}
	}

	@Override
	public void startNewGoal() {
		Callback callback = new Callback() {
			@Override
			public void onResult(Object goalId) {
				// The callback delivers the new goal's id as a Long. It is returned right away
				// only in category mode; otherwise the screen stays open.
				final long gId = (Long) goalId;
				if (includeCategories) {
					returnResult(String.valueOf(gId), "goal", "");
				}
			}
		};

		enterNewGoal(callback);
	}

	public void addGoalItem(final String title, final String goalRowId, ViewGroup rowRight) {
		TextView txtGoal = new TextView(this);
		txtGoal.setTextColor(Settings.getSubtitleColor2());

		txtGoal.setTypeface(null, Typeface.BOLD);
		// gutter and paddingNormal come from the base class, so item padding follows the rest of
		// the list.
		txtGoal.setPadding(gutter, paddingNormal, gutter, 0);
		txtGoal.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);

		txtGoal.setText(title);

		txtGoal.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping an item returns it as a category, not as a goal.
				confirmCategory(title, goalRowId);

			}
		});

		rowRight.addView(txtGoal);

		AnimationUtils2.fadeInVisible(txtGoal, 300);
	}

	@Override
	public void checkPendingSync() {
		Callback callback = new Callback() {
			@Override
			public void onResult(Object result) {
				goBack();
			}
		};

		// The header reads includeCategories, so its title depends on the flag being set before
		// the refresh runs.
		String title = includeCategories ? getString(R.string.SelectCategory) : getString(R.string.ChooseAGoal);
		HeaderStyler.setupTitle(this, title, callback);
	}

	public void loadCategories() {

		Cursor cursor = database.getCategories2();
		if (cursor != null) {
			if (cursor.getCount() > 0) {

				LinearLayout titleRow = createCategoryHeader(getString(R.string.Categories), Color.WHITE);
				LinearLayout goalSection = createCategoryContainer(titleRow, false);

				LinearLayout goalSectionWrap = wrapInBackground(goalSection);

				int idxTitle = cursor.getColumnIndex("title");
				int idxRowId = cursor.getColumnIndex("_id");

				while (!cursor.isAfterLast()) {

					final String title = cursor.getString(idxTitle);
					final String rowId = cursor.getString(idxRowId);

					// Rows with a null title, or a title equal to the localized "unsorted" string,
					// are skipped.
					if (title != null && !title.equals(getString(R.string.unsorted))) {
						addGoalItem(title, rowId, goalSection);
					}

					cursor.moveToNext();

				}

				// The header and its section are added only when the cursor has rows, so an empty
				// category table adds nothing.
				goalsContainer.addView(titleRow);
				goalsContainer.addView(goalSectionWrap, new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

			} // end if

			cursor.close();
		}

	}

	/**
	 * Packs the id, type and title into the extras, sets RESULT_OK and closes the screen.
	 */
	void returnResult(String rowId, String type, String title) {

		Intent returnIntent = new Intent();
		Bundle b = new Bundle();
		b.putString("goalRowId", rowId);
		b.putString("type", type);
		b.putString("title", title);
		returnIntent.putExtras(b);
		setResult(android.app.Activity.RESULT_OK, returnIntent);

		finish();
	}

	@Override
	public void bindCategoryHeader(View catView, final String title) {

		// A no-op listener is registered, so tapping a header does nothing here.
		catView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

			}
		});
	}

}
