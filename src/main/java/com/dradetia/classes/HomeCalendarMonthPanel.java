/*
 * Builds a fixed-size month tile for an AbsoluteLayout parent whose children are turned to read
 * vertically. onMeasure ignores the parent's specs, sizes the tile from its dp constants and, on
 * its first pass, places each child and applies a 1 ms rotation kept after it ends; the rotated
 * flag stops this from running again. The position methods share the AbsoluteLayout params set in
 * the constructor.
 */
package com.dradetia.classes;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.AbsoluteLayout;
import android.widget.RelativeLayout;

public class HomeCalendarMonthPanel extends RelativeLayout {

	private static int panelWidth = 20, panelHeight = 44;
	private boolean rotated;
	
	public HomeCalendarMonthPanel(Context context) {
		super(context);
		rotated = false;
		int width = getPanelWidth(), height = getPanelHeight();
		
		AbsoluteLayout.LayoutParams al = new AbsoluteLayout.LayoutParams(
				width, height, 0, 0);
		setBackgroundResource(R.drawable.home_calendar_month_bg);
		setLayoutParams(al);
	}
	
	public void setPosition(int x, int y) {
		android.widget.AbsoluteLayout.LayoutParams al = 
				(android.widget.AbsoluteLayout.LayoutParams)getLayoutParams();
		al.x = x;
		al.y = y;
		setLayoutParams(al);
	}
	
	public void setRelativePosition(int dx, int dy) {
		android.widget.AbsoluteLayout.LayoutParams al = 
				(android.widget.AbsoluteLayout.LayoutParams)getLayoutParams();
		al.x += dx;
		al.y += dy;
		setLayoutParams(al);
	}
	
	public static int getPanelWidth() {
		return Math.round(panelWidth * CommonInfo.screenDensity);
	}
	
	public static int getPanelHeight() {
		return Math.round(panelHeight * CommonInfo.screenDensity);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The pixel sizes are passed in place of the incoming specs, so children are measured
		// against them.
		super.onMeasure(getPanelWidth(), getPanelHeight());
		int num = getChildCount();
		// Rotate the children to vertical text once, on the first measure pass
		if (!rotated) {
			for (int i = 0; i < num; i++) {
				View view = getChildAt(i);
				int mWidth = view.getMeasuredWidth(), mHeight = view.getMeasuredHeight();
				RelativeLayout.LayoutParams rlp = (LayoutParams) view.getLayoutParams();
				// Margins centre the child once it is turned -90 degrees about its bottom-left
				// corner, e.g. panel 40x88 px and child 60x20 px give leftMargin 30 and topMargin
				// 88-14-20=54, so the turned child spans x 10..30 and y 14..74.
				rlp.leftMargin = getPanelWidth() - Math.round((float)((getPanelWidth()-mHeight)/2.0));
				rlp.topMargin = getPanelHeight() - Math.round((float)((getPanelHeight()-mWidth)/2.0)) - mHeight;
				view.setLayoutParams(rlp);
				
				RotateAnimation r = new RotateAnimation(0, -90, Animation.RELATIVE_TO_SELF, 0, 
						Animation.RELATIVE_TO_SELF, 1);
				r.setFillAfter(true);
				r.setDuration(1);
				view.startAnimation(r);
			}
			// Set after the loop so later measure passes skip re-placing and re-starting the
			// rotation.
			rotated = true;
		}
		setMeasuredDimension(getPanelWidth(), getPanelHeight());
	}
}
