/*
 * Holds process-wide static state that every screen reads and writes: the current activity, screen
 * metrics, the signed-in user, cached replies, date patterns and server URL fragments. getText,
 * configText, configEditText and showMessage all resolve through currentActivity, so it must be
 * set before they are used. The new-item check works in steps. runNewDataCheck starts a daemon
 * timer whose task fetches recent items. checkNewData then splits them against the seen lists from
 * DatabaseController.getNewData and swaps in the new* and old* arrays under the class lock.
 * newDataReviewed, under the same lock, stores the new items as seen and moves them into the old
 * arrays.
 */
package com.dradetia.classes;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

/**
 * State shared by every screen: the current activity and screen size, the logged-in user, cached
 * replies, date formats, server URL fragments, and the new-item check behind the badge counts.
 */
public class CommonInfo {

	// App and screen
	public static Activity currentActivity;
	public static boolean isRunning = false;
	public static String command = "";
	public static int topTitleHeight = 0;
	public static int screenWidth = 0;
	public static int screenHeight = 0;
	public static float screenDensity = 1f;

	// User
	public static int userId = 0;
	public static int courseId = 0;
	public static int notificationPhone = 0;
	public static int notificationMail = 0;
	public static double credits = 0;
	public static String userName = "";
	public static String userName2 = "";
	public static String country = "";
	public static String courseType = "";
	public static String courseLevel = "";
	public static String schoolCode = "";
	public static String commonData = "";
	public static String tcVersion = "";
	public static String AnalyticLabel = "";
	public static String mode = "normal";
	public static String authToken = "";
	/**
	 * Built once at class load from the default locale, e.g. "en-US", or just "fr" when the locale
	 * has no region; later locale changes are not picked up.
	 */
	public static String languageString = initLanguageString();
	/**
	 * 0 is the fallback for every language not listed; both "in" and "id" map to 3 because Java
	 * has historically reported Indonesian under the legacy code "in".
	 */
	public static int language = initLanguage();

	// Caches, ages and page sizes
	public static String classData = "";
	public static String clubData = "";
	public static String newsData = "";
	public static String mediaData = "";
	public static boolean hasMediaData = false;
	public static String dateFrom = "";
	public static String dateTo = "";
	public static int gapTime = 10;
	public static int maxNumClass = 10;
	public static int maxNumClub = 10;
	public static int maxNumNews = 10;
	public static int maxNumMedia = 10;
	/**
	 * Period in milliseconds, read only when runNewDataCheck schedules the timer, so a new value
	 * takes effect on the next call to runNewDataCheck.
	 */
	public static int checkNewDataGap = 60000;

	// Folders under the SD card for downloaded images
	public static String imagePath = "/ParentPage/";
	public static String imagePathClub = "club/";
	public static String imagePathNews = "news/";
	public static String imagePathMedia = "media/";

	// SimpleDateFormat patterns
	public static String dateFormat = "yyyy-MM-dd";
	public static String yearMonthFormat = "MMMM yyyy";
	public static String timeFormat = "HH:mm";
	public static String dayFormat = "dd";
	public static String weekFormat = "EEE";
	public static String monthFormat = "MMM";
	public static String hourFormat = "HH";
	public static String mediaDateFormat = "yyyy-MM-dd";

	// Server URLs; the fragments are appended to serverURL
	public static String serverURL = "";
	public static String versionURL = "VersionService.svc/Version";
	public static String tcURL = "TermsService.svc/TermsAndConditions/";
	public static String getStudentInfoURL = "StudentService.svc/Students/";
	public static String notificationURL2 = "NotificationService.svc/Notifications?";
	public static String newDataURL = "NotificationService.svc/NewItems?";
	public static String classURL = "ClassService.svc/ClassReports?";
	public static String classURL2 = "ClassService.svc/ClassReports/";
	public static String clubURL = "LifeClubService.svc/LifeClubs?";
	public static String clubURL2 = "LifeClubService.svc/LifeClubs/";
	public static String bookClubURL = "LifeClubService.svc/LifeClubs/";
	public static String newsURL = "NewsService.svc/News?";
	public static String newsURL2 = "NewsService.svc/News/";
	public static String passwordURL = "http://127.0.0.1:8065/ForgotPassword";
	public static String mediaURL = "";
	public static String latestMediaURL = "";

	// New items (not yet seen) and old ones (seen), as the last check found them
	public static JSONArray newClasses = new JSONArray();
	public static JSONArray newLifeClubs = new JSONArray();
	public static JSONArray newNews = new JSONArray();
	public static JSONArray oldClasses = new JSONArray();
	public static JSONArray oldLifeClubs = new JSONArray();
	public static JSONArray oldNews = new JSONArray();

	private static Timer newDataTimer;
	private static AlertDialog messageDialog;
	private static int messageId;

	private static String initLanguageString() {
		Locale locale = Locale.getDefault();
		String region = locale.getCountry();
		return locale.getLanguage() + (region.equals("") ? "" : "-" + region);
	}

	private static int initLanguage() {
		String lang = Locale.getDefault().getLanguage();
		if (lang.equals("zh")) return 1;
		if (lang.equals("ru")) return 2;
		if (lang.equals("in") || lang.equals("id")) return 3;
		if (lang.equals("es")) return 4;
		return 0;
	}

	/**
	 * Values are in physical pixels; screenDensity is the scale from dp, e.g. 1.5 on an hdpi
	 * screen.
	 */
	public static void checkScreenDimension(Activity activity) {
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
		screenDensity = dm.density;
	}

	public static void initBaseUrl(Context context) {
		mediaURL = context.getString(R.string.url_media);
		latestMediaURL = "LatestMedia/?";
	}

	/**
	 * Throws NullPointerException while currentActivity is null; strings come from that activity's
	 * resources, so they follow its locale.
	 */
	public static String getText(int id) {
		return currentActivity.getResources().getString(id);
	}

	public static void configText(TextView textView, int id) {
		textView.setText(getText(id));
	}

	public static void configEditText(EditText editText, int id) {
		editText.setHint(getText(id));
	}

	public static String getTextFromHtml(String html) {
		return Html.fromHtml(html).toString();
	}

	public static String getFontBold() {
		return "fonts/helveticaneue_bold.otf";
	}

	public static String getFontLight() {
		return "fonts/helveticaneue_light.otf";
	}

	/**
	 * Zone suffix for epoch ms sent as datefrom/dateto, e.g. "+0800" or "-0500".
	 */
	public static String getTimeZone() {
		// getRawOffset ignores daylight saving. A raw offset of 19800000 ms gives 330 minutes,
		// which formats as "+0530"; -18000000 gives -300, so the sign is "-" and abs(300) formats
		// as "-0500".
		int minutes = TimeZone.getDefault().getRawOffset() / 60000;
		String sign = minutes < 0 ? "-" : "+";
		minutes = Math.abs(minutes);
		return String.format(Locale.US, "%s%02d%02d", sign, minutes / 60, minutes % 60);
	}

	/**
	 * The next seven weekday names, today's first.
	 */
	public static String[] getWeekDayName() {
		// Names use the default locale, e.g. "Mon" in English.
		SimpleDateFormat sdf = new SimpleDateFormat(weekFormat);
		long now = new Date().getTime();
		String[] names = new String[7];
		for (int i = 0; i < names.length; i++)
			names[i] = sdf.format(new Date(now + i * 24 * 60 * 60 * 1000L));
		return names;
	}

	/**
	 * The full name of the current month.
	 */
	public static String getMonthName() {
		return new SimpleDateFormat("MMMM").format(new Date());
	}

	/**
	 * Shows an error dialog on the current activity; safe to call from any thread. Codes ending
	 * in 1 mean no reply, ending in 2 a reply that failed; 201 is a refused login.
	 */
	public static void showMessage(int code, String reply) {
		Log.d(App.TAG, "Message " + code + ", reply: " + reply);
		final int id;
		// 201 is checked first because it also ends in 1. 522 % 10 is 2, giving slow_connection;
		// 411 falls to no_web_connection. A negative code such as -12 gives -2 in Java, so it also
		// falls to no_web_connection.
		if (code == 201)
			id = R.string.password_incorrect;
		else if (code % 10 == 2)
			id = R.string.slow_connection;
		else
			id = R.string.no_web_connection;
		// Captured once, so the posted runnable uses the activity that was current at call time;
		// with none set, the message is only logged.
		final Activity activity = currentActivity;
		if (activity == null) return;
		activity.runOnUiThread(new Runnable() {
			public void run() {
				// A finishing activity can no longer host a new dialog window.
				if (activity.isFinishing()) return;
				// The same message already on screen is not shown twice; a different message
				// creates a new dialog and takes over messageDialog and messageId.
				if (messageDialog != null && messageDialog.isShowing() && messageId == id) return;
				messageId = id;
				messageDialog = new AlertDialog.Builder(activity)
						.setMessage(activity.getResources().getString(id))
						.setPositiveButton(R.string.tc_ok, null)
						.show();
			}
		});
	}

	/**
	 * Sets v's background to the book icon for a cover code ("A", "B", "C", ...) or a course
	 * level ("HF_1A", "NTB_A11", "TT", ...): the code lower-cased names the drawable.
	 */
	public static void getIconForClass(View v, String code) {
		int resId = 0;
		if (code != null) {
			// Lower-cases and turns each run of other characters into one underscore, e.g. "HF_1A"
			// gives "hf_1a" and "NTB A11" gives "ntb_a11".
			String name = code.trim().toLowerCase(Locale.US).replaceAll("[^a-z0-9]+", "_");
			// Bare cover codes and colours get the ss_ prefix, e.g. "B" becomes "ss_b".
			if (name.matches("a|b|c|blue|green|orange|red"))
				name = "ss_" + name;
			// Only names of these shapes are looked up. getIdentifier returns 0 for a missing
			// drawable, and that also ends in the fallback. "ZZ9" becomes "zz9", matches no
			// pattern and gets book_icon_not_found.
			if (name.matches("(ss|hf|fr|ntb)_[a-z0-9]+|tt|d|ic_a22|ic_f"))
				resId = v.getResources().getIdentifier(name, "drawable", v.getContext().getPackageName());
		}
		v.setBackgroundResource(resId != 0 ? resId : R.drawable.book_icon_not_found);
	}

	/**
	 * Starts (or restarts) the daemon timer that asks the server for recent items every
	 * checkNewDataGap ms and sorts them into new* and old* by what the user has seen.
	 */
	public static synchronized void runNewDataCheck() {
		// Cancelling the old timer keeps at most one polling thread; a daemon timer does not keep
		// the process alive.
		if (newDataTimer != null) newDataTimer.cancel();
		final Timer timer = new Timer(true);
		newDataTimer = timer;
		// The first check runs at once, then every checkNewDataGap ms; each period counts from
		// when the previous run started.
		timer.schedule(new TimerTask() {
			public void run() {
				// The task passes its own timer so checkNewData can tell when that timer has been
				// replaced or stopped.
				checkNewData(timer);
			}
		}, 0, checkNewDataGap);
	}

	/**
	 * After this, any check still in flight sees newDataTimer differ from its timer and discards
	 * its result.
	 */
	public static synchronized void stopNewDataCheck() {
		if (newDataTimer != null) {
			newDataTimer.cancel();
			newDataTimer = null;
		}
	}

	private static void checkNewData(Timer timer) {
		try {
			// Read once so the request and the seen-list lookup use the same user even if userId
			// changes during the request.
			int uid = userId;
			// The network call happens outside the class lock, so a slow reply never blocks
			// runNewDataCheck, stopNewDataCheck or newDataReviewed.
			String jsonString = HttpController.getJsonData(serverURL + newDataURL + "studentid=" + uid);
			JSONObject jsonObject = new JSONObject(jsonString);
			// An unsuccessful reply, like a missing key below, leaves the previous new* and old*
			// arrays as they were.
			if (!jsonObject.getBoolean("successful")) return;
			JSONArray classes = jsonObject.getJSONArray("classes");
			JSONArray clubs = jsonObject.getJSONArray("lifeclubs");
			JSONArray news = jsonObject.getJSONArray("news");
			synchronized (CommonInfo.class) {
				// Discards the result of a timer that was cancelled or replaced while its request
				// was in flight.
				if (timer != newDataTimer) return;
				// club, class, news
				String[] seen = DatabaseController.getNewData(uid);
				// Classes are matched on "lid", clubs and news on "id"; each seen[] slot must be
				// paired with its own reply array.
				JSONArray[] c = split(classes, seenArray(seen[1]), "lid");
				JSONArray[] l = split(clubs, seenArray(seen[0]), "id");
				JSONArray[] n = split(news, seenArray(seen[2]), "id");
				// All six arrays are replaced together inside the lock, so newDataReviewed never
				// runs between half an update.
				newClasses = c[0];
				oldClasses = c[1];
				newLifeClubs = l[0];
				oldLifeClubs = l[1];
				newNews = n[0];
				oldNews = n[1];
			}
		} catch (Exception e) {
			// Catching everything keeps the timer thread alive, because an uncaught exception
			// would end the java.util.Timer; the next period simply tries again.
			Log.e(App.TAG, "New data check failed", e);
		}
	}

	/**
	 * Everything now new is stored as seen and becomes old.
	 */
	public static synchronized void newDataReviewed() {
		// Stored seen lists plus the current new items become the new stored lists. insertNewData
		// takes them in the order clubs, classes, news, while seen[] is indexed club 0, class 1,
		// news 2.
		String[] seen = DatabaseController.getNewData(userId);
		JSONArray clubs = join(seenArray(seen[0]), newLifeClubs);
		JSONArray classes = join(seenArray(seen[1]), newClasses);
		JSONArray news = join(seenArray(seen[2]), newNews);
		DatabaseController.insertNewData(userId, clubs.toString(), classes.toString(), news.toString());
		// New items go in front of the old ones. For example, 2 new and 3 old classes leave 5 old
		// and 0 new.
		oldClasses = join(newClasses, oldClasses);
		oldLifeClubs = join(newLifeClubs, oldLifeClubs);
		oldNews = join(newNews, oldNews);
		newClasses = new JSONArray();
		newLifeClubs = new JSONArray();
		newNews = new JSONArray();
	}

	// Stored seen lists: JSON arrays with apostrophes in their \dot\ form; "" means none.
	private static JSONArray seenArray(String stored) {
		try {
			if (stored != null && !stored.equals(""))
				return new JSONArray(stored.replace("\\dot\\", "'"));
		} catch (Exception e) {
			Log.e(App.TAG, "Bad seen list", e);
		}
		return new JSONArray();
	}

	// Returns {items not in seen, items in seen}, matching on key.
	private static JSONArray[] split(JSONArray items, JSONArray seen, String key) {
		Set<String> ids = new HashSet<String>();
		for (int i = 0; i < seen.length(); i++) {
			JSONObject o = seen.optJSONObject(i);
			if (o != null) ids.add(o.optString(key));
		}
		JSONArray fresh = new JSONArray();
		JSONArray old = new JSONArray();
		for (int i = 0; i < items.length(); i++) {
			JSONObject o = items.optJSONObject(i);
			if (o == null) continue;
			(ids.contains(o.optString(key)) ? old : fresh).put(o);
		}
		return new JSONArray[]{fresh, old};
	}

	/**
	 * Both inputs stay unchanged; the result holds the same element references, first's before
	 * second's.
	 */
	private static JSONArray join(JSONArray first, JSONArray second) {
		JSONArray result = new JSONArray();
		for (int i = 0; i < first.length(); i++) result.put(first.opt(i));
		for (int i = 0; i < second.length(); i++) result.put(second.opt(i));
		return result;
	}
}
