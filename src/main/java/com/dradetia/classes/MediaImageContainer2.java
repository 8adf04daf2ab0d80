package com.dradetia.classes;

import android.content.Context;
import android.view.Gravity;
import android.widget.RelativeLayout;

/**
 * Smaller tile variant: the panel is 60x64dp and its image area 52x52dp, 4dp from the top and
 * the sides, as in MediaImageContainer. All sizes are turned into px with screenDensity.
 */
public class MediaImageContainer2 extends RelativeLayout{

	private static int panelWidth=60;
	private static int panelHeight=64;
	private static int imageWidth=52;
	private static int imageHeight=52;
	private static int margin=0;
	
	private int mediaType;
	private String mediaURL;
	private ImageContainer imageContainer;
	private int index;
	
	public MediaImageContainer2(Context context) {
		super(context);

		setBackgroundResource(R.drawable.home_media_bg);
		
		imageContainer=new ImageContainer(getContext(),true);
		
		RelativeLayout.LayoutParams rlp=new RelativeLayout.LayoutParams(
				MediaImageContainer2.getImageWidth(),
				MediaImageContainer2.getImageHeight());
				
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
		// Example: density 2 gives 60*2 = 120px, and getImageWidth gives 104px.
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
	
	/**
	 * The image is downloaded and kept under imagePathMedia.
	 */
	public void setImage(String imageURL){
		imageContainer.downLoadImage(imageURL, CommonInfo.imagePathMedia);
	}
}
