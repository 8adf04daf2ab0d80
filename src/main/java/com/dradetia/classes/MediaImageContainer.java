/*
 * A fixed-size tile for one media item: a background with an ImageContainer centred horizontally,
 * 4dp from its top. Its sizes come from static dp values turned into px with
 * CommonInfo.screenDensity. The tile also carries the media type, URL and list index that callers
 * set for click handling.
 */
package com.dradetia.classes;

import android.content.Context;
import android.view.Gravity;
import android.widget.RelativeLayout;

public class MediaImageContainer extends RelativeLayout{

	/**
	 * Sizes are in dp. margin is 0, so the panel getters return panelWidth and panelHeight scaled
	 * by density alone.
	 */
	private static int panelWidth=96;
	private static int panelHeight=100;
	private static int imageWidth=88;
	private static int imageHeight=88;
	private static int margin=0;
	
	private int mediaType;
	private String mediaURL;
	private ImageContainer imageContainer;
	private int index;
	
	public MediaImageContainer(Context context) {
		super(context);

		setBackgroundResource(R.drawable.home_media_bg);
		
		imageContainer=new ImageContainer(getContext(),true);
		
		RelativeLayout.LayoutParams rlp=new RelativeLayout.LayoutParams(
				MediaImageContainer.getImageWidth(),
				MediaImageContainer.getImageHeight());
				
		this.setGravity(Gravity.CENTER_HORIZONTAL);
		rlp.topMargin=Math.round(4f*CommonInfo.screenDensity);
		imageContainer.setLayoutParams(rlp);
		
		addView(imageContainer);
	}

	/**
	 * get panel width in px
	 * 
	 * @return {@link int}
	 */
	public static int getPanelWidth(){
		// E.g. at density 1.5: (96 + 0) * 1.5 = 144px, while the image is 88 * 1.5 = 132px.
		return Math.round((panelWidth+(margin*2))*CommonInfo.screenDensity);
	}
	
	/**
	 * get panel height in px
	 * 
	 * @return {@link int}
	 */
	public static int getPanelHeight(){
		return Math.round((panelHeight+(margin*2))*CommonInfo.screenDensity);
	}
	
	/**
	 * get panel margin in px
	 * 
	 * @return {@link int}
	 */
	public static int getPanelMargin(){
		return Math.round(margin*CommonInfo.screenDensity);
	}
	
	/**
	 * get image height in px
	 * 
	 * @return {@link int}
	 */
	public static int getImageHeight(){
		return Math.round(imageHeight*CommonInfo.screenDensity);
	}
	
	/**
	 * get image width in px
	 * 
	 * @return {@link int}
	 */
	public static int getImageWidth(){
		return Math.round(imageWidth*CommonInfo.screenDensity);
	}

	public ImageContainer getImageContainer(){
		return imageContainer;
	}
	
	public void setMediaURL(String url){
		mediaURL=url;
	}
	
	public String getMediaURL(){
		return mediaURL;
	}
	
	public void setMediaType(int type){
		mediaType=type;
	}
	
	public int getMediaType(){
		return mediaType;
	}
	
	public void setIndex(int id){
		index=id;
	}
	
	public int getIndex(){
		return index;
	}
	
	public void setImage(String imageURL){
		// Passes CommonInfo.imagePathMedia along with the URL to the inner ImageContainer's
		// download.
		imageContainer.downLoadImage(imageURL, CommonInfo.imagePathMedia);
	}
}
