/*
 * Drives sign-in through the phone helper against SchoolServer: first launch, relaunch with a
 * stored user, forced update, good and wrong passwords, first-login terms, the demo account,
 * logout and the forgot-password link. Most tests end by waiting for a settled screen through
 * homeLoaded, so loading started by one test does not run into the next. saying scans every dialog
 * shown so far rather than the newest one. type fills the login form on whatever screen is on top
 * and presses its button.
 */
package com.dradetia.classes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

import stubs.SchoolServer;

public class LoginTest extends AppTest {
	/**
	 * saying matches by contains, so this only has to be part of the shown message.
	 */
	private static final String REFUSED = "The user name or password is incorrect.";

	@Test
	public void startWithoutStoredUserShowsLogin() {
		phone.launch();
		assertTrue(phone.waitFor(LoginPage.class));
		assertTrue(phone.texts().contains("Forgot your password?"));
	}

	@Test
	public void reopenedAppWithStoredUserGoesHome() throws Exception {
		phone.signIn("chloe.parent", "cherry56");
		assertTrue(homeLoaded());
		// opened again as a new process: statics start over, the database file stays
		phone = new Phone();
		// Clearing the name and credits means the values checked below can only come from the
		// stored user.
		CommonInfo.userName = "";
		CommonInfo.credits = 0;
		phone.launch();
		assertTrue(homeLoaded());
		assertTrue(phone.texts().contains("Chloe Wang") && phone.texts().contains("50.0"));
		// Login must be skipped entirely, not shown briefly and left.
		assertFalse(phone.reached.contains("LoginPage"));
	}

	@Test
	public void unsupportedVersionForcesUpdateAndCloses() {
		// Makes SchoolServer report a version the app's check refuses, so the update alert appears
		// instead of login.
		SchoolServer.setVersion(3, 3);
		phone.launch();
		assertTrue(phone.waitFor(() -> saying("This version is no longer supported") != null, 15000));
		saying("This version is no longer supported").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Robolectric only records the kill through ShadowProcess.wasKilled, so the test polls for
		// it after pressing the alert's button.
		assertTrue(phone.waitFor(() -> ShadowProcess.wasKilled(android.os.Process.myPid()), 5000));
		assertFalse(phone.reached.contains("LoginPage"));
	}

	@Test
	public void goodPasswordReachesHomeWithNameAndCredits() {
		phone.signIn("anna.parent", "apple12");
		assertTrue(homeLoaded());
		assertTrue(phone.texts().contains("Anna Lee") && phone.texts().contains("30.0"));
	}

	@Test
	public void firstLoginTermsCancelThenAcceptAfterReading() {
		phone.signIn("ben.parent", "banana34");
		// This account has not accepted the terms yet, so sign-in stops on TermsAndConditions;
		// Cancel is looked up by its text once the page has built it.
		assertTrue(phone.waitFor(() -> phone.top() instanceof TermsAndConditions && phone.find("Cancel") != null, 15000));
		phone.find("Cancel").performClick();
		assertTrue(phone.waitFor(LoginPage.class));

		// Cancel must not count as acceptance: the same credentials lead back to the terms page.
		type("ben.parent", "banana34");
		assertTrue(phone.waitFor(() -> phone.top() instanceof TermsAndConditions && phone.find("Accept") != null, 15000));
		WebView content = phone.top().findViewById(R.id.tc_content);
		assertTrue(shadowOf(content).getLastLoadDataWithBaseURL().data.contains("child's records"));
		View accept = phone.find("Accept");
		// A tap before any scrolling must not accept, so the page stays for the whole second and
		// waitFor returns false.
		phone.tap(accept, 5, 5);
		assertFalse(phone.waitFor(() -> !(phone.top() instanceof TermsAndConditions), 1000));
		// On a phone the renderer sizes the page to its text; Robolectric's WebView has no
		// renderer and ignores measure and layout, so the test sets the frame it would get.
		ScrollView sv = phone.top().findViewById(R.id.tc_scroll_view);
		ReflectionHelpers.setField(content, "mRight", sv.getWidth());
		// Twice the scroll view's height gives the content room to scroll.
		ReflectionHelpers.setField(content, "mBottom", sv.getHeight() * 2);
		// Starts 10 pixels above the bottom and drags up three heights, more than the content can
		// move.
		phone.drag(sv, sv.getWidth() / 2f, sv.getHeight() - 10, 0, -sv.getHeight() * 3);
		assertTrue(sv.getScrollY() > 0);
		// The same tap at 5,5 now accepts.
		phone.tap(accept, 5, 5);
		assertTrue(homeLoaded());
		assertTrue(phone.texts().contains("Ben Lee") && phone.texts().contains("12.0"));
		// The stored current user joins the id and the user name with "||".
		assertEquals("102||ben.parent", DatabaseController.getCurrentUserId());
		// Polled because the acceptance may reach the server after Home has loaded.
		assertTrue(phone.waitFor(() -> HttpController.authenticate(phone.top(), "ben.parent", "banana34").contains("\"accepted\":true"), 10000));
	}

	@Test
	public void wrongPasswordIsRefusedAndEmptyFieldsToo() {
		phone.signIn("anna.parent", "pear");
		assertTrue(phone.waitFor(() -> saying(REFUSED) != null, 15000));
		EditText user = phone.top().findViewById(R.id.user_name);
		EditText password = phone.top().findViewById(R.id.password);
		// Joining both fields checks in one assert that a refused login clears them both.
		assertEquals("", user.getText().toString() + password.getText());
		saying(REFUSED).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// One step lets the dismissal take effect before saying looks again.
		phone.step();
		assertNull(saying(REFUSED));
		// With both fields now empty, pressing login must give the same refusal and stay on
		// LoginPage.
		phone.top().findViewById(R.id.login_button).performClick();
		assertTrue(phone.waitFor(() -> saying(REFUSED) != null, 15000));
		assertTrue(phone.top() instanceof LoginPage);
	}

	@Test
	public void demoLoginShowsDemoStudentInTestMode() {
		phone.signIn("test", "test");
		assertTrue(homeLoaded());
		assertEquals("test", CommonInfo.mode);
		assertTrue(phone.texts().contains("Demo Student") && phone.texts().contains("10.0") && phone.texts().contains("test news3"));
	}

	@Test
	public void loginAfterDemoLogoutAsksTheServerAgain() {
		phone.signIn("test", "test");
		assertTrue(homeLoaded());
		phone.top().findViewById(R.id.home_settings).performClick();
		phone.tappable("Log Out").performClick();
		assertTrue(phone.waitFor(LoginPage.class));
		// A wrong password right after a demo logout must be refused, so the app cannot still be
		// answering in demo mode.
		type("anna.parent", "nope");
		assertTrue(phone.waitFor(() -> saying(REFUSED) != null, 15000));
		saying(REFUSED).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		type("anna.parent", "apple12");
		assertTrue(homeLoaded());
		assertTrue(phone.texts().contains("Anna Lee"));
	}

	@Test
	public void forgotPasswordOpensBrowser() {
		phone.launch();
		assertTrue(phone.waitFor(LoginPage.class));
		phone.find("Forgot your password?").performClick();
		phone.step();
		// The first intent sent outside the app must be the browser view of the forgot-password
		// page.
		Intent browse = phone.outside.get(0);
		assertEquals(Intent.ACTION_VIEW, browse.getAction());
		assertEquals("http://127.0.0.1:8065/ForgotPassword", browse.getDataString());
	}

	/** Home has loaded (its settings button is wired once loading ends), so no load outlives the test. */
	private boolean homeLoaded() {
		// Twenty seconds covers the login round trip plus Home's own loading.
		return phone.waitFor(() -> phone.top() instanceof Home && phone.top().findViewById(R.id.home_settings).hasOnClickListeners(), 20000);
	}

	/** The showing dialog whose message holds text (a test's left-over threads may show others). */
	private static AlertDialog saying(String text) {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			TextView m = d.findViewById(android.R.id.message);
			// isShowing is checked because getShownDialogs still lists dialogs that were
			// dismissed.
			if (d.isShowing() && m != null && m.getText().toString().contains(text))
				return (AlertDialog) d;
		}
		return null;
	}

	private void type(String user, String password) {
		((EditText) phone.top().findViewById(R.id.user_name)).setText(user);
		((EditText) phone.top().findViewById(R.id.password)).setText(password);
		// Runs on the current top screen, so callers must first wait for LoginPage.
		phone.top().findViewById(R.id.login_button).performClick();
	}

	@Test
	public void termsThatFitTheScreenCanBeAcceptedAfterATouch() {
		phone.signIn("ben.parent", "banana34");
		assertTrue(phone.waitFor(() -> phone.top() instanceof TermsAndConditions && phone.find("Accept") != null, 15000));
		// Robolectric's WebView keeps no height (see above): the short terms fit the view
		ScrollView sv = phone.top().findViewById(R.id.tc_scroll_view);
		// A touch 20 pixels into the scroll view stands in for reading when nothing can scroll;
		// the Accept tap below depends on it.
		phone.tap(sv, sv.getWidth() / 2f, 20);
		phone.tap(phone.find("Accept"), 5, 5);
		assertTrue(homeLoaded());
	}
}
