/*
 * Shows the user's media albums as a vertical list grouped under month titles, with a swipeable
 * navigation strip at the top that leads to the other main screens. Background threads running
 * init, loadNew and loadMore read album JSON from the local cache or the network. They build the
 * parallel MediaModel and MediaPanel arrays and their y positions, then post numbered messages to
 * handler, which adds or removes views on the UI thread. Scrolling is driven by panelMoveSpeed:
 * touches and flings set it, and a 30 ms mediaTimer calls moveMediaPanel, which decays it and
 * shifts models, titles and the two pull buttons. Pulling the list down past the top reloads the
 * latest albums; pulling it up past the end loads more.
 */
package com.dradetia.classes;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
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

import com.dradetia.classes.domain.DateDecorator;
import com.dradetia.classes.model.MediaList;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Touches from the nav container, the content container and each panel arrive in onTouch, which
 * sets clickType and then hands the event to mGestureDetector; the detector calls back into
 * onDown, onScroll, onFling and onSingleTapUp here.
 */
public class Media extends Activity implements View.OnTouchListener,
		GestureDetector.OnGestureListener {

	/**
	 * Touch source for the menu strip: a touch on this view sets clickType to 1.
	 */
	private RelativeLayout menuContainer;
	private GestureDetector mGestureDetector;
	/**
	 * numNewData shows the sum of new classes, life clubs and news. clickNewBtn and clickMoreBtn
	 * are the pull-to-load labels, positioned inside mediaContent by AbsoluteLayout y values and
	 * each clickMoreHeight tall.
	 */
	private TextView numNewData, clickNewBtn, clickMoreBtn;
	private NotificationPanel notificationMenu;
	private SettingsMenu settingsMenu;
	private LoadingInfo loadingInfo;
	/**
	 * firstRun stays true until initComplete, so onResume leaves refreshing to the init thread.
	 * canMove gates moveMediaPanel and is false while loadNew rebuilds the list. moreLoading is
	 * true while a loadMore runs and freezes the pull-up label.
	 */
	private boolean firstRun, canMove, moreLoading;
	// True from onPause to onResume: a load that ends then leaves the count timer to onResume.
	private boolean paused;
	/**
	 * Scroll velocity with positive values moving the content down. Each tick it is multiplied by
	 * 0.8 and a tenth of the result becomes the pixel step: 500 becomes 400, giving a 40 px step,
	 * then 320, giving 32 px.
	 */
	private float panelMoveSpeed;
	/**
	 * Same length and order as mediaModels: model i is bound to panel i through setPanel when the
	 * panel is built on the UI thread.
	 */
	private MediaPanel[] mediaPanels;
	private MediaModel[] mediaModels;
	/**
	 * Parallel to titlePositions, which keeps each title's unclamped y so a title scrolled above
	 * the top can be drawn at 0 and still return to its real place.
	 */
	private ClassTitle[] titles;
	private int[] titlePositions;
	/**
	 * Holds titles, panels and both pull buttons; its getSelfHeight is the visible height every
	 * scroll clamp is measured against.
	 */
	private ContentContainer mediaContent;
	/**
	 * mediaTimer drives the list animation, menuTimer the menu snap, and fTimer the periodic
	 * refresh of the notification count. Each is a daemon Timer that only posts to a handler
	 * created on the UI thread, and each is set to null once cancelled so a null check tells
	 * whether it is running.
	 */
	private Timer mediaTimer, menuTimer, fTimer;
	/**
	 * clickType is 0 for none, 1 for the nav strip and 2 for the content. menuWidth is a third of
	 * the screen width. currentMenuIndex is the selected strip entry from 0 to 4, and 3 is this
	 * screen. menuToPosition is the leftMargin the snap animation aims for.
	 */
	private int clickType = 0, totalHeight, clickMoreHeight, menuWidth,
			currentMenuIndex, menuToPosition;
	private Handler handler;
	private LinearLayout menuLayout;
	private TextView[] menus;
	/**
	 * Kept as a double so the halving steps in moveMenu keep fractional progress between ticks.
	 */
	private double menuPosition;
	private Thread thread;
	/**
	 * touchedView is the view of the last onTouch call and is read by onSingleTapUp. blankView is
	 * the click-eating overlay that exists only while the menu is snapping.
	 */
	private View touchedView, blankView;
	private GoogleAnalytics mGaInstance;
	private Tracker tracker;
	private String fromDate, toDate;
	/**
	 * 0 when idle, 1 once a reload has been requested on the UI thread, and 2 while loadNew runs.
	 * Any non-zero value holds clickNewBtn at y 0 instead of its hidden rest spot.
	 */
	private int newLoading;
	private TextView homeMenu, classMenu, clubMenu, mediaMenu, newsMenu;

	@Override
	public void onResume() {
		super.onResume();
		paused = false;

		CommonInfo.currentActivity = Media.this;
		// Runs every resume, so coming back through a reorder-to-front intent always shows the
		// strip centred on the Media entry again.
		initMenuPanel();

		// While firstRun is true the init thread started in onCreate is still working; initInfo
		// and initComplete will set the counts and the timer themselves.
		if (!firstRun) {
			// Any exception from these reads is swallowed so the rest of onResume still runs.
			try {
				numNewData.setText("" + (CommonInfo.newClasses.length()
						+ CommonInfo.newLifeClubs.length() + CommonInfo.newNews
							.length()));
				TextView textView = (TextView) findViewById(R.id.media_available_credits);
				textView.setText(CommonInfo.credits + " Cr.");
			} catch (Exception e) {
			}

			// onPause cancels fTimer and sets it to null, so a new one is built here on each
			// resume. The Handler is created on the UI thread, so the TimerTask only posts a
			// message and the TextView is written from the UI thread.
			if (fTimer == null) {
				final Handler fHandler = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						numNewData
								.setText(""
										+ (CommonInfo.newClasses.length()
												+ CommonInfo.newLifeClubs
														.length() + CommonInfo.newNews
												.length()));
					}
				};

				TimerTask task = new TimerTask() {
					@Override
					public void run() {
						Message message = new Message();
						fHandler.sendMessage(message);
					}
				};
				fTimer = new Timer(true);
				// Zero delay refreshes the count at once, then every CommonInfo.checkNewDataGap
				// milliseconds.
				fTimer.schedule(task, 0, CommonInfo.checkNewDataGap);
			}

			// With a list already built, a zero-speed step re-applies the clamps to the current
			// positions. With none, a reload is started instead, and newLoading is set to 1 first
			// so a pull gesture cannot start a second loadNew.
			if (mediaModels != null) {
				panelMoveSpeed = 0;
				moveMediaPanel();
			} else {
				newLoading = 1;
				thread = new Thread() {
					@Override
					public void run() {
						loadNew();
					}
				};
				thread.start();
			}
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CommonInfo.currentActivity = Media.this;
		setContentView(R.layout.media);
		// Must run before any size below is computed, since clickMoreHeight uses screenDensity and
		// the menu uses screenWidth.
		CommonInfo.checkScreenDimension(Media.this);
		firstRun = true;

		mGaInstance = GoogleAnalytics.getInstance(this);
		tracker = mGaInstance.getTracker("UA-XXXXXXXX-X");
		tracker.sendEvent("My Media", "My Media", CommonInfo.AnalyticLabel,
				0L);

		// Converts 50 density units to pixels; at density 2.0 this gives 100 px for both pull
		// buttons.
		clickMoreHeight = Math.round(50 * CommonInfo.screenDensity);
		clickMoreBtn = new TextView(Media.this);
		clickMoreBtn.setTypeface(Typeface.createFromAsset(getAssets(),
				CommonInfo.getFontBold()));
		clickMoreBtn.setTextSize(16);
		clickMoreBtn.setTextColor(Color.parseColor("#333333"));
		clickMoreBtn.setGravity(Gravity.CENTER);
		CommonInfo.configText(clickMoreBtn, R.string.pull_up_load);
		// Starts at y 0, but moveMediaPanel re-anchors it under the last panel on every tick.
		AbsoluteLayout.LayoutParams alp = new AbsoluteLayout.LayoutParams(
				AbsoluteLayout.LayoutParams.MATCH_PARENT, clickMoreHeight, 0, 0);
		clickMoreBtn.setLayoutParams(alp);
		moreLoading = false;

		clickNewBtn = new TextView(Media.this);
		clickNewBtn.setTypeface(Typeface.createFromAsset(getAssets(),
				CommonInfo.getFontBold()));
		clickNewBtn.setTextSize(16);
		clickNewBtn.setTextColor(Color.parseColor("#333333"));
		clickNewBtn.setGravity(Gravity.CENTER);
		CommonInfo.configText(clickNewBtn, R.string.pull_down_load);
		// A y of -clickMoreHeight places the button just above the visible top, hidden until the
		// list is pulled down.
		AbsoluteLayout.LayoutParams alp1 = new AbsoluteLayout.LayoutParams(
				AbsoluteLayout.LayoutParams.MATCH_PARENT, clickMoreHeight, 0,
				-clickMoreHeight);
		clickNewBtn.setLayoutParams(alp1);
		newLoading = 0;

		// Shown until initComplete or message 203 removes it from the page.
		loadingInfo = new LoadingInfo(Media.this, false);
		RelativeLayout page = (RelativeLayout) findViewById(R.id.media_page);
		page.addView(loadingInfo);

		menuContainer = (RelativeLayout) findViewById(R.id.media_nav_container);
		// Kept invisible until initComplete so half-built content is never shown.
		mediaContent = new ContentContainer(Media.this);
		mediaContent.setVisibility(View.INVISIBLE);
		LinearLayout layout = (LinearLayout) findViewById(R.id.media_container);
		layout.addView(mediaContent);
		canMove = true;

		TextView userName = (TextView) findViewById(R.id.media_user_name);
		userName.setText(CommonInfo.userName);
		userName.setTypeface(Typeface.createFromAsset(getAssets(),
				CommonInfo.getFontLight()));

		initMenuPanel();

		// This activity is the gesture listener, and long-clickable views keep receiving the move
		// events a scroll needs.
		mGestureDetector = new GestureDetector(this);
		menuContainer.setOnTouchListener(this);
		menuContainer.setLongClickable(true);

		// UI-thread updates posted by the loader threads
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// Cases 101, 102 and 301 add views built from arrays that the loader threads
				// filled before sending them. 202 and 203 run one positioning step, 204 clears the
				// list for a reload, and 205 re-enables scrolling. A what value with no case does
				// nothing.
				switch (msg.what) {
				case 0:
					initInfo();
					break;
				case 11:
					initComplete();
					break;
				case 101:
					ClassTitle ct = (ClassTitle) msg.obj;
					mediaContent.addView(ct);
					break;
				// Each panel is inserted at child index 0, so it is drawn beneath the titles and
				// buttons added before it. clickMoreBtn is added only when a full page of
				// CommonInfo.maxNumMedia albums arrived, because only then can more exist.
				case 102:
					mediaContent.addView(clickNewBtn);
					AbsoluteLayout.LayoutParams alp = new AbsoluteLayout.LayoutParams(
							AbsoluteLayout.LayoutParams.MATCH_PARENT,
							clickMoreHeight, 0, -clickMoreHeight);
					clickNewBtn.setLayoutParams(alp);
					for (int i = 0; i < mediaPanels.length; i++) {
						MediaPanel panel = new MediaPanel(Media.this);
						mediaPanels[i] = panel;
						mediaContent.addView(mediaPanels[i], 0);
						mediaPanels[i].setAvailable();
						mediaPanels[i].setOnTouchListener(Media.this);
						mediaPanels[i].setLongClickable(true);
						mediaModels[i].setPanel(panel);
					}

					if (mediaModels.length >= CommonInfo.maxNumMedia) {
						mediaContent.addView(clickMoreBtn);
					}
					break;
				// Sent by loadMore after the arrays grow: the running animation stops and a
				// zero-speed step lays out the old and new panels together.
				case 202:
					if (mediaTimer != null) {
						mediaTimer.cancel();
						mediaTimer.purge();
						mediaTimer = null;
					}
					panelMoveSpeed = 0;
					moveMediaPanel();
					break;

				case 203:
					// An empty reloaded list shows the no-data notice too.
					if (mediaModels != null && mediaModels.length > 0) {
						panelMoveSpeed = 0;
						moveMediaPanel();
					} else {
						mediaContent.addView(new PageInfo(Media.this,
								R.string.no_data));
					}
					RelativeLayout page = (RelativeLayout) findViewById(R.id.media_page);
					page.removeView(loadingInfo);
					break;
				case 204:
					// The list is cleared before loadNew posts new titles and panels. canMove is
					// already false while loadNew rebuilds.
					mediaContent.removeAllViews();

					page = (RelativeLayout) findViewById(R.id.media_page);
					page.addView(loadingInfo);
					break;
				case 205:
					canMove = true;
					break;
				// msg.arg1 is the index of the first appended album. The array in msg.obj is read
				// only for its length, since a new MediaPanel is created here for each slot.
				case 301:
					MediaPanel[] panels = (MediaPanel[]) msg.obj;
					int start = msg.arg1;
					for (int i = 0; i < panels.length; i++) {
						MediaPanel panel = new MediaPanel(Media.this);
						mediaPanels[start + i] = panel;
						mediaContent.addView(mediaPanels[start + i], 0);
						mediaPanels[start + i].setAvailable();
						mediaPanels[start + i].setOnTouchListener(Media.this);
						mediaPanels[start + i].setLongClickable(true);
						mediaModels[start + i].setPanel(panel);
					}
				}
			}
		};

		// init may do network I/O, so it runs off the UI thread. handler is assigned above before
		// the thread starts, because init sends message 0 first.
		thread = new Thread() {
			@Override
			public void run() {
				init();
			}
		};
		thread.start();
	}

	@Override
	public void onPause() {
		super.onPause();
		paused = true;
		RelativeLayout page0 = (RelativeLayout) findViewById(R.id.media_page);

		// Stops the count refresh while the screen is hidden; onResume builds a new timer.
		if (fTimer != null) {
			fTimer.cancel();
			fTimer.purge();
			fTimer = null;
		}

	}

	/**
	 * Builds the latest-albums request from two string resources plus the contact id and a
	 * lastVisitDate taken from the cached list through DateDecorator. It returns the body as
	 * HttpController gives it, and callers treat an empty string as a failed request.
	 */
	private String uploadMoreMedia(MediaList mediaList) {
		Uri.Builder builder = Uri.parse(getString(R.string.url_media))
				.buildUpon();
		builder.appendEncodedPath(getString(R.string.url_media_latest));
		builder.appendQueryParameter("contactId",
				String.valueOf(CommonInfo.userId));
		builder.appendQueryParameter("lastVisitDate",
				new DateDecorator(mediaList).getDate());

		Log.d(App.TAG, "Media list url: " + builder.build().toString());
		return HttpController.getJsonData(builder.build()
				.toString());
	}

	private void init() {
		// Message 0 runs initInfo first so the header shows credits and counts while albums load.
		Message message = new Message();
		message.what = 0;
		handler.sendMessage(message);

		boolean getData = false;

		// getMedia returns cached JSON or one of the markers "dataNotFound" and
		// "dataNotAvailable", which the checks below compare against.
		MediaList mediaList = DatabaseController.getMediaList(
				CommonInfo.userId, false);
		String mediaData = mediaList.getMedia();

		boolean dataAvailable = true;
		// A cached value that is not a marker but fails to parse as JSON counts as missing, so it
		// is fetched again instead of breaking the album parse.
		if (!mediaData.equals("dataNotFound")) {
			try {
				new JSONObject(mediaData);
			} catch (Exception e) {
				dataAvailable = false;
			}
		}

		if (mediaData.equals("dataNotAvailable") || mediaData.equals("dataNotFound")
				|| !dataAvailable) {
			// Modes other than "normal" use the built-in JSON below instead of a network request
			// and mark it fetched, so it is cached like a response.
			if (CommonInfo.mode.equals("normal")) {
				String jsonString = uploadMoreMedia(mediaList);
				// An empty response shows message 311 and leaves mediaData empty.
				if (jsonString.equals("")) {
					CommonInfo.showMessage(311, jsonString);
					CommonInfo.mediaData = "";
				}
				try {
					// only accept a parsable response
					new JSONObject(jsonString);

					CommonInfo.mediaData = jsonString;

					getData = true;
				} catch (Exception e) {
					CommonInfo.showMessage(312, jsonString);
					CommonInfo.mediaData = "";
				}
			} else {
				CommonInfo.mediaData = "{\"error\":null,\"successful\":true,\"news\":[{\"content\":\"\",\"date\":\"1354896000000\",\"id\":104542,\"img\":null,\"title\":\"test news3\"},{\"content\":\"\",\"date\":\"1354647600000\",\"id\":104540,\"img\":null,\"title\":\"You have a message.\"},{\"content\":\"\",\"date\":\"1354348800000\",\"id\":104541,\"img\":null,\"title\":\"Test news2\"},{\"content\":\"\",\"date\":\"1353686400000\",\"id\":104539,\"img\":null,\"title\":\"test news for group\"},{\"content\":\"\",\"date\":\"1353427200000\",\"id\":104538,\"img\":null,\"title\":\"test news\"},{\"content\":\"\",\"date\":\"1344999600000\",\"id\":104504,\"img\":null,\"title\":\"Search - Group - Test\"}]}";
				getData = true;
			}
		} else {
			CommonInfo.mediaData = mediaData;
		}

		if (getData) {
			CommonInfo.mediaData = CommonInfo.mediaData.replace("\\/", "/");
			DatabaseController.insertMediaList(CommonInfo.userId,
					CommonInfo.mediaData);
		} else {
			// No fresh data was fetched: when the cache said "dataNotAvailable", mediaData is read
			// from the cache again; otherwise it keeps what was set above.
			if (mediaData.equals("dataNotAvailable"))
				CommonInfo.mediaData = DatabaseController.getMediaList(
						CommonInfo.userId, false).getMedia();
		}

		// An empty mediaData skips parsing and leaves mediaModels null, so initComplete shows the
		// no-data notice.
		if (!CommonInfo.mediaData.equals("")) {
			try {
				JSONObject jsonObject = new JSONObject(CommonInfo.mediaData);
				JSONArray jsonArray = jsonObject.getJSONArray("Albums");

				// An empty album array also leaves mediaModels null and returns after message 11,
				// so the notice appears.
				if (jsonArray.length() == 0) {
					message = new Message();
					message.what = 11;
					handler.sendMessage(message);
					return;
				}

				// Month titles are counted only where the month changes between neighbouring
				// albums, so albums must arrive grouped by month. Albums in months A, A, B give
				// months [A, B] and numMonths 2. The array is sized by the album count because
				// there can be no more titles than albums.
				int numMonths = 0;
				String[] months = new String[jsonArray.length()];
				SimpleDateFormat monthFormat = new SimpleDateFormat(
						CommonInfo.yearMonthFormat);
				SimpleDateFormat parseFormat = new SimpleDateFormat(
						CommonInfo.dateFormat);
				String previousMonth = "";
				for (int i = 0; i < jsonArray.length(); i++) {

					String str = jsonArray.getJSONObject(i)
							.getJSONObject("FeaturedMedia")
							.getString("Date");
					// Keeps only the text before the first "T", dropping any time part, so the
					// date can be parsed with CommonInfo.dateFormat.
					str = str.split("T")[0];
					long dt = parseFormat.parse(str).getTime(); 
					String itemMonth = monthFormat.format(new Date(dt));

					if (!previousMonth.equals(itemMonth)) {
						previousMonth = itemMonth;
						months[numMonths] = previousMonth;
						numMonths++;
					}
				}

				titles = new ClassTitle[numMonths];
				titlePositions = new int[numMonths];
				int totalPages = Math.round(CommonInfo.screenHeight * 1.f
						/ MediaPanel.getPanelHeight());

				mediaPanels = new MediaPanel[jsonArray.length()];
				mediaModels = new MediaModel[jsonArray.length()];

				// Titles are built here but added to the view by message 101 on the UI thread;
				// their real y values are set by the layout pass further down.
				for (int i = 0; i < titles.length; i++) {
					ClassTitle ct = new ClassTitle(Media.this);
					ct.setTitle(months[i]);
					ct.setGroup(months[i]);
					titles[i] = ct;
					titlePositions[i] = 0;

					message = new Message();
					message.what = 101;
					message.obj = ct;
					handler.sendMessage(message);
				}

				SimpleDateFormat dayFormat = new SimpleDateFormat(
						CommonInfo.dateFormat);
				SimpleDateFormat groupFormat = new SimpleDateFormat(
						CommonInfo.yearMonthFormat);
				// Each album is stored with its date as epoch milliseconds in a string and its
				// group as the month string, which is the same text the title groups use.
				for (int i = 0; i < mediaModels.length; i++) {
					String str = jsonArray.getJSONObject(i) 
							.getJSONObject("FeaturedMedia")
							.getString("Date");
					str = str.split("T")[0];

					MediaModel model = new MediaModel();
					model.setDay(str);

					long dt = dayFormat.parse(str).getTime(); 
					model.setDate(Long.toString(dt));
					model.setGroup(groupFormat.format(dt));

					
					// The first matching rule picks the title: SubActivityTypeId 4 wins over any
					// ActivityTypeId, then types 1, 2 and 3 each build their own text. Any other
					// type leaves the title unset.
					if(jsonArray.getJSONObject(i) 
							.getJSONObject("FeaturedMedia").getInt("SubActivityTypeId") == 4)
						model.setTitle("Digital Project Work: "+jsonArray.getJSONObject(i) 
								.getJSONObject("FeaturedMedia").getString("CourseTypeName")+" "+
								jsonArray.getJSONObject(i) 
								.getJSONObject("FeaturedMedia").getString("CourseTypeLevelName"));
					else if(jsonArray.getJSONObject(i) 
							.getJSONObject("FeaturedMedia").getInt("ActivityTypeId") == 1)
						model.setTitle("Classroom: "+jsonArray.getJSONObject(i) 
								.getJSONObject("FeaturedMedia").getString("CourseTypeName")+" "+
								jsonArray.getJSONObject(i) 
								.getJSONObject("FeaturedMedia").getString("CourseTypeLevelName"));
					else if(jsonArray.getJSONObject(i) 
							.getJSONObject("FeaturedMedia").getInt("ActivityTypeId") == 2)
						model.setTitle(jsonArray.getJSONObject(i) 
								.getJSONObject("FeaturedMedia").getString("ActivityTypeName")+": "+
								jsonArray.getJSONObject(i) 
								.getJSONObject("FeaturedMedia").getString("LifeClubName"));
					else if(jsonArray.getJSONObject(i) 
							.getJSONObject("FeaturedMedia").getInt("ActivityTypeId") == 3)
						model.setTitle(jsonArray.getJSONObject(i) 
								.getJSONObject("FeaturedMedia").getString("ActivityTypeName")+": "+
								jsonArray.getJSONObject(i) 
								.getJSONObject("FeaturedMedia").getString("EventTitle"));
					
					model.setSubActivityTypeId(jsonArray.getJSONObject(i) 
							.getJSONObject("FeaturedMedia").getInt("SubActivityTypeId"));
					model.setCover(jsonArray.getJSONObject(i) 
							.getJSONObject("FeaturedMedia").getString("ThumbnailUrl"));
					model.setActivityTypeId(jsonArray.getJSONObject(i) 
							.getJSONObject("FeaturedMedia").getInt("ActivityTypeId"));
					model.setGroupId(jsonArray.getJSONObject(i) 
							.getJSONObject("FeaturedMedia").getInt("GroupId"));
					model.setLifeClubId(jsonArray.getJSONObject(i) 
							.getJSONObject("FeaturedMedia").getInt("LifeClubId"));
					model.setEventTitle(jsonArray.getJSONObject(i) 
							.getJSONObject("FeaturedMedia").getString("EventTitle"));
					model.setImages(jsonArray.getJSONObject(i) 
							.getJSONArray("Thumbnails"));
					model.setNumMedia(jsonArray.getJSONObject(i) 
							.getInt("NumberOfMedia"));
					model.setNumLastVisit(jsonArray.getJSONObject(i) 
							.getInt("NumberOfMediaSinceLastVisitDate"));
					model.setId(jsonArray.getJSONObject(i) 
							.getJSONObject("FeaturedMedia").getInt("MediaId"));
					mediaModels[i] = model;
				}

				// Posted only after every model is filled, so the handler can pair each one with a
				// new panel.
				message = new Message();
				message.what = 102;
				handler.sendMessage(message);
			} catch (Exception e) {
				// An album that cannot be read leaves no list, so initComplete shows the no-data
				// notice instead of moving panels that were never built.
				mediaModels = null;
				message = new Message();
				message.what = 11;
				handler.sendMessage(message);
				return;
			}

			// lay out month titles, each followed by its panels
			int hei = 0;
			// Worked example with a title height of 40 and a panel height of 100: month A with two
			// albums puts its title at 0 and panels at 40 and 140; month B with one album puts its
			// title at 240 and its panel at 280; totalHeight is 380.
			for (int i = 0; i < titles.length; i++) {
				AbsoluteLayout.LayoutParams alp = (AbsoluteLayout.LayoutParams) titles[i]
						.getLayoutParams();
				alp.y = hei;
				titlePositions[i] = hei;
				hei += ClassTitle.getTitleHeight();
				for (int j = 0; j < mediaModels.length; j++) {
					if (mediaModels[j].getGroup().equals(
							titles[i].getGroup())) { 
						mediaModels[j].setY(hei);
						hei += MediaPanel.getPanelHeight();
					}
				}
			}
			totalHeight = hei;
		}

		// Also reached when mediaData was empty, so initComplete always runs and removes the
		// loading view.
		message = new Message();
		message.what = 11;
		handler.sendMessage(message);
	}

	private void initComplete() {
		RelativeLayout page = (RelativeLayout) findViewById(R.id.media_page);
		page.removeView(loadingInfo);
		// Content becomes visible only now that titles and panels are in place.
		mediaContent.setVisibility(View.VISIBLE);

		// The zero-speed step places every model at its laid-out y and anchors clickMoreBtn.
		// Content touches are enabled only when there is a list to scroll.
		if (mediaModels != null) {
			panelMoveSpeed = 0;
			moveMediaPanel();
			mediaContent.setOnTouchListener(this);
			mediaContent.setLongClickable(true);
		} else {
			mediaContent.addView(new PageInfo(Media.this, R.string.no_data));
		}

		// Each click creates and adds a new overlay to the page.
		settingsMenu = null;
		LinearLayout settingsBtn = (LinearLayout) findViewById(R.id.media_settings);
		settingsBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				final RelativeLayout page = (RelativeLayout) findViewById(R.id.media_page);
				settingsMenu = new SettingsMenu(Media.this);
				page.addView(settingsMenu);
			}
		});
		notificationMenu = null;
		numNewData.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				final RelativeLayout page = (RelativeLayout) findViewById(R.id.media_page);
				notificationMenu = new NotificationPanel(Media.this, false);
				page.addView(notificationMenu);
			}
		});
		// From here on onResume refreshes counts and panels itself.
		firstRun = false;

		// Created here only if onResume has not already done so, and not while paused, when
		// onResume creates it.
		if (fTimer == null && !paused) {
			final Handler fHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					numNewData.setText(""
							+ (CommonInfo.newClasses.length()
									+ CommonInfo.newLifeClubs.length() + CommonInfo.newNews
									.length()));
				}
			};

			TimerTask task = new TimerTask() {
				@Override
				public void run() {
					Message message = new Message();
					fHandler.sendMessage(message);
				}
			};
			fTimer = new Timer(true);
			fTimer.schedule(task, 0, CommonInfo.checkNewDataGap);
		}
	}

	private void initMenuPanel() {
		// Five entries each a third of the screen wide, so three are visible at once. With a 720
		// px screen, menuWidth is 240 and the leftMargin of -480 puts entry 2 at x 0, Media at 240
		// in the centre, and entry 4 at 480.
		menus = new TextView[5];

		menuLayout = (LinearLayout) findViewById(R.id.media_nav_menus);

		homeMenu = (TextView) findViewById(R.id.media_nav_home);
		homeMenu.setTextColor(0xff999999);
		homeMenu.setTypeface(Typeface.createFromAsset(getAssets(),
				CommonInfo.getFontLight()));
		menus[0] = homeMenu;

		classMenu = (TextView) findViewById(R.id.media_nav_class);
		classMenu.setTextColor(0xff999999);
		classMenu.setTypeface(Typeface.createFromAsset(getAssets(),
				CommonInfo.getFontLight()));
		menus[1] = classMenu;

		clubMenu = (TextView) findViewById(R.id.media_nav_club);
		clubMenu.setTextColor(0xff999999);
		clubMenu.setTypeface(Typeface.createFromAsset(getAssets(),
				CommonInfo.getFontLight()));
		menus[2] = clubMenu;

		mediaMenu = (TextView) findViewById(R.id.media_nav_media);
		mediaMenu.setTextColor(0xff999999);
		mediaMenu.setTypeface(Typeface.createFromAsset(getAssets(),
				CommonInfo.getFontBold()));
		menus[3] = mediaMenu;

		newsMenu = (TextView) findViewById(R.id.media_nav_news);
		newsMenu.setTextColor(0xff999999);
		newsMenu.setTypeface(Typeface.createFromAsset(getAssets(),
				CommonInfo.getFontLight()));
		menus[4] = newsMenu;

		CommonInfo.configText(homeMenu, R.string.nav_home);
		CommonInfo.configText(classMenu, R.string.nav_class);
		CommonInfo.configText(clubMenu, R.string.nav_club);
		CommonInfo.configText(mediaMenu, R.string.nav_media);
		CommonInfo.configText(newsMenu, R.string.nav_news);
		menuWidth = Math.round(CommonInfo.screenWidth / 3.f);

		LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
				menuWidth, LinearLayout.LayoutParams.MATCH_PARENT);
		homeMenu.setLayoutParams(llp);
		clubMenu.setLayoutParams(llp);
		classMenu.setLayoutParams(llp);
		mediaMenu.setLayoutParams(llp);
		mediaMenu.setTextColor(0xffffffff);
		newsMenu.setLayoutParams(llp);

		RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) menuLayout
				.getLayoutParams();
		// This index and margin fit the snap formula in onTouch: round(|-480 - 240| / 240) = 3.
		currentMenuIndex = 3;
		rlp.leftMargin = -menuWidth * 2;
	}

	private void initInfo() {
		TextView textView = (TextView) findViewById(R.id.media_available_credits);
		textView.setTypeface(Typeface.createFromAsset(getAssets(),
				CommonInfo.getFontBold()));
		textView.setText(CommonInfo.credits + " Cr.");

		// numNewData is first looked up here, so onResume and initComplete, which use it, rely on
		// message 0 having run.
		numNewData = (TextView) findViewById(R.id.media_notifications);
		numNewData.setTypeface(Typeface.createFromAsset(getAssets(),
				CommonInfo.getFontLight()));
		numNewData.setText(""
				+ (CommonInfo.newClasses.length()
						+ CommonInfo.newLifeClubs.length() + CommonInfo.newNews
						.length()));
	}

	private void moveMenu() {
		// transparent overlay swallows clicks while the menu animates
		if (blankView == null) {
			// Fills the whole page and consumes clicks, so nothing underneath reacts until the
			// snap ends.
			blankView = new View(Media.this);
			RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.MATCH_PARENT);
			blankView.setLayoutParams(rlp);

			RelativeLayout page = (RelativeLayout) findViewById(R.id.media_page);
			page.addView(blankView);
			blankView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
				}
			});
		}

		RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) menuLayout
				.getLayoutParams();
		// Each tick halves the gap to the target. Moving from -480 to -240 gives -360, -300, -270,
		// -255, -247.5 and so on, until the gap is under 1 and the margin snaps to the target
		// exactly.
		if (Math.abs(menuPosition - menuToPosition) < 1) {
			menuPosition = menuToPosition;
			rlp.leftMargin = menuToPosition;
			if (menuTimer != null) {
				menuTimer.cancel();
				menuTimer.purge();
				menuTimer = null;
			}

			// Once the strip has settled on another entry, that screen is brought to the front.
			// Staying on index 3 does nothing.
			if (currentMenuIndex != 3) {
				Intent intent = new Intent();
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				switch (currentMenuIndex) {
				case 0:
					intent.setClass(Media.this, Home.class);
					startActivity(intent);
					break;
				case 1:
					intent.setClass(Media.this, MyClass.class);
					startActivity(intent);
					break;
				case 2:
					intent.setClass(Media.this, LifeClub.class);
					startActivity(intent);
					break;
				case 4:
					intent.setClass(Media.this, News.class);
					startActivity(intent);
					break;
				default:
					break;
				}
			}

			// The overlay is removed only after the snap completes, so the strip cannot be grabbed
			// mid-animation.
			if (blankView != null) {
				RelativeLayout page = (RelativeLayout) findViewById(R.id.media_page);
				page.removeView(blankView);
				blankView = null;
			}
		} else {
			menuPosition += (menuToPosition - menuPosition) / 2;
			rlp.leftMargin = Math.round((float) menuPosition);
		}
		menuLayout.setLayoutParams(rlp);
	}

	/**
	 * Shares the activity lock with the canMove write in loadNew, so a rebuild cannot start
	 * partway through a step.
	 */
	private synchronized void moveMediaPanel() {
		boolean reCalculate = true;
		if (canMove) {
			// Decay happens before the step is computed, so a speed of 100 moves 8 px and a speed
			// of 1 rounds to a 0 px step.
			panelMoveSpeed *= 0.8;
			int speed = Math.round((float) (panelMoveSpeed * 0.1));

			// pull-up area below the last panel
			AbsoluteLayout.LayoutParams alp = (AbsoluteLayout.LayoutParams) clickMoreBtn
					.getLayoutParams();
			// The pull-up rules apply only while clickMoreBtn is attached and its top, after this
			// step, is above the content's bottom, which means it is on screen.
			if (!(clickMoreBtn.getParent() == null || alp.y + speed >= mediaContent
					.getSelfHeight())) {
				if (panelMoveSpeed < 0) {
					// Moving up, the button's top may not pass bottom minus twice its height. With
					// a bottom of 800 and a height of 100, the top stops at 600.
					if (alp.y + speed < mediaContent.getSelfHeight()
							- clickMoreHeight * 2) {
						speed = mediaContent.getSelfHeight()
								- clickMoreHeight * 2 - alp.y;
					}
					// The release label shows once the button's top is above bottom minus its
					// height, which means it is fully shown and a release there would start
					// loadMore.
					if (!moreLoading) {
						if (alp.y + speed < mediaContent.getSelfHeight()
								- clickMoreHeight)
							CommonInfo.configText(clickMoreBtn,
									R.string.release_load);
						else
							CommonInfo.configText(clickMoreBtn,
									R.string.pull_up_load);
					}
					// When an animated step shrinks below 2 px the speed flips to 1, so the next
					// ticks take the spring-back branch.
					if (speed > -2 && mediaTimer != null) {
						panelMoveSpeed = 1;
					}
					reCalculate = false;
				} else if (panelMoveSpeed >= 0) {
					if (mediaTimer == null) {
						// With no timer the step comes from a finger drag, and this second decay
						// gives resistance: a 10 px drag becomes a speed of 125 in onScroll, then
						// 100, then 80, and moves the list 8 px.
						panelMoveSpeed *= 0.8;
						speed = Math
								.round((float) (panelMoveSpeed * 0.1));
						if (!moreLoading) {
							if (alp.y + speed < mediaContent.getSelfHeight()
									- clickMoreHeight)
								CommonInfo.configText(clickMoreBtn,
										R.string.release_load);
							else
								CommonInfo.configText(clickMoreBtn,
										R.string.pull_up_load);
						}
						reCalculate = false;
					} else {
						// The spring-back moves a fifth of the remaining gap each tick, toward 2
						// px below the bottom (hidden) or toward bottom minus its height while
						// loading. With a bottom of 800 and a top of 650 the step is round(152 /
						// 5) = 30.
						if (!moreLoading)
							speed = Math.round((mediaContent.getSelfHeight()
									+ 2 - alp.y) / 5.f);
						else
							speed = Math.round((mediaContent
									.getSelfHeight()
									- clickMoreHeight - alp.y) / 5.f);
						reCalculate = false;
					}
				}
			}

			// pull-down area above the first panel
			alp = (AbsoluteLayout.LayoutParams) clickNewBtn.getLayoutParams();
			if (alp.y + clickMoreHeight > 0) {
				// Moving down, the button's top may go no further than clickMoreHeight below the
				// top edge, leaving a gap of one button height.
				if (panelMoveSpeed > 0) {
					if (alp.y + speed > clickMoreHeight) {
						speed = clickMoreHeight - alp.y;
					}
					// The release label shows once the button's top is below the top edge, which
					// means it is fully shown.
					if (newLoading == 0) {
						if (alp.y + speed > 0) {
							CommonInfo.configText(clickNewBtn,
									R.string.release_load);
						} else {
							CommonInfo.configText(clickNewBtn,
									R.string.pull_down_load);
						}
					}
					// An animated step under 2 px flips the speed to -1, so the next ticks spring
					// the button back.
					if (speed < 2 && mediaTimer != null) {
						panelMoveSpeed = -1;
					}
					reCalculate = false;
				} else if (panelMoveSpeed <= 0) {
					if (mediaTimer == null) {
						panelMoveSpeed *= 0.8;
						speed = Math
								.round((float) (panelMoveSpeed * 0.1));
						if (newLoading == 0) {
							if (alp.y + speed > 0) {
								CommonInfo.configText(clickNewBtn,
										R.string.release_load);
							} else {
								CommonInfo.configText(clickNewBtn,
										R.string.pull_down_load);
							}
						}
						reCalculate = false;
					} else {
						if (newLoading == 0) {
							// Springs back to the hidden rest position, or to y = 0 while a reload
							// keeps the button showing. Within 2 px, where a fifth of the gap
							// rounds to 0, it snaps exactly and stops the timer.
							if (Math.abs(-clickMoreHeight - alp.y) <= 2) {
								speed = Math.round(-clickMoreHeight
										- alp.y);
								if (mediaTimer != null) {
									mediaTimer.cancel();
									mediaTimer.purge();
									mediaTimer = null;
								}
							} else
								speed = Math.round((-clickMoreHeight - alp.y) / 5.f);

						} else {
							if (Math.abs(0 - alp.y) <= 2) {
								speed = Math.round(0 - alp.y);
								if (mediaTimer != null) {
									mediaTimer.cancel();
									mediaTimer.purge();
									mediaTimer = null;
								}
							} else
								speed = Math.round((0 - alp.y) / 5.f);
						}
						reCalculate = false;
					}
				}
			}

			// Only when neither pull button has claimed the step is it recomputed with the list
			// clamps. A speed within 1 ends the animation.
			if (reCalculate) {
				if (Math.abs(panelMoveSpeed) <= 1) {
					panelMoveSpeed = 0;
					if (mediaTimer != null) {
						mediaTimer.cancel();
						mediaTimer.purge();
						mediaTimer = null;
					}
				}
				speed = Math.round((float) (panelMoveSpeed * 0.1));
				// When all content fits on screen, the first panel cannot rise above one title
				// height, so the list stays pinned to the top.
				if (totalHeight <= mediaContent.getSelfHeight() && mediaModels.length > 0
						&& (mediaModels[0].getY() + speed < ClassTitle
								.getTitleHeight())) {
					speed = ClassTitle.getTitleHeight()
							- mediaModels[0].getY();
				} else if (totalHeight > mediaContent.getSelfHeight()
						&& (mediaModels[mediaModels.length - 1].getY()
								+ MediaPanel.getPanelHeight() + speed < mediaContent
									.getSelfHeight())) {
					// For a longer list, the last panel's bottom cannot rise above the visible
					// bottom. With a height of 800, the last panel at 750 and a panel height of
					// 100, a step of -80 becomes -50.
					speed = mediaContent.getSelfHeight()
							- mediaModels[mediaModels.length - 1].getY()
							- MediaPanel.getPanelHeight();
				} else if (mediaModels.length == 0
						&& alp.y + speed < -clickMoreHeight) {
					// An empty list keeps its pull-down button at the rest position instead.
					speed = -clickMoreHeight - alp.y;
				}
			}

			// Each model moves by the same step through setRelativeY, so the gaps between panels
			// never change.
			for (int i = 0; i < mediaModels.length; i++) {

				int y1 = mediaModels[i].getY() + speed;
				mediaModels[i].setRelativeY(speed);
			}

			// A title scrolled past the top edge is drawn at 0 while its tracked position keeps
			// moving, so it returns to its true place when the list scrolls back.
			for (int i = 0; i < titles.length; i++) {
				if (titles[i] != null) {
					titlePositions[i] += speed;
					if (titlePositions[i] < 0) {
						titles[i].setPosition(0, 0);
					} else {
						titles[i].setPosition(0, titlePositions[i]);
					}
				}

			}

			// clickMoreBtn is re-anchored under the last panel on every tick instead of being
			// shifted by the step, so it cannot drift away from the list. An empty list has none.
			alp = (AbsoluteLayout.LayoutParams) clickMoreBtn.getLayoutParams();
			if (mediaModels.length > 0)
				alp.y = mediaModels[mediaModels.length - 1].getY()
						+ MediaPanel.getPanelHeight();
			clickMoreBtn.setLayoutParams(alp);

			// clickNewBtn is shifted by the step rather than re-anchored, because its position
			// relative to the top is what decides the reload.
			alp = (AbsoluteLayout.LayoutParams) clickNewBtn.getLayoutParams();
			alp.y += speed;
			clickNewBtn.setLayoutParams(alp);
		}
	}

	private void loadMore() {
		// Also set on the UI thread before this thread starts, so a second release cannot start
		// another load.
		moreLoading = true;

		MediaList mediaList = DatabaseController.getMediaList(
				CommonInfo.userId, false);
		// The request uses the cached list's date, so the server decides which albums come back.
		String jsonString = uploadMoreMedia(mediaList);
		if (jsonString.equals("")) {
			Message message = new Message();
			message.what = 201;
			handler.sendMessage(message);
			CommonInfo.showMessage(311, jsonString);
			moreLoading = false;
		}

		try {
			JSONObject jsonObject = new JSONObject(jsonString);
			// A parsable response stops the spring animation, because the layout is about to
			// change.
			if (mediaTimer != null) {
				mediaTimer.cancel();
				mediaTimer.purge();
				mediaTimer = null;
			}
			JSONArray jsonArray = jsonObject.getJSONArray("Albums");
			if (jsonArray.length() < CommonInfo.maxNumNews) {
				Message message = new Message();
				message.what = 201;
				handler.sendMessage(message);
			}

			// previousMonth is seeded with the last loaded album's month. New albums that continue
			// that month add no title: with the last album in March and new ones in March, March
			// and February, only a February title is created.
			int numMonths = 0;
			String[] months = new String[jsonArray.length()];
			SimpleDateFormat monthFormat = new SimpleDateFormat(
					CommonInfo.yearMonthFormat);
			SimpleDateFormat parseFormat = new SimpleDateFormat(
					CommonInfo.dateFormat);
			// continue the month grouping from the last loaded album
			String previousMonth = mediaModels[mediaModels.length - 1]
					.getDate();
			previousMonth = monthFormat
					.format(new Date(Long.parseLong(previousMonth)));
			for (int i = 0; i < jsonArray.length(); i++) {

				String str = jsonArray.getJSONObject(i) 
						.getJSONObject("FeaturedMedia").getString("Date");
				str = str.split("T")[0];
				long dt = parseFormat.parse(str).getTime();
				String itemMonth = monthFormat.format(new Date(dt));

				if (!previousMonth.equals(itemMonth)) {
					previousMonth = itemMonth;
					months[numMonths] = previousMonth;
					numMonths++;
				}
			}

			// New titles are posted for adding at once; their y values are set by the layout pass
			// below.
			ClassTitle[] ts = new ClassTitle[numMonths];
			int[] tps = new int[numMonths];
			for (int i = 0; i < ts.length; i++) {
				ClassTitle ct = new ClassTitle(Media.this);
				ct.setTitle(months[i]);
				ct.setGroup(months[i]);
				ts[i] = ct;
				tps[i] = 0;

				Message message = new Message();
				message.what = 101;
				message.obj = ct;
				handler.sendMessage(message);
			}

			MediaModel[] models = new MediaModel[jsonArray.length()];
			MediaPanel[] panels = new MediaPanel[jsonArray.length()];

			SimpleDateFormat dayFormat = new SimpleDateFormat(
					CommonInfo.dateFormat);
			SimpleDateFormat groupFormat = new SimpleDateFormat(
					CommonInfo.yearMonthFormat);

			for (int i = 0; i < jsonArray.length(); i++) {

				String str = jsonArray.getJSONObject(i) 
						.getJSONObject("FeaturedMedia").getString("Date");
				str = str.split("T")[0];

				MediaModel model = new MediaModel();
				model.setDay(str);

				long dt = dayFormat.parse(str).getTime(); 
				model.setDate(Long.toString(dt));
				model.setGroup(groupFormat.format(dt));
				
				if(jsonArray.getJSONObject(i) 
						.getJSONObject("FeaturedMedia").getInt("SubActivityTypeId") == 4)
					model.setTitle("Digital Project Work: "+jsonArray.getJSONObject(i) 
							.getJSONObject("FeaturedMedia").getString("CourseTypeName")+" "+
							jsonArray.getJSONObject(i) 
							.getJSONObject("FeaturedMedia").getString("CourseTypeLevelName"));
				else if(jsonArray.getJSONObject(i) 
						.getJSONObject("FeaturedMedia").getInt("ActivityTypeId") == 1)
					model.setTitle("Classroom: "+jsonArray.getJSONObject(i) 
							.getJSONObject("FeaturedMedia").getString("CourseTypeName")+" "+
							jsonArray.getJSONObject(i) 
							.getJSONObject("FeaturedMedia").getString("CourseTypeLevelName"));
				else if(jsonArray.getJSONObject(i) 
						.getJSONObject("FeaturedMedia").getInt("ActivityTypeId") == 2)
					model.setTitle(jsonArray.getJSONObject(i) 
							.getJSONObject("FeaturedMedia").getString("ActivityTypeName")+": "+
							jsonArray.getJSONObject(i) 
							.getJSONObject("FeaturedMedia").getString("LifeClubName"));
				else if(jsonArray.getJSONObject(i) 
						.getJSONObject("FeaturedMedia").getInt("ActivityTypeId") == 3)
					model.setTitle(jsonArray.getJSONObject(i) 
							.getJSONObject("FeaturedMedia").getString("ActivityTypeName")+": "+
							jsonArray.getJSONObject(i) 
							.getJSONObject("FeaturedMedia").getString("EventTitle"));
				
				model.setSubActivityTypeId(jsonArray.getJSONObject(i) 
						.getJSONObject("FeaturedMedia").getInt("SubActivityTypeId"));
				model.setCover(jsonArray.getJSONObject(i) 
						.getJSONObject("FeaturedMedia").getString("ThumbnailUrl"));
				model.setImages(jsonArray.getJSONObject(i) 
						.getJSONArray("Thumbnails"));
				model.setActivityTypeId(jsonArray.getJSONObject(i) 
						.getJSONObject("FeaturedMedia").getInt("ActivityTypeId"));
				model.setGroupId(jsonArray.getJSONObject(i) 
						.getJSONObject("FeaturedMedia").getInt("GroupId"));
				model.setLifeClubId(jsonArray.getJSONObject(i) 
						.getJSONObject("FeaturedMedia").getInt("LifeClubId"));
				model.setEventTitle(jsonArray.getJSONObject(i) 
						.getJSONObject("FeaturedMedia").getString("EventTitle"));
				model.setNumMedia(jsonArray.getJSONObject(i) 
						.getInt("NumberOfMedia"));
				model.setNumLastVisit(jsonArray.getJSONObject(i) 
						.getInt("NumberOfMediaSinceLastVisitDate"));
				model.setId(jsonArray.getJSONObject(i) 
						.getJSONObject("FeaturedMedia").getInt("MediaId"));
				models[i] = model;
			}

			// The last model's getY already includes scrolling, since moveMediaPanel shifts it by
			// every step, so appended items continue from its on-screen position. With the last
			// panel at 900 and a panel height of 100, two more albums of the same month go to 1000
			// and 1100, and the next title to 1200.
			int hei = mediaModels[mediaModels.length - 1].getY()
					+ MediaPanel.getPanelHeight();
			for (int j = 0; j < models.length; j++) {
				if (models[j].getGroup().equals(
						mediaModels[mediaModels.length - 1].getGroup())) {
					models[j].setY(hei);
					hei += MediaPanel.getPanelHeight();
				}
			}
			// Each new title is followed by its albums. An album whose month matches neither the
			// last old month nor any new title keeps the default y.
			for (int i = 0; i < ts.length; i++) {
				AbsoluteLayout.LayoutParams alp = (AbsoluteLayout.LayoutParams) ts[i]
						.getLayoutParams();
				alp.y = hei;
				tps[i] = hei;
				hei += ClassTitle.getTitleHeight();
				for (int j = 0; j < models.length; j++) {
					if (models[j].getGroup().equals(ts[i].getGroup())) {
						models[j].setY(hei);
						hei += MediaPanel.getPanelHeight();
					}
				}
			}

			totalHeight = hei;

			// Each array is copied into a longer one with the old entries first. All four fields
			// are swapped together before messages 301 and 202 are posted, so the handler sees
			// full arrays.
			ClassTitle[] allTitles = new ClassTitle[titles.length
					+ ts.length];
			for (int i = 0; i < titles.length; i++) {
				allTitles[i] = titles[i];
			}
			for (int i = 0; i < ts.length; i++) {
				allTitles[titles.length + i] = ts[i];
			}

			int[] allTitlePositions = new int[titlePositions.length
					+ tps.length];
			for (int i = 0; i < titlePositions.length; i++) {
				allTitlePositions[i] = titlePositions[i];
			}
			for (int i = 0; i < tps.length; i++) {
				allTitlePositions[titlePositions.length + i] = tps[i];
			}

			MediaModel[] allMediaModels = new MediaModel[mediaModels.length
					+ models.length];
			for (int i = 0; i < mediaModels.length; i++) {
				allMediaModels[i] = mediaModels[i];
			}
			for (int i = 0; i < models.length; i++) {
				allMediaModels[mediaModels.length + i] = models[i];
			}

			MediaPanel[] allMediaPanels = new MediaPanel[mediaPanels.length
					+ panels.length];
			for (int i = 0; i < mediaPanels.length; i++) {
				allMediaPanels[i] = mediaPanels[i];
			}
			for (int i = 0; i < panels.length; i++) {
				allMediaPanels[mediaPanels.length + i] = panels[i];
			}

			titles = allTitles;
			titlePositions = allTitlePositions;
			mediaModels = allMediaModels;
			mediaPanels = allMediaPanels;

			Message message = new Message();
			message.what = 301;
			// The first new index equals the old length, which lets the handler fill exactly the
			// appended panel slots.
			message.arg1 = mediaPanels.length - panels.length;
			message.obj = panels;
			handler.sendMessage(message);

			message = new Message();
			message.what = 202;
			handler.sendMessage(message);

			// Cleared only after 202 has been queued, so the pull-up label stays frozen until the
			// new layout is posted.
			moreLoading = false;
		} catch (Exception e) {
			Message message = new Message();
			message.what = 201;
			handler.sendMessage(message);
			CommonInfo.showMessage(311, jsonString);
			moreLoading = false;
		}
	}

	private void loadNew() {
		// Value 2 marks the load as running; its only effect on scrolling is that it is not zero.
		newLoading = 2;
		String visitDate = DatabaseController
				.getMediaUpdateDate(CommonInfo.userId);
		SimpleDateFormat sdf = new SimpleDateFormat(CommonInfo.mediaDateFormat);
		// With no stored update date the current time is sent instead. The stored value is epoch
		// milliseconds, which is reformatted with CommonInfo.mediaDateFormat.
		if (visitDate.equals("dataNotFound")) {
			Date date = new Date();
			visitDate = sdf.format(date);
		} else {
			Date date = new Date();
			date.setTime(Long.parseLong(visitDate));
			visitDate = sdf.format(date);
		}

		String jsonString = HttpController.getJsonData(CommonInfo.mediaURL
				+ "LatestAlbums/?contactId=" + CommonInfo.userId
				+ "&lastVisitDate="
				+ visitDate);
		// An empty response leaves the current list in place, or shows the no-data notice if there
		// is none. It removes the loading view, re-enables scrolling and clears newLoading so the
		// pull button springs back to its hidden spot.
		if (jsonString.equals("")) {
			CommonInfo.showMessage(311, jsonString);
			Message message = new Message();
			message.what = 203;
			handler.sendMessage(message);
			message = new Message();
			message.what = 205;
			handler.sendMessage(message);
			newLoading = 0;
		} else {
			try {
				// Parsing comes first, so an unparsable response never clears the list on screen.
				JSONObject jsonObject = new JSONObject(jsonString);

				// Scrolling is frozen under the same lock moveMediaPanel holds, before message 204
				// empties mediaContent, so no step runs against views being removed.
				synchronized (this) { canMove = false; }
				Message m1 = new Message();
				m1.what = 204;
				handler.sendMessage(m1);

				// The new response replaces the cache, so the next init shows these albums without
				// a request.
				CommonInfo.mediaData = jsonString.replace("\\/", "/");
				DatabaseController.insertMediaList(CommonInfo.userId,
						CommonInfo.mediaData);

				JSONArray jsonArray = jsonObject.getJSONArray("Albums");
				int numMonths = 0;
				String[] months = new String[jsonArray.length()];
				SimpleDateFormat monthFormat = new SimpleDateFormat(
						CommonInfo.yearMonthFormat);
				SimpleDateFormat parseFormat = new SimpleDateFormat(
						CommonInfo.dateFormat);
				String previousMonth = "";
				for (int i = 0; i < jsonArray.length(); i++) {

					String str = jsonArray.getJSONObject(i) 
							.getJSONObject("FeaturedMedia").getString("Date");
					str = str.split("T")[0];
					long dt = parseFormat.parse(str).getTime();
					String itemMonth = monthFormat.format(new Date(dt));

					if (!previousMonth.equals(itemMonth)) {
						previousMonth = itemMonth;
						months[numMonths] = previousMonth;
						numMonths++;
					}
				}

				// Arrays are replaced rather than merged, because a reload discards the old list.
				// Titles go to the cleared view through message 101.
				titles = new ClassTitle[numMonths];
				titlePositions = new int[numMonths];
				int totalPages = Math.round(CommonInfo.screenHeight * 1.f
						/ MediaPanel.getPanelHeight());

				mediaPanels = new MediaPanel[jsonArray.length()];
				mediaModels = new MediaModel[jsonArray.length()];

				for (int i = 0; i < titles.length; i++) {
					ClassTitle ct = new ClassTitle(Media.this);
					ct.setTitle(months[i]);
					ct.setGroup(months[i]);
					titles[i] = ct;
					titlePositions[i] = 0;

					Message message = new Message();
					message.what = 101;
					message.obj = ct;
					handler.sendMessage(message);
				}

				SimpleDateFormat dayFormat = new SimpleDateFormat(
						CommonInfo.dateFormat);
				SimpleDateFormat groupFormat = new SimpleDateFormat(
						CommonInfo.yearMonthFormat);
				for (int i = 0; i < mediaModels.length; i++) {

					String str = jsonArray.getJSONObject(i) 
							.getJSONObject("FeaturedMedia").getString("Date");
					str = str.split("T")[0];

					MediaModel model = new MediaModel();
					model.setDay(str);

					long dt = dayFormat.parse(str).getTime(); 
					model.setDate(Long.toString(dt));
					model.setGroup(groupFormat.format(dt));
					
					if(jsonArray.getJSONObject(i) 
							.getJSONObject("FeaturedMedia").getInt("SubActivityTypeId") == 4)
						model.setTitle("Digital Project Work: "+jsonArray.getJSONObject(i) 
								.getJSONObject("FeaturedMedia").getString("CourseTypeName")+" "+
								jsonArray.getJSONObject(i) 
								.getJSONObject("FeaturedMedia").getString("CourseTypeLevelName"));
					else if(jsonArray.getJSONObject(i) 
							.getJSONObject("FeaturedMedia").getInt("ActivityTypeId") == 1)
						model.setTitle("Classroom: "+jsonArray.getJSONObject(i) 
								.getJSONObject("FeaturedMedia").getString("CourseTypeName")+" "+
								jsonArray.getJSONObject(i) 
								.getJSONObject("FeaturedMedia").getString("CourseTypeLevelName"));
					else if(jsonArray.getJSONObject(i) 
							.getJSONObject("FeaturedMedia").getInt("ActivityTypeId") == 2)
						model.setTitle(jsonArray.getJSONObject(i) 
								.getJSONObject("FeaturedMedia").getString("ActivityTypeName")+": "+
								jsonArray.getJSONObject(i) 
								.getJSONObject("FeaturedMedia").getString("LifeClubName"));
					else if(jsonArray.getJSONObject(i) 
							.getJSONObject("FeaturedMedia").getInt("ActivityTypeId") == 3)
						model.setTitle(jsonArray.getJSONObject(i) 
								.getJSONObject("FeaturedMedia").getString("ActivityTypeName")+": "+
								jsonArray.getJSONObject(i) 
								.getJSONObject("FeaturedMedia").getString("EventTitle"));		
					
					model.setSubActivityTypeId(jsonArray.getJSONObject(i) 
							.getJSONObject("FeaturedMedia").getInt("SubActivityTypeId"));
					model.setCover(jsonArray.getJSONObject(i) 
							.getJSONObject("FeaturedMedia").getString("ThumbnailUrl"));
					model.setImages(jsonArray.getJSONObject(i) 
							.getJSONArray("Thumbnails"));
					model.setActivityTypeId(jsonArray.getJSONObject(i) 
							.getJSONObject("FeaturedMedia").getInt("ActivityTypeId"));
					model.setGroupId(jsonArray.getJSONObject(i) 
							.getJSONObject("FeaturedMedia").getInt("GroupId"));
					model.setLifeClubId(jsonArray.getJSONObject(i) 
							.getJSONObject("FeaturedMedia").getInt("LifeClubId"));
					model.setEventTitle(jsonArray.getJSONObject(i) 
							.getJSONObject("FeaturedMedia").getString("EventTitle"));
					model.setNumMedia(jsonArray.getJSONObject(i) 
							.getInt("NumberOfMedia"));
					model.setNumLastVisit(jsonArray.getJSONObject(i) 
							.getInt("NumberOfMediaSinceLastVisitDate"));
					model.setId(jsonArray.getJSONObject(i) 
							.getJSONObject("FeaturedMedia").getInt("MediaId"));
					mediaModels[i] = model;
				}

				// Cleared before the panels are built, so once scrolling resumes clickNewBtn
				// returns to its hidden spot instead of staying at y 0.
				newLoading = 0;
				Message message = new Message();
				message.what = 102;
				handler.sendMessage(message);
			} catch (Exception e) {
				CommonInfo.showMessage(311, jsonString);
				// On failure before the list was cleared (canMove still true) the old list stays,
				// or the no-data notice appears if there was none. After it, the list is left
				// empty, without models half read, and message 203 shows the notice. Scrolling is
				// enabled again.
				if (!canMove)
					mediaModels = new MediaModel[0];
				Message message = new Message();
				message.what = 203;
				handler.sendMessage(message);
				message = new Message();
				message.what = 205;
				handler.sendMessage(message);
				newLoading = 0;
				return;
			}

			// Same layout as in init: each title is followed by the albums of its month, starting
			// from y 0.
			int hei = 0;
			for (int i = 0; i < titles.length; i++) {
				AbsoluteLayout.LayoutParams alp = (AbsoluteLayout.LayoutParams) titles[i]
						.getLayoutParams();
				alp.y = hei;
				titlePositions[i] = hei;
				hei += ClassTitle.getTitleHeight();
				for (int j = 0; j < mediaModels.length; j++) {
					if (mediaModels[j].getGroup().equals(
							titles[i].getGroup())) { 
						mediaModels[j].setY(hei);
						hei += MediaPanel.getPanelHeight();
					}
				}
			}
			totalHeight = hei;

			// 203 removes the loading view and 205 then re-enables scrolling; handler processes
			// them in that order.
			Message message = new Message();
			message.what = 203;
			handler.sendMessage(message);

			message = new Message();
			message.what = 205;
			handler.sendMessage(message);
		}
	}

	public boolean onDown(MotionEvent e) {
		// Touching down stops any running animation, so a moving list is caught by the finger.
		if (mediaTimer != null) {
			mediaTimer.cancel();
			mediaTimer.purge();
			mediaTimer = null;
		}
		panelMoveSpeed = 0;

		switch (clickType) {
		case 1:
			break;
		}
		return false;
	}

	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// Limits the speed left by earlier scrolling to 500 in either direction; a content fling
		// replaces it below anyway.
		if(panelMoveSpeed > 500)
			panelMoveSpeed = 500;
		else if(panelMoveSpeed < -500)
			panelMoveSpeed = -500;
		switch (clickType) {
		case 1:

			break;
		case 2:
			if (mediaTimer != null) {
				mediaTimer.cancel();
				mediaTimer.purge();
				mediaTimer = null;
			}
			// Half the fling velocity becomes the starting speed. moveMediaPanel then runs every
			// 30 ms on the UI thread through panelHandler until it cancels mediaTimer.
			panelMoveSpeed = 0.5f * velocityY;
			// A new handler is created for each fling on the UI thread, so each tick runs
			// moveMediaPanel there.
			final Handler panelHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					moveMediaPanel();
				}
			};
			TimerTask task = new TimerTask() {
				@Override
				public void run() {
					Message message = new Message();
					message.what = 0;
					panelHandler.sendMessage(message);
				}
			};
			mediaTimer = new Timer(true);
			mediaTimer.schedule(task, 0, 30);
			break;
		}
		return false;
	}

	public void onLongPress(MotionEvent e) {
	}

	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		switch (clickType) {
		case 1:
			// Dragging the strip is ignored while a snap animation runs. distanceX is the previous
			// x minus the current x, so its negation follows the finger.
			if (menuTimer == null) {
				int speed = -Math.round(distanceX);
				RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) menuLayout
						.getLayoutParams();
				// The margin stays between -3 menu widths and +1, which are the positions that
				// centre entry 4 or entry 0. With a width of 240 on a 720 px screen the range is
				// -720 to 240.
				if (speed > 0) {
					if (rlp.leftMargin + speed > menuWidth) {
						speed = menuWidth - rlp.leftMargin;
					}
				} else if (speed < 0
						&& rlp.leftMargin + menuWidth * 6 + speed < CommonInfo.screenWidth) {
					speed = CommonInfo.screenWidth - menuWidth * 6
							- rlp.leftMargin;
				}
				rlp.leftMargin += speed;
				menuLayout.setLayoutParams(rlp);
			}
			break;
		case 2:
		if (mediaTimer != null) {
			mediaTimer.cancel();
			mediaTimer.purge();
			mediaTimer = null;
		}
		if(panelMoveSpeed != 0){
			// The factor 12.5 cancels the 0.8 decay and the 0.1 step factor, so a 10 px drag gives
			// a speed of -125 and moves the list exactly 10 px outside the pull areas.
			panelMoveSpeed = -Math.round(distanceY) * 12.5f;
			moveMediaPanel();
		}
		else{
			// The first scroll after onDown, whose speed is 0, only records the speed without
			// moving, so the list starts following from the next move event.
			panelMoveSpeed = -Math.round(distanceY) * 12.5f;
		}
			break;
		}
		return false;
	}

	public void onShowPress(MotionEvent e) {
	}

	public boolean onSingleTapUp(MotionEvent e) {
		// Compares the exact class name, so only a MediaPanel opens the album screen, which gets
		// the panel's ids, title and date in the bundle.
		if (touchedView.getClass().getName()
				.equals("com.dradetia.classes.MediaPanel")) {
			MediaPanel p = (MediaPanel) touchedView;
			Intent intent = new Intent();
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			intent.setClass(Media.this, Media2.class);
			Bundle b = new Bundle();
			b.putInt("activityTypeId", p.getActivityTypeId());
			b.putInt("subActivityTypeId", p.getSubActivityTypeId());
			b.putInt("groupId", p.getGroupId());
			b.putInt("lifeClubId", p.getLifeClubId());
			b.putString("eventTitle", p.getEventTitle());
			b.putString("title", p.getTitle());
			b.putString("date", p.getDate());
			intent.putExtras(b);
			startActivity(intent);
		} else {
			if (clickType == 1) {
				// Uses integer division: on a 720 px screen a tap right of 480 opens News and a
				// tap left of 240 opens LifeClub, which are the entries beside Media in the
				// centred strip.
				if (e.getX() > CommonInfo.screenWidth / 3 * 2) {
					Intent intent = new Intent();
					intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					intent.setClass(Media.this, News.class);
					startActivity(intent);
					return true;
				} else if (e.getX() < CommonInfo.screenWidth / 3) {
					Intent intent = new Intent();
					intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					intent.setClass(Media.this, LifeClub.class);
					startActivity(intent);
					return true;
				}

				return false;
			}
		}
		return false;
	}

	public boolean onTouch(View v, MotionEvent event) {
		// clickType is assigned from the view on every event, before the switch. ACTION_DOWN
		// resets it to 0, but later events from the same view set it again; views of other kinds,
		// such as panels, leave the previous value.
		touchedView = v;
		if (v.getId() == R.id.media_nav_container) {
			clickType = 1;
		} else if (v.getClass().getName()
				.equals("com.dradetia.classes.ContentContainer")) {
			clickType = 2;
		}
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			panelMoveSpeed = 0;
			clickType = 0;
			if (mediaTimer != null) {
				mediaTimer.cancel();
				mediaTimer.purge();
				mediaTimer = null;
			}
			break;
		case MotionEvent.ACTION_UP:
			switch (clickType) {
			case 0:
				return mGestureDetector.onTouchEvent(event);
			case 1:
				// snap the menu strip to the nearest entry
				if (menuTimer == null) {
					menus[currentMenuIndex]
							.setTextColor(0xff999999);
					menus[currentMenuIndex]
							.setTypeface(Typeface.createFromAsset(getAssets(),
									CommonInfo.getFontLight()));
					RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) menuLayout
							.getLayoutParams();

					// Picks the entry nearest the centre slot: with a width of 240 and a margin of
					// -400, round(640 / 240) = 3, so the target margin is -3 * 240 + 240 = -480.
					currentMenuIndex = Math.round(Math.abs(rlp.leftMargin
							- menuWidth)
							* 1.f / menuWidth);
					menuToPosition = -currentMenuIndex * menuWidth + menuWidth;
					menuPosition = rlp.leftMargin;

					menus[currentMenuIndex].setTextColor(0xffffffff);
					menus[currentMenuIndex]
							.setTypeface(Typeface.createFromAsset(getAssets(),
									CommonInfo.getFontBold()));

					// moveMenu then runs every 30 ms on the UI thread until it reaches the target
					// and cancels menuTimer.
					final Handler menuHandler = new Handler() {
						@Override
						public void handleMessage(Message msg) {
							super.handleMessage(msg);
							moveMenu();
						}
					};
					TimerTask menuTask = new TimerTask() {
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
				AbsoluteLayout.LayoutParams alp = (AbsoluteLayout.LayoutParams) clickMoreBtn
						.getLayoutParams();

				// released after pulling up far enough: load older albums
				if (!moreLoading && mediaTimer == null
						&& clickMoreBtn.getParent() != null
						&& alp.y <= mediaContent.getSelfHeight()
								- clickMoreHeight) {
					// The threshold is the one that turns the label to release_load in
					// moveMediaPanel, and no load may start while the list is still animating.
					CommonInfo.configText(clickMoreBtn, R.string.load_more);
					moreLoading = true;
					thread = new Thread() {
						@Override
						public void run() {
							loadMore();
						}
					};
					thread.start();
				}

				// A button still partly on screen gets a speed of 1, so the next ticks take the
				// spring-back branch.
				if (alp.y < mediaContent.getSelfHeight()) {
					panelMoveSpeed = 1;
				}

				// released with the button fully shown, as its release label says: reload latest
				// albums
				AbsoluteLayout.LayoutParams alp1 = (AbsoluteLayout.LayoutParams) clickNewBtn
						.getLayoutParams();
				if (newLoading == 0 && mediaTimer == null
						&& alp1.y > 0) {
					CommonInfo.configText(clickNewBtn, R.string.load_more);
					// Set before the thread starts so a second release cannot begin another
					// reload; loadNew raises it to 2.
					newLoading = 1;
					thread = new Thread() {
						@Override
						public void run() {
							loadNew();
						}
					};

					thread.start();
					// A negative speed sends the following ticks into the pull-down spring, which
					// holds the button at y 0 while loading.
					panelMoveSpeed = -3;
				} else if (alp1.y > -clickMoreHeight) {
					panelMoveSpeed = -3;
				}

				final Handler panelHandler = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						super.handleMessage(msg);
						moveMediaPanel();
					}
				};

				TimerTask task = new TimerTask() {
					@Override
					public void run() {
						Message message = new Message();
						panelHandler.sendMessage(message);
					}
				};
				// Every release restarts the 30 ms animation so the list settles or springs back
				// even without a fling; a fling detected next replaces this timer.
				if (mediaTimer != null) {
					mediaTimer.cancel();
					mediaTimer.purge();
					mediaTimer = null;
				}
				mediaTimer = new Timer(true);
				mediaTimer.schedule(task, 0, 30);
				return mGestureDetector.onTouchEvent(event);
			}
			break;
		default:
			break;
		}
		return mGestureDetector.onTouchEvent(event);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled;
		// Back is consumed and asks for confirmation instead of finishing this activity.
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(Media.this);
			dialogBuilder.setMessage(CommonInfo.getText(R.string.exit_app));
			dialogBuilder.setPositiveButton(CommonInfo
					.getText(R.string.tc_yes),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();

							// Sets the shared command before starting ParentPageManager with
							// CLEAR_TOP, which removes the activities above it in the task.
							CommonInfo.command = "close_app";

							Intent intent = new Intent();
							intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
							intent.setClass(Media.this,
									ParentPageManager.class);
							startActivity(intent);

						}
					});
			dialogBuilder.setNegativeButton(CommonInfo
					.getText(R.string.tc_cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			dialogBuilder.show();
			handled = true;
		} else {

			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}
}
