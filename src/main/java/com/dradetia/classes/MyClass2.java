/*
 * Shows the detail of one class, chosen by the ClassId intent extra: its date, unit, lesson,
 * attendance and homework icons, homework entries, online work and what was covered. onCreate adds
 * a loading overlay and starts a worker thread whose init takes the detail from the local
 * database, or downloads and caches it. init then posts messages 0 and 11, in that order, to a
 * UI-thread handler that runs initInfo and then initComplete. initComplete builds the views from
 * the JSON in classData, removes the overlay and starts a timer that keeps the notification count
 * current. onPause stops that timer, and onResume restarts it once the first load has completed.
 */
package com.dradetia.classes;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyClass2 extends Activity {
	
	/**
	 * Class to show, read from the ClassId extra in onCreate; it is used both for the cache lookup
	 * and in the download URL.
	 */
	private int classId;
	
	/**
	 * True from onCreate until initComplete ends; while it is true, onResume neither touches the
	 * header views nor starts the timer.
	 */
	private boolean firstRun;
	
	// True between onPause and onResume; a detail that finishes loading then leaves the timer to
	// onResume.
	private boolean paused;
	
	/**
	 * Notification count in the header, set up by initInfo; the timer handler and onResume write
	 * to it later, so initInfo must have run first.
	 */
	private TextView numNewData;
	
	/**
	 * Polling timer; null whenever none is scheduled, which is what initComplete and onResume test
	 * before building one.
	 */
	private Timer fTimer;
	
	/**
	 * Overlay added over the page in onCreate and removed near the end of initComplete, even when
	 * the detail failed to parse.
	 */
	private LoadingInfo loadingInfo;
	
	private NotificationPanel notificationMenu;
	
	/**
	 * Holds only the latest settings menu, because each tap on the settings button creates and
	 * adds a new one.
	 */
	private SettingsMenu settingsMenu;
	
	/**
	 * Class detail JSON text, written by init on the worker thread and read by initComplete on the
	 * UI thread; message 11 is sent after the last write, so initComplete sees the final value.
	 */
	private String classData;
	
	/**
	 * Created on the UI thread in onCreate, so init can post to it from the worker thread and have
	 * the view code run there.
	 */
	private Handler handler;
    private Thread thread;
	
	/**
	 * Runs on the worker thread. Message 0 goes out before the database or network work, so the
	 * header fills in while the detail loads. Message 11 is sent on every path, success or
	 * failure, so initComplete always runs and the overlay is always removed.
	 */
	private void init() {
		Message message = new Message();
		message.what = 0;
		handler.sendMessage(message);
		
		// Either of the two marker strings checked below sends the code to the server; any other
		// value is used as the cached JSON.
		classData = DatabaseController.getClassDetail(CommonInfo.userId, classId, true);
		if(classData.equals("dataNotFound") || classData.equals("dataNotAvailable")) {
			// download class detail
			String url = CommonInfo.serverURL + CommonInfo.classURL2 + classId + 
					"?studentid=" + CommonInfo.userId + 
					"&courseid=" + CommonInfo.courseId + 
					"&coursetype=" + CommonInfo.courseType +
					"&levelcode=" + CommonInfo.courseLevel + 
					"&countrycode=" + CommonInfo.country;
			Log.d(App.TAG, "Class details url: " + url);
			String result = HttpController.getJsonData(url);
			Log.d(App.TAG, "Class details response: " + result);
			Log.i("tag", "MyClass2 data: " + result);
			// An empty response is reported with code 421, and classData keeps the marker string,
			// so the JSON parse in initComplete then fails and is only logged.
			if(result.equals("")) {
				CommonInfo.showMessage(421, result);
			}
			else {
				// classData takes the response before it is checked, so a reply with successful
				// set to false still reaches initComplete, though it is not cached.
				classData = result;
				try {
					JSONObject jsonObject = new JSONObject(classData);
					boolean successful = jsonObject.getBoolean("successful");
					if(successful == true) {
						// Turns escaped slashes, as in http:\/\/, into plain ones before caching;
						// only successful replies are stored, so a failed one is fetched again on
						// the next visit.
						classData = classData.replace("\\/", "/");
						DatabaseController.insertClassDetail(CommonInfo.userId, classId, classData);
					}
					else {
						CommonInfo.showMessage(422, result);
					}
				}
				catch(Exception e) {
					// Covers both unparseable text and a missing successful field, and reports
					// them with the same code 422 as an explicit failure.
					CommonInfo.showMessage(422, result);
				}
			}
		}
		
		Message message2 = new Message();
		message2.what = 11;
		handler.sendMessage(message2);
	}
	
	/**
	 * Runs on the UI thread from message 0. The notification count is the sum of the lengths of
	 * the three new-item collections; for example 2 classes, 1 life club and 3 news give 6.
	 */
	private void initInfo() {
		TextView availableCredit = (TextView) findViewById(R.id.class2_available_credits);
		availableCredit.setTypeface(Typeface.createFromAsset(getAssets(), CommonInfo.getFontBold()));
		availableCredit.setText("" + CommonInfo.credits + " Cr.");
		
		numNewData = (TextView) findViewById(R.id.class2_notifications);
		numNewData.setTypeface(Typeface.createFromAsset(getAssets(), CommonInfo.getFontLight()));
		numNewData.setText("" + (CommonInfo.newClasses.length() + CommonInfo.newLifeClubs.length() + CommonInfo.newNews.length()));
	}
	
	/**
	 * Runs on the UI thread from message 11 and builds the page from classData. Any missing key or
	 * bad value inside the try throws and skips the remaining sections, and the error is only
	 * logged. The code after the catch still sets the bottom labels, removes the overlay, wires
	 * the buttons and starts the timer.
	 */
	private @SuppressLint("HandlerLeak") void initComplete() {
		int textOffset = Math.round(10.f * CommonInfo.screenDensity);
		
		JSONObject jsonObject;
		TextView textView;
		ImageView imageView;
		try {
			jsonObject = new JSONObject(classData);
			SimpleDateFormat sdf = new SimpleDateFormat(CommonInfo.dateFormat);
			textView = (TextView) findViewById(R.id.class2_date);
			textView.setTypeface(Typeface.createFromAsset(getAssets(), CommonInfo.getFontBold()));
			// The date field is a string of epoch milliseconds; Long.parseLong turns it into a
			// Date, which is then formatted with CommonInfo.dateFormat.
			textView.setText(sdf.format(new Date(Long.parseLong(jsonObject.getString("date")))));
			
			textView = (TextView) findViewById(R.id.class2_unit);
			textView.setTypeface(Typeface.createFromAsset(getAssets(), CommonInfo.getFontBold()));
			// Life club classes, type LC, show a fixed label instead of the class name.
			if(jsonObject.getString("type").equals("LC")) {
				textView.setText("Life Club");
			}
			else {
				textView.setText(jsonObject.getString("name"));
			}
			
			textView = (TextView) findViewById(R.id.class2_lesson);
			textView.setTypeface(Typeface.createFromAsset(getAssets(), CommonInfo.getFontBold()));
			
			if(jsonObject.getString("type").equals("LC")) {
				textView.setVisibility(View.INVISIBLE);
			}
			else {
				String icon = jsonObject.getString("coverimg");
				// The lesson number shows only for cover images A, B or C with a positive number;
				// coverimg B with number 5 shows the lesson text followed by 5, while coverimg B
				// with number 0 hides the view.
				if((icon.equals("A") || icon.equals("B") || icon.equals("C")) && jsonObject.getInt("number") > 0) {
					textView.setText(CommonInfo.getText(R.string.class_lesson_text) + " " + jsonObject.getInt("number"));
				}
				else {
					textView.setVisibility(View.INVISIBLE);
				}
			}
			
			// get icon for class
			CommonInfo.getIconForClass(this.findViewById(R.id.class2_book_icon), jsonObject.getString("coverimg"));
			
			// 0: present, 1: absent, 2: unspecified (empty attendance)
			int attendanceStatus = jsonObject.getInt("attendancestatus");
			imageView = (ImageView) findViewById(R.id.class2_tick_icon1);
			// A status other than 0, 1 or 2 leaves the image set by the layout.
			switch(attendanceStatus) {
			case 0:
				imageView.setImageResource(R.drawable.class_tick);
				break;
			case 1:
				imageView.setImageResource(R.drawable.class_cross);
				break;	
			case 2:
				imageView.setImageResource(R.drawable.class_empty);
				break;
			}
			
			// 0: no homework (icon hidden), 1: empty, 2: cross, 3: tick
			int homeworkStatus = jsonObject.getInt("homeworkstatus");
			imageView = (ImageView) findViewById(R.id.class2_tick_icon2);
			// A code outside 0 to 3 leaves the image set by the layout.
			switch(homeworkStatus) {
			case 0:
				imageView.setVisibility(View.INVISIBLE);
				break;
			case 1:
				imageView.setImageResource(R.drawable.class_empty);
				break;
			case 2:
				imageView.setImageResource(R.drawable.class_cross);
				break;
			case 3:
				imageView.setImageResource(R.drawable.class_tick);
				break;
			}
			
			LinearLayout mainContent = (LinearLayout) findViewById(R.id.class2_list);
			
			// homework title
			textView = (TextView) findViewById(R.id.class2_homework_title);
			textView.setTypeface(Typeface.createFromAsset(getAssets(), CommonInfo.getFontBold()));
			// TB courses title this section as a task rather than homework.
			if(CommonInfo.courseType.equals("TB"))
				CommonInfo.configText(textView, R.string.class_task);
			else
				CommonInfo.configText(textView, R.string.class_homework);
			
			LinearLayout linearHomeworkContent = (LinearLayout) findViewById(R.id.class2_homework_content);
			JSONObject entry;
			// A missing, null or empty homework array removes both the title and its container
			// from the list, so no empty header is left.
			if(!jsonObject.has("homework") || jsonObject.isNull("homework") || jsonObject.getJSONArray("homework").length() == 0) {
				mainContent.removeView(textView);
				mainContent.removeView(linearHomeworkContent);
				Log.i("tag", "error 1");
			}
			else {
				for(int i = 0; i < jsonObject.getJSONArray("homework").length(); i++) {
					entry = jsonObject.getJSONArray("homework").getJSONObject(i);
					Log.i("tag", "homework comment:" + entry.optString("Comment"));
					
					// homework type
					TextView homeworkType = new TextView(this);
					// This one LayoutParams object is shared by the type, detail and comment views
					// of the entry, so all three get 6dp side and 4dp top margins scaled by
					// density; at density 2 that is 12px and 8px.
					LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, -3);
					layoutParams.leftMargin = Math.round(6.f * CommonInfo.screenDensity);
					layoutParams.rightMargin = Math.round(6.f * CommonInfo.screenDensity);
					layoutParams.topMargin = Math.round(4.f * CommonInfo.screenDensity);
					homeworkType.setLayoutParams(layoutParams);
					homeworkType.setTextColor(0xff1496ff);
					homeworkType.setTextSize(14.f);
					homeworkType.setTypeface(Typeface.createFromAsset(getAssets(), CommonInfo.getFontBold()));
					homeworkType.setText(entry.getString("HomeworkType"));
					linearHomeworkContent.addView(homeworkType);
					
					// homework detail
					TextView homeworkDetail = new TextView(this);
					homeworkDetail.setLayoutParams(layoutParams);
					homeworkDetail.setTextColor(0xff4d4d4d);
					homeworkDetail.setTextSize(14.f);
					homeworkDetail.setTypeface(Typeface.createFromAsset(getAssets(), CommonInfo.getFontLight()));
					
					// The detail row is added only when Detail is present, not null and not empty;
					// Html.fromHtml renders the label in blue, then a dash and the text, which is
					// also read as HTML.
					if(entry.has("Detail") && !entry.isNull("Detail") && !entry.getString("Detail").equals("")) {
						Spanned html = Html.fromHtml("<font color='#1496ff'>" + CommonInfo.getText(R.string.class_detail) + "</font> - " + entry.getString("Detail"));
						homeworkDetail.setText(html);
						linearHomeworkContent.addView(homeworkDetail);
					}
					
					// homework comment
					homeworkDetail = new TextView(this);
					homeworkDetail.setLayoutParams(layoutParams);
					homeworkDetail.setTextColor(0xff4d4d4d);
					homeworkDetail.setTextSize(14.f);
					homeworkDetail.setTypeface(Typeface.createFromAsset(getAssets(), CommonInfo.getFontLight()));
					
					if(entry.has("Comment") && !entry.isNull("Comment") && !entry.getString("Comment").equals("")) {
						Spanned html = Html.fromHtml("<font color='#1496ff'>" + CommonInfo.getText(R.string.class_comment) + "</font> - " + entry.getString("Comment"));
						homeworkDetail.setText(html);
						linearHomeworkContent.addView(homeworkDetail);
					}
				}
			}
			
			String temp = "";
			
			// online activities
			textView = (TextView) findViewById(R.id.class2_activity_title);
			textView.setTypeface(Typeface.createFromAsset(getAssets(), CommonInfo.getFontBold()));
			CommonInfo.configText(textView, R.string.class_activity);
			TextView contentTextView = (TextView) findViewById(R.id.class2_activity_content);
			contentTextView.setTypeface(Typeface.createFromAsset(getAssets(), CommonInfo.getFontBold()));
			// getJSONArray throws if onlineactivities is missing, which skips every later section;
			// an empty array instead removes this title and content.
			JSONArray jsonArray = jsonObject.getJSONArray("onlineactivities");
			if(jsonArray.length() == 0) {
				mainContent.removeView(textView);
				mainContent.removeView(contentTextView);
			}
			else {
				// Names are joined with a comma and a space; for example X and Y give X, Y.
				for(int i = 0; i < jsonArray.length(); i++) {
					if(i == 0)
						temp = temp + jsonArray.getJSONObject(i).getString("name");
					else
						temp = temp + ", " + jsonArray.getJSONObject(i).getString("name");
				}
				
				contentTextView.setText(temp);
			}
			
			// temp is reset here so the games text does not begin with the activities text.
			temp = "";
			
			// online games
			textView = (TextView) findViewById(R.id.class2_game_title);
			textView.setTypeface(Typeface.createFromAsset(getAssets(), CommonInfo.getFontBold()));
			CommonInfo.configText(textView, R.string.class_game);
			contentTextView = (TextView) findViewById(R.id.class2_game_content);
			contentTextView.setTypeface(Typeface.createFromAsset(getAssets(), CommonInfo.getFontBold()));
			jsonArray = jsonObject.getJSONArray("onlinegames");
			if(jsonArray.length() == 0) {
				mainContent.removeView(textView);
				mainContent.removeView(contentTextView);
			}
			else {
				for(int i = 0; i < jsonArray.length(); i++) {
					if(i == 0)
						temp = temp + jsonArray.getJSONObject(i).getString("name");
					else
						temp = temp + ", " + jsonArray.getJSONObject(i).getString("name");
				}
				
				contentTextView.setText(temp);
			}
			
			temp = "";
			
			// online lessons
			textView = (TextView) findViewById(R.id.class2_lesson_title);
			textView.setTypeface(Typeface.createFromAsset(getAssets(), CommonInfo.getFontBold()));
			CommonInfo.configText(textView, R.string.class_lesson);
			contentTextView = (TextView) findViewById(R.id.class2_lesson_content);
			contentTextView.setTypeface(Typeface.createFromAsset(getAssets(), CommonInfo.getFontBold()));
			jsonArray = jsonObject.getJSONArray("onlinelessons");
			if(jsonArray.length() == 0) {
				mainContent.removeView(textView);
				mainContent.removeView(contentTextView);
			}
			else {
				// Each lesson adds its score as a percentage; Lesson1 at 80 and Lesson2 at 95 give
				// Lesson1 (80%), Lesson2 (95%).
				for(int i = 0; i < jsonArray.length(); i++) {
					if(i == 0)
						temp = temp + jsonArray.getJSONObject(i).getString("name") + " (" + jsonArray.getJSONObject(i).getInt("score") + "%)";
					else
						temp = temp + ", " + jsonArray.getJSONObject(i).getString("name") + " (" + jsonArray.getJSONObject(i).getInt("score") + "%)";
				}
				
				contentTextView.setText(temp);
			}
			
			// classes covered
			textView = (TextView) findViewById(R.id.class2_cover_title);
			textView.setTypeface(Typeface.createFromAsset(getAssets(), CommonInfo.getFontBold()));
			
			// The homework container variable is reused to hold the covered-content container;
			// what fills it depends on the class type.
			linearHomeworkContent = (LinearLayout) findViewById(R.id.class2_cover_content);
			// CR classes list each category name as a blue 14sp heading followed by its items in
			// grey 12sp with 10dp side margins; an empty coveredinclass array removes the title
			// and container. For types other than CR and LC, this code puts no text in the title
			// and leaves both views in place.
			if(jsonObject.getString("type").equals("CR")) {
				jsonArray = jsonObject.getJSONArray("coveredinclass");
				CommonInfo.configText(textView, R.string.class_covered);
				if(jsonArray.length() == 0) {
					mainContent.removeView(textView);
					mainContent.removeView(linearHomeworkContent);
				}
				else {
					for(int i = 0; i < jsonArray.length(); i++) {
						entry = jsonArray.getJSONObject(i);
						
						TextView tempTextView = new TextView(this);
						LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, -3);
						layoutParams.leftMargin = Math.round(6.f * CommonInfo.screenDensity);
						layoutParams.rightMargin = Math.round(6.f * CommonInfo.screenDensity);
						layoutParams.topMargin = Math.round(4.f * CommonInfo.screenDensity);
						tempTextView.setLayoutParams(layoutParams);
						tempTextView.setTextColor(0xff1496ff);
						tempTextView.setTextSize(14.f);
						tempTextView.setTypeface(Typeface.createFromAsset(getAssets(), CommonInfo.getFontBold()));
						tempTextView.setText(entry.getString("CategoryName"));
						linearHomeworkContent.addView(tempTextView);
						
						JSONArray arr = entry.getJSONArray("CoveredInClassItems");
						for(int j = 0; j < arr.length(); j++) {
							tempTextView = new TextView(this);
							layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, -3);
							layoutParams.leftMargin = Math.round(10.f * CommonInfo.screenDensity);
							layoutParams.rightMargin = Math.round(10.f * CommonInfo.screenDensity);
							tempTextView.setLayoutParams(layoutParams);
							tempTextView.setTextColor(0xff4d4d4d);
							tempTextView.setTextSize(12.f);
							tempTextView.setTypeface(Typeface.createFromAsset(getAssets(), CommonInfo.getFontLight()));
							tempTextView.setText(arr.getString(j));
							linearHomeworkContent.addView(tempTextView);
						}
					}
				}
			}
			
			// life club
			else if(jsonObject.getString("type").equals("LC")) {
				// Life clubs get four fixed rows from the lifeclub object: category label,
				// category value, topic label and topic value.
				CommonInfo.configText(textView, R.string.class_lifeclub);
				JSONObject lifeClubDetail = jsonObject.getJSONObject("lifeclub");
				TextView tempTextView = new TextView(this);
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-3, -3);
				layoutParams.leftMargin = Math.round(6.f * CommonInfo.screenDensity);
				layoutParams.rightMargin = Math.round(6.f * CommonInfo.screenDensity);
				layoutParams.topMargin = Math.round(4.f * CommonInfo.screenDensity);
				tempTextView.setLayoutParams(layoutParams);
				tempTextView.setTextColor(0xff1496ff);
				tempTextView.setTextSize(14.f);
				tempTextView.setTypeface(Typeface.createFromAsset(getAssets(), CommonInfo.getFontBold()));
				CommonInfo.configText(tempTextView, R.string.class_lifeclub_category);
				linearHomeworkContent.addView(tempTextView);
				
				tempTextView = new TextView(this);
				layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, -3);
				layoutParams.leftMargin = Math.round(10.f * CommonInfo.screenDensity);
				layoutParams.rightMargin = Math.round(10.f * CommonInfo.screenDensity);
				tempTextView.setLayoutParams(layoutParams);
				tempTextView.setTextColor(0xff4d4d4d);
				tempTextView.setTextSize(12.f);
				tempTextView.setTypeface(Typeface.createFromAsset(getAssets(), CommonInfo.getFontLight()));
				tempTextView.setText(lifeClubDetail.getString("CourseLifeClubCategory"));
				linearHomeworkContent.addView(tempTextView);
				
				tempTextView = new TextView(this);
				layoutParams = new LinearLayout.LayoutParams(-3, -3);
				layoutParams.leftMargin = Math.round(6.f * CommonInfo.screenDensity);
				layoutParams.rightMargin = Math.round(6.f * CommonInfo.screenDensity);
				layoutParams.topMargin = Math.round(4.f * CommonInfo.screenDensity);
				tempTextView.setLayoutParams(layoutParams);
				tempTextView.setTextColor(0xff1496ff);
				tempTextView.setTextSize(14.f);
				tempTextView.setTypeface(Typeface.createFromAsset(getAssets(), CommonInfo.getFontBold()));
				CommonInfo.configText(tempTextView, R.string.class_lifeclub_topic);
				linearHomeworkContent.addView(tempTextView);
				
				tempTextView = new TextView(this);
				layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, -3);
				layoutParams.leftMargin = Math.round(10.f * CommonInfo.screenDensity);
				layoutParams.rightMargin = Math.round(10.f * CommonInfo.screenDensity);
				tempTextView.setLayoutParams(layoutParams);
				tempTextView.setTextColor(0xff4d4d4d);
				tempTextView.setTextSize(12.f);
				tempTextView.setTypeface(Typeface.createFromAsset(getAssets(), CommonInfo.getFontLight()));
				tempTextView.setText(lifeClubDetail.getString("CourseLifeClubTopic"));
				linearHomeworkContent.addView(tempTextView);
				
			}
		}
		catch(Exception e) {
			// Only the message is logged; views built before the failure stay on screen.
			Log.i("tag", "MyClass2 error: " + e.getMessage());
		}
		
		textView = (TextView) findViewById(R.id.class2_attendance);
		textView.setTypeface(Typeface.createFromAsset(getAssets(), CommonInfo.getFontBold()));
		CommonInfo.configText(textView, R.string.class_attendance);
		
		textView = (TextView) findViewById(R.id.class2_homework);
		textView.setTypeface(Typeface.createFromAsset(getAssets(), CommonInfo.getFontBold()));
		// FR courses get an empty label, TB courses the task label and all others the homework
		// label, matching the section title above.
		if(CommonInfo.courseType.equals("FR"))
			textView.setText("");
		else if(CommonInfo.courseType.equals("TB"))
			CommonInfo.configText(textView, R.string.class_task);
		else
			CommonInfo.configText(textView, R.string.class_homework);
		
		((RelativeLayout) findViewById(R.id.class2_page)).removeView(loadingInfo);
		
		// event handler for back button
		View backBtn = findViewById(R.id.class2_back_btn);
		
		// The back button and the logo both close this activity.
		final View logo = findViewById(R.id.class2_logo);
		backBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		logo.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
		View settings = findViewById(R.id.class2_settings);
		// Each tap adds a new SettingsMenu on top of the page.
		settings.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				RelativeLayout layout = (RelativeLayout) findViewById(R.id.class2_page);
				settingsMenu = new SettingsMenu(MyClass2.this);
				layout.addView(settingsMenu);
			}
		});
		
		// From here on, onResume refreshes the header and restarts the timer when needed, so a
		// later resume sees a finished page.
		firstRun = false;
		
		// start the timer for checking new data
		
				notificationMenu = null;
				
				// Each tap adds a new NotificationPanel on top of the page and keeps the latest
				// one in notificationMenu.
				numNewData.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
				        RelativeLayout layout = (RelativeLayout) findViewById(R.id.class2_page);
				        notificationMenu = new NotificationPanel(MyClass2.this, true);
				        layout.addView(notificationMenu);
					}
				});
				
				// Only one timer runs at a time: onPause cancels and nulls it, and onResume builds
				// a new one, so none starts here while paused. The TimerTask runs on the timer's
				// own thread, so it posts to fHandler, created here on the UI thread, to update the
				// TextView. The first tick is immediate, then one every checkNewDataGap milliseconds.
				if(fTimer == null && !paused) {
			  		  @SuppressLint("HandlerLeak") final Handler fHandler = new Handler() {
			  		      public void handleMessage(Message msg) {
			  		    	  numNewData.setText("" + (CommonInfo.newClasses.length() + CommonInfo.newLifeClubs.length() + CommonInfo.newNews.length()));
			  		      }
			  		  };
				
				TimerTask task = new TimerTask() {
					public void run() {
						Message message = new Message();
		  		    	fHandler.sendMessage(message);
					}
				};
				
		 		// Daemon timer, so its thread alone does not keep the process running.
		 		fTimer = new Timer(true);
		 		fTimer.schedule(task, 0, CommonInfo.checkNewDataGap);
			}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		CommonInfo.currentActivity = this;
		paused = false;
		
		if(!firstRun) {
			// Any exception while updating these views is ignored.
			try {
				numNewData.setText("" + (CommonInfo.newClasses.length() + CommonInfo.newLifeClubs.length() + CommonInfo.newNews.length()));
				TextView availableCredit = (TextView) findViewById(R.id.class2_available_credits);
				availableCredit.setText("" + CommonInfo.credits + " Cr.");
			}
			catch(Exception e) {}
			
			// Same polling setup as in initComplete; the null check stops a second timer from
			// being added while one is scheduled.
			if(fTimer == null) {
			  		  @SuppressLint("HandlerLeak") final Handler fHandler = new Handler() {
			  		      public void handleMessage(Message msg) {
			  		    	  numNewData.setText("" + (CommonInfo.newClasses.length() + CommonInfo.newLifeClubs.length() + CommonInfo.newNews.length()));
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
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		CommonInfo.currentActivity = this;
		
		setContentView(R.layout.my_class2);
		CommonInfo.checkScreenDimension(this);
		classId = this.getIntent().getExtras().getInt("ClassId");
		
		loadingInfo = new LoadingInfo(this, false);
		
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.class2_page);
		layout.addView(loadingInfo);
		
		firstRun = true;
		
		// Marks the class as read through HttpController as soon as the screen opens, before its
		// detail has loaded.
		HttpController.setClassAsRead(classId);
		
		TextView textView = (TextView) findViewById(R.id.class2_user_name);
		textView.setText(CommonInfo.userName);
		textView.setTypeface(Typeface.createFromAsset(getAssets(), CommonInfo.getFontLight()));
		
		// Bound to the UI thread's looper because it is created here; message 0 runs initInfo,
		// message 11 runs initComplete, and other codes are ignored.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
	            super.handleMessage(msg);
	            
	            switch(msg.what) {
	                case 0:
	                	initInfo();
	                    break;
	                case 11:
	                	initComplete();
	                	break;
	            }
	        }
	    };
	    
	    thread = new Thread() {
            // load the class detail off the UI thread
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
		
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.class2_page);
		paused = true;
		
		if(fTimer != null) {
			fTimer.cancel();
			fTimer.purge();
			fTimer = null;
		}
	}
}
