/*
 * Drives a six-by-seven month grid of day cells inside a supplied root view, letting the user pick
 * a date, step between months, jump to today, tomorrow or next week, or toggle a "no date" state.
 * The working Calendar `calendar` and the displayed year, month and day are kept in step through
 * `setDisplayedDate`. `refresh` redraws the grid from them: `fillDays` lays out the 42 cells and
 * records per-cell colours and the today and selected indexes, then `updateDayColors` paints them.
 * Every touch handler changes the calendar or selection state first and then calls `refresh` or
 * `updateDayColors`. Months are Calendar's zero-based values throughout.
 */
package app.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.selnevik.egoTimer.AppController;
import com.selnevik.egoTimer.Settings;
import com.selnevik.egoTimerPlus.R;

import app.callback.Callback;
import app.dialog.ResultListener;
import app.util.AppSettings;
import app.util.DateTimeUtils;
import app.util.DeviceUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class MonthView {

    AppSettings preferences;
	Context context;
	int todayYear;
	int todayMonth;
	int todayDay;
	int tomorrowYear;
	int tomorrowMonth;
	int tomorrowDay;
	int nextWeekYear;
	int nextWeekMonth;
	int nextWeekDay;

    boolean enabled = false;
	boolean sundayFirst = false;

	/**
	 * Position in `dayLabels` of the highlighted cell, or -1 for none, as when "no date" is
	 * active.
	 */
	int selectedIndex = -1;
	/**
	 * Position of the cell showing today in the current grid, or -1 when today falls outside the
	 * 42 cells.
	 */
	int todayIndex = -1;

	/**
	 * Working date that navigation and day taps change; the grid is built around its month.
	 */
	Calendar calendar;

	int displayedYear;
	int displayedMonth;
	int displayedDay;

	Vibrator vibrator;
	/**
	 * All 42 day cells in row order, each row running through the seven columns, so index = row *
	 * 7 + column.
	 */
	List<TextView> dayLabels;
	/**
	 * Parallel to `dayLabels` and `dayTextColors`, rebuilt by each `fillDays`; `updateDayColors`
	 * reads them by the same index, so it needs a prior `fillDays`.
	 */
	List<Integer> dayBackgrounds;
	List<Integer> dayTextColors;

	ResultListener selectionListener;

    static int selectedBackground = R.drawable.gradient_orange_alpha;
	int primaryTextColor = Settings.getThemeColor();

	/**
	 * When true, no day is highlighted and the no-date button is drawn as selected.
	 */
	boolean noDateSelected = false;

	int subtleColor = Settings.getSubtleColor();
	View noDateButton;
	/**
	 * Replaced with white by `updateNoDateState` unless the layout is small.
	 */
	int highlightTextColor = Settings.getSubtleColor();

	Callback dateListener;
	TextView monthLabel;
	TextView todayButton;
	TextView tomorrowButton;
	TextView nextWeekButton;
	TextView sundayLabel;
	TextView mondayLabel;
	TextView tuesdayLabel;
	TextView wednesdayLabel;
	TextView thursdayLabel;
	TextView fridayLabel;
	TextView saturdayLabel;
	View rootView;
	TextView noDateLabel;
	Typeface typeface;
    AppController dataLoader;

	/**
	 * The order of the setup calls matters. The calendar and today's date must exist before
	 * `setupNavigationButtons` calls `refresh`, and `refresh` needs the cells found by
	 * `findDayViews`. The no-date button is set up last because `updateNoDateState` may reset the
	 * selection that `refresh` computed.
	 */
	public MonthView(Context pContext,
            AppController pDataLoader,
            AppSettings pPreferences,
            View pRootView,
            int pYear,
            int pMonth,
            int pDay,
                     boolean pEnabled,
                     boolean pNoDateSet
    ) {

        context = pContext;
        preferences = pPreferences;
        dataLoader = pDataLoader;

		vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

        enabled = pEnabled;

		rootView = pRootView;
		rootView.setBackgroundResource(Settings.getTimePickerBackground());

		displayedYear = pYear;
		displayedMonth = pMonth;
		displayedDay = pDay;

		DateTimeUtils.logMessage("INIT mMonth " + displayedMonth);
		DateTimeUtils.logMessage("INIT mDay " + displayedDay);

		noDateSelected = pNoDateSet;

		typeface = ViewUtils.getRobotoMedium(context);

		resetCalendarToDisplayed();		//	calendar holds the displayed date
		// Today is captured once here, so `isToday` keeps matching this date until
		// `loadTodayDates` is called again.
		loadTodayDates();

        findDayViews();
        applyTextStyles();
        setupNavigationButtons();
		setupNoDateButton();
	}

    public View getView() {
        return rootView;
    }

    public int getYear() {
        return displayedYear;
    }

    public int getMonth() {
        return displayedMonth;
    }

    public int getDay() {
        return displayedDay;
    }

    public boolean isNoDate() {
        return noDateSelected;
    }

    /**
     * Only unmarks the no-date button; the caller must refresh the grid itself.
     */
    private void clearNoDateSelection() {
        noDateSelected = false;
        noDateButton.setBackgroundResource(EditViewHelper.getAlphaBackground());
        noDateLabel.setTextColor(subtleColor);
    }

    /**
     * With no-date on, only the highlight is dropped and colours repainted, without rebuilding the
     * grid. With it off, `selectDefaultDay` moves the calendar to now and preselects today before
     * a full refresh. The full refresh's `fillDays` then sets `selectedIndex` again to the cell
     * matching the displayed date.
     */
    private void updateNoDateState(boolean selectDefaultDay) {
        if (noDateButton == null) {
            return;
        }
        if (!Settings.isSmallLayout()) {
            highlightTextColor = Color.WHITE;
        }
        if (noDateSelected) {
            noDateButton.setBackgroundResource(R.drawable.bg_shape_app_orangegradient);
            noDateLabel.setTextColor(highlightTextColor);
            selectedIndex = -1;
            updateDayColors();
        } else {
            clearNoDateSelection();
            if (selectDefaultDay) {
                calendar = Calendar.getInstance();
            }
            updateDisplayedFromCalendar();
            if (selectDefaultDay) {
                selectedIndex = todayIndex;
            }
            // A full refresh is used because the month may have changed, for example when the view
            // showed another month and the calendar was reset to now.
            refresh(rootView, true);
        }
    }

    /**
     * Appends exactly one background and one text colour per call, so calls must come once per
     * cell in grid order. Today wins over the other cases. Saturday (7) and Sunday (1) of the
     * displayed month get a separate background, and cells from the adjacent months use the
     * secondary colours from `Settings`.
     */
    private void addDayColors(int day, int month, int year, int dayOfWeek) {
		if (isToday(day, month, year)) {
			dayBackgrounds.add(R.color.date_picker_today);
			dayTextColors.add(Color.WHITE);
		} else if (month == displayedMonth) {
			if (dayOfWeek == 7 || dayOfWeek == 1) {
				dayBackgrounds.add(R.color.Bisque);
			} else {
				dayBackgrounds.add(R.color.white);
			}
			dayTextColors.add(primaryTextColor);
		} else {
			dayBackgrounds.add(Settings.getSecondaryTextColor());
			dayTextColors.add(Settings.getSubtitleColor());
		}
	}

	/**
	 * The weekday labels are set before the first `refresh` so the header and the grid column
	 * order agree.
	 */
	private void setupNavigationButtons() {
		ImageView fwdButton = (ImageView) rootView.findViewById(R.id.btnFwd);
		ImageView backButton = (ImageView) rootView.findViewById(R.id.btnBack);

		updateWeekdayLabels(rootView);
		refresh(rootView, true);

		int fwdNormalDrawable = Settings.getRightButtonDrawable();
		int fwdPressDrawable = Settings.getRightButtonPressedDrawable();
		fwdButton.setImageResource(fwdNormalDrawable);

		int backNormalDrawable = Settings.getLeftButtonBackground();
		int backPressDrawable = Settings.getLeftButtonBackground2();
		backButton.setImageResource(backNormalDrawable);

		fwdButton.setOnTouchListener(new ImageTouchFeedbackListener(new Callback() {
			@Override
			public void call(Object param) {
				// `DateTimeUtils` moves the calendar by one month; the displayed date then follows
				// it, and the grid is rebuilt with a fresh selection.
				calendar = DateTimeUtils.addMonthsClamped(calendar, 1);
				if (!DeviceUtils.isSilentMode(context)) vibrator.vibrate(40);
				updateDisplayedFromCalendar();
				// Any explicit date choice cancels the no-date state.
				clearNoDateSelection();
				refresh(rootView, true);
			}
		}, null, fwdNormalDrawable, fwdPressDrawable, TouchFeedbackListener.defaultSlop));
		backButton.setOnTouchListener(new ImageTouchFeedbackListener(new Callback() {
			@Override
			public void call(Object param) {
				calendar = DateTimeUtils.addMonthsClamped(calendar, -1);
				if (!DeviceUtils.isSilentMode(context)) vibrator.vibrate(40);
				updateDisplayedFromCalendar();
				clearNoDateSelection();
				refresh(rootView, true);
			}
		}, null, backNormalDrawable, backPressDrawable, TouchFeedbackListener.defaultSlop));

		// Quick buttons get a different pressed background depending on whether the theme is
		// light.
		int quickButtonBg = Settings.isLightTheme() ? R.drawable.bg_shape_selector_5 : R.drawable.bg_shape_selector_noalpha_5;

		if (todayButton != null) {
			todayButton.setOnTouchListener(new TouchFeedbackListener(new Callback() {
				@Override
				public void call(Object param) {
					calendar = Calendar.getInstance();
					if (!DeviceUtils.isSilentMode(context)) vibrator.vibrate(40);
					updateDisplayedFromCalendar();
					clearNoDateSelection();
					refresh(rootView, true);
				}
			}, null, 0, quickButtonBg, TouchFeedbackListener.defaultSlop));
		}
		if (tomorrowButton != null) {
			tomorrowButton.setOnTouchListener(new TouchFeedbackListener(new Callback() {
				@Override
				public void call(Object param) {
					calendar = Calendar.getInstance();
					// Adding to DAY_OF_WEEK adds whole days and rolls over month and year, so from
					// Jan 31 this gives Feb 1.
					calendar.add(Calendar.DAY_OF_WEEK, 1);
					if (!DeviceUtils.isSilentMode(context)) vibrator.vibrate(40);
					updateDisplayedFromCalendar();
					clearNoDateSelection();
					refresh(rootView, true);
				}
			}, null, 0, quickButtonBg, TouchFeedbackListener.defaultSlop));
		}
		if (nextWeekButton != null) {
			nextWeekButton.setOnTouchListener(new TouchFeedbackListener(new Callback() {
				@Override
				public void call(Object param) {
					calendar = Calendar.getInstance();
					// Jumps seven days from now, crossing month and year ends as needed.
					calendar.add(Calendar.WEEK_OF_YEAR, 1);
					if (!DeviceUtils.isSilentMode(context)) vibrator.vibrate(40);
					updateDisplayedFromCalendar();
					clearNoDateSelection();
					refresh(rootView, true);
				}
			}, null, 0, quickButtonBg, TouchFeedbackListener.defaultSlop));
		}
	}

	/**
	 * Each cell id names a weekday column and a row, from 1 to 6.
	 */
	private void findDayViews() {
		monthLabel = (TextView)rootView.findViewById(R.id.txtMonth);

		todayButton = (TextView)rootView.findViewById(R.id.btnToday);
		tomorrowButton = (TextView)rootView.findViewById(R.id.btnTomorrow);
		nextWeekButton = (TextView)rootView.findViewById(R.id.btnNextWeek);

		sundayLabel = (TextView)rootView.findViewById(R.id.txtSun);
		mondayLabel = (TextView)rootView.findViewById(R.id.txtMon);
		tuesdayLabel = (TextView)rootView.findViewById(R.id.txtTu);
		wednesdayLabel = (TextView)rootView.findViewById(R.id.txtWed);
		thursdayLabel = (TextView)rootView.findViewById(R.id.txtTh);
		fridayLabel = (TextView)rootView.findViewById(R.id.txtFri);
		saturdayLabel = (TextView)rootView.findViewById(R.id.txtSat);

		TextView su1 = (TextView) rootView.findViewById(R.id.su1);
		TextView su2 = (TextView) rootView.findViewById(R.id.su2);
		TextView su3 = (TextView) rootView.findViewById(R.id.su3);
		TextView su4 = (TextView) rootView.findViewById(R.id.su4);
		TextView su5 = (TextView) rootView.findViewById(R.id.su5);
		TextView su6 = (TextView) rootView.findViewById(R.id.su6);

		TextView mo1 = (TextView) rootView.findViewById(R.id.mo1);
		TextView mo2 = (TextView) rootView.findViewById(R.id.mo2);
		TextView mo3 = (TextView) rootView.findViewById(R.id.mo3);
		TextView mo4 = (TextView) rootView.findViewById(R.id.mo4);
		TextView mo5 = (TextView) rootView.findViewById(R.id.mo5);
		TextView mo6 = (TextView) rootView.findViewById(R.id.mo6);

		TextView tu1 = (TextView) rootView.findViewById(R.id.tu1);
		TextView tu2 = (TextView) rootView.findViewById(R.id.tu2);
		TextView tu3 = (TextView) rootView.findViewById(R.id.tu3);
		TextView tu4 = (TextView) rootView.findViewById(R.id.tu4);
		TextView tu5 = (TextView) rootView.findViewById(R.id.tu5);
		TextView tu6 = (TextView) rootView.findViewById(R.id.tu6);

		TextView we1 = (TextView) rootView.findViewById(R.id.we1);
		TextView we2 = (TextView) rootView.findViewById(R.id.we2);
		TextView we3 = (TextView) rootView.findViewById(R.id.we3);
		TextView we4 = (TextView) rootView.findViewById(R.id.we4);
		TextView we5 = (TextView) rootView.findViewById(R.id.we5);
		TextView we6 = (TextView) rootView.findViewById(R.id.we6);

		TextView th1 = (TextView) rootView.findViewById(R.id.th1);
		TextView th2 = (TextView) rootView.findViewById(R.id.th2);
		TextView th3 = (TextView) rootView.findViewById(R.id.th3);
		TextView th4 = (TextView) rootView.findViewById(R.id.th4);
		TextView th5 = (TextView) rootView.findViewById(R.id.th5);
		TextView th6 = (TextView) rootView.findViewById(R.id.th6);

		TextView fr1 = (TextView) rootView.findViewById(R.id.fr1);
		TextView fr2 = (TextView) rootView.findViewById(R.id.fr2);
		TextView fr3 = (TextView) rootView.findViewById(R.id.fr3);
		TextView fr4 = (TextView) rootView.findViewById(R.id.fr4);
		TextView fr5 = (TextView) rootView.findViewById(R.id.fr5);
		TextView fr6 = (TextView) rootView.findViewById(R.id.fr6);

		TextView sa1 = (TextView) rootView.findViewById(R.id.sa1);
		TextView sa2 = (TextView) rootView.findViewById(R.id.sa2);
		TextView sa3 = (TextView) rootView.findViewById(R.id.sa3);
		TextView sa4 = (TextView) rootView.findViewById(R.id.sa4);
		TextView sa5 = (TextView) rootView.findViewById(R.id.sa5);
		TextView sa6 = (TextView) rootView.findViewById(R.id.sa6);

		// The row-major order here is the index scheme that `computeGridStart`, `fillDays` and
		// `updateDayColors` all rely on.
		dayLabels = new ArrayList<TextView>();

		dayLabels.add(su1);
		dayLabels.add(mo1);
		dayLabels.add(tu1);
		dayLabels.add(we1);
		dayLabels.add(th1);
		dayLabels.add(fr1);
		dayLabels.add(sa1);

		dayLabels.add(su2);
		dayLabels.add(mo2);
		dayLabels.add(tu2);
		dayLabels.add(we2);
		dayLabels.add(th2);
		dayLabels.add(fr2);
		dayLabels.add(sa2);

		dayLabels.add(su3);
		dayLabels.add(mo3);
		dayLabels.add(tu3);
		dayLabels.add(we3);
		dayLabels.add(th3);
		dayLabels.add(fr3);
		dayLabels.add(sa3);

		dayLabels.add(su4);
		dayLabels.add(mo4);
		dayLabels.add(tu4);
		dayLabels.add(we4);
		dayLabels.add(th4);
		dayLabels.add(fr4);
		dayLabels.add(sa4);

		dayLabels.add(su5);
		dayLabels.add(mo5);
		dayLabels.add(tu5);
		dayLabels.add(we5);
		dayLabels.add(th5);
		dayLabels.add(fr5);
		dayLabels.add(sa5);

		dayLabels.add(su6);
		dayLabels.add(mo6);
		dayLabels.add(tu6);
		dayLabels.add(we6);
		dayLabels.add(th6);
		dayLabels.add(fr6);
		dayLabels.add(sa6);
	}

	/**
	 * Returns the day before the first cell, because `fillDays` advances one day before reading
	 * each cell. Without `sundayFirst`, columns start on Sunday. For a month starting on Wednesday
	 * (4), the result is the 1st minus 4 days, so the first cell is the Sunday three days before
	 * the 1st. With `sundayFirst`, columns start on Monday. For the same month the correction is
	 * -3 and the first cell is the Monday two days back. A month starting on Sunday gets -7, so
	 * the first cell is the Monday six days earlier.
	 */
	private Calendar computeGridStart() {
		// Works on a copy so the working calendar keeps its day.
		Calendar start = (Calendar) calendar.clone();
		start.set(Calendar.DATE, 1);

		int monthStartCorrection = 0;
		int dayOfWeek = start.get(Calendar.DAY_OF_WEEK);

		if (sundayFirst) {
			if (dayOfWeek == Calendar.SUNDAY) {
				monthStartCorrection = -7;
			} else {
				monthStartCorrection = dayOfWeek - 1;
				monthStartCorrection = 0 - monthStartCorrection;
			}
		} else {
			// A Sunday 1st (value 1) gives -1, so the 1st lands in the first cell.
			monthStartCorrection = 0 - dayOfWeek;
		}

		start.add(Calendar.DATE, monthStartCorrection);
		return start;
	}

	/**
	 * The preference "Mo" sets `sundayFirst`, and "Su" or any other value clears it. The seven
	 * header views keep their column positions and only their texts shift, so with "Mo" the header
	 * view for column 0 reads Mo.
	 */
	private void updateWeekdayLabels(View pView) {
		sundayFirst = false;
		String startWeekWith = preferences.getStartWeekWith();
		if (startWeekWith.equals("Mo")) {
			sundayFirst = true;
		} else if (startWeekWith.equals("Su")) {
			sundayFirst = false;
		}

		if (!sundayFirst) {
			sundayLabel.setText(context.getString(R.string.Su));
			mondayLabel.setText(context.getString(R.string.Mo));
			tuesdayLabel.setText(context.getString(R.string.Tu));
			wednesdayLabel.setText(context.getString(R.string.We));
			thursdayLabel.setText(context.getString(R.string.Th));
			fridayLabel.setText(context.getString(R.string.Fr));
			saturdayLabel.setText(context.getString(R.string.Sa));
		} else if (sundayFirst)  {
			sundayLabel.setText(context.getString(R.string.Mo));
			mondayLabel.setText(context.getString(R.string.Tu));
			tuesdayLabel.setText(context.getString(R.string.We));
			wednesdayLabel.setText(context.getString(R.string.Th));
			thursdayLabel.setText(context.getString(R.string.Fr));
			fridayLabel.setText(context.getString(R.string.Sa));
			saturdayLabel.setText(context.getString(R.string.Su));
		}
	}

	private boolean isDisplayedDate(int day, int month, int year) {
		return day == displayedDay && month == displayedMonth && year == displayedYear;
	}

	private boolean isToday(int day, int month, int year) {
		return day == todayDay && month == todayMonth && year == todayYear;
	}

	/**
	 * Builds all 42 cells from the grid start, attaching a tap handler that captures each cell's
	 * own date and index. It recomputes `todayIndex`. When `pSetSelectedDay` is true and the
	 * displayed date is in the grid, it also moves `selectedIndex` to that cell; otherwise
	 * `selectedIndex` keeps its old value.
	 */
	private void fillDays(boolean pSetSelectedDay) {
		Calendar start = computeGridStart();

		dayBackgrounds = new ArrayList<Integer>();
		dayTextColors = new ArrayList<Integer>();
		todayIndex = -1;

		for (int i = 0; i < dayLabels.size(); i++) {
			// Advance first, because `computeGridStart` returns the day before cell 0.
			start.add(Calendar.DATE, 1);

			int day = start.get(Calendar.DATE);
			int month = start.get(Calendar.MONTH);
			int year = start.get(Calendar.YEAR);
			int dayOfWeek = start.get(Calendar.DAY_OF_WEEK);

			final TextView dateText = dayLabels.get(i);
			dateText.setText(Integer.toString(day));
			dateText.setTypeface(typeface);

			addDayColors(day, month, year, dayOfWeek);
			// The handler is rebuilt on every fill, so it always matches the date the cell
			// currently shows.
			setupDayClick(dateText, day, month, year, i);

			if (isToday(day, month, year)) {
				todayIndex = i;
			}

			if (pSetSelectedDay) {
				if (isDisplayedDate(day, month, year)) {
					selectedIndex = i;
				}
			}
		}
	}

	/**
	 * The initial `updateNoDateState(false)` applies the incoming no-date flag without moving the
	 * calendar.
	 */
	private void setupNoDateButton() {
		noDateButton = rootView.findViewById(R.id.btnNoDate);
		noDateLabel = (TextView)rootView.findViewById(R.id.txtNoDate);
		if (noDateLabel != null) {
			noDateLabel.setTextColor(subtleColor);
		}
		int noDateNormalDrawable = EditViewHelper.getAlphaBackground();
		int noDatePressDrawable = EditViewHelper.getSelectorBackground();
		noDateButton.setBackgroundResource(noDateNormalDrawable);
		updateNoDateState(false);

		// A tap flips the flag. Turning it off selects today by passing true, and turning it on
		// clears the day highlight.
		noDateButton.setOnTouchListener(new TouchFeedbackListener(new Callback() {
			@Override
			public void call(Object param) {
				if (noDateSelected) {
					noDateSelected = false;
				} else {
					noDateSelected = true;
				}
				updateNoDateState(true);
			}
		}, noDateNormalDrawable, noDatePressDrawable));
	}

	/**
	 * The touch listener goes on the cell's parent, which also receives the selection background
	 * in `updateDayColors`.
	 */
	private void setupDayClick(final TextView dateText, final int day, final int month, final int year, final int index) {
		ViewGroup dateContainer = (ViewGroup) dateText.getParent();
		dateContainer.setOnTouchListener(new TouchFeedbackListener(new Callback() {
			@Override
			public void call(Object param) {
				// The calendar follows the tapped day, so a tap on a greyed day from an adjacent
				// month switches the grid to that month.
				calendar.set(Calendar.YEAR, year);
				calendar.set(Calendar.MONTH, month);
				calendar.set(Calendar.DAY_OF_MONTH, day);

				if (!DeviceUtils.isSilentMode(context)) vibrator.vibrate(40);

				// Within the same month the tapped index is already known, so only colours need
				// repainting. A month change instead needs `fillDays` to rebuild the grid and find
				// the new index.
				boolean monthChanged = setDisplayedDate(year, month, day);
				if (!monthChanged) {
					selectedIndex = index;
				}
				clearNoDateSelection();

				// When a selection listener is set, it receives the result instead of this view
				// redrawing itself.
				if (selectionListener != null) {
					selectionListener.onResult("normal", MonthView.this);
				} else {
					refresh(rootView, monthChanged);
				}

				if (dateListener != null) {
					dateListener.call(null);
				}
			}
		}, null, true, 0, R.color.OrangeLight2, TouchFeedbackListener.defaultSlop));
	}

	/**
	 * Copies the calendar's date into the displayed fields and reports whether the year or month
	 * differs from before.
	 */
	private boolean updateDisplayedFromCalendar() {
		return setDisplayedDate(
				calendar.get(Calendar.YEAR),
				calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH)
		);
	}

	private boolean setDisplayedDate(int year, int month, int day) {
		// A change of year with the same month still counts as a month change, for example Jan
		// 2023 to Jan 2024.
		boolean monthChanged = displayedYear != year || displayedMonth != month;
		displayedYear = year;
		displayedMonth = month;
		displayedDay = day;
		return monthChanged;
	}

	private void styleLabel(TextView pTextView) {
		pTextView.setTypeface(typeface);
		pTextView.setTextColor(Settings.getThemeRedColor());
	}
	private void applyTextStyles() {
		monthLabel.setTypeface(typeface);
		monthLabel.setTextColor(Settings.getThemeGreyTextColor());

		todayButton.setTypeface(typeface);
		todayButton.setTextColor(Settings.getThemeGreyTextColor());
		tomorrowButton.setTypeface(typeface);
		tomorrowButton.setTextColor(Settings.getThemeGreyTextColor());
		nextWeekButton.setTypeface(typeface);
		nextWeekButton.setTextColor(Settings.getThemeGreyTextColor());

		View div1 = rootView.findViewById(R.id.div1);
		View div2 = rootView.findViewById(R.id.div2);
		if (div1 != null) {
			div1.setBackgroundResource(Settings.getActionBarColor());
		}
		if (div2 != null) {
			div2.setBackgroundResource(Settings.getActionBarColor());
		}

		styleLabel(sundayLabel);
		styleLabel(mondayLabel);
		styleLabel(tuesdayLabel);
		styleLabel(wednesdayLabel);
		styleLabel(thursdayLabel);
		styleLabel(fridayLabel);
		styleLabel(saturdayLabel);
	}
	/**
	 * Besides today, tomorrow and the same date next week are computed. `add` rolls over month and
	 * year ends, so from Dec 31 tomorrow is Jan 1 of the next year.
	 */
	public void loadTodayDates() {
		Calendar now = Calendar.getInstance();
		todayYear = now.get(Calendar.YEAR);
		todayMonth = now.get(Calendar.MONTH);
		todayDay = now.get(Calendar.DAY_OF_MONTH);

		now.add(Calendar.DAY_OF_MONTH, 1);
		tomorrowYear = now.get(Calendar.YEAR);
		tomorrowMonth = now.get(Calendar.MONTH);
		tomorrowDay = now.get(Calendar.DAY_OF_MONTH);

		Calendar nextWeek = Calendar.getInstance();
		nextWeek.add(Calendar.WEEK_OF_YEAR, 1);
		nextWeekYear = nextWeek.get(Calendar.YEAR);
		nextWeekMonth = nextWeek.get(Calendar.MONTH);
		nextWeekDay = nextWeek.get(Calendar.DAY_OF_MONTH);
	}

	public int getDisplayedDay() {
		return displayedDay;
	}
	
	public int getDisplayedMonth() {
		return displayedMonth;
	}
	
	public View getRootView() {
		return rootView;
	}
	
	public int getDisplayedYear() {
		return displayedYear;
	}
	
	/**
	 * Starts from now and overwrites the date fields, so the time of day stays the current time.
	 * The month must be Calendar's zero-based value.
	 */
	public void resetCalendarToDisplayed() {
		calendar = Calendar.getInstance();
		calendar.set(Calendar.YEAR, displayedYear);
		calendar.set(Calendar.MONTH, displayedMonth);
		calendar.set(Calendar.DAY_OF_MONTH, displayedDay);
	}
	
	public boolean isNoDateSelected() {
		return noDateSelected;
	}
	
	/**
	 * The month title is always updated. With `pSetSelectedDay` false, the cells, handlers and
	 * colour lists from the previous fill are reused, and only the highlight is repainted.
	 */
	public void refresh(View pRoot, boolean pSetSelectedDay) {
        monthLabel.setText(dataLoader.getMonthName(displayedMonth, true) + " " + displayedYear);

		if (pSetSelectedDay) {
			fillDays(pSetSelectedDay);
		}

		updateDayColors();
    }

	public void updateDayColors() {
		for (int i = 0; i < dayLabels.size(); i++) {
			TextView dateText = dayLabels.get(i);
			ViewGroup dateContainer = (ViewGroup) dateText.getParent();

			int textColor;
			// The selected cell overrides the colours stored by `addDayColors`, including today's.
			if (i == selectedIndex) {
				dateContainer.setBackgroundResource(selectedBackground);
				textColor = Color.WHITE;
			} else {
				dateContainer.setBackgroundResource(dayBackgrounds.get(i).intValue());
				textColor = dayTextColors.get(i).intValue();
			}
			dateText.setTextColor(textColor);
		}
	}
}
