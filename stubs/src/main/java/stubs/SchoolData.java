// The school's data for SchoolServer: loaded from stubs/data at the start, changed by the calls.
package stubs;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

class SchoolData {
	private static final long HOUR = 3600000L;
	private static final long DAY = 24 * HOUR;
	// FeaturedMedia.Date: the app parses the part before "T" as yyyy-MM-dd
	private static final DateTimeFormatter MEDIA_DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");

	private final ZoneId zone = ZoneId.systemDefault();
	private final LocalDate today = LocalDate.now(zone);
	private final JSONObject version;
	private final String termsVersion;
	private final JSONObject termsTexts;
	private final List<JSONObject> students, reports, clubs, news, albums;
	// per student: when the notification counts were last cleared
	private final Map<Integer, Long> cleared = new HashMap<Integer, Long>();

	SchoolData(File dir) {
		try {
			JSONObject school = new JSONObject(read(dir, "school.json"));
			version = school.getJSONObject("version");
			JSONObject terms = school.getJSONObject("terms");
			termsVersion = terms.getString("current");
			termsTexts = terms.getJSONObject("versions");
			students = list(read(dir, "students.json"));
			reports = dated(list(read(dir, "classes.json")));
			clubs = dated(list(read(dir, "clubs.json")));
			news = dated(list(read(dir, "news.json")));
			albums = list(read(dir, "media.json"));
			for (JSONObject c : clubs)
				if (c.optJSONObject("status") == null)
					c.put("status", new JSONObject());
			// each album holds its media newest first; the album's time is its newest one's
			for (JSONObject a : albums) {
				List<JSONObject> media = sorted(dated(list(a.getJSONArray("media").toString())), true);
				a.put("media", new JSONArray(media));
				a.put("t", media.get(0).getLong("t"));
			}
		} catch (IOException | JSONException e) {
			throw new IllegalStateException("Cannot load the school data from " + dir, e);
		}
	}

	void setVersion(int lastSupported, int versionId) {
		try {
			version.put("LastSupportedVersion", lastSupported).put("VersionId", versionId);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	JSONObject version() {
		return version;
	}

	JSONObject login(String user, String password) throws JSONException {
		for (JSONObject s : students)
			if (s.optString("user").equals(user) && s.optString("password").equals(password))
				return profile(s);
		// the app reads "tc" of every login reply before it looks at "successful"
		return refusal("InvalidCredentials").put("tc", new JSONObject().put("accepted", false).put("ver", termsVersion));
	}

	JSONObject student(int sid) throws JSONException {
		JSONObject s = find(students, "sid", sid);
		return s == null ? refusal("StudentNotFound") : profile(s);
	}

	JSONObject terms(String ver) throws JSONException {
		return termsTexts.has(ver) ? new JSONObject().put("tc", termsTexts.getString(ver)) : refusal("TermsNotFound");
	}

	JSONObject acceptTerms(String ver, int sid) throws JSONException {
		JSONObject s = find(students, "sid", sid);
		if (s == null || !termsTexts.has(ver))
			return refusal(s == null ? "StudentNotFound" : "TermsNotFound");
		s.put("terms", ver);
		return ok();
	}

	/**
	 * cr: unread reports of the last 14 days since the last clear; lc: clubs the student can book
	 * (or be told about) that came within 14 days of starting since the last clear.
	 */
	JSONObject counts(int sid) throws JSONException {
		long now = now();
		long since = cleared.getOrDefault(sid, 0L);
		int cr = pick(reports, Math.max(since, now - 14 * DAY) + 1, now, r -> r.optInt("sid") == sid && !r.optBoolean("read")).size();
		int lc = pick(clubs, Math.max(since + 14 * DAY, now) + 1, now + 14 * DAY,
				c -> status(c, sid).matches("Bookable|None|CouldNotify")).size();
		return ok().put("cr", cr).put("lc", lc);
	}

	JSONObject clearCounts(int sid) throws JSONException {
		cleared.put(sid, now());
		return ok();
	}

	/**
	 * Unread reports and news of the last 14 days and clubs of the next 14 days.
	 */
	JSONObject newItems(int sid) throws JSONException {
		long now = now();
		JSONArray classes = new JSONArray(), lcs = new JSONArray(), items = new JSONArray();
		for (JSONObject r : sorted(pick(reports, now - 14 * DAY, now, r -> r.optInt("sid") == sid && !r.optBoolean("read")), true))
			classes.put(new JSONObject().put("lid", r.getInt("lid")).put("name", r.getString("name")).put("date", date(r)));
		for (JSONObject c : sorted(pick(clubs, now + 1, now + 14 * DAY, c -> !status(c, sid).equals("Attended")), false))
			lcs.put(new JSONObject().put("id", c.getInt("id")).put("title", c.getString("title")).put("date", date(c)));
		for (JSONObject n : sorted(pick(news, now - 14 * DAY, now, n -> true), true))
			items.put(new JSONObject().put("id", n.getInt("id")).put("title", n.getString("title")).put("date", date(n)));
		return ok().put("classes", classes).put("lifeclubs", lcs).put("news", items);
	}

	JSONObject reports(int sid, long from, long to, int max) throws JSONException {
		JSONArray out = new JSONArray();
		for (JSONObject r : limit(sorted(pick(reports, from, to, r -> r.optInt("sid") == sid), true), max)) {
			JSONArray first = new JSONArray();
			JSONArray homework = r.optJSONArray("homework");
			if (homework != null && homework.length() > 0)
				first.put(copy(homework.getJSONObject(0), "Detail", "HomeworkType"));
			out.put(copy(r, "lid", "name", "type", "number", "coverimg", "attendancestatus", "homeworkstatus")
					.put("date", date(r)).put("firsthomework", first));
		}
		return ok().put("reports", out);
	}

	JSONObject markRead(String lessonIds) throws JSONException {
		for (String id : lessonIds.split(",")) {
			JSONObject r = find(reports, "lid", (int) SchoolServer.digits(id, -1));
			if (r != null)
				r.put("read", true);
		}
		return ok();
	}

	JSONObject report(int lid) throws JSONException {
		JSONObject r = find(reports, "lid", lid);
		if (r == null)
			return refusal("ClassReportNotFound");
		JSONObject o = copy(r, "type", "name", "coverimg", "number", "attendancestatus", "homeworkstatus")
				.put("successful", true).put("date", date(r));
		for (String k : new String[] {"homework", "onlineactivities", "onlinegames", "onlinelessons"})
			o.put(k, array(r, k));
		if (r.optString("type").equals("LC"))
			o.put("lifeclub", r.getJSONObject("lifeclub"));
		else
			o.put("coveredinclass", array(r, "coveredinclass"));
		return o;
	}

	/**
	 * status "": the clubs the student has not attended; any other: the clubs in that status.
	 * Newest first, as the app lists them (Home reverses them for its carousel).
	 */
	JSONObject clubs(int sid, String status, long from, long to) throws JSONException {
		JSONArray out = new JSONArray();
		for (JSONObject c : sorted(pick(clubs, from, to,
				c -> status.isEmpty() ? !status(c, sid).equals("Attended") : status(c, sid).equals(status)), true))
			out.put(club(c, sid));
		return ok().put("lcs", out);
	}

	JSONObject club(int id, int sid) throws JSONException {
		JSONObject c = find(clubs, "id", id);
		return c == null ? refusal("LifeClubNotFound") : ok().put("lc", club(c, sid));
	}

	/**
	 * Book (add) or cancel a place, or ask (add) or stop asking to be notified.
	 */
	JSONObject booking(int id, int sid, String action, boolean add) throws JSONException {
		JSONObject c = find(clubs, "id", id);
		JSONObject s = find(students, "sid", sid);
		if (c == null || s == null)
			return refusal(c == null ? "LifeClubNotFound" : "StudentNotFound");
		String status = status(c, sid);
		boolean booked = status.equals("Joined") || status.equals("Waiting");
		double credits = s.getDouble("credits");
		double cost = c.getDouble("cost");
		int spots = c.getInt("spots");
		if (action.equals("Notify")) {
			status = add ? "Notified" : "CouldNotify";
		} else if (!action.equals("Book")) {
			return refusal("NotFound");
		} else if (add) {
			if (booked)
				return refusal("AddStudentDuplicateError");
			if (cost > credits)
				return refusal("InSufficientCredits").put("credits", credits);
			credits -= cost;
			status = spots > 0 ? "Joined" : "Waiting";
			c.put("spots", Math.max(spots - 1, 0));
		} else {
			if (!booked)
				return refusal("LifeClubCannotUnbookStudentIsNotBooked");
			if (c.getLong("t") - now() < 48 * HOUR)
				return refusal("LifeClubCannotCancelLessThan48HoursPrior");
			credits += cost;
			if (status.equals("Joined"))
				c.put("spots", spots + 1);
			status = "Bookable";
		}
		s.put("credits", credits);
		c.getJSONObject("status").put(String.valueOf(sid), status);
		return ok().put("status", status).put("credits", credits);
	}

	JSONObject news(long from, long to, int max) throws JSONException {
		JSONArray out = new JSONArray();
		for (JSONObject n : limit(sorted(pick(news, from, to, n -> true), true), max))
			out.put(newsItem(n).put("id", n.getInt("id")));
		return ok().put("news", out);
	}

	JSONObject newsItem(int id) throws JSONException {
		JSONObject n = find(news, "id", id);
		return n == null ? refusal("NewsNotFound") : ok().put("item", newsItem(n));
	}

	/**
	 * The student's albums, newest first; lastVisitDate (yyyy-MM-dd or epoch ms) counts the
	 * media added since.
	 */
	JSONObject albums(int sid, String lastVisit) throws JSONException {
		long since = lastVisit != null && lastVisit.matches("\\d{4}-\\d{2}-\\d{2}.*")
				? LocalDate.parse(lastVisit.substring(0, 10)).atStartOfDay(zone).toInstant().toEpochMilli()
				: SchoolServer.digits(lastVisit, 0);
		JSONArray out = new JSONArray();
		for (JSONObject a : sorted(pick(albums, Long.MIN_VALUE, Long.MAX_VALUE, a -> a.optInt("sid") == sid), true)) {
			JSONArray media = a.getJSONArray("media");
			JSONObject first = media.getJSONObject(0);
			JSONObject featured = new JSONObject()
					.put("Date", MEDIA_DATE.format(LocalDateTime.ofInstant(Instant.ofEpochMilli(first.getLong("t")), zone)))
					.put("MediaId", first.getInt("MediaId")).put("ThumbnailUrl", thumbnail(first));
			for (String k : new String[] {"ActivityTypeId", "SubActivityTypeId", "GroupId", "LifeClubId"})
				featured.put(k, a.optInt(k));
			for (String k : new String[] {"CourseTypeName", "CourseTypeLevelName", "ActivityTypeName", "LifeClubName", "EventTitle"})
				featured.put(k, a.optString(k));
			JSONArray thumbnails = new JSONArray();
			int added = 0;
			for (int i = 0; i < media.length(); i++) {
				if (i < 4)
					thumbnails.put(new JSONObject().put("SmallUrl", thumbnail(media.getJSONObject(i))));
				if (media.getJSONObject(i).getLong("t") > since)
					added++;
			}
			out.put(new JSONObject().put("FeaturedMedia", featured).put("Thumbnails", thumbnails)
					.put("NumberOfMedia", media.length()).put("NumberOfMediaSinceLastVisitDate", added));
		}
		return new JSONObject().put("Albums", out);
	}

	JSONObject latestMedia(int sid, int start, int max) throws JSONException {
		List<JSONObject> all = new ArrayList<JSONObject>();
		for (JSONObject a : albums)
			if (a.optInt("sid") == sid)
				all.addAll(list(a.getJSONArray("media").toString()));
		all = sorted(all, true);
		return mediaList(limit(all.subList(Math.min(start, all.size()), all.size()), max));
	}

	JSONObject album(int sid, Predicate<JSONObject> which) throws JSONException {
		for (JSONObject a : albums)
			if (a.optInt("sid") == sid && which.test(a))
				return mediaList(list(a.getJSONArray("media").toString()));
		return refusal("AlbumNotFound");
	}

	static JSONObject refusal(String code) {
		return new JSONObject(Map.of("successful", false, "error", Map.of("code", code)));
	}

	private JSONObject profile(JSONObject s) throws JSONException {
		JSONArray linked = new JSONArray();
		String parent = s.optString("parent");
		for (JSONObject o : students)
			if (o != s && !parent.isEmpty() && o.optString("parent").equals(parent))
				linked.put(new JSONObject().put("name", o.getString("name")).put("sid", o.getInt("sid")));
		return ok().put("sid", s.getInt("sid"))
				.put("tc", new JSONObject().put("accepted", termsVersion.equals(s.optString("terms"))).put("ver", termsVersion))
				.put("course", s.getJSONObject("course"))
				.put("profile", new JSONObject().put("name", s.getString("name")).put("country", s.getString("country"))
						.put("credits", s.getDouble("credits")).put("linkedstudents", linked))
				.put("notifications", new JSONObject());
	}

	private JSONObject club(JSONObject c, int sid) throws JSONException {
		return copy(c, "id", "title", "abstract", "spots", "cost", "age", "teacher")
				.put("status", status(c, sid)).put("date", date(c)).put("img", file(c.opt("img")));
	}

	private static String status(JSONObject c, int sid) {
		return c.optJSONObject("status").optString(String.valueOf(sid), "Bookable");
	}

	private static JSONObject newsItem(JSONObject n) throws JSONException {
		return copy(n, "title", "content").put("date", date(n)).put("img", file(n.opt("img")));
	}

	private static JSONObject mediaList(List<JSONObject> media) throws JSONException {
		JSONArray out = new JSONArray();
		for (JSONObject m : media)
			out.put(copy(m, "MediaId", "MediaTypeId").put("Url", file(m.opt("file"))).put("ThumbnailUrl", thumbnail(m)));
		return new JSONObject().put("MediaList", out);
	}

	// a photo is its own thumbnail; audio and video name one
	private static Object thumbnail(JSONObject m) {
		return file(m.has("thumb") ? m.opt("thumb") : m.opt("file"));
	}

	private static Object file(Object name) {
		return name == null || name == JSONObject.NULL ? JSONObject.NULL : SchoolServer.BASE + "files/" + name;
	}

	private static String date(JSONObject o) {
		return String.valueOf(o.optLong("t"));
	}

	// "daysFromNow", "hour", "minute" in the files become "t", epoch ms, local time of this start
	private List<JSONObject> dated(List<JSONObject> items) throws JSONException {
		for (JSONObject o : items)
			o.put("t", today.plusDays(o.optInt("daysFromNow")).atTime(o.optInt("hour"), o.optInt("minute"))
					.atZone(zone).toInstant().toEpochMilli());
		return items;
	}

	private static List<JSONObject> pick(List<JSONObject> all, long from, long to, Predicate<JSONObject> p) {
		List<JSONObject> out = new ArrayList<JSONObject>();
		for (JSONObject o : all)
			if (o.optLong("t") >= from && o.optLong("t") <= to && p.test(o))
				out.add(o);
		return out;
	}

	private static List<JSONObject> sorted(List<JSONObject> items, boolean newestFirst) {
		Comparator<JSONObject> byTime = Comparator.comparingLong(o -> o.optLong("t"));
		items.sort(newestFirst ? byTime.reversed() : byTime);
		return items;
	}

	private static List<JSONObject> limit(List<JSONObject> items, int max) {
		return max >= 0 && items.size() > max ? items.subList(0, max) : items;
	}

	private static JSONObject find(List<JSONObject> items, String key, int id) {
		for (JSONObject o : items)
			if (o.optInt(key, Integer.MIN_VALUE) == id)
				return o;
		return null;
	}

	private static JSONObject copy(JSONObject from, String... keys) throws JSONException {
		JSONObject o = new JSONObject();
		for (String k : keys)
			o.put(k, from.opt(k));
		return o;
	}

	private static JSONArray array(JSONObject o, String key) {
		JSONArray a = o.optJSONArray(key);
		return a == null ? new JSONArray() : a;
	}

	private static JSONObject ok() throws JSONException {
		return new JSONObject().put("successful", true);
	}

	private static long now() {
		// not System.currentTimeMillis(): under Robolectric this class may be instrumented
		return Instant.now().toEpochMilli();
	}

	private static String read(File dir, String name) throws IOException {
		return Files.readString(new File(dir, name).toPath());
	}

	private static List<JSONObject> list(String json) throws JSONException {
		JSONArray a = new JSONArray(json);
		List<JSONObject> out = new ArrayList<JSONObject>();
		for (int i = 0; i < a.length(); i++)
			out.add(a.getJSONObject(i));
		return out;
	}
}
