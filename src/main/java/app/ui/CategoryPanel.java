/*
 * Runs a sliding side panel that lists categories through a TaskListBuilder and offers buttons to
 * add a category or open the Categories screen. The constructor works in a fixed order. It builds
 * and dirties the list builder, hooks the SliderHolder's cross listener so that a drag across
 * slides the panel out and fires closeCallback, applies the theme, and then sizes the panel for
 * the device class. show and slideOut animate the panel in and out and share the visible flag that
 * isOpen reports.
 */
package app.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selnevik.egoTimer.AppController;
import com.selnevik.egoTimer.Categories;
import com.selnevik.egoTimer.Cloud.CloudSync;
import com.selnevik.egoTimer.EgoTimerDatabase;
import com.selnevik.egoTimer.Settings;
import com.selnevik.egoTimer.ToDoList;
import com.selnevik.egoTimer.UI.SliderHolder;
import com.selnevik.egoTimerPlus.R;

import app.callback.Callback;
import app.callback.SliderListener;
import app.dialog.TextInputDialog;
import app.model.TaskListBuilder;
import app.util.AppSettings;
import app.util.DateTimeUtils;
import app.util.DeviceUtils;

public class CategoryPanel {

	RelativeLayout panel;
	ToDoList activity;
	TaskListBuilder listView;

	SliderListener sliderListener;
	LinearLayout listLayout;
	Vibrator vibrator;
	/**
	 * True from show until hide runs or the slide-out animation ends; while it is set, show
	 * returns early.
	 */
	boolean visible;
	EgoTimerDatabase taskDatabase;
	AppController taskUpdater;
	AppSettings taskStore;
	float density;
	View.OnTouchListener touchListener;
	int screenWidth;
	/**
	 * 300 dp converted to pixels and passed as the last argument of slideInHorizontal, the slot
	 * where slideOut passes screenWidth.
	 */
	int openDuration;
	/**
	 * Device-dependent value from getSlideWidth, handed to slideOutHorizontal in the argument slot
	 * where show passes its animation duration.
	 */
	int slideWidth;
	Callback closeCallback;
	long timestamp;

	public CategoryPanel(ToDoList activity, EgoTimerDatabase taskDatabase, AppController taskUpdater,
						 AppSettings taskStore, SliderHolder panel, LinearLayout listLayout, float density,
						 View.OnTouchListener touchListener,
						 Callback closeCallback, long timestamp) {
		slideWidth = 500;

		visible = false;
		this.activity = activity;
		this.panel = panel;
		this.listLayout = listLayout;
		this.taskDatabase = taskDatabase;
		this.taskUpdater = taskUpdater;
		this.taskStore = taskStore;
		openDuration = ViewUtils.dpToPx(activity, 300);
		this.density = density;
		this.touchListener = touchListener;

		screenWidth = ViewUtils.getWindowWidth(activity);
		this.closeCallback = closeCallback;

		this.timestamp = timestamp;
		listView = new TaskListBuilder(activity, taskDatabase, taskUpdater, taskStore, timestamp, density);
		listView.markDirty();

		sliderListener = new SliderListener() {

			@Override
			public void onStart(View view) {

			}

			@Override
			public void onCross(int percent, int screen_width, int view_width, boolean isCellView, View view) {

				// The panel is animated out before closeCallback hears about it, and the callback
				// receives null.
				slideOut();

				if (closeCallback != null) closeCallback.onResult(null);

			}
		};

		panel.setOnCrossListener(sliderListener);

		applyTheme();

		// Base widths by device class are 500 for larger tablets, 400 for seven-inch tablets, 300
		// for phones and 280 for small phones. Each one goes through ViewUtils.scaleByDensity with
		// the screen density.
		int width = taskStore.isTablet() ?
				(!taskStore.isSevenInchTablet() ? ViewUtils.scaleByDensity(density, 500)
						: ViewUtils.scaleByDensity(density, 400)) : (!taskStore
				.isSmallPhone() ?
				ViewUtils.scaleByDensity(density, 300) : ViewUtils.scaleByDensity(density, 280));

		setWidth(width);

		slideWidth = getSlideWidth();

		Log.e("", "screen_width " + screenWidth);

		vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
	}

	private void addCategory(String categoryName) {

		// Blank names are dropped here as well as in the dialog callback, so nothing is added or
		// pushed to the cloud for them.
		if (DateTimeUtils.isNotEmpty(categoryName)) {

			activity.addNewCategory(categoryName);

			taskUpdater.pushCloudTable(CloudSync.SyncTable.CATEGORIES);

		}

	}

	/**
	 * Seven-inch tablets get 550, other tablets 650 and phones 500; a seven-inch tablet takes the
	 * inner true branch and yields 550.
	 */
	private int getSlideWidth() {

		return taskStore.isTablet() ? (taskStore.isSevenInchTablet() ? 550 : 650) : 500;

	}

	private void showNewCategoryDialog() {
		final TextInputDialog dialog = new TextInputDialog(activity,
				screenWidth);

		Callback task = new Callback() {
			@Override
			public void onResult(Object result) {
				String text = (String) result;
				// On blank input the dialog stays open and the list is not refreshed; only a
				// non-empty name closes it.
				if (DateTimeUtils.isNotEmpty(text)) {
					addCategory(text);
					dialog.closeDialog();
					refreshList();
				}
			}
		};

		dialog.showDialog(activity.getString(R.string.EnterNewCategory), null, task, null);
		dialog.show();
	}


	public void refreshList() {

		// The cache is cleared first so that render does not reuse what an earlier render cached,
		// which lets a newly added category appear.
		listView.clearCache();

		listView.render(listLayout, touchListener, 25, TaskListBuilder.InactiveMode.InactiveTasks,
				true, true);

	}

	public void hide() {
		if (panel != null) panel.setVisibility(View.GONE);
		visible = false;
	}

	public boolean isOpen() {
		return visible;
	}

	public void setupButtons() {
		// These views come from the activity's layout, not from the panel, so the ids must exist
		// there; both buttons share one background and get press feedback from
		// TouchFeedbackListener.
		View btnAdd = activity.findViewById(R.id.btnAddNewList);
		View btnSelect = activity.findViewById(R.id.btnSelectFromGoals);

		TextView txtAdd = (TextView) activity.findViewById(R.id.txtAddNewList);
		TextView txtSelect = (TextView) activity.findViewById(R.id.txtSelectFromGoals);

		txtAdd.setText(activity.getString(R.string.AddNewCategory));
		txtAdd.setTypeface(ViewUtils.getRobotoMedium(activity));

		txtSelect.setText(activity.getString(R.string.EditLists));
		txtSelect.setTypeface(ViewUtils.getRobotoMedium(activity));

        if (Settings.isDarkTheme()) {
            txtAdd.setTextColor(0xffffffff);
            txtSelect.setTextColor(0xffffffff);
        } else {
            txtAdd.setTextColor(Settings.getTextColorDim());
            txtSelect.setTextColor(Settings.getTextColorDim());
        }

		int buttonBackground = Settings.getButtonBackground();
		int okCancelBackground = Settings.getOkCancelBackground();

		btnSelect.setBackgroundResource(buttonBackground);
		btnAdd.setBackgroundResource(buttonBackground);

		btnAdd.setOnTouchListener(new TouchFeedbackListener(new Callback() {

			@Override
			public void onResult(Object result) {
				showNewCategoryDialog();
			}
		}, null, buttonBackground, okCancelBackground, TouchFeedbackListener.defaultSlop));

		btnSelect.setOnTouchListener(new TouchFeedbackListener(new Callback() {

			public void onResult(Object result) {
				openCategories();
			}
		}, null, buttonBackground, okCancelBackground, TouchFeedbackListener.defaultSlop));

	}

	/**
	 * Only the width of the existing params is rewritten; the cast requires the panel to sit in a
	 * RelativeLayout.
	 */
	public void setWidth(int width) {

		RelativeLayout.LayoutParams llp = (RelativeLayout.LayoutParams) panel.getLayoutParams();
		llp.width = width;

		panel.setLayoutParams(llp);

	}

	public void show() {
		// A second call while open does nothing, so the vibration and slide-in run once per
		// opening.
		if (visible) return;

		if (!DeviceUtils.isVibrationDisabled(activity))
			vibrator.vibrate(20);

		visible = true;

		int duration = taskStore.isTablet() ? 800 : 500;

		panel.setVisibility(View.VISIBLE);

		AnimationUtils2.slideInHorizontal(panel, duration, null, openDuration);
	}

	public void slideOut() {

		Animation.AnimationListener listener = new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Hiding and clearing the flag wait for the animation to end, so isOpen stays true
				// while the panel is sliding out.
				panel.setVisibility(View.GONE);
				visible = false;
			}
		};

		// The panel is made visible first so the slide-out still shows after an earlier hide set
		// it to GONE.
		panel.setVisibility(View.VISIBLE);

		AnimationUtils2.slideOutHorizontal(panel, slideWidth, listener, screenWidth);

	}

	public void openCategories() {
		Intent intent = new Intent(activity, Categories.class);
		activity.startActivity(intent);
	}

	public void applyTheme() {

		// Called from the constructor before sizing; calling it again re-applies the slider
		// background and re-runs setupButtons, which replaces the buttons' touch listeners.
		panel.setBackgroundResource(Settings.getSliderBackground());

		setupButtons();
	}



}
