/*
 * Holds one club event's data and hands it to a ClubEventPanel. setPanel pushes the stored values
 * onto the panel in one pass, so the setters need to run before it. It places the panel at x equal
 * to ClubEventPanel.getPanelSideWidth() and at the stored y. setContent strips HTML when the value
 * is stored, not when it is shown. setRelativeY moves the stored y and any attached panel by the
 * same delta, and current is a flag kept for callers.
 */
package com.dradetia.classes;

public class ClubEventModel {
	private String status;
	private String title;
	private String content;
	private int time;
	private String cost;
	private String day;
	private String date;
	private int y;
	private ClubEventPanel panel;
	private boolean current = false;
	private int sideWidth;
	private String group;
	private String imageURL;
	private int id;
	private static int panelMiddleWidth = 278 ;
	private static int panelSideWidth = 12;
	private static int panelWidth = 302 ;
	private static int panelHeight = 116;
	
	public void setStatus(String text)
	{
		status = text;
	}
	
	public String getStatus()
	{
		return status;
	}
	
	public void setTitle(String text)
	{
		title = text;
	}
	
	public void setContent(String text)
	{
		content = CommonInfo.getTextFromHtml(text);
	}
	
	public void setTime(int spots)
	{
		time = spots;
	}
	
	public void setCost(String text)
	{
		cost = text;
	}
	
	public void setDate(String text)
	{
		date = text;
	}
	
	public String getDate()
	{
		return date;
	}
	
	public void setDay(String text)
	{
		day = text;
	}
	
	public void setY(int y)
	{
		this.y = y;
	}
	
	public int getY()
	{
		return y;
	}
	
	public void setId(int id)
	{
		this.id = id;
	}
	
	public int getId()
	{
		return id;
	}
	
	public void setImageURL(String url)
	{
		imageURL = url;
	}
	
	public void setPanel(ClubEventPanel panel)
	{
		this.panel = panel;
		this.sideWidth = ClubEventPanel.getPanelSideWidth();
		panel.setPosition(sideWidth, y);
		panel.setDay(day);
		panel.setBookTitle(title);
		panel.setBookContent(content);
		panel.setTime(time);
		panel.setCost(cost);
		panel.setEventId(id);
		panel.setDateTime(date);
		panel.setStatus(status,date);
		panel.setBookIcon();
		panel.setImageURL(imageURL);
	}
	
	public ClubEventPanel getPanel()
	{
		return panel;
	}
	
	/**
	 * Drops only the reference; the panel view stays in whatever parent holds it.
	 */
	public void removePanel()
	{
		this.panel = null;
	}
	
	public void setRelativeY(int y)
	{
		// y is a delta; for example, a stored 300 moved by 116 becomes 416.
		this.y = this.y + y;
		if (panel != null)
			panel.setRelativePosition(0, y);
	}
	
	public void setGroup(String text)
	{
		group = text;
	}
	
	public String getGroup()
	{
		return group;
	}
	
	public void setCurrent(boolean current)
	{
		this.current = current;
	}
	
	public boolean getCurrent()
	{
		return current;
	}
}
