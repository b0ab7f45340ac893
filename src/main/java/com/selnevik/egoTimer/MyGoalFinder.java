/*
 * Walks the user from a typed or suggested goal to a stored draft goal, then optionally through a
 * refined title, a deadline and a split into subgoal rows in a chopper panel. Every resume runs
 * loadSettings, which reads the intent extras, picks a layout by origin mode, binds views and
 * listeners, rebuilds the draft list and then restores the step held in intent or result state.
 * The steps appear by toggling the visibility of the same sections: draft list, long-term goal,
 * subgoal entry, deadline, and the inflated chopper view. Fields such as currentRowId,
 * currentGoalTitle, viewState and the deadline year, month and day are shared across these steps
 * and across results from the EditGoal and Suggestions activities, which arrive in
 * onActivityResult before the following onResume. Goal rows are written through database, and many
 * writes are also pushed through cloudSync.
 */
package com.selnevik.egoTimer;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import listener.ChoiceListener;

import com.selnevik.egoTimer.Cloud.CloudSync;
import com.selnevik.egoTimer.Edit.EditGoal;
import com.selnevik.egoTimer.SideActivities.Suggestions;
import com.selnevik.egoTimerPlus.R;

import app.dialog.DatePickerHelper;
import app.dialog.ItemsDialog;

import app.feature.FeatureFlag;

import app.ui.EditViewHelper;
import app.ui.HeaderStyler;
import app.ui.ImageTouchFeedbackListener;
import app.ui.KeyboardUtil;
import app.ui.StartMyDayBar;
import app.ui.TaskAdder;
import app.ui.TouchFeedbackListener;
import app.ui.ViewUtils;

import app.util.DateTimeUtils;
import app.util.DeviceUtils;

import java.util.ArrayList;
import java.util.Calendar;

public class MyGoalFinder extends Activity_Template1
{
	/**
	 * Origin modes read from the "origin" extra; applyLayoutForMode picks a layout for each of
	 * them and finishes the activity for any other value, including the empty default.
	 */
	public static String MODE_MY_LIFE = "myLife", MODE_DF = "DF", MODE_GET_STARTED = "getStarted",
			MODE_YEARLY_GOALS = "yearlyGoals";
	/**
	 * Copy of the "intState" extra as last read in loadSettings.
	 */
	int savedIntState;
	/**
	 * True when saveDeadlineGoal should derive the deadline from the seek bar; moving the bar sets
	 * it and picking a date clears it.
	 */
	boolean useSeekDeadline = true;
	EditText goalEditText, chopperEditText;
	/**
	 * Database row id, as a string, of the goal the current step works on; set by each draft
	 * insert, a draft-list tap or an activity result.
	 */
	String currentRowId;
	/**
	 * DF step number shown in the header and passed on to the next screen; nextDfNumbering parses
	 * it, so it must hold an integer string.
	 */
	String dfNumbering;
	/**
	 * Text from the "text" extra, which setupEditText puts into the goal input.
	 */
	String initialText;

	LinearLayout goalList;

	TextView myGoalText, myGoalUnrealisticText, myGoalSpecificText, deadlineText;
	LinearLayout section2a, section2b, section3b, section4b;
	RelativeLayout topLayout, section2, section3, section4;
	LinearLayout editTextLayout, chopperContainer;
	ScrollView scrollView;

	ImageView infoUnrealButton, infoSpecificButton;

	SeekBar deadlineSeekBar;
	Button speakButton2;
	LinearLayout suggestionsButton;
	/**
	 * Seek bar position applied at each deadline step; loadSettings sets it to 9, which the
	 * listener maps to six months.
	 */
	int defaultSeekProgress;
	/**
	 * Colour of the draft list rows; applyLayoutForMode sets it before loadDraftList runs.
	 */
	int textColor;

	/**
	 * Keeps the deadline label in step with the seek bar. showDeadlineStep sets the max to 13, so
	 * progress 0..13 becomes step 1..14 and pairs of steps share a label; for example progress 9
	 * gives step 10 and six months. The steps line up with the day counts in saveDeadlineGoal.
	 */
	private SeekBar.OnSeekBarChangeListener deadlineSeekListener = new SeekBar.OnSeekBarChangeListener() {
		public void onStopTrackingTouch(SeekBar seekBar) {
		}

		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			useSeekDeadline = true; // Set to true when seekbar value changed

			// getProgress equals progress here; adding one makes the cases start at 1.
			final int step = seekBar.getProgress() + 1;
			String string = "";
			switch (step) {

			case 1:
			case 2:
				string += "1 " + getString(R.string.week);
				break;
			case 3:
			case 4:
				string += "2 " + getString(R.string.weeks);
				break;
			case 5:
			case 6:
				string += getString(R.string.OneMonth);
				break;
			case 7:
				string += "2 " + getString(R.string.months);
				break;
			case 8:
				string += "2 " + getString(R.string.months);
				break;
			case 9:
				string += "6 " + getString(R.string.months);
				break;
			case 10:
				string += "6 " + getString(R.string.months);
				break;
			case 11:
			case 12:
				string += "9 " + getString(R.string.months);
				break;
			case 13:
			case 14:
				string += getString(R.string.OneYear);
				break;
			}

			deadlineText.setText("Deadline in:  " + string);

		}
	};

	/**
	 * Inserts goaltitle as a new "draft1" goal in the list chosen by getListTitle and makes it
	 * current. In getStarted mode it marks the finder visited and gives importance 3 to the first
	 * three such drafts, counted in prefs: with a count of 0, 1 or 2 the count rises and
	 * importance is 3, and from 3 on importance stays 0. Afterwards getStarted returns to the
	 * draft list while other modes open the chopper for the new row.
	 */
	private void createDraftGoal(String goaltitle) {
		// importance
		int importance = 0;

		if (origin.equals(MODE_GET_STARTED)) {
			prefs.setGoalFinderVisited(true);

			int showSubgoalsGuide = prefs.getSubgoalsGuideCount();
			if (showSubgoalsGuide < 3) {
				prefs.incrementSubgoalsGuideCount();
				importance = 3;
			}
		}

		String goalType = "draft1";
		String starDate = "";
		String list = getListTitle();
		int changeInterval = 1;
		int recommendedRepetitions = 0;
		// create goal in list draft1
		long goalid = database.insertGoal(goaltitle, starDate, goalType, list, importance, changeInterval,
				recommendedRepetitions);
		// Later steps rename this row, set its deadline and attach subgoals to it.
		currentRowId = Long.toString(goalid);

		if (origin.equals(MODE_GET_STARTED)) {

			resetChopperInput();

		} else {
			showChopperView(goaltitle, currentRowId);
		}
		viewState = 0;
		showGetStartedDone();
	}

	/**
	 * Yearly goals go to a list named by the Goals string plus the year cloudSync reports; every
	 * other mode uses the long-term goals list.
	 */
	private String getListTitle() {
		String list = getString(R.string.LongTermGoals);

		if (origin.equals(MODE_YEARLY_GOALS)) {
			list = getString(R.string.Goals);
			list += " " + cloudSync.getYearForGoals();
		}

		return list;
	}

	/**
	 * Binds the header done button to openDfOrFinish, which moves on only in DF mode and otherwise
	 * finishes.
	 */
	private void confirmDfExit() {
		ChoiceListener btnListener = new ChoiceListener() {

			@Override
			public void onChoice(Object choice) {
				openDfOrFinish();
			}
		};
		HeaderStyler.setupDoneButton(this, btnListener);
	}

	/**
	 * Binds the next button of the start-my-day bar, used by the DF layout, to openDfOrFinish.
	 */
	private void confirmExit() {

		ChoiceListener btnListener = new ChoiceListener() {

			@Override
			public void onChoice(Object choice) {
				openDfOrFinish();
			}
		};
		StartMyDayBar.bindNextButton(this, btnListener);
	}

	/**
	 * The chopper divider exists only once the chopper layout has been inflated, so it is
	 * null-checked while the main divider is not.
	 */
	private void hideDividers() {
		View d1 = findViewById(R.id.divider);
		EditViewHelper.styleBackground(d1);
		View d2 = findViewById(R.id.dividerChopper);
		if (d2 != null)
			EditViewHelper.styleBackground(d2);
	}

	private void setTextWhite(TextView textView) {
		textView.setTextColor(Color.WHITE);
	}

	/**
	 * Used for the non-DF modes, whose headers are coloured; each id must exist in the inflated
	 * layout, since setTextColor on a null view would throw a NullPointerException.
	 */
	private void whitenTexts() {
		setTextWhite((TextView) findViewById(R.id.txtDescription1));
		setTextWhite((TextView) findViewById(R.id.txtDescription2));
		setTextWhite((TextView) findViewById(R.id.txtDescription3));

		setTextWhite((TextView) findViewById(R.id.txtIWantTo));
		setTextWhite((TextView) findViewById(R.id.txtSuggestions));
		setTextWhite((TextView) findViewById(R.id.btnDoneForGetStarted));

		setTextWhite((TextView) findViewById(R.id.makeItMoreUnrealistic));
		setTextWhite((TextView) findViewById(R.id.btnSkip1));
		setTextWhite((TextView) findViewById(R.id.myGoalUnrealistic));

		setTextWhite((TextView) findViewById(R.id.makeItMoreSpecific));
		setTextWhite((TextView) findViewById(R.id.btnSkip2));
		setTextWhite((TextView) findViewById(R.id.myGoalSpecific));

		setTextWhite((TextView) findViewById(R.id.setAClearDeadline));
		setTextWhite((TextView) findViewById(R.id.btnSkip3));
		setTextWhite((TextView) findViewById(R.id.textViewDeadline));
		setTextWhite((TextView) findViewById(R.id.txtDatePicker));
	}

	/**
	 * Opens the date dialog at today's date; the chosen date overwrites the shared year, month and
	 * day fields before applyPickedDate checks it.
	 */
	private void showDatePicker() {
		DatePickerDialog.OnDateSetListener dsl = new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int _year, int monthOfYear, int dayOfMonth) {
				year = _year;
				month = monthOfYear;
				day = dayOfMonth;
				applyPickedDate();

			}
		};

		DatePickerHelper dph = new DatePickerHelper(this);
		dph.showToday(dsl);

	}

	/**
	 * Shows the getStarted finish button once a draft exists; other modes leave it hidden.
	 */
	private void showGetStartedDone() {

		if (!origin.equals(MODE_GET_STARTED))
			return;

		TextView done = (TextView) findViewById(R.id.btnDoneForGetStarted);
		done.setVisibility(View.VISIBLE);

	}

	/**
	 * Makes a picked date the deadline source. A date accepted by isDateUpcoming with notPast true
	 * is shown as month-day-year, adding one to the month because Calendar months start at 0, so
	 * month index 2 shows as 3. Otherwise a toast is shown and the fields reset to today while
	 * useSeekDeadline stays false, so saveDeadlineGoal would then use today's date.
	 */
	private void applyPickedDate() {
		useSeekDeadline = false;
		final boolean notPast = true;
		boolean isFuture = DateTimeUtils.isDateUpcoming(year, month, day, notPast);
		if (isFuture) {
			StringBuilder b = new StringBuilder();
			b.append(getString(R.string.DeadlineOnDate)).append(" ").append(month + 1).append("-").append(day)
					.append("-").append(year).append(" ");

			deadlineText.setText(b);
		} else {

			String text = getString(R.string.DateIsNotInFuture);
			Toast toast = Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();

			final Calendar calendar = Calendar.getInstance();

			year = calendar.get(Calendar.YEAR);
			month = calendar.get(Calendar.MONTH);
			day = calendar.get(Calendar.DAY_OF_MONTH);

		}
	}

	/**
	 * Empty override: opening or closing the main menu has no effect on this screen.
	 */
	@Override
	public void openMainMenu(boolean isOpen) {

	}

	/**
	 * Saves the adder text through saveAdderInput, then clears the field, calls submitAdderText
	 * and hides the keyboard. Without stayInAdder, a Note or Task kind is cleared and submitted
	 * once more; with stayInAdder the adder is cleared and reopened for the next entry.
	 */
	@Override
	public void onAdderSubmit(String title, boolean stayInAdder, boolean countAsManualTask) {
		saveAdderInput(title);
		adder.getEditText().setText("");
		submitAdderText();
		KeyboardUtil.hideKeyboard(this, adder.getEditText());

		if (!stayInAdder) {
			if (adder.getItemKind() == TaskAdder.ItemKind.Note
					|| adder.getItemKind() == TaskAdder.ItemKind.Task) {
				adder.getEditText().setText("");
				submitAdderText();
			}
		} else {
			adder.editText.setText("");
			adder.openAdder(true);
		}

	}

	/**
	 * Stores a subgoal as a "GoalChopperProjects" goal whose repetitions value holds the parent
	 * goal id parsed from goalId, so a non-numeric id throws NumberFormatException. The new row is
	 * pushed to the cloud and added to the on-screen chopper list.
	 */
	public void addChopperSubgoal(String subgoal, String goalId) {
		String type = "GoalChopperProjects";
		int importance = 0;
		int changeInterval = 2;
		int repetitions = Integer.parseInt(goalId);
		long goalid = database.insertGoal(subgoal, "", type, getListTitle(), importance, changeInterval,
				repetitions);

		cloudSync.pushCloudChange(Long.toString(goalid), CloudSync.SyncTable.GOALS);

		addChopperRow(subgoal, Long.toString(goalid));
	}

	/**
	 * Same flow as createDraftGoal with the title read from the goal input, except that in
	 * getStarted mode the importance bonus is only given while prefs report the get-started screen
	 * as not yet shown.
	 */
	public void submitGoalFromInput() {

		// importance
		int importance = 0;

		if (origin.equals(MODE_GET_STARTED)) {
			prefs.setGoalFinderVisited(true);

			if (!prefs.isWasShownGetStarted()) {
				int showSubgoalsGuide = prefs.getSubgoalsGuideCount();
				if (showSubgoalsGuide < 3) {
					prefs.incrementSubgoalsGuideCount();
					importance = 3;
				}
			}
		}

		String goaltitle = goalEditText.getText().toString();
		String goalType = "draft1";
		String starDate = "";
		String list = getListTitle();
		int changeInterval = 1;
		int recommendedRepetitions = 0;
		// create goal in list draft1
		long goalid = database.insertGoal(goaltitle, starDate, goalType, list, importance, changeInterval,
				recommendedRepetitions);
		currentRowId = Long.toString(goalid);

		if (origin.equals(MODE_GET_STARTED)) {

			resetChopperInput();

		} else {
			showChopperView(goaltitle, currentRowId);
		}

		viewState = 0;
		showGetStartedDone();
	}

	/**
	 * Flags the goal through markGoalDeleted and pushes the change so the deletion reaches the
	 * cloud.
	 */
	public void deleteGoal(String goalId) {

		database.markGoalDeleted(goalId);
		cloudSync.pushCloudChange(goalId, CloudSync.SyncTable.GOALS);
	}

	/**
	 * Appends a horizontal row with the title and a cross icon to the chopper list. Tapping the
	 * cross deletes the goal and removes the icon's parent, which is this row. Each call clears
	 * the chopper input and shows the done button, so rows reloaded by loadChopperRows also make
	 * it visible.
	 */
	public void addChopperRow(String goalTitle, final String rowId) {
		final LinearLayout parentLayout = (LinearLayout) findViewById(R.id.llChopperList);
		LinearLayout dstLayout;

		dstLayout = parentLayout;

		final LinearLayout ll = new LinearLayout(this);
		ll.setPadding(5, 5, 5, 5);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		params.weight = 0;
		ll.setOrientation(LinearLayout.HORIZONTAL);
		ll.setLayoutParams(params);

		TextView goalNameLabel = new TextView(this);
		goalNameLabel.setText(goalTitle);
		goalNameLabel.setPadding(5, 5, 5, 5);
		goalNameLabel.setTextColor(Color.WHITE);

		params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		// Weights 0.95 and 0.05 give the title almost all spare width and keep the cross at the
		// end of the row.
		params.weight = (float) 0.95;
		goalNameLabel.setLayoutParams(params);

		ll.addView(goalNameLabel);

		ImageView removeGoal = new ImageView(this);
		removeGoal.setImageResource(R.drawable.cross_25);
		removeGoal.setPadding(5, 5, 5, 5);

		params = new LinearLayout.LayoutParams(35, 35);
		params.weight = (float) 0.05;
		removeGoal.setLayoutParams(params);
		removeGoal.setOnClickListener(new View.OnClickListener() {

			public void onClick(View view) {

				deleteGoal(rowId);
				parentLayout.removeView((View) view.getParent());

			}
		});

		ll.addView(removeGoal);

		dstLayout.addView(ll);

		chopperEditText.setText("");

		setupChopperDoneButton();

	}

	@Override
	public void refreshAfter(String string) {

	}

	/**
	 * Returns from the chopper to the draft list: the inflated chopper views are dropped so the
	 * next showChopperView starts empty, then the list is reloaded and the state and input are
	 * reset.
	 */
	public void resetChopperInput() {
		chopperContainer.removeAllViews();
		loadDraftList();

		viewState = 0;
		goalEditText.setText("");
		KeyboardUtil.hideKeyboard(this, goalEditText);
	}

	/**
	 * Set when the "text" extra is read, so loadSettings creates one draft from it and then clears
	 * the flag.
	 */
	boolean hasIntentText = false;
	/**
	 * Set by a Suggestions result; makes the next loadSettings skip the intent text and create a
	 * draft from the returned text instead.
	 */
	boolean resumingFromResult = false;
	String currentGoalTitle;
	int layoutId;

	/**
	 * Needs the content view and the layout inflated by applyLayoutForMode, since every lookup
	 * targets views from them.
	 */
	public void bindViews() {
		scrollView = (ScrollView) findViewById(R.id.scrollView1);

		goalList = (LinearLayout) findViewById(R.id.llmyGoalList);

		topLayout = (RelativeLayout) findViewById(R.id.rl1);
		section2 = (RelativeLayout) findViewById(R.id.rl2a);
		section3 = (RelativeLayout) findViewById(R.id.rl3a);
		section4 = (RelativeLayout) findViewById(R.id.rl4a);

		section2a = (LinearLayout) findViewById(R.id.ll2);
		section2b = (LinearLayout) findViewById(R.id.ll2b);
		section3b = (LinearLayout) findViewById(R.id.ll3b);
		section4b = (LinearLayout) findViewById(R.id.ll4b);

		editTextLayout = (LinearLayout) findViewById(R.id.llEditText);

		myGoalText = (TextView) findViewById(R.id.myGoal);
		myGoalUnrealisticText = (TextView) findViewById(R.id.myGoalUnrealistic);
		myGoalSpecificText = (TextView) findViewById(R.id.myGoalSpecific);
		deadlineSeekBar = (SeekBar) findViewById(R.id.seekBar1);
		deadlineText = (TextView) findViewById(R.id.textViewDeadline);

		chopperContainer = (LinearLayout) findViewById(R.id.llForGoalChopper);

		infoUnrealButton = (ImageView) findViewById(R.id.btnInfoUnreal);
		infoSpecificButton = (ImageView) findViewById(R.id.btnInfoSpecific);
	}

	/**
	 * Missing extras fall back to origin "", dfNumbering "1" and currentRowId "1", except that a
	 * goal returned from EditGoal keeps its row id. An empty origin makes applyLayoutForMode
	 * finish the activity.
	 */
	public void readIntentExtras2() {
		origin = "";
		if (getIntent().hasExtra("origin")) {
			Bundle extras = getIntent().getExtras();
			origin = extras.getString("origin");
		}

		if (getIntent().hasExtra("dfNumbering")) {
			Bundle extras = getIntent().getExtras();
			dfNumbering = extras.getString("dfNumbering");
		} else {
			dfNumbering = "1";
		}

		if (getIntent().hasExtra("currentRowId")) {
			Bundle extras = getIntent().getExtras();
			currentRowId = extras.getString("currentRowId");
		} else if (!hasPendingGoal) {
			currentRowId = "1";
		}
	}

	/**
	 * Input type TYPE_NULL keeps the soft keyboard from opening when the field gains focus. The
	 * first touch switches to capitalised sentence input and forwards the event so the field still
	 * handles it; returning true stops any further touch handling.
	 */
	public void suppressKeyboardOnTouch(final EditText editText) {
		editText.setInputType(InputType.TYPE_NULL);
		editText.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				editText.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
				editText.onTouchEvent(event);
				return true; // Consume touch event
			}
		});
	}

	/**
	 * Queries goals of type "2" for goalId and adds one chopper row per result from the title and
	 * _id columns; a null or empty cursor adds nothing, and a non-null cursor is always closed.
	 */
	public void loadChopperRows(final String goalId) {
		String goalType = "2";

		final Cursor cursor = database.getNewGoals(goalType, goalId);

		if (cursor != null) {
			if (cursor.getCount() > 0) {

				final int columnIndexGoalTitle = cursor.getColumnIndex("title");
				int columnIndexRowId = cursor.getColumnIndex("_id");

				while (!cursor.isAfterLast()) {

					String goalTitle = cursor.getString(columnIndexGoalTitle);
					String rowId = cursor.getString(columnIndexRowId);

					addChopperRow(goalTitle, rowId);

					cursor.moveToNext();

				}

			}
			cursor.close();
		}

	}

	/**
	 * In DF mode starts the activity chosen by AppController.openMyFocus with its extras, the next
	 * DF number and a fromGoalFinder flag, without finishing this one. Every other mode just
	 * finishes.
	 */
	public void openDfOrFinish() {
		if (origin.equals(MODE_DF)) {
			AppController controller = new AppController(MyGoalFinder.this);
			controller.openMyFocus();
			Intent i = new Intent(MyGoalFinder.this, controller.nextActivity);
			String nextNumbering = nextDfNumbering();
			controller.extras.putString("dfNumbering", nextNumbering);
			i.putExtras(controller.extras);
			i.putExtra("fromGoalFinder", true);
			startActivity(i);
		} else {
			finish();
		}
	}

	/**
	 * Adds one to the DF number, for example "1" becomes "2"; a non-integer value throws
	 * NumberFormatException.
	 */
	public String nextDfNumbering() {
		int i = Integer.parseInt(dfNumbering);
		i = i + 1;
		return Integer.toString(i);
	}

	/**
	 * Empty override: adder open state is not tracked on this screen.
	 */
	@Override
	public void setAdderOpen(boolean open, boolean animate) {

	}

	/**
	 * Submits only non-empty input, so an empty field makes the add button do nothing.
	 */
	public void setupAddGoalButton() {
		final Button btn = (Button) findViewById(R.id.btnAddGoalFinder);

		btn.setBackgroundResource(R.drawable.btnadd);

		btn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				String title = goalEditText.getText().toString();
				int titleLen = title.length();
				if (titleLen > 0) {
					submitGoalFromInput();

				}
			}
		});
	}

	/**
	 * The add icon swaps to its pressed image while touched; on choice it adds the chopper input
	 * as a subgoal of goalId when the input is not empty.
	 */
	public void setupAddChopperButton(final String goalId) {
		final ImageView btn = (ImageView) findViewById(R.id.btnAddGoalChopper);

		final int selectorResIdPress = R.drawable.btnadd_pressed;
		final int selectorResId = R.drawable.btnadd;
		btn.setImageResource(selectorResId);

		ChoiceListener btnListener = new ChoiceListener() {

			@Override
			public void onChoice(Object choice) {
				String goalTitle = chopperEditText.getText().toString();
				int goalLen = goalTitle.length();
				if (goalLen > 0) {
					addChopperSubgoal(goalTitle, goalId);
				}
			}
		};
		btn.setOnTouchListener(new ImageTouchFeedbackListener(btnListener, selectorResId, selectorResIdPress));

	}

	/**
	 * Only in getStarted mode, and only when the layout has the button, binds it with touch
	 * feedback so a tap finishes the activity.
	 */
	public void setupGetStartedDone() {
		if (!origin.equals(MODE_GET_STARTED))
			return;

		final TextView done = (TextView) findViewById(R.id.btnDoneForGetStarted);
		if (null == done)
			return;

		int selectorId = EditViewHelper.getSelectorBackground();
		int resDefaultId = R.drawable.bg_shape_app_alpha7_5corner;

		done.setBackgroundResource(R.drawable.bg_shape_app_alpha7_5corner);

		ChoiceListener btnListener = new ChoiceListener() {

			@Override
			public void onChoice(Object choice) {
				finish();

			}
		};

		done.setOnTouchListener(new TouchFeedbackListener(btnListener, resDefaultId, selectorId));

	}

	/**
	 * Keyboards that send IME_ACTION_DONE instead of an Enter key event submit here; returning
	 * true consumes the action even when the field is empty.
	 */
	private void setupEditorAction() {
		goalEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					if (goalEditText.getText().length() > 0) {
						submitGoalFromInput();
					}
					return true;
				}
				return false;
			}
		});
	}

	/**
	 * Empty hook, still called from applyLayoutForMode and loadSettings.
	 */
	public void setupReservedOne() {
	}

	public void setupReservedTwo() {
	}

	/**
	 * The OK button on the deadline step stores the deadline and opens the chopper.
	 */
	public void setupOkButton() {
		Button btn = (Button) findViewById(R.id.btnOK);

		btn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				saveDeadlineGoal();

			}
		});
	}

	/**
	 * The chopper's skip button returns to the draft list without adding more subgoals.
	 */
	public void setupSkipFiveButton() {
		TextView btn = (TextView) findViewById(R.id.btnSkip5);

		btn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				resetChopperInput();
			}
		});
	}

	/**
	 * Shows the chopper done button with the normal and pressed backgrounds from Settings; a tap
	 * returns to the draft list through resetChopperInput.
	 */
	public void setupChopperDoneButton() {

		Button btn = (Button) findViewById(R.id.btnGoalChopperDone);
		btn.setVisibility(View.VISIBLE);

		int id = Settings.getButtonBackground();
		int selectorId = Settings.getPressedButtonBackground();

		EditViewHelper.styleTextView(btn);

		ChoiceListener btnListener = new ChoiceListener() {

			@Override
			public void onChoice(Object choice) {

				// remove EditText etc => review mode
				resetChopperInput();
			}
		};

		btn.setOnTouchListener(new TouchFeedbackListener(btnListener, id, selectorId));

	}

	/**
	 * Prepares the goal input: image styling outside DF mode, a length filter and an Enter handler
	 * that submits non-empty text. initialText is written both before and after the listeners are
	 * attached.
	 */
	public void setupEditText() {
		goalEditText = (EditText) findViewById(R.id.editTextAddGoal);

		boolean useImage = !origin.equals(MODE_DF);
		if (useImage) {
			EditViewHelper.styleEditText(goalEditText);
		}

		KeyboardUtil.hideKeyboard(this, goalEditText);
		DateTimeUtils.applyDefaultLengthFilter(goalEditText);

		goalEditText.setText(initialText);

		goalEditText.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {

				// Only ACTION_DOWN submits, so one Enter press creates one draft; Enter is
				// consumed even for empty text, and all other keys pass through.
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					switch (keyCode) {
					case KeyEvent.KEYCODE_ENTER:

						String title = goalEditText.getText().toString();
						int titleLen = title.length();
						if (titleLen > 0) {
							submitGoalFromInput();

						}

						return true;
					default:
						break;
					}
				}
				return false;
			}

		});

		// DF mode keeps only the Enter key handler.
		if (!origin.equals(MODE_DF)) {
			setupEditorAction();
		}

		goalEditText.setText(initialText);

	}

	/**
	 * Sets the content view and header for the origin mode, then inflates mygoalfinder into
	 * llContainer. myLife, getStarted and yearlyGoals share one scaffold with a header background,
	 * a hidden action bar and the header done button; DF uses its own scaffold with the step
	 * number and the next bar. Any other origin finishes the activity and returns before
	 * inflating.
	 */
	public void applyLayoutForMode() {
		layoutId = R.layout.derstandard_scaffold;

		if ((origin.equals(MODE_MY_LIFE)) || (origin.equals(MODE_GET_STARTED))
				|| (origin.equals(MODE_YEARLY_GOALS))) {
			// header
			layoutId = R.layout.derstandard_scaffold;
			setContentView(R.layout.derstandard_scaffold);

			View ma = findViewById(R.id.mainll1);

			ma.setBackgroundResource(Settings.getHeaderBgRes());

			if (origin.equals(MODE_GET_STARTED)) {
				ma.setBackgroundResource(Settings.getOrangeButtonBackground());
			}

			View llactionbar = findViewById(R.id.llActionBar);
			llactionbar.setVisibility(View.GONE);

			if (origin.equals(MODE_YEARLY_GOALS)) {
				View iWantTo = findViewById(R.id.txtIWantTo);
				if (iWantTo != null) {
					iWantTo.setVisibility(View.GONE);
				}
			}

			confirmDfExit();
			setupReservedOne();
			setupReservedTwo();
			initMainButton();

		} else if (origin.equals(MODE_DF)) {
			layoutId = R.layout.df_scaffold;
			setContentView(R.layout.df_scaffold);
			HeaderStyler.setNumberingText(this, dfNumbering);
			confirmExit();

			prefs.logScreenView("MyGoalFinder");

		} else {
			finish();
			return;
		}
		LayoutInflater inflater = (LayoutInflater) this.getSystemService(this.LAYOUT_INFLATER_SERVICE);

		LinearLayout ll = (LinearLayout) findViewById(R.id.llContainer);
		// Clearing the container first keeps repeated onResume calls from stacking copies of the
		// layout.
		ll.removeAllViews();
		inflater.inflate(R.layout.mygoalfinder, ll);

		TextView myBullet = (TextView) findViewById(R.id.txtMyBullet);
		myBullet.setText(getString(R.string.GoalFinder));

		// Title text per mode and, for yearly goals, a size by screen class: 24sp on tablets, 16sp
		// on small screens, 20sp otherwise.
		if (origin.equals(MODE_GET_STARTED)) {
			myBullet.setText(getString(R.string.EnterYourGoals));
		} else if (origin.equals(MODE_YEARLY_GOALS)) {
			myBullet.setText(getString(R.string.Goals) + " " + cloudSync.getYearForGoals());
			if (DeviceUtils.isTablet(this)) {
				myBullet.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24.0f);
			} else if (DeviceUtils.isSmallScreen(this)) {
				myBullet.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0f);
			} else {
				myBullet.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20.0f);
			}
		}

		// getStarted and yearlyGoals drop the description texts and divider; the other modes
		// enlarge them to 16sp when the dialog header background preference is on.
		if (origin.equals(MODE_GET_STARTED) || origin.equals(MODE_YEARLY_GOALS)) {
			findViewById(R.id.txtDescription1).setVisibility(View.GONE);
			findViewById(R.id.txtDescription2).setVisibility(View.GONE);
			findViewById(R.id.txtDescription3).setVisibility(View.GONE);
			View s1 = findViewById(R.id.divider);
			s1.setVisibility(View.GONE);
		} else if (prefs.getDialogHeaderBackground()) {
			TextView tv1 = (TextView) findViewById(R.id.txtDescription1);
			TextView tv2 = (TextView) findViewById(R.id.txtDescription2);
			TextView tv3 = (TextView) findViewById(R.id.txtDescription3);

			tv1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0f);
			tv2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0f);
			tv3.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0f);

		}

		if (!origin.equals(MODE_DF))
			whitenTexts();

		// Draft list rows use this colour in every mode, DF included.
		textColor = Color.WHITE;

	}

	/**
	 * Each skip button moves one step forward through onSkipStep, carrying currentGoalTitle as the
	 * goal text.
	 */
	public void setupSkipButtons() {
		TextView btn = (TextView) findViewById(R.id.btnSkip1);
		btn.setText(getString(R.string.Skip));
		btn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				onSkipStep(1, currentGoalTitle);
			}
		});

		TextView btn2 = (TextView) findViewById(R.id.btnSkip2);
		btn.setText(getString(R.string.Skip));
		btn2.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				onSkipStep(2, currentGoalTitle);
			}
		});

		TextView btn3 = (TextView) findViewById(R.id.btnSkip3);
		btn.setText(getString(R.string.Skip));
		btn3.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				onSkipStep(3, currentGoalTitle);
			}
		});

	}

	/**
	 * Replaces the inherited main button image with the pale my-life icon chosen by the dialog
	 * header background preference.
	 */
	@Override
	public void initMainButton() {
		super.initMainButton();
		boolean showCornersoDialogs = prefs.getDialogHeaderBackground();

		int ic = Settings.getMylifePaleRes(showCornersoDialogs);
		mainButton.setImageResource(ic);

	}

	/**
	 * Hides the speech button in every mode.
	 */
	public void setupSpeakButton() {
		speakButton2 = (Button) findViewById(R.id.btnSpeakGoalFinder);

		speakButton2.setVisibility(View.GONE);
	}

	/**
	 * Opens Suggestions with category "Be" in getStarted mode and "Do" otherwise, unless cloudSync
	 * reports the feature as monetized, in which case the freemium screen opens instead.
	 */
	public void setupSuggestionsButton() {
		suggestionsButton = (LinearLayout) findViewById(R.id.btnSuggestions);

		int selectorId = EditViewHelper.getSelectorBackground();

		int id = R.drawable.bg_shape_app_alpha7_5corner;

		suggestionsButton.setBackgroundResource(id);

		ChoiceListener btnListener = new ChoiceListener() {

			@Override
			public void onChoice(Object choice) {

				if (!cloudSync.shouldMonetize(FeatureFlag.SUGGESTIONS)) {

					String category = "Do";
					if (origin.equals(MODE_GET_STARTED)) {
						category = "Be";

					}
					openSuggestions(category);
				} else {
					cloudSync.openFreemium();
				}

			}
		};
		suggestionsButton.setOnTouchListener(new TouchFeedbackListener(btnListener, id, selectorId));

	}

	/**
	 * Same styling, length filter and Enter handling as the goal input, except that Enter adds a
	 * subgoal of goalId. Focus is requested and the keyboard then hidden.
	 */
	public void setupChopperEditText(final String goalId) {

		boolean useImage = !origin.equals(MODE_DF);
		if (useImage) {
			EditViewHelper.styleEditText(chopperEditText);
		}

		DateTimeUtils.applyDefaultLengthFilter(chopperEditText);

		chopperEditText.setText("");

		chopperEditText.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {

				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					switch (keyCode) {
					case KeyEvent.KEYCODE_ENTER:

						// save
						String goalTitle = chopperEditText.getText().toString();
						int goalLen = goalTitle.length();
						if (goalLen > 0) {
							addChopperSubgoal(goalTitle, goalId);
						}

						return true;
					default:
						break;
					}
				}
				return false;
			}
		});

		chopperEditText.requestFocus();
		KeyboardUtil.hideKeyboard(this, chopperEditText);

	}

	/**
	 * Moves past a step without saving: step 1 shows subgoal entry for the given text (viewState
	 * 2), step 2 shows the deadline step for the title already in the unrealistic-goal text
	 * (viewState 3), and step 3 skips the deadline, opening the chopper for the current row or, in
	 * getStarted mode, returning to the draft list. Other step numbers do nothing.
	 */
	public void onSkipStep(int step, String deadline) {
		if (step == 1) {
			showSubgoalEntry(false, deadline);
			viewState = 2;

		} else if (step == 2) {
			showDeadlineStep(false);
			viewState = 3;
		} else if (step == 3) {
			goalEditText.setText("");

			if (!origin.equals(MODE_GET_STARTED)) {
				showChopperView(currentGoalTitle, currentRowId);
			} else {
				resetChopperInput();
			}
		}
	}

	/**
	 * Android calls this before the next onResume, so the fields set here are what loadSettings
	 * sees. Codes 1234 and 152 carry speech results; 5 comes back from EditGoal and marks a
	 * pending goal so its chopper reopens; 6 comes back from Suggestions with the chosen text and
	 * the state openSuggestions sent, and sets resumingFromResult so a draft is created from that
	 * text.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 1234 && resultCode == RESULT_OK) {
			ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);

			// A RESULT_OK speech result is expected to carry EXTRA_RESULTS; its list becomes an
			// array for the chooser.
			showSpeechSuggestions(matches.toArray(new String[matches.size()]));

		} else if (requestCode == 152 && resultCode == RESULT_OK) {

			ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);

			showSpeechSuggestions2(matches.toArray(new String[matches.size()]));
		} else if (requestCode == 5 && resultCode == RESULT_OK) {
			if (data != null) {
				hasPendingGoal = true;
				currentRowId = data.getStringExtra("for_goalchopper_rowid");
				currentGoalTitle = data.getStringExtra("for_goalchopper_title");
			}
		} else if (requestCode == 6 && resultCode == RESULT_OK) {
			if (data != null) {
				String result = "";

				Bundle extras = data.getExtras();
				if (data.hasExtra("text")) {
					result = extras.getString("text");
					currentGoalTitle = result;
				}

				if (data.hasExtra("origin")) {
					origin = extras.getString("origin");
				}

				if (data.hasExtra("dfNumbering")) {
					dfNumbering = extras.getString("dfNumbering");

				}

				if (data.hasExtra("currentRowId")) {
					currentRowId = extras.getString("currentRowId");
					data.removeExtra(currentRowId);
				}

				if (data.hasExtra("intState")) {
					viewState = (int) extras.getInt("intState");
				}
				resumingFromResult = true;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);

	}

	/**
	 * Back finishes directly, skipping the DF hand-off in openDfOrFinish.
	 */
	@Override
	public void onBackPressed() {
		this.finish();
	}

	/**
	 * Only sets the orientation and an initial content view; the real layout and state are built
	 * by loadSettings on each resume.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setRequestedOrientation(prefs.getOrientationCode());
		setContentView(R.layout.derstandard_scaffold);

	}

	@Override
	public void onPause() {
		super.onPause();
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

	/**
	 * Every resume rebuilds the whole screen through loadSettings.
	 */
	@Override
	public void onResume() {
		super.onResume();
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		loadSettings();

	}

	/**
	 * Hides all goal-finder sections and appends the goalchopper layout into the chopper
	 * container, which resetChopperInput later clears. It shows goalTitle, binds the add, skip and
	 * Enter handlers and loads existing subgoal rows, all keyed on currentRowId rather than
	 * goalId; goalId is used only by the edit button, which opens EditGoal.
	 */
	public void showChopperView(String goalTitle, final String goalId) {

		chopperContainer.setVisibility(View.VISIBLE);
		topLayout.setVisibility(View.VISIBLE);

		section2a.setVisibility(View.GONE);
		section2.setVisibility(View.GONE);
		section2b.setVisibility(View.GONE);
		section3.setVisibility(View.GONE);
		section3b.setVisibility(View.GONE);
		section4.setVisibility(View.GONE);
		section4b.setVisibility(View.GONE);
		editTextLayout.setVisibility(View.GONE);
		goalList.setVisibility(View.GONE);

		// The layout is added to the container, so resetChopperInput must clear it before the next
		// call; with two copies the lookups below would find the first one.
		View chopperLayout = View.inflate(this, R.layout.goalchopper, chopperContainer);

		if (origin.equals(MODE_DF)) {
			chopperLayout.setBackgroundResource(R.drawable.gradient_royal_blue1);
		}

		TextView chopperMyGoal = (TextView) findViewById(R.id.myGoalChopper);

		View llChopperGoal = findViewById(R.id.llMyGoalForChopper);
		final ImageView editChopperGoalBtn = (ImageView) findViewById(R.id.imgEditGoalInChopper);

		llChopperGoal.setVisibility(View.VISIBLE);

		TextView chopperGoalText = (TextView) findViewById(R.id.txtMyGoalForChopper);
		chopperGoalText.setText(goalTitle);

		chopperMyGoal.setText(getString(R.string.GoalChopper));

		TextView chopperInstruction1 = (TextView) findViewById(R.id.myGoalChopperInstruction1);
		chopperInstruction1.setText(getString(R.string.Divideyourgoalintosmallerpieces));
		TextView chopperInstruction2 = (TextView) findViewById(R.id.myGoalChopperInstruction2);
		chopperInstruction2.setText(getString(R.string.WhatAreTheNecessarySteps));

		setTextWhite(chopperGoalText);
		setTextWhite(chopperMyGoal);
		setTextWhite((TextView) findViewById(R.id.btnSkip5));
		setTextWhite(chopperInstruction1);
		setTextWhite(chopperInstruction2);
		setTextWhite(chopperGoalText);

		View v = findViewById(R.id.rlChopperHeader);
		v.setBackgroundResource(R.drawable.bg_shape_app_alpha5);

		llChopperGoal.setBackgroundResource(R.drawable.bg_shape_app_alpha5);

		hideDividers();

		Button chopperDoneButton = (Button) findViewById(R.id.btnGoalChopperDone);
		// The done button stays hidden until addChopperRow adds the first subgoal row.
		chopperDoneButton.setVisibility(View.GONE);

		chopperEditText = (EditText) findViewById(R.id.editTextGoalChopper);

		setupAddChopperButton(currentRowId);

		setupSkipFiveButton();

		setupChopperEditText(currentRowId);

		// Load already created rows from db
		loadChopperRows(currentRowId);

		KeyboardUtil.hideKeyboard(this, goalEditText);

		// Pressed image on touch down and normal image on any other event; only ACTION_UP clears
		// the goal input and opens EditGoal, whose result with code 5 brings the chopper back on
		// resume.
		editChopperGoalBtn.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {

				if (event.getAction() == MotionEvent.ACTION_DOWN) {

					int editPress = R.drawable.btn_edit_pressed;
					editChopperGoalBtn.setImageResource(editPress);
				} else {

					int edit = R.drawable.btn_edit;
					editChopperGoalBtn.setImageResource(edit);
					if (event.getAction() == MotionEvent.ACTION_UP) {
						goalEditText.setText("");
						openEditGoal(goalId);
					}
				}
				return true;
			}

		});

	}

	/**
	 * Sends origin, view state, current row and, for DF, the step number so that the Suggestions
	 * result with request code 6 can restore them.
	 */
	public void openSuggestions(String category) {
		Intent i = new Intent(this, Suggestions.class);
		Bundle extras = new Bundle();
		extras.putString("suggestionsParent", "myGoalFinder");

		extras.putString("suggestionsCategory", category);

		extras.putString("origin", origin);

		extras.putInt("intState", viewState);

		extras.putString("currentRowId", currentRowId);

		if (origin.equals(MODE_DF)) {
			extras.putString("dfNumbering", dfNumbering);
		}

		i.putExtras(extras);

		startActivityForResult(i, 6);

	}

	/**
	 * Shows the input step and lists up to 100 "draft1" goals, each as a tappable row that makes
	 * it current and opens its chopper, or in getStarted mode returns to this list. The list
	 * becomes visible only when at least one row is added.
	 */
	public void loadDraftList() {

		topLayout.setVisibility(View.VISIBLE);
		section2a.setVisibility(View.GONE);
		section2.setVisibility(View.GONE);
		section2b.setVisibility(View.GONE);
		section3.setVisibility(View.GONE);
		section3b.setVisibility(View.GONE);
		section4.setVisibility(View.GONE);
		section4b.setVisibility(View.GONE);
		editTextLayout.setVisibility(View.VISIBLE);
		goalList.setVisibility(View.GONE);
		suggestionsButton.setVisibility(View.VISIBLE);

		String goalType = "draft1";
		final Cursor cursor = database.getNewGoals(goalType);
		final int columnIndexGoalTitle = cursor.getColumnIndex("title");
		int columnIndexRowId = cursor.getColumnIndex("_id");
		goalList.removeAllViewsInLayout();

		String title = "";
		String rowId = "";
		cursor.moveToFirst();
		// The loop bound caps the list at 100 rows; a shorter cursor just stops adding.
		for (int i = 0; i < 100; i++) {
			if (!cursor.isAfterLast()) {

				title = cursor.getString(columnIndexGoalTitle);
				rowId = cursor.getString(columnIndexRowId);

				LinearLayout ll = new LinearLayout(this);

				TextView goalTitle = new TextView(this);
				goalTitle.setText(title);
				goalTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
				goalTitle.setPadding(5, 2, 5, 2);
				goalTitle.setTextColor(textColor);
				ll.addView(goalTitle);

				goalList.addView(ll);

				// Final copies let each row's listener keep its own id and title.
				final String goalid = rowId;
				final String goaltitle = title;
				ll.setOnClickListener(new View.OnClickListener() {

					public void onClick(View view) {

						currentRowId = goalid;
						currentGoalTitle = goaltitle;

						if (!origin.equals(MODE_GET_STARTED)) {
							showChopperView(currentGoalTitle, currentRowId);
						} else {
							resetChopperInput();
						}
					}
				});

				goalList.setVisibility(View.VISIBLE);

				cursor.moveToNext();

			}

		}
		cursor.close();

	}

	/**
	 * Shows the second section for goaltitle and inserts it as a "draft1" goal in the long-term
	 * list whatever the mode, making it current and pushing it to the cloud.
	 */
	public void showLongTermGoal(String goaltitle) {

		topLayout.setVisibility(View.VISIBLE);
		section2a.setVisibility(View.VISIBLE);
		section2.setVisibility(View.VISIBLE);
		section2b.setVisibility(View.GONE);
		section3.setVisibility(View.GONE);
		section3b.setVisibility(View.GONE);
		section4.setVisibility(View.GONE);
		section4b.setVisibility(View.GONE);
		editTextLayout.setVisibility(View.VISIBLE);
		goalList.setVisibility(View.GONE);
		suggestionsButton.setVisibility(View.GONE);

		String goalType = "draft1";
		String starDate = "";

		String listtitle = getString(R.string.LongTermGoals);
		int importance = 0;
		int changeInterval = 1;
		int recommendedRepetitions = Integer.parseInt("0");
		long goalId = database.insertGoal(goaltitle, starDate, goalType, listtitle, importance, changeInterval,
				recommendedRepetitions);

		myGoalText.setText(goaltitle);
		goalEditText.setText("");
		scrollView.fullScroll(ScrollView.FOCUS_DOWN);
		currentRowId = Long.toString(goalId);

		KeyboardUtil.hideKeyboard(this, goalEditText);
		cloudSync.pushCloudChange(currentRowId, CloudSync.SyncTable.GOALS);

	}

	/**
	 * Shows the third section for goaltitle; with saveToDb the current row is first renamed to
	 * goaltitle and the change pushed.
	 */
	public void showSubgoalEntry(boolean saveToDb, String goaltitle) {
		topLayout.setVisibility(View.VISIBLE);
		section2a.setVisibility(View.GONE);
		section2.setVisibility(View.GONE);
		section2b.setVisibility(View.VISIBLE);
		section3.setVisibility(View.VISIBLE);
		section3b.setVisibility(View.GONE);
		section4.setVisibility(View.GONE);
		section4b.setVisibility(View.GONE);
		editTextLayout.setVisibility(View.VISIBLE);
		goalList.setVisibility(View.GONE);
		suggestionsButton.setVisibility(View.GONE);

		myGoalText.setText(goaltitle);
		if (saveToDb) {
			database.updateGoalTitle(goaltitle, currentRowId);
			cloudSync.pushCloudChange(currentRowId, CloudSync.SyncTable.GOALS);
		}

		myGoalUnrealisticText.setText(goaltitle);
		goalEditText.setText("");
		scrollView.scrollTo(0, scrollView.getBottom());

		KeyboardUtil.hideKeyboard(this, goalEditText);
	}

	@Override
	public void openEditGoal(String goalId) {
		Intent i = new Intent(MyGoalFinder.this, EditGoal.class);
		Bundle extras = new Bundle();
		extras.putString("RowId", goalId);

		if (!origin.equals(MODE_DF)) {
			extras.putString("origin", "GoalChopper");
		}

		i.putExtras(extras);

		startActivityForResult(i, 5);
	}

	/**
	 * Set by an EditGoal result; keeps readIntentExtras2 from overwriting currentRowId and makes
	 * loadSettings reopen the chopper for that row, unless the row's status is no longer
	 * "newGoal".
	 */
	boolean hasPendingGoal;

	/**
	 * Shows the deadline sections. With useInputAsGoal the input text becomes the current row's
	 * title and is pushed; otherwise the title comes from the unrealistic-goal text. The bar
	 * resets to defaultSeekProgress and the label is set directly, because on the first call
	 * setProgress runs before the listener is attached. Year, month and day reset to today for the
	 * date picker.
	 */
	public void showDeadlineStep(boolean useInputAsGoal) {
		topLayout.setVisibility(View.VISIBLE);
		section2a.setVisibility(View.GONE);
		section2.setVisibility(View.GONE);
		section2b.setVisibility(View.GONE);
		section3.setVisibility(View.GONE);
		section3b.setVisibility(View.VISIBLE);
		section4.setVisibility(View.VISIBLE);
		section4b.setVisibility(View.VISIBLE);
		editTextLayout.setVisibility(View.GONE);
		goalList.setVisibility(View.GONE);
		suggestionsButton.setVisibility(View.GONE);

		String goaltitle = "";
		if (useInputAsGoal) {
			goaltitle = goalEditText.getText().toString();
			// store subgoal in DB
			database.updateGoalTitle(goaltitle, currentRowId);
			cloudSync.pushCloudChange(currentRowId, CloudSync.SyncTable.GOALS);
		} else {
			goaltitle = myGoalUnrealisticText.getText().toString();

		}
		myGoalSpecificText.setText(goaltitle);
		goalEditText.setText("");

		// Max 13 gives 14 positions, matching the 14 cases in the listener and in
		// saveDeadlineGoal.
		deadlineSeekBar.setMax(13);
		deadlineSeekBar.setProgress(defaultSeekProgress);
		deadlineText.setText(getString(R.string.DeadlineIn) + " 6 " + getString(R.string.months));
		useSeekDeadline = true;

		deadlineSeekBar.setOnSeekBarChangeListener(deadlineSeekListener);

		TextView pickDatePrompt = (TextView) findViewById(R.id.txtDatePicker);
		pickDatePrompt.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				showDatePicker();
			}
		});

		final Calendar calendar = Calendar.getInstance();

		year = calendar.get(Calendar.YEAR);
		month = calendar.get(Calendar.MONTH);
		day = calendar.get(Calendar.DAY_OF_MONTH);
		setupOkButton();

		KeyboardUtil.hideKeyboard(this, goalEditText);
		scrollView.scrollTo(0, scrollView.getBottom());

	}

	/**
	 * Turns the chosen deadline into a UTC timestamp for the current row, pushes it and opens the
	 * chopper. With the seek bar, the step maps to a day count added to the current date, for
	 * example progress 9 gives step 10 and 180 days; with a picked date, year, month and day are
	 * formatted with fixed time arguments. Both use the pattern yyyy-MM-dd HH:mm:ss before
	 * reformatDateStringUtc.
	 */
	public void saveDeadlineGoal() {
		String goaltitle = myGoalSpecificText.getText().toString();
		String deadline = "";
		if (useSeekDeadline) {
			int progress = deadlineSeekBar.getProgress() + 1;
			int days = 7;
			switch (progress) {
			case 1:
			case 2:
				days = 7;
				break;
			case 3:
			case 4:
				days = 14;
				break;
			case 5:
			case 6:
				days = 30;
				break;
			case 7:
			case 8:
				days = 60;
				break;
			case 9:
			case 10:
				days = 180;
				break;
			case 11:
			case 12:
				days = 270;
				break;
			case 13:
			case 14:
				days = 365;
				break;
			default:
				// Falls back to the six-month value for any step outside 1..14.
				days = 180;
				break;
			}

			String currentDate = DateTimeUtils
					.formatCurrentDate("yyyy-MM-dd HH:mm:ss", false);

			deadline = DateTimeUtils.addDaysToDate(days, currentDate, "yyyy-MM-dd HH:mm:ss");

		} else {
			final String pattern = "yyyy-MM-dd HH:mm:ss";

			deadline = DateTimeUtils.formatWithMinuteOffset(year, month, day, 10, 0, 0, 0,
					pattern);
		}
		String utcdeadline = DateTimeUtils.reformatDateStringUtc(deadline,
				"yyyy-MM-dd HH:mm:ss");

		database.updateGoalDeadline(utcdeadline, currentRowId);

		cloudSync.pushCloudChange(currentRowId, CloudSync.SyncTable.GOALS);

		KeyboardUtil.hideKeyboard(this, goalEditText);

		showChopperView(goaltitle, currentRowId);
	}

	/**
	 * Step marker: 0 at the draft list, 2 after the long-term goal step, 3 after the subgoal step;
	 * sent to Suggestions as intState and restored from its result.
	 */
	int viewState;
	int lastViewState;

	/**
	 * Rebuilds the screen on every resume in a fixed order: intent extras, layout, inherited
	 * settings, view binding, listeners, draft list. It then settles the starting title from the
	 * intent text, a pending goal or empty, restores the intState step, creates a draft when
	 * intent text or a Suggestions result arrived, and opens the chopper for a pending goal.
	 */
	@Override
	public void loadSettings() {
		prefs.logScreenView("MyGoalFinder");

		viewState = 0;
		lastViewState = 0;

		defaultSeekProgress = 9;

		// Origin must be read before the layout is chosen, and the layout must exist before
		// bindViews looks up its views.
		readIntentExtras2();
		applyLayoutForMode();

		super.loadSettings();

		if (!origin.equals(MODE_DF)) {
			ViewUtils.setHorizontalMargins(findViewById(R.id.btnBack),
					findViewById(R.id.llHolder_goalfinder), prefs, this);
		}

		bindViews();

		setupSkipButtons();

		setupEditText();
		setupAddGoalButton();
		setupSuggestionsButton();

		setupGetStartedDone();
		setupSpeakButton();
		setupReservedTwo();
		setupReservedOne();
		hideDividers();

		loadDraftList();
		suppressKeyboardOnTouch(goalEditText);

		// initial string value
		if (!resumingFromResult) {
			if (getIntent().hasExtra("text")) {
				Bundle extras = getIntent().getExtras();
				initialText = extras.getString("text");
				currentGoalTitle = initialText;
				hasIntentText = true;

				// Removing the extra makes the intent text count once, so later resumes do not
				// create another draft from it.
				getIntent().removeExtra("text");
			} else if (hasPendingGoal) {
				// A pending goal is kept only while its row still has status "newGoal"; otherwise
				// the chopper is not reopened and the title is cleared.
				boolean isNewGoal = database.getGoalStatus(currentRowId).equals("newGoal");
				if (!isNewGoal) {
					hasPendingGoal = false;
					currentGoalTitle = "";
				}
			} else {
				currentGoalTitle = "";
			}
		}

		// intState 0 refills the input with the title, 1 shows the long-term goal step for
		// initialText, which inserts a row, and 2 shows subgoal entry; other values leave the
		// draft list.
		if (getIntent().hasExtra("intState")) {
			Bundle extras = getIntent().getExtras();
			int savedState = extras.getInt("intState");
			savedIntState = savedState;
			if (savedState == 0) {
				viewState = 0;
				loadDraftList();
				goalEditText.setText(currentGoalTitle);
			} else if (savedState == 1) {
				lastViewState = 1;
				showLongTermGoal(initialText);
				viewState = 2;

			} else if (savedState == 2) {
				lastViewState = 2;
				showSubgoalEntry(false, currentGoalTitle);
				viewState = 3;

			}
		}

		// The pass that reads the intent text, and each return with a result, creates a new draft
		// row from currentGoalTitle.
		if (hasIntentText || resumingFromResult) {
			createDraftGoal(currentGoalTitle);
			hasIntentText = false;
		}

		myGoalUnrealisticText.setText(currentGoalTitle);
		myGoalText.setText(currentGoalTitle);

		// Runs after the draft handling so the chopper for the EditGoal result is the view left on
		// screen.
		if (hasPendingGoal) {
			hasPendingGoal = false;
			showChopperView(currentGoalTitle, currentRowId);
		}

		// Cleared so that only the resume right after a Suggestions result takes that path.
		resumingFromResult = false;
	}

	/**
	 * Lists recognised phrases in a dialog; the choice arrives as an Integer index into words, and
	 * that phrase is appended to the goal input rather than replacing it.
	 */
	public void showSpeechSuggestions2(final String[] words) {

		final ItemsDialog dialog = new ItemsDialog(this);

		ChoiceListener lis = new ChoiceListener() {

			@Override
			public void onChoice(Object choice) {

				Integer index = (Integer) choice;
				String word = words[index.intValue()];

				goalEditText.append(word);
				dialog.dismiss();
			}
		};

		String t = getString(R.string.DidYouMean);

		dialog.create(t, words, lis).show();

	}

}
