/*
 * Lets the user turn calendar view types on and off from a row of tabs, storing each choice in
 * AppSettings and showing it through the tab's border, selector marker and text weight. bindViews
 * must run first, because it looks up every view the toggle and set-selected methods use, and when
 * called with true it attaches the click handlers that run the toggles. A toggle switches a view
 * off only while another counted view stays on, and turning one week layout on turns the other
 * off. When the tapped view matches the stored start view, saveCurrentView works out a new start
 * view, notifies the listener and rebinds the tabs.
 */
package app.ui;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.callback.Callback;
import app.util.AppSettings;

import com.selnevik.egoTimer.Cal.CalendarItem.PanelViewType;
import com.selnevik.egoTimer.Settings;
import com.selnevik.egoTimerPlus.R;

import java.util.ArrayList;
import java.util.List;

public class CalendarViewSelector {

	AppSettings prefs;
	Activity activity;
	Callback listener;
	ViewGroup rootView;
	/**
	 * Four density-independent pixels converted to device pixels, computed once in the
	 * constructor.
	 */
	int padding;
	
	View monthHolder;
	View weekVertHolder;
	View weekHorizHolder;
	View dayHolder;
	View agendaHolder;
	View monthSelector;
	View weekVertSelector;
	View weekHorizSelector;
	View daySelector;
	View agendaSelector;
	
	TextView monthText;
	TextView weekText;
	TextView dayText;
	TextView agendaText;
	
	public CalendarViewSelector(Activity ctx, ViewGroup rootView, AppSettings prefs, Callback listener) {
		this.activity = ctx;
		this.listener = listener;
		this.rootView = rootView;
		this.prefs = prefs;
		padding = ViewUtils.dpToPx(ctx, 4);
	}
	
	/**
	 * Counts all six stored view flags, year included, though year has no tab here; the toggles
	 * switch a view off only while this count is above 1.
	 */
	private int countActiveViews() {
		int cnt = 0;
		if (prefs.isShowCalendarViewDay()) 
			cnt++;
		if (prefs.isShowCalendarViewWeek()) 
			cnt++;
		if (prefs.isShowCalendarViewWeekHoriz()) 
			cnt++;
		if (prefs.isShowCalendarViewMonth()) 
			cnt++;
		if (prefs.isShowCalendarViewYear()) 
			cnt++;
		if (prefs.isShowCalendarViewAgenda()) 
			cnt++;
		return cnt;
	}
	
	/**
	 * Both week layouts collapse into a single Week entry, so the list holds at most five types,
	 * in the order month, week, day, year, agenda.
	 */
	public static List<PanelViewType> getActiveViewTypes(AppSettings prefs) {
		List<PanelViewType> lst = new ArrayList<>();
		if (prefs.isShowCalendarViewMonth()) 
			lst.add(PanelViewType.Month);
		if (prefs.isShowCalendarViewWeek() || prefs.isShowCalendarViewWeekHoriz()) 
			lst.add(PanelViewType.Week);
		if (prefs.isShowCalendarViewDay()) 
			lst.add(PanelViewType.Day);
		if (prefs.isShowCalendarViewYear()) 
			lst.add(PanelViewType.Year);
		if (prefs.isShowCalendarViewAgenda()) 
			lst.add(PanelViewType.Agenda);
		return lst;
	}
	
	/**
	 * Checks only day, horizontal week and agenda, so month, vertical week and year never count as
	 * another view here. toggleDay relies on this: with only day and month on the count is 2, but
	 * this returns false, so day stays on.
	 */
	private boolean isOtherViewEnabled(String selected) {
		if (prefs.isShowCalendarViewDay() && !selected.equals("Day")) 
			return true;
		if (prefs.isShowCalendarViewWeekHoriz() && !selected.equals("WeekHoriz")) 
			return true;
		if (prefs.isShowCalendarViewAgenda() && !selected.equals("Agenda")) 
			return true;
		return false;
	}
	 
	/**
	 * Switching off is refused when agenda is the only counted view. Whether or not it was
	 * switched off, a stored start view of agenda makes saveCurrentView recompute the start view,
	 * which also notifies the listener and rebinds the tabs.
	 */
	private void toggleAgenda() {
		boolean isOn = prefs.isShowCalendarViewAgenda();
		if (isOn) {
			int actViews = countActiveViews();
			if (actViews > 1) {
				prefs.setShowCalendarViewAgenda(false);
				setAgendaSelected(false);
				
			} 
			String startCalViewOld2 = prefs.getStartCalendarWithView();
			if (startCalViewOld2.equals("agenda")) {
				saveCurrentView();
			}
		} else 	{
			prefs.setShowCalendarViewAgenda(true);
			setAgendaSelected(true);
		}
		
	}
	
	/**
	 * Unlike the other toggles, day also needs isOtherViewEnabled to report horizontal week or
	 * agenda as on before it can turn off.
	 */
	private void toggleDay() {
		boolean isOn = prefs.isShowCalendarViewDay();
		if (isOn) {
			int actViews = countActiveViews();
			String current = "Day";
			if (actViews > 1 && isOtherViewEnabled(current)) {
				prefs.setShowCalendarViewDay(false);
				setDaySelected(false);
			}
			
			String startCalViewOld2 = prefs.getStartCalendarWithView();
			if (startCalViewOld2.equals("daily")) {
				saveCurrentView();
			}
		} else	 {
			prefs.setShowCalendarViewDay(true);
			setDaySelected(true);
		}
	}
	
	private void toggleMonth() {
		boolean isOn = prefs.isShowCalendarViewMonth();
		if (isOn) {
			int actViews = countActiveViews();
			if (actViews > 1) {
				prefs.setShowCalendarViewMonth(false);
				setMonthSelected(false);
			}
			
			String startCalViewOld2 = prefs.getStartCalendarWithView();
			if (startCalViewOld2.equals("monthly")) {
				saveCurrentView();
			}
		} else {
			prefs.setShowCalendarViewMonth(true);
			setMonthSelected(true);
		}
	}
	
	/**
	 * Both week layouts share the weekly start value, so tapping either while it is on recomputes
	 * the start view. Turning horizontal on turns vertical off; the vertical tab is cleared before
	 * the horizontal one is set because both write the shared week text, and the later call
	 * decides its label and weight.
	 */
	private void toggleWeekHoriz() {
		boolean isOn = prefs.isShowCalendarViewWeekHoriz();
		if (isOn) {
			int actViews = countActiveViews();
			if (actViews > 1) {
				prefs.setShowCalendarViewWeekHoriz(false);
				setWeekHorizSelected(false);
			}
			
			String startCalViewOld2 = prefs.getStartCalendarWithView();
			if (startCalViewOld2.equals("weekly")) {
				saveCurrentView();
			}
		} else 	{
			prefs.setShowCalendarViewWeekHoriz(true);
			prefs.setShowCalendarViewWeek(false);
			
			setWeekVertSelected(false);
			setWeekHorizSelected(true);
		}
	}
	
	/**
	 * Mirrors toggleWeekHoriz with the roles swapped, so turning vertical on leaves horizontal off
	 * and the week label reading vertical.
	 */
	private void toggleWeekVert() {
		boolean isOn = prefs.isShowCalendarViewWeek();
		if (isOn) {
			int actViews = countActiveViews();
			if (actViews > 1) {
				prefs.setShowCalendarViewWeek(false);
				setWeekVertSelected(false);
			}
			
			String startCalViewOld2 = prefs.getStartCalendarWithView();
			if (startCalViewOld2.equals("weekly")) {
				saveCurrentView();
			}
		} else 	{
			prefs.setShowCalendarViewWeek(true);
			prefs.setShowCalendarViewWeekHoriz(false);
		
			setWeekHorizSelected(false);
			setWeekVertSelected(true);
		}
	}
	
	private void setAgendaSelected(boolean isSelected) {
		if (isSelected) {
			agendaSelector.setVisibility(View.VISIBLE);
			agendaText.setTypeface(null, Typeface.BOLD);
			agendaHolder.setBackgroundResource(R.drawable.bg_shape_border_selectcalendarviews);
		} else {
			agendaSelector.setVisibility(View.GONE);
			agendaHolder.setBackgroundResource(0);
			agendaText.setTypeface(null, Typeface.NORMAL);
		}
	}
	
	
	
	private void setDaySelected(boolean isSelected) {
		if (isSelected) {
			daySelector.setVisibility(View.VISIBLE);
			dayText.setTypeface(null, Typeface.BOLD);
			dayHolder.setBackgroundResource(R.drawable.bg_shape_border_selectcalendarviews);
		
		} else {
			daySelector.setVisibility(View.GONE);
			dayHolder.setBackgroundResource(0);
			dayText.setTypeface(null, Typeface.NORMAL);
		}
	}
	
	private void setMonthSelected(boolean isSelected) {
		if (isSelected) {
			monthSelector.setVisibility(View.VISIBLE);
			monthText.setTypeface(null, Typeface.BOLD);
			monthHolder.setBackgroundResource(R.drawable.bg_shape_border_selectcalendarviews);
		
		} else {
			monthSelector.setVisibility(View.GONE);
			monthHolder.setBackgroundResource(0);
			monthText.setTypeface(null, Typeface.NORMAL);
		}
	}
	
	private void styleTabText(TextView tv) {
		tv.setTypeface(ViewUtils.getRobotoBold(activity));
		tv.setTextColor(Settings.getThemeGreyTextColor());
	}
	
	/**
	 * Both week layouts share this text, so its weight follows whichever of them is on.
	 */
	private void setWeekTextBold(boolean isBold) {
		weekText.setTypeface(null, isBold ? Typeface.BOLD : Typeface.NORMAL);
	}
	
	/**
	 * Writes the shared week text, so a later call to setWeekVertSelected replaces the label and
	 * weight set here.
	 */
	private void setWeekHorizSelected(boolean isSelected) {
		if (isSelected) {
			weekText.setText(activity.getString(R.string.WeekHorizontal));
			weekHorizSelector.setVisibility(View.VISIBLE);
			weekHorizHolder.setBackgroundResource(R.drawable.bg_shape_border_selectcalendarviews);
		} else {
			weekText.setText(activity.getString(R.string.Week));
			weekHorizSelector.setVisibility(View.GONE);
			weekHorizHolder.setBackgroundResource(0);
		}
		setWeekTextBold(isSelected);
		
	}
	
	/**
	 * Horizontal wins when both flags are set; with neither set, the plain week label is shown.
	 */
	private void updateWeekText(boolean horiz, boolean vert) {
		if (horiz) {
			weekText.setText(activity.getString(R.string.WeekHorizontal));
		} else {
			if (vert) {
				weekText.setText(activity.getString(R.string.WeekVertical));
			} else {
				weekText.setText(activity.getString(R.string.Week));
			}
			
		}
	}
	
	private void setWeekVertSelected(boolean isSelected) {
		if (isSelected) {
			weekText.setText(activity.getString(R.string.WeekVertical));
			weekVertSelector.setVisibility(View.VISIBLE);
			weekVertHolder.setBackgroundResource(R.drawable.bg_shape_border_selectcalendarviews);
			
		} else {
			weekText.setText(activity.getString(R.string.Week));
			weekVertSelector.setVisibility(View.GONE);
			weekVertHolder.setBackgroundResource(0);
		}
		
		setWeekTextBold(isSelected);
	}
	
	/**
	 * Takes the first enabled flag in the order daily, weekly, agenda, monthly, yearly as the
	 * start view and leaves the stored value unchanged if none is on. The listener is told
	 * afterwards, and the tabs are rebound without attaching click handlers again.
	 */
	private void saveCurrentView() {
		
		if (prefs.isShowCalendarViewDay()) 
			prefs.setStartCalendarWithView("daily");
		else if (prefs.isShowCalendarViewWeek() || prefs.isShowCalendarViewWeekHoriz()) 
			prefs.setStartCalendarWithView("weekly");
		else if (prefs.isShowCalendarViewAgenda()) 
			prefs.setStartCalendarWithView("agenda");
		else if (prefs.isShowCalendarViewMonth()) 
			prefs.setStartCalendarWithView("monthly");
		else if (prefs.isShowCalendarViewYear()) 
			prefs.setStartCalendarWithView("yearly");
		
		if (listener != null) {
			listener.onResult(null);
		}
		
		bindViews(false);
		
	}
	
	/**
	 * Looks up every holder, selector and text view under rootView and restyles them from the
	 * stored flags. The two week setters run in turn on the shared week text, so with only
	 * horizontal on the vertical call would leave it reading Week in normal weight; the last two
	 * calls set the weight and label again from both flags. Click handlers are attached only when
	 * the argument is true, and saveCurrentView passes false.
	 */
	public void bindViews(boolean withClickListener) {
		
		monthHolder = rootView.findViewById(R.id.holderMonth);
		weekHorizHolder = rootView.findViewById(R.id.holderWeekHoriz);
		weekVertHolder = rootView.findViewById(R.id.holderWeekVertic);
		dayHolder = rootView.findViewById(R.id.holderDay);
		agendaHolder = rootView.findViewById(R.id.holderAgenda);
		
		monthSelector = rootView.findViewById(R.id.selectorMonth);
		weekHorizSelector = rootView.findViewById(R.id.selectorWeekHoriz);
		weekVertSelector = rootView.findViewById(R.id.selectorWeekVertic);
		daySelector = rootView.findViewById(R.id.selectorDay);
		agendaSelector = rootView.findViewById(R.id.selectorAgenda);
		
		monthText = (TextView) rootView.findViewById(R.id.txtMonth);
		weekText = (TextView) rootView.findViewById(R.id.txtWeek);
		dayText = (TextView) rootView.findViewById(R.id.txtDay);
		agendaText = (TextView) rootView.findViewById(R.id.txtAgenda);
		
		styleTabText(monthText);
		styleTabText(weekText);
		styleTabText(dayText);
		styleTabText(agendaText);
		
		setMonthSelected(prefs.isShowCalendarViewMonth());
		boolean weekHorizSelected = prefs.isShowCalendarViewWeekHoriz();
		setWeekHorizSelected(weekHorizSelected);
		boolean weekVertSelected = prefs.isShowCalendarViewWeek();
		setWeekVertSelected(weekVertSelected);
		setDaySelected(prefs.isShowCalendarViewDay());
		setAgendaSelected(prefs.isShowCalendarViewAgenda());
		setWeekTextBold(weekHorizSelected || weekVertSelected);
		updateWeekText(weekHorizSelected, weekVertSelected);
		
		if (withClickListener) {
			dayHolder.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					toggleDay();
				}
			});
			
			weekVertHolder.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					toggleWeekVert();
				}
			});
			
			weekHorizHolder.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					toggleWeekHoriz();
				}
			});
			
			monthHolder.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					toggleMonth();
				}
			});
			
			agendaHolder.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					toggleAgenda();
				}
			});
		}
		
	}
	
}
