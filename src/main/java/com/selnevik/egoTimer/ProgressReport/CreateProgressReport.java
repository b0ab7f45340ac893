/*
 * Activity that creates a progress report attached to a parent row named by the PARENT_ROWID and
 * PARENT_TABLE_TYPE intent extras. onCreate inflates the layout and opens the database, and every
 * onResume runs initialize to rebuild the report, load the parent title, bind views, wire
 * listeners and apply theme styling. The picker dialogs pass the tapped label to the on*Selected
 * handlers, which map it to ProgressReport constants and refresh the matching button. saveReport
 * takes the type from the checked radio, fills the text fields, inserts the row, pushes a cloud
 * change, counts the usage and returns RESULT_OK.
 */
package com.selnevik.egoTimer.ProgressReport;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.dialog.ItemsDialog;
import app.ui.EditViewHelper;
import app.ui.KeyboardUtil;
import app.ui.TouchFeedbackListener;
import app.ui.ViewUtils;
import app.util.AppSettings;
import app.util.DateTimeUtils;

import com.selnevik.egoTimer.AppController;
import com.selnevik.egoTimer.EgoTimerDatabase;
import com.selnevik.egoTimer.Settings;
import com.selnevik.egoTimerPlus.R;

import app.callback.Callback;

public class CreateProgressReport extends Activity {

	/**
	 * The report being edited; initialize reassigns it from the intent extras on every resume.
	 */
	ProgressReport pr;
	EgoTimerDatabase dataStore = null;
	/**
	 * Intent extra keys; both must be present or the activity closes.
	 */
	public static String PARENT_ROWID = "PARENT_ROWID";
	public static String PARENT_TABLE_TYPE = "PARENT_TABLE_TYPE";

	RadioButton numberRadio, checkboxRadio, percentageRadio;

	EditText txtNumber;
	EditText txtDescription;
	TextView btnInterval;
	TextView btnInterval2;
	TextView btnIntervalType;
	View llNumber;
	TextView btnEnddate;
	/**
	 * Normal and pressed background resources handed to each picker button's
	 * TouchFeedbackListener.
	 */
	int buttonColor = EditViewHelper.getAlphaBackground();
	int buttonPressedColor = EditViewHelper.getSelectorBackground();
	AppSettings reportHelper;

	@Override
	public void onBackPressed() {
		// Closes without calling setResult, so the caller receives the default RESULT_CANCELED.
		finish();

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init00();
	}

	private void init00() {
		setContentView(R.layout.progress_report_create);
		View mainll = findViewById(R.id.mainll1);
		mainll.setBackgroundResource(Settings.getSettingsBackground());

		// The database is opened once here, and both the resume-time setup and saveReport rely on
		// it.
		dataStore = new EgoTimerDatabase(this);
		dataStore.open();
		reportHelper = new AppSettings(this, dataStore);
		View sv = findViewById(R.id.scrollView1);
		ViewUtils.setHorizontalMargins(null, sv, reportHelper, this);

	}

	@Override
	public void onResume() {
		super.onResume();

		// Runs on every resume, not only the first, so views are rebound, listeners replaced and
		// pr rebuilt each time the screen comes back.
		initialize();
	}

	/* applySettings */
	private void init05() {

		EditViewHelper.styleSecondaryText((TextView) findViewById(R.id.txtTitle));
		EditViewHelper.styleSecondaryText((TextView) findViewById(R.id.txtHeader));
		EditViewHelper.styleSecondaryText((TextView) findViewById(R.id.txtType));
		EditViewHelper.styleSecondaryText((TextView) findViewById(R.id.radioTypeNumber));
		EditViewHelper.styleSecondaryText((TextView) findViewById(R.id.radioTypeCheckbox));
		EditViewHelper.styleSecondaryText((TextView) findViewById(R.id.radioTypePercentage));

		EditViewHelper.styleTextViewAlt(btnIntervalType);
		EditViewHelper.styleTextViewAlt(btnInterval);
		EditViewHelper.styleTextViewAlt(btnInterval2);

		EditViewHelper.styleTextViewAlt((TextView) findViewById(R.id.btnSubmit));

		EditViewHelper.styleTextField(txtDescription);
		EditViewHelper.styleTextField(txtNumber);
		
		txtDescription.setHintTextColor(ContextCompat.getColor(this, R.color.LightGrey2));
		txtNumber.setHintTextColor(ContextCompat.getColor(this, R.color.LightGrey3));

		// Themes 3 and 6 get an underline background, and theme 3 also forces white text (-1 is
		// opaque white in ARGB). Other themes use the standard edit-text style.
		boolean transparentEditText = Settings.theme == 3 || Settings.theme == 6;
		if (transparentEditText) {
			txtDescription.setBackgroundResource(Settings.getEditTextUnderlineDrawable());
			txtNumber.setBackgroundResource(Settings.getEditTextUnderlineDrawable());

			if (Settings.theme == 3) {
				txtNumber.setTextColor(-1);
				txtDescription.setTextColor(-1);
			}

		} else {
			EditViewHelper.styleEditText(txtDescription);
			EditViewHelper.styleEditText(txtNumber);
		}

	}

	/* Load Parent Title */
	private void init02() {

		String parentId = pr.parent;

		// A blank parent id closes the screen; otherwise the title is loaded from the database
		// through pr.loadTitle before it is shown.
		if (DateTimeUtils.isNotEmpty(parentId)) {
			pr.loadTitle(dataStore);
			TextView txtT = (TextView) findViewById(R.id.txtTitle);
			txtT.setText(pr.title);
			txtT.setTypeface(ViewUtils.getRobotoMedium(this));
			txtT = (TextView) findViewById(R.id.txtHeader);
			txtT.setTypeface(ViewUtils.getRobotoMedium(this));

		} else {
			finish();
		}
	}

	/* Processing Intent Data */
	private void init03() {

		Intent i = getIntent();
		if (i.hasExtra(PARENT_ROWID) && i.hasExtra(PARENT_TABLE_TYPE)) {
			pr = ProgressReport.create(i.getStringExtra(PARENT_ROWID), i.getStringExtra(PARENT_TABLE_TYPE));
		} else {
			finish();

		}

	}

	private void init01() {

		numberRadio = (RadioButton) findViewById(R.id.radioTypeNumber);
		checkboxRadio = (RadioButton) findViewById(R.id.radioTypeCheckbox);
		percentageRadio = (RadioButton) findViewById(R.id.radioTypePercentage);

		txtNumber = (EditText) findViewById(R.id.editTextNumber);
		txtDescription = (EditText) findViewById(R.id.editTextDescription);
		btnInterval = (TextView) findViewById(R.id.btnInterval);
		btnInterval2 = (TextView) findViewById(R.id.btnInterval2);
		btnIntervalType = (TextView) findViewById(R.id.btnIntervalType);
		btnEnddate = (TextView) findViewById(R.id.btnEnddate);
		llNumber = (View) findViewById(R.id.llNumber);
		txtDescription.setHint(getString(R.string.Details));

	}

	/**
	 * Order matters: init03 creates pr, init02 reads pr.parent, init01 binds views that init08
	 * and init05 use. finish() only schedules the close, so the steps after it still run.
	 */
	private void initialize() {

		init03();
		init02();
		init01();
		init08();
		init05();

		KeyboardUtil.disableKeyboardUntilTouched(txtDescription);
	}

	/**
	 * Choices are matched against the same localized strings the picker shows; a label matching
	 * none leaves actionType unchanged.
	 */
	private void onNumberTypeSelected(String m) {

		if (m.equals(getString(R.string.ProgressNumberTypeAtLeast))) {
			pr.actionType = ProgressReport.ACTION_AT_LEAST;
		} else if (m.equals(getString(R.string.ProgressNumberTypeExactly))) {
			pr.actionType = ProgressReport.INTERVAL_EXACTLY;
		} else if (m.equals(getString(R.string.ProgressNumberTypeNotMoreThan))) {
			pr.actionType = ProgressReport.ACTION_NOT_MORE_THAN;
		}

		refreshNumberTypeButton();
	}

	/**
	 * Only the four per-period intervals can be chosen here; NO_INTERVAL comes only from the
	 * frequency picker.
	 */
	private void onIntervalPerSelected(String m) {

		if (m.equals(getString(R.string.PerDay))) {
			pr.actionInterval = ProgressReport.INTERVAL_DAY;
		} else if (m.equals(getString(R.string.PerWeek))) {
			pr.actionInterval = ProgressReport.INTERVAL_WEEK;
		} else if (m.equals(getString(R.string.PerMonth))) {
			pr.actionInterval = ProgressReport.INTERVAL_MONTH;
		} else if (m.equals(getString(R.string.PerYear))) {
			pr.actionInterval = ProgressReport.INTERVAL_YEAR;
		}

		refreshIntervalButton();

	}

	private void onIntervalSelected(String m) {

		if (m.equals(getString(R.string.Daily))) {
			pr.actionInterval = ProgressReport.INTERVAL_DAY;
		} else if (m.equals(getString(R.string.Weekly))) {
			pr.actionInterval = ProgressReport.INTERVAL_WEEK;
		} else if (m.equals(getString(R.string.Monthly))) {
			pr.actionInterval = ProgressReport.INTERVAL_MONTH;
		} else if (m.equals(getString(R.string.EveryYear))) {
			pr.actionInterval = ProgressReport.INTERVAL_YEAR;
		} else if (m.equals(getString(R.string.NoInterval))) {
			pr.actionInterval = ProgressReport.NO_INTERVAL;
			pr.type = ProgressReport.TYPE_CHECKBOX;
			updateTypeSelection();
		}

		refreshFrequencyButton();

		updateNumberVisibility();

	}

	private void updateNumberVisibility() {

		// With no interval only the percentage radio stays visible, and it is checked. INVISIBLE
		// rather than GONE keeps the other radios' space in the layout.
		if (pr.actionInterval.equals(ProgressReport.NO_INTERVAL)) {
			percentageRadio.setVisibility(View.VISIBLE);
			numberRadio.setVisibility(View.INVISIBLE);
			checkboxRadio.setVisibility(View.INVISIBLE);
			percentageRadio.setChecked(true);
		} else {
			percentageRadio.setVisibility(View.VISIBLE);
			numberRadio.setVisibility(View.VISIBLE);
			checkboxRadio.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * Each call replaces the touch listener and relabels the button from pr.actionInterval. For
	 * NO_INTERVAL it hides this button and shows btnInterval2 instead.
	 */
	private void refreshIntervalButton() {
		EditViewHelper.styleSecondaryText(btnInterval);
		btnInterval.setOnTouchListener(new TouchFeedbackListener(new Callback() {
			@Override
			public void onCallback(Object args) {
				showPerPicker();
			}
		}, buttonColor, buttonPressedColor));
		if (pr.actionInterval.equals(ProgressReport.INTERVAL_DAY)) {
			btnInterval.setText(getString(R.string.PerDay));
		} else if (pr.actionInterval.equals(ProgressReport.INTERVAL_WEEK)) {
			btnInterval.setText(getString(R.string.PerWeek));
		} else if (pr.actionInterval.equals(ProgressReport.INTERVAL_MONTH)) {
			btnInterval.setText(getString(R.string.PerMonth));
		} else if (pr.actionInterval.equals(ProgressReport.INTERVAL_YEAR)) {
			btnInterval.setText(getString(R.string.PerYear));
		} else if (pr.actionInterval.equals(ProgressReport.NO_INTERVAL)) {
			btnInterval.setVisibility(View.GONE);
			btnInterval2.setVisibility(View.VISIBLE);
			refreshFrequencyButton();
		}
	}

	private void refreshFrequencyButton() {
		EditViewHelper.styleSecondaryText(btnInterval2);

		btnInterval2.setOnTouchListener(new TouchFeedbackListener(new Callback() {
			@Override
			public void onCallback(Object args) {
				showIntervalPicker();
			}
		}, buttonColor, buttonPressedColor));

		if (pr.actionInterval.equals(ProgressReport.INTERVAL_DAY)) {
			btnInterval2.setText(getString(R.string.Daily));
		} else if (pr.actionInterval.equals(ProgressReport.INTERVAL_WEEK)) {
			btnInterval2.setText(getString(R.string.Weekly));

		} else if (pr.actionInterval.equals(ProgressReport.INTERVAL_MONTH)) {
			btnInterval2.setText(getString(R.string.Monthly));

		} else if (pr.actionInterval.equals(ProgressReport.INTERVAL_YEAR)) {
			btnInterval2.setText(getString(R.string.EveryYear));

		} else if (pr.actionInterval.equals(ProgressReport.NO_INTERVAL)) {
			btnInterval2.setText(getString(R.string.NoInterval));
		}
	}

	private void refreshNumberTypeButton() {
		EditViewHelper.styleSecondaryText(btnIntervalType);

		btnIntervalType.setOnTouchListener(new TouchFeedbackListener(new Callback() {
			@Override
			public void onCallback(Object args) {
				showNumberTypePicker();
			}
		}, buttonColor, buttonPressedColor));

		// pr.actionType must be non-null for these equals calls; a value matching none leaves the
		// label as it was.
		if (pr.actionType.equals(ProgressReport.ACTION_AT_LEAST)) {
			btnIntervalType.setText(getString(R.string.ProgressNumberTypeAtLeast));
		} else if (pr.actionType.equals(ProgressReport.INTERVAL_EXACTLY)) {
			btnIntervalType.setText(getString(R.string.ProgressNumberTypeExactly));
		} else if (pr.actionType.equals(ProgressReport.ACTION_NOT_MORE_THAN)) {
			btnIntervalType.setText(getString(R.string.ProgressNumberTypeNotMoreThan));
		}

	}

	private void setupRadioListeners() {

		checkboxRadio.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				pr.type = ProgressReport.TYPE_CHECKBOX;
				updateTypeSelection();

			}
		});
		numberRadio.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				pr.type = ProgressReport.TYPE_NUMBER;
				updateTypeSelection();

			}
		});
		percentageRadio.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				pr.type = ProgressReport.TYPE_PERCENTAGE;
				updateTypeSelection();

			}
		});

		updateTypeSelection();
	}

	/**
	 * The number type shows the limit field and the per-period button and hides the frequency
	 * button; checkbox and percentage do the reverse. Any other type changes nothing.
	 */
	private void updateTypeSelection() {

		if (pr.type.equals(ProgressReport.TYPE_CHECKBOX)) {
			numberRadio.setChecked(false);
			checkboxRadio.setChecked(true);
			percentageRadio.setChecked(false);

			llNumber.setVisibility(View.GONE);
			btnInterval2.setVisibility(View.VISIBLE);
			refreshFrequencyButton();

		} else if (pr.type.equals(ProgressReport.TYPE_NUMBER)) {
			numberRadio.setChecked(true);
			checkboxRadio.setChecked(false);
			percentageRadio.setChecked(false);

			llNumber.setVisibility(View.VISIBLE);
			btnInterval2.setVisibility(View.GONE);
			refreshIntervalButton();

		} else if (pr.type.equals(ProgressReport.TYPE_PERCENTAGE)) {
			numberRadio.setChecked(false);
			checkboxRadio.setChecked(false);
			percentageRadio.setChecked(true);

			llNumber.setVisibility(View.GONE);
			btnInterval2.setVisibility(View.VISIBLE);
			refreshFrequencyButton();
		}

	}

	private void setupSubmitButton() {

		View btnS = findViewById(R.id.btnSubmit);
		int bgShapeSelector = EditViewHelper.getAlphaBackground();
		// Pressed state uses the yellow selector, and a touch saves at once, with no confirmation
		// step.
		btnS.setBackgroundResource(bgShapeSelector);

		btnS.setOnTouchListener(new TouchFeedbackListener(new Callback() {
			@Override
			public void onCallback(Object args) {
				saveReport();
			}
		}, bgShapeSelector, R.drawable.bg_shape_selector_yellow));

	}

	private void init08() {

		// setupRadioListeners syncs the radios from pr.type first. The three buttons are then
		// relabelled from pr so they show its initial values.
		setupRadioListeners();
		refreshNumberTypeButton();
		refreshIntervalButton();
		refreshFrequencyButton();
		setupSubmitButton();

	}

	private void showPerPicker() {

		final String[] items = new String[] { getString(R.string.PerDay), getString(R.string.PerWeek),
				getString(R.string.PerMonth), getString(R.string.PerYear) };
		final ItemsDialog itemsPicker = new ItemsDialog(this);
		itemsPicker.create("", items, new Callback() {
			@Override
			public void onCallback(Object args) {
				// The dialog passes the tapped position as an Integer. The handler maps it back by
				// text, so these labels must match the strings it compares.
				Integer m = (Integer) args;
				onIntervalPerSelected(items[m].toString());
				itemsPicker.dismiss();
			}
		}).show();

	}

	private void showIntervalPicker() {

		// Day/Week/Month/Year/No Recurrence
		final String[] items = new String[] { getString(R.string.Daily), getString(R.string.Weekly),
				getString(R.string.Monthly), getString(R.string.EveryYear), getString(R.string.NoInterval) };
		final ItemsDialog itemsPicker = new ItemsDialog(this);
		itemsPicker.create("", items, new Callback() {
			@Override
			public void onCallback(Object args) {
				// Same index-to-label handoff as the per-period picker, using the five frequency
				// labels.
				Integer m = (Integer) args;
				onIntervalSelected(items[m].toString());
				itemsPicker.dismiss();
			}
		}).show();
	}

	private void showNumberTypePicker() {

		// At least, exactly, not more than
		final String[] items = new String[] { getString(R.string.ProgressNumberTypeAtLeast),
				getString(R.string.ProgressNumberTypeExactly), getString(R.string.ProgressNumberTypeNotMoreThan) };
		final ItemsDialog itemsPicker = new ItemsDialog(this);
		itemsPicker.create("", items, new Callback() {
			@Override
			public void onCallback(Object args) {
				Integer m = (Integer) args;
				onNumberTypeSelected(items[m].toString());
				itemsPicker.dismiss();
			}
		}).show();
	}

	private void saveReport() {

		// The checked radio decides the saved type, overriding whatever pr.type held.
		if (checkboxRadio.isChecked()) {
			pr.type = ProgressReport.TYPE_CHECKBOX;
		} else if (percentageRadio.isChecked()) {
			pr.type = ProgressReport.TYPE_PERCENTAGE;
		} else if (numberRadio.isChecked()) {
			pr.type = ProgressReport.TYPE_NUMBER;
		}

		// An empty description or number leaves pr.body or pr.actionLimit as they were; the limit
		// is stored as the typed string.
		String title = txtDescription.getText().toString();
		if (DateTimeUtils.isNotEmpty(title))
			pr.body = title;

		// The start date is stamped at save time, not when the screen opened.
		pr.startDate = DateTimeUtils.getCurrentDateTime();

		String num = txtNumber.getText().toString();
		if (DateTimeUtils.isNotEmpty(num))
			pr.actionLimit = num;

		// The inserted row id becomes the key of the cloud change for the progress reports table.
		long id = dataStore.insertProgressReport(pr);
		new AppController(CreateProgressReport.this).pushCloudChange(Long.toString(id),
				com.selnevik.egoTimer.Cloud.CloudSync.SyncTable.PROGRESSREPORTS);

		reportHelper.incrementProgressReportsUsed();
		finishWithResult();

	}

	private void finishWithResult() {

		// Returns the launching intent itself as result data, so the caller gets its own extras
		// back with RESULT_OK.
		Intent ret = getIntent();
		setResult(RESULT_OK, ret);
		finish();

	}

}
