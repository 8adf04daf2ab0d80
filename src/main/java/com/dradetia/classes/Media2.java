/*
 * Shows one media album as a grid of tiles, three per row, for a class group, life club or event
 * chosen by the launching intent. onCreate builds the header and starts a worker thread that runs
 * init. init fetches the album JSON and, when the download returns an empty string, uses the
 * locally stored copy instead. It then posts two messages to the main-thread handler: 0 fills the
 * credit and notification labels via initInfo, and 11 builds the grid via initComplete. A
 * repeating Timer refreshes the new-data count while the screen is visible; onPause stops it, and
 * onResume or initComplete starts it again.
 */
package com.dradetia.classes;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class Media2 extends Activity {

	/**
	 * Created on the main thread in onCreate, so messages sent from the worker thread run initInfo
	 * and initComplete on the UI thread, in the order they were sent.
	 */
	private Handler handler;
	private String date;
	private String title;
	/**
	 * Album JSON text from the server, or from the database copy when the download is empty;
	 * initComplete parses it for its MediaList array.
	 */
	private String albumData;
	private Thread thread;
	private Timer fTimer;
	/**
	 * True from onCreate until initComplete ends. While it is true, onResume skips refreshing the
	 * labels and starting the timer, since the views it touches are set up by the load.
	 */
	private boolean firstRun;
	// True from onPause to onResume: a load that ends then leaves the count timer to onResume.
	private boolean paused;
	
	private NotificationPanel notificationMenu;
	private SettingsMenu settingsMenu;
	private LoadingInfo loadingInfo;
	
	private LinearLayout content;
	/**
	 * Set in initComplete. Each tile's click listener turns the whole array into a string and
	 * passes it to MediaViewer with that tile's index.
	 */
	private JSONArray medias;
	
	private TextView numNewData;
	
	/**
	 * Read from the intent extras. activityTypeId picks the album kind in init (1 uses groupId, 2
	 * lifeClubId, 3 eventTitle) and is also part of the database key.
	 */
	private int activityTypeId;
    private int subActivityTypeId;
    private int groupId;
    private int lifeClubId;
    private String eventTitle;
	
	private static final String UTF_8 = "UTF-8";
	
	@Override
    public void onResume(){
    	super.onResume();
    	paused = false;
    	
    	CommonInfo.currentActivity=this;
    	// Skipped on the first resume after onCreate; initComplete starts the timer itself once
    	// the album is shown.
    	if (!firstRun){
    		// Any exception here is swallowed, so the timer below is still set up.
    		try{
        		numNewData.setText(""+
    					(CommonInfo.newClasses.length()+
    					 CommonInfo.newLifeClubs.length()+
    					 CommonInfo.newNews.length()));
        		
        		TextView availableCredits=(TextView)findViewById(R.id.media2_available_credits);
        		availableCredits.setText(CommonInfo.credits+" Cr.");
        	}catch(Exception e){}
        	
        	//check new data
        	if (fTimer==null){
        		// This handler is made on the main thread, so the timer's messages update
        		// numNewData there and not on the timer thread.
        		final Handler fHandler=new Handler(){
            		@Override
        			public void handleMessage(Message msg){
            			//check new data
            			numNewData.setText(""+
    						(CommonInfo.newClasses.length()+
    						 CommonInfo.newLifeClubs.length()+
    						 CommonInfo.newNews.length()));
        			}
            	};
        		
        		TimerTask task=new TimerTask(){
            		@Override
            		public void run(){
            			Message message=new Message();
            			fHandler.sendMessage(message);
            		}
                };
                
                // A daemon timer, so its thread does not keep the process alive. It runs at once,
                // then every CommonInfo.checkNewDataGap milliseconds.
                fTimer=new Timer(true);
                fTimer.schedule(task, 0, CommonInfo.checkNewDataGap);
        	}
    	}
    }
	
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        
        CommonInfo.currentActivity=this;
        setContentView(R.layout.media2);
        
        CommonInfo.checkScreenDimension(this);
        
        // Missing int extras read as 0 and missing strings as null. An activityTypeId other than
        // 1, 2 or 3 leaves init with an empty URL and tag.
        activityTypeId=getIntent().getExtras().getInt("activityTypeId");
        subActivityTypeId=getIntent().getExtras().getInt("subActivityTypeId");
        groupId=getIntent().getExtras().getInt("groupId");
        lifeClubId=getIntent().getExtras().getInt("lifeClubId");
        eventTitle=getIntent().getExtras().getString("eventTitle");
        
        title=getIntent().getExtras().getString("title");
        date=getIntent().getExtras().getString("date");
        
        //loading icon
        firstRun=true;
    	loadingInfo=new LoadingInfo(this,false);
    	((RelativeLayout)findViewById(R.id.media2_page)).addView(loadingInfo);
    	
        //user info
        TextView userName=(TextView)findViewById(R.id.media2_user_name);
    	userName.setText(CommonInfo.userName);
    	userName.setTypeface(Typeface.createFromAsset(getAssets(),CommonInfo.getFontLight()));
        
    	//handler
        handler=new Handler(){
    		public void handleMessage(Message msg){
        		super.handleMessage(msg);
        		switch(msg.what){
        			case 0:
        				initInfo();
        				break;
        			case 11:
        				initComplete();											
        				break;
        		}
        	}
        };
        
        // The network and database work in init runs off the main thread; only the handler's
        // callbacks touch views.
        thread=new Thread(){
        	public void run(){
        		init();
        	}
        };
        thread.start();
    }
    
    public void onPause(){
    	super.onPause();
    	paused = true;
    	RelativeLayout layout=(RelativeLayout)findViewById(R.id.media2_page);
    	// cancel stops future runs and purge drops the cancelled task. Setting the field to null
    	// lets onResume build a fresh timer, since a cancelled Timer cannot be scheduled again.
    	if (fTimer!=null){
			fTimer.cancel();
			fTimer.purge();
			fTimer=null;
		}
    }
	
    /**
     * Runs on the worker thread. Message 0 is queued before the download so the labels fill in
     * while it runs, and message 11 follows. Both go to the same handler, so initInfo runs first,
     * which initComplete needs because it uses numNewData.
     */
    private void init(){
		//show user info
		Message message=new Message();
    	message.what=0;
    	handler.sendMessage(message);
    	
    	// mediaTag, together with userId and activityTypeId, is the key for the stored album in
    	// the database.
    	String mediaTag="";
		String mediaURL="";
		switch(activityTypeId){
			case 1:
				mediaTag=""+groupId;
		    	// subActivityTypeId 4 selects the digital project work album instead of the
		    	// classroom album for the same group.
		    	if (subActivityTypeId==4){
		    		mediaURL=CommonInfo.mediaURL+"DigitalProjectWorkAlbum?contactId="+CommonInfo.userId+"&groupId="+groupId+"&subActivityId=4";
		    	}else{
		    		mediaURL=CommonInfo.mediaURL+"ClassroomAlbum/?contactId="+CommonInfo.userId+"&groupId="+groupId;
		    	}
		    	break;
			case 2:
				mediaTag=""+lifeClubId;
				mediaURL=CommonInfo.mediaURL+"LifeClubAlbum/?contactId="+CommonInfo.userId+"&lifeClubId="+lifeClubId;
				break;
			case 3:
				mediaTag=""+eventTitle;
				// Only the event case uses Uri.Builder, so the free-text eventTitle is
				// query-encoded; the other cases append numeric ids directly.
				Uri.Builder uriBuilder = new Uri.Builder();
				uriBuilder.encodedPath(CommonInfo.mediaURL);
				uriBuilder.appendEncodedPath("EventAlbum/");
				uriBuilder.appendQueryParameter("contactId", String.valueOf(CommonInfo.userId));
				uriBuilder.appendQueryParameter("eventTitle", eventTitle);
				mediaURL=uriBuilder.toString();
				break;
		}
		Log.i(App.TAG, "mediaURL: "+mediaURL);
		
		//download json info
		String jsonString=HttpController.getJsonData(mediaURL);
		// An empty response means the download gave nothing. The stored copy for the same user,
		// type and tag is used instead, and message 521 is shown.
		if (jsonString.equals("")){
			albumData=DatabaseController.getMediaDetail(CommonInfo.userId, ""+activityTypeId, mediaTag);
			
			CommonInfo.showMessage(521, jsonString);
		}else{
			albumData=jsonString;
			
			try{
				// The parse only checks that the text is a JSON object, and its result is
				// discarded. Invalid JSON skips the unescape and the database write, so albumData
				// keeps the raw text, which initComplete then cannot parse, and no tiles are
				// shown.
				new JSONObject(albumData);
				// Turns escaped slashes into plain ones before storing, e.g. a\/b.jpg becomes
				// a/b.jpg.
				albumData=albumData.replace("\\/", "/");
				
				//insert to database
				DatabaseController.insertMediaDetail(CommonInfo.userId, ""+activityTypeId, mediaTag, albumData);
			}catch(Exception e){
				CommonInfo.showMessage(522, jsonString);
			}
		}
		Log.i("tag", "albumData: "+albumData);
		
		//show info on screen
    	message=new Message();
    	message.what=11;
    	handler.sendMessage(message);
    }
    
    /**
     * Runs on the main thread after init finishes. It removes the loading view, shows the title
     * and date, lays out the tiles and wires the buttons, then starts the count timer.
     */
    private void initComplete(){
    	//hide loading
    	((RelativeLayout)findViewById(R.id.media2_page)).removeView(loadingInfo);
    	
    	//set date
    	TextView _date=(TextView)findViewById(R.id.media2_date);
    	_date.setTypeface(Typeface.createFromAsset(getAssets(),CommonInfo.getFontBold()));
    	_date.setText(date);
    	
    	//set title 
    	TextView _title=(TextView)findViewById(R.id.media2_title);
    	_title.setTypeface(Typeface.createFromAsset(getAssets(),CommonInfo.getFontBold()));
    	_title.setText(title);
    	
    	//content
    	content=(LinearLayout)findViewById(R.id.media2_content);
    	LinearLayout row=new LinearLayout(this);
    	// Spreads the space left by three tiles over four gaps, after 16dp of page padding. E.g.
    	// 720px wide at density 2: 720 - 32 - 3*192 = 112, and 112 / 4 gives a 28px left margin
    	// per tile.
    	int gap=Math.round((CommonInfo.screenWidth-(16.0f*CommonInfo.screenDensity)-(MediaImageContainer.getPanelWidth()*3))/4.0f);
    	
    	// A missing MediaList or a bad entry ends the loop. Tiles already added stay, and the rest
    	// of the setup below still runs.
    	try{
    		//print medias
    		medias=new JSONObject(albumData).getJSONArray("MediaList");
    		
    		for (int i=0;i<medias.length();i++){
    			// A new horizontal row starts at indexes 0, 3, 6 and so on, each with an 8dp top
    			// margin.
    			if (i%3==0){
        			row=new LinearLayout(this);
        			LinearLayout.LayoutParams llp=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        			llp.topMargin=Math.round(8f*CommonInfo.screenDensity);
        			row.setOrientation(LinearLayout.HORIZONTAL);
        			row.setLayoutParams(llp);
        			content.addView(row);
    			}
    			
    			MediaImageContainer imageContainer=new MediaImageContainer(this);
    			row.addView(imageContainer);
        		// Reading the params after addView gives LinearLayout params assigned by the row,
        		// so the left margin can be set on them.
        		LinearLayout.LayoutParams ILLP=(LinearLayout.LayoutParams)imageContainer.getLayoutParams();
        		ILLP.leftMargin=gap;
        		imageContainer.setLayoutParams(ILLP);
        		
    			imageContainer.setMediaType(medias.getJSONObject(i).getInt("MediaTypeId"));
    			imageContainer.setMediaURL(medias.getJSONObject(i).getString("Url"));
    			imageContainer.setIndex(i);
    			// Type 2 gets a fixed audio drawable and no thumbnail. Type 3 gets the thumbnail
    			// plus a 36dp play icon, centred and 30dp from the tile top. Type 1 and any other
    			// type show the thumbnail alone.
    			switch(medias.getJSONObject(i).getInt("MediaTypeId")){
	        		case 1:
	        			imageContainer.setImage(medias.getJSONObject(i).getString("ThumbnailUrl"));
	        			break;
	        			
	        		case 2:
	        			imageContainer.getImageContainer().setBackgroundResource(R.drawable.media_audio);
	        			break;
	        			
	        		case 3:
	        			imageContainer.setImage(medias.getJSONObject(i).getString("ThumbnailUrl"));
	        			
	        			View view=new View(this);
	        			view.setBackgroundResource(R.drawable.media_play_icon);
	        			RelativeLayout.LayoutParams RLLP=new RelativeLayout.LayoutParams(
	        					Math.round(36*CommonInfo.screenDensity),
	        					Math.round(36*CommonInfo.screenDensity));
	        			RLLP.addRule(RelativeLayout.CENTER_HORIZONTAL);
	        			RLLP.topMargin=Math.round(30*CommonInfo.screenDensity);
	        			view.setLayoutParams(RLLP);
	        			imageContainer.addView(view);
	        			break;
	        			
	        		default:
	        			imageContainer.setImage(medias.getJSONObject(i).getString("ThumbnailUrl"));
	        			break;
	        	}
        		
        		imageContainer.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Intent i=new Intent();
						i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
						i.setClass(v.getContext(), MediaViewer.class);
						

						Bundle extras=new Bundle();
						extras.putString("medias",medias.toString());
						// The index comes from the tapped tile, set earlier by setIndex(i), so the
						// viewer opens at that item.
						extras.putInt("index", ((MediaImageContainer)v).getIndex());
						i.putExtras(extras);
						
						v.getContext().startActivity(i);
					}
				});
        	}
    	}catch(Exception e){
    		
    	}
    	
    	
    	//back button
    	View back_btn=findViewById(R.id.media2_back_btn);
    	View logo=findViewById(R.id.media2_logo);
    	
    	back_btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Media2.this.finish();
			}
		});
    	
    	logo.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Media2.this.finish();
			}
		});
    	
    	//click settings icon
    	View settings=findViewById(R.id.media2_settings);
    	// Each tap adds a new SettingsMenu to the page.
    	settings.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				RelativeLayout page=((RelativeLayout)findViewById(R.id.media2_page));
				
				//add settings menu
				settingsMenu=new SettingsMenu(Media2.this);
				page.addView(settingsMenu);
			}
		});

		// From here on, onResume refreshes the labels and restarts the timer itself.
		firstRun=false;
    	
    	//click noti panel
    	notificationMenu=null;
    	// Each tap adds a new NotificationPanel; the field keeps only the latest one.
    	numNewData.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				RelativeLayout page=((RelativeLayout)findViewById(R.id.media2_page));
				
				notificationMenu=new NotificationPanel(Media2.this,false);				
				page.addView(notificationMenu);
			}
		});
		
		//check new data; not while paused, when onResume does
    	if (fTimer==null && !paused){
    		final Handler fHandler=new Handler(){
        		@Override
    			public void handleMessage(Message msg){
        			//check new data
        			numNewData.setText(""+
					(CommonInfo.newClasses.length()+
					 CommonInfo.newLifeClubs.length()+
					 CommonInfo.newNews.length()));
    			}
        	};
    		
    		TimerTask task=new TimerTask(){
        		@Override
        		public void run(){
        			Message message=new Message();
        			fHandler.sendMessage(message);
        		}
            };
            
            fTimer=new Timer(true);
            fTimer.schedule(task, 0, CommonInfo.checkNewDataGap);
    	}
    }
    
    /**
     * Runs on the main thread via message 0 and must come before initComplete, which attaches a
     * listener to the numNewData view found here. The count is the sum of the lengths of the three
     * new-item collections in CommonInfo.
     */
    private void initInfo(){
    	TextView availableCredits=(TextView)findViewById(R.id.media2_available_credits);
		availableCredits.setTypeface(Typeface.createFromAsset(getAssets(),CommonInfo.getFontBold()));
		availableCredits.setText(CommonInfo.credits+" Cr.");
		
		//numNewData
		numNewData=(TextView)findViewById(R.id.media2_notifications);
		numNewData.setTypeface(Typeface.createFromAsset(getAssets(),CommonInfo.getFontLight()));
		numNewData.setText(""+
					(CommonInfo.newClasses.length()+
					 CommonInfo.newLifeClubs.length()+
					 CommonInfo.newNews.length()));
    }
}
