/*
 * Holds one news entry's fields and its vertical position y, and can bind a NewsPanel that shows
 * them. setPanel pushes every field into the panel and places it at y. setRelativeY then moves the
 * stored position and any bound panel together.
 */
package com.dradetia.classes;

public class NewsModel {
	private String title;
	private String content;
	private NewsPanel panel;
	private String date;
	private String time;
	private String day;
	private int y;
	private int id;
	private String imageURL;
	private String group;
	
	public NewsModel(){
	}
	
	public void setTitle(String title){
		this.title = title;
	}
	
	public void setContent(String content){
		// The content is stored as plain text made from the HTML by CommonInfo.getTextFromHtml,
		// not as markup.
		this.content = CommonInfo.getTextFromHtml(content);
	}
	
	public void setTime(String time){
		this.time = time;
	}
	
	public void setDate(String date){
		this.date = date;
	}
	
	public String getDate(){
		return this.date;
	}
	
	public void setDay(String day){
		this.day = day;
	}
	
	public void setY(int y){
		this.y = y;
	}
	
	public int getY(){
		return this.y;
	}
	
	public void setId(int id){
		this.id = id;
	}
	
	public int getId(){
		return this.id;
	}
	
	public void setImageURL(String URL){
		this.imageURL = URL;
	}
	
	/**
	 * Set y, day, date, title, content, id and imageURL before calling this: it copies them once.
	 * The panel shows day in its date view and keeps date as its dateTime.
	 */
	public void setPanel(NewsPanel np){
		this.panel = np;
		np.setPosition(0, y);
		np.setDate(day);
		np.setDateTime(date);
		np.setTitle(title);
		np.setDescription(content);
		np.setNewsId(id);
		np.setImageURL(imageURL);
	}
	
	public NewsPanel getPanel(){
		return this.panel;
	}
	
	public void removePanel(){
		this.panel = null;
	}
	
	/**
	 * Shifts by an offset rather than setting a position, for example y 100 and setRelativeY(-62)
	 * gives 38; the panel moves by the same -62.
	 */
	public void setRelativeY(int y){
		this.y += y;
		if (panel != null){
			panel.setRelativePosition(0, y);
		}
	}
	
	public void setGroup(String group){
		this.group = group;
	}
	
	public String getGroup(){
		return this.group;
	}

}
