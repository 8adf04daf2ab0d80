/*
 * Draws a section header bar: a fixed-height strip with a background drawable and a bold white 12
 * sp label inset 10 dp from the left. The bar is placed by x and y inside an AbsoluteLayout. The
 * group string is kept beside the text so callers can match headers to entries, and getTitle reads
 * the label back from the TextView.
 */
package com.dradetia.classes;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.AbsoluteLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class ClassTitle extends RelativeLayout {
	private TextView title;
	private String group;

	private static int titleHeight = 48;

	public ClassTitle(Context context) {
		super(context);
		
		AbsoluteLayout.LayoutParams alp = new AbsoluteLayout.LayoutParams(LayoutParams.MATCH_PARENT, getTitleHeight(), 0, 0);
		this.setLayoutParams(alp);
		this.setBackgroundResource(R.drawable.home_media_title_bg);
		
		title = new TextView(getContext());
		title.setTypeface(Typeface.createFromAsset(this.getContext().getAssets(),  CommonInfo.getFontBold()));
		title.setTextSize(12);
		title.setTextColor(0xffffffff);
		// As high as the bar, the density-scaled getTitleHeight(), e.g. 96 px at density 2.0.
		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, getTitleHeight());
		rlp.addRule(RelativeLayout.CENTER_VERTICAL);
		rlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		rlp.leftMargin = Math.round(10 * CommonInfo.screenDensity);
		title.setLayoutParams(rlp);
		
		this.addView(title);

	}
	
	public void setTitle(String text)
	{
		title.setText(text);
	}
	
	public String getTitle()
	{
		return title.getText().toString();
	}
	

	public void setGroup(String text) {
		group = text;
	}
	
	public String getGroup()
	{
		return group;
	}
	
	/**
	 * 48 dp, scaled and rounded; the same value sizes both the bar and its label.
	 */
	public static int getTitleHeight() {
		return Math.round(titleHeight * CommonInfo.screenDensity);
	}
	
	public void setPosition(int x, int y) {
		// Relies on the AbsoluteLayout params set in the constructor.
		AbsoluteLayout.LayoutParams alp = (AbsoluteLayout.LayoutParams) this.getLayoutParams();
		alp.x = x;
		alp.y = y;
		this.setLayoutParams(alp);
	}
}
