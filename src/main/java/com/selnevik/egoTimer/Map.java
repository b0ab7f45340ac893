/*
 * Lets the user look up a place by name and pick it on a map, or view a place already chosen, and
 * returns the result to the caller as latitude, longitude and title extras. onCreate loads saved
 * locations from the database and asks MapController to set up the map. When the map is ready,
 * restoreState reads the intent and enters either show mode (EXTRA_MODE_SHOW with coordinates) or
 * search mode. In search mode, text changes start a SuggestionTask that fills the dropdown from
 * address lookups and saved titles, and an explicit search starts a GeocodeTask that moves the map
 * to the first match. The suppressNextSearch flag is shared between text changes made from code
 * and the text watcher, and showMode decides what the back and confirm actions do.
 */
package com.selnevik.egoTimer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.location.Address;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import listener.ChoiceListener;
import app.util.AppConfig;
import app.dialog.PosNegDialog;
import app.ui.EditViewHelper;
import app.ui.HeaderStyler;
import app.ui.KeyboardUtil;
import app.ui.MessageDialog;
import app.ui.TouchFeedbackListener;
import app.ui.ViewUtils;
import app.util.AppSettings;
import app.util.DateTimeUtils;
import app.util.DeviceUtils;
import app.util.MapController;

import com.google.android.gms.maps.model.LatLng;
import com.selnevik.egoTimerPlus.R;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("NewApi")
public class Map extends FragmentActivity {
	/**
	 * Passed to setMode: MODE_SELECT wires the search, select and done buttons for picking a
	 * place, while MODE_SELECTED makes the select button exit through handleExit.
	 */
	private static int MODE_SELECT = 1;
	private static int MODE_SELECTED = 2;

	/**
	 * The same keys are read from the starting intent and written into the result intent.
	 */
	public static String EXTRA_LAT = "lat";
	public static String EXTRA_LNG = "lng";
	public static String EXTRA_TITLE = "title";
	public static String EXTRA_MODE_SHOW = "MODE_SHOW";

	/**
	 * These stay 0 unless the intent supplies them, and restoreSelectedLocation treats 0,0 as no
	 * coordinates, falling back to search mode.
	 */
	double lat = 0;
	double lng = 0;
	String title = "";
	boolean showMode = false;

	MapController mapController;
	AppController settingsHelper;
	AppSettings appSettings;

	AutoCompleteTextView searchField;
	ArrayAdapter<String> suggestionAdapter;
	View selectButton;
	View searchButton;
	TextView doneButton;
	TextView locationText;

	boolean unusedFlag = false;
	/**
	 * Set just before the search field text changes from code; the text watcher consumes it on the
	 * next change and skips that one suggestion lookup.
	 */
	boolean suppressNextSearch = false;

	EgoTimerDatabase locationDb;
	/**
	 * Filled in onCreate with titles that are unique ignoring case; the lookups on it compare
	 * titles ignoring case.
	 */
	List<SavedLocation> savedLocations;

	/**
	 * One database row, a title with its coordinates, used for suggestions and for jumping to a
	 * stored place without geocoding.
	 */
	class SavedLocation {
		String title;
		double latitude;
		double longitude;
	}

	/**
	 * Only the most recently started task of each kind is held here, so onStop cancels just those.
	 */
	GeocodeTask geocodeTask;
	SuggestionTask suggestionTask;

	/**
	 * Number of candidates asked from the geocoder, of which GeocodeTask uses only the first.
	 */
	private static int MAX_RESULTS = 5;

	/**
	 * Looks up suggestions off the UI thread and merges them into the dropdown adapter on the UI
	 * thread.
	 */
	class SuggestionTask extends AsyncTask<String, Void, ArrayList<String>> {
		SavedLocation matchedLocation;

		/**
		 * The remote lookup runs only for queries of three or more characters, e.g. "Osl" but not
		 * "Os", while the saved-location match runs for every query, so short input can still
		 * suggest a stored title. The match is kept in a field because onPostExecute receives only
		 * the list.
		 */
		@Override
		protected ArrayList<String> doInBackground(String... params) {
			String query = params[0];
			ArrayList<String> result = null;
			if (query != null && query.length() > 2) {
				result = mapController.searchAddresses(query);
			}
			matchedLocation = findSavedLocation(query);
			return result;
		}

		/**
		 * The adapter is cleared only when both a remote list and a saved match arrived; otherwise
		 * new entries are appended to those already shown. After a clear the saved match is added
		 * before the remote entries, so it is listed first, and containsSuggestion keeps any text
		 * from appearing twice.
		 */
		@Override
		protected void onPostExecute(ArrayList<String> result) {
			if (suggestionAdapter == null) {
				return;
			}
			if (result != null && matchedLocation != null) {
				suggestionAdapter.clear();
			}
			if (matchedLocation != null && !containsSuggestion(matchedLocation.title)) {
				suggestionAdapter.add(matchedLocation.title);
			}
			if (result != null && result.size() > 0) {
				addSuggestions(result);
				suggestionAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Exact, case-sensitive scan of the adapter; a null text is never found, and entries rejected
	 * by DateTimeUtils.isNotEmpty are skipped.
	 */
	private boolean containsSuggestion(String text) {
		if (text == null) {
			return false;
		}
		int count = suggestionAdapter.getCount();
		for (int i = 0; i < count; i++) {
			String item = suggestionAdapter.getItem(i);
			if (!DateTimeUtils.isNotEmpty(item)) {
				continue;
			}
			if (item.equals(text)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Appends in the given order, dropping entries the adapter already holds, including repeats
	 * within the list itself, since each added entry is seen by the next check.
	 */
	private void addSuggestions(ArrayList<String> result) {
		for (String suggestion : result) {
			if (!containsSuggestion(suggestion)) {
				suggestionAdapter.add(suggestion);
			}
		}
	}

	/**
	 * Rebuilds savedLocations from the database cursor. Rows whose title fails isNotEmpty are
	 * dropped, and for a title repeated ignoring case only the first row is kept, e.g. "Home" then
	 * "home" yields one entry. A null cursor leaves the list empty; otherwise the cursor is closed
	 * after the last row.
	 */
	private void loadSavedLocations() {
		savedLocations = new ArrayList<>();
		Cursor cursor = locationDb.fetchAssociatedLocations();
		if (cursor == null) {
			return;
		}
		while (!cursor.isAfterLast()) {
			SavedLocation location = new SavedLocation();
			String title = cursor.getString(cursor.getColumnIndex("title"));
			location.title = title;
			if (DateTimeUtils.isNotEmpty(title)) {
				location.latitude = cursor.getDouble(cursor.getColumnIndex("latitude"));
				location.longitude = cursor.getDouble(cursor.getColumnIndex("longitude"));
				if (!hasSavedTitle(title)) {
					savedLocations.add(location);
				}
			}
			cursor.moveToNext();
		}
		cursor.close();
	}

	private boolean hasSavedTitle(String title) {
		for (SavedLocation location : savedLocations) {
			if (location.title.equalsIgnoreCase(title)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Same case-insensitive exact match as hasSavedTitle, but returns the row, or null when
	 * absent.
	 */
	private SavedLocation findSavedTitle(String title) {
		for (SavedLocation location : savedLocations) {
			if (location.title.equalsIgnoreCase(title)) {
				return location;
			}
		}
		return null;
	}

	/**
	 * Shows a stored place at zoom 8 without geocoding. An unknown title leaves the map unchanged
	 * but still hides the keyboard.
	 */
	private void selectLocation(String title) {
		SavedLocation location = findSavedTitle(title);
		if (location != null) {
			mapController.setLocationName(title);
			// Set before setText so the text watcher does not start a suggestion lookup for the
			// title just chosen.
			suppressNextSearch = true;
			searchField.setText(title);
			mapController.showLocation(new MapController.LatLngHolder(location.latitude, location.longitude), title, 8);
			showMapFragment(true);
		}
		hideKeyboard(searchField);
	}

	/**
	 * Substring match ignoring case that returns the first saved row containing the text, e.g.
	 * "sl" matches "Oslo". It is called from SuggestionTask on a background thread.
	 */
	private SavedLocation findSavedLocation(String text) {
		for (SavedLocation location : savedLocations) {
			if (location.title.toLowerCase().contains(text.toLowerCase())) {
				return location;
			}
		}
		return null;
	}

	private void setMode(int mode) {
		if (mode == MODE_SELECTED) {
			bindSelectButtonTouch();
		} else if (mode == MODE_SELECT) {
			bindSelectorButtons();
		}
	}

	/**
	 * Sets up picking. The select button stays hidden until GeocodeTask finds a place, and both it
	 * and the done text confirm the location. The search icon geocodes with errors suppressed,
	 * which also bypasses the saved-title shortcut in runSearch.
	 */
	private void bindSelectorButtons() {
		selectButton.setVisibility(View.GONE);
		selectButton.setBackgroundResource(R.drawable.bg_shape_app_blue);
		selectButton.setOnTouchListener(new TouchFeedbackListener(new ChoiceListener() {
			@Override
			public void onChoice(Object choice) {
				confirmLocation();
			}
		}, null, R.drawable.bg_shape_app_blue, R.drawable.bg_shape_app_orange, TouchFeedbackListener.defaultSlop));

		searchButton = findViewById(R.id.btnSearch);
		searchButton.setBackgroundResource(0);
		searchButton.setOnTouchListener(new TouchFeedbackListener(new ChoiceListener() {
			@Override
			public void onChoice(Object choice) {
				runSearch(searchField.getText().toString(), false);
			}
		}, null, 0, R.drawable.bg_shape_selector, TouchFeedbackListener.defaultSlop));

		doneButton.setBackgroundResource(0);
		doneButton.setOnTouchListener(new TouchFeedbackListener(new ChoiceListener() {
			@Override
			public void onChoice(Object choice) {
				confirmLocation();
			}
		}, null, 0, R.drawable.bg_shape_selector, TouchFeedbackListener.defaultSlop));
	}

	/**
	 * The select button gives its own press feedback: orange on touch down, blue on any other
	 * event, and it exits through handleExit on release. Returning true consumes every event.
	 */
	private void bindSelectButtonTouch() {
		selectButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					selectButton.setBackgroundResource(R.drawable.bg_shape_app_orange);
				} else {
					selectButton.setBackgroundResource(R.drawable.bg_shape_app_blue);
					if (event.getAction() == MotionEvent.ACTION_UP) {
						handleExit();
					}
				}
				return true;
			}
		});
	}

	/**
	 * Wires the autocomplete field. Typing fetches suggestions, and picking a dropdown entry or
	 * pressing the keyboard search key runs a search that reports failures and can jump to a saved
	 * title.
	 */
	private void initSearchField() {
		searchField = findViewById(R.id.edSearch);
		suggestionAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, new ArrayList<String>());
		searchField.setAdapter(suggestionAdapter);
		searchField.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence input, int start, int before, int count) {
				// Text set programmatically after a selection must not trigger a new lookup
				if (!suppressNextSearch) {
					fetchSuggestions(input.toString());
				} else {
					suppressNextSearch = false;
				}
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

			}

			@Override
			public void afterTextChanged(Editable arg0) {

			}
		});
		searchField.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		searchField.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
				runSearch(parent.getItemAtPosition(pos).toString(), true);
			}
		});
		searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					runSearch(searchField.getText().toString(), true);
				}
				// Returning false leaves the editor action to default handling as well.
				return false;
			}
		});
	}

	/**
	 * Sets up the header with the location title; its back control goes through handleBackAction,
	 * like the back key.
	 */
	private void showLocationDialog() {
		ChoiceListener listener = new ChoiceListener() {
			@Override
			public void onChoice(Object choice) {
				handleBackAction();
			}
		};
		HeaderStyler.setupTitle(this, getString(R.string.Location), listener);
	}

	/**
	 * Asked when leaving show mode with a valid marker. Yes returns the marker position if a
	 * marker exists and otherwise closes; no closes without setting a result.
	 */
	private void showUpdateLocationDialog() {
		int screenWidth = ViewUtils.getWindowWidth(this);
		final PosNegDialog dialog = new PosNegDialog(this, screenWidth);
		dialog.useYesNoLabels();

		ChoiceListener positive = new ChoiceListener() {
			@Override
			public void onChoice(Object choice) {
				dialog.dismiss();
				if (mapController.getMarker() != null) {
					returnLocation(mapController.getPosition());
				} else {
					Map.this.finish();
				}
			}
		};

		ChoiceListener negative = new ChoiceListener() {
			@Override
			public void onChoice(Object choice) {
				dialog.dismiss();
				Map.this.finish();
			}
		};

		dialog.create(null, getString(R.string.QuestionUpdateLocation), positive, negative);
		dialog.show();
	}

	/**
	 * showMode depends only on whether EXTRA_MODE_SHOW is present, not on its value. Absent
	 * coordinates stay 0, and an absent title keeps the empty string.
	 */
	private void readIntentExtras() {
		Intent intent = getIntent();
		showMode = intent.hasExtra(EXTRA_MODE_SHOW);
		if (intent.hasExtra(EXTRA_LAT)) {
			this.lat = intent.getDoubleExtra(EXTRA_LAT, 0);
		}
		if (intent.hasExtra(EXTRA_LNG)) {
			this.lng = intent.getDoubleExtra(EXTRA_LNG, 0);
		}
		if (intent.hasExtra(EXTRA_TITLE)) {
			title = intent.getStringExtra(EXTRA_TITLE);
		}
	}

	// Fewer address lines mean a coarser place, so zoom out further
	private int getZoomLevelForAddress(Address address) {
		int zoomLevel = MapController.zoomLevel;
		int currentLevel = 0;
		if (address != null) {
			while (currentLevel < address.getMaxAddressLineIndex()) {
				if (address.getAddressLine(currentLevel) == null) {
					break;
				}
				currentLevel++;
			}
		}
		if (currentLevel <= 1) {
			zoomLevel = 6;
		} else if (currentLevel == 2) {
			zoomLevel = 10;
		}
		return zoomLevel;
	}

	/**
	 * Packs the position and the controller's location name into the result intent and closes. A
	 * null position is sent as 0,0, the same pair restoreSelectedLocation reads as no coordinates.
	 */
	private void returnLocation(MapController.LatLngHolder pos) {
		double lat = 0;
		double lng = 0;
		if (pos != null) {
			LatLng latLng = pos.latLng;
			lat = latLng.latitude;
			lng = latLng.longitude;
		}
		Intent intent = new Intent();
		intent.putExtra(EXTRA_LAT, lat);
		intent.putExtra(EXTRA_LNG, lng);
		intent.putExtra(EXTRA_TITLE, mapController.getLocationName());
		setResult(Activity.RESULT_OK, intent);
		KeyboardUtil.hideKeyboard(this, searchField);
		finish();
	}

	/**
	 * Shown only while the map-marker hint setting is unset, and the listener passed to the dialog
	 * marks it. The finishing check matters because this runs from a delayed post.
	 */
	private void showSecondHint() {
		if (!appSettings.isShownHintMapMarker()) {
			ChoiceListener listener = new ChoiceListener() {
				@Override
				public void onChoice(Object choice) {
					appSettings.markMapMarkerHintShown();
				}
			};
			if (!isFinishing()) {
				MessageDialog.showMessageDialog(this, getString(R.string.HintLongClickToSetMarker), listener);
			}
		}
	}

	/**
	 * Delays the hint by 2000 ms after the map is shown; the Handler posts to the thread that
	 * created it, here the UI thread.
	 */
	private void scheduleSecondHint() {
		final Handler handler = new Handler();
		Runnable task = new Runnable() {
			public void run() {
				showSecondHint();
			}
		};
		handler.postDelayed(task, 2000);
	}

	/**
	 * Same pattern as showSecondHint, but tied to the marker-select hint setting and reached in
	 * search mode.
	 */
	private void showMarkerHint() {
		if (!appSettings.isShownHintMapMarkerSelect()) {
			ChoiceListener listener = new ChoiceListener() {
				@Override
				public void onChoice(Object choice) {
					appSettings.markMapMarkerSelectHintShown();
				}
			};
			if (!isFinishing()) {
				MessageDialog.showMessageDialog(this, getString(R.string.HintLongClickToSetMarker), listener);
			}
		}
	}

	/**
	 * Uses a 3000 ms delay, one second longer than the show-mode hint.
	 */
	private void scheduleMarkerHint() {
		final Handler handler = new Handler();
		Runnable task = new Runnable() {
			public void run() {
				showMarkerHint();
			}
		};
		handler.postDelayed(task, 3000);
	}

	/**
	 * Shows or hides the map fragment in one transaction, and every show also schedules either the
	 * show-mode hint or the search-mode hint. It does nothing once the activity is finishing.
	 */
	private void showMapFragment(boolean visible) {
		if (isFinishing()) {
			return;
		}
		FragmentManager manager = getSupportFragmentManager();
		Fragment fragment = manager.findFragmentById(R.id.map);
		FragmentTransaction transaction = manager.beginTransaction();
		if (visible) {
			transaction.show(fragment);
			if (showMode) {
				scheduleSecondHint();
			} else {
				scheduleMarkerHint();
			}
		} else {
			transaction.hide(fragment);
		}
		transaction.commit();
	}

	/**
	 * In show mode the select label reads Back and the whole search row is hidden.
	 */
	private void setBackButtonMode() {
		TextView selectLabel = (TextView) findViewById(R.id.txtSelectLocation);
		selectLabel.setText(getString(R.string.Back));
		findViewById(R.id.llSearch).setVisibility(View.GONE);
	}

	/**
	 * In search mode this returns the marker position, or null (sent as 0,0) when there is no
	 * marker, together with a name. When the controller has no name, the typed search text is used
	 * and stored. In show mode it closes without setting a result.
	 */
	private void confirmLocation() {
		if (!showMode) {
			MapController.LatLngHolder pos = null;
			if (mapController.getMarker() != null) {
				pos = mapController.getPosition();
			}
			String name = mapController.getLocationName();
			if (!DateTimeUtils.isNotEmpty(name)) {
				name = searchField.getText().toString();
				mapController.setLocationName(name);
			}
			returnLocation(pos);
		} else {
			showMode = false;
			finish();
		}
	}

	/**
	 * Runs from the map-ready callback; if the controller still has no map, neither mode is set
	 * up.
	 */
	private void restoreState() {
		if (mapController.getMap() == null) {
			return;
		}
		readIntentExtras();
		if (showMode) {
			restoreSelectedLocation();
		} else {
			setupSearchMode();
		}
	}

	/**
	 * Starts with the map hidden until a search succeeds and opens the keyboard on the search
	 * field after 250 ms.
	 */
	private void setupSearchMode() {
		showMode = false;
		initSearchField();
		setMode(MODE_SELECT);
		locationText.setVisibility(View.GONE);
		showMapFragment(false);
		KeyboardUtil.showKeyboardDelayed(this, searchField, 250);
	}

	private void restoreSelectedLocation() {
		// Without coordinates fall back to searching, prefilled with the title
		if (lat == 0 && lng == 0) {
			setupSearchMode();
			// Clearing and then appending leaves the cursor after the title. Each change still
			// triggers a suggestion lookup, since suppressNextSearch is not set.
			searchField.setText("");
			searchField.append(title);
		} else {
			// Shows the given place with its title as a label, hides the header and search row,
			// and leaves the field without a keyboard until it is touched.
			setMode(MODE_SELECTED);
			showMode = true;
			MapController.LatLngHolder position = new MapController.LatLngHolder(lat, lng);
			mapController.setSavedLocation(position, title);
			locationText.setVisibility(View.VISIBLE);
			locationText.setText(title);
			locationText.setTextColor(EditViewHelper.getGreyOrWhite());
			setBackButtonMode();
			showMapFragment(true);
			makeTouchToEdit(searchField);
			hideHeader();
		}
	}

	private void hideHeader() {
		View header = findViewById(R.id.header);
		if (header != null) {
			header.setVisibility(View.GONE);
		}
	}

	/**
	 * In show mode, back may ask whether to update the location; in search mode it closes without
	 * a result.
	 */
	private void handleBackAction() {
		if (showMode) {
			handleExit();
		} else {
			finish();
		}
	}

	/**
	 * isMarkerValid decides whether the user is asked before leaving; without a valid marker the
	 * activity just closes.
	 */
	private void handleExit() {
		if (mapController.isMarkerValid()) {
			showUpdateLocationDialog();
		} else {
			finish();
		}
	}

	@Override
	public void onBackPressed() {
		handleBackAction();
	}

	/**
	 * TYPE_NULL keeps the soft keyboard from opening. Each touch switches to plain text input and
	 * forwards the event, so the field reacts to that same touch.
	 */
	public void makeTouchToEdit(final EditText editText) {
		editText.setInputType(InputType.TYPE_NULL);
		editText.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				editText.setInputType(InputType.TYPE_CLASS_TEXT);
				editText.onTouchEvent(event);
				return true;
			}
		});
	}

	/**
	 * The database is opened before loadSavedLocations reads it. selectButton, doneButton and
	 * locationText are looked up before the map callback, whose setup code uses them.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		settingsHelper = new AppController(this);
		appSettings = new AppSettings(this);
		locationDb = new EgoTimerDatabase(this);
		locationDb.open();
		setRequestedOrientation(appSettings.getOrientationCode());
		setContentView(R.layout.map);

		View mainLayout = findViewById(R.id.mainll1);
		mainLayout.setBackgroundResource(Settings.getSettingsBackground());

		styleViews();

		mapController = new MapController(this);
		if (!mapController.canSearch()) {
			Toast.makeText(this, "A Maps Service must be installed for this feature to function.", Toast.LENGTH_SHORT).show();
			this.finish();
		}

		selectButton = findViewById(R.id.btnSelectLocation);
		doneButton = (TextView) findViewById(R.id.btnOKDone);
		locationText = (TextView) findViewById(R.id.txtShowLocationText);
		showMode = false;

		loadSavedLocations();
		initializeMap();
		showLocationDialog();
		appSettings.incrementAddLocationStarted();
		updateTrialBanner();
	}

	/**
	 * The icon variant depends only on Settings.isSmallLayout.
	 */
	private void styleSearchIcon() {
		ImageView iconView = (ImageView) findViewById(R.id.btnSearch);
		int iconId = Settings.isSmallLayout() ? R.drawable.loupe : R.drawable.loupe_grey;
		iconView.setImageResource(iconId);
	}

	private void styleViews() {
		EditText searchEdit = (EditText) findViewById(R.id.edSearch);
		EditViewHelper.styleEditText(searchEdit);
		TextView doneText = (TextView) findViewById(R.id.btnOKDone);
		EditViewHelper.styleSecondaryText(doneText);
		styleSearchIcon();
	}

	/**
	 * The banner starts hidden. It is shown only when the add-location start count exceeds
	 * AppConfig.freeAddLocationUses and AppController reports feature 0 enabled.
	 */
	private void updateTrialBanner() {
		View trialBanner = findViewById(R.id.txtTrialVersion);
		trialBanner.setVisibility(View.GONE);
		if (appSettings.getNrTimesAddLocationStarted() <= AppConfig.freeAddLocationUses) {
			return;
		}
		if (settingsHelper.isFeatureEnabled(0)) {
			trialBanner.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

	/**
	 * Re-registers the map long-click listener with the vibrator and location label on each
	 * resume, besides applying the fade.
	 */
	@Override
	public void onResume() {
		super.onResume();
		vibrateOnLocation();
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

	/**
	 * Cancelling a task means its onPostExecute does not run, so a late result cannot change the
	 * views after the activity stops.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (suggestionTask != null) {
			suggestionTask.cancel(true);
		}
		if (geocodeTask != null) {
			geocodeTask.cancel(true);
		}
	}

	/**
	 * The callback runs when the controller reports the map ready, and only then is the intent
	 * read, the mode chosen and the long-click listener registered.
	 */
	public void initializeMap() {
		searchField = (AutoCompleteTextView) findViewById(R.id.edSearch);
		ChoiceListener callback = new ChoiceListener() {
			@Override
			public void onChoice(Object choice) {
				DateTimeUtils.logMessage("ON MAP PREPARED");
				restoreState();
				vibrateOnLocation();
			}
		};
		mapController.setupMap(this, callback);
	}

	/**
	 * Geocodes one place name off the UI thread; showErrors decides whether an empty result is
	 * reported.
	 */
	class GeocodeTask extends AsyncTask<String, Void, List<Address>> {
		boolean showErrors = false;

		GeocodeTask(boolean showErrors) {
			this.showErrors = showErrors;
		}

		/**
		 * Empty names skip the lookup. Any exception from the geocoder is printed and treated as
		 * no result, returning null.
		 */
		@Override
		protected List<Address> doInBackground(String... locationName) {
			List<Address> addressList = null;
			String locString = locationName[0];
			if (DateTimeUtils.isNotEmpty(locString)) {
				try {
					addressList = mapController.getGeocoder().getFromLocationName(locString, MAX_RESULTS);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return addressList;
		}

		/**
		 * Uses only the first address: it reveals the select button, stores the address in the
		 * controller and moves the map to it at a zoom from getZoomLevelForAddress. With no result
		 * and showErrors set, the toast distinguishes a missing network from a place that was not
		 * found.
		 */
		@Override
		protected void onPostExecute(List<Address> addressList) {
			if (addressList != null && addressList.size() > 0) {
				Map.this.selectButton.setVisibility(View.VISIBLE);
				Address address = addressList.get(0);
				if (address != null) {
					mapController.setLocationFromAddress(address);
					String locationName = address.getFeatureName();
					suppressNextSearch = true;
					MapController.LatLngHolder position = new MapController.LatLngHolder(address.getLatitude(), address.getLongitude());
					mapController.showLocation(position, locationName, getZoomLevelForAddress(address));
					Map.this.showMapFragment(true);
					Map.this.hideKeyboard(searchField);
				}
			} else if (showErrors) {
				Toast toast;
				if (new DeviceUtils(Map.this).isInternetAvailable()) {
					toast = Toast.makeText(Map.this, getString(R.string.LocationNotFound), Toast.LENGTH_LONG);
				} else {
					toast = Toast.makeText(Map.this, getString(R.string.NoInternetConnectionAvailable), Toast.LENGTH_SHORT);
				}
				toast.show();
			}
		}
	}

	/**
	 * With showErrors set (dropdown pick or keyboard search), a title matching a saved location
	 * ignoring case is shown directly. Otherwise, including every search-icon press, a new
	 * GeocodeTask replaces the held one.
	 */
	public void runSearch(String locationName, boolean showErrors) {
		if (showErrors && hasSavedTitle(locationName)) {
			selectLocation(locationName);
		} else {
			geocodeTask = new GeocodeTask(showErrors);
			geocodeTask.execute(locationName);
		}
	}

	/**
	 * Hands the system vibrator and the location label to the controller's long-click handling.
	 */
	public void vibrateOnLocation() {
		Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		mapController.setLongClickListener(vibrator, locationText);
	}

	public void hideKeyboard(View editText) {
		if (editText != null) {
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
		}
	}

	/**
	 * Starts a new lookup for each text change the watcher passes on; any earlier task keeps
	 * running and still merges its results when it finishes.
	 */
	public void fetchSuggestions(String input) {
		suggestionTask = new SuggestionTask();
		suggestionTask.execute(input);
	}

}
