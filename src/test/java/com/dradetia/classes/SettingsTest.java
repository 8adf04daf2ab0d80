/*
 * Tests the settings menu on each main screen, logging out, the phone notification switch, the
 * terms page, the new-item panel, the background notification service, closing the app with back,
 * a view flipper, and the version check and failures when switching student. Each test signs in
 * through the phone and then waits on conditions over the screen texts and the stack.
 * serviceNotifies() starts a new phone, shifts the default time zone and starts the service on its
 * own. restoreClock() puts back the JVM-wide time zone and the check gap that tests change.
 */
package com.dradetia.classes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

import stubs.SchoolServer;

public class SettingsTest extends AppTest {
	/**
	 * SCREENS[k] and IDS[k] describe the same screen, in menu-strip order, so next(k) goes from
	 * screen k to screen k + 1.
	 */
	private static final Class<?>[] SCREENS = {Home.class, MyClass.class, LifeClub.class, Media.class, News.class};
	// nav strip, settings button, new-item count of each screen
	private static final int[][] IDS = {
			{R.id.home_nav_container, R.id.home_settings, R.id.home_notifications},
			{R.id.class_nav_container, R.id.class_settings, R.id.class_notifications},
			{R.id.club_nav_container, R.id.club_settings, R.id.club_notifications},
			{R.id.media_nav_container, R.id.media_settings, R.id.media_notifications},
			{R.id.news_nav_container, R.id.news_settings, R.id.news_notifications}};
	/**
	 * Both values are captured when the test object is built and restored after each test. Both
	 * are static for the whole JVM, so a change would otherwise carry into later tests.
	 */
	private final TimeZone zone = TimeZone.getDefault();
	private final int gap = CommonInfo.checkNewDataGap;

	@After
	public void restoreClock() {
		TimeZone.setDefault(zone);
		CommonInfo.checkNewDataGap = gap;
	}

	private void signIn() {
		phone.signIn("anna.parent", "apple12");
		assertTrue(shows(0, "Anna Lee"));
	}

	/** Screen k has loaded, showing text. */
	private boolean shows(int k, String text) {
		// A screen counts as loaded only once its settings button has a click listener, on top of
		// the type and text checks; the limit is 20 seconds.
		return phone.waitFor(() -> SCREENS[k].isInstance(phone.top()) && phone.texts().contains(text)
				&& phone.top().findViewById(IDS[k][1]).hasOnClickListeners(), 20000);
	}

	/** From screen k to the next one on its menu strip: a tap on the right, or a drag to the left. */
	private void next(int k) {
		View nav = phone.top().findViewById(IDS[k][0]);
		// The point is five sixths across the strip and 10 px down. From screens 0 and 1 it is
		// tapped; from later screens it is dragged left by a third of the width. Example: a 900 px
		// strip at k = 2 gives x = 750 and dx = -300, ending at 450.
		float x = nav.getWidth() * 5 / 6f, dx = k < 2 ? 0 : -nav.getWidth() / 3f;
		if (dx == 0)
			phone.tap(nav, x, 10);
		else
			phone.drag(nav, x, 10, dx, 0);
		assertTrue(shows(k + 1, "Anna Lee"));
	}

	private TextView count() {
		// Returns the count view of whichever screen is on top. If none of the ids is found it
		// returns null, and callers that read its text then fail.
		for (int[] ids : IDS)
			if (phone.top().findViewById(ids[2]) != null)
				return (TextView) phone.top().findViewById(ids[2]);
		return null;
	}

	private NotificationManager notifications() {
		return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	 * The app is closed; in a new process the service starts at 3 pm local time. Its check asks the
	 * server off the main thread, so the main looper is left still meanwhile.
	 */
	private boolean serviceNotifies() throws Exception {
		phone = new Phone();
		CommonInfo.isRunning = false;
		// h is the number of hours to add to UTC for the local hour to be 15, wrapped into
		// -11..12. Example: at 20:xx UTC h = -5; at 01:xx UTC h = 14, which becomes -10, and 15:xx
		// on the previous day.
		int h = 15 - ZonedDateTime.now(ZoneOffset.UTC).getHour();
		TimeZone.setDefault(new SimpleTimeZone((h > 12 ? h - 24 : h < -11 ? h + 24 : h) * 3600000, "Test"));
		Robolectric.buildService(NotificationService.class).create();
		// Sleeps at most 250 × 20 ms = 5 s and stops as soon as one notification appears.
		for (int i = 0; i < 250 && shadowOf(notifications()).size() == 0; i++)
			Thread.sleep(20);
		return shadowOf(notifications()).size() > 0;
	}

	@Test
	public void settingsMenuOnEachScreenSwitchesStudent() {
		// A 500 ms gap between new-data checks lets the count reach 14 within the 10 s waits;
		// restoreClock puts the old gap back.
		CommonInfo.checkNewDataGap = 500;
		signIn();
		for (int k = 0; k < SCREENS.length; k++) {
			if (k > 0) {
				next(k - 1);
				// The count on each newly reached screen must also reach 14.
				assertTrue(phone.waitFor(() -> count().getText().toString().equals("14"), 10000));
			}
			phone.top().findViewById(IDS[k][1]).performClick();
			assertNotNull(phone.find("Ben Lee"));
			assertNotNull(phone.find("Log Out"));
			View menu = phone.find("Ben Lee");
			// Climbs from the student's row to the enclosing SettingsMenu. It is clicked on every
			// screen except the last, where the menu is left as it is so the student row can be
			// tapped below.
			while (!(menu instanceof SettingsMenu))
				menu = (View) menu.getParent();
			if (k < SCREENS.length - 1)
				menu.performClick();
		}
		phone.tappable("Ben Lee").performClick();
		// Because texts() joins views with " | ", this requires the name view to be followed
		// directly by the credits view.
		assertTrue(shows(0, "Ben Lee | 12.0 Cr."));
	}

	@Test
	public void logoutForgetsTheUser() {
		signIn();
		phone.top().findViewById(R.id.home_settings).performClick();
		phone.tappable("Log Out").performClick();
		assertTrue(phone.waitFor(LoginPage.class));
		assertEquals("", DatabaseController.getCurrentUserId());
	}

	@Test
	public void phoneSwitchIsStoredAndKeepsTheServiceQuiet() throws Exception {
		signIn();
		phone.top().findViewById(R.id.home_settings).performClick();
		phone.tappable("Settings").performClick();
		assertTrue(phone.waitFor(SettingsPage.class));
		assertNotNull(phone.find("Version 1.2.3"));
		View sw = phone.top().findViewById(R.id.settings_phone_switch);
		// A tap at (10, 10), inside the switch, flips it. The stored phone setting of student 101
		// must then be 0, and a later service run must post nothing.
		phone.tap(sw, 10, 10);
		assertEquals(0, DatabaseController.getPhoneSettings(101));
		assertFalse(serviceNotifies());
	}

	@Test
	public void termsShowReadOnlyFromSettings() {
		signIn();
		phone.top().findViewById(R.id.home_settings).performClick();
		phone.tappable("Settings").performClick();
		assertTrue(phone.waitFor(SettingsPage.class));
		phone.tappable("Terms and Conditions").performClick();
		assertTrue(phone.waitFor(TermsAndConditions2.class));
		WebView web = (WebView) phone.top().findViewById(R.id.tc2_content);
		// The page content arrives asynchronously, so the test waits until the WebView shadow has
		// recorded a loadDataWithBaseURL call.
		assertTrue(phone.waitFor(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null, 10000));
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("Terms and Conditions (version 2)"));
		phone.tappable("OK").performClick();
		assertTrue(phone.waitFor(SettingsPage.class));
	}

	@Test
	public void notificationPanelOpensAnItemAndMarksTheNewSeen() {
		CommonInfo.checkNewDataGap = 500;
		signIn();
		// 3 unread reports, 6 clubs ahead and 5 news of the last two weeks
		assertTrue(phone.waitFor(() -> count().getText().toString().equals("14"), 10000));
		next(0);
		assertEquals("14", count().getText().toString());
		count().performClick();
		// Dates shown as yyyy-MM-dd, with their separator, are removed, because the server dates
		// items relative to today. What remains must appear as an unbroken run in panel order.
		String rows = phone.texts().replaceAll("\\d{4}-\\d{2}-\\d{2} \\| ", "");
		assertTrue(rows, rows.contains("Unit 8 My Town | Unit 8 My Town | Puppet Show | Story Time Theatre | "));
		assertTrue(rows, rows.contains("Robotics Weekend | Open Day next Saturday | "));
		phone.tappable("Open Day next Saturday").performClick();
		assertTrue(phone.waitFor(News2.class));
		assertTrue(phone.waitFor(() -> phone.texts().contains("Open Day next Saturday"), 10000));
		phone.top().findViewById(R.id.news2_back_btn).performClick();
		// Back returns to MyClass, the screen reached by next(0). Its count must read 0 there,
		// since opening one item marked the new ones seen.
		assertTrue(phone.waitFor(() -> phone.top() instanceof MyClass && count().getText().toString().equals("0"), 5000));
		// still seen after the next checks; the rows are now dimmed
		assertFalse(phone.waitFor(() -> !count().getText().toString().equals("0"), 2000));
		count().performClick();
		// 0x88FFFFFF is white with alpha 0x88, about half opaque.
		assertEquals(0x88FFFFFF, ((TextView) phone.find("Photo day")).getCurrentTextColor());
	}

	@Test
	public void serviceNotifiesUntilTheAppOpens() throws Exception {
		signIn();
		assertTrue(serviceNotifies());
		phone.launch();
		// Opening the app must remove the posted notification within 5 s, before the home screen
		// is checked.
		assertTrue(phone.waitFor(() -> shadowOf(notifications()).size() == 0, 5000));
		assertTrue(shows(0, "Anna Lee"));
	}

	@Test
	public void backAsksOnEachScreenAndYesCloses() {
		signIn();
		for (int k = 0; k < SCREENS.length; k++) {
			if (k > 0)
				next(k - 1);
			Activity a = phone.top();
			phone.back();
			AlertDialog d = (AlertDialog) Phone.dialog();
			assertEquals("Do you want to close the app?", ((TextView) d.findViewById(android.R.id.message)).getText().toString());
			// On the first four screens the negative button must leave the same activity instance
			// on top. On the last, the positive button must empty the stack and kill the process.
			d.getButton(k < SCREENS.length - 1 ? DialogInterface.BUTTON_NEGATIVE : DialogInterface.BUTTON_POSITIVE).performClick();
			phone.step();
			assertTrue(k < SCREENS.length - 1 ? phone.top() == a : phone.stack.isEmpty());
		}
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}

	@Test
	public void flipperButtonFlipsTheViews() {
		// Builds the activity directly, outside the phone, because no sign-in or server is needed.
		// Two clicks move from child 0 to 1 and back to 0.
		Activity a = Robolectric.buildActivity(ViewFlipperTest.class).setup().get();
		ViewFlipper f = (ViewFlipper) a.findViewById(R.id.test_flipper);
		a.findViewById(R.id.test_btn).performClick();
		assertEquals(1, f.getDisplayedChild());
		a.findViewById(R.id.test_btn).performClick();
		assertEquals(0, f.getDisplayedChild());
	}

	@Test
	public void studentSwitchChecksTheVersionAgainAndLinksTheServersUpdate() {
		signIn();
		// The server now reports a newer version, so switching student must show the update dialog
		// again.
		SchoolServer.setVersion(2, 3);
		phone.top().findViewById(R.id.home_settings).performClick();
		phone.tappable("Ben Lee").performClick();
		assertTrue(phone.waitFor(() -> phone.texts().contains("A new version of the app is available"), 15000));
		TextView message = Phone.dialog().findViewById(android.R.id.message);
		URLSpan[] links = SpannableString.valueOf(message.getText()).getSpans(0, message.length(), URLSpan.class);
		// Any count of links other than exactly one yields null, so the comparison fails.
		assertEquals("market://details?id=com.dradetia.classes", links.length == 1 ? links[0].getURL() : null);
		// Without LinkMovementMethod the URLSpan would be shown but would not react to taps.
		assertTrue(message.getMovementMethod() instanceof LinkMovementMethod);
		((AlertDialog) Phone.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(shows(0, "Ben Lee | 12.0 Cr."));
	}

	@Test
	public void refusedOrUnreadableStudentSwitchTakesTheLoadingAway() throws Exception {
		signIn();
		Object data = serverData();
		List<JSONObject> students = serverList("students");
		// The list is shared with the running server, so it is edited while holding the server
		// data object's lock.
		synchronized (data) {
			students.removeIf(s -> s.optInt("sid") == 102);
		}
		phone.top().findViewById(R.id.home_settings).performClick();
		String url = CommonInfo.getStudentInfoURL;
		try {
			for (int i = 0; i < 2; i++) {
				// refused (Ben has left), then a reply without "successful" (the position service's)
				CommonInfo.getStudentInfoURL = i == 0 ? url : "Position?sid=";
				phone.tappable("Ben Lee").performClick();
				// Both the error dialog and the end of the loading text are required, so a dialog
				// left over with the loading text still shown does not pass.
				assertTrue(phone.waitFor(() -> Phone.dialog() != null && phone.texts().contains("did not answer properly")
						&& !phone.texts().contains("Loading..."), 10000));
				((AlertDialog) Phone.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
				phone.step();
			}
		} finally {
			CommonInfo.getStudentInfoURL = url;
		}
		// After both failures the app must still be on Home.
		assertTrue(phone.top() instanceof Home);
	}
}
