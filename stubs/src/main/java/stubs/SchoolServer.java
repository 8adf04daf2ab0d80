// A stand-in for the school's web services, for running and testing the app here.
// It answers the app's calls on 127.0.0.1:8065 from the JSON files in stubs/data (dates there
// are relative to the start) and keeps bookings, credits, terms and read marks while it runs.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

public class SchoolServer {
	static final String BASE = "http://127.0.0.1:8065/";

	private static final String JSON = "application/json; charset=utf-8";
	private static final Map<String, String> TYPES = Map.of("png", "image/png", "wav", "audio/wav",
			"mp4", "video/mp4", "html", "text/html; charset=utf-8");
	private static final String FORGOT = "<html><head><title>Forgot password</title></head><body>"
			+ "<h3>Forgot your password?</h3><p>Please ask the front desk of your school to send you a new one.</p>"
			+ "</body></html>";

	private static HttpServer server;
	private static SchoolData data;

	/**
	 * Binds 127.0.0.1:8065 with fresh state from the data files; a running server is stopped first.
	 */
	public static synchronized void start() {
		stop();
		File dir = new File(System.getProperty("stubs.data", "stubs/data")).getAbsoluteFile();
		File files = new File(dir.getParentFile(), "files");
		SchoolData d = new SchoolData(dir);
		try {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8065), 0);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		server.createContext("/", ex -> handle(ex, d, files));
		server.start();
		data = d;
	}

	public static synchronized void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	/**
	 * Changes the version reply of the running server (the app itself is version 2).
	 */
	public static synchronized void setVersion(int lastSupported, int versionId) {
		data.setVersion(lastSupported, versionId);
	}

	public static void main(String[] args) throws InterruptedException {
		start();
		System.out.println("School server on " + BASE);
		new CountDownLatch(1).await();
	}

	private static void handle(HttpExchange ex, SchoolData d, File files) throws IOException {
		try {
			ex.getRequestBody().readAllBytes();
			// not getRawPath(): a path starting "//" would parse as an authority
			String uri = ex.getRequestURI().toString();
			int at = uri.indexOf('?');
			String path = (at < 0 ? uri : uri.substring(0, at)).replaceAll("/{2,}", "/");
			List<String> seg = new ArrayList<String>();
			for (String s : path.split("/"))
				if (!s.isEmpty())
					seg.add(URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8));
			if (seg.size() == 2 && seg.get(0).equals("files")) {
				file(ex, files, seg.get(1));
			} else if (seg.size() == 1 && seg.get(0).equals("ForgotPassword")) {
				send(ex, TYPES.get("html"), FORGOT.getBytes(StandardCharsets.UTF_8));
			} else {
				JSONObject reply;
				synchronized (d) {
					try {
						reply = route(d, ex.getRequestMethod(), seg, query(at < 0 ? null : uri.substring(at + 1)));
					} catch (Exception e) {
						reply = SchoolData.refusal("BadRequest");
					}
				}
				send(ex, JSON, reply.toString().getBytes(StandardCharsets.UTF_8));
			}
		} finally {
			ex.close();
		}
	}

	private static JSONObject route(SchoolData d, String method, List<String> s, Map<String, String> q)
			throws Exception {
		int n = s.size();
		boolean get = method.equals("GET");
		int sid = (int) digits(q.get("studentid"), -1);
		int contact = (int) digits(q.get("contactid"), -1);
		long from = digits(q.get("datefrom"), Long.MIN_VALUE);
		long to = digits(q.get("dateto"), Long.MAX_VALUE);
		String call = n == 0 ? "" : n == 1 ? s.get(0) : s.get(0) + "/" + s.get(1);
		switch (call) {
			case "Position":
				if (get)
					return new JSONObject().put("dc", "Boston");
				break;
			case "VersionService.svc/Version":
				if (get && n == 2)
					return d.version();
				break;
			case "AuthService.svc/Login":
				if (get && n == 4)
					return d.login(s.get(2), s.get(3));
				break;
			case "StudentService.svc/Students":
				if (get && n == 3)
					return d.student((int) digits(s.get(2), -1));
				break;
			case "TermsService.svc/TermsAndConditions":
				if (get && n == 3)
					return d.terms(s.get(2));
				if (method.equals("PUT") && n == 3)
					return d.acceptTerms(s.get(2), sid);
				break;
			case "NotificationService.svc/Notifications":
				if (get && n == 2)
					return d.counts(sid);
				if (method.equals("DELETE") && n == 2)
					return d.clearCounts(sid);
				break;
			case "NotificationService.svc/NewItems":
				if (get && n == 2)
					return d.newItems(sid);
				break;
			case "ClassService.svc/ClassReports":
				if (get && n == 2 && q.containsKey("lessonids"))
					return d.markRead(q.get("lessonids"));
				if (get && n == 2)
					return d.reports(sid, from, to, (int) digits(q.get("maxclassreports"), -1));
				if (get && n == 3)
					return d.report((int) digits(s.get(2), -1));
				break;
			case "LifeClubService.svc/LifeClubs":
				if (get && n == 2)
					return d.clubs(sid, q.getOrDefault("status", "").trim(), from, to);
				if (get && n == 3)
					return d.club((int) digits(s.get(2), -1), sid);
				if (n == 5 && (method.equals("POST") || method.equals("DELETE")))
					return d.booking((int) digits(s.get(2), -1), (int) digits(s.get(3), -1), s.get(4),
							method.equals("POST"));
				break;
			case "NewsService.svc/News":
				if (get && n == 2)
					return d.news(from, to, (int) digits(q.get("maxnews"), -1));
				if (get && n == 3)
					return d.newsItem((int) digits(s.get(2), -1));
				break;
			case "MediaService.svc/LatestAlbums":
				if (get && n == 2)
					return d.albums(contact, q.get("lastvisitdate"));
				break;
			case "MediaService.svc/LatestMedia":
				if (get && n == 2)
					return d.latestMedia(contact, (int) digits(q.get("start"), 0), (int) digits(q.get("max"), -1));
				break;
			case "MediaService.svc/ClassroomAlbum":
			case "MediaService.svc/DigitalProjectWorkAlbum":
				if (get && n == 2) {
					boolean project = s.get(1).startsWith("Digital");
					int group = (int) digits(q.get("groupid"), -1);
					return d.album(contact, a -> a.optInt("ActivityTypeId") == 1
							&& (a.optInt("SubActivityTypeId") == 4) == project && a.optInt("GroupId") == group);
				}
				break;
			case "MediaService.svc/LifeClubAlbum":
				if (get && n == 2) {
					int club = (int) digits(q.get("lifeclubid"), -1);
					return d.album(contact, a -> a.optInt("ActivityTypeId") == 2 && a.optInt("LifeClubId") == club);
				}
				break;
			case "MediaService.svc/EventAlbum":
				if (get && n == 2) {
					String title = q.getOrDefault("eventtitle", "");
					return d.album(contact, a -> a.optInt("ActivityTypeId") == 3 && a.optString("EventTitle").equals(title));
				}
				break;
		}
		return SchoolData.refusal("NotFound");
	}

	// Query keys lower-cased; values URL-decoded.
	private static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<String, String>();
		if (raw != null)
			for (String p : raw.split("&")) {
				int i = p.indexOf('=');
				String k = i < 0 ? p : p.substring(0, i);
				String v = i < 0 ? "" : p.substring(i + 1);
				q.put(URLDecoder.decode(k, StandardCharsets.UTF_8).toLowerCase(Locale.ROOT),
						URLDecoder.decode(v, StandardCharsets.UTF_8));
			}
		return q;
	}

	// The leading digits of a value ("1700000000000+0100" gives 1700000000000), else dflt.
	static long digits(String value, long dflt) {
		if (value == null)
			return dflt;
		value = value.trim();
		int i = 0;
		while (i < value.length() && i < 18 && Character.isDigit(value.charAt(i)))
			i++;
		return i == 0 ? dflt : Long.parseLong(value.substring(0, i));
	}

	private static void file(HttpExchange ex, File dir, String name) throws IOException {
		File f = new File(dir, name);
		String ext = name.substring(name.lastIndexOf('.') + 1);
		if (!name.matches("[\\w-]+\\.\\w+") || !f.isFile())
			send(ex, JSON, SchoolData.refusal("NotFound").toString().getBytes(StandardCharsets.UTF_8));
		else
			send(ex, TYPES.getOrDefault(ext, "application/octet-stream"), Files.readAllBytes(f.toPath()));
	}

	private static void send(HttpExchange ex, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(200, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}
