/*
 * Wraps the app's HTTP calls to the CommonInfo server. Each static method builds a URL from
 * CommonInfo fields and ids, opens an HttpURLConnection with the AuthToken header, and sends a
 * GET, POST, PUT or DELETE. It then reads the body through streamToString into one string.
 * Failures are swallowed and become an empty string, so callers can tell errors apart only by that
 * empty result. Several calls bracket the request with startTimer and stopTimer, and CommonInfo's
 * static token, language and user fields must be set before any call.
 */
package com.dradetia.classes;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class HttpController {
	/**
	 * Schedules a one-shot task to fire after 3000 ms on a daemon timer thread, so the thread
	 * never keeps the process alive. The task body returns at once. The caller owns the returned
	 * timer and should hand it to stopTimer.
	 */
	public  static Timer startTimer() {
		TimerTask tt = new TimerTask() {
			public void run() {
			    return;
            }
		};
		Timer customTimer = new Timer(true);
		customTimer.schedule(tt, 3000L);
		return customTimer;
	}
	
	/**
	 * Accepts null because catch blocks call it even when startTimer never returned. cancel drops
	 * the pending task and ends the thread, and purge then clears cancelled tasks from the queue.
	 */
	public static void stopTimer(Timer customTimer) {
		if (customTimer!=null) {
			customTimer.cancel();
			customTimer.purge();
		}
	}

    /**
     * The url_auth resource path is appended as is, with its slashes kept. The user name and
     * password are each added as a single percent-encoded segment, so "jo e" and "pa/ss" become
     * /jo%20e/pa%2Fss.
     */
    public static String authenticate(Context context, String userName, String password) {
        Uri.Builder builder = Uri.parse(CommonInfo.serverURL).buildUpon();
        builder.appendEncodedPath(context.getString(R.string.url_auth));
        builder.appendPath(userName);
        builder.appendPath(password);
        return authenticate(builder.build().toString());
    }

    /**
     * Returns the body of a 2xx reply and follows a 307 by recursing on the first Location value,
     * once per hop. Any other status or any exception gives an empty string. The 5000 ms bound
     * covers connecting only, since no read timeout is set.
     */
    private static String authenticate(String uri) {
        Timer customTimer = null;
        String jsonText = "";
        try {
            customTimer = startTimer();
            URL loginUrl = new URL(uri);
			// Only the host is logged, the path carries the credentials
			Log.d(App.TAG, "url: " + loginUrl.getHost());
            HttpURLConnection urlConn = (HttpURLConnection) loginUrl.openConnection();
            urlConn.setRequestProperty("AuthToken", CommonInfo.authToken);
            urlConn.setRequestProperty("Accept-Language", CommonInfo.languageString);
            urlConn.setConnectTimeout(5000);

            // getResponseCode sends the request and returns statuses of 400 and above instead of
            // throwing, so those fall past both branches and leave jsonText empty.
            int code = urlConn.getResponseCode();
            if ((200 <= code) && (code < 300)) {
                InputStream inStream = urlConn.getInputStream();
                jsonText = streamToString(inStream);
            } else if (code == 307) {
                // Temporary redirect: follow the Location header
                Map<String, List<String>> headers = urlConn.getHeaderFields();
                if (headers.containsKey("Location"))
                    jsonText = authenticate(headers.get("Location").get(0));
            }

            urlConn.disconnect();
            stopTimer(customTimer);
        } catch (Exception ex) {
            stopTimer(customTimer);
        }
        return jsonText;
    }

	/**
	 * Reads the stream as UTF-8 line by line and joins the lines with no separator, so "a\nb"
	 * comes back as "ab". Being synchronized on the class, it lets only one caller read at a time.
	 * Closing the reader also closes the given stream. An unsupported encoding is logged and
	 * yields an empty string, while other IOExceptions reach the caller after the close.
	 */
	private synchronized static String streamToString(InputStream is) throws IOException { 
        StringBuilder jsonText = new StringBuilder();
        InputStreamReader isReader = null; 
        BufferedReader br = null; 
        try { 
            isReader = new InputStreamReader(is, "utf-8"); 
            br = new BufferedReader(isReader, 50000); 
            String res = null; 
            while((res = br.readLine())!=null){ 
            	jsonText.append(res); 
            } 
        } catch (UnsupportedEncodingException e) { 
        	Log.e(App.TAG, "Failed to get json", e); 
        } finally { 
        	if (isReader!=null) {
	        	try { 
	        		isReader.close(); 
	        	} catch (IOException e) {
	        		Log.e(App.TAG, "Failed to get json", e); 
	        	} 
        	}
        } 
        return jsonText.toString(); 
	} 
	
	/**
	 * Sends a GET with the token and language headers. getInputStream throws for statuses of 400
	 * and above, so those, like bad URLs and timeouts, are logged and give an empty string.
	 */
	public static String getJsonData(String serverURL) {
		Timer customTimer = null;
		String jsonText = "";
        try {
        		customTimer = startTimer();
        		URL url = new URL(serverURL);
        		HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
        		urlConn.setRequestProperty("AuthToken", CommonInfo.authToken);
                urlConn.setRequestProperty("Accept-Language", CommonInfo.languageString);
				urlConn.setRequestMethod("GET");
        		urlConn.setConnectTimeout(5000);
        		InputStream inStream = urlConn.getInputStream();
			    jsonText = streamToString(inStream);
			    urlConn.disconnect();
				stopTimer(customTimer);
		} catch (Exception e) {
			Log.e(App.TAG, "Failed to get json", e); 
			stopTimer(customTimer);
		}
		return jsonText;
	}

	/**
	 * Makes the same request as getJsonData but without the timer or logging, so every failure
	 * silently yields an empty string.
	 */
	public static String getJsonData2(String serverURL) {
        String jsonText = "";
        try {
            URL url = new URL(serverURL);
            HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
            urlConn.setRequestProperty("AuthToken", CommonInfo.authToken);
            urlConn.setRequestProperty("Accept-Language", CommonInfo.languageString);
            urlConn.setRequestMethod("GET");
            urlConn.setConnectTimeout(5000);
            InputStream inStream = urlConn.getInputStream();
            jsonText = streamToString(inStream);
            urlConn.disconnect();
        } catch (Exception e) {
        }
        return jsonText;
	}


	/**
	 * POSTs an empty body to {lifeClubId}/{userId}/Book under bookClubURL, so club 7 and user 42
	 * give serverURL + bookClubURL + "7/42/Book". Unlike the GET helpers it sends no
	 * Accept-Language header.
	 */
	public static String bookClub(int userId, int lifeClubId) {
    	Timer customTimer = null;
    	String jsonText = "";
		try {
        	customTimer = startTimer();  	
        	URL url = new URL(CommonInfo.serverURL + CommonInfo.bookClubURL + lifeClubId + "/" + userId + "/Book");
        	HttpURLConnection urlConn=(HttpURLConnection) url.openConnection();
        	urlConn.setRequestProperty("AuthToken", CommonInfo.authToken);
        	urlConn.setDoOutput(true);
        	urlConn.setDoInput(true);		
        	urlConn.setRequestMethod("POST");
        	urlConn.setConnectTimeout(5000);
        	urlConn.connect();
		
			// Opening, flushing and closing the output stream without writing anything sends the
			// request with a zero-length body.
			DataOutputStream wr = new DataOutputStream(urlConn.getOutputStream());
			wr.flush();
			wr.close();

			InputStream is = urlConn.getInputStream();
			jsonText = streamToString(is);

			urlConn.disconnect();
			stopTimer(customTimer);

		} catch (Exception e) {
        	stopTimer(customTimer);			
		}
    	return jsonText;
	}

	/**
	 * Sends the same empty POST as bookClub, but to the path ending in /Notify.
	 */
	public static String notifyClub(int userId, int lifeClubId) {
    	Timer customTimer = null;
    	String jsonText = "";
		try {
        	customTimer = startTimer();  	
        	URL url = new URL(CommonInfo.serverURL + CommonInfo.bookClubURL + lifeClubId + "/" + userId + "/Notify");
        	HttpURLConnection urlConn=(HttpURLConnection) url.openConnection();
        	urlConn.setRequestProperty("AuthToken", CommonInfo.authToken);
        	urlConn.setDoOutput(true);
        	urlConn.setDoInput(true);		
        	urlConn.setRequestMethod("POST");
        	urlConn.setConnectTimeout(5000);
        	urlConn.connect();
		
			DataOutputStream wr = new DataOutputStream(urlConn.getOutputStream());
			wr.flush();
			wr.close();

			InputStream is = urlConn.getInputStream();
			jsonText = streamToString(is);

			urlConn.disconnect();
			stopTimer(customTimer);

		} catch (Exception e) {
        	stopTimer(customTimer);			
		}
    	return jsonText;
	}

	
	/**
	 * Sends DELETE to the same Book path that bookClub posts to. No connect timeout is set, so the
	 * connection's default applies.
	 */
	public static String unBookClub(int userId, int lifeClubId) {
    	Timer customTimer = null;
    	String jsonText = "";
		try {
        	customTimer = startTimer();  	
        	URL url = new URL(CommonInfo.serverURL + CommonInfo.bookClubURL + lifeClubId + "/" + userId + "/Book");
        	HttpURLConnection urlConn=(HttpURLConnection) url.openConnection();
        	urlConn.setRequestProperty("AuthToken", CommonInfo.authToken);
        	urlConn.setRequestMethod("DELETE");
        	urlConn.connect();
			
			// Get the response
			InputStream is = urlConn.getInputStream();
			jsonText = streamToString(is);

			urlConn.disconnect();
			stopTimer(customTimer);

		} catch (Exception e) {
        	stopTimer(customTimer);			
		}
    	return jsonText;
	}

	/**
	 * Sends the DELETE counterpart of notifyClub on the Notify path, with the same defaults as
	 * unBookClub.
	 */
	public static String deNotifyClub(int userId, int lifeClubId) {
    	Timer customTimer = null;
    	String jsonText = "";
		try {
        	customTimer = startTimer();  	
        	URL url = new URL(CommonInfo.serverURL + CommonInfo.bookClubURL + lifeClubId + "/" + userId + "/Notify");
        	HttpURLConnection urlConn=(HttpURLConnection) url.openConnection();
        	urlConn.setRequestProperty("AuthToken", CommonInfo.authToken);
        	urlConn.setRequestMethod("DELETE");
        	urlConn.connect();        	
			// Get the response
			InputStream is = urlConn.getInputStream();
			jsonText = streamToString(is);

			urlConn.disconnect();
			stopTimer(customTimer);

		} catch (Exception e) {
        	stopTimer(customTimer);			
		}
    	return jsonText;
    }
	
	/**
	 * Sends DELETE with CommonInfo's studentid and username in the query string, inserted without
	 * URL encoding. The reply stream is opened only so the request completes, then closed unread.
	 * Errors are ignored and nothing is returned.
	 */
	public static void removeNotification() {	
		try {

			URL url = new URL(CommonInfo.serverURL + CommonInfo.notificationURL2 + "studentid=" + CommonInfo.userId + "&username=" + CommonInfo.userName2);
			HttpURLConnection urlConn=(HttpURLConnection) url.openConnection();            
			urlConn.setRequestProperty("AuthToken", CommonInfo.authToken);
			urlConn.setRequestMethod("DELETE");
			urlConn.connect();

			InputStreamReader isR = new InputStreamReader(urlConn.getInputStream());
			isR.close();

			urlConn.disconnect();

		} catch (Exception e) {
		}

	}

	/**
	 * No method is set, so the request goes out as GET. It marks one lesson through the lessonids
	 * parameter, so lesson 12 gives "&lessonids=12". The reply is discarded as in
	 * removeNotification.
	 */
	public static void setClassAsRead(int lessonId) {	
		try {
			URL url = new URL(CommonInfo.serverURL + CommonInfo.classURL + "studentid=" + CommonInfo.userId + "&lessonids=" + lessonId);
			HttpURLConnection urlConn=(HttpURLConnection) url.openConnection();            
			urlConn.setRequestProperty("AuthToken", CommonInfo.authToken);
			urlConn.connect();
			InputStreamReader isR = new InputStreamReader(urlConn.getInputStream());
			isR.close();
			urlConn.disconnect();
		} catch (Exception e) {
		}
	}

	/**
	 * PUTs an empty body to tcURL followed by tcVersion and the studentid query. It returns the
	 * reply text, or an empty string on any failure.
	 */
	public static String acceptTermsAndConditions() {	
		String jsonText = "";
		try {
			URL url = new URL(CommonInfo.serverURL + CommonInfo.tcURL + CommonInfo.tcVersion + "?studentid=" + CommonInfo.userId);
			HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();            
			urlConn.setRequestProperty("AuthToken", CommonInfo.authToken);
			urlConn.setDoOutput(true);
			urlConn.setDoInput(true);		
			urlConn.setRequestMethod("PUT");
			urlConn.setConnectTimeout(5000);
			urlConn.connect();

			DataOutputStream wr = new DataOutputStream(urlConn.getOutputStream());
			wr.flush();
			wr.close();

			InputStream is = urlConn.getInputStream();
			jsonText = streamToString(is);

			urlConn.disconnect();
		} catch (Exception e) {
		}
		return jsonText;
	}

	/**
	 * DELETEs a booking for a fixed host, club and user rather than CommonInfo values, using only
	 * the stored token. It returns the reply or an empty string.
	 */
	public static String testBookEvent() {	
    	String jsonText = "";
		try {
			URL url = new URL("http://203.0.113.10:8065/LifeClubService.svc/LifeClubs/106126/10103882/Book");
        	HttpURLConnection urlConn=(HttpURLConnection) url.openConnection();
            urlConn.setRequestProperty("AuthToken", CommonInfo.authToken);
			urlConn.setRequestMethod("DELETE");
			urlConn.connect();
			// Get the response
			InputStream is = urlConn.getInputStream();
			jsonText = streamToString(is);

			urlConn.disconnect();

		} catch (Exception e) {
		}
    	return jsonText;
	}


}
