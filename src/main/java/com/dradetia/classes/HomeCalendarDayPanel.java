/*
 * Builds a fixed-size day tile for an AbsoluteLayout parent: a 16dp weekday strip above a
 * month-day area that fills the rest, each text flanked by 1px vertical lines. setEventDay
 * switches the tile between two colour schemes, recolouring the texts, the lines kept in the lines
 * array and the tile background. The position methods read and write the AbsoluteLayout params set
 * in the constructor. The date, an event index and an availability flag are stored for callers.
 */
package com.dradetia.classes;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public class HomeCalendarDayPanel extends LinearLayout {

	private TextView tWeekDay, tMonthDay;
	/**
	 * Sizes in dp; getPanelWidth and getPanelHeight scale them by CommonInfo.screenDensity, e.g.
	 * 50 at density 2 gives 100 px.
	 */
	private static int panelWidth = 50, panelHeight = 44;
	private boolean activity;
	/**
	 * Entries 0 and 1 flank the weekday text, 2 and 3 the month-day text; setEventDay recolours
	 * them in that order.
	 */
	private View lines[];
	private int eventIndex;
	private String date;
	private boolean available;
	
	public HomeCalendarDayPanel(Context context) {
		super(context);
		eventIndex = -1;
		activity = false;
		available = false;
		
		// The params must stay AbsoluteLayout ones, since setPosition, setRelativePosition and
		// getPosition cast to that type.
		AbsoluteLayout.LayoutParams al = new AbsoluteLayout.LayoutParams(
				getPanelWidth(), getPanelHeight(), 0, 0);
		setLayoutParams(al);
		setOrientation(LinearLayout.VERTICAL);
		
		lines = new View[4];
		
		LinearLayout ll = new LinearLayout(getContext());
		ll.setOrientation(LinearLayout.HORIZONTAL);
		// Weight 0 keeps this row at 16dp while the second row, with weight 1, takes the rest,
		// e.g. 44dp total leaves 28dp for the month day.
		LinearLayout.LayoutParams llp = new LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 
				Math.round(16 * CommonInfo.screenDensity));
		llp.weight = 0;
		ll.setLayoutParams(llp);
		addView(ll);
		
		View view = new View(getContext());
		view.setBackgroundColor(0xFFA6A6A6);
		llp = new LayoutParams(1, LinearLayout.LayoutParams.MATCH_PARENT);
		llp.weight = 0;
		view.setLayoutParams(llp);
		ll.addView(view);
		lines[0] = view;
		
		tWeekDay = new TextView(getContext());
		tWeekDay.setBackgroundColor(0xFF969696);
		tWeekDay.setGravity(Gravity.CENTER);
		tWeekDay.setTextSize(11);
		tWeekDay.setTypeface(Typeface.createFromAsset(getContext().getAssets(), 
				"fonts/helveticaneue_bold.otf"));
		// Zero width with weight 1 lets the text take all width left between the two 1px lines.
		llp = new LayoutParams(0, 
				LinearLayout.LayoutParams.MATCH_PARENT);
		llp.gravity = Gravity.CENTER_HORIZONTAL;
		llp.weight = 1;
		tWeekDay.setLayoutParams(llp);
		ll.addView(tWeekDay);
		
		view = new View(getContext());
		view.setBackgroundColor(0xFF707070);
		llp = new LayoutParams(1, LinearLayout.LayoutParams.MATCH_PARENT);
		llp.weight = 0;
		view.setLayoutParams(llp);
		ll.addView(view);
		lines[1] = view;
		
		ll = new LinearLayout(getContext());
		ll.setOrientation(LinearLayout.HORIZONTAL);
		llp = new LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 0);
		llp.weight = 1;
		ll.setLayoutParams(llp);
		addView(ll);
		
		view = new View(getContext());
		view.setBackgroundColor(0xFFF4F4F4);
		llp = new LayoutParams(1, LinearLayout.LayoutParams.MATCH_PARENT);
		llp.weight = 0;
		view.setLayoutParams(llp);
		ll.addView(view);
		lines[2] = view;
		
		tMonthDay = new TextView(getContext());
		tMonthDay.setBackgroundColor(0xFFEBEBEB);
		tMonthDay.setGravity(Gravity.CENTER);
		tMonthDay.setTextSize(24);
		tMonthDay.setTypeface(Typeface.createFromAsset(getContext().getAssets(), 
				"fonts/helveticaneue_light.otf"));
		llp = new LayoutParams(0, 
				LinearLayout.LayoutParams.MATCH_PARENT);
		llp.gravity = Gravity.CENTER_HORIZONTAL;
		llp.weight = 1;
		tMonthDay.setLayoutParams(llp);
		ll.addView(tMonthDay);
		
		view = new View(getContext());
		view.setBackgroundColor(0xFFAFAFAF);
		llp = new LayoutParams(1, LinearLayout.LayoutParams.MATCH_PARENT);
		llp.weight = 0;
		view.setLayoutParams(llp);
		ll.addView(view);
		lines[3] = view;
	}
	
	public TextView getWeekDayTextView() {
		return tWeekDay;
	}
	
	public TextView getMonthDayTextView() {
		return tMonthDay;
	}
	
	/**
	 * Event days get white text on transparent text backgrounds so the drawable background shows
	 * through, plus blue-toned lines. The other branch restores the constructor's backgrounds and
	 * line colours but leaves text colours as they are, so callers such as
	 * HomeCalendarDayModel.setPanel set those.
	 */
	public void setEventDay(boolean eventDay) {
		if (eventDay) {
			tWeekDay.setTextColor(0xFFFFFFFF);
			tWeekDay.setBackgroundColor(0x00000000);
			tMonthDay.setTextColor(0xFFFFFFFF);
			tMonthDay.setBackgroundColor(0x00000000);
			setBackgroundResource(R.drawable.home_calendar_day_bg2);
			lines[0].setBackgroundColor(0xFF37A6FF);
			lines[1].setBackgroundColor(0xFF0F70BF);
			lines[2].setBackgroundColor(0xFFEAF0F5);
			lines[3].setBackgroundColor(0xFFA1AAB2);
		}
		else {
			tMonthDay.setBackgroundColor(0xFFEBEBEB);
			tWeekDay.setBackgroundColor(0xFF969696);
			// Resource id 0 removes the background drawable.
			setBackgroundResource(0);
			lines[0].setBackgroundColor(0xFFA6A6A6);
			lines[1].setBackgroundColor(0xFF707070);
			lines[2].setBackgroundColor(0xFFF4F4F4);
			lines[3].setBackgroundColor(0xFFAFAFAF);
		}
		activity = eventDay;
	}
	
	public boolean getActivity() {
		return activity;
	}
	
	public void setPosition(int x, int y) {
		android.widget.AbsoluteLayout.LayoutParams al = 
				(android.widget.AbsoluteLayout.LayoutParams)getLayoutParams();
		al.x = x;
		al.y = y;
		setLayoutParams(al);
	}
	
	/**
	 * Adds the offsets to the current params position, e.g. x=120 and dx=-50 give 70.
	 */
	public void setRelativePosition(int dx, int dy) {
		android.widget.AbsoluteLayout.LayoutParams al = 
				(android.widget.AbsoluteLayout.LayoutParams)getLayoutParams();
		al.x += dx;
		al.y += dy;
		setLayoutParams(al);
	}
	
	/**
	 * Returns only the x coordinate of the params.
	 */
	public int getPosition() {
		android.widget.AbsoluteLayout.LayoutParams al = 
				(android.widget.AbsoluteLayout.LayoutParams)getLayoutParams();
		return al.x;
	}
	
	public static int getPanelWidth() {
		return Math.round(panelWidth * CommonInfo.screenDensity);
	}
	
	public static int getPanelHeight() {
		return Math.round(panelHeight * CommonInfo.screenDensity);
	}
	
	public void setDate(String dt) {
		date = dt;
	}
	
	public String getDate() {
		return date;
	}
	
	public void setEventIndex(int index) {
		eventIndex = index;
	}
	
	public int getEventIndex() {
		return eventIndex;
	}
	
	/**
	 * Reads the text shown in the month-day view, not the stored date.
	 */
	public String getDayString() {
		return tMonthDay.getText().toString();
	}
	
	/**
	 * available starts false and HomeCalendarDayModel.setPanel also calls setUnavailable when
	 * binding; only setAvailable makes it true.
	 */
	public boolean isAvailable() {
		return available;
	}
	
	public void setUnavailable() {
		available = false;
	}
	
	public void setAvailable() {
		available = true;
	}
}
