/*
 * Builds a full-screen translucent overlay holding a scrollable list of notification rows, one per
 * JSON entry in six CommonInfo arrays: new classes, life clubs and news first, then the old ones
 * in dimmed text. Each row is an inner Panel that stores a type code and an id. Tapping a row
 * calls gotoPage, which drops the overlay and opens the matching detail activity with the id in
 * its extras. It then calls CommonInfo.newDataReviewed and, when the constructor's remove flag was
 * set, finishes the host activity. Tapping the overlay itself only removes it.
 */
package com.dradetia.classes;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationPanel extends RelativeLayout {

	/**
	 * Host activity that starts the detail pages; when needRemove is true it is finished after a
	 * row is tapped.
	 */
	private Activity activity;
	private boolean needRemove;
	
	/**
	 * Holds whichever CommonInfo array the constructor is turning into rows; each group reassigns
	 * it before its loop.
	 */
	private JSONArray jsonArray;
	
	public NotificationPanel(Activity page,boolean remove) {
		super(page);
		
		activity = page;
		
		needRemove = remove;
		
		// FILL_PARENT on both axes plus the 0x33000000 background makes this view a dim layer over
		// the whole parent that also receives taps.
		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,RelativeLayout.LayoutParams.FILL_PARENT);
		setLayoutParams(rlp);
		setBackgroundColor(0x33000000);
		
		setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// Removal goes through the parent so the overlay can close itself; the null check
				// skips the call when it is already detached.
				if(getParent()!=null)
					((ViewGroup)getParent()).removeView(NotificationPanel.this);
			}
		});
		
		RelativeLayout rl = new RelativeLayout(page);
		// The list box is 75% of the screen in each direction, pinned to the top-right corner; a
		// 720x1280 screen gives 540x960 px, and at density 2 the top margin is (42+6)*2 = 96 px.
		rlp = new RelativeLayout.LayoutParams(Math.round(CommonInfo.screenWidth * 0.75f),Math.round(CommonInfo.screenHeight * 0.75f));
		rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		rlp.topMargin = Math.round((42+6)*CommonInfo.screenDensity);
		rlp.rightMargin = 0;
		rl.setLayoutParams(rlp);
		rl.setBackgroundResource(R.drawable.settings_bg5);
		addView(rl);
		
		// scroll
		ScrollView scroll = new ScrollView(page);
		rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,RelativeLayout.LayoutParams.FILL_PARENT);
		scroll.setLayoutParams(rlp);
		rl.addView(scroll);
		
		LinearLayout container = new LinearLayout(getContext());
		// ScrollView is a FrameLayout, so its single child takes FrameLayout params; rows stack
		// vertically inside this container.
		FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,-3);
		container.setLayoutParams(flp);
		container.setOrientation(LinearLayout.VERTICAL);
		scroll.addView(container);
		
		// One formatter serves all six groups; each entry's "date" is a string of epoch
		// milliseconds, parsed with Long.parseLong before formatting.
		SimpleDateFormat dateFormat = new SimpleDateFormat(CommonInfo.dateFormat);

		Panel panel;
		int i;
		JSONObject jsonObject ;
		
		
		// Groups for the newest classes
		jsonArray = CommonInfo.newClasses;
		// Every group follows the same pattern: one Panel per entry, appended in array order. Any
		// exception (a null array, a missing key, a non-numeric date) ends that group's loop; rows
		// already added stay, and the next group still runs.
		i = 0;
		try{
			while(i<jsonArray.length()){
				jsonObject = jsonArray.getJSONObject(i);
				panel = new Panel(activity);
				panel.getDate().setText(dateFormat.format(new Date(Long.parseLong(jsonObject.getString("date")))));
				panel.getTitle().setText(jsonObject.getString("name"));
				// Class entries read their title from "name" and their id from "lid", while the
				// other groups use "title" and "id".
				panel.id = jsonObject.getInt("lid");
				
				// Type 1 makes gotoPage open MyClass2 with the id under "ClassId".
				panel.type = 1;
				panel.getIcon().setBackgroundResource(R.drawable.notification_class);
				container.addView(panel);
				panel.setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View v) {
						gotoPage((Panel)v);
					}
				});
				i++;
			}
		}catch(Exception ex){}
		
		// Life Clubs for the newest information
		jsonArray = CommonInfo.newLifeClubs;
		i = 0;
		try{
			while(i<jsonArray.length()){
				jsonObject = jsonArray.getJSONObject(i);
				panel = new Panel(activity);
				panel.getDate().setText(dateFormat.format(new Date(Long.parseLong(jsonObject.getString("date")))));
				panel.getTitle().setText(jsonObject.getString("title"));
				panel.id = jsonObject.getInt("id");
				// Type 2 routes to LifeClub2 with the id under "EventId".
				panel.type = 2;
				panel.getIcon().setBackgroundResource(R.drawable.notification_club);
				container.addView(panel);
				panel.setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View v) {
						gotoPage((Panel)v);
					}
				});
				i++;
			}
		}catch(Exception ex){}
		
		// News for the newest information
		jsonArray = CommonInfo.newNews;
		i = 0;
		try{
			while(i<jsonArray.length()){
				jsonObject = jsonArray.getJSONObject(i);
				panel = new Panel(activity);
				panel.getDate().setText(dateFormat.format(new Date(Long.parseLong(jsonObject.getString("date")))));
				panel.getTitle().setText(jsonObject.getString("title"));
				panel.id = jsonObject.getInt("id");
				// Type 3 routes to News2 with the id under "NewsId".
				panel.type = 3;
				panel.getIcon().setBackgroundResource(R.drawable.notification_news);
				container.addView(panel);
				panel.setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View v) {
						gotoPage((Panel)v);
					}
				});
				i++;
			}
		}catch(Exception ex){}
		
		// Groups for the old information
		jsonArray = CommonInfo.oldClasses;
		i = 0;
		try{
			while(i<jsonArray.length()){
				jsonObject = jsonArray.getJSONObject(i);
				panel = new Panel(activity);
				panel.getDate().setText(dateFormat.format(new Date(Long.parseLong(jsonObject.getString("date")))));
				panel.getTitle().setText(jsonObject.getString("name"));
				// Old entries keep the same type codes as new ones but get semi-transparent white
				// text (alpha 0x88) and the second icon variant, so they stand apart from the new
				// rows above them.
				panel.getDate().setTextColor(0x88FFFFFF);
				panel.getTitle().setTextColor(0x88FFFFFF);
				panel.id = jsonObject.getInt("lid");
				panel.type = 1;
				panel.getIcon().setBackgroundResource(R.drawable.notification_class2);
				container.addView(panel);
				panel.setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View v) {
						gotoPage((Panel)v);
					}
				});
				i++;
			}
		}catch(Exception ex){}
		
		// Life Clubs for the old information
		jsonArray = CommonInfo.oldLifeClubs;
		i = 0;
		try{
			while(i<jsonArray.length()){
				jsonObject = jsonArray.getJSONObject(i);
				panel = new Panel(activity);
				panel.getDate().setText(dateFormat.format(new Date(Long.parseLong(jsonObject.getString("date")))));
				panel.getTitle().setText(jsonObject.getString("title"));
				panel.getDate().setTextColor(0x88FFFFFF);
				panel.getTitle().setTextColor(0x88FFFFFF);
				panel.id = jsonObject.getInt("id");
				panel.type = 2;
				panel.getIcon().setBackgroundResource(R.drawable.notification_club2);
				container.addView(panel);
				panel.setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View v) {
						gotoPage((Panel)v);
					}
				});
				i++;
			}
		}catch(Exception ex){}
		
		// News for the old information
		jsonArray = CommonInfo.oldNews;
		i = 0;
		try{
			while(i<jsonArray.length()){
				jsonObject = jsonArray.getJSONObject(i);
				panel = new Panel(activity);
				panel.getDate().setText(dateFormat.format(new Date(Long.parseLong(jsonObject.getString("date")))));
				panel.getTitle().setText(jsonObject.getString("title"));
				panel.getDate().setTextColor(0x88FFFFFF);
				panel.getTitle().setTextColor(0x88FFFFFF);
				panel.id = jsonObject.getInt("id");
				panel.type = 3;
				panel.getIcon().setBackgroundResource(R.drawable.notification_news2);
				container.addView(panel);
				panel.setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View v) {
						gotoPage((Panel)v);
					}
				});
				i++;
			}
		}catch(Exception ex){}
	}
	
	/**
	 * Detaches the overlay before starting the activity, so it is gone when the user returns to
	 * the host. Dispatch uses the type and id the constructor loops set on the Panel; a type
	 * outside 1 to 3 starts nothing but still reaches the newDataReviewed call and the optional
	 * finish.
	 */
	private void gotoPage(Panel panel){
		if(getParent()!=null)
			((ViewGroup)getParent()).removeView(NotificationPanel.this);
		
		int type = panel.type;
		int id = panel.id;
		
		switch(type){
			case 1:
				Intent intent = new Intent();
				intent.setClass(activity, MyClass2.class);
				Bundle bundle = new Bundle();
				bundle.putInt("ClassId", id);
				intent.putExtras(bundle);
				activity.startActivity(intent);
				break;
			
			case 2:
				Intent intent2 = new Intent();
				intent2.setClass(activity, LifeClub2.class);
				Bundle bundle2 = new Bundle();
				bundle2.putInt("EventId", id);
				intent2.putExtras(bundle2);
				activity.startActivity(intent2);
				break;
				
			case 3:
				Intent intent3 = new Intent();
				intent3.setClass(activity, News2.class);
				Bundle bundle3 = new Bundle();
				bundle3.putInt("NewsId", id);
				intent3.putExtras(bundle3);
				activity.startActivity(intent3);
				break;
		}
		
		CommonInfo.newDataReviewed();
		
		// Finishing comes last, so the new page has already been requested when the host activity
		// closes.
		if(needRemove)
			activity.finish();
	}
	
	/**
	 * One row: a 48dp-high vertical stack of a content strip and a 1dp divider. The strip holds a
	 * 37dp square icon and a two-line text column with the date above the title; type and id are
	 * set directly by the outer class and read by gotoPage.
	 */
	private class Panel extends LinearLayout{
		private View icon;
		private TextView date;
		private TextView title;
		
		private int type;
		private int id;
		
		/**
		 * At density 2 this is 96 px; the divider takes 2 px and the weighted content strip the
		 * remaining 94.
		 */
		private int panelHeight = Math.round(48*CommonInfo.screenDensity);
		
		public Panel(Context context){
			super(context);
			
			LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,panelHeight);
			setLayoutParams(llp);
			setOrientation(LinearLayout.VERTICAL);
			
			LinearLayout content = new LinearLayout(context);
			// Zero height with weight 1 lets the content strip take whatever height the row has
			// left after the divider.
			llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,0);
			llp.weight = 1;
			// The 16dp inset is applied as both margin and padding, so the icon starts 32dp from
			// the row's left edge.
			int inset = Math.round(16*CommonInfo.screenDensity);
			llp.leftMargin = inset;
			llp.rightMargin = inset;
			content.setPadding(inset, 0, inset, 0);
			content.setLayoutParams(llp);
			content.setGravity(Gravity.CENTER_VERTICAL);
			content.setOrientation(LinearLayout.HORIZONTAL);
			addView(content);
			
			View line = new View(context);
			llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,Math.round(1*CommonInfo.screenDensity));
			llp.weight = 0;
			line.setLayoutParams(llp);
			line.setBackgroundColor(0x55FFFFFF);
			addView(line);
			
			icon = new View(context);
			llp = new LinearLayout.LayoutParams(Math.round(37*CommonInfo.screenDensity),Math.round(37*CommonInfo.screenDensity));
			llp.weight = 0;
			icon.setLayoutParams(llp);
			content.addView(icon);
			
			LinearLayout textColumn = new LinearLayout(context);
			// Zero width with weight 1 gives the text column all the width left after the icon.
			llp = new LinearLayout.LayoutParams(0,Math.round(37*CommonInfo.screenDensity));
			llp.weight = 1;
			textColumn.setLayoutParams(llp);
			textColumn.setOrientation(LinearLayout.VERTICAL);
			content.addView(textColumn);
			
			date = new TextView(context);
			llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,-3);
			date.setLayoutParams(llp);
			date.setTextSize(12);
			date.setTextColor(0xFFFFFFFF);
			// The date uses the light font at 12sp and the title the bold font at 14sp, both
			// loaded from assets each time a row is built.
			date.setTypeface(Typeface.createFromAsset(context.getAssets(), CommonInfo.getFontLight()));
			textColumn.addView(date);
			
			title = new TextView(context);
			llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,-3);
			title.setLayoutParams(llp);
			title.setTextSize(14);
			title.setTextColor(0xFFFFFFFF);
			title.setTypeface(Typeface.createFromAsset(context.getAssets(), CommonInfo.getFontBold()));
			textColumn.addView(title);
		}
		
		public void setType(int t){
			type = t;
		}
		
		public int getType(){
			return type;
		}
		
		public TextView getDate(){
			return date;
		}
		
		public TextView getTitle(){
			return title;
		}
		
		public View getIcon(){
			return icon;
		}
	}
}
