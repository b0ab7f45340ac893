/*
 * Drives an HH:MM keypad whose hour and minute are each entered as two digit fields, tracked by
 * inputStep, which cycles 1→2→3→4→1. The constructor binds the views, wires the listeners, then
 * splits the given hour and minute into the four fields. Each digit press is checked against the
 * current step, written into that step's field, and moves the step on. Finishing step 2 or 4
 * reparses hour or minute from the field text, so the displayed digits are what getHourOfDay and
 * getMinute read back. When is24Hour is true the AM/PM view is shown and hours are entered as
 * 01-12; otherwise they are entered as 00-23.
 */
package app.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Vibrator;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.selnevik.egoTimer.Settings;
import com.selnevik.egoTimerPlus.R;

import app.callback.Callback;
import app.util.AppSettings;
import app.util.DeviceUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * UI component to input time
 *
 */
public class TimeInputView {

	TextView firstDigitView;
	TextView secondDigitView;
	TextView thirdDigitView;
	TextView fourthDigitView;
	TextView colonView;
	
	/**
	 * Keypad buttons ordered so that position i is digit i for 0-9. Positions 10 and 11 hold the
	 * Now and All-day views.
	 */
	List<TextView> digitViews;

	TextView nowView;
	TextView allDayView, amPmView;

	/**
	 * Uses 0 for AM and 1 for PM, the same values Calendar.AM_PM returns, so the Now button can
	 * copy them directly.
	 */
	int amPmIndex = 0; // AM
	// 1 = hour first digit, 2 = hour second digit, 3 = minute first digit, 4 = minute second digit
	int inputStep = 1;	
	boolean is24Hour = false;
	boolean allDayVisible = true;

	boolean vibrateOnPress = true;

	/**
	 * Set as 0-23 by the constructor and the Now button. Reparsing from the fields afterwards
	 * leaves it as 1-12 in AM/PM mode until getHourOfDay converts it.
	 */
	int hour;
	int minute;	
	Vibrator v;

	View rootView;

	
	/**
	 * Order matters here: amPmIndex is derived from the raw hour before refreshDisplay reparses
	 * it, and the views must be bound before listeners are attached or refreshDisplay writes to
	 * them.
	 */
	public TimeInputView(Context context, AppSettings S, View root, int hour, int minute, boolean is24Hour, boolean allDayVisible) {
		rootView = root;
		root.setBackgroundResource(Settings.getTimePickerBackground());
		
		this.hour = hour;
		this.minute = minute;
		this.is24Hour = is24Hour;

		v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		vibrateOnPress = DeviceUtils.isVibrationDisabled(context) ? false : true;
		this.allDayVisible = allDayVisible;
		initAmPmFromHour();
		initViews(context, S);
		setupInteractions(context); 
		refreshDisplay();
	}



	private void updateColonTextColor() {
		if (!Settings.isBlackTheme())
			colonView.setTextColor(Color.WHITE);
	}
	
	
	private void updateColonStyle() {
		if (Settings.isBlackTheme()) {
			colonView.setBackgroundResource(0);
			colonView.setTextColor(Settings.getBlackThemeColonTextColor());
		} else {
			colonView.setBackgroundColor(Color.WHITE);
			colonView.setTextColor(Settings.getKeyTextColor());
		}
	} 



	/**
	 * index is the numeric value of the pressed key. A rejected digit changes nothing and gives no
	 * vibration.
	 */
	private void onDigitPressed(String value, int index) {
		
		if (!isDigitAllowed(index)) 
			return;

		// If All day was on, clearing it resets the step to 1, so the digit goes into the first
		// hour field.
		deselectAllDay();

		inputDigit(value);

		if (vibrateOnPress) 
			v.vibrate(40);
	}

	private void inputDigit(String value) {
		switch (inputStep) {

		case 1:
			firstDigitView.setText(value); 
			highlightField(secondDigitView); // and highlight the next field
			advanceStep();
			break;

		case 2:
			secondDigitView.setText(value);
			highlightField(thirdDigitView);  // and highlight the next field
			advanceStep();
			// The hour is reparsed only once both hour digits exist. For example, keys 0,7,3,0
			// give hour 7 after the second press and minute 30 after the fourth.
			updateHourFromDigits();
			break;

		case 3:
			thirdDigitView.setText(value);
			highlightField(fourthDigitView);
			advanceStep();
			break;

		case 4:
			fourthDigitView.setText(value);
			highlightField(firstDigitView);
			advanceStep();
			updateMinuteFromDigits();
			// Restyling every field here removes the highlight just put on the first field, though
			// inputStep is back to 1.
			updateDigitStyles();
			break;
		}
	}


	private void setupAmPmTouch() {
		updateAmPmText();
		amPmView.setBackgroundResource(Settings.getTimepickerButtonBackground());

		amPmView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					amPmView.setBackgroundResource(Settings.getPressedButtonBackground());
				} else {
					amPmView.setBackgroundResource(Settings.getTimepickerButtonBackground());
				}

				return false;
			}
		});

		// A tap that stays within the default slop flips between AM and PM.
		amPmView.setOnTouchListener(new TouchFeedbackListener(new Callback() {
			@Override
			public void call(Object obj) {
				toggleAmPm();
			}
		}, null, Settings.getTimepickerButtonBackground(), Settings.getPressedButtonBackground(), TouchFeedbackListener.defaultSlop));
	}


	private void toggleAmPm() {
		if (amPmIndex == 1) {
			amPmIndex = 0; // AM
			amPmView.setText("AM");
		} else {
			amPmIndex = 1; // PM
			amPmView.setText("PM");
		}
	}

	private void setupNowTouch() {
		nowView.setOnTouchListener(new TouchFeedbackListener(new Callback() {
			@Override
			public void call(Object obj) {
				// Calendar gives a 0-23 hour and a 0/1 AM_PM. refreshDisplay turns these into
				// display digits and resets the step to 1.
				Calendar cal = Calendar.getInstance();
				amPmIndex = cal.get(Calendar.AM_PM);
				hour = cal.get(Calendar.HOUR_OF_DAY);
				minute = cal.get(Calendar.MINUTE);

				refreshDisplay();
				deselectAllDay();
			}

		}, null, Settings.getTimepickerButtonBackground(), R.drawable.bg_shape_orange_5corner, TouchFeedbackListener.defaultSlop));

	}

	/**
	 * This only acts when All day is on. It restyles the fields and returns input to the first
	 * field.
	 */
	private void deselectAllDay() {
		if (allDaySelected) {
			allDaySelected = false;
			updateAllDayView();
			resetStep();
		}
	}

	private void setupAllDayTouch() {
		// INVISIBLE rather than GONE keeps the view's space in the layout.
		if (allDayVisible) 
			allDayView.setVisibility(View.VISIBLE);
		else 
			allDayView.setVisibility(View.INVISIBLE);

		allDayView.setOnTouchListener(new TouchFeedbackListener(new Callback() {
			@Override
			public void call(Object obj) {
				toggleAllDay();
			}
		}, null, Settings.getTimepickerButtonBackground(), R.drawable.bg_shape_orange_5corner, TouchFeedbackListener.defaultSlop));
	}

	/**
	 * When true, the digit fields are shown disabled with transparent text.
	 */
	boolean allDaySelected = false;

	private void toggleAllDay() {
		allDaySelected = !allDaySelected;

		updateAllDayView();
	}


	/**
	 * Only runs in AM/PM mode, since initViews hides the AM/PM view otherwise.
	 */
	private void updateAmPmText() {
		if (is24Hour) {
			if (amPmIndex == 0) {
				amPmView.setText("AM");
			} else {
				amPmView.setText("PM");
			}
		} 
	}


	private void advanceStep() {

		if (inputStep < 4) {
			inputStep += 1;
		} else {
			inputStep = 1;
		}
	}

	/**
	 * Expects each field to hold a single digit, since Integer.parseInt throws on any other text.
	 * For example, "1" and "9" give 19.
	 */
	private void updateHourFromDigits() {
		int hTens = Integer.parseInt(firstDigitView.getText().toString()) * 10;
		int hOnes = Integer.parseInt(secondDigitView.getText().toString());
		int h = hTens + hOnes;
		hour = h;

	}


	private void updateAllDayView() {
		updateDigitStyles();

		if (allDaySelected) {
			allDayView.setBackgroundResource(Settings.getTimepickerAllDayBackground());
			allDayView.setTextColor(Color.WHITE);

		} else {
			// Deselecting also sends input back to the first field.
			styleUnselectedField(allDayView);
			resetStep();	
		}
	}



	private void updateMinuteFromDigits() {
		int mTens = Integer.parseInt(thirdDigitView.getText().toString()) * 10;
		int mOnes = Integer.parseInt(fourthDigitView.getText().toString());
		int m = mTens + mOnes;
		minute = m; 
	}

	private void updateTimeValues() {
		updateMinuteFromDigits();
		updateHourFromDigits();
	}

	/**
	 * The second-digit rule reads the first field's current text. So if the user selects field 2
	 * directly, the digit already shown in field 1 decides which digits are allowed.
	 */
	private boolean isDigitAllowed(int index) {

		int firstDigit = Integer.parseInt(firstDigitView.getText().toString());

		switch (inputStep) {
		case 1:
			return isDigitAllowedFirst(index);
		case 2:
			return isDigitAllowedSecond(index, firstDigit);
		case 3:
			return isDigitAllowedThird(index);
		case 4:
			return isDigitAllowedFourth();
		default:
			return false;
		}
	}

	/**
	 * In AM/PM mode only 0 or 1 may start the hour; otherwise 0, 1 or 2 may.
	 */
	private boolean isDigitAllowedFirst(int index) {
		int maxAllowedFirstFieldDigit;

		if (is24Hour) {
			maxAllowedFirstFieldDigit = 1;
		} else {
			maxAllowedFirstFieldDigit = 2;
		}

		boolean isAllowed = false;

		// Allow all digits up to the max 
		if (index <= maxAllowedFirstFieldDigit) {
			isAllowed = true; 
		}

		return isAllowed;
	}

	/**
	 * For example, in 00-23 mode a first digit of 2 allows 0-3, giving 20-23, while 0 or 1 allows
	 * any digit.
	 */
	private boolean isDigitAllowedSecond(int index, int firstDigit) {
		boolean isAllowed = false;

		if (is24Hour) {
			// 10-12 if the first digit is 1, otherwise 01-09
			if (firstDigit == 1) {
				if (index <= 2) {
					isAllowed = true;
				}
			} else if (index != 0) {
				isAllowed = true;
			}
		} else {
			// hours 00 to 23
			if (firstDigit <= 1 || (firstDigit == 2 && index <= 3)) {
				isAllowed = true;
			}		
		}

		return isAllowed;
	}

	/**
	 * In this keypad, index equals the digit value, so this allows 0 through 5.
	 */
	private boolean isDigitAllowedThird(int index) {
		boolean isAllowed = false;

		// No minute can be greater than 59. Only allow digits 0-5 for first digit of minutes
		if (index <= 5) {
			isAllowed = true;
		}

		return isAllowed;
	}	

	private boolean isDigitAllowedFourth() {
		boolean isAllowed = true;

		// Everything is viable for the last digit

		return isAllowed;
	}

	/**
	 * Highlights the first field and points input at it.
	 */
	private void resetStep() {
		highlightField(firstDigitView);
		inputStep = 1;
	}

	private void updateDigitStyles() {
		boolean ad = allDaySelected; // whenever "All day" is selected we need to change/reset all background colors
		// Any highlight on a field is cleared here, so callers that want one must set it
		// afterwards.
		int bg = ad ? Settings.getDigitBackgroundDisabled() : Settings.getTimepickerButtonBackground() ;
		int textColor = ad ? Color.TRANSPARENT : Settings.getKeyTextColor() ; 

		firstDigitView.setBackgroundResource(bg);
		secondDigitView.setBackgroundResource(bg);
		thirdDigitView.setBackgroundResource(bg);
		fourthDigitView.setBackgroundResource(bg);
		firstDigitView.setTextColor(textColor);
		secondDigitView.setTextColor(textColor);
		thirdDigitView.setTextColor(textColor);
		fourthDigitView.setTextColor(textColor);

		amPmView.setBackgroundResource(bg);
		amPmView.setTextColor(textColor);
	}

	/**
	 * Hours 0-11 are AM and 12 or above are PM. A negative hour leaves the index unchanged.
	 */
	private void initAmPmFromHour() {

		if (hour == 0 || (hour > 0 && hour < 12)) {
			amPmIndex = 0;
		} else if (hour >= 12) {
			amPmIndex = 1;
		}
	}

	private void highlightField(TextView view) {
		// Resetting all styles first ensures only one field shows the highlight.
		updateDigitStyles();
		view.setBackgroundResource(Settings.getOrangeBackground());

		boolean mustUseBlackTheme = Settings.isBlackTheme(); 
		if (! mustUseBlackTheme) {
			view.setTextColor(Color.WHITE);
		}
	} 

	private void setupDigitButtons(Context context) {

		String[] digits = {
				"0", "1", "2", "3", "4", "5", "6", "7", "8", "9"
		};

		for (int i = 0; i < digitViews.size(); i++) {
			TextView view = digitViews.get(i);
			// Digits come from the position, so positions 10 and 11 (Now and All day) get an empty
			// string.
			final String d = i < 10 ? digits[i]: "";
			final int ii = i; 

			view.setClickable(true);
			styleUnselectedField(view);
			view.setOnTouchListener(new TouchFeedbackListener(new Callback() {

				@Override
				public void call(Object obj) {
					onDigitPressed(d, ii);
				}

			}, null, Settings.getTimepickerButtonBackground(), R.drawable.bg_shape_orange_5corner, TouchFeedbackListener.defaultSlop));
		}
	}



	/**
	 * Tapping one of the four time fields selects it as the next field to be typed into.
	 */
	private void setupClickListeners() {

		firstDigitView.setBackgroundResource(Settings.getTimepickerButtonBackground());
		secondDigitView.setBackgroundResource(Settings.getTimepickerButtonBackground());
		thirdDigitView.setBackgroundResource(Settings.getTimepickerButtonBackground());
		fourthDigitView.setBackgroundResource(Settings.getTimepickerButtonBackground());

		firstDigitView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onFieldSelected(firstDigitView, 1);
			}
		});

		secondDigitView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onFieldSelected(secondDigitView, 2);
			}
		});

		thirdDigitView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onFieldSelected(thirdDigitView, 3);
			}
		});

		fourthDigitView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onFieldSelected(fourthDigitView, 4);
			}
		});
	}


	private void onFieldSelected(TextView view, int step) {
		highlightField(view);
		inputStep = step;
		// If All day was on, this resets the step to 1, overriding the field just chosen.
		deselectAllDay();
	}

	private void setupInteractions(Context context) {		
		setupClickListeners();
		setupDigitButtons(context);
		// This must run after setupDigitButtons. Now and All day are in digitViews, and these
		// calls replace the listeners that loop gave them.
		setupTouchHandlers();
	}

	private void setupTouchHandlers() {
		setupNowTouch();
		setupAllDayTouch();
		setupAmPmTouch();
		updateColonTextColor();
			
	}

	private void styleUnselectedField(TextView view) {
		view.setBackgroundResource(Settings.getTimepickerButtonBackground());
		view.setTextColor(Settings.getKeyTextColor());
	}

	private void initViews(Context context, AppSettings S) {

		firstDigitView = (TextView) rootView.findViewById(R.id.txtTimeFirstDigit);
		secondDigitView = (TextView) rootView.findViewById(R.id.txtTimeSecondDigit);
		thirdDigitView = (TextView) rootView.findViewById(R.id.txtTimeThirdDigit);
		fourthDigitView = (TextView) rootView.findViewById(R.id.txtTimeFourthDigit);


		TextView oneView = (TextView) rootView.findViewById(R.id.txt1);
		TextView twoView = (TextView) rootView.findViewById(R.id.txt2);
		TextView threeView = (TextView) rootView.findViewById(R.id.txt3);
		TextView fourView = (TextView) rootView.findViewById(R.id.txt4);
		TextView fiveView = (TextView) rootView.findViewById(R.id.txt5);
		TextView sixView = (TextView) rootView.findViewById(R.id.txt6);
		TextView sevenView = (TextView) rootView.findViewById(R.id.txt7);
		TextView eightView = (TextView) rootView.findViewById(R.id.txt8);
		TextView nineView = (TextView) rootView.findViewById(R.id.txt9);
		TextView zeroView = (TextView) rootView.findViewById(R.id.txt0);

		nowView = (TextView) rootView.findViewById(R.id.txtNow);
		allDayView = (TextView) rootView.findViewById(R.id.txtAllday);
		amPmView = (TextView) rootView.findViewById(R.id.txtAMPM);
		colonView = (TextView) rootView.findViewById(R.id.txtColon);

		// The AM/PM view takes up no space unless is24Hour is true.
		int showAMPM = is24Hour ? View.VISIBLE : View.GONE;
		amPmView.setVisibility(showAMPM);


		Typeface robotoCondensedRegular = ViewUtils.getRobotoMedium(context);

		firstDigitView.setTypeface(robotoCondensedRegular);
		secondDigitView.setTypeface(robotoCondensedRegular);
		thirdDigitView.setTypeface(robotoCondensedRegular);
		fourthDigitView.setTypeface(robotoCondensedRegular);
		amPmView.setTypeface(robotoCondensedRegular);

		boolean isTab =  S.isTablet();
		if (isTab) {
			firstDigitView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 34);
			secondDigitView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 34);
			thirdDigitView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 34);
			fourthDigitView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 34);
		} else {
			boolean isSmallPhone = S.isSmallPhone();
			// small phones keep the layout's text size
			if (!isSmallPhone) {
				firstDigitView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26.0f);
				secondDigitView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26.0f);
				thirdDigitView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26.0f);
				fourthDigitView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26.0f);	
			}
		}

		digitViews = new ArrayList<TextView>();
		digitViews.add(zeroView);
		digitViews.add(oneView);
		digitViews.add(twoView);
		digitViews.add(threeView);
		digitViews.add(fourView);
		digitViews.add(fiveView);
		digitViews.add(sixView);
		digitViews.add(sevenView);
		digitViews.add(eightView);
		digitViews.add(nineView);

		// Now and All day are appended at positions 10 and 11, after the ten digits.
		digitViews.add(nowView);
		digitViews.add(allDayView);
	}

	// Time input display
	private String formatFirstHourDigit() {
		// In 00-23 mode this is the tens digit, so 17 gives 1 and 21 gives 2.
		int formatted = 0;

		if (is24Hour) {
			// in 12-hour display these hours show as 12, 10, 11, 12, 10 and 11
			if (hour == 0 || hour == 10 || hour == 11 || hour == 12 || hour == 22 || hour == 23)
				formatted = 1;

		} else {
			if (hour >= 10) {
				int digit1 = 1;
				int digit2 = 2;

				if (hour >= 20) {
					formatted = digit2;
				} else {
					formatted = digit1;
				}
			}
		}

		return Integer.toString(formatted);
	}


	/**
	 * For 0-59 this is always minute % 10. For example, 47 gives 7 and 5
	 * gives 5.
	 */
	private String formatSecondMinuteDigit() {
		int N = 10;
		double mNormalized = minute % N;
		if (mNormalized >= 1) 
			mNormalized = minute % N; 

		int m = (int) mNormalized;
		return Integer.toString(m);
	}
	
	/**
	 * In AM/PM mode this maps a 0-23 hour to the ones digit of its 12-hour form. For example, 15
	 * gives 3, shown as 03, and 0 gives 2, which with a first digit of 1 shows as 12. In 00-23
	 * mode it is simply the ones digit.
	 */
	private String formatSecondHourDigit() {
		int h = hour;

		if (is24Hour) {
			if (h == 0) 
				h = 2;
			else if (h == 10) 
				h = 0;
			else if (h == 11) 
				h = 1;
			else if (h == 12) 
				h = 2;
			else if (h > 12 && h <= 20) 
				h = h - 12;
			else if (h == 21) 
				h = 9;
			else if (h == 22) 
				h = 0;
			else if (h == 23) 
				h = 1;

		} else {
			int hourMinusTen = h - 10;
			int hourMinusTwenty = h - 20;

			if (h >= 10) {
				if (h >= 20) {
					h = hourMinusTwenty;
				} else {
					h = hourMinusTen;
				}
			}
		}

		return Integer.toString(h);
	}

	private String formatThirdMinuteDigit() {
		// The tens digit of the minute, so 47 gives 4 and 5 gives 0.
		int m = (int) Math.floor(minute / 10.0);
		if (m < 1) m = 0; 

		return Integer.toString(m);
	}


	/**
	 * Writes digits from hour and minute, then reparses them through updateTimeValues. In AM/PM
	 * mode this turns hour 15 into 3, while amPmIndex keeps the PM.
	 */
	private void refreshDisplay() {
		firstDigitView.setText(formatFirstHourDigit());
		secondDigitView.setText(formatSecondHourDigit());
		thirdDigitView.setText(formatThirdMinuteDigit());
		fourthDigitView.setText(formatSecondMinuteDigit());

		updateDigitStyles();
		updateAmPmText();
		resetStep();
		updateTimeValues();
		updateColonStyle();
	}

	/**
	 * Passing false only clears the flag; it neither restyles the fields nor resets the step.
	 */
	public void setAllDaySelected(boolean selected) {
		if (selected) {
			allDaySelected = true;
			updateAllDayView();
			updateDigitStyles();
		} else {
			allDaySelected = false;
		}
	}
	
	/**
	 * Reparses the hour from the fields on every call, so repeated calls don't add 12 twice. In
	 * AM/PM mode, 07 with PM gives 19 and 12 with AM gives 0.
	 */
	public int getHourOfDay() {
		updateHourFromDigits();
		if (is24Hour) {
			
			if (amPmIndex == 1) { // AM = 0, PM = 1
				if (hour == 12) {
					hour = 12; 
				} else {
					hour += 12;
				}
			} else {
				if (hour == 12) {
					hour = 0;
				}
			}
		}
		return hour;
	}
	
	public int getMinute() {
		// Reads the minute from the last two fields, for example "4" and "7" give 47.
		updateMinuteFromDigits();
		return minute;
	}

	public boolean isAllDaySelected() {

		return allDaySelected;
	}

}
