/*
 * Keeps a local SQLite cache of one signed-in user's record and of server JSON for clubs, news,
 * media, classes, terms, settings and notification entries, all through static methods sharing one
 * database handle. start must run first to create the helper and open the database; every later
 * method goes straight to the static dataBase field. List payloads are kept as one row per user
 * and detail payloads as one row per user and key; each write deletes the old row before inserting
 * and stamps the row with the current time in milliseconds. Readers turn the stored text back into
 * its original form and compare the stamp's age in minutes with CommonInfo.gapTime. When a row is
 * missing or stale they return the strings "dataNotFound" or "dataNotAvailable" in place of data.
 * Login data reaches the CommonInfo static fields through setUserToCommonInfo, called from
 * insertUser or setFirstToCommonInfo.
 */
package com.dradetia.classes;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dradetia.classes.model.MediaList;

import java.util.Date;

import org.json.JSONObject;

/**
 * All members are static, so the class is used without instances and every caller shares one
 * connection and one set of state.
 */
public class DatabaseController {
	/**
	 * Database file name handed to SQLiteOpenHelper; a different name would open a separate, empty
	 * database.
	 */
	private static final String DB_NAME = "ParentPageDatabase";
	
	/**
	 * Table names used by every query. The settings and notification tables are literally named
	 * "settings_table_name" and "notification_table_name". onUpgrade spells each name out in its
	 * DROP statements, so a rename has to be made there as well.
	 */
	private static final String USER_TABLE_NAME = "users";
	private static final String NEWS_TABLE_NAME = "news";
	private static final String NEWS2_TABLE_NAME = "news2";
	private static final String MEDIA_TABLE_NAME = "media";
	private static final String MEDIA2_TABLE_NAME = "media2";
	private static final String CLUB_TABLE_NAME = "club";
	private static final String BOOK_TABLE_NAME = "users_clubs";
	private static final String CLUB2_TABLE_NAME = "club2";
	private static final String CREDIT_TABLE_NAME = "users_credits";
	private static final String CLASS_TABLE_NAME = "class";
	private static final String CLASS2_TABLE_NAME = "class2";
	private static final String TC_TABLE_NAME = "terms_and_conditions";
	private static final String SETTINGS_TABLE_NAME = "settings_table_name";
	private static final String NOTIFICATION_TABLE_NAME = "notification_table_name";
	
	/**
	 * Column names, several of them shared by many tables. Each date column holds the system time
	 * in milliseconds as decimal text; the insert methods write it and the readers parse it with
	 * Long.parseLong.
	 */
	private static final String SERVER_URL = "server_url";
	private static final String CLASS_DATA = "class_data";
	private static final String USER_NAME = "user_name";
	private static final String TC_DATA = "tc_data";
	private static final String TC_VERSION = "version";
	private static final String CREDIT = "credit";
	private static final String USER_ID = "user_id";
	private static final String CLUB_ID = "club_id";
	private static final String NEWS_ID = "news_id";
	private static final String NEWS_DATA = "news_data";
	private static final String COMMON_DATA = "common_data";
	private static final String MEDIA_DATA = "media_data";
	private static final String MEDIA_TYPE = "media_type";
	private static final String MEDIA_TAG = "media_tag";
	private static final String CLUB_DATA = "club_data";
	private static final String COURSE_ID = "course_id";
	private static final String LESSON_ID = "lesson_id";	
	private static final String BOOK_STATUS = "book_status";
	private static final String DATE = "date";
	private static final String NOTIFICATION_MAIL = "notification_mail";
	private static final String NOTIFICATION_PHONE = "notification_phone";
	private static final String NOTIFICATION = "notification";
	private static final String HOME_DATA = "home_data";
	private static final String NEW_CLUB_DATA = "new_club_data";
	private static final String NEW_CLASS_DATA = "new_class_data";
	private static final String NEW_NEWS_DATA = "new_news_data";
	
	private static final String COUNTRY = "country";
	private static final String LOGIN_STATUS = "login_status";
	
	/**
	 * Process-wide state set by start. dataBase is reassigned by open, and isOpen only decides
	 * whether open and close do anything.
	 */
	private static SQLiteOpenHelper helper = null;
	private static SQLiteDatabase dataBase = null;
	private static Context context = null;
	private static Cursor cursor = null;
	private static boolean isOpen = false;
	
	
	/**
	 * Creates the schema on first use and rebuilds it from scratch whenever the version number
	 * changes.
	 */
	private static class SQLiteOpenHelperExt extends SQLiteOpenHelper {
		public SQLiteOpenHelperExt(Context context) {
			// Schema version 77. Raising it makes Android call onUpgrade on the next open, which
			// drops every table and so discards all cached data and the stored user.
			super(context, DB_NAME, null, 77);
		}
		

		public void onCreate(SQLiteDatabase db) {
			// The literal "users" matches USER_TABLE_NAME. Column order matters because the INSERT
			// statements in this class use positional VALUES lists without column names. The users
			// insert supplies eight values in exactly this order, ending with login_status.
			String sql = "create table users (" +
					USER_ID + " integer primary key not null, " +
					USER_NAME + " text, " +
					COURSE_ID + " integer, " +
					COMMON_DATA + " text, " +
					COUNTRY + " text, " +
					TC_VERSION + " text, " +
					SERVER_URL + " text, " +
					LOGIN_STATUS + " integer)";
			
			db.execSQL(sql);
			
			// The news list holds one row per user. insertNewsList keeps it that way by deleting
			// before inserting; no key in the table enforces it.
			sql = "create table " + NEWS_TABLE_NAME + " (" +
					USER_ID + " integer, " +
					NEWS_DATA + " text, " +
					DATE + " text)";
			
			db.execSQL(sql);
			
			// News details are keyed by user and news id together.
			sql = "create table " + NEWS2_TABLE_NAME + " (" +
					USER_ID + " integer, " +
					NEWS_ID + " integer, " +
					NEWS_DATA + " text, " +
					DATE + " text)";
			
			db.execSQL(sql);
			
			sql = "create table " + MEDIA_TABLE_NAME + " (" +
					USER_ID + " integer, " +
					MEDIA_DATA + " text, " +
					DATE + " text)";
			
			db.execSQL(sql);
			
			// Media details are keyed by user, type and tag; getMediaDetail and insertMediaDetail
			// bind type and tag as strings.
			sql = "create table " + MEDIA2_TABLE_NAME + " (" +
					USER_ID + " integer, " +
					MEDIA_TYPE + " text, " +
					MEDIA_TAG + " text, " +
					MEDIA_DATA + " text, " +
					DATE + " text)";
			
			db.execSQL(sql);
			
			sql = "create table " + CLUB_TABLE_NAME + " (" +
					USER_ID + " integer, " +
					CLUB_DATA + " text, " +
					DATE + " text)";
			
			db.execSQL(sql);
			
			// Booking status per user and club. The date comes third, before the status, matching
			// the positional insert in insertBookStatus.
			sql = "create table " + BOOK_TABLE_NAME + " (" +
					USER_ID + " integer, " +
					CLUB_ID + " integer, " +
					DATE + " text, " +
					BOOK_STATUS + " text)";
			
			db.execSQL(sql);
			
			sql = "create table " + CLUB2_TABLE_NAME + " (" +
					USER_ID + " integer, " +
					CLUB_ID + " integer,  " +
					CLUB_DATA + " text," +
					DATE + " text)";
			
			db.execSQL(sql);
			
			// Credit is stored as a floating value. getCredit's -10000 result marks a missing row.
			sql = "create table " + CREDIT_TABLE_NAME + " (" +
					USER_ID + " integer, " +				
					CREDIT + " double)";
			
			db.execSQL(sql);
			
			sql = "create table " + CLASS_TABLE_NAME + " (" +
					USER_ID + " integer, " +
					CLASS_DATA + " text, " +
					DATE + " text)";
			
			db.execSQL(sql);
			
			sql = "create table " + CLASS2_TABLE_NAME + " (" +
					USER_ID + " integer, " +
					LESSON_ID + " integer, " +
					CLASS_DATA + " text, " +
					DATE + " text)";
			
			db.execSQL(sql);
			
			// The terms table has no user column. Its country column is filled from
			// CommonInfo.languageString, not from the profile country.
			sql = "create table " + TC_TABLE_NAME + " (" +
					TC_DATA + " text, " +
					COUNTRY + " text, " +
					TC_VERSION + " text)";
			
			db.execSQL(sql);
			
			// Notification flags per user are stored as integers; setUserToCommonInfo writes 1 for
			// phone and 0 for mail as defaults.
			sql = "create table " + SETTINGS_TABLE_NAME + " (" +
					USER_ID + " integer, " +
					NOTIFICATION_PHONE + " integer, " +
					NOTIFICATION_MAIL + " integer)";
			
			db.execSQL(sql);
			
			// Three text payloads per user, which getNewData reads back in this column order.
			sql = "create table " + NOTIFICATION_TABLE_NAME + " (" +
					USER_ID + " integer, " +
					NEW_CLUB_DATA + " text, " +
					NEW_CLASS_DATA + " text, " +
					NEW_NEWS_DATA + " text)";
			
			db.execSQL(sql);
		}
		
		/**
		 * The old and new version numbers are not consulted. Every upgrade drops all fourteen
		 * tables and recreates them empty through onCreate.
		 */
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			db.execSQL("DROP TABLE IF EXISTS users");
			db.execSQL("DROP TABLE IF EXISTS news");
			db.execSQL("DROP TABLE IF EXISTS news2");
			db.execSQL("DROP TABLE IF EXISTS media");
			db.execSQL("DROP TABLE IF EXISTS media2");
			db.execSQL("DROP TABLE IF EXISTS club");
			db.execSQL("DROP TABLE IF EXISTS users_clubs");
			db.execSQL("DROP TABLE IF EXISTS club2");
			db.execSQL("DROP TABLE IF EXISTS users_credits");
			db.execSQL("DROP TABLE IF EXISTS class");
			db.execSQL("DROP TABLE IF EXISTS class2");
			db.execSQL("DROP TABLE IF EXISTS terms_and_conditions");
			db.execSQL("DROP TABLE IF EXISTS settings_table_name");
			db.execSQL("DROP TABLE IF EXISTS notification_table_name");
			
			onCreate(db);
		}
	}
	
	/**
	 * Runs once per process: the helper null check turns repeat calls into no-ops, even when they
	 * pass a different Context. It opens the writable database at once but leaves isOpen false, so
	 * a following close() does nothing until open() has been called.
	 */
	public static void start(Context ctx) {
		if (helper == null) {
			context = ctx;
			helper = new SQLiteOpenHelperExt(context);
			dataBase = helper.getWritableDatabase();
			isOpen = false;
		}
	}
	
	/**
	 * Fetches the database from the helper again. helper.close closes the database, so open must
	 * run after close before any query.
	 */
	public static void open() {
		if (helper != null && !isOpen) {
			isOpen = true;
			dataBase = helper.getWritableDatabase();
		}
	}
	/**
	 * Closes the helper and its database only after open() has set isOpen. Queries through
	 * dataBase need open() to run again after this.
	 */
	public static void close() {
		if (helper != null && isOpen) {
			isOpen = false;
			helper.close();
		}
	}
	
	/**
	 * Parses the server's common JSON for the user id ("sid"), course id, profile country and
	 * credits, and the optional terms version, then replaces the single users row. Any missing key
	 * makes it return false before the users table is touched. The credit is written only after
	 * every key has parsed, and a failure in insertCredit also returns false.
	 */
	public static boolean insertUser(String commonData, String userName, String serverURL) {
		boolean isOK = false;
		int userId = 0;
		int courseId = 0;
		String country = "";
		double creditDouble = 0;
		String tcVersion = "1.0";
		
		try {
			JSONObject commonObject = new JSONObject(commonData);
			userId = commonObject.getInt("sid");		
			courseId = commonObject.getJSONObject("course").getInt("id");
			country = commonObject.getJSONObject("profile").getString("country");
			// The result is discarded, but the call still throws when "notifications" is absent or
			// not an object, so such JSON is rejected.
			commonObject.getJSONObject("notifications").toString();
			creditDouble = commonObject.getJSONObject("profile").getDouble("credits");
			
			// isNull is true for an absent key or a JSON null, which keeps the "1.0" default. For
			// example, {"tc":{"ver":"2"}} yields "2".
			if (!commonObject.isNull("tc"))
				tcVersion = commonObject.getJSONObject("tc").getString("ver");
			
			insertCredit(userId, creditDouble);
		} catch (Exception e) {
			return isOK;
		}
				
		// Wiping the table first keeps at most one user row. getCurrentUserId and
		// setFirstToCommonInfo depend on this, since both read only the first row.
		String sql = "DELETE FROM " + USER_TABLE_NAME;
		dataBase.execSQL(sql);
		
		// The numeric ids are concatenated into the SQL. The text values are bound in column
		// order: userName, commonData, country, tcVersion, serverURL. login_status is fixed at 1.
		sql = "INSERT INTO " + USER_TABLE_NAME + " VALUES(" +
				userId + "," +
				"?," +
				courseId + "," +
				"?," +
				"?," +
				"?," +
				"?," +
				"1)";
		
		dataBase.execSQL(sql, new Object[]{userName, commonData, country, tcVersion, serverURL});
		
		// The result is not checked. The method returns true once the row is written, even if
		// copying into CommonInfo failed.
		setUserToCommonInfo(userId, userName, courseId, country, tcVersion, commonData, serverURL);
		
		return true;
	}
	
	/**
	 * Clears only the users table. Cached lists, credits and settings stay, unlike with
	 * removeAllData.
	 */
	public static void removeAllUser() {
		String sql = "DELETE FROM " + USER_TABLE_NAME;
		
		dataBase.execSQL(sql);
	}
	
	/**
	 * Returns "id||name" from the first user row, for example "42||abc", or an empty string when
	 * no user is stored.
	 */
	public static String getCurrentUserId() {
		String tempResultString = "";
		
		Cursor cursor = dataBase.query(USER_TABLE_NAME, new String[]{USER_ID, USER_NAME}, null, null, null, null, null);
		
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			int userId = cursor.getInt(cursor.getColumnIndex(USER_ID));
			String userName = cursor.getString(cursor.getColumnIndex(USER_NAME));
			
			tempResultString = userId + "||" + userName;
		}
		
		cursor.close();
		return tempResultString;
	}
	
	/**
	 * Restores a session from the stored user row into CommonInfo. It returns false when the table
	 * is empty or when setUserToCommonInfo fails.
	 */
	public static boolean setFirstToCommonInfo() {
		boolean isOK = false;
		
		Cursor cursor = dataBase.query(USER_TABLE_NAME, new String[]{USER_ID, USER_NAME, COURSE_ID, COMMON_DATA, COUNTRY, TC_VERSION, SERVER_URL}, null, null, null, null, null);
		
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			int userId = cursor.getInt(cursor.getColumnIndex(USER_ID));
			int courseId = cursor.getInt(cursor.getColumnIndex(COURSE_ID));
			
			String commonData = cursor.getString(cursor.getColumnIndex(COMMON_DATA));
			String country = cursor.getString(cursor.getColumnIndex(COUNTRY));
			String tcVersion = cursor.getString(cursor.getColumnIndex(TC_VERSION));
			String userName = cursor.getString(cursor.getColumnIndex(USER_NAME));
			String serverURL = cursor.getString(cursor.getColumnIndex(SERVER_URL));
			
			isOK = setUserToCommonInfo(userId, userName, courseId, country, tcVersion, commonData, serverURL);
		}
		cursor.close();
			
		return isOK;
	}
	
	/**
	 * Copies the arguments into CommonInfo, then fills derived fields from the JSON profile and
	 * course objects. It returns false on any exception, but fields assigned before the failure
	 * stay set, so CommonInfo can be left partly updated.
	 */
	public static boolean setUserToCommonInfo(int userId, String userName, int courseId, String country, String tcVersion, String commonData, String serverURL) {
		boolean isOK = false;
		
		CommonInfo.userId = userId;
		CommonInfo.courseId = courseId;		
		CommonInfo.country = country;		
		CommonInfo.commonData = commonData;		
		CommonInfo.tcVersion = tcVersion;		
		CommonInfo.userName2 = userName;
		CommonInfo.serverURL = serverURL;	
		
		double creditDouble = -10000;
		
		try {
			JSONObject commonObject = new JSONObject(commonData);
			CommonInfo.userName = commonObject.getJSONObject("profile").getString("name");
			
			// A locally stored credit takes precedence over the JSON value, so credit written by
			// insertCredit survives reloading the same commonData.
			creditDouble = getCredit(userId);
			
			// -10000 means no credit is stored locally yet
			if (creditDouble == -10000)
				creditDouble = commonObject.getJSONObject("profile").getDouble("credits");
			
			CommonInfo.credits = creditDouble;
			
			CommonInfo.courseType = commonObject.getJSONObject("course").getString("type");
			// Overwrites the courseId set from the argument with the course id from the JSON.
			CommonInfo.courseId = commonObject.getJSONObject("course").getInt("id");
			CommonInfo.courseLevel = commonObject.getJSONObject("course").getString("level");
			CommonInfo.schoolCode = commonObject.getJSONObject("course").getString("school");
			// For example, school "S1", type "T" and level "L" give
			// "SchoolCode:S1,CouseType:T,CourseLevel:L".
			CommonInfo.AnalyticLabel = "SchoolCode:" + CommonInfo.schoolCode + "," + "CouseType:" + CommonInfo.courseType + "," + "CourseLevel:" + CommonInfo.courseLevel;

			getCredit(CommonInfo.userId);
			
			// For a user with no settings row, the first call inserts defaults (phone 1, mail 0)
			// and sets notificationPhone to 1. Later calls only read the stored phone flag.
			Cursor cursor = dataBase.query(SETTINGS_TABLE_NAME, new String[]{NOTIFICATION_PHONE, NOTIFICATION_MAIL}, USER_ID + " = " + userId, null, null, null, null);
			
			if (cursor.moveToFirst()) {
				CommonInfo.notificationPhone = cursor.getInt(cursor.getColumnIndex(NOTIFICATION_PHONE));
			} else {
				String sql = "INSERT INTO " + SETTINGS_TABLE_NAME + " VALUES(" +
						userId + "," +
						1 + "," +
						0 + ")";
				
				dataBase.execSQL(sql);
				
				CommonInfo.notificationPhone = 1;
			}
			cursor.close();
			
			isOK = true;
		} catch (Exception e) {
			isOK = false;
		}
			
		return isOK;
	}
	
	/**
	 * Returns the cached club list JSON with apostrophes restored. It returns "dataNotAvailable"
	 * when controlDate is set and the row is older than CommonInfo.gapTime minutes, and
	 * "dataNotFound" when there is no row or the date does not parse.
	 */
	public static String getLifeClubList(int userId, boolean controlDate) {
		try {
			Cursor cursor = dataBase.query(CLUB_TABLE_NAME, new String[]{CLUB_DATA, DATE}, USER_ID + " = " + userId, null, null, null, null);
			
			if (cursor.moveToFirst()) {
				String resultClubList = cursor.getString(cursor.getColumnIndex(CLUB_DATA));
				
				resultClubList = resultClubList.replace("\\dot\\", "'");
				String dateString = cursor.getString(cursor.getColumnIndex(DATE));
				
				try {
					// The age is rounded to whole minutes. A row stored 1,000,000 ms ago is 16.67
					// minutes old, rounded to 17. With gapTime 15 and controlDate true the data is
					// withheld; with controlDate false it is returned whatever its age.
					long gap = (new Date().getTime()) - (Long.parseLong(dateString));
					float minute = gap / (1000 * 60f);
					
					int minuteInt = Math.round(minute);
					
					if (minuteInt > CommonInfo.gapTime && controlDate)
						resultClubList = "dataNotAvailable";
					
				} catch (Exception e) {
					resultClubList = "dataNotFound";
				}
			
				cursor.close();
				return resultClubList;
			}
			cursor.close();
		} catch (Exception e) {
			
			return "dataNotFound";
		}
				
		return "dataNotFound";
	}
	
	/**
	 * Returns the raw millisecond timestamp text of the club list row without parsing it, or
	 * "dataNotFound".
	 */
	public static String getLifeClubUpdateDate(int userId) {
		String dateString = "dataNotFound";
		
		try {
			Cursor cursor = dataBase.query(CLUB_TABLE_NAME, new String[]{DATE}, USER_ID + " = " + userId, null, null, null, null);
			
			if (cursor.moveToFirst())
				dateString = cursor.getString(cursor.getColumnIndex(DATE));
		} catch (Exception e) {
			dateString = "dataNotFound";
		}
		
		return dateString;
	}
	
	/**
	 * Replaces the user's single club list row and stamps it with the current time, which
	 * getLifeClubList later ages.
	 */
	public static void insertLifeClubList(int userId, String clubData) {
		// apostrophes are stored as \dot\ so the data fits inside a quoted SQL literal
		clubData = clubData.replace("'", "\\dot\\");
		
		// Stored as decimal milliseconds text so that the readers can parse it with
		// Long.parseLong.
		String date = "" + (new Date().getTime());
		
		// The delete before the insert is what keeps one row per user; no key in the table
		// enforces it.
		String sql = "DELETE FROM " + CLUB_TABLE_NAME + " WHERE " + USER_ID + " = " + userId;
		
		dataBase.execSQL(sql);
		
		sql = "INSERT INTO " + CLUB_TABLE_NAME + " VALUES(" +
				userId + "," +
				"'" + clubData + "'," +
				"'" + date + "')";
		
		
		dataBase.execSQL(sql);
	}
	
	/**
	 * Returns the stored booking status for the user and club, or "dataNotFound" when there is
	 * none. The date is not checked, so a status never expires here.
	 */
	public static String getBookStatus(int userId, int clubId) {
		String bookStatus = "";
		
		Cursor cursor = dataBase.query(BOOK_TABLE_NAME, new String[]{BOOK_STATUS, DATE}, USER_ID + " = " + userId + " AND " + CLUB_ID + " = " + clubId, null, null, null, null);
		
		
		if (cursor.moveToFirst()) {
			bookStatus = cursor.getString(cursor.getColumnIndex(BOOK_STATUS));
			cursor.getString(cursor.getColumnIndex(DATE));
		} else {
			bookStatus = "dataNotFound";
		}
		
		return bookStatus;
	}
	
	/**
	 * Replaces the status row for this user and club. The status is bound as an argument, so it is
	 * stored without the apostrophe escaping used for the JSON payloads.
	 */
	public static void insertBookStatus(int userId, int clubId, String bookStatus) {
		String date = "" + (new Date().getTime());
		
		String sql = "DELETE FROM " + BOOK_TABLE_NAME + " WHERE " + USER_ID + " = " + userId + " AND " + CLUB_ID + " = " + clubId;
		
		dataBase.execSQL(sql);
		
		sql = "INSERT INTO " + BOOK_TABLE_NAME + " VALUES(" +
				userId + "," +
				clubId + "," +
				"'" + date + "'," +
				"?)";
		
		dataBase.execSQL(sql, new Object[]{bookStatus});
	}
	
	/**
	 * Looks up the detail by user and club id and returns it with apostrophes restored, without
	 * any age check.
	 */
	public static String getLifeClubDetail(int userId, int clubId) {
		String resultClubList = "dataNotFound";
		
		Cursor cursor = dataBase.query(CLUB2_TABLE_NAME, new String[]{CLUB_DATA, DATE}, USER_ID + " = " + userId + " AND " + CLUB_ID + " = " + clubId, null, null, null, null);
		
		if (cursor.moveToFirst()) {
			resultClubList = cursor.getString(cursor.getColumnIndex(CLUB_DATA));
			
			resultClubList = resultClubList.replace("\\dot\\", "'");
			cursor.getString(cursor.getColumnIndex(DATE));
		}
		cursor.close();
				
		return resultClubList;
	}
	
	/**
	 * Keeps one club detail per user and club id, replacing any earlier copy.
	 */
	public static void insertLifeClubDetail(int userId, int clubId, String clubData) {
		clubData = clubData.replace("'", "\\dot\\");
		String date = "" + (new Date().getTime());
		
		String sql = "DELETE FROM " + CLUB2_TABLE_NAME + " WHERE " + USER_ID + " = " + userId + " AND " + CLUB_ID + " = " + clubId;
		
		dataBase.execSQL(sql);
		
		sql = "INSERT INTO " + CLUB2_TABLE_NAME + " VALUES(" +
				userId + "," +
				clubId + "," +
				"'" + clubData + "'," +
				"'" + date + "')";
		
		dataBase.execSQL(sql);
	}
	
	/**
	 * Returns the stored credit, or -10000 when no row exists or the query throws.
	 * setUserToCommonInfo treats -10000 as a signal to use the profile value.
	 */
	public static double getCredit(int userId) {
		double returnValue = -10000;
		
		try {
			Cursor cursor = dataBase.query(CREDIT_TABLE_NAME, new String[]{CREDIT}, USER_ID + " = " + userId, null, null, null, null);
			
			if (cursor.moveToFirst()) {
				returnValue = cursor.getDouble(cursor.getColumnIndex(CREDIT));
			}
			cursor.close();
		} catch (Exception e) {
			returnValue = -10000;
		}
				
		return returnValue;
	}
	
	/**
	 * Replaces the user's credit. The double is concatenated in Java's text form, so 12.5 is
	 * written as 12.5.
	 */
	public static void insertCredit(int userId, double credit) {
		String sql = "DELETE FROM " + CREDIT_TABLE_NAME + " WHERE " + USER_ID + " = " + userId;
		
		dataBase.execSQL(sql);
		
		sql = "INSERT INTO " + CREDIT_TABLE_NAME + " VALUES(" +
				userId + "," +
				credit + ")";
		
		
		dataBase.execSQL(sql);
	}
	
	/**
	 * Applies the same freshness rules and sentinel strings as getLifeClubList, here to the news
	 * list.
	 */
	public static String getNewsList(int userId, boolean controlDate) {
		try {
			Cursor cursor = dataBase.query(NEWS_TABLE_NAME, new String[]{NEWS_DATA, DATE}, USER_ID + " = " + userId, null, null, null, null);
			
			if (cursor.moveToFirst()) {
				String resultNewsList = cursor.getString(cursor.getColumnIndex(NEWS_DATA));
				
				resultNewsList = resultNewsList.replace("\\dot\\", "'");
				String dateString = cursor.getString(cursor.getColumnIndex(DATE));
				
				try {
					long gap = (new Date().getTime()) - (Long.parseLong(dateString));
					float minute = gap / (1000 * 60f);
					
					int minuteInt = Math.round(minute);
					
					if (minuteInt > CommonInfo.gapTime && controlDate) {
						resultNewsList = "dataNotAvailable";
					}
					
				} catch (Exception e) {
					resultNewsList = "dataNotFound";
				}
			
				cursor.close();
				return resultNewsList;
			}
			cursor.close();
		} catch (Exception e) {
			return "dataNotFound";
		}
		
		return "dataNotFound";
	}
	
	/**
	 * Returns the raw stored timestamp of the news list, or "dataNotFound".
	 */
	public static String getNewsUpdateDate(int userId) {
		String dateString = "dataNotFound";
		try {
			Cursor cursor = dataBase.query(NEWS_TABLE_NAME, new String[]{DATE}, USER_ID + " = " + userId, null, null, null, null);
			if (cursor.moveToFirst()) {			
				dateString = cursor.getString(cursor.getColumnIndex(DATE));
			}
		} catch (Exception e) {
			dateString = "dataNotFound";
		}
		
		return dateString;
	}
	
	/**
	 * Replaces the user's news list and stamps it with the current time.
	 */
	public static void insertNewsList(int userId, String newsList) {
		newsList = newsList.replace("'", "\\dot\\");
		
		String date = "" + (new Date().getTime());
		
		String sql = "DELETE FROM " + NEWS_TABLE_NAME + " WHERE " + USER_ID + " = " + userId;
		
		dataBase.execSQL(sql);
		
		sql = "INSERT INTO " + NEWS_TABLE_NAME + " VALUES(" +
				userId + "," +
				"'" + newsList + "'," +
				"'" + date + "')";
		
		dataBase.execSQL(sql);
	}
	
	/**
	 * Looks up the news detail by user and news id, with no age check.
	 */
	public static String getNewsDetail(int userId, int newsId) {
		String resultNewsList = "dataNotFound";
		
		Cursor cursor = dataBase.query(NEWS2_TABLE_NAME, new String[]{NEWS_DATA, DATE}, USER_ID + " = " + userId + " AND " + NEWS_ID + " = " + newsId, null, null, null, null);
		
		if (cursor.moveToFirst()) {
			resultNewsList = cursor.getString(cursor.getColumnIndex(NEWS_DATA));
			
			resultNewsList = resultNewsList.replace("\\dot\\", "'");
			cursor.getString(cursor.getColumnIndex(DATE));
		}
		cursor.close();
				
		return resultNewsList;
	}
	
	/**
	 * Keeps one detail row per user and news id.
	 */
	public static void insertNewsDetail(int userId, int newsId, String newsList) {
		newsList = newsList.replace("'", "\\dot\\");
		String date = "" + (new Date().getTime());
		
		String sql = "DELETE FROM " + NEWS2_TABLE_NAME + " WHERE " + USER_ID + " = " + userId + " AND " + NEWS_ID + " = " + newsId;
		
		dataBase.execSQL(sql);
		
		sql = "INSERT INTO " + NEWS2_TABLE_NAME + " VALUES(" +
				userId + "," +
				newsId + "," +
				"'" + newsList + "'," +
				"'" + date + "')";
		
		dataBase.execSQL(sql);
	}
	
	/**
	 * Unlike the string readers, this wraps the payload together with its timestamp. Fresh data,
	 * and stale data when controlDate is false, come back as the JSON plus the stored time. Stale
	 * data with controlDate true becomes "dataNotAvailable", still paired with the time.
	 */
	public static MediaList getMediaList(int userId, boolean controlDate) {
		try {
			Cursor cursor = dataBase.query(MEDIA_TABLE_NAME, new String[]{MEDIA_DATA, DATE}, USER_ID + " = " + userId, null, null, null, null);
			
			// The default result when the user has no media row.
			MediaList mediaList = new MediaList("dataNotFound");
			
			if (cursor.moveToFirst()) {
				String resultMediaList = cursor.getString(cursor.getColumnIndex(MEDIA_DATA));
				
				resultMediaList = resultMediaList.replace("\\dot\\", "'");
				String dateString = cursor.getString(cursor.getColumnIndex(DATE));
				
				try {
					long gap = (new Date().getTime()) - (Long.parseLong(dateString));
					float minute = gap / (1000 * 60f);
					
					int minuteInt = Math.round(minute);
					
					if (minuteInt > CommonInfo.gapTime) {
						if (controlDate)
							mediaList = new MediaList("dataNotAvailable", Long.parseLong(dateString));
						else
							mediaList = new MediaList(resultMediaList, Long.parseLong(dateString));
					} else {
						mediaList = new MediaList(resultMediaList, Long.parseLong(dateString));
					}
					
				} catch (Exception e) {
					// If the age calculation fails, the time is still attached when it parses;
					// otherwise the result is a bare "dataNotFound".
					try {
						mediaList = new MediaList("dataNotFound", Long.parseLong(dateString));
					} catch (Exception e2) {
						mediaList = new MediaList("dataNotFound");
					}

				}
			}
			cursor.close();
			
			return mediaList;
		} catch (Exception e) {
			return new MediaList("dataNotFound");
		}
	}
	
	/**
	 * Returns the raw stored timestamp of the media list, or "dataNotFound".
	 */
	public static String getMediaUpdateDate(int userId) {
		String dateString = "dataNotFound";
		
		try {
			Cursor cursor = dataBase.query(MEDIA_TABLE_NAME, new String[]{DATE}, USER_ID + " = " + userId, null, null, null, null);
			
			if (cursor.moveToFirst()) {			
				dateString = cursor.getString(cursor.getColumnIndex(DATE));
			}
		} catch (Exception e) {
			dateString = "dataNotFound";
		}
		
		return dateString;
	}
	
	/**
	 * Replaces the user's media list and stamps it with the current time.
	 */
	public static void insertMediaList(int userId, String mediaList) {
		mediaList = mediaList.replace("'", "\\dot\\");
		
		String date = "" + (new Date().getTime());
		
		String sql = "DELETE FROM " + MEDIA_TABLE_NAME + " WHERE " + USER_ID + " = " + userId;
		
		dataBase.execSQL(sql);

		sql = "INSERT INTO " + MEDIA_TABLE_NAME + " VALUES(" +
				userId + "," +
				"'" + mediaList + "'," +
				"'" + date + "')";
				
		dataBase.execSQL(sql);
	}
	
	/**
	 * Type and tag are bound as arguments, so they need no escaping. No age check is applied to
	 * detail rows.
	 */
	public static String getMediaDetail(int userId, String mediaType, String mediaTag) {
		String resultMediaList = "dataNotFound";
		
		Cursor cursor = dataBase.query(MEDIA2_TABLE_NAME, new String[]{MEDIA_DATA, DATE}, USER_ID + " = " + userId + " AND " + MEDIA_TYPE + " = ? AND " + MEDIA_TAG + " = ?", new String[]{String.valueOf(mediaType), String.valueOf(mediaTag)}, null, null, null);
		
		if (cursor.moveToFirst()) {
			resultMediaList = cursor.getString(cursor.getColumnIndex(MEDIA_DATA));
			
			resultMediaList = resultMediaList.replace("\\dot\\", "'");
			cursor.getString(cursor.getColumnIndex(DATE));
		}
		cursor.close();
				
		return resultMediaList;
	}
	
	/**
	 * The delete and the insert bind the same type and tag, so exactly the matching entry is
	 * replaced. Only mediaData is escaped and written inline.
	 */
	public static void insertMediaDetail(int userId, String mediaType, String mediaTag, String mediaData) {
		mediaData = mediaData.replace("'", "\\dot\\");
		String date = "" + (new Date().getTime());
		
		String sql = "DELETE FROM " + MEDIA2_TABLE_NAME + " WHERE " + USER_ID + " = " + userId + " AND " + MEDIA_TYPE + " = ?"
				+ " AND " + MEDIA_TAG + " = ?";
		
		dataBase.execSQL(sql, new Object[]{String.valueOf(mediaType), String.valueOf(mediaTag)});
		
		sql = "INSERT INTO " + MEDIA2_TABLE_NAME + " VALUES(" +
				userId + "," +
				"?," +
				"?," +
				"'" + mediaData + "'," +
				"'" + date + "')";
		
		dataBase.execSQL(sql, new Object[]{String.valueOf(mediaType), String.valueOf(mediaTag)});
	}
	
	/**
	 * Applies the same freshness rules and sentinel strings as getLifeClubList, here to the class
	 * list.
	 */
	public static String getClassList(int userId, boolean controlDate) {
		try {
			Cursor cursor = dataBase.query(CLASS_TABLE_NAME, new String[]{CLASS_DATA, DATE}, USER_ID + " = " + userId, null, null, null, null);
			
			if (cursor.moveToFirst()) {
				String resultClassList = cursor.getString(cursor.getColumnIndex(CLASS_DATA));
				
				resultClassList = resultClassList.replace("\\dot\\", "'");
				String dateString = cursor.getString(cursor.getColumnIndex(DATE));
				
				try {
					long gap = (new Date().getTime()) - (Long.parseLong(dateString));
					float minute = gap / (1000 * 60f);
					
					int minuteInt = Math.round(minute);
					
					if (minuteInt > CommonInfo.gapTime && controlDate) {
						resultClassList = "dataNotAvailable";
					}
					
				} catch (Exception e) {
					resultClassList = "dataNotFound";
				}
			
				cursor.close();
				return resultClassList;
			}
			cursor.close();
		} catch (Exception e) {
			return "dataNotFound";
		}
		
		return "dataNotFound";
	}
	
	/**
	 * Replaces the user's class list and stamps it with the current time.
	 */
	public static void insertClassList(int userId, String classList) {
		classList = classList.replace("'", "\\dot\\");
		
		String date = "" + (new Date().getTime());
		
		String sql = "DELETE FROM " + CLASS_TABLE_NAME + " WHERE " + USER_ID + " = " + userId;
		
		dataBase.execSQL(sql);
		
		sql = "INSERT INTO " + CLASS_TABLE_NAME + " VALUES(" +
				userId + "," +
				"'" + classList + "'," +
				"'" + date + "')";
		
		dataBase.execSQL(sql);
	}
	
	/**
	 * Unlike the other detail readers, this applies the gapTime check when controlDate is set. A
	 * date that does not parse yields "dataNotFound".
	 */
	public static String getClassDetail(int userId, int lessonId, boolean controlDate) {
		String resultClassList = "dataNotFound";
		
		Cursor cursor = dataBase.query(CLASS2_TABLE_NAME, new String[]{CLASS_DATA, DATE}, USER_ID + " = " + userId + " AND " + LESSON_ID + " = " + lessonId, null, null, null, null);
		
		if (cursor.moveToFirst()) {
			resultClassList = cursor.getString(cursor.getColumnIndex(CLASS_DATA));
			
			resultClassList = resultClassList.replace("\\dot\\", "'");
			String dateString = cursor.getString(cursor.getColumnIndex(DATE));
			
			try {
				long gap = (new Date().getTime()) - (Long.parseLong(dateString));
				float minute = gap / (1000 * 60f);
				
				int minuteInt = Math.round(minute);
				
				if (minuteInt > CommonInfo.gapTime && controlDate) {
					resultClassList = "dataNotAvailable";
				}
				
			} catch (Exception e) {
				resultClassList = "dataNotFound";
			}
		}
		cursor.close();
				
		return resultClassList;
	}
	
	/**
	 * Keeps one class detail row per user and lesson id.
	 */
	public static void insertClassDetail(int userId, int lessonId, String classData) {
		classData = classData.replace("'", "\\dot\\");
		
		String date = "" + (new Date().getTime());
		
		String sql = "DELETE FROM " + CLASS2_TABLE_NAME + " WHERE " + USER_ID + " = " + userId + " AND " + LESSON_ID + " = " + lessonId;
		
		dataBase.execSQL(sql);
		
		sql = "INSERT INTO " + CLASS2_TABLE_NAME + " VALUES(" +
				userId + "," +
				lessonId + "," +
				"'" + classData + "'," +
				"'" + date + "')";
		
		
		dataBase.execSQL(sql);
	}
	
	/**
	 * Looks up the terms by version and the current CommonInfo.languageString.
	 * insertTermsAndConditions keeps only one row, so any other version or language returns
	 * "dataNotFound".
	 */
	public static String getTermsAndConditions(String version) {
		String result = "";
		
		Cursor cursor = dataBase.query(TC_TABLE_NAME, new String[]{TC_DATA}, TC_VERSION + " = ?" + " AND " + COUNTRY + " = ?", new String[]{String.valueOf(version), String.valueOf(CommonInfo.languageString)}, null, null, null);
		
		if (cursor.moveToFirst())
			result = cursor.getString(cursor.getColumnIndex(TC_DATA));
		else
			return "dataNotFound";
		
		result = result.replace("\\dot\\", "'");
		
		return result;
	}
	
	/**
	 * Deletes every stored terms row first, so only the latest language and version remain. The
	 * language and version are bound in that order to match the country and version columns.
	 */
	public static void insertTermsAndConditions(String tcData, String version) {
		tcData = tcData.replace("'", "\\dot\\");
		
		String sql = "DELETE FROM " + TC_TABLE_NAME;
		
		dataBase.execSQL(sql);
		
		sql = "INSERT INTO " + TC_TABLE_NAME + " VALUES(" +
				"'" + tcData + "'," +
				"?," +
				"?)";		
		
		dataBase.execSQL(sql, new Object[]{String.valueOf(CommonInfo.languageString), String.valueOf(version)});
	}
	
	/**
	 * Replaces the user's settings row and mirrors the phone flag into
	 * CommonInfo.notificationPhone, so later reads need no query.
	 */
	public static void insertSettings(int userId, int phoneNotification, int mailNotification) {
		String sql = "DELETE FROM " + SETTINGS_TABLE_NAME + " WHERE " + USER_ID + " = " + userId;
		
		dataBase.execSQL(sql);
		
		sql = "INSERT INTO " + SETTINGS_TABLE_NAME + " VALUES(" +
				userId + "," +
				phoneNotification + "," +
				0 + ")";
		
		dataBase.execSQL(sql);
		
		
		CommonInfo.notificationPhone = phoneNotification;
	}
	
	/**
	 * Returns the stored phone flag, or 0 when the user has no settings row.
	 */
	public static int getPhoneSettings(int userId) {
		int returnValue = 0;
		
		Cursor cursor = dataBase.query(SETTINGS_TABLE_NAME, new String[]{NOTIFICATION_PHONE}, USER_ID + " = " + userId, null, null, null, null);
		
		if (cursor.moveToFirst())
			returnValue = cursor.getInt(cursor.getColumnIndex(NOTIFICATION_PHONE));
		
		return returnValue;
	}
	
	/**
	 * Returns the club, class and news entries in that order, or three empty strings when no row
	 * exists or the query throws.
	 */
	public static String[] getNewData(int userId) {
		try {

			Cursor cursor = dataBase.query(NOTIFICATION_TABLE_NAME, new String[]{NEW_CLUB_DATA, NEW_CLASS_DATA, NEW_NEWS_DATA}, USER_ID + " = " + userId, null, null, null, null);
			
			if (cursor.moveToFirst()) {
				String clubData = cursor.getString(cursor.getColumnIndex(NEW_CLUB_DATA));
				String classData = cursor.getString(cursor.getColumnIndex(NEW_CLASS_DATA));
				String newsData = cursor.getString(cursor.getColumnIndex(NEW_NEWS_DATA));
				
				return new String[] {clubData, classData, newsData};
			} else {
				return new String[] {"", "", ""};
			}
		} catch (Exception e) {
			return new String[] {"", "", ""};
		}
	}
	
	/**
	 * Escapes the apostrophes in each payload and replaces the user's single notification row.
	 */
	public static void insertNewData(int userId, String newClubData, String newClassData, String newNewsData) {
		newClubData = newClubData.replace("'", "\\dot\\");
		newClassData = newClassData.replace("'", "\\dot\\");
		newNewsData = newNewsData.replace("'", "\\dot\\");
		
		String sql = "DELETE FROM " + NOTIFICATION_TABLE_NAME + " WHERE " + USER_ID + " = " + userId;
		
		dataBase.execSQL(sql);
		
		sql = "INSERT INTO " + NOTIFICATION_TABLE_NAME + " VALUES(" +
				userId + "," +
				"'" + newClubData + "'," +
				"'" + newClassData + "'," +
				"'" + newNewsData + "')";	
		
		dataBase.execSQL(sql);
	}
	
	/**
	 * Removes the user's notification row, after which getNewData returns empty strings.
	 */
	public static void removeNewData(int userId) {
		String sql = "DELETE FROM " + NOTIFICATION_TABLE_NAME + " WHERE " + USER_ID + " = " + userId;
		
		
		dataBase.execSQL(sql);
	}
	
	/**
	 * Empties every table, terms and settings included, and leaves the schema in place. The next
	 * setUserToCommonInfo call recreates default settings for its user.
	 */
	public static void removeAllData() {
		String sql = "DELETE FROM " + USER_TABLE_NAME;
		
		dataBase.execSQL(sql);
		
		sql = "DELETE FROM " + NEWS_TABLE_NAME;
		
		dataBase.execSQL(sql);
		
		sql = "DELETE FROM " + NEWS2_TABLE_NAME;
		
		dataBase.execSQL(sql);
		
		sql = "DELETE FROM " + MEDIA_TABLE_NAME;
		
		dataBase.execSQL(sql);
		
		sql = "DELETE FROM " + MEDIA2_TABLE_NAME;
		
		dataBase.execSQL(sql);
		
		sql = "DELETE FROM " + CLUB_TABLE_NAME;
		
		dataBase.execSQL(sql);
		
		sql = "DELETE FROM " + BOOK_TABLE_NAME;
		
		dataBase.execSQL(sql);
		
		sql = "DELETE FROM " + CLUB2_TABLE_NAME;
		
		dataBase.execSQL(sql);
		
		sql = "DELETE FROM " + CREDIT_TABLE_NAME;
		
		dataBase.execSQL(sql);
		
		sql = "DELETE FROM " + CLASS_TABLE_NAME;
		
		dataBase.execSQL(sql);
		
		sql = "DELETE FROM " + CLASS2_TABLE_NAME;
		
		dataBase.execSQL(sql);
		
		sql = "DELETE FROM " + TC_TABLE_NAME;
		
		dataBase.execSQL(sql);
		
		sql = "DELETE FROM " + SETTINGS_TABLE_NAME;
		
		dataBase.execSQL(sql);
		
		sql = "DELETE FROM " + NOTIFICATION_TABLE_NAME;
		
		dataBase.execSQL(sql);
	}
	
	
}
