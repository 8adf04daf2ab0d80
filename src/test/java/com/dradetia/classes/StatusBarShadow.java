/*
 * Moves the top of the display rectangle down by a 25 dp status bar, keeping the full width and
 * height.
 */
package com.dradetia.classes;

import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.Display;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDisplay;

/**
 * Plays the phone's status bar: a view's visible display frame (which Robolectric takes from the
 * display's rectangle) starts below a 25 dp bar, as a phone reports it, where Robolectric reports
 * top 0.
 */
@Implements(Display.class)
public class StatusBarShadow extends ShadowDisplay {
	@Implementation
	protected void getRectSize(Rect outRect) {
		DisplayMetrics dm = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics();
		// Example: at hdpi the density is 1.5, so the top is Math.round(37.5) = 38 px.
		outRect.set(0, Math.round(25 * dm.density), dm.widthPixels, dm.heightPixels);
	}
}
