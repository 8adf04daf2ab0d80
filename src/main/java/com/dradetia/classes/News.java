/*
 * Shows the user's news as a vertically scrolling list grouped under month headers, with a
 * horizontal navigation bar that switches to the other main pages. On create, a worker thread
 * reads the cached list or fetches it from the server, builds NewsModel items and ClassTitle
 * headers, and computes each item's y offset. It posts numbered messages to a UI-thread Handler
 * that adds the views. Scrolling, flinging and the pull-down (reload) and pull-up (load older)
 * buttons are all driven by moveNewsPanel, called once per 30 ms timer tick or per drag event. It
 * reuses a small pool of NewsPanel views for the items currently in view. The arrays newsModels,
 * titles and titlePositions are replaced by worker threads while the UI thread reads them, so the
 * merge in loadMore runs under the same lock as moveNewsPanel.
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
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsoluteLayout;
import android.widget.LinearLayout;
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
 * Acts as the touch listener for the navigation bar, the list container and every news panel.
 * onTouch records which of them was touched in clickType and forwards each event to the
 * GestureDetector, whose callbacks branch on clickType.
 */
public class News extends Activity implements View.OnTouchListener, GestureDetector.OnGestureListener {

	/**
	 * Receives every event that onTouch forwards; onScroll, onFling and onSingleTapUp read
	 * clickType to decide whether the gesture belongs to the navigation bar or to the list.
	 */
	private GestureDetector mGestureDetector;
	
	private GoogleAnalytics mGaInstance;
    private Tracker tracker;
    
	/**
	 * Non-null only while the navigation bar's snap animation runs; onScroll and ACTION_UP leave
	 * the bar alone while it is set.
	 */
	private Timer menuTimer;
	
	private LoadingInfo loadingInfo;
	
	private SettingsMenu settingsMenu;
	private NotificationPanel notificationMenu;
	
	/**
	 * numNewData shows the sum of the three new-data list lengths; it is looked up in initInfo, so
	 * it stays null until message 0 has run.
	 */
	private TextView homeMenu, classMenu, clubMenu, mediaMenu, newsMenu, numNewData;

	/**
	 * clickType: 1 for the navigation bar, 2 for the list container, 0 otherwise. currentMenuIndex
	 * indexes menus and names the highlighted entry; the news entry is the last one.
	 */
	private int clickType = 0, 
			currentMenuIndex;
	
	/**
	 * menuWidth is one third of the screen width. menuToPosition is the leftMargin the snap
	 * animation heads for, and menuPosition is kept as a double so the halving steps in moveMenu
	 * keep their fractions.
	 */
	private int menuWidth, menuToPosition;
	private double menuPosition;
	private RelativeLayout menuContainer;
	private LinearLayout menuLayout;
	/**
	 * Navigation entries in bar order: five when media data exists, four otherwise, with news
	 * always last.
	 */
	private TextView[] menus;
	
	/**
	 * Full-page view laid over the page only while the navigation snap runs; its empty click
	 * listener absorbs taps until moveMenu removes it.
	 */
	private View blankView;
	
	/**
	 * Holds the most recently started worker; each load replaces it with a new thread.
	 */
	private Thread thread;
	/**
	 * Created on the UI thread, so the views are changed only from there; workers send it the
	 * message codes handled in onCreate.
	 */
	private Handler handler;
	private ContentContainer newsContent;
	/**
	 * firstRun stays true until initComplete, and onResume skips its refresh while it is true.
	 * moreLoading is true while a loadMore request is pending; it blocks a second request and
	 * freezes the bottom button's label.
	 */
	private boolean firstRun, moreLoading;
	// True from onPause to onResume: a load that ends then leaves the count timer to onResume.
	private boolean paused;
	
	/**
	 * Pool of reusable item views, sized to cover one screen plus two panels; a model borrows a
	 * panel only while it is in view.
	 */
	private NewsPanel[] newsPanels;
	/**
	 * Items in the order the server returned them; each keeps its own y offset and, while visible,
	 * a panel.
	 */
	private NewsModel[] newsModels;
	private ClassTitle[] titles;
	/**
	 * Unclamped y of each month header; headers are drawn at 0 when this goes negative, so the
	 * header of the month being read stays pinned at the top.
	 */
	private int[] titlePositions;
	private int totalHeight, newLoading; // newLoading: 0 idle, 1 requested, 2 fetching
	/**
	 * moveNewsPanel does nothing while this is false. loadNew clears it before replacing the
	 * arrays, and message 205 sets it again.
	 */
	private boolean canMove;
	
	/**
	 * Scroll velocity: each tick first multiplies it by 0.8 and then moves the content by a tenth
	 * of it, rounded; positive moves the content down.
	 */
	private float panelMoveSpeed;
	/**
	 * newsTimer runs moveNewsPanel every 30 ms and is null when no animation runs. fTimer
	 * refreshes the new-data count periodically.
	 */
	private Timer newsTimer, fTimer;
	
	/**
	 * clickMoreBtn sits right below the last item, and clickNewBtn sits above the first item,
	 * starting at -clickMoreHeight so it is hidden. Both are clickMoreHeight tall.
	 */
	private TextView clickMoreBtn, clickNewBtn;
	private int clickMoreHeight;
    
	/**
	 * The last view passed to onTouch; onSingleTapUp reads it to tell a tap on a panel from other
	 * taps.
	 */
	private View touchedView;
	private String fromDate, toDate;
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Records this page in the shared CommonInfo; onResume records it again when the user
        // returns.
        CommonInfo.currentActivity = this;
        
        setContentView(R.layout.news);
		CommonInfo.checkScreenDimension(this);
		
		firstRun = true;
		
		mGaInstance = GoogleAnalytics.getInstance(this);
        tracker = mGaInstance.getTracker("UA-00000000-0");
        // Sends one analytics event each time the page is created, labelled with
        // CommonInfo.AnalyticLabel.
        tracker.sendEvent("News",  // Category
                "News",  // Action
                CommonInfo.AnalyticLabel,  // Label
                0L);

		// 50 density-independent pixels in device pixels; for example, a density of 2.0 gives 100
		// px. Both pull buttons and every bound that involves them use this value.
		clickMoreHeight = Math.round(50 * CommonInfo.screenDensity);
		clickMoreBtn = new TextView(this);
		clickMoreBtn.setTypeface(Typeface.createFromAsset(this.getAssets(), CommonInfo.getFontBold()));
		clickMoreBtn.setTextSize(16);
		clickMoreBtn.setTextColor(0xff333333);
		clickMoreBtn.setGravity(Gravity.CENTER);
		CommonInfo.configText(clickMoreBtn, R.string.pull_up_load);
		// The bottom button starts at y 0; once items exist, each moveNewsPanel tick moves it
		// under the last item.
		AbsoluteLayout.LayoutParams alp = new AbsoluteLayout.LayoutParams(
				LayoutParams.FILL_PARENT, clickMoreHeight, 0, 0);
		clickMoreBtn.setLayoutParams(alp);
		moreLoading = false;
		
		clickNewBtn = new TextView(this);
		clickNewBtn.setTypeface(Typeface.createFromAsset(this.getAssets(), CommonInfo.getFontBold()));
		clickNewBtn.setTextSize(16);
		clickNewBtn.setTextColor(0xff333333);
		clickNewBtn.setGravity(Gravity.CENTER);
		CommonInfo.configText(clickNewBtn, R.string.pull_down_load);
		// Places the top button one button-height above the container's top, out of view, until
		// the list is pulled down.
		AbsoluteLayout.LayoutParams alp1 = new AbsoluteLayout.LayoutParams(
				LayoutParams.FILL_PARENT, clickMoreHeight, 0, -clickMoreHeight);
		clickNewBtn.setLayoutParams(alp1);
		newLoading = 0;
		
		// Loading overlay, removed by initComplete or by message 203.
		loadingInfo = new LoadingInfo(this, false);
		((RelativeLayout)findViewById(R.id.news_page)).addView(loadingInfo);

		menuContainer = (RelativeLayout) findViewById(R.id.news_nav_container);
		
		newsContent = new ContentContainer(this);
		// Kept invisible until initComplete, so headers and panels added one by one do not flash
		// during loading.
		newsContent.setVisibility(View.INVISIBLE);
		((LinearLayout)findViewById(R.id.news_container)).addView(newsContent);
		canMove = true;
		
		TextView userName = (TextView) findViewById(R.id.news_user_name);
		userName.setText(CommonInfo.userName);
		userName.setTypeface(Typeface.createFromAsset(this.getAssets(), CommonInfo.getFontLight()));
		
		initMenuPanel();
		
		mGestureDetector = new GestureDetector(this);
		// Navigation-bar touches go to onTouch. Being long-clickable makes the container claim the
		// gesture, so it keeps receiving the move and up events.
		menuContainer.setOnTouchListener(this);
		menuContainer.setLongClickable(true);
		
		handler = new Handler() {
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				 // Codes: 0 fills the header counters; 11 finishes the first load; 101 adds a
				 // month header; 102 adds the top button, the panel pool and maybe the bottom
				 // button; 202 follows loadMore; 203 and 205 follow loadNew; 204 clears the list
				 // for a reload. Any other code does nothing.
				 switch (msg.what) {
					case 0:
						initInfo();
						break;
					case 11:
						initComplete(); break;
					case 101:
						ClassTitle ct = (ClassTitle) msg.obj;
						newsContent.addView(ct);
						break;
					case 102:
						newsContent.addView(clickNewBtn);
						AbsoluteLayout.LayoutParams alp = new AbsoluteLayout.LayoutParams(
								LayoutParams.FILL_PARENT, clickMoreHeight, 0, -clickMoreHeight);
						clickNewBtn.setLayoutParams(alp);

						// Index 0 puts each panel first in drawing order, so month headers, added
						// earlier, draw on top of panels scrolling under them.
						for (int i=0; i<newsPanels.length; i++) {
							final NewsPanel cp = new NewsPanel(News.this);
							newsPanels[i] = cp;
							newsContent.addView(newsPanels[i], 0);
							newsPanels[i].setVisibility(View.INVISIBLE);
							newsPanels[i].setAvailable();
							newsPanels[i].setOnTouchListener(News.this);
							newsPanels[i].setLongClickable(true);
						}
						
						// The bottom button is added only when the first page came back full, that
						// is, with at least maxNumNews items; a shorter list is taken to be
						// complete.
						if (newsModels.length >= CommonInfo.maxNumNews) {
							newsContent.addView(clickMoreBtn);
						}
						
						break;
					case 202:
						// Stops any running animation, then makes one zero-speed pass so the items
						// merged by loadMore get positions and panels.
						if (newsTimer != null) {
							newsTimer.cancel();
							newsTimer.purge();
							newsTimer = null;
						}
						
						panelMoveSpeed = 0;
						moveNewsPanel();
						break;
					case 203:
						// An empty list shows the no-data page, as one that failed to load does.
						if (newsModels != null && newsModels.length > 0) {
							panelMoveSpeed = 0;
							moveNewsPanel();
							newsContent.setOnTouchListener(News.this);
							newsContent.setLongClickable(true);
						} else {
							newsContent.addView(new PageInfo(News.this, R.string.no_data));
						}
						((RelativeLayout)findViewById(R.id.news_page)).removeView(loadingInfo);
						break;
					case 204:
						// Drops every header, panel and button while loadNew rebuilds; the 101 and
						// 102 messages that follow add them again.
						newsContent.removeAllViews();
						((RelativeLayout)findViewById(R.id.news_page)).addView(loadingInfo);
						break;
					case 205:
						// Ends the lock that loadNew set before replacing the arrays.
						canMove = true;
						break;
				 }
			}
		};
		
		// init may do disk and network work, so it runs off the UI thread and reports back through
		// handler.
		thread = new Thread() {
			public void run() {
				init();
			}
		};
		thread.start();
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	paused = false;

		CommonInfo.currentActivity = this;
		
		// Resets the navigation bar to the news entry, since a snap to another entry left
		// currentMenuIndex and the margin pointing elsewhere.
		initMenuPanel();
		
    	// On first start, init and initComplete set everything up, so the refresh below runs only
    	// on later returns.
    	if (!firstRun) {
			// Failures while refreshing the two counters are ignored.
			try {
				numNewData.setText((CommonInfo.newClasses.length() + CommonInfo.newLifeClubs.length() + CommonInfo.newNews.length()) + "");
				TextView textView = (TextView)findViewById(R.id.news_available_credits);
				textView.setText(CommonInfo.credits + " Cr.");
			} catch (Exception e) {}
			
			// Restarts the count refresh that onPause cancelled. The task runs on the timer's
			// daemon thread, so it posts to a Handler to touch numNewData on the UI thread.
			if (fTimer == null) {
				final Handler fHandler = new Handler() {
					public void handleMessage(Message msg) {
						numNewData.setText((CommonInfo.newClasses.length() + CommonInfo.newLifeClubs.length() + CommonInfo.newNews.length()) + "");
					}
				};
				
				TimerTask task = new TimerTask() {
					public void run() {
						Message message = new Message();
						fHandler.sendMessage(message);
					}
				};
				
				fTimer = new Timer(true);
				// Fires at once (delay 0), then every CommonInfo.checkNewDataGap milliseconds.
				fTimer.schedule(task, 0, CommonInfo.checkNewDataGap);
			}
	    	
			// load new items
			if (newsModels != null) {
				panelMoveSpeed = 0;
				moveNewsPanel();
			} else {
				newLoading = 1;
				thread = new Thread() {
					public void run() {
						loadNew();
					}
				};
				thread.start();
			}
    	}

    }
    
    @Override
    public void onPause() {
    	super.onPause();
    	paused = true;

    	RelativeLayout layout = (RelativeLayout)findViewById(R.id.news_page); 
		
		// Cancelling here stops count refreshes while the page is hidden; purge drops the
		// cancelled task, and null lets onResume or initComplete create a new timer.
		if (fTimer != null) {
			fTimer.cancel();
			fTimer.purge();
			fTimer = null;
		}
    }
    
    private void init() {
		// Message 0 goes first, so the credit and count labels appear before the possibly slow
		// fetch below.
		Message message = new Message();
		message.what = 0;
		handler.sendMessage(message);
    	
		boolean getData = false;
		// A cached value other than "dataNotFound" is parsed, and a parse failure or "successful":
		// false marks it as unusable.
		String newsData = DatabaseController.getNewsList(CommonInfo.userId, false);
		boolean dataAvailable = true;
		
		if (!newsData.equals("dataNotFound")) {
			try {
				JSONObject jsonObject = new JSONObject(newsData);
				if (!jsonObject.getBoolean("successful")) {
					dataAvailable = false;
				}
			} catch (Exception e) {
				dataAvailable = false;
			}
		}
		
		// When the cache cannot be used, "normal" mode fetches from the server; any other mode
		// uses the fixed JSON list written below.
		if (newsData.equals("dataNotAvailable") 
				|| newsData.equals("dataNotFound")
				|| !dataAvailable) {
			if (CommonInfo.mode.equals("normal")) {
				// The query runs from time 0 to now in milliseconds, with CommonInfo.getTimeZone()
				// appended to both ends, and is capped at maxNumNews items.
				String from = "0" + CommonInfo.getTimeZone();
				String to = (new Date()).getTime() + CommonInfo.getTimeZone();
				
				String jsonString = HttpController.getJsonData(
						CommonInfo.serverURL + CommonInfo.newsURL + "studentid=" + CommonInfo.userId+"&datefrom=" + from + "&dateto=" + to+"&maxNews="+CommonInfo.maxNumNews);
				
				// An empty response shows message 311 and leaves newsData empty, so the parsing
				// step below is skipped.
				if (jsonString.equals("")) {
					CommonInfo.showMessage(311, jsonString);
					CommonInfo.newsData = "";
				} else {
					try {
						JSONObject jsonObject = new JSONObject(jsonString);
						if (jsonObject.getBoolean("successful")) {
							CommonInfo.newsData = jsonString;
							
							new JSONObject(jsonString);

							getData = true;
						} else {
							CommonInfo.showMessage(312, jsonString);
							CommonInfo.newsData = "";
						}
					} catch (Exception e) {
						CommonInfo.showMessage(312, jsonString);
						CommonInfo.newsData = "";
					}
				}
			} else {
				CommonInfo.newsData = "{\"error\":null,\"successful\":true,\"news\":[{\"content\":\"\",\"date\":\"1354896000000\",\"id\":104542,\"img\":null,\"title\":\"test news3\"},{\"content\":\"\",\"date\":\"1354647600000\",\"id\":104540,\"img\":null,\"title\":\"You have a message.\"},{\"content\":\"\",\"date\":\"1354348800000\",\"id\":104541,\"img\":null,\"title\":\"Test news2\"},{\"content\":\"\",\"date\":\"1353686400000\",\"id\":104539,\"img\":null,\"title\":\"test news for group\"},{\"content\":\"\",\"date\":\"1353427200000\",\"id\":104538,\"img\":null,\"title\":\"test news\"},{\"content\":\"\",\"date\":\"1344999600000\",\"id\":104504,\"img\":null,\"title\":\"Search - Group - Test\"}]}"; 
				getData = true;
			}
		} else {
			CommonInfo.newsData = newsData;
		}
		
		// Freshly fetched data has its escaped slashes ("\/") turned into "/" before it is cached;
		// when nothing was fetched and the cache answered "dataNotAvailable", the cache is read
		// again.
		if (getData) {
			CommonInfo.newsData = CommonInfo.newsData.replace("\\/", "/");
			DatabaseController.insertNewsList(CommonInfo.userId, CommonInfo.newsData);
		} else {
			if (newsData.equals("dataNotAvailable")) {
				CommonInfo.newsData = DatabaseController.getNewsList(CommonInfo.userId, false);
			}
		}
		
		if (!CommonInfo.newsData.equals("")) {
			try {
				JSONObject jsonObject = new JSONObject(CommonInfo.newsData);
				if (jsonObject.getBoolean("successful")) {
					JSONArray jsonArray = jsonObject.getJSONArray("news");
					
					// An empty list finishes at once and leaves newsModels null, so initComplete
					// shows the no-data page.
					if (jsonArray.length() == 0) {
						message = new Message();
						message.what = 11;
						handler.sendMessage(message);
						return;
					}
					
					// A header is counted each time an item's month differs from the previous
					// item's; only neighbouring items are merged, so items in the months Dec, Dec,
					// Nov give two headers.
					int numMonths = 0;
					String[] months = new String[jsonArray.length()];
					SimpleDateFormat monthFormat = new SimpleDateFormat(CommonInfo.yearMonthFormat);
					
					String previousMonth = "", itemMonth = "";
					for (int i=0; i<jsonArray.length(); i++) {
						itemMonth = monthFormat.format(new Date(Long.parseLong(jsonArray.getJSONObject(i).getString("date"))));
						
						if (!previousMonth.equals(itemMonth)) {
							previousMonth = itemMonth;
							months[numMonths] = previousMonth;
							numMonths ++;
						}
						
					}
					
					titles = new ClassTitle[numMonths];
					titlePositions = new int[numMonths];
					
					// One screen of panels plus two; for example, screenHeight 800 and panelHeight
					// 120 give round(6.67) + 2 = 9 panels.
					newsPanels = new NewsPanel[Math.round(CommonInfo.screenHeight*1.0f/NewsPanel.getPanelHeight())+2]; 
					newsModels = new NewsModel[jsonArray.length()];

					for (int i=0; i<titles.length; i++) {
						ClassTitle ct = new ClassTitle(News.this);
						ct.setTitle(months[i]);
						ct.setGroup(months[i]);

						titles[i] = ct;
						titlePositions[i] = 0;
						
						// Headers must be added to the container on the UI thread, so each one is
						// sent with code 101.
						message = new Message();
						message.what = 101;
						message.obj = ct;
						handler.sendMessage(message);
					}
					
					SimpleDateFormat dayFormat = new SimpleDateFormat(CommonInfo.dateFormat);
					SimpleDateFormat groupFormat = new SimpleDateFormat(CommonInfo.yearMonthFormat);
					SimpleDateFormat timeFormat = new SimpleDateFormat(CommonInfo.timeFormat);

					// Day, month group and time strings are all formatted from the item's
					// millisecond "date". Each item is also cached on its own, keyed by its id, as
					// {"successful": true, "item": ...}.
					for (int i=0; i<newsModels.length; i++) {
						final NewsModel nm = new NewsModel();
						nm.setDay(dayFormat.format(new Date(Long.parseLong(jsonArray.getJSONObject(i).getString("date")))));
						nm.setGroup(groupFormat.format(new Date(Long.parseLong(jsonArray.getJSONObject(i).getString("date")))));
						nm.setTitle(jsonArray.getJSONObject(i).getString("title"));
						nm.setContent(jsonArray.getJSONObject(i).getString("content"));
						nm.setTime(timeFormat.format(new Date(Long.parseLong(jsonArray.getJSONObject(i).getString("date")))));
						nm.setDate(jsonArray.getJSONObject(i).getString("date"));
						nm.setImageURL(jsonArray.getJSONObject(i).getString("img"));
						
						nm.setId(jsonArray.getJSONObject(i).getInt("id"));
						
						newsModels[i] = nm;
						
						JSONObject tempObject = new JSONObject();
		                tempObject.put("successful", true);
		                tempObject.put("item", jsonArray.getJSONObject(i));
		                DatabaseController.insertNewsDetail(CommonInfo.userId, jsonArray.getJSONObject(i).getInt("id"), tempObject.toString());
					}

					// The y values computed below are first read when message 11 runs
					// moveNewsPanel, and that message is sent only after they are set.
					message = new Message();
					message.what = 102;
					handler.sendMessage(message);
					
					// Lays out each header followed by its items. With a title height of 40, a
					// panel height of 120, and months of 2 and 1 items, headers sit at 0 and 280,
					// items at 40, 160 and 320, and totalHeight is 440.
					int hei = 0;
					for (int i=0; i<titles.length; i++) {
						AbsoluteLayout.LayoutParams alp = (AbsoluteLayout.LayoutParams) titles[i].getLayoutParams();
						alp.y = hei;
						titlePositions[i] = hei;
						
						hei += ClassTitle.getTitleHeight();
						
						for (int j=0; j<newsModels.length; j++) {
							if (newsModels[j].getGroup().equals(titles[i].getGroup())) {
								newsModels[j].setY(hei);
								
								hei += NewsPanel.getPanelHeight();
							}
						}
						
					}
					
					totalHeight = hei;
				} else {
					CommonInfo.showMessage(212, CommonInfo.newsData);
					
					message = new Message();
					message.what = 11;
					handler.sendMessage(message);
					return;
				}
			} catch (Exception e) {
				message = new Message();
				message.what = 11;
				handler.sendMessage(message);
				return;
			}
		}
		
		message = new Message();
		message.what = 11;
		handler.sendMessage(message);
    }
    
    /**
     * Init menu panel
     */
    private void initMenuPanel() {
    	// The bar has five entries when media data exists and four otherwise; without media, the
    	// media view is removed from the layout.
    	if (CommonInfo.hasMediaData) {
    		menus = new TextView[5];
    	} else {
    		menus = new TextView[4];
    	}
    	
    	menuLayout = (LinearLayout) findViewById(R.id.news_nav_menus);
    	
		homeMenu = (TextView) findViewById(R.id.news_nav_home);
		homeMenu.setTextColor(0xff999999);
		homeMenu.setTypeface(Typeface.createFromAsset(this.getAssets(), CommonInfo.getFontLight()));
		menus[0] = homeMenu;
		
		classMenu = (TextView) findViewById(R.id.news_nav_class);
		classMenu.setTextColor(0xff999999);
		classMenu.setTypeface(Typeface.createFromAsset(this.getAssets(), CommonInfo.getFontLight()));
		menus[1] = classMenu;
		
		clubMenu = (TextView) findViewById(R.id.news_nav_club);
		clubMenu.setTextColor(0xff999999);
		clubMenu.setTypeface(Typeface.createFromAsset(this.getAssets(), CommonInfo.getFontLight()));
		menus[2] = clubMenu;
		
		mediaMenu = (TextView) findViewById(R.id.news_nav_media);
		if (CommonInfo.hasMediaData) {
			mediaMenu.setTextColor(0xff999999);
			mediaMenu.setTypeface(Typeface.createFromAsset(this.getAssets(), CommonInfo.getFontLight()));
			menus[3] = mediaMenu;
		} else {
			menuLayout.removeView(mediaMenu);
		}
		
		newsMenu = (TextView) findViewById(R.id.news_nav_news);
		newsMenu.setTextColor(0xff999999);
		newsMenu.setTypeface(Typeface.createFromAsset(this.getAssets(), CommonInfo.getFontBold()));
		if (CommonInfo.hasMediaData) {
			menus[4] = newsMenu;
		} else {
			menus[3] = newsMenu;
		}
		
		CommonInfo.configText(homeMenu, R.string.nav_home);
		CommonInfo.configText(classMenu, R.string.nav_class);
		CommonInfo.configText(clubMenu, R.string.nav_club);
		if (CommonInfo.hasMediaData) {
			CommonInfo.configText(mediaMenu, R.string.nav_media);
		}
		CommonInfo.configText(newsMenu, R.string.nav_news);
		
		// Every entry is a third of the screen wide. The margin puts the news entry in the middle
		// third: with media, entry 4 starts at 4w - 3w = w; without media, entry 3 starts at 3w -
		// 2w = w.
		menuWidth = Math.round(CommonInfo.screenWidth/3f);
		LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
				menuWidth, LinearLayout.LayoutParams.FILL_PARENT);
		homeMenu.setLayoutParams(llp);
		// The current entry is white and bold; the others are grey and light.
		newsMenu.setTextColor(0xffffffff);
		clubMenu.setLayoutParams(llp);
		classMenu.setLayoutParams(llp);
		if (CommonInfo.hasMediaData) {
			mediaMenu.setLayoutParams(llp);
		}
		newsMenu.setLayoutParams(llp);
		
		RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) menuLayout.getLayoutParams();
		if (CommonInfo.hasMediaData) {
			currentMenuIndex = 4;
			rlp.leftMargin = menuWidth * -3;
		} else {
			currentMenuIndex = 3;
			rlp.leftMargin = menuWidth * -2;
		}
    }
    
	private void initInfo() {
		// Runs on the UI thread through message 0, before the list data is loaded.
		TextView textView = (TextView) findViewById(R.id.news_available_credits);
		textView.setTypeface(Typeface.createFromAsset(this.getAssets(), CommonInfo.getFontBold()));
		textView.setText(CommonInfo.credits + " Cr.");
		
		numNewData = (TextView) findViewById(R.id.news_notifications);
		numNewData.setTypeface(Typeface.createFromAsset(this.getAssets(), CommonInfo.getFontLight()));
		numNewData.setText((CommonInfo.newClasses.length() + CommonInfo.newLifeClubs.length() + CommonInfo.newNews.length()) + "");
	}
	
	/**
	 * Show news content once loaded
	 */
	private void initComplete() {
		((RelativeLayout)findViewById(R.id.news_page)).removeView(loadingInfo);
		newsContent.setVisibility(View.VISIBLE);
		
		// newsModels stays null when loading failed or returned no items; the no-data page is
		// shown in that case.
		if (newsModels != null) {
			panelMoveSpeed = 0;
			moveNewsPanel();
			newsContent.setOnTouchListener(this);
			newsContent.setLongClickable(true);
		} else {
			newsContent.addView(new PageInfo(this, R.string.no_data));
		}

		settingsMenu = null;
        LinearLayout settingsBtn = (LinearLayout) findViewById(R.id.news_settings);
        // Each click adds a new SettingsMenu on top of the page.
        settingsBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				RelativeLayout page = (RelativeLayout) findViewById(R.id.news_page);

				settingsMenu = new SettingsMenu(News.this);
				page.addView(settingsMenu);
			}
		});
        
        notificationMenu = null;
        numNewData.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				RelativeLayout page = (RelativeLayout) findViewById(R.id.news_page);

				notificationMenu = new NotificationPanel(News.this, false);
				page.addView(notificationMenu);
			}
		});
		
		// From here on, onResume refreshes the page when the user comes back.
		firstRun = false;

		// not while paused: onResume starts it then
		if (fTimer == null && !paused) {
			final Handler fHandler = new Handler() {
				public void handleMessage(Message msg) {
					numNewData.setText((CommonInfo.newClasses.length() + CommonInfo.newLifeClubs.length() + CommonInfo.newNews.length()) + "");
				}
			};
			
			TimerTask task = new TimerTask() {
				public void run() {
					Message message = new Message();
					fHandler.sendMessage(message);
				}
			};
			
			fTimer = new Timer(true);
			fTimer.schedule(task, 0, CommonInfo.checkNewDataGap);
		}
	}
	
	/**
	 * One tick of the navigation snap, run every 30 ms by menuTimer. Each tick halves the distance
	 * to menuToPosition; from 0 to -300, the gap drops below 1 px at the tenth tick, about 300 ms
	 * in, and the bar then snaps exactly.
	 */
	private void moveMenu() {
		// Laid over the page for the length of the animation so taps land on its empty listener.
		if (blankView == null) {
			blankView = new View(this);
			RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
			blankView.setLayoutParams(rlp);
			((RelativeLayout)findViewById(R.id.news_page)).addView(blankView);
			
			blankView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
				}
			});
		}
		
		RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) menuLayout.getLayoutParams();
		
		if (Math.abs(menuPosition - menuToPosition) < 1) {
			menuPosition = menuToPosition;
			rlp.leftMargin = menuToPosition;
			
			if (menuTimer != null) {
				menuTimer.cancel();
				menuTimer.purge();
				menuTimer = null;
			}
			
			// Once the bar settles on an entry other than news, that page is started.
			// REORDER_TO_FRONT brings an existing instance forward instead of stacking a new one.
			if ((currentMenuIndex != 4 && CommonInfo.hasMediaData)||(currentMenuIndex != 3 && !CommonInfo.hasMediaData)) {
				Intent intent = new Intent();
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT); 
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				
				switch (currentMenuIndex) {
				case 0:
					intent.setClass(News.this, Home.class);
		        	startActivity(intent);
					break;
				case 1:
					intent.setClass(News.this, MyClass.class);
					startActivity(intent);
					break;
				case 2:
					intent.setClass(News.this, LifeClub.class);
					startActivity(intent);
					break;
				case 3:
					intent.setClass(News.this, Media.class);
					startActivity(intent);
					break;
				}
			}
			
			if (blankView != null) {
				((RelativeLayout)findViewById(R.id.news_page)).removeView(blankView);
				blankView = null;
			}
		} else {
			menuPosition += (menuToPosition - menuPosition)/2;
			// Rounds the fractional position to whole pixels for the margin.
			rlp.leftMargin = Math.round(Float.parseFloat("" + menuPosition));
		}
		menuLayout.setLayoutParams(rlp);
	}
	
	/**
	 * Move list
	 */
	private synchronized void moveNewsPanel() {
		if (canMove) {
			panelMoveSpeed *= 0.8;
			int speed = Math.round((float) (panelMoveSpeed*0.1));
			
			boolean reCalculate = true;

			AbsoluteLayout.LayoutParams alp = (AbsoluteLayout.LayoutParams) clickMoreBtn.getLayoutParams();
			// Bottom-button zone: the button is attached and its top would still be above the
			// container's bottom, so it is at least partly revealed.
			if (clickMoreBtn.getParent() != null && alp.y + speed < newsContent.getSelfHeight()) {

				if (panelMoveSpeed < 0) {
					// While pulling up, the button may rise at most two button-heights above the
					// bottom; with a self height of 800 and a button height of 100, its y stops at
					// 600.
					if (alp.y + speed < newsContent.getSelfHeight() - clickMoreHeight*2) {
						speed = newsContent.getSelfHeight() - clickMoreHeight*2 - alp.y;
					}
					
					if (!moreLoading) {
						// The release prompt shows once the whole button is in view, that is, its
						// top is above the bottom minus its height.
						if (alp.y + speed < newsContent.getSelfHeight() - clickMoreHeight) {
							CommonInfo.configText(clickMoreBtn, R.string.release_load);
						} else {
							CommonInfo.configText(clickMoreBtn, R.string.pull_up_load);
						}
					}
					
					// In a timer-driven tick, an upward step that has slowed to more than -2 flips
					// the speed to 1, so the next ticks take the settle branch below.
					if (speed > -2 && newsTimer != null) {
						panelMoveSpeed = 1;
					}

					reCalculate = false;
				} else if (panelMoveSpeed >= 0) {
					// Without a timer this is a finger drag, so the extra decay damps it. With a
					// timer, the button settles by a fifth of the gap each tick, toward 2 px below
					// the bottom (hidden) or, while loading, to a full button-height above it. A
					// 100 px gap gives a 20 px step.
					if (newsTimer == null) {
						panelMoveSpeed *= 0.8;
						speed = Math.round((float) (panelMoveSpeed*0.1));
						
						if (!moreLoading) {
							if (alp.y + speed < newsContent.getSelfHeight() - clickMoreHeight) {
								CommonInfo.configText(clickMoreBtn, R.string.release_load);
							} else {
								CommonInfo.configText(clickMoreBtn, R.string.pull_up_load);
							}
						}
						
						reCalculate = false;
					} else {
						if (!moreLoading) {
							speed = Math.round((newsContent.getSelfHeight() + 2 - alp.y)/5f);
						} else {
							speed = Math.round((newsContent.getSelfHeight() - clickMoreHeight - alp.y)/5f);
						}
						
						reCalculate = false;
					}
				}
			}
			
			alp = (AbsoluteLayout.LayoutParams) clickNewBtn.getLayoutParams();
			// Top-button zone: part of the button is below the container's top.
			if (alp.y + clickMoreHeight > 0) {
				if (panelMoveSpeed > 0) {
					// A pull-down stops once the button's top is one button-height below the
					// container's top.
					if (alp.y + speed > clickMoreHeight) {
						speed = clickMoreHeight - alp.y;
					}
					
					if (newLoading == 0) {
						// The release prompt shows once y is above 0, that is, the whole button is
						// in view.
						if (alp.y + speed > 0) {
							CommonInfo.configText(clickNewBtn, R.string.release_load);
						} else {
							CommonInfo.configText(clickNewBtn, R.string.pull_down_load);
						}
					}
					
					// Mirror of the bottom case: a slow downward step in timer mode flips the
					// speed to -1 to enter the settle branch.
					if (speed < 2 && newsTimer != null) {
						panelMoveSpeed = -1;
					}
					
					reCalculate = false;
				} else if (panelMoveSpeed <= 0) {
					if (newsTimer == null) {
						panelMoveSpeed *= 0.8;
						speed = Math.round((float) (panelMoveSpeed*0.1));
						
						if (newLoading == 0) {
							if (alp.y + speed > 0) {
								CommonInfo.configText(clickNewBtn, R.string.release_load);
							} else {
								CommonInfo.configText(clickNewBtn, R.string.pull_down_load);
							}
						}
						
						reCalculate = false;
					} else {
						if (newLoading == 0) {
							// The top button settles back to -clickMoreHeight (hidden) when idle,
							// or to 0 (visible) while a reload runs. It moves a fifth of the gap
							// per tick, snaps at 2 px or less, where a fifth rounds to 0, then
							// stops the timer.
							if (Math.abs(-clickMoreHeight - alp.y) <= 2) {
								speed = Math.round(-clickMoreHeight - alp.y);
								if (newsTimer != null) {
									newsTimer.cancel();
									newsTimer.purge();
									newsTimer = null;
								}
							} else {
								speed = Math.round((-clickMoreHeight - alp.y)/5f);
							}
						} else {
							if (Math.abs(0 - alp.y) <= 2) {
								speed = Math.round(0 - alp.y);
								if (newsTimer != null) {
									newsTimer.cancel();
									newsTimer.purge();
									newsTimer = null;
								}
							} else {
								speed = Math.round((0 - alp.y)/5f);
							}
						}
						
						reCalculate = false;
					}
				}
			}
			
			// Plain scrolling. A speed within ±1 is treated as stopped and ends the timer.
			if (reCalculate) {
				if (Math.abs(panelMoveSpeed) <= 1) {
					panelMoveSpeed = 0;
					if (newsTimer != null) {
						newsTimer.cancel();
						newsTimer.purge();
						newsTimer = null;
					}
				}
				
				speed = Math.round((float) (panelMoveSpeed*0.1));
				// A list shorter than the container cannot move its first item above the header
				// strip; a longer list cannot lift its last item's bottom above the container's
				// bottom. Neither rule limits pulling the list down.
				if (totalHeight <= newsContent.getSelfHeight()) {
					if (newsModels.length > 0 && newsModels[0].getY() + speed < ClassTitle.getTitleHeight()) {
						speed = ClassTitle.getTitleHeight() - newsModels[0].getY(); 
					}
				} else {
					if (newsModels[newsModels.length-1].getY() + NewsPanel.getPanelHeight() + speed < newsContent.getSelfHeight()) {
						speed = newsContent.getSelfHeight() - newsModels[newsModels.length-1].getY() - NewsPanel.getPanelHeight();
					}
				}
			}

			// Frees and hides every panel that would lie wholly below the container or whose
			// bottom would sit above the header strip after this step.
			for (int i=0; i<newsPanels.length; i++) {
				int dy = newsPanels[i].getPosition();
				
				if (dy + speed > newsContent.getSelfHeight() || NewsPanel.getPanelHeight()+dy+speed<ClassTitle.getTitleHeight()) {
					newsPanels[i].setAvailable();
					newsPanels[i].setVisibility(View.INVISIBLE);
				}
			}
			
			// Models out of view give up their panel. A visible model without one takes the first
			// free panel and goes without if none is free. Every model, visible or not, is passed
			// the step through setRelativeY.
			for (int i=0; i<newsModels.length; i++) {
				int dy = newsModels[i].getY();
				if (dy + speed > newsContent.getSelfHeight() || NewsPanel.getPanelHeight()+dy+speed<ClassTitle.getTitleHeight()) {
					newsModels[i].removePanel();
				} else {
					if (newsModels[i].getPanel() == null) {
						for (int j=0; j<newsPanels.length; j++) {
							if (newsPanels[j].isAvailable()) {
								newsPanels[j].setUnavailable();
								newsModels[i].setPanel(newsPanels[j]);
								newsPanels[j].setVisibility(View.VISIBLE);
								break;
							}
						}
					}
				}
				
				newsModels[i].setRelativeY(speed);
			}
			
			// Headers keep their unclamped position but are drawn at 0 when it is negative, which
			// pins the current month at the top.
			for (int i=0; i<titles.length; i++) {
				if (titles[i] != null) {
					titlePositions[i] += speed;
					if (titlePositions[i] < 0) {
						titles[i].setPosition(0, 0);
					} else {
						titles[i].setPosition(0, titlePositions[i]);
					}
				}
			}
			
			// The bottom button follows the last item's bottom, and the top button moves by the
			// same step as the content.
			AbsoluteLayout.LayoutParams alp1 = (AbsoluteLayout.LayoutParams) clickMoreBtn.getLayoutParams();
			if (newsModels.length > 0) {
				alp1.y = newsModels[newsModels.length-1].getY() + NewsPanel.getPanelHeight();
			}
			clickMoreBtn.setLayoutParams(alp1);
			
			AbsoluteLayout.LayoutParams alp2 = (AbsoluteLayout.LayoutParams) clickNewBtn.getLayoutParams();
			alp2.y += speed;
			clickNewBtn.setLayoutParams(alp2);
		}
	}
	
	/**
	 * Runs on a worker started by ACTION_UP when the bottom button is released while fully shown.
	 * It fetches the next page of older items, then appends its headers and items after the
	 * current list.
	 */
	private void loadMore() {
		Log.d(App.TAG, "Load more items");
		moreLoading = true;

		// Asks for items from time 0 up to 1 ms before the oldest shown item, so the page
		// continues the list downward without fetching that item again.
		String from = "0", to = (Long.parseLong(newsModels[newsModels.length-1].getDate()) - 1) + "";
		
		String getNewsURL = CommonInfo.serverURL + CommonInfo.newsURL + "studentid=" + CommonInfo.userId + 
				"&datefrom=" + from + "&dateto=" + to +"&maxNews="+CommonInfo.maxNumNews; 
		Log.d(App.TAG, "Load more items url: " + getNewsURL);
		
		// The same request shape as init's query.
		String jsonString = HttpController.getJsonData(getNewsURL);
		Log.d(App.TAG, "Load more items response: " + jsonString);
		
		// An empty response shows message 311 and clears moreLoading so the user can pull again.
		if (jsonString.equals("")) {
			Message message = new Message();
			message.what = 201;
			handler.sendMessage(message);
			
			CommonInfo.showMessage(311, jsonString);
			moreLoading = false;
			return;
		}
        
        try {
    		JSONObject jsonObject = new JSONObject(jsonString);
    		
            if (jsonObject.getBoolean("successful")) {
            	// Stops the settle animation before the merge, so the 202 pass starts from rest.
            	if (newsTimer != null) {
            		newsTimer.cancel();
            		newsTimer.purge();
            		newsTimer = null;
            	}
            	
        		JSONArray jsonArray = jsonObject.getJSONArray("news");
        		
        		// A page shorter than maxNumNews is taken as the end of the list, and code 201 is
        		// sent.
        		if (jsonArray.length() < CommonInfo.maxNumNews) {
        			Message message = new Message();
        			message.what = 201;
        			handler.sendMessage(message);
        		}
        		
				int numMonths = 0;
				String[] months = new String[jsonArray.length()];
				SimpleDateFormat monthFormat = new SimpleDateFormat(CommonInfo.yearMonthFormat);

				// Seeded with the month of the last shown item, so new items in that same month
				// add no header. For example, a last item in Nov and new items in Nov and Oct give
				// one new header, Oct.
				String previousMonth = newsModels[newsModels.length-1].getDate(), itemMonth = "";
				previousMonth = monthFormat.format(new Date(Long.parseLong(previousMonth)));
				for (int i=0; i<jsonArray.length(); i++) {
					itemMonth = monthFormat.format(new Date(Long.parseLong(jsonArray.getJSONObject(i).getString("date"))));
					
					if (!previousMonth.equals(itemMonth)) {
						previousMonth = itemMonth;
						months[numMonths] = previousMonth;
						numMonths ++;
					}
					
				}
				
				ClassTitle[] newTitles = new ClassTitle[numMonths];
				int[] newTitlePositions = new int[numMonths];

				for (int i=0; i<newTitles.length; i++) {
					ClassTitle ct = new ClassTitle(News.this);
					ct.setTitle(months[i]);
					ct.setGroup(months[i]);
					
					newTitles[i] = ct;
					newTitlePositions[i] = 0;
					
					Message message = new Message();
					message.what = 101;
					message.obj = ct;
					handler.sendMessage(message);
				}

				NewsModel[] models = new NewsModel[jsonArray.length()];
				SimpleDateFormat dayFormat = new SimpleDateFormat(CommonInfo.dateFormat);
				SimpleDateFormat groupFormat = new SimpleDateFormat(CommonInfo.yearMonthFormat);
				SimpleDateFormat timeFormat = new SimpleDateFormat(CommonInfo.timeFormat);

				for (int i=0; i<jsonArray.length(); i++) {
					final NewsModel nm = new NewsModel();
					nm.setDay(dayFormat.format(new Date(Long.parseLong(jsonArray.getJSONObject(i).getString("date")))));
					nm.setGroup(groupFormat.format(new Date(Long.parseLong(jsonArray.getJSONObject(i).getString("date")))));
					nm.setTitle(jsonArray.getJSONObject(i).getString("title"));
					nm.setContent(jsonArray.getJSONObject(i).getString("content"));
					nm.setTime(timeFormat.format(new Date(Long.parseLong(jsonArray.getJSONObject(i).getString("date")))));
					nm.setDate(jsonArray.getJSONObject(i).getString("date"));
					nm.setImageURL(jsonArray.getJSONObject(i).getString("img"));
					
					nm.setId(jsonArray.getJSONObject(i).getInt("id"));
					
					models[i] = nm;
				}
				
				// Placed and merged under moveNewsPanel's lock, so a scroll running on the UI thread
				// neither moves the list while the new items are placed nor reads half-swapped arrays.
				synchronized (this) {
					// New items in the last shown item's month continue directly below it; each
					// new month header then follows with its own items.
					int hei = newsModels[newsModels.length-1].getY()+NewsPanel.getPanelHeight();
					for (int j=0; j<models.length; j++) {
						if (models[j].getGroup().equals(newsModels[newsModels.length-1].getGroup())) {
							models[j].setY(hei);
						
							hei += NewsPanel.getPanelHeight();
						}
					}

					for (int i=0; i<newTitles.length; i++) {
						AbsoluteLayout.LayoutParams alp = (AbsoluteLayout.LayoutParams) newTitles[i].getLayoutParams();
						alp.y = hei;
						newTitlePositions[i] = hei;
					
						hei += ClassTitle.getTitleHeight();
					
						for (int j=0; j<models.length; j++) {
							if (models[j].getGroup().equals(newTitles[i].getGroup())) {
								models[j].setY(hei);
							
								hei += NewsPanel.getPanelHeight();
							}
						}
					}

					totalHeight = hei;
				
					// Builds merged copies and assigns all three arrays together inside the lock,
					// so a tick never sees one array updated without the others.
					ClassTitle[] allTitles = new ClassTitle[titles.length + newTitles.length];
					for (int i=0; i<titles.length; i++) {
						allTitles[i] = titles[i];
					}
					for (int i=0; i<newTitles.length; i++) {
						allTitles[titles.length + i] = newTitles[i];
					}

					int[] allTitlePositions = new int[titlePositions.length + newTitlePositions.length];
					for (int i=0; i<titlePositions.length; i++) {
						allTitlePositions[i] = titlePositions[i];
					}
					for (int i=0; i<newTitlePositions.length; i++) {
						allTitlePositions[titlePositions.length + i] = newTitlePositions[i];
					}

					NewsModel[] allNewsModels = new NewsModel[newsModels.length + models.length];
					for (int i=0; i<newsModels.length; i++) {
						allNewsModels[i] = newsModels[i];
					}
					for (int i=0; i<models.length; i++) {
						allNewsModels[newsModels.length + i] = models[i];
					}

					titles = allTitles;
					titlePositions = allTitlePositions;
					newsModels = allNewsModels;
				}
				
				Message message = new Message();
				message.what = 202;
				handler.sendMessage(message);
				
				moreLoading = false;
			} else {
				Message message = new Message();
				message.what = 201;
				handler.sendMessage(message);
				
				// The error code "NewsNotFound" ends loading without a message; any other error
				// code shows message 311.
				if (!jsonObject.getJSONObject("error").getString("code").equals("NewsNotFound")) {
					CommonInfo.showMessage(311, jsonString);
				}
				moreLoading = false;
			}
        } catch (Exception e) {
			Message message = new Message();
			message.what = 201;
			handler.sendMessage(message);
			
			CommonInfo.showMessage(311, jsonString);
			moreLoading = false;
        } finally {
			Log.d(App.TAG, "News models: " + newsModels.length);

        }
	}
	
	/**
	 * Load new items
	 */
	private void loadNew() {
		// 2 while the request is in flight. moveNewsPanel keeps the top button's label fixed and
		// settles the button at y 0 while this is not 0.
		newLoading = 2;
		
		String from = "0" + CommonInfo.getTimeZone();
		String to = (new Date()).getTime() + CommonInfo.getTimeZone();

		String getNewsURL = CommonInfo.serverURL + CommonInfo.newsURL + "studentid=" + CommonInfo.userId + 
				"&datefrom=" + from + "&dateto=" + to +"&maxNews="+CommonInfo.maxNumNews; 
		String jsonString = HttpController.getJsonData(getNewsURL);
		
		// On an empty response, 203 removes the overlay and 205 restores scrolling; the list stays
		// as it was.
		if (jsonString.equals("")) {
			CommonInfo.showMessage(311, jsonString);
			
			Message message = new Message();
			message.what = 203;
			handler.sendMessage(message);
			
			message = new Message();
			message.what = 205;
			handler.sendMessage(message);
			newLoading = 0;
			return;
		}
        
        try {
    		JSONObject jsonObject = new JSONObject(jsonString);
    		
            if (jsonObject.getBoolean("successful")) {
            	// Taking the lock waits for any running tick to finish. Later ticks skip their
            	// work until 205, while the arrays below are replaced.
            	synchronized (this) { canMove = false; }
				Message message = new Message();
				message.what = 204;
				handler.sendMessage(message);
				
				CommonInfo.newsData = jsonString.replace("\\/", "/");
				DatabaseController.insertNewsList(CommonInfo.userId, CommonInfo.newsData);
				
				JSONArray jsonArray = jsonObject.getJSONArray("news");
				
				int numMonths = 0;
				String[] months = new String[jsonArray.length()];
				SimpleDateFormat monthFormat = new SimpleDateFormat(CommonInfo.yearMonthFormat);
				
				String previousMonth = "", itemMonth = "";
				for (int i=0; i<jsonArray.length(); i++) {
					itemMonth = monthFormat.format(new Date(Long.parseLong(jsonArray.getJSONObject(i).getString("date"))));
					
					if (!previousMonth.equals(itemMonth)) {
						previousMonth = itemMonth;
						months[numMonths] = previousMonth;
						numMonths ++;
					}
					
				}
				
				titles = new ClassTitle[numMonths];
				titlePositions = new int[numMonths];
				
				// The old panels were removed by message 204, so a fresh pool is built.
				newsPanels = new NewsPanel[Math.round(CommonInfo.screenHeight*1.0f/NewsPanel.getPanelHeight())+2]; 
				newsModels = new NewsModel[jsonArray.length()];

				for (int i=0; i<titles.length; i++) {
					final ClassTitle ct = new ClassTitle(News.this);
					ct.setTitle(months[i]);
					ct.setGroup(months[i]);

					titles[i] = ct;
					titlePositions[i] = 0;
					
					message = new Message();
					message.what = 101;
					message.obj = ct;
					handler.sendMessage(message);
				}
				
				SimpleDateFormat dayFormat = new SimpleDateFormat(CommonInfo.dateFormat);
				SimpleDateFormat groupFormat = new SimpleDateFormat(CommonInfo.yearMonthFormat);
				SimpleDateFormat timeFormat = new SimpleDateFormat(CommonInfo.timeFormat);

				for (int i=0; i<newsModels.length; i++) {
					final NewsModel nm = new NewsModel();
					nm.setDay(dayFormat.format(new Date(Long.parseLong(jsonArray.getJSONObject(i).getString("date")))));
					nm.setGroup(groupFormat.format(new Date(Long.parseLong(jsonArray.getJSONObject(i).getString("date")))));
					nm.setTitle(jsonArray.getJSONObject(i).getString("title"));
					nm.setContent(jsonArray.getJSONObject(i).getString("content"));
					nm.setTime(timeFormat.format(new Date(Long.parseLong(jsonArray.getJSONObject(i).getString("date")))));
					nm.setDate(jsonArray.getJSONObject(i).getString("date"));
					nm.setImageURL(jsonArray.getJSONObject(i).getString("img"));
					
					nm.setId(jsonArray.getJSONObject(i).getInt("id"));
					
					newsModels[i] = nm;
					
					JSONObject tempObject = new JSONObject();
	                tempObject.put("successful", true);
	                tempObject.put("item", jsonArray.getJSONObject(i));
	                DatabaseController.insertNewsDetail(CommonInfo.userId, jsonArray.getJSONObject(i).getInt("id"), tempObject.toString());
				}
				
				// Reset before 102 re-adds the top button, so it settles back to hidden.
				newLoading = 0;

				message = new Message();
				message.what = 102;
				handler.sendMessage(message);
				
				int hei = 0;
				for (int i=0; i<titles.length; i++) {
				
					AbsoluteLayout.LayoutParams alp = (AbsoluteLayout.LayoutParams) titles[i].getLayoutParams();
					alp.y = hei;
					titlePositions[i] = hei;
					
					hei += ClassTitle.getTitleHeight();
					
					for (int j=0; j<newsModels.length; j++) {
						if (newsModels[j].getGroup().equals(titles[i].getGroup())) {
							newsModels[j].setY(hei);
							
							hei += NewsPanel.getPanelHeight();
						}
					}
					
				}
				
				totalHeight = hei;
				
				// 203 attaches touch handling to the container, or shows no-data when the list is
				// empty, and removes the overlay; 205 then lifts the scroll lock.
				message = new Message();
				message.what = 203;
				handler.sendMessage(message);
				
				message = new Message();
				message.what = 205;
				handler.sendMessage(message);
	        } else {
				CommonInfo.showMessage(311, jsonString);
				
				Message message = new Message();
				message.what = 203;
				handler.sendMessage(message);
				
				message = new Message();
				message.what = 205;
				handler.sendMessage(message);
				newLoading = 0;
        	}
        } catch (Exception e) {
			CommonInfo.showMessage(311, jsonString);
			
			Message message = new Message();
			message.what = 203;
			handler.sendMessage(message);
			
			message = new Message();
			message.what = 205;
			handler.sendMessage(message);
			newLoading = 0;
        }
	}
	
	@Override
	public boolean onDown(MotionEvent e) {
		if (newsTimer != null) {
			newsTimer.cancel();
			newsTimer.purge();
			newsTimer = null;
		}
		panelMoveSpeed = 0;
		
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		if (panelMoveSpeed > 500f) {
			panelMoveSpeed = 500f;
		} else if (panelMoveSpeed < -500f) {
			panelMoveSpeed = -500f;
		}
		
		// Flings act only on the list; a fling on the navigation bar is handled by the snap
		// started in onTouch.
		switch (clickType) {
		case 2:
			if (newsTimer != null) {
				newsTimer.cancel();
				newsTimer.purge();
				newsTimer = null;
			}
			
			// Half the fling velocity, at most 500 either way, becomes the start speed, and a
			// 30 ms timer then lets moveNewsPanel decay it.
			panelMoveSpeed = Math.max(-500f, Math.min(500f, velocityY * 0.5f));
			
			final Handler panelHandler = new Handler() {
				public void handleMessage(Message msg) {
					moveNewsPanel();
				}
			};
			
			TimerTask task = new TimerTask() {
				public void run() {
					Message message = new Message();
					message.what = 0;
					panelHandler.sendMessage(message);
				}
			};
			
			newsTimer = new Timer(true);
			// Starts at once, then ticks every 30 ms until moveNewsPanel stops the timer near zero
			// speed.
			newsTimer.schedule(task, 0, 30);
			
			break;
		}

		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		
		switch (clickType) {
		// The speed is set to -12.5 times the finger movement so that one tick, after the 0.8
		// decay and the 0.1 step factor, moves the content exactly as far as the finger. For
		// example, distanceY 10 gives -125, which decays to -100 and becomes a step of -10.
		case 2:
			if (newsTimer != null) {
				newsTimer.cancel();
				newsTimer.purge();
				newsTimer = null;
			}

			// ACTION_DOWN zeroed the speed, so the first scroll event of a drag only sets it;
			// later events also move the list.
			if (panelMoveSpeed != 0) {
				panelMoveSpeed = -Math.round(distanceY) * 12.5f;
				moveNewsPanel();
			} else {
				panelMoveSpeed = -Math.round(distanceY) * 12.5f;
			}
			return false;
		case 1:
			// Drags the bar with the finger, keeping leftMargin between menuWidth and screenWidth
			// - (entries + 1) * menuWidth. With w 240 on a 720 px screen and five entries, that
			// range is 240 down to -720.
			if (menuTimer == null) {
				int speed = -Math.round(distanceX);
				
				RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) menuLayout.getLayoutParams();
				if (speed > 0) {
					if (rlp.leftMargin + speed > menuWidth) {
						speed = menuWidth - rlp.leftMargin;
					}
				} else if (speed < 0) {
					if (rlp.leftMargin + (menus.length + 1)*menuWidth + speed < CommonInfo.screenWidth) {
						speed = CommonInfo.screenWidth - (menus.length + 1)*menuWidth - rlp.leftMargin;
					}
				}
				
				rlp.leftMargin += speed;
				menuLayout.setLayoutParams(rlp);
			}
			return false;
		}
		
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		// A tap on a panel opens News2 with that item's id. NO_HISTORY keeps the detail page off
		// the back stack.
		if (touchedView.getClass().getName().equals("com.dradetia.classes.NewsPanel")) {
			NewsPanel p = (NewsPanel) touchedView;
			
			Intent intent = new Intent();
        	intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY); 
        	intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        	intent.setClass(News.this, News2.class);
        	
        	Bundle bundle = new Bundle();
        	bundle.putInt("NewsId", p.getNewsId());
        	
        	intent.putExtras(bundle);
        	startActivity(intent);
        	return false;
		}
		
		// A tap in the left third of the bar opens the entry just left of news: Media when it
		// exists, LifeClub otherwise.
		if (clickType == 1) {
			if (e.getX() < CommonInfo.screenWidth/3) {
				Intent intent = new Intent();
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT); 
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				
				if (CommonInfo.hasMediaData) {
					intent.setClass(News.this, Media.class);
				} else {
					intent.setClass(News.this, LifeClub.class);
				}
				startActivity(intent);
				return true;
			} else {
				return false;
			}
		}
		
		return false;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		touchedView = v;
		
		if (v.getId() == R.id.news_nav_container) {
			clickType = 1;
		} else if (v.getClass().getName().equals("com.dradetia.classes.ContentContainer")) {
			clickType = 2;
		}
		
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				panelMoveSpeed = 0;
				clickType = 0;
				
				if (newsTimer != null) {
					newsTimer.cancel();
					newsTimer.purge();
					newsTimer = null;
				}
				
				return mGestureDetector.onTouchEvent(event);
			case MotionEvent.ACTION_UP:
				switch (clickType) {
				case 1:
					if (menuTimer == null) {
						menus[currentMenuIndex].setTextColor(0xff999999);
						menus[currentMenuIndex].setTypeface(Typeface.createFromAsset(
								this.getAssets(), CommonInfo.getFontLight()));
						
						RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) menuLayout.getLayoutParams();
						// Picks the entry nearest the current margin: index = round(|leftMargin -
						// w| / w). For example, a margin of -2.4w gives 3.4, so index 3 and a
						// target of -3w + w = -2w. The timer then animates there through moveMenu.
						currentMenuIndex = Math.round(Math.abs(rlp.leftMargin - menuWidth)*1.0f / menuWidth);
						menuToPosition = (-currentMenuIndex) * menuWidth + menuWidth;
						menuPosition = rlp.leftMargin;
						
						menus[currentMenuIndex].setTextColor(0xffffffff);
						menus[currentMenuIndex].setTypeface(Typeface.createFromAsset(this.getAssets(), CommonInfo.getFontBold()));
						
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
							}
						};
						
						menuTimer = new Timer(true);
						menuTimer.schedule(menuTask, 0, 30);
					}
					return mGestureDetector.onTouchEvent(event);
				case 2:
					// calculate action
					AbsoluteLayout.LayoutParams alp = (AbsoluteLayout.LayoutParams) clickMoreBtn.getLayoutParams();
					// if over load more at bottom
					if (!moreLoading && newsTimer == null && clickMoreBtn.getParent() != null && alp.y <= newsContent.getSelfHeight() - clickMoreHeight) {
						CommonInfo.configText(clickMoreBtn, R.string.load_more);
						moreLoading = true;
						
						thread = new Thread() {
							public void run() {
								loadMore();
							}
						};
						thread.start();
					}
					
					// If the bottom button is at least partly shown, a speed of 1 sends the next
					// ticks into its settle branch.
					if (alp.y < newsContent.getSelfHeight()) {
						panelMoveSpeed = 1;
					}
					
					AbsoluteLayout.LayoutParams alp1 = (AbsoluteLayout.LayoutParams) clickNewBtn.getLayoutParams();
					// if over load new: the top button is wholly in view, as the release prompt says
					if (newLoading == 0 && newsTimer == null && alp1.y > 0) {
						CommonInfo.configText(clickNewBtn, R.string.load_more);
						newLoading = 1;
						
						thread = new Thread() {
							public void run() {
								loadNew();
							}
						};
						
						thread.start();
						// A negative speed sends the next ticks into the top button's settle
						// branch; a positive one does the same for the bottom button.
						panelMoveSpeed = -3;
					} else if (alp1.y > -clickMoreHeight) {
						panelMoveSpeed = -3;
					}

					// rebounce
					final Handler panelHandler = new Handler() {
						public void handleMessage(Message msg) {
							super.handleMessage(msg);
							moveNewsPanel();
						}
					};
					
					TimerTask task = new TimerTask() {
						public void run() {
							Message message = new Message();
							panelHandler.sendMessage(message);
						}
					};
					
					// Only one list animation may run at a time, so any earlier timer is cancelled
					// before this 30 ms timer starts.
					if (newsTimer != null) {
						newsTimer.cancel();
						newsTimer.purge();
						newsTimer = null;
					}
					
					newsTimer = new Timer(true);
					newsTimer.schedule(task, 0, 30);
					
					return mGestureDetector.onTouchEvent(event);
				default:
					return mGestureDetector.onTouchEvent(event);
				}
		}

		return mGestureDetector.onTouchEvent(event);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back asks for confirmation. Yes sets command to "close_app" and starts ParentPageManager
		// with CLEAR_TOP; returning true keeps the system from closing the page.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
			dialogBuilder.setMessage(CommonInfo.getText(R.string.exit_app));

			dialogBuilder.setPositiveButton(CommonInfo.getText(R.string.tc_yes), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();

					CommonInfo.command = "close_app";
			        
			        Intent intent = new Intent();
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 
					intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					intent.setClass(News.this, ParentPageManager.class);
					startActivity(intent);
				}
			});

			dialogBuilder.setNegativeButton(CommonInfo.getText(R.string.tc_cancel), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			
			dialogBuilder.show();
			
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}
}
