/*
 * Runs a background service that, every three hours, asks the server how many new items the stored
 * user has and posts a single status-bar notification with that count. A Timer thread only posts
 * an empty message; the handler on a dedicated HandlerThread does the work in checkNewData, so
 * checks run one after another off the main thread. Static fields let other classes ask whether
 * the service was created and cancel the notification.
 */
package com.dradetia.classes;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class NotificationService extends Service {
	/**
	 * Set in onCreate and not cleared in this class, so getRunning reports whether the service has
	 * been created.
	 */
	private static boolean isRunning = false;
	private static Calendar calendar;
	private static Handler handler;
	
	private static NotificationManager mNotificationManager;
	
	@Override
	public IBinder onBind(Intent i) {
		return null;
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		return false;
	}
	
	@Override
	public void onRebind(Intent intent) {
	}
	
	@Override
	public void onCreate() {
		isRunning = true;
		
		// Timer ticks are posted to the service's own worker thread, so checkNewData's network
		// and database calls run there, one at a time, and not on the main thread.
		HandlerThread worker = new HandlerThread("NotificationService");
		worker.start();
		handler = new Handler(worker.getLooper()){
			 @Override
			 public void handleMessage(Message msg){
				 checkNewData();
			 }
		};
		
		// Check for new data every three hours
		TimerTask task = new TimerTask(){
			 public void run() {
		         handler.sendEmptyMessage(0);
		     }
		};
		 Timer timer = new Timer(true);
		 // The period is 1000*60*60*3 = 10,800,000 ms, the first tick fires with no delay, and the
		 // timer thread is a daemon.
		 timer.schedule(task,0,1000*60*60*3);
	}
	
	private void checkNewData(){
		// Check if the app is allowed to run at specific hour period
		calendar = Calendar.getInstance();
		SimpleDateFormat dateFormat = new SimpleDateFormat(CommonInfo.hourFormat);
		String hourString = dateFormat.format(calendar.getTime());
		// Only hours 10 through 20 inclusive continue: a parsed 9 or 21 returns before the
		// database or network is touched.
		int hour = Integer.parseInt(hourString);
		if(hour<10 || hour>20) return;
		
		// Open DB
		DatabaseController.start(this);
		DatabaseController.open();
		
		// Check current user status
		String userIdString = DatabaseController.getCurrentUserId();
		int userId;
		String userName;
		try{
			// The stored value has the form id||name, so "42||user" gives id 42 and name "user"; a
			// null value, a missing separator or a non-numeric id lands in the catch, which blanks
			// the string so the next check returns.
			userId = Integer.parseInt(userIdString.split("\\|\\|")[0]);
			userName = userIdString.split("\\|\\|")[1];
		}catch(Exception ex){
			userId = -1;
			userName = "";
			userIdString = "";
		}
		
		if(userIdString.equals("")) return;
		// User doesn't allow the check
		if(DatabaseController.getPhoneSettings(userId) == 0) return;

		// The app is running right now
		if(CommonInfo.isRunning) return;
		
		// Get information from the server
		int noti = 0;
		// Resolves CommonInfo.serverURL first, because the request URL below is built from it.
		checkPosition();
		String url = CommonInfo.serverURL + CommonInfo.notificationURL2+"studentid="+userId+"&username="+userName;
		String data = HttpController.getJsonData2(url);
		JSONObject jsonObject;
		if(!data.equals(""))
		try{
			jsonObject = new JSONObject(data);
			// The count is cr plus lc, taken only when "successful" is true; an empty reply, a
			// parse error or false leaves it at 0, and then no notification is shown.
			if(jsonObject.getBoolean("successful")){
				noti +=  jsonObject.getInt("cr");
				noti += jsonObject.getInt("lc");
			}
		}catch(Exception ex){}

		// Show notifications
		if(noti != 0){
			mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			
			int icon = R.drawable.ic_launcher;
			CharSequence tickerText = "Family Portal";
			long when = System.currentTimeMillis();

			Notification notification = new Notification(icon, tickerText, when);
			notification.defaults |= Notification.DEFAULT_SOUND;
			notification.defaults |= Notification.DEFAULT_LIGHTS;
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			
			Context context = getApplicationContext();
			CharSequence contentTitle = "Family Portal Notification";
			CharSequence contentText = "You have received "+noti+" new information.";
			Intent notificationIntent = new Intent(this, ParentPageManager.class);
			
			PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, 0);
			
			notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
			
			// The fixed id 0 makes each new notification replace the previous one, and
			// removeNotification cancels that same id.
			mNotificationManager.notify(0, notification);
		}
	}
	
	public static boolean getRunning(){
		return isRunning;
	}
	
	/**
	 * The manager is assigned only once a notification has been shown; before that the cancel call
	 * throws and the catch ignores it.
	 */
	public static void removeNotification(){
		try{
			mNotificationManager.cancel(0);
		}catch(Exception ex){}
	}
	
	/**
	 * Does anything only when no server URL is set. The lookup reply's "dc" field picks one of two
	 * string resources; an empty reply or unreadable JSON falls back to the device language.
	 */
	private void checkPosition(){
		// Check server URL
		if(CommonInfo.serverURL.equals("")){
			String reply = HttpController.getJsonData2("http://server-lookup.example/service/location/server");
			
			if(reply.equals("")){
				checkPositionByLanguage();
			}
			else{
				try{
					JSONObject jsonObject = new JSONObject(reply);
					
					if(jsonObject.getString("dc").equals("Boston")){
						CommonInfo.serverURL =getString(R.string.url_boston);
					}
					else{
						CommonInfo.serverURL =getString(R.string.url_china);
					}
				}catch(Exception ex){
					checkPositionByLanguage();
				}
			}
		}		
	}
	
	private void checkPositionByLanguage(){
		// A default locale language of "zh" selects url_china; any other language selects
		// url_boston.
		if(Locale.getDefault().getLanguage().equals("zh")){
			CommonInfo.serverURL =getString(R.string.url_china);
		}
		else{
			CommonInfo.serverURL =getString(R.string.url_boston);
		}
	}
}
