/*
 * Splash and launch activity: it picks the backend server, checks the app version, and then routes
 * the user to Home or to login. onCreate starts the notification service or clears its
 * notification, and quits at once if a "close_app" command is pending. Otherwise it shows the
 * splash screen and polls every second until the window's visible frame has a nonzero top;
 * getUserInfo then loads the first stored user and starts a background thread that sets
 * CommonInfo.serverURL and fetches version data. That thread posts codes 1–4 to the main-thread
 * handler, which shows the login page, a forced-update dialog or an optional-update dialog, or
 * goes on to afterCheckPosition. State is shared through the static CommonInfo fields and the
 * timer, firstRun and hasUser fields.
 */
package com.dradetia.classes;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * This activity manages cross activity's request.
 * In some case, several activities are called one by one.
 * Or , a activity need to be call again, and again.
 *
 */
public class ParentPageManager extends Activity {
    /**
     * Used both by the one-second polling task from onCreate and by the one-shot delay in
     * onResume; checkDisplayFrame cancels it and sets it to null once it fires.
     */
    Timer timer;
    LinearLayout splash;
    /**
     * Stays true until getUserInfo runs, so onResume does nothing on the first pass and the
     * display-frame poll drives the first lookup; a "change_user" command clears it so onResume
     * does the reload.
     */
    boolean firstRun;
    Handler handler;
    /**
     * Result of DatabaseController.setFirstToCommonInfo; afterCheckPosition reads it to choose
     * Home or login.
     */
    private boolean hasUser;

	@Override
	public void onResume() {
		super.onResume();
		// Once the first lookup has run, each resume waits 1000 ms and then reloads the user and
		// checks the server again.
		if (!firstRun) {
			TimerTask eventTask = new TimerTask() {
				public void run() {
					getUserInfo();
				}
			};
			// cancels the last resume's timer, so that its thread does not stay alive
			if (timer != null)
				timer.cancel();
			timer = new Timer();
			timer.schedule(eventTask, 1000);

		}
		
		
	}

    @Override
	public void onStart() {
		super.onStart();
	}

    @Override
	public void onStop() {
		super.onStop();
	}

    private String getVersionName() {
        String result = "";
        try {
            String packageName = this.getPackageName();
            result = this.getPackageManager().getPackageInfo(packageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(App.TAG, "Failed to obtain version code", e);
        }
        return result;
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        CommonInfo.isRunning = true;
		CommonInfo.currentActivity = this;

        //google analytics
        gaInstance = GoogleAnalytics.getInstance(this);
        tracker = gaInstance.getTracker("UA-XXXXXXXX-X");
        tracker.sendEvent("App start", "App start", "", 0L);
        
        //set first run flag
		firstRun = true;
		// Starts the service only if it is not already running; otherwise it only removes the
		// service's notification.
		if(NotificationService.getRunning() == false)
		{
			//Start notification service
			Intent notifyIntent = new Intent(ParentPageManager.this,NotificationService.class); 
			startService(notifyIntent); 
		}
		else
		{
			NotificationService.removeNotification();
		}
		// The exit and forced-update dialogs set "close_app" and relaunch this activity with
		// CLEAR_TOP; on that launch it finishes, resets the command and kills the process.
		if(CommonInfo.command.equals("close_app"))
		{
			finish();
			CommonInfo.command = "";
			//Kill current Process
			android.os.Process.killProcess(android.os.Process.myPid());
		}
		else
		{
			setContentView(R.layout.splash);	
			splash = (LinearLayout)findViewById(R.id.splash);
			// The empty listener consumes taps on the splash so they do nothing.
			splash.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
				}
			});
            String copyRight = getString(R.string.copy_right);
            TextView copyRightTextView = (TextView)findViewById(R.id.copyright);
            // The copy_right string is a format pattern that takes the version name as its
            // argument.
            copyRightTextView.setText(String.format(copyRight, getVersionName()));
			
			//user change requested: user info is loaded again in onResume
			if(CommonInfo.command.equals("change_user"))
			{
				CommonInfo.command = "";
				firstRun = false;
			}
			//handler for the results of the position and version check, also after a user change
			handler = new Handler(){
				@Override
                public void handleMessage(Message msg)
				{
					switch (msg.what) {
						case 1://no user need to log in
							Intent intent = new Intent();
							intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
							intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
							intent.setClass(ParentPageManager.this, LoginPage.class);
							startActivity(intent);
							break;
						case 2://force to update
                            AlertDialog.Builder alert = new AlertDialog.Builder(ParentPageManager.this);
                            String urlInfo = msg.obj.toString();
							// The server's update URL serves as both the link target and the link
							// text.
							alert.setMessage(Html.fromHtml(CommonInfo.getText(R.string.need_update) + "<a href=\"" + urlInfo + "\">" + urlInfo + "</a>"));
							alert.setPositiveButton(CommonInfo.getText(R.string.tc_ok), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss(); 
									//finish all activities
									CommonInfo.command = "close_app";
									Intent intent = new Intent();
									intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
									intent.setClass(ParentPageManager.this, ParentPageManager.class);
									startActivity(intent);
		 						}
							});
							// a tap on the link in the message opens the server's update URL
							((TextView)alert.show().findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());

							break;
						case 3://can update to newer version
                            AlertDialog.Builder alert2 = new AlertDialog.Builder(ParentPageManager.this);
                            String urlInfo2 = msg.obj.toString();
                            alert2.setMessage(Html.fromHtml(CommonInfo.getText(R.string.can_update) + "<a href=\"" + urlInfo2 + "\">" + urlInfo2 + "</a>"));
							alert2.setPositiveButton(CommonInfo.getText(R.string.tc_ok), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss(); 
									// Once the optional update is acknowledged, startup continues
									// as if no update were available.
									afterCheckPosition();
		 						}
							});
							((TextView)alert2.show().findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
							break;
						case 4:
							afterCheckPosition();
							break;
						}
				}
			};
			if(firstRun)
			{
				//decide to run getUserInfo when screen is ready
				TimerTask eventTask = new TimerTask() {
					public void run() {
						checkDisplayFrame();
					}
				};
				// A daemon timer that first fires after 1000 ms and then every 1000 ms until
				// checkDisplayFrame cancels it.
				timer = new Timer(true);
				timer.schedule(eventTask, 1000, 1000);
			}
		}
	}
	
	/**
	 * Runs on the timer thread. It records the frame top in CommonInfo.topTitleHeight on each
	 * tick; for example, a top of 0 means trying again in one second, and a top of 50 stops the
	 * timer and loads user info.
	 */
	private void checkDisplayFrame()
	{
		Rect r= new Rect();
		splash.getWindowVisibleDisplayFrame(r);
		CommonInfo.topTitleHeight = r.top;
		if(r.top > 0)
		{
			if(timer != null){
				timer.cancel();
				timer.purge();
				timer=null;
			}
			getUserInfo();
		}
	}
	private void checkPosition()
	{
		//Check position, in china, use URL, else use US url
		String strURL = getString(R.string.url_position);
		// An empty response falls back to choosing the server by device language.
		String str = HttpController.getJsonData2(strURL);
		if(str.equals("") == true)
		{
			Log.i("tag", "goto check position 2");
			checkPositionByLanguage();
		}
		else
		{
			try
			{
				JSONObject jObject = new JSONObject(str);
				String countryCode = jObject.getString("dc");
				// A "dc" value of "Boston" selects the Boston URL and any other value selects the
				// China URL; bad JSON or a missing key falls back to the language check.
				if(countryCode.equals("Boston"))
				{
					CommonInfo.serverURL = getString(R.string.url_boston);
				}
				else
				{
					CommonInfo.serverURL = getString(R.string.url_china);
				}
			}
			catch(Exception ex)
			{
				checkPositionByLanguage();//just add one more protection
			}
		}

		//check version
		String versionCheckURL = CommonInfo.serverURL + CommonInfo.versionURL;
		str = HttpController.getJsonData2(versionCheckURL);
		Log.i("tag", "get version:" + str);
		try
		{
			JSONObject jObject = new JSONObject(str);		
			int lastSupportedVersion = jObject.getInt("LastSupportedVersion");
			// The current version is fixed at 2. For example, LastSupportedVersion 3 sends code 2
			// (forced update); LastSupportedVersion 2 with VersionId 3 sends code 3 (optional
			// update); VersionId 2 sends code 4.
			if(2 < lastSupportedVersion)//force to update
			{
				Message msgMessage = new Message();  
				msgMessage.what=2; //force to update
				msgMessage.obj = jObject.getString("UpdateUrl");
				handler.sendMessage(msgMessage);
			}
			else
			{
				int newestVersion = jObject.getInt("VersionId");
				int currentVersion = 2;
				if(currentVersion < newestVersion)
				{
					Message msgMessage = new Message();  
					msgMessage.what=3; //can update to Newer
					msgMessage.obj = jObject.getString("UpdateUrl");
					handler.sendMessage(msgMessage);
				}
				else
				{
					Message msgMessage = new Message();  
					msgMessage.what=4; //no update needed
					handler.sendMessage(msgMessage);
				}
			}
		}
		catch(Exception ex)
		{
			// Any parse failure or missing key skips the update prompts and goes on directly from
			// this background thread.
			Log.i("tag", "Error check version: " + ex.getMessage());
			//no update, just go to next check
			afterCheckPosition();
		}	
	}
	
	/**
	 * With a stored user, Home is brought forward with REORDER_TO_FRONT; without one, code 1 asks
	 * the handler to open the login page.
	 */
	private void afterCheckPosition()
	{
		if(hasUser)
		{
			//Go to Home directly
			Intent intent = new Intent();
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			intent.setClass(this, Home.class);
			startActivity(intent);
		}
		else
		{
			//No user, login now
			Message msgMessage = new Message();  
			msgMessage.what=1; //login
			handler.sendMessage(msgMessage);
		}
	}
	/**
	 * A "zh" language selects the China server; every other language selects Boston.
	 */
	private void checkPositionByLanguage()
	{
		String strLanguage  = Locale.getDefault().getLanguage();
		if (strLanguage.equals("zh"))
		{
			CommonInfo.serverURL = getString(R.string.url_china);
		}
		else
		{
			CommonInfo.serverURL = getString(R.string.url_boston);
		}
	}

	/**
	 * Called from a timer thread. It loads the user synchronously, clears firstRun so later
	 * resumes repeat the lookup, and leaves the network calls to a new thread.
	 */
	private void getUserInfo(){
        //Initial Database Manager
		DatabaseController.start(this);
		//get the first one in database
		hasUser = DatabaseController.setFirstToCommonInfo();
		
		//remove notification in status bar
		HttpController.removeNotification();
		
		firstRun = false;
				
		Thread thread = new Thread()
		{
			@Override
			public void run()
			{
                checkPosition();
			}
		};
		thread.start();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg)
	{
		// Back asks for confirmation: Yes relaunches with "close_app" to quit the app, Cancel only
		// closes the dialog, and other keys keep their default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK)//only send back
		{ 
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setMessage(CommonInfo.getText(R.string.exit_app));
			alert.setPositiveButton(CommonInfo.getText(R.string.tc_yes), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss(); 
					//finish all activities
					CommonInfo.command = "close_app";
					Intent intent = new Intent();
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					intent.setClass(ParentPageManager.this, ParentPageManager.class);
					startActivity(intent);
 				}
			});
			alert.setNegativeButton(CommonInfo.getText(R.string.tc_cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss(); 
 				}
			});
			
			alert.show();
			return true;
		} 
		else
		{
			return super.onKeyDown(keyCode, msg);
		}
	}
    
    // handling google analytics
    private GoogleAnalytics gaInstance;
    private Tracker tracker;    
}
