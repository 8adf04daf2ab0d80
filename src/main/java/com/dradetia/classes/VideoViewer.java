package com.dradetia.classes;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

/*
This class generates a viewer for video content.
The video image is centered in the view, with a play button centered on top of it.
Clicking on the viewer will open the VideoPlayerActivity where the video will be played.
*/

public class VideoViewer extends RelativeLayout {
	private String imageURL;
	private String videoURL; 
	
	private ProgressBar progressBar;  // for showing when image is downloading
	private ImageContainer imageContainer;  // container for video image
	private View icon; // view to show the play button
	
	private boolean imageSet;
	
	private String imageName;
	
	
	public VideoViewer(Context context, 
			 		   String imageURL, // the url of the video image
			 		   String videoURL, 
			 		   int offset // horizontal position of this viewer
			 		  ) 
	{
		super(context);
		
		// Fills the whole screen at x = offset, y = 0; the parent must be an AbsoluteLayout for
		// these params to apply.
		AbsoluteLayout.LayoutParams alp = new AbsoluteLayout.LayoutParams(
				CommonInfo.screenWidth,
				CommonInfo.screenHeight, 
				offset,
				0
				);
		this.setLayoutParams(alp);
		
		this.imageURL = imageURL;
		
		// imageName is the last segment of the image url
		Log.i("tag", "video thumbnail url: " + this.imageURL);
		// split drops trailing empty strings, so "a/b/c.jpg/" still yields "c.jpg"; a null
		// imageURL throws here.
		String[] array = this.imageURL.split("/");
		imageName = array[array.length-1];
		
		this.videoURL = videoURL;
		
		imageSet = false;
		
		// initialize progressBar
		progressBar = new ProgressBar(context);
		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
                  RelativeLayout.LayoutParams.WRAP_CONTENT, 
                  RelativeLayout.LayoutParams.WRAP_CONTENT);
		rlp.addRule(RelativeLayout.CENTER_IN_PARENT);
		progressBar.setLayoutParams(rlp);
		
		// The progress bar is added first so the image and icon, added later, draw over it.
		this.addView(progressBar);
		
		// initialize image container
		imageContainer = new ImageContainer(context, false){
			@Override
			public void imageAdded(Bitmap bitmap) 
			{
				progressBar.setVisibility(View.INVISIBLE);
				
				// Shrinks the container to the bitmap's pixel size so CENTER_IN_PARENT centres the
				// actual picture.
				RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams)this.getLayoutParams();
				rlp.width = bitmap.getWidth();
				rlp.height = bitmap.getHeight();
				this.setLayoutParams(rlp);
				
				this.setImageBitmap(bitmap);
				// Stops later setImage calls from downloading the same image again.
				imageSet = true;
			}
			
		};
		RelativeLayout.LayoutParams rlp1 = new RelativeLayout.LayoutParams(
                 RelativeLayout.LayoutParams.WRAP_CONTENT, 
                 RelativeLayout.LayoutParams.WRAP_CONTENT);
		rlp1.addRule(RelativeLayout.CENTER_IN_PARENT);
		imageContainer.setLayoutParams(rlp1);
		
		this.addView(imageContainer);
		
		// initialize play button view
		icon = new View(context);
		icon.setBackgroundResource(R.drawable.media_play_icon);
		RelativeLayout.LayoutParams rlp2 = new RelativeLayout.LayoutParams(
                Math.round(36*CommonInfo.screenDensity),
                Math.round(36*CommonInfo.screenDensity));
        rlp2.addRule(RelativeLayout.CENTER_IN_PARENT);
        icon.setLayoutParams(rlp2);
        
        // Added last so the play button draws on top of the image.
        this.addView(icon);
        
        // clicking the viewer opens the video player
        this.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				Intent intent = new Intent();
				
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				intent.setClass(view.getContext(), VideoPlayerActivity.class);
				
				Bundle bundle = new Bundle();
				// pass the video url to the video player activity
				bundle.putString("videoURL", videoURL);
				
				intent.putExtras(bundle);
				view.getContext().startActivity(intent);
			}
		});
		
	}
	
	public void setImage(){
		// Safe to call repeatedly; it downloads only when no image is shown.
		if (!imageSet){  // we need to set image for the image container
			progressBar.setVisibility(View.VISIBLE);
			imageContainer.downLoadImage(this.imageURL, CommonInfo.imagePathMedia);
			// Restores the icon that clearImage removed.
			icon.setBackgroundResource(R.drawable.media_play_icon);
		}
	}
	
	public void clearImage(){
		imageContainer.clearImage();
		progressBar.setVisibility(View.INVISIBLE);
		// Resource 0 removes the background, hiding the play button while no image is shown.
		icon.setBackgroundResource(0);
		
		imageSet = false;
	}

}
