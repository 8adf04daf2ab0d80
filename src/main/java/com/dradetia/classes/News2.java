/*
 * Shows one news item, chosen by the int extra "NewsId", and keeps the screen's notification
 * counter up to date. onCreate starts a background thread that runs init(), which posts message 0
 * before loading and message 11 after; the main-thread handler answers them with initInfo() and
 * then initComplete(). init() looks the item up in the cached news list, then in the cached detail
 * record, and then on the server, storing a successful server answer. initComplete() fills the
 * views, wires the buttons and starts a timer that redraws the count of new classes, life clubs
 * and news. onPause cancels that timer, and onResume starts it again once the first load has
 * finished.
 */
package com.dradetia.classes;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Uses firstRun to mark that initComplete has not yet run, and fTimer to hold the running counter
 * timer (null while none runs).
 */
public class News2 extends Activity {
	
	private Handler handler;
	private String imageURL;
	private ImageContainer newsImage;
	private Thread thread;
	private LoadingInfo loadingInfo;
	/**
	 * Id from the "NewsId" extra; init() matches it against the cached list and puts it in the
	 * detail URL.
	 */
	private int newsId;
	/**
	 * Holds each stage's raw text in turn: the cached list, the {"item": ...} wrapper, the cached
	 * detail, or the server response.
	 */
	private String newsData;
	private String date;
	private String title;
	private String description;
	private SettingsMenu settingsMenu;
	private NotificationPanel notificationMenu;
	private TextView numNewData;
	private boolean firstRun;
	// True between onPause and onResume, so content that finishes loading then leaves the timer
	// to onResume.
	private boolean paused;
	private Timer fTimer;

	@Override
    public void onResume(){
		super.onResume();
		CommonInfo.currentActivity = this;
		paused = false;
		// Until initComplete has run, numNewData is not ready and initComplete starts the timer
		// itself, so the first resume after onCreate does nothing here.
		if (!firstRun){
			try{
				numNewData.setText(""+(CommonInfo.newClasses.length()+CommonInfo.newLifeClubs.length()+CommonInfo.newNews.length()));
				TextView creditsView = (TextView)findViewById(R.id.news2_available_credits);
				creditsView.setText(CommonInfo.credits+" Cr.");
			}
			catch(Exception e){}
			// The null check keeps to a single timer; onPause sets fTimer back to null so the next
			// resume can start a new one.
			if (fTimer == null){
				// The timer task runs on the timer's thread, so it only posts an empty message;
				// this handler belongs to the main thread and does the view update.
				final Handler fHandler = new Handler(){
					@Override
					public void handleMessage(Message msg){
						numNewData.setText(""+(CommonInfo.newClasses.length()+CommonInfo.newLifeClubs.length()+CommonInfo.newNews.length()));
					}
				};
				TimerTask fTask = new TimerTask(){
					@Override
					public void run() {
						Message msg = new Message();
						fHandler.sendMessage(msg);
					}
				};
				fTimer = new Timer(true);
				// A delay of 0 redraws the count at once, then again every
				// CommonInfo.checkNewDataGap milliseconds.
				fTimer.schedule(fTask, 0, CommonInfo.checkNewDataGap);
			}
		}
    }
	
    public void onCreate(Bundle savedInstanceState){
 	   super.onCreate(savedInstanceState); 
       CommonInfo.currentActivity = this;
       this.setContentView(R.layout.news2);
       CommonInfo.checkScreenDimension(this);
       Bundle extras = getIntent().getExtras();
       // Read before the thread starts because init() needs it; if the extras bundle is missing,
       // this line fails.
       newsId = extras.getInt("NewsId");
       firstRun = true;
       loadingInfo = new LoadingInfo(News2.this,false); 
       ((RelativeLayout)findViewById(R.id.news2_page)).addView(loadingInfo);
       TextView userName = (TextView)findViewById(R.id.news2_user_name);
       userName.setText(CommonInfo.userName);
       userName.setTypeface(Typeface.createFromAsset(getAssets(), CommonInfo.getFontLight()));
       imageURL = "";
       
       // Both messages come from the same thread and in order, so initInfo (what 0) has set
       // numNewData before initComplete (what 11) attaches its click listener.
       handler = new Handler(){
    	   @Override
    	   public void handleMessage(Message msg){
    		   super.handleMessage(msg);
    		   switch(msg.what) {
    		   	   case 0:{
    		   		   initInfo();
    		   		   break;
    		   	   }
    			   case 11: {
    				   initComplete();
    				   break;
    			   }
    		   }  
           }
       };
        // The loading runs off the main thread because it calls the database and HTTP layers;
        // views are touched only through the handler.
        thread = new Thread(){
	 	      @Override
	 		  public void run() {
	 		       init();
	 		  }
	    };
      thread.start(); 		   
       
    }
    
    public void onPause(){
    	super.onPause();
    	RelativeLayout container = (RelativeLayout)findViewById(R.id.news2_page);
    	paused = true;
		// Cancelling and nulling the timer stops redraws while the screen is hidden and lets
		// onResume or initComplete start a fresh one.
		if (fTimer != null){
			fTimer.cancel();
			fTimer.purge();
			fTimer = null;
		}
    }
    
    // Looks the item up in the cached news list first, then in the cached details, then on the server.
    private void init(){
    	
    	// Sent before any loading so the credits and the counter show while the item is still
    	// being fetched.
    	Message msg0 = new Message();
 	    msg0.what = 0;
 	    handler.sendMessage(msg0);
 	    newsData = DatabaseController.getNewsList(CommonInfo.userId, false);
 	    try{
          JSONObject jsonData = new JSONObject(newsData);   
          JSONArray newsArray = jsonData.getJSONArray("news");
          boolean detailsFound = false;
          for (int i=0;i<newsArray.length();i++){
         	int id = newsArray.getJSONObject(i).getInt("id");
         	if (id == newsId){
         		JSONObject subData = new JSONObject();
         		// Wraps the matching list entry as {"item": entry}, the same shape as a detail
         		// record, so the fields are read the same way in both paths.
         		subData.put("item", newsArray.getJSONObject(i));
         		newsData = subData.toString();
         		JSONObject detailJson = new JSONObject(newsData);  
         		SimpleDateFormat dFormat = new SimpleDateFormat(CommonInfo.dateFormat);
	    		// The "date" string holds milliseconds since the epoch; Long.parseLong turns it
	    		// into a Date, which is then formatted with CommonInfo.dateFormat.
	    		date = dFormat.format(new Date(Long.parseLong(detailJson.getJSONObject("item").getString("date"))));
	    		title = detailJson.getJSONObject("item").getString("title");
	    		description = detailJson.getJSONObject("item").getString("content");
	    		imageURL = detailJson.getJSONObject("item").getString("img");
         		detailsFound = true;
         		break;
         	}
          }
          if (!detailsFound){
              newsData = DatabaseController.getNewsDetail(CommonInfo.userId, newsId);
              // The "dataNotFound" answer means nothing is cached for this id, so the item is
              // requested from serverURL + newsURL2 + id, for example the id 42 appended to the
              // end of the URL.
              if (newsData.equals("dataNotFound")){
           	    String url = CommonInfo.serverURL+CommonInfo.newsURL2+newsId;
           	    String jsonString = HttpController.getJsonData(url);
           	    // After an empty response newsData stays "dataNotFound", so the parse below throws
           	    // into the outer catch; date, title and description stay null, and imageURL stays
           	    // "".
           	    if (jsonString.equals("")){
           		    CommonInfo.showMessage(321,jsonString);
           	    }
           	     else {
           		     newsData = jsonString;
           		     try{
           			    JSONObject newsJson = new JSONObject(newsData);
           		   		if (newsJson.getBoolean("successful")){
           		   		    // Turns escaped "\/" sequences into plain slashes before storing the
           		   		    // text; the response is kept only when its "successful" flag is true.
           		   		    newsData = newsData.replace("\\/", "/");
           		   		    DatabaseController.insertNewsDetail(CommonInfo.userId, newsId, newsData);
           		   		}
           		   		else {
           			   	    CommonInfo.showMessage(322,jsonString); 
           		   		}
           		      }
           		      catch (Exception e){
           			      CommonInfo.showMessage(322,jsonString);
           		      }
           	     }              	     
              }
              // Reads the cached detail or the fresh response the same way as the list entry
              // above.
              JSONObject detailJson = new JSONObject(newsData);  
              SimpleDateFormat dFormat = new SimpleDateFormat(CommonInfo.dateFormat);
     	      date = dFormat.format(new Date(Long.parseLong(detailJson.getJSONObject("item").getString("date"))));
     	      title = detailJson.getJSONObject("item").getString("title");
     	      description = detailJson.getJSONObject("item").getString("content");
     	      imageURL = detailJson.getJSONObject("item").getString("img");
          }
 	    }
 	    catch (Exception e){
 	    	
 	    }
        // Sent even after a failure, so the loading view is always removed and the buttons are
        // always wired.
        Message msg2 = new Message();
    	msg2.what = 11;
    	handler.sendMessage(msg2);
    }

    private void initComplete(){
    	RelativeLayout container = (RelativeLayout)findViewById(R.id.news2_page);
        container.removeView(loadingInfo);
    	TextView dateText = (TextView)findViewById(R.id.news2_date);
        dateText.setTypeface(Typeface.createFromAsset(getAssets(), CommonInfo.getFontBold()));
        dateText.setText(date);
        
        TextView titleText = (TextView)findViewById(R.id.news2_title);
        titleText.setTypeface(Typeface.createFromAsset(getAssets(), CommonInfo.getFontBold()));
        titleText.setText(title);
        
        WebView desText = (WebView)findViewById(R.id.news2_description);
        desText.getSettings().setDefaultTextEncodingName("UTF-8");
        // The description is HTML, so it goes to a WebView as "text/html" in UTF-8 with no base
        // URL.
        desText.loadDataWithBaseURL(null, description, "text/html", "UTF-8",null);
        
        // An empty imageURL (the starting value, or an empty "img" field) adds no image view at
        // all.
        if (!imageURL.equals("")){
        	newsImage = new ImageContainer(News2.this,false);
        	newsImage.downLoadImage(imageURL, CommonInfo.imagePathNews);
        	LinearLayout.LayoutParams nip = new LinearLayout.LayoutParams(-3, -3);
    	    // The 2 dp margin is scaled by the screen density, for example 2 × 1.5 = 3 px.
    	    nip.topMargin = Math.round(2*CommonInfo.screenDensity);
    	    newsImage.setLayoutParams(nip);
        	LinearLayout topContainer = (LinearLayout)findViewById(R.id.news2_top_container);
            topContainer.addView(newsImage);
        }
        
        View backBtn = findViewById(R.id.news2_back_btn);
    	View buttonView = findViewById(R.id.news2_logo);
    	backBtn.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View v) {
    			News2.this.finish();
    		}
    	});
    	buttonView.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View v) {
    			News2.this.finish();
    		}
    	});
    	
    	View settingsBtn = findViewById(R.id.news2_settings);
    	settingsBtn.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View v) {
    			RelativeLayout newsPage = (RelativeLayout)findViewById(R.id.news2_page);
    			settingsMenu = new SettingsMenu(News2.this);
    			newsPage.addView(settingsMenu);
    		}
    	});
    	
    	// From here on, onResume refreshes the counters and restarts the timer.
    	firstRun = false;
    	notificationMenu = null;  
        numNewData.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View v) {
    			RelativeLayout newsPage = (RelativeLayout)findViewById(R.id.news2_page);
    			notificationMenu = new NotificationPanel(News2.this,false);
    			newsPage.addView(notificationMenu);
    		}
    	});
        // This is skipped if onResume already started a timer, so only one runs at a time, and
        // while paused, when onResume starts it.
        if (fTimer == null && !paused){
        	final Handler fHandler = new Handler(){
        		@Override
        		public void handleMessage(Message msg){
        			numNewData.setText(""+(CommonInfo.newClasses.length()+CommonInfo.newLifeClubs.length()+CommonInfo.newNews.length()));
        		}
        	};
        	TimerTask fTask = new TimerTask(){
        		@Override
        		public void run() {
        			Message msg = new Message();
        			fHandler.sendMessage(msg);
        		}
        	};
        	fTimer = new Timer(true);
        	fTimer.schedule(fTask, 0, CommonInfo.checkNewDataGap);
        	
        }
    }
    
    /**
     * Assigns numNewData, which onResume, initComplete and both timer handlers use, so it must run
     * before any of them touches the counter.
     */
    private void initInfo(){
    	TextView creditsText = (TextView)findViewById(R.id.news2_available_credits);
    	creditsText.setTypeface(Typeface.createFromAsset(getAssets(), CommonInfo.getFontBold()));
        creditsText.setText(CommonInfo.credits+" Cr.");
        
        numNewData = (TextView)findViewById(R.id.news2_notifications);
        numNewData.setTypeface(Typeface.createFromAsset(getAssets(), CommonInfo.getFontLight()));
        // The counter is the sum of the three lengths, for example 2 classes + 0 life clubs + 3
        // news = "5".
        numNewData.setText(""+(CommonInfo.newClasses.length()+CommonInfo.newLifeClubs.length()+CommonInfo.newNews.length()));
    }


}
