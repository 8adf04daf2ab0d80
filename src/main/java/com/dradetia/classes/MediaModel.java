/*
 * Holds one album entry's data and, once one is attached, the MediaPanel that displays it.
 * setPanel copies the current field values into the panel, picks its status from numLastVisit and
 * numMedia, and fills up to four thumbnail slots from images. setRelativeY keeps y and the panel
 * position in step. The setters must run before setPanel, since later changes to the copied fields
 * do not reach a panel already attached.
 */
package com.dradetia.classes;

import android.view.View;

import org.json.JSONArray;

public class MediaModel {

	private String group;
	private String title;
	private String date;
	private String day;
	private String time;
	private String content;
	private int y;
	private int id;
	
	private String coverURL;
	private JSONArray images;
	
	/**
	 * Null until setPanel and again after removePanel; setRelativeY checks for null before moving
	 * it.
	 */
	private MediaPanel panel;
	
	private int numMedia;
	private int numLastVisit;
	private int activityTypeId;
	private int subActivityTypeId;
	private int groupId;
	private int lifeClubId;
	private String eventTitle;
	
	public void setTitle(String value){
		title=value;
	}
	
	/**
	 * Stores the text converted from HTML, not the raw value.
	 */
	public void setContent(String value){
		content=CommonInfo.getTextFromHtml(value);
	}
	
	public void setTime(String value){
		time=value;
	}
	
	public void setDate(String value){
		date=value;
	}

	public String getDate(){
		return date;
	}
	
	public void setDay(String value){
		day=value;
	}
	
	public void setY(int value){
		y=value;
	}
	
	public int getY(){
		return y;
	}
	
	public void setId(int newId){
		id=newId;
	}
	
	public int getId(){
		return id;
	}
	
	public void setImages(JSONArray imageArray){
		this.images=imageArray;
	}
	
	public void setCover(String url){
		coverURL=url;
	}
	
	public void setPanel(MediaPanel mediaPanel){
		panel=mediaPanel;
		
		// x is always 0; only the vertical position comes from the model.
		panel.setPosition(0, y);
		panel.setDate(day);
		panel.setDateTime(date);
		panel.setTitle(title);
		panel.setMediaId(id);
		
		panel.setActivityTypeId(activityTypeId);
		panel.setSubActivityTypeId(subActivityTypeId);
		panel.setGroupId(groupId);
		panel.setLifeClubId(lifeClubId);
		panel.setEventTitle(eventTitle);
		
		// 0 last-visit count gives none, fewer than numMedia gives update, equal or more gives
		// new.
		if (this.numLastVisit==0){
			panel.setNone();
		}else if (this.numLastVisit<this.numMedia){
			panel.setUpdate();
		}else if (this.numLastVisit>=this.numMedia){
			panel.setNew();
		}
		
		// All four slots are hidden first, so slots with no matching image stay hidden; e.g. two
		// images leave slots 3 and 4 invisible.
		panel.getImage1().setVisibility(View.INVISIBLE);
		panel.getImage2().setVisibility(View.INVISIBLE);
		panel.getImage3().setVisibility(View.INVISIBLE);
		panel.getImage4().setVisibility(View.INVISIBLE);
		
		// If images is null or an entry lacks SmallUrl, the loop stops. Slots filled so far stay
		// visible; a slot is shown only once its URL is read.
		try{
			// Entries past the fourth match no case and are skipped; e.g. six images fill all four
			// slots and the last two are ignored.
			for (int i=0;i<images.length();i++){
				switch(i){
					case 0:
						panel.getImage1().setImage(images.getJSONObject(i).getString("SmallUrl"));
						panel.getImage1().setVisibility(View.VISIBLE);
						break;
					case 1:
						panel.getImage2().setImage(images.getJSONObject(i).getString("SmallUrl"));
						panel.getImage2().setVisibility(View.VISIBLE);
						break;
					case 2:
						panel.getImage3().setImage(images.getJSONObject(i).getString("SmallUrl"));
						panel.getImage3().setVisibility(View.VISIBLE);
						break;
					case 3:
						panel.getImage4().setImage(images.getJSONObject(i).getString("SmallUrl"));
						panel.getImage4().setVisibility(View.VISIBLE);
						break;
				}
			}
		}catch(Exception e){}
	}
	
	public MediaPanel getPanel(){
		return panel;
	}
	
	/**
	 * Drops only the reference; the panel view itself is not touched here.
	 */
	public void removePanel(){
		panel=null;
	}
	
	/**
	 * Shifts by a relative amount, e.g. y 100 with dy -40 gives 60, and moves an attached panel by
	 * the same dy.
	 */
	public void setRelativeY(int dy){
		y+=dy;
		if (panel!=null) panel.setRelativePosition(0, dy);
	}
	
	public void setGroup(String value){
		group=value;
	}
	
	public String getGroup(){
		return group;
	}
	
	public void setNumMedia(int num){
		numMedia=num;
	}
	
	public void setNumLastVisit(int num){
		numLastVisit=num;
	}
	
	public void setActivityTypeId(int id){
		activityTypeId=id;
	}
	
	public void setSubActivityTypeId(int id){
		subActivityTypeId=id;
	}
	
	public void setGroupId(int id){
		groupId=id;
	}
	
	public void setLifeClubId(int id){
		lifeClubId=id;
	}
	
	public void setEventTitle(String title){
		eventTitle=title;
	}
}
