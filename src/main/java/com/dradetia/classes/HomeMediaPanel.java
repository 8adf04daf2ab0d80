/*
 * Builds a home media tile: a vertical LinearLayout with a background holding one ImageContainer,
 * sized from dp constants scaled by CommonInfo.screenDensity; setImage hands a URL to that
 * container.
 */
package com.dradetia.classes;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;

public class HomeMediaPanel extends LinearLayout {
	private ImageContainer imageContainer;
	private static int panelWidth = 96; 
	private static int panelHeight = 100;
	private static int imageWidth = 88; 
	private static int imageHeight = 88; 
	private static int margin = 4;
	
	public HomeMediaPanel(Context context) {
		super(context);
		// Width and height add the margin twice to the base size. At density 1.5 the tile is
		// round(104 * 1.5) = 156 by round(108 * 1.5) = 162, with 6 px margins all around.
		android.widget.LinearLayout.LayoutParams llp = 
			new LinearLayout.LayoutParams(getPanelWidth(), getPanelHeight());
		llp.gravity = Gravity.CENTER;
		llp.topMargin = Math.round(margin * CommonInfo.screenDensity);
		llp.leftMargin = llp.topMargin;
		llp.bottomMargin = llp.topMargin;
		llp.rightMargin = llp.topMargin;
		setLayoutParams(llp);
		setBackgroundResource(R.drawable.home_media_bg);
		setOrientation(VERTICAL);
		
		imageContainer = new ImageContainer(getContext(), true);
		llp = new LinearLayout.LayoutParams(getImageWidth(), getImageHeight());
		llp.gravity = Gravity.CENTER_HORIZONTAL;
		// The image is centered horizontally and hangs 4 dp below the tile's top edge.
		llp.topMargin = Math.round(margin * CommonInfo.screenDensity);
		imageContainer.setLayoutParams(llp);
		addView(imageContainer);
	}
	
	public static int getPanelWidth() {
		return Math.round((panelWidth + margin * 2) * CommonInfo.screenDensity);
	}
	
	public static int getPanelHeight() {
		return Math.round((panelHeight + margin * 2) * CommonInfo.screenDensity);
	}
	
	public static int getPanelMargin() {
		return Math.round(margin * CommonInfo.screenDensity);
	}
	
	public static int getImageHeight() {
		return Math.round(imageHeight * CommonInfo.screenDensity);
	}
	
	public static int getImageWidth() {
		return Math.round(imageWidth * CommonInfo.screenDensity);
	}
	
	public ImageContainer getImageContainer() {
		return imageContainer;
	}
	
	public void setImage(String url) {
		imageContainer.downLoadImage(url, CommonInfo.imagePathMedia);
	}
	
}
