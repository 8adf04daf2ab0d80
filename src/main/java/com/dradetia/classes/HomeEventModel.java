/*
 * Holds one event's data and x position apart from its view. setPanel pushes every field into a
 * HomeEventPanel at once, setRelativeX moves the model and any attached panel together, and
 * removePanel drops only the reference.
 */
package com.dradetia.classes;

public class HomeEventModel {

	private String date, status, day, content, cost, title, imageURL;
	private HomeEventPanel panel;
	private int time, id, x;
	
	private static int panelMiddleWidth = 278, panelSideWidth = 12;
	/**
	 * Derived once at class load: 278 + 2*12 = 302.
	 */
	private static int panelWidth = panelMiddleWidth + 2*panelSideWidth;
	private static int panelHeight = 116;
	
	public HomeEventModel() {
		
	}
	
	public void setStatus(String st) {
		status = st;
	}
	
	public void setTitle(String t) {
		title = t;
	}
	
	public void setContent(String c) {
		// Stored as text converted from HTML by CommonInfo.getTextFromHtml, not as given.
		content = CommonInfo.getTextFromHtml(c);
	}
	
	public void setTime(int t) {
		time = t;
	}
	
	public void setCost(String c) {
		cost = c;
	}
	
	public void setDate(String d) {
		date = d;
	}
	
	public void setDay(String d) {
		day = d;
	}
	
	public void setX(int value) {
		x = value;
	}
	
	public int getX() {
		return x;
	}
	
	public void setId(int i) {
		id = i;
	}
	
	public int getId() {
		return id;
	}
	
	public void setImageURL(String url) {
		imageURL = url;
	}
	
	/**
	 * Unlike the day model, this always replaces any attached panel; p must not be null since it
	 * is used directly.
	 */
	public void setPanel(HomeEventPanel p) {
		panel = p;
		p.setPosition(x, 0);
		p.setDay(day);
		p.setBookTitle(title);
		p.setBookContent(content);
		p.setTime(time);
		p.setCost(cost);
		p.setEventId(id);
		p.setStatus(status, date);
		p.setBookIcon();
		p.setImageURL(imageURL);
	}
	
	public HomeEventPanel getPanel() {
		return panel;
	}
	
	public void removePanel() {
		panel = null;
	}
	
	public void setRelativeX(int dx) {
		x += dx;
		if (panel != null) {
			panel.setRelativePosition(dx, 0);
		}
	}
}
