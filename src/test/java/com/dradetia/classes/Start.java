/*
 * Starts the stub school server unless disabled, launches the app through Phone, and follows its
 * screens until they settle, optionally signing in. Each new screen is printed with its texts and
 * saved as a numbered PNG, and intents that left the app are listed at the end.
 */
package com.dradetia.classes;

import android.app.Activity;
import android.widget.EditText;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubs.SchoolServer;

/**
 * The start: runs the app under Robolectric as a phone would, from the launcher intent, follows it
 * until its screen settles, prints each screen reached with its texts and saves a PNG of each
 * under target/screens/. -Dserver=false leaves the school server off; -Dlogin=user/password signs
 * in on the login screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StatusBarShadow.class, qualifiers = "w360dp-h640dp-hdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	private int shots;
	private Activity shown;

	@Test
	public void run() throws Exception {
		// Only the exact value "false" turns the server off; stop() runs in finally either way.
		if (!"false".equals(System.getProperty("server")))
			SchoolServer.start();
		try {
			Phone phone = new Phone().launch();
			settle(phone);
			String login = System.getProperty("login");
			if (login != null && phone.top() instanceof LoginPage) {
				// A split limit of 2 keeps any further "/" in the password; with no "/" the
				// password is empty.
				String[] up = login.split("/", 2);
				((EditText) phone.top().findViewById(R.id.user_name)).setText(up[0]);
				((EditText) phone.top().findViewById(R.id.password)).setText(up.length > 1 ? up[1] : "");
				phone.top().findViewById(R.id.login_button).performClick();
				settle(phone);
			}
			for (android.content.Intent i : phone.outside)
				System.out.println("Left the app: " + i);
		} finally {
			SchoolServer.stop();
		}
	}

	/** Follows the app, reporting each screen it reaches, until one has stood for two seconds. */
	private void settle(Phone phone) throws Exception {
		long end = System.currentTimeMillis() + 60000;
		while (System.currentTimeMillis() < end) {
			Activity top = phone.top();
			// Each pass waits up to 2 s for another top screen. Each screen is reported once, and
			// the loop ends when the top stays the same for 2 s or after 60 s.
			boolean changed = phone.waitFor(() -> phone.top() != top, 2000);
			if (top != null && top != shown) {
				shown = top;
				String name = top.getClass().getSimpleName();
				// %02d numbers the files 01, 02, ... so they sort in the order reached, such as
				// 01-LoginPage.png.
				File f = phone.screenshot(top, new File("target/screens"), String.format("%02d-%s", ++shots, name));
				System.out.println("Screen " + name + " (" + f + "): " + phone.texts(top));
			}
			if (!changed)
				return;
		}
	}
}
