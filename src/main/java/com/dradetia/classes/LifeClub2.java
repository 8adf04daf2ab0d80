/*
 * Shows one life club's details and lets the user book it, cancel it, or set or clear a
 * notification for it. onCreate starts a thread running init, which posts message 0 so initInfo
 * fills the header, then finds the club's JSON in the local list, the local detail store or the
 * server, and posts message 11 so initComplete builds the page on the UI thread. The status field
 * drives both setBookIcon's drawing and which request bookClub sends. bookClub's worker thread
 * updates status, the stored status and the credits before posting a result code to its own
 * handler. initComplete and onResume share fTimer, a repeating refresh of the new-data count that
 * onPause cancels.
 */
package com.dradetia.classes;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.WebView;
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

public class LifeClub2 extends Activity {
	
	/**
	 * Overlay added in onCreate and removed at the end of initComplete, whether or not the club
	 * fields were filled.
	 */
	private LoadingInfo loadingInfo;
	/**
	 * Main-thread handler for init's messages: 0 fills the header, 11 builds the page.
	 */
	private Handler handler;
	private View backBtn;
	private View logo;
	private TextView numNewData;
	private View bookIcon;
	/**
	 * Image container inserted behind the book icon and filled from the club's img URL.
	 */
	private ImageContainer subIcon;
	private AlertDialog.Builder dialogBuilder;
	private AlertDialog dialog;
	private TextView statusText1;
	private TextView statusText2;
	private TextView spotFullWarning;
	/**
	 * Raw date string from the club JSON, a millisecond count that setBookIcon parses with
	 * Long.parseLong for attended clubs.
	 */
	private String date;
	/**
	 * Booking state string (Bookable, None, CouldNotify, Joined, Notified or Waiting). Both the UI
	 * thread and bookClub's worker thread read and write it.
	 */
	private String status;
	/**
	 * Decimal text from getDouble, such as 5.0. It is put in front of the before_book text in the
	 * confirm dialog.
	 */
	private String cost;
	/**
	 * JSON text holding the club under the key "lc". init builds it on the worker thread and
	 * initComplete reads it after message 11.
	 */
	private String clubData;
	private int clubId;
	/**
	 * Spot count from the intent. Zero or less makes a Bookable club draw as the waiting-list
	 * icon. Nothing here changes it after booking.
	 */
	private int spotsLeft;
	/**
	 * Holds whichever thread started last, the load thread or a booking thread.
	 */
	private Thread thread;
	/**
	 * From the intent. When true, the attended title stays, the icon shows the date and taps on
	 * the icon do nothing.
	 */
	private boolean attended;
	private TextView titleAttended;
	private String title;
	/**
	 * True until initComplete ends. onResume skips its refresh until then because bookIcon and the
	 * status views are only found in initComplete.
	 */
	private boolean firstRun;
	// True from onPause to onResume: a load that ends then leaves the count timer to onResume.
	private boolean paused;
	private SettingsMenu settingsMenu;
	private NotificationPanel notificationMenu;
	private GoogleAnalytics mGaInstance;
	private Tracker tracker;
	/**
	 * Null whenever no refresh timer is running. The null check is what keeps onResume and
	 * initComplete from starting two.
	 */
	private Timer fTimer;
	@Override
	public void onResume(){
		super.onResume();
		paused = false;
		CommonInfo.currentActivity=this;
		if(!firstRun){
			// Any failure here is swallowed, so a bad read leaves the old values on screen.
			try {
				numNewData.setText(""+(CommonInfo.newClasses.length()+CommonInfo.newLifeClubs.length()+CommonInfo.newNews.length()));
				status = DatabaseController.getBookStatus(CommonInfo.userId, clubId);
				setBookIcon();
				TextView textView = (TextView) findViewById(R.id.club2_available_credits);
				textView.setText(CommonInfo.credits+" Cr.");
			} catch (Exception e) {
			}
			if(fTimer == null){
				// The timer thread must not touch views, so its task only posts an empty message
				// and fHandler updates numNewData on the main thread.
				@SuppressLint("HandlerLeak")
				final
				Handler fHandler = new Handler(){
					public void handleMessage(Message msg){
						numNewData.setText(""+(CommonInfo.newClasses.length()+CommonInfo.newLifeClubs.length()+CommonInfo.newNews.length()));
					}
				};
				TimerTask task = new TimerTask(){
					public void run(){
						Message message = new Message();
						fHandler.sendMessage(message);
					}
				};
				fTimer = new Timer(true);
				// Delay 0 runs the first refresh at once, then every checkNewDataGap milliseconds,
				// on a daemon timer thread.
				fTimer.schedule(task, 0, CommonInfo.checkNewDataGap);
			}
		}
	}
	
	
	@SuppressLint("HandlerLeak")
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		CommonInfo.currentActivity=this;
		setContentView(R.layout.life_club2);
		CommonInfo.checkScreenDimension(this);
		clubId = getIntent().getExtras().getInt("EventId");
		spotsLeft = getIntent().getExtras().getInt("Spots");
		attended = getIntent().getExtras().getBoolean("Attended");
		firstRun=true;
		mGaInstance = GoogleAnalytics.getInstance(this);
		tracker = mGaInstance.getTracker("UA-00000000-0");
		loadingInfo = new LoadingInfo(this,false);
		RelativeLayout layout = (RelativeLayout)findViewById(R.id.club2_page);
		layout.addView(loadingInfo);
		TextView userName = (TextView)findViewById(R.id.club2_user_name);
		userName.setText(CommonInfo.userName);
		userName.setTypeface(Typeface.createFromAsset(getAssets(), CommonInfo.getFontLight()));
		backBtn = findViewById(R.id.club2_back_btn);
		logo = findViewById(R.id.club2_logo);
		titleAttended = (TextView)findViewById(R.id.club2_title_attended);
		titleAttended.setTypeface(Typeface.createFromAsset(getAssets(), CommonInfo.getFontBold()));
		CommonInfo.configText(titleAttended,R.string.club_title_attended);
		// The attended title is in the layout by default and is taken out for clubs not yet
		// attended.
		if(!attended){
			LinearLayout layout1 = (LinearLayout)findViewById(R.id.club2_content_container);
			layout1.removeView(titleAttended);
		}
		
		handler = new Handler(){
			public void handleMessage(Message msg){
				super.handleMessage(msg);
				switch(msg.what){
				// Header fill. A failure in initInfo is ignored and leaves numNewData unset.
				case 0:
					try {
						initInfo();
					} catch (Exception e) {	}
					break;
				// Sent once init has settled clubData, successfully or not.
				case 11:
					initComplete();
					break;
				}
			}
		};
		thread = new Thread(){
			public void run(){
				init();
			}
		};
		thread.start();
	}
	/**
	 * The timer is cancelled, purged and nulled so onResume or initComplete can build a new one.
	 */
	public void onPause(){
		super.onPause();
		paused = true;
		if(fTimer != null){
			fTimer.cancel();
			fTimer.purge();
			fTimer = null;
		}
	}
	
	/**
	 * Runs on the worker thread. Message 0 goes first so the header fills while the club data
	 * loads.
	 */
	private void init(){
		Message message = new Message();
		message.what = 0;
		handler.sendMessage(message);
		// The cached club list is searched for the matching id before the per-club detail store is
		// tried.
		clubData = DatabaseController.getLifeClubList(CommonInfo.userId,false);
		try {
			JSONArray jsonArray = new JSONObject(clubData).getJSONArray("lcs");
			boolean dataFound=false;
			for(int i=0; i<jsonArray.length(); i++){
				// On a match, the entry's status is overwritten with the stored book status and
				// the entry is wrapped under "lc", for example
				// {"lc":{"id":7,...,"status":"Joined"}}, the shape initComplete expects.
				if(jsonArray.getJSONObject(i).getInt("id") == clubId){
					String status = DatabaseController.getBookStatus(CommonInfo.userId, clubId);
					jsonArray.getJSONObject(i).put("status", status);
					JSONObject jObj = new JSONObject();
					jObj.put("lc", jsonArray.getJSONObject(i));
					clubData = jObj.toString();
					dataFound=true;
					break;
				}
			}
			// Not in the list, so the detail store is tried next. The "dataNotFound" result means
			// nothing is stored and the server is asked.
			if(!dataFound){
				clubData = DatabaseController.getLifeClubDetail(CommonInfo.userId, clubId);
				if(clubData.equals("dataNotFound")){
					String clubURL = CommonInfo.serverURL + CommonInfo.clubURL2 + clubId + "?studentid=" + CommonInfo.userId;
					String jsonString = HttpController.getJsonData(clubURL);
					// An empty response shows message 221. clubData stays "dataNotFound", so
					// initComplete's parse fails and only its common tail runs.
					if(jsonString.equals(""))
						CommonInfo.showMessage(221, clubData);
					else{
						clubData = jsonString;
						try{
						JSONObject jsonObject = new JSONObject(clubData);
						if(jsonObject.getBoolean("successful")){
							// Escaped slashes are turned back into plain ones before the JSON is
							// stored, so later reads get usable image URLs.
							clubData =clubData.replace("\\/", "/");
	    					DatabaseController.insertLifeClubDetail(CommonInfo.userId, clubId, clubData);
	    					// Book status is stored only for clubs not yet attended.
	    					if(!attended)
	    						DatabaseController.insertBookStatus(CommonInfo.userId,clubId,jsonObject.getJSONObject("lc").getString("status"));
						}
						else{
	    					CommonInfo.showMessage(222, clubData);
	    				}
						}catch(Exception e){
							CommonInfo.showMessage(222, clubData);
						}
					}
				}
				else{
					// Stored details get the current stored status merged in, in the same way as
					// the list path.
					String status = DatabaseController.getBookStatus(CommonInfo.userId, clubId);
					JSONObject jsonObject = new JSONObject(clubData);
					JSONObject temp = jsonObject.getJSONObject("lc");
					temp.put("status", status);
					jsonObject.put("lc", temp);
					clubData = jsonObject.toString();
				}
			}
		} catch (Exception e) {		}
		// Message 11 goes out on every path, including after an exception, so the loading overlay
		// is always removed.
		Message message1 = new Message();
		message1.what = 11;
		handler.sendMessage(message1);		
	}
	/**
	 * All club fields and the book icon are set inside one try. A failure partway leaves the later
	 * fields unset, but the code after the try still removes the overlay and wires the navigation
	 * buttons.
	 */
	private void initComplete(){
		try {
			JSONObject jsonObject;
			jsonObject = new JSONObject(clubData);
			SimpleDateFormat dayFormat = new SimpleDateFormat(CommonInfo.dayFormat);
			TextView textView = (TextView)findViewById(R.id.club2_small_calendar);
			textView.setTypeface(Typeface.createFromAsset(getAssets(), CommonInfo.getFontBold()));
			// The "date" field is a millisecond string, formatted three ways: day here, then
			// dateFormat and timeFormat below.
			textView.setText(dayFormat.format(new Date(Long.parseLong(jsonObject.getJSONObject("lc").getString("date")))));
			textView = (TextView)findViewById(R.id.club2_title);
			textView.setTypeface(Typeface.createFromAsset(getAssets(), CommonInfo.getFontBold()));
			textView.setText(jsonObject.getJSONObject("lc").getString("title"));
			title = jsonObject.getJSONObject("lc").getString("title");
			textView = (TextView)findViewById(R.id.club2_date);
			textView.setTypeface(Typeface.createFromAsset(getAssets(), CommonInfo.getFontLight()));
			CommonInfo.configText(textView,R.string.club_panel_date);
			textView = (TextView)findViewById(R.id.club2_time);
			textView.setTypeface(Typeface.createFromAsset(getAssets(), CommonInfo.getFontLight()));
			CommonInfo.configText(textView,R.string.club_panel_time);
			textView = (TextView)findViewById(R.id.club2_age);
			textView.setTypeface(Typeface.createFromAsset(getAssets(), CommonInfo.getFontLight()));
			CommonInfo.configText(textView,R.string.club_panel_age);
			textView = (TextView)findViewById(R.id.club2_teacher);
			textView.setTypeface(Typeface.createFromAsset(getAssets(), CommonInfo.getFontLight()));
			CommonInfo.configText(textView,R.string.club_panel_teacher);
			textView = (TextView)findViewById(R.id.club2_cost);
			textView.setTypeface(Typeface.createFromAsset(getAssets(), CommonInfo.getFontLight()));
			SimpleDateFormat dateFormat = new SimpleDateFormat(CommonInfo.dateFormat);
			CommonInfo.configText(textView,R.string.club_panel_cost);
			textView = (TextView)findViewById(R.id.club2_date2); textView.setTypeface(Typeface.createFromAsset(getAssets(), CommonInfo.getFontBold()));
			textView.setText(dateFormat.format(new Date(Long.parseLong(jsonObject.getJSONObject("lc").getString("date")))));
			date = jsonObject.getJSONObject("lc").getString("date");
			SimpleDateFormat timeFormat = new SimpleDateFormat(CommonInfo.timeFormat);
			textView = (TextView)findViewById(R.id.club2_time2);
			textView.setTypeface(Typeface.createFromAsset(getAssets(), CommonInfo.getFontBold()));
			textView.setText(timeFormat.format(new Date(Long.parseLong(jsonObject.getJSONObject("lc").getString("date")))));
			textView = (TextView)findViewById(R.id.club2_age2); textView.setTypeface(Typeface.createFromAsset(getAssets(), CommonInfo.getFontBold()));
			textView.setText(jsonObject.getJSONObject("lc").getString("age"));
			textView = (TextView)findViewById(R.id.club2_teacher2); textView.setTypeface(Typeface.createFromAsset(getAssets(), CommonInfo.getFontBold()));
			textView.setText(jsonObject.getJSONObject("lc").getString("teacher"));
			textView = (TextView)findViewById(R.id.club2_cost2); textView.setTypeface(Typeface.createFromAsset(getAssets(), CommonInfo.getFontBold()));
			textView.setText(jsonObject.getJSONObject("lc").getDouble("cost") + " Credits");
			cost = "" + jsonObject.getJSONObject("lc").getDouble("cost");
			WebView wv = (WebView)findViewById(R.id.club2_description);
			wv.getSettings().setDefaultTextEncodingName("UTF-8");
			// The abstract is HTML, loaded with no base URL.
			wv.loadDataWithBaseURL(null, jsonObject.getJSONObject("lc").getString("abstract"), "text/html", "UTF-8",null);
			bookIcon = findViewById(R.id.club2_book_icon);
			subIcon = new ImageContainer(this,true);
			// The size is given in dp and scaled by density. At density 2.0 it is 200 by 184 px,
			// with margins of 12 and 8.
			RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(Math.round(100*CommonInfo.screenDensity),Math.round(92*CommonInfo.screenDensity));
			rlp.topMargin = Math.round(6*CommonInfo.screenDensity);
			rlp.leftMargin = Math.round(4*CommonInfo.screenDensity);
			subIcon.setLayoutParams(rlp);
			RelativeLayout layout = (RelativeLayout)(bookIcon.getParent());
			// Index 0 places the image first among the icon's siblings, so it draws beneath them.
			layout.addView(subIcon,0);
			subIcon.setBackgroundResource(R.drawable.club_icon_sub_large);
			subIcon.downLoadImage(jsonObject.getJSONObject("lc").getString("img"), CommonInfo.imagePathClub);
			statusText1 = (TextView)findViewById(R.id.club2_status_text1);
			statusText2 = (TextView)findViewById(R.id.club2_status_text2);
			status = jsonObject.getJSONObject("lc").getString("status");
			spotFullWarning = (TextView)findViewById(R.id.club2_spotfullwarning);
			spotFullWarning.setTextColor(Color.RED);
			spotFullWarning.setTypeface(Typeface.createFromAsset(getAssets(), CommonInfo.getFontLight()));
			CommonInfo.configText(spotFullWarning,R.string.spot_full_warning);
			// The spot-full warning is visible only for Waiting.
			if(!status.equals("Waiting"))
				spotFullWarning.setVisibility(View.INVISIBLE);
			setBookIcon();
			bookIcon.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v){
					if(!attended){
						dialogBuilder = new AlertDialog.Builder(LifeClub2.this);
						// The dialog text is picked by the current status. Waiting returns before
						// any dialog, so a waiting user cannot start a request from the icon.
						if(status.equals("Bookable") || status.equals("None"))
							dialogBuilder.setMessage(cost + CommonInfo.getText(R.string.before_book));
						else if(status.equals("CouldNotify"))
							dialogBuilder.setMessage(CommonInfo.getText(R.string.before_notify));
						else if(status.equals("Joined"))
							dialogBuilder.setMessage(CommonInfo.getText(R.string.before_cancel));
						else if(status.equals("Notified"))
							dialogBuilder.setMessage(CommonInfo.getText(R.string.before_denotify));
						else if(status.equals("Waiting"))
							return;
						// Accept hands off to bookClub, which picks its request from the same
						// status.
						dialogBuilder.setPositiveButton(CommonInfo.getText(R.string.tc_accept), new DialogInterface.OnClickListener(){
							public void onClick(DialogInterface dialogD,
									int which) {
								dialogD.dismiss();
								bookClub();
							}
						});
						dialogBuilder.setNegativeButton(CommonInfo.getText(R.string.tc_cancel), new DialogInterface.OnClickListener(){
							public void onClick(DialogInterface dialogD,
									int which) {
								dialogD.dismiss();
							}
						});
						dialogBuilder.show();
					}
				}
			});
		} catch (Exception e) {	}
		
		// This runs whether or not the try above finished, so the page never stays behind the
		// overlay.
		RelativeLayout layout = (RelativeLayout)findViewById(R.id.club2_page);
		layout.removeView(loadingInfo);
		backBtn.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				finish();
			}
		});
		logo.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				finish();
			}
		});
		LinearLayout settingsBtn = (LinearLayout)findViewById(R.id.club2_settings);
		settingsBtn.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				RelativeLayout layout = (RelativeLayout)findViewById(R.id.club2_page);
				settingsMenu = new SettingsMenu(LifeClub2.this);
				layout.addView(settingsMenu);
			}
		});
		
		notificationMenu =null;
		// numNewData was set by initInfo on message 0. The handler handles messages in order, so
		// that ran before this one.
		numNewData.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				RelativeLayout layout = (RelativeLayout)findViewById(R.id.club2_page);
				notificationMenu = new NotificationPanel(LifeClub2.this,true);
				layout.addView(notificationMenu);
			}
		});
		// From here on, onResume refreshes the page.
		firstRun=false;
		// The null check stops a second timer when onResume has already started one, and none
		// starts while paused, when onResume starts it.
		if(fTimer == null && !paused){
			@SuppressLint("HandlerLeak")
			final
			Handler fHandler = new Handler(){
				public void handleMessage(Message msg){
					numNewData.setText(""+(CommonInfo.newClasses.length()+CommonInfo.newLifeClubs.length()+CommonInfo.newNews.length()));
				}
			};
			TimerTask task = new TimerTask(){
				public void run(){
					Message message = new Message();
					fHandler.sendMessage(message);
				}
			};
			fTimer = new Timer(true);
			fTimer.schedule(task, 0, CommonInfo.checkNewDataGap);
		}
	}
	
	/**
	 * Fills the credit and new-data header. Exceptions go up to the handler's case 0, which
	 * ignores them.
	 */
	private void initInfo() throws Exception{
		TextView textView = (TextView)findViewById(R.id.club2_available_credits);
		textView.setTypeface(Typeface.createFromAsset(getAssets(), CommonInfo.getFontBold()));
		textView.setText(CommonInfo.credits+" Cr.");
		numNewData = (TextView)findViewById(R.id.club2_notifications);
		numNewData.setTypeface(Typeface.createFromAsset(getAssets(), CommonInfo.getFontLight()));
		// The count is the sum of new classes, new life clubs and new news.
		numNewData.setText(""+(CommonInfo.newClasses.length()+CommonInfo.newLifeClubs.length()+CommonInfo.newNews.length()));
	}
	@SuppressLint("HandlerLeak")
	private void bookClub(){
		dialogBuilder = new AlertDialog.Builder(LifeClub2.this);
		dialogBuilder.setMessage(CommonInfo.getText(R.string.send_request));
		// The shown dialog is kept so each result case can dismiss it before showing its own
		// message.
		dialog = dialogBuilder.show();
		final Handler h = new Handler() {
			public void handleMessage(Message msg){
				switch(msg.what){
				case 0:
					dialog.dismiss();
					dialogBuilder.setMessage(CommonInfo.getText(R.string.error_book)+"\nError code: "+msg.obj);
					dialogBuilder.setPositiveButton(CommonInfo.getText(R.string.tc_ok), new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialogD,
								int which) {
							dialogD.dismiss();
						}
					});
					dialogBuilder.show();
					break;
				case 1:
					// status already holds the new value, since the worker sets it before posting
					// 1.
					setBookIcon();
					// The analytics event follows the new status: Joined counts as a booking,
					// Notified as a notification set, and Bookable, CouldNotify or None as a
					// cancellation. Waiting sends no event.
					if(status.equals("Joined"))
						tracker.sendEvent("Life Club", "Life Club bookings", CommonInfo.AnalyticLabel, 0L);
					else if(status.equals("Notified"))
						tracker.sendEvent("Life Club", "set notifications", CommonInfo.AnalyticLabel, 0L);
					else if(status.equals("Bookable") || status.equals("CouldNotify")  || status.equals("None"))
						tracker.sendEvent("Life Club", "cancellations", CommonInfo.AnalyticLabel, 0L);
					TextView textView = (TextView)findViewById(R.id.club2_available_credits);
					textView.setText(CommonInfo.credits+" Cr.");
					dialog.dismiss();
					// A booking that lands on the waiting list gets the spot-full message instead
					// of request_complete.
					if(status.equals("Waiting"))
						dialogBuilder.setMessage(CommonInfo.getText(R.string.spot_full_warning));
					else
						dialogBuilder.setMessage(CommonInfo.getText(R.string.request_complete));
					dialogBuilder.setPositiveButton(CommonInfo.getText(R.string.tc_ok), new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialogD,
								int which) {
							dialogD.dismiss();
						}
					});
					dialogBuilder.show();
					break;
				case 2:
					// The worker already stored the balance the server sent back, so the shown
					// credits are refreshed before the message.
					textView = (TextView)findViewById(R.id.club2_available_credits);
					textView.setText(CommonInfo.credits+" Cr.");
					dialog.dismiss();
					dialogBuilder.setMessage(CommonInfo.getText(R.string.enough_credits));
					dialogBuilder.setPositiveButton(CommonInfo.getText(R.string.tc_ok), new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialogD,
								int which) {
							dialogD.dismiss();
						}
					});
					dialogBuilder.show();
					break;
				case 3:
					dialog.dismiss();
					dialogBuilder.setMessage(CommonInfo.getText(R.string.club_less_than_48_hours));
					dialogBuilder.setPositiveButton(CommonInfo.getText(R.string.tc_ok), new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialogD,
								int which) {
							dialogD.dismiss();
						}
					});
					dialogBuilder.show();
					break;
				case 11:
					// The worker set status to None, which setBookIcon redraws as Bookable.
					setBookIcon();
					dialog.dismiss();
					dialogBuilder.setMessage(CommonInfo.getText(R.string.club_already_unbooked));
					dialogBuilder.setPositiveButton(CommonInfo.getText(R.string.tc_ok), new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialogD,
								int which) {
							dialogD.dismiss();
						}
					});
					dialogBuilder.show();
					break;
				case 12:
					// The worker set status to Joined, so the icon switches to the unbook state.
					setBookIcon();
					dialog.dismiss();
					dialogBuilder.setMessage(CommonInfo.getText(R.string.club_already_booked));
					dialogBuilder.setPositiveButton(CommonInfo.getText(R.string.tc_ok), new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialogD,
								int which) {
							dialogD.dismiss();
						}
					});
					dialogBuilder.show();
					break;
				}
			}
		};
		thread = new Thread(){
			public void run(){
				// response stays "none" when no status matches. Parsing it then fails and the
				// catch below handles it.
				String response="none";
				if(status.equals("Bookable") || status.equals("None"))
					response = HttpController.bookClub(CommonInfo.userId,clubId);
				else if(status.equals("CouldNotify"))
					response = HttpController.notifyClub(CommonInfo.userId,clubId);
				else if(status.equals("Joined"))
					response = HttpController.unBookClub(CommonInfo.userId,clubId);
				else if(status.equals("Notified"))
					response = HttpController.deNotifyClub(CommonInfo.userId,clubId);
				else if(status.equals("Waiting"))
					response = HttpController.unBookClub(CommonInfo.userId,clubId);
				try {
					JSONObject jsonObject = new JSONObject(response);
					if(jsonObject.getBoolean("successful")){
						String newStatus = jsonObject.getString("status");
						// A successful de-notify always maps to CouldNotify, whatever status the
						// server sends, so the icon offers notification again.
						if(status.equals("Notified"))
							newStatus = "CouldNotify";
						DatabaseController.insertBookStatus(CommonInfo.userId,  clubId, newStatus);
						// Credits are updated only when the response has a non-null credits value.
						if(!jsonObject.isNull("credits")){
							CommonInfo.credits = jsonObject.getDouble("credits");
							DatabaseController.insertCredit(CommonInfo.userId, jsonObject.getDouble("credits"));
						}
						// status is written before message 1 is sent, so the handler's setBookIcon
						// draws the new state.
						status= newStatus;
						Message message = new Message();
						message.what = 1;
						h.sendMessage(message);
					}
					else{
						// Each known error code changes the stored state as needed and picks a
						// result code. For insufficient credits, the response's credits value is
						// taken as the current balance.
						if(jsonObject.getJSONObject("error").getString("code").equals("InSufficientCredits")){
							CommonInfo.credits = jsonObject.getDouble("credits");
							DatabaseController.insertCredit(CommonInfo.userId,  jsonObject.getDouble("credits"));
							Message message = new Message();
							message.what = 2;
							h.sendMessage(message);
						}
						else if(jsonObject.getJSONObject("error").getString("code").equals("LifeClubCannotCancelLessThan48HoursPrior")){
							Message message = new Message();
							message.what = 3;
							h.sendMessage(message);
						}
						else if(jsonObject.getJSONObject("error").getString("code").equals("LifeClubCannotUnbookStudentIsNotBooked")){
							// The server says the user is not booked, so the local status falls
							// back to None.
							DatabaseController.insertBookStatus(CommonInfo.userId,  clubId, "None");
							status="None";
							Message message = new Message();
							message.what = 11;
							h.sendMessage(message);
						}
						else if(jsonObject.getJSONObject("error").getString("code").equals("AddStudentDuplicateError")){
							// A duplicate add means the user is already booked, so the local
							// status is set to Joined.
							DatabaseController.insertBookStatus(CommonInfo.userId,  clubId, "Joined");
							status="Joined";
							Message message = new Message();
							message.what = 12;
							h.sendMessage(message);
						}
						else{
							Message message = new Message();
							message.what = 0;
							message.obj = jsonObject.getJSONObject("error").getString("code");
							h.sendMessage(message);
						}
					}
				} catch (Exception e) {
					dialog.dismiss();
					CommonInfo.showMessage(231, response);
				}
			}
		};
		thread.start();
	}

	/**
	 * Draws the icon and status text from attended and status. It needs bookIcon, statusText1,
	 * statusText2 and spotFullWarning, which are set in initComplete, and spotsLeft. The text size
	 * goes back to 14 on each call because the waiting branches shrink it to 10.
	 */
	public void setBookIcon(){
		// The background is cleared first, so a status that matches no branch leaves no stale
		// icon.
		bookIcon.setBackgroundResource(0);
		statusText1.setTextSize(14);
		RelativeLayout.LayoutParams rlp1 = (RelativeLayout.LayoutParams)statusText1.getLayoutParams();
		if(attended){
			bookIcon.setBackgroundResource(R.drawable.club_icon4_small);
			statusText2.setVisibility(View.INVISIBLE);
			rlp1.topMargin = Math.round(85*CommonInfo.screenDensity);
			statusText1.setLayoutParams(rlp1);
			statusText1.setTextColor(Color.WHITE);
			SimpleDateFormat dateFormat = new SimpleDateFormat(CommonInfo.dateFormat);
			// For attended clubs the label is the club date, not an action.
			statusText1.setText(dateFormat.format(new Date(Long.parseLong(date))));
		}
		else{
			// None is rewritten in the status field itself, not just for drawing, so it shows the
			// Bookable icon and a later tap on the icon goes down the booking path in bookClub.
			if(status.equals("None"))
				status = "Bookable";
			if(status.equals("Bookable")|| status.equals("None")){
				statusText2.setVisibility(View.INVISIBLE);
				// Spots decide between the book icon and the waiting-list icon. Both keep the
				// status Bookable, so a tap still sends a book request.
				if(spotsLeft>0){
					bookIcon.setBackgroundResource(R.drawable.club_icon1_large);
					rlp1.topMargin = Math.round(91*CommonInfo.screenDensity);
					statusText1.setLayoutParams(rlp1);
					statusText1.setTextColor(Color.WHITE);
					statusText1.setText(CommonInfo.getText(R.string.club_book));
				}
				else{
					bookIcon.setBackgroundResource(R.drawable.club_icon5_large);
					statusText1.setTextSize(10);
					rlp1.topMargin = Math.round(87*CommonInfo.screenDensity);
					statusText1.setLayoutParams(rlp1);
					statusText1.setTextColor(Color.WHITE);
					statusText1.setText(CommonInfo.getText(R.string.club_waiting_list));
				}
			}
			else if(status.equals("CouldNotify")){
				bookIcon.setBackgroundResource(R.drawable.club_icon3_large);
				statusText2.setVisibility(View.INVISIBLE);
				rlp1.topMargin = Math.round(91*CommonInfo.screenDensity);
				statusText1.setLayoutParams(rlp1);
				statusText1.setTextColor(Color.WHITE);
				statusText1.setText(CommonInfo.getText(R.string.club_notify));
			}
			else if(status.equals("Joined")){
				bookIcon.setBackgroundResource(R.drawable.club_icon2_large);
				statusText2.setVisibility(View.VISIBLE);
				// The colors are ARGB with full alpha. Two-line states use darker text on the
				// second line.
				statusText2.setTextColor(0xff1B591B);
				statusText2.setText(CommonInfo.getText(R.string.club_unbook2));
				// 82 dp instead of 91 lifts the first line to make room for statusText2. At
				// density 1.5 that is 123 px.
				rlp1.topMargin = Math.round(82*CommonInfo.screenDensity);
				statusText1.setLayoutParams(rlp1);
				statusText1.setTextColor(0xff268026);
				statusText1.setText(CommonInfo.getText(R.string.club_unbook));
			}
			else if(status.equals("Notified")){
				bookIcon.setBackgroundResource(R.drawable.club_icon4_large);
				statusText2.setVisibility(View.VISIBLE);
				statusText2.setTextColor(0xff4C4C4C);
				statusText2.setText(CommonInfo.getText(R.string.club_will_notify2));
				rlp1.topMargin = Math.round(82*CommonInfo.screenDensity);
				statusText1.setLayoutParams(rlp1);
				statusText1.setTextColor(0xff666666);
				statusText1.setText(CommonInfo.getText(R.string.club_will_notify));
			}
			else if(status.equals("Waiting")){
				statusText1.setTextSize(10);
				bookIcon.setBackgroundResource(R.drawable.club_icon5_large);
				rlp1.topMargin = Math.round(87*CommonInfo.screenDensity);
				statusText1.setLayoutParams(rlp1);
				statusText1.setTextColor(Color.WHITE);
				statusText1.setText(CommonInfo.getText(R.string.club_waiting));
				spotFullWarning.setVisibility(View.VISIBLE);
			}
		}
	}
	
}
