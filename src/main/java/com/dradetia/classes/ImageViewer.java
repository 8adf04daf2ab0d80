/*
 * Shows one remotely loaded image at full-screen size and lets the user pan it with one finger and
 * pinch-zoom it with two. setImage starts the download through an ImageContainer and shows a
 * spinner. The container's imageAdded callback, overridden in the constructor, hides the spinner,
 * fits and centres the bitmap, and marks the image as set. onTouchEvent keeps two matrices:
 * matrix0 is a snapshot taken when a gesture starts, and matrix is rebuilt from it on every move,
 * then clamped to the screen.
 */
package com.dradetia.classes;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

public class ImageViewer extends RelativeLayout{
	
	private String imageURL;
	private String imageName;
	/**
	 * Gesture state: 0 idle, 1 one-finger drag, 2 pinch, 3 after one of two fingers lifts. Only 1
	 * and 2 change the matrix on a move.
	 */
	private int mode;
    private Matrix matrix;
    /**
     * Snapshot of the image matrix at gesture start. Moves are computed from it, so offsets are
     * measured from the touch start rather than added step by step.
     */
    private Matrix matrix0;
    private boolean imageSet;
	
	private ImageContainer imageContainer;
	private ProgressBar progressBar;
	
	private int imageWidth;
	private int imageHeight;
	/**
	 * Touch position at ACTION_DOWN, the origin for drag offsets.
	 */
	private float x0, y0; 
	/**
	 * Pinch pivot, the midpoint between the two fingers when the second one touched.
	 */
	private float mx, my;
	private float cx, cy;
	private float xt, yt;
	/**
	 * Finger spacing when the pinch began; the scale factor is the current spacing divided by
	 * this.
	 */
	private float distance0;
	
	public ImageViewer(Context context, String imageURL, int x) {
		super(context);
		// Full screen size, placed at horizontal offset x and top 0 inside an AbsoluteLayout
		// parent.
		AbsoluteLayout.LayoutParams alp = new AbsoluteLayout.LayoutParams(CommonInfo.screenWidth, CommonInfo.screenHeight, x, 0);
		setLayoutParams(alp);
		
		mode = 0; 
		this.imageURL = imageURL;
		String[] array = this.imageURL.split("/");
		// Keeps the text after the last slash of the URL.
		imageName = array[array.length-1];
		matrix = new Matrix();
		matrix0 = new Matrix();
		imageSet = false;
		
		progressBar = new ProgressBar(context);
		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		rlp.addRule(CENTER_IN_PARENT);
		progressBar.setLayoutParams(rlp);
		addView(progressBar);
		
		imageContainer = new ImageContainer(context, false){
			@Override
			public void imageAdded(Bitmap bitmap){
				progressBar.setVisibility(View.INVISIBLE);
				// decide image position
				matrix = new Matrix();
				// Starts from identity so a pan or zoom from a previous bitmap does not carry
				// over.
				matrix.setValues(new float[]{1, 0, 0, 0, 1, 0, 0, 0, 1});
        		setImageMatrix(matrix);
				imageWidth = bitmap.getWidth();
				imageHeight = bitmap.getHeight();
				int x = Math.round((CommonInfo.screenWidth - bitmap.getWidth()) / 2);
				int y = Math.round((CommonInfo.screenHeight - bitmap.getHeight()) / 2);
				if (imageWidth > CommonInfo.screenWidth || imageHeight > CommonInfo.screenHeight){
					// Only images larger than the screen on either side are shrunk, and the
					// smaller ratio makes both sides fit. Example: 1600x1200 on an 800x1280 screen
					// gives min(0.5, 1.067) = 0.5, so the image is 800x600, drawn at x 0, y 340.
					float scale = Math.min(CommonInfo.screenWidth * 1.0f / imageWidth, CommonInfo.screenHeight * 1.0f / imageHeight);
					matrix.postScale(scale, scale, 0, 0);
					// recalculate
	        		float[] values = new float[9];
	        		matrix.getValues(values);
	    			float width = bitmap.getWidth() * values[Matrix.MSCALE_X];
	    			// Height also uses MSCALE_X because the scale is uniform.
	    			float height = bitmap.getHeight() * values[Matrix.MSCALE_X];
					x = Math.round((CommonInfo.screenWidth - width) / 2);
					y = Math.round((CommonInfo.screenHeight - height) / 2);
				}
				cx = x;
				cy = y;
				matrix.postTranslate(x, y);
        		setImageMatrix(matrix);
				
				imageSet = true;
			}
		};
		RelativeLayout.LayoutParams rlp1 = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		imageContainer.setLayoutParams(rlp1);
		imageContainer.setScaleType(ImageView.ScaleType.MATRIX);
		addView(imageContainer);
		
		setLongClickable(true);
	}
	
	
	@Override
	public boolean onTouchEvent(MotionEvent event){
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
        	// Starts from the container's current matrix so a new gesture continues from wherever
        	// the image was left.
        	matrix.set(imageContainer.getImageMatrix());
        	matrix0.set(matrix); 
        	x0 = event.getX(); 
        	y0 = event.getY();
			mode = 1;
			return true;
		case MotionEvent.ACTION_POINTER_DOWN: 
        	distance0 = checkDistance(event); 
        	// A pinch begins only when the fingers are more than 10 pixels apart, which keeps the
        	// later ratio from dividing by a tiny or zero spacing.
        	if (distance0 > 10f) {
        		matrix0.set(matrix);
        		checkMiddle(event); 
         		mode = 2; 
        	}
	        return true;
		case MotionEvent.ACTION_POINTER_UP: 
        	mode = 3; 
	        break;
		case MotionEvent.ACTION_UP:
			mode = 0;
			break;
		case MotionEvent.ACTION_MOVE: {
        	BitmapDrawable bd = (BitmapDrawable) imageContainer.getDrawable();
        	if (bd == null) 
        		return true;
        	Bitmap bm = bd.getBitmap();
        	float[] values = new float[9];
        	matrix0.getValues(values);
        	// Bounds come from matrix0, the gesture-start snapshot, not from the matrix being
        	// rebuilt.
        	float left = values[Matrix.MTRANS_X];
        	float top = values[Matrix.MTRANS_Y];
        	float width = bm.getWidth() * values[Matrix.MSCALE_X];
        	float height = bm.getHeight() * values[Matrix.MSCALE_X];
        	float right = left + width;
        	float bottom = top + height;
        	
        	if (mode == 1) {
        		matrix.set(matrix0);
        		float x = event.getX() - x0;
        		float y = event.getY() - y0;
        		// An axis that already fits on screen is locked, so the image can only move along
        		// an axis where it overflows.
        		if (width <= CommonInfo.screenWidth ) {
        			x = 0;
        		} else {
        			// Clamps the offset so the left edge cannot come past the screen's left side
        			// and the right edge cannot come inside its right side.
        			if (left + x > 0 && x > 0) x = - left - 1; 
        			else if (right + x < CommonInfo.screenWidth && x < 0) x = CommonInfo.screenWidth - right;
        		}
        		if (height <= CommonInfo.screenHeight) {
        			y = 0;
        		} else {
        			// Vertically the top edge is held at or above 0 and the bottom at or below the
        			// screen bottom.
        			if (top + y > 0) y = - top; 
        			else if (bottom + y < CommonInfo.screenHeight ) y = CommonInfo.screenHeight - bottom;
        		}
        		matrix.postTranslate(x, y);
        	} else if (mode == 2) {
        		float distance =  checkDistance(event);
        		if (distance > 10f) {
        			matrix.set(matrix0);
        			// decide scale value
        			float s = distance / distance0;
        			// When the zoomed image would fit on screen, shrinking is limited. A bitmap
        			// that fits unscaled cannot go below native size: at 600 wide pinched by 0.5
        			// it would be 300, so s becomes 400/600 for a 400-wide bitmap. Larger bitmaps
        			// snap to fit-to-screen on the tighter axis.
        			if (width * s <= CommonInfo.screenWidth && height * s <= CommonInfo.screenHeight) {
        				if (bm.getWidth() <= CommonInfo.screenWidth && bm.getHeight() <= CommonInfo.screenHeight) {
        					// keep at least the original image size
        					if (width * s <= bm.getWidth()) 
        						s = bm.getWidth() / width;
        				} else {
        					// fit to screen
							if (CommonInfo.screenWidth * 1.0f / imageWidth < CommonInfo.screenHeight * 1.0f / imageHeight) 
								s = CommonInfo.screenWidth / width;
							else 
								s = CommonInfo.screenHeight / height;
        				}
        			}
					// Scales about the pinch midpoint so the point between the fingers stays in
					// place.
					matrix.postScale(s, s, mx, my);
					// check position
					values = new float[9];
		        	matrix.getValues(values);
		        	left = values[Matrix.MTRANS_X];
		        	top = values[Matrix.MTRANS_Y];
		        	width = bm.getWidth() * values[Matrix.MSCALE_X];
		        	height = bm.getHeight() * values[Matrix.MSCALE_X];
		        	right = left + width;
		        	bottom = top + height;
		        	float x = 0;
		        	float y = 0;
		        	// After scaling, axes that fit are recentred and axes that overflow get their
		        	// edges pulled back to the screen border.
		        	if (width <= CommonInfo.screenWidth ) 
		        			x = (CommonInfo.screenWidth - width) / 2 - left;
		        	else{
		        		if (left > 0) x = - left;
		        		else if (right < CommonInfo.screenWidth) x = CommonInfo.screenWidth - right;
		        	}
		        	if (height <= CommonInfo.screenHeight) 
		        		y = (CommonInfo.screenHeight - height) / 2 - top;
		        	else{ 
		        		if (top > 0) y = - top; 
		        		else if (bottom < CommonInfo.screenHeight) y = CommonInfo.screenHeight - bottom;
		        	}
		        	matrix.postTranslate(x, y);
        		}
        	}
        	break;
		}
		default:
			break;
		}
        // Reached for moves, lifts and other actions. On lifts, matrix still holds the last
        // computed state, so reapplying it changes nothing.
        imageContainer.setImageMatrix(matrix);
		// Reports the event as not consumed. The true returned on ACTION_DOWN is what makes the
		// view receive the rest of the gesture.
		return false; 
	}
	
	private float checkDistance(MotionEvent event) {
		// Needs at least two pointers and uses only pointers 0 and 1.
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);	
	}
	
	private void checkMiddle(MotionEvent event) {
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		mx = x / 2;
		my = y / 2;
	}
	
    public void setImage(){
    	// Downloads only while no image is set, so repeat calls after loading do nothing;
    	// clearImage resets the flag.
    	if (!imageSet){
    		progressBar.setVisibility(View.VISIBLE);
			imageContainer.downLoadImage(imageURL, CommonInfo.imagePathMedia);
    	}
    }
    
    public void clearImage(){
		imageContainer.clearImage();
		progressBar.setVisibility(View.INVISIBLE);
		imageSet = false;
    }
    
    /**
     * Lets callers check whether a drag or pinch is in progress.
     */
    public int getMode(){
    	return mode;
    }
    
    public float getBitmapWidth(){
    	// Returns 0 before a drawable exists; otherwise the width at the gesture-start snapshot's
    	// scale, not the live matrix.
    	BitmapDrawable d = (BitmapDrawable) imageContainer.getDrawable();
    	if (d == null) 
    		return 0;
    	Bitmap bitmap = d.getBitmap();
    	float[] matrixValues = new float[9];
    	matrix0.getValues(matrixValues);
    	return bitmap.getWidth() * matrixValues[Matrix.MSCALE_X];
    }
    
    public float getBitmapHeight(){
    	// Same as getBitmapWidth for height, also scaled by MSCALE_X.
    	BitmapDrawable d = (BitmapDrawable) imageContainer.getDrawable();
    	if (d == null) 
    		return 0;
    	Bitmap bitmap = d.getBitmap();
    	float[] matrixValues = new float[9];
    	matrix0.getValues(matrixValues);
    	return bitmap.getHeight() * matrixValues[Matrix.MSCALE_X];
    }

}
