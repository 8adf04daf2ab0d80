package com.dradetia.classes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.time.ZonedDateTime;
import java.time.ZoneOffset;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

public class SettingsTest extends AppTest {
	private final TimeZone zone = TimeZone.getDefault();

	@After
	public void restoreZone() {
		TimeZone.setDefault(zone);
	}

	private void home() {
		phone.signIn("anna.parent", "apple12");
		assertTrue(homeShows("Anna Lee"));
	}

	/** Home has loaded, showing text. */
	private boolean homeShows(String text) {
		return phone.waitFor(() -> phone.top() instanceof Home && phone.texts().contains(text)
				&& phone.top().findViewById(R.id.home_settings).hasOnClickListeners(), 20000);
	}

	private void menu(String item) {
		phone.top().findViewById(R.id.home_settings).performClick();
		phone.find(item).performClick();
	}

	private void tap(View v) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
		phone.step();
	}

	/** The row around a text, the view that takes the tap. */
	private View row(String text) {
		View v = phone.find(text);
		while (!v.hasOnClickListeners())
			v = (View) v.getParent();
		return v;
	}

	private NotificationManager notifications() {
		return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/** The app is closed; the service starts at 3 pm local time in a new process. */
	private boolean serviceNotifies() throws Exception {
		phone = new Phone();
		CommonInfo.isRunning = false;
		int h = 15 - ZonedDateTime.now(ZoneOffset.UTC).getHour();
		TimeZone.setDefault(new SimpleTimeZone((h > 12 ? h - 24 : h < -11 ? h + 24 : h) * 3600000, "Test"));
		Robolectric.buildService(NotificationService.class).create();
		return phone.waitFor(() -> shadowOf(notifications()).size() > 0, 5000);
	}

	@Test
	public void switchStudent() {
		home();
		menu("Ben Lee");
		assertTrue(homeShows("Ben Lee | 12.0 Cr."));
	}

	@Test
	public void logout() {
		home();
		menu("Log Out");
		assertTrue(phone.waitFor(LoginPage.class));
		assertEquals("", DatabaseController.getCurrentUserId());
	}

	@Test
	public void phoneSwitchAndTerms() throws Exception {
		home();
		menu("Settings");
		assertTrue(phone.waitFor(SettingsPage.class));
		System.out.println("SETTINGS " + phone.texts());
		assertTrue(phone.texts().contains("Version 1.2.3"));
		tap(phone.top().findViewById(R.id.settings_phone_switch));
		assertEquals(0, DatabaseController.getPhoneSettings(101));
		phone.find("Terms and Conditions").performClick();
		assertTrue(phone.waitFor(TermsAndConditions2.class));
		WebView web = (WebView) phone.top().findViewById(R.id.tc2_content);
		assertTrue(phone.waitFor(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null, 10000));
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("Terms and Conditions (version 2)"));
		phone.top().findViewById(R.id.tc_ok_button).performClick();
		assertTrue(phone.waitFor(SettingsPage.class));
		assertFalse(serviceNotifies());
	}

	@Test
	public void notificationPanel() {
		home();
		TextView count = (TextView) phone.top().findViewById(R.id.home_notifications);
		assertTrue(phone.waitFor(() -> !count.getText().toString().equals("0"), 10000));
		System.out.println("COUNT " + count.getText() + " " + CommonInfo.newClasses + CommonInfo.newLifeClubs + CommonInfo.newNews);
		count.performClick();
		System.out.println("PANEL " + phone.texts());
		String first = CommonInfo.newClasses.optJSONObject(0).optString("name");
		row(first).performClick();
		assertTrue(phone.waitFor(MyClass2.class));
		System.out.println("CLASS " + phone.texts());
		phone.top().findViewById(R.id.class2_back_btn).performClick();
		assertTrue(phone.waitFor(() -> phone.top() instanceof Home && ((TextView) phone.top().findViewById(R.id.home_notifications)).getText().toString().equals("0"), 10000));
	}

	@Test
	public void serviceNotifiesUntilAppOpens() throws Exception {
		home();
		assertTrue(serviceNotifies());
		System.out.println("NOTI " + shadowOf(notifications()).getAllNotifications());
		phone.launch();
		assertTrue(phone.waitFor(() -> shadowOf(notifications()).size() == 0, 5000));
		assertTrue(homeShows("Anna Lee"));
	}

	@Test
	public void exitDialog() {
		home();
		phone.back();
		AlertDialog d = (AlertDialog) Phone.dialog();
		assertEquals("Do you want to close the app?", ((TextView) d.findViewById(android.R.id.message)).getText().toString());
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(phone.waitFor(() -> ShadowProcess.wasKilled(android.os.Process.myPid()), 5000));
		System.out.println("EXIT " + phone.reached + phone.stack.size());
	}

	@Test
	public void viewFlipper() {
		ViewFlipperTest a = Robolectric.buildActivity(ViewFlipperTest.class).setup().get();
		ViewFlipper f = (ViewFlipper) a.findViewById(R.id.test_flipper);
		a.findViewById(R.id.test_btn).performClick();
		assertEquals(1, f.getDisplayedChild());
		a.findViewById(R.id.test_btn).performClick();
		assertEquals(0, f.getDisplayedChild());
	}
}
