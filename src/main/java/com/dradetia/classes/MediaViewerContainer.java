/*
 * Shows a list of media items as a horizontal strip of screen-wide pages that the user swipes
 * between. startShow parses a JSON array and creates one viewer per item at x = offset + index ×
 * screen width. It then loads images for the current page and its neighbours. Touch handling
 * decides whether a drag belongs to the strip or to the child viewer, moves the strip with the
 * finger, and picks the next page on release. A Timer then posts ticks to a main-thread Handler
 * that eases the strip toward that page; while the timer exists, all touches are consumed.
 */
package com.dradetia.classes;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsoluteLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;

public class MediaViewerContainer extends AbsoluteLayout{

    /**
     * Holds one View per JSON entry, in the same order, so list index and mediaData index match.
     * Unknown types get a blank placeholder to keep this alignment.
     */
    private List viewers;
    /**
     * vx0 is the strip offset last laid out and vx the target offset; both are zero or negative,
     * with 0 showing the first page. x0 is the finger's x at ACTION_DOWN.
     */
    private float vx, vx0, x0;
    /**
     * Non-null exactly while the settle animation runs; both touch methods check it.
     */
    private Timer timer;
    private int currentIndex;
    private JSONArray mediaData;

    public MediaViewerContainer(Context context){
        super(context);
        
        // Being long-clickable makes View.onTouchEvent return true for ACTION_DOWN, so this
        // container keeps receiving the rest of a gesture it handles.
        setLongClickable(true);

    }

    public void startShow(String jsonArrayString, int preferredIndex){
        
        viewers = new ArrayList();
        // Places the preferred page at x 0. With a 720 px screen and index 2 the offset is -1440,
        // so item 0 sits at -1440 and item 2 at 0.
        vx0 = -preferredIndex*CommonInfo.screenWidth;
        vx = vx0;
        
        // Any JSON error ends the loop; viewers built before it stay and are still shown.
        try{
            mediaData = new JSONArray(jsonArrayString);
            currentIndex = preferredIndex;
            
            for(int i=0;i<mediaData.length();i++){
                switch( mediaData.getJSONObject(i).getInt("MediaTypeId") ){
                    case 1:
                        ImageViewer imageViewer = new ImageViewer(getContext(),mediaData.getJSONObject(i).getString("Url"),(int)vx0+CommonInfo.screenWidth*i);
                        viewers.add(imageViewer);
                        addView(imageViewer);
                        break;
                    case 2:
                        AudioViewer audioViewer = new AudioViewer(getContext(),mediaData.getJSONObject(i).getString("Url"),(int)vx0+CommonInfo.screenWidth*i);
                        viewers.add(audioViewer);
                        addView(audioViewer);
                        break;
                    case 3:
                        // Video items take a thumbnail URL as well as the media URL.
                        VideoViewer videoViewer = new VideoViewer(getContext(),mediaData.getJSONObject(i).getString("ThumbnailUrl"),mediaData.getJSONObject(i).getString("Url"),(int)vx0+CommonInfo.screenWidth*i);
                        viewers.add(videoViewer);
                        addView(videoViewer);
                        break;
                    default:
                        // Unknown types still take a full-screen slot, so later pages keep their
                        // positions.
                        View view = new View(getContext());
                        AbsoluteLayout.LayoutParams alp = new AbsoluteLayout.LayoutParams(CommonInfo.screenWidth, CommonInfo.screenHeight, (int)vx0+CommonInfo.screenWidth*i, 0);
                        view.setLayoutParams(alp);
                        viewers.add(view);
                        addView(view);
                        break;
                }
            }
            
        }catch(Exception e){ }
        
        setLongClickable(true);

        showMedia();
    }

    /**
     * Loads images for the current page and the pages directly beside it, and clears all others:
     * with currentIndex 3, items 2, 3 and 4 load. Matching is by exact class name, and placeholder
     * views are skipped.
     */
    private void showMedia(){
        for(int i=0;i<viewers.size();i++)
        	if( viewers.get(i).getClass().getName().equals("com.dradetia.classes.ImageViewer") ){
        		ImageViewer imageViewer = (ImageViewer)viewers.get(i);
        		if( Math.abs(i-currentIndex)>1 ) imageViewer.clearImage();
        		else imageViewer.setImage(); 
        	}else if( viewers.get(i).getClass().getName().equals("com.dradetia.classes.VideoViewer") ){
        		VideoViewer videoViewer = (VideoViewer)viewers.get(i);
        		if( Math.abs(i-currentIndex)>1 ) videoViewer.clearImage();
        		else videoViewer.setImage(); 
        	}else if( viewers.get(i).getClass().getName().equals("com.dradetia.classes.AudioViewer") ){
        		AudioViewer audioViewer = (AudioViewer)viewers.get(i);
        		if( Math.abs(i-currentIndex)>1 ) audioViewer.clearImage();
        		else audioViewer.setImage();
        	}

    }

    private void moveViewers(){

        // Within 2 px of the target, the offset snaps to it, the timer stops and the neighbouring
        // images are refreshed; the layout below still runs once.
        if( Math.abs(vx-vx0)<2 ){
            vx0 = vx;
            if( timer!=null ){
                timer.cancel();
                timer.purge();
                timer = null;
            }

            showMedia();
        }

        // Each tick closes a third of the gap: moving from 0 toward -720, the offset goes to -240,
        // then -400, then about -507, and so on.
        vx0 += (vx-vx0)/3;
        // Clamps the offset to the strip's range, from 0 down to -(count-1) × width.
        if( vx0>0 ) vx0 = 0;
        if( vx0<-(viewers.size()-1)*CommonInfo.screenWidth ) vx0 = -(viewers.size()-1)*CommonInfo.screenWidth;

        for(int i=0;i<viewers.size();i++){
            View view = (View)viewers.get(i);
            AbsoluteLayout.LayoutParams alp = (AbsoluteLayout.LayoutParams) view.getLayoutParams();
            alp.x = Math.round(vx0+CommonInfo.screenWidth*i);
            view.setLayoutParams(alp);
        }

    }

    public boolean onInterceptTouchEvent(MotionEvent event){

        boolean result;
        
        // While the settle animation runs, every gesture belongs to this container. Its down
        // position is still kept, for the moves that follow once the animation ends.
        if( event.getActionMasked()==MotionEvent.ACTION_DOWN ) x0 = event.getX();
        if( timer!=null ) return true;
        
        switch( event.getActionMasked() ){
            case MotionEvent.ACTION_DOWN:
                x0 = event.getX();
                result = false;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
            	result = false;
            	break;
            case MotionEvent.ACTION_MOVE:
                // Drags under 5 px stay with the child, so taps still reach it.
                if( Math.abs(event.getX()-x0)<5 ) return false;

                // Non-image viewers always take the swipe
                if( !viewers.get(currentIndex).getClass().getName().equals("com.dradetia.classes.ImageViewer") ) return true;

                ImageViewer iv = (ImageViewer)viewers.get(currentIndex);
                Log.i("tag","t0");
                // At mode 2 or above, the image viewer keeps the move.
                if( iv.getMode()>=2 ){
                    result = false;
                    break;
                } else Log.i("tag","t1");

                // An image that fits the screen in both directions has nothing to pan, so the
                // swipe goes to the strip; a larger image keeps the move.
                if( iv.getBitmapWidth()<=CommonInfo.screenWidth && iv.getBitmapHeight()<=CommonInfo.screenHeight ) return true;
                Log.i("tag","t2");
            	
            	result = false;
            	break;
            default:
            	result = false;
            	break;
        }
        
        return result;
    }

    public boolean onTouchEvent(MotionEvent event){

        // During the animation, touches are consumed and have no effect.
        if( timer!=null ) return true;

        switch( event.getActionMasked() ){
            case MotionEvent.ACTION_MOVE:

                // x0 is set in onInterceptTouchEvent on ACTION_DOWN. The strip follows the finger
                // from the last laid-out offset, clamped to the same range moveViewers uses.
                vx = Math.round(vx0+event.getX()-x0);
                if( vx>0 ) vx = 0;
                if( vx<-(viewers.size()-1)*CommonInfo.screenWidth ) vx = -(viewers.size()-1)*CommonInfo.screenWidth;

                for(int i=0;i<viewers.size();i++){
	                View view = (View)viewers.get(i);
	                AbsoluteLayout.LayoutParams alp = (AbsoluteLayout.LayoutParams) view.getLayoutParams();
	                alp.x = Math.round(vx+CommonInfo.screenWidth*i);
	                view.setLayoutParams(alp);
                }

                break;
            case MotionEvent.ACTION_UP:

                float dx = event.getX()-x0;
                // Starts the animation from where the finger left the strip. This value is not
                // clamped here; moveViewers clamps it on its first tick.
                vx0 = Math.round(vx0+dx);

                // A drag beyond a tenth of the width turns the page, never past either end. On 720
                // px that is 72 px: a rightward drag goes to the previous page, a leftward one to
                // the next.
                if( dx>CommonInfo.screenWidth/10f && currentIndex>0 ) currentIndex--;
                else
                    if( dx<-CommonInfo.screenWidth/10f && currentIndex<viewers.size()-1 ) currentIndex++;

                vx = -currentIndex*CommonInfo.screenWidth;

                if( timer!=null ){
                    timer.cancel();
                    timer.purge();
                    timer = null;
                }

                // Ticks are handed to a Handler created on this thread, so moveViewers changes
                // views on the UI thread rather than the timer thread.
                final Handler handler = new Handler(){
                    @SuppressWarnings("deprecation")
                    public void handleMessage(Message msg){
                        super.handleMessage(msg);
                        moveViewers();
                    }
                };

                final TimerTask timerTask = new TimerTask(){
                    public void run(){
                        Message message = new Message();
                        message.what = 1;
                        handler.sendMessage(message);
                    }
                };

                // A daemon timer ticks every 30 ms starting now; moveViewers cancels it once the
                // strip settles.
                timer = new Timer(true);
                timer.schedule(timerTask,0,30);
                break;
        }

        // Because the view is long-clickable, the superclass returns true, so later events of the
        // gesture keep coming here.
        return super.onTouchEvent(event);
    }

}
