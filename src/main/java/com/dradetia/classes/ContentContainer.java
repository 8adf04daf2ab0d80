package com.dradetia.classes;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.AbsoluteLayout;
import android.widget.LinearLayout;

/**
 * Touch layer that takes over the gesture from its children once the finger has moved more than 5
 * px, and records the last touch point and the step between moves.
 */
public class ContentContainer extends AbsoluteLayout {

	private float x0, y0;
	private float lastX, lastY;
	private float x, y;
	private float dx, dy;
	private boolean panelMoving;
	private int selfHeight;
	
	public ContentContainer(Context context) {
		super(context);
		LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
				AbsoluteLayout.LayoutParams.MATCH_PARENT, 0);
		llp.weight = 1;
		setLayoutParams(llp);
		panelMoving = false;
		// Space left below the title after a fixed 102 dp band; at density 2 that band is 204 px.
		selfHeight = CommonInfo.screenHeight - Math.round(102 * CommonInfo.screenDensity) - CommonInfo.topTitleHeight;
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		boolean result = false;
		switch(ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			x0 = ev.getX();
			y0 = ev.getY();
			lastX = x0;
			lastY = y0;
			panelMoving = false;
			break;
		case MotionEvent.ACTION_MOVE:
			x = ev.getX();
			y = ev.getY();
			// The delta is measured from the previous move event, not from touch-down, so lastX/lastY
			// must be updated after it.
			dx = x - lastX;
			dy = y - lastY;
			lastX = x;
			lastY = y;
			// Once interception has started, every later move is claimed for the rest of the
			// gesture.
			if (panelMoving) {
				result = true;
				break;
			}
			// Start intercepting once the finger has moved more than 5 px from the touch-down point
			if (Math.abs(ev.getX() - x0) > 5 || Math.abs(ev.getY() - y0) > 5) {
				result = true;
				panelMoving = true;
			}
			break;
		case MotionEvent.ACTION_UP:
			if (panelMoving) {
				result = true;
			}
			break;
		}
		return result;
	}
	
	// Once the layer has taken the gesture, the framework no longer calls the intercept hook, so
	// the later moves are recorded through it here.
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (panelMoving && ev.getActionMasked() == MotionEvent.ACTION_MOVE)
			onInterceptTouchEvent(ev);
		return super.dispatchTouchEvent(ev);
	}
	
	public int getSelfHeight() {
		return selfHeight;
	}
	
	public float getY0() {
		return y0;
	}
	
	public float getX0() {
		return x0;
	}
	
	/**
	 * Returns the last touch coordinate, not this view's position.
	 */
	@Override
	public float getY() {
		return y;
	}
	
	@Override
	public float getX() {
		return x;
	}
	
	public float getDy() {
		return dy;
	}
	
	public float getDx() {
		return dx;
	}

}
