/*
 * Shows upcoming life club events as a list grouped by month. The user scrolls it by hand, pulls
 * down to reload it and pulls up to add earlier Attended events; the screen also has a swipeable
 * navigation strip and booking dialogs. Worker threads (init, loadNew, loadMore and the booking
 * thread) call the server and DatabaseController, build ClubEventModel arrays and compute each y.
 * They then post numbered messages to `handler`, so views are added and moved on the UI thread in
 * the order sent. A 30 ms Timer calls moveEventPanel for fling and spring-back, and moveEventPanel
 * moves a small pool of ClubEventPanel views over whichever models are in view. eventModels,
 * titles, titlePositions, the two load flags and canMove are the state these paths share.
 */
package com.dradetia.classes;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves as the touch listener for the strip, the content container, the panels and their book
 * icons, and as the gesture listener fed from onTouch. clickType, set in onTouch, tells the
 * gesture callbacks which area a touch came from.
 */
public class LifeClub extends Activity implements View.OnTouchListener, GestureDetector.OnGestureListener{
	
	/**
	 * 1 for the navigation strip, 2 for the content container, 0 before the first touch. A touch
	 * on any other view keeps the previous value.
	 */
	private int clickType = 0;
	
	/**
	 * Set in onCreate and cleared at the end of initComplete. While it is true, onResume skips its
	 * refresh because init has not built the list yet.
	 */
	private boolean firstRun;
	// True from onPause to onResume: a load that ends then leaves the count timer to onResume.
	private boolean paused;
	
	/**
	 * Each return to the page sets CommonInfo.currentActivity again and rebuilds the strip with
	 * this page centered. After the first load it also refreshes the count, the event statuses and
	 * the credits, and restarts the notification timer.
	 */
	@Override
	public void onResume(){
		super.onResume();
		paused = false;
		CommonInfo.currentActivity = this;
		initMenuPanel();
		
		android.util.Log.d(App.TAG, "onResume ");
		
		if(!firstRun){
			android.util.Log.d(App.TAG, "onResume: first run ");
			 
			// Any exception in this block skips the rest of the block and is swallowed. The timer
			// and list code below still runs.
			try{
				numNewData.setText(""+(CommonInfo.newClasses.length()+CommonInfo.newLifeClubs.length()+CommonInfo.newNews.length()));
				
				// Every event not marked Attended gets its status read again from
				// DatabaseController, so statuses stored while the page was in the background
				// appear here.
				for(int i=0;eventModels != null && i<eventModels.length;i++){
					if(!eventModels[i].getStatus().equals("Attended")){
						String status = DatabaseController.getBookStatus(CommonInfo.userId, eventModels[i].getId());
						eventModels[i].setStatus(status);
						
						ClubEventPanel panel = eventModels[i].getPanel();
						if(panel != null){
							eventModels[i].setPanel(panel);
						}
					}
				}
				
				TextView textView = (TextView)findViewById(R.id.club_available_credits);
				textView.setText(CommonInfo.credits+" Cr.");
				
			}catch(Exception e){
				
			}
			
			// Daemon timer that fires every CommonInfo.checkNewDataGap ms and posts to a Handler
			// made on the UI thread, so the count view is only changed there. onPause cancels the
			// timer and sets it to null, which is why it is rebuilt here.
			if(fTimer == null){
				final Handler fHandler = new Handler(){
					public void handleMessage(Message msg) {
						numNewData.setText(""+(CommonInfo.newClasses.length()+CommonInfo.newLifeClubs.length()+CommonInfo.newNews.length()));
					}
				};
				
				final TimerTask fTask = new TimerTask(){
					public void run() {
						Message message = new Message();
						fHandler.sendMessage(message);
					}
				};
				
				fTimer = new Timer(true);
				fTimer.schedule(fTask, 0, CommonInfo.checkNewDataGap);
			}
			
			// With a list already built, a zero-speed step redraws it in place. With none, because
			// init found no upcoming event, a reload runs on a worker thread. newLoading is set to
			// 1 before the thread starts, so a pull-down release cannot start a second loadNew
			// meanwhile.
			if(eventModels != null){
				panelMoveSpeed = 0;
				moveEventPanel();
			}else{	
				newLoading = 1;
				thread = new Thread(){
					public void run() {
						loadNew();
					}
				};
				
				thread.start();
				
			}
		}
		
	}
	
	/**
	 * Message code that runs initComplete on the UI thread. init sends it on every exit, and
	 * loadNew sends it when no upcoming event is left.
	 */
	private static final int CODE_STATUS_COMPLETE_INIT = 11;
	private Tracker tracker;
	private GoogleAnalytics mGaInstance;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Builds the two pull buttons, the loading overlay, the hidden content container and the
		// UI-thread handler, then starts init on a worker thread. The list appears only after init
		// posts CODE_STATUS_COMPLETE_INIT.
		super.onCreate(savedInstanceState);
		
		CommonInfo.currentActivity = this;
		setContentView(R.layout.life_club);
		CommonInfo.checkScreenDimension(this);
		
		firstRun = true;
		firstLoad = true;
		modelGap = 0;
		numLoad = 0;
		// Sends one analytics event each time this page is created.
		mGaInstance = GoogleAnalytics.getInstance(this); 
		tracker = mGaInstance.getTracker("UA-XXXXXXXX-XX");
		tracker.sendEvent( "Life Club", "Life Club", CommonInfo.AnalyticLabel, 0L);
		
		// Height of both pull buttons: 50 density-independent pixels, for example 75 px at density
		// 1.5.
		clickMoreHeight = Math.round(50*CommonInfo.screenDensity);
		
		// The pull-up button is added to clubContent only in message 102. Every moveEventPanel
		// step puts its y just under the last panel plus modelGap.
		clickMoreBtn = new TextView(this);
		clickMoreBtn.setTypeface(Typeface.createFromAsset(getAssets(), CommonInfo.getFontBold()));
		clickMoreBtn.setTextSize(16);
		clickMoreBtn.setTextColor(0xFF333333);
		clickMoreBtn.setGravity(Gravity.CENTER);
		CommonInfo.configText(clickMoreBtn, R.string.pull_up_load);
		AbsoluteLayout.LayoutParams alp = new AbsoluteLayout.LayoutParams(LayoutParams.FILL_PARENT, clickMoreHeight, 0,0);
		clickMoreBtn.setLayoutParams(alp);
		moreLoading = false;
		
		clickNewBtn = new TextView(this);
		clickNewBtn.setTypeface(Typeface.createFromAsset(getAssets(), CommonInfo.getFontBold()));
		clickNewBtn.setTextSize(16);
		clickNewBtn.setTextColor(0xFF333333);
		clickNewBtn.setGravity(Gravity.CENTER);
		CommonInfo.configText(clickNewBtn, R.string.pull_down_load);
		// The pull-down button starts one button height above the content top, fully hidden. It
		// comes into view only as a drag pulls the content down.
		alp = new AbsoluteLayout.LayoutParams(LayoutParams.FILL_PARENT, clickMoreHeight, 0,-clickMoreHeight);
		clickNewBtn.setLayoutParams(alp);
		newLoading = 0;
		
		// Overlay on the page until initComplete or message 203 removes it. Message 204 adds it
		// back during a reload.
		loadingInfo = new LoadingInfo(this,false);
		((RelativeLayout)findViewById(R.id.club_page)).addView(loadingInfo);
		
		menuContainer = (RelativeLayout) findViewById(R.id.club_nav_container);
		
		clubContent = new ContentContainer(this);
		// Stays invisible until initComplete, after titles, panels and positions are in place.
		clubContent.setVisibility(View.INVISIBLE);
		((LinearLayout)findViewById(R.id.club_container)).addView(clubContent);
		
		// moveEventPanel does nothing while canMove is false. loadNew clears it for a reload and
		// message 205 sets it back.
		canMove = true;
		
		TextView userName = (TextView)findViewById(R.id.club_user_name);
		userName.setText(CommonInfo.userName);
		userName.setTypeface(Typeface.createFromAsset(getAssets(), CommonInfo.getFontLight()));
		
		initMenuPanel();
		
		// The detector sees only the events that onTouch passes to it. Being long-clickable lets
		// the container keep receiving a gesture's events after ACTION_DOWN.
		mGestureDetector = new GestureDetector(this);
		menuContainer.setOnTouchListener(this);
		menuContainer.setLongClickable(true);
		
		// Worker threads reach the views through this handler. It is made on the UI thread, so
		// every case below runs there, one message at a time, in the order the messages were sent.
		handler = new Handler() {
			@Override
	        public void handleMessage(Message msg) {
	            super.handleMessage(msg);
              
	            switch (msg.what) {
	                // init sends this first, so the credits and count views are filled before
	                // initComplete uses numNewData. Any exception from initInfo is dropped.
	                case 0:
	                	try{
	                		initInfo();
	                	}catch (Exception e) {	
	                		// do nothing
	                	}
	                	break;
	                	
	                case CODE_STATUS_COMPLETE_INIT:
	                	initComplete();
	                	break;
	                	
	                // Adds one month title built by a worker thread. init and loadMore send one
	                // message for each new month.
	                case 101:
	                	ClassTitle ct = (ClassTitle)msg.obj;
	                	clubContent.addView(ct);
		            	break;
	                // Sent once eventModels is filled and an empty eventPanels array exists. It
	                // adds both pull buttons, then fills the pool. Each panel is inserted at index
	                // 0, so it is drawn beneath the titles and buttons, and a title pinned at the
	                // top covers panels scrolled under it.
	                case 102:
	                	clubContent.addView(clickNewBtn);
			            clubContent.addView(clickMoreBtn);
			            
			            for(int i=0;i<eventPanels.length;i++){
			            	eventPanels[i] = new ClubEventPanel(LifeClub.this);
			            	clubContent.addView(eventPanels[i],0);
			            	eventPanels[i].setVisibility(View.INVISIBLE);
			            	// Every pool panel starts out free and invisible. moveEventPanel hands
			            	// them to models that come into view.
			            	eventPanels[i].setAvailable();
			            	eventPanels[i].setOnTouchListener(LifeClub.this);
			            	eventPanels[i].setLongClickable(true);
			            	
			            	// The book icon has its own listener, so a tap on it reaches
			            	// onSingleTapUp with the icon as touchedView.
			            	eventPanels[i].getBookIcon().setOnTouchListener(LifeClub.this);
			            	eventPanels[i].getBookIcon().setLongClickable(true);
			            }	
			            
			            if(eventModels.length < CommonInfo.maxNumClub){
			            }
			            
	                	break;
	                
	                case 202:
	                		                	
	                	if(eventTimer != null){
							eventTimer.cancel();
							eventTimer.purge();
							eventTimer = null;
						}
	                	
	                	panelMoveSpeed = 0;
	                	moveEventPanel();
	                	
	                	break;
	                // Ends a loadNew run whatever the outcome. It calls moveEventPanel at zero
	                // speed if a list exists, otherwise shows the no-data notice, and then removes
	                // the overlay.
	                case 203:
	                	if(eventModels != null){
	                		panelMoveSpeed = 0;
		                	moveEventPanel();
	                	}else{
	                		clubContent.addView(new PageInfo(LifeClub.this,R.string.no_data));
	                	}

	                	((RelativeLayout)findViewById(R.id.club_page)).removeView(loadingInfo);
	                	break;
	                	
	                // Start of a successful reload: clears titles, panels and both buttons from
	                // the container, puts clickNewBtn back above the top edge and shows the
	                // overlay again.
	                case 204:
	                		clubContent.removeAllViews();
	                		AbsoluteLayout.LayoutParams alp = (AbsoluteLayout.LayoutParams)clickNewBtn.getLayoutParams();
	        				alp.y = -clickMoreHeight;
	        				clickNewBtn.setLayoutParams(alp);
	                		
	        				((RelativeLayout)findViewById(R.id.club_page)).addView(loadingInfo);
	                	 break;
	                	 
	                // Sent last on every loadNew exit, after 203 or 11, so scrolling resumes only
	                // once the new list is in place.
	                case 205:              	 
	                	canMove = true;
	                	break;
	                	
	                // Sent by loadMore after six empty windows in a row. Both moveEventPanel's
	                // pull-up branch and onTouch's load-more check require clickMoreBtn to have a
	                // parent, so neither applies once the button is removed.
	                case 206:
	                	clubContent.removeView(clickMoreBtn);
	                	break;
	                	
	                // Moves clickNewBtn to arg1 on the UI thread after init or loadNew has shifted
	                // the list to show its end.
	                case 301:	   
	                	alp = (AbsoluteLayout.LayoutParams)clickNewBtn.getLayoutParams();
        				alp.y = msg.arg1;
        				clickNewBtn.setLayoutParams(alp);
        				
	            	 break;
	            }
	        }
		};
		
		// init makes blocking network and database calls, so it runs off the UI thread.
		thread = new Thread(){
			public void run() {
				init();
			}
		};
		thread.start();
	}
	
	
	/**
	 * Stops the notification timer. onResume, or initComplete if the first load finishes later,
	 * creates it again.
	 */
	@Override
	public void onPause(){
		super.onPause();
		paused = true;
		
		if(fTimer != null){
			fTimer.cancel();
			fTimer.purge();
			fTimer = null;
		}
	}
	
	private Handler handler;
	private Thread thread;
	
	private LinearLayout menuLayout;
	private TextView homeMenu;
	private TextView classMenu;
	private TextView newsMenu;
	private TextView clubMenu;
	private TextView mediaMenu;
	private TextView numNewData;
	private TextView clickMoreBtn;
	private TextView clickNewBtn;
	private RelativeLayout menuContainer;
	private GestureDetector mGestureDetector;
	private ContentContainer clubContent;
	/**
	 * Last view passed to onTouch. onSingleTapUp and the booking thread both read it.
	 */
	private View touchedView;
	private LoadingInfo loadingInfo;
	/**
	 * Bottom of the laid-out list in px. Comparing it with clubContent's height decides between
	 * aligning the list's end with the bottom edge and adding modelGap.
	 */
	private int totalHeight;
	/**
	 * Present only while the strip slides; see moveMenu.
	 */
	private View blankView;
	private NotificationPanel notificationMenu;
	private SettingsMenu settingsMenu;
	
	/**
	 * titlePositions[i] is the unpinned y of titles[i]. It can go negative as the list scrolls up,
	 * while the drawn title stops at 0.
	 */
	private ClassTitle[] titles;
	private int[] titlePositions;
	/**
	 * Index into menus of the item centered in the strip; 2 is this page.
	 */
	private int currentMenuIndex;
	/**
	 * One third of the screen width, so the strip shows three items at a time.
	 */
	private int menuWidth;
	private TextView[] menus;
	
	private Timer fTimer;
	
	/**
	 * Runs on the worker thread started in onCreate. It fetches the club list, saves it with each
	 * event's status, keeps only future events, builds titles and models and computes each y.
	 * Every path ends with CODE_STATUS_COMPLETE_INIT. It changes views only through handler
	 * messages, apart from writing layout params.
	 */
	private void init(){
		// Message 0 goes out before any slow call, so the credits and count views are filled at
		// once.
		Message message = new Message();
		message.what = 0;
		handler.sendMessage(message);
		
		boolean getData = false;
		// Cached list for this user. Only the result of parsing it feeds dataAvailable.
		String clubData = DatabaseController.getLifeClubList(CommonInfo.userId,false);
		
		boolean dataAvailable = true;
		if(!clubData.equals("dataNotFound")){       
			try{
				JSONObject jsonObject = new JSONObject(clubData);
				if(!jsonObject.getBoolean("successful")){
					dataAvailable = false;
				}
			}catch (Exception e) {
				dataAvailable = false;
			}
		}
		// the cached list is ignored; the data is always fetched from the server
		clubData = "dataNotFound";
		if(clubData.equals("dataNotAvailable") || (clubData.equals("dataNotFound")) || !dataAvailable){
			// CommonInfo.dateFrom and dateTo become now and now plus 2592000000 ms (30 days). The
			// request itself asks for now to now plus 86400000000 ms (1000 days).
			CommonInfo.dateFrom = ""+new Date().getTime();
			CommonInfo.dateTo = ""+(new Date().getTime()+2592000000L);			
			
			String from = String.valueOf(new Date().getTime());
			String to = ""+(new Date().getTime()+86400000000L);
			
			String getLifeClubURL = CommonInfo.serverURL+"/"+CommonInfo.clubURL+"studentid="+CommonInfo.userId+"&status="+""+"&datefrom="+from+"&dateTo="+to;
			android.util.Log.d(App.TAG, "init:getLifeClubURL "+getLifeClubURL);
			
			String response = HttpController.getJsonData(getLifeClubURL);
			android.util.Log.d(App.TAG, "init:response       "+response);
			
			// An empty response counts as a failed request: message 211 is shown and clubData is
			// left empty.
			if(response.equals("")){
				CommonInfo.showMessage(211, response);
				CommonInfo.clubData = "";
			}
			else try{
				JSONObject jsonObject = new JSONObject(response);
				if(jsonObject.getBoolean("successful")){                       //successful
					CommonInfo.clubData = response;
					getData = true;
					
				}else{                                                         // something wrong
					CommonInfo.showMessage(212, response);
					CommonInfo.clubData = "";
				}
			}catch (Exception e) {
				CommonInfo.showMessage(212, response);
				CommonInfo.clubData = "";
			}
		}else{
			CommonInfo.clubData = clubData;
		}
		
		if(getData){
			try{
				// The escaped slashes are turned into plain ones before the text is parsed and
				// stored.
				CommonInfo.clubData = CommonInfo.clubData.replace("\\/", "/");
				JSONObject jsonObject = new JSONObject(CommonInfo.clubData);
				
				DatabaseController.insertLifeClubList(CommonInfo.userId, CommonInfo.clubData);
				JSONArray jsonArray = jsonObject.getJSONArray("lcs");
				for(int i=0;i<jsonArray.length();i++){
					String status = jsonArray.getJSONObject(i).getString("status");
					int clubId = jsonArray.getJSONObject(i).getInt("id");
					
					// Each event's status from the server is stored, so later getBookStatus calls
					// return it.
					DatabaseController.insertBookStatus(CommonInfo.userId, clubId, status);
				}
				
			}catch (Exception e) {
				CommonInfo.clubData = "";
			}
		}else{
			// Without fresh data, each event's status is taken from the database and written over
			// the one in clubData. A parse failure, including an empty clubData, leaves clubData
			// empty and no list is built.
			if(clubData.equals("dataNotAvailable")){
				CommonInfo.clubData = DatabaseController.getLifeClubList(CommonInfo.userId,false);
			}
			
			try{
				JSONObject jsonObject = new JSONObject(CommonInfo.clubData);
				JSONArray jsonArray = jsonObject.getJSONArray("lcs");
				for(int i=0;i<jsonArray.length();i++){
					String status = DatabaseController.getBookStatus(CommonInfo.userId, jsonArray.getJSONObject(i).getInt("id"));				
					jsonArray.getJSONObject(i).put("status", status);
				}
				
				jsonObject.put("lcs", jsonArray);
				CommonInfo.clubData = jsonObject.toString();
				
			}catch (Exception e) {
				CommonInfo.clubData = "";
			}
		}
		
		// The list is built only from non-empty data. A body whose successful flag is false shows
		// message 212 and ends init.
		if(!CommonInfo.clubData.equals("")){                        //get the data	
			int hei = 0;
			try{
				JSONObject jsonObject = new JSONObject(CommonInfo.clubData);
				if(!jsonObject.getBoolean("successful")){
					CommonInfo.showMessage(212, CommonInfo.clubData);
					
					message = new Message();
					message.what = CODE_STATUS_COMPLETE_INIT;
					handler.sendMessage(message);  
					
					return;
				}
				
				JSONArray allClubs = jsonObject.getJSONArray("lcs");
				JSONArray jsonArray = new JSONArray();
				
				int numMonths = 0;
				String[] months = new String[allClubs.length()];
				SimpleDateFormat monthFormat = new SimpleDateFormat(CommonInfo.yearMonthFormat);
				
				String previousMonth = "";
				String itemMonth;
				
				long now = new Date().getTime();
				
				// Keeps events dated after now and records a month whenever an item's month
				// differs from the previous kept item. A date that is not a number throws and ends
				// in message 212. One title per month needs date order: months A, B, A give three
				// titles.
				for(int i=0;i<allClubs.length();i++){
					if(Long.parseLong(allClubs.getJSONObject(i).getString("date"))>now){
						itemMonth = monthFormat.format(new Date(Long.parseLong(allClubs.getJSONObject(i).getString("date"))));
						
						if(!previousMonth.equals(itemMonth)){
							previousMonth = itemMonth;
							months[numMonths] = previousMonth;
							numMonths += 1;
						}
						
						jsonArray.put(allClubs.getJSONObject(i));
					}
				}
				
				// No upcoming event, also when the list is empty: eventModels stays null for the
				// no-data notice.
				if(jsonArray.length() == 0){
					message = new Message();
					message.what = CODE_STATUS_COMPLETE_INIT;
					handler.sendMessage(message);  
					
					return;
				}
				
				titles = new ClassTitle[numMonths];
				titlePositions = new int[numMonths];
				// Pool of reusable panels, enough to cover the screen plus two. A 1280 px screen
				// with 200 px panels gives round(6.4) + 2 = 8.
				eventPanels = new ClubEventPanel[Math.round(CommonInfo.screenHeight * 1f / ClubEventPanel.getPanelHeight()) +  2];
				eventModels = new ClubEventModel[jsonArray.length()];
				
				// Titles are created here and added to the container by message 101; their
				// positions are set further down.
				for(int i=0;i<titles.length;i++){
					ClassTitle ct = new ClassTitle(LifeClub.this);
					ct.setTitle(months[i]);
					ct.setGroup(months[i]);
					titles[i] = ct;
					titlePositions[i] = 0;
					
					message = new Message();
					message.what = 101;
					message.obj = ct;
					handler.sendMessage(message);   
				}
				
				SimpleDateFormat dayFormat = new SimpleDateFormat(CommonInfo.dayFormat);
				SimpleDateFormat groupFormat  = new SimpleDateFormat(CommonInfo.yearMonthFormat);
				
				for(int i=0;i<eventModels.length;i++){
					ClubEventModel model = new ClubEventModel();
					
					model.setDate(jsonArray.getJSONObject(i).getString("date"));
					model.setDay(dayFormat.format(new Date(Long.parseLong(jsonArray.getJSONObject(i).getString("date")))));
					model.setGroup(groupFormat.format(new Date(Long.parseLong(jsonArray.getJSONObject(i).getString("date")))));
					
					model.setTitle(jsonArray.getJSONObject(i).getString("title"));
					model.setContent(jsonArray.getJSONObject(i).getString("abstract")); 
					
					model.setTime(jsonArray.getJSONObject(i).getInt("spots"));
					model.setCost(String.valueOf(jsonArray.getJSONObject(i).getDouble("cost")));
					
					int eventId = jsonArray.getJSONObject(i).getInt("id");
					model.setId(eventId);
					// A status stored in the database wins over the one from the server.
					// dataNotFound means no status is stored.
					String storedStatus = DatabaseController.getBookStatus(CommonInfo.userId, eventId);

					if(storedStatus.equals("dataNotFound")){
						model.setStatus(jsonArray.getJSONObject(i).getString("status")); 	
					}else{
						model.setStatus(storedStatus);
					}
					
					model.setImageURL(jsonArray.getJSONObject(i).getString("img"));	
					
					eventModels[i] = model;
				}
				
				// Message 102 builds the panel pool once eventModels is complete.
				message = new Message();
				message.what = 102;
				handler.sendMessage(message);				
			}catch (Exception e) {
				CommonInfo.showMessage(212, CommonInfo.clubData);
				
				message = new Message();
				message.what = CODE_STATUS_COMPLETE_INIT;
				handler.sendMessage(message);  
				
				return;
			}         
			
			// Lays the list out from y = 0: each title, then a 4 dp gap and a panel for each of
			// its events. With 60 px titles, an 8 px gap and 200 px panels, a month with two
			// events puts its title at 0, the events at 68 and 276, and the next title at 476.
			for(int i=0;i<titles.length;i++){
				AbsoluteLayout.LayoutParams alp = (AbsoluteLayout.LayoutParams)titles[i].getLayoutParams();
				
				alp.y = hei;
				titlePositions[i] = hei;
				
				hei += ClassTitle.getTitleHeight();
				
				for(int j=0;j<eventModels.length;j++){
					 if(eventModels[j].getGroup().equals(titles[i].getGroup())){
						 hei += Math.round(4*CommonInfo.screenDensity);
						 
						 eventModels[j].setY(hei);
						 hei += ClubEventPanel.getPanelHeight();
					 }
				}
			}
			
			totalHeight = hei;
		}
		
		// A list taller than the view is shifted up so its end meets the bottom edge; a 1200 px
		// list in an 800 px view moves by -400. A shorter list keeps its top at 0, and modelGap
		// fills the rest so clickMoreBtn sits exactly at the bottom edge, out of view.
		if(totalHeight >= clubContent.getSelfHeight()){
			modelGap = 0;
			int dy = clubContent.getSelfHeight() - totalHeight;
			for(int i=0;i<titles.length;i++){
				titlePositions[i] += dy;
			}
			for(int i=0;i<eventModels.length;i++){
				eventModels[i].setRelativeY(dy);
			}
			AbsoluteLayout.LayoutParams alp = (AbsoluteLayout.LayoutParams) clickNewBtn.getLayoutParams();
			// moved on the UI thread, as in loadNew
			message = new Message();
			message.what = 301;
			message.arg1 = alp.y + dy;
			handler.sendMessage(message);
		}else{
			modelGap = clubContent.getSelfHeight() - totalHeight;
		}
		
		message = new Message();
		message.what = CODE_STATUS_COMPLETE_INIT;
		handler.sendMessage(message);
	}

	
	private int clickMoreHeight;
	/**
	 * Empty space added below the last panel when the list is shorter than the view, otherwise 0.
	 */
	private int modelGap;
	/**
	 * Runs moveEventPanel every 30 ms for fling and spring-back; null when idle. Every start
	 * cancels the old timer first.
	 */
	private Timer eventTimer;
	/**
	 * Scroll speed; a positive value moves content down. Each step multiplies it by 0.8 and then
	 * moves round(speed × 0.1) px.
	 */
	private float panelMoveSpeed;
	/**
	 * Shared panel views. Each is either free (available and hidden) or held by one model in view.
	 */
	private ClubEventPanel[] eventPanels;
	/**
	 * False while loadNew rebuilds the list; moveEventPanel then returns at once.
	 */
	private boolean canMove;
	
	/**
	 * Kept as a double because with ints a 1 px gap would halve to 0 and never pass the under-1
	 * check.
	 */
	private double menuPosition;
	private int menuToPosition;
	
	/**
	 * Runs on the UI thread when init ends. It removes the overlay, shows the list or the no-data
	 * notice, hooks up the settings and notification buttons, ends the first run and starts the
	 * notification timer.
	 */
	private void initComplete(){
		((RelativeLayout)findViewById(R.id.club_page)).removeView(loadingInfo);
		
		clubContent.setVisibility(View.VISIBLE);
		
		// The container gets the touch listener only when there is a list to scroll.
		if(eventModels != null){
			moveEventPanel();
			clubContent.setOnTouchListener(this);
			clubContent.setLongClickable(true);
		}else{
			clubContent.addView(new PageInfo(LifeClub.this,R.string.no_data));
		}
		
		settingsMenu = null;
        LinearLayout settingsBtn = (LinearLayout)findViewById(R.id.club_settings);
		settingsBtn.setOnClickListener(new View.OnClickListener() {	
			public void onClick(View v) {
				RelativeLayout page = (RelativeLayout)findViewById(R.id.club_page);
				
				// Each tap adds a new SettingsMenu on top of the page.
				settingsMenu = new SettingsMenu(LifeClub.this);
				page.addView(settingsMenu);
			}
		});
		
		//notifications
		notificationMenu = null;
		numNewData.setOnClickListener(new View.OnClickListener() {		
			public void onClick(View v) {
				RelativeLayout page = (RelativeLayout)findViewById(R.id.club_page);
				
				notificationMenu = new NotificationPanel(LifeClub.this,false);
				page.addView(notificationMenu);    
			}
		});
		
		firstRun = false;
		
		// not while paused: onResume starts it then
		if(fTimer == null && !paused){
			final Handler fHandler = new Handler(){
				public void handleMessage(Message msg) {
					numNewData.setText(""+(CommonInfo.newClasses.length()+CommonInfo.newLifeClubs.length()+CommonInfo.newNews.length()));
				}
			};
			
			final TimerTask fTask = new TimerTask(){
				public void run() {
					Message message = new Message();
					fHandler.sendMessage(message);
				}
			};
			
			fTimer = new Timer(true);
			fTimer.schedule(fTask, 0, CommonInfo.checkNewDataGap);
		}
		
		// Restarts loadMore's count of empty windows.
		numLoadMore = 0;
	}
	
	/**
	 * Fills menus in strip order: home, class, club, then media if present, then news, each a
	 * third of the screen wide. A left margin of -menuWidth puts item i at x = (i - 1) ×
	 * menuWidth, so index 2, this page, is centered.
	 */
	private void initMenuPanel(){
		if(CommonInfo.hasMediaData){
        	menus = new TextView[5];
        }else{
        	menus = new TextView[4];
        }
		
		menuLayout = (LinearLayout) findViewById(R.id.club_nav_menus);
		
        homeMenu = (TextView)findViewById(R.id.club_nav_home);
        homeMenu.setTextColor(0xFF999999);
        homeMenu.setTypeface(Typeface.createFromAsset(getAssets(), CommonInfo.getFontLight()));
        menus[0] = homeMenu;
        
        classMenu = (TextView)findViewById(R.id.club_nav_class);
        classMenu.setTextColor(0xFF999999);
        classMenu.setTypeface(Typeface.createFromAsset(getAssets(), CommonInfo.getFontLight()));
        menus[1] = classMenu;
        
        clubMenu = (TextView)findViewById(R.id.club_nav_club);
        clubMenu.setTextColor(0xFF999999);
        clubMenu.setTypeface(Typeface.createFromAsset(getAssets(), CommonInfo.getFontBold()));
        menus[2] = clubMenu;
        
        mediaMenu = (TextView)findViewById(R.id.club_nav_media);
        if(CommonInfo.hasMediaData){
	    	mediaMenu.setTextColor(0xFF999999);
	        mediaMenu.setTypeface(Typeface.createFromAsset(getAssets(), CommonInfo.getFontLight()));
	        menus[3] = mediaMenu;
        }else{
        	// Without media data the media item leaves the layout and news takes index 3.
        	menuLayout.removeView(mediaMenu);
        }
        
        newsMenu = (TextView)findViewById(R.id.club_nav_news);
        newsMenu.setTextColor(0xFF999999);
        newsMenu.setTypeface(Typeface.createFromAsset(getAssets(), CommonInfo.getFontLight()));
        if(CommonInfo.hasMediaData){
        	menus[4] = newsMenu;
        }else{
        	menus[3] = newsMenu;
        }
        
        CommonInfo.configText(homeMenu, R.string.nav_home);
        CommonInfo.configText(classMenu, R.string.nav_class);
        CommonInfo.configText(clubMenu, R.string.nav_club);
        if(CommonInfo.hasMediaData){
        	CommonInfo.configText(mediaMenu, R.string.nav_media);
        }
        CommonInfo.configText(newsMenu, R.string.nav_news);
        
        menuWidth = Math.round(CommonInfo.screenWidth*1f/3);
        LayoutParams llp = new LayoutParams(menuWidth, LayoutParams.FILL_PARENT);
        homeMenu.setLayoutParams(llp);
        
        clubMenu.setTextColor(0xFFFFFFFF);
        clubMenu.setLayoutParams(llp);
        
        classMenu.setLayoutParams(llp);
        
        if(CommonInfo.hasMediaData){
        	mediaMenu.setLayoutParams(llp);
        }
        
        newsMenu.setLayoutParams(llp);
        
        RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams)menuLayout.getLayoutParams();
        currentMenuIndex = 2;
        rlp.leftMargin = -menuWidth;
        
	}
	
	/**
	 * Called from message 0, whose handler swallows anything it throws.
	 */
	private void initInfo()throws Exception{
		TextView textView = (TextView)findViewById(R.id.club_available_credits);
		textView.setTypeface(Typeface.createFromAsset(getAssets(), CommonInfo.getFontBold()));
		textView.setText(CommonInfo.credits+" Cr.");
		
		numNewData = (TextView)findViewById(R.id.club_notifications);
		numNewData.setTypeface(Typeface.createFromAsset(getAssets(), CommonInfo.getFontLight()));
		numNewData.setText(""+(CommonInfo.newClasses.length()+CommonInfo.newLifeClubs.length()+CommonInfo.newNews.length()));
	}
	
	/**
	 * Non-null while the strip slides. onScroll and the strip's ACTION_UP ignore input during that
	 * time.
	 */
	private Timer menuTimer;
	/**
	 * menuTimer calls this every 30 ms. Each call halves the gap to menuToPosition: going from
	 * -500 toward -360 gives -430, -395, -377.5 and so on until the gap is under 1 px. Then it
	 * snaps, stops the timer and opens the chosen page unless that is this one.
	 */
	private void moveMenu(){
		// A full-page clickable view with an empty click listener, placed over the page while the
		// strip slides, so taps land on it and not on the views below.
		if(blankView == null){
			blankView = new View(this);
			RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT);
			blankView.setLayoutParams(rlp);
			((RelativeLayout)findViewById(R.id.club_page)).addView(blankView);
			
			blankView.setOnClickListener(new android.view.View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					
				}
			});
		}
		
		RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams)menuLayout.getLayoutParams();
		
		if(Math.abs((menuPosition-menuToPosition))<1){
			menuPosition = menuToPosition;
			rlp.leftMargin = menuToPosition;
			
			if(menuTimer != null){
				menuTimer.cancel();
				menuTimer.purge();
				menuTimer = null;
			}
			
			// Landing on index 2 only ends the slide. REORDER_TO_FRONT brings an existing instance
			// of the target activity forward instead of starting a new one.
			if(currentMenuIndex != 2){
				Intent intent;
								
				intent = new Intent();
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				
				switch(currentMenuIndex){
					case 0:
						intent.setClass(this, Home.class);
			            startActivity(intent);
						break;
					case 1:
						intent.setClass(this, MyClass.class);
			            startActivity(intent);
						break;
					// Index 3 is media when that item exists and news otherwise; index 4 occurs
					// only with media.
					case 3:	
						if(CommonInfo.hasMediaData){
							intent.setClass(this, Media.class);
				            startActivity(intent);
				        }else{
				        	intent.setClass(this, News.class);
				            startActivity(intent);
				        }
						break;
					case 4:
						intent.setClass(this, News.class);
			            startActivity(intent);
						break;
				}

			}
			
			if(blankView != null){
				((RelativeLayout)findViewById(R.id.club_page)).removeView(blankView);
				blankView = null;
			}
		}else{
			menuPosition += ((menuToPosition - menuPosition)/2);
			rlp.leftMargin = Math.round((float)menuPosition);
			
		}
		menuLayout.setLayoutParams(rlp);
	}

	private boolean firstLoad;
	/**
	 * One animation step, run on the UI thread from timers and handlers. It is synchronized, so
	 * loadMore's array swap and loadNew's canMove change wait for a step to finish. It decays the
	 * speed, lets a pull button override the step while in view, otherwise clamps at the list
	 * ends, then recycles panels and moves models, titles and buttons by the step.
	 */
	private synchronized void moveEventPanel(){
		boolean reCalculate = true;
		int speed = 0;
		AbsoluteLayout.LayoutParams alp;
		// Speed 500 becomes 400 here and the step is round(40) = 40 px.
		if(canMove){		
			panelMoveSpeed = (float)(panelMoveSpeed*0.8);
			speed = Math.round((float)(panelMoveSpeed*0.1));
			
			alp = (AbsoluteLayout.LayoutParams)clickMoreBtn.getLayoutParams();
			// The pull-up branch applies while clickMoreBtn is in the container and stays above
			// the bottom edge after the step.
			if((clickMoreBtn.getParent() != null) && (alp.y + speed < clubContent.getSelfHeight())){
				if(panelMoveSpeed < 0){
					// A pull up may show at most two button heights below the last panel, so the
					// step is cut to stop there. With view 800, button 75, y 680 and step -60, the
					// limit is 650 and the step becomes -30.
					if(alp.y + speed < clubContent.getSelfHeight() - clickMoreHeight*2){
						speed = clubContent.getSelfHeight() - clickMoreHeight*2 - alp.y;
					}
					
					if(!moreLoading){
						// The hint says release once the whole button is above the bottom edge, y
						// < 725 in that example.
						if(alp.y + speed < clubContent.getSelfHeight() - clickMoreHeight){
							CommonInfo.configText(clickMoreBtn, R.string.release_load);
						}else{
							CommonInfo.configText(clickMoreBtn, R.string.pull_up_load);
						}
					}
					
					// During a timer run, once the upward step is above -2, speed flips to 1 so
					// the next steps take the spring-back branch.
					if(speed > -2){
						if(eventTimer != null){
							panelMoveSpeed = 1; 
						}
					}
					
					reCalculate = false;
				}else if(panelMoveSpeed >= 0){
					// With no timer running the call comes from a drag, so the speed decays once
					// more (0.64 of the set value in all) and the step is recomputed.
					if(eventTimer == null){
						panelMoveSpeed = (float)(panelMoveSpeed*0.8);
						speed = Math.round((float)(panelMoveSpeed*0.1));
						
						if(!moreLoading){
							if(alp.y + speed < clubContent.getSelfHeight() - clickMoreHeight){
								CommonInfo.configText(clickMoreBtn, R.string.release_load);
							}else{	
								CommonInfo.configText(clickMoreBtn, R.string.pull_up_load);
							}
						}
						
						reCalculate = false;
					}else{
						// Spring-back moves a fifth of the way to the target each step. The target
						// is just below the bottom edge (view height + 2) when idle, or one button
						// height above it while loading. With view 800 and y 700 when idle:
						// round(102 / 5) = 20 px.
						if(!moreLoading){
							speed = Math.round((clubContent.getSelfHeight() + 2 - alp.y)*1f/5);
						}else{
							speed = Math.round((clubContent.getSelfHeight() - clickMoreHeight - alp.y)*1f/5);
						}
						
						reCalculate = false;
					}
				}
			}
			
			alp = (AbsoluteLayout.LayoutParams)clickNewBtn.getLayoutParams();
			// The pull-down branch applies while any part of clickNewBtn is below the top edge.
			if((alp.y + clickMoreHeight > 0)){
				if(panelMoveSpeed > 0){
					// A pull down may lower the button's top to at most one button height, so the
					// step is cut there.
					if(alp.y + speed > clickMoreHeight){
						speed = clickMoreHeight - alp.y;
					}
					
					if(newLoading == 0){
						// The hint shows "release" as soon as the button top passes 0, where
						// onTouch starts loadNew.
						if(alp.y + speed > 0){
							CommonInfo.configText(clickNewBtn, R.string.release_load);
						}else{
							CommonInfo.configText(clickNewBtn, R.string.pull_down_load);
						}
					}
					
					// During a timer run, a downward step under 2 px flips speed to -1, so the
					// next steps spring back.
					if(speed < 2){
						if(eventTimer != null){
							panelMoveSpeed = -1; 
						}
					}
					
					reCalculate = false;
				}else if(panelMoveSpeed <= 0){
					if(eventTimer == null){
						panelMoveSpeed = (float)(panelMoveSpeed*0.8);
						speed = Math.round((float)(panelMoveSpeed*0.1));
						
						if(newLoading == 0){
							if(alp.y + speed > 0){
								CommonInfo.configText(clickNewBtn, R.string.release_load);
							}else{	
								CommonInfo.configText(clickNewBtn, R.string.pull_down_load);
							}
						}
						
						reCalculate = false;
					}else{
						// The spring-back target is -clickMoreHeight (hidden) when idle, or 0
						// (fully shown) while newLoading is non-zero. Within 2 px it snaps and the
						// timer stops. With height 75, y 30 and idle: round(-105 / 5) = -21.
						if(newLoading == 0){
							if(Math.abs(-clickMoreHeight-alp.y) <= 2){
								speed = Math.round(-clickMoreHeight-alp.y);	
								
								if(eventTimer != null){
									eventTimer.cancel();
									eventTimer.purge();
									eventTimer = null;
								}
							}else{
								speed = Math.round((-clickMoreHeight-alp.y)*1f/5);
							}
						}else{
							if(Math.abs(0-alp.y) <= 2){
								speed = Math.round(0-alp.y);
								
								if(eventTimer != null){
									eventTimer.cancel();
									eventTimer.purge();
									eventTimer = null;
								}
							}else{
								speed = Math.round((0-alp.y)*1f/5);
							}
						}
						
						reCalculate = false;
					}
				}
			}
			
			// Free scrolling: a speed of 1 or less ends the motion. The step is clamped so a list
			// shorter than the view cannot lift its first panel above titleHeight plus the 4 dp
			// gap, and a taller list cannot lift its last panel's bottom above the view bottom.
			if(reCalculate){
				if(Math.abs(panelMoveSpeed) <= 1){
					panelMoveSpeed = 0;
					
					if(eventTimer != null){
						eventTimer.cancel();
						eventTimer.purge();
						eventTimer = null;
					}
				}
				
				speed = Math.round((float)(panelMoveSpeed*0.1));
				
				if((totalHeight <= clubContent.getSelfHeight() && (eventModels[0].getY() - Math.round(4*CommonInfo.screenDensity) + speed < ClassTitle.getTitleHeight()))){
					speed = ClassTitle.getTitleHeight()-eventModels[0].getY()+Math.round(4*CommonInfo.screenDensity);
				}else if( totalHeight > clubContent.getSelfHeight() && eventModels[eventModels.length-1].getY()+ClubEventPanel.getPanelHeight()+speed < clubContent.getSelfHeight() ){
					speed = clubContent.getSelfHeight()-eventModels[eventModels.length-1].getY()-ClubEventPanel.getPanelHeight();
 				}
			}
			
			int dy;
			// First pass: frees and hides each pool panel whose position after the step lies
			// wholly below the view or wholly above titleHeight.
			for(int i=0;i<eventPanels.length;i++){
				dy = eventPanels[i].getPosition();
				
				if((dy+speed>clubContent.getSelfHeight()) || ((dy+speed+ClubEventPanel.getPanelHeight()<ClassTitle.getTitleHeight()))){
					eventPanels[i].setAvailable();
					
					eventPanels[i].setVisibility(View.INVISIBLE);
				}
			}
	
			// Second pass: each model in the band without a panel takes the first free one; if
			// none is free it stays without a panel for this step. Models outside the band drop
			// their panel. Every model then moves by the step.
			for(int i=0;i<eventModels.length;i++){
				dy = eventModels[i].getY();
				if((dy+speed<=clubContent.getSelfHeight())  && ((dy+speed+ClubEventPanel.getPanelHeight()>=ClassTitle.getTitleHeight()))){
					if(eventModels[i].getPanel() == null){
						for(int j=0;j<eventPanels.length;j++){
							if(eventPanels[j].isAvailable()){
								eventPanels[j].setUnavailable();
								eventModels[i].setPanel(eventPanels[j]);
								eventPanels[j].setVisibility(View.VISIBLE);
						
								break;
							}
						}
					}
				}else{
					eventModels[i].removePanel();
				}
	
				eventModels[i].setRelativeY(speed);
			}
	
			
			// Titles move with the list, but any title whose position is above 0 is drawn at 0, so
			// the current month stays at the top. Several titles can sit at 0 at once.
			for(int i=0;i<titles.length;i++){
				if(titles[i] != null){
					titlePositions[i] += speed;
					
					if(titlePositions[i] < 0){
						titles[i].setPosition(0, 0);
					}else{
						titles[i].setPosition(0, titlePositions[i]);
					}	
				}
			}
			
			// clickMoreBtn follows the last panel plus modelGap; clickNewBtn just moves by the
			// step.
			AbsoluteLayout.LayoutParams alp1 = (AbsoluteLayout.LayoutParams)clickMoreBtn.getLayoutParams();
			alp1.y = eventModels[eventModels.length-1].getY()+ClubEventPanel.getPanelHeight()+modelGap;
			
			clickMoreBtn.setLayoutParams(alp1);
			
			AbsoluteLayout.LayoutParams alp2 = (AbsoluteLayout.LayoutParams)clickNewBtn.getLayoutParams();
			alp2.y+=speed;
			clickNewBtn.setLayoutParams(alp2);
		}
	}
	
	/**
	 * True from the release that starts loadMore until loadMore ends on any path.
	 */
	private boolean moreLoading;
	/**
	 * 0 idle, 1 reload requested, 2 request under way. While it is non-zero, spring-back holds
	 * clickNewBtn shown at y 0.
	 */
	private int newLoading;
	/**
	 * Number of 30-day windows loadMore has stepped back since the last reload.
	 */
	private int numLoad;
	/**
	 * Number of empty windows in a row; any non-empty window resets it.
	 */
	private int numLoadMore;
	/**
	 * Parsed reload data, set by loadNew.
	 */
	private JSONObject jsonObject;
	/**
	 * Runs on a worker thread after a pull-up release. It asks for Attended events in a 30-day
	 * window that ends numLoad windows before the first listed event. It adds them below the list
	 * with new month titles, then swaps in the merged arrays. An empty window steps further back,
	 * up to six in a row.
	 */
	private void loadMore(){
		moreLoading = true;
		
		String to = eventModels[0].getDate();					
		long num = Long.parseLong(to) - 1;
		long timeGap = 2592000000L;
		
		String from;
		// Window bounds in ms. With first date D and numLoad n, to = D - 1 - n × 2592000000, and
		// from is one window earlier, or 0 if that would not be above zero. Both are "0" when to
		// would not be above zero. The time-zone text is appended to each number.
		if(num <= timeGap*numLoad){
			to = "0";
			from = "0";
		}else{
			to = ""+(num-timeGap*numLoad)+CommonInfo.getTimeZone();
			
			if(num > timeGap*(numLoad+1)){
				from = ""+(num-timeGap*(numLoad+1))+CommonInfo.getTimeZone();
			}else{
				from = "0";
			}
		}
		
		String getLifeClubURL = CommonInfo.serverURL+CommonInfo.clubURL+"studentid="+CommonInfo.userId+"&status="+"Attended"+"&datefrom="+from+"&dateto="+to;
		String response = HttpController.getJsonData(getLifeClubURL);	
		
		// Counted before the result is known, so a failed request also moves the next window back.
		numLoad += 1;
		
		if(response.equals("")){
			Message message = new Message();
			message.what = 201;
			handler.sendMessage(message);
			
			CommonInfo.showMessage(311, response);
			moreLoading = false;
		}
		else try{
			JSONObject jsonObject = new JSONObject(response);
			if(jsonObject.getBoolean("successful")){                       //successful
				JSONArray jsonArray = jsonObject.getJSONArray("lcs");
				
				// An empty window steps back at once through recursion. At the sixth in a row,
				// message 206 removes the pull-up button.
				if(jsonArray.length() == 0){
					numLoadMore += 1;
					if(numLoadMore < 6){
						loadMore();
					}else{
						Message message = new Message();
						message.what = 206;
						handler.sendMessage(message);
						
						moreLoading = false;
					}
				}else{			
					numLoadMore = 0;
					
					if(jsonArray.length() < CommonInfo.maxNumClub){
						Message message = new Message();
						message.what = 201;
						handler.sendMessage(message);
					}
					
					int numMonths = 0;
					String[] months = new String[jsonArray.length()];
					SimpleDateFormat monthFormat = new SimpleDateFormat(CommonInfo.yearMonthFormat);
					
					// Month tracking starts from the last listed event's month, so events in that
					// month get no new title and continue its group.
					String previousMonth = eventModels[eventModels.length-1].getDate(); 
					
					previousMonth = monthFormat.format(new Date(Long.parseLong(previousMonth)));
					
					String itemMonth;					
					for(int i=0;i<jsonArray.length();i++){		
						itemMonth = monthFormat.format(new Date(Long.parseLong(jsonArray.getJSONObject(i).getString("date"))));

						if(!previousMonth.equals(itemMonth)){
							previousMonth = itemMonth;
							months[numMonths] = previousMonth;
							numMonths += 1;
						}
					} 		

					ClassTitle[] newTitles = new ClassTitle[numMonths];
					int[] newTitlePositions = new int[numMonths];
					
					for(int i=0;i<newTitles.length;i++){
						ClassTitle ct = new ClassTitle(LifeClub.this);
						ct.setTitle(months[i]);
						ct.setGroup(months[i]);
						newTitles[i] = ct;
						
						newTitlePositions[i] = 0;
						
						Message message = new Message();
						message.what = 101;
						message.obj = ct;
						handler.sendMessage(message);
					}
					
					ClubEventModel[] models = new ClubEventModel[jsonArray.length()];       
					
					SimpleDateFormat dayFormat = new SimpleDateFormat(CommonInfo.dayFormat);
					SimpleDateFormat groupFormat  = new SimpleDateFormat(CommonInfo.yearMonthFormat);
					
					for(int i=0;i<jsonArray.length();i++){
						ClubEventModel model = new ClubEventModel();
						
						model.setDate(jsonArray.getJSONObject(i).getString("date"));
						model.setDay(dayFormat.format(new Date(Long.parseLong(jsonArray.getJSONObject(i).getString("date")))));
						model.setGroup(groupFormat.format(new Date(Long.parseLong(jsonArray.getJSONObject(i).getString("date")))));
						
						model.setTitle(jsonArray.getJSONObject(i).getString("title"));
						model.setContent(jsonArray.getJSONObject(i).getString("abstract"));
						
						model.setTime(jsonArray.getJSONObject(i).getInt("spots"));
						model.setCost(String.valueOf(jsonArray.getJSONObject(i).getDouble("cost")));
					
						model.setId(jsonArray.getJSONObject(i).getInt("id"));
						model.setImageURL(jsonArray.getJSONObject(i).getString("img"));	
						// Every event loaded here is marked Attended, the same status the request
						// filtered on.
						model.setStatus("Attended");
						
						models[i] = model;
					}
					
					// Layout continues below the last panel: first the events in its month, with
					// no 4 dp gap, then each new title followed by its events.
					int hei = eventModels[eventModels.length-1].getY() + ClubEventPanel.getPanelHeight();
					for(int j=0;j<models.length;j++){
						 if(models[j].getGroup().equals(eventModels[eventModels.length-1].getGroup())){
							 models[j].setY(hei);
							 hei += ClubEventPanel.getPanelHeight();
						 }
					}
					
					for(int i=0;i<newTitles.length;i++){
						AbsoluteLayout.LayoutParams alp = (AbsoluteLayout.LayoutParams)newTitles[i].getLayoutParams();
						
						alp.y = hei;
						newTitlePositions[i] = hei;
						
						hei += ClassTitle.getTitleHeight();
						
						for(int j=0;j<models.length;j++){
							 if(models[j].getGroup().equals(newTitles[i].getGroup())){
								 models[j].setY(hei);
								 hei += ClubEventPanel.getPanelHeight();
							 }
						}
					}
					
					// The last panel's y already includes past scrolling, so totalHeight is the
					// list's bottom in view coordinates. modelGap is chosen as in init.
					totalHeight = hei;	
					
					if(totalHeight >= clubContent.getSelfHeight()){
						modelGap = 0;
					}else{
						modelGap = clubContent.getSelfHeight() - totalHeight;
					}
						
					ClassTitle[] allTitles = new ClassTitle[titles.length+newTitles.length];
					for(int i=0;i<titles.length;i++){
						allTitles[i] = titles[i];
					}
					for(int i=0;i<newTitles.length;i++){
						allTitles[titles.length+i] = newTitles[i];
					}
					
					int[] allTitlePositions = new int[ titlePositions.length+newTitlePositions.length ];
					for(int i=0;i<titlePositions.length;i++){
						allTitlePositions[i] = titlePositions[i];
					}
					for(int i=0;i<newTitlePositions.length;i++){
						allTitlePositions[titlePositions.length+i] = newTitlePositions[i];
					}
					
					ClubEventModel[] allEventModels = new ClubEventModel[eventModels.length+models.length];
					for(int i=0;i<eventModels.length;i++){
						allEventModels[i] = eventModels[i];
					}
					for(int i=0;i<models.length;i++){
						allEventModels[eventModels.length+i] = models[i];
					}
					
					// The shared arrays are replaced only after the merged copies are complete.
					// Message 202 then stops any animation and redraws in place.
					// Swapped under the lock of moveEventPanel, which reads the three together.
					synchronized(this){
						titles = allTitles;
						titlePositions = allTitlePositions;
						eventModels = allEventModels;
					}
					
					Message message = new Message();
					message.what = 202;
					handler.sendMessage(message);
					
					moreLoading = false;
				} 									
			}else{                                                         // something wrong
				Message message = new Message();
				message.what = 201;
				handler.sendMessage(message);
				
				CommonInfo.showMessage(311, response);
				moreLoading = false;
			}
		}catch (Exception e) {
			Message message = new Message();
			message.what = 201;
			handler.sendMessage(message);
			
			CommonInfo.showMessage(311, response);
			moreLoading = false;
		}         
	}
	
	/**
	 * Reloads upcoming events on a worker thread, started from onResume or a pull-down release. On
	 * success it freezes scrolling, clears the container and rebuilds titles, pool, models and
	 * layout as init does. Every exit posts 205 and sets newLoading back to 0.
	 */
	private void loadNew(){
		numLoadMore = 0;
		
		// 2 marks the request as under way; spring-back keeps clickNewBtn shown until newLoading
		// is 0 again.
		newLoading = 2;
				
		CommonInfo.dateFrom = ""+new Date().getTime();
		CommonInfo.dateTo = ""+(new Date().getTime()+2592000000L);	
		
		String from = ""+new Date().getTime()+CommonInfo.getTimeZone();
		String to = ""+(new Date().getTime()+86400000000L);
		
		String getLifeClubURL = CommonInfo.serverURL+CommonInfo.clubURL+"studentid="+CommonInfo.userId+"&status="+""+"&datefrom="+from+"&dateTo="+to;
		android.util.Log.d(App.TAG, "Load new: "+getLifeClubURL);
		
		String response = HttpController.getJsonData(getLifeClubURL);
		android.util.Log.d(App.TAG, "Load new:response "+response);
		
		if(response.equals("")){
			CommonInfo.showMessage(211, response);
			
			Message message = new Message();
			message.what = 203;
			handler.sendMessage(message);
			
			message = new Message();
			message.what= 205;
			handler.sendMessage(message);
			
			newLoading = 0;
		}else{
		
			try{
				JSONObject jsonObject = new JSONObject(response);
				if(jsonObject.getBoolean("successful")){                       //successful
					// Set under the object's lock, so a moveEventPanel step in progress finishes
					// first, and every later step does nothing until message 205.
					synchronized(this){ canMove = false; }
					
					Message message = new Message();
					message.what = 204;
					handler.sendMessage(message);
					
					// The new text is saved, and each event's status with it, before the arrays
					// are rebuilt below.
					CommonInfo.clubData = response.replace("\\/", "/");
					
					DatabaseController.insertLifeClubList(CommonInfo.userId, CommonInfo.clubData);
					
					JSONArray jsonArray = jsonObject.getJSONArray("lcs");
					for(int i=0;i<jsonArray.length();i++){
						String status = jsonArray.getJSONObject(i).getString("status");
						int clubId = jsonArray.getJSONObject(i).getInt("id");
						
						DatabaseController.insertBookStatus(CommonInfo.userId, clubId, status);
					}
					
				}else{                                                         // something wrong
					CommonInfo.showMessage(211, response);
					
					Message message = new Message();
					message.what = 203;
					handler.sendMessage(message);
					
					message = new Message();
					message.what= 205;
					handler.sendMessage(message);
					
					newLoading = 0;
					
					return;
				}
			}catch (Exception e) {
				android.util.Log.e(App.TAG, "loadNew:failed ",e);
				CommonInfo.showMessage(211, response);
				
				Message message = new Message();
				message.what = 203;
				handler.sendMessage(message);
				
				message = new Message();
				message.what= 205;			
				handler.sendMessage(message);
				
				newLoading = 0;
				
				return;
			}
			
			int hei = 0;
			try{
				jsonObject = new JSONObject(CommonInfo.clubData);
				if(!jsonObject.getBoolean("successful")){
					CommonInfo.showMessage(211, response);
					
					Message message = new Message();
					message.what = 203;
					handler.sendMessage(message);
					
					message = new Message();
					message.what= 205;
					handler.sendMessage(message);
					
					newLoading = 0;
					
					return;
				}
				
				// A reload starts loadMore's windows from the first event again.
				numLoad = 0;
				
				JSONArray allClubs = jsonObject.getJSONArray("lcs");
				JSONArray jsonArray = new JSONArray();
				
				int numMonths = 0;
				String[] months = new String[allClubs.length()];
				SimpleDateFormat monthFormat = new SimpleDateFormat(CommonInfo.yearMonthFormat);
				
				String previousMonth = "";
				String itemMonth;
				
				long now = new Date().getTime();
				
				for(int i=0;i<allClubs.length();i++){
					if(Long.parseLong(allClubs.getJSONObject(i).getString("date"))>now){
						itemMonth = monthFormat.format(new Date(Long.parseLong(allClubs.getJSONObject(i).getString("date"))));
						
						if(!previousMonth.equals(itemMonth)){
							previousMonth = itemMonth;
							months[numMonths] = previousMonth;
							numMonths += 1;
						}
						
						jsonArray.put(allClubs.getJSONObject(i));
					}
				}
				
				// No upcoming event, also when the list is empty: the cleared list stays, and
				// message 205 and newLoading = 0 end the reload as on the other exits.
				if(jsonArray.length() == 0){
					android.util.Log.d(App.TAG, "loadNew:jsonArray2 return");
					
					Message message = new Message();
					message.what = CODE_STATUS_COMPLETE_INIT;
					handler.sendMessage(message);  
					
					message = new Message();
					message.what= 205;
					handler.sendMessage(message);
					
					newLoading = 0;
					
					return;
				}
				
				titles = new ClassTitle[numMonths];
				titlePositions = new int[numMonths];
				eventPanels = new ClubEventPanel[Math.round(CommonInfo.screenHeight * 1f / ClubEventPanel.getPanelHeight()) +  2];
				eventModels = new ClubEventModel[jsonArray.length()];
			
				for(int i=0;i<titles.length;i++){
					ClassTitle ct = new ClassTitle(LifeClub.this);
					ct.setTitle(months[i]);
					ct.setGroup(months[i]);
					titles[i] = ct;
					titlePositions[i] = 0;
					
					Message message = new Message();
					message.what = 101;
					message.obj = ct;
					handler.sendMessage(message);   
				}
				
				SimpleDateFormat dayFormat = new SimpleDateFormat(CommonInfo.dayFormat);
				SimpleDateFormat groupFormat  = new SimpleDateFormat(CommonInfo.yearMonthFormat);
				
				for(int i=0;i<eventModels.length;i++){
					ClubEventModel model = new ClubEventModel();
					model.setDate(jsonArray.getJSONObject(i).getString("date"));
					model.setDay(dayFormat.format(new Date(Long.parseLong(jsonArray.getJSONObject(i).getString("date")))));
					model.setGroup(groupFormat.format(new Date(Long.parseLong(jsonArray.getJSONObject(i).getString("date")))));
					model.setTitle(jsonArray.getJSONObject(i).getString("title"));
					model.setContent(jsonArray.getJSONObject(i).getString("abstract")); 
					model.setTime(jsonArray.getJSONObject(i).getInt("spots"));
					model.setCost(String.valueOf(jsonArray.getJSONObject(i).getDouble("cost")));
					
					int eventId = jsonArray.getJSONObject(i).getInt("id");
					model.setId(eventId);
					model.setImageURL(jsonArray.getJSONObject(i).getString("img"));	
					
					String storedStatus = DatabaseController.getBookStatus(CommonInfo.userId, eventId);
					if(storedStatus.equals("dataNotFound")){
						model.setStatus(jsonArray.getJSONObject(i).getString("status")); 	
					}else{
						model.setStatus(storedStatus);
					}
					
					eventModels[i] = model;
				}
				
				newLoading = 0;
				
				Message message = new Message();
				message.what = 102;
				handler.sendMessage(message);
				
			}catch(Exception e){
				CommonInfo.showMessage(211, response);
				
				Message message = new Message();
				message.what = 203;
				handler.sendMessage(message);
				
				message = new Message();
				message.what= 205;
				handler.sendMessage(message);
				
				newLoading = 0;
				
				return;
			}
			
			// Same layout as init: titles from y 0 and a 4 dp gap before each event.
			for(int i=0;i<titles.length;i++){
				AbsoluteLayout.LayoutParams alp = (AbsoluteLayout.LayoutParams)titles[i].getLayoutParams();
				
				alp.y = hei;
				titlePositions[i] = hei;
				
				hei += ClassTitle.getTitleHeight();
				
				for(int j=0;j<eventModels.length;j++){
					 if(eventModels[j].getGroup().equals(titles[i].getGroup())){
						 hei += Math.round(4*CommonInfo.screenDensity);
						 
						 eventModels[j].setY(hei);
						 hei += ClubEventPanel.getPanelHeight();
					 }
				}
			}
			
			totalHeight = hei;
			
			if(totalHeight >= clubContent.getSelfHeight()){
				modelGap = 0;
				int dy = clubContent.getSelfHeight() - totalHeight;
				for(int i=0;i<titles.length;i++){
					titlePositions[i] += dy;
				}
				for(int i=0;i<eventModels.length;i++){
					eventModels[i].setRelativeY(dy);
				}
				
				// Message 204 has put clickNewBtn at -clickMoreHeight, so its shifted position is
				// computed from that value rather than read from its layout params.
				Message message = new Message();
				message.what = 301;
				message.arg1 = -clickMoreHeight+dy;
				handler.sendMessage(message);
			}else{
				modelGap = clubContent.getSelfHeight() - totalHeight;
			
			}
					
			Message message = new Message();
			message.what = 203;
			handler.sendMessage(message);
			
			message = new Message();
			message.what= 205;
			handler.sendMessage(message);
			
		}	
	}

	/**
	 * Any new touch stops inertia or spring-back and zeroes the speed, so a finger on the list
	 * holds it still.
	 */
	@Override
	public boolean onDown(MotionEvent e) {
		if(eventTimer != null){
			eventTimer.cancel();
			eventTimer.purge();
			eventTimer = null;
		}
		
		panelMoveSpeed = 0;
		
		switch(clickType){
			case 1:
				break;
		}
		
		return false;
	}

	/**
	 * On the content container, starts inertia: a 30 ms timer posts to a UI-thread handler that
	 * runs moveEventPanel until the speed drops to 1 or less.
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,float velocityY) {
		switch(clickType){
			case 1:
				break;
			case 2:
				if(eventTimer != null){
					eventTimer.cancel();
					eventTimer.purge();
					eventTimer = null;
				}
				
				// Half the fling velocity seeds the inertia, capped at 500. For example, 800 px/s
				// gives 400, so the first tick moves round(320 × 0.1) = 32 px.
				panelMoveSpeed = (float)(velocityY*0.5);
				if(panelMoveSpeed>500){
					panelMoveSpeed = 500;
				}else if(panelMoveSpeed<-500){
					panelMoveSpeed = -500;
				}
				
				final Handler panelHandler = new Handler(){
		            
					@Override
		            public void handleMessage(Message msg) {
		                moveEventPanel();
		            }
		        };
		
		        final TimerTask task = new TimerTask(){
		        	 
		            @Override
		            public void run() {
		                Message message = new Message();
		                message.what = 0;
		                panelHandler.sendMessage(message);
		            }      
		        };
		        
		        eventTimer = new Timer(true);
				eventTimer.schedule(task, 0, 30);
				break;
		}
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		
	}

	/**
	 * On the strip, the left margin follows the finger, clamped between the first item centered
	 * and the last item centered. With four items, width 360 and a 1080 px screen, the margin
	 * stays between -720 and 360.
	 */
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,float distanceY) {
		switch(clickType){
			case 1:
				if(menuTimer == null){
					// Ignored while menuTimer is sliding the strip.
					int speed = -Math.round(distanceX);
					RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams)menuLayout.getLayoutParams();
					
					if(speed > 0){
						if(rlp.leftMargin + speed > menuWidth){
							speed = menuWidth - rlp.leftMargin;
						}
					}else if(speed < 0){
						if(rlp.leftMargin + (menus.length+1)*menuWidth + speed < CommonInfo.screenWidth){
							speed = CommonInfo.screenWidth - (menus.length+1)*menuWidth - rlp.leftMargin;
						}
					}
					
					rlp.leftMargin += speed;
					menuLayout.setLayoutParams(rlp);	
				}
				break;
			case 2:
				if(eventTimer != null){
					eventTimer.cancel();
					eventTimer.purge();
					eventTimer = null;
				}
				
				// Speed is set to -distanceY / 0.08, which the step's 0.8 × 0.1 turns back into
				// the finger's distance: distanceY 12 gives -150, then -120, then a -12 px step.
				// The first scroll after onDown only stores the speed, because onDown zeroed it.
				if(panelMoveSpeed != 0){
					panelMoveSpeed = -Math.round(distanceY)*(1/0.08f);
					moveEventPanel();
				}else{
					panelMoveSpeed = -Math.round(distanceY)*(1/0.08f);
				}		
				break;
		}
		return false;
	}

	
	@Override
	public void onShowPress(MotionEvent e) {
		
	}

	/**
	 * bookClub's result handler reuses this builder for each dialog it shows.
	 */
	private AlertDialog.Builder dialogBuilder;
	private AlertDialog dialog;
	/**
	 * Models of all listed events in layout order; null until a load finds an upcoming event.
	 * moveEventPanel, onResume and the booking thread read it.
	 */
	private ClubEventModel[] eventModels;
	/**
	 * Acts on touchedView from the last onTouch. A book icon asks to confirm the action its
	 * panel's status allows, a panel opens LifeClub2, and a tap in the strip's right or left third
	 * opens the neighbouring page.
	 */
	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		if(touchedView.getClass().getName().equals("com.dradetia.classes.HomeBookIcon")){	
			final ClubEventPanel panel = (ClubEventPanel)touchedView.getParent();	
			// Attended and Waiting events offer no action.
			if(panel.getStatus().equals("Attended")){
				return true;
			}
			
			final String status = panel.getStatus();
			final String cost = panel.getCost();
			
			dialogBuilder = new AlertDialog.Builder(this);
			
			if(status.equals("Bookable") || status.equals("None")){
				dialogBuilder.setMessage(cost+CommonInfo.getText(R.string.before_book));
			}else if(status.equals("CouldNotify")){
				dialogBuilder.setMessage(CommonInfo.getText(R.string.before_notify));
			}else if(status.equals("Joined")){
				dialogBuilder.setMessage(CommonInfo.getText(R.string.before_cancel));
			}else if(status.equals("Notified")){
				dialogBuilder.setMessage(CommonInfo.getText(R.string.before_denotify));
			}else if(status.equals("Waiting")){
				return true;
			} 
			
			// Accept runs bookClub, which finds the panel again through touchedView.
			dialogBuilder.setPositiveButton(CommonInfo.getText(R.string.tc_accept), 
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
													
							bookClub();
						}
					});
			dialogBuilder.setNegativeButton(CommonInfo.getText(R.string.tc_cancel), 
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
						}
					});
			dialogBuilder.show();	
		}else if(touchedView.getClass().getName().equals("com.dradetia.classes.ClubEventPanel")){	
			ClubEventPanel p = (ClubEventPanel)touchedView;
			
			Intent intent = new Intent();
			// NO_HISTORY keeps the detail page out of the back stack once the user leaves it.
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			intent.setClass(this, LifeClub2.class);
			
			Bundle bundle = new Bundle();
			bundle.putInt("EventId",p.getEventId());
			bundle.putInt("Spots",p.getSpots());
			
			if(p.getStatus().equals("Attended")){
				bundle.putBoolean("Attended", true);
			}else{
				bundle.putBoolean("Attended", false);
			}
			
			intent.putExtras(bundle);
			startActivity(intent);
		}else if(clickType == 1){
			// The right third opens media, or news when there is no media item; the left third
			// opens MyClass.
			if(e.getX() > CommonInfo.screenWidth/3*2){
				Intent intent = new Intent();
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				
				if(CommonInfo.hasMediaData){
		        	intent.setClass(this, Media.class);
		        }else{
		        	intent.setClass(this, News.class);
		        }
		        startActivity(intent);
		        
		        return true;
			}else if(e.getX() < CommonInfo.screenWidth/3){
				Intent intent = new Intent();
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				intent.setClass(this, MyClass.class);
				startActivity(intent);
				
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Shows a waiting dialog, then a worker thread sends the request that matches the panel's
	 * status and stores the outcome in DatabaseController and eventModels. It reports through
	 * handler h, made on the UI thread: 1 success, 2 not enough credits, 3 the
	 * LifeClubCannotCancelLessThan48HoursPrior code, 11 not booked, 12 already booked, 0 any other
	 * error code.
	 */
	private void bookClub(){			
		dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder.setMessage(CommonInfo.getText(R.string.send_request));
		dialog = dialogBuilder.show();
		
		final Handler h = new Handler(){
			public void handleMessage(Message msg) {
				// Each case closes the waiting dialog and reuses dialogBuilder, replacing its
				// message and button.
				switch(msg.what){
					case 0:
						dialog.dismiss();
						dialogBuilder.setMessage(CommonInfo.getText(R.string.error_book)+"\nError code: "+msg.obj);
						dialogBuilder.setPositiveButton(CommonInfo.getText(R.string.tc_ok), 
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										dialog.dismiss();
									}
								});
						dialogBuilder.show();	
						break;
						
					// The analytics event follows the new status: Joined counts a booking,
					// Notified a notification, and Bookable, CouldNotify or None a cancellation.
					case 1:
						ClubEventPanel panel = (ClubEventPanel)msg.obj;
						panel.setBookIcon();
						
						String status = panel.getStatus();
						if(status.equals("Joined")){
							tracker.sendEvent( "Life Club", "Life Club bookings", CommonInfo.AnalyticLabel, 0L);
						}else if(status.equals("Notified")){
							tracker.sendEvent( "Life Club", "set notifications", CommonInfo.AnalyticLabel, 0L);
						}else if(status.equals("Bookable") || status.equals("CouldNotify") || status.equals("None") ){
							tracker.sendEvent( "Life Club", "cancellations", CommonInfo.AnalyticLabel, 0L);
						}
						
						TextView textView = (TextView)findViewById(R.id.club_available_credits);
						textView.setText(CommonInfo.credits+" Cr."); 
						
						dialog.dismiss();
						if(status.equals("Waiting")){
							dialogBuilder.setMessage(CommonInfo.getText(R.string.spot_full_warning));
						}else{
							dialogBuilder.setMessage(CommonInfo.getText(R.string.request_complete));
						}
						dialogBuilder.setPositiveButton(CommonInfo.getText(R.string.tc_ok), 
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										dialog.dismiss();
									}
								});
						dialogBuilder.show();
						break;
						
					case 2:
						textView = (TextView)findViewById(R.id.club_available_credits);
						textView.setText(CommonInfo.credits+" Cr."); 
						
						dialog.dismiss();
						
						dialogBuilder.setMessage(CommonInfo.getText(R.string.enough_credits));
						dialogBuilder.setPositiveButton(CommonInfo.getText(R.string.tc_ok), 
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										dialog.dismiss();
									}
								});
						dialogBuilder.show();
						break;	
						
					case 3:						
						dialog.dismiss();
						
						dialogBuilder.setMessage(CommonInfo.getText(R.string.club_less_than_48_hours));
						dialogBuilder.setPositiveButton(CommonInfo.getText(R.string.tc_ok), 
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										dialog.dismiss();
									}
								});
						dialogBuilder.show();
						break;		
						
					case 11:
						panel = (ClubEventPanel)msg.obj;
						panel.setBookIcon();
						
						dialog.dismiss();
						
						dialogBuilder.setMessage(CommonInfo.getText(R.string.club_already_unbooked));
						dialogBuilder.setPositiveButton(CommonInfo.getText(R.string.tc_ok), 
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										dialog.dismiss();
									}
								});
						dialogBuilder.show();
						break;
						
					case 12:
						panel = (ClubEventPanel)msg.obj;
						panel.setBookIcon();
						
						dialog.dismiss();
						
						dialogBuilder.setMessage(CommonInfo.getText(R.string.club_already_booked));
						dialogBuilder.setPositiveButton(CommonInfo.getText(R.string.tc_ok), 
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										dialog.dismiss();
									}
								});
						dialogBuilder.show();
						break;
				}
			}
		};
		
		thread = new Thread(){
			public void run() {
				ClubEventPanel panel = (ClubEventPanel)touchedView.getParent();	
				int clubId = panel.getEventId();
				
				String status = panel.getStatus();
				
				String response="none";
				
				// Bookable or None books, CouldNotify asks for notice, Joined and Waiting unbook,
				// and Notified drops the notice. Any other status keeps response "none", which
				// fails to parse and ends in message 231.
				if(status.equals("Bookable") || status.equals("None") ){
					response = HttpController.bookClub(CommonInfo.userId, clubId);
				}else if(status.equals("CouldNotify")){
					response = HttpController.notifyClub(CommonInfo.userId, clubId);
				}else if(status.equals("Joined")){
					response = HttpController.unBookClub(CommonInfo.userId, clubId);
				}else if(status.equals("Notified")){
					response = HttpController.deNotifyClub(CommonInfo.userId, clubId);
				}else if(status.equals("Waiting")){
					response = HttpController.unBookClub(CommonInfo.userId, clubId);
				}
				
				try{
					JSONObject jsonObject = new JSONObject(response);
					if(jsonObject.getBoolean("successful") == true){
						String newStatus = jsonObject.getString("status");
						// After a notice is dropped, the stored status is CouldNotify whatever
						// status the server returned.
						if(status.equals("Notified")){
							newStatus = "CouldNotify";
						}
						DatabaseController.insertBookStatus(CommonInfo.userId, clubId, newStatus);
						panel.setStatus(newStatus,"");
						
						for(int i=0;i<eventModels.length;i++){
							if(eventModels[i].getId() == clubId){
								eventModels[i].setStatus(newStatus);
								break;
							}
						}
						
						// Credits are updated only when the response carries them.
						if(!jsonObject.isNull("credits")){
							CommonInfo.credits = jsonObject.getDouble("credits");
							DatabaseController.insertCredit(CommonInfo.userId, jsonObject.getDouble("credits"));
						}
						
						Message message = new Message();
						message.what = 1;
						message.obj = panel;
						h.sendMessage(message);
					}else{
						if(jsonObject.getJSONObject("error").getString("code").equals("InSufficientCredits")){
							CommonInfo.credits = jsonObject.getDouble("credits");
							DatabaseController.insertCredit(CommonInfo.userId, jsonObject.getDouble("credits"));
							
							Message message = new Message();
							message.what = 2;
							h.sendMessage(message);
						}else if(jsonObject.getJSONObject("error").getString("code").equals("LifeClubCannotCancelLessThan48HoursPrior")){
						
							Message message = new Message();
							message.what = 3;
							h.sendMessage(message);
							
						}else if(jsonObject.getJSONObject("error").getString("code").equals("LifeClubCannotUnbookStudentIsNotBooked")){

							// The server reports the user is not booked, so the stored and shown
							// status becomes None.
							DatabaseController.insertBookStatus(CommonInfo.userId, clubId, "None");
							panel.setStatus("None","");
							
							for(int i=0;i<eventModels.length;i++){
								if(eventModels[i].getId() == clubId){
									eventModels[i].setStatus("None");
									break;
								}
							}
							
							Message message = new Message();
							message.what = 11;
							message.obj = panel;
							h.sendMessage(message);
						}else if(jsonObject.getJSONObject("error").getString("code").equals("AddStudentDuplicateError")){
							
							// The server reports a duplicate booking, so the stored and shown
							// status becomes Joined.
							DatabaseController.insertBookStatus(CommonInfo.userId, clubId,"Joined");
							panel.setStatus("Joined","");
							
							for(int i=0;i<eventModels.length;i++){
								if(eventModels[i].getId() == clubId){
									eventModels[i].setStatus("Joined");
									break;
								}
							}
							
							Message message = new Message();
							message.what = 12;
							message.obj = panel;
							h.sendMessage(message);
						}else{	
							Message message = new Message();
							message.what = 0;
							message.obj = jsonObject.getJSONObject("error").getString("code");
							h.sendMessage(message);
						}
					}
				}catch(Exception e){
					dialog.dismiss();
					
					CommonInfo.showMessage(231, response);
				}
			}
		};
		thread.start();
	}
	
	/**
	 * Every touch on the strip, the container, a panel or a book icon comes here first. It records
	 * the view and area, stops motion on down, and on up either settles the strip or starts a load
	 * and the spring-back timer. Each event then goes on to the gesture detector.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		touchedView = v;
		
		if(v.getId() == R.id.club_nav_container){
			clickType = 1;
		}else if(v.getClass().getName().equals("com.dradetia.classes.ContentContainer")){
			clickType = 2;
		}
		
		switch(event.getActionMasked()){
			case MotionEvent.ACTION_DOWN:
				panelMoveSpeed = 0;
				if(eventTimer != null){
					eventTimer.cancel();
					eventTimer.purge();
					eventTimer = null;
				}
				break;
			case MotionEvent.ACTION_UP:
				switch(clickType){
					case 1:
						if(menuTimer == null){
							menus[currentMenuIndex].setTextColor(0xFF999999);
							menus[currentMenuIndex].setTypeface(Typeface.createFromAsset(getAssets(), CommonInfo.getFontLight()));
						
							RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams)menuLayout.getLayoutParams();
							// Picks the item nearest the center: with menuWidth 360 and margin
							// -500, round(860 / 360) = 2 gives a target margin of -360.
							currentMenuIndex = Math.round(Math.abs(rlp.leftMargin - menuWidth)*1f/menuWidth);
							menuToPosition = -currentMenuIndex * menuWidth + menuWidth;
							
							menuPosition = rlp.leftMargin;
							
							menus[currentMenuIndex].setTextColor(0xFFFFFFFF);
							menus[currentMenuIndex].setTypeface(Typeface.createFromAsset(getAssets(), CommonInfo.getFontBold()));
							
							final Handler menuHandler = new Handler(){
					            
								@Override
					            public void handleMessage(Message msg) {
					                super.handleMessage(msg);
					                moveMenu();
					            }
					        };
					        
					        final TimerTask menuTask = new TimerTask(){
					        	 
					            @Override
					            public void run() {
					            	
					                Message message = new Message();
					                message.what = 1;
					                menuHandler.sendMessage(message);
					            }      
					        };
					        
					        menuTimer = new Timer(true);
							menuTimer.schedule(menuTask, 0, 30);
						}
						
						return mGestureDetector.onTouchEvent(event);
					case 2:
						AbsoluteLayout.LayoutParams alp = (AbsoluteLayout.LayoutParams)clickMoreBtn.getLayoutParams();
						// Load more starts only when idle, with no timer running and the whole
						// button above the bottom edge, so its y is at most the view height minus
						// its height.
						if(!moreLoading  && eventTimer == null  &&  (clickMoreBtn.getParent() != null) && (alp.y <= clubContent.getSelfHeight() - clickMoreHeight)){
							CommonInfo.configText(clickMoreBtn, R.string.load_more);
							moreLoading = true;
							
							thread = new Thread(){
								public void run(){
									loadMore();
								}
							};
							
							thread.start();
						}
						
						// A positive speed while the button is in view sends the timer into the
						// pull-up spring-back.
						if(alp.y < clubContent.getSelfHeight()){
							panelMoveSpeed = 1;
						}
						
						alp = (AbsoluteLayout.LayoutParams)clickNewBtn.getLayoutParams();
						// The pull-down must show the whole button, its top below the top edge,
						// where the hint says "release". The -3 or -1 speed then drives
						// clickNewBtn back through the negative branch.
						if((newLoading == 0) && eventTimer == null && (alp.y > 0)){
							CommonInfo.configText(clickNewBtn, R.string.load_more);
							newLoading = 1;
				            
							thread = new Thread(){
								public void run(){
									loadNew();
								}
							};
							
							thread.start();
							panelMoveSpeed = -3;
						}else if(alp.y > -clickMoreHeight){
							panelMoveSpeed = -1;
						}
						
						final Handler panelHandler = new Handler(){
				            
							@Override
				            public void handleMessage(Message msg) {
				                super.handleMessage(msg);
				                moveEventPanel();
				            }
				        };
				
				        final TimerTask task = new TimerTask(){
				        	 
				            @Override
				            public void run() {
				                Message message = new Message();
				                panelHandler.sendMessage(message);
				            }      
				        };
				        
				        // Any running timer is replaced, so only one drives moveEventPanel.
				        if(eventTimer != null){
							eventTimer.cancel();
							eventTimer.purge();
							eventTimer = null;
						}
				        
				        eventTimer = new Timer(true);
						eventTimer.schedule(task, 0, 30);
					      
						return mGestureDetector.onTouchEvent(event);
				}
		}
		
		return mGestureDetector.onTouchEvent(event);
	}
	
	/**
	 * Back asks whether to leave the app. On yes it sets CommonInfo.command to close_app and
	 * starts ParentPageManager with CLEAR_TOP, which finishes the activities above it if it is
	 * already in the task. Other keys get the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) { 
		if (keyCode == KeyEvent.KEYCODE_BACK) { 
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
			dialogBuilder.setMessage(CommonInfo.getText(R.string.exit_app));
			dialogBuilder.setPositiveButton(CommonInfo.getText(R.string.tc_yes), 
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
							
							CommonInfo.command = "close_app";
							
							Intent intent = new Intent();
							intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					        intent.setClass(LifeClub.this, ParentPageManager.class);
					        startActivity(intent);
						}
					});
			dialogBuilder.setNegativeButton(CommonInfo.getText(R.string.tc_cancel), 
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
						}
					});
			dialogBuilder.show();
			
			return true; 
		} else{
			return super.onKeyDown(keyCode, event);
		}
	}
}
