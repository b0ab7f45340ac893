/*
 * Lists random suggestions from the database for the parent and category passed in the intent, and
 * returns the tapped title. onCreate opens the database and calls initializeScreen, which reads
 * the extras, picks a language, loads the first cursor, styles up to three tab buttons and wires
 * the clicks. Each tab click reloads the list for its category and moves the highlight to that
 * button. returnSuggestion either sets a result or starts MySpareTime, then finishes. origin and
 * suggestionsParent must be read from the extras before any button styling or loading runs.
 */
package com.selnevik.egoTimer.SideActivities;

import android.annotation.SuppressLint;
import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import app.callback.Callback;
import app.ui.HeaderStyler;
import app.ui.ViewUtils;
import app.util.AppSettings;

import com.selnevik.egoTimer.EgoTimerDatabase;
import com.selnevik.egoTimer.MyGoalFinder;
import com.selnevik.egoTimer.MySpareTime;
import com.selnevik.egoTimer.Settings;
import com.selnevik.egoTimerPlus.R;

import java.util.Locale;

@SuppressLint("ResourceAsColor")
public class Suggestions extends ListActivity {

	int defaultTextColor = Color.WHITE;
	/**
	 * Parsing "666666" gives 0x666666, and adding 0xFF000000 sets full alpha, giving 0xFF666666.
	 */
	int faintColor = Integer.parseInt("666666", 16) + 0xFF000000;
	int intState;
	Cursor cursor;
	String origin;
	SuggestionAdapter adapter;
	AppSettings settings;

	private void closeActivity() {
		finish();
	}

	/**
	 * Clears every tab's background and text colour before one tab is highlighted. It dereferences
	 * origin, so readIntentExtras must have run first.
	 */
	private void resetButtonColors() {
		TextView btn1 = (TextView) findViewById(R.id.btn1);
		btn1.setBackgroundResource(0);
		btn1.setTextColor(Color.WHITE);
		TextView btn2 = (TextView) findViewById(R.id.btn2);
		btn2.setBackgroundResource(0);
		btn2.setTextColor(Color.WHITE);
		TextView btn3 = (TextView) findViewById(R.id.btn3);
		btn3.setBackgroundResource(0);
		btn3.setTextColor(Color.WHITE);
		if (origin.equals("DF")) {

		} else {
			if (Settings.isSmallLayout()) {

			} else {
				btn1.setTextColor(defaultTextColor);
				btn2.setTextColor(defaultTextColor);
				btn3.setTextColor(defaultTextColor);
			}
		}
	}

	/**
	 * On small layouts or when origin is "DF", the tab gets the orange shape with white text.
	 * Otherwise it gets the YellowFaint background with faintColor text.
	 */
	private void styleButton(TextView btn) {
		int highlightTextColor = Color.WHITE;

		if (Settings.isSmallLayout()) {
			btn.setBackgroundResource(R.drawable.bg_shape_orange_w);
		} else if (origin.equals("DF")) {
			btn.setBackgroundResource(R.drawable.bg_shape_orange_w);
		} else {
			btn.setBackgroundResource(R.color.YellowFaint);
			highlightTextColor = faintColor;
		}
		btn.setTextColor(highlightTextColor);
	}

	String parentOfBullet;
	String suggestionsParent;
	String category = "";
	String dfNumbering;
	EgoTimerDatabase database;
	String currentRowId;
	String language;

	/**
	 * Each missing extra falls back to a default: an empty string, intState 0, or currentRowId
	 * "0". This keeps later equals calls on these fields from meeting a null when the extra is
	 * absent.
	 */
	public void readIntentExtras() {
		if (getIntent().hasExtra("ParentofBullet")) {
			parentOfBullet = getIntent().getExtras().getString("ParentofBullet");
		} else {
			parentOfBullet = "";
		}

		if (getIntent().hasExtra("suggestionsParent")) {
			suggestionsParent = getIntent().getExtras().getString("suggestionsParent");
		} else {
			suggestionsParent = "";
		}

		if (getIntent().hasExtra("suggestionsCategory")) {
			category = getIntent().getExtras().getString("suggestionsCategory");
		} else {
			category = "";
		}

		if (getIntent().hasExtra("origin")) {
			origin = getIntent().getExtras().getString("origin");
		} else {
			origin = "";
		}

		if (getIntent().hasExtra("dfNumbering")) {
			dfNumbering = getIntent().getExtras().getString("dfNumbering");
		} else {
			dfNumbering = "";
		}

		if (getIntent().hasExtra("intState")) {
			intState = getIntent().getExtras().getInt("intState");
		} else {
			intState = 0;
		}
		if (getIntent().hasExtra("currentRowId")) {
			currentRowId = getIntent().getExtras().getString("currentRowId");
		} else {
			currentRowId = "0";
		}

	}

	/**
	 * Uses the default locale's three-letter ISO code. It falls back to "eng" if the lookup throws
	 * or the database has no language row for that code.
	 */
	public void chooseLanguage() {
		String lang = "eng";
		try {
			lang = Locale.getDefault().getISO3Language();
		} catch (Exception e) {
			e.printStackTrace();
		}

		Cursor langCrsr = database.getLanguageByIsoCode(lang);
		if (langCrsr.getCount() > 0) {
			// lang does exist
			language = lang;
		} else {
			language = "eng";
		}
		langCrsr.close();
	}

	/**
	 * Routing depends on suggestionsParent. myGoalFinder returns a result with the text under
	 * "text" plus origin, numbering, row id and state. mySpareTimeActivities and MiniBreaks start
	 * MySpareTime as a new screen with "suggestionText". Any other parent returns a result marked
	 * isList "true" with the bullet and parent. Every branch finishes this screen.
	 */
	public void returnSuggestion(String theSuggestionText) {
		Intent result;
		Bundle bun;
		if (suggestionsParent.equals("myGoalFinder")) {
			result = new Intent(this, MyGoalFinder.class);
			bun = new Bundle();
			bun.putString("text", theSuggestionText);
			bun.putString("origin", origin);
			bun.putString("dfNumbering", dfNumbering);

			bun.putString("currentRowId", currentRowId);
			bun.putInt("intState", intState);
			
			result.putExtras(bun);
			setResult(RESULT_OK, result);
		} else if (suggestionsParent.equals("mySpareTimeActivities")) {
			result = new Intent(this, MySpareTime.class);
			bun = new Bundle();
			bun.putString("suggestionText", theSuggestionText);
			bun.putString("origin", origin);
			bun.putString("suggestionsParent", suggestionsParent);
			bun.putString("dfNumbering", dfNumbering);

			result.putExtras(bun);
			startActivity(result);
		} else if (suggestionsParent.equals("MiniBreaks")) {
			result = new Intent(this, MySpareTime.class);
			bun = new Bundle();
			bun.putString("suggestionText", theSuggestionText);
			bun.putString("origin", origin);
			bun.putString("suggestionsParent", suggestionsParent);
			bun.putString("dfNumbering", dfNumbering);

			result.putExtras(bun);
			startActivity(result);
		} else {
			result = new Intent();
			bun = new Bundle();
			bun.putString("suggestionText", theSuggestionText);
			bun.putString("bullet", suggestionsParent);
			bun.putString("parent", parentOfBullet);
			bun.putString("origin", origin);
			bun.putString("isList", "true");
			bun.putString("dfNumbering", dfNumbering);
			result.putExtras(bun);
			setResult(RESULT_OK, result);
		}

		finish();
	}

	/**
	 * The previous cursor is unmanaged and closed before the replacement is loaded. The parent
	 * name mySpareTimeActivities is stored in the database as mySpareTime.
	 */
	public void loadSuggestions(String theParent) {
		if (cursor != null && !cursor.isClosed()) {
			stopManagingCursor(cursor);
			cursor.close();
		}
		String parentHereDB = suggestionsParent;
		if (parentHereDB.equals("mySpareTimeActivities")) {
			parentHereDB = "mySpareTime";
		}
		cursor = database.getRandomSuggestions(parentHereDB, theParent, language);
		startManagingCursor(cursor);

		String[] from = new String[] { "title" };
		int[] to = new int[] { R.id.listField1 };

		adapter = new SuggestionAdapter(this, R.layout.list_item_empty, cursor, from, to);
		setListAdapter(adapter);

	}

	/**
	 * The goal-finder parent uses the categories Do, Have and Be. Every other parent uses Sports,
	 * Entertainment and SpecialInterest. The button label and the category chosen here share the
	 * same branch.
	 */
	public void selectFirstTab(TextView theButton) {
		String theParent;
		String theCategory;
		if (suggestionsParent.equals("myGoalFinder")) {
			theButton.setText(getString(R.string.Do));
			theParent = "Do";
		} else {
			theButton.setText(getString(R.string.Sports));
			theParent = "Sports";
		}
		resetButtonColors();
		styleButton(theButton);
		theCategory = theParent;
		loadSuggestions(theCategory);
	}

	public void selectSecondTab(TextView theButton) {
		String theParent;
		String theCategory;
		if (suggestionsParent.equals("myGoalFinder")) {
			theButton.setText(getString(R.string.Have));
			theParent = "Have";
		} else {
			theButton.setText(getString(R.string.Entertainment));
			theParent = "Entertainment";
		}
		resetButtonColors();
		styleButton(theButton);
		theCategory = theParent;
		loadSuggestions(theCategory);
	}

	public void selectThirdTab(TextView theButton) {
		String theParent;
		String theCategory;
		if (suggestionsParent.equals("myGoalFinder")) {
			theButton.setText(getString(R.string.Be));
			theParent = "Be";
		} else {
			theButton.setText(getString(R.string.SpecialInterest));
			theParent = "SpecialInterest";
		}
		resetButtonColors();
		styleButton(theButton);
		theCategory = theParent;
		loadSuggestions(theCategory);
	}	

	public void setupTitle() {
		Callback tCbClose = new Callback() {

			@Override
			public void call(Object theObject) {
				closeActivity();
			}
		};

		TextView txtHead = (TextView) findViewById(R.id.TextViewEditTask);
		// Falls back to txtMyBullet for layouts that lack TextViewEditTask.
		if (txtHead == null) {
			txtHead = (TextView) findViewById(R.id.txtMyBullet);
		}

		String sTitle = getString(R.string.Suggestions);
		txtHead.setText(sTitle);

		HeaderStyler.setupDoneButton(this, tCbClose);
	}

	public void setupListClicks() {
		ListView lv = getListView();
		lv.setItemsCanFocus(false);

		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Reads the title from the row's text view rather than from the cursor.
				TextView listField1 = (TextView) view.findViewById(R.id.listField1);
				String suggestionText = listField1.getText().toString();
				returnSuggestion(suggestionText);
			}
		});

	}

	/**
	 * readIntentExtras and chooseLanguage must run before the cursor query, because it needs the
	 * parent, category and language. The two named parents force the opening category to Do or
	 * Sports. Any other parent keeps the suggestionsCategory extra.
	 */
	@SuppressLint({ "ResourceAsColor", "ResourceAsColor" })
	public void initializeScreen() {
		View mAr = findViewById(R.id.mainll1);
		int clr = Settings.getProfiRedColorRes();
		mAr.setBackgroundResource(clr);

		readIntentExtras();
		chooseLanguage();

		if (suggestionsParent.equals("myGoalFinder")) {
			category = "Do";
		} else if (suggestionsParent.equals("mySpareTimeActivities")) {
			category = "Sports";
		}

		String parentHereDB = suggestionsParent;
		if (parentHereDB.equals("mySpareTimeActivities")) {
			parentHereDB = "mySpareTime";
		}

		if (cursor != null && !cursor.isClosed()) {
			stopManagingCursor(cursor);
		}
		cursor = database.getRandomSuggestions(parentHereDB, category, language);
		startManagingCursor(cursor);

		String[] from = new String[] { "title" };
		int[] to = new int[] { R.id.listField1 };

		adapter = new SuggestionAdapter(this, R.layout.list_item_empty, cursor, from, to);
		resetButtonColors();
		TextView btn1 = (TextView) findViewById(R.id.btn1);
		TextView btn2 = (TextView) findViewById(R.id.btn2);
		TextView btn3 = (TextView) findViewById(R.id.btn3);
		View llButtonsHolder = findViewById(R.id.llButtonsHolder);

		float textSize = 12f;
		// Tab text is 12sp, or 16sp on tablets.
		if (settings.isTablet()) {
			textSize = 16f;
		}

		btn1.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
		btn2.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
		btn3.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);

		
		Typeface mF = ViewUtils.getRobotoMedium(this);
		btn1.setTypeface(mF);
		btn2.setTypeface(mF);
		btn3.setTypeface(mF);

		// Two separate chains pick the initial highlight, one for goal-finder categories and one
		// for spare-time categories. For example, a category of "Have" highlights btn2. A category
		// matching neither chain leaves every tab unhighlighted.
		if (category.equals("Be")) {
			styleButton(btn3);
		} else if (category.equals("Do")) {
			styleButton(btn1);
		} else if (category.equals("Have")) {
			styleButton(btn2);
		}
		if (category.equals("Entertainment")) {
			styleButton(btn3);
		} else if (category.equals("Sports")) {
			styleButton(btn1);
		} else if (category.equals("SpecialInterest")) {
			styleButton(btn2);
		}

		setListAdapter(adapter);

		setupListClicks();

		btn1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View theButton) {
				selectFirstTab((TextView) theButton);
			}
		});
		btn2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View theButton) {
				selectSecondTab((TextView) theButton);
			}
		});
		btn3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View theButton) {
				selectThirdTab((TextView) theButton);
			}
		});

		if (suggestionsParent.equals("myGoalFinder")) {

			btn1.setText(getString(R.string.Do));
			btn2.setText(getString(R.string.Have));
			btn3.setText(getString(R.string.Be));

			llButtonsHolder.setVisibility(View.VISIBLE);
		} else if (suggestionsParent.equals("mySpareTimeActivities")) {

			btn1.setText(getString(R.string.Sports));
			btn2.setText(getString(R.string.Entertainment));
			btn3.setText(getString(R.string.SpecialInterest));
			llButtonsHolder.setVisibility(View.VISIBLE);
		} else {

			// Parents other than the two named ones get no category tabs at all.
			btn1.setVisibility(View.GONE);
			btn2.setVisibility(View.GONE);
			btn3.setVisibility(View.GONE);
			llButtonsHolder.setVisibility(View.GONE);
		}
	}

	/**
	 * The database is opened and settings are built before the layout is set. setupTitle and
	 * initializeScreen both need the inflated views.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		database = new EgoTimerDatabase(this);
		database.open();
		settings = new AppSettings(this, database);
		setRequestedOrientation(settings.getOrientationCode());
		setContentView(R.layout.suggestions);

		ViewUtils.setHorizontalMargins(null, findViewById(R.id.llHolder), settings, this);
		setupTitle();
		initializeScreen();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

}
