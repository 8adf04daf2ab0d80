/*
 * Holds one calendar day's texts, date, x position and event flag apart from any view, so a day
 * panel can be bound to it and later released. setPanel copies the stored values into a
 * HomeCalendarDayPanel once, so setters should run before binding. setRelativePosition keeps the
 * model's x and the bound panel's position moving together.
 */
package com.dradetia.classes;

import android.widget.TextView;

public class HomeCalendarDayModel {
	
	private int x, eventIndex;
	private String monthDay, weekDay, date;
	private HomeCalendarDayPanel panel;
	private boolean activity, isToday;
	
	public HomeCalendarDayModel() {
		eventIndex = -1;
		activity = false;
		x = 0;
		isToday = false;
	}
	
	public void setX(int value) {
		x = value;
	}
	
	public int getX() {
		return x;
	}
	
	/**
	 * Shifts x and any bound panel by the same amount, e.g. x=100 and p=-50 leave x at 50 and move
	 * the panel 50 left.
	 */
	public void setRelativePosition(int p) {
		x += p;
		if (panel != null)
			panel.setRelativePosition(p, 0);
	}
	
	/**
	 * Binds p only when no panel is bound and returns true; otherwise the current panel stays and
	 * false is returned. Values set later through the setters do not reach an already bound panel.
	 */
	public boolean setPanel(HomeCalendarDayPanel p) {
		boolean result = false;
		if (panel == null) {
			result = true;
			panel = p;
			panel.setUnavailable();
			panel.setPosition(x, 0);
			TextView tWeekDay = panel.getWeekDayTextView();
			TextView tMonthDay = panel.getMonthDayTextView();
			tWeekDay.setText(weekDay);
			tMonthDay.setText(monthDay);
			panel.setDate(date);
			// Today gets darker text than other days; an event day then overrides both with white
			// in setEventDay.
			if (isToday) {
				tWeekDay.setTextColor(0xFF4D4D4D);
				tMonthDay.setTextColor(0xFF787878);
			}
			else {
				tWeekDay.setTextColor(0xFFD1D1D1);
				tMonthDay.setTextColor(0xFFB3B3B3);
			}
			if (activity)
				panel.setEventDay(true);
			else
				panel.setEventDay(false);
		}
		
		return result;
	}
	
	public HomeCalendarDayPanel getPanel() {
		return panel;
	}
	
	/**
	 * Drops only the reference and reports whether one was held.
	 */
	public boolean removePanel() {
		boolean result = false;
		if (panel != null) {
			result = true;
			panel = null;
		}
		return result;
	}
	
	public void setMonthDay(String str) {
		monthDay = str;
	}
	
	public void setWeekDay(String str) {
		weekDay = str;
	}
	
	public void setToday(boolean today) {
		isToday = today;
	}
	
	public void setDate(String str) {
		date = str;
	}
	
	public String getDate() {
		return date;
	}
	
	public void setActivity(boolean activity) {
		this.activity = activity;
	}
	
	public boolean getActivity() {
		return activity;
	}
}
