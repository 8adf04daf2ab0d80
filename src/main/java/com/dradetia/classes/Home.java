/*
 * Runs the home screen: a draggable navigation strip, a strip of day cells starting today, a
 * carousel of upcoming life-club events for a chosen day, up to three media thumbnails and up to
 * three news items. onCreate starts a worker thread running init, which reads the server and the
 * local database and hands each view change to handler as a numbered Message, ending with message
 * 11 (initComplete). onTouch records the gesture target in clickType on ACTION_DOWN, and the
 * GestureDetector callbacks act on it. While an animation runs, a 30 ms Timer posts to a small
 * Handler that calls moveMenu, moveCalendar or moveEvent once per tick. Booking runs in bookClub
 * on its own thread and reports through another Handler, and onResume refreshes counts and
 * statuses and rebuilds panels when the database's update dates change.
 */
package com.dradetia.classes;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsoluteLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Registered as the OnTouchListener of the menu, calendar and event containers and of their pooled
 * panels; the OnGestureListener methods read the clickType and touchedView that onTouch set, so
 * the detector is fed only from onTouch.
 */
public class Home extends Activity implements OnTouchListener, OnGestureListener
{
	/**
	 * clickType is the gesture target chosen on ACTION_DOWN: 0 none, 1 menu strip, 2 calendar
	 * container, 3 event container, 4 day panel, 5 book icon, 6 event panel; every gesture
	 * callback switches on it. menuWidth is one third of the screen width.
	 */
	private int clickType, menuWidth;
	/**
	 * Fling speed in px/s, clamped to ±500; moveCalendar multiplies it by 0.8 each tick and moves
	 * the strip by a tenth of it.
	 */
	private float calendarMoveSpeed;
	private TextView[] menus;
	/**
	 * Each timer drives one animation and is null while that animation is idle; the null checks
	 * elsewhere decide whether an animation is running, and each stop path cancels, purges and
	 * nulls it.
	 */
	private Timer menuTimer, calendarTimer, eventTimer;
	/**
	 * Fractional x of the menu strip during the snap; keeping it as a double lets halving steps
	 * keep shrinking instead of stalling on integer rounding, while the layout gets the rounded
	 * value.
	 */
	private double menuPosition;
	/**
	 * True until initComplete runs; while true, onResume skips its refresh and initCalendarPanel
	 * and initNewsPanel request fresh data rather than reuse the database copy.
	 */
	private boolean firstRun;
	/**
	 * menuToPosition and eventPanelToPosition are animation targets in px; currentMenuIndex
	 * indexes menus; currentEventPanelIndex indexes eventModels and indicators;
	 * nextMonthPanelPositions keeps each later month label's unclamped x, separate from where it
	 * is drawn because the drawn x is pinned at 0.
	 */
	private int menuToPosition, currentMenuIndex, currentEventPanelIndex, eventPanelToPosition, nextMonthPanelPositions[];
	/**
	 * Labels for at most two later months that begin inside the day strip; a null slot is unused.
	 */
	private HomeCalendarMonthPanel nextMonthPanels[];
	/**
	 * A pool of at most four views shared by all eventModels; moveEvent binds a free view to each
	 * model on screen and frees views that leave it.
	 */
	private HomeEventPanel eventPanels[];
	private HomeMediaPanel mediaPanels[];
	private HomeEventModel eventModels[];
	/**
	 * calendarPanels is a pool of reusable day views sized to cover the screen; calendarModels
	 * holds one model per day and keeps its x even while no view is bound to it.
	 */
	private HomeCalendarDayPanel calendarPanels[];
	private HomeCalendarDayModel calendarModels[];
	private AbsoluteLayout calendarContainer, menuContainer, eventContainer;
	private LoadingInfo loadingInfo;
	/**
	 * Created in onCreate on the UI thread; the worker threads post a numbered message to it for
	 * each view change, and it runs them in the order sent.
	 */
	private Handler handler;
	private Thread thread;
	private ScrollView scrollBar;
	/**
	 * Static reference to the most recently created Home, set in onCreate.
	 */
	public static Activity page;
	private TextView numNewData, newsMenu, mediaMenu, classMenu, clubMenu, homeMenu, eventLoadingInfo;
	/**
	 * One dot per event model; the one at currentEventPanelIndex gets home_indicator2, the rest
	 * home_indicator1.
	 */
	private View[] indicators;
	private LinearLayout indicatorContainer, mediaContainer, newsContainer, menuLayout;
	/**
	 * blankView covers the page while the menu snaps so taps land on its empty listener;
	 * touchedView is the view that received the last ACTION_DOWN.
	 */
	private View blankView, touchedView;
	private SettingsMenu settingsMenu;
	private NotificationPanel notificationMenu;
	/**
	 * Database update dates recorded at the end of the last initCalendarPanel and initNewsPanel;
	 * onResume compares them with the current dates to decide whether to rebuild.
	 */
	private String lifeClubUpdateDate, newsUpdateDate;
	/**
	 * Periodic refresher of the notification count; onStop cancels and nulls it, and onResume or
	 * initComplete starts a new one.
	 */
	private Timer fTimer;
	private GoogleAnalytics mGaInstance;
	private Tracker tracker;
	private GestureDetector mGestureDetector;
	/**
	 * Set from the start of initEventPanel until message 15 has built the new panels; meanwhile
	 * event touches get no clickType, day taps are ignored and moveEvent returns at once.
	 */
	private boolean eventPanelLoading=false;
	/**
	 * dialogBuilder is reused by bookClub's result handler to build each follow-up dialog; dialog
	 * is the progress dialog that each result path of bookClub dismisses.
	 */
	private AlertDialog.Builder dialogBuilder;
	private AlertDialog dialog;
	
	public void onResume()
	{	
	   super.onResume();
	   
	   // Set on every resume as well as in onCreate, so CommonInfo.currentActivity points at this
	   // screen whenever it comes back to the front.
	   CommonInfo.currentActivity=this;
	   
	   // On the first start init's thread is still loading, so this refresh waits until
	   // initComplete has set firstRun to false.
	   if (firstRun==false)
	   {
		   // Rebuilding the menu sets every entry grey, Home white, currentMenuIndex to 0 and the
		   // strip's x to menuWidth, the spot where Home sits in the middle third.
		   initMenuPanel();
		   // refresh the new data count and the booking statuses
		   try
		   {
			   // Shows the sum of the three new-item arrays in CommonInfo; any exception in this
			   // block silently skips the rest of the refresh.
			   numNewData.setText(""+(CommonInfo.newClasses.length()+CommonInfo.newLifeClubs.length()+CommonInfo.newNews.length()));
			   
			   for (int i = 0; eventModels!=null && i < eventModels.length; i++) 
			   {
					// Replaces each model's status with the one now stored in the database, so
					// changes written since the carousel was built reach the models.
					String status=DatabaseController.getBookStatus(CommonInfo.userId, eventModels[i].getId());
					eventModels[i].setStatus(status);
					HomeEventPanel panel=eventModels[i].getPanel();
					// Only models bound to a view go through setPanel again with that same view;
					// unbound models just hold the new status until moveEvent binds them.
					if (panel!=null)
					{
						eventModels[i].setPanel(panel);
					}
			   }
			   // Credits may have changed on another screen's booking, so the label is rewritten
			   // from CommonInfo.credits.
			   TextView textView=(TextView) findViewById(R.id.home_available_credits);
			   textView.setText(CommonInfo.credits+" Cr.");
		   }
		   catch (Exception ex)
		   {
			   
		   }
		   
		   try
		   {
			   // Rewrites the status of every club in the cached club JSON from the database so
			   // CommonInfo.clubData matches the stored statuses; if the cache does not parse, for
			   // example when it is empty, it is left as it was.
			   JSONObject jsonObject=new JSONObject(CommonInfo.clubData);
			   JSONArray jsonArray=jsonObject.getJSONArray("lcs");
			   for (int i = 0; i < jsonArray.length(); i++) 
			   {
				   int clubId=jsonArray.getJSONObject(i).getInt("id");
				   String status=DatabaseController.getBookStatus(CommonInfo.userId, clubId);
				   jsonArray.getJSONObject(i).put("status", status);
			   }
			   jsonObject.put("lcs", jsonArray);
			   CommonInfo.clubData=jsonObject.toString();
		   }
		   catch (Exception ex)
		   {
			   
		   }
		   
           // onStop nulls fTimer, so a resumed screen starts a new one here; the null check keeps
           // a second timer from starting when initComplete already made one.
           if(this.fTimer==null)
           {
        	   // The Handler is created on the UI thread, so the count update runs there even
        	   // though the TimerTask fires on the timer's own thread.
        	   @SuppressLint("HandlerLeak")
			   final Handler fHandler = new Handler() {
        	         public void handleMessage(Message msg) 
        	         {
        	        	 numNewData.setText(""+(CommonInfo.newClasses.length()+CommonInfo.newLifeClubs.length()+CommonInfo.newNews.length()));
        	         }
        	   };
        	   
               TimerTask task = new TimerTask() {
            	   public void run() {
                          Message message = new Message();
                          fHandler.sendMessage(message);
                 }};
               
               // A daemon timer that fires at once and then every CommonInfo.checkNewDataGap
               // milliseconds.
               fTimer = new Timer(true);
               fTimer.schedule(task, 0, CommonInfo.checkNewDataGap);
           }
           
	       // A date different from the one recorded by the last initCalendarPanel means the stored
	       // club list has changed, so the calendar, dots and carousel are cleared and rebuilt on
	       // a new thread, which then opens the first day that has an event.
	       String date=DatabaseController.getLifeClubUpdateDate(CommonInfo.userId);
		   if (!lifeClubUpdateDate.equals(date))
	       {
			   calendarContainer.removeAllViews();
			   indicatorContainer.removeAllViews();
			   eventContainer.removeAllViews();
			   thread=new Thread()
			   {
				   public void run()
				   {
					   initCalendarPanel();
					   boolean found=false;
					   for (int i = 0; i < calendarModels.length; i++) 
					   {
					       if (calendarModels[i].getActivity()==true)
					       {
						       initEventPanel(calendarModels[i].getDate());
						       found=true;
						       break;
					       }
					   }
					   
					   // No day has an event, so message 31 sets up the event area for that case.
					   if (found==false)
					   {
						   Message message=new Message();
						   message.what=31;
						   handler.sendMessage(message);
					   }
				   }
			   };
			   thread.start();
		   }		   
		   
		   // Same check for news: a changed database date clears the news rows and reloads them on
		   // a worker thread.
		   date=DatabaseController.getNewsUpdateDate(CommonInfo.userId);
		   if (!newsUpdateDate.equals(date))
	       {
			   newsContainer.removeAllViews();
			   thread=new Thread()
			   {
				   public void run()
			       {
				       initNewsPanel();				   
			       }
			   };
			   thread.start();
		   }
		   
		   // A recorded date of "dataNotFound" means a list had nothing stored when it was last
		   // loaded, so a fresh Home is started and this one finishes; the check reads the
		   // recorded fields, not the dates just fetched.
		   if (lifeClubUpdateDate.equals("dataNotFound") || newsUpdateDate.equals("dataNotFound"))
		   {
			   Intent intent=new Intent();
			   intent.setClass(this, Home.class);
			   startActivity(intent);
			   finish();
		   }
	   }
	   
	}
	
	/**
	 * Stops the count refresher while the screen is not visible; nulling it lets onResume start a
	 * new one.
	 */
	public void onStop()
	{
		super.onStop();
		
		if(this.fTimer!=null)
        {
     	   this.fTimer.cancel();
     	   this.fTimer.purge();
     	   this.fTimer=null;
        }
	}
	
    /**
     * Sets up the views and the message handler on the UI thread, then hands all loading to init
     * on a worker thread; handler must exist before that thread starts because init posts to it
     * from its first steps.
     */
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        CommonInfo.currentActivity=this;
        
        setContentView(R.layout.home);
        
        // Runs before any code here reads CommonInfo.screenWidth or CommonInfo.screenDensity.
        CommonInfo.checkScreenDimension(this);
        
        firstRun=true;
        // Start as empty strings so onResume's equals calls have a non-null receiver until the
        // init methods record real dates.
        lifeClubUpdateDate="";
        newsUpdateDate="";
        
        mGaInstance = GoogleAnalytics.getInstance(this);
        // The tracker is used in bookClub's result handler to report bookings, notification
        // requests and cancellations.
        tracker = mGaInstance.getTracker("UA-XXXXXXXX-X");
               
        page=this;
        
        // Full-page loading overlay, removed by initComplete.
        loadingInfo=new LoadingInfo(this, false);
        
        RelativeLayout pageContainer=(RelativeLayout)findViewById(R.id.home_page);
        pageContainer.addView(loadingInfo);
        
        
                
        // Placeholder that message 6 puts in the event area while initEventPanel rebuilds the
        // carousel and message 15 removes; it spans the screen width and one event panel's height.
        eventLoadingInfo=new TextView(this);
        
        AbsoluteLayout.LayoutParams alp=new AbsoluteLayout.LayoutParams(CommonInfo.screenWidth, HomeEventPanel.getPanelHeight(), 0, 0);
        eventLoadingInfo.setLayoutParams(alp);
        eventLoadingInfo.setTypeface(Typeface.createFromAsset(getAssets(), CommonInfo.getFontBold()));
        eventLoadingInfo.setTextColor(0xff505050);
        eventLoadingInfo.setTextSize(12);
        eventLoadingInfo.setGravity(Gravity.CENTER);
        eventLoadingInfo.setText("Loading ...");
        
        menuContainer=(AbsoluteLayout)findViewById(R.id.home_nav_container);
        eventContainer=(AbsoluteLayout)findViewById(R.id.home_event_container);
        calendarContainer=(AbsoluteLayout)findViewById(R.id.home_calendar_container);
        indicatorContainer=(LinearLayout)findViewById(R.id.home_indicator_container);
        mediaContainer=(LinearLayout)findViewById(R.id.home_media_container);
        newsContainer=(LinearLayout)findViewById(R.id.home_news_container);
        scrollBar=(ScrollView)findViewById(R.id.home_scrollbar);
        
        TextView newsTitle=(TextView)findViewById(R.id.home_news_title);
        newsTitle.setTypeface(Typeface.createFromAsset(getAssets(), CommonInfo.getFontBold()));
        CommonInfo.configText(newsTitle, R.string.nav_news);
                
        // Each view change requested by the worker threads arrives here as a numbered message and
        // runs on the UI thread in sending order; init relies on this, sending message 11
        // (initComplete) only after every view it inspects has been queued.
        handler = new Handler() {
 	         public void handleMessage(Message msg) {
 	        	super.handleMessage(msg);
 	
 	            switch (msg.what) 
 	            {
 	                // Sent when no day in the calendar has an event. With no event models the area
 	                // gets a no-data notice and height 0; otherwise its height is set back to 116
 	                // dp, for example round(116 × 2.0) = 232 px at density 2.0.
 	                case 31:
 	                	if (eventModels==null)
 	                	{
 	                		eventContainer.addView(new PageInfo(Home.this, R.string.no_data));
 	                		
 	                		ViewGroup.LayoutParams glp=eventContainer.getLayoutParams();
 	                		glp.height=0;
 	                		eventContainer.setLayoutParams(glp);
 	                	}
 	                	else
 	                	{
 	                		ViewGroup.LayoutParams glp=eventContainer.getLayoutParams();
 	                		glp.height=Math.round(116*CommonInfo.screenDensity);
 	                		eventContainer.setLayoutParams(glp);
 	                	}
 	                	break;
 	            	// init sends -1 first, once hasMediaData is known, because the menu depends on
 	            	// it; the GestureDetector is created here, ahead of the messages that add the
 	            	// day and event views whose touches are passed to it.
 	            	case -1:
 	            		initMenuPanel();
 	            		mGestureDetector=new GestureDetector(Home.this);
 	            		menuContainer.setOnTouchListener(Home.this);
 	            		menuContainer.setLongClickable(true);
 	            		break;
 	                case 0:
 	            		initInfo();
 	            		break;
 	            	// Puts the current month's label into its panel, replaces whatever the
 	            	// calendar container held and pins that panel at x 0; later month panels slide
 	            	// over it.
 	            	case 1:
 	            		View [] monthViews=(View [])msg.obj;
 	            		((HomeCalendarMonthPanel)monthViews[0]).addView(monthViews[1]);
 	            		calendarContainer.removeAllViews();
 	            		calendarContainer.addView(monthViews[0], 0);
 	            		((HomeCalendarMonthPanel)monthViews[0]).setPosition(0, 0);
 	            		break;
                 	// Adds a label carried in a TempObject to its month panel.
                 	case 2:
                 		TempObject to=(TempObject)msg.obj;
                 		to.getPanel().addView(to.getTextView());
     				break;
     				
                 	// Adds a later month's label to that month's panel; message 4 then adds the
                 	// panel to the container.
                 	case 3:
                 		View [] monthViews1=(View [])msg.obj;
                 		((HomeCalendarMonthPanel)monthViews1[0]).addView(monthViews1[1]);
     				break;
     				
                 	// Appended last, so later month panels are drawn over the day views and over
                 	// the current month panel.
                 	case 4:
                 		calendarContainer.addView((View)msg.obj);
     				break;
     				
                 	// Day views go in at index 0, below every month panel, so a month label that
                 	// slides over or is pinned at x 0 covers the day cells beneath it.
                 	case 5:
                 		calendarContainer.addView((View)msg.obj, 0);
     				break;
     				
                 	// Clears the dots and the carousel and shows the loading text while
                 	// initEventPanel works on a worker thread.
                 	case 6:
                 		indicatorContainer.removeAllViews();
                 		eventContainer.removeAllViews();
                 		eventContainer.addView(eventLoadingInfo);
     				break;
     				
                 	// With calendarMoveSpeed still 0 this runs moveCalendar with a step of 0,
                 	// which binds pooled day views to the days on screen and positions them; it is
                 	// the strip's first layout.
                 	case 7:
                 		moveCalendar();
     				break;
     				
                 	// Each news panel opens News2 for its NewsId; with NO_HISTORY that screen is
                 	// not kept in the back stack after it is left.
                 	case 9:
                 		NewsPanel np=(NewsPanel)msg.obj;
                 		newsContainer.addView(np);
                 		
						np.setOnClickListener(new android.view.View.OnClickListener() {
      		            	   public void onClick(View v) {
      			        	       		Intent intent=new Intent();
      						    	   	intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
      						    	   	intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
      		        			    	intent.setClass(Home.this, News2.class); 								    	
      								    Bundle bundle=new Bundle();
      								    bundle.putInt("NewsId", ((NewsPanel)v).getNewsId());	
      								    intent.putExtras(bundle);
      				                    startActivity(intent);
      			                 }
      		            });
     				break;
     				
                 	// Adds the second view in msg.obj to the first, which must be a LinearLayout.
                 	case 10:
                 		View[] containerViews=(View[])msg.obj;
                 		((LinearLayout)containerViews[0]).addView(containerViews[1]);
     				break;
     				
                 	// Sent last by init, after everything it loads has been queued.
                 	case 11:
                 		initComplete();
     				break;
     				
                 	// Builds the pooled event views here on the UI thread, hidden and free, with
                 	// touches forwarded from both the panel and its book icon; then adds the dots,
                 	// highlights the current one, removes the loading text and clears
                 	// eventPanelLoading before moveEvent, since moveEvent returns early while that
                 	// flag is set.
                 	case 15:
                 		for (int i = 0; i < eventPanels.length; i++) 
         			    {
                        	eventPanels[i]=new HomeEventPanel(Home.this);
                        	eventPanels[i].setAvailable();
                        	eventPanels[i].setVisibility(View.INVISIBLE);
                        	eventContainer.addView(eventPanels[i]);
                        	eventPanels[i].setOnTouchListener(Home.this);
                 	   		eventPanels[i].setLongClickable(true);
                        	eventPanels[i].getBookIcon().setOnTouchListener(Home.this);
                            eventPanels[i].getBookIcon().setLongClickable(true);
        			    }
 	        		    for (int i = 0; i < indicators.length; i++) 
 	        		    {
 	        		    	indicatorContainer.addView(indicators[i]);
 			    		}
 	        		    indicators[currentEventPanelIndex].setBackgroundResource(R.drawable.home_indicator2);
 	        		    eventContainer.removeView(eventLoadingInfo);
 	        		    eventPanelLoading=false;
 	        		    moveEvent();
     				break;
     				
                 	case 21:
                 		// Each media panel opens the Media screen, kept out of the back stack by
                 		// NO_HISTORY.
                 		HomeMediaPanel mp=(HomeMediaPanel)msg.obj;
                 		mediaContainer.addView(mp);
                 		
                 		mp.setOnClickListener(new android.view.View.OnClickListener() {
      		            	   public void onClick(View v) {
      			        	       		Intent intent=new Intent();
      						    	   	intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
      						    	   	intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
      						    	   	intent.setClass(Home.this, Media.class); 	
      						    	   	startActivity(intent);
      			                 }
      		            });
     				break;
 	            }
 	         }
 	    };
 	    
 	    // All network and database work runs off the UI thread; init itself posts every view
 	    // change back through handler.
 	    thread=new Thread()
        {
	       public void run()
		   {
		       init();
		   }
        };
	    
	    thread.start();
    }
    
    /**
     * Runs on the worker thread from onCreate and loads everything in a fixed order: media check,
     * menu and user info, calendar, first event day, media, news, then message 11 so initComplete
     * can finish the screen.
     */
    private void init()
    {
    	CommonInfo.initBaseUrl(this);
    	
    	// Asks for the latest three media items only to decide whether the media menu entry
    	// exists; initMediaPanel repeats the same request to build the thumbnails.
    	String url=CommonInfo.mediaURL+CommonInfo.latestMediaURL+"contactId="+CommonInfo.userId+"&start="+0+"&max="+3;  	     	    	  	                         
       	Log.d(App.TAG, "Home init url: " + url);
        String jsonString=HttpController.getJsonData(url);	        	            	
        Log.d(App.TAG, "Home init response: " + jsonString);
        
        Log.i("tag", "has media url: "+url);
        Log.i("tag", "has media: "+jsonString);
        
        // An empty response would also fail the JSON parse below; a parse error, a missing
        // MediaList or an empty list all leave hasMediaData false.
        if (jsonString.equals(""))
        {
        	CommonInfo.hasMediaData=false;
        }
    	
    	try
    	{
    		JSONObject jsonObject=new JSONObject(jsonString);
    		JSONArray jsonDataArray=jsonObject.getJSONArray("MediaList");
        	
    		if (jsonDataArray.length()>0)
    		{
    			CommonInfo.hasMediaData=true;
    		}
    		else
    		{
    			CommonInfo.hasMediaData=false;
    		}
    	}
    	catch (Exception ex)
    	{
    		CommonInfo.hasMediaData=false;
    	}
        
	    // -1 builds the menu, which needs hasMediaData, and 0 fills the user name and credits and
	    // assigns numNewData, which initComplete and the count timer later use.
	    Message message=new Message();
	    message.what=-1;
	    handler.sendMessage(message);
	    
	    Message message1=new Message();
	    message1.what=0;
	    handler.sendMessage(message1);
	    
	    initCalendarPanel();
	       
 	    // Opens the carousel for the first day in the strip that has an event; with none, message
 	    // 31 sets up the empty event area.
 	    boolean found=false;
		for (int i = 0; i < calendarModels.length; i++) 
	    {
		    if (calendarModels[i].getActivity()==true)
		    {
		    	initEventPanel(calendarModels[i].getDate());
			    found=true;
			    break;
		    }
		}
		
		if (found==false)
		{
			Message message2=new Message();
			message2.what=31;
			handler.sendMessage(message2);
		}
		
		initMediaPanel();	
	    
	    initNewsPanel();
	    
	    Message message2=new Message();
        message2.what=11;
        handler.sendMessage(message2);
    }
    
    /**
     * Runs on the UI thread from message 11, after every view init queued has already been added.
     */
    private void initComplete()
    {
    	RelativeLayout pageContainer=(RelativeLayout)findViewById(R.id.home_page);
        pageContainer.removeView(loadingInfo);
        // Drags on the calendar's empty area are accepted only from now on, once the strip is
        // built.
        calendarContainer.setOnTouchListener(this);
        calendarContainer.setLongClickable(true);
        
        // With no event models the event area shows a no-data notice.
        if (eventModels==null)
        {
        	eventContainer.addView(new PageInfo(this, R.string.no_data));
        }
        
        // An empty media row gets a no-data notice but stays invisible; with thumbnails it is
        // shown.
        if (mediaContainer.getChildCount()==0)
        {
        	mediaContainer.addView(new PageInfo(this, R.string.no_data));
        	mediaContainer.setVisibility(View.INVISIBLE);
        }
        else
        {
        	mediaContainer.setVisibility(View.VISIBLE);
        }
        
           	                   	
        if (newsContainer.getChildCount()==0)
        {
        	newsContainer.addView(new PageInfo(this, R.string.no_data));
        }
        
        // Each tap adds a new SettingsMenu over the page, and settingsMenu keeps the most recent
        // one.
        settingsMenu=null;
        LinearLayout settingsBtn=(LinearLayout)findViewById(R.id.home_settings);
        settingsBtn.setOnClickListener(new OnClickListener()
        {
   		    public void onClick(View v) {
   		    	 RelativeLayout page = (RelativeLayout) findViewById(R.id.home_page);
   		    	 settingsMenu=new SettingsMenu(Home.this);
   		    	 page.addView(settingsMenu);   		 		   		  		    		   		  		    	
   					     				      
   		    }
        });
        
        notificationMenu=null;
        // A tap on the notification count adds a new NotificationPanel over the page, kept in
        // notificationMenu.
        numNewData.setOnClickListener(new OnClickListener()
        {
   		    public void onClick(View v) {
   		    	 RelativeLayout page = (RelativeLayout) findViewById(R.id.home_page);
   		    	 notificationMenu=new NotificationPanel(Home.this, false);
   		    	 page.addView(notificationMenu);   		 		   		  		    		   		  		    	
   					     				      
   		    }
        });
        
        // The scrolling content is shown only once loading is done.
        scrollBar.setVisibility(View.VISIBLE);
        
        // From here on onResume refreshes the screen, and initCalendarPanel and initNewsPanel may
        // reuse a usable database copy instead of requesting it.
        firstRun=false;
        
        CommonInfo.runNewDataCheck();
        
        // Same periodic count refresh as onResume sets up; whichever runs first creates the timer
        // and the null check stops a duplicate.
        if(this.fTimer==null)
        {
     	   @SuppressLint("HandlerLeak")
		   final Handler fHandler = new Handler() {
        	         public void handleMessage(Message msg) 
        	         {
        	        	 numNewData.setText(""+(CommonInfo.newClasses.length()+CommonInfo.newLifeClubs.length()+CommonInfo.newNews.length()));
        	         }
        	   };
        	   
            TimerTask task = new TimerTask() {
         	   public void run() {
                       Message message = new Message();
                       fHandler.sendMessage(message);
              }};
            
            fTimer = new Timer(true);
            fTimer.schedule(task, 0, CommonInfo.checkNewDataGap);
        }
     
    }
    
    /**
     * Runs from message 0 on the UI thread; besides the name and credits it assigns numNewData,
     * which onResume, initComplete and the count timers use afterwards.
     */
    private void initInfo()
    {
    	   // load and set user name
		   TextView textView=(TextView) findViewById(R.id.home_user_name);
           textView.setTypeface(Typeface.createFromAsset(getAssets(), CommonInfo.getFontLight()));
    	   textView.setText(CommonInfo.userName);
		   		   		   					
		   // load and set credits
		   TextView textView1=(TextView) findViewById(R.id.home_available_credits);
		   textView1.setTypeface(Typeface.createFromAsset(getAssets(), CommonInfo.getFontBold()));
		   textView1.setText(CommonInfo.credits+" Cr.");
		   		   		
		   numNewData=(TextView)findViewById(R.id.home_notifications);
           numNewData.setTypeface(Typeface.createFromAsset(getAssets(), CommonInfo.getFontLight()));
		   numNewData.setText(""+(CommonInfo.newClasses.length()+CommonInfo.newLifeClubs.length()+CommonInfo.newNews.length()));
    }
    
    /**
     * Builds menus in strip order Home, Class, Club, optional Media, News, sizes each entry to a
     * third of the screen and puts Home in the middle third. Without media data the media view is
     * removed from the layout and News takes index 3, which moveMenu follows when it opens a
     * screen.
     */
    private void initMenuPanel()
    {
    	if (CommonInfo.hasMediaData)
    	{
    		menus=new TextView[5];
    	}
    	else
    	{
    		menus=new TextView[4];
    	}
    	    	    	
    	menuLayout=(LinearLayout)findViewById(R.id.home_nav_menus);
    	
    	homeMenu=(TextView)findViewById(R.id.home_nav_home);
        homeMenu.setTextColor(0xff999999);
        homeMenu.setTypeface(Typeface.createFromAsset(getAssets(), CommonInfo.getFontBold()));
   	    menus[0]=homeMenu;
   	                       
   	    classMenu=(TextView)findViewById(R.id.home_nav_class);
   	    classMenu.setTypeface(Typeface.createFromAsset(getAssets(), CommonInfo.getFontLight()));
        classMenu.setTextColor(0xff999999);
        menus[1]=classMenu;
                            
        clubMenu=(TextView)findViewById(R.id.home_nav_club);
        clubMenu.setTextColor(0xff999999);
        clubMenu.setTypeface(Typeface.createFromAsset(getAssets(), CommonInfo.getFontLight()));
        menus[2]=clubMenu;
                            
        mediaMenu=(TextView)findViewById(R.id.home_nav_media);
                            
        if (CommonInfo.hasMediaData)
        {
            mediaMenu.setTextColor(0xff999999);
            mediaMenu.setTypeface(Typeface.createFromAsset(getAssets(), CommonInfo.getFontLight()));
	        menus[3]=mediaMenu;
        }
        else
        {
        	menuLayout.removeView(mediaMenu);
        }
                            
        newsMenu=(TextView)findViewById(R.id.home_nav_news);
        newsMenu.setTextColor(0xff999999);
        newsMenu.setTypeface(Typeface.createFromAsset(getAssets(), CommonInfo.getFontLight()));
                            
        if (CommonInfo.hasMediaData)
        {
		    menus[4]=newsMenu;
        }
        else
        {
	        menus[3]=newsMenu;
        }
                                                 
        CommonInfo.configText(homeMenu, R.string.nav_home);
        CommonInfo.configText(classMenu, R.string.nav_class);
        CommonInfo.configText(clubMenu, R.string.nav_club);
        
        if (CommonInfo.hasMediaData)
        {
            CommonInfo.configText(mediaMenu, R.string.nav_media);
        }
        
        CommonInfo.configText(newsMenu, R.string.nav_news);
                            
        // A 720 px screen gives 240 px entries and, with five entries, a 1200 px strip; x = 240
        // places Home, index 0, in the centre third.
        menuWidth=Math.round((float)CommonInfo.screenWidth/3);
        LinearLayout.LayoutParams llp=new LinearLayout.LayoutParams(menuWidth, LayoutParams.MATCH_PARENT);
        homeMenu.setLayoutParams(llp);
        homeMenu.setTextColor(0xffffffff);
        classMenu.setLayoutParams(llp);
        clubMenu.setLayoutParams(llp);
        if (CommonInfo.hasMediaData)
        {
            mediaMenu.setLayoutParams(llp);
        }
        newsMenu.setLayoutParams(llp);
                            
        // The strip's LayoutParams are edited in place; moveMenu and onScroll later change alp.x
        // and set the params back on the view.
        AbsoluteLayout.LayoutParams alp=(AbsoluteLayout.LayoutParams)menuLayout.getLayoutParams();
        alp.width=menuWidth*menus.length;
        currentMenuIndex=0;        	           
        alp.x=menuWidth;
    }
    
    /**
     * Runs on a worker thread: builds the day models and the pool of day views, posts the month
     * labels, settles whether to use the cached or a fetched club list, marks days with future
     * clubs and posts message 7 to lay out the strip. Each view reaches the screen through a
     * handler message.
     */
    private void initCalendarPanel()
    {
    	    Calendar calendar=Calendar.getInstance();
    	
    		calendarContainer=(AbsoluteLayout)findViewById(R.id.home_calendar_container);    		         		                         	
            
            nextMonthPanels=new HomeCalendarMonthPanel[]{null, null};
            nextMonthPanelPositions=new int[]{0, 0};

            // Enough day views to cover the screen with one spare; at 720 px and 100 px days, 7.2
            // rounds to 7, so numPanels is 8 and the pool holds 9 views.
            int numPanels=Math.round((float)CommonInfo.screenWidth/HomeCalendarDayPanel.getPanelWidth())+1;
           
            calendarPanels=new HomeCalendarDayPanel[numPanels+1];
           
            for (int i = 0; i < calendarPanels.length; i++) 
            {
        	   calendarPanels[i]=new HomeCalendarDayPanel(this);
        	   calendarPanels[i].setAvailable();
            }
      
            //initialize the days in the calendar
            if (numPanels<30)
            {
            	numPanels=30;
            }
            
            calendarModels=new HomeCalendarDayModel[numPanels];
           
            for (int i = 0; i < calendarModels.length; i++) 
            {
        	   HomeCalendarDayModel m=new HomeCalendarDayModel();
        	   calendarModels[i]=m;
            }
    	
            int year=calendar.get(Calendar.YEAR);
            int month=calendar.get(Calendar.MONTH);

            // Day i is this very moment plus i whole days, so stored dates carry today's time of
            // day; days are later matched by formatted date, not by raw value.
            long todaySeconds=calendar.getTimeInMillis();
            
            SimpleDateFormat weekFormat=new SimpleDateFormat(CommonInfo.weekFormat);            
            SimpleDateFormat monthFormat=new SimpleDateFormat(CommonInfo.monthFormat);

            String monthName=CommonInfo.getMonthName();

            // create the month panel for the first page
            TextView textView;                                       
            RelativeLayout.LayoutParams rl;                                      	   
            textView=new TextView(this);
            rl=new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            final HomeCalendarMonthPanel currentMonthPanel=new HomeCalendarMonthPanel(this);
            textView.setLayoutParams(rl);
            textView.setTextSize(14);
            textView.setTextColor(0xffE6E6E6);
            textView.setTypeface(Typeface.createFromAsset(getAssets(), CommonInfo.getFontBold()));
            textView.setText(monthFormat.format(new Date(todaySeconds)));
            
            // Message 1 puts the current month label in place and clears the calendar container
            // before anything else is added to it.
            Message message=new Message();
            message.what=1;
            message.obj=new View[]{currentMonthPanel, textView};
            handler.sendMessage(message);
                 
            // initialize the initial X position of the first day of every month
            int gap=HomeCalendarMonthPanel.getPanelWidth();
            int day=calendar.get(Calendar.DAY_OF_MONTH);
            int weekDay=calendar.get(Calendar.DAY_OF_WEEK); 
            
            int numMonthPanel=0;
            
            String[] weekDayName=CommonInfo.getWeekDayName();
            
            monthName=CommonInfo.getMonthName();
                                                             	           	   	           	   	   
            for (int i = 0; i < calendarModels.length; i++) 
            {
         	   HomeCalendarDayModel m=calendarModels[i];
         	   // The 1000L makes the multiplication long; 30 days is about 2.6 billion
         	   // milliseconds, beyond the int range.
         	   long seconds=todaySeconds+i*24*60*60*1000L;
	           
         	   calendar.setTimeInMillis(seconds);
         	   weekDay=calendar.get(Calendar.DAY_OF_WEEK);
         	   day=calendar.get(Calendar.DAY_OF_MONTH);
         	   month=calendar.get(Calendar.MONTH);
         	            	     	                          	   
         	   // Day 0 is labelled with the first entry of CommonInfo.getWeekDayName() and flagged
         	   // as today; later days use the week format.
         	   if (i==0)
         	   {
	        	       m.setWeekDay(weekDayName[0]);
	        	       m.setToday(true);
         	   }
         	   else
         	   {
	        	       m.setWeekDay(weekFormat.format(new Date(seconds)));
	        	       m.setToday(false);
         	   }
         	   
         	   m.setMonthDay(""+day);
         	   m.setDate(""+seconds);	        	      
         	   	        	  
             // Each later first of the month takes a free slot in nextMonthPanels; once both slots
             // are taken, no panel and no extra gap are added.
             if ((day==1 && i>0))
             {
            	 HomeCalendarMonthPanel nextMonthPanel;
            	 for (int j = 0; j < nextMonthPanels.length; j++) 
                 {
                     if (nextMonthPanels[j]==null)
                     {
                    	 numMonthPanel=numMonthPanel+1;
                       	 nextMonthPanel=new HomeCalendarMonthPanel(this);
                    	 nextMonthPanels[j]=nextMonthPanel;
                    	                     	                      	                      	 
                   	    textView=new TextView(this);
                   	    rl=new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        	            textView.setLayoutParams(rl);
        	            textView.setTextSize(14);
        	            textView.setTextColor(0xffE6E6E6);
        	            textView.setTypeface(Typeface.createFromAsset(getAssets(), CommonInfo.getFontBold()));
        	            textView.setText(monthFormat.format(new Date(seconds)));
        	            
        	            Message message1=new Message();
        	            message1.what=3;
        	            message1.obj=new View[]{nextMonthPanel, textView};
        	            handler.sendMessage(message1);                        	                
                   	                         	                 
                   	    // Label x = day width × i + gap + one month width per earlier slot; with
                   	    // 100 px days, 60 px month panels and a month starting at day 10 in slot
                   	    // 0, the label sits at 1060.
                   	    nextMonthPanelPositions[j]=Math.round(HomeCalendarDayPanel.getPanelWidth())* i+gap+HomeCalendarMonthPanel.getPanelWidth()*j;
                   	    nextMonthPanel.setPosition(nextMonthPanelPositions[j], 0);
                   	     
                   	    Message message2=new Message();
                        message2.what=4;
                        message2.obj=nextMonthPanel;
                        handler.sendMessage(message2);
                    	 
                        break;
                     }           	                     
                 }                                                  	 
              }	                 
	               	   
         	   // Each day moves right by one month width for every month label placed before it;
         	   // in the same example day 9 is at 960 and ends at 1060, day 10 starts at 1120, and
         	   // the label fills 1060 to 1120.
         	   m.setX(Math.round(HomeCalendarDayPanel.getPanelWidth())* i+gap+numMonthPanel*gap);
            }
               	                      
            // The club request covers the next 30 days from now.
            CommonInfo.dateFrom=""+new Date().getTime();
            CommonInfo.dateTo=""+(new Date().getTime()+30L*24*60*60*1000);
            
            boolean getData=false;
            String clubData=DatabaseController.getLifeClubList(CommonInfo.userId, false);
            
            boolean dataAvailable=true;
            
            // A cached list counts as usable only when it parses and its successful flag is true.
            if (clubData.equals("dataNotFound")==false)
            {
            	try
         	    {
	         	   JSONObject jsonObject=new JSONObject(clubData);
	         	   if (jsonObject.getBoolean("successful")==false)
	         	   {
	         		   dataAvailable=false;
	         	   }
         	    }
         	    catch (Exception ex)
         	    {
         		    dataAvailable=false;
         	    } 
            }
            
            // After the first run a usable cache is taken as is; on the first run, or with no
            // usable cache, the list is requested from the server.
            if (firstRun==false && clubData.equals("dataNotFound")==false && dataAvailable==true)
            {
            	CommonInfo.clubData=clubData; 
            }
            else
            {
         	   // Both bounds are millisecond timestamps followed by CommonInfo.getTimeZone().
         	   String from=CommonInfo.dateFrom+CommonInfo.getTimeZone();
         	   String to=CommonInfo.dateTo+CommonInfo.getTimeZone();
         	   
                Uri.Builder builder=Uri.parse(CommonInfo.serverURL).buildUpon();
                builder.appendEncodedPath(getString(R.string.url_life_cllub));
                builder.appendQueryParameter("studentid", String.valueOf(CommonInfo.userId));
                builder.appendQueryParameter("status", "");
                builder.appendQueryParameter("datefrom", from);
                builder.appendQueryParameter("dateTo", to);
         	                        
                String jsonString=HttpController.getJsonData(builder.build().toString());   
                
                // An empty response or one with successful false shows message 211, an unparsable
                // one 212; each case empties clubData and leaves getData false.
                if (jsonString.equals(""))
                {
             	   CommonInfo.showMessage(211, jsonString);
             	   CommonInfo.clubData="";
                }
                else
                {
	                try
	                {
	             	   JSONObject jsonObject=new JSONObject(jsonString);
	                   if (jsonObject.getBoolean("successful"))
	                   {
	             	      CommonInfo.clubData=jsonString;	
	             	      getData=true;	  
	             	   }
	             	   else 
	             	   {
	             	 	   CommonInfo.showMessage(211, jsonString); 
	             	 	   CommonInfo.clubData="";
	             	   }
	                }
	                catch (Exception ex1)
	                {
	                	CommonInfo.showMessage(212, jsonString); 
	                	CommonInfo.clubData="";
	                }	                
                }
            }
            
            // Fresh data has its escaped slashes \/ turned into /, is stored in the database, and
            // each club's status is stored too, so the database then holds the server's statuses;
            // any failure here empties clubData.
            if (getData==true)
            {
            	try
         	    {
            		CommonInfo.clubData=CommonInfo.clubData.replace("\\/", "/");
         	        JSONObject jsonObject=new JSONObject(CommonInfo.clubData); 
         	        	          	      
         	        // insert into database
         	        DatabaseController.insertLifeClubList(CommonInfo.userId, CommonInfo.clubData);
         	        
                    JSONArray jsonArray=jsonObject.getJSONArray("lcs");                    
                    
                    for (int i = 0; i < jsonArray.length(); i++) 
                    {       
                    	String status=jsonArray.getJSONObject(i).getString("status");
                        int clubId=jsonArray.getJSONObject(i).getInt("id");
                        DatabaseController.insertBookStatus(CommonInfo.userId, clubId, status);
                    }
         	    }
         	    catch (Exception ex)
         	    {
         		    CommonInfo.clubData="";
         	    } 
            }
            else
            {
         	   // Without fresh data, a cached list is used with each club's status replaced by the
         	   // stored one; if it does not parse clubData becomes empty, and with nothing cached
         	   // clubData keeps the value set above.
         	   if (clubData.equals("dataNotFound")==false)
         	   {
         		   CommonInfo.clubData=clubData;
         		   
         		   try
         		   {
         			   JSONObject jsonObject=new JSONObject(CommonInfo.clubData);
         			   JSONArray jsonArray=jsonObject.getJSONArray("lcs");
         			   for (int i = 0; i < jsonArray.length(); i++) 
         			   {
         				   int clubId=jsonArray.getJSONObject(i).getInt("id");
         				   String status=DatabaseController.getBookStatus(CommonInfo.userId, clubId);
         				   jsonArray.getJSONObject(i).put("status", status);
         			   }
         			   jsonObject.put("lcs", jsonArray);
         			   CommonInfo.clubData=jsonObject.toString();
         		   }
         		   catch (Exception ex)
         		   {
         			   CommonInfo.clubData="";
         		   }
         		   
         	   }
            }
            
            // Recorded for onResume's change check.
            lifeClubUpdateDate=DatabaseController.getLifeClubUpdateDate(CommonInfo.userId);
                                                      
            // The day views get touch forwarding here, off the UI thread, but are added to the
            // container only by message 5.
            for (int i = 0; i < calendarPanels.length; i++) 
            {
           	    calendarPanels[i].setOnTouchListener(this);
           	    calendarPanels[i].setLongClickable(true);
           	    
           	    Message message1=new Message();
                message1.what=5;
                message1.obj=calendarPanels[i];
                handler.sendMessage(message1);
            }               
                                
                
                SimpleDateFormat dateFormat=new SimpleDateFormat(CommonInfo.dateFormat);                
                long now=new Date().getTime();
                
                // Marks each day that has a club dated after now on the same formatted date. The
                // list is parsed again for every day; if clubData does not parse, every day
                // throws, is caught, and stays unmarked.
                for (int i = 0; i <calendarModels.length; i++) 
                {     
                     try
                     {
                         JSONObject jsonObject=new JSONObject(CommonInfo.clubData);
                         JSONArray jsonArray = jsonObject.getJSONArray("lcs");
                               
                         JSONArray eventArray=new JSONArray();
                         
                         // An empty club list posts message 7 and returns, so no day is marked and
                         // the final message 7 is not sent a second time.
                         if (jsonArray.length()==0)
                         {								 
					    		 	Message message3=new Message();
					    		 	message3.what=7;
					    		 	handler.sendMessage(message3);
					    		 	return;
                         }
                               
                         for (int j = 0; j < jsonArray.length(); j++) 
                         {
					    		 String eventDate=jsonArray.getJSONObject(j).getString("date");
						 
					    		 if (Long.parseLong(eventDate)>now)
					    		 {
					    		     String modelDate=calendarModels[i].getDate();
					    		     eventDate=dateFormat.format(new Date(Long.parseLong(eventDate)));
					    		     modelDate=dateFormat.format(new Date(Long.parseLong(modelDate)));
							   
								     if (modelDate.equals(eventDate))
								     {
								    	 calendarModels[i].setActivity(true);
								     }
								     
								     eventArray.put(jsonArray.getJSONObject(j));
					    		 }
                         }
                    
                     }
                     catch (Exception ex)
                     {			    	 	
                     }
                                                                                                
                }
                                     
                // Lays the strip out through moveCalendar with a step of 0.
                Message message1=new Message();
                message1.what=7;
                handler.sendMessage(message1);
    }
    
    /**
     * Rebuilds the carousel for the day of date, a millisecond timestamp string, on a worker
     * thread: keeps every club dated after now, builds one model per club in reverse list order
     * and picks a start index that puts a club on that day in front; message 15 then builds the
     * views.
     */
    private void initEventPanel(String date)
    {
    	   // Init event panels
		   eventPanelLoading=true;
		   
		   // Message 6 clears the old carousel and shows the loading text before the new data is
		   // read.
		   Message message=new Message();
		   message.what=6;
		   handler.sendMessage(message);
           
           int numPanel=0;
    	   
    	   String events[]=null;
		   
           long now=new Date().getTime();
           
           int leftMarginMulti=0;
           
           try
           {              
              	  JSONObject jsonObject=new JSONObject(CommonInfo.clubData);
       	          JSONArray jsonArray=jsonObject.getJSONArray("lcs");
       	          
       	          events=new String[jsonArray.length()];
       	          
                  
       	          SimpleDateFormat dateFormat=new SimpleDateFormat(CommonInfo.dateFormat);
       	          for (int i = 0; i < jsonArray.length(); i++) 
		          {
       	        	    String eventDate=jsonArray.getJSONObject(i).getString("date");
       	        	    
       	        	    // Only future clubs are kept, in list order; numPanel counts them and
       	        	    // sizes the arrays below.
       	        	    if (Long.parseLong(eventDate)>now)
       	        	    {
       	        	    	 String modelDate=date;
       	        	    	 eventDate=dateFormat.format(new Date(Long.parseLong(eventDate)));
       	        	    	 modelDate=dateFormat.format(new Date(Long.parseLong(modelDate)));       	        	    	       	 
       	        	    	 
       	        	    	 events[numPanel]=jsonArray.getJSONObject(i).toString();        	        	    	
       	        	    	 
       	        	    	 numPanel=numPanel+1;
       	        	    	 
       	        	    	 // For a club on the chosen day, leftMarginMulti = -(list length − i −
       	        	    	 // 1); with five future clubs and a match at i = 3 it is -1, so the
       	        	    	 // carousel starts at model 1, which holds that club because models
       	        	    	 // are built in reverse. With several matches the last in the list
       	        	    	 // wins; with none it stays 0.
       	        	    	 if (eventDate.equals(modelDate)==true)
       	        	    	 {
       	        	    	    leftMarginMulti=-(jsonArray.length()-i-1);	 
       	        	    	 }
       	        	    }          	        	     
		          }	        	         	       
           }
           catch (Exception ex)
           {
        	   
           }
           
           String tempArray[]=new String[numPanel];
           for (int i = 0; i < tempArray.length; i++) 
           {
        	   tempArray[i]=events[i];
           }
           
           // At most four views are made however many events there are; moveEvent reuses them as
           // the carousel moves.
           if (tempArray.length>4)
           {
        	   eventPanels=new HomeEventPanel[4];
           }
           else
           {
        	   eventPanels=new HomeEventPanel[tempArray.length];
           }
           
           eventModels=new HomeEventModel[tempArray.length];
           
           // The start index and target both match model 0's starting x, so the first moveEvent
           // covers no distance and only binds views to the models on screen.
           currentEventPanelIndex=-leftMarginMulti;
           
           indicators=new View[tempArray.length];

           eventPanelToPosition=HomeEventPanel.getPanelSideWidth()+HomeEventPanel.getPanelWidth()*leftMarginMulti;

           SimpleDateFormat dayFormat=new SimpleDateFormat(CommonInfo.dayFormat);
           
           String day=dayFormat.format(new Date(Long.parseLong(date)));
           
           for (int i = 0; i < eventModels.length; i++) 
           {
        	   HomeEventModel m=new HomeEventModel();
        	   
        	   // Model i sits at side width + (i + leftMarginMulti) × panel width, so the chosen
        	   // model starts at exactly the side width.
        	   m.setX(HomeEventPanel.getPanelSideWidth()+(i+leftMarginMulti)*HomeEventPanel.getPanelWidth());
        	   eventModels[i]=m;
        	   
        	   try
        	   {
        		   // Models take the kept clubs from last to first.
        		   JSONObject jObj=new JSONObject(tempArray[tempArray.length-i-1]);
        		   String str;
			   	    	
			       str=jObj.getString("title");
			       m.setTitle(str);
			       
			       str=jObj.getString("abstract");
			       m.setContent(str);
			       
			       m.setDate(jObj.getString("date"));
			       m.setDay(dayFormat.format(new Date(Long.parseLong(jObj.getString("date")))));    
			       m.setTime(jObj.getInt("spots"));
			       
			       str=String.valueOf(jObj.getDouble("cost"));
			       m.setCost(str);
			       			      			       
			       int eventId=jObj.getInt("id");
			       m.setId(eventId);
			       
			       // A status stored in the database wins over the one in the list.
			       String storedStatus=DatabaseController.getBookStatus(CommonInfo.userId, eventId);
			       
				   if (storedStatus.equals("dataNotFound"))
				   {
					   m.setStatus(jObj.getString("status"));
				   }
				   else
				   {
					   m.setStatus(storedStatus);
				   }
			       
			       m.setImageURL(jObj.getString("img"));
        	   }
        	   catch (Exception ex)
        	   {
        		   
        	   }
			              		
			   // One dot per model with 4 dp of space on each side, e.g. 8 px at density 2.0.
			   indicators[i]=new View(this);
			   LinearLayout.LayoutParams llp=new LinearLayout.LayoutParams(-3, -3);
			   llp.leftMargin=Math.round(4*CommonInfo.screenDensity);
			   llp.rightMargin=llp.leftMargin;
			   indicators[i].setLayoutParams(llp);
			   indicators[i].setBackgroundResource(R.drawable.home_indicator1);
           }
	       
   		   
	       // Message 15 creates the views and clears eventPanelLoading.
	       Message message1=new Message();
		   message1.what=15;
		   handler.sendMessage(message1);
		   
		   
    }
    
    /**
     * Fetches the latest media again and posts one thumbnail panel per shown item through message
     * 21; an empty response or a parse failure adds none, and initComplete then hides the row.
     */
    private void initMediaPanel()
    {
    	 String url=CommonInfo.mediaURL+CommonInfo.latestMediaURL+"contactId="+CommonInfo.userId+"&start="+0+"&max="+3;  	     	    	  	                         
    	 String jsonString=HttpController.getJsonData(url);
    	
    	 if (jsonString.equals("")==false)
         {
            JSONArray jsonDataArray;
            int numMedia;
            
         	try
            {
         		JSONObject jsonObject=new JSONObject(jsonString);
         		jsonDataArray=jsonObject.getJSONArray("MediaList");
         		numMedia=jsonDataArray.length();
            }
    	    catch (Exception ex)
    	    {
    		    return;
    	    }            	
         	
            // As many panels as fit across the screen, at least 1 and at most 3, then no more than
            // there are items: 720 px / 200 px gives 3, and with two items 2 panels are made.
            int numPanel = CommonInfo.screenWidth / HomeMediaPanel.getPanelWidth();
            if (numPanel==0)
            {
                numPanel = 1;
            }
            else if (numPanel>3)
            {
            	numPanel=3;
            }
            
            numPanel=Math.min(numPanel, numMedia);
            
            mediaPanels=new HomeMediaPanel[numPanel];
            for (int i=0;i<numPanel;i++)
            {
            	HomeMediaPanel p=new HomeMediaPanel(this);
                LinearLayout.LayoutParams llp=(LinearLayout.LayoutParams) p.getLayoutParams();
                p.setLayoutParams(llp);
                	                	                
         	    try
         	    {         	    
         	        // A missing or unreadable thumbnail URL leaves that panel without an image.
         	        p.setImage(jsonDataArray.getJSONObject(i).getString("ThumbnailUrl"));
         	    }
         	    catch (Exception ex)
         	    {
         	    	        	    	
         	    }
         	    
         	    Message message=new Message();
                message.what=21;
                message.obj=p;
                handler.sendMessage(message);
                
                mediaPanels[i]=p;
            }
        }           
    }
    
    /**
     * Chooses between the cached and a requested news list as initCalendarPanel does for clubs,
     * then posts up to three news panels through message 9 and stores each shown item as a detail
     * record.
     */
    private void initNewsPanel()
    {
    	 boolean getData=false;
         String newsData=DatabaseController.getNewsList(CommonInfo.userId, false);
         
         boolean dataAvailable=true;
         
         if (newsData.equals("dataNotFound")==false)
         {
         	try
      	    {
	         	   JSONObject jsonObject=new JSONObject(newsData);
	         	   if (jsonObject.getBoolean("successful")==false)
	         	   {
	         		   dataAvailable=false;
	         	   }
      	    }
      	    catch (Exception ex)
      	    {
      		    dataAvailable=false;
      	    } 
         }
         
         if (firstRun==false && newsData.equals("dataNotFound")==false && dataAvailable==true)
         {
         	CommonInfo.newsData=newsData; 
         }
         else
         {
        	 // Only mode "normal" requests news, covering all dates up to now and at most
        	 // CommonInfo.maxNumNews items; any other mode uses the fixed JSON literal below as
        	 // though it had been fetched.
        	 if (CommonInfo.mode.equals("normal"))
        	 {     
	         	  String  from="0"+CommonInfo.getTimeZone();
	         	  String	to=new Date().getTime()+CommonInfo.getTimeZone();
	           
	              Uri.Builder builder=Uri.parse(CommonInfo.serverURL).buildUpon();
	              builder.appendEncodedPath(getString(R.string.url_news));
	              builder.appendQueryParameter("studentid", String.valueOf(CommonInfo.userId));
	              builder.appendQueryParameter("datefrom", from);
	              builder.appendQueryParameter("dateto", to);
	              builder.appendQueryParameter("maxNews", String.valueOf(CommonInfo.maxNumNews));
	         	                        
	              String jsonString=HttpController.getJsonData(builder.build().toString());   
	              
	              // An empty response shows message 311, one with successful false or that fails
	              // to parse shows 312; each empties newsData.
	              if (jsonString.equals(""))
	              {
	           	      CommonInfo.showMessage(311, jsonString);  
	           	      CommonInfo.newsData="";
	              }
	              else
                  try
                  {
	           	      JSONObject jsonObject=new JSONObject(jsonString);
	                  if (jsonObject.getBoolean("successful"))
	                  {
	                      CommonInfo.newsData=jsonString;
	                      getData=true; 
	           	      }
	           	      else 
	           	      {
	           	 	      CommonInfo.showMessage(312, jsonString);  
	           	 	      CommonInfo.newsData="";	  
	           	      }
                  }
                  catch (Exception ex)
                  {
                 	 CommonInfo.showMessage(312, jsonString);
                 	 CommonInfo.newsData="";
           	      }
                  
        	 }
        	 else
        	 {
        		 CommonInfo.newsData="{\"error\":null,\"successful\":true,\"news\":[{\"content\":\"\",\"date\":\"1354896000000\",\"id\":104542,\"img\":null,\"title\":\"test news3\"},{\"content\":\"\",\"date\":\"1354647600000\",\"id\":104540,\"img\":null,\"title\":\"You have a message.\"},{\"content\":\"\",\"date\":\"1354348800000\",\"id\":104541,\"img\":null,\"title\":\"Test news2\"},{\"content\":\"\",\"date\":\"1353686400000\",\"id\":104539,\"img\":null,\"title\":\"test news for group\"},{\"content\":\"\",\"date\":\"1353427200000\",\"id\":104538,\"img\":null,\"title\":\"test news\"},{\"content\":\"\",\"date\":\"1344999600000\",\"id\":104504,\"img\":null,\"title\":\"Search - Group - Test\"}]}";
        		 getData=true;
        	 }
         }
         
         // Fresh data has \/ turned into / and is stored in the database.
         if (getData==true)
         {
        	 CommonInfo.newsData=CommonInfo.newsData.replace("\\/", "/");
	       		
	         DatabaseController.insertNewsList(CommonInfo.userId, CommonInfo.newsData);
         }
         else
         {
        	 // Without fresh data the cached string is used as read, possibly "dataNotFound"; that
        	 // fails to parse below, no panel is added, and initComplete shows the no-data notice.
        	 CommonInfo.newsData=newsData;
         }
         
         // Recorded for onResume's change check.
         newsUpdateDate=DatabaseController.getNewsUpdateDate(CommonInfo.userId);

         try
     	 {              
             
         	  JSONObject jsonObject=new JSONObject(CommonInfo.newsData);
              
         	  if (jsonObject.getBoolean("successful"))
         	  {
         	      JSONArray jsonArray=jsonObject.getJSONArray("news");
         	          
         	      if (jsonArray.length()==0)
         	      {
         	  		 return;
         	      }
         	          
         	      SimpleDateFormat dateFormat=new SimpleDateFormat(CommonInfo.dateFormat);                  
         	          
         	      // Shows the first three items at most, in list order.
         	      int numNews=Math.min(jsonArray.length(), 3);
         	          
         	      for (int i = 0; i < numNews; i++) 
         	      {
         	    	  NewsPanel np=new NewsPanel(this);
             		  np.setDate(dateFormat.format(new Date(Long.parseLong(jsonArray.getJSONObject(i).getString("date")))));
             		  np.setImageURL(jsonArray.getJSONObject(i).getString("img"));
             		  np.setTitle(jsonArray.getJSONObject(i).getString("title"));
		              np.setDescription(CommonInfo.getTextFromHtml(jsonArray.getJSONObject(i).getString("content")));
		              
		              np.setNewsId(jsonArray.getJSONObject(i).getInt("id"));
             	         	      		            
         	          Message message=new Message();
		        	  message.what=9;
		        	  message.obj=np;
		        	  handler.sendMessage(message); 
		        	  
		        	  // Stores the item wrapped as {"successful": true, "item": ...} under its id.
		        	  JSONObject tempObject=new JSONObject();
	        	      tempObject.put("successful", true);
	        	      tempObject.put("item", jsonArray.getJSONObject(i));
	        	          
	        	      DatabaseController.insertNewsDetail(CommonInfo.userId, jsonArray.getJSONObject(i).getInt("id"), tempObject.toString());
		         		            	          
         	      }
         	  } 
         	  else
         	  {
         		  // A stored list whose successful flag is false shows message 212.
         		  CommonInfo.showMessage(212, CommonInfo.newsData);
         	  }	                 
         }
         catch (Exception ex)
         {			    	 	
                      
         }
    }
    
    //Move the calendar
    private void moveCalendar()
    {  		
    	    // One tick of the calendar fling, run every 30 ms by the calendar timer's handler and
    	    // once by message 7. The speed shrinks by 0.8 each tick and the strip moves a tenth of
    	    // it: a 500 px/s fling moves 40, 32, 26, 20 px and so on.
    	    int speed=0;
    	
    	    //check speed
    	    if (Math.abs(calendarMoveSpeed)<1)
		    {
    	    	calendarMoveSpeed=0;
    	    	// Below 1 px/s the fling is over: speed is zeroed and the timer stopped, while the
    	    	// rest of the tick still runs the placement pass with a step of 0.
    	    	if (calendarTimer!=null)
				{
				    calendarTimer.cancel();
			        calendarTimer.purge();
			        calendarTimer=null; 
				}
		    }
    	
		    //Move calendar
		    if (calendarMoveSpeed>0)
		    {
		    	    //check deceleration
		    	    calendarMoveSpeed=(float) (calendarMoveSpeed*0.8);
			    
				speed=Math.round((float) (calendarMoveSpeed*0.1));
									
				// Left end: the first day may not move right of one month panel's width, its
				// starting x, so the strip stops with today just after the current month label.
				if (calendarModels[0].getX()+speed>HomeCalendarMonthPanel.getPanelWidth())
				{
					speed=Math.round(HomeCalendarMonthPanel.getPanelWidth())-calendarModels[0].getX();
					
					calendarMoveSpeed=0;
					if (calendarTimer!=null)
					{
					    calendarTimer.cancel();
				        calendarTimer.purge();
				        calendarTimer=null; 
					}
				}				
		    }
		    else if (calendarMoveSpeed<0)
		    {
		    	   //check deceleration
		    	   calendarMoveSpeed=(float) (calendarMoveSpeed*0.8);
		    	   speed=Math.round((float) (calendarMoveSpeed*0.1));
								
			      // Right end: the last day's right edge may not move left of the screen edge; the
			      // step is cut to land exactly there and the fling stops.
			      if (calendarModels[calendarModels.length-1].getX()+HomeCalendarDayPanel.getPanelWidth()+speed<CommonInfo.screenWidth)
				  {
					  speed=Math.round(CommonInfo.screenWidth-HomeCalendarDayPanel.getPanelWidth()-calendarModels[calendarModels.length-1].getX());
					
					  calendarMoveSpeed=0;
					  if (calendarTimer!=null)
					  {
						  calendarTimer.cancel();
					      calendarTimer.purge();
					      calendarTimer=null; 
					  }
				  }				
		    }
		    
		    // hide or move the panels out of the screen (set the panel unavailable)
		    for (int i = 0; i < calendarPanels.length; i++) 
		    {
		       // Frees and hides each pooled view that would be wholly off screen after this step;
		       // models are checked next, so a freed view can be rebound in the same tick.
		       if (calendarPanels[i].getPosition()+speed+HomeCalendarDayPanel.getPanelWidth()<0 || calendarPanels[i].getPosition()+speed>CommonInfo.screenWidth)
		       {
		    	   calendarPanels[i].setAvailable();
		    	   calendarPanels[i].setVisibility(View.INVISIBLE);
		       }
	    	}
		    
		    //move the panels and assign a panel to a model or remove a panel from a model
		    for (int i = 0; i < calendarModels.length; i++) 
		    {
		    	// A day on screen after the step gets the first free pooled view if it has none,
		    	// and a day off screen gives its view up; every model moves by the step whether
		    	// bound or not, so positions stay right for later binding.
		    	if (calendarModels[i].getX()+speed+HomeCalendarDayPanel.getPanelWidth()>=0 && calendarModels[i].getX()+speed<=CommonInfo.screenWidth)
		    	{	    		 
		    		if (calendarModels[i].getPanel()==null)
		    		{
		    			for (int j = 0; j < calendarPanels.length; j++) 
		    			{
			    			if (calendarPanels[j].isAvailable())
		    			    {
		    					calendarModels[i].setPanel(calendarPanels[j]);
				    		    calendarPanels[j].setVisibility(View.VISIBLE);
		    					break;
		    			    }
		    		    }
		    		}
		    		
		    		calendarModels[i].setRelativePosition(speed);
		   	    }
		    	else
		    	{
		    		if (calendarModels[i].getPanel()!=null)
		    		{
		    			calendarModels[i].removePanel();
		    		}
		    		
		    		calendarModels[i].setRelativePosition(speed);
		    	}
	    	}
		    
		    //move the month panels (new months)
		    for (int i = 0; i < nextMonthPanels.length; i++) 
		    {
		    	if (nextMonthPanels[i]!=null)
		    	{
		    		// The unclamped position follows the strip, but the label is drawn at x 0 once
		    		// it would pass the left edge, keeping the month of the leftmost days visible;
		    		// scrolling back lets it leave 0 once its true position is positive again.
		    		nextMonthPanelPositions[i]=nextMonthPanelPositions[i]+speed;
		    		
		    		if (nextMonthPanelPositions[i]<0)
		    		{
		    			nextMonthPanels[i].setPosition(0, 0);
		    		}
		    		else
		    		{
		    			nextMonthPanels[i].setPosition(nextMonthPanelPositions[i], 0);
		    		}
		    	}
	    	}
    }
    
    //Move the event panel
    private void moveEvent()
    {
    		// This is one step of the event carousel toward eventPanelToPosition. Each step covers
    		// half the remaining distance, and the last one snaps once the gap is 2 px or less.
    		// For example, 300 px becomes 150, 75, 38, 19, 9, 5, 2, then the final snap.
    		// While initEventPanel rebuilds the panels and models, the steps of a running timer are
    		// skipped; message 15 clears the flag and moves the new ones.
    		if (eventPanelLoading)
    		{
    			return;
    		}
    		int speed;
		    
		    if (Math.abs(eventModels[0].getX()-eventPanelToPosition)<=2)
		    {
				speed=eventPanelToPosition-eventModels[0].getX();
				if (eventTimer!=null)
				{
				    eventTimer.cancel();
				    eventTimer.purge();
				    eventTimer=null; 
				}
		    }
		    else
		    {
		        speed=Math.round((float) ((eventPanelToPosition-eventModels[0].getX())/2.0));
		    }
			
			// hide or move the panels out of the screen (set the panel unavailable)
		    for (int i = 0; i < eventPanels.length; i++) 
		    {
		    	// Frees and hides every pooled view that would be wholly off screen after this
		    	// step, before the models claim views.
		    	int x=eventPanels[i].getPosition();
			
		    	if (x+speed>CommonInfo.screenWidth || x+speed+HomeEventPanel.getPanelWidth()<0)
		    	{
		    		eventPanels[i].setAvailable();
		    		eventPanels[i].setVisibility(View.INVISIBLE);
		    	}
		    }
		    
		    //move the panels and assign a panel to a model or remove a panel from a model
		    for (int i = 0; i < eventModels.length; i++) 
		    {
		    	int x=eventModels[i].getX();
			
		    	if (x+speed>CommonInfo.screenWidth || x+speed+HomeEventPanel.getPanelWidth()<0)
		    	{
		    		eventModels[i].removePanel();
				}
		    	else
		    	{
		    	    // A model on screen without a view takes the first free one, which is marked
		    	    // unavailable and shown.
		    	    if (eventModels[i].getPanel()==null)
			        {
			    	    for (int j = 0; j < eventPanels.length; j++) 
			            {
					    	 if (eventPanels[j].isAvailable())
						     {
							     eventModels[i].setPanel(eventPanels[j]);
							     eventPanels[j].setUnavailable();
							     eventPanels[j].setVisibility(View.VISIBLE);
							     break;
						     }
					    }
					
		            }
		    	}
		    	
		    	// Every model moves by the step, bound or not, so models that come back on screen
		    	// have the right x.
		    	eventModels[i].setRelativeX(speed);
		    }
    }
    
    //Move the menu panel
    private void moveMenu()
    {
    	 // One tick of the menu snap, run every 30 ms by the timer that onTouch starts on
    	 // ACTION_UP; the first tick lays blankView over the page, and it stays until the strip
    	 // reaches its target.
    	 if (blankView==null)
         {
             this.blankView=new View(this);
             RelativeLayout.LayoutParams rlp=new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
             this.blankView.setLayoutParams(rlp);
             ((RelativeLayout)findViewById(R.id.home_page)).addView(blankView);
             
             // swallow clicks while the menu is moving
             this.blankView.setOnClickListener(new android.view.View.OnClickListener() {             
                 public void onClick(View v) {            	
                    }
             });             
         }
    	 
    	AbsoluteLayout.LayoutParams alp=(AbsoluteLayout.LayoutParams)menuLayout.getLayoutParams();
    	// Within 1 px of the target the strip snaps, the timer stops and the chosen screen opens;
    	// otherwise it covers half the remaining distance, so from 240 to -240 it passes 0, -120,
    	// -180, -210 and so on.
    	if (Math.abs(menuPosition-menuToPosition)<1)
        {
		    menuPosition=menuToPosition;
			alp.x=menuToPosition;
			
			if(menuTimer!=null)
			{
		        menuTimer.cancel();
			    menuTimer.purge();
			    menuTimer=null;
			}
			        	
			// Index 0 is Home itself, so nothing opens.
			if (currentMenuIndex!=0)
            {	        	            	
		        Intent intent=new Intent();
		    	// REORDER_TO_FRONT brings an existing instance of the target screen forward
		    	// instead of stacking another.
		    	intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		    	intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		    	
		    	switch(currentMenuIndex)
            	{
            	    case 1:
            		    intent.setClass(Home.this, MyClass.class); 
            		    startActivity(intent);
            		    break;
            	    case 2:
            		    intent.setClass(Home.this, LifeClub.class); 
            		    startActivity(intent);
            		    break;
            	    // Index 3 is Media when the media entry exists and News when it was removed;
            	    // index 4 exists only with media.
            	    case 3:
            	    	if (CommonInfo.hasMediaData)
	                    {
	        	            intent.setClass(Home.this, Media.class);
	        	            startActivity(intent);
	                    }
	                    else
	                    {
	        	            intent.setClass(Home.this, News.class);
	        	            startActivity(intent);
	                    }
            		    break;
            	    case 4:
                 	    intent.setClass(Home.this, News.class); 
                 	    startActivity(intent);
                 	    break;		    	            	
            	}	        	    	
			}
			
			// The cover is removed once the strip has settled, letting taps through again.
			if (blankView!=null)
            {
	             RelativeLayout page=(RelativeLayout)findViewById(R.id.home_page);            	
			     page.removeView(blankView);
			     blankView=null;
			}			
        }
        else
        {
        	menuPosition=menuPosition+(menuToPosition-menuPosition)/2;
		    alp.x=Math.round((float) menuPosition);
        }
    	
    	menuLayout.setLayoutParams(alp);
    }
    
	public boolean onDown(MotionEvent e) {
		switch(clickType)
		{
		    // A press on a day view stops a running calendar fling at once.
		    case 4:      //stop the calendar sliding on pressing
			    if (calendarTimer!=null)
				{
				    calendarTimer.cancel();
			        calendarTimer.purge();
			        calendarTimer=null; 
				}	   
                calendarMoveSpeed=0;
                break;
		    
		}
		return false;
	}

	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		    switch(clickType)
		    {
		        // A fling on the calendar's empty area: any running fling stops, velocityX becomes
		        // the new speed clamped to ±500 px/s, and a 30 ms timer drives moveCalendar until
		        // it stops itself.
		        case 2:   //slide the calendar
		        {
		        	if (calendarTimer!=null)
					{
					    calendarTimer.cancel();
				        calendarTimer.purge();
				        calendarTimer=null; 
					}	   
                    calendarMoveSpeed=velocityX;
                    
                    if (calendarMoveSpeed>500)
                    {
                    	calendarMoveSpeed=500;
                    }
                    else if (calendarMoveSpeed<-500)
                    {
                    	calendarMoveSpeed=-500;
                    }
                    
                    @SuppressLint("HandlerLeak")
				    final Handler calendarHandler = new Handler() {
           	           public void handleMessage(Message msg) {
           	        	   super.handleMessage(msg);
		            	   
				           moveCalendar();
           	           }
                    };
                    
                    TimerTask task = new TimerTask() {
           	          public void run() {
                         Message message = new Message();
                         message.what = 0;
                         calendarHandler.sendMessage(message);
                    }};
                                                           	           
                    calendarTimer = new Timer(true);
                    calendarTimer.schedule(task, 0, 30);
                    break;
		        }
                    
		        case 3:   //create a timer to run the sliding effect
		        case 5:
		        case 6:
		        	// Acts only when no carousel animation runs: a leftward fling, negative
		        	// velocity, advances to the next model and a rightward one goes back, staying
		        	// within 0 and the last index; the timer then runs moveEvent toward the new
		        	// target.
		        	if (eventTimer==null)
	                {
		        		indicators[currentEventPanelIndex].setBackgroundResource(R.drawable.home_indicator1);
		        		
		        		if(currentEventPanelIndex<eventModels.length-1 && velocityX<0)
                        {
			    		    currentEventPanelIndex=currentEventPanelIndex+1;
                        }	
		        		else if (currentEventPanelIndex>0 && velocityX>0)
		        		{
		        			currentEventPanelIndex=currentEventPanelIndex-1;
		        		}
		        		
		        		// Target x for index k is side width − k × panel width; with 300 px panels
		        		// and a 30 px side, index 2 gives -570.
		        		eventPanelToPosition=-currentEventPanelIndex*HomeEventPanel.getPanelWidth()+HomeEventPanel.getPanelSideWidth(); 
		                indicators[currentEventPanelIndex].setBackgroundResource(R.drawable.home_indicator2);
		                
		                @SuppressLint("HandlerLeak")
			            final Handler eventHandler = new Handler() {
	           	           public void handleMessage(Message msg) {
	           	        	   super.handleMessage(msg);
	           	        	      	           	        	               	           	        	   
			                   moveEvent();
	           	           }
	                    };
	                    
	                    TimerTask eventTask = new TimerTask() {
	           	          public void run() {
	                         Message message = new Message();
	                         message.what = 1;
	                         eventHandler.sendMessage(message);
	                    }};
	                                                           	           
	                    eventTimer = new Timer(true);
	                    eventTimer.schedule(eventTask, 0, 30);	                                    	
		        	}
                    
                    break;
		        case 4:   //slide the calendar
		        {
		        	if (calendarTimer!=null)
					{
					    calendarTimer.cancel();
				        calendarTimer.purge();
				        calendarTimer=null; 
					}	   
                    calendarMoveSpeed=velocityX;
                    
                    //Check if the fling direction is the same as the moving direction
		    	    float travelX=(int)(e2.getRawX()-e1.getRawX());
                    // velocityX is measured on a day view that is itself being moved during the
                    // scroll, so its sign is checked against the finger's raw travel on screen and
                    // flipped when they disagree.
                    if (calendarMoveSpeed*travelX<0)
                    {
                    	calendarMoveSpeed=-calendarMoveSpeed;
                    }
                    
                    if (calendarMoveSpeed>500)
                    {
                    	calendarMoveSpeed=500;
                    }
                    else if (calendarMoveSpeed<-500)
                    {
                    	calendarMoveSpeed=-500;
                    }
                    
                    @SuppressLint("HandlerLeak")
				    final Handler calendarHandler = new Handler() {
           	           public void handleMessage(Message msg) {
           	        	   super.handleMessage(msg);
		            	   
				           moveCalendar();
           	           }
                    };
                    
                    TimerTask task = new TimerTask() {
           	          public void run() {
                         Message message = new Message();
                         message.what = 0;
                         calendarHandler.sendMessage(message);
                    }};
                                                           	           
                    calendarTimer = new Timer(true);
                    calendarTimer.schedule(task, 0, 30);
                    break;
		        }
                    
		    }
		return false;
	}

	public void onLongPress(MotionEvent e) {
		
	}

	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
	    switch(clickType)
	    {
	        case 1:      //slide the menu
	        	// Ignored while the snap animation runs.
	        	if (menuTimer==null)
                {            	
	        	    // GestureDetector gives distanceX as the previous x minus the current x, so
	        	    // its negation is the finger's movement, and a positive step moves the strip
	        	    // right.
	        	    int speed=-Math.round(distanceX);
		    
		            AbsoluteLayout.LayoutParams alp=(AbsoluteLayout.LayoutParams)menuLayout.getLayoutParams();
		        	
		            if (speed>0)
		            {
		    		  // The strip may move right until Home is centred, x = menuWidth, and left
		    		  // until the last entry is centred; with 240 px entries on a 720 px screen
		    		  // and five entries the range is -720 to 240.
		    		  if (alp.x+speed>menuWidth)
		    		  {
		    			  speed=menuWidth-alp.x;
		    		  }
		            }
		            else if (speed<0)
		            {
		    		  if (alp.x+(menus.length+1)*menuWidth+speed<CommonInfo.screenWidth)
		    		  {
		    			  speed=CommonInfo.screenWidth-(menus.length+1)*menuWidth-alp.x;
		    		  }
		            }
	        	
		            alp.x=alp.x+speed;
	            	
		            menuLayout.setLayoutParams(alp);
	            } 
	        	
	        	break;
	        	
	        case 2:      //slide the calendar
	        	// A drag on the calendar's empty area moves the strip by the finger's step,
	        	// clamped at both ends as in moveCalendar.
	        	int speed=-Math.round(distanceX);
	            
	            if (speed>0)
	            {
	    		  if (calendarModels[0].getX()+speed>HomeCalendarMonthPanel.getPanelWidth())
	    		  {
	    			  speed=Math.round(HomeCalendarMonthPanel.getPanelWidth())-calendarModels[0].getX();
	    		  }
	            }
	            else if (speed<0)
	            {
	    		  if (calendarModels[calendarModels.length-1].getX()+HomeCalendarDayPanel.getPanelWidth()+speed<CommonInfo.screenWidth)
	    		  {
	    			  speed=Math.round(CommonInfo.screenWidth-HomeCalendarDayPanel.getPanelWidth()-calendarModels[calendarModels.length-1].getX());
	    		  }
	            }
	            
	            // Same freeing and binding pass as in moveCalendar, applied to the drag step.
	            for (int i = 0; i < calendarPanels.length; i++) 
			    {
			       if (calendarPanels[i].getPosition()+speed+HomeCalendarDayPanel.getPanelWidth()<0 || calendarPanels[i].getPosition()+speed>CommonInfo.screenWidth)
			       {
			    	   calendarPanels[i].setAvailable();
			    	   calendarPanels[i].setVisibility(View.INVISIBLE);
			       }
		    	}
			    
			    for (int i = 0; i < calendarModels.length; i++) 
			    {
				    if (calendarModels[i].getX()+speed+HomeCalendarDayPanel.getPanelWidth()>=0 && calendarModels[i].getX()+speed<=CommonInfo.screenWidth)
				    {
				    	 if (calendarModels[i].getPanel()==null)
				    	 {
				    		for (int j = 0; j < calendarPanels.length; j++) 
				    		{
					    		if (calendarPanels[j].isAvailable())
				    			{
				    				calendarModels[i].setPanel(calendarPanels[j]);
						    		calendarPanels[j].setVisibility(View.VISIBLE);
				    				break;
				    			}
				    		}
				    	 }
					     
				    	 calendarModels[i].setRelativePosition(speed);
					}
				    else
				    {
				    	if (calendarModels[i].getPanel()!=null)
				    	{
				    		calendarModels[i].removePanel();
				    	}
				    	
					    calendarModels[i].setRelativePosition(speed);
				    }
		    	}
			    
			    // Later month labels follow the drag and pin at x 0 as in moveCalendar.
			    for (int i = 0; i < nextMonthPanels.length; i++) 
			    {
				   if (nextMonthPanels[i]!=null)
				   {
		    			nextMonthPanelPositions[i]=nextMonthPanelPositions[i]+speed;
		    			
		    			if (nextMonthPanelPositions[i]<0)
		    			{
		    				nextMonthPanels[i].setPosition(0, 0);
		    			}
		    			else
		    			{
		    				nextMonthPanels[i].setPosition(nextMonthPanelPositions[i], 0);
		    			}
				    }
		    	}
			    break;
			    
	        case 3:  //slide the event panel   
	        	// Carousel drags are ignored while a carousel animation runs.
	        	if (eventTimer==null)
                {      		
	        	    speed=-Math.round(distanceX);
	                
	                int x=eventModels[0].getX();
	                
	                if (speed>0)
	                {
	    		        // The first model may not move right of the side width, and the last
	    		        // model's right edge plus the side width may not move left of the screen
	    		        // edge.
	    		        if (x+speed>HomeEventPanel.getPanelSideWidth())
	    		        {
	    			         speed=HomeEventPanel.getPanelSideWidth()-x;
	    		        }
	                }
	                else if (speed<0)
	                {
	    		        if (HomeEventPanel.getPanelWidth()*eventModels.length+x+HomeEventPanel.getPanelSideWidth()+speed<CommonInfo.screenWidth)
	    		        {
	    			         speed=CommonInfo.screenWidth-HomeEventPanel.getPanelWidth()*eventModels.length-x-HomeEventPanel.getPanelSideWidth();
	    		        }
	                }
	                
	                // Setting the target to the clamped position and calling moveEvent once moves
	                // the carousel now; moveEvent covers half of any gap above 2 px, so a 10 px
	                // step moves it 5 px.
	                eventPanelToPosition=x+speed;
	                
	                moveEvent();             
                }
                break;
                
	        case 4:  //slide the calendar
	        	// The touched day view is moved by each step, so the current point's offset from
	        	// the press point in that view's own coordinates is the movement since the last
	        	// step: pressed at 50, a 12 px move gives 12, the view shifts 12, and a further 5
	        	// px reads as 5.
	        	speed=-Math.round((e1.getX()-e2.getX()));
	            
	            if (speed>0)
	            {
	    		  if (calendarModels[0].getX()+speed>HomeCalendarMonthPanel.getPanelWidth())
	    		  {
	    			  speed=Math.round(HomeCalendarMonthPanel.getPanelWidth())-calendarModels[0].getX();
	    		  }
	            }
	            else if (speed<0)
	            {
	    		  if (calendarModels[calendarModels.length-1].getX()+HomeCalendarDayPanel.getPanelWidth()+speed<CommonInfo.screenWidth)
	    		  {
	    			  speed=Math.round(CommonInfo.screenWidth-HomeCalendarDayPanel.getPanelWidth()-calendarModels[calendarModels.length-1].getX());
	    		  }
	            }
	            
	            for (int i = 0; i < calendarPanels.length; i++) 
			    {
			       if (calendarPanels[i].getPosition()+speed+HomeCalendarDayPanel.getPanelWidth()<0 || calendarPanels[i].getPosition()+speed>CommonInfo.screenWidth)
			       {
			    	   calendarPanels[i].setAvailable();
			    	   calendarPanels[i].setVisibility(View.INVISIBLE);
			       }
		    	}
			    
			    for (int i = 0; i < calendarModels.length; i++) 
			    {
				    if (calendarModels[i].getX()+speed+HomeCalendarDayPanel.getPanelWidth()>=0 && calendarModels[i].getX()+speed<=CommonInfo.screenWidth)
				    {
				    	 if (calendarModels[i].getPanel()==null)
				    	 {
				    		for (int j = 0; j < calendarPanels.length; j++) 
				    		{
					    		if (calendarPanels[j].isAvailable())
				    			{
				    				calendarModels[i].setPanel(calendarPanels[j]);
						    		calendarPanels[j].setVisibility(View.VISIBLE);
				    				break;
				    			}
				    		}
				    	 }
					     
				    	 calendarModels[i].setRelativePosition(speed);
					}
				    else
				    {
				    	if (calendarModels[i].getPanel()!=null)
				    	{
				    		calendarModels[i].removePanel();
				    	}
				    	
					    calendarModels[i].setRelativePosition(speed);
				    }
		    	}
			    
			    for (int i = 0; i < nextMonthPanels.length; i++) 
			    {
				   if (nextMonthPanels[i]!=null)
				   {
		    			nextMonthPanelPositions[i]=nextMonthPanelPositions[i]+speed;
		    			
		    			if (nextMonthPanelPositions[i]<0)
		    			{
		    				nextMonthPanels[i].setPosition(0, 0);
		    			}
		    			else
		    			{
		    				nextMonthPanels[i].setPosition(nextMonthPanelPositions[i], 0);
		    			}
				    }
		    	}
			    break;
             case 5:
             case 6:
			    if (eventTimer==null)
                {
	        		// Same per-step offset as for day views, since the touched event view or its
	        		// icon moves with each step.
	        		speed=-Math.round((e1.getX()-e2.getX()));
	                
	                int x=eventModels[0].getX();
	                
	                if (speed>0)
	                {
	    		        if (x+speed>HomeEventPanel.getPanelSideWidth())
	    		        {
	    			         speed=HomeEventPanel.getPanelSideWidth()-x;
	    		        }
	                }
	                else if (speed<0)
	                {
	    		        if (HomeEventPanel.getPanelWidth()*eventModels.length+x+HomeEventPanel.getPanelSideWidth()+speed<CommonInfo.screenWidth)
	    		        {
	    			         speed=CommonInfo.screenWidth-HomeEventPanel.getPanelWidth()*eventModels.length-x-HomeEventPanel.getPanelSideWidth();
	    		        }
	                }
	                
	                eventPanelToPosition=x+speed;
	                
	                moveEvent();              
                }
                break;
			    
	    }
		return false;
	}

	public void onShowPress(MotionEvent e) {
		
	}

	public boolean onSingleTapUp(MotionEvent e) {
		switch(clickType)
		{
		    case 1:  // click on the class menu
			    // A tap in the right third of the menu strip opens MyClass directly, in front of
			    // the snap that onTouch started for the same gesture.
			    if (e.getX()>CommonInfo.screenWidth/3*2)
			    {
				    Intent intent=new Intent();
				    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				    intent.setClass(this, MyClass.class);
					startActivity(intent); 
					return true;
			    }
			    break;
		    case 4:  // click on the calendar day panel
		    	
		    	   // A tap on a day with events loads that day's carousel on a worker thread;
		    	   // eventPanelLoading is set first, so further day taps and event touches are
		    	   // ignored until message 15.
		    	   if (((HomeCalendarDayPanel)touchedView).getActivity()==true && eventPanelLoading==false)
	        	   {
		    		   eventPanelLoading=true;
		    		    
		    		   Thread thread=new Thread()
		    		   {
			    		  public void run()
			    		  {
		    		       String date=((HomeCalendarDayPanel)touchedView).getDate();
		    		       
		    		       initEventPanel(date);
			    	   }
			    	   
			       };  
			       
			       thread.start();	  
	        	}			    	   
		    	
		    	break;
		    case 5:  //click the booking button
		    	   // The book icon is a child of its event view, which holds the status and cost.
		    	   HomeEventPanel hep=(HomeEventPanel)touchedView.getParent();
		    	   
		           String status=hep.getStatus();
		           String cost=hep.getCost();
			    
			       dialogBuilder=new AlertDialog.Builder(this);
			    
			       // The prompt depends on the status: booking shows the cost first, and notify,
			       // cancel and stop-notifying each have their own text.
			       if (status.equals("Bookable") || status.equals("None"))
		           {
		        	   dialogBuilder.setMessage(cost+CommonInfo.getText(R.string.before_book));
		           }
		           else if (status.equals("CouldNotify"))
		           {
		        	   dialogBuilder.setMessage(CommonInfo.getText(R.string.before_notify));
		           }
		           else if (status.equals("Joined"))
		           {
		        	   dialogBuilder.setMessage(CommonInfo.getText(R.string.before_cancel));
		           }
		           else if (status.equals("Notified"))
		           {
		        	   dialogBuilder.setMessage(CommonInfo.getText(R.string.before_denotify));
		           }
		           else if(status.equals("Waiting"))
		           {
		        	    // Waiting shows no prompt and does not reach bookClub.
		        	    return true;
		           }		    			    
			       
			       dialogBuilder.setPositiveButton(CommonInfo.getText(R.string.tc_accept), new DialogInterface.OnClickListener() {
        	         public void onClick(DialogInterface dialog, int which)
        	         {						    		                                                
        		          dialog.dismiss();
        		          // Accepting closes the prompt and starts the request.
        		          bookClub();
        	         }
		           });
		           
		           dialogBuilder.setNegativeButton(CommonInfo.getText(R.string.tc_cancel), new DialogInterface.OnClickListener() {
        		 	 public void onClick(DialogInterface dialog, int which)
        		 	 {
        		 		  dialog.dismiss();
        		     }
		           });
		        
		           dialogBuilder.show();	            
		    	
		           break;
		    case 6:  //click the event panel
			   HomeEventPanel h=(HomeEventPanel)touchedView;
			   
			   // Opens the event's detail screen with its id and spots; NO_HISTORY keeps that
			   // screen out of the back stack.
			   Intent intent=new Intent();
		       intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		       intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		       intent.setClass(this, LifeClub2.class);
		    	     
		       Bundle bundle=new Bundle();
		       bundle.putInt("EventId", h.getEventId());
		       bundle.putInt("Spots", h.getSpots());
		       bundle.putBoolean("Attended", false);
		    	     
		       intent.putExtras(bundle);				   
		       startActivity(intent);
			   break;
		        		    	
		}
		return false;
	}
	
	// book the club
	private void bookClub()
	{
		// build the loading dialog
        dialogBuilder=new AlertDialog.Builder(this);
        // Shows a progress dialog, then runs the request for touchedView's event on a worker
        // thread; h, created here on the UI thread, turns the outcome into a message dialog.
        dialogBuilder.setMessage(CommonInfo.getText(R.string.send_request));
        dialog=dialogBuilder.show();

        Handler h=new Handler()
        {
       	 public void handleMessage(Message msg) {
         
       	    switch (msg.what)
       	    {
            	    // Any unrecognised error: the dialog shows the server's error code.
            	    case 0:  //display error message
            		     dialog.dismiss();
		           	    dialogBuilder.setMessage(CommonInfo.getText(R.string.error_book)+"\nError code: "+msg.obj);
			           	dialogBuilder.setPositiveButton(CommonInfo.getText(R.string.tc_ok), new DialogInterface.OnClickListener() {
	       	        	    public void onClick(DialogInterface dialog, int which) {
	    		            	dialog.dismiss();    		            		    		    		    		    		    		    		
	       	        	    }
			           	});
			           	dialogBuilder.show();
            	    	break;
            	    // Success: the icon is refreshed and an analytics event is sent by the new
            	    // status, Joined as a booking, Notified as a notification request, and
            	    // Bookable, CouldNotify or None as a cancellation.
            	    case 1:  //book/unbook successfully
            	    	HomeEventPanel hep=(HomeEventPanel)msg.obj;
            	    	
            	    	hep.setBookIcon();
            	    	
            	    	String status=hep.getStatus();
            	    	
            	    	if (status.equals("Joined"))
            	    	{
             	    	    tracker.sendEvent("Life Club","Life Club bookings",CommonInfo.AnalyticLabel,0L);
            	    	}
            	    	else if (status.equals("Notified"))
            	    	{
            	    		tracker.sendEvent("Life Club","set notifications",CommonInfo.AnalyticLabel,0L);
            	    	}
            	    	else if (status.equals("Bookable")||status.equals("CouldNotify")||status.equals("None"))
            	    	{
            	    		tracker.sendEvent("Life Club","cancellations",CommonInfo.AnalyticLabel,0L);
            	    	}
            	    	
                	    TextView textView=(TextView)findViewById(R.id.home_available_credits);
                	    textView.setText(CommonInfo.credits+" Cr.");
            		    
            		    dialog.dismiss();
            		    
            		    // A new status of Waiting shows the spots-full message instead of the
            		    // completion message.
            		    if (status.equals("Waiting"))
            		    {
            		    	dialogBuilder.setMessage(CommonInfo.getText(R.string.spot_full_warning));
            		    }
            		    else
            		    {
            		        dialogBuilder.setMessage(CommonInfo.getText(R.string.request_complete));
            		    }
            		    
                        dialogBuilder.setPositiveButton(CommonInfo.getText(R.string.tc_ok), new DialogInterface.OnClickListener() {
    		        	   public void onClick(DialogInterface dialog, int which) {
    			        		dialog.dismiss();    		            		    		    		    		    		    		    		
    		        	   }
    		            });
    		            
    		            dialogBuilder.show();
	            	    break;
	            	// Not enough credits: the credits label shows the balance the server returned.
	            	case 2: //Insufficient credits
            		    TextView textView1=(TextView)findViewById(R.id.home_available_credits);
            		    textView1.setText(CommonInfo.credits+" Cr.");
            		    
            		    dialog.dismiss();
            		    dialogBuilder.setMessage(CommonInfo.getText(R.string.enough_credits));
            	        dialogBuilder.setPositiveButton(CommonInfo.getText(R.string.tc_ok), new DialogInterface.OnClickListener() {
    		        	    public void onClick(DialogInterface dialog, int which) {
    			                 dialog.dismiss();    		            		    		    		    		    		    		    		
    		        	    }
    		            });
    		            
    		            dialogBuilder.show();
    		            break;
            		    
            	    // The server refused a cancellation within 48 hours of the club.
            	    case 3:  //cannot cancel less than 48 hours before the club
		    		    dialog.dismiss();
		        	    dialogBuilder.setMessage(CommonInfo.getText(R.string.club_less_than_48_hours));
		        	    dialogBuilder.setPositiveButton(CommonInfo.getText(R.string.tc_ok), new DialogInterface.OnClickListener() {
		        		    public void onClick(DialogInterface dialog, int which) {
		        			    dialog.dismiss();    		            		    		    		    		    		    		    		
		        		    }
		        	    });
		        	
		                dialogBuilder.show(); 
            	    	break;
            	    // The server said the student was not booked; the status is already set to
            	    // None, so only the icon and a notice change.
            	    case 11:   //unbook a club already unbooked
            	    	HomeEventPanel hep1=(HomeEventPanel)msg.obj;
            	    	hep1.setBookIcon();
            		    dialog.dismiss();
        		    	dialogBuilder.setMessage(CommonInfo.getText(R.string.club_already_unbooked));
        		    	dialogBuilder.setPositiveButton(CommonInfo.getText(R.string.tc_ok), new DialogInterface.OnClickListener() {
            		        public void onClick(DialogInterface dialog, int which) {
    		                   dialog.dismiss();    		            		    		    		    		    		    		    		
    		            }
        	        });
        	
                    dialogBuilder.show();             
            	    	
            	    	break;
            	    // The server reported a duplicate booking; the status is already set to
            	    // Joined.
            	    case 12: // book a club already booked
            	    	HomeEventPanel hep2=(HomeEventPanel)msg.obj;
            	    	hep2.setBookIcon();
            		    dialog.dismiss();
        		    	dialogBuilder.setMessage(CommonInfo.getText(R.string.club_already_booked));
        		    	dialogBuilder.setPositiveButton(CommonInfo.getText(R.string.tc_ok), new DialogInterface.OnClickListener() {
            		        public void onClick(DialogInterface dialog, int which) {
    		                   dialog.dismiss();    		            		    		    		    		    		    		    		
    		            }
        	        });
        	
                    dialogBuilder.show();             
            	    	
            	    	break;
	            }
       	    	
       	    };
        };
        
        thread=new Thread()
	    {
		   public void run()
		   {		                              
			   // The request follows the status the view holds now: Bookable or None books,
			   // CouldNotify asks for notification, Joined or Waiting cancels, Notified stops
			   // notifying; any other status leaves response as "none", which fails to parse and
			   // ends in showMessage(231).
			   HomeEventPanel hep=(HomeEventPanel)touchedView.getParent();
			   int clubId=hep.getEventId();
             	
           	   String status=hep.getStatus();
           	   
           	   String response = "none";

           	   if (status.equals("Bookable") || status.equals("None"))
           	   {
           		    response=HttpController.bookClub(CommonInfo.userId, clubId);
           	   }
           	   else if (status.equals("CouldNotify"))
           	   {
           		    response=HttpController.notifyClub(CommonInfo.userId, clubId);
           	   }
           	   else if (status.equals("Joined"))
           	   {
           		    response=HttpController.unBookClub(CommonInfo.userId, clubId);
           	   }
           	   else if (status.equals("Notified"))
           	   {
           		    response=HttpController.deNotifyClub(CommonInfo.userId, clubId);
           	   }
           	   else if (status.equals("Waiting"))
           	   {
           		    response=HttpController.unBookClub(CommonInfo.userId, clubId);
           	   }
           	   
           	   try
               {
           	        JSONObject jsonObject=new JSONObject(response);
           	             	       
           	       if (jsonObject.getBoolean("successful")==true)
           	       {
            		        String newStatus=jsonObject.getString("status");
           		        
           		        // After stopping notification the status becomes CouldNotify whatever the
           		        // response says.
           		        if (status.equals("Notified"))
           		        {
           		        	newStatus="CouldNotify";
           		        }
           		        
           		        // The new status goes to the database, the view and the matching model, so
           		        // onResume's database refresh and later carousel rebuilds see the same
           		        // value.
           		        DatabaseController.insertBookStatus(CommonInfo.userId, clubId, newStatus);
           		        hep.setStatus(newStatus, "");
           		        
           		        // Credits change only when the response carries a non-null value.
           		        if (jsonObject.isNull("credits")==false)
           		        {
           		            CommonInfo.credits=jsonObject.getDouble("credits");
           		            DatabaseController.insertCredit(CommonInfo.userId, jsonObject.getDouble("credits"));
           		        }
           		        
           		        for (int i = 0; i < eventModels.length; i++) 
           		        {
							if (eventModels[i].getId()==clubId)
							{
								eventModels[i].setStatus(newStatus);
								break;
							}
						}
           		        
           	            Message message=new Message();
  		        	    message.what=1;
  		        	    message.obj=hep;
  		        	    h.sendMessage(message);                	            	   
           		    }
           		    else
           		    {	       	      
           		    	// Error codes are matched one by one; each known code has its own message
           		    	// number, and any other code goes to message 0.
           		    	if (jsonObject.getJSONObject("error").getString("code").equals("InSufficientCredits"))
           		    	{
           		    		
           		    		CommonInfo.credits=jsonObject.getDouble("credits");
           		            DatabaseController.insertCredit(CommonInfo.userId, jsonObject.getDouble("credits"));
            		        
           		    		Message message=new Message();
    		        	    message.what=2;
    		        	    h.sendMessage(message);           		    		    		
           		    	}
           		    	else if (jsonObject.getJSONObject("error").getString("code").equals("LifeClubCannotCancelLessThan48HoursPrior"))  //cannot cancel less than 48 hours before the club
           		    	{
           		    		Message message=new Message();
		        	        message.what=3;
		        	        h.sendMessage(message);
           		    	}
           		    	else if (jsonObject.getJSONObject("error").getString("code").equals("LifeClubCannotUnbookStudentIsNotBooked"))  //record the Life Club is already unbooked
           		    	{
           		    		 // The local status becomes None to match the server, and return skips
           		    		 // the remaining branches.
           		    		 DatabaseController.insertBookStatus(CommonInfo.userId, clubId, "None");
           		    		 hep.setStatus("None", "");
           		    		 
           		    		 for (int i = 0; i < eventModels.length; i++) 
	           		         {
								 if (eventModels[i].getId()==clubId)
							     {
									 eventModels[i].setStatus("None");
									 break;
								 }
							 }
           		    		 
           		    		 Message message=new Message();
		        	         message.what=11;
		        	         message.obj=hep;
		        	         h.sendMessage(message);
		        	         return;
           		    	}
           		    	else if (jsonObject.getJSONObject("error").getString("code").equals("AddStudentDuplicateError")) // record the Life Club is already booked
           		    	{
           		    		 // The local status becomes Joined to match the server before message
           		    		 // 12.
           		    		 DatabaseController.insertBookStatus(CommonInfo.userId, clubId, "Joined");
           		    		 hep.setStatus("Joined", "");
           		    		 
           		    		 for (int i = 0; i < eventModels.length; i++) 
	           		         {
								 if (eventModels[i].getId()==clubId)
							     {
									 eventModels[i].setStatus("Joined");
									 break;
								 }
							 }
           		    		 
           		    		 Message message=new Message();
		        	         message.what=12;
		        	         message.obj=hep;
		        	         h.sendMessage(message);
		        	         return;
           		    	}
           		    	else
           		    	{
	           		        Message message=new Message();
	 		        	    message.what=0;
	 		        	    message.obj=jsonObject.getJSONObject("error").getString("code");
	 		        	    h.sendMessage(message);
           		    	}
           		    }
               }
           	   catch (Exception ex)
           	   {
           		    // A response that is not valid JSON, or lacks the fields read above, closes
           		    // the progress dialog and shows message 231.
           		    dialog.dismiss();
                	CommonInfo.showMessage(231, response);
           	   }
           	               		                		    
		   }  
		       
	    };
	    
	    thread.start();
	}
	
	/**
	 * Every touch on the registered views passes through here before the GestureDetector sees it.
	 */
	public boolean onTouch(View v, MotionEvent event) 
	{
		switch (event.getActionMasked()) { 
	        case  MotionEvent.ACTION_DOWN: 
	        	clickType=0;
	        	
	        	touchedView=v;
	        	
	        	// Keeps the vertical ScrollView from taking over a horizontal drag once a finger
	        	// is down on one of these views.
	        	scrollBar.requestDisallowInterceptTouchEvent(true);
	        	
	        	// Containers are matched by id first, then day views, book icons and event views
	        	// by exact class name; while eventPanelLoading is set, touches on the event area
	        	// leave clickType at 0.
	        	if (v.getId()==R.id.home_nav_container)   //slide the menu
	        	{
	        		clickType=1;
	        	}
	        	else if (v.getId()==R.id.home_calendar_container)   //slide the calendar
	        	{
	        		clickType=2;
	        	}
	        	else if (v.getId()==R.id.home_event_container)    //slide the event panel
	        	{
	        		if(eventPanelLoading==false)
	        		{
	                    clickType=3;
	        		}
	        	}
	        	else if (v.getClass().getName().equals("com.dradetia.classes.HomeCalendarDayPanel"))  //click the calendar day panel
	        	{
	        		clickType=4;
	        	}
	        	else if (v.getClass().getName().equals("com.dradetia.classes.HomeBookIcon"))       //click the book icon
	        	{
	        		if(eventPanelLoading==false)
	        		{
	                    clickType=5;
	        		}
	        	}
	        	else if (v.getClass().getName().equals("com.dradetia.classes.HomeEventPanel"))       //click the event panel
	        	{
	        		if(eventPanelLoading==false)
	        		{
	                    clickType=6;
	        		}
	        	}
	        	
	            break; 
	        case  MotionEvent.ACTION_UP: 
	        	switch (clickType)    //snap to the closest menu or event panel
	        	{
	        	    case 1:
	        	    	if (menuTimer==null)
                        {
		        		    // The nearest entry is round(|x − menuWidth| / menuWidth): with 240 px
		        		    // entries a strip at -300 gives 540 / 240 = 2.25, so entry 2, Club, is
		        		    // chosen and the target is -240.
		        		    menus[currentMenuIndex].setTextColor(0xff999999);
		        		    menus[currentMenuIndex].setTypeface(Typeface.createFromAsset(getAssets(), CommonInfo.getFontLight()));
		        	
		        		    AbsoluteLayout.LayoutParams alp=(AbsoluteLayout.LayoutParams)menuLayout.getLayoutParams();	            										       					        	
	    	        	    currentMenuIndex=Math.round(Math.abs(alp.x-menuWidth)*1F/menuWidth);	    	        	
	    	        	    
	    	        	    menuToPosition=-currentMenuIndex*menuWidth+menuWidth;
	    			           
			            	// moveMenu halves the distance from the current x; a tap without a
			            	// drag picks the entry already centred.
			            	menuPosition=alp.x;
			           	    menus[currentMenuIndex].setTextColor(0xffffffff);
			           	    menus[currentMenuIndex].setTypeface(Typeface.createFromAsset(getAssets(), CommonInfo.getFontBold()));
			           	    
		    			    
			           	    @SuppressLint("HandlerLeak")
							final Handler menuHandler = new Handler() {
		           	           
			           	           public void handleMessage(Message msg) {
		           	        	       super.handleMessage(msg);
				            	   
				                       moveMenu();
		           	               }
			                    };
			                    
			                    TimerTask menuTask = new TimerTask() {
		           	                public void run() {
		                               Message message = new Message();
		                               message.what = 1;
		                               menuHandler.sendMessage(message);
		                        }};
			                    
			                    menuTimer = new Timer(true);
				    		    menuTimer.schedule(menuTask, 0, 30);
				    		    
                        }
		           	    
		           	    // The UP still goes to the detector, so onSingleTapUp and onFling see the
		           	    // end of the gesture.
		           	    return mGestureDetector.onTouchEvent(event);
	        	    case 3:
	        	    case 5:
	        	    case 6:
	        	    	if (eventTimer==null)
		        	    {
	        	    		indicators[currentEventPanelIndex].setBackgroundResource(R.drawable.home_indicator1);
	        	
			        	    // position is how many panel widths model 0 sits left of its rest x;
			        	    // over 0.1 beyond the current index moves forward one, more than 0.1
			        	    // short moves back one, otherwise it returns to the current index.
			        	    // With 300 px panels at index 1, a move to 1.2 picks index 2.
			        	    float position=Math.abs(eventModels[0].getX()-HomeEventPanel.getPanelSideWidth())*1F/HomeEventPanel.getPanelWidth();
			        	    
			        	    if (position-currentEventPanelIndex>0.1)
			        	    {
			        		    currentEventPanelIndex=currentEventPanelIndex+1;
			        	    }
			        	    else if (position-currentEventPanelIndex<-0.1)
			        	    {
			        		    currentEventPanelIndex=currentEventPanelIndex-1;
			        	    }
			        		        		
			        		    eventPanelToPosition=-currentEventPanelIndex*HomeEventPanel.getPanelWidth()+HomeEventPanel.getPanelSideWidth(); 
			                    indicators[currentEventPanelIndex].setBackgroundResource(R.drawable.home_indicator2);
			                
			                    @SuppressLint("HandlerLeak")
							    final Handler eventHandler = new Handler() {
			           	           public void handleMessage(Message msg) {
			           	           	    super.handleMessage(msg);
			           	        	   	            	   
					                    moveEvent();
			           	            }
			                    };
			                   
			                    TimerTask eventTask = new TimerTask() {
			           	            public void run() {
			                            Message message = new Message();
			                            message.what = 1;
			                            eventHandler.sendMessage(message);
			                    }};
			                    
			                    eventTimer = new Timer(true);
			                    eventTimer.schedule(eventTask, 0, 30);
			               }
	        	    		
	        	    		return mGestureDetector.onTouchEvent(event);
	        	    	
	        	    default:
	        	    	return mGestureDetector.onTouchEvent(event);
	        	}
	        	
		}
        // Other actions, such as ACTION_MOVE, go straight to the detector, which turns them into
        // onScroll calls.
        return mGestureDetector.onTouchEvent(event);
		
	}
	
	//ask before leaving the app on back
    public boolean onKeyDown(int keyCode, KeyEvent event) 
    {
	    boolean returnValue;
  
	    // Back asks for confirmation instead of leaving; on yes, CommonInfo.command is set to
	    // close_app and ParentPageManager is started with CLEAR_TOP, which closes the activities
	    // above it if it is already in the task.
	    if (keyCode==KeyEvent.KEYCODE_BACK)
	    {
        	AlertDialog.Builder dialogBuilder=new AlertDialog.Builder(this);
        	
        	dialogBuilder.setMessage(CommonInfo.getText(R.string.exit_app));
	           
            dialogBuilder.setPositiveButton(CommonInfo.getText(R.string.tc_yes), new DialogInterface.OnClickListener() {
        	    public void onClick(DialogInterface dialog, int which) {
        		     dialog.dismiss();  
        		     
        		     CommonInfo.command="close_app";
            		    	
        		     Intent intent=new Intent();
                     intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                     intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                     intent.setClass(Home.this, ParentPageManager.class);		            		    
                     
                     startActivity(intent);  		    		
        	    }
            });
        	
          	dialogBuilder.setNegativeButton(CommonInfo.getText(R.string.tc_cancel), new DialogInterface.OnClickListener() {
        		 	public void onClick(DialogInterface dialog, int which)
        		 	{
        		 		     dialog.dismiss();
        		    }
            });
            
            dialogBuilder.show();	    
	    	
	    	
	    	// Returning true marks the back key as handled, so the default close does not happen.
	    	returnValue=true;		    	
		}
	    else
	    {
	        returnValue = super.onKeyDown(keyCode, event);
	    }
  
	    return returnValue;
    }
	
	/**
	 * Pairs a month panel with its label so message 2 can carry both in msg.obj.
	 */
	private class TempObject
	{
		private HomeCalendarMonthPanel panel;
		private TextView textView;
		
		public TempObject(HomeCalendarMonthPanel p, TextView t)
		{
			textView=t;
			panel=p;
		}
		
		public HomeCalendarMonthPanel getPanel()
		{
			return panel;
		}
		
		public TextView getTextView()
		{
			return textView;
		}
	}

}
