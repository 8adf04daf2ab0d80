/*
 * Shows a student's class reports as a scrolling list grouped under month titles, with a swipeable
 * nav strip on top that shows three menu slots at a time. Worker threads (init, loadMore, loadNew)
 * fetch the report JSON, build the ClassModel and ClassTitle arrays and their y positions, and
 * post numbered messages to handler, which makes every view change on the UI thread.
 * moveClassPanel is the single layout step: scroll events call it, and 30 ms Timers call it for
 * flings and spring-backs. Each step recycles a small pool of ClassPanel views over the models,
 * pins month titles at the top, and moves the pull-down header and pull-up footer. loadMore and
 * loadNew replace the shared arrays while holding the object's lock, which moveClassPanel also
 * takes. Messages sent from one thread are handled in send order, and the load paths rely on that
 * order.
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

public class MyClass extends Activity implements View.OnTouchListener, GestureDetector.OnGestureListener {
	/**
	 * Last view passed to onTouch; onSingleTapUp reads it to tell whether a class panel was
	 * tapped.
	 */
	private View touchedView;
	/**
	 * Set on every touch event: 1 for the nav container, 2 for the content container, -100 for any
	 * other view, class panels included. -100 matches no case in the gesture switches, so such
	 * touches only stop motion on down and are acted on by the tap branch.
	 */
	private int clickType = 0;
	/**
	 * One model per report, in server order, each holding its own y and the panel it borrows;
	 * stays null until a list has been parsed.
	 */
	private ClassModel[] classModels;
	/**
	 * Parallel to titlePositions, one title per run of reports in the same month.
	 */
	private ClassTitle[] titles;
	/**
	 * Summed height of titles and panels; compared with the container height to choose which edge
	 * clamp moveClassPanel applies.
	 */
	private int totalHeight;
	/**
	 * Drives moveClassPanel every 30 ms during a fling or spring-back; moveClassPanel also tests
	 * it for null to tell a timer tick from a finger-driven move.
	 */
	private Timer classTimer;
	private TextView homeMenu, classMenu, clubMenu, newsMenu, clickMoreBtn, clickNewBtn, mediaMenu;
	private RelativeLayout menuContainer;
	private LinearLayout menuLayout;
	/**
	 * Nav labels in on-screen order: four or five entries depending on hasMediaData, with index 1
	 * always the class menu.
	 */
	private TextView[] menus;
	/**
	 * Unclamped title y values that go negative as the list scrolls up; titles are drawn at the
	 * larger of this and 0.
	 */
	private int[] titlePositions;
	private GestureDetector mGestureDetector;
	/**
	 * Signed velocity; each moveClassPanel step decays it by 0.8 and moves content by a tenth of
	 * it, positive moving content down.
	 */
	private float panelMoveSpeed;
	/**
	 * Refreshes the notification count; it exists only between initComplete or onResume and
	 * onPause.
	 */
	private Timer fTimer;
	private ContentContainer classContent;
	private LoadingInfo loadingInfo;
	/**
	 * moveClassPanel does nothing while this is false; loadNew clears it while it replaces the
	 * arrays and message 205 sets it again.
	 */
	private boolean canMove;
	/**
	 * True until initComplete runs; onResume skips its refresh while it is set, because onCreate's
	 * thread is still loading.
	 */
	private boolean firstRun;
	// True from onPause to onResume: a load that ends then leaves the count timer to onResume.
	private boolean paused;
	private Timer menuTimer;
	/**
	 * menuWidth is a third of the screen; currentMenuIndex is the menu in the middle slot;
	 * menuToPosition is the target left margin of the strip.
	 */
	private int menuWidth, currentMenuIndex, menuToPosition;
	/**
	 * Fractional strip position that moveMenu halves toward menuToPosition; the layout receives it
	 * rounded.
	 */
	private double menuPosition;
	private TextView numNewData;
	/**
	 * Recycled panel views, a few more than fit on screen; each one is either available or lent to
	 * one model.
	 */
	private ClassPanel[] classPanels;
	/**
	 * Full-page overlay that exists only while the menu snap animation runs.
	 */
	private View blankView;
	/**
	 * True from the footer release until loadMore ends; it blocks a second request and changes the
	 * footer's spring target.
	 */
	private boolean moreLoading;
	private Thread thread;
	/**
	 * clickMoreHeight is the height of both footer and header. newLoading is 0 when idle, 1 once
	 * the UI thread starts a refresh, and 2 while loadNew runs.
	 */
	private int clickMoreHeight, newLoading;
	private Tracker tracker;
	
	private NotificationPanel notificationMenu;
	private GoogleAnalytics mGaInstance;
	private JSONObject jsonObject;
	private String jsonString;
	private Handler handler;
	private Timer rTimer;
	private SettingsMenu settingsMenu;
 
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CommonInfo.currentActivity = this;
		setContentView(R.layout.my_class);
		CommonInfo.checkScreenDimension(this);
		firstRun = true;
		mGaInstance = GoogleAnalytics.getInstance(this);
		tracker = mGaInstance.getTracker("UA-XXXXXXXX-X");
		tracker.sendEvent("My Class", "My Class",
		CommonInfo.AnalyticLabel, 0L);
		
		// 50 dp in pixels, e.g. density 2.0 gives 100 px; the pull thresholds in moveClassPanel
		// and onTouch are measured in this unit.
		clickMoreHeight = Math.round(50 * CommonInfo.screenDensity);
		clickMoreBtn = new TextView(this);
		clickMoreBtn.setTypeface(Typeface.createFromAsset(getAssets(), CommonInfo.getFontBold()));
		clickMoreBtn.setTextSize(16);
		clickMoreBtn.setTextColor(0xff333333);
		clickMoreBtn.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		CommonInfo.configText(clickMoreBtn, R.string.pull_up_load);
		// The footer starts at y 0; every moveClassPanel step moves it under the last panel.
		AbsoluteLayout.LayoutParams p0 = new AbsoluteLayout.LayoutParams(AbsoluteLayout.LayoutParams.MATCH_PARENT, clickMoreHeight, 0, 0);
		clickMoreBtn.setLayoutParams(p0);
		moreLoading = false;

		clickNewBtn = new TextView(this);
		clickNewBtn.setTypeface(Typeface.createFromAsset(getAssets(), CommonInfo.getFontBold()));
		clickNewBtn.setTextSize(16);
		clickNewBtn.setTextColor(0xff333333);
		clickNewBtn.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		CommonInfo.configText(clickNewBtn, R.string.pull_down_load);
		// The header starts one height above the top, out of view, and pulling the content down
		// brings it in.
		AbsoluteLayout.LayoutParams p1 = new AbsoluteLayout.LayoutParams(AbsoluteLayout.LayoutParams.MATCH_PARENT, clickMoreHeight, 0, -clickMoreHeight);
		clickNewBtn.setLayoutParams(p1);
		newLoading = 0;
		
		// The loading indicator covers the page until initComplete or message 203 removes it.
		loadingInfo = new LoadingInfo(this, false);
		((RelativeLayout)findViewById(R.id.class_page)).addView(loadingInfo);
		menuContainer = (RelativeLayout) findViewById(R.id.class_nav_container);
		classContent = new ContentContainer(this);
		// Content stays hidden until initComplete, so panels appear only after their positions are
		// set.
		classContent.setVisibility(View.INVISIBLE);
		((LinearLayout)findViewById(R.id.class_container)).addView(classContent);
		canMove = true;
		TextView userName = (TextView) findViewById(R.id.class_user_name);
		userName.setText(CommonInfo.userName);
		userName.setTypeface(Typeface.createFromAsset(getAssets(), CommonInfo.getFontLight()));
		initMenuPanel();
		mGestureDetector = new GestureDetector(this);
		// Nav strip touches go to onTouch and from there to the gesture detector; being long
		// clickable keeps the container receiving the rest of each gesture after the down event.
		menuContainer.setOnTouchListener(this);
		menuContainer.setLongClickable(true);
		
		// Built on the UI thread in onCreate, so every message posted from the worker threads runs
		// there.
		handler = new Handler() {
			public void handleMessage(Message m) {
				super.handleMessage(m);
				switch (m.what) {
				case 0:
					// Exceptions from initInfo are dropped, so a failed label keeps its old text.
					try {
						// setup info
						initInfo();
					} catch (Exception e) {
					}
					break;
				case 11:
					// init class content
					initComplete();
					break;
				case 101:
					// add title
					ClassTitle title = (ClassTitle) m.obj;
					classContent.addView(title);
					break;
				case 102:
					// 204 removes every view, so the header is re-added at its hidden position on
					// each rebuild.
					classContent.addView(clickNewBtn);
					AbsoluteLayout.LayoutParams p1 = new AbsoluteLayout.LayoutParams(AbsoluteLayout.LayoutParams.MATCH_PARENT, clickMoreHeight, 0, -clickMoreHeight);
					clickNewBtn.setLayoutParams(p1);
					for (int i = 0; i < classPanels.length; i++) {
						ClassPanel cp = new ClassPanel(MyClass.this);
						classPanels[i] = cp;
						// Inserting at index 0 draws panels beneath titles and header, so a pinned
						// month title covers panels scrolling under it. Each panel starts
						// invisible and available until moveClassPanel lends it out.
						classContent.addView(classPanels[i], 0);
						classPanels[i].setVisibility(View.INVISIBLE);
						classPanels[i].setAvailable();
						classPanels[i].setOnTouchListener(MyClass.this);
						classPanels[i].setLongClickable(true);
					}
					// Only a page that reached maxNumClass reports gets the pull-up footer; a
					// shorter first page has none.
					if (classModels.length >= CommonInfo.maxNumClass) {
						classContent.addView(clickMoreBtn);
					}
					break;
				case 202:
					// show more class
					if (classTimer != null) {
						classTimer.cancel();
						classTimer.purge();
						classTimer = null;
					}
					panelMoveSpeed = 0;
					moveClassPanel();
					break;
				case 203:
					//show load class; an empty list shows the no-data page, as a failed one does
					if (classModels != null && classModels.length > 0) {
						panelMoveSpeed = 0;
						moveClassPanel();
						classContent.setOnTouchListener(MyClass.this);
						classContent.setLongClickable(true);
					} else {
						classContent.addView(new PageInfo(MyClass.this, R.string.no_data));
					}
					((RelativeLayout)findViewById(R.id.class_page)).removeView(loadingInfo);
					break;
				case 204:
					// Empties the list before loadNew's titles (101) and panels (102) arrive.
					classContent.removeAllViews();
					((RelativeLayout)findViewById(R.id.class_page)).addView(loadingInfo);
					break;
				case 205:
					canMove = true;
					break;
				}
			}
		};
	
		// Loading does network I/O, which Android does not allow on the main thread; every view
		// change it needs goes through handler.
		thread = new Thread() {
			@Override
			public void run() {
				init();
			}
		};
		thread.start();
	}

	// Menu
	private void initMenuPanel() {
		// The array size follows the media flag, so news sits at index 3 without media and at
		// index 4 with it.
		if (CommonInfo.hasMediaData) {
			menus = new TextView[5];
		} else {
			menus = new TextView[4];
		}
		menuLayout = (LinearLayout)findViewById(R.id.class_nav_menus);
		
		//Home Menu
		homeMenu = (TextView) findViewById(R.id.class_nav_home);
		homeMenu.setTextColor(0xff999999);
		homeMenu.setTypeface(Typeface.createFromAsset(getAssets(), CommonInfo.getFontLight()));
		menus[0] = homeMenu;
		
		//Class Menu
		classMenu = (TextView) findViewById(R.id.class_nav_class);
		classMenu.setTextColor(0xff999999);
		classMenu.setTypeface(Typeface.createFromAsset(getAssets(), CommonInfo.getFontBold()));
		menus[1] = classMenu;
		
		//Club Menu
		clubMenu = (TextView) findViewById(R.id.class_nav_club);
		clubMenu.setTextColor(0xff999999);
		clubMenu.setTypeface(Typeface.createFromAsset(getAssets(), CommonInfo.getFontLight()));
		menus[2] = clubMenu;
		
		//Media Menu
		mediaMenu = (TextView)findViewById(R.id.class_nav_media);
		if (CommonInfo.hasMediaData) {
			mediaMenu.setTextColor(0xff999999);
			mediaMenu.setTypeface(Typeface.createFromAsset(getAssets(), CommonInfo.getFontLight()));
			menus[3] = mediaMenu;
		} else {
			// Without media data the label leaves the layout, so the strip holds four labels.
			menuLayout.removeView(mediaMenu);
		}
		
		//News Menu
		newsMenu = (TextView) findViewById(R.id.class_nav_news);
		newsMenu.setTextColor(0xff999999);
		newsMenu.setTypeface(Typeface.createFromAsset(getAssets(), CommonInfo.getFontLight()));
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
		// Each label takes a third of the screen, so three are visible at once, e.g. 1080 px gives
		// 360 px per label.
		menuWidth = Math.round(CommonInfo.screenWidth / 3f);
		LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(menuWidth, LinearLayout.LayoutParams.MATCH_PARENT);
		homeMenu.setLayoutParams(p);
		classMenu.setTextColor(0xffffffff);
		clubMenu.setLayoutParams(p);
		classMenu.setLayoutParams(p);
		if (CommonInfo.hasMediaData) {
			mediaMenu.setLayoutParams(p);
		}
		newsMenu.setLayoutParams(p);
		RelativeLayout.LayoutParams p1 = (RelativeLayout.LayoutParams) menuLayout.getLayoutParams();
		// The target margin for index i is menuWidth - i * menuWidth, so margin 0 puts index 1,
		// the class menu, in the middle slot.
		currentMenuIndex = 1;
		p1.leftMargin = 0;
	}
	
	private void initInfo() throws Exception {
		TextView creditsText = (TextView) findViewById(R.id.class_available_credits);
		creditsText.setTypeface(Typeface.createFromAsset(getAssets(), CommonInfo.getFontBold()));
		creditsText.setText(CommonInfo.credits + " Cr.");
		
		numNewData = (TextView) findViewById(R.id.class_notifications);
		numNewData.setTypeface(Typeface.createFromAsset(getAssets(), CommonInfo.getFontLight()));
		// The unread count is the sum of three lengths; errors go to the caller, which drops them.
		numNewData.setText("" + (CommonInfo.newClasses.length() + CommonInfo.newLifeClubs.length() +
				CommonInfo.newNews.length()));
	}
	
	private void init() {
		//show credits and notifications
		Message m = new Message();
		// Sent first so credits and count show while the list loads.
		m.what = 0;
		handler.sendMessage(m);
		boolean getData = false, dataAvailable = true;
		String data = DatabaseController.getClassList(CommonInfo.userId, false);
		if (!data.equals("dataNotFound")) {
			try {
				JSONObject j = new JSONObject(data);
				if (!j.getBoolean("successful")) {
					dataAvailable = false;
				}
			} catch (Exception e) {
				dataAvailable = false;
			}
		}
		
		data = "dataNotFound";
		if (data.equals("dataNotAvailable") || data.equals("dataNotFound") || !dataAvailable) {
			//get from server
			String from = "0" + CommonInfo.getTimeZone();
			String to = new Date().getTime() + CommonInfo.getTimeZone();
			String url = CommonInfo.serverURL + "/" + CommonInfo.classURL + "studentid=" + CommonInfo.userId
					+ "&courseid=" + CommonInfo.courseId + "&coursetype=" + CommonInfo.courseType
					+ "&levelcode=" + CommonInfo.courseLevel + "&countrycode=" + CommonInfo.country
					+ "&datefrom=" + from + "&dateto=" + to + "&maxClassReports=" + CommonInfo.maxNumClass;
			Log.i("tag", "my class url: " + url);
            
			String response = HttpController.getJsonData(url);
			Log.i("tag", "my class data: " + response);
			// An empty response shows message 411 and leaves classData empty, which ends in the
			// no-data page.
			if (response.equals("")) {
				CommonInfo.showMessage(411, response);
				CommonInfo.classData = "";
			} else {
				try {
					JSONObject j = new JSONObject(response);
					// Only a successful reply with at least one report sets getData; an empty
					// report list, a false flag or an unparsable body leaves classData empty.
					if (j.getBoolean("successful")) {
						CommonInfo.classData = response;
						JSONObject j1 = new JSONObject(response);
						JSONArray ja = j1.getJSONArray("reports");
						if (ja.length() == 0) {
							CommonInfo.classData = "";
						} else {
							getData = true;
						}
					} else {
						CommonInfo.showMessage(412, response);
						CommonInfo.classData = "";
					}
				} catch (Exception e) {
					CommonInfo.showMessage(412, response);
					CommonInfo.classData = "";
				}
			}
		}
		
		//save to database
		if (getData) {
			// JSON reads "\/" and "/" as the same character, so only the stored text changes, not
			// the parsed values.
			CommonInfo.classData = CommonInfo.classData.replace("\\/", "/");
			DatabaseController.insertClassList(CommonInfo.userId, CommonInfo.classData);
		} else if (data.equals("dataNotAvailable")) {
			CommonInfo.classData = DatabaseController.getClassList(CommonInfo.userId, false);
		}
		
		//show class info
		if (!CommonInfo.classData.equals("")) {
			int y;
			try {
				JSONObject j = new JSONObject(CommonInfo.classData);
				if (!j.getBoolean("successful")) {
					//show info
					CommonInfo.showMessage(212, CommonInfo.classData);
					Message m1 = new Message();
					m1.what = 11;
					handler.sendMessage(m1);
					return;
				}
				JSONArray ja = j.getJSONArray("reports");
				if (ja.length() == 0) {
					//show info
					Message m1 = new Message();
					m1.what = 11;
					handler.sendMessage(m1);
					return;
				}
				
				//get titles
				int num = 0;
				String date = "";
				String[] titleDates = new String[ja.length()];
				SimpleDateFormat monthFormat = new SimpleDateFormat(CommonInfo.yearMonthFormat);
				String strDate;
				for (int i = 0; i < ja.length(); i++) {
					strDate = monthFormat.format(new Date(Long.parseLong(ja.getJSONObject(i).getString("date"))));
					if (!date.equals(strDate)) {
						date = strDate;
						titleDates[num++] = strDate;
					}
				}
				titles = new ClassTitle[num];
				titlePositions = new int[num];
				
				//panels
				int numPanels = Math.round(CommonInfo.screenHeight * 1f / ClassPanel.getPanelHeight()) + 2;
				classPanels = new ClassPanel[numPanels];
				classModels = new ClassModel[ja.length()];
				//initialize the title
				for (int i = 0; i < titles.length; i++) {
					ClassTitle ct = new ClassTitle(this);
					ct.setTitle(titleDates[i]);
					ct.setGroup(titleDates[i]);
					titles[i] = ct;
					titlePositions[i] = 0;
					
					//show title
					Message m1 = new Message();
					m1.what = 101;
					m1.obj = ct;
					handler.sendMessage(m1);
				}
                
				//class model
				SimpleDateFormat dayFormat = new SimpleDateFormat(CommonInfo.dateFormat);
				SimpleDateFormat groupFormat = new SimpleDateFormat(CommonInfo.yearMonthFormat);
				SimpleDateFormat timeFormat = new SimpleDateFormat(CommonInfo.timeFormat);
				for (int i = 0; i < classModels.length; i++) {
					JSONObject jo = ja.getJSONObject(i);
					ClassModel cm = new ClassModel();
					cm.setGroup(groupFormat.format(new Date(Long.parseLong(jo.getString("date")))));
					cm.setDate(jo.getString("date"));
					cm.setDay(dayFormat.format(new Date(Long.parseLong(jo.getString("date")))));
					cm.setTickIcon1(jo.getInt("attendancestatus"));
					cm.setTickIcon2(jo.getInt("homeworkstatus"));
					cm.setTitle(jo.getString("name"));
					cm.setType(jo.getString("type"));
					// The homework text comes from the first firsthomework entry; a missing, null
					// or empty array gives "" for both fields. Detail is required, since getString
					// throws and the whole load falls to the catch, while HomeworkType is
					// optional.
					if (jo.has("firsthomework")) {
						if (jo.isNull("firsthomework")) {
							cm.setDescription("");
							cm.setDescriptionTitle("");
						} else {
							if (jo.getJSONArray("firsthomework").length() > 0) {
								cm.setDescription(jo.getJSONArray("firsthomework").getJSONObject(0).getString("Detail"));
								cm.setDescriptionTitle(jo.getJSONArray("firsthomework").getJSONObject(0).optString("HomeworkType"));
							} else {
								cm.setDescription("");
								cm.setDescriptionTitle("");
							}
						}
					} else {
						cm.setDescription("");
						cm.setDescriptionTitle("");
					}
					if (jo.has("number")) {
						// lessonIndex is only set when the report has a number field.
						cm.setLessonIndex(jo.getInt("number"));
					}
					cm.setCoverImg(jo.getString("coverimg"));
					cm.setId(jo.getInt("lid"));
					classModels[i] = cm;
				}
				
				Message m1 = new Message();
				// 102 is sent before positions are computed, but the positions are finished before
				// 11 is sent, so initComplete sees both the panels and the positions.
				m1.what = 102;
				handler.sendMessage(m1);
				y = 0;
			} catch (Exception e) {
				// Any parse or number error lands here; positioning is skipped and message 11 ends
				// the loading.
				Message m1 = new Message();
				m1.what = 11;
				handler.sendMessage(m1);
				return;
			}
				
			//assign position
			for (int i = 0; i < titles.length; i++) {
				AbsoluteLayout.LayoutParams p = (AbsoluteLayout.LayoutParams) titles[i].getLayoutParams();
				p.y = y;
				titlePositions[i] = y;
				y += ClassTitle.getTitleHeight();
				for (int j = 0; j < classModels.length; j++) {
					if (classModels[j].getGroup().equals(titles[i].getGroup())) {
						classModels[j].setY(y);
						y += ClassPanel.getPanelHeight();
					}
				}
			}
			totalHeight = y;
		}
		
		//finish initialization
		Message m1 = new Message();
		// Also reached when classData is empty, which leaves classModels null.
		m1.what = 11;
		handler.sendMessage(m1);
	}

	private void initComplete() {
		((RelativeLayout)findViewById(R.id.class_page)).removeView(loadingInfo);
		classContent.setVisibility(View.VISIBLE);
		//show elements
		if (classModels != null) {
			// The first layout at speed 0 lends panels to the models inside the visible band.
			moveClassPanel();
			classContent.setOnTouchListener(this);
			classContent.setLongClickable(true);
		} else {
			classContent.addView(new PageInfo(this, R.string.no_data));
		}
		settingsMenu = null;
		LinearLayout settingsBtn = (LinearLayout)findViewById(R.id.class_settings);
		// Each click adds a new SettingsMenu overlay to the page and keeps a reference to it.
		settingsBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				RelativeLayout page = (RelativeLayout) findViewById(R.id.class_page);
				settingsMenu = new SettingsMenu(MyClass.this);
				page.addView(settingsMenu);
			}
		});
		notificationMenu = null;
		numNewData.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				RelativeLayout page = (RelativeLayout) findViewById(R.id.class_page);
				notificationMenu = new NotificationPanel(MyClass.this, false);
				page.addView(notificationMenu);
			}
		});
		firstRun = false;
		// not while paused: onResume starts it then
		if (fTimer == null && !paused) {
			// Built on the UI thread, so ticks from the timer thread update the label there.
			Handler handler = new Handler() {
				public void handleMessage(Message m) {
					numNewData.setText("" + (CommonInfo.newClasses.length() + CommonInfo.newLifeClubs.length() +
							CommonInfo.newNews.length()));
				}
			};
			
			TimerTask task = new TimerTask() {
				@Override
				public void run() {
					Message m = new Message();
					handler.sendMessage(m);
				}
			};

			fTimer = new Timer(true);
			// Runs on a daemon timer: the first tick fires at once, then one every checkNewDataGap
			// ms.
			fTimer.schedule(task, 0, CommonInfo.checkNewDataGap);
		}
	}
	
	/**
	 * One step of scroll physics and layout: it works out a pixel step from panelMoveSpeed, lets
	 * the footer, header or list edges override it, then recycles panels and moves every model,
	 * title, header and footer by it.
	 */
	private synchronized void moveClassPanel() {
		boolean reCalculate = true;
		if (canMove) {
			panelMoveSpeed *= 0.8;
			// e.g. panelMoveSpeed 500 decays to 400, giving a step of 40 px.
			int speed = Math.round((float) (panelMoveSpeed * 0.1));
			AbsoluteLayout.LayoutParams p = (AbsoluteLayout.LayoutParams) clickMoreBtn.getLayoutParams();
			// This branch applies while the footer is attached and its top, after the step, is
			// above the container bottom, i.e. it is in view.
			if (clickMoreBtn.getParent() != null && p.y + speed < classContent.getSelfHeight()) {
				if (panelMoveSpeed < 0) {
					// Overscroll limit: the footer top rises no higher than two heights above the
					// bottom, e.g. bottom 1000 and height 100 keep it at or below 800.
					if (p.y + speed < classContent.getSelfHeight() - clickMoreHeight * 2) {
						speed = classContent.getSelfHeight() - clickMoreHeight * 2 - p.y;
					}
					if (!moreLoading) {
						// The release label shows once the footer is wholly in view, which matches
						// the release test in onTouch.
						if (p.y + speed < classContent.getSelfHeight() - clickMoreHeight) {
							CommonInfo.configText(clickMoreBtn, R.string.release_load);
						} else {
							CommonInfo.configText(clickMoreBtn, R.string.pull_up_load);
						}
					}
					// During a timer tick a small upward step (above -2 px) turns into speed 1, so
					// the next ticks take the spring-back branch below.
					if (speed > -2 && classTimer != null) {
						panelMoveSpeed = 1;
					}
					reCalculate = false;
				} else if (panelMoveSpeed >= 0) {
					// Without a timer the move is finger-driven, and a second decay adds drag: a
					// finger dy of 10 gives speed 125, then 100, then 80, so the content moves 8
					// px.
					if (classTimer == null) {
						panelMoveSpeed *= 0.8;
						speed = Math.round((float) (panelMoveSpeed * 0.1));
						if (!moreLoading) {
							if (p.y + speed < classContent.getSelfHeight() - clickMoreHeight) {
								CommonInfo.configText(clickMoreBtn, R.string.release_load);
							} else {
								CommonInfo.configText(clickMoreBtn, R.string.pull_up_load);
							}
						}
						reCalculate = false;
					} else {
						if (!moreLoading) {
							// Spring-back covers a fifth of the distance each tick: to just below
							// the bottom when idle, or to leave the footer fully shown while
							// loading. E.g. bottom 1000 and top 900 give (1002 - 900) / 5 = 20 px.
							speed = Math.round((classContent.getSelfHeight() + 2 - p.y) / 5f);
						} else {
							speed = Math.round((classContent.getSelfHeight() - clickMoreHeight - p.y) / 5f);
						}
						reCalculate = false;
					}
				}
			}
			// The header branch runs after the footer's, so its step replaces the footer's step
			// whenever any part of the header is in view.
			p = (AbsoluteLayout.LayoutParams) clickNewBtn.getLayoutParams();
			if (p.y + clickMoreHeight > 0) {
				if (panelMoveSpeed > 0) {
					if (p.y + speed > clickMoreHeight) {
						// The header top goes no lower than one header height below the container
						// top.
						speed = clickMoreHeight - p.y;
					}
					if (newLoading == 0) {
						// The release label shows once the header top passes 0, i.e. it is wholly
						// in view.
						if (p.y + speed > 0) {
							CommonInfo.configText(clickNewBtn, R.string.release_load);
						} else {
							CommonInfo.configText(clickNewBtn, R.string.pull_down_load);
						}
					}
					// Same as the footer: a small downward step during a timer tick flips the
					// speed to -1 so the header springs back.
					if (speed < 2 && classTimer != null) {
						panelMoveSpeed = -1;
					}
					reCalculate = false;
				} else if (panelMoveSpeed <= 0) {
					if (classTimer == null) {
						panelMoveSpeed *= 0.8;
						speed = Math.round((float) (panelMoveSpeed * 0.1));
						if (newLoading == 0) {
							if (p.y + speed > 0) {
								CommonInfo.configText(clickNewBtn, R.string.release_load);
							} else {
								CommonInfo.configText(clickNewBtn, R.string.pull_down_load);
							}
						}
						reCalculate = false;
					} else {
						if (newLoading == 0) {
							// When idle the target is -clickMoreHeight, which hides the header;
							// while loadNew runs it is 0, which keeps it shown. Within 2 px it
							// snaps and stops the timer, otherwise it moves a fifth of the gap,
							// e.g. y -40 with height 100 gives (-100 + 40) / 5 = -12.
							if (Math.abs(-clickMoreHeight - p.y) <= 2) {
								speed = Math.round(-clickMoreHeight - p.y);
								if (classTimer != null) {
									classTimer.cancel();
									classTimer.purge();
									classTimer = null;
								}
							} else {
								speed = Math.round((-clickMoreHeight - p.y) / 5f);
							}
						} else {
							if (Math.abs(0 - p.y) <= 2) {
								speed = Math.round(0 - p.y);
								if (classTimer != null) {
									classTimer.cancel();
									classTimer.purge();
									classTimer = null;
								}
							} else {
								speed = Math.round((0 - p.y) / 5f);
							}
						}
						reCalculate = false;
					}
				}
			}
			// Runs only when neither the header nor the footer took over the step.
			if (reCalculate) {
				// A speed of 1 or less ends a fling and stops its timer.
				if (Math.abs(panelMoveSpeed) <= 1) {
					panelMoveSpeed = 0;
					if (classTimer != null) {
						classTimer.cancel();
						classTimer.purge();
						classTimer = null;
					}
				}
				// Recomputed from the possibly zeroed speed, replacing any earlier step.
				speed = Math.round((float) (panelMoveSpeed * 0.1));
				
				//adjust the top & bottom
				if (totalHeight <= classContent.getSelfHeight() && classModels.length > 0 && classModels[0].getY() + speed < ClassTitle.getTitleHeight()) {
					speed = ClassTitle.getTitleHeight() - classModels[0].getY();
				} else if (totalHeight > classContent.getSelfHeight() && classModels[classModels.length - 1].getY() + ClassPanel.getPanelHeight() + speed < classContent.getSelfHeight()) {
					speed = classContent.getSelfHeight() - classModels[classModels.length - 1].getY() - ClassPanel.getPanelHeight();
				}
			}
			
			//for easy refer
			ClassPanel cp;
			int y;
			// Panels are freed before any are lent, so panels leaving the band can be reused in
			// the same step. A panel is freed when its moved position lies wholly below the
			// container or above the title band.
			for (int i = 0; i < classPanels.length; i++) {
				cp = classPanels[i];
				y = cp.getPosition();
				if (y + speed > classContent.getSelfHeight() || ClassPanel.getPanelHeight() + y + speed < ClassTitle.getTitleHeight()) {
					cp.setAvailable();
					cp.setVisibility(View.INVISIBLE);
				}
			}
			// Models inside the band borrow the first available panel; if none is free the model
			// stays without one for this step. setRelativeY gets the step for every model, in view
			// or not.
			for (int i = 0; i < classModels.length; i++) {
				y = classModels[i].getY();
				if (y + speed <= classContent.getSelfHeight() && ClassPanel.getPanelHeight() + y + speed >= ClassTitle.getTitleHeight()) {
					if (classModels[i].getPanel() == null) {
						for (int j = 0; j < classPanels.length; j++) {
							if (classPanels[j].isAvailable()) {
								classPanels[j].setUnavailable();
								classModels[i].setPanel(classPanels[j]);
								classPanels[j].setVisibility(View.VISIBLE);
								break;
							}
						}
					}
				} else {
					classModels[i].removePanel();
				}
				classModels[i].setRelativeY(speed);
			}
			//group title
			for (int i = 0; i < titles.length; i++) {
				if (titles[i] != null) {
					// Positions keep accumulating, but a title that scrolls past the top is drawn
					// at 0. Titles added later are drawn above, so the next month's title slides
					// over the pinned one.
					titlePositions[i] += speed;
					if (titlePositions[i] < 0) {
						titles[i].setPosition(0, 0);
					} else {
						titles[i].setPosition(0, titlePositions[i]);
					}
				}
			}
			p = (AbsoluteLayout.LayoutParams) clickMoreBtn.getLayoutParams();
			if (classModels.length > 0) {
				// The footer follows the last model's updated y instead of taking the step
				// directly.
				p.y = classModels[classModels.length - 1].getY() + ClassPanel.getPanelHeight();
			}
			clickMoreBtn.setLayoutParams(p);
			p = (AbsoluteLayout.LayoutParams) clickNewBtn.getLayoutParams();
			// The header has no model to follow, so it moves by the step.
			p.y += speed;
			clickNewBtn.setLayoutParams(p);
		}
	}
	
	private void loadMore() {
		moreLoading = true;
		String from = "0" + CommonInfo.getTimeZone();
		// The upper bound is the last shown report's date minus 1 ms, which leaves that report's
		// own time outside the range.
		String to = classModels[classModels.length - 1].getDate();
		long t = Long.parseLong(to);
		t -= 1l;
		to = t + CommonInfo.getTimeZone();
		String url = CommonInfo.serverURL + CommonInfo.classURL + "studentid=" + CommonInfo.userId
				+ "&courseid=" + CommonInfo.courseId + "&coursetype=" + CommonInfo.courseType
				+ "&levelcode=" + CommonInfo.courseLevel + "&countrycode=" + CommonInfo.country
				+ "&datefrom=" + from + "&dateto=" + to + "&maxClassReports=" + CommonInfo.maxNumClass;
		String data = HttpController.getJsonData(url);
		// On an empty response moreLoading is reset, so the next release can try again.
		if (data.equals("")) {
			Message m1 = new Message();
			m1.what = 201;
			handler.sendMessage(m1);
			CommonInfo.showMessage(311, data);
			moreLoading = false;
			return;
		}
		try {
			JSONObject j = new JSONObject(data);
			if (j.getBoolean("successful")) {
				JSONArray ja = j.getJSONArray("reports");
				if (ja.length() < CommonInfo.maxNumClass) {
					Message m1 = new Message();
					m1.what = 201;
					handler.sendMessage(m1);
				}
				//get titles
				int num = 0;
				String date;
				String[] titleDates = new String[ja.length()];
				SimpleDateFormat monthFormat = new SimpleDateFormat(CommonInfo.yearMonthFormat);
				// The month run starts from the last shown report's month, so new reports in that
				// month add no title and join its group.
				date = classModels[classModels.length - 1].getDate();
				date = monthFormat.format(new Date(Long.parseLong(date)));
				String strDate;
				for (int i = 0; i < ja.length(); i++) {
					strDate = monthFormat.format(new Date(Long.parseLong(ja.getJSONObject(i).getString("date"))));
					if (!date.equals(strDate)) {
						date = strDate;
						titleDates[num++] = strDate;
					}
				}
				ClassTitle[] newTitles = new ClassTitle[num];
				int[] newTitlePositions = new int[num];
				
				//initialize the title
				for (int i = 0; i < newTitles.length; i++) {
					ClassTitle ct = new ClassTitle(this);
					ct.setTitle(titleDates[i]);
					ct.setGroup(titleDates[i]);
					newTitles[i] = ct;
					newTitlePositions[i] = 0;
					
					//show title
					Message m1 = new Message();
					m1.what = 101;
					m1.obj = ct;
					handler.sendMessage(m1);
				}
                
				//class model
				ClassModel[] newModels = new ClassModel[ja.length()];
				SimpleDateFormat dayFormat = new SimpleDateFormat(CommonInfo.dateFormat);
				SimpleDateFormat groupFormat = new SimpleDateFormat(CommonInfo.yearMonthFormat);
				SimpleDateFormat timeFormat = new SimpleDateFormat(CommonInfo.timeFormat);
				for (int i = 0; i < ja.length(); i++) {
					ClassModel cm = new ClassModel();
					cm.setGroup(groupFormat.format(new Date(Long.parseLong(ja.getJSONObject(i).getString("date")))));
					cm.setDate(ja.getJSONObject(i).getString("date"));
					cm.setDay(dayFormat.format(new Date(Long.parseLong(ja.getJSONObject(i).getString("date")))));
					cm.setTickIcon1(ja.getJSONObject(i).getInt("attendancestatus"));
					cm.setTickIcon2(ja.getJSONObject(i).getInt("homeworkstatus"));
					cm.setTitle(ja.getJSONObject(i).getString("name"));
					cm.setType(ja.getJSONObject(i).getString("type"));
					if (ja.getJSONObject(i).has("firsthomework")) {
						if (ja.getJSONObject(i).isNull("firsthomework")) {
							cm.setDescription("");
							cm.setDescriptionTitle("");
						} else {
							if (ja.getJSONObject(i).getJSONArray("firsthomework").length() > 0) {
								cm.setDescription(ja.getJSONObject(i).getJSONArray("firsthomework").getJSONObject(0).getString("Detail"));
								cm.setDescriptionTitle(ja.getJSONObject(i).getJSONArray("firsthomework").getJSONObject(0).optString("HomeworkType"));
							} else {
								cm.setDescription("");
								cm.setDescriptionTitle("");
							}
						}
					} else {
						cm.setDescription("");
						cm.setDescriptionTitle("");
					}
					if (ja.getJSONObject(i).has("number")) {
						cm.setLessonIndex(ja.getJSONObject(i).getInt("number"));
					}
					cm.setCoverImg(ja.getJSONObject(i).getString("coverimg"));
					cm.setId(ja.getJSONObject(i).getInt("lid"));
					newModels[i] = cm;
				}
				
				// Placed and merged under moveClassPanel's lock, so a scroll running on the UI thread
				// neither moves the list while the new reports are placed nor reads half-swapped arrays.
				synchronized (this) {
					//assign position
					int y = classModels[classModels.length - 1].getY() + ClassPanel.getPanelHeight();
					for (int k = 0; k < newModels.length; k++) {
						if (newModels[k].getGroup().equals(classModels[classModels.length - 1].getGroup())) {
							newModels[k].setY(y);
							y += ClassPanel.getPanelHeight();
						}
					}
					for (int i = 0; i < newTitles.length; i++) {
						AbsoluteLayout.LayoutParams p = (AbsoluteLayout.LayoutParams) newTitles[i].getLayoutParams();
						p.y = y;
						newTitlePositions[i] = y;
						y += ClassTitle.getTitleHeight();
						for (int k = 0; k < newModels.length; k++) {
							if (newModels[k].getGroup().equals(newTitles[i].getGroup())) {
								newModels[k].setY(y);
								y += ClassPanel.getPanelHeight();
							}
						}
					}
					// Here y started from the last model's scrolled y, so totalHeight becomes the
					// new bottom in the list's current coordinates.
					totalHeight = y;
					//merge
					ClassTitle[] allTitles = new ClassTitle[titles.length + newTitles.length];
					for (int i = 0; i < titles.length; i++) {
						allTitles[i] = titles[i];
					}
					for (int i = 0; i < newTitles.length; i++) {
						allTitles[titles.length + i] = newTitles[i];
					}
					int[] allTitlePositions = new int[titlePositions.length + newTitlePositions.length];
					for (int i = 0; i < titlePositions.length; i++) {
						allTitlePositions[i] = titlePositions[i];
					}
					for (int i = 0; i < newTitlePositions.length; i++) {
						allTitlePositions[titlePositions.length + i] = newTitlePositions[i];
					}
					ClassModel[] allClassModels = new ClassModel[classModels.length + newModels.length];
					for (int i = 0; i < classModels.length; i++) {
						allClassModels[i] = classModels[i];
					}
					for (int i = 0; i < newModels.length; i++) {
						allClassModels[classModels.length + i] = newModels[i];
					}
				
					//assign back
					titles = allTitles;
					titlePositions = allTitlePositions;
					classModels = allClassModels;
				}

				//show
				Message m1 = new Message();
				// 202 stops any spring timer and lays out the merged list.
				m1.what = 202;
				handler.sendMessage(m1);
				moreLoading = false;
			} else {
				Message m1 = new Message();
				m1.what = 201;
				handler.sendMessage(m1);
				CommonInfo.showMessage(311, data);
				moreLoading = false;
			}
		} catch (Exception e) {
			Message m1 = new Message();
			m1.what = 201;
			handler.sendMessage(m1);
			CommonInfo.showMessage(311, data);
			moreLoading = false;
		}
	}
	
	private void loadNew() {
		// Non-zero newLoading keeps the header's spring target at 0 so it stays in view during the
		// load.
		newLoading = 2;
		// Same range as init: every report up to now, capped at maxNumClass.
		String from = "0" + CommonInfo.getTimeZone();
		String to = new Date().getTime() + CommonInfo.getTimeZone();
		String url = CommonInfo.serverURL + CommonInfo.classURL + "studentid=" + CommonInfo.userId
				+ "&courseid=" + CommonInfo.courseId + "&coursetype=" + CommonInfo.courseType
				+ "&levelcode=" + CommonInfo.courseLevel + "&countrycode=" + CommonInfo.country
				+ "&datefrom=" + from + "&dateto=" + to + "&maxClassReports=" + CommonInfo.maxNumClass;

		String data = HttpController.getJsonData(url);
		if (data.equals("")) {
			// On failure 203 restores the current list or the no-data page and removes the loading
			// indicator, and 205 allows movement again.
			CommonInfo.showMessage(411, data);
			Message m1 = new Message();
			m1.what = 203;
			handler.sendMessage(m1);
			Message m2 = new Message();
			m2.what = 205;
			handler.sendMessage(m2);
			newLoading = 0;
			return;
		}
		int y;
		try {
			JSONObject j = new JSONObject(data);
			if (j.getBoolean("successful")) {
				// Blocks scrolling while the arrays are rebuilt. Message 205 re-enables it before
				// 203 redraws.
				synchronized (this) { canMove = false; }
				Message m1 = new Message();
				// Clears the page and shows the loading indicator before the new titles are
				// queued.
				m1.what = 204;
				handler.sendMessage(m1);
				//save to database
				CommonInfo.classData = data.replace("\\/", "/");
				DatabaseController.insertClassList(CommonInfo.userId, CommonInfo.classData);
				
				//get titles
				JSONArray ja = j.getJSONArray("reports");
				int num = 0;
				String date = "";
				String[] titleDates = new String[ja.length()];
				SimpleDateFormat monthFormat = new SimpleDateFormat(CommonInfo.yearMonthFormat);
				String strDate;
				for (int i = 0; i < ja.length(); i++) {
					strDate = monthFormat.format(new Date(Long.parseLong(ja.getJSONObject(i).getString("date"))));
					if (!date.equals(strDate)) {
						date = strDate;
						titleDates[num++] = strDate;
					}
				}
				titles = new ClassTitle[num];
				titlePositions = new int[num];
				
				//panels
				int numPanels = Math.round(CommonInfo.screenHeight * 1f / ClassPanel.getPanelHeight()) + 2;
				classPanels = new ClassPanel[numPanels];
				classModels = new ClassModel[ja.length()];
				//initialize the title
				for (int i = 0; i < titles.length; i++) {
					ClassTitle ct = new ClassTitle(this);
					ct.setTitle(titleDates[i]);
					ct.setGroup(titleDates[i]);
					titles[i] = ct;
					titlePositions[i] = 0;
					
					//show title
					Message m2 = new Message();
					m2.what = 101;
					m2.obj = ct;
					handler.sendMessage(m2);
				}
                
				//class model
				SimpleDateFormat dayFormat = new SimpleDateFormat(CommonInfo.dateFormat);
				SimpleDateFormat groupFormat = new SimpleDateFormat(CommonInfo.yearMonthFormat);
				SimpleDateFormat timeFormat = new SimpleDateFormat(CommonInfo.timeFormat);
				for (int i = 0; i < classModels.length; i++) {
					ClassModel cm = new ClassModel();
					cm.setGroup(groupFormat.format(new Date(Long.parseLong(ja.getJSONObject(i).getString("date")))));
					cm.setDate(ja.getJSONObject(i).getString("date"));
					cm.setDay(dayFormat.format(new Date(Long.parseLong(ja.getJSONObject(i).getString("date")))));
					cm.setTickIcon1(ja.getJSONObject(i).getInt("attendancestatus"));
					cm.setTickIcon2(ja.getJSONObject(i).getInt("homeworkstatus"));
					cm.setTitle(ja.getJSONObject(i).getString("name"));
					cm.setType(ja.getJSONObject(i).getString("type"));
					if (ja.getJSONObject(i).has("firsthomework")) {
						if (ja.getJSONObject(i).isNull("firsthomework")) {
							cm.setDescription("");
							cm.setDescriptionTitle("");
						} else {
							if (ja.getJSONObject(i).getJSONArray("firsthomework").length() > 0) {
								cm.setDescription(ja.getJSONObject(i).getJSONArray("firsthomework").getJSONObject(0).getString("Detail"));
								cm.setDescriptionTitle(ja.getJSONObject(i).getJSONArray("firsthomework").getJSONObject(0).optString("HomeworkType"));
							} else {
								cm.setDescription("");
								cm.setDescriptionTitle("");
							}
						}
					} else {
						cm.setDescription("");
						cm.setDescriptionTitle("");
					}
					if (ja.getJSONObject(i).has("number")) {
						cm.setLessonIndex(ja.getJSONObject(i).getInt("number"));
					}
					cm.setCoverImg(ja.getJSONObject(i).getString("coverimg"));
					cm.setId(ja.getJSONObject(i).getInt("lid"));
					classModels[i] = cm;
				}
				// Reset before 102 is sent, so the rebuilt header springs back to hidden.
				newLoading = 0;
				Message m2 = new Message();
				m2.what = 102;
				handler.sendMessage(m2);
				y = 0;
			} else {
				CommonInfo.showMessage(411, data);
				Message m1 = new Message();
				m1.what = 203;
				handler.sendMessage(m1);
				Message m2 = new Message();
				m2.what = 205;
				handler.sendMessage(m2);
				newLoading = 0;
				return;
			}
		} catch (Exception e) {
			CommonInfo.showMessage(411, data);
			Message m1 = new Message();
			m1.what = 203;
			handler.sendMessage(m1);
			Message m2 = new Message();
			m2.what = 205;
			handler.sendMessage(m2);
			newLoading = 0;
			return;
		}
				
		//assign position
		for (int i = 0; i < titles.length; i++) {
			AbsoluteLayout.LayoutParams p = (AbsoluteLayout.LayoutParams) titles[i].getLayoutParams();
			p.y = y;
			titlePositions[i] = y;
			y += ClassTitle.getTitleHeight();
			for (int j = 0; j < classModels.length; j++) {
				if (classModels[j].getGroup().equals(titles[i].getGroup())) {
					classModels[j].setY(y);
					y += ClassPanel.getPanelHeight();
				}
			}
		}
		totalHeight = y;
				
		Message m3 = new Message();
		m3.what = 205;
		handler.sendMessage(m3);
		Message m4 = new Message();
		m4.what = 203;
		handler.sendMessage(m4);
	}
	
	@Override
	public boolean onDown(MotionEvent e) {
		if (classTimer != null) {
			classTimer.cancel();
			classTimer.purge();
			classTimer = null;
		}
		panelMoveSpeed = 0;
		switch (clickType) {
		case 1:
			
			break;
		case 2:
			
			break;
		}
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float speedX,
			float speedY) {
		// The clamp acts on the speed left from earlier scrolling. In case 2 the fling speed is
		// assigned afterwards, with the same limit.
		if (panelMoveSpeed > 500) {
			panelMoveSpeed = 500;
		} else if (panelMoveSpeed < -500) {
			panelMoveSpeed = -500;
		}
		switch (clickType) {
		case 1: // class nav
			break;
		case 2: // class content
			if (classTimer != null) {
				classTimer.cancel();
				classTimer.purge();
				classTimer = null;
			}
			// For example, a fling of 1000 px/s gives speed 500, the most either way; ticks every
			// 30 ms then decay it by 0.8 each.
			panelMoveSpeed = Math.max(-500f, Math.min(500f, speedY * 0.5f));
			// Built on the UI thread, so each 30 ms tick runs moveClassPanel there. onTouch has
			// just started a spring timer on release; the fling cancels it and takes over.
			Handler handler = new Handler() {
				public void handleMessage(Message m) {
					moveClassPanel();
				}
			};

			TimerTask task = new TimerTask() {
				@Override
				public void run() {
					Message m = new Message();
					m.what = 0;
					handler.sendMessage(m);
				}
			};

			classTimer = new Timer(true);
			classTimer.schedule(task, 0, 30);
			break;
		case 3:
			break;
		}
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
		switch (clickType) {
		case 1: // class nav
			if (menuTimer == null) {
				// Drags the strip by the finger's x distance. The clamps keep the margin between
				// menuWidth (index 0 in the middle) and screenWidth - (menus.length + 1) *
				// menuWidth (last index in the middle), e.g. 1080 px with four menus gives 360
				// down to -720.
				int speed = -Math.round(dx);
				RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) menuLayout.getLayoutParams();
				if (speed > 0) {
					if (p.leftMargin + speed > menuWidth) {
						speed = menuWidth - p.leftMargin;
					}
				} else if (speed < 0) {
					if (p.leftMargin + (menus.length + 1) * menuWidth + speed < CommonInfo.screenWidth) {
						speed = CommonInfo.screenWidth - (menus.length + 1) * menuWidth - p.leftMargin;
					}
				}
				p.leftMargin += speed;
				menuLayout.setLayoutParams(p);
			}
			break;
		case 2: // class content
			if (classTimer != null) {
				classTimer.cancel();
				classTimer.purge();
				classTimer = null;
			}
			
			if (panelMoveSpeed != 0) {
				// Scale 12.5 makes the content follow the finger one to one: dy 10 gives speed
				// -125, which decays to -100, a step of -10 px.
				panelMoveSpeed = -Math.round(dy) * 12.5f;
				moveClassPanel();
			} else {
				// The first scroll after a down only sets the speed, because onTouch zeroed it;
				// movement starts with the next scroll event.
				panelMoveSpeed = -Math.round(dy) * 12.5f;
			}
			break;
		case 3:
			break;
		}
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		if (clickType == 1) { // class nav
			// Taps on the outer thirds jump to the neighbouring page, e.g. on 1080 px x above 720
			// opens LifeClub and x below 360 opens Home; the middle third does nothing.
			if (e.getX() > CommonInfo.screenWidth / 3 * 2) {
				Intent i = new Intent();
				i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				i.setClass(MyClass.this, LifeClub.class);
				startActivity(i);
				return true;
			} else if (e.getX() < CommonInfo.screenWidth / 3) {
				Intent i = new Intent();
				i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				i.setClass(MyClass.this, Home.class);
				startActivity(i);
				return true;
			}
		} else { // class content
			// click on the panel
			if (touchedView.getClass().getName().equals("com.dradetia.classes.ClassPanel")) {
				ClassPanel p = (ClassPanel) touchedView;
				Intent i = new Intent();
				i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				i.setClass(MyClass.this, MyClass2.class);
				Bundle b = new Bundle();
				b.putInt("ClassId", p.getEventId());
				i.putExtras(b);
				startActivity(i);
			}
		}
		return false;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		touchedView = v;
		if (v.getId() == R.id.class_nav_container) { // class nav
			clickType = 1;
		} else if (v.getClass().getName().equals("com.dradetia.classes.ContentContainer")) { // class content
			clickType = 2;
		} else { // sub menu
			clickType = -100;
		}
		
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// Any down stops motion, whichever view was touched.
			panelMoveSpeed = 0;
			if (classTimer != null) {
				classTimer.cancel();
				classTimer.purge();
				classTimer = null;
			}
			break;
		case MotionEvent.ACTION_UP:
			switch (clickType) {
			case 1: // class nav
				if (menuTimer == null) {
					menus[currentMenuIndex].setTextColor(0xff999999);
					menus[currentMenuIndex].setTypeface(Typeface.createFromAsset(getAssets(), CommonInfo.getFontLight()));
					RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) menuLayout.getLayoutParams();
					// The strip snaps to the nearest menu, e.g. menuWidth 360 and margin -500 give
					// round(860 / 360) = 2 and a target of -360.
					currentMenuIndex = Math.round(Math.abs(p.leftMargin - menuWidth) * 1f / menuWidth);
					menuToPosition = -currentMenuIndex * menuWidth + menuWidth;
					menuPosition = p.leftMargin;
					menus[currentMenuIndex].setTextColor(0xffffffff);
					menus[currentMenuIndex].setTypeface(Typeface.createFromAsset(getAssets(), CommonInfo.getFontBold()));
					
					Handler menuHandler = new Handler() {
						@Override
						public void handleMessage(Message m) {
							super.handleMessage(m);
							moveMenu();
						}
					};
					TimerTask menuTask = new TimerTask() {
						@Override
						public void run() {
							Message m = new Message();
							m.what = 1;
							menuHandler.sendMessage(m);
						}
					};
					menuTimer = new Timer(true);
					menuTimer.schedule(menuTask, 0, 30);
				}
				return mGestureDetector.onTouchEvent(event);
			case 2: // class content
				AbsoluteLayout.LayoutParams p0 = (AbsoluteLayout.LayoutParams) clickMoreBtn.getLayoutParams();
				// A load starts when the footer is wholly in view on release, no load is running
				// and no timer is moving the list.
				if (!moreLoading && classTimer == null && clickMoreBtn.getParent() != null && p0.y <= classContent.getSelfHeight() - clickMoreHeight) {
					CommonInfo.configText(clickMoreBtn, R.string.load_more);
					moreLoading = true;
					thread = new Thread() {
						public void run() {
							loadMore();
						}
					};
					thread.start();
				}
				// With the footer in view, speed 1 starts the spring back down toward its hidden
				// or loading position.
				if (p0.y < classContent.getSelfHeight()) {
					panelMoveSpeed = 1f;
				}
				AbsoluteLayout.LayoutParams p1 = (AbsoluteLayout.LayoutParams) clickNewBtn.getLayoutParams();
				// Load new fires when the header is wholly in view on release, as the release prompt
				// says. Speed -3 starts the spring back toward the loading position.
				if (newLoading == 0 && classTimer == null && p1.y > 0) {
					CommonInfo.configText(clickNewBtn, R.string.load_more);
					newLoading = 1;
					thread = new Thread() {
						public void run() {
							loadNew();
						}
					};
					thread.start();
					panelMoveSpeed = -3;
				} else if (p1.y > -clickMoreHeight) {
					panelMoveSpeed = -1;
				}
				Handler panelHandler = new Handler() {
					public void handleMessage(Message m) {
						super.handleMessage(m);
						moveClassPanel();
					}
				};
				TimerTask task = new TimerTask() {
					@Override
					public void run() {
						Message m = new Message();
						panelHandler.sendMessage(m);
					}
				};
				if (classTimer != null) {
					classTimer.cancel();
					classTimer.purge();
					classTimer = null;
				}
				// A spring timer starts on every content release; if nothing needs springing, the
				// first tick finds speed 0 and stops it.
				classTimer = new Timer(true);
				classTimer.schedule(task, 0, 30);
				// The detector sees the up event after the timer is set, so a fling replaces it.
				return mGestureDetector.onTouchEvent(event);
			}
			break;
		}
		return mGestureDetector.onTouchEvent(event);
	}
	
	private void moveMenu() {
		// Created on the first tick; its empty click listener makes it take the taps, so nav and
		// content ignore them mid-animation.
		if (blankView == null) {
			blankView = new View(this);
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			blankView.setLayoutParams(lp);
			((RelativeLayout)findViewById(R.id.class_page)).addView(blankView);
			blankView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			});
		}
		
		RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) menuLayout.getLayoutParams();
		// Within 1 px it snaps, stops the timer and leaves the page unless the class menu (index
		// 1) was chosen.
		if (Math.abs(menuPosition - menuToPosition) < 1) {
			menuPosition = menuToPosition;
			p.leftMargin = menuToPosition;
			if (menuTimer != null) {
				menuTimer.cancel();
				menuTimer.purge();
				menuTimer = null;
			}
			if (currentMenuIndex != 1) {
				Intent i = new Intent();
				i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				// Index 3 is media or news depending on hasMediaData, matching the menus array
				// built in initMenuPanel.
				switch (currentMenuIndex) {
				case 0:
					i.setClass(this, Home.class);
					startActivity(i);
					break;
				case 2:
					i.setClass(this, LifeClub.class);
					startActivity(i);
					break;
				case 3:
					if (CommonInfo.hasMediaData) {
						i.setClass(this, Media.class);
						startActivity(i);
					} else {
						i.setClass(this, News.class);
						startActivity(i);
					}
					break;
				case 4:
					i.setClass(this, News.class);
					startActivity(i);
					break;
				}
			}
			if (blankView != null) {
				((RelativeLayout)findViewById(R.id.class_page)).removeView(blankView);
				blankView = null;
			}
		} else {
			// Halves the remaining distance each 30 ms tick, e.g. -500 toward -360 goes -430,
			// -395, -377.5.
			menuPosition += (menuToPosition - menuPosition) / 2;
			p.leftMargin = Math.round((float) menuPosition);
		}
		menuLayout.setLayoutParams(p);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		paused = false;
		CommonInfo.currentActivity = this;
		
		// Resets the highlight to the class menu at index 1.
		initMenuPanel();
		// Skipped on the resume right after onCreate; the init thread is still loading then, and
		// initComplete starts the count timer itself.
		if (!firstRun) {
			//refresh new messages
			try {
				numNewData.setText("" + (CommonInfo.newClasses.length() + CommonInfo.newLifeClubs.length() +
						CommonInfo.newNews.length()));
				TextView creditsText = (TextView) findViewById(R.id.class_available_credits);
				creditsText.setText(CommonInfo.credits + " Cr.");
			} catch (Exception e) {
			}
			if (fTimer == null) {
				Handler fHandler = new Handler() {
					public void handleMessage(Message m) {
						numNewData.setText("" + (CommonInfo.newClasses.length() + CommonInfo.newLifeClubs.length() +
								CommonInfo.newNews.length()));
					}
				};
				
				TimerTask task = new TimerTask() {
					@Override
					public void run() {
						Message m = new Message();
						fHandler.sendMessage(m);
					}
				};

				fTimer = new Timer(true);
				fTimer.schedule(task, 0, CommonInfo.checkNewDataGap);
			}
			// Redraws at speed 0 if a list exists, otherwise tries loading again through loadNew.
			if (classModels != null) {
				panelMoveSpeed = 0;
				moveClassPanel();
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
		// paused makes a load that ends now leave starting the count timer to onResume.
		paused = true;
		RelativeLayout page = (RelativeLayout) findViewById(R.id.class_page);
		if (fTimer != null) {
			fTimer.cancel();
			fTimer.purge();
			fTimer = null;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean back = false;
		// Back asks for confirmation and returns true, so the system does not finish the activity.
		// Yes sets the close command and brings ParentPageManager to the front, clearing the
		// activities above it.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			AlertDialog.Builder adb = new AlertDialog.Builder(this);
			adb.setMessage(CommonInfo.getText(R.string.exit_app));
			adb.setPositiveButton(CommonInfo.getText(R.string.tc_yes), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					CommonInfo.command = "close_app";
					Intent i = new Intent();
					i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					i.setClass(MyClass.this, ParentPageManager.class);
					startActivity(i);
				}
			});
			adb.setNegativeButton(CommonInfo.getText(R.string.tc_cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			adb.show();
			back = true;
		} else {
			back = super.onKeyDown(keyCode, event);
		}
		return back;
	}
}
