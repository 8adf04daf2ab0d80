/*
 * Holds one class entry's data until a ClassPanel is attached. setPanel then copies the values
 * onto the panel, so the setters must run before it. The model keeps its own y, so setRelativeY
 * can move the entry whether or not a panel is attached. removePanel drops the link without
 * touching the view.
 */
package com.dradetia.classes;

import android.text.Html;

public class ClassModel {
	private int bookIcon;
	private int tickIcon1;
	private int tickIcon2;
	private String title;
	private String description;
	private String descriptionTitle;
	private String unit;
	private int lessonIndex;
	private String day;
	private int y;
	private String date;
	private ClassPanel panel;
	private String group;

	private int id;

	private String course;
	private String type;
	private String coverImg;

	public void setType(String classType) {
		this.type = classType;
	}

	public void setTickIcon1(int status) {
		tickIcon1 = status;
	}

	public void setTickIcon2(int status) {
		tickIcon2 = status;
	}

	public void setTitle(String text) {
		title = text;
	}

	/**
	 * Stores the HTML-stripped text with a " - " prefix so it reads after the blue title, and an
	 * empty string stays empty. A null argument throws on equals.
	 */
	public void setDescription(String text) {
		if (text.equals(""))
			description = "";
		else
			description = " - " + CommonInfo.getTextFromHtml(text);

	}

	public void setDescriptionTitle(String text) {
		// Only the literal string "null" is blanked; any other value, including an empty string,
		// is kept.
		if (text.equals("null"))
			descriptionTitle = "";
		else
			descriptionTitle = text;
	}

	public void setBookIcon(int icon) {
		bookIcon = icon;
	}
	
	public void setUnit(String text) {
		unit = text;
	}

	public void setDate(String text) {
		date = text;
	}

	public String getDate() {
		return date;
	}

	public void setDay(String text) {
		day = text;
	}

	public void setY(int y) {
		this.y = y;
	}

	public int getY() {
		return y;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}

	public void setPanel(ClassPanel panel) {
		this.panel = panel;
		panel.setPosition(0, y);

		panel.setTickIcon1(tickIcon1);
		panel.setTickIcon2(tickIcon2);

		panel.setBookIcon();
		panel.setDate(day);

		// For cover A, B or C: type "CR" with title "Grammar" and lessonIndex 3 gives "Grammar - "
		// plus the lesson string plus " 3", and an empty title with index 0 gives an empty unit.
		// Other covers show the raw title or "Life Club". coverImg and type must be non-null, and
		// types other than CR or LC leave the unit unset.
		if (coverImg.equals("A") || coverImg.equals("B") || coverImg.equals("C"))
		{
			if (title == null) title = "";
			
			if (type.equals("CR")) {
				if (title.equals(""))
				{
					if (lessonIndex <= 0)
					{
						panel.setUnit("");
						
					}
					else {
						panel.setUnit(CommonInfo.getText(R.string.class_lesson_text) + " " + lessonIndex);
					}
				}
				else {
					if (lessonIndex <= 0)
					{
						panel.setUnit(title);
					}
					else {
						panel.setUnit(title + " - " + CommonInfo.getText(R.string.class_lesson_text) + " " + lessonIndex);
					}

					
				}
			} else if (type.equals("LC")) {

				if (title.equals(""))
				{

					panel.setUnit("Life Club");					
				}
				else {
					panel.setUnit(title + " - Life Club");					
				}
			}
		}
		else {
			if (type.equals("CR")) {
				panel.setUnit(title);
			} else if (type.equals("LC")) {
				panel.setUnit("Life Club");					
			}			
		}
		
		panel.setEventId(id);

		panel.setDescription(Html.fromHtml("<font color='#1496ff'>"
				+ descriptionTitle + "</font>" + description));

	}

	public ClassPanel getPanel() {
		return panel;
	}

	public void removePanel() {
		panel = null;
	}

	/**
	 * y is a delta, so the stored y and any attached panel both shift by the same amount.
	 */
	public void setRelativeY(int y) {
		this.y = this.y + y;
		if (panel != null)
			panel.setRelativePosition(0, y);
	}

	public void setGroup(String text) {
		group = text;
	}

	public String getGroup() {
		return group;
	}

	public void setCourse(String text) {
		course = text;
	}

	public void setLessonIndex(int currentIndex) {
		lessonIndex = currentIndex;

	}

	public void setCoverImg(String cover) {
		coverImg = cover;
	}

}
