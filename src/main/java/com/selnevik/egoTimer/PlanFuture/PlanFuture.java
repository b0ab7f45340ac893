/*
 * Activity screen that shows the future plan timeline and routes user actions to it. onCreate
 * opens the database, builds a FuturePlanLayout renderer and a TimelineTouchController presenter,
 * and wires the PlanFutureHolder's touches and buttons to the presenter. Menus and dialogs here
 * launch goal editing with request code 12 and goal selection with request code 11. A selection
 * result becomes a goal or category key and is handed to presenter.saveSpan. On each resume the
 * presenter reloads its data unless its initialized flag asks for one skip.
 */
package com.selnevik.egoTimer.PlanFuture;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import app.dialog.ItemsDialog;
import app.ui.ViewUtils;
import app.util.AppSettings;
import app.util.DateTimeUtils;

import com.selnevik.egoTimer.AppController;
import com.selnevik.egoTimer.EgoTimerDatabase;
import com.selnevik.egoTimer.Edit.EditGoal;
import com.selnevik.egoTimer.Edit.EditGoalSpan;
import com.selnevik.egoTimer.Settings;
import com.selnevik.egoTimer.myGoals_SelectGoal;
import com.selnevik.egoTimerPlus.R;

import app.feature.FeatureConst;
import app.callback.Callback;
import callbacks.TouchHandler;

public class PlanFuture extends Activity {

	AppController dataHelper;
	AppSettings prefs;
	EgoTimerDatabase db;
	TimelineTouchController presenter;
	FuturePlanLayout renderer;

	/**
	 * Forwards raw gestures to the presenter; onTouchUp's return value becomes the holder's return
	 * value for ACTION_UP.
	 */
	TouchHandler touchHandler = new TouchHandler() {

		@Override
		public boolean onTouchUp(float x, float y) {
			return presenter.onTouchRelease(x);
		}

		@Override
		public void onTouchDown(float x, float y) {
			presenter.onTouchDown(x, y);
		}

		@Override
		public void onDrag(int dx, int dy, boolean clear) {
			presenter.onDrag(dx, dy, clear);
		}

	};

	/**
	 * Must run after the presenter is built in onCreate, because the presenter takes ownership of
	 * both button views.
	 */
	private void setupZoomButtons() {

		View btnIn = findViewById(R.id.btnZoomIn);
		View btnOut = findViewById(R.id.btnZoomOut);

		presenter.bindHighlightHandles(btnIn, btnOut);

	}

	/**
	 * The banner starts hidden and shows only when the start count exceeds TRIAL_THRESHOLD and
	 * feature 0 is enabled. onCreate increments the count first, so the current start is included.
	 */
	private void showTrialBanner() {

		View txt = findViewById(R.id.txtTrialVersion);
		txt.setVisibility(View.GONE);

		int count = prefs.getNrTimesPlanFutureStarted();
		if (count > FeatureConst.TRIAL_THRESHOLD) {
			if (dataHelper.isFeatureEnabled(0)) {
				txt.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Request code 12 is not handled in onActivityResult, so returning from the editor only
	 * triggers the refresh in onResume.
	 */
	public void openEditGoal(String pRowId) {
		Intent intent = new Intent(this, EditGoal.class);
		Bundle args = new Bundle();

		args.putString("RowId", pRowId);
		intent.putExtras(args);

		startActivityForResult(intent, 12);
	}

	public void openEditGoalSpan(String pGoalSpanRowId) {
		Intent intent = new Intent(this, EditGoalSpan.class);

		Bundle args = new Bundle();
		args.putString("RowId", pGoalSpanRowId);

		// Tells EditGoalSpan which screen launched it.
		args.putString("origin", "PlanFuture");

		intent.putExtras(args);

		startActivityForResult(intent, 12);
	}

	/**
	 * Returns the "cat_"-prefixed key of the category with the given title,
	 * creating the category if it does not exist yet.
	 */
	public static String getCategoryKey(EgoTimerDatabase pDb,
			String pCategoryTitle) {
		// Stays empty when the query returns no cursor, so callers get "" instead of a key.
		String ret = "";
		Cursor c = pDb.queryCategoryByTitle(pCategoryTitle);
		if (c != null) {
			String catId = "";
			// An existing category reuses its _id; otherwise a new "taskCategory" row is saved and
			// its returned id is used. For example, a new id of 7 yields "cat_7".
			if (c.getCount() > 0) {
				catId = c.getString(c.getColumnIndex("_id"));
			} else {
				catId = Long.toString(pDb.saveCategory(pCategoryTitle,
						"taskCategory"));
			}
			// The cursor is closed on both branches before the key is built.
			c.close();
			ret = "cat_" + catId;
		}
		return ret;
	}

	/**
	 * Removes the four-character "cat_" prefix, so "cat_7" becomes "7". Null keys and keys without
	 * the prefix are returned unchanged.
	 */
	public static String stripCategoryPrefix(String pKEY) {
		if (pKEY != null && isCategoryKey(pKEY)) {
			return pKEY.substring(4);
		}
		return pKEY;
	}

	public static boolean isCategoryKey(String pKey) {
		return pKey.startsWith("cat_");
	}

	/**
	 * The result comes back with request code 11, which onActivityResult turns into a span.
	 */
	public void openSelectGoal() {
		Intent intent = new Intent(this, myGoals_SelectGoal.class);

		intent.putExtra("INCLUDE_CATEGORIES", "");

		startActivityForResult(intent, 11);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// A category result with a row id becomes "cat_<id>", for example "3" becomes "cat_3".
		// Without an id, the title is looked up or created through getCategoryKey. With neither,
		// nothing is saved. A goal result is saved only when its row id is non-empty.
		if (requestCode == 11) {
			if (resultCode == Activity.RESULT_OK && data != null) {
				String rowId = data.getStringExtra("goalRowId");
				String type = data.getStringExtra("type");
				String title = data.getStringExtra("title");

				if (type != null && type.equals("category")) {
					if (DateTimeUtils.isNotEmpty(rowId)) {
						rowId = "cat_" + rowId;
					} else if (DateTimeUtils.isNotEmpty(title)) {
						rowId = getCategoryKey(db, title);
					} else {
						return;
					}
				} else if (!DateTimeUtils.isNotEmpty(rowId)) {
					return;
				}

				presenter.saveSpan(rowId);
			}
		}
	}

	/**
	 * When initialized is set, exactly one resume skips the reload and clears the flag; every
	 * later resume reloads.
	 */
	private void refreshOnResume() {
		if (!presenter.initialized)
			presenter.reloadData();
		else
			presenter.initialized = false;
	}

	/**
	 * The order matters. Prefs must exist before the orientation is set, and the database is
	 * opened before the renderer receives it. The renderer is sized from the window width, screen
	 * height and density before the presenter is built around it. The start counter is incremented
	 * before showTrialBanner reads it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		prefs = new AppSettings(this);
		setRequestedOrientation(prefs.getOrientationCode());

		db = new EgoTimerDatabase(this);
		db.open();

		dataHelper = new AppController(this);

		setContentView(R.layout.plan_future);

		PlanFutureHolder rlHolder = (PlanFutureHolder) findViewById(R.id.rlHolder);

		findViewById(R.id.mainll1).setBackgroundResource(
				Settings.getThemeBackgroundRes());

		renderer = new FuturePlanLayout(this, dataHelper, prefs, db);
		renderer.container = rlHolder;
		renderer.setWidthPx(ViewUtils.getWindowWidth(this));
		renderer.setIconSize(ViewUtils.getScreenHeight(this));
		renderer.setDensity(getResources().getDisplayMetrics().density);

		presenter = new TimelineTouchController(this, renderer, rlHolder);
		rlHolder.setOnTouchHandler(touchHandler);

		setupZoomButtons();

		presenter.bindLeftHandle(findViewById(R.id.btnAdd),
				(ImageView) findViewById(R.id.imgBtnAdd));
		presenter.bindRightHandle(findViewById(R.id.btnSelectRange),
				(ImageView) findViewById(R.id.imgBtnSelectRange));

		prefs.incrementPlanFutureStarted();
		showTrialBanner();

	}

	/**
	 * Compares against the localized menu strings. A key that matches none leaves range null, and
	 * the timeline is left unchanged.
	 */
	private void selectRange(String pRangeKey) {
		TimelineTouchController.TimeRange range = null;
		if (pRangeKey.equals(getString(R.string.Week))) {
			range = TimelineTouchController.TimeRange.Week;
		} else if (pRangeKey.equals(getString(R.string.Month))) {
			range = TimelineTouchController.TimeRange.Month;
		} else if (pRangeKey.equals(getString(R.string.ThreeMonths))) {
			range = TimelineTouchController.TimeRange.ThreeMonths;
		} else if (pRangeKey.equals(getString(R.string.SixMonths))) {
			range = TimelineTouchController.TimeRange.SixMonths;
		} else if (pRangeKey.equals(getString(R.string.EndOfYear))) {
			range = TimelineTouchController.TimeRange.EndOfYear;
		} else if (pRangeKey.equals(getString(R.string.Year))) {
			range = TimelineTouchController.TimeRange.Year;
		} else if (pRangeKey.equals(getString(R.string.FiveYears))) {
			range = TimelineTouchController.TimeRange.FiveYears;
		} else if (pRangeKey.equals(getString(R.string.TenYears))) {
			range = TimelineTouchController.TimeRange.TenYears;
		} else if (pRangeKey.equals(getString(R.string.TwentyFiveYears))) {
			range = TimelineTouchController.TimeRange.ThirtyYears;
		}
		if (range != null) {
			presenter.applyTimeRange(range);
		}
	}

	/**
	 * The title is the deadline stored in pLabel.name, converted from UTC into "yyyy-MM-dd
	 * HH:mm:ss" and then formatted for display. The chosen item is found by comparing its text, so
	 * the action does not depend on item order.
	 */
	public void showGoalMenu(final PlanFutureLabel pLabel) {

		final ItemsDialog dialog = new ItemsDialog(this);

		final String strDeadline = DateTimeUtils.convertUtcDateToPattern(
				pLabel.name, "yyyy-MM-dd HH:mm:ss");

		StringBuffer t = new StringBuffer();
		t.append(getString(R.string.Deadline)).append(":\n");
		t.append(dataHelper.formatDateString(strDeadline,
				"yyyy-MM-dd HH:mm:ss", false, false));

		final String[] strItems = {
				getString(R.string.CreateGoalSpan),
				getString(R.string.EditGoal)
		};

		final String title = t.toString();

		Callback callBack = new Callback() {
			@Override
			public void onResult(Object param) {
				Integer selection = (Integer) param;
				String strItem = strItems[selection];
				if (strItem.equals(getString(R.string.CreateGoalSpan))) {
					presenter.saveDeadlineEntry(pLabel);

				} else if (strItem.equals(getString(R.string.EditGoal))) {
					openEditGoal(pLabel.key);
				}
				dialog.dismiss();
			}
		};
		dialog.create(title, strItems, callBack);
		dialog.show();
	}

	/**
	 * Offers four of the ranges that selectRange recognizes, and passes the chosen item's text
	 * straight to it.
	 */
	public void showRangeMenu() {

		final ItemsDialog dialog = new ItemsDialog(this);

		final String[] strItems = {
				getString(R.string.Week),
				getString(R.string.Month),
				getString(R.string.ThreeMonths),
				getString(R.string.SixMonths)
		};

		Callback callBack = new Callback() {
			@Override
			public void onResult(Object param) {
				Integer selection = (Integer) param;
				String itm = strItems[selection];
				selectRange(itm);
				dialog.dismiss();
			}
		};
		dialog.create(null, strItems, callBack);
		dialog.show();
	}

	@Override
	public void onPause() {
		super.onPause();
		overridePendingTransition(android.R.anim.fade_in,
				android.R.anim.fade_out);

	}

	@Override
	public void onResume() {
		super.onResume();

		overridePendingTransition(android.R.anim.fade_in,
				android.R.anim.fade_out);

		// Runs after every resume, including the first one following onCreate.
		refreshOnResume();

	}

}
